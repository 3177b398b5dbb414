/*
 * Shows one photo in a case-editor cell and pans or zooms it once the editor has selected the
 * cell. onLayout converts pageBounds to pixels, and it fits the photo only on the first layout
 * after a new drawable, so later layouts keep the user's framing. For each gesture, savedMatrix
 * holds the state at the start. Every move rebuilds imageMatrix from savedMatrix, and clampMatrix
 * then keeps the photo covering the cell. A short tap with little movement calls
 * CydaVanEditActivity.selectCell, and moves do nothing unless isEditing is true.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.model.BookData;
import app.model.ImageItem;

import dragdrop.CydaVanDropTarget;
import dragdrop.CaseDragSource;

import fenralix.app.cydavan.CydaVanEditActivity;

/**
 * One photo cell of the case editor (CydaVanEditActivity). The photo is shown through
 * imageMatrix, covering the cell; one finger pans it, two fingers zoom it, and a tap selects the
 * cell. offsetX and offsetY hold the bitmap's pixel size; pageBounds is the cell's frame in page
 * units, from which the base and scaled bounds that SaveEditClickListener reads are derived.
 */
public class CydaVanImageCell extends ImageView implements CaseDragSource, CydaVanDropTarget, View.OnTouchListener {

    public Context context;
    public CydaVanDragController dragController;
    public ImageItem cellState;
    public BookData.BookFrame pageBounds;

    /**
     * The matrix shown; savedMatrix is the snapshot each move starts from, so a move applies the
     * total finger offset instead of adding up per-event steps.
     */
    public Matrix imageMatrix = new Matrix();
    public Matrix savedMatrix = new Matrix();

    /** Rotation of the photo in degrees. */
    public int sourceIndex;
    /** Pixel width and height of the photo bitmap. */
    public int offsetX;
    public int offsetY;

    /** The frame in page units. */
    public float baseLeft, baseTop, baseRight, baseBottom;
    /** Pixels per page unit, and the frame bounds in pixels. */
    public float scaledWidth = 1f;
    public float scaledLeft, scaledTop, scaledRight, scaledBottom;
    /** The cell's own bounds in pixels. */
    public float imageLeft, imageTop, imageRight, imageBottom;

    /**
     * Cleared by setImageDrawable, so the next onLayout fits the new photo exactly once.
     */
    public boolean layoutDone = false;
    public PointF downPoint = new PointF();
    public PointF midPoint = new PointF();
    /**
     * 0 idle, 1 one-finger pan, 2 two-finger zoom.
     */
    public int gestureMode = 0;
    /**
     * Finger distance when the second finger went down; the zoom factor is the current distance
     * divided by this.
     */
    public float startSpacing = 1f;
    /**
     * Set to 0 when a second finger lands, so a pinch never passes the 500 ms tap test in
     * ACTION_UP.
     */
    public long touchDownTime = 0;

    public CydaVanImageCell(Context context) {
        this(context, null);
    }

    public CydaVanImageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnTouchListener(this);
        // MATRIX scale type makes the ImageView draw through setImageMatrix; other scale types
        // would ignore imageMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    public void setDragController(CydaVanDragController dragController) {
        this.dragController = dragController;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        layoutDone = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With no size yet there is nothing to scale to, so the fit waits for a later layout.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // A zero-width frame would divide by zero, so the previous bounds are kept. Example: a
        // frame at x 10 with width 100 in a 500 px cell gives scaledWidth 5 and scaledLeft 50.
        if (pageBounds != null && pageBounds.width > 0) {
            baseLeft = pageBounds.posX;
            baseTop = pageBounds.posY;
            baseRight = baseLeft + pageBounds.width;
            baseBottom = baseTop + pageBounds.height;
            scaledWidth = getWidth() / pageBounds.width;
            scaledLeft = baseLeft * scaledWidth;
            scaledTop = baseTop * scaledWidth;
            scaledRight = baseRight * scaledWidth;
            scaledBottom = baseBottom * scaledWidth;
        }
        imageLeft = 0;
        imageTop = 0;
        imageRight = getWidth();
        imageBottom = getHeight();
        // Fitting only once keeps the user's pan and zoom across relayouts.
        if (!layoutDone) {
            fitImageToView();
            savedMatrix.set(imageMatrix);
            layoutDone = true;
        }
    }

    /** Scales the photo to cover the cell and centres it. */
    public void fitImageToView() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        // The larger ratio makes the photo cover the cell and crops one axis: a 1000×500 photo in
        // a 200×200 cell takes max(0.2, 0.4) = 0.4, becomes 400×200 and is shifted by (-100, 0).
        float scale = Math.max(getWidth() / dw, getHeight() / dh);
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        setImageMatrix(imageMatrix);
        savedMatrix.set(imageMatrix);
    }

    /** Keeps the photo covering the whole cell: no smaller than the cell, no gap at an edge. */
    public void clampMatrix(Matrix matrix) {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float[] v = new float[9];
        matrix.getValues(v);
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        // The same cover scale as fitImageToView; a smaller scale is raised back to it about the
        // cell centre.
        float minScale = Math.max(getWidth() / dw, getHeight() / dh);
        if (v[Matrix.MSCALE_X] < minScale) {
            float f = minScale / v[Matrix.MSCALE_X];
            matrix.postScale(f, f, getWidth() / 2f, getHeight() / 2f);
            matrix.getValues(v);
        }
        float w = dw * v[Matrix.MSCALE_X];
        float h = dh * v[Matrix.MSCALE_Y];
        // Translation is held between (cell size − scaled photo size) and 0, so no edge of the
        // cell is left uncovered: a 400 px wide photo in a 200 px cell allows tx from -200 to 0,
        // and a tx of 30 becomes 0.
        float tx = Math.min(0f, Math.max(getWidth() - w, v[Matrix.MTRANS_X]));
        float ty = Math.min(0f, Math.max(getHeight() - h, v[Matrix.MTRANS_Y]));
        matrix.postTranslate(tx - v[Matrix.MTRANS_X], ty - v[Matrix.MTRANS_Y]);
    }

    public float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK strips the pointer index, so a second finger's down and up match the POINTER
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(imageMatrix);
                downPoint.set(event.getX(), event.getY());
                gestureMode = 1;
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startSpacing = getFingerSpacing(event);
                // Below 10 px apart no zoom starts and the gesture stays a pan.
                if (startSpacing > 10f) {
                    savedMatrix.set(imageMatrix);
                    midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    gestureMode = 2;
                }
                touchDownTime = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves on an unselected cell change nothing but still return true, so the gesture
                // stays with this view.
                if (!isEditing()) {
                    break;
                }
                if (gestureMode == 1) {
                    imageMatrix.set(savedMatrix);
                    imageMatrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
                } else if (gestureMode == 2) {
                    float spacing = getFingerSpacing(event);
                    if (spacing > 10f) {
                        imageMatrix.set(savedMatrix);
                        // Fingers 100 px apart at the start and 150 px now give a scale of 1.5
                        // about midPoint.
                        float scale = spacing / startSpacing;
                        imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                clampMatrix(imageMatrix);
                setImageMatrix(imageMatrix);
                break;
            case MotionEvent.ACTION_UP:
                // Counts as a tap only within 500 ms and 20 px of the down point, and only when
                // the context is the editor.
                if (System.currentTimeMillis() - touchDownTime < 500
                        && Math.abs(event.getX() - downPoint.x) < 20 && Math.abs(event.getY() - downPoint.y) < 20
                        && context instanceof CydaVanEditActivity) {
                    ((CydaVanEditActivity) context).selectCell(this);
                }
                gestureMode = 0;
                // Snapshot so the next gesture starts from the current framing.
                savedMatrix.set(imageMatrix);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After one of two fingers lifts, the mode is 0, so the remaining finger moves
                // nothing until a new down.
                gestureMode = 0;
                savedMatrix.set(imageMatrix);
                break;
            default:
                return false;
        }
        return true;
    }

    /** True when this cell is the editor's selected cell. */
    public boolean isEditing() {
        // Reads the editor's selectedCell directly; with any other context this is false.
        return context instanceof CydaVanEditActivity && ((CydaVanEditActivity) context).selectedCell == this;
    }
}
