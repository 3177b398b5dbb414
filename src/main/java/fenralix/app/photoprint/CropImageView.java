/*
 * Shows a photo fitted inside the view, with a crop box of fixed aspect ratio that the user can
 * move or resize by touch, plus an optional white border and watermark. loadImage decodes the file
 * and turns it to portrait when the target is wider than tall. For print type 2 it first pads the
 * image onto a white canvas of the aspect ratio. It then scales the image into the view and places
 * the box, either fresh or mapped back from target pixels through scaleX/scaleY. onDraw rebuilds
 * the box edges from the centre and half-sizes, so onTouchEvent only changes those. setAspectRatio
 * and setPrintType reuse the context and path stored by an earlier loadImage call.
 */
package fenralix.app.photoprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import app.printpreview.PreviewBitmaps;

import fenralix.app.R;

import app.render.AppUtils;

import app.render.PageRenderer;

/**
 * 크롭 제작을 위해 이미지 잘를 자를때 사용하는 뷰입니다.
 */
public class CropImageView extends ImageView {

	/**
	 * The image scaled to exactly imageWidth by imageHeight view pixels and drawn at
	 * imageLeft/imageTop; each loadImage recycles the previous one before decoding again.
	 */
	public Bitmap sourceBitmap = null;	

	/**
	 * Set on ACTION_DOWN from which edges lie within 30 px of the touch, and all cleared on
	 * ACTION_UP; draggingBox is only set when no edge flag is.
	 */
	public boolean draggingLeft, draggingRight, draggingTop, draggingBottom, draggingBox;
	public Paint linePaint;
	public Paint overlayPaint;
	public Paint borderPaint; // 테두리를 위한 페인트
	public Bitmap horizontalHandle = null, verticalHandle = null;

        /**
         * Output size passed to loadImage, swapped when needed so that width never exceeds height.
         */
        public int targetWidth, targetHeight;

	public float viewWidth = 0;
	public float viewHeight = 0;
	/**
	 * Width-to-height ratio the crop box keeps while it is moved or resized.
	 */
	public float aspectX = 3.5f, aspectY = 5.0f;

	/**
	 * Where the scaled image sits in view coordinates, centred with letterboxing; the box is
	 * clamped to stay within these bounds.
	 */
	public float imageLeft = 0;
	public float imageTop = 0;
	public float imageRight = 0;
	public float imageBottom = 0;

    /**
     * Recomputed on every draw from aspectX, so the value set here is only a starting value.
     */
    public float borderWidth = 0;
    public boolean borderEnabled = false; // 화면에서 테두리 활성화 여부
	public float imageWidth = 0;
	public float imageHeight = 0;
	/**
	 * Target pixels per view pixel, for example 3 for a 1050 px target over a 350 px bitmap; a
	 * non-reset loadImage divides the current edges by these to bring them back into view
	 * coordinates.
	 */
	public float scaleX, scaleY;

	/**
	 * centerX/centerY and the half-sizes are the real box state; the four edges are derived from
	 * them in onDraw and loadImage.
	 */
	public float left, right, top, bottom, centerX, centerY, halfWidth, halfHeight;
	/**
	 * Half the handle icon sizes, subtracted so each icon is centred on the edge it marks.
	 */
	public int verticalHandleHalfHeight, verticalHandleHalfWidth, horizontalHandleHalfHeight, horizontalHandleHalfWidth;
	/**
	 * Reset after every move event, so each drag delta is the step since the previous event rather
	 * than since the press.
	 */
	public float touchStartX, touchStartY;
	public float dragDeltaX, dragDeltaY;
	

        /**
         * Size of the portrait image before padding, kept only for print type 2 so the watermark
         * can be pulled in from the white padding onto the picture.
         */
        public int bitmapWidth = 0;
        public int bitmapHeight = 0;

	/**
	 * Gets an empty message 0 after every draw that reaches the end of the try block.
	 */
	public Handler handler = null; // 핸들러
	public boolean rotated = false;
	public String imagePath;

	/**
	 * An empty string turns the watermark off.
	 */
	public String watermark = "";
	
	/**
	 * Type 1 draws the box with shading and handles and allows resizing; type 2 pads the whole
	 * image to the ratio and only allows moving.
	 */
	public int printType = 1;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Context context;

    @Override
    public void onDraw(Canvas canvas) {

        // Border stroke: aspectX below 5 gives 4, below 8 gives 5, otherwise 7, then tripled, so
        // the default 3.5 yields 12 px.
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);

        // 기본 테두리 굵기 (가로값이 커질수록 더 굵게)
        float aspectRatio = aspectX;
        if (aspectRatio < 5) borderWidth = 4;
        else if (aspectRatio < 8) borderWidth = 5;
        else borderWidth = 7;

        borderWidth = borderWidth * 3; // 테두리를 더 굵게 설정

        borderPaint.setStrokeWidth(borderWidth);

        // Nothing is drawn until loadImage has measured a laid-out view.
        if (viewWidth <= 0 || viewHeight <= 0)
            return;

        try {

            // The box edges are recomputed from the centre and half-sizes on every draw, so touch
            // moves only need to update the centre and the half-sizes.
            left = centerX - halfWidth;
            right = centerX + halfWidth;
            top = centerY - halfHeight;
            bottom = centerY + halfHeight;

            if (printType == 1) {
                canvas.drawBitmap(sourceBitmap, imageLeft, imageTop, null);

                // The four rectangles shade the image outside the box: a full-height strip on the
                // left, then the top, bottom and right strips beside it.
                canvas.drawRect(imageLeft, imageTop, left, imageBottom, overlayPaint);
                canvas.drawRect(left, imageTop, imageRight, top, overlayPaint);
                canvas.drawRect(left, bottom, imageRight, imageBottom, overlayPaint);
                canvas.drawRect(right, top, imageRight, bottom, overlayPaint);

                // The bottom outline sits one pixel up so it stays inside the box's last row.
                canvas.drawLine(left, top, right, top, linePaint);
                canvas.drawLine(right, top, right, bottom - 1, linePaint);
                canvas.drawLine(left, top, left, bottom - 1, linePaint);
                canvas.drawLine(left, bottom - 1, right, bottom - 1, linePaint);

                // 테두리 그리기
                if (borderEnabled) {
                    // 테두리 선을 명확하게 보이도록 좌표를 보정
                    canvas.drawLine(left, top + borderWidth / 2, right, top + borderWidth / 2, borderPaint);
                    // Each border line is shifted inward by half its stroke, 6 px for a 12 px
                    // stroke, so the whole stroke falls inside the box.
                    canvas.drawLine(right - borderWidth / 2, top, right - borderWidth / 2, bottom - 1, borderPaint);
                    canvas.drawLine(left + borderWidth / 2, top, left + borderWidth / 2, bottom - 1, borderPaint);
                    canvas.drawLine(left, bottom - 1 - borderWidth / 2, right, bottom - 1 - borderWidth / 2, borderPaint);
                }

                // Resize handles appear on an axis only while the image reaches more than 2 px
                // past the box on that axis.
                if (imageLeft < left - 2 || imageRight > right + 2) {
                    canvas.drawBitmap(horizontalHandle, left - horizontalHandleHalfWidth, (bottom + top) / 2 - horizontalHandleHalfHeight, null);
                    canvas.drawBitmap(horizontalHandle, right - horizontalHandleHalfWidth, (bottom + top) / 2 - horizontalHandleHalfHeight, null);
                }

                if (imageTop < top - 2 || imageBottom > bottom + 2) {
                    canvas.drawBitmap(verticalHandle, (right + left) / 2 - verticalHandleHalfWidth, top - verticalHandleHalfHeight, null);
                    canvas.drawBitmap(verticalHandle, (right + left) / 2 - verticalHandleHalfWidth, bottom - verticalHandleHalfHeight, null);
                }
            } else {

                if (borderEnabled) {

                    // With a border, the image is shrunk by twice the border width and inset by
                    // one width so the frame surrounds it; this scaled copy is rebuilt and
                    // recycled on each draw.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap,
                            (int) (sourceBitmap.getWidth() - borderWidth * 2) + 1,
                            (int) (sourceBitmap.getHeight() - borderWidth * 2) + 1, true);
                    canvas.drawBitmap(scaledBitmap, imageLeft + borderWidth, imageTop + borderWidth, null);
                    if (scaledBitmap != null) {
                        scaledBitmap.recycle();
                        scaledBitmap = null;
                    }
                    canvas.drawLine(left, top + borderWidth / 2, right, top + borderWidth / 2, borderPaint);
                    canvas.drawLine(right - borderWidth / 2, top, right - borderWidth / 2, bottom - 1, borderPaint);
                    canvas.drawLine(left + borderWidth / 2, top, left + borderWidth / 2, bottom - 1, borderPaint);
                    canvas.drawLine(left, bottom - 1 - borderWidth / 2, right, bottom - 1 - borderWidth / 2, borderPaint);
                } else {
                    canvas.drawBitmap(sourceBitmap, imageLeft, imageTop, null);
                }

            }

            if (!watermark.equals("")) {

                Paint textPaint = new Paint();

                Typeface typeface = PageRenderer.loadTypeface("arial.ttf", context);
                textPaint.setTypeface(typeface);
                textPaint.setStrokeWidth(7);
                textPaint.setTextAlign(Paint.Align.RIGHT);

                textPaint.setColor(Color.rgb(255, 255, 255));
                textPaint.setShadowLayer(1, 2, 2, Color.rgb(95, 95, 95));

                // The text area is 96% of the box, and the margins from the right and bottom edges
                // are 4% of its width and height.
                float widthForWatermark = (float) ((right - left) * 0.96);
                float heightForWatermark = (float) ((bottom - top) * 0.96);

                float leftMargin = (float) ((right - left) * 0.04);
                float bottomMargin = (float) ((bottom - top) * 0.04);

                if (printType == 2) {
                    float width = right - left;
                    float height = bottom - top;

                    float w, h;
                    // Offsets the watermark past the white padding. For example, a 350x500 box and
                    // a 1000x2000 bitmap give 2.0 > 1.43, so w = (350 - 1000 * 0.25) / 2 = 50, and
                    // the text moves 50 px in from the right.
                    if ((float) bitmapHeight / bitmapWidth > height / width) {
                        w = (width - bitmapWidth * (height / bitmapHeight)) / 2;
                        h = 0;
                    } else {
                        h = (height - bitmapHeight * (width / bitmapWidth)) / 2;
                        w = 0;
                    }

                    leftMargin += (w < 0 ? 0 : w);
                    bottomMargin += (h < 0 ? 0 : h);
                }

                // Text size is the smaller text dimension over 25, so 336 and 480 give 13.44,
                // rounded to 13.
                textPaint.setTextSize(
                        Math.round(Math.min(
                                widthForWatermark,
                                heightForWatermark
                        ) / 25));
                Rect bounds = new Rect();

                textPaint.getTextBounds(watermark, 0, watermark.length(),
                        bounds);
                // exactCenterY is negative for glyphs above the baseline, so its magnitude is
                // roughly half the text height.
                int textHeight = Math.abs((int) bounds.exactCenterY());

                // After rotating 90 degrees, a point (x, y) lands on screen at (-y, x). The
                // right-aligned text therefore ends at bottom - bottomMargin, with its baseline at
                // left + leftMargin + textHeight, running down the left edge.
                if (rotated) {
                    canvas.save();
                    canvas.rotate(90);
                    canvas.drawText(watermark, (bottom - bottomMargin), (((left + leftMargin) + textHeight)) * -1, textPaint);
                    canvas.restore();
                } else {
                    canvas.drawText(watermark, (right - leftMargin), (bottom - bottomMargin - textHeight), textPaint);
                }

            }
            handler.sendEmptyMessage(0);
        } catch (OutOfMemoryError e) {
            // A failed bitmap allocation shows a toast instead of crashing the draw.
            Toast.makeText(context, "메모리가 부족하여 정상동작할수 없습니다.", Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Touch tolerance around each edge, and also the smallest half-width a resize allows.
        int offset = 30;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = x; touchStartY = y;
            // Left and right are tested with else, as are top and bottom, so a corner press sets
            // one horizontal and one vertical flag.
            if (x > left - offset && x < left + offset) {
                draggingLeft = true;
            } else if (x > right - offset && x < right + offset) {
                draggingRight = true;
            }

            if (y > top - offset && y < top + offset) {
                draggingTop = true;
            } else if (y > bottom - offset && y < bottom + offset) {
                draggingBottom = true;
            }

            if (!draggingLeft && !draggingRight && !draggingTop && !draggingBottom) {
                // A move needs a press inside the box shrunk by the tolerance; a press outside the
                // box starts nothing.
                if (x > left + offset && x < right - offset && y > top + offset && y < bottom - offset) {
                    draggingBox = true;
                }
            }
            else {
                draggingBox = false;
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (draggingBox) {

                // Delta is previous minus current, so a positive value means the finger went left
                // or up, and the centre is moved by subtracting it.
                dragDeltaX = touchStartX - x; dragDeltaY = touchStartY - y;

                if (dragDeltaX > 0) {
                    // Clamping keeps the box inside the image. For example, with the box left at
                    // 40, imageLeft at 30 and a 25 px leftward step, the delta becomes 10 and the
                    // box stops flush.
                    if ((centerX - halfWidth) - dragDeltaX < imageLeft) dragDeltaX = (centerX - halfWidth) - imageLeft;
                } else {
                    if ((centerX + halfWidth) - dragDeltaX > imageRight) dragDeltaX = (centerX + halfWidth) - imageRight;
                }

                if (dragDeltaY > 0) {
                    if ((centerY - halfHeight) - dragDeltaY < imageTop) dragDeltaY = (centerY - halfHeight) - imageTop;
                } else {
                    if ((centerY + halfHeight) - dragDeltaY > imageBottom) dragDeltaY = (centerY + halfHeight) - imageBottom;
                }

                centerX -= dragDeltaX; centerY -= dragDeltaY;

            } else if (printType == 1 && (draggingLeft || draggingRight || draggingTop || draggingBottom)) {
                // The box grows on both sides of its centre. A vertical step is converted to
                // half-width through the ratio: at 3.5:5, dragging the bottom down 10 px adds 7 to
                // halfWidth, and halfHeight grows by 10.
                float dx = x - touchStartX, dy = y - touchStartY;
                // The grabbed edge follows the finger; the box keeps its centre and aspect ratio.
                // Only the paper-fit type draws the box and its handles.
                float grow = (draggingLeft ? -dx : draggingRight ? dx : 0)
                        + (draggingTop ? -dy : draggingBottom ? dy : 0) * aspectX / aspectY;
                // Largest half-width that keeps every side inside the image, with the vertical
                // room converted to width through the ratio.
                float maxHalf = Math.min(Math.min(centerX - imageLeft, imageRight - centerX),
                        Math.min(centerY - imageTop, imageBottom - centerY) * aspectX / aspectY);
                // The half-width is clamped to between 30 and maxHalf, and maxHalf wins when it is
                // below 30; a non-positive result leaves the box unchanged.
                float newHalf = Math.min(Math.max(offset, halfWidth + grow), maxHalf);
                if (newHalf > 0) {
                    halfWidth = newHalf;
                    halfHeight = newHalf * aspectY / aspectX;
                }
            }
            // Redraws on every move event, including moves where no drag is active.
            invalidate();

            touchStartX = x;
            touchStartY = y;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            draggingLeft = draggingRight = draggingTop = draggingBottom = draggingBox = false;
        } else {
            // Other actions, such as cancel, are not consumed, so the drag flags stay set until
            // the next ACTION_UP.
            return false;
        }


        return true;
    }

	/**
	 * reset discards the old box and fits a new one; otherwise the current edges are read as
	 * target-pixel offsets and converted back into view coordinates.
	 */
	public void loadImage(final Context context,
                              String path, int tw, int th, boolean reset, String text) {

		watermark = text;
		imagePath = path;
		// 넓이가 더 큰경우 이미지 회전
		boolean fromVertical = false;

        targetWidth = tw;
        targetHeight = th;

        // A landscape target such as 1500x1050 becomes 1050x1500, and the image is asked to rotate
        // to portrait to match.
        if (targetWidth > targetHeight) {
            fromVertical = true;
            targetWidth = th;
            targetHeight = tw;
            rotated = true;
        }

		if(sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}

		// Before layout, these sizes are zero and loading stops at the next check, so onDraw stays
		// blank.
		viewWidth = getWidth();
		viewHeight = getHeight();

		final Bitmap bitmap;

        this.context = context;

		sourceBitmap = AppUtils.loadBitmap(imagePath, 1024);

		if (sourceBitmap == null || viewWidth <= 0
				|| sourceBitmap.getWidth() <= 0 || viewHeight <= 0
				|| sourceBitmap.getHeight() <= 0) return;

		if ((bitmap = sourceBitmap) != null) {
			Bitmap b = PreviewBitmaps.rotateToPortrait(bitmap, fromVertical); // 회전

			// The rotated flag is recomputed here, true only when rotateToPortrait returned a
			// different bitmap.
			if (!b.equals(sourceBitmap)) // 회전처리가 되었는지 관해서 판단한다.
				rotated = true;
			else
				rotated = false;
			
			// Pads the image onto white with the box ratio. For example, 1000x2000 at 3.5:5 gives
			// 2.0 > 1.43, so the canvas is 1400x2000 with 200 px of white on each side.
			if(printType == 2)
			{				
				bitmapWidth = b.getWidth();
				bitmapHeight = b.getHeight();
				
				float originalRatio = aspectX;
				float expectedRatio = aspectY;
				
				int width = b.getWidth();
				int height = b.getHeight();

				int margin = 0;
				
				int width2 = 0;
				int height2 = 0;

				float ratio1 = (float) height / (float) width;
				float ratio2 =  expectedRatio / originalRatio ;

				if(ratio1 > ratio2)
				{
					margin = (int)((float)height / 35);
					width2 = (int)((float)height * originalRatio / expectedRatio);
					height2 = height;
				}
				else
				{
					margin = (int)((float)width / 35);
					height2 = (int)((float)width * expectedRatio / originalRatio);
					width2 = width;
				}						
					
				Canvas paper = new Canvas();
				Paint paint = new Paint();
		
				Bitmap canvasBitmap;

				try {
					canvasBitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
					
					paper.setBitmap(canvasBitmap);
				} catch (OutOfMemoryError oome) {
					// When the full-size canvas cannot be allocated, a canvas of half its width
					// and height is tried once.
					width2 /= 2;
					height2 /= 2;

					canvasBitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
					paper.setBitmap(canvasBitmap);
				}
				
				paper.drawColor(Color.WHITE);
		
				Rect src = new Rect(0, 0, width, height);
				// Centres the original inside the canvas, so the example above maps to (200, 0,
				// 1200, 2000).
				Rect desc = new Rect(((width2 - width) / 2),((height2 - height) / 2),((width + width2) / 2),((height + height2) / 2));						
				Rect full = new Rect(0, 0, width2, height2);
				
				paper.drawBitmap(b, src, desc, paint);
										
				try {
					b.recycle();
				} catch (Exception e) {}
				
				b = canvasBitmap;
			}
			
			Log.e("Cur bitmap size", "width=" + b.getWidth() + ", height=" + b.getHeight());

			centerX = viewWidth / 2;
			centerY = viewHeight / 2;

			// Fits by height when the view is relatively wider. For example, a 1080x1500 view
			// (0.72) and a 1400x2000 image (0.70) give imageHeight 1500, imageWidth 1050 and
			// imageLeft 15.
			if ((viewWidth / viewHeight) > ((float) b.getWidth() / (float) b
					.getHeight())) {
				imageHeight = viewHeight;
				imageWidth = ((float) b.getWidth() / (float) b.getHeight())
						* imageHeight;
				imageLeft = (viewWidth - imageWidth) / 2;
				imageTop = 0;
				imageRight = (viewWidth + imageWidth) / 2;
				imageBottom = viewHeight;
			} else {
				imageWidth = viewWidth;
				imageHeight = ((float) b.getHeight() / (float) b.getWidth())
						* imageWidth;
				imageLeft = 0;
				imageTop = (viewHeight - imageHeight) / 2;
				imageRight = viewWidth;
				imageBottom = (viewHeight + imageHeight) / 2;
			}

			sourceBitmap = Bitmap.createScaledBitmap(b, (int) imageWidth,
					(int) imageHeight, true);

			scaleX = (float) targetWidth / (float) sourceBitmap.getWidth();
			scaleY = (float) targetHeight / (float) sourceBitmap.getHeight();
			
			// For type 2, one scale is recomputed from the other target side through the ratio. A
			// 1200x1500 target at 3.5:5 gives 342.9 > 300, so scaleY uses a height of 1714.3
			// rather than 1500.
			if(printType == 2){
				if (((float) targetWidth / aspectX) > ((float) targetHeight / aspectY)) {
					scaleY = ((float) targetWidth * aspectY / aspectX) / (float) sourceBitmap.getHeight();
				} else {
					scaleX = ((float) targetHeight * aspectX / aspectY) / (float) sourceBitmap.getWidth();
				}
			}
			

			// The unscaled bitmap is freed only when scaling produced a new object.
			if (!sourceBitmap.equals(b)) {
				b.recycle();
			}

			// Converts the edges to view coordinates, then rebuilds the centre and half-sizes from
			// them.
			if (left != -1 && reset != true) {
				left = left / scaleX + imageLeft;
				right = (right / scaleX + imageLeft);
				bottom = (bottom / scaleY + imageTop);
				top = (top / scaleY + imageTop);
				centerX = (right - left) / 2 + left;
				centerY = (bottom - top) / 2 + top;
				halfWidth = centerX - left;
				halfHeight = centerY - top;
			} else {				
				// Fresh box: the largest box of the ratio centred in the view. A 1050x1500 image
				// at 3.5:5 gives 300 against 300, so halfWidth is 525 and halfHeight is 750.
				if ((imageWidth / aspectX) > (imageHeight / aspectY)) {
					halfHeight = imageHeight / 2;
					halfWidth = halfHeight * aspectX / aspectY;
				} else {
					halfWidth = imageWidth / 2;
					halfHeight = ((imageWidth / 2) * aspectY) / aspectX;
				}

				left = centerX - halfWidth;
				right = centerX + halfWidth;
				top = centerY - halfHeight;
				bottom = centerY + halfHeight;
			}

			verticalHandle = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.updown_resize_icon);
			horizontalHandle = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.sideresize_icon);

			verticalHandleHalfHeight = verticalHandle.getHeight() / 2;
			verticalHandleHalfWidth = verticalHandle.getWidth() / 2;
			horizontalHandleHalfHeight = horizontalHandle.getHeight() / 2;
			horizontalHandleHalfWidth = horizontalHandle.getWidth() / 2;

			linePaint = new Paint();
			linePaint.setColor(Color.WHITE);
			linePaint.setStrokeWidth(1);

			overlayPaint = new Paint();
			// Half-transparent black for the area outside the box.
			overlayPaint.setARGB(128, 0, 0, 0);
		}

	}

	/**
	 * Reloads with reset because the box must be refitted to the new ratio; the border width also
	 * follows aspectX.
	 */
	public void setAspectRatio(float ax, float ay) {
		aspectX = ax;
		aspectY = ay;

		loadImage(context, imagePath, targetWidth, targetHeight, true, watermark);
		CropImageView.this.invalidate();
	}
	
	/**
	 * Only redraws, since the border is applied at draw time.
	 */
	public void setBorder(boolean enabled) {
		borderEnabled = enabled;
		CropImageView.this.invalidate();
	}
	
	/**
	 * Reloads with reset because the type changes the padding, the scales and the initial box.
	 */
	public void setPrintType(int type) {
		printType = type;		
		
		loadImage(context, imagePath, targetWidth, targetHeight, true, watermark);
		CropImageView.this.invalidate();
	}

}
