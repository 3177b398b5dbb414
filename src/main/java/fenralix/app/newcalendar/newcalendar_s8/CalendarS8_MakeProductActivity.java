/*
 * Prepares a calendar project for editing and then opens the matching editor screen. A background
 * task can download source photos, then keep only the categories and designs that match the
 * project's card type. For cart orders it checks that saved files exist. It then downloads grid,
 * background and icon files, builds the editor pages and records face regions found in each photo.
 * The task publishes (stage, done, total) triples. These set a target percentage that two
 * main-thread handlers approach one point per tick. A watchdog compares stage and progress across
 * fixed intervals and offers a retry when both have stopped moving.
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
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.calendar.CalendarLoader;
import app.calendar.ui.CalendarProject;
import app.calendar.ui.LayoutItem;
import app.calendar.ui.PhotoEdit;
import app.design.BackButtonClickListener;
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

import vision.Face;
import vision.FaceDetector;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.newcalendar.CalendarEditActivity;
import fenralix.app.newcalendar.CalendarEditLandscapeActivity;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.newcalendar.CalendarTheme;
import fenralix.app.widgets.LoadingView;

public class CalendarS8_MakeProductActivity extends FenralixBaseActivity {

    public TextView titleView;
    public LoadingView loadingView;
    public GifImageView gifView;
    public ImageView closeButton;

    /**
     * Read from the "fromcart" extra. It decides whether photos are downloaded, whether saved cart
     * files are checked, and which screen a cancel returns to.
     */
    public boolean fromCart = false;

    // 주문상세 : 주문에 설정된 스티커 등을 다운로드 하기 위함 : URL
    public ArrayList<String> urlList = new ArrayList<>();
    /**
     * Parallel to urlList: the file at index i is saved to filePathList.get(i). The download loop
     * counts over this list, so urlList must be at least as long.
     */
    public ArrayList<String> filePathList = new ArrayList<>();

    /**
     * Refilled by the task with the loader's categories whose calType contains the project's type
     * name. Passed on as "Category".
     */
    public ArrayList<LayoutItem> categories = new ArrayList<>();
    /**
     * Holds one design list for each entry of categories, in the same index order. Passed on as
     * "DesignByCategory".
     */
    public ArrayList<ArrayList<CalendarTheme>> designsByCategory = new ArrayList<>();



    public CalendarProject project;
    public LayoutInfo layoutInfo;

    /**
     * Set when a cart-restored page points to a missing file. onPostExecute then opens the design
     * update screen instead of the editor.
     */
    public boolean cartIncomplete = false;

    public ProductTask task;
    /**
     * While true, the watchdog reposts itself from its finally block. It is cleared when the stall
     * dialog opens or the activity is destroyed.
     */
    public Boolean running = false;
    public Handler handler;
    public static final int DEFAULT_STAGE = 0;
    /**
     * The stage code of the latest progress update: 0 photos, 1 backgrounds, 2 grids and overlay
     * icons, 3 icons, 4 face detection.
     */
    public int stage = DEFAULT_STAGE;
    /**
     * Snapshot taken at the watchdog's previous run. It is set to -1 before a fresh start so the
     * first comparison cannot match.
     */
    public int lastStage;
    /**
     * Mirrors the animated percentage that progressHandler last drew.
     */
    public int progress;
    public int lastProgress;
    /**
     * Milliseconds between watchdog checks, so 50 seconds. A stall is reported only when neither
     * stage nor progress changed over a whole interval.
     */
    public int retryDelay = 50000;
    // 진행이 멈춰 있으면 재시도 여부를 묻는 감시 작업
    public Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Just after a start or retry the snapshot is -1, so this check passes over once.
                if (lastStage == stage && progress == lastProgress) {
                    String message = "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?";
                    final LabeledConfirmDialog dialog = new LabeledConfirmDialog(
                            CalendarS8_MakeProductActivity.this,
                            message,
                            "예",
                            "아니오");
                    dialog.show();
                    // Dropping pending posts and clearing running keeps the finally block from
                    // rescheduling, so only one stall dialog can be open at a time.
                    handler.removeCallbacks(retryRunnable);
                    running = false;


                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // confirmed is true for the "yes" button. Any other dismissal takes
                            // the cancel branch.
                            if (dialog.confirmed == true) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 복구.
                                        if (task != null &&
                                                task.getStatus() != AsyncTask.Status.FINISHED) {
                                            // The old task is cancelled first because both
                                            // instances would otherwise write the shared category
                                            // lists and editor pages.
                                            task.cancel(true);
                                        }
                                        task = new ProductTask();
                                        // The thread pool lets the new task start without waiting
                                        // behind a cancelled task that may still be inside
                                        // doInBackground on the default serial executor.
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                        // Resetting the snapshot keeps the restarted watchdog from
                                        // reporting a stall at once.
                                        lastStage = -1;
                                        lastProgress = -1;
                                        running = true;
                                        // Calling run directly performs a check now, which passes
                                        // because of the reset, and its finally block schedules
                                        // the next check.
                                        retryRunnable.run();
                                    }
                                });
                            } else {
                                // 취소
                                if (task != null) {
                                    task.cancel(true);
                                }
                                // Declining abandons the build and returns to the cart or to
                                // design selection without this activity.
                                if (fromCart) {
                                    //카트로 되돌림
                                    Intent intent = new Intent(CalendarS8_MakeProductActivity.this,
                                            CartActivity.class);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0,0);

                                } else {
                                    // 디자인 선택으로 이동.
                                    Intent intent2 = new Intent(CalendarS8_MakeProductActivity.this,
                                            CalendarS8_DesignSelectActivity.class);
                                    // Design selection receives the card type under "Product".
                                    intent2.putExtra("Product", project.cardType);
                                    startActivity(intent2);
                                    finish();
                                    overridePendingTransition(0,0);
                                    // Clears the shared bookmark cache when leaving for design
                                    // selection.
                                    BookmarkStore.bookmarks.clear();
                                }
                            }
                        }
                    });
                }
                // Stores the values the next run compares against.
                lastStage = stage;
                lastProgress = progress;
            } finally {
                // In finally, so the next check is still scheduled if building the dialog throws.
                if (running) {
                    handler.postDelayed(retryRunnable, retryDelay);
                }
            }
        }
    };


    public FaceDetector detector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 전달받은 프로젝트 : 이제 가지고 만듭니다. Key Name : "Calendar"
        project = (CalendarProject) getIntent().getSerializableExtra("Calendar");

        // 타이틀바 날림
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background leaves only the layout's drawable visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.new_design_make_newcalendar);

        // 장바구니에서 진입 :그 외는 DesignSelect에서 넘어옴

        fromCart = getIntent().getBooleanExtra("fromcart", false);
        // Only non-cart entry carries these extras. From the cart, layoutInfo stays null and both
        // lists stay empty.
        if (!fromCart) {
            layoutInfo = (LayoutInfo) getIntent().getSerializableExtra("Layout");
            urlList = (ArrayList<String>) getIntent().getSerializableExtra("Url_List");
            filePathList = (ArrayList<String>) getIntent().getSerializableExtra("File_Path");
        }


        // The orientation name picks the background drawable: portrait uses one, every other value
        // uses the other.
        final String direction = PageRenderer.orientationName(project.cardType);
        View wholeView = direction.equals("portrait") ? findViewById(R.id.layoutTotal)
                : findViewById(R.id.layoutTotal);
        int layoutId = direction.equals("portrait") ? R.drawable.design_update_background
                : R.drawable.make_product_background;
        wholeView.setBackgroundResource(layoutId);

        titleView = findViewById(R.id.txtUpdateName);

        loadingView = findViewById(R.id.loadingView);

        gifView = findViewById(R.id.gifDownloadImage);
        closeButton = findViewById(R.id.imClose);

        GifLoader.load(gifView, this, "gif/upload_icon.gif");

        closeButton.setOnClickListener(new BackButtonClickListener(this,1));


        // 얼굴 감지기 준비
        FaceDetector.Builder faceBuilder = new FaceDetector.Builder(this);
        // The detector is built once here and reused for every photo the task processes.
        faceBuilder.trackingEnabled = false;
        faceBuilder.setMode(0);
        faceBuilder.setLandmarkType(1);

        detector = faceBuilder.build();


        // The first run uses the default executor, while a retry uses the thread pool.
        task = new ProductTask();
        task.execute();

        // Starts the watchdog. handler must be created before run() because run's finally block
        // posts to it.
        lastStage = -1;
        lastProgress = -1;
        running = true;
        handler = new Handler();
        running = true;
        retryRunnable.run();
    }

    @Override
    public void onDestroy() {
        // Stops the watchdog and cancels the task. For a cancelled AsyncTask onPostExecute is not
        // called, so no further navigation happens.
        super.onDestroy();
        handler.removeCallbacks(retryRunnable);
        running = false;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Runs the whole preparation off the main thread. Its progress fields are read by two handlers
     * created with the task, which is always built on the main thread, so both handlers run there.
     */
    public class ProductTask extends AsyncTask<Void, Integer, Void> {

        /**
         * done counts finished steps of the current phase and is reset to 0 at each phase start.
         */
        public int total = 0;
        public int done = 0;

        /**
         * shown is the percentage currently drawn, and target is the percentage from the latest
         * update. shown climbs toward target one point per tick.
         */
        public int shown = 0;
        public int target = 0;

        @Override
        public void onPreExecute() {
            // The bar runs from 0 to 100, matching the percentages computed in onProgressUpdate.
            loadingView.setMaxAndProgress(100, 0);
        }

        @Override
        public Void doInBackground(Void... v) {
            // Starts the progress animation loop, which reposts itself every 10 ms until the task ends.
            tickHandler.sendEmptyMessageDelayed(0, 3);

            // 장바구니 주문 아닐때 원본포토 다운로드받음 :
            if (!fromCart) {
                // Downloads run only when there are URLs, and the count comes from filePathList.
                if (urlList.size() > 0) {
                    total = filePathList.size();
                    shown = 0;
                    done = 0;
                    for (int i = 0; i < total; ++i) {
                        // Progress is published before each download, so the first file shows as 1
                        // of total. With 4 files it shows 25% while the first is still loading.
                        this.publishProgress(0, ++done, total);
                        // Within this loop cancellation is checked only here, once per file.
                        if (isCancelled()) {
                            return null;
                        }

                        String url = urlList.get(i);
                        String path = filePathList.get(i);
                        AppUtils.downloadToFile(url, path);
                    }
                }
            }

            // [1.1] 카테고리, 디자인 선택
            CalendarLoader cl = new CalendarLoader(CalendarS8_MakeProductActivity.this);

            // Cleared first so a retried task does not append to a previous run's results.
            designsByCategory.clear();
            categories.clear();

            // 카테고리 기록
            for (LayoutItem category : cl.categories) {
                // 타입 선별 :
                if (category.calType.contains(PageRenderer.lookupName(project.cardType))) {
                    // A category is kept when its calType text contains the name looked up for the
                    // project's card type.
                    categories.add(category);
                }
            }

            // 디자인 기록
            for (LayoutItem category : categories) {
                // 디자인 위치 준비 : designsByCategory : [ getindex, designarray]
                ArrayList<CalendarTheme> designsForCategory = new ArrayList<CalendarTheme>();

                // A design belongs to a category when its previewFile equals the category name and
                // its colorName contains the card type's name.
                for (CalendarTheme design : cl.products) {
                    if (category.name.equals(design.previewFile)) {
                        // 타입 선별 :
                        if (design.colorName.contains(PageRenderer.lookupName(project.cardType))) {
                            // s9용 폰트 :
                            for (CalendarTheme.CalendarThemeLayer layerItem : design.layers) {
                                // Indexed by cardType - 21, so the card type must be at least 21
                                // and within the array. When several layers match, the last one
                                // sets fontName.
                                if (StoragePaths.wrappedPaperSizeCodes[project.cardType - 21].equals(layerItem.key)) {
                                    design.fontName = layerItem.value;
                                }
                            }
                            designsForCategory.add(design);
                        }
                    }
                }

                // Added even when empty, which keeps each index aligned with categories.
                designsByCategory.add(designsForCategory);
            }


            // 장바구니 주문 복구 만일 파일이 없을 경우 :
            if (fromCart) {

                String backgroundFolder    = StoragePaths.calendarBackgroundPath;
                String layoutFolder        = StoragePaths.calendarLayoutPath;
                String gridFolder          = StoragePaths.calendarGridPath;
                // Every page needs its background (caption) and layout (frameName) files, plus its
                // grid file (tag) when that name is non-empty. The first missing file stops the
                // scan.
                for (int i = 0; i < project.pages.size(); i++) {
                    String fileName = project.pages.get(i).caption;
                    String filePathName = PathUtil.resolve(backgroundFolder, fileName);
                    if (!(new File(filePathName)).exists()) {
                        cartIncomplete = true;
                        break;
                    }
                    fileName = project.pages.get(i).frameName;
                    filePathName = PathUtil.resolve(layoutFolder, fileName);
                    if (!(new File(filePathName)).exists()) {
                        cartIncomplete = true;
                        break;
                    }
                    fileName = project.pages.get(i).tag;
                    if (!fileName.isEmpty()) {
                        filePathName = PathUtil.resolve(gridFolder, fileName);
                        if (!(new File(filePathName)).exists()) {
                            cartIncomplete = true;
                            break;
                        }
                    }
                }

                // Returns before any download, and onPostExecute sends the project to the design
                // update screen.
                if (cartIncomplete) {
                    return null;
                }
            }

            /**
             *  그리드 다운로드 필요
             */
            String gridFolder = StoragePaths.calendarGridPath;
            // The grid folder is created before any download writes into it.
            PageRenderer.ensureDirectory(gridFolder);
            int gridTotal = project.settings.pages.size();
            shown = 0;
            done = 0;
            for (int j = 0; j < project.settings.pages.size(); j++) {
                String fileName = project.settings.pages.get(j).previewFile;  // the design page's grid file (grid_xml), which the pages read from the grid folder
                String filePathName = PathUtil.resolve(gridFolder, fileName);

                File downloadFile = new File(filePathName);
                // Pages with an empty grid name skip the download but still count one step, so
                // done ends at gridTotal.
                if (!fileName.equals("")) {
                    if (!downloadFile.exists()) {
                        AppUtils.getServerUrl(CalendarS8_MakeProductActivity.this);
                        String url = "https://files.example/download/calendar_s9/grid/" + fileName;
                        // Saves the file under fileName in gridFolder, which is where the
                        // existence check above looks for it.
                        DownloadAndMeasure.download(gridFolder, fileName, url);
                    }
                }

                this.publishProgress(2, ++done, gridTotal);
            }

            // The pages are built into the editor's static list, which the rest of the task edits
            // in place and the editor reads after launch. The flag is true for non-cart entry.
            CalendarEditActivity.pages = project.buildPages(CalendarS8_MakeProductActivity.this, !fromCart);

            /**
             *  배경, 레이아웃, 스티커, 사진
             */
            // [2] 배경, 레이아웃, 스티커, 사진 다운로드 : 이미 있는 파일은 건너뜀.
            String backgroundFolder 	= StoragePaths.calendarBackgroundPath;
            String layoutFolder 		= StoragePaths.calendarLayoutPath;
            String iconFolder 			= StoragePaths.calendarIconPath;

            PageRenderer.ensureDirectory(backgroundFolder);
            PageRenderer.ensureDirectory(layoutFolder);
            PageRenderer.ensureDirectory(iconFolder);

            shown = 0;
            done = 0;
            // One step for each page background plus one for each overlay icon, icon and photo.
            // For 2 pages where the first has 1 overlay icon, 2 icons and 3 photos and the second
            // has none, that is 2+1+2+3 = 8 steps.
            int stepTotal = CalendarEditActivity.pages.size();
            for (int i = 0; i < CalendarEditActivity.pages.size(); ++i) {
                CalendarPage page = CalendarEditActivity.pages.get(i);
                stepTotal += page.overlayIcons.size();
                stepTotal += page.icons.size();
                stepTotal += page.photos.size();
            }

            for (int i = 0; i < CalendarEditActivity.pages.size(); ++i) {
                CalendarPage page = CalendarEditActivity.pages.get(i);

                String fileName = page.getBackgroundFilename();
                String filePathName = PathUtil.resolve(backgroundFolder, fileName);

                File downloadFile = new File(filePathName);
                if (!downloadFile.exists()) {
                    AppUtils.getServerUrl(CalendarS8_MakeProductActivity.this);
                    String url = "https://files.example/download/calendar_s9/background/" + fileName;
                    DownloadAndMeasure.download(backgroundFolder, fileName, url);
                }
                // Stage 1 marks a page background as handled, whether it was downloaded or already
                // present.
                this.publishProgress(1, ++done, stepTotal);

                for (int j = 0; j < page.overlayIcons.size(); j++) {
                    fileName = page.overlayIcons.get(j).fileName;

                    filePathName = PathUtil.resolve(iconFolder, fileName);

                    downloadFile = new File(filePathName);
                    if (!downloadFile.exists()) {
                        AppUtils.getServerUrl(CalendarS8_MakeProductActivity.this);
                        String url = "https://files.example/download/calendar_s9/icon/" + fileName;
                        DownloadAndMeasure.download(iconFolder, fileName, url);
                    }

                    this.publishProgress(2, ++done, stepTotal);
                }

                for (int j = 0; j < page.icons.size(); j++) {
                    fileName = page.icons.get(j).fileName;
                    // Page icons are looked up and saved in the grid folder with the grid download
                    // path, not in iconFolder.
                    filePathName = PathUtil.resolve(gridFolder, fileName);

                    downloadFile = new File(filePathName);
                    if (!downloadFile.exists()) {
                        AppUtils.getServerUrl(CalendarS8_MakeProductActivity.this);
                        String url = "https://files.example/download/calendar_s9/grid/" + fileName;
                        DownloadAndMeasure.download(gridFolder, fileName, url);
                    }

                    this.publishProgress(3, ++done, stepTotal);
                }

                for (int j = 0; j < page.photos.size(); j++) {
                    PhotoEdit targetPhoto = page.photos.get(j);

                    // Photos that are null or have no path still count one step, so done still
                    // reaches stepTotal.
                    if (targetPhoto == null) {
                        this.publishProgress(4, ++done, stepTotal);

                        continue;
                    }
                    if (targetPhoto.filePath == null) {
                        this.publishProgress(4, ++done, stepTotal);

                        continue;
                    }

                    if (targetPhoto.filePath.isEmpty()) {
                        this.publishProgress(4, ++done, stepTotal);

                        continue;
                    }

                    // The photo is loaded at a size bounded by 512 and turned by its EXIF
                    // rotation, so detection runs on a smaller image than the original.
                    int photoSize = 512;
                    Bitmap bitmap = AppUtils.loadBitmapRotated(targetPhoto.filePath, photoSize, targetPhoto.exifRotation);

                    // 얼굴감지 : 원본 크기 기준으로 얼굴 영역을 기록합니다.

                    Frame frame = new Frame(null);
                    // The frame receives the bitmap and its width and height, which are also kept
                    // here for the scale below.
                    int imageWidth = bitmap.getWidth(), imageHeight = bitmap.getHeight();
                    frame.b = bitmap;
                    Frame.Metadata metadata = frame.a;
                    metadata.a = imageWidth;
                    metadata.b = imageHeight;


                    SparseArray<Face> faces = detector.detect(frame);

                    int imageW, imageH;

                    // For 90 or 270 degree rotations the stored width and height are swapped to
                    // match the turned bitmap. For example, 4000x3000 with rotation 90 gives
                    // imageW 3000 and imageH 4000.
                    if (targetPhoto.exifRotation % 180 == 0) {
                        imageW = targetPhoto.imageWidth;
                        imageH = targetPhoto.imageHeight;
                    } else {
                        imageW = targetPhoto.imageHeight;
                        imageH = targetPhoto.imageWidth;
                    }

                    // Maps bitmap coordinates back to the original size. If the bitmap came back
                    // 375 pixels wide and imageW is 3000, the factor is 8.
                    float scaleFactor = imageW / (float)imageWidth;

                    // The history is written only when at least one face is found. Its size is the
                    // original, rotation-adjusted one.
                    if (faces.size() > 0) {
                        targetPhoto.history.width = imageW;
                        targetPhoto.history.height = imageH;

                        for(int block = 0; block < faces.size(); block++) {
                            Face face = faces.valueAt(block);
                            float posX = face.getPosition().x * scaleFactor;
                            float posY = face.getPosition().y * scaleFactor;

                            // Negative positions are clamped to 0, but the width and height keep
                            // their scaled values.
                            if (posX < 0.0f) {
                                posX = 0.0f;
                            }
                            if (posY < 0.0f) {
                                posY = 0.0f;
                            }

                            Bounds bounds = new Bounds(posX, posY,
                                                        face.width * scaleFactor, face.height * scaleFactor);
                            // Each face's scaled box is added to the photo's history items.
                            targetPhoto.history.items.add(bounds);
                        }

                        page.photos.set(j, targetPhoto);
                    }

                    this.publishProgress(4, ++done, stepTotal);
                }

                // s8 수정.
                if (project.templateCode != null && project.templateCode.equals("S8")) {
                    // Only for the "S8" template: page controls are shown when highlight is
                    // positive and hidden otherwise.
                    if (project.highlight > 0) {
                        page.showControls = true;
                    } else {
                        page.showControls = false;
                    }
                }

                // Writes the edited page back into the shared list the editor will read.
                CalendarEditActivity.pages.set(i, page);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... v) {
            String operation;
            // Stage 0 gets the photo download message, and every other stage gets the product
            // building message.
            if (v[0] == 0) {
                operation = "SNS이미지를 다운받고 있습니다.";
            } else {
                operation = "회원님만의 상품을 만들고 있습니다.";
            }
            // Integer percentage of done over total. For example, 3 of 8 gives 37.
            target = v[1] * 100 / v[2];
            com.google.firebase.ProgressCaption.showWithTotal(StringUtils.newBuilder(operation, " ").append(v[1]).append("/"), v[2], titleView);
            // Redraws the bar at the current animated value without waiting for the next tick.
            progressHandler.sendEmptyMessage(0);

            // The watchdog reads this stage to detect a stall.
            stage = v[0];
        }

        @Override
        public void onPostExecute(Void v) {
            // A cancelled task navigates nowhere, which leaves the choice to the stall dialog or
            // the back button.
            if (!isCancelled()) {
                Intent intent;
                if (cartIncomplete) {
                    intent = new Intent(CalendarS8_MakeProductActivity.this, CalendarS8_DesignUpdateActivity.class);
                    intent.putExtra("fromcart", true);
                    intent.putExtra("Calendar", project);
                } else {
                    // Fills the bar before leaving, because the animation may still lag behind the
                    // target.
                    loadingView.setProgress(100);

                    final String direction = PageRenderer.orientationName(project.cardType);
                    if (direction.equals("portrait")) {
                        intent = new Intent(CalendarS8_MakeProductActivity.this, CalendarEditActivity.class);
                    } else {
                        intent = new Intent(CalendarS8_MakeProductActivity.this, CalendarEditLandscapeActivity.class);
                    }
                    intent.putExtra("Calendar", project);
                    intent.putExtra("fromcart", fromCart);
                    // The filtered categories and their aligned design lists travel to the editor
                    // as serializable extras.
                    intent.putExtra("Category", categories);
                    intent.putExtra("DesignByCategory", designsByCategory);

                    if (!fromCart) {
                        // Layout info exists only for non-cart entry, so it is forwarded only
                        // then.
                        intent.putExtra("Layout", layoutInfo);
                    }
                }


                // 다음 페이지로 결과 데이터 전달
                startActivity(intent);
                finish(); // 해당 엑티비티 더이상 워킹하지 않게끔 Finish!
                overridePendingTransition(0,0);

			}
		}

		/**
		 * Copies shown into the loading bar and into the activity's progress field that the
		 * watchdog compares.
		 */
		public final Handler progressHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					loadingView.setProgress(shown);
					progress = shown;
				}
				return true;
			}
		});

		/**
		 * Raises shown by 1 per tick, about every 10 ms, until it reaches target. The tick keeps
		 * reposting itself until the task finishes or is cancelled.
		 */
		public final Handler tickHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// One point per tick means a full 0 to 100 sweep takes at least about one second
				// even when the target jumps at once.
				if (shown < target) {
					shown += 1;
					progressHandler.sendEmptyMessage(0);
				}
				// The tick stops reposting once the task is cancelled or has finished, which
				// happens after onPostExecute.
				if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED) {
					tickHandler.sendEmptyMessageDelayed(0, 10);
				}
				return true;
			}
		});
    }


    /**
     * Asks before abandoning the build. Declining just closes the dialog and the task keeps
     * running.
     */
    @Override
    public void onBackPressed() {
        final LabeledConfirmDialog dialog = new LabeledConfirmDialog(
                this,
                "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?",
                "예",
                "아니오");
        dialog.show();


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The dismissed interface is cast back to read which button closed it.
                if (((LabeledConfirmDialog)dialogInterface).confirmed == true) {
                    if (task != null) {
                        // Cancels the task before leaving. The watchdog is stopped in onDestroy
                        // after finish.
                        task.cancel(true);
                    }
                    Intent intent = new Intent(CalendarS8_MakeProductActivity.this,
                            CalendarS8_DesignSelectActivity.class);
                    intent.putExtra("Product", project.cardType);
                    startActivity(intent);

                    finish();
                    overridePendingTransition(0, 0);

                    // 혹시 모를 북마크 케시 삭제.
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }
}
