/*
 * Shows a download prompt and, on confirm, runs DownloadTask on the shared thread pool. The task
 * fetches the files named in the background list, then those in the layout list, and reports
 * progress as 1 and 2 of 2. In onPostExecute it stores the higher of the two list versions under
 * VERSION_KEY and dismisses the dialog. Closing instead dismisses with nothing stored and
 * downloadDone still false. progressBar and percentText are set in onCreate, and the task starts
 * only from the confirm button, so both exist before it uses them.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import common.LayoutInfo;
import fenralix.app.R;

/**
 * Updates the design-ID product data from the home screen: on confirm, downloads the design-ID
 * background and layout lists again with the design files they name (which the design screens read
 * from the device) and stores their update version, which needsUpdate compares with the server's.
 * downloadDone is set only after a complete update.
 */
public class DesignIdUpdateDialog extends Dialog {
    public static final String VERSION_KEY = "designid_local_version";
    static final String SERVER = "https://app100.photobook.example/download/designid/";

    public final Context context;
    public boolean downloadDone = false;
    public ProgressBar progressBar;
    public TextView percentText;

    public DesignIdUpdateDialog(Context context) {
        super(context);
        this.context = context;
    }

    /** True when the server's design-ID lists are newer than the stored ones. */
    public static boolean needsUpdate(Context context) {
        LayoutInfo background = DesignXmlLoader.loadBackground(context, true);
        LayoutInfo layout = DesignXmlLoader.loadLayout(context, true);
        // The newer of the two lists decides: versions 7 and 9 against a stored 8 give true, and
        // once an update stores 9 the result is false.
        return Math.max(background.updateVersion, layout.updateVersion) > AppUtils.getPrefInt(context, VERSION_KEY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A stray tap outside cannot close the dialog during the download; this call does not
        // block the back key.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_print_product_download);

        progressBar = findViewById(R.id.progressBar);
        percentText = findViewById(R.id.txtPercentValue);
        ((TextView) findViewById(R.id.txtTitle)).setText("디자인ID 상품 정보를\n업데이트 합니다.");
        findViewById(R.id.txtDownLoadSize).setVisibility(View.GONE);
        // The progress area stays hidden until confirm, when it takes the place of the buttons.
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
                // The bar counts the two lists, not files, so it moves in halves.
                progressBar.setMax(2);
                progressBar.setProgress(0);
                new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public class DownloadTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            AppUtils.getServerUrl(context);
            LayoutInfo background = DesignXmlLoader.loadBackground(context, true);
            for (LayoutInfo.LayoutGroup group : background.groups) {
                for (LayoutInfo.LayoutItem item : group.items) {
                    fetch(StoragePaths.designIdBackgroundPath, "background/", item.xml, item.editThumb, item.thumb);
                }
            }
            publishProgress(1);
            LayoutInfo layout = DesignXmlLoader.loadLayout(context, true);
            for (LayoutInfo.LayoutGroup group : layout.groups) {
                for (LayoutInfo.LayoutItem item : group.items) {
                    // Layout items fetch only their xml and thumb, while background items also
                    // fetch editThumb.
                    fetch(StoragePaths.designIdLayoutPath, "layout/", item.xml, item.thumb);
                }
            }
            publishProgress(2);
            // This is the same value needsUpdate compares, so storing it marks both lists as
            // current.
            return Math.max(background.updateVersion, layout.updateVersion);
        }

        /** The design files that the design screens read from the device, fetched into dir. */
        void fetch(String dir, String folder, String... names) {
            // dir is joined to each name by plain concatenation, so it must end with a separator;
            // names must be non-null, and empty ones are skipped.
            PageRenderer.ensureDirectory(dir);
            for (String name : names) {
                if (!name.isEmpty()) AppUtils.downloadFile(SERVER + folder + name, dir + name);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            // the dialog's views belong to the thread that showed it (the page's script thread): its text is set there
            final int percent = values[0] * 50;
            percentText.post(new Runnable() {
                @Override
                public void run() {
                    percentText.setText(percent + "%");
                }
            });
        }

        @Override
        protected void onPostExecute(Integer version) {
            // The version is stored only here, after both lists were walked, so a task that never
            // reaches onPostExecute leaves the old version in place.
            AppUtils.setPrefInt(context, VERSION_KEY, version);
            downloadDone = true;
            dismiss();
        }
    }
}
