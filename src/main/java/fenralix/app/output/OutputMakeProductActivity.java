/*
 * Shows a progress screen while files are fetched in the background, then opens OutputEditActivity
 * with the prepared state. ProductDownloadTask downloads any SNS photos passed in, loads the
 * designs for output.designType, fetches cover decorations, builds the pages into
 * OutputEditActivity.pages and fetches missing backgrounds and page icons, publishing a stage code
 * and step count as it goes. A watchdog runnable on the handler compares that progress with its
 * last snapshot every retryDelay milliseconds; if nothing moved it stops and asks whether to
 * retry, restarting the task and watchdog on yes, or leaving for the cart or design selection on
 * no.
 */
package fenralix.app.output;

import android.app.Dialog;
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

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.model.BookmarkStore;
import app.layoutchange.DesignLoader;
import app.layoutchange.DesignState;
import app.galrilio.ui.BookInfo;
import app.upload.CloseIconClickListener;
import app.upload.LabeledConfirmDialog;

import common.LayoutInfo;

import java.io.File;
import java.util.ArrayList;

import gif.GifLoader;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.widgets.LoadingView;

public class OutputMakeProductActivity extends FenralixBaseActivity {
    public static final int NO_FLAG = 0;

    /**
     * True when started from the cart; then the Layout, Url_List and File_Path extras are not
     * read, the SNS download stage is skipped and the design is matched by title.
     */
    public boolean fromCart = false;
    public ArrayList<BookInfo> categories;
    public ArrayList<BookData> designList;

    public LoadingView progressView;
    public TextView progressText;
    public DesignState output;
    public LayoutInfo layout;
    public ArrayList<String> urlList;
    public ArrayList<String> filePathList;

    public OutputMakeProductActivity.ProductDownloadTask downloadTask;

    public Handler handler;
    public Runnable r;

    /**
     * progress and pendingProgress are the latest displayed percentage and stage code written by
     * the task; lastProgress and lastPendingProgress are the watchdog's previous snapshot, reset
     * to -1 so the first check never counts as a stall.
     */
    public int progress;
    public int lastProgress;
    public int pendingProgress;
    public int lastPendingProgress;
    /**
     * Watchdog interval in milliseconds, that is 50 seconds.
     */
    public int retryDelay = 50000;
    /**
     * Setting this false stops the watchdog from posting itself again; it is checked in the
     * runnable's finally block.
     */
    public Boolean running = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.new_design_make_newcalendar);

        Intent i = getIntent();
        output = (DesignState) i.getSerializableExtra("Output");
        fromCart = i.getBooleanExtra("fromcart", false);
        // The lists start empty; for a non-cart launch the URL and path lists are then replaced by
        // the intent extras, which pair up by index.
        categories = new ArrayList();
        designList = new ArrayList();
        urlList = new ArrayList();
        filePathList = new ArrayList();
        if (!fromCart) {
            layout = (LayoutInfo) i.getSerializableExtra("Layout");
            urlList = (ArrayList<String>) i.getSerializableExtra("Url_List");
            filePathList = (ArrayList<String>) i.getSerializableExtra("File_Path");
        }

        progressText = findViewById(R.id.txtUpdateName);
        progressView = findViewById(R.id.loadingView);

        GifImageView createImage = findViewById(R.id.gifDownloadImage);
        GifLoader.load(createImage, this, "gif/upload_icon.gif");

        (findViewById(R.id.imClose)).setOnClickListener(new CloseIconClickListener(this, 1));

        downloadTask = new OutputMakeProductActivity.ProductDownloadTask();
        downloadTask.execute();

        lastPendingProgress = -1;
        lastProgress = -1;
        running = true;
        handler = new Handler();
        running = true;
        r = new Runnable() {
            public void run() {
                try {
                    // 이전 정보와 동일하다면...팝업창 출력
                    if (lastPendingProgress == pendingProgress && progress == lastProgress) {
                        // A stall means neither the stage code nor the displayed percentage
                        // changed since the last check; the dialog asks whether to retry.
                        LabeledConfirmDialog dialog = new LabeledConfirmDialog(OutputMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                        dialog.show();
                        // 핸들러 ... 일단 명령했으니 다시는 묻지말자 ㅋㅋㅋ
                        handler.removeCallbacks(r);
                        // Clearing running here keeps the finally block from rescheduling, so only
                        // one prompt appears per stall.
                        running = false;

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog2) {
                                if (dialog.confirmed) {
                                    //재시도작업
                                    OutputMakeProductActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // 이전 진행되던 다운로드작업 중지
                                            if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED)
                                                downloadTask.cancel(true);
                                            // A fresh task is needed because an AsyncTask instance
                                            // can execute only once; the old one is cancelled
                                            // first if it has not finished.
                                            downloadTask = new OutputMakeProductActivity.ProductDownloadTask();
                                            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            // 모니터링 재시작
                                            lastPendingProgress = -1;
                                            // The snapshots are reset to -1 and r.run() is called
                                            // directly, which just records the current values and
                                            // schedules the next check, so the retry gets a full
                                            // interval before it can count as stalled.
                                            lastProgress = -1;
                                            running = true;
                                            r.run();
                                        }
                                    });
                                    return;
                                }

                                // Declining leaves the screen: a cart launch returns to
                                // CartActivity, otherwise design selection reopens for the same
                                // design type and the shared bookmarks are cleared; the task is
                                // cancelled in both cases.
                                if (fromCart) {
                                    Intent i = new Intent(OutputMakeProductActivity.this, CartActivity.class);
                                    startActivity(i);
                                    finish();
                                    overridePendingTransition(0, 0);
                                    downloadTask.cancel(true);
                                } else {
                                    Intent i = new Intent(OutputMakeProductActivity.this, OutputDesignSelectActivity.class);
                                    i.putExtra("Product", output.designType);
                                    startActivity(i);
                                    finish();
                                    overridePendingTransition(0, 0);

                                    downloadTask.cancel(true);
                                    BookmarkStore.bookmarks.clear();
                                }
                            }
                        });
                    }
                    // 이전 정보 저장
                    lastPendingProgress = pendingProgress;
                    // Snapshot for the next comparison, one retryDelay later.
                    lastProgress = progress;
                } finally {
                    // The finally block reschedules even if the check threw, as long as running is
                    // still true.
                    if (running)
                        handler.postDelayed(r, retryDelay);
                }
            }
        };
        // start check timer
        r.run();
    }

    @Override
    public void onDestroy() {
        // Removing pending callbacks and clearing running keeps the watchdog from firing after the
        // activity is destroyed.
        super.onDestroy();
        // stop check timer
        handler.removeCallbacks(r);
        running = false;
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; only a confirmed dismissal cancels the task, clears
        // bookmarks and returns to design selection, otherwise the download keeps running.
        final Dialog dialog = new LabeledConfirmDialog(OutputMakeProductActivity.this, "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog2) {
                if (((LabeledConfirmDialog) dialog2).confirmed) {
                    Intent i = new Intent(OutputMakeProductActivity.this, OutputDesignSelectActivity.class);
                    i.putExtra("Product", output.designType);
                    startActivity(i);
                    finish();
                    overridePendingTransition(0, 0);

                    downloadTask.cancel(true);
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }

    public class ProductDownloadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * maxCount is the step total for the current stage, donePointCount the steps finished,
         * progressCount the percentage shown and targetProgress the percentage it is animating
         * toward.
         */
        public int maxCount = 0;
        public int donePointCount = 0;
        public int progressCount = 0;
        public int targetProgress = 0;

        /**
         * Message 0 pushes progressCount to the loading view and to the activity's progress field,
         * which the watchdog reads.
         */
        public final Handler progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0: {
                        ProductDownloadTask.this.getActivity().progressView.setProgress(progressCount);
                        OutputMakeProductActivity.this.progress = progressCount;
                    }
                    break;
                }
                return true;
            }
        });

        public final Handler animationHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Advances the shown percentage by one per tick toward targetProgress, so a jump
                // from 20 to 50 is drawn over about 30 ticks of 10 ms each instead of at once.
                if (progressCount < targetProgress) {
                    progressCount++;
                    progressHandler.sendEmptyMessage(0);
                }

                // The loop re-posts itself every 10 ms until the task finishes or is cancelled.
                if (ProductDownloadTask.this.getStatus() != AsyncTask.Status.FINISHED && !ProductDownloadTask.this.isCancelled())
                    animationHandler.sendEmptyMessageDelayed(0, 10);
                return true;
            }
        });

        @Override
        public void onPreExecute() {
            getActivity().progressView.setMaxAndProgress(100, 0);
        }

        @Override
        public Void doInBackground(Void... params) {
            // Starts the animation loop; it runs on the looper of the thread that created the task
            // while this method works in the background.
            this.animationHandler.sendEmptyMessageDelayed(0, 3);
            String fullUrl;
            String baseDir;

            // SNS 이미지 다운로드
            if (!fromCart && urlList.size() > NO_FLAG) {
                // Stage 0: SNS photos are saved index by index, urlList entry i to filePathList
                // entry i; the loop is bounded by the path list, so the URL list must be at least
                // as long.
                maxCount = filePathList.size();
                progressCount = 0;
                donePointCount = 0;
                for (int i = NO_FLAG; i < maxCount; i++) {
                    // Progress is published before each download, so with 4 files the counter
                    // reads 1/4 while the first is still downloading.
                    publishProgress(0, (++donePointCount), maxCount);
                    if (isCancelled()) return null;
                    fullUrl = urlList.get(i);
                    baseDir = filePathList.get(i);
                    AppUtils.downloadToFile(fullUrl, baseDir);
                }
            }
            // -------------------------------------------------------------------------------------------------------
            DesignLoader designLoader = new DesignLoader(OutputMakeProductActivity.this, output.designType);
            // The loaded categories and designs replace the empty lists and are later passed to
            // OutputEditActivity.
            categories = designLoader.categories;
            designList = designLoader.designs;

            // For a cart item, the design is found by comparing output.title with each design's
            // fontStyle. If nothing matches, output.galriLio stays as it was.
            if (fromCart) {
                for (BookData b : designList)
                    if (output.title.equals(b.fontStyle)) {
                        output.galriLio = b;
                        break;
                    }
            }

            AppUtils.getServerUrl(OutputMakeProductActivity.this);
            // 스티커 파일 저장 디렉토리
            baseDir = StoragePaths.outputDecoPath;
            PageRenderer.ensureDirectory(baseDir);

            // 표지용 장식 다운로드
            maxCount = output.galriLio.coverItems.size();
            // Stage 2 for cover decorations: the counters restart so the percentage is measured
            // against this stage's item count alone.
            progressCount = 0;
            donePointCount = 0;

            for (int i = NO_FLAG; i < output.galriLio.coverItems.size(); i++) {
                String thumbNail = output.galriLio.coverItems.get(i).attrImage;
                File file = new File(baseDir + thumbNail);
                // Empty file names and files already in the decoration directory are not
                // downloaded, but every item still counts as a step.
                if (!thumbNail.equals("") && !file.exists()) {
                    fullUrl = "https://files.example//download/paper_fancy_s2/deco/" + thumbNail;
                    DownloadAndMeasure.download(baseDir, thumbNail, fullUrl);
                }
                publishProgress(2, (++donePointCount), maxCount);
                if (isCancelled()) return null;
            }

//--------------------------------------------------------------------------------------------

            OutputEditActivity.pages = output.createPages(OutputMakeProductActivity.this, !fromCart);

            // Pages are built into OutputEditActivity.pages just above, with the second argument
            // true only for non-cart launches; the background, layout and decoration directories
            // are then ensured.
            String backgroundDir;
            String layoutDir;
            String fancyDir;
            AppUtils.getServerUrl(OutputMakeProductActivity.this);
            backgroundDir = StoragePaths.outputBackgroundPath;
            layoutDir = StoragePaths.outputLayoutPath;
            fancyDir = StoragePaths.outputDecoPath;

            PageRenderer.ensureDirectory(backgroundDir);
            PageRenderer.ensureDirectory(layoutDir);
            PageRenderer.ensureDirectory(fancyDir);

            // 이미지 다운로드
            progressCount = 0;
            donePointCount = 0;

            int i;
            String iconUrl;
            // The step total starts at the page count, one background per page, and adds each
            // page's main, template and saved icon counts; for example 2 pages with 3 icons each
            // give 2 + 6 = 8 steps.
            maxCount = OutputEditActivity.pages.size();
            for (i = 0; i < OutputEditActivity.pages.size(); i++) {
                OutputBookPage page = OutputEditActivity.pages.get(i);
                int iconCount = 0;
                for (int i_icon = 0; i_icon < page.mainIcons.size(); i_icon++) {
                    iconCount++;
                }
                for (int i_icon = 0; i_icon < page.templateIcons.size(); i_icon++) {
                    iconCount++;
                }
                for (int i_icon = 0; i_icon < page.savedIcons.size(); i_icon++) {
                    iconCount++;
                }
                maxCount += iconCount;
            }

            for (i = 0; i < OutputEditActivity.pages.size(); i++) {
                OutputBookPage page = OutputEditActivity.pages.get(i);
                String bgImageCode = page.getBackgroundName();
                iconUrl = backgroundDir + bgImageCode;
                File bgImageFile = new File(iconUrl);
                // A background is downloaded only when no file of that name exists yet in the
                // background directory.
                if (!bgImageFile.exists()) {
                    DownloadAndMeasure.download(backgroundDir, bgImageCode, "https://files.example//download/paper_fancy_s2/background/" + bgImageCode);
                }

                publishProgress(1, (++donePointCount), maxCount);
                if (isCancelled()) return null;

                // Icons are stored in the same decoration directory as the cover items, baseDir.
                for (int k = NO_FLAG; k < page.mainIcons.size(); k++) {
                    String thumbNail = page.mainIcons.get(k).fileName;
                    iconUrl = baseDir + thumbNail;
                    File imgFile = new File(iconUrl);
                    if (!imgFile.exists()) {
                        // 썸네일 이미지 다운로드
                        DownloadAndMeasure.download(baseDir, thumbNail, "https://files.example//download/paper_fancy_s2/deco/" + thumbNail);
                    }

                    publishProgress(2, (++donePointCount), maxCount);
                    if (isCancelled()) return null;
                }
                for (int k = 0; k < page.templateIcons.size(); k++) {
                    String thumbNail = page.templateIcons.get(k).fileName;
                    iconUrl = baseDir + thumbNail;
                    File imgFile = new File(iconUrl);
                    if (!imgFile.exists()) {
                        // 썸네일 이미지 다운로드
                        DownloadAndMeasure.download(baseDir, thumbNail, "https://files.example//download/paper_fancy_s2/deco/" + thumbNail);
                    }
                    publishProgress(2, (++donePointCount), maxCount);
                    if (isCancelled()) return null;
                }
                for (int k = 0; k < page.savedIcons.size(); k++) {
                    String thumbNail = page.savedIcons.get(k).fileName;
                    iconUrl = baseDir + thumbNail;
                    File imgFile = new File(iconUrl);
                    if (!imgFile.exists()) {
                        // 썸네일 이미지 다운로드
                        DownloadAndMeasure.download(baseDir, thumbNail, "https://files.example//download/paper_fancy_s2/deco/" + thumbNail);
                    }
                    // Saved icons publish stage 3; any non-zero stage shows the product-making
                    // title.
                    publishProgress(3, (++donePointCount), maxCount);
                    if (isCancelled()) return null;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // On success the bar is filled and the editor opens with the prepared output, cart
            // flag, categories and design list, with Layout added only for non-cart launches; a
            // cancelled task does nothing here.
            if (!isCancelled()) {
                getActivity().progressView.setProgress(getActivity().progressView.max);

                Intent i = new Intent(OutputMakeProductActivity.this, OutputEditActivity.class);
                i.putExtra("Output", output);
                i.putExtra("fromcart", fromCart);
                i.putExtra("Category", categories);
                i.putExtra("DesignList", designList);
                if (!fromCart) i.putExtra("Layout", layout);
                startActivity(i);
                finish();
                overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Stage 0 shows the SNS download title and any other stage the product-making title,
            // followed by done/total.
            String taskTitle = values[0].intValue() != 0 ? "회원님만의 상품을 만들고 있습니다." : "SNS이미지를 다운받고 있습니다.";
            // Target percentage by integer division: 3 of 8 gives 300 / 8 = 37.
            targetProgress = values[1].intValue() * 100 / values[2].intValue();
            getActivity().progressText.setText(taskTitle + " " + values[1] + "/" + values[2]);
            progressHandler.sendEmptyMessage(0);
            // monitor code
            pendingProgress = (int) values[0];
        }

        private OutputMakeProductActivity getActivity() {
            return OutputMakeProductActivity.this;
        }
    }
}
