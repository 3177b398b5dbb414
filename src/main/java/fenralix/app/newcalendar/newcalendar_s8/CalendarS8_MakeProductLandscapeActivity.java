/*
 * Turns a calendar project into an editable product and then opens the portrait or landscape
 * editor. A background task downloads the user's photos, filters categories and designs for the
 * calendar's card type, fetches missing grid, background and icon files, builds the pages, and
 * records detected face boxes in each photo. When opened from the cart, the task first checks that
 * every page's files exist and goes to the design update screen if any is missing. Task progress
 * drives a smoothed loading bar, and a repeating watchdog compares progress snapshots every 50
 * seconds, offering a retry or an exit when nothing has moved.
 */
package fenralix.app.newcalendar.newcalendar_s8;

import gif.GifLoader;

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

import common.LayoutInfo;
import util.PathUtil;

import facedetect.FaceDetector;
import facedetect.TextBlock;

import vision.Frame;

import app.calendar.BackPressListener;
import app.calendar.CalendarLoader;

import app.calendar.ui.CalendarProject;
import app.calendar.ui.LayoutItem;
import app.calendar.ui.PhotoEdit;

import app.network.StringUtils;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LabeledConfirmDialog;

import app.model.Bounds;
import app.model.BookmarkStore;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.newcalendar.CalendarEditActivity;
import fenralix.app.newcalendar.CalendarEditLandscapeActivity;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.newcalendar.CalendarTheme;
import fenralix.app.widgets.LoadingView;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the project, download lists and progress counters shared between the UI thread, the
 * watchdog runnable and the inner background task.
 */
public class CalendarS8_MakeProductLandscapeActivity extends FenralixBaseActivity {
    /**
     * Passed as both animation resources to overridePendingTransition on every screen change here.
     */
    public static final int DEFAULT_FLAG = 0;
    // Fields
    public boolean fromCart = false;
    /**
     * Snapshot of progressCount taken at the previous watchdog run; -1 means no snapshot yet, so
     * the next run cannot prompt.
     */
    public int lastProgressCount;
    /**
     * Snapshot of progressStep from the previous watchdog run, reset to -1 together with
     * lastProgressCount.
     */
    public int lastProgressStep;
    /**
     * Remote photo URLs, matched by index with filePathList; both arrive as intent extras only
     * when not coming from the cart.
     */
    public ArrayList<String> urlList = new ArrayList<>();
    public ArrayList<String> filePathList = new ArrayList<>();
    /**
     * Categories whose calType matches the card type, filled by the background task and passed on
     * to the editor.
     */
    public ArrayList<LayoutItem> categories = new ArrayList<>();
    /**
     * Kept parallel to categories: entry i holds the designs for categories.get(i).
     */
    public ArrayList<ArrayList<CalendarTheme>> designsByCategory = new ArrayList<>();
    public CalendarProject calendar;
    public LayoutInfo layout;
    /**
     * Set by the background task when a cart project has a missing file, which makes onPostExecute
     * open the design update screen instead of the editor.
     */
    public boolean needsUpdate = false;
    /**
     * Latest displayed progress percentage, written by progressHandler and read by the watchdog.
     */
    public int progressCount;
    /**
     * Current phase code from the latest progress update: 0 photos, 1 backgrounds, 2 grid or
     * overlay icons, 3 icons, 4 face detection.
     */
    public int progressStep;
    public Handler handler;
    public FaceDetector faceDetector;
    /**
     * Gates re-posting of pollRunnable; clearing it stops the loop after the current run.
     */
    public Boolean isPolling = false;
    /**
     * Watchdog interval in milliseconds, so a stall is only reported after 50 seconds without any
     * change.
     */
    public int pollDelayMillis = 50000;

    public LoadingView loadingView;
    public TextView updateNameText;
    public GifImageView gifImage;
    public ImageView closeButton;
    /**
     * Current download task; replaced on retry and cancelled on leaving, so a cancelled task's
     * onPostExecute does nothing.
     */
    public DownloadTask loadTask;

    // 진행 상태가 직전 확인 이후 변하지 않았으면 재시도 여부를 묻는다
    public Runnable pollRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    // A stall means both the phase and the percentage equal the previous snapshot;
                    // with snapshots at -1 this cannot match on the first run.
                    if (lastProgressStep == progressStep && progressCount == lastProgressCount) {
                        LabeledConfirmDialog dialog = new LabeledConfirmDialog(CalendarS8_MakeProductLandscapeActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                        dialog.show();
                        // Polling stops while the dialog is open; because isPolling is false, the
                        // finally block below does not re-post.
                        handler.removeCallbacks(pollRunnable); // 폴링 일시 정지
                        isPolling = false;                   // 상태값 false
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // The dialog's confirmed flag is read only after dismissal, when
                                // the user's choice is known.
                                if (dialog.confirmed) {
                                    CalendarS8_MakeProductLandscapeActivity.this.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run(){
                                            // A still-running task is cancelled before a fresh one
                                            // starts so two tasks never write the shared lists and
                                            // counters at once.
                                            if (loadTask != null && !(loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                                                loadTask.cancel(true);
                                            }
                                            loadTask = new DownloadTask();
                                            // Retries run on the thread pool executor, while the
                                            // first task in onCreate uses the default execute.
                                            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            // Snapshots go back to -1 so the immediate run below
                                            // records fresh values instead of prompting again.
                                            lastProgressStep = -1;
                                            lastProgressCount = -1;
                                            isPolling = true;
                                            pollRunnable.run();

                                        }});
                                } else {
                                    // Declining the retry cancels the task and leaves for the cart
                                    // or the design selection, depending on where the user came
                                    // from.
                                    if (loadTask != null) {
                                        loadTask.cancel(true);
                                    }
                                    if (fromCart){
                                        Intent intent = new Intent(CalendarS8_MakeProductLandscapeActivity.this, CartActivity.class);
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(DEFAULT_FLAG, DEFAULT_FLAG);
                                    }
                                    else {
                                        Intent intent = new Intent(CalendarS8_MakeProductLandscapeActivity.this, CalendarS8_DesignSelectActivity.class);
                                        intent.putExtra("Product", calendar.cardType);
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(DEFAULT_FLAG, DEFAULT_FLAG);
                                        // Clearing the shared bookmark store happens only on the
                                        // route back to design selection.
                                        BookmarkStore.bookmarks.clear();
                                    }
                                }
                            }
                        });
                    }

                    // The snapshot is taken after the comparison, so the next run compares against
                    // the values seen now.
                    lastProgressStep = progressStep;
                    lastProgressCount = progressCount;

                }finally {
                    // Re-posting in finally keeps the loop alive even if the check above throws,
                    // as long as polling is still enabled.
                    if (isPolling) {
                        handler.postDelayed(this, pollDelayMillis);
                    }
                }
            }
        };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the watchdog and cancelling the task keeps neither from opening dialogs or
        // screens once the activity is gone.
        handler.removeCallbacks(pollRunnable);
        isPolling = false;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The project is needed on both routes; it is read first because the background choice
        // below uses its cardType.
        this.calendar = (CalendarProject) getIntent().getSerializableExtra("Calendar");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);
        boolean fromCart = getIntent().getBooleanExtra("fromcart", false);
        this.fromCart = fromCart;
        // Only a new product carries a layout and photo lists; a cart project keeps its own data,
        // and the lists stay empty.
        if (!this.fromCart) {
            this.layout = (LayoutInfo) getIntent().getSerializableExtra("Layout");
            this.urlList = (ArrayList) getIntent().getSerializableExtra("Url_List");
            this.filePathList = (ArrayList) getIntent().getSerializableExtra("File_Path");
        }
        // Portrait card types get one background resource and every other orientation name gets
        // the other.
        if (PageRenderer.orientationName(this.calendar.cardType).equals("portrait")) {
            findViewById(R.id.layoutTotal).setBackgroundResource(R.drawable.design_update_background);
        } else {
            findViewById(R.id.layoutTotal).setBackgroundResource(R.drawable.make_product_background);
        }

        this.updateNameText = findViewById(R.id.txtUpdateName);
        this.loadingView = findViewById(R.id.loadingView);
        this.gifImage = findViewById(R.id.gifDownloadImage);
        this.closeButton = findViewById(R.id.imClose);
        GifLoader.load(this.gifImage, this, "gif/upload_icon.gif");
        // The close icon reuses a back-press listener, with 0 as its second argument.
        this.closeButton.setOnClickListener(new BackPressListener(this, 0));

        // Builds the face detector used on photos in the background task, with tracking disabled,
        // landmark type 0 and mode 1.
        FaceDetector.Builder builder = new FaceDetector.Builder(this);
        builder.trackingEnabled = false;
        builder.setLandmarkType(0);
        builder.setMode(1);
        this.faceDetector = builder.build();

        this.loadTask = new DownloadTask();
        // The task is started before the watchdog so the first poll already sees its progress
        // fields.
        this.loadTask.execute();
        // Resetting snapshots to -1 prevents the first poll from reporting a stall before any
        // progress exists.
        lastProgressStep = -1;
        lastProgressCount = -1;
        isPolling = true;
        // The handler must exist before pollRunnable.run, because its finally block posts the next
        // run on it.
        handler = new Handler();
        isPolling = true;
        // Runs the first check synchronously on the UI thread, which only records snapshots and
        // schedules the next run.
        pollRunnable.run();

    }

    @Override
    public void onBackPressed() {
        // Backing out always asks for confirmation, and nothing happens unless the user agrees.
        LabeledConfirmDialog dialog = new LabeledConfirmDialog(this, "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The dismissed interface is cast back to read the confirmation flag set when the
                // user clicks yes.
                boolean confirmed = ((LabeledConfirmDialog)dialogInterface).confirmed; // 사용자의 "예" 클릭
                if (confirmed){
                    if (loadTask != null) {
                        // Cancelling the task keeps its onPostExecute from opening the editor
                        // after the user has left.
                        loadTask.cancel(true);
                    }
                    Intent intent = new Intent(CalendarS8_MakeProductLandscapeActivity.this, CalendarS8_DesignSelectActivity.class);
                    intent.putExtra("Product", CalendarS8_MakeProductLandscapeActivity.this.calendar.cardType);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(DEFAULT_FLAG, DEFAULT_FLAG);
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }

    /**
     * Produces the product in doInBackground, reports progress as [phase, done, total] arrays, and
     * picks the next screen in onPostExecute.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Number of photos to download in the first phase, taken from filePathList.
         */
        public int totalFiles = 0;
        /**
         * Items finished in the current phase; reset to 0 at the start of each phase and
         * pre-incremented before every publish.
         */
        public int downloadedCount = 0;
        /**
         * Displayed percentage, stepped toward maxProgress by delayHandler and reset to 0 when a
         * phase starts.
         */
        public int currentProgress = 0;
        /**
         * Target percentage computed from the latest progress update.
         */
        public int maxProgress = 0;

        // 표시 진행률을 목표값까지 10ms 간격으로 1씩 올린다
        public final Handler delayHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Moving one point per tick animates the bar instead of jumping, e.g. a target of
                // 25 from 0 takes 25 ticks, roughly a quarter second.
                if (currentProgress < maxProgress) {
                    currentProgress++;
                    progressHandler.sendEmptyMessage(0);
                }
                // The tick loop keeps rescheduling itself until the task is cancelled or finished,
                // even while the bar has already reached its target.
                if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED) {
                    delayHandler.sendEmptyMessageDelayed(0, 10);
                }
                return true;
            }
        });

        /**
         * Applies currentProgress to the loading view on the UI thread and mirrors it into
         * progressCount for the watchdog.
         */
        public final Handler progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    getActivity().loadingView.setProgress(currentProgress);
                    getActivity().progressCount = currentProgress;
                }
                return true;
            }
        });

        @Override
        public void onPostExecute(Void result) {
           // A cancelled task navigates nowhere, because a retry task or a back navigation has
           // taken over.
           if (!isCancelled()){
               Intent intent;
               // A cart project with missing files goes to the design update screen, marked as
               // coming from the cart.
               if (needsUpdate) {
                   intent = new Intent(CalendarS8_MakeProductLandscapeActivity.this, CalendarS8_DesignUpdateActivity.class);
                   intent.putExtra("fromcart",true);
                   intent.putExtra("Calendar", calendar);
               } else {
                   // The bar is forced to 100 before leaving, as the smoothing may not have caught
                   // up.
                   loadingView.setProgress(100);
                   // The editor class follows the card type's orientation name, portrait or any
                   // other.
                   if(PageRenderer.orientationName(calendar.cardType).equals("portrait")) {
                       intent = new Intent(CalendarS8_MakeProductLandscapeActivity.this, CalendarEditActivity.class);
                   }else{
                       intent = new Intent(CalendarS8_MakeProductLandscapeActivity.this, CalendarEditLandscapeActivity.class);
                   }
                   intent.putExtra("Calendar", calendar);
                   intent.putExtra("fromcart", fromCart);
                   intent.putExtra("Category", categories);
                   intent.putExtra("DesignByCategory",designsByCategory);
                   // The layout extra is only added for new products, since a cart project never
                   // received one.
                   if (!fromCart) {
                       intent.putExtra("Layout", layout);
                   }
               }
               startActivity(intent);
               finish();
               overridePendingTransition(DEFAULT_FLAG, DEFAULT_FLAG);
           }
        }

        @Override
        public void onProgressUpdate(Integer[] values) {
            // Phase 0 shows the photo download caption; every later phase shows the product
            // building caption.
            String progressText = values[0] != 0 ? "회원님만의 상품을 만들고 있습니다." : "SNS이미지를 다운받고 있습니다.";
            // Integer percent of done over total, e.g. 3 of 12 gives 300 / 12 = 25; totals are
            // never zero because updates are only published inside non-empty loops.
            maxProgress = values[1] * 100 / values[2];
            // Shows the caption followed by "done/" and the total in the name text view.
            com.google.firebase.ProgressCaption.showWithTotal(StringUtils.newBuilder(progressText, " ").append(values[1]).append("/"), values[2], updateNameText);
            progressHandler.sendEmptyMessage(0);
            // Recording the phase lets the watchdog treat a change of phase as progress even if
            // the percentage repeats.
            CalendarS8_MakeProductLandscapeActivity.this.progressStep = values[0];
        }

        @Override
        public Void doInBackground(Void... params) {
            // Starts the smoothing ticks; the handler belongs to the UI thread, so ticks run there
            // while this method works.
            delayHandler.sendEmptyMessageDelayed(0,3);
            if (!fromCart) {
                // Photos are fetched only when URLs exist, and the loop counts by filePathList, so
                // both lists must have the same length.
                if (urlList.size() > 0) {
                    totalFiles = filePathList.size();
                    currentProgress = 0;
                    downloadedCount = 0;
                    for (int i = 0; i < totalFiles; i++) {
                        // Progress is published before each download, so the first file already
                        // shows 1 of N.
                        publishProgress(new Integer[]{0, ++downloadedCount, totalFiles});
                        // Checking cancellation before each file lets a retry or back press stop
                        // the loop between downloads.
                        if (isCancelled()) {
                            return null;
                        }
                        AppUtils.downloadToFile(urlList.get(i), filePathList.get(i));
                    }
                }
            }
            // The loader supplies all categories and products; both result lists are cleared
            // first, so a rerun does not append duplicates.
            CalendarLoader db = new CalendarLoader(CalendarS8_MakeProductLandscapeActivity.this);
            designsByCategory.clear();
            categories.clear();
            for (LayoutItem item : db.categories){
                // A category is kept when its calType contains the lookup name for this card type.
                if (item.calType.contains(PageRenderer.lookupName(calendar.cardType))) {
                    categories.add(item);
                }
            }
            for (LayoutItem category : categories) {
                ArrayList<CalendarTheme> designs = new ArrayList<>();
                for (CalendarTheme pageTemplate : db.products) {
                    // A design belongs to a category when its previewFile equals the category name
                    // and its colorName contains the card type's lookup name.
                    if (category.name.equals(pageTemplate.previewFile) && pageTemplate.colorName.contains(PageRenderer.lookupName(calendar.cardType))) {
                        for (CalendarTheme.CalendarThemeLayer layer : pageTemplate.layers) {
                            // The paper size code is indexed by cardType minus 21, e.g. cardType
                            // 23 reads index 2; a matching layer's value becomes the design's
                            // fontName.
                            if (StoragePaths.wrappedPaperSizeCodes[CalendarS8_MakeProductLandscapeActivity.this.calendar.cardType - 21].equals(layer.key)) {
                                pageTemplate.fontName = layer.value;
                            }
                        }
                        designs.add(pageTemplate);
                    }
                }
                designsByCategory.add(designs);
            }
            // For a cart project, every page needs its background and layout files, and its grid
            // file unless the tag is empty.
            if (fromCart) {
                String bgDir = StoragePaths.calendarBackgroundPath;
                String layoutDir = StoragePaths.calendarLayoutPath;
                String gridDir = StoragePaths.calendarGridPath;
                for (int i = 0; i < calendar.pages.size(); i++) {
                    String caption = calendar.pages.get(i).caption;
                    if (new File(PathUtil.join(bgDir, caption)).exists()) {
                        String frameName = calendar.pages.get(i).frameName;
                        if (new File(PathUtil.join(layoutDir, frameName)).exists()) {
                            String tag = calendar.pages.get(i).tag;
                            if (tag.isEmpty() || new File(PathUtil.join(gridDir, tag)).exists()) {
                                // All required files exist, so this page passes and the next one
                                // is checked.
                                continue;
                            }
                        }
                    }
                    // Any missing file marks the project for update and stops the scan at the
                    // first failing page.
                    needsUpdate = true;
                    break;
                }
                if (needsUpdate){
                    // Returning early skips all downloads, and onPostExecute sees needsUpdate.
                    return null;
                }
            }

            String gridDir = StoragePaths.calendarGridPath;
            PageRenderer.ensureDirectory(gridDir);
            // Grid phase: one progress step per settings page, whether or not a file had to be
            // downloaded.
            int totalGridFiles = calendar.settings.pages.size();
            currentProgress = 0;
            downloadedCount = 0;
            for (int i = 0; i < calendar.settings.pages.size(); i++) {
                String fileName = calendar.settings.pages.get(i).previewFile;  // the design page's grid file (grid_xml), which the pages read from the grid folder
                File file = new File(PathUtil.join(gridDir, fileName));
                // Empty names are skipped, and existing files are not downloaded again.
                if (!fileName.equals("") && !file.exists()) {
                    AppUtils.getServerUrl(CalendarS8_MakeProductLandscapeActivity.this);
                    DownloadAndMeasure.download(gridDir, fileName, "https://downloads.example/download/calendar_s9/grid/" + fileName);
                }
                Integer[] xes2 = new Integer[3];
                xes2[0] = 2;
                downloadedCount++;
                xes2[1] = downloadedCount;
                xes2[2] = totalGridFiles;
                publishProgress(xes2);
            }
            
            // The built pages are stored in the landscape editor's static list, which the loops
            // below update in place and the editor reads.
            CalendarEditLandscapeActivity.pages = calendar.buildPages(CalendarS8_MakeProductLandscapeActivity.this, !fromCart);

            String bgDirectory = StoragePaths.calendarBackgroundPath;
            String layoutDirectory = StoragePaths.calendarLayoutPath;
            String iconDir = StoragePaths.calendarIconPath;
            PageRenderer.ensureDirectory(bgDirectory);
            PageRenderer.ensureDirectory(layoutDirectory);
            PageRenderer.ensureDirectory(iconDir);
            currentProgress = 0;
            downloadedCount = 0;
            // Total work counts one background per page plus every overlay icon, icon and photo,
            // e.g. 12 pages with 2, 1 and 3 of each give 12 + 72 = 84 steps.
            int totalWork = CalendarEditLandscapeActivity.pages.size();
            for (int i = 0; i < CalendarEditLandscapeActivity.pages.size(); i++) {
                CalendarPage page = CalendarEditLandscapeActivity.pages.get(i);
                totalWork += (page.overlayIcons.size()) + (page.icons.size()) + (page.photos.size());
            }

            for (int i = 0; i < CalendarEditLandscapeActivity.pages.size(); i++) {
                CalendarPage page = CalendarEditLandscapeActivity.pages.get(i);
                // Each page's background is downloaded only when missing, and the step is counted
                // either way.
                String backgroundName = page.getBackgroundFilename();
                if (!new File(PathUtil.join(bgDirectory, backgroundName)).exists()) {
                    AppUtils.getServerUrl(CalendarS8_MakeProductLandscapeActivity.this);
                    DownloadAndMeasure.download(bgDirectory, backgroundName, "https://downloads.example/download/calendar_s9/background/" + backgroundName);
                }
                publishProgress(new Integer[]{1, ++downloadedCount, totalWork});
                for (int j = 0; j < page.overlayIcons.size(); j++) {
                    String name = page.overlayIcons.get(j).fileName;
                    if (!new File(PathUtil.join(iconDir, name)).exists()) {
                        AppUtils.getServerUrl(CalendarS8_MakeProductLandscapeActivity.this);
                        DownloadAndMeasure.download(iconDir, name, "https://downloads.example/download/calendar_s9/icon/" + name);
                    }
                    publishProgress(new Integer[]{2, ++downloadedCount, totalWork});
                }
                for (int j = 0; j < page.icons.size(); j++) {
                    String name2 = page.icons.get(j).fileName;
                    // Page icons are looked up and stored in the grid folder, not the icon folder.
                    if (!new File(PathUtil.join(gridDir, name2)).exists()) {
                        AppUtils.getServerUrl(CalendarS8_MakeProductLandscapeActivity.this);
                        DownloadAndMeasure.download(gridDir, name2, "https://downloads.example/download/calendar_s9/grid/" + name2);
                    }
                    publishProgress(new Integer[]{3, ++downloadedCount, totalWork});
                }
                for (int j = 0; j < page.photos.size(); j++) {
                    PhotoEdit photoEdit = page.photos.get(j);
                    // Empty photo slots still count as finished steps so the total can be reached.
                    if (photoEdit == null) {
                        publishProgress(new Integer[]{4, ++downloadedCount, totalWork});
                    } else if (photoEdit.filePath == null) {
                        publishProgress(new Integer[]{ 4, ++downloadedCount, totalWork });
                    } else if (photoEdit.filePath.isEmpty()) {
                        publishProgress(new Integer[]{ 4, ++downloadedCount, totalWork });
                    } else {
                        // Detection runs on a rotated bitmap loaded at size 512, and its boxes are
                        // mapped back to full image size below.
                        Bitmap detectionBm = AppUtils.loadBitmapRotated(photoEdit.filePath, 512, photoEdit.exifRotation);
                        if (detectionBm != null) {
                            Frame aaaFrameImage = new Frame(null);
                            int srcW = detectionBm.getWidth();
                            int srcH = detectionBm.getHeight();
                            aaaFrameImage.bitmap = detectionBm;
                            aaaFrameImage.metadata.width = srcW;
                            aaaFrameImage.metadata.height = srcH;
                            SparseArray<TextBlock> items = CalendarS8_MakeProductLandscapeActivity.this.faceDetector.detect(aaaFrameImage);
                            // With a 90 or 270 degree EXIF rotation the stored width and height
                            // are swapped to match the upright image.
                            int actualW = (photoEdit.exifRotation % 180 == 0) ? photoEdit.imageWidth : photoEdit.imageHeight;
                            int actualH = (photoEdit.exifRotation % 180 == 0) ? photoEdit.imageHeight : photoEdit.imageWidth;
                            float scale;
                            float originX;
                            float originY;

                            // The factor from detection pixels to full image pixels, e.g. actual
                            // width 4000 over bitmap width 500 gives 8, so a face at x 30 maps to
                            // 240.
                            float scale2 = ((float) actualW) / ((float) detectionBm.getWidth());
                            scale = scale2;

                            // Photos without detections keep their history untouched; with
                            // detections, the reference size is stored first.
                            if (items.size() > 0) {
                                photoEdit.history.left = actualW;
                                photoEdit.history.top = actualH;

                                for (int k = 0; k < items.size(); k++) {
                                    TextBlock textBlock = items.valueAt(k);
                                    originX = textBlock.getOrigin().x * scale;
                                    originY = textBlock.getOrigin().y * scale;
                                    // Origins are clamped to zero because a face partly outside
                                    // the frame can report a negative origin.
                                    if (originX < 0.0f) {
                                        originX = 0.0f;
                                    }
                                    if (originY < 0.0f) {
                                        originY = 0.0f;
                                    }
                                    // Each face box is stored in full image pixels, with width and
                                    // height scaled by the same factor as the origin.
                                    photoEdit.history.items.add(new Bounds(originX, originY, (textBlock.width) * scale, (textBlock.height) * scale));

                                }

                                page.photos.set(j, photoEdit);
                            }
                            publishProgress(new Integer[]{4, ++downloadedCount, totalWork});
                        }
                    }
                }

                // Only S8 template projects set showControls, on when highlight is above 0 and off
                // otherwise.
                if(calendar.templateCode != null && calendar.templateCode.equals("S8")) {
                    page.showControls = calendar.highlight > 0; // 0이면 off 1이면 on
                }
                // Writes the updated page back into the shared static list.
                CalendarEditLandscapeActivity.pages.set(i, page);
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            CalendarS8_MakeProductLandscapeActivity.this.loadingView.setMaxAndProgress(100, 0);
        }

        /**
         * Lets the handler callbacks reach the enclosing activity's views and fields.
         */
        final CalendarS8_MakeProductLandscapeActivity getActivity() {
            return CalendarS8_MakeProductLandscapeActivity.this;
        }
    }
}
