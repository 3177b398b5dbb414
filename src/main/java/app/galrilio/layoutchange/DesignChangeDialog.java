/*
 * Shows design candidates for one page of a book as category tabs over a grid of preview
 * thumbnails, and downloads the files of the design the user taps before closing. After onCreate,
 * sizeHandler polls until the list view has a width. renderHandler then hides the content, builds
 * one tab per entry of categories, fills the grid for the first tab through showCategory and
 * reveals the content again. Tapping a tab goes through BackgroundCategoryClickListener back into
 * showCategory. Tapping a thumbnail stores selectedPage and selectedItem and runs DownloadTask,
 * which fetches missing files in the background and then dismisses the dialog.
 */
package app.galrilio.layoutchange;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.CartAndText;
import androidx.lifecycle.NodeAndFile;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import app.printpreview.ViewUtils;

import app.network.ColorProfileUtil;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;

import util.PathUtil;

import calc.MathUtils;

import imagetarget.ImageTarget;
import imagerequest.ImageRequestManager;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.PageLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * 현재 페이지레이아웃에 맞는 디자인 후보들을 카테고리별로 현시하고, 사용자가 선택한 디자인의 파일들을 받는다.
 * context : Activity Context
 * source : 책전체정보
 * layoutType : 페이지레이아웃정보
 */
public class DesignChangeDialog extends Dialog{

    public Context             context;
    public Book                source;
    public PageLayout          layoutType;
    /**
     * selectedPage and selectedItem stay null until a thumbnail is tapped. They are set just
     * before DownloadTask runs and can still be read once the dialog has closed.
     */
    public BookData         selectedPage;
    public LinearLayout        categoryLayout;
    public LinearLayout        groupLayout;
    public BookData.BookAttribute selectedItem;
    /**
     * categories and groups are parallel lists: the tab built for categories index p shows
     * groups.get(p), so groups needs an entry for every category, in the same order.
     */
    public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
    public ArrayList<ArrayList<BookData>> groups = new ArrayList<ArrayList<BookData>>();
    /**
     * Thumbnails per row. It also divides the usable width into cell widths and decides which cell
     * has no right margin.
     */
    public int                 columns = 3;

    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayOptions options;

    public DesignChangeDialog(Context context, Book source, PageLayout layoutType){
        super(context);
        this.context = context;
        this.source = source;
        this.layoutType = layoutType;

        // Preview images show the stub drawable while loading and the camera placeholder when
        // loading fails or the URI is empty. They are cached in memory and on disk, and each view
        // is reset before a load.
        DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
        builder.imageResOnLoading = R.drawable.stub;
        builder.imageResOnFail = R.drawable.no_image_camera;
        builder.imageResForEmptyUri = R.drawable.no_image_camera;
        builder.cacheInMemory = true;
        builder.cacheOnDisk = true;
        builder.decodingOptimized = true;
        builder.resetViewBeforeLoading = true;
        options = builder.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_layout_change);
        setCanceledOnTouchOutside(true);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText("디자인변경");


        TextView t1 = findViewById(R.id.txtLoading);
        t1.setText("디자인목록을 불러오는 중입니다");

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        categoryLayout = findViewById(R.id.layoutList);
        groupLayout = findViewById(R.id.layoutTop);
        // Starts the render chain. The list is built only after sizeHandler sees a laid-out
        // categoryLayout.
        sizeHandler.sendEmptyMessage(0);
    }

    /**
     * Adds one thumbnail cell to the horizontal row layout. categoryIndex, groupIndex and
     * itemIndex locate the item in groups for the tap handler. index is the running cell count
     * within the category and only decides the right margin.
     */
    public void addThumbnail(int categoryIndex, int groupIndex, int itemIndex, String previewFileName, LinearLayout layout, int index){
        String url;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);

        // Cell width in dp, since dpToPx is applied later: the roundDivideOffset result is split
        // across columns. For example, a result of 300 gives 100 with three columns, and the
        // height starts at half of that, 50.
        int imageWidth = ColorProfileUtil.roundDivideOffset(metrics.widthPixels, metrics.density, -60) / columns;
        int imageHeight = imageWidth / 2;
        // The paper size name must be two sides joined by x, or paperSize[1] is out of range.
        // Square sizes keep the half-width height; other sizes rescale it through
        // MathUtils.scaleByRatio using both sides.
        String[] paperSize = PageRenderer.getPaperSizeName2(source.version).split("x");

        if (!paperSize[0].equals(paperSize[1])){
            imageHeight = (int)MathUtils.scaleByRatio(paperSize[0], Float.parseFloat(paperSize[1]), imageHeight);
        }
        StringBuilder urlBuilder;
        String basePath;
        // Uses the local preview file when it already exists under galrilioV2PreviewPath,
        // otherwise loads it from the server preview folder.
        if(NodeAndFile.exists(CartAndText.append(new StringBuilder(), StoragePaths.galrilioV2PreviewPath, previewFileName))) {
            urlBuilder = android.support.v4.media.TextAndTotals.newBuilder("file://");
            basePath = StoragePaths.galrilioV2PreviewPath;
        }
        else {
            urlBuilder = new StringBuilder();
            AppUtils.getServerUrl(context);
            urlBuilder.append("https://app100.photobook.example/");
            basePath = "download/galrilio_v2/preview/";
        }
        url = CartAndText.append(urlBuilder, basePath, previewFileName);
        ImageView imgView = new ImageView(context);
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageLoader.displayImage(url, imgView, options);

        imgView.setAdjustViewBounds(true);
        // These Gallery params are replaced when relayout.addView attaches the view with
        // relativeParam below.
        imgView.setLayoutParams(new Gallery.LayoutParams(PageRenderer.dpToPx(context, imageWidth), PageRenderer.dpToPx(context, imageHeight)));
        // All thumbnails share one click handler, and these three tags tell it which item was
        // tapped. They index into groups at tap time, so groups must keep its order while the grid
        // is shown.
        imgView.setTag(R.string.KEY_PARAM_1 , categoryIndex);
        imgView.setTag(R.string.KEY_PARAM_2 , groupIndex);
        imgView.setTag(R.string.KEY_PARAM_3 , itemIndex);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int categoryIndex = (int)v.getTag(R.string.KEY_PARAM_1);
                int groupIndex = (int)v.getTag(R.string.KEY_PARAM_2);
                int itemIndex = (int)v.getTag(R.string.KEY_PARAM_3);
                // selectedPage is the whole BookData group and selectedItem the tapped coverItems
                // entry. DownloadTask reads the attribute names of selectedItem on its worker
                // thread.
                selectedPage = groups.get(categoryIndex).get(groupIndex);
                selectedItem = groups.get(categoryIndex).get(groupIndex).coverItems.get(itemIndex);
                new DownloadTask().execute();
            }
        });
        TableRow.LayoutParams param = new TableRow.LayoutParams(PageRenderer.dpToPx(context, imageWidth), PageRenderer.dpToPx(context, imageHeight));
        // Only the last column drops the right margin. With columns 3, index 0 and 1 get 10 dp,
        // index 2 gets none, and index 3 opens the next row with a margin again.
        if((index % columns) != columns - 1)        param.rightMargin = PageRenderer.dpToPx(context, 10);
        param.bottomMargin = PageRenderer.dpToPx(context, 10);
        RelativeLayout relayout = new RelativeLayout(context);
        relayout.setBackgroundColor(Color.parseColor("#dddddd"));

        // The image is 4 dp smaller than the cell and inset 2 dp on every side, so the #dddddd
        // background shows as a 2 dp frame.
        RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, imageWidth - 4), PageRenderer.dpToPx(context, (imageHeight - 4)));
        relativeParam.setMargins(PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2));
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        relayout.addView(imgView, relativeParam);
        layout.addView(relayout, param);
    }

    /**
     * Reposts itself every 50 ms while categoryLayout has no width, because views have no size
     * before their first layout pass. After that it hands over to renderHandler.
     */
    public final Handler sizeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (categoryLayout.getWidth() <= 0)  sizeHandler.sendEmptyMessageDelayed(0, 50);
            else                                      renderHandler.sendEmptyMessage(0);
            return true;
        }
    });

    /**
     * Three steps, selected by msg.what. Step 0 hides the list and header, step 1 rebuilds the
     * tabs and the first category's grid, and step 2 shows them again, hides the loading view and
     * stops loadingHandler. Each step runs as its own message on the main looper.
     */
    public final Handler renderHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 0){
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                renderHandler.sendEmptyMessage(1);
            }
            else if (msg.what == 1) {
                // This is queued before the rebuild but handled after this message returns. So
                // step 2 only arrives, through scrollHandler, once the tabs and grid exist.
                scrollHandler.sendEmptyMessage(0);
                groupLayout.removeAllViews();
                categoryLayout.removeAllViews();

                // One tab per category. The first tab is drawn red with a visible underline and
                // its grid is built at once; the rest are black with the underline hidden.
                for(int i = 0; i < categories.size(); i ++){
                    new View(context);
                    RelativeLayout categoryLine = null;
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View groupLay = inflater.inflate(R.layout.dlg_layout_change_category_item, null);
                    ((TextView)groupLay.findViewById(R.id.txtCategoryName)).setText(categories.get(i).title);
                    TextView txtCategoryName = groupLay.findViewById(R.id.txtCategoryName);
                    if(i == 0){
                        categoryLine = (RelativeLayout)ViewUtils.setColorAndFindView("#f04124", txtCategoryName, groupLay, R.id.layoutSelect);
                        categoryLine.setVisibility(View.VISIBLE);
                        // This runs before the first tab is added to groupLayout, so the reset
                        // loop in showCategory finds no tabs yet.
                        showCategory(i);
                    }
                    else{
                        categoryLine = (RelativeLayout)ViewUtils.setColorAndFindView("#000000", txtCategoryName, groupLay, R.id.layoutSelect);
                        categoryLine.setVisibility(View.INVISIBLE);
                    }
                    groupLayout.addView(groupLay);

                    // The category index that BackgroundCategoryClickListener reads back and
                    // passes to showCategory.
                    groupLay.setTag(i);
                    groupLay.setOnClickListener(new BackgroundCategoryClickListener(DesignChangeDialog.this));
                }
            }
            else if (msg.what == 2){
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler.removeMessages(0);
            }
            return true;
        }
    });

    public final Handler scrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // This only forwards to step 2. Returning false also lets the Handler's own
            // handleMessage run, which this Handler leaves as the default.
            renderHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Resets every tab except p to black with its underline hidden, then rebuilds categoryLayout
     * from groups.get(p). The caller highlights tab p itself. Rows are horizontal LinearLayouts,
     * and a new one opens whenever cnt reaches a multiple of columns.
     */
    public void showCategory(int p){
        for(int i = 0; i < (groupLayout.getChildCount()); i ++){
            if(i != p){
                View groupLay = groupLayout.getChildAt(i);
                TextView txtCategoryName = groupLay.findViewById(R.id.txtCategoryName);
                RelativeLayout categoryLine = (RelativeLayout)ViewUtils.setColorAndFindView("#000000", txtCategoryName, groupLay, R.id.layoutSelect);
                categoryLine.setVisibility(View.INVISIBLE);
            }
        }

        int cnt = 0;
        LinearLayout layout = null;

        categoryLayout.removeAllViews();
        for(int i = 0; i < groups.get(p).size(); i ++){

            // For pageType 7, each group gets a header line showing its fontFace, and cnt is reset
            // so every group starts its own row. For other types, cells keep filling the current
            // row across group boundaries.
            if(layoutType.pageType == 7){

                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View lineLay = inflater.inflate(R.layout.dlg_background_change_group_line, null);
                ((TextView)lineLay.findViewById(R.id.txtGroupName)).setText(groups.get(p).get(i).fontFace);
                categoryLayout.addView(lineLay);
                cnt = 0;
            }

            for(int j = 0; j < groups.get(p).get(i).coverItems.size(); j ++){
                if((cnt % columns) == 0){
                    layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    categoryLayout.addView(layout);
                }

                // For pageType 1, a group shows at most one item: the first whose attrValue equals
                // the book's paper size code. The loop then breaks.
                if(layoutType.pageType == 1){
                    if(PageRenderer.paperSizeCode(source.version).equals(groups.get(p).get(i).coverItems.get(j).attrValue)){
                        String previewFileName = groups.get(p).get(i).coverItems.get(j).attrImage;
                        addThumbnail(p, i, j, previewFileName, layout, cnt ++);
                        break;
                    }
                }
                else if((groups.get(p).get(i).coverItems.get(j).attrType.equals("prolog") && layoutType.pageType == 2 )
                        || (groups.get(p).get(i).coverItems.get(j).attrType.equals("page")) && layoutType.pageType == 7
                        || (groups.get(p).get(i).coverItems.get(j).attrType.equals("epilog") && layoutType.pageType == 3 ))
                {
                    String previewFileName = groups.get(p).get(i).coverItems.get(j).attrImage;
                    // Items without a preview image are skipped before cnt advances, so they leave
                    // no gap in the row.
                    if(previewFileName == null || previewFileName.equals(""))
                        continue;
                    addThumbnail(p, i, j, previewFileName, layout, cnt ++);
                }
            }
        }
    }

    /**
     * Reloads the loading icon into imgLoading and reposts itself every 100 ms. The loop stops
     * only when renderHandler step 2 removes the pending message 0; a failed icon load is printed
     * and the loop goes on.
     */
    public Handler loadingHandler = new Handler(){ //목록을 불러오는 동안 로딩아이콘을 현시한다.
        public void handleMessage(Message msg){

            try {
                ImageTarget loadingView = new ImageTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(loadingView);

            } catch (Exception e1) {
                e1.printStackTrace();
            }

            Log.e("LoadingImageHandler", "Cur Image index = " + 0 );
            loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    /**
     * Fetches up to four files named by selectedItem into local folders under a non-cancelable
     * loading dialog, then closes the design dialog. It must start after selectedItem is set, as
     * the thumbnail click does.
     */
    public class DownloadTask extends AsyncTask<Void, Void, Void> {

        public LoadingDialog loadingDialog = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (loadingDialog != null)
                loadingDialog.dismiss();
            loadingDialog = new LoadingDialog(context);
            // Not cancelable, so the user waits until every download attempt has finished.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        public Void doInBackground(Void... param) {
            String backgroundPath = StoragePaths.galrilioBackgroundPath;
            String layoutPath = StoragePaths.galrilioLayoutPath;
            String decoPath = StoragePaths.galrilioDecoPath;
            String previewPath = StoragePaths.galrilioPreviewPath;
            // Only the deco folder is created here; the other three paths are used as given.
            PageRenderer.ensureDirectory(decoPath);
            AppUtils.getServerUrl(context);
            AppUtils.getServerUrl(context);
            AppUtils.getServerUrl(context);
            AppUtils.getServerUrl(context);

            //배경도안파일을 받기
            String backgroundUrl = "https://app100.photobook.example/download/galrilio/background_s5/";
            // Each file follows the same pattern. The name comes from one attribute of
            // selectedItem: attrKey for background, attrName for layout, attrLabel for deco and
            // attrImage for preview. It is downloaded only when the name is non-empty and the file
            // is not already in its local folder, so an existing file is never refreshed.
            String backgroundFileName = selectedItem.attrKey;

            File backgroundConfig = new File(PathUtil.combinePath(backgroundPath, backgroundFileName));
            if(!backgroundFileName.isEmpty() && !backgroundConfig.exists()){
                backgroundUrl = PathUtil.combinePath(backgroundUrl, backgroundFileName);
                DownloadAndMeasure.download(backgroundPath, backgroundFileName, backgroundUrl);
            }

            //레이아웃파일을 받기
            String layoutUrl = "https://app100.photobook.example/download/galrilio/layout_s5/";
            String layoutFileName = selectedItem.attrName;
            File layoutConfig = new File(PathUtil.combinePath(layoutPath, layoutFileName));
            if(!layoutFileName.isEmpty() && !layoutConfig.exists()){
                layoutUrl = PathUtil.combinePath(layoutUrl, layoutFileName);
                DownloadAndMeasure.download(layoutPath, layoutFileName, layoutUrl);
            }

            //장식파일 받기
            String decoUrl = "https://app100.photobook.example/download/galrilio/deco/";
            String decoFileName = selectedItem.attrLabel;
            File decoConfig = new File(PathUtil.combinePath(decoPath, decoFileName));
            if(!decoFileName.isEmpty() && !decoConfig.exists()){
                decoUrl = PathUtil.combinePath(decoUrl, decoFileName);
                DownloadAndMeasure.download(decoPath, decoFileName, decoUrl);
            }

            //프리뷰파일 받기
            String previewUrl = "https://app100.photobook.example/download/galrilio/preview/";
            String previewFileName = selectedItem.attrImage;
            File previewConfig = new File(PathUtil.combinePath(previewPath, previewFileName));
            if(!previewFileName.isEmpty() && !previewConfig.exists()){
                previewUrl = PathUtil.combinePath(previewUrl, previewFileName);
                DownloadAndMeasure.download(previewPath, previewFileName, previewUrl);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            super.onPostExecute(param);
            // The loading dialog is dismissed only while it is still showing. An
            // IllegalArgumentException from dismiss is ignored, so the design dialog below still
            // closes.
            if (loadingDialog != null && loadingDialog.isShowing())
                try {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                } catch (IllegalArgumentException e) {

                }

            // No download result is checked before this. Callers read selectedPage and
            // selectedItem after the dialog closes.
            dismiss();
        }
    }
}
