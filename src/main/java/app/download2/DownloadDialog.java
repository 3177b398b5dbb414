/*
 * Shows a confirm dialog that downloads background, layout and frame files into local storage
 * folders for the products in the products list, with a progress bar and a percentage label.
 * Confirming hides the buttons, sizes the bar and starts DownloadTask. DownloadTask fetches every
 * file without checking for local copies and publishes one progress step per file. When it
 * finishes normally it launches FinalizeDownloadTask, which fetches again only files that are
 * still missing or empty, then sets finished and dismisses the dialog. Frame file names come from
 * ProductCatalog.fileTexts, so both that map and products must be filled before confirming.
 */
package app.download2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.TextAndTotals;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndPrefixNames;
import androidx.fragment.app.UrlAndDownload;

import com.google.firebase.DisplayHelpers;

import app.render.StoragePaths;

import util.PathUtil;
import app.text.TextFormatter;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;

public class DownloadDialog extends Dialog
{
    public Context context;

    /**
     * Total number of progress steps, set on confirm; it is the divisor for the percentage in
     * onProgressUpdate.
     */
    public int maxProgress;
    /**
     * Incremented only on DownloadTask's worker thread, once after each file attempt, and not
     * reset anywhere in this class.
     */
    public int progressCount = 0;
    /**
     * Becomes true only when FinalizeDownloadTask completes, just before dismissal, so a dialog
     * closed with btnClose or after cancellation leaves it false.
     */
    public boolean finished = false;
    public ProgressBar progressBar;

    /**
     * Each entry must have at least one cover item, because only coverItems.get(0) supplies the
     * background name (attrKey) and the layout name (attrName).
     */
    public ArrayList<BookData> products = new ArrayList<>();

    /**
     * Created together with the dialog, so it is bound to the looper of the thread that constructs
     * it; PercentUpdater posts its label updates here.
     */
    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_print_product_download);

        progressBar = findViewById(R.id.progressBar);

        findViewById(R.id.btnConfirm).setOnClickListener(new android.view.View.OnClickListener()
        {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

                progressBar.setProgress(0);
                // This equals the number of publishProgress calls in a full DownloadTask run: two
                // per product plus one per frame entry. For example, 3 products and 4 frame
                // entries give 10, so a complete run ends at 100%.
                maxProgress = 2 * products.size() + ProductCatalog.fileTexts.size();
                progressBar.setMax(maxProgress);

                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of waiting on the default serial executor.
                new DownloadTask().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DownloadDialog.this.dismiss();
            }
        });

        DecimalFormat format = TextFormatter.showWithFormat(findViewById(R.id.txtTitle),
            "원목액자 서비스를\n업데이트 합니다.", "#,###.#");

        TextView sizeLabel = findViewById(R.id.txtDownLoadSize);
        StringBuilder sizeText = TextAndTotals.newBuilder("다운로드 사이즈 - ");
        // The estimate is a fixed 0.05 MB per file, counted the same way as maxProgress, so 10
        // files show 0.5 MB. It is formatted with the DecimalFormat returned for the title.
        sizeLabel.setText(DisplayHelpers.appendFormatted(format, (2 * products.size() + ProductCatalog.fileTexts.size()) * 0.05f, sizeText, "MB"));

        // The progress section stays hidden until confirm swaps it in for the buttons.
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);
    }

    public DownloadDialog(Context context)
    {
        super(context);
        this.context = context;
    }

    /**
     * Rejects names that resolve outside base once the path is canonicalized. For example, with
     * base "/d/bg/", "x.xml" passes, but "../x.xml" resolves to "/d/x.xml" and fails. Because base
     * and name are joined directly, base needs its own trailing separator. A name that resolves to
     * base itself also fails, since the target must start with base plus a separator.
     */
    private static boolean isInsideFolder(String base, String name)
    {
        try
        {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(base + name).getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        }
        catch (IOException e)
        {
            // Any failure to resolve either path is treated as being outside the folder, so that
            // file is skipped.
            return false;
        }
    }

    /**
     * Second pass, started after DownloadTask. For each product and each frame entry it downloads
     * only when the name stays inside its folder and the local file is missing or zero-length. It
     * reports no progress.
     */
    public class FinalizeDownloadTask extends AsyncTask<Void, Integer, Void>
    {

        @Override
        public void onPreExecute()
        {

        }

        @Override
        public Void doInBackground(Void...params)
        {
            for(BookData bookData:products)
            {
                File backgroundFile = new File(StoragePaths.diagonalBackgroundPath + bookData.coverItems.get(0).attrKey);

                // Containment is tested first, so a name that escapes the folder is skipped
                // without touching the file system further.
                if (isInsideFolder(StoragePaths.diagonalBackgroundPath, bookData.coverItems.get(0).attrKey) &&
                    (!backgroundFile.exists() || backgroundFile.length() == 0))
                {
                    StringBuilder backgroundUrlBuilder = new StringBuilder();
                    UrlAndDownload.appendTwo(context, backgroundUrlBuilder, "https://app.example/", "download/diagonal_s1/background/");
                    String background_url = backgroundUrlBuilder.append(bookData.coverItems.get(0).attrKey).toString();
                    PathUtil.downloadTo(
                        new StringBuilder().append(StoragePaths.diagonalBackgroundPath),
                        bookData.coverItems.get(0).attrKey,
                        background_url
                    );
                }

                File layoutFile = new File(StoragePaths.diagonalLayoutPath + bookData.coverItems.get(0).attrName);

                if (isInsideFolder(StoragePaths.diagonalLayoutPath, bookData.coverItems.get(0).attrName) &&
                    (!layoutFile.exists() || layoutFile.length() == 0))
                {
                    StringBuilder layoutUrlBuilder = new StringBuilder();
                    UrlAndDownload.appendTwo(context, layoutUrlBuilder, "https://app.example/", "download/diagonal_s1/layout/");
                    String layout_url = layoutUrlBuilder.append(bookData.coverItems.get(0).attrName).toString();
                    PathUtil.downloadTo(
                        new StringBuilder().append(StoragePaths.diagonalLayoutPath),
                        bookData.coverItems.get(0).attrName,
                        layout_url
                    );
                }
            }

            // Frame names are the values of fileTexts, visited in LinkedHashMap insertion order;
            // the keys serve only for lookup.
            for(String tmpKey:ProductCatalog.fileTexts.keySet())
            {
                String frame_url = ProductCatalog.fileTexts.get(tmpKey);
                File localFile = new File(CartAndText.append(new StringBuilder(), StoragePaths.diagonalShadowPath, frame_url));

                // Here the existence test comes before containment; if either check fails, the
                // entry is skipped.
                if (localFile.exists() && localFile.length() != 0) continue;

                if (!isInsideFolder(StoragePaths.diagonalShadowPath, frame_url)) continue;

                StringBuilder frameUrlBuilder = new StringBuilder();
                String beze_path = UrlAndPrefixNames.appendUrl(context, frameUrlBuilder, "https://app.example/", "download/diagonal_s1/frame/", frame_url);
                UrlAndDownload.download(new StringBuilder(), StoragePaths.diagonalShadowPath, frame_url, beze_path);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            // Set before dismiss, so a dismiss listener that reads it sees true.
            finished = true;
            DownloadDialog.this.dismiss();
        }
    }

    /**
     * First pass. It downloads every background, layout and frame file regardless of existing
     * copies and publishes one step after each attempt. Attempts skipped by isInsideFolder still
     * count, which keeps progressCount aligned with maxProgress.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, Void>
    {

        @Override
        public void onPreExecute() {}

        @Override
        public Void doInBackground(Void...params)
        {
            for(BookData product:products)
            {
                StringBuilder backgroundUrlBuilder = new StringBuilder();
                UrlAndDownload.appendTwo(context, backgroundUrlBuilder, "https://app.example/", "download/diagonal_s1/background/");
                String background_url = backgroundUrlBuilder.append(product.coverItems.get(0).attrKey).toString();
                if (isInsideFolder(StoragePaths.diagonalBackgroundPath, product.coverItems.get(0).attrKey))
                {
                    PathUtil.downloadTo(
                        new StringBuilder().append(StoragePaths.diagonalBackgroundPath),
                        product.coverItems.get(0).attrKey,
                        background_url
                    );
                }

                progressCount++;
                publishProgress(progressCount);

                // Cancellation is checked after every file. Returning early makes AsyncTask call
                // onCancelled instead of onPostExecute, so FinalizeDownloadTask never starts and
                // finished stays false.
                if (isCancelled())
                    return null;

                StringBuilder layoutUrlBuilder = new StringBuilder();
                UrlAndDownload.appendTwo(context, layoutUrlBuilder, "https://app.example/", "download/diagonal_s1/layout/");
                String layout_url = layoutUrlBuilder.append(product.coverItems.get(0).attrName).toString();
                if (isInsideFolder(StoragePaths.diagonalLayoutPath, product.coverItems.get(0).attrName))
                {
                    PathUtil.downloadTo(
                        new StringBuilder().append(StoragePaths.diagonalLayoutPath),
                        product.coverItems.get(0).attrName,
                        layout_url
                    );
                }

                progressCount++;
                publishProgress(progressCount);

                if (isCancelled())
                    return null;
            }

            // One step per fileTexts entry, matching the fileTexts term in maxProgress.
            for(String tmpKey:ProductCatalog.fileTexts.keySet())
            {
                String frame_url = ProductCatalog.fileTexts.get(tmpKey);
                StringBuilder frameUrlBuilder = new StringBuilder();
                String beze_path = UrlAndPrefixNames.appendUrl(context, frameUrlBuilder, "https://app.example/", "download/diagonal_s1/frame/", frame_url);
                if (isInsideFolder(StoragePaths.diagonalShadowPath, frame_url))
                    UrlAndDownload.download(new StringBuilder(), StoragePaths.diagonalShadowPath, frame_url, beze_path);

                progressCount++;
                publishProgress(progressCount);

                if (isCancelled())
                    return null;
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs on the main thread only after a normal completion, and starts the repair pass
            // on AsyncTask's default serial executor.
            new FinalizeDownloadTask().execute();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);

            // values[0] is the latest progressCount. For example, 5 of a maxProgress of 10 gives
            // 50.0f, which PercentUpdater truncates to 50 for the label.
            float ratio = 100f*values[0]/maxProgress;
            Runnable task = new PercentUpdater(DownloadDialog.this, ratio);
            // The helper thread only posts back through the dialog's handler, where the TextView
            // is updated.
            new Thread(task).start();
        }
    }
}
