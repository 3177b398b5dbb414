/*
 * A scroll-state callback for the edit screen's horizontal thumbnail list; it keeps the activity
 * so it can reach that list.
 */
package cards;

import fenralix.app.photocard.PhotoCardEditActivity;
import fenralix.app.utils.HorizontalListView;

/** Redraws the photo card thumbnail strip once it stops scrolling. */
public class ListScrollListener implements HorizontalListView.OnScrollStateChangedListener {
    public final PhotoCardEditActivity activity;

    public ListScrollListener(PhotoCardEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(HorizontalListView.OnScrollStateChangedListener.ScrollState scrollState) {
        // Only the idle state triggers a redraw; every other scroll state does nothing.
        if (scrollState == HorizontalListView.OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE) activity.bottomList.invalidate();
    }
}
