/*
 * Moves or resizes one photo cell on a two-page spread by dragging it. A caller sets activeCell,
 * dragMode and, for resizing, handle, along with touchX and touchY, and then calls startDrag with
 * the touched view. startDrag records the view's screen origin, collects the drag layer's cells as
 * drop targets and shows a floating PhotoBookPageDragView. That view shows either a snapshot or an
 * outline. onDrop hit-tests the collected cells at a screen point. endDrag turns the finger's
 * total movement into a new frame, clamps it, relays out the page and removes the floating view.
 * All state lives in public fields shared by these calls, so startDrag must run before onDrop or
 * endDrag.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.DownloadAndMeasure;

import java.util.ArrayList;

import app.model.BookPage;

import app.background.PhotoBookPageFragment;

import fenralix.app.R;

import app.render.AppUtils;

import dragdrop.PhotoBookPageDropTarget;
import dragdrop.PhotoBookPageDragView;
import dragdrop.PhotoBookPageDragSource;

/**
 * Drives moving and resizing a photo cell by drag. startDrag records where the drag began and
 * shows a floating image; endDrag applies the total finger movement to the cell's frame in
 * page-layout units and clamps it to the page half the cell sits on.
 */
public class PhotoBookPageDragController {

    /**
     * The cell whose frame endDrag edits. It is read but never assigned in this class, so it must
     * be set before endDrag; a null value throws there in modes 1 and 2.
     */
    public PhotoBookImageCell activeCell = null;

    /**
     * Both startDrag and endDrag branch on this value, so it must be set before startDrag and keep
     * the same value until endDrag.
     */
    public int dragMode = 0;   // 1 = drag cropped photo, 2 = drag resize cropped photo
    /**
     * In mode 2 this picks the edge being dragged: 1 left, 2 top, 3 right, 4 bottom. Any other
     * value changes no frame geometry, but the frame is still marked edited.
     */
    public int handle = 0;

    /**
     * Size of the dragged view in pixels. startDrag records it in mode 2 before it builds the
     * outline bitmap.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;

    private static final String TAG = "DragController";

    /**
     * Set true only by the bitmap startDrag and cleared at the start of endDrag. A repeated
     * endDrag, or one with no started drag, therefore does nothing.
     */
    public boolean dragging;
    
    /** X coordinate of the touch. */
    public float touchX;
    
    /** Y coordinate of the touch. */
    public float touchY;
    
    /** the X offset between the touch and the view that was dragged. */
    public float touchOffsetX;
    
    /** the Y offset between the touch and the view that was dragged. */
    public float touchOffsetY;

    /** the X offset between the touch and the drag bitmap. */
    public float offsetX;

    /** the Y offset between the touch and the drag bitmap. */
    public float offsetY;

    /**
     * Screen position of the dragged view's top-left corner, taken in startDrag. endDrag subtracts
     * it, plus the touch offset, from the release point.
     */
    public float viewX;
    public float viewY;

    public DisplayMetrics metrics = new DisplayMetrics();
    
    /** Original view that is being dragged.  */
    public View sourceView;
    
    /** The data associated with the object being dragged */
    public Object dragInfo;
    
    /** The view that moves around while you drag.  */
    public PhotoBookPageDragView dragView;
    
    /** Where the drag originated; told about the drop result */
    public PhotoBookPageDragSource dropTarget;
    public PhotoBookPageDropTarget currentTarget;
    public DragLayer dragLayer;
    /**
     * Reused by findDropTarget for every cell test, so no Rect is allocated per test.
     */
    public Rect hitRect = new Rect();
    /**
     * Shared scratch array. startDrag fills it with the view's screen position, and onDrop passes
     * it to findDropTarget, which overwrites it.
     */
    public final int[] location = new int[2];

    /**
     * Fetched lazily on the first call of the bitmap startDrag.
     */
    public InputMethodManager inputMethodManager;
    public Vibrator vibrator;
    public Context context;
    /**
     * Drop targets scanned by findDropTarget. startDrag appends the drag layer's cells to the
     * layer controller's list, and endDrag swaps that list for an empty one, so cells do not pile
     * up across drags.
     */
    public ArrayList<PhotoBookPageDropTarget> dragCells = new ArrayList<PhotoBookPageDropTarget>();

    /**
     * Outline padding in pixels. The starting 10 is replaced from the bubbleRadius dimension
     * resource whenever an outline is drawn.
     */
    public int bubbleRadius = 10;

    /**
     * The vibrator is fetched once here and used for the short pulse at the start of every drag.
     */
    public PhotoBookPageDragController(Context context) {
        this.context = context;
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public float velocityX = 0;
    public float velocityY = 0;

    /**
     * Finishes a drag at screen point (x, y). Mode 1 shifts the active cell's whole frame, and
     * mode 2 moves the one edge chosen by handle. The page is then relaid out, the source view's
     * parent is shown again, the drop target list is emptied and the floating view is removed.
     */
    public final void endDrag(int x, int y) {
        if (dragging) {
            dragging = false;

            // With no source view the frame is left alone, but the target list is still reset and
            // the drag view removed.
            if (sourceView != null) {
                // The finger's movement in screen pixels since the drag began, measured from the
                // view's screen origin plus the touch offset.
                final float moveX = x - (viewX + touchOffsetX);
                final float moveY = y - (viewY + touchOffsetY);

                PhotoBookImageCell cell = activeCell;
                int mode = dragMode;
                int activeHandle = handle;

                if (mode == 1) {
                    PhotoBookPageFragment page = cell.pageFragment;
                    // The cell's tag must hold an Integer index into cellFrames. A missing or
                    // non-Integer tag throws here.
                    int index = (Integer) cell.getTag();
                    // The frame is an object taken from the page's list, so the assignments below
                    // change the page's stored geometry directly.
                    BookPage.ImageFrame frame = page.page.imageFrames.get(index);
                    // getWidth spans both pages, so half of it is the fold between the left and
                    // right pages.
                    float halfWidth = page.page.getWidth() / 2.0F;
                    float pageHeight = page.page.getHeight();
                    // Converts screen pixels to layout units. For example, a frame 400 units wide
                    // shown in a 200 px cell gives a scale of 2, so a 30 px drag moves it 60
                    // units.
                    float scale = frame.width / cell.getWidth();
                    // The values from before the move are kept so that the side test and the
                    // clamps use the original width and position.
                    float left = frame.left;
                    float width = frame.width;
                    float top = frame.top;
                    float height = frame.height;
                    // Left and top are first written unclamped, and the branches below then pull
                    // them back inside the page.
                    float newLeft = left + moveX * scale;
                    frame.left = newLeft;
                    float newTop = top + scale * moveY;
                    frame.top = newTop;
                    float clampedTop;
                    // The side is chosen from the cell's centre before the move. A cell that
                    // started on the left page is clamped to the left page even if it was dragged
                    // past the middle.
                    if (width / 2.0F + left < halfWidth) {
                        // keep the cell within the left page
                        if (newLeft < 0.0F) {
                            frame.left = 0.0F;
                        }
                        if (newTop < 0.0F) {
                            frame.top = 0.0F;
                        }
                        float clampedLeft = frame.left;
                        float right = width + clampedLeft;
                        // After the left clamp, the frame is shifted back so its right edge stays
                        // at the fold. Its width is kept, not trimmed.
                        if (right > halfWidth) {
                            // For example, halfWidth 500, width 120 and left 420 give a right edge
                            // of 540, so left becomes 380.
                            frame.left = clampedLeft - (right - halfWidth);
                        }
                        clampedTop = frame.top;
                        if (clampedTop + height > pageHeight) {
                            frame.top = com.google.firebase.LayoutHelpers.keepInside(height, clampedTop, pageHeight, clampedTop);
                        }
                    } else {
                        // keep the cell within the right page, past the gutter
                        float minLeft = page.gutterWidth + halfWidth;
                        // The right page begins after the gutter. For example, halfWidth 500 and
                        // gutterWidth 20 keep left at 520 or more.
                        if (newLeft < minLeft) {
                            frame.left = minLeft;
                        }
                        if (newTop < 0.0F) {
                            frame.top = 0.0F;
                        }
                        float clampedLeft = frame.left;
                        float right = width + clampedLeft;
                        // The full spread is twice the half width, so the right page's right edge
                        // is at fullWidth.
                        float fullWidth = halfWidth * 2.0F;
                        if (right > fullWidth) {
                            // As on the left page, the width is kept and the frame slides left.
                            // For example, fullWidth 1000, left 950 and width 100 give left 900.
                            frame.left = clampedLeft - (right - fullWidth);
                        }
                        clampedTop = frame.top;
                        if (clampedTop + height > pageHeight) {
                            frame.top = com.google.firebase.LayoutHelpers.keepInside(height, clampedTop, pageHeight, clampedTop);
                        }
                    }
                    // The frame is flagged as edited and the page's edit mode is set before the
                    // relayout, so the new geometry is drawn on the next layout pass.
                    frame.resized = true;
                    page.pendingAction = 2;
                    page.layoutPage();
                }

                // Mode 2 moves only the edge chosen by handle, by the finger movement scaled into
                // layout units.
                if (mode == 2) {
                    PhotoBookPageFragment page = cell.pageFragment;
                    int index = (Integer) cell.getTag();
                    BookPage.ImageFrame frame = page.page.imageFrames.get(index);
                    float halfWidth = page.page.getWidth() / 2.0F;
                    float pageHeight = page.page.getHeight();
                    // Same pixel-to-layout scale as mode 1, taken from the width before the
                    // resize.
                    float scale = frame.width / cell.getWidth();
                    float dx = moveX * scale;
                    float dy = scale * moveY;
                    float left = frame.left;
                    float width = frame.width;
                    // The centre from before the resize decides which page's bounds apply, as it
                    // does in mode 1.
                    float centerX = width / 2.0F + left;
                    float top = frame.top;
                    float height = frame.height;
                    // Dragging the left edge right gives a positive dx, which moves left right and
                    // narrows the frame by the same amount. For example, left 100, width 80 and dx
                    // 20 give left 120 and width 60.
                    if (activeHandle == 1) {
                        // left edge
                        float newWidth = width - dx;
                        float minSize = page.minCellSize;
                        // When the cell would get narrower than minCellSize, the width is fixed at
                        // the minimum and left is moved so the right edge stays where it was. For
                        // example, left 100, width 80, min 50 gives left 130.
                        if (newWidth < minSize) {
                            frame.left = width - minSize + left;
                            frame.width = minSize;
                        } else {
                            float newLeft = left + dx;
                            frame.left = newLeft;
                            frame.width = newWidth;
                            // Only the page's left limit is checked, because moving the left edge
                            // cannot push the right edge.
                            if (centerX < halfWidth) {
                                // For example, left 10, width 80 and dx -30 give newLeft -20 and
                                // newWidth 110. The clip makes the width 90 and left 0, so the
                                // right edge stays at 90.
                                if (newLeft < 0.0F) {
                                    // Clipping at 0 makes the frame narrower by the overshoot, so
                                    // the right edge does not move.
                                    frame.width = newWidth + newLeft;
                                    frame.left = 0.0F;
                                }
                            } else {
                                float gutter = page.gutterWidth;
                                float minLeft = halfWidth + gutter;
                                if (newLeft < minLeft) {
                                    frame.width = DownloadAndMeasure.lessTwoPlus(newLeft, halfWidth, gutter, newWidth);
                                    frame.left = minLeft;
                                }
                            }
                        }
                    } else if (activeHandle == 2) {
                        // top edge
                        float newTop = top + dy;
                        // For example, top 30 and dy -50 give newTop -20, so dy becomes -30: the
                        // top goes to 0 and the height grows by 30.
                        if (newTop < 0.0F) {
                            // This caps the upward stretch at the page top, giving a new top of 0
                            // and making the frame taller by the old top.
                            dy = top * -1.0F;
                        } else {
                            float minSize = page.minCellSize;
                            // top + height - minSize is the lowest top that still leaves
                            // minCellSize of height. For example, top 40, height 100 and min 30
                            // give 110, so dy becomes 70.
                            if (newTop > top + height - minSize) {
                                // Here dy becomes the largest downward shift that still leaves the
                                // height at minCellSize.
                                dy = height - minSize;
                            }
                        }
                        // The bottom edge stays put, because the height changes by exactly the
                        // opposite of the top.
                        frame.top = top + dy;
                        frame.height = height - dy;
                    } else if (activeHandle == 3) {
                        // right edge
                        float newWidth = width + dx;
                        float minSize = page.minCellSize;
                        // Unlike the left handle, a width that is too small snaps to minCellSize
                        // and left is unchanged.
                        if (newWidth < minSize) {
                            frame.width = minSize;
                        } else {
                            frame.width = newWidth;
                            float right = newWidth + left;
                            if (centerX < halfWidth) {
                                if (right > halfWidth) {
                                    // The width is trimmed so the right edge sits on the fold. For
                                    // example, halfWidth 500 and left 400 give width 100.
                                    frame.width = halfWidth - left;
                                }
                            } else {
                                // From here on halfWidth holds the full spread width, which is the
                                // right page's outer edge.
                                halfWidth *= 2.0F;
                                if (right > halfWidth) {
                                    frame.width = halfWidth - left;
                                }
                            }
                        }
                    } else if (activeHandle == 4) {
                        // bottom edge
                        float bottom = top + height;
                        // For example, pageHeight 800, top 700, height 80 and dy 50 give a bottom
                        // of 780, so dy is cut to 20.
                        if (bottom + dy > pageHeight) {
                            // Growth is capped so the bottom edge lands exactly on pageHeight.
                            dy = pageHeight - bottom;
                        } else if (dy < 0.0F) {
                            float shrink = Math.abs(dy);
                            // Shrinking is capped so the height never goes below minCellSize.
                            float maxShrink = frame.height - page.minCellSize;
                            if (shrink > maxShrink) {
                                // For example, height 100, minCellSize 30 and dy -90 give dy -70,
                                // leaving a height of 30.
                                dy = maxShrink * -1.0F;
                            }
                        }
                        // Only the height changes, so the top edge stays fixed. A handle value
                        // outside 1 to 4 reaches none of these branches.
                        frame.height += dy;
                    }
                    frame.resized = true;
                    page.pendingAction = 2;
                    page.layoutPage();
                    // The cell's resizing state is cleared only after the relayout that uses the
                    // new frame.
                    cell.resizing = false;
                }

                ((View) sourceView.getParent()).setVisibility(View.VISIBLE);
            }

            //  reset dragLayer drag cells
            if (dragLayer != null) {
                ((PhotoBookDragLayer) dragLayer).dragController.dragCells = new ArrayList<>();
            }

            // The floating image is detached from its container and cleared, so onDrop after this
            // point passes a null drag view.
            if (dragView != null) {
                dragView.container.removeView(dragView);
                dragView = null;
            }
        }
    }

    /**
     * Starts a drag.
     * @param v The view that is being dragged
     * @param source An object representing where the drag originated
     * @param dragInfo The data associated with the object that is being dragged
     * @param dragAction 0 hides the dragged view's parent while a photo is moved
     */
    public void startDrag(View v, PhotoBookPageDragSource source, Object dragInfo, int dragAction) {

        // If the source refuses the drag, no state changes at all: sourceView stays as it was and
        // dragging stays false.
        if (!source.isDragEnabled())
            return;
        
        // sourceView is set before the bitmap is built, so it changes even when the drag is then
        // abandoned for lack of a bitmap.
        sourceView = v;

        // Building a bitmap of a large view can run out of memory. In that case the drag is
        // dropped without crashing the app.
        Bitmap b = null;
        try {
            b = getViewBitmap(v, source);
        } catch (OutOfMemoryError oom) {
            // Failed to create bitmap
            // Don't crash the whole app because user can't drag the object
            // but don't allow the drag to continue
            b = null;
        }

        if (b == null) {
            // Could not create bitmap from view, don't start dragging
            return;
        }

        // Get location
        final int[] loc = location;
        // loc is the shared location array, so this screen position stays there until onDrop
        // reuses the array.
        v.getLocationOnScreen(loc);
        viewX = loc[0];
        viewY = loc[1];

        // Mode 1 drags a snapshot of the view. When dragAction is 0, its parent is hidden so the
        // photo seems to lift off the page.
        if (dragMode == 1) {

            // The snapshot is placed at the view's own screen position, with the whole bitmap as
            // the texture region.
            startDrag(b, loc[0], loc[1], 0, 0, b.getWidth(), b.getHeight(), source, dragInfo, dragAction);

            if (dragAction == 0){
                final ViewParent parent = v.getParent();
                ((View) parent).setVisibility(View.GONE);
            }
        }

        // If dragMode is neither 1 nor 2, no drag view is started and dragging stays false, though
        // the snapshot is still made and then recycled.
        if (dragMode == 2) {
            viewWidth = v.getWidth();
            viewHeight = v.getHeight();

            // The outline bitmap is padded by bubbleRadius on each side. The start position is
            // shifted by the same amount so the outline lines up with the view.
            bubbleRadius = (int) context.getResources().getDimension(R.dimen.bubbleRadius);

            // The snapshot made above is replaced by the outline here, and only the outline is
            // handed to the drag view.
            b = createOutlineBitmap(v.getWidth(), v.getHeight());

            startDrag(b, loc[0] - bubbleRadius, loc[1] - bubbleRadius, 0, 0, b.getWidth(), b.getHeight(), source, dragInfo, dragAction);

            // The parent must be a FrameLayout with at least two children; its second child is
            // hidden while the resize lasts.
            final ViewParent parent = v.getParent();
            ((FrameLayout) parent).getChildAt(1).setVisibility(View.GONE);
        }

        b.recycle();

        }

    /**
     * Factor out common code for creating a drag bitmap from a view
     */
    private Bitmap getViewBitmap(View v, PhotoBookPageDragSource source) {
        // Focus and pressed state are cleared so that they do not show in the snapshot.
        v.clearFocus();
        v.setPressed(false);

        // The view's cache settings are saved so they can be restored after the snapshot.
        final boolean willNotCache = v.willNotCacheDrawing();
        // Caching is forced on, because the snapshot is read from the drawing cache.
        v.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        final int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        // A cache built with a non-transparent background would show through, so it is destroyed
        // and rebuilt with a transparent one.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        // A null cache is logged with a stack trace and makes the caller abandon the drag.
        if (cacheBitmap == null) {
            Log.e(TAG, "failed getViewBitmap(" + v + ")", new RuntimeException());
            return null;
        }

        // The cache bitmap is copied because the cache is destroyed just below.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

        // Restore the view
        v.destroyDrawingCache();
        // The cache flag and background colour are restored so that the view draws as it did
        // before.
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);

        return bitmap;	
    }

    /**
     * Starts a drag.
     *
     * @param b The bitmap to display as the drag image.
     * @param dragLayerX The x position on screen of the left-top of the bitmap.
     * @param dragLayerY The y position on screen of the left-top of the bitmap.
     * @param textureLeft The left of the region in the bitmap to use
     * @param textureTop The top of the region in the bitmap to use
     * @param textureWidth The width of the region in the bitmap to use
     * @param textureHeight The height of the region in the bitmap to use
     *
     * @param source An object representing where the drag originated
     * @param dragInfo The data associated with the object that is being dragged
     * @param dragAction The drag action
     */
    public void startDrag(Bitmap b, int dragLayerX, int dragLayerY, int textureLeft, int textureTop, int textureWidth,
                       int textureHeight, PhotoBookPageDragSource source, Object dragInfo, int dragAction) {

        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        inputMethodManager.hideSoftInputFromWindow(null, 0);
        
        // Collect the drag layer's image cells as drop targets
        if (dragLayer != null) {
            // The drag layer is cast to PhotoBookDragLayer, so any other DragLayer implementation
            // throws here.
            final PhotoBookDragLayer root = (PhotoBookDragLayer) dragLayer;
            int ccount = root.getChildCount();
            // This needs cellIds to have at least as many entries as the layer has children. Each
            // id must resolve to a FrameLayout whose first child is a PhotoBookImageCell,
            // otherwise a cast or null error is thrown.
            for (int l = 0; l < ccount; l++) {

                int cellid = PhotoBookPageFragment.cellIds[l];

                 FrameLayout imageCell = root.findViewById(cellid);

                View v = imageCell.getChildAt(0);
                // Cells go into the layer controller's list, which is the one endDrag later
                // empties.
                root.dragController.dragCells.add((PhotoBookImageCell) v);
            }
        }

        // The touch point relative to the bitmap's top-left corner. It is passed to drop targets
        // so they can place the dropped image.
        offsetX = touchX - dragLayerX;
        // touchX and touchY are not updated in this class, so the caller must set them first. For
        // example, a touch at (250, 400) over a bitmap placed at (200, 350) gives offsets (50,
        // 50).
        offsetY = touchY - dragLayerY;
        dragging = true;
        
        this.dropTarget = source;
        this.dragInfo = dragInfo;

        // vibrate(35) gives a 35 millisecond pulse as the drag begins.
        vibrator.vibrate(35);

        // The drag view gets the same touch-to-bitmap offset in whole pixels, so the image keeps
        // the same spot under the finger.
        dragView = new PhotoBookPageDragView(context, b, (int)touchX - dragLayerX, (int)touchY - dragLayerY, textureLeft, textureTop,
                textureWidth, textureHeight);

        dragView.start(null, (int) touchX, (int) touchY);
    }

    /**
     * Lower bound inclusive, upper bound exclusive. For example, clamp(10, 0, 10) returns 9 and
     * clamp(-3, 0, 10) returns 0.
     */
    public static int clamp(int val, int min, int max) {
        if (val < min) {
            return min;
        } else if (val >= max) {
            return max - 1;
        } else {
            return val;
        }
    }
    
    /**
     * Resolves a drop at screen point (x, y), truncated to ints, against the collected cells and
     * reports the result to the drag source.
     */
    public final boolean onDrop(float x, float y){
        final int[] coord = location;
        final PhotoBookPageDropTarget target = findDropTarget((int)x, (int)y, coord);
        // Returns true whenever a target is under the point, even if that target refuses the drop.
        // The source is told the outcome either way.
        if (target != null) {

            // resetPadding always runs before canDrop, for every target that is hit.
            target.resetPadding(dropTarget, coord[0], coord[1], (int)offsetX, (int)offsetY, dragView, dragInfo);

            // canDrop, onDragDrop and onDropResult all receive the cell-relative point from
            // findDropTarget and the touch-to-bitmap offset from startDrag.
            boolean accepted = target.canDrop(dropTarget, coord[0], coord[1],
                    (int)offsetX, (int)offsetY, dragView, dragInfo);

            if (accepted) {
                target.onDragDrop(dropTarget, coord[0], coord[1], (int) offsetX, (int) offsetY,
                        dragView, dragInfo);

                // The hit cell is cast to View, so every drop target must also be a View.
                dropTarget.onDropResult((View)target, true);
            } else {
                dropTarget.onDropResult((View)target, false);
            }

            return true;
        }
        
        return false;
    }
    
    /**
     * Returns the topmost cell containing the screen point, or null. loc is overwritten with each
     * scanned cell's screen position, so it holds a cell-relative point only when a cell is
     * returned.
     */
    public final PhotoBookPageDropTarget findDropTarget(int x, int y, int[] loc) {
         final Rect r = hitRect;

        final ArrayList<PhotoBookPageDropTarget> dragCells = this.dragCells;

        // Cells are scanned from last to first, so where cells overlap, the one added last wins.
        for (int i = dragCells.size()-1; i >= 0; i--) {
            final PhotoBookPageDropTarget cell  = dragCells.get(i);
            cell.getHitRect(r);
            cell.getLocationOnScreen(loc);
            // The hit rect is in parent coordinates. Shifting it by the difference between the
            // screen position and the view position puts it in screen coordinates.
            r.offset(loc[0] - cell.getLeft(), loc[1] - cell.getTop());
            // For example, a cell at left 20 in its parent and at screen x 120 has its rect
            // shifted right by 100.
            if (r.contains(x,  y)) {
                // On a hit, loc is overwritten with the point relative to the cell's top-left
                // corner.
                loc[0] = x - loc[0];
                // For example, a touch at (300, 500) on a cell whose screen corner is (250, 420)
                // leaves loc holding (50, 80).
                loc[1] = y - loc[1];
                return cell;
            }
        }

        return null;
    }

    /**
     * Marker type with no methods. This class casts any DragLayer to PhotoBookDragLayer before
     * using it.
     */
    public interface DragLayer{
    }

    /**
     * Draws a rectangle outline the size of the view, with a circle at the middle of each edge.
     * The padding lets those circles fit inside the bitmap.
     */
    public Bitmap createOutlineBitmap(int width, int height) {

        // Read from resources again, so the padding matches the offset that startDrag subtracts.
        bubbleRadius = (int) context.getResources().getDimension(R.dimen.bubbleRadius);
        // Padding by bubbleRadius on every side leaves room for the edge circles. For example, a
        // 100×60 view with a radius of 10 gives a 120×80 bitmap.
        Bitmap bmp = Bitmap.createBitmap(width + (bubbleRadius * 2), height + (bubbleRadius * 2), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        // The Paint keeps its default fill style, so the circles are drawn filled while the lines
        // use the stroke width.
        Paint myPaint = new Paint();

        myPaint.setColor(Color.parseColor("#ffffcc00"));

        myPaint.setStrokeWidth(AppUtils.dipToPx(context, 2.0F));

        // Four segments, given as pairs of points, make up the rectangle outline inset by
        // bubbleRadius.
        float[] dragStarburst = new float[]{bubbleRadius, bubbleRadius,  bubbleRadius + width, bubbleRadius,
                bubbleRadius + width, bubbleRadius, bubbleRadius + width, bubbleRadius + height,
                bubbleRadius + width, bubbleRadius + height, bubbleRadius, bubbleRadius + height,
                bubbleRadius, bubbleRadius + height, bubbleRadius, bubbleRadius};

        // drawLines reads the array four values at a time, each group being one segment from (x0,
        // y0) to (x1, y1).
        canvas.drawLines(dragStarburst, myPaint);

        //  bubbles
        canvas.drawCircle(bubbleRadius + width/2, bubbleRadius, bubbleRadius , myPaint);

        // width/2 and height/2 are integer divisions, so on odd sizes the circles sit half a pixel
        // toward the top-left.
        canvas.drawCircle(bubbleRadius + width, bubbleRadius + height/2, bubbleRadius , myPaint);

        canvas.drawCircle(bubbleRadius + width/2, bubbleRadius + height, bubbleRadius, myPaint);

        canvas.drawCircle(bubbleRadius, bubbleRadius + height/2, bubbleRadius, myPaint);

        return bmp;
    }



}
