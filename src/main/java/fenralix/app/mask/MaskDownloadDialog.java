/*
 * Runs a two-step update dialog for layout files. When it opens, a background task refreshes the
 * layout and config lists and reads the advertised download size, and only after that is the
 * confirm button enabled. Confirm swaps the button row for a progress view and runs a task that
 * fetches each layout's xml and thumbnail, publishing one progress step per layout. When that task
 * ends, a second task fetches any xml or thumbnail that is still missing or empty, then sets
 * downloadFinished and dismisses the dialog. The tasks share layouts, downloadedCount and
 * maxProgress with the dialog, and percent text reaches the screen by way of PercentUpdater and
 * handler.
 */
package fenralix.app.mask;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.UrlAndDownload;

import util.PathUtil;
import app.render.AppUtils;
import app.render.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.R;

public class MaskDownloadDialog extends Dialog {
    public Context context;

    /**
     * Created in the constructor with no Looper argument, so it posts to the looper of the thread
     * that builds the dialog; PercentUpdater uses it to change views from another thread.
     */
    public Handler handler;
    public ProgressBar progressBar;


    /**
     * Stays false when the dialog is closed with btnClose or before ResourceDownloadTask finishes.
     */
    public boolean downloadFinished = false;
    /**
     * Number of layouts handled so far, skipped ones included; this is the value published to the
     * progress bar.
     */
    public int downloadedCount = 0;
    public int maxProgress;
    public float downloadSizeMb = 0;
    /**
     * SizeTask replaces this list on a worker thread, and the confirm button stays disabled until
     * then, so the download tasks see the loaded list.
     */
    public ArrayList<MaskInfo.LayoutItem> layouts = new ArrayList<>();

    public MaskDownloadDialog(Context _context) {
        super(_context);
        this.context = _context;
        this.handler = new Handler();
    }

    /**
     * Resolves both paths canonically and requires the joined path to lie under the folder.
     * Example: folder "/a/b/" and name "../c.xml" give target "/a/c.xml", which lacks the prefix
     * "/a/b/", so the result is false. A separator is added only when the canonical base lacks
     * one, which stops "/a/bc" from matching "/a/b" and still covers a root base that already ends
     * in it. An IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder + name).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.dlg_print_product_download);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                // The bar's max is the layout count, so each published count is one step. With an
                // empty list the task publishes nothing and the bar stays at zero.
                maxProgress = layouts.size();
                progressBar.setMax(maxProgress);
                new LayoutDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText("마스크 서비스를\n업데이트 합니다.");

        findViewById(R.id.layoutDownload).setVisibility(View.GONE);
        // Stays disabled until SizeTask has replaced layouts; an earlier click would size the bar
        // from the initial empty list.
        findViewById(R.id.btnConfirm).setEnabled(false);
        //다운로드 데이터의 사이즈
        new SizeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LayoutDownloadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {

            for (MaskInfo.LayoutItem item : layouts) {

                // A layout whose xml or thumbnail name resolves outside its folder is not fetched,
                // but it still advances the count so the bar can reach its max.
                if (!isInsideFolder(StoragePaths.maskXmlPath, item.xmlName)
                        || !isInsideFolder(StoragePaths.maskDownloadPath, item.thumbName)) {
                    publishProgress(++downloadedCount);
                    if (isCancelled()) return null;
                    continue;
                }

                StringBuilder urlBuilder = new StringBuilder();
                UrlAndDownload.appendTwo(context, urlBuilder, "https://app100.service.example/", "download/mask_s1/layout/");
                String sTargetUrl = urlBuilder.append(item.xmlName).toString();
                AppUtils.downloadFile(sTargetUrl, StoragePaths.maskXmlPath + item.xmlName);
                // Checked between the two fetches so a cancel stops before the thumbnail. A
                // cancelled AsyncTask also skips onPostExecute, so the resource step does not
                // start.
                if (isCancelled()) return null;

                urlBuilder = new StringBuilder();
                UrlAndDownload.appendTwo(context, urlBuilder, "https://app100.service.example/", "download/mask_s1/layout/");
                sTargetUrl = urlBuilder.append(item.thumbName).toString();
                PathUtil.downloadTo(new StringBuilder().append(StoragePaths.maskDownloadPath), item.thumbName, sTargetUrl);

                publishProgress(++downloadedCount);

                if (isCancelled()) return null;
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {

            int val = values[0];
            progressBar.setProgress(val);

            // Example: 3 of 8 layouts gives 37.5, which PercentUpdater shows as 37. maxProgress is
            // nonzero here because a progress call needs at least one layout.
            float percent = val * 100.0F / maxProgress;
            new Thread(new PercentUpdater(MaskDownloadDialog.this, percent)).start();
        }

        @Override
        public void onPostExecute(Void result) {

            //다음단계 resource download
            ResourceDownloadTask task = new ResourceDownloadTask();
            // Started with execute(), the default serial executor, only after every layout has
            // been handled.
            task.execute();
        }
    }

    public class ResourceDownloadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {

            for (MaskInfo.LayoutItem item : layouts) {

                // Uses the same folder check as the first pass, so rejected names are not fetched
                // here either.
                if (!isInsideFolder(StoragePaths.maskXmlPath, item.xmlName)
                        || !isInsideFolder(StoragePaths.maskDownloadPath, item.thumbName)) {
                    continue;
                }

                //xml 있는지 보기
                File xmlFile = new File(StoragePaths.maskXmlPath + item.xmlName);
                // An existing non-empty file from the first pass is kept; only missing or
                // zero-length files are fetched again.
                if(xmlFile.exists() && xmlFile.length() != 0){

                }
                else{
                    StringBuilder urlBuilder = new StringBuilder();
                    UrlAndDownload.appendTwo(context, urlBuilder, "https://app100.service.example/", "download/mask_s1/layout/");
                    String sTargetUrl = urlBuilder.append(item.xmlName).toString();
                    PathUtil.downloadTo(new StringBuilder().append(StoragePaths.maskXmlPath), item.xmlName, sTargetUrl);
                }

                //download image init
                File downloadFile = new File(StoragePaths.maskDownloadPath + item.thumbName);
                if(downloadFile.exists() && downloadFile.length() != 0){

                }
                else{
                    StringBuilder urlBuilder = new StringBuilder();
                    UrlAndDownload.appendTwo(context, urlBuilder, "https://app100.service.example/", "download/mask_s1/layout/");
                    String sTargetUrl = urlBuilder.append(item.thumbName).toString();

                    PathUtil.downloadTo(new StringBuilder().append(StoragePaths.maskDownloadPath), item.thumbName, sTargetUrl);
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            downloadFinished = true;
            dismiss();
        }
    }

    public class SizeTask extends AsyncTask<Void, Integer, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Downloads layout.asp and sets the static size, which is copied on the next line.
            MaskXmlLoader.loadLayoutVersion(context);
            downloadSizeMb = MaskXmlLoader.downloadSizeMb;

            // With isForceDown true, both loaders fetch fresh copies of layout.asp and config.asp
            // before parsing.
            layouts = MaskXmlLoader.loadLayouts(context, true);
            ArrayList<MaskInfo> products = MaskXmlLoader.loadProducts(context, true);

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Example: 1234.56 formats as "1,234.6" and 12.0 as "12".
            DecimalFormat df = new DecimalFormat("#,###.#");
            ((TextView) findViewById(R.id.txtDownLoadSize)).setText("다운로드 사이즈 - " + df.format(downloadSizeMb) + "MB");
            findViewById(R.id.btnConfirm).setEnabled(true);

        }
    }
}
