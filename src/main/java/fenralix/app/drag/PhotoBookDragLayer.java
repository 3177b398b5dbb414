/*
 * Routes a photo book page's touches between the ViewPager, the cells and
 * PhotoBookPageDragController. dispatchTouchEvent sees every event first and keeps the pager from
 * intercepting when the finger is on a cell in mode 1 or 2. onInterceptTouchEvent records each
 * down and takes the gesture once the controller is dragging. onTouchEvent then moves the drag
 * view, sends enter, over and exit calls to drop targets, and ends the drag on up or cancel.
 * setDragController must run before any touch or key event arrives, since these methods use the
 * controller without a null check.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import app.background.PhotoBookPageFragment;

import dragdrop.PhotoBookPageDropTarget;

/**
 * The drag layer of a photo book page (app.background.PhotoBookPageFragment): each child is one
 * cell row of the page layout. While PhotoBookPageDragController drags a cell it takes the whole gesture,
 * moves the floating view and tells the cells under the finger; otherwise it only keeps the
 * ViewPager from taking swipes that start on a cell being edited.
 */
public class PhotoBookDragLayer extends FrameLayout implements PhotoBookPageDragController.DragLayer {

    public PhotoBookPageDragController dragController;
    public ViewPager pager;
    /**
     * Reused for every hit test in dispatchTouchEvent.
     */
    public Rect cellRect = new Rect();

    public PhotoBookDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(PhotoBookPageDragController controller) {
        dragController = controller;
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While dragging, key events are consumed here and never reach the children.
        return dragController.dragging || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pager != null) {
            // Checks no more cells than both the child count and PhotoBookPageFragment.cellIds
            // allow.
            int count = Math.min(getChildCount(), PhotoBookPageFragment.cellIds.length);
            for (int i = 0; i < count; i++) {
                FrameLayout cellFrame = findViewById(PhotoBookPageFragment.cellIds[i]);
                // Frames that are missing, or whose first child is not a PhotoBookImageCell, are
                // skipped.
                if (cellFrame == null || !(cellFrame.getChildAt(0) instanceof PhotoBookImageCell)) {
                    continue;
                }
                PhotoBookImageCell cell = (PhotoBookImageCell) cellFrame.getChildAt(0);
                cell.getGlobalVisibleRect(cellRect);
                // Cells in mode 0 never block the pager; the first hit ends the search.
                if (cell.cellMode != 0 && cellRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    pager.requestDisallowInterceptTouchEvent(true);
                    break;
                }
            }
        }
        // The event is always dispatched as usual; the check only decides whether the pager may
        // intercept.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        PhotoBookPageDragController controller = dragController;
        int action = ev.getAction();
        // Metrics are refreshed on each down, so the clamping below follows the current display
        // size.
        if (action == MotionEvent.ACTION_DOWN) {
            ((WindowManager) controller.context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(controller.metrics);
        }
        // Raw coordinates are clamped to the display, e.g. a raw x of -5 becomes 0.
        int screenX = PhotoBookPageDragController.clamp((int) ev.getRawX(), 0, controller.metrics.widthPixels);
        int screenY = PhotoBookPageDragController.clamp((int) ev.getRawY(), 0, controller.metrics.heightPixels);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                controller.touchX = screenX;
                controller.touchY = screenY;
                // Each gesture starts with no target, so the first move over a cell sends
                // onDragEnter rather than onDragOver.
                controller.currentTarget = null;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On up or cancel, a running drag is dropped at the finger before endDrag; endDrag
                // runs even when no drag is running.
                if (controller.dragging) {
                    controller.onDrop(screenX, screenY);
                }
                controller.endDrag(screenX, screenY);
                break;
        }
        // Once dragging, true takes the rest of the gesture from the children, and later events
        // arrive at onTouchEvent.
        return controller.dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        PhotoBookPageDragController controller = dragController;
        // Outside a drag the event is left to the parents.
        if (!controller.dragging) {
            return false;
        }
        int screenX = PhotoBookPageDragController.clamp((int) ev.getRawX(), 0, controller.metrics.widthPixels);
        int screenY = PhotoBookPageDragController.clamp((int) ev.getRawY(), 0, controller.metrics.heightPixels);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                controller.touchX = screenX;
                controller.touchY = screenY;
                break;
            case MotionEvent.ACTION_MOVE: {
                if (controller.dragView != null) {
                    controller.dragView.move(screenX, screenY);
                }
                int[] coordinates = controller.location;
                PhotoBookPageDropTarget target = controller.findDropTarget(screenX, screenY, coordinates);
                PhotoBookPageDropTarget last = controller.currentTarget;
                // The same target as on the last move gets onDragOver; a new target makes the old
                // one exit and the new one enter; no target makes the old one exit.
                if (target != null) {
                    if (last == target) {
                        target.onDragOver(controller.dropTarget, coordinates[0], coordinates[1],
                                (int) controller.offsetX, (int) controller.offsetY,
                                controller.dragView, controller.dragInfo);
                    } else {
                        if (last != null) {
                            last.onDragExit(controller.dropTarget, coordinates[0], coordinates[1],
                                    (int) controller.offsetX, (int) controller.offsetY,
                                    controller.dragView, controller.dragInfo);
                        }
                        target.onDragEnter(controller.dropTarget, coordinates[0], coordinates[1],
                                (int) controller.offsetX, (int) controller.offsetY,
                                controller.dragView, controller.dragInfo);
                    }
                } else if (last != null) {
                    last.onDragExit(controller.dropTarget, coordinates[0], coordinates[1],
                            (int) controller.offsetX, (int) controller.offsetY,
                            controller.dragView, controller.dragInfo);
                }
                // Kept so the next move can tell over from enter.
                controller.currentTarget = target;
                break;
            }
            case MotionEvent.ACTION_UP:
                if (controller.dragging) {
                    controller.onDrop(screenX, screenY);
                }
                controller.endDrag(screenX, screenY);
                break;
            // Unlike ACTION_UP, a cancel here ends the drag without onDrop.
            case MotionEvent.ACTION_CANCEL:
                controller.endDrag(screenX, screenY);
                break;
        }
        return true;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return false;
    }
}
