/*
 * When the confirm dialog closes with confirmed set, each selected bookmark is matched either to a
 * local photo in PhotoCache (page 0) or to an entry of BookmarkStore.sessions at its page. It is
 * then checked for type, file size and pixel limits and placed in the first free slot of the
 * activity's selectionGrid. Accepted items are appended to BookmarkStore.bookmarks until
 * maxSelectCount is reached, with currentPage following the fill position. The preview or the
 * selected strip is then refreshed, and applyWaitHandler gets a message after 50 ms. Any exception
 * is printed and ends the whole pass, which also skips the refresh.
 */
package help;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Objects;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LabeledConfirmDialog;
import fenralix.app.newphotobook.PhotoBookSelectImageActivity;
import fenralix.app.photoprint.PhotoCache;

public class SelectImageDismissListener implements DialogInterface.OnDismissListener {

    public final PhotoBookSelectImageActivity activity;
    public final ArrayList selectedList;

    public SelectImageDismissListener(PhotoBookSelectImageActivity activity, ArrayList selectedList) {
        this.activity = activity;
        this.selectedList = selectedList;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (((LabeledConfirmDialog) dialog).confirmed) {
            try {
                for (int i = 0; i < selectedList.size(); i++) {
                    BookmarkStore.Bookmark tempBookmark = (BookmarkStore.Bookmark) selectedList.get(i);
                    BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                    bookmark.page = tempBookmark.page;
                    EntryList.ListEntry listEntry = null;
                    PhotoCache.PhotoItem photoItem = null;
                    int width = 0;
                    int height = 0;
                    if (bookmark.page == 0) {
                        // The scan has no break, so with duplicate ids the last match wins. A
                        // selection whose id is not in PhotoCache is skipped.
                        for (int j = 0; j < PhotoCache.items.size(); j++) {
                            if (PhotoCache.items.get(j).id == tempBookmark.bookId.longValue()) {
                                photoItem = PhotoCache.items.elementAt(j);
                                bookmark.bookId = photoItem.id;
                            }
                        }
                        if (photoItem == null) {
                            continue;
                        }
                    } else {
                        // If no entry in the session matches, listEntry stays null. Reading its
                        // width below then throws, and the catch ends the pass.
                        for (int j = 0; j < BookmarkStore.sessions.elementAt(tempBookmark.page).entries.size(); j++) {
                            if (BookmarkStore.sessions.elementAt(tempBookmark.page).entries.get(j).entryId == tempBookmark.bookId.longValue()) {
                                listEntry = BookmarkStore.sessions.elementAt(tempBookmark.page).entries.elementAt(j);
                                bookmark.bookId = listEntry.entryId;
                            }
                        }
                    }
                    // photoItem is read here only for a local image; a non-zero page leaves it null.
                    if (photoItem != null) {
                        // Missing dimensions are loaded on first use, and the photo's title is set
                        // to its EXIF date at the same time.
                        if (photoItem.width == 0 || photoItem.height == 0) {
                            photoItem.loadDimensions();
                            String date = PageRenderer.readExifDate(photoItem.path);
                            photoItem.title = date;
                        }
                        width = photoItem.width;
                        height = photoItem.height;
                        int rotation = AppUtils.getExifRotation(photoItem.path);
                        // For a 90 or 270 degree EXIF rotation a landscape size is swapped, so
                        // 4000 x 3000 becomes 3000 x 4000.
                        if (90 == rotation || 270 == rotation) {
                            if (photoItem.width > photoItem.height) {
                                width = photoItem.height;
                                height = photoItem.width;
                            }
                        }
                    }
                    String extension;
                    // 31457280 bytes is 30 x 1024 x 1024. Session entries keep this value, so only
                    // local photos can fail the size check.
                    long maxFileSize = 31457280l;
                    if (bookmark.page == 0) {
                        extension = photoItem.extension;
                        maxFileSize = photoItem.size;
                    } else {
                        width = listEntry.width;
                        height = listEntry.height;
                        extension = listEntry.imageUrl;
                    }
                    // UNKNOWN matches none of the accepted extensions, so a negative dimension
                    // causes the item to be skipped.
                    if (width < 0 || height < 0) {
                        extension = "UNKNOWN";
                    }
                    // first slot that has no image yet
                    boolean slotFound = false;
                    int slotPosX = 0;
                    int slotPosY = 0;
                    // Rows are searched in order, and columns within each row. If every slot is
                    // taken, the position stays at row 0, column 0.
                    for (int k = 0; k < activity.selectionGrid.size(); k++) {
                        for (int l = 0; l < activity.selectionGrid.get(k).size(); l++) {
                            if (!activity.selectionGrid.get(k).get(l).booleanValue()) {
                                slotFound = true;
                                slotPosX = k;
                                slotPosY = l;
                                break;
                            }
                        }
                        if (slotFound) break;
                    }
                    int minW = activity.minSizes.get(slotPosX).get(slotPosY).width;
                    int minH = activity.minSizes.get(slotPosX).get(slotPosY).height;
                    // Orientation is dropped here: the shorter side becomes width, so 3000 x 2000
                    // turns into 2000 x 3000. minW and minH are then compared with the short and
                    // long side.
                    if (width > height) {
                        int shorter = height;
                        height = width;
                        width = shorter;
                    }
                    // only JPEG, PNG and HEIC/HEIF images within the size limits are taken
                    if (!extension.toLowerCase().equals("jpg")
                            && !extension.toLowerCase().equals("jpeg")
                            && !extension.toLowerCase().equals("png")
                            && !extension.toLowerCase().equals("heic")
                            && !extension.toLowerCase().equals("heif")) {
                        continue;
                    }
                    if (width > 13000 || height > 13000) {
                        continue;
                    }
                    if (maxFileSize > 31457280l) {
                        continue;
                    }
                    // Local photos are marked selected in PhotoCache. A session entry must be
                    // non-null, otherwise requireNonNull throws.
                    if (bookmark.page == 0) {
                        photoItem.selected = true;
                    } else {
                        Objects.requireNonNull(listEntry);
                    }
                    bookmark.positionX = slotPosX;
                    bookmark.positionY = slotPosY;
                    // An image below the slot's minimum size is still added; it is only flagged.
                    if (width < minW || height < minH) {
                        bookmark.flagged = true;
                    }
                    BookmarkStore.bookmarks.add(bookmark);
                    activity.selectionGrid.get(slotPosX).set(slotPosY, Boolean.TRUE);
                    boolean hasEmpty = false;
                    int emptyCol = 0;
                    // This checks whether the row just filled still has a free column; if not,
                    // currentPage moves to the next row. For example, filling the last of three
                    // columns in row 2 sets currentPage to 3.
                    while (true) {
                        if (emptyCol >= activity.selectionGrid.get(slotPosX).size()) {
                            break;
                        }
                        if (!activity.selectionGrid.get(slotPosX).get(emptyCol).booleanValue()) {
                            hasEmpty = true;
                            break;
                        } else {
                            emptyCol++;
                        }
                    }
                    if (hasEmpty) {
                        activity.currentPage = slotPosX;
                    } else {
                        activity.currentPage = slotPosX + 1;
                    }
                    // The test is for equality and runs after each addition, so the loop ends once
                    // the count reaches exactly maxSelectCount.
                    if (BookmarkStore.bookmarks.size() == activity.maxSelectCount) {
                        break;
                    }
                }
                // previewVisible decides whether the preview page and gallery are redrawn or the
                // selected strip is.
                if (activity.previewVisible) {
                    activity.showPreviewPage(activity.currentPage);
                    activity.refreshPreviewGallery();
                } else {
                    activity.refreshSelectedStrip();
                }
                activity.applyWaitHandler.sendEmptyMessageDelayed(0, 50l);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
