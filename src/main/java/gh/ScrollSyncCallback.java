/*
 * Handler callback: when its message arrives, the item width is turned from dp into pixels and the
 * strip is scrolled past every bookmark held in BookmarkStore.bookmarks.
 */
package gh;

import android.os.Handler;
import android.os.Message;

import app.model.BookmarkStore;
import app.render.AppUtils;
import fenralix.app.airophotobook.AiroSelectImageActivity;
import fenralix.app.utils.HorizontalListView;
import util.ContentValuesHelper;

/**
 * Scrolls the strip of selected photos to its end once the strip has been laid out, so the photo
 * picked last is in view. Each strip item is 80dp wide.
 */
public class ScrollSyncCallback implements Handler.Callback {

    public final AiroSelectImageActivity activity;
    public final HorizontalListView listView;

    public ScrollSyncCallback(AiroSelectImageActivity activity, HorizontalListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The width is passed to scrollToEnd in pixels, so the 80dp must first be converted for
        // the screen density.
        int itemWidth = AppUtils.dipToPx(activity, 80.0F);
        ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, itemWidth, listView);
        // True marks the message as handled, so no other callback of the handler sees it.
        return true;
    }
}
