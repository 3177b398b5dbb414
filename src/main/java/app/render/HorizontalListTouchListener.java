/*
 * Forwards every touch on the view to the list's gestureDetector. The event counts as consumed
 * only when the detector reports that it handled it.
 */
package app.render;

import android.view.MotionEvent;
import android.view.View;

import fenralix.app.utils.HorizontalListView;

public class HorizontalListTouchListener implements View.OnTouchListener {
    public final HorizontalListView mHorizontalListView;

    public HorizontalListTouchListener(HorizontalListView listView) {
        this.mHorizontalListView = listView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mHorizontalListView.gestureDetector.onTouchEvent(event);
    }
}
