/*
 * Shows one photo inside a frame-shaped box so the user can pan it, pinch-zoom it and, in mode 0,
 * resize a crop window, then writes the result back into a PhotoEdit record. setupCrop must come
 * first: it stores the frame in page units, loads the rotated bitmap and clears mLayoutDone. The
 * next onLayout then scales the frame to the view (fitScale), centres it, and either restores a
 * saved matrix and crop window or fits the image afresh. Touch gestures and the zoom buttons edit
 * the shared matrix and pass it through constrainMatrix, which falls back to validMatrix when the
 * scale leaves its range. onDraw dims everything outside the crop window and places the handles
 * that ACTION_DOWN hit-tests. saveCropState converts the view state to page and bitmap units and
 * sets flipped, which the next onLayout reads to restore it.
 */
package fenralix.app.newcalendar;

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

import app.calendar.ui.PhotoEdit;
import app.render.AppUtils;
import fenralix.app.R;
import fenralix.app.photobook.PhotoBookRegistry;
import app.network.MiscUtils;

public class CalendarImageTouchView extends ImageView implements View.OnTouchListener {

    // Touch modes: idle, dragging the image, pinch zoom, moving a crop handle
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int RESIZE = 3;

    /**
     * Handle ids stored in activeHandle. With fitOrientation 0, LEFT is the top handle and RIGHT
     * the bottom one; with 1, they are the left and right handles.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 2;

    // these matrices will be used to move and zoom image
    public Matrix matrix = new Matrix();
    /**
     * Snapshot taken on ACTION_DOWN, POINTER_DOWN and after button zooms. Each DRAG or ZOOM move
     * rebuilds matrix from it, so offsets are measured from the gesture's start and do not build
     * up from event to event.
     */
    public Matrix startMatrix = new Matrix();

    // last matrix accepted by constrainMatrix
    public Matrix validMatrix = new Matrix();

    public int mode = NONE;

    // remember some things for zooming
    public PointF start = new PointF();
    /**
     * Midpoint of the two fingers at POINTER_DOWN; both the pinch scaling and the release clamp
     * pivot on it.
     */
    public PointF mid = new PointF();
    /**
     * Finger distance at POINTER_DOWN. A move scales by newDist / oldDist, so fingers going from
     * 200 px apart to 300 px scale startMatrix by 1.5.
     */
    public float oldDist = 1f;

    public Context mContext = null;

    /**
     * Cleared by setupCrop. onLayout does its one-time fitting and paint setup only while this is
     * false, so later layout passes keep the user's matrix.
     */
    public boolean mLayoutDone = false;
    public int mViewHeight;
    public int mViewWidth;
    /**
     * Crop window edges in view pixels. onDraw draws them, drags are bounded by them, and
     * saveCropState converts them to page and bitmap units.
     */
    public float mCropLeft;
    public float mCropRight;
    public float mCropTop;
    public float mCropBottom;
    /**
     * Handle centres, written by onDraw in mode 0 and hit-tested by ACTION_DOWN within 50 px. They
     * hold no useful value until the first draw.
     */
    public float leftHandleX;
    public float rightHandleX;
    public float topHandleY;
    public float bottomHandleY;
    public Paint shadePaint;
    public Paint borderPaint;
    public Paint cropPaint;
    public Bitmap circleBitmap;
    public int handleRadius = 0;
    /**
     * Frame size. It is in page units from setupCrop until onLayout multiplies both values by
     * fitScale, and in view pixels after that.
     */
    public float mWidth = 0;
    public float mHeight = 0;
    public int mBitmapWidth;
    public int mBitmapHeight;

    /**
     * Holds LEFT or RIGHT from the last ACTION_DOWN that hit a handle. It is never cleared, so
     * only mode decides whether a resize is running.
     */
    public float activeHandle = 0;

    /**
     * Scale of the initial fit, set by fitImageToView and fitValidMatrix. constrainMatrix rejects
     * any smaller scale.
     */
    public float mMinScaleX;
    public float mMinScaleY;

    /**
     * Upper zoom bound. zoomIn stops at it, a pinch release pulls back to it, and constrainMatrix
     * rejects anything over twice it. A value of 1 or less blocks pinch moves entirely.
     */
    public float maxScale;

    public PhotoEdit mCropData = null;

    /**
     * Frame edges in page units. saveCropState adds view offsets to them to turn view positions
     * into page positions.
     */
    public float mFrameLeft;
    public float mFrameRight;
    public float mFrameTop;
    public float mFrameBottom;

    /**
     * The frame scaled by fitScale and centred in the view, in view pixels. In mode 1 it is also
     * the crop window.
     */
    public float fitLeft;
    public float fitRight;
    public float fitTop;

    public float fitBottom;
    /**
     * View pixels per page unit, computed once per setupCrop in onLayout. saveCropState divides by
     * it and the flipped restore multiplies by it.
     */
    public float fitScale = 1;

    /**
     * Current decoded bitmap. It is recycled before each reload and replaced as the view's
     * drawable.
     */
    public Bitmap rotatedBitmap = null;

    /**
     * In mode 1 the image is scaled to cover the whole frame and the crop window is fixed to the
     * frame. In mode 0 the image is scaled to fit inside the frame, and the crop window has
     * handles and can be resized along one axis.
     */
    public int mScaleMode = 1;
    /**
     * Only meaningful in mode 0. A value of 0 puts handles on the top and bottom edges, so the
     * window's height changes; 1 puts them on the left and right edges, so its width changes.
     */
    public int fitOrientation = 1;

    /**
     * Rotation in degrees that is passed to the bitmap loader; rotate advances it by 90.
     */
    public int rotation = 0;

    /**
     * Uses ScaleType.MATRIX so the image is drawn through the matrix field, and registers the view
     * as its own touch listener; setTouch can detach it.
     */
    public CalendarImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        setOnTouchListener(this);

        setScaleType(ScaleType.MATRIX);

        mContext = context;
    }

    /**
     * The body runs only on the first layout after setupCrop, because it needs the view's measured
     * size.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!mLayoutDone) {

            mViewWidth = this.getWidth();
            mViewHeight = this.getHeight();

            // Picks the axis on which the frame must shrink most to fit the view and derives
            // fitScale from that side. Example: a 1000x800 view with a 500x500 frame compares 2.0
            // with 1.6, so the height is used.
            if (mViewWidth / mWidth < mViewHeight / mHeight) {
                fitScale = MiscUtils.scaleRatio(mViewWidth, 10, 9, mWidth);
            } else {
                fitScale = MiscUtils.scaleRatio(mViewHeight, 10, 9, mHeight);
            }

            // From here on mWidth and mHeight are in view pixels; fitImageToView and every ratio
            // test below depend on that.
            mWidth *= fitScale;
            mHeight *= fitScale;

            fitLeft = (mViewWidth - mWidth) / 2;
            fitRight = fitLeft + mWidth;
            fitTop = (mViewHeight - mHeight) / 2;
            fitBottom = fitTop + mHeight;

            // flipped marks state written by saveCropState. The stored matrix is frame-relative,
            // so its translation and scale are mapped back to view pixels, the reverse of
            // saveCropState's last step. Example: stored translation 10 with fitScale 2 and
            // fitLeft 40 gives 60.
            if (mCropData.flipped) {
                float matrixValues[] = new float[9];

                for (int i = 0; i < 9; i++) {
                    matrixValues[i] = mCropData.matrixValues[i];
                }

                matrixValues[Matrix.MTRANS_X] = matrixValues[Matrix.MTRANS_X] * fitScale + fitLeft;
                matrixValues[Matrix.MTRANS_Y] = matrixValues[Matrix.MTRANS_Y] * fitScale + fitTop;
                matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_X] * fitScale;
                matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_Y] * fitScale;

                matrix.setValues(matrixValues);
                setImageMatrix(matrix);

                updateFitOrientation();

                float imageWidth = mBitmapWidth * matrixValues[Matrix.MSCALE_X];
                float imageHeight = mBitmapHeight * matrixValues[Matrix.MSCALE_Y];

                // panX, skewX, panY and skewY hold the crop edges in bitmap pixels. Multiplying by
                // the scale and adding the translation returns them to view pixels; e.g.
                // translation 40, scale 0.5 and panX 120 give a left edge of 100.
                mCropLeft = matrixValues[Matrix.MTRANS_X] + mCropData.panX * matrixValues[Matrix.MSCALE_X];
                mCropTop = matrixValues[Matrix.MTRANS_Y] + mCropData.skewX * matrixValues[Matrix.MSCALE_Y];
                mCropRight = matrixValues[Matrix.MTRANS_X] + imageWidth - (mBitmapWidth - mCropData.panY) * matrixValues[Matrix.MSCALE_X];
                mCropBottom = matrixValues[Matrix.MTRANS_Y] + imageHeight - (mBitmapHeight - mCropData.skewY) * matrixValues[Matrix.MSCALE_Y];
            } else if (!mCropData.cropped) {
                fitImageToView();
            } else {
                // Cropped, but with no saved view state: the stored offsets are kept, while the
                // scale is replaced by the fill or fit scale for the current frame.
                float matrixValues[] = new float[9];

                for (int i = 0; i < 9; i++) {
                    matrixValues[i] = mCropData.matrixValues[i];
                }

                float oldScale = matrixValues[Matrix.MSCALE_X];

                float widthScale = mWidth/mBitmapWidth;
                float heightScale = mHeight/mBitmapHeight;

                // Same fill-versus-fit rule as fitImageToView. Mode 1 takes the larger ratio so
                // the image covers the frame; mode 0 takes the smaller one and records which axis
                // stays adjustable.
                if (widthScale > heightScale) {
                    if(mScaleMode == 1) {
                        matrixValues[Matrix.MSCALE_X] = widthScale;
                        matrixValues[Matrix.MSCALE_Y] = widthScale;
                    } else {
                        matrixValues[Matrix.MSCALE_X] = heightScale;
                        matrixValues[Matrix.MSCALE_Y] = heightScale;
                        fitOrientation = 1;
                    }
                } else {
                    if(mScaleMode == 1) {
                        matrixValues[Matrix.MSCALE_X] = heightScale;
                        matrixValues[Matrix.MSCALE_Y] = heightScale;
                    } else {
                        matrixValues[Matrix.MSCALE_X] = widthScale;
                        matrixValues[Matrix.MSCALE_Y] = widthScale;
                        fitOrientation = 0;
                    }
                }

                // The old translation is rescaled by the ratio of new to old scale, so the same
                // image point stays at the frame corner, and is then offset by the fit rect.
                matrixValues[Matrix.MTRANS_X] = fitLeft + ((matrixValues[Matrix.MTRANS_X] * matrixValues[Matrix.MSCALE_X]) / oldScale);
                matrixValues[Matrix.MTRANS_Y] = fitTop + ((matrixValues[Matrix.MTRANS_Y] * matrixValues[Matrix.MSCALE_Y]) / oldScale);

                matrix.setValues(matrixValues);
                setImageMatrix(matrix);

                updateFitOrientation();

                float imageWidth = mBitmapWidth * matrixValues[Matrix.MSCALE_X];
                float imageHeight = mBitmapHeight * matrixValues[Matrix.MSCALE_Y];

                // Same mapping from bitmap pixels to view pixels as in the flipped branch, using
                // the new scale.
                mCropLeft = matrixValues[Matrix.MTRANS_X] + mCropData.panX * matrixValues[Matrix.MSCALE_X];
                mCropTop = matrixValues[Matrix.MTRANS_Y] + mCropData.skewX * matrixValues[Matrix.MSCALE_Y];
                mCropRight = matrixValues[Matrix.MTRANS_X] + imageWidth - (mBitmapWidth - mCropData.panY) * matrixValues[Matrix.MSCALE_X];
                mCropBottom = matrixValues[Matrix.MTRANS_Y] + imageHeight - (mBitmapHeight - mCropData.skewY) * matrixValues[Matrix.MSCALE_Y];
            }
            // fitValidMatrix also reassigns mMinScaleX/Y, fitOrientation and the crop edges, so it
            // must stay after the branch above. In mode 0 a saved crop window is put back after it.
            float savedCrop[] = { mCropLeft, mCropTop, mCropRight, mCropBottom };
            fitValidMatrix();
            if (mCropData.flipped && mScaleMode == 0) {
                mCropLeft = savedCrop[0];
                mCropTop = savedCrop[1];
                mCropRight = savedCrop[2];
                mCropBottom = savedCrop[3];
            }

            // The handle image; half its height is the radius used to centre each handle on its
            // edge.
            circleBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.white_circle);
            handleRadius = circleBitmap.getHeight() / 2;

            // Create a Paint used to draw the box's border
            borderPaint = new Paint();
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStrokeWidth(3);

            // Create a Paint to draw the crop box
            cropPaint = new Paint();

            // selectedIndex -1 or 100 means no palette colour: white with stroke width 0, which
            // Android draws as a one-pixel hairline. Any other value indexes
            // PhotoBookRegistry.palette and must be within its bounds.
            if(mCropData.selectedIndex == -1 || mCropData.selectedIndex == 100) {
                cropPaint.setColor(Color.WHITE);
                cropPaint.setStrokeWidth(0);
            } else {
                cropPaint.setColor(PhotoBookRegistry.palette[mCropData.selectedIndex]);
                cropPaint.setStrokeWidth(5);
            }

            // Half-transparent black that dims the area outside the crop window.
            shadePaint = new Paint();
            shadePaint.setARGB(128, 0, 0, 0);

            // Update the flag.
            mLayoutDone = true;
        }
    }

    /**
     * Handles every gesture, then runs constrainMatrix and applies the result on every event,
     * including down and up, and consumes the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Resizing exists only in mode 0. A touch within 50 px of a handle on both axes
                // starts RESIZE; any other touch starts DRAG.
                boolean bNearSide = false;

                if (mScaleMode == 0) {
                    float downXCoord = event.getX();
                    float downYCoord = event.getY();

                    // With orientation 0, both handles share leftHandleX, so only the y test
                    // decides between top (LEFT) and bottom (RIGHT).
                    if (fitOrientation == 0) {
                        if (downXCoord > leftHandleX - 50
                                && downXCoord < leftHandleX + 50) {
                            if (downYCoord > topHandleY - 50
                                    && downYCoord < topHandleY + 50) {
                                activeHandle = LEFT;
                                bNearSide = true;
                            }
                            if (downYCoord > bottomHandleY - 50
                                    && downYCoord < bottomHandleY + 50) {
                                activeHandle = RIGHT;
                                bNearSide = true;
                            }
                        }
                    } else if (fitOrientation == 1) {
                        // With orientation 1, both handles share topHandleY, and the x test
                        // decides between left and right.
                        if (downYCoord > topHandleY - 50
                                && downYCoord < topHandleY + 50) {
                            if (downXCoord > leftHandleX - 50
                                    && downXCoord < leftHandleX + 50) {
                                activeHandle = LEFT;
                                bNearSide = true;
                            }
                            if (downXCoord > rightHandleX - 50
                                    && downXCoord < rightHandleX + 50) {
                                activeHandle = RIGHT;
                                bNearSide = true;
                            }
                        }
                    }
                }

                // Snapshot of the matrix and touch point; DRAG moves are measured from these.
                startMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = bNearSide ? RESIZE : DRAG;
                Log.e("ImageTouchView-OnTouch",mode+"");
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts zooming only if the fingers are more than 10 px apart,
                // which keeps oldDist away from zero.
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    startMatrix.set(matrix);
                    mid.set((event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                // Checks the scale when a pinch ends. A scale over maxScale is scaled back around
                // the pinch midpoint to exactly maxScale; e.g. scale 3 with maxScale 2 gets
                // postScale 0.667. At or below the minimum on either axis, only a long toast is
                // shown.
                if(mode == ZOOM) {
                    float values[] = new float[9];
                    matrix.getValues(values);

                    if(maxScale < 1) {
                        Toast.makeText(mContext, "확대 축소할수 없습니다.", Toast.LENGTH_LONG).show();
                    } else if ( values[Matrix.MSCALE_X] > maxScale) {
                        float maxZoom = maxScale / values[Matrix.MSCALE_X];
                        matrix.postScale(maxZoom, maxZoom, mid.x, mid.y);
                        Toast.makeText(mContext, "더이상 확대할수 없습니다.", Toast.LENGTH_LONG).show();
                    } else if( !(values[Matrix.MSCALE_X] > mMinScaleX && values[Matrix.MSCALE_Y] > mMinScaleY) ) {
                        Toast.makeText(mContext, "더이상 축소할수 없습니다.", Toast.LENGTH_LONG).show();
                    }
                }
                // Lifting any finger ends the gesture, so a pinch does not turn back into a drag
                // without a new ACTION_DOWN.
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Rebuilt from startMatrix, so dx and dy are the total offset since ACTION_DOWN.
                if (mode == DRAG) {
                    this.setVisibility(View.GONE);

                    matrix.set(startMatrix);

                    float values[] = new float[9];
                    matrix.getValues(values);

                    float transX = values[Matrix.MTRANS_X];
                    float transY = values[Matrix.MTRANS_Y];
                    float imageWidth = values[Matrix.MSCALE_X] * getDrawable().getIntrinsicWidth();
                    float imageHeight = values[Matrix.MSCALE_Y] * getDrawable().getIntrinsicHeight();

                    float dx = event.getX() - start.x;
                    float dy = event.getY() - start.y;

                    // Keep the image covering the crop window vertically
                    if (dy > 0) {
                        // In mode 1, or in mode 0 with width handles, the image must cover the
                        // window vertically: dy is pulled back one pixel at a time until the top
                        // stays at or above mCropTop. Example: transY 90, mCropTop 100 and dy 30
                        // end with dy 10.
                        if (mScaleMode == 1 || (mScaleMode == 0 && fitOrientation == 1)) {
                            while (transY + dy > mCropTop) {
                                dy -= 1;
                            }
                        } else {
                            // In this case the image may be shorter than the window. A downward
                            // move shrinks until the top is no lower than mCropTop or the bottom
                            // no lower than mCropBottom, whichever happens first.
                            while (transY + dy > mCropTop && transY + dy + imageHeight > mCropBottom) {
                                dy -= 1;
                            }
                        }
                    } else {
                        if (mScaleMode == 1 || (mScaleMode == 0 && fitOrientation == 1)) {
                            // Moving up: dy grows until the image's bottom is at or below
                            // mCropBottom.
                            while (transY + dy + imageHeight < mCropBottom) {
                                dy += 1;
                            }
                        } else {
                            // Moving up with a possibly shorter image: stops once the top is at or
                            // below mCropTop or the bottom is at or below mCropBottom.
                            while (transY + dy < mCropTop && transY + dy + imageHeight < mCropBottom) {
                                dy += 1;
                            }
                        }
                    }

                    // Keep the image covering the crop window horizontally
                    if (dx > 0) {
                        // Same rules horizontally. Covering is required in mode 1 and in mode 0
                        // with height handles (orientation 0).
                        if (mScaleMode == 1 || (mScaleMode == 0 && fitOrientation == 0)) {
                            while (transX + dx > mCropLeft) {
                                dx -= 1;
                            }
                        } else {
                            while (transX + dx > mCropLeft && transX + dx + imageWidth > mCropRight) {
                                dx -= 1;
                            }
                        }
                    } else {
                        if (mScaleMode == 1 || (mScaleMode == 0 && fitOrientation == 0)) {
                            while (transX + dx + imageWidth < mCropRight) {
                                dx += 1;
                            }
                        } else {
                            while (transX + dx < mCropLeft && transX + dx + imageWidth < mCropRight) {
                                dx += 1;
                            }
                        }
                    }

                    // The clamped deltas are applied here, and constrainMatrix still clamps the
                    // result against the fit rect afterwards.
                    matrix.postTranslate(dx, dy);

                    this.setVisibility(View.VISIBLE);
                } else if (mode == ZOOM) {
                    // Pinch moves do nothing unless maxScale exceeds 1. Each move rescales
                    // startMatrix around mid; finger distances of 10 px or less are ignored.
                    if (maxScale > 1) {
                        this.setVisibility(View.GONE);

                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            matrix.set(startMatrix);

                            float scale = (newDist / oldDist);
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                        this.setVisibility(View.VISIBLE);
                    }
                } else if (mode == RESIZE) {
                    // start is reset after each accepted step, so unlike DRAG these are deltas
                    // since the previous event.
                    float touchX = event.getX() - start.x;
                    float touchY = event.getY() - start.y;
                    float left = mCropLeft;
                    float top = mCropTop;
                    float right = mCropRight;
                    float bottom = mCropBottom;

                    // The window changes on both sides at once and keeps its centre. Dragging the
                    // top handle down by 10 shrinks the height by 20; dragging the bottom handle
                    // down by 10 grows it by 20.
                    if (fitOrientation == 0) {
                        if (activeHandle == LEFT) {
                            top = top + touchY;
                            bottom = bottom - touchY;
                        } else if (activeHandle == RIGHT) {
                            top = top - touchY;
                            bottom = bottom + touchY;
                        }
                    } else if (fitOrientation == 1) {
                        if (activeHandle == LEFT) {
                            left = left + touchX;
                            right = right - touchX;
                        } else if (activeHandle == RIGHT) {
                            left = left - touchX;
                            right = right + touchX;
                        }
                    }

                    // Reaching past the fit rect ends the gesture. Because mode is then NONE, the
                    // clamped values are never stored and the window keeps its last size.
                    if (left < fitLeft && fitOrientation == 1) {
                        left = fitLeft;
                        right = fitRight;
                        mode = NONE;
                    }

                    if (top < fitTop && fitOrientation == 0) {
                        top = fitTop;
                        bottom = fitBottom;
                        mode = NONE;
                    }

                    // A window under 250 px on either side also ends the gesture without storing
                    // the step.
                    int cropWindowLimit = 250;
                    if (right - left < cropWindowLimit
                            || bottom - top < cropWindowLimit) {
                        mode = NONE;
                    }

                    // Commits the window. If it became wider or taller than the displayed image,
                    // the image is zoomed about the view centre to match; e.g. a 600 px window
                    // over a 500 px image zooms by 1.2. When both sides exceed the image, the
                    // height ratio wins.
                    if (mode == RESIZE) {
                        mCropLeft = left;
                        mCropTop = top;
                        mCropRight = right;
                        mCropBottom = bottom;

                        float values[] = new float[9];
                        matrix.getValues(values);

                        Drawable d = getDrawable();

                        int origW = d.getIntrinsicWidth();
                        int origH = d.getIntrinsicHeight();
                        int bitmapWidth = (int) (origW * values[Matrix.MSCALE_X]);
                        int bitmapHeight = (int) (origH * values[Matrix.MSCALE_Y]);
                        float zoom = 1;

                        if (mCropRight - mCropLeft > bitmapWidth)
                            zoom = (mCropRight - mCropLeft) / (float) bitmapWidth;

                        if (mCropBottom - mCropTop > bitmapHeight)
                            zoom = (mCropBottom - mCropTop)
                                    / (float) bitmapHeight;

                        if (zoom != 1)
                            matrix.postScale(zoom, zoom, mViewWidth / 2f,
                                    mViewHeight / 2f);

                        invalidate();
                        start.set(event.getX(), event.getY());
                    }
                }
                break;
        }

        // Runs for every event type; on failure it has already put back the last valid scale.
        constrainMatrix(matrix);
        view.setImageMatrix(matrix);
        return true;
    }

    /**
     * Discards edits: reloads the photo at the rotation AppUtils reads from its file, resets the
     * crop colour to a plain white hairline, refits, and makes the fit both the gesture start and
     * constrainMatrix's fallback. It uses cropPaint, so it needs onLayout to have run first.
     */
    public void initCrop() {
        rotation = AppUtils.getExifRotation(mCropData.filePath);
        cropPaint.setColor(Color.WHITE);
        cropPaint.setStrokeWidth(0);
        mCropData.selectedIndex = -1;
        loadRotatedBitmap();
        fitImageToView();
        startMatrix.set(matrix);
        validMatrix.set(matrix);
    }

    /**
     * Turns the photo a further 90 degrees by asking AppUtils.loadBitmapRotated for a bitmap at
     * the new angle, then refits, which resets the zoom and the crop window. Only an exact 360
     * wraps back to 0. The reload steps match loadRotatedBitmap.
     */
    public void rotate() {
        rotation += 90;

        if(rotation == 360) {
            rotation = 0;
        }

        if (rotatedBitmap != null) {
            rotatedBitmap.recycle();
            rotatedBitmap = null;
        }

        rotatedBitmap = AppUtils.loadBitmapRotated(mCropData.filePath, 512, rotation);

        BitmapDrawable bmd = new BitmapDrawable(getResources(),
                rotatedBitmap);

        // Re-read from the new bitmap because every fit ratio depends on these values.
        mBitmapWidth = rotatedBitmap.getWidth();
        mBitmapHeight = rotatedBitmap.getHeight();

        setImageDrawable(bmd);
        postInvalidate();

        fitImageToView();
        startMatrix.set(matrix);
        validMatrix.set(matrix);
    }

    /**
     * Stores the view state in three forms: page-unit positions of the image and crop edges, crop
     * edges in bitmap pixels, and a frame-relative matrix. Each page position is a frame edge plus
     * the view offset from the fit rect divided by fitScale; e.g. frame left 100, fitLeft 40,
     * fitScale 2 and image left 20 give cropTop 90.
     */
    public void saveCropState() {
        float values[] = new float[9];
        matrix.getValues(values);

        float imageWidth = mBitmapWidth * values[Matrix.MSCALE_X];
        float imageHeight = mBitmapHeight * values[Matrix.MSCALE_Y];

        mCropData.cropTop = mFrameLeft + ((values[Matrix.MTRANS_X] - fitLeft) / fitScale);
        // the photo's top and bottom under the names the page (PageRenderer.drawCalendarPage) and the order's writer
        // (CalendarPage.writePage) read them: cropBottom the top, zoomLevel the bottom
        mCropData.cropBottom = mFrameTop + ((values[Matrix.MTRANS_Y] - fitTop) / fitScale);

        // Right and bottom edges are measured back from the frame's far edges. Because fitBottom -
        // fitTop equals the page height times fitScale, this gives the same page value as
        // measuring from the near edge.
        mCropData.zoomLevel = mFrameBottom + ((values[Matrix.MTRANS_Y] + imageHeight - fitBottom) / fitScale);
        mCropData.cropRight = mFrameRight + ((values[Matrix.MTRANS_X] + imageWidth - fitRight) / fitScale);

        // Crop window edges in page units, stored left, top, bottom and right in rotateX, rotateZ,
        // cropLeft and rotateY.
        mCropData.rotateX = mFrameLeft + ((mCropLeft - fitLeft) / fitScale);
        mCropData.rotateZ = mFrameTop + ((mCropTop - fitTop) / fitScale);

        mCropData.cropLeft = mFrameBottom - ((fitBottom - mCropBottom) / fitScale);
        mCropData.rotateY = mFrameRight - ((fitRight - mCropRight) / fitScale);

        // Crop edges in bitmap pixels, the reverse of onLayout's restore. panX and skewX are left
        // and top; panY and skewY are right and bottom, found by subtracting the image pixels
        // beyond the window from the bitmap size.
        mCropData.panX = (mCropLeft - values[Matrix.MTRANS_X]) / values[Matrix.MSCALE_X];
        mCropData.skewX = (mCropTop - values[Matrix.MTRANS_Y]) / values[Matrix.MSCALE_Y];

        mCropData.panY = mBitmapWidth - (imageWidth + values[Matrix.MTRANS_X] - mCropRight) / values[Matrix.MSCALE_X];
        mCropData.skewY = mBitmapHeight - (imageHeight + values[Matrix.MTRANS_Y] - mCropBottom) / values[Matrix.MSCALE_Y];

        Log.e("ImageTouchView", "Image Width =" + mBitmapWidth);
        Log.e("ImageTouchView", "Image Height =" + mBitmapHeight);

        Log.e("ImageTouchView", "mCropLeft=" + mCropData.panX);
        Log.e("ImageTouchView", "mCropTop=" + mCropData.skewX);
        Log.e("ImageTouchView", "mCropRight=" + mCropData.panY);
        Log.e("ImageTouchView", "mCropBottom=" + mCropData.skewY);

        Log.e("ImageTouchView", "mFrameLeft=" + mCropData.rotateX);
        Log.e("ImageTouchView", "mFrameTop=" + mCropData.rotateZ);
        Log.e("ImageTouchView", "mFrameRight=" + mCropData.rotateY);
        Log.e("ImageTouchView", "mFrameBottom=" + mCropData.cropLeft);

        Log.e("ImageTouchView", "mImageLeft=" + mCropData.cropTop);
        Log.e("ImageTouchView", "mImageTop=" + mCropData.cropBottom);
        Log.e("ImageTouchView", "mImageRight=" + mCropData.cropRight);
        Log.e("ImageTouchView", "mImageBottom=" + mCropData.zoomLevel);

        // Frame-relative matrix: the view offset from the fit rect, and the scale per page unit.
        // It stays valid even if the next layout computes a different fitScale.
        mCropData.exifRotation = rotation;
        values[Matrix.MTRANS_X] = (values[Matrix.MTRANS_X] - fitLeft) / fitScale;
        values[Matrix.MTRANS_Y] = (values[Matrix.MTRANS_Y] - fitTop) / fitScale;
        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_X] / fitScale;
        values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_Y] / fitScale;

        for (int i = 0; i < 9; i++) {
            mCropData.matrixValues[i] = values[i];
        }

        mCropData.flipped = true;
    }

    /**
     * Overrides View.getMatrix to return the image matrix field itself, so callers see and can
     * change the live state.
     */
    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    // Determine the space between the first two fingers
    public final float spacing(MotionEvent event) {
        // Uses pointers 0 and 1, so it is only called while two fingers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Same colour rule as onLayout. It needs cropPaint, so it works only after the first layout,
     * and it leaves mCropData.selectedIndex unchanged.
     */
    public void setCropColor(int index) {
        if(index == -1 || index == 100) {
            cropPaint.setColor(Color.WHITE);
            cropPaint.setStrokeWidth(0);
        } else {
            cropPaint.setColor(PhotoBookRegistry.palette[index]);
            cropPaint.setStrokeWidth(5);
        }

        invalidate();
    }

    /**
     * Steps 1.25x about the view centre only if the result stays at or below maxScale; e.g. scale
     * 1.8 with maxScale 2 is refused, because it would reach 2.25. In every case the current
     * matrix becomes the new gesture start and fallback.
     */
    public void zoomIn() {
        float values[] = new float[9];
        matrix.getValues(values);

        if (values[Matrix.MSCALE_X] * 1.25f <= maxScale) {
            setVisibility(View.INVISIBLE);

            // mViewWidth / 2 is integer division, so an odd view width puts the pivot half a pixel
            // left of centre.
            matrix.postScale((float) 1.25, (float) 1.25, mViewWidth / 2, mViewHeight / 2);
            constrainMatrix(matrix);
            setImageMatrix(matrix);

            setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(mContext, "더이상 확대할수 없습니다.", Toast.LENGTH_SHORT).show();
        }

        startMatrix.set(matrix);
        validMatrix.set(matrix);
    }

    /**
     * Steps 0.8x about the view centre and lets constrainMatrix decide. A result below mMinScaleX
     * or mMinScaleY is refused: the last valid scale comes back and a toast is shown. E.g. scale
     * 0.5 with minimum 0.45 would become 0.4 and is refused.
     */
    public void zoomOut() {
        boolean success = true;

        matrix.postScale((float) 0.8, (float) 0.8, mViewWidth / 2, mViewHeight / 2);

        success = constrainMatrix(matrix);
        if (!success) {
            Toast.makeText(mContext, "더이상 축소할수 없습니다.", Toast.LENGTH_SHORT).show();
            this.setVisibility(View.VISIBLE);
        }

        if (success) {
            this.setImageMatrix(matrix);
            startMatrix.set(matrix);
            validMatrix.set(matrix);
            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the displayed bitmap with one for the current rotation and updates mBitmapWidth and
     * mBitmapHeight. It leaves the matrix alone, so callers refit afterwards (initCrop) or leave
     * it to onLayout (setupCrop).
     */
    public void loadRotatedBitmap() {

        if (rotatedBitmap != null) {
            rotatedBitmap.recycle();
            rotatedBitmap = null;
        }

        rotatedBitmap = AppUtils.loadBitmapRotated(mCropData.filePath, 512, rotation);

        BitmapDrawable bmd = new BitmapDrawable(getResources(),
                rotatedBitmap);

        mBitmapWidth = rotatedBitmap.getWidth();
        mBitmapHeight = rotatedBitmap.getHeight();

        setImageDrawable(bmd);
    }

    /**
     * Checks a candidate matrix in place. A scale over twice maxScale or under the fit scale is
     * replaced by validMatrix's scale and reported as failure; otherwise the translation is
     * clamped so the image covers the fit rect where required. Either way the result is written
     * back and becomes validMatrix. With no drawable it returns false and changes nothing.
     */
    public final boolean constrainMatrix(Matrix matrix) {
        boolean success = false;
        float values[] = new float[9];
        matrix.getValues(values);

        float valueCopy[] = new float[9];
        validMatrix.getValues(valueCopy);

        Drawable d = getDrawable();
        if (d != null) {

            int origW = d.getIntrinsicWidth();
            int origH = d.getIntrinsicHeight();
            int bitmapWidth = (int) (origW * values[Matrix.MSCALE_X]);
            int bitmapHeight = (int) (origH * values[Matrix.MSCALE_Y]);

            if (values[Matrix.MSCALE_X] > maxScale * 2
                    || values[Matrix.MSCALE_Y] > maxScale * 2
                    || values[Matrix.MSCALE_X] < mMinScaleX
                    || values[Matrix.MSCALE_Y] < mMinScaleY) {
                values[Matrix.MSCALE_X] = valueCopy[Matrix.MSCALE_X];
                values[Matrix.MSCALE_Y] = valueCopy[Matrix.MSCALE_Y];

                // The old translation is restored as well, unless the restored scale equals the
                // minimum on either axis, in which case the new translation is kept.
                if (values[Matrix.MSCALE_X] != mMinScaleX
                        && values[Matrix.MSCALE_Y] != mMinScaleY) {
                    values[Matrix.MTRANS_X] = valueCopy[Matrix.MTRANS_X];
                    values[Matrix.MTRANS_Y] = valueCopy[Matrix.MTRANS_Y];
                }
            } else {
                success = true;

                // Mode 1 clamps both axes. Mode 0 clamps only the axis the fitted image spans:
                // horizontal for orientation 0, vertical for 1. E.g. fitLeft 40 and transX 60 move
                // transX to 40.
                if (mScaleMode == 1 || (mScaleMode == 0 && fitOrientation == 0)) {
                    if (values[Matrix.MTRANS_X] > fitLeft) {
                        values[Matrix.MTRANS_X] = fitLeft;
                    }
                    if (values[Matrix.MTRANS_X] + bitmapWidth < fitRight) {
                        values[Matrix.MTRANS_X] = fitRight - bitmapWidth;
                    }
                }

                if (mScaleMode == 1 || (mScaleMode == 0 && fitOrientation == 1)) {
                    if (values[Matrix.MTRANS_Y] > fitTop) {
                        values[Matrix.MTRANS_Y] = fitTop;
                    }
                    if (values[Matrix.MTRANS_Y] + bitmapHeight < fitBottom) {
                        values[Matrix.MTRANS_Y] = fitBottom - bitmapHeight;
                    }
                }

                // On mode 0's free axis, a window taller than the image is shrunk evenly to the
                // image's height; e.g. a 300 px window over a 260 px image loses 20 px on each
                // side.
                if (mScaleMode == 0 && fitOrientation == 0 && bitmapHeight < mCropBottom - mCropTop) {
                    float extra = ((mCropBottom - mCropTop) - bitmapHeight) / 2;
                    mCropBottom = mCropBottom - extra;
                    mCropTop = mCropTop + extra;
                }

                // If the image's top and bottom both lie above the window's, the image moves down
                // one pixel at a time until one of its edges reaches the window's; the next block
                // does the same upward.
                if (mScaleMode == 0 && fitOrientation == 0 && values[Matrix.MTRANS_Y] < mCropTop && values[Matrix.MTRANS_Y] + bitmapHeight < mCropBottom) {
                    while (values[Matrix.MTRANS_Y] < mCropTop && values[Matrix.MTRANS_Y] + bitmapHeight < mCropBottom) {
                        values[Matrix.MTRANS_Y] = values[Matrix.MTRANS_Y] + 1;
                    }
                }

                if (mScaleMode == 0 && fitOrientation == 0 && values[Matrix.MTRANS_Y] > mCropTop && values[Matrix.MTRANS_Y] + bitmapHeight > mCropBottom) {
                    while (values[Matrix.MTRANS_Y] > mCropTop && values[Matrix.MTRANS_Y] + bitmapHeight > mCropBottom) {
                        values[Matrix.MTRANS_Y] = values[Matrix.MTRANS_Y] - 1;
                    }
                }

                // Same adjustments horizontally, for width handles.
                if (mScaleMode == 0 && fitOrientation == 1 && bitmapWidth < mCropRight - mCropLeft) {
                    float extra = ((mCropRight - mCropLeft) - bitmapWidth) / 2;
                    mCropLeft = mCropLeft + extra;
                    mCropRight = mCropRight - extra;
                }

                if (mScaleMode == 0 && fitOrientation == 1 && values[Matrix.MTRANS_X] < mCropLeft && values[Matrix.MTRANS_X] + bitmapWidth < mCropRight) {
                    while (values[Matrix.MTRANS_X] < mCropLeft && values[Matrix.MTRANS_X] + bitmapWidth < mCropRight) {
                        values[Matrix.MTRANS_X] = values[Matrix.MTRANS_X] + 1;
                    }
                }

                if (mScaleMode == 0 && fitOrientation == 1 && values[Matrix.MTRANS_X] > mCropLeft && values[Matrix.MTRANS_X] + bitmapWidth > mCropRight) {
                    while (values[Matrix.MTRANS_X] > mCropLeft && values[Matrix.MTRANS_X] + bitmapWidth > mCropRight) {
                        values[Matrix.MTRANS_X] = values[Matrix.MTRANS_X] - 1;
                    }
                }
            }
        } else {
            return success;
        }

        matrix.setValues(values);
        validMatrix.set(matrix);

        return success;
    }

    /**
     * Resets matrix to the initial fit and recomputes mMinScaleX/Y, fitOrientation and the crop
     * window. Example: frame 400x300 and bitmap 800x400 give ratios 0.5 and 0.75. Mode 1 scales by
     * 0.75 to 600x300; mode 0 scales by 0.5 to 400x200 with orientation 0.
     */
    public void fitImageToView() {
        matrix.reset();

        float values[] = new float[9];
        matrix.getValues(values);

        if (mWidth / mBitmapWidth > mHeight / mBitmapHeight) {
            if(mScaleMode == 1) {
                values[Matrix.MSCALE_X] = mWidth / mBitmapWidth;
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
            } else {
                values[Matrix.MSCALE_X] = mHeight / mBitmapHeight;
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
                fitOrientation = 1;
            }

        } else {
            if(mScaleMode == 1) {
                values[Matrix.MSCALE_X] = mHeight / mBitmapHeight;
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
            } else {
                values[Matrix.MSCALE_X] = mWidth / mBitmapWidth;
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
                fitOrientation = 0;
            }
        }

        int bitmapWidth = (int) (mBitmapWidth * values[Matrix.MSCALE_X]);
        int bitmapHeight = (int) (mBitmapHeight * values[Matrix.MSCALE_Y]);
        mMinScaleX = values[Matrix.MSCALE_X];
        mMinScaleY = values[Matrix.MSCALE_Y];

        if(mScaleMode == 1) {
            mCropLeft = fitLeft;
            mCropRight = fitRight;
            mCropTop = fitTop;
            mCropBottom = fitBottom;
        } else {
            // In mode 0 the window starts as the displayed image, centred. These are integer sums
            // divided as integers, so an odd result loses half a pixel.
            mCropLeft = (mViewWidth - bitmapWidth) / 2;
            mCropRight = (mViewWidth + bitmapWidth) / 2;
            mCropTop = (mViewHeight - bitmapHeight) / 2;
            mCropBottom = (mViewHeight + bitmapHeight) / 2;
        }

        // Centring in the view also centres the image on the fit rect, since that rect is centred
        // too.
        values[Matrix.MTRANS_X] = ((mViewWidth - bitmapWidth) * .5f);
        values[Matrix.MTRANS_Y] = ((mViewHeight - bitmapHeight) * .5f);

        matrix.setValues(values);
        setImageMatrix(matrix);

        // validMatrix is not updated here. initCrop and rotate set it themselves, and onLayout
        // calls fitValidMatrix.
        startMatrix.set(matrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.setVisibility(View.INVISIBLE);

        // The left strip covers the full height; the other three start at mCropLeft so they do not
        // overlap it.
        canvas.drawRect(0, 0, mCropLeft, mViewHeight, shadePaint);
        canvas.drawRect(mCropLeft, 0, mViewWidth, mCropTop, shadePaint);
        canvas.drawRect(mCropLeft, mCropBottom, mViewWidth, mViewHeight, shadePaint);
        canvas.drawRect(mCropRight, mCropTop, mViewWidth, mCropBottom, shadePaint);

        // Draw the box. The box has a border around the crop window
        // to help users see the edges of the crop window.
        canvas.drawLine(mCropLeft, mCropTop, mCropRight, mCropTop, borderPaint);
        canvas.drawLine(mCropRight, mCropTop, mCropRight, mCropBottom,
                borderPaint);
        canvas.drawLine(mCropLeft, mCropTop, mCropLeft, mCropBottom,
                borderPaint);
        canvas.drawLine(mCropLeft, mCropBottom, mCropRight, mCropBottom,
                borderPaint);

        canvas.drawLine(mCropLeft + 1, mCropTop + 1, mCropRight - 1, mCropTop + 1,
                cropPaint);
        canvas.drawLine(mCropRight - 1, mCropTop + 1, mCropRight - 1, mCropBottom - 1,
                cropPaint);
        canvas.drawLine(mCropLeft + 1, mCropTop + 1, mCropLeft + 1, mCropBottom - 1,
                cropPaint);
        canvas.drawLine(mCropLeft + 1, mCropBottom - 1, mCropRight - 1, mCropBottom - 1,
                cropPaint);

        // Orientation 0 places handles at the middle of the top and bottom edges; orientation 1
        // places them at the middle of the left and right edges. Mode 1 draws none, so RESIZE
        // cannot start.
        if (mScaleMode == 0) {
            if (fitOrientation == 0) {
                leftHandleX = mCropLeft
                        + ((mCropRight - mCropLeft) / 2);

                rightHandleX = leftHandleX;

                topHandleY = mCropTop;

                bottomHandleY = mCropBottom;

                canvas.drawBitmap(circleBitmap, leftHandleX - handleRadius,
                        topHandleY - handleRadius, null);
                canvas.drawBitmap(circleBitmap,
                        (mCropLeft + ((mCropRight - mCropLeft) / 2))
                                - handleRadius, (mCropBottom)
                                - handleRadius, null);
            } else {
                topHandleY = mCropTop
                        + ((mCropBottom - mCropTop) / 2);

                bottomHandleY = topHandleY;

                leftHandleX = mCropLeft;
                rightHandleX = mCropRight;

                canvas.drawBitmap(circleBitmap, mCropLeft - handleRadius,
                        topHandleY - handleRadius, null);
                canvas.drawBitmap(circleBitmap, mCropRight - handleRadius,
                        (mCropTop + ((mCropBottom - mCropTop) / 2))
                                - handleRadius, null);
            }
        }

        this.setVisibility(View.VISIBLE);
    }

    /**
     * Computes the same initial fit as fitImageToView, but into validMatrix only, leaving matrix
     * and the drawn image unchanged. It still overwrites mMinScaleX/Y, fitOrientation and the crop
     * window.
     */
    public void fitValidMatrix() {
        validMatrix.reset();

        float values[] = new float[9];
        validMatrix.getValues(values);

        if (mWidth / mBitmapWidth > mHeight / mBitmapHeight) {
            if(mScaleMode == 1) {
                values[Matrix.MSCALE_X] = mWidth / mBitmapWidth;
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
            } else {
                values[Matrix.MSCALE_X] = mHeight / mBitmapHeight;
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
                fitOrientation = 1;
            }

        } else {
            if(mScaleMode == 1) {
                values[Matrix.MSCALE_X] = mHeight / mBitmapHeight;
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
            } else {
                values[Matrix.MSCALE_X] = mWidth / mBitmapWidth;
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
                fitOrientation = 0;
            }
        }

        int bitmapWidth = (int) (mBitmapWidth * values[Matrix.MSCALE_X]);
        int bitmapHeight = (int) (mBitmapHeight * values[Matrix.MSCALE_Y]);
        mMinScaleX = values[Matrix.MSCALE_X];
        mMinScaleY = values[Matrix.MSCALE_Y];

        if(mScaleMode == 1) {
            mCropLeft = fitLeft;
            mCropRight = fitRight;
            mCropTop = fitTop;
            mCropBottom = fitBottom;
        } else {
            mCropLeft = (mViewWidth - bitmapWidth) / 2;
            mCropRight = (mViewWidth + bitmapWidth) / 2;
            mCropTop = (mViewHeight - bitmapHeight) / 2;
            mCropBottom = (mViewHeight + bitmapHeight) / 2;
        }

        values[Matrix.MTRANS_X] = ((mViewWidth - bitmapWidth) * .5f);
        values[Matrix.MTRANS_Y] = ((mViewHeight - bitmapHeight) * .5f);

        validMatrix.setValues(values);
    }

    /**
     * Must come before layout: records the frame in page units, takes cropData and its rotation,
     * loads the bitmap and clears mLayoutDone so onLayout refits. frameWidth and frameHeight must
     * be nonzero, because onLayout divides the view size by them.
     */
    public void setupCrop(float frameLeft, float frameTop, float frameWidth, float frameHeight, PhotoEdit cropData) {
        mWidth = frameWidth;
        mHeight = frameHeight;

        mFrameLeft = frameLeft;
        mFrameRight = frameLeft + frameWidth;
        mFrameTop = frameTop;
        mFrameBottom = frameTop + frameHeight;

        rotation = cropData.exifRotation;

        mCropData = cropData;
        loadRotatedBitmap();

        mLayoutDone = false;
    }

    /**
     * Repeats only fitImageToView's orientation choice, without touching the matrix or the crop
     * window. In mode 1 it changes nothing.
     */
    public void updateFitOrientation() {
        if (mWidth / mBitmapWidth > mHeight / mBitmapHeight) {
            if(mScaleMode != 1) {
                fitOrientation = 1;
            }
        } else {
            if(mScaleMode != 1) {
                fitOrientation = 0;
            }
        }
    }

    /**
     * Turns gesture handling on or off; the constructor turns it on.
     */
    public void setTouch(boolean bActive) {
        if(bActive) {
            this.setOnTouchListener(this);
        } else {
            this.setOnTouchListener(null);
        }
    }
}
