/*
 * Prepares a sticker product for the editor. A background AsyncTask first downloads any source
 * images. It then loads the design catalogue that matches the product's mode, builds the editor
 * pages and fetches any page backgrounds and icons not already on disk, then opens
 * StickerEditActivity. Progress goes from doInBackground through publishProgress to
 * onProgressUpdate, which sets a percentage target that a 10 ms tick handler walks the visible bar
 * toward. A watchdog runnable compares progress snapshots every pollIntervalMs and offers a retry
 * when nothing moved. The task, the watchdog and the dialogs share the activity's fields and the
 * static product and page fields.
 */
package fenralix.app.sticker;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import gif.GifLoader;

import util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.sticker2.StickerCatalog;

import app.config.ConfigLoader;
import app.config.PreviewInfo;

import loader.AllDesignLoader;

import app.model.BookmarkStore;
import app.model.ItemDetail;
import app.model.OrderItem;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.widgets.LoadingView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LabeledConfirmDialog;
import app.upload.GenericClickListener;

import app.galrilio.ui.PageImage;

public class StickerMakeProductActivity extends FenralixBaseActivity {
    /**
     * Shared with StickerEditActivity and kept across instances: onCreate reads the intent extra
     * only while this is null, and each confirmed back-press dialog resets it to null so the next
     * launch takes the product from its intent.
     */
    public static StickerProject stickerProduct;
    public static OrderItem designSession;
    public TextView progressText;
    public ProductDownloadTask downloadTask;
    /**
     * Percentage last pushed to the loading view by uiHandler; the watchdog compares it with
     * lastProgressCount to detect a stall.
     */
    public int progressCount;
    /**
     * Snapshot of progressCount from the previous watchdog run; reset to -1 on start and retry so
     * the first comparison can never match the initial 0.
     */
    public int lastProgressCount;
    /**
     * Step code from the first value of the latest publishProgress call: 0 while source images
     * download, 1 after a page background, 3 after an icon.
     */
    public int currentStep;
    /**
     * Snapshot of currentStep from the previous watchdog run, reset to -1 together with
     * lastProgressCount.
     */
    public int lastStep;
    public LoadingView loadingView;
    public Handler progressHandler;
    public boolean fromCart = false;
    /**
     * Paired by index with filePathList: the download loop runs over filePathList's size and reads
     * urlList at the same index, so urlList must be at least as long. Both are read from the
     * intent only when the product is not opened from the cart.
     */
    public ArrayList<String> urlList = new ArrayList<>();
    public ArrayList<String> filePathList = new ArrayList<>();
    public ArrayList<BookData> designInfoList = new ArrayList<>();
    public ArrayList<ItemDetail> optionList = new ArrayList<>();
    public ArrayList<PreviewInfo> previewInfoList = new ArrayList<>();
    /**
     * Gates the watchdog's self-rescheduling; cleared while the stall dialog is open and on
     * destroy.
     */
    public Boolean running = false;
    /**
     * Delay in milliseconds between watchdog checks, 50 seconds, so a stall is reported only when
     * neither the step nor the percentage changed over that span.
     */
    public int pollIntervalMs = 50000;

    /**
     * Runs all downloads and catalogue loading off the main thread, then starts the editor. Its
     * handlers are created with the task, which onCreate and the retry path build on the main
     * thread, so both handlers deliver on the main thread.
     */
    public class ProductDownloadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Total progress steps for the current phase. In the second phase this is pages plus every
         * page's icons, not only pages.
         */
        public int totalPageCount = 0;
        /**
         * Steps completed in the current phase; published as the numerator of the progress text.
         */
        public int cssQueueIndex = 0;
        /**
         * Percentage currently shown, moved one unit per tick toward progressCountMax.
         */
        public int currentPageIndex = 0;
        /**
         * Target percentage computed in onProgressUpdate from the completed and total step counts.
         */
        public int progressCountMax = 0;

        // Pushes the displayed progress value to the loading view.
        public final Handler uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 0) {
                    // Because onPreExecute sets the maximum to 100, currentPageIndex is passed
                    // straight through as a percentage.
                    StickerMakeProductActivity.this.loadingView.setProgress(currentPageIndex);
                    StickerMakeProductActivity.this.progressCount = currentPageIndex;
                }
                return true;
            }
        });

        // Advances the displayed progress one step at a time towards the target value.
        public final Handler tickHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Only moves up, one percent per 10 ms tick. For example, a jump in target from 20
                // to 33 takes thirteen ticks, about 130 ms, to show.
                if (currentPageIndex < progressCountMax) {
                    currentPageIndex++;
                    ProductDownloadTask.this.uiHandler.sendEmptyMessage(0);
                }

                // The handler schedules itself again whether or not it advanced, so it keeps
                // ticking every 10 ms until the task finishes, is cancelled or the activity is
                // destroyed.
                if (!ProductDownloadTask.this.isCancelled() && ProductDownloadTask.this.getStatus() != AsyncTask.Status.FINISHED && !StickerMakeProductActivity.this.isDestroyed()) {
                    ProductDownloadTask.this.tickHandler.sendEmptyMessageDelayed(0, 10);
                }
                return true;
            }
        });

        @Override
        public void onPreExecute() {
            // A maximum of 100 makes every later progress value a percentage.
            StickerMakeProductActivity.this.loadingView.setMaxAndProgress(100, 0);
        }

        @Override
        public Void doInBackground(Void... voidArr) {
            // Starts the tick loop, which then keeps rescheduling itself until the task ends.
            tickHandler.sendEmptyMessageDelayed(0, 3);
            // Source images are fetched only for a new product; a cart product skips this phase
            // and starts at catalogue loading.
            if (!StickerMakeProductActivity.this.fromCart) {
                if (StickerMakeProductActivity.this.urlList.size() > 0) {
                    totalPageCount = StickerMakeProductActivity.this.filePathList.size();
                    currentPageIndex = 0;
                    cssQueueIndex = 0;
                    for (int i = 0; i < totalPageCount; i++) {
                        cssQueueIndex++;
                        // Progress is published before each download, so the count names the item
                        // being fetched. A cancel stops the loop before the next file.
                        publishProgress(0, cssQueueIndex, totalPageCount);
                        if (isCancelled()) {
                            return null;
                        }
                        AppUtils.downloadToFile(StickerMakeProductActivity.this.urlList.get(i), StickerMakeProductActivity.this.filePathList.get(i));
                    }
                }
            }
            // Chooses the catalogue by mode: AllDesignLoader for modes 9 to 11, ConfigLoader for
            // mode 12 and StickerCatalog for every other mode.
            if (StickerMakeProductActivity.stickerProduct.mode != 9 && StickerMakeProductActivity.stickerProduct.mode != 10 && StickerMakeProductActivity.stickerProduct.mode != 11) {
                if (StickerMakeProductActivity.stickerProduct.mode == 12) {
                    // ConfigLoader supplies both the preview records passed to the editor and the
                    // products used to restore cart photos.
                    ConfigLoader configLoader = new ConfigLoader(StickerMakeProductActivity.this);
                    StickerMakeProductActivity.this.previewInfoList = configLoader.previews;
                    // For a cart product, photos is rebuilt from photoNames. Each name takes the
                    // first product whose fontFace equals it, names with no match are dropped, and
                    // the order follows photoNames.
                    if (StickerMakeProductActivity.this.fromCart) {
                        StickerMakeProductActivity.stickerProduct.photos.clear();
                        for (String photoName : StickerMakeProductActivity.stickerProduct.photoNames) {
                            Iterator<BookData> it = configLoader.products.iterator();
                            while (true) {
                                if (it.hasNext()) {
                                    BookData bookData = it.next();
                                    if (photoName.equals(bookData.fontFace)) {
                                        StickerMakeProductActivity.stickerProduct.photos.add(bookData);
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    // Only the first preview's background and mask images are fetched, each only
                    // when its file is not already in the storage folder.
                    AppUtils.getServerUrl(StickerMakeProductActivity.this);
                    String str = StoragePaths.smartTokStickerPath;
                    PageRenderer.ensureDirectory(str);
                    if (StickerMakeProductActivity.this.previewInfoList.size() > 0) {
                        PreviewInfo previewInfo = StickerMakeProductActivity.this.previewInfoList.get(0);
                        File file = new File(str + previewInfo.backgroundImg);
                        if (!file.exists()) {
                            StringBuilder fallback = new StringBuilder("https://app100.photoprint.example/");
                            fallback.append("/download/smarttok_s1/download/");
                            fallback.append(previewInfo.backgroundImg);
                            PathUtil.downloadTo(new StringBuilder().append(str), previewInfo.backgroundImg, fallback.toString());
                        }
                        File file2 = new File(str + previewInfo.maskingImg);
                        if (!file2.exists()) {
                            StringBuilder fallback = new StringBuilder("https://app100.photoprint.example/");
                            fallback.append("/download/smarttok_s1/download/");
                            fallback.append(previewInfo.maskingImg);
                            PathUtil.downloadTo(new StringBuilder().append(str), previewInfo.maskingImg, fallback.toString());
                        }
                    }
                } else {
                    // All modes outside 9 to 12 load their product list from StickerCatalog,
                    // restoring cart photos the same way as mode 12.
                    StickerCatalog stickerCatalog = new StickerCatalog(StickerMakeProductActivity.stickerProduct.mode, StickerMakeProductActivity.this);
                    if (StickerMakeProductActivity.this.fromCart) {
                        StickerMakeProductActivity.stickerProduct.photos.clear();
                        for (String photoName2 : StickerMakeProductActivity.stickerProduct.photoNames) {
                            Iterator<BookData> it2 = stickerCatalog.products.iterator();
                            while (true) {
                                if (it2.hasNext()) {
                                    BookData bookData2 = it2.next();
                                    if (photoName2.equals(bookData2.fontFace)) {
                                        StickerMakeProductActivity.stickerProduct.photos.add(bookData2);
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // The designs and option list are kept in fields so onPostExecute can pass them to
                // the editor as extras.
                AllDesignLoader allDesignLoader = new AllDesignLoader(StickerMakeProductActivity.stickerProduct.mode, StickerMakeProductActivity.this);
                StickerMakeProductActivity.this.designInfoList = allDesignLoader.designs;
                StickerMakeProductActivity.this.optionList = allDesignLoader.productList;
                if (StickerMakeProductActivity.this.fromCart) {
                    // The description of the first saved photo is read before the list is cleared,
                    // so a cart product here needs at least one photo. Every matched design then
                    // gets that description, which changes the loader's own design object.
                    String order = StickerMakeProductActivity.stickerProduct.photos.get(0).description;
                    StickerMakeProductActivity.stickerProduct.photos.clear();
                    // The sticker groups are captured before the loop and written back on each
                    // match, so they keep the value they had on entry.
                    ArrayList<ArrayList<PageImage>> images = StickerMakeProductActivity.stickerProduct.stickerGroups;
                    for (String photoName3 : StickerMakeProductActivity.stickerProduct.photoNames) {
                        Iterator<BookData> it3 = allDesignLoader.designs.iterator();
                        while (true) {
                            if (it3.hasNext()) {
                                BookData bookData3 = it3.next();
                                if (photoName3.equals(bookData3.fontFace)) {
                                    bookData3.description = order;
                                    StickerMakeProductActivity.stickerProduct.photos.add(bookData3);
                                    StickerMakeProductActivity.stickerProduct.stickerGroups = images;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }

            // Pages go into a static field the editor reads. Every later step, including the
            // progress total and the downloads, works from this page list.
            StickerEditActivity.pages = StickerMakeProductActivity.stickerProduct.buildPages(StickerMakeProductActivity.this);

            String bgzipUrl;
            String iconzipUrl;
            // Picks the server folders for backgrounds and icons by mode; modes 5 and 8 share one
            // folder pair, and any mode without its own branch falls to the last else.
            if (StickerMakeProductActivity.stickerProduct.mode != 5 && StickerMakeProductActivity.stickerProduct.mode != 8) {
                if (StickerMakeProductActivity.stickerProduct.mode == 6) {
                    AppUtils.getServerUrl(StickerMakeProductActivity.this);
                    AppUtils.getServerUrl(StickerMakeProductActivity.this);
                    bgzipUrl = "https://app100.photoprint.example/" + "/download/sticker_s2/background/";
                    iconzipUrl = "https://app100.photoprint.example/" + "/download/sticker_s2/icon/";
                } else if (StickerMakeProductActivity.stickerProduct.mode == 7) {
                    AppUtils.getServerUrl(StickerMakeProductActivity.this);
                    AppUtils.getServerUrl(StickerMakeProductActivity.this);
                    bgzipUrl = "https://app100.photoprint.example/" + "/download/tattoo_sticker_s1/background/";
                    iconzipUrl = "https://app100.photoprint.example/" + "/download/tattoo_sticker_s1/icon/";
                } else if (StickerMakeProductActivity.stickerProduct.mode == 11 || StickerMakeProductActivity.stickerProduct.mode == 10 || StickerMakeProductActivity.stickerProduct.mode == 9) {
                    AppUtils.getServerUrl(StickerMakeProductActivity.this);
                    AppUtils.getServerUrl(StickerMakeProductActivity.this);
                    // Modes 9 to 11 replace the first page's images with the first sticker group
                    // without checking the size, so these modes need at least one page and one
                    // group. Mode 12 checks first.
                    StickerEditActivity.pages.get(0).images = StickerMakeProductActivity.stickerProduct.stickerGroups.get(0);
                    bgzipUrl = "https://app100.photoprint.example/" + "/download/tincase_s1/background/";
                    iconzipUrl = "https://app100.photoprint.example/" + "/download/tincase_s1/icon/";
                } else if (StickerMakeProductActivity.stickerProduct.mode == 12) {
                    AppUtils.getServerUrl(StickerMakeProductActivity.this);
                    AppUtils.getServerUrl(StickerMakeProductActivity.this);
                    if (StickerMakeProductActivity.stickerProduct.stickerGroups.size() > 0) {
                        StickerEditActivity.pages.get(0).images = StickerMakeProductActivity.stickerProduct.stickerGroups.get(0);
                    }
                    bgzipUrl = "https://app100.photoprint.example/" + "/download/smarttok_s1/background/";
                    iconzipUrl = "https://app100.photoprint.example/" + "/download/smarttok_s1/icon/";
                } else {
                    AppUtils.getServerUrl(StickerMakeProductActivity.this);
                    AppUtils.getServerUrl(StickerMakeProductActivity.this);
                    bgzipUrl = "https://app100.photoprint.example/" + "/download/sticker_s1/background/";
                    iconzipUrl = "https://app100.photoprint.example/" + "/download/sticker_s1/icon/";
                }
            } else {
                AppUtils.getServerUrl(StickerMakeProductActivity.this);
                AppUtils.getServerUrl(StickerMakeProductActivity.this);
                iconzipUrl = "https://app100.photoprint.example/" + "/download/custom_sticker_s1/icon/";
                bgzipUrl = "https://app100.photoprint.example/" + "/download/custom_sticker_s1/background/";
            }

            // Both local folders are created before any existence check or download writes into
            // them.
            String backgroundPathStr = StoragePaths.stickerPBackgroundPath;
            String iconPathStr = StoragePaths.stickerPIconPath;
            PageRenderer.ensureDirectory(backgroundPathStr);
            PageRenderer.ensureDirectory(iconPathStr);
            // Progress restarts from zero for this phase. For example, two pages with 3 and 4
            // icons give 2 + 3 + 4 = 9 steps.
            currentPageIndex = 0;
            cssQueueIndex = 0;
            totalPageCount = StickerEditActivity.pages.size();
            int pages = 0;

            // 현재 페이지 아이콘수의 합
            while (pages < StickerEditActivity.pages.size()) {
                StickerPage page = StickerEditActivity.pages.get(pages);
                totalPageCount = page.iconFrames.size() + totalPageCount;
                pages++;
            }

            // Download each page background and its icons unless already stored locally.
            int pages2 = 0;
            while (pages2 < StickerEditActivity.pages.size()) {
                StickerPage page = StickerEditActivity.pages.get(pages2);
                String backgroundFilePath = page.getBackgroundFileName();
                // A background already on disk is neither downloaded again nor skipped for
                // progress; each page counts one step either way.
                File file = new File(PathUtil.join(backgroundPathStr, backgroundFilePath));

                if (!file.exists()) {
                    String bgName = PathUtil.join(bgzipUrl, backgroundFilePath);
                    // Spaces in a file name are encoded as %20 so the joined URL can be requested.
                    if (bgName.contains(" ")) {
                        bgName = bgName.replaceAll(" ", "%20");
                    }
                    DownloadAndMeasure.download(backgroundPathStr, backgroundFilePath, bgName);
                }
                cssQueueIndex++;
                publishProgress(1, cssQueueIndex, totalPageCount);
                if (isCancelled()) {
                    // A cancel after a background leaves the page loop, and the task ends with its
                    // result unused because onPostExecute checks isCancelled.
                    break;
                }

                int index = 0;
                while (index < page.iconFrames.size()) {
                    String cap = page.iconFrames.get(index).filename;
                    File iconFile = new File(PathUtil.join(iconPathStr, cap));
                    // Icons follow the same rule as backgrounds: fetched only when absent, spaces
                    // encoded, one progress step each.
                    if (!iconFile.exists()) {
                        String capUrl = PathUtil.join(iconzipUrl, cap);
                        if (capUrl.contains(" ")) {
                            capUrl = capUrl.replaceAll(" ", "%20");
                        }
                        DownloadAndMeasure.download(iconPathStr, cap, capUrl);
                    }
                    cssQueueIndex++;
                    // Step code 3 marks icon progress; a cancel here returns at once rather than
                    // finishing the page.
                    publishProgress(3, cssQueueIndex, totalPageCount);
                    if (isCancelled()) {
                        return null;
                    }
                    index++;
                }
                pages2++;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result2) {
            // Fills the bar to its maximum and hands off to the editor. The product goes both into
            // the intent and into StickerEditActivity's static field.
            if (!isCancelled()) {
                StickerMakeProductActivity.this.loadingView.setProgress(StickerMakeProductActivity.this.loadingView.max);
                Intent intent = new Intent(StickerMakeProductActivity.this, StickerEditActivity.class);
                intent.putExtra("Sticker", StickerMakeProductActivity.stickerProduct);
                StickerEditActivity.sticker = StickerMakeProductActivity.stickerProduct;
                intent.putExtra("fromcart", StickerMakeProductActivity.this.fromCart);
                // Only modes 9 to 11 pass the design and option lists, and only mode 12 passes the
                // preview records; other modes send just the product and the cart flag.
                if (StickerMakeProductActivity.stickerProduct.mode == 9 || StickerMakeProductActivity.stickerProduct.mode == 10 || StickerMakeProductActivity.stickerProduct.mode == 11) {
                    intent.putExtra("alldesignInfo", StickerMakeProductActivity.this.designInfoList);
                    intent.putExtra("optionlist", StickerMakeProductActivity.this.optionList);
                } else if (StickerMakeProductActivity.stickerProduct.mode == 12) {
                    intent.putExtra("previewinfos", StickerMakeProductActivity.this.previewInfoList);
                }
                StickerMakeProductActivity.this.startActivity(intent);
                StickerMakeProductActivity.this.finish();
                // Zero resource ids turn off the transition animation for this switch.
                StickerMakeProductActivity.this.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            String progressName2;
            // The status text is chosen by step code: 0 and 4 each have their own message, and
            // every other code, including 1 and 3, shares the third.
            if (values[0] == 0) {
                progressName2 = "SNS\uc774\ubbf8\uc9c0\ub97c \ub2e4\uc6b4\ubc1b\uace0 \uc788\uc2b5\ub2c8\ub2e4.";
            } else if (values[0] == 4) {
                progressName2 = "\uc378\ub124\uc77c \uc5c5\ub370\uc774\ud2b8\uc911";
            } else {
                progressName2 = "\ud68c\uc6d0\ub2d8\ub9cc\uc758 \uc0c1\ud488\uc744 \ub9cc\ub4e4\uace0 \uc788\uc2b5\ub2c8\ub2e4.";
            }
            // Integer percentage of completed steps. For example, step 3 of 9 gives 300 / 9 = 33.
            // Division by zero cannot occur because progress is only published from inside loops
            // whose total is positive.
            progressCountMax = (values[1] * 100) / values[2];
            TextView textView = StickerMakeProductActivity.this.progressText;
            StringBuilder sb = new StringBuilder();
            sb.append(progressName2);
            sb.append(" ");
            sb.append(values[1]);
            sb.append("/");
            sb.append(values[2]);
            textView.setText(sb.toString());
            // Refreshes the bar with the current value right away; the tick handler then moves it
            // toward the new target.
            uiHandler.sendEmptyMessage(0);
            // Recorded after the text update so the watchdog sees which phase last reported.
            currentStep = values[0];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);
        // A product already held in the static field takes precedence over the intent extra.
        if (stickerProduct == null) {
            stickerProduct = (StickerProject) getIntent().getSerializableExtra("Sticker");
        }

        this.fromCart = getIntent().getBooleanExtra("fromcart", false);
        if (!this.fromCart) {
            // Only new products carry source image URLs and target paths; cart products keep the
            // initial empty lists, which doInBackground does not read.
            this.urlList = (ArrayList) getIntent().getSerializableExtra("Url_List");
            this.filePathList = (ArrayList) getIntent().getSerializableExtra("File_Path");
        }

        this.progressText = findViewById(R.id.txtUpdateName);
        this.loadingView = findViewById(R.id.loadingView);
        GifLoader.load(findViewById(R.id.gifDownloadImage), this, "gif/upload_icon.gif");
        findViewById(R.id.imClose).setOnClickListener(new GenericClickListener(this, 1));

        downloadTask = new ProductDownloadTask();
        // The first run uses AsyncTask's default serial executor, while the retry path uses the
        // thread pool executor.
        downloadTask.execute(new Void[0]);

        // Snapshots start at -1 so the first watchdog check, which runs immediately below, cannot
        // report a stall. It only records the starting state and schedules the next check.
        lastStep = -1;
        lastProgressCount = -1;
        running = true;
        progressHandler = new Handler();
        pollRunnable.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the watchdog and the tick loop so neither posts to a destroyed activity; the task
        // itself is not cancelled here.
        progressHandler.removeCallbacks(pollRunnable);
        running = false;
        if (downloadTask != null) {
            downloadTask.tickHandler.removeMessages(0);
        }
    }

    // Periodically checks for stalled progress and offers a retry when nothing has changed.
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // A stall means that neither the step code nor the shown percentage changed since
                // the previous run, one interval earlier.
                if (lastStep == currentStep && progressCount == lastProgressCount) {
                    final LabeledConfirmDialog confirmDialog = new LabeledConfirmDialog(StickerMakeProductActivity.this, "\ub124\ud2b8\uc6cc\ud06c \uc5f0\uacb0 \uc0c1\ud0dc\uac00 \uc6d0\ud65c\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\uc7ac\uc2dc\ub3c4 \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?", "\uc608", "\uc544\ub2c8\uc624");
                    confirmDialog.show();
                    // Polling stops while the dialog is open. Because running is false before
                    // finally executes, no further check is posted until the user answers.
                    progressHandler.removeCallbacks(pollRunnable);
                    running = false;
                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        /**
                         * This method will be invoked when the dialog is dismissed.
                         *
                         * @param dialog The dialog that was dismissed will be passed into the
                         *               method.
                         */
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (confirmDialog.confirmed) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A retry cancels the old task if it is still running,
                                        // starts a fresh one from the beginning on the thread
                                        // pool, resets the snapshots and restarts polling.
                                        if (!(downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                                            downloadTask.cancel(true);
                                        }
                                        downloadTask = new ProductDownloadTask();
                                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                        lastStep = -1;
                                        lastProgressCount = -1;
                                        running = true;
                                        pollRunnable.run();
                                    }
                                });
                            } else if (fromCart) {
                                downloadTask.cancel(true);
                                Intent intent = new Intent(StickerMakeProductActivity.this, CartActivity.class);
                                startActivity(intent);
                                finish();
                                BookmarkStore.bookmarks.clear();
                            } else {
                                // Mode 6 simply closes; other modes reopen design selection for
                                // the same mode without animation, then cancel the task and clear
                                // bookmarks.
                                if (stickerProduct.mode == 6) {
                                    finish();
                                } else {
                                    Intent intent2 = new Intent(StickerMakeProductActivity.this, StickerDesignSelectActivity.class);
                                    intent2.putExtra("Product", stickerProduct.mode);
                                    startActivity(intent2);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }

                                downloadTask.cancel(true);
                                BookmarkStore.bookmarks.clear();
                            }
                        }
                    });
                }
                // Snapshots are taken after a stall too, but they are not compared until polling
                // resumes through the retry path, which resets them to -1 first.
                lastStep = currentStep;
                lastProgressCount = progressCount;

            } finally {
                if (running) {
                    progressHandler.postDelayed(pollRunnable, (long) pollIntervalMs);
                }
            }
        }

    };

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving at once. Cart products confirm a return to
        // the cart; the other branches confirm leaving, which goes to design selection except for
        // mode 6.
        if (fromCart) {
            LabeledConfirmDialog confirmDialog = new LabeledConfirmDialog(this, "상품만들기를 취소하고\n장바구니로 이동하시겠습니까?", "예", "아니오");
            confirmDialog.show();
            confirmDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                /**
                 * This method will be invoked when the dialog is dismissed.
                 *
                 * @param dialog The dialog that was dismissed will be passed into the
                 *               method.
                 */
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(((LabeledConfirmDialog) dialog).confirmed){
                        StickerMakeProductActivity.this.finish();
                        downloadTask.cancel(true);
                        BookmarkStore.bookmarks.clear();
                        // Clearing the static product makes the next launch load its product from
                        // the intent again.
                        stickerProduct = null;
                    }
                }
            });
        } else {
            // Mode 6 leaves by finishing only, as in the stall dialog's decline path.
            if (stickerProduct.mode == 6) {
                LabeledConfirmDialog confirmDialog = new LabeledConfirmDialog(this, "상품만들기를 취소하고\n메인페이지로 이동하시겠습니까?", "예", "아니오");
                confirmDialog.show();
                confirmDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    /**
                     * This method will be invoked when the dialog is dismissed.
                     *
                     * @param dialog The dialog that was dismissed will be passed into the
                     *               method.
                     */
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(((LabeledConfirmDialog) dialog).confirmed){
                            StickerMakeProductActivity.this.finish();
                            downloadTask.cancel(true);
                            BookmarkStore.bookmarks.clear();
                            stickerProduct = null;
                        }
                    }
                });
            } else {
                LabeledConfirmDialog confirmDialog = new LabeledConfirmDialog(this, "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
                confirmDialog.show();
                confirmDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    /**
                     * This method will be invoked when the dialog is dismissed.
                     *
                     * @param dialog The dialog that was dismissed will be passed into the
                     *               method.
                     */
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(((LabeledConfirmDialog) dialog).confirmed) {
                            Intent intent = new Intent(StickerMakeProductActivity.this, StickerDesignSelectActivity.class);
                            // The mode is read before the static product is cleared, because the
                            // design selection screen needs it and the field is null afterward.
                            int mode = stickerProduct.mode;
                            stickerProduct = null;
                            intent.putExtra("Product", mode);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(0, 0);
                            // The task is cancelled after the new screen is started; its
                            // onPostExecute checks isCancelled, so the editor does not open as
                            // well.
                            downloadTask.cancel(true);
                            BookmarkStore.bookmarks.clear();
                        }
                    }
                });
            }

        }
    }
}
