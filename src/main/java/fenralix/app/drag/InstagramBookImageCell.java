/*
 * Shows one photo of a photo-book page inside a frame. The user can pan and pinch-zoom it, select
 * it with a tap, or hand it to an InstagramBookDragController for moving or resizing. Each touch
 * edits imageMatrix starting from savedMatrix, and constrainMatrix keeps the result covering the
 * view. On finger release, syncCellInfo turns the matrix into a page-space frame and an
 * image-space crop, stores them in cellInfo and marks it locked. The first layout after a new
 * image restores that locked matrix, or fits the image with fitImageToView when nothing is stored,
 * and onDraw composes the bitmap with a mask and an optional coloured outline.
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
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import book.PageData;
import dragdrop.DragView;
import dragdrop.DropTarget;
import dragdrop.InstagramBookDragSource;
import fenralix.app.R;
import fenralix.app.instagrambook.BookPage;
import fenralix.app.instagrambook.PhotoBookEditFragment;
import fenralix.app.photobook.PhotoBookRegistry;
import app.render.StoragePaths;
import app.network.CouponTouchUtils;

public class InstagramBookImageCell extends ImageView
        implements InstagramBookDragSource, DropTarget, View.OnTouchListener, View.OnLongClickListener {

    /**
     * Receives the grab offset, edge and mode on every down event, and runs the drag once
     * interactionMode is 2. It must be non-null before the first touch.
     */
    public InstagramBookDragController dragHandler = null;

    /**
     * Persistent record for this cell. When it is locked, onLayout rebuilds the matrix and visible
     * frame from it instead of refitting the image.
     */
    public PageData cellInfo;
    public Context context;
    public BookPage.ImageFrame pageInfo;

    /**
     * Matrix currently applied to the image.
     */
    public Matrix imageMatrix = new Matrix();
    /**
     * Value of imageMatrix at the start of a gesture. Each move is applied to this fixed baseline
     * rather than accumulating on the previous move.
     */
    public Matrix savedMatrix = new Matrix();
    /**
     * Holds the last matrix produced by constrainMatrix.
     */
    public Matrix fitMatrix = new Matrix();

    public int maskId = 0;
    public int origWidth;
    public int origHeight;

    /**
     * Takes one of the TOUCH_STATE constants: DOWN means a one-finger pan and ZOOM means a
     * two-finger pinch.
     */
    public int touchState = 0;
    static final int TOUCH_STATE_IDLE = 0;
    static final int TOUCH_STATE_DOWN = 1;
    static final int TOUCH_STATE_ZOOM = 2;
    public PointF downPoint = new PointF();
    public PointF midPoint = new PointF();
    public float startSpacing = 1f;
    public long downTime = 0L;

    /**
     * Frame edges in page coordinates, copied from pageInfo during layout.
     */
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float scale;
    /**
     * The same edges multiplied by scale, which puts them in view pixels.
     */
    public float scaledStartX;
    public float scaledStartY;
    public float scaledEndX;
    public float scaledEndY;
    /**
     * Visible frame in view pixels; syncCellInfo converts it into the crop rectangle in image
     * pixels.
     */
    public float viewLeft;
    public float viewTop;
    public float viewRight;
    public float viewBottom;
    /**
     * Cleared whenever a new image is set, so the next layout recomputes the frame and the matrix
     * once.
     */
    public boolean layoutDone = false;
    /** True while the drag controller resizes this cell's frame. */
    public boolean resizing = false;

    /**
     * When set, touches are ignored, syncCellInfo does nothing and onDraw falls back to plain
     * ImageView drawing.
     */
    public boolean plainMode = false;
    // 0: not selected, 1: selected (pan and zoom), 2: handed to the drag controller
    public int interactionMode = 0;
    public PhotoBookEditFragment pageFragment = null;
    public int maskResId = R.drawable.mask_rect;

    public InstagramBookImageCell(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        setOnTouchListener(this);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs once per image, so later layouts keep the matrix the user has built.
        if (!layoutDone) {
            // scale maps page units to view pixels. A view 300 wide over a frame 150 wide gives 2,
            // so a page x of 20 becomes 40.
            if (pageInfo != null) {
                // original size in document coordinates
                startX = pageInfo.x;
                startY = pageInfo.y;
                endX = startX + pageInfo.width;
                endY = startY + pageInfo.height;

                // convert to view size coordinates
                scale = InstagramBookImageCell.this.getWidth()
                        / pageInfo.width;

                // bounding box in view size coordinates
                scaledStartX = startX * scale;
                scaledEndX = endX * scale;
                scaledStartY = startY * scale;
                scaledEndY = endY * scale;

                viewLeft = scaledStartX;
                viewRight = scaledEndX;
                viewTop = scaledStartY;
                viewBottom = scaledEndY;
            }

            // A stored matrix restores the saved pan and zoom, and the visible frame is rebuilt
            // from the crop edges in image pixels. For example, cropLeft 10 at scale 2 with
            // translate -5 gives viewLeft 15.
            if (cellInfo != null && cellInfo.locked) {
                float[] matrixValues = new float[9];
                for (int i = 0; i < 9; i++) {
                    matrixValues[i] = cellInfo.matrixValues[i];
                }
                imageMatrix.setValues(matrixValues);
                setImageMatrix(imageMatrix);
                float scaledImageWidth = origWidth * matrixValues[Matrix.MSCALE_X];
                float scaledImageHeight = origHeight * matrixValues[Matrix.MSCALE_Y];

                viewLeft = cellInfo.cropLeft * matrixValues[Matrix.MSCALE_X]
                        + matrixValues[Matrix.MTRANS_X];
                viewRight = scaledImageWidth + matrixValues[Matrix.MTRANS_X]
                        - (origWidth - cellInfo.cropRight) * matrixValues[Matrix.MSCALE_X];
                viewTop = cellInfo.cropTop * matrixValues[Matrix.MSCALE_Y]
                        + matrixValues[Matrix.MTRANS_Y];
                viewBottom = scaledImageHeight + matrixValues[Matrix.MTRANS_Y]
                        - (origHeight - cellInfo.cropBottom) * matrixValues[Matrix.MSCALE_Y];
            } else {
                // Without a locked record, the image is centred and sized to cover the view.
                setImageMatrix(imageMatrix);
                fitImageToView();
            }
            // The baseline for the first gesture is the matrix that was just restored or fitted.
            savedMatrix.set(imageMatrix);
            layoutDone = true;
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        layoutDone = false;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        layoutDone = false;
        // The bitmap passed here is also kept as the mask that onDraw draws through imageMatrix.
        maskBitmap = bm;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        layoutDone = false;
    }

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        // Returning false leaves the event to the view's own touch handling; down events also
        // return false below.
        if (plainMode) {
            return false;
        }
        ImageView imageView = (ImageView) v;
        boolean handled = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                CouponTouchUtils.logTouchCoordinates(event,
                        new StringBuilder("InstagramBookImageCell onTouch ACTION_DOWN: x="), ",y=", "");
                savedMatrix.set(imageMatrix);
                downPoint.set(event.getX(), event.getY());
                touchState = TOUCH_STATE_DOWN;
                downTime = System.currentTimeMillis();
                // mode 2 when the touch starts on a resize anchor, else 1
                int dragMode = getTouchRegion(event.getX(), event.getY()) <= 0 ? 1 : 2;
                // The grab point, mode and edge go to the controller on every down, before it is
                // known whether the gesture turns into a drag.
                dragHandler.grabOffsetX = event.getX();
                dragHandler.grabOffsetY = event.getY();
                dragHandler.dragCell = this;
                dragHandler.dragMode = dragMode;
                dragHandler.resizeEdge = getTouchRegion(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                Log.e("", "InstagramBookImageCell onTouch ACTION_UP: x=" + event.getX() + ",y="
                        + event.getY());
                // Lifting any finger, including one of two during a pinch, ends the gesture. The
                // long-click listener is removed, the state returns to idle, and the matrix is
                // saved and synced.
                setOnLongClickListener(null);
                // A tap is a press shorter than 500 ms that moves less than 20 pixels on each
                // axis, on a page that is not read-only.
                touchState = TOUCH_STATE_IDLE;
                // check for selection
                if (System.currentTimeMillis() - downTime < 500
                        && Math.abs(event.getX() - downPoint.x) < 20
                        && Math.abs(event.getY() - downPoint.y) < 20
                        && pageFragment != null && !pageFragment.readOnly) {
                    // Taps on a cell showing the empty-image placeholder never change the
                    // selection; cellInfo.filePath must be non-null here.
                    if (!cellInfo.filePath.equals(StoragePaths.emptyImagePath)) {
                        // With nothing selected, the tap selects this cell, shows the second child
                        // of its parent frame and the control bar, and enables pan and zoom. A tap
                        // on the selected cell deselects it and hides every bar, and a tap on
                        // another cell moves the selection here.
                        if (pageFragment.selectedCell == null) {
                            pageFragment.selectedCell = this;
                            ((FrameLayout) pageFragment.selectedCell.getParent()).getChildAt(1)
                                    .setVisibility(View.VISIBLE);
                            pageFragment.controlBar.setVisibility(View.VISIBLE);
                            pageFragment.selectedCell.interactionMode = 1;
                        } else {
                            ((FrameLayout) pageFragment.selectedCell.getParent()).getChildAt(1)
                                    .setVisibility(View.GONE);
                            pageFragment.controlBar.setVisibility(View.GONE);
                            if (pageFragment.selectedCell.equals(this)) {
                                pageFragment.selectedCell.interactionMode = 0;
                                pageFragment.selectedCell = null;
                                pageFragment.controlBar.setVisibility(View.GONE);
                                pageFragment.frameBar.setVisibility(View.GONE);
                                pageFragment.resizeBorderImage.setVisibility(View.GONE);
                            } else {
                                pageFragment.selectedCell.interactionMode = 0;
                                pageFragment.selectedCell = this;
                                pageFragment.frameBar.setVisibility(View.GONE);
                                pageFragment.resizeBorderImage.setVisibility(View.GONE);
                                ((FrameLayout) pageFragment.selectedCell.getParent())
                                        .getChildAt(1).setVisibility(View.VISIBLE);
                                pageFragment.controlBar.setVisibility(View.VISIBLE);
                                pageFragment.selectedCell.interactionMode = 1;
                            }
                        }
                    }
                }
                // The saved matrix and cellInfo are refreshed on every release, whether or not it
                // was a tap.
                savedMatrix.set(imageMatrix);
                // update cellInfo and view frame
                syncCellInfo();
                handled = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.e("", "InstagramBookImageCell onTouch ACTION_POINTER_DOWN: x=" + event.getX() + ",y="
                        + event.getY());
                // Only fingers more than 10 pixels apart start a pinch. The spacing and midpoint
                // captured here are the reference for every following zoom move.
                startSpacing = pointerSpacing(event);
                if (startSpacing > 10f) {
                    savedMatrix.set(imageMatrix);
                    midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    touchState = TOUCH_STATE_ZOOM;
                }
                // Zeroing downTime makes the later release fail the 500 ms tap test, so a pinch
                // never toggles the selection.
                downTime = 0;
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("", "InstagramBookImageCell onTouch ACTION_MOVE: x="
                        + event.getX() + ",y=" + event.getY());
                setOnLongClickListener(null);
                if (interactionMode == 1) {
                    // Panning happens only while the cell is selected in mode 1, and only while
                    // the finger stays inside the view. Outside the view, the image keeps its last
                    // position.
                    if (touchState == TOUCH_STATE_DOWN) {
                        int viewWidth = v.getWidth();
                        int viewHeight = v.getHeight();
                        if (!(event.getX() < 0 || event.getX() > viewWidth ||
                                event.getY() < 0 || event.getY() > viewHeight)) {
                            // The offset from the down point is applied to the saved matrix, so
                            // the image follows the finger without drift.
                            imageMatrix.set(savedMatrix);
                            imageMatrix.postTranslate(event.getX() - downPoint.x,
                                    event.getY() - downPoint.y);
                        }
                    } else if (touchState == TOUCH_STATE_ZOOM) {
                        float tmpendSpacing = pointerSpacing(event);
                        if (tmpendSpacing > 10f) {
                            imageMatrix.set(savedMatrix);
                            // The zoom factor is the current spacing divided by the starting
                            // spacing, applied about the midpoint. Fingers that spread from 100 to
                            // 150 pixels give 1.5.
                            float scale = (tmpendSpacing / startSpacing);
                            imageMatrix.postScale(scale, scale,
                                    midPoint.x, midPoint.y);
                        }
                    }
                    handled = true;
                } else if (interactionMode == 2) {
                    // In mode 2, any move hands the cell to the drag controller, and resizing is
                    // set when the press began on an edge anchor.
                    InstagramBookDragSource source = (InstagramBookDragSource) v;
                    pageFragment.resizeBorderImage.setVisibility(View.GONE);
                    resizing = dragHandler.dragMode == 2;
                    dragHandler.startDrag(v, source, source, 0);
                }
                break;
        }
        // Every event, including the down, ends by pulling the matrix back into bounds and
        // applying it to the view.
        constrainMatrix(imageMatrix);
        imageView.setImageMatrix(imageMatrix);
        return handled;
    }

    /**
     * Returns null in plain mode; otherwise it returns the updated cellInfo, which must be
     * non-null.
     */
    public PageData syncCellInfo() {
        if (plainMode) {
            return null;
        }
        // The frame edges reverse the layout scaling: with startX 20, scale 2, scaledStartX 40 and
        // a translate of 30, frameLeft is 20 + (30 - 40) / 2 = 15. The crop edges divide the
        // visible frame's offset from the image origin by the image scale, which inverts the
        // locked branch of onLayout.
        float[] matrixValues = new float[9];
        imageMatrix.getValues(matrixValues);
        float scaledImageWidth = origWidth * matrixValues[Matrix.MSCALE_X];
        float scaledImageHeight = origHeight * matrixValues[Matrix.MSCALE_Y];
        // frameLeft, frameTop, frameRight, frameBottom in Page Coordinates
        cellInfo.frameLeft = startX
                + (matrixValues[Matrix.MTRANS_X] - scaledStartX) / scale;
        cellInfo.frameTop = startY
                + (matrixValues[Matrix.MTRANS_Y] - scaledStartY) / scale;
        cellInfo.frameBottom = endY + (matrixValues[Matrix.MTRANS_Y]
                + scaledImageHeight - scaledEndY) / scale;
        cellInfo.frameRight = endX + (matrixValues[Matrix.MTRANS_X]
                + scaledImageWidth - scaledEndX) / scale;
        // viewLeft, viewTop, viewRight, viewBottom in Image Coordinates
        cellInfo.cropLeft = (viewLeft - matrixValues[Matrix.MTRANS_X])
                / matrixValues[Matrix.MSCALE_X];
        cellInfo.cropTop = (viewTop - matrixValues[Matrix.MTRANS_Y])
                / matrixValues[Matrix.MSCALE_Y];
        cellInfo.cropRight = origWidth - (matrixValues[Matrix.MTRANS_X]
                + scaledImageWidth - viewRight)
                / matrixValues[Matrix.MSCALE_X];
        cellInfo.cropBottom = origHeight
                - (matrixValues[Matrix.MTRANS_Y]
                + scaledImageHeight - viewBottom)
                / matrixValues[Matrix.MSCALE_Y];
        // index is overwritten here with maskId, replacing any value written through setMaskId.
        cellInfo.index = maskId;
        for (int i = 0; i < 9; i++) {
            cellInfo.matrixValues[i] = matrixValues[i];
        }
        // Locking makes the next layout restore this matrix rather than refit the image.
        cellInfo.locked = true;
        return cellInfo;
    }

    // 1: left, 2: top, 3: right, 4: bottom anchor, 0: none
    public int getTouchRegion(float x, float y) {
        // Each anchor is a circle of resizeRadius around the midpoint of one view edge, tested in
        // the order top, right, bottom, left, and the first match wins where circles overlap. In a
        // 200 by 100 view with radius 20, a touch at (100, 5) lies 5 pixels from the top midpoint
        // and returns 2.
        int radius =
                (int) context.getResources().getDimension(R.dimen.resizeRadius);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        if ((x - centerX) * (x - centerX) + (y - 0) * (y - 0) < radius * radius) {
            return 2;
        } else if ((x - centerX * 2) * (x - centerX * 2) + (y - centerY)
                * (y - centerY) < radius * radius) {
            return 3;
        } else if ((x - centerX) * (x - centerX) + (y - centerY * 2)
                * (y - centerY * 2) < radius * radius) {
            return 4;
        } else if ((x - 0) * (x - 0) + (y - centerY) * (y - centerY) < radius
                * radius) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * bitmapPaint draws the source over the mask layer, and alphaPaint draws the finished layer
     * onto the canvas.
     */
    public Paint bitmapPaint = new Paint();
    public Paint alphaPaint = new Paint();
    public Bitmap sourceBitmap = null;
    public Bitmap maskBitmap = null;
    public int strokeWidth = 2;
    public int inset = 1;

    @Override
    public void onDraw(Canvas canvas) {
        if (plainMode) {
            super.onDraw(canvas);
            return;
        }
        // Outside plain mode, nothing at all is drawn until a source bitmap is set.
        if (sourceBitmap == null) {
            return;
        }
        // scale source bitmap to view size
        Bitmap scaledBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(scaledBitmap);
        // The source is redrawn at view size and replaces sourceBitmap, so later frames scale a
        // copy that is already view-sized.
        Rect sourceDimen = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Rect targetDimen = new Rect(0, 0, getWidth(), getHeight());
        c.drawBitmap(sourceBitmap, sourceDimen, targetDimen, null);
        sourceBitmap = scaledBitmap;
        // create a mask bitmap at view size
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas masker = new Canvas(result);
        // The cleared layer first receives the mask through imageMatrix, so the mask pans and
        // zooms with the image. The view-sized source is then drawn at the origin.
        masker.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // draw the mask bitmap
        masker.drawBitmap(maskBitmap, imageMatrix, null);
        // draw source bitmap onto 'masker'
        masker.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
        // draw fully opaque
        alphaPaint.setAlpha(255);
        // A colour index of -1 or below draws the layer at full size with no outline. Otherwise
        // the layer shrinks by strokeWidth on each side and gets a frame in the palette colour.
        if (pageFragment.pageData.colorIndex > -1) {
            canvas.drawBitmap(result,
                    new Rect(0, 0, result.getWidth(), result.getHeight()),
                    new Rect(strokeWidth, strokeWidth, getWidth() - strokeWidth,
                            getHeight() - strokeWidth), alphaPaint);
            // draw outline
            Paint strokePaint = new Paint();
            // With strokeWidth 2 and inset 1 in a 200 by 100 view, the layer fills (2, 2, 198,
            // 98). The stroke centred on (1, 1, 199, 99) covers the 2-pixel border left around it.
            Rect rect = new Rect(inset, inset, getWidth() - inset, getHeight()
                    - inset);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(PhotoBookRegistry.palette[pageFragment.pageData.colorIndex]);
            // Only the rectangle and ellipse masks get an outline; any other maskResId draws none.
            if (maskResId == R.drawable.mask_rect) {
                canvas.drawRect(rect, strokePaint);
            } else if (maskResId == R.drawable.mask_ellips) {
                canvas.drawOval(new RectF(rect), strokePaint);
            }
        } else {
            canvas.drawBitmap(result, 0, 0, alphaPaint);
        }
    }

    @Override
    public void onDragEntered(InstagramBookDragSource source, int x, int y, int xOffset,
                              int yOffset, DragView dragView, Object dragInfo) {
        // do nothing
    }

    @Override
    public boolean acceptsDrop() {
        // Every drop is accepted; the drop callbacks here only clear padding or report that the
        // drag ended.
        return true;
    }

    @Override
    public void onDragMoved(InstagramBookDragSource source, int x, int y, int xOffset,
                            int yOffset, DragView dragView, Object dragInfo) {
        // do nothing
    }

    @Override
    public void onDragExited(InstagramBookDragSource source, int x, int y, int xOffset,
                             int yOffset, DragView dragView, Object dragInfo) {
        // do nothing
    }

    @Override
    public void onDropAccepted(InstagramBookDragSource source, int x, int y, int xOffset,
                               int yOffset, DragView dragView, Object dragInfo) {
        this.setPadding(0, 0, 0, 0);
    }

    @Override
    public boolean onDragEnded(InstagramBookDragSource source, int x, int y, int xOffset,
                               int yOffset, DragView dragView, Object dragInfo) {
        return true;
    }

    @Override
    public void onTargetSelected(View v, boolean targeted) {
        // do nothing
    }

    @Override
    public boolean onLongClick(View v) {
        // Starts a drag with this view as both the source and the drag info, with action 0.
        InstagramBookDragSource source = (InstagramBookDragSource) v;
        dragHandler.startDrag(v, source, source, 0);
        return true;
    }

    /**
     * Distance between the first two pointers, for example 50 for pointers at (0, 0) and (30, 40).
     * The event must carry at least two pointers.
     */
    public final float pointerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    public void setDragController(InstagramBookDragController controller) {
        dragHandler = controller;
    }

    public void setPageFragment(PhotoBookEditFragment fragment) {
        this.pageFragment = fragment;
    }

    public void setViewPager(ViewPager pager) {
        // not used
    }

    public void setMaskId(int id) {
        // Writes the record directly and leaves the maskId field unchanged.
        cellInfo.index = id;
    }

    /**
     * The translation is clamped first, so a 400-pixel-wide scaled image in a 300-pixel view may
     * only shift between -100 and 0. When the image is narrower than the view, the left bound
     * gives a positive offset and the right bound then resets it to 0.
     */
    public void constrainMatrix(Matrix m) {
        float mValues[] = new float[9];
        m.getValues(mValues);
        float fValues[] = new float[9];
        fitMatrix.getValues(fValues);

        int viewWidth = InstagramBookImageCell.this.getWidth();
        int viewHeight = InstagramBookImageCell.this.getHeight();

        // Without a drawable, the matrix is left unchanged.
        Drawable d = InstagramBookImageCell.this.getDrawable();
        if (d == null) {
            return;
        }

        int origW = d.getIntrinsicWidth();
        int origH = d.getIntrinsicHeight();

        int scaledImageWidth = (int) (origW * mValues[Matrix.MSCALE_X]);
        int scaledImageHeight = (int) (origH * mValues[Matrix.MSCALE_Y]);

        // Left bound
        if (mValues[Matrix.MTRANS_X] < (viewWidth - scaledImageWidth)) {
            mValues[Matrix.MTRANS_X] = viewWidth - scaledImageWidth;
        }
        // Top bound
        if (mValues[Matrix.MTRANS_Y] < (viewHeight - scaledImageHeight)) {
            mValues[Matrix.MTRANS_Y] = viewHeight - scaledImageHeight;
        }
        // Right bound
        if (mValues[Matrix.MTRANS_X] > 0) {
            mValues[Matrix.MTRANS_X] = 0;
        }
        // Bottom bound
        if (mValues[Matrix.MTRANS_Y] > 0) {
            mValues[Matrix.MTRANS_Y] = 0;
        }

        // Don't let the image scale too small, it doesn't fill the view
        // anymore
        if (scaledImageWidth < viewWidth || scaledImageHeight < viewHeight) {
            // If either scaled side falls short of the view, the scale is reset uniformly to cover
            // it, starting from the longer view side. A 300 by 200 view with a 100 by 100 image
            // first gets scale 3, which already gives a height of 300, so that scale stays.
            if (viewWidth > viewHeight) {
                // Landscape mode
                // Determine X first then Y
                mValues[Matrix.MSCALE_X] = viewWidth * 1.0f / (float) origW;
                mValues[Matrix.MSCALE_Y] = mValues[Matrix.MSCALE_X];
                int h = (int) (mValues[Matrix.MSCALE_Y] * origH);
                if (h < viewHeight) {
                    mValues[Matrix.MSCALE_Y] = viewHeight * 1.0f / (float) origH;
                    mValues[Matrix.MSCALE_X] = mValues[Matrix.MSCALE_Y];
                }
            } else {
                // Portrait
                // Determine Y first then X
                mValues[Matrix.MSCALE_Y] = viewHeight * 1.0f / origH;
                mValues[Matrix.MSCALE_X] = mValues[Matrix.MSCALE_Y];
                int w = (int) (mValues[Matrix.MSCALE_X] * origW);
                if (w < viewWidth) {
                    mValues[Matrix.MSCALE_X] = viewWidth * 1.0f / origW;
                    mValues[Matrix.MSCALE_Y] = mValues[Matrix.MSCALE_X];
                }
            }
        }
        // Only translation and scale entries are changed; every other entry keeps its value.
        m.setValues(mValues);
        // save recommended fit matrix
        fitMatrix.set(m);
    }

    /**
     * Scales the image uniformly to cover the view and centres the axis that overflows, discarding
     * any earlier pan.
     */
    public void fitImageToView() {
        float mValues[] = new float[9];
        imageMatrix.getValues(mValues);
        int vw = InstagramBookImageCell.this.getWidth();
        int vh = InstagramBookImageCell.this.getHeight();

        Drawable d = InstagramBookImageCell.this.getDrawable();
        if (d == null) {
            return;
        }
        int imgW = d.getIntrinsicWidth();
        int imgH = d.getIntrinsicHeight();

        mValues[Matrix.MTRANS_X] = 0f;
        mValues[Matrix.MTRANS_Y] = 0f;

        // An image that is relatively taller than the view is fitted to the width: a 300 by 200
        // view with a 100 by 200 image gets scale 3, size 300 by 600 and translate y of 100 - 300
        // = -200. Otherwise the height is fitted and x is centred instead.
        if (vh / (float) vw < imgH / (float) imgW) {
            // fit the width
            mValues[Matrix.MSCALE_X] = 1.0f * vw / imgW;
            mValues[Matrix.MSCALE_Y] = mValues[Matrix.MSCALE_X];
        } else {
            // fit the height
            mValues[Matrix.MSCALE_Y] = 1.0f * vh / imgH;
            mValues[Matrix.MSCALE_X] = mValues[Matrix.MSCALE_Y];
        }
        int w = (int) (imgW * mValues[Matrix.MSCALE_X]);
        int h = (int) (imgH * mValues[Matrix.MSCALE_Y]);
        if (vh / (float) vw < imgH / (float) imgW) {
            // center vertically
            mValues[Matrix.MTRANS_Y] = vh / 2f - h / 2f;
        } else {
            // center horizontally
            mValues[Matrix.MTRANS_X] = vw / 2f - w / 2f;
        }
        imageMatrix.setValues(mValues);
        setImageMatrix(imageMatrix);
    }
}
