/*
 * An ImageView that shows a photo on a photo-book page, clipped to a template mask shape, and
 * writes its pan and zoom back into a PlacedImage model. On the first layout after an image is
 * set, onLayout builds imageMatrix in one of three ways: it restores a locked model's saved
 * matrix, fits the image to cover the view and centers it, or, for a flipped model, moves it to a
 * target offset, animated over several Handler ticks when the model is mirrored. onDraw draws
 * imageBitmap through imageMatrix into an offscreen bitmap, cuts it with a stretched mask using
 * maskPaint, and may add a colored border. Taps toggle a single selection held in the owning
 * PhotoBookPageFragment, and a long press snapshots the view for the drag controller. For the mask
 * to cut the image, initPaints has to have run, and imageBitmap has to have been set through
 * setImageBitmap.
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
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.model.PlacedImage;
import app.network.CouponTouchUtils;

import java.util.Objects;

import fenralix.app.R;
import fenralix.app.newphotobook.PhotoBookPage;
import fenralix.app.newphotobook.PhotoBookPageFragment;
import fenralix.app.photobook.PhotoBookRegistry;

import dragdrop.NewPhotoBookDragView;
import dragdrop.NewPhotoBookDragSource;
import dragdrop.NewPhotoBookDropTarget;

public class NewPhotoBookImageCell extends ImageView implements NewPhotoBookDragSource, NewPhotoBookDropTarget, View.OnTouchListener, View.OnLongClickListener {
    public Context context;
    /**
     * Null until setDragController is called; onLongClick fails in requireNonNull if it is still
     * unset.
     */
    public PhotoDragController dragController = null;
    /**
     * Gives the mask shape (index), border color (order), lock, flip and mirror flags, and the
     * stored matrix. onDraw and updatePageState use it without a null check.
     */
    public PlacedImage pageModel;
    /**
     * Frame position and size in page units; onLayout derives the page bounds and pageScale from
     * it.
     */
    public PhotoBookPage.ImageFrame pageLayout;
    public float pageLeft, pageTop, pageRight, pageBottom;
    public int extraWidth, paddingY;
    /**
     * pageScale is view width over frame width, and the scaled bounds are the page bounds in view
     * pixels. Example: frame width 200 in a 400px view gives pageScale 2, and posX 10 gives
     * scaledLeft 20.
     */
    public float pageScale, scaledLeft, scaledTop, scaledRight, scaledBottom;
    /**
     * imageMatrix is the live transform, used both by the ImageView and by onDraw's offscreen
     * drawing; savedMatrix holds a snapshot taken after each layout or animation tick.
     */
    public Matrix imageMatrix = new Matrix(), savedMatrix = new Matrix();
    /**
     * Makes onLayout compute the matrix once per image; each setImage override clears it so the
     * next layout refits.
     */
    public boolean layoutDone;
    /**
     * Only the flipped branch of onLayout assigns it, and animHandler changes it in place, so the
     * animation needs that branch to have run first.
     */
    public float[] matrixValues;
    /**
     * When true, the stock ImageView drawing is used and onTouch passes every event through.
     */
    public boolean useDefaultDraw;
    public PointF touchDownPoint;
    /**
     * Holds one of the SELECTED_STATE constants and is written by the tap logic in onTouch.
     */
    public int selectedState;
    public PhotoBookPageFragment pageFragment;

    /**
     * Defaults to the rectangle mask; onDraw reassigns it on every frame from pageModel.index.
     */
    public int maskResId;
    /**
     * 貼り付けるフォトブックのテンプレートなマスク画像
     */
    public Bitmap maskBitmap;
    /**
     * 貼り付ける画像
     */
    public Bitmap imageBitmap;
    /**
     * Gets the DST_IN mode in initPaints, so only after that call does it keep the photo where the
     * mask is opaque.
     */
    public Paint maskPaint;
    public Paint bitmapPaint;
    /**
     * Stroke width of the border and also how far the image is inset from each edge when a border
     * is drawn.
     */
    public int borderWidth;
    public int borderInset;
    /**
     * Number of animation ticks; at 100 ms per tick the slide lasts about one second.
     */
    public int animSteps;
    /**
     * Per-tick distance; the translation at tick n is target plus (animSteps - n) times this step.
     */
    public float stepX, stepY;
    public float targetX, targetY;
    public int animStep;
    public Handler animHandler;
    public long touchDownTime;

    /**
     * Sets the defaults and registers the view as its own touch listener. MATRIX scale type is
     * required so setImageMatrix actually positions the drawable.
     */
    public NewPhotoBookImageCell(Context context, AttributeSet xmlAttrs) {
        super(context, xmlAttrs, 0);
        touchDownPoint = new PointF();
        layoutDone = false;
        useDefaultDraw = false;
        selectedState = SELECTED_STATE.NORMAL;
        pageFragment = null;
        maskResId = R.drawable.mask_rect;
        maskBitmap = null;
        imageBitmap = null;
        maskPaint = new Paint();
        bitmapPaint = new Paint();
        borderWidth = 2;
        borderInset = 1;
        animSteps = 10;
        animStep = 0;
        // Each message advances one tick and rewrites only the translation terms, so the final
        // tick lands exactly on the target. Example: targetX -50 and stepX 3 give -23 after tick 1
        // and -50 after tick 10. Every tick copies the matrix into the model.
        this.animHandler = new Handler() {
            public void handleMessage(Message msg) {
                animStep++;
                matrixValues[2] = targetX + (animSteps - animStep) * stepX;
                matrixValues[5] = targetY + (animSteps - animStep) * stepY;
                imageMatrix.setValues(matrixValues);
                NewPhotoBookImageCell.this.setImageMatrix(imageMatrix);
                savedMatrix.set(imageMatrix);
                for (int i = 0; i < 9; i++) {
                    pageModel.matrix[i] =  matrixValues[i];
                }
                // Reschedules itself every 100 ms until the last tick, then converts the final
                // translation to page coordinates.
                if (animStep < animSteps) {
                    animHandler.sendEmptyMessageDelayed(0, 100);
                } else {
                    updatePageState();
                }
            }
        };
        touchDownTime = 0;
        this.context = context;
        setOnTouchListener(this);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Matrix setup runs only on the first layout after an image is set, so later layouts keep any
     * adjustment already made.
     */
    @Override
    public void onLayout(boolean isChanged, int frameLeft, int frameTop, int frameRight, int frameBottom) {
        super.onLayout(isChanged, frameLeft, frameTop, frameRight, frameBottom);
        if (!layoutDone) {
            // Without a pageLayout, pageScale and the scaled bounds keep their previous values, or
            // zero on the first pass.
            if (pageLayout != null) {
                pageLeft = pageLayout.posX;
                pageRight = pageLeft + pageLayout.width;
                pageTop = pageLayout.posY;
                pageBottom = pageTop + pageLayout.height;
                pageScale = ((float) getWidth()) / pageLayout.width;
                scaledLeft = pageScale * pageLeft;
                scaledRight = pageScale * pageRight;
                scaledTop = pageScale * pageTop;
                scaledBottom = pageScale * pageBottom;
            }
            // A locked model keeps its stored matrix in page units; postScale by pageScale
            // converts it to this view's pixels.
            if (pageModel != null && pageModel.locked) {
                float[] values = new float[9];

                for (int j = 0; j < 9; j++) {
                    values[j] = pageModel.matrix[j];
                }
                imageMatrix.setValues(values);
                imageMatrix.postScale(pageScale, pageScale);
                NewPhotoBookImageCell.this.setImageMatrix(this.imageMatrix);
                float limitLeft = values[Matrix.MSCALE_X];
                float limitTop = values[Matrix.MSCALE_Y];
                float limitRight = pageModel.cropRight;
                float limitBottom = values[Matrix.MSCALE_X];
                float left = values[2];
                float top = values[Matrix.MSCALE_Y];
                float bottom = values[5];
                float right = values[2];
                float scaleX = values[Matrix.MSCALE_X];
                float transY = values[5];
                float scaleY = values[Matrix.MSCALE_Y];

                // The snapshot is the scaled matrix, not the page-unit values.
                this.savedMatrix.set(this.imageMatrix);
            } else if (pageModel == null || !pageModel.flipped) {
                this.setImageMatrix(this.imageMatrix);
                float[] matrixValues = new float[9];
                this.imageMatrix.getValues(matrixValues);
                int dw = getWidth();
                int dh = getHeight();
                Drawable d = getDrawable();
                if (d != null) {
                    int h = d.getIntrinsicWidth();
                    int v = d.getIntrinsicHeight();
                    matrixValues[2] = 0.0f;
                    matrixValues[5] = 0.0f;
                    // ビューより画像の縦横比が大きい場合は
                    if (((float) dh) / ((float) dw) < ((float) v) / ((float) h)) {
                        // 画面の幅に合わせて拡大
                        matrixValues[0] = ((1.0f * ((float) dw)) / ((float) h));
                        // The same factor goes on both axes, so the aspect ratio is kept.
                        matrixValues[4] = matrixValues[0];
                    } else {
                        // The image is wider than the view's shape, so it is scaled to the height
                        // and the width overflows.
                        matrixValues[4] = ((1.0f * ((float) dh)) / ((float) v));
                        matrixValues[0] = matrixValues[4];
                    }
                    // 画像を中心の配置
                    int newDw = (int) (((float) h) * matrixValues[0]);
                    int newDh = (int) (((float) v) * matrixValues[4]);
                    if (((float) dh) / ((float) dw) < ((float) v) / ((float) h)) {
                        matrixValues[5] = (((float) dh) / 2.0f) - (((float) newDh) / 2.0f);
                    } else {
                        matrixValues[2] = (((float) dw) / 2.0f) - (((float) newDw) / 2.0f);
                    }
                    imageMatrix.setValues(matrixValues);
                    NewPhotoBookImageCell.this.setImageMatrix(imageMatrix);
                }
                savedMatrix.set(this.imageMatrix);
            } else {
                // Fits the same way, then replaces the centering with a target translation derived
                // from the model's filter values. Only the overflowing axis gets a new target; the
                // other keeps its previous value, which is zero on first use.
                this.setImageMatrix(this.imageMatrix);
                matrixValues = new float[9];
                this.imageMatrix.getValues(matrixValues);
                int dw = getWidth();
                int dh = getHeight();
                Drawable d = getDrawable();
                if (d != null) {
                    int h = d.getIntrinsicWidth();
                    int v = d.getIntrinsicHeight();
                    matrixValues[2] = 0.0f;
                    matrixValues[5] = 0.0f;
                    if (((float) dh) / ((float) dw) < ((float) v) / ((float) h)) {
                        matrixValues[0] = ((1.0f * ((float) dw)) / ((float) h));
                        matrixValues[4] = matrixValues[0];
                    } else {
                        matrixValues[4] = ((1.0f * ((float) dh)) / ((float) v));
                        matrixValues[0] = matrixValues[4];
                    }

                    int newDw = (int) (((float) h) * matrixValues[0]);
                    int newDh = (int) (((float) v) * matrixValues[4]);
                    if (((float) dh) / ((float) dw) < ((float) v) / ((float) h)) {
                        matrixValues[5] = (((float) dh) / 2.0f) - (((float) newDh) / 2.0f);
                        // Example: newDh 450 with filter height 1 and top 3 gives targetY -150.
                        targetY = newDh * -1 * pageModel.filter.height / pageModel.filter.top;
                    } else {
                        matrixValues[2] = (((float) dw) / 2.0f) - (((float) newDw) / 2.0f);
                        targetX = newDw * -1 * pageModel.filter.width / pageModel.filter.left;
                    }

                    // Mirroring animates once from the centered position to the target; clearing
                    // the flag makes later layouts jump straight to it.
                    if (pageModel.mirrored) {
                        // 中央の配置から目標位置へアニメーションで移動
                        animStep = 0;
                        // The step is split over animSteps ticks by the difference in absolute
                        // distance from the origin.
                        stepX = (Math.abs(targetX) - Math.abs(matrixValues[2])) / animSteps;
                        stepY = (Math.abs(targetY) - Math.abs(matrixValues[5])) / animSteps;
                        pageModel.mirrored = false;

                        imageMatrix.setValues(matrixValues);

                        NewPhotoBookImageCell.this.setImageMatrix(imageMatrix);
                        // The first tick runs as soon as the message is handled. The snapshot, the
                        // model and updatePageState are updated by the handler, not here.
                        animHandler.sendEmptyMessage(0);
                    } else {
                        // Without mirroring, the target is applied at once and stored, then
                        // written back in page units.
                        matrixValues[2] = targetX;
                        matrixValues[5] = targetY;
                        imageMatrix.setValues(matrixValues);

                        NewPhotoBookImageCell.this.setImageMatrix(imageMatrix);
                        savedMatrix.set(imageMatrix);
                        for (int k = 0; k < 9; k++) {
                            pageModel.matrix[k] = matrixValues[k];
                        }
                        updatePageState();
                    }
                }
            }
            layoutDone = true;
        }
    }

    /**
     * onDraw reloads maskBitmap from its resource on every frame, so releasing it here does not
     * affect the next draw.
     */
    @Override
    public void destroyDrawingCache() {
        super.destroyDrawingCache();
        // The mask bitmap is recycled and nulled; the photo bitmap is kept because it is still the
        // displayed image that onDraw masks.
        if (this.maskBitmap != null) {
            this.maskBitmap.recycle();
            this.maskBitmap = null;
        }
    }

    /**
     * With DST_IN, drawing the mask over the photo keeps each photo pixel scaled by the mask's
     * alpha and clears it where the mask is transparent.
     */
    public void initPaints() {
        // Paint の設定
        // 画像のアルファブレンドに使う
        maskPaint.setAntiAlias(true);
        maskPaint.setFilterBitmap(true);
        maskPaint.setDither(true);
        maskPaint.setSubpixelText(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setSubpixelText(true);
    }

    /**
     * Builds a fresh view-sized mask and photo composite on every frame and frees both before
     * returning.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (useDefaultDraw) {

            super.onDraw(canvas);
            return;
        }
        Bitmap resultBitmap;
        Canvas tempCanvas;

        // pageModel.index chooses the shape: 1 ellipse, 2 star, 3 triangle, 4 and 5 other
        // rectangles, and anything else the plain rectangle.
        switch (pageModel.index) {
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
        }

        // The cast needs the mask resource to decode to a BitmapDrawable.
        maskBitmap = ((BitmapDrawable) getResources().getDrawable(this.maskResId)).getBitmap();

        // The mask is stretched onto a view-sized bitmap so it lines up with the composite pixel
        // for pixel.
        resultBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        tempCanvas= new Canvas(resultBitmap);
        Rect srcRect = new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
        Rect dstRect = new Rect(0, 0, getWidth(), getHeight());
        tempCanvas.drawBitmap(maskBitmap, srcRect, dstRect, null);
        // From here on, maskBitmap points to the stretched copy, and that copy is what gets
        // recycled below, not the resource bitmap.
        maskBitmap = resultBitmap;

        // 画像貼り付け用のBitmapを生成
        resultBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // 生成したBitmap用のCanvasを生成
        tempCanvas= new Canvas(resultBitmap);

        // 透明パーツの初期化
        tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Bitmapをテンプレートへ描画
        tempCanvas.drawBitmap(imageBitmap, imageMatrix, null);

        // テンプレートでマスク
        tempCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

        // Bitmapの描画設定
        bitmapPaint.setAlpha(255);

        // 拡大したテンプレート用のBitmapは不要になったので破棄
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }

        // An order of zero or more means the cell is a book item. It is drawn inset by
        // borderWidth, with a border whose color is looked up in the palette by order. Only the
        // rectangle and ellipse masks get an outline.
        if (pageModel.order > -1) {
            // フォトブックのアイテムでは枠と色を指定
            canvas.drawBitmap(resultBitmap,
                    new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight()),
                    new Rect(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth),
                    bitmapPaint);
            // 色付きの枠線を描く
            Paint borderPaint = new Paint();
            // The one-pixel inset centers a 2px stroke on the edge band. Example: a 100px view
            // gives a rect from 1 to 99, and the stroke covers 0 to 2 and 98 to 100.
            Rect borderRect = new Rect(borderInset, borderInset, getWidth() - borderInset, getHeight() - borderInset);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(PhotoBookRegistry.palette[pageModel.order]);
            if (maskResId == R.drawable.mask_rect) {
                canvas.drawRect(borderRect, borderPaint);
            } else if (maskResId == R.drawable.mask_ellips) {
                canvas.drawOval(new RectF(borderRect), borderPaint);
            }
        } else {
            // Without a border, the composite fills the whole view at its own size.
            canvas.drawBitmap(resultBitmap, 0, 0, bitmapPaint);
        }

        // 描画済みのBitmapを破棄
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }
    }

    /**
     * Down and move return false, so the view's own handling, including long-press timing, still
     * gets them. The release is always consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (useDefaultDraw) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The press position and time are recorded so the release can decide whether this
                // was a tap.
                CouponTouchUtils.logTouchCoordinates(event, new StringBuilder("ACTION_DOWN: x="), ",y=", "");
                touchDownPoint.set(event.getX(), event.getY());

                touchDownTime = System.currentTimeMillis();
                return false;
            case MotionEvent.ACTION_MOVE:
                Log.e("", "GalriLioImageCell onTouch ACTION_MOVE: x=" + event.getX() + ",y=" + event.getY());
                // Clearing the long-click listener once the finger moves or lifts stops a late
                // long press from starting a drag.
                setOnLongClickListener(null);
                return false;
            case MotionEvent.ACTION_UP:
                Log.e("", "GalriLioImageCell onTouch ACTION_UP: x=" + event.getX() + ",y=" + event.getY());
                setOnLongClickListener(null);

                // タッチした時間が0.5sec以下
                if (System.currentTimeMillis() - touchDownTime < 500
                        // タッチした位置から20pxの範囲内でリリース
                        && Math.abs(event.getX() - touchDownPoint.x) < 20
                        && Math.abs(event.getY() - touchDownPoint.y) < 20) {
                    if (pageFragment == null) {
                        return true;
                    }

                    ImageView v1 = (ImageView) v;
                    // The view's tag has to be an Integer; it becomes the fragment page's
                    // pageNumber.
                    int number = (Integer)v1.getTag();
                    // Tapping the cell that is already selected sets pageNumber to -1, and tapping
                    // any other cell sets it to that cell's tag.
                    if (pageFragment.selectedImageCell != null) {
                        if (pageFragment.selectedImageCell.equals(this)) {
                            pageFragment.page.pageNumber = -1;
                        } else {
                            pageFragment.page.pageNumber = number;
                        }
                    } else {
                        pageFragment.page.pageNumber = number;
                    }
                    // 選択されたイメージのみ調整枠を表示
                    if (pageFragment.selectedImageCell == null) {
                        pageFragment.selectedImageCell = this;
                        ((FrameLayout) pageFragment.selectedImageCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                        ((FrameLayout) pageFragment.selectedImageCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                        pageFragment.selectedImageCell.selectedState = SELECTED_STATE.SELECTED;
                    } else {
                        ((FrameLayout) pageFragment.selectedImageCell.getParent()).getChildAt(1).setVisibility(View.GONE);
                        if (pageFragment.selectedImageCell.equals(this)) {
                            // 同じイメージの場合、チェックを外す
                            pageFragment.selectedImageCell.selectedState = SELECTED_STATE.NORMAL;
                            pageFragment.selectedImageCell = null;
                            pageFragment.resizeBorderImage.setVisibility(View.GONE);
                        } else {
                            pageFragment.selectedImageCell.selectedState = SELECTED_STATE.NORMAL;
                            pageFragment.selectedImageCell = this;
                            pageFragment.resizeBorderImage.setVisibility(View.GONE);
                            ((FrameLayout) pageFragment.selectedImageCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                            ((FrameLayout) pageFragment.selectedImageCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                            pageFragment.selectedImageCell.selectedState = SELECTED_STATE.SELECTED;
                        }
                    }

                    Log.e("", "GalriLioImageCell onTouch mSelImageCell:" + pageFragment.page.pageNumber);
                }
                return true;
            default:
                return false;
        }
    }

    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Only if the view can be dragged does it snapshot the view, with a transparent background,
     * and then put the view's cache settings back. If memory runs out, the snapshot is skipped.
     * When a snapshot was taken, the view's screen position goes into the controller's touch
     * offsets. Always returns true, which consumes the long click.
     */
    public boolean onLongClick(View view) {
        NewPhotoBookDragSource dragSource = (NewPhotoBookDragSource) view;
        PhotoDragController dragControl = this.dragController;
        Objects.requireNonNull(dragControl);
        Bitmap dragBitmap = null;
        if (dragSource.canDrag()) {
            dragControl.dragAnchor = view;
            try {
                view.clearFocus();
                view.setPressed(false);
                boolean willNotCache = view.willNotCacheDrawing();
                view.setWillNotCacheDrawing(false);
                int color = view.getDrawingCacheBackgroundColor();
                view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                // An existing cache built with another background color is discarded so the
                // rebuild uses transparency.
                if (color != 0) {
                    view.destroyDrawingCache();
                }
                view.buildDrawingCache();
                Bitmap cacheBitmap = view.getDrawingCache();
                if (cacheBitmap == null) {
                    Log.e("DragController", "failed getViewBitmap(" + view + ")", new RuntimeException());
                } else {
                    dragBitmap = Bitmap.createBitmap(cacheBitmap);
                    view.destroyDrawingCache();
                    view.setWillNotCacheDrawing(willNotCache);
                    view.setDrawingCacheBackgroundColor(color);
                }
            } catch (OutOfMemoryError e) {
            }
            if (dragBitmap != null) {
                // The controller's screenLocation array is reused and filled in place by
                // getLocationOnScreen.
                int[] iArr = dragControl.screenLocation;
                view.getLocationOnScreen(iArr);
                int touchX = iArr[0];
                int touchY = iArr[1];
                dragControl.touchOffsetX = touchX;
                dragControl.touchOffsetY = touchY;
                dragBitmap.recycle();
            }
        }
        return true;
    }

    /**
     * Clearing layoutDone makes the next layout fit the new drawable.
     */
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

    /**
     * Only this setter records imageBitmap, which onDraw composites; the other setters leave it
     * unchanged.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        layoutDone = false;
        imageBitmap = bitmap;
    }

    public void setDragController(PhotoDragController dragger) {
        dragController = dragger;
    }

    public void setViewPager(ViewPager pager) {
    }

    public void setPageFragment(PhotoBookPageFragment parent) {
        pageFragment = parent;
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    /**
     * Every cell can be dragged and accepts any drop; the drop callbacks are left empty.
     */
    @Override
    public boolean canDrag() {
        return true;
    }

    @Override
    public void onDragDrop(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragInfo, Object dragView) {
    }

    /**
     * Padding is reset to zero when a drag ends.
     */
    @Override
    public void onDragEnded(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragInfo, Object dragView) {
        setPadding(0, 0, 0, 0);
    }

    @Override
    public void onDragStarted(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragInfo, Object dragView) {
    }

    @Override
    public void onDragStateChanged(View view, boolean b) {
    }

    @Override
    public void onDragMoved(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragInfo, Object dragView) {
    }

    /**
     * Writes the shape index that onDraw maps to a mask on the next draw.
     */
    public void setMaskId(int maskId) {
        pageModel.index = maskId;
    }

    @Override
    public boolean acceptDrop(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragInfo, Object dragView) {
        return true;
    }

    /**
     * Converts the current view-pixel translation back into page units in the model, subtracting
     * the scaled frame edge, dividing by pageScale and adding page offsets. Example: translation
     * 20, scaledLeft 20, pageScale 2 and pageLeft 10 give offsetX 0 + 10 + 10 = 20.
     */
    public final void updatePageState() {
        float[] matrixValues = new float[9];
        imageMatrix.getValues(matrixValues);
        pageModel.offsetX = ((matrixValues[2] - scaledLeft) / pageScale) + pageLeft + pageLeft;
        pageModel.cropLeft = ((matrixValues[5] - scaledTop) / pageScale) + pageTop + pageTop;
        // The scale terms take the far edge at paddingY and extraWidth image pixels past the
        // translation; both are zero unless assigned.
        pageModel.cropTop = (((matrixValues[5] + (paddingY * matrixValues[4])) - scaledBottom) / pageScale) + pageBottom + pageTop;
        pageModel.offsetY = (((matrixValues[2] + (extraWidth * matrixValues[Matrix.MSCALE_X])) - scaledRight) / pageScale) + pageRight + pageLeft;
    }

    // 選択状態を表す定数群
    public interface SELECTED_STATE {
        /**
         * 通常の状態
         */
        public int NORMAL = 0;
        /**
         * 選択されている状態
         */
        public int SELECTED = 1;
    }
}
