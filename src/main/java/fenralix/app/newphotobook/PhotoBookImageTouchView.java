/*
 * An ImageView that shows one photo under a matrix and lets the user pan it, pinch-zoom it and,
 * when fitMode is 0, widen or narrow a crop rectangle by two handles, darkening everything outside
 * that rectangle. onLayout runs once and reads imageItem, fitWidth, fitHeight, bitmapWidth and
 * bitmapHeight, so the caller must set these (bitmap size via loadBitmap) before the first layout.
 * From them it places the image area, the matrix and the clip rectangle, and it builds the paints.
 * onTouch edits imageMatrix according to touchMode, then always passes it through
 * updateClipBounds, which clamps scale and translation and records the result in baseMatrix.
 * onDraw paints the overlay from the clip fields and stores the handle positions that the next
 * ACTION_DOWN hit-tests.
 */
package fenralix.app.newphotobook;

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

import app.model.PlacedImage;
import app.network.MiscUtils;
import app.render.AppUtils;
import fenralix.app.R;
import fenralix.app.photobook.PhotoBookRegistry;

public class PhotoBookImageTouchView extends ImageView implements View.OnTouchListener {
	/**
	 * imageMatrix is the live matrix shown on screen; savedMatrix is its snapshot at the start of
	 * a gesture; baseMatrix holds the last matrix updateClipBounds accepted and supplies the
	 * fallback scale when a new one is out of range.
	 */
	public Matrix imageMatrix = new Matrix();
	public Matrix savedMatrix = new Matrix();
	public Matrix baseMatrix = new Matrix();
	public float imageLeft, imageTop, imageRight, imageBottom;// 위치 이동할 때 지정하는 영역 (전체 화면)
	public float clipLeft, clipTop, clipRight, clipBottom; // crop이 그려기는 영역의 좌표 (전체 화면)
	/**
	 * fitWidth and fitHeight start as the frame size and are multiplied by fitScale in onLayout,
	 * after which they are view pixels.
	 */
	public float fitWidth, fitHeight, fitScale = 1f;
	public float fitScaleX, fitScaleY; // 전체 비트맵이 보이도록 적용한 매트릭스의 스케일값
	public int bitmapWidth, bitmapHeight;
	public float touchStartX, touchStartY;
	/**
	 * 0 idle, 1 dragging the image, 2 pinching, 3 dragging a crop handle.
	 */
	public int touchMode = 0;
	public PointF startPoint = new PointF();
	public PointF midPoint = new PointF();
	public float oldDist = 1f;
	/**
	 * Pinch zoom runs only above 1; below 1 the release shows a toast, and updateClipBounds
	 * rejects scales above twice this value.
	 */
	public float maxScale;
	public float pinchStartDistance;
	public float pinchStartScale;
	public Context context = null;
	public boolean initialized = false;
	public int handleRadius = 0;
	public Bitmap circleBitmap;
	public Paint borderPaint;
	public Paint overlayPaint;
	public Paint handlePaint;
	/**
	 * Written by onDraw and read by the next ACTION_DOWN, so handles can only be grabbed after at
	 * least one draw.
	 */
	public float handleLeftX, handleRightX, handleTopY, handleBottomY;
	public int viewWidth, viewHeight;
	public int fitMode = 1; // 안쪽 맞추기 1, 바깥쪽 맞추기 0
	public int alignMode = 1; // 0: 위아래 핸들로 조절, 1: 좌우 핸들로 조절
	public int rotation = 0;
	/**
	 * 1 is the left or top handle, 2 the right or bottom one, depending on alignMode.
	 */
	public float handleIndex = 0f;
	public PlacedImage imageItem = null;
	public Bitmap sourceBitmap = null;
	/** The photo frame on the page, in page units; the edit screen sets it and maps the crop back with it. */
	public float frameLeft, frameTop, frameRight, frameBottom;

	public PhotoBookImageTouchView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		this.setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);
		this.context = context;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs once, on the first layout that has a size.
		if (!this.initialized) {

			this.viewWidth = getWidth();
			this.viewHeight = getHeight();

			// The axis with less room per frame unit decides the scale, e.g. view 1000x1500 and
			// frame 200x100 give 5 < 15, so the width drives MiscUtils.scaleRatio.
			if (viewWidth / fitWidth < viewHeight / fitHeight) {
				fitScale = MiscUtils.scaleRatio(viewWidth, 10, 9, fitWidth);
			} else {
				fitScale = MiscUtils.scaleRatio(viewHeight, 10, 9, fitHeight);
			}
			fitWidth *= fitScale;
			fitHeight *= fitScale;
			// Centers the scaled frame in the view; this rectangle bounds panning in
			// updateClipBounds.
			imageLeft = (viewWidth - fitWidth) / 2f;
			imageTop = (viewHeight - fitHeight) / 2f;
			imageRight = imageLeft + fitWidth;
			imageBottom = imageTop + fitHeight;

			// Locked items replay the stored matrix, whose translation is in frame units from the
			// frame corner: stored tx 10 with fitScale 3 and imageLeft 50 becomes 80.
			if (imageItem.locked) {

				float[] matrixValues = new float[9];
				for (int i = 0; i < 9; i++) {
					matrixValues[i] = imageItem.matrix[i];
				}
				matrixValues[2] = matrixValues[2] * fitScale + imageLeft;
				matrixValues[5] = matrixValues[5] * fitScale + imageTop;
				matrixValues[0] *= fitScale;
				matrixValues[4] *= fitScale;
				imageMatrix.setValues(matrixValues);
				this.setImageMatrix(imageMatrix);
				updateFitMode();
				float dx = matrixValues[0] * bitmapWidth;
				float dy = matrixValues[4] * bitmapHeight;

				// The item's cropLeft, opacity, cropRight and brightness are used as bitmap-pixel
				// edges and mapped through the scale and translation into view coordinates.
				clipLeft = matrixValues[2] + imageItem.cropLeft * matrixValues[0]; // 여백만큼 조정
				clipTop = matrixValues[5] + imageItem.opacity * matrixValues[4]; // 여백만큼 조정
				clipRight = matrixValues[2] + dx - (bitmapWidth - imageItem.cropRight) * matrixValues[0]; // 여백만큼 조정
				clipBottom = matrixValues[5] + dy - (bitmapHeight - imageItem.brightness) * matrixValues[4];

			} else if (!imageItem.flipped) {
				// Neither locked nor flipped: fit the bitmap fresh and center it.
				resetMatrix();
			} else {
				// Keeps the stored translation but replaces the scale with the fit ratio.
				float[] matrixValues = new float[9];
				for (int i = 0; i < 9; i++) {
					matrixValues[i] = imageItem.matrix[i];
				}

				float x = matrixValues[0];
				float fitWidthRatio = fitWidth / bitmapWidth;
				float fitHeightRatio = fitHeight / bitmapHeight;
				// When the frame is wider relative to the bitmap, fitMode 1 takes the larger ratio
				// so the bitmap covers both axes; otherwise the smaller one, which leaves room on
				// one axis. Frame 300x200 with bitmap 600x600 gives 0.5 (300x300) or 0.333
				// (200x200, alignMode 1).
				if (fitWidthRatio > fitHeightRatio) {
					if (fitMode == 1) {
						matrixValues[4] = fitWidthRatio;
						matrixValues[0] = fitWidthRatio;
					} else {
						matrixValues[4] = fitHeightRatio;
						matrixValues[0] = fitHeightRatio;
						alignMode =1;
					}
				} else {
					if (fitMode == 1) {
						matrixValues[4] = fitHeightRatio;
						matrixValues[0] = fitHeightRatio;
					} else {
						matrixValues[4] = fitWidthRatio;
						matrixValues[0] = fitWidthRatio;
						alignMode =0;
					}
				}
				// Translation is rescaled by new scale over old before offsetting: tx 20 at old
				// 0.5 and new 0.25 gives 10 plus imageLeft.
				matrixValues[2] = matrixValues[2] * matrixValues[0] / x +  imageLeft;
				matrixValues[5] = matrixValues[5] * matrixValues[4] / x +  imageTop;

				this.imageMatrix.setValues(matrixValues);
				this.setImageMatrix(this.imageMatrix);
				updateFitMode();
				float dx = matrixValues[0] * bitmapWidth;
				float dy = matrixValues[4] * bitmapHeight;

				clipLeft = matrixValues[2] + imageItem.cropLeft * matrixValues[0]; // 여백만큼 조정
				clipTop = matrixValues[5] + imageItem.opacity * matrixValues[4]; // 여백만큼 조정
				clipRight = matrixValues[2] + dx - (bitmapWidth - imageItem.cropRight) * matrixValues[0]; // 여백만큼 조정
				clipBottom = matrixValues[5] + dy - (bitmapHeight - imageItem.brightness) * matrixValues[4];
			}
			// Also recomputes fitScaleX, fitScaleY, alignMode and the clip rectangle from the fit,
			// replacing values set above.
			this.updateBaseMatrix();

			circleBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.white_circle);
			// Half the circle height, used to center the handle image on its point.
			handleRadius = circleBitmap.getHeight() / 2;

			borderPaint = new Paint();
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStrokeWidth(3.0f);

			handlePaint = new Paint();
			// Orders -1 and 100 get a plain white line; any other order indexes
			// PhotoBookRegistry.palette.
			if (imageItem.order == -1 || imageItem.order == 100) {
				handlePaint.setColor(Color.WHITE);
				handlePaint.setStrokeWidth(0);
			} else {
				handlePaint.setColor(PhotoBookRegistry.palette[imageItem.order]);
				handlePaint.setStrokeWidth(3.0f);
			}

			overlayPaint = new Paint();
			overlayPaint.setARGB(128, 0, 0, 0);

			initialized = true;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// Stays true unless ACTION_DOWN lands on a handle, which selects mode 3 instead of
		// dragging.
		boolean switchMode = true;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Handles exist only when fitMode is 0.
			if (this.fitMode == 0) {
				float touchX = event.getX();
				float touchY = event.getY();
				if (alignMode == 0) {
					// Each handle's hit box is 100 px square, 50 px on each side of its center.
					if (touchX > handleLeftX - 50 && touchX < handleLeftX + 50) {
						if (touchY > handleTopY - 50 && touchY < handleTopY + 50) {
							this.handleIndex = 1;
							switchMode = false;
						}
						if (touchY > handleBottomY - 50 && touchY < handleBottomY + 50) {
							this.handleIndex = 2;
							switchMode = false;
						}
					}
				} else if (alignMode == 1) {
					if (touchY > handleTopY - 50 && touchY < handleTopY + 50) {
						if (touchX > handleLeftX - 50 && touchX < handleLeftX + 50) {
							this.handleIndex = 1;
							switchMode = false;
						}
						if (touchX > handleRightX - 50 && touchX < handleRightX + 50) {
							this.handleIndex = 2;
							switchMode = false;
						}
					}
				}

			}
			savedMatrix.set(imageMatrix);
			startPoint.set(event.getX(), event.getY());
			touchMode = switchMode ? 1 : 3;
			Log.e("ImageTouchView-OnTouch", "" + touchMode);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Two fingers closer than 10 px are ignored, which keeps the later ratio newDist /
			// oldDist from blowing up.
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(imageMatrix);
				midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				touchMode = 2;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Both pointer-up and the final up end the gesture; only a pinch gets its scale
			// checked.
			if (this.touchMode == 2) {
				float[] matrixValues = new float[9];
				imageMatrix.getValues(matrixValues);
				if (maxScale < 1f) {
					Toast.makeText(context, "확대 축소할수 없습니다.", Toast.LENGTH_LONG).show();
				} else if (matrixValues[Matrix.MSCALE_X] > maxScale) {
					// Scales back around the pinch center, e.g. maxScale 2 and scale 3 give s =
					// 0.667.
					float s = maxScale / matrixValues[Matrix.MSCALE_X];
					imageMatrix.postScale(s, s, midPoint.x, midPoint.y);
					Toast.makeText(context, "더이상 확대할수 없습니다.", Toast.LENGTH_LONG).show();
				} else if (matrixValues[Matrix.MSCALE_X] <= fitScaleX || matrixValues[Matrix.MSCALE_Y] <= fitScaleY) {
					Toast.makeText(context, "더이상 축소할수 없습니다.", Toast.LENGTH_LONG).show();
				}
			}
			touchMode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) {
				// The view is hidden while the matrix changes and shown again once the translation
				// is set.
				this.setVisibility(GONE);
				// Restarting from the saved matrix makes dx and dy total offsets from the gesture
				// start, not per-event steps.
				imageMatrix.set(savedMatrix);
				float[] matrixValues = new float[9];
				imageMatrix.getValues(matrixValues);
				float transX = matrixValues[Matrix.MTRANS_X];
				float transY = matrixValues[Matrix.MTRANS_Y];
				float scaledWidth = matrixValues[Matrix.MSCALE_X] * getDrawable().getIntrinsicWidth();
				float scaledHeight = matrixValues[Matrix.MSCALE_Y] * getDrawable().getIntrinsicHeight();
				float dx = event.getX() - startPoint.x;
				float dy = event.getY() - startPoint.y;
				// 이동 후에도 이미지가 자르기 영역을 덮도록 이동량을 1씩 줄인다
				if (dy > 0) {
					// On an axis where the bitmap must cover the clip, the step shrinks by 1 until
					// the edge stops crossing: transY 30, dy 20 and clipTop 40 end with dy 10.
					if (fitMode == 1 || (fitMode == 0 && alignMode == 1)) {
						if (transY + dy > clipTop) {
							while (transY + dy > clipTop) {
								dy -= 1;
							}
						}
					} else {
						// On the axis where the bitmap may be smaller than the clip, movement is
						// trimmed only while both edges would be past their limits.
						if (transY + dy > clipTop && transY + dy + scaledHeight > clipBottom) {
							while (transY + dy > clipTop && transY + dy + scaledHeight > clipBottom) {
								dy -= 1;
							}
						}
					}
				} else {
					if (fitMode == 1 || (fitMode == 0 && alignMode == 1)) {
						if (transY + dy + scaledHeight < clipBottom) {
							while (transY + dy + scaledHeight < clipBottom) {
								dy += 1;
							}
						}
					} else {
						if (transY + dy < clipTop && transY + dy + scaledHeight < clipBottom) {
							while (transY + dy < clipTop && transY + dy + scaledHeight < clipBottom) {
								dy += 1;
							}
						}
					}
				}
				if (dx > 0) {
					if (fitMode == 1 || (fitMode == 0 && alignMode == 0)) {
						if (transX + dx > clipLeft) {
							while (transX + dx > clipLeft) {
								dx -= 1;
							}
						}
					} else {
						if (transX + dx > clipLeft && transX + dx + scaledWidth > clipRight) {
							while (transX + dx > clipLeft && transX + dx + scaledWidth > clipRight) {
								dx -= 1;
							}
						}
					}
				} else {
					if (fitMode == 1 || (fitMode == 0 && alignMode == 0)) {
						if (transX + dx + scaledWidth < clipRight) {
							while (transX + dx + scaledWidth < clipRight) {
								dx += 1;
							}
						}
					} else {
						if (transX + dx < clipLeft && transX + dx + scaledWidth < clipRight) {
							while (transX + dx < clipLeft && transX + dx + scaledWidth < clipRight) {
								dx += 1;
							}
						}
					}
				}
				imageMatrix.postTranslate(dx, dy);
				this.setVisibility(VISIBLE);
			} else if (touchMode == 3) {
				float dx = event.getX() - startPoint.x;
				float dy = event.getY() - startPoint.y;
				float left = this.clipLeft;
				float top = this.clipTop;
				float right = this.clipRight;
				float bottom = this.clipBottom;
				if (this.alignMode == 0) {
					if (this.handleIndex == 1) {
						top = this.clipTop + dy;
						bottom = this.clipBottom - dy;
					} else if (this.handleIndex == 2) {
						top = this.clipTop - dy;
						bottom = this.clipBottom + dy;
					}
				} else if (this.alignMode == 1) {
					if (this.handleIndex == 1) {
						left = this.clipLeft + dx;
						right = this.clipRight - dx;
					} else if (this.handleIndex == 2) {
						left = this.clipLeft - dx;
						right = this.clipRight + dx;
					}
				}
				// Stretching past the image area snaps the clip to the full area and ends the
				// gesture.
				if (left < this.imageLeft && this.alignMode == 1) {
					left = this.imageLeft;
					right = this.imageRight;
					touchMode = 0;
				}
				if (top < this.imageTop && this.alignMode == 0) {
					top = this.imageTop;
					bottom = this.imageBottom;
					touchMode = 0;
				}
				// A clip under 250 px on either side ends the gesture without applying the new
				// edges.
				if (right - left < 250 || bottom - top < 250) {
					touchMode = 0;
				}
				if (touchMode == 3) {

					this.clipLeft = left;
					this.clipTop = top;
					this.clipRight = right;
					this.clipBottom = bottom;

					float[] matrixValues = new float[9];
					imageMatrix.getValues(matrixValues);
					Drawable imageDrawable = getDrawable();
					int originalImageWidth = imageDrawable.getIntrinsicWidth();
					int originalImageHeight = imageDrawable.getIntrinsicHeight();
					int actualImageWidth = (int) (originalImageWidth * matrixValues[Matrix.MSCALE_X]);
					int actualImageHeight = (int) (originalImageHeight * matrixValues[Matrix.MSCALE_Y]);
					float s = 1f;
					// When the clip outgrows the scaled bitmap, the bitmap is scaled up around the
					// view center; if both axes overflow, the height factor wins. Clip 400 wide
					// over bitmap 300 gives s = 1.333.
					if (clipRight - clipLeft > actualImageWidth) {
						s = (clipRight - clipLeft) / actualImageWidth;
					}
					if (clipBottom - clipTop > actualImageHeight) {
						s = (clipBottom - clipTop) / actualImageHeight;
					}
					if (s != 1f) {
						imageMatrix.postScale(s, s, viewWidth / 2f, viewHeight / 2f);
					}
					this.invalidate();
					// The clip fields already hold the new edges, so the next move must be
					// measured from here.
					startPoint.set(event.getX(), event.getY());
				}
			} else if (touchMode == 2 && maxScale > 1.0f) {
				this.setVisibility(GONE);
				float newDist = spacing(event);
				if (newDist > 10f) {
					imageMatrix.set(savedMatrix);
					// The ratio is applied to the snapshot, so the zoom is always relative to the
					// distance when the second finger went down.
					float scale = newDist / oldDist;
					imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
				this.setVisibility(VISIBLE);
			}
			break;
		}
		// Runs on every event, down and up included, so the matrix shown has always been clamped.
		this.updateClipBounds(imageMatrix);
		view.setImageMatrix(imageMatrix);
		return true;
	}

	public void loadBitmap() {
		
		// The previous bitmap is recycled before the next load.
		if (this.sourceBitmap != null) {
			this.sourceBitmap.recycle();
			this.sourceBitmap = null;
		}

		this.sourceBitmap = AppUtils.loadBitmapRotated(imageItem.filePath, 512, rotation);
		BitmapDrawable drawable = new BitmapDrawable(this.getResources(), this.sourceBitmap);
		// All fit ratios use the decoded bitmap's size.
		this.bitmapWidth = this.sourceBitmap.getWidth();
		this.bitmapHeight = this.sourceBitmap.getHeight();
		this.setImageDrawable(drawable);
	}

	/**
	 * Returns false when the scale was out of range and replaced; callers in this class ignore the
	 * result.
	 */
	public final boolean updateClipBounds(Matrix matrix) {
		boolean result = true;
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);

		float[] baseValues = new float[9];
		baseMatrix.getValues(baseValues);

		Drawable d = getDrawable();
		if (d == null) return false;

		int drawableWidth = d.getIntrinsicWidth();
		int drawableHeight = d.getIntrinsicHeight();

		// Allowed scale runs from the fit scale up to twice maxScale on each axis.
		if (matrixValues[Matrix.MSCALE_X] > maxScale * 2 || matrixValues[Matrix.MSCALE_Y] > maxScale * 2 || matrixValues[Matrix.MSCALE_X] < fitScaleX || matrixValues[Matrix.MSCALE_Y] < fitScaleY) {
			matrixValues[Matrix.MSCALE_X] = baseValues[Matrix.MSCALE_X];
			matrixValues[Matrix.MSCALE_Y] = baseValues[Matrix.MSCALE_Y];
			// Translation is restored from baseMatrix only when both restored scales differ from
			// the fit scale.
			if (matrixValues[Matrix.MSCALE_X] != this.fitScaleX && matrixValues[Matrix.MSCALE_Y] != this.fitScaleY) {
				matrixValues[Matrix.MTRANS_X] = baseValues[Matrix.MTRANS_X];
				matrixValues[Matrix.MTRANS_Y] = baseValues[Matrix.MTRANS_Y];
			}
			result = false;
		} else {

			int scaledPictureWidth = (int) (drawableWidth * matrixValues[Matrix.MSCALE_X]);
			int scaledPictureHeight = (int) (drawableHeight * matrixValues[Matrix.MSCALE_Y]);

			// On axes the bitmap must cover, translation is clamped so no image-area edge is left
			// uncovered: imageLeft 50, imageRight 650 and width 800 keep tx within -150..50.
			if (fitMode == 1 || (fitMode == 0 && alignMode == 0)) {
				if (matrixValues[Matrix.MTRANS_X] > this.imageLeft) {
					matrixValues[Matrix.MTRANS_X] = this.imageLeft;
				}

				if (matrixValues[Matrix.MTRANS_X] + scaledPictureWidth < this.imageRight) {
					matrixValues[Matrix.MTRANS_X] = this.imageRight - scaledPictureWidth;
				}
			}

			if (fitMode == 1 || (fitMode == 0 && alignMode == 1)) {
				if (matrixValues[Matrix.MTRANS_Y] > this.imageTop) {
					matrixValues[Matrix.MTRANS_Y] = this.imageTop;
				}

				if (matrixValues[Matrix.MTRANS_Y] + scaledPictureHeight < this.imageBottom) {
					matrixValues[Matrix.MTRANS_Y] = this.imageBottom - scaledPictureHeight;
				}
			}
			// Vertical-handle mode: a clip taller than the bitmap is shrunk evenly to the bitmap
			// height, then ty is stepped 1 px at a time toward the clip.
			if (fitMode == 0 && alignMode == 0) {
				if (scaledPictureHeight < clipBottom - clipTop) {
					float dc = (clipBottom - clipTop - scaledPictureHeight) / 2f;
					clipBottom -= dc;
					clipTop += dc;
				}
				if (matrixValues[Matrix.MTRANS_Y] < clipTop && (matrixValues[Matrix.MTRANS_Y] + scaledPictureHeight < clipBottom)) {
					while (matrixValues[Matrix.MTRANS_Y] < clipTop && (matrixValues[Matrix.MTRANS_Y] + scaledPictureHeight < clipBottom)) {
						matrixValues[Matrix.MTRANS_Y] += 1;
					}
				}
				if (matrixValues[Matrix.MTRANS_Y] > clipTop && (matrixValues[Matrix.MTRANS_Y] + scaledPictureHeight > clipBottom)) {
					while (matrixValues[Matrix.MTRANS_Y] > clipTop && (matrixValues[Matrix.MTRANS_Y] + scaledPictureHeight > clipBottom)) {
						matrixValues[Matrix.MTRANS_Y] -= 1;
					}
				}
			}

			// Horizontal-handle mode, the same rule on the x axis.
			if (fitMode == 0 && alignMode == 1) {
				if (scaledPictureWidth < clipRight - clipLeft) {
					float dc = (clipRight - clipLeft - scaledPictureWidth) / 2f;
					clipLeft += dc;
					clipRight -= dc;
				}
				if (matrixValues[Matrix.MTRANS_X] < clipLeft && (matrixValues[Matrix.MTRANS_X] + scaledPictureWidth < clipRight)) {
					while (matrixValues[Matrix.MTRANS_X] < clipLeft && (matrixValues[Matrix.MTRANS_X] + scaledPictureWidth < clipRight)) {
						matrixValues[Matrix.MTRANS_X] += 1;
					}
				}
				if (matrixValues[Matrix.MTRANS_X] > clipLeft && (matrixValues[Matrix.MTRANS_X] + scaledPictureWidth > clipRight)) {
					while (matrixValues[Matrix.MTRANS_X] > clipLeft && (matrixValues[Matrix.MTRANS_X] + scaledPictureWidth > clipRight)) {
						matrixValues[Matrix.MTRANS_X] -= 1;
					}
				}
			}
		}
		matrix.setValues(matrixValues);
		// Each accepted matrix becomes the fallback for the next out-of-range one.
		baseMatrix.set(matrix);
		return result;
	}

	/**
	 * Recomputes the fit scale as onLayout's flipped branch does, centers the bitmap in the view
	 * and sets the clip: the whole image area in fitMode 1, otherwise the bitmap's centered
	 * rectangle.
	 */
	public void resetMatrix() {
		this.imageMatrix.reset();
		int translateX;
		int translateY;
		float scaleValue;
		float[] matrixValues = new float[9];
		this.imageMatrix.getValues(matrixValues);

		if (this.fitWidth / this.bitmapWidth > this.fitHeight / this.bitmapHeight) {
			if (fitMode == 1) {
				matrixValues[0] = this.fitWidth / this.bitmapWidth;
				matrixValues[4] = matrixValues[0];
			} else {
				matrixValues[0] = this.fitHeight / this.bitmapHeight;
				matrixValues[4] = matrixValues[0];
				this.alignMode = 1;
			}
		} else {
			if (fitMode == 1) {
				matrixValues[0] = this.fitHeight / this.bitmapHeight;
				matrixValues[4] = matrixValues[0];
			} else {
				matrixValues[0] = this.fitWidth / this.bitmapWidth;
				matrixValues[4] = matrixValues[0];
				this.alignMode = 0;
			}
		}
		scaleValue = matrixValues[0];
		translateX = (int) (bitmapWidth * scaleValue);
		translateY = (int) (bitmapHeight * scaleValue);
		this.fitScaleX = matrixValues[0];
		this.fitScaleY = matrixValues[4];
		if (this.fitMode == 1) {
			this.clipLeft = this.imageLeft;
			this.clipRight = this.imageRight;
			this.clipTop = this.imageTop;
			this.clipBottom = this.imageBottom;
		} else {
			// Integer division truncates, so with viewWidth 1001 and translateX 600 the clip
			// starts at 200 while the translation below is 200.5.
			this.clipLeft = (viewWidth - translateX) / 2;
			this.clipRight = (viewWidth + translateX) / 2;
			this.clipTop = (viewHeight - translateY) / 2;
			this.clipBottom = (viewHeight + translateY) / 2;

		}
		matrixValues[2] = 0.5f * (viewWidth - translateX);
		matrixValues[5] = 0.5f * (viewHeight - translateY);
		this.imageMatrix.setValues(matrixValues);
		this.setImageMatrix(imageMatrix);
		// Counts as a gesture start, so the next drag begins from the reset matrix.
		this.savedMatrix.set(imageMatrix);
	}

	@Override
	public Matrix getMatrix() {
		return imageMatrix;
	}

	/**
	 * The same fit computation as resetMatrix, written to baseMatrix without touching imageMatrix,
	 * though it still sets alignMode, fitScaleX, fitScaleY and the clip rectangle.
	 */
	public void updateBaseMatrix() {
		this.baseMatrix.reset();
		int translateX;
		int translateY;
		float scaleValue;
		float[] matrixValues = new float[9];
		this.baseMatrix.getValues(matrixValues);
		if (this.fitWidth / this.bitmapWidth > this.fitHeight / this.bitmapHeight)  // 가로가 더 긴 경우
		{

			if (fitMode == 1) {
				matrixValues[0] = this.fitWidth / this.bitmapWidth;
				matrixValues[4] = matrixValues[0];
			} else {
				matrixValues[0] = this.fitHeight / this.bitmapHeight;
				matrixValues[4] = matrixValues[0];
				this.alignMode = 1;
			}

		} else {

			if (fitMode == 1) {
				matrixValues[0] = this.fitHeight / this.bitmapHeight;
				matrixValues[4] = matrixValues[0];
			} else {
				matrixValues[0] = this.fitWidth / this.bitmapWidth;
				matrixValues[4] = matrixValues[0];
				this.alignMode = 0;
			}
		}
		scaleValue = matrixValues[0];
		translateX = (int) (bitmapWidth * scaleValue);
		translateY = (int) (bitmapHeight * scaleValue);
		this.fitScaleX = matrixValues[0];
		this.fitScaleY = matrixValues[4];
		if (this.fitMode == 1) {
			this.clipLeft = this.imageLeft;
			this.clipRight = this.imageRight;
			this.clipTop = this.imageTop;
			this.clipBottom = this.imageBottom;

		} else {
			this.clipLeft = (viewWidth - translateX) / 2;
			this.clipRight = (viewWidth + translateX) / 2;
			this.clipTop = (viewHeight - translateY) / 2;
			this.clipBottom = (viewHeight + translateY) / 2;
		}
		
		matrixValues[2] = 0.5f * (viewWidth - translateX);
		matrixValues[5] = 0.5f * (viewHeight - translateY);
		this.baseMatrix.setValues(matrixValues);
	}

	/**
	 * Changes only alignMode, and only when fitMode is 0; fitMode 1 keeps the current value.
	 */
	public void updateFitMode() {
		if (this.fitWidth / this.bitmapWidth > this.fitHeight / this.bitmapHeight)  // 가로가 더 긴 경우
		{

			if (fitMode == 1) {
				;
			} else {
				this.alignMode = 1;
			}

		} else {
			if (fitMode == 1) {
				;
			} else {
				this.alignMode = 0;
			}
		}

	}

	/**
	 * Reads pointers 0 and 1, so it is called only on a second-pointer down or during a pinch.
	 */
	public final float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt((x * x + y * y));
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.setVisibility(INVISIBLE);
		// Four strips cover everything outside the clip without overlapping: full-height left, top
		// and bottom right of clipLeft, and the right strip between them.
		canvas.drawRect(0, 0, this.clipLeft, viewHeight, overlayPaint);
		canvas.drawRect(clipLeft, 0, viewWidth, this.clipTop, overlayPaint);
		canvas.drawRect(this.clipLeft, this.clipBottom, viewWidth, viewHeight, overlayPaint);
		canvas.drawRect(this.clipRight, this.clipTop, viewWidth, this.clipBottom, overlayPaint);
		canvas.drawLine(this.clipLeft, this.clipTop, this.clipRight, this.clipTop, this.borderPaint);
		canvas.drawLine(this.clipRight, this.clipTop, this.clipRight, this.clipBottom, this.borderPaint);
		canvas.drawLine(this.clipLeft, this.clipTop, this.clipLeft, this.clipBottom, this.borderPaint);
		canvas.drawLine(this.clipLeft, this.clipBottom, this.clipRight, this.clipBottom, this.borderPaint);

		// A second outline 1 px inside the white border, in the handle color.
		canvas.drawLine(this.clipLeft + 1, this.clipTop + 1, this.clipRight - 1, this.clipTop + 1, this.handlePaint);
		canvas.drawLine(this.clipRight - 1, this.clipTop + 1, this.clipRight - 1, this.clipBottom - 1, this.handlePaint);
		canvas.drawLine(this.clipLeft + 1, this.clipTop + 1, this.clipLeft + 1, this.clipBottom - 1, this.handlePaint);
		canvas.drawLine(this.clipLeft + 1, this.clipBottom - 1, this.clipRight - 1, this.clipBottom - 1, this.handlePaint);

		// Handle positions are stored here for the next ACTION_DOWN: mid top and bottom when
		// alignMode is 0, otherwise mid left and right.
		if (this.fitMode == 0) {
			if (alignMode == 0) {
				this.handleLeftX = this.handleRightX = this.clipLeft + (this.clipRight - this.clipLeft) / 2f;
				this.handleTopY = this.clipTop;
				this.handleBottomY = this.clipBottom;
				canvas.drawBitmap(this.circleBitmap, this.clipLeft + (this.clipRight - this.clipLeft) / 2f - handleRadius, this.clipTop - handleRadius, null);
				canvas.drawBitmap(this.circleBitmap, this.clipLeft + (this.clipRight - this.clipLeft) / 2f - handleRadius, this.clipBottom - handleRadius, null);
			} else {
				this.handleTopY = this.handleBottomY = this.clipTop + (this.clipBottom - this.clipTop) / 2f;
				this.handleLeftX = this.clipLeft;
				this.handleRightX = this.clipRight;
				canvas.drawBitmap(this.circleBitmap, this.clipLeft - handleRadius, this.clipTop + (this.clipBottom - this.clipTop) / 2f - handleRadius, null);
				canvas.drawBitmap(this.circleBitmap, this.clipRight - handleRadius, this.clipTop + (this.clipBottom - this.clipTop) / 2f - handleRadius, null);
			}
		}
		this.setVisibility(VISIBLE);
	}

	/**
	 * Detaching the listener freezes the image and the crop.
	 */
	public void setTouch(boolean isTouchable) {
		if (isTouchable) {
			this.setOnTouchListener(this);
		} else {
			this.setOnTouchListener(null);
		}
	}

}
