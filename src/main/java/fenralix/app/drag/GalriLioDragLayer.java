/*
 * Hosts a paged grid of image cells and routes touches to a drag controller that moves a shadow
 * view between drop targets. dispatchTouchEvent hit-tests the cells before normal dispatch and,
 * when the touch is over a cell whose selectedState is nonzero, stops the ViewPager from taking
 * the gesture as a page swipe. onInterceptTouchEvent records the gesture start, refreshes display
 * metrics on press and ends any drag on release or cancel. onTouchEvent runs only while the
 * controller reports dragging, and tracks the target under the finger. The controller must be set
 * before any touch or key event arrives, because those paths read it.
 */
package fenralix.app.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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

import dragdrop.GalriLioDropTarget;
import fenralix.app.galrilio.GalriLioPageFragment;

/**
 * Touch and key handling all read and write fields on the shared dragController: dragging,
 * startX/startY, dropTarget, displayMetrics and screenLocation.
 */
public class GalriLioDragLayer extends FrameLayout implements GalriLioDragController.GalriLioDragLayer2 {
    public GalriLioDragController dragController;

    public void setDragController(GalriLioDragController dragController) {
        this.dragController = dragController;
    }

    public GalriLioDragLayer(Context context, AttributeSet set) {
        super(context, set);
    }

    public ViewPager pager;

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Without a pager this hit test is skipped and dispatch behaves like a plain FrameLayout.
        if (pager != null) {
            // Assumes the first child is a LinearLayout whose first child is the RelativeLayout of
            // cells; its child count bounds the index into the id arrays of GalriLioPageFragment.
            RelativeLayout containerLayout = (RelativeLayout) ((LinearLayout) this.getChildAt(0)).getChildAt(0);
            int cellCount = containerLayout.getChildCount();
            boolean isOverCell = false;
            for (int i = 0; i < cellCount; i++) { // 이미지 변경이 가능한 아이템뷰인지 체크
                FrameLayout tempCell = findViewById(GalriLioPageFragment.imageCellIds[i]);
                ImageView tempImgLeft = findViewById(GalriLioPageFragment.imgLeftIds[i]);
                ImageView tempImgTop = findViewById(GalriLioPageFragment.imgTopIds[i]);
                float cx = event.getX();
                float cy = event.getY();
                GalriLioImageCell tempChild = (GalriLioImageCell) tempCell.getChildAt(0);
                // The left and top image views' sizes act as the cell's origin in this layer's
                // coordinates; for example, a left width of 40 and a child width of 200 accept cx
                // from 40 to 240.
                if (cx >= tempImgLeft.getWidth() && cx <= (tempImgLeft.getWidth() + tempChild.getWidth()) && cy >= tempImgTop.getHeight() && cy <= (tempImgTop.getHeight() + tempChild.getHeight())) {
                    if (tempChild.selectedState != 0) {
                        isOverCell = true;
                        break;
                    }
                }
            }
            if (isOverCell) {
                // requestDisallowInterceptTouchEvent keeps the pager from intercepting the rest of
                // this gesture, so the selected cell gets the touch instead of a page swipe.
                pager.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While a drag is in progress every key event is consumed here, so none reaches the
        // children.
        return dragController.dragging || super.dispatchKeyEvent(event);
    }

    // Touch event processing
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        GalriLioDragController controller = this.dragController;
        // Throws NullPointerException if setDragController was never called.
        Objects.requireNonNull(controller);
        int offsetX;
        int offsetY;
        int action = event.getAction();
        // Display metrics are refreshed only on ACTION_DOWN (0), so a size change such as a
        // rotation is picked up at the next press; onTouchEvent reuses these values.
        if (action == 0) {
            DisplayMetrics displayMetrics = controller.displayMetrics;
            WindowManager windowManager = (WindowManager) controller.context.getSystemService("window");
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }
        // Raw screen coordinates are passed to clamp with 0 and the display width or height as
        // bounds, matching the coordinates the controller uses for drop targets.
        offsetX = GalriLioDragController.clamp((int) event.getRawX(), 0, controller.displayMetrics.widthPixels);
        offsetY = GalriLioDragController.clamp((int) event.getRawY(), 0, controller.displayMetrics.heightPixels);
        if (action == 0) {
            CouponTouchUtils.logTouchCoordinates(event, android.support.v4.media.TextAndTotals.newBuilder("GalriLioDragController onInterceptTouchEvent ACTION_DOWN: x="), ",y=", "InstaBookDragController");
            controller.startX = offsetX;
            controller.startY = offsetY;
            // Clearing dropTarget on press means the first ACTION_MOVE treats whatever target it
            // finds as new.
            controller.dropTarget = null;
            return controller.dragging;
        } else if (action != 1) {
            // ACTION_UP (1) and ACTION_CANCEL (3) both fall through to the release path below; any
            // other action returns the drag state unchanged.
            if (action != 2) {
                if (action != 3) {
                    return controller.dragging;
                }
            } else {
                CouponTouchUtils.logTouchCoordinates(event, android.support.v4.media.TextAndTotals.newBuilder("GalriLioDragController onInterceptTouchEvent ACTION_MOVE: x="), ",y=", "InstaBookDragController");
                return controller.dragging;
            }
        }
        CouponTouchUtils.logTouchCoordinates(event, android.support.v4.media.TextAndTotals.newBuilder("GalriLioDragController onInterceptTouchEvent ACTION_UP: x="), ",y=", "InstaBookDragController");
        // Drop happens only while dragging, but cancelDrag runs on every release so the
        // controller's state ends up reset either way.
        if (controller.dragging) {
            controller.dropAt(offsetX, offsetY);
        }
        controller.cancelDrag(offsetX, offsetY);
        // The return value is read after cancelDrag, so it reflects the state that call leaves
        // behind.
        return controller.dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        GalriLioDragController controller = this.dragController;
        // When no drag is active this returns false, leaving the touch to other views.
        if (controller.dragging) {
            int action = event.getAction();
            final int offsetX = GalriLioDragController.clamp((int) event.getRawX(), 0, controller.displayMetrics.widthPixels);
            final int offsetY = GalriLioDragController.clamp((int) event.getRawY(), 0, controller.displayMetrics.heightPixels);
            switch (action) {
                case 0:
                    CouponTouchUtils.logTouchCoordinates(event, android.support.v4.media.TextAndTotals.newBuilder("GalriLioDragController onTouchEvent ACTION_DOWN: x="), ",y=", "InstaBookDragController");
                    controller.startX = offsetX;
                    controller.startY = offsetY;
                    result = true;
                    break;
                case 1:
                    CouponTouchUtils.logTouchCoordinates(event, android.support.v4.media.TextAndTotals.newBuilder("GalriLioDragController onTouchEvent ACTION_UP: x="), ",y=", "GalriLioDragController");
                    if (controller.dragging) {
                        controller.dropAt(offsetX, offsetY);
                    }
                    controller.cancelDrag(offsetX, offsetY);
                    result = true;
                    break;
                case 2:
                    CouponTouchUtils.logTouchCoordinates(event, android.support.v4.media.TextAndTotals.newBuilder("GalriLioDragController onTouchEvent ACTION_MOVE: x="), ",y=", "InstaBookDragController");
                    GalriLioDropTarget target;
                    GalriLioDropTarget dropTarget;
                    int[] screenLocations = controller.screenLocation;
                    // findDropTarget also fills screenLocations, whose two entries are passed on
                    // to every target callback below.
                    target = controller.findDropTarget(offsetX, offsetY, screenLocations);
                    if (target != null) {
                        dropTarget = controller.dropTarget;
                        // Staying over the same target calls onDragDrop on each move; switching
                        // targets first calls onDragReset on the previous one, then onDragCancel
                        // on the new one.
                        if (dropTarget == target) {
                            target.onDragDrop(controller.dragSource, screenLocations[0], screenLocations[1], (int) controller.lastX, (int) controller.lastY, controller.shadowView, controller.dragObject);
                        } else {
                            if (dropTarget != null) {
                                dropTarget.onDragReset(controller.dragSource, screenLocations[0], screenLocations[1], (int) controller.lastX, (int) controller.lastY, controller.shadowView, controller.dragObject);
                            }
                            target.onDragCancel(controller.dragSource, screenLocations[0], screenLocations[1], (int) controller.lastX, (int) controller.lastY, controller.shadowView, controller.dragObject);
                        }
                    } else {
                        dropTarget = controller.dropTarget;
                        if (dropTarget != null) {
                            dropTarget.onDragReset(controller.dragSource, screenLocations[0], screenLocations[1], (int) controller.lastX, (int) controller.lastY, controller.shadowView, controller.dragObject);
                        }
                    }
                    // Stores the target found for this move, null if none, so the next move can
                    // compare against it.
                    controller.dropTarget = target;
                    result = true;
                    break;
                case 3:
                    // Cancel ends the drag without calling dropAt.
                    controller.cancelDrag(offsetX, offsetY);
                    result = true;
                    break;
                default:
                    result = true;
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean dispatchUnhandledMove(View view, int direction) {
        // Fails fast if no controller is set; returning false means this layer never handles focus
        // moves itself.
        Objects.requireNonNull(dragController);
        return false;
    }
}
