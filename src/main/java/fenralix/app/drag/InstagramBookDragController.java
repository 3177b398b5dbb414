/*
 * Drags photo-book image cells either to move or to resize a frame on a two-page spread. startDrag
 * snapshots the cell, or draws a handle outline for resizing, and hands the bitmap to
 * startDragWithBitmap, which registers the drag layer's cells as drop targets and shows a
 * DragView. On release endDrag turns the finger's screen travel into page units, updates the
 * cell's BookPage.ImageFrame so it stays on its page and no smaller than the minimum frame size,
 * and has the fragment refresh. dragMode, resizeEdge, dragCell and grabOffsetX/Y must be set
 * before the drag starts, and touchX/touchY kept current, because the methods read these fields
 * rather than parameters.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.DownloadAndMeasure;

import java.util.ArrayList;
import java.util.Objects;

import fenralix.app.R;
import fenralix.app.instagrambook.BookPage;
import fenralix.app.instagrambook.PhotoBookEditFragment;

import app.render.AppUtils;

import dragdrop.InstagramBookDragSource;
import dragdrop.DragView;
import dragdrop.DropTarget;

public class InstagramBookDragController {
	public interface InstagramBookDragLayerHost {
	}

	public InstagramBookImageCell dragCell = null;
	/**
	 * 1 moves the frame and 2 resizes it; with any other value startDrag shows nothing and
	 * dragging stays false.
	 */
	public int dragMode = 0;
	/**
	 * Edge being resized in mode 2: 1 left, 2 top, 3 right, 4 bottom; any other value leaves the
	 * frame size unchanged.
	 */
	public int resizeEdge = 0;
	public int viewWidth = 0;
	public int viewHeight = 0;
	/**
	 * Screen position of the source view's top-left corner when the drag began; endDrag measures
	 * travel from here.
	 */
	public float startX, startY;
	public Context context;
	
    public Object dragInfo;
    public View sourceView;
    public InstagramBookDragSource dragSource;
    public InstagramBookDragLayerHost dragLayerHost;
    public DropTarget dragLayer;
    public DragView dragView;
    
    public float grabOffsetX;
    public float grabOffsetY;
    public float offsetX;
    public float offsetY;
    
    public Vibrator vibrator;
    
    public boolean dragging;
    public float touchX;
    public float touchY;
    public Rect hitRect = new Rect();
    public final int[] location = new int[2];
    public InputMethodManager inputMethodManager;
    
	public DisplayMetrics metrics = new DisplayMetrics();
	
	// 画像セルのターゲットを追加
	public ArrayList<DropTarget> dropTargets = new ArrayList<DropTarget>();
    
    /**
     * Margin the resize outline adds on every side; overwritten from the bubbleRadius dimension
     * whenever an outline is built.
     */
    public int bubbleRadius = 10;

    public float anchorX = 0.0f;
    public float anchorY = 0.0f;

	public InstagramBookDragController(Context context) {
		this.context = context;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}
    
    /**
     * Clamp val to be &gt;= min and &lt; max.
     */
    public static int clamp(int val, int min, int max) {
        // Example: clamp(5, 0, 5) gives 4 because max is exclusive, and clamp(-1, 0, 5) gives 0.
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
		
		DropTarget dropTarget = findDropTargetAt((int) x, (int) y, dragViewLoc);
		
		// True whenever a target lies under the point, even if it rejects the drop; the target
		// gets onDragExit before acceptDrop decides.
		if (dropTarget != null) {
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
    public final DropTarget findDropTargetAt(final int x, final int y, final int[] dragViewLoc) {
    	
		Rect r = hitRect;
		
		ArrayList<DropTarget> dropTargets = this.dropTargets;
		
		// Iterating backwards lets the most recently added target win on overlap.
		for(int i = dropTargets.size() - 1 ; i >= 0 ; i--) {
			
			DropTarget dropTarget = dropTargets.get(i);
			dropTarget.getHitRect(r);
			dropTarget.getLocationOnScreen(dragViewLoc);
			// Moves the parent-relative hit rectangle into screen coordinates so it can be
			// compared with the raw touch point.
			r.offset(dragViewLoc[0] - dropTarget.getLeft(), dragViewLoc[1] - dropTarget.getTop());
			
        	if (r.contains(x, y)) {
        		dragViewLoc[0] = x - dragViewLoc[0];
        		dragViewLoc[1] = y - dragViewLoc[1];
				
				DropTarget lastTarget = dropTarget;
        		return lastTarget;
        	}
        }
    	
    	return null;
    }
    	
    public final void endDrag(int x,int y) {
		if (dragging) {
			dragging = false;

			if (sourceView != null) {

				// Finger travel in screen pixels from the start corner plus grab offset, e.g.
				// start 200, grab 30 and release at 260 give 30.
				final float pageDx = (x - (startX + grabOffsetX));
				final float pageDy = (y - (startY + grabOffsetY));

				final InstagramBookImageCell cell = dragCell;
				final int mode = dragMode;
				final int edge = resizeEdge;
				// Throws NullPointerException when no cell was set, before any frame is changed,
				// whatever the mode.
				Objects.requireNonNull(cell);

				// dragMode 1: move the image frame within its page
				if (mode == 1) {
					PhotoBookEditFragment fragment = cell.pageFragment;
					int index = (Integer) cell.getTag();
					BookPage.ImageFrame frame = fragment.pageData.imageFrames.get(index);
					float halfWidth = fragment.pageData.getPageWidth() / 2.0F;
					float pageHeight = fragment.pageData.getPageHeight();
					// Converts screen pixels to page units: a 300-unit frame shown 150 pixels wide
					// gives 2, so 30 pixels of travel moves it 60 units.
					float scale = frame.width / cell.getWidth();
					float oldLeft = frame.x;
					float width = frame.width;
					float oldTop = frame.y;
					float height = frame.height;
					float newLeft = oldLeft + pageDx * scale;
					frame.x = newLeft;
					float newTop = oldTop + scale * pageDy;
					frame.y = newTop;
					// The page is picked by the frame's original centre against the spread's
					// midpoint, so the frame stays on the page it started on.
					if (width / 2.0F + oldLeft < halfWidth) {
						// left page
						if (newLeft < 0.0F) {
							frame.x = 0.0F;
						}
						if (newTop < 0.0F) {
							frame.y = 0.0F;
						}
						float left = frame.x;
						float right = width + left;
						// Pushes the frame back so its right edge meets the page middle, e.g.
						// halfWidth 500, width 200 and x 350 give right 550, so x becomes 300.
						if (right > halfWidth) {
							frame.x = left - (right - halfWidth);
						}
						float top = frame.y;
						if (top + height > pageHeight) {
							frame.y = com.google.firebase.LayoutHelpers.keepInside(height, top, pageHeight, top);
						}
					} else {
						// right page
						float pageLeft = fragment.pageGap + halfWidth;
						// The right page begins after the gap between pages, so pageGap plus
						// halfWidth is its left bound.
						if (newLeft < pageLeft) {
							frame.x = pageLeft;
						}
						if (newTop < 0.0F) {
							frame.y = 0.0F;
						}
						float left = frame.x;
						float right = width + left;
						// The spread is two pages of halfWidth each; the gap is not added to this
						// right bound.
						float spreadWidth = halfWidth * 2.0F;
						if (right > spreadWidth) {
							frame.x = left - (right - spreadWidth);
						}
						float top = frame.y;
						if (top + height > pageHeight) {
							frame.y = com.google.firebase.LayoutHelpers.keepInside(height, top, pageHeight, top);
						}
					}
					// Marks the frame as edited and sets the fragment's pending mode before the
					// page is redrawn with the new frame.
					frame.modified = true;
					fragment.pendingMode = 2;
					fragment.refreshPage();
				}

				// dragMode 2: resize the image frame by the dragged edge
				if (mode == 2) {
					PhotoBookEditFragment fragment = cell.pageFragment;
					int index = (Integer) cell.getTag();
					BookPage.ImageFrame frame = fragment.pageData.imageFrames.get(index);
					float halfWidth = fragment.pageData.getPageWidth() / 2.0F;
					float pageHeight = fragment.pageData.getPageHeight();
					float scale = frame.width / cell.getWidth();
					float dx = pageDx * scale;
					float dy = scale * pageDy;
					float left = frame.x;
					float width = frame.width;
					float centerX = width / 2.0F + left;
					float top = frame.y;
					float height = frame.height;
					if (edge == 1) {
						// left edge
						float newWidth = width - dx;
						float minSize = fragment.minFrameSize;
						// Too narrow a frame keeps its right edge fixed: left 100, width 120, min
						// 50 and dx 90 give newWidth 30, so x becomes 170 and width 50, still
						// ending at 220.
						if (newWidth < minSize) {
							frame.x = width - minSize + left;
							frame.width = minSize;
						} else {
							float newLeft = left + dx;
							frame.x = newLeft;
							frame.width = newWidth;
							// The left edge stops at its page's left bound; on the left page a
							// negative newLeft is added to the width so the right edge stays put.
							if (centerX < halfWidth) {
								if (newLeft < 0.0F) {
									frame.width = newWidth + newLeft;
									frame.x = 0.0F;
								}
							} else {
								float gap = fragment.pageGap;
								float pageLeft = halfWidth + gap;
								if (newLeft < pageLeft) {
									frame.width = DownloadAndMeasure.lessTwoPlus(newLeft, halfWidth, gap, newWidth);
									frame.x = pageLeft;
								}
							}
						}
					} else if (edge == 2) {
						// top edge
						float newTop = top + dy;
						// dy is limited so the top stays at or below 0 and the height stays at
						// least minFrameSize; top 40, height 100, min 30 and dy 90 give newTop 130
						// past the limit 110, so dy becomes 70, y 110 and height 30.
						if (newTop < 0.0F) {
							dy = top * -1.0F;
						} else {
							float minSize = fragment.minFrameSize;
							if (newTop > top + height - minSize) {
								dy = height - minSize;
							}
						}
						frame.y = top + dy;
						frame.height = height - dy;
					} else if (edge == 3) {
						// right edge
						float newWidth = width + dx;
						float minSize = fragment.minFrameSize;
						if (newWidth < minSize) {
							frame.width = minSize;
						} else {
							frame.width = newWidth;
							float right = newWidth + left;
							// Widening stops at the edge of the page holding the frame's original
							// centre: the page middle for the left page, the spread's right end
							// otherwise.
							if (centerX < halfWidth) {
								if (right > halfWidth) {
									frame.width = halfWidth - left;
								}
							} else {
								float spreadWidth = halfWidth * 2.0F;
								if (right > spreadWidth) {
									frame.width = spreadWidth - left;
								}
							}
						}
					} else if (edge == 4) {
						// bottom edge
						float bottom = top + height;
						// Growth stops at the page bottom and shrinking at minFrameSize; height
						// 100, min 30 and dy -90 cap the shrink at 70.
						if (bottom + dy > pageHeight) {
							dy = pageHeight - bottom;
						} else if (dy < 0.0F) {
							float shrink = Math.abs(dy);
							float maxShrink = frame.height - fragment.minFrameSize;
							if (shrink > maxShrink) {
								dy = maxShrink * -1.0F;
							}
						}
						frame.height += dy;
					}
					frame.modified = true;
					fragment.pendingMode = 2;
					fragment.refreshPage();
					// The cell's resizing flag is cleared only after a resize, not after a move.
					cell.resizing = false;
				}

				((View) sourceView.getParent()).setVisibility(View.VISIBLE);

			}

			// clear targets
			if (dragLayerHost != null) {
				((InstagramBookDragLayer) dragLayerHost).dragController.dropTargets = new ArrayList<>();
			}

			// clear View
			if (dragView != null) {
				dragView.windowManager.removeView(dragView);
				dragView = null;
			}
		}

	}

	public void startDragWithBitmap(Bitmap bmp, int left, int top,
			int originalLeft, int originalTop, int width, int height,
			InstagramBookDragSource source, Object dragInfo, int dragAction) {
	    if(inputMethodManager == null) {
	    	inputMethodManager = 
	    		(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    }
	    // Closes any open soft keyboard before the drag view appears.
	    inputMethodManager.hideSoftInputFromWindow(null, 0);
	        
	    final InstagramBookDragLayer dragLayer = (InstagramBookDragLayer) this.dragLayerHost;
	    if(dragLayer != null){
	    	// 配置されている画像セルビューを取得
	    	final int numElementCount = dragLayer.getChildCount();
	    	for(int i = 0 ; i < numElementCount ; i++){
	    		final int imageCellId = PhotoBookEditFragment.imageCellIds[i];

	    		FrameLayout frameLayout = dragLayer.findViewById(imageCellId);
	    		InstagramBookImageCell imageCellView = (InstagramBookImageCell) frameLayout.getChildAt(0);

	    		dragLayer.dragController.dropTargets.add(imageCellView);
	    	}
	    }

        
        // Adjust the drag coordinates to account for the offset
        offsetX = touchX - left;
        // With offsetX, the finger's distance from the bitmap's corner; in resize mode left and
        // top already include the outline margin.
        offsetY = touchY - top;
        
        // ドラッグ中フラグを立てる
        dragging = true;
        
        this.dragSource = source;
        this.dragInfo = dragInfo;

        // Start the drag
        vibrator.vibrate(35);
        
		// DragView gets the finger's position inside the bitmap so the image keeps the same point
		// under the finger.
		dragView = new DragView(context, bmp, (int)touchX - left, (int)touchY - top, originalLeft, originalTop, width, height);
        dragView.show(null, (int) touchX, (int) touchY);
    }

    /**
     * Starts a drag.
     * 
     * @param v The view that is being dragged.
     * @param source An object representing where the drag originated.
     * @param dragInfo The data associated with the object that is being dragged.
     * @param dragAction The drag action; in move mode 0 hides the source view while dragging.
     */
    public void startDrag(View v, InstagramBookDragSource source, Object dragInfo, int dragAction) {
    	
    	if (!source.allowDrag()) return;

        sourceView = v;

        Bitmap bmp = null;

        try {
            v.clearFocus();
            v.setPressed(false);

            boolean willNotCache = v.willNotCacheDrawing();
            v.setWillNotCacheDrawing(false);

            int color = v.getDrawingCacheBackgroundColor();
            v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

            // A cache built earlier with a non-transparent background is rebuilt so the snapshot
            // is transparent.
            if (color != 0) {
                v.destroyDrawingCache();
            }

            v.buildDrawingCache();
            Bitmap cacheBmp = v.getDrawingCache();

            if (cacheBmp == null) {
                Log.e("DragController", "failed getViewBitmap(" + v + ")", new RuntimeException());
                bmp = null;
            } else {
                bmp = Bitmap.createBitmap(cacheBmp);
                v.destroyDrawingCache();
                v.setWillNotCacheDrawing(willNotCache);
                v.setDrawingCacheBackgroundColor(color);
            }
        } catch(OutOfMemoryError e) {
            bmp = null;
        }

        // No bitmap means no drag: dragging stays false and no targets are registered.
        if(bmp == null){
            return;
        }
        
        int[] loc = location;
        int left = 0 ;
        int top = 0;
        
        v.getLocationOnScreen(loc);
        left = loc[0];
        top  = loc[1];
        // Recorded before the mode check so endDrag can measure travel from the view's own corner
        // in both modes.
        startX = left;
        startY = top;
        
        // dragMode 1: move, 2: resize
        if(dragMode == 1){
        	
            int width = bmp.getWidth();
            int height = bmp.getHeight();
        	
        	startDragWithBitmap(bmp, left, top, 0, 0, width, height, source, dragInfo, dragAction);

        	// In move mode with action 0 the cell's parent container is hidden; endDrag shows it
        	// again.
        	if (dragAction == 0) {
        		View parent = (View)v.getParent();
        		parent.setVisibility(View.GONE);
        	} 
        	
        }
        if(dragMode == 2){
        	
            viewWidth = v.getWidth();
            viewHeight = v.getHeight();
        	bubbleRadius = (int) context.getResources().getDimension(R.dimen.bubbleRadius);
        	
        	// The outline replaces the snapshot and is bubbleRadius larger on every side, so its
        	// screen corner moves up and left by that amount.
        	bmp = createBubbleBitmap(v.getWidth(), v.getHeight());

            int bitmapLeft = left - bubbleRadius;        
            int bitmapTop = top - bubbleRadius;        
            int bitmapWidth = bmp.getWidth();
            int bitmapHeight = bmp.getHeight();
            
        	startDragWithBitmap(bmp, bitmapLeft, bitmapTop, 0, 0, bitmapWidth, bitmapHeight, source, dragInfo, dragAction);
        	
        	FrameLayout parent = (FrameLayout)v.getParent();
        	View tmp = parent.getChildAt(1);
        	// Hides the parent's second child while the resize outline is shown.
        	tmp.setVisibility(View.GONE);
        	
        }
        
        bmp.recycle();
        
    }

    public Bitmap createBubbleBitmap(int width, int height){

    	// 丸めた半径
    	int r = (int) context.getResources().getDimension(R.dimen.bubbleRadius);
        
        bubbleRadius = r;

    	// Example: width 100, height 60 and r 10 give a 120 by 80 bitmap with the rectangle from
    	// (10,10) to (110,70) and handles centred at (60,10), (110,40), (60,70) and (10,40), each
    	// fitting inside the margin.
    	int w = width + r*2;
    	int h = height + r *2;
    	
    	Bitmap canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(canvasBitmap);

        // 枠線のペイント
        Paint p = new Paint();
    	String colorString = "#ffffcc00";
        p.setColor(Color.parseColor(colorString));
        p.setStrokeWidth(AppUtils.dipToPx(context, 2.0F));	
        
        // drawLines reads each four floats as one segment, so these 16 values draw the four sides
        // as start and end points.
        float[] arrayPointBubbleClockWise = {
        		r,r, // 左上から
        		( w-r), r, // 右端
        		( w-r), r, // 右上
        		( w-r), (h-r), // 右下
        		( w-r), (h-r), // 下 右端
        		r, (h-r), // 左下
        		r, (h-r), // 左 下
        		r  , r	 , // 左上 最初に戻る
        		};
        
        canvas.drawLines(arrayPointBubbleClockWise, p);
        
        // The paint keeps its default fill style, so each handle is a filled circle of radius r.
        canvas.drawCircle( (r+(width/2)), r, r, p); // 上の丸
        canvas.drawCircle( (r+width), (r+(height/2)), r, p); // 右の丸
        canvas.drawCircle( (r+(width/2)), (r+height), r, p); // 下の丸
        canvas.drawCircle(r, (r+(height/2)), r, p); //左の丸

        return canvasBitmap;
    }

    /** Drag state the drag layer keeps here between touch events. */
    public DropTarget lastDropTarget;
    public float lastDeltaX;
    public float lastDeltaY;
}
