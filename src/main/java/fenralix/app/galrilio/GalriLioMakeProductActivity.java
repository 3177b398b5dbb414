/*
 * Shows a loading screen while a background AsyncTask downloads photos and design assets, builds
 * the editor's page views and marks detected faces in the user's photos, then opens the edit
 * screen with the prepared book. onCreate reads the book from the intent (plus layout, URL and
 * path lists when not opened from the cart), builds the face detector, starts ResourceLoadTask and
 * starts a watchdog runnable. The task reports stages through onProgressUpdate; tickHandler then
 * moves the bar one unit at a time toward the new target, and progressHandler copies each value
 * into loadingView and currentProgress. Every pollDelayMillis the watchdog compares the stage and
 * bar values with its last snapshot and offers a retry if neither changed. For cart books with
 * missing local files the task stops early and the update screen is opened for a result; RESULT_OK
 * reruns the task and any other result finishes this screen.
 */
package fenralix.app.galrilio;

import fenralix.app.olddicabook.GalriLioEditActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.FileDownloader;

import java.io.File;
import java.util.ArrayList;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.DialogClickListener;
import app.galrilio.ui.PageImage;
import app.galrilio.ui.PageSpread;
import app.model.BookmarkStore;
import app.model.Bounds;
import app.network.StringUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LabeledConfirmDialog;

import vision.Frame;
import common.LayoutInfo;
import util.PathUtil;
import gif.GifLoader;
import vision.FaceDetector;
import vision.Face;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.widgets.LoadingView;

public class GalriLioMakeProductActivity extends FenralixBaseActivity {
    /**
     * Built once in onCreate, before the task starts, and reused for every photo that
     * doInBackground examines.
     */
    public FaceDetector detector;
    public FrameLayout totalLayout;
    public LoadingView loadingView;
    public TextView updateNameText;
    public GifImageView downloadGifImage;
    public ImageView closeButton;
    public Book galriLio;
    public LayoutInfo layout;
    /**
     * Filled by the task and passed on to the editor as extras in onPostExecute.
     */
    public ArrayList<BookElement> coverRange;
    public ArrayList<BookInfo> categories = new ArrayList<>();
    /**
     * Holds one inner list per entry of categories, in the same order, so index i here belongs to
     * categories.get(i).
     */
    public ArrayList<ArrayList<BookData>> designsByCategory = new ArrayList<>();

    /**
     * Parallel lists: the URL at index i is downloaded to the path at index i. The loop runs over
     * filePaths.size(), so imageUrls needs at least as many entries. They are read from the intent
     * only when the screen is not opened from the cart.
     */
    public ArrayList<String> imageUrls = new ArrayList<>();
    public ArrayList<String> filePaths = new ArrayList<>();
    public ResourceLoadTask loadTask;
    /**
     * Set by the task when a cart book lacks local files, and reset to false in onActivityResult
     * before the task runs again.
     */
    public boolean needsUpdate = false;
    public static final int DEFAULT_VALUE = 0;
    public boolean fromCart = false;

    public Handler pollHandler;
    public int pollDelayMillis = 50000; // 진행 상태 점검 간격(ms)
    public Boolean pollingActive = false;       // true면 진행 상태 점검 계속, false면 점검 중지
    /**
     * currentProgress is the bar value last shown and pendingProgress is the stage code from the
     * latest progress update. The two last* fields are the watchdog's snapshots of them, and they
     * are set to -1 before each watchdog start so the first comparison cannot match.
     */
    public int currentProgress;
    public int pendingProgress;
    public int lastProgress;
    public int lastPendingProgress;

    // 진행 상태가 이전 점검 이후 바뀌지 않았으면 재시도 여부를 묻는다
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // The finally block reposts the check after every run. Example: the first run after
            // onCreate sees -1 snapshots, so no dialog appears; it stores the current values and
            // runs again 50000 ms later.
            try {
                // A stall means that both the stage code and the bar value are unchanged since the
                // previous check, 50 s earlier with the default delay.
                if (lastPendingProgress == pendingProgress && currentProgress == lastProgress) {
                     LabeledConfirmDialog dialog = new LabeledConfirmDialog(GalriLioMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                     dialog.show();
                    // Polling pauses while the dialog is open: removing the pending callback and
                    // clearing the flag keeps the finally block from posting another check.
                    pollHandler.removeCallbacks(pollRunnable);
                    pollingActive = false;
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // confirmed is the dialog's own flag, read once the dialog has been
                            // dismissed.
                            if (dialog.confirmed) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                       // An unfinished task is cancelled before the new one
                                       // starts, so the old one stops at its next isCancelled
                                       // check instead of going on to write the shared fields.
                                       if ( null != loadTask && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                                        loadTask.cancel(true);
                                       }
                                       loadTask = new ResourceLoadTask();
                                       // Unlike the plain execute() in onCreate, which uses
                                       // AsyncTask's serial executor, this thread-pool executor
                                       // lets the new task start without waiting for a cancelled
                                       // task that is still busy with a download.
                                       loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                       // Resetting the snapshots and calling run directly restarts
                                       // the watchdog cycle at once; the -1 values keep this first
                                       // check from showing the dialog again.
                                       lastPendingProgress = -1;
                                       lastProgress = -1;
                                       pollingActive = true;
                                       pollRunnable.run();

                                     }
                                });
                            }else{
                                // Declining the retry leaves the screen, going to the cart or to
                                // design selection depending on where the screen was opened from.
                                Intent intent;
                                if (fromCart) {
                                    intent = new Intent(GalriLioMakeProductActivity.this, CartActivity.class);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0, 0);
                                    loadTask.cancel(true);
                                } else {
                                    intent = new Intent(GalriLioMakeProductActivity.this, GalriLioDesignSelectActivity.class);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0, 0);
                                    // Only this branch clears the shared bookmark list, matching
                                    // the back-button path; the cart path leaves it as it is.
                                    loadTask.cancel(true);
                                    BookmarkStore.bookmarks.clear();
                                }
                            }
                        }
                    });
                }
                // The snapshots are refreshed on every run, including a run that has just shown
                // the dialog.
                lastPendingProgress = pendingProgress;
                lastProgress = currentProgress;
            }
            finally {
                if (pollingActive) {
                    pollHandler.postDelayed(pollRunnable, pollDelayMillis);
                }
            }
        }
    };







    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);

        Intent intent = getIntent();
        // The book arrives serialized; the task fills in this deserialized copy and passes it to
        // the next screen as an extra.
        this.galriLio = (Book) intent.getSerializableExtra("GalriLio");

        this.fromCart = intent.getBooleanExtra("fromcart",false);
        // Cart entries carry no layout, URL list or path list, so these fields keep their
        // defaults. The task skips the photo download step for cart books in any case.
        if (!fromCart) {
            this.layout = (LayoutInfo) intent.getSerializableExtra("Layout");
            this.imageUrls = (ArrayList<String>) intent.getSerializableExtra("Url_List");
            this.filePaths = (ArrayList<String>) intent.getSerializableExtra("File_Path");
        }
        updateNameText = findViewById(R.id.txtUpdateName);
        loadingView = findViewById(R.id.loadingView);
        downloadGifImage = findViewById(R.id.gifDownloadImage);
        totalLayout = findViewById(R.id.layoutTotal);
        closeButton = findViewById(R.id.imClose);
        int defaultValue = AppUtils.DEFAULT_VALUE;
        int orientation = getResources().getConfiguration().orientation;
        // 세로방향
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.totalLayout.setBackgroundResource(R.drawable.design_update_background);
        }
        else {
            this.totalLayout.setBackgroundResource(R.drawable.make_product_background);
        }
        GifLoader.load(this.downloadGifImage, this, "gif/upload_icon.gif");

        closeButton.setOnClickListener(new DialogClickListener(this, 0));

        FaceDetector.Builder builder = new FaceDetector.Builder(this);
        builder.trackingEnabled = false;
        builder.setMode(1);
        builder.setLandmarkType(1);
        this.detector = builder.build();

        // The views are looked up before this call because onPreExecute and the progress handlers
        // use loadingView and updateNameText.
        loadTask = new ResourceLoadTask();
        // execute() uses AsyncTask's default serial executor.
        loadTask.execute();

        lastPendingProgress = -1;
        lastProgress = -1;
        pollingActive = true;
        // The handler is created on the main thread before run() is called, because run() posts
        // the next check to it.
        pollHandler = new Handler();
        pollRunnable.run();

    }



    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the watchdog so that no retry dialog is raised for a destroyed screen.
        pollHandler.removeCallbacks(pollRunnable);
        pollingActive = false;
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the startActivityForResult call in onPostExecute, which opens the
        // update screen. On RESULT_OK the needsUpdate flag is cleared so that the fresh task
        // checks the files again; the watchdog keeps running throughout.
        if (requestCode == 0) {
            if(resultCode == RESULT_OK) {
                needsUpdate = false;
                loadTask= new ResourceLoadTask();
                loadTask.execute();

            }
            else {
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    public void onBackPressed(){

        Dialog dialog = new LabeledConfirmDialog(GalriLioMakeProductActivity.this,"상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?","예","아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                // The dismissal argument is the confirm dialog itself, so it is cast to read its
                // confirmed flag.
                if (((LabeledConfirmDialog) dialog1).confirmed) {
                    Intent intent = new Intent(GalriLioMakeProductActivity.this,GalriLioDesignSelectActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    loadTask.cancel(true);
                    BookmarkStore.bookmarks.clear();


                }
            }
        });
    }




    /**
     * Runs on AsyncTask threads. doInBackground moves through stages (photos, cover decorations,
     * text XML, page backgrounds, icons, faces), resetting the counters at each stage.
     * onPostExecute then picks the next screen. It is created on the main thread, so both handlers
     * bind to the main looper.
     */
    public class ResourceLoadTask extends
            AsyncTask<Void, Integer, Void> {
        /**
         * Item counters for the current stage. They are reset at the start of each stage and
         * passed to publishProgress as done/total.
         */
        public int total = 0;
        public int done = 0;

        /**
         * Bar units from 0 to 100: max is the target set by the latest update, and progress is the
         * value actually shown as it climbs toward max.
         */
        public int progress = 0;
        public int max = 0;

        /**
         * Message 0 pushes progress to the bar and records it in currentProgress for the watchdog.
         */
        public final Handler progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    loadingView.setProgress(progress);
                    currentProgress = progress;
                }
                return true;
            }
        });
        /**
         * Reschedules itself every 10 ms for as long as the task is live, and each tick raises
         * progress by one while it is below max. Example: going from 20 to a max of 40 takes 20
         * ticks, about 200 ms.
         */
        public final Handler tickHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (progress < max) {
                    ++progress;
                    progressHandler.sendEmptyMessage(0);
                }
                if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED) {
                    tickHandler.sendEmptyMessageDelayed(0, 10);
                }
                return true;
            }
        });

        public ResourceLoadTask() {
        }

        @Override
        public void onPreExecute() {
            // The bar always runs from 0 to 100; onProgressUpdate converts item counts to
            // percentages.
            loadingView.setMaxAndProgress(100,0);
        }



        @Override
        public Void doInBackground(Void... params) {
            // Starts the tick loop from the background thread; the handler delivers each tick on
            // the main looper.
            tickHandler.sendEmptyMessageDelayed(0, 3);
            // Stage 0 runs only for new products that have photo URLs.
            if (!fromCart && imageUrls.size() > 0) {
                total = filePaths.size();
                progress = 0;
                done = 0;

                for (int i = 0; i < total; i++) {
                    int index = 0;
                    // Progress is published before each download, so the label names the file
                    // being fetched. Example: with 3 files it shows 1/3, 2/3 and 3/3. Stage code 0
                    // selects the photo download message.
                    publishProgress(index, ++done, total);
                    if (isCancelled()) {
                        return null;
                    }

                    AppUtils.downloadToFile(imageUrls.get(i), filePaths.get(i));
                }
            }


            // Catalog for the book's version, used here for categories and cover ranges; a second
            // loader is created later for cover crops.
            BookCatalogLoader bookCatalog = new BookCatalogLoader(GalriLioMakeProductActivity.this, galriLio.version);
            coverRange = bookCatalog.coverRanges;
            categories = bookCatalog.categories;

            for (BookInfo category : categories) {

                ArrayList<BookData> designs = new ArrayList<>();

                for (BookData design : bookCatalog.filteredBooks) {
                    // A design belongs to a category when its fontColorName equals the category
                    // id.
                    if (category.id.equals(design.fontColorName)) {
                        String paperSize = null;
                        // The versions listed in the cases take their paper size name from
                        // getPaperSizeName2 and all others from paperSizeCode. A design is kept
                        // only if its front image name contains that string.
                        switch (galriLio.version) {
                            case 2:
                            case 4:
                            case 8:
                            case 10:
                            case 12:
                            case 22:
                            case 23:
                                paperSize = PageRenderer.getPaperSizeName2(galriLio.version);
                                break;
                            default:
                                paperSize = PageRenderer.paperSizeCode(galriLio.version);
                        }
                        if (design.frontImage.contains(paperSize)) {
                            designs.add(design);
                        }

                    }
                }
                // A list is added for every category, even an empty one, so the indexes stay
                // aligned with categories.
                designsByCategory.add(designs);

            }

            if (fromCart) {

                // Restores the cart book's links by name: the design whose fontStyle equals
                // styleName, then the thumbnail of the group whose name equals groupName. If no
                // design matches, bookData is left as it was.
                for (BookData book : bookCatalog.filteredBooks) {
                    if (galriLio.styleName.equals(book.fontStyle)) {
                        galriLio.bookData = book;
                        galriLio.designCatalog = bookCatalog.leatherCover;

                        for (DesignCatalog.DesignGroup group : galriLio.designCatalog.groups) {
                            if (galriLio.groupName.equals(group.groupName)) {
                                galriLio.thumbnailName = group.thumbnailName;
                                break;
                            }
                        }
                        break;
                    }
                }

                for (BookData book : bookCatalog.filteredBooks) {
                    // When templateName is null or empty, the first iteration falls back to
                    // bookData and its fontStyle, so the comparison below then looks for that
                    // style's book.
                    if (galriLio.templateName == null || galriLio.templateName.equals("")) {
                        galriLio.coverData = galriLio.bookData;
                        galriLio.templateName = galriLio.coverData.fontStyle;
                    }
                    if (galriLio.templateName.equals(book.fontStyle)) {
                        galriLio.coverData = book;
                        break;
                    }
                }
                String backgroundPath = StoragePaths.galrilioV2BackgroundPath;
                String layoutPath = StoragePaths.galrilioV2LayoutPath;
                String shadowPath = StoragePaths.galrilioV2ShadowPath;
                String previewPath = StoragePaths.galrilioV2PreviewPath;

                // A single missing background or layout file in any spread sets needsUpdate; the
                // break stops only this spread loop.
                for (PageSpread spread : galriLio.pageSpreads) {
                    String backgroundFile = spread.backgroundFile;
                    String backgroundTarget = PathUtil.resolve(backgroundPath, backgroundFile);
                    if (!new File(backgroundTarget).exists()) {
                        needsUpdate = true;
                        break;
                    }
                    String previewFile = spread.pageFile;
                    String previewTarget = PathUtil.resolve(layoutPath, previewFile);
                    if (!new File(previewTarget).exists()) {
                        needsUpdate = true;
                        break;
                    }
                }
                String serverPath = "11";
                // The shadow file list is fetched through the XML loader, and each shadow file is
                // checked on disk in the same way.
                ItemList shadows = new GalriLioXmlLoader(GalriLioMakeProductActivity.this, galriLio.version, serverPath).downloadInfo;
                for (int i = 0, count = shadows.items.size(); i < count; i++) {
                    String shadowFile = shadows.items.get(i).label;
                    String shadowTarget = PathUtil.resolve(shadowPath, shadowFile);
                    if (!new File(shadowTarget).exists()) {
                        needsUpdate = true;
                        break;
                    }
                }

                // Returning early skips all later stages; onPostExecute sees needsUpdate and opens
                // the update screen.
                if (needsUpdate) {
                    return null;
                }

            }

            AppUtils.getServerUrl(GalriLioMakeProductActivity.this);

            String decoPath = StoragePaths.galrilioV2DecoPath;
            PageRenderer.ensureDirectory(decoPath);

            // Cover decoration stage: one step for each cover item.
            total = galriLio.bookData.coverItems.size();
            progress = 0;
            done = 0;

            for (int i = 0; i < galriLio.bookData.coverItems.size(); i++) {
                String decoFile =galriLio.bookData.coverItems.get(i).attrLabel;
                File checkFile = new File(PathUtil.resolve(decoPath, decoFile));
                // Items with an empty label are not downloaded but still count toward progress.
                if (!decoFile.equals("")) {
                    if (!checkFile.exists()) {
                        FileDownloader.download(decoPath, decoFile, PathUtil.resolve("https://files.example/download/galrilio_v2/deco/", decoFile));
                }
                }

                publishProgress(2, ++done, total);
                if (isCancelled()) {
                    return null;
                }
            }

            PageRenderer.ensureDirectory(StoragePaths.textPath);
            File textFile = new File(StoragePaths.textXmlPath);
            if (!textFile.exists()) {
                AppUtils.getServerUrl(GalriLioMakeProductActivity.this);
                AppUtils.downloadFile("https://files.example//download/textbox/horizontal_11pt.xml", StoragePaths.textXmlPath);
            }
            // The Math.max guard keeps onProgressUpdate from dividing by zero when there are no
            // cover items: 0 items gives 1/1.
            publishProgress(2, ++done, Math.max(total, 1));

            // The page views are stored in the editor's static pages list, which the remaining
            // stages read and update.
            GalriLioEditActivity.pages = galriLio.createPageViews(GalriLioMakeProductActivity.this, !fromCart);
            bookCatalog = new BookCatalogLoader(GalriLioMakeProductActivity.this, galriLio.version);
            galriLio.pageItems = bookCatalog.coverCrops;

            AppUtils.getServerUrl(GalriLioMakeProductActivity.this);

            String backgroundPath = StoragePaths.galrilioV2BackgroundPath;
            String layoutPath = StoragePaths.galrilioV2LayoutPath;

            PageRenderer.ensureDirectory(backgroundPath);
            PageRenderer.ensureDirectory(layoutPath);
            progress = 0;
            done = 0;

            // The total counts pages plus every icon frame, frame icon, overlay icon and image.
            // Example: 2 pages with 3 icon frames, 0 frame icons, 1 overlay icon and 4 images
            // gives 2+3+0+1+4 = 10.
            total = GalriLioEditActivity.pages.size();
            for (int i = 0; i < GalriLioEditActivity.pages.size(); i++) {
                PageLayout spread = GalriLioEditActivity.pages.get(i);
                total += spread.iconFrames.size();
                total += spread.frameIcons.size();
                total += spread.overlayIcons.size();
                total += spread.images.size();
            }

            for (int i = 0; i < GalriLioEditActivity.pages.size(); i++) {
                PageLayout spread = GalriLioEditActivity.pages.get(i);

                String backgroundFile = spread.getBackgroundFile();
                File checkFile = new File(PathUtil.resolve(backgroundPath, backgroundFile));
                if (!checkFile.exists()) {
                    FileDownloader.download(backgroundPath, backgroundFile, PathUtil.resolve("https://files.example/download/galrilio_v2/background/", backgroundFile));
                }

                publishProgress(1, ++done, total);
                if (isCancelled()) {
                    // Cancellation here only breaks the page loop, while the inner loops return at
                    // once; in either case AsyncTask calls onCancelled instead of onPostExecute.
                    break;
                }

                for (int j = 0; j < spread.iconFrames.size(); j++) {
                    String decosFile =spread.iconFrames.get(j).iconFile;
                    File checkFile2 = new File(PathUtil.resolve(decoPath, decosFile));
                    if (!checkFile2.exists()) {
                        FileDownloader.download(decoPath, decosFile, PathUtil.resolve("https://files.example/download/galrilio_v2/deco/", decosFile));
                    }
                    publishProgress(2, ++done, total);
                    if (isCancelled()) {
                        return null;
                    }
                }
                for (int k = 0; k < spread.frameIcons.size(); k++) {
                    String decosFile =spread.frameIcons.get(k).iconFile;
                    File checkFile3 = new File(PathUtil.resolve(decoPath, decosFile));
                    if (!checkFile3.exists()) {
                        FileDownloader.download(decoPath, decosFile, PathUtil.resolve("https://files.example/download/galrilio_v2/deco/", decosFile));
                    }
                    publishProgress(2, ++done, total);
                    if (isCancelled()) {
                        return null;
                    }
                }
                for (int l = 0; l < spread.overlayIcons.size(); l++) {
                    String decosFile = spread.overlayIcons.get(l).iconFile;
                    File checkFile4 = new File(PathUtil.resolve(decoPath, decosFile));
                    if (!checkFile4.exists()) {
                        FileDownloader.download(decoPath, decosFile, PathUtil.resolve("https://files.example/download/galrilio_v2/deco/", decosFile));
                    }
                    // Stage codes 1 to 4 all show the same label in onProgressUpdate; they differ
                    // only in the value the watchdog compares.
                    publishProgress(3, ++done, total);
                    if (isCancelled()) {
                        return null;
                    }
                }

                for (int m = 0; m < spread.images.size(); m++) {

                    PageImage frame = spread.images.get(m);
                    // Slots with no image, or with a null or empty file name, are counted and
                    // skipped.
                    if (frame == null) {
                        publishProgress(4, ++done, total);
                        continue;
                    }

                    if (frame.name == null) {
                        publishProgress(4, ++done, total);
                        continue;
                    }

                    if (frame.name.isEmpty()) {
                        publishProgress(4, ++done, total);
                        continue;
                    }

                    // Detection runs on a downscaled copy (256 is passed as the size) that is
                    // rotated by the photo's type2 angle.
                    Bitmap bitmap = AppUtils.loadBitmapRotated(frame.name, 256, frame.type2);

                    // 축소된 사진에서 얼굴 영역을 찾는다
                    Frame frame3 = new Frame(null);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    frame3.bitmap = bitmap;
                    frame3.metadata.width = width;
                    frame3.metadata.height = height;


                    SparseArray<Face> items = detector.detect(frame3);

                    int scaleWidth;
                    int scaleHeight;
                    // type2 is the rotation in degrees: at 90 or 270 the original width and height
                    // swap, so the scale is measured against the rotated original. Example: an
                    // original 4000 px wide and a bitmap 256 px wide give an originScale of
                    // 15.625.
                    if (frame.type2 % 180 == 0) {
                        scaleWidth = frame.imageWidth;
                        scaleHeight = frame.imageHeight;
                    }
                    else {
                        scaleWidth = frame.imageHeight;
                        scaleHeight = frame.imageWidth;
                    }
                    float originScale = (float) scaleWidth / bitmap.getWidth();

                    if (items.size() > 0) {
                        // filter.left and filter.top hold the reference size of the rotated
                        // original rather than a position. Each face rectangle is scaled back to
                        // original pixels, with negative origins clamped to 0.
                        frame.filter.left = scaleWidth;
                        frame.filter.top = scaleHeight;
                        for (int j = 0; j < items.size(); j++) {
                            Face item = items.valueAt(j);
                            float left = item.getPosition().x * originScale;
                            float top = item.getPosition().y * originScale;
                            if (left < 0.0f) {
                                left = 0.0f;
                            }if (top < 0.0f) {
                                top = 0.0f;
                            }
                            frame.filter.items.add(new Bounds(left, top, item.width * originScale, item.height * originScale));
                        }

                        // Writes the same frame object back into its slot after its face bounds
                        // have been added.
                        spread.images.set(m, frame);
                    }

                    publishProgress(4, ++done, total);
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... value) {
            String text;
            switch (value[0]) {
                case 0:
                    text = "SNS이미지를 다운받고 있습니다.";
                    break;

                default:
                    text = "회원님만의 상품을 만들고 있습니다.";
                    break;
            }

            // Turns the item count into a bar percentage using integer division. Example: 3 of 12
            // gives 25.
            max = (value[1] * 100) / value[2];
            updateNameText.setText(StringUtils.newBuilder(text, " ").append(value[1]).append("/").append(value[2]));
            progressHandler.sendEmptyMessage(0);
            // Records the stage code for the watchdog's stall comparison.
            pendingProgress = value[0];


        }

        @Override
        public void onPostExecute(Void result) {
            // Guards against a run that was cancelled after finishing its work.
            if (isCancelled()) {
                return;
            }

            // Cart books with missing files go to the update screen for a result, and this screen
            // stays open so onActivityResult can rerun the task.
            if (needsUpdate) {

                Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioDesignUpdateActivity.class);
                intent.putExtra("fromcart", true);
                intent.putExtra("GalriLio", galriLio);
                GalriLioMakeProductActivity.this.startActivityForResult(intent, 0);
                return;
            }
            // Fills the bar before leaving, since the tick animation may not have reached max yet.
            loadingView.setProgress(loadingView.max);

            Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioEditActivity.class);
            intent.putExtra("GalriLio", galriLio);
            intent.putExtra("fromcart",fromCart);
            intent.putExtra("CoverRange", coverRange);
            intent.putExtra("Category",categories);
            intent.putExtra("DesignByCategory",designsByCategory);
            // A layout was read from the intent only for non-cart launches, so it is passed on
            // only in that case.
            if (!fromCart) {
                intent.putExtra("Layout", layout);
            }
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
