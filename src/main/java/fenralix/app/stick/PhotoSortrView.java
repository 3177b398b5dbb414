/*
 * A custom View that draws a stack of EmptySticker entities and lets TouchHandler move, scale and
 * rotate them. TouchHandler drives it through callbacks. findEntityAt hit-tests the stack,
 * reportTransform hands over the current transform, applyTransform writes back the new one, and
 * onEntityDragged raises the dragged entity to the top. The entities vector is also the drawing
 * order, and selected marks the entity that is drawn highlighted. Touches are only consumed while
 * a sticker is selected.
 */
package fenralix.app.stick;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Vector;

import app.sticker.EmptySticker;

import fenralix.app.photoedit.CollageActivity;

public class PhotoSortrView  extends View implements TouchHandler.TouchListener {
    public Paint paint;
    /**
     * Every element must be an EmptySticker, because findEntityAt and onDraw cast to it. Index 0
     * is drawn first (bottom) and the last element is drawn on top.
     */
    public Vector<EditableEntity> entities = new Vector<EditableEntity>();
    public EmptySticker selected = null;
    public TouchHandler<EditableEntity> touchHandler = new TouchHandler<EditableEntity>(this);
    public TouchHandler.TouchPoint touchEvent = new TouchHandler.TouchPoint();
    public Context context;
    /**
     * Bit flags read by reportTransform: bit 1 enables rotation, and bit 2 switches from uniform
     * scale to separate X/Y scale. The default 1 means rotation is on and scaling is uniform.
     */
    public int flags = 1;

    public PhotoSortrView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        Handler iHandler = new Handler();
        this.context = context;
        Resources res = context.getResources();
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(5.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        DisplayMetrics dm = res.getDisplayMetrics();
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int larguraTela = Math.max(dm.widthPixels, dm.heightPixels);
        } else {
            int larguraTela = Math.min(dm.widthPixels, dm.heightPixels);
        }

        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int alturaTela = Math.min(dm.widthPixels, dm.heightPixels);
        } else {
            int alturaTela = Math.max(dm.widthPixels, dm.heightPixels);
        }

        int touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
    }

    @Override
    public boolean applyTransform(Object entity, TouchHandler.TransformSink sink, TouchHandler.TouchPoint point) {
        EditableEntity e = (EditableEntity)entity;
        touchEvent.set(point);
        ((EmptySticker)e).setTransform(sink);
        this.invalidate();
        return true;
    }
    @Override
    public Object findEntityAt(TouchHandler.TouchPoint point) {
        float x = point.x;
        float y = point.y;

        // The scan runs from the end of the vector, so where stickers overlap, the one drawn on
        // top is hit first.
        for (int i = entities.size() - 1 ; i >= 0 ; --i) {
            EmptySticker entity = (EmptySticker)entities.elementAt(i);
            if (entity.containsPoint(x, y) == true) {
                selected = entity;
                return selected;
            }
        }

        // A touch on empty space clears the selection and redraws, which removes the highlight.
        if (selected != null) {
            selected = null;
            invalidate();
        }
        return null;
    }

    @Override
    public void reportTransform(Object entity, TouchHandler.TransformSink sink) {
        EditableEntity e = (EditableEntity)entity;
        // Each value is paired with a flag-derived boolean. The uniform scale is the mean of both
        // axes: scaleX 1.2 and scaleY 0.8 give 1.0. With flags 1 the uniform and rotation booleans
        // are true and the X/Y boolean is false.
        sink.set(
                e.centerX, e.centerY,
                (flags & 2) == 0,
                (e.scaleX + e.scaleY) / 2,
                (flags & 2) != 0,
                e.scaleX, e.scaleY,
                (flags & 1) != 0,
                e.angle
        );
    }
    @Override
    public void onEntityDragged(Object entity, TouchHandler.TouchPoint point) {
        EditableEntity e = (EditableEntity)entity;
        touchEvent.set(point);

        // Removing and re-adding moves the entity to the end, so it is drawn on top and found
        // first by findEntityAt.
        if (e != null) {
            entities.remove(e);
            entities.add(e);
        }
        this.invalidate();
    }

    @Override
    public boolean canStartGesture(TouchHandler.TouchPoint point, Object entity) {
        EditableEntity e = (EditableEntity)entity;
        return false;
    }
    @Override
    public boolean canEndGesture(TouchHandler.TouchPoint point, Object entity) {
        EditableEntity e = (EditableEntity)entity;
        return false;
    }

    public EmptySticker  getSelectedEntity() {
        return selected;
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0, len = entities.size() ; i < len ; ++i) {
            EmptySticker entity = (EmptySticker)entities.elementAt(i);
            EditableEntity e = entities.elementAt(i);
            // Only the entity equal to selected gets the highlighted drawing.
            e.draw(canvas, entity.equals(selected));
        }


    }
    @Override
    public  boolean onTouchEvent(MotionEvent event) {

        float touchDownX= event.getX();
        float touchDownY = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Log.e("onClick" ,"down1");
                // On the first finger down, the selected sticker's rotate handle is tested at the
                // touch point before TouchHandler sees the event.
                if(selected != null) {
                    selected.hitRotateHandle(touchDownX, touchDownY);
                }
                break;

        }
        boolean multiTouch = touchHandler.onTouchEvent(event);
        // The handler always processes the event, but with nothing selected this returns false so
        // the touch can reach views underneath.
        return selected == null? false : multiTouch;

    }
    @Override
    public boolean performLongClick() {

        // Both branches return true, so a long click is always reported as handled.
        if (selected == null)
        {
        return true;
        }

        CollageActivity ma = (CollageActivity)context;

    return true;


    }



}
