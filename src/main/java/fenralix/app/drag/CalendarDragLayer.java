/*
 * Routes touch and key input into a shared drag controller so that image cells can be dragged
 * between drop targets on a calendar page. onInterceptTouchEvent records where each gesture starts
 * and takes over the gesture once the controller reports a drag in progress. From then on
 * onTouchEvent turns moves into enter, move and reset callbacks on drop targets, and turns release
 * into a drop and a cancel. All gesture state (the dragging flag, start point, last drop target,
 * display metrics) lives in CalendarDragController, so setDragController must be called before any
 * event arrives. dispatchTouchEvent separately keeps the ViewPager from claiming a gesture that
 * starts on a selected cell.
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

import dragdrop.DropTarget;

import app.network.CouponTouchUtils;

import fenralix.app.newcalendar.CalendarPageFragment;

public class CalendarDragLayer extends FrameLayout implements CalendarDragController.DragLayer {
    /**
     * Every handler dereferences this without a null check, so it must be set before the first key
     * or touch event.
     */
    public CalendarDragController dragController; 
    /**
     * Left null, dispatchTouchEvent skips the cell hit-test entirely.
     */
    public ViewPager pager = null;
   
     
    public CalendarDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(CalendarDragController controller) {
        dragController = controller;
    }
    
    public void setPager(ViewPager pager) {
    	this.pager = pager;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While a drag is running, every key event is reported as handled and never reaches
        // children; otherwise normal dispatch applies.
        return dragController.dragging || super.dispatchKeyEvent(event);
    }
    
   
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Metrics are refreshed once per gesture, at the down event, and onTouchEvent reuses them
        // for its own bounding.
        if (action == MotionEvent.ACTION_DOWN) {
            ((WindowManager) dragController.context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(dragController.displayMetrics);
        }
        // Raw coordinates are screen-relative; clamp bounds them by the display's width and height
        // before they are stored or used for a drop.
        final int screenX = CalendarDragController.clamp((int) event.getRawX(), 0,
                dragController.displayMetrics.widthPixels);
        final int screenY = CalendarDragController.clamp((int) event.getRawY(), 0,
                dragController.displayMetrics.heightPixels);

        // The action is not masked, so multi-touch pointer actions carry index bits and match none
        // of these cases.
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                CouponTouchUtils.logTouchCoordinates(event,
                        new StringBuilder("CalendarDragController onInterceptTouchEvent ACTION_MOVE: x="),
                        ",y=", "InstaBookDragController");
                break;

            case MotionEvent.ACTION_DOWN:
                CouponTouchUtils.logTouchCoordinates(event,
                        new StringBuilder("CalendarDragController onInterceptTouchEvent ACTION_DOWN: x="),
                        ",y=", "InstaBookDragController");
                // Each new gesture records its start point and forgets the previous drop target,
                // so the first move is reported as an enter.
                dragController.startX = screenX;
                dragController.startY = screenY;
                dragController.lastDropTarget = null;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                CouponTouchUtils.logTouchCoordinates(event,
                        new StringBuilder("CalendarDragController onInterceptTouchEvent ACTION_UP: x="),
                        ",y=", "InstaBookDragController");
                // The drop happens only if a drag is active, but cancelDrag runs in every case,
                // including right after a drop.
                if (dragController.dragging) {
                    dragController.dropAt(screenX, screenY);
                }
                dragController.cancelDrag(screenX, screenY);
                break;
        }

        // Returning the flag lets children receive the gesture until a drag starts; after that the
        // layer steals the remaining events.
        return dragController.dragging;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no drag running, returning false leaves the event unconsumed.
        if (!dragController.dragging) {
            return false;
        }

        final int action = ev.getAction();
        final int screenX = CalendarDragController.clamp((int) ev.getRawX(), 0,
                dragController.displayMetrics.widthPixels);
        final int screenY = CalendarDragController.clamp((int) ev.getRawY(), 0,
                dragController.displayMetrics.heightPixels);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                CouponTouchUtils.logTouchCoordinates(ev,
                        new StringBuilder("CalendarDragController onTouchEvent ACTION_DOWN: x="),
                        ",y=", "InstaBookDragController");
                dragController.startX = screenX;
                dragController.startY = screenY;
                break;

            case MotionEvent.ACTION_MOVE: {
                CouponTouchUtils.logTouchCoordinates(ev,
                        new StringBuilder("CalendarDragController onTouchEvent ACTION_MOVE: x="),
                        ",y=", "InstaBookDragController");
                // The controller's shared array is filled by findDropTarget, and its first two
                // entries are passed to every target callback as x and y.
                final int[] coordinates = dragController.screenLocation;
                DropTarget dropTarget = dragController.findDropTarget(screenX, screenY, coordinates);
                DropTarget lastDropTarget = dragController.lastDropTarget;
                if (dropTarget != null) {
                    // Staying on the same target gives onDragMove; entering a new one resets the
                    // old target and enters the new one. Example: moving from cell A to cell B
                    // calls A.resetPadding then B.onDragEnter, and the next move inside B calls
                    // B.onDragMove.
                    if (lastDropTarget == dropTarget) {
                        dropTarget.onDragMove(dragController.dragSource, coordinates[0], coordinates[1],
                                (int) dragController.touchOffsetX, (int) dragController.touchOffsetY,
                                dragController.shadowView, dragController.dragObject);
                    } else {
                        if (lastDropTarget != null) {
                            lastDropTarget.resetPadding(dragController.dragSource, coordinates[0], coordinates[1],
                                    (int) dragController.touchOffsetX, (int) dragController.touchOffsetY,
                                    dragController.shadowView, dragController.dragObject);
                        }
                        dropTarget.onDragEnter(dragController.dragSource, coordinates[0], coordinates[1],
                                (int) dragController.touchOffsetX, (int) dragController.touchOffsetY,
                                dragController.shadowView, dragController.dragObject);
                    }
                } else {
                    if (lastDropTarget != null) {
                        lastDropTarget.resetPadding(dragController.dragSource, coordinates[0], coordinates[1],
                                (int) dragController.touchOffsetX, (int) dragController.touchOffsetY,
                                dragController.shadowView, dragController.dragObject);
                    }
                }
                // Stored even when null, so leaving all targets resets the last one only once.
                dragController.lastDropTarget = dropTarget;
                break;
            }

            case MotionEvent.ACTION_UP:
                CouponTouchUtils.logTouchCoordinates(ev,
                        new StringBuilder("CalendarDragController onTouchEvent ACTION_UP: x="),
                        ",y=", "CalendarDragController");
                if (dragController.dragging) {
                    dragController.dropAt(screenX, screenY);
                }
                dragController.cancelDrag(screenX, screenY);
                break;

            // Cancel ends the drag without a drop.
            case MotionEvent.ACTION_CANCEL:
                dragController.cancelDrag(screenX, screenY);
                break;
        }

        // While dragging, every event is consumed.
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		if (pager != null) {
			boolean isIn = false;
			// Assumes a fixed hierarchy: the first child is a LinearLayout whose first child is a
			// RelativeLayout. Its child count is used as an index into the fragment's id arrays,
			// so those arrays need at least that many entries.
			LinearLayout container = (LinearLayout) this.getChildAt(0);
			RelativeLayout cellGroup = (RelativeLayout) container.getChildAt(0);
			int imgCnt = cellGroup.getChildCount();
			for (int i = 0; i < imgCnt; i++) {
				FrameLayout cellFrame = findViewById(CalendarPageFragment.imageCellIds[i]);
				ImageView leftView = findViewById(CalendarPageFragment.imgLeftIds[i]);
				ImageView topView = findViewById(CalendarPageFragment.imgTopIds[i]);
				float touchX = ev.getX();
				float touchY = ev.getY();
				CalendarImageCell cell = (CalendarImageCell) cellFrame.getChildAt(0);
				// A cell's left edge is taken as the width of its left spacer image and its top
				// edge as the height of its top spacer. Example: a left spacer of 40 and a cell
				// 200 wide accept touchX from 40 to 240.
				float ftemp = leftView.getWidth() + cell.getWidth();
				float gtemp = topView.getHeight() + cell.getHeight();
				
				// the touch lies inside a selected cell
				if (leftView.getWidth() <= touchX && touchX <= ftemp && topView.getHeight() <= touchY && touchY <= gtemp) 
				{
					// A non-zero selectState marks a cell chosen by a tap in
					// CalendarImageCell.onTouch.
					if (cell.selectState != 0) {
						isIn = true;
						break;
					}
				}
			}
			
			if (isIn) {
                // Sets the disallow flag on the pager and its ancestors, so a drag starting on a
                // selected cell is not turned into a page swipe.
                pager.requestDisallowInterceptTouchEvent(true);
			}
		}
    	// Dispatch always continues normally; the check above only changes interception.
    	return super.dispatchTouchEvent(ev); 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        // Returning false leaves focus movement to the default handling.
        return false;
    }
}
