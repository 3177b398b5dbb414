/*
 * Turns the images picked in a confirmation dialog into new bookmarks once that dialog is
 * dismissed with confirmation. Each pick is resolved against the static PhotoCache items (page 0)
 * or against the entries of its BookmarkStore session. Its size, file type and byte size are then
 * checked before it is placed in the first free cell of the activity's selection grid and appended
 * to BookmarkStore.bookmarks. The loop changes shared static stores and the activity's grid and
 * current page, then refreshes the preview or the selected strip, and finally releases the waiting
 * state through the activity's handler.
 */
package app.sticker2;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.render.PageRenderer;
import app.upload.LabeledConfirmDialog;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.sticker.StickerSelectImageActivity;

public class ImageImportListener implements DialogInterface.OnDismissListener {

    /**
     * Activity whose selection grid, slot sizes, current page, limit and views are read and
     * changed for each accepted pick.
     */
    public final StickerSelectImageActivity activity;
    /**
     * Picks stored as BookmarkStore.Bookmark objects in a raw list; only their page (0 for a
     * cached photo, else a session index) and bookId are read.
     */
    public final ArrayList selectedImages;

    public ImageImportListener(StickerSelectImageActivity activity, ArrayList selectedImages) {
        this.activity = activity;
        this.selectedImages = selectedImages;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LabeledConfirmDialog conf = (LabeledConfirmDialog) dialog;
        // Nothing is imported when the dialog was cancelled; the cast above requires the dismissed
        // dialog to be a LabeledConfirmDialog.
        if (conf.confirmed) {
            for (int i = 0; i < selectedImages.size(); i++) {
                // A pick that fails is skipped, like an unsupported file; the others still go in.
                try {
                    BookmarkStore.Bookmark nb = (BookmarkStore.Bookmark) selectedImages.get(i);

                    BookmarkStore.Bookmark bm = new BookmarkStore.Bookmark();
                    bm.page = nb.page;

                    EntryList.ListEntry entry = null;
                    PhotoCache.PhotoItem photo = null;
                    if (nb.page == 0) {
                        // The scan has no break, so if several cached photos share the id the last
                        // one wins; with no match the pick is dropped by the continue below.
                        for (int m = 0; m < PhotoCache.items.size(); m++) {
                            if (PhotoCache.items.get(m).id == nb.bookId) {
                                photo = PhotoCache.items.elementAt(m);
                                bm.bookId = photo.id;
                            }
                        }
                        if(photo==null)
                            continue;
                    } else {
                        // The loop runs over and reads from the pick's own session nb.page.
                        for (int m = 0; m < BookmarkStore.sessions.elementAt(nb.page).entries.size(); m++) {
                            if (BookmarkStore.sessions.elementAt(nb.page).entries.get(m).entryId == nb.bookId) {
                                entry = BookmarkStore.sessions.elementAt(nb.page).entries.elementAt(m);
                                bm.bookId = entry.entryId;
                            }
                        }
                    }


                    // photo is read here only for cached local photos.
                    int imgWidth = 0;
                    int imgHeight = 0;
                    if (bm.page == 0) {
                        // Dimensions are loaded lazily when either one is still zero, and the EXIF
                        // date is stored as the photo's title at the same time.
                        if (photo.width == 0 || photo.height == 0) {
                            photo.loadDimensions();
                            photo.title = PageRenderer.readExifDate(photo.path);
                        }
                        imgWidth = photo.width;
                        imgHeight = photo.height;
                        int exifRotation = app.render.AppUtils.getExifRotation(photo.path);
                        // A 90 or 270 degree EXIF rotation swaps a size stored as landscape, e.g.
                        // 4000x3000 is treated as 3000x4000; a size that is already portrait is
                        // left as it is.
                        if (90 == exifRotation || 270 == exifRotation) {
                            if (photo.width > photo.height) {
                                imgWidth = photo.height;
                                imgHeight = photo.width;
                            }
                        }
                    }

                    long imgSize;
                    String imgExtension;
                    if (bm.page == 0) {
                        imgExtension = photo.extension;
                        imgSize = photo.size;
                    } else {
                        imgWidth = entry.width;
                        imgHeight = entry.height;
                        imgExtension = entry.imageUrl;
                        // This fixed size equals the 30 MB limit tested below, and that test uses
                        // >, so session entries never fail on byte size.
                        imgSize = 31457280;
                    }


                    // A negative dimension marks the type UNKNOWN, which fails the extension check
                    // below and drops the pick.
                    if (imgWidth < 0 || imgHeight < 0)
                        imgExtension = "UNKNOWN";

                    // first free slot of the selection grid, or 0/0 when the grid is full
                    int r = 0;
                    int c = 0;
                    int nexti = 1;
                    for (int row = 0; row < activity.selectionGrid.size(); row++) {
                        for (int col = 0; col < activity.selectionGrid.get(row).size(); col++) {
                            if (!activity.selectionGrid.get(row).get(col)) {
                                r = row;
                                c = col;
                                nexti = 0;
                                break;
                            }
                        }
                        if (nexti == 0) {
                            break;
                        }
                    }

                    bm.positionX = r;
                    bm.positionY = c;

                    // The slot's minimum pixel size comes from imageSizes, indexed the same way as
                    // selectionGrid: row, then column.
                    int minWidth = activity.imageSizes.get(bm.positionX).get(bm.positionY).width;
                    int minHeight = activity.imageSizes.get(bm.positionX).get(bm.positionY).height;

                    // Orders the pair so that imgWidth is the shorter side, e.g. 3000x2000 becomes
                    // 2000x3000, which is then compared with the slot's minWidth and minHeight.
                    if (imgWidth > imgHeight) {
                        int t = imgWidth;
                        imgWidth = imgHeight;
                        imgHeight = t;
                    }

                    // Only JPG, JPEG, PNG, HEIC and HEIF pass, compared case-insensitively;
                    // anything else is skipped before any counter changes.
                    if(!(imgExtension.toLowerCase().equals("jpg") ||
                            imgExtension.toLowerCase().equals("jpeg") ||
                            imgExtension.toLowerCase().equals("png") ||
                            imgExtension.toLowerCase().equals("heic") ||
                            imgExtension.toLowerCase().equals("heif"))) {
                        continue;
                    }

                    // Either side above 13000 pixels, or more than 31457280 bytes, drops the pick;
                    // an accepted pick marks its source as selected and raises that source's
                    // selection count.
                    if (imgWidth > 13000 || imgHeight > 13000 || imgSize > 31457280) { /* 30 MB */
                        continue;
                    } else if (bm.page == 0) {
                        photo.selected = true;
                        photo.selectedCount++;
                    } else {
                        entry.selectedCount++;
                    }


                    // Small images are still added but flagged, e.g. 800 pixels on the short side
                    // against a 1000 pixel minimum.
                    if (imgWidth < minWidth || imgHeight < minHeight)
                        bm.flagged = true;

                    BookmarkStore.bookmarks.add(bm);

                    // Marking the cell as used makes the next pick's scan find the following free
                    // cell.
                    activity.selectionGrid.get(r).set(c, true);

                    // If row r still has a free cell, the current page stays on r; otherwise it
                    // moves to r + 1. For a three-cell row that this pick fills, the page becomes
                    // r + 1.
                    boolean b = false;
                    for (int n = 0; n < activity.selectionGrid.get(r).size(); n++) {
                        if (!activity.selectionGrid.get(r).get(n)) {
                            b = true;
                            break;
                        }
                    }

                    if (b) {
                        activity.currentPage = r;
                    } else {
                        activity.currentPage = (r + 1);
                    }


                    // Import stops as soon as the store holds exactly maxCount bookmarks, and the
                    // remaining picks are ignored.
                    if (BookmarkStore.bookmarks.size() == activity.maxCount) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The refresh runs once after the loop, so the UI shows all accepted picks together.
            if (activity.previewVisible) {
                activity.showPreviewPage(activity.currentPage);
                activity.refreshPreviewAdapter();
            } else {
                activity.refreshSelectedStrip();
            }
        }

        // The waiting state is released after 50 ms, also when the picks were not confirmed.
        activity.waitHandler.sendEmptyMessageDelayed(0, 50);
    }
}
