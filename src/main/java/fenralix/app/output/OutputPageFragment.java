/*
 * Shows one editable output page inside a ViewPager. It stacks a background preview, two icon
 * layers, one photo cell per frame and a cutline overlay. Creating the view schedules renderPage
 * through reloadHandler, and renderPage retries every 100 ms until the container has a measured
 * size. Each render first calls releaseBitmaps, then sizes the container, draws icons into the low
 * and high layer bitmaps, calls populateCells to inflate the frame layout and fill its cells, and
 * finally sets the cutline overlay. Page data comes from the shared OutputEditActivity.pages list
 * at pageIndex.
 */
package fenralix.app.output;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.TextAndTotals;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Backgrounds;
import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.layoutchange.DesignState;
import logging.Logger;
import app.galrilio.ui.PageImage;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import fenralix.app.R;
import fenralix.app.drag.OutputDragController;
import fenralix.app.drag.OutputDragLayer;
import fenralix.app.drag.OutputImageCell;

public class OutputPageFragment extends Fragment {

    /**
     * Used for layout inflation, resources and the drag controller. It is only set by the
     * four-argument constructor.
     */
    public Context context;
    /**
     * Index into OutputEditActivity.pages. renderPage clamps it to the last page when the list has
     * shrunk. Its parity picks the poster cutline variant.
     */
    public int pageIndex;

    public RelativeLayout rootLayout;
    public RelativeLayout containerLayout;
    public RelativeLayout pageEffectLayout;
    public FrameLayout capturedLayout;

    /**
     * Supplies designType, which selects background and icon folders, the size strings used for
     * photo checks and the cutline drawable.
     */
    public DesignState templateInfo;
    /**
     * Page currently shown, reloaded from OutputEditActivity.pages on every renderPage.
     * populateCells and releaseBitmaps read its frames.
     */
    public OutputBookPage pageData;

    public ImageView pageEffectImage, bgImage, iconImage, iconLowImage;

    /**
     * Background preview; releaseBitmaps recycles its bitmap and drops its callback before the
     * next render.
     */
    public Drawable previewDrawable;
    public Bitmap previewBitmap;
    /**
     * Bitmap the high layer of icons is drawn into, shown by iconImage. It is sized to the
     * captured layout parent and recreated on each render.
     */
    public Bitmap highIconBitmap;
    /**
     * Bitmap the low layer of icons is drawn into, shown by iconLowImage, with the same size as
     * highIconBitmap.
     */
    public Bitmap lowIconBitmap;

    /**
     * ID of the FrameLayout for each cell, one per frame. Index i here lines up with index i in
     * the three arrays below, so a page can have at most 50 frames.
     */
    public static final int[] imageCellIds = {R.id.image_cell1, R.id.image_cell2,
            R.id.image_cell3, R.id.image_cell4, R.id.image_cell5,
            R.id.image_cell6, R.id.image_cell7, R.id.image_cell8,
            R.id.image_cell9, R.id.image_cell10, R.id.image_cell11,
            R.id.image_cell12, R.id.image_cell13, R.id.image_cell14,
            R.id.image_cell15, R.id.image_cell16, R.id.image_cell17,
            R.id.image_cell18, R.id.image_cell19, R.id.image_cell20,
            R.id.image_cell21, R.id.image_cell22, R.id.image_cell23,
            R.id.image_cell24, R.id.image_cell25, R.id.image_cell26,
            R.id.image_cell27, R.id.image_cell28, R.id.image_cell29,
            R.id.image_cell30, R.id.image_cell31, R.id.image_cell32,
            R.id.image_cell33, R.id.image_cell34, R.id.image_cell35,
            R.id.image_cell36, R.id.image_cell37, R.id.image_cell38,
            R.id.image_cell39, R.id.image_cell40, R.id.image_cell41,
            R.id.image_cell42, R.id.image_cell43, R.id.image_cell44,
            R.id.image_cell45, R.id.image_cell46, R.id.image_cell47,
            R.id.image_cell48, R.id.image_cell49, R.id.image_cell50};

    /**
     * Spacer views whose LinearLayout weight sets each frame's left offset.
     */
    public static final int[] imgLeftIds = {R.id.imgLeft1, R.id.imgLeft2,
            R.id.imgLeft3, R.id.imgLeft4, R.id.imgLeft5,
            R.id.imgLeft6, R.id.imgLeft7, R.id.imgLeft8,
            R.id.imgLeft9, R.id.imgLeft10, R.id.imgLeft11,
            R.id.imgLeft12, R.id.imgLeft13, R.id.imgLeft14,
            R.id.imgLeft15, R.id.imgLeft16, R.id.imgLeft17,
            R.id.imgLeft18, R.id.imgLeft19, R.id.imgLeft20,
            R.id.imgLeft21, R.id.imgLeft22, R.id.imgLeft23,
            R.id.imgLeft24, R.id.imgLeft25, R.id.imgLeft26,
            R.id.imgLeft27, R.id.imgLeft28, R.id.imgLeft29,
            R.id.imgLeft30, R.id.imgLeft31, R.id.imgLeft32,
            R.id.imgLeft33, R.id.imgLeft34, R.id.imgLeft35,
            R.id.imgLeft36, R.id.imgLeft37, R.id.imgLeft38,
            R.id.imgLeft39, R.id.imgLeft40, R.id.imgLeft41,
            R.id.imgLeft42, R.id.imgLeft43, R.id.imgLeft44,
            R.id.imgLeft45, R.id.imgLeft46, R.id.imgLeft47,
            R.id.imgLeft48, R.id.imgLeft49, R.id.imgLeft50};

    /**
     * Spacer views whose weight sets each frame's top offset.
     */
    public static final int[] imgTopIds = {R.id.imgTop1, R.id.imgTop2,
            R.id.imgTop3, R.id.imgTop4, R.id.imgTop5,
            R.id.imgTop6, R.id.imgTop7, R.id.imgTop8,
            R.id.imgTop9, R.id.imgTop10, R.id.imgTop11,
            R.id.imgTop12, R.id.imgTop13, R.id.imgTop14,
            R.id.imgTop15, R.id.imgTop16, R.id.imgTop17,
            R.id.imgTop18, R.id.imgTop19, R.id.imgTop20,
            R.id.imgTop21, R.id.imgTop22, R.id.imgTop23,
            R.id.imgTop24, R.id.imgTop25, R.id.imgTop26,
            R.id.imgTop27, R.id.imgTop28, R.id.imgTop29,
            R.id.imgTop30, R.id.imgTop31, R.id.imgTop32,
            R.id.imgTop33, R.id.imgTop34, R.id.imgTop35,
            R.id.imgTop36, R.id.imgTop37, R.id.imgTop38,
            R.id.imgTop39, R.id.imgTop40, R.id.imgTop41,
            R.id.imgTop42, R.id.imgTop43, R.id.imgTop44,
            R.id.imgTop45, R.id.imgTop46, R.id.imgTop47,
            R.id.imgTop48, R.id.imgTop49, R.id.imgTop50};

    /**
     * Containers whose weight sets each frame's width.
     */
    public static final int[] layoutRightIds = {R.id.layoutRight1, R.id.layoutRight2,
            R.id.layoutRight3, R.id.layoutRight4, R.id.layoutRight5,
            R.id.layoutRight6, R.id.layoutRight7, R.id.layoutRight8,
            R.id.layoutRight9, R.id.layoutRight10, R.id.layoutRight11,
            R.id.layoutRight12, R.id.layoutRight13, R.id.layoutRight14,
            R.id.layoutRight15, R.id.layoutRight16, R.id.layoutRight17,
            R.id.layoutRight18, R.id.layoutRight19, R.id.layoutRight20,
            R.id.layoutRight21, R.id.layoutRight22, R.id.layoutRight23,
            R.id.layoutRight24, R.id.layoutRight25, R.id.layoutRight26,
            R.id.layoutRight27, R.id.layoutRight28, R.id.layoutRight29,
            R.id.layoutRight30, R.id.layoutRight31, R.id.layoutRight32,
            R.id.layoutRight33, R.id.layoutRight34, R.id.layoutRight35,
            R.id.layoutRight36, R.id.layoutRight37, R.id.layoutRight38,
            R.id.layoutRight39, R.id.layoutRight40, R.id.layoutRight41,
            R.id.layoutRight42, R.id.layoutRight43, R.id.layoutRight44,
            R.id.layoutRight45, R.id.layoutRight46, R.id.layoutRight47,
            R.id.layoutRight48, R.id.layoutRight49, R.id.layoutRight50};

    public float basePadding = 12.0F;
    public float baseMargin = 15.0F;

    /**
     * Page size in pixels, taken from the first successful measurement and kept for later renders.
     * It sizes the background and cutline drawables.
     */
    public float pageWidth = 0;
    public float pageHeight = 0;

    /**
     * Copies of the page data size, passed with it to DownloadAndMeasure.lessScaledDifference.
     */
    public float baseWidth = 0;
    public float baseHeight = 0;

    public float pageDataWidth = 0;
    public float pageDataHeight = 0;

    /**
     * Pixels per page-data unit, chosen in renderPage so the page fits the container. Icon
     * rectangles are multiplied by it.
     */
    public float scale = 1;
    /**
     * Measured once and reused. Zero in both means not yet measured, and onDestroyView resets them
     * so a new view measures again.
     */
    public float containerWidth = 0;
    public float containerHeight = 0;

    /**
     * Currently selected photo cell. populateCells moves the selection to the new cell with the
     * same tag after a rebuild.
     */
    public OutputImageCell selectedCell = null;
    /**
     * Value given to selectedCell.selected at the end of renderPage, then reset to 0.
     */
    public int pendingIndex = 0;

    public OutputDragLayer dragLayer;
    public OutputDragController dragController;

    public ViewPager viewPager;
    public View rootView;

    /**
     * Any message triggers a full renderPage. Delayed messages are used to wait until views have a
     * size.
     */
    public Handler reloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            renderPage();
        }
    };

    /**
     * No-argument constructor the framework uses when it recreates the fragment. In that case
     * context, templateInfo and viewPager stay null.
     */
    public OutputPageFragment() {
    }

    /**
     * The lint check is suppressed because fragments are expected to have only a no-argument
     * constructor. This one hands the needed objects in directly.
     */
    @SuppressLint("ValidFragment")
    public OutputPageFragment(Context _context, int _index, DesignState _info, ViewPager _viewPager) {

        context = _context;
        pageIndex = _index;
        templateInfo = _info;
        viewPager = _viewPager;
    }

    /**
     * Rebuilds the photo cells for pageData. It picks a layout by frame count, sets spacer weights
     * from frame geometry, wires the drag layer and fills each cell with its photo or a locked
     * blank. Nothing is inflated for 0 or more than 50 frames. It needs rootLayout, pageData and
     * context to be set, as renderPage ensures before calling it.
     */
    public final void populateCells() {

        // Drops the drag layer from the previous build before a new layout is inflated.
        // rootLayout.findViewById below returns the first match, so a stale layer could otherwise
        // be found instead of the new one.
        int count = capturedLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = capturedLayout.getChildAt(i);
            if (child.getId() == R.id.drag_layer) {
                capturedLayout.removeViewAt(i);
            }
        }

        int pageLen = pageData.frames.size();

        // Sentinel meaning no layout matched; it stays in place when the frame count falls outside
        // the cases.
        int resId = -999;

        switch (pageLen) {
            case 1:
                resId = R.layout.output_1_1;
                break;
            case 2:
                resId = R.layout.output_2_1;
                break;
            case 3:
                resId = R.layout.output_3_1;
                break;
            case 4:
                resId = R.layout.output_4_1;
                break;
            case 5:
                resId = R.layout.output_5_1;
                break;
            case 6:
                resId = R.layout.output_6_1;
                break;
            case 7:
                resId = R.layout.output_7_1;
                break;
            case 8:
                resId = R.layout.output_8_1;
                break;
            case 9:
                resId = R.layout.output_9_1;
                break;
            case 10:
                resId = R.layout.output_10_1;
                break;
            case 11:
                resId = R.layout.output_11_1;
                break;
            case 12:
                resId = R.layout.output_12_1;
                break;
            case 13:
                resId = R.layout.output_13_1;
                break;
            case 14:
                resId = R.layout.output_14_1;
                break;
            case 15:
                resId = R.layout.output_15_1;
                break;
            case 16:
                resId = R.layout.output_16_1;
                break;
            case 17:
                resId = R.layout.output_17_1;
                break;
            case 18:
                resId = R.layout.output_18_1;
                break;
            case 19:
                resId = R.layout.output_19_1;
                break;
            case 20:
                resId = R.layout.output_20_1;
                break;
            case 21:
                resId = R.layout.output_21_1;
                break;
            case 22:
                resId = R.layout.output_22_1;
                break;
            case 23:
                resId = R.layout.output_23_1;
                break;
            case 24:
                resId = R.layout.output_24_1;
                break;
            case 25:
                resId = R.layout.output_25_1;
                break;
            case 26:
                resId = R.layout.output_26_1;
                break;
            case 27:
                resId = R.layout.output_27_1;
                break;
            case 28:
                resId = R.layout.output_28_1;
                break;
            case 29:
                resId = R.layout.output_29_1;
                break;
            case 30:
                resId = R.layout.output_30_1;
                break;
            case 31:
                resId = R.layout.output_31_1;
                break;
            case 32:
                resId = R.layout.output_32_1;
                break;
            case 33:
                resId = R.layout.output_33_1;
                break;
            case 34:
                resId = R.layout.output_34_1;
                break;
            case 35:
                resId = R.layout.output_35_1;
                break;
            case 36:
                resId = R.layout.output_36_1;
                break;
            case 37:
                resId = R.layout.output_37_1;
                break;
            case 38:
                resId = R.layout.output_38_1;
                break;
            case 39:
                resId = R.layout.output_39_1;
                break;
            case 40:
                resId = R.layout.output_40_1;
                break;
            // Counts 41 and 42 share one layout.
            case 41:
            case 42:
                resId = R.layout.output_42_1;
                break;
            case 43:
                resId = R.layout.output_43_1;
                break;
            case 44:
                resId = R.layout.output_44_1;
                break;
            case 45:
                resId = R.layout.output_45_1;
                break;
            case 46:
                resId = R.layout.output_46_1;
                break;
            case 47:
                resId = R.layout.output_47_1;
                break;
            case 48:
                resId = R.layout.output_48_1;
                break;
            case 49:
                resId = R.layout.output_49_1;
                break;
            case 50:
                resId = R.layout.output_50_1;
                break;
        }

        if (resId != -999) {

            LayoutInflater factory = LayoutInflater.from(context);
            // Passing capturedLayout as root attaches the new layout and returns capturedLayout
            // itself, so the lookups below search everything under it.
            final View view = factory.inflate(resId, capturedLayout);
            view.setVisibility(View.VISIBLE);

            // Weights are proportional to frame geometry over the page's main size. Horizontal
            // values are scaled by 1200 and vertical ones by 1800. Example: left 100 with main
            // width 600 gives 100 / 600 * 1200 + 1 = 201. A frame 300 wide gives 600. Only the
            // left weight gets the extra 1.
            for (int i = 0; i < pageLen; i++) {
                View imageCell = view.findViewById(imgLeftIds[i]);
                setWeight(imageCell, pageData.frames.get(i).left / pageData.getMainWidth() * 1200.0F + 1.0F);
                imageCell = view.findViewById(layoutRightIds[i]);
                setWeight(imageCell, pageData.frames.get(i).width / pageData.getMainWidth() * 1200.0F);
                imageCell = view.findViewById(imgTopIds[i]);
                setWeight(imageCell, pageData.frames.get(i).top / pageData.getMainHeight() * 1800.0F);
                imageCell = view.findViewById(imageCellIds[i]);
                setWeight(imageCell, pageData.frames.get(i).height / pageData.getMainHeight() * 1800.0F);

            }

            // The controller is created once and reused across rebuilds. Each rebuild points it at
            // the newly inflated drag layer.
            if (dragController == null) {
                dragController = new OutputDragController(context);
            }

            dragLayer = rootLayout.findViewById(R.id.drag_layer);
            dragLayer.setDragController(dragController);
            dragLayer.setPager(viewPager);

            dragController.dragLayer = dragLayer;

            int maxCells = pageData.frames.size();
            int photoLen = pageData.itemList.size();

            // In each cell, child 0 is the OutputImageCell and child 2 is the low-resolution
            // warning layer.
            for (int i = 0; i < maxCells; i++) {

                FrameLayout parentCell = rootLayout.findViewById(imageCellIds[i]);

                final OutputImageCell photoCell1 = (OutputImageCell) parentCell.getChildAt(0);
                photoCell1.setDragController(dragController);
                photoCell1.setViewPager(viewPager);

                // Pads itemList with null so every frame index has an entry. A frame without a
                // photo then falls into the blank branch below.
                if (i >= pageData.itemList.size()) {
                    pageData.itemList.add(null);
                }

                if (pageData.itemList.get(i) != null) {

                    final PageImage pageImg = pageData.itemList.get(i);
                    OutputBookPage.FrameItem pInfo = pageData.frames.get(i);

                    // Border is 3 dp converted to pixels. The inset is half of it, truncated to an
                    // int.
                    photoCell1.borderWidth = PageRenderer.dpToPx(photoCell1.context, 3.0F);
                    photoCell1.borderInset = (int) (photoCell1.borderWidth / 2.0F);

                    // render photo image

                    photoCell1.photoModel = pageImg;

                    int imageType = pageImg.type2;
                    // Decodes the photo by file name with the 512 argument and the image's type2.
                    // The cell keeps the bitmap so releaseBitmaps can recycle it.
                    photoCell1.imageBitmap = AppUtils.loadBitmapRotated(pageImg.name, 512, imageType);
                    photoCell1.setImageBitmap(photoCell1.imageBitmap);
                    photoCell1.pageFragment = OutputPageFragment.this;
                    int bw = photoCell1.imageBitmap.getWidth();
                    int bh = photoCell1.imageBitmap.getHeight();
                    photoCell1.pageInfo = pInfo;
                    photoCell1.maskPaint.setAntiAlias(true);
                    photoCell1.maskPaint.setFilterBitmap(true);
                    photoCell1.maskPaint.setDither(true);
                    photoCell1.maskPaint.setSubpixelText(true);
                    // With DST_IN, drawing through maskPaint keeps the destination pixels only
                    // where the mask is opaque.
                    photoCell1.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    photoCell1.bitmapPaint.setAntiAlias(true);
                    photoCell1.bitmapPaint.setFilterBitmap(true);
                    photoCell1.bitmapPaint.setDither(true);
                    photoCell1.bitmapPaint.setSubpixelText(true);

                    // compute required image size for rendering

                    String designSize = "";

                    // Slogan, poster and postcard cutline types take a fixed size string. For
                    // designType 22 it is the thumbnail with every "did" removed. All other types
                    // leave it empty.
                    if (PageRenderer.getCutlineType(templateInfo.designType).equals("slogan")) {
                        designSize = PageRenderer.getSizeDimensions(3);
                    } else if (PageRenderer.getCutlineType(templateInfo.designType).equals("poster")) {
                        designSize = PageRenderer.getSizeDimensions(12);
                    } else if (PageRenderer.getCutlineType(templateInfo.designType).equals("postcard")) {
                        designSize = PageRenderer.getSizeDimensions(21);
                    } else {
                        if (templateInfo.designType == 22) {
                            designSize = templateInfo.galriLio.thumbnail.replaceAll("did", "");
                        }
                    }
                    // For designType 22 the thumbnail-derived size replaces the size looked up by
                    // design type.
                    String des = PageRenderer.getSizeDimensions(templateInfo.designType);
                    if (templateInfo.designType == 22) {
                        des = designSize;
                    }
                    float pWidth = pageData.getTemplateWidth();
                    float pHeight = pageData.getTemplateHeight();
                    float bWidth = pageData.frames.get(i).width;
                    float bHeight = pageData.frames.get(i).height;

                    // Both required dimensions come from PageRenderer using 150, the template
                    // size, the frame size and the two size strings.
                    int reqWidth = PageRenderer.computeScaledWidth(
                            150, pWidth, pHeight, designSize, bWidth, des);

                    pWidth = pageData.getTemplateWidth();
                    pHeight = pageData.getTemplateHeight();
                    bWidth = pageData.frames.get(i).width;
                    bHeight = pageData.frames.get(i).height;
                    int reqHeight = PageRenderer.computeScaledHeight(
                            150, pWidth, pHeight, designSize, bHeight, des);

                    // check image size for photo

                    int imgWidth = pageData.itemList.get(i).imageWidth;
                    int imgHeight = pageData.itemList.get(i).imageHeight;

                    // The warning layer shows when the photo's recorded width or height is below
                    // what the frame needs. Example: a 1000x800 photo against a 900x1000
                    // requirement fails on height, so the warning shows.
                    if (imgWidth < reqWidth || imgHeight < reqHeight) {

                        RelativeLayout warnLayer = (RelativeLayout) parentCell.getChildAt(2);
                        warnLayer.setVisibility(View.VISIBLE);

                    } else {

                        RelativeLayout warnLayer = (RelativeLayout) parentCell.getChildAt(2);
                        warnLayer.setVisibility(View.GONE);
                    }

                } else {

                    // An empty frame shows the blank drawable centred on gray. It is marked
                    // locked, and that flag is never cleared here.
                    Drawable blank = context.getResources().getDrawable(R.drawable.blank1);
                    photoCell1.setBackgroundColor(0xffb5b5b5);
                    photoCell1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    photoCell1.setImageDrawable(blank);
                    photoCell1.locked = true;
                }

                // The old selected cell still carries the tag from the previous build, so this
                // finds the new cell at the same index. It clears the old flag and moves the
                // selection over. Tags must be Integers for the cast.
                if (selectedCell != null && (Integer) selectedCell.getTag() == i) {

                    selectedCell.selected = 0;
                    selectedCell = photoCell1;
                }

                // The tag is set after the selection check so the comparison above uses the old
                // cell's tag.
                photoCell1.setTag(i);
                photoCell1.setOnClickListener(new PhotoSelectClickListener(this));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only looks up the view tree; drawing is deferred. The views have no size yet during this
     * call, so the first renderPage is posted 100 ms later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, because the container attaches the returned view itself.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.output_edit_page, container, false);
        RelativeLayout bgLayer = rootLayout.findViewById(R.id.ly_bg);
        bgImage = rootLayout.findViewById(R.id.imvBg);
        pageEffectImage = rootLayout.findViewById(R.id.imvPageEffect);
        capturedLayout = rootLayout.findViewById(R.id.captured_layout);
        containerLayout = rootLayout
                .findViewById(R.id.lyContainer);
        pageEffectLayout = rootLayout
                .findViewById(R.id.lyPageEffect);
        iconImage = rootLayout.findViewById(R.id.imvIcon);
        iconLowImage = rootLayout.findViewById(R.id.imvIcon_low);
        LinearLayout capturedLayoutBase = rootLayout
                .findViewById(R.id.captured_layout_base);

        reloadHandler.sendEmptyMessageDelayed(0, 100);

        rootView = rootLayout;
        return rootLayout;
    }

    /**
     * Frees every page bitmap and clears the measured container size, so a recreated view measures
     * again.
     */
    @Override
    public void onDestroyView() {
        releaseBitmaps();
        containerWidth = 0;
        containerHeight = 0;
        super.onDestroyView();
    }

    /**
     * Recycles the bitmap only when the view shows a BitmapDrawable with a bitmap, and leaves the
     * drawable set. Callers clear it with setImageBitmap(null) afterwards.
     */
    public static void recycleImageBitmap(ImageView imageView) {

        Drawable d = imageView.getDrawable();

        if (d instanceof BitmapDrawable) {

            BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
            Bitmap bitmap = bitmapDrawable.getBitmap();

            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Recycles every bitmap this page drew: the background preview, both icon layers and each cell
     * photo. The page effect comes from shared resources and is only cleared. It is called before
     * each render, on destroy and when icon decoding runs out of memory.
     */
    public void releaseBitmaps() {

        Backgrounds.clear(bgImage);
        recycleImageBitmap(bgImage);

        // The preview bitmap is recycled through the drawable, then again through previewBitmap,
        // which is nulled so the next render decodes a fresh one.
        if (previewDrawable != null) {
            if (((BitmapDrawable) previewDrawable).getBitmap() != null) {
                ((BitmapDrawable) previewDrawable).getBitmap().recycle();
            }

            previewDrawable.setCallback(null);

            if (previewBitmap != null) {

                previewBitmap.recycle();
                previewBitmap = null;
            }
        }

        bgImage.setImageBitmap(null);

        Backgrounds.clear(pageEffectImage);

        pageEffectImage.setImageBitmap(null);

        Backgrounds.clear(iconImage);
        recycleImageBitmap(iconImage);

        iconImage.setImageBitmap(null);

        // The field is nulled even when it was already null, so a new render always allocates.
        if (highIconBitmap != null) {

            highIconBitmap.recycle();
        }

        highIconBitmap = null;

        Backgrounds.clear(iconLowImage);
        recycleImageBitmap(iconLowImage);

        iconLowImage.setImageBitmap(null);

        if (lowIconBitmap != null) {

            lowIconBitmap.recycle();
        }

        lowIconBitmap = null;
        
        // Uses the frame count of the page shown before this call. On the first render pageData is
        // null, so no cells are touched.
        int cellSize = 0;
        
        if(pageData != null && pageData.frames != null) 
        {
            cellSize = pageData.frames.size();
        }

        for(int i = 0; i < cellSize; i++) 
        {
            FrameLayout cellLayout = rootLayout.findViewById(imageCellIds[i]);

            if (cellLayout != null) 
            {
                // Only the cell's own imageBitmap is recycled; blank cells show a resource
                // drawable and have none.
                OutputImageCell imageCell = (OutputImageCell) cellLayout.getChildAt(0);
                if (imageCell.imageBitmap != null) 
                {
                    imageCell.imageBitmap.recycle();
                }

                imageCell.setImageBitmap(null);
            }
        }
                
        // Asks the VM to collect after the recycling above, before the next render allocates
        // again.
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * The view must sit in a LinearLayout, since its params are cast to LinearLayout.LayoutParams;
     * any other parent throws ClassCastException.
     */
    public final void setWeight(View view, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
                .getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    /**
     * Draws the whole page from OutputEditActivity.pages[pageIndex]. It first frees old bitmaps,
     * fits the page to the container and sizes the captured area. It then builds the background
     * and both icon layers, populates cells and sets the cutline. If the container or captured
     * parent is not measured yet it reposts itself after 100 ms. With a null or empty page list it
     * does nothing and does not retry.
     */
    public void renderPage() {

        releaseBitmaps();

        if (OutputEditActivity.pages != null && OutputEditActivity.pages.size() >= 1) {

            // Clamps to the last page when pages were removed. Example: index 5 with 4 pages
            // becomes 3.
            if (pageIndex >= OutputEditActivity.pages.size()) {
                pageIndex = OutputEditActivity.pages.size() - 1;
            }

            pageData = OutputEditActivity.pages.get(pageIndex);

            View capturedLayoutParent = rootLayout
                    .findViewById(R.id.captured_layout_parent);

            float totalWidth = pageData.getMainWidth();
            float totalHeight = pageData.getMainHeight();
            pageDataWidth = totalWidth;
            pageDataHeight = totalHeight;
            baseWidth = pageDataWidth + 0;
            baseHeight = pageDataHeight + 0;

            // Measured only once. A zero reading leaves both at 0, so the next retry measures
            // again.
            if (containerHeight == 0 && containerWidth == 0) {
                containerWidth = (float) containerLayout.getWidth();
                containerHeight = (float) containerLayout.getHeight();
            }

            if (containerWidth > 0) {

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) containerLayout
                        .getLayoutParams();
                LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) pageEffectLayout
                        .getLayoutParams();

                // Fits the page inside the container without distortion. Example: page 600x900
                // (ratio 1.5) in a 1000x1200 container gives 1.2 < 1.5, so height 1200, width 800
                // and scale 1200 / 900 ≈ 1.33. In a 1000x1500 container, 1.5 >= 1.5, so width
                // 1000, height 1500 and scale 1000 / 600 ≈ 1.67.
                float ratio = pageDataHeight / pageDataWidth;

                if (containerHeight / containerWidth >= ratio) {

                    layoutParams.width = layoutParams2.width = (int) containerWidth;
                    layoutParams.height = layoutParams2.height = (int) (containerWidth * ratio);
                    scale = containerWidth / pageDataWidth;

                } else {

                    layoutParams.height = layoutParams2.height = (int) containerHeight;
                    layoutParams.width = layoutParams2.width = (int) (containerHeight / ratio);
                    scale = containerHeight / pageDataHeight;
                }

                containerLayout.setLayoutParams(layoutParams);

                // The density value is read but not used below.
                float densityDpi = context.getResources().getDisplayMetrics().density;
                pageEffectLayout.setLayoutParams(layoutParams2);

                // Space available for the captured area, from DownloadAndMeasure. A non-positive
                // width means the parent is not laid out yet, which falls through to the retry at
                // the end.
                float availableWidth = DownloadAndMeasure.lessScaledDifference(pageDataWidth, baseWidth, scale,
                        capturedLayoutParent.getWidth() - scale * 0);
                float availableHeight = DownloadAndMeasure.lessScaledDifference(pageDataHeight, baseHeight, scale,
                        capturedLayoutParent.getHeight() - scale * 0);

                if (availableWidth > 0) {

                    // the first measured page size is kept for later reloads
                    if (pageWidth == 0) {
                        pageWidth = availableWidth;
                        pageHeight = availableHeight;
                    }

                    float parentWidth, parentHeight;

                    parentWidth = pageWidth;
                    parentHeight = pageHeight;

                    LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) capturedLayoutParent
                            .getLayoutParams();

                    // Fits the main page ratio inside the stored pageWidth and pageHeight, as
                    // above. The result also sizes both icon bitmaps.
                    float ratio2 = pageData.getMainHeight() / pageData.getMainWidth();

                    if (parentHeight / parentWidth >= ratio2) {

                        layoutParams3.width = (int) parentWidth;
                        layoutParams3.height = (int) (parentWidth * ratio2);

                    } else {

                        layoutParams3.height = (int) parentHeight;
                        layoutParams3.width = (int) (parentHeight / ratio2);
                    }

                    capturedLayoutParent.setLayoutParams(layoutParams3);

                    // Both layer bitmaps match the captured parent exactly, so icon rectangles
                    // scaled by scale land on the page. ARGB_8888 keeps transparency around the
                    // icons.
                    highIconBitmap = Bitmap.createBitmap(layoutParams3.width, layoutParams3.height,
                            Bitmap.Config.ARGB_8888);
                    lowIconBitmap = Bitmap.createBitmap(layoutParams3.width, layoutParams3.height,
                            Bitmap.Config.ARGB_8888);

                    String cType;

                    try {

                        // Background file name from page data. designType 22 reads from the design
                        // background folder and all other types from the regular one.
                        String bgName = pageData.getBackgroundName();

                        String path = "";
                        if (templateInfo.designType == 22) {
                            path = StoragePaths.designBackgroundPath + bgName;
                        } else {
                            path = StoragePaths.backgroundPath + bgName;
                        }

                        // Decodes at a quarter of the page size for a light preview, then
                        // stretches it to the full page through the drawable bounds. Any failure
                        // leaves bgImage empty and rendering continues.
                        previewBitmap = PageRenderer.decodeSampledBitmap(
                                path, ((int) pageWidth / 4), ((int) pageHeight / 4));

                        previewDrawable = new BitmapDrawable(previewBitmap);
                        previewDrawable.setBounds(0, 0, (int) pageWidth, (int) pageHeight);
                        bgImage.setImageDrawable(previewDrawable);

                    } catch (Exception e) {
                    }

                    // draw icons

                    Canvas canvasLow = new Canvas(lowIconBitmap);
                    // Main icons all go on the low layer. Each rectangle is page coordinates times
                    // scale. Example: left 30, width 60, scale 1.5 gives left 45 and right 135.
                    // The decode asks for a quarter of that box, (135 - 45) / 4 = 22 wide.
                    for (OutputBookPage.IconItem iconItem : pageData.mainIcons) {
                        try {
                            int left = (int) (iconItem.left * scale);
                            int top = (int) (iconItem.top * scale);
                            int right = (int) ((iconItem.left + iconItem.width) * scale);
                            int bottom = (int) ((iconItem.top + iconItem.height) * scale);
                            BitmapDrawable drawable = null;
                            Bitmap srcBitmap = null;
                             try {
                                if (templateInfo.designType == 22) {
                                    srcBitmap = PageRenderer.decodeSampledBitmap(
                                            StoragePaths.designIconPath + iconItem.fileName,
                                            (right - left) / 4,
                                            (bottom - top) / 4);
                                } else {
                                    srcBitmap = PageRenderer.decodeSampledBitmap(
                                            StoragePaths.iconPath + iconItem.fileName,
                                            (right - left) / 4,
                                            (bottom - top) / 4);
                                }
                                drawable = new BitmapDrawable(srcBitmap);
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvasLow);

                                // The decoded bitmap is recycled once it has been drawn into the
                                // layer bitmap. The canvas copied its pixels, so the layer keeps
                                // the image.
                                if(srcBitmap != null) {
                                    srcBitmap.recycle();
                                }
                                if (drawable.getBitmap() != null) {
                                    drawable.getBitmap().recycle();
                                }
                                if (drawable.getBitmap() != null) {
                                    drawable.getBitmap().recycle();
                                    drawable.setCallback(null);
                                }
                            } catch (OutOfMemoryError ex) {

                                // Running out of memory on a main icon releases all page bitmaps,
                                // including the layer bitmaps, and the loop goes on to the next
                                // icon.
                                releaseBitmaps();
                                ex.printStackTrace();
                             }



                        } catch(Exception ex) {
                            // Any other failure is logged with the icon's file name, and the loop
                            // moves to the next icon.
                            Logger.logError(TextAndTotals.newBuilder("s_"), iconItem.fileName, "Load icon error", ex);
                        }
                    }

                    // Saved and template icons are split by iconId. Those with deco_low or
                    // layout_deco_low go on the low layer, decoded at full box size rather than a
                    // quarter. All others are skipped in this pass.
                    for(OutputBookPage.IconItem iconItem : pageData.savedIcons) {
                        try {
                            if(iconItem.iconId.equals("deco_low") || iconItem.iconId.equals("layout_deco_low")) {

                                int left = (int) (iconItem.left * scale);
                                int top = (int) (iconItem.top * scale);
                                int right = (int)((iconItem.left + iconItem.width) * scale);
                                int bottom = (int)((iconItem.top + iconItem.height) * scale);

                                BitmapDrawable drawable = null;
                                Bitmap srcBitmap = null;
                                 try {
                                    if (templateInfo.designType == 22) {
                                        srcBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.designIconPath + iconItem.fileName,
                                                right - left,
                                                bottom - top);
                                    } else {
                                        srcBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.iconPath + iconItem.fileName,
                                                right - left,
                                                bottom - top);
                                    }
                                    drawable = new BitmapDrawable(srcBitmap);
                                } catch (OutOfMemoryError ex) {
                                    ex.printStackTrace();
                                 }
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvasLow);

                                if (drawable.getBitmap() != null) {
                                    drawable.getBitmap().recycle();
                                }

                                if (srcBitmap != null) {
                                    srcBitmap.recycle();
                                }
                            }
                        } catch(Exception ex) {
                            Logger.logError(TextAndTotals.newBuilder("s_"), iconItem.fileName, "Load icon error", ex);
                        }
                    }


                    // Same low-layer pass for template icons. It is drawn after saved icons, so
                    // template decorations paint over them where they overlap.
                    for(OutputBookPage.IconItem iconItem : pageData.templateIcons) {
                        try {
                            if(iconItem.iconId.equals("layout_deco_low") || iconItem.iconId.equals("deco_low")) {

                                int left = (int) (iconItem.left * scale);
                                int top = (int) (iconItem.top * scale);
                                int right = (int)((iconItem.left + iconItem.width) * scale);
                                int bottom = (int)((iconItem.top + iconItem.height) * scale);

                                BitmapDrawable drawable = null;
                                Bitmap srcBitmap = null;
                                 try {
                                    if (templateInfo.designType == 22) {
                                        srcBitmap = PageRenderer.decodeSampledBitmap(
                                                StoragePaths.designIconPath + iconItem.fileName,
                                                right - left,
                                                bottom - top);
                                    } else {
                                        srcBitmap = PageRenderer.decodeSampledBitmap(
                                                StoragePaths.iconPath + iconItem.fileName,
                                                right - left,
                                                bottom - top);
                                    }
                                    drawable = new BitmapDrawable(srcBitmap);
                                } catch (OutOfMemoryError ex) {
                                    ex.printStackTrace();
                                 }
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvasLow);

                                if (drawable.getBitmap() != null) {
                                    drawable.getBitmap().recycle();
                                }

                                if (srcBitmap != null) {
                                    srcBitmap.recycle();
                                }
                            }
                        } catch(Exception ex) {
                            Logger.logError(TextAndTotals.newBuilder("s_"), iconItem.fileName, "Load icon error", ex);
                        }
                    }

                    // High-layer pass, with the same steps as the low passes but selecting
                    // deco_high and layout_deco_high. Saved icons are drawn first and template
                    // icons over them.
                    Canvas canvasHigh = new Canvas(highIconBitmap);
                    for(OutputBookPage.IconItem iconItem : pageData.savedIcons) {
                        try {
                            if(iconItem.iconId.equals("deco_high") || iconItem.iconId.equals("layout_deco_high")) {

                                int left = (int) (iconItem.left * scale);
                                int top = (int) (iconItem.top * scale);
                                int right = (int)((iconItem.left + iconItem.width) * scale);
                                int bottom = (int)((iconItem.top + iconItem.height) * scale);

                                BitmapDrawable drawable = null;
                                Bitmap srcBitmap = null;
                                 try {
                                    if (templateInfo.designType == 22) {
                                        srcBitmap = PageRenderer.decodeSampledBitmap(
                                                StoragePaths.designIconPath + iconItem.fileName,
                                                right - left,
                                                bottom - top);
                                    } else {
                                        srcBitmap = PageRenderer.decodeSampledBitmap(
                                                StoragePaths.iconPath + iconItem.fileName,
                                                right - left,
                                                bottom - top);
                                    }
                                    drawable = new BitmapDrawable(srcBitmap);
                                } catch (OutOfMemoryError ex) {
                                    ex.printStackTrace();
                                 }
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvasHigh);

                                if (drawable.getBitmap() != null) {
                                    drawable.getBitmap().recycle();
                                }

                                if (srcBitmap != null) {
                                    srcBitmap.recycle();
                                }
                            }
                        } catch(Exception ex) {
                            Logger.logError(TextAndTotals.newBuilder("s_"), iconItem.fileName, "Load icon error", ex);
                        }
                    }

                    // Template icons for the high layer, drawn last so they sit on top of the
                    // saved high icons.
                    for(OutputBookPage.IconItem iconItem : pageData.templateIcons) {
                        try {
                            if(iconItem.iconId.equals("layout_deco_high") || iconItem.iconId.equals("deco_high")) {

                                int left = (int) (iconItem.left * scale);
                                int top = (int) (iconItem.top * scale);
                                int right = (int)((iconItem.left + iconItem.width) * scale);
                                int bottom = (int)((iconItem.top + iconItem.height) * scale);

                                BitmapDrawable drawable = null;
                                Bitmap srcBitmap = null;
                                 try {
                                    if (templateInfo.designType == 22) {
                                        srcBitmap = PageRenderer.decodeSampledBitmap(
                                                StoragePaths.designIconPath + iconItem.fileName,
                                                right - left,
                                                bottom - top);
                                    } else {
                                        srcBitmap = PageRenderer.decodeSampledBitmap(
                                                StoragePaths.iconPath + iconItem.fileName,
                                                right - left,
                                                bottom - top);
                                    }
                                    drawable = new BitmapDrawable(srcBitmap);
                                } catch (OutOfMemoryError ex) {
                                    ex.printStackTrace();
                                 }
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvasHigh);

                                if (drawable.getBitmap() != null) {
                                    drawable.getBitmap().recycle();
                                }

                                if (srcBitmap != null) {
                                    srcBitmap.recycle();
                                }
                            }
                        } catch(Exception ex) {
                            Logger.logError(TextAndTotals.newBuilder("s_"), iconItem.fileName, "Load icon error", ex);
                        }
                    }

                    // The layer bitmaps are shown only after all icons are drawn. Each stays owned
                    // by its field and is recycled by the next releaseBitmaps.
                    iconImage.setImageBitmap(highIconBitmap);
                    iconLowImage.setImageBitmap(lowIconBitmap);

                    // Cells are built after the icon layers and before the cutline overlay, using
                    // the pageData loaded above.
                    populateCells();

                    // draw pageeffect

                    try {

                        Drawable drawable2 = null;
                        // Chooses the cutline overlay by cutline type. Posters alternate by page:
                        // even indices get the plain cutline, odd ones the barcode variant.
                        // Unknown types use the designid cutline for designType 22 and the slogan
                        // cutline otherwise.
                        cType = PageRenderer.getCutlineType(templateInfo.designType);
                        if (cType.equals("slogan")) {
                            drawable2 = getResources().getDrawable(R.drawable.cutline_slogan);
                        } else if (cType.equals("poster")) {
                            if (pageIndex % 2 == 0) {
                                drawable2 = getResources().getDrawable(R.drawable.cutline_poster);
                            } else {
                                drawable2 = getResources()
                                        .getDrawable(R.drawable.cutline_poster_barcode);
                            }
                        } else if (cType.equals("postcard")) {
                            drawable2 = getResources().getDrawable(R.drawable.cutline_postcard);
                        } else {
                            if (templateInfo.designType == 22) {
                                drawable2 = getResources().getDrawable(R.drawable.cutline_designid);
                            } else {
                                drawable2 = getResources().getDrawable(R.drawable.cutline_slogan);
                            }
                        }

                        // Bounds match the stored page size, the same as the background preview.
                        if (drawable2 != null) {
                            drawable2.setBounds(0, 0, (int) pageWidth, (int) pageHeight);
                            pageEffectImage.setImageDrawable(drawable2);
                        }

                    } catch (Exception e) {

                    }

                    // Applies the pending value to the cell populateCells carried the selection
                    // to, then clears it so it applies once.
                    if (selectedCell != null) {
                        selectedCell.selected = pendingIndex;
                        pendingIndex = 0;
                    }

                    return;
                }
            }

            // Reached when the container or the captured parent still has no width. It tries again
            // after 100 ms, and keeps doing so until both are measured.
            reloadHandler.sendEmptyMessageDelayed(0, 100);
        }
    }
}
