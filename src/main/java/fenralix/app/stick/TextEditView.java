/*
 * A View that overlays DrawableSticker text boxes on a page and forwards touches on them to
 * whichever page fragments are attached. The attached fragments are held in the six nullable layer
 * fields, and each sticker's layer number identifies its text item there. TouchHandler drives
 * hit-testing, transforms and drags through the listener callbacks. onEntityDragged turns pairs of
 * drag callbacks into move offsets for the fragments. onTouchEvent uses tapWindowOpen and a 300 ms
 * background thread to tell a single tap from a double tap, which opens text editing.
 * addDrawableSticker creates and places stickers, and dispatchTouchEvent keeps the ViewPager from
 * taking touches that land on one.
 */
package fenralix.app.stick;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import java.util.Vector;

import fenralix.app.R;
import fenralix.app.galrilio.GalriLioPageFragment;
import fenralix.app.newcalendar.CalendarPageFragment;
import fenralix.app.dravelin.DraveLinPageFragment;
import fenralix.app.newphotobook.PhotoBookPageFragment;
import fenralix.app.photoedit.CollageActivity;



import app.sticker.DrawableSticker;

public class TextEditView extends View implements TouchHandler.TouchListener {

    public Context context;


    /**
     * Any combination of these fields may be set, and each callback checks each one, so every set
     * fragment gets the event. Not every callback notifies every field: overlayLayer and
     * kidsGomLayer get no selection call when a drag starts.
     */
    public GalriLioPageFragment galriLioLayer = null;
    public GalriLioPageFragment textLayer = null;
    public CalendarPageFragment calendarLayer = null;
    public DraveLinPageFragment kidsGomLayer = null;
    public app.background.PhotoBookPageFragment overlayLayer = null;
    public PhotoBookPageFragment photoBookLayer = null;

    /**
     * True means the next ACTION_DOWN starts a new tap. It stays false for 300 ms after a first
     * down, and a second down inside that window counts as a double tap. findEntityAt also sets it
     * back to true when a fragment reports empty text.
     */
    public boolean tapWindowOpen = true;


    /**
     * Must be assigned before touches arrive, because dispatchTouchEvent calls it whenever a touch
     * hits a sticker.
     */
    public ViewPager viewPager;

    /**
     * Every element must be a DrawableSticker, because every loop casts to it. Vector order is
     * drawing order, with the last element on top.
     */
    public Vector<EditableEntity> entities = new Vector<EditableEntity>();
    // selected entity (can be null)
    public DrawableSticker selected = null;
    // pan and zoom support
    public TouchHandler<EditableEntity> touchHandler = new TouchHandler<EditableEntity>(this);
    public TouchHandler.TouchPoint touchEvent = new TouchHandler.TouchPoint();
    public Paint paint;
    /**
     * Bit 1 enables rotation and bit 2 switches to separate X/Y scaling in reportTransform. The
     * default 1 means rotation is on with uniform scale.
     */
    public int flags = 1;



    public TextEditView(Context context, AttributeSet attrs) {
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
        ((DrawableSticker)e).setTransform(sink);
        this.invalidate();
        return true;
    }
    @Override
    public Object findEntityAt(TouchHandler.TouchPoint point) {
        float x = point.x;
        float y = point.y;

        // The scan runs topmost first. For the hit sticker, each set fragment is asked in turn
        // whether that layer's text is empty. The first fragment that answers true reopens the tap
        // window, and null is returned so no gesture starts on the sticker. Otherwise the sticker
        // becomes selected.
        for (int i = entities.size() - 1 ; i >= 0 ; --i) {
            DrawableSticker entity = (DrawableSticker)entities.elementAt(i);
            if (entity.containsPoint(x, y) == true) {
                if(overlayLayer != null) {
                    if (overlayLayer.checkEmptyText(entity.layer))
                    {
                        tapWindowOpen = true;
                        return null;
                    }
                }
                if(calendarLayer != null) {
                        if (calendarLayer.promptIfEmpty(entity.layer))
                        {
                            tapWindowOpen = true;
                            return null;
                        }
                }
                if(galriLioLayer != null) {
                    if (galriLioLayer.handleEmptyText(entity.layer))
                    {
                        tapWindowOpen = true;
                        return null;
                    }
                }
                if(textLayer != null) {
                    if (textLayer.handleEmptyText(entity.layer))
                    {
                        tapWindowOpen = true;
                        return null;
                    }
                }
                if(kidsGomLayer != null) {
                    if (kidsGomLayer.promptIfEmptyText(entity.layer))
                    {
                        tapWindowOpen = true;
                        return null;
                    }
                }
                if(photoBookLayer != null) {
                    if (photoBookLayer.checkEmptyText(entity.layer))
                    {
                        tapWindowOpen = true;
                        return null;
                    }
                }
                selected = entity;
                return selected;
            }
        }

        // A touch on empty space clears the selection and redraws.
        if (selected != null) {
            selected = null;
            invalidate();
        }
        return null;
    }

    @Override
    public void reportTransform(Object entity, TouchHandler.TransformSink sink) {
        EditableEntity e = (EditableEntity)entity;
        // The uniform scale is the mean of both axes: scaleX 1.5 and scaleY 0.5 give 1.0. Each
        // value goes with a boolean taken from flags.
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

    /**
     * Set to 1 by a first-finger down and to 2 by a second pointer. While it is 2, onTouchEvent
     * returns false. The next ACTION_DOWN resets it to 1.
     */
    public int touchMode = 0;
    /**
     * dragAtStart alternates between recording an origin and measuring a move. dragOrigin holds
     * the point from the recording call.
     */
    public boolean dragAtStart = true;
    public PointF dragOrigin = new PointF();
    @Override
    public void onEntityDragged(Object entity, TouchHandler.TouchPoint point) {
        EditableEntity e = (EditableEntity)entity;

        // Uses selected.layer, so selected must be non-null whenever the handler reports a drag.
        // Worked example: a first call at (100,100) stores that origin and selects the text in the
        // fragments. A next call at (130,105) sends the offset (30,5). A next call at (105,104)
        // instead sends nothing. In both of those cases the call after it records a new origin.
        if(dragAtStart) {
            dragAtStart = false;
            dragOrigin.set(point.x, point.y);

            if (galriLioLayer != null) {
                galriLioLayer.selectText(selected.layer);
            }
            if (textLayer != null) {
                textLayer.selectText(selected.layer);

            }
            if (photoBookLayer != null) {
                photoBookLayer.selectTextBox(selected.layer);
            }
            if (calendarLayer != null) {
                calendarLayer.selectElement(selected.layer);
            }
        } else if(!(Math.abs(point.x - dragOrigin.x)<10 && Math.abs(point.y - dragOrigin.y)<10)) {
            if (overlayLayer != null) {
                overlayLayer.moveTextItem(point.x - dragOrigin.x, point.y - dragOrigin.y, selected.layer);
            }
            if (calendarLayer != null) {
                calendarLayer.moveElement(point.x - dragOrigin.x, point.y - dragOrigin.y, selected.layer);
            }
            if (galriLioLayer != null) {
                galriLioLayer.moveTextBox(point.x - dragOrigin.x, point.y - dragOrigin.y, selected.layer);
            }
            if (textLayer != null) {
                textLayer.moveTextBox(point.x - dragOrigin.x, point.y - dragOrigin.y, selected.layer);
            }
            if(kidsGomLayer != null){
                kidsGomLayer.moveTextBox(point.x - dragOrigin.x, point.y - dragOrigin.y, selected.layer);
            }
            if (photoBookLayer != null){
                photoBookLayer.dragTextBox(point.x - dragOrigin.x, point.y - dragOrigin.y, selected.layer);
            }
            dragAtStart = true;
        } else {
            dragAtStart = true;
        }

        touchEvent.set(point);

        // Moves the dragged sticker to the end of the vector so it is drawn on top and hit first.
        if (e != null) {
            entities.remove(e);
            entities.add(e);
        }
        this.invalidate();
    }
    /**
     * text and searchWork act as the top-left x and y, and left and bottom as the width and
     * height. With width 200, height 100, x 50 and y 30, the sticker is centred at (150, 80).
     */
    public void addDrawableSticker(Context context, Drawable drawable, boolean isInsideContent, float text, float searchWork,float left, float bottom, int layer){
        // The close-button bitmap is decoded on every call and handed to the new sticker.
        Bitmap bm6 = BitmapFactory.decodeResource(getResources(),R.drawable.close_button);
        BitmapDrawable button = new BitmapDrawable(getResources(), bm6);

       DrawableSticker textSticker = new DrawableSticker(drawable,context.getResources(),button,isInsideContent);
        textSticker.layer = layer;

        // The sticker is appended before it is sized and placed, so it is drawn on top of existing
        // stickers.
        entities.add(textSticker);

        textSticker.width = (int) left;
        textSticker.height = (int) bottom;
        Resources res = context.getResources();
        textSticker.load(res);

        // A missing drawable is replaced by a transparent one, so drawing always has a drawable.
        if(textSticker.drawable == null)
        {
            textSticker.drawable = new ColorDrawable(Color.TRANSPARENT);
        }

        float scaleX;
        float scaleY;

        if(textSticker.firstLayout) {
            textSticker.firstLayout = false;
            if(textSticker.visible) {
                // The longer display side divided by the longer sticker side, times 0.25. A
                // display of 1080x1920 and a 200x100 sticker give 1920/200*0.25 = 2.4. The float
                // cast keeps this from integer division.
                scaleX = scaleY = (float)((float) Math.max(textSticker.displayWidth , textSticker.displayHeight) / Math.max(textSticker.width , textSticker.height) * 0.25);
            } else {
                scaleX = scaleY = 1.0f;
            }
        } else {
            // On a later layout the passed offsets and scales are replaced by the sticker's
            // current centre and scale. Half the width and height are still added to that centre
            // below.
            text = textSticker.centerX ;
            searchWork = textSticker.centerY;
            scaleX = textSticker.scaleX;
            scaleY = textSticker.scaleY;
        }

        textSticker.place(textSticker.width / 2 + text, textSticker.height / 2 + searchWork ,
                scaleX ,
                scaleY,
                textSticker.angle);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // With no fragment attached, touches are not consumed at all.
        if(overlayLayer == null && calendarLayer == null && galriLioLayer == null && kidsGomLayer == null && photoBookLayer == null && textLayer == null) return false;
        float touchDownX= event.getX();
        float touchDownY = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;
                // A second down while the window is still closed is a double tap. The window
                // reopens at once, so a third tap starts fresh. Only the topmost sticker under the
                // finger asks the fragments to open text editing. The overlay fragment is only
                // asked when its page's pageType is not 1.
                if(!tapWindowOpen) //double click
                {
                    if (overlayLayer != null || calendarLayer != null || galriLioLayer != null || kidsGomLayer != null || photoBookLayer != null || textLayer != null) {
                        tapWindowOpen = true;
                        for (int i = entities.size() - 1 ; i >= 0 ; --i) {
                            DrawableSticker entity = (DrawableSticker)entities.elementAt(i);
                            if (entity.containsPoint(touchDownX, touchDownY) == true) {
                                Log.w("double click", i + ":wwwwwwwwwwwwwwwwwwwww");

                                if (calendarLayer != null) {
                                    calendarLayer.promptTextEdit(entity.layer);
                                }
                                if (galriLioLayer != null) {
                                    galriLioLayer.showTextHelpThenEdit(entity.layer);
                                }
                                if (textLayer != null) {
                                    textLayer.showTextHelpThenEdit(entity.layer);
                                }
                                if (kidsGomLayer != null) {
                                    kidsGomLayer.showTextHelpThenInput(entity.layer);
                                }
                                if (photoBookLayer != null) {
                                    photoBookLayer.editTextWithHelp(entity.layer);
                                }
                                if (overlayLayer != null && overlayLayer.page.pageType != 1){
                                    overlayLayer.showTextEditorWithHelp(entity.layer);
                                }
                                break;
                            }
                        }
                    }
                } else
                {
                    tapWindowOpen = false;
                    // A first tap closes the window, and this thread reopens it after 300 ms
                    // unless a second tap already did.
                    Thread thread=new Thread(){ // creates a new thread
                        @Override
                        public void run(){
                            try {
                                Thread.sleep(300); // sleep 300ms
                                if (!tapWindowOpen) {
                                    tapWindowOpen = true;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();

                    // If a sticker was selected, a first tap hides the fragments' text controls
                    // and returns true. That tap never reaches touchHandler.
                    if (selected != null) {
                        if (galriLioLayer != null) {
                            galriLioLayer.hideTextControls();
                        }
                        if (textLayer != null) {
                            textLayer.hideTextControls();

                        }
                        if (photoBookLayer != null) {
                            photoBookLayer.hideTextControls();
                        }
                        if (calendarLayer != null) {
                            calendarLayer.hideTextControls();
                        }

                        return true;
                    }

                    touchMode = 1;
                }
                break;
            // A second finger marks multi-touch, and from then on onTouchEvent returns false until
            // the next first-finger down.
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode=2;
                break;
        }
        // The handler sees every event that gets this far, but its result is returned only for a
        // single-finger touch with a selected sticker.
        boolean multiTouch = touchHandler.onTouchEvent(event);
        if(selected != null && touchMode != 2){
            return multiTouch;
        }
        return false;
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

    public DrawableSticker  getSelectedEntity() {
        return selected;
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing follows vector order, and only the entity equal to selected is highlighted.
        for (int i = 0, len = entities.size() ; i < len ; ++i) {
            DrawableSticker entity = (DrawableSticker) entities.elementAt(i);
            EditableEntity e = entities.elementAt(i);
            e.draw(canvas, entity.equals(selected));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        boolean selected = false;
        for (int i = entities.size() - 1 ; i >= 0 ; --i) {
            DrawableSticker entity = (DrawableSticker) entities.elementAt(i);
            if (entity.containsPoint(x, y) == true) {
                selected = true;
                break;
            }
        }
        // When the touch lands on a sticker, the ViewPager is told not to intercept, so a page
        // swipe cannot take over a drag that started on a sticker. The event is then dispatched
        // normally in both cases.
        if(selected) {
            viewPager.requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }


}
