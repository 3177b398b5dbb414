/*
 * Hosts drag-and-drop for an output page and mirrors the touch routing of the case drag layer. It
 * feeds clamped screen positions to an OutputDragController and fires enter, over and exit on
 * OutputDropTarget instances while isDragging is true. On release it calls onDragMove and then
 * endDrag. Before normal dispatch it also checks whether the touch falls on a selected
 * OutputImageCell and, if so, stops the ViewPager from intercepting the gesture, so a swipe over a
 * selected cell does not flip the page. Moves here do not reposition a floating view, and each
 * touch step is logged through CouponTouchUtils.
 */
package fenralix.app.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import app.network.CouponTouchUtils;

import java.util.Objects;

import dragdrop.OutputDropTarget;
import fenralix.app.output.OutputPageFragment;

public class OutputDragLayer extends FrameLayout implements
        OutputDragController.OutputDragLayer2 {

    /**
     * Must be set through setDragController before input arrives; the key and touch handlers
     * dereference it.
     */
    public OutputDragController dragController;
    /**
     * Optional. When null, dispatchTouchEvent skips the selected-cell check and dispatches as
     * usual.
     */
    public ViewPager pager;

    public OutputDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes all key events during a drag so they do not reach the page content.
        return dragController.isDragging || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        OutputDragController controller = dragController;
        Objects.requireNonNull(controller);
        int action = ev.getAction();
        // Display metrics are refreshed only when a gesture starts, so the clamping bounds stay
        // fixed until the next down.
        if (action == MotionEvent.ACTION_DOWN) {
            ((WindowManager) controller.context.getSystemService("window"))
                    .getDefaultDisplay().getMetrics(controller.displayMetrics);
        }
        // Clamping keeps positions within 0 and the display width and height before they reach the
        // controller or the hit test.
        int screenX = OutputDragController.clamp((int) ev.getRawX(), 0,
                controller.displayMetrics.widthPixels);
        int screenY = OutputDragController.clamp((int) ev.getRawY(), 0,
                controller.displayMetrics.heightPixels);
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            CouponTouchUtils.logTouchCoordinates(ev, new StringBuilder(
                    "OutputDragController onInterceptTouchEvent ACTION_DOWN: x="),
                    ",y=", "InstaBookDragController");
            controller.lastTouchX = screenX;
            controller.lastTouchY = screenY;
            // Resetting the last target here makes the first tracked move of a drag call
            // onDragEnter.
            controller.lastDropTarget = null;
            break;
        // Moves seen by the interceptor are only logged; target tracking happens in onTouchEvent
        // once isDragging is true.
        case MotionEvent.ACTION_MOVE:
            CouponTouchUtils.logTouchCoordinates(ev, new StringBuilder(
                    "OutputDragController onInterceptTouchEvent ACTION_MOVE: x="),
                    ",y=", "InstaBookDragController");
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            CouponTouchUtils.logTouchCoordinates(ev, new StringBuilder(
                    "OutputDragController onInterceptTouchEvent ACTION_UP: x="),
                    ",y=", "InstaBookDragController");
            if (controller.isDragging) {
                // The final clamped position goes to onDragMove before endDrag receives the same
                // point. endDrag runs even when no drag was active, which resets the controller
                // after ordinary taps.
                controller.onDragMove(screenX, screenY);
            }
            controller.endDrag(screenX, screenY);
            break;
        }
        // Intercepting only while dragging leaves normal taps and swipes to the children and the
        // pager.
        return controller.isDragging;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        Objects.requireNonNull(dragController);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        OutputDragController controller = dragController;
        if (!controller.isDragging) {
            // With no active drag the layer declines the event so it continues to other handlers.
            return false;
        }
        int action = ev.getAction();
        int screenX = OutputDragController.clamp((int) ev.getRawX(), 0,
                controller.displayMetrics.widthPixels);
        int screenY = OutputDragController.clamp((int) ev.getRawY(), 0,
                controller.displayMetrics.heightPixels);
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            CouponTouchUtils.logTouchCoordinates(ev, new StringBuilder(
                    "OutputDragController onTouchEvent ACTION_DOWN: x="),
                    ",y=", "InstaBookDragController");
            controller.lastTouchX = screenX;
            controller.lastTouchY = screenY;
            break;
        case MotionEvent.ACTION_MOVE: {
            CouponTouchUtils.logTouchCoordinates(ev, new StringBuilder(
                    "OutputDragController onTouchEvent ACTION_MOVE: x="),
                    ",y=", "InstaBookDragController");
            // findDropTargetAt writes into the controller's shared screenLocation array, whose two
            // entries are then passed as x and y to every target callback.
            int[] coordinates = controller.screenLocation;
            OutputDropTarget dropTarget = controller.findDropTargetAt(screenX,
                    screenY, coordinates);
            OutputDropTarget lastTarget = controller.lastDropTarget;
            if (dropTarget != null) {
                // The same target as before gets onDragOver. A change of target sends onDragExit
                // to the old one first and then onDragEnter to the new one.
                if (lastTarget == dropTarget) {
                    dropTarget.onDragOver(controller.dragLayerHost,
                            coordinates[0], coordinates[1],
                            (int) controller.dragOffsetX,
                            (int) controller.dragOffsetY,
                            controller.dragView, controller.dragObject);
                } else {
                    if (lastTarget != null) {
                        lastTarget.onDragExit(controller.dragLayerHost,
                                coordinates[0], coordinates[1],
                                (int) controller.dragOffsetX,
                                (int) controller.dragOffsetY,
                                controller.dragView, controller.dragObject);
                    }
                    dropTarget.onDragEnter(controller.dragLayerHost,
                            coordinates[0], coordinates[1],
                            (int) controller.dragOffsetX,
                            (int) controller.dragOffsetY,
                            controller.dragView, controller.dragObject);
                }
            } else if (lastTarget != null) {
                lastTarget.onDragExit(controller.dragLayerHost, coordinates[0],
                        coordinates[1], (int) controller.dragOffsetX,
                        (int) controller.dragOffsetY, controller.dragView,
                        controller.dragObject);
            }
            // Stored even when null, so leaving all targets fires onDragExit once and not on every
            // move.
            controller.lastDropTarget = dropTarget;
            break;
        }
        case MotionEvent.ACTION_UP:
            CouponTouchUtils.logTouchCoordinates(ev, new StringBuilder(
                    "OutputDragController onTouchEvent ACTION_UP: x="),
                    ",y=", "OutputDragController");
            if (controller.isDragging) {
                controller.onDragMove(screenX, screenY);
            }
            controller.endDrag(screenX, screenY);
            break;
        // Cancel skips onDragMove and only ends the drag at the clamped point.
        case MotionEvent.ACTION_CANCEL:
            controller.endDrag(screenX, screenY);
            break;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before any child sees the event. It expects the first child to be a LinearLayout
        // whose first child is a RelativeLayout. That RelativeLayout's child count bounds the
        // index into OutputPageFragment's id arrays, so those arrays need at least that many
        // entries.
        if (pager != null) {
            boolean selected = false;
            RelativeLayout rl = (RelativeLayout) ((LinearLayout) this
                    .getChildAt(0)).getChildAt(0);
            int count = rl.getChildCount();
            for (int i = 0; i < count; i++) {
                FrameLayout fl = this
                        .findViewById(OutputPageFragment.imageCellIds[i]);
                ImageView imgLeft = this
                        .findViewById(OutputPageFragment.imgLeftIds[i]);
                ImageView imgTop = this
                        .findViewById(OutputPageFragment.imgTopIds[i]);
                float x = ev.getX();
                float y = ev.getY();
                // Hit test in this layer's local coordinates: a cell's box starts after the width
                // of imgLeft and the height of imgTop. For example, a 40-pixel imgLeft and a
                // 200-pixel-wide cell accept x from 40 to 240 inclusive.
                if (x >= imgLeft.getWidth()
                        && x <= imgLeft.getWidth()
                                + ((OutputImageCell) fl.getChildAt(0)).getWidth()
                        && y >= imgTop.getHeight()
                        && y <= imgTop.getHeight()
                                + ((OutputImageCell) fl.getChildAt(0))
                                        .getHeight()) {
                    // Only a cell whose selected flag is non-zero counts, and the first match ends
                    // the search.
                    if (((OutputImageCell) fl.getChildAt(0)).selected != 0) {
                        selected = true;
                        break;
                    }
                }
            }
            if (selected) {
                // Sets the pager's disallow-intercept flag, so the pager stops taking later events
                // of this gesture for paging.
                pager.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Normal dispatch always continues; the check above only affects the pager.
        return super.dispatchTouchEvent(ev);
    }

    public void setDragController(OutputDragController controller) {
        dragController = controller;
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }
}
