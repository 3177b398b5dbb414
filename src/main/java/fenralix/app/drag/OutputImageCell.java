/*
 * Draws one photo cell of an output page and handles taps on it. On the first layout after an
 * image change it builds an image matrix. That matrix comes either from the photo model's stored
 * values scaled by the page scale, or from scaling the drawable to cover the view and centring the
 * axis that overflows. Every draw composites the bitmap through that matrix with a mask shape
 * chosen from the model's rotation field, and frames it in a palette colour when cropIndex is set.
 * A short, still tap toggles this cell as the page fragment's selected cell and sets the selected
 * flag that OutputDragLayer checks. A long click only records the view's screen position in the
 * drag controller.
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

import app.galrilio.ui.PageImage;
import app.network.CouponTouchUtils;

import java.util.Objects;

import fenralix.app.R;
import fenralix.app.output.OutputBookPage;
import fenralix.app.output.OutputPageFragment;
import fenralix.app.photobook.PhotoBookRegistry;
import dragdrop.OutputDragView;
import dragdrop.OutputDropTarget;
import dragdrop.OutputDragSource;

public class OutputImageCell extends ImageView implements OutputDragSource,
        OutputDropTarget, View.OnTouchListener, View.OnLongClickListener {

    // Drag & Drop 기능 DragController 연결
    public OutputDragController dragController = null;

    /**
     * Applied both to the ImageView and to imageBitmap in onDraw. It is rebuilt by onLayout
     * whenever layoutDone is false.
     */
    public Matrix imageMatrix = new Matrix();
    public Matrix matrix = new Matrix();
    /**
     * Receives a copy of imageMatrix at the end of each layout pass.
     */
    public Matrix savedMatrix = new Matrix();
    public Context context;

    public PageImage photoModel;
    /**
     * Page-space rectangle of this cell. Its width divides the view width to give pageScale.
     */
    public OutputBookPage.ElementRect pageInfo;
    public float pageLeft, pageRight, pageTop, pageBottom;
    public float pageScale;
    /**
     * Makes onLayout compute the matrix once; the setImage overrides clear it so a new image is
     * fitted again.
     */
    public boolean layoutDone = false;
    /**
     * When set, touches are ignored and onDraw falls back to plain ImageView drawing with no mask
     * or frame.
     */
    public boolean locked = false;

    public PointF touchDownPoint = new PointF();
    public PointF touchDrawPoint = new PointF();
    /**
     * Set to 1 while this cell is the fragment's selected cell and to 0 otherwise; OutputDragLayer
     * reads it to block paging.
     */
    public int selected = 0;

    public OutputPageFragment pageFragment = null;

    /**
     * Chosen again on every unlocked draw from photoModel.rotation.
     */
    public int maskResId = R.drawable.mask_rect;
    public Bitmap maskBitmap = null;
    /**
     * Assigned only by setImageBitmap, and drawn directly in onDraw, so an unlocked cell needs its
     * bitmap set that way before drawing.
     */
    public Bitmap imageBitmap = null;
    public Paint maskPaint = new Paint();
    public Paint bitmapPaint = new Paint();

    /**
     * Frame geometry in pixels. The photo is inset by borderWidth, and the stroke is centred
     * borderInset in from the edge, so a 2-pixel stroke at inset 1 covers pixels 0 to 2.
     */
    public int borderWidth = 2;
    public int borderInset = 1;
    /**
     * Start time of the current touch, used to tell a tap (under 500 ms) from a long press.
     */
    public long touchDownTime = 0;

    public OutputImageCell(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        this.context = context;

        // The cell is its own touch listener; onTouch returns false for down and move, so the
        // view's own touch handling still sees those events.
        setOnTouchListener(this);
        // The MATRIX scale type makes setImageMatrix control placement instead of a built-in fit.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // After the first pass, relayouts keep the user's matrix instead of refitting.
        if (layoutDone)
            return;

        if (pageInfo != null) {
            pageLeft = pageInfo.left;
            pageRight = pageLeft + pageInfo.width;
            pageTop = pageInfo.top;
            pageBottom = pageTop + pageInfo.height;

            // Scale from page units to view pixels; for example, a 600-pixel view for a page width
            // of 300 gives 2. Without pageInfo it keeps its earlier value.
            pageScale = getWidth() / pageInfo.width;
        }

        // Stored placement: the nine saved values are copied, then post-scaled by pageScale so
        // they map into this view's pixels.
        if (photoModel != null && photoModel.flipped) {
            float[] mv = new float[9];
            for (int i = 0; i < 9; i++)
                mv[i] = photoModel.matrixValues[i];
            imageMatrix.setValues(mv);
            imageMatrix.postScale(pageScale, pageScale);
            setImageMatrix(imageMatrix);
        } else {
            // Otherwise the drawable is fitted, starting from the current matrix values.
            setImageMatrix(imageMatrix);
            float[] p = new float[9];
            imageMatrix.getValues(p);

            int dwidth = getWidth();
            int dheight = getHeight();
            Drawable mDrawable = getDrawable();
            if (mDrawable != null) {
                int dw = mDrawable.getIntrinsicWidth();
                int dh = mDrawable.getIntrinsicHeight();

                // Index 5 is MTRANS_Y, so both translations start at zero.
                p[Matrix.MTRANS_X] = p[5] = 0;

                // scale up
                float widthScale = 1;
                float heightScale = 1;
                widthScale = (float) dwidth / (float) dw;
                heightScale = (float) dheight / (float) dh;

                // Aspect-ratio test: if the image is relatively taller than the view, width
                // decides the scale and height overflows, otherwise height decides. For example, a
                // 200x100 view (ratio 0.5) and a 400x400 image (ratio 1) take the width branch
                // with scale 0.5, giving a 200x200 image.
                if (((float) dheight / (float) dwidth) < ((float) dh / (float) dw)) {
                    p[Matrix.MSCALE_X] = widthScale * 1;
                    p[Matrix.MSCALE_Y] = p[Matrix.MSCALE_X];
                } else {
                    p[Matrix.MSCALE_Y] = heightScale * 1;
                    p[Matrix.MSCALE_X] = p[Matrix.MSCALE_Y];
                }

                int dsw = (int) (dw * p[Matrix.MSCALE_X]);
                int dsh = (int) (dh * p[Matrix.MSCALE_Y]);

                // align center
                if (((float) dheight / (float) dwidth) < ((float) dh / (float) dw)) {
                    // Centres the overflowing axis. In the example above, y becomes 50 - 100 =
                    // -50, so equal parts are cut off at the top and bottom.
                    p[5] = (float) dheight / 2 - (float) dsh / 2;
                } else {
                    p[Matrix.MTRANS_X] = (float) dwidth / 2 - (float) dsw / 2;
                }
                imageMatrix.setValues(p);
                setImageMatrix(imageMatrix);

            }
        }

        // 현재 상태를 재설정한다.
        savedMatrix.set(imageMatrix);

        layoutDone = true;
    }

    @Override
    public boolean onLongClick(View v) {
        // The clicked view is cast to OutputDragSource, so this listener may only be attached to
        // views that implement it.
        OutputDragSource dropTarget = (OutputDragSource) v;

        OutputDragController dc = this.dragController;
        Objects.requireNonNull(dc);

        View dragView = v;

        if (dropTarget.isDropEnabled() == false) {
            return true;
        }

        // The anchor is recorded only when the source accepts drops, before any snapshot is
        // attempted.
        dc.dragAnchor = dragView;

        Bitmap b = null;
        try {
            dragView.clearFocus();
            dragView.setPressed(false);

            // Caching is switched on and the cache background forced transparent for the snapshot.
            // Both settings are put back only in the branch where capture succeeds.
            boolean willNotCache = dragView.willNotCacheDrawing();
            dragView.setWillNotCacheDrawing(false);

            // Reset the drawing cache background color to fully transparent
            // for the duration of this operation
            int color = dragView.getDrawingCacheBackgroundColor();
            dragView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

            // A cache drawn with a non-transparent background is discarded so the rebuilt one uses
            // the transparent colour.
            if (color != 0) {
                dragView.destroyDrawingCache();
            }

            dragView.buildDrawingCache();
            Bitmap cacheBitmap = dragView.getDrawingCache();
            if (cacheBitmap == null) {
                Log.e("DragController", "failed getViewBitmap(" + dragView
                        + ")", new RuntimeException());
            } else {
                // The cache is copied first, because destroyDrawingCache on the next line releases
                // the cached bitmap.
                b = Bitmap.createBitmap(cacheBitmap);
                dragView.destroyDrawingCache();
                dragView.setWillNotCacheDrawing(willNotCache);
                dragView.setDrawingCacheBackgroundColor(color);
            }
        } catch (OutOfMemoryError e) {
        }

        if (b != null) {
            int dragLocA[] = dc.screenLocation;

            // Writes the view's on-screen top-left into the controller's shared screenLocation
            // array, which is then copied into touchOffsetX and touchOffsetY.
            dragView.getLocationOnScreen(dragLocA);

            int dCoordinate[] = dragLocA;

            dc.touchOffsetX = dCoordinate[0];
            dc.touchOffsetY = dCoordinate[1];

            b.recycle();
        }

        // The long click is always consumed, including when drops are disabled.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent evntReg) {

        // A locked cell returns false so every event goes on to the view's normal handling.
        if (locked)
            return false;

        ImageView view = (ImageView) v;

        int event_type = evntReg.getAction();

        // Masking strips the pointer-index bits, so multi-touch actions still match their base
        // type.
        switch (event_type & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            CouponTouchUtils.logTouchCoordinates(evntReg,
                    new StringBuilder("ACTION_DOWN: x="), ",y=", "");
            touchDownPoint.set(evntReg.getX(), evntReg.getY());
            // Position and time are kept to judge, on release, whether the gesture was a tap.
            touchDownTime = System.currentTimeMillis();
            break;
        case MotionEvent.ACTION_UP:
            Log.e("", "OutputImageCell onTouch ACTION_UP: x=" + evntReg.getX()
                    + ",y=" + evntReg.getY());
            // Any long-click listener is removed once the finger lifts, and the same happens on
            // every move.
            this.setOnLongClickListener(null);

            // A press held 500 ms or longer is treated as a long press and changes no selection;
            // for example, a release after 600 ms does nothing here.
            if (System.currentTimeMillis() - touchDownTime >= 500) {
                // longclicked
            } else {
                float diffX = Math.abs(evntReg.getX() - touchDownPoint.x);
                float diffY = Math.abs(evntReg.getY() - touchDownPoint.y);
                // A tap must move less than 20 pixels on each axis and needs a page fragment. A
                // move of (15, 5) counts as a tap, while (25, 0) does not.
                if (diffX < 20.0f && diffY < 20.0f && pageFragment != null) {
                    // clicked
                    int clickedIndex = (Integer) view.getTag();
                    // clickedIndex mirrors the new selection: -1 when the already-selected cell is
                    // tapped again, otherwise this cell's index.
                    if (pageFragment.selectedCell != null) {
                        if (pageFragment.selectedCell.equals(this)) {
                            // 이미 선택되어 있던 셀
                            pageFragment.pageData.clickedIndex = -1;
                        } else {
                            // 다른 셀이 선택되어 있어 이것으로 바꿈.
                            pageFragment.pageData.clickedIndex = clickedIndex;
                        }
                    } else
                        pageFragment.pageData.clickedIndex = clickedIndex;

                    // The view at index 1 of each cell's parent FrameLayout is hidden for the old
                    // selection and shown for the new one, so at most one cell's sibling stays
                    // visible.
                    if (pageFragment.selectedCell != null) {
                        ((FrameLayout) pageFragment.selectedCell.getParent())
                                .getChildAt(1).setVisibility(View.GONE);
                        if (pageFragment.selectedCell.equals(this)) {
                            // 이미 선택되어 있던 셀
                            pageFragment.selectedCell.selected = 0;
                            pageFragment.selectedCell = null;
                        } else {
                            // 다른 셀이 선택되어 있어 이것으로 바꿈.
                            pageFragment.selectedCell.selected = 0;
                            pageFragment.selectedCell = this;

                            ((FrameLayout) this.getParent()).getChildAt(1)
                                    .setVisibility(View.VISIBLE);
                            ((FrameLayout) pageFragment.selectedCell
                                    .getParent()).getChildAt(1).setVisibility(
                                    View.VISIBLE);
                            pageFragment.selectedCell.selected = 1;
                        }
                    } else {
                        pageFragment.selectedCell = this;

                        ((FrameLayout) this.getParent()).getChildAt(1)
                                .setVisibility(View.VISIBLE);
                        ((FrameLayout) pageFragment.selectedCell.getParent())
                                .getChildAt(1).setVisibility(View.VISIBLE);
                        pageFragment.selectedCell.selected = 1;
                    }

                    Log.e("", "OutputImageCell onTouch mSelImageCell:"
                            + pageFragment.pageData.clickedIndex);
                }
            }
            // Returning true consumes the up, so the view's own onTouchEvent does not receive it.
            return true;
        case MotionEvent.ACTION_MOVE:
            Log.e("", "OutputImageCell onTouch ACTION_MOVE: x=" + evntReg.getX()
                    + ",y=" + evntReg.getY());
            this.setOnLongClickListener(null);
            break;
        }
        // Down and move return false so the ImageView's own handling continues.
        return false;
    }

    public void setDragController(OutputDragController dragger) {
        this.dragController = dragger;
    }

    @Override
    public void onDragVisibilityChanged(View rootView, boolean visibility) {
    }

    @Override
    public boolean isDropEnabled() {
        // Every cell accepts drops, which also lets onLongClick go on to record the drag position.
        return true;
    }

    @Override
    public void onDragEnter(OutputDragSource source, int x, int y, int xOffset,
            int yOffset, OutputDragView dragView, Object extraInfo) {
    }

    @Override
    public void onDragOver(OutputDragSource source, int x, int y, int xOffset,
            int yOffset, OutputDragView dragView, Object extraInfo) {
    }

    @Override
    public void onDragExit(OutputDragSource source, int x, int y, int xOffset,
            int yOffset, OutputDragView dragView, Object extraInfo) {
        // Leaving the cell resets its padding to zero.
        setPadding(0, 0, 0, 0);
    }

    @Override
    public boolean onDragDrop(OutputDragSource source, int x, int y, int xOffset,
            int yOffset, OutputDragView dragView, Object extraInfo) {
        // Every drop is reported as handled without changing the cell.
        return true;
    }

    @Override
    public void onDragEnd(OutputDragSource source, int x, int y, int xOffset,
            int yOffset, OutputDragView dragView, Object extraInfo) {
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    @Override
    public void destroyDrawingCache() {

        // Along with the view cache, both bitmap fields are recycled and cleared. imageBitmap must
        // therefore be supplied again through setImageBitmap before the next unlocked draw.
        super.destroyDrawingCache();
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        if (imageBitmap != null) {
            imageBitmap.recycle();
            imageBitmap = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Locked cells draw as a plain ImageView, without a mask, frame or offscreen bitmaps.
        if (locked) {
            super.onDraw(canvas);
            return;
        }

        // The rotation field selects the mask shape, and any value outside 0 to 5 falls back to
        // the rectangle; setMaskId writes this field.
        switch (photoModel.rotation) {
        case 0:
            maskResId = R.drawable.mask_rect;
            break;
        case 1:
            maskResId = R.drawable.mask_ellips;
            break;
        case 2:
            maskResId = R.drawable.mask_star;
            break;
        case 3:
            maskResId = R.drawable.mask_trangle;
            break;
        case 4:
            maskResId = R.drawable.mask_rect2;
            break;
        case 5:
            maskResId = R.drawable.mask_rect3;
            break;
        default:
            maskResId = R.drawable.mask_rect;
            break;
        }
        // The mask resource is stretched to the view size in a fresh bitmap, which then replaces
        // maskBitmap.
        maskBitmap = ((BitmapDrawable) getResources().getDrawable(maskResId))
                .getBitmap();
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Rect s1 = new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
        Rect d1 = new Rect(0, 0, getWidth(), getHeight());
        c.drawBitmap(maskBitmap, s1, d1, null);
        maskBitmap = b;

        // clear background
        Bitmap aa = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas superCanvas = new Canvas(aa);
        superCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        superCanvas.drawBitmap(imageBitmap, imageMatrix, null);

        superCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        bitmapPaint.setAlpha(255);

        // The scaled mask is recycled after compositing, so a new one is built on every draw.
        if (maskBitmap != null)
            maskBitmap.recycle();

        // With a crop index the layer is drawn inset by borderWidth on every side, for example 2
        // to 198 in a 200-pixel view. cropIndex must be a valid index into
        // PhotoBookRegistry.palette. Only the rectangle and ellipse masks get a stroke outline.
        if (photoModel.cropIndex > -1) {
            canvas.drawBitmap(aa, new Rect(0, 0, aa.getWidth(), aa.getHeight()),
                    new Rect(borderWidth, borderWidth, getWidth()
                            - borderWidth, getHeight() - borderWidth),
                    bitmapPaint);

            Paint bk1 = new Paint();

            Rect wall_rect = new Rect(borderInset, borderInset, getWidth()
                    - borderInset, getHeight() - borderInset);

            bk1.setStyle(Paint.Style.STROKE);
            bk1.setAntiAlias(true);
            bk1.setStrokeWidth(borderWidth);
            bk1.setColor(PhotoBookRegistry.palette[photoModel.cropIndex]);

            if (maskResId == R.drawable.mask_rect)
                canvas.drawRect(wall_rect, bk1);
            else if (maskResId == R.drawable.mask_ellips)
                canvas.drawOval(new RectF(wall_rect), bk1);
        } else {
            // Without a crop index the layer is drawn unscaled at the view's origin.
            canvas.drawBitmap(aa, 0, 0, bitmapPaint);
        }

        if (aa != null) {
            aa.recycle();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Clearing layoutDone makes the next layout refit the new image, and imageBitmap becomes
        // the source that onDraw composites.
        layoutDone = false;
        imageBitmap = bm;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // A new resource triggers a refit on the next layout but leaves imageBitmap unchanged.
        layoutDone = false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable triggers a refit on the next layout but leaves imageBitmap unchanged.
        layoutDone = false;
    }

    public void setMaskId(int maskId) {
        // The mask choice is stored in photoModel.rotation, which onDraw reads; photoModel must
        // already be set.
        photoModel.rotation = maskId;
    }

    public void setViewPager(ViewPager pager) {
    }

    public void setPageFragment(OutputPageFragment page) {
        pageFragment = page;
    }

}
