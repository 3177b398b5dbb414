/*
 * Provides an image view where the user drags and pinch-zooms a photo inside a frame while the
 * photo keeps covering the whole view. setImageFile loads the bitmap and records its size. The
 * first layout after any image change calls fitImageToView, which restores a matrix saved in
 * PhotoInfo or computes a centered cover fit. onTouch applies each drag or pinch step relative to
 * the matrix snapshot taken when the gesture began. Every event then passes through
 * constrainMatrix before the matrix is shown.
 */
package fenralix.app.diagonal;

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

import androidx.appcompat.widget.AppCompatImageView;

import app.print.PhotoInfo;
import app.render.AppUtils;

public class DiagonalFrameImageTouchView extends AppCompatImageView implements View.OnTouchListener, View.OnLongClickListener {
    public Context context;
    public PhotoInfo imageInfo;
    /**
     * Taken from the PhotoInfo in setImageFile and returned by getRotationValue.
     */
    public int rotation;
    /**
     * maxScale caps MSCALE_X when a pinch ends, and pinching only scales while it exceeds 1.
     * baseScaleX and baseScaleY hold the cover-fit scale from fitImageToView and serve as the
     * zoom-out threshold.
     */
    public float maxScale, baseScaleX, baseScaleY;
    /**
     * Size of the loaded bitmap, used by fitImageToView to compute the cover scale.
     */
    public int imageWidth, imageHeight;
    /**
     * imageMatrix is the displayed transform. savedMatrix is the snapshot taken at gesture start.
     * boundMatrix keeps the last result of constrainMatrix.
     */
    public Matrix imageMatrix = new Matrix();
    public Matrix savedMatrix = new Matrix();
    public Matrix boundMatrix = new Matrix();
    /**
     * 0 idle, 1 one-finger drag, 2 pinch.
     */
    public int touchMode = 0;
    public PointF lastTouch = new PointF();
    public PointF pinchCenter = new PointF();
    public float pinchStartDistance = 1;
    /**
     * Reset whenever a new image is set, so the next onLayout fits that image again.
     */
    public boolean layoutDone;

    public DiagonalFrameImageTouchView(final Context _context, final AttributeSet attrs) {
        super(_context, attrs, 0);
        layoutDone = false;
        rotation = 0;
        context = _context;
        setOnTouchListener(this);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!layoutDone) {
            fitImageToView();
            layoutDone = true;
        }
    }

    public void fitImageToView() {
        // A flipped PhotoInfo carries a full saved matrix. It is applied once, then the flag is
        // cleared so later layouts compute a fresh fit, and the rotation is refreshed from EXIF.
        if ((imageInfo != null) && (imageInfo.flipped)) {
            final float[] values = new float[9];
            for (int i = 0; i < 9; i++) {
                values[i] = imageInfo.matrix[i];
            }
            imageMatrix.setValues(values);
            setImageMatrix(imageMatrix);
            savedMatrix.set(imageMatrix);
            imageInfo.flipped = false;
            imageInfo.rotation = AppUtils.getExifRotation(imageInfo.path);
            baseScaleX = values[Matrix.MSCALE_X];
            baseScaleY = values[Matrix.MSCALE_Y];
        } else {
            setImageMatrix(imageMatrix);

            final float[] imageValues = new float[9];
            imageMatrix.getValues(imageValues);

            final float viewWidth = getWidth();
            final float viewHeight = getHeight();
            final float imageWidth2 = imageWidth;
            final float imageHeight2 = imageHeight;
            // Scale so the image covers the view and center the overflowing side.
            if (imageHeight2 / imageWidth2 > viewHeight / viewWidth) {
                // Example: a 600x400 view and a 1000x1000 image give ratio 1 > 0.667, so the scale
                // is 0.6. The scaled height of 600 is shifted up by (600-400)/2 = 100.
                imageValues[Matrix.MSCALE_X] = viewWidth / imageWidth2;
                imageValues[Matrix.MSCALE_Y] = imageValues[Matrix.MSCALE_X];
                imageValues[Matrix.MTRANS_X] = 0;
                imageValues[Matrix.MTRANS_Y] = -(imageHeight2 * imageValues[Matrix.MSCALE_Y] - viewHeight) / 2;
            } else {
                // Example: a 600x400 view and a 1200x400 image give ratio 0.333 < 0.667, so the
                // scale is 1. The 1200px width is shifted left by (1200-600)/2 = 300.
                imageValues[Matrix.MSCALE_Y] = viewHeight / imageHeight2;
                imageValues[Matrix.MSCALE_X] = imageValues[Matrix.MSCALE_Y];
                imageValues[Matrix.MTRANS_X] = -(imageWidth2 * imageValues[Matrix.MSCALE_X] - viewWidth) / 2;
                imageValues[Matrix.MTRANS_Y] = 0;
            }
            baseScaleX = imageValues[Matrix.MSCALE_X];
            baseScaleY = imageValues[Matrix.MSCALE_Y];
            imageMatrix.setValues(imageValues);

            setImageMatrix(imageMatrix);
            savedMatrix.set(imageMatrix);
        }
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        final ImageView tempView = (ImageView) view;
        boolean ret1 = true;

        // Masking drops the pointer index bits, so second-finger down and up events match their
        // cases.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Moves are measured from this snapshot and start point, so each move replaces the
                // previous offset instead of adding to it.
                savedMatrix.set(imageMatrix);
                lastTouch.set(motionEvent.getX(), motionEvent.getY());
                touchMode = 1;
                setOnLongClickListener(this);
                long _oldTime = System.currentTimeMillis();
                // Returning false lets the view's own touch handling see the down event, so the
                // long-click listener set above can still fire until a move clears it.
                ret1 = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchStartDistance = getFingerSpacing(motionEvent);
                // Finger spacings of 10px or less are ignored, which keeps a tiny starting
                // distance from producing huge scale ratios.
                if (pinchStartDistance > 10f) {
                    savedMatrix.set(imageMatrix);
                    pinchCenter.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2, (motionEvent.getY(0) + motionEvent.getY(1)) / 2);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                setOnLongClickListener(null);
                if (touchMode == 1) {
                    int width = view.getWidth();
                    int height = view.getHeight();

                    // A finger leaving the view bounds ends the drag; further moves are ignored
                    // until the next down event.
                    if ((motionEvent.getX() < 0) || (motionEvent.getX() > width) || (motionEvent.getY() < 0) || (motionEvent.getY() > height)) {
                        touchMode = 0;
                        break;
                    }

                    imageMatrix.set(savedMatrix);
                    imageMatrix.postTranslate(motionEvent.getX() - lastTouch.x, motionEvent.getY() - lastTouch.y);

                } else if (touchMode == 2) {
                    if (maxScale > 1) {
                        float newDist = getFingerSpacing(motionEvent);
                        if (newDist > 10f) {
                            imageMatrix.set(savedMatrix);
                            // Example: fingers that started 200px apart and are now 300px apart
                            // scale the snapshot by 1.5 around the starting midpoint.
                            float scale = (newDist / pinchStartDistance);
                            imageMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                setOnLongClickListener(null);

                // On release after a pinch, an overshoot past maxScale is scaled back around the
                // pinch center. With maxScale 3 and MSCALE_X 4.5, the factor is 3/4.5 ≈ 0.667.
                if (touchMode == 2) {
                    float[] values = new float[9];
                    imageMatrix.getValues(values);
                    if (maxScale < 1) {
                        Toast.makeText(context, "확대 축소할수 없습니다.", Toast.LENGTH_SHORT).show();
                    } else if (values[Matrix.MSCALE_X] > maxScale) {
                        float scale = (maxScale / values[Matrix.MSCALE_X]);
                        imageMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
                        Toast.makeText(context, "더이상 확대할수 없습니다.", Toast.LENGTH_SHORT).show();
                    } else if ((values[Matrix.MSCALE_X] <= baseScaleX) || (values[Matrix.MSCALE_Y] <= baseScaleY)) {
                        Toast.makeText(context, "더이상 축소할수 없습니다.", Toast.LENGTH_SHORT).show();
                    }
                }
                touchMode = 0;
                break;
            default:
                ret1 = false;
                break;
        }

        // Every event, including unhandled ones, is bounded and reapplied.
        constrainMatrix(imageMatrix);
        tempView.setImageMatrix(imageMatrix);
        return ret1;
    }

    @Override
    public boolean onLongClick(final View view) {
        // Consuming the long click keeps it from going on to other handlers.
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
    public void setImageBitmap(final Bitmap bm) {
        super.setImageBitmap(bm);
        layoutDone = false;
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        layoutDone = false;
    }

    @Override
    public void setImageResource(final int resId) {
        super.setImageResource(resId);
        layoutDone = false;
    }

    /**
     * The PhotoInfo is copied, so later changes here do not touch the caller's object. Width and
     * height are read from the bitmap actually displayed.
     */
    public void setImageFile(final PhotoInfo _imageInfo) {
        imageInfo = new PhotoInfo(_imageInfo);
        rotation = imageInfo.rotation;
        Bitmap bitmap = AppUtils.loadBitmapRotated(imageInfo.path, 1024, rotation);
        setImageBitmap(bitmap);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
    }

    public int getRotationValue() {
        return rotation;
    }

    // Keeps the image covering the whole view: clamps the translation and enforces a minimum scale.
    public void constrainMatrix(final Matrix matrix) {
        final float[] tempMatrix = new float[9];
        matrix.getValues(tempMatrix);

        final float[] bound = new float[9];
        boundMatrix.getValues(bound);

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        Drawable drawble = getDrawable();
        if (drawble == null) {
            // Without a drawable, neither the matrix nor boundMatrix is changed.
            return;
        }

        int intrinsicWidth = drawble.getIntrinsicWidth();
        int intrinsicHeight = drawble.getIntrinsicHeight();

        int tempWidth = (int) (tempMatrix[Matrix.MSCALE_X] * intrinsicWidth);
        int tempHeight = (int) (tempMatrix[Matrix.MSCALE_Y] * intrinsicHeight);
        int borderWidth = 0;
        int borderHeight = 0;

        // Indices 2 and 5 are the x and y translations; these checks stop the right and bottom
        // edges from moving inside the view.
        if (tempMatrix[2] < viewWidth - borderWidth - tempWidth) {
            tempMatrix[2] = viewWidth - borderWidth - tempWidth;
        }
        if (tempMatrix[5] < viewHeight - borderHeight - tempHeight) {
            tempMatrix[5] = viewHeight - borderHeight - tempHeight;
        }

        if (tempMatrix[2] > 0 + borderWidth) {
            tempMatrix[2] = 0 + borderWidth;
        }

        if (tempMatrix[5] > 0 + borderHeight) {
            tempMatrix[5] = 0 + borderHeight;
        }

        // Example: a 600x400 view and a 1000x500 image at scale 0.5 give 500x250, which is too
        // small. Scaling to width gives 0.6, whose 300px height is still short, so the scale
        // becomes 400/500 = 0.8, or 800x400.
        if ((tempWidth < viewWidth) || (tempHeight < viewHeight)) {
            if (viewWidth > viewHeight) {
                tempMatrix[Matrix.MSCALE_X] = (viewWidth * 1.0f / intrinsicWidth);
                tempMatrix[Matrix.MSCALE_Y] = tempMatrix[Matrix.MSCALE_X];

                if ((int) (tempMatrix[Matrix.MSCALE_Y] * intrinsicHeight) < viewHeight) {
                    tempMatrix[Matrix.MSCALE_Y] = (viewHeight * 1.0f / intrinsicHeight);
                    tempMatrix[Matrix.MSCALE_X] = tempMatrix[Matrix.MSCALE_Y];
                }
            } else {
                tempMatrix[Matrix.MSCALE_Y] = (viewHeight * 1.0f / intrinsicHeight);
                tempMatrix[Matrix.MSCALE_X] = tempMatrix[Matrix.MSCALE_Y];

                if ((int) (tempMatrix[Matrix.MSCALE_X] * intrinsicWidth) < viewWidth) {
                    tempMatrix[Matrix.MSCALE_X] = (viewWidth * 1.0f / intrinsicWidth);
                    tempMatrix[Matrix.MSCALE_Y] = tempMatrix[Matrix.MSCALE_X];
                }
            }
        }
        matrix.setValues(tempMatrix);
        boundMatrix.set(matrix);
    }

    /**
     * Straight-line distance between the first two pointers; points (0,0) and (30,40) give 50.
     */
    public final float getFingerSpacing(final MotionEvent event) {
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

}
