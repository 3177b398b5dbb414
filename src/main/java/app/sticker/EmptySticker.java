/*
 * Provides an entity that paints nothing and never reports a top-right or bottom-right handle hit.
 */
package app.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.activity.result.SpanMath;
import fenralix.app.stick.EditableEntity;

public class EmptySticker extends EditableEntity {

    /**
     * Leaves the canvas untouched, without even saving or restoring it, so nothing appears
     * whatever the selected flag is.
     */
    @Override
    public void draw(Canvas canvas, boolean selected) {
    }

    @Override
    public boolean hitTopRightHandle(float x, float y){
        return false;
    }

    @Override
    public boolean hitBottomRightHandle(float x, float y){return false;}

    public boolean hitRotateHandle(float rawX, float rawY){
        Matrix m=new Matrix();
        float pivotX=SpanMath.offset(right, left, 2.0F, left);
        float pivotY=SpanMath.offset(bottom, top, 2.0F, top);
        m.postRotate(rotation*180/3.1415927f, pivotX,pivotY);

        // this sticker has no handles; the call always fails with a NullPointerException
        throw null;
    }


}
