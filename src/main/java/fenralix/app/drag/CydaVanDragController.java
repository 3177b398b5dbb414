/*
 * Runs a finger-driven drag of an image cell. startDrag snapshots the touched view into a bitmap,
 * shows it as a floating overlay window at the touch point, and collects the drag layer's image
 * cells as drop targets. On release, dropAt hit-tests the point against those targets through
 * findDropTargetAt and runs the target's exit, accept and drop callbacks before reporting back to
 * the source. endDrag restores the source view, empties the target list and removes the overlay.
 * The touch point, the shared location array and the hit rectangle are fields reused across calls,
 * so touchX and touchY must be current before startDrag runs.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.model.BookmarkStore;

import fenralix.app.photoedit.CollageActivity;

public class CydaVanDragController {
	public interface DragLayerHost {
	}

	public Context context;
	
    public Object dragInfo;
    public View dragSourceView;
    public dragdrop.CydaVanDragView dragView;
    public dragdrop.CaseDragSource dragSource;
    public DragLayerHost dragLayer;
    public dragdrop.CydaVanDropTarget dropTarget;
    
    public float offsetX;
    public float offsetY;
    
    public Vibrator vibrator;
    
    public boolean dragging;
    /**
     * Last touch position in screen pixels; startDrag reads this field rather than a parameter, so
     * the caller must update it first.
     */
    public float touchX;
    public float touchY;
    public Rect hitRect = new Rect();
    /**
     * Scratch array shared by startDrag, dropAt and findDropTargetAt; after a hit it holds the
     * drop point relative to the target, not a screen location.
     */
    public final int[] location = new int[2];
    public InputMethodManager inputMethodManager;
    
	public DisplayMetrics metrics = new DisplayMetrics();
	
	// 画像セルのターゲットを追加
	public ArrayList<dragdrop.CydaVanDropTarget> dropTargets = new ArrayList<dragdrop.CydaVanDropTarget>();
    
    public CydaVanDragController(Context context){
    	this.context = context;
    	vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    /**
     * Starts a drag.
     * 
     * @param v The view that is being dragged.
     * @param source An object representing where the drag originated.
     * @param dragInfo The data associated with the object that is being dragged.
     * @param dragAction The drag action; 0 hides the source view while dragging.
     */
    public void startDrag(View v, dragdrop.CaseDragSource source, Object dragInfo, int dragAction) {
    	
    	// A source that refuses the drag ends it here, before any state is changed.
    	if (!source.allowDrag()) return;
    	
        int[] loc = location;
        
        dragSourceView = v;
        
        Bitmap bmp = null;
        try {
        	v.clearFocus();
        	v.setPressed(false);

        	// Caching is forced on and the background made transparent so the snapshot has no
        	// opaque fill; the original settings are put back only once a bitmap is obtained.
        	boolean willNotCache = v.willNotCacheDrawing();
        	v.setWillNotCacheDrawing(false);
        	
        	int color = v.getDrawingCacheBackgroundColor();
        	v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

        	// A cache built earlier with a non-transparent background is thrown away so the
        	// rebuild uses the transparent one.
        	if (color != 0) {
        		v.destroyDrawingCache();
        	}

        	v.buildDrawingCache();
        	Bitmap cacheBmp = v.getDrawingCache();

        	if(cacheBmp != null){
        	    // The cache is copied because destroying the cache on the next line releases the
        	    // bitmap the view returned.
        	    bmp = Bitmap.createBitmap(cacheBmp);
        	    v.destroyDrawingCache();
        	    v.setWillNotCacheDrawing(willNotCache);
        	    v.setDrawingCacheBackgroundColor(color);
        	} else {
        		Log.e("DragController", "failed getViewBitmap(" + v + ")", new RuntimeException());
        		bmp = null;
        	}
        } catch(OutOfMemoryError e) {
        	bmp = null;
        }

        	// On a failed snapshot or out-of-memory the drag silently never starts: dragging stays
        	// false and no targets are registered.
        	if(bmp == null){
        		return;
        	}
        
        // Calculate the offset from the upper-left corner of the source
        // view to the location the drag started
        v.getLocationOnScreen(loc);
        int left = loc[0];
        int top = loc[1];
        int width = bmp.getWidth();
        int height = bmp.getHeight();
		
	    if(inputMethodManager == null) {
	    	inputMethodManager = 
	    		(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    }
	    // Closes any open soft keyboard before the overlay is shown.
	    inputMethodManager.hideSoftInputFromWindow(null, 0);
	        
	    final CydaVanDragLayer dragLayer = (CydaVanDragLayer) this.dragLayer;
	    if(dragLayer != null){
	    	// 配置されている画像セルビューを取得
	    	final int numElementCount = BookmarkStore.bookmarks.size();
	    	for(int i = 0 ; i < numElementCount ; i++){
	    		final int imageCellId = CollageActivity.IMAGE_CELLS[i];

	    		FrameLayout frameLayout = dragLayer.findViewById(imageCellId);
	    		CydaVanImageCell imageCellView = (CydaVanImageCell) frameLayout.getChildAt(0);

	    		dragLayer.dragController.dropTargets.add(imageCellView);
	    	}
	    }
        
        // Adjust the drag coordinates to account for the offset
        offsetX = touchX - left;
        // With offsetX, the finger's distance from the view's top-left corner, e.g. a touch at
        // (250, 400) on a view at (200, 380) gives (50, 20); dropAt passes it on to the target.
        offsetY = touchY - top;
        
        // ドラッグ中フラグを立てる
        dragging = true;
        
        this.dragSource = source;
        this.dragInfo = dragInfo;

        // Start the drag
        vibrator.vibrate(35);
        
		dragView = new dragdrop.CydaVanDragView(context,
				bmp, (int)touchX - left, (int)touchY - top, 0, 0, width, height);

		// Show the drag view as an overlay window under the finger
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				(int) touchX - dragView.registrationX, (int) touchY - dragView.registrationY,
				WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		// TOP|LEFT gravity makes the params' x and y absolute screen offsets, so the window's
		// corner lands at the touch point minus the drag view's registration point.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.token = null;
		params.setTitle("DragView");
		dragView.layoutParams = params;
		dragView.windowManager.addView(dragView, params);

        bmp.recycle();
        
        // With action 0 the source gives up its layout space until endDrag makes it visible again.
        if (dragAction == 0) {
            v.setVisibility(View.GONE);
        }
    }
    
    /**
     * Clamp val to be &gt;= min and &lt; max.
     */
    public static int clamp(int val, int min, int max) {
        // Example: with min 0 and max 10, -3 gives 0, 12 gives 9, and 10 itself gives 9 because
        // max is exclusive.
        if (val < min) {
            return min;
        } else if (val >= max) {
            return max - 1;
        } else {
            return val;
        }
    }
    
    public final boolean dropAt(float x, float y) {
    	final int[] dragViewLoc = location;		
		
		dragdrop.CydaVanDropTarget dropTarget = findDropTargetAt((int) x, (int) y, dragViewLoc);
		
		// Returns true whenever a target lies under the point, even if it rejects the drop; false
		// means no target was hit and no callbacks ran.
		if (dropTarget != null) {
			// The target first gets a drag exit, then decides whether to accept; either way the
			// source learns the outcome through onDropCompleted with the target cast to a View.
			dropTarget.onDragExit(dragSource, dragViewLoc[0], dragViewLoc[1],
			        (int) offsetX, (int) offsetY, dragView, dragInfo);
			if (dropTarget.acceptDrop(dragSource, dragViewLoc[0], dragViewLoc[1],
        			(int) offsetX, (int) offsetY, dragView, dragInfo))
				{
				dropTarget.onDrop(dragSource, dragViewLoc[0], dragViewLoc[1],
				        (int) offsetX, (int) offsetY, dragView, dragInfo);
				dragSource.onDropCompleted((View) dropTarget, true);
				}else {
	        	dragSource.onDropCompleted((View) dropTarget, false);
				}
			return true;
		}
		
        return false;
    }
    
    /**
     * Finds the topmost drop target containing the given screen point.
     *
     * @param x the X screen coordinate
     * @param y the Y screen coordinate
     * @param dragViewLoc receives the point relative to the found target
     */
    public final dragdrop.CydaVanDropTarget findDropTargetAt(final int x, final int y, final int[] dragViewLoc) {
    	
    	dragdrop.CydaVanDropTarget lastTarget = null;
		
    	final Rect r = hitRect;
		
		ArrayList<dragdrop.CydaVanDropTarget> dropTargets = this.dropTargets;
		
		// Walking from the end means the most recently added target wins where targets overlap.
		for(int i = dropTargets.size() - 1 ; i >= 0 ; i--) {
			
			dragdrop.CydaVanDropTarget dropTarget = dropTargets.get(i);
			dropTarget.getHitRect(r);
			dropTarget.getLocationOnScreen(dragViewLoc);
			// getHitRect is in the parent's coordinates; shifting by screen position minus
			// left/top moves it to screen coordinates, e.g. left 100 in the parent but 140 on
			// screen shifts the rectangle 40 pixels right.
			r.offset(dragViewLoc[0] - dropTarget.getLeft(), dragViewLoc[1] - dropTarget.getTop());
			
			if (r.contains(x, y)) {
				// Converts the point to target-relative coordinates in place; on a miss the array
				// keeps the last target's screen position.
				dragViewLoc[0] = x - dragViewLoc[0];
				dragViewLoc[1] = y - dragViewLoc[1];
				
				lastTarget = dropTarget;
				return lastTarget;
			}
		}
		
    	return null;
    }
    
    public final void endDrag() {
		// Calls made while no drag is active do nothing.
		if (dragging) {
			dragging = false;

			if (dragSourceView != null) {
				dragSourceView.setVisibility(View.VISIBLE);
			}

			// clear targets
			if (dragLayer != null) {
				((CydaVanDragLayer) dragLayer).dragController.dropTargets = new ArrayList<>();
			}

			// clear View
			if (dragView != null) {
				dragView.windowManager.removeView(dragView);
				dragView = null;
			}

		}

	}
    

    /** Drag state the drag layer keeps here between touch events. */
    public dragdrop.CaseDropTarget lastDropTarget;
}
