/*
 * Rebuilds a saved selection after the restore dialog is confirmed. Each saved bookmark is looked
 * up again, copied into a new bookmark with a fresh grid cell, and appended to the shared
 * BookmarkStore.bookmarks. The matched item's selection counter is raised, and the grid and the
 * selected list refresh once at the end.
 */
package fenralix.app.gallery;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.upload.LabeledConfirmDialog;
import fenralix.app.photoprint.PhotoCache;

/**
 * After the "restore the previous selection?" dialog closes with a yes, selects the saved photos
 * again in their saved order, each in the next free cell of the selection grid. Photos that were
 * moved or deleted, and sessions no longer loaded, are skipped; the run stops when maxCount
 * photos are selected.
 */
public class SavedSelectionDismissListener implements DialogInterface.OnDismissListener {
    public final GalleryActivity activity;
    public final ArrayList<BookmarkStore.Bookmark> selection;

    public SavedSelectionDismissListener(GalleryActivity activity, ArrayList<BookmarkStore.Bookmark> selection) {
        this.activity = activity;
        this.selection = selection;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The cast assumes this listener is only set on a LabeledConfirmDialog. Closing the dialog
        // without confirming restores nothing.
        if (!((LabeledConfirmDialog) dialogInterface).confirmed) {
            return;
        }
        for (int i = 0; i < selection.size(); i++) {
            // The limit counts every bookmark in the store, not only restored ones. With maxCount
            // 10 and 8 already selected, at most 2 are restored. Skipped items don't count toward
            // it.
            if (BookmarkStore.bookmarks.size() >= activity.maxCount) {
                break;
            }
            BookmarkStore.Bookmark saved = selection.get(i);
            BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
            bookmark.page = saved.page;
            // Page 0 is matched by id against PhotoCache.items. Any other page is an index into
            // BookmarkStore.sessions and is matched by entryId. A saved bookmark whose bookId is
            // null would throw on longValue().
            if (saved.page == 0) {
                PhotoCache.PhotoItem photo = null;
                for (int j = 0; j < PhotoCache.items.size(); j++) {
                    if (PhotoCache.items.get(j).id == saved.bookId.longValue()) {
                        photo = PhotoCache.items.elementAt(j);
                        break;
                    }
                }
                if (photo == null) {
                    continue;
                }
                bookmark.bookId = photo.id;
                photo.selected = true;
                // The counter is incremented, not set, so a photo that appears twice in the saved
                // list is counted twice.
                photo.selectedCount++;
            } else {
                if (saved.page >= BookmarkStore.sessions.size()) {
                    continue;
                }
                EntryList session = BookmarkStore.sessions.elementAt(saved.page);
                EntryList.ListEntry entry = null;
                for (int j = 0; j < session.entries.size(); j++) {
                    if (session.entries.elementAt(j).entryId == saved.bookId.longValue()) {
                        entry = session.entries.elementAt(j);
                        break;
                    }
                }
                if (entry == null) {
                    continue;
                }
                bookmark.bookId = entry.entryId;
                entry.selectedCount++;
            }
            // The cell is marked as taken in selectionGrid right after the add, before the next
            // saved item asks for a free row and column.
            bookmark.positionX = activity.findFreeRow();
            bookmark.positionY = activity.findFreeColumn();
            bookmark.flagged = saved.flagged;
            BookmarkStore.bookmarks.add(bookmark);
            activity.selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.TRUE);
        }
        activity.refreshGrid();
        activity.refreshSelectedList();
    }
}
