/*
 * Lets the user fill each calendar page's image frames with photos from the device gallery or four
 * linked accounts, then starts the editor. Each pick is a BookmarkStore.Bookmark in the shared
 * static bookmarks list, holding its source (page, 0 for the device) and slot (positionX preview
 * page, positionY frame); onCreate builds selectionGrid, marking taken slots, and pageCellSizes,
 * each slot's minimum pixel size. Photo taps, header taps and select-all place photos in the first
 * free slot after format, size and resolution checks, asking through PhotoCheckDialog.
 * CalendarGalleryAdapter draws pages from the bookmarks; goToMakeProduct turns slots into
 * PhotoEdit lists.
 */
package fenralix.app.newcalendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import app.printsquare.GraphApiClient;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import util.ContentValuesHelper;

import book.ParcelAndListHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import app.calendar.ui.CalendarProject;
import app.calendar.ui.PhotoEdit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.model.BookmarkStore;
import app.model.EntryList;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.utils.OneFlingGallery;

import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;

import files.FileUtils;
import items.ImageSize;
import items.ListItem;
import app.text.TextFormatter;
import app.text.CountTextFormatter;
import bundle.BundleUtils;
import common.LayoutInfo;
import util.PathUtil;
import app.print.PhotoInfo;
import viewutil.ViewTagHelper;
import adapter.FaceCheckConfig;
import decoration.DividerDecoration;
import drag.ItemDragListener;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.cydavan.download.AntiAliasPaint;
import http.RequestParam;

public class CalendarSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {
    /**
     * Pages of the calendar being filled, indexed by calendar page; onCreate reads it, so it has
     * to be set before this activity starts. For card types 21, 22, 23, 24, 27 and 33, preview
     * page g uses entry 0 when g is 0 and entry (g - 1) * 2 + 1 otherwise, so preview pages 1, 2
     * and 3 read entries 1, 3 and 5.
     */
    public static Vector<CalendarPage> calendarPages;
    /**
     * Date header whose photos AutoSelectTask is placing; its children hold grid row positions,
     * and AutoSelectTask picks the next one through pendingSelectCount.
     */
    public ListItem<Integer> pendingGroup;
    public LinearLayout albumListLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;
    public TextView titleText;
    public RelativeLayout subPhoneLayout;
    public RecyclerView photoRecyclerView;
    public RelativeLayout imageLayout;
    /**
     * Adapter over gridItems, created by the first refreshGrid call; view type 1 rows are date
     * headers and type 2 rows are photos whose value is an index into PhotoCache.items or into the
     * current session's entries.
     */
    public BaseHeaderAdapter<ListItem<Integer>> gridAdapter;
    /**
     * Number of items the select-all pass walks through; the select-all branch sets it from the
     * session count or the album's item count, and it bounds fillCursor in autoSelectFrom.
     */
    public int totalItemCount;
    /**
     * Album listed from the device gallery: a negative value means every photo, otherwise an album
     * id. Album rows keep the id in their tag and their click listener copies it here before
     * rebuilding photoIndices.
     */
    public int albumFilterId;
    public PhotoCache.PhotoAlbum selectedAlbum;
    public CalendarProject calendarProduct;
    public RelativeLayout previewLayout;
    public RelativeLayout previewToggleLayout;
    public OneFlingGallery previewGallery;
    public CalendarGalleryAdapter galleryAdapter;
    public TextView pageLabelText;
    /**
     * Number of photos the product takes, from CalendarProject.itemCount; every adding path stops
     * once BookmarkStore.bookmarks reaches this size.
     */
    public int maxPhotoCount;
    public LayoutInfo layoutInfo;
    /**
     * Source ids index BookmarkStore.sessions and are stored in bookmark.page, while 0
     * (photoSource's starting value) stands for the device gallery. The request codes below are
     * matched in onActivityResult to tell which launched screen returned.
     */
    public int kakaoSource = 1;
    public int googleSource = 2;
    public int facebookSource = 3;
    public int instagramSource = 4;
    public int galleryRequest = 10;
    public int kakaoRequest = 21;
    public int googleRequest = 22;
    public int facebookRequest = 23;
    public int instagramRequest = 24;
    /**
     * Source the grid currently lists; every lookup of a row's value goes to PhotoCache.items when
     * this is 0 and to the matching session's entries otherwise, so it has to change together with
     * photoIndices.
     */
    public int photoSource = 0;
    /**
     * Flat rows behind gridAdapter, rebuilt by buildGridItems; a header row's children list the
     * positions of the photo rows that follow it, and each photo row's parentIndex points back at
     * its header.
     */
    public List<ListItem<Integer>> gridItems = new ArrayList<>();
    /**
     * Index into sortOptions, kept so album switches reuse it: 0 sorts by newest creation date
     * first and 1 by oldest first, as buildGridItems applies them.
     */
    public int sortOrder = 0;
    public String[] sortOptions = {"생성일 최신순", "생성일 오래된순"};
    /**
     * Display order of the current source: positions into PhotoCache.items for the device gallery,
     * already filtered by album, or 0 .. n - 1 into the session's entries for a linked account.
     */
    public ArrayList<Integer> photoIndices = new ArrayList<>();
    /**
     * True while the page preview is shown. Updates then call updatePageLabel and refreshPreview;
     * when false the bottom strip is shown and refreshSelectionInfo runs instead.
     */
    public boolean previewVisible = true;
    /**
     * Minimum width and height per frame, one list per preview page and one entry per frame, built
     * in onCreate in the same shape as selectionGrid so the same page and cell indexes address
     * both.
     */
    public ArrayList<ArrayList<ImageSize>> pageCellSizes = new ArrayList<>();
    /**
     * Preview page in focus; placements move it to the page they filled, or to the next page once
     * that one has no free frame, and updatePageLabel writes it when it moves the gallery.
     */
    public int currentPage;
    /**
     * pageCount is the calendar's page count from the product; galleryPageCount is the number of
     * preview pages, pageCount - 1 for most card types and pageCount / 2 for types 21, 22, 23, 24,
     * 27 and 33.
     */
    public int pageCount;
    public int galleryPageCount;
    /**
     * Set when the user ticks the apply-to-all box of a PhotoCheckDialog during a batch; while
     * true, autoSelectFrom places the remaining photos in one loop and AutoSelectTask places
     * low-resolution photos flagged instead of stopping to ask.
     */
    public boolean autoFillPending;
    /**
     * Read by the one-loop branch of autoSelectFrom: when true, photos smaller than the free
     * frame's minimum are still placed. It follows the answer to the last low-resolution dialog.
     */
    public boolean allowSmallPhotos;
    /**
     * Position in photoIndices that the select-all pass has reached; autoSelectFrom and its dialog
     * listener advance it one item at a time.
     */
    public int fillCursor;
    /**
     * Cleared while LocalPhotoCopyTask is downloading a linked-account photo, so taps on photo
     * rows are ignored, and set again when the copy finishes.
     */
    public boolean clickEnabled;
    /**
     * Makes the first loadAlbumList call click the all-photos row so the grid has content right
     * after loading.
     */
    public boolean firstAlbumPending;
    /**
     * True while the source picker panel is open; the title and phone button toggle it and each
     * account button clears it.
     */
    public boolean snsListOpened;
    /**
     * Set when a header gesture ends so the next long press on a photo row is consumed without
     * opening the zoom viewer.
     */
    public boolean suppressZoomNext;
    /**
     * Children of pendingGroup still to be handled; the next child is at index children.size() -
     * pendingSelectCount, so with 5 children and 2 left the task works on child 3.
     */
    public int pendingSelectCount;
    /**
     * True until the first onResume, which then only clears it, because the layoutHandler chain
     * started in onCreate does the first load.
     */
    public boolean skipNextResume;
    /**
     * Upper bound on the media URLs InstagramMediaTask collects; starts at 96 and is raised to the
     * current count plus 100 when the grid is scrolled to its end.
     */
    public int instagramMediaLimit;
    /**
     * True from InstagramMediaTask.onPreExecute until its onPostExecute finishes successfully; the
     * scroll listener does not start another fetch while it is set.
     */
    public Boolean instagramLoading;
    public String instagramSession;
    /**
     * Parallel lists filled by InstagramMediaTask: the same index in ids, URLs, image URLs, dates,
     * heights and widths describes one image, and onPostExecute turns index i into the session
     * entry with entryId i.
     */
    public ArrayList<String> instagramMediaIds;
    public ArrayList<String> instagramMediaUrls;
    public ArrayList<String> instagramImageUrls;
    public ArrayList<String> instagramDates;
    public ArrayList<Integer> instagramHeights;
    public ArrayList<Integer> instagramWidths;
    /**
     * Polls every 50 ms until imageLayout has a width, then loads photos and the album list and
     * hides the loading layout; sourceWaitHandler starts it.
     */
    public final Handler layoutHandler;
    /**
     * Polls every 50 ms until PhotoGalleryActivity.loadedCount equals lastCount, then hands over
     * to layoutHandler; onCreate posts its first message.
     */
    public final Handler sourceWaitHandler;
    /**
     * Frame animation for the copy overlay; LocalPhotoCopyTask starts it with message 0 and stops
     * it by removing message 0.
     */
    public Handler loadingAnimHandler;

    /**
     * Handles a tap or gesture end on a date header: a checked group has all its photos
     * deselected, while an unchecked one has its photos added by AutoSelectTask, unless the
     * selection is already full.
     */
    public static void toggleGroupSelection(CalendarSelectImageActivity activity, int position) {
        ListItem<Integer> group = activity.gridAdapter.getData().get(position);
        // Groups with no photo rows are ignored; linked-account lists are built without headers.
        if (group.children.size() != 0) {
            boolean checked = group.checked;
            EntryList.ListEntry entry = null;
            if (checked) {
                group.checked = false;
                PhotoCache.PhotoItem photoItem = null;
                // Photo rows of a group directly follow its header, as buildGridItems adds them,
                // so header position + 1 .. + children.size() are the children; a header at row 5
                // with 3 photos covers rows 6, 7 and 8.
                for (int i = 1; i <= group.children.size(); i++) {
                    int index = activity.gridAdapter.getData().get(position + i).value;
                    int source = activity.photoSource;
                    long id;
                    if (source == 0) {
                        photoItem = PhotoCache.items.elementAt(index);
                        id = photoItem.id;
                    } else {
                        entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(index);
                        id = entry.entryId;
                    }
                    Long photoId = id;
                    ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
                    // Linear search for a bookmark with this photo's id and the current source, so
                    // equal ids from different sources are not confused; found ends as -1 when
                    // nothing matches.
                    int found = 0;
                    while (true) {
                        if (found >= bookmarks.size()) {
                            found = -1;
                            break;
                        }
                        if (bookmarks.get(found).bookId.equals(photoId) && bookmarks.get(found).page == source) {
                            break;
                        }
                        found++;
                    }
                    if (found >= 0) {
                        BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(found);
                        // A match has bookmark.page equal to source, so page 0 means photoItem was
                        // set in this iteration and its selected flag can be cleared.
                        if (bookmark.page == 0) {
                            photoItem.selected = false;
                        } else {
                            Objects.requireNonNull(entry);
                        }
                        // Removing the bookmark and clearing its slot in selectionGrid frees that
                        // frame for the next placement, which takes the first free slot.
                        BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                        activity.selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.FALSE);
                        // With the preview open the label moves to the page that just lost a
                        // photo; otherwise only the bottom strip is refreshed.
                        if (activity.previewVisible) {
                            activity.updatePageLabel(bookmark.positionX);
                            activity.refreshPreview();
                        } else {
                            activity.refreshSelectionInfo();
                        }
                    }
                }
                activity.refreshGrid();
            } else if (BookmarkStore.bookmarks.size() == activity.maxPhotoCount) {
                activity.showMessage(activity.maxPhotoCount + "장의 사진을 선택해 주십시오.");
            } else if (BookmarkStore.bookmarks.size() < activity.maxPhotoCount && group.children.size() != 0) {
                activity.pendingGroup = group;
                activity.pendingSelectCount = group.children.size();
                activity.new AutoSelectTask().execute(new Void[0]);
            }
        }
    }

    /**
     * Builds gridAdapter, the three-column layout, the row click handlers and the header
     * decoration on the first call, and afterwards only notifies the adapter that gridItems
     * changed.
     */
    public final void refreshGrid() {
        RecyclerView.Adapter adapter = this.gridAdapter;
        if (adapter == null) {
            this.gridAdapter = new BaseHeaderAdapter<ListItem<Integer>>(gridItems) {
                @Override
                public void convert(BaseViewHolder holder, ListItem<Integer> item) {
                    // Type 1 rows show the header title and a check icon that mirrors
                    // group.checked; type 2 rows show the photo and, when it is bookmarked, the
                    // close and fill overlays.
                    int itemViewType = holder.getItemViewType();
                    if (itemViewType != 1) {
                        if (itemViewType == 2) {
                            int index = item.value;
                            int source = CalendarSelectImageActivity.this.photoSource;
                            String uri;
                            long id;
                            if (source == 0) {
                                PhotoCache.PhotoItem photoItem = PhotoCache.items.elementAt(index);
                                uri = "file://" + photoItem.path;
                                id = photoItem.id;
                            } else {
                                EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(index);
                                uri = entry.tag;
                                id = entry.entryId;
                            }
                            Long photoId = id;
                            // Same id-plus-source search as in toggleGroupSelection; it decides
                            // whether the selection overlays are visible.
                            ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
                            int found = 0;
                            while (true) {
                                if (found >= bookmarks.size()) {
                                    found = -1;
                                    break;
                                }
                                if (bookmarks.get(found).bookId.equals(photoId) && bookmarks.get(found).page == source) {
                                    break;
                                }
                                found++;
                            }
                            if (found >= 0) {
                                holder.setVisible(R.id.iv_close, true);
                                holder.setVisible(R.id.iv_fill, true);
                            } else {
                                holder.setVisible(R.id.iv_close, false);
                                holder.setVisible(R.id.iv_fill, false);
                            }
                            CalendarSelectImageActivity.this.imageLoader.displayImage(uri,
                                    (ImageView) holder.getView(R.id.iv_animal),
                                    CalendarSelectImageActivity.this.displayOptions, null);
                        }
                    } else {
                        holder.setImageResource(R.id.imgAll,
                                item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
                        holder.setText(R.id.txt_header, item.title);
                    }
                }

                // Registers the header layout for type 1 and the photo layout for type 2; the
                // click handler and the decoration rely on the same type numbers.
                @Override
                public void setup() {
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }
            };
            this.photoRecyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
            RecyclerView recyclerView = this.photoRecyclerView;
            OnItemClickListener clickListener = new OnItemClickListener() {
                // A photo tap toggles that photo: a bookmarked one is removed, any other is
                // checked and placed in the first free frame; a header tap goes to
                // toggleGroupSelection.
                @Override
                public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, final int position) {
                    super.onItemClick(baseQuickAdapter, view, position);
                    int itemViewType = CalendarSelectImageActivity.this.gridAdapter.getItemViewType(position);
                    if (itemViewType != 1) {
                        if (itemViewType == 2) {
                            int index = CalendarSelectImageActivity.this.gridAdapter.getData().get(position).value;
                            final CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
                            // Taps are dropped while a linked-account photo is being copied, since
                            // clickEnabled is false then.
                            if (!activity.clickEnabled) {
                                return;
                            }
                            // The bookmark carries source and id so it can be looked up now and,
                            // if the photo passes, stored as the new selection.
                            final BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                            int source = activity.photoSource;
                            bookmark.page = source;
                            PhotoCache.PhotoItem photoItem;
                            EntryList.ListEntry entry;
                            if (source == 0) {
                                photoItem = PhotoCache.items.elementAt(index);
                                bookmark.bookId = photoItem.id;
                                entry = null;
                            } else {
                                entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(index);
                                bookmark.bookId = entry.entryId;
                                photoItem = null;
                            }
                            // A negative index means the photo is not selected yet, so this tap
                            // adds it; otherwise the else branch below removes it.
                            int found = BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark);
                            if (found < 0) {
                                if (BookmarkStore.bookmarks.size() == activity.maxPhotoCount) {
                                    activity.showMessage(activity.maxPhotoCount + "장의 사진을 선택해 주십시오.");
                                    return;
                                }
                                int width = 0;
                                int height = 0;
                                if (photoItem != null) {
                                    // Width or height 0 means the dimensions have not been read
                                    // yet; loadDimensions fills them and the EXIF date is stored
                                    // in title at the same time.
                                    if (photoItem.width == 0 || photoItem.height == 0) {
                                        photoItem.loadDimensions();
                                        photoItem.title = PageRenderer.readExifDate(photoItem.path);
                                    }
                                    width = photoItem.width;
                                    height = photoItem.height;
                                    // For EXIF rotation 90 or 270 a landscape-stored image is
                                    // treated as portrait: stored 4000 x 3000 with rotation 90
                                    // gives width 3000 and height 4000, while a stored 3000 x 4000
                                    // is left as it is.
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
                                String extension;
                                String path;
                                long size;
                                // Linked-account entries carry their own size, and their imageUrl
                                // field holds the file extension, as
                                // InstagramMediaTask.onPostExecute sets it. The copy task
                                // downloads entry.tag into the cache path plus "_.jpg", the file
                                // CalendarGalleryAdapter reads.
                                if (bookmark.page == 0) {
                                    extension = photoItem.extension;
                                    path = photoItem.path;
                                    size = photoItem.size;
                                } else {
                                    width = entry.width;
                                    height = entry.height;
                                    extension = entry.imageUrl;
                                    String cachePath = StoragePaths.snsCachePaths[bookmark.page] + entry.label;
                                    path = entry.description;
                                    new LocalPhotoCopyTask(entry.tag, PathUtil.concat(cachePath, "_.jpg")).execute(new Void[0]);
                                    // Linked-account photos get exactly the 31457280-byte limit,
                                    // so the size > 31457280 test below never rejects them.
                                    size = 31457280L;
                                }
                                // A negative width or height forces the format to UNKNOWN, which
                                // fails the extension test and is reported with reason PNG.
                                String format = width < 0 || height < 0 ? "UNKNOWN" : extension;
                                // Scan pages, then frames, for the first free slot in
                                // selectionGrid; if every slot is taken, page 0 frame 0 is used.
                                int emptyPage = 0;
                                int emptyCell = 0;
                                boolean foundEmpty = false;
                                for (int i = 0; i < activity.selectionGrid.size(); i++) {
                                    for (int j = 0; j < activity.selectionGrid.get(i).size(); j++) {
                                        if (!activity.selectionGrid.get(i).get(j)) {
                                            emptyPage = i;
                                            emptyCell = j;
                                            foundEmpty = true;
                                            break;
                                        }
                                    }
                                    if (foundEmpty) {
                                        break;
                                    }
                                }
                                final int pageIndex = emptyPage;
                                final int cellIndex = emptyCell;
                                // Minimum pixel size of the chosen frame, computed in onCreate;
                                // the photo's width and height are compared against it.
                                int minWidth = activity.pageCellSizes.get(pageIndex).get(cellIndex).width;
                                int minHeight = activity.pageCellSizes.get(pageIndex).get(cellIndex).height;
                                // local is false for device photos and true for linked-account
                                // photos; recommendWidth and recommendHeight carry the frame
                                // minimum and photoWidth and photoHeight the photo's size.
                                PhotoCheckDialog checkDialog = new PhotoCheckDialog(activity);
                                if (bookmark.page == 0) {
                                    checkDialog.local = false;
                                } else {
                                    checkDialog.local = true;
                                }
                                checkDialog.recommendWidth = minWidth;
                                checkDialog.recommendHeight = minHeight;
                                checkDialog.photoWidth = width;
                                checkDialog.photoHeight = height;
                                final PhotoCache.PhotoItem selectedItem = photoItem;
                                final EntryList.ListEntry selectedEntry = entry;
                                // Runs after one of the checks below has shown the dialog;
                                // confirming places the photo anyway with flagged set, which makes
                                // CalendarGalleryAdapter draw the low-dimension alert over it.
                                checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        if (((PhotoCheckDialog) dialogInterface).confirmed) {
                                            if (bookmark.page == 0) {
                                                selectedItem.selected = true;
                                            } else {
                                                Objects.requireNonNull(selectedEntry);
                                            }
                                            bookmark.positionX = pageIndex;
                                            bookmark.positionY = cellIndex;
                                            bookmark.flagged = true;
                                            BookmarkStore.bookmarks.add(bookmark);
                                            activity.selectionGrid.get(pageIndex).set(cellIndex, Boolean.TRUE);
                                            boolean hasEmpty = false;
                                            for (int i = 0; i < activity.selectionGrid.get(pageIndex).size(); i++) {
                                                if (!activity.selectionGrid.get(pageIndex).get(i)) {
                                                    hasEmpty = true;
                                                    break;
                                                }
                                            }
                                            // The preview stays on this page while it still has a
                                            // free frame and moves to the next one once all its
                                            // frames are taken; filling the last frame of page 2
                                            // moves it to page 3.
                                            if (hasEmpty) {
                                                activity.currentPage = pageIndex;
                                            } else {
                                                activity.currentPage = pageIndex + 1;
                                            }
                                            // gridItems.get(position).parentIndex is the photo's
                                            // header row; updateGroupChecked re-evaluates whether
                                            // that whole group is now selected.
                                            activity.updateGroupChecked(activity.gridItems.get(position).parentIndex);
                                            activity.refreshGrid();
                                            if (activity.previewVisible) {
                                                activity.updatePageLabel(activity.currentPage);
                                                activity.refreshPreview();
                                                return;
                                            }
                                            activity.refreshSelectionInfo();
                                        }
                                    }
                                });
                                // Checks run in this order and the first failure shows the dialog
                                // and returns, so each tap reports one reason: format outside jpg,
                                // jpeg, png, heic, heif (reported as PNG), then a side above 13000
                                // pixels (HIGH), then file size (SIZE), then below the frame
                                // minimum (LOW). hideCheckBox is set in every case.
                                if (!format.toLowerCase().equals("jpg") && !format.toLowerCase().equals("jpeg")
                                        && !format.toLowerCase().equals("png") && !format.toLowerCase().equals("heic")
                                        && !format.toLowerCase().equals("heif")) {
                                    checkDialog.photoPaths.add(path);
                                    checkDialog.reasons.add("PNG");
                                    checkDialog.hideCheckBox = true;
                                    checkDialog.show();
                                    return;
                                }
                                if (width > 13000 || height > 13000) {
                                    checkDialog.photoPaths.add(path);
                                    checkDialog.reasons.add("HIGH");
                                    checkDialog.hideCheckBox = true;
                                    checkDialog.show();
                                    return;
                                }
                                if (size > 31457280L) {
                                    checkDialog.photoPaths.add(path);
                                    checkDialog.reasons.add("SIZE");
                                    checkDialog.hideCheckBox = true;
                                    checkDialog.show();
                                    return;
                                }
                                if (width < minWidth || height < minHeight) {
                                    checkDialog.photoPaths.add(path);
                                    checkDialog.reasons.add("LOW");
                                    checkDialog.hideCheckBox = true;
                                    checkDialog.show();
                                    return;
                                }
                                // All checks passed: the photo is placed without a dialog and
                                // flagged stays false, so no alert is drawn in the preview.
                                if (bookmark.page == 0) {
                                    photoItem.selected = true;
                                } else {
                                    Objects.requireNonNull(entry);
                                }
                                bookmark.positionX = pageIndex;
                                bookmark.positionY = cellIndex;
                                bookmark.flagged = false;
                                BookmarkStore.bookmarks.add(bookmark);
                                activity.selectionGrid.get(pageIndex).set(cellIndex, Boolean.TRUE);
                                boolean hasEmpty = false;
                                for (int i = 0; i < activity.selectionGrid.get(pageIndex).size(); i++) {
                                    if (!activity.selectionGrid.get(pageIndex).get(i)) {
                                        hasEmpty = true;
                                        break;
                                    }
                                }
                                if (hasEmpty) {
                                    activity.currentPage = pageIndex;
                                } else {
                                    activity.currentPage = pageIndex + 1;
                                }
                                activity.updateGroupChecked(activity.gridItems.get(position).parentIndex);
                                activity.refreshGrid();
                                // Without the preview only the strip is refreshed; with it, the
                                // label moves to currentPage and refreshPreview at the end redraws
                                // the pages.
                                if (!activity.previewVisible) {
                                    activity.refreshSelectionInfo();
                                    return;
                                }
                                activity.updatePageLabel(activity.currentPage);
                            } else {
                                // Deselect: the stored bookmark, which knows its slot, is removed
                                // and its slot freed, and the label moves to the freed page.
                                BookmarkStore.Bookmark existing = BookmarkStore.bookmarks.get(found);
                                if (existing.page == 0) {
                                    photoItem.selected = false;
                                } else {
                                    Objects.requireNonNull(entry);
                                }
                                BookmarkStore.remove(BookmarkStore.bookmarks, existing);
                                activity.selectionGrid.get(existing.positionX).set(existing.positionY, Boolean.FALSE);
                                activity.updateGroupChecked(activity.gridItems.get(position).parentIndex);
                                activity.refreshGrid();
                                if (!activity.previewVisible) {
                                    activity.refreshSelectionInfo();
                                    return;
                                }
                                activity.updatePageLabel(existing.positionX);
                            }
                            activity.refreshPreview();
                        }
                    } else {
                        toggleGroupSelection(CalendarSelectImageActivity.this, position);
                    }
                }

                // A long press on a photo opens ImageZoomViewerActivity with the source, cap,
                // display order, slot table, frame minimums and tapped index; the viewer's
                // SelectStatus comes back through onActivityResult under galleryRequest.
                @Override
                public void onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                    super.onItemLongClick(baseQuickAdapter, view, position);
                    if (CalendarSelectImageActivity.this.gridAdapter.getItemViewType(position) == 2) {
                        CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
                        // A long press right after a header gesture is consumed here once; see
                        // suppressZoomNext.
                        if (activity.suppressZoomNext) {
                            activity.suppressZoomNext = false;
                        } else {
                            int index = activity.gridAdapter.getData().get(position).value;
                            if (activity.photoSource == 0) {
                                PhotoCache.PhotoItem photoItem = PhotoCache.items.elementAt(index);
                                long id = photoItem.id;
                                // Dimensions are read before the viewer starts so the item carries
                                // them.
                                if (photoItem.width == 0 || photoItem.height == 0) {
                                    photoItem.loadDimensions();
                                    photoItem.title = PageRenderer.readExifDate(photoItem.path);
                                }
                            }
                            Intent intent = new Intent(activity, ImageZoomViewerActivity.class);
                            intent.putExtra("FromSNS", activity.photoSource);
                            intent.putExtra("IMG_COUNT", activity.maxPhotoCount);
                            intent.putExtra("ImageList", activity.photoIndices);
                            intent.putExtra("SelectStatus", activity.selectionGrid);
                            intent.putExtra("MinWidHet", activity.pageCellSizes);
                            intent.putExtra("Sel", index);
                            activity.startActivityForResult(intent, activity.galleryRequest);
                        }
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {}
            };
            recyclerView.addOnItemTouchListener(clickListener);
            // When the header decoration reports the end of a gesture on a header position, the
            // group is toggled as on a tap, and suppressZoomNext keeps the next long press from
            // opening the zoom viewer.
            ItemDragListener headerListener = new ItemDragListener() {
                @Override
                public void onDragStarted(View view, int i1, int i2) {}

                @Override
                public void onDragEnded(View view, int i1, int position) {
                    CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
                    activity.suppressZoomNext = true;
                    toggleGroupSelection(activity, position);
                }
            };
            // The decoration is configured with the divider drawable, drawLast false and
            // headerListener, and is attached before the adapter.
            DividerDecoration.DividerBuilder builder = new DividerDecoration.DividerBuilder(1);
            builder.drawableId = R.drawable.divider;
            builder.drawLast = false;
            builder.listener = headerListener;
            this.photoRecyclerView.addItemDecoration(builder.build());
            this.photoRecyclerView.setAdapter(this.gridAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // When a scroll settles at the bottom of an Instagram list of more than 23 items, the
        // session is read from the fenralix_photo preferences and the limit raised to the shown
        // count plus 100, so 96 shown items allow up to 196; a fetch already running is not
        // restarted.
        this.photoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (!recyclerView.canScrollVertically(1)) {
                    CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
                    if (activity.photoSource == activity.instagramSource && activity.photoIndices.size() > 23) {
                        SharedPreferences preferences = activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                        activity.instagramSession = preferences.getString("account_instagram_session", "");
                        activity.instagramMediaLimit = activity.photoIndices.size() + 100;
                        if (!activity.instagramLoading) {
                            activity.new InstagramMediaTask().execute(new URL[0]);
                        }
                    }
                }
            }
        });
    }

    /**
     * Dispatches the screen's buttons by view id; the branches that end with break (remove all,
     * and hiding the preview) reach refreshSelectionInfo at the end, all others return.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        int requestCode;
        int page;
        switch (view.getId()) {
            // Remove all: device items lose their selected flag, every slot becomes free, every
            // header is unchecked, both batch flags reset and the bookmark list is emptied before
            // the grid redraws.
            case R.id.btnAllRemoveSelected:
                for (BookmarkStore.Bookmark bookmark : BookmarkStore.bookmarks) {
                    int source = bookmark.page;
                    if (source == 0) {
                        PhotoCache.findItem(bookmark.bookId).selected = false;
                        continue;
                    }
                    Objects.requireNonNull(BookmarkStore.sessions.elementAt(source).entries.elementAt(bookmark.bookId.intValue()));
                }
                for (int i = 0; i < selectionGrid.size(); i++) {
                    for (int j = 0; j < selectionGrid.get(i).size(); j++) {
                        selectionGrid.get(i).set(j, Boolean.FALSE);
                    }
                }
                for (int i = 0; i < gridItems.size(); i++) {
                    if (gridItems.get(i).checked) {
                        gridItems.get(i).checked = false;
                    }
                }
                autoFillPending = false;
                allowSmallPhotos = false;
                BookmarkStore.bookmarks.clear();
                refreshGrid();
                break;
            // Select all: first collects every not-yet-selected item that would fail format, side
            // or size checks into one informational dialog, then autoSelectFrom(0) places photos
            // one by one. The button starts hidden in onCreate.
            case R.id.btnAllSelect: {
                if (BookmarkStore.bookmarks.size() >= maxPhotoCount) {
                    return;
                }
                int source = this.photoSource;
                int total;
                // totalItemCount is the session count for a linked account, or the whole gallery
                // or the album's item count for the device; device items are then read through
                // photoIndices, following the sort order, while account entries are read by
                // position i.
                if (source != 0) {
                    total = BookmarkStore.sessions.elementAt(source).count;
                } else {
                    int albumId = this.albumFilterId;
                    total = albumId < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(albumId);
                }
                totalItemCount = total;
                PhotoCheckDialog checkDialog = new PhotoCheckDialog(this);
                for (int i = 0; i < totalItemCount; i++) {
                    int itemSource = this.photoSource;
                    Long photoId;
                    int width;
                    int height;
                    String extension;
                    String path;
                    long size;
                    int bookmarkPage;
                    if (itemSource == 0) {
                        PhotoCache.PhotoItem photoItem = PhotoCache.items.elementAt(photoIndices.get(i).intValue());
                        photoId = photoItem.id;
                        width = photoItem.width;
                        height = photoItem.height;
                        extension = photoItem.extension;
                        path = photoItem.path;
                        size = photoItem.size;
                        bookmarkPage = 0;
                    } else {
                        EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(itemSource).entries.get(i);
                        photoId = entry.entryId;
                        bookmarkPage = this.photoSource;
                        width = entry.width;
                        height = entry.height;
                        extension = entry.imageUrl;
                        path = StoragePaths.snsCachePaths[bookmarkPage] + entry.label;
                        // Each linked-account item starts its own LocalPhotoCopyTask here so the
                        // cached copies exist for the preview and the editor.
                        new LocalPhotoCopyTask(entry.tag, PathUtil.concat(path, "_.jpg")).execute(new Void[0]);
                        size = 31457280L;
                    }
                    if (bookmarkPage == 0) {
                        checkDialog.local = false;
                    } else {
                        checkDialog.local = true;
                    }
                    ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
                    boolean alreadySelected = false;
                    // Items already bookmarked for this source are left out of the dialog.
                    for (int j = 0; j < bookmarks.size(); j++) {
                        if (bookmarks.get(j).bookId.equals(photoId) && bookmarks.get(j).page == bookmarkPage) {
                            alreadySelected = true;
                            break;
                        }
                    }
                    if (!alreadySelected) {
                        // At most one reason per item: an unsupported extension gives PNG;
                        // otherwise a side above 13000 gives HIGH; otherwise a file above 31457280
                        // bytes gives SIZE. Low resolution is not checked here; autoSelectFrom
                        // asks about it.
                        if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg")
                                && !extension.toLowerCase().equals("png") && !extension.toLowerCase().equals("heic")
                                && !extension.toLowerCase().equals("heif")) {
                            checkDialog.photoPaths.add(path);
                            checkDialog.reasons.add("PNG");
                        } else if (width <= 13000 && height <= 13000) {
                            if (size > 31457280L) {
                                checkDialog.photoPaths.add(path);
                                checkDialog.reasons.add("SIZE");
                            }
                        } else {
                            checkDialog.photoPaths.add(path);
                            checkDialog.reasons.add("HIGH");
                        }
                    }
                }
                // The dialog has no dismiss listener, so it only informs; placement starts right
                // away in autoSelectFrom.
                if (checkDialog.photoPaths.size() > 0) {
                    checkDialog.show();
                }
                autoSelectFrom(0);
                return;
            }
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnGoNextPage: {
                // Next and previous page keep currentPage within 0 .. galleryPageCount - 1;
                // updatePageLabel also moves the preview gallery.
                int current = this.currentPage;
                if (current < galleryPageCount - 1) {
                    page = current + 1;
                    this.currentPage = page;
                    updatePageLabel(page);
                    return;
                }
                return;
            }
            case R.id.btnGoPrevPage: {
                int current = this.currentPage;
                if (current > 0) {
                    page = current - 1;
                    this.currentPage = page;
                    updatePageLabel(page);
                    return;
                }
                return;
            }
            // With fewer photos than maxPhotoCount a confirmation (photos not all filled, go to
            // the editor?) is shown, and goToMakeProduct runs only on yes.
            case R.id.btnNext:
                if (BookmarkStore.bookmarks.size() != maxPhotoCount) {
                    Dialog dialog = new LabeledConfirmDialog(this,
                            "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (((LabeledConfirmDialog) dialogInterface).confirmed) {
                                CalendarSelectImageActivity.this.goToMakeProduct();
                            }
                        }
                    });
                    dialog.show();
                    return;
                }
                goToMakeProduct();
                return;
            // Each account button opens its login screen when that session has no items; the
            // session index equals the source id (1, 2, 3, 4 for the four account buttons).
            case R.id.btnSNSFacebook:
                snsListOpened = false;
                if (BookmarkStore.sessions.elementAt(3).count == 0) {
                    // The login result returns through onActivityResult under this request code,
                    // which then performs the same switch as below.
                    intent = new Intent(this, FacebookLoginActivity.class);
                    requestCode = facebookRequest;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                // The switch sets photoSource, title and panel visibility, fills photoIndices with
                // 0 .. entries.size() - 1 in stored order, and rebuilds the grid; buildGridItems
                // ignores the order argument for account sources.
                this.photoSource = facebookSource;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndices.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(this.photoSource).entries.size(); i++) {
                    photoIndices.add(i);
                }
                buildGridItems(0);
                return;
            case R.id.btnSNSGoogle:
                snsListOpened = false;
                if (BookmarkStore.sessions.elementAt(2).count == 0) {
                    intent = new Intent(this, GoogleSignInActivity.class);
                    requestCode = googleRequest;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                this.photoSource = googleSource;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndices.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(this.photoSource).entries.size(); i++) {
                    photoIndices.add(i);
                }
                buildGridItems(0);
                return;
            case R.id.btnSNSInstagram:
                snsListOpened = false;
                if (BookmarkStore.sessions.elementAt(4).count == 0) {
                    intent = new Intent(this, InstagramLoginActivity.class);
                    requestCode = instagramRequest;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                this.photoSource = instagramSource;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndices.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(this.photoSource).entries.size(); i++) {
                    photoIndices.add(i);
                }
                buildGridItems(0);
                return;
            case R.id.btnSNSKakao:
                snsListOpened = false;
                if (BookmarkStore.sessions.elementAt(1).count == 0) {
                    intent = new Intent(this, NewKaKaoLoginActivity.class);
                    requestCode = kakaoRequest;
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(0, 0);
                    return;
                }
                this.photoSource = kakaoSource;
                titleText.setText("카카오스토리");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndices.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(this.photoSource).entries.size(); i++) {
                    photoIndices.add(i);
                }
                buildGridItems(0);
                return;
            // The title and the phone button toggle the source picker. Closing it returns to the
            // current source: the device gallery reloads its album rows, which re-clicks the
            // chosen album, and an account source re-runs its own button branch.
            case R.id.btnSNSPhone:
            case R.id.txtDetailTitle:
                if (snsListOpened) {
                    snsListOpened = false;
                    int source = this.photoSource;
                    if (source == 0) {
                        loadAlbumList();
                        return;
                    }
                    int buttonId;
                    if (source == kakaoSource) {
                        buttonId = R.id.btnSNSKakao;
                    } else if (source == googleSource) {
                        buttonId = R.id.btnSNSGoogle;
                    } else if (source == facebookSource) {
                        buttonId = R.id.btnSNSFacebook;
                    } else {
                        if (source != instagramSource) {
                            return;
                        }
                        buttonId = R.id.btnSNSInstagram;
                    }
                    onClick(findViewById(buttonId));
                    return;
                }
                // Opening the picker hides the grid and the preview and shows the account buttons
                // and album list.
                subPhoneLayout.setVisibility(View.VISIBLE);
                titleText.setText("모든 사진");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                previewToggleLayout.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.VISIBLE);
                snsListOpened = true;
                return;
            // Toggles between the page preview and the bottom strip; hiding breaks to
            // refreshSelectionInfo below, showing redraws the preview.
            case R.id.btnUpDownPreview:
                if (previewVisible) {
                    previewLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    previewToggleLayout.setBackgroundResource(R.drawable.btn_down);
                    previewVisible = false;
                    break;
                }
                previewLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                previewToggleLayout.setBackgroundResource(R.drawable.btn_up);
                previewVisible = true;
                refreshPreview();
                return;
            // Sort choice: the picked index is stored in sortOrder and the grid rebuilt with it.
            case R.id.txtSortType: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("정렬방식선택");
                builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
                        activity.sortOrder = which;
                        activity.buildGridItems(which);
                    }
                });
                builder.create().show();
                return;
            }
            default:
                return;
        }
        refreshSelectionInfo();
    }

    /**
     * Sets a header's check to whether every photo in its group is bookmarked for the current
     * source. The loop stops at the first photo without a bookmark, so i equals children.size()
     * only when all are found: with 3 photos and the second unselected, i stops at 1 and the
     * header is unchecked; an empty group counts as checked.
     */
    public final void updateGroupChecked(int groupIndex) {
        ListItem<Integer> group = gridItems.get(groupIndex);
        int i;
        for (i = 0; i < group.children.size(); i++) {
            // children hold row positions in gridItems, and a row's value is the index into
            // PhotoCache.items or the session entries.
            int index = gridItems.get(group.children.get(i)).value.intValue();
            int source = this.photoSource;
            Long photoId = source == 0 ? PhotoCache.items.elementAt(index).id
                    : BookmarkStore.sessions.elementAt(source).entries.elementAt(index).entryId;
            ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
            int found = 0;
            while (true) {
                if (found >= bookmarks.size()) {
                    found = -1;
                    break;
                }
                if (bookmarks.get(found).bookId.equals(photoId) && bookmarks.get(found).page == source) {
                    break;
                }
                found++;
            }
            if (found < 0) {
                break;
            }
        }
        group.checked = i == group.children.size();
    }

    /**
     * Maps a position in photoIndices to the photo row showing that item by scanning type 2 rows
     * for the same value; it returns 0 when no row matches, so callers then read row 0's
     * parentIndex.
     */
    public final int findGridPosition(int index) {
        int position = 0;
        for (int i = 0; i < gridItems.size(); i++) {
            if (gridItems.get(i).itemType == 2 && photoIndices.get(index) == gridItems.get(i).value) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Select-all engine, started at 0 by the select-all button and re-entered with the next
     * position after every item. Normally it checks the item at fillCursor, places it when it
     * passes and calls itself for the next; a photo below its frame minimum stops the chain with a
     * dialog whose dismiss listener continues it. When autoFillPending is set it places all
     * remaining items in one loop instead. Each item handled without a dialog nests one more call.
     */
    public void autoSelectFrom(int start) {
        // The loading layout is shown only at the start of a pass; the finishing branches hide it.
        if (start == 0 && findViewById(R.id.layoutLoading) != null) {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }
        PhotoCheckDialog checkDialog = new PhotoCheckDialog(this);
        fillCursor = start;
        // Nothing left or selection full: control goes to the final refresh at the end of the
        // method.
        if (start < totalItemCount && BookmarkStore.bookmarks.size() < maxPhotoCount) {
            if (autoFillPending) {
                // One-loop mode after an apply-to-all answer: allowSmall decides whether photos
                // under their frame minimum are placed, and total is recomputed from the source
                // rather than taken from totalItemCount.
                boolean allowSmall = this.allowSmallPhotos;
                int source = this.photoSource;
                int total;
                if (source != 0) {
                    total = BookmarkStore.sessions.elementAt(source).count;
                } else {
                    int albumId = this.albumFilterId;
                    if (albumId < 0) {
                        total = PhotoCache.items.size();
                    } else {
                        total = PhotoCache.countItemsInAlbum(albumId);
                    }
                }
                for (int i = fillCursor; i < total && BookmarkStore.bookmarks.size() < maxPhotoCount; i++) {
                    BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                    int itemSource = this.photoSource;
                    PhotoCache.PhotoItem photoItem;
                    int width;
                    String extension;
                    long size;
                    int height;
                    EntryList.ListEntry entry;
                    if (itemSource == 0) {
                        photoItem = PhotoCache.items.elementAt(photoIndices.get(i).intValue());
                        // Device photos read their dimensions lazily, as on a tap.
                        if (photoItem.width == 0 || photoItem.height == 0) {
                            photoItem.loadDimensions();
                            photoItem.title = PageRenderer.readExifDate(photoItem.path);
                        }
                        width = photoItem.width;
                        height = photoItem.height;
                        bookmark.page = 0;
                        bookmark.bookId = photoItem.id;
                        extension = photoItem.extension;
                        size = photoItem.size;
                        entry = null;
                    } else {
                        entry = BookmarkStore.sessions.elementAt(itemSource).entries.get(i);
                        width = entry.width;
                        height = entry.height;
                        bookmark.page = this.photoSource;
                        bookmark.bookId = entry.entryId;
                        extension = entry.imageUrl;
                        photoItem = null;
                        // Setting size to the limit itself keeps linked-account photos from
                        // failing the size test.
                        size = 31457280L;
                    }
                    boolean foundEmpty = false;
                    int emptyCell = 0;
                    int emptyPage = 0;
                    // First free slot in page-then-frame order.
                    for (int p = 0; p < selectionGrid.size(); p++) {
                        for (int c = 0; c < selectionGrid.get(p).size(); c++) {
                            if (!selectionGrid.get(p).get(c)) {
                                emptyCell = c;
                                emptyPage = p;
                                foundEmpty = true;
                                break;
                            }
                        }
                        if (foundEmpty) {
                            break;
                        }
                    }
                    // pageCellSizes and selectionGrid are indexed by gallery page, as onCreate builds
                    // them, so the free cell's own page is used.
                    int minWidth = pageCellSizes.get(emptyPage).get(emptyCell).width;
                    int minHeight = pageCellSizes.get(emptyPage).get(emptyCell).height;
                    // An item is placed when it is not bookmarked yet, its extension is jpg, jpeg,
                    // png, heic or heif in any case, both sides are at most 13000, its size is at
                    // most 31457280 bytes, and either allowSmall is set or it meets the frame
                    // minimum; flagged is not set here.
                    if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)
                            && (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                            || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                            || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                            && size <= 31457280L && (allowSmall || width >= minWidth && height >= minHeight)) {
                        if (this.photoSource == 0) {
                            photoItem.selected = true;
                        } else {
                            Objects.requireNonNull(entry);
                        }
                        bookmark.positionX = emptyPage;
                        bookmark.positionY = emptyCell;
                        BookmarkStore.bookmarks.add(bookmark);
                        selectionGrid.get(emptyPage).set(emptyCell, Boolean.TRUE);
                        // currentPage follows the last slot filled, and the label follows it while
                        // the preview is shown.
                        currentPage = emptyPage;
                        if (previewVisible) {
                            updatePageLabel(emptyPage);
                        }
                    }
                    // Each visited item re-evaluates its header through its grid row, whether it
                    // was placed or not.
                    updateGroupChecked(gridItems.get(findGridPosition(i)).parentIndex);
                }
                refreshGrid();
                if (previewVisible) {
                    refreshPreview();
                } else {
                    refreshSelectionInfo();
                }
                if (findViewById(R.id.layoutLoading) != null) {
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                }
                // The batch ends here: the loading message is cancelled and autoFillPending
                // cleared so later single steps ask again.
                loadingHandler.removeMessages(0);
                autoFillPending = false;
                return;
            }
            // Single-step mode: only the item at fillCursor is examined.
            final BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
            int source = this.photoSource;
            String path;
            long size;
            String extension;
            int height;
            int width;
            EntryList.ListEntry entry;
            PhotoCache.PhotoItem photoItem;
            if (source == 0) {
                photoItem = PhotoCache.items.elementAt(photoIndices.get(fillCursor).intValue());
                bookmark.bookId = photoItem.id;
                bookmark.page = 0;
                if (photoItem.width == 0 || photoItem.height == 0) {
                    photoItem.loadDimensions();
                    photoItem.title = PageRenderer.readExifDate(photoItem.path);
                }
                width = photoItem.width;
                height = photoItem.height;
                extension = photoItem.extension;
                path = photoItem.path;
                size = photoItem.size;
                entry = null;
            } else {
                entry = BookmarkStore.sessions.elementAt(source).entries.get(fillCursor);
                bookmark.bookId = entry.entryId;
                bookmark.page = this.photoSource;
                width = entry.width;
                height = entry.height;
                extension = entry.imageUrl;
                path = StoragePaths.snsCachePaths[bookmark.page] + entry.label;
                size = 31457280L;
                photoItem = null;
            }
            // local is true for linked-account photos, as in the tap path.
            checkDialog.local = bookmark.page != 0;
            int emptyPage = 0;
            int emptyCell = 0;
            boolean foundEmpty = false;
            for (int p = 0; p < selectionGrid.size(); p++) {
                for (int c = 0; c < selectionGrid.get(p).size(); c++) {
                    if (!selectionGrid.get(p).get(c)) {
                        emptyCell = c;
                        emptyPage = p;
                        foundEmpty = true;
                        break;
                    }
                }
                if (foundEmpty) {
                    break;
                }
            }
            final int cellIndex = emptyCell;
            int minWidth = pageCellSizes.get(emptyPage).get(cellIndex).width;
            int minHeight = pageCellSizes.get(emptyPage).get(cellIndex).height;
            // Three outcomes: a passing photo that meets the frame minimum is placed and the chain
            // moves on; a passing photo below it fills the dialog with reason LOW; an
            // already-selected photo, or one failing format, side or size limits, is skipped and
            // the chain moves on.
            if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)) {
                if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                        || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                        || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
                        && size <= 31457280L) {
                    if (width >= minWidth && height >= minHeight) {
                        if (bookmark.page == 0) {
                            photoItem.selected = true;
                        } else {
                            Objects.requireNonNull(entry);
                        }
                        bookmark.positionX = emptyPage;
                        bookmark.positionY = cellIndex;
                        bookmark.flagged = false;
                        BookmarkStore.bookmarks.add(bookmark);
                        selectionGrid.get(emptyPage).set(cellIndex, Boolean.TRUE);
                        currentPage = emptyPage;
                        updatePageLabel(emptyPage);
                        updateGroupChecked(gridItems.get(findGridPosition(fillCursor)).parentIndex);
                        // After a placement the cursor advances; reaching totalItemCount or the
                        // cap ends the pass with the final refresh, otherwise a nested call
                        // handles the next item.
                        if (++fillCursor >= totalItemCount || BookmarkStore.bookmarks.size() >= maxPhotoCount) {
                            refreshGrid();
                            if (previewVisible) {
                                refreshPreview();
                            } else {
                                refreshSelectionInfo();
                            }
                            if (findViewById(R.id.layoutLoading) != null) {
                                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                            }
                            loadingHandler.removeMessages(0);
                            return;
                        }
                        autoSelectFrom(fillCursor);
                    } else {
                        if (bookmark.page == 0) {
                            PhotoCache.items.elementAt(photoIndices.get(fillCursor).intValue()).selected = true;
                        } else {
                            Objects.requireNonNull(BookmarkStore.sessions.elementAt(this.photoSource).entries.get(fillCursor));
                        }
                        // The dialog receives the frame minimum and the photo size; showing it
                        // below ends this call, and the chain resumes from its dismiss listener.
                        checkDialog.recommendWidth = minWidth;
                        checkDialog.recommendHeight = minHeight;
                        checkDialog.photoWidth = width;
                        checkDialog.photoHeight = height;
                        checkDialog.photoPaths.add(path);
                        checkDialog.reasons.add("LOW");
                    }
                } else {
                    // Skipped item: the header is still re-evaluated and the cursor advances as
                    // after a placement.
                    updateGroupChecked(gridItems.get(findGridPosition(fillCursor)).parentIndex);
                    if (++fillCursor >= totalItemCount || BookmarkStore.bookmarks.size() >= maxPhotoCount) {
                        refreshGrid();
                        if (previewVisible) {
                            refreshPreview();
                        } else {
                            refreshSelectionInfo();
                        }
                        if (findViewById(R.id.layoutLoading) != null) {
                            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        }
                        loadingHandler.removeMessages(0);
                        return;
                    }
                    autoSelectFrom(fillCursor);
                }
            } else {
                updateGroupChecked(gridItems.get(findGridPosition(fillCursor)).parentIndex);
                if (++fillCursor >= totalItemCount || BookmarkStore.bookmarks.size() >= maxPhotoCount) {
                    refreshGrid();
                    if (previewVisible) {
                        refreshPreview();
                    } else {
                        refreshSelectionInfo();
                    }
                    if (findViewById(R.id.layoutLoading) != null) {
                        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                    }
                    loadingHandler.removeMessages(0);
                    return;
                }
                autoSelectFrom(fillCursor);
            }
            // Only the LOW branch fills photoPaths here, so the dialog appears only for a photo
            // below its frame minimum.
            if (checkDialog.photoPaths.size() > 0) {
                checkDialog.show();
                final PhotoCache.PhotoItem selectedItem = photoItem;
                final EntryList.ListEntry selectedEntry = entry;
                final int pageIndex = emptyPage;
                checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        PhotoCheckDialog dismissed = (PhotoCheckDialog) dialogInterface;
                        CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
                        // Confirming places the photo flagged, so the preview draws the alert, and
                        // turns on allowSmallPhotos; declining turns it off. Both answers advance
                        // fillCursor, and a ticked applyToAll switches the rest of the pass to
                        // one-loop mode.
                        if (dismissed.confirmed) {
                            if (bookmark.page == 0) {
                                selectedItem.selected = true;
                            } else {
                                Objects.requireNonNull(selectedEntry);
                            }
                            bookmark.positionX = pageIndex;
                            bookmark.positionY = cellIndex;
                            bookmark.flagged = true;
                            BookmarkStore.bookmarks.add(bookmark);
                            activity.selectionGrid.get(pageIndex).set(cellIndex, Boolean.TRUE);
                            activity.currentPage = pageIndex;
                            activity.allowSmallPhotos = true;
                        } else {
                            activity.selectionGrid.get(pageIndex).set(cellIndex, Boolean.FALSE);
                            activity.allowSmallPhotos = false;
                        }
                        activity.updateGroupChecked(activity.gridItems.get(activity.findGridPosition(activity.fillCursor)).parentIndex);
                        int next = ++activity.fillCursor;
                        if (dismissed.applyToAll) {
                            activity.autoFillPending = true;
                        } else {
                            activity.autoFillPending = false;
                        }
                        // The chain continues only while items remain and the selection is not
                        // full; otherwise the pass ends with the usual refresh.
                        if (next < activity.totalItemCount && BookmarkStore.bookmarks.size() < activity.maxPhotoCount) {
                            activity.autoSelectFrom(activity.fillCursor);
                            return;
                        }
                        activity.refreshGrid();
                        if (activity.previewVisible) {
                            activity.refreshPreview();
                        } else {
                            activity.refreshSelectionInfo();
                        }
                        if (activity.findViewById(R.id.layoutLoading) != null) {
                            activity.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        }
                        activity.loadingHandler.removeMessages(0);
                    }
                });
            }
            return;
        }
        // Final refresh for a pass that had nothing to do: redraw the grid, then the preview or
        // the strip, and hide the loading layout.
        refreshGrid();
        if (previewVisible) {
            refreshPreview();
        } else {
            refreshSelectionInfo();
        }
        if (findViewById(R.id.layoutLoading) != null) {
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        }
        loadingHandler.removeMessages(0);
    }

    /**
     * Sets the starting flags and builds the three handlers on the thread that creates the
     * activity; onCreate starts the chain sourceWaitHandler then layoutHandler, and
     * LocalPhotoCopyTask drives loadingAnimHandler.
     */
    public CalendarSelectImageActivity() {
        new ArrayList<>();
        currentPage = 0;
        pageCount = 0;
        galleryPageCount = 0;
        autoFillPending = false;
        allowSmallPhotos = false;
        fillCursor = 0;
        clickEnabled = true;
        firstAlbumPending = true;
        snsListOpened = false;
        suppressZoomNext = false;
        pendingSelectCount = 0;
        skipNextResume = true;
        // Instagram fetching starts with room for 96 URLs; the scroll listener raises the cap.
        instagramMediaLimit = 96;
        instagramLoading = Boolean.FALSE;
        instagramSession = "";
        instagramMediaIds = new ArrayList<>();
        instagramMediaUrls = new ArrayList<>();
        instagramImageUrls = new ArrayList<>();
        instagramDates = new ArrayList<>();
        instagramHeights = new ArrayList<>();
        instagramWidths = new ArrayList<>();
        new Vector<>();
        // Retries every 50 ms while imageLayout has no width yet, so photo and album loading
        // starts only once the grid area is laid out.
        layoutHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (CalendarSelectImageActivity.this.imageLayout.getWidth() <= 0) {
                    CalendarSelectImageActivity.this.layoutHandler.sendEmptyMessageDelayed(0, 50L);
                } else {
                    CalendarSelectImageActivity.this.loadNewPhotos();
                    CalendarSelectImageActivity.this.loadAlbumList();
                    CalendarSelectImageActivity.this.loadingHandler.removeMessages(0);
                    CalendarSelectImageActivity.this.loadingLayout.setVisibility(View.GONE);
                    CalendarSelectImageActivity.this.showGalleryHelp();
                }
                return true;
            }
        });
        sourceWaitHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Retries every 50 ms until PhotoGalleryActivity.loadedCount equals lastCount,
                // then hands over to layoutHandler.
                if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
                    CalendarSelectImageActivity.this.sourceWaitHandler.sendEmptyMessageDelayed(0, 50L);
                } else {
                    CalendarSelectImageActivity.this.layoutHandler.sendEmptyMessage(0);
                }
                return true;
            }
        });
        // Cycles the "copying" animation frames while an SNS photo is being downloaded.
        loadingAnimHandler = new Handler() {
            public int frame = 0;

            @Override
            public void handleMessage(Message message) {
                // Stops when the overlay image is not in the current layout; the message is then
                // not rescheduled.
                if (CalendarSelectImageActivity.this.findViewById(R.id.imgApplying) == null) {
                    return;
                }
                // frame advances before drawing and wraps at 12, so the first message shows
                // copying_02 and copying_01 appears every twelfth message; each message
                // reschedules itself after 100 ms until message 0 is removed.
                if (++frame == 12) {
                    frame = 0;
                }
                ImageView view;
                int resId;
                switch (frame) {
                    case 0:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_01;
                        view.setImageResource(resId);
                        break;
                    case 1:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_02;
                        view.setImageResource(resId);
                        break;
                    case 2:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_03;
                        view.setImageResource(resId);
                        break;
                    case 3:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_04;
                        view.setImageResource(resId);
                        break;
                    case 4:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_05;
                        view.setImageResource(resId);
                        break;
                    case 5:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_06;
                        view.setImageResource(resId);
                        break;
                    case 6:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_07;
                        view.setImageResource(resId);
                        break;
                    case 7:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_08;
                        view.setImageResource(resId);
                        break;
                    case 8:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_09;
                        view.setImageResource(resId);
                        break;
                    case 9:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_10;
                        view.setImageResource(resId);
                        break;
                    case 10:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_11;
                        view.setImageResource(resId);
                        break;
                    case 11:
                        view = CalendarSelectImageActivity.this.findViewById(R.id.imgApplying);
                        resId = R.drawable.copying_12;
                        view.setImageResource(resId);
                        break;
                    default:
                        break;
                }
                CalendarSelectImageActivity.this.loadingAnimHandler.sendEmptyMessageDelayed(0, 100L);
            }
        };
    }

    /**
     * Moves the preview gallery to page, stores it in currentPage and writes the page title; it
     * returns without any change while previewGallery is still null.
     */
    public final void updatePageLabel(int page) {
        int type = calendarProduct.cardType;
        String suffix = "월";
        int month = 12;
        TextView label;
        String text;
        StringBuilder builder;
        // Most card types: page 0 is the cover ("커버"), and other pages are named after their month
        // counted from calendarProduct.currentMonth, with the suffix "월".
        if (type != 21 && type != 22 && type != 23 && type != 24 && type != 27 && type != 33) {
            Gallery gallery = this.previewGallery;
            if (gallery == null) {
                return;
            }
            this.currentPage = page;
            gallery.setSelection(page);
            if (page == 0) {
                label = this.pageLabelText;
                text = "커버";
            } else {
                // Without "S" in the editor page name each month takes two preview pages: odd
                // pages are the front ("월 앞면") and even pages the back ("월 뒷면") of month ((page
                // rounded up to even) / 2 + startMonth - 1) mod 12, 0 shown as 12. Starting in
                // month 3, pages 1 and 2 are month 3, and page 20 gives (10 + 2) mod 12 = 0, shown
                // as 12.
                if (!PageRenderer.getEditorPage(this, calendarProduct.cardType).contains("S")) {
                    int startMonth = calendarProduct.currentMonth;
                    int odd = page % 2;
                    int computed = ((odd == 1 ? page + 1 : page) / 2 + startMonth - 1) % 12;
                    int shown = computed != 0 ? computed : month;
                    label = this.pageLabelText;
                    builder = new StringBuilder();
                    builder.append(shown);
                    suffix = odd == 1 ? "월 앞면" : "월 뒷면";
                } else {
                    // With "S" there is one month per page: startMonth + page - 1, one less on
                    // page pageCount - 1, then mod 12 with 0 shown as 12; starting in month 1,
                    // page 12 gives 12 mod 12 = 0, shown as 12.
                    int computed = calendarProduct.currentMonth + page - 1;
                    int wrapped = (page == pageCount - 1 ? computed - 1 : computed) % 12;
                    if (wrapped != 0) {
                        month = wrapped;
                    }
                    label = this.pageLabelText;
                    builder = new StringBuilder();
                    builder.append(month);
                }
                text = builder.append(suffix).toString();
            }
        } else {
            // Card types 21, 22, 23, 24, 27 and 33: page 0 is the cover ("표지"), and page p shows
            // month (currentMonth + p - 1) mod 12, 0 shown as 12.
            Gallery gallery = this.previewGallery;
            if (gallery == null) {
                return;
            }
            this.currentPage = page;
            gallery.setSelection(page);
            if (page == 0) {
                label = this.pageLabelText;
                text = "표지";
            } else {
                int wrapped = (calendarProduct.currentMonth + page - 1) % 12;
                if (wrapped != 0) {
                    month = wrapped;
                }
                label = this.pageLabelText;
                builder = new StringBuilder();
                builder.append(month);
                text = builder.append(suffix).toString();
            }
        }
        label.setText(text);
    }

    /**
     * Creates the gallery adapter on first use and otherwise notifies it;
     * CalendarGalleryAdapter.getView rebuilds each page bitmap from the current bookmarks, so this
     * is what makes placements and removals appear in the preview.
     */
    public final void refreshPreview() {
        BaseAdapter adapter = this.galleryAdapter;
        if (adapter == null) {
            CalendarGalleryAdapter newAdapter = this.galleryAdapter = new CalendarGalleryAdapter(this, calendarProduct);
            previewGallery.setAdapter(newAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the bottom strip: the count line in txtSelInfo and the selected-photo list, whose
     * adapter is created once with a remove handler. Nothing happens when txtSelInfo is not in the
     * layout.
     */
    public final void refreshSelectionInfo() {
        final HorizontalListView selPhotoListView = findViewById(R.id.selPhotoListView);
        if (findViewById(R.id.txtSelInfo) != null && BookmarkStore.bookmarks != null) {
            TextView infoText = findViewById(R.id.txtSelInfo);
            // The HTML puts the bookmark count in #ffc73c and maxPhotoCount in white, each
            // followed by the unit "장", assembled through TextFormatter.
            StringBuilder builder = new StringBuilder();
            builder.append("<font color='#ffc73c'>");
            TextFormatter.appendSize(BookmarkStore.bookmarks, builder, "</font>장 / <font color='#ffffff'>");
            TextFormatter.setText(builder, maxPhotoCount, "</font>장", infoText);
            if (faceOptions == null) {
                // Each strip item carries its Bookmark as tag; removing it frees the slot, clears
                // the device photo's selected flag and re-checks its header, then redraws grid and
                // strip.
                View.OnClickListener removeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BookmarkStore.Bookmark bookmark = (BookmarkStore.Bookmark) view.getTag();
                        BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                        CalendarSelectImageActivity.this.selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.FALSE);
                        int source = bookmark.page;
                        if (source == 0) {
                            PhotoCache.PhotoItem photoItem = PhotoCache.findItem(bookmark.bookId);
                            photoItem.selected = false;
                            CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
                            // orientation holds the photo's row in gridItems. It is written by
                            // buildGridItems, so it is valid only for the list built last, and the
                            // row is matched against the current list first.
                            int row = photoItem.orientation;
                            if (activity.photoSource == 0 && row >= 0 && row < activity.gridItems.size()
                                    && activity.gridItems.get(row).itemType == 2
                                    && PhotoCache.items.elementAt(activity.gridItems.get(row).value) == photoItem) {
                                activity.updateGroupChecked(activity.gridItems.get(row).parentIndex);
                            }
                        } else {
                            Objects.requireNonNull(BookmarkStore.sessions.elementAt(source).entries.get(bookmark.bookId.intValue()));
                        }
                        CalendarSelectImageActivity.this.refreshGrid();
                        CalendarSelectImageActivity.this.refreshSelectionInfo();
                    }
                };
                selPhotoListView.setAdapter(faceOptions = new FaceCheckConfig(this, removeListener, displayOptions, imageLoader));
            }
            faceOptions.notifyDataSetChanged();
            // Scrolls the strip to its end 300 ms after the update, using an item width of 80 dp.
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    int itemWidth = AppUtils.dipToPx(CalendarSelectImageActivity.this, 80.0F);
                    ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, itemWidth, selPhotoListView);
                    return true;
                }
            }).sendEmptyMessageDelayed(0, 300L);
        }
    }

    /**
     * Handles the results of the zoom viewer and of the four login screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result leaves the current state unchanged.
        if (resultCode == RESULT_OK) {
            // The zoom viewer returns its own slot table under SelectStatus, which replaces
            // selectionGrid before the grid and preview redraw.
            if (requestCode == galleryRequest) {
                selectionGrid = (ArrayList<ArrayList<Boolean>>) intent.getSerializableExtra("SelectStatus");
                refreshGrid();
                if (previewVisible) {
                    refreshPreview();
                } else {
                    refreshSelectionInfo();
                }
            } else {
                // A finished login switches to that account's session the same way the matching
                // onClick branch does, without checking the session count again; an unknown
                // request code returns before buildGridItems.
                if (requestCode == kakaoRequest) {
                    photoSource = kakaoSource;
                    titleText.setText("카카오스토리");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndices.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(photoSource).entries.size(); i++) {
                        photoIndices.add(i);
                    }
                } else if (requestCode == googleRequest) {
                    photoSource = googleSource;
                    titleText.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndices.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(photoSource).entries.size(); i++) {
                        photoIndices.add(i);
                    }
                } else if (requestCode == facebookRequest) {
                    photoSource = facebookSource;
                    titleText.setText("페이스북");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndices.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(photoSource).entries.size(); i++) {
                        photoIndices.add(i);
                    }
                } else {
                    if (requestCode != instagramRequest) {
                        return;
                    }
                    photoSource = instagramSource;
                    titleText.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndices.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(photoSource).entries.size(); i++) {
                        photoIndices.add(i);
                    }
                }
                buildGridItems(0);
            }
        }
    }

    /**
     * Asks whether to cancel editing and return to design selection; on yes it opens
     * CalendarDesignSelectActivity with the card type, finishes, and empties the shared bookmark
     * list so no selection outlives this screen.
     */
    @Override
    public void onBackPressed() {
        Dialog dialog = new LabeledConfirmDialog(this,
                "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (((LabeledConfirmDialog) dialogInterface).confirmed) {
                    Intent intent = new Intent(CalendarSelectImageActivity.this, CalendarDesignSelectActivity.class);
                    intent.putExtra("Product", CalendarSelectImageActivity.this.calendarProduct.cardType);
                    CalendarSelectImageActivity.this.startActivity(intent);
                    CalendarSelectImageActivity.this.finish();
                    CalendarSelectImageActivity.this.overridePendingTransition(0, 0);
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }

    /**
     * Reads the CalendarProject and LayoutInfo extras, builds selectionGrid and pageCellSizes page
     * by page from calendarPages, wires views and listeners, and posts the first sourceWaitHandler
     * message that eventually loads the photos.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);
        this.calendarProduct = (CalendarProject) getIntent().getSerializableExtra("Calendar");
        layoutInfo = (LayoutInfo) getIntent().getSerializableExtra("Layout");
        CalendarProject product = this.calendarProduct;
        int totalPages = product.pageCount;
        pageCount = totalPages;
        int type = product.cardType;
        // Preview pages number pageCount - 1 for most card types, where goToMakeProduct gives the
        // last calendar page no photos, and pageCount / 2 for types 21, 22, 23, 24, 27 and 33; 26
        // pages of a grouped type give 13 preview pages.
        galleryPageCount = type != 21 && type != 22 && type != 23 && type != 24 && type != 27 && type != 33
                ? totalPages - 1 : totalPages / 2;
        maxPhotoCount = product.itemCount;
        for (int i = 0; i < galleryPageCount; i++) {
            ArrayList<Boolean> status = new ArrayList<>();
            ArrayList<ImageSize> sizes = new ArrayList<>();
            int cardType = this.calendarProduct.cardType;
            // Preview page i reads calendar page i, or for the grouped types page 0 when i is 0
            // and (i - 1) * 2 + 1 otherwise; i = 3 reads page 5.
            int pageIndex = cardType != 21 && cardType != 22 && cardType != 23 && cardType != 24 && cardType != 27 && cardType != 33
                    ? i : i == 0 ? 0 : (i - 1) * 2 + 1;
            CalendarPage calendarPage = calendarPages.get(pageIndex);
            // One free slot and one minimum size per image frame; page index 1 uses the card
            // type's print size as source size and other pages "15x10", both scaled by
            // PageRenderer with the frame and page dimensions.
            for (int j = 0; j < calendarPage.imageFrames.size(); j++) {
                status.add(Boolean.FALSE);
                String printSize;
                if (calendarPage.index == 1) {
                    printSize = PageRenderer.codeToPrintSize(this.calendarProduct.cardType);
                } else {
                    printSize = "15x10";
                }
                float pageWidth = calendarPage.getPageWidth();
                float pageHeight = calendarPage.getPageHeight();
                float frameWidth = calendarPage.imageFrames.get(j).width;
                float frameHeight = calendarPage.imageFrames.get(j).height;
                int minWidth = PageRenderer.computeScaledWidth(150, pageWidth, pageHeight, printSize, frameWidth,
                        PageRenderer.codeToPrintSize(this.calendarProduct.cardType));
                float pageWidth2 = calendarPage.getPageWidth();
                float pageHeight2 = calendarPage.getPageHeight();
                float frameWidth2 = calendarPage.imageFrames.get(j).width;
                int minHeight = PageRenderer.computeScaledHeight(150, pageWidth2, pageHeight2, printSize,
                        calendarPage.imageFrames.get(j).height, PageRenderer.codeToPrintSize(this.calendarProduct.cardType));
                ImageSize imageSize = new ImageSize();
                imageSize.width = minWidth;
                imageSize.height = minHeight;
                sizes.add(imageSize);
            }
            selectionGrid.add(status);
            pageCellSizes.add(sizes);
        }
        (titleText = findViewById(R.id.txtDetailTitle)).setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        albumListLayout = findViewById(R.id.layoutList);
        loadingLayout = findViewById(R.id.layoutLoading);
        RelativeLayout newLoadingLayout = findViewById(R.id.layoutNewLoading);
        snsBottomLayout = findViewById(R.id.layoutSNSBottom);
        bottomLayout = findViewById(R.id.layoutBottom);
        LinearLayout selPhotoList = findViewById(R.id.selPhotoList);
        ScrollView galleryList = findViewById(R.id.GalleryList);
        GridView imageGrid = findViewById(R.id.ImageGrid);
        subPhoneLayout = findViewById(R.id.layoutSubPhone);
        photoRecyclerView = findViewById(R.id.recyclerView);
        (imageLayout = findViewById(R.id.layoutImage)).setVisibility(View.GONE);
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
        pageLabelText = findViewById(R.id.txtRightPageTitle);
        findViewById(R.id.txtLeftPageTitle).setVisibility(View.GONE);
        findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
        (bottomLayout = findViewById(R.id.layoutBottom)).setVisibility(View.GONE);
        (previewLayout = findViewById(R.id.layoutPreview)).setVisibility(View.GONE);
        (previewToggleLayout = findViewById(R.id.btnUpDownPreview)).setVisibility(View.GONE);
        previewToggleLayout.setOnClickListener(this);
        int cardType = this.calendarProduct.cardType;
        // Card types 25, 29, 30, 31 and 34 get a 215 dp tall preview area.
        if (cardType == 25 || cardType == 29 || cardType == 30 || cardType == 31 || cardType == 34) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewLayout.getLayoutParams();
            layoutParams.height = PageRenderer.dpToPx(this, 215.0F);
            previewLayout.setLayoutParams(layoutParams);
        }
        (previewGallery = findViewById(R.id.gallery)).setAlwaysDrawnWithCacheEnabled(true);
        // Selecting a preview page updates the label and hides the previous button on the first
        // page and the next button on the last.
        previewGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                CalendarSelectImageActivity.this.previewGallery.clearDisappearingChildren();
                CalendarSelectImageActivity.this.previewGallery.clearAnimation();
                CalendarSelectImageActivity.this.updatePageLabel(position);
                CalendarSelectImageActivity.this.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
                CalendarSelectImageActivity.this.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
                if (position == 0) {
                    CalendarSelectImageActivity.this.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
                }
                CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
                if (position == activity.galleryPageCount - 1) {
                    activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        // Both adapters are created now, before any photos are listed, so later calls only notify
        // them.
        refreshGrid();
        refreshPreview();
        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        // The select-all button starts hidden.
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        // Starts the wait chain: sourceWaitHandler, then layoutHandler, which loads the photos and
        // album list.
        sourceWaitHandler.sendEmptyMessageDelayed(0, 50L);
        try {
            Vector<EntryList.ListEntry> entries = BookmarkStore.sessions.elementAt(instagramSource).entries;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the first resume, whose loading the layoutHandler chain does; on later resumes the
     * album list is rebuilt when loadNewPhotos returns true.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!skipNextResume) {
            if (loadNewPhotos()) {
                loadAlbumList();
            }
        } else {
            skipNextResume = false;
        }
    }

    /**
     * Rebuilds the album picker: row 0 is "모든 사진" (all photos) with the total count and tag -1,
     * followed by one row per album tagged with its album id. Clicking a row or its thumbnail
     * filters photoIndices to that album, switches photoSource to 0 and rebuilds the grid with
     * sortOrder.
     */
    public final void loadAlbumList() {
        albumListLayout.removeAllViews();
        int size = PhotoCache.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < size + 1; i++) {
            View itemView = inflater.inflate(R.layout.selgallery_item, null);
            int albumId;
            if (i == 0) {
                ((TextView) itemView.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView countText = itemView.findViewById(R.id.txtTotalCount);
                StringBuilder builder = new StringBuilder();
                CountTextFormatter.setCount(PhotoCache.items, builder, "장", countText);
                // The all-photos thumbnail uses the first item of album 0; exceptions while
                // loading it are ignored and out-of-memory errors only printed.
                if (PhotoCache.albums.size() > 0) {
                    PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(0);
                    try {
                        String uri = "file://" + PhotoCache.findItem(album.firstItemId).path;
                        imageLoader.displayImage(uri, (ImageView) itemView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception e) {
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                albumId = -1;
            } else {
                PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(i - 1);
                albumId = album.albumId;
                ((TextView) itemView.findViewById(R.id.txtGalleryName)).setText(album.bucketName);
                TextView countText = itemView.findViewById(R.id.txtTotalCount);
                TextFormatter.setText(new StringBuilder(), album.itemCount, "장", countText);
                try {
                    String uri = "file://" + PhotoCache.findItem(album.firstItemId).path;
                    imageLoader.displayImage(uri, (ImageView) itemView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            itemView.setTag(Integer.valueOf(albumId));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CalendarSelectImageActivity.this.albumFilterId = (Integer) view.getTag();
                    CalendarSelectImageActivity.this.subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imageGallerySelect))
                            .setImageResource(R.drawable.icon_blue_drop_down);
                    CalendarSelectImageActivity.this.imageLayout.setVisibility(View.VISIBLE);
                    CalendarSelectImageActivity.this.findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    CalendarSelectImageActivity.this.snsBottomLayout.setVisibility(View.GONE);
                    CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
                    int filterId = activity.albumFilterId;
                    TextView title;
                    String name;
                    if (filterId >= 0) {
                        activity.selectedAlbum = PhotoCache.findAlbum(filterId);
                        PhotoCache.PhotoAlbum album = activity.selectedAlbum;
                        // An album id that is no longer found leaves the grid unchanged.
                        if (album == null) {
                            return;
                        }
                        title = activity.titleText;
                        name = album.bucketName;
                    } else {
                        title = activity.titleText;
                        name = "모든 사진";
                    }
                    title.setText(name);
                    activity.photoIndices.clear();
                    int count = PhotoCache.items.size();
                    for (int j = 0; j < count; j++) {
                        PhotoCache.PhotoItem photoItem = PhotoCache.items.elementAt(j);
                        int currentFilter = activity.albumFilterId;
                        // A negative filter keeps every item; otherwise only items whose albumId
                        // equals it, in PhotoCache order until buildGridItems sorts them.
                        if (currentFilter < 0 || photoItem.albumId == currentFilter) {
                            activity.photoIndices.add(Integer.valueOf(j));
                        }
                    }
                    activity.snsListOpened = false;
                    activity.photoSource = 0;
                    activity.photoRecyclerView.scrollToPosition(0);
                    activity.buildGridItems(activity.sortOrder);
                }
            });
            ViewTagHelper.tagAndFind(albumId, itemView.findViewById(R.id.imgGalleryPhoto), itemView, R.id.imgGalleryPhoto)
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CalendarSelectImageActivity.this.albumFilterId = (Integer) view.getTag();
                    CalendarSelectImageActivity.this.subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imageGallerySelect))
                            .setImageResource(R.drawable.icon_blue_drop_down);
                    CalendarSelectImageActivity.this.imageLayout.setVisibility(View.VISIBLE);
                    CalendarSelectImageActivity.this.findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    CalendarSelectImageActivity.this.snsBottomLayout.setVisibility(View.GONE);
                    CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
                    int filterId = activity.albumFilterId;
                    TextView title;
                    String name;
                    if (filterId >= 0) {
                        activity.selectedAlbum = PhotoCache.findAlbum(filterId);
                        PhotoCache.PhotoAlbum album = activity.selectedAlbum;
                        if (album == null) {
                            return;
                        }
                        title = activity.titleText;
                        name = album.bucketName;
                    } else {
                        title = activity.titleText;
                        name = "모든 사진";
                    }
                    title.setText(name);
                    activity.photoIndices.clear();
                    int count = PhotoCache.items.size();
                    for (int j = 0; j < count; j++) {
                        PhotoCache.PhotoItem photoItem = PhotoCache.items.elementAt(j);
                        int currentFilter = activity.albumFilterId;
                        if (currentFilter < 0 || photoItem.albumId == currentFilter) {
                            activity.photoIndices.add(Integer.valueOf(j));
                        }
                    }
                    activity.snsListOpened = false;
                    activity.photoSource = 0;
                    activity.photoRecyclerView.scrollToPosition(0);
                    activity.buildGridItems(activity.sortOrder);
                }
            });
            // Row 0 is clicked on the first load or while all photos are chosen; otherwise the row
            // whose id equals albumFilterId is clicked, so a reload keeps the chosen album listed.
            if ((firstAlbumPending || albumFilterId < 0) && i == 0) {
                itemView.callOnClick();
                firstAlbumPending = false;
            } else if (albumId == albumFilterId) {
                itemView.callOnClick();
            }
            // The last row has no splitter.
            if (i == size) {
                itemView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }
            albumListLayout.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Rebuilds gridItems from photoIndices. Device photos are sorted by dateTaken and grouped
     * under a header each time the date string changes; account photos become a flat list with no
     * headers. The grid is then redrawn, and the preview or the strip shown according to
     * previewVisible.
     */
    public final void buildGridItems(int order) {
        gridItems.clear();
        if (photoSource == 0) {
            if (order == 0) {
                Collections.sort(this.photoIndices, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        // Comparing second to first gives descending order for order 0; order 1
                        // compares first to second for ascending.
                        return PhotoCache.items.elementAt(second).dateTaken
                                .compareTo(PhotoCache.items.elementAt(first.intValue()).dateTaken);
                    }
                });
            } else if (order == 1) {
                Collections.sort(this.photoIndices, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        return PhotoCache.items.elementAt(first).dateTaken
                                .compareTo(PhotoCache.items.elementAt(second.intValue()).dateTaken);
                    }
                });
            }
            ListItem<Integer> header = null;
            String lastDate = "-1";
            int lastYear = 0;
            int headerIndex = -1;
            String title = "";
            for (int i = 0; i < this.photoIndices.size(); i++) {
                // Items whose checked is false are left out; null or true are listed.
                Boolean visible = PhotoCache.items.elementAt(this.photoIndices.get(i).intValue()).checked;
                if (visible == null || visible) {
                    String date = PhotoCache.items.elementAt(this.photoIndices.get(i).intValue()).date;
                    // Consecutive items with the same date string share one header: dates A, A, B
                    // give a header, 2 photo rows, a header and 1 photo row.
                    if (!lastDate.equals(date)) {
                        // An empty date or "1970.1.1" is titled "촬영일 없음" (no shooting date); other
                        // dates are split on dots, or on dashes when that gives fewer than three
                        // parts, and a date still lacking three parts keeps that title too.
                        boolean empty = date.equals("");
                        title = "촬영일 없음";
                        if (!empty && !date.equals("1970.1.1")) {
                            String[] parts = date.split("\\.");
                            if (parts.length < 3) {
                                parts = date.split("-");
                            }
                            if (parts.length >= 3) {
                                int year = Integer.valueOf(parts[0]);
                                int month = Integer.valueOf(parts[1]);
                                int day = Integer.valueOf(parts[2]);
                                String weekday = androidx.fragment.app.WeekdaysAndRows.appendWeekday(year, month, day,
                                        new StringBuilder(), "요일");
                                // The year is written only when it differs from the previous dated
                                // header's year, so the first header of each year shows it and
                                // later ones omit it; the weekday comes from WeekdaysAndRows with
                                // the suffix "요일".
                                title = lastYear == year
                                        ? String.format("%d월 %d일 %s", Integer.valueOf(month),
                                        Integer.valueOf(day), weekday)
                                        : String.format("%d년 %d월 %d일 %s", Integer.valueOf(year),
                                        Integer.valueOf(month), Integer.valueOf(day), weekday);
                                lastYear = year;
                            }
                        }
                        // Dates equal to PageRenderer's current and yesterday dates are titled
                        // "오늘" and "어제" instead.
                        if (date.equals(PageRenderer.getCurrentDate())) {
                            title = "오늘";
                        } else if (date.equals(PageRenderer.getYesterdayDate())) {
                            title = "어제";
                        }
                        // The previous group is complete once a new header starts, so its check
                        // state is computed now.
                        if (headerIndex != -1) {
                            updateGroupChecked(headerIndex);
                        }
                        header = new ListItem<>(Integer.valueOf(0), 1, title);
                        gridItems.add(header);
                        headerIndex = gridItems.size() - 1;
                        lastDate = date;
                    }
                    gridItems.add(new ListItem<>(this.photoIndices.get(i), 2, title, headerIndex));
                    // The photo's row number is stored in its orientation field; the strip's
                    // remove handler reads it back.
                    PhotoCache.items.elementAt(this.photoIndices.get(i).intValue()).orientation = gridItems.size() - 1;
                    if (title != null) {
                        ArrayList<Integer> children = header.children;
                        // BundleUtils.addLastIndex records the row just added in the header's
                        // children.
                        BundleUtils.addLastIndex(gridItems, 1, children);
                    }
                }
            }
        } else {
            for (int i = 0; i < this.photoIndices.size(); i++) {
                gridItems.add(new ListItem<>(this.photoIndices.get(i), 2, ""));
            }
        }
        refreshGrid();
        if (previewVisible) {
            previewLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            previewToggleLayout.setBackgroundResource(R.drawable.btn_up);
            previewToggleLayout.setVisibility(View.VISIBLE);
            refreshPreview();
        } else {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            previewToggleLayout.setBackgroundResource(R.drawable.btn_down);
            previewToggleLayout.setVisibility(View.VISIBLE);
            refreshSelectionInfo();
        }
    }

    /**
     * Converts the selection into calendarProduct.photoGroups, one list per calendar page with one
     * PhotoEdit or null per frame, and starts the portrait or landscape editor with the product,
     * layout and download lists.
     */
    public void goToMakeProduct() {
        ArrayList<String> urlList = new ArrayList<>();
        ArrayList<String> filePaths = new ArrayList<>();
        // For each linked-account photo whose cache file does not exist, entry.description, the
        // source's cache directory and entry.label are passed through these helpers into urlList
        // and filePaths, which the editor receives as Url_List and File_Path.
        for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
            BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
            int source = bookmark.page;
            if (source != 0) {
                EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(bookmark.bookId.intValue());
                if (!FileUtils.exists(new File(StoragePaths.snsCachePaths[bookmark.page] + entry.label))) {
                    ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(urlList, entry.description).append(StoragePaths.snsCachePaths[bookmark.page]),
                            entry.label, filePaths);
                }
            }
        }
        this.calendarProduct.photoGroups.clear();
        for (int i = 0; i < pageCount; i++) {
            ArrayList<PhotoEdit> pagePhotos = com.google.firebase.LayoutHelpers.newList();
            CalendarProject product = this.calendarProduct;
            int type = product.cardType;
            ArrayList<ArrayList<PhotoEdit>> pages;
            fill: {
                int gridPage;
                // Most card types: calendar page i uses preview page i, and the last calendar page
                // gets an empty list.
                if (type != 21 && type != 22 && type != 23 && type != 24 && type != 27 && type != 33) {
                    if (i == pageCount - 1) {
                        pages = product.photoGroups;
                        break fill;
                    }
                    gridPage = i;
                } else {
                    // Grouped card types: even pages after 0 and the last page get empty lists;
                    // page 0 uses preview page 0 and an odd page i uses preview page (i + 1) / 2,
                    // so pages 1, 3 and 5 use preview pages 1, 2 and 3.
                    if (i > 0 && i % 2 == 0 || i == pageCount - 1) {
                        pages = product.photoGroups;
                        break fill;
                    }
                    if (i == 0) {
                        gridPage = 0;
                    } else {
                        gridPage = (i + 1) / 2;
                    }
                }
                cells: for (int j = 0; j < selectionGrid.get(gridPage).size(); j++) {
                    PhotoEdit photo = new PhotoEdit();
                    // A taken slot is matched to the bookmark at (gridPage, j); a free slot adds
                    // null so list positions stay aligned with frames.
                    if (selectionGrid.get(gridPage).get(j)) {
                        int k = 0;
                        while (true) {
                            if (k >= BookmarkStore.bookmarks.size()) {
                                continue cells;
                            }
                            BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(k);
                            if (bookmark.positionX == gridPage && bookmark.positionY == j) {
                                int source = bookmark.page;
                                int photoHeight;
                                // Device photos supply path, id, EXIF rotation and dimensions,
                                // read lazily; account photos use the cached file path, rotation
                                // read from entry.description and the entry's dimensions.
                                if (source == 0) {
                                    PhotoCache.PhotoItem photoItem = PhotoCache.findItem(bookmark.bookId);
                                    photo.timestamp = photoItem.id;
                                    photo.exifRotation = AppUtils.getExifRotation(photo.filePath = photoItem.path);
                                    if (photoItem.width == 0 || photoItem.height == 0) {
                                        photoItem.loadDimensions();
                                        photoItem.title = PageRenderer.readExifDate(photoItem.path);
                                    }
                                    photo.imageWidth = photoItem.width;
                                    photoHeight = photoItem.height;
                                } else {
                                    EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(source).entries.get(bookmark.bookId.intValue());
                                    photo.timestamp = entry.entryId;
                                    photo.filePath = StoragePaths.snsCachePaths[bookmark.page] + entry.label;
                                    photo.exifRotation = AppUtils.getExifRotation(entry.description);
                                    photo.imageWidth = entry.width;
                                    photoHeight = entry.height;
                                }
                                photo.imageHeight = photoHeight;
                                break;
                            }
                            k++;
                        }
                    } else {
                        photo = null;
                    }
                    pagePhotos.add(photo);
                }
                pages = this.calendarProduct.photoGroups;
            }
            pages.add(pagePhotos);
        }
        Intent intent;
        // PageRenderer.orientationName decides the editor: portrait goes to
        // CalendarMakeProductActivity, anything else to the landscape one, and this screen
        // finishes afterwards.
        if (PageRenderer.orientationName(this.calendarProduct.cardType).equals("portrait")) {
            intent = new Intent(this, CalendarMakeProductActivity.class);
        } else {
            intent = new Intent(this, fenralix.app.newcalendar.newcalendar_s8.CalendarS8_MakeProductLandscapeActivity.class);
        }
        intent.putExtra("Calendar", this.calendarProduct);
        intent.putExtra("Layout", layoutInfo);
        intent.putExtra("Url_List", urlList);
        intent.putExtra("File_Path", filePaths);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 1);
    }

    /**
     * Fetches the account's images in the background and turns them into session 4 entries.
     * onPreExecute sets instagramLoading and shows a loading dialog, doInBackground fills the
     * parallel instagram lists, and onPostExecute rebuilds the session and the grid, or closes the
     * screen after a failure.
     */
    public class InstagramMediaTask extends AsyncTask<URL, Integer, Long> {
        public boolean loadOk = true;
        public LoadingDialog loadingDialog = null;

        @Override
        public Long doInBackground(URL... urls) {
            CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
            try {
                ArrayList<RequestParam> params = new ArrayList<>();
                GraphApiClient client = new GraphApiClient(activity.instagramSession);
                // The profile request yields media_count, which stops paging once that many URLs
                // are collected; an empty answer gives 0.
                params.add(new RequestParam("fields", "account_type,id,media_count,username"));
                String profile = client.request("GET", "/me", params);
                int mediaCount;
                if (!profile.equals("")) {
                    JSONObject object = (JSONObject) new JSONTokener(profile).nextValue();
                    if (object.has("id")) {
                        object.getString("id");
                    }
                    if (object.has("media_count")) {
                        mediaCount = object.getInt("media_count");
                    } else {
                        mediaCount = 0;
                    }
                } else {
                    mediaCount = 0;
                }
                params.clear();
                // First page of up to 100 media with their type, URLs, timestamp and carousel
                // children.
                params.add(new RequestParam("limit", String.valueOf(100)));
                params.add(new RequestParam("fields",
                        "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                String response = new GraphApiClient(activity.instagramSession).request("GET", "/me/media", params)
                        .replace("\n", "").replace("\r", "");
                Boolean hasNext = Boolean.FALSE;
                int size;
                // Each pass parses the current page, fetches the next one through paging.next when
                // present, and then reads the parsed page's data; the loop ends when the limit or
                // media_count is reached or when there is no next page.
                do {
                    hasNext = Boolean.FALSE;
                    if (!response.equals("")) {
                        response = response.replace("\n", "").replace("\r", "");
                        JSONArray data = null;
                        JSONObject object = null;
                        try {
                            // A page that does not parse leaves object null, which yields no data
                            // and no next page, ending the loop.
                            object = (JSONObject) new JSONTokener(response).nextValue();
                        } catch (Exception e) {}
                        JSONObject paging;
                        if (object != null) {
                            paging = object.getJSONObject("paging");
                        } else {
                            paging = null;
                        }
                        if (paging != null && paging.has("next")) {
                            hasNext = Boolean.TRUE;
                            String next = paging.getString("next");
                            response = AppUtils.getEucKrPage(activity, next);
                        } else {
                            hasNext = Boolean.FALSE;
                        }
                        int length;
                        if (object != null) {
                            data = object.getJSONArray("data");
                            length = data.length();
                        } else {
                            length = 0;
                        }
                        if (activity.instagramMediaUrls.size() < activity.instagramMediaLimit && data != null) {
                            for (int i = 0; i < length
                                    && activity.instagramMediaUrls.size() < activity.instagramMediaLimit; i++) {
                                String mediaId = data.getJSONObject(i).getString("id");
                                // An id or URL that is already known is skipped and the rest of the page still
                                // read. Items from earlier fetches repeat at the start of the feed.
                                if (activity.instagramMediaIds.contains(mediaId)) {
                                    continue;
                                }
                                JSONObject media = data.getJSONObject(i);
                                // Single images are downloaded once to read their width and
                                // height, and the timestamp is re-formatted as year.month.day.
                                if (media.getString("media_type").equals("IMAGE")) {
                                    String mediaUrl = media.getString("media_url");
                                    if (activity.instagramMediaUrls.contains(mediaUrl)) {
                                        continue;
                                    }
                                    activity.instagramMediaUrls.add(mediaUrl);
                                    Bitmap bitmap = BitmapFactory.decodeStream(new URL(mediaUrl).openConnection()
                                            .getInputStream());
                                    int width = bitmap.getWidth();
                                    activity.instagramWidths.add(Integer.valueOf(width));
                                    int height = bitmap.getHeight();
                                    activity.instagramHeights.add(Integer.valueOf(height));
                                    activity.instagramImageUrls.add(mediaUrl);
                                    String timestamp = media.getString("timestamp");
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
                                    String dateText = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                    activity.instagramDates.add(dateText);
                                    activity.instagramMediaIds.add(media.getString("id"));
                                } else if (media.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    String timestamp = media.getString("timestamp");
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
                                    String dateText = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                    String albumId = media.getString("id");
                                    if (media.has("children")) {
                                        JSONArray children = media.getJSONObject("children").getJSONArray("data");
                                        for (int j = 0; j < children.length()
                                                && activity.instagramMediaUrls.size() < activity.instagramMediaLimit; j++) {
                                            JSONObject child = children.getJSONObject(j);
                                            child.getString("id");
                                            if (child.getString("media_type").equals("IMAGE")) {
                                                String childUrl = child.getString("media_url");
                                                if (activity.instagramMediaUrls.contains(childUrl)) {
                                                    break;
                                                }
                                                activity.instagramMediaUrls.add(childUrl);
                                                Bitmap bitmap = BitmapFactory.decodeStream(new URL(childUrl)
                                                        .openConnection().getInputStream());
                                                int width = bitmap.getWidth();
                                                activity.instagramWidths.add(Integer.valueOf(width));
                                                int height = bitmap.getHeight();
                                                activity.instagramHeights.add(Integer.valueOf(height));
                                                activity.instagramImageUrls.add(childUrl);
                                                activity.instagramDates.add(dateText);
                                                albumId = albumId + "_" + j;
                                                activity.instagramMediaIds.add(albumId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    size = activity.instagramMediaUrls.size();
                } while (size < activity.instagramMediaLimit && (activity.instagramMediaUrls.size() < mediaCount && hasNext));
            } catch (Exception e) {
                // Any failure, including a failed download or parse, marks loadOk false and ends
                // the fetch.
                loadOk = false;
                e.printStackTrace();
            }
            return 0L;
        }

        @Override
        public void onPostExecute(Long result) {
            CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
            try {
                Dialog dialog = loadingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A failed fetch shows a message about the Instagram login and closes this screen.
                if (!loadOk) {
                    Toast.makeText(activity,
                            "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다",
                            Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else if (activity.instagramMediaUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    // Session 4 is rebuilt from scratch: entry i takes entryId i, the media id as
                    // path, the URL as description, the image URL as extra and tag, and the date
                    // string as url.
                    BookmarkStore.sessions.elementAt(4).entries.clear();
                    BookmarkStore.sessions.elementAt(4).count = activity.instagramMediaUrls.size();
                    for (int i = 0; i < activity.instagramMediaUrls.size(); i++) {
                        Log.d("Instagram", "URL:" + activity.instagramMediaUrls.get(i));
                        EntryList.ListEntry entry = new EntryList.ListEntry();
                        entry.entryId = i;
                        entry.path = activity.instagramMediaIds.get(i);
                        entry.description = activity.instagramMediaUrls.get(i);
                        entry.extra = activity.instagramImageUrls.get(i);
                        entry.tag = activity.instagramImageUrls.get(i);
                        // label is the URL text before the first '?', minus its first seven
                        // characters, with every '/' turned into '_'; for an https URL the removed
                        // characters are "https:/", so the label starts with '_' followed by the
                        // host. It names the cached file.
                        entry.label = entry.description.split("\\?")[0].substring(7).replace("/", "_");
                        String[] parts = entry.description.split("\\?");
                        // imageUrl holds the text after the last '.' of that same part, the file
                        // extension that the format checks test, such as jpg.
                        entry.imageUrl = parts[0].substring(parts[0].lastIndexOf(".") + 1);
                        entry.width = activity.instagramWidths.get(i).intValue();
                        entry.height = activity.instagramHeights.get(i).intValue();
                        entry.url = activity.instagramDates.get(i);
                        BookmarkStore.sessions.elementAt(activity.instagramSource).entries.add(entry);
                    }
                    // photoIndices is rebuilt from the session of photoSource, so the grid
                    // reflects the new entries when Instagram is the current source.
                    activity.photoIndices.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(activity.photoSource).entries.size(); i++) {
                        activity.photoIndices.add(Integer.valueOf(i));
                    }
                    activity.buildGridItems(0);
                    activity.instagramLoading = Boolean.FALSE;
                }
            } catch (Exception e) {}
        }

        @Override
        public void onCancelled() {}

        @Override
        public void onPreExecute() {
            CalendarSelectImageActivity.this.instagramLoading = Boolean.TRUE;
            try {
                (loadingDialog = new LoadingDialog(CalendarSelectImageActivity.this)).show();
            } catch (Exception e) {}
        }

        @Override
        public void onProgressUpdate(Integer... values) {}
    }

    /**
     * Draws one preview bitmap per preview page: the page's template thumbnail, the selected
     * photos cropped into their frames, alert marks on flagged photos, and a card-type shadow, all
     * at a quarter of page size.
     */
    public class CalendarGalleryAdapter extends BaseAdapter {
        public int padding = 0;
        public Context context;
        public CalendarProject calendarProduct;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context ownerContext = context;
            ImageView imageView = new ImageView(ownerContext);
            int type = CalendarSelectImageActivity.this.calendarProduct.cardType;
            // Same preview-to-calendar page mapping as onCreate.
            int pageIndex = type != 21 && type != 22 && type != 23 && type != 24 && type != 27 && type != 33 ? position
                    : position == 0 ? 0 : (position - 1) * 2 + 1;
            CalendarPage calendarPage = CalendarSelectImageActivity.calendarPages.get(pageIndex);
            ArrayList<PhotoInfo> photos = com.google.firebase.LayoutHelpers.newList();
            ArrayList<BookmarkStore.Bookmark> cellBookmarks = com.google.firebase.LayoutHelpers.newList();
            // For each frame the first bookmark whose slot is (position, frame) is taken, or null
            // for an empty frame.
            for (int i = 0; i < calendarPage.imageFrames.size(); i++) {
                boolean found = false;
                for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
                    BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(j);
                    if (bookmark.positionX == position && bookmark.positionY == i) {
                        cellBookmarks.add(bookmark);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    cellBookmarks.add(null);
                }
            }
            for (int i = 0; i < cellBookmarks.size(); i++) {
                if (cellBookmarks.get(i) == null) {
                    photos.add(null);
                } else {
                    BookmarkStore.Bookmark bookmark = cellBookmarks.get(i);
                    PhotoInfo info = new PhotoInfo();
                    // hidden carries the bookmark's flagged mark and later decides whether the
                    // alert is drawn; checked marks account photos, whose path gets "_.jpg"
                    // appended to reach the copy LocalPhotoCopyTask writes.
                    info.hidden = bookmark.flagged;
                    int source = bookmark.page;
                    if (source == 0) {
                        PhotoCache.PhotoItem photoItem = PhotoCache.findItem(bookmark.bookId);
                        String path = photoItem.path;
                        if (path != null) {
                            info.path = path;
                        }
                        info.timestamp = photoItem.id;
                        info.checked = false;
                        info.updateRotationAndSize();
                    } else {
                        // An account bookmark whose id is beyond the session's entries is left
                        // out.
                        if (BookmarkStore.sessions.elementAt(source).entries.size() <= bookmark.bookId.intValue()) {
                            continue;
                        }
                        EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
                        String path = StoragePaths.snsCachePaths[bookmark.page] + entry.label;
                        if (path != null) {
                            info.path = path;
                        }
                        info.timestamp = entry.entryId;
                        info.checked = true;
                    }
                    photos.add(info);
                }
            }
            CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
            int productType = activity.calendarProduct.cardType;
            String shadowName = "";
            int month = 12;
            String thumbName;
            // Looks up the template page for this preview page and derives thumbName from its
            // fileName by replacing ".xml" with "_thumb.jpg"; no match leaves thumbName empty.
            template: {
                int entryIndex;
                found: {
                    if (productType != 21 && productType != 22 && productType != 23 && productType != 24
                            && productType != 27 && productType != 33) {
                        // The month for the lookup follows updatePageLabel: with "S" one month per
                        // page, otherwise two pages per month.
                        if (PageRenderer.getEditorPage(activity, productType).contains("S")) {
                            int computed = (calendarProduct.currentMonth + position - 1) % 12;
                            if (computed != 0) {
                                month = computed;
                            }
                        } else {
                            int startMonth;
                            if (position % 2 == 1) {
                                startMonth = calendarProduct.currentMonth;
                                position++;
                            } else {
                                startMonth = calendarProduct.currentMonth;
                            }
                            int computed = (position / 2 + startMonth - 1) % 12;
                            if (computed != 0) {
                                month = computed;
                            }
                        }
                        // Calendar page index 1 matches the "cover" entry, 8 and 9 match month
                        // codes built from the two-digit month with A or B, and 3 matches
                        // "epilog".
                        for (entryIndex = 0; entryIndex < calendarProduct.settings.pages.size(); entryIndex++) {
                            int pageType = calendarPage.index;
                            if (pageType == 1) {
                                if (calendarProduct.settings.pages.get(entryIndex).kind.equals("cover")) {
                                    break found;
                                }
                            } else if (pageType == 8) {
                                StringBuilder builder = new StringBuilder();
                                String code = androidx.fragment.app.RowsAndBitmaps.appendFormatted("%02d", new Object[]{month}, builder, "A");
                                if (calendarProduct.settings.pages.get(entryIndex).kind.equals(code)) {
                                    break found;
                                }
                            } else if (pageType == 9) {
                                StringBuilder builder = new StringBuilder();
                                String code = androidx.fragment.app.RowsAndBitmaps.appendFormatted("%02d", new Object[]{month}, builder, "B");
                                if (calendarProduct.settings.pages.get(entryIndex).kind.equals(code)) {
                                    break found;
                                }
                            } else if (pageType == 3 && calendarProduct.settings.pages.get(entryIndex).kind.equals("epilog")) {
                                break found;
                            }
                        }
                        thumbName = "";
                        break template;
                    }
                    // Grouped card types match only the cover and the A month code.
                    int computed = (calendarProduct.currentMonth + position - 1) % 12;
                    if (computed != 0) {
                        month = computed;
                    }
                    for (entryIndex = 0; entryIndex < calendarProduct.settings.pages.size(); entryIndex++) {
                        int pageType = calendarPage.index;
                        if (pageType == 1) {
                            if (calendarProduct.settings.pages.get(entryIndex).kind.equals("cover")) {
                                break found;
                            }
                        } else if (pageType == 8) {
                            StringBuilder builder = new StringBuilder();
                            String code = androidx.fragment.app.RowsAndBitmaps.appendFormatted("%02d", new Object[]{month}, builder, "A");
                            if (calendarProduct.settings.pages.get(entryIndex).kind.equals(code)) {
                                break found;
                            }
                        }
                    }
                    thumbName = "";
                    break template;
                }
                thumbName = calendarProduct.settings.pages.get(entryIndex).fileName.replace(".xml", "_thumb.jpg");
            }
            Context assetContext = context;
            int shadowType = calendarProduct.cardType;
            int baseValue = PageRenderer.baseDensity;
            float pageWidth = calendarPage.getPageWidth();
            float pageHeight = calendarPage.getPageHeight();
            if (pageWidth == 0.0F || pageHeight == 0.0F) {
                pageWidth = calendarPage.getPageWidth();
                pageHeight = calendarPage.getPageHeight();
            }
            AntiAliasPaint paint = new AntiAliasPaint();
            int extraWidth = 25;
            int extraHeight;
            int offsetY;
            int offsetX;
            // Shadow asset and canvas margins per card type: extraWidth and extraHeight enlarge
            // the canvas and offsetX and offsetY place the page inside it. Types 21 and 22 add 10
            // by 65 and place the page at (10, 25); type 29 adds 25 by 130 at (10, 130); types
            // with no listed shadow add nothing and leave shadowName empty.
            shadow: {
                if (shadowType != 21 && shadowType != 22) {
                    if (shadowType != 26) {
                        if (shadowType == 27) {
                            shadowName = "calendar_wood_86_preview_shadow.png";
                            offsetY = 5;
                            extraHeight = 40;
                        } else if (shadowType != 28) {
                            if (shadowType == 32) {
                                shadowName = "calendar_schedule_86_preview_shadow.png";
                                extraHeight = 10;
                                offsetY = 10;
                            } else if (shadowType != 23 && shadowType != 24) {
                                if (shadowType == 25) {
                                    shadowName = "calendar_desk_68_preview_shadow.png";
                                    offsetY = 65;
                                    extraHeight = 190;
                                } else if (shadowType != 30 && shadowType != 31 && shadowType != 34) {
                                    if (shadowType == 29) {
                                        shadowName = "calendar_wood_wall_preview_shadow.png";
                                        extraHeight = 130;
                                        offsetY = 130;
                                        offsetX = 10;
                                        break shadow;
                                    }
                                    if (shadowType != 33) {
                                        extraWidth = 0;
                                        extraHeight = extraWidth;
                                        offsetY = 0;
                                    } else {
                                        shadowName = "calendar_mini_45_preview_shadow.png";
                                        offsetY = 15;
                                        extraHeight = 30;
                                    }
                                } else {
                                    shadowName = "calendar_wall_portrait_preview_shadow.png";
                                    offsetY = 30;
                                    extraHeight = 30;
                                }
                            } else {
                                int pageType = calendarPage.index;
                                if (pageType == 1 || pageType == 9) {
                                    shadowName = "calendar_wall_landscape_a_preview_shadow.png";
                                    offsetY = 15;
                                    extraHeight = 15;
                                } else {
                                    shadowName = "calendar_wall_landscape_b_preview_shadow.png";
                                    extraHeight = extraWidth;
                                    offsetY = 0;
                                }
                            }
                        } else {
                            shadowName = "calendar_wood_84_preview_shadow.png";
                            offsetY = 2;
                            extraHeight = 15;
                        }
                    } else {
                        extraHeight = 20;
                        shadowName = "calendar_desk_84_preview_shadow.png";
                        offsetY = 10;
                    }
                    offsetX = 0;
                    extraWidth = 0;
                } else {
                    shadowName = "calendar_desk_86_preview_shadow.png";
                    extraHeight = 65;
                    offsetY = 25;
                    offsetX = 10;
                    extraWidth = 10;
                }
            }
            // The canvas is a quarter of the enlarged page: a 1000 x 800 page of type 25, margin 0
            // by 190, gives 250 x 247.
            int bitmapWidth = (int) ((extraWidth + pageWidth) * 0.25F);
            int bitmapHeight = (int) ((extraHeight + pageHeight) * 0.25F);
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            background: {
                Drawable drawable;
                int left;
                int top;
                int right;
                int bottom;
                // Any failure opening or placing the template skips the background and continues
                // with the photos.
                try {
                    String templatePath = new StringBuilder().append(StoragePaths.templateDir).append(thumbName).toString();
                    FileInputStream stream = new FileInputStream(templatePath);
                    drawable = new BitmapDrawable(stream);
                    drawable.setBounds(offsetX, offsetY, (int) pageWidth + offsetX, (int) pageHeight + offsetY);
                    float x = offsetX;
                    left = (int) (x * 0.25F);
                    float y = offsetY;
                    top = (int) (y * 0.25F);
                    right = (int) ((pageWidth + x) * 0.25F);
                    bottom = (int) ((pageHeight + y) * 0.25F);
                } catch (Exception e) {
                    break background;
                }
                try {
                    drawable.setBounds(left, top, right, bottom);
                    drawable.draw(canvas);
                } catch (Exception e) {}
            }
            for (int i = 0; i < photos.size(); i++) {
                PhotoInfo info = photos.get(i);
                if (info != null) {
                    if (info.checked) {
                        info.path = CartAndText.append(new StringBuilder(), info.path, "_.jpg");
                    }
                    String path = info.path;
                    // Frames whose photo file does not exist yet, such as an account photo still
                    // downloading, stay empty until a later redraw.
                    if (new File(path).exists()) {
                        CalendarPage.Frame frame = (CalendarPage.ImageFrame) calendarPage.imageFrames.get(i);
                        info.updateRotationAndSize();
                        // The crop rectangle is computed for the frame size in the photo's
                        // oriented pixels, and scale maps it into the smaller loaded bitmap:
                        // oriented width 4000 loaded 250 wide gives 0.0625, so cropLeft 800
                        // becomes 50.
                        info.computeCropRect(frame.width, frame.height);
                        Bitmap source = AppUtils.loadBitmapRotated(info.path, 256, info.rotation);
                        if (source != null) {
                            float scale = (float) source.getWidth() / info.getOrientedWidth();
                            float cropLeft = info.cropLeft;
                            int srcLeft = (int) (cropLeft * scale);
                            float cropTop = info.cropTop;
                            int srcTop = (int) (cropTop * scale);
                            int srcWidth = (int) ((info.cropRight - cropLeft) * scale);
                            int srcHeight = (int) ((info.cropBottom - cropTop) * scale);
                            // The crop is clamped to the loaded bitmap, and a zero-sized result
                            // draws nothing.
                            if (srcLeft < 0) {
                                srcLeft = 0;
                            }
                            if (srcTop < 0) {
                                srcTop = 0;
                            }
                            if (srcLeft + srcWidth > source.getWidth()) {
                                srcWidth = source.getWidth() - srcLeft;
                            }
                            if (srcTop + srcHeight > source.getHeight()) {
                                srcHeight = source.getHeight() - srcTop;
                            }
                            if (srcWidth != 0 && srcHeight != 0) {
                                Bitmap cropped = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
                                new Canvas(cropped)
                                        .drawBitmap(source, new Rect(srcLeft, srcTop, srcLeft + srcWidth, srcTop + srcHeight),
                                        new Rect(0, 0, srcWidth, srcHeight), paint);
                                source.recycle();
                                // The frame's page rectangle, shifted by the shadow offsets and
                                // quarter-scaled like the canvas, receives the crop.
                                float frameLeft = frame.left;
                                int left = (int) frameLeft;
                                float frameTop = frame.top;
                                int top = (int) frameTop;
                                int right = (int) (frameLeft + frame.width);
                                int bottom = (int) (frameTop + frame.height);
                                if (left < 0) {
                                    left = 0;
                                }
                                if (top < 0) {
                                    top = 0;
                                }
                                if (cropped != null) {
                                    Drawable drawable = new BitmapDrawable(cropped);
                                    drawable.setBounds((int) ((left + offsetX) * 0.25F), (int) ((top + offsetY) * 0.25F),
                                            (int) ((right + offsetX) * 0.25F), (int) ((bottom + offsetY) * 0.25F));
                                    drawable.draw(canvas);
                                    cropped.recycle();
                                }
                                // Flagged photos get a 150 by 150 alert centered in the frame,
                                // drawn at quarter scale like everything else.
                                if (info.hidden) {
                                    try {
                                        AssetManager assets = assetContext.getAssets();
                                        InputStream stream = assets.open("utils/low_dimension_alert.png");
                                        BufferedInputStream bufferedStream = new BufferedInputStream(stream);
                                        Drawable drawable = new BitmapDrawable(bufferedStream);
                                        Bitmap alert = BitmapFactory.decodeStream(assets.open("utils/low_dimension_alert.png"));
                                        if (alert != null) {
                                            int alertLeft = left + (right - left) / 2 - 75;
                                            int alertTop = top + (bottom - top) / 2 - 75;
                                            drawable.setBounds((int) ((alertLeft + offsetX) * 0.25F), (int) ((alertTop + offsetY) * 0.25F),
                                                    (int) ((alertLeft + 150 + offsetX) * 0.25F), (int) ((alertTop + 150 + offsetY) * 0.25F));
                                            drawable.draw(canvas);
                                            alert.recycle();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The shadow is drawn last over the whole canvas; a missing asset is only printed.
            try {
                InputStream stream = assetContext.getAssets().open("calendar/shadow/" + shadowName);
                Drawable drawable = new BitmapDrawable(stream);
                drawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
                drawable.draw(canvas);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            }
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
            int sidePadding = padding;
            imageView.setPadding(sidePadding, 0, sidePadding, 0);
            return imageView;
        }

        /**
         * Side padding is 35 dp converted to pixels.
         */
        public CalendarGalleryAdapter(Context context, CalendarProject calendarProduct) {
            this.context = context;
            this.calendarProduct = calendarProduct;
            padding = AppUtils.dipToPx(context, 35.0F);
        }

        /**
         * One view per preview page.
         */
        @Override
        public int getCount() {
            return CalendarSelectImageActivity.this.galleryPageCount;
        }

        /**
         * Returns the position itself for most card types and the mapped CalendarPage for the
         * grouped ones; getView does its own mapping and does not call this.
         */
        @Override
        public Object getItem(int position) {
            int type = CalendarSelectImageActivity.this.calendarProduct.cardType;
            if (type != 21 && type != 22 && type != 23 && type != 24 && type != 27 && type != 33) {
                return position;
            }
            Vector<CalendarPage> pages = CalendarSelectImageActivity.calendarPages;
            if (position == 0) {
                return pages.get(position);
            }
            return pages.get((position - 1) * 2 + 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Downloads one account photo into the cache while showing the copy overlay and blocking photo
     * taps; when it finishes the preview is redrawn so the new file appears.
     */
    public class LocalPhotoCopyTask extends AsyncTask<Void, Void, Void> {
        public String sourceUrl;
        public String targetPath;

        @Override
        public Void doInBackground(Void... voids) {
            // An existing target is not downloaded again.
            if (!new File(targetPath).exists()) {
                AppUtils.downloadToFile(sourceUrl, targetPath);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
            activity.refreshPreview();
            if (activity.findViewById(R.id.applyLayout) != null) {
                activity.findViewById(R.id.applyLayout).setVisibility(View.GONE);
            }
            // Removing message 0 stops loadingAnimHandler's self-rescheduling loop, and
            // clickEnabled lets taps through again.
            activity.loadingAnimHandler.removeMessages(0);
            activity.clickEnabled = true;
            activity.runOnUiThread(new EmptySelectImageRunnable(this));
        }

        public LocalPhotoCopyTask(String sourceUrl, String targetPath) {
            this.sourceUrl = sourceUrl;
            this.targetPath = targetPath;
        }

        @Override
        public void onPreExecute() {
            CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
            if (activity.findViewById(R.id.applyLayout) != null) {
                activity.findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            }
            activity.loadingAnimHandler.sendEmptyMessage(0);
            activity.clickEnabled = false;
        }
    }

    /**
     * Adds the photos of pendingGroup one child at a time. doInBackground places each child that
     * passes and stops at the first that needs a low-resolution answer, leaving its question in
     * selectionDialog; onPostExecute shows that dialog, and the dismiss listener from onPreExecute
     * places or skips the photo and starts a new task for the remaining children.
     */
    public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
        public PhotoCheckDialog selectionDialog;

        @Override
        public Void doInBackground(Void... voids) {
            CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
            PhotoCheckDialog dialog = selectionDialog;
            while (activity.pendingSelectCount > 0 && BookmarkStore.bookmarks.size() < activity.maxPhotoCount) {
                ArrayList<Integer> children = activity.pendingGroup.children;
                // Next child: with 4 children and pendingSelectCount 4 this is child 0, with 1
                // left it is child 3.
                int position = children.get(children.size() - activity.pendingSelectCount).intValue();
                int index = activity.gridAdapter.getData().get(position).value;
                BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                int source = activity.photoSource;
                bookmark.page = source;
                PhotoCache.PhotoItem photoItem;
                EntryList.ListEntry entry;
                if (source == 0) {
                    photoItem = PhotoCache.items.elementAt(index);
                    bookmark.bookId = photoItem.id;
                    entry = null;
                } else {
                    entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(index);
                    bookmark.bookId = entry.entryId;
                    photoItem = null;
                }
                // Already-selected children fall through to the decrement at the bottom of the
                // loop.
                if (BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark) < 0) {
                    if (photoItem.width == 0 || photoItem.height == 0) {
                        photoItem.loadDimensions();
                        photoItem.title = PageRenderer.readExifDate(photoItem.path);
                    }
                    int width = photoItem.width;
                    int height = photoItem.height;
                    // Same EXIF swap as the tap path.
                    int rotation = AppUtils.getExifRotation(photoItem.path);
                    if (90 == rotation || 270 == rotation) {
                        int rawWidth = photoItem.width;
                        int rawHeight = photoItem.height;
                        if (rawWidth > rawHeight) {
                            height = rawWidth;
                            width = rawHeight;
                        }
                    }
                    String extension;
                    long size;
                    String path;
                    if (bookmark.page == 0) {
                        extension = photoItem.extension;
                        path = photoItem.path;
                        size = photoItem.size;
                    } else {
                        width = entry.width;
                        height = entry.height;
                        extension = entry.imageUrl;
                        path = entry.description;
                        size = 31457280L;
                    }
                    // Negative sizes turn the format into UNKNOWN so the extension tests reject
                    // the photo.
                    if (width < 0 || height < 0) {
                        extension = "UNKNOWN";
                    }
                    boolean hasEmpty = false;
                    boolean foundEmpty = false;
                    int emptyPage = 0;
                    int emptyCell = 0;
                    for (int p = 0; p < activity.selectionGrid.size(); p++) {
                        for (int c = 0; c < activity.selectionGrid.get(p).size(); c++) {
                            if (!activity.selectionGrid.get(p).get(c)) {
                                emptyPage = p;
                                emptyCell = c;
                                foundEmpty = true;
                                break;
                            }
                        }
                        if (foundEmpty) {
                            break;
                        }
                    }
                    int minWidth = activity.pageCellSizes.get(emptyPage).get(emptyCell).width;
                    int minHeight = activity.pageCellSizes.get(emptyPage).get(emptyCell).height;
                    // Compare the shorter side against the width and the longer side against the height.
                    if (width > height) {
                        int shorter = height;
                        height = width;
                        width = shorter;
                    }
                    // With apply-to-all every photo within format, side and size limits is placed,
                    // and one below the frame minimum is flagged so the preview marks it; a
                    // failing one is only counted off.
                    if (activity.autoFillPending) {
                        if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                                || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                                || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && size <= 31457280L) {
                            if (bookmark.page == 0) {
                                photoItem.selected = true;
                            } else {
                                Objects.requireNonNull(entry);
                            }
                            bookmark.positionX = emptyPage;
                            bookmark.positionY = emptyCell;
                            if (width < minWidth || height < minHeight) {
                                bookmark.flagged = true;
                            }
                            BookmarkStore.bookmarks.add(bookmark);
                            activity.selectionGrid.get(emptyPage).set(emptyCell, Boolean.TRUE);
                            for (int c = 0; c < activity.selectionGrid.get(emptyPage).size(); c++) {
                                if (!activity.selectionGrid.get(emptyPage).get(c)) {
                                    hasEmpty = true;
                                    break;
                                }
                            }
                            // When the filled page has no free frame left, currentPage moves to
                            // the next page.
                            if (!hasEmpty) {
                                emptyPage++;
                            }
                            activity.currentPage = emptyPage;
                            activity.pendingSelectCount--;
                            // Reaching maxPhotoCount ends the task with any remaining children
                            // left unhandled.
                            if (BookmarkStore.bookmarks.size() == activity.maxPhotoCount) {
                                return null;
                            }
                        } else {
                            activity.pendingSelectCount--;
                        }
                        continue;
                    }
                    if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
                            || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
                            || extension.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && size <= 31457280L) {
                        // Without apply-to-all only photos meeting the minimum are placed
                        // directly; the first one below it is described in the dialog and the task
                        // returns without counting it off, so the dismiss listener handles exactly
                        // that child.
                        if (width >= minWidth && height >= minHeight) {
                            if (bookmark.page == 0) {
                                photoItem.selected = true;
                            } else {
                                Objects.requireNonNull(entry);
                            }
                            bookmark.positionX = emptyPage;
                            bookmark.positionY = emptyCell;
                            if (width < minWidth || height < minHeight) {
                                bookmark.flagged = true;
                            }
                            BookmarkStore.bookmarks.add(bookmark);
                            activity.selectionGrid.get(emptyPage).set(emptyCell, Boolean.TRUE);
                            for (int c = 0; c < activity.selectionGrid.get(emptyPage).size(); c++) {
                                if (!activity.selectionGrid.get(emptyPage).get(c)) {
                                    hasEmpty = true;
                                    break;
                                }
                            }
                            if (!hasEmpty) {
                                emptyPage++;
                            }
                            activity.currentPage = emptyPage;
                            activity.pendingSelectCount--;
                            if (BookmarkStore.bookmarks.size() == activity.maxPhotoCount) {
                                return null;
                            }
                            continue;
                        }
                        dialog.photoItem = photoItem;
                        dialog.photoWidth = width;
                        dialog.photoHeight = height;
                        dialog.photoPaths.add(path);
                        dialog.reasons.add("LOW");
                        dialog.recommendWidth = minWidth;
                        dialog.recommendHeight = minHeight;
                        return null;
                    }
                }
                activity.pendingSelectCount--;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
            activity.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            activity.loadingHandler.removeMessages(0);
            PhotoCheckDialog dialog = selectionDialog;
            // photoItem is set only when doInBackground stopped for a low-resolution photo.
            if (dialog.photoItem != null) {
                dialog.show();
            }
            // When every child is handled or the selection is full the batch ends: autoFillPending
            // resets and the header of the group's first child is re-evaluated before the redraw.
            if (activity.pendingSelectCount == 0 || BookmarkStore.bookmarks.size() == activity.maxPhotoCount) {
                activity.autoFillPending = false;
                activity.updateGroupChecked(activity.gridItems.get(activity.pendingGroup.children.get(0).intValue()).parentIndex);
                activity.refreshGrid();
                if (activity.previewVisible) {
                    activity.updatePageLabel(activity.currentPage);
                    activity.refreshPreview();
                } else {
                    activity.refreshSelectionInfo();
                }
            }
        }

        /**
         * Shows the loading layout and prepares an empty dialog for this run.
         */
        @Override
        public void onPreExecute() {
            CalendarSelectImageActivity.this.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            PhotoCheckDialog dialog = new PhotoCheckDialog(CalendarSelectImageActivity.this);
            selectionDialog = dialog;
            dialog.local = false;
            dialog.photoItem = null;
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    PhotoCheckDialog checkDialog = (PhotoCheckDialog) dialogInterface;
                    CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
                    // Confirming places the waiting photo flagged in the first free slot and
                    // records the apply-to-all answer; declining leaves it out.
                    if (checkDialog.confirmed) {
                        checkDialog.photoItem.selected = true;
                        int emptyPage = 0;
                        int emptyCell = 0;
                        boolean foundEmpty = false;
                        for (int p = 0; p < activity.selectionGrid.size(); p++) {
                            for (int c = 0; c < activity.selectionGrid.get(p).size(); c++) {
                                if (!activity.selectionGrid.get(p).get(c)) {
                                    emptyPage = p;
                                    emptyCell = c;
                                    foundEmpty = true;
                                    break;
                                }
                            }
                            if (foundEmpty) {
                                break;
                            }
                        }
                        // The bookmark is stored with source 0 because the dialog carries a
                        // PhotoCache item.
                        BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                        bookmark.page = 0;
                        bookmark.bookId = checkDialog.photoItem.id;
                        bookmark.flagged = true;
                        bookmark.positionX = emptyPage;
                        bookmark.positionY = emptyCell;
                        BookmarkStore.bookmarks.add(bookmark);
                        activity.selectionGrid.get(emptyPage).set(emptyCell, Boolean.TRUE);
                        boolean hasEmpty = false;
                        for (int c = 0; c < activity.selectionGrid.get(emptyPage).size(); c++) {
                            if (!activity.selectionGrid.get(emptyPage).get(c)) {
                                hasEmpty = true;
                                break;
                            }
                        }
                        if (!hasEmpty) {
                            emptyPage++;
                        }
                        activity.currentPage = emptyPage;
                        if (checkDialog.applyToAll) {
                            activity.autoFillPending = true;
                        } else {
                            activity.autoFillPending = false;
                        }
                    }
                    // Either answer counts the child off and starts a new task for the rest; once
                    // nothing is left, that task's onPostExecute does the final refresh.
                    activity.pendingSelectCount--;
                    new AutoSelectTask().execute(new Void[0]);
                }
            });
        }
    }
}
