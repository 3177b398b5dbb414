/*
 * Hosts the sticker edit pages and routes touches between a ViewPager, the sticker cells and a
 * StickerDragController. dispatchTouchEvent stops the pager from intercepting when a touch lands
 * on a cell whose selectionState is nonzero. onInterceptTouchEvent records each gesture's start
 * and ends drags on lift or cancel. It returns the controller's dragging flag, so an active drag
 * claims the following events. onTouchEvent then tracks the drop target under the finger, sends
 * enter, over and exit calls, and drops on release. The controller must be set through
 * setDragController before any touch or key event arrives.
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
import fenralix.app.sticker.StickerEditPageFragment;
import dragdrop.StickerView;

public class StickerDragLayer extends PhotoGalleryLayout implements StickerDragController.StickerDragLayer2 {

	public StickerDragController dragController;
	public ViewPager pager;

	public StickerDragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (pager != null) {
			// Expects child 0 to be a LinearLayout whose first child is the RelativeLayout of
			// cells; its child count sets how many entries of the fragment's id arrays are read.
			LinearLayout outLayout = (LinearLayout)this.getChildAt(0);
			RelativeLayout relativeLayout = (RelativeLayout)outLayout.getChildAt(0);
			
			ImageView leftImg, topImg;
			StickerImageCell imageCell;
			FrameLayout frameLayout;
			int cellCnt = relativeLayout.getChildCount();
			
			boolean dispatchFlag = false;
			for (int i = 0; i < cellCnt; i++) {
				frameLayout = this.findViewById(StickerEditPageFragment.imageCellIds[i]);
				leftImg = this.findViewById(StickerEditPageFragment.imgLeftIds[i]);
				topImg = this.findViewById(StickerEditPageFragment.imgTopIds[i]);
				float x = ev.getX();
				float y = ev.getY();
				imageCell = (StickerImageCell)frameLayout.getChildAt(0);
				// A cell's hit box starts after its left spacer's width and its top spacer's
				// height, in this layout's coordinates; a 20 px spacer and a 300 px cell accept x
				// from 20 to 320.
				if (x >= leftImg.getWidth() && x <= (float) leftImg.getWidth() + imageCell.getWidth()
						&& y >= topImg.getHeight() && y <= (float) topImg.getHeight() + imageCell.getHeight()) {
					if (imageCell.selectionState != 0) {
						dispatchFlag = true;
						break;
					}
				}
			}
			if (dispatchFlag) {
				// Keeps the pager from treating this gesture as a page swipe; the event still goes
				// through normal dispatch below.
				pager.requestDisallowInterceptTouchEvent(true);
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// Returning false declines focus moves that no child handled.
		return false;
	}

	public void setDragController(StickerDragController controller) {
		this.dragController = controller;
	}

	public void setPager(ViewPager pager) {
		this.pager = pager;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		StickerDragController controller = dragController;
		int action = ev.getAction();
		// Metrics refreshed at each gesture start are reused by onTouchEvent, which clamps raw
		// screen coordinates to the screen size.
		if (action == MotionEvent.ACTION_DOWN) {
			// refresh the screen size used to clamp the raw touch position
			((WindowManager) controller.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
					.getMetrics(controller.metrics);
		}
		int x = StickerDragController.clamp((int) ev.getRawX(), 0, controller.metrics.widthPixels);
		int y = StickerDragController.clamp((int) ev.getRawY(), 0, controller.metrics.heightPixels);

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				CouponTouchUtils.logTouchCoordinates(ev,
						android.support.v4.media.TextAndTotals.newBuilder("StickerDragController onInterceptTouchEvent ACTION_DOWN: x="),
						",y=", "InstaBookDragController");
				controller.touchX = x;
				controller.touchY = y;
				// Clearing the last target makes the first MOVE of a new drag send enter rather
				// than over.
				controller.lastDropTarget = null;
				break;

			case MotionEvent.ACTION_MOVE:
				CouponTouchUtils.logTouchCoordinates(ev,
						android.support.v4.media.TextAndTotals.newBuilder("StickerDragController onInterceptTouchEvent ACTION_MOVE: x="),
						",y=", "InstaBookDragController");
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				CouponTouchUtils.logTouchCoordinates(ev,
						android.support.v4.media.TextAndTotals.newBuilder("StickerDragController onInterceptTouchEvent ACTION_UP: x="),
						",y=", "InstaBookDragController");
				// A lift drops only during a drag, but endDrag runs on every lift or cancel.
				if (controller.dragging) {
					controller.onDrop(x, y);
				}
				controller.endDrag(x, y);
				break;

			default:
				break;
		}
		// Returning true while dragging takes the rest of the gesture from the children and sends
		// it to onTouchEvent.
		return controller.dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		StickerDragController controller = dragController;
		boolean handled = false;
		if (controller.dragging) {
			// The action is used unmasked, so pointer-down and pointer-up actions fall to default.
			int action = ev.getAction();
			int x = StickerDragController.clamp((int) ev.getRawX(), 0, controller.metrics.widthPixels);
			int y = StickerDragController.clamp((int) ev.getRawY(), 0, controller.metrics.heightPixels);

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					CouponTouchUtils.logTouchCoordinates(ev,
							android.support.v4.media.TextAndTotals.newBuilder("StickerDragController onTouchEvent ACTION_DOWN: x="),
							",y=", "InstaBookDragController");
					controller.touchX = x;
					controller.touchY = y;
					break;

				case MotionEvent.ACTION_MOVE: {
					CouponTouchUtils.logTouchCoordinates(ev,
							android.support.v4.media.TextAndTotals.newBuilder("StickerDragController onTouchEvent ACTION_MOVE: x="),
							",y=", "InstaBookDragController");
					int[] coordinates = controller.location;
					// Receives controller.location, whose first two entries are then handed to the
					// target callbacks.
					StickerView dropTarget = controller.findDropTarget(x, y, coordinates);
					StickerView lastTarget = controller.lastDropTarget;
					if (dropTarget != null) {
						// The same target as the last move gets onDragOver. A new target gets
						// onDragEnter after the previous one gets onDragExit, and no target only
						// exits the previous one.
						if (lastTarget == dropTarget) {
							dropTarget.onDragOver(controller.dragSource, coordinates[0], coordinates[1],
									(int) controller.touchOffsetX, (int) controller.touchOffsetY,
									controller.dragView2, controller.dragInfo);
						} else {
							if (lastTarget != null) {
								lastTarget.onDragExit(controller.dragSource, coordinates[0], coordinates[1],
										(int) controller.touchOffsetX, (int) controller.touchOffsetY,
										controller.dragView2, controller.dragInfo);
							}
							dropTarget.onDragEnter(controller.dragSource, coordinates[0], coordinates[1],
									(int) controller.touchOffsetX, (int) controller.touchOffsetY,
									controller.dragView2, controller.dragInfo);
						}
					} else if (lastTarget != null) {
						lastTarget.onDragExit(controller.dragSource, coordinates[0], coordinates[1],
								(int) controller.touchOffsetX, (int) controller.touchOffsetY,
								controller.dragView2, controller.dragInfo);
					}
					// Stored even when null, so leaving every target resets enter and exit
					// tracking.
					controller.lastDropTarget = dropTarget;
					break;
				}

				case MotionEvent.ACTION_UP:
					CouponTouchUtils.logTouchCoordinates(ev,
							android.support.v4.media.TextAndTotals.newBuilder("StickerDragController onTouchEvent ACTION_UP: x="),
							",y=", "StickerDragController");
					if (controller.dragging) {
						controller.onDrop(x, y);
					}
					controller.endDrag(x, y);
					break;

				// Cancel ends the drag without a drop.
				case MotionEvent.ACTION_CANCEL:
					controller.endDrag(x, y);
					break;

				default:
					break;
			}
			handled = true;
		}
		// Returns false outside a drag, so those events get normal handling.
		return handled;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// During a drag every key event is consumed and not dispatched.
		return dragController.dragging || super.dispatchKeyEvent(event);
	}
}
