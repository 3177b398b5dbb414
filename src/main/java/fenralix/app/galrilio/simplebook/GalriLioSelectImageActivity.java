/*
 * Lets the user fill the photo slots of a book, spread by spread, from device photos or from one
 * of four linked online sources, then hands the filled layout to the product editor. Choices live
 * in the shared BookmarkStore.bookmarks list, and each bookmark's spread and slot is mirrored in
 * selectionGrid, where true marks a taken slot. Every path that adds or removes a bookmark updates
 * both, then refreshes the photo grid and either the spread preview or the selected-photo bar,
 * whichever previewVisible says is showing. Photos are picked by tap, by a date header through
 * AutoSelectTask, or all at once through loadPhotos, and each path checks format, pixel size, file
 * size and the slot's minimum resolution, asking through PhotoCheckDialog when a photo falls
 * short. onCreate sizes the slot grids from the book, and two polling handlers wait for the photo
 * scan and the first layout before the album list is built.
 */
package fenralix.app.galrilio.simplebook;

import fenralix.app.galrilio.NoOpRunnable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CartAndText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.FaceCheckConfig;
import app.cart.PhotoSelectedDbAdapter;
import app.galrilio.ui.ImagePickDismissListener;
import bundle.BundleUtils;
import app.text.CountTextFormatter;
import common.LayoutInfo;
import util.PathUtil;
import decoration.DividerDecoration;
import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;
import drag.ItemDragListener;
import files.FileUtils;
import app.text.TextFormatter;
import app.printsquare.GraphApiClient;
import items.ImageSize;
import items.ListItem;
import app.cydavo.ListUtil;
import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList.ListEntry;
import http.RequestParam;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import util.ContentValuesHelper;
import book.ParcelAndListHelper;
import app.network.MiscUtils;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.firebase.LayoutHelpers;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoCache.PhotoAlbum;
import fenralix.app.photoprint.PhotoCache.PhotoItem;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.utils.OneFlingGallery;

/**
 * Screen activity; selectionGrid, loadingHandler, imageLoader, displayOptions, faceOptions,
 * showMessage and loadNewPhotos are used here without being declared, so they come from
 * PhotoGalleryActivity.
 */
public class GalriLioSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {
    /**
     * Layouts of the book's spreads, indexed by spread number. onCreate and GalleryAdapter read
     * entries 0 to pageCount - 1, so the vector must hold at least that many before onCreate runs.
     * Being static, it is shared by every instance of this activity.
     */
    public static Vector<PageLayout> pageList;
    /**
     * Date header whose photos AutoSelectTask is placing; toggleSelection sets it before the first
     * task starts, and every chained task reads it again.
     */
    public ListItem<Integer> pendingHeader;
    public LinearLayout layoutList;
    public LinearLayout layoutLoading;
    public LinearLayout layoutSnsBottom;
    public LinearLayout layoutBottom;
    public TextView txtTitle;
    public RelativeLayout layoutSubPhone;
    public RecyclerView recyclerView;
    public RelativeLayout layoutImage;
    public BaseHeaderAdapter<ListItem<Integer>> photoAdapter;
    /**
     * Number of items in the current source or album, set when all-select is tapped; loadPhotos
     * ends its run once currentIndex reaches it.
     */
    public int itemCount;
    /**
     * Album id of the shown device album, or -1 for all photos; it is read back from the tag of
     * the tapped album row and decides which row populateAlbumList reopens.
     */
    public int galleryIndex;
    public PhotoAlbum selectedGallery;
    public Book galriLio;
    public RelativeLayout layoutPreview;
    public RelativeLayout btnUpDownPreview;
    public OneFlingGallery pageGallery;
    public GalleryAdapter gridAdapter;
    public TextView txtLeftPageTitle;
    public TextView txtRightPageTitle;
    /**
     * Number of photo slots in the book, taken from Book.slotCount; every selection path refuses
     * to add a bookmark once the list holds this many.
     */
    public int maxSelectCount;
    public LayoutInfo layoutInfo;
    /**
     * Source ids: 0 stands for device photos and 1 to 4 for these sources. The same number indexes
     * BookmarkStore.sessions and is stored in Bookmark.page, so a bookmark always names the source
     * its bookId belongs to.
     */
    public int kakaoSource = 1;
    public int googleSource = 2;
    public int facebookSource = 3;
    public int instagramSource = 4;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the zoom viewer and the
     * four login screens apart by them.
     */
    public int requestGallery = 10;
    public int requestKakao = 21;
    public int requestGoogle = 22;
    public int requestFacebook = 23;
    public int requestInstagram = 24;
    /**
     * Source whose items the grid shows: 0 for device photos or one of the source ids above.
     * Bookmark searches match on it, so a photo only counts as selected when its bookmark comes
     * from this source.
     */
    public int sourceType = 0;
    /**
     * Rows of the photo grid in order. Type 1 is a date header whose children list holds its
     * photos' row positions; type 2 is a photo whose value indexes PhotoCache.items or the
     * source's entries and whose parentIndex is its header's row.
     */
    public List<ListItem<Integer>> displayItems = new ArrayList<>();
    public int sortType = 0;
    /**
     * Choices of the sort dialog; the chosen index becomes sortType and is passed to sortPhotos,
     * where 0 orders newest first and 1 oldest first.
     */
    public String[] sortNames = {"생성일 최신순", "생성일 오래된순"};
    /**
     * Indexes of the items to show, into PhotoCache.items for device photos or into the session's
     * entries otherwise. sortPhotos reorders it in place, and loadPhotos walks it by position.
     */
    public ArrayList<Integer> photoIndexes = new ArrayList<>();
    /**
     * True while the spread preview is shown; false while the selected-photo bar replaces it.
     * Refresh paths pick refreshGallery or refreshSelectedBar from it.
     */
    public boolean previewVisible = true;
    /**
     * Minimum pixel size for each slot, shaped like selectionGrid: minSizes.get(spread).get(slot)
     * belongs to the same slot as selectionGrid.get(spread).get(slot). onCreate fills both
     * together.
     */
    public ArrayList<ArrayList<ImageSize>> minSizes = new ArrayList<>();
    /**
     * Spread shown in the preview, from 0 for the cover up to pageCount - 1.
     */
    public int currentPage;
    /**
     * Number of spreads, the cover included; set in onCreate and used as the preview gallery's
     * item count.
     */
    public int pageCount;
    /**
     * Set when the user ticks the check box of a PhotoCheckDialog; loadPhotos and AutoSelectTask
     * then place the remaining photos without asking again.
     */
    public boolean autoSelecting;
    /**
     * Set true when the user confirms a low-resolution photo in loadPhotos and false when they
     * decline; in automatic mode loadPhotos lets photos below the slot minimum through only while
     * it is true.
     */
    public boolean lastRejected;
    /**
     * Position in photoIndexes that loadPhotos handles next; the dismiss listener of its dialog
     * advances it before resuming.
     */
    public int currentIndex;
    /**
     * False while an ImageDownloadTask runs; photo taps are ignored until its onPostExecute sets
     * it back.
     */
    public boolean clickEnabled;
    /**
     * True until populateAlbumList has opened the all-photos row once.
     */
    public boolean firstLoad;
    /**
     * True while the source picker panel is open; the title and phone buttons toggle it.
     */
    public boolean snsOpen;
    /**
     * Set when a drag over the grid ends, which also toggles a header; the next long press only
     * clears it instead of opening the viewer.
     */
    public boolean dragMode;
    /**
     * Photos of pendingHeader that AutoSelectTask has not handled yet; the next one to handle is
     * children.get(children.size() - remainingCount).
     */
    public int remainingCount;
    /**
     * Starts true so the onResume that follows onCreate does not reload photos a second time.
     */
    public boolean skipResumeRefresh;
    /**
     * Upper bound on Instagram images InstagramLoadTask collects; scrolling to the end of the grid
     * raises it to the shown count plus 100.
     */
    public int instagramLimit;
    /**
     * True while an InstagramLoadTask is between onPreExecute and a successful onPostExecute, so
     * scrolling does not start a second load.
     */
    public Boolean loadingInstagram;
    public String instagramSession;
    /**
     * Parallel lists filled by InstagramLoadTask, each added to in the same order: index i of
     * every list describes the same image, and onPostExecute turns index i into entry i of session
     * 4.
     */
    public ArrayList<String> instagramIds;
    public ArrayList<String> instagramUrls;
    public ArrayList<String> instagramSourceUrls;
    public ArrayList<String> instagramDates;
    public ArrayList<Integer> instagramHeights;
    public ArrayList<Integer> instagramWidths;
    /**
     * Second polling stage: waits until layoutImage has been measured, then loads photos and
     * builds the album list.
     */
    public final Handler sizeCheckHandler;
    /**
     * First polling stage, started by onCreate: waits until the photo scan counts match, then
     * hands over to sizeCheckHandler.
     */
    public final Handler loadingHandler2;
    /**
     * Plays the 12-frame busy animation while an ImageDownloadTask runs; onPreExecute starts it
     * and onPostExecute removes its message to stop it.
     */
    public Handler applyAnimHandler;

    /**
     * Handles a tap or drag end on a date header at adapter position. When the header is checked,
     * each photo row after it is unselected: its bookmark is found by id and source, removed, and
     * its slot in selectionGrid freed. When it is not checked, placing its photos is handed to
     * AutoSelectTask, unless every slot is already taken, in which case a message asks for
     * maxSelectCount photos. A header with no children does nothing.
     */
    public static void toggleSelection(GalriLioSelectImageActivity activity, int position) {
        ListItem<Integer> header = activity.photoAdapter.getData().get(position);
        if (header.children.size() != 0) {
            boolean checked = header.checked;
            ListEntry entry = null;
            if (checked) {
                header.checked = false;
                PhotoItem photo = null;
                // The photo rows of a header follow it directly in displayItems, so rows position
                // + 1 to position + children.size() are its photos; a header at row 10 with 3
                // children covers rows 11, 12 and 13.
                for (int i = 1; i <= header.children.size(); i++) {
                    int photoIndex = activity.photoAdapter.getData().get(position + i).value;
                    int sourceType = activity.sourceType;
                    long id;
                    if (sourceType == 0) {
                        photo = PhotoCache.items.elementAt(photoIndex);
                        id = photo.id;
                    } else {
                        entry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(photoIndex);
                        id = entry.entryId;
                    }
                    Long photoId = id;
                    ArrayList<Bookmark> bookmarks = BookmarkStore.bookmarks;
                    int bookmarkIndex = 0;
                    // Linear search for the bookmark with this id from the current source, leaving
                    // -1 when there is none; a photo of the header that was never chosen is simply
                    // passed over.
                    while (true) {
                        if (bookmarkIndex >= bookmarks.size()) {
                            bookmarkIndex = -1;
                            break;
                        }
                        if (bookmarks.get(bookmarkIndex).bookId.equals(photoId)
                                && bookmarks.get(bookmarkIndex).page == sourceType) {
                            break;
                        }
                        bookmarkIndex++;
                    }
                    if (bookmarkIndex >= 0) {
                        Bookmark bookmark = BookmarkStore.bookmarks.get(bookmarkIndex);
                        // page 0 is a device photo, whose selected flag is cleared; an online
                        // entry has no such flag, so only its presence is required.
                        if (bookmark.page == 0) {
                            photo.selected = false;
                        } else {
                            Objects.requireNonNull(entry);
                        }
                        BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                        activity.selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.FALSE);
                        // The preview jumps to the spread of the freed slot so the user sees the
                        // change; with the preview collapsed the bottom bar is refreshed instead.
                        if (activity.previewVisible) {
                            activity.showPage(bookmark.positionX);
                            activity.refreshGallery();
                        } else {
                            activity.refreshSelectedBar();
                        }
                    }
                }
                // One list refresh after the whole header is processed, rather than one per photo.
                activity.refreshPhotoList();
            } else if (BookmarkStore.bookmarks.size() == activity.maxSelectCount) {
                activity.showMessage(activity.maxSelectCount + "장의 사진을 선택해 주십시오.");
            } else {
                // AutoSelectTask reads these two fields; remainingCount counts down from the
                // number of photos under this header to 0.
                activity.pendingHeader = header;
                activity.remainingCount = header.children.size();
                activity.new AutoSelectTask().execute(new Void[0]);
            }
        }
    }

    /**
     * Places photos in the order of photoIndexes, from startIndex on, into the first free slots,
     * for the all-select button. In normal mode each photo that passes every check and the slot
     * minimum is placed and the method calls itself for the next index; a photo below the minimum
     * ends the call and shows a PhotoCheckDialog, whose dismiss listener resumes from the next
     * index. In automatic mode one loop handles the rest without asking. Each run ends the same
     * way: refresh the list and the visible panel, hide the loading view and clear
     * loadingHandler's message 0.
     */
    public void loadPhotos(int startIndex) {
        // The loading view is shown only on the first call of a run, not on the calls that
        // continue it.
        if (startIndex == 0 && findViewById(R.id.layoutLoading) != null) {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }
        // Each call has its own dialog and only adds to it when it meets a low-resolution photo,
        // so the calls that continue a run never show an empty dialog.
        PhotoCheckDialog dialog = new PhotoCheckDialog(this);
        currentIndex = startIndex;
        // With nothing left or no free slot the call goes straight to the shared ending at the
        // bottom.
        if (startIndex < itemCount && BookmarkStore.bookmarks.size() < maxSelectCount) {
            if (autoSelecting) {
                // A photo below the slot minimum is accepted in automatic mode only when the user
                // confirmed the last low-resolution one.
                boolean acceptLow = this.lastRejected;
                int sourceType = this.sourceType;
                int total;
                // The loop bound is the full item count of the source, or of the album for device
                // photos, and the loop also stops as soon as the bookmark list is full.
                if (sourceType != 0) {
                    total = BookmarkStore.sessions.elementAt(sourceType).count;
                } else {
                    int galleryIndex = this.galleryIndex;
                    if (galleryIndex < 0) {
                        total = PhotoCache.items.size();
                    } else {
                        total = PhotoCache.countItemsInAlbum(galleryIndex);
                    }
                }
                // Checks run in this order: not already chosen, an extension of jpg, jpeg, png,
                // heic or heif compared in lower case, no side over 13000 pixels, a file of at
                // most 31457280 bytes, and the slot minimum.
                for (int i = currentIndex; i < total && BookmarkStore.bookmarks.size() < maxSelectCount; i++) {
                    Bookmark bookmark = new Bookmark();
                    int source = this.sourceType;
                    PhotoItem photo;
                    int height;
                    String extension;
                    long fileSize;
                    int width;
                    ListEntry entry;
                    if (source == 0) {
                        photo = PhotoCache.items.elementAt(photoIndexes.get(i).intValue());
                        width = photo.width;
                        height = photo.height;
                        bookmark.page = 0;
                        bookmark.bookId = photo.id;
                        extension = photo.extension;
                        fileSize = photo.size;
                        entry = null;
                    } else {
                        entry = BookmarkStore.sessions.elementAt(source).entries.get(i);
                        width = entry.width;
                        height = entry.height;
                        bookmark.page = this.sourceType;
                        bookmark.bookId = entry.entryId;
                        extension = entry.imageUrl;
                        photo = null;
                        // Online items carry no file size here, so they are given exactly the
                        // limit, which passes the at-most check.
                        fileSize = 31457280L;
                    }
                    // first empty photo slot
                    int slotY = 0;
                    int slotX = 0;
                    boolean found = false;
                    // Scans spreads in order and slots within each for the first free one; with
                    // selectionGrid [[true, true], [true, false, false]] the result is spread 1,
                    // slot 1. When no slot is free both stay 0.
                    for (int page = 0; page < selectionGrid.size(); page++) {
                        for (int slot = 0; slot < selectionGrid.get(page).size(); slot++) {
                            if (!selectionGrid.get(page).get(slot).booleanValue()) {
                                slotY = slot;
                                slotX = page;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                    // The minimum for the slot the photo would take, computed per frame in
                    // onCreate.
                    int minWidth = minSizes.get(slotX).get(slotY).width;
                    int minHeight = minSizes.get(slotX).get(slotY).height;
                    if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)
                            && (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                            || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                            || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                            && fileSize <= 31457280L && (acceptLow || width >= minWidth && height >= minHeight)) {
                        if (this.sourceType == 0) {
                            photo.selected = true;
                        } else {
                            Objects.requireNonNull(entry);
                        }
                        bookmark.positionX = slotX;
                        int positionY = bookmark.positionY = slotY;
                        BookmarkStore.bookmarks.add(bookmark);
                        selectionGrid.get(slotX).set(positionY, Boolean.TRUE);
                        // The preview follows the newest placement so the user sees where each
                        // photo lands.
                        currentPage = slotX;
                        if (previewVisible) {
                            showPage(slotX);
                        }
                    }
                    // Recomputes the checked state of the date header above the photo at position
                    // i, whether or not the photo was placed.
                    updateHeaderChecked(displayItems.get(findHeaderPosition(i)).parentIndex);
                }
                refreshPhotoList();
                if (previewVisible) {
                    refreshGallery();
                } else {
                    refreshSelectedBar();
                }
                if (findViewById(R.id.layoutLoading) != null) {
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                }
                // Also clears the pending message 0 of the inherited loadingHandler; automatic
                // mode then ends so the next all-select starts in normal mode.
                loadingHandler.removeMessages(0);
                autoSelecting = false;
                return;
            }
            // Normal mode: only the photo at currentIndex is handled in this call.
            final Bookmark bookmark = new Bookmark();
            int sourceType = this.sourceType;
            int width;
            long fileSize;
            String extension;
            final ListEntry entry;
            final PhotoItem photo;
            int height;
            String path;
            if (sourceType == 0) {
                photo = PhotoCache.items.elementAt(photoIndexes.get(currentIndex).intValue());
                bookmark.bookId = photo.id;
                bookmark.page = 0;
                // A width or height of 0 means the size was not read yet; loadDimensions reads it
                // and the EXIF date is stored in title, as on the tap path.
                if (photo.width == 0 || photo.height == 0) {
                    photo.loadDimensions();
                    photo.title = PageRenderer.readExifDate(photo.path);
                }
                width = photo.width;
                height = photo.height;
                extension = photo.extension;
                path = photo.path;
                fileSize = photo.size;
                entry = null;
            } else {
                entry = BookmarkStore.sessions.elementAt(sourceType).entries.get(currentIndex);
                bookmark.bookId = entry.entryId;
                bookmark.page = this.sourceType;
                width = entry.width;
                height = entry.height;
                extension = entry.imageUrl;
                // The dialog is given the path the online image is saved under in the source's
                // share folder.
                path = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
                fileSize = 31457280L;
                photo = null;
            }
            // fromSns tells the dialog whether the photo is a device file or an online entry.
            if (bookmark.page == 0) {
                dialog.fromSns = false;
            } else {
                dialog.fromSns = true;
            }
            int slotX = 0;
            int slotY = 0;
            boolean found = false;
            for (int page = 0; page < selectionGrid.size(); page++) {
                for (int slot = 0; slot < selectionGrid.get(page).size(); slot++) {
                    if (!selectionGrid.get(page).get(slot).booleanValue()) {
                        slotY = slot;
                        slotX = page;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            final int x = slotX;
            final int y = slotY;
            int minWidth = minSizes.get(x).get(y).width;
            int minHeight = minSizes.get(x).get(y).height;
            // A photo already chosen and one failing the format, pixel or file limits are both
            // skipped to the next index without a dialog.
            if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)) {
                if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                        || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                        || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                        && fileSize <= 31457280L) {
                    // Meets the slot minimum: placed at once and the run continues.
                    if (width >= minWidth && height >= minHeight) {
                        if (bookmark.page == 0) {
                            photo.selected = true;
                        } else {
                            Objects.requireNonNull(entry);
                        }
                        bookmark.positionX = x;
                        bookmark.positionY = y;
                        // flagged stays false for a photo that meets the slot minimum; the dialog
                        // path sets it true, and GalleryAdapter passes it to the preview as
                        // hidden.
                        bookmark.flagged = false;
                        BookmarkStore.bookmarks.add(bookmark);
                        selectionGrid.get(x).set(y, Boolean.TRUE);
                        currentPage = x;
                        showPage(x);
                        updateHeaderChecked(displayItems.get(findHeaderPosition(currentIndex)).parentIndex);
                        // Advances, and ends the run when the last item is done or the book is
                        // full; otherwise the method calls itself for the next photo.
                        if (++currentIndex >= itemCount || BookmarkStore.bookmarks.size() >= maxSelectCount) {
                            refreshPhotoList();
                            if (previewVisible) {
                                refreshGallery();
                            } else {
                                refreshSelectedBar();
                            }
                            if (findViewById(R.id.layoutLoading) != null) {
                                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                            }
                            loadingHandler.removeMessages(0);
                            return;
                        }
                        loadPhotos(currentIndex);
                    } else {
                        // Below the slot minimum: the photo and the slot minimum are described to
                        // the dialog, and the run waits until the dialog is closed.
                        if (bookmark.page == 0) {
                            PhotoCache.items.elementAt(photoIndexes.get(currentIndex).intValue()).selected = true;
                        } else {
                            Objects.requireNonNull(BookmarkStore.sessions.elementAt(this.sourceType).entries.get(currentIndex));
                        }
                        dialog.recommendWidth = minWidth;
                        dialog.recommendHeight = minHeight;
                        dialog.photoWidth = width;
                        dialog.photoHeight = height;
                        dialog.photoPaths.add(path);
                        dialog.photoTypes.add("LOW");
                    }
                } else {
                    updateHeaderChecked(displayItems.get(findHeaderPosition(currentIndex)).parentIndex);
                    if (++currentIndex >= itemCount || BookmarkStore.bookmarks.size() >= maxSelectCount) {
                        refreshPhotoList();
                        if (previewVisible) {
                            refreshGallery();
                        } else {
                            refreshSelectedBar();
                        }
                        if (findViewById(R.id.layoutLoading) != null) {
                            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        }
                        loadingHandler.removeMessages(0);
                        return;
                    }
                    loadPhotos(currentIndex);
                }
            } else {
                updateHeaderChecked(displayItems.get(findHeaderPosition(currentIndex)).parentIndex);
                if (++currentIndex >= itemCount || BookmarkStore.bookmarks.size() >= maxSelectCount) {
                    refreshPhotoList();
                    if (previewVisible) {
                        refreshGallery();
                    } else {
                        refreshSelectedBar();
                    }
                    if (findViewById(R.id.layoutLoading) != null) {
                        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                    }
                    loadingHandler.removeMessages(0);
                    return;
                }
                loadPhotos(currentIndex);
            }
            // Shown only when this call added a low-resolution photo; the listener finishes its
            // placement and continues the run from the next index.
            if (dialog.photoPaths.size() > 0) {
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        PhotoCheckDialog checkDialog = (PhotoCheckDialog) di;
                        // Confirming places the photo flagged in the slot found before the dialog
                        // and lets automatic mode accept low photos; declining leaves the slot
                        // free and makes automatic mode stricter.
                        if (checkDialog.confirmed) {
                            if (bookmark.page == 0) {
                                photo.selected = true;
                            } else {
                                Objects.requireNonNull(entry);
                            }
                            bookmark.positionX = x;
                            bookmark.positionY = y;
                            bookmark.flagged = true;
                            BookmarkStore.bookmarks.add(bookmark);
                            selectionGrid.get(x).set(y, Boolean.TRUE);
                            currentPage = x;
                            lastRejected = true;
                        } else {
                            selectionGrid.get(x).set(y, Boolean.FALSE);
                            lastRejected = false;
                        }
                        updateHeaderChecked(displayItems.get(findHeaderPosition(currentIndex)).parentIndex);
                        // The check box decides whether the rest of the run asks again or runs in
                        // automatic mode.
                        int nextIndex = ++currentIndex;
                        if (checkDialog.checked) {
                            autoSelecting = true;
                        } else {
                            autoSelecting = false;
                        }
                        // The run continues only while items remain and a slot is free; otherwise
                        // it ends like every other path.
                        if (nextIndex < itemCount) {
                            if (BookmarkStore.bookmarks.size() < maxSelectCount) {
                                loadPhotos(currentIndex);
                                return;
                            }
                        }
                        refreshPhotoList();
                        if (previewVisible) {
                            refreshGallery();
                        } else {
                            refreshSelectedBar();
                        }
                        if (findViewById(R.id.layoutLoading) != null) {
                            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        }
                        loadingHandler.removeMessages(0);
                    }
                });
            }
            return;
        }
        // Shared ending for a call made with nothing left to do or no free slot.
        refreshPhotoList();
        if (previewVisible) {
            refreshGallery();
        } else {
            refreshSelectedBar();
        }
        if (findViewById(R.id.layoutLoading) != null) {
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        }
        loadingHandler.removeMessages(0);
    }

    /**
     * On its first call builds the grid adapter, its layout manager, and the tap, long-press and
     * drag handlers; later calls only tell the adapter its data changed. After either branch a
     * scroll listener for Instagram paging is added.
     */
    public final void refreshPhotoList() {
        if (this.photoAdapter == null) {
            this.photoAdapter = new BaseHeaderAdapter<ListItem<Integer>>(displayItems) {
                // View type 1 is a date header showing its check state and title; type 2 is a
                // photo that shows its close and fill marks when a bookmark from the current
                // source holds it.
                @Override
                public void convert(BaseViewHolder holder, ListItem<Integer> item) {
                    int itemViewType = holder.getItemViewType();
                    if (itemViewType != 1) {
                        if (itemViewType == 2) {
                            int photoIndex = item.value;
                            int sourceType = GalriLioSelectImageActivity.this.sourceType;
                            String imageUrl;
                            long id;
                            if (sourceType == 0) {
                                PhotoItem photo = PhotoCache.items.elementAt(photoIndex);
                                imageUrl = android.support.v4.media.TextAndTotals.newBuilder("file://").append(photo.path).toString();
                                id = photo.id;
                            } else {
                                ListEntry entry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(photoIndex);
                                imageUrl = entry.tag;
                                id = entry.entryId;
                            }
                            Long photoId = id;
                            ArrayList<Bookmark> bookmarks = BookmarkStore.bookmarks;
                            int bookmarkIndex = 0;
                            while (true) {
                                if (bookmarkIndex >= bookmarks.size()) {
                                    bookmarkIndex = -1;
                                    break;
                                }
                                if (bookmarks.get(bookmarkIndex).bookId.equals(photoId)
                                        && bookmarks.get(bookmarkIndex).page == sourceType) {
                                    break;
                                }
                                bookmarkIndex++;
                            }
                            if (bookmarkIndex >= 0) {
                                holder.setVisible(R.id.iv_close, true);
                                holder.setVisible(R.id.iv_fill, true);
                            } else {
                                holder.setVisible(R.id.iv_close, false);
                                holder.setVisible(R.id.iv_fill, false);
                            }
                            GalriLioSelectImageActivity.this.imageLoader.displayImage(imageUrl,
                                    (ImageView) holder.getView(R.id.iv_animal),
                                    GalriLioSelectImageActivity.this.displayOptions, null);
                            return;
                        }
                    } else {
                        holder.setImageResource(R.id.imgAll,
                                item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
                        holder.setText(R.id.txt_header, item.title);
                    }
                }

                // Maps view types to row layouts: 1 for the pinned header, 2 for a photo cell.
                @Override
                public void setup() {
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }
            };
            // A vertical grid of 3 columns, not reversed.
            this.recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
            RecyclerView recyclerView = this.recyclerView;
            com.chad.library.adapter.base.listener.OnItemClickListener itemClickListener = new com.chad.library.adapter.base.listener.OnItemClickListener() {
                // Tapping a photo toggles it: an unselected one is checked against the limits and
                // either placed in the first free slot or explained in a PhotoCheckDialog, and a
                // selected one is removed. Tapping a header goes to toggleSelection.
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                    super.onItemClick(adapter, view, position);
                    final GalriLioSelectImageActivity activity = GalriLioSelectImageActivity.this;
                    int itemViewType = activity.photoAdapter.getItemViewType(position);
                    if (itemViewType != 1) {
                        if (itemViewType == 2) {
                            int photoIndex = activity.photoAdapter.getData().get(position).value;
                            // Taps are dropped while an ImageDownloadTask runs.
                            if (!activity.clickEnabled) {
                                return;
                            }
                            final Bookmark bookmark = new Bookmark();
                            int sourceType = activity.sourceType;
                            bookmark.page = sourceType;
                            final PhotoItem photo;
                            final ListEntry entry;
                            if (sourceType == 0) {
                                photo = PhotoCache.items.elementAt(photoIndex);
                                bookmark.bookId = photo.id;
                                entry = null;
                            } else {
                                entry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(photoIndex);
                                bookmark.bookId = entry.entryId;
                                photo = null;
                            }
                            // A non-negative index means the photo is already chosen and the tap
                            // removes it.
                            int bookmarkIndex = BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark);
                            if (bookmarkIndex < 0) {
                                if (BookmarkStore.bookmarks.size() == activity.maxSelectCount) {
                                    activity.showMessage(activity.maxSelectCount + "장의 사진을 선택해 주십시오.");
                                    return;
                                }
                                int width = 0;
                                int height = 0;
                                // Only device photos are measured here; online entries take their
                                // stored size below.
                                if (photo != null) {
                                    if (photo.width == 0 || photo.height == 0) {
                                        photo.loadDimensions();
                                        photo.title = PageRenderer.readExifDate(photo.path);
                                    }
                                    width = photo.width;
                                    height = photo.height;
                                    int rotation = AppUtils.getExifRotation(photo.path);
                                    // A photo rotated 90 or 270 degrees in EXIF is stored
                                    // sideways, so a landscape raw size is swapped: raw 4000 by
                                    // 3000 with rotation 90 becomes 3000 wide and 4000 high.
                                    if (90 == rotation || 270 == rotation) {
                                        int rawWidth = photo.width;
                                        int rawHeight = photo.height;
                                        if (rawWidth > rawHeight) {
                                            height = rawWidth;
                                            width = rawHeight;
                                        }
                                    }
                                }
                                String extension;
                                String path;
                                long fileSize;
                                if (bookmark.page == 0) {
                                    extension = photo.extension;
                                    path = photo.path;
                                    fileSize = photo.size;
                                } else {
                                    width = entry.width;
                                    height = entry.height;
                                    extension = entry.imageUrl;
                                    // The online image is fetched in the background into the share
                                    // folder; the tap handler does not wait for it, but further
                                    // taps are off until the download task finishes.
                                    String savePath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
                                    path = entry.description;
                                    activity.new ImageDownloadTask(entry.tag, PathUtil.buildPath(savePath, "_.jpg")).execute(new Void[0]);
                                    // Online items carry no file size, so they are given exactly
                                    // the limit, which passes the size check.
                                    fileSize = 31457280L;
                                }
                                // A negative size marks the photo as UNKNOWN, which fails the
                                // format check below and shows the unsupported-format dialog.
                                String type = width < 0 || height < 0 ? "UNKNOWN" : extension;
                                int slotX = 0;
                                int slotY = 0;
                                boolean found = false;
                                for (int page = 0; page < activity.selectionGrid.size(); page++) {
                                    for (int slot = 0; slot < activity.selectionGrid.get(page).size(); slot++) {
                                        if (!activity.selectionGrid.get(page).get(slot).booleanValue()) {
                                            slotX = page;
                                            slotY = slot;
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found) {
                                        break;
                                    }
                                }
                                final int x = slotX;
                                final int y = slotY;
                                int minWidth = activity.minSizes.get(x).get(y).width;
                                int minHeight = activity.minSizes.get(x).get(y).height;
                                // One dialog serves whichever of the four checks fails first.
                                PhotoCheckDialog dialog = new PhotoCheckDialog(activity);
                                if (bookmark.page == 0) {
                                    dialog.fromSns = false;
                                } else {
                                    dialog.fromSns = true;
                                }
                                dialog.recommendWidth = minWidth;
                                dialog.recommendHeight = minHeight;
                                dialog.photoWidth = width;
                                dialog.photoHeight = height;
                                // Runs when the dialog is closed; on confirmation the photo is
                                // placed flagged, and currentPage moves to the next spread when
                                // this placement filled the spread.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface di) {
                                        if (((PhotoCheckDialog) di).confirmed) {
                                            if (bookmark.page == 0) {
                                                photo.selected = true;
                                            } else {
                                                Objects.requireNonNull(entry);
                                            }
                                            bookmark.positionX = x;
                                            bookmark.positionY = y;
                                            bookmark.flagged = true;
                                            BookmarkStore.bookmarks.add(bookmark);
                                            activity.selectionGrid.get(x).set(y, Boolean.TRUE);
                                            // A spread whose slots read [true, true] after this
                                            // placement has no free slot left, so the preview
                                            // moves to spread x + 1.
                                            boolean hasEmpty = false;
                                            for (int slot = 0; slot < activity.selectionGrid.get(x).size(); slot++) {
                                                if (!activity.selectionGrid.get(x).get(slot).booleanValue()) {
                                                    hasEmpty = true;
                                                    break;
                                                }
                                            }
                                            if (hasEmpty) {
                                                activity.currentPage = x;
                                            } else {
                                                activity.currentPage = x + 1;
                                            }
                                            activity.updateHeaderChecked(activity.displayItems.get(position).parentIndex);
                                            activity.refreshPhotoList();
                                            if (activity.previewVisible) {
                                                activity.showPage(activity.currentPage);
                                                activity.refreshGallery();
                                                return;
                                            }
                                            activity.refreshSelectedBar();
                                        }
                                    }
                                });
                                // The checks run in this order and the first failure shows its
                                // dialog with the check box hidden: an unsupported type as PNG, a
                                // side over 13000 pixels as HIGH, a file over 31457280 bytes as
                                // SIZE, and a size below the slot minimum as LOW.
                                if (!type.toLowerCase().equals("jpg") && !type.toLowerCase().equals("jpeg")
                                        && !type.toLowerCase().equals("png") && !type.toLowerCase().equals("heic")
                                        && !type.toLowerCase().equals("heif")) {
                                    dialog.photoPaths.add(path);
                                    dialog.photoTypes.add("PNG");
                                    dialog.hideCheckBox = true;
                                    dialog.show();
                                    return;
                                }
                                if (width > 13000 || height > 13000) {
                                    dialog.photoPaths.add(path);
                                    dialog.photoTypes.add("HIGH");
                                    dialog.hideCheckBox = true;
                                    dialog.show();
                                    return;
                                }
                                if (fileSize > 31457280L) {
                                    dialog.photoPaths.add(path);
                                    dialog.photoTypes.add("SIZE");
                                    dialog.hideCheckBox = true;
                                    dialog.show();
                                    return;
                                }
                                if (width < minWidth || height < minHeight) {
                                    dialog.photoPaths.add(path);
                                    dialog.photoTypes.add("LOW");
                                    dialog.hideCheckBox = true;
                                    dialog.show();
                                    return;
                                }
                                // Every check passed: the photo is placed directly, not flagged,
                                // with the same spread advance as the dialog path.
                                if (bookmark.page == 0) {
                                    photo.selected = true;
                                } else {
                                    Objects.requireNonNull(entry);
                                }
                                bookmark.positionX = x;
                                bookmark.positionY = y;
                                bookmark.flagged = false;
                                BookmarkStore.bookmarks.add(bookmark);
                                activity.selectionGrid.get(x).set(y, Boolean.TRUE);
                                boolean hasEmpty = false;
                                for (int slot = 0; slot < activity.selectionGrid.get(x).size(); slot++) {
                                    if (!activity.selectionGrid.get(x).get(slot).booleanValue()) {
                                        hasEmpty = true;
                                        break;
                                    }
                                }
                                if (hasEmpty) {
                                    activity.currentPage = x;
                                } else {
                                    activity.currentPage = x + 1;
                                }
                                activity.updateHeaderChecked(activity.displayItems.get(position).parentIndex);
                                activity.refreshPhotoList();
                                if (!activity.previewVisible) {
                                    activity.refreshSelectedBar();
                                    return;
                                }
                                activity.showPage(activity.currentPage);
                            } else {
                                // Already chosen: the existing bookmark tells which slot to free.
                                Bookmark existing = BookmarkStore.bookmarks.get(bookmarkIndex);
                                if (existing.page == 0) {
                                    photo.selected = false;
                                } else {
                                    Objects.requireNonNull(entry);
                                }
                                BookmarkStore.remove(BookmarkStore.bookmarks, existing);
                                activity.selectionGrid.get(existing.positionX).set(existing.positionY, Boolean.FALSE);
                                activity.updateHeaderChecked(activity.displayItems.get(position).parentIndex);
                                activity.refreshPhotoList();
                                if (!activity.previewVisible) {
                                    activity.refreshSelectedBar();
                                    return;
                                }
                                activity.showPage(existing.positionX);
                            }
                            // Redraws the preview after a removal or a direct placement.
                            activity.refreshGallery();
                        }
                    } else {
                        GalriLioSelectImageActivity.toggleSelection(activity, position);
                    }
                }

                // Long-pressing a photo opens ImageZoomViewerActivity for it, unless a drag has
                // just ended, in which case the press only clears dragMode.
                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemLongClick(adapter, view, position);
                    GalriLioSelectImageActivity activity = GalriLioSelectImageActivity.this;
                    if (activity.photoAdapter.getItemViewType(position) == 2) {
                        if (activity.dragMode) {
                            activity.dragMode = false;
                        } else {
                            int photoIndex = activity.photoAdapter.getData().get(position).value;
                            if (activity.sourceType == 0) {
                                PhotoItem photo = PhotoCache.items.elementAt(photoIndex);
                                long photoId = photo.id;
                                // The size is read first so the viewer works with known dimensions
                                // for device photos.
                                if (photo.width == 0 || photo.height == 0) {
                                    photo.loadDimensions();
                                    photo.title = PageRenderer.readExifDate(photo.path);
                                }
                            }
                            Intent intent = new Intent(activity, ImageZoomViewerActivity.class);
                            // FromSNS carries the source id and IMG_COUNT the slot count.
                            intent.putExtra("FromSNS", activity.sourceType);
                            intent.putExtra("IMG_COUNT", activity.maxSelectCount);
                            // The viewer gets the full order, slot map and minimum sizes. It can
                            // then select photos itself and return the updated selectionGrid.
                            intent.putExtra("ImageList", activity.photoIndexes);
                            intent.putExtra("SelectStatus", activity.selectionGrid);
                            intent.putExtra("MinWidHet", activity.minSizes);
                            // Sel is the pressed photo's index in its source, the same kind of
                            // value photoIndexes holds.
                            intent.putExtra("Sel", photoIndex);
                            // The viewer's result arrives in onActivityResult under
                            // requestGallery.
                            activity.startActivityForResult(intent, activity.requestGallery);
                        }
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                }
            };
            recyclerView.addOnItemTouchListener(itemClickListener);
            // A finished drag toggles the header at its end position and sets dragMode, so the
            // next long press is swallowed.
            ItemDragListener itemDragListener = new ItemDragListener() {
                @Override
                public void onDragStarted(View view, int id, int position) {
                }

                @Override
                public void onDragEnded(View view, int id, int position) {
                    GalriLioSelectImageActivity activity = GalriLioSelectImageActivity.this;
                    activity.dragMode = true;
                    GalriLioSelectImageActivity.toggleSelection(activity, position);
                }
            };
            // Decoration built with dividers turned off; it carries the drag listener for the
            // grid.
            DividerDecoration.Builder builder = new DividerDecoration.Builder(1);
            builder.dividerId = R.drawable.divider;
            builder.dividerEnabled = false;
            builder.clickListener = itemDragListener;
            this.recyclerView.addItemDecoration(builder.build());
            this.recyclerView.setAdapter(this.photoAdapter);
        } else {
            this.photoAdapter.notifyDataSetChanged();
        }
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // When the list cannot scroll further down on an Instagram grid of more than 23 items,
            // the limit is raised to the shown count plus 100 and more are loaded, unless a load
            // is already running.
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                if (!view.canScrollVertically(1)) {
                    GalriLioSelectImageActivity activity = GalriLioSelectImageActivity.this;
                    if (activity.sourceType == activity.instagramSource && activity.photoIndexes.size() > 23) {
                        // The Instagram session is read from the app's private preferences, empty
                        // when none is stored.
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                        activity.instagramSession = sharedPreferences.getString("account_instagram_session", "");
                        activity.instagramLimit = activity.photoIndexes.size() + 100;
                        if (!activity.loadingInstagram) {
                            activity.new InstagramLoadTask().execute(new URL[0]);
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles every button of the screen. Cases ending in break fall through to refreshSelectedBar
     * at the bottom; the others return and skip it.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        int requestCode;
        switch (view.getId()) {
            // Clears every choice: device photo flags, every slot in selectionGrid, header check
            // marks, automatic-mode state and the bookmark list.
            case R.id.btnAllRemoveSelected:
                for (Bookmark bookmark : BookmarkStore.bookmarks) {
                    int page = bookmark.page;
                    if (page == 0) {
                        PhotoCache.findItem(bookmark.bookId).selected = false;
                        continue;
                    }
                    // Online items have no selected flag; only their entry is required to exist.
                    Objects.requireNonNull(BookmarkStore.sessions.elementAt(page).entries.elementAt(bookmark.bookId.intValue()));
                }
                for (int i = 0; i < selectionGrid.size(); i++) {
                    for (int g = 0; g < selectionGrid.get(i).size(); g++) {
                        selectionGrid.get(i).set(g, Boolean.FALSE);
                    }
                }
                for (int i = 0; i < displayItems.size(); i++) {
                    if (displayItems.get(i).checked) {
                        displayItems.get(i).checked = false;
                    }
                }
                // Resets automatic-mode state so the next all-select asks again for low-resolution
                // photos.
                autoSelecting = false;
                lastRejected = false;
                BookmarkStore.bookmarks.clear();
                refreshPhotoList();
                break;
            // Lists in one dialog the unchosen photos that can never be placed, then lets
            // loadPhotos place the rest from index 0.
            case R.id.btnAllSelect:
                {
                    if (BookmarkStore.bookmarks.size() >= maxSelectCount) {
                        return;
                    }
                    int sourceType = this.sourceType;
                    int count;
                    if (sourceType != 0) {
                        count = BookmarkStore.sessions.elementAt(sourceType).count;
                    } else {
                        int galleryIndex = this.galleryIndex;
                        // The count covers the whole source, or the chosen album for device
                        // photos.
                        count = galleryIndex < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(galleryIndex);
                    }
                    itemCount = count;
                    PhotoCheckDialog dialog = new PhotoCheckDialog(this);
                    for (int i = 0; i < itemCount; i++) {
                        int source = this.sourceType;
                        Long photoId;
                        int width;
                        int height;
                        String extension;
                        String path;
                        long fileSize;
                        int page;
                        if (source == 0) {
                            PhotoItem photo = PhotoCache.items.elementAt(photoIndexes.get(i).intValue());
                            photoId = photo.id;
                            width = photo.width;
                            height = photo.height;
                            extension = photo.extension;
                            path = photo.path;
                            fileSize = photo.size;
                            page = 0;
                        } else {
                            ListEntry entry = BookmarkStore.sessions.elementAt(source).entries.get(i);
                            photoId = entry.entryId;
                            page = this.sourceType;
                            width = entry.width;
                            height = entry.height;
                            extension = entry.imageUrl;
                            path = StoragePaths.snsSharePaths[page] + entry.label;
                            // Each online item's image is fetched to its share path in the
                            // background.
                            new ImageDownloadTask(entry.tag, PathUtil.buildPath(path, "_.jpg")).execute(new Void[0]);
                            fileSize = 31457280L;
                        }
                        if (page == 0) {
                            dialog.fromSns = false;
                        } else {
                            dialog.fromSns = true;
                        }
                        // Photos already chosen from this source are not listed.
                        ArrayList<Bookmark> bookmarks = BookmarkStore.bookmarks;
                        boolean selected = false;
                        for (int k = 0; k < bookmarks.size(); k++) {
                            if (bookmarks.get(k).bookId.equals(photoId) && bookmarks.get(k).page == page) {
                                selected = true;
                                break;
                            }
                        }
                        if (!selected) {
                            ArrayList<String> types;
                            String type;
                            // An unsupported type is listed as PNG, a side over 13000 pixels as
                            // HIGH, a file over the limit as SIZE. Photos passing all three are
                            // not listed here, and those below the slot minimum are left to
                            // loadPhotos.
                            if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg")
                                    && !extension.toLowerCase().equals("png") && !extension.toLowerCase().equals("heic")
                                    && !extension.toLowerCase().equals("heif")) {
                                dialog.photoPaths.add(path);
                                types = dialog.photoTypes;
                                type = "PNG";
                            } else if (width <= 13000 && height <= 13000) {
                                if (fileSize <= 31457280L) {
                                    continue;
                                }
                                dialog.photoPaths.add(path);
                                types = dialog.photoTypes;
                                type = "SIZE";
                            } else {
                                dialog.photoPaths.add(path);
                                types = dialog.photoTypes;
                                type = "HIGH";
                            }
                            types.add(type);
                        }
                    }
                    if (dialog.photoPaths.size() > 0) {
                        dialog.show();
                    }
                    // The dialog, if any, stays open while loadPhotos starts placing the rest.
                    loadPhotos(0);
                    return;
                }
            case R.id.btnBack:
                onBackPressed();
                return;
            // Preview arrows move one spread within 0 to pageCount - 1 and do nothing at either
            // end.
            case R.id.btnGoNextPage:
                if (this.currentPage < this.pageCount - 1) {
                    this.currentPage++;
                    showPage(this.currentPage);
                    return;
                }
                return;
            case R.id.btnGoPrevPage:
                if (this.currentPage > 0) {
                    this.currentPage--;
                    showPage(this.currentPage);
                    return;
                }
                return;
            // With fewer bookmarks than slots the user confirms first; on yes the editor opens and
            // the saved draft rows are deleted.
            case R.id.btnNext:
                if (BookmarkStore.bookmarks.size() != maxSelectCount) {
                    Dialog confirmDialog = new LabeledConfirmDialog(this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface di) {
                            if (((LabeledConfirmDialog) di).confirmed) {
                                proceedToMake();
                                clearSavedSelection();
                            }
                        }
                    });
                    confirmDialog.show();
                    return;
                }
                proceedToMake();
                return;
            // Each source button opens that source's login screen for a result while the source
            // holds no items; otherwise it switches the grid to that source, lists its entries and
            // rebuilds the rows through sortPhotos.
            case R.id.btnSNSFacebook:
                snsOpen = false;
                if (BookmarkStore.sessions.elementAt(3).count == 0) {
                    intent = new Intent(this, FacebookLoginActivity.class);
                    requestCode = requestFacebook;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                this.sourceType = facebookSource;
                txtTitle.setText("페이스북");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(this.sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {
                }
                sortPhotos(0);
                return;
            case R.id.btnSNSGoogle:
                snsOpen = false;
                if (BookmarkStore.sessions.elementAt(2).count == 0) {
                    intent = new Intent(this, GoogleSignInActivity.class);
                    requestCode = requestGoogle;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                this.sourceType = googleSource;
                txtTitle.setText("구글드라이브");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(this.sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {
                }
                sortPhotos(0);
                return;
            case R.id.btnSNSInstagram:
                snsOpen = false;
                if (BookmarkStore.sessions.elementAt(4).count == 0) {
                    intent = new Intent(this, InstagramLoginActivity.class);
                    requestCode = requestInstagram;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                this.sourceType = instagramSource;
                txtTitle.setText("인스타그램");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSnsBottom.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(this.sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {
                }
                sortPhotos(0);
                return;
            case R.id.btnSNSKakao:
                snsOpen = false;
                if (BookmarkStore.sessions.elementAt(1).count == 0) {
                    intent = new Intent(this, NewKaKaoLoginActivity.class);
                    requestCode = requestKakao;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                this.sourceType = kakaoSource;
                txtTitle.setText("카카오스토리");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                layoutSnsBottom.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(this.sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {
                }
                sortPhotos(0);
                return;
            // Toggles the source picker. Closing it returns to the current source: device photos
            // rebuild the album list, which reopens the current album, and an online source
            // repeats its button's handler.
            case R.id.btnSNSPhone:
            case R.id.txtDetailTitle:
                if (snsOpen) {
                    snsOpen = false;
                    int sourceType = this.sourceType;
                    if (sourceType == 0) {
                        populateAlbumList();
                        return;
                    }
                    int buttonId;
                    if (sourceType == kakaoSource) {
                        buttonId = R.id.btnSNSKakao;
                    } else if (sourceType == googleSource) {
                        buttonId = R.id.btnSNSGoogle;
                    } else if (sourceType == facebookSource) {
                        buttonId = R.id.btnSNSFacebook;
                    } else {
                        if (sourceType != instagramSource) {
                            return;
                        }
                        buttonId = R.id.btnSNSInstagram;
                    }
                    onClick(findViewById(buttonId));
                    return;
                }
                // Opening the picker hides the preview and the photo grid and shows the source
                // buttons.
                layoutSubPhone.setVisibility(View.VISIBLE);
                txtTitle.setText("모든 사진");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                btnUpDownPreview.setVisibility(View.GONE);
                layoutPreview.setVisibility(View.GONE);
                layoutImage.setVisibility(View.GONE);
                layoutSnsBottom.setVisibility(View.VISIBLE);
                snsOpen = true;
                return;
            // Collapsing the preview breaks out to refreshSelectedBar, which fills the bottom bar;
            // expanding redraws the preview and returns.
            case R.id.btnUpDownPreview:
                if (previewVisible) {
                    layoutPreview.setVisibility(View.GONE);
                    layoutBottom.setVisibility(View.VISIBLE);
                    btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
                    previewVisible = false;
                    break;
                }
                layoutPreview.setVisibility(View.VISIBLE);
                layoutBottom.setVisibility(View.GONE);
                btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
                previewVisible = true;
                refreshGallery();
                return;
            // The sort dialog applies its choice to device photos at once through sortPhotos.
            case R.id.txtSortType:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                    builder.setTitle("정렬방식선택");
                    builder.setItems(sortNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sortType = which;
                            sortPhotos(which);
                        }
                    });
                    builder.create().show();
                    return;
                }
            default:
                return;
        }
        refreshSelectedBar();
    }

    /**
     * Reads the Book and LayoutInfo from the intent, sizes selectionGrid and minSizes, wires the
     * views, and starts the polling that loads the albums. pageCount is maxPages / 2 + 1, so a
     * book of 20 pages has 11 spreads: the cover and the spreads holding pages 1 and 2 up to 19
     * and 20.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);
        galriLio = (Book) getIntent().getSerializableExtra("GalriLio");
        layoutInfo = (LayoutInfo) getIntent().getSerializableExtra("Layout");
        pageCount = galriLio.maxPages / 2 + 1;
        maxSelectCount = galriLio.slotCount;
        // One row per spread and one entry per image frame: every slot starts free, with the
        // minimum size computed for that frame.
        for (int i = 0; i < pageCount; i++) {
            ArrayList<Boolean> statusList = new ArrayList<>();
            ArrayList<ImageSize> sizeList = new ArrayList<>();
            PageLayout pageLayout = pageList.get(i);
            for (int g = 0; g < pageLayout.imageFrames.size(); g++) {
                statusList.add(Boolean.FALSE);
                String size;
                // Frames on a cover layout, pageType 1, are sized against the book's paper size
                // name; frames on other pages use 10x10.
                if (pageLayout.pageType == 1) {
                    size = PageRenderer.getPaperSizeName2(galriLio.bookId);
                } else {
                    size = "10x10";
                }
                // The frame's minimum pixel size comes from PageRenderer with 150, half the
                // layout's width, its height and the frame's own size.
                int minWidth = PageRenderer.computeScaledWidth(150, pageLayout.getFrameWidth() / 2.0F, pageLayout.getFrameHeight(), size, pageLayout.imageFrames.get(g).width, PageRenderer.getPaperSizeName2(galriLio.bookId));
                int minHeight = PageRenderer.computeScaledHeight(150, pageLayout.getFrameWidth() / 2.0F, pageLayout.getFrameHeight(), size, pageLayout.imageFrames.get(g).height, PageRenderer.getPaperSizeName2(galriLio.bookId));
                ImageSize imageSize = new ImageSize();
                imageSize.width = minWidth;
                imageSize.height = minHeight;
                sizeList.add(imageSize);
            }
            selectionGrid.add(statusList);
            minSizes.add(sizeList);
        }
        txtTitle = findViewById(R.id.txtDetailTitle);
        txtTitle.setOnClickListener(this);
        this.layoutList = findViewById(R.id.layoutList);
        this.layoutLoading = findViewById(R.id.layoutLoading);
        RelativeLayout layoutNewLoading = findViewById(R.id.layoutNewLoading);
        layoutSnsBottom = findViewById(R.id.layoutSNSBottom);
        layoutBottom = findViewById(R.id.layoutBottom);
        LinearLayout selPhotoList = findViewById(R.id.selPhotoList);
        ScrollView galleryList = findViewById(R.id.GalleryList);
        GridView imageGrid = findViewById(R.id.ImageGrid);
        this.layoutSubPhone = findViewById(R.id.layoutSubPhone);
        this.recyclerView = findViewById(R.id.recyclerView);
        this.layoutImage = findViewById(R.id.layoutImage);
        layoutImage.setVisibility(View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
        findViewById(R.id.btnAllSelect).setOnClickListener(this);
        findViewById(R.id.txtSortType).setOnClickListener(this);
        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);
        this.txtLeftPageTitle = findViewById(R.id.txtLeftPageTitle);
        this.txtRightPageTitle = findViewById(R.id.txtRightPageTitle);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        if (PhotoCache.itemIds.size() > 0) {
            txtTitle.setText("모든 사진");
        }
        this.layoutPreview = findViewById(R.id.layoutPreview);
        this.layoutPreview.setVisibility(View.VISIBLE);
        this.btnUpDownPreview = findViewById(R.id.btnUpDownPreview);
        this.btnUpDownPreview.setVisibility(View.VISIBLE);
        this.btnUpDownPreview.setOnClickListener(this);
        layoutBottom.setVisibility(View.GONE);
        this.pageGallery = findViewById(R.id.gallery);
        pageGallery.setAlwaysDrawnWithCacheEnabled(true);
        // Showing a spread hides the back arrow on the cover and the forward arrow on the last
        // spread.
        pageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showPage(position);
                findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
                findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
                if (position == 0) {
                    findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
                }
                if (position == pageCount - 1) {
                    findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Builds the empty grid and the preview before any photos are loaded.
        refreshPhotoList();
        refreshGallery();
        this.layoutSnsBottom.setVisibility(View.GONE);
        this.layoutSubPhone.setVisibility(View.GONE);
        this.layoutImage.setVisibility(View.VISIBLE);
        this.layoutLoading.setVisibility(View.VISIBLE);
        // The all-select button starts hidden.
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        // Polling starts 50 ms after creation and goes through loadingHandler2 and then
        // sizeCheckHandler.
        this.loadingHandler2.sendEmptyMessageDelayed(0, 50L);
        try {
            Vector<ListEntry> entries = BookmarkStore.sessions.elementAt(instagramSource).entries;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A draft saved under type 33 by onTrimMemory is offered back; ImagePickDismissListener
        // handles the answer.
        PhotoSelectedDbAdapter dbAdapter = new PhotoSelectedDbAdapter(this);
        dbAdapter.open();
        ArrayList<Bookmark> selection = dbAdapter.getSelection(33);
        dbAdapter.database.close();
        if (selection.size() > 0) {
            Dialog alertDbData = new LabeledConfirmDialog(this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했었던 사진을 다시 선택할까요?\n단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
            alertDbData.setOnDismissListener(new ImagePickDismissListener(this, selection));
            alertDbData.show();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // The selection is saved as a draft when the UI goes to
        // the background, if auto-save is on (it defaults to on).
        if (level == TRIM_MEMORY_UI_HIDDEN
                && Boolean.valueOf(getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true))) {
            // The draft uses the same type number that onCreate reads and clearSavedSelection
            // deletes.
            PhotoSelectedDbAdapter dbAdapter = new PhotoSelectedDbAdapter(this);
            dbAdapter.open();
            dbAdapter.saveSelection(BookmarkStore.bookmarks, 33);
            dbAdapter.database.close();
        }
    }

    /**
     * Marks the header at this display position checked only when every child photo has a bookmark
     * from the current source; the loop stops at the first child without one. A header with no
     * children ends up checked, since the count reached equals 0.
     */
    public final void updateHeaderChecked(int headerIndex) {
        ListItem<Integer> header = displayItems.get(headerIndex);
        int i;
        for (i = 0; i < header.children.size(); i++) {
            int photoIndex = displayItems.get(header.children.get(i)).value.intValue();
            int sourceType = this.sourceType;
            Long photoId = sourceType == 0 ? PhotoCache.items.elementAt(photoIndex).id
                    : BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(photoIndex).entryId;
            ArrayList<Bookmark> bookmarks = BookmarkStore.bookmarks;
            int bookmarkIndex = 0;
            while (true) {
                if (bookmarkIndex >= bookmarks.size()) {
                    bookmarkIndex = -1;
                    break;
                }
                if (bookmarks.get(bookmarkIndex).bookId.equals(photoId) && bookmarks.get(bookmarkIndex).page == sourceType) {
                    break;
                }
                bookmarkIndex++;
            }
            if (bookmarkIndex < 0) {
                break;
            }
        }
        header.checked = i == header.children.size();
    }

    /**
     * Deletes the saved draft rows of type 33 from both tables, so onCreate no longer offers them.
     */
    public void clearSavedSelection() {
        SQLiteOpenHelper helper = new PhotoSelectedDbAdapter.PhotoSelectedDbHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("PHOTOSELECT_INFO", "type=" + 33, null);
        db.delete("PHOTOSELECT_ID_INFO", "product_type=" + 33, null);
        helper.close();
    }

    /**
     * Returns the display position of the photo row holding photoIndexes.get(itemIndex), or 0 if
     * no row holds it; callers read that row's parentIndex to reach its header. With photoIndexes
     * [7, 3] and rows [header, 7, 3], itemIndex 1 gives position 2.
     */
    public final int findHeaderPosition(int itemIndex) {
        int position = 0;
        for (int i = 0; i < displayItems.size(); i++) {
            // Compares the photo index values as ints.
            if (displayItems.get(i).type == 2 && photoIndexes.get(itemIndex).intValue() == displayItems.get(i).value.intValue()) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Sets the starting state and the three handlers; each Handler binds to the looper of the
     * thread creating the activity, which is the main thread, so their callbacks may touch views.
     */
    public GalriLioSelectImageActivity() {
        new ArrayList<>();
        currentPage = 0;
        pageCount = 0;
        autoSelecting = false;
        lastRejected = false;
        currentIndex = 0;
        clickEnabled = true;
        firstLoad = true;
        snsOpen = false;
        dragMode = false;
        remainingCount = 0;
        skipResumeRefresh = true;
        // Instagram loading starts with a limit of 96 images.
        instagramLimit = 96;
        loadingInstagram = Boolean.FALSE;
        instagramSession = "";
        instagramIds = new ArrayList<>();
        instagramUrls = new ArrayList<>();
        instagramSourceUrls = new ArrayList<>();
        instagramDates = new ArrayList<>();
        instagramHeights = new ArrayList<>();
        instagramWidths = new ArrayList<>();
        new Vector<>();
        sizeCheckHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Re-polls every 50 ms until layoutImage has a width, so the grid and thumbnails
                // are built after layout.
                if (GalriLioSelectImageActivity.this.layoutImage.getWidth() <= 0) {
                    GalriLioSelectImageActivity.this.sizeCheckHandler.sendEmptyMessageDelayed(0, 50L);
                } else {
                    // loadNewPhotos refreshes the photo cache, then populateAlbumList opens the
                    // all-photos album on this first build.
                    GalriLioSelectImageActivity.this.loadNewPhotos();
                    GalriLioSelectImageActivity.this.populateAlbumList();
                    GalriLioSelectImageActivity.this.loadingHandler.removeMessages(0);
                    GalriLioSelectImageActivity.this.layoutLoading.setVisibility(View.GONE);
                    GalriLioSelectImageActivity.this.showGalleryHelp();
                }
                return true;
            }
        });
        loadingHandler2 = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Re-polls every 50 ms while the two scan counts of PhotoGalleryActivity differ.
                if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
                    GalriLioSelectImageActivity.this.loadingHandler2.sendEmptyMessageDelayed(0, 50L);
                } else {
                    GalriLioSelectImageActivity.this.sizeCheckHandler.sendEmptyMessage(0);
                }
                return true;
            }
        });
        applyAnimHandler = new Handler() {
            public int frame = 0;

            @Override
            public void handleMessage(Message msg) {
                // Stops itself when the busy image is not on screen.
                if (findViewById(R.id.imgApplying) == null) {
                    return;
                }
                // frame advances before it is drawn and wraps from 12 to 0, so the images run 02,
                // 03 up to 12, then 01, repeating every 100 ms until removeMessages stops it.
                if (++frame == 12) {
                    frame = 0;
                }
                switch (frame) {
                    case 0:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01);
                        break;
                    case 1:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02);
                        break;
                    case 2:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03);
                        break;
                    case 3:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04);
                        break;
                    case 4:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05);
                        break;
                    case 5:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06);
                        break;
                    case 6:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07);
                        break;
                    case 7:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08);
                        break;
                    case 8:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09);
                        break;
                    case 9:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10);
                        break;
                    case 10:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11);
                        break;
                    case 11:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12);
                        break;
                    default:
                        break;
                }
                applyAnimHandler.sendEmptyMessageDelayed(0, 100L);
            }
        };
    }

    /**
     * Selects the spread in the preview and titles its two pages; values past the last spread are
     * clamped to pageCount - 1. Spread 0 is the cover, and spread n shows pages 2n - 1 and 2n, so
     * spread 3 is titled 5P and 6P.
     */
    public final void showPage(int pageNo) {
        // Does nothing before the preview gallery exists.
        if (pageGallery != null) {
            currentPage = pageNo;
            if (currentPage > pageCount - 1) {
                currentPage = pageCount - 1;
            }
            pageGallery.setSelection(currentPage);
            if (currentPage == 0) {
                txtLeftPageTitle.setText("커버 뒤");
                txtRightPageTitle.setText("커버 앞");
                return;
            }
            txtLeftPageTitle.setText((currentPage * 2) - 1 + "P");
            txtRightPageTitle.setText((currentPage * 2) + "P");
        }
    }

    /**
     * Creates the preview adapter on first use; later calls redraw every spread through
     * notifyDataSetChanged.
     */
    public final void refreshGallery() {
        if (this.gridAdapter == null) {
            this.gridAdapter = new GalleryAdapter(this, this.galriLio);
            this.pageGallery.setAdapter(this.gridAdapter);
            return;
        }
        this.gridAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the bar shown while the preview is collapsed: the count line reads bookmarks over
     * maxSelectCount in colored HTML, the list adapter is created once with a remove handler, and
     * after 300 ms the list is scrolled to its end.
     */
    public final void refreshSelectedBar() {
        final HorizontalListView selPhotoListView = findViewById(R.id.selPhotoListView);
        if (findViewById(R.id.txtSelInfo) != null && BookmarkStore.bookmarks != null) {
            TextView txtSelInfo = findViewById(R.id.txtSelInfo);
            StringBuilder builder = android.support.v4.media.TextAndTotals.newBuilder("<font color='#ffc73c'>");
            TextFormatter.appendSize(BookmarkStore.bookmarks, builder, "</font>장 / <font color='#ffffff'>");
            TextFormatter.setText(builder, maxSelectCount, "</font>장", txtSelInfo);
            if (faceOptions == null) {
                // The tapped view's tag is the bookmark to remove; its slot is freed and, for a
                // device photo, the selected flag cleared and its header updated.
                View.OnClickListener removeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bookmark bookmark = (Bookmark) v.getTag();
                        BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                        selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.FALSE);
                        int page = bookmark.page;
                        if (page == 0) {
                            PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
                            photo.selected = false;
                            // orientation is reused to store the photo's adapter position, which
                            // sortPhotos writes; after a switch of album or source it may be stale.
                            if (sourceType == 0 && photo.orientation >= 0 && photo.orientation < displayItems.size()
                                    && displayItems.get(photo.orientation).type == 2
                                    && displayItems.get(photo.orientation).value.intValue() == PhotoCache.items.indexOf(photo)) {
                                updateHeaderChecked(displayItems.get(photo.orientation).parentIndex);
                            }
                        } else {
                            Objects.requireNonNull(BookmarkStore.sessions.elementAt(page).entries.get(bookmark.bookId.intValue()));
                        }
                        refreshPhotoList();
                        refreshSelectedBar();
                    }
                };
                selPhotoListView.setAdapter(faceOptions = new FaceCheckConfig(this, removeListener, displayOptions, imageLoader));
            }
            faceOptions.notifyDataSetChanged();
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // The scroll step is 80 dp converted to pixels for this screen.
                    int offset = AppUtils.dipToPx(GalriLioSelectImageActivity.this, 80.0F);
                    ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, offset, selPhotoListView);
                    return true;
                }
            }).sendEmptyMessageDelayed(0, 300L);
        }
    }

    /**
     * The zoom viewer returns a slot map that takes the place of selectionGrid; a successful login
     * switches to that source just as its button would.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == requestGallery) {
                // Only the slot map is read from the viewer's result before the refresh.
                selectionGrid = (ArrayList) data.getSerializableExtra("SelectStatus");
                refreshPhotoList();
                if (previewVisible) {
                    refreshGallery();
                } else {
                    refreshSelectedBar();
                }
            } else {
                if (requestCode == requestKakao) {
                    sourceType = kakaoSource;
                    txtTitle.setText("카카오스토리");
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutSnsBottom.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {
                    }
                } else if (requestCode == requestGoogle) {
                    sourceType = googleSource;
                    txtTitle.setText("구글드라이브");
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutSnsBottom.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {
                    }
                } else if (requestCode == requestFacebook) {
                    sourceType = facebookSource;
                    txtTitle.setText("페이스북");
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutSnsBottom.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {
                    }
                } else {
                    // Any other request code is ignored.
                    if (requestCode != requestInstagram) {
                        return;
                    }
                    sourceType = instagramSource;
                    txtTitle.setText("인스타그램");
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutSnsBottom.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {
                    }
                }
                // One sortPhotos call serves all four login results.
                sortPhotos(0);
            }
        }
    }

    /**
     * Asks before leaving; on yes returns to GalriLioDesignSelectActivity with the book id, clears
     * every bookmark and deletes the saved draft.
     */
    @Override
    public void onBackPressed() {
        Dialog dialog = new LabeledConfirmDialog(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (((LabeledConfirmDialog) di).confirmed) {
                    Intent intent = new Intent(GalriLioSelectImageActivity.this, GalriLioDesignSelectActivity.class);
                    intent.putExtra("Product", GalriLioSelectImageActivity.this.galriLio.bookId);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    BookmarkStore.bookmarks.clear();
                    clearSavedSelection();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreate, whose polling already loads photos, so it is skipped;
        // later resumes rebuild the album list only when loadNewPhotos returns true.
        if (!this.skipResumeRefresh) {
            if (loadNewPhotos()) {
                populateAlbumList();
            }
        } else {
            this.skipResumeRefresh = false;
        }
    }

    /**
     * Rebuilds the album picker: row 0 is all photos with id -1, then one row per PhotoCache album
     * with its album id, each with a count and a first-item thumbnail. Tapping a row or its
     * thumbnail fills photoIndexes with the matching device photos and sorts them with the current
     * sortType.
     */
    public final void populateAlbumList() {
        this.layoutList.removeAllViews();
        int count = PhotoCache.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        // count + 1 rows: the all-photos row plus one per album.
        for (int i = 0; i < count + 1; i++) {
            View convertView = inflater.inflate(R.layout.selgallery_item, null);
            int id;
            if (i == 0) {
                ((TextView) convertView.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView txtTotalCount = convertView.findViewById(R.id.txtTotalCount);
                StringBuilder builder = new StringBuilder();
                CountTextFormatter.setCount(PhotoCache.items, builder, "장", txtTotalCount);
                // The all-photos row borrows the first album's thumbnail.
                if (PhotoCache.albums.size() > 0) {
                    PhotoAlbum album = PhotoCache.albums.elementAt(0);
                    // A missing item or a failed thumbnail decode only leaves the image blank.
                    try {
                        String imageUrl = "file://" + PhotoCache.findItem(album.firstItemId).path;
                        imageLoader.displayImage(imageUrl, (ImageView) convertView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception e) {
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                id = -1;
            } else {
                PhotoAlbum album = PhotoCache.albums.elementAt(i - 1);
                id = album.albumId;
                ((TextView) convertView.findViewById(R.id.txtGalleryName)).setText(album.bucketName);
                TextView txtTotalCount = convertView.findViewById(R.id.txtTotalCount);
                TextFormatter.setText(new StringBuilder(), album.itemCount, "장", txtTotalCount);
                try {
                    String imageUrl = "file://" + PhotoCache.findItem(album.firstItemId).path;
                    imageLoader.displayImage(imageUrl, (ImageView) convertView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            // The row's tag is the album id the click handler reads back.
            convertView.setTag(Integer.valueOf(id));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    galleryIndex = (Integer) v.getTag();
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    layoutSnsBottom.setVisibility(View.GONE);
                    // An album id that no longer resolves stops the handler before the grid
                    // changes.
                    if (galleryIndex >= 0) {
                        selectedGallery = PhotoCache.findAlbum(galleryIndex);
                        if (selectedGallery == null) {
                            return;
                        }
                        txtTitle.setText(selectedGallery.bucketName);
                    } else {
                        txtTitle.setText("모든 사진");
                    }
                    photoIndexes.clear();
                    int size = PhotoCache.items.size();
                    // Keeps the positions of the chosen album's device photos, or all of them for
                    // -1; they are indexes into PhotoCache.items.
                    for (int j = 0; j < size; j++) {
                        PhotoItem photo = PhotoCache.items.elementAt(j);
                        if (galleryIndex < 0 || photo.albumId == galleryIndex) {
                            photoIndexes.add(Integer.valueOf(j));
                        }
                    }
                    snsOpen = false;
                    // Choosing an album always returns the grid to device photos.
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortPhotos(sortType);
                }
            });
            // The thumbnail runs the same handler, so it needs the same Integer tag, which
            // MiscUtils.tagAndFindView is given as id.
            MiscUtils.tagAndFindView(id, convertView.findViewById(R.id.imgGalleryPhoto), convertView, R.id.imgGalleryPhoto)
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    galleryIndex = (Integer) v.getTag();
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    layoutSnsBottom.setVisibility(View.GONE);
                    if (galleryIndex >= 0) {
                        selectedGallery = PhotoCache.findAlbum(galleryIndex);
                        if (selectedGallery == null) {
                            return;
                        }
                        txtTitle.setText(selectedGallery.bucketName);
                    } else {
                        txtTitle.setText("모든 사진");
                    }
                    photoIndexes.clear();
                    int size = PhotoCache.items.size();
                    for (int j = 0; j < size; j++) {
                        PhotoItem photo = PhotoCache.items.elementAt(j);
                        if (galleryIndex < 0 || photo.albumId == galleryIndex) {
                            photoIndexes.add(Integer.valueOf(j));
                        }
                    }
                    snsOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortPhotos(sortType);
                }
            });
            // On the first build row 0 is clicked, opening all photos; on later builds only the
            // row whose id equals galleryIndex is clicked, so the shown album reopens.
            // galleryIndex 5 clicks the row with id 5, and galleryIndex -1 clicks row 0.
            if (!this.firstLoad && this.galleryIndex >= 0 || i != 0) {
                if (id == this.galleryIndex) {
                    convertView.callOnClick();
                }
            } else {
                convertView.callOnClick();
                this.firstLoad = false;
            }
            // The last row hides its splitter.
            if (i == count) {
                convertView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }
            this.layoutList.addView(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Rebuilds displayItems from photoIndexes. Device photos are sorted by dateTaken and a header
     * starts wherever a photo's date string differs from the previous one; items whose checked is
     * false are left out. Online entries are listed flat in their current order with no headers.
     * Ends by refreshing the grid and whichever panel previewVisible selects.
     */
    public final void sortPhotos(int type) {
        this.displayItems.clear();
        if (this.sourceType == 0) {
            Comparator<Integer> comparator;
            // Types 0 and 2 order newest first by comparing second with first; 1 and any other
            // value order oldest first.
            if (type == 0) {
                comparator = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        return PhotoCache.items.elementAt(second).dateTaken
                                .compareTo(PhotoCache.items.elementAt(first.intValue()).dateTaken);
                    }
                };
            } else if (type == 1) {
                comparator = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        return PhotoCache.items.elementAt(first).dateTaken
                                .compareTo(PhotoCache.items.elementAt(second.intValue()).dateTaken);
                    }
                };
            } else if (type == 2) {
                comparator = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        return PhotoCache.items.elementAt(second).dateTaken
                                .compareTo(PhotoCache.items.elementAt(first.intValue()).dateTaken);
                    }
                };
            } else {
                comparator = new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        return PhotoCache.items.elementAt(first).dateTaken
                                .compareTo(PhotoCache.items.elementAt(second.intValue()).dateTaken);
                    }
                };
            }
            Collections.sort(this.photoIndexes, comparator);
            ListItem<Integer> header = null;
            String lastDateString = "-1";
            int lastYear = 0;
            int headerIndex = -1;
            String titleString = "";
            for (int i = 0; i < this.photoIndexes.size(); i++) {
                // checked acts here as a visibility filter: null or true shows the photo.
                Boolean visible = PhotoCache.items.elementAt(this.photoIndexes.get(i).intValue()).checked;
                if (visible == null || visible) {
                    String date = PhotoCache.items.elementAt(this.photoIndexes.get(i).intValue()).date;
                    if (!lastDateString.equals(date)) {
                        // An empty date, or the epoch start string, keeps the no-date title.
                        boolean empty = date.equals("");
                        titleString = "촬영일 없음";
                        if (!empty && !date.equals("1970.1.1")) {
                            // The date is split on dots, or on dashes when that gives fewer than
                            // three parts. With three parts the title gets month, day and weekday,
                            // and the year only when it differs from the last parsed one, so only
                            // the first header of each year shows it.
                            String[] dateArray = date.split("\\.");
                            if (dateArray.length < 3) {
                                dateArray = date.split("-");
                            }
                            if (dateArray.length >= 3) {
                                int year = Integer.valueOf(dateArray[0]);
                                int month = Integer.valueOf(dateArray[1]);
                                int day = Integer.valueOf(dateArray[2]);
                                String dayOfWeek = androidx.fragment.app.WeekdaysAndRows.appendWeekday(year, month, day,
                                        new StringBuilder(), "요일");
                                titleString = lastYear == year
                                        ? String.format("%d월 %d일 %s", Integer.valueOf(month),
                                        Integer.valueOf(day), dayOfWeek)
                                        : String.format("%d년 %d월 %d일 %s", Integer.valueOf(year),
                                        Integer.valueOf(month), Integer.valueOf(day), dayOfWeek);
                                lastYear = year;
                            }
                        }
                        // Today's and yesterday's dates override the title with a word.
                        if (date.equals(PageRenderer.getCurrentDate())) {
                            titleString = "오늘";
                        } else if (date.equals(PageRenderer.getYesterdayDate())) {
                            titleString = "어제";
                        }
                        // A new header means the previous one has all its children, so its checked
                        // state is computed now.
                        if (headerIndex != -1) {
                            updateHeaderChecked(headerIndex);
                        }
                        header = new ListItem<>(Integer.valueOf(0), 1, titleString);
                        this.displayItems.add(header);
                        headerIndex = this.displayItems.size() - 1;
                        lastDateString = date;
                    }
                    // Each photo row records its header's position as parentIndex.
                    this.displayItems.add(new ListItem<>(this.photoIndexes.get(i), 2, titleString, headerIndex));
                    // orientation keeps this row's position for the selected bar's remove handler.
                    PhotoCache.items.elementAt(this.photoIndexes.get(i).intValue()).orientation = this.displayItems.size() - 1;
                    if (titleString != null) {
                        ArrayList<Integer> children = header.children;
                        // The new row goes into the header's children, the list
                        // updateHeaderChecked and toggleSelection read as row positions.
                        BundleUtils.addLastIndex(this.displayItems, 1, children);
                    }
                }
            }
        } else {
            // Online rows carry an empty title and no header.
            for (int i = 0; i < this.photoIndexes.size(); i++) {
                this.displayItems.add(new ListItem<>(this.photoIndexes.get(i), 2, ""));
            }
        }
        refreshPhotoList();
        if (this.previewVisible) {
            this.layoutPreview.setVisibility(View.VISIBLE);
            this.layoutBottom.setVisibility(View.GONE);
            this.btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
            this.btnUpDownPreview.setVisibility(View.VISIBLE);
            refreshGallery();
        } else {
            this.layoutPreview.setVisibility(View.GONE);
            this.layoutBottom.setVisibility(View.VISIBLE);
            this.btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
            this.btnUpDownPreview.setVisibility(View.VISIBLE);
            refreshSelectedBar();
        }
    }

    /**
     * Collects online images not yet saved locally, converts the bookmarks into the book's
     * pageImageGrid, and starts GalriLioMakeProductActivity with the book, the layout and the two
     * download lists, closing this screen.
     */
    public void proceedToMake() {
        ArrayList urlList = new ArrayList<>();
        ArrayList pathList = new ArrayList<>();
        for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
            Bookmark bookmark = BookmarkStore.bookmarks.get(i);
            int page = bookmark.page;
            // Device photos are local files; only online entries whose file under the share folder
            // does not exist go into the two lists.
            if (page != 0) {
                ListEntry entry = BookmarkStore.sessions.elementAt(page).entries.elementAt(bookmark.bookId.intValue());
                if (!FileUtils.exists(new File(StoragePaths.snsSharePaths[bookmark.page] + entry.label))) {
                    ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(urlList, entry.description).append(StoragePaths.snsSharePaths[bookmark.page]), entry.label, pathList);
                }
            }
        }
        this.galriLio.pageImageGrid.clear();
        // Builds pageImageGrid per spread and per slot. An empty slot, and an occupied one without
        // a matching bookmark, is null, so the positions match the layout's frames.
        for (int g = 0; g < selectionGrid.size(); g++) {
            ArrayList pageImages = LayoutHelpers.newList();
            for (int s = 0; s < selectionGrid.get(g).size(); s++) {
                PageImage pageImage = new PageImage();
                if (selectionGrid.get(g).get(s).booleanValue()) {
                    int k = 0;
                    while (true) {
                        if (k >= BookmarkStore.bookmarks.size()) {
                            pageImage = null;
                            break;
                        }
                        Bookmark bookmark = BookmarkStore.bookmarks.get(k);
                        if (bookmark.positionX == g && bookmark.positionY == s) {
                            int page = bookmark.page;
                            int imageHeight;
                            // A device photo gives its id, path, EXIF rotation and size; an online
                            // one gives its saved path, with the rotation read from its
                            // description field.
                            if (page == 0) {
                                PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
                                // Photos never measured are measured now so the editor receives
                                // real sizes.
                                if (photo.width == 0 || photo.height == 0) {
                                    photo.loadDimensions();
                                    photo.title = PageRenderer.readExifDate(photo.path);
                                }
                                pageImage.timestamp = photo.id;
                                pageImage.type2 = AppUtils.getExifRotation(pageImage.name = photo.path);
                                pageImage.imageWidth = photo.width;
                                imageHeight = photo.height;
                            } else {
                                ListEntry entry = BookmarkStore.sessions.elementAt(page).entries.get(bookmark.bookId.intValue());
                                pageImage.timestamp = entry.entryId;
                                pageImage.name = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
                                pageImage.type2 = AppUtils.getExifRotation(entry.description);
                                pageImage.imageWidth = entry.width;
                                imageHeight = entry.height;
                            }
                            pageImage.imageHeight = imageHeight;
                            break;
                        }
                        k++;
                    }
                } else {
                    pageImage = null;
                }
                pageImages.add(pageImage);
            }
            this.galriLio.pageImageGrid.add(pageImages);
        }
        Intent intent = new Intent(this, GalriLioMakeProductActivity.class);
        intent.putExtra("GalriLio", this.galriLio);
        intent.putExtra("Layout", this.layoutInfo);
        intent.putExtra("Url_List", urlList);
        intent.putExtra("File_Path", pathList);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {
        public boolean loadOk = true;
        public LoadingDialog progressDialog = null;

        /**
         * Fetches the user's Instagram images through the Graph API, page by page, until
         * instagramLimit images are held, every media item is seen, or no next page exists. Each
         * image is downloaded once to learn its size. Any exception sets loadOk false and ends the
         * loop.
         */
        @Override
        public Long doInBackground(URL... urls) {
            try {
                ArrayList<RequestParam> params = new ArrayList<>();
                GraphApiClient client = new GraphApiClient(instagramSession);
                params.add(new RequestParam("fields", "account_type,id,media_count,username"));
                // The /me call gives media_count, which bounds the paging loop; an empty reply
                // counts as 0.
                String responseString = client.request("GET", "/me", params);
                int mediaCount;
                if (!responseString.equals("")) {
                    JSONObject user = (JSONObject) new JSONTokener(responseString).nextValue();
                    if (user.has("id")) {
                        user.getString("id");
                    }
                    if (user.has("media_count")) {
                        mediaCount = user.getInt("media_count");
                    } else {
                        mediaCount = 0;
                    }
                } else {
                    mediaCount = 0;
                }
                params.clear();
                // Asks for 100 media per page with the fields read below, carousel children
                // included.
                params.add(new RequestParam("limit", String.valueOf(100)));
                params.add(new RequestParam("fields",
                        "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                String pageString = new GraphApiClient(instagramSession).request("GET", "/me/media", params)
                        .replace("\n", "").replace("\r", "");
                Boolean hasNext = Boolean.FALSE;
                // Each pass parses the current page, fetches the next page's text before using
                // this one's data, and adds images until the limit is reached.
                do {
                    hasNext = Boolean.FALSE;
                    if (!pageString.equals("")) {
                        pageString = pageString.replace("\n", "").replace("\r", "");
                        JSONArray jsonData = null;
                        JSONObject pageData = null;
                        try {
                            pageData = (JSONObject) new JSONTokener(pageString).nextValue();
                        } catch (Exception e) {
                        }
                        JSONObject paging;
                        if (pageData != null) {
                            paging = pageData.getJSONObject("paging");
                        } else {
                            paging = null;
                        }
                        if (paging != null && paging.has("next")) {
                            hasNext = Boolean.TRUE;
                            String nextUrl = paging.getString("next");
                            pageString = AppUtils.getEucKrPage(GalriLioSelectImageActivity.this, nextUrl);
                        } else {
                            hasNext = Boolean.FALSE;
                        }
                        int count;
                        if (pageData != null) {
                            jsonData = pageData.getJSONArray("data");
                            count = jsonData.length();
                        } else {
                            count = 0;
                        }
                        if (instagramUrls.size() < instagramLimit && jsonData != null) {
                            for (int i = 0; i < count && instagramUrls.size() < instagramLimit; i++) {
                                String mediaId = jsonData.getJSONObject(i).getString("id");
                                // An id already seen was loaded before, so that item is skipped.
                                if (instagramIds.contains(mediaId)) {
                                    continue;
                                }
                                JSONObject media = jsonData.getJSONObject(i);
                                if (media.getString("media_type").equals("IMAGE")) {
                                    String imageUrl = media.getString("media_url");
                                    // A URL already held stops this page's loop; reaching
                                    // instagramLimit ends it too.
                                    if (instagramUrls.contains(imageUrl)) {
                                        break;
                                    }
                                    instagramUrls.add(imageUrl);
                                    // The image is decoded only to read its pixel size, which the
                                    // slot checks use later.
                                    Bitmap bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openConnection()
                                            .getInputStream());
                                    instagramWidths.add(Integer.valueOf(bitmap.getWidth()));
                                    instagramHeights.add(Integer.valueOf(bitmap.getHeight()));
                                    instagramSourceUrls.add(imageUrl);
                                    // The ISO timestamp becomes a yyyy.MM.dd string, the form
                                    // sortPhotos splits on dots.
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(media.getString("timestamp"));
                                    instagramDates.add(new SimpleDateFormat("yyyy.MM.dd").format(date));
                                    instagramIds.add(media.getString("id"));
                                } else if (media.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(media.getString("timestamp"));
                                    String dateString = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                    String albumId = media.getString("id");
                                    if (media.has("children")) {
                                        JSONArray subData = media.getJSONObject("children").getJSONArray("data");
                                        for (int j = 0; j < subData.length() && instagramUrls.size() < instagramLimit; j++) {
                                            JSONObject child = subData.getJSONObject(j);
                                            child.getString("id");
                                            if (child.getString("media_type").equals("IMAGE")) {
                                                String mediaUrl = child.getString("media_url");
                                                if (instagramUrls.contains(mediaUrl)) {
                                                    break;
                                                }
                                                instagramUrls.add(mediaUrl);
                                                Bitmap bitmap = BitmapFactory.decodeStream(new URL(mediaUrl)
                                                        .openConnection().getInputStream());
                                                instagramWidths.add(Integer.valueOf(bitmap.getWidth()));
                                                instagramHeights.add(Integer.valueOf(bitmap.getHeight()));
                                                instagramSourceUrls.add(mediaUrl);
                                                instagramDates.add(dateString);
                                                // Carousel images share the album's date, and their
                                                // ids grow by one suffix per image: images 0, 1 and
                                                // 2 of album X get X_0, X_0_1 and X_0_1_2.
                                                albumId = albumId + "_" + j;
                                                instagramIds.add(albumId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } while (instagramUrls.size() < instagramLimit && (instagramUrls.size() < mediaCount && hasNext));
            } catch (Exception e) {
                this.loadOk = false;
                e.printStackTrace();
            }
            // The return value is not read; loadOk tells onPostExecute whether anything failed.
            return 0L;
        }

        /**
         * Closes the progress dialog and, on failure, shows a login problem message and finishes
         * the activity. On success it rebuilds session 4 from the collected lists and redisplays
         * the grid.
         */
        @Override
        public void onPostExecute(Long result) {
            try {
                Dialog dialog = this.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (!this.loadOk) {
                    Toast.makeText(GalriLioSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (instagramUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    // Session 4 is rebuilt from the lists, so entry i has entryId i, and bookmarks
                    // use bookId as the entry index.
                    BookmarkStore.sessions.elementAt(4).entries.clear();
                    BookmarkStore.sessions.elementAt(4).count = instagramUrls.size();
                    for (int i = 0; i < instagramUrls.size(); i++) {
                        Log.d("Instagram", "URL:" + instagramUrls.get(i));
                        ListEntry entry = new ListEntry();
                        entry.entryId = i;
                        entry.path = instagramIds.get(i);
                        entry.description = instagramUrls.get(i);
                        entry.thumbUrl = instagramSourceUrls.get(i);
                        entry.tag = instagramSourceUrls.get(i);
                        // label, the local file name, drops the query and the first seven
                        // characters of the URL and turns slashes into underscores; imageUrl holds
                        // the text after the last dot, which the checks treat as the extension;
                        // url holds the date.
                        entry.label = entry.description.split("\\?")[0].substring(7).replace("/", "_");
                        String[] urlParts = entry.description.split("\\?");
                        entry.imageUrl = urlParts[0].substring(urlParts[0].lastIndexOf(".") + 1);
                        entry.width = instagramWidths.get(i).intValue();
                        entry.height = instagramHeights.get(i).intValue();
                        entry.url = instagramDates.get(i);
                        BookmarkStore.sessions.elementAt(instagramSource).entries.add(entry);
                    }
                    // photoIndexes is refilled from the current source's entries, one index per
                    // entry.
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
                        photoIndexes.add(Integer.valueOf(i));
                    }
                    sortPhotos(0);
                    loadingInstagram = Boolean.FALSE;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onPreExecute() {
            // Blocks further scroll-triggered loads until this one finishes.
            loadingInstagram = Boolean.TRUE;
            try {
                (progressDialog = new LoadingDialog(GalriLioSelectImageActivity.this)).show();
            } catch (Exception e) {
            }
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }
    }

    /**
     * Supplies one preview image per spread to the OneFlingGallery, drawing each spread's layout
     * with the photos placed in it.
     */
    public class GalleryAdapter extends BaseAdapter {
        public int padding = 0;
        public Context context;
        public Book galriLioInfo;

        /**
         * Collects, for each frame of spread position, the bookmark placed there or null, turns
         * them into PhotoInfo values in frame order, and draws the spread with
         * PageRenderer.drawCoverPreview. A new ImageView is built on every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(this.context);
            PageLayout pageLayout = GalriLioSelectImageActivity.pageList.get(position);
            ArrayList photos = LayoutHelpers.newList();
            ArrayList pageBookmarks = LayoutHelpers.newList();
            for (int g = 0; g < pageLayout.imageFrames.size(); g++) {
                boolean found = false;
                for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
                    Bookmark bookmark = BookmarkStore.bookmarks.get(k);
                    if (bookmark.positionX == position && bookmark.positionY == g) {
                        pageBookmarks.add(bookmark);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    pageBookmarks.add(null);
                }
            }
            for (int k = 0; k < pageBookmarks.size(); k++) {
                if (pageBookmarks.get(k) == null) {
                    photos.add(null);
                } else {
                    Bookmark bookmark = (Bookmark) pageBookmarks.get(k);
                    PhotoInfo info = new PhotoInfo();
                    // hidden carries the bookmark's flagged state to the drawing code.
                    info.hidden = bookmark.flagged;
                    int page = bookmark.page;
                    if (page == 0) {
                        PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
                        String path = photo.path;
                        if (path != null) {
                            info.path = path;
                        }
                        info.timestamp = photo.id;
                        // checked is false for device photos and true for online entries.
                        info.checked = false;
                        info.updateRotationAndSize();
                    } else {
                        // An online bookmark whose entry index is past the session's entries adds
                        // nothing.
                        if (BookmarkStore.sessions.elementAt(page).entries.size() <= bookmark.bookId.intValue()) {
                            continue;
                        }
                        ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
                        String path = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
                        if (path != null) {
                            info.path = path;
                        }
                        info.timestamp = entry.entryId;
                        info.checked = true;
                    }
                    photos.add(info);
                }
            }
            // Spreads after the cover are numbered 1 to 8 and repeat: position 1 gives 1, 8 gives
            // 8, 9 gives 1, and the cover's position 0 gives 0.
            int pageNo = (position - 1) % 8 + 1;
            int k = 0;
            String target;
            while (true) {
                if (k >= this.galriLioInfo.bookData.coverItems.size()) {
                    target = "";
                    break;
                }
                BookData.BookAttribute attribute = this.galriLioInfo.bookData.coverItems.get(k);
                // Picks the attribute name for a cover layout whose value matches the paper size
                // code, or for an inner page, pageType 7, whose number matches pageNo; with no
                // match target stays empty.
                if (pageLayout.pageType == 1 && attribute.attrType.equals("cover")
                        && attribute.attrValue.equals(PageRenderer.paperSizeCode(this.galriLioInfo.bookId))
                        || pageLayout.pageType == 7 && attribute.attrType.equals("page")
                        && Integer.parseInt(attribute.attrText) == pageNo) {
                    target = this.galriLioInfo.bookData.coverItems.get(k).attrName;
                    break;
                }
                k++;
            }
            boolean found = false;
            // Searches the layout groups for an item named target.
            for (int g = 0; g < GalriLioSelectImageActivity.this.layoutInfo.groups.size(); g++) {
                for (int j = 0; j < GalriLioSelectImageActivity.this.layoutInfo.groups.get(g).items.size(); j++) {
                    if (GalriLioSelectImageActivity.this.layoutInfo.groups.get(g).items.get(j).name.equals(target)) {
                        String value = GalriLioSelectImageActivity.this.layoutInfo.groups.get(g).items.get(j).code;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            Bitmap bitmap = PageRenderer.drawCoverPreview(this.context, pageLayout, photos, this.galriLioInfo.bookId);
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            }
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
            imageView.setPadding(this.padding, 0, this.padding, 0);
            return imageView;
        }

        public GalleryAdapter(Context context, Book galriLioInfo) {
            this.context = context;
            this.galriLioInfo = galriLioInfo;
            // Side padding of 35 dp, converted to pixels once.
            this.padding = AppUtils.dipToPx(context, 35.0F);
        }

        @Override
        public int getCount() {
            // One preview item per spread, the cover included.
            return pageCount;
        }

        @Override
        public Object getItem(int position) {
            return GalriLioSelectImageActivity.pageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Saves one online image to a local path unless the file already exists, showing a busy
     * overlay with animation and disabling photo taps while it runs.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
        public String url;
        public String filePath;

        @Override
        public Void doInBackground(Void... params) {
            if (!new File(this.filePath).exists()) {
                AppUtils.downloadToFile(this.url, this.filePath);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The preview is redrawn so the saved file appears in its slot.
            refreshGallery();
            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.GONE);
            }
            applyAnimHandler.removeMessages(0);
            clickEnabled = true;
            runOnUiThread(new NoOpRunnable(this));
        }

        public ImageDownloadTask(String url, String filePath) {
            this.url = url;
            this.filePath = filePath;
        }

        @Override
        public void onPreExecute() {
            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            }
            applyAnimHandler.sendEmptyMessage(0);
            // Taps stay off until onPostExecute sets clickEnabled back.
            clickEnabled = false;
        }
    }

    /**
     * Places the photos of pendingHeader one by one, from the first child on, counting down
     * remainingCount. A photo below the slot minimum outside automatic mode stops the task and is
     * shown in the task's dialog; closing that dialog handles the photo and starts a new task for
     * the rest, so each task shows at most one dialog.
     */
    public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
        public PhotoCheckDialog progressDialog;

        private AutoSelectTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            GalriLioSelectImageActivity activity = GalriLioSelectImageActivity.this;
            PhotoCheckDialog dialog = progressDialog;
            // A full book places nothing, and onPostExecute then finishes at once.
            if (BookmarkStore.bookmarks.size() != activity.maxSelectCount) {
                while (activity.remainingCount > 0) {
                    ArrayList<Integer> children = activity.pendingHeader.children;
                    // With 5 children, remainingCount 5 picks child 0, and after one decrement 4
                    // picks child 1.
                    int childPosition = children.get(children.size() - activity.remainingCount).intValue();
                    int photoIndex = activity.photoAdapter.getData().get(childPosition).value;
                    Bookmark bookmark = new Bookmark();
                    int sourceType = activity.sourceType;
                    bookmark.page = sourceType;
                    PhotoItem photo;
                    ListEntry entry;
                    if (sourceType == 0) {
                        photo = PhotoCache.items.elementAt(photoIndex);
                        bookmark.bookId = photo.id;
                        entry = null;
                    } else {
                        entry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(photoIndex);
                        bookmark.bookId = entry.entryId;
                        photo = null;
                    }
                    // Photos already chosen skip to the decrement at the end of the loop.
                    if (BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark) < 0) {
                        if (photo.width == 0 || photo.height == 0) {
                            photo.loadDimensions();
                            photo.title = PageRenderer.readExifDate(photo.path);
                        }
                        int width = photo.width;
                        int height = photo.height;
                        int rotation = AppUtils.getExifRotation(photo.path);
                        if (90 == rotation || 270 == rotation) {
                            int rawWidth = photo.width;
                            int rawHeight = photo.height;
                            if (rawWidth > rawHeight) {
                                height = rawWidth;
                                width = rawHeight;
                            }
                        }
                        String extension;
                        long fileSize;
                        String path;
                        if (bookmark.page == 0) {
                            extension = photo.extension;
                            path = photo.path;
                            fileSize = photo.size;
                        } else {
                            width = entry.width;
                            height = entry.height;
                            String savePath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
                            extension = entry.imageUrl;
                            path = entry.description;
                            activity.new ImageDownloadTask(entry.tag, PathUtil.buildPath(savePath, "_.jpg")).execute(new Void[0]);
                            fileSize = 31457280L;
                        }
                        // A negative size marks the photo as UNKNOWN, which fails the format
                        // check.
                        if (width < 0 || height < 0) {
                            extension = "UNKNOWN";
                        }
                        boolean found = false;
                        int slotY = 0;
                        int slotX = 0;
                        for (int page = 0; page < activity.selectionGrid.size(); page++) {
                            for (int slot = 0; slot < activity.selectionGrid.get(page).size(); slot++) {
                                if (!activity.selectionGrid.get(page).get(slot).booleanValue()) {
                                    found = true;
                                    slotY = slot;
                                    slotX = page;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                        int minWidth = activity.minSizes.get(slotX).get(slotY).width;
                        int minHeight = activity.minSizes.get(slotX).get(slotY).height;
                        // compare the short side with the short side
                        if (width > height) {
                            int shorter = height;
                            height = width;
                            width = shorter;
                        }
                        // Automatic mode accepts any photo passing format, pixel and file limits,
                        // marking it flagged when it is below the slot minimum.
                        if (activity.autoSelecting) {
                            if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                                    || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                                    || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                                    && fileSize <= 31457280L) {
                                if (bookmark.page == 0) {
                                    photo.selected = true;
                                } else {
                                    Objects.requireNonNull(entry);
                                }
                                bookmark.positionX = slotX;
                                int positionY = bookmark.positionY = slotY;
                                if (width < minWidth || height < minHeight) {
                                    bookmark.flagged = true;
                                }
                                BookmarkStore.bookmarks.add(bookmark);
                                activity.selectionGrid.get(slotX).set(positionY, Boolean.TRUE);
                                boolean hasEmpty = false;
                                for (int slot = 0; slot < activity.selectionGrid.get(slotX).size(); slot++) {
                                    if (!activity.selectionGrid.get(slotX).get(slot).booleanValue()) {
                                        hasEmpty = true;
                                        break;
                                    }
                                }
                                // A filled spread moves currentPage to the next one.
                                if (!hasEmpty) {
                                    slotX++;
                                }
                                activity.currentPage = slotX;
                                activity.remainingCount--;
                                // The task stops as soon as every slot is taken.
                                if (BookmarkStore.bookmarks.size() == activity.maxSelectCount) {
                                    return null;
                                }
                            } else {
                                // A photo failing the limits is counted as done and skipped.
                                activity.remainingCount--;
                            }
                            continue;
                        }
                        if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                                || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                                || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                                && fileSize <= 31457280L) {
                            // Outside automatic mode a photo meeting the minimum is placed the
                            // same way.
                            if (width >= minWidth && height >= minHeight) {
                                if (bookmark.page == 0) {
                                    photo.selected = true;
                                } else {
                                    Objects.requireNonNull(entry);
                                }
                                bookmark.positionX = slotX;
                                int positionY = bookmark.positionY = slotY;
                                if (width < minWidth || height < minHeight) {
                                    bookmark.flagged = true;
                                }
                                BookmarkStore.bookmarks.add(bookmark);
                                activity.selectionGrid.get(slotX).set(positionY, Boolean.TRUE);
                                boolean hasEmpty = false;
                                for (int slot = 0; slot < activity.selectionGrid.get(slotX).size(); slot++) {
                                    if (!activity.selectionGrid.get(slotX).get(slot).booleanValue()) {
                                        hasEmpty = true;
                                        break;
                                    }
                                }
                                if (!hasEmpty) {
                                    slotX++;
                                }
                                activity.currentPage = slotX;
                                activity.remainingCount--;
                                if (BookmarkStore.bookmarks.size() == activity.maxSelectCount) {
                                    return null;
                                }
                                continue;
                            }
                            // A low photo outside automatic mode is described to the dialog and
                            // the task ends without counting it; onPostExecute shows the dialog
                            // because photoItem is set.
                            dialog.photoItem = photo;
                            dialog.photoWidth = width;
                            dialog.photoHeight = height;
                            dialog.photoPaths.add(path);
                            dialog.photoTypes.add("LOW");
                            dialog.recommendWidth = minWidth;
                            dialog.recommendHeight = minHeight;
                            return null;
                        }
                    }
                    activity.remainingCount--;
                }
            }
            return null;
        }

        /**
         * Hides the loading view, shows the dialog when the task stopped on a photo, and finishes
         * the header once it is done or the book is full.
         */
        @Override
        public void onPostExecute(Void result) {
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            PhotoCheckDialog dialog = progressDialog;
            if (dialog.photoItem != null) {
                dialog.show();
            }
            // Otherwise a dialog is open and its listener starts the next task. The header's state
            // is read through the first child's parentIndex.
            if (remainingCount == 0 || BookmarkStore.bookmarks.size() == maxSelectCount) {
                autoSelecting = false;
                updateHeaderChecked(displayItems.get(pendingHeader.children.get(0).intValue()).parentIndex);
                refreshPhotoList();
                if (previewVisible) {
                    showPage(currentPage);
                    refreshGallery();
                } else {
                    refreshSelectedBar();
                }
            }
        }

        /**
         * Creates a fresh dialog for each task, with photoItem null so onPostExecute can tell
         * whether the task stopped on a photo.
         */
        @Override
        public void onPreExecute() {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            PhotoCheckDialog dialog = new PhotoCheckDialog(GalriLioSelectImageActivity.this);
            progressDialog = dialog;
            dialog.fromSns = false;
            dialog.photoItem = null;
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    PhotoCheckDialog checkDialog = (PhotoCheckDialog) di;
                    // Confirming places the stashed device photo flagged in the first free slot,
                    // and the check box sets automatic mode for the rest of the header.
                    if (checkDialog.confirmed) {
                        checkDialog.photoItem.selected = true;
                        int slotX = 0;
                        int slotY = 0;
                        boolean found = false;
                        for (int page = 0; page < selectionGrid.size(); page++) {
                            for (int slot = 0; slot < selectionGrid.get(page).size(); slot++) {
                                if (!selectionGrid.get(page).get(slot).booleanValue()) {
                                    slotX = page;
                                    slotY = slot;
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                        Bookmark bookmark = new Bookmark();
                        bookmark.page = 0;
                        bookmark.bookId = checkDialog.photoItem.id;
                        bookmark.flagged = true;
                        bookmark.positionX = slotX;
                        bookmark.positionY = slotY;
                        BookmarkStore.bookmarks.add(bookmark);
                        selectionGrid.get(slotX).set(slotY, Boolean.TRUE);
                        boolean hasEmpty = false;
                        for (int slot = 0; slot < selectionGrid.get(slotX).size(); slot++) {
                            if (!selectionGrid.get(slotX).get(slot).booleanValue()) {
                                hasEmpty = true;
                                break;
                            }
                        }
                        if (hasEmpty) {
                            currentPage = slotX;
                        } else {
                            currentPage = slotX + 1;
                        }
                        if (checkDialog.checked) {
                            autoSelecting = true;
                        } else {
                            autoSelecting = false;
                        }
                    }
                    // The photo counts as handled whether confirmed or not, and the next task
                    // carries on with the remaining children.
                    remainingCount--;
                    new AutoSelectTask().execute(new Void[0]);
                }
            });
        }
    }
}
