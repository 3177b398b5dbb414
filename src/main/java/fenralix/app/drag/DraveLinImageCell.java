/*
 * Shows one photo inside a page frame and lets the user tap to select it, pan or pinch-zoom it, or
 * hand it to the drag controller to move or resize it. onLayout works out the frame's source,
 * scaled and display rectangles, then either restores a saved matrix from pageState or fits the
 * image to the view. onTouch edits imageMatrix, clamps it with constrainMatrix and, when a finger
 * lifts, writes the matrix and the visible edges back through updatePageState. onDraw draws the
 * matrix-placed photo, lays displayBitmap over it and can add a border. pageState, pageFragment
 * and dragController are set from outside and are used without null checks in the touch and draw
 * paths.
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

import dragdrop.DraveLinDropTarget;
import dragdrop.DraveLinDragView;
import dragdrop.DraveLinDragSource;

import app.model.PlacedImage;

import fenralix.app.R;
import fenralix.app.dravelin.DraveLinPageFragment;
import fenralix.app.dravelin.PageXmlEditor;
import fenralix.app.photobook.PhotoBookRegistry;

import app.network.CouponTouchUtils;

public class DraveLinImageCell
extends ImageView
implements DraveLinDragSource, DraveLinDropTarget, View.OnTouchListener, View.OnLongClickListener {
    public Context context;
    /**
     * Frame rectangle in page units, copied from pageLayout in onLayout; srcRight and srcBottom
     * are left plus width and top plus height.
     */
    public float srcLeft;
    public float srcRight;

    public float srcBottom;
    public float srcTop;
    /**
     * Source rectangle multiplied by scale, so in view pixels.
     */
    public float scaledLeft;
    public float scaledRight;
    public float scaledBottom;
    public float scaledTop;
    /**
     * Visible edges in view pixels; they start equal to the scaled rectangle and are rebuilt from
     * pageState when a saved matrix is restored.
     */
    public float displayRight;
    public float displayLeft;
    public float displayBottom;
    public float displayTop;
    public int imageHeight;
    public int imageWidth;
    public boolean layoutDone = false;
    /** True while the drag controller resizes this cell's frame. */
    public boolean resizing = false;

    public PlacedImage pageState;
    public PageXmlEditor.ShapeFrame pageLayout;
    /**
     * View pixels per page unit, set once per layout pass; for example a 300 px wide view with a
     * frame 150 wide gives 2.
     */
    public float scale;
    /**
     * 1 while one finger pans, 2 while two fingers pinch, 0 after release.
     */
    public int gestureMode;
    public boolean drawDefault = false;
    /**
     * 1 marks the selected cell and enables pan and zoom in ACTION_MOVE; 2 makes ACTION_MOVE start
     * a controller drag instead.
     */
    public int touchAction = 0;
    public long touchDownTime = 0;
    public DragController dragController = null;
    public PointF downPoint = new PointF();
    public PointF midPoint = new PointF();

    public Matrix imageMatrix = new Matrix();
    /**
     * Matrix at the start of the current gesture; each move rebuilds imageMatrix from it, so
     * offsets are not added twice.
     */
    public Matrix savedMatrix = new Matrix();
    /**
     * Copy of the last result of constrainMatrix.
     */
    public Matrix fitMatrix = new Matrix();
    public int mode = 0;
    public float startSpacing = 1F;

    @Override
    public void onTargetSelected(View view, boolean selected) {
    }

    @Override
    public boolean acceptsDrop() {
        return true;
    }

    @Override
    public void onDragEntered(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragMoved(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragExited(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
    }

    @Override
    public boolean onDropAccepted(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
        return true;
    }

    @Override
    public void onDragEnded(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
        // Clears any padding on the cell once a drag over it finishes.
        setPadding(0, 0, 0, 0);
    }

    /**
     * Returns null and writes nothing when drawDefault is set. Otherwise it inverts the matrix
     * scale and translation, turning the display edges back into image pixel coordinates, and
     * stores them together with the raw matrix. onLayout reverses the same formulas. For example,
     * with m[0]=2, m[2]=-100 and displayLeft=0, cropRight becomes (0+100)/2=50, and 50*2-100 gives
     * back 0. The scale entries are divisors, so they must be nonzero.
     */
    public PlacedImage updatePageState() {
        if (this.drawDefault) return null;

        float[] mValues = new float[9];
        imageMatrix.getValues(mValues);
        float MATRIX_0_x_MW = imageWidth * mValues[0];
        float MATRIX_4_x_MH = imageHeight * mValues[4];

        // These four convert the translated image edges from view pixels to page units by removing
        // the scaled frame origin, dividing by scale and adding the source origin.
        pageState.offsetX = (mValues[2] - scaledLeft) / scale + srcLeft;	    //offsetX
        pageState.cropLeft = (mValues[5] - scaledTop) / scale + srcTop;		//cropLeft
        pageState.cropTop = (mValues[5] + MATRIX_4_x_MH - scaledBottom) / scale + srcBottom;				//cropTop
        pageState.offsetY = (mValues[2] + MATRIX_0_x_MW - scaledRight) / scale + srcRight;		//offsetY
        pageState.cropRight = (displayLeft - mValues[2]) / mValues[0];	//cropRight
        pageState.opacity = (displayTop - mValues[5]) / mValues[4];	//opacity
        pageState.cropWidth = imageWidth - (MATRIX_0_x_MW + mValues[2] - displayRight) / mValues[0];	//cropWidth
        pageState.brightness = imageHeight - (MATRIX_4_x_MH + mValues[5] - displayBottom) / mValues[4];	//brightness

        // locked tells the next onLayout to restore these nine values instead of refitting.
        pageState.mode = this.mode;
        for (int i = 0; i < 9; i++) {
            pageState.matrix[i] = mValues[i];
        }
        pageState.locked = true;
        return pageState;
    }

    /**
     * Returns the resize handle under the point: 1 left, 2 top, 3 right, 4 bottom, or 0 for none.
     */
    public int getResizeHandle(float x, float y) {
        // The four handle circles are tested top, right, bottom, left, and the first hit wins, so
        // on very small views where circles overlap, the earlier handle is chosen. The radius
        // dimension is truncated to whole pixels.
        int result = 0;
        int h = (int) this.context.getResources().getDimension(R.dimen.resizeRadius);
        float xCenter = (float) getWidth() / 2.0F;
        float yCenter = (float) getHeight() / 2.0F;
        float xDistance = x - xCenter; //distance between xCenter and x
        float yDistance = y - 0;//distance between topY and y
        // The test compares squared distances with a strict less-than. On a 200x100 view with
        // radius 20, the point (100,5) gives 0+25 < 400, so the top handle (2) is returned.
        if ((xDistance*xDistance + yDistance*yDistance) < (float) (h*h)) result = 2;
        else {
            xDistance = x - (float) getWidth(); // distance between getWidth() and x
            yDistance = y - yCenter; //distance between yCenter and y
            if ((xDistance*xDistance + yDistance*yDistance) < (float) (h*h)) result = 3;
            else {
                xDistance = x - xCenter; //distance between xCenter and x
                yDistance = y - (float) getHeight();//distance between getHeight() and y
                if ((xDistance*xDistance + yDistance*yDistance) < (float) (h*h)) result = 4;
                else {
                    xDistance = x - 0; //distance between left edge and x
                    yDistance = y - yCenter;//distance between yCenter and y
                    if ((xDistance*xDistance + yDistance*yDistance) < (float) (h*h)) result = 1;
                }
            }
        }
        return result;
    }

    /**
     * The cell is its own touch listener, and the MATRIX scale type makes imageMatrix decide where
     * the image is drawn.
     */
    public DraveLinImageCell(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        setOnTouchListener(this);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Sets left, top, right, and bottom point of "this" view.
        super.onLayout(changed, left, top, right, bottom);

        // Geometry is computed only once; the setImage overrides clear layoutDone so that a new
        // image is measured again.
        if (!layoutDone) {
            if (pageLayout != null) {
                srcLeft = pageLayout.left;
                srcTop = pageLayout.top;
                srcRight = srcLeft + pageLayout.width;
                srcBottom = srcTop + pageLayout.height;

                // For example, a frame at left 10 with width 150, in a view 300 px wide, gives
                // scale 2 and scaledLeft 20.
                scale = getWidth() / pageLayout.width;

                scaledLeft = srcLeft * scale;
                scaledTop = srcTop * scale;
                scaledRight = srcRight * scale;
                scaledBottom = srcBottom * scale;

                displayLeft = scaledLeft;
                displayTop = scaledTop;
                displayRight = scaledRight;
                displayBottom = scaledBottom;
            }

            // A locked state means a user placement was saved earlier; its matrix replaces the
            // fit, and its stored values rebuild the display edges.
            if (pageState != null && pageState.locked) {
                float[] mValues = new float[9];
                for (int i = 0; i < 9; i++) {
                    mValues[i] = pageState.matrix[i];
                }
                imageMatrix.setValues(mValues);
                setImageMatrix(imageMatrix);

                float MATRIX_0_x_MW = imageWidth * mValues[0];
                float MATRIX_4_x_MH = imageHeight *mValues[4];

                // This inverts the cropRight, opacity, cropWidth and brightness formulas in
                // updatePageState.
                displayLeft = pageState.cropRight * mValues[0] + mValues[2];
                displayTop = pageState.opacity * mValues[4] + mValues[5];
                displayRight = MATRIX_0_x_MW + mValues[2] - (imageWidth - pageState.cropWidth) * mValues[0];
                displayBottom = MATRIX_4_x_MH + mValues[5] - (imageHeight - pageState.brightness) * mValues[4];
            }
            else {
                // The matrix is applied before fitImageToView so the view uses it even when there
                // is no drawable and the fit returns early.
                setImageMatrix(imageMatrix);
                fitImageToView();
            }
            // This becomes the baseline for the first gesture.
            savedMatrix.set(imageMatrix);
            layoutDone = true;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // In default drawing mode the event is left unconsumed.
        if (this.drawDefault) return false;
        boolean result = false;
        ImageView view = (ImageView) v;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                //表示有一个手指按在屏幕上，即按下动作。设置第一个点坐标，然后设置拖动模式
                CouponTouchUtils.logTouchCoordinates(event, new StringBuilder("DraveLinImageCell onTouch ACTION_DOWN: x="), ",y=", "");

                // The gesture starts from the current matrix, and gestureMode 1 assumes a pan
                // until a second finger lands.
                savedMatrix.set(imageMatrix);
                downPoint.set(event.getX(), event.getY());
                gestureMode = 1;
                touchDownTime = System.currentTimeMillis();

                int resizeHandle = getResizeHandle(event.getX(), event.getY());

                // A press on a resize handle asks the controller for mode 2 (resize); anywhere
                // else gives mode 1.
                int dragMode = resizeHandle > 0 ? 2: 1;

                // The controller is told the touch offset, the active cell, the mode and the edge
                // now, because ACTION_MOVE with touchAction 2 starts the drag from these values.
                this.dragController.touchOffsetX = event.getX();
                this.dragController.touchOffsetY = event.getY();
                this.dragController.activeCell = this;
                this.dragController.dragMode = dragMode;
                this.dragController.resizeEdge = resizeHandle;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                //当触点离开屏幕，但是屏幕上还有触点(手指)
                Log.e("", "DraveLinImageCell onTouch ACTION_UP: x=" + event.getX() + ",y=" + event.getY());
                setOnLongClickListener(null);
                gestureMode = 0;
                // ACTION_POINTER_DOWN sets touchDownTime to 0, so releasing after a pinch gives a
                // huge press time and never counts as a tap.
                long pressTime = System.currentTimeMillis() - touchDownTime;
                // A tap is a release within 500 ms and within 20 px on each axis; for example,
                // down at (50,50) and up at (65,40) after 300 ms qualifies.
                if(pressTime < 500) {
                    if (Math.abs(event.getX() - downPoint.x) < 20 && Math.abs(event.getY() - downPoint.y) < 20)		//这里因为Android的按下事件里有一个轻微的抖动 所以当手指弹起的时候 模拟点击事件
                    {
                        if ( pageFragment != null) {

                            int mBook = pageFragment.pageData.mode;
                            // In page modes 2 and 3 a tap does not change the selection.
                            if(mBook == 02 || mBook == 03) {
                            }
                            else {
                                // Child 2 of each cell's parent FrameLayout is hidden when a cell
                                // loses selection and shown when it gains it.
                                if (pageFragment.selectedCell != null) {
                                    ((FrameLayout)pageFragment.selectedCell.getParent()).getChildAt(2).setVisibility(View.GONE);
                                    // Tapping the cell that is already selected clears the
                                    // selection and hides the control bar and the resize border.
                                    if (pageFragment.selectedCell.equals(DraveLinImageCell.this)) {
                                        pageFragment.selectedCell.touchAction = 0;
                                        pageFragment.selectedCell = null;
                                        pageFragment.controlBar.setVisibility(View.GONE);
                                        pageFragment.resizeBorderImage.setVisibility(View.GONE);
                                    }
                                    else {
                                        pageFragment.selectedCell.touchAction = 0;
                                        pageFragment.selectedCell = this;
                                        pageFragment.resizeBorderImage.setVisibility(View.GONE);
                                        ((FrameLayout) pageFragment.selectedCell.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
                                        ((FrameLayout) pageFragment.selectedCell.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
                                        pageFragment.updateControlBar();
                                        pageFragment.selectedCell.touchAction = 1;
                                    }
                                } else {
                                    pageFragment.selectedCell = this;
                                    ((FrameLayout) pageFragment.selectedCell.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
                                    ((FrameLayout) pageFragment.selectedCell.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
                                    pageFragment.updateControlBar();
                                    pageFragment.selectedCell.touchAction = 1;
                                }
                            }
                        }
                    }
                }
                // Every release, tap or not, saves the new baseline and stores the placement into
                // pageState.
                savedMatrix.set(imageMatrix);
                updatePageState();
                result = true;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("", "DraveLinImageCell onTouch ACTION_MOVE: x=" + event.getX() + ",y=" + event.getY());
                setOnLongClickListener(null);
                // Pan and zoom work only on a selected cell.
                if(touchAction == 1) {
                    if (gestureMode == 1) {
                        //表示是移动图片的事件
                        int width = v.getWidth();
                        int height = v.getHeight();
                        // Moves are applied only while the finger stays inside the view; outside
                        // it, the image keeps its last position.
                        int boundWidth = width;
                        int boundHeight = height;
                        // 限制图片在ImageView中，不能越界
                        if (!(event.getX() < 0
                                || event.getX() > boundWidth
                                || event.getY() < 0
                                || event.getY() > boundHeight)) {
                            imageMatrix.set(savedMatrix);        //和之前的结果叠加(移动距离累积用)
                            // The offset is measured from the ACTION_DOWN point, not from the
                            // previous move.
                            float left = event.getX() - downPoint.x;
                            float top = event.getY() - downPoint.y;
                            imageMatrix.postTranslate(left, top);	// create the transformation in the matrix of points
                        }
                    } else if (gestureMode == 2) {
                        //表示是缩放图片的事件
                        float newSpacing = getFingerSpacing(event);
                        // Spacing of 10 px or less is ignored.
                        if (newSpacing > 10f) {
                            imageMatrix.set(savedMatrix);
                            // This local scale shadows the frame scale field. A start spacing of
                            // 100 and a current spacing of 150 give a factor of 1.5 about
                            // midPoint.
                            float scale = newSpacing / startSpacing;
                            // 得到缩放倍数
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            //set the transformation in the matrix of points
                        }
                    }
                    result = true;
                }
                else if(touchAction == 2) {
                    // In drag mode this view is both the drag source and the drag info, and
                    // resizing records whether the press began on a handle.
                    DraveLinDragSource dragSource = (DraveLinDragSource) v;
                    pageFragment.resizeBorderImage.setVisibility(View.GONE);
                    resizing = dragController.dragMode == 2;
                    dragController.startDragFromView(v, dragSource, dragSource, 0);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                //表示有一个手指按在屏幕上（可能是第一次），第二个手指接触屏幕。设置第一个和第二个点坐标，设置缩放模式
                Log.e("", "DraveLinImageCell onTouch ACTION_POINTER_DOWN: x=" + event.getX() + ",y=" + event.getY());
                // Zoom mode starts only when the two fingers are more than 10 px apart; closer
                // fingers leave gestureMode unchanged.
                startSpacing = getFingerSpacing(event);
                if (startSpacing > 10f) {
                    savedMatrix.set(imageMatrix);
                    midPoint.set(
                            (event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2
                    );
                    gestureMode = 2;
                }
                touchDownTime = 0;
                result = true;
                break;
            default:
                result = false;
        }

        // The clamp runs after every event, including unhandled ones, so the view always shows a
        // constrained matrix.
        constrainMatrix(imageMatrix);

        // Apply the transformation matrix to the image view
        view.setImageMatrix(imageMatrix);
        return result;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Clearing layoutDone makes the next layout refit or restore geometry; the bitmap is kept
        // because onDraw draws it through imageMatrix.
        layoutDone = false;
        imageBitmap = bitmap;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        layoutDone = false;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        layoutDone = false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    /**
     * Keeps the image covering the view: it limits the translation so no edge pulls inward, then
     * raises the scale to fill the view if the image is smaller than the view. Without a drawable
     * the matrix is left as it is.
     */
    public void constrainMatrix(Matrix _matrix) {
        float[] m = new float[9];
        _matrix.getValues(m);

        float fm[] = new float[9];
        fitMatrix.getValues(fm);

        int dw = getWidth();
        int dh = getHeight();

        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        int iw = d.getIntrinsicWidth();
        int ih = d.getIntrinsicHeight();

        // Displayed image size in pixels at the current scale.
        int paddingWidth = (int) (m[ Matrix.MSCALE_X ] * iw) ;
        int paddingHeight = (int) (m[ Matrix.MSCALE_Y ] * ih) ;

        // The translation may go no lower than view size minus image size. For a 300 px view and a
        // 600 px wide image that range is -300 to 0, so -350 becomes -300.
        if (m[ Matrix.MTRANS_X ] < dw - paddingWidth)
            m[ Matrix.MTRANS_X ] = dw - paddingWidth;
        if (m[ Matrix.MTRANS_Y ] < dh - paddingHeight)
            m[ Matrix.MTRANS_Y ] = dh - paddingHeight;

        // This upper bound is applied last, so an image narrower than the view ends at translation
        // 0. These limits use the incoming scale, before any scale reset below.
        if (m[ Matrix.MTRANS_X ] > 0)
            m[ Matrix.MTRANS_X ] = 0;
        if (m[ Matrix.MTRANS_Y ] > 0)
            m[ Matrix.MTRANS_Y ] = 0;

        // For example, a 300x200 view with a 600x400 image at scale 0.4 shows 240x160, so the
        // scale becomes 300/600=0.5; the height, 200, then fills the view, and 0.5 is kept.
        if ((paddingWidth < dw || paddingHeight < dh)) {
            if(dw > dh){
                m[ Matrix.MSCALE_X ] = m[ Matrix.MSCALE_Y ] =
                        ((float) dw / iw);
                paddingHeight = (int) (ih * m[ Matrix.MSCALE_Y ]) ;
                if (paddingHeight < dh) {
                    m[ Matrix.MSCALE_Y ] = m[ Matrix.MSCALE_X ] = ((float)dh / ih);
                }
            }else{
                m[ Matrix.MSCALE_Y ] = m[ Matrix.MSCALE_X ] = ((float)dh / ih);
                paddingWidth = (int) (iw * m[ Matrix.MSCALE_X ]) ;
                if (paddingWidth < dw) {
                    m[ Matrix.MSCALE_X ] = m[ Matrix.MSCALE_Y ] =
                            ((float) dw / iw);
                }
            }
        }
        // The clamped matrix is also kept in fitMatrix.
        _matrix.setValues(m);
        fitMatrix.set(_matrix);
    }

    /**
     * Fills the view while keeping the aspect ratio and centers the overflowing side. A 300x200
     * view with a 400x400 image uses 300/400=0.75, which gives 300x300 shown and a vertical offset
     * of 100-150=-50. Only the scale and translation entries are overwritten.
     */
    public void fitImageToView() {
        // initial matrix values
        float m[] = new float[9];
        imageMatrix.getValues(m);

        // view width and height
        int dw = this.getWidth();
        int dh = this.getHeight();

        Drawable d = this.getDrawable();
        if (d == null) {
            return;
        }
        int iw = d.getIntrinsicWidth();// 获取当前图片的宽
        int ih = d.getIntrinsicHeight();// 获取当前图片的高

        // Translation is reset so that only the centering offset set below remains.
        m[Matrix.MTRANS_X] = 0;
        m[Matrix.MTRANS_Y] = 0;
        // scale x and scale y to fit the screen
        float viewRatio = (float)dh/(float)dw;
        float imageRatio = (float)ih/(float)iw;
        // A taller image than the view's shape is scaled by width, and its height spills over.
        if(viewRatio<imageRatio)// ih starts to overflow dh
        {
            m[Matrix.MSCALE_X] = ((float) dw /iw);
            m[Matrix.MSCALE_Y] = m[Matrix.MSCALE_X];
        } else
        // iw starts to overflow dw
        {
            m[Matrix.MSCALE_Y] = ((float) dh / ih);
            m[Matrix.MSCALE_X] = m[Matrix.MSCALE_Y];
        }

        int paddingWidth = (int) (iw * m[ Matrix.MSCALE_X ]) ;
        int paddingHeight = (int) (ih * m[ Matrix.MSCALE_Y ]) ;

        // The centering offset is negative on the overflowing axis, half the overflow.
        if(viewRatio < imageRatio)
            m[Matrix.MTRANS_Y] = dh/2f - paddingHeight/2f;
        else
            m[Matrix.MTRANS_X] = dw/2f - paddingWidth/2f;

        imageMatrix.setValues(m);

        // Apply the transformation matrix to the image view
        setImageMatrix(imageMatrix);
    }

    /**
     * 对两个手指间的距离进行计算.
     */
    public final float getFingerSpacing(MotionEvent event) {
        // Uses pointer indices 0 and 1, so the event must hold at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * This must be attached to every cell before
     * it is useful.
     */
    public void setDragController(DragController dragger)
    {
        dragController = dragger;
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press starts a controller drag with this view as both the source and the drag
        // info.
        DraveLinDragSource dragSource = (DraveLinDragSource) v;
        dragController.startDragFromView(v, dragSource, dragSource, 0);
        return true;
    }

    public int maskResource = R.drawable.mask_rect;
    public void setMaskId(int index){
        // pageState must already be set.
        pageState.index = index;
    }


    public DraveLinPageFragment pageFragment = null;
    public void setPageFragment(DraveLinPageFragment pageFragment) {
        this.pageFragment = pageFragment;
    }

    public void setViewPager(ViewPager pager) {
    }

    public Bitmap displayBitmap = null;
    public Bitmap imageBitmap = null;
    public Paint bitmapPaint = new Paint();
    public Paint alphaPaint = new Paint();
    public int strokeWidth = 2;
    public int borderInset = 1;

    @Override
    public void onDraw (Canvas canvas) {
        // Default mode uses the normal ImageView drawing.
        if(this.drawDefault) super.onDraw(canvas);
        else {
            // displayBitmap is stretched to the view size and replaced, so later draws copy it at
            // 1:1; both displayBitmap and imageBitmap must be set before the first draw.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas temp = new Canvas(bitmap);
            Rect rectSrc = new Rect(0, 0, displayBitmap.getWidth(), displayBitmap.getHeight());
            Rect rectDst = new Rect(0, 0, getWidth(), getHeight());
            temp.drawBitmap(displayBitmap, rectSrc, rectDst, null);
            displayBitmap = bitmap;

            // Drawing order: the photo through imageMatrix on a cleared bitmap, then displayBitmap
            // on top with bitmapPaint.
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            temp = new Canvas(bitmap);
            temp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            temp.drawBitmap(imageBitmap, imageMatrix, null);
            temp.drawBitmap(displayBitmap, 0, 0, bitmapPaint);

            alphaPaint.setAlpha(255);
            // A border color index of -1 or lower means no border, and the composite is drawn at
            // the origin unscaled.
            if(pageFragment.pageData.borderColorIndex > -1) {
                rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The composite is shrunk by strokeWidth on each side to leave room for the
                // outline; a 200x100 view with stroke 2 gives (2,2,198,98).
                rectDst = new Rect(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
                canvas.drawBitmap(bitmap, rectSrc, rectDst, alphaPaint);

                Paint _paint = new Paint();
                Rect rect = new Rect(borderInset, borderInset, getWidth() - borderInset, getHeight() - borderInset);
                _paint.setStyle(Paint.Style.STROKE);
                _paint.setAntiAlias(true);
                _paint.setStrokeWidth(strokeWidth);
                _paint.setColor(PhotoBookRegistry.paletteAlpha1[pageFragment.pageData.borderColorIndex]);

                // Only the rectangle and ellipse masks get an outline; any other mask draws none.
                if(maskResource == R.drawable.mask_rect){
                    canvas.drawRect(rect, _paint);
                } else if(maskResource==R.drawable.mask_ellips){
                    RectF rectf = new RectF(rect);
                    canvas.drawOval(rectf, _paint);
                }
            }
            else
                canvas.drawBitmap(bitmap, 0, 0, alphaPaint);
        }
    }
}
