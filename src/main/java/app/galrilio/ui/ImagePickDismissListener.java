/*
 * Handles the confirmed photo choice for two photo-select screens. For each listed bookmark it
 * finds the photo in PhotoCache (page 0) or in the bookmark's BookmarkStore session, and works out
 * its size, type and byte count. If the photo passes the format and size limits, it stores a new
 * bookmark at the first free slot of the activity's selectionGrid and marks that slot filled. Each
 * constructor sets one of galrilio and simple and leaves the other null; screen-specific reads go
 * through whichever is set.
 */
package app.galrilio.ui;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Objects;

import app.model.BookmarkStore;
import app.model.EntryList;
import fenralix.app.galrilio.GalriLioSelectImageActivity;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.photoprint.PhotoCache;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LabeledConfirmDialog;

/**
 * After the confirm dialog closes with a yes, places the chosen photos into the first free slots
 * in order. It serves the galrilio book's photo-select screen and the simple book's, whose members
 * carry their own names.
 */
public class ImagePickDismissListener implements DialogInterface.OnDismissListener {
    public final PhotoGalleryActivity activity;
    public final ArrayList list;
    /**
     * activity points to the same object, for the members both screens share.
     */
    private final GalriLioSelectImageActivity galrilio;
    private final fenralix.app.galrilio.simplebook.GalriLioSelectImageActivity simple;

    public ImagePickDismissListener(GalriLioSelectImageActivity activity, ArrayList list) {
        this.activity = this.galrilio = activity;
        this.simple = null;
        this.list = list;
    }

    public ImagePickDismissListener(fenralix.app.galrilio.simplebook.GalriLioSelectImageActivity activity, ArrayList list) {
        this.activity = this.simple = activity;
        this.galrilio = null;
        this.list = list;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The cast assumes the dismissed dialog is a LabeledConfirmDialog; an unconfirmed dialog
        // changes nothing.
        if (((LabeledConfirmDialog) dialogInterface).confirmed) {
            try {
                for (int i = 0; i < this.list.size(); i++) {
                    BookmarkStore.Bookmark bookmark = (BookmarkStore.Bookmark) this.list.get(i);
                    // A new bookmark is filled instead of reusing the listed one, taking its page
                    // and the id of the match found.
                    BookmarkStore.Bookmark b = new BookmarkStore.Bookmark();
                    b.page = bookmark.page;
                    PhotoCache.PhotoItem photo = null;
                    EntryList.ListEntry entry = null;
                    // A bookmark whose id matches no cached photo is skipped.
                    if (b.page == 0) {
                        for (int j = 0; j < PhotoCache.items.size(); j++) {
                            if (PhotoCache.items.get(j).id == bookmark.bookId.longValue()) {
                                photo = PhotoCache.items.elementAt(j);
                                b.bookId = photo.id;
                            }
                        }
                        if (photo == null) {
                            continue;
                        }
                    } else {
                        for (int j = 0; j < BookmarkStore.sessions.elementAt(bookmark.page).entries.size(); j++) {
                            // The loop is sized by and reads the bookmark's own session.
                            if (BookmarkStore.sessions.elementAt(bookmark.page).entries.get(j).entryId == bookmark.bookId.longValue()) {
                                entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(j);
                                b.bookId = entry.entryId;
                            }
                        }
                    }

                    int width = 0;
                    int height = 0;

                    if (photo != null) {
                        // Missing dimensions are read on demand, and the title is set from the
                        // EXIF date at the same time.
                        if (photo.width == 0 || photo.height == 0) {
                            photo.loadDimensions();
                            photo.title = PageRenderer.readExifDate(photo.path);
                        }
                        width = photo.width;
                        height = photo.height;

                        // For a file rotated 90 or 270 degrees a landscape size is swapped: 4000 x
                        // 3000 with rotation 90 becomes 3000 x 4000.
                        int rotation = AppUtils.getExifRotation(photo.path);
                        if (90 == rotation || 270 == rotation) {
                            if (photo.width > photo.height) {
                                width = photo.height;
                                height = photo.width;
                            }
                        }
                    }

                    String extension = null;
                    long fileSize = 0;
                    // Session entries use their own size, their image URL as the extension and a
                    // fixed 30 MB, which meets the size limit below.
                    if (b.page == 0) {
                        extension = photo.extension;
                        fileSize = photo.size;
                    } else {
                        width = entry.width;
                        height = entry.height;
                        extension = entry.imageUrl;
                        fileSize = 30 * 1024 * 1024;
                    }

                    // UNKNOWN fails the format check, so an image with a negative side is not
                    // placed.
                    if (width < 0 || height < 0) {
                        extension = "UNKNOWN";
                    }

                    // Find the first slot that is not filled yet.
                    int pageIndex = 0;
                    int slotIndex = 0;
                    int found = 0;
                    for (int p = 0; p < this.activity.selectionGrid.size(); ++p) {
                        for (int s = 0; s < this.activity.selectionGrid.get(p).size(); ++s) {
                            if (!this.activity.selectionGrid.get(p).get(s)) {
                                slotIndex = s;
                                pageIndex = p;
                                found = 1;
                                break;
                            }
                        }
                        if (found != 0) {
                            break;
                        }
                    }

                    // Slot minimums come from pageSlots (minWidth, minHeight) on the galrilio
                    // screen or minSizes (width, height) on the simple one.
                    int minWidth = galrilio != null ? galrilio.pageSlots.get(pageIndex).get(slotIndex).minWidth
                            : simple.minSizes.get(pageIndex).get(slotIndex).width;
                    int minHeight = galrilio != null ? galrilio.pageSlots.get(pageIndex).get(slotIndex).minHeight
                            : simple.minSizes.get(pageIndex).get(slotIndex).height;

                    // Width becomes the shorter side and height the longer, e.g. 3000 x 2000
                    // becomes 2000 x 3000, before both limit checks.
                    if (width > height) {
                        int tmp = width;
                        width = height;
                        height = tmp;
                    }

                    // Accepts jpg, jpeg, png, heic or heif in any letter case, sides up to 13000
                    // and at most 30 MB; other photos are passed over with no message.
                    if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && fileSize <= 30 * 1024 * 1024) {
                        if (b.page == 0) {
                            photo.selected = true;
                        } else {
                            Objects.requireNonNull(entry);
                        }

                        b.positionX = pageIndex;
                        b.positionY = slotIndex;

                        // A photo below the slot minimum on either side is still placed, only
                        // flagged.
                        if (width < minWidth || height < minHeight) {
                            b.flagged = true;
                        }

                        BookmarkStore.bookmarks.add(b);
                        // Marking the slot filled sends the next photo to the following free slot.
                        this.activity.selectionGrid.get(pageIndex).set(slotIndex, true);

                        // currentPage stays here while the page has an empty slot, else moves on:
                        // filling the last slot of page 2 sets it to 3.
                        boolean hasEmptySlot = false;
                        for (int s = 0; s < this.activity.selectionGrid.get(pageIndex).size(); ++s) {
                            if (!this.activity.selectionGrid.get(pageIndex).get(s)) {
                                hasEmptySlot = true;
                                break;
                            }
                        }
                        int page = hasEmptySlot ? pageIndex : pageIndex + 1;
                        if (galrilio != null) {
                            galrilio.currentPage = page;
                        } else {
                            simple.currentPage = page;
                        }

                        // BookmarkStore.bookmarks also holds earlier choices, so the limit counts
                        // them too.
                        if (BookmarkStore.bookmarks.size() == (galrilio != null ? galrilio.maxPhotoCount : simple.maxSelectCount)) {
                            break;
                        }
                    }
                }

                // An open preview shows the current page and refreshes its gallery; otherwise only
                // the selection bar or info is updated.
                if (galrilio == null) {
                    if (simple.previewVisible) {
                        simple.showPage(simple.currentPage);
                        simple.refreshGallery();
                    } else {
                        simple.refreshSelectedBar();
                    }
                } else if (galrilio.previewExpanded) {
                    galrilio.showPage(galrilio.currentPage);
                    galrilio.refreshPageGallery();
                } else {
                    galrilio.updateSelectionInfo();
                }

                (galrilio != null ? galrilio.sizeCheckHandler : simple.sizeCheckHandler).sendEmptyMessageDelayed(0, 50L);
            } catch (Exception e) {
                // An exception ends placement; bookmarks stored before it stay, and the refresh
                // and size check are skipped.
                e.printStackTrace();
            }
        }
    }
}
