/*
 * Lets the user fill every photo frame of a metal frame template with images from the device
 * gallery or from a linked SNS source, then passes the selection on to the photo setting screen.
 * Each selection is a bookmark in the shared BookmarkStore.bookmarks list, holding the source as
 * page, the item id as bookId and a slot position; selectionGrid marks which slots are taken and
 * minSizes holds each slot's recommended minimum pixel size. Single taps, date-header toggles,
 * drags and the auto-select paths check format, maximum side, byte size and slot minimum before
 * adding a bookmark. They then refresh the photo grid, the strip of selected photos and a
 * quarter-scale preview of the template. Loading runs through two polling handlers, and background
 * tasks page through the Instagram media feed or download SNS images to local files.
 */
package fenralix.app.metalframe;

import adapter.FaceCheckConfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.WeekdaysAndRows;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.CountLabels;

import util.Preconditions;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.firebase.LayoutHelpers;

import app.upload.ConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;
import app.upload.PhotoWarningDialog;

import decoration.DividerDecoration;

import drag.ItemDragListener;

import files.FileUtils;

import app.printsquare.GraphApiClient;

import bundle.BundleUtils;
import app.text.CountTextFormatter;
import util.PathUtil;

import http.RequestParam;

import items.ImageSize;
import items.ListItem;
import app.text.TextFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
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

import app.cydavo.ListUtil;

import app.model.BookResource;
import app.model.BookTemplate;
import app.model.BookmarkStore;
import app.model.EntryList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.cydavan.download.AntiAliasPaint;

import app.print.PhotoInfo;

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

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import book.ParcelAndListHelper;


import util.ContentValuesHelper;

import app.network.MiscUtils;

/**
 * Fields such as selectionGrid, imageLoader, displayOptions, loadingHandler, loadedCount,
 * lastCount and faceOptions are not declared here and come from PhotoGalleryActivity. Most methods
 * mutate the static BookmarkStore.bookmarks list directly, so any screen sharing it sees these
 * changes at once.
 */
public class MetalFrameSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {

    public LinearLayout galleryListLayout;
    public LinearLayout loadingLayout;
    public RelativeLayout imageLayout;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;
    public RelativeLayout subPhoneLayout;
    /**
     * Three-column grid of date headers and photo cells, filled from displayItems by photoAdapter.
     */
    public RecyclerView recyclerView;
    public TextView titleView;
    /**
     * Created on the first refreshPhotoList call over displayItems; later calls only notify it.
     * displayItems is cleared and refilled in place and never reassigned, so the adapter keeps
     * showing the current list.
     */
    public BaseHeaderAdapter<ListItem<Integer>> photoAdapter;

    /**
     * Template read from the launching intent in onCreate; its imageFrames count sets selectCount,
     * and its size, backgrounds, frames and icons drive updatePreview.
     */
    public BookTemplate photoInfo;
    /**
     * Design read from the launching intent; its type feeds the minimum-size scaling and is
     * forwarded as SEL_SIZE, with the whole object as SEL_DESIGN, to the photo setting screen.
     */
    public BookResource designInfo;

    /**
     * Source codes double as indexes into BookmarkStore.sessions and as the page stored in each
     * bookmark; 0 is the device gallery. galleryRequestCode is the request code used when the zoom
     * viewer is opened.
     */
    public int kakaoSource = 1, googleSource = 2, facebookSource = 3, instagramSource = 4, galleryRequestCode = 10;
    /**
     * Request codes for the four login screens; onActivityResult maps each one back to its source
     * code and opens that source.
     */
    public int kakaoLoginRequestCode = 21, googleLoginRequestCode = 22,
            facebookLoginRequestCode = 23, instagramLoginRequestCode = 24;

    public static final int ZERO_VALUE = 0;
    /**
     * Flat adapter list: view type 1 items are date headers whose children hold the adapter
     * positions of their photos, and view type 2 items are photo cells whose value is an index
     * into PhotoCache.items or into the current session's entries.
     */
    public List<ListItem<Integer>> displayItems = new ArrayList<>();
    /**
     * Header whose photos AutoSelectTask walks; toggleItemSelection sets it together with
     * pendingCount before starting the task.
     */
    public ListItem<Integer> pendingGroup;

    /**
     * selectCount is the number of template frames and the size the bookmark list must reach;
     * sortOrder is the last menu choice, reused when an album is picked; albumIndex is the chosen
     * album id or -1 for all photos; itemCount bounds selectPhotosFrom.
     */
    public int selectCount, sortOrder = 0, albumIndex, itemCount;
    /**
     * 0 means the device gallery, 1 to 4 a session in BookmarkStore.sessions; it decides whether a
     * cell value indexes PhotoCache.items or the session entries.
     */
    public int sourceType = 0;
    public PhotoCache.PhotoAlbum selectedAlbum;
    /**
     * The menu has two entries, so it only yields sort orders 0 and 1; sortPhotoItems also has
     * branches for 2 and higher.
     */
    public String[] sortOptions = {"생성일 최신순", "생성일 오래된순"};
    /**
     * Positions of the photos in the current album or source, in display order; rebuilt on every
     * album or source switch and then sorted in place.
     */
    public ArrayList<Integer> visiblePhotoIndexes = new ArrayList<>();
    public RelativeLayout previewLayout, upDownButtonLayout;
    public boolean previewExpanded = true;
    /**
     * Parallel to selectionGrid: minSizes.get(x).get(y) is the recommended minimum width and
     * height in pixels for slot (x, y), computed in onCreate.
     */
    public ArrayList<ArrayList<ImageSize>> minSizes = new ArrayList<>();
    public ImageView previewImageView;
    public int currentPosition = 0;
    /**
     * Cleared by ImageApplyTask while a download runs, so photo taps are ignored until it
     * finishes.
     */
    public boolean itemClickEnabled = true;
    /**
     * True until loadGalleryList first auto-opens the all-photos row; after that a reload re-opens
     * the album matching albumIndex.
     */
    public boolean initialLoad = true;
    /**
     * True while the source menu covers the grid; the title and the phone button read it to decide
     * whether to open or close that menu.
     */
    public boolean sourceMenuOpen = false;
    public boolean suppressClick = false; // set by drag selection so that the following long click is ignored

    /**
     * Photos of pendingGroup still to check. AutoSelectTask reads the child at size minus
     * pendingCount, so children are visited from first to last as the counter falls to 0.
     */
    public int pendingCount = 0;
    /**
     * When true, photos below the slot minimum are still added, flagged, instead of being skipped
     * or prompting a dialog; it is switched off when a scan completes.
     */
    public boolean autoSelectMode = false;
    /**
     * Makes the first onResume do nothing, because onCreate has already started the load chain
     * through galleryHandler.
     */
    public boolean skipResume = true;

    /**
     * Walks the photos of pendingGroup off the UI thread and places each acceptable one into the
     * first free slot, stopping when the group runs out or every slot is filled. Outside
     * auto-select mode a photo must also reach its slot's minimum size or it is skipped; in
     * auto-select mode it is taken and flagged.
     */
    public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
        public PhotoCheckDialog progressDialog;

        @Override
        public Void doInBackground(Void... params) {
            // Nothing to add once the bookmark count equals selectCount.
            if (BookmarkStore.bookmarks.size() == selectCount) {
                return null;
            }

            int startIndex = ZERO_VALUE;

            while (pendingCount > 0) {
                // Example: with three children and pendingCount going 3, 2, 1, the positions read
                // are children 0, 1 and 2, each an index into the adapter data.
                int index = pendingGroup.children.get(pendingGroup.children.size() - pendingCount);
                ListItem<Integer> currentItem = photoAdapter.getData().get(index);
                // The cell's value is the index into PhotoCache.items for the gallery, or into the
                // session entries for an SNS source.
                int itemIndex = currentItem.value;
                BookmarkStore.Bookmark currentBookmark = new BookmarkStore.Bookmark();
                PhotoCache.PhotoItem paramItem = null;
                EntryList.ListEntry snsParam = null;
                // The page keeps equal ids from different sources apart, since lookups compare
                // both bookId and page.
                currentBookmark.page = sourceType;

                if (sourceType == 0) {
                    paramItem = PhotoCache.items.elementAt(itemIndex);
                    currentBookmark.bookId = paramItem.id;
                } else {
                    snsParam = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(itemIndex);
                    currentBookmark.bookId = snsParam.entryId;
                }

                // A negative result from BookmarkStore.indexOf is treated as not yet selected;
                // photos already bookmarked fall through to the decrement at the bottom.
                if (BookmarkStore.indexOf(BookmarkStore.bookmarks, currentBookmark) < 0) {
                    int min_width, min_height;
                    // A zero width or height is treated as not read yet, so dimensions and the
                    // EXIF date title are loaded on demand.
                    if (paramItem.width == 0 || paramItem.height == 0) {
                        paramItem.loadDimensions();
                        paramItem.title = PageRenderer.readExifDate(paramItem.path);
                    }
                    int width = paramItem.width;
                    int height = paramItem.height;
                    int orientation = AppUtils.getExifRotation(paramItem.path);
                    // An EXIF rotation of 90 or 270 swaps a landscape-stored size, so a 4000x3000
                    // file rotated by 90 is checked as 3000x4000.
                    if (90 == orientation || 270 == orientation) {	// 세로보기방향
                        if (paramItem.width > paramItem.height) {
                            width  = paramItem.height;
                            height = paramItem.width;
                        }
                    }
                    String ext;
                    long size;

                    // Only gallery items carry a real extension and byte size. SNS entries use
                    // their stored size, take the extension from imageUrl, start a background
                    // download into the share folder, and get a fixed size equal to the 30 MiB
                    // limit, so their size check always passes.
                    if (currentBookmark.page == 0) {
                        ext = paramItem.extension;
                        size = paramItem.size;
                    } else {
                        width  = snsParam.width;
                        height = snsParam.height;
                        ext  = snsParam.imageUrl;
                        String filePath = StoragePaths.snsSharePaths[currentBookmark.page] + snsParam.label;
                        new ImageApplyTask(snsParam.tag, PathUtil.withSuffix(filePath, "_.jpg")).execute();
                        size = 1024*1024*30;
                    }

                    // Negative dimensions replace the extension so the format check fails.
                    if (width < 0 || height < 0) {
                        ext = "UNKNOWN";
                    }

                    int x = 0, y = 0;
                    boolean canPlace = false;
                    // Scans row by row for the first free cell; if no cell is free, x and y stay
                    // at 0.
                    for (int i=0; i<selectionGrid.size(); i++) {
                        for (int j=0; j<selectionGrid.get(i).size(); j++) {
                            if (selectionGrid.get(i).get(j) == false) {
                                x = i;
                                y = j;
                                canPlace = true;
                                break;
                            }
                        }
                        if (canPlace) {
                            break;
                        }
                    }

                    // The photo is measured against this slot's minimum; for example, a 600x800
                    // minimum rejects a 500x700 photo outside auto-select mode.
                    min_width = minSizes.get(x).get(y).width;
                    min_height = minSizes.get(x).get(y).height;

                    // Accepted formats are jpg, jpeg, png, heic and heif in any letter case; each
                    // side must be at most 13000 pixels and the size at most 31,457,280 bytes (30
                    // MiB).
                    boolean isValid = ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
                            || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")));
                    boolean isValidStep2 = (width <= 13000 && height <= 13000);
                    boolean isValidStep3 = (size <= 1024 * 1024 * 30);

                    // In auto-select mode any photo passing the three limits is placed in the free
                    // slot, flagged when it falls short of the slot minimum; photos failing a
                    // limit are simply counted off.
                    if (autoSelectMode == true) {
                        // user checked the "AutoSelect" checkbox when PhotoCheckDialog was shown
                        if (isValid && isValidStep2 && isValidStep3) {
                            if (currentBookmark.page == 0) {
                                paramItem.selected = true;
                            }
                            if ((width < min_width) || (height < min_height)) {
                                currentBookmark.flagged = true;
                            }
                            currentBookmark.positionX = x;
                            currentBookmark.positionY = y;
                            BookmarkStore.bookmarks.add(currentBookmark);
                            selectionGrid.get(x).set(y, true);

                            pendingCount--;

                            if (BookmarkStore.bookmarks.size() == selectCount)
                                return null;
                        }
                        else {
                            pendingCount--;
                        }

                        // continue skips the shared decrement at the loop's end, since both
                        // branches above have already decremented.
                        continue;
                    }

                    // Outside auto-select mode the photo must also reach the slot minimum;
                    // anything else falls to the decrement below and is skipped without a prompt.
                    if (isValid && isValidStep2 && isValidStep3 && (width >= min_width) && (height >= min_height)) {
                        if (currentBookmark.page == 0)
                            paramItem.selected = true;
                        if ((width < min_width) || (height < min_height)) {
                            currentBookmark.flagged = true;
                        }
                        currentBookmark.positionX = x;
                        currentBookmark.positionY = y;
                        BookmarkStore.bookmarks.add(currentBookmark);
                        selectionGrid.get(x).set(y, true);
                        pendingCount--;
                        // Stops as soon as every slot is filled, possibly leaving pendingCount
                        // above zero; onPostExecute still finishes because the bookmark count
                        // matches.
                        if (BookmarkStore.bookmarks.size() == selectCount) {
                            return null;
                        }
                        continue;
                    }
                }
                // Reached for photos already selected and for photos rejected outside auto-select
                // mode.
                pendingCount--;

            }

            return null;
        }

        @Override
        public void onPreExecute() {
            // Shows the loading overlay for the duration of the scan; onPostExecute hides it.
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

            // The dialog starts with no photo attached; onPostExecute shows it only if cacheEntry
            // is set by then.
            progressDialog = new PhotoCheckDialog(MetalFrameSelectImageActivity.this);
            progressDialog.local = false;
            progressDialog.cacheEntry = null;
            // On confirmation the dialog's photo goes flagged into the first free slot, and the
            // dialog checkbox decides autoSelectMode; confirmed or not, one pending photo is
            // counted off and a new task resumes the walk.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PhotoCheckDialog classDialog = (PhotoCheckDialog) dialog;
                    if (classDialog.confirmed) {
                        // compute position of current photo in grid
                        int x = 0, y = 0;
                        boolean canPlace = false;
                        for (int i=0; i<selectionGrid.size(); i++) {
                            for (int j=0; j<selectionGrid.get(i).size(); j++) {
                                if (selectionGrid.get(i).get(j) == false) {
                                    x = i;
                                    y = j;
                                    canPlace = true;
                                    break;
                                }
                            }
                            if (canPlace) {
                                break;
                            }
                        }

                        PhotoCache.PhotoItem paramItem = classDialog.cacheEntry;
                        paramItem.selected = true;
                        BookmarkStore.Bookmark currentBookmark = new BookmarkStore.Bookmark();
                        currentBookmark.page = sourceType;
                        currentBookmark.bookId = paramItem.id;
                        currentBookmark.flagged = true;
                        currentBookmark.positionX = x;
                        currentBookmark.positionY = y;
                        BookmarkStore.bookmarks.add(currentBookmark);
                        selectionGrid.get(x).set(y, true);

                        if (classDialog.checked) {
                            autoSelectMode = true;
                        } else {
                            autoSelectMode = false;
                        }
                    }
                    pendingCount--;
                    AutoSelectTask task = new AutoSelectTask();
                    task.execute();
                }
            });
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the scan: hides the overlay and drops any pending
            // loading message.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            if (progressDialog.cacheEntry != null)
                progressDialog.show();

            // Once the group is exhausted or every slot is filled, auto-select ends and the
            // header's checked state, the grid, the selection strip and, for multi-frame
            // templates, the preview are refreshed. The header is reached through the groupIndex
            // of its first photo cell.
            if (pendingCount == 0 || BookmarkStore.bookmarks.size() == selectCount) {
                autoSelectMode = false;
                int index = pendingGroup.children.get(0);
                ListItem<Integer> currentItem = displayItems.get(index);
                updateGroupChecked(currentItem.groupIndex);
                refreshPhotoList();
                updateSelectionInfo();
                if (previewExpanded && selectCount > 1) {
                    updatePreview();
                }
            }

        }
    }

    /*
      Photo Load
     */
    public final Handler layoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // wait for the completion of layout setting
            if (imageLayout.getWidth() <= 0) {
                // Re-posts itself every 50 ms until imageLayout has been measured with a positive
                // width; only then are photos and albums loaded and the loading overlay hidden.
                layoutHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                // Same order as in onResume: photos first, then the album list built from
                // PhotoCache.
                loadNewPhotos();
                loadGalleryList();

                // 사진정보 표시
                loadingHandler.removeMessages(0);
                loadingLayout.setVisibility(View.GONE);
                updateSelectionInfo();
            }

            return true;
        }
    });

    /**
     * First link of the load chain started in onCreate: it polls every 50 ms while loadedCount
     * differs from lastCount and hands over to layoutHandler once they match.
     */
    public final Handler galleryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(loadedCount != lastCount){
                // 지정한 시간이 지나면 검사
                galleryHandler.sendEmptyMessageDelayed(0, 50);
            }else{
                layoutHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    public MetalFrameSelectImageActivity() {
        new Vector<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_gallery);

        // template and design passed in from the design screen
        photoInfo = (BookTemplate) getIntent().getSerializableExtra("PhotoInfo");
        // Both extras must be present, because photoInfo is read on the next line and designInfo
        // inside the loop.
        designInfo = (BookResource) getIntent().getSerializableExtra("DesignInfo");

        // initialize selection grid with empty values
        selectCount = photoInfo.imageFrames.size();
        // Builds one row of selectCount free slots and, for each frame, a minimum size from
        // computeScaledWidth and computeScaledHeight, called with the fixed argument 150, the
        // template size, the design type and that frame's width or height.
        ArrayList<Boolean> select = new ArrayList<>();
        ArrayList<ImageSize> sizes = new ArrayList<>();
        for (int i=0; i<selectCount; i++) {
            select.add(false);
            String productId = designInfo.type;
            int width = PageRenderer.computeScaledWidth(150,photoInfo.width, photoInfo.height, productId, photoInfo.imageFrames.get(i).width, productId);
            int height = PageRenderer.computeScaledHeight(150,photoInfo.width, photoInfo.height, productId, photoInfo.imageFrames.get(i).height, productId);
            ImageSize size = new ImageSize();
            size.width = width;
            size.height = height;
            sizes.add(size);
        }
        // Exactly one row is added here, so slot positions start as (0, i) with i from 0 to
        // selectCount minus 1; several methods address row 0 directly.
        selectionGrid.add(select);
        minSizes.add(sizes);

        titleView = findViewById(R.id.txtDetailTitle);
        titleView.setOnClickListener(this);
        // The page titles and page arrows of the shared gallery layout are not used on this
        // screen.
        findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);
        galleryListLayout = findViewById(R.id.layoutList);
        loadingLayout = findViewById(R.id.layoutLoading);
        RelativeLayout loadingNewLayout = findViewById(R.id.layoutNewLoading);
        snsBottomLayout = findViewById(R.id.layoutSNSBottom);
        bottomLayout = findViewById(R.id.layoutBottom);
        LinearLayout selPhotoList = findViewById(R.id.selPhotoList);
        ScrollView galleryListView = findViewById(R.id.GalleryList);
        GridView imageGridView = findViewById(R.id.ImageGrid);
        subPhoneLayout = findViewById(R.id.layoutSubPhone);
        recyclerView = findViewById(R.id.recyclerView);

        imageLayout = findViewById(R.id.layoutImage);
        imageLayout.setVisibility(View.GONE);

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

        previewLayout = findViewById(R.id.layoutPreview);
        previewLayout.setVisibility(View.GONE);

        upDownButtonLayout = findViewById(R.id.btnUpDownPreview);
        upDownButtonLayout.setVisibility(View.GONE);
        upDownButtonLayout.setOnClickListener(this);

        // Multi-frame templates replace the gallery panels with the rendered template preview in
        // imgView.
        if (selectCount > 1) {
            findViewById(R.id.gallery).setVisibility(View.GONE);
            findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
            findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
            previewImageView = findViewById(R.id.imgView);
            previewImageView.setVisibility(View.VISIBLE);
        }

        // The first call creates photoAdapter over the still-empty displayItems and installs the
        // touch, drag and divider listeners.
        refreshPhotoList();
        updateSelectionInfo();
        if (selectCount > 1)
        {
            updatePreview();
        }

        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);

        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);

        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        // Starts the load chain: galleryHandler waits for the load counters to match, then
        // layoutHandler waits for a measured layout.
        galleryHandler.sendEmptyMessageDelayed(0, 50);

        int instaId = instagramSource;
        try {
            Vector<EntryList.ListEntry> entries = BookmarkStore.sessions.elementAt(instaId).entries;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes reload photos, and the album list only when loadNewPhotos returns true.
        if (!skipResume) {
            boolean isPermitted = loadNewPhotos();
            if (isPermitted)
                loadGalleryList();
        } else {
            skipResume = false;
        }
    }

    /**
     * Rebuilds the album list: row 0 is the all-photos entry tagged -1, rows 1 to n are
     * PhotoCache.albums tagged with their albumId. Tapping a row filters visiblePhotoIndexes to
     * that album and re-sorts. On the first run, or with no album chosen, row 0 is clicked
     * automatically; otherwise the row whose id equals albumIndex is, so the current album
     * survives a reload.
     */
    public final void loadGalleryList() {
        galleryListLayout.removeAllViews();
        int albumCount = PhotoCache.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);

        // One row more than the album count because of the leading all-photos row.
        for (int i = 0; i < albumCount + 1; i++) {
            View view = inflater.inflate(R.layout.selgallery_item, null);

            int uniqueId;
            if (i == 0) {
                ((TextView) view.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                String suffix = "장";
                TextView txtCount = view.findViewById(R.id.txtTotalCount);
                CountTextFormatter.setCount(PhotoCache.items, new StringBuilder(), suffix, txtCount);

                // The all-photos thumbnail uses the first photo of the first album.
                if (PhotoCache.albums.size() > 0) {
                    PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(0);

                    // Thumbnail failures, including OutOfMemoryError, leave the row without an
                    // image instead of aborting the list.
                    try {
                        String path = "file://" + PhotoCache.findItem(album.firstItemId).path;
                        ImageView imgPhoto = view.findViewById(R.id.imgGalleryPhoto);
                        imageLoader.displayImage(path, imgPhoto, displayOptions, null);
                    } catch (Exception e) {
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                // -1 marks the all-photos row; the click handler treats any negative tag as no
                // album filter.
                uniqueId = -1;
            } else {
                PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(i - 1);

                uniqueId = album.albumId;

                ((TextView) view.findViewById(R.id.txtGalleryName)).setText(album.bucketName);
                String suffix = "장";
                TextView txtCount = view.findViewById(R.id.txtTotalCount);
                TextFormatter.setText(new StringBuilder(), album.itemCount, suffix, txtCount);

                try {
                    String path = "file://" + PhotoCache.findItem(album.firstItemId).path;
                    ImageView imgPhoto = view.findViewById(R.id.imgGalleryPhoto);
                    imageLoader.displayImage(path, imgPhoto, displayOptions, null);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            // The tag carries the album id to the click handler, which reads it back with getTag.
            view.setTag(uniqueId);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    albumIndex = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);

                    // An id with no album found makes the click return before the list is changed.
                    if (albumIndex >= 0) {
                        selectedAlbum = PhotoCache.findAlbum(albumIndex);
                        if (selectedAlbum == null)
                            return;
                        titleView.setText(selectedAlbum.bucketName);
                    } else {
                        titleView.setText("모든 사진");
                    }

                    // Example: with albumIndex 7, only positions of items whose albumId is 7 are
                    // kept; with -1 every item position is kept.
                    visiblePhotoIndexes.clear();
                    int total = PhotoCache.items.size();
                    for (int i = 0; i < total; i++) {
                        PhotoCache.PhotoItem item = PhotoCache.items.elementAt(i);
                        if (albumIndex < 0 || item.albumId == albumIndex) {
                            visiblePhotoIndexes.add(i);
                        }
                    }

                    // Picking an album always switches back to the gallery source and closes the
                    // source menu.
                    sourceMenuOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortPhotoItems(sortOrder);
                }
            });

            // The thumbnail returned by tagAndFindView gets a handler identical to the row's,
            // reading the album id from that view's own tag.
            MiscUtils.tagAndFindView(uniqueId, view.findViewById(R.id.imgGalleryPhoto), view, R.id.imgGalleryPhoto)
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    albumIndex = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);

                    if (albumIndex >= 0) {
                        selectedAlbum = PhotoCache.findAlbum(albumIndex);
                        if (selectedAlbum == null)
                            return;
                        titleView.setText(selectedAlbum.bucketName);
                    } else {
                        titleView.setText("모든 사진");
                    }

                    visiblePhotoIndexes.clear();
                    int total = PhotoCache.items.size();
                    for (int i = 0; i < total; i++) {
                        PhotoCache.PhotoItem item = PhotoCache.items.elementAt(i);
                        if (albumIndex < 0 || item.albumId == albumIndex) {
                            visiblePhotoIndexes.add(i);
                        }
                    }

                    sourceMenuOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    sortPhotoItems(sortOrder);
                }
            });
            // initialLoad is cleared here, so later reloads fall to the branch that re-clicks the
            // current album.
            if ((initialLoad == true || albumIndex < 0) && i == 0) {
                view.callOnClick();
                // only on the first run (or when no album is chosen) show all images by default
                initialLoad = false;
            } else if (uniqueId == albumIndex) {
                view.callOnClick();
            }

            // The last row drops its splitter line.
            if (i == albumCount) {
                view.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }

            galleryListLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Sorts visiblePhotoIndexes and rebuilds displayItems. Gallery photos sort by dateTaken (0
     * newest first, 1 oldest first) or by date (2 descending, any other value ascending), and a
     * header is inserted whenever the date string changes; SNS sources get plain cells without
     * headers. It then refreshes the grid and shows the preview or the bottom bar according to
     * previewExpanded.
     */
    public final void sortPhotoItems(int sortOrder) {
        this.displayItems.clear();
        if (sourceType == 0) {
            if (sortOrder == 0) {
                // Descending order compares p2 against p1; the ascending branches use p1 against
                // p2.
                Collections.sort(this.visiblePhotoIndexes, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer p1 = (Integer) o1;
                        Integer p2 = (Integer) o2;
                        return PhotoCache.items.elementAt(p2).dateTaken.compareTo(PhotoCache.items.elementAt(p1).dateTaken);
                    }
                });
            } else if (sortOrder == 1) {
                Collections.sort(this.visiblePhotoIndexes, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer p1 = (Integer) o1;
                        Integer p2 = (Integer) o2;
                        return PhotoCache.items.elementAt(p1).dateTaken.compareTo(PhotoCache.items.elementAt(p2).dateTaken);
                    }
                });
            } else if (sortOrder == 2) {
                Collections.sort(this.visiblePhotoIndexes, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer p1 = (Integer) o1;
                        Integer p2 = (Integer) o2;
                        return PhotoCache.items.elementAt(p2).date.compareTo(PhotoCache.items.elementAt(p1).date);
                    }
                });
            } else {
                Collections.sort(this.visiblePhotoIndexes, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer p1 = (Integer) o1;
                        Integer p2 = (Integer) o2;
                        return PhotoCache.items.elementAt(p1).date.compareTo(PhotoCache.items.elementAt(p2).date);
                    }
                });
            }
            // The sentinel start value makes the first visible photo open a header; lastYear 0
            // makes the first header show its year.
            String date = "-1";
            int groupPosition = -1;
            int lastYear = 0;
            String splittedDate = "";
            ListItem<Integer> currentGroup = null;

            for (int i = 0; i < this.visiblePhotoIndexes.size(); i++) {
                // Photos whose checked flag is explicitly false are left out; a null flag keeps
                // the photo.
                Boolean is_checked = PhotoCache.items.elementAt(this.visiblePhotoIndexes.get(i)).checked;
                if (is_checked != null && !is_checked) {
                    continue;
                }
                String current_date = PhotoCache.items.elementAt(this.visiblePhotoIndexes.get(i)).date;
                if (!date.equals(current_date)) {
                    date = current_date;

                    // Default title for empty dates and for the 1970.1.1 epoch value.
                    splittedDate = "촬영일 없음";

                    if (!date.equals("") && !date.equals("1970.1.1")) {
                        // Dates are split on dots, falling back to dashes when dots give fewer
                        // than three parts; the first three parts are read as year, month and day,
                        // and a non-numeric part makes Integer.valueOf throw a
                        // NumberFormatException.
                        String dates[] = date.split("\\.");
                        if (dates.length < 3) {
                            dates = date.split("-");
                        }

                        if (dates.length >= 3) {
                            int year = Integer.valueOf(dates[0]);
                            int month = Integer.valueOf(dates[1]);
                            int day = Integer.valueOf(dates[2]);

                            String strDayOfWeek = WeekdaysAndRows.appendWeekday(year, month, day, new StringBuilder(), "요일");

                            String titleDate;
                            // The year is printed only when it differs from the previous header's,
                            // so consecutive headers within one year show month, day and weekday
                            // only.
                            if (lastYear == year) {
                                titleDate = String.format("%d월 %d일 %s", month, day, strDayOfWeek);
                            } else {
                                titleDate = String.format("%d년 %d월 %d일 %s", year, month, day, strDayOfWeek);
                            }
                            lastYear = year;

                            splittedDate = titleDate;
                        }
                    }

                    // Today and yesterday override the formatted title; both are compared against
                    // date strings from PageRenderer.
                    if (date.equals(PageRenderer.getCurrentDate())) {
                        splittedDate = "오늘";
                    } else if (date.equals(PageRenderer.getYesterdayDate())) {
                        splittedDate = "어제";
                    }

                    // Before a new header opens, the previous header's checked state is recomputed
                    // from its now complete children.
                    if (groupPosition != -1) {
                        updateGroupChecked(groupPosition);
                    }

                    // Headers are view type 1 with value 0; groupPosition remembers their adapter
                    // position so the following cells can point back to them.
                    currentGroup = new ListItem<>(0, 1, splittedDate);
                    this.displayItems.add(currentGroup);
                    groupPosition = this.displayItems.size() - 1;
                }
                // Photo cells are view type 2 carrying the item index, the header title and the
                // header's adapter position.
                this.displayItems.add(new ListItem<>(this.visiblePhotoIndexes.get(i), 2, splittedDate, groupPosition));
                // The photo's orientation field receives this cell's position in displayItems.
                PhotoCache.items.elementAt(this.visiblePhotoIndexes.get(i)).orientation = this.displayItems.size() - 1;
                if (splittedDate != null) {
                    BundleUtils.addLastIndex(this.displayItems, 1, currentGroup.children);
                }
            }

        } else {
            // SNS cells keep the visiblePhotoIndexes order and carry an empty title and no header.
            for (int i = 0; i < this.visiblePhotoIndexes.size(); i++) {
                this.displayItems.add(new ListItem<>(this.visiblePhotoIndexes.get(i), 2, ""));
            }
        }

        refreshPhotoList();
        // Expanded: the preview shows, the bottom bar hides and the toggle shows the up arrow.
        // Collapsed: the bottom bar and selection info come back and the toggle shows the down
        // arrow.
        if (previewExpanded) {
            previewLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            upDownButtonLayout.setBackgroundResource(R.drawable.btn_up);
            upDownButtonLayout.setVisibility(View.VISIBLE);
        } else {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            upDownButtonLayout.setBackgroundResource(R.drawable.btn_down);
            upDownButtonLayout.setVisibility(View.VISIBLE);
            updateSelectionInfo();
        }

        // A single-frame template hides the preview, bottom bar and toggle whatever
        // previewExpanded says.
        if (selectCount == 1) {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            upDownButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates photoAdapter with its click, long-click and drag handling on first use, and
     * afterwards only notifies it that displayItems changed. The scroll listener at the end sits
     * outside that branch and is added on each call.
     */
    public final void refreshPhotoList() {
        if (this.photoAdapter == null) {
            this.photoAdapter = new BaseHeaderAdapter(this.displayItems) {
                @Override
                public void setup() {
                    // Type codes 1 and 2 match the viewType values sortPhotoItems gives headers
                    // and cells.
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }

                @Override
                public void convert(BaseViewHolder helper, Object item) {
                    ListItem listItem = (ListItem) item;
                    int position = helper.getItemViewType();
                    String path;
                    Long id = 0l;
                    switch (position) {
                        case 1:
                            // Headers show a check-all circle reflecting the group's checked
                            // state, hidden when the template needs just one photo.
                            if (selectCount == 1) {
                                View checkAll = helper.getView(R.id.imgAll);
                                checkAll.setVisibility(View.GONE);
                            } else {
                                helper.setImageResource(R.id.imgAll, listItem.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
                            }
                            helper.setText(R.id.txt_header, listItem.title);
                            break;
                        case 2:
                            int index = (Integer) listItem.value;
                            // Gallery cells load from a file URI built from the item path; SNS
                            // cells load from the entry tag.
                            if (sourceType == 0) {
                                PhotoCache.PhotoItem item1 = PhotoCache.items.elementAt(index);
                                path = android.support.v4.media.TextAndTotals.newBuilder("file://").append(item1.path).toString();
                                id = item1.id;
                            } else {
                                EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(index);
                                path = entry.tag;
                                id = entry.entryId;
                            }

                            int selectedIndex = -1;

                            // A cell counts as selected when a bookmark has the same id and the
                            // current source as page; selected cells show the close and fill
                            // overlays.
                            for (int i=0; i<BookmarkStore.bookmarks.size(); i++) {
                                if (BookmarkStore.bookmarks.get(i).bookId.equals(id) && BookmarkStore.bookmarks.get(i).page == sourceType) {
                                    selectedIndex = i;
                                    break;
                                }
                            }

                            if (selectedIndex >= 0) {
                                helper.setVisible(R.id.iv_close, true);
                                helper.setVisible(R.id.iv_fill, true);
                            } else {
                                helper.setVisible(R.id.iv_close, false);
                                helper.setVisible(R.id.iv_fill, false);
                            }

                            imageLoader.displayImage(path, (ImageView) helper.getView(R.id.iv_animal), displayOptions, null);
                            break;

                    }
                }
            };

            // Three columns, vertical, not reversed.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));

            recyclerView.addOnItemTouchListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                    super.onItemClick(adapter, view, position);
                    // Header taps toggle the whole date group (except for single-frame templates);
                    // photo taps select or deselect one photo.
                    int paramInt = MetalFrameSelectImageActivity.this.photoAdapter.getItemViewType(position);
                    switch (paramInt) {
                        case 1:
                            if (selectCount != 1) {
                                toggleItemSelection(MetalFrameSelectImageActivity.this, position);
                            }
                            break;
                        case 2:
                            int index = MetalFrameSelectImageActivity.this.photoAdapter.getData().get(position).value;
                            MetalFrameSelectImageActivity currentInstance = MetalFrameSelectImageActivity.this;
                            // Taps are ignored while an ImageApplyTask download runs.
                            if (!currentInstance.itemClickEnabled) break;
                            EntryList.ListEntry entryParam = null;
                            PhotoCache.PhotoItem paramItem = null;

                            final BookmarkStore.Bookmark bookMark = new BookmarkStore.Bookmark();
                            bookMark.page = sourceType;

                            if (sourceType == 0) {
                                paramItem = PhotoCache.items.elementAt(index);
                                bookMark.bookId = paramItem.id;
                            } else {
                                entryParam = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(index);
                                bookMark.bookId = entryParam.entryId;
                            }

                            // item has not been selected yet, get details and show photo check dialog
                            int selIndex = BookmarkStore.indexOf(BookmarkStore.bookmarks, bookMark);

                            // Not yet selected: refuse when every slot is full; otherwise check
                            // the photo and either add it or explain the problem in a
                            // PhotoCheckDialog.
                            if (selIndex < 0) {
                                if (BookmarkStore.bookmarks.size() == selectCount) {
                                    showMessage(selectCount + "장의 사진을 선택해 주십시오.");
                                    return;
                                }
                                int min_width, min_height, width, height;
                                int orientation;
                                String ext;
                                long size;
                                String filePath;

                                if (bookMark.page == 0) {
                                    if (paramItem.width == 0 || paramItem.height == 0) {
                                        paramItem.loadDimensions();
                                        paramItem.title = PageRenderer.readExifDate(paramItem.path);
                                    }
                                    width  = paramItem.width;
                                    height = paramItem.height;
                                    orientation = AppUtils.getExifRotation(paramItem.path);
                                    if (90 == orientation || 270 == orientation) {	// 세로보기방향
                                        if (paramItem.width > paramItem.height) {
                                            width  = paramItem.height;
                                            height = paramItem.width;
                                        }
                                    }
                                    ext = paramItem.extension;
                                    filePath = paramItem.path;
                                    size = paramItem.size;
                                } else {
                                    // SNS photos use the entry's stored size and its description
                                    // as the path shown in the dialog, and their image is fetched
                                    // in the background into the share folder under the entry
                                    // label with the _.jpg suffix.
                                    width  = entryParam.width;
                                    height = entryParam.height;
                                    ext  = entryParam.imageUrl;
                                    String sharePath = StoragePaths.snsSharePaths[bookMark.page] + entryParam.label;
                                    filePath = entryParam.description;
                                    ImageApplyTask task = new ImageApplyTask(entryParam.tag, PathUtil.withSuffix(sharePath, "_.jpg"));
                                    task.execute();
                                    size = 1024*1024*30;
                                }

                                // for invalid ext
                                if(width < 0 || height < 0)
                                    ext = "UNKNOWN";
                                // First free slot, row by row; it is reserved in gridX and gridY
                                // so the dialog listener can still use it later.
                                int x = 0, y = 0;
                                boolean canPlace = false;
                                for (int i=0; i<selectionGrid.size(); i++) {
                                    for (int j=0; j<selectionGrid.get(i).size(); j++) {
                                        if (selectionGrid.get(i).get(j) == false) {
                                            x = i;
                                            y = j;
                                            canPlace = true;
                                            break;
                                        }
                                    }
                                    if (canPlace) {
                                        break;
                                    }
                                }
                                final int gridX = x;
                                final int gridY = y;

                                min_width = minSizes.get(gridX).get(gridY).width;
                                min_height = minSizes.get(gridX).get(gridY).height;

                                // The dialog gets the slot's recommended size and the photo's
                                // actual size, with local set for SNS photos.
                                PhotoCheckDialog dialog = new PhotoCheckDialog(MetalFrameSelectImageActivity.this);
                                dialog.okVisible = false;
                                if (bookMark.page == 0) {
                                    dialog.local = false;
                                } else {
                                    dialog.local = true;
                                }

                                dialog.recommendWidth = min_width;
                                dialog.recommendHeight = min_height;
                                dialog.photoWidth = width;
                                dialog.photoHeight = height;

                                final PhotoCache.PhotoItem photoItem = paramItem;

                                // If the user confirms a warned photo anyway, it goes flagged into
                                // the reserved slot; with a single-frame template that first
                                // selection moves straight on to photo settings.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dlg) {
                                        PhotoCheckDialog dialog = (PhotoCheckDialog) dlg;
                                        if (dialog.confirmed) {
                                            if (bookMark.page == 0)
                                                photoItem.selected = true;
                                            bookMark.positionX = gridX;
                                            bookMark.positionY = gridY;
                                            bookMark.flagged = true;
                                            BookmarkStore.bookmarks.add(bookMark);

                                            selectionGrid.get(gridX).set(gridY, true);
                                            if ((selectCount == 1) && (BookmarkStore.bookmarks.size() == 1)) {
                                                goToPhotoSettings();
                                                return;
                                            }
                                            MetalFrameSelectImageActivity.this.updateGroupChecked(displayItems.get(position).groupIndex);
                                            refreshPhotoList();
                                            if(previewExpanded) {
                                                if(selectCount > 1)
                                                    updatePreview();
                                            } else
                                                updateSelectionInfo();
                                        }
                                    }
                                });

                                // Checks run in order format, maximum side, byte size, slot
                                // minimum; the first failure sets the dialog's reason code (PNG,
                                // HIGH, SIZE or LOW), hides its checkbox, shows it and returns
                                // without selecting.
                                if (!(ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
                                        || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))) {
                                    dialog.photoPaths.add(filePath);
                                    dialog.photoTypes.add("PNG");
                                    dialog.hideCheckBox = true;
                                    dialog.show();
                                    return;
                                } else {
                                    if (width > 13000 || height > 13000) {
                                        dialog.photoPaths.add(filePath);
                                        dialog.photoTypes.add("HIGH");
                                        dialog.hideCheckBox = true;
                                        dialog.show();
                                        return;
                                    }

                                    if (size > 1024 * 1024 * 30) {
                                        dialog.photoPaths.add(filePath);
                                        dialog.photoTypes.add("SIZE");
                                        dialog.hideCheckBox = true;
                                        dialog.show();
                                        return;
                                    }

                                    // Example: a 500x700 photo for a slot needing 600x800 fails
                                    // here with LOW.
                                    if ((width < min_width) || (height < min_height)) {
                                        dialog.photoPaths.add(filePath);
                                        dialog.photoTypes.add("LOW");
                                        dialog.hideCheckBox = true;
                                        dialog.show();
                                        return;
                                    }
                                }

                                if (bookMark.page == 0)
                                    paramItem.selected = true;

                                bookMark.positionX = gridX;
                                bookMark.positionY = gridY;
                                // Photos passing every check are added unflagged; flagged is kept
                                // for photos taken despite a warning.
                                bookMark.flagged = false;
                                BookmarkStore.bookmarks.add(bookMark);
                                selectionGrid.get(gridX).set(gridY, true);

                            } else {
                                // if the user is clicking the photo that has been already selected
                                BookmarkStore.Bookmark selectedBookmark = BookmarkStore.bookmarks.get(selIndex);
                                // Tapping a selected photo passes its bookmark to
                                // BookmarkStore.remove and frees the slot recorded in it.
                                if (selectedBookmark.page == 0) {
                                    paramItem.selected = false;
                                }

                                BookmarkStore.remove(BookmarkStore.bookmarks, selectedBookmark);
                                selectionGrid.get(selectedBookmark.positionX).set(selectedBookmark.positionY, false);
                            }

                            // With a single frame, reaching one bookmark ends the screen by going
                            // to photo settings; otherwise the header, grid and preview or strip
                            // are refreshed.
                            if ((selectCount == 1) && (BookmarkStore.bookmarks.size() == 1)) {
                                goToPhotoSettings();
                            } else {
                                // The tapped cell's groupIndex locates its header so its checked
                                // state can be recomputed.
                                updateGroupChecked(displayItems.get(position).groupIndex);
                                refreshPhotoList();
                                if(previewExpanded) {
                                    if(selectCount > 1)
                                        updatePreview();
                                } else
                                    updateSelectionInfo();
                            }

                            break;
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    // A long press on a photo opens the zoom viewer with the visible list, the
                    // current slots and the minimum sizes; its result replaces selectionGrid in
                    // onActivityResult.
                    super.onItemLongClick(adapter, view, position);
                    int paramInt = MetalFrameSelectImageActivity.this.photoAdapter.getItemViewType(position);
                    switch (paramInt) {
                        case 2:
                            // The first long press after a drag only clears suppressClick and
                            // opens nothing.
                            if (suppressClick) {
                                suppressClick = false;
                                break;
                            }
                            int index = MetalFrameSelectImageActivity.this.photoAdapter.getData().get(position).value;
                            PhotoCache.PhotoItem item = null;
                            long id = 0L;
                            if (sourceType == 0) {
                                item = PhotoCache.items.elementAt(index);
                                id = item.id;
                                if (item.width == 0 || item.height == 0) {
                                    item.loadDimensions();
                                    item.title = PageRenderer.readExifDate(item.path);
                                }
                            }
                            Intent galleryIntent = new Intent(MetalFrameSelectImageActivity.this, ImageZoomViewerActivity.class);
                            galleryIntent.putExtra("FromSNS", sourceType);
                            galleryIntent.putExtra("IMG_COUNT", selectCount);
                            galleryIntent.putExtra("ImageList", MetalFrameSelectImageActivity.this.visiblePhotoIndexes);
                            galleryIntent.putExtra("SelectStatus", MetalFrameSelectImageActivity.this.selectionGrid);
                            galleryIntent.putExtra("MinWidHet", MetalFrameSelectImageActivity.this.minSizes);
                            galleryIntent.putExtra("Sel", index);
                            galleryIntent.putExtra("ALLOW_EXCEPTION", false);
                            MetalFrameSelectImageActivity.this.startActivityForResult(galleryIntent, galleryRequestCode);

                            break;
                    }
                }
            });

            // At the end of a drag, target position t is passed to toggleItemSelection as a header
            // position, and suppressClick is set so the following long press is ignored.
            ItemDragListener listener = new ItemDragListener() {

                @Override
                public void onDragStarted(View view, int p, int t) {

                }

                @Override
                public void onDragEnded(View view, int p, int t) {
                    if (selectCount != 1) {
                        suppressClick = true;
                        toggleItemSelection(MetalFrameSelectImageActivity.this, t);
                    }
                }
            };
            // The divider decoration also carries the drag listener, so drag events reach it
            // through the decoration.
            DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(1);
            dividerBuilder.drawableRes = R.drawable.divider;
            dividerBuilder.showLast = false;
            dividerBuilder.dragListener = listener;
            recyclerView.addItemDecoration(dividerBuilder.build());

            this.recyclerView.setAdapter(this.photoAdapter);
        } else {
            this.photoAdapter.notifyDataSetChanged();
        }

        // When the list cannot scroll further down on the Instagram source with more than 23
        // items, the limit becomes the visible count plus 100 and a new load starts unless one is
        // running; e.g. 96 visible items raise it to 196.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView paramRecyclerView, int paramInt) {
                // load more Instagram photos when the list reaches its bottom
                if (!paramRecyclerView.canScrollVertically(1)) {
                    if(sourceType == instagramSource && visiblePhotoIndexes.size() > 23){
                        SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                        instagramSession = prefs.getString("account_instagram_session", "");
                        instagramLimit = visiblePhotoIndexes.size() + 100;
                        if(!instagramLoading)
                            new InstagramLoadTask().execute();
                    }
                }
            }
        });
    }

    /**
     * Marks a header checked only if every child photo has a bookmark with the same id on the
     * current source. The loop stops at the first child without one, so with children A, B, C and
     * B unselected, j stops at 1 and the header is unchecked; a header with no children ends
     * checked.
     */
    public final void updateGroupChecked(int paramInt){
        ListItem<Integer> localListItem = this.displayItems.get(paramInt);
        int j;
        for (j = 0; j < localListItem.children.size(); j++) {
            int itemIndex = this.displayItems.get(localListItem.children.get(j)).value;
            Long localObject = sourceType == 0 ? PhotoCache.items.elementAt(itemIndex).id
                    : BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(itemIndex).entryId;

            int k = -1;
            for (int l = 0; l < BookmarkStore.bookmarks.size(); l++) {
                if (BookmarkStore.bookmarks.get(l).bookId.equals(localObject) && BookmarkStore.bookmarks.get(l).page == sourceType) {
                    k = l;
                    break;
                }
            }

            if (k < 0) {
                break;
            }
        }
        localListItem.checked = j == localListItem.children.size();
    }

    /**
     * Returns the displayItems position of the photo cell showing visiblePhotoIndexes at paramInt,
     * or 0 when no cell matches.
     */
    public final int findGroupPosition(int paramInt)
    {
        int j = 0;
        for (int i = 0; i < this.displayItems.size(); i++)
        {
            if ((this.displayItems.get(i).viewType == 2) && (this.visiblePhotoIndexes.get(paramInt) == this.displayItems.get(i).value)) {
                j = i;
                break;
            }
        }
        return j;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than RESULT_OK, including a cancelled login, leaves the screen
        // unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The zoom viewer's result either completes a single-frame selection or replaces
        // selectionGrid with the viewer's returned copy and refreshes the views.
        if (requestCode == galleryRequestCode) {
            if ((selectCount == 1) && (BookmarkStore.bookmarks.size() == 1)) {
                goToPhotoSettings();
            } else {
                // The returned extra must be the same nested-list shape that was sent as
                // SelectStatus.
                selectionGrid = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
                refreshPhotoList();
                if(previewExpanded) {
                    if(selectCount > 1)
                        updatePreview();
                } else
                    updateSelectionInfo();
            }
        } else if (requestCode == kakaoLoginRequestCode) {
            // A login result switches to that source, lists all of its entries and sorts them; the
            // four branches differ only in source code and title.
            sourceType = kakaoSource;
            titleView.setText("카카오스토리");
            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);

            visiblePhotoIndexes.clear();
            // The loop has no body; all work happens in the update expression, which receives the
            // current index and visiblePhotoIndexes.
            for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visiblePhotoIndexes, i, 1)) {
            }

            // Sort order 0 builds plain cells here, because only the gallery branch of
            // sortPhotoItems sorts and adds headers.
            sortPhotoItems(0);
        } else if (requestCode == googleLoginRequestCode) {
            sourceType = googleSource;
            titleView.setText("구글드라이브");
            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);

            visiblePhotoIndexes.clear();
            for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visiblePhotoIndexes, i, 1)) {
            }

            sortPhotoItems(0);
        } else if (requestCode == facebookLoginRequestCode) {
            sourceType = facebookSource;
            titleView.setText("페이스북");
            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);

            visiblePhotoIndexes.clear();
            for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visiblePhotoIndexes, i, 1)) {
            }

            sortPhotoItems(0);
        } else if (requestCode == instagramLoginRequestCode) {
            sourceType = instagramSource;
            titleView.setText("인스타그램");
            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);

            visiblePhotoIndexes.clear();
            for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visiblePhotoIndexes, i, 1)) {
            }

            sortPhotoItems(0);
        }
    }

    @Override
    public void onBackPressed() {

        // Asks for confirmation; on yes, returns to the design selection screen and clears the
        // shared bookmarks so the next visit starts empty.
        Dialog dialog = new LabeledConfirmDialog(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LabeledConfirmDialog classDialog = (LabeledConfirmDialog) dialog;
                if (classDialog.confirmed) {
                    Intent intent = new Intent(MetalFrameSelectImageActivity.this, MetalFrameDesignSelectActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }

    /**
     * Queues SNS photos whose local file is missing, reorders BookmarkStore.bookmarks by slot,
     * then either downloads the missing files through KakaoImportTask, which opens the setting
     * screen when it finishes, or opens it straight away.
     */
    public void goToPhotoSettings()
    {
        ArrayList<String> imageDownloadUrl = new ArrayList<>();
        ArrayList<String> downloadedPath = new ArrayList<>();

        // Check whether all selected images are existing, if there is no photo, download the photo.
        for (int i=0; i<BookmarkStore.bookmarks.size(); i++) {
            BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
            int sessionId = bookmark.page;

            // Gallery photos are on the device already and need no download.
            if (sessionId == 0)
                continue;
            // For SNS bookmarks bookId doubles as the entry index; Instagram entries are loaded
            // with entryId equal to their list position.
            EntryList.ListEntry localListEntry = BookmarkStore.sessions.elementAt(sessionId).entries.elementAt(bookmark.bookId.intValue());
            // Entries without a file in the share folder are queued through the helper calls into
            // imageDownloadUrl and downloadedPath, the two lists KakaoImportTask reads at matching
            // indexes.
            if (!FileUtils.exists(new File(StoragePaths.snsSharePaths[bookmark.page] + localListEntry.label))) {
                ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(imageDownloadUrl, localListEntry.description).append(StoragePaths.snsSharePaths[bookmark.page]),
                        localListEntry.label, downloadedPath);
            }
        }

        // Slot i receives the bookmark whose positionY is i, or null when none has it; e.g.
        // bookmarks stored with positionY 2, 0, 1 come out in the order 0, 1, 2.
        ArrayList<BookmarkStore.Bookmark> tempBookmarks = LayoutHelpers.newList();

        for (int i=0; i<BookmarkStore.bookmarks.size(); i++) {
            BookmarkStore.Bookmark item = null;
            boolean exist = false;
            for (int j=0; j<BookmarkStore.bookmarks.size(); j++) {
                if (BookmarkStore.bookmarks.get(j).positionY == i) {
                    item = BookmarkStore.bookmarks.get(j);
                    exist = true;
                    break;
                }
            }

            if (exist) {
                tempBookmarks.add(item);
            } else {
                tempBookmarks.add(null);
            }
        }

        // The shared list is refilled in place, so the next screen reads bookmarks in slot order.
        BookmarkStore.bookmarks.clear();
        for(BookmarkStore.Bookmark item: tempBookmarks){
            BookmarkStore.bookmarks.add(item);
        }

        if(imageDownloadUrl.size() > 0) {
            KakaoImportTask imageImportTask = new KakaoImportTask();
            imageImportTask.sourceUrls = imageDownloadUrl;
            imageImportTask.destinationPaths = downloadedPath;
            imageImportTask.execute();

        } else {
            Intent intent = new Intent(MetalFrameSelectImageActivity.this, MetalFramePhotoSettingActivity.class);
            intent.putExtra("SEL_SIZE", designInfo.type);
            intent.putExtra("SEL_DESIGN", designInfo);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Handles the toolbar, source and sort buttons. Cases that return skip the trailing
     * updateSelectionInfo, which runs only after remove-all and after collapsing the preview.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                return;

            case R.id.btnNext:
                // Next is allowed only when every slot has a bookmark; otherwise a dialog asks for
                // the missing count.
                if (BookmarkStore.bookmarks.size() != selectCount) {
                    String message = CountLabels.appendCount(new StringBuilder(), selectCount, "장을 선택해 주십시오.");
                    Dialog dialog = new ConfirmDialog(this, message);
                    dialog.show();
                    return;
                }

                goToPhotoSettings();
                return;

            case R.id.btnAllRemoveSelected:
                // Clears the selected flag of every gallery photo found through findItem; SNS
                // bookmarks only have their entry checked for null.
                for (int i=0; i<BookmarkStore.bookmarks.size(); i++) {
                    BookmarkStore.Bookmark currentBookmark = BookmarkStore.bookmarks.get(i);
                    if (currentBookmark.page == 0) {
                        PhotoCache.PhotoItem currentSelected = PhotoCache.findItem(currentBookmark.bookId);
                        currentSelected.selected = false;
                    } else {
                        Objects.requireNonNull(BookmarkStore.sessions.elementAt(currentBookmark.page).entries.elementAt(currentBookmark.bookId.intValue()));
                    }
                }

                // Frees every slot of row 0, the single row onCreate creates.
                for (int i=0; i<selectCount; i++) {
                    selectionGrid.get(0).set(i, false);
                }

                // Header checkmarks are cleared too, since no photo stays selected.
                for (int i=0; i<displayItems.size(); i++) {
                    if (displayItems.get(i).checked == true) {
                        displayItems.get(i).checked = false;
                    }
                }

                // Auto-select is reset along with the bookmarks so the next header toggle starts
                // in normal mode.
                autoSelectMode = false;
                BookmarkStore.bookmarks.clear();
                refreshPhotoList();
                if (previewExpanded && selectCount > 1) {
                    updatePreview();
                }
                break;

            case R.id.btnAllSelect:
                // itemCount is the number of photos the sequential scan may visit: the whole
                // gallery, the chosen album, or the session count.
                if (sourceType == 0)
                {
                    itemCount = albumIndex < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(albumIndex);
                } else {
                    itemCount = BookmarkStore.sessions.elementAt(sourceType).count;
                }

                selectPhotosFrom(0);
                return;

            case R.id.btnSNSPhone:
            case R.id.txtDetailTitle:
                // The title and the phone button toggle the source menu. Closing it reopens the
                // current source: the gallery rebuilds its album list, and an SNS source replays
                // its own button's click.
                if(sourceMenuOpen){
                    sourceMenuOpen = false;
                    if(sourceType == 0){
                        loadGalleryList();
                    }else{
                        int id;
                        if (sourceType == kakaoSource)
                            id = R.id.btnSNSKakao;
                        else if (sourceType == googleSource)
                            id = R.id.btnSNSGoogle;
                        else if (sourceType == facebookSource)
                            id = R.id.btnSNSFacebook;
                        else if (sourceType == instagramSource)
                            id = R.id.btnSNSInstagram;
                        else
                            return;
                        // The replayed click switches straight to the source, since its session
                        // count is non-zero after a successful login.
                        this.onClick(findViewById(id));
                    }
                } else {
                    subPhoneLayout.setVisibility(View.VISIBLE);
                    titleView.setText("모든 사진");
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);

                    upDownButtonLayout.setVisibility(View.GONE);
                    previewLayout.setVisibility(View.GONE);
                    imageLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.VISIBLE);

                    sourceMenuOpen = true;
                }
                return;

            case R.id.btnSNSKakao:
                sourceMenuOpen = false;
                int i = BookmarkStore.sessions.elementAt(1).count;
                // A session count of 0 opens that source's login screen, and onActivityResult then
                // opens the source; otherwise the source opens directly. The Google, Facebook and
                // Instagram cases follow the same pattern with sessions 2, 3 and 4.
                if (i == 0) {
                    intent = new Intent(MetalFrameSelectImageActivity.this, NewKaKaoLoginActivity.class);
                    startActivityForResult(intent, kakaoLoginRequestCode);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = kakaoSource;
                    titleView.setText("카카오스토리");
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.GONE);

                    visiblePhotoIndexes.clear();
                    for (int j = 0; j < BookmarkStore.sessions.elementAt(sourceType).entries.size(); j = ListUtil.addAndSum(j, visiblePhotoIndexes, j, 1)) {
                    }
                    sortPhotoItems(0);
                }
                return;

            case R.id.btnSNSGoogle:
                sourceMenuOpen = false;
                i = BookmarkStore.sessions.elementAt(2).count;
                if (i == 0) {
                    intent = new Intent(MetalFrameSelectImageActivity.this, GoogleSignInActivity.class);
                    startActivityForResult(intent, googleLoginRequestCode);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = googleSource;
                    titleView.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    visiblePhotoIndexes.clear();
                    for (int j = 0; j < BookmarkStore.sessions.elementAt(sourceType).entries.size(); j = ListUtil.addAndSum(j, visiblePhotoIndexes, j, 1)) {
                    }
                    sortPhotoItems(0);
                }
                return;

            case R.id.btnSNSFacebook:
                sourceMenuOpen = false;
                i = BookmarkStore.sessions.elementAt(3).count;
                if (i == 0) {
                    intent = new Intent(MetalFrameSelectImageActivity.this, FacebookLoginActivity.class);
                    startActivityForResult(intent, facebookLoginRequestCode);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = facebookSource;
                    titleView.setText("페이스북");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    visiblePhotoIndexes.clear();
                    for (int j = 0; j < BookmarkStore.sessions.elementAt(sourceType).entries.size(); j = ListUtil.addAndSum(j, visiblePhotoIndexes, j, 1)) {
                    }
                    sortPhotoItems(0);
                }
                return;

            case R.id.btnSNSInstagram:
                sourceMenuOpen = false;
                i = BookmarkStore.sessions.elementAt(4).count;
                if (i == 0) {
                    intent = new Intent(MetalFrameSelectImageActivity.this, InstagramLoginActivity.class);
                    startActivityForResult(intent, instagramLoginRequestCode);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = instagramSource;
                    titleView.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    visiblePhotoIndexes.clear();
                    for (int j = 0; j < BookmarkStore.sessions.elementAt(sourceType).entries.size(); j = ListUtil.addAndSum(j, visiblePhotoIndexes, j, 1)) {
                    }
                    sortPhotoItems(0);
                }
                return;

            case R.id.txtSortType:
                // The chosen index is stored in sortOrder so later album switches keep it, then
                // the list is re-sorted.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("정렬방식선택");
                builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortOrder = which;
                        sortPhotoItems(which);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                return;

            case R.id.btnUpDownPreview:
                // Collapsing shows the bottom bar and breaks out to updateSelectionInfo; expanding
                // redraws the preview for multi-frame templates and returns.
                if (previewExpanded) {
                    previewLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    upDownButtonLayout.setBackgroundResource(R.drawable.btn_down);
                    previewExpanded = false;
                    break;
                }
                previewLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                upDownButtonLayout.setBackgroundResource(R.drawable.btn_up);
                previewExpanded = true;
                if(selectCount > 1)
                    updatePreview();
                return;

            default:
                return;
        }

        updateSelectionInfo();
    }

    /**
     * Writes the selected and needed counts as text with font colour tags and refreshes the
     * horizontal strip of selected photos. The strip adapter is created once; tapping a thumbnail
     * removes that bookmark and frees its slot. A message 300 ms later scrolls the strip with a
     * thumbnail size of 80 dp.
     */
    public final void updateSelectionInfo() {
        final HorizontalListView photoListView = findViewById(R.id.selPhotoListView);
        // Skipped when the layout has no count view.
        if(findViewById(R.id.txtSelInfo) != null && BookmarkStore.bookmarks != null){
            // show count of selected images
            final TextView selInfoTextView = findViewById(R.id.txtSelInfo);
            StringBuilder sb = android.support.v4.media.TextAndTotals.newBuilder("<font color='#ffc73c'>");
            TextFormatter.appendSize(BookmarkStore.bookmarks, sb, "</font>장 / <font color='#ffffff'>");
            TextFormatter.setText(sb, selectCount, "</font>장", selInfoTextView);

            // show selected photo list
            if(faceOptions == null) {
                // The tapped thumbnail's tag holds its bookmark.
                View.OnClickListener faceListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BookmarkStore.Bookmark bookmark = (BookmarkStore.Bookmark) v.getTag();
                        // remove bookmark and change select status
                        BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                        // Frees the slot at the bookmark's positionY in row 0.
                        selectionGrid.get(0).set(bookmark.positionY, false);
                        if (bookmark.page == 0) {
                            PhotoCache.PhotoItem paramItem = PhotoCache.findItem(bookmark.bookId);
                            paramItem.selected = false;
                            // Only while the gallery is shown does a matching cell exist, so only
                            // then is its header recomputed.
                            if (sourceType == 0) {
                                int itemIndex = PhotoCache.items.indexOf(paramItem);
                                for (int i = 0; i < displayItems.size(); i++) {
                                    if (displayItems.get(i).viewType == 2 && displayItems.get(i).value == itemIndex) {
                                        updateGroupChecked(displayItems.get(i).groupIndex);
                                        break;
                                    }
                                }
                            }
                        } else {
                            Objects.requireNonNull(BookmarkStore.sessions.elementAt(bookmark.page).entries.get(bookmark.bookId.intValue()));
                        }

                        refreshPhotoList();
                        updateSelectionInfo();
                    }
                };

                faceOptions = new FaceCheckConfig(this,  faceListener, this.displayOptions, imageLoader);
                photoListView.setAdapter(faceOptions);
            }

            faceOptions.notifyDataSetChanged();
            // Runs 300 ms later, after the adapter has been notified of the change above.
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    int photoSize = AppUtils.dipToPx(MetalFrameSelectImageActivity.this, 80);
                    ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, photoSize, photoListView);
                    return true;
                }
            });
            handler.sendEmptyMessageDelayed(0, 300);
        }
    }

    /**
     * Automatically selects suitable photos, starting at the given position.
     */
    public final void selectPhotosFrom(int startPosition) {
        // Two modes share one entry point: auto mode scans every photo in one loop, while manual
        // mode checks the photo at startPosition and recurses to the next one, pausing on a
        // PhotoWarningDialog when a check fails.
        currentPosition = startPosition;
        // Outside the range, or with every slot filled, only the grid and the preview or selection
        // info are refreshed.
        if (currentPosition < itemCount && BookmarkStore.bookmarks.size() < selectCount) {
            // Auto mode recomputes itemCount for the current album or source, then adds each photo
            // that reaches the slot minimum and passes format, side and size limits, until
            // selectCount bookmarks exist.
            if(autoSelectMode){
                // calculate total item count for scanning
                int nSource = sourceType;
                if(nSource == 0)
                    itemCount = albumIndex < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(albumIndex);
                else
                    itemCount = BookmarkStore.sessions.elementAt(nSource).count;
                for (int i=0; i<itemCount && BookmarkStore.bookmarks.size() < selectCount; i++) {
                    BookmarkStore.Bookmark currentBookmark = new BookmarkStore.Bookmark();
                    PhotoCache.PhotoItem paramItem  = null;
                    EntryList.ListEntry snsParam = null;

                    int min_width, min_height, width, height;
                    String ext;
                    long size;

                    if (sourceType == 0) {
                        // Gallery photos are read through visiblePhotoIndexes, so the scan follows
                        // the current sort order; SNS entries are read by raw index i.
                        paramItem = PhotoCache.items.elementAt(visiblePhotoIndexes.get(i).intValue());
                        if (paramItem.width == 0 || paramItem.height == 0) {
                            paramItem.loadDimensions();
                            paramItem.title = PageRenderer.readExifDate(paramItem.path);
                        }
                        width  = paramItem.width;
                        height = paramItem.height;
                        currentBookmark.page = 0;
                        currentBookmark.bookId = paramItem.id;
                        ext = paramItem.extension;
                        size = paramItem.size;
                    } else {
                        snsParam = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
                        width  = snsParam.width;
                        height = snsParam.height;
                        currentBookmark.page = sourceType;
                        currentBookmark.bookId = snsParam.entryId;
                        ext  = snsParam.imageUrl;
                        size = 1024*1024*30;
                    }

                    int x = 0, y = 0;
                    // The target slot is the first free cell of row 0; x stays 0.
                    for (int j=0; j<selectCount; j++) {
                        if (selectionGrid.get(0).get(j) == false) {
                            y = j;
                            break;
                        }
                    }

                    min_width = minSizes.get(x).get(y).width;
                    min_height = minSizes.get(x).get(y).height;

                    if (!BookmarkStore.contains(BookmarkStore.bookmarks, currentBookmark)) {
                        // Width and height are swapped so width holds the shorter side; e.g. a
                        // 4000x3000 photo is checked as 3000x4000.
                        if (width > height) {
                            int t = width;
                            width = height;
                            height = t;
                        }

                        if ((width >= min_width) && (height >= min_height)) {
                            boolean isValid = ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
                                    || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")));

                            if (isValid) {
                                boolean isValidStep2 = (width <= 13000 && height <= 13000);

                                if (isValidStep2) {
                                    boolean isValidStep3 = (size <= 1024 * 1024 * 30);

                                    if (isValidStep3) {
                                        currentBookmark.positionY = y;
                                        BookmarkStore.bookmarks.add(currentBookmark);
                                        selectionGrid.get(x).add(y, true);

                                        if (sourceType == 0)
                                            paramItem.selected = true;
                                    }
                                }
                            }
                        }
                    }
                    // Each scanned photo's header is recomputed, found through
                    // findGroupPosition(i).
                    updateGroupChecked(displayItems.get(findGroupPosition(i)).groupIndex);

                }
                refreshPhotoList();
                updateSelectionInfo();
                refreshPhotoList();
                if (previewExpanded) {
                    updatePreview();
                } else {
                    updateSelectionInfo();
                }
                // Auto mode runs once per call and is cleared after the pass.
                autoSelectMode = false;
                return;
            }
            // Manual mode: one photo is checked, with no dialog for accepted photos.
            BookmarkStore.Bookmark currentBookmark = new BookmarkStore.Bookmark();
            PhotoCache.PhotoItem paramItem = null;
            EntryList.ListEntry snsParam = null;
            int min_width, min_height, width, height;
            String ext;
            String filePath;
            long size;

            if (sourceType == 0) {
                paramItem = PhotoCache.items.elementAt(visiblePhotoIndexes.get(currentPosition).intValue());
                currentBookmark.bookId = paramItem.id;
                currentBookmark.page = 0;
                if (paramItem.width == 0 || paramItem.height == 0) {
                    paramItem.loadDimensions();
                    paramItem.title = PageRenderer.readExifDate(paramItem.path);
                }
                width  = paramItem.width;
                height = paramItem.height;

                ext = paramItem.extension;
                filePath = paramItem.path;
                size = paramItem.size;
            } else {
                // SNS entries are read by raw position, and their dialog path is the file in the
                // share folder under the entry label.
                snsParam = BookmarkStore.sessions.elementAt(sourceType).entries.get(currentPosition);
                currentBookmark.bookId = snsParam.entryId;
                currentBookmark.page = sourceType;

                width  = snsParam.width;
                height = snsParam.height;
                ext  = snsParam.imageUrl;

                filePath = StoragePaths.snsSharePaths[currentBookmark.page] + snsParam.label;
                size = 1024*1024*30;
            }

            // First free cell, row by row; its minimum decides the LOW check below.
            int x = 0, y = 0;
            boolean canPlace = false;
            for (int i=0; i<selectionGrid.size(); i++) {
                for (int j=0; j<selectionGrid.get(i).size(); j++) {
                    if (selectionGrid.get(i).get(j) == false) {
                        x = i;
                        y = j;
                        canPlace = true;
                        break;
                    }
                }
                if (canPlace) {
                    break;
                }
            }

            min_width = minSizes.get(x).get(y).width;
            min_height = minSizes.get(x).get(y).height;
            PhotoWarningDialog dialog = new PhotoWarningDialog(this);
            // The warning dialog is told whether the photo comes from an SNS source.
            dialog.isSns = (currentBookmark.page != 0);

            if (!BookmarkStore.contains(BookmarkStore.bookmarks, currentBookmark)) {
                // Shorter side first, as in auto mode.
                if (width > height) {
                    int t = width;
                    width = height;
                    height = t;
                }

                // Checks run in order format, slot minimum, maximum side, byte size; the first
                // failure adds the path and a reason code (PNG, LOW, HIGH or SIZE) to the dialog.
                if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
                        || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))) {
                    if ((width >= min_width) && (height >= min_height)) {
                        boolean isValidStep2 = (width <= 13000 && height <= 13000);

                        if (isValidStep2) {
                            boolean isValidStep3 = (size <= 1024 * 1024 * 30);

                            if (isValidStep3) {
                                if (currentBookmark.page == 0)
                                    paramItem.selected = true;
                                BookmarkStore.bookmarks.add(currentBookmark);

                                updateGroupChecked(displayItems.get(findGroupPosition(currentPosition)).groupIndex);

                                // Accepted photos advance and recurse at once, so a run of
                                // accepted or already-selected photos adds one stack frame each.
                                currentPosition++;
                                if (currentPosition < itemCount && BookmarkStore.bookmarks.size() < selectCount) {
                                    selectPhotosFrom(currentPosition);
                                } else {
                                    autoSelectMode = false;
                                    refreshPhotoList();
                                    if (previewExpanded) {
                                        updatePreview();
                                    } else {
                                        updateSelectionInfo();
                                    }
                                    return;
                                }
                            } else {
                                dialog.paths.add(filePath);
                                dialog.reasons.add("SIZE");
                            }
                        } else {
                            dialog.paths.add(filePath);
                            dialog.reasons.add("HIGH");
                        }
                    } else {
                        dialog.paths.add(filePath);
                        dialog.reasons.add("LOW");
                    }
                } else {
                    dialog.paths.add(filePath);
                    dialog.reasons.add("PNG");
                }
            } else {
                // Already-selected photos are skipped and the scan continues with the next
                // position.
                currentPosition++;
                if (currentPosition < itemCount && BookmarkStore.bookmarks.size() < selectCount) {
                    updateGroupChecked(displayItems.get(findGroupPosition(currentPosition-1)).groupIndex);
                    selectPhotosFrom(currentPosition);
                } else {
                    autoSelectMode = false;
                    refreshPhotoList();
                    if (previewExpanded) {
                        updatePreview();
                    } else {
                        updateSelectionInfo();
                    }
                    return;
                }
            }

            // The dismiss listener is set after show(); a cancelled dialog ends the scan,
            // otherwise the failing photo is skipped and autoContinue decides whether the rest
            // runs in auto mode.
            if( dialog.paths.size() > 0 ) {
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dlg) {
                        PhotoWarningDialog dialog = (PhotoWarningDialog)dlg;
                        if (dialog.cancelled) return;
                        updateGroupChecked(displayItems.get(findGroupPosition(currentPosition)).groupIndex);

                        currentPosition++;
                        if (dialog.autoContinue) {
                            autoSelectMode = true;
                        } else {
                            autoSelectMode = false;
                        }
                        if (currentPosition < itemCount && BookmarkStore.bookmarks.size() < selectCount) {
                            selectPhotosFrom(currentPosition);
                        } else {
                            autoSelectMode = false;
                            refreshPhotoList();
                            if (previewExpanded) {
                                updatePreview();
                            } else {
                                updateSelectionInfo();
                            }
                        }
                    }
                });
            }
        } else {
            refreshPhotoList();
            if (previewExpanded) {
                updatePreview();
            } else {
                updateSelectionInfo();
            }
        }
    }

    /**
     * Toggles the selection of all photos under a date header.
     */
    public static void toggleItemSelection(MetalFrameSelectImageActivity paramPTLogin, int paramInt) {
        ListItem localListItem = paramPTLogin.photoAdapter.getData().get(paramInt);
        // A header without children has nothing to toggle.
        if (localListItem.children.size() == 0) {
            return;
        }

        // A checked header is unchecked, and each of its children, which sit directly after it in
        // the adapter list, has its bookmark removed and its slot freed.
        if (localListItem.checked) {
            localListItem.checked = false;

            PhotoCache.PhotoItem paramItem = null;
            EntryList.ListEntry listEntry = null;

            // Positions paramInt + 1 to paramInt + children.size() are read, so a header at 10
            // with three children reads 11, 12 and 13.
            for (int i=1; i<=localListItem.children.size(); i++) {
                int index = paramPTLogin.photoAdapter.getData().get(paramInt + i).value;
                Long id = 0L;

                if(paramPTLogin.sourceType == 0){
                    paramItem = PhotoCache.items.elementAt(index);
                    id = paramItem.id;
                } else {
                    listEntry = BookmarkStore.sessions.elementAt(paramPTLogin.sourceType).entries.elementAt(index);
                    id = listEntry.entryId;
                }

                ArrayList<BookmarkStore.Bookmark> currentBookmarks = BookmarkStore.bookmarks;
                BookmarkStore.Bookmark currentBookmark = null;
                int selIndex = -1;

                for (int d=0; d<currentBookmarks.size(); d++) {
                    if (currentBookmarks.get(d).bookId.equals(id) && currentBookmarks.get(d).page == paramPTLogin.sourceType) {
                        selIndex = d;
                        break;
                    }
                }

                if (selIndex >= 0) {
                    currentBookmark = currentBookmarks.get(selIndex);
                    if (currentBookmark.page == 0) {
                        paramItem.selected = false;
                    }

                    BookmarkStore.remove(BookmarkStore.bookmarks, currentBookmark);
                    paramPTLogin.selectionGrid.get(currentBookmark.positionX).set(currentBookmark.positionY, false);

                    paramPTLogin.refreshPhotoList();
                    if (paramPTLogin.previewExpanded) {
                        paramPTLogin.updatePreview();
                    } else {
                        paramPTLogin.updateSelectionInfo();
                    }

                }
            }

            // One final refresh after the loop covers the case where none of the children were
            // bookmarked.
            paramPTLogin.refreshPhotoList();
        } else {
            // check if the user has already selected the entire amount of photos
            if (BookmarkStore.bookmarks.size() == paramPTLogin.selectCount) {
                // With every slot already taken, a header cannot add more photos.
                paramPTLogin.showMessage(paramPTLogin.selectCount + "장의 사진을 선택해 주십시오.");
            } else if (BookmarkStore.bookmarks.size() < paramPTLogin.selectCount) {
                if (localListItem.children.size() == 0) return;
                // Otherwise AutoSelectTask walks every child of this header, starting with the
                // first.
                paramPTLogin.pendingGroup = localListItem;
                paramPTLogin.pendingCount = localListItem.children.size();

                AutoSelectTask task = paramPTLogin.new AutoSelectTask();
                task.execute();
            }
        }
    }

    /**
     * Upper bound on collected image URLs; the scroll listener raises it to the visible count plus
     * 100 before each further load.
     */
    public int instagramLimit = 96;
    /**
     * Set while a load runs so the scroll listener does not start another; only the success branch
     * of onPostExecute clears it.
     */
    public Boolean instagramLoading = false;
    /**
     * Session string read from the fenralix_photo preferences under account_instagram_session
     * before a load.
     */
    public String instagramSession = "";
    /**
     * Parallel lists kept at equal length: ids, media URLs, thumbnail URLs, yyyy.MM.dd dates and
     * decoded pixel sizes; onPostExecute turns position i of each into session entry i.
     */
    public ArrayList<String> instagramIds = new ArrayList<>();
    public ArrayList<String> instagramUrls = new ArrayList<>();
    public ArrayList<String> instagramThumbUrls = new ArrayList<>();
    public ArrayList<String> instagramDates = new ArrayList<>();
    public ArrayList<Integer> instagramHeights = new ArrayList<>();
    public ArrayList<Integer> instagramWidths = new ArrayList<>();

    /**
     * Reads the account's media count, then pages through the Instagram Graph media feed,
     * collecting single images and image children of carousel albums until instagramLimit or the
     * media count is reached or no next page remains. Earlier results stay in the lists, so a
     * repeated load appends to them.
     */
    public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {

        public boolean loadSucceed = true;
        public LoadingDialog loadingDialog = null;

        @Override
        public Long doInBackground(URL... urls) {
            try {
                ArrayList<RequestParam> paramsArr = new ArrayList<>();
                String str = null;
                GraphApiClient client = new GraphApiClient(instagramSession);
                int media_count = 0;

                // The first request only supplies media_count, which bounds the paging loop; if
                // its response is empty the count stays 0 and the do-while runs once.
                paramsArr.add(new RequestParam("fields", "account_type,id,media_count,username"));
                str = client.request("GET", "/me", paramsArr);

                if (!str.equals("")) {
                    JSONObject page = (JSONObject) new JSONTokener(str).nextValue();
                    String id = "";

                    if (page.has("id")) {
                        id = page.getString("id");
                    }

                    if (page.has("media_count")) {
                        media_count = page.getInt("media_count");
                    }
                }

                paramsArr.clear();
                // Asks for up to 100 items per page, including the children of carousel albums.
                paramsArr.add(new RequestParam("limit", String.valueOf(100)));
                paramsArr.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                str = new GraphApiClient(instagramSession).request("GET", "/me/media", paramsArr);
                // Line breaks are stripped before parsing, and again for each later page.
                str = str.replace("\n", "").replace("\r", "");
                Boolean next = false;

                do {
                    next = false;
                    if (!str.equals("")) {
                        str = str.replace("\n", "").replace("\r", "");

                        JSONObject page = null;
                        JSONObject paging = null;
                        int amount = 0;
                        try {
                            // A page that fails to parse becomes null, leaving next false and
                            // ending the loop after this pass.
                            page = (JSONObject) new JSONTokener(str).nextValue();
                        } catch (Exception e) {
                            page = null;
                        }

                        if (page != null) {
                            // With org.json, getJSONObject throws when paging is absent, which
                            // ends the whole load in the outer catch.
                            paging = page.getJSONObject("paging");
                        }
                        if (paging != null && paging.has("next")) {
                            next = true;
                            String url = paging.getString("next");
                            // The next page is fetched before this page's data is processed, so
                            // str already holds the following page on the next pass.
                            str = AppUtils.getEucKrPage(MetalFrameSelectImageActivity.this, url);
                        } else {
                            next = false;
                        }

                        JSONArray albums = null;
                        if (page != null) {
                            // getJSONArray likewise throws when data is absent; amount stays 0 for
                            // a null page.
                            albums = page.getJSONArray("data");
                            amount = albums.length();

                        }

                        // Stops adding once instagramLimit URLs are collected, even in the middle
                        // of a page.
                        if (instagramUrls.size() < instagramLimit && albums != null) {
                            for (int i = 0; i < amount && instagramUrls.size() < instagramLimit; i++) {
                                String id = albums.getJSONObject(i).getString("id");
                                // An id already loaded is skipped, since that item was fetched on
                                // an earlier run.
                                if (instagramIds.contains(id)) {
                                    continue;
                                }


                                JSONObject photo = albums.getJSONObject(i);
                                String type = photo.getString("media_type");

                                if (type.equals("IMAGE")) {
                                    String mediaUrl = photo.getString("media_url");
                                    // A media URL already collected ends the loop over this page.
                                    if (instagramUrls.contains(mediaUrl)) {
                                        break;
                                    }

                                    instagramUrls.add(mediaUrl);
                                    URL ur = new URL(mediaUrl);
                                    // Every image is downloaded and decoded in full just to learn
                                    // its width and height, which later checks compare against the
                                    // slot minimum.
                                    Bitmap bmp = BitmapFactory.decodeStream(ur.openConnection().getInputStream());
                                    int width = bmp.getWidth();
                                    instagramWidths.add(width);
                                    int height = bmp.getHeight();
                                    instagramHeights.add(height);
                                    String thumbUrl = mediaUrl;
                                    instagramThumbUrls.add(thumbUrl);

                                    String dateStr = photo.getString("timestamp");
                                    // The timestamp is parsed with a numeric zone offset and
                                    // re-formatted as yyyy.MM.dd.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                    Date dt = sdf.parse(dateStr);
                                    sdf = new SimpleDateFormat("yyyy.MM.dd");
                                    String formated = sdf.format(dt);
                                    instagramDates.add(formated);


                                    String id3 = photo.getString("id");
                                    instagramIds.add(id3);

                                } else if (type.equals("CAROUSEL_ALBUM")) {

                                    // All image children of a carousel share the album's
                                    // timestamp.
                                    String dateStr = photo.getString("timestamp");
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                    Date dt = sdf.parse(dateStr);
                                    sdf = new SimpleDateFormat("yyyy.MM.dd");
                                    String formated = sdf.format(dt);

                                    String id2 = photo.getString("id");

                                    // Only image children are collected; other media types are
                                    // skipped.
                                    if (photo.has("children")) {
                                        JSONArray children = photo.getJSONObject("children").getJSONArray("data");

                                        for (int j = 0; j < children.length() && instagramUrls.size() < instagramLimit; j++) {
                                            JSONObject child = children.getJSONObject(j);
                                            String id3 = child.getString("id");
                                            String childType = child.getString("media_type");

                                            if (childType.equals("IMAGE")) {
                                                String mediaUrl = child.getString("media_url");
                                                if (instagramUrls.contains(mediaUrl)) {
                                                    break;
                                                }

                                                instagramUrls.add(mediaUrl);
                                                URL ur = new URL(mediaUrl);
                                                Bitmap bmp = BitmapFactory.decodeStream(ur.openConnection().getInputStream());
                                                int width = bmp.getWidth();
                                                instagramWidths.add(width);
                                                int height = bmp.getHeight();
                                                instagramHeights.add(height);
                                                String thumbUrl = mediaUrl;
                                                instagramThumbUrls.add(thumbUrl);
                                                instagramDates.add(formated);

                                                id2 = id2 + "_" + j;
                                                instagramIds.add(id2);
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }

                } while (instagramUrls.size() < instagramLimit && (instagramUrls.size() < media_count && next));

            } catch (Exception ex) {
                // Any failure, network or JSON, marks the load as failed; onPostExecute then shows
                // a toast and finishes the activity.
                loadSucceed = false;
                ex.printStackTrace();
            }
            return 0L;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onPreExecute() {
            // Set before the dialog opens so a scroll event during the load does not start another
            // task.
            instagramLoading = true;
            try {
                loadingDialog = new LoadingDialog(MetalFrameSelectImageActivity.this);
                loadingDialog.show();
            } catch (Exception ex) {
            }

        }

        @Override
        public void onPostExecute(Long result) {
            try {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                // A failed load ends the whole screen, not just the Instagram list.
                if (!loadSucceed) {
                    Toast.makeText(MetalFrameSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    if (instagramUrls == null) {
                        Log.d("Instagram", "No Photos Available");
                    } else {
                        // Session 4 is rebuilt from the parallel lists; entryId equals the list
                        // index, which goToPhotoSettings and updatePreview use to index the
                        // entries.
                        BookmarkStore.sessions.elementAt(4).entries.clear();
                        BookmarkStore.sessions.elementAt(4).count = instagramUrls.size();
                        for (int i = 0; i < instagramUrls.size(); i++) {
                            Log.d("Instagram", "URL:" + instagramUrls.get(i));
                            EntryList.ListEntry entry = new EntryList.ListEntry();
                            entry.entryId = i;
                            entry.path = instagramIds.get(i);
                            entry.description = instagramUrls.get(i);
                            entry.extra = instagramThumbUrls.get(i);
                            entry.tag = instagramThumbUrls.get(i);

                            // The query-free URL loses its first seven characters and every slash
                            // becomes an underscore, giving a flat file name for the share folder.
                            entry.label = entry.description.split("\\?")[0].substring(7).replace("/", "_");

                            String forExt[] = entry.description.split("\\?");
                            // The text after the last dot of the query-free URL, such as jpg,
                            // becomes imageUrl, which the format checks read as the extension.
                            entry.imageUrl = forExt[0].substring(forExt[0].lastIndexOf(".")+1);
                            entry.width = instagramWidths.get(i);
                            entry.height = instagramHeights.get(i);
                            // The formatted date is stored in url.
                            entry.url = instagramDates.get(i);
                            BookmarkStore.sessions.elementAt(instagramSource).entries.add(entry);
                        }

                        visiblePhotoIndexes.clear();
                        for (int i=0; i<BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
                            visiblePhotoIndexes.add(i);
                        }
                        sortPhotoItems(0);

                        instagramLoading = false;
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCancelled() {
        }
    }


    /**
     * Downloads sourceUrls[i] into destinationPaths[i] on a background thread and opens the photo
     * setting screen afterwards, whether or not every download succeeded. Both lists must have
     * equal length, since they are read at the same index.
     */
    public class KakaoImportTask extends AsyncTask<Void, Void, Void> {

        public int savedCount;
        public ArrayList<String> destinationPaths = new ArrayList<>();
        public ArrayList<String> sourceUrls = new ArrayList<>();

        @Override
        public Void doInBackground(Void... params) {
            // The loop follows destinationPaths, so sourceUrls needs at least as many items.
            for (int i=0; i<destinationPaths.size(); i++) {
                String urlStr = sourceUrls.get(i);
                String filePath = destinationPaths.get(i);

                try {
                    URL url = new URL(urlStr);
                    File destFile = new File(filePath);
                    long startTime = System.currentTimeMillis();
                    InputStream input = url.openConnection().getInputStream();
                    BufferedInputStream bufin = new BufferedInputStream(input);
                    Preconditions.checkNonNegative(50, "Buffer capacity");

                    // read the whole stream into a growing buffer
                    byte[] buffer = new byte[50];
                    // Reads byte by byte into a buffer that doubles when full: 50, 100, 200 and so
                    // on, so a 120-byte image ends in a 200-byte buffer with count 120.
                    int count = 0;
                    while (true) {
                        int read = bufin.read();
                        if (read == -1) {
                            break;
                        }
                        byte value = (byte) read;
                        int newCount = count + 1;
                        if (newCount > buffer.length) {
                            byte[] grown = new byte[Math.max(buffer.length << 1, newCount)];
                            System.arraycopy(buffer, 0, grown, 0, count);
                            buffer = grown;
                        }
                        buffer[count] = value;
                        count = newCount;
                    }

                    // copy the downloaded bytes to the file
                    FileOutputStream out = new FileOutputStream(destFile);
                    // Only the first count bytes are written; the buffer's spare capacity is
                    // dropped.
                    byte[] data = new byte[count];
                    if (count > 0) {
                        System.arraycopy(buffer, 0, data, 0, count);
                    }

                    out.write(data);
                    out.close();

                    // increase the count
                    savedCount++;
                } catch (IOException e) {
                    // A failed download is logged and skipped; savedCount then falls short and
                    // onPostExecute logs an error.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Reset here because the counter is compared with the path count after the run.
            savedCount = 0;

            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A shortfall is only logged; the screen still moves on.
            if (savedCount != destinationPaths.size()) {
                Log.e("TEST", "Kakao file importing error.");
            }

            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);

            // Same hand-off as the direct branch of goToPhotoSettings: the design type as SEL_SIZE
            // and the design as SEL_DESIGN.
            Intent intent = new Intent(MetalFrameSelectImageActivity.this, MetalFramePhotoSettingActivity.class);
            intent.putExtra("SEL_SIZE", designInfo.type);
            intent.putExtra("SEL_DESIGN", designInfo);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Fetches one SNS image to destinationPath unless that file already exists, showing the
     * animated apply overlay and blocking photo taps meanwhile. Afterwards the preview is redrawn,
     * so a frame waiting for this file can show it.
     */
    public class ImageApplyTask extends AsyncTask<Void, Void, Void> {

        public String sourceUrl, destinationPath;

        @Override
        public Void doInBackground(Void... params) {
            File destFile = new File(destinationPath);
            // An existing file is reused and nothing is downloaded.
            if( !destFile.exists())
                AppUtils.downloadToFile(sourceUrl, destinationPath);
            return null;
        }

        @Override
        public void onPreExecute() {
            if( findViewById(R.id.applyLayout) != null )
                findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            // Starts the frame animation; onPostExecute removes the pending message to stop it.
            applyAnimHandler.sendEmptyMessage(0);
            // Re-enabled in onPostExecute, so taps stay off until the download ends.
            itemClickEnabled = false;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if( findViewById(R.id.applyLayout) != null )
                findViewById(R.id.applyLayout).setVisibility(View.GONE);

            applyAnimHandler.removeMessages(0);
            if (selectCount > 1 && previewExpanded) {
                updatePreview();
            }
            itemClickEnabled = true;
        }

        public ImageApplyTask(final String sourceUrl, final String destinationPath){
            super();
            this.sourceUrl = sourceUrl;
            this.destinationPath = destinationPath;
        }
    }

    /**
     * Cycles through twelve frames every 100 ms by re-posting itself; the counter runs 1 to 11 and
     * wraps to 0, so the first frame shown is copying_02.
     */
    public Handler applyAnimHandler = new Handler() {
        int frameAnimIndex = 0;

        @Override
        public void handleMessage(Message msg) {

            // Without the image view, it returns without re-posting, which ends the cycle.
            if( findViewById(R.id.imgApplying)==null )
                return;

            // Increment first, then wrap at 12, keeping the index within 0 to 11.
            if(++frameAnimIndex == 12)
                frameAnimIndex = 0;

            switch (frameAnimIndex) {
                case 0: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01); break;
                case 1: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02); break;
                case 2: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03); break;
                case 3: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04); break;
                case 4: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05); break;
                case 5: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06); break;
                case 6: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07); break;
                case 7: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08); break;
                case 8: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09); break;
                case 9: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10); break;
                case 10: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11); break;
                case 11: ((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12); break;
                default: break;
            }

            applyAnimHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    /**
     * Renders a quarter-scale bitmap of the template: backgrounds first, then each frame with its
     * slot's photo cropped to the frame or a grey placeholder, then icons on top. Slot order comes
     * from bookmark positionY.
     */
    public final void updatePreview() {
        ArrayList<PhotoInfo> photoInfos = LayoutHelpers.newList();
        ArrayList<BookmarkStore.Bookmark> selected = LayoutHelpers.newList();
        Bitmap currentBitmap = null;

        // selected[i] becomes the first bookmark with positionY i, or null for an empty slot.
        for (int i=0; i<selectCount; i++) {
            boolean filled = false;
            for (int j=0; j<BookmarkStore.bookmarks.size(); j++) {
                BookmarkStore.Bookmark currentBookmark = BookmarkStore.bookmarks.get(j);

                if (currentBookmark.positionY == i) {
                    selected.add(currentBookmark);
                    filled = true;
                    break;
                }
            }

            if (!filled) {
                selected.add(null);
            }
        }

        // photoInfos follows the slot order, with null for empty slots.
        for( int i = 0; i < selected.size(); i++ ) {
            if(selected.get(i) == null) {
                photoInfos.add(null);
                continue;
            }
            BookmarkStore.Bookmark current = selected.get(i);
            PhotoInfo photoIndo = new PhotoInfo();

            // Flagged bookmarks are passed to the preview as hidden.
            photoIndo.hidden = current.flagged;
            if(current.page == 0){
                PhotoCache.PhotoItem currentPhoto = PhotoCache.findItem(current.bookId);
                if(currentPhoto.path != null)
                    photoIndo.path = currentPhoto.path;

                // Gallery photos use their id as timestamp; checked false means the path is used
                // as is.
                photoIndo.timestamp = currentPhoto.id;
                photoIndo.checked = false;
                photoIndo.updateRotationAndSize();
            }
            else{
                // SNS bookmarks whose entry index is not among the loaded entries are left out.
                if(BookmarkStore.sessions.elementAt(current.page).entries.size() <= current.bookId.intValue())
                    continue;
                EntryList.ListEntry currentPhoto = BookmarkStore.sessions.elementAt(current.page).entries.elementAt(current.bookId.intValue());
                String path = StoragePaths.snsSharePaths[current.page] + currentPhoto.label;

                if(path != null)
                    photoIndo.path = path;

                photoIndo.timestamp = currentPhoto.entryId;
                // checked marks SNS photos, whose path gets _.jpg appended before the file is
                // opened below.
                photoIndo.checked = true;
            }

            photoInfos.add(photoIndo);
        }

        BookTemplate localBookBackInfo = photoInfo;
        AntiAliasPaint antiAlias = new AntiAliasPaint();
        try {
            // With ratio 0.25, a 2400x1800 template becomes a 600x450 bitmap, and every position
            // and size is scaled the same way.
            float previewRatio = 0.25f;
            int previewWidth = (int)(localBookBackInfo.width * previewRatio);
            int previewHeight = (int)(localBookBackInfo.height * previewRatio);
            Bitmap canvasBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);

            // Draw background images
            for (int i = 0; i < localBookBackInfo.backgrounds.size(); i++) {
                // Each background is stretched over its scaled rectangle and recycled right after
                // drawing to free memory.
                BookTemplate.BackgroundImage back = localBookBackInfo.backgrounds.get(i);
                float posX = back.posX * previewRatio;
                float posY = back.posY * previewRatio;
                float width = back.width * previewRatio;
                float height = back.height * previewRatio;

                Bitmap tmpBmp = AppUtils.loadBitmap(back.getPath(),256);

                if(tmpBmp != null) {
                    Rect rect = new Rect(0, 0, tmpBmp.getWidth(), tmpBmp.getHeight());
                    canvas.drawBitmap(tmpBmp, rect, new Rect((int) posX, (int) posY, (int) (posX + width), (int) (posY + height)), antiAlias);
                    tmpBmp.recycle();
                }
            }

            // Draw photo frames
            for (int i = 0; i < localBookBackInfo.imageFrames.size(); i++) {
                BookTemplate.ImageFrame localelement = localBookBackInfo.imageFrames.get(i);
                float posX = localelement.posX * previewRatio;
                float posY = localelement.posY * previewRatio;
                float width = localelement.width * previewRatio;
                float height = localelement.height * previewRatio;

                // Frames beyond the number of prepared entries are not drawn.
                if( i >= photoInfos.size() )
                    break;

                PhotoInfo photo = photoInfos.get(i);
                // Empty slots draw a #b3b3b3 rectangle covered by a #e6e6e6 fill inset one pixel
                // at the top left and two at the bottom right.
                if(photo == null){
                    Paint paint = new Paint();
                    paint.setColor(Color.parseColor("#b3b3b3"));
                    int left = (int) posX;
                    int top = (int) posY;
                    int right = (int) (posX + width);
                    int bottom = (int) (posY + height);
                    canvas.drawRect(left, top, right, bottom, paint);
                    paint.setColor(Color.parseColor("#e6e6e6"));
                    canvas.drawRect(left + 1, top + 1, right - 2, bottom - 2, paint);
                    continue;
                }

                // Appending to photo.path changes the PhotoInfo object itself, which is rebuilt on
                // each call.
                if(photo.checked)
                    photo.path += "_.jpg";
                // Frames whose file is not on disk yet stay blank; ImageApplyTask redraws the
                // preview once its download ends.
                if( !(new File(photo.path)).exists())
                    continue;

                // rotation info
                photo.updateRotationAndSize();
                // Rotation and size are refreshed before the crop is computed for the frame's
                // full-size dimensions.
                photo.computeCropRect(localelement.width, localelement.height);
                Bitmap tmpBmp = AppUtils.loadBitmapRotated(photo.path, 256, photo.rotation);

                // scale maps crop coordinates from the oriented full-size photo to the decoded
                // bitmap; e.g. a 4000-pixel-wide photo decoded at 1000 gives 0.25, so a crop
                // starting at x 800 starts at 200.
                float scale = (float) tmpBmp.getWidth() / photo.getOrientedWidth();

                int src_x = (int)(photo.cropLeft * scale);
                int src_y = (int)(photo.cropTop * scale);
                int src_w = (int)((photo.cropRight - photo.cropLeft) * scale);
                int src_h = (int)((photo.cropBottom - photo.cropTop) * scale);

                // Clamps the source rectangle into the bitmap so rounding cannot read past its
                // edges.
                if( src_x < 0 ) src_x = 0;
                if( src_y < 0 ) src_y = 0;
                if( src_x + src_w > tmpBmp.getWidth() ) src_w = tmpBmp.getWidth() - src_x;
                if( src_y + src_h > tmpBmp.getHeight() ) src_h = tmpBmp.getHeight() - src_y;

                canvas.drawBitmap(tmpBmp, new Rect(src_x, src_y, src_x+src_w, src_y+src_h), new Rect((int) posX, (int) posY, (int) (posX + width), (int) (posY + height)), antiAlias);

                tmpBmp.recycle();

            }

            // Draw emblem images
            for (int i = 0; i < localBookBackInfo.icons.size(); i++) {
                BookTemplate.IconImage localelement = localBookBackInfo.icons.get(i);
                float posX = localelement.posX * previewRatio;
                float posY = localelement.posY * previewRatio;
                float width = localelement.width * previewRatio;
                float height = localelement.height * previewRatio;

                // Icons load with 512 as the size argument, backgrounds and photos with 256.
                Bitmap tmpBmp = AppUtils.loadBitmap(localelement.getPath(),512);
                if(tmpBmp != null) {
                    Rect rect = new Rect(0, 0, tmpBmp.getWidth(), tmpBmp.getHeight());
                    canvas.drawBitmap(tmpBmp, rect, new Rect((int) posX, (int) posY, (int) (posX + width), (int) (posY + height)), antiAlias);
                    tmpBmp.recycle();
                }
            }

            currentBitmap = canvasBitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a bitmap that is not recycled is shown.
        if(currentBitmap != null){
            if( !currentBitmap.isRecycled() ) {
                previewImageView.setImageBitmap(currentBitmap);
            }
        }
        previewImageView.setAdjustViewBounds(true);
        // 35 dp of horizontal padding on each side around the preview.
        int paddingValue = AppUtils.dipToPx(this, 35);
        previewImageView.setPadding(paddingValue, 0, paddingValue, 0);
    }

}
