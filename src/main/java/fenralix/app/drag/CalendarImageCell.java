/*
 * Shows one photo inside a calendar page slot, draws it under a mask bitmap with an optional
 * coloured border, handles tap selection, and serves as both drag source and drop target. onLayout
 * places the image once per image: it restores a flipped matrix, places a cropped photo at its
 * saved offset (optionally animated through animHandler), or centres a fitting photo. The result
 * is written into drawMatrix and savedMatrix, and in the first two cases also into
 * cellState.matrixValues. The setImage* overrides clear layoutDone so that the next layout places
 * the new image. onTouch turns short taps into selection changes on the shared
 * CalendarPageFragment, onLongClick snapshots the view for the drag controller, and onDraw
 * composites photo and mask.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import dragdrop.DragSource;
import dragdrop.DragView;
import dragdrop.DropTarget;

import app.network.CouponTouchUtils;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.newcalendar.CalendarPageFragment;
import fenralix.app.photobook.PhotoBookRegistry;

import app.calendar.ui.PhotoEdit;

public class CalendarImageCell extends ImageView implements
		DragSource, DropTarget, View.OnTouchListener, View.OnLongClickListener
{

	public Context context = null;
	/**
	 * onLongClick dereferences this, so setDragController must run before a long press.
	 */
	public CalendarDragController dragController = null;

	/**
	 * The image transform: installed as the ImageView matrix and also used by onDraw to paint
	 * photoBitmap; savedMatrix is set to match after placement.
	 */
	public Matrix drawMatrix = new Matrix();
	public  Matrix savedMatrix = new Matrix();
	/**
	 * Persistent edit state. onLayout tolerates null, but updateTargetBounds, setMaskId, onDraw
	 * and the animation all dereference it.
	 */
	public PhotoEdit cellState;
	/**
	 * The slot rectangle in page source units; onLayout derives the src* and scaled* edges from
	 * it.
	 */
	public CalendarPage.ImageFrame srcInfo;
	public int cellWidth;
	public int cellHeight;
	public float srcTop;
	public float srcLeft;
	public float srcBottom;
	public float srcRight;
	public float scaledTop;
	public float scaledLeft;
	public float scaledBottom;
	public float scaledRight;
	/**
	 * Source-to-view factor, equal to view width divided by srcInfo.width; for example, a 300 px
	 * view over a 600-unit slot gives 0.5.
	 */
	public float scale;
	public PointF downPoint = new PointF();
	private PointF middlePoint = new PointF();
	public long touchDownTime;
	/**
	 * Guards onLayout so placement runs only once per image.
	 */
	public boolean layoutDone = false;
	
	public boolean disabled = false;
	/**
	 * 1 when this cell is the fragment's selected cell, 0 otherwise; CalendarDragLayer reads it
	 * for its hit-test.
	 */
	public int selectState = 0;
	
	public CalendarPageFragment pageFragment = null;
		
	/**
	 * Chooses the border shape drawn in onDraw: rectangle or ellipse. Any other id draws no
	 * border.
	 */
	public int maskResId = R.drawable.mask_rect;
	
	/**
	 * cellBitmap is the mask overlay painted over the photo; photoBitmap is the last bitmap given
	 * to setImageBitmap.
	 */
	public Bitmap cellBitmap = null;
	public Bitmap photoBitmap = null;
	
	public Paint bitmapPaint = new Paint();
	public Paint maskPaint = new Paint();
	
	public int borderWidth = 2;
	public int strokeInset = 1;
	
	//+animation info
	public int animSteps = 10;
	public int animStep = 0;
	public float stepX;
	public float stepY;
	public float targetX;
	public float targetY;
	/**
	 * Working matrix for cropped placement; it is created only in onLayout's cropped branch, which
	 * is what starts the animation.
	 */
	public float[] matrixValues;
	
	/**
	 * Each message advances one frame, setting the translation to target plus step times the
	 * remaining frames. Example: with animSteps 10, targetX -50 and stepX 3, frame 1 gives -23 and
	 * frame 10 gives -50. Frames are posted 100 ms apart, and the last one recomputes the crop
	 * bounds.
	 */
	public	Handler animHandler = new Handler()
	{
		 @Override
		 public void handleMessage(Message msg)
		 { 
			 animStep++;
			 matrixValues[2] = targetX + stepX * (animSteps - animStep);
			 matrixValues[5] = targetY + stepY * (animSteps - animStep);
			 drawMatrix.setValues(matrixValues);
			 setImageMatrix(drawMatrix);
			 // Every frame is mirrored into savedMatrix and cellState, so stopping mid-animation
			 // keeps the current position.
			 savedMatrix.set(drawMatrix);
			 for (int i = 0; i < 9; i++)
				 cellState.matrixValues[i] = matrixValues[i];

			 if (animStep < animSteps)
				 animHandler.sendEmptyMessageDelayed(0, 100);
			 else
				 updateTargetBounds();
		 }
	};
	
	public CalendarImageCell(final Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		this.context = context;
		// Touches are handled by this object itself; no long-click listener is registered here.
		setOnTouchListener(this);

		// MATRIX scale type lets drawMatrix alone control placement.
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	public void setViewPager(ViewPager pager) {
	}
	
	public void setPageFragment(CalendarPageFragment fragment) {
		this.pageFragment = fragment;
	}
	
	/**
     * {@inheritDoc}
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
		// After the first pass, later layouts leave the image where it is until a setImage* call
		// clears the flag.
		if (layoutDone)
			return;
        // Example: a slot with left 100 and width 600 in a 300 px view gives scale 0.5, scaledLeft
        // 50 and scaledRight 350.
        if (srcInfo != null) {
        	srcLeft = srcInfo.left;
        	srcTop = srcInfo.top;
        	srcRight = srcLeft + srcInfo.width;
        	srcBottom = srcTop + srcInfo.height;
        	scale = (float)(this.getWidth()) / srcInfo.width;
        	scaledLeft = srcLeft * scale;
        	scaledTop = srcTop * scale;
        	scaledRight = srcRight * scale;
        	scaledBottom = srcBottom * scale;
        }
        
        
        // There are three placement modes: a flipped cell restores its stored matrix, a cropped
        // cell fits the image and offsets it to the saved crop, and any other cell centres the
        // fitted image.
        if ((cellState != null) && (cellState.flipped)) {
		    float[] values = new float[9];
		    for (int i = 0; i < 9; i++) {
		    	values[i] = cellState.matrixValues[i];
		    }
	    	
	        drawMatrix.setValues(values);
	        // postScale multiplies the stored matrix by the slot factor.
	        drawMatrix.postScale(scale, scale);
	        setImageMatrix(drawMatrix);
	        
	        savedMatrix.set(drawMatrix);
		} else {
			 if ((cellState != null) && (cellState.cropped)) {
		    	setImageMatrix(drawMatrix);
		    	
			    	matrixValues = new float[9];
			    	drawMatrix.getValues(matrixValues);
			    	
			        int canvasWidth = getWidth();
			        int canvasHeight = getHeight();
			        float x = 0.0f;
			        float y = 0.0f;
			        
		            // Get drawable
		            Drawable drawable = getDrawable();
		            if(drawable != null) {
		                    int sourceWidth = drawable.getIntrinsicWidth();
		                    int sourceHeight = drawable.getIntrinsicHeight();
		                    matrixValues[2] = 0.0f;
		                    matrixValues[5] = 0.0f;
		                    // Comparing aspect ratios makes the image cover the cell on both axes
		                    // and overflow on one. Example: a 300x200 canvas (0.67) with a
		                    // 1000x1000 photo (1.0) scales by 0.3 to 300x300, overflowing 100 px
		                    // vertically.
		                    if (((float)canvasHeight / (float)canvasWidth) < ((float)sourceHeight / (float)sourceWidth)) {
		                        matrixValues[0] = ((1.0f * (float)canvasWidth) / (float)sourceWidth);
		                        matrixValues[4] = matrixValues[0];
		                    } else {//height ratio larger than width ratio
		                    	matrixValues[4] = ((1.0f * (float)canvasHeight) / (float)sourceHeight);
		                        matrixValues[0] = matrixValues[4];
		                    }
		                    
		                    int newWidth = (int)(sourceWidth * matrixValues[0]);
		                    int newHeight = (int)(sourceHeight * matrixValues[4]);
		                    
		                    if (((float)canvasHeight / (float)canvasWidth) < ((float)sourceHeight / (float)sourceWidth)) {
			                    y = ((float)canvasHeight / 2.0f) - ((float)newHeight / 2.0f);
			                    
			                    // The saved crop top is mapped proportionally onto the new height
			                    // and negated to shift the image up. Example: newHeight 300 with
			                    // history top 200 of height 1000 gives -60.
			                    targetY = (-1 * newHeight * cellState.history.top) / cellState.history.height;
			                } else {
			                	targetX = (-1 * newWidth * cellState.history.left) / cellState.history.width;
			            	    x = ((float)canvasWidth / 2.0f) - ((float)newWidth / 2.0f);
			                }

				        	// autoEdited is a one-shot flag: the image starts from the centred
				        	// position and is animated toward the saved offset, and clearing the
				        	// flag stops later layouts from animating again.
				        	if (cellState.autoEdited) {
				        		cellState.autoEdited = false;

			        		    matrixValues[2] = x;
			        		    matrixValues[5] = y;
		        		        drawMatrix.setValues(matrixValues);
		        		        setImageMatrix(drawMatrix);

			        		    animStep = 0;
			        		    
			        		    stepX = (Math.abs(targetX) - Math.abs(x)) / (float)animSteps;
			        		    stepY = (Math.abs(targetY) - Math.abs(y)) / (float)animSteps;
			        		    
				        		// The first frame runs as soon as the message is handled; the
				        		// handler schedules the rest.
				        		animHandler.sendEmptyMessage(0);
				        	} else {
			        		    // Without animation, the image jumps straight to the offset and
			        		    // the result is saved and turned into crop bounds at once.
			        		    matrixValues[2] = targetX;
			        		    matrixValues[5] = targetY;
		        		        drawMatrix.setValues(matrixValues);
		        		        setImageMatrix(drawMatrix);
		        		        savedMatrix.set(drawMatrix);
		        		        for (int i = 0; i < 9; i++)
		        		        	cellState.matrixValues[i] = matrixValues[i];
		        		        updateTargetBounds();
				        	}
		                }
			 } else {
		    	
		    	// This default path centres the fitted image and leaves cellState untouched.
		    	setImageMatrix(drawMatrix);
		        
				    float[] values = new float[9];
				    drawMatrix.getValues(values);
			        int canvasWidth = getWidth();
			        int canvasHeight = getHeight();
			        
		            // Get drawable
		            Drawable drawable = getDrawable();
		            if(drawable != null) {
		                    int sourceWidth = drawable.getIntrinsicWidth();
		                    int sourceHeight = drawable.getIntrinsicHeight();
		                    values[2] = 0.0f;
		                    values[5] = 0.0f;
		                    // This uses the same cover-fit rule as the cropped branch. In the
		                    // 300x200 and 1000x1000 example, y becomes 100 - 150 = -50.
		                    if (((float)canvasHeight / (float)canvasWidth) < ((float)sourceHeight / (float)sourceWidth)) {
		                        values[0] = ((1.0f * (float)canvasWidth) / (float)sourceWidth);
		                        values[4] = values[0];
		                    } else {//height ratio larger than width ratio
		                    	values[4] = ((1.0f * (float)canvasHeight) / (float)sourceHeight);
		                        values[0] = values[4];
		                    }
		                    
		                    int newWidth = (int)(sourceWidth * values[0]);
		                    int newHeight = (int)(sourceHeight * values[4]);
		                    
		                    if (((float)canvasHeight / (float)canvasWidth) < ((float)sourceHeight / (float)sourceWidth)) {
			                    values[5] = ((float)canvasHeight / 2.0f) - ((float)newHeight / 2.0f);
			                } else {
				                values[2] = ((float)canvasWidth / 2.0f) - ((float)newWidth / 2.0f);
			                }
			
		                    drawMatrix.setValues(values);
		                    setImageMatrix(drawMatrix);
		                }
		        savedMatrix.set(drawMatrix);
		    }
		}
		
		// This is set even when no drawable was present; a later setImage* call clears it again.
		layoutDone = true;
    }

	/**
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
    	// A disabled cell passes every event on unhandled.
    	if (disabled)
			return false;
		
		final ImageView view = (ImageView) v;
    	// The action is masked, so pointer actions are recognised regardless of pointer index.
    	switch (event.getAction() & MotionEvent.ACTION_MASK)
    	{
	        case MotionEvent.ACTION_DOWN:
	        {
	        	float x = event.getX();
				float y = event.getY();
				CouponTouchUtils.logTouchCoordinates(event, new StringBuilder("CalendarImageCell onTouch ACTION_DOWN: x="), ",y=", "");
				// The down point and time are kept for tap detection on release.
				downPoint.set(x, y);
				touchDownTime = System.currentTimeMillis();
	        	break;
	        }
	        
	        case MotionEvent.ACTION_POINTER_1_DOWN:
	        case MotionEvent.ACTION_POINTER_2_DOWN:
	        {
	        	break;
	        }
	        
	        case MotionEvent.ACTION_MOVE:
	        {
	        	float x = event.getX();
				float y = event.getY();
				Log.e("","CalendarImageCell onTouch ACTION_MOVE: x="+x+",y="+y);
				// Once the finger moves, any long-click listener is dropped.
				setOnLongClickListener(null);
	            break;
	        }
	        case MotionEvent.ACTION_UP:
	        {
	        	float x = event.getX();
				float y = event.getY();
				Log.e("","CalendarImageCell onTouch ACTION_UP: x="+x+",y="+y);
				setOnLongClickListener(null);
	        	// A tap means under 500 ms and under 20 px on each axis. Example: down at
	        	// (100,100), up at (112,95) after 300 ms counts as a tap; up at (125,100) does
	        	// not.
	        	if (System.currentTimeMillis() - touchDownTime < 500L)
	        		if (Math.abs(x - downPoint.x) < 20.0f && Math.abs(y - downPoint.y) < 20.0f)
		        	{
		        		if(pageFragment == null)
		        			return true;
		        		// The view tag must hold an Integer slot index. It becomes page.pageId, or
		        		// -1 when the tapped cell was already selected.
		        		int tmp = (Integer)view.getTag();
		        		if(pageFragment.selectedCell != null) {
			        		if(pageFragment.selectedCell.equals(this)){
			        			pageFragment.page.pageId = -1;
			        		}else{
			        			pageFragment.page.pageId = tmp;
			        		}
		        		}else {
		        			pageFragment.page.pageId = tmp;
		        		}
		            	// The selection toggles: with none selected this cell becomes selected;
		            	// tapping the selected cell deselects it; tapping another cell moves the
		            	// selection. Child 1 of the parent FrameLayout is the overlay shown for
		            	// the selected cell, and selectState follows the selection.
		            	if(pageFragment.selectedCell == null){
		            		pageFragment.selectedCell = this;
		            		((FrameLayout)(pageFragment.selectedCell.getParent())).getChildAt(1).setVisibility(View.VISIBLE);
		            		((FrameLayout)(pageFragment.selectedCell.getParent())).getChildAt(1).setVisibility(View.VISIBLE);
		            		pageFragment.selectedCell.selectState = 1;
		            	}else{
		            		((FrameLayout)(pageFragment.selectedCell.getParent())).getChildAt(1).setVisibility(View.GONE);
		            		if(pageFragment.selectedCell.equals(this)){
			            		pageFragment.selectedCell.selectState = 0;
		            			pageFragment.selectedCell = null;
		            			pageFragment.resizeBorderView.setVisibility(View.GONE);
		            		}else{
		            			pageFragment.selectedCell.selectState = 0;
			            		pageFragment.selectedCell = this;
			            		pageFragment.resizeBorderView.setVisibility(View.GONE);
			            		((FrameLayout)(pageFragment.selectedCell.getParent())).getChildAt(1).setVisibility(View.VISIBLE);
			            		((FrameLayout)(pageFragment.selectedCell.getParent())).getChildAt(1).setVisibility(View.VISIBLE);
			            		pageFragment.selectedCell.selectState = 1;
		            		}
		            	}
		            	Log.e("","CalendarImageCell onTouch mSelImageCell:"+pageFragment.page.pageId);
		            }	
	            // Every release is consumed, tap or not, so the view's own onTouchEvent never sees
	            // the up event.
	            return true;
	        }
	
	        case MotionEvent.ACTION_POINTER_1_UP:
	        case MotionEvent.ACTION_POINTER_2_UP:
	        	break;
	        	
	        case MotionEvent.ACTION_CANCEL:
	        {
	        	break;
	        }
    	}
    	
    	// Other actions are left unconsumed, so the view's onTouchEvent still runs and can detect
    	// a long press.
    	return false;
    }
    
    /**
	 * 
	 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
    @Override
    public boolean onLongClick(View v)
    {
    	// The clicked view is assumed to be a DragSource, or the cast throws.
    	DragSource source = (DragSource) v;
    	if (source.canDrag())
        {
        	dragController.originator = v;
        	Bitmap bitmap = null;
        	// snapshot of the view taken from its drawing cache
        	try {
        		v.clearFocus();
        		v.setPressed(false);
        		// The snapshot is taken by enabling the drawing cache on a transparent background
        		// and rebuilding it, dropping any stale cache first. The cached bitmap is copied,
        		// and an OutOfMemoryError leaves bitmap null.
        		boolean willNotCache = v.willNotCacheDrawing();
        		v.setWillNotCacheDrawing(false);
        		int color = v.getDrawingCacheBackgroundColor();
        		v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        		if (color != 0) {
        			v.destroyDrawingCache();
        		}
        		v.buildDrawingCache();
        		Bitmap cacheBitmap = v.getDrawingCache();
        		if (cacheBitmap == null) {
        			Log.e("DragController", "failed getViewBitmap(" + v + ")", new RuntimeException());
        		} else {
        			Bitmap copy = Bitmap.createBitmap(cacheBitmap);
        			v.destroyDrawingCache();
        			v.setWillNotCacheDrawing(willNotCache);
        			v.setDrawingCacheBackgroundColor(color);
        			bitmap = copy;
        		}
        	} catch (OutOfMemoryError e) {
        	}
        	if (bitmap != null) {
        		// The view's screen position is written into the controller's shared array and
        		// copied to its origin fields.
        		int[] location = dragController.screenLocation;
        		v.getLocationOnScreen(location);
        		dragController.originX = location[0];
        		dragController.originY = location[1];
        		bitmap.recycle();
        	}
        }
    	
    	// Every long click is reported as handled.
    	return true;
    }
    
    public void setDragController(CalendarDragController dragController) {
        this.dragController = dragController;
    }

    @Override
    public void onDropCompleted(View target, boolean success) {
    }

    @Override
    public boolean canDrag() {
        return true;
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset,
            int yOffset, DragView dragView, Object dragInfo) {
        // Any drop is accepted.
        return true;
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset,
            int yOffset, DragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragMove(DragSource source, int x, int y, int xOffset,
            int yOffset, DragView dragView, Object dragInfo) {
    }

    @Override
    public void resetPadding(DragSource source, int x, int y, int xOffset,
            int yOffset, DragView dragView, Object dragInfo) {
    	// Called by CalendarDragLayer when a drag leaves this target.
    	setPadding(0, 0, 0, 0);
    }

    @Override
    public void onDragStart(DragSource source, int x, int y, int xOffset,
            int yOffset, DragView dragView, Object dragInfo) {
    }
    
    /**
     * Takes the current translation and scale from drawMatrix, removes the slot's scaled edges,
     * divides by scale to return to source units, and writes the result into cellState's crop
     * rectangle.
     */
    public final void updateTargetBounds() {
	    float[] values = new float[9];
	    drawMatrix.getValues(values);
    	float right = values[0] * (float)cellWidth;
    	float bottom = values[4] * (float)cellHeight;
		
		cellState.cropLeft = ((values[2] - scaledLeft) / scale) + srcLeft + srcLeft;
		cellState.cropTop = ((values[5] - scaledTop) / scale) + srcTop + srcTop;
		cellState.cropBottom = ((values[5] + bottom - scaledBottom) / scale) + srcBottom + srcTop;
		cellState.cropRight = ((values[2] + right - scaledRight) / scale) + srcRight + srcLeft;
	}
    public void setMaskId(int id)
    {
    	// The mask id is stored in cellState.quality.
    	cellState.quality = id;
    }
    
    @Override 
    public void onDraw(Canvas canvas)   
    {
		// A disabled cell draws as a plain ImageView, without mask or border.
		if (disabled) {
	    	super.onDraw(canvas);
		} else {
	    	Bitmap maskOutput1 = null;
	    	Bitmap maskOutput2 = null;
			
	    	// cellBitmap must be non-null. Each draw rescales it to the view size into a new
	    	// bitmap, which then replaces the field.
	    	maskOutput1 = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888); 
    		Canvas canvas1 = new Canvas(maskOutput1);
			Rect rect2 = new Rect(0, 0, cellBitmap.getWidth(), cellBitmap.getHeight());
    		
    		Rect rect3 = new Rect(0, 0, this.getWidth(), this.getHeight());
    		
    		canvas1.drawBitmap(cellBitmap, rect2, rect3, null);
    		cellBitmap = maskOutput1;
    		
	    	maskOutput2 = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888); 
    		Canvas canvas2 = new Canvas(maskOutput2);
 		  
    		int color = 0x00FFFFFF;
    		color &= 0;
    		// PorterDuff.Mode.CLEAR: [0,0]
			canvas2.drawColor(color, PorterDuff.Mode.CLEAR);
    		canvas2.drawBitmap(photoBitmap, drawMatrix, null);
			canvas2.drawBitmap(cellBitmap, 0, 0, bitmapPaint);
    		
			maskPaint.setAlpha(255);
			// With a palette index set, the composite is inset by borderWidth and outlined in that
			// colour. Example: a 200x200 view with borderWidth 2 draws the image into
			// (2,2)-(198,198) and strokes (1,1)-(199,199). selectedIndex must be within
			// PhotoBookRegistry.palette.
			if (cellState.selectedIndex > -1)
			{
    			Rect rect4 = new Rect(0, 0, maskOutput2.getWidth(), maskOutput2.getHeight());
	    		Rect rect5 = new Rect(borderWidth, borderWidth, 
	    						      this.getWidth() - borderWidth, this.getHeight() - borderWidth);
    			canvas.drawBitmap(maskOutput2, rect4, rect5, maskPaint);
	    		
    			Paint fillPaint = new Paint();
	    		Rect rect6 = new Rect(strokeInset,
	    							  strokeInset,
									  this.getWidth() - strokeInset, 
									  this.getHeight() - strokeInset);
	    		fillPaint.setStyle(Paint.Style.STROKE);
				fillPaint.setAntiAlias(true);
				fillPaint.setStrokeWidth(borderWidth);
				
				fillPaint.setColor(PhotoBookRegistry.palette[cellState.selectedIndex]);
				if (maskResId == R.drawable.mask_rect)
					canvas.drawRect(rect6, fillPaint);
				else if (maskResId == R.drawable.mask_ellips)
				{
					RectF rectf6 = new RectF(rect6);
					canvas.drawOval(rectf6, fillPaint);
				}
			}
			else
	    		canvas.drawBitmap(maskOutput2, 0, 0, maskPaint);
		}
   }
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Clearing layoutDone makes the next onLayout place the new bitmap, which onDraw then
		// paints as photoBitmap.
		layoutDone = false;
		photoBitmap = bm;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The drawable and resource setters also force a new placement but leave photoBitmap
		// unchanged.
		layoutDone = false;
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		layoutDone = false;
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
