/*
 * Click handler of the remove button. It edits shared state in BookmarkStore and PhotoCache, then
 * asks the activity to redraw.
 */
package gh;

import android.view.View;

import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import fenralix.app.airophotobook.AiroSelectImageActivity;
import fenralix.app.photoprint.PhotoCache;

/**
 * Remove button of a photo in the strip of selected photos: the button's tag is the photo's
 * bookmark. The bookmark is dropped, a gallery photo is marked unselected, the groups' "all
 * selected" marks are worked out again and the photo grid is refreshed.
 */
public class SelectionSource implements View.OnClickListener {

    public final AiroSelectImageActivity activity;

    public SelectionSource(AiroSelectImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Bookmark bookmark = (Bookmark) view.getTag();
        // A button without a tag is ignored and nothing changes.
        if (bookmark == null) return;
        BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
        // Only a gallery-source bookmark is looked up in PhotoCache by its bookId. If no item is
        // found, only the bookmark is dropped.
        if (bookmark.page == AiroSelectImageActivity.GALLERY_SOURCE) {
            PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
            if (photo != null) photo.selected = false;
        }
        // Each group with children is checked again, since removing a photo can clear its group's
        // mark. Groups without children are skipped.
        for (int i = 0; i < activity.items.size(); i++) {
            if (activity.items.get(i).children != null && !activity.items.get(i).children.isEmpty()) {
                activity.updateGroupChecked(i);
            }
        }
        // The refresh comes last, so the grid shows the bookmark, photo and group changes
        // together.
        activity.refreshAdapter();
    }
}
