/*
 * Routes touches between a page pager, the child views and a DragController. onInterceptTouchEvent
 * sees every gesture, keeping the controller's last touch point and display metrics current, and
 * claims the rest of a gesture only while the controller reports a drag. onTouchEvent then moves
 * or resizes the floating drag view and tracks which drop target lies under the finger.
 * dispatchTouchEvent runs first and stops the pager from intercepting when the touch lands on an
 * image cell whose last action is not a down. The controller must be set before any touch or key
 * event arrives, because every handler reads it without a null check.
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

import dragdrop.DraveLinDropTarget;
import dragdrop.DraveLinDragView;
import fenralix.app.R;
import fenralix.app.dravelin.DraveLinPageFragment;

public class DraveLinDragLayer extends FrameLayout
        implements DragController.DragLayer {

    public DragController dragController;
    public ViewPager pager;

    public DraveLinDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While a drag is in progress, every key event is consumed here and never reaches the
        // child views.
        return dragController.isDragging || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // This block expects a LinearLayout as the first child whose own first child is a
        // RelativeLayout holding the cells. The cell id arrays need at least as many entries as
        // that RelativeLayout has children.
        if (pager != null) {
            boolean textEditing = false;
            LinearLayout layoutLine = (LinearLayout) this.getChildAt(0);
            RelativeLayout mainLayout = (RelativeLayout) layoutLine.getChildAt(0);
            int childcount = mainLayout.getChildCount();
            for (int i = 0; i < childcount; i++) {
                FrameLayout layoutImageCell = this.findViewById(DraveLinPageFragment.imageCellIds[i]);
                ImageView layoutImgLeft = this.findViewById(DraveLinPageFragment.imgLeftIds[i]);
                ImageView layoutImgTop = this.findViewById(DraveLinPageFragment.imgTopIds[i]);
                float x = event.getX();
                float y = event.getY();
                DraveLinImageCell cell = (DraveLinImageCell) layoutImageCell.getChildAt(0);
                // The cell's origin inside this layer is the width of the left image and the
                // height of the top image. The touch point, relative to this layer, is tested
                // against that rectangle with its edges included.
                if (x >= layoutImgLeft.getWidth() && x <= (layoutImgLeft.getWidth() + cell.getWidth())
                        && y >= layoutImgTop.getHeight() && y <= (layoutImgTop.getHeight() + cell.getHeight())) {
                    // The search stops at the first hit cell whose last recorded touch action is
                    // anything but ACTION_DOWN.
                    if (cell.touchAction != MotionEvent.ACTION_DOWN) {
                        textEditing = true;
                        break;
                    }
                }
            }
            // keep the pager from taking the touch while a cell under it is active
            if (textEditing) {
                pager.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        DragController controller = dragController;
        int action = ev.getAction();
        // Display metrics are refreshed once per gesture, on the down event, so the clamping below
        // uses the screen size as it was when the gesture began.
        if (action == MotionEvent.ACTION_DOWN) {
            ((WindowManager) controller.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(controller.displayMetrics);
        }
        // Raw screen coordinates are clamped to the display, so a raw x of -4 becomes 0 and any x
        // past the width becomes widthPixels.
        int x = DragController.clamp((int) ev.getRawX(), 0, controller.displayMetrics.widthPixels);
        int y = DragController.clamp((int) ev.getRawY(), 0, controller.displayMetrics.heightPixels);
        if (action == MotionEvent.ACTION_DOWN) {
            controller.lastTouchX = x;
            controller.lastTouchY = y;
            // A new gesture starts with no drop target, so its first tracked move fires
            // onDragEnter rather than onDragOver.
            controller.currentTarget = null;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A final move is delivered before endDrag so the drop happens at the release point.
            // endDrag runs on every up or cancel, whether or not a drag is active.
            if (controller.isDragging) {
                controller.onDragMove(x, y);
            }
            controller.endDrag(x, y);
        }
        // Returning true takes the rest of the gesture away from the children and sends it to
        // onTouchEvent.
        return controller.isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        DragController controller = dragController;
        if (!controller.isDragging) {
            return false;
        }
        int action = ev.getAction();
        int x = DragController.clamp((int) ev.getRawX(), 0, controller.displayMetrics.widthPixels);
        int y = DragController.clamp((int) ev.getRawY(), 0, controller.displayMetrics.heightPixels);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                controller.lastTouchX = x;
                controller.lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (controller.dragMode == 1) {
                    // move the floating drag view with the finger
                    DraveLinDragView dragView = controller.dragImage;
                    int rawX = (int) ev.getRawX();
                    int rawY = (int) ev.getRawY();
                    WindowManager.LayoutParams layoutParams = dragView.layoutParams;
                    // The registration point is the spot inside the drag view that stays under the
                    // finger, so the window is placed at the raw touch minus that offset.
                    layoutParams.x = rawX - dragView.registrationX;
                    layoutParams.y = rawY - dragView.registrationY;
                    dragView.windowManager.updateViewLayout(dragView, layoutParams);
                } else if (controller.dragMode == 2) {
                    // resize the drag view from the touched edge
                    float viewX = controller.viewScreenX;
                    // Deltas are measured from the original grab point, not from the previous
                    // move, so each size below is the starting size plus the total drag. For
                    // example, viewScreenX 100, touchOffsetX 10 and a finger at 130 give deltaX
                    // 20.
                    float deltaX = x - (controller.touchOffsetX + viewX);
                    float viewY = controller.viewScreenY;
                    float deltaY = y - (controller.touchOffsetY + viewY);
                    // dx and dy compare the new delta with the last applied one, so the 5-pixel
                    // threshold below limits how often the outline gets rebuilt.
                    float dx = controller.lastDeltaX - deltaX;
                    float dy = controller.lastDeltaY - deltaY;
                    // ignore moves shorter than 5 pixels
                    if (!(dy * dy + dx * dx < 25.0F)) {
                        controller.lastDeltaX = deltaX;
                        controller.lastDeltaY = deltaY;
                        int width = controller.dragViewWidth;
                        int height = controller.dragViewHeight;
                        int left = (int) viewX;
                        int top = (int) viewY;
                        int region = controller.resizeEdge;
                        // Edges 1 and 2 move the left or top side, shifting the origin and
                        // shrinking the size by the same delta. Edges 3 and 4 only change the
                        // size. With deltaX 20, edge 1 turns width 200 at left 100 into width 180
                        // at left 120, while edge 3 gives width 220 at left 100.
                        if (region == 1) {
                            width = (int) (width - deltaX);
                            left = (int) (left + deltaX);
                        } else if (region == 2) {
                            height = (int) (height - deltaY);
                            top = (int) (top + deltaY);
                        } else if (region == 3) {
                            width = (int) (width + deltaX);
                        } else if (region == 4) {
                            height = (int) (height + deltaY);
                        }
                        if (width >= 0 && height >= 0) {
                            controller.bubbleRadius =
                                    (int) controller.context.getResources().getDimension(R.dimen.bubbleRadius);
                            Bitmap bitmap = controller.createOutlineBitmap(width, height);
                            DraveLinDragView oldView = controller.dragImage;
                            // The old floating view is removed from the window before its
                            // replacement is created and shown, so only one outline is on screen.
                            oldView.windowManager.removeView(oldView);
                            int radius = controller.bubbleRadius;
                            // The new bitmap extends one bubble radius beyond the frame on every
                            // side. Its origin therefore shifts up and left by that radius, and
                            // each dimension grows by twice the radius.
                            DraveLinDragView newView = controller.dragImage = new DraveLinDragView(controller.context,
                                    bitmap, left - radius, top - radius, 0, 0,
                                    radius * 2 + width, radius * 2 + height);
                            int currentRadius = controller.bubbleRadius;
                            newView.show(null, (left - currentRadius) * 2, (top - currentRadius) * 2);
                        }
                    }
                }
                int[] coordinates = controller.screenLocation;
                // The shared screenLocation array is passed to findDropTargetAt. Its first two
                // entries then go to every target callback, together with the controller's touch
                // offsets.
                DraveLinDropTarget target = controller.findDropTargetAt(x, y, coordinates);
                if (target != null) {
                    DraveLinDropTarget lastTarget = controller.currentTarget;
                    // If the target is the same as on the last move, it gets onDragOver. If the
                    // target changed, the old one gets onDragExit before the new one gets
                    // onDragEnter.
                    if (lastTarget == target) {
                        target.onDragOver(controller.dragCallback, coordinates[0], coordinates[1],
                                (int) controller.touchOffsetX, (int) controller.touchOffsetY,
                                controller.dragImage, controller.dragObject);
                    } else {
                        if (lastTarget != null) {
                            lastTarget.onDragExit(controller.dragCallback, coordinates[0], coordinates[1],
                                    (int) controller.touchOffsetX, (int) controller.touchOffsetY,
                                    controller.dragImage, controller.dragObject);
                        }
                        target.onDragEnter(controller.dragCallback, coordinates[0], coordinates[1],
                                (int) controller.touchOffsetX, (int) controller.touchOffsetY,
                                controller.dragImage, controller.dragObject);
                    }
                } else {
                    // When the finger leaves all targets, the last one gets onDragExit and
                    // currentTarget becomes null below.
                    DraveLinDropTarget lastTarget = controller.currentTarget;
                    if (lastTarget != null) {
                        lastTarget.onDragExit(controller.dragCallback, coordinates[0], coordinates[1],
                                (int) controller.touchOffsetX, (int) controller.touchOffsetY,
                                controller.dragImage, controller.dragObject);
                    }
                }
                controller.currentTarget = target;
                break;
            case MotionEvent.ACTION_UP:
                if (controller.isDragging) {
                    controller.onDragMove(x, y);
                }
                controller.endDrag(x, y);
                break;
            // A cancel ends the drag without the final onDragMove that an up delivers.
            case MotionEvent.ACTION_CANCEL:
                controller.endDrag(x, y);
                break;
        }
        return true;
    }

    public void setDragController(DragController controller) {
        dragController = controller;
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }
}
