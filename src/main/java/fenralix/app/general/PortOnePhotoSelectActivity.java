/*
 * Lets the user pick one photo, either from the device albums held in PhotoCache or from one of
 * four SNS sources held in BookmarkStore.sessions, and returns it to the caller as a PhotoInfo
 * under the extra "SelFile". ImageList holds indices into the list of the current source,
 * sortPhotos turns it into adapterItems, and setupPhotoAdapter binds those rows to a three-column
 * grid. A tap builds a Bookmark keyed by source and id, runs type, size and resolution checks,
 * possibly through PhotoCheckDialog, and then calls returnSelection. returnSelection finishes at
 * once, or first downloads uncached SNS files with KakaoImportTask. sourceType,
 * BookmarkStore.bookmarks and the static caches are shared by the click handlers, the grid binder
 * and the tasks' main-thread callbacks.
 */
package fenralix.app.general;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.WeekdaysAndRows;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.printsquare.GraphApiClient;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.model.EntryList;
import app.model.BookmarkStore;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoGalleryActivity;

import app.upload.PhotoCheckDialog;
import app.upload.LoadingDialog;

import http.RequestParam;

import files.FileUtils;
import items.ListItem;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.print.PhotoInfo;
import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;
import decoration.DividerDecoration;
import drag.ItemDragListener;

/**
 * Uses imageLoader, displayOptions, loadingHandler, loadNewPhotos, showGalleryHelp and showMessage
 * from the PhotoGalleryActivity hierarchy, and is itself the click listener for every button that
 * onCreate wires up.
 */
public class PortOnePhotoSelectActivity extends PhotoGalleryActivity implements View.OnClickListener {
    public static final int DEFAULT_ID = 0;

    /**
     * Built once from adapterItems on the first setupPhotoAdapter call; after that, sortPhotos
     * refills adapterItems in place and setupPhotoAdapter only calls notifyDataSetChanged.
     */
    public BaseHeaderAdapter<ListItem<Integer>> photoAdapter;
    public RecyclerView recyclerView;

    public TextView txtDetailTitle;
    public RelativeLayout layoutImage, layoutSubPhone;
    public LinearLayout layoutBottom, layoutSNSBottom, layoutLoading, layoutList;
    /**
     * Album id of the last album row tapped, or -1 for the all-photos row; populateGalleryList
     * uses it to reopen the same album whenever the list is rebuilt.
     */
    public PhotoCache.PhotoAlbum selectedGallery;
    public int selectedGalleryIndex;
    /**
     * Read from the "ALLOW" extra (default true) and passed on as PhotoCheckDialog.okVisible.
     */
    public boolean allowAll;
    /**
     * Read from the "MIN_WIDTH" and "MIN_HEIGHT" extras (default 0). The shorter photo side is
     * compared with minWidth and the longer side with minHeight, so a 0 disables that check.
     */
    public int minWidth, minHeight;


    /**
     * Each source code is also an index into BookmarkStore.sessions and
     * StoragePaths.snsSharePaths, and the same value is stored in Bookmark.page; the value 0 means
     * the device gallery.
     */
    public int sourceKakao = 0x01;
    public int sourceGoogle = 0x02;
    public int sourceFacebook = 0x03;
    public int sourceInstagram = 0x04;
    public int requestZoom = 0x0A;
    /**
     * Request codes for the login screens, which onActivityResult tells apart to decide which
     * source to show after a successful login.
     */
    public int requestKakao = 0x15, requestGoogle = 0x16, requestFacebook = 0x17, requestInstagram = 0x18;

    /**
     * Grid rows built in sortPhotos as ListItem(value, type, text): type 1 is a date header with
     * value 0, and type 2 is a photo whose value indexes PhotoCache.items or the current session's
     * entries.
     */
    public List<ListItem<Integer>> adapterItems = new ArrayList<ListItem<Integer>>();
    /**
     * Last choice in the sort dialog; reapplied whenever a device album is opened, while SNS lists
     * always go through sortPhotos(0).
     */
    public int sort = 0;
    /**
     * Dialog labels, in the positions that sortPhotos reads as sortby 0 (newest creation date
     * first) and 1 (oldest first).
     */
    public String[] stringsSortType = {"생성일 최신순", "생성일 오래된순"};

    /**
     * Indices of the photos in the current view, into PhotoCache.items when sourceType is 0 and
     * into the current session's entries otherwise; sortPhotos reorders it in place, and the zoom
     * viewer receives it as "ImageList".
     */
    public ArrayList<Integer> ImageList = new ArrayList<Integer>();
    /**
     * Number of photos to pick. Once the bookmark count reaches it, further picks are refused;
     * with 1, a photo that passes every check is returned at once.
     */
    public int IMG_COUNT = 1;


    /**
     * 0 for the device gallery, otherwise one of the source codes; it decides which list ImageList
     * indexes and which page a new Bookmark gets.
     */
    public int sourceType;

    /**
     * first makes populateGalleryList open the all-photos row on its first build. isGalleryShowing
     * is true while the album and SNS chooser is open. firstResume lets onResume skip the reload
     * on the first resume, because the handler chain started in onCreate does the first load.
     */
    public boolean first = true, isGalleryShowing = false, firstResume = true;

    /**
     * Upper bound on the Instagram photos that InstagramLoadTask collects; the scroll listener
     * raises it to the current count plus 100 before each further load.
     */
    public int instagramLimit = 96;
    /**
     * Set in InstagramLoadTask.onPreExecute and cleared at the end of a successful onPostExecute;
     * the scroll listener starts no new load while it is true.
     */
    public Boolean fetching = false;

    /**
     * Re-read from the "account_instagram_session" preference just before each load and given to
     * GraphApiClient.
     */
    public String INSTAGRAM_TOKEN = "";

    //Instagram:
    public ArrayList<String> instaIds = new ArrayList<>();
    /**
     * Parallel lists filled by InstagramLoadTask, one entry per collected image, with entry i of
     * each belonging to the same photo. onPostExecute reads index i from all of them, so every add
     * in doInBackground must keep them the same length.
     */
    public ArrayList<String> instaUrls = new ArrayList<>();
    public ArrayList<String> instaMediaUrls = new ArrayList<>();
    public ArrayList<String> instaDates = new ArrayList<String>();
    public ArrayList<Integer> instaHeights = new ArrayList<>();
    public ArrayList<Integer> instaWidths = new ArrayList<>();

    /**
     * Ends the picker with RESULT_CANCELED and no data; the zero transition arguments turn off the
     * exit animation.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The title and the phone button toggle the source chooser. Each SNS button either opens that
     * service's login screen, when its session count is 0, or switches to that source. The sort
     * label opens the sort dialog.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.txtDetailTitle:
                // Closing the chooser restores the current source: device albums through
                // populateGalleryList, or an SNS source by running this method again with that
                // source's button view. An unknown sourceType returns without changing any view.
                if (isGalleryShowing) {
                    isGalleryShowing = false;
                    if (sourceType == 0)
                        populateGalleryList();
                    else {
                        int sourceId;
                        if (sourceType == sourceKakao) {
                            sourceId = R.id.btnSNSKakao;
                        } else if (sourceType == sourceGoogle) {
                            sourceId = R.id.btnSNSGoogle;
                        } else if (sourceType == sourceFacebook) {
                            sourceId = R.id.btnSNSFacebook;
                        } else if (sourceType == sourceInstagram) {
                            sourceId = R.id.btnSNSInstagram;
                        } else {
                            return;
                        }
                        onClick(findViewById(sourceId));
                    }
                } else {
                    // Opening the chooser shows the album list and the SNS buttons and hides the
                    // photo grid.
                    TextView textView = findViewById(R.id.txtDetailTitle);
                    textView.setText("모든 사진");

                    layoutSubPhone.setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                    layoutImage.setVisibility(View.GONE);
                    layoutSNSBottom.setVisibility(View.VISIBLE);
                    isGalleryShowing = true;
                }
                break;
            // Same toggle as tapping the title.
            case R.id.btnSNSPhone:
                if (isGalleryShowing) {
                    isGalleryShowing = false;
                    if (sourceType == 0)
                        populateGalleryList();
                    else {
                        int sourceId;
                        if (sourceType == sourceKakao) {
                            sourceId = R.id.btnSNSKakao;
                        } else if (sourceType == sourceGoogle) {
                            sourceId = R.id.btnSNSGoogle;
                        } else if (sourceType == sourceFacebook) {
                            sourceId = R.id.btnSNSFacebook;
                        } else if (sourceType == sourceInstagram) {
                            sourceId = R.id.btnSNSInstagram;
                        } else {
                            return;
                        }
                        onClick(findViewById(sourceId));
                    }
                } else {
                    TextView textView = findViewById(R.id.txtDetailTitle);
                    textView.setText("모든 사진");

                    layoutSubPhone.setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                    layoutImage.setVisibility(View.GONE);
                    layoutSNSBottom.setVisibility(View.VISIBLE);
                    isGalleryShowing = true;
                }
                break;
            case R.id.btnSNSKakao:
                isGalleryShowing = false;
                // Session 1 is sourceKakao. With a zero count the login screen opens instead, and
                // onActivityResult shows the entries once it returns RESULT_OK.
                if (BookmarkStore.sessions.elementAt(1).count == 0) { // Need Connect to Kakao

                    intent = new Intent(PortOnePhotoSelectActivity.this, NewKaKaoLoginActivity.class);
                    startActivityForResult(intent, requestKakao);
                    overridePendingTransition(0, 0);
                    break;
                }
                {
                    sourceType = sourceKakao;
                    TextView textView = findViewById(R.id.txtDetailTitle);
                    textView.setText("카카오스토리");
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutImage.setVisibility(View.VISIBLE);
                    // SNS lists are not date-sorted, so the sort label is hidden for them.
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    layoutSubPhone.setVisibility(View.GONE);
                    layoutSNSBottom.setVisibility(View.GONE);

                    // ImageList becomes 0..n-1 in stored entry order. For a nonzero sourceType,
                    // sortPhotos only wraps these as plain photo rows with no headers, so the
                    // order stays as stored.
                    ImageList.clear();
                    Vector<EntryList.ListEntry> elements = BookmarkStore.sessions.elementAt(sourceType).entries;

                    for (int i = 0; i < elements.size(); i++)
                        ImageList.add(i);

                    sortPhotos(0);
                }
                break;

            case R.id.btnSNSGoogle:
                isGalleryShowing = false;
                // Session 2 is sourceGoogle; the flow is the same as for Kakao, with
                // GoogleSignInActivity as the login screen.
                if (BookmarkStore.sessions.elementAt(2).count == 0) {
                    intent = new Intent(PortOnePhotoSelectActivity.this, GoogleSignInActivity.class);
                    startActivityForResult(intent, requestGoogle);
                    overridePendingTransition(0, 0);
                    break;
                }
                {
                    sourceType = sourceGoogle;
                    TextView textView = findViewById(R.id.txtDetailTitle);
                    textView.setText("구글드라이브");
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutSNSBottom.setVisibility(View.GONE);

                    ImageList.clear();
                    Vector<EntryList.ListEntry> elements = BookmarkStore.sessions.elementAt(sourceType).entries;

                    for (int i = 0; i < elements.size(); i++)
                        ImageList.add(i);

                    sortPhotos(0);
                }
                break;

            case R.id.btnSNSFacebook:
                isGalleryShowing = false;
                // Session 3 is sourceFacebook; the flow is the same, with FacebookLoginActivity as
                // the login screen.
                if (BookmarkStore.sessions.elementAt(3).count == 0) {
                    intent = new Intent(PortOnePhotoSelectActivity.this, FacebookLoginActivity.class);
                    startActivityForResult(intent, requestFacebook);
                    overridePendingTransition(0, 0);
                    break;
                }
                {
                    sourceType = sourceFacebook;
                    TextView textView = findViewById(R.id.txtDetailTitle);
                    textView.setText("페이스북");
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutSNSBottom.setVisibility(View.GONE);

                    ImageList.clear();
                    Vector<EntryList.ListEntry> elements = BookmarkStore.sessions.elementAt(sourceType).entries;

                    for (int i = 0; i < elements.size(); i++)
                        ImageList.add(i);

                    sortPhotos(0);
                }
               break;

            case R.id.btnSNSInstagram:
                isGalleryShowing = false;
                // Session 4 is sourceInstagram; its entries are rebuilt by InstagramLoadTask when
                // the grid is scrolled to the bottom.
                if (BookmarkStore.sessions.elementAt(4).count == 0) { // Need Connect to Instagram

                    intent = new Intent(PortOnePhotoSelectActivity.this, InstagramLoginActivity.class);
                    startActivityForResult(intent, requestInstagram);
                    overridePendingTransition(0, 0);
                    break;
                }
                {
                    sourceType = sourceInstagram;
                    TextView textView = findViewById(R.id.txtDetailTitle);
                    textView.setText("인스타그램");
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutSNSBottom.setVisibility(View.GONE);

                    ImageList.clear();
                    Vector<EntryList.ListEntry> elements = BookmarkStore.sessions.elementAt(sourceType).entries;

                    for (int i = 0; i < elements.size(); i++)
                        ImageList.add(i);

                    sortPhotos(0);
                }
                break;
            case R.id.txtSortType:
                // The tapped position is stored in sort, so that later album openings reuse it,
                // and is applied at once; sortPhotos reads it only for device photos.
                AlertDialog.Builder alertSortType = new AlertDialog.Builder(PortOnePhotoSelectActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                alertSortType.setTitle("정렬방식선택");
                alertSortType.setItems(stringsSortType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface selsortDialog, int which) {
                        sort = which;
                        sortPhotos(which);
                    }
                });

                final AlertDialog sortAlertDialog = alertSortType.create();
                sortAlertDialog.show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_select_new_main);

        // The same minimums are later forwarded to the zoom viewer, so both screens check against
        // the same values.
        allowAll = getIntent().getBooleanExtra("ALLOW", true);
        minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
        minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);

        txtDetailTitle = findViewById(R.id.txtDetailTitle);
        txtDetailTitle.setOnClickListener(this);
        layoutList = findViewById(R.id.layoutList);
        layoutLoading = findViewById(R.id.layoutLoading);

        ImageView imgLoading = findViewById(R.id.imgLoading);
        // Loads the animated loading image shown while the gallery is being prepared.
        ImageRequestManager.with(this).load(R.raw.loading_icon).into(new ImageViewTarget(imgLoading));

        RelativeLayout layoutNewLoading = findViewById(R.id.layoutNewLoading);

        layoutSNSBottom = findViewById(R.id.layoutSNSBottom);
        layoutBottom = findViewById(R.id.layoutBottom);
        LinearLayout selPhotoList = findViewById(R.id.selPhotoList);
        ScrollView GalleryList = findViewById(R.id.GalleryList);
        GridView ImageGrid = findViewById(R.id.ImageGrid);
        layoutSubPhone = findViewById(R.id.layoutSubPhone);

        recyclerView = findViewById(R.id.recyclerView);

        layoutImage = findViewById(R.id.layoutImage);
        layoutImage.setVisibility(View.GONE);

        findViewById(R.id.layoutPreview).setVisibility(View.GONE);
        findViewById(R.id.btnUpDownPreview).setVisibility(View.GONE);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.txtSortType).setOnClickListener(this);
        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);

        findViewById(R.id.btnNext).setVisibility(View.GONE);
        layoutBottom.setVisibility(View.GONE);


        // The all-photos title is set only when albums are already cached; populateGalleryList
        // sets it again once the list is built.
        if (PhotoCache.albums.size() > 0) {
            txtDetailTitle.setText("모든 사진");
        }
        // Attaches the grid, its listeners and an empty adapter before any photos are loaded, so
        // later sortPhotos calls only have to notify it.
        setupPhotoAdapter();
        layoutSNSBottom.setVisibility(View.GONE);
        layoutSubPhone.setVisibility(View.GONE);
        layoutImage.setVisibility(View.VISIBLE);
        layoutLoading.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);


        // Starts the startup chain. galleryReadyHandler checks every 50 ms until
        // PhotoGalleryActivity.loadedCount equals lastCount. resizeHandler then waits until
        // layoutImage has a positive width, loads the photos, builds the album list (which opens
        // all photos) and hides the loading view.
        galleryReadyHandler.sendEmptyMessageDelayed(0, 50);

        try {
            Vector<EntryList.ListEntry> entries = BookmarkStore.sessions.elementAt(sourceInstagram).entries;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * On later resumes, for example after the zoom viewer or a login screen, the album list is
     * rebuilt only when loadNewPhotos reports true.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!firstResume) {
            if (loadNewPhotos())
                populateGalleryList();
        } else
            firstResume = false;

    }

    /**
     * The first call creates the adapter with header and photo layouts, a vertical three-column
     * grid, the tap and long-press handlers and the row divider. Later calls only refresh the
     * adapter. Both paths then add the Instagram paging scroll listener.
     */
    public final void setupPhotoAdapter() {
        if (photoAdapter == null){
            photoAdapter = new BaseHeaderAdapter<ListItem<Integer>>(adapterItems) {
                @Override
                public void setup() {
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }

                @Override
                public void convert(BaseViewHolder holder, ListItem<Integer> itemdata) {
                    // Holds the row's view type (1 header, 2 photo), not its position.
                    int position = holder.getItemViewType();
                    switch (position) {
                        case 1:
                            holder.getView(R.id.imgAll).setVisibility(View.GONE);
                            holder.setText(R.id.txt_header, itemdata.text);
                            break;
                        case 2:

                            int index = itemdata.value;
                            String imageUrl;
                            Long timeStamp;
                            Boolean checked;

                            if (sourceType == 0) {
                                PhotoCache.PhotoItem image = PhotoCache.items.elementAt(index);
                                imageUrl = "file://" + image.path;
                                timeStamp = image.id;
                                checked = image.checked;
                            } else {
                                EntryList.ListEntry element = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(index);
                                imageUrl = element.tag;
                                timeStamp = element.entryId;
                                checked = null;
                            }
                            // Finds a bookmark that matches both the id and the source page. Ids
                            // from different sources can coincide, for example an Instagram
                            // entryId of 3 and a device photo id of 3, and these must count as
                            // different selections.
                            int find = -1;
                            for (int i = 0; (i < BookmarkStore.bookmarks.size()); i++) {
                                if (BookmarkStore.bookmarks.get(i).bookId.equals(timeStamp) && (BookmarkStore.bookmarks.get(i).page == sourceType)) {
                                    find = i;
                                    break;
                                }
                            }

                            // set select mark
                            if (find >= 0) {
                                holder.setVisible(R.id.iv_close, true);
                                holder.setVisible(R.id.iv_fill, true);

                            } else {
                                holder.setVisible(R.id.iv_close, false);
                                holder.setVisible(R.id.iv_fill, false);
                            }

                            // set checked
                            if (checked == null || checked) {

                                holder.itemView.setVisibility(View.VISIBLE);
                                holder.itemView.setLayoutParams(fullWidthParams);

                                imageLoader.displayImage(imageUrl, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);

                            } else {
                                if (holder.itemView.getVisibility() == View.VISIBLE) {
                                    holder.itemView.setVisibility(View.GONE);
                                    holder.itemView.setLayoutParams(zeroSizeParams);
                                }
                            }
                            break;
                    }
                }
            };
            // Three photos per grid row, scrolling vertically.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
            recyclerView.addOnItemTouchListener(new OnItemClickListener() {
                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                }

                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemClick(adapter, view, position);
                    switch (photoAdapter.getItemViewType(position)) {
                        case 1:
                            ListItem<Integer> item = photoAdapter.getData().get(position);

                            break;
                        case 2:
                            // The row's value is the index into the source list, not the grid
                            // position; header rows shift the grid positions.
                            final int index = photoAdapter.getData().get(position).value;
                            final BookmarkStore.Bookmark newBookmark = new BookmarkStore.Bookmark();
                            PhotoCache.PhotoItem selectedImage = null;
                            EntryList.ListEntry selectedItem = null;
                            // The page and the id form the selection key used by
                            // BookmarkStore.contains and BookmarkStore.remove.
                            newBookmark.page = sourceType;
                            if (sourceType == 0) {
                                selectedImage = PhotoCache.items.elementAt(index);
                                newBookmark.bookId = selectedImage.id;
                            } else {
                                selectedItem = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(index);
                                newBookmark.bookId = selectedItem.entryId;
                            }
                            // A photo that is not yet selected goes through the checks below, and
                            // a photo that is already selected is deselected.
                            if (!BookmarkStore.contains(BookmarkStore.bookmarks, newBookmark)) {

                                // With IMG_COUNT 1, tapping another photo while one bookmark is
                                // held shows the message and changes nothing.
                                if (BookmarkStore.bookmarks.size() == IMG_COUNT) {
                                    showMessage(IMG_COUNT + "장의 사진을 선택해 주십시오.");
                                    return;
                                } else {

                                    // For device photos the size comes from PhotoCache, filled in
                                    // from the file when either side is 0. With an EXIF rotation
                                    // of 90 or 270 and a stored landscape size, the sides are
                                    // swapped: 4000x3000 rotated 90 becomes 3000x4000.
                                    int photoWidth = 0;
                                    int photoHeight = 0;
                                    // orientation only applies to photos on the device
                                    if (selectedImage != null) {
                                        // Missing dimensions are filled from the file before they
                                        // are copied for the size checks.
                                        if (selectedImage.width == 0 || selectedImage.height == 0) {
                                            selectedImage.loadDimensions();
                                            selectedImage.title = PageRenderer.readExifDate(selectedImage.path);
                                        }
                                        photoWidth = selectedImage.width;
                                        photoHeight = selectedImage.height;
                                        int photoOrientation = AppUtils.getExifRotation(selectedImage.path);

                                        if (photoOrientation == 90 || photoOrientation == 270) {
                                            if (selectedImage.width > selectedImage.height) {
                                                photoWidth = selectedImage.height;
                                                photoHeight = selectedImage.width;
                                            }
                                        }
                                    }

                                    String channelImageType;
                                    String channelImageUrl;
                                    String selectedPath;
                                    long originalImageSize;

                                    // For device photos the type is the file extension, the size
                                    // is the file size, and the path is both the result path and
                                    // the dialog image. SNS photos take their size from the entry,
                                    // their type from imageUrl, their download source from
                                    // description and their local target from snsSharePaths[page]
                                    // plus label.
                                    if (newBookmark.page == 0) {
                                        channelImageType = selectedImage.extension;
                                        selectedPath = selectedImage.path;
                                        originalImageSize = selectedImage.size;
                                        channelImageUrl = selectedPath;
                                    } else {
                                        photoWidth = selectedItem.width;
                                        photoHeight = selectedItem.height;
                                        channelImageType = selectedItem.imageUrl;

                                        selectedPath = StoragePaths.snsSharePaths[newBookmark.page] + selectedItem.label;
                                        channelImageUrl = selectedItem.description;
                                        // 30 * 1024 * 1024 = 31457280 bytes, which is exactly the
                                        // SIZE limit. The size test below is a strict "greater
                                        // than", so SNS photos never take that branch.
                                        originalImageSize = 30 * 1024 * 1024;

                                    }
                                    // A negative side marks the type "UNKNOWN", which matches no
                                    // accepted extension and so leads to the "PNG" dialog.
                                    if (photoWidth < 0 || photoHeight < 0) {
                                        channelImageType = "UNKNOWN";
                                    }

                                    // w is the shorter side and h the longer, so orientation does
                                    // not matter to the checks: 3000x4000 and 4000x3000 both give
                                    // w=3000, h=4000.
                                    int w = (photoWidth > photoHeight) ? photoHeight : photoWidth;
                                    int h = (photoWidth > photoHeight) ? photoWidth : photoHeight;
                                    // A final copy, so that the dismiss listener below can mark
                                    // the device item as selected.
                                    final PhotoCache.PhotoItem selectedCache = selectedImage;

                                    // check image type
                                    PhotoCheckDialog photoDialog = new PhotoCheckDialog(PortOnePhotoSelectActivity.this);
                                    if (newBookmark.page == 0) {
                                        // local is set to true for SNS sources and false for the
                                        // device gallery, the opposite of what the name suggests.
                                        photoDialog.local = false;
                                    } else {
                                        photoDialog.local = true;
                                    }
                                    photoDialog.okVisible = allowAll;
                                    photoDialog.recommendWidth = minWidth;
                                    photoDialog.recommendHeight = minHeight;
                                    photoDialog.photoWidth = w;
                                    photoDialog.photoHeight = h;

                                    // Only a confirmed dismissal selects the photo: it adds the
                                    // bookmark, marks a device item as selected and returns a
                                    // PhotoInfo built from the result path and the bookmark id.
                                    // Any other dismissal leaves nothing selected.
                                    photoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(final DialogInterface dialogInterface) {
                                            PhotoCheckDialog photoDialog = (PhotoCheckDialog) dialogInterface;
                                            if (photoDialog.confirmed) {
                                                if (newBookmark.page == 0) {
                                                    selectedCache.selected = true;
                                                }
                                                BookmarkStore.bookmarks.add(newBookmark);

                                                ArrayList<String> curImageList = new ArrayList<String>();
                                                ArrayList<String> altImageList = new ArrayList<String>();

                                                BookmarkStore.Bookmark curImage = BookmarkStore.bookmarks.get(0);
                                                if (curImage.page != 0) {
                                                    EntryList.ListEntry curItem = BookmarkStore.sessions.elementAt(curImage.page).entries.elementAt(curImage.bookId.intValue());

                                                    if (!FileUtils.fileExists(new File(StoragePaths.snsSharePaths[curImage.page] + curItem.label))) {
                                                        curImageList.add(curItem.description);
                                                        altImageList.add(StoragePaths.snsSharePaths[curImage.page] + curItem.label);
                                                    }
                                                }


                                                PhotoInfo curPhoto = new PhotoInfo();
                                                if (selectedPath != null) {
                                                    curPhoto.path = selectedPath;
                                                }
                                                curPhoto.timestamp = newBookmark.bookId;
                                                curPhoto.updateRotationAndSize();

                                                returnSelection(curPhoto);
                                            }

                                        }
                                    });


                                    // Accepted types are jpg, jpeg, png, heic and heif, in any
                                    // letter case. The first test that matches decides the dialog:
                                    // a side over 13000, then a file over 30 MiB, then a side
                                    // under the minimum. A 9000x14000 photo therefore gets "HIGH"
                                    // even if its file is also too large.
                                    if (channelImageType.toLowerCase().equals("jpg") || channelImageType.toLowerCase().equals("jpeg") || channelImageType.toLowerCase().equals("png") || channelImageType.toLowerCase().equals("heic") || channelImageType.toLowerCase().equals("heif")) {
                                        if (w > 13000 || h > 13000) {
                                            photoDialog.photoPaths.add(channelImageUrl);
                                            photoDialog.photoTypes.add("HIGH");
                                            photoDialog.hideCheckBox = true;
                                            photoDialog.show();
                                            return;
                                        } else if (originalImageSize > 30 * 1024 * 1024) {
                                            photoDialog.photoPaths.add(channelImageUrl);
                                            photoDialog.photoTypes.add("SIZE");
                                            photoDialog.hideCheckBox = true;
                                            photoDialog.show();
                                        } else if (w < minWidth || h < minHeight) {
                                            photoDialog.photoPaths.add(channelImageUrl);
                                            photoDialog.photoTypes.add("LOW");
                                            photoDialog.hideCheckBox = true;
                                            photoDialog.show();
                                        } else {
                                            // A photo that passes every check is selected without
                                            // a dialog, and is returned immediately only when
                                            // IMG_COUNT is 1.
                                            if (newBookmark.page == 0) {
                                                selectedCache.selected = true;
                                            }
                                            BookmarkStore.bookmarks.add(newBookmark);
                                            if (IMG_COUNT == 1) {
                                                PhotoInfo curPhoto = new PhotoInfo();
                                                if (selectedPath != null) {
                                                    curPhoto.path = selectedPath;
                                                }
                                                curPhoto.timestamp = newBookmark.bookId;
                                                curPhoto.updateRotationAndSize();
                                                returnSelection(curPhoto);
                                            }
                                        }
                                    } else {
                                        // Any other extension opens the dialog with type "PNG".
                                        photoDialog.photoPaths.add(channelImageUrl);
                                        photoDialog.photoTypes.add("PNG");
                                        photoDialog.hideCheckBox = true;
                                        photoDialog.show();
                                        return;
                                    }
                                }
                            } else {
                                // Tapping a selected photo removes its bookmark and clears the
                                // device item's selected flag.
                                if (newBookmark.page == 0) {
                                    selectedImage.selected = false;
                                }
                                BookmarkStore.remove(BookmarkStore.bookmarks, newBookmark);
                            }

                            break;
                    }

                }

                // A long press opens the zoom viewer with the entry's list index as "Sel",
                // together with the whole ImageList and the size limits; onActivityResult handles
                // its result under requestZoom.
                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemLongClick(adapter, view, position);
                    switch (photoAdapter.getItemViewType(position)) {

                        case 1:
                            break;
                        case 2:
                            int index = photoAdapter.getData().get(position).value;
                            Intent intent = new Intent(PortOnePhotoSelectActivity.this, ImageZoomViewerActivity.class);
                            intent.putExtra("FromSNS", sourceType);
                            intent.putExtra("IMG_COUNT", IMG_COUNT);
                            intent.putExtra("ImageList", ImageList);
                            intent.putExtra("Sel", index);
                            intent.putExtra("MIN_WIDTH", minWidth);
                            intent.putExtra("MIN_HEIGHT", minHeight);

                            startActivityForResult(intent, requestZoom);
                            break;
                    }
                }
            });
            // Row divider drawn from R.drawable.divider and left out after the last item; both
            // drag callbacks do nothing.
            DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(1);
            dividerBuilder.drawableRes = R.drawable.divider;
            dividerBuilder.showLast = false;
            ItemDragListener headerListener = new ItemDragListener() {
                @Override
                public void onDragStarted(View view, int from, int to) {

                }

                @Override
                public void onDragEnded(View view, int from, int to) {

                }
            };
            dividerBuilder.dragListener = headerListener;
            recyclerView.addItemDecoration(dividerBuilder.build());
            recyclerView.setAdapter(photoAdapter);
        }
        else photoAdapter.notifyDataSetChanged();

        // load more Instagram photos when the list is scrolled to the bottom
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the grid cannot move further down, that is,
                // when it has reached the bottom.
                if (!recyclerView.canScrollVertically(1)) {
                    // Only Instagram pages in more photos, and only once more than 23 are listed.
                    if (sourceType == sourceInstagram && ImageList.size() > 23) {
                        SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                        INSTAGRAM_TOKEN = prefs.getString("account_instagram_session", "");
                        // For example, with 96 photos listed the limit becomes 196, so the next
                        // task keeps collecting until it has 196 URLs in total.
                        instagramLimit = ImageList.size() + 100;
                        if (!fetching) {
                            // The empty URL array is passed only to satisfy execute;
                            // doInBackground reads the token and the limit from fields instead.
                            new InstagramLoadTask().execute(new URL[0]);
                        }
                    }
                }
            }
        });
    }

    /**
     * For device photos, sortby 0 sorts by dateTaken newest first, 1 by dateTaken oldest first, 2
     * by the date string newest first, and any other value by the date string oldest first. A
     * header row is then inserted wherever the date string changes.
     */
    public final void sortPhotos(int sortby) {

        adapterItems.clear();
        if (sourceType == 0) {
            if (sortby == 0) Collections.sort(ImageList, (x, y) -> PhotoCache.items.elementAt(y).dateTaken.compareTo(PhotoCache.items.elementAt(x).dateTaken));
            else if (sortby == 1) Collections.sort(ImageList, (x, y) -> PhotoCache.items.elementAt(x).dateTaken.compareTo(PhotoCache.items.elementAt(y).dateTaken));
            else if (sortby == 2) Collections.sort(ImageList, (x, y) -> PhotoCache.items.elementAt(y).date.compareTo(PhotoCache.items.elementAt(x).date));
            else  Collections.sort(ImageList, (x, y) -> PhotoCache.items.elementAt(x).date.compareTo(PhotoCache.items.elementAt(y).date));


            // tempDate starts at "-1", so the first visible photo always opens a header. temp
            // holds the year of the last dated header, so a header repeats the year only when it
            // differs from that year.
            String tempDate = "-1";
            int temp = 0;
            String pastString = "";
            for (int i = 0; i < ImageList.size(); i++) {
                Boolean checked = PhotoCache.items.elementAt(ImageList.get(i)).checked;
                // Photos with checked false get no row and no header.
                if (checked == null || checked) {
                    String date = (PhotoCache.items.elementAt(ImageList.get(i))).date;
                    if (!tempDate.equals(date)) {
                        // The default label, meaning that there is no shot date; it stays when the
                        // date is empty, is "1970.1.1", or does not split into three parts.
                        pastString = "촬영일 없음";
                        if (!date.equals("") && !date.equals("1970.1.1")) {
                            // The date is split on dots and, when that gives fewer than three
                            // parts, on dashes; the first three parts are read as year, month and
                            // day.
                            String[] str = date.split("\\.");
                            if (str.length < 3) {
                                str = date.split("-");
                            }
                            if (str.length >= 3) {
                                int year = Integer.valueOf(str[0]);
                                int month = Integer.valueOf(str[1]);
                                int day = Integer.valueOf(str[2]);

                                // Convert Day to Weekday
                                String weekday = WeekdaysAndRows.appendWeekday(year, month, day, new StringBuilder(), "요일");

                                // The first header in a year shows year, month, day and weekday,
                                // and later headers in that same year leave the year out.
                                if (temp == year) {
                                    pastString = String.format("%d월 %d일 %s", month, day, weekday);
                                } else {
                                    pastString = String.format("%d년 %d월 %d일 %s", year, month, day, weekday);
                                    temp = year;
                                }
                            }
                        }

                        // The words for "today" and "yesterday" replace the label when the date
                        // string equals the current or the previous day as PageRenderer formats
                        // it.
                        if (date.equals(PageRenderer.getCurrentDate())) {
                            pastString = "오늘";
                        } else if (date.equals(PageRenderer.getYesterdayDate())) {
                            pastString = "어제";
                        }

                        adapterItems.add(new ListItem<Integer>(0, 1, pastString));
                        tempDate = date;
                    }

                    // Photo rows carry the header label as text, but convert reads the text only
                    // for header rows.
                    adapterItems.add(new ListItem<Integer>(ImageList.get(i), 2, pastString));
                }
            }
        } else {
            // SNS rows are plain photo rows in ImageList order, with no headers, and sortby has no
            // effect on them.
            for (int i = 0; i < ImageList.size(); i++) {
                adapterItems.add(new ListItem<Integer>(ImageList.get(i), 2, ""));
            }
        }
        // Refreshes the grid, because adapterItems has been rebuilt in place.
        setupPhotoAdapter();

    }

    /**
     * Downloads SNS photos that are not cached yet, then returns the last downloaded photo as the
     * result; if a download fails, the picker stays open with the failure message. The bookmark
     * list is snapshotted before the work and restored afterwards.
     */
    public class KakaoImportTask extends AsyncTask<Void, Void, Void> {
        /**
         * targetList and curImageList are set by returnSelection before execute; curPhoto starts
         * as the chosen photo and supplies the timestamp that each rebuilt PhotoInfo keeps.
         */
        public ArrayList<String> targetList = new ArrayList<String>();
        public ArrayList<String> curImageList = new ArrayList<String>();
        public ArrayList<BookmarkStore.Bookmark> selItems = new ArrayList<BookmarkStore.Bookmark>();
        public PhotoInfo curPhoto;
        public int savedCount;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Copies the bookmarks before the work, so that onPostExecute can clear the shared
            // list and put back exactly these entries.
            for (BookmarkStore.Bookmark item:BookmarkStore.bookmarks) selItems.add(item);
            if (findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            // targetList and curImageList are parallel: entry i is downloaded from curImageList[i]
            // into the path targetList[i]. Only the downloads that succeed (no error status) are
            // counted.
            for (int i = 0; i < targetList.size(); i++) {
                if (AppUtils.downloadFile(curImageList.get(i), targetList.get(i)) == null) savedCount++;

                // Each pass replaces curPhoto with a PhotoInfo for targetList[i] and reads its
                // rotation and size here, off the main thread; after the loop it describes the
                // last target.
                PhotoInfo photo = new PhotoInfo();
                if (targetList.get(i) != null) {
                    photo.path = targetList.get(i);
                }
                photo.timestamp = curPhoto.timestamp;
                photo.updateRotationAndSize();
                curPhoto = photo;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void c) {
            super.onPostExecute(c);
            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            // Drops any pending message 0 on loadingHandler, together with hiding the loading
            // view.
            loadingHandler.removeMessages(0);

            BookmarkStore.bookmarks.clear();
            for (BookmarkStore.Bookmark item:selItems) BookmarkStore.bookmarks.add(item);

            // A count mismatch means a photo's file is missing: no photo is returned without it,
            // and the picker stays with the failure message.
            if (savedCount != targetList.size()) {
                Log.e("TEST", "Kakao file importing error.");
                Toast.makeText(PortOnePhotoSelectActivity.this, "사진을 내려받지 못했습니다. 다시 시도해 주십시오.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Success ends with the same "SelFile" result as the direct path in returnSelection.
            Intent intent = new Intent();
            intent.putExtra("SelFile", curPhoto);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Polls every 50 ms until layoutImage has been laid out with a positive width, and only then
     * loads the photos and builds the album list. Returning true marks the message as handled.
     */
    public final Handler resizeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (layoutImage.getWidth() <= 0)
                resizeHandler.sendEmptyMessageDelayed(0, 50);
            else {
                loadNewPhotos();
                populateGalleryList();
                loadingHandler.removeMessages(0);
                layoutLoading.setVisibility(View.GONE);
                showGalleryHelp();
            }
            return true;
        }
    });

    /**
     * Polls every 50 ms until PhotoGalleryActivity.loadedCount equals lastCount, then hands over
     * to resizeHandler.
     */
    public final Handler galleryReadyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount)
                galleryReadyHandler.sendEmptyMessageDelayed(0, 50);
            else
                resizeHandler.sendEmptyMessage(0);
            return true;
        }
    });

    /**
     * One shared params object for every visible cell; convert reassigns it to a recycled holder
     * when the holder is shown again.
     */
    public final RecyclerView.LayoutParams fullWidthParams = new RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
    );

    /**
     * Assigned to hidden cells, so that they take no room in the grid.
     */
    public final RecyclerView.LayoutParams zeroSizeParams = new RecyclerView.LayoutParams(0, 0);

    //for Main
    public final void populateGalleryList() {
        layoutList.removeAllViews();
        int albumCount = PhotoCache.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        View itemView;
        for (int i = 0; i < albumCount + 1; i++) {
            int albumId = -1;

            itemView = inflater.inflate(R.layout.selgallery_item, null);
            if (i == 0) {
                ((TextView) itemView.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView textView = itemView.findViewById(R.id.txtTotalCount);
                StringBuilder strBuffer = new StringBuilder();
                strBuffer.append(PhotoCache.items.size());
                strBuffer.append("장");
                textView.setText(strBuffer.toString());
                if (PhotoCache.albums.size() > 0) {
                    PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(0);
                    // A thumbnail that cannot be found or decoded leaves that row without an
                    // image, and the other rows are still built; an OutOfMemoryError is only
                    // printed.
                    try {
                        PhotoCache.PhotoItem firstItem = PhotoCache.findItem(album.firstItemId);
                        imageLoader.displayImage("file://" + firstItem.path, (ImageView) itemView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception ignored) {
                    } catch (OutOfMemoryError ignored) {
                        ignored.printStackTrace();
                    }
                }
            } else {
                PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(i - 1);
                albumId = album.albumId;
                ((TextView) itemView.findViewById(R.id.txtGalleryName)).setText(album.bucketName);
                TextView textView = itemView.findViewById(R.id.txtTotalCount);
                StringBuilder strBuffer = new StringBuilder();
                strBuffer.append(album.itemCount);
                strBuffer.append("장");
                textView.setText(strBuffer.toString());
                try {
                    PhotoCache.PhotoItem firstItem = PhotoCache.findItem(album.firstItemId);
                    imageLoader.displayImage("file://" + firstItem.path, (ImageView) itemView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception ignored) {
                } catch (OutOfMemoryError ignored) {
                    ignored.printStackTrace();
                }
            }

            // The album id, -1 for all photos, is stored as the tag and read back by both click
            // handlers.
            itemView.setTag(albumId);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGalleryIndex = (int) v.getTag();
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    layoutSNSBottom.setVisibility(View.GONE);

                    // If the album id is no longer in the cache, the handler returns after closing
                    // the chooser, and the grid keeps its previous contents.
                    if (selectedGalleryIndex >= 0) {
                        selectedGallery = PhotoCache.findAlbum(selectedGalleryIndex);
                        if (selectedGallery == null)
                            return;
                        txtDetailTitle.setText(selectedGallery.bucketName);
                    } else {
                        txtDetailTitle.setText("모든 사진");
                    }

                    ImageList.clear();

                    int count = PhotoCache.items.size();
                    PhotoCache.PhotoItem item;
                    // ImageList gets the PhotoCache.items index of every photo in the album, or of
                    // every photo when the id is -1.
                    for (int i = 0; i < count; i++) {
                        item = PhotoCache.items.elementAt(i);

                        if (selectedGalleryIndex >= 0) {
                            if (item.albumId != selectedGalleryIndex)
                                continue;
                        }
                        ImageList.add(i);
                    }
                    isGalleryShowing = false;
                    sourceType = 0;

                    // The grid scrolls to the top, and the album is sorted with the user's last
                    // sort choice.
                    recyclerView.scrollToPosition(0);
                    sortPhotos(sort);
                }
            });

            itemView.findViewById(R.id.imgGalleryPhoto).setTag(albumId);
            // The thumbnail has its own listener, with the same steps as the row's listener.
            itemView.findViewById(R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGalleryIndex = (int) v.getTag();
                    layoutSubPhone.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    layoutSNSBottom.setVisibility(View.GONE);

                    if (selectedGalleryIndex >= 0) {
                        selectedGallery = PhotoCache.findAlbum(selectedGalleryIndex);
                        if (selectedGallery == null)
                            return;
                        txtDetailTitle.setText(selectedGallery.bucketName);
                    } else {
                        txtDetailTitle.setText("모든 사진");
                    }

                    ImageList.clear();

                    int count = PhotoCache.items.size();
                    PhotoCache.PhotoItem item;
                    for (int i = 0; i < count; i++) {
                        item = PhotoCache.items.elementAt(i);

                        if (selectedGalleryIndex >= 0) {
                            if (item.albumId != selectedGalleryIndex)
                                continue;
                        }
                        ImageList.add(i);
                    }
                    isGalleryShowing = false;
                    sourceType = 0;

                    recyclerView.scrollToPosition(0);
                    sortPhotos(sort);
                }
            });

            // On the first build row 0 is clicked, which opens all photos and sets
            // selectedGalleryIndex to -1. Later builds click the row whose id equals
            // selectedGalleryIndex: with -1 row 0 is clicked again, and with 5 only album 5's row
            // is clicked.
            if ((!first && selectedGalleryIndex >= 0) || (i != 0)) {
                if (albumId == selectedGalleryIndex)
                    itemView.callOnClick();
            } else {
                itemView.callOnClick();
                first = false;
            }

            // The last row gets no splitter line.
            if (i == albumCount) {
                itemView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }
            layoutList.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Collects every SNS bookmark whose local file at snsSharePaths[page] plus label does not
     * exist yet, using bookId as the index into the entries. This works where entryId equals the
     * entry's position, as InstagramLoadTask assigns it.
     */
    public final void returnSelection(PhotoInfo slectedPhoto) {
        ArrayList<String> curImageList = new ArrayList<String>();
        ArrayList<String> altImageList = new ArrayList<String>();

        for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
            BookmarkStore.Bookmark curImage = BookmarkStore.bookmarks.get(i);

            if (curImage.page != 0) {
                EntryList.ListEntry curItem = BookmarkStore.sessions.elementAt(curImage.page).entries.elementAt(curImage.bookId.intValue());

                if (!FileUtils.fileExists(new File(StoragePaths.snsSharePaths[curImage.page] + curItem.label))) {
                    curImageList.add(curItem.description);
                    altImageList.add(StoragePaths.snsSharePaths[curImage.page] + curItem.label);
                }
            }
        }

        // If any file is missing, KakaoImportTask downloads it and finishes the picker afterwards;
        // otherwise the picker finishes at once with the chosen photo.
        if (curImageList.size() > 0) {
            KakaoImportTask importTask = new KakaoImportTask();
            importTask.curImageList = curImageList;
            importTask.targetList = altImageList;
            importTask.curPhoto = slectedPhoto;
            importTask.execute();
        } else {
            Intent intent = new Intent();
            intent.putExtra("SelFile", slectedPhoto);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // A zoom viewer result returns a photo only when exactly one photo may be picked and
            // exactly one bookmark is held. Otherwise the result is ignored, and the method
            // returns without refreshing the grid.
            if (requestCode == requestZoom) {
                if ((IMG_COUNT == 1) && (BookmarkStore.bookmarks.size() == 1)) {
                    BookmarkStore.Bookmark newBookmark = BookmarkStore.bookmarks.get(0);
                    PhotoInfo curPhoto = new PhotoInfo();

                    long dateTaken;
                    // from my photo
                    if (newBookmark.page == 0) {
                        // A device bookmark's id is looked up in PhotoCache, and the photo's id
                        // becomes the timestamp.
                        PhotoCache.PhotoItem selectedImage = PhotoCache.findItem(newBookmark.bookId);
                        if (selectedImage.path != null) {
                            curPhoto.path = selectedImage.path;
                        }
                        dateTaken = selectedImage.id;
                    }
                    // from SNS
                    else {
                        // An SNS bookmark's id is used as the entry index, and the path points to
                        // where returnSelection checks for, or downloads, its file.
                        EntryList.ListEntry item = BookmarkStore.sessions.elementAt(newBookmark.page).entries.elementAt(newBookmark.bookId.intValue());
                        String imagePath = StoragePaths.snsSharePaths[newBookmark.page] + item.label;
                        if (imagePath != null) {
                            curPhoto.path = imagePath;
                        }
                        dateTaken = item.entryId;
                    }
                    curPhoto.timestamp = dateTaken;
                    curPhoto.updateRotationAndSize();
                    returnSelection(curPhoto);
                }
                return;
            }
            // A successful login switches the grid to that source, with the same view changes and
            // entry list as the matching SNS button.
            if (requestCode == requestKakao) {
                sourceType = sourceKakao;
                TextView textView = findViewById(R.id.txtDetailTitle);
                textView.setText("카카오스토리");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSNSBottom.setVisibility(View.GONE);

                ImageList.clear();
                Vector<EntryList.ListEntry> elements = BookmarkStore.sessions.elementAt(sourceType).entries;

                for (int i = 0; i < elements.size(); i++)
                    ImageList.add(i);

            } else if (requestCode == requestGoogle) {
                sourceType = sourceGoogle;
                TextView textView = findViewById(R.id.txtDetailTitle);
                textView.setText("구글드라이브");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSNSBottom.setVisibility(View.GONE);

                ImageList.clear();
                Vector<EntryList.ListEntry> elements = BookmarkStore.sessions.elementAt(sourceType).entries;

                for (int i = 0; i < elements.size(); i++)
                    ImageList.add(i);

            } else if (requestCode == requestFacebook) {
                sourceType = sourceFacebook;
                TextView textView = findViewById(R.id.txtDetailTitle);
                textView.setText("페이스북");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSNSBottom.setVisibility(View.GONE);

                ImageList.clear();
                Vector<EntryList.ListEntry> elements = BookmarkStore.sessions.elementAt(sourceType).entries;

                for (int i = 0; i < elements.size(); i++)
                    ImageList.add(i);

            } else if (requestCode == requestInstagram) {
                sourceType = sourceInstagram;
                TextView textView = findViewById(R.id.txtDetailTitle);
                textView.setText("인스타그램");
                layoutImage.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                layoutSubPhone.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                layoutSNSBottom.setVisibility(View.GONE);

                ImageList.clear();
                Vector<EntryList.ListEntry> elements = BookmarkStore.sessions.elementAt(sourceType).entries;

                for (int i = 0; i < elements.size(); i++)
                    ImageList.add(i);
            } else {
                return;
            }
            // Builds plain rows for the SNS entries; setupPhotoAdapter then runs again below,
            // which only refreshes the adapter once it exists.
            sortPhotos(0);
        } else if (requestCode != requestKakao && requestCode != requestGoogle
                && requestCode != requestFacebook && requestCode != requestInstagram) {
            // A cancelled login still falls through to refresh the grid, while cancelled results
            // of other requests are ignored.
            return;
        }
        setupPhotoAdapter();
    }

    /**
     * Reads the account's media count, then walks the pages of /me/media, 100 items per request,
     * collecting IMAGE items and the IMAGE children of CAROUSEL_ALBUM items. Each image is
     * downloaded once to measure its size. onPostExecute rebuilds session 4's entries from the
     * collected lists.
     */
    public class InstagramLoadTask extends AsyncTask <URL,Integer, Long> {
        public boolean instaProcess = true;
        public LoadingDialog progressDialog = null;

        @Override
        public Long doInBackground(URL... urls) {
            int instaCount = 0;
            String instaId = "";
            String instaResult = "";
            try {
                //Get User Info
                ArrayList<RequestParam> params = new ArrayList<RequestParam>();
                GraphApiClient client = new GraphApiClient(INSTAGRAM_TOKEN);
                params.add(new RequestParam("fields", "account_type,id,media_count,username"));
                instaResult = client.request("GET", "/me", params);
                // An empty response leaves instaCount at 0, and then the loop condition stops
                // after the first page.
                if (!instaResult.equals("")) {
                    Object obj = new JSONTokener(instaResult).nextValue();
                    JSONObject instaUser = (JSONObject) obj;
                    if (instaUser.has("id"))
                        instaId = instaUser.getString("id");
                    if (instaUser.has("media_count"))
                        instaCount = instaUser.getInt("media_count");
                }
                params.clear();

                // Now Getting Media Data
                int max = 100;
                params.add(new RequestParam("limit", String.valueOf(max)));
                params.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

                client = new GraphApiClient(INSTAGRAM_TOKEN);
                instaResult = client.request("GET", "/me/media", params);
                // Line breaks are removed before JSONTokener parses the text.
                instaResult = instaResult.replace("\n", "").replace("\r", "");
                Boolean next = false;
                // Each pass parses the current page and, when it has a "next" link, fetches that
                // page before reading the current page's items.
                do {
                    next = false;
                    if (!instaResult.equals("")) {
                        instaResult = instaResult.replace("\n", "").replace("\r", "");
                        JSONObject jsonObj = null, instaPaging = null;
                        JSONArray instaData = null;
                        int dataCount = 0;
                        try {
                            Object obj = new JSONTokener(instaResult).nextValue();
                            jsonObj = (JSONObject) obj;
                        } catch (Exception e) {
                        }
                        // org.json's getJSONObject throws when "paging" is absent, which ends the
                        // whole task through the outer catch with instaProcess false.
                        if (jsonObj != null)
                            instaPaging = jsonObj.getJSONObject("paging");

                        if ((instaPaging != null) && instaPaging.has("next")) {
                            next = true;
                            String nextUrl = instaPaging.getString("next");
                            instaResult = AppUtils.getHttpsPage(PortOnePhotoSelectActivity.this, nextUrl);
                        } else
                            next = false;
                        if (jsonObj != null) {
                            instaData = jsonObj.getJSONArray("data");
                            dataCount = instaData.length();
                        }


                        // The limit is checked before the page and before each item, so collecting
                        // stops mid-page once instagramLimit URLs are held.
                        if (instaUrls.size() < instagramLimit && instaData != null) {
                        for (int i = 0; (i < dataCount); i++) {
                            if (!(instaUrls.size() < instagramLimit))
                                break;
                            String instaIndex = instaData.getJSONObject(i).getString("id");
                            // An id it already has is skipped and the rest of the page still read; a
                            // URL it already has stops the adding, because a repeat means the page was already loaded.
                            if (instaIds.contains(instaIndex))
                                continue;

                            JSONObject instaCurrentObject = instaData.getJSONObject(i);

                            if (instaCurrentObject.getString("media_type").equals("IMAGE")) {
                                String instaPhotoUrl = instaCurrentObject.getString("media_url");

                                if (instaUrls.contains(instaPhotoUrl))
                                    break;

                                instaUrls.add(instaPhotoUrl);

                                // The full image is downloaded only to read its width and height.
                                Bitmap instaBitmap = BitmapFactory.decodeStream(new URL(instaPhotoUrl).openConnection().getInputStream());

                                int width = instaBitmap.getWidth();
                                instaWidths.add(width);
                                int height = instaBitmap.getHeight();
                                instaHeights.add(height);
                                instaMediaUrls.add(instaPhotoUrl);
                                String dateString = instaCurrentObject.getString("timestamp");
                                // The timestamp is parsed with a numeric zone offset and stored as
                                // year.month.day with dots.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                Date dt = dateFormat.parse(dateString);
                                SimpleDateFormat tempFormat = new SimpleDateFormat("yyyy.MM.dd");
                                instaDates.add(tempFormat.format(dt));


                                instaId = instaCurrentObject.getString("id");
                                instaIds.add(instaId);
                            } else if (instaCurrentObject.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                String dateString = instaCurrentObject.getString("timestamp");
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                Date dt = dateFormat.parse(dateString);
                                SimpleDateFormat tempFormat = new SimpleDateFormat("yyyy.MM.dd");
                                String result = tempFormat.format(dt);

                                // Carousel children get the parent id plus suffixes. These
                                // accumulate: image children 0 and 1 give "id_0" and then
                                // "id_0_1". Every id remains distinct, and a child that is not an
                                // image is skipped without a suffix.
                                String carouselId = instaCurrentObject.getString("id");
                                if (instaCurrentObject.has("children")) {
                                    JSONArray childDataArray = instaCurrentObject.getJSONObject("children").getJSONArray("data");
                                    for (int cur = 0; (cur < childDataArray.length()); cur++) {
                                        if (!(instaUrls.size() < instagramLimit))
                                            break;

                                        JSONObject childObject = childDataArray.getJSONObject(cur);
                                        childObject.getString("id");

                                        if (childObject.getString("media_type").equals("IMAGE")) {
                                            String instaPhotoUrl = childObject.getString("media_url");
                                            if (instaUrls.contains(instaPhotoUrl))
                                                break;
                                            instaUrls.add(instaPhotoUrl);
                                            Bitmap instaBitmap = BitmapFactory.decodeStream(new URL(instaPhotoUrl).openConnection().getInputStream());
                                            int width = instaBitmap.getWidth();
                                            instaWidths.add(width);
                                            int height = instaBitmap.getHeight();
                                            instaHeights.add(height);
                                            instaMediaUrls.add(instaPhotoUrl);

                                            instaDates.add(result);

                                            carouselId = carouselId + "_" + cur;
                                            instaIds.add(carouselId);
                                        }
                                    }
                                }
                            }
                        }
                        }
                    }
                } while (instaUrls.size() < instagramLimit && instaUrls.size() < instaCount && next);
            } catch (Exception e) {
                // Any failure, including a network error or a JSON field that is missing, is
                // reported by onPostExecute as a login problem.
                instaProcess = false;
                e.printStackTrace();
            }

            return (long) 0;
        }

        @Override
        public void onProgressUpdate(Integer[] progress) {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onPreExecute() {
            // Blocks further scroll-triggered loads until this load completes; a failure to show
            // the loading dialog is ignored.
            fetching = true;
            try {
                progressDialog = new LoadingDialog(PortOnePhotoSelectActivity.this);
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        public void onPostExecute(Long result) {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
                // On failure the toast asks the user to check the Instagram login, and the picker
                // closes with the default cancelled result.
                if (!instaProcess) {
                    Toast.makeText(PortOnePhotoSelectActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (instaUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    // The session is rebuilt from the start on each successful load, because the
                    // lists keep every photo collected so far. Setting count to the number of URLs
                    // keeps onClick from treating Instagram as not connected.
                    BookmarkStore.sessions.elementAt(4).entries.clear();
                    BookmarkStore.sessions.elementAt(4).count = instaUrls.size();
                    for (int i = 0; i < instaUrls.size(); i++) {
                        Log.d("Instagram", "URL:" + instaUrls.get(i));
                        EntryList.ListEntry data = new EntryList.ListEntry();
                        // entryId equals the entry's position, which lets bookmarks and
                        // returnSelection use bookId as an index into the entries.
                        data.entryId = i;
                        data.path = instaIds.get(i);
                        data.description = instaUrls.get(i);
                        data.extra = instaMediaUrls.get(i);
                        data.tag = instaMediaUrls.get(i);
                        String[] str = data.description.split("\\?");
                        // The label is the URL up to "?", with the first 7 characters dropped and
                        // slashes turned into underscores. For an https URL one slash of the
                        // scheme is left, so the label begins with an underscore.
                        data.label = str[0].substring(7).replace("/", "_");
                        str = data.description.split("\\?");
                        // The extension after the last dot of the URL path, such as "jpg", feeds
                        // the type check; a path with no dot gives the whole path.
                        data.imageUrl = str[0].substring(str[0].lastIndexOf(".") + 1);
                        data.width = instaWidths.get(i);
                        data.height = instaHeights.get(i);
                        data.url = instaDates.get(i);
                        BookmarkStore.sessions.elementAt(sourceInstagram).entries.add(data);
                    }

                    // ImageList lists every rebuilt entry in order, and fetching is cleared so
                    // that the next scroll to the bottom can load more.
                    ImageList.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
                        ImageList.add(i);
                    }

                    sortPhotos(0);
                    fetching = false;
                }
            } catch (Exception e) {
            }
        }
    }
}
