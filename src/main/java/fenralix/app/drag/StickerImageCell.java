/*
 * Shows one sticker image inside its frame on the sticker edit page. On the first layout after a
 * new image, it either restores the sticker's stored matrix, scaled to the view, or scales the
 * image to cover the view and centres it. onDraw combines the source bitmap and a mask resized to
 * the view, and may draw a palette-coloured border. A short tap selects or deselects the cell
 * through the page fragment's selectedCell and stickerPage.index. A long click prepares the drag
 * controller, and the drop-target callbacks accept every drop.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import dragdrop.DragShadow;
import dragdrop.DraggableView;
import dragdrop.StickerView;

import app.galrilio.ui.PageImage;

import fenralix.app.R;
import fenralix.app.photobook.PhotoBookRegistry;
import fenralix.app.sticker.StickerEditPageFragment;
import fenralix.app.sticker.StickerPage;

import app.network.CouponTouchUtils;

public class StickerImageCell extends ImageView implements DraggableView, StickerView, View.OnTouchListener, View.OnLongClickListener {

	public Context context;

	/**
	 * The frame bounds are copied from stickerInfo in onLayout: left and top are posX and posY,
	 * and right and bottom add the frame size.
	 */
	public float right;

	public float left;

	public float top;

	public float bottom;

	/**
	 * The view width divided by the frame width; onLayout uses it to scale a flipped sticker's
	 * stored matrix.
	 */
	public float scale;

	public StickerPage.ImageFrame stickerInfo;

	public PageImage sticker;

	public StickerDragController dragController = null;

	/**
	 * Used both as the ImageView matrix and to place sourceBitmap in onDraw.
	 */
	public Matrix imageMatrix = new Matrix(); //matrix of the image.
	public Matrix savedMatrix = new Matrix();

	public PointF downPoint = new PointF();

	/**
	 * Makes onLayout fit the image only once; every image setter sets it back to false so the next
	 * layout fits again.
	 */
	public boolean laidOut = false;

	/**
	 * When true, touches are ignored and the plain ImageView drawing is used.
	 */
	public boolean locked = false;

	/**
	 * Set to 1 when a tap selects this cell and to 0 when it is deselected.
	 */
	public int selectionState = 0;

	public StickerEditPageFragment pageFragment = null;

	/**
	 * Only mask_rect and mask_ellips get a border stroke in onDraw.
	 */
	public int maskResId = R.drawable.mask_rect;

	public Bitmap maskBitmap = null;
	public Bitmap sourceBitmap = null;
	public Paint maskPaint = new Paint();
	public Paint bitmapPaint = new Paint();

	/**
	 * borderWidth is both the image inset and the stroke width. With an inset of 1 and a width of
	 * 2, the centred stroke covers pixels 0 to 2 and stays inside the view.
	 */
	public int borderWidth = 2;
	public int borderInset = 1;

	public long downTime = 0;

	public StickerImageCell(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		this.context = context;

		setOnTouchListener(this);
		// MATRIX scale type is needed for setImageMatrix to have any effect.
		setScaleType(ScaleType.MATRIX);
    }

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!this.laidOut) {
			Drawable drawable;
			int bw;
			int bh;
			int width;
			int height;

			if(this.stickerInfo != null) {
				this.left = stickerInfo.posX;
				this.right = this.left + stickerInfo.frameWidth;

				this.top = stickerInfo.posY;
				this.bottom = this.top + stickerInfo.frameHeight;

				this.scale = this.getWidth() / stickerInfo.frameWidth;
			}

			// A flipped sticker takes its nine stored matrix values as they are, then scales them
			// from frame units to view pixels.
			if(sticker != null && sticker.flipped) {
				float[] matrixValues = new float[9];
				for(int i=0; i < 9; i++)
					matrixValues[i] = sticker.matrixValues[i];
				this.imageMatrix.setValues(matrixValues);
				this.imageMatrix.postScale(this.scale, this.scale);
				this.setImageMatrix(this.imageMatrix);
			} else {

				this.setImageMatrix(this.imageMatrix);

				// fit the drawable into the view and center it
				float[] matrixValues = new float[9];
				this.imageMatrix.getValues(matrixValues);

				width = getWidth();
				height = getHeight();
				drawable = getDrawable();
				if (drawable != null) {
					bw = drawable.getIntrinsicWidth();
					bh = drawable.getIntrinsicHeight();
					// The translation is reset to zero so that only the centring offset below
					// moves the image.
					matrixValues[Matrix.MTRANS_X] = 0;
					matrixValues[Matrix.MTRANS_Y] = 0;

					float dwidth = (float) bw;
					float dheight = (float) bh;

					float vwidth = (float) width;
					float vheight = (float) height;

					// Picks the axis that makes the image cover the view. View 200x100 and
					// drawable 400x400: 0.5 < 1, so the scale is 200/400 = 0.5, the scaled height
					// is 200, and MTRANS_Y = 50 - 100 = -50, which crops the image equally above
					// and below.
					if (vheight / vwidth < dheight / dwidth) {
						matrixValues[Matrix.MSCALE_X] = (float) 1.0 * vwidth / dwidth;
						matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_X];
					} else {
						matrixValues[Matrix.MSCALE_Y] = (float) 1.0 * vheight / dheight;
						matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y];
					}

					final int dwidthscaled = (int) (bw * matrixValues[Matrix.MSCALE_X]);
					final int dheightscaled = (int) (bh * matrixValues[Matrix.MSCALE_Y]);

					if (vheight / vwidth < dheight / dwidth) {
						matrixValues[Matrix.MTRANS_Y] = vheight / 2 - (float) dheightscaled / 2;
					} else {
						matrixValues[Matrix.MTRANS_X] = vwidth / 2 - (float) dwidthscaled / 2;
					}

					this.imageMatrix.setValues(matrixValues);
					this.setImageMatrix(this.imageMatrix);
				}
			}

			// A copy of the matrix as fitted after layout.
			this.savedMatrix.set(this.imageMatrix);
			this.laidOut = true;
		}

	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		this.laidOut = false;
		// Only this setter updates sourceBitmap, which onDraw draws, so images set through the
		// drawable or resource setters do not change the unlocked drawing.
		this.sourceBitmap = bm;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		this.laidOut = false;

	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		this.laidOut = false;
	}

	public void setDragController(StickerDragController dragger) {
		this.dragController = dragger;
	}

	@Override
	public boolean onLongClick(View v) {

		// v must implement DraggableView or this cast throws.
		DraggableView dragItem = (DraggableView) v;

		StickerDragController dragger = this.dragController;

		if (dragItem.isDraggable()) {

			dragger.dragView = v;

			Bitmap bitmap = null;

			try {
				v.clearFocus();
				v.setPressed(false);

				boolean willNotCache = v.willNotCacheDrawing();
				v.setWillNotCacheDrawing(false);

				// Reset the drawing cache background color to fully transparent
				// for the duration of this operation
				int color = v.getDrawingCacheBackgroundColor();
				v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

				// A cache built with a non-transparent background is dropped so that it is rebuilt
				// transparent.
				if (color != 0) {
					v.destroyDrawingCache();
				}
				v.buildDrawingCache();
				Bitmap cachedBitmap = v.getDrawingCache();

				if (cachedBitmap == null) {
					Log.e("DragController", "failed getViewBitmap("
							+ v
							+ ")",
							new RuntimeException());

				} else {
					// Copies the cache so the view's own cache can be destroyed right away.
					bitmap = Bitmap.createBitmap(cachedBitmap);
					v.destroyDrawingCache();

					v.setWillNotCacheDrawing(willNotCache);
					v.setDrawingCacheBackgroundColor(color);

				}
			} catch (OutOfMemoryError e) {
				// no drag image when memory runs out
			}

			// The snapshot only decides whether the screen position is stored as the controller's
			// touch offset; it is recycled at once.
			if (bitmap != null) {
				int[] location = dragger.location;
				v.getLocationOnScreen(location);
				int dragLayerX = location[0];
				int dragLayerY = location[1];
				dragger.touchOffsetX = dragLayerX;
				dragger.touchOffsetY = dragLayerY;
				bitmap.recycle();
			}
		}

		return true;
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
	}

	@Override
	public boolean isDraggable() {
		return true;
	}

	@Override
	public boolean performLongClick() {

		return super.performLongClick();
	}

	@Override
	public boolean performClick() {

		return super.performClick();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning false leaves the event unconsumed, so other handling still runs.
		if(this.locked) {
			return false;
		}

		ImageView view = (ImageView) v;

		// The mask removes the pointer-index bits, so multi-touch actions still match.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				CouponTouchUtils.logTouchCoordinates(event, new StringBuilder("ACTION_DOWN: x="), ",y=", "");
				this.downPoint.set(event.getX(), event.getY());
				this.downTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				Log.e("", "StickerImageCell onTouch ACTION_UP: x="
					+ event.getX() + ",y=" + event.getY());
				// Clearing the long-click listener on up and on move means a drag cannot start
				// after the finger moves; this class never sets the listener itself.
				this.setOnLongClickListener(null);

				// a short tap toggles the selection of this cell
				if(System.currentTimeMillis() - this.downTime < 500 &&
						Math.abs(event.getX() - this.downPoint.x) < 20 && Math.abs(event.getY() - this.downPoint.y) < 20) {
					if (this.pageFragment != null) {
						// The view's tag must be an Integer position, or this cast fails.
						int pos = (int) view.getTag();
						// Tapping the cell that is already selected sets the index to -1; any
						// other tap sets it to this cell's position.
						if(this.pageFragment.selectedCell != null) {
							if(this.pageFragment.selectedCell.equals(this)) {
								this.pageFragment.stickerPage.index = -1;
							} else {
								this.pageFragment.stickerPage.index = pos;
							}
						} else {
							this.pageFragment.stickerPage.index = pos;
						}

						StickerEditPageFragment f = this.pageFragment;
						// The second child of the selected cell's parent FrameLayout is hidden,
						// then shown again on this cell if this cell becomes selected.
						if (f.selectedCell != null) {
							((FrameLayout) f.selectedCell
									.getParent()).getChildAt(1).setVisibility(View.GONE);

							if (f.selectedCell.equals(this)) {
								f.selectedCell.selectionState = 0;
								f.selectedCell = null;
							} else {
								f.selectedCell.selectionState = 0;
								f.selectedCell = StickerImageCell.this;

								((FrameLayout) getParent()).getChildAt(1).setVisibility(View.VISIBLE);
								((FrameLayout) f.selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
								f.selectedCell.selectionState = 1;
							}
						} else {
							f.selectedCell = StickerImageCell.this;

							((FrameLayout) getParent()).getChildAt(1).setVisibility(View.VISIBLE);
							((FrameLayout) f.selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
							f.selectedCell.selectionState = 1;
						}
						Log.e("", "StickerImageCell onTouch mSelImageCell:"+this.pageFragment.stickerPage.index);
					}

				}
				// Only up is consumed; down and move return false so ImageView's own touch
				// handling, including long-click detection, still runs.
				return true;
			case MotionEvent.ACTION_MOVE:
				Log.e("", "StickerImageCell onTouch ACTION_MOVE: x="
					+ event.getX() + ",y=" + event.getY());

				this.setOnLongClickListener(null);
				break;
		}

		return false;
	}

	public void setViewPager(ViewPager viewPager) {
	}

	@Override
	public void onDrop(DraggableView source, int x, int y, int xOffset, int yOffset, DragShadow view, Object dragInfo) {
	}

	@Override
	public void onDragEnter(DraggableView source, int x, int y, int w, int h, DragShadow view, Object info) {
	}

	@Override
	public void onDragEnd(DraggableView source, int x, int y, int w, int h, DragShadow view, Object info) {
	}

	@Override
	public boolean acceptDrop(DraggableView source, int x, int y, int w, int h, DragShadow view, Object info) {
		return true;
	}

	@Override
	public void onDragExit(DraggableView paramDragSource, int paramInt1, int paramInt2, int paramInt3, int paramInt4,
			DragShadow paramDragView, Object paramObject) {
		// The only drop-target callback with an effect: it resets the padding.
		setPadding(0, 0, 0, 0);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(this.locked) {
			super.onDraw(canvas);
		} else {
			Rect src, dst;
			Canvas bitmapCanvas = null;

			// The mask resource is loaded and stretched to the view size on every draw.
			this.maskBitmap = ((BitmapDrawable) getResources().getDrawable(this.maskResId)).getBitmap();

			Bitmap newBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(newBitmap);

			src = new Rect(0, 0, this.maskBitmap.getWidth(), this.maskBitmap.getHeight()); // original coordinates
			dst = new Rect(0, 0, this.getWidth(), this.getHeight()); // new coordinates
			bitmapCanvas.drawBitmap(this.maskBitmap, src, dst, null);
			this.maskBitmap = newBitmap;

			newBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(newBitmap);
			// Clears the new bitmap to fully transparent before the matrix-placed image and the
			// mask are drawn onto it.
			bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			bitmapCanvas.drawBitmap(this.sourceBitmap, this.imageMatrix, null);
			bitmapCanvas.drawBitmap(this.maskBitmap, 0, 0, this.maskPaint);
			this.bitmapPaint.setAlpha(255);

			if(this.maskBitmap != null) {
				this.maskBitmap.recycle();
			}

			// A crop index of 0 or more shrinks the image by borderWidth on each side and strokes
			// a border in that palette color; the index must be within PhotoBookRegistry.palette.
			if(this.sticker.cropIndex > -1) {
				src = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
				// For example, a 100x100 view with borderWidth 2 draws the image into (2,2,98,98).
				dst = new Rect(this.borderWidth, this.borderWidth, this.getWidth() - this.borderWidth, this.getHeight() - this.borderWidth);
				canvas.drawBitmap(newBitmap, src, dst, this.bitmapPaint);

				Paint paint = new Paint();
				Rect rect = new Rect(this.borderInset, this.borderInset, this.getWidth() - this.borderInset, this.getHeight() - this.borderInset);
				paint.setStyle(Paint.Style.STROKE);
				paint.setAntiAlias(true);
				paint.setStrokeWidth(this.borderWidth);
				paint.setColor(PhotoBookRegistry.palette[this.sticker.cropIndex]);

				// Other mask ids draw the inset image with no border.
				if(this.maskResId == R.drawable.mask_rect) {
					canvas.drawRect(rect, paint);
				} else if(this.maskResId == R.drawable.mask_ellips) {
					RectF rect2 = new RectF(rect);
					canvas.drawOval(rect2, paint);
				}

			} else {
				canvas.drawBitmap(newBitmap, 0, 0, this.bitmapPaint);
			}

			// The combined bitmap is rebuilt and recycled on every frame.
			if(newBitmap != null) {
				newBitmap.recycle();
			}
		}
	}

	/**
	 * The id is written to sticker.rotation; maskResId does not change.
	 */
	public void setMaskId(int marrId) {
		this.sticker.rotation = marrId;
	}
	
	public void setPageFragment(StickerEditPageFragment pageFragment) {
		this.pageFragment = pageFragment;
	}

	@Override
	public void destroyDrawingCache() {
		super.destroyDrawingCache();
		// The mask bitmap is recycled and nulled; the source bitmap is kept because it is still the
		// displayed image that onDraw masks.
		if (this.maskBitmap != null) {
			this.maskBitmap.recycle();
			this.maskBitmap = null;
		}
	}

}
