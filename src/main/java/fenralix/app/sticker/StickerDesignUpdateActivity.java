/*
 * Shows a progress screen while it brings the design files for the product in the static
 * currentSticker up to date on local storage, and then opens the next editing screen. DownloadTask
 * does the work on a background thread in two loops, first the design XMLs and then the template
 * files, with an icon download in between. Each step publishes progress, and onProgressUpdate
 * stores the counts in current and currentp. The task Runnable runs on the main-thread Handler and
 * compares those counts with the previous snapshot every sleepDelayTime milliseconds; if they have
 * not changed, it stops itself and offers to retry. The back key and the retry dialog both cancel
 * mTask and pick a return screen from currentSticker.mode.
 */
package fenralix.app.sticker;

import android.content.Context;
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

import androidx.fragment.app.CartAndText;

import app.design.BackButtonClickListener;
import gif.GifLoader;
import app.model.BookmarkStore;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.sticker2.DownloadListLoader;
import text.StringBuilderUtil;
import app.upload.LabeledConfirmDialog;
import util.PathUtil;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.ItemList;
import fenralix.app.sticker.tincase.StickerTincaseDesignSelectActivity;
import fenralix.app.widgets.LoadingView;

public class StickerDesignUpdateActivity extends FenralixBaseActivity {

    public TextView txtUpdateName;
    /**
     * Replaced by a new DownloadTask on retry, so the cancel calls in the dialogs always reach the
     * task that is running at that moment.
     */
    public DownloadTask mTask;
    public LoadingView loadingView;
    /**
     * Assigned in onCreate before the task starts; doInBackground reads the stored versions
     * through it and writes them back through its editor.
     */
    public SharedPreferences prefs = null;

    //상태값 기억 객체 및 변수 선언
    public int last;
    /**
     * current and currentp are written by onProgressUpdate; last and lastp hold the values the
     * watchdog saw on its previous run, and -1 means no snapshot yet.
     */
    public int current;
    public int lastp;
    public int currentp;
    /**
     * Created in onCreate on the main thread, so the watchdog runs on the same thread as
     * onProgressUpdate and sees its latest values.
     */
    public Handler mHandler;
    /**
     * Gates rescheduling in the watchdog's finally block; it is cleared while the retry dialog is
     * open and on destroy, so the loop stops.
     */
    public Boolean isEndLogic = false;
    /**
     * Milliseconds between watchdog checks, so the download must advance at least once every 50
     * seconds.
     */
    public int sleepDelayTime = 50000;
    // 네트워크 연결상태 확인 로직
    public Runnable task = new Runnable() {
        @Override
        public void run() {

            try {
                // Both loops publish phase 0, so in practice the check rests on the item count.
                // For example, if one check sees 0 and 7 and the next check, 50 seconds later,
                // sees 0 and 7 again, the dialog appears.
                if (last == current && currentp == lastp) {
                    final LabeledConfirmDialog dialog = new LabeledConfirmDialog(StickerDesignUpdateActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                    dialog.show();

                    // The watchdog stops here, and isEndLogic is cleared before the finally block
                    // runs, so no further check is scheduled while the user decides.
                    mHandler.removeCallbacks(task);
                    isEndLogic = false;
                    // The listener runs later, when the dialog closes; by then this run of the
                    // watchdog has already taken its snapshot and returned.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (dialog.confirmed) {
                                StickerDesignUpdateActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The old task is cancelled before the new one starts, so
                                        // two tasks never write the same files and preferences at
                                        // once. The new one uses the thread pool executor, not the
                                        // default serial one used in onCreate.
                                        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
                                            mTask.cancel(true);
                                        }
                                        mTask = new DownloadTask();
                                        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        // Resetting the snapshot to -1 makes the immediate
                                        // task.run() below see a change and simply schedule the
                                        // next check 50 seconds later.
                                        last = -1;
                                        lastp = -1;
                                        isEndLogic = true;
                                        task.run();
                                    }
                                });
                            } else {
                                // Declining leaves the screen: mode 6 only finishes, modes 9 to 11
                                // return to the tincase design selection, and every other mode
                                // returns to the general design selection.
                                if (currentSticker.mode == 6) {
                                    StickerDesignUpdateActivity.this.finish();
                                    mTask.cancel(true);
                                } else if ((currentSticker.mode == 9) || (currentSticker.mode == 10) || (currentSticker.mode == 11)) {
                                    Intent intent = new Intent(StickerDesignUpdateActivity.this, StickerTincaseDesignSelectActivity.class);
                                    intent.putExtra("Product", currentSticker.mode);
                                    startActivity(intent);
                                    StickerDesignUpdateActivity.this.finish();
                                    StickerDesignUpdateActivity.this.overridePendingTransition(0, 0);
                                    mTask.cancel(true);
                                } else {
                                    Intent intent = new Intent(StickerDesignUpdateActivity.this, StickerDesignSelectActivity.class);
                                    intent.putExtra("Product", currentSticker.mode);
                                    startActivity(intent);
                                    StickerDesignUpdateActivity.this.finish();
                                    StickerDesignUpdateActivity.this.overridePendingTransition(0, 0);
                                    mTask.cancel(true);
                                }
                                // The shared bookmark list is emptied on every decline path, as on
                                // the back-key and failure paths.
                                BookmarkStore.bookmarks.clear();
                            }
                        }
                    });
                }
                // The snapshot is taken after the comparison, so each check compares against the
                // values from exactly one interval earlier.
                last = current;
                lastp = currentp;
            } finally {
                // Reschedules only while the loop is active; because this sits in finally, an
                // exception thrown above still schedules the next check.
                if (isEndLogic) { // 에러 발생시 로직 종료 여부 체크.
                    mHandler.postDelayed(task, sleepDelayTime);
                }
            }
        }
    };

    /**
     * Must be set before this activity starts; onBackPressed, the watchdog dialog and every step
     * of DownloadTask read its mode, photos and stickerCount.
     */
    public static StickerProject currentSticker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);
        prefs = this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        Intent intent = getIntent();

        intent.getBooleanExtra("fromcart", false);

        txtUpdateName = findViewById(R.id.txtUpdateName);
        loadingView = findViewById(R.id.loadingView);
        final GifImageView gifDownloadImage = findViewById(R.id.gifDownloadImage);
        GifLoader.load(gifDownloadImage, this, "gif/upload_icon.gif");
        
        findViewById(R.id.imClose).setOnClickListener(new BackButtonClickListener(this, 2));

        // The download starts before the watchdog so that onProgressUpdate can begin filling
        // current and currentp.
        mTask = new DownloadTask();
        mTask.execute();

        //네트워크체크로직
        last = -1;
        lastp = -1;
        isEndLogic = true;
        // The Handler must exist before task.run(), because the run's finally block posts the next
        // check through it.
        mHandler = new Handler();
        task.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending checks after destruction; clearing isEndLogic also keeps a run already in
        // progress from posting another check.
        mHandler.removeCallbacks(task);
        isEndLogic = false;
    }

    @Override
    public void onBackPressed() {// 업데이트중 백키 눌렀을때
        LabeledConfirmDialog dialog2;
        // The dialog text and the screen opened on confirmation depend on the mode: mode 6 only
        // finishes, modes 9 to 11 open the tincase design selection, and the rest open the general
        // design selection.
        if (currentSticker.mode == 6) {
            dialog2 = new LabeledConfirmDialog(this, "업데이트를 취소하고\n메인페이지로 이동하시겠습니까?", "예", "아니오");
            dialog2.show();
            dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // If the user dismisses without confirming, nothing is cancelled and the
                    // download continues.
                    if (((LabeledConfirmDialog) dialog).confirmed == true) {
                        finish();
                        mTask.cancel(true);
                        BookmarkStore.bookmarks.clear();
                    }
                }
            });
        } else if ((currentSticker.mode == 9) || (currentSticker.mode == 10) || (currentSticker.mode == 11)) {
            // Same confirmation as the default branch, but it returns to the tincase design
            // selection with the mode passed as Product.
            dialog2 = new LabeledConfirmDialog(this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
            dialog2.show();
            dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (((LabeledConfirmDialog) dialog).confirmed == true) {
                        Intent intent = new Intent(StickerDesignUpdateActivity.this, StickerTincaseDesignSelectActivity.class);
                        intent.putExtra("Product", currentSticker.mode);
                        startActivity(intent);
                        StickerDesignUpdateActivity.this.finish();
                        StickerDesignUpdateActivity.this.overridePendingTransition(0, 0);
                        mTask.cancel(true);
                        BookmarkStore.bookmarks.clear();
                    }
                }
            });
        } else {
            // For every remaining mode, including 5, 7, 8, 12 and 13, confirmation opens the
            // general design selection.
            dialog2 = new LabeledConfirmDialog(this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
            dialog2.show();
            dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (((LabeledConfirmDialog) dialog).confirmed == true) {
                        Intent intent = new Intent(StickerDesignUpdateActivity.this, StickerDesignSelectActivity.class);
                        intent.putExtra("Product", currentSticker.mode);
                        startActivity(intent);
                        StickerDesignUpdateActivity.this.finish();
                        StickerDesignUpdateActivity.this.overridePendingTransition(0, 0);
                        mTask.cancel(true);
                        BookmarkStore.bookmarks.clear();
                    }
                }
            });
        }


    }


    /**
     * Downloads run in two phases, design XMLs and then template files, each reporting (phase,
     * done, total). completed becomes true only when both loops finish without being cancelled
     * and every download succeeded.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, Void> {

        public boolean completed = false;

        DownloadTask() {
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            String updateState = "";
            // Maps the phase number to a status label; a phase outside 0 to 3 leaves the label
            // empty.
            switch (progress[0]) {
                case 0:
                    updateState = "디자인템플릿 업데이트중";
                    break;
                case 1:
                    updateState = "레이아웃 업데이트중";
                    break;
                case 2:
                    updateState = "그리드 업데이트중";
                    break;
                case 3:
                    updateState = "업데이트 완료";
                    break;
            }
            // Integer percentage of done over total, for example 7 of 20 gives 35. Total is never
            // zero, because progress is only published from inside loops that have at least one
            // item.
            int currentProgress = ((progress[1] * 100) / progress[2]);
            loadingView.setProgress(currentProgress);
            com.google.firebase.ProgressCaption.showWithTotal(StringBuilderUtil.begin(updateState, " ").append(progress[1]).append("/"), progress[2], txtUpdateName);
            // These values are the only input the watchdog uses to decide whether the download is
            // still moving.
            current = progress[0];
            currentp = progress[1];
        }

        @Override
        protected void onPreExecute() {
            // Reset progress on main thread
            loadingView.setMaxAndProgress(100, 0);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Download logic
            // Set when a download reports a failure (no network, a full disk, a missing file).
            boolean failed = false;

            // A single editor serves both loops; each commit writes synchronously, so a version
            // stored for one file survives even if a later step fails.
            SharedPreferences.Editor editor = prefs.edit();

            String downloadURL;
            String xmlURL;

            // The mode selects the server folders: downloadURL for template files and xmlURL for
            // design XMLs. Modes 5 and 8 share a folder, as do modes 9 to 11, and any unlisted
            // mode falls to the default folder.
            switch (currentSticker.mode) {

                case 5:
                case 8:
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    downloadURL = "https://app100.service.example//download/custom_sticker_s1/download/";
                    xmlURL = "https://app100.service.example//download/custom_sticker_s1/xml/";
                    break;
                case 6:
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    downloadURL = "https://app100.service.example//download/sticker_s2/download/";
                    xmlURL = "https://app100.service.example//download/sticker_s2/xml/";
                    break;
                case 13:
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    downloadURL = "https://app100.service.example//download/magnet_s1/download/";
                    xmlURL = "https://app100.service.example//download/magnet_s1/xml/";
                    break;
                case 12://스마트톡 다운로드
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    downloadURL = "https://app100.service.example//download/smarttok_s1/download/";
                    xmlURL = "https://app100.service.example//download/smarttok_s1/xml/";
                    break;
                case 9:
                case 10:
                case 11:
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    downloadURL = "https://app100.service.example//download/tincase_s1/download/";
                    xmlURL = "https://app100.service.example//download/tincase_s1/xml/";
                    break;
                case 7:
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    downloadURL = "https://app100.service.example//download/tattoo_sticker_s1/download/";
                    xmlURL = "https://app100.service.example//download/tattoo_sticker_s1/xml/";
                    break;
                default:
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                    downloadURL = "https://app100.service.example//download/sticker_s1/download/";
                    xmlURL = "https://app100.service.example//download/sticker_s1/xml/";
                    break;
            }

            // Design XMLs go to the sticker XML folder, or to the magnet folder for mode 13; the
            // folder is created first so that the download has a target.
            String sourceInfo = StoragePaths.STICKER_XML_PATH;
            if (currentSticker.mode == 13)
                sourceInfo = StoragePaths.MAGNET_XML_PATH;
            PageRenderer.ensureDirectory(sourceInfo);

            // The total for the first loop's progress is the number of designs in the project.
            int i_size4 = currentSticker.photos.size();

            //디자인 템플릿 업데이트
            for (int i = 0; i < currentSticker.photos.size(); i++) {
                BookData data = currentSticker.photos.get(i);
                // The version key combines the product size code from the mode with the design's
                // fontStyle, so the same design in two product sizes keeps separate versions.
                String key = "StickerVersion_" + PageRenderer.codeToStickerSize(currentSticker.mode) + "_" + data.fontStyle;
                int version = prefs.getInt(key, 0);
                String dataUrl = data.coverItems.get(0).attrName; // 레이아웃 파일명 가져오기
                File checkFile = new File(PathUtil.combine(sourceInfo, dataUrl));
                // A design is downloaded again when its pageCount (used here as its version) is
                // newer than the stored one, or when the local file is missing. The stored version
                // is updated only after the download succeeded, so a failed download or a run that
                // stops early fetches the file again next time.
                if (data.pageCount > version || checkFile.exists() == false) {//버전보다 낮거나 파일이 존재하지 않는 리스트만 다운
                    String path = PathUtil.combine(xmlURL, dataUrl);//xml 파일 주소 만들기
                    // Spaces in file names are replaced with %20 before the request; other
                    // characters are left as they are.
                    if (path.contains(" ")) {//공백을 엔코딩해줌.
                        path = path.replaceAll(" ", "%20");
                    }
                    // downloadFile signals failure by returning a non-null value. In that case the
                    // version is not written, and failed later makes completed false.
                    if (AppUtils.downloadFile(sourceInfo, dataUrl, path) != null) failed = true;// xml 파일 다운로드
                    else editor.putInt(key, data.pageCount);
                    editor.commit();
                }
                // Progress is published for every design, skipped or not, so the count reaches the
                // full total even when nothing is downloaded.
                publishProgress(0, i + 1, i_size4);

                // Cancellation is checked after each item; returning early leaves completed false.
                if (isCancelled()) return null;
            }

            // Pages are built after the XML loop and stored in a static field that the next screen
            // reads; the first page's first icon frame decides which icon is fetched.
            StickerSelectImageActivity.stickerPages = currentSticker.buildPages(StickerDesignUpdateActivity.this);//구성이 될 페이지 목록을 만든다
            // Only these modes fetch an icon, and only when its file is missing locally. Stored
            // versions are not consulted, so a changed icon under the same name is not fetched
            // again.
            if (currentSticker.mode == 5 || currentSticker.mode == 7 || currentSticker.mode == 8) {
                sourceInfo = StoragePaths.ICON_PATH;
                PageRenderer.ensureDirectory(sourceInfo);
                // At least one page is required here, since get(0) is called before the frame
                // count is checked.
                if (StickerSelectImageActivity.stickerPages.get(0).iconFrames.size() > 0) {
                    String dataUrl = StickerSelectImageActivity.stickerPages.get(0).iconFrames.get(0).filename;
                    if (new File(PathUtil.combine(sourceInfo, dataUrl)).exists() != true) {
                        AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                        String url = "https://app100.service.example//download/custom_sticker_s1/icon/" + dataUrl;
                        if (url.contains(" ")) {//공백을 엔코딩해줌.
                            url = url.replaceAll(" ", "%20");
                        }
                        if (AppUtils.downloadFile(sourceInfo, dataUrl, url) != null) failed = true;//다운로드 로직
                    }
                }
            }  //이미지 아이콘 다운로드(아이콘 사용하는 엘범들만 다운한다)
            else if ((currentSticker.mode == 9) || (currentSticker.mode == 10) || (currentSticker.mode == 11)) {
                sourceInfo = StoragePaths.ICON_PATH;
                PageRenderer.ensureDirectory(sourceInfo);
                if (StickerSelectImageActivity.stickerPages.get(0).iconFrames.size() > 0) {
                    String dataUrl = StickerSelectImageActivity.stickerPages.get(0).iconFrames.get(0).filename;
                    if (new File(PathUtil.combine(sourceInfo, dataUrl)).exists() != true) {
                        AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                        String url = "https://app100.service.example//download/tincase_s1/icon/" + dataUrl;
                        if (url.contains(" ")) {//공백을 엔코딩해줌.
                            url = url.replaceAll(" ", "%20");
                        }
                        if (AppUtils.downloadFile(sourceInfo, dataUrl, url) != null) failed = true;//다운로드 로직
                    }
                }
            } else if (currentSticker.mode == 12) {
                sourceInfo = StoragePaths.ICON_PATH;
                PageRenderer.ensureDirectory(sourceInfo);
                if (StickerSelectImageActivity.stickerPages.get(0).iconFrames.size() > 0) {
                    String dataUrl = StickerSelectImageActivity.stickerPages.get(0).iconFrames.get(0).filename;
                    if (new File(PathUtil.combine(sourceInfo, dataUrl)).exists() != true) {
                        AppUtils.getServerUrl(StickerDesignUpdateActivity.this);
                        String url = "https://app100.service.example//download/smarttok_s1/icon/" + dataUrl;
                        if (url.contains(" ")) {//공백을 엔코딩해줌.
                            url = url.replaceAll(" ", "%20");
                        }
                        if (AppUtils.downloadFile(sourceInfo, dataUrl, url) != null) failed = true;//다운로드 로직
                    }
                }
            }//아이콘 다운로드 끝

            //이미지 템플릿 파일 업데이트
            ItemList fileList = new DownloadListLoader(StickerDesignUpdateActivity.currentSticker.mode, StickerDesignUpdateActivity.this).fileList;
            // Template files that match no special case below are stored in the template folder,
            // which is created first.
            sourceInfo = StoragePaths.TEMPLATE_PATH;
            PageRenderer.ensureDirectory(sourceInfo);

            // This local prefs hides the field but opens the same "fenralix_photo" file. Versions
            // are read through it and written through the earlier editor.
            SharedPreferences prefs = StickerDesignUpdateActivity.this.getSharedPreferences(
                    "fenralix_photo", Context.MODE_PRIVATE);
            // The second loop restarts its count at 1 and reports phase 0 again, so the progress
            // bar restarts from zero.
            int i_size5 = fileList.items.size();
            for (int i = 0; i < fileList.items.size(); i++) {
                String dataUrl = fileList.items.get(i).label;

                // For modes 5, 7 and 8 only files whose name contains index are sent to a
                // product-specific index path, unconditionally. Their other files fall through to
                // the versioned default branch.
                if (StickerDesignUpdateActivity.currentSticker.mode == 5 && dataUrl.contains("index")) {
                    String url = PathUtil.combine(downloadURL, dataUrl);
                    if (url.contains(" ")) {
                        url = url.replaceAll(" ", "%20");
                    }
                    if (AppUtils.downloadFile(url, StoragePaths.CUSTOM_STICKER_INDEX_PATH) != null) failed = true;
                } else if (StickerDesignUpdateActivity.currentSticker.mode == 11
                        || StickerDesignUpdateActivity.currentSticker.mode == 10
                        || StickerDesignUpdateActivity.currentSticker.mode == 9) {
                    String downloadAddr = PathUtil.combine(downloadURL, dataUrl);
                    if (downloadAddr.contains(" ")) {
                        downloadAddr = downloadAddr.replaceAll(" ", "%20");
                    }
                    String dst;
                    // Modes 9 to 11 download every listed file on every run, with no version or
                    // existence check. Index files go to the tincase index path and the rest go
                    // into the tincase folder under their own names.
                    if (dataUrl.contains("index")) {
                        dst = StoragePaths.TINCASE_STICKER_INDEX_PATH;
                    } else {
                        dst = CartAndText.append(new StringBuilder(), StoragePaths.TINCASE_STICKER_PATH, dataUrl);
                    }
                    // This two-argument downloadFile takes the source address first and the full
                    // destination path second, unlike the three-argument form, which takes the
                    // folder, the name and then the address.
                    if (AppUtils.downloadFile(downloadAddr, dst) != null) failed = true;
                } else if (StickerDesignUpdateActivity.currentSticker.mode == 8 && dataUrl.contains("index")) {
                    String url = PathUtil.combine(downloadURL, dataUrl);
                    if (url.contains(" ")) {
                        url = url.replaceAll(" ", "%20");
                    }
                    if (AppUtils.downloadFile(url, StoragePaths.CARD_STICKER_INDEX_PATH) != null) failed = true;
                } else if (StickerDesignUpdateActivity.currentSticker.mode == 7 && dataUrl.contains("index")) {
                    String url = PathUtil.combine(downloadURL, dataUrl);
                    if (url.contains(" ")) {
                        url = url.replaceAll(" ", "%20");
                    }
                    if (AppUtils.downloadFile(url, StoragePaths.TATTOO_STICKER_INDEX_PATH) != null) failed = true;
                } else if (StickerDesignUpdateActivity.currentSticker.mode == 12) {
                    //스마트톡은 미리보기 하나만 다운받는다
                    if (!new File(PathUtil.combine(sourceInfo, "smarttok_preview.png")).exists()) {
                        // Every listed item is saved under the same preview name, so once one item
                        // succeeds the file exists and the remaining items are skipped.
                        String url = PathUtil.combine(downloadURL, dataUrl);
                        String sourceAddr = PathUtil.combine(sourceInfo, "smarttok_preview.png");
                        if (AppUtils.downloadFile(url, sourceAddr) != null) failed = true;
                    }
                } else {

                    // Default branch: the file name is the version key and the item's order is the
                    // version. For example, a stored 1 with order 2 triggers a download, as does a
                    // missing file with any order.
                    File checkFile = new File(PathUtil.combine(sourceInfo, dataUrl));
                    int version = prefs.getInt(dataUrl, 0);

                    if (version < fileList.items.get(i).order || checkFile.exists() == false) {
                        String path = PathUtil.combine(downloadURL, dataUrl);
                        if (path.contains(" ")) {
                            path = path.replaceAll(" ", "%20");
                        }
                        if (AppUtils.downloadFile(sourceInfo, dataUrl, path) != null) failed = true;
                        else editor.putInt(dataUrl, fileList.items.get(i).order);
                        editor.commit();
                    }

                }
                // The total for this loop's progress is the number of listed files, not the number
                // of designs.
                publishProgress(0, i + 1, i_size5);

                if (isCancelled()) return null;
            }
            // Any single failure in the XML, icon or template steps makes the run count as failed.
            completed = !failed;

            return null;
        }


        @Override
        protected void onPostExecute(Void result1) {
            // Run on main thread
            if (isCancelled()) return;

            // On success the bar is filled and the next screen is chosen: products with stickers,
            // and modes 9 to 11, go to image selection; all others go to product making.
            if (completed) {
                Intent intent;
                txtUpdateName.setText("업데이트 완료");
                loadingView.setProgress(loadingView.max);
                // The project is passed both as an extra and through a static field on the target
                // activity, which that screen reads.
                if (currentSticker.stickerCount != 0) {//스티커가 있는 상품 시작
                    intent = new Intent(StickerDesignUpdateActivity.this, StickerSelectImageActivity.class);
                    intent.putExtra("Sticker", currentSticker);
                    StickerSelectImageActivity.stickerProduct = currentSticker;// 다른화면으로 들어갈때는 변수로 넘긴다

                } else if (currentSticker.mode == 10 || currentSticker.mode == 9 || currentSticker.mode == 10 || currentSticker.mode == 11) {
                    intent = new Intent(StickerDesignUpdateActivity.this, StickerSelectImageActivity.class);
                    intent.putExtra("Sticker", currentSticker);
                    StickerSelectImageActivity.stickerProduct = currentSticker;// 다른화면으로 들어갈때는 변수로 넘긴다

                } else {                //캘린더같은 스티커가 없는 상품 시작
                    intent = new Intent(StickerDesignUpdateActivity.this, StickerMakeProductActivity.class);
                    intent.putExtra("Sticker", currentSticker);
                    StickerMakeProductActivity.stickerProduct = currentSticker;// 다른화면으로 들어갈때는 변수로 넘긴다

                    // The product-making screen receives two empty lists here because no images
                    // have been chosen yet.
                    intent.putExtra("Url_List", new ArrayList<String>());
                    intent.putExtra("File_Path", new ArrayList<String>());

                }
                StickerDesignUpdateActivity.this.startActivity(intent);

                // Finishing after starting the next screen removes this progress screen from the
                // back stack; the zero transitions suppress the animation.
                StickerDesignUpdateActivity.this.finish();
                StickerDesignUpdateActivity.this.overridePendingTransition(0, 0);
            } else {
                // On failure, every mode returns to the general design selection, including mode 6
                // and modes 9 to 11, which the cancel paths route differently.
                Toast.makeText(StickerDesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(StickerDesignUpdateActivity.this, StickerDesignSelectActivity.class);
                intent.putExtra("Product", currentSticker.mode);
                startActivity(intent);

                StickerDesignUpdateActivity.this.finish();
                StickerDesignUpdateActivity.this.overridePendingTransition(0, 0);

                // Bookmarks are cleared so that the design selection starts empty, matching the
                // cancel paths.
                BookmarkStore.bookmarks.clear();
            }
        }

    }
}
