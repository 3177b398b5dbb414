/*
 * Shows and edits one page of a photo book inside a ViewPager. refreshLayout is the central
 * routine. It reads the page from PhotoBookEditActivity's static pageList and photoBookConfig,
 * sizes the page container to the page's aspect ratio, and has loadBitmaps draw the background,
 * shadow, icon and fixed-text layers. It then inflates a layout chosen by the number of image
 * frames and places the image cells through LinearLayout weights. Until the views are measured,
 * layoutHandler retries every 100 ms, and releaseBitmaps recycles every layer before each rebuild
 * and when the view is destroyed. Text frames become stickers in TextEditView; dragging or
 * deleting one changes the shared page model and then redraws the whole page.
 */
package fenralix.app.newphotobook;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import java.util.Date;

import app.background.TextGuideDialog;
import app.cydavan.download.AntiAliasPaint;
import help.PhotoBookData;
import logging.Logger;
import app.model.PlacedImage;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LabeledConfirmDialog;

import fenralix.app.R;
import fenralix.app.drag.NewPhotoBookDragLayer;
import fenralix.app.drag.NewPhotoBookImageCell;
import fenralix.app.drag.PhotoDragController;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.stick.TextEditView;

public class PhotoBookPageFragment extends Fragment {
    /**
     * Bound in onCreateView. refreshLayout resizes pageContainer to the page's aspect ratio and
     * gives the two page effect layouts the same base size, which some cover and pattern cases
     * then enlarge by a few dp.
     */
    public RelativeLayout pageRoot, pageContainer, pageEffectLayout, pageEffectLayoutLow;
    /**
     * Receives the image-cell layout that refreshLayout inflates; the previous child with id
     * drag_layer is removed first so cells are not stacked on each refresh.
     */
    public FrameLayout capturedLayout;
    /**
     * capturedBaseLayout gets padding from the layout size minus the content origin;
     * borderContainer is padded by resizeHandler so the resize outline sits over the selected
     * cell.
     */
    public LinearLayout capturedBaseLayout, borderContainer;

    /**
     * Replaced by PhotoBookEditActivity.photoBookConfig on every refresh when the two differ, so
     * the constructor value only holds until the first layout pass.
     */
    public PhotoBookData book;
    /**
     * Clamped down to the last valid index whenever the shared page list has become shorter than
     * this index.
     */
    public int pageIndex;
    /**
     * Read fresh from the shared page list on each refresh; loadBitmaps and dragTextBox write text
     * positions and sizes back into this model, and refreshLayout pads its items list with nulls.
     */
    public PhotoBookPage page;

    public NewPhotoBookDragLayer dragLayer;
    /**
     * Created lazily in refreshLayout and then reused for every refresh; the same instance is
     * handed to the drag layer and to every image cell.
     */
    public PhotoDragController dragController;

    public View rootView;
    /**
     * Cast to PhotoBookEditActivity in editTextWithHelp and openTextEditor, so it must be that
     * activity for text editing to work.
     */
    public Context context;
    /**
     * Passed to the drag layer, each image cell and the text view; editTextWithHelp calls
     * beginFakeDrag on it before opening the text editor.
     */
    public ViewPager viewPager;

    /**
     * Four parallel id tables indexed by image frame number 0 to 29; entry i of each table
     * addresses the same frame in the inflated layout. Their 30 entries match the 30 layouts in
     * refreshLayout's switch.
     */
    public static final int[] imageCellIds = {
            R.id.image_cell1,  R.id.image_cell2,  R.id.image_cell3,  R.id.image_cell4,  R.id.image_cell5,
            R.id.image_cell6,  R.id.image_cell7,  R.id.image_cell8,  R.id.image_cell9,  R.id.image_cell10,
            R.id.image_cell11, R.id.image_cell12, R.id.image_cell13, R.id.image_cell14, R.id.image_cell15,
            R.id.image_cell16, R.id.image_cell17, R.id.image_cell18, R.id.image_cell19, R.id.image_cell20,
            R.id.image_cell21, R.id.image_cell22, R.id.image_cell23, R.id.image_cell24, R.id.image_cell25,
            R.id.image_cell26, R.id.image_cell27, R.id.image_cell28, R.id.image_cell29, R.id.image_cell30,
    };
  
    /**
     * Horizontal spacer before frame i; its weight comes from the frame's x position.
     */
    public static final int[] leftImageIds = {
            R.id.imgLeft1,  R.id.imgLeft2,  R.id.imgLeft3,  R.id.imgLeft4,  R.id.imgLeft5,
            R.id.imgLeft6,  R.id.imgLeft7,  R.id.imgLeft8,  R.id.imgLeft9,  R.id.imgLeft10,
            R.id.imgLeft11, R.id.imgLeft12, R.id.imgLeft13, R.id.imgLeft14, R.id.imgLeft15,
            R.id.imgLeft16, R.id.imgLeft17, R.id.imgLeft18, R.id.imgLeft19, R.id.imgLeft20,
            R.id.imgLeft21, R.id.imgLeft22, R.id.imgLeft23, R.id.imgLeft24, R.id.imgLeft25,
            R.id.imgLeft26, R.id.imgLeft27, R.id.imgLeft28, R.id.imgLeft29, R.id.imgLeft30,
    };
    /**
     * Vertical spacer above frame i; its weight comes from the frame's y position.
     */
    public static final int[] topImageIds = {
            R.id.imgTop1,  R.id.imgTop2,  R.id.imgTop3,  R.id.imgTop4,  R.id.imgTop5,
            R.id.imgTop6,  R.id.imgTop7,  R.id.imgTop8,  R.id.imgTop9,  R.id.imgTop10,
            R.id.imgTop11, R.id.imgTop12, R.id.imgTop13, R.id.imgTop14, R.id.imgTop15,
            R.id.imgTop16, R.id.imgTop17, R.id.imgTop18, R.id.imgTop19, R.id.imgTop20,
            R.id.imgTop21, R.id.imgTop22, R.id.imgTop23, R.id.imgTop24, R.id.imgTop25,
            R.id.imgTop26, R.id.imgTop27, R.id.imgTop28, R.id.imgTop29, R.id.imgTop30,
    };
    /**
     * Horizontal part for frame i whose weight is the frame's width share; imageCellIds carries
     * the height share and holds the cell itself.
     */
    public static final int[] layoutRightIds = {
            R.id.layoutRight1,  R.id.layoutRight2,  R.id.layoutRight3,  R.id.layoutRight4,  R.id.layoutRight5,
            R.id.layoutRight6,  R.id.layoutRight7,  R.id.layoutRight8,  R.id.layoutRight9,  R.id.layoutRight10,
            R.id.layoutRight11, R.id.layoutRight12, R.id.layoutRight13, R.id.layoutRight14, R.id.layoutRight15,
            R.id.layoutRight16, R.id.layoutRight17, R.id.layoutRight18, R.id.layoutRight19, R.id.layoutRight20,
            R.id.layoutRight21, R.id.layoutRight22, R.id.layoutRight23, R.id.layoutRight24, R.id.layoutRight25,
            R.id.layoutRight26, R.id.layoutRight27, R.id.layoutRight28, R.id.layoutRight29, R.id.layoutRight30,
    };

    /**
     * Layer views bound in onCreateView; releaseBitmaps clears and recycles each of them before a
     * refresh.
     */
    public ImageView backgroundImage, pageEffectImage, pageEffectImageLow, iconImage, iconImageLow, resizeBorderImage;
    public Drawable backgroundDrawable;
    /**
     * highDetailBitmap and lowDetailBitmap are canvases created at the front cover size on every
     * successful refresh; all of these are recycled and nulled by releaseBitmaps.
     */
    public Bitmap backgroundBitmap, pageEffectBitmap = null, pageEffectBitmapLow = null, highDetailBitmap, lowDetailBitmap, resizeBorderBitmap = null;

    public TextEditView textEditView;
    public LinearLayout textControlBar;
    /**
     * -1 means no text box is selected; selectTextBox sets it and hideTextControls resets it.
     */
    public int selectedTextIndex = -1;
    /**
     * Static, so it is shared by every page fragment: once checkEmptyText has shown the help flow
     * on any page, no page shows it again while the class stays loaded.
     */
    public static boolean showTextHelp = true;

    /**
     * Copied into the selected cell's selectedState at the end of a successful refresh and then
     * reset to 0, so it applies to one refresh only.
     */
    public int pendingSelection = 0;
    public float borderInset = 12;
    public float textInset = 15;
    /**
     * Front cover size in pixels, captured on the first refresh where it is positive and reused
     * afterwards. loadBitmaps and the shadow methods decode bitmaps at a quarter of it.
     */
    public float pageWidth = 0, pageHeight = 0;
    /**
     * Every branch of refreshLayout sets these equal to pageLayoutWidth and pageLayoutHeight, so
     * the end and bottom padding derived from the difference come out as 0.
     */
    public float contentOriginX = 0, contentOriginY = 0;
    /**
     * Visible page area in page units: for a cover (layout type 1) with pattern letter "H" it is
     * the book's margin size, otherwise the full page size. It drives the aspect ratio, the cell
     * weights and the text clamping.
     */
    public float pageLayoutWidth = 0, pageLayoutHeight = 0;


    /**
     * The cell whose tag matches a frame index; refreshLayout moves the reference onto the newly
     * inflated cell with the same tag, and selectTextBox clears it.
     */
    public NewPhotoBookImageCell selectedImageCell = null;

    /**
     * Public no-argument constructor for framework re-creation; a fragment built this way has null
     * context, book and viewPager until they are set.
     */
    public PhotoBookPageFragment() {
    }
    /**
     * The lint rule is suppressed because fragments are expected to have only a default
     * constructor; this one stores the page index and the shared objects directly.
     */
    @SuppressLint("ValidFragment")
    public PhotoBookPageFragment(Context context, int pageIndex, PhotoBookData book, ViewPager viewPager) {
        this.context = context;
        this.pageIndex = pageIndex;
        this.book = book;
        this.viewPager = viewPager;
    }
    /**
     * Casts without checking, so a drawable that is not a BitmapDrawable throws
     * ClassCastException; a null bitmap inside is skipped.
     */
    public static void recycleDrawable(Drawable drawable) {
        BitmapDrawable bd = (BitmapDrawable) drawable;
        Bitmap bitmap = bd.getBitmap();
        if (bitmap != null) bitmap.recycle();
    }

    /**
     * Recycles only the bitmap of a BitmapDrawable; a null drawable or any other drawable type is
     * left alone because instanceof fails.
     */
    public static void recycleImageBitmap(ImageView imageView){
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Each message runs a full refreshLayout. onCreateView and refreshLayout post delayed messages
     * here as a 100 ms retry loop until the views have a size. The no-argument Handler is bound to
     * the looper of the thread that constructs the fragment.
     */
    public Handler layoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshLayout();
        }
    };

    // Shows the resize border around the selected image cell once the cell has been laid out.
    public Handler resizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stops when the selection has been cleared; otherwise it polls every 100 ms until the
            // cell has a nonzero size, because the outline bitmap is built from the cell's width
            // and height.
            if(selectedImageCell==null) return;
            if (selectedImageCell.getWidth() == 0 || selectedImageCell.getHeight() == 0) {
                resizeHandler.sendEmptyMessageDelayed(0, 100);
                return;
            }
            int[] loc1 = new int[2];
            selectedImageCell.getLocationOnScreen(loc1);
            int x1 = loc1[0], y1 = loc1[1];
            // Both screen positions use the same array; the cell position is copied out before the
            // container position overwrites it.
            resizeBorderBitmap = selectedImageCell.dragController.createOutlineBitmap(selectedImageCell.getWidth(), selectedImageCell.getHeight());
            pageContainer.getLocationOnScreen(loc1);
            int x0 = loc1[0], y0 = loc1[1];
            // Offsets the border by the cell's position relative to pageContainer, pulled back by
            // bubbleRadius so the outline surrounds the cell. For example, a cell at x 340, a
            // container at x 300 and an inset of 6 give a left padding of 34.
            borderContainer.setPadding(x1-x0-selectedImageCell.dragController.bubbleRadius, y1-y0-selectedImageCell.dragController.bubbleRadius, 0, 0);
            resizeBorderImage.setImageBitmap(resizeBorderBitmap);
            resizeBorderImage.setVisibility(View.VISIBLE);
        }
    };

    /**
     * viewScale converts page units to pixels and is recomputed in refreshLayout. containerWidth
     * and containerHeight are cached on the first refresh and reset in onDestroyView, so a
     * recreated view is measured again.
     */
    public float viewScale = 1.0f, containerWidth = 0, containerHeight = 0;

    /**
     * Rebuilds the whole page, either from the handler retry or after a text box is dragged or
     * deleted. When the shared page list is null or empty it does nothing and schedules no retry.
     */
    public void refreshLayout() {
        // Every refresh starts with the text controls hidden and all layer bitmaps released,
        // including those of the image cells still in the old layout.
        hideTextControls();
        releaseBitmaps();

        if (!(PhotoBookEditActivity.pageList == null || PhotoBookEditActivity.pageList.size() < 1)) {
            if (book != PhotoBookEditActivity.photoBookConfig) {
                book = PhotoBookEditActivity.photoBookConfig;
            }
            // Example: with 5 pages and pageIndex 7, the index becomes 4 and this fragment shows
            // the last page.
            if (pageIndex >= PhotoBookEditActivity.pageList.size()) pageIndex = PhotoBookEditActivity.pageList.size() - 1;
            page = PhotoBookEditActivity.pageList.get(pageIndex);

            // The front cover view is the parent of the captured layout; its measured size becomes
            // the size of the drawing canvases below.
            View frontCover = pageRoot.findViewById(R.id.captured_layout_parent);

            float w, h;
            w = page.getPageWidth();
            h = page.getPageHeight();
            // A cover whose pattern letter is "H" shows only the book's margin area. Example: a
            // page 2400 wide with marginLeft 2000 gives a layout width of 2000, and later a crop_x
            // of (2400 - 2000) / 2 = 200.
            if (page.layoutType == 1) {
                String word = PageRenderer.getPatternLetter(page.bookPage);
                if (word.equals("H")) {
                    pageLayoutWidth = w = book.marginLeft;
                    pageLayoutHeight = h = book.marginTop;
                    contentOriginX = w;
                    contentOriginY = h;
                } else {
                    pageLayoutWidth = w;
                    pageLayoutHeight = h;
                    contentOriginX = w;
                    contentOriginY = h;
                }
            } else {
                pageLayoutWidth = w;
                pageLayoutHeight = h;
                contentOriginX = w;
                contentOriginY = h;
            }

            // The container is measured only once; later refreshes reuse the cached size even
            // after pageContainer itself has been resized.
            if (containerHeight == 0 && containerWidth == 0) {
                containerWidth = pageContainer.getWidth();
                containerHeight = pageContainer.getHeight();
            }

            // A width of 0 means the views are not laid out yet; the code then falls through to
            // the delayed retry at the end.
            if(containerWidth > 0) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pageContainer.getLayoutParams();
                LinearLayout.LayoutParams les = (LinearLayout.LayoutParams) pageEffectLayout.getLayoutParams();
                LinearLayout.LayoutParams lesLow = (LinearLayout.LayoutParams) pageEffectLayoutLow.getLayoutParams();

                // Fits the page into the container. Example: container 1080 x 1500 and layout 2000
                // x 1000 give a ratio of 0.5; since 1500 / 1080 ≈ 1.39 ≥ 0.5 the page is 1080 x
                // 540 and viewScale is 1080 / 2000 = 0.54.
                float ratio = pageLayoutHeight / pageLayoutWidth;

                if (containerHeight / containerWidth >= ratio) {
                    lp.width = (int) (containerWidth);
                    les.width = (int) (containerWidth);
                    lesLow.width = (int) (containerWidth);
                    lp.height = (int) (containerWidth * ratio);
                    les.height = (int) (containerWidth * ratio);
                    lesLow.height = (int) (containerWidth * ratio);
                    viewScale = containerWidth / w;
                } else {
                    // Here the container is relatively wider than the page, so the height limits
                    // the size and viewScale comes from the height.
                    lp.width = (int) (containerHeight / ratio);
                    les.width = (int) (containerHeight / ratio);
                    lesLow.width = (int) (containerHeight / ratio);
                    lp.height = (int) containerHeight;
                    les.height = (int) containerHeight;
                    lesLow.height = (int) containerHeight;
                    viewScale = containerHeight / h;
                }
                // Only pageContainer gets its params applied here; the effect layouts get theirs
                // applied only in the density branches below.
                pageContainer.setLayoutParams(lp);

                // The left and top padding multiply 0 by the scale, so they are always 0.
                int paddingLeft = (int) (0 * viewScale);
                int paddingTop = paddingLeft;
                int paddingEnd = (int) ((pageLayoutWidth - contentOriginX) * viewScale);
                int paddingBottom = (int) ((pageLayoutHeight - contentOriginY) * viewScale);
                capturedBaseLayout.setPadding(paddingLeft, paddingTop, paddingEnd, paddingBottom);

                // enlarge the page effect layers by a few dp depending on cover type and pattern
                if(context != null){
                    // Density turns the dp extensions into pixels; for example, at density 3 an
                    // extension of 8 dp adds 24 px.
                    float dm = context.getResources().getDisplayMetrics().density;

                    // Covers without the "H" pattern widen only the high effect layer by 8 x 6 dp,
                    // and "H" covers get no extension. Other pages with "H" widen both layers by
                    // 16.5 x 7 dp, and other pages without it widen only the high layer by 19.5 x
                    // 7 dp.
                    if (page.layoutType == 1) {
                        String word = PageRenderer.getPatternLetter(page.bookPage);
                        if (!word.equals("H")) {
                            les.width += 8 * dm;
                            les.height += 6 * dm;

                            pageEffectLayout.setLayoutParams(les);

                            RelativeLayout.LayoutParams lq = (RelativeLayout.LayoutParams) pageEffectImage.getLayoutParams();
                        }
                    } else {

                        if(PageRenderer.getPatternLetter(page.bookPage).equals("H")){
                            les.width += 16.5*dm;
                            les.height += 7 * dm;
                            pageEffectLayout.setLayoutParams(les);
                            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) pageEffectImage.getLayoutParams();

                            lesLow.width += 16.5*dm;
                            lesLow.height += 7 * dm;
                            pageEffectLayoutLow.setLayoutParams(lesLow);
                            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) pageEffectImageLow.getLayoutParams();
                        }else{
                            les.width += 19.5 * dm;
                            les.height += 7 * dm;

                            pageEffectLayout.setLayoutParams(les);

                            RelativeLayout.LayoutParams lq = (RelativeLayout.LayoutParams) pageEffectImage.getLayoutParams();
                        }

                    }
                }

                // The results are the target cover width and height; a positive width shows the
                // cover has been measured, and the code only proceeds in that case.
                float frontCoverViewWidth = frontCover.getWidth();
                float frontCoverWidth = DownloadAndMeasure.lessScaledDifference(pageLayoutWidth, contentOriginX, viewScale, frontCoverViewWidth - viewScale * 0);
                float frontCoverViewHeight = frontCover.getHeight();
                float frontCoverWidth1 = DownloadAndMeasure.lessScaledDifference(pageLayoutHeight, contentOriginY, viewScale, frontCoverViewHeight - viewScale * 0);



                // The first positive measurement fixes pageWidth and pageHeight; later refreshes
                // reuse those values, so the cover and its canvases keep the same size across
                // refreshes.
                if(frontCoverWidth > 0) {
                    if (pageWidth == 0) {
                        pageWidth = frontCoverWidth;
                        pageHeight = frontCoverWidth1;
                    }else{
                        frontCoverWidth =pageWidth;
                        frontCoverWidth1 = pageHeight;
                    }

                    LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) frontCover.getLayoutParams();
                    float ratio2 = pageLayoutHeight / pageLayoutWidth;
                    // Same fit rule as the container. Example: 1000 x 600 available with a ratio
                    // of 0.5 gives 600 / 1000 = 0.6 ≥ 0.5, so the cover becomes 1000 x 500.
                    if (frontCoverWidth1 / frontCoverWidth >= ratio2) {
                        lp1.width = (int) (frontCoverWidth);
                        lp1.height = (int) (frontCoverWidth * ratio2);
                    } else {
                        lp1.height = (int) (frontCoverWidth1);
                        lp1.width = (int) (frontCoverWidth1 / ratio2);
                    }
                    frontCover.setLayoutParams(lp1);

                    // Two full-size ARGB_8888 canvases are created on each refresh; at 1000 x 500
                    // each takes 2 MB (4 bytes per pixel). The next releaseBitmaps recycles them.
                    highDetailBitmap = Bitmap.createBitmap(lp1.width, lp1.height, Bitmap.Config.ARGB_8888);
                    lowDetailBitmap = Bitmap.createBitmap(lp1.width, lp1.height, Bitmap.Config.ARGB_8888);

                    // Must run after the canvases exist and viewScale is set, because loadBitmaps
                    // draws into both canvases in pixel coordinates.
                    loadBitmaps();

                    // The crop offset is the distance from the page edge to the visible margin
                    // window; it is nonzero only for covers whose pagesPerSpread pattern letter is
                    // "H". Every frame position is shifted by it before scaling.
                    float crop_x = 0, crop_y = 0;
                    if (page.layoutType == 1) {
                        String word = PageRenderer.getPatternLetter(book.pagesPerSpread);
                        if (word.equals("H")) {
                            crop_x = (page.getPageWidth() - book.marginLeft) / 2f;
                            crop_y = (page.getPageHeight() - book.marginTop) / 2f;
                        }
                    }

                    // remove the previously inflated drag layer
                    int count = capturedLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        if (capturedLayout.getChildAt(i).getId() == R.id.drag_layer) {
                            capturedLayout.removeViewAt(i);
                        }
                    }

                    //ImageCell Load
                    int imageCount = page.imageFrames.size();
                    int layoutResId;

                    // Frame counts 1 to 30 each map to a dedicated layout. Any other count,
                    // including 0, yields -999, which skips inflation and cell setup, while the
                    // text setup after it still runs.
                    switch (imageCount) {
                        case 1:
                            layoutResId = R.layout.newphotobook_1_1;
                            break;
                        case 2:
                            layoutResId = R.layout.newphotobook_2_1;
                            break;
                        case 3:
                            layoutResId = R.layout.newphotobook_3_1;
                            break;
                        case 4:
                            layoutResId = R.layout.newphotobook_4_1;
                            break;
                        case 5:
                            layoutResId = R.layout.newphotobook_5_1;
                            break;
                        case 6:
                            layoutResId = R.layout.newphotobook_6_1;
                            break;
                        case 7:
                            layoutResId = R.layout.newphotobook_7_1;
                            break;
                        case 8:
                            layoutResId = R.layout.newphotobook_8_1;
                            break;
                        case 9:
                            layoutResId = R.layout.newphotobook_9_1;
                            break;
                        case 10:
                            layoutResId = R.layout.newphotobook_10_1;
                            break;
                        case 11:
                            layoutResId = R.layout.newphotobook_11_1;
                            break;
                        case 12:
                            layoutResId = R.layout.newphotobook_12_1;
                            break;
                        case 13:
                            layoutResId = R.layout.newphotobook_13_1;
                            break;
                        case 14:
                            layoutResId = R.layout.newphotobook_14_1;
                            break;
                        case 15:
                            layoutResId = R.layout.newphotobook_15_1;
                            break;
                        case 16:
                            layoutResId = R.layout.newphotobook_16_1;
                            break;
                        case 17:
                            layoutResId = R.layout.newphotobook_17_1;
                            break;
                        case 18:
                            layoutResId = R.layout.newphotobook_18_1;
                            break;
                        case 19:
                            layoutResId = R.layout.newphotobook_19_1;
                            break;
                        case 20:
                            layoutResId = R.layout.newphotobook_20_1;
                            break;
                        case 21:
                            layoutResId = R.layout.newphotobook_21_1;
                            break;
                        case 22:
                            layoutResId = R.layout.newphotobook_22_1;
                            break;
                        case 23:
                            layoutResId = R.layout.newphotobook_23_1;
                            break;
                        case 24:
                            layoutResId = R.layout.newphotobook_24_1;
                            break;
                        case 25:
                            layoutResId = R.layout.newphotobook_25_1;
                            break;
                        case 26:
                            layoutResId = R.layout.newphotobook_26_1;
                            break;
                        case 27:
                            layoutResId = R.layout.newphotobook_27_1;
                            break;
                        case 28:
                            layoutResId = R.layout.newphotobook_28_1;
                            break;
                        case 29:
                            layoutResId = R.layout.newphotobook_29_1;
                            break;
                        case 30:
                            layoutResId = R.layout.newphotobook_30_1;
                            break;
                        default:
                            layoutResId = -999;
                            break;
                    }

                    if (layoutResId != -999) {

                        // With a non-null root, inflate attaches the layout to capturedLayout and
                        // returns capturedLayout itself, so the lookups below search its whole
                        // subtree.
                        View layoutImg = LayoutInflater.from(context).inflate(layoutResId, capturedLayout);
                        layoutImg.setVisibility(View.VISIBLE);

                        // Weights express position and size as shares of the layout: 1200 across
                        // and 1800 down. Example: posX 300, crop 0, width 2000 give a spacer of 1
                        // + 0.15 × 1200 = 181, and a frame width of 500 gives 300; posY 200 of a
                        // height of 1000 gives 360.
                        for (int i = 0; i < imageCount; i++) {
                            View viewLeftTop = layoutImg.findViewById(leftImageIds[i]);
                            View viewLeftRight = layoutImg.findViewById(layoutRightIds[i]);
                            View viewTopTop = layoutImg.findViewById(topImageIds[i]);
                            View viewTopBottom = layoutImg.findViewById(imageCellIds[i]);

                            setLayoutWeight(viewLeftTop, (1 + ((page.imageFrames.get(i).posX - crop_x) / this.pageLayoutWidth) * 1200));
                            setLayoutWeight(viewLeftRight, ((page.imageFrames.get(i).width / this.pageLayoutWidth) * 1200));
                            setLayoutWeight(viewTopTop, (((page.imageFrames.get(i).posY - crop_y) / this.pageLayoutHeight) * 1800));
                            setLayoutWeight(viewTopBottom, ((page.imageFrames.get(i).height / this.pageLayoutHeight) * 1800));
                        }

                        // Created once and kept for the fragment's life, so drag state survives
                        // re-inflation of the cells.
                        if (dragController == null) {
                            dragController = new PhotoDragController(context);
                        }

                        // The drag layer comes from the layout just inflated; the controller keeps
                        // a back reference to it.
                        dragLayer = pageRoot.findViewById(R.id.drag_layer);
                        dragLayer.setDragController(dragController);
                        dragLayer.setPager(viewPager);
                        dragController.dragLayer = dragLayer;

                        imageCount = page.imageFrames.size();
                        int iconCount = page.items.size();
                        for (int i = 0; i < imageCount; i++) {
                            FrameLayout imageContainer = pageRoot.findViewById(imageCellIds[i]);
                            // The cell container's first child is the image cell; child 1 is the
                            // selection border hidden by selectTextBox, and child 2 is the frame
                            // toggled by the size check below.
                            NewPhotoBookImageCell image = (NewPhotoBookImageCell) imageContainer.getChildAt(0);
                            image.setDragController(dragController);
                            image.setViewPager(viewPager);

                            // Pads the model's items list with null so items line up with frames;
                            // null marks an empty slot. Example: 3 frames and 1 item leave 3
                            // items, the last two null.
                            if (i >= page.items.size()) page.items.add(null);

                            if (page.items.get(i) != null) {
                                PlacedImage pageModel = page.items.get(i);
                                PhotoBookPage.ImageFrame pageLayout = page.imageFrames.get(i);

                                try {
                                    // The border is 3 dp, and its inset is half of that, truncated
                                    // to an int.
                                    image.borderWidth = PageRenderer.dpToPx(image.context, 3);
                                    image.borderInset = (int) (image.borderWidth / 2.0f);

                                    // Load a downsized copy of the image.
                                    image.pageModel = pageModel;
                                    // Decodes a rotation-corrected copy limited by 512. Any
                                    // exception is printed and the loop continues, so a failed
                                    // photo leaves that cell without a bitmap while the other
                                    // cells still load.
                                    Bitmap bitmap = AppUtils.loadBitmapRotated(pageModel.filePath,512, pageModel.mode);
                                    image.setImageBitmap(image.imageBitmap = bitmap);
                                    image.pageFragment = this;
                                    // The cell's extraWidth and paddingY fields receive the
                                    // decoded bitmap's width and height.
                                    image.extraWidth = image.imageBitmap.getWidth();
                                    image.paddingY = image.imageBitmap.getHeight();
                                    image.pageLayout = pageLayout;
                                    image.initPaints();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The size label defaults to "10x10" and is only looked up from
                                // the book for layout type 1.
                                String selectedSize = "10x10";
                                if (page.layoutType == 1) {
                                    selectedSize = PageRenderer.getSizeLabel4(book.pagesPerSpread);
                                }
                                // These locals shadow the pageWidth and pageHeight fields; the
                                // width passed on is half of the page's layout width.
                                float pageWidth = page.getLayoutWidth() / 2f;
                                float pageHeight = page.getLayoutHeight();


                                float pageFrameWidth = page.imageFrames.get(i).width;
                                float pageFrameHeight = page.imageFrames.get(i).height;
                                float originalDpi = 150;
                                // calcWidth and calcHeight are computed at 150 dpi from the page
                                // and frame sizes; they are compared below against the photo's
                                // stored pixel size.
                                int calcWidth = PageRenderer.computeScaledWidth((int) originalDpi, pageWidth, pageHeight, selectedSize, pageFrameWidth,
                                        PageRenderer.getSizeLabel4(book.pagesPerSpread));

                                pageWidth = page.getLayoutWidth() / 2f;
                                pageHeight = page.getLayoutHeight();
                                pageFrameWidth = page.imageFrames.get(i).width;
                                originalDpi = 150;
                                int calcHeight = PageRenderer.computeScaledHeight((int) originalDpi, pageWidth, pageHeight, selectedSize, page.imageFrames.get(i).height,
                                        PageRenderer.getSizeLabel4(book.pagesPerSpread));

                                int imgWidth = page.items.get(i).width;
                                int imgHeight = page.items.get(i).height;

                                // If either side of the stored photo is smaller than the computed
                                // value, child 2 of the cell container is shown; otherwise it is
                                // hidden.
                                if ((imgWidth < calcWidth) || (imgHeight < calcHeight)) {
                                    RelativeLayout frame = (RelativeLayout) ((FrameLayout) pageRoot.findViewById(imageCellIds[i])).getChildAt(2);
                                    frame.setVisibility(View.VISIBLE);
                                } else {
                                    RelativeLayout frame = (RelativeLayout) ((FrameLayout) pageRoot.findViewById(imageCellIds[i])).getChildAt(2);
                                    frame.setVisibility(View.GONE);
                                }
                            } else {
                                // An empty slot shows the blank1 drawable, fitted and centred, on
                                // a grey background, with the cell's default drawing turned on.
                                Resources r = context.getResources();
                                Drawable d = r.getDrawable(R.drawable.blank1);
                                image.setBackgroundColor(0xffb5b5b5);
                                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                image.setImageDrawable(d);
                                image.useDefaultDraw = true;
                            }

                            // Carry the selection over to the newly inflated cell
                            if (selectedImageCell != null && ((Integer) selectedImageCell.getTag()).intValue() == i) {
                                // The comparison reads the old cell's tag, so it must happen
                                // before the new cell receives its own tag below; the old cell's
                                // state is reset and the reference moves to the new cell.
                                selectedImageCell.selectedState = 0;
                                selectedImageCell = image;
                            }

                            // The tag holds the frame index, which later refreshes use to find the
                            // matching cell again.
                            image.setTag(i);
                            image.setOnClickListener(new ImageCellSelectClickListener(this));
                        }
                    }

                    // The text view needs the pager and a back reference to this fragment before
                    // the stickers that loadBitmaps added are used.
                    textEditView.viewPager = viewPager;
                    textEditView.photoBookLayer = this;
                    // Apply tap pre-selection from previous refresh cycle
                    if (selectedImageCell != null) {
                        selectedImageCell.selectedState = pendingSelection;
                        pendingSelection = 0;
                    }
                    // A successful pass returns here, which is what ends the 100 ms retry loop.
                    return;
                }
            }
            // the views are not measured yet, try again shortly
            layoutHandler.sendEmptyMessageDelayed(0, 100);
        }
    }

    /**
     * Draws every layer of the current page and rebuilds the text stickers. It needs page, book,
     * viewScale and both detail canvases, which refreshLayout prepares first. It returns early
     * when the fragment is not attached to an activity.
     */
    public void loadBitmaps() {
        if (getActivity() == null) return;

        // Same crop offset as in refreshLayout; every icon and text position below is shifted by
        // it before being scaled by viewScale.
        float crop_x = 0, crop_y = 0;
        if (page.layoutType == 1) {
            String word = PageRenderer.getPatternLetter(book.pagesPerSpread);
            if (word.equals("H")) {
                crop_x = (page.getPageWidth() - book.marginLeft) / 2f;
                crop_y = (page.getPageHeight() - book.marginTop) / 2f;
            }
        }

        try {
            String bgId = page.getBackgroundName();
            backgroundDrawable = null;
            String fileName = PageRenderer.getCardSpecName(book.pagesPerSpread);

            // The background is decoded at a quarter of the cover size; for example, a 1000 x 500
            // cover requests 250 x 125. It is wrapped in a drawable right away.
            backgroundBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.photobookBackgroundPath + bgId, (int)pageWidth/4, (int) pageHeight/4);
            backgroundDrawable = new BitmapDrawable(backgroundBitmap);
            // With a crop, the margin window is cut from the background. The ratio is the larger
            // of page size over bitmap size per axis. Example: page 2400 x 1200 and bitmap 600 x
            // 400 give 4 and 3, so 4; crop_x 200 then becomes x 50, and marginLeft 2000 becomes a
            // width of 500.
            if (crop_x != 0) {
                float ratio = 1.0f;
                if (backgroundBitmap != null) {
                    if (page.getPageWidth() / (float) backgroundBitmap.getWidth() > page.getPageHeight() / (float) backgroundBitmap.getHeight())
                        ratio = page.getPageWidth() / (float) backgroundBitmap.getWidth();
                    else
                        ratio = page.getPageHeight() / (float) backgroundBitmap.getHeight();
                }
                Bitmap bitmap = Bitmap.createBitmap(backgroundBitmap, (int)(crop_x/ratio), (int)(crop_y/ratio), (int)(book.marginLeft/ratio), (int)(book.marginTop/ratio));

                // The first page gets the barcode drawing. pixcelPerMm is the shorter side divided
                // by 100 in integer math, so a 500 x 300 bitmap gives 3 and the square side is
                // round(13.5) = 14. With center 250, left is 250 - 36 - 14 = 200 and top is 300 -
                // 15 - 14 = 271. A side under 100 pixels gives 0 and an empty rectangle.
                if(pageIndex == 0) {
                    Bitmap qrcode = BitmapFactory.decodeResource(requireContext().getResources(), R.drawable.barcode);
                    Rect dstRect = new Rect();
                    Rect srcRect = new Rect(0, 0, qrcode.getWidth(), qrcode.getHeight());
                    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    mPaint.setStyle(Paint.Style.FILL);

                    int mContentWidth = bitmap.getWidth();
                    int mContentHeight = bitmap.getHeight();

                    float pixcelPerMm = 1f;
                    if (mContentWidth < mContentHeight) {
                        pixcelPerMm = (float) (mContentWidth / 100);
                    } else {
                        pixcelPerMm = (float) (mContentHeight / 100);
                    }

                    int the_distance = Math.round((float) (4.5) * pixcelPerMm);
                    int xDistance = Math.round((float) 12 * pixcelPerMm);
                    int yDistance = Math.round((float) 5 * pixcelPerMm);

                    int centerx = Math.round((float) mContentWidth / 2);

                    dstRect.top = mContentHeight - yDistance - the_distance;
                    dstRect.left = centerx - xDistance - the_distance;
                    dstRect.right = dstRect.left + the_distance;
                    dstRect.bottom = dstRect.top + the_distance;

                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(qrcode, srcRect, dstRect, mPaint);
                    backgroundDrawable = new BitmapDrawable(bitmap);
                } else {
                    backgroundDrawable = new BitmapDrawable(bitmap);
                }
            }

            // For covers, the barcode is drawn onto a mutable ARGB_8888 copy of the current
            // background, since a canvas needs a mutable bitmap; the placement math is the same as
            // above.
            if(backgroundDrawable != null) {
                if (page.layoutType == 1) {
                    Bitmap qrcode = BitmapFactory.decodeResource(requireContext().getResources(), R.drawable.barcode);
                    Rect dstRect = new Rect();
                    Rect srcRect = new Rect(0, 0, qrcode.getWidth(), qrcode.getHeight());
                    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    mPaint.setStyle(Paint.Style.FILL);

                    Bitmap amalgam = ((BitmapDrawable) backgroundDrawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    int mContentWidth = amalgam.getWidth();
                    int mContentHeight = amalgam.getHeight();

                    float pixcelPerMm = 1f;
                    if (mContentWidth < mContentHeight) {
                        pixcelPerMm = (float) (mContentWidth / 100);
                    } else {
                        pixcelPerMm = (float) (mContentHeight / 100);
                    }

                    int the_distance = Math.round((float) (4.5) * pixcelPerMm);
                    int xDistance = Math.round((float) 12 * pixcelPerMm);
                    int yDistance = Math.round((float) 5 * pixcelPerMm);

                    int centerx = Math.round((float) mContentWidth / 2);

                    dstRect.top = mContentHeight - yDistance - the_distance;
                    dstRect.left = centerx - xDistance - the_distance;
                    dstRect.right = dstRect.left + the_distance;
                    dstRect.bottom = dstRect.top + the_distance;

                    Canvas canvas = new Canvas(amalgam);
                    canvas.drawBitmap(qrcode, srcRect, dstRect, mPaint);

                    backgroundDrawable = new BitmapDrawable(amalgam);
                    backgroundImage.setImageDrawable(backgroundDrawable);
                } else {
                    // Layout type 3 passes the background through PageRenderer.mergeQrCode with
                    // the card spec file name; every non-cover background is bounded to the cover
                    // size.
                    if (page.layoutType == 3) {
                        Bitmap bitmap = backgroundBitmap;
                        Drawable drawable = new BitmapDrawable(PageRenderer.mergeQrCode(requireContext(), bitmap, fileName, false));
                        backgroundDrawable = drawable;
                        backgroundDrawable.setBounds(0, 0, (int)pageWidth, (int)pageHeight);
                    } else {
                        backgroundDrawable.setBounds(0, 0, (int)pageWidth, (int)pageHeight);
                    }
                    backgroundImage.setImageDrawable(backgroundDrawable);
                }
            }
        } catch (Exception e) {
            // Any exception in the background stage is only logged at debug level; the icon,
            // shadow and text layers below are still drawn.
            Log.d("TAG", "setBackGroundImage: ");
        }

        // The low canvas receives the page icons first and then the "low" decorations and layout
        // icons, so later items paint over earlier ones.
        Canvas canvas = new Canvas(lowDetailBitmap);

        for (PhotoBookPage.IconFrame pageIcon : page.pageIcons) {
            try {
                // Page units to pixels: (position - crop) × viewScale. Example: posX 500, crop
                // 200, viewScale 0.5 give a left edge of 150.
                int left = (int) ((pageIcon.posX - crop_x) * viewScale);
                int top = (int) ((pageIcon.posY - crop_y) * viewScale);
                int right = (int) ((pageIcon.posX - crop_x + pageIcon.width) * viewScale);
                int bottom = (int) ((pageIcon.posY - crop_y + pageIcon.height) * viewScale);
                try {
                    // Page icons are decoded at a quarter of their target size and stretched to
                    // the full bounds. An OutOfMemoryError releases all layer bitmaps; other
                    // exceptions are logged per icon and the loop goes on.
                    Bitmap iconBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.photobookDecoPath + pageIcon.filename, (right - left) / 4, (bottom - top) / 4);
                    BitmapDrawable iconDrawable = new BitmapDrawable(iconBitmap);
                    iconDrawable.setBounds(left, top, right, bottom);
                    iconDrawable.draw(canvas);
                    if (iconBitmap != null) iconBitmap.recycle();
                    recycleDrawable(iconDrawable);
                    if (iconDrawable.getBitmap() != null) {
                        iconDrawable.getBitmap().recycle();
                        iconDrawable.setCallback(null);
                    }
                } catch (OutOfMemoryError error) {
                    releaseBitmaps();
                    error.printStackTrace();
                }
            } catch (Exception ex) {
                Logger.logError(new StringBuilder("s_"), pageIcon.filename, "Load icon error", ex);
            }
        }

        BitmapDrawable lowDecoDrawable = null;
        for (PhotoBookPage.IconFrame decoIcon : page.decoIcons) {
            try {
                // Decorations and layout icons go to the low canvas when their id contains "low"
                // and to the high canvas when it contains "high"; an id with neither is drawn on
                // no canvas.
                if (!decoIcon.id.contains("low")) {
                    continue;
                }
                int left = (int) ((decoIcon.posX - crop_x) * viewScale);
                int top = (int) ((decoIcon.posY - crop_y) * viewScale);
                int right = (int) ((decoIcon.posX - crop_x + decoIcon.width) * viewScale);
                int bottom = (int) ((decoIcon.posY - crop_y + decoIcon.height) * viewScale);
                Bitmap lowDecoBitmap = null;
                try {
                    lowDecoBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.photobookDecoPath + decoIcon.filename, right - left, bottom - top);
                    lowDecoDrawable = new BitmapDrawable(lowDecoBitmap);
                } catch (OutOfMemoryError d) {
                    d.printStackTrace();
                }
                lowDecoDrawable.setBounds(left, top, right, bottom);
                lowDecoDrawable.draw(canvas);
                if (lowDecoDrawable.getBitmap() != null) {
                    lowDecoDrawable.getBitmap().recycle();
                }
                if (lowDecoBitmap != null) {
                    lowDecoBitmap.recycle();
                }
            } catch (Exception ex) {
                Logger.logError(new StringBuilder("s_"), decoIcon.filename, "Load icon error", ex);
            }
        }

        BitmapDrawable decoDrawable = null;
        for (PhotoBookPage.IconFrame imgRound : page.layoutIcons) {
            try {
                if (!imgRound.id.contains("low")) {
                    continue;
                }
                int left = (int) ((imgRound.posX - crop_x) * viewScale);
                int top = (int) ((imgRound.posY - crop_y) * viewScale);
                int right = (int) ((imgRound.posX - crop_x + imgRound.width) * viewScale);
                int bottom = (int) ((imgRound.posY - crop_y + imgRound.height) * viewScale);
                Bitmap decoBitmap = null;
                try {
                    decoBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.photobookDecoPath + imgRound.filename,  right - left, bottom - top);
                    decoDrawable = new BitmapDrawable(decoBitmap);
                } catch (OutOfMemoryError d) {
                    d.printStackTrace();
                }
                decoDrawable.setBounds(left, top, right, bottom);
                decoDrawable.draw(canvas);
                if (decoDrawable.getBitmap() != null) {
                    decoDrawable.getBitmap().recycle();
                }
                if (decoBitmap != null) {
                    decoBitmap.recycle();
                }
            } catch (Exception ex) {
                Logger.logError(new StringBuilder("s_"), imgRound.filename, "Load icon error", ex);
            }
        }

        // Detaching the canvas ends drawing into lowDetailBitmap before that bitmap is shown at
        // the end.
        if (canvas != null) {
            canvas.setBitmap(null);
            canvas = null;
        }

        // The shadow bitmap goes to the high effect view and the mirrored one to the low effect
        // view; a null result leaves the view empty, as releaseBitmaps already cleared it.
        Bitmap bitmap = createCoverBitmap();
        pageEffectBitmap = bitmap;
        if (pageEffectBitmap != null) {
            pageEffectImage.setImageBitmap(pageEffectBitmap);
        }
        bitmap = createMirroredBitmap();
        pageEffectBitmapLow = bitmap;
        if (pageEffectBitmapLow != null) {
            pageEffectImageLow.setImageBitmap(pageEffectBitmapLow);
        }

        // The high canvas receives the "high" decorations, then the "high" layout icons, and later
        // the text frames of types 7, 8 and 11.
        final Canvas c = new Canvas(highDetailBitmap);
        BitmapDrawable d = null;
        for (PhotoBookPage.IconFrame pageIcon : page.decoIcons) {
            try {
                if (!pageIcon.id.contains("high")) {
                    continue;
                }
                int left = (int) ((pageIcon.posX - crop_x) * viewScale);
                int top = (int) ((pageIcon.posY - crop_y) * viewScale);
                int right = (int) ((pageIcon.posX - crop_x + pageIcon.width) * viewScale);
                int bottom = (int) ((pageIcon.posY - crop_y + pageIcon.height) * viewScale);
                Bitmap d1 = null;
                try {
                    d1 = PageRenderer.decodeSampledBitmap(StoragePaths.photobookDecoPath + pageIcon.filename, right - left, bottom - top);
                    d = new BitmapDrawable(d1);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                d.setBounds(left, top, right, bottom);
                d.draw(c);
                if (d.getBitmap() != null) {
                    d.getBitmap().recycle();
                }
                if (d1 != null) {
                    d1.recycle();
                }
            } catch (Exception ex) {
                Logger.logError(new StringBuilder("s_"), pageIcon.filename, "Load icon error", ex);
            }
        }

        BitmapDrawable d2 = null;
        for (PhotoBookPage.IconFrame bg : page.layoutIcons) {
            try {
                if (!bg.id.contains("high")) {
                    continue;
                }
                int left = (int) ((bg.posX - crop_x) * viewScale);
                int top = (int) ((bg.posY - crop_y) * viewScale);
                int right = (int) ((bg.posX - crop_x + bg.width) * viewScale);
                int bottom = (int) ((bg.posY - crop_y + bg.height) * viewScale);
                Bitmap d3 = null;
                try {
                    d3 = PageRenderer.decodeSampledBitmap(StoragePaths.photobookDecoPath + bg.filename,  right - left, bottom - top);
                    d2 = new BitmapDrawable(d3);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                d2.setBounds(left, top, right, bottom);
                d2.draw(c);
                if (d2.getBitmap() != null) {
                    d2.getBitmap().recycle();
                }
                if (d3 != null) {
                    d3.recycle();
                }
            } catch (Exception ex) {
                Logger.logError(new StringBuilder("s_"), bg.filename, "Load icon error", ex);
            }
        }

        textEditView.invalidate();

        // Stickers are rebuilt from scratch with sticker index equal to the frame index i, which
        // openTextEditor, selectTextBox and dragTextBox rely on to find the frame.
        textEditView.entities.clear();

        for (int i = 0; i < page.textFrames.size(); i++) {
            PhotoBookPage.TextFrame textFrame = page.textFrames.get(i);
            float w = textFrame.width, h = textFrame.height, x = textFrame.posX, y = textFrame.posY;

            String strText = textFrame.text, strFont = textFrame.fontName;
            Paint.Align strAlign = textFrame.textAlign;

            int sizeIdx = textFrame.fontSize;
            int r = textFrame.red, g = textFrame.green, b = textFrame.blue;

            // Only the frame with id "book_textbox_seneca" keeps its vertical alignment; every
            // other frame has verticalAlign overwritten to "top" in the model.
            if (textFrame.id.equals("book_textbox_seneca"))  {
                String SIZE_ = PageRenderer.getSizeLabel4(page.bookPage);
                // The size labels are split on "x" and parsed as numbers; the parsed values are
                // not stored.
                String[] CARD_SIZE = PageRenderer.getSizeLabel4(PageRenderer.isOtherType(page.bookPage) ? 3 : 2).split("x");
                String[] PAGE_SIZE =  SIZE_.split("x");

                // the parsed sizes are not used
                Float.parseFloat(PAGE_SIZE[0]);
                Float.parseFloat(PAGE_SIZE[1]);
                Float.parseFloat(CARD_SIZE[0]);
                Float.parseFloat(CARD_SIZE[1]);
            } else{
                textFrame.verticalAlign = "top";
            }

            // frame types 7, 8 and 11 are drawn with the fixed font
            switch (textFrame.frameType) {
                // Type 8 replaces the text with today's date, formatted by PageRenderer, on every
                // refresh and writes it into the model.
                case 5:
                case 6:
                    textFrame.text = strText;
                    break;
                case 7:
                    textFrame.text = strText;
                    Log.w("PB_PageFrag", "GlobalConst.TEXT_TYPE_AUTHOR" + textFrame.text);
                    strFont = "nanumgothic";
                    break;
                case 8: {
                    Date date = new Date();
                    strText = PageRenderer.formatDate(date);
                    textFrame.text = strText;
                    strFont = "nanumgothic";
                }
                break;
                case 11:
                    strFont = "nanumgothic";
                    break;
            }

            // A null text counts as empty from here on, so the length checks below cannot throw.
            if (strText == null) strText = "";

            // An empty title shows the txt_title2 image centred in the frame, shrunk to the
            // frame's pixel width with its aspect kept. Example: width 400 units at viewScale 0.5
            // allows 200 px, so a 300 x 60 image becomes 200 x 40.
            if(strText.length() < 1 && textFrame.id.equals("book_textbox_seneca")){
                Resources res = getResources();
                BitmapDrawable bd = (BitmapDrawable) res.getDrawable(R.drawable.txt_title2);
                Bitmap bmp = bd.getBitmap();
                if (bmp.getWidth() > w*viewScale) {
                    bmp = AppUtils.scaleBitmap(context, (int) (w*viewScale), (int)(bmp.getHeight()*viewScale*w/bmp.getWidth()), bmp, 0);
                }
                Drawable drawable = new BitmapDrawable(bmp);
                // The title placeholder is centred on the frame: the frame centre in pixels minus
                // half the bitmap size.
                textEditView.addDrawableSticker(getActivity(), drawable, false, (w / 2f + (x - crop_x)) * viewScale - bmp.getWidth() / 2, (h / 2f + (y - crop_y)) * viewScale - bmp.getHeight() / 2, bmp.getWidth(), bmp.getHeight(), i);
            }else if (strText.length() >= 1 || textFrame.frameType == 7 || textFrame.id.equals("book_textbox_seneca") || textFrame.id.equals("book_textbox_writer")) {

                Drawable drawable;
                int fontColor = Color.rgb(r, g, b);
                // Text is wrapped and rendered at page-unit size, then scaled by viewScale into
                // pixels.
                String formatedTxtString = PageRenderer.wrapText(context, strText, strFont, fontColor, sizeIdx, w, strAlign);
                Bitmap bmp = PageRenderer.createPlainTextBitmap(context, formatedTxtString, strFont, fontColor, sizeIdx, w, strAlign);
                bmp = AppUtils.scaleBitmap(context, (int) (bmp.getWidth() * viewScale), (int) (bmp.getHeight() * viewScale), bmp, 0);

                if(!textFrame.id.equals("book_textbox_seneca")) {
                    // The frame height grows to at least the rendered bitmap height before any
                    // vertical alignment offset is applied.
                    if (h < bmp.getHeight()) h = bmp.getHeight();

                    if (textFrame.verticalAlign.equals("middle")) {
                        y += (h - bmp.getHeight()) / 2f;
                    } else if (textFrame.verticalAlign.equals("bottom")) {
                        y += h - bmp.getHeight();
                    }

                    // Keeps non-title text inside its half of the spread, with a margin of 51
                    // units. Example: layout width 2000 gives halfWidth 1000 and a maximum width
                    // of 898; a left-half frame 898 wide at posX 200 ends at 1098 > 949, so posX
                    // becomes 1000 - 51 - 898 = 51.
                    float df = pageLayoutWidth, hf = pageLayoutHeight, xf = textFrame.posX, yf = textFrame.posY;
                    float w_c = xf + w / 2f;
                    float halfWidth = df / 2f;
                    int pageType = page.layoutType;

                    // keep the text box inside its half of the spread
                    float minPadding = 51;

                    // The clamped width and height are written back to the frame, so the model
                    // keeps the smaller size after this refresh.
                    float maxWidth = halfWidth - 2 * minPadding;
                    if (w > maxWidth) w = maxWidth;
                    textFrame.width = w;
                    float maxHeight = hf - minPadding;
                    if (h > maxHeight) h = maxHeight;
                    textFrame.height = h;


                    // The half is chosen from the frame centre xf + w / 2 without the crop shift,
                    // while the bounds checks use positions with the crop removed.
                    float w_left = xf - crop_x;
                    if (w_c < halfWidth) { //left page
                        if (w_left < minPadding) {
                            page.textFrames.get(i).posX = crop_x + minPadding;
                        }
                        if ((page.textFrames.get(i).posX - crop_x + page.textFrames.get(i).width) > (halfWidth - minPadding)) {
                            page.textFrames.get(i).posX = halfWidth - minPadding - page.textFrames.get(i).width + crop_x;
                        }
                    } else {
                        // Right-half frames are held between halfWidth + 51 and the full width -
                        // 51, both shifted by the crop.
                        if (w_left < halfWidth + minPadding) {
                            page.textFrames.get(i).posX = halfWidth + minPadding + crop_x;
                        }
                        if ((page.textFrames.get(i).posX - crop_x + page.textFrames.get(i).width) > (df - minPadding)) {
                            page.textFrames.get(i).posX = df - minPadding - page.textFrames.get(i).width + crop_x;
                        }
                    }
                    // x is reloaded from the model after clamping so the sticker is drawn where
                    // the model now says.
                    x = page.textFrames.get(i).posX;
                    float extraPadding = 25.5f;

                    // The bottom edge must stay 25.5 units above the layout bottom and the top at
                    // least 51 from it; the top rule runs last, so it wins when both apply.
                    if (yf - crop_y + h > hf - extraPadding) {
                        y = hf - extraPadding - h + crop_y;
                        page.textFrames.get(i).posY = y;
                    }
                    if ((page.textFrames.get(i).posY - crop_y) < minPadding) {
                        y = crop_y + minPadding;
                        page.textFrames.get(i).posY = y;
                    }

                    // Layout type 3 reserves a bottom band of hf / 10 + hf × 0.095 × (1 - size
                    // height / 12), less 15 unless isOtherType. Example: hf 1000 and size height 8
                    // give 131.67 - 15 = 116.67, so a frame at y 800 and 100 high moves up by
                    // 16.67.
                    if (pageType == 3) {
                        float layoutHeight = page.getPageHeight();
                        String[] cardSizeString = PageRenderer.getSizeLabel4(book.pagesPerSpread).split("x");
                        float selectedSizeHeight = Float.parseFloat(cardSizeString[1]);
                        Double fSreateHeight;
                        if (PageRenderer.isOtherType(book.pagesPerSpread)) {
                            fSreateHeight = (hf / 10f) + (hf * 0.095 * (1f - selectedSizeHeight / 12f));
                        } else {
                            fSreateHeight = ((hf / 10f) + (hf * 0.095 * (1f - selectedSizeHeight / 12f))) - 15;
                        }

                        float currentY = (textFrame.posY - crop_y);
                        float currentHeight = textFrame.height;
                        double pageBottom = hf - fSreateHeight;

                        if (currentY + currentHeight > pageBottom) {
                            textFrame.posY = (float) (textFrame.posY - (currentY + currentHeight - pageBottom));
                        }

                        // Both coordinates are reloaded so the sticker reflects the band
                        // adjustment.
                        x = page.textFrames.get(i).posX;
                        y = page.textFrames.get(i).posY;
                    }
                }else if(h < bmp.getHeight()){ //because of vertical alignment
                    // For the title frame only the height is grown; its position is not clamped.
                    h = bmp.getHeight();

                    if (textFrame.verticalAlign.equals("middle")) {
                        y += (h - bmp.getHeight()) / 2f;
                    } else if (textFrame.verticalAlign.equals("bottom")) {
                        y += h - bmp.getHeight();
                    }
                }
                // The title bitmap is rotated 90 degrees, which swaps its width and height; the
                // unrotated bitmap is recycled.
                if (textFrame.id.equals("book_textbox_seneca")) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Bitmap bmp1 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    bmp.recycle();
                    bmp = bmp1;
                }
                drawable = new BitmapDrawable(bmp);
                if (textFrame.id.equals("book_textbox_seneca")) {
                    // The rotated title is placed around the frame's centre, using the frame's
                    // unrotated width and height to offset the swapped bitmap.
                    textEditView.addDrawableSticker(getActivity(), drawable, false, (x - crop_x + w / 2f) * viewScale - h / 2f, (y - crop_y - w / 2f - 4) * viewScale + h / 2f, bmp.getWidth(), bmp.getHeight(), i);
                } else {
                    // Types 11, 8 and 7 are painted straight into the high canvas, so they never
                    // become stickers and cannot be selected or dragged.
                    if (textFrame.frameType == 11
                            || textFrame.frameType == 8
                            || textFrame.frameType == 7)
                    {
                        // The bounds start at the scaled frame position and span the bitmap's
                        // pixel size, which is already scaled.
                        drawable.setBounds((int) ((x - crop_x) * viewScale), (int) ((y - crop_y) * viewScale), (int) ((x - crop_x) * viewScale + bmp.getWidth()), (int) ((y - crop_y) * viewScale + bmp.getHeight()));
                        drawable.draw(c);
                    } else {
                        // page type 3 shows no writer or unnamed text boxes
                        if (page.layoutType != 3 || (!textFrame.id.equals("book_textbox_writer") && !textFrame.id.equals(""))) {
                            textEditView.addDrawableSticker(getActivity(), drawable, false, (x - crop_x) * viewScale, (y - crop_y) * viewScale, bmp.getWidth(), bmp.getHeight(), i);
                        }
                    }
                }
            } else {
                Drawable drawable;
                // Empty frames with maxSize 10 show the date placeholder image, and other empty
                // frames show the text placeholder, each shrunk to the frame width and centred.
                // They are only added for layout types 1, 2 and 3.
                if (textFrame.maxSize == 10) {
                    BitmapDrawable bd = (BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.date);
                    Bitmap bmp = bd.getBitmap();
                    if (bmp.getWidth() > w*viewScale) {
                        bmp = AppUtils.scaleBitmap(context, (int) (w*viewScale), (int)(bmp.getHeight()*viewScale*w/bmp.getWidth()), bmp, 0);
                    }
                    drawable = new BitmapDrawable(bmp);
                    if (page.layoutType == 1 || page.layoutType == 2 || page.layoutType == 3) {
                        textEditView.addDrawableSticker(getActivity(), drawable, false, (w / 2f + (x - crop_x)) * viewScale - bmp.getWidth()/2, (h / 2f + (y - crop_y)) * viewScale - bmp.getHeight()/2, bmp.getWidth(), bmp.getHeight(), i);
                    }
                } else {
                    BitmapDrawable bd = (BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.text);
                    Bitmap bmp = bd.getBitmap();
                    if(bmp.getWidth() > w*viewScale) {
                        bmp = AppUtils.scaleBitmap(context, (int) (w*viewScale), (int)(bmp.getHeight()*viewScale*w/bmp.getWidth()), bmp, 0);
                    }
                    drawable = new BitmapDrawable(bmp);
                    if (page.layoutType == 1 || page.layoutType == 2 || page.layoutType == 3) {
                        textEditView.addDrawableSticker(getActivity(), drawable, false, (w / 2f + (x - crop_x)) * viewScale - bmp.getWidth()/2, (h / 2f + (y - crop_y)) * viewScale - bmp.getHeight()/2, bmp.getWidth(), bmp.getHeight(), i);
                    }
                }
            }
        }
        // Both canvases are assigned to their views only after all drawing is done.
        iconImage.setImageBitmap(highDetailBitmap);
        iconImageLow.setImageBitmap(lowDetailBitmap);
    }

    /**
     * Picks a shadow asset by cover or page, by "H" pattern or not, and by isOtherType, then
     * decodes it at a quarter of the cover size. It also stores the result in pageEffectBitmap as
     * a side effect.
     */
    public Bitmap createCoverBitmap() {
        Bitmap bitmap;
        String pageShaodw = null;
        if (page.layoutType == 1) {
            String word = PageRenderer.getPatternLetter(page.bookPage);
            if (word.equals("H")) {
                pageShaodw = PageRenderer.isOtherType(page.bookPage) ? "hard_cover.png" : "hard_cover_h.png";
            } else {
                pageShaodw = PageRenderer.isOtherType(page.bookPage) ? "soft_cover.png" : "soft_cover_h.png";
            }
        } else {
            String word = PageRenderer.getPatternLetter(page.bookPage);
            if (word.equals("H")) {
                pageShaodw = PageRenderer.isOtherType(page.bookPage) ? "hard_page.png" : "hard_page_h.png";
            } else {
                pageShaodw = PageRenderer.isOtherType(page.bookPage) ? "soft_page.png" : "soft_page_h.png";
            }
        }

        // A decode exception is swallowed; the field then stays null, as releaseBitmaps cleared it
        // at the start of the refresh.
        try {
            bitmap = PageRenderer.decodeSampledBitmap(StoragePaths.photobookShadowPath + pageShaodw, (int)pageWidth/4, (int)pageHeight/4);
            pageEffectBitmap = bitmap;
        } catch (Exception e) {
        }

        // For books whose fileName is "LF" and for non-cover pages, a new bitmap the size of the
        // shadow is returned holding only the rayplate drawable stretched over it; any exception
        // here returns null.
        if (book.fileName.equals("LF") && page.layoutType != 1) {
            Bitmap bitmap1 = null;
            try {
                bitmap1 = Bitmap.createBitmap(pageEffectBitmap.getWidth(), pageEffectBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap1);
                AntiAliasPaint paint = new AntiAliasPaint();
                Rect rect = new Rect(0, 0, pageEffectBitmap.getWidth(), pageEffectBitmap.getHeight());

                int rayplate_id = PageRenderer.isOtherType(page.bookPage) ? R.drawable.hard_page_rayplate : R.drawable.hard_page_rayplate_h;
                Bitmap rayplate = BitmapFactory.decodeResource(context.getResources(), rayplate_id);
                Rect rect1 = new Rect(0, 0, rayplate.getWidth(), rayplate.getHeight());
                canvas.drawBitmap(rayplate, rect1, rect, paint);
                rayplate.recycle();
            } catch (Exception e) {
            }

            return bitmap1;
        }

        return pageEffectBitmap;
    }

    /**
     * Non-cover pages with pattern letter "H" get a horizontally mirrored quarter-size copy of the
     * first page's background; covers and other patterns get null. The background is always taken
     * from page 0 of the shared list, whatever this fragment's page is.
     */
    public Bitmap createMirroredBitmap() {
        if (page.layoutType == 1) {
            return null;
        } else {
            String word = PageRenderer.getPatternLetter(page.bookPage);
            if (!word.equals("H")) {
                return null;
            }

            Bitmap bitmap = Bitmap.createBitmap((int)pageWidth/4, (int) pageHeight/4, Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(bitmap);

            Bitmap bg_bitmap = PageRenderer.decodeSampledBitmap(StoragePaths.photobookBackgroundPath + PhotoBookEditActivity.pageList.get(0).getBackgroundName(), (int)pageWidth/4, (int) pageHeight/4);
            float crop_x = 0, crop_y = 0;
            // Cropping depends only on the pagesPerSpread pattern, and the ratio math is the same
            // as in loadBitmaps but uses page 0's size.
            if (PageRenderer.getPatternLetter(book.pagesPerSpread).equals("H")) {
                crop_x = (PhotoBookEditActivity.pageList.get(0).getPageWidth() - book.marginLeft) / 2f;
                crop_y = (PhotoBookEditActivity.pageList.get(0).getPageHeight() - book.marginTop) / 2f;
            }

            if (crop_x != 0) {
                float ratio = 1.0f;
                if (bg_bitmap != null) {
                    if (PhotoBookEditActivity.pageList.get(0).getPageWidth() / (float) bg_bitmap.getWidth() > PhotoBookEditActivity.pageList.get(0).getPageHeight() / (float) bg_bitmap.getHeight())
                        ratio = PhotoBookEditActivity.pageList.get(0).getPageWidth() / (float) bg_bitmap.getWidth();
                    else
                        ratio = PhotoBookEditActivity.pageList.get(0).getPageHeight() / (float) bg_bitmap.getHeight();
                }

                bg_bitmap = Bitmap.createBitmap(bg_bitmap, (int)(crop_x/ratio), (int)(crop_y/ratio), (int)(book.marginLeft/ratio), (int)(book.marginTop/ratio));
            }

            // The background is first drawn stretched to a quarter-size bitmap so that the mirror
            // works on a known size.
            Bitmap temp = Bitmap.createBitmap((int) pageWidth/4, (int) pageHeight/4, Bitmap.Config.ARGB_8888);
            Canvas canvas3 = new Canvas(temp);
            Drawable drawable = new BitmapDrawable(bg_bitmap);
            drawable.setBounds(0, 0, (int) pageWidth/4,  (int) pageHeight/4);
            drawable.draw(canvas3);
            Matrix matrix = new Matrix();
            // Scaling x by -1 around pageWidth / 8, the centre of the quarter-size bitmap, flips
            // it in place; for example, a cover 1000 wide gives a bitmap 250 wide with its pivot
            // at 125.
            matrix.preScale(-1f, 1f, pageWidth/8, pageHeight/8);
            canvas1.drawBitmap(temp, matrix, null);
            return bitmap;
        }
    }

    /**
     * Opens the text editor activity for one frame. Frames with maxSize 12 are not editable, which
     * matches selectTextBox. The request goes through the host activity with request code 21, so
     * the result arrives in the activity rather than in this fragment.
     */
    public void openTextEditor(int sticker_index) {
        if (page.textFrames.get(sticker_index).maxSize == 12) {
            return;
        }

        Intent intent = new Intent(context, InputTextLandActivity.class);

        // The first matching case wins: title, writer, type 14, type 13, then a plain frame. Only
        // the title opens with "enter" set to false.
        if (page.textFrames.get(sticker_index).id.equals("book_textbox_seneca")) {
            intent.putExtra("isTitle", true);
            intent.putExtra("enter", false);
        } else if (page.textFrames.get(sticker_index).id.equals("book_textbox_writer")) {
            intent.putExtra("isMaker", true);
            intent.putExtra("enter", true);
        } else if (page.textFrames.get(sticker_index).frameType == 14) {
            intent.putExtra("isPhone", true);
            intent.putExtra("enter", true);
        } else if (page.textFrames.get(sticker_index).frameType == 13) {
            intent.putExtra("isAddress", true);
            intent.putExtra("enter", true);
        } else  {
            intent.putExtra("enter", true);
        }

        intent.putExtra("isWidth", true);
        // The "width" extra receives the frame's order field.
        intent.putExtra("width", page.textFrames.get(sticker_index).order);
        intent.putExtra("idx", sticker_index);
        intent.putExtra("strText", page.textFrames.get(sticker_index).text);
        intent.putExtra("strFont", page.textFrames.get(sticker_index).fontName);
        intent.putExtra("fontSize", page.textFrames.get(sticker_index).fontSize);

        // Alignment is sent as a code: CENTER is 0, LEFT is 1, anything else is 2.
        if (page.textFrames.get(sticker_index).textAlign == Paint.Align.CENTER) {
            intent.putExtra("textAlign", 0);
        } else if (page.textFrames.get(sticker_index).textAlign == Paint.Align.LEFT) {
            intent.putExtra("textAlign", 1);
        } else {
            intent.putExtra("textAlign", 2);
        }

        // The colour is packed from the frame's separate channel values into one opaque ARGB int.
        int rgb = Color.rgb(page.textFrames.get(sticker_index).red, page.textFrames.get(sticker_index).green, page.textFrames.get(sticker_index).blue);
        intent.putExtra("fontColor", rgb);
        PhotoBookEditActivity editActivity = (PhotoBookEditActivity) context;
        getActivity().startActivityForResult(intent, 21);
    }

    public void hideTextControls() {
        selectedTextIndex = -1;
        textControlBar.setVisibility(View.GONE);
    }

    /**
     * The help dialog appears only while the activity's showHelpGuide is true and the preference
     * key "HELP_WRITETEXT" + 1 (which defaults to true) is set; nothing here writes that key. Both
     * paths start a fake drag on the pager, clear showHelpGuide and open the editor.
     */
    public void editTextWithHelp(final int sticker_index) {
        if(((PhotoBookEditActivity)context).showHelpGuide==true
                && context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("HELP_WRITETEXT" + 1, true)){
            TextGuideDialog dialog = new TextGuideDialog(context);
            dialog.guideState = sticker_index;
            dialog.show();
            // The editor opens only after the dialog is dismissed, reading the frame index back
            // from the dialog's guideState.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    viewPager.beginFakeDrag();
                    ((PhotoBookEditActivity)context).showHelpGuide = false;
                    openTextEditor(((TextGuideDialog)dialog).guideState);
                }
            });
        } else {
            viewPager.beginFakeDrag();
            ((PhotoBookEditActivity)context).showHelpGuide = false;
            openTextEditor(sticker_index);
        }
    }

    /**
     * Returns true for a null or empty text. The first such call while showTextHelp is set also
     * opens the editor with help and clears the static flag.
     */
    public boolean checkEmptyText(int sticker_index) {
        if (page.textFrames.get(sticker_index).text == null || page.textFrames.get( sticker_index ).text.length() < 1) {
            Log.w("isEmptyText", "" + sticker_index);
            if (showTextHelp) {
                showTextHelp = false;
                editTextWithHelp(sticker_index);
            }
            return true;
        }

        return false;
    }

    /**
     * x and y are drag deltas in pixels; they are divided by viewScale and added to the frame
     * position. Example: a 60 px drag at viewScale 0.5 moves the frame 120 units. Every path ends
     * in refreshLayout.
     */
    public void dragTextBox(float x, float y, int sticker_index) {
        PhotoBookPage.TextFrame textFrame = page.textFrames.get(sticker_index);
        float w = pageLayoutWidth, h = pageLayoutHeight;
        float crop_x = 0, crop_y = 0;

        if (page.layoutType == 1) {
            String word = PageRenderer.getPatternLetter(book.pagesPerSpread);
            if (word.equals("H")) {
                crop_x = (page.getPageWidth() - book.marginLeft) / 2f;
                crop_y = (page.getPageHeight() - book.marginTop) / 2f;
            }
        }

        // Type 6, locked and title frames keep their position, but the page is still redrawn so
        // the sticker snaps back.
        if (textFrame.frameType == 6 || textFrame.locked || textFrame.id.equals("book_textbox_seneca")) {
            // these text boxes are not moved
            refreshLayout();
            return;
        }

        x = x / viewScale;
        y = y / viewScale;

        // The centre is measured before the move and, with the crop removed, decides both the
        // half-page check and the clamp branch.
        float w_c = textFrame.width / 2f + (textFrame.posX - crop_x);

        // page types 2 and 3 keep the text box on their own half of the spread
        if (page.layoutType == 2 && (w_c + x) < w / 2f) {
            refreshLayout();
            return;
        } else if (page.layoutType == 3 && (w_c + x) > w / 2f) {
            refreshLayout();
            return;
        }

        // The move is written to the model first and then corrected, so the corrections below work
        // on the moved position.
        page.textFrames.get(sticker_index).posX += x;
        page.textFrames.get(sticker_index).posY += y;

        float w_left = page.textFrames.get(sticker_index).posX - crop_x;
        float h_left = page.textFrames.get(sticker_index).posY - crop_y;

        // The first branch, taken while the old centre is inside the layout width, clamps the
        // frame to [0, w] by [0, h]. Example: w 2000, width 300, posX 1800 ends at 2100, so posX
        // becomes 1700.
        if (w_c < w) { //left page
            if (w_left < 0) {
                page.textFrames.get(sticker_index).posX = crop_x + 0;
            }
            if (h_left < 0) {
                page.textFrames.get(sticker_index).posY = crop_y + 0;
            }
            if ((page.textFrames.get(sticker_index).posX - crop_x + page.textFrames.get(sticker_index).width) > w) {
                page.textFrames.get(sticker_index).posX = page.textFrames.get(sticker_index).posX - (page.textFrames.get(sticker_index).posX - crop_x + page.textFrames.get(sticker_index).width - w);
            }
            if ((page.textFrames.get(sticker_index).posY - crop_y + page.textFrames.get(sticker_index).height) > h) {
                page.textFrames.get(sticker_index).posY = page.textFrames.get(sticker_index).posY - (page.textFrames.get(sticker_index).posY - crop_y + page.textFrames.get(sticker_index).height - h);
            }
        } else {
            // A centre beyond the layout width keeps the frame between w and 2w horizontally and
            // inside the height vertically.
            if (w_left < w) {
                page.textFrames.get(sticker_index).posX = w + crop_x;
            }
            if (h_left < 0) {
                page.textFrames.get(sticker_index).posY = crop_y + 0;
            }
            if ((page.textFrames.get(sticker_index).posX - crop_x + page.textFrames.get(sticker_index).width) > 2 * w) {
                page.textFrames.get(sticker_index).posX = page.textFrames.get(sticker_index).posX - (page.textFrames.get(sticker_index).posX - crop_x + page.textFrames.get(sticker_index).width - 2 * w);
            }
            if ((page.textFrames.get(sticker_index).posY - crop_y + page.textFrames.get(sticker_index).height) > h) {
                page.textFrames.get(sticker_index).posY = page.textFrames.get(sticker_index).posY - (page.textFrames.get(sticker_index).posY - crop_y + page.textFrames.get(sticker_index).height - h);
            }
        }

        // on page type 3 the text box must stay above a bottom margin that depends on the book size
        if (page.layoutType == 3) {
            // Same bottom band as in loadBitmaps, with h as the layout height; frames reaching
            // into the band are moved up by the overlap.
            float layoutHeight = page.getPageHeight();
            String[] cardSizeString = PageRenderer.getSizeLabel4(book.pagesPerSpread).split("x");
            float selectedSizeHeight = Float.parseFloat(cardSizeString[1]);
            Double fSreateHeight;
            if (PageRenderer.isOtherType(book.pagesPerSpread)) {
                fSreateHeight = (h / 10f) + (h * 0.095 * (1f - selectedSizeHeight / 12f));
            } else {
                fSreateHeight = ((h / 10f) + (h * 0.095 * (1f - selectedSizeHeight / 12f))) - 15;
            }

            float currentY = (textFrame.posY - crop_y);
            float currentHeight = textFrame.height;
            double pageBottom = h - fSreateHeight;

            if (currentY + currentHeight > pageBottom) {
                textFrame.posY = (float) (textFrame.posY - (currentY + currentHeight - pageBottom));
            }
        }

        // The full redraw also runs loadBitmaps, which clamps the position again with the 51-unit
        // margins.
        refreshLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the page layout, binds all layer views and wires the text edit and delete buttons.
     * The first refresh is posted 100 ms later because the views have no size yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageRoot = (RelativeLayout) inflater.inflate(R.layout.calendar_edit_page, container, false);
        rootView = pageRoot;

        RelativeLayout relativeLayout = pageRoot.findViewById(R.id.ly_bg);
        backgroundImage = pageRoot.findViewById(R.id.imvBg);
        pageEffectImage = pageRoot.findViewById(R.id.imvPageEffect);
        pageEffectImageLow = pageRoot.findViewById(R.id.imvPageEffect_low);
        capturedLayout = pageRoot.findViewById(R.id.captured_layout);
        pageContainer = pageRoot.findViewById(R.id.lyContainer);
        pageEffectLayout = pageRoot.findViewById(R.id.lyPageEffect);
        pageEffectLayoutLow = pageRoot.findViewById(R.id.lyPageEffect_low);
        iconImage = pageRoot.findViewById(R.id.imvIcon);
        iconImageLow = pageRoot.findViewById(R.id.imvIcon_low);
        capturedBaseLayout = pageRoot.findViewById(R.id.captured_layout_base);
        borderContainer = pageRoot.findViewById(R.id.borderContainer);
        resizeBorderImage = pageRoot.findViewById(R.id.imvResizeBorder);
        textEditView = pageRoot.findViewById(R.id.viewMultitouch);
        textControlBar = pageRoot.findViewById(R.id.lyTextControlBar);

        RelativeLayout textEditBtn = pageRoot.findViewById(R.id.btnTextEdit);
        textEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edits only when a text box is selected; -1 means nothing is selected.
                if (selectedTextIndex != -1) {
                    editTextWithHelp(selectedTextIndex);
                }
            }
        });

        RelativeLayout textDelBtn = pageRoot.findViewById(R.id.btnTextDel);
        textDelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting is blocked for layout types 1, 2 and 3, so only other types can remove
                // a text box.
                int pageType = page.layoutType;
                if (pageType == 1 || pageType == 2 || pageType == 3)
                    return;

                if (selectedTextIndex != -1 && page.textFrames.size() > selectedTextIndex) {
                    // Shows a confirmation dialog with the given message and button labels; the
                    // frame is removed only if it reports confirmed when dismissed.
                    Dialog confirm = new LabeledConfirmDialog(context, "글상자를 삭제하시겠습니까?", "삭제", "취소");
                    confirm.show();
                    confirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // The frame removed is the one selected when the dialog is dismissed,
                            // not necessarily the one selected when it was opened.
                            if (((LabeledConfirmDialog) dialogInterface).confirmed) {
                                page.textFrames.remove(selectedTextIndex);
                                refreshLayout();
                            }
                        }
                    });
                }
            }
        });

        layoutHandler.sendEmptyMessageDelayed(0, 100);
        return pageRoot;
    }

    @Override
    public void onDestroyView() {
        releaseBitmaps();
        // Resetting the cached size makes the next view measure its container again instead of
        // reusing stale dimensions.
        containerWidth = 0;
        containerHeight = 0;
        super.onDestroyView();
    }

    /**
     * Stores the index even for maxSize 12 frames, but those do not deselect the image cell or
     * show the control bar.
     */
    public void selectTextBox(int sticker_index) {
        selectedTextIndex = sticker_index;
        if (page.textFrames.get(selectedTextIndex).maxSize != 12) {
            float pagePreviewWidth = page.getPageWidth();
            float pagePreviewHeight = page.getPageHeight();

            //Remove other box selections
            {
                // Only one kind of selection is kept: selecting text hides the selected cell's
                // border (child 1), resets its state and hides the resize outline.
                if(selectedImageCell !=null){
                    FrameLayout parent = (FrameLayout) selectedImageCell.getParent();
                    View border = parent.getChildAt(1);
                    border.setVisibility(View.GONE);
                    selectedImageCell.selectedState = 0;
                    selectedImageCell = null;
                    resizeBorderImage.setVisibility(View.GONE);
                }
            }


            //Show text control panel.
            {
                textControlBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears each layer view, recycles the bitmap it shows and the matching field, then empties
     * every image cell of the current frame count. It needs the views from onCreateView. It ends
     * by requesting garbage collection twice.
     */
    public void releaseBitmaps() {
        Backgrounds.clear(backgroundImage);
        recycleImageBitmap(backgroundImage);
        // The background is released only through its drawable; the backgroundBitmap field is
        // recycled and nulled only when a drawable exists.
        if (backgroundDrawable != null) {
            BitmapDrawable bd = (BitmapDrawable) backgroundDrawable;
            if (bd.getBitmap() != null) bd.getBitmap().recycle();
            backgroundDrawable.setCallback(null);
            if(backgroundBitmap !=null)  {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        }
        backgroundImage.setImageBitmap(null);


        Backgrounds.clear(pageEffectImage);
        recycleImageBitmap(pageEffectImage);
        pageEffectImage.setImageBitmap(null);
        if (pageEffectBitmap != null) {
            pageEffectBitmap.recycle();
        }
        pageEffectBitmap = null;
        if (pageEffectBitmapLow != null) {
            pageEffectBitmapLow.recycle();
        }
        pageEffectBitmapLow = null;
        Backgrounds.clear(iconImage);
        recycleImageBitmap(iconImage);
        iconImage.setImageBitmap(null);
        if (highDetailBitmap != null) {
            highDetailBitmap.recycle();
        }
        highDetailBitmap = null;
        Backgrounds.clear(iconImageLow);
        recycleImageBitmap(iconImageLow);
        iconImageLow.setImageBitmap(null);
        if (lowDetailBitmap != null) {
            lowDetailBitmap.recycle();
        }
        lowDetailBitmap = null;
        Backgrounds.clear(resizeBorderImage);
        recycleImageBitmap(resizeBorderImage);
        resizeBorderImage.setImageBitmap(null);
        if (resizeBorderBitmap != null) {
            resizeBorderBitmap.recycle();
        }
        resizeBorderBitmap = null;
        // Cells are visited by the current page's frame count; containers missing from the layout
        // are skipped.
        int itemCount = 0;
        if (page != null && page.imageFrames != null) itemCount = page.imageFrames.size();
        for (int i = 0; i < itemCount; i++) {
            FrameLayout imageContainer = pageRoot.findViewById(imageCellIds[i]);
            if (imageContainer != null) {
                NewPhotoBookImageCell image = (NewPhotoBookImageCell) imageContainer.getChildAt(0);
                if (image.imageBitmap != null) {
                    image.imageBitmap.recycle();
                }
                image.setImageBitmap(null);
            }
        }
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * The view must have LinearLayout params, or the cast throws ClassCastException; setting the
     * params again makes the new weight take effect on the next layout pass.
     */
    public final void setLayoutWeight(View view, float weight) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.weight = weight;
        view.setLayoutParams(lp);
    }
}
