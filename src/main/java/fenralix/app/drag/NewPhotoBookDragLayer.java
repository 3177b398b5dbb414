/*
 * Wraps the photo book screen and routes its touches. dispatchTouchEvent stops the ViewPager from
 * treating a touch on a selected image cell as a swipe. onInterceptTouchEvent and onTouchEvent
 * feed clamped screen coordinates into the shared PhotoDragController state (last touch point,
 * last drop target, isDragging), send enter, over and exit calls to drop targets, and end the drag
 * on release. setDragController must be called before any event arrives, because the controller is
 * dereferenced without a check; the pager is optional.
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

import dragdrop.NewPhotoBookDropTarget;

import fenralix.app.newphotobook.PhotoBookPageFragment;

import app.network.CouponTouchUtils;

/**
 * The drag layer is a container for the entire screen. It catches all touch events and
 * lets the PhotoDragController decide whether they belong to a drag in progress.
 */
public class NewPhotoBookDragLayer extends FrameLayout implements PhotoDragController.PhotoDragLayer {

	public PhotoDragController dragController;
	public ViewPager pager;

	/**
	 * Used to create a new DragLayer from XML.
	 *
	 * @param context The application's context.
	 * @param attrs The attribute set from the layout.
	 */
	public NewPhotoBookDragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the controller that handles the drag touch events.
	 *
	 * @param cont The drag controller.
	 */
	public void setDragController(PhotoDragController cont) {
		dragController = cont;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While a drag is in progress every key event is reported as handled and is not
		// dispatched.
		return dragController.isDragging || super.dispatchKeyEvent(event);
	}

	/**
	 * Keeps the pager from intercepting touches that fall on a selected image cell.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Without a pager there is nothing to block, so the event is dispatched normally.
		if (pager == null) return super.dispatchTouchEvent(ev);

		boolean handledHere = false;

		// The number of cells is the child count of the RelativeLayout inside the first
		// LinearLayout child; each id array must have at least that many entries.
		int pageCount = ((RelativeLayout) ((LinearLayout) getChildAt(0)).getChildAt(0)).getChildCount();

		for (int i=0;i< pageCount;i++) {

			FrameLayout cellContainer = findViewById(PhotoBookPageFragment.imageCellIds[i]);
			ImageView drawLeft = findViewById(PhotoBookPageFragment.leftImageIds[i]);
			ImageView drawTop = findViewById(PhotoBookPageFragment.topImageIds[i]);

			float x = ev.getX();
			float y = ev.getY();

			NewPhotoBookImageCell imageCell = (NewPhotoBookImageCell) cellContainer.getChildAt(0);

			// A cell's area is offset by the width of its left image and the height of its top
			// image, in this layer's coordinates. With a left width of 40, a top height of 30 and
			// a 200x100 cell, x must be in 40..240 and y in 30..130. Only a cell with nonzero
			// selectedState counts.
			if (x >= drawLeft.getWidth() && x <= (float) drawLeft.getWidth() + imageCell.getWidth()
							&& y >= drawTop.getHeight() && y <= (float) drawTop.getHeight() + imageCell.getHeight()
							&& imageCell.selectedState != 0) {
				handledHere = true;
				break;
			}
		}

		if (handledHere) {
			// This stops the pager from intercepting the gesture; the event is still dispatched
			// normally below.
			pager.requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		PhotoDragController controller = this.dragController;
		// The action is compared unmasked, so pointer down and up events carrying a pointer index
		// match no case.
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// Refresh the screen size at the start of each gesture.
			((WindowManager) controller.context.getSystemService("window")).getDefaultDisplay().getMetrics(controller.displayMetrics);
		}
		// Raw screen coordinates are clamped to the display, which is refreshed at each
		// ACTION_DOWN.
		int screenX = PhotoDragController.clamp((int) ev.getRawX(), 0, controller.displayMetrics.widthPixels);
		int screenY = PhotoDragController.clamp((int) ev.getRawY(), 0, controller.displayMetrics.heightPixels);
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				CouponTouchUtils.logTouchCoordinates(ev,
						new StringBuilder("PhotoBookDragController onInterceptTouchEvent ACTION_MOVE: x="),
						",y=", "PhotoBookDragController");
				break;
			case MotionEvent.ACTION_DOWN:
				CouponTouchUtils.logTouchCoordinates(ev,
						new StringBuilder("PhotoBookDragController onInterceptTouchEvent ACTION_DOWN: x="),
						",y=", "PhotoBookDragController");
				controller.lastTouchX = screenX;
				controller.lastTouchY = screenY;
				// A new gesture starts with no previous drop target, so the first move sends an
				// enter instead of an over.
				controller.lastDropTarget = null;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				CouponTouchUtils.logTouchCoordinates(ev,
						new StringBuilder("PhotoBookDragController onInterceptTouchEvent ACTION_UP: x="),
						",y=", "PhotoBookDragController");
				// A final move is sent only during a drag, but endDrag runs on every up or cancel.
				if (controller.isDragging) {
					controller.onDragMove(screenX, screenY);
				}
				controller.endDrag(screenX, screenY);
				break;
		}
		// Once a drag is active, the rest of the gesture is taken from the children and delivered
		// to onTouchEvent.
		return controller.isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		PhotoDragController controller = this.dragController;
		// Touches are consumed here only during a drag.
		if (!controller.isDragging) {
			return false;
		}
		int action = event.getAction();
		int screenX = PhotoDragController.clamp((int) event.getRawX(), 0, controller.displayMetrics.widthPixels);
		int screenY = PhotoDragController.clamp((int) event.getRawY(), 0, controller.displayMetrics.heightPixels);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				CouponTouchUtils.logTouchCoordinates(event,
						new StringBuilder("PhotoBookDragController onTouchEvent ACTION_DOWN: x="),
						",y=", "PhotoBookDragController");
				controller.lastTouchX = screenX;
				controller.lastTouchY = screenY;
				break;
			case MotionEvent.ACTION_MOVE:
				CouponTouchUtils.logTouchCoordinates(event,
						new StringBuilder("PhotoBookDragController onTouchEvent ACTION_MOVE: x="),
						",y=", "PhotoBookDragController");
				int[] coordinates = controller.screenLocation;
				// findDropTargetAt writes the target-local coordinates into the controller's
				// shared screenLocation array.
				NewPhotoBookDropTarget dropTarget = controller.findDropTargetAt(screenX, screenY, coordinates);
				if (dropTarget != null) {
					NewPhotoBookDropTarget lastDropTarget = controller.lastDropTarget;
					// The same target as last time gets onDragOver; a new target first makes the
					// old one exit, then gets onDragEnter.
					if (lastDropTarget == dropTarget) {
						dropTarget.onDragOver(controller.dragLayerHost, coordinates[0], coordinates[1],
								(int) controller.touchOffsetX, (int) controller.touchOffsetY,
								controller.dragView, controller.dragObject);
					} else {
						if (lastDropTarget != null) {
							lastDropTarget.onDragExit(controller.dragLayerHost, coordinates[0], coordinates[1],
									(int) controller.touchOffsetX, (int) controller.touchOffsetY,
									controller.dragView, controller.dragObject);
						}
						dropTarget.onDragEnter(controller.dragLayerHost, coordinates[0], coordinates[1],
								(int) controller.touchOffsetX, (int) controller.touchOffsetY,
								controller.dragView, controller.dragObject);
					}
				} else {
					NewPhotoBookDropTarget lastDropTarget = controller.lastDropTarget;
					if (lastDropTarget != null) {
						lastDropTarget.onDragExit(controller.dragLayerHost, coordinates[0], coordinates[1],
								(int) controller.touchOffsetX, (int) controller.touchOffsetY,
								controller.dragView, controller.dragObject);
					}
				}
				// This is stored even when null, so moving back onto a target counts as entering
				// it again.
				controller.lastDropTarget = dropTarget;
				break;
			case MotionEvent.ACTION_UP:
				CouponTouchUtils.logTouchCoordinates(event,
						new StringBuilder("PhotoBookDragController onTouchEvent ACTION_UP: x="),
						",y=", "PhotoBookDragController");
				if (controller.isDragging) {
					controller.onDragMove(screenX, screenY);
				}
				controller.endDrag(screenX, screenY);
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancel ends the drag without the final move sent on ACTION_UP.
				controller.endDrag(screenX, screenY);
				break;
		}
		return true;
	}


	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// Arrow-key focus moves are not consumed here.
		return false;
	}

	public void setPager(ViewPager pager) {
		this.pager = pager;
	}

}
