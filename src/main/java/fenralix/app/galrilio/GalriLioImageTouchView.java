/*
 * Lets the user place, zoom and crop a photo inside a rectangular page area, using one image
 * matrix in view pixels. setCropFrame stores the area in page units, loads the bitmap and clears
 * initialized. The next onLayout converts the area to pixels, then either restores a saved
 * placement or fits the image, and builds the paints. onTouch edits the shared matrix and crop box
 * during drag, pinch and handle gestures, and every event ends in constrainMatrix. saveCropState
 * writes the result back to the PageImage in page units and sets flipped, which the next onLayout
 * uses to restore it.
 */
package fenralix.app.galrilio;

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
import android.widget.Toast;
import app.render.AppUtils;
import app.galrilio.ui.PageImage;
import fenralix.app.R;
import fenralix.app.photobook.PhotoBookRegistry;
import app.network.MiscUtils;

/**
 * Image view for placing a photo inside a page area and adjusting its crop box. The image is moved
 * through an image matrix in screen pixels, and the result is converted back to page coordinates
 * by saveCropState.
 */
public class GalriLioImageTouchView extends ImageView implements View.OnTouchListener {
	
	/**
	 * Live image matrix in view pixels; getMatrix returns it, and saveCropState reads it.
	 */
	public Matrix matrix 						= new Matrix();
	/**
	 * Snapshot taken when a gesture starts; drag and pinch rebuild from it on each move so deltas
	 * do not compound.
	 */
	public Matrix savedMatrix 						= new Matrix();
	/**
	 * Fallback placement: constrainMatrix restores its scale when a new scale is out of range, and
	 * stores each accepted result here.
	 */
	public Matrix lastValidMatrix = new Matrix();

	// 0 = none, 1 = drag, 2 = pinch zoom, 3 = moving a crop handle
	public int mode = 0;
	/**
	 * Touch point at gesture start; during a handle move it is reset after each applied step, so
	 * each step's delta is incremental.
	 */
	public PointF start = new PointF();
	       
	/**
	 * Pinch centre, set on the second finger down and reused when clamping to maxScale on release.
	 */
	public PointF midPoint = new PointF();
	       
	/**
	 * Finger distance when the pinch began; the current distance divided by it gives the pinch
	 * scale.
	 */
	public float oldDist = 1f;

	public Context context = null;
	/**
	 * Makes the onLayout setup run once per setCropFrame call, which clears it.
	 */
	public boolean initialized = false;
	
	public int viewWidth;
	public int viewHeight;
	/**
	 * Half the handle bitmap height, used to centre each handle on its point in onDraw.
	 */
	public int handleRadius = 0;
	/**
	 * These hold page units after setCropFrame. The first onLayout multiplies them by displayScale, so
	 * from then on they are screen pixels.
	 */
	public float areaWidth = 0f;
	public float areaHeight = 0f;
	public float displayScale = 1f;
	public float areaLeft;
	public float areaRight;
	public float areaTop;
	public float areaBottom;
	/**
	 * 1 chooses the larger of the two axis scales, so the image covers the whole area; 0 chooses
	 * the smaller so the image fits, and enables the crop handles.
	 */
	public int fillMode = 1; 
	/**
	 * Only meaningful in fit mode: 1 when the image height fills the area, so the handles move the
	 * box's left and right edges; 0 when the width fills it, so they move top and bottom.
	 */
	public int cropDirection = 1; 
	/**
	 * Dimensions of the decoded bitmap, not of the source file; all crop values are in these
	 * pixels.
	 */
	public int imageWidth;
	public int imageHeight;
	/**
	 * Area edges in page units from setCropFrame, used to map pixel positions back to the page.
	 */
	public float pageLeft;
	public float pageTop;
	public float pageRight;
	public float pageBottom;
	/**
	 * Degrees passed to the bitmap loader; rotate90 keeps it in 0, 90, 180 or 270.
	 */
	public int rotation = 0;
	/**
	 * Crop box in view pixels; onDraw shades outside it and saveCropState converts it to page
	 * units.
	 */
	public float boxLeft;
	public float boxTop;
	public float boxRight;
	public float boxBottom;
	/**
	 * Written by onDraw and read by the ACTION_DOWN hit test, so hits are tested against the last
	 * drawn handles.
	 */
	public float handle1X;
	public float handle2X;
	public float handle1Y;
	public float handle2Y;
	/**
	 * 1 for the top or left handle, 2 for the bottom or right one.
	 */
	public float activeHandle = 0f;
	/**
	 * The fit or cover scale from fitImage or fitLastValidMatrix; constrainMatrix rejects smaller
	 * scales.
	 */
	public float minScaleX;
	public float minScaleY;
	public Paint borderPaint;
	public Paint shadePaint;
	public Paint cutPaint;

	public Bitmap handleBitmap; 
	public PageImage pageImage = null;
	public Bitmap sourceBitmap = null;
	
	/**
	 * Below 1.1 pinch zoom is refused with a toast; constrainMatrix accepts scales up to twice
	 * this value.
	 */
	public float maxScale;
	
	/**
	 * MATRIX scale type makes setImageMatrix alone control where the drawable appears.
	 */
	public GalriLioImageTouchView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		this.setOnTouchListener(this);
		this.setScaleType(ImageView.ScaleType.MATRIX);
        this.context = context;
	}
	
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	
    	if(!initialized) {
    	    viewWidth = this.getWidth();
    	    viewHeight = this.getHeight();
    	    // The smaller ratio marks the axis that limits the area on screen, and that axis is
    	    // passed to MiscUtils.scaleRatio. Example: view 1000x800 and area 200x100 give 5 and
    	    // 8, so the width is used.
    	    float scalex = viewWidth / areaWidth;
    	    float scaley = viewHeight / areaHeight;
        	if(scalex < scaley) {
        		displayScale = MiscUtils.scaleRatio(viewWidth, 10f, 9f, areaWidth);
        	} else {
        		displayScale = MiscUtils.scaleRatio(viewHeight, 10f, 9f, areaHeight);
        	}
        	
        	// From here the area is in pixels, centred in the view. Example: a 900 px wide area in
        	// a 1000 px view gives areaLeft 50 and areaRight 950.
        	areaWidth = areaWidth*displayScale;
        	areaHeight = areaHeight*displayScale;
        	areaLeft = (viewWidth-areaWidth)/2;
        	areaRight = areaLeft + areaWidth;
        	areaTop = (viewHeight-areaHeight)/2;
        	areaBottom = areaTop + areaHeight; 
        	
        	// flipped is set by saveCropState. The stored matrix is in page units relative to the
        	// area origin, so it is scaled by displayScale and shifted by areaLeft and areaTop.
        	// This undoes the conversion done there.
        	if(pageImage.flipped) {
        		float [] f = new float[9];
        		
        		for(int i=0; i < 9; i++) {
        			f[i] = pageImage.matrixValues[i];
        		}
        		
        		// Example: stored translation 10, displayScale 4 and areaLeft 50 give a 90 px left
        		// edge.
        		f[Matrix.MTRANS_X] = areaLeft + f[Matrix.MTRANS_X]*displayScale;
        		f[Matrix.MTRANS_Y] = areaTop + f[Matrix.MTRANS_Y]*displayScale;			
    			f[Matrix.MSCALE_X] = f[Matrix.MSCALE_X]*displayScale;
    			f[Matrix.MSCALE_Y] = f[Matrix.MSCALE_Y]*displayScale;
    			
    			matrix.setValues(f);
    			setImageMatrix(matrix);
            	updateCropDirection();
            	
            	// Crop values are bitmap pixels, so each is scaled and offset by the image origin.
            	// Example: cropLeft 20, scale 2 and translation 90 give boxLeft 130.
            	float rw = imageWidth*f[Matrix.MSCALE_X];
            	float rh = imageHeight*f[Matrix.MSCALE_Y];
            	boxLeft = f[Matrix.MTRANS_X] + pageImage.cropLeft*f[Matrix.MSCALE_X];
            	boxTop = f[Matrix.MTRANS_Y] + pageImage.cropTop*f[Matrix.MSCALE_Y];
            	boxRight = rw + f[Matrix.MTRANS_X] - (imageWidth - pageImage.cropRight)*f[Matrix.MSCALE_X];
            	boxBottom = rh + f[Matrix.MTRANS_Y] - (imageHeight - pageImage.cropBottom)*f[Matrix.MSCALE_Y];
        	} else {
        		// An image without a saved placement starts from the fit or cover placement.
        		if(!pageImage.loaded) {
        			fitImage();
        		} else {
            		float [] f = new float[9];
            		
            		for(int i=0; i < 9; i++) {
            			f[i] = pageImage.matrixValues[i];
            		}
            		
            		// The scale is recomputed with the fit or cover rule, and the stored
            		// translation is rescaled by the ratio of the new scale to the old one, scx,
            		// before being offset by the area origin.
            		float scx = f[Matrix.MSCALE_X];
    				if((areaWidth/imageWidth) > (areaHeight/imageHeight)) {
    					if(fillMode == 1) {
    						f[Matrix.MSCALE_X] = areaWidth/imageWidth;
    						f[Matrix.MSCALE_Y] = areaWidth/imageWidth;
    					} else {
    						f[Matrix.MSCALE_X] = areaHeight/imageHeight;
    						f[Matrix.MSCALE_Y] = areaHeight/imageHeight;
    						cropDirection = 1;
    					}
    					
    				} else {
    					if(fillMode == 1) {
    						f[Matrix.MSCALE_X] = areaHeight/imageHeight;
    						f[Matrix.MSCALE_Y] = areaHeight/imageHeight;
    					} else {
    						f[Matrix.MSCALE_X] = areaWidth/imageWidth;
    						f[Matrix.MSCALE_Y] = areaWidth/imageWidth;
    						cropDirection = 0;
    					}
    				}
    				
    				f[Matrix.MTRANS_X] = areaLeft + f[Matrix.MTRANS_X]*f[Matrix.MSCALE_X]/scx;
    				f[Matrix.MTRANS_Y] = areaTop + f[Matrix.MTRANS_Y]*f[Matrix.MSCALE_Y]/scx;        				   				
    				
    				matrix.setValues(f);
            		setImageMatrix(matrix);  
            		
                	updateCropDirection();
                	
                	float rw = imageWidth*f[Matrix.MSCALE_X];
                	float rh = imageHeight*f[Matrix.MSCALE_Y];
                	boxLeft = f[Matrix.MTRANS_X] + pageImage.cropLeft*f[Matrix.MSCALE_X];
                	boxTop = f[Matrix.MTRANS_Y] + pageImage.cropTop*f[Matrix.MSCALE_Y];
                	boxRight = rw + f[Matrix.MTRANS_X] - (imageWidth - pageImage.cropRight)*f[Matrix.MSCALE_X];
                	boxBottom = rh + f[Matrix.MTRANS_Y] - (imageHeight - pageImage.cropBottom)*f[Matrix.MSCALE_Y];
            	}
        	}

        	// Besides setting lastValidMatrix and the minimum scales, this also assigns the box
        	// edges, so the box computed above is replaced by the fit placement's box.
        	fitLastValidMatrix();
            handleBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.white_circle);
            handleRadius  = handleBitmap.getHeight()/2;
            
            borderPaint = new Paint();
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStrokeWidth(3);
            
        	cutPaint = new Paint();
        	// Crop index -1 or 100 gives a white hairline; any other index selects a palette
        	// colour with a 3 px stroke, the same rule as setHandleColor.
        	if(pageImage.cropIndex == -1 || pageImage.cropIndex == 100) {
        		cutPaint.setColor(Color.WHITE);
            	cutPaint.setStrokeWidth(0f);
        	} else {
        		cutPaint.setColor(PhotoBookRegistry.palette[pageImage.cropIndex]);
        		cutPaint.setStrokeWidth(3f);
        	}
        	                      
            shadePaint = new Paint();
            shadePaint.setARGB(128, 0, 0, 0); // Set the transparency level of the side panels
            
            initialized = true;
    	}
    }
	
    @Override
    public boolean onTouch(View v, MotionEvent rawEvent) {
        ImageView cView = (ImageView) v;
        MotionEvent event = rawEvent;
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        
        case MotionEvent.ACTION_DOWN:
        	// Handles are hit-tested only in fit mode, within 50 px of each handle on both axes;
        	// if both are in range, the second test wins and sets handle 2.
        	int hit = 0;
        	if(fillMode == 0) {
        		float x = event.getX();
        		float y = event.getY();
        		if(cropDirection == 0) {
        			if(x>handle1X-50 && x<handle1X+50) {
        				if(y>handle1Y-50 && y<handle1Y+50) {
        					activeHandle = 1f;
        					hit=1;
        				} 
        				if(y>handle2Y-50 && y<handle2Y+50) {
        					activeHandle = 2f;
        					hit=1;
        				}
        			}
        		} else if(cropDirection == 1) {
        			if(y>handle1Y-50 && y<handle1Y+50) {
        				if(x>handle1X-50 && x<handle1X+50) {
        					activeHandle = 1f;
        					hit=1;
        				} 
        				if(x>handle2X-50 && x<handle2X+50) {
        					activeHandle = 2f;
        					hit=1;
        				}
        			}
        		}
        	}
        	// The saved matrix is the base for this gesture's drag.
        	savedMatrix.set(matrix);
        	start.set(event.getX(), event.getY()); //save starting point
        	// A hit starts a handle move (3); otherwise the touch is a drag (1).
        	mode = hit == 0 ? 1 : 3;
        	Log.e("ImageTouchView-OnTouch", "" + mode);
            
            break;
            
        case MotionEvent.ACTION_POINTER_DOWN:
            // The distance is measured first, and a pinch starts only when the fingers are more
            // than 10 px apart, which keeps the later ratio from being divided by a tiny number.
            oldDist = spacing(event);
        	if(maxScale < 1.1f) {
        		Toast.makeText(context, "확대 축소할수 없습니다.", Toast.LENGTH_LONG).show();      		
        		break;
        	} 
        	
            if (oldDist > 10f) { //if distance between two points > 10
                savedMatrix.set(matrix);
                PointF mid=midPoint;
                float midX = event.getX(0)+event.getX(1);
                float midY= event.getY(0)+event.getY(1);
                mid.set(midX /2,midY/2); //calculate midpoint
                mode = 2; 
                }
            
            break;
            
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // After a pinch, a scale above maxScale is pulled back about the pinch centre.
            // Example: scale 3 with maxScale 2.4 gives a factor of 0.8.
            if(mode == 2) { //If two fingers - zoom    
            	float [] f = new float[9];
        		matrix.getValues(f);
            	
            	if(maxScale < 1.1f) {
            		Toast.makeText(context, "확대 축소할수 없습니다.", Toast.LENGTH_LONG).show();
            	} else if(f[Matrix.MSCALE_X] > maxScale) { 
            		Toast.makeText(context, "더이상 확대할수 없습니다.", Toast.LENGTH_LONG).show();      
            		float ax = maxScale/f[Matrix.MSCALE_X];
            		matrix.postScale(ax,ax,midPoint.x,midPoint.y);
            	} else if((f[Matrix.MSCALE_X] <= minScaleX) || (f[Matrix.MSCALE_Y] <= minScaleY)) { 
            		Toast.makeText(context, "더이상 축소할수 없습니다.", Toast.LENGTH_LONG).show();      
            	} 
            	        	
            }
            // Lifting any finger ends the gesture; a finger left down does nothing until a new
            // down event.
            mode = 0;
            break;
            
        case MotionEvent.ACTION_MOVE:
            // Drag rebuilds from the saved matrix and applies the total offset since the down
            // event.
            if(mode == 1) { //drag 
            	this.setVisibility(View.GONE);
            	matrix.set(savedMatrix);
            	float [] f = new float[9];
            	matrix.getValues(f);
            	
            	float tx = f[Matrix.MTRANS_X];
            	float ty = f[Matrix.MTRANS_Y];
            	// Rendered image size in pixels, used to find the image's far edges.
            	float sx = f[Matrix.MSCALE_X] * getDrawable().getIntrinsicWidth();
            	float sy = f[Matrix.MSCALE_Y] * getDrawable().getIntrinsicHeight();
            	
            	float mx = event.getX() - start.x; 
            	float my = event.getY() - start.y;  
            	
            	// The offset shrinks 1 px at a time until the edge rule holds. On a covered axis
            	// the image top may not pass below the box top; on the other axis the image may
            	// not sit below both box edges at once. Example: ty 100, boxTop 120, my 30 ends at
            	// my 20.
            	if(my > 0) {
            		if((fillMode == 1 ) || (fillMode == 0 && cropDirection == 1)) {
            			if(ty + my > boxTop) {
            				while(ty + my > boxTop) {
            					my -= 1;
            				}
            			}
            		} else {
            			if(ty + my > boxTop && ty + my + sy > boxBottom) {
            				while(ty + my > boxTop && ty + my + sy > boxBottom) {
            					my -= 1;
            				}
            			}
            		}
            	} else {
            		if((fillMode == 1 ) || (fillMode == 0 && cropDirection == 1)) {
            			if(ty + my + sy < boxBottom) {
            				while(ty + my + sy < boxBottom) {
            					my += 1;
            				}
            			}
            		} else {
            			if(ty + my < boxTop && ty + my + sy < boxBottom) {
            				while(ty + my < boxTop && ty + my + sy < boxBottom) {
            					my += 1;
            				}
            			}
            		}
            	}
            	
            	// Same stepping on the horizontal axis, where cropDirection 0 makes the image
            	// cover the box across.
            	if(mx > 0) {
            		if((fillMode == 1 ) || (fillMode == 0 && cropDirection == 0)) {
            			if(tx + mx > boxLeft) {
            				while(tx + mx > boxLeft) {
            					mx -= 1;
            				}
            			}
            		} else {
            			if(tx + mx > boxLeft && tx + mx + sx > boxRight) {
            				while(tx + mx > boxLeft && tx + mx + sx > boxRight) {
            					mx -= 1;
            				}
            			}
            		}
            	} else {
            		if((fillMode == 1 ) || (fillMode == 0 && cropDirection == 0)) {
            			if(tx + mx + sx < boxRight) {
            				while(tx + mx + sx < boxRight) {
            					mx += 1;
            				}
            			}
            		} else {
            			if(tx + mx < boxLeft && tx + mx + sx < boxRight) {
            				while(tx + mx < boxLeft && tx + mx + sx < boxRight) {
            					mx += 1;
            				}
            			}
            		}
            	}
            	
            	matrix.postTranslate(mx,my);
            	
            	this.setVisibility(View.VISIBLE);
            } else if(mode == 2) { //pinch zooming
            	// The scale is the current spread over the starting spread, about the pinch
            	// centre. Example: fingers moving from 200 to 300 px apart give 1.5.
            	if(maxScale > 1) {
            		this.setVisibility(View.GONE);           		

            		float h = spacing(event); 
            		if(h > 10f) { 
            			matrix.set(savedMatrix);
            			float scale = (h/oldDist); 
            			matrix.postScale(scale, scale,midPoint.x,midPoint.y); 
            		}  
            		
            		this.setVisibility(View.VISIBLE);
            	}
            } else if(mode==3) {
        		// Handle moves are symmetric, so the box stays centred. Example: top 100 and
        		// bottom 500, with handle 1 dragged down 20, gives 120 and 480.
        		float mx = event.getX() - start.x; 
        		float my = event.getY() - start.y; 
        		
        		float leftx = boxLeft;
        		float topy = boxTop;
        		float rightx = boxRight;
        		float bottomy = boxBottom;
        		
        		if(cropDirection == 0) {
        			if(activeHandle == 1f) {
        				topy = boxTop + my;
        				bottomy = boxBottom - my;
        			} else 	if(activeHandle == 2f) {
        				topy = boxTop - my;
        				bottomy = boxBottom + my;
        			}
        		} else if(cropDirection == 1) {
        			if(activeHandle == 1f) {
        				leftx = boxLeft + mx;
        				rightx = boxRight - mx;
        			} else 	if(activeHandle == 2f) {
        				leftx = boxLeft - mx;
        				rightx = boxRight + mx;
        			}         			
        		}
        		// Growing past the area edge ends the gesture; with mode 0 the block below is
        		// skipped, so the box keeps its previous edges.
        		if(leftx < areaLeft && cropDirection == 1) {
        			mode = 0;
        			leftx = areaLeft;
        			rightx = areaRight;
        		}
        		if(topy < areaTop && cropDirection == 0) {
        			mode = 0;
        			topy = areaTop;
        			bottomy = areaBottom;
        		} 

        		// A box narrower or shorter than 250 px also ends the gesture without changing the
        		// box.
        		if((rightx-leftx) < 250 || (bottomy-topy) < 250) {
        			mode = 0;
        		}
        		
        		if(mode == 3) {
        			boxLeft = leftx;
        			boxTop = topy;
        			boxBottom = bottomy;
        			boxRight = rightx;
					
					float f [] = new float[9];
					matrix.getValues(f);

					Drawable drawable = getDrawable();
					int dW = drawable.getIntrinsicWidth();
					int dH = drawable.getIntrinsicHeight();
					int rW = (int)(dW * f[Matrix.MSCALE_X]); 
					int rH = (int)(dH * f[Matrix.MSCALE_Y]); 
					float rate = 1f;
					// If the box is now larger than the rendered image, the image is scaled up
					// about the view centre to cover it. Example: box 600 wide and image 500 wide
					// give 1.2; a height overflow, checked second, takes precedence.
					if(boxRight-boxLeft > rW)
						rate = (boxRight-boxLeft)/(float)rW;
					if(boxBottom-boxTop > rH)
						rate = (boxBottom-boxTop)/(float)rH;
					if(rate != 1f) {
						matrix.postScale(rate, rate, viewWidth/2f, viewHeight/2f); 
					}
					
					invalidate();
					// Moving start to the current point makes the next move's delta relative to
					// this step.
					start.set(event.getX(), event.getY());
        		}
            }
            break;
        }
        // Every event, including a down with no movement, is passed through the edge and scale
        // limits before display.
        constrainMatrix(matrix);
      cView.setImageMatrix(matrix);
      
        return true;
    }

    /**
     * Uses cutPaint, so it must follow the first onLayout. It clears the crop colour and index,
     * rereads rotation from EXIF, reloads the bitmap and fits it, and resets both saved matrices.
     */
    public void resetState() {
    	rotation = AppUtils.getExifRotation(pageImage.name);
    	cutPaint.setColor(Color.WHITE);
    	cutPaint.setStrokeWidth(0f);
    	pageImage.cropIndex = -1;
    	loadBitmap();
        fitImage();
        
        savedMatrix.set(matrix);
        lastValidMatrix.set(matrix);
    }
    
    public void rotate90() {
	        
	    // Cycles through 0, 90, 180 and 270, wrapping back to 0.
	    rotation += 90;
	    
    	if(rotation == 360)
    		rotation = 0;
    	
		// The old bitmap is recycled before the reload, and the new width and height come from the
		// rotated decode.
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
		sourceBitmap = AppUtils.loadBitmapRotated(pageImage.name, 512, rotation);
		
		Drawable drawable = new BitmapDrawable(getResources(), sourceBitmap);
		imageWidth = sourceBitmap.getWidth();
		imageHeight = sourceBitmap.getHeight();
		setImageDrawable(drawable);
		postInvalidate();
        // Rotation discards the current placement and crop and starts again from the fit or cover
        // placement.
        fitImage();
    	
        savedMatrix.set(matrix);
        lastValidMatrix.set(matrix);
    }
    
    // Stores the crop box and image position on the page, in page coordinates.
    public void saveCropState() { 
    	// Indices 2 and 5 are the translations and 0 and 4 the scales, the same slots as MTRANS
    	// and MSCALE. Each pixel edge is shifted to the area origin, divided by displayScale and
    	// offset by the page edge. Example: tx 90, areaLeft 50, displayScale 4 and pageLeft 10
    	// give imageLeft 20.
    	float dvector[] = new float[9];
		matrix.getValues(dvector);
    	float rw = imageWidth*dvector[Matrix.MSCALE_X];
    	float rh = imageHeight*dvector[Matrix.MSCALE_Y];
    	
    	pageImage.imageLeft = pageLeft + (dvector[2]-areaLeft)/displayScale;
    	pageImage.imageTop = pageTop + (dvector[5]-areaTop)/displayScale;
    	pageImage.imageBottom = pageBottom + (rh+dvector[5]-areaBottom)/displayScale;
    	pageImage.imageRight = pageRight + (rw+dvector[2]-areaRight)/displayScale;

    	pageImage.frameLeft = pageLeft + (boxLeft-areaLeft)/displayScale;
    	pageImage.frameTop = pageTop + (boxTop-areaTop)/displayScale;
    	pageImage.frameBottom= pageBottom - (areaBottom-boxBottom)/displayScale;
    	pageImage.frameRight = pageRight - (areaRight-boxRight)/displayScale;
    	
    	// Crop values are the box edges in bitmap pixels, the inverse of the box formula in
    	// onLayout. Example: boxLeft 130, translation 90 and scale 2 give 20.
    	pageImage.cropLeft = (boxLeft-dvector[2])/dvector[0];
    	pageImage.cropTop = (boxTop-dvector[5])/dvector[4];
    	pageImage.cropRight = imageWidth - (rw+dvector[2]-boxRight)/dvector[0];
    	pageImage.cropBottom = imageHeight - (rh+dvector[5]-boxBottom)/dvector[4];
    	
		Log.e("ImageTouchView", "Image Width ="
				+ imageWidth);
		Log.e("ImageTouchView", "Image Height ="
				+ imageHeight);
		Log.e("ImageTouchView", "mCropLeft="
				+ pageImage.cropLeft);
		Log.e("ImageTouchView", "mCropTop="
				+ pageImage.cropTop);
		Log.e("ImageTouchView", "mCropRight="
				+ pageImage.cropRight);
		Log.e("ImageTouchView", "mCropBottom="
				+ pageImage.cropBottom);
		Log.e("ImageTouchView", "mFrameLeft="
				+ pageImage.frameLeft);
		Log.e("ImageTouchView", "mFrameTop="
				+ pageImage.frameTop);
		Log.e("ImageTouchView", "mFrameRight="
				+ pageImage.frameRight);
		Log.e("ImageTouchView", "mFrameBottom="
				+ pageImage.frameBottom);
		Log.e("ImageTouchView", "mImageLeft="
				+ pageImage.imageLeft);
		Log.e("ImageTouchView", "mImageTop="
				+ pageImage.imageTop);
		Log.e("ImageTouchView", "mImageRight="
				+ pageImage.imageRight);
		Log.e("ImageTouchView", "mImageBottom="
				+ pageImage.imageBottom);
    	
		// rotation is stored in type2, which setCropFrame reads back.
		pageImage.type2 = rotation;
		// the photo's box on the page, where the page's cell, the renderer and the order writers read it (left, right, top, bottom)
		pageImage.endX = pageImage.imageLeft;
		pageImage.endY = pageImage.imageRight;
		pageImage.cropLeft = pageImage.imageTop;
		pageImage.cropTop = pageImage.imageBottom;
		
    	// The matrix is stored in page units relative to the area origin, the exact inverse of the
    	// restore in onLayout.
    	dvector[Matrix.MTRANS_X] = (dvector[Matrix.MTRANS_X] - areaLeft)/displayScale;
    	dvector[Matrix.MTRANS_Y] = (dvector[Matrix.MTRANS_Y] - areaTop)/displayScale;
    	dvector[Matrix.MSCALE_X] = (dvector[Matrix.MSCALE_X])/displayScale;
    	dvector[Matrix.MSCALE_Y] = (dvector[Matrix.MSCALE_Y])/displayScale;
    	                    			    			
		for(int i = 0; i < 9; ++i)
			pageImage.matrixValues[i] = dvector[i];
		
		pageImage.flipped = true;
    }
    
    /**
     * Called with a crop index; -1 and 100 give a white hairline, and the view is then repainted.
     */
    public void setHandleColor(int cutIndex) {
    	if(cutIndex == -1 || cutIndex == 100) {
    		cutPaint.setColor(Color.WHITE);
        	cutPaint.setStrokeWidth(0f);
    	} else {
    		cutPaint.setColor(PhotoBookRegistry.palette[cutIndex]);
    		cutPaint.setStrokeWidth(3f);
    	}
    	invalidate();
    }
	    
	/**
	 * Zooms 1.2x about the view centre only while the result stays within maxScale; the saved and
	 * fallback matrices are updated even when the zoom is refused.
	 */
	public void zoomIn() {
		float f[] = new float[9];
		matrix.getValues(f);
		
		if(((f[Matrix.MSCALE_X]*1.2f) <= maxScale)) {
        	this.setVisibility(View.INVISIBLE);
	        matrix.postScale(1.2f, 1.2f, viewWidth/2, viewHeight/2);
	        constrainMatrix(matrix);
	        this.setImageMatrix(matrix);
	        this.setVisibility(View.VISIBLE);
		} else { 
			Toast.makeText(context, "더이상 확대할수 없습니다.", Toast.LENGTH_LONG).show();    
		}
		
    	savedMatrix.set(matrix);
    	lastValidMatrix.set(matrix);
	}

	public void zoomOut() {
		float f[] = new float[9];
		matrix.getValues(f);
		int w = (int)(imageWidth * f[Matrix.MSCALE_X]);
		int h = (int)(imageHeight * f[Matrix.MSCALE_Y]);

		// Refused when the rendered width or height already fits within the view.
		if((w <= this.getWidth()) || (h <= this.getHeight())) { 
			Toast.makeText(context, "더이상 축소할수 없습니다.", Toast.LENGTH_SHORT).show();  
			return;
		}

		this.setVisibility(View.INVISIBLE);
		
		float rate = 0.8f;
		boolean alert = true;
		
		// Each rejection restores the last valid scale, so the next pass retries with a rate 0.1%
		// larger. Example: 0.8 reaches about 1.0 after roughly 224 passes. The loop stops at the
		// first accepted step or once the rate exceeds 100000000, and the toast shows once.
		while(true) {
			matrix.postScale(rate, rate, viewWidth/2, viewHeight/2);

			if(!constrainMatrix(matrix)) { 
				if(alert) {
					Toast.makeText(context, "더이상 축소할수 없습니다.", Toast.LENGTH_LONG).show(); 
					alert = false;
				}
				if(rate > 100000000)
					break;
				rate = rate*1.001f;
			} else {
				break;
			}
		}

        this.setImageMatrix(matrix);  
    	savedMatrix.set(matrix);
    	lastValidMatrix.set(matrix);
    	this.setVisibility(View.VISIBLE);
	}

	@Override
	public Matrix getMatrix() {
		return matrix;
	}
	   
	/**
	 * Switches gesture handling on or off by attaching or removing this listener.
	 */
	public void setTouch(boolean t) {
		if (t) {
			this.setOnTouchListener(this);
		} else {
			this.setOnTouchListener(null);
		}
	}

   // Keeps the image inside the crop area; restores the last valid scale when out of range.
   public final boolean constrainMatrix(Matrix m) { 
		// A scale below the minimum or above twice maxScale takes the last valid scale, and also
		// its translation unless that scale equals a minimum. It then returns false without edge
		// clamping. A missing drawable returns false and leaves the matrix unchanged.
		float f[] = new float[9];
		m.getValues(f);
		
		float f2[] = new float[9];
		lastValidMatrix.getValues(f2);
		
		Drawable d = this.getDrawable();
		if(d == null) 
			return false;

		int dW = d.getIntrinsicWidth();
		int dH = d.getIntrinsicHeight();
		int rW = (int)(dW * f[Matrix.MSCALE_X]); 
		int rH = (int)(dH * f[Matrix.MSCALE_Y]); 

		if(f[Matrix.MSCALE_X] > (maxScale*2) || f[Matrix.MSCALE_Y] > (maxScale*2) || f[Matrix.MSCALE_X] < minScaleX || f[Matrix.MSCALE_Y] < minScaleY) {
			f[Matrix.MSCALE_X] = f2[Matrix.MSCALE_X];
			f[Matrix.MSCALE_Y] = f2[Matrix.MSCALE_Y];
			if(f[Matrix.MSCALE_X] != minScaleX && f[Matrix.MSCALE_Y] != minScaleY) {
				f[Matrix.MTRANS_X] = f2[Matrix.MTRANS_X];
				f[Matrix.MTRANS_Y] = f2[Matrix.MTRANS_Y];
			}
			
			m.setValues(f);
			lastValidMatrix.set(m);
			return false;
		}

		// On a covered axis the image must reach past both area edges. Example: areaLeft 50,
		// areaRight 950 and image width 1000 move tx 80 to 50, and tx -100 to -50.
		if((fillMode == 1) || (fillMode == 0 && cropDirection == 0)) {
			if (f[Matrix.MTRANS_X] > areaLeft) {
				f[Matrix.MTRANS_X] = areaLeft;
			} 
	
			float gw = areaRight - rW;
			if (f[Matrix.MTRANS_X] + rW < areaRight) { 
				f[Matrix.MTRANS_X] = gw; 
			} 
		}

		if((fillMode == 1) || (fillMode == 0 && cropDirection == 1)) {
			if (f[Matrix.MTRANS_Y] > areaTop) {
				f[Matrix.MTRANS_Y] = areaTop;
			} 
			float gh = areaBottom - rH;
			if (f[Matrix.MTRANS_Y] + rH < areaBottom) {
				f[Matrix.MTRANS_Y] = gh;
			}	
		}
		
		// On the fit axis the box first shrinks evenly to the image height. Example: a 600 px box
		// and a 500 px image lose 50 px at each end. The image is then stepped 1 px at a time so
		// it does not sit wholly above or below the box.
		if(fillMode == 0 && cropDirection == 0) {
			if(rH < (boxBottom-boxTop)) {
				float dst = ((boxBottom-boxTop) - rH)/2f;
				boxBottom = boxBottom - dst;
				boxTop = boxTop + dst;
			}
		
			if(f[Matrix.MTRANS_Y] < boxTop && f[Matrix.MTRANS_Y] + rH < boxBottom) {
				while(f[Matrix.MTRANS_Y] < boxTop && f[Matrix.MTRANS_Y] + rH < boxBottom) {
					f[Matrix.MTRANS_Y] = f[Matrix.MTRANS_Y] + 1f;
				}
			}

			if(f[Matrix.MTRANS_Y] > boxTop && f[Matrix.MTRANS_Y] + rH > boxBottom) {
				while(f[Matrix.MTRANS_Y] > boxTop && f[Matrix.MTRANS_Y] + rH > boxBottom) {
					f[Matrix.MTRANS_Y] = f[Matrix.MTRANS_Y] - 1f;
				}
			}
        }
		
		if(fillMode == 0 && cropDirection == 1) {
			if(rW < (boxRight-boxLeft)) {
				float dst = ((boxRight-boxLeft) - rW)/2f;
				boxLeft = boxLeft + dst;
				boxRight = boxRight - dst;
			}
		
			if(f[Matrix.MTRANS_X] < boxLeft && f[Matrix.MTRANS_X] + rW < boxRight) {
				while(f[Matrix.MTRANS_X] < boxLeft && f[Matrix.MTRANS_X] + rW < boxRight) {
					f[Matrix.MTRANS_X] = f[Matrix.MTRANS_X] + 1f;
				}
			}

			if(f[Matrix.MTRANS_X] > boxLeft && f[Matrix.MTRANS_X] + rW > boxRight) {
				while(f[Matrix.MTRANS_X] > boxLeft && f[Matrix.MTRANS_X] + rW > boxRight) {
					f[Matrix.MTRANS_X] = f[Matrix.MTRANS_X] - 1f;
				}
			}
        }
		
		// Each accepted result also becomes the new fallback.
		m.setValues(f);
		lastValidMatrix.set(m); 
		return true;
	}
    
   /**
    * Distance between the first two pointers; needs at least two pointers down.
    */
   public final float spacing(MotionEvent event) {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return (float)Math.sqrt(x * x + y * y);
   } 
   
   /**
    * Works out the fit or cover placement and stores it only in lastValidMatrix, also setting the
    * minimum scales, the box and, in fit mode, cropDirection. Example: area 900x600 and image
    * 512x384 give ratios 1.758 and 1.5625. Cover uses 1.758 (900x675); fit uses 1.5625 (800x600)
    * with cropDirection 1.
    */
   public void fitLastValidMatrix() {
	   
		this.lastValidMatrix.reset();
		float dvector[] = new float[9];
		lastValidMatrix.getValues(dvector);

		if((areaWidth/imageWidth) > (areaHeight/imageHeight)) {
			if(fillMode == 1) {
				dvector[Matrix.MSCALE_X] = areaWidth/imageWidth;
				dvector[Matrix.MSCALE_Y] = areaWidth/imageWidth;
			} else {
				dvector[Matrix.MSCALE_X] = areaHeight/imageHeight;
				dvector[Matrix.MSCALE_Y] = areaHeight/imageHeight;
				cropDirection = 1;
			}
		} else {
			if(fillMode == 1) {
				dvector[Matrix.MSCALE_X] = areaHeight/imageHeight;
				dvector[Matrix.MSCALE_Y] = areaHeight/imageHeight;
			} else {
				dvector[Matrix.MSCALE_X] = areaWidth/imageWidth;
				dvector[Matrix.MSCALE_Y] = areaWidth/imageWidth;
				cropDirection = 0;
			}
		}

		int w = (int)(imageWidth * dvector[Matrix.MSCALE_X]);
		int h = (int)(imageHeight * dvector[Matrix.MSCALE_Y]);

		minScaleX = dvector[Matrix.MSCALE_X];
		minScaleY = dvector[Matrix.MSCALE_Y];
		// In fit mode the box matches the centred image, using integer division; in cover mode it
		// is the whole area.
		if(fillMode != 1) {
			boxLeft = (viewWidth - w)/2;
			boxRight = (viewWidth + w)/2;
			boxTop = (viewHeight - h)/2;
			boxBottom = (viewHeight + h)/2;
		} else {
			boxLeft = areaLeft;
			boxRight = areaRight;
			boxTop = areaTop;
			boxBottom = areaBottom;
		}
		

		// The image is centred in the view, and since the area is also centred, in the area too.
		dvector[Matrix.MTRANS_X] = (viewWidth-w)*.5f;
		dvector[Matrix.MTRANS_Y] = (viewHeight-h)*.5f;
		            
		lastValidMatrix.setValues(dvector);
   }
   
   /**
    * Same placement as fitLastValidMatrix, applied to the live matrix and the saved matrix
    * instead.
    */
   public void fitImage() {
	        
		this.matrix.reset();
		float dvector[] = new float[9];
		matrix.getValues(dvector);

		if((areaWidth/imageWidth) > (areaHeight/imageHeight)) {
			if(fillMode == 1) {
				dvector[Matrix.MSCALE_X] = areaWidth/imageWidth;
				dvector[Matrix.MSCALE_Y] = areaWidth/imageWidth;
			} else {
				dvector[Matrix.MSCALE_X] = areaHeight/imageHeight;
				dvector[Matrix.MSCALE_Y] = areaHeight/imageHeight;
				cropDirection = 1;
			}
		} else {
			if(fillMode == 1) {
				dvector[Matrix.MSCALE_X] = areaHeight/imageHeight;
				dvector[Matrix.MSCALE_Y] = areaHeight/imageHeight;
			} else {
				dvector[Matrix.MSCALE_X] = areaWidth/imageWidth;
				dvector[Matrix.MSCALE_Y] = areaWidth/imageWidth;
				cropDirection = 0;
			}
		}

		int w = (int)(imageWidth * dvector[Matrix.MSCALE_X]);
		int h = (int)(imageHeight * dvector[Matrix.MSCALE_Y]);

		minScaleX = dvector[Matrix.MSCALE_X];
		minScaleY = dvector[Matrix.MSCALE_Y];
		if(fillMode != 1) {
			boxLeft = (viewWidth - w)/2;
			boxRight = (viewWidth + w)/2;
			boxTop = (viewHeight - h)/2;
			boxBottom = (viewHeight + h)/2;
		} else {
			boxLeft = areaLeft;
			boxRight = areaRight;
			boxTop = areaTop;
			boxBottom = areaBottom;
		}
		

		dvector[Matrix.MTRANS_X] = (viewWidth-w)*.5f;
		dvector[Matrix.MTRANS_Y] = (viewHeight-h)*.5f;
		            
		matrix.setValues(dvector);
		this.setImageMatrix(matrix);

		savedMatrix.set(matrix);
   }
   
   /**
    * Recomputes only cropDirection from the aspect ratios; in cover mode it is left unchanged.
    */
   public void updateCropDirection() {
	   if((areaWidth/imageWidth) > (areaHeight/imageHeight)) {
               if(fillMode != 1) {
                             cropDirection = 1;
               }
           } else {
               if(fillMode != 1) {
                             cropDirection = 0; 
               }
           }
   }
   
   /**
    * Needs pageImage set; the previous bitmap is recycled first, and imageWidth and imageHeight
    * follow the decoded, rotated bitmap.
    */
   public void loadBitmap() {
	   
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}

		sourceBitmap = AppUtils.loadBitmapRotated(pageImage.name, 512, rotation);
		
		Drawable drawable = new BitmapDrawable(getResources(), sourceBitmap);
		imageWidth = sourceBitmap.getWidth();
		imageHeight = sourceBitmap.getHeight();
		setImageDrawable(drawable);
   }

   /**
    * Takes the area in page units, and rotation from type2 where saveCropState stores it; clearing
    * initialized makes the next onLayout redo the full setup.
    */
   public void setCropFrame(float x, float y, float w, float h, PageImage pageImage) {
		areaWidth = w;
		areaHeight = h;
		pageLeft = x;
		pageRight = x + w;
		pageTop = y;
		pageBottom = y + h;
		rotation = pageImage.type2;
		this.pageImage = pageImage;
		loadBitmap();		    
		
		initialized = false;
   }
   
   @Override
   public void onDraw(Canvas canvas) {
	   super.onDraw(canvas);
	   this.setVisibility(View.INVISIBLE);
	   
	   	// Four shade strips cover the view outside the box: a full-height strip on the left, then
	   	// strips above, below and to the right.
	   	canvas.drawRect(0, 0, boxLeft, viewHeight, shadePaint);
	   	canvas.drawRect(boxLeft, 0, viewWidth, boxTop, shadePaint);
	    canvas.drawRect(boxLeft, boxBottom, viewWidth, viewHeight, shadePaint);
	    canvas.drawRect(boxRight, boxTop, viewWidth, boxBottom, shadePaint);
	       
	    canvas.drawLine(boxLeft, boxTop, boxRight, boxTop, borderPaint);
	    canvas.drawLine(boxRight, boxTop, boxRight, boxBottom, borderPaint);
	    canvas.drawLine(boxLeft, boxTop, boxLeft, boxBottom, borderPaint);
	    canvas.drawLine(boxLeft, boxBottom, boxRight, boxBottom, borderPaint);
		canvas.drawLine(boxLeft+1, boxTop+1, boxRight-1, boxTop+1, cutPaint);
		canvas.drawLine(boxRight-1, boxTop+1, boxRight-1, boxBottom-1, cutPaint);
		canvas.drawLine(boxLeft+1, boxTop+1, boxLeft+1, boxBottom-1, cutPaint);
		canvas.drawLine(boxLeft+1, boxBottom-1, boxRight-1,boxBottom-1, cutPaint);
		
		// Handles sit at the midpoints of the two movable edges, and their positions are kept for
		// the next touch hit test.
		if(fillMode == 0) {
			if(cropDirection == 0) {
			    handle1X = handle2X = boxLeft + (boxRight - boxLeft)/2;
			    handle1Y = boxTop;
			    handle2Y = boxBottom;
			    
			    canvas.drawBitmap(handleBitmap, handle1X - handleRadius, handle1Y - handleRadius, null);
			    canvas.drawBitmap(handleBitmap, handle2X - handleRadius, handle2Y - handleRadius, null);
			} else {
			    handle1Y = handle2Y = boxTop + (boxBottom - boxTop)/2;
			    handle1X = boxLeft;
			    handle2X = boxRight;
			    
			    canvas.drawBitmap(handleBitmap, handle1X - handleRadius, handle1Y - handleRadius, null);
			    canvas.drawBitmap(handleBitmap, handle2X - handleRadius, handle2Y - handleRadius, null);
			}
		}
		
		this.setVisibility(View.VISIBLE);
   }
}
