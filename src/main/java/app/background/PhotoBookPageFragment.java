/*
 * Builds and edits one page of a photo book spread shown inside a ViewPager. layoutPage reads the
 * page from the shared PhotoBookCurlActivity.pages list and fits the container to the book frame.
 * It draws the background, shadow, icons and fixed text into one capture bitmap, and registers
 * movable text as stickers on the multitouch view. rebuildPageLayout then inflates a cell layout
 * chosen by image count and wires each PhotoBookImageCell to the drag controller and its photo.
 * Geometry is kept in page units and turned into pixels with the scale field, which moveTextItem,
 * the drawing code and the selection overlay all share. layoutPage retries through redrawHandler
 * every 100 ms until the views have been measured, and releaseBitmaps recycles the bitmaps of the
 * previous pass before each redraw and when the view is destroyed.
 */
package app.background;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import app.model.BookPage;
import app.model.PlacedImage;
import app.model.PageLoader;
import app.model.Project;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import logging.Logger;

import fenralix.app.R;
import fenralix.app.drag.PhotoBookPageDragController;
import fenralix.app.drag.PhotoBookDragLayer;
import fenralix.app.drag.PhotoBookImageCell;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.newphotobook.PhotoBookEditActivity;
import fenralix.app.photobook.PhotoBookCurlActivity;
import fenralix.app.stick.TextEditView;

/**
 * One fragment per page index; most state is public so the listeners, the image cells and the
 * multitouch view can read and change it directly.
 */
public class PhotoBookPageFragment extends Fragment {
    /**
     * Set only by the five-argument constructor and used for assets, resources, preferences and
     * inflation; the text-editor methods cast it to the host activity types, so it must be that
     * activity when they run.
     */
    public Context context;
    /**
     * Index into PhotoBookCurlActivity.pages read by layoutPage; it must be below that list's size
     * when a layout pass runs.
     */
    public int pageIndex;
    /**
     * Supplies layoutType for the frame margins and shadow choice, title and tag for the generated
     * text frames, and the title handed to PageLoader.
     */
    public Project bookTheme;
    /**
     * Handed on to the drag layer, every image cell and the multitouch view during
     * rebuildPageLayout.
     */
    public ViewPager viewPager;
    /**
     * When true, editable text is drawn into the capture bitmap instead of becoming stickers,
     * empty-text placeholders are skipped, and the selected cell's controls are not restored.
     */
    public boolean locked = false;
    /**
     * Indexed by cell position 0 to 7, matching the largest layout rebuildPageLayout inflates;
     * child 0 of each FrameLayout is the PhotoBookImageCell and child 1 is the view that
     * pendingAction shows or hides.
     */
    public static final int[] cellIds = {R.id.image_cell1, R.id.image_cell2, R.id.image_cell3, R.id.image_cell4, R.id.image_cell5, R.id.image_cell6, R.id.image_cell7, R.id.image_cell8};
    /**
     * Spacer left of each cell; its weight comes from the frame's left edge over the page width,
     * times 1200.
     */
    public static final int[] leftImageIds = {R.id.imgLeft1, R.id.imgLeft2, R.id.imgLeft3, R.id.imgLeft4, R.id.imgLeft5, R.id.imgLeft6, R.id.imgLeft7, R.id.imgLeft8};
    /**
     * Spacer above each cell; its weight comes from the frame's top over the page height, times
     * 1800.
     */
    public static final int[] topImageIds = {R.id.imgTop1, R.id.imgTop2, R.id.imgTop3, R.id.imgTop4, R.id.imgTop5, R.id.imgTop6, R.id.imgTop7, R.id.imgTop8};
    /**
     * Holds each cell horizontally; its weight is the frame width over the page width, times 1200,
     * so left spacer plus this view scale together.
     */
    public static final int[] rightLayoutIds = {R.id.layoutRight1, R.id.layoutRight2, R.id.layoutRight3, R.id.layoutRight4, R.id.layoutRight5, R.id.layoutRight6, R.id.layoutRight7, R.id.layoutRight8};
    /**
     * Static, so it is shared by every page fragment: the first empty text frame found by
     * checkEmptyText clears it, and later empty frames no longer open the editor while the class
     * stays loaded.
     */
    public static boolean helpShown = true;
    /**
     * Shadow overlay from the last layout pass; kept so releaseBitmaps can recycle it before the
     * next pass.
     */
    public Bitmap pageEffectBitmap = null;
    public RelativeLayout pageRoot;
    public RelativeLayout container;
    public FrameLayout capturedLayout;
    public ImageView backgroundImage;
    /**
     * Kept after it is shown so releaseBitmaps can recycle its bitmap; it must be a BitmapDrawable
     * for that cast.
     */
    public Drawable backgroundDrawable;
    public ImageView pageEffectImage;
    public ImageView iconImage;
    public LinearLayout capturedLayoutBase;
    public LinearLayout borderContainer;
    public ImageView resizeBorderImage;
    /**
     * Outline bitmap built by the selected cell's drag controller in updateBorderOverlay and
     * recycled in releaseBitmaps.
     */
    public Bitmap borderBitmap = null;
    /**
     * ARGB_8888 bitmap the size of the captured parent view; icons and fixed text are painted into
     * it and it is shown through iconImage.
     */
    public Bitmap captureBitmap;
    /**
     * Holds the draggable text stickers; layoutPage clears its entities on each pass before adding
     * the current ones.
     */
    public TextEditView multitouchView;
    public LinearLayout controlBar;
    public LinearLayout changePhotoButton;
    public LinearLayout rotateLeftButton;
    public LinearLayout rotateRightButton;
    public LinearLayout zoomInButton;
    public LinearLayout zoomOutButton;
    public LinearLayout initButton;
    public LinearLayout editFrameButton;
    public LinearLayout frameBar;
    public LinearLayout rectButton;
    public LinearLayout rect2Button;
    public RelativeLayout rect3Button;
    public LinearLayout rect4Button;
    public LinearLayout ellipsButton;
    public RelativeLayout ellips2Button;
    public LinearLayout ellips3Button;
    public LinearLayout editPhotoButton;
    /**
     * Looked up again on every rebuildPageLayout, since the previous drag layer is removed from
     * capturedLayout first.
     */
    public PhotoBookDragLayer dragLayer;
    /**
     * Created once on the first rebuild and reused afterwards, so drag state survives relayouts of
     * the same fragment.
     */
    public PhotoBookPageDragController dragController;
    /**
     * Replaced from the shared pages list on every layout pass; it stays null until the first
     * pass, which releaseBitmaps checks before counting cells.
     */
    public BookPage page;
    /**
     * Consumed once by the next layout pass: it becomes the selected cell's cellMode and is reset
     * to 0; 1 shows the control bar, 2 the frame bar with the resize border, anything else hides
     * both.
     */
    public int pendingAction = 0;
    /** Gap between the left and right page of the spread, in page units; PhotoBookPageDragController keeps right-page cells after it. */
    public float gutterWidth = 0.0f;
    /** Smallest width or height, in page units, PhotoBookPageDragController lets a cell be resized to. */
    public float minCellSize = 50.0f;
    /**
     * The constructor drops this to 0 for every page except index 0; nothing else in the shown
     * code changes these limits.
     */
    public float minTextSize = 12.0f;
    public float maxTextSize = 15.0f;
    /**
     * Pixel size of the page area, frozen the first time layoutPage finds a positive size and
     * reused afterwards, so later passes keep the same capture size; it is also the target size
     * for decoding stored backgrounds.
     */
    public float pageWidthPx = 0.0f;
    public float pageHeightPx = 0.0f;
    /**
     * Frame geometry in page units: leftPadding and topPadding offset the page inside the frame,
     * and rightEdge and bottomEdge are the page's far edges measured from the frame origin.
     */
    public float leftPadding = 0.0f;
    public float topPadding = 0.0f;
    public float rightEdge = 0.0f;
    public float bottomEdge = 0.0f;
    /**
     * Full frame size in page units including the right and bottom margins; layoutPage fits this
     * box into the container and derives scale from it.
     */
    public float contentWidth = 0.0f;
    public float contentHeight = 0.0f;
    /**
     * Bound to the looper of the thread that constructs the fragment; updateBorderOverlay posts to
     * it to try again while the selected cell still has zero size.
     */
    public Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateBorderOverlay();
        }
    };
    /**
     * Runs layoutPage; onCreateView posts the first message, and layoutPage reposts itself while
     * the container or the page area is still unmeasured.
     */
    public Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            layoutPage();
        }
    };
    public float scale = 1.0f;// 화면 fit scale
    /**
     * Container size captured the first time both values are 0; onDestroyView resets them so a
     * recreated view is measured afresh.
     */
    public float baseWidth = 0.0f;
    public float baseHeight = 0.0f;
    /**
     * Cell the user chose; rebuildPageLayout swaps it for the newly inflated cell with the same
     * index tag, so it stays valid across relayouts.
     */
    public PhotoBookImageCell selectedCell = null;

    /**
     * A fragment created through this constructor has no context, book or pager, so layoutPage
     * would fail on it until those fields are set.
     */
    public PhotoBookPageFragment() {
    }

    @SuppressLint({"ValidFragment"})
    public PhotoBookPageFragment(Context context, int index, Project book, ViewPager viewPager, boolean locked) {
        this.context = context;
        pageIndex = index;
        bookTheme = book;
        this.viewPager = viewPager;
        this.locked = locked;
        // Every page other than the first gets a zero minimum text size.
        if (pageIndex != 0) {
            minTextSize = 0.0f;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False because the fragment framework attaches the returned view to the container itself.
        boolean attachToRoot = false;
        pageRoot = (RelativeLayout) inflater.inflate(R.layout.photobook_edit_page, container, attachToRoot);
        RelativeLayout ly_bg = pageRoot.findViewById(R.id.ly_bg);
        this.backgroundImage = pageRoot.findViewById(R.id.imvBg);
        this.pageEffectImage = pageRoot.findViewById(R.id.imvPageEffect);

        this.capturedLayout = pageRoot.findViewById(R.id.captured_layout);
        this.container = pageRoot.findViewById(R.id.lyContainer);
        this.iconImage = pageRoot.findViewById(R.id.imvIcon);

        this.capturedLayoutBase = pageRoot.findViewById(R.id.captured_layout_base);
        this.borderContainer = pageRoot.findViewById(R.id.borderContainer);
        this.resizeBorderImage = pageRoot.findViewById(R.id.imvResizeBorder);

        this.multitouchView = pageRoot.findViewById(R.id.viewMultitouch);
        this.controlBar = pageRoot.findViewById(R.id.lyControlBar);
        this.changePhotoButton = pageRoot.findViewById(R.id.btnChangePhoto);
        this.rotateLeftButton = pageRoot.findViewById(R.id.btnRotate1);
        this.rotateRightButton = pageRoot.findViewById(R.id.btnRotate2);
        this.zoomInButton = pageRoot.findViewById(R.id.btnZoomIn);
        this.zoomOutButton = pageRoot.findViewById(R.id.btnZoomOut);
        this.initButton = pageRoot.findViewById(R.id.btnInit);
        this.editFrameButton = pageRoot.findViewById(R.id.btnEditFrame);
        this.frameBar = pageRoot.findViewById(R.id.lyFrameBar);
        this.rectButton = pageRoot.findViewById(R.id.btnRect);
        this.rect2Button = pageRoot.findViewById(R.id.btnRect2);
        this.rect3Button = pageRoot.findViewById(R.id.btnRect3);
        this.rect4Button = pageRoot.findViewById(R.id.btnRect4);
        this.ellipsButton = pageRoot.findViewById(R.id.btnEllips);
        this.ellips2Button = pageRoot.findViewById(R.id.btnEllips2);
        this.ellips3Button = pageRoot.findViewById(R.id.btnEllips3);
        this.editPhotoButton = pageRoot.findViewById(R.id.btnEditPhoto);

        // Each listener receives this fragment; the buttons cover photo change, zoom, rotation,
        // reset, the two edit modes and the frame shape choices.
        this.changePhotoButton.setOnClickListener(new ChangePhotoViewClickListener(this));
        this.zoomInButton.setOnClickListener(new ZoomInClickListener(this));
        this.zoomOutButton.setOnClickListener(new ZoomOutClickListener(this));
        this.initButton.setOnClickListener(new RotateOrResetListener(this));
        this.rotateLeftButton.setOnClickListener(new RotateLeftListener(this));
        this.rotateRightButton.setOnClickListener(new RotateRightListener(this));
        this.editFrameButton.setOnClickListener(new MaskOffClickListener(this));
        this.editPhotoButton.setOnClickListener(new MaskOnClickListener(this));
        this.rectButton.setOnClickListener(new ClearMaskClickListener(this));
        this.rect2Button.setOnClickListener(new CellScale067Listener(this));
        this.rect3Button.setOnClickListener(new CellScale150Listener(this));
        this.rect4Button.setOnClickListener(new CellScale056Listener(this));
        this.ellipsButton.setOnClickListener(new CellScale100MaskListener(this));
        this.ellips2Button.setOnClickListener(new CellScale150MaskListener(this));
        this.ellips3Button.setOnClickListener(new MaskSelectClickListener(this));
        // A 100 ms delay lets the first measure pass finish; layoutPage reposts itself if the
        // sizes are still zero then.
        this.redrawHandler.sendEmptyMessageDelayed(0, 100);
        return pageRoot;
    }

    /**
     * Opens the text editor for text frame cellIndex, passing its text, font, size, alignment and
     * colour as extras.
     */
    public void openTextEditor(int cellIndex) {
        Intent intent = new Intent(context, InputTextLandActivity.class);
        intent.putExtra("idx", cellIndex);
        intent.putExtra("strText", page.textFrames.get(cellIndex).text);
        intent.putExtra("strFont", page.textFrames.get(cellIndex).fontName);
        intent.putExtra("fontSize", page.textFrames.get(cellIndex).fontSize);
        // Alignment is sent as a number: CENTER becomes 0, LEFT 1, and any other alignment 2.
        if (page.textFrames.get(cellIndex).align == Paint.Align.CENTER) {
            intent.putExtra("textAlign", 0);
        } else {
            intent.putExtra("textAlign", page.textFrames.get(cellIndex).align == Paint.Align.LEFT ? 1 : 2);
        }
        // The colour is packed from the frame's separate red, green and blue values with full
        // alpha.
        intent.putExtra("fontColor", Color.rgb(page.textFrames.get(cellIndex).red, page.textFrames.get(cellIndex).green, page.textFrames.get(cellIndex).blue));
        if (page.textFrames.get(cellIndex).frameType == 6) {
            // Frames of type 6 are passed with editing disabled.
            intent.putExtra("isEnable", false);
        }
        FragmentActivity activity = getActivity();
        PhotoBookEditActivity editActivity = (PhotoBookEditActivity) context;
        // Started through the activity with request code 21, so the result is delivered to the
        // activity's onActivityResult rather than to this fragment.
        activity.startActivityForResult(intent, 21);
    }

    /**
     * Shows the write-text guide first when the host activity's flag is set and the
     * HELP_WRITETEXT1 preference is true (its default); either way the flag is cleared and the
     * editor opens for the same frame.
     */
    public void showTextEditorWithHelp(int cellIndex) {
        if (((PhotoBookCurlActivity) context).showWriteTextHelp && context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("HELP_WRITETEXT1", true)) {
            TextGuideDialog dialog = new TextGuideDialog(context);
            dialog.guideState = cellIndex;
            dialog.show();
            // Dismissal is asynchronous, so the listener attached after show still runs; it
            // reopens the editor with the index stored in guideState.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ((PhotoBookCurlActivity) context).showWriteTextHelp = false;
                    openTextEditor(((TextGuideDialog) dialog).guideState);
                }
            });
            return;
        }
        ((PhotoBookCurlActivity) context).showWriteTextHelp = false;
        openTextEditor(cellIndex);
    }

    /**
     * Returns true for a null or zero-length text; only the first such call while helpShown is set
     * opens the editor, later calls just report true.
     */
    public boolean checkEmptyText(int cellIndex) {
        if (page.textFrames.get(cellIndex).text == null || page.textFrames.get(cellIndex).text.length() < 1) {
            Log.w("isEmptyText", "" + cellIndex);
            if (helpShown) {
                helpShown = false;
                showTextEditorWithHelp(cellIndex);
            }
            return true;
        }
        return false;
    }

    /**
     * deltaX and deltaY arrive in screen pixels and are divided by scale into page units; for
     * example scale 0.5 and a 20 px drag move the frame 40 units.
     */
    public void moveTextItem(float deltaX, float deltaY, int cellIndex) {
        BookPage.TextFrame tf = page.textFrames.get(cellIndex);
        float centerX = page.getWidth() / 2.0f;
        float pageHeightPt = page.getHeight();
        // Frames of type 6 are never moved; the page is only redrawn.
        if (tf.frameType == 6) {
            this.layoutPage();
            return;
        }
        float f = this.scale;
        float f2 = tf.left;
        float f3 = tf.width;
        float f4 = tf.top;
        float f5 = tf.height;
        float newLeft = f2 + deltaX / f;
        tf.left = newLeft;
        float newTop = f4 + deltaY / f;
        tf.top = newTop;
        // The half of the spread is chosen from the frame's centre before the move: with a page
        // width of 1200, centerX is 600, and a frame at left 500, width 80 has its centre at 540,
        // so it stays on the left page.
        if (f3 / 2.0f + f2 < centerX) {
            // The minimum edges are clamped first; keepInside then supplies the new left or top
            // only when the far edge passes the half's right edge or the page bottom.
            if (newLeft < 0.0f) {
                tf.left = 0.0f;
            }
            if (newTop < 0.0f) {
                tf.top = 0.0f;
            }
            float left = tf.left;
            if (left + f3 > centerX) {
                tf.left = com.google.firebase.LayoutHelpers.keepInside(f3, left, centerX, left);
            }
            float top = tf.top;
            if (top + f5 > pageHeightPt) {
                tf.top = com.google.firebase.LayoutHelpers.keepInside(f5, top, pageHeightPt, top);
            }
        } else {
            // Frames on the right page cannot cross left of the spread's centre line.
            if (newLeft < centerX) {
                tf.left = centerX;
            }
            if (newTop < 0.0f) {
                tf.top = 0.0f;
            }
            float left = tf.left;
            // Right edge of the right page equals the full page width.
            float rightLimit = centerX * 2.0f;
            if (left + f3 > rightLimit) {
                tf.left = com.google.firebase.LayoutHelpers.keepInside(f3, left, rightLimit, left);
            }
            float top = tf.top;
            if (top + f5 > pageHeightPt) {
                tf.top = com.google.firebase.LayoutHelpers.keepInside(f5, top, pageHeightPt, top);
            }
        }
        this.layoutPage();
    }

    /**
     * Resizes image frame at the cell's tag index to the photo's aspect ratio while keeping its
     * centre, then keeps it inside its half of the spread; the tag must be an Integer index.
     */
    public void fitItemToCell(PhotoBookImageCell cell, float photoRatio) {
        float singleWidth;
        float singleHeight;
        int cellIndex = ((Integer) cell.getTag()).intValue();
        BookPage.ImageFrame f = page.imageFrames.get(cellIndex);
        float centerX = page.getWidth() / 2.0f;
        float pageHeightPt = page.getHeight();
        float cellW = f.width;
        float cellH = f.height;
        // The frame's longer side, capped at half the page width and at the page height, becomes
        // the photo's longer side.
        float cellSize = cellW > cellH ? cellW : cellH;
        if (cellSize > centerX) {
            cellSize = centerX;
        }
        if (cellSize > pageHeightPt) {
            cellSize = pageHeightPt;
        }
        // Example: cellSize 300 and ratio 1.5 give 300 by 200; ratio 0.5 gives 150 wide by 300
        // high.
        if (photoRatio > 1.0f) {
            singleWidth = cellSize;
            singleHeight = cellSize / photoRatio;
        } else {
            singleHeight = cellSize;
            singleWidth = photoRatio * cellSize;
        }
        // The old frame centre is kept so the resized frame grows or shrinks around it.
        float cellCenterX = cellW / 2.0f + f.left;
        float cellCenterY = cellH / 2.0f + f.top;
        float newLeft = cellCenterX - singleWidth / 2.0f;
        f.left = newLeft;
        float newTop = cellCenterY - singleHeight / 2.0f;
        f.top = newTop;
        // The half is chosen from that centre, then left and top are clamped the same way as in
        // moveTextItem.
        if (cellCenterX < centerX) {
            if (newLeft < 0.0f) {
                f.left = 0.0f;
            }
            if (newTop < 0.0f) {
                f.top = 0.0f;
            }
            float left = f.left;
            if (left + singleWidth > centerX) {
                f.left = com.google.firebase.LayoutHelpers.keepInside(left, singleWidth, centerX, left);
            }
            float top = f.top;
            if (top + singleHeight > pageHeightPt) {
                f.top = com.google.firebase.LayoutHelpers.keepInside(top, singleHeight, pageHeightPt, top);
            }
        } else {
            if (newLeft < centerX) {
                f.left = centerX;
            }
            if (newTop < 0.0f) {
                f.top = 0.0f;
            }
            float left = f.left;
            float rightLimit = centerX * 2.0f;
            if (left + singleWidth > rightLimit) {
                f.left = com.google.firebase.LayoutHelpers.keepInside(left, singleWidth, rightLimit, left);
            }
            float top = f.top;
            if (top + singleHeight > pageHeightPt) {
                f.top = com.google.firebase.LayoutHelpers.keepInside(top, singleHeight, pageHeightPt, top);
            }
        }
        f.width = singleWidth;
        f.height = singleHeight;
        // Marks the frame as resized and unlocks the placed image at the same index.
        f.resized = true;
        page.images.get(cellIndex).locked = false;
    }

    /**
     * Redraws the whole page; it is rerun by redrawHandler and may be called many times, so every
     * resource is rebuilt from the model each pass.
     */
    public void layoutPage() {
        // Bitmaps from the previous pass are recycled before new ones are created.
        this.releaseBitmaps();
        Vector<BookPage> pages = PhotoBookCurlActivity.pages;
        // With no pages loaded the pass ends without scheduling a retry.
        if (pages == null || pages.size() < 1) {
            return;
        }
        this.page = PhotoBookCurlActivity.pages.get(this.pageIndex);
        View capturedParent = pageRoot.findViewById(R.id.captured_layout_parent);
        float pageWidthPt = this.page.getWidth();
        float pageHeightPt = this.page.getHeight();

        // Margins of the book frame around the page, by cover layout or book type
        boolean standardFrame = false;
        // Cover pages use their layoutCode; other pages use the book's layoutType.
        if (this.page.pageType == 1) {
            int code = this.page.layoutCode;
            if (code == 3 || code == 9 || code == 5 || code == 8 || code == 6 || code == 4) {
                leftPadding = pageWidthPt / 597.0f * 2.0f;
                topPadding = 0.0f;
                rightEdge = leftPadding + pageWidthPt;
                bottomEdge = 0.0f + pageHeightPt;
                contentWidth = pageWidthPt / 804.0f * 1.0f + rightEdge;
                contentHeight = pageHeightPt / 458.0f * 3.0f + bottomEdge;
            } else {
                standardFrame = true;
            }
        } else {
            // A layoutType outside the listed values leaves the frame fields as the previous pass
            // set them.
            int type = bookTheme.layoutType;
            if (type == 2) {
                // Example: a page width of 1274 gives unitX 2, so leftPadding is 50, rightEdge
                // 1324 and contentWidth 1376.
                float unitX = pageWidthPt / 637.0f;
                float unitY = pageHeightPt / 437.0f;
                leftPadding = 25.0f * unitX;
                topPadding = 14.0f * unitY;
                rightEdge = pageWidthPt + leftPadding;
                bottomEdge = pageHeightPt + topPadding;
                contentWidth = unitX * 26.0f + rightEdge;
                contentHeight = unitY * 19.0f + bottomEdge;
            } else if (type == 1 || type == 4 || type == 7 || type == 9) {
                standardFrame = true;
            } else if (type == 3 || type == 5 || type == 8 || type == 6) {
                float unitX = pageWidthPt / 844.0f;
                float marginY = pageHeightPt / 427.0f * 14.0f;
                leftPadding = 23.0f * unitX;
                topPadding = marginY;
                rightEdge = pageWidthPt + leftPadding;
                bottomEdge = pageHeightPt + marginY;
                contentWidth = unitX * 23.5f + rightEdge;
                // The bottom margin equals the top margin, marginY.
                contentHeight = bottomEdge + marginY;
            }
        }
        if (standardFrame) {
            float unitX = pageWidthPt / 597.0f;
            float unitY = pageHeightPt / 417.0f;
            leftPadding = unitX * 2.0f;
            topPadding = 2.0f * unitY;
            rightEdge = pageWidthPt + leftPadding;
            bottomEdge = pageHeightPt + topPadding;
            contentWidth = unitX * 1.0f + rightEdge;
            contentHeight = unitY * 6.0f + bottomEdge;
        }

        // Captured once because the container's layout params are changed below; reading the size
        // again later would return the fitted size instead of the space available.
        if (baseHeight == 0.0f && baseWidth == 0.0f) {
            baseWidth = (float) this.container.getWidth();
            baseHeight = (float) this.container.getHeight();
        }
        // Zero means the container is not measured yet, so the pass falls through to the retry at
        // the end.
        if (baseWidth > 0.0f) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.container.getLayoutParams();
            float contentRatio = contentHeight / contentWidth;
            // Fits the frame box inside the available space; for example base 800 by 600 and
            // content 1600 by 800 (ratio 0.5) give 800 by 400 and a scale of 0.5.
            if (baseHeight / baseWidth >= contentRatio) {
                layoutParams.width = (int) baseWidth;
                layoutParams.height = (int) (contentRatio * baseWidth);
                scale = baseWidth / contentWidth;
            } else {
                layoutParams.height = (int) baseHeight;
                layoutParams.width = (int) (baseHeight / contentRatio);
                scale = baseHeight / contentHeight;
            }
            this.container.setLayoutParams(layoutParams);
            // Frame margins converted to pixels so the page area sits inside the frame artwork.
            capturedLayoutBase.setPadding((int) (leftPadding * scale), (int) (topPadding * scale), (int) ((contentWidth - rightEdge) * scale), (int) ((contentHeight - bottomEdge) * scale));
            // fw and fh are the pixel size left for the page; a non-positive width sends the pass
            // to the retry.
            float fw = DownloadAndMeasure.lessScaledDifference(contentWidth, rightEdge, scale, capturedParent.getWidth() - leftPadding * scale);
            float fh = DownloadAndMeasure.lessScaledDifference(contentHeight, bottomEdge, scale, capturedParent.getHeight() - topPadding * scale);
            if (fw > 0.0f) {
                // Only the first positive size is kept; later passes reuse it so the capture size
                // does not drift.
                if (pageWidthPx == 0.0f) {
                    pageWidthPx = fw;
                    pageHeightPx = fh;
                } else {
                    fh = pageHeightPx;
                    fw = pageWidthPx;
                }
                LinearLayout.LayoutParams parentParams = (LinearLayout.LayoutParams) capturedParent.getLayoutParams();
                float imageRatio = page.getHeight() / page.getWidth();
                // The page's own aspect ratio is fitted inside that size, limited by width or by
                // height.
                if (fh / fw >= imageRatio) {
                    parentParams.width = (int) fw;
                    parentParams.height = (int) (fw * imageRatio);
                } else {
                    parentParams.height = (int) fh;
                    parentParams.width = (int) (fh / imageRatio);
                }
                capturedParent.setLayoutParams(parentParams);
                // The capture bitmap matches the captured parent exactly, so page units times
                // scale map straight onto its pixels.
                captureBitmap = Bitmap.createBitmap(parentParams.width, parentParams.height, Bitmap.Config.ARGB_8888);

                BitmapDrawable iconDrawable = null;
                try {
                    String bgPath = String.format("background/%s", this.page.getBackgroundFileName());
                    backgroundDrawable = null;
                    InputStream bis = null;
                    try {
                        // Bundled backgrounds come from assets; otherwise the image is decoded
                        // from theme storage at the frozen page size.
                        if (this.page.source == 1 || (!this.page.selected && (this.page.pageType == 0 || this.page.pageType == 2))) {
                            AssetManager am = this.context.getAssets();
                            Log.e("load page background", bgPath);
                            bis = new BufferedInputStream(am.open(bgPath));
                            backgroundDrawable = new BitmapDrawable(bis);
                        } else {
                            Bitmap bmt = PageRenderer.decodeSampledBitmap(StoragePaths.themePath + bgPath, (int) this.pageWidthPx, (int) this.pageHeightPx);
                            backgroundDrawable = new BitmapDrawable(bmt);
                        }
                    } catch (FileNotFoundException fe) {
                        new PageLoader(context, bookTheme.title, page.xmlPath).downloadBackground();
                        Bitmap decodedBg = PageRenderer.decodeSampledBitmap(StoragePaths.themePath + bgPath, (int) this.pageWidthPx, (int) this.pageHeightPx);
                        backgroundDrawable = new BitmapDrawable(decodedBg);
                    }

                    Drawable d = backgroundDrawable;
                    if (d != null) {
                        d.setBounds(0, 0, (int) this.pageWidthPx, (int) this.pageHeightPx);
                        this.backgroundImage.setImageDrawable(backgroundDrawable);
                        if (bis != null) {
                            bis.close();
                        }
                    }
                } catch (Exception e) {
                }

                Bitmap pageBitmap;
                // The shadow overlay depends on the same cover code or layout type as the frame
                // margins; cover shadows are decoded to the frame size in page units.
                if (this.page.pageType == 1) {
                    int code = this.page.layoutCode;
                    if (code != 3 && code != 5 && code != 8 && code != 6) {
                        pageBitmap = AppUtils.decodeResourceSampled(getActivity(), R.drawable.photobook_cover_shadow, contentWidth, contentHeight);
                    } else {
                        pageBitmap = AppUtils.decodeResourceSampled(getActivity(), R.drawable.photobook_cover_88_shadow, contentWidth, contentHeight);
                    }
                } else {
                    int type = this.bookTheme.layoutType;
                    if (type != 2 && type != 3 && type != 5 && type != 8 && type != 6) {
                        pageBitmap = null;
                        try {
                            pageBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.photobook_paper_shadow);
                        } catch (OutOfMemoryError e2) {
                        }
                    } else {
                        String shadowPath;
                        if (type == 2) {
                            // Theme-specific shadows are named after the first page's themeName,
                            // and the first page's source decides between assets and storage.
                            shadowPath = String.format("shadow/photobook_paper_shadow_app%s.png", PhotoBookCurlActivity.pages.get(0).themeName);
                        } else {
                            shadowPath = String.format("shadow/photobook_paper_88_shadow_app%s.png", PhotoBookCurlActivity.pages.get(0).themeName);
                        }
                        BitmapDrawable shadowDrawable;
                        try {
                            if (PhotoBookCurlActivity.pages.get(0).source == 1) {
                                BufferedInputStream shadowStream = new BufferedInputStream(this.context.getAssets().open("photobook/" + shadowPath));
                                shadowDrawable = new BitmapDrawable(shadowStream);
                            } else {
                                FileInputStream ifs2 = new FileInputStream(StoragePaths.themePath + shadowPath);
                                shadowDrawable = new BitmapDrawable(ifs2);
                            }
                        } catch (IOException ioEx) {
                            ioEx.printStackTrace();
                            shadowDrawable = null;
                        }
                        // A read failure leaves the overlay empty rather than stopping the pass.
                        pageBitmap = shadowDrawable != null ? shadowDrawable.getBitmap() : null;
                    }
                }
                // Kept so releaseBitmaps can recycle it on the next pass.
                pageEffectBitmap = pageBitmap;
                if (pageBitmap != null) {
                    this.pageEffectImage.setImageBitmap(pageBitmap);
                }

                Canvas captureCanvas = new Canvas(captureBitmap);
                // Icons are placed in page units times scale; for example left 100, width 50 and
                // scale 0.5 give pixel edges 50 and 75.
                for (BookPage.ImageElement elem : page.images2) {
                    try {
                        float elemLeft = elem.left;
                        float currentScaleFactorX = scale;
                        int l = (int) (elemLeft * currentScaleFactorX);
                        float elemTop = elem.top;
                        int t = (int) (elemTop * currentScaleFactorX);
                        int r = (int) ((elemLeft + elem.width) * currentScaleFactorX);
                        int b = (int) ((elemTop + elem.height) * currentScaleFactorX);

                        // Icons are read from theme storage unless the file is ico_01_107.png or
                        // the page is bundled, in which case they come from assets.
                        if (!elem.filename.equals("ico_01_107.png") && this.page.source != 1) {
                            try {
                                FileInputStream ifs = new FileInputStream(StoragePaths.themePath + "background/" + elem.filename);
                                iconDrawable = new BitmapDrawable(ifs);
                            } catch (FileNotFoundException e3) {
                                // A missing icon file triggers the same download as the
                                // background, then one more read.
                                new PageLoader(context, bookTheme.title, page.xmlPath).downloadBackground();
                                FileInputStream ifs = new FileInputStream(StoragePaths.themePath + "background/" + elem.filename);
                                iconDrawable = new BitmapDrawable(ifs);
                            } catch (OutOfMemoryError ome) {
                                ome.printStackTrace();
                            }
                        } else {
                            // 기본으로 넣어주는 이미지 (로고)
                            AssetManager am = this.context.getAssets();
                            BufferedInputStream iconStream = new BufferedInputStream(am.open("background/" + elem.filename));
                            iconDrawable = new BitmapDrawable(iconStream);
                        }
                        iconDrawable.setBounds(l, t, r, b);
                        iconDrawable.draw(captureCanvas);
                        // The icon bitmap is recycled right after drawing, since the canvas
                        // already holds its pixels.
                        if (iconDrawable.getBitmap() != null) {
                            iconDrawable.getBitmap().recycle();
                        }
                    } catch (Exception e4) {
                        Logger.error(android.support.v4.media.TextAndTotals.newBuilder("s_"), elem.filename, "Load icon error", e4);
                    }
                }

                // Stickers from the previous pass are cleared so repeated passes do not stack
                // duplicates.
                multitouchView.entities.clear();
                for (int j = 0; j < page.textFrames.size(); j++) {
                    BookPage.TextFrame t = page.textFrames.get(j);
                    // Styles 10, 3 and 4 are hidden when the page's rotation (date-caption mode, set from photoBook.enabled) is 0.
                    if ((t.style == 10 || t.style == 3 || t.style == 4) && page.rotation == 0) {
                        continue;
                    }
                    float tw = t.width, th = t.height, tx = t.left, ty = t.top;
                    String str = t.text;
                    int textSize = t.fontSize;
                    int cR = t.red, cG = t.green, cB = t.blue;
                    String fontName = t.fontName;
                    Paint.Align align = t.align;
                    // Keep the text frame inside its half of the spread with a 51pt margin
                    if (t.frameType != 6) {
                        // The half is chosen from the frame centre before clamping, and the width
                        // is capped at half the page minus two margins: a page 1200 wide gives a
                        // cap of 498.
                        float frameCenterX = tw / 2.0f + tx;
                        float halfPageWidth = page.getWidth() / 2.0f;
                        float pageHeight = page.getHeight();
                        float maxWidth = halfPageWidth - 102.0f;
                        if (tw > maxWidth) {
                            tw = maxWidth;
                        }
                        // The clamped values are written back into the page's text frame, so later
                        // saves keep them.
                        t.width = tw;
                        if (frameCenterX < halfPageWidth) {
                            if (t.left < 51.0f) {
                                t.left = 51.0f;
                            }
                            float rightLimit = halfPageWidth - 51.0f;
                            if (t.left + tw > rightLimit) {
                                t.left = rightLimit - tw;
                            }
                            tx = t.left;
                        } else {
                            float leftLimit = halfPageWidth + 51.0f;
                            if (t.left < leftLimit) {
                                t.left = leftLimit;
                            }
                            float rightLimit = halfPageWidth * 2.0f - 51.0f;
                            if (t.left + tw > rightLimit) {
                                t.left = rightLimit - tw;
                            }
                            tx = t.left;
                        }
                        // Vertically only the top edge is limited, to between 51 and the page
                        // height minus 51.
                        if (t.top < 51.0f) {
                            t.top = 51.0f;
                        }
                        float bottomLimit = pageHeight - 51.0f;
                        if (t.top > bottomLimit) {
                            t.top = bottomLimit;
                        }
                        ty = t.top;
                    }

                    // Types 5 and 6 show the book title, 7 the book tag and 8 today's date; types
                    // 7, 8 and 11 use the nanumgothic font, and all others keep their own font.
                    int frameType = t.frameType;
                    String defaultFont = "nanumgothic";
                    if (frameType != 5 && frameType != 6) {
                        if (frameType == 7) {
                            str = bookTheme.tag;
                            t.text = str;
                            Log.w("PB_PageFrag", "GlobalConst.TEXT_TYPE_AUTHOR" + t.text);
                        } else if (frameType == 8) {
                            str = PageRenderer.formatDate(new Date());
                            t.text = str;
                        } else if (frameType != 11) {
                            defaultFont = fontName;
                        }
                        fontName = defaultFont;
                    } else {
                        str = bookTheme.title;
                        t.text = str;
                    }

                    // Types 7 and 6 are rendered even when their text is empty; other empty frames
                    // get a placeholder icon below.
                    if ((str != null && str.length() >= 1) || t.frameType == 7 || t.frameType == 6) {
                        int color = Color.rgb(cR, cG, cB);
                        // Text is wrapped and rendered at page-unit size, then the bitmap is
                        // scaled by scale into screen pixels.
                        String wrapped = PageRenderer.wrapText(this.context, str, fontName, color, textSize, tw, align);
                        Bitmap plain = PageRenderer.createPlainTextBitmap(this.context, wrapped, fontName, color, textSize, tw, align);
                        Bitmap bmt = AppUtils.scaleBitmap(this.context, (int) (plain.getWidth() * this.scale), (int) (plain.getHeight() * this.scale), plain, 0);

                        float posY = 0.0f;
                        // Middle alignment adds 18 pixels, applied after scaling, so it does not
                        // grow with the page.
                        if (t.verticalAlign.equals("middle")) {
                            posY = 18.0f;
                        }
                        // Type 6 text is turned 90 degrees, so its bounds swap width and height
                        // around the frame centre and shift 4 page units left.
                        if (t.frameType == 6) {
                            Matrix rotateMat = new Matrix();
                            rotateMat.postRotate(90.0f);
                            Bitmap rotated = Bitmap.createBitmap(bmt, 0, 0, bmt.getWidth(), bmt.getHeight(), rotateMat, true);
                            bmt.recycle();
                            bmt = rotated;
                        }

                        Drawable textDrawable = new BitmapDrawable(bmt);
                        if (t.frameType == 6) {
                            textDrawable.setBounds((int) ((((tx + (tw / 2.0f)) - (th / 2.0f)) - 4.0f) * this.scale), (int) (((ty + (th / 2.0f)) - (tw / 2.0f)) * this.scale), (int) ((((tx + (tw / 2.0f)) + (th / 2.0f)) - 4.0f) * this.scale), (int) (((ty + (th / 2.0f)) + (tw / 2.0f)) * this.scale));
                            textDrawable.draw(captureCanvas);
                        } else if (t.frameType == 11 || t.frameType == 8 || t.frameType == 7 || this.locked) {
                            float f3 = this.scale;
                            textDrawable.setBounds((int) (tx * f3), (int) ((ty * f3) + posY), (int) ((tx * f3) + bmt.getWidth()), (int) (((ty * this.scale) + bmt.getHeight()) + posY));
                            textDrawable.draw(captureCanvas);
                        } else {
                            // Other text becomes a sticker carrying index j, so edits on the
                            // multitouch view map back to the same text frame.
                            multitouchView.addDrawableSticker(getActivity(), textDrawable, false, tx * this.scale, (ty * this.scale) + posY, (float) bmt.getWidth(), (float) bmt.getHeight(), j);
                        }
                    } else if (!this.locked) {
                        Bitmap bmt = t.style == 10
                                ? ((BitmapDrawable) getResources().getDrawable(R.drawable.date)).getBitmap()
                                : ((BitmapDrawable) getResources().getDrawable(R.drawable.text)).getBitmap();
                        // An icon wider than the frame is shrunk to the frame width, keeping its
                        // aspect: scale 0.5, width 200 and a 160 by 80 icon give 100 by 50.
                        if (((float) bmt.getWidth()) > this.scale * tw) {
                            bmt = AppUtils.scaleBitmap(this.context, (int) (this.scale * tw), (int) (bmt.getHeight() * this.scale * tw / bmt.getWidth()), bmt, 0);
                        }
                        Drawable textDrawable = new BitmapDrawable(bmt);
                        // The placeholder is centred on the frame centre in pixels.
                        multitouchView.addDrawableSticker(getActivity(), textDrawable, false, ((tx + (tw / 2.0f)) * this.scale) - ((float) (bmt.getWidth() / 2)), ((ty + (th / 2.0f)) * this.scale) - ((float) (bmt.getHeight() / 2)), (float) bmt.getWidth(), (float) bmt.getHeight(), j);
                    }
                }
                iconImage.setImageBitmap(captureBitmap);

                // Cells are rebuilt after the capture is drawn, and selection is restored only
                // after the new cells exist.
                rebuildPageLayout();
                if (this.selectedCell != null && !this.locked) {
                    int action = this.pendingAction;
                    this.selectedCell.cellMode = action;
                    this.pendingAction = 0;
                    // Mode 1 shows the cell's overlay child and the control bar.
                    if (action == 1) {
                        ((FrameLayout) this.selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                        ((FrameLayout) this.selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                        this.controlBar.setVisibility(View.VISIBLE);
                        this.frameBar.setVisibility(View.GONE);
                        this.resizeBorderImage.setVisibility(View.GONE);
                    } else if (action == 2) {
                        ((FrameLayout) this.selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                        ((FrameLayout) this.selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
                        this.frameBar.setVisibility(View.VISIBLE);
                        this.controlBar.setVisibility(View.GONE);
                        updateBorderOverlay();
                    } else {
                        ((FrameLayout) this.selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
                        this.frameBar.setVisibility(View.GONE);
                        this.controlBar.setVisibility(View.GONE);
                        this.resizeBorderImage.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        // Reached only when the container or page area still has no size; the pass retries every
        // 100 ms until it does.
        redrawHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Inflates the cell layout for the current image count, sizes each cell with weights, and
     * binds photos, masks and the drag controller to the cells.
     */
    public final void rebuildPageLayout() {
        int childCount = capturedLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // The previous pass's drag layer is removed before inflating again, so only one stays
            // attached.
            if (capturedLayout.getChildAt(i).getId() == R.id.drag_layer) {
                capturedLayout.removeViewAt(i);
            }
        }
        int cellCount = page.imageFrames.size();
        int layoutRes = -999;
        // Layouts exist for 1 to 8 cells; any other count returns here without inflating cells.
        switch (cellCount) {
            case 1:
                layoutRes = R.layout.photobook_1_1;
                break;
            case 2:
                layoutRes = R.layout.photobook_2_1;
                break;
            case 3:
                layoutRes = R.layout.photobook_3_1;
                break;
            case 4:
                layoutRes = R.layout.photobook_4_1;
                break;
            case 5:
                layoutRes = R.layout.photobook_5_1;
                break;
            case 6:
                layoutRes = R.layout.photobook_6_1;
                break;
            case 7:
                layoutRes = R.layout.photobook_7_1;
                break;
            case 8:
                layoutRes = R.layout.photobook_8_1;
                break;
        }
        View layoutView;
        if (layoutRes == -999) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // With a parent given, inflate attaches the layout and returns capturedLayout itself, so
        // the lookups below search the whole captured tree.
        layoutView = inflater.inflate(layoutRes, this.capturedLayout);
        layoutView.setVisibility(View.VISIBLE);
        for (int i2 = 0; i2 < cellCount; i2++) {
            View imgLeft = layoutView.findViewById(leftImageIds[i2]);
            View layoutRight = layoutView.findViewById(rightLayoutIds[i2]);
            View imgTop = layoutView.findViewById(topImageIds[i2]);
            View cellContainer = layoutView.findViewById(cellIds[i2]);
            // Weights are shares of 1200 horizontally and 1800 vertically: a frame at left 300,
            // width 600 on a page 1200 wide gets weights 300 and 600.
            applyWeight(imgLeft, page.imageFrames.get(i2).left / this.page.getWidth() * 1200.0f);
            applyWeight(layoutRight, page.imageFrames.get(i2).width / this.page.getWidth() * 1200.0f);
            applyWeight(imgTop, page.imageFrames.get(i2).top / this.page.getHeight() * 1800.0f);
            applyWeight(cellContainer, page.imageFrames.get(i2).height / this.page.getHeight() * 1800.0f);
        }
        if (this.dragController == null) {
            this.dragController = new PhotoBookPageDragController(this.context);
        }
        this.dragLayer = pageRoot.findViewById(R.id.drag_layer);
        this.dragLayer.setDragController(this.dragController);
        this.dragLayer.setPager(this.viewPager);
        this.dragController.dragLayer = this.dragLayer;
        // Cell count is read again from the model before binding.
        cellCount = this.page.imageFrames.size();
        this.page.images.size();
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            PhotoBookImageCell cell = (PhotoBookImageCell) ((FrameLayout) pageRoot.findViewById(cellIds[cellIndex])).getChildAt(0);
            cell.setDragController(this.dragController);
            cell.setViewPager(this.viewPager);
            // The images list is padded with null so its indices line up with the cells.
            if (cellIndex >= this.page.images.size()) {
                this.page.images.add(null);
            }
            if (this.page.images.get(cellIndex) != null) {
                PlacedImage item = this.page.images.get(cellIndex);
                BookPage.ImageFrame layoutFrame = this.page.imageFrames.get(cellIndex);
                // The border is 3 dp, with an inset of half that width.
                cell.borderWidth = PageRenderer.dpToPx(cell.context, 3.0f);
                cell.borderInset = (int) (cell.borderWidth / 2.0f);
                cell.imageState = item;
                cell.sourceIndex = item.mode;
                // The photo is loaded rotated by the item's mode, which also becomes the cell's
                // starting rotation.
                Bitmap bitmap = AppUtils.loadBitmapRotated(item.filePath, 500, item.mode);
                cell.setImageBitmap(bitmap);
                cell.pageFragment = this;
                cell.imageWidth = bitmap.getWidth();
                cell.imageHeight = bitmap.getHeight();
                cell.pageLayout = layoutFrame;
                // Mask shapes 0 to 5 map to their drawables; any other index falls back to the
                // rectangle.
                switch (item.index) {
                    case 0:
                        cell.maskResId = R.drawable.mask_rect;
                        break;
                    case 1:
                        cell.maskResId = R.drawable.mask_ellips;
                        break;
                    case 2:
                        cell.maskResId = R.drawable.mask_star;
                        break;
                    case 3:
                        cell.maskResId = R.drawable.mask_trangle;
                        break;
                    case 4:
                        cell.maskResId = R.drawable.mask_rect2;
                        break;
                    case 5:
                        cell.maskResId = R.drawable.mask_rect3;
                        break;
                    default:
                        cell.maskResId = R.drawable.mask_rect;
                        break;
                }
                cell.sourceBitmap = ((BitmapDrawable) cell.getResources().getDrawable(cell.maskResId)).getBitmap();
                cell.bitmapPaint.setAntiAlias(true);
                cell.bitmapPaint.setFilterBitmap(true);
                cell.bitmapPaint.setDither(true);
                cell.bitmapPaint.setSubpixelText(true);
                // DST_IN keeps the photo's pixels only where the mask is opaque.
                cell.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                cell.alphaPaint.setAntiAlias(true);
                cell.alphaPaint.setFilterBitmap(true);
                cell.alphaPaint.setDither(true);
                cell.alphaPaint.setSubpixelText(true);
            } else {
                Drawable emptyBlank = this.context.getResources().getDrawable(R.drawable.blank);
                cell.setBackgroundColor(Color.WHITE);
                cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cell.setImageDrawable(emptyBlank);
                cell.passThrough = true;
            }
            // The old selected cell belongs to the removed layout; it is reset and replaced by the
            // new cell with the same index. This comparison must run before the new cell's tag is
            // set below.
            if (this.selectedCell != null && ((Integer) this.selectedCell.getTag()).intValue() == cellIndex) {
                this.selectedCell.cellMode = 0;
                this.selectedCell = cell;
            }
            cell.setTag(Integer.valueOf(cellIndex));
            cell.setOnClickListener(new ChangePhotoClickListener(this));
        }
        // The multitouch view is pointed back at this fragment and the pager after each rebuild.
        this.multitouchView.viewPager = this.viewPager;
        this.multitouchView.overlayLayer = this;
    }

    /**
     * Rotates the selected cell's bitmap by direction degrees, recycles the old bitmap, keeps the
     * image matrix and then refits the image to the cell.
     */
    public void rotateSelectedImage(int direction) {
        Bitmap ROTATEbitmap = ((BitmapDrawable) this.selectedCell.getDrawable()).getBitmap();
        if (ROTATEbitmap != null) {
            int width = ROTATEbitmap.getWidth();
            int height = ROTATEbitmap.getHeight();
            Matrix m = new Matrix();
            m.postRotate((float) direction);
            try {
                Bitmap rotatedBitmap = Bitmap.createBitmap(ROTATEbitmap, 0, 0, width, height, m, true);
                ((BitmapDrawable) this.selectedCell.getDrawable()).getBitmap().recycle();
                this.selectedCell.getDrawable().setCallback(null);
                Matrix imgMatrix = this.selectedCell.getImageMatrix();
                this.selectedCell.setImageBitmap(rotatedBitmap);
                this.selectedCell.setImageMatrix(imgMatrix);
                this.selectedCell.imageWidth = rotatedBitmap.getWidth();
                this.selectedCell.imageHeight = rotatedBitmap.getHeight();
            } catch (OutOfMemoryError e) {
                Toast.makeText(this.context, "메모리 부족으로 인해 사진을 회전할수 없습니다.", Toast.LENGTH_SHORT).show();
            }
            // The image is reset to the draw matrix and refitted, and the result becomes the new
            // start matrix for later gestures.
            this.selectedCell.setImageMatrix(this.selectedCell.drawMatrix);
            this.selectedCell.fitImageToView();
            this.selectedCell.startMatrix.set(this.selectedCell.drawMatrix);
            this.selectedCell.updateImageState();
            // The stored rotation adds up modulo 360: 270 plus 90 gives 0, but Java's remainder
            // keeps the sign, so 0 plus -90 gives -90.
            this.selectedCell.sourceIndex += direction;
            this.selectedCell.sourceIndex %= 360;
            this.selectedCell.updateImageState();
        }
    }

    /**
     * The view's parent must be a LinearLayout, since its params are cast to that type.
     */
    public final void applyWeight(View view, float weight) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.weight = weight;
        view.setLayoutParams(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Draws the resize outline over the selected cell and positions it in screen terms relative to
     * the container.
     */
    public void updateBorderOverlay() {
        if (this.selectedCell == null) {
            return;
        }
        // A cell that has not been laid out yet is retried after 100 ms through scrollHandler.
        if (this.selectedCell.getWidth() == 0 || this.selectedCell.getHeight() == 0) {
            this.scrollHandler.sendEmptyMessageDelayed(0, 100);
            return;
        }
        int[] cellLoc = new int[2];
        this.selectedCell.getLocationOnScreen(cellLoc);
        int cellScreenX = cellLoc[0];
        int cellScreenY = cellLoc[1];
        this.borderBitmap = this.selectedCell.dragController.createOutlineBitmap(this.selectedCell.getWidth(), this.selectedCell.getHeight());
        this.container.getLocationOnScreen(cellLoc);
        int containerScreenX = cellLoc[0];
        int containerScreenY = cellLoc[1];
        // Padding is the cell's offset from the container minus bubbleRadius: a cell at x 300, the
        // container at 100 and a radius of 20 give a left padding of 180.
        this.borderContainer.setPadding((cellScreenX - containerScreenX) - this.selectedCell.dragController.bubbleRadius, (cellScreenY - containerScreenY) - this.selectedCell.dragController.bubbleRadius, 0, 0);
        this.resizeBorderImage.setImageBitmap(this.borderBitmap);
        this.resizeBorderImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        releaseBitmaps();
        this.baseWidth = 0.0f;
        this.baseHeight = 0.0f;
        super.onDestroyView();
    }

    /**
     * Each view is detached from its bitmap before that bitmap is recycled, so no view draws a
     * recycled bitmap.
     */
    public void releaseBitmaps() {
        this.backgroundImage.setImageDrawable(null);
        if (this.backgroundDrawable != null && ((BitmapDrawable) this.backgroundDrawable).getBitmap() != null) {
            ((BitmapDrawable) this.backgroundDrawable).getBitmap().recycle();
        }
        this.pageEffectImage.setImageBitmap(null);
        if (this.pageEffectBitmap != null) {
            this.pageEffectBitmap.recycle();
        }
        this.pageEffectBitmap = null;
        this.iconImage.setImageBitmap(null);
        if (this.captureBitmap != null) {
            this.captureBitmap.recycle();
        }
        this.captureBitmap = null;
        this.resizeBorderImage.setImageBitmap(null);
        if (this.borderBitmap != null) {
            this.borderBitmap.recycle();
        }
        this.borderBitmap = null;
        // Cells are counted from the current page's frames; before the first layout pass there are
        // none.
        int cellCount = 0;
        if (!(this.page == null || this.page.imageFrames == null)) {
            cellCount = this.page.imageFrames.size();
        }
        for (int i = 0; i < cellCount; i++) {
            FrameLayout layout = pageRoot.findViewById(cellIds[i]);
            if (layout != null) {
                PhotoBookImageCell cell = (PhotoBookImageCell) layout.getChildAt(0);
                // Each cell's mask bitmap is recycled and its image cleared.
                if (cell.maskBitmap != null) {
                    cell.maskBitmap.recycle();
                }
                cell.setImageBitmap(null);
            }
        }
        // Requests a collection after the large bitmaps have been released.
        System.gc();
    }
}
