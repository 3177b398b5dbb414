/*
 * Draws a sticker drawable rotated about the centre of its bounds and, while selected, frames it
 * and paints up to three 80-pixel corner handles. The handle hit tests rotate each handle's anchor
 * by the same angle, so touches line up with what was drawn. layout sizes the entity and places it
 * at the given position on the first call, and at the saved position and scale on later calls.
 * showHandles turns handle drawing and handle hit tests off together, and a null handle drawable
 * is simply not painted.
 */
package app.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.activity.result.SpanMath;
import fenralix.app.R;
import fenralix.app.stick.EditableEntity;

public class ControlSticker extends EditableEntity {

    public int extra ;

    /**
     * Transient, so it is null after Java deserialization; layout then loads the blank drawable
     * resource in its place, and draw paints nothing while it stays null.
     */
    public transient Drawable drawable=null;
    public Drawable topRightDrawable=null;
    public Drawable topLeftDrawable=null;
    public Drawable bottomRightDrawable=null;
    public boolean canFlip=true;
    public boolean canResize=true;
    public boolean canRotate=false;
    public boolean showHandles=true;

    /**
     * Places the sticker by its centre, after truncating the size to int: on the first call, l=10,
     * t=20, w=200, h=100 gives place(110, 70, 1, 1, rotation). Halving uses integer division, so
     * w=201.7 gives a half-width of 100.
     */
    public void layout(Context context, float l, float t, float w, float h) {
        width = (int) w;
        height = (int) h;
        Resources rc = context.getResources();
        setResources(rc);

        if (drawable == null) {
            drawable = rc.getDrawable(R.drawable.blank1);
        }
        int deltaX = 0;
        int deltaY = 0;

        float scaleX = 1;
        float scaleY = 1;
        // firstLayout is cleared here, so only the first call uses the passed l and t; every later
        // call ignores them and restores savedX, savedY and the saved scales.
        if (firstLayout) {
            firstLayout = false;
        } else {
            l = savedX;
            t = savedY;
            scaleX = savedScaleX;
            scaleY = savedScaleY;
        }

        int centerX = width / 2 + deltaX;
        int centerY = height / 2 + deltaY;
        place(l + centerX, t + centerY, scaleX, scaleY, rotation);
    }

    public ControlSticker(Drawable drawable, Resources rc, Drawable topRight, Drawable topLeft, Drawable rotate, boolean flip, boolean resize) {
        super(rc);
        this.topRightDrawable=topRight;
        this.topLeftDrawable=topLeft;
        this.bottomRightDrawable=rotate;
        this.drawable=drawable;
        this.canFlip=flip;
        this.canResize=resize;
    }

    public ControlSticker(Drawable drawable, Resources rc, Drawable topRight, Drawable topLeft, Drawable rotate, boolean flip, boolean resize, boolean canrotate) {
        super(rc);
        this.topRightDrawable=topRight;
        this.topLeftDrawable=topLeft;
        this.bottomRightDrawable=rotate;
        this.drawable=drawable;
        this.canFlip=flip;
        this.canResize=resize;
        this.canRotate=canrotate;
    }

    /**
     * Leaves bottomRightDrawable null, so no bottom-right handle is painted, yet its hit test
     * still answers from geometry while showHandles is true.
     */
    public ControlSticker(Drawable drawable, Resources rc,Drawable topRight, Drawable topLeft, boolean flip, boolean resize) {
        super(rc);
        this.topRightDrawable=topRight;
        this.topLeftDrawable=topLeft;
        this.drawable=drawable;
        this.canFlip=flip;
        this.canResize=resize;
    }

    /**
     * The Boolean argument goes into showHandles as is, so true keeps the handles, and a null
     * argument throws on unboxing; flipping and resizing are switched off.
     */
    public ControlSticker(Drawable drawable, Resources rc, Boolean isdisableaction) {
        super(rc);
        this.drawable=drawable;
        this.showHandles=isdisableaction;

        this.canFlip=false;
        this.canResize=false;
    }


    @Override
    public void draw(Canvas canvas, boolean selected) {
        if(drawable==null) {
            return;
        }
        // The early return comes before this save, and the single restore at the end balances it,
        // so this sticker's rotation does not carry into later drawing.
        canvas.save();
        float pivotX = (left + right) / 2;
        float pivotY = (top + bottom) / 2;
        // Translate, rotate, translate back turns the canvas about the bounds' centre; rotation is
        // multiplied by 180/pi because Canvas.rotate takes degrees.
        canvas.translate(pivotX,pivotY);
        canvas.rotate(rotation * 180 / 3.1415927f);
        canvas.translate(-pivotX,-pivotY);

        drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
        drawable.draw(canvas);

        if (selected) {
            int color=0xff222450;

            Paint paint=new Paint();
            paint.setColor(color);
            paint.setStrokeWidth(5);
            // The frame sits 5 pixels outside the bounds, and each line runs 2 pixels past the
            // lines it crosses, so the 5-pixel strokes overlap at the corners.
            canvas.drawLine((int) left - 5, (int) top - 5-2, (int) left - 5, (int) bottom + 5+2, paint);
            canvas.drawLine((int) right + 5, (int) top - 5-2, (int) right + 5, (int) bottom + 5+2, paint);
            canvas.drawLine((int) left - 5-2, (int) top - 5, (int) right + 5+2, (int) top - 5, paint);
            canvas.drawLine((int) left - 5-2, (int) bottom + 5, (int) right + 5+2, (int) bottom + 5, paint);

            if (topRightDrawable!=null && showHandles) {
                // Each handle is an 80-pixel square centred 5 pixels out from its corner:
                // right=300, top=100 gives the anchor (305, 95) and bounds (265, 55, 345, 135).
                // Handles are drawn before restore, so they turn with the sticker.
                float xAnchor = 5, yAnchor = -5;
                float x = right + xAnchor;
                float y = top + yAnchor;
                int oPxSize=80;
                int centerX=oPxSize/2;
                int centerY=oPxSize/2;
                topRightDrawable.setBounds((int)(x-centerX),(int)(y-centerY),(int)(x+(oPxSize-centerX)),(int)(y+(oPxSize-centerY)));
                topRightDrawable.draw(canvas);
            }

            if (topLeftDrawable!=null && showHandles) {
                float xAnchor = -5, yAnchor = -5;
                float x = left + xAnchor;
                float y = top + yAnchor;
                int oPxSize=80;
                int centerX=oPxSize/2;
                int centerY=oPxSize/2;
                topLeftDrawable.setBounds((int)(x-centerX),(int)(y-centerY),(int)(x+(oPxSize-centerX)),(int)(y+(oPxSize-centerY)));
                topLeftDrawable.draw(canvas);

            }

            if ( bottomRightDrawable!=null && showHandles) {
                float xAnchor = 5, yAnchor = 5;
                float x = right + xAnchor;
                float y = bottom + yAnchor;

                int oPxSize=80;
                int centerX=oPxSize/2;
                int centerY=oPxSize/2;
                bottomRightDrawable.setBounds((int)(x-centerX),(int)(y-centerY),(int)(x+(oPxSize-centerX)),(int)(y+(oPxSize-centerY)));
                bottomRightDrawable.draw(canvas);
            }

        }
        canvas.restore();
    }

    /**
     * Maps the unrotated anchor to screen space, then accepts a 40-pixel margin each way, an
     * 80-pixel square matching the drawn handle. If the anchor maps to (305, 95), a touch at (340,
     * 130) hits and one at (346, 95) misses. Selection and a null handle drawable are not checked.
     */
    @Override
    public boolean hitTopRightHandle(float rawX, float rawY){
        if(!showHandles){
            return false;
        }

        Matrix m=new Matrix();
        float pivotX=SpanMath.offset(right, left, 2.0F, left);
        float pivotY=SpanMath.offset(bottom, top, 2.0F, top);
        // On a fresh identity matrix, postRotate gives a pure rotation about the pivot, so
        // mapPoints below overwrites corners with the rotated screen position.
        m.postRotate(rotation*180/3.1415927f, pivotX,pivotY);

        float xAnchor=5,yAnchor=-5;
        float[] corners=new float[]{right+xAnchor,top+yAnchor};
        m.mapPoints(corners);

        float buffer=40;
        if (rawX >= corners[0] - buffer && rawX <= corners[0] + buffer && rawY >= corners[1] - buffer && rawY <= corners[1] + buffer) {

            return true;
        }
        return false;
    }

    /**
     * Same test as the top-right one, anchored 5 pixels right of and below the bottom-right
     * corner.
     */
    @Override
    public boolean hitBottomRightHandle(float rawX, float rawY){
        if(!showHandles){
            return false;
        }

        Matrix m=new Matrix();
        float pivotX=SpanMath.offset(right, left, 2.0F, left);
        float pivotY=SpanMath.offset(bottom, top, 2.0F, top);
        m.postRotate(rotation*180/3.1415927f, pivotX,pivotY);

        float xAnchor=5,yAnchor=5;
        float[] corners=new float[]{right+xAnchor,bottom+yAnchor};
        m.mapPoints(corners);

        float buffer=40;
        if (rawX >= corners[0] - buffer && rawX <= corners[0] + buffer && rawY >= corners[1] - buffer && rawY <= corners[1] + buffer) {

            return true;
        }
        return false;
    }

    /**
     * Same test again, anchored 5 pixels left of and above the top-left corner.
     */
    public boolean hitTopLeftHandle(float rawX, float rawY){
        if(!showHandles){
            return false;
        }

        Matrix m=new Matrix();
        float pivotX=SpanMath.offset(right, left, 2.0F, left);
        float pivotY=SpanMath.offset(bottom, top, 2.0F, top);
        m.postRotate(rotation*180/3.1415927f, pivotX,pivotY);

        float xAnchor=-5,yAnchor=-5;
        float[] corners=new float[]{left+xAnchor,top+yAnchor};
        m.mapPoints(corners);

        float buffer=40;
        if (rawX >= corners[0] - buffer && rawX <= corners[0] + buffer && rawY >= corners[1] - buffer && rawY <= corners[1] + buffer) {

            return true;
        }
        return false;
    }
}
