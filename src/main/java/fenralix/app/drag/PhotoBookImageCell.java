/*
 * Draws and edits one photo cell of a photo book page. onLayout restores imageState's matrix when
 * the state is locked and otherwise fits the photo to cover the cell. onDraw combines photo and
 * mask in an offscreen bitmap and adds a coloured border while the cell is in a mode. Every down
 * records the cell and a move or resize mode in PhotoBookPageDragController. Mode 1 then pans and
 * zooms, mode 2 starts a controller drag, and updateImageState saves the framing at gesture ends.
 * toggleSelection keeps pageFragment.selectedCell, the bars and cellMode in step.
 */
package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.background.PhotoBookPageFragment;
import app.model.BookPage;
import app.model.PlacedImage;

import dragdrop.PhotoBookPageDropTarget;
import dragdrop.PhotoBookPageDragSource;

/**
 * One photo cell of a photo book page (app.background.PhotoBookPageFragment). The photo is drawn
 * through drawMatrix and cut to the mask bitmap (sourceBitmap, drawn with bitmapPaint, which the
 * page sets to DST_IN). A tap selects the cell; in cellMode 1 one finger pans and two fingers zoom
 * the photo; in cellMode 2 a move drags the cell's frame (dragMode 1) or resizes it from the
 * touched edge (dragMode 2) through PhotoBookPageDragController. Empty cells (passThrough) leave touches to
 * their click listener, which opens the photo picker.
 */
public class PhotoBookImageCell extends ImageView implements PhotoBookPageDropTarget, PhotoBookPageDragSource, View.OnTouchListener {

    public Context context;
    public PhotoBookPageDragController dragController;
    public PhotoBookPageFragment pageFragment;
    public ViewPager viewPager;
    public PlacedImage imageState;
    public BookPage.ImageFrame pageLayout;

    /**
     * drawMatrix is drawn; startMatrix is the snapshot each move rebuilds from, so a move applies
     * the total finger offset since the down.
     */
    public Matrix drawMatrix = new Matrix();
    public Matrix startMatrix = new Matrix();

    public int maskResId;
    public Bitmap maskBitmap;
    /** The mask shape the photo is cut to. */
    public Bitmap sourceBitmap;
    /** Paint of the mask pass (DST_IN, set by the page). */
    public Paint bitmapPaint = new Paint();
    /** Paint of the photo pass. */
    public Paint alphaPaint = new Paint();
    /**
     * Restyled on every draw while cellMode is non-zero.
     */
    public Paint borderPaint = new Paint();

    /**
     * With width 2 and inset 1 the centred stroke's outer edge lies on the view edge, so none of
     * it is cut off.
     */
    public int borderWidth = 2;
    public int borderInset = 1;
    public int imageWidth;
    public int imageHeight;
    /** Rotation of the photo in degrees. */
    public int sourceIndex;
    /** 0 none, 1 edit the photo (pan and zoom), 2 edit the frame (move and resize). */
    public int cellMode = 0;
    /** True for an empty cell: touches go to the click listener. */
    public boolean passThrough = false;
    /**
     * Cleared whenever a new bitmap or drawable is set, so the next layout positions it once.
     */
    public boolean layoutDone = false;
    /** True while PhotoBookPageDragController resizes this cell's frame. */
    public boolean resizing = false;

    public PointF downPoint = new PointF();
    public PointF midPoint = new PointF();
    public int gestureMode = 0;
    public float startSpacing = 1f;
    /**
     * Set to 0 when a second finger lands, so a pinch never passes the tap test.
     */
    public long touchDownTime = 0;

    public PhotoBookImageCell(Context context) {
        this(context, null);
    }

    public PhotoBookImageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnTouchListener(this);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDragController(PhotoBookPageDragController dragController) {
        this.dragController = dragController;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /** Index of the mask shape: 0 rectangle, 1 ellipse, ... (see PhotoBookPageFragment.rebuildPageLayout). */
    public void setMaskId(int maskId) {
        if (imageState != null) {
            // Only the index is stored and a redraw requested; sourceBitmap is not changed here.
            imageState.index = maskId;
        }
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        layoutDone = false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        layoutDone = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Empty cells are never positioned.
        if (!layoutDone && !passThrough && getWidth() > 0 && getHeight() > 0) {
            // A locked state, written by updateImageState, brings back the last saved framing
            // instead of refitting.
            if (imageState != null && imageState.locked) {
                drawMatrix.setValues(imageState.matrix);
                setImageMatrix(drawMatrix);
            } else {
                fitImageToView();
            }
            // Snapshot so the first gesture starts from the laid-out framing.
            startMatrix.set(drawMatrix);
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
        // The larger ratio covers the cell: a 600×900 photo in a 300×300 cell takes max(0.5, 0.33)
        // = 0.5, becomes 300×450 and is shifted up by 75.
        float scale = Math.max(getWidth() / dw, getHeight() / dh);
        drawMatrix.reset();
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        setImageMatrix(drawMatrix);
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
        // Zooming out below the cover scale is undone about the cell centre.
        float minScale = Math.max(getWidth() / dw, getHeight() / dh);
        if (v[Matrix.MSCALE_X] < minScale) {
            float f = minScale / v[Matrix.MSCALE_X];
            matrix.postScale(f, f, getWidth() / 2f, getHeight() / 2f);
            matrix.getValues(v);
        }
        float w = dw * v[Matrix.MSCALE_X];
        float h = dh * v[Matrix.MSCALE_Y];
        // Translation stays between (cell size − scaled photo size) and 0: a 450 px tall photo in
        // a 300 px cell allows ty from -150 to 0, so ty -200 becomes -150.
        float tx = Math.min(0f, Math.max(getWidth() - w, v[Matrix.MTRANS_X]));
        float ty = Math.min(0f, Math.max(getHeight() - h, v[Matrix.MTRANS_Y]));
        matrix.postTranslate(tx - v[Matrix.MTRANS_X], ty - v[Matrix.MTRANS_Y]);
    }

    /** Writes the current matrix, crop rectangle (in photo pixels) and rotation into imageState. */
    public void updateImageState() {
        if (imageState == null) {
            return;
        }
        float[] v = new float[9];
        drawMatrix.getValues(v);
        // A zero scale is replaced by 1 so the divisions cannot fail. The crop is the cell's
        // visible area in photo pixels: scale 2 and translation (-100, -40) in a 300×200 cell give
        // a crop from (50, 20) to (200, 120).
        float scale = v[Matrix.MSCALE_X] == 0f ? 1f : v[Matrix.MSCALE_X];
        // Each call stores a new array, so states saved earlier are not changed.
        imageState.matrix = v;
        imageState.cropLeft = -v[Matrix.MTRANS_X] / scale;
        imageState.cropTop = -v[Matrix.MTRANS_Y] / scale;
        imageState.cropRight = (getWidth() - v[Matrix.MTRANS_X]) / scale;
        imageState.cropBottom = (getHeight() - v[Matrix.MTRANS_Y]) / scale;
        imageState.rotation = sourceIndex;
        // Locking makes later layouts restore this matrix instead of refitting.
        imageState.locked = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Falls back to plain ImageView drawing for an empty cell, a missing mask, no size or no
        // drawable.
        if (passThrough || sourceBitmap == null || getWidth() == 0 || getHeight() == 0
                || getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        // A fresh layer per frame: the photo is drawn through drawMatrix, then the mask drawn with
        // DST_IN keeps photo pixels only where the mask is opaque; doing this on the screen canvas
        // would also cut whatever is already drawn beneath.
        Bitmap layer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layer);
        layerCanvas.save();
        layerCanvas.concat(drawMatrix);
        getDrawable().draw(layerCanvas);
        layerCanvas.restore();
        // The mask is stretched over the whole cell.
        layerCanvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, getWidth(), getHeight()), bitmapPaint);
        canvas.drawBitmap(layer, 0, 0, alphaPaint);
        // The layer serves this frame only and is recycled once copied to the screen.
        layer.recycle();
        if (cellMode != 0) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            // Blue in mode 1, yellow in mode 2.
            borderPaint.setColor(cellMode == 1 ? Color.parseColor("#ff00aaff") : Color.parseColor("#ffffcc00"));
            canvas.drawRect(borderInset, borderInset, getWidth() - borderInset, getHeight() - borderInset, borderPaint);
        }
    }

    /** 1 left, 2 top, 3 right, 4 bottom edge within a fifth of the cell, else 0. */
    public int getResizeHandle(float x, float y) {
        // Edges are tested in the order left, top, right, bottom, so a corner reports left or top.
        // In a 200×100 cell the margins are 40 and 20: (30, 10) gives 1 and (100, 90) gives 4.
        float mx = getWidth() / 5f;
        float my = getHeight() / 5f;
        if (x < mx) return 1;
        if (y < my) return 2;
        if (x > getWidth() - mx) return 3;
        if (y > getHeight() - my) return 4;
        return 0;
    }

    public float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the click listener of an empty cell handle the touch.
        if (passThrough) {
            return false;
        }
        boolean result = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startMatrix.set(drawMatrix);
                downPoint.set(event.getX(), event.getY());
                gestureMode = 1;
                touchDownTime = System.currentTimeMillis();
                // Every down, in any mode, makes this the controller's active cell; a touch on an
                // edge margin picks resize (dragMode 2), otherwise move.
                if (dragController != null) {
                    int handle = getResizeHandle(event.getX(), event.getY());
                    dragController.touchOffsetX = event.getX();
                    dragController.touchOffsetY = event.getY();
                    dragController.activeCell = this;
                    dragController.dragMode = handle > 0 ? 2 : 1;
                    dragController.handle = handle;
                }
                // While the cell is in a mode, the pager must not turn the page under the finger.
                if (viewPager != null && cellMode != 0) {
                    viewPager.requestDisallowInterceptTouchEvent(true);
                }
                result = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startSpacing = getFingerSpacing(event);
                // Below 10 px apart no zoom starts and the gesture stays a pan.
                if (startSpacing > 10f) {
                    startMatrix.set(drawMatrix);
                    midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    gestureMode = 2;
                }
                touchDownTime = 0;
                result = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Mode 1 rebuilds the photo matrix from the snapshot, clamps it and redraws.
                if (cellMode == 1) {
                    if (gestureMode == 1) {
                        drawMatrix.set(startMatrix);
                        drawMatrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
                    } else if (gestureMode == 2) {
                        float spacing = getFingerSpacing(event);
                        if (spacing > 10f) {
                            drawMatrix.set(startMatrix);
                            float scale = spacing / startSpacing;
                            drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                    }
                    clampMatrix(drawMatrix);
                    setImageMatrix(drawMatrix);
                    invalidate();
                    result = true;
                } else if (cellMode == 2 && dragController != null && !dragController.dragging
                        && (Math.abs(event.getX() - downPoint.x) > 10 || Math.abs(event.getY() - downPoint.y) > 10)) {
                    if (pageFragment != null) {
                        pageFragment.resizeBorderImage.setVisibility(View.GONE);
                    }
                    // resizing records whether the drag started on an edge.
                    resizing = dragController.dragMode == 2;
                    dragController.startDrag(this, this, imageState, 0);
                    result = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                gestureMode = 0;
                // A tap toggles the selection in any mode; otherwise mode 1 keeps the new framing
                // as the next start and saves it.
                if (System.currentTimeMillis() - touchDownTime < 500
                        && Math.abs(event.getX() - downPoint.x) < 20 && Math.abs(event.getY() - downPoint.y) < 20) {
                    toggleSelection();
                } else if (cellMode == 1) {
                    startMatrix.set(drawMatrix);
                    updateImageState();
                }
                result = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                gestureMode = 0;
                // Any lifted second finger saves the current framing, whatever the mode.
                startMatrix.set(drawMatrix);
                updateImageState();
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * A tap selects this cell for photo editing, or clears the selection when it is already
     * selected. Child 1 of the cell's frame is the selection layer.
     */
    public void toggleSelection() {
        if (pageFragment == null) {
            return;
        }
        PhotoBookImageCell selected = pageFragment.selectedCell;
        // The previous selection loses its selection layer and mode first, even when it is this
        // cell.
        if (selected != null) {
            ((FrameLayout) selected.getParent()).getChildAt(1).setVisibility(View.GONE);
            selected.cellMode = 0;
            selected.invalidate();
        }
        // Tapping the selected cell again clears the selection and hides both bars.
        if (selected == this) {
            pageFragment.selectedCell = null;
            pageFragment.controlBar.setVisibility(View.GONE);
            pageFragment.frameBar.setVisibility(View.GONE);
        } else {
            pageFragment.selectedCell = this;
            ((FrameLayout) getParent()).getChildAt(1).setVisibility(View.VISIBLE);
            pageFragment.controlBar.setVisibility(View.VISIBLE);
            pageFragment.frameBar.setVisibility(View.GONE);
            // A new selection always enters photo editing (mode 1) with the frame bar hidden.
            cellMode = 1;
            invalidate();
        }
        pageFragment.resizeBorderImage.setVisibility(View.GONE);
    }

    @Override
    public boolean isDragEnabled() {
        // Empty cells cannot be dragged.
        return !passThrough;
    }

    @Override
    public void onDropResult(View target, boolean success) {
    }

    @Override
    public boolean canDrop(PhotoBookPageDragSource source, int x, int y, int xOffset, int yOffset,
                           dragdrop.PhotoBookPageDragView dragView, Object dragInfo) {
        // Every cell accepts any drop.
        return true;
    }

    @Override
    public void resetPadding(PhotoBookPageDragSource source, int x, int y, int xOffset, int yOffset,
                             dragdrop.PhotoBookPageDragView dragView, Object dragInfo) {
        setPadding(0, 0, 0, 0);
    }
}
