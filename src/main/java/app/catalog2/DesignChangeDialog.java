/*
 * Shows design previews grouped into category tabs and, when a preview is tapped, fetches that
 * item's files and closes. After onCreate, waitForWidthHandler waits until the list has a width,
 * then contentHandler hides the content (0), builds the tabs and first category (1), and shows the
 * content again (2, reached through hideLoadingHandler). categories and groups are parallel lists
 * indexed by category, and showCategory filters each group's coverItems by settings.pageType. A
 * tile tap records selectedGroup and selectedItem, then PreviewDownloadTask reads selectedItem on
 * a worker thread and dismisses the dialog when it finishes.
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
import android.support.v4.media.TextAndTotals;
import android.util.DisplayMetrics;
import android.util.Log;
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

import imagerequest.ImageRequestManager;
import imagetarget.ImageTarget;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;

import app.network.ColorProfileUtil;

import app.printpreview.ViewUtils;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;

import util.PathUtil;

import calc.MathUtils;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.PageLayout;

/**
 * Dialog that lists design previews per category and, on a tap, downloads the selected item's
 * background, layout, deco and preview files before closing.
 */
public class DesignChangeDialog extends Dialog {

    /**
     * Item of the last tapped tile. It is written on the main thread before PreviewDownloadTask
     * starts, read by that task in the background, and left set after the dialog closes.
     */
    public BookData.BookAttribute selectedItem;
    /**
     * Only pageType is read here, and it decides which coverItems get tiles in showCategory.
     */
    public PageLayout settings;
    /**
     * Group that holds selectedItem, set together with it on a tile tap.
     */
    public BookData selectedGroup;
    public Context context;
    /**
     * Its version gives both the paper size code used for filtering and the paper size name used
     * for tile heights.
     */
    public Book bookInfo;
    /**
     * Number of preview tiles per row; showCategory and addPreviewItem both use it for row breaks
     * and right margins.
     */
    public int columns = 3;

    /**
     * One tab per entry, titled from title; entry k pairs with groups.get(k).
     */
    public ArrayList<BookInfo> categories = new ArrayList<>();
    /**
     * For each category, the groups whose coverItems become tiles; tile tags index into it as
     * category, group, item.
     */
    public ArrayList<ArrayList< BookData>> groups = new ArrayList<>();
    public LinearLayout listLayout;
    public LinearLayout categoryLayout;
    /**
     * Built once in the constructor and shared by every tile.
     */
    public DisplayOptions displayOptions;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Polls every 50 ms until the list layout has been measured, because tile sizes are only built
     * once a width exists; a layout that never gets a width keeps this polling forever.
     */
    public final Handler waitForWidthHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // getWidth is 0 until the list has been laid out, so early polls repost instead of
            // building tiles.
            if (listLayout.getWidth() <= 0) {
                waitForWidthHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                contentHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * Message 0 hides the list and header, 1 rebuilds the category tabs and the first category's
     * tiles, and 2 shows the content and stops the loading animation.
     */
    public final Handler contentHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                // The rebuild is sent as a separate message, so hiding and rebuilding happen in
                // separate message passes.
                contentHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // Queued before the rebuild, but it runs only after this message returns, so the
                // list is shown once it has been filled.
                hideLoadingHandler.sendEmptyMessage(0);
                // Both containers are cleared first so that a repeated message 1 does not
                // duplicate tabs or tiles.
                categoryLayout.removeAllViews();
                listLayout.removeAllViews();
                for (int k = 0; k < categories.size(); k++) {
                    View v2 = new View(context);
                    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent; categoryLayout.addView below attaches it, and the
                    // View created just above is discarded.
                    v2 = li.inflate(R.layout.dlg_layout_change_category_item_s8, null);

                    TextView title = v2.findViewById(R.id.txtCategoryName);
                    title.setText(categories.get(k).title);

                    title = v2.findViewById(R.id.txtCategoryName);
                    // The first category starts selected, and its tiles are built while its tab is
                    // still being inflated.
                    if (k == 0) {
                        RelativeLayout selectLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", title, v2, R.id.layoutSelect);
                        selectLayout.setVisibility(View.VISIBLE);

                        // showCategory runs before this tab is added, so at this point
                        // categoryLayout holds only the tabs before it; with k always 0 here, none
                        // are deselected.
                        showCategory(k);
                    } else {
                        RelativeLayout selectLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", title, v2, R.id.layoutSelect);
                        selectLayout.setVisibility(View.INVISIBLE);
                    }
                    // The tag and listener are set after adding, but still within this one
                    // message, so both are in place before the tab can be tapped.
                    categoryLayout.addView(v2);
                    // The category index is stored as the tag; DesignCategoryClickListener reads it
                    // back as an Integer.
                    v2.setTag(k);
                    v2.setOnClickListener(new DesignCategoryClickListener(DesignChangeDialog.this));
                }
            } else if (msg.what == 2) {
                // Restores the two views that message 0 hid and removes the loading panel.
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingAnimationHandler.removeMessages(0);
            }
            return true;
        }
    });

    /**
     * Returns false, but the Handler has no handleMessage override, so nothing else handles the
     * message.
     */
    public final Handler hideLoadingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            contentHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Reloads the loading image and reposts itself every 100 ms until contentHandler message 2
     * removes the pending message.
     */
    public Handler loadingAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // A failure while loading the image is printed and ignored, so the repost below still
            // runs and the loop continues.
            try {
                ImageView imageView = findViewById(R.id.imgLoading);
                ImageTarget target = new ImageTarget(imageView);
                ImageRequestManager.forContext(getContext()).load(R.raw.loading_icon).into(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String curImgIndex = "Cur Image index = " + 0;
            Log.e("LoadingImageHandler", curImgIndex);
            loadingAnimationHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    /**
     * Only stores its arguments and builds displayOptions; views are found later in onCreate,
     * because none exist before setContentView.
     */
    public DesignChangeDialog(Context cx, Book book, PageLayout pageLayout) {

        super(cx);
        context = cx;
        bookInfo = book;
        settings = pageLayout;

        DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
        // Tiles show stub while loading and no_image_camera for an empty URI or a failed load,
        // with results cached in memory and on disk.
        builder.imageResOnLoading = R.drawable.stub;
        builder.imageResForEmptyUri = R.drawable.no_image_camera;
        builder.imageResOnFail = R.drawable.no_image_camera;
        builder.cacheInMemory = true;
        builder.cacheOnDisk = true;
        builder.showFadeIn = true;
        builder.considerExifParams = true;
        displayOptions = builder.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which adds the content and fixes
        // the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_layout_change);
        setCanceledOnTouchOutside(true);

        ((TextView) findViewById(R.id.txtTitle)).setText("디자인변경");
        ((TextView) findViewById(R.id.txtLoading)).setText("디자인목록을 불러오는 중입니다");

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        listLayout = findViewById(R.id.layoutList);
        categoryLayout = findViewById(R.id.layoutTop);

        // Sent last, after both containers are found, so the first poll and every later handler
        // step can read them.
        waitForWidthHandler.sendEmptyMessage(0);
    }

    @Override
    public void onBackPressed() {
        // Back only closes the dialog; no selection is recorded and no download starts.
        this.dismiss();
    }

    /**
     * Deselects every tab except index, then rebuilds the tile grid for groups.get(index); index
     * must be in range for groups.
     */
    public void showCategory(int index) {
        // Only tabs at other positions are reset. The tab at index is left as the caller marked
        // it, so its highlight must be set by the caller.
        for (int k = 0; k < categoryLayout.getChildCount(); k++) {
            if (k != index) {
                View v = categoryLayout.getChildAt(k);
                RelativeLayout selectLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", v.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect);
                selectLayout.setVisibility(View.INVISIBLE);
            }
        }

        // Clearing first means each call replaces the grid rather than adding to it.
        listLayout.removeAllViews();

        // Stays null only until the first inner pass, where index2 is 0, so a row always exists
        // before any tile is added.
        LinearLayout lineLayout = null;
        // index2 counts only the tiles actually added, so row breaks follow the shown tiles, not
        // the raw item positions.
        for (int i = 0, index2 = 0; i < groups.get(index).size(); i++)
            for (int j = 0; j < groups.get(index).get(i).coverItems.size(); j++) {
                // A new row starts before each item is checked, so a row can stay empty when no
                // later item matches.
                if (index2 % columns == 0) {
                    // With columns 3, index2 values 0, 3 and 6 each open a row: tiles 0 to 2 share
                    // the first row and tile 3 starts the second.
                    lineLayout = new LinearLayout(context);
                    lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                    listLayout.addView(lineLayout);
                }
                // Layout type 1 shows at most one tile per group, the first item whose attrValue
                // matches the book's paper size code; the break stops the search for that group.
                if (settings.pageType == 1) {

                    // Compared with equals, so the code must match attrValue exactly, including
                    // case.
                    if (PageRenderer.paperSizeCode(bookInfo.version).equals(groups.get(index).get(i).coverItems.get(j).attrValue)) {
                        addPreviewItem(index, i, j, groups.get(index).get(i).coverItems.get(j).attrImage, lineLayout, index2);
                        index2++;
                        break;
                    }
                } else {
                    // Types 2, 7 and 3 match items whose attrType is "prolog", "page" and "epilog"
                    // respectively; items with a null or empty preview name are skipped without
                    // using a tile slot.
                    if (   (groups.get(index).get(i).coverItems.get(j).attrType.equals("prolog") && settings.pageType == 2)
                            || (groups.get(index).get(i).coverItems.get(j).attrType.equals("page") && settings.pageType == 7)
                            || (groups.get(index).get(i).coverItems.get(j).attrType.equals("epilog") && settings.pageType == 3)) {
                        String imageFileName = groups.get(index).get(i).coverItems.get(j).attrImage;
                        if (imageFileName == null || imageFileName.equals(""))
                            continue;
                        addPreviewItem(index, i, j, imageFileName, lineLayout, index2);
                        index2++;
                    }
                }
            }
    }

    /**
     * Builds one framed tile for item n of group m in the given category and adds it to
     * lineLayout; row is the tile's running position and decides the right margin.
     */
    public void addPreviewItem(int categoryIndex, int m, int n, String imgName, LinearLayout lineLayout, int row) {

        // The screen metrics are read on every call, so the tile size follows the current display
        // width.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // A negative margin passed to the width calculation; the result is split into columns, and
        // the height starts at half the width.
        int margin = -60;
        // width and height are used as dp values, and each layout size below passes through
        // dpToPx.
        int width = ColorProfileUtil.roundDivideOffset(metrics.widthPixels, metrics.density, margin) / columns;
        int height = width / 2;

        String paperSize = PageRenderer.getPaperSizeName2(bookInfo.version);
        // B5 and A4 are turned into "WxH" strings so that the split below gets two numbers; any
        // other name must already have the form "WxH".
        if (paperSize.equals("B5"))
            paperSize = "6.9x9.8";
        else if (paperSize.equals("A4"))
            paperSize = "8.3x11.7";

        // For example, A4 becomes {"8.3", "11.7"}; the two sides differ, so the height is
        // rescaled. A name without "x" yields one element, and aa[1] then throws
        // ArrayIndexOutOfBoundsException.
        String[] aa = paperSize.split("x");
        // Square sizes keep the half-width height; other sizes rescale the height using both
        // sides.
        if (!aa[0].equals(aa[1])) {
            float h1 = Float.parseFloat(aa[1]);
            // aa[0] is passed as text and aa[1] as a float; a non-numeric height makes parseFloat
            // throw NumberFormatException.
            height = (int) MathUtils.scaleByRatio(aa[0], h1, height);
        }

        // Use the locally stored preview when present, otherwise the server copy
        StringBuilder builder;
        String folder;
        // Builds the file path from the local preview folder and imgName.
        if (NodeAndFile.exists(CartAndText.append(new StringBuilder(), StoragePaths.galrilioV2PreviewPath, imgName))) {
            builder = TextAndTotals.newBuilder("file://");
            folder = StoragePaths.galrilioV2PreviewPath;
        } else {
            builder = new StringBuilder();
            AppUtils.getServerUrl(context);
            builder.append("https://app100.photoapp.example/");
            folder = "download/simplebook_v2/preview/";
        }
        // Both branches yield prefix + folder + imgName; they differ only in prefix and folder.
        String uri_string = CartAndText.append(builder, folder, imgName);

        ImageView im = new ImageView(context);
        im.setScaleType(ImageView.ScaleType.FIT_XY);

        imageLoader.displayImage(uri_string, im, displayOptions);
        im.setAdjustViewBounds(true);
        // These layout params are replaced by rlParams when the image is added to its frame.
        Gallery.LayoutParams layoutparm = new Gallery.LayoutParams(PageRenderer.dpToPx(context, (float) width), PageRenderer.dpToPx(context, (float) height));
        im.setLayoutParams(layoutparm);

        // Tags keep the category, group and item indices so the click handler can find the item
        // without holding references.
        im.setTag(R.string.KEY_PARAM_1, categoryIndex);
        im.setTag(R.string.KEY_PARAM_2, m);
        im.setTag(R.string.KEY_PARAM_3, n);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The tags were stored as Integers, so these casts unbox them. They index groups
                // as it was when the tile was built, so if groups changes afterwards, a tap can
                // pick a different item or throw.
                int i3 = (int) arg0.getTag(R.string.KEY_PARAM_1);
                int j3 = (int) arg0.getTag(R.string.KEY_PARAM_2);
                int k3 = (int) arg0.getTag(R.string.KEY_PARAM_3);
                selectedGroup = groups.get(i3).get(j3);
                selectedItem = groups.get(i3).get(j3).coverItems.get(k3);
                // The download task ends by closing this dialog, so picking an item also closes
                // the dialog.
                new PreviewDownloadTask(null).execute();
                return;
            }
        });

        // TableRow.LayoutParams subclasses LinearLayout.LayoutParams, so the row accepts these
        // outer frame sizes and margins.
        TableRow.LayoutParams params = new TableRow.LayoutParams(PageRenderer.dpToPx(context, (float) width), PageRenderer.dpToPx(context, (float) height));
        // Every tile except the last in a row gets a 10 dp right gap; with columns 3, positions 0
        // and 1 get it and 2 does not.
        if (row % columns != columns - 1) {
            params.rightMargin = PageRenderer.dpToPx(context, 10);
        }
        // Every tile gets a 10 dp bottom gap, which spaces the rows apart.
        params.bottomMargin = PageRenderer.dpToPx(context, 10);
        RelativeLayout frame = new RelativeLayout(context);
        frame.setBackgroundColor(Color.parseColor("#dddddd"));
        // The image is 4 dp smaller in each direction and inset 2 dp on every side, so a 2 dp band
        // of the #dddddd frame shows as a border.
        width = width - 4;
        height = height - 4;
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, (float) width), PageRenderer.dpToPx(context, (float) height));
        rlParams.setMargins(PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2));
        // Set again to FIT_XY so the image fills the inset area whatever its aspect ratio.
        im.setScaleType(ImageView.ScaleType.FIT_XY);
        frame.addView(im, rlParams);

        // The row holds the frame, not the image, so the margins set above apply to the frame.
        lineLayout.addView(frame, params);
    }

    /**
     * Downloads any missing asset files for selectedItem while a non-cancelable loading dialog is
     * shown.
     */
    public class PreviewDownloadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Loading dialog shown during the downloads; created in onPreExecute and cleared once it
         * is dismissed.
         */
        public LoadingDialog dialog = null;

        /**
         * The argument is ignored.
         */
        public PreviewDownloadTask(DesignChangeDialog unused) {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (dialog != null)
                dialog.dismiss();
            // Not cancelable, so back cannot close it while files are fetched; only onPostExecute
            // dismisses it.
            dialog = new LoadingDialog(context);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {

            // Local folders. Each file is looked for under its own name here and, if missing,
            // fetched from the matching server folder below.
            String backgroundFolder = StoragePaths.galrilioV2BackgroundPath;
            String layoutFolder = StoragePaths.galrilioV2LayoutPath;
            String decoFolder = StoragePaths.galrilioV2DecoPath;
            String previewFolder = StoragePaths.galrilioV2PreviewPath;

            // Only the deco folder is created here.
            PageRenderer.ensureDirectory(decoFolder);

            AppUtils.getServerUrl(context);
            AppUtils.getServerUrl(context);
            AppUtils.getServerUrl(context);
            AppUtils.getServerUrl(context);

            // Server folders in the same order as the local ones: background, layout, deco,
            // preview.
            String backgroundFolderUrl = "https://app100.photoapp.example/download/simplebook_v2/background/";
            String layoutFolderUrl = "https://app100.photoapp.example/download/simplebook_v2/layout/";
            String decoFolderUrl = "https://app100.photoapp.example/download/simplebook_v2/deco/";
            String previewFolderUrl = "https://app100.photoapp.example/download/simplebook_v2/preview/";

            {
                // Each block fetches its file only when the name is non-empty and no local copy
                // exists, so files already on the device are not downloaded again.
                String attr2 = selectedItem.attrKey;
                // attrKey names the background file, attrName the layout, attrLabel the deco and
                // attrImage the preview.
                File attrFile = new File(PathUtil.combinePath(backgroundFolder, attr2));
                if (!attr2.isEmpty() && !attrFile.exists()) {
                    String imageUrl = PathUtil.combinePath(backgroundFolderUrl, attr2);
                    DownloadAndMeasure.download(backgroundFolder, attr2, imageUrl);
                }
            }

            {
                String attr2 = selectedItem.attrName;
                File attrFile = new File(PathUtil.combinePath(layoutFolder, attr2));
                if (!attr2.isEmpty() && !attrFile.exists()) {
                    String imageUrl = PathUtil.combinePath(layoutFolderUrl, attr2);
                    DownloadAndMeasure.download(layoutFolder, attr2, imageUrl);
                }
            }

            {
                String attr2 = selectedItem.attrLabel;
                File attrFile = new File(PathUtil.combinePath(decoFolder, attr2));
                if (!attr2.isEmpty() && !attrFile.exists()) {
                    String fieldUrl = PathUtil.combinePath(decoFolderUrl, attr2);
                    DownloadAndMeasure.download(decoFolder, attr2, fieldUrl);
                }
            }

            {
                String attr2 = selectedItem.attrImage;
                File attrFile = new File(PathUtil.combinePath(previewFolder, attr2));
                if (!attr2.isEmpty() && !attrFile.exists()) {
                    String fieldUrl = PathUtil.combinePath(previewFolderUrl, attr2);
                    DownloadAndMeasure.download(previewFolder, attr2, fieldUrl);
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground returns, so it can close both dialogs.
            super.onPostExecute(result);
            // An IllegalArgumentException from dismissing the loading dialog is ignored so that
            // the main dialog still closes.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                    dialog = null;
                } catch (IllegalArgumentException e) {
                }
            }

            // AsyncTask has no dismiss method, so this call closes the enclosing
            // DesignChangeDialog and leaves selectedGroup and selectedItem set for later readers.
            dismiss();
        }

    }
}
