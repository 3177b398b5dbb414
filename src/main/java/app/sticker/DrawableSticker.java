/*
 * Draws a drawable rotated about the centre of its bounds, with a thin frame while selected, and
 * exposes no handles, since both handle hit tests return false.
 */
package app.sticker;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import fenralix.app.stick.EditableEntity;

public class DrawableSticker extends EditableEntity {

    public boolean visible=true;
    public int layer;

    /**
     * Transient, so Java deserialization leaves it null, and draw then paints nothing.
     */
    public transient Drawable drawable=null;

    // Screen size in pixels, read by load(); the first placement scales the sticker against it.
    public int displayWidth, displayHeight;

    public DrawableSticker(Drawable drawable, Resources rc, Drawable handle, boolean visible) {
        super(rc);
        this.drawable = drawable;
        this.visible=visible;
    }

    /**
     * displayWidth and displayHeight stay 0 until this runs, so it must come before anything that
     * reads them.
     */
    public void load(Resources res) {
        setResources(res);
        displayWidth = res.getDisplayMetrics().widthPixels;
        displayHeight = res.getDisplayMetrics().heightPixels;
    }

    @Override
    public void draw(Canvas canvas, boolean selected) {
        if(drawable==null) {
            return;
        }
        canvas.save();
        float pivotX = (left + right) / 2;
        float pivotY = (top + bottom) / 2;
        canvas.translate(pivotX,pivotY);
        canvas.rotate(rotation * 180 / 3.1415927f);
        canvas.translate(-pivotX,-pivotY);


        // The frame is drawn first, but its 2-pixel lines sit 2 pixels outside the bounds,
        // covering from 3 to 1 pixel out, so the drawable painted inside its bounds afterwards
        // does not hide them.
        if (selected) {
            Paint paint=new Paint();
            paint.setColor(0xffff0000);
            paint.setStrokeWidth(2);
            canvas.drawLine((int) left - 2, (int) top - 2-1, (int) left - 2, (int) bottom + 2+1, paint);
            canvas.drawLine((int) right + 2, (int) top - 2-1, (int) right + 2, (int) bottom + 2+1, paint);
            canvas.drawLine((int) left - 2-1, (int) top - 2, (int) right + 2+1, (int) top - 2, paint);
            canvas.drawLine((int) left - 2-1, (int) bottom + 2, (int) right + 2+1, (int) bottom + 2, paint);
        }
        drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean hitTopRightHandle(float x, float y){
        return false;
    }

    @Override
    public boolean hitBottomRightHandle(float x, float y){return false;}

}
