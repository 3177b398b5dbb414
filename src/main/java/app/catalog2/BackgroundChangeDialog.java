/*
 * Shows background thumbnails under category tabs and downloads the one the user taps. onCreate
 * messages waitWidthHandler, which polls every 50 ms until layoutList has a width; contentHandler
 * then hides the content, builds one tab per categories entry, fills the grid for the first tab
 * through selectCategory and shows the content again. Thumbnails index into pageGroups, so it
 * needs a group list at every index a tab can pass. BackgroundClickListener writes the tapped
 * item's key to fileName and starts a DownloadTask, which fetches the file and its thumbnail and
 * then dismisses the dialog.
 */
package app.catalog2;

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

import androidx.appcompat.widget.FileDownloader;
import androidx.fragment.app.ImageHelper;
import androidx.fragment.app.UrlBuilder;
import androidx.lifecycle.FileHelper;

import calc.MathUtils;

import app.network.ColorProfileUtil;

import app.printpreview.ViewUtils;

import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import imagerequest.ImageRequestManager;
import imagetarget.ImageTarget;

import util.PathUtil;

import com.google.firebase.ListFactory;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.PageLayout;

public class BackgroundChangeDialog extends Dialog {

    public Context context;
    /**
     * Tab titles, one tab per entry; entry i pairs with pageGroups entry i when that tab is
     * selected.
     */
    public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
    public PageLayout bookSettings;
    public Book bookData;
    public LinearLayout layoutList;
    public LinearLayout categoryLayout;
    /**
     * Per category, the BookData groups whose coverItems become thumbnails, indexed by category,
     * then group, then cover item: the same triple stored in each thumbnail's tags.
     */
    public ArrayList<ArrayList<BookData>> pageGroups = new ArrayList<ArrayList<BookData>>();
    /**
     * Key of the tapped cover item, set by BackgroundClickListener and read by DownloadTask on its
     * worker thread; it names the file to download and, with .xml replaced by _thumb.jpg, its
     * thumbnail.
     */
    public String fileName = "";
    /**
     * Thumbnails per grid row; it also divides the screen-derived width into tile widths and
     * decides which tile in a row drops its right margin.
     */
    public int columnCount = 3;
    public DisplayOptions imageOptions;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The display options show the stub drawable while a thumbnail loads and the camera
     * placeholder for an empty URI or a failed load, cache in memory and on disk, honour EXIF
     * orientation, and clear the view before loading so a reused view does not briefly show an
     * older picture.
     */
    public BackgroundChangeDialog(Context context, Book bookData, PageLayout bookSettings) {
        super(context);
        this.context = context;
        this.bookSettings = bookSettings;
        this.bookData = bookData;
        DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
        builder.imageResOnLoading = R.drawable.stub;
        builder.imageResForEmptyUri = R.drawable.no_image_camera;
        builder.imageResOnFail = R.drawable.no_image_camera;
        builder.cacheInMemory = true;
        builder.cacheOnDisk = true;
        builder.considerExifParams = true;
        builder.resetViewBeforeLoading = true;
        this.imageOptions = builder.build();
    }

    /**
     * Rebuilds the thumbnail grid for category index and resets every other tab to black with its
     * selection marker hidden; the caller highlights the chosen tab itself. Thumbnails are added
     * only for cover items whose attrType is "page", and only when bookSettings.pageType is 7; for
     * any other page type no thumbnail is placed.
     */
    public void selectCategory(int index) {

        // Keys already placed during this call, so a key that appears in several groups yields a
        // single thumbnail.
        ArrayList<String> xmlArray = ListFactory.newList();
        // When called from contentHandler while the first tab is being built, categoryLayout is
        // still empty, so this loop does nothing.
        for (int k = 0; k < categoryLayout.getChildCount(); k++) {
            if (k != index) {
                View categoryItem = categoryLayout.getChildAt(k);
                TextView txtCategoryName = categoryItem.findViewById(R.id.txtCategoryName);
                RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName, categoryItem, R.id.layoutSelect);
                layoutSelect.setVisibility(View.INVISIBLE);
            }
        }

        layoutList.removeAllViews();

        // count is the number of thumbnails placed so far; a new horizontal row opens whenever it
        // is a multiple of columnCount, e.g. with 3 columns, tiles 0, 3 and 6 start rows.
        LinearLayout row = null;
        int count = 0;

        // 중복되는 것은 처리 해야 함
        for (int i = 0; i < pageGroups.get(index).size(); i++) {
            for (int j = 0; j < pageGroups.get(index).get(i).coverItems.size(); j++) {
                if (count % columnCount == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    layoutList.addView(row);
                }

                if (bookSettings.pageType != 1) {
                    if (pageGroups.get(index).get(i).coverItems.get(j).attrType.equals("page")) {
                        if (bookSettings.pageType == 7) {
                            String cacheFileName = pageGroups.get(index).get(i).coverItems.get(j).attrKey;
                            // Null or empty keys are skipped and do not advance count.
                            if (cacheFileName != null && !cacheFileName.equals("")) {
                                boolean isExist = false;
                                for (String name : xmlArray) {
                                    if (name.equals(cacheFileName)) {
                                        isExist = true;
                                        break;
                                    }
                                }
                                if (!isExist) {
                                    xmlArray.add(cacheFileName);
                                    // Only the suffix changes, e.g. bg01.xml becomes
                                    // bg01_thumb.jpg; DownloadTask derives the same name, so a
                                    // downloaded thumbnail is found here locally next time.
                                    String fileName = cacheFileName.replace(".xml", "_thumb.jpg");
                                    DisplayMetrics dp = new DisplayMetrics();
                                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                                    Display lcdDisplay = wm.getDefaultDisplay();
                                    lcdDisplay.getMetrics(dp);

                                    // The width comes from the screen's pixel width and density
                                    // through roundDivideOffset; width2 splits it across the
                                    // columns and height2 starts at half a column, e.g. 360 gives
                                    // tiles of 120 by 60. These are dp values, since they are
                                    // later passed to dpToPx.
                                    int width = ColorProfileUtil.roundDivideOffset(dp.widthPixels, dp.density, -60);
                                    int width2 = width / columnCount;
                                    int height2 = width2 / 2;

                                    // B5 and A4 are mapped to their inch dimensions; any other
                                    // size name must already have the form WxH, because
                                    // sizeArray[1] is read. When the two sides differ, height2 is
                                    // rescaled by MathUtils.scaleByRatio from them; square sizes
                                    // keep the half-width height.
                                    String size = PageRenderer.getPaperSizeName2(bookData.version);
                                    if (size.equals("B5"))
                                        size = "6.9x9.8";
                                    else if (size.equals("A4"))
                                        size = "8.3x11.7";
                                    String[] sizeArray = size.split("x");
                                    if (!sizeArray[0].equals(sizeArray[1])) {
                                        height2 = (int) MathUtils.scaleByRatio(sizeArray[0],
                                                Float.parseFloat(sizeArray[1]), height2);
                                    }
                                    ImageView imgView = new ImageView(context);

                                    String filePath = ImageHelper.concat(new StringBuilder(), StoragePaths.galrilioV2BackgroundPath, fileName);
                                    String imagePath;
                                    if (!FileHelper.exists(filePath)) {
                                        imagePath = UrlBuilder.build(context, new StringBuilder(), "https://app.service.example/", "download/simplebook_v2/background/", fileName);
                                    } else {
                                        imagePath = PathUtil.concat("file://", filePath);
                                    }
                                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    this.imageLoader.displayImage(imagePath, imgView, imageOptions);
                                    imgView.setAdjustViewBounds(true);
                                    Gallery.LayoutParams params = new Gallery.LayoutParams(
                                            PageRenderer.dpToPx(context, width2),
                                            PageRenderer.dpToPx(context, height2));
                                    imgView.setLayoutParams(params);
                                    // The category, group and cover item indices let
                                    // BackgroundClickListener locate the tapped item again.
                                    imgView.setTag(R.string.KEY_PARAM_1, index);
                                    imgView.setTag(R.string.KEY_PARAM_2, i);
                                    imgView.setTag(R.string.KEY_PARAM_3, j);
                                    imgView.setOnClickListener(new BackgroundClickListener(this));
                                    TableRow.LayoutParams tParams = new TableRow.LayoutParams(
                                            PageRenderer.dpToPx(context, width2),
                                            PageRenderer.dpToPx(context, height2));
                                    // Every tile except the last in a row gets a 10 dp right gap,
                                    // e.g. with 3 columns the tiles at count 2, 5 and 8 get none;
                                    // every tile gets a 10 dp bottom gap.
                                    if (count % columnCount != columnCount - 1) {
                                        tParams.rightMargin = PageRenderer.dpToPx(context, 10);
                                    }
                                    tParams.bottomMargin = PageRenderer.dpToPx(context, 10);
                                    // The grey RelativeLayout is the tile's frame: the image is
                                    // shrunk by 4 dp and inset 2 dp on each side, leaving a 2 dp
                                    // border.
                                    RelativeLayout imgLayout = new RelativeLayout(context);
                                    imgLayout.setBackgroundColor(Color.parseColor("#dddddd"));
                                    // Shrinking only after tParams is built keeps the outer tile
                                    // at full size while just the inner image gets smaller.
                                    width2 -= 4;
                                    height2 -= 4;
                                    RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                                            PageRenderer.dpToPx(context, width2),
                                            PageRenderer.dpToPx(context, height2));
                                    lParams.setMargins(PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2),
                                            PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2));
                                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    imgLayout.addView(imgView, lParams);
                                    row.addView(imgLayout, tParams);
                                    // count rises only for a placed thumbnail, so row breaks and
                                    // margins follow the visible tiles.
                                    count++;
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    public void onBackPressed() {
        dismiss();
    }

    /**
     * The no-title feature is requested before setContentView, as Android requires, and the
     * transparent window background lets the layout's own shape show. Building the content is left
     * to waitWidthHandler, which waits until layoutList has been laid out.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setContentView(R.layout.dlg_background_change);
        setCanceledOnTouchOutside(true);

        layoutList = findViewById(R.id.layoutList);
        categoryLayout = findViewById(R.id.layoutTop);

        // The close button is made visible and dismisses without downloading anything.
        ImageView refresh = findViewById(R.id.btnClose);
        refresh.setVisibility(View.VISIBLE);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView txtLoading = findViewById(R.id.txtLoading);
        txtLoading.setText("포토북 배경을 불러오는 중입니다");

        waitWidthHandler.sendEmptyMessage(0);
    }

    /**
     * Downloads the chosen background and its thumbnail off the UI thread behind a non-cancelable
     * loading dialog, then closes this dialog. An AsyncTask instance executes only once, so
     * BackgroundClickListener creates a new one per tap.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, Void> {

        public LoadingDialog dialog = null;

        public DownloadTask() {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Any loading dialog still held by this task is closed before a new one is shown.
            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = new LoadingDialog(context); // LoadingDialog 생성
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        public Void doInBackground(Void... value) {

            // fileName is read when the worker runs; the file and then its thumbnail are saved
            // under StoragePaths.galrilioV2BackgroundPath from the server's background download
            // path.
            if (!fileName.isEmpty() || !new File(PathUtil.concat(StoragePaths.galrilioV2BackgroundPath, fileName)).exists()) {
                String server = "https://app.service.example/";
                String downloadUrl = UrlBuilder.build(context, new StringBuilder(), server,
                        "download/simplebook_v2/background/", fileName);
                FileDownloader.download(StoragePaths.galrilioV2BackgroundPath, fileName, downloadUrl);
            }

            String thumbFileName = fileName.replace(".xml", "_thumb.jpg");

            if (!thumbFileName.isEmpty() || !new File(PathUtil.concat(StoragePaths.galrilioV2BackgroundPath, thumbFileName)).exists()) {
                String server = "https://app.service.example/";
                String thumbDownloadUrl = UrlBuilder.build(context, new StringBuilder(), server,
                        "download/simplebook_v2/background/", thumbFileName);
                FileDownloader.download(StoragePaths.galrilioV2BackgroundPath, thumbFileName, thumbDownloadUrl);
            }
            return null;
        }

        public void onPostExecute(Void n) {
            super.onPostExecute(n);
            if (dialog != null && dialog.isShowing()) {
                // An IllegalArgumentException from dismissing the loading dialog is ignored so the
                // background dialog itself is still dismissed below.
                try {
                    dialog.dismiss();
                    dialog = null;
                } catch (IllegalArgumentException e) {
                }
            }
            dismiss();
        }
    }

    /**
     * Polls every 50 ms until layoutList has a nonzero width, then hands over to contentHandler
     * with message 0.
     */
    public final Handler waitWidthHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (layoutList.getWidth() <= 0) {
                BackgroundChangeDialog.this.waitWidthHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                BackgroundChangeDialog.this.contentHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * Message 0 hides the scroll view and header and queues message 1. Message 1 queues message 2
     * through showHandler, then clears and rebuilds the tabs and the first category's grid; since
     * message 2 is handled only after this call returns, the content reappears once fully built.
     * Message 2 shows the content, hides the loading area and cancels pending loadingHandler
     * messages.
     */
    public final Handler contentHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            int msgWhat = msg.what;

            if (msgWhat == 0) {
                BackgroundChangeDialog.this.findViewById(R.id.scrollView).setVisibility(View.GONE);
                BackgroundChangeDialog.this.findViewById(R.id.dlg_header).setVisibility(View.GONE);
                contentHandler.sendEmptyMessage(1);
            } else if (msgWhat == 1) {

                showHandler.sendEmptyMessage(0);

                // With an empty categories list no tab is added and the grid stays empty.
                categoryLayout.removeAllViews();
                layoutList.removeAllViews();

                for (int i = 0; i < categories.size(); i++) {

                    View colorItem = new View(context);
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                    View v = vi.inflate(R.layout.dlg_layout_change_category_item_s8, null);

                    TextView txtCategoryName = v.findViewById(R.id.txtCategoryName);
                    // This local shadows the categoryLayout field; the tab strip the item joins
                    // below is still the field.
                    RelativeLayout categoryLayout;
                    txtCategoryName.setText(categories.get(i).title);
                    txtCategoryName = v.findViewById(R.id.txtCategoryName);
                    // The first tab is highlighted in dark blue and its grid built at once; later
                    // tabs start black with their marker hidden.
                    if (i == 0) {
                        categoryLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", txtCategoryName, v, R.id.layoutSelect);
                        categoryLayout.setVisibility(View.VISIBLE);
                        selectCategory(i);
                    } else {
                        categoryLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName, v, R.id.layoutSelect);
                        categoryLayout.setVisibility(View.INVISIBLE);
                    }

                    BackgroundChangeDialog.this.categoryLayout.addView(v);
                    // The tab's position becomes its plain tag, which CategoryClickListener reads
                    // back.
                    v.setTag(i);
                    v.setOnClickListener(new CategoryClickListener(BackgroundChangeDialog.this));
                }
            } else if (msgWhat == 2) {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler.removeMessages(0);
            }

            return true;
        }

    });

    /**
     * Forwards to contentHandler message 2 through the message queue, so it runs after the message
     * being handled.
     */
    public final Handler showHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            BackgroundChangeDialog.this.contentHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * While running, reloads the animated loading icon into imgLoading and reposts itself every
     * 100 ms; a load failure is printed and does not stop the loop. contentHandler message 2
     * removes its pending messages, which ends it.
     */
    public Handler loadingHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                ImageRequestManager.with(BackgroundChangeDialog.this.getContext()).load(R.raw.loading_icon).into(new ImageTarget(BackgroundChangeDialog.this.findViewById(R.id.imgLoading)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e("LoadingImageHandler", "Cur Image index = 0");

            BackgroundChangeDialog.this.loadingHandler.sendEmptyMessageDelayed(0, 100L);
        }
    };

}
