/*
 * Routes touches and key events to a shared InstagramBookDragController so that a drag can move or
 * resize a floating DragView and report enter, over and exit to drop targets.
 * onInterceptTouchEvent records where each gesture starts and finishes it on release; it returns
 * the controller's dragging flag, so once a drag is running later events reach onTouchEvent, which
 * moves or rebuilds the view and tracks the target under the finger. dispatchTouchEvent stops the
 * ViewPager from taking a touch that lands on an image cell whose interactionMode is nonzero.
 * setDragController must be called before any touch or key event arrives, because these handlers
 * read the controller without a null check or only with requireNonNull.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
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

import fenralix.app.R;
import fenralix.app.instagrambook.PhotoBookEditFragment;

import dragdrop.DragView;
import dragdrop.DropTarget;

public class InstagramBookDragLayer extends FrameLayout implements InstagramBookDragController.InstagramBookDragLayerHost {
    /**
     * Shared drag state; the handlers below read and write its fields directly instead of through
     * methods.
     */
    public InstagramBookDragController dragController;
    /**
     * Optional; when null, dispatchTouchEvent skips the cell hit test and only passes the event
     * on.
     */
    public ViewPager pager;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While a drag is running, every key event is consumed here so it cannot reach child
        // views.
        return (dragController.dragging) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        InstagramBookDragController controller = dragController;
        Objects.requireNonNull(controller);
        int action = ev.getAction();
        // Display metrics are refreshed once per gesture, at touch down, and are reused by both
        // handlers as the bounds for clamping coordinates.
        if (action == MotionEvent.ACTION_DOWN) {
            ((WindowManager) controller.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(controller.metrics);
        }
        // Raw coordinates are screen-based and are passed through clamp with bounds 0 and the
        // display size, so x and y refer to the whole screen rather than to this layout.
        int x = InstagramBookDragController.clamp((int) ev.getRawX(), 0, controller.metrics.widthPixels);
        int y = InstagramBookDragController.clamp((int) ev.getRawY(), 0, controller.metrics.heightPixels);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                CouponTouchUtils.logTouchCoordinates(ev,
                        new StringBuilder("InstagramBookDragController onInterceptTouchEvent ACTION_MOVE: x="),
                        ",y=", "InstaBookDragController");
                break;
            case MotionEvent.ACTION_DOWN:
                CouponTouchUtils.logTouchCoordinates(ev,
                        new StringBuilder("InstagramBookDragController onInterceptTouchEvent ACTION_DOWN: x="),
                        ",y=", "InstaBookDragController");
                controller.touchX = x;
                controller.touchY = y;
                // Clearing the last target at the start of a gesture means the first move over any
                // target is reported as an enter, not an over.
                controller.lastDropTarget = null;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                CouponTouchUtils.logTouchCoordinates(ev,
                        new StringBuilder("InstagramBookDragController onInterceptTouchEvent ACTION_UP: x="),
                        ",y=", "InstaBookDragController");
                // The drop is delivered only for an active drag, but endDrag runs on every release
                // or cancel, so the controller is reset even when no drag began.
                if (controller.dragging) {
                    controller.dropAt(x, y);
                }
                controller.endDrag(x, y);
                break;
        }
        // Returning true once dragging takes the rest of the gesture away from the children and
        // sends it to onTouchEvent.
        return controller.dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        InstagramBookDragController controller = dragController;
        boolean handled = false;
        // Outside a drag this returns false, so the touch falls through to other handlers.
        if (controller.dragging) {
            int action = ev.getAction();
            int x = InstagramBookDragController.clamp((int) ev.getRawX(), 0, controller.metrics.widthPixels);
            int y = InstagramBookDragController.clamp((int) ev.getRawY(), 0, controller.metrics.heightPixels);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    CouponTouchUtils.logTouchCoordinates(ev,
                            new StringBuilder("InstagramBookDragController onTouchEvent ACTION_DOWN: x="),
                            ",y=", "InstaBookDragController");
                    controller.touchX = x;
                    controller.touchY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    CouponTouchUtils.logTouchCoordinates(ev,
                            new StringBuilder("InstagramBookDragController onTouchEvent ACTION_MOVE: x="),
                            ",y=", "InstaBookDragController");
                    int dragMode = controller.dragMode;
                    // In mode 1 the window position is the finger minus the registration offset,
                    // keeping the grab point under the finger.
                    if (dragMode == 1) {
                        // Move the floating drag view with the finger
                        DragView dragView = controller.dragView;
                        int touchX = (int) ev.getRawX();
                        int touchY = (int) ev.getRawY();
                        WindowManager.LayoutParams lp = dragView.layoutParams;
                        lp.x = touchX - dragView.registrationX;
                        lp.y = touchY - dragView.registrationY;
                        dragView.windowManager.updateViewLayout(dragView, lp);
                    } else if (dragMode == 2) {
                        // Resize the view from the grabbed edge, ignoring moves under 5px
                        float left = controller.startX;
                        // Each delta is the finger's distance from where the edge was grabbed
                        // (start corner plus grab offset).
                        float deltaX = x - (controller.grabOffsetX + left);
                        float top = controller.startY;
                        float deltaY = y - (controller.grabOffsetY + top);
                        float stepX = controller.lastDeltaX - deltaX;
                        float stepY = controller.lastDeltaY - deltaY;
                        // The view is rebuilt only when the delta has changed by at least 5px
                        // since the last rebuild: a step of (3,4) gives 25 and is applied, while
                        // (3,3) gives 18 and is skipped.
                        if (!(stepY * stepY + stepX * stepX < 25.0F)) {
                            controller.lastDeltaX = deltaX;
                            controller.lastDeltaY = deltaY;
                            int width = controller.viewWidth;
                            int height = controller.viewHeight;
                            int newLeft = (int) left;
                            int newTop = (int) top;
                            int edge = controller.resizeEdge;
                            // Edges 1 and 2 move the left or top side, so the size shrinks as the
                            // origin moves; for example width 100, left 50 and deltaX -20 give
                            // width 120 and left 30. Edges 3 and 4 only grow or shrink the width
                            // or height.
                            if (edge == 1) {
                                width = (int) (width - deltaX);
                                newLeft = (int) (newLeft + deltaX);
                            } else if (edge == 2) {
                                height = (int) (height - deltaY);
                                newTop = (int) (newTop + deltaY);
                            } else if (edge == 3) {
                                width = (int) (width + deltaX);
                            } else if (edge == 4) {
                                height = (int) (height + deltaY);
                            }
                            // A negative size leaves the current view in place; zero is still
                            // accepted.
                            if (width >= 0 && height >= 0) {
                                controller.bubbleRadius = (int) controller.context.getResources()
                                        .getDimension(R.dimen.bubbleRadius);
                                // The bitmap is rebuilt at the new size, the old window view is
                                // removed, and a new DragView is placed one bubble radius up and
                                // left and sized with that radius added on every side, giving
                                // width plus 2r by height plus 2r.
                                Bitmap bitmap = controller.createBubbleBitmap(width, height);
                                DragView oldView = controller.dragView;
                                oldView.windowManager.removeView(oldView);
                                int radius = controller.bubbleRadius;
                                DragView newView = controller.dragView = new DragView(controller.context, bitmap,
                                        newLeft - radius, newTop - radius, 0, 0,
                                        radius * 2 + width, radius * 2 + height);
                                newView.show(null, (newLeft - controller.bubbleRadius) * 2,
                                        (newTop - controller.bubbleRadius) * 2);
                            }
                        }
                    }
                    int[] coordinates = controller.location;
                    // findDropTargetAt fills the reused location array, and those values are
                    // passed to the target callbacks.
                    DropTarget dropTarget = controller.findDropTargetAt(x, y, coordinates);
                    DropTarget lastDropTarget = controller.lastDropTarget;
                    if (dropTarget != null) {
                        // The same target as the last move gets onDragOver; a new target gets
                        // onDragEnter after the old one gets onDragExit; moving off every target
                        // sends onDragExit to the last one.
                        if (lastDropTarget == dropTarget) {
                            dropTarget.onDragOver(controller.dragSource, coordinates[0], coordinates[1],
                                    (int) controller.offsetX, (int) controller.offsetY,
                                    controller.dragView, controller.dragInfo);
                        } else {
                            if (lastDropTarget != null) {
                                lastDropTarget.onDragExit(controller.dragSource, coordinates[0], coordinates[1],
                                        (int) controller.offsetX, (int) controller.offsetY,
                                        controller.dragView, controller.dragInfo);
                            }
                            dropTarget.onDragEnter(controller.dragSource, coordinates[0], coordinates[1],
                                    (int) controller.offsetX, (int) controller.offsetY,
                                    controller.dragView, controller.dragInfo);
                        }
                    } else if (lastDropTarget != null) {
                        lastDropTarget.onDragExit(controller.dragSource, coordinates[0], coordinates[1],
                                (int) controller.offsetX, (int) controller.offsetY,
                                controller.dragView, controller.dragInfo);
                    }
                    // Updated after every move so the next move can tell enter, over and exit
                    // apart.
                    controller.lastDropTarget = dropTarget;
                    break;
                case MotionEvent.ACTION_UP:
                    CouponTouchUtils.logTouchCoordinates(ev,
                            new StringBuilder("InstagramBookDragController onTouchEvent ACTION_UP: x="),
                            ",y=", "InstagramBookDragController");
                    if (controller.dragging) {
                        controller.dropAt(x, y);
                    }
                    controller.endDrag(x, y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel skips the drop and only ends the drag.
                    controller.endDrag(x, y);
                    break;
            }
            // Every event during a drag counts as handled, including actions with no case.
            handled = true;
        }
        return handled;
    }

    public InstagramBookDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        boolean intercept=false;
        if(pager!=null){
            // The hit test expects the first child to be a LinearLayout whose first child is a
            // RelativeLayout, and expects the id arrays in PhotoBookEditFragment to hold at least
            // as many entries as that layout has children.
            LinearLayout mainLayout = (LinearLayout) this.getChildAt(0);
            RelativeLayout mainRL = (RelativeLayout) mainLayout.getChildAt(0);
            int numCells=mainRL.getChildCount();
            for(int j=0; j<numCells; j++) {
                FrameLayout imgCell=findViewById(PhotoBookEditFragment.imageCellIds[j]);
                ImageView imgLeft=findViewById(PhotoBookEditFragment.imgLeftIds[j]);
                ImageView imgTop=findViewById(PhotoBookEditFragment.imgTopIds[j]);
                float x=ev.getX();
                float y=ev.getY();
                InstagramBookImageCell imageCell=(InstagramBookImageCell)imgCell.getChildAt(0);
                // The cell's rectangle starts after the width of the left image and the height of
                // the top image, and is compared with the event position relative to this layout.
                if(x>=imgLeft.getWidth() && x<=imgLeft.getWidth()+imageCell.getWidth() &&
                        y>=imgTop.getHeight() && y<=imgTop.getHeight()+imageCell.getHeight() &&
                        imageCell.interactionMode != 0){
                    intercept=true;
                    break;
                }
            }
            if(intercept){
                // Blocking the pager's intercept keeps a swipe that starts on an active cell from
                // turning the page; the event is still dispatched normally below.
                pager.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        Objects.requireNonNull(dragController);
        // Always returns false, so no unhandled arrow-key move is consumed here.
        return false;
    }

    public void setDragController(InstagramBookDragController controller) {
        dragController = controller;
    }

    public void setPager(ViewPager pager){
        this.pager=pager;
    }
}
