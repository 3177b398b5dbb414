/*
 * Downloads and refreshes the files a book needs before editing: backgrounds, layouts, previews,
 * layout XML and thumbnails, design display images, leather-cover images and cart images, each
 * into its own storage folder. On create, VersionCheckTask reads the catalog's update version on a
 * background thread and sets forceUpdate when the stored SimpleBookUpdateVersion is lower. Its
 * onPostExecute then starts ResourceDownloadTask, so forceUpdate is settled before any download
 * decision. The download task reports (stage, done, total) through publishProgress, and
 * onProgressUpdate copies stage and done into fields that pollRunnable compares every 50 seconds;
 * no change between two checks opens a retry dialog. When succeeded is true it opens image
 * selection, or returns RESULT_OK if launched from the cart; otherwise it goes back to design
 * selection or returns RESULT_CANCELED.
 */
package fenralix.app.galrilio.simplebook;

import gif.GifLoader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.FileDownloader;

import app.catalog2.CatalogConfig;
import ui.CloseClickListener;
import fenralix.app.galrilio.GalriLioXmlLoader;

import app.galrilio.ui.Book;
import app.galrilio.ui.PageSpread;

import app.model.BookmarkStore;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;

import common.LayoutInfo;
import util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.ItemList;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.widgets.LoadingView;

public class GalriLioDesignUpdateActivity extends FenralixBaseActivity {

    /**
     * Book read from the "GalriLio" extra; its version, designCode, bookData and extraPages decide
     * which files are fetched, and it is forwarded unchanged to the image-selection screen.
     */
    public Book galriLio;
    public TextView updateText;

    /**
     * Current download task; the retry path cancels it and assigns a new one, and onDestroy
     * cancels whichever one is held here.
     */
    public ResourceDownloadTask updateTask;
    private VersionCheckTask versionTask;

    /**
     * Read from the "fromcart" extra; when true the activity only sets a result and finishes
     * instead of starting the next screen.
     */
    public boolean fromCart = false;
    /**
     * Both are filled from the XML loader inside doInBackground, and layout is later passed on as
     * the "Layout" extra.
     */
    public LayoutInfo layout;
    public ItemList designInfo;

    public SharedPreferences prefs;

    /**
     * Written by VersionCheckTask on its background thread and parsed as an int, both there and
     * when the download task records the new update version.
     */
    public String remoteVersion;
    /**
     * Set by VersionCheckTask when the stored update version is lower than remoteVersion; most
     * download checks then fetch a file even if it already exists.
     */
    public boolean forceUpdate = false;

    public static final int INITIAL_VALUE = 0;

    /**
     * lastStage and lastProgress are the watchdog's snapshot from its previous run, while stage
     * and progressValue are written by onProgressUpdate; -1 can never equal a real stage or count,
     * so the first comparison never fires.
     */
    public int lastStage;
    public int lastProgress;
    public int progressValue;
    public int stage;
    /**
     * Gates the rescheduling in pollRunnable's finally block; clearing it stops the polling loop.
     */
    public Boolean polling = false;
    public Handler handler;
    /**
     * 50,000 ms between watchdog checks.
     */
    public int pollDelay = 50 * 1000;
    /**
     * Watchdog that runs on the handler's thread: it flags a stall when no progress was published
     * between two consecutive runs.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Stall test: for example, if stage was 2 and count 14 at the last run and both
                // are still the same, nothing advanced in 50 seconds and the retry dialog is
                // shown.
                if (lastStage == stage && progressValue == lastProgress) {
                    // Asks whether to retry because the network connection is poor, with yes and
                    // no buttons.
                    final LabeledConfirmDialog confirm = new LabeledConfirmDialog(GalriLioDesignUpdateActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                    confirm.show();

                    // Polling is stopped while the dialog is open so the finally block does not
                    // reschedule and stack more dialogs.
                    handler.removeCallbacks(pollRunnable);
                    polling = false;

                    confirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            // confirmed is true only when the user picked yes.
                            if (confirm.confirmed) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // 쓰레드가 null이 아닐때는 모두 cancel 시킴
                                        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                                            updateTask.cancel(true);
                                        }
                                        // A fresh task is started on the thread pool executor so
                                        // it does not wait in the default serial queue behind a
                                        // previous task that may still be running.
                                        updateTask = new ResourceDownloadTask();
                                        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        // Resetting the snapshot to -1 and running immediately
                                        // restarts the watchdog with a first pass that cannot
                                        // match.
                                        lastStage = -1;
                                        lastProgress = -1;
                                        polling = true;
                                        pollRunnable.run();
                                    }
                                });
                            } else {

                                // Declining the retry returns to design selection with the product
                                // version, cancels the download and clears the shared bookmark
                                // store.
                                Intent intent = new Intent(GalriLioDesignUpdateActivity.this, GalriLioDesignSelectActivity.class);
                                intent.putExtra("Product", galriLio.version);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(0, 0);
                                if (updateTask != null) {
                                    updateTask.cancel(true);
                                }
                                BookmarkStore.bookmarks.clear();
                            }
                        }
                    });
                }
                // The snapshot is taken on every run, dialog or not, so the next run compares
                // against the values seen now.
                lastStage = stage;
                lastProgress = progressValue;
            } finally {
                // Rescheduling sits in finally so it happens even if the dialog code throws, as
                // long as polling is still true.
                if (polling) {
                    handler.postDelayed(pollRunnable, pollDelay);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, or the framework rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.new_design_make_newcalendar);

        // Private preferences holding the book design version, the layout version, the update
        // version and a per-file version keyed by file name.
        prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        galriLio = (Book) getIntent().getSerializableExtra("GalriLio");
        fromCart = getIntent().getBooleanExtra("fromcart", false);

        updateText = findViewById(R.id.txtUpdateName);
        loadingView = findViewById(R.id.loadingView);
        GifImageView gifLoadingView = findViewById(R.id.gifDownloadImage);
        GifLoader.load(gifLoadingView, this, "gif/upload_icon.gif");

        findViewById(R.id.imClose).setOnClickListener(new CloseClickListener(this));

        // Only the version check starts here; the download task is started from its onPostExecute,
        // so forceUpdate is decided first.
        VersionCheckTask vct = new VersionCheckTask();
        versionTask = vct;
        vct.execute();

        lastStage = -1;
        lastProgress = -1;
        polling = true;
        // The handler is bound to the main thread's looper and must exist before pollRunnable
        // runs, because its finally block posts to it.
        handler = new Handler();
        polling = true;
        pollRunnable.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the watchdog and cancelling both tasks means their onPostExecute bodies do not
        // run after the activity is gone, because AsyncTask calls onCancelled instead once cancel
        // succeeds.
        handler.removeCallbacks(pollRunnable);
        polling = false;
        if (versionTask != null) {
            versionTask.cancel(true);
        }
        if (updateTask != null) {
            updateTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Asks whether to cancel the update and move to design selection; on yes it leaves exactly
        // as a declined retry does.
        Dialog dialog = new LabeledConfirmDialog(this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LabeledConfirmDialog cd2 = (LabeledConfirmDialog) dialog;
                if (cd2.confirmed) {
                    Intent intent = new Intent(GalriLioDesignUpdateActivity.this, GalriLioDesignSelectActivity.class);
                    intent.putExtra("Product", galriLio.version);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    updateTask.cancel(true);
                    BookmarkStore.bookmarks.clear();
                }
            }
        });

    }

    public LoadingView loadingView;

    /**
     * Runs four download stages in order on a background thread: cover items and extra pages
     * (stage 1), layout groups (stage 2), design display images, then leather-cover images (both
     * stage 4), and finally cart images; each stage restarts its own counter and total.
     */
    public class ResourceDownloadTask extends AsyncTask<Void, Object, Object> {
        /**
         * Becomes true only at the very end of doInBackground; any early return on cancellation
         * leaves it false.
         */
        public boolean succeeded = false;

        public boolean designChaged = false;
        public boolean layoutChanged = false;

        @Override
        public void onPreExecute() {
            // The bar's maximum is 100 because onProgressUpdate converts counts to a percentage.
            loadingView.setMaxAndProgress(100, INITIAL_VALUE);
        }

        @Override
        public Object doInBackground(Void... arg0) {
            // 카탈로그 리소스 업데이트
            GalriLioXmlLoader loader = new GalriLioXmlLoader(GalriLioDesignUpdateActivity.this, galriLio.version, "11");

            // The design key depends on design code and thumbnail, the layout key on thumbnail
            // only; for designCode "A1" and thumbnail "t.png" they are
            // "SimpleBookDesignVersion_A1_t.png" and "SimpleBookLayoutVersion_t.png".
            String prefVersionKey = "SimpleBookDesignVersion_" + galriLio.designCode + "_" + galriLio.bookData.thumbnail;
            String prefLayoutVersionKey = "SimpleBookLayoutVersion_" + galriLio.bookData.thumbnail;


            String tempDir = StoragePaths.galrilioV2BackgroundPath;
            String layoutDir = StoragePaths.galrilioV2LayoutPath;
            String decoDir = StoragePaths.galrilioV2DecoPath;
            String shadowDir = StoragePaths.galrilioV2ShadowPath;
            String previewDir = StoragePaths.galrilioV2PreviewPath;

            // 저장 경로에 폴더 만들기
            PageRenderer.ensureDirectory(tempDir);
            PageRenderer.ensureDirectory(layoutDir);
            PageRenderer.ensureDirectory(decoDir);
            PageRenderer.ensureDirectory(shadowDir);
            PageRenderer.ensureDirectory(previewDir);

            // A missing key yields 0, so on first use any positive pageCount or layout version
            // counts as changed.
            int currentVersion = prefs.getInt(prefVersionKey, 0);
            int currentLayoutVersion = prefs.getInt(prefLayoutVersionKey, 0);

            layout = loader.layoutInfo;
            designInfo = loader.downloadInfo;

            // The stored value is compared against bookData.pageCount, and pageCount is what gets
            // written back at the end when designChaged is set.
            if (currentVersion < galriLio.bookData.pageCount) {
                designChaged = true;
            }


            AppUtils.getServerUrl(GalriLioDesignUpdateActivity.this);
            AppUtils.getServerUrl(GalriLioDesignUpdateActivity.this);
            AppUtils.getServerUrl(GalriLioDesignUpdateActivity.this);
            AppUtils.getServerUrl(GalriLioDesignUpdateActivity.this);

            // Names already handled in this run, so cover items sharing a background or layout
            // download it only once.
            ArrayList<String> updatedTempList = new ArrayList<String>();
            ArrayList<String> updatedLayoutList = new ArrayList<String>();
            updatedTempList.clear();
            updatedLayoutList.clear();

            String downloadName = "";
            int sequence = 0;
            // Stage 1 total is 5 per cover item plus 2 per extra page, e.g. 3 items and 2 extra
            // pages give 15 + 4 = 19.
            int totalFileCount = galriLio.bookData.coverItems.size() * 5
                    + ((galriLio.extraPages != null) ? (galriLio.extraPages.size() * 2) : 0);

            for (BookData.BookAttribute ba : galriLio.bookData.coverItems) {
                boolean checkTempExist = false;
                for (String s : updatedTempList) {
                    if (s.equals(ba.attrKey)) {
                        checkTempExist = true;
                        break;
                    }
                }

                // A repeated background name skips the download but still advances the counter by
                // 2.
                if (checkTempExist) {
                    sequence = sequence + 2;
                    publishProgress(1, sequence, totalFileCount);
                } else {
                    downloadName = ba.attrKey;

                    // temp 다운로드
                    File d1 = new File(PathUtil.join(tempDir, downloadName));
                    // Fetched when the design changed, the file is missing or an update is forced;
                    // otherwise the existing file is kept.
                    if (designChaged || !d1.exists() || forceUpdate) {

                        String dn = downloadName;
                        FileDownloader.download(tempDir, dn, PathUtil.join("https://app100.photobook.example/download/simplebook_v2/background/", downloadName));
                    }
                    sequence = sequence + 1;
                    publishProgress(1, sequence, totalFileCount);

                    // Returning null here skips all later stages and the preference writes, so the
                    // next run repeats the work.
                    if (isCancelled()) {
                        return null;
                    }
                    // Recorded only after the download attempt, so a cancelled item is not marked
                    // done.
                    updatedTempList.add(ba.attrKey);
                }

                boolean checkLayoutExist = false;
                for (String s : updatedLayoutList) {
                    if (s.equals(ba.attrName)) {
                        checkLayoutExist = true;
                        break;
                    }
                }

                // A repeated layout name likewise skips the download and adds 2.
                if (checkLayoutExist) {
                    sequence = sequence + 2;
                    publishProgress(1, sequence, totalFileCount);
                } else {
                    downloadName = ba.attrName;

                    File d2 = new File(PathUtil.join(layoutDir, downloadName));
                    if (designChaged || !d2.exists() || forceUpdate) {

                        String dn = downloadName;
                        FileDownloader.download(layoutDir, dn, PathUtil.join("https://app100.photobook.example/download/simplebook_v2/layout/", downloadName));
                    }
                    sequence = sequence + 1;
                    publishProgress(1, sequence, totalFileCount);

                    if (isCancelled()) {
                        return null;
                    }
                    updatedLayoutList.add(ba.attrName);
                }

                // Previews have no duplicate check: each cover item fetches its preview if needed
                // and adds 1, so an item with new background and layout adds 3 in total, one with
                // both repeated adds 5.
                downloadName = ba.attrLabel;
                File d3 = new File(PathUtil.join(previewDir, downloadName));
                if (designChaged || !d3.exists() || forceUpdate) {
                    FileDownloader.download(previewDir, downloadName, PathUtil.join("https://app100.photobook.example/download/simplebook_v2/preview/", downloadName));
                }
                sequence = sequence + 1;
                publishProgress(1, sequence, totalFileCount);

                if (isCancelled()) {
                    return null;
                }
            }

            // Extra pages ignore designChaged and are fetched only when missing or forced.
            Vector<PageSpread> extraPages = galriLio.extraPages;
            if (extraPages != null) {
                for (PageSpread ps : extraPages) {
                    downloadName = ps.backgroundFile;
                    File d1 = new File(PathUtil.join(tempDir, downloadName));
                    if (!d1.exists() || forceUpdate) {
                        FileDownloader.download(tempDir, downloadName, PathUtil.join("https://app100.photobook.example/download/simplebook_v2/background/", downloadName));
                    }
                    sequence = sequence + 1;
                    publishProgress(1, sequence, totalFileCount);

                    downloadName = ps.layoutName;
                    File d2 = new File(PathUtil.join(layoutDir, downloadName));
                    if (!d2.exists() || forceUpdate) {
                        FileDownloader.download(layoutDir, downloadName, PathUtil.join("https://app100.photobook.example/download/simplebook_v2/layout/", downloadName));
                    }
                    sequence = sequence + 1;
                    publishProgress(1, sequence, totalFileCount);
                }
            }

            // 2단계 : 레이아웃 업데이트
            if (currentLayoutVersion < layout.version) {
                layoutChanged = true;
            }

            // Stage 2 total is 2 per layout item, e.g. groups of 4 and 6 items give 20.
            sequence = 0;
            totalFileCount = 0;
            for (LayoutInfo.LayoutGroup group : layout.groups) {
                totalFileCount = totalFileCount + (group.items.size() * 2);
            }

            for (LayoutInfo.LayoutGroup group : layout.groups) {
                for (LayoutInfo.LayoutItem item : group.items) {
                    // Both the item's XML and its thumbnail are stored in the layout folder and
                    // fetched when the layout version rose, the file is missing or an update is
                    // forced.
                    String layoutName1 = item.xml;
                    File f1 = new File(PathUtil.join(layoutDir, layoutName1));
                    if (layoutChanged || !f1.exists() || forceUpdate) {
                        // 첫번째 파일 다운로드
                        FileDownloader.download(layoutDir, layoutName1, PathUtil.join("https://app100.photobook.example/download/simplebook_v2/layout/", layoutName1));
                    }
                    sequence = sequence + 1;
                    publishProgress(2, sequence, totalFileCount);

                    if (isCancelled()) {
                        return null;
                    }

                    downloadName = item.thumb;
                    File f2 = new File(PathUtil.join(layoutDir, downloadName));
                    if (layoutChanged || !f2.exists() || forceUpdate) {
                        // 두번째 파일 다운로드
                        FileDownloader.download(layoutDir, downloadName, PathUtil.join("https://app100.photobook.example/download/simplebook_v2/layout/", downloadName));
                    }
                    sequence = sequence + 1;
                    publishProgress(2, sequence, totalFileCount);

                    if (isCancelled()) {
                        return null;
                    }
                }
            }

            // 디자인 디스플레이이미지
            int diCount = designInfo.items.size();
            sequence = 0;
            totalFileCount = diCount;
            for (int i = 0; i < diCount; i++) {
                downloadName = designInfo.items.get(i).label;
                File f2 = new File(PathUtil.join(shadowDir, downloadName));
                if (prefs.getInt(downloadName, 0) < designInfo.items.get(i).order || !f2.exists()) {
                    FileDownloader.download(shadowDir, downloadName, PathUtil.join("https://app100.photobook.example/download/simplebook_v2/download/", downloadName));

                    // Committing right after each file keeps its recorded version even if the task
                    // is cancelled later.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(downloadName, designInfo.items.get(i).order);
                    editor.commit();
                }
                sequence = sequence + 1;
                publishProgress(4, sequence, totalFileCount);

                if (isCancelled()) {
                    return null;
                }
            }

            // The leather-cover stage takes two files per group, a title image and a url image, so
            // its total is twice the group count.
            CatalogConfig cc = new CatalogConfig(GalriLioDesignUpdateActivity.this, galriLio.version);
            sequence = 0;
            totalFileCount = cc.leatherCover.groups.size() * 2;

            for (int i = 0; i < cc.leatherCover.groups.size(); i++) {
                DesignCatalog.DesignGroup group = cc.leatherCover.groups.get(i);
                // 디자인 리소스 업데이트
                // without a match for the paper size, the previous file name is reused
                for (DesignCatalog.DesignImageInfo img : group.images) {
                    // The image is chosen by imageId containing the paper-size name for this
                    // book's version.
                    if (img.imageId.contains(PageRenderer.getPaperSizeName2(galriLio.version))) {
                        downloadName = img.title;
                        break;
                    }
                }

                File f2 = new File(PathUtil.join(tempDir, downloadName));
                // The title file is fetched when its stored version is below the leather-cover
                // version or it is missing, without checking forceUpdate.
                if (prefs.getInt(downloadName, 0) < cc.leatherCover.version || !f2.exists()) {
                    FileDownloader.download(tempDir, downloadName, PathUtil.join("https://app100.photobook.example/download/simplebook_v2/layout/", downloadName));

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(downloadName, cc.leatherCover.version);
                    editor.commit();
                }
                sequence = sequence + 1;
                publishProgress(4, sequence, totalFileCount);

                if (isCancelled()) {
                    return null;
                }

                // Same paper-size match, this time taking the url field as the file name.
                for (DesignCatalog.DesignImageInfo img : group.images) {
                    if (img.imageId.contains(PageRenderer.getPaperSizeName2(galriLio.version))) {
                        downloadName = img.url;
                        break;
                    }
                }
                f2 = new File(PathUtil.join(tempDir, downloadName));
                // Unlike the title file, this check also honours forceUpdate.
                if (prefs.getInt(downloadName, 0) < cc.leatherCover.version || !f2.exists() || forceUpdate) {
                    FileDownloader.download(tempDir, downloadName, PathUtil.join("https://app100.photobook.example/download/simplebook_v2/layout/", downloadName));

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(downloadName, cc.leatherCover.version);
                    editor.commit();
                }
                sequence = sequence + 1;
                publishProgress(4, sequence, totalFileCount);

                if (isCancelled()) {
                    return null;
                }
            }

            // 장바구니 그림
            File f = new File(PathUtil.join(shadowDir, "basket_simplebook_cover_soft_4x6.png"));
            // The four cart images have fixed names and are fetched only when missing or forced,
            // without progress reports.
            if (!f.exists() || forceUpdate) {
                FileDownloader.download(shadowDir, "basket_simplebook_cover_soft_4x6.png", "https://app100.photobook.example/download/simplebook_v2/download/basket_simplebook_cover_soft_4x6.png");
            }
            f = new File(PathUtil.join(shadowDir, "basket_simplebook_cover_soft_5x7.png"));
            if (!f.exists() || forceUpdate) {
                FileDownloader.download(shadowDir, "basket_simplebook_cover_soft_5x7.png", "https://app100.photobook.example/download/simplebook_v2/download/basket_simplebook_cover_soft_5x7.png");
            }
            f = new File(PathUtil.join(shadowDir, "basket_simplebook_cover_soft_B5.png"));
            if (!f.exists() || forceUpdate) {
                FileDownloader.download(shadowDir, "basket_simplebook_cover_soft_B5.png", "https://app100.photobook.example/download/simplebook_v2/download/basket_simplebook_cover_soft_B5.png");
            }
            f = new File(PathUtil.join(shadowDir, "basket_simplebook_cover_soft_A4.png"));
            if (!f.exists() || forceUpdate) {
                FileDownloader.download(shadowDir, "basket_simplebook_cover_soft_A4.png", "https://app100.photobook.example/download/simplebook_v2/download/basket_simplebook_cover_soft_A4.png");
            }


            // Book and layout versions are saved only after every stage finishes, so an
            // interrupted run leaves them unchanged and is retried next time.
            SharedPreferences.Editor editor = prefs.edit();
            if (designChaged) {
                editor.putInt(prefVersionKey, galriLio.bookData.pageCount);
            }
            if (layoutChanged) {
                editor.putInt(prefLayoutVersionKey, layout.version);
            }
            // A null or non-numeric remoteVersion makes parseInt throw; the exception is swallowed
            // and the stored update version stays as it was.
            try {
                if (forceUpdate) {
                    editor.putInt("SimpleBookUpdateVersion", Integer.parseInt(remoteVersion));
                }
            } catch (Exception e) {
            }

            editor.commit();
            succeeded = true;

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // Both branches below run only for a task that was not cancelled.
            if (!isCancelled()) {
                if (succeeded) {
                    updateText.setText("업데이트 완료");

                    // Shows the bar as full regardless of the last published percentage.
                    loadingView.setProgress(loadingView.max);

                    if (!fromCart) {
                        // The page views are stored in a static field before starting the next
                        // activity, which reads them there rather than from the intent.
                        GalriLioSelectImageActivity.pageList = galriLio.createPageViews(GalriLioDesignUpdateActivity.this, true);

                        Intent intent = new Intent(GalriLioDesignUpdateActivity.this, GalriLioSelectImageActivity.class);
                        intent.putExtra("GalriLio", galriLio);
                        intent.putExtra("Layout", layout);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                        return;
                    } else {
                        // From the cart the result is set here and the activity is finished by the
                        // shared finish call below.
                        setResult(RESULT_OK);
                    }
                } else {
                    // Tells the user the design update failed and to check the internet connection
                    // and free storage.
                    Toast.makeText(GalriLioDesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();
                    if (!fromCart) {
                        Intent intent = new Intent(GalriLioDesignUpdateActivity.this, GalriLioDesignSelectActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                        BookmarkStore.bookmarks.clear();
                        return;
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                }
                finish();
            }
        }

        @Override
        public void onProgressUpdate(Object[] result) {
            // 업데이트 텍스트변경
            String resultText = "";
            // Maps the stage code to a label; this task only publishes 1, 2 and 4.
            switch ((Integer) result[0]) {
                case 0:
                    resultText = "커버레이아웃 업데이트중";
                    break;
                case 1:
                    resultText = "디자인템플릿 업데이트중";
                    break;
                case 2:
                    resultText = "레이아웃 업데이트중";
                    break;
                case 3:
                    resultText = "그리드 업데이트중";
                    break;
                case 4:
                    resultText = "썸네일 업데이트중";
                    break;
                case 5:
                    resultText = "업데이트 완료";
                    break;
            }

            // Integer percentage, e.g. 7 done of 19 gives 700 / 19 = 36; every publish call sits
            // inside a loop that also counted into its total, so the divisor is at least 1.
            int progress = (int) result[1] * 100 / (int) result[2];

            loadingView.setProgress(progress);

            updateText.setText(resultText + " " + result[1] + "/" + result[2]);


            // These two fields are what pollRunnable compares to detect a stall.
            stage = (int) result[0];
            progressValue = (int) result[1];
        }

    }

    /**
     * Checks the catalog's update version behind a non-cancelable loading dialog, then hands off
     * to the download task.
     */
    public class VersionCheckTask extends AsyncTask<Void, Object, Object> {

        public LoadingDialog progressDialog;

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(GalriLioDesignUpdateActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Object doInBackground(Void... arg0) {
            // The catalog config is built on the background thread, and only its updateVersion is
            // used here.
            CatalogConfig config = new CatalogConfig(GalriLioDesignUpdateActivity.this, galriLio.version);

            remoteVersion = config.updateVersion;

            // forceUpdate is set only when both values parse and the stored one is lower; a parse
            // failure leaves it false.
            int currentVersion = prefs.getInt("SimpleBookUpdateVersion", 0);
            try {
                if (currentVersion < Integer.parseInt(remoteVersion)) {
                    forceUpdate = true;
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            if (!isCancelled()) {
                progressDialog.dismiss();

                // Starts the download only if this check was not cancelled, on the default serial
                // executor.
                updateTask = new ResourceDownloadTask();
                updateTask.execute();
            }
        }
    }
}
