/*
 * Shows a confirmation dialog that totals the download size of the given books, and once confirmed
 * fetches each book's layout file and preview image in two background passes. FileDownloadTask
 * downloads both files for every book and drives the progress bar, and its completion starts
 * MissingFileDownloadTask, which re-fetches any file that is absent or empty. The books must be
 * filled before the dialog is shown, because onCreate sums their sizes. The version must be set
 * before the second pass ends, because that pass stores it. The two tasks share downloadDone, and
 * finished turns true only when the second pass completes and closes the dialog.
 */
package app.velrovia.support;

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

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.UrlAndPrefixNames;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import util.PathUtil;
import app.text.TextFormatter;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class VelroViaDownloadDialog extends Dialog {

    public ProgressBar progressBar;
    public Context context;

    /**
     * Shared with FileDownloadTask and raised by one per downloaded file, so it reaches totalSteps
     * when no cancellation happens.
     */
    public int progressCount = 0;

    public int totalSteps;

    public String title =  "대형출력 서비스를 업데이트 합니다.";
    public boolean downloadDone = false;

    public ArrayList<BookData> books = new ArrayList<BookData>();

    public int version;

    public VelroViaDownloadDialog(Context context){
        super(context);
        this.context = context;
    }

    /**
     * Set only on the successful end of the second pass. Closing through btnClose leaves it false,
     * so after dismissal it tells completion apart from a plain close.
     */
    public boolean finished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Dialog title remove
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws, so this sits
        // between super.onCreate and the content setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Stops a stray touch outside the dialog from dismissing it mid-download.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_print_product_download);

        progressBar = findViewById(R.id.progressBar);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Hiding the button row means confirm can be pressed only once per dialog, so
                // progressCount is never reused across runs.
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

                progressBar.setProgress(0);
                // Two steps per book, one for the layout file and one for the preview image. For
                // example, 3 books give a maximum of 6. With no books it is 0, but no progress is
                // then published, so the percent division never runs.
                totalSteps = books.size() * 2; // 파일과 미리보기용 이미지
                progressBar.setMax(totalSteps);

                // The task is built here on the UI thread, so its Handler binds to the main
                // looper. The thread-pool executor lets it run alongside other AsyncTasks instead
                // of queueing on the serial default.
                new FileDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        DecimalFormat df = TextFormatter.showWithFormat(findViewById(R.id.txtTitle), title, "#,###.#");

        // 다운로드 요약
        TextView downloadSummary = findViewById(R.id.txtDownLoadSize);
        // Each book's scale is added as megabytes and shown through the DecimalFormat returned
        // with the title.
        float allSize = 0;
        for (BookData book :
                this.books) {
            allSize += book.scale;
        }
        downloadSummary.setText("다운로드 사이즈 - " + df.format(allSize) + "MB");

        // The download area stays hidden until confirm swaps it in for the button row.
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);
    }

    // 다운로드 진행
    public class FileDownloadTask extends AsyncTask<Void, Integer, Void> {

        // 진행율
        public Handler handler = new Handler();
        public float percent;

        // 진행율 표시에서 대화상자의 뷰를 찾기 위한 참조
        final VelroViaDownloadDialog dialog = VelroViaDownloadDialog.this;

        @Override // execute(파라미터 타입(doInBackground 의 입력값), 진행률 업데이트 Type(onProgressUpdate 의 입력값), 리턴값 타입(doInBackground 의 리턴값 타입)
        public Void doInBackground(Void... voids) {
            String backgroundBasePath = StoragePaths.velroViaBackgroundPath;
            String xmlBasePath = StoragePaths.velroViaXmlPath;
            String previewBasePath = StoragePaths.velroViaPreviewPath;

            // Directory EnSure
            PageRenderer.ensureDirectory(backgroundBasePath);
            PageRenderer.ensureDirectory(xmlBasePath);
            PageRenderer.ensureDirectory(previewBasePath);

            String xmlFileName;
            String previewFileName;

            String url;

            for (BookData bookData : books
            ) {
                // Only each book's first cover item is used. A book with an empty coverItems list
                // throws IndexOutOfBoundsException here.
                xmlFileName = bookData.coverItems.get(0).attrName;
                url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://app.example/", "/download/velrovia_s2/layout/", xmlFileName);
                DownloadAndMeasure.download(xmlBasePath, xmlFileName, url);

                // Progress is published after each file. A cancel check then returns early without
                // setting downloadDone. A cancelled AsyncTask gets onCancelled instead of
                // onPostExecute, so the second pass is then never started.
                publishProgress(++progressCount);
                if (isCancelled()) return null;

                previewFileName = bookData.coverItems.get(0).attrImage;
                url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://app.example/", "/download/velrovia_s2/preview/", previewFileName);

                DownloadAndMeasure.download(previewBasePath, previewFileName, url);

                publishProgress(++progressCount);
                if (isCancelled()) return null;
            }
            downloadDone = true;
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);

            // Runs on the UI thread. For example, with totalSteps 6 and value 4 the percent is
            // 66.67.
            percent = 100f * values[0] / totalSteps;
            // Each update starts a short-lived thread that only posts back to the main handler via
            // ProgressPercentUpdater.
            new Thread(new ProgressPercentUpdater(this)).start();
        }

        @Override
        public void onPreExecute() { }

        @Override
        public void onPostExecute(Void aVoid) {
            // Chaining here guarantees the check pass starts only after every first-pass download
            // has returned.
            new MissingFileDownloadTask().execute();
        }
    }

    public class MissingFileDownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Cleared when any file is still missing or empty after its retry, which keeps the version
         * from being stored.
         */
        public boolean allPresent = true;

        @Override
        public Void doInBackground(Void... voids) {
            String backgroundBasePath = StoragePaths.velroViaBackgroundPath;
            String xmlBasePath = StoragePaths.velroViaXmlPath;
            String previewBasePath = StoragePaths.velroViaPreviewPath;

            String xmlFileName;
            String previewFileName;

            String url;

            for (BookData bookData : books
            ) {
                xmlFileName = bookData.coverItems.get(0).attrName;
                File xmlFile = new File(PathUtil.buildPath(xmlBasePath, xmlFileName));
                // A zero-length file counts as missing, so a truncated earlier download is fetched
                // again.
                if (!xmlFile.exists() || xmlFile.length() == 0) {
                    // Build the URL
                    url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://app.example/", "/download/velrovia_s2/layout/", xmlFileName);
                    DownloadAndMeasure.download(xmlBasePath, xmlFileName, url);
                }
                // Checked again after the possible download, so a retry that still leaves nothing
                // on disk is recorded.
                if (!xmlFile.exists() || xmlFile.length() == 0) {
                    allPresent = false;
                }

                previewFileName = bookData.coverItems.get(0).attrImage;
                File previewFile = new File(PathUtil.buildPath(previewBasePath, previewFileName));
                // Preview File Check
                if (!previewFile.exists() || previewFile.length() == 0) {
                    url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://app.example/", "/download/velrovia_s2/preview/", previewFileName);
                    DownloadAndMeasure.download(previewBasePath, previewFileName, url);
                }
                if (!previewFile.exists() || previewFile.length() == 0) {
                    allPresent = false;
                }
            }

            downloadDone = true;
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // downloadDone is cleared in onPreExecute and set only at the end of doInBackground,
            // so it is true here only after this pass ran to completion.
            if (downloadDone){

                // The version is stored only here, after both passes and with every file present,
                // so an interrupted or incomplete update is offered again next time.
                if (allPresent)
                    AppUtils.setPrefInt(context,"pref_key_big_pring_local_version", version);
                // finished is set before dismiss so that it is already true when dismiss listeners
                // run.
                finished = true;
                dismiss();
            }
        }

        @Override
        public void onPreExecute() {
            downloadDone = false;
        }
    }
}
