/*
 * Shows one photo inside a skin's frame area and lets the user pan it with one finger and
 * pinch-zoom it with two, while keeping the frame covered. On its first layout the view fits
 * itself to the skin's foreground and scales the frame rectangle into view pixels. It then either
 * restores a matrix saved in the MediaItem or fits the bitmap so it covers the frame. Each touch
 * event rebuilds mMatrix from a snapshot taken when the gesture began. clampMatrix then limits the
 * scale and translation and stores the result in fitMatrix, which a later out-of-range scale
 * reverts to. loadPhoto and the frame fields must be set before the first layout, because the fit
 * math divides by the bitmap size and scales the frame values.
 */
package fenralix.app.photoframe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import android.widget.RelativeLayout;

import app.model.MediaItem;
import app.model.SkinLoader;

import fenralix.app.R;

import app.render.AppUtils;

public class PhotoFrameImageTouchView extends ImageView implements View.OnTouchListener {
    /**
     * The code reads values[0] and [4] of this matrix as scale and values[2] and [5] as
     * translation, which holds while only postScale and postTranslate change it.
     */
    public Matrix mMatrix = new Matrix();
    /**
     * Copy of mMatrix taken when the first or second finger goes down; each move rebuilds from it,
     * so offsets are measured from the gesture start and do not pile up per event.
     */
    public Matrix savedMatrix = new Matrix();
    /**
     * Last matrix clampMatrix accepted, or the fitted baseline from resetFitMatrix; an
     * out-of-range scale falls back to its scale and translation.
     */
    public Matrix fitMatrix = new Matrix();
    public int touchMode = 0;
    public PointF startPoint = new PointF();
    public PointF midPoint = new PointF();
    /**
     * Finger distance when the second finger went down; the pinch scale is the current distance
     * divided by this.
     */
    public float startSpread = 1f;

    /**
     * Makes the onLayout setup run only once, so later layout passes neither refit the image nor
     * apply the margins again.
     */
    public boolean initialized = false;

    /**
     * Reduced in onLayout by the margins so it matches the fitted foreground area; used to center
     * the image and to size the overlay in onDraw.
     */
    public int viewWidth, viewHeight;

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    /**
     * Frame edges multiplied by fitScale, so they are in this view's pixels; clampMatrix keeps the
     * image covering them.
     */
    public float scaledFrameLeft, scaledFrameRight, scaledFrameTop, scaledFrameBottom;

    public float fitScale = 1f;

    public Paint circlePaint;

    /**
     * Supplies foregroundWidth and foregroundHeight, which onLayout fits into the view; when null,
     * the margin and frame scaling step is skipped.
     */
    public SkinLoader imageSize = null;
    public int rotation = 0;

    /**
     * Zero until loadPhoto runs, and fitImageToFrame and resetFitMatrix divide by these.
     */
    public int bitmapWidth;
    public int bitmapHeight;

    /**
     * Upper limits on the image's left and top translation during a drag.
     */
    public float maxTransX, maxTransY; // 좌상단 고정값...
    /**
     * Lower limits on the image's right and bottom edges (translation plus scaled size) during a
     * drag.
     */
    public float minTransX, minTransY; // 우하단 고정값...

    /**
     * clampMatrix rejects scales below these or above three times these.
     */
    public float minScaleX, minScaleY; // 최소 scale 값...

    public MediaItem photoItem = null;

    /**
     * Drawn by onDraw over the image, stretched to viewWidth x viewHeight.
     */
    public Bitmap drawnBitmap = null;
    public Bitmap loadedBitmap = null;

    public PhotoFrameImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.setOnTouchListener(this);
        // With the MATRIX scale type, setImageMatrix alone decides where the image is drawn.
        this.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!initialized) {
            if (imageSize != null) {
     
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this
                        .getLayoutParams();

                int topMargin = 0;
                int leftMargin = 0;

                int height = params.height;

                viewWidth = this.getWidth();
                viewHeight = this.getHeight();

                // The smaller ratio lets the whole foreground fit and leaves spare pixels on the
                // other axis. Example: a 1000x1800 view with a 500x600 foreground gives 2 and 3,
                // so fitScale is 2 and 1800 - 1200 = 600 spare pixels go to topMargin.
                float fitWidthScale = viewWidth / imageSize.foregroundWidth;

                float fitHeightScale = viewHeight / imageSize.foregroundHeight;

                if (fitWidthScale < fitHeightScale) { // 세로가 남는다.
                    fitScale = fitWidthScale;
                    topMargin = (int) (viewHeight - imageSize.foregroundHeight
                            * fitScale);
                } else { // 가로가 남는다.
                    fitScale = fitHeightScale;
                    leftMargin = (int) (viewWidth - imageSize.foregroundWidth
                            * fitScale);

                }

                // 상하좌우 exess 의 절반만 남기고 나머지는 모두 padding 과 margin 때문에 사라진다.
                params.topMargin = topMargin / 2;
                params.bottomMargin = topMargin / 2;
                params.leftMargin = leftMargin / 2;
                params.rightMargin = leftMargin / 2;

                params.height = viewHeight;

                setLayoutParams(params);
                setImageMatrix(mMatrix);

                // From here viewWidth and viewHeight hold the fitted foreground size; in the
                // example above, 1000x1800 minus a 600 top margin gives 1000x1200.
                viewWidth -= leftMargin;
                viewHeight -= topMargin;

                // frameLeft through frameBottom must be set before this first layout; they are in
                // foreground units, and multiplying by fitScale turns them into view pixels.
                frameWidth = (frameRight - frameLeft) * fitScale;
                frameHeight = (frameBottom - frameTop) * fitScale;

                scaledFrameLeft = frameLeft * fitScale;
                scaledFrameRight = frameRight * fitScale;
                scaledFrameTop = frameTop * fitScale;
                scaledFrameBottom = frameBottom * fitScale;

                Log.e("Frame Layout", "left = " + scaledFrameLeft + ",Right = "
                        + scaledFrameRight + " top = " + scaledFrameTop
                        + ", Bottom = " + scaledFrameBottom);

            }

            // A photo that was already edited gets its saved 3x3 matrix back instead of a fresh
            // fit.
            if (photoItem != null && photoItem.selected == true) {

                float[] values = new float[9];

                for (int i = 0; i < 9; i++) {
                    values[i] = photoItem.matrix[i];
                }

                mMatrix.setValues(values);
                setImageMatrix(mMatrix);

                float originWidth = bitmapWidth * values[0];
                float originHeight = bitmapHeight * values[4];

                // translation limits from the saved crop area, in view coordinates
                maxTransX = photoItem.cropLeft * values[0] + values[2];
                maxTransY = photoItem.cropTop * values[4] + values[5];

                // This works out to cropRight * scale + translateX, the view x of the crop's right
                // edge. Example: cropRight 700, scale 0.5 and tx -50 give 300.
                minTransX = originWidth + values[2] - (bitmapWidth - photoItem.cropRight) * values[0];
                minTransY = originHeight + values[5] - (bitmapHeight - photoItem.cropBottom) * values[4];

            } else {
                fitImageToFrame();
            }

            // Runs in both branches and sets minScale and the translation limits from the scaled
            // frame, replacing any values computed just above.
            resetFitMatrix();

            Resources res = getContext().getResources();
            Bitmap bm = BitmapFactory.decodeResource(res,
                    R.drawable.white_circle);

            int overlay = bm.getHeight() / 2;

            // circle stroke.
            circlePaint = new Paint();
            circlePaint.setColor(0xffffffff);
            circlePaint.setStrokeWidth(3);

            Paint shadowPaint = new Paint();
            shadowPaint.setARGB(0x80, 0, 0, 0);

            initialized = true;

        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
            savedMatrix.set(mMatrix);
            // start point
            startPoint.set(event.getX(), event.getY());
            // start drag
            touchMode = DRAG;
            Log.e("ImageTouchView - OnTouch", "" + touchMode);
            break;
        case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture; fingers still down do nothing until a new
            // ACTION_DOWN.
            touchMode = NONE;
            break;

        case MotionEvent.ACTION_POINTER_UP:
            touchMode = NONE;
            break;

        // in case of two or more touched
        case MotionEvent.ACTION_POINTER_DOWN:
            // get touch distance
            startSpread = spacing(event);

            // if two point pressed at the same time
            if (startSpread > 10f) {
                // Fingers closer than 10 pixels do not start a zoom, which keeps later divisions
                // by startSpread away from tiny values. The zoom pivots on the midpoint of
                // pointers 0 and 1.
                savedMatrix.set(mMatrix);

                midPoint.set((event.getX(0) + event.getX(1)) / 2,
                        (event.getY(0) + event.getY(1)) / 2);

                touchMode = ZOOM;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (touchMode == DRAG) {

                this.setVisibility(View.GONE);

                // Each move restarts from the gesture-start matrix, so distX and distY are total
                // offsets from startPoint.
                mMatrix.set(savedMatrix);

                // get new translation value...

                float[] values = new float[9];
                mMatrix.getValues(values);

                float newTransX = values[2];
                float newTransY = values[5];

                float newImageWidth = values[0] * this.getDrawable().getIntrinsicWidth();
                float newImageHeight = values[4] * this.getDrawable().getIntrinsicHeight();

                float distX = event.getX() - startPoint.x;
                float distY = event.getY() - startPoint.y;

                // The offset is pulled back one pixel at a time until the edge is within its
                // limit. Example: translateY 0, maxTransY 20 and distY 35.5 step down to 19.5,
                // leaving the top edge at 19.5.
                if (distY > 0) { // down direction
                    if ((newTransY + distY) > maxTransY) { // top edge not fixed.
                        while ((newTransY + distY) > maxTransY) {
                            distY -= 1;
                        }
                    }
                } else { // up direction
                    // The bottom edge is the translation plus the scaled height, and it may not
                    // rise above minTransY.
                    if ((newTransY + distY + newImageHeight) < minTransY) { // bottom edge not fixed.
                        while ((newTransY + distY + newImageHeight) < minTransY) {
                            distY += 1;
                        }
                    }
                }

                // The horizontal axis is stepped the same way, against maxTransX and minTransX.
                if (distX > 0) { // right direction
                    if ((newTransX + distX) > maxTransX) {// left edge not fixed.
                        while ((newTransX + distX) > maxTransX) {
                            distX -= 1;
                        }
                    }
                } else {// left direction
                    if ((newTransX + distX + newImageWidth) < minTransX) {// right edge not fixed.
                        while ((newTransX + distX + newImageWidth) < minTransX) {
                            distX += 1;
                        }
                    }
                }

                mMatrix.postTranslate(distX, distY);

                this.setVisibility(View.VISIBLE); 

            } else if (touchMode == ZOOM) {

                this.setVisibility(View.GONE); 
 
                float newDist = spacing(event);
                // Spreads under 10 pixels are ignored; otherwise the scale is newDist /
                // startSpread about midPoint, so going from 300 to 450 pixels zooms by 1.5.
                if (newDist > 10f) {
                    mMatrix.set(savedMatrix);
                    float tScale = newDist / startSpread;
                    mMatrix.postScale(tScale, tScale, midPoint.x, midPoint.y);

                }
                this.setVisibility(View.VISIBLE); 

            }
            break;

        }

        // Runs after every event, including DOWN and UP, so the matrix shown has passed through
        // clampMatrix.
        clampMatrix(mMatrix);

        view.setImageMatrix(mMatrix);
        return true;
    }
    
    /**
     * Replaces loadedBitmap with the photo file read through AppUtils.loadBitmapRotated and shows
     * it; photoItem must be set first.
     */
    public void loadPhoto() {
        if (loadedBitmap != null) {
            loadedBitmap.recycle();
            loadedBitmap = null;
        }

        loadedBitmap = AppUtils.loadBitmapRotated(photoItem.filePath, 800,
                rotation);

        BitmapDrawable drawable = new BitmapDrawable(getResources(),
                loadedBitmap);

        // Stored for the fit math, which needs these values before the first layout.
        bitmapWidth = loadedBitmap.getWidth();
        bitmapHeight = loadedBitmap.getHeight();

        setImageDrawable(drawable);
    }

    /**
     * Checks the scale first and then moves the translation so the image covers the scaled frame.
     * It returns true when the matrix is accepted, and false when the scale is reverted or no
     * drawable exists.
     */
    public final boolean clampMatrix(Matrix matrix) {

        boolean clamped = false;

        float[] values = new float[9];
        matrix.getValues(values);

        float[] oldValues = new float[9];
        fitMatrix.getValues(oldValues);

        // With no drawable, the matrix is left unchanged and false is returned.
        Drawable d = getDrawable();
        if (d == null)
            return false;

        int intrinsicWidth = d.getIntrinsicWidth();
        int intrinsicHeight = d.getIntrinsicHeight();

        // The scale must stay between the fitted minimum and three times that value; a pinch
        // outside this range is undone back to fitMatrix's scale and translation.
        if (values[0] < minScaleX || values[4] < minScaleY
                || values[0] > minScaleX * 3 || values[4] > minScaleY * 3) {

            // 규정된 사이즈에 대해서... 스케일하면 원위치로...

            values[0] = oldValues[0];
            values[4] = oldValues[4];
            values[2] = oldValues[2];
            values[5] = oldValues[5];

            matrix.setValues(values);

            fitMatrix.set(matrix);

            return false; 

        } 

        // Displayed size in pixels, truncated to int.
        int imageWidth = (int) (intrinsicWidth * values[0]);
        int imageHeight = (int) (intrinsicHeight * values[4]);

        // The left edge may not lie right of the frame's left edge, and the right edge may not lie
        // left of its right edge. Example: with a frame from 30 to 330, a 400-wide image at x -100
        // ends at 300, so x becomes 330 - 400 = -70.
        if (values[2] > scaledFrameLeft)
            values[2] = scaledFrameLeft;
        
        if (values[2] + imageWidth < scaledFrameRight)
            values[2] = scaledFrameRight - imageWidth;

        if (values[5] > scaledFrameTop) {
            values[5] = scaledFrameTop; // 위쪽 완전 밖에
        }
        // If the image is shorter than the frame, both tests fire and this one runs last, so the
        // bottom rule wins; the same holds for right over left.
        if (values[5] + imageHeight < scaledFrameBottom) {
            values[5] = scaledFrameBottom - imageHeight; // 이쪽은 프레임 밖에
            // 가려지지
            // 않도록...
        }
        
        // Reached whenever the scale passed, whether or not any translation moved, so true means
        // accepted rather than adjusted.
        clamped = true;

        matrix.setValues(values);

        // The accepted matrix becomes the target for the next out-of-range scale revert.
        fitMatrix.set(matrix);

        return clamped;
    }
    
    public float frameLeft, frameTop, frameRight, frameBottom;
    
    /**
     * Frame size in view pixels, set in onLayout and zero before it.
     */
    public float frameWidth = 0f;
    public float frameHeight = 0f;

    public void fitImageToFrame() {
        mMatrix.reset();

        float[] values = new float[9];
        mMatrix.getValues(values);

        // The larger ratio makes the image cover the frame on both axes. Example: a 300x200 frame
        // and a 600x800 bitmap give 0.5 and 0.25, so a scale of 0.5 makes the image 300x400.
        if ((frameWidth / bitmapWidth) > (frameHeight / bitmapHeight))
            values[0] = values[4] = frameWidth / bitmapWidth;
        else
            values[0] = values[4] = frameHeight / bitmapHeight;

        int imageWidth = (int) (bitmapWidth * values[0]);
        int imageHeight = (int) (bitmapHeight * values[4]);

        minScaleX = values[0];
        minScaleY = values[4];
        
        maxTransX = scaledFrameLeft;
        maxTransY = scaledFrameTop;
        
        minTransX = scaledFrameRight;
        minTransY = scaledFrameBottom;

        // Centers the image in the fitted view area; for example, a view width of 1000 and an
        // image width of 300 give x = 350.
        values[2] = (0.5f * (viewWidth - imageWidth));
        values[5] = (0.5f * (viewHeight - imageHeight)); // view 가
                                                                // 모자라는 만큼 아래로

        mMatrix.setValues(values);
        setImageMatrix(mMatrix);
    }
    
    @Override
    public Matrix getMatrix() {
        return mMatrix;
    }

    /**
     * Fits the current bitmap to the frame again and resets the limits clampMatrix reverts to,
     * as after a rotation replaced the bitmap.
     */
    public void updateImage() {
        fitImageToFrame();
        resetFitMatrix();
    }

    /**
     * Computes the same cover scale and centering as fitImageToFrame, but into fitMatrix only,
     * without touching mMatrix or the view. It also resets minScale and the translation limits.
     */
    public void resetFitMatrix() {
        fitMatrix.reset();

        float[] values = new float[9];
        fitMatrix.getValues(values);

        if ((frameWidth / bitmapWidth) > (frameHeight / bitmapHeight))
            values[0] = values[4] = frameWidth / bitmapWidth;
        else
            values[0] = values[4] = frameHeight / bitmapHeight;

        int imageWidth = (int) (bitmapWidth * values[0]);
        int imageHeight = (int) (bitmapHeight * values[4]);

        minScaleX = values[0];
        minScaleY = values[4];
                
        maxTransX = scaledFrameLeft;
        maxTransY = scaledFrameTop;
        
        minTransX = scaledFrameRight;
        minTransY = scaledFrameBottom;

        values[2] = (0.5f * (viewWidth - imageWidth));
        values[5] = (0.5f * (viewHeight - imageHeight));

        fitMatrix.setValues(values);
    }

    /**
     * Distance between pointers 0 and 1; the event must carry at least two pointers.
     */
    public final float spacing(MotionEvent event) {

        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // The overlay is drawn after the image, so it lies on top, stretched to the fitted area.
        super.onDraw(canvas);

        this.setVisibility(View.INVISIBLE);

        // 현재 보고 있는것 아래로 출력한다.

        try {
            // Any failure while building or drawing the overlay is printed, and drawing still
            // finishes.
            BitmapDrawable tempDrawable = new BitmapDrawable(drawnBitmap);
            tempDrawable.setBounds(0, 0, viewWidth, viewHeight);
            tempDrawable.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.setVisibility(View.VISIBLE);
    }


    /**
     * Unselected views drop their touch listener, so they ignore touches until they are selected
     * again.
     */
    public void setTouch(boolean selected) {
        if (selected) {
            this.setOnTouchListener(this);
        } else {
            this.setOnTouchListener(null);
        }
    }

}
