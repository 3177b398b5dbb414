/*
 * A confirm-then-download dialog. onCreate loads the theme list into products and shows its total
 * size. Confirm swaps the buttons for the progress area and starts DownloadTask, which fetches any
 * missing theme XML files, reports progress per theme, and reads the update version. On the UI
 * thread it then stores products as JSON together with that version, sets finished and dismisses.
 */
package app.polaroid;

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

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import app.model.ContentItem;
import app.render.AppUtils;
import fenralix.app.R;

/**
 * Updates the polaroid print products: on confirm, downloads each theme's XML file with a
 * progress bar, then stores the product list and update version that
 * PolaroidUtils.isProductInfoOutdated compares. finished is set only after a complete update, so
 * a dialog closed by its button leaves it false.
 */
public class PolaroidDialog extends Dialog {
    public final Context context;
    /**
     * Becomes true only in onPostExecute. Dismissing with the close button or Back leaves it
     * false.
     */
    public boolean finished = false;
    public ProgressBar progressBar;
    public TextView percentText;
    public final ArrayList<ContentItem> products = new ArrayList<>();

    public PolaroidDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A tap outside cannot close the dialog while a download is shown.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_print_product_download);

        // products drives the size label, the progress maximum, the download loop and the stored
        // JSON, so it is filled before any of them.
        products.addAll(PolaroidUtils.loadThemes(context));
        progressBar = findViewById(R.id.progressBar);
        percentText = findViewById(R.id.txtPercentValue);
        ((TextView) findViewById(R.id.txtTitle)).setText("폴라로이드 사진인화 서비스를\n업데이트 합니다.");
        // Sums contentSize over all themes, so themes already on disk are still counted. For
        // example, 1.25 and 2.5 give 3.75, which shows as 3.8 with one decimal.
        double size = 0;
        for (ContentItem item : products) size += item.contentSize;
        ((TextView) findViewById(R.id.txtDownLoadSize)).setText(String.format("다운로드 사이즈 - %,.1fMB", size));
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
                // The maximum is kept at least 1, so an empty theme list does not leave a zero
                // maximum.
                progressBar.setMax(Math.max(products.size(), 1));
                progressBar.setProgress(0);
                // The thread pool executor lets this task run beside other AsyncTasks instead of
                // waiting in the serial queue.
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

    public class DownloadTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            int count = 0;
            for (ContentItem item : products) {
                String path = PolaroidUtils.getXmlPath(item.xmlUrl);
                File file = new File(path);
                // Only missing or empty files are fetched, so an empty file left by a failed
                // download is tried again on the next update.
                if (!file.exists() || file.length() == 0) {
                    AppUtils.getServerUrl(context);
                    AppUtils.downloadFile(item.xmlUrl, path);
                }
                // Progress counts themes handled, skipped ones included. Cancellation is checked
                // only after each theme, so a download in progress always completes.
                publishProgress(++count);
                if (isCancelled()) break;
            }
            // The version is read here, off the UI thread, and onPostExecute stores it.
            return PolaroidUtils.getUpdateVersion(context);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            // Integer percent: 3 of 7 themes gives 300 / 7 = 42%.
            percentText.setText(values[0] * 100 / Math.max(products.size(), 1) + "%");
        }

        @Override
        protected void onPostExecute(String updateVersion) {
            // Runs on the UI thread, and AsyncTask skips it if the task was cancelled.
            try {
                JSONArray array = new JSONArray();
                for (ContentItem product : products) {
                    JSONObject item = new JSONObject();
                    item.put("category_no", product.categoryNo);
                    item.put("category_name", product.categoryName);
                    item.put("id", product.contentId);
                    item.put("name", product.contentName);
                    item.put("path", product.contentPath);
                    item.put("size", product.contentSize);
                    item.put("version", product.contentVersion);
                    item.put("hot", product.hotness);
                    item.put("desc", product.description);
                    item.put("img", product.imageUrl);
                    item.put("xml", product.xmlUrl);
                    array.put(item);
                }
                // The product list and its version are stored under separate preference keys.
                AppUtils.setPrefString(context, "printPolaroid_updated_product_info", array.toString());
                AppUtils.setPrefString(context, "printPolaroid_updated_product_info_version", updateVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Comes after the catch, so a JSON or preference failure still marks the dialog
            // finished and closes it.
            finished = true;
            dismiss();
        }
    }
}
