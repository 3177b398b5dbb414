/*
 * Drives a touch drag of an image cell on a two-page spread, either moving the cell or resizing
 * one of its edges, and writes the result into the page's frame data. A drag starts in
 * startDragFromView, which snapshots the view or draws a resize outline, records its screen
 * position and hands off to startDrag, which fills the drop-target list from the drag layer and
 * shows the floating drag image. While the finger moves, onDragMove hit-tests that list through
 * findDropTargetAt. endDrag converts the finger displacement into page units, keeps the frame
 * inside its page, lays the page out again and removes the drag image and target list.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.render.AppUtils;

import java.util.ArrayList;

import fenralix.app.R;

import fenralix.app.dravelin.DraveLinPageFragment;
import fenralix.app.dravelin.PageXmlEditor;

import dragdrop.DraveLinDropTarget;
import dragdrop.DraveLinDragView;
import dragdrop.DraveLinDragSource;

/**
 * DragController
 * drag and drop functionality for image cells
 */
public class DragController {

    // Interface implemented by implementors of drag layer containing drop targets.
    public interface DragLayer {
    }

    public Context context;
    public Vibrator vibrator;
    public View dragSource;
    public DraveLinDragView dragImage;
    public DragLayer dragLayer;
    public InputMethodManager inputMethodManager;
    public boolean isDragging;
    public float pivotX;
    public float pivotY;
    public Object dragObject;
    public DraveLinDragSource dragCallback;
    /**
     * Starts at 10 but is reloaded from the bubbleRadius dimension whenever an outline is drawn;
     * it is also the margin by which the outline bitmap is shifted up and left of the view.
     */
    public int bubbleRadius;
    /**
     * The cell whose frame endDrag edits; it must be set before a move or resize drag ends,
     * because endDrag reads its page fragment and tag without a null check.
     */
    public DraveLinImageCell activeCell = null;
    /**
     * 1 means the drag moves the cell and 2 means it resizes it; for any other value
     * startDragFromView starts no drag.
     */
    public int dragMode = 0;
    /**
     * Which edge a resize drags: 1 left, 2 top, 3 right, 4 bottom.
     */
    public int resizeEdge = 0;
    public int dragViewWidth = 0;
    public int dragViewHeight = 0;

    public Rect hitRect = new Rect();
    public float lastTouchX;
    public float lastTouchY;
    public float touchOffsetX;
    public float touchOffsetY;
    public float dragOffsetX;
    public float dragOffsetY;

    /**
     * Screen position of the dragged view when the drag began; endDrag measures the finger's
     * displacement from here.
     */
    public float viewScreenX;
    public float viewScreenY;
    /**
     * Shared scratch array: findDropTargetAt overwrites it during onDragMove, and
     * startDragFromView uses it for the view's screen position.
     */
    public final int[] screenLocation = new int[2];
    public DisplayMetrics displayMetrics = new DisplayMetrics();

    public DraveLinDropTarget currentTarget;
    /**
     * Refilled by startDrag at the start of every drag and swapped for an empty list by endDrag.
     */
    public ArrayList<DraveLinDropTarget> dropTargets = new ArrayList<DraveLinDropTarget>();

    public DragController(Context context) {
        pivotX = 0.0f;
        pivotY = 0.0f;
        this.bubbleRadius = 10;
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService("vibrator");
    }

    /**
     * The upper bound is exclusive: clamp(12, 0, 10) returns 9, clamp(-3, 0, 10) returns 0, and
     * clamp(5, 0, 10) returns 5.
     */
    public static int clamp(int x, int min, int max) {
        if (x < min) return min;
        if (x >= max) return max-1;
        return x;
    }

    /**
     * On drag move...
     */
    public final boolean onDragMove(float x, float y) {

        int[] refTag = this.screenLocation;
        // When a target is hit, refTag now holds the touch point relative to that target's
        // top-left corner rather than a screen position.
        DraveLinDropTarget mostIntersectedTarget = this.findDropTargetAt((int)x, (int)y, refTag);
        if (mostIntersectedTarget != null)
        {
            // The target is always notified first, then asked whether it accepts; only an accepted
            // target gets onDragEntered, and the callback learns through the boolean whether the
            // target was accepted.
            mostIntersectedTarget.onDragEnded(this.dragCallback, refTag[0], refTag[1], (int)dragOffsetX, (int)dragOffsetY, this.dragImage, dragObject);
            if (mostIntersectedTarget.onDropAccepted(this.dragCallback, refTag[0], refTag[1], (int)dragOffsetX, (int)dragOffsetY, this.dragImage, dragObject))
            {
                //draw target
                mostIntersectedTarget.onDragEntered(this.dragCallback, refTag[0], refTag[1], (int)dragOffsetX, (int)dragOffsetY, this.dragImage, dragObject);
                this.dragCallback.onTargetSelected((View)mostIntersectedTarget, true);
                return true;
            }
            this.dragCallback.onTargetSelected((View)mostIntersectedTarget, false);
            // Any hit counts as handled, so true is returned whether or not the target accepted;
            // false means the finger is over no target.
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * End the current drag.
     * @param screenX screen x position of touch
     * @param screenY screen y position of touch
     */
    public final void endDrag(int screenX, int screenY) {
        // The flag makes a second endDrag call a no-op, so cleanup runs once per drag.
        if(isDragging) {
            isDragging = false;
            if (dragSource != null) {
                // Finger displacement in screen pixels: the end point minus the view's starting
                // screen position plus touchOffsetX.
                float dx = (screenX - (touchOffsetX + viewScreenX));
                float dy = (screenY - (touchOffsetY + viewScreenY));
                DraveLinImageCell cell = activeCell;
                int mode = dragMode;
                int edge = resizeEdge;
                if (mode == 1) {
                    // move the cell, keeping it inside the page it is on
                    DraveLinPageFragment fragment = cell.pageFragment;
                    // The cell's tag must be an Integer index into pageData.imageFrames, or this
                    // unboxing fails.
                    int index = (Integer) cell.getTag();
                    PageXmlEditor.ShapeFrame frame = fragment.pageData.imageFrames.get(index);
                    float pageWidth = fragment.pageData.getPageWidth();
                    float pageHeight = fragment.pageData.getPageHeight();
                    // Converts screen pixels into page units, e.g. a frame 300 units wide shown in
                    // a 150-pixel cell gives scale 2, so a 20-pixel drag moves the frame 40 units.
                    float scale = frame.width / cell.getWidth();
                    float left = frame.left;
                    float width = frame.width;
                    float top = frame.top;
                    float height = frame.height;
                    float newLeft = left + dx * scale;
                    frame.left = newLeft;
                    float newTop = top + scale * dy;
                    frame.top = newTop;
                    float currentTop;
                    // The page is chosen by the frame's centre before the move: a centre left of
                    // pageWidth keeps the frame on the left page, bounded by 0 and pageWidth;
                    // otherwise it is bounded by pageWidth plus the gutter and twice pageWidth.
                    if (width / 2.0F + left < pageWidth) {
                        // left page
                        if (newLeft < 0.0F) {
                            frame.left = 0.0F;
                        }
                        if (newTop < 0.0F) {
                            frame.top = 0.0F;
                        }
                        float clampedLeft = frame.left;
                        float right = width + clampedLeft;
                        // Pushes the frame back by its overshoot so the right edge sits on the
                        // page edge, e.g. left 450, width 100, pageWidth 500 gives left 400.
                        if (right > pageWidth) {
                            frame.left = clampedLeft - (right - pageWidth);
                        }
                        currentTop = frame.top;
                        if (currentTop + height > pageHeight) {
                            frame.top = com.google.firebase.LayoutHelpers.keepInside(height, currentTop, pageHeight, currentTop);
                        }
                    } else {
                        // right page
                        float rightPageLeft = fragment.gutterWidth + pageWidth;
                        if (newLeft < rightPageLeft) {
                            frame.left = rightPageLeft;
                        }
                        if (newTop < 0.0F) {
                            frame.top = 0.0F;
                        }
                        float clampedLeft = frame.left;
                        float right = width + clampedLeft;
                        float spreadWidth = pageWidth * 2.0F;
                        if (right > spreadWidth) {
                            frame.left = clampedLeft - (right - spreadWidth);
                        }
                        currentTop = frame.top;
                        if (currentTop + height > pageHeight) {
                            frame.top = com.google.firebase.LayoutHelpers.keepInside(height, currentTop, pageHeight, currentTop);
                        }
                    }
                    // pendingTagState must be set before layoutPage so the page rebuilds with the
                    // edited frame.
                    fragment.pendingTagState = 2;
                    // Rebuilds the page from the edited frame; until this runs the cell still
                    // shows its old position.
                    fragment.layoutPage();
                }
                if (mode == 2) {
                    // resize the cell by the dragged edge
                    DraveLinPageFragment fragment = cell.pageFragment;
                    int index = (Integer) cell.getTag();
                    PageXmlEditor.ShapeFrame frame = fragment.pageData.imageFrames.get(index);
                    float pageWidth = fragment.pageData.getPageWidth();
                    float pageHeight = fragment.pageData.getPageHeight();
                    // Same screen-to-page scale as the move case, applied to both axes.
                    float scale = frame.width / cell.getWidth();
                    float deltaX = dx * scale;
                    float deltaY = scale * dy;
                    float left = frame.left;
                    float width = frame.width;
                    float centerX = width / 2.0F + left;
                    float top = frame.top;
                    float height = frame.height;
                    float minSize;
                    if (edge == 1) {
                        // left edge
                        float newWidth = width - deltaX;
                        minSize = fragment.minCellSize;
                        // When the drag would leave the frame narrower than minCellSize, the else
                        // branch snaps the width to the minimum and keeps the right edge fixed,
                        // e.g. left 50, width 100, min 40 gives left 110, width 40, still ending
                        // at 150.
                        if (!(newWidth < minSize)) {
                            float newLeft = left + deltaX;
                            frame.left = newLeft;
                            frame.width = newWidth;
                            if (centerX < pageWidth) {
                                if (newLeft < 0.0F) {
                                    // newLeft is negative here, so the width shrinks by the
                                    // overshoot and the right edge stays put, e.g. left 10, width
                                    // 100, deltaX -30 gives width 110 at left 0.
                                    frame.width = newWidth + newLeft;
                                    frame.left = 0.0F;
                                }
                            } else {
                                float gutter = fragment.gutterWidth;
                                float rightPageLeft = pageWidth + gutter;
                                if (newLeft < rightPageLeft) {
                                    frame.width = DownloadAndMeasure.lessTwoPlus(newLeft, pageWidth, gutter, newWidth);
                                    frame.left = rightPageLeft;
                                }
                            }
                        } else {
                            frame.left = width - minSize + left;
                            frame.width = minSize;
                        }
                    } else if (edge == 2) {
                        // top edge
                        float newTop = top + deltaY;
                        // Dragging above the page makes the top land at 0 and the height grow by
                        // the old top; dragging past the minimum makes the height exactly
                        // minCellSize; the bottom edge never moves.
                        if (newTop < 0.0F) {
                            deltaY = top * -1.0F;
                        } else {
                            float minHeight = fragment.minCellSize;
                            if (newTop > top + height - minHeight) {
                                deltaY = height - minHeight;
                            }
                        }
                        frame.top = top + deltaY;
                        frame.height = height - deltaY;
                    } else if (edge == 3) {
                        // right edge
                        float newWidth = width + deltaX;
                        minSize = fragment.minCellSize;
                        // The left edge stays fixed here; width is limited below by minCellSize
                        // and above so the right edge does not cross pageWidth on the left page or
                        // twice pageWidth on the right page.
                        if (!(newWidth < minSize)) {
                            frame.width = newWidth;
                            float right = newWidth + left;
                            if (centerX < pageWidth) {
                                if (right > pageWidth) {
                                    frame.width = pageWidth - left;
                                }
                            } else {
                                // pageWidth is reused as the right bound of the spread from here
                                // on.
                                pageWidth *= 2.0F;
                                if (right > pageWidth) {
                                    frame.width = pageWidth - left;
                                }
                            }
                        } else {
                            frame.width = minSize;
                        }
                    } else if (edge == 4) {
                        // bottom edge
                        float bottom = top + height;
                        // Growth is cut so the bottom lands on pageHeight; shrinking is limited to
                        // height minus minCellSize, so the height never drops below the minimum
                        // through this branch.
                        if (bottom + deltaY > pageHeight) {
                            deltaY = pageHeight - bottom;
                        } else if (deltaY < 0.0F) {
                            float shrink = Math.abs(deltaY);
                            float maxShrink = frame.height - fragment.minCellSize;
                            if (shrink > maxShrink) {
                                deltaY = maxShrink * -1.0F;
                            }
                        }
                        frame.height += deltaY;
                    }
                    fragment.pendingTagState = 2;
                    fragment.layoutPage();
                    // Cleared only after layoutPage has run with the resized frame.
                    cell.resizing = false;
                }
                ((View)(dragSource.getParent())).setVisibility(View.VISIBLE);
                if (mode == 2) {
                    ((FrameLayout)(dragSource.getParent())).getChildAt(2).setVisibility(View.VISIBLE);
                }
            }

            if (dragLayer != null) {
                DraveLinDragLayer dragLayer = (DraveLinDragLayer)(this.dragLayer);
                // A new empty list, rather than clearing, leaves the next startDrag to fill it
                // afresh.
                dragLayer.dragController.dropTargets = new ArrayList<DraveLinDropTarget>();
            }
            if (dragImage != null) {
                // The floating image is removed from its window so nothing of the drag stays on
                // screen.
                dragImage.viewManager.removeView(dragImage);
                dragImage = null;
            }
        }
    }

    /**
     * Start dragging a view.
     */
    public void startDrag(Bitmap bitmap, int regionX, int regionY, int bitmapOffsetX, int bitmapOffsetY, int bitmapWidth, int bitmapHeight, DraveLinDragSource callback, Object dragObject, int dragAction) {
        if (this.inputMethodManager == null) {
            this.inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // The soft keyboard is asked to hide before the drag image appears.
        inputMethodManager.hideSoftInputFromWindow(null, 0);
        if (dragLayer != null) {
            DraveLinDragLayer dragLayer = (DraveLinDragLayer)(this.dragLayer);
            int numImageCells = dragLayer.getChildCount();
            // Assumes every child of the drag layer has a matching entry in imageCellIds and a
            // FrameLayout holding a DraveLinImageCell at child 0; more children than ids throws.
            for (int j = 0; j < numImageCells; j++) {
                // Each child index is matched to imageCellIds in order, so every cell becomes a
                // drop target, in child order; findDropTargetAt later checks them from the last
                // backwards.
                int cellId = DraveLinPageFragment.imageCellIds[j];
                FrameLayout frameLayout = (FrameLayout)(dragLayer.findViewById(cellId));
                DraveLinImageCell cell = (DraveLinImageCell)frameLayout.getChildAt(0);
                ((dragLayer).dragController.dropTargets).add(cell);
            }
        }

        // Touch point relative to the drag bitmap's top-left, e.g. lastTouchX 300 and regionX 260
        // give 40; onDragMove passes these offsets to each target.
        dragOffsetX = lastTouchX - regionX;
        dragOffsetY = lastTouchY - regionY;
        isDragging = true;
        this.dragCallback = callback;
        this.dragObject = dragObject;
        // A 35 ms buzz signals that the drag has begun.
        vibrator.vibrate(35);
        dragImage = new DraveLinDragView(context, bitmap, (int)lastTouchX - regionX, (int)lastTouchY - regionY, bitmapOffsetX, bitmapOffsetY, bitmapWidth, bitmapHeight);
        dragImage.start(null, (int) lastTouchX,(int) lastTouchY);
    }

    public void startDragFromView(View view, DraveLinDragSource callback, Object dragObject, int dragAction) {

        // Views whose callback refuses drops never start a drag, so no state is changed.
        if (!callback.acceptsDrop()) {
            return;
        }

        dragSource = view;
        Bitmap b= null;
        try {
            // getViewBitmap
            view.clearFocus();
            view.setPressed(false);
            // Caching is forced on and the cache background made transparent so the snapshot has
            // no fill; a cache built with a non-zero background colour is destroyed first so it is
            // rebuilt with the new one.
            boolean willNotCache = view.willNotCacheDrawing();
            view.setWillNotCacheDrawing(false);
            int color = view.getDrawingCacheBackgroundColor();
            view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
            if (color != 0) {
                view.destroyDrawingCache();
            }
            view.buildDrawingCache();
            Bitmap cacheBitmap = view.getDrawingCache();
            if (cacheBitmap == null) {
                Log.e("DragController", "failed getViewBitmap(" + view + ")", new RuntimeException());
                b = null;
            }
            else {
                // The cache is copied so it can be destroyed and the view's caching flags restored
                // right away.
                b = Bitmap.createBitmap(cacheBitmap);
                view.destroyDrawingCache();
                view.setWillNotCacheDrawing(willNotCache);
                view.setDrawingCacheBackgroundColor(color);
            }
        }
        catch (OutOfMemoryError e) {
            // Running out of memory while snapshotting simply cancels the drag.
            b = null;
        }
        if (b == null) {
            return;
        }

        int[] loc = this.screenLocation;
        view.getLocationOnScreen(loc);
        // Kept for endDrag, which subtracts this starting position from the final touch point.
        this.viewScreenX = (float)loc[0];
        this.viewScreenY = (float)loc[1];

        if (this.dragMode == 1) {
            this.startDrag(b, loc[0], loc[1], 0, 0, b.getWidth(), b.getHeight(), callback, dragObject, dragAction);
            // A dragAction of 0 hides the cell's container while its image follows the finger.
            if (dragAction == 0) {
                ((View)view.getParent()).setVisibility(View.GONE);
            }
        }
        else if (this.dragMode == 2) {
            dragViewWidth = view.getWidth();
            dragViewHeight = view.getHeight();
            // The outline replaces the snapshot: it is larger than the view by bubbleRadius on
            // every side, so the region is shifted up and left by that amount to line the outline
            // up over the view.
            this.bubbleRadius = (int) this.context.getResources().getDimension(R.dimen.bubbleRadius);
            b = this.createOutlineBitmap(view.getWidth(), view.getHeight());
            int outlineBitmapOffsetx = this.bubbleRadius;
            this.startDrag(b, loc[0] -outlineBitmapOffsetx,loc[1] - outlineBitmapOffsetx, 0, 0, b.getWidth(), b.getHeight(), callback, dragObject, dragAction);
            ((FrameLayout)(view.getParent())).getChildAt(2).setVisibility(View.GONE);
        }
        // Recycled right after the drag starts, which assumes DraveLinDragView does not draw from
        // this bitmap later.
        b.recycle();
    }

    public Bitmap createOutlineBitmap(int viewWidth, int viewHeight) {
        // Integer halves mark the midpoint of each side, where a handle circle is drawn.
        int halfViewWidth = viewWidth / 2;
        int halfViewHeight = viewHeight / 2;

        this.bubbleRadius = (int) this.context.getResources().getDimension(R.dimen.bubbleRadius);

        // E.g. a 200 by 100 view with radius 10 gives a 220 by 120 bitmap, leaving room for the
        // circles that stick out past the rectangle.
        Bitmap b = Bitmap.createBitmap(viewWidth + this.bubbleRadius * 2, viewHeight + this.bubbleRadius * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffcc00"));
        paint.setStrokeWidth(AppUtils.dipToPx(this.context, 2.0F));

        // Four segments as start and end pairs trace the view's rectangle, offset by bubbleRadius:
        // for 200 by 100 with radius 10, the corners are (10,10), (210,10), (210,110) and
        // (10,110).
        float[] points = new float[]{
                this.bubbleRadius, this.bubbleRadius,
                this.bubbleRadius + viewWidth, this.bubbleRadius,
                this.bubbleRadius + viewWidth, this.bubbleRadius,
                this.bubbleRadius + viewWidth, this.bubbleRadius + viewHeight,
                this.bubbleRadius + viewWidth, this.bubbleRadius + viewHeight,
                this.bubbleRadius, this.bubbleRadius + viewHeight,
                this.bubbleRadius, this.bubbleRadius + viewHeight,
                this.bubbleRadius, this.bubbleRadius};
        // The same paint draws the circles, so with Paint's default fill style they are solid
        // discs in the outline colour.
        c.drawLines(points, paint);

        // top circle
        c.drawCircle(this.bubbleRadius + halfViewWidth, this.bubbleRadius, this.bubbleRadius, paint);
        // right circle
        c.drawCircle(viewWidth + this.bubbleRadius, this.bubbleRadius + halfViewHeight, this.bubbleRadius, paint);
        // bottom circle
        c.drawCircle(this.bubbleRadius + halfViewWidth, viewHeight + this.bubbleRadius, this.bubbleRadius, paint);
        // left circle
        c.drawCircle(this.bubbleRadius, this.bubbleRadius + halfViewHeight, this.bubbleRadius, paint);

        // The caller owns the returned bitmap; startDragFromView recycles it once the drag has
        // started.
        return b;
    }

    /**
     * return most intersected drop target
     * int[] left, return result target coords
     */
    public final DraveLinDropTarget findDropTargetAt(int x, int y, int[] coords) {
        Rect r = this.hitRect;
        ArrayList<DraveLinDropTarget> dropTargets = this.dropTargets;
        // Walks from the last target to the first, so where targets overlap the one added later
        // wins.
        int i = dropTargets.size() - 1;
        while (i >= 0) {
            DraveLinDropTarget target = dropTargets.get(i);
            target.getHitRect(r);
            target.getLocationOnScreen(coords);
            // getHitRect is in parent coordinates, so shifting by the screen position minus left
            // and top gives a screen rectangle comparable with the raw touch point.
            r.offset(coords[0] - target.getLeft(), coords[1] - target.getTop());
            if (r.contains(x, y)) {
                // Turns coords into the touch point relative to the target, e.g. a touch at (500,
                // 300) on a target at screen (420, 250) gives (80, 50).
                coords[0] = x - coords[0];
                coords[1] = y - coords[1];
                return target;
            }
            i--;
        }
        // With no hit, coords holds the last checked target's screen position, or is untouched if
        // the list is empty.
        return null;
    }

    /** Drag state the drag layer keeps here between touch events. */
    public float lastDeltaX;
    public float lastDeltaY;
}
