/*
 * Displays one print photo in a cell and lets the user pan it with one finger and pinch-zoom it
 * with two by editing the image matrix. setImageFile copies the PhotoInfo and loads its bitmap,
 * and every setImage call clears mFitImage, so the next onLayout runs fitImage once. fitImage
 * either restores a matrix saved in the PhotoInfo or computes a scale and offset that make the
 * image cover the cell. onTouch rebuilds mMatrix from the mSavedMatrix snapshot taken at each
 * gesture start, and every event ends by passing mMatrix through constrainMatrix before it is
 * shown.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.print.PhotoInfo;
import app.render.AppUtils;

public class PrintPhotoImageCell extends ImageView implements View.OnTouchListener, View.OnLongClickListener {
	public Context mContext;
	/**
	 * Live matrix drawn by the view; mSavedMatrix is its snapshot at gesture start, and mfitMatrix
	 * holds the last result of constrainMatrix.
	 */
	public Matrix mMatrix = new Matrix();
	public Matrix mSavedMatrix = new Matrix();
	public Matrix mfitMatrix = new Matrix();

	// 불러온 비트맵 크기
	public int mImgWidth, mImgHeight;
	/**
	 * A new PhotoInfo built from the one passed to setImageFile; fitImage clears its flipped flag
	 * and rewrites its rotation.
	 */
	public PhotoInfo mPhotoInfo=null;

	// 최대 확대 배율
	public float mFitScale;

	/**
	 * Scale set by fitImage; when the fingers lift, a scale at or below either value shows the
	 * cannot-shrink message.
	 */
	public float mBaseScaleX, mBaseScaleY;

	public int mRotatedValue = 0;

	private static final int NONE = 0;
	private static final int TOUCH = 1;
	private static final int ZOOM = 2;

	/**
	 * TOUCH after the first finger goes down, ZOOM after a second finger lands more than 10 px
	 * from it, NONE after any lift or after a pan leaves the view.
	 */
	public int mMode = NONE;

	public PointF mStartPoint = new PointF();
	public PointF middle = new PointF();
	public float mStartSpacing = 1.0f;

	public boolean mFitImage;
	
	public PrintPhotoImageCell(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		mContext = context;

		setOnTouchListener(this);
		// setImageMatrix only takes effect with the MATRIX scale type; any other type makes the
		// ImageView apply its own scaling.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setImageFile(PhotoInfo photoInfo) {
		mPhotoInfo = new PhotoInfo(photoInfo);

		mRotatedValue = mPhotoInfo.rotation;

		Bitmap bitmap = AppUtils.loadBitmapRotated(mPhotoInfo.path, 1024, mRotatedValue);
		setImageBitmap(bitmap);
		
		mImgWidth  = bitmap.getWidth();
		mImgHeight = bitmap.getHeight();
	}

	// 초기 동작
	public void fitImage() {
		// A flipped PhotoInfo carries a saved 9-value matrix, which is restored as is instead of
		// refitting. The flag is then cleared so a later fit recomputes, and the rotation is
		// reread from the file's EXIF data.
		if(mPhotoInfo != null && mPhotoInfo.flipped)
		{
			float[] values = new float[9];
			
			for(int i=0 ; i<9 ; i++)
				values[i] = mPhotoInfo.matrix[i];

			mMatrix.setValues(values);
			
			setImageMatrix(mMatrix);
			mSavedMatrix.set(mMatrix);

			mPhotoInfo.flipped = false;
			
			mPhotoInfo.rotation = AppUtils.getExifRotation(mPhotoInfo.path);

			mBaseScaleX = values[Matrix.MSCALE_X];
			mBaseScaleY = values[Matrix.MSCALE_Y];
			
			return;
		}
		
		//최적화된 크기와 위치로 핏팅하기
		setImageMatrix(mMatrix);

		float[] values = new float[9];
		mMatrix.getValues(values);
		float boundWidth = getWidth();
		float boundHeight = getHeight();
		float newX, newY, imgWidth, imgHeight;

		imgWidth = mImgWidth;
		imgHeight = mImgHeight;

		float wx = boundWidth / imgWidth;

		float finalHeight = imgHeight * wx;

		// Compares aspect ratios: an image that is tall for the cell is scaled to the cell width
		// and centred by a negative Y offset, otherwise it is scaled to the cell height and
		// centred on X. Example: cell 300x200 with image 600x800 gives 1.33 > 0.67, so scale 0.5,
		// height 400 and Y offset -100.
		if ((imgHeight / imgWidth) > (boundHeight / boundWidth))
		{
			// Fit to Width  
			newX = (float) 0.0;
			newY = (float) (-1 * (finalHeight - boundHeight) / 2.0);

			values[Matrix.MSCALE_X] = wx;
			values[Matrix.MSCALE_Y] = wx;
			values[Matrix.MTRANS_X] = newX;
			values[Matrix.MTRANS_Y] = newY;
		} else {
			// Fit to Height  : y축으로 fitting 한 후, x의 부족한 길이를 비율로 계산하
			wx = boundHeight / imgHeight;
			float finalWidth = imgWidth * wx;

			newY = (float) 0.0;
			newX = (float) (-1 * (finalWidth - boundWidth) / 2.0);

			values[Matrix.MSCALE_X] = wx;
			values[Matrix.MSCALE_Y] = wx;
			values[Matrix.MTRANS_X] = newX;
			values[Matrix.MTRANS_Y] = newY;
		}

		mBaseScaleX = values[Matrix.MSCALE_X];
		mBaseScaleY = values[Matrix.MSCALE_Y];

		mMatrix.setValues(values);
		setImageMatrix(mMatrix);
		mSavedMatrix.set(mMatrix);
	}

	// Event Listener
	// 터치 이벤트
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView)v;

		boolean retval = true;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// first finger down only
			case MotionEvent.ACTION_DOWN:
				// Each MOVE rebuilds the pan from this snapshot, so deltas never accumulate.
				mSavedMatrix.set(mMatrix);
				mStartPoint.set(event.getX(), event.getY());
				mMode = TOUCH;

				// enable longclick
				setOnLongClickListener(this);
				System.currentTimeMillis();
				// Returning false lets the view's own touch handling run, which detects the long
				// press for the listener just attached; any MOVE or lift detaches it again.
				retval = false;
				break;

			// finger lifted
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// disable longclick
				setOnLongClickListener(null);
				if (mMode == ZOOM) {
					float[] values = new float[9];
					mMatrix.getValues(values);
	
					// Zoom limits are checked only on lift. Below 1, mFitScale means no zooming. A
					// scale above mFitScale is scaled back around the midpoint to exactly
					// mFitScale, e.g. limit 2 and scale 3 give postScale 0.667. A scale at or
					// below the fit scale only shows a message.
					if (mFitScale < 1) {
						Toast.makeText(mContext, "확대 축소할수 없습니다.", Toast.LENGTH_SHORT).show();
					}
					else if (values[Matrix.MSCALE_X] > mFitScale) {
						float scale = mFitScale / values[Matrix.MSCALE_X];
	
						mMatrix.postScale(scale, scale, middle.x, middle.y);
						
						Toast.makeText(mContext, "더이상 확대할수 없습니다.", Toast.LENGTH_SHORT).show();
					} else if (values[Matrix.MSCALE_X] <= mBaseScaleX || values[Matrix.MSCALE_Y] <= mBaseScaleY) {
						Toast.makeText(mContext, "더이상 축소할수 없습니다.", Toast.LENGTH_SHORT).show();
					}
				}
	
				mMode = NONE;
				
				break;
	
			case MotionEvent.ACTION_POINTER_DOWN:
				mStartSpacing = spacing(event);
	
				// A spacing of 10 px or less does not start a zoom, which keeps mStartSpacing, the
				// divisor in MOVE, away from zero.
				if (mStartSpacing > 10f) {
					mSavedMatrix.set(mMatrix);
	
					middle.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					mMode = ZOOM;
				}
				break;
	
			case MotionEvent.ACTION_MOVE:
				// disable longclick
				setOnLongClickListener(null);
	
				if (mMode == TOUCH) {
					int viewWidth = v.getWidth();
					int viewHeight = v.getHeight();
	
					// Leaving the view ends the pan for the rest of the gesture, and the image
					// keeps its last position.
					if (event.getX() < 0 || event.getX() > viewWidth || event.getY() < 0 || event.getY() > viewHeight) {
						mMode = NONE;
					} else {
						mMatrix.set(mSavedMatrix);
						//position move
						mMatrix.postTranslate(event.getX() - mStartPoint.x, event.getY() - mStartPoint.y);
					}
				} else if (mMode == ZOOM) {
					if (mFitScale > 1) {
						float nSpacing = spacing(event);
						if (nSpacing > 10f) {
							mMatrix.set(mSavedMatrix);
							
							// Current spacing over starting spacing, applied to the snapshot
							// around the initial midpoint; 100 px growing to 150 px gives 1.5.
							float width = nSpacing / mStartSpacing;
							
							mMatrix.postScale(width, width, middle.x, middle.y);
						}
					}
				}

				break;

			default :
				retval = false;
				break;
		}

		// Runs after every action, DOWN and UP included, so each displayed matrix has been through
		// the bounds check.
		constrainMatrix(mMatrix);
		view.setImageMatrix(mMatrix);

		return retval;
	}

	public final float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**이미지가 셀 밖으로 벗어나지 않도록 위치를 조절합니다.
	 * 확대시 이미지 크기가 셀의 크기보다 작은 경우 셀의 크기에 맞춥니다. **/
	public void constrainMatrix(Matrix matrix) {		
		float[] values = new float[9];
		matrix.getValues(values);
		float[] fitvalues = new float[9];
		mfitMatrix.getValues(fitvalues);

		int cWidth = getWidth();
		int cHeight = getHeight();

		Drawable d = getDrawable();
		if (d == null)
			return;

		int dWidth = d.getIntrinsicWidth();
		int dHeight = d.getIntrinsicHeight();

		// /Check if Exceeds the cell
		int tempWidth = (int) (values[Matrix.MSCALE_X] * dWidth);
		int tempHeight = (int) (values[Matrix.MSCALE_Y] * dHeight);

		// Keeps the scaled image's right and bottom edges from moving inside the cell, then its
		// left and top edges; cell width 300 and scaled width 400 keep MTRANS_X within -100..0.
		if (values[Matrix.MTRANS_X] < (cWidth - tempWidth)) {
			values[Matrix.MTRANS_X] = cWidth - tempWidth;
		}
		if (values[Matrix.MTRANS_Y] < (cHeight - tempHeight)) {
			values[Matrix.MTRANS_Y] = cHeight - tempHeight;
		}
		if (values[Matrix.MTRANS_X] > 0) {
			values[Matrix.MTRANS_X] = 0;
		}
		
		if (values[Matrix.MTRANS_Y] > 0) {
			values[Matrix.MTRANS_Y] = 0;
		}

	    // Bounce : Zoom Out 후 이미지 사이즈가 기존 화면의 해상도보다 작을경우 이부분이 다시 거의 동일한 사이즈로 같이 움직인다.
	    if (tempWidth < cWidth || tempHeight < cHeight) {
	        // A scaled image smaller than the cell gets a scale that covers it, trying the cell's
	        // longer side first and the other side if a gap remains. Example: cell 300x200 and
	        // drawable 600x800 at scale 0.3 is 180 wide, so the scale becomes 0.5, and the height
	        // of 400 covers 200.
	        if (cWidth > cHeight) {
	        	// 폭에 맞춤
	            values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = ((float) cWidth) / (float) dWidth;
	            if ((int) ((float) dHeight * values[Matrix.MSCALE_X]) < cHeight) {
	                values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = ((float) cHeight) / (float) dHeight;
	            }
	        } else {
	        	// 높이에 맞춤
	            values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = ((float) cHeight) / (float) dHeight;
	            if ((int) ((float) dWidth * values[Matrix.MSCALE_X]) < cWidth) {
	                values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = ((float) cWidth) / (float) dWidth;
	            }
	        }
	    }

		matrix.setValues(values);
		
		mfitMatrix.set(matrix);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public boolean onLongClick(View v) {
		// Consumes the long press, so no further long-click handling follows.
		return true;
	}

	@Override
	public boolean performLongClick() {
		return super.performLongClick();
	}	

	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		mFitImage = false;
	}

	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mFitImage = false;
	}

	public void setImageResource(int resId) {
		super.setImageResource(resId);
		mFitImage = false;
	}
	
	public int getRotationValue() {
		return mRotatedValue;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Fits once per new image, after layout, so getWidth and getHeight give the cell's real
		// size.
		if (!mFitImage) {
			fitImage();
			mFitImage = true;
		}
	}
}
