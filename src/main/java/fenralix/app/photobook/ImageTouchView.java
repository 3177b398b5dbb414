/*
 * Shows a photo inside a photo frame and lets the user pan it, pinch-zoom it and, when cropMode is
 * 0, drag two crop handles, while keeping the image matrix within limits. Once item and
 * fitWidth/fitHeight are set, loadBitmap installs the rotated bitmap. The first onLayout then maps
 * the frame rectangle into view pixels and either restores a saved matrix and crop from item or
 * centres the image with fitImage, and resetLimitMatrix seeds the fallback matrix. onDraw shades
 * everything outside the crop rectangle and records handle positions, which onTouch hit-tests;
 * every touch event ends by passing matrix through clampMatrix before the view uses it.
 */
package fenralix.app.photobook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.SpanMath;

import app.render.AppUtils;

import app.model.PlacedImage;

import fenralix.app.R;

import app.network.MiscUtils;

public class ImageTouchView extends ImageView implements View.OnTouchListener {
	// original view size
	public int viewWidth, viewHeight = 0;
	
	// Bitmap size and matrices
	public int bitmapWidth, bitmapHeight = 0;
	/**
	 * Live image matrix given to the view; Android's value indices 0 and 4 are the x and y scale,
	 * and 2 and 5 are the x and y translation.
	 */
	public Matrix matrix = new Matrix();
	/**
	 * Snapshot taken at touch down or second finger down; drag and pinch rebuild matrix from it on
	 * each move, so their deltas are totals since the gesture began.
	 */
	public Matrix savedMatrix = new Matrix();
	/**
	 * Fallback that clampMatrix restores scale and translation from when a scale leaves its range;
	 * resetLimitMatrix rebuilds it and each successful clamp overwrites it.
	 */
	public Matrix lastValidMatrix = new Matrix();
	
	// Active State
	// 0 = nothing; 1 = drag; 2 = pinch; 3 = adjust size
	public int mode = 0;
	public PointF startPoint = new PointF();
	public PointF midPoint = new PointF();
	/**
	 * Finger spacing when the second pointer went down; the pinch scale is the current spacing
	 * divided by this value.
	 */
	public float oldDistance = 1f;
	/**
	 * Guards onLayout so setup runs only on the first layout; later layouts keep the existing
	 * matrix and crop.
	 */
	public boolean initialized = false;
	public Bitmap handleBitmap;
	/**
	 * Half the handle bitmap height, subtracted from both coordinates so each circle is drawn
	 * centred on its point.
	 */
	public int handleRadius = 0;

	// Fit and Fill Size
	public float fitWidth, fitHeight = 0;
	/**
	 * Factor that onLayout multiplies fitWidth and fitHeight by to turn the frame size into view
	 * pixels.
	 */
	public float fitScale = 1.0F;
	public float fitLeft, fitTop, fitRight, fitBottom = 0;
	
	// Adjustment Handlers
	public int cropMode = 1;
	/**
	 * With cropMode 1 the image must cover the fit rectangle on both axes; with cropMode 0,
	 * adjustAxis 1 means the image fills the frame height and the handles move the left and right
	 * edges, and 0 means it fills the width and the handles move the top and bottom.
	 */
	public int adjustAxis = 1;
	/**
	 * Passed to the bitmap loader, so changing it takes effect only on the next loadBitmap call.
	 */
	public int imageRotation = 0;

	public float bitmapCropLeft, bitmapCropTop = 0;
	public float bitmapCropRight, bitmapCropBottom = 0;
	/**
	 * Crop rectangle in view pixels; onDraw draws it and the handle gesture moves two opposite
	 * edges by the same amount.
	 */
	public float cropLeft, cropRight = 0;
	public float cropTop, cropBottom = 0;
	/**
	 * Handle centres from the latest onDraw; ACTION_DOWN tests touches against them, so they stay
	 * at zero until the first draw.
	 */
	public float handleStartX, handleEndX = 0;
	public float handleStartY, handleEndY = 0;
	/**
	 * Which handle is held: 1 for the top or left one, 2 for the bottom or right one.
	 */
	public float activeHandle = 0;
	
	// Minimum scale
	public float minScaleX, minScaleY = 0;
	
	// Frame and shade paints
	public Paint framePaint, shadePaint;

	/**
	 * Supplies the file path, the locked flag and, when locked, the saved nine matrix values and
	 * the crop edges in bitmap pixels; onLayout dereferences it without a null check.
	 */
	public PlacedImage item = null;
	public Bitmap displayBitmap = null;
	/** The photo frame on the page, in page units; the edit screen sets it and maps the crop back with it. */
	public float frameLeft, frameTop, frameRight, frameBottom;

	
	/**
	 * MATRIX scale type is needed for setImageMatrix to position the drawable at all; the view
	 * listens to its own touches.
	 */
	public ImageTouchView(Context paramContext, AttributeSet paramAttributeSet)
	{
		super(paramContext, paramAttributeSet, 0);
		setOnTouchListener(this);
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	/**
	 * Any earlier bitmap is recycled before the new one is loaded; bitmapWidth and bitmapHeight
	 * come from the loaded result, so fitImage and resetLimitMatrix must run after this call to
	 * use the new size.
	 */
	public void loadBitmap()
	{
		if (this.displayBitmap != null) {
			this.displayBitmap.recycle();
			this.displayBitmap = null;
		}
		
		// Load the rotated bitmap and use it as the drawable
		this.displayBitmap = AppUtils.loadBitmapRotated(item.filePath, 800, this.imageRotation);
		Drawable localDrawable = new BitmapDrawable(getResources(), displayBitmap);
		
		// Bitmap size
		this.bitmapWidth = this.displayBitmap.getWidth();
		this.bitmapHeight = this.displayBitmap.getHeight();
		this.setImageDrawable(localDrawable);
	}
	
	// cannot go more than specific scaling and border limits
	public final boolean clampMatrix(Matrix paramMatrix)
	{
		// Adjusts paramMatrix in place and returns true, or returns false either with no change
		// when there is no drawable or after reverting an out-of-range scale.
		float[] arrayOfFloat1 = new float[9];
		paramMatrix.getValues(arrayOfFloat1);
		float[] arrayOfFloat2 = new float[9];
		this.lastValidMatrix.getValues(arrayOfFloat2);
		Drawable localDrawable = this.getDrawable();
		if (localDrawable == null)
			return false;
		int cdsWidth = localDrawable.getIntrinsicWidth();
		int cdHeight = localDrawable.getIntrinsicHeight();
		// Each scale must lie between its minimum and three times it; with minScaleX 0.5 a pinch
		// to 1.6 fails, and scale and translation are copied back from lastValidMatrix.
		if (arrayOfFloat1[0] > this.minScaleX * 3.0F || arrayOfFloat1[0] < this.minScaleX || arrayOfFloat1[4] > 3.0F * this.minScaleY|| arrayOfFloat1[4] < this.minScaleY) {
			arrayOfFloat1[0] = arrayOfFloat2[0];
			arrayOfFloat1[4] = arrayOfFloat2[4];
			arrayOfFloat1[2] = arrayOfFloat2[2];
			arrayOfFloat1[5] = arrayOfFloat2[5];
			paramMatrix.setValues(arrayOfFloat1);
			this.lastValidMatrix.set(paramMatrix);
			return false;
			}

		// On-screen image size in view pixels, truncated to whole pixels.
		int currentWidth = (int)(cdsWidth * arrayOfFloat1[0]);
		int currentHeight = (int)(cdHeight * arrayOfFloat1[4]);		
	    float adjustment;

		// Stops the image edges from moving inside the fit rectangle; with fitLeft 200, fitRight
		// 800 and width 700, an x offset of 250 becomes 200, and 200 + 700 still reaches 800.
		if ((this.cropMode == 1) || ((this.cropMode == 0) && (this.adjustAxis == 0))) {
			if (arrayOfFloat1[2] > this.fitLeft)
				arrayOfFloat1[2] = this.fitLeft;
			if (arrayOfFloat1[2] + currentWidth < this.fitRight)
				arrayOfFloat1[2] = (this.fitRight - currentWidth);
			
		}
		if ((this.cropMode == 1) || ((this.cropMode == 0) && (this.adjustAxis == 1))) {
			if (arrayOfFloat1[5] > this.fitTop)
				arrayOfFloat1[5] = this.fitTop;
			if (arrayOfFloat1[5] + currentHeight < this.fitBottom)
				arrayOfFloat1[5] = (this.fitBottom - currentHeight);
		}
		
		// Vertical Lock
		if (this.cropMode == 0 && this.adjustAxis == 0) {
			// When the image has become shorter than the crop band, the band shrinks equally from
			// both ends; a 400-pixel band over a 300-pixel image loses 50 at each end.
			if (currentHeight < this.cropBottom - this.cropTop) {
				adjustment = (this.cropBottom - this.cropTop - currentHeight) / 2.0F;
				this.cropBottom -= adjustment;
				this.cropTop += adjustment;
			}
		    // Moves the image one pixel at a time toward the band until its top reaches cropTop or
		    // its bottom reaches cropBottom; the second loop does the same upward.
		    if ((arrayOfFloat1[5] < this.cropTop) && (arrayOfFloat1[5] + currentHeight < this.cropBottom))
		    for (;;)
		    {
		        if ((arrayOfFloat1[5] >= this.cropTop) || (arrayOfFloat1[5] + currentHeight >= this.cropBottom)) {
		          break;
		        }
		        arrayOfFloat1[5] += 1.0F;
		      }
		    if ((arrayOfFloat1[5] > this.cropTop) && (arrayOfFloat1[5] + currentHeight > this.cropBottom)) {
		        for (;;)
		        {
		          if ((arrayOfFloat1[5] <= this.cropTop) || (arrayOfFloat1[5] + currentHeight <= this.cropBottom)) {
		            break;
		          }
		          arrayOfFloat1[5] -= 1.0F;
		        }
		    }
		}
		
		// Horizontal Lock
	    if (this.cropMode == 0 && this.adjustAxis == 1) {
			if (currentWidth < this.cropRight - this.cropLeft) {
				adjustment = (this.cropRight - this.cropLeft - currentWidth) / 2.0F;
				this.cropLeft += adjustment;
				this.cropRight -= adjustment;
			}
	        if ((arrayOfFloat1[2] < this.cropLeft) && (arrayOfFloat1[2] + currentWidth < this.cropRight))
	          for (;;)
	          {
	            if ((arrayOfFloat1[2] >= this.cropLeft) || (arrayOfFloat1[2] + currentWidth >= this.cropRight)) {
	              break;
	            }
		        arrayOfFloat1[2] += 1.0F;
	          }
	        if ((arrayOfFloat1[2] > this.cropLeft) && (arrayOfFloat1[2] + currentWidth > this.cropRight)) {
	          for (;;)
	          {
	            if ((arrayOfFloat1[2] <= this.cropLeft) || (arrayOfFloat1[2] + currentWidth <= this.cropRight)) {
	              break;
	            }
		        arrayOfFloat1[2] -= 1.0F;
		      }
	        }
	    }
	    
        // The result also becomes the new fallback, so the next out-of-range scale reverts to this
        // state.
        paramMatrix.setValues(arrayOfFloat1);
        this.lastValidMatrix.set(paramMatrix);
        return true;
	}
	
	/**
	 * Resets matrix to a centred uniform scale; cropMode 1 takes the larger of the two ratios so
	 * the image covers the frame, and cropMode 0 takes the smaller so it fits inside and sets the
	 * handle axis.
	 */
	public void fitImage()
	{
		this.matrix.reset();
		float[] arrayOfFloat = new float[9];
		this.matrix.getValues(arrayOfFloat);
		
		// Example: a 600x400 fit rectangle and an 800x800 bitmap give ratios 0.75 and 0.5;
		// cropMode 1 scales by 0.75 to 600x600, while cropMode 0 scales by 0.5 to 400x400 and sets
		// adjustAxis to 1.
		if (this.fitWidth / this.bitmapWidth > this.fitHeight / this.bitmapHeight) {
			if (this.cropMode == 1)	
				arrayOfFloat[0] = arrayOfFloat[4] = this.fitWidth / this.bitmapWidth;
			else {
				arrayOfFloat[0] = arrayOfFloat[4] = this.fitHeight / this.bitmapHeight;
				this.adjustAxis = 1;
			}
		} else {
			if (this.cropMode == 1)
				arrayOfFloat[0] = arrayOfFloat[4] = this.fitHeight / this.bitmapHeight;
			else {
				arrayOfFloat[0] = arrayOfFloat[4] = this.fitWidth / this.bitmapWidth;
				this.adjustAxis = 0;
			}
		}
			
		// Current Image Width and Height (x of Scaling)
		int currentWidth = (int)(this.bitmapWidth * arrayOfFloat[0]);
		int currentHeight = (int)(this.bitmapHeight * arrayOfFloat[4]);
		
		this.minScaleX = arrayOfFloat[0];
		this.minScaleY = arrayOfFloat[4];
		
		if (this.cropMode == 1) {
			this.cropLeft = this.fitLeft;
			this.cropRight = this.fitRight;
			this.cropTop = this.fitTop;
			this.cropBottom = this.fitBottom;
		}
		else {
			// In cropMode 0 the crop starts as the image bounds; this uses integer division, so
			// odd differences lose half a pixel.
			this.cropLeft = ((this.viewWidth - currentWidth)/2);
			this.cropRight = ((this.viewWidth + currentWidth)/2);
			this.cropTop = ((this.viewHeight - currentHeight)/2);
			this.cropBottom = ((this.viewHeight + currentHeight)/2);
		}
			
		// Centres the image in the view; a 400x400 image in a 1000x800 view sits at offset 300,
		// 200.
		arrayOfFloat[2] = ((this.viewWidth - currentWidth) * 0.5F);
		arrayOfFloat[5] = ((this.viewHeight - currentHeight) * 0.5F);
		this.matrix.setValues(arrayOfFloat);
		this.setImageMatrix(matrix);
	}
	
	/**
	 * Overrides View.getMatrix to return the image matrix object itself, not the view's transform.
	 */
	@Override
	public Matrix getMatrix()
	{
		return this.matrix;
	}
	
	/**
	 * Performs fitImage's computation into lastValidMatrix and leaves matrix untouched, but it
	 * still overwrites minScaleX/Y, adjustAxis and all four crop edges.
	 */
	public void resetLimitMatrix()
	{
		this.lastValidMatrix.reset();	
		float[] arrayOfFloat = new float[9];
		this.lastValidMatrix.getValues(arrayOfFloat);
		
		if (this.fitWidth / this.bitmapWidth > this.fitHeight / this.bitmapHeight) {
			if (this.cropMode == 1)	
				arrayOfFloat[0] = arrayOfFloat[4] = this.fitWidth / this.bitmapWidth;
			else {
				arrayOfFloat[0] = arrayOfFloat[4] = this.fitHeight / this.bitmapHeight;
				this.adjustAxis = 1;
			}
		} else {
			if (this.cropMode == 1)
				arrayOfFloat[0] = arrayOfFloat[4] = this.fitHeight / this.bitmapHeight;
			else {
				arrayOfFloat[0] = arrayOfFloat[4] = this.fitWidth / this.bitmapWidth;
				this.adjustAxis = 0;
			}
		}
			
		// Current Image Width and Height (x of Scaling)
		int currentWidth = (int)(this.bitmapWidth * arrayOfFloat[0]);
		int currentHeight = (int)(this.bitmapHeight * arrayOfFloat[4]);
		
		this.minScaleX = arrayOfFloat[0];
		this.minScaleY = arrayOfFloat[4];
		
		if (this.cropMode == 1) {
			this.cropLeft = this.fitLeft;
			this.cropRight = this.fitRight;
			this.cropTop = this.fitTop;
			this.cropBottom = this.fitBottom;
		}
		else {
			this.cropLeft = ((this.viewWidth - currentWidth)/2);
			this.cropRight = ((this.viewWidth + currentWidth)/2);
			this.cropTop = ((this.viewHeight - currentHeight)/2);
			this.cropBottom = ((this.viewHeight + currentHeight)/2);
		}
			
		arrayOfFloat[2] = ((this.viewWidth - currentWidth) * 0.5F);
		arrayOfFloat[5] = ((this.viewHeight - currentHeight) * 0.5F);
		this.lastValidMatrix.setValues(arrayOfFloat);
	}
	
	/**
	 * Reads item, bitmapWidth/Height and fitWidth/fitHeight, so loadBitmap and those fields must
	 * be set before the first layout.
	 */
	@Override
	public void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		super.onLayout(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4); //left, top, right, bottom
        if (initialized == true) {
        	return;
        }
		
        // Initialize View Width and Height
		this.viewWidth = getWidth();
		this.viewHeight = getHeight();

		// Fill Full Screen
		if (this.viewWidth / this.fitWidth < this.viewHeight / this.fitHeight)
			this.fitScale =  MiscUtils.scaleRatio(this.viewWidth, 10.0F, 9.0F, this.fitWidth); 
		else 
			this.fitScale = MiscUtils.scaleRatio(this.viewHeight, 10.0F, 9.0F, this.fitHeight); 
		
		// After scaling, the fit rectangle is centred in the view and later bounds panning and
		// cropping.
		this.fitWidth *= this.fitScale;
		this.fitHeight *= this.fitScale;
		this.fitLeft = (this.viewWidth - this.fitWidth) / 2.0F;
		this.fitTop = (this.viewHeight - this.fitHeight) / 2.0F;
		this.fitRight = (this.fitLeft + this.fitWidth);
		this.fitBottom = (this.fitTop + this.fitHeight);

		// Restore saved crop
		if (item.locked) {
			// Restores the nine saved matrix values exactly; cropMode 1 keeps adjustAxis, while
			// cropMode 0 recomputes it from the aspect ratios.
			float[] lastMatrix = new float[9];
			for (int i=0;i<9;i++) 
			lastMatrix[i] = item.matrix[i];
			matrix.setValues(lastMatrix);
			this.setImageMatrix(matrix);
			
			// set current stage
			if (this.fitWidth / this.bitmapWidth > this.fitHeight / this.bitmapHeight) {
				if (cropMode != 1) this.adjustAxis = 1; 
			} else {
				if (cropMode != 1) this.adjustAxis = 0; 
			}
			// Current Image Width and Height (x of Scaling)
			float currentWidth = lastMatrix[0] * (float)this.bitmapWidth;
			float currentHeight = lastMatrix[4] * (float)this.bitmapHeight;
			
			// Calculate Crop Margins
			this.cropLeft = lastMatrix[2] + (item.cropLeft * lastMatrix[0]);
			this.cropTop = lastMatrix[5] + (item.cropTop * lastMatrix[4]);
			this.cropRight = lastMatrix[2] + currentWidth - ((this.bitmapWidth - item.cropRight)*lastMatrix[0]);
			this.cropBottom = lastMatrix[5] + currentHeight - ((this.bitmapHeight - item.cropBottom)*lastMatrix[4]);
		}
		// Fill Full Width
		else {
			fitImage(); 
		}
		// resetLimitMatrix overwrites the crop edges, so a restored cropMode 0 crop is saved here
		// and put back; a locked cropMode 1 view ends with the fit rectangle as crop.
		float[] savedCrop = { this.cropLeft, this.cropTop, this.cropRight, this.cropBottom };
		resetLimitMatrix();
		if (item.locked && this.cropMode == 0) {
			this.cropLeft = savedCrop[0];
			this.cropTop = savedCrop[1];
			this.cropRight = savedCrop[2];
			this.cropBottom = savedCrop[3];
		}
		
		// Handle circle bitmap and paints
		this.handleBitmap = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.white_circle);
		this.handleRadius = (this.handleBitmap.getHeight() / 2);
		this.framePaint = new Paint();
		this.framePaint.setColor(Color.WHITE);
		this.framePaint.setStrokeWidth(3.0F);
		this.shadePaint = new Paint();
		// Half-transparent black shade for the area outside the crop.
		this.shadePaint.setARGB(128, 0, 0, 0);
		this.initialized = true;
	}
	
	/**
	 * Paints the image, then shades and frames the crop rectangle and, in cropMode 0, stores and
	 * draws the two handles.
	 */
	@Override
	public void onDraw(Canvas paramCanvas)
	{
		super.onDraw(paramCanvas);
		this.setVisibility(View.INVISIBLE);
		// Four non-overlapping strips: left full height, then top, bottom and right strips
		// starting at cropLeft.
		paramCanvas.drawRect(0.0F, 0.0F, this.cropLeft, this.viewHeight, shadePaint);
		paramCanvas.drawRect(this.cropLeft, 0.0F, this.viewWidth, this.cropTop, shadePaint);
		paramCanvas.drawRect(this.cropLeft, this.cropBottom, this.viewWidth, this.viewHeight, shadePaint);
		paramCanvas.drawRect(this.cropRight, this.cropTop, this.viewWidth, this.cropBottom, shadePaint);
		paramCanvas.drawLine(this.cropLeft, this.cropTop, this.cropRight, this.cropTop, this.framePaint);
		paramCanvas.drawLine(this.cropRight, this.cropTop, this.cropRight, this.cropBottom, this.framePaint);
		paramCanvas.drawLine(this.cropLeft, this.cropTop, this.cropLeft, this.cropBottom, this.framePaint);
		paramCanvas.drawLine(this.cropLeft, this.cropBottom, this.cropRight, this.cropBottom, this.framePaint);
		if (this.cropMode == 0) {
			if (this.adjustAxis == 0) {
				// Handles sit on the two edges the user can move; the stored coordinates are what
				// the next ACTION_DOWN compares against.
				this.handleStartX = this.handleEndX = SpanMath.offset(this.cropRight, this.cropLeft, 2.0F, this.cropLeft);
				this.handleStartY = this.cropTop;
				this.handleEndY = this.cropBottom;
				paramCanvas.drawBitmap(this.handleBitmap, SpanMath.offset(this.cropRight, this.cropLeft, 2.0F, this.cropLeft) - this.handleRadius, this.cropTop - this.handleRadius, null);
				paramCanvas.drawBitmap(this.handleBitmap, SpanMath.offset(this.cropRight, this.cropLeft, 2.0F, this.cropLeft) - this.handleRadius, this.cropBottom - this.handleRadius, null);		
			} else {
				this.handleEndY = SpanMath.offset(this.cropBottom, this.cropTop, 2.0F, this.cropTop);
				this.handleStartY = SpanMath.offset(this.cropBottom, this.cropTop, 2.0F, this.cropTop);
				this.handleStartX = this.cropLeft;
				this.handleEndX = this.cropRight;
				paramCanvas.drawBitmap(this.handleBitmap, this.cropLeft - this.handleRadius, SpanMath.offset(this.cropBottom, this.cropTop, 2.0F, this.cropTop) - this.handleRadius, null);
				paramCanvas.drawBitmap(this.handleBitmap, this.cropRight - this.handleRadius, SpanMath.offset(this.cropBottom, this.cropTop, 2.0F, this.cropTop) - this.handleRadius, null);		
			}
		}
		this.setVisibility(View.VISIBLE);
		return;
	}
	
	/**
	 * Passing false detaches the listener so the view ignores touches; true reattaches it.
	 */
	public void setTouch(boolean paramBoolean)
	{
		if (paramBoolean)
			setOnTouchListener(this);
		else
			setOnTouchListener(null);
	}
	
	/**
	 * Distance between the first two pointers, for example (0,0) and (30,40) give 50; the event
	 * must carry at least two pointers.
	 */
	public final float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(y * y + x * x);
	}


	/**
	 * Updates matrix or the crop by gesture mode, then clamps and applies it; it always returns
	 * true, so the view keeps receiving the whole gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView imgview = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			boolean onHandle = false;
			if (this.cropMode == 0) {	
				float tX = event.getX();
				float tY = event.getY();
				if (this.adjustAxis == 0) {
					// A handle counts as hit within 50 pixels on each axis of its centre; if both
					// match, the end handle wins because it is tested last.
					if (((tX > this.handleStartX - 50) && (tX < 50 + this.handleStartX))) {
						if ((tY > this.handleStartY - 50) && (tY < 50 + this.handleStartY)) { 
							this.activeHandle = 1.0F; 
							onHandle = true;
						}
						if ((tY > this.handleEndY - 50) && (tY < 50 + this.handleEndY)) { 
							this.activeHandle = 2.0F; 
							onHandle = true;
						}
					}
				} else if (this.adjustAxis == 1) {
					if (((tY > this.handleStartY - 50) && (tY < 50 + this.handleStartY))) {
						if ((tX > this.handleStartX - 50) && (tX < 50 + this.handleStartX)) { 
							this.activeHandle = 1.0F; 
							onHandle = true;
						}
						if ((tX > this.handleEndX - 50) && (tX < 50 + this.handleEndX)) { 
							this.activeHandle = 2.0F; 
							onHandle = true;
						}
					}
				}
			}
			// Snapshot and start point make later drag moves relative to this touch.
			this.savedMatrix.set(matrix);
			this.startPoint.set(event.getX(), event.getY());
			// A touch on a handle starts crop adjustment (3); any other touch starts a drag (1).
			this.mode = onHandle ? 3 : 1;
			Log.e("ImageTouchView - OnTouch", ""+this.mode);
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDistance = spacing(event);
			// Fingers 10 pixels or less apart do not start a pinch, which also avoids dividing by
			// a tiny spacing later.
			if (oldDistance > 10f) {
				this.savedMatrix.set(matrix);
				this.mode = 2;
				PointF localPointF2 = this.midPoint;
				float f5 = 0.5F * (event.getX(0) + event.getX(1));
				float f6 = 0.5F * (event.getY(0) + event.getY(1));
				localPointF2.set(f5, f6);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture; a pinch does not turn back into a drag.
			this.mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (this.mode == 1) {
				this.setVisibility(View.GONE);
				// Starting from the snapshot each move means the deltas below are totals since
				// touch down.
				this.matrix.set(this.savedMatrix);
				
				float values[] = new float[9];
				this.matrix.getValues(values);
				float imageX = values[2];
				float imageY = values[5];
				float imageW = values[0] * this.getDrawable().getIntrinsicWidth();
				float imageH = values[4] * this.getDrawable().getIntrinsicHeight();
				
				// Resisting Adjustment
				float Dy = event.getX() - this.startPoint.x;
				// Dy holds the horizontal finger movement and Dx the vertical one.
				float Dx = event.getY() - this.startPoint.y;
				
				// Vertical Move
			    if (Dx > 0) {													// up to down
					// On an axis the image must cover, the delta shrinks a pixel at a time until
					// the top edge no longer comes below cropTop; with imageY 200 and cropTop 200,
					// a 30-pixel drag down shrinks to 0.
					if ((cropMode == 1) || ((cropMode == 0) && (adjustAxis == 1))) {
						if (imageY + Dx > cropTop) {
							while (imageY + Dx > cropTop)
								Dx -= 1.0f;
						}
					}
					else if ((imageY + Dx > cropTop) && (imageY + Dx + imageH > cropBottom)) {
						// On the free axis, the move is reduced only while both image edges have
						// passed below their crop edges.
						while ((imageY + Dx > cropTop) && (imageY + Dx + imageH > cropBottom))
							Dx -= 1.0f;
					}
			    } else {														// down to up 
					if ((cropMode == 1) || ((cropMode == 0) && (adjustAxis == 1))) {
						if (imageY + Dx + imageH < cropBottom) {
							while (imageY + Dx + imageH < cropBottom) 
								Dx += 1.0f;
						} 
					}
					else if ((imageY + Dx < cropTop) && (imageY + Dx + imageH < cropBottom)) {
						while ((imageY + Dx < cropTop) && (imageY + Dx + imageH < cropBottom))
							Dx += 1.0f;
					}
				}
				
				// Horizontal Move
				if (Dy > 0) {													// left to right
					// Same rules as the vertical case, applied to the left and right edges.
					if ((cropMode == 1) || ((cropMode == 0) && (adjustAxis == 0))) {
						if (imageX + Dy > this.cropLeft) {
							while (imageX + Dy > this.cropLeft)
								Dy -= 1.0f;
						}
					} 
					else if ((imageX + Dy > this.cropLeft) && (imageX + Dy + imageW > cropRight)) {
						while ((imageX + Dy > this.cropLeft) && (imageX + Dy + imageW > cropRight)) 
							Dy -= 1.0f;
					}
				} else {														// right to left
					if ((cropMode == 1) || ((cropMode == 0) && (adjustAxis == 0))) {
						if (imageX + Dy + imageW < cropRight) {
							while (imageX + Dy + imageW < cropRight)
								Dy += 1.0f;
						}
					} else if ((imageX + Dy < this.cropLeft) && (imageX + Dy + imageW < cropRight)) {
						while ((imageX + Dy < this.cropLeft) && (imageX + Dy + imageW < cropRight)) 
							Dy += 1.0f;
					}
				}

				// Dy is the x translation and Dx the y translation.
				this.matrix.postTranslate(Dy, Dx);
				this.setVisibility(View.VISIBLE);
			} else if (this.mode == 2) {
				this.setVisibility(View.GONE);
				// Scales the snapshot about the starting midpoint; fingers that start 100 apart
				// and reach 150 give a scale of 1.5.
				float f1 = spacing(event);
				if (f1 > 10.0f) {
					this.matrix.set(this.savedMatrix);
					float f2 = f1 / oldDistance;
					this.matrix.postScale(f2, f2, this.midPoint.x, this.midPoint.y);
				}
				this.setVisibility(View.VISIBLE);
			} else if (this.mode == 3) {
				// Deltas since the previous move event, because startPoint is reset after each
				// accepted step.
				float f3 = event.getX() - this.startPoint.x;
				float f4 = event.getY() - this.startPoint.y;
				float minX = cropLeft;
				float maxY, minY, maxX;
				maxX = cropRight;
				maxY = cropTop;
				minY = cropBottom;

				if (adjustAxis == 0) { // top/bottom handles

					// Edges move symmetrically: dragging the top handle 20 down changes cropTop
					// 200 and cropBottom 600 to 220 and 580.
					if (activeHandle == 1.0F) {
						maxY = cropTop + f4;
						minY = cropBottom - f4;
						} else if (activeHandle == 2.0F) {
							maxY = cropTop - f4;
							minY = cropBottom + f4;
					}
				} else if (adjustAxis == 1) { // left/right handles
					if (activeHandle == 1.0F) {
						minX = cropLeft + f3;
						maxX = cropRight - f3;
						} else if (activeHandle == 2.0F) {
						minX = cropLeft - f3;
						maxX = cropRight + f3;
					}
				}

				// Moving past the fit rectangle ends the gesture; since mode is no longer 3, the
				// crop stays as it was.
				if ((minX < this.fitLeft) && (this.adjustAxis == 1)) {
					this.mode = 0;
					minX = this.fitLeft;
					maxX = this.fitRight;
				}

				if ((maxY < this.fitTop) && (this.adjustAxis == 0)) {
					this.mode = 0;
					maxY = this.fitTop;
					minY = this.fitBottom;
				}

				// A crop narrower or shorter than 250 pixels also ends the gesture without
				// applying the step.
				if (((maxX - minX < 250.0F) || (minY - maxY < 250.0F))) {
					mode = 0;
				}

				if (this.mode == 3) {
					cropLeft = minX;
					cropTop = maxY;
					cropBottom = minY;
					cropRight = maxX;

					// Current matrix
					float[] arrayOfFloat = new float[9];
					this.matrix.getValues(arrayOfFloat);
					Drawable tempDrawable = this.getDrawable();
					int tempWidth = tempDrawable.getIntrinsicWidth();
					int tempHeight = tempDrawable.getIntrinsicHeight();
					
					int currentTempWidth = (int)(tempWidth * arrayOfFloat[0]);
					int currentTempHeight = (int)(tempHeight * arrayOfFloat[4]);
					float smallScale = 1.0F;
					
					// Enlarges the image about the view centre when the crop exceeds it; if both
					// sides exceed, the height ratio replaces the width one.
					if (this.cropRight - this.cropLeft > currentTempWidth)  
							smallScale = (this.cropRight - this.cropLeft) / currentTempWidth;

					if (this.cropBottom - this.cropTop > currentTempHeight) 
							smallScale = (this.cropBottom - this.cropTop) / currentTempHeight;

					if (smallScale != 1.0F) 
							this.matrix.postScale(smallScale, smallScale, this.viewWidth / 2.0F, this.viewHeight/ 2.0F); 
						
					this.invalidate();
					this.startPoint.set(event.getX(), event.getY());
				}
			}
			break;
		}
		// Runs for every event, including down and up, so any change made above is bounded before
		// the view draws it.
		clampMatrix(this.matrix);
		imgview.setImageMatrix(matrix);
		return true;
	}

}
