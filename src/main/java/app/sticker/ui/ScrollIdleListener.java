/*
 * Redraws the edit activity's bottomList only when a HorizontalListView scroll comes to rest.
 * Every other scroll state is ignored, so no redraw happens while scrolling.
 */
package app.sticker.ui;

import fenralix.app.longsticker.LongStickerEditActivity;
import fenralix.app.utils.HorizontalListView;

public class ScrollIdleListener implements HorizontalListView.OnScrollStateChangedListener {
    public final LongStickerEditActivity activity;
    public ScrollIdleListener(LongStickerEditActivity activity) { this.activity = activity; }
    @Override
    public void onScrollStateChanged(HorizontalListView.OnScrollStateChangedListener.ScrollState scrollState) {
        if (scrollState == HorizontalListView.OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE) activity.bottomList.invalidate();
    }
}
