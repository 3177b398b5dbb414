/*
 * Shows a progress screen while assets for a canvas frame order are fetched, then opens the edit
 * screen. ProductDownloadTask works in stages: stage 0 downloads the image list passed in the
 * intent, unless the screen was opened from the cart. Stage 1 builds the template and fetches any
 * missing background and icon files. Stage 4 refreshes item files whose stored order number is out
 * of date. Each published step sets a target percentage that a 10 ms tick walks the bar towards. A
 * watchdog runnable compares the stage and percentage every retryDelay ms and, if neither has
 * changed, offers to restart the task or leave.
 */
package fenralix.app.canvas;

import gif.GifLoader;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import util.PathUtil;

import canvasframe.CanvasFrameLoader;
import order.CanvasFrameOrder;
import canvasframe.CloseClickListener;
import canvasframe.ItemListLoader;

import java.io.File;
import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.OrderItem;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.ItemList;
import fenralix.app.widgets.LoadingView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LabeledConfirmDialog;

public class CanvasFrameMakeProductActivity extends FenralixBaseActivity {
    public TextView updateText;
    public CanvasFrameOrder canvasFrame;
    public ProductDownloadTask downloadTask;
    /**
     * progress is the percentage last pushed to the loading view, and pendingProgress is the stage
     * code (0, 1 or 4) from the latest update. The last* fields hold both values at the previous
     * watchdog check, and their starting value of -1 keeps the first check from ever matching.
     */
    public int progress,lastProgress,pendingProgress,lastPendingProgress;
    public static OrderItem itemsCache;
    public LoadingView loadingView;
    public boolean fromCart = false;

    /**
     * These lists are paired: entry i of urlList is saved to entry i of filePathList, so both must
     * have the same length. They are replaced from the intent only when the screen was not opened
     * from the cart.
     */
    public ArrayList<String> urlList = new ArrayList<String>();
    public ArrayList<String> filePathList = new ArrayList<String>();

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);
        Intent intent = getIntent();
        canvasFrame =  (CanvasFrameOrder)intent.getSerializableExtra("CanvasFrame");
        fromCart = intent.getBooleanExtra("fromcart",false);
        if(!fromCart) {
            urlList = (ArrayList<String>) getIntent().getSerializableExtra("Url_List");
            filePathList = (ArrayList<String>) getIntent().getSerializableExtra("File_Path");
        }
        updateText = findViewById(R.id.txtUpdateName);
        loadingView = ((LoadingView)findViewById(R.id.loadingView));
        GifImageView view = findViewById(R.id.gifDownloadImage);
        GifLoader.load(view,this,"gif/upload_icon.gif");
        findViewById(R.id.imClose).setOnClickListener(new CloseClickListener(this));
        downloadTask = new ProductDownloadTask();
        downloadTask.execute();
        lastPendingProgress = -1;
        lastProgress = -1;
        running = true;
        handler = new Handler();
        // Because the markers are -1, the first run never prompts; it records the current values
        // and schedules the next check retryDelay ms later.
        progressChecker.run();
    }

    public void onDestroy(){
        super.onDestroy();
        // Stops the watchdog so that it posts no retry dialog once the activity is gone.
        handler.removeCallbacks(progressChecker);
        running = false;
    }

    public class ProductDownloadTask extends AsyncTask<Void,Integer,Void> {
        /**
         * total and done count the steps of the current stage. target is the percentage for the
         * latest done/total, and current is the shown percentage that climbs towards target one
         * point per tick. Each stage resets current to 0, so the bar starts again from empty.
         */
        public int total = 0,done = 0,current = 0,target = 0;
        /**
         * Both handlers are built when the task is constructed, which happens on the main thread
         * in onCreate and in the retry runnable. Their messages are therefore handled there, even
         * when sent from doInBackground.
         */
        public final Handler progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    outerActivity().loadingView.setProgress(current);
                    outerActivity().progress = current;
                }
                return true;
            }
        });

        final CanvasFrameMakeProductActivity outerActivity(){
            return CanvasFrameMakeProductActivity.this;
        }

        // Moves the shown progress one step every 10 ms towards the target
        public final Handler tickHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(current < target){
                    current++;
                    progressHandler.sendEmptyMessage(0);
                }
                // Re-arms only while the task is live, so this tick stops once the task ends or is
                // cancelled.
                if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED) {
                    tickHandler.sendEmptyMessageDelayed(0,10);
                }
                return true;
            }
        });

        @Override
        public Void doInBackground(Void... voids) {
            // Starts the tick loop before any work is done.
            tickHandler.sendEmptyMessageDelayed(0,3);
            // The counter is published before each download, so the first of 4 files shows 1/4
            // (target 25) while it is being fetched. Cancellation is checked between files.
            if(!fromCart && urlList.size() > 0) {
                total = filePathList.size();
                current = 0;
                done = 0;
                for (int i = 0; i < total; i++) {
                    publishProgress(0,++done, total);
                    if (isCancelled()) return null;

                    AppUtils.downloadToFile(urlList.get(i), filePathList.get(i));
                }
            }
            {
                CanvasFrameLoader loader = new CanvasFrameLoader(CanvasFrameMakeProductActivity.this);
                // The order's book is recovered by matching font style and thumbnail against the
                // loaded books. The first match wins; with no match, book keeps its current value.
                if (fromCart) {
                    for (BookData book : loader.books) {
                        if (book.fontStyle.equals(canvasFrame.fontStyle)
                                && book.thumbnail.equals(canvasFrame.thumbnail)) {
                            canvasFrame.book = book;
                            break;
                        }
                    }
                }
            }
            // The stage-1 counter is reset to 1 here and raised once the template's icon count is
            // known.
            total = 1;
            current = 0;
            done = 0;
            int i;

            // The template is stored in a static field of CanvasFrameEditActivity, and the steps
            // below take its background and icon file names from there.
            CanvasFrameEditActivity.design = canvasFrame.createTemplate(CanvasFrameMakeProductActivity.this);
            // The background counts as one step, plus one step per icon: with 3 icons total is 4,
            // the background reports 1/4 (25%) and the icons report 2/4, 3/4 and 4/4.
            total = 1 + CanvasFrameEditActivity.design.iconImages.size();

            String filepath = StoragePaths.canvasXmlPath;
            PageRenderer.ensureDirectory(filepath);
            String filename = CanvasFrameEditActivity.design.getBackgroundFilename();
            File file = new File(PathUtil.combine(filepath, filename));
            // Files already on disk are not fetched again, so a task restarted by a retry skips
            // downloads that already finished.
            if (!file.exists()) {
                AppUtils.isNetworkAvailable(CanvasFrameMakeProductActivity.this);
                DownloadAndMeasure.download(filepath, filename,
                        "https://files.example//download/canvas/xml/" + filename);
            }
            publishProgress(1,++done, total);
            if (isCancelled()) return null;

            filepath = StoragePaths.canvasIconPath;
            PageRenderer.ensureDirectory(filepath);

            for (i = 0; i < CanvasFrameEditActivity.design.iconImages.size(); i++) {
                filename = CanvasFrameEditActivity.design.iconImages.get(i).filename;
                file = new File(PathUtil.combine(filepath, filename));
                if (!file.exists()) {
                    AppUtils.isNetworkAvailable(CanvasFrameMakeProductActivity.this);
                    DownloadAndMeasure.download(filepath, filename,
                            "https://files.example//download/canvas/icon/" + filename);
                }
                publishProgress(1,++done, total);
                if (isCancelled()) return null;

            }

            // An item is re-downloaded when the number stored under its label in preferences is
            // below the item's order, or when its file is missing; a label never stored reads as
            // 0. For example, a stored 2 with order 3 triggers a download and stores 3, and later
            // runs skip the item while the file exists.
            SharedPreferences pref = getSharedPreferences("fenralix_photo",Activity.MODE_PRIVATE);
            ItemList itemList = new ItemListLoader(CanvasFrameMakeProductActivity.this).itemList;
            total = itemList.items.size();
            current = 0;
            done = 0;

            filepath = StoragePaths.canvasDownloadPath;
            PageRenderer.ensureDirectory(filepath);

            for (i = 0; i < total; i++) {
                filename = itemList.items.get(i).label;
                file = new File(PathUtil.combine(filepath, filename));
                if (pref.getInt(filename, 0) < itemList.items.get(i).order || !file.exists()) {
                    AppUtils.isNetworkAvailable(CanvasFrameMakeProductActivity.this);
                    AppUtils.downloadFile("https://files.example//download/canvas/download/" + filename,filepath + filename);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt(filename, itemList.items.get(i).order);
                    // commit writes synchronously on this background thread, so the new order is
                    // saved before the next item is handled.
                    editor.commit();
                }
                publishProgress(4,++done, total);
                if (isCancelled()) return null;
            }

            return null;
        }

        public void onPreExecute(){
            loadingView.setMaxAndProgress(100,0);
        }

        public void onProgressUpdate(Integer[] values){
            String title = "SNS이미지를 다운받고 있습니다.";
            // values are {stage, done, total}. Stage 0 selects the download title and any other
            // stage the building title.
            if(values[0] != 0) {
                title = "회원님만의 상품을 만들고 있습니다.";
            }
            updateText.setText(title + " " + values[1] + "/" + values[2]);
            // Integer division rounds down, so done 2 of total 3 gives a target of 66.
            // pendingProgress keeps the stage for the watchdog's comparison.
            target = values[1] * 100 / values[2];
            progressHandler.sendEmptyMessage(0);
            pendingProgress = values[0];
        }

        public void onPostExecute(Void v) {
            if(isCancelled()) return;

            // Fills the bar, then passes the order and the cart flag to the edit screen and closes
            // this screen without a transition animation.
            loadingView.setProgress(loadingView.max);
            Intent intent = new Intent( CanvasFrameMakeProductActivity.this , CanvasFrameEditActivity.class);
            intent.putExtra("CanvasFrame",canvasFrame);
            intent.putExtra("fromcart",fromCart);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // On confirm it goes to design selection with the order's product and cancels the task,
        // which stops at its next isCancelled check. It also clears the shared bookmark list. On
        // decline nothing changes.
        Dialog dialog = new LabeledConfirmDialog(this,"상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?","예","아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((LabeledConfirmDialog)dialog).confirmed) {
                    Intent intent = new Intent(CanvasFrameMakeProductActivity.this, CanvasFrameDesignSelectActivity.class);
                    intent.putExtra("Product", canvasFrame.product);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    downloadTask.cancel(true);
                    BookmarkStore.bookmarks.clear();
                }
            }

        });
    }

    /**
     * running gates the watchdog's rescheduling in its finally block. retryDelay is the interval
     * between stall checks in milliseconds, so 50000 means 50 seconds.
     */
    public Boolean running = Boolean.FALSE;
    public int retryDelay = 50000;
    public Handler handler;

    // Asks to retry when the progress has not moved since the last check
    public Runnable progressChecker = new Runnable() {
        public void run() {
            try {
                // A stall means neither the stage nor the shown percentage changed over a full
                // interval. The watchdog then sets running to false so it stops until the user
                // answers the dialog.
                if (lastPendingProgress == pendingProgress && progress == lastProgress) {
                    Dialog dialog = new LabeledConfirmDialog(fenralix.app.canvas.CanvasFrameMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?","예","아니오");
                    dialog.show();
                    handler.removeCallbacks(progressChecker);
                    running = false;
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (((LabeledConfirmDialog)dialog).confirmed) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Retry cancels an unfinished task and starts a fresh one
                                        // on the thread pool executor. It resets the markers to -1
                                        // so the first check after the restart cannot match, then
                                        // restarts the watchdog.
                                        if (downloadTask!=null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                                            downloadTask.cancel(true);
                                        }
                                        downloadTask = new ProductDownloadTask();
                                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        lastPendingProgress = -1;
                                        lastProgress = -1;
                                        running = true;
                                        progressChecker.run();
                                    }
                                });
                            } else {
                                // Declining returns to the cart when the screen was opened from
                                // it. Otherwise it returns to design selection with the product
                                // and clears bookmarks. In both cases the task is cancelled after
                                // the next screen is started.
                                if(fromCart){
                                    Intent intent = new Intent( CanvasFrameMakeProductActivity.this, CartActivity.class);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0, 0);
                                    downloadTask.cancel(true);
                                }else{
                                    Intent intent = new Intent( CanvasFrameMakeProductActivity.this, CanvasFrameDesignSelectActivity.class);
                                    intent.putExtra("Product", canvasFrame.product);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0, 0);
                                    downloadTask.cancel(true);
                                    BookmarkStore.bookmarks.clear();
                                }
                            }
                        }

                    });
                }
                // Recorded after the check, so the next run compares against the values seen in
                // this run.
                lastPendingProgress = pendingProgress;
                lastProgress = progress;
            } finally {
                if (running) handler.postDelayed(progressChecker, retryDelay);
            }
        }
    };
}
