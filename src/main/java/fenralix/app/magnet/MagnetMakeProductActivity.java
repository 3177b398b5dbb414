/*
 * Loading screen that prepares a magnet project before opening the editor. An AsyncTask first
 * downloads any SNS photos, then loads the design and size lists, and when opened from the cart
 * rebuilds the project's photos from the saved names and colour. It then fetches the layout XML,
 * builds the pages, and downloads every missing background and icon image. Progress flows from the
 * task to the screen through an animated percent. A 50-second poll compares that progress with the
 * previous poll and, if nothing moved, offers to retry or leave. On success the project goes to
 * MagnetEditActivity through a static field and intent extras, and this screen finishes.
 */
package fenralix.app.magnet;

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
import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndDownload;

import app.model.OrderItem;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.design.BackButtonClickListener;
import app.design.MagnetConfigLoader;

import app.upload.LabeledConfirmDialog;

import java.io.File;
import java.util.ArrayList;

import gif.GifLoader;

import app.model.BookmarkStore;

import util.PathUtil;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.sticker.StickerDesignSelectActivity;
import fenralix.app.sticker.StickerPage;
import fenralix.app.sticker.StickerProject;
import fenralix.app.widgets.LoadingView;

import app.network.StringUtils;

import app.galrilio.ui.BookInfo;

public class MagnetMakeProductActivity extends FenralixBaseActivity
{

    /**
     * True when the project was reopened from the cart; this skips the SNS download and makes the
     * task rebuild the photo list from saved names.
     */
    public boolean fromCart = false;
    /**
     * Source URLs paired by index with filePathList; the download loop counts by filePathList, so
     * this list needs at least as many entries.
     */
    public ArrayList<String> urlList = new ArrayList<String>();
    public ArrayList<String> filePathList = new ArrayList<String>();
    /**
     * Filled from the config in the background task and passed to the editor as the
     * "alldesignInfo" extra.
     */
    public ArrayList<BookData> designInfoList = new ArrayList<BookData>();
    public ArrayList<BookInfo>    categoryList    = new ArrayList<BookInfo>();

    /**
     * Static so the project outlives this screen; onCreate reads the "Sticker" extra only while
     * this is null, so a project already held here takes priority.
     */
    public static StickerProject sticker;
    // The cart row the project was opened from; read by MagnetEditActivity when it saves back to the cart.
    public static OrderItem carts;

    /**
     * Progress bar, moved one percent per step by the task's progress handler.
     */
    public LoadingView loadingView;
    public TextView progressText;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = this.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 1. UI 레이아웃 설정 및 데이터 초기화
        setContentView(R.layout.new_design_make_newcalendar);

        // The "Sticker" extra is read only when no project is held yet.
        if (sticker == null) sticker = (StickerProject) getIntent().getSerializableExtra("Sticker");

        fromCart = getIntent().getBooleanExtra("fromcart", false);

        // 다운로드 해야하는 이미지가 있는가 ?
        if (!fromCart)
        {
            // Only set when not from the cart; otherwise both lists stay empty and no SNS photos
            // are downloaded.
            urlList = (ArrayList<String>) getIntent().getSerializableExtra("Url_List");
            filePathList = (ArrayList<String>) getIntent().getSerializableExtra("File_Path");
        }

        progressText = findViewById(R.id.txtUpdateName);
        loadingView = findViewById(R.id.loadingView);

        // gif file로딩하는 객체 생성
        GifImageView gifimageview = this.findViewById(R.id.gifDownloadImage);
        GifLoader.load(gifimageview, this, "gif/upload_icon.gif");

        findViewById(R.id.imClose).setOnClickListener(new BackButtonClickListener(this, 0));

        // 프로그레스 그리기

        loadTask = new DownloadTask();
        // The task is created and started before the poll starts, so the first poll already sees a
        // running task.
        loadTask.execute();

        // 다운로드 상태 체크
        lastProgressStage = -1;
        // Both start at -1 so the first poll, which runs right away, never matches the initial
        // stage and count of 0 and so cannot report a stall.
        lastProgressCount = -1;
        running = true;

        handler = new android.os.Handler();
        // start
        pollRunnable.run();
    }

    @Override
    public void onDestroy()
    {
        // Removing the pending poll and clearing running keeps the stall dialog from opening after
        // the screen is gone.
        super.onDestroy();
        handler.removeCallbacks(pollRunnable);
        running = false;
    }

    // --- Download task ---

    public class DownloadTask extends AsyncTask<Void, Integer, Void>
    {

        /**
         * totalSteps and doneSteps count files for the current stage; percent is the target the
         * bar should reach, and progressValue is what it shows as it climbs toward percent.
         */
        public int totalSteps = 0, doneSteps = 0, progressValue = 0, percent = 0;

        /**
         * Created with the task on the main thread, so its messages run there and may touch the
         * view; it also copies the shown value into progressCount for the stall poll.
         */
        public final Handler progressHandler = new Handler(new Handler.Callback()
        {

            @Override
            public boolean handleMessage(Message msg)
            {
                if (msg.what == 0)
                {
                    loadingView.setProgress(progressValue);
                    progressCount = progressValue;
                }
                return true;
            }
        });

        /**
         * Reschedules itself every 10 ms until the task is cancelled or finished, raising
         * progressValue by 1 per tick until it reaches percent; a jump from 0 to 50 takes about 0.5 s.
         */
        public final android.os.Handler tickHandler = new android.os.Handler(new android.os.Handler.Callback()
        {

            @Override
            public boolean handleMessage(Message msg)
            {
                if (progressValue < percent)
                {
                    progressValue++;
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
            loadingView.setMaxAndProgress(100, 0);
        }

        @Override
        public Void doInBackground(Void... voids)
        {
            // Starts the tick loop; the message is handled on the main thread, not here.
            tickHandler.sendEmptyMessageDelayed(0, 3);

            // SNS이미지들을 다운로드 함
            if (!fromCart)
            {
                if (urlList.size() > 0)
                {
                    // Progress is counted by filePathList, and the matching URL is taken by the
                    // same index.
                    totalSteps = filePathList.size();
                    doneSteps = progressValue = 0;
                    for (int i = 0; i < totalSteps; i++)
                    {
                        doneSteps++;
                        // Progress is published before each download, so the bar shows the file
                        // being fetched. With 4 files the first one shows 1/4, which is 25%.
                        publishProgress(new Integer[] { 0, doneSteps, totalSteps });

                        if (isCancelled()) return null;

                        AppUtils.downloadToFile(urlList.get(i), filePathList.get(i));
                    }
                }
            }

            // Reads the full design list and category list; both are handed to the editor in
            // onPostExecute.
            MagnetConfigLoader config = new MagnetConfigLoader(MagnetMakeProductActivity.this);

            // 마그네틱 전체 리스트정보 및 카테고리 모음 긁어 옴
            designInfoList = config.books;
            categoryList = config.sizeOptions;

            if (fromCart)
            {
                // 파스해서 입력한 색상 정보를 적용 시킴

                String createdColor = "";
                // The colour of the first saved photo is the one to restore; with no photos it
                // stays an empty string.
                if (sticker.photos.size() > 0) createdColor = sticker.photos.get(0).fontColorName;

                // 해당 색상 정보를 이용해서 홀더를 구성함

                sticker.photos.clear();
                // Rebuilds photos in photoNames order. Each name takes the first design whose
                // fontStyle equals it and whose '^'-separated colour list contains the saved
                // colour; names with no match are dropped.
                for (String str : sticker.photoNames)
                {
                    for (BookData info : config.books)
                    {
                        // Example: a colour list "red^blue" with saved colour "blue" matches, and
                        // the design's colour list is then replaced by just "blue".
                        String company[] = info.fontColorName.split("\\^");

                        Boolean isFound = false;

                        for (String tmp : company)
                        {
                            if (tmp.equals(createdColor)) isFound = true;
                        }

                        if (str.equals(info.fontStyle) && isFound == true)
                        {
                            // 컬러는 공통이고 디자인 명만 일치하면 되는 것임
                            info.fontColorName = createdColor; // 기본적으로 입력해야하는 색상 정보가 저장됨
                            // The design object added here is the same one held in config.books,
                            // so the colour overwrite also shows in designInfoList.
                            sticker.photos.add(info);

                            break;
                        }
                    }
                }
            }
            // 색상 기준잡을 대표 디자인의 다운로드 받을 XML파일명
            String xmlname = sticker.photos.get(0).coverItems.get(0).attrName;

            File isFile = new File(CartAndText.append(new StringBuilder(), StoragePaths.magnetXmlPath, xmlname));

            // XML 파일이 없다면 새로 다운로드 받기
            PageRenderer.ensureDirectory(StoragePaths.magnetXmlPath);

            // The XML is downloaded only when it is not already on disk, so a cached copy is
            // reused.
            if (isFile.exists() == false)
            {
                AppUtils.getServerUrl(MagnetMakeProductActivity.this);
                String xmlurl = "https://files.example//download/magnet_s1/xml/" + xmlname;
                if (xmlurl.contains(" "))
                {
                    // Only spaces are escaped; other characters in the name go into the URL
                    // unchanged.
                    xmlurl = xmlurl.replaceAll(" ", "%20");
                }

                UrlAndDownload.download(new StringBuilder(), StoragePaths.magnetXmlPath, xmlname, xmlurl);
            }
            // XML파일을 변환 시킴

            MagnetEditActivity.pages = sticker.buildPagesWithLayers(MagnetMakeProductActivity.this);

            // 상품만들기 선택으로 들어왔을 때, 제목이 없어서 디폴트 배경용지명
            if (!fromCart)
            {
                // A new project has no title yet, so it takes the first page's background file
                // name.
                sticker.title = MagnetEditActivity.pages.get(0).getBackgroundFileName();
            }

            // 백그라운드 이미지 및 아이콘 이미지 다운로드

            AppUtils.getServerUrl(MagnetMakeProductActivity.this);
            AppUtils.getServerUrl( MagnetMakeProductActivity.this );
            String backgroundImagePath = StoragePaths.magnetBackgroundPath;
            String IconImagePath = StoragePaths.magnetIconPath;


            // 이미지 디렉터리 생성
            PageRenderer.ensureDirectory(backgroundImagePath);
            PageRenderer.ensureDirectory(IconImagePath);

            // Resetting progressValue to 0 restarts the bar for this stage, even if SNS downloads
            // filled it before.
            doneSteps = progressValue = 0;
            // One step for each page background plus one for each icon. Example: two pages with 3
            // and 1 icons give 2 + 3 + 1 = 6 steps.
            totalSteps = MagnetEditActivity.pages.size();

            // 총 progress 카운트 구함
            for (int i = 0; i < MagnetEditActivity.pages.size(); i++)
            {
                StickerPage peg = MagnetEditActivity.pages.get(i);
                totalSteps += peg.iconFrames.size();
            }

            for (int i = 0; i < MagnetEditActivity.pages.size(); i++)
            {
                StickerPage peg = MagnetEditActivity.pages.get(i);
                String bgFile = peg.getBackgroundFileName();

                File checkFile = new File(PathUtil.joinPath(backgroundImagePath, bgFile));
                // Backgrounds already on disk are skipped but still count as a step, so the count
                // always reaches totalSteps.
                if (checkFile.exists() == false)
                {
                    // 배경 이미지 다운로드
                    String thumbnailFilePath = PathUtil.joinPath("https://files.example//download/magnet_s1/background/", bgFile);

                    if (thumbnailFilePath.contains(" ")) thumbnailFilePath = thumbnailFilePath.replaceAll(" ", "%20");

                    DownloadAndMeasure.download(backgroundImagePath, bgFile, thumbnailFilePath);
                }

                doneSteps++;
                // Stage 1 is backgrounds and stage 3 is icons; both show the default caption in
                // onProgressUpdate.
                publishProgress(new Integer[] { 1, doneSteps, totalSteps });

                // On cancel the page loop stops and the task returns null normally; onPostExecute
                // then returns early because the task is cancelled.
                if (isCancelled()) break;

                for (int idx = 0; idx < peg.iconFrames.size(); idx++)
                {
                    String iconFileName = peg.iconFrames.get(idx).filename;
                    File iconfile = new File(PathUtil.joinPath(IconImagePath, iconFileName));
                    if (iconfile.exists() == false)
                    {
                        // 아이콘 이미지 다운로드
                        String thumbnailFilePath = PathUtil.joinPath("https://files.example//download/magnet_s1/icon/", iconFileName);

                        if (thumbnailFilePath.contains(" ")) thumbnailFilePath = thumbnailFilePath.replaceAll(" ", "%20");

                        DownloadAndMeasure.download(IconImagePath, iconFileName, thumbnailFilePath);
                    }

                    doneSteps++;
                    publishProgress(new Integer[] { 3, doneSteps, totalSteps });

                    if (isCancelled()) return null;
                }
            }

            return null;
        }

        /**
         * Runs on the main thread; it sets the target percent that tickHandler climbs toward and
         * records the stage for the stall poll.
         */
        @Override
        public void onProgressUpdate(Integer... values)
        {
            String buf = "";
            // Stage 0 (SNS photos) and stage 4 have their own captions; every other stage,
            // including 1 and 3, uses the default caption.
            switch (values[0])
            {
                case 0:
                    buf = "SNS이미지를 다운받고 있습니다.";
                    break;
                case 4:
                    buf = "썸네일 업데이트중";
                    break;
                default:
                    buf = "회원님만의 상품을 만들고 있습니다.";
                    break;

            }

            // 현재 진행 상태 퍼센트 계산
            percent = (values[1] * 100) / values[2];
            TextView tv = progressText;
            com.google.firebase.ProgressCaption.showWithTotal(StringUtils.newBuilder(buf, " ").append(values[1]).append("/"), values[2], tv);

            progressHandler.sendEmptyMessage(0);
            progressStage = values[0];
        }

        @Override
        public void onPostExecute(Void result)
        {
            // A cancelled task, for example one replaced by a retry, must not open the editor.
            if (isCancelled()) return;

            loadingView.setProgress(loadingView.max);
            Intent intent = new Intent(MagnetMakeProductActivity.this, MagnetEditActivity.class);
            // The project goes to the editor through a static field; only the flag and the two
            // lists travel as extras.
            MagnetEditActivity.photobook = sticker;
            intent.putExtra("fromcart", fromCart);
            intent.putExtra("alldesignInfo", designInfoList);
            intent.putExtra("categorylist", categoryList);
            startActivity(intent);
            MagnetMakeProductActivity.this.finish();
            // Passing 0 for both animations replaces the screen with no transition.
            MagnetMakeProductActivity.this.overridePendingTransition(0, 0);
        }
    }


    /**
     * Stall watchdog, rescheduled every pollIntervalMillis while running is true. If progressStage
     * and progressCount are both unchanged since the last poll, it stops polling and asks the user
     * to retry or leave.
     */
    public Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (progressStage == lastProgressStage && progressCount == lastProgressCount)
                {
                    LabeledConfirmDialog dialog = new LabeledConfirmDialog(MagnetMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");

                    dialog.show();

                    // Polling stops while the dialog is open; the finally block sees running as
                    // false and does not post the next poll.
                    handler.removeCallbacks(pollRunnable);
                    running = false;

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (dialog.confirmed) {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // A task that has not finished is cancelled so its
                                        // downloads stop and its onPostExecute does not open the
                                        // editor.
                                        if( loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED )
                                            loadTask.cancel( true );

                                        loadTask = new DownloadTask();
                                        // The retry runs on the thread pool, while the first task
                                        // was started with execute().
                                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                        // 다운로드 상태 체크
                                        lastProgressStage = -1;
                                        // Resetting to -1 again keeps the immediate first poll of
                                        // the retry from counting as a stall.
                                        lastProgressCount = -1;
                                        running = true;

                                        // start
                                        pollRunnable.run();
                                    }
                                });
                            }
                            else {
                                // Declining leaves the screen: to the cart when opened from there,
                                // or otherwise to design selection with the project's mode. The
                                // task is cancelled and bookmarks are cleared in both cases.
                                if (fromCart) {
                                    loadTask.cancel(true);
                                    Intent intent = new Intent(MagnetMakeProductActivity.this, CartActivity.class);
                                    startActivity(intent);
                                    MagnetMakeProductActivity.this.finish();
                                } else {

                                    Intent intent = new Intent(MagnetMakeProductActivity.this, StickerDesignSelectActivity.class);
                                    intent.putExtra("Product", sticker.mode);
                                    startActivity(intent);

                                    MagnetMakeProductActivity.this.finish();
                                    MagnetMakeProductActivity.this.overridePendingTransition(0, 0);
                                    loadTask.cancel(true);
                                }
                                BookmarkStore.bookmarks.clear();
                            }
                        }
                    });
                }

                // The current values become the baseline for the next poll.
                lastProgressStage = progressStage;
                lastProgressCount = progressCount;
            }
            finally
            {
                if (running)
                {
                    // Runs in finally so polling continues even if the check throws, for as long
                    // as running stays true.
                    handler.postDelayed(pollRunnable, pollIntervalMillis);
                }
            }
        }
    };

    /**
     * Written by onProgressUpdate; read and compared by pollRunnable.
     */
    public int progressStage;
    public int lastProgressStage;
    /**
     * The bar value last drawn, written by progressHandler; the poll uses it to tell if the bar
     * has moved.
     */
    public int progressCount;
    public int lastProgressCount;
    public android.os.Handler handler;
    public Boolean running = false;
    /**
     * 50,000 ms: progress must change within 50 seconds or the retry dialog appears.
     */
    public int pollIntervalMillis = 50000;
    public DownloadTask loadTask;

    @Override
    public void onBackPressed()
    {
        LabeledConfirmDialog dialog = null;
        // The prompt names where cancelling leads: the cart or design selection.
        if (fromCart)
        {
            dialog = new LabeledConfirmDialog( this
                    ,"상품만들기를 취소하고\n장바구니로 이동하시겠습니까?"
                    ,"예","아니오");
            dialog.show();
        }
        else
        {
            dialog = new LabeledConfirmDialog( this
                    ,"상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?"
                    ,"예","아니오");
            dialog.show();
        }

        dialog.setOnDismissListener( new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss( DialogInterface dialogInterface )
            {
                // Only a confirmed dialog leaves; declining keeps the download running.
                if(((LabeledConfirmDialog)dialogInterface ).confirmed)
                {
                    if (fromCart)
                    {
                        // From the cart, finishing this screen returns to the screen below it.
                        MagnetMakeProductActivity.this.finish();
                        loadTask.cancel(true);

                    }
                    else
                    {
                        Intent intent = new Intent(MagnetMakeProductActivity.this, MagnetDesignSelectActivity.class);
                        intent.putExtra("Product", sticker.mode);
                        // Design selection reopens on the category taken from the first photo's
                        // colour name, so that photo must exist.
                        intent.putExtra("selcategorycode", sticker.photos.get(0).fontColorName);
                        startActivity(intent);

                        MagnetMakeProductActivity.this.finish();
                        MagnetMakeProductActivity.this.overridePendingTransition(0, 0);
                        loadTask.cancel(true);
                    }

                    // Bookmarks are cleared on either exit path, as in the retry dialog's decline
                    // branch.
                    BookmarkStore.bookmarks.clear();
                }
            }
        } );
    }
}
