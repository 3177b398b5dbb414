/*
 * Copies the bookmarks passed in into the shared BookmarkStore.bookmarks list once the user
 * confirms a LabeledConfirmDialog. Each source bookmark is looked up either in PhotoCache.items
 * (page 0) or in the entries of BookmarkStore.sessions at its page index, and copied into a new
 * Bookmark. The copy is kept only if its format, pixel size and byte size pass the limits.
 * Accepted page-0 photos are marked selected in the cache, and ones below the activity's minWidth
 * or minHeight are flagged rather than dropped. After the loop the activity's updateSelectionInfo
 * runs and its gallery handler gets a delayed message.
 */
package app.printpreview;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.model.EntryList;
import app.model.BookmarkStore;

import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoSelectMainActivity;

import app.render.AppUtils;
import app.render.PageRenderer;

import app.upload.LabeledConfirmDialog;

public final class PhotoSelectDismissListener implements DialogInterface.OnDismissListener {
    public final PhotoSelectMainActivity activity;
    /**
     * Elements are cast to BookmarkStore.Bookmark one at a time, so an element of another type
     * fails inside the per-item try and is skipped.
     */
    public final ArrayList items;

    // 확인 시 고른 사진 중 형식(jpg/png/heic)과 크기(13000px, 30MB 이하) 조건을 만족하는 것만 선택 목록에 추가한다.
    @Override
    public final void onDismiss(DialogInterface dialog) {
        PhotoSelectMainActivity activity = this.activity;
        ArrayList items = this.items;
        int noSelection = PhotoSelectMainActivity.NO_SELECTION;
        // The listener must be set on a LabeledConfirmDialog, because this cast sits outside both
        // try blocks.
        LabeledConfirmDialog dialog2 = (LabeledConfirmDialog) dialog;
        // Closing the dialog without confirming adds nothing and leaves the activity's display
        // alone.
        if (dialog2.confirmed) {
            try {
                for (int i = 0; i < items.size(); i++) {
                    try {
                        BookmarkStore.Bookmark source = (BookmarkStore.Bookmark) items.get(i);
                        // The stored bookmark is a fresh object, so the fields set on it here are
                        // page, bookId and possibly flagged.
                        BookmarkStore.Bookmark item = new BookmarkStore.Bookmark();
                        item.page = source.page;
                        int page = source.page;

                        PhotoCache.PhotoItem photoItem = null;
                        PhotoCache.PhotoItem match = null;
                        EntryList.ListEntry entry = null;
                        // Page 0 photos come from PhotoCache by id, and a photo that is not found is
                        // skipped. For other pages, entries are looked up in the session of
                        // source.page, and an entry that is not found is skipped.
                        if (page == 0) {
                            // The scan does not stop at the first hit, so if two cached photos
                            // share the id, the last one wins.
                            for (int j = 0; j < PhotoCache.items.size(); j++) {
                                if (PhotoCache.items.get(j).id == source.bookId.longValue()) {
                                    match = PhotoCache.items.elementAt(j);
                                    item.bookId = match.id;
                                }
                            }
                            if (match == null) {
                                continue;
                            }
                            photoItem = match;
                        } else {
                            // An out-of-range source.page makes elementAt throw, and the catch
                            // below skips the item; as above, the last entry with a matching id
                            // wins.
                            for (int j = 0; j < BookmarkStore.sessions.elementAt(source.page).entries.size(); j++) {
                                if (BookmarkStore.sessions.elementAt(source.page).entries.get(j).entryId == source.bookId.longValue()) {
                                    entry = BookmarkStore.sessions.elementAt(source.page).entries.elementAt(j);
                                    item.bookId = entry.entryId;
                                }
                            }
                            if (entry == null) {
                                continue;
                            }
                        }

                        // These stay 0 until a photo sets them; for other pages they are
                        // overwritten from the entry further down.
                        int width = 0;
                        int height = 0;
                        if (photoItem != null) {
                            // A zero dimension triggers a load of dimensions and the EXIF date before
                            // they are copied.
                            if (photoItem.width == 0 || photoItem.height == 0) {
                                photoItem.loadDimensions();
                                photoItem.title = PageRenderer.readExifDate(photoItem.path);
                            }
                            width = photoItem.width;
                            height = photoItem.height;
                            // For 90 or 270 degrees, a landscape raw size is swapped, e.g.
                            // 4000x3000 becomes width 3000, height 4000.
                            int rotation = AppUtils.getExifRotation(photoItem.path);
                            if (90 == rotation || 270 == rotation) {
                                int rawWidth = photoItem.width;
                                int rawHeight = photoItem.height;
                                if (rawWidth > rawHeight) {
                                    height = rawWidth;
                                    width = rawHeight;
                                }
                            }
                        }
                        String str;
                        long size;
                        if (item.page == 0) {
                            // photoItem cannot be null here, because a page-0 bookmark with no
                            // cache match was already skipped by continue.
                            str = photoItem.extension;
                            size = photoItem.size;
                        } else {
                            width = entry.width;
                            height = entry.height;
                            // The entry's imageUrl takes the place of the file extension in the
                            // format test below.
                            str = entry.imageUrl;
                            // The size is set equal to the limit, so the size test (31457280 <=
                            // 31457280) passes for every session entry.
                            size = 31457280L;
                        }
                        // A negative dimension sets a format name that matches none in the test
                        // below, so the item is dropped.
                        if (width < 0 || height < 0) {
                            str = "UNKNOWN";
                        }
                        // The shorter side is moved into width, e.g. 5000x3000 becomes width 3000,
                        // height 5000, before the limit and minimum checks.
                        if (width > height) {
                            int shorter = height;
                            height = width;
                            width = shorter;
                        }
                        // The format is compared in lower case, so "JPG" and "Heic" pass too; a
                        // null str throws and is caught per item.
                        if ((str.toLowerCase().equals("jpg") || str.toLowerCase().equals("jpeg")
                                || str.toLowerCase().equals("png") || str.toLowerCase().equals("heic")
                                || str.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && size <= 31457280L) {
                            if (item.page == 0) {
                                photoItem.selected = true;
                            }
                            // A photo below the minimum is still added, only marked as flagged.
                            if (width < activity.minWidth || height < activity.minHeight) {
                                item.flagged = true;
                            }
                            // No duplicate check is made, so the same bookmark passed twice is
                            // added twice to the shared list.
                            BookmarkStore.bookmarks.add(item);
                        }
                    } catch (Exception e) {
                        // A photo that fails is left out like one that is not found; the rest
                        // are still taken and the selection shown.
                        e.printStackTrace();
                    }
                }
                // This runs even when no item was accepted.
                activity.updateSelectionInfo();
                // Sends message what 0 to the gallery handler after 50 ms.
                activity.galleryHandler.sendEmptyMessageDelayed(0, 50L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The activity and list are kept by reference and read when the dialog is dismissed.
     */
    public PhotoSelectDismissListener(PhotoSelectMainActivity photoSelectMainActivity, ArrayList bookmarks) {
        this.activity = photoSelectMainActivity;
        this.items = bookmarks;
    }
}
