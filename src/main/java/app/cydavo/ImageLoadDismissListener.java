/*
 * Turns a confirmed dialog into new bookmarks for the images the user picked. Each incoming
 * bookmark is resolved to its source: a PhotoCache item when page is 0, otherwise an entry in the
 * BookmarkStore.sessions element at that page index. Its type, size and dimensions are read, and a
 * new bookmark is appended to BookmarkStore.bookmarks only if format, size and dimension limits
 * pass. The loop stops when the store reaches maxSelect. The listener then refreshes the gallery
 * or the selected strip and sends message 0 to the activity's dataHandler after 50 ms. An
 * unconfirmed dismissal changes nothing.
 */
package app.cydavo;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LabeledConfirmDialog;

import fenralix.app.cydavo.CydaVoSelectImageActivity;
import fenralix.app.photoprint.PhotoCache;

public class ImageLoadDismissListener implements DialogInterface.OnDismissListener {
    public final CydaVoSelectImageActivity activity;

    /**
     * Holds BookmarkStore.Bookmark objects that are only read; a fresh bookmark is built from
     * each.
     */
    public final ArrayList items;

    public ImageLoadDismissListener(CydaVoSelectImageActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // An exception in the loop is printed and skips the refresh and message at the end.
        // Bookmarks added before it stay in the store.
        if (((LabeledConfirmDialog) dialog).confirmed) {
            try {
                for (int i = 0; i < items.size(); i++) {
                    BookmarkStore.Bookmark copyFrom = (BookmarkStore.Bookmark) items.get(i);
                    BookmarkStore.Bookmark bm = new BookmarkStore.Bookmark();
                    PhotoCache.PhotoItem item = null;
                    EntryList.ListEntry entry = null;
                    bm.page = copyFrom.page;
                    // A page of 0 means a local photo looked up by id in PhotoCache. If several
                    // items share the id, the last match wins, because the loop does not stop
                    // early.
                    if (bm.page == 0) {
                        for (int j = 0; j < PhotoCache.items.size(); j++) {
                            if (PhotoCache.items.get(j).id == copyFrom.bookId) {
                                item = PhotoCache.items.elementAt(j);
                                bm.bookId = item.id;
                            }
                        }
                        // Photos that are no longer in the cache are skipped without creating a
                        // bookmark.
                        if (item == null)
                            continue;
                    } else {
                        for (int j = 0; j < BookmarkStore.sessions.elementAt(bm.page).entries.size(); j++) {
                            if (BookmarkStore.sessions.elementAt(bm.page).entries.get(j).entryId
                                    == copyFrom.bookId) {
                                entry = BookmarkStore.sessions.elementAt(bm.page).entries.elementAt(j);
                                bm.bookId = entry.entryId;
                            }
                        }
                        // An entry no longer in its session is skipped.
                        if (entry == null)
                            continue;
                    }

                    // Only local photos have their size and rotation read here
                    int imageWidth = 0;
                    int imageHeight = 0;
                    if (item != null) {
                        // Dimensions and the EXIF date are loaded lazily, only while either side
                        // is still 0.
                        if (item.width == 0 || item.height == 0) {
                            item.loadDimensions();
                            item.title = PageRenderer.readExifDate(item.path);
                        }
                        imageWidth = item.width;
                        imageHeight = item.height;
                        int rotate = AppUtils.getExifRotation(item.path);
                        // With a 90 or 270 degree EXIF rotation, a 4000x3000 photo is treated as
                        // 3000x4000.
                        if (90 == rotate || 270 == rotate) {
                            if (item.width > item.height) {
                                imageWidth = item.height;
                                imageHeight = item.width;
                            }
                        }
                    }
                    String imageType;
                    long imageSize;
                    if (bm.page == 0) {
                        imageType = item.extension;
                        imageSize = item.size;
                    } else {
                        // Session entries use their stored dimensions and imageUrl as the type.
                        // The size is fixed at exactly the 30 MB limit, 31,457,280 bytes, so the
                        // size test always passes for them.
                        imageWidth = entry.width;
                        imageHeight = entry.height;
                        imageType = entry.imageUrl;
                        imageSize = 1024 * 30 * 1024;
                    }

                    // Negative dimensions force the type to UNKNOWN, which the format check below
                    // rejects.
                    if (imageWidth < 0 || imageHeight < 0) {
                        imageType = "UNKNOWN";
                    }

                    // Finds the first false cell of selectionGrid in row-major order. If every
                    // cell is true, row and column stay 0.
                    boolean foundEmpty = false;
                    int foundRow = 0;
                    int foundCol = 0;
                    for (int row = 0; row < activity.selectionGrid.size(); row++) {
                        for (int col = 0; col < activity.selectionGrid.get(row).size(); col++) {
                            if (!activity.selectionGrid.get(row).get(col)) {
                                foundEmpty = true;
                                foundRow = row;
                                foundCol = col;
                                break;
                            }
                        }
                        if (foundEmpty)
                            break;
                    }

                    // Makes width the short side, so 5000x3000 becomes 3000x5000. The 13000 limits
                    // and the minimum-size test then compare short side to short side.
                    if (imageWidth > imageHeight) {
                        int ii = imageWidth;
                        imageWidth = imageHeight;
                        imageHeight = ii;
                    }

                    // Accepts jpg, jpeg, png, heic and heif in any letter case; any other type is
                    // dropped.
                    if (
                            (imageType.toLowerCase().equals("jpg") || imageType.toLowerCase().equals("jpeg")
                                    || imageType.toLowerCase().equals("png") || imageType.toLowerCase().equals("heic") ||
                                    imageType.toLowerCase().equals("heif")
                            )
                                    && imageWidth <= 13000 &&
                                    imageHeight <= 13000 && imageSize <= 1024 * 30 * 1024
                    ) {
                        if (bm.page == 0) {
                            item.selected = true;
                            item.selectedCount += 1;
                        } else {
                            entry.selectedCount += 1;
                        }
                        bm.positionX = foundRow;
                        bm.positionY = foundCol;
                        // Images below the activity's minimum size are still added, but flagged.
                        if (imageWidth < activity.minWidth || imageHeight < activity.minHeight) {
                            bm.flagged = true;
                        }

                        // positionY ends up as the new bookmark's index in
                        // BookmarkStore.bookmarks.
                        bm.positionY = BookmarkStore.bookmarks.size();
                        BookmarkStore.bookmarks.add(bm);
                        // Ends the loop when this add makes the store size equal maxSelect.
                        if (BookmarkStore.bookmarks.size() == activity.maxSelect)
                            break;
                    }
                }

                // The expanded preview reloads the current gallery page; otherwise only the
                // selected strip is redrawn.
                if (activity.previewExpanded) {
                    activity.setGalleryPage(activity.currentPage);
                    activity.refreshGallery();
                } else
                    activity.refreshSelectedStrip();
                activity.dataHandler.sendEmptyMessageDelayed(0, 50);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
