/*
 * Routes touch and key input for a drag-and-drop session to a shared CydaVanDragController. On the
 * first touch the layer records the clamped screen position. While the controller's dragging flag
 * is set, it moves the floating drag view and fires enter, over and exit callbacks on drop
 * targets. On release it calls dropAt and then endDrag. The same dragging flag decides whether
 * this layer swallows key events and takes touches away from its children, so setDragController
 * must run before any input arrives.
 */
package fenralix.app.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.Objects;

import dragdrop.CaseDragView;
import dragdrop.CaseDropTarget;

/**
 * 케이스 DragLayer
 */
public class CydaVanDragLayer extends FrameLayout implements
		CydaVanDragController.DragLayerHost {

	/**
	 * Holds all drag state (metrics, touch point, last target, drag view). Every input method here
	 * reads it directly, so it must be set before the first key or touch event.
	 */
	public CydaVanDragController dragController;

	public CydaVanDragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While a drag is in progress every key event is consumed, so keys cannot act on the views
		// underneath; otherwise normal dispatch runs.
		return dragController.dragging || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		CydaVanDragController controller = dragController;
		Objects.requireNonNull(controller);
		int action = ev.getAction();
		// Display metrics are refreshed only on the initial down, so the clamping bounds stay
		// fixed for the rest of the gesture.
		if (action == MotionEvent.ACTION_DOWN) {
			((WindowManager) controller.context.getSystemService("window"))
					.getDefaultDisplay().getMetrics(controller.metrics);
		}
		// Raw screen coordinates are passed through the controller's clamp against 0 and the
		// display size, so hit testing only sees on-screen positions.
		int screenX = CydaVanDragController.clamp((int) ev.getRawX(), 0,
				controller.metrics.widthPixels);
		int screenY = CydaVanDragController.clamp((int) ev.getRawY(), 0,
				controller.metrics.heightPixels);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			controller.touchX = screenX;
			controller.touchY = screenY;
			// Clearing the last target on a fresh down means the first move of a new drag produces
			// onDragEnter rather than onDragOver.
			controller.lastDropTarget = null;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (controller.dragging) {
				// A release during a drag delivers the drop at the clamped point. endDrag runs in
				// every case, so a cancelled or non-drag gesture also resets the controller.
				controller.dropAt(screenX, screenY);
			}
			controller.endDrag();
			break;
		}
		// Returning true once dragging is set sends the rest of the gesture to onTouchEvent
		// instead of the children.
		return controller.dragging;
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		Objects.requireNonNull(dragController);
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		CydaVanDragController controller = dragController;
		// Without an active drag the event is declined, so it propagates normally.
		if (!controller.dragging) {
			return false;
		}
		int action = ev.getAction();
		int screenX = CydaVanDragController.clamp((int) ev.getRawX(), 0,
				controller.metrics.widthPixels);
		int screenY = CydaVanDragController.clamp((int) ev.getRawY(), 0,
				controller.metrics.heightPixels);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			controller.touchX = screenX;
			controller.touchY = screenY;
			break;
		case MotionEvent.ACTION_MOVE: {
			// Move the floating drag view along with the finger
			CaseDragView dragView = controller.dragView;
			int rawX = (int) ev.getRawX();
			int rawY = (int) ev.getRawY();
			WindowManager.LayoutParams lp = dragView.layoutParams;
			// The registration offsets keep the same point of the drag view under the finger. For
			// example, raw x 300 with registrationX 40 places the window at x 260. The unclamped
			// raw position is used here, while hit testing below uses the clamped one.
			lp.x = rawX - dragView.registrationX;
			lp.y = rawY - dragView.registrationY;
			dragView.windowManager.updateViewLayout(dragView, lp);

			int[] coordinates = controller.location;
			CaseDropTarget dropTarget = controller.findDropTargetAt(screenX,
					screenY, coordinates);
			CaseDropTarget lastTarget = controller.lastDropTarget;
			if (dropTarget != null) {
				// On the same target as the last move, only onDragOver is sent. On a new target
				// the old one gets onDragExit before the new one gets onDragEnter.
				if (lastTarget == dropTarget) {
					dropTarget.onDragOver(controller.dragSource,
							coordinates[0], coordinates[1],
							(int) controller.offsetX,
							(int) controller.offsetY,
							controller.dragView, controller.dragInfo);
				} else {
					if (lastTarget != null) {
						lastTarget.onDragExit(controller.dragSource,
								coordinates[0], coordinates[1],
								(int) controller.offsetX,
								(int) controller.offsetY,
								controller.dragView, controller.dragInfo);
					}
					dropTarget.onDragEnter(controller.dragSource,
							coordinates[0], coordinates[1],
							(int) controller.offsetX,
							(int) controller.offsetY,
							controller.dragView, controller.dragInfo);
				}
			} else if (lastTarget != null) {
				lastTarget.onDragExit(controller.dragSource, coordinates[0],
						coordinates[1], (int) controller.offsetX,
						(int) controller.offsetY, controller.dragView,
						controller.dragInfo);
			}
			// This is stored even when null, so leaving every target reports onDragExit only once.
			controller.lastDropTarget = dropTarget;
			break;
		}
		case MotionEvent.ACTION_UP:
			if (controller.dragging) {
				controller.dropAt(screenX, screenY);
			}
			controller.endDrag();
			break;
		// Cancel ends the drag without calling dropAt, unlike ACTION_UP.
		case MotionEvent.ACTION_CANCEL:
			controller.endDrag();
			break;
		}
		return true;
	}

	public void setDragController(CydaVanDragController controller) {
		this.dragController = controller;
	}
}
