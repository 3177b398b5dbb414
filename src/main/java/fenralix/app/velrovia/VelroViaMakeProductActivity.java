/*
 * Shows a loading screen while a product draft is prepared for editing, then opens
 * VelroViaEditActivity. A LoadTask does the work in the background: it optionally downloads images
 * from the passed URL and path lists, reloads the config, builds the design, and fetches any
 * missing background, icon and frame files. Its ticker handler moves the shown progress toward the
 * computed percent and copies each shown value into progressCount. A stall checker runs every
 * checkIntervalMs and compares stage and progressCount with the values saved at the previous
 * check. If neither changed, it stops and asks whether to retry, which restarts the task and
 * checker, or to leave for the cart or design selection.
 */
package fenralix.app.velrovia;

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

import androidx.appcompat.widget.FileDownloader;

import gif.GifLoader;

import util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import app.velrovia.support.BackClickListener;
import app.velrovia.support.VelroViaConfigLoader;
import app.velrovia.support.VelroViaDraft;
import app.model.OrderItem;
import app.model.BookmarkStore;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LabeledConfirmDialog;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.widgets.LoadingView;

public class VelroViaMakeProductActivity extends FenralixBaseActivity
{
    /**
     * Replaced by a new task when the user retries after a stall.
     */
    public LoadTask loadTask;
    public VelroViaDraft product;
    public static OrderItem currentTemplate;
    public TextView statusText;

/**
 * When true, the URL lists are not read from the intent, and product.product is looked up again by
 * product.memo after the config reload.
 */
public boolean fromCart = false;

/**
 * Parallel to filePathList: the download loop indexes both with the same index up to
 * filePathList.size(), so this list must hold at least that many entries.
 */
public ArrayList<String> urlList = new ArrayList<>();
public ArrayList<String> filePathList = new ArrayList<>();
public LoadingView loadingView;

// progress risk/stall tracks
public int stage;
/**
 * Snapshots taken at the previous stall check; -1 is used so a fresh check cannot match the
 * current stage, which is never negative.
 */
public int lastStage;
public int progressCount;
public int lastProgressCount;
// ＃■行き詰まり（stall）監視機能実装
public Boolean running=false;
public Handler handler;
public int checkIntervalMs = 50000; // 50초마다 체크
/**
 * On a stall it removes its own pending post and clears running, so the finally block does not
 * reschedule it and the dialog answer decides what happens next. Otherwise it saves the current
 * values and posts itself again after checkIntervalMs.
 */
public Runnable stallChecker=new Runnable() {
@Override
public void run()
{
try
{
    // Example: progress stops at 40 in stage 1 and no new publishProgress arrives for 50 s, so
    // both pairs match and the prompt appears.
    if (lastStage==stage && progressCount==lastProgressCount) { // 같다면 정체임
	    final LabeledConfirmDialog dlg = new LabeledConfirmDialog(VelroViaMakeProductActivity.this,"네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예","아니오");
	    dlg.show();
        handler.removeCallbacks(stallChecker);
        running = false;
	    // 다이얼로그가 메세지를 확인눌러서 종료됨을 감지
	    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    public void onDismiss(DialogInterface dialog) {
             if (dlg.confirmed) {
        	      runOnUiThread(new Runnable() {
		        	    public void run() {
                        // The old task is cancelled before the new one starts, so it does not open
                        // the editor as well; onPostExecute checks isCancelled.
                        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                            loadTask.cancel(true);
                        }
                        loadTask = new LoadTask();
                        // The thread pool executor lets the new task start even if the cancelled
                        // one is still blocked inside a download, which the default serial
                        // executor would wait for.
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	   	                // Reset so the immediate check below cannot report a stall from old
	   	                // values; it saves fresh snapshots and, since running is true, schedules
	   	                // the next check.
	   	                lastStage = -1;
		                lastProgressCount = -1;
                        running = true;
                        stallChecker.run();
	   	              }
		       });
	           } else {
               if (fromCart) {
                   Intent intent = new Intent(VelroViaMakeProductActivity.this, CartActivity.class);
                   startActivity(intent);
                   finish();
                   overridePendingTransition(0, 0);
                   // The task is cancelled after the activity is finished so its onPostExecute
                   // does not open the editor.
                   loadTask.cancel(true);
               } else {
                   // 디자인 선택뷰
                   Intent intent = new Intent(VelroViaMakeProductActivity.this, VelroViaDesignSelectActivity.class);
                   intent.putExtra("Product", product.frameType);
                   startActivity(intent);
                   finish();
                   overridePendingTransition(0, 0);
                   loadTask.cancel(true);
                   // Cleared only on the design-selection path, not when returning to the cart.
                   BookmarkStore.bookmarks.clear();
               }
	       }
       }});
    } // if 정체면,
    lastStage = stage;  // 현재값 백업
    lastProgressCount = progressCount;  // 현재값 백업
} finally {
    if (running) handler.postDelayed(stallChecker, checkIntervalMs);
}
}};

@Override
public void onCreate(Bundle savedInstanceState)
{
super.onCreate(savedInstanceState);
// Must run before setContentView, or the window feature request fails.
requestWindowFeature(Window.FEATURE_NO_TITLE); //상단 타이틀 제거

getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

setContentView(fenralix.app.R.layout.new_design_make_newcalendar);

// The draft supplies frameType for navigation, memo for the cart lookup, and toVelroVia for
// building the design.
product = (VelroViaDraft) getIntent().getSerializableExtra("VelroVia");
fromCart = getIntent().getBooleanExtra("FromCart", false);
// From the cart, both lists stay empty, so the SNS image phase is skipped.
if(!fromCart) {
urlList = (ArrayList<String>) getIntent().getSerializableExtra("Url_List");
filePathList = (ArrayList<String>) getIntent().getSerializableExtra("File_Path");
}

statusText = findViewById(fenralix.app.R.id.txtUpdateName);
loadingView = findViewById(fenralix.app.R.id.loadingView);

// 로딩중 gif 이미지
GifImageView gifImageView = findViewById(fenralix.app.R.id.gifDownloadImage);
GifLoader.load(gifImageView, this ,"gif/upload_icon.gif");

findViewById(fenralix.app.R.id.imClose).setOnClickListener(new BackClickListener(this));

loadTask = new LoadTask();
loadTask.execute();

// Ordering matters: the handler must exist before stallChecker.run, because its finally block
// posts on the handler.
lastStage=-1;
lastProgressCount=-1;
running=true;
handler=new Handler();
stallChecker.run();
}

@Override
public void onDestroy()
{
    super.onDestroy();
    // Stops both the checker and the task's ticker; otherwise the ticker keeps reposting every 10
    // ms until the task ends.
    handler.removeCallbacks(stallChecker);
    running=false;
    if (loadTask != null) loadTask.tickHandler.removeCallbacksAndMessages(null);
}

@Override
public void onBackPressed() {
    // super.onBackPressed is not called, so Back only leaves through a confirmed dialog.
    final LabeledConfirmDialog dlg = new LabeledConfirmDialog(VelroViaMakeProductActivity.this, "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
    dlg.show();

    // 다이얼로그가 메세지를 확인눌러서 종료됨을 감지
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            LabeledConfirmDialog dlg = (LabeledConfirmDialog)dialog;
            if (dlg.confirmed) {
                // 디자인 선택뷰
                Intent intent = new Intent(VelroViaMakeProductActivity.this, VelroViaDesignSelectActivity.class);
                intent.putExtra("Product", product.frameType);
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
 * Raw AsyncTask; progress values arrive as boxed Integers and are cast back to int.
 */
public class LoadTask extends AsyncTask
{
   /**
    * totalSteps and doneSteps are reset for each phase; percent is the target and progress is the
    * value currently shown.
    */
   public int totalSteps = 0;
   public int doneSteps = 0;
   public int progress=0;
   public int percent=0;

   /**
    * Built on the thread that creates the task, which is the main thread in both creation paths,
    * so view updates happen there.
    */
   public final Handler progressHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what==0)
            {
                loadingView.setProgress(progress);
                progressCount=progress;
            }

            return true;
        }
    });

    // moves the shown progress one step toward percent every 10 ms
    public final Handler tickHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // One point per 10 ms tick, so going from 0 to 100 takes about one second.
            if (progress<percent) {
                progress++;
                progressHandler.sendEmptyMessage(0);
            }
            // The ticker keeps reposting until the task is cancelled or finished.
            if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED) tickHandler.sendEmptyMessageDelayed(0,10);
            return true;
        }
    });

    @Override
    public Object doInBackground(Object[] args)
    {
        // Starts the ticker; the message is handled on the main thread.
        tickHandler.sendEmptyMessageDelayed(0,3);

        if (!fromCart) {
            if (urlList.size() > 0) {
                totalSteps = filePathList.size();
                progress = 0;
                doneSteps = 0;
                for (int i = 0; i < totalSteps; i++) {
                    // Progress is published before each download, so with 3 files the text reads
                    // 1/3 (percent 33) while the first file is fetched.
                    publishProgress(0, ++doneSteps, totalSteps);
                    if (isCancelled()) return null;
                    AppUtils.downloadToFile(urlList.get(i), filePathList.get(i));
                }
            }
        }

        // Must run before the cart lookup and the frame phase, which read products and contents
        // from the loader.
        VelroViaConfigLoader.reload(VelroViaMakeProductActivity.this);

        if (fromCart) {
            // If no fontStyle matches memo, product.product keeps its previous value.
            for (BookData data : VelroViaConfigLoader.products) {
                if (data.fontStyle.equals(product.memo)) {
                    product.product = data;
                    break;
                }
            }
        }

        totalSteps = 1;
        progress = 0;
        doneSteps = 0;

        // BigPrint로부터 디자인 속성 생성
        VelroViaEditActivity.design = product.toVelroVia(VelroViaMakeProductActivity.this);
        // 배경화면 실시간 다운로드

        String sFolder = StoragePaths.velroViaBackgroundPath;
        PageRenderer.ensureDirectory(sFolder);

        String sSaveFileName = VelroViaEditActivity.design.getBackgroundFilename();

        String sFilePath = PathUtil.join(sFolder,sSaveFileName);
        File tFile = new File(sFilePath);
        // Files already on disk from earlier runs are reused and not downloaded again.
        if (!tFile.exists())
        {
            AppUtils.getServerUrl(VelroViaMakeProductActivity.this);
            FileDownloader.download(sFolder, sSaveFileName, "https://files.example//download/velrovia_s2/background/" + sSaveFileName);
        }

        publishProgress(1, ++doneSteps, totalSteps);

        // A cancel during the background download skips all remaining downloads.
        if (!isCancelled()) {

            //실시간 패턴아이콘 다운로드
            String pFolder = StoragePaths.velroViaIconPath;
            PageRenderer.ensureDirectory(pFolder);

            for (int i = 0; i < VelroViaEditActivity.design.iconItems.size(); i++) {
                String sPatternFile = VelroViaEditActivity.design.iconItems.get(i).fileName;
                String sPatternPath = PathUtil.join(pFolder,sPatternFile);
                File pFile = new File(sPatternPath);
                if (!pFile.exists()) {
                    AppUtils.getServerUrl(VelroViaMakeProductActivity.this);
                    FileDownloader.download(pFolder, sPatternFile, "https://files.example//download/velrovia_s2/icon/" + sPatternFile);
                }
                publishProgress(1, ++doneSteps, totalSteps);
                if (isCancelled()) return null;
            }

            for (int i = 0; i < VelroViaEditActivity.design.templateIcons.size(); i++) {
                String sPatternFile = VelroViaEditActivity.design.templateIcons.get(i).fileName;
                String sPatternPath = PathUtil.join(pFolder,sPatternFile);
                File pFile = new File(sPatternPath);
                if (!pFile.exists()) {
                    AppUtils.getServerUrl(VelroViaMakeProductActivity.this);
                    FileDownloader.download(pFolder, sPatternFile, "https://files.example//download/velrovia_s2/icon/" + sPatternFile);
                }
                publishProgress(1, ++doneSteps, totalSteps);
                if (isCancelled()) return null;
            }

            //실시간 개체그림 다운로드
            totalSteps = VelroViaConfigLoader.contents.size();
            doneSteps = 0;

            String eFolder = StoragePaths.velroViaShadowPath;
            PageRenderer.ensureDirectory(eFolder);

            for (Map.Entry<String, String> entry : VelroViaConfigLoader.contents.entrySet()) {
                String sShadowFile = entry.getValue();

                String sShadowPath = PathUtil.join(eFolder,sShadowFile);
                File eFile = new File(sShadowPath);
                if (!eFile.exists()) {
                    AppUtils.getServerUrl(VelroViaMakeProductActivity.this);
                    FileDownloader.download(eFolder, sShadowFile, "https://files.example//download/velrovia_s2/frame/" + sShadowFile);
                }
                // Stage 4 marks the frame phase; any stage change counts as movement for the stall
                // checker.
                publishProgress(4, ++doneSteps, totalSteps);
                if (isCancelled()) return null;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result)
    {
        if (!isCancelled())
        {
            // show the bar as complete before moving on
            loadingView.setProgress(loadingView.max);

            Intent intent = new Intent(VelroViaMakeProductActivity.this, VelroViaEditActivity.class);
            intent.putExtra("VelroVia", product);
            intent.putExtra("fromcart", fromCart);
            startActivity(intent);
            // Finishing here keeps Back in the editor from returning to this loading screen.
            finish();
            overridePendingTransition(0,0);
        }
    }

    // progress[0]: 0 while downloading SNS images, otherwise building the product
    // progress[1]: done steps
    // progress[2]: total steps
    @Override
    public void onProgressUpdate(Object[] progress)
    {
        String sProgress = "";
        switch ((int)(progress[0]))
        {
            case 0:
                sProgress = "SNS이미지를 다운받고 있습니다.";
                break;
            default:
                sProgress = "회원님만의 상품을 만들고 있습니다.";
                break;
        }
        // Integer division, for example 2 done of 3 gives 66.
        percent=((int)(progress[1]))*100/(int)(progress[2]);
        statusText.setText(sProgress + " " + progress[1] + "/" + progress[2]);

        // Shows the current progress and counts it for the stall checker without waiting for the
        // next tick.
        progressHandler.sendEmptyMessage(0);

        // Holds 0, 1 or 4 here; the stall checker compares it with lastStage.
        stage=(int)progress[0];
    }

    @Override
    public void onPreExecute()
    {
        // A maximum of 100 matches the percent scale used in onProgressUpdate.
        loadingView.setMaxAndProgress(100,0);
    }
}

}
