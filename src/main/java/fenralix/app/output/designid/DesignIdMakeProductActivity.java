/*
 * Shows a full-screen progress view that fetches the files a design product needs, then opens
 * OutputEditActivity. onCreate reads the DesignState and, unless the screen was opened from the
 * cart, the layout plus parallel lists of URLs and local paths, then starts DownloadTask. The task
 * fetches the listed files, loads the design lists, finds the cart item's design, downloads
 * missing cover decorations, builds the pages into the static OutputEditActivity.pages, and then
 * downloads each page's background and icons that are not yet on disk. Counts are published to the
 * UI thread, where a 10 ms tick moves the shown progress toward the computed percent. Back or
 * close asks for confirmation, cancels the task and returns to DesignIDSelectActivity.
 */
package fenralix.app.output.designid;

import gif.GifLoader;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.model.BookmarkStore;
import app.galrilio.ui.BookInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import common.LayoutInfo;
import util.PathUtil;
import app.upload.LabeledConfirmDialog;
import app.layoutchange.DesignState;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.output.OutputBookPage;
import fenralix.app.output.OutputEditActivity;
import fenralix.app.widgets.LoadingView;

import ui.DesignListLoader;

public class DesignIdMakeProductActivity extends FenralixBaseActivity {
    public static final int DEFAULT_FLAG = 0;
    /**
     * From the "fromcart" extra. When true, onCreate skips the layout and download lists, and the
     * design is matched from the cart item's saved title and path.
     */
    public boolean fromCart = false;

    public DesignState output;
    public ArrayList<BookInfo> categories = new ArrayList<>();
    public ArrayList<BookData> designList = new ArrayList<>();
    public LayoutInfo layout;

    /**
     * urlList and filePaths are parallel: the file at urlList[i] is saved to filePaths[i]. The
     * loop runs over filePaths.size(), so urlList must be at least as long.
     */
    public ArrayList<String> urlList = new ArrayList<>();
    public ArrayList<String> filePaths = new ArrayList<>();

    public DownloadTask makeTask;

    @Override
    public void onBackPressed() {

        // The choice is read when the dialog is dismissed, not when a button is clicked, so
        // LabeledConfirmDialog must set confirmed before it closes.
        LabeledConfirmDialog dialog = new LabeledConfirmDialog(
                this, "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?",
                "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LabeledConfirmDialog dlg = (LabeledConfirmDialog)dialog;
                if (dlg.confirmed) {
                    Intent intent = new Intent(DesignIdMakeProductActivity.this, DesignIDSelectActivity.class);
                    intent.putExtra("Product", output.designType);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0,0);
                    // The task checks isCancelled after each item, so the work stops at the next
                    // check and onPostExecute does not run.
                    makeTask.cancel(true);
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // tickHandler reposts itself every 10 ms with no end, so its pending messages are removed
        // here to stop the loop once the activity is gone.
        if (makeTask != null) {
            makeTask.tickHandler.removeCallbacksAndMessages(null);
        }
    }

    public LoadingView loadingView;
    public TextView progressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.new_design_make_newcalendar);

        // Must be present: doInBackground and the back dialog both read output.designType.
        output = (DesignState)getIntent().getSerializableExtra("Output");

        fromCart = getIntent().getBooleanExtra("fromcart", false);
        if (!fromCart) {
            layout = (LayoutInfo) getIntent().getSerializableExtra("Layout");
            urlList = (ArrayList) getIntent().getSerializableExtra("Url_List");
            filePaths = (ArrayList) getIntent().getSerializableExtra("File_Path");
        }

        progressText = findViewById(R.id.txtUpdateName);
        loadingView = findViewById(R.id.loadingView);

        GifImageView gifImageView = findViewById(R.id.gifDownloadImage);
        GifLoader.load(gifImageView, this, "gif/upload_icon.gif");

        this.findViewById(R.id.imClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        makeTask = new DownloadTask();
        makeTask.execute();
    }

    public class DownloadTask extends AsyncTask<Void, Integer, Void> {

        /**
         * total and done count the items of the current phase, percent is the target derived from
         * them, and progress is the value actually shown, which rises toward percent.
         */
        public int total = 0;
        public int done = 0;
        public int progress = 0;
        public int percent = 0;
        public final Handler progressHandler;
        /**
         * Message 0 copies progress into loadingView; other message codes are ignored.
         */
        private final Handler.Callback progressHandlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        loadingView.setProgress(progress);
                        break;
                }

                return true;
            }
        };

        public final Handler tickHandler;
        /**
         * Each tick raises progress by at most 1 and then reposts itself after 10 ms, so going
         * from 0 to 100 takes at least about one second however fast the downloads finish.
         */
        private final Handler.Callback tickHandlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (progress < percent) {
                    progress++;
                    progressHandler.sendEmptyMessage(0);
                }

                tickHandler.sendEmptyMessageDelayed(0, 10);
                return true;
            }
        };

        /**
         * Both handlers are built without a Looper argument, so they bind to the thread running
         * the constructor; built in onCreate, their callbacks run on the UI thread.
         */
        public DownloadTask() {
            progressHandler = new Handler(progressHandlerCallback);
            tickHandler = new Handler(tickHandlerCallback);

        }

        @Override
        public void onPreExecute() {

            // The maximum is 100, so progress values are percents.
            loadingView.setMaxAndProgress(100, 0);
        }

        @Override
        public Void doInBackground(Void... unused)
        {
            // Starts the tick loop. It is posted from the worker thread, but the handler delivers
            // it on the UI thread.
            tickHandler.sendEmptyMessageDelayed(0, 3);

            if (!fromCart) {

                // The check is on urlList, but total and the loop use filePaths.
                if (urlList.size() > 0) {
                    total = filePaths.size();
                    progress = 0;
                    done = 0;

                    for (int i = 0; i < filePaths.size(); ++i) {

                        // Published before each download, so for 3 files the caption shows 1/3,
                        // 2/3, 3/3 as each file starts and percent reaches 100 before the last one
                        // is saved.
                        publishProgress(0, ++done, total);

                        // A cancelled task returns null here; AsyncTask then calls onCancelled
                        // instead of onPostExecute.
                        if (isCancelled()) return null;

                        String url = urlList.get(i);
                        String localName = filePaths.get(i);
                        AppUtils.downloadToFile(url, localName);
                    }
                }
            }

            // categories and designList are read right after construction and later forwarded to
            // OutputEditActivity.
            DesignListLoader loader = new DesignListLoader(DesignIdMakeProductActivity.this, output.designType);
            categories = loader.categories;
            designList = loader.designList;

            // For a cart item the design is found by matching the saved title against fontStyle
            // and the saved path against thumbnail. Only the first match is used. With no match,
            // output.galriLio keeps the value it arrived with.
            if (fromCart)
            {
                for (BookData data : designList) {

                    String fontStyle = data.fontStyle;
                    String thumbnail = data.thumbnail;

                    if (output.title.equals(fontStyle) && output.path.equals(thumbnail)) {
                        output.galriLio = data;
                        break;
                    }
                }
            }

            AppUtils.getServerUrl(DesignIdMakeProductActivity.this);

            String dirPath = StoragePaths.designIdDecoPath;
            PageRenderer.ensureDirectory(dirPath);

            // Each phase resets total, done and progress, so the bar starts from 0 again for each
            // phase.
            total = output.galriLio.coverItems.size();
            progress = 0;
            done = 0;

            for (int i = 0; i < output.galriLio.coverItems.size(); ++i)
            {
                String fileName = output.galriLio.coverItems.get(i).attrKey;
                String filePath = PathUtil.join(dirPath, fileName);

                File file = new File(filePath);
                // An empty attrKey is not downloaded but is still counted toward done.
                if (!fileName.equals("")) {

                    // Only missing files are fetched; a file already on disk counts as done with
                    // no network access.
                    if (!file.exists()) {
                        String remoteUrl = PathUtil.join("https://app.shop.example//download/designid/deco/", fileName);
                        DownloadAndMeasure.download(dirPath, fileName, remoteUrl);
                    }
                }

                publishProgress(2, ++done, total);

                if (isCancelled()) return null;
            }

            // The pages go into a static field that OutputEditActivity reads, so it must be filled
            // before onPostExecute launches that screen; !fromCart is passed as the second
            // argument.
            OutputEditActivity.pages = output.createPages(DesignIdMakeProductActivity.this,!fromCart);

            AppUtils.getServerUrl(DesignIdMakeProductActivity.this);

            String bgPath = StoragePaths.designIdBackgroundPath;
            String layPath = StoragePaths.designIdLayoutPath;
            String decoDirPath = StoragePaths.designIdDecoPath;

            PageRenderer.ensureDirectory(bgPath);
            PageRenderer.ensureDirectory(layPath);
            PageRenderer.ensureDirectory(decoDirPath);

            progress = 0;
            done = 0;

            // One unit per page for its background plus one per icon; for example, 2 pages each
            // with 3 main, 1 template and 0 saved icons give 2 × (1 + 3 + 1 + 0) = 10.
            total = 0;
            for (int i = 0; i < OutputEditActivity.pages.size(); ++i) {

                OutputBookPage page = OutputEditActivity.pages.get(i);

                total += 1;
                total += page.mainIcons.size();
                total += page.templateIcons.size();
                total += page.savedIcons.size();
            }

            for (int i = 0; i < OutputEditActivity.pages.size(); ++i) {

                OutputBookPage page = OutputEditActivity.pages.get(i);

                String bgName = page.getBackgroundName();
                File file = new File(PathUtil.join(bgPath, bgName));
                if (!file.exists()) {

                    String remoteUrl = PathUtil.join("https://app.shop.example//download/designid/background/", bgName);
                    DownloadAndMeasure.download(bgPath, bgName, remoteUrl);
                }

                publishProgress(1, ++done, total);

                // After a background download a cancel breaks out of the page loop, while the icon
                // loops return directly; both paths end by returning null.
                if (isCancelled()) break;

                // 메인 아이콘을 다운 받습니다.
                for (int j = 0; j < page.mainIcons.size(); ++j)
                {
                    String fileName = page.mainIcons.get(j).fileName;
                    file = new File(PathUtil.join(decoDirPath, fileName));
                    if (!file.exists()) {

                        String remoteUrl = PathUtil.join("https://app.shop.example//download/designid/deco/", fileName);
                        DownloadAndMeasure.download(decoDirPath, fileName, remoteUrl);
                    }

                    publishProgress(2, ++done, total);

                    if (isCancelled()) return null;
                }

                // 템플릿 아이콘을 다운 받습니다.
                for (int j = 0; j < page.templateIcons.size(); ++j)
                {
                    String fileName = page.templateIcons.get(j).fileName;
                    file = new File(PathUtil.join(decoDirPath, fileName));
                    if (!file.exists()) {

                        String remoteUrl = PathUtil.join("https://app.shop.example//download/designid/deco/", fileName);
                        DownloadAndMeasure.download(decoDirPath, fileName, remoteUrl);
                    }

                    publishProgress(2, ++done, total);

                    if (isCancelled()) return null;
                }

                // Saved icons are fetched the same way but published with type 3.
                for (int j = 0; j < page.savedIcons.size(); ++j)
                {
                    String fileName = page.savedIcons.get(j).fileName;
                    file = new File(PathUtil.join(decoDirPath, fileName));
                    if (!file.exists()) {

                        String remoteUrl = PathUtil.join("https://app.shop.example//download/designid/deco/", fileName);
                        DownloadAndMeasure.download(decoDirPath, fileName, remoteUrl);
                    }

                    publishProgress(3, ++done, total);

                    if (isCancelled()) return null;
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {

            // Integer percent of the phase; for example, 2 done of 3 gives 200 / 3 = 66. Every
            // call comes from inside a loop over counted items, so total is at least 1.
            percent = values[1] * 100 / values[2];

            String str = "";
            // Type 0 (the initial file list) gets one caption, and types 1 to 3 share the other.
            if (values[0] == 0) {
                str = "SNS이미지를 다운받고 있습니다.";
            } else {
                str = "회원님만의 상품을 만들고 있습니다.";
            }

            StringBuilder builder = new StringBuilder(str);
            builder.append(" ");
            builder.append(values[1]);
            builder.append("/");
            // The builder holds the caption, the done count and a slash; the total is passed
            // separately.
            com.google.firebase.ProgressCaption.showWithTotal(builder, values[2], progressText);

            // Pushes the current shown value at once rather than waiting for the next tick.
            progressHandler.sendEmptyMessage(0);
        }

        @Override
        public void onPostExecute(Void unused) {

            // Fills the bar straight away, since the activity finishes right after.
            loadingView.setProgress(loadingView.max);

            Intent intent = new Intent(DesignIdMakeProductActivity.this, OutputEditActivity.class);
            intent.putExtra("Output", output);
            intent.putExtra("fromcart", fromCart);
            intent.putExtra("Category", categories);
            intent.putExtra("DesignList", designList);

            // Layout is passed on only when it was read in onCreate, that is, when not opened from
            // the cart.
            if (!fromCart) {
                intent.putExtra("Layout", layout);
            }
            startActivity(intent);
            finish();
            overridePendingTransition(0,0);
        }

    };
}
