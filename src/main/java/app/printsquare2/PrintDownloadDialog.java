/*
 * A dialog offers to download the square print product files, then stores the product list in
 * preferences. In onCreate it loads all square themes, keeps those whose category is "S12x12" in
 * squareProducts, and shows their summed size. The confirm button shows the progress layout and
 * starts DownloadTask. DownloadTask fetches the icon XML and then each product's XML, publishing a
 * count after each file. When it completes, UpdateTask downloads again any file that is missing or
 * empty, saves the update version and the product list as JSON, sets finished and dismisses. The
 * dialog and both tasks share squareProducts, downloadedCount and the progress views.
 */
package app.printsquare2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.printsquare.PrintSquareUtils;

import app.text.TextFormatter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.ContentItem;

import fenralix.app.R;

import app.render.AppUtils;

public class PrintDownloadDialog extends Dialog {
    /**
     * The background tasks use this context for server setup, local paths and preferences.
     */
    public Context context;

    public ProgressBar progressBar;
    public TextView percentText;

    /**
     * Only UpdateTask.onPostExecute sets this, just before dismiss, so a dismissal from the close
     * button leaves it false.
     */
    public boolean finished            = false;
    /**
     * Raised once per product XML before each publishProgress, so the first finished product
     * publishes 1.
     */
    public int downloadedCount         = 0;
    public String message              = "정사각형사진인화 서비스를\n업데이트 합니다.";

    public ArrayList<ContentItem> products      = new ArrayList<ContentItem>();

    /**
     * Only these entries are downloaded, checked and saved; products keeps the full theme list.
     */
    public ArrayList<ContentItem> squareProducts    = new ArrayList<ContentItem>();

    public PrintDownloadDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_print_product_download );

        products.addAll(PrintSquareUtils.loadSquareThemes(context));

        for(int i = 0; i < products.size(); i++) {
            // Each match is added through copy() instead of sharing the entry with products.
            if(products.get(i).categoryNo.equals("S12x12")) {
                squareProducts.add(products.get(i).copy());
            }
        }

        progressBar = findViewById(R.id.progressBar);
        percentText = findViewById(R.id.txtPercentValue);

        findViewById(R.id.btnConfirm).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    @SuppressLint("NewApi") public void onClick(View view) {
                        findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                        findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                        // The task is created here on the main thread, so its Handler field is
                        // bound to the main looper. executeOnExecutor needs API 11, hence the
                        // NewApi suppression.
                        DownloadTask task = new DownloadTask();

                        // AsyncTask 병렬 실행
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
        );
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        DecimalFormat df;
        // The pattern "#,###.#" groups thousands and keeps at most one decimal. The returned
        // format is reused below for the size label.
        df  = TextFormatter.showWithFormat(findViewById( R.id.txtTitle ), message, "#,###.#");

        ((TextView)findViewById(R.id.txtDownLoadSize)).setText(com.google.firebase.DisplayHelpers.appendFormatted(df,
                totalPNGSize(), android.support.v4.media.TextAndTotals.newBuilder("다운로드 사이즈 - "), "MB"));

        // The progress layout stays hidden until confirm swaps it with the buttons.
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);
    }

    public class DownloadTask extends AsyncTask<Void, Integer, Void> {
        public final PrintDownloadDialog dialog = PrintDownloadDialog.this;
        /**
         * The last index of squareProducts. For example, 5 products give 4, and a published value
         * of 2 gives 50 percent.
         */
        public int     maxProgress;
        public float   percent;
        /**
         * Posts from ProgressRunnable's worker thread come back through this handler to the thread
         * that built the task.
         */
        public Handler handler = new Handler();

        @Override
        public Void doInBackground(Void... params) {
            downloadAllThemes( squareProducts );
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // AsyncTask calls onPostExecute on the main thread only when the task was not
            // cancelled. The follow-up task runs on the default executor.
            new UpdateTask().execute();
        }

        @Override
        public void onProgressUpdate(final Integer... values) {
            progressBar.setProgress(values[0]);
            // The multiplication is done in float, so partial steps keep their fraction until the
            // label truncates them.
            percent = values[0] * 100.0F / maxProgress;

            // The label is updated on a new thread that posts back through handler. It reads
            // percent when the post runs, which may be after later updates.
            new Thread(new ProgressRunnable(this)).start();
        }

        @Override
        public void onPreExecute() {
            // This runs on the main thread before doInBackground, so the bar's range is set before
            // any progress arrives.
            maxProgress = squareProducts.size() - 1;
            progressBar.setMax(maxProgress);
        }

        private void    downloadAllThemes(final ArrayList<ContentItem> squareProducts ) {
            AppUtils.getServerUrl(context);

            String iconURL      =  "https://app.photoprint.example//download/square/icon/icon.xml";
            // The icon XML comes first and does not count toward progress.
            String filePath     =  PrintSquareUtils.localXmlPath( iconURL );

            AppUtils.getServerUrl(context);
            AppUtils.downloadFile(iconURL, filePath);

            for (ContentItem item : squareProducts) {
                String xmlURL = item.xmlUrl;

                AppUtils.downloadFile( xmlURL, PrintSquareUtils.localXmlPath( xmlURL ) );
                publishProgress(++downloadedCount);

                // Cancellation is checked only after a file finishes, so the current download is
                // never cut short.
                if (isCancelled()) break;
            }
        }
    }

    /**
     * This pass is a second check: it fetches only files that are absent or zero bytes, then
     * records the version.
     */
    public class UpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            AppUtils.getServerUrl(context);

            String iconURL      =  "https://app.photoprint.example//download/square/icon/icon.xml";
            String iconPath     =  PrintSquareUtils.localXmlPath( iconURL );

            File testFile       = new File( iconPath );

            // A zero-length file counts as missing, so an empty file left by a failed download is
            // fetched again.
            if( !testFile.exists() || testFile.length() == 0L ) {

                AppUtils.getServerUrl( context );

                AppUtils.downloadFile( iconURL, iconPath );
            }

            for( ContentItem item : squareProducts ) {
                testFile = new File( PrintSquareUtils.localXmlPath( item.xmlUrl ) );

                String jsonURL      = item.xmlUrl;

                if( !testFile.exists() || testFile.length() == 0 ) {

                    iconPath = PrintSquareUtils.localXmlPath(jsonURL);

                    AppUtils .downloadFile(jsonURL, iconPath);
                }
            }

            // The version string is saved with any exception ignored, so a failure here does not
            // stop the JSON save or the dismissal.
            String updateVersion = PrintSquareUtils.loadUpdateVersion( context );

            try {
                AppUtils.setPrefString( context, "printSquare_updated_product_info_version", updateVersion );
            } catch (Exception e) {}

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // This runs on the main thread. It writes squareProducts as a JSON array with one
            // object per product.
            Context context = PrintDownloadDialog.this.context;
            ArrayList<ContentItem> squareProducts = PrintDownloadDialog.this.squareProducts;
            try{
                JSONArray array = new JSONArray();
                for(ContentItem product : squareProducts){
                    JSONObject item = new JSONObject();
                    item.put( "category_no",   product.categoryNo );
                    item.put( "category_name", product.categoryName );
                    item.put( "id",            product.contentId );
                    item.put( "name",          product.contentName );
                    item.put( "path",          product.contentPath );
                    item.put( "size",          product.contentSize );
                    item.put( "version",       product.contentVersion );
                    item.put( "hot",           product.hotness );
                    item.put( "desc",          product.description );
                    item.put( "img",           product.imageUrl );
                    item.put( "xml",           product.xmlUrl );
                    array.put( item );
                }
                // A JSON or preference failure is swallowed, and the dialog still marks itself
                // finished and dismisses.
                AppUtils.setPrefString(context, "printSquare_updated_product_info", array.toString());
            }catch(Exception e){}

            finished = true;

            dismiss();
        }

        @Override
        public void onPreExecute() { }
    }

    /**
     * This sums contentSize over squareProducts and gives 0.0 for an empty list. The label appends
     * "MB" to this sum as it is.
     */
    private double totalPNGSize() {
        double      totalSize = 0.0;

        for( ContentItem item : squareProducts ) {
            totalSize += item.contentSize;
        }

        return totalSize;
    }
}
