/*
 * Once a confirmation dialog closes with confirmation, places each chosen bookmark into the next
 * free slot of the activity's selection grid. A page-0 source is looked up in PhotoCache and any
 * other source in a BookmarkStore session. Its dimensions, format and size are checked against
 * fixed limits, and each accepted item becomes a new bookmark in BookmarkStore.bookmarks carrying
 * its grid row and column. Placement stops at the activity's photo limit. The activity then
 * refreshes its preview or its selection info and gets a delayed message on its handler.
 */
package app.calendar;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Objects;

import app.model.BookmarkStore;
import app.model.EntryList;
import fenralix.app.photoprint.PhotoCache;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LabeledConfirmDialog;

import fenralix.app.newcalendar.CalendarSelectImageActivity;

public class SelectImageDismissListener implements DialogInterface.OnDismissListener {
    public final CalendarSelectImageActivity activity;

    // Holds BookmarkStore.Bookmark items
    public final ArrayList list;

    public SelectImageDismissListener(CalendarSelectImageActivity activity, ArrayList list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LabeledConfirmDialog c2 = (LabeledConfirmDialog) dialog;
        // A dismissal without confirmation leaves the grid and the bookmarks untouched.
        if (!c2.confirmed) return;

        int i = 0;
        // Any exception ends the loop and is only printed; items placed before it stay placed, and
        // the screen refresh below is skipped.
        try {
            for (; i < this.list.size(); i++) {
                BookmarkStore.Bookmark src = (BookmarkStore.Bookmark) this.list.get(i);
                BookmarkStore.Bookmark dest = new BookmarkStore.Bookmark();
                dest.page = src.page;

                int imgWidth = 0;
                int imgHeight = 0;
                PhotoCache.PhotoItem pItem = null;
                EntryList.ListEntry listEntry = null;

                // Page 0 means a local photo looked up by id in PhotoCache; the loop does not
                // break, so the last matching item wins.
                if (src.page == 0) {
                    for (int j = 0; j < PhotoCache.items.size(); j++) {
                        if (PhotoCache.items.get(j).id == src.bookId.longValue()) {
                            pItem = PhotoCache.items.elementAt(j);
                            dest.bookId = Long.valueOf(pItem.id);
                        }
                    }

                    // An id with no cached photo is skipped without taking a slot.
                    if (pItem == null) continue;
                } else {
                    // Other pages look up the entry by entryId in the session stored at index
                    // page.
                    for (int j = 0; j < BookmarkStore.sessions.elementAt(src.page).entries.size(); j++) {
                        if (BookmarkStore.sessions.elementAt(src.page).entries.get(j).entryId == src.bookId.longValue()) {
                            listEntry = BookmarkStore.sessions.elementAt(src.page).entries.elementAt(j);
                            dest.bookId = Long.valueOf(listEntry.entryId);
                        }
                    }
                }

                if (pItem != null) {
                    // A zero width or height means the dimensions have not been read yet; loading
                    // them also fills the title from the EXIF date.
                    if (pItem.width == 0 || pItem.height == 0) {
                        pItem.loadDimensions();
                        pItem.title = PageRenderer.readExifDate(pItem.path);
                    }

                    imgWidth = pItem.width;
                    imgHeight = pItem.height;
                    int orientation = AppUtils.getExifRotation(pItem.path);

                    // With a 90 or 270 degree rotation and a bitmap stored wider than tall, width
                    // and height are swapped to the displayed orientation.
                    if ((90 == orientation || 270 == orientation) &&
                            pItem.width > pItem.height) {
                        imgWidth = pItem.height;
                        imgHeight = pItem.width;
                    }
                }

                String extension;
                long fileSize;

                if (dest.page == 0) {
                    extension = pItem.extension;
                    fileSize = pItem.size;
                } else {
                    imgWidth = listEntry.width;
                    imgHeight = listEntry.height;
                    extension = listEntry.imageUrl;
                    // Entries from other pages get a fixed size of 31,457,280 bytes, exactly the
                    // limit checked below, so they always pass the size test.
                    fileSize = 2 * 15 * 1024 * 1024;
                }

                // Negative dimensions make the format unsupported, which rejects the item.
                if (imgWidth < 0 || imgHeight < 0) {
                    extension = "UNKNOWN";
                }

                // First slot that is not filled yet
                int row = 0;
                int col = 0;
                boolean found = false;

                // Row-major scan for the first false slot; when no slot is free, row and col stay
                // 0.
                for (int r = 0; r < this.activity.selectionGrid.size(); r++) {
                    for (int c = 0; c < this.activity.selectionGrid.get(r).size(); c++) {
                        if (!this.activity.selectionGrid.get(r).get(c).booleanValue()) {
                            col = c;
                            row = r;
                            found = true;
                            break;
                        }
                    }

                    if (found) break;
                }

                // Minimum pixel size for the chosen cell, compared against the image after its
                // sides are ordered below.
                int minWidth = this.activity.pageCellSizes.get(row).get(col).width;
                int minHeight = this.activity.pageCellSizes.get(row).get(col).height;

                // Shorter side first
                if (imgWidth > imgHeight) {
                    int temp = imgWidth;
                    imgWidth = imgHeight;
                    imgHeight = temp;
                }

                boolean supported = extension.toLowerCase().equals("jpg") ||
                        extension.toLowerCase().equals("jpeg") ||
                        extension.toLowerCase().equals("png") ||
                        extension.toLowerCase().equals("heic") ||
                        extension.toLowerCase().equals("heif");

                // Accepts only JPEG, PNG or HEIC/HEIF files with both sides at most 13000 pixels
                // and at most 30 MiB. Example: a 4000x13500 JPEG is rejected, while a 3000x4000
                // PNG of 5 MB passes.
                if (supported &&
                        imgWidth <= 13000 &&
                        imgHeight <= 13000 &&
                        fileSize <= 2 * 15 * 1024 * 1024) {
                    if (dest.page == 0) {
                        pItem.selected = true;
                    } else {
                        Objects.requireNonNull(listEntry);
                    }

                    // The row goes into positionX and the column into positionY.
                    dest.positionX = row;
                    dest.positionY = col;

                    // An image with either side below the cell minimum is flagged but still
                    // placed. Example: 800x1200 against a 1000x1000 cell is flagged.
                    if (imgWidth < minWidth || imgHeight < minHeight) {
                        dest.flagged = true;
                    }

                    BookmarkStore.bookmarks.add(dest);
                    this.activity.selectionGrid.get(row).set(col, Boolean.TRUE);

                    // When the row just filled has no free slot left, currentPage moves to the
                    // next row index. That index equals the grid's row count after the last row
                    // fills.
                    boolean rowHasFree = false;
                    for (int k = 0; k < this.activity.selectionGrid.get(row).size(); k++) {
                        if (!this.activity.selectionGrid.get(row).get(k).booleanValue()) {
                            rowHasFree = true;
                            break;
                        }
                    }

                    if (!rowHasFree) {
                        row++;
                    }
                    this.activity.currentPage = row;

                    // Stop once the total bookmark count reaches maxPhotoCount, leaving the rest
                    // of the list unplaced.
                    if (BookmarkStore.bookmarks.size() == this.activity.maxPhotoCount) {
                        break;
                    }
                }
            }

            if (activity.previewVisible) {
                activity.updatePageLabel(activity.currentPage);
                activity.refreshPreview();
            } else {
                activity.refreshSelectionInfo();
            }
            // Posted after either refresh branch, with a 50 ms delay.
            activity.sourceWaitHandler.sendEmptyMessageDelayed(0, 50L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
