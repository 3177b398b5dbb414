/*
 * Shows a progress screen while it prepares a photo book for editing, then opens the editor or a
 * design update screen. onCreate starts a ProductBuildTask on the main thread and arms
 * retryRunnable, a watchdog that posts itself on uiHandler every retryDelayMs. The task downloads
 * any missing shared images, cover decorations, backgrounds and page icons, and records detected
 * regions for each page image. It reports each step through publishProgress, which sets stage and
 * targetProgress; tickHandler moves the bar toward that target and progressHandler copies it into
 * networkState. The watchdog compares stage and networkState between runs to notice a stalled
 * build and offer a retry.
 */
package fenralix.app.galrilio.probook;

import fenralix.app.galrilio.GalriLioDesignUpdateActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.model.Bounds;
import app.model.BookmarkStore;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LabeledConfirmDialog;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.PageImage;
import app.galrilio.ui.PageSpread;

import app.catalog.ConfigLoader;
import app.catalog.LayoutConfigLoader;
import app.catalog.ProductMakeClickListener;

import common.LayoutInfo;
import util.PathUtil;

import gif.GifLoader;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.olddicabook.GalriLioEditActivity;
import fenralix.app.galrilio.ItemList;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.widgets.LoadingView;

/**
 * The fields are public and read or written by the background task, the UI handlers and the
 * dialogs, so a new ProductBuildTask sees whatever state an earlier run left behind.
 */
public class GalriLioMakeProductActivity extends FenralixBaseActivity
{
    public final static int NO_RESULT = 0;

    /**
     * The book being built, read from the "GalriLio" extra; the fromCart branch of the task fills
     * in its bookData, designCatalog, thumbnailName and selectedBook.
     */
    public Book galriLio;
    /**
     * Read only for a new build, not one from the cart, and passed on to the editor as "Layout" in
     * that case only.
     */
    public LayoutInfo layout;
    /**
     * Index-aligned with filePathList: entry i is downloaded to filePathList entry i. The loop is
     * bounded by filePathList's size, so both lists must be the same length.
     */
    public ArrayList<String> urlList = new ArrayList<>();
    public ArrayList<String> filePathList = new ArrayList<>();

    public TextView updateNameText;
    public GifImageView downloadGif;
    public LoadingView loadingView;
    public ImageView closeButton;

    public ProductBuildTask makeTask;

    /**
     * Created in onCreate after the first task is started; the watchdog and onDestroy post to it
     * and remove from it.
     */
    public Handler uiHandler;
    /**
     * True when the screen was opened from the cart; this skips the shared-image downloads and
     * turns on the local file check that can route to the update screen.
     */
    public boolean fromCart = false;
    /**
     * Set by the task when a spread or listed item file is missing locally; cleared in
     * onActivityResult before a rebuild.
     */
    public boolean needsUpdate = false;
    /**
     * While true, each watchdog run re-posts itself at the end. Showing the stall dialog, starting
     * the update screen and onDestroy all set it false to stop the loop.
     */
    public Boolean retryFlag =	false;
    /**
     * Delay between watchdog checks, 50 000 ms, i.e. 50 seconds.
     */
    public int retryDelayMs = 50000;

    /**
     * lastStage and lastNetworkState hold the values seen by the previous watchdog run; -1 means
     * no run has compared yet, so the next run cannot see a stall.
     */
    public int lastStage;
    public int stage;
    public int lastNetworkState;
    /**
     * Copied from the bar position each time progressHandler updates the loading view, so it
     * changes only while the bar moves.
     */
    public int networkState;
    /**
     * A stall means neither the stage nor the bar position changed over a whole delay. For
     * example, if stage is 1 and networkState is 40 on two checks 50 seconds apart, the user is
     * asked whether to retry.
     */
    public Runnable retryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // After a -1 reset this comparison fails, since stage and bar values are never -1,
                // so the first run after start or retry only records the current values.
                if(lastStage == stage && networkState == lastNetworkState)
                {
                    final LabeledConfirmDialog confirmDialog = new LabeledConfirmDialog(GalriLioMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                    confirmDialog.show();
                    // The loop stops while the dialog is open; the finally block sees retryFlag
                    // false and does not re-post.
                    uiHandler.removeCallbacks(retryRunnable);
                    retryFlag = false;
                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            if(confirmDialog.confirmed)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The old task is cancelled with interrupt so its
                                        // remaining cancellation checks return early.
                                        if (makeTask != null && makeTask.getStatus() != AsyncTask.Status.FINISHED)	// 이전 task 중지
                                            makeTask.cancel(true);
                                        makeTask = new ProductBuildTask();
                                        // Run on the thread pool because the default serial
                                        // executor would queue the new task behind the cancelled
                                        // one until that one returned.
                                        makeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        // The values reset to -1 and retryFlag is set true before
                                        // calling run directly, so the watchdog records fresh
                                        // values and restarts its delayed loop.
                                        lastStage = -1;
                                        lastNetworkState = -1;
                                        retryFlag = true;
                                        retryRunnable.run();
                                    }
                                });
                            }
                            else
                            {
                                // 장바구니 수정에서 넘어온 것
                                if(fromCart)
                                {
                                    // Declining a retry leaves the build: back to the cart when
                                    // opened from there, otherwise back to design selection.
                                    Intent intent = new Intent(GalriLioMakeProductActivity.this, CartActivity.class);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0, 0);
                                    makeTask.cancel(true);
                                }
                                else
                                {
                                    Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioDesignSelectActivity.class);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0, 0);
                                    makeTask.cancel(true);

                                    // Bookmarks are cleared only on the design-selection path, as
                                    // in onBackPressed.
                                    BookmarkStore.bookmarks.clear();
                                }
                            }
                        }
                    });

                }

                // Recorded on every run, including the one that showed the dialog, so the next
                // comparison uses the latest values.
                lastStage = stage;
                lastNetworkState = networkState;
            }
            finally
            {
                // Re-posting in finally keeps the loop alive even if the dialog code throws, as
                // long as retryFlag is still true.
                if(retryFlag)
                {
                    uiHandler.postDelayed(retryRunnable, retryDelayMs);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);

        // The book and the fromcart flag are read for both entry paths; layout and the two lists
        // are read only for a new build and keep their empty defaults otherwise.
        galriLio = (Book)getIntent().getSerializableExtra("GalriLio");

        fromCart = getIntent().getBooleanExtra("fromcart", false);
        if (!fromCart)
        {
            layout = (LayoutInfo)getIntent().getSerializableExtra("Layout");
            urlList = (ArrayList<String>)getIntent().getSerializableExtra("Url_List");
            filePathList = (ArrayList<String>)getIntent().getSerializableExtra("File_Path");
        }

        updateNameText = findViewById(R.id.txtUpdateName);
        loadingView = findViewById(R.id.loadingView);
        downloadGif = findViewById(R.id.gifDownloadImage);
        closeButton = findViewById(R.id.imClose);

        GifLoader.load(downloadGif, this, "gif/upload_icon.gif");
        closeButton.setOnClickListener(new ProductMakeClickListener(this, 0));

        // The detector is built before the task starts because doInBackground uses faceDetector
        // for every page image.
        ca.FaceDetector.Builder builder = new ca.FaceDetector.Builder(this);
        builder.trackingEnabled = false;
        builder.setMode(1);
        builder.setLandmarkType(1);
        faceDetector = builder.build();
        // The task is created here on the main thread, so its Handlers take the main looper and
        // their callbacks touch views on the UI thread.
        makeTask = new ProductBuildTask();
        makeTask.execute();

        // The watchdog is armed after the task starts; this first direct run only records -1 state
        // and schedules the next check.
        lastStage = -1;
        lastNetworkState = -1;
        retryFlag = true;
        uiHandler = new Handler();
        retryRunnable.run();
    }

    /**
     * Runs the build in the background and reports progress as (stage, done, total). Stages: 0
     * shared-image download, 1 page backgrounds, 2 decorations and icon frames, 3 overlay icons, 4
     * image region detection.
     */
    public class ProductBuildTask extends AsyncTask<Void, Integer, Void>
    {

        /**
         * Reset before each phase, so the bar restarts from 0 in each phase rather than spanning
         * the whole build.
         */
        public int totalCount = 0;
        public int doneCount = 0;
        public int currentProgress = 0;
        public int targetProgress = 0;

        /**
         * Pushes currentProgress into the loading view and mirrors it into networkState, which the
         * watchdog reads.
         */
        public final Handler progressHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                if (message.what == 0)
                {
                    loadingView.setProgress(currentProgress);
                    networkState = currentProgress;
                }
                return true;
            }
        });

        /**
         * Animates the bar one percent every 10 ms toward targetProgress, for example from 20 to
         * 45 in about 250 ms. It keeps re-posting itself, even when it has caught up, until the
         * task finishes or is cancelled.
         */
        public final Handler tickHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                if (currentProgress < targetProgress)
                {
                    currentProgress++;
                    progressHandler.sendEmptyMessage(0);
                }
                if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED)
                    tickHandler.sendEmptyMessageDelayed(0, 10);
                return true;
            }
        });

        @Override
        public void onPreExecute()
        {
            // The bar runs on a 0 to 100 scale to match the percentage computed in
            // onProgressUpdate.
            loadingView.setMaxAndProgress(100, 0);
        }

        @Override
        public Void doInBackground(Void... arg0)
        {
            // Starts the bar animation; tickHandler then keeps itself going until the task
            // finishes or is cancelled.
            tickHandler.sendEmptyMessageDelayed(0, 3);

            // Shared images are fetched only for a new build with a non-empty URL list; builds
            // from the cart go straight to config loading.
            if (!fromCart && urlList.size() > 0)
            {
                totalCount = filePathList.size();
                currentProgress = 0;
                doneCount = 0;

                for(int i = 0; i < totalCount; i++)
                {
                    // The counter is reported before each download, so "1/3" appears while the
                    // first file is still downloading.
                    publishProgress(0, ++doneCount, totalCount);
                    if (isCancelled())
                        return null;

                    AppUtils.downloadToFile(urlList.get(i), filePathList.get(i));
                }
            }

            // 장바구니 수정에서도 신규 만들기에서도 이거 해야 함
            ConfigLoader cLoader = new ConfigLoader(GalriLioMakeProductActivity.this, galriLio.version);
            // Category and cover data are loaded on both paths because onPostExecute passes them
            // to the editor.
            coverRange = cLoader.coverRanges;
            categories = cLoader.categories;
            // Groups the products by category: a product joins a category when its fontColorName
            // equals the category id. Each inner list sits at the same index as its category.
            for(int i = 0; i < categories.size(); i++)
            {
                ArrayList<BookData> categoryDesigns = new ArrayList<>();
                for(int j = 0; j < cLoader.matchedProducts.size(); j++)
                {
                    BookData tmp = cLoader.matchedProducts.get(j);
                    if (categories.get(i).id.equals(tmp.fontColorName))
                    {
                        // For versions 2, 4, 8, 10, 12, 22 and 23 the paper size is matched in the
                        // thumbnail name; for every other version it is matched in the front image
                        // name.
                        if(galriLio.version == 2 || galriLio.version == 4 || galriLio.version == 8 || galriLio.version == 10 || galriLio.version == 12 || galriLio.version == 23 || galriLio.version == 22)
                        {
                            if(tmp.thumbnail.contains(PageRenderer.getPaperSizeName2(galriLio.version)))
                            {
                                categoryDesigns.add(tmp);
                            }
                        }
                        else
                        {
                            if(tmp.frontImage.contains(PageRenderer.paperSizeCode(galriLio.version)))
                            {
                                categoryDesigns.add(tmp);
                            }
                        }

                    }
                }
                designsByCategory.add(categoryDesigns);
            }

            // A book from the cart carries only style and template names, so its product, leather
            // catalog and thumbnail are found again by name before any file checks.
            if (fromCart)
            {
                // 고른 책의 디자인과 가죽커버 타입 선정해야 함
                for(int i = 0; i < cLoader.matchedProducts.size(); i++)
                {
                    BookData tmp = cLoader.matchedProducts.get(i);
                    if (galriLio.coverStyle.equals(tmp.fontStyle))
                    {
                        galriLio.bookData = tmp;
                        galriLio.designCatalog = cLoader.leatherCover;
                        for(int j = 0; j < galriLio.designCatalog.groups.size(); j++)
                        {
                            DesignCatalog.DesignGroup grp = galriLio.designCatalog.groups.get(j);
                            // The thumbnail comes from the first catalog group whose name equals
                            // the book's templateName; if none match, thumbnailName stays
                            // unchanged.
                            if(galriLio.templateName.equals(grp.groupName))
                            {
                                galriLio.thumbnailName = grp.thumbnailName;
                                break;
                            }
                        }
                        break;
                    }
                }

                // 선택된 커버를 찾는다.
                for(int i = 0; i < cLoader.matchedProducts.size(); i++)
                {
                    BookData tmp = cLoader.matchedProducts.get(i);
                    // When no cover was chosen, the style of the book's own product is used by
                    // default, so the equality check below then matches that product.
                    if (galriLio.selectedStyle == null || galriLio.selectedStyle.equals(""))
                    {
                        galriLio.selectedBook = galriLio.bookData;
                        galriLio.selectedStyle = galriLio.selectedBook.fontStyle;
                    }
                    if (galriLio.selectedStyle.equals(tmp.fontStyle))
                    {
                        galriLio.selectedBook = tmp;
                        break;
                    }
                }

                // 업데이트 필요한 부분
                Book p = galriLio;

                // 레이아웃이 업데이트 필요한 것인지 확인
                // 배경과 페이지 레이아웃 확인

                String backgroundDirPath = StoragePaths.galrilioV2BackgroundPath;
                String layoutPath = StoragePaths.galrilioV2LayoutPath;
                String shadowPath = StoragePaths.galrilioV2ShadowPath;
                String resourceDirPath = StoragePaths.galrilioV2ResourcePath;
                String leftFileName;
                String rightFileName;
                File facingFile;

                // Any spread whose background or page file is missing locally marks the book as
                // needing an update; the scan stops at the first missing file.
                for (int i = 0; i < p.pageSpreads.size(); i++)
                {
                    PageSpread spread = p.pageSpreads.get(i);
                    leftFileName = spread.backgroundFile;
                    rightFileName = spread.pageFile;

                    facingFile = new File(PathUtil.resolve(backgroundDirPath, leftFileName));
                    if (!facingFile.exists())
                    {
                        needsUpdate = true;
                        break;
                    }

                    facingFile = new File(PathUtil.resolve(layoutPath, rightFileName));
                    if (!facingFile.exists())
                    {
                        needsUpdate = true;
                        break;
                    }
                }

                // Items in this download list must exist under the shadow path; one missing file
                // is enough to set needsUpdate.
                LayoutConfigLoader layoutLoader = new LayoutConfigLoader(GalriLioMakeProductActivity.this, p.version, "11");
                ItemList itemList = layoutLoader.downloadList;
                int stickerWant = itemList.items.size();
                for (int i = 0; i < stickerWant; i++)
                {
                    String sticker = itemList.items.get(i).label;
                    facingFile = new File(PathUtil.resolve(shadowPath, sticker));
                    if (!facingFile.exists())
                    {
                        needsUpdate = true;
                        break;
                    }
                }

                // Returns before any downloads, and onPostExecute opens the update screen instead
                // of the editor.
                if (needsUpdate)
                    return null;
            }

            AppUtils.getServerUrl(GalriLioMakeProductActivity.this);
            String decoDirPath = StoragePaths.galrilioV2DecoPath;
            PageRenderer.ensureDirectory(decoDirPath);

            // 장식들...
            totalCount = galriLio.bookData.coverItems.size();
            currentProgress = 0;
            doneCount = 0;
            String deco;
            // Decorations with an empty name are skipped, and files already on disk are not
            // downloaded again; each item still advances the counter.
            for (int i = 0; i < galriLio.bookData.coverItems.size(); i++)
            {
                deco = galriLio.bookData.coverItems.get(i).attrLabel;
                File decoFile = new File(PathUtil.resolve(decoDirPath, deco));
                if (!deco.equals("") && !decoFile.exists())
                {
                    String downloadUrl = PathUtil.resolve("https://cdn.photobook.example/download/probook_v2/deco/", deco);
                    DownloadAndMeasure.download(decoDirPath, deco, downloadUrl);
                }
                publishProgress(2, ++doneCount, totalCount);
                if (isCancelled())
                    return null;
            }

            PageRenderer.ensureDirectory(StoragePaths.textPath);
            File textFile = new File(StoragePaths.textXmlPath);
            if (!textFile.exists())
            {
                AppUtils.getServerUrl(GalriLioMakeProductActivity.this);
                AppUtils.downloadFile("https://cdn.photobook.example//download/textbox/horizontal_11pt.xml", StoragePaths.textXmlPath);
            }
            // The text settings file is counted as one more step after the decorations.
            publishProgress(2, ++doneCount, totalCount);

            // The page list is handed to the editor through the static GalriLioEditActivity.pages,
            // not through the intent; later loops read and change it there.
            GalriLioEditActivity.pages = galriLio.createPageViews(GalriLioMakeProductActivity.this, !fromCart);

            // 크롭 영역 찾아서 담아 놔야 함--!
            ConfigLoader tmpLoader = new ConfigLoader(GalriLioMakeProductActivity.this, galriLio.version);
            galriLio.pageItems = tmpLoader.coverCrops;

            AppUtils.getServerUrl(GalriLioMakeProductActivity.this);
            String backgroundDirPath = StoragePaths.galrilioV2BackgroundPath;
            String layoutPath = StoragePaths.galrilioV2LayoutPath;
            PageRenderer.ensureDirectory(backgroundDirPath);
            PageRenderer.ensureDirectory(layoutPath);
            String deficit;

            // 배경과 낱장들...
            currentProgress = 0;
            doneCount = 0;
            // The total counts one step per page plus each page's icon frames, frame icons,
            // overlay icons and images. For example, two pages with three icon frames and one
            // image each give 2 + 6 + 2 = 10.
            totalCount = GalriLioEditActivity.pages.size();
            for(int i = 0; i < GalriLioEditActivity.pages.size(); i++)
            {
                PageLayout layout = GalriLioEditActivity.pages.get(i);
                totalCount += layout.iconFrames.size();
                totalCount += layout.frameIcons.size();
                totalCount += layout.overlayIcons.size();
                totalCount += layout.images.size();
            }

            // For each page, its background is handled first, then the three icon lists and then
            // the images, each adding one to doneCount, so the final count reaches the total.
            for(int i = 0; i < GalriLioEditActivity.pages.size(); i++)
            {
                PageLayout layout = GalriLioEditActivity.pages.get(i);
                deficit = layout.getBackgroundFile();
                File facingFile = new File(PathUtil.resolve(backgroundDirPath, deficit));
                if (!facingFile.exists())
                {
                    String downloadUrl = PathUtil.resolve("https://cdn.photobook.example/download/probook_v2/background/", deficit);
                    DownloadAndMeasure.download(backgroundDirPath, deficit, downloadUrl);
                }
                // Cancellation is checked after each background and icon step; the image loop
                // below does not check it.
                publishProgress(1, ++doneCount, totalCount);
                if (isCancelled())
                    return null;

                for (int j = 0; j < layout.iconFrames.size(); j++)
                {
                    deficit = layout.iconFrames.get(j).iconFile;
                    File decoFile = new File(PathUtil.resolve(decoDirPath, deficit));
                    if (!decoFile.exists())
                    {
                        String downloadUrl = PathUtil.resolve("https://cdn.photobook.example/download/probook_v2/deco/", deficit);
                        DownloadAndMeasure.download(decoDirPath, deficit, downloadUrl);
                    }
                    publishProgress(2, ++doneCount, totalCount);
                    if (isCancelled())
                        return null;
                }

                for (int j = 0; j < layout.frameIcons.size(); j++)
                {
                    deficit = layout.frameIcons.get(j).iconFile;
                    File decoFile = new File(PathUtil.resolve(decoDirPath, deficit));
                    if (!decoFile.exists())
                    {
                        String downloadUrl = PathUtil.resolve("https://cdn.photobook.example/download/probook_v2/deco/", deficit);
                        DownloadAndMeasure.download(decoDirPath, deficit, downloadUrl);
                    }
                    publishProgress(2, ++doneCount, totalCount);
                    if (isCancelled())
                        return null;
                }

                for (int j = 0; j < layout.overlayIcons.size(); j++)
                {
                    deficit = layout.overlayIcons.get(j).iconFile;
                    File decoFile = new File(PathUtil.resolve(decoDirPath, deficit));
                    if (!decoFile.exists())
                    {
                        String downloadUrl = PathUtil.resolve("https://cdn.photobook.example/download/probook_v2/deco/", deficit);
                        DownloadAndMeasure.download(decoDirPath, deficit, downloadUrl);
                    }
                    publishProgress(3, ++doneCount, totalCount);
                    if (isCancelled())
                        return null;
                }

                for (int j = 0; j < layout.images.size(); j++)
                {
                    PageImage item = layout.images.get(j);
                    // Null entries, null names and empty names are counted as done without loading
                    // anything, so the progress total still adds up.
                    if(item == null)
                    {
                        publishProgress(4, ++doneCount, totalCount);
                        continue;
                    }

                    deficit = item.name;

                    if(deficit == null)
                    {
                        publishProgress(4, ++doneCount, totalCount);
                        continue;
                    }

                    if (deficit.isEmpty())
                    {
                        publishProgress(4, ++doneCount, totalCount);
                        continue;
                    }

                    // 이미지에서 검출된 영역을 레이아웃 크기에 맞춰 저장
                    Bitmap imgBitmap = AppUtils.loadBitmapRotated(item.name, 256, item.type2);
                    aa.Frame faceFrame = new aa.Frame(null);
                    int faceBitmapWidth = imgBitmap.getWidth();
                    int faceBitmapHeight = imgBitmap.getHeight();
                    faceFrame.bitmap = imgBitmap;
                    faceFrame.metadata.width = faceBitmapWidth;
                    faceFrame.metadata.height = faceBitmapHeight;
                    SparseArray<ca.Face> textBlocks = faceDetector.detect(faceFrame);

                    int explorerLayoutW = 0;
                    int explorerLayoutH = 0;
                    // When type2 is a multiple of 180, for example 0 or 180, the image's width and
                    // height are used as they are; for other values such as 90 they are swapped to
                    // match the loaded bitmap.
                    if((item.type2 % 180) == 0)
                    {
                        explorerLayoutW = item.imageWidth;
                        explorerLayoutH = item.imageHeight;
                    }
                    else
                    {
                        explorerLayoutW = item.imageHeight;
                        explorerLayoutH = item.imageWidth;
                    }

                    // Scale from bitmap pixels to image size, for example 2048 / 256 = 8, so a
                    // region at x = 10 becomes 80.
                    float ratio = (float)explorerLayoutW / (float)faceBitmapWidth;
                    if(textBlocks.size() > 0)
                    {
                        // Before regions are added, filter.left and filter.top are set to the full
                        // width and height. Negative scaled positions are clamped to 0; width and
                        // height are scaled but not clamped.
                        item.filter.left = explorerLayoutW;
                        item.filter.top = explorerLayoutH;
                        for (int k = 0; k < textBlocks.size(); k++)
                        {
                            ca.Face textBlock = textBlocks.valueAt(k);
                            float fLeft = textBlock.getPosition().x * ratio;
                            float fTop = textBlock.getPosition().y * ratio;
                            float fWidth = textBlock.width * ratio;
                            float fHeight = textBlock.height * ratio;

                            if(fLeft < 0)
                                fLeft = 0.0f;

                            if(fTop < 0)
                                fTop = 0.0f;

                            Bounds full = new Bounds(fLeft, fTop, fWidth, fHeight);
                            item.filter.items.add(full);
                        }
                        // The changed item is written back only when at least one region was
                        // found; otherwise the page keeps the item without regions.
                        layout.images.set(j, item);
                    }

                    publishProgress(4, ++doneCount, totalCount);
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread. Stage 0 shows the download message and every other stage shows
         * the making message, followed by "done/total".
         */
        @Override
        public void onProgressUpdate(Integer... progress)
        {
            String action;
            if(progress[0] == 0)
            {
                action = "SNS이미지를 다운받고 있습니다.";
            }
            else
            {
                action = "회원님만의 상품을 만들고 있습니다.";
            }

            String originalStatusText = "";
            originalStatusText = originalStatusText.concat(action);
            updateNameText.setText(originalStatusText.concat(" ").concat(String.valueOf(progress[1])).concat("/").concat(String.valueOf(progress[2])));
            // Integer percentage, for example 3 of 12 gives 25. A total of 0 leaves the target
            // unchanged instead of dividing by zero.
            if (progress[2] > 0)
                targetProgress = progress[1] * 100 / progress[2];
            progressHandler.sendEmptyMessage(0);
            // The watchdog compares this stage value along with networkState.
            stage = progress[0];
        }

        @Override
        public void onPostExecute(Void result)
        {
            // A cancelled build opens nothing; the retry or back path that cancelled it has
            // already chosen the next screen.
            if (isCancelled())
                return;
            
            // The watchdog is stopped before the update screen opens, and the result returns to
            // onActivityResult with request code 0.
            if(needsUpdate)
            {
                uiHandler.removeCallbacks(retryRunnable);
                retryFlag = false;
                Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioDesignUpdateActivity.class);
                intent.putExtra("fromcart", true);
                intent.putExtra("GalriLio", galriLio);
                startActivityForResult(intent, 0);
            }
            else
            {
                // The bar is set to 100 directly, because tickHandler stops re-posting once the
                // task finishes.
                loadingView.setProgress(100);
                Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioEditActivity.class);
                intent.putExtra("GalriLio", galriLio);

                // 장바구니에서 넘어왔는지의 여부를 전달한다.
                intent.putExtra("fromcart", fromCart);
                // Cover range, categories and grouped designs are sent as extras; the pages
                // themselves go through the static list set earlier.
                intent.putExtra("CoverRange", coverRange);
                intent.putExtra("Category", categories);
                intent.putExtra("DesignByCategory", designsByCategory);
                if(!fromCart)
                {
                    intent.putExtra("Layout", layout);
                }
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Filled by doInBackground and passed to the editor. designsByCategory holds one list for each
     * entry here, in the same order.
     */
    public ArrayList<BookInfo> categories = new ArrayList<>();
    public ArrayList<ArrayList<BookData>> designsByCategory = new ArrayList<>();

    public ArrayList<BookElement> coverRange;
    /**
     * Built in onCreate and used in the background for every non-empty page image.
     */
    public ca.FaceDetector faceDetector;

    /**
     * The watchdog is stopped and the task cancelled, so neither shows dialogs or opens screens
     * after the activity is gone.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        uiHandler.removeCallbacks(retryRunnable);
        retryFlag = false;
        if (makeTask != null)
            makeTask.cancel(true);
    }

    /**
     * Handles the update screen's result. On RESULT_OK the build restarts with needsUpdate cleared
     * and the watchdog re-armed the same way as in onCreate; any other result closes this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            case 0:
            {
                if(resultCode == RESULT_OK)
                {
                    needsUpdate = false;
                    makeTask = new ProductBuildTask();
                    makeTask.execute();
                    lastStage = -1;
                    lastNetworkState = -1;
                    retryFlag = true;
                    retryRunnable.run();
                }
                else
                {
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
            break;
        }
    }

    /**
     * Back does not close the screen at once: it asks for confirmation first, then cancels the
     * build, returns to design selection and clears bookmarks.
     */
    @Override
    public void onBackPressed()
    {
        Dialog confirmDialog = new LabeledConfirmDialog(this,"상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?","예","아니오");
        confirmDialog.show();
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                LabeledConfirmDialog confirmDialog = (LabeledConfirmDialog)dialog;
                // The dismissed dialog is cast back to read its confirmed flag; a refusal leaves
                // the build running.
                if (confirmDialog.confirmed)
                {
                    Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioDesignSelectActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    makeTask.cancel(true);
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }

}
