/*
 * Turns every fling into a single dpad key step, so the gallery moves one item at a time, and
 * ignores a selection request for the item already selected.
 */
package fenralix.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/** A Gallery where one fling moves exactly one item, left or right. */
@SuppressWarnings("deprecation")
public class OneFlingGallery extends Gallery {

    public OneFlingGallery(Context context) {
        super(context);
    }

    public OneFlingGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OneFlingGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A finger moving right goes to the previous item; if an event is missing, the gallery
        // moves to the next item.
        boolean toLeft = e1 != null && e2 != null && e2.getX() > e1.getX();
        onKeyDown(toLeft ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        return true;
    }

    /** Selects a new position only: the selection callback comes once a change, as on a device. */
    @Override
    public void setSelection(int position) {
        if (position != getSelectedItemPosition()) super.setSelection(position);
    }
}
