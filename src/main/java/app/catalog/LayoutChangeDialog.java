/*
 * Shows a dialog of design thumbnails grouped in category tabs and, when one is tapped, downloads
 * that design's files and closes. The constructor sets up shared image-loading options. onCreate
 * starts sizeHandler, which waits for the list container to get a width. stateHandler then hides
 * the content, builds one tab per entry in categories, fills the grid for the first tab through
 * showCategory, and reveals the content through showListHandler. Each thumbnail carries its
 * category, sub and item indexes as view tags; a tap stores the chosen chapter and page and runs
 * ResourceDownloadTask, which reads selectedPage and dismisses the dialog when done.
 */
package app.catalog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.TextAndTotals;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.CartAndText;
import androidx.lifecycle.NodeAndFile;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;
import app.network.ColorProfileUtil;
import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;
import calc.MathUtils;
import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import util.PathUtil;
import app.upload.LoadingDialog;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.PageLayout;

import java.io.File;
import java.util.ArrayList;

public class LayoutChangeDialog extends Dialog {
    /**
     * Singleton loader taken in the constructor; addPreviewItem uses it with imageOptions for
     * every thumbnail.
     */
    public ImageLoader imageLoader;
    public DisplayOptions imageOptions;
    /**
     * Chapters per category, indexed by the same category number as categories; showCategory and
     * the click handler call chapters.get(category), so it needs an entry for every tab index.
     */
    public ArrayList<ArrayList<BookData>> chapters;
    public BookData selectedChapter;
    /**
     * Read by ResourceDownloadTask.doInBackground for all four file names, so it has to be
     * assigned before the task is executed.
     */
    public BookData.BookAttribute selectedPage;
    public Book bookInfo;
    public PageLayout settings;
    public Context context;
    public LinearLayout listContainer;
    public LinearLayout topContainer;
    /**
     * Tab titles; stateHandler builds one tab per entry, in list order.
     */
    public ArrayList<BookInfo> categories;
    /**
     * Thumbnails per grid row; it also divides the available width in addPreviewItem and decides
     * which cell in a row gets no right margin.
     */
    public int columns = 3;
    
    public LayoutChangeDialog(Context m, Book bookInfo, PageLayout settings) {
        super(m);
        categories = new ArrayList<>();
        chapters = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
        this.context = m;
        this.bookInfo  = bookInfo;
        this.settings = settings;
        // Placeholders: stub for an empty URI, no_image_camera while loading and on failure;
        // images are cached in memory and on disk, EXIF orientation is honored, and the view is
        // cleared before each load.
        DisplayOptions.DisplayOptionsBuilder op = new DisplayOptions.DisplayOptionsBuilder();
        op.imageResForEmptyUri = R.drawable.stub;
        op.imageResOnLoading = R.drawable.no_image_camera;
        op.imageResOnFail = R.drawable.no_image_camera;
        op.cacheInMemory = true;
        op.cacheOnDisk = true;
        op.considerExifParams = true;
        op.resetViewBeforeLoading = true;
        this.imageOptions = op.build();
    }

    @Override
    public void onBackPressed() {
        // Back closes the dialog without starting any download.
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_layout_change);
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.txtTitle)).setText("디자인변경");
        ((TextView) findViewById(R.id.txtLoading)).setText("디자인목록을 불러오는 중입니다");
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutChangeDialog.this.dismiss();
            }
        });
        listContainer = findViewById(R.id.layoutList);
        topContainer = findViewById(R.id.layoutTop);
        // The list has no width until the first layout pass, so building starts through
        // sizeHandler, which waits for a measured width.
        sizeHandler.sendEmptyMessage(0);
    }

    /**
     * Downloads the resource files named by selectedPage while a non-cancelable LoadingDialog is
     * shown, then closes both the progress window and this dialog.
     */
    public class ResourceDownloadTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog;

        public ResourceDownloadTask() {
            this.progressDialog = null;
        }

        @Override
        public Void doInBackground(Void... arg0) {
            String templatePath = StoragePaths.galrilioV2BackgroundPath;
            String layoutPath = StoragePaths.galrilioV2LayoutPath;
            String decoPath = StoragePaths.galrilioV2DecoPath;
            String previewPath = StoragePaths.galrilioV2PreviewPath;
            // Only the deco folder is created here before the downloads.
            PageRenderer.ensureDirectory(decoPath);
            AppUtils.getServerUrl(LayoutChangeDialog.this.context);
            String url0 = "https://files.example/download/probook_v2/background/";
            AppUtils.getServerUrl(LayoutChangeDialog.this.context);
            String url1 = "https://files.example/download/probook_v2/layout/";
            AppUtils.getServerUrl(LayoutChangeDialog.this.context);
            String url2 = "https://files.example/download/probook_v2/deco/";
            AppUtils.getServerUrl(LayoutChangeDialog.this.context);
            String url3 = "https://files.example/download/probook_v2/preview/";
            // The four attributes map to folders in this order: attrKey to background, attrName to
            // layout, attrLabel to deco, attrImage to preview; each download writes into the local
            // folder and fetches from the server folder of the same kind.
            String file_name = selectedPage.attrKey;
            File file = new File(PathUtil.join(templatePath, file_name));
            if (!file_name.isEmpty() || !file.exists()) {
                DownloadAndMeasure.download(templatePath, file_name, PathUtil.join(url0, file_name));
            }
            file_name = selectedPage.attrName;
            file = new File(PathUtil.join(layoutPath, file_name));
            if (!file_name.isEmpty() || !file.exists()) {
                DownloadAndMeasure.download(layoutPath, file_name, PathUtil.join(url1, file_name));
            }
            file_name = selectedPage.attrLabel;
            file = new File(PathUtil.join(layoutPath, file_name));
            if (!file_name.isEmpty() || !file.exists()) {
                DownloadAndMeasure.download(decoPath, file_name, PathUtil.join(url2, file_name));
            }
            file_name = selectedPage.attrImage;
            file = new File(PathUtil.join(layoutPath, file_name));
            if (!file_name.isEmpty() || !file.exists()) {
                DownloadAndMeasure.download(previewPath, file_name, PathUtil.join(url3, file_name));
            }
            // Nothing is passed on; onPostExecute only closes windows.
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The isShowing check skips a progress window that is already closed.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                // dismiss throws IllegalArgumentException when the window is no longer attached to
                // the window manager; it is swallowed so the layout dialog below still closes.
                try {
                    this.progressDialog.dismiss();
                    this.progressDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }
            // The layout dialog closes after the downloads whether or not a progress window
            // existed.
            LayoutChangeDialog.this.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A fresh task starts with a null progressDialog, so this only matters if onPreExecute
            // runs again on the same instance.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = new LoadingDialog(LayoutChangeDialog.this.context);
            // Not cancelable, so back can't close it while the downloads run.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    /**
     * Rebuilds the grid for one category index, showing only items that suit settings.pageType and
     * the book's paper size.
     */
    public void showCategory(int category) {
        // Every tab except the given one is reset to black text with a hidden marker; the given
        // tab is left untouched. When stateHandler calls this for tab 0, no tabs have been added
        // yet, so the loop runs zero times.
        for(int i = 0; i < topContainer.getChildCount(); i++) {
            if(i != category) {
                View cView = topContainer.getChildAt(i);
                TextView tCategoryName = cView.findViewById(R.id.txtCategoryName);
                ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", tCategoryName, cView, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
            }
        }
        // Drops the previous category's rows before rebuilding.
        listContainer.removeAllViews();
        // imgCount counts only previews actually added, so it drives row breaks here and the right
        // margin in addPreviewItem.
        int imgCount = 0;
        LinearLayout rowLinear = null;
        
        for(int sub = 0; sub < chapters.get(category).size(); sub++) {
            for(int i = 0; i < chapters.get(category).get(sub).coverItems.size(); i++) {
                if (imgCount % columns == 0) { // 한줄소절은 3개 이미지로 구성,새줄로 내려가야 하는경우에는 새로운 LinearLayout 에 추가한다.
                    rowLinear = new LinearLayout(context);
                    rowLinear.setOrientation(LinearLayout.HORIZONTAL);
                    listContainer.addView(rowLinear);
                }
                // Covers (pageType 1): the first item whose attrValue equals the paper size code
                // for bookInfo.version is shown, then break moves on to the next chapter, so each
                // chapter gives at most one cover preview.
                if(settings.pageType == 1) {
                    if(PageRenderer.paperSizeCode(bookInfo.version).equals(chapters.get(category).get(sub).coverItems.get(i).attrValue))
                    {
                        addPreviewItem(category, sub, i, chapters.get(category).get(sub).coverItems.get(i).attrImage, rowLinear, imgCount);
                        imgCount++;
                        break;
                    }
                }
                else if(chapters.get(category).get(sub).coverItems.get(i).attrType.equals("prolog") && settings.pageType == 2
                        || chapters.get(category).get(sub).coverItems.get(i).attrType.equals("page") && settings.pageType == 7
                        || chapters.get(category).get(sub).coverItems.get(i).attrType.equals("epilog") && settings.pageType == 3) 
                {
                    // For prolog (pageType 2), page (7) and epilog (3), && binds tighter than ||,
                    // so each attrType is paired with its own pageType; the chapter's thumbnail
                    // field must also equal the paper size name.
                    if(chapters.get(category).get(sub).thumbnail.equals(PageRenderer.getPaperSizeName2(bookInfo.version))) {
                        String fileName = chapters.get(category).get(sub).coverItems.get(i).attrImage;
                        // Items with a null or empty attrImage have no preview to show and are
                        // skipped without counting.
                        if(fileName != null && !fileName.equals(""))
                        {
                            addPreviewItem(category, sub, i, fileName, rowLinear, imgCount);
                            imgCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one framed thumbnail cell to rowLinear for the item at index in chapter sub of
     * category. It loads the preview from local storage when present, otherwise from the server,
     * and a click downloads that item's files.
     */
    public void addPreviewItem(int category, int sub, int index, String fileName, final LinearLayout rowLinear, int imgCount) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // img_width is passed to dpToPx below, so it and img_height are dp values; the width from
        // roundDivideOffset is split evenly among columns cells, and the height starts at half the
        // width.
        int img_width = ColorProfileUtil.roundDivideOffset(displayMetrics.widthPixels, displayMetrics.density, -60) / columns;
        int img_height;
        img_height = img_width / 2;
        String paperSize = PageRenderer.getPaperSizeName2(bookInfo.version);
        // B5 and A4 are replaced by their width x height in inches; any other name must already be
        // in "WxH" form, because sizes[1] is read below.
        if (paperSize.equals("B5")) {
            paperSize = "6.9x9.8";
        } else if (paperSize.equals("A4")) {
            paperSize = "8.3x11.7";
        }
        String[] sizes = paperSize.split("x");
        // Square formats keep the half-width height; others rescale it with scaleByRatio, so for
        // A4 the call is scaleByRatio("8.3", 11.7f, img_height).
        if (!sizes[0].equals(sizes[1])) {
            float paperHeight = Float.parseFloat(sizes[1]);
            img_height = (int) MathUtils.scaleByRatio(sizes[0], paperHeight, img_height);
        }
        String path = null;
        if(NodeAndFile.exists(CartAndText.append(new StringBuilder(), StoragePaths.galrilioV2PreviewPath, fileName)))
            path = CartAndText.append(TextAndTotals.newBuilder("file://"), StoragePaths.galrilioV2PreviewPath, fileName);
        else{
            StringBuilder builder = new StringBuilder();
            AppUtils.getServerUrl(context);
            builder.append("https://files.example/");
            path = CartAndText.append(builder, "download/probook_v2/preview/", fileName);
        }
        ImageView img = new ImageView(context);
        img.setScaleType(ScaleType.FIT_XY);
        // displayImage shows the imageOptions placeholders while loading and on failure.
        imageLoader.displayImage(path, img, this.imageOptions);
        img.setAdjustViewBounds(true);
        img.setLayoutParams(new Gallery.LayoutParams(PageRenderer.dpToPx(context, img_width), PageRenderer.dpToPx(context, img_height)));

        // The indexes are kept on the view as tags so the click handler can find the item later;
        // the tag keys are string resource ids used only as unique keys.
        img.setTag(R.string.KEY_PARAM_1, category);
        img.setTag(R.string.KEY_PARAM_2, sub);
        img.setTag(R.string.KEY_PARAM_3, index);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int category = (int) v.getTag(R.string.KEY_PARAM_1);
                int sub = (int) v.getTag(R.string.KEY_PARAM_2);
                int index = (int) v.getTag(R.string.KEY_PARAM_3);
                // selectedPage has to be set before execute, since doInBackground reads it; each
                // tap starts a new task.
                selectedChapter = chapters.get(category).get(sub);
                selectedPage = chapters.get(category).get(sub).coverItems.get(index);
                new ResourceDownloadTask().execute(new Void[0]);
            }
        });
        TableRow.LayoutParams param = new TableRow.LayoutParams(PageRenderer.dpToPx(context, img_width), PageRenderer.dpToPx(context, img_height));
        // With columns 3, cells with imgCount % 3 equal to 0 or 1 get a 10dp right margin and the
        // third gets none, so the row ends flush on the right.
        if (imgCount % columns != columns - 1) {
            param.rightMargin = PageRenderer.dpToPx(context, 10.0f);
        }
        // Every cell, including the last row, gets 10dp below it.
        param.bottomMargin = PageRenderer.dpToPx(context, 10.0f);

        RelativeLayout relLayout = new RelativeLayout(context);
        // The grey background shows as a 2dp frame: the image is 4dp smaller than the cell and
        // inset 2dp on each side, so a 100x50dp cell holds a 96x46dp image.
        relLayout.setBackgroundColor(Color.parseColor("#dddddd"));
        RelativeLayout.LayoutParams relParam =
                new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, img_width - 4),
                        PageRenderer.dpToPx(context, img_height - 4));
        relParam.setMargins(PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2));
        img.setScaleType(ScaleType.FIT_XY);
        relLayout.addView(img, relParam);
        rowLinear.addView(relLayout, param);
    }

    /**
     * Checks every 50 ms until listContainer has a positive width, meaning it has been laid out,
     * then starts stateHandler at state 0. With no Looper argument, the Handler uses the looper of
     * the thread that constructs the dialog.
     */
    public final Handler sizeHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (listContainer.getWidth() <= 0) {
                sizeHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                stateHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    public final Handler stateHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // States run in order: 0 hides the content, 1 builds the tabs and the first grid, 2
            // shows the content and hides the loading view.
            switch (msg.what) {
                case 0:
                    findViewById(R.id.scrollView).setVisibility(View.GONE);
                    findViewById(R.id.dlg_header).setVisibility(View.GONE);
                    stateHandler.sendEmptyMessage(1);
                    break;
                case 1:
                    // This is sent before the tabs are built, but the message is queued on the
                    // same looper, so state 2 runs only after this case returns.
                    LayoutChangeDialog.this.showListHandler.sendEmptyMessage(0);
                    LayoutChangeDialog.this.topContainer.removeAllViews();
                    LayoutChangeDialog.this.listContainer.removeAllViews();
                    for(int i = 0; i < LayoutChangeDialog.this.categories.size(); i++) {
                        View cellView = new View(LayoutChangeDialog.this.context);
                        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE; each
                        // tab inflates its own cell with no parent.
                        cellView = ((LayoutInflater) LayoutChangeDialog.this.context.getSystemService("layout_inflater")).inflate(R.layout.dlg_layout_change_category_item_s8, null);
                        ((TextView) cellView.findViewById(R.id.txtCategoryName)).setText(categories.get(i).title);
                        TextView tCategoryName = cellView.findViewById(R.id.txtCategoryName);
                        // Tab 0 starts highlighted in #222450 with its marker visible and its grid
                        // filled; the other tabs get black text and a hidden marker.
                        if(i == 0) 
                        {
                            ((RelativeLayout) ViewUtils.setColorAndFindView("#222450", tCategoryName, cellView, R.id.layoutSelect)).setVisibility(View.VISIBLE);
                            showCategory(i);
                        }
                        else
                        {
                            ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", tCategoryName, cellView, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
                        }
                        topContainer.addView(cellView);
                        // The tag holds the tab index, which is also the category index into
                        // categories and chapters.
                        cellView.setTag(i);
                        cellView.setOnClickListener(new LayoutCategoryClickListener(LayoutChangeDialog.this));
                    }
                    break;
                case 2:
                    findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                    findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                    // Stops the repeating loading-image messages now that the content is visible.
                    loadingHandler.removeMessages(0);
                    break;
            }
            return true;
        }
    });

    /**
     * Only forwards to state 2; returning false lets Handler.handleMessage run as well, and for a
     * plain Handler that method does nothing.
     */
    public final Handler showListHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            stateHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Each message loads the loading_icon raw resource into imgLoading and schedules the next
     * message 100 ms later, so the loop repeats until state 2 removes message 0. A failed load is
     * printed and the loop goes on.
     */
    public Handler loadingHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                ImageViewTarget viewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(getContext())
                        .load(R.raw.loading_icon)
                        .into(viewTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("LoadingImageHandler", "Cur Image index = 0");
            loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };
}
