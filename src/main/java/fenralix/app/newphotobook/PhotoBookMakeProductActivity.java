/*
 * Runs a loading screen that prepares a photo book for editing on a background task. The task
 * downloads source images when not coming from the cart, loads form config, and groups design
 * items by category. It then resolves the book's cover and inner styles, fetches missing
 * decoration, background and text files, builds the page list, and records face bounds for each
 * placed image. Progress runs from publishProgress through onProgressUpdate into percent, which a
 * 10 ms handler steps toward. A watchdog runnable compares stage and loadedCount every 50 seconds
 * and offers a retry when neither moved. Results reach PhotoBookEditActivity through its static
 * fields; missing cart resources first open an update screen whose result restarts the task.
 */
package fenralix.app.newphotobook;

import android.app.Activity;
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

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;

import app.model.PlacedImage;
import app.model.Bounds;
import app.model.BookmarkStore;
import model.PhotoBookState;
import app.model.ProductOption;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.airophotobook.AiroConfigLoader;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.ItemList;
import fenralix.app.widgets.LoadingView;

import help.BackPressListener;
import help.FileListLoader;
import help.PhotoBookData;
import help.PhotoPageData;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LabeledConfirmDialog;

import app.galrilio.ui.BookInfo;

import common.LayoutInfo;
import util.PathUtil;

import gif.GifLoader;

import vision.FaceDetector;
import vision.Face;

import vision.Frame;

/**
 * Holds the state shared between the activity, its watchdog runnable and the inner load task; the
 * task's results stay in these fields until onPostExecute hands them on.
 */
public class PhotoBookMakeProductActivity extends FenralixBaseActivity {

    /**
     * stage is the last phase code from onProgressUpdate (0 for source downloads, 1 to 4 for later
     * phases) and loadedCount the percent shown on the loading view. The last values are the
     * watchdog's previous snapshot.
     */
    public int stage, lastStage, loadedCount, lastLoadedCount;
    public FrameLayout totalLayout;
    public LoadingView loadingView;
    public TextView updateNameText;
    public ImageView closeButton;
    public GifImageView uploadGif;

    /**
     * Filled by prepareData from the form config loader and passed to the edit screen;
     * groupedItems holds one list per entry of productList, in the same order.
     */
    public ArrayList<BookData> items = new ArrayList<>();
    public static PhotoBookState photoBookData;
    public ArrayList<BookSpec> catalogs = new ArrayList<>();
    public ArrayList<BookElement> templates;
    public ArrayList<BookInfo> productList = new ArrayList<>();
    public ArrayList<ArrayList<BookData>> groupedItems = new ArrayList<>();
    /**
     * Static, so it must be assigned before this activity starts; prepareData reads pagesPerSpread
     * from it and writes styles, margins and text into it.
     */
    public static PhotoBookData product;

    /**
     * Built once in onCreate and then used from the background task for every placed image.
     */
    public FaceDetector detector;
    public LayoutInfo layout;

    public ProductLoadTask loadTask;
    public Handler handler;

    /**
     * Set only by isDownloadNeeded on the cart path and read in onPostExecute to choose the update
     * screen over the editor.
     */
    public boolean needsUpdate = false;
    public boolean fromCart = false;

    /**
     * Parallel lists: entry i of urlList is saved to entry i of filePaths. The download loop takes
     * its count from filePaths, so urlList needs at least that many entries.
     */
    public ArrayList<String> urlList = new ArrayList<>();
    public ArrayList<String> filePaths = new ArrayList<>();

    /**
     * polling decides whether the watchdog reposts itself; the interval is 1000 * 50 = 50,000 ms,
     * that is 50 seconds.
     */
    public Boolean polling = false;
    public int pollIntervalMs = 1000 * 50;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView, so this call must stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);

        // When restoring from the cart the layout, URL and path extras are not read: urlList and
        // filePaths keep their empty defaults and layout stays null.
        fromCart = getIntent().getBooleanExtra("fromcart", false);

        if (fromCart == false) {
            layout = (LayoutInfo) getIntent().getSerializableExtra("Layout");
            urlList = (ArrayList<String>) getIntent().getSerializableExtra("Url_List");
            filePaths = (ArrayList<String>) getIntent().getSerializableExtra("File_Path");
        }

        updateNameText = findViewById(R.id.txtUpdateName);
        loadingView = findViewById(R.id.loadingView);
        uploadGif = findViewById(R.id.gifDownloadImage);
        closeButton = findViewById(R.id.imClose);
        totalLayout = findViewById(R.id.layoutTotal);

        // The background is picked once from the orientation at creation time.
        Configuration config = getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            totalLayout.setBackgroundResource(R.drawable.design_update_background);
        }else {
            totalLayout.setBackgroundResource(R.drawable.make_product_background);
        }

        GifLoader.load(uploadGif, this, "gif/upload_icon.gif");

        closeButton.setOnClickListener(new BackPressListener(this));

        // The detector has to exist before the task starts, because prepareData calls detect on it
        // for every image that has a file path.
        FaceDetector.Builder builder = new FaceDetector.Builder(this);
        builder.trackingEnabled = false;
        builder.setMode(1);
        builder.setLandmarkType(1);
        detector = builder.build();

        // The first run uses execute, the default serial executor.
        loadTask = new ProductLoadTask();
        loadTask.execute();

        // The snapshot is reset to -1 so the first check can never match real values. Calling run
        // directly performs that first check at once and schedules the next one 50 seconds later;
        // for example, with stage 0 and 0% both times, the second check opens the dialog.
        lastStage = -1;
        lastLoadedCount = -1;
        polling = true;
        handler = new Handler();
        pollRunnable.run();
    }

    // Offers a retry when neither the stage nor the progress changed since the previous check.
    public Runnable pollRunnable = new Runnable() {
        // Runs on the main thread through handler, so it reads the same fields onProgressUpdate
        // and uiHandler write there.
        @Override
        public void run() {
            try {
                // A stall means both the phase and the shown percent equal the previous snapshot.
                // For example, phase 1 at 40% at two checks in a row opens the dialog, while a
                // move from 40% to 41% in between does not.
                if(lastStage == stage && loadedCount == lastLoadedCount) {
                    LabeledConfirmDialog dialog = new LabeledConfirmDialog(PhotoBookMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                    dialog.show();
                    // Polling stops while the dialog is open, so the finally block does not repost
                    // and only one dialog is shown per stall.
                    handler.removeCallbacks(pollRunnable);
                    polling = false;

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // The dialog's confirmed flag, read after dismissal, chooses between
                            // retrying and leaving the screen.
                            if(dialog.confirmed) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A task that is still running is cancelled. The new one
                                        // goes to the thread pool so it is not queued behind the
                                        // cancelled task on the serial executor.
                                        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                                            loadTask.cancel(true);
                                        }

                                        loadTask = new ProductLoadTask();
                                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                        // The snapshot is reset and polling resumes exactly as in
                                        // onCreate, so the restarted task gets a full interval
                                        // before it can be judged stalled.
                                        lastStage = -1;
                                        lastLoadedCount = -1;
                                        polling = true;
                                        pollRunnable.run();
                                    }
                                });
                            }else {
                                // Declining leaves the screen and cancels the task: a cart session
                                // returns to the cart, any other session returns to design
                                // selection with pagesPerSpread and clears the bookmarks.
                                if(fromCart) {
                                    final Intent intent = new Intent(PhotoBookMakeProductActivity.this, CartActivity.class);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0,0);
                                    loadTask.cancel(true);
                                }else {
                                    final Intent intent = new Intent(PhotoBookMakeProductActivity.this, PhotoBookDesignSelectActivity.class);
                                    intent.putExtra("Product", product.pagesPerSpread);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0, 0);

                                    loadTask.cancel(true);
                                    BookmarkStore.bookmarks.clear();
                                }
                            }
                        }
                    });
                }

                // The snapshot is updated even when the dialog was just shown, so a later restart
                // depends on the -1 reset above.
                lastStage = stage;
                lastLoadedCount = loadedCount;
            }
            finally {
                // Being in finally, the repost also happens if the check throws; it is skipped
                // once polling is false after a stall, completion or onDestroy.
                if(polling) {
                    handler.postDelayed(pollRunnable, pollIntervalMs);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The watchdog is stopped and the task cancelled so neither keeps running against a
        // destroyed screen.
        handler.removeCallbacks(pollRunnable);
        polling = false;
        if (loadTask != null)
            loadTask.cancel(true);
    }

    /**
     * Takes no parameters and publishes Integer triples of phase, steps done and total steps.
     */
    public class ProductLoadTask extends AsyncTask<Void, Integer, Void> {

        /**
         * totalSteps and doneSteps count the units of the current phase, percent is the target
         * from onProgressUpdate, and progress is the shown value that steps toward it.
         */
        public int totalSteps = 0;
        public int doneSteps = 0;
        public int progress = 0;
        public int percent = 0;

        /**
         * Created with the task on the main thread, so its messages run there. Message 0 pushes
         * progress to the view and copies it into loadedCount for the watchdog.
         */
        public final Handler uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == 0) {
                    loadingView.setProgress(progress);
                    loadedCount = progress;
                }
                return true;
            }
        });

        public final Handler progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // This handler reposts itself every 10 ms for as long as the task runs. It
                // advances the shown progress one step per tick until it reaches percent, so the
                // bar moves smoothly instead of jumping.
                if(progress < percent) {
                    // Only one step per 10 ms tick, so a jump from 0 to 50 percent takes about
                    // half a second on screen.
                    progress++;
                    uiHandler.sendEmptyMessage(0);
                }
                // Checked on every tick, so the loop ends by itself once the task is cancelled or
                // finished.
                if(!isCancelled() && getStatus() != AsyncTask.Status.FINISHED)
                    progressHandler.sendEmptyMessageDelayed(0, 10);
                return true;
            }
        });

        /**
         * Runs on the worker thread in phases: source downloads, config and grouping, style
         * resolution on the cart path, decoration and text files, page building, then per-page
         * backgrounds, icons and face detection. Each phase resets the counters so the shown
         * percent restarts from zero.
         */
        public Void prepareData() {

            try {

                // Starts the tick loop on the main thread 3 ms later; it keeps running until the
                // task ends.
                progressHandler.sendEmptyMessageDelayed(0, 3);

                if (!fromCart) {

                    // Progress is published before each download, so it counts files started. With
                    // 3 files it reports 1/3, 2/3 and 3/3, giving targets of 33, 66 and 100
                    // percent.
                    if(urlList.size() > 0) {

                        totalSteps = filePaths.size();
                        progress = 0;
                        doneSteps = 0;
                        for (int i = 0; i < totalSteps; i++) {
                            publishProgress(0, ++doneSteps, totalSteps);

                            // Cancellation is checked between downloads, so a download already
                            // running completes first.
                            if (isCancelled())
                                return null;
                            AppUtils.downloadFile(urlList.get(i), filePaths.get(i));
                        }
                    }
                }

                // The loader is built for this pagesPerSpread and supplies templates, design
                // items, catalog entries and theme categories.
                PhotobookFormConfigLoader configLoader = new PhotobookFormConfigLoader(PhotoBookMakeProductActivity.this, product.pagesPerSpread);
                templates = configLoader.coverRanges;
                items = configLoader.products;
                catalogs = configLoader.bookConfigs;

                // Cleared because a retried task reuses this list and would otherwise append a
                // second set of groups.
                groupedItems.clear();
                productList = configLoader.themeCategories;
                // For each category, the first page option that matches the book spec becomes its
                // settings and marks it modified.
                for (BookInfo category : productList) {
                    ArrayList<BookData> categorizedData = new ArrayList<>();
                    if (category.pages.size() > 0) {
                        for (int k = 0; k < category.pages.size(); k++) {
                            ProductOption option = category.pages.get(k);
                            if (matchesOption(option, product.pagesPerSpread)) {
                                category.settings = option;
                                category.modified = true;
                                break;
                            }
                        }
                    }

                    // An item belongs to a category when its fontColorName equals the category id.
                    // A modified category forces its settings on the item; otherwise the item's
                    // first matching deco option is used. Either way a match locks the item, and
                    // the item also takes the category's pages.
                    for (BookData item : items) {
                        if (!category.id.equals(item.fontColorName))
                            continue;
                        if (category.modified) {
                            item.settings = category.settings;
                            item.locked = true;
                        } else {
                            for (int k = 0; k < item.decoItems.size(); k++) {
                                ProductOption option = item.decoItems.get(k);
                                if (matchesOption(option, product.pagesPerSpread)) {
                                    item.settings = option;
                                    item.locked = true;
                                    break;
                                }
                            }
                        }
                        item.textItems = category.pages;

                        categorizedData.add(item);
                    }

                    groupedItems.add(categorizedData);
                }

                // Only for pattern letter H are margins copied, from the first template whose kind
                // equals the size name. When fileName is LF the name gains a ^LF suffix, so a size
                // name S is looked up as S^LF.
                String patternLetter = PageRenderer.getPatternLetter(product.pagesPerSpread);
                if (patternLetter.equals("H")) {
                    for (BookElement template : templates) {
                        String sizeName = PageRenderer.getCardSpecName(product.pagesPerSpread);
                        if (product.fileName != null && product.fileName.equals("LF"))
                            sizeName += "^LF";
                        if (sizeName.equals(template.kind)) {
                            product.marginLeft = template.posX;
                            product.marginTop = template.posY;
                            break;
                        }
                    }
                }

                // On the cart path, the stored book only carries style keys and page data, so the
                // full cover and inner styles are rebuilt from config.
                if (fromCart) {
                    // When either style key holds this marker value, styles come from a separate
                    // config loader instead of the form config.
                    if ("airo_photobook".equals(product.backCoverImage) || "airo_photobook".equals(product.coverText)) {

                        AiroConfigLoader airoLoader = new AiroConfigLoader(PhotoBookMakeProductActivity.this, product.pagesPerSpread);
                        airoLoader.loadConfig();

                        // The theme defaults to "1" and is replaced by the attrText of the first
                        // cover attribute whose name equals the first page's memo, so
                        // product.pages must not be empty.
                        String selectTheme = "1";
                        String themeName = product.pages.get(0).memo;
                        for (int i = 0; i < airoLoader.bookItems.size(); i++) {
                            BookData.BookAttribute attribute = airoLoader.bookItems.get(i);
                            if (attribute.attrType.equals("cover") && themeName.equals(attribute.attrName)) {
                                selectTheme = attribute.attrText;
                                break;
                            }
                        }

                        // Each cover attribute whose size code maps to the book's size name and
                        // whose theme equals selectTheme is appended to the inner style's cover
                        // items.
                        for (int i = 0; i < airoLoader.bookItems.size(); i++) {
                            BookData.BookAttribute attribute = airoLoader.bookItems.get(i);
                            String sizeCode = PageRenderer.getCardSpecName(PageRenderer.getSizeCode3(attribute.attrValue));
                            if (attribute.attrType.equals("cover") && sizeCode.equals(PageRenderer.getCardSpecName(product.pagesPerSpread)) && attribute.attrText.equals(selectTheme)) {
                                product.innerStyle.coverItems.add(attribute);
                            }
                        }

                        // A new cover style with fixed values replaces the old one, and the style
                        // keys are set to the marker so later steps see the same branch.
                        product.coverStyle = new BookData();
                        product.coverStyle.version = "H";
                        product.coverStyle.folder = "square";
                        product.coverStyle.fontStyle = "airo_photobook";
                        product.coverStyle.fontFace = "아이로";
                        product.coverStyle.fontColorName = "simple";
                        product.backText = "아이로";
                        product.backCoverImage = "airo_photobook";
                        product.coverText = "airo_photobook";

                        // Layout types 1, 2 and 3 become cover, prolog and epilog entries; any
                        // other type is a page numbered from 1 in order. Types 1, 2, 0, 0, 3 give
                        // cover, prolog, page 1, page 2 and epilog. Only the cover entry gets the
                        // size name as its value.
                        int pageNumber = 1;
                        for (int k = 0; k < product.pages.size(); k++) {
                            PhotoPageData pageData = product.pages.get(k);
                            BookData.BookAttribute attribute = new BookData.BookAttribute();

                            if (pageData.layoutType == 1) {
                                attribute.attrType = "cover";
                                attribute.attrKey = pageData.title;
                                attribute.attrName = pageData.memo;
                                attribute.attrLabel = pageData.caption;
                                attribute.attrValue = PageRenderer.getCardSpecName(product.pagesPerSpread);
                                product.coverStyle.coverItems.add(attribute);
                            } else if (pageData.layoutType == 2) {
                                attribute.attrType = "prolog";
                                attribute.attrKey = pageData.title;
                                attribute.attrName = pageData.memo;
                                attribute.attrLabel = pageData.caption;
                                product.coverStyle.coverItems.add(attribute);
                            } else if (pageData.layoutType == 3) {
                                attribute.attrType = "epilog";
                                attribute.attrKey = pageData.title;
                                attribute.attrName = pageData.memo;
                                attribute.attrLabel = pageData.caption;
                                product.coverStyle.coverItems.add(attribute);
                            } else {
                                attribute.attrType = "page";
                                attribute.attrKey = pageData.title;
                                attribute.attrName = pageData.memo;
                                attribute.attrLabel = pageData.caption;
                                attribute.attrText = String.valueOf(pageNumber);
                                pageNumber++;
                                product.coverStyle.coverItems.add(attribute);
                            }
                        }
                    } else {
                        // The cover style is the first design item whose fontStyle equals
                        // coverText, and the back text is taken from its fontFace.
                        for (BookData item : configLoader.products) {
                            if (product.coverText.equals(item.fontStyle)) {
                                product.coverStyle = item;
                                product.backText = item.fontFace;
                                break;
                            }
                        }

                        // A blank backCoverImage defaults to the cover style's key, with the cover
                        // style as the inner style. The first item whose fontStyle equals
                        // backCoverImage then becomes the inner style; with no match the cover
                        // style remains.
                        for (BookData item : configLoader.products) {
                            if (product.backCoverImage == null || product.backCoverImage.equals("")) {
                                product.innerStyle = product.coverStyle;
                                product.backCoverImage = product.coverStyle.fontStyle;
                            }

                            if (product.backCoverImage.equals(item.fontStyle)) {
                                product.innerStyle = item;
                                break;
                            }
                        }
                    }

                    // If any cart resource is missing the task ends here without error, and
                    // onPostExecute sees needsUpdate and opens the update screen.
                    if (isDownloadNeeded(PhotoBookMakeProductActivity.this)) {
                        return null;
                    }
                }

                // One step per cover item plus one for the text layout file. With 4 cover items
                // the reports are 1/5 to 4/5, then 5/5 for the text file.
                String decoPath = StoragePaths.photobookDecoPath;
                PageRenderer.ensureDirectory(decoPath);
                totalSteps = product.coverStyle.coverItems.size() + 1;
                progress = 0;
                doneSteps = 0;

                for (int i = 0; i < product.coverStyle.coverItems.size(); i++) {
                    String decoName = product.coverStyle.coverItems.get(i).attrLabel;
                    // The label is used as a file name; null or empty labels and files already on
                    // disk are skipped, but every item still counts as a step.
                    if (decoName != null) {
                        File decoFile = new File(decoPath + decoName);
                        if (!decoName.isEmpty() && !decoFile.exists()) {
                            AppUtils.isNetworkAvailable(PhotoBookMakeProductActivity.this);
                            AppUtils.downloadFile("https://app100.example//download/photobook_s8/deco/" + decoName, decoPath + decoName);
                        }
                    }

                    publishProgress(2, ++doneSteps, totalSteps);

                    if (isCancelled())
                        return null;
                }

                // The text layout file is fetched only when it is not already stored.
                PageRenderer.ensureDirectory(StoragePaths.textPath);
                File textFile = new File(StoragePaths.textXmlPath);
                if (!textFile.exists()) {
                    AppUtils.isNetworkAvailable(PhotoBookMakeProductActivity.this);
                    AppUtils.downloadFile("https://app100.example//download/textbox/" + "horizontal_11pt.xml", StoragePaths.textXmlPath);
                }

                publishProgress(2, ++doneSteps, totalSteps);

                // A single-sided book goes through rebuildPages and a double-sided one through
                // buildPages; the flag passed is true for a new book and false for a cart restore.
                PhotoBookData bookConfig = product;
                if (!bookConfig.doubleSided) {
                    PhotoBookEditActivity.pageList = bookConfig.rebuildPages(PhotoBookMakeProductActivity.this, fromCart == false);
                } else {
                    PhotoBookEditActivity.pageList = bookConfig.buildPages(PhotoBookMakeProductActivity.this, fromCart == false);
                }

                String backgroundsPath = StoragePaths.photobookBackgroundPath;
                String layoutPath = StoragePaths.photobookLayoutPath;
                PageRenderer.ensureDirectory(backgroundsPath);
                PageRenderer.ensureDirectory(layoutPath);

                // Each page counts one step for its background plus one per deco, page and layout
                // icon and per item. Two pages, each with 1 deco icon, 2 layout icons and 3 items,
                // give 2 + 2 × 6 = 14 steps.
                progress = 0;
                doneSteps = 0;

                totalSteps = PhotoBookEditActivity.pageList.size();
                for (int i = 0; i < PhotoBookEditActivity.pageList.size(); i++) {
                    PhotoBookPage page = PhotoBookEditActivity.pageList.get(i);
                    totalSteps += page.decoIcons.size() + page.pageIcons.size() + page.layoutIcons.size() + page.items.size();
                }

                for (int i = 0; i < PhotoBookEditActivity.pageList.size(); i++) {

                    PhotoBookPage page = PhotoBookEditActivity.pageList.get(i);
                    String backgroundName = page.getBackgroundName();
                    // Backgrounds are downloaded only when absent, and the page still counts one
                    // step either way.
                    File backgroundFile = new File(backgroundsPath + backgroundName);
                    if (!backgroundFile.exists()) {
                        AppUtils.isNetworkAvailable(PhotoBookMakeProductActivity.this);
                        AppUtils.downloadFile("https://app100.example//download/photobook_s8/background/" + backgroundName, backgroundsPath + backgroundName);
                    }

                    publishProgress(1, ++doneSteps, totalSteps);

                    if (isCancelled())
                        return null;

                    // Deco, page and layout icons are all stored in the deco directory; layout
                    // icons report phase 3 and the others phase 2.
                    for (int k = 0; k < page.decoIcons.size(); k++) {
                        String decoName = page.decoIcons.get(k).filename;
                        File decoFile = new File(decoPath + decoName);
                        if (!decoFile.exists()) {
                            AppUtils.isNetworkAvailable(PhotoBookMakeProductActivity.this);
                            AppUtils.downloadFile("https://app100.example//download/photobook_s8/deco/" + decoName, decoPath + decoName);
                        }

                        publishProgress(2, ++doneSteps, totalSteps);

                        if (isCancelled())
                            return null;
                    }

                    for (int k = 0; k < page.pageIcons.size(); k++) {
                        String decoName = page.pageIcons.get(k).filename;
                        File decoFile = new File(decoPath + decoName);
                        if (!decoFile.exists()) {
                            AppUtils.isNetworkAvailable(PhotoBookMakeProductActivity.this);
                            AppUtils.downloadFile("https://app100.example//download/photobook_s8/deco/" + decoName, decoPath + decoName);
                        }

                        publishProgress(2, ++doneSteps, totalSteps);

                        if (isCancelled())
                            return null;
                    }

                    for (int k = 0; k < page.layoutIcons.size(); k++) {
                        String decoName = page.layoutIcons.get(k).filename;
                        File decoFile = new File(decoPath + decoName);
                        if (!decoFile.exists()) {
                            AppUtils.isNetworkAvailable(PhotoBookMakeProductActivity.this);
                            AppUtils.downloadFile("https://app100.example//download/photobook_s8/deco/" + decoName, decoPath + decoName);
                        }

                        publishProgress(3, ++doneSteps, totalSteps);

                        if (isCancelled())
                            return null;
                    }

                    // Null items and items with a null or empty path are counted without detection
                    // so doneSteps still reaches totalSteps.
                    for (int j = 0; j < page.items.size(); j++) {
                        PlacedImage item = page.items.get(j);

                        if (item == null) {
                            publishProgress(4, ++doneSteps, totalSteps);
                            continue;
                        }

                        String filePath = item.filePath;
                        if (filePath == null) {
                            publishProgress(4, ++doneSteps, totalSteps);
                            continue;
                        }

                        if (filePath.isEmpty()) {
                            publishProgress(4, ++doneSteps, totalSteps);
                            continue;
                        }

                        // The image is decoded through AppUtils with 256 and the item's mode, then
                        // wrapped in a Frame for the detector.
                        Bitmap bitmap = AppUtils.loadBitmapRotated(item.filePath, 256, item.mode);
                        Frame impl = new Frame(null);
                        int nWidth = bitmap.getWidth(), nHeight = bitmap.getHeight();
                        impl.b = bitmap;
                        impl.a.a = nWidth;
                        impl.a.b = nHeight;

                        if (impl.b == null) {
                            throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
                        }
                        SparseArray<Face> faces = detector.detect(impl);

                        int destWidth, destHeight;
                        // A mode that is a multiple of 180, such as 0 or 180, keeps the item's
                        // width and height; other modes such as 90 swap them, so a 300 × 200 item
                        // becomes 200 × 300.
                        if (item.mode % 180 == 0) {
                            destWidth = item.width;
                            destHeight = item.height;
                        } else {
                            destWidth = item.height;
                            destHeight = item.width;
                        }

                        // Scales face bounds from the decoded bitmap to the item's size.
                        float imageRatio = bitmap.getWidth();
                        // One ratio, destination width over bitmap width, scales position and size
                        // on both axes. With a width of 600 and a 256-pixel bitmap the ratio is
                        // 2.34375, so a face at x 40 maps to 93.75.
                        float ratio = destWidth / imageRatio;
                        // The filter size and bounds are only written when at least one face is
                        // found; negative positions are clamped to 0 while width and height keep
                        // their scaled values.
                        if (faces.size() > 0) {
                            item.filter.width = destWidth;
                            item.filter.height = destHeight;

                            for (int k = 0; k < faces.size(); k++) {
                                Face face = faces.valueAt(k);
                                float x = face.getPosition().x * ratio;
                                float y = face.getPosition().y * ratio;
                                float width = face.getWidth() * ratio;
                                float height = face.getHeight() * ratio;
                                if (x < 0)
                                    x = 0;
                                if (y < 0)
                                    y = 0;
                                item.filter.items.add(new Bounds(x, y, width, height));
                            }

                            page.items.set(j, item);
                        }

                        publishProgress(4, ++doneSteps, totalSteps);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                cancel(false);
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            // The view works in percent, from 0 to 100.
            loadingView.setMaxAndProgress(100, 0);
        }

        @Override
        public Void doInBackground(final Void... params) {
            return prepareData();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            Integer stage = values[0];
            String typeStr = "SNS이미지를 다운받고 있습니다.";
            if(stage == 0) typeStr = "SNS이미지를 다운받고 있습니다.";
            else typeStr = "회원님만의 상품을 만들고 있습니다.";
            Integer progressNow = values[1];
            Integer progressTotal = values[2];
            this.percent = progressNow * 100 / progressTotal;
            updateNameText.setText(typeStr + " " + values[1] + "/" + values[2]);
            uiHandler.sendEmptyMessage(0);
            // The phase is stored for the watchdog, alongside loadedCount, which uiHandler
            // updates.
            PhotoBookMakeProductActivity.this.stage = stage;
        }

        @Override
        public void onPostExecute(Void result) {
            // A cancelled task, whether retried, left or failed, never opens the next screen.
            if (isCancelled())
                return;

            // Missing cart resources stop the watchdog and open the update screen with request
            // code 0, sharing the book through its static field; onActivityResult handles the
            // answer.
            if (needsUpdate) {
                handler.removeCallbacks(pollRunnable);
                polling = false;
                Intent intent = new Intent(PhotoBookMakeProductActivity.this, PhotoBookDesignUpdateActivity.class);
                intent.putExtra("fromcart", true);
                PhotoBookDesignUpdateActivity.product = product;
                startActivityForResult(intent, 0);
                return;
            }

            // Results pass to the editor through its static fields before it starts, and this
            // screen finishes so back navigation skips the loader.
            loadingView.setProgress(100);

            final Intent intent = new Intent(PhotoBookMakeProductActivity.this, PhotoBookEditActivity.class);
            PhotoBookEditActivity.photoBookConfig = product;
            PhotoBookEditActivity.photoCharInfo = templates;
            PhotoBookEditActivity.categoryList = productList;
            PhotoBookEditActivity.categoryPhoto = groupedItems;
            PhotoBookEditActivity.entries = catalogs;
            intent.putExtra("fromcart", fromCart);

            if (!fromCart)
                product = PhotoBookEditActivity.photoBookConfig;


            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 0) {
            if(resultCode == Activity.RESULT_OK) {
                needsUpdate = false;
                loadTask = new ProductLoadTask();
                loadTask.execute();
                lastStage = -1;
                lastLoadedCount = -1;
                polling = true;
                pollRunnable.run();
            }else {
                finish();
                overridePendingTransition(0,0);
            }
        }
    }

    /**
     * Checks the static product, not a field of the given activity. The flag turns true when any
     * page lacks its background file named by title or its layout file named by memo, or when any
     * shadow file from FileListLoader is absent. Each loop stops at its first missing file, and
     * the result is also stored in the activity's needsUpdate.
     */
    public static boolean isDownloadNeeded(PhotoBookMakeProductActivity activity) {

        activity.needsUpdate = false;

        String fontColorDir = StoragePaths.photobookBackgroundPath;
        String fontColorLayout = StoragePaths.photobookLayoutPath;
        String fontColorShadow = StoragePaths.photobookShadowPath;

        for(PhotoPageData item : product.pages) {

            File fontColorCover = new File(PathUtil.join(fontColorDir, item.title));
            File fontColorCoverLayout = new File(PathUtil.join(fontColorLayout, item.memo));

            if (!fontColorCover.exists() || !fontColorCoverLayout.exists()) {
                activity.needsUpdate = true;
                break;
            }
        }

        FileListLoader loader = new FileListLoader(activity, product.pagesPerSpread, "11");
        ItemList fileList = loader.shadowList;
        for(int i = 0; i < fileList.items.size(); i++) {
            String name = fileList.items.get(i).label;

            File fontShadowFile = new File(PathUtil.join(fontColorShadow, name));

            if (!fontShadowFile.exists()) {
                activity.needsUpdate = true;
                break;
            }
        }

        return activity.needsUpdate;
    }

    /**
     * An empty pattern letter or size label acts as a wildcard, and both fields must pass. An
     * empty pattern with a matching size gives k = 2 and a match; a wrong pattern leaves k at 1
     * and fails.
     */
    public boolean matchesOption(ProductOption option, int bookSpec) {
        String patternName = PageRenderer.getPatternLetter(bookSpec);
        String sizeName = PageRenderer.getSizeLabel4(bookSpec);

        int k = 0;
        if (option.patternLetter.isEmpty() || option.patternLetter.equals(patternName))
            k++;
        if (option.sizeLabel.isEmpty() || option.sizeLabel.equals(sizeName))
            k++;
        return k == 2;
    }

    @Override
    public void onBackPressed() {

        LabeledConfirmDialog dialog = new LabeledConfirmDialog(this, "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (((LabeledConfirmDialog) dialogInterface).confirmed) {

                    final Intent intent = new Intent(PhotoBookMakeProductActivity.this, PhotoBookDesignSelectActivity.class);
                    intent.putExtra("Product", product.pagesPerSpread);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);

                    loadTask.cancel(true);
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }
}
