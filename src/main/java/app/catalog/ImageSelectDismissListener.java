/*
 * Runs when the image-select confirm dialog is dismissed. On confirm, it turns each selected
 * bookmark into a new entry in the shared BookmarkStore.bookmarks list. Page 0 items come from the
 * local PhotoCache, and other pages come from BookmarkStore.sessions. Each item is checked for
 * format and size and placed in the first free slot of the activity's selection grid. The
 * activity's current page then moves to follow the filled slots. Afterwards the preview or
 * selection info is refreshed, and a delayed layout message is posted.
 */
package app.catalog;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Objects;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LabeledConfirmDialog;

import fenralix.app.galrilio.probook.GalriLioSelectImageActivity;
import fenralix.app.photoprint.PhotoCache;

public class ImageSelectDismissListener implements DialogInterface.OnDismissListener {
    public final GalriLioSelectImageActivity activity;
    public final ArrayList selectedItems;

    public ImageSelectDismissListener(GalriLioSelectImageActivity galriLioSelectImageActivity, ArrayList arrayList) {
        this.activity = galriLioSelectImageActivity;
        this.selectedItems = arrayList;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The dialog must be a LabeledConfirmDialog. Dismissing it without confirming leaves
        // everything unchanged.
        if (((LabeledConfirmDialog) dialogInterface).confirmed) {
            int i = 0;
            try {
                for (; i < this.selectedItems.size(); i++) {
                    BookmarkStore.Bookmark bookmark = (BookmarkStore.Bookmark) this.selectedItems.get(i);
                    // A fresh bookmark is built that carries only the page and the resolved id.
                    // Position and flag are filled in later, and only if the item is accepted.
                    BookmarkStore.Bookmark bookmark2 = new BookmarkStore.Bookmark();
                    bookmark2.page = bookmark.page;
                    int page = bookmark.page;
                    PhotoCache.PhotoItem photoItem = null;
                    PhotoCache.PhotoItem foundPhoto = null;
                    EntryList.ListEntry listEntry = null;
                    if (page == 0) {
                        for (int j = 0; j < PhotoCache.items.size(); j++) {
                            // The scan does not stop at a match, so when ids repeat the last
                            // matching photo wins.
                            if (PhotoCache.items.get(j).id == bookmark.bookId.longValue()) {
                                foundPhoto = PhotoCache.items.elementAt(j);
                                bookmark2.bookId = foundPhoto.id;
                            }
                        }
                        if (foundPhoto == null) {
                            // A photo id that is no longer in the cache is skipped. Nothing is
                            // added and no grid slot is used.
                            continue;
                        }
                        listEntry = null;
                        photoItem = foundPhoto;
                    } else {
                        for (int j = 0; j < BookmarkStore.sessions.elementAt(bookmark.page).entries.size(); j++) {
                            if (BookmarkStore.sessions.elementAt(bookmark.page).entries.get(j).entryId == bookmark.bookId.longValue()) {
                                listEntry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(j);
                                bookmark2.bookId = listEntry.entryId;
                            }
                        }
                        if (listEntry == null) {
                            continue;
                        }
                    }
                    int width = 0;
                    int height = 0;
                    int rotation = 0;
                    if (photoItem != null) {
                        // Dimensions are loaded only when either one is still 0. The title is
                        // refreshed from the EXIF date at the same time.
                        if (photoItem.width == 0 || photoItem.height == 0) {
                            photoItem.loadDimensions();
                            photoItem.title = PageRenderer.readExifDate(photoItem.path);
                        }
                        width = photoItem.width;
                        height = photoItem.height;
                        rotation = AppUtils.getExifRotation(photoItem.path);
                    }
                    if (90 == rotation || 270 == rotation) {
                        int rawWidth = photoItem.width;
                        int rawHeight = photoItem.height;
                        if (rawWidth > rawHeight) {
                            height = rawWidth;
                            width = rawHeight;
                        }
                    }
                    String extension;
                    long fileSize;
                    // Local photos report their own extension and byte size. List entries use
                    // imageUrl as the extension and a fixed size equal to the limit below, so the
                    // size test always passes for them.
                    if (bookmark2.page == 0) {
                        extension = photoItem.extension;
                        fileSize = photoItem.size;
                    } else {
                        width = listEntry.width;
                        height = listEntry.height;
                        extension = listEntry.imageUrl;
                        fileSize = 31457280L;
                    }
                    // A negative dimension forces the extension "UNKNOWN", which fails the format
                    // test, so the item is rejected.
                    if (width < 0 || height < 0) {
                        extension = "UNKNOWN";
                    }
                    // Find the first empty slot in the selection grid.
                    int row = 0;
                    // If every slot is already filled, row and column stay at 0.
                    int column = 0;
                    boolean found = false;
                    for (int r = 0; r < this.activity.selectionGrid.size(); r++) {
                        for (int c = 0; c < this.activity.selectionGrid.get(r).size(); c++) {
                            if (!this.activity.selectionGrid.get(r).get(c).booleanValue()) {
                                column = c;
                                row = r;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                    // cropSizes must have the same row and column shape as selectionGrid, because
                    // the chosen slot indexes both.
                    int minWidth = this.activity.cropSizes.get(row).get(column).width;
                    int minHeight = this.activity.cropSizes.get(row).get(column).height;
                    // After this swap, width is the shorter side and height the longer. For
                    // example, 4000x3000 becomes width 3000 and height 4000 before being compared
                    // with the slot's minimums.
                    if (width > height) {
                        int swap = height;
                        height = width;
                        width = swap;
                    }
                    // Only supported formats within the size limits are accepted.
                    if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                            || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                            || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && fileSize <= 31457280L) {
                        if (bookmark2.page == 0) {
                            photoItem.selected = true;
                        } else {
                            Objects.requireNonNull(listEntry);
                        }
                        bookmark2.positionX = row;
                        bookmark2.positionY = column;
                        // An undersized image is still accepted, but it is flagged. For example, a
                        // short side of 1000 against a minWidth of 1200 sets flagged.
                        if (width < minWidth || height < minHeight) {
                            bookmark2.flagged = true;
                        }
                        BookmarkStore.bookmarks.add(bookmark2);
                        this.activity.selectionGrid.get(row).set(column, Boolean.TRUE);
                        // The current page stays on this row while it still has a free slot. Once
                        // the row is full it moves to the next one, so filling the last slot of
                        // row 2 sets currentPage to 3.
                        boolean rowHasEmpty = false;
                        for (int index = 0; index < this.activity.selectionGrid.get(row).size(); index++) {
                            if (!this.activity.selectionGrid.get(row).get(index).booleanValue()) {
                                rowHasEmpty = true;
                                break;
                            }
                        }
                        if (rowHasEmpty) {
                            this.activity.currentPage = row;
                        } else {
                            this.activity.currentPage = row + 1;
                        }
                        // This counts every bookmark in the shared list, including ones added
                        // before this dialog. The loop stops only when the count exactly equals
                        // maxSelectCount.
                        if (BookmarkStore.bookmarks.size() == this.activity.maxSelectCount) {
                            break;
                        }
                    }
                }
                GalriLioSelectImageActivity galriLioSelectImageActivity = this.activity;
                if (galriLioSelectImageActivity.previewVisible) {
                    galriLioSelectImageActivity.showPage(galriLioSelectImageActivity.currentPage);
                    this.activity.refreshPageAdapter();
                } else {
                    galriLioSelectImageActivity.updateSelectedInfo();
                }
                // Message 0 goes to layoutHandler after 50 ms, and only when every item was
                // processed without an exception.
                this.activity.layoutHandler.sendEmptyMessageDelayed(0, 50L);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
