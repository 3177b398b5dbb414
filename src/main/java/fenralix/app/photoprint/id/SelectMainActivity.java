/*
 * Lets the user pick a set number of photos, either from the device gallery held in PhotoCache or
 * from a logged-in SNS source held in the static sessions list. Each pick is recorded as a
 * Bookmark in the shared static bookmarks list, keyed by source (page) and id (bookId). Startup
 * runs onCreate, then the waitHandler and layoutHandler polling, then populateGalleryList; an
 * album click there fills imageList and calls rebuildItems, which refills items and calls
 * refreshAdapter to redraw the three-column grid. Single taps, group toggles (toggleGroup with
 * MultiAsync) and select-all (processAll) run the same format, pixel-limit, file-size and
 * minimum-resolution checks, and ask through a dialog when a photo fails. With imgCount of one the
 * first accepted photo ends the activity through finishWithResult; otherwise the next button does,
 * and both first download any SNS photo missing from local storage with FileImportTask, while
 * InstagramFetchTask fills the Instagram session page by page.
 */
package fenralix.app.photoprint.id;

import files.FileUtils;

import app.text.TextFormatter;

import items.ListItem;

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

import app.text.CountTextFormatter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import app.print.PhotoInfo;

import util.ContentValuesHelper;

import adapter.FaceCheckConfig;

import util.Preconditions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import decoration.DividerDecoration;

import drag.ItemDragListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList.ListEntry;

import fenralix.app.R;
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

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoCheckDialog;
import app.upload.PhotoWarningDialog;

import http.RequestParam;

import static app.model.BookmarkStore.bookmarks;
import static app.model.BookmarkStore.sessions;

/**
 * Members used below but not declared in this class, such as imageLoader, displayOptions,
 * loadingHandler, faceOptions, loadedCount, lastCount, loadNewPhotos, showGalleryHelp and
 * showMessage, come from PhotoGalleryActivity.
 */
public class SelectMainActivity extends PhotoGalleryActivity implements View.OnClickListener {
    /**
     * sourceType value for the device gallery; the code compares against the literal 0 throughout,
     * and any other sourceType is an index into sessions and StoragePaths.snsPhotoPaths.
     */
    public static final int DEFAULT_SOURCE = 0;

    /**
     * Source numbers for the four SNS accounts; each one is at once the sessions index, the
     * StoragePaths.snsPhotoPaths index and the Bookmark.page of photos picked from that source.
     */
    public int kakaoSource = 1;
    public int googleSource = 2;
    public int facebookSource = 3;
    public int instagramSource = 4;
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the zoom viewer apart
     * from the four login screens by these values.
     */
    public int zoomRequestCode = 10;
    public int kakaoLoginRequest = 21;
    public int googleLoginRequest = 22;
    public int facebookLoginRequest = 23;
    public int instagramLoginRequest = 24;
    /**
     * Source now on screen, 0 for the gallery or one of the SNS numbers. Row drawing, clicks and
     * bookmark matching all read it, so it must be set before items is rebuilt.
     */
    public int sourceType = 0;
    /**
     * Flattened grid rows. Type 1 rows are date headers whose children hold the positions of their
     * photo rows in this same list; type 2 rows hold in value an index into PhotoCache.items or
     * the session's entries. The adapter is built over this list object, so it is cleared and
     * refilled rather than replaced.
     */
    public List<ListItem<Integer>> items = new ArrayList<>();
    public RelativeLayout subPhoneLayout;
    public LinearLayout listLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;
    public TextView titleText;
    public RecyclerView photoRecyclerView;
    public RelativeLayout imageLayout;
    public int sortOrder = 0;
    /**
     * Labels for the sort dialog; the chosen index becomes sortType 0 (newest dateTaken first) or
     * 1 (oldest first) in rebuildItems.
     */
    public String[] sortStr = {"생성일 최신순", "생성일 오래된순"};
    /**
     * Indexes into PhotoCache.items or the current session's entries for the photos in view,
     * reordered in place by rebuildItems' sort.
     */
    public ArrayList<Integer> imageList = new ArrayList<>();
    /**
     * Number of photos processAll walks for select-all, taken from the session count, the whole
     * gallery or the album count.
     */
    public int searchCount;
    /**
     * Album shown from PhotoCache; a negative value means all albums, as set by the first row of
     * the album list.
     */
    public int galleryId;
    public PhotoAlbum selectedGallery;
    /**
     * Header row whose children MultiAsync is adding.
     */
    public ListItem<Integer> searchPosition;
    /**
     * Number of photos to pick. The value 1 is single-pick mode: the next button and group checks
     * are hidden and the first accepted photo is returned at once.
     */
    public int imgCount = 1;
    /**
     * Recommended minimum size used by every check and dialog; onCreate overwrites both with the
     * MIN_WIDTH and MIN_HEIGHT extras when given.
     */
    public int minWidth = 370;
    public int minHeight = 760;
    /**
     * True until populateGalleryList has auto-clicked the first row once.
     */
    public boolean firstLoad = true;
    /**
     * Whether the album and SNS picker panel is open; the title and phone buttons toggle it.
     */
    public boolean showSNSPanel = false;
    /**
     * From the FROM_QUESTION extra; when true the next button skips the count checks.
     */
    public boolean fromQuestion = false;
    /**
     * Set when a drag ends, so the next long click on a photo is ignored once instead of opening
     * the zoom viewer.
     */
    public boolean skipIndex = false;
    /**
     * Children of searchPosition still to process; MultiAsync reads the next child at
     * children.size() minus this value.
     */
    public int pendingProcs = 0;
    /**
     * Set when the user asks a warning dialog to carry its choice over to the remaining photos,
     * which lets bulk adds skip the per-photo dialogs.
     */
    public boolean multiAdd = false;
    /**
     * Position in imageList that processAll is checking; the dismiss listener advances it.
     */
    public int searchIndex = 0;
    /**
     * From the ALLOW_LOW extra; lets the low-resolution dialogs offer to accept the photo.
     */
    public boolean allLowAuthorized = false;
    public boolean firstResume = true;
    /**
     * Cap on Instagram photos collected; raised to the current count plus 100 each time the grid
     * is scrolled to the bottom.
     */
    public int maxPhotoCount = 96;

    /**
     * True while an InstagramFetchTask runs, so scrolling does not start a second one.
     */
    public Boolean searching = Boolean.FALSE;
    public String instagramToken = "";
    /**
     * Parallel lists filled by InstagramFetchTask: index n in each list describes the same photo,
     * and n becomes that photo's entryId and so its bookId.
     */
    public ArrayList<String> imageIds = new ArrayList<>();
    public ArrayList<String> imageUrls = new ArrayList<>();
    public ArrayList<String> thumbUrls = new ArrayList<>();
    public ArrayList<String> imageTimes = new ArrayList<>();
    public ArrayList<Integer> imageHeights = new ArrayList<>();
    public ArrayList<Integer> imageWidths = new ArrayList<>();
    /**
     * Row layout params; hidden rows get zero size so the grid leaves no gap where they sit.
     */
    public final RecyclerView.LayoutParams visibleParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public final RecyclerView.LayoutParams hiddenParams = new RecyclerView.LayoutParams(0, 0);

    /**
     * Handles returns from the zoom viewer and the four login screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == zoomRequestCode) {
                // From the zoom viewer, with one photo wanted and exactly one bookmark, that
                // bookmark is returned as the result. A gallery photo gets its path and id from
                // PhotoCache by bookId.
                if (imgCount == 1 && bookmarks.size() == 1) {
                    Bookmark newPhoto = bookmarks.get(0);
                    PhotoInfo info = new PhotoInfo();
                    if (newPhoto.page == 0) {
                        PhotoItem cachedItem = PhotoCache.findItem(newPhoto.bookId);
                        if (cachedItem.path != null) {
                            info.path = cachedItem.path;
                        }
                        info.timestamp = cachedItem.id;
                    } else {
                        // For an SNS photo bookId is an index into the session's entries, and the
                        // path joins the source's storage folder with the entry's label.
                        ListEntry storedItem = sessions.elementAt(newPhoto.page).entries.elementAt(newPhoto.bookId.intValue());

                        String photoPath = StoragePaths.snsPhotoPaths[newPhoto.page] + storedItem.label;
                        if (photoPath != null) {
                            info.path = photoPath;
                        }
                        info.timestamp = storedItem.entryId;
                    }
                    // Rotation and size are filled from the path before the result is returned.
                    info.updateRotationAndSize();
                    finishWithResult(info);
                    return;
                }
            } else {
                // A successful login switches to that session: it sets sourceType, shows the
                // source title, hides the album panel and sort button, and lists every entry in
                // index order. The four branches differ only in source number and title.
                if (requestCode == kakaoLoginRequest) {
                    sourceType = kakaoSource;

                    TextView titleView = findViewById(R.id.txtDetailTitle);
                    titleView.setText("카카오스토리");

                    RelativeLayout layoutImage = findViewById(R.id.layoutImage);
                    layoutImage.setVisibility(View.VISIBLE);

                    findViewById(R.id.txtSortType).setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

                    snsBottomLayout.setVisibility(View.GONE);

                    // imageList becomes 0..n-1 over the session's entries, so for a session of 3
                    // entries it holds 0, 1 and 2.
                    imageList.clear();

                    for (int count = 0; count < sessions.elementAt(sourceType).entries.size(); count++) {
                        imageList.add(count);
                    }
                } else if (requestCode == googleLoginRequest) {
                    sourceType = googleSource;

                    TextView titleView = findViewById(R.id.txtDetailTitle);
                    titleView.setText("구글드라이브");

                    RelativeLayout layoutImage = findViewById(R.id.layoutImage);
                    layoutImage.setVisibility(View.VISIBLE);

                    findViewById(R.id.txtSortType).setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

                    snsBottomLayout.setVisibility(View.GONE);

                    imageList.clear();

                    for (int count = 0; count < sessions.elementAt(sourceType).entries.size(); count++) {
                        imageList.add(count);
                    }
                } else if (requestCode == facebookLoginRequest) {
                    sourceType = facebookSource;

                    TextView titleView = findViewById(R.id.txtDetailTitle);
                    titleView.setText("페이스북");

                    RelativeLayout layoutImage = findViewById(R.id.layoutImage);
                    layoutImage.setVisibility(View.VISIBLE);

                    findViewById(R.id.txtSortType).setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

                    snsBottomLayout.setVisibility(View.GONE);

                    imageList.clear();

                    for (int count = 0; count < sessions.elementAt(sourceType).entries.size(); count++) {
                        imageList.add(count);
                    }
                } else if (requestCode == instagramLoginRequest) {
                    sourceType = instagramSource;

                    TextView titleView = findViewById(R.id.txtDetailTitle);
                    titleView.setText("인스타그램");

                    RelativeLayout layoutImage = findViewById(R.id.layoutImage);
                    layoutImage.setVisibility(View.VISIBLE);

                    findViewById(R.id.txtSortType).setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

                    snsBottomLayout.setVisibility(View.GONE);

                    imageList.clear();

                    for (int count = 0; count < sessions.elementAt(sourceType).entries.size(); count++) {
                        imageList.add(count);
                    }
                } else {
                    // An OK result with an unknown code changes nothing.
                    return;
                }
                // For an SNS source rebuildItems adds one flat row per imageList entry and
                // refreshes the adapter itself.
                rebuildItems(0);
            }
        } else if (requestCode != kakaoLoginRequest && requestCode != googleLoginRequest
                && requestCode != facebookLoginRequest && requestCode != instagramLoginRequest) {
            // Non-OK results from the zoom viewer or unknown codes stop here, while a cancelled
            // login falls through and redraws the grid unchanged. Example: back from the Kakao
            // login gives RESULT_CANCELED with code 21, so refreshAdapter still runs.
            return;
        }
        // Also reached after an OK zoom-viewer result when the single-pick case above does not
        // apply, so bookmarks changed in the viewer show in the grid.
        refreshAdapter();
    }

    /**
     * Created on the first refreshAdapter call and kept for the rest of the activity's life.
     */
    public BaseHeaderAdapter<ListItem<Integer>> adapter;

    /**
     * The first call builds the adapter, layout manager, click and drag handlers and divider, all
     * bound to items; later calls only notify the adapter of a data change. Every call then
     * redraws the selection bar and adds a scroll listener.
     */
    public final void refreshAdapter() {
        if (adapter == null) {
            adapter = new BaseHeaderAdapter<ListItem<Integer>>(items) {
                @Override
                public void convert(BaseViewHolder holder, ListItem<Integer> item) {
                    // View type 1 is a date header and 2 a photo, as registered in setup below.
                    switch (holder.getItemViewType()) {
                        case 1:
                            // Group check icons are hidden in single-pick mode; otherwise the icon
                            // mirrors the header's checked flag kept by updateGroupChecked.
                            if (imgCount == 1) {
                                holder.getView(R.id.imgAll).setVisibility(View.GONE);
                            } else {
                                holder.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
                            }
                            holder.setText(R.id.txt_header, item.title);
                            break;
                        case 2:
                            Boolean marked;
                            String displayPath;
                            Long imageId;
                            ListEntry link;

                            int imageIndex = item.value;
                            if (sourceType == 0) {
                                PhotoItem singlePhoto = PhotoCache.items.elementAt(imageIndex);
                                displayPath = "file://" + singlePhoto.path;
                                imageId = singlePhoto.id;
                                marked = singlePhoto.checked;
                            } else {
                                // SNS entries carry no checked flag, so marked stays null and
                                // their rows are always shown.
                                link = sessions.elementAt(sourceType).entries.elementAt(imageIndex);
                                displayPath = link.tag;
                                imageId = link.entryId;
                                marked = null;
                            }

                            // A row counts as picked when some bookmark has the same id and the
                            // current source; an equal id under another source does not match.
                            boolean match = false;
                            for (int i = 0; i < bookmarks.size(); i++) {
                                if (bookmarks.get(i).bookId.equals(imageId) && bookmarks.get(i).page == sourceType) {
                                    match = true;
                                    break;
                                }
                            }

                            if (match) {
                                holder.setVisible(R.id.iv_close, true);
                                holder.setVisible(R.id.iv_fill, true);
                            } else {
                                holder.setVisible(R.id.iv_close, false);
                                holder.setVisible(R.id.iv_fill, false);
                            }

                            // A row whose cache item was unchecked after the last rebuild
                            // collapses to zero size instead of leaving the list, so positions
                            // stored in children and groupPosition stay valid.
                            if (marked != null && !marked) {
                                if (holder.itemView.getVisibility() == View.VISIBLE) {
                                    holder.itemView.setVisibility(View.GONE);
                                    holder.itemView.setLayoutParams(hiddenParams);
                                }
                            } else {
                                holder.itemView.setVisibility(View.VISIBLE);
                                holder.itemView.setLayoutParams(visibleParams);

                                // Images are loaded only for rows that are shown.
                                imageLoader.displayImage(displayPath, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
                            }
                            break;
                    }
                }

                @Override
                public void setup() {
                    // Registers the header and photo layouts under the view types that convert
                    // switches on.
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }
            };

            // Vertical grid of three columns.
            photoRecyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
            photoRecyclerView.addOnItemTouchListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
                    super.onItemClick(adapter, view, i);
                    // The type is read from the activity's adapter, whose data is items, so
                    // position i indexes items directly.
                    switch (SelectMainActivity.this.adapter.getItemViewType(i)) {
                        case 1:
                            // Header taps select or clear the whole date group through
                            // toggleGroup; in single-pick mode they do nothing.
                            if (imgCount == 1) {
                                return;
                            }
                            toggleGroup(SelectMainActivity.this, i);
                            break;
                        case 2:
                            ListEntry link;
                            PhotoItem singlePhoto;

                            int imageIndex = SelectMainActivity.this.adapter.getData().get(i).value;
                            // Candidate bookmark: page is the current source and bookId the
                            // gallery id or the entry id, the same pair matched everywhere else.
                            Bookmark storedItem = new Bookmark();
                            storedItem.page = sourceType;
                            if (sourceType == 0) {
                                singlePhoto = PhotoCache.items.elementAt(imageIndex);
                                storedItem.bookId = singlePhoto.id;
                                link = null;
                            } else {
                                link = sessions.elementAt(sourceType).entries.elementAt(imageIndex);
                                storedItem.bookId = link.entryId;
                                singlePhoto = null;
                            }

                            // Tapping a picked photo removes its bookmark and, for a gallery
                            // photo, clears its selected flag.
                            if (BookmarkStore.contains(bookmarks, storedItem)) {
                                if (storedItem.page == 0) {
                                    singlePhoto.selected = false;
                                } else {
                                    Objects.requireNonNull(link);
                                }
                                BookmarkStore.remove(bookmarks, storedItem);
                            } else {
                                // At the cap a new photo is refused with a message naming
                                // imgCount; picked photos can still be removed.
                                if (bookmarks.size() == imgCount) {
                                    showMessage(imgCount + "장의 사진을 선택해 주십시오.");
                                    return;
                                }
                                int imageWidth = 0;
                                int imageHeight = 0;
                                if (singlePhoto != null) {
                                    // A width or height of 0 means the size was never read, so
                                    // dimensions and EXIF date are loaded into the cache item on
                                    // demand.
                                    if (singlePhoto.width == 0 || singlePhoto.height == 0) {
                                        singlePhoto.loadDimensions();
                                        singlePhoto.title = PageRenderer.readExifDate(singlePhoto.path);
                                    }
                                    imageWidth = singlePhoto.width;
                                    imageHeight = singlePhoto.height;
                                    // A 90 or 270 EXIF rotation swaps a landscape-stored size so
                                    // it matches how the photo is shown. Example: stored 4000x3000
                                    // with rotation 90 gives 3000 wide and 4000 high.
                                    int exifRotation = AppUtils.getExifRotation(singlePhoto.path);
                                    if (90 == exifRotation || 270 == exifRotation) {
                                        if (singlePhoto.width > singlePhoto.height) {
                                            int temp = imageWidth;
                                            imageWidth = imageHeight;
                                            imageHeight = temp;
                                        }
                                    }
                                }

                                String photoPath;
                                String warningPath;
                                String photoType;
                                long photoSize;
                                if (storedItem.page == 0) {
                                    photoType = singlePhoto.extension;
                                    photoPath = singlePhoto.path;
                                    photoSize = singlePhoto.size;

                                    if (singlePhoto.width < 0 || singlePhoto.height < 0) {
                                        photoType = "UNKNOWN";
                                    }
                                    warningPath = photoPath;
                                } else {
                                    // SNS entries give their own size; their imageUrl field holds
                                    // the file extension, and the size is fixed at 30 MiB
                                    // (31,457,280 bytes), which passes the strict greater-than
                                    // test below. The dialog shows the description, the image URL
                                    // for Instagram entries.
                                    imageWidth = link.width;
                                    imageHeight = link.height;
                                    photoType = link.imageUrl;
                                    photoPath = StoragePaths.snsPhotoPaths[storedItem.page] + link.label;
                                    warningPath = link.description;
                                    photoSize = 1024 * 1024 * 30;
                                }

                                // A negative size marks the photo unreadable, which the format
                                // test below then rejects.
                                if (imageWidth < 0 || imageHeight < 0) {
                                    photoType = "UNKNOWN";
                                }

                                // The dialog gets the recommended and actual sizes; okVisible
                                // follows allLowAuthorized.
                                PhotoCheckDialog warning = new PhotoCheckDialog(SelectMainActivity.this);
                                warning.okVisible = allLowAuthorized;
                                if (storedItem.page == 0) {
                                    warning.local = false;
                                } else {
                                    warning.local = true;
                                }
                                warning.recommendWidth = minWidth;
                                warning.recommendHeight = minHeight;
                                warning.photoWidth = imageWidth;
                                warning.photoHeight = imageHeight;
                                final PhotoItem finalPhotoItem = singlePhoto;
                                final ListEntry finalLink = link;
                                final String finalPhotoPath = photoPath;
                                // If the user confirmed, the photo is added and then either
                                // returned at once in single-pick mode or its group header is
                                // updated and the grid redrawn.
                                warning.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        PhotoCheckDialog temp = (PhotoCheckDialog) dialog;

                                        if (temp.confirmed) {
                                            if (storedItem.page == 0) {
                                                finalPhotoItem.selected = true;
                                            } else {
                                                Objects.requireNonNull(finalLink);
                                            }
                                            bookmarks.add(storedItem);

                                            if (imgCount == 1) {
                                                PhotoInfo selectedPhoto = new PhotoInfo();
                                                String spath = finalPhotoPath;
                                                if (spath != null) {
                                                    selectedPhoto.path = spath;
                                                }
                                                selectedPhoto.timestamp = storedItem.bookId;
                                                selectedPhoto.updateRotationAndSize();
                                                finishWithResult(selectedPhoto);
                                            } else {
                                                // i is the adapter position, equal to the position
                                                // in items since the adapter holds that list.
                                                updateGroupChecked(items.get(i).groupPosition);
                                                refreshAdapter();
                                            }
                                        }
                                    }
                                });

                                // Tests run in order and the first failure opens the dialog with
                                // that one reason and stops: a format other than JPG, JPEG, PNG,
                                // HEIC or HEIF is tagged PNG; either side over 13000 pixels HIGH;
                                // a file over 30 MiB SIZE; a size below the minimum LOW. Only a
                                // confirm in the dialog then adds the photo.
                                if (!photoType.toLowerCase().equals("jpg") && !photoType.toLowerCase().equals("jpeg") && !photoType.toLowerCase().equals("png") && !photoType.toLowerCase().equals("heic") && !photoType.toLowerCase().equals("heif")) {
                                    warning.photoPaths.add(warningPath);
                                    warning.photoTypes.add("PNG");
                                    warning.hideCheckBox = true;
                                    warning.show();
                                    return;
                                }
                                if (imageWidth > 13000 || imageHeight > 13000) {
                                    warning.photoPaths.add(warningPath);
                                    warning.photoTypes.add("HIGH");
                                    warning.hideCheckBox = true;
                                    warning.show();
                                    return;
                                }
                                if (photoSize > 1024 * 1024 * 30) {
                                    warning.photoPaths.add(warningPath);
                                    warning.photoTypes.add("SIZE");
                                    warning.hideCheckBox = true;
                                    warning.show();
                                    return;
                                }
                                // Width and height are compared to minWidth and minHeight as they
                                // stand. Example with 370 by 760: a 1000x500 photo fails because
                                // 500 is under 760, while 500x1000 passes.
                                if (imageWidth < minWidth || imageHeight < minHeight) {
                                    warning.photoPaths.add(warningPath);
                                    warning.photoTypes.add("LOW");
                                    warning.hideCheckBox = true;
                                    warning.show();
                                    return;
                                }

                                // All tests passed: the photo is picked without a dialog.
                                if (storedItem.page == 0) {
                                    singlePhoto.selected = true;
                                } else {
                                    Objects.requireNonNull(link);
                                }
                                bookmarks.add(storedItem);

                                // In single-pick mode the first accepted photo ends the activity.
                                if (imgCount == 1) {
                                    PhotoInfo selectedPhoto = new PhotoInfo();
                                    if (photoPath != null) {
                                        selectedPhoto.path = photoPath;
                                    }
                                    selectedPhoto.timestamp = storedItem.bookId;
                                    selectedPhoto.updateRotationAndSize();
                                    finishWithResult(selectedPhoto);
                                }
                            }
                            // Also reached after a removal, so the group header drops its check.
                            updateGroupChecked(items.get(i).groupPosition);
                            refreshAdapter();
                            break;
                    }
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int i) {
                    super.onItemLongClick(adapter, view, i);

                    switch (SelectMainActivity.this.adapter.getItemViewType(i)) {
                        case 1:
                            break;
                        case 2:
                            // A drag end sets skipIndex, and this consumes it so one long click
                            // after the drag does nothing.
                            if (skipIndex) {
                                skipIndex = false;
                                return;
                            }
                            PhotoItem dateFindTest;

                            int imageIndex = SelectMainActivity.this.adapter.getData().get(i).value;
                            // Gallery photos get their size and EXIF date loaded into the cache
                            // before the viewer opens.
                            if (sourceType == 0) {
                                dateFindTest = PhotoCache.items.elementAt(imageIndex);
                                long itemId = dateFindTest.id;
                                if (dateFindTest.width == 0 || dateFindTest.height == 0) {
                                    dateFindTest.loadDimensions();
                                    dateFindTest.title = PageRenderer.readExifDate(dateFindTest.path);
                                }
                            }

                            // Opens the zoom viewer over the whole imageList at the pressed index;
                            // its OK result returns to onActivityResult under zoomRequestCode.
                            Intent imageZoomView = new Intent(SelectMainActivity.this, ImageZoomViewerActivity.class);
                            imageZoomView.putExtra("FromSNS", sourceType);
                            imageZoomView.putExtra("IMG_COUNT", imgCount);
                            imageZoomView.putExtra("ImageList", imageList);
                            imageZoomView.putExtra("Sel", imageIndex);
                            imageZoomView.putExtra("MIN_WIDTH", minWidth);
                            imageZoomView.putExtra("MIN_HEIGHT", minHeight);
                            imageZoomView.putExtra("ALLOW_EXCEPTION", allLowAuthorized);
                            startActivityForResult(imageZoomView, zoomRequestCode);
                            break;
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int i) {
                }
            });

            // A drag across the grid ends with toggleGroup on the row where it stopped; in
            // single-pick mode it does nothing.
            ItemDragListener del = new ItemDragListener() {
                @Override
                public void onDragStarted(View v, int from, int to) {
                }

                @Override
                public void onDragEnded(View v, int startItem, int endItem) {
                    if (imgCount == 1) {
                        return;
                    }
                    skipIndex = true;
                    toggleGroup(SelectMainActivity.this, endItem);
                }
            };

            // The divider builder also takes the drag listener above.
            DividerDecoration.Builder dividerBuilder = new DividerDecoration.Builder(1);
            dividerBuilder.divider = R.drawable.divider;
            dividerBuilder.drawLast = false;
            dividerBuilder.listener = del;
            photoRecyclerView.addItemDecoration(dividerBuilder.build());

            photoRecyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Keeps the count text and selected-photo strip in step with bookmarks after every redraw.
        updateSelectionInfo();

        photoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling stops with no room left below on Instagram and more than 23
                // photos listed, the cap is raised to the current count plus 100 and a fetch
                // starts unless one is running. Example: 96 photos listed gives a cap of 196.
                if (recyclerView.canScrollVertically(1) == false) {
                    // reached the bottom: load the next page of Instagram photos
                    if (sourceType == instagramSource && imageList.size() > 23) {
                        // The Instagram token is reread from the fenralix_photo preferences before
                        // each fetch.
                        SharedPreferences instaPrefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                        instagramToken = instaPrefs.getString("account_instagram_session", "");
                        maxPhotoCount = imageList.size() + 100;
                        if (!searching)
                            new InstagramFetchTask().execute();
                    }
                }
            }
        });
    }

    /**
     * Routes every button registered in onCreate; only the SNS source cases fall through to
     * rebuildItems at the end.
     */
    @Override
    public void onClick(View src) {
        int viewId = src.getId();
        switch (viewId) {
            // Select-all: searchCount becomes the session's count, the whole gallery or the
            // album's photo count, and processAll walks imageList from 0 with per-photo dialogs,
            // multiAdd off.
            case R.id.btnAllSelect:
                int photoCount = 0;
                if (sourceType != 0) {
                    photoCount = sessions.elementAt(sourceType).count;
                } else {
                    if (galleryId < 0) {
                        photoCount = PhotoCache.items.size();
                    } else {
                        photoCount = PhotoCache.countItemsInAlbum(galleryId);
                    }
                }
                searchCount = photoCount;
                multiAdd = false;
                processAll(0);
                return;
            // Remove-all clears each gallery photo's selected flag, every header check, and then
            // the bookmarks list; SNS entries carry no flag to clear.
            case R.id.btnAllRemoveSelected:
                for (Bookmark book : bookmarks) {
                    if (book.page == 0) {
                        PhotoItem found = PhotoCache.findItem(book.bookId);
                        found.selected = false;
                    } else {
                        ListEntry gallery = sessions.elementAt(book.page).entries.elementAt(book.bookId.intValue());
                        Objects.requireNonNull(gallery);
                    }
                }
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).checked == true)
                        items.get(i).checked = false;
                }
                bookmarks.clear();
                refreshAdapter();
                return;
            // Multi-pick confirm. Unless opened from a question, exactly imgCount photos are
            // required: none gives one message and any other count a message naming imgCount.
            case R.id.btnNext:
                if (!fromQuestion) {
                    if (bookmarks.size() == 0) {
                        OkMessageDialog photoFail = new OkMessageDialog(this, "사진을 선택해 주십시오.");
                        photoFail.show();
                        return;
                    } else if (bookmarks.size() != imgCount) {
                        OkMessageDialog photoFail = new OkMessageDialog(this, imgCount + "장을 선택해 주십시오.");
                        photoFail.show();
                        return;
                    }
                }

                // SNS picks whose file is not yet under the source's storage folder are paired as
                // URL (description) and target path for download.
                ArrayList<String> imagePaths = new ArrayList<>();
                ArrayList<String> photoPaths = new ArrayList<>();
                for (int i = 0; i < bookmarks.size(); i++) {
                    Bookmark bm = bookmarks.get(i);
                    if (bm.page != 0) {
                        ListEntry gallery = sessions.elementAt(bm.page).entries.elementAt(bm.bookId.intValue());
                        if (!FileUtils.exists(new File(StoragePaths.snsPhotoPaths[bm.page] + gallery.label))) {
                            imagePaths.add(gallery.description);
                            photoPaths.add(StoragePaths.snsPhotoPaths[bm.page] + gallery.label);
                        }
                    }
                }

                // With downloads needed, FileImportTask ends the activity once all succeed; its
                // resultInfo stays null here.
                if (imagePaths.size() > 0) {
                    FileImportTask importTask = new FileImportTask();
                    importTask.fileUrls = imagePaths;
                    importTask.filePaths = photoPaths;
                    importTask.execute();
                    return;
                }
                // No downloads needed: OK without extras, and the selection stays in the static
                // bookmarks list.
                setResult(RESULT_OK);
                finish();
                return;
            case R.id.btnBack:
                onBackPressed();
                return;
            // The title toggles the picker panel. Closing it returns to the current source: the
            // gallery rebuilds its album list, which re-clicks the current album, and an SNS
            // source reruns its button case. Opening it sets the all-photos title, shows the album
            // list and SNS buttons, and hides the grid.
            case R.id.txtDetailTitle:
                if (showSNSPanel) {
                    showSNSPanel = false;
                    if (sourceType == 0)
                        populateGalleryList();
                    else {
                        int sourceId;
                        if (sourceType == kakaoSource) {
                            sourceId = R.id.btnSNSKakao;
                        } else if (sourceType == googleSource) {
                            sourceId = R.id.btnSNSGoogle;
                        } else if (sourceType == facebookSource) {
                            sourceId = R.id.btnSNSFacebook;
                        } else if (sourceType == instagramSource) {
                            sourceId = R.id.btnSNSInstagram;
                        } else
                            return;

                        View snsBtn = findViewById(sourceId);
                        onClick(snsBtn);
                    }
                } else {
                    TextView article = findViewById(R.id.txtDetailTitle);
                    article.setText("모든 사진");

                    subPhoneLayout.setVisibility(View.VISIBLE);

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);

                    RelativeLayout layoutImage = findViewById(R.id.layoutImage);
                    layoutImage.setVisibility(View.GONE);

                    snsBottomLayout.setVisibility(View.VISIBLE);

                    showSNSPanel = true;
                }
                return;
            // Same toggle as the title.
            case R.id.btnSNSPhone:
                if (showSNSPanel) {
                    showSNSPanel = false;
                    if (sourceType == 0)
                        populateGalleryList();
                    else {
                        int sourceId;
                        if (sourceType == kakaoSource) {
                            sourceId = R.id.btnSNSKakao;
                        } else if (sourceType == googleSource) {
                            sourceId = R.id.btnSNSGoogle;
                        } else if (sourceType == facebookSource) {
                            sourceId = R.id.btnSNSFacebook;
                        } else if (sourceType == instagramSource) {
                            sourceId = R.id.btnSNSInstagram;
                        } else
                            return;

                        View snsBtn = findViewById(sourceId);

                        onClick(snsBtn);
                    }
                } else {
                    TextView article = findViewById(R.id.txtDetailTitle);
                    article.setText("모든 사진");

                    subPhoneLayout.setVisibility(View.VISIBLE);

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);

                    RelativeLayout layoutImage = findViewById(R.id.layoutImage);
                    layoutImage.setVisibility(View.GONE);

                    snsBottomLayout.setVisibility(View.VISIBLE);

                    showSNSPanel = true;
                }
                return;
            // An empty session (count 0) opens the login screen and stops, and onActivityResult
            // then switches source. Otherwise the source switches here and the case breaks to
            // rebuildItems(0). Google, Facebook and Instagram repeat this with their own screens
            // and titles.
            case R.id.btnSNSKakao:
                showSNSPanel = false;
                if (sessions.elementAt(kakaoSource).count == 0) {
                    Intent loginIntent = new Intent(SelectMainActivity.this, NewKaKaoLoginActivity.class);
                    startActivityForResult(loginIntent, kakaoLoginRequest);
                    overridePendingTransition(0, 0);
                    return;
                } else {
                    sourceType = kakaoSource;

                    TextView titleView = findViewById(R.id.txtDetailTitle);
                    titleView.setText("카카오스토리");

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    RelativeLayout layoutImage = findViewById(R.id.layoutImage);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);

                    snsBottomLayout.setVisibility(View.GONE);
                    imageList.clear();

                    for (int count = 0; count < sessions.elementAt(sourceType).entries.size(); ) {
                        imageList.add(count++);
                    }
                }
                break;
            case R.id.btnSNSGoogle:
                showSNSPanel = false;
                if (sessions.elementAt(googleSource).count == 0) {
                    Intent loginIntent = new Intent(SelectMainActivity.this, GoogleSignInActivity.class);
                    startActivityForResult(loginIntent, googleLoginRequest);
                    overridePendingTransition(0, 0);
                    return;
                } else {
                    sourceType = googleSource;

                    TextView titleView = findViewById(R.id.txtDetailTitle);
                    titleView.setText("구글드라이브");

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    RelativeLayout layoutImage = findViewById(R.id.layoutImage);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);

                    snsBottomLayout.setVisibility(View.GONE);
                    imageList.clear();

                    for (int count = 0; count < sessions.elementAt(sourceType).entries.size(); ) {
                        imageList.add(count++);
                    }
                }
                break;
            case R.id.btnSNSFacebook:
                showSNSPanel = false;
                if (sessions.elementAt(facebookSource).count == 0) {
                    Intent loginIntent = new Intent(SelectMainActivity.this, FacebookLoginActivity.class);
                    startActivityForResult(loginIntent, facebookLoginRequest);
                    overridePendingTransition(0, 0);
                    return;
                } else {
                    sourceType = facebookSource;
                    TextView titleView = findViewById(R.id.txtDetailTitle);
                    titleView.setText("페이스북");

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    RelativeLayout layoutImage = findViewById(R.id.layoutImage);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);

                    snsBottomLayout.setVisibility(View.GONE);
                    imageList.clear();

                    for (int count = 0; count < sessions.elementAt(sourceType).entries.size(); ) {
                        imageList.add(count++);
                    }
                }
                break;
            case R.id.btnSNSInstagram:
                showSNSPanel = false;
                if (sessions.elementAt(instagramSource).count == 0) {
                    Intent loginIntent = new Intent(SelectMainActivity.this, InstagramLoginActivity.class);

                    startActivityForResult(loginIntent, instagramLoginRequest);
                    overridePendingTransition(0, 0);
                    return;
                } else {
                    sourceType = instagramSource;

                    TextView titleView = findViewById(R.id.txtDetailTitle);
                    titleView.setText("인스타그램");

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    RelativeLayout layoutImage = findViewById(R.id.layoutImage);
                    layoutImage.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);

                    snsBottomLayout.setVisibility(View.GONE);
                    imageList.clear();

                    for (int count = 0; count < sessions.elementAt(sourceType).entries.size(); ) {
                        imageList.add(count++);
                    }
                }
                break;
            // The chosen index, 0 or 1, is saved in sortOrder, which opening an album reuses, and
            // rebuilds the rows at once.
            case R.id.txtSortType:
                AlertDialog.Builder sortDialog = new AlertDialog.Builder((SelectMainActivity.this), AlertDialog.THEME_HOLO_LIGHT);
                sortDialog.setTitle("정렬방식선택");
                sortDialog.setItems(sortStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortOrder = which;
                        rebuildItems(sortOrder);
                    }
                });

                AlertDialog dialog = sortDialog.create();
                dialog.show();
                return;
            default:
                return;
        }

        // Reached only by the SNS cases, which list their entries unsorted.
        rebuildItems(0);
    }

    /**
     * A header is checked only when every child photo is bookmarked under the current source, and
     * the scan stops at the first unpicked child. Example: three children with the second unpicked
     * gives a count of 1, not 3, so the header is unchecked. A header with no children counts as
     * checked, since 0 equals 0.
     */
    public final void updateGroupChecked(int groupPosition) {
        ListItem<Integer> group = items.get(groupPosition);
        int checkedCount = 0;
        for (int index = 0; index < group.children.size(); index++) {
            // children hold row positions in items; each row's value is the photo's index in the
            // cache or session.
            int imageIndex = items.get((group.children.get(index))).value;
            Long imageId;
            if (sourceType == 0) {
                PhotoItem singlePhoto = PhotoCache.items.elementAt(imageIndex);
                imageId = singlePhoto.id;
            } else {
                ListEntry singlePhoto = sessions.elementAt(sourceType).entries.elementAt(imageIndex);
                imageId = singlePhoto.entryId;
            }
            boolean match = false;

            for (int k = 0; k < bookmarks.size(); k++) {
                if (bookmarks.get(k).bookId.equals(imageId) && bookmarks.get(k).page == sourceType) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                break;
            }
            checkedCount++;
        }

        if (checkedCount == group.children.size()) {
            group.checked = true;
        } else {
            group.checked = false;
        }
    }

    /**
     * Returns the position in items of the photo row showing imageList[singlePosition], or 0 when
     * none matches; callers read groupPosition from that row.
     */
    public final int findGroupPosition(int singlePosition) {
        int dateIndex = 0;
        for (int iCount = 0; iCount < items.size(); iCount++) {
            if (items.get(iCount).itemType == 2) {
                if (imageList.get(singlePosition) == (items.get(iCount).value)) {
                    dateIndex = iCount;
                    break;
                }
            }
        }
        return dateIndex;
    }

    /**
     * Static helper for a header row. A checked group is cleared of all its picks; an unchecked
     * one starts MultiAsync to add its children, unless the cap is already reached.
     */
    public static void toggleGroup(SelectMainActivity activity, int position) {
        ListItem<Integer> clicked = activity.adapter.getData().get(position);
        if (clicked.children.size() == 0)
            return;

        if (clicked.checked) {
            clicked.checked = false;
            PhotoItem unselItem = null;
            ListEntry unselGallery = null;
            // Child n is read at position + n, matching how rebuildItems appends photo rows right
            // after their header.
            for (int index = 1; index <= clicked.children.size(); index++) {
                int imageIndex = activity.adapter.getData().get(position + index).value;
                Long imageId;
                if (activity.sourceType == 0) {
                    unselItem = PhotoCache.items.elementAt(imageIndex);
                    imageId = unselItem.id;
                } else {
                    unselGallery = sessions.elementAt(activity.sourceType).entries.elementAt(imageIndex);
                    imageId = unselGallery.entryId;
                }
                Bookmark singleBook = null;
                boolean match = false;
                for (int k = 0; k < bookmarks.size(); k++) {
                    if (bookmarks.get(k).bookId.equals(imageId) && bookmarks.get(k).page == activity.sourceType) {
                        singleBook = bookmarks.get(k);
                        match = true;
                        break;
                    }
                }

                if (match) {
                    if (singleBook.page == 0) {
                        unselItem.selected = false;
                    } else {
                        Objects.requireNonNull(unselGallery);
                    }
                    BookmarkStore.remove(bookmarks, singleBook);
                }
            }

            activity.refreshAdapter();
        } else if (bookmarks.size() == activity.imgCount) {
            // The cap is already reached, so nothing is added and a message names imgCount.
            activity.showMessage(activity.imgCount + "장의 사진을 선택해 주십시오.");
        } else if (bookmarks.size() < activity.imgCount && clicked.children.size() != 0) {
            // MultiAsync reads searchPosition and pendingProcs, so both are set before it starts;
            // pendingProcs begins at the child count.
            activity.searchPosition = clicked;
            activity.pendingProcs = activity.searchPosition.children.size();

            activity.new MultiAsync().execute();
        }
    }

    /**
     * Adds a date group's photos one at a time off the main thread. A passing photo is added at
     * once. On a low-resolution photo with allLowAuthorized set it stops and shows a dialog, and
     * the dismiss listener starts a new MultiAsync to continue; any other failing photo is
     * skipped. With multiAdd set, resolution is not checked.
     */
    public class MultiAsync extends AsyncTask<Void, Integer, Void> {

        /**
         * Built fresh in onPreExecute for each task; cacheEntry stays null unless doInBackground
         * pauses on a photo.
         */
        public PhotoCheckDialog warning;

        @Override
        protected void onPreExecute() {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            warning = new PhotoCheckDialog(SelectMainActivity.this);
            warning.local = false;
            warning.recommendWidth = minWidth;
            warning.recommendHeight = minHeight;
            warning.cacheEntry = null;
            warning.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PhotoCheckDialog temp = (PhotoCheckDialog) dialog;

                    // A confirm adds the paused photo with flagged set, and the dialog's checkbox
                    // becomes multiAdd for the remaining children.
                    if (temp.confirmed == true) {
                        PhotoItem tmpItem = temp.cacheEntry;
                        tmpItem.selected = true;

                        Bookmark newBookmark = new Bookmark();
                        newBookmark.page = sourceType;
                        newBookmark.bookId = tmpItem.id;
                        newBookmark.flagged = true;
                        bookmarks.add(newBookmark);

                        if (temp.checked == true) {
                            multiAdd = true;
                        } else {
                            multiAdd = false;
                        }
                    }

                    // Confirmed or not, the paused photo is counted done and the next task starts
                    // at the following child.
                    pendingProcs--;
                    new MultiAsync().execute();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is done when the selection already holds exactly imgCount photos.
            if (bookmarks.size() != imgCount) {
                while (pendingProcs > 0) {
                    // Stops and clears the remaining count once the cap is hit partway through a
                    // group.
                    if (bookmarks.size() >= imgCount) {
                        pendingProcs = 0;
                        break;
                    }
                    ArrayList<Integer> children = searchPosition.children;
                    // Next child: with 5 children and pendingProcs 5 this reads children[0]; with
                    // pendingProcs 3, children[2].
                    int listPos = children.get(children.size() - pendingProcs);
                    int imageIndex = adapter.getData().get(listPos).value;

                    Bookmark bookmark = new Bookmark();
                    PhotoItem singlePhoto;
                    ListEntry singleItem;

                    bookmark.page = sourceType;
                    if (bookmark.page == 0) {
                        singlePhoto = PhotoCache.items.elementAt(imageIndex);
                        bookmark.bookId = singlePhoto.id;
                        singleItem = null;
                    } else {
                        singleItem = sessions.elementAt(bookmark.page).entries.elementAt(imageIndex);
                        bookmark.bookId = singleItem.entryId;
                        singlePhoto = null;
                    }

                    // An already-bookmarked photo is passed over and counted done at the end of
                    // the loop.
                    if (BookmarkStore.indexOf(bookmarks, bookmark) < 0) {
                        if (singlePhoto.width == 0 || singlePhoto.height == 0) {
                            singlePhoto.loadDimensions();
                            singlePhoto.title = PageRenderer.readExifDate(singlePhoto.path);
                        }
                        int imageWidth = singlePhoto.width;
                        int imageHeight = singlePhoto.height;
                        int exifRotation = AppUtils.getExifRotation(singlePhoto.path);
                        // Same EXIF swap as the tap path.
                        if (90 == exifRotation || 270 == exifRotation) {
                            if (singlePhoto.width > singlePhoto.height) {
                                int temp = imageWidth;
                                imageWidth = imageHeight;
                                imageHeight = temp;
                            }
                        }

                        String photoType;
                        long photoSize;
                        String thumbnailPath;
                        if (bookmark.page == 0) {
                            photoType = singlePhoto.extension;
                            thumbnailPath = singlePhoto.path;
                            photoSize = singlePhoto.size;
                        } else {
                            imageWidth = singleItem.width;
                            imageHeight = singleItem.height;
                            photoType = singleItem.imageUrl;
                            thumbnailPath = singleItem.description;
                            photoSize = 1024 * 1024 * 30;
                        }
                        if (imageWidth < 0 || imageHeight < 0) {
                            photoType = "UNKNOWN";
                        }

                        // The shorter side moves into imageWidth, so the checks compare the short
                        // side to minWidth and the long side to minHeight whatever the
                        // orientation. Example: 4000x3000 becomes 3000x4000 and passes 370 by 760.
                        if (imageWidth > imageHeight) {
                            int temp = imageWidth;
                            imageWidth = imageHeight;
                            imageHeight = temp;
                        }

                        // Bulk mode adds any photo with an allowed format, within 13000 pixels and
                        // 30 MiB, without the resolution test or a dialog.
                        if (multiAdd) {
                            if ((photoType.toLowerCase().equals("jpg") || photoType.toLowerCase().equals("jpeg") || photoType.toLowerCase().equals("png") || photoType.toLowerCase().equals("heic") || photoType.toLowerCase().equals("heif"))
                                    && imageWidth <= 13000 && imageHeight <= 13000 && photoSize <= 1024 * 1024 * 30) {
                                if (bookmark.page != 0) {
                                    Objects.requireNonNull(singleItem);
                                } else {
                                    singlePhoto.selected = true;
                                }
                                bookmarks.add(bookmark);
                            }
                            pendingProcs--;
                            continue;
                        }

                        if ((photoType.toLowerCase().equals("jpg") || photoType.toLowerCase().equals("jpeg") || photoType.toLowerCase().equals("png") || photoType.toLowerCase().equals("heic") || photoType.toLowerCase().equals("heif"))
                                && imageWidth <= 13000 && imageHeight <= 13000 && photoSize <= 1024 * 1024 * 30) {
                            // Meets the minimum: added without a dialog and counted done.
                            if (imageWidth >= minWidth && imageHeight >= minHeight) {
                                if (bookmark.page == 0) {
                                    singlePhoto.selected = true;
                                } else {
                                    Objects.requireNonNull(singleItem);
                                }
                                bookmarks.add(bookmark);
                                pendingProcs--;
                                continue;
                            }
                            // Without allLowAuthorized a low-resolution photo falls through and is
                            // skipped.
                            if (allLowAuthorized) {
                                // stop here and let the dialog ask about the low resolution photo
                                warning.cacheEntry = singlePhoto;
                                warning.photoWidth = imageWidth;
                                warning.photoHeight = imageHeight;
                                warning.photoPaths.add(thumbnailPath);
                                warning.photoTypes.add("LOW");
                                // pendingProcs is not decremented here; the dismiss listener does
                                // it, so the next task starts at the child after this one.
                                return null;
                            }
                        }
                    }
                    // Already picked or failing a test: counted done and not added.
                    pendingProcs--;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the loading view and drops any pending loadingHandler message before a
            // possible dialog.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            if (warning.cacheEntry != null) {
                warning.show();
            }

            // With the group finished, multiAdd resets and the group's header is rechecked through
            // its first child's groupPosition.
            if (pendingProcs == 0) {
                multiAdd = false;
                updateGroupChecked(items.get(searchPosition.children.get(0)).groupPosition);

                refreshAdapter();
            }
        }
    }

    /**
     * Select-all over imageList from index. Without multiAdd it checks one photo, adds it and
     * recurses to the next, or opens a warning dialog whose dismiss listener carries on; with
     * multiAdd it adds every passing photo in one loop. It stops at the end of the list or once
     * imgCount is reached.
     */
    public final void processAll(int index) {
        searchIndex = index;
        if (searchIndex < searchCount && bookmarks.size() < imgCount) {
            // Bulk mode: no dialogs, with all tests applied including resolution.
            if (multiAdd) {
                int photoCount;
                if (sourceType != 0) {
                    photoCount = sessions.elementAt(sourceType).count;
                } else {
                    photoCount = galleryId < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(galleryId);
                }
                // Walks i from 0 rather than from index, so earlier photos are met again and
                // skipped when already bookmarked.
                for (int i = 0; i < photoCount && bookmarks.size() < imgCount; i++) {
                    Bookmark bookmark = new Bookmark();
                    PhotoItem singlePhoto;
                    ListEntry singleItem;
                    int imageWidth;
                    int imageHeight;
                    String photoType;
                    long photoSize;
                    if (sourceType == 0) {
                        singlePhoto = PhotoCache.items.elementAt(imageList.get(i));
                        imageWidth = singlePhoto.width;
                        imageHeight = singlePhoto.height;
                        bookmark.page = 0;
                        bookmark.bookId = singlePhoto.id;
                        photoType = singlePhoto.extension;
                        photoSize = singlePhoto.size;
                        singleItem = null;
                    } else {
                        singleItem = sessions.elementAt(sourceType).entries.get(i);
                        imageWidth = singleItem.width;
                        imageHeight = singleItem.height;
                        bookmark.page = sourceType;
                        bookmark.bookId = singleItem.entryId;
                        photoType = singleItem.imageUrl;
                        singlePhoto = null;
                        photoSize = 1024 * 1024 * 30;
                    }
                    // Example with 370 by 760: 500x1000 becomes width 1000 and height 500, and 500
                    // ≥ 370 and 1000 ≥ 760 pass.
                    if (!BookmarkStore.contains(bookmarks, bookmark)) {
                        // longer side into imageWidth
                        if (imageWidth <= imageHeight) {
                            int temp = imageWidth;
                            imageWidth = imageHeight;
                            imageHeight = temp;
                        }
                        if (imageHeight >= minWidth && imageWidth >= minHeight
                                && (photoType.toLowerCase().equals("jpg") || photoType.toLowerCase().equals("jpeg") || photoType.toLowerCase().equals("png") || photoType.toLowerCase().equals("heic") || photoType.toLowerCase().equals("heif"))
                                && imageHeight <= 13000 && imageWidth <= 13000 && photoSize <= 1024 * 1024 * 30) {
                            bookmarks.add(bookmark);
                            if (sourceType == 0) {
                                singlePhoto.selected = true;
                            } else {
                                Objects.requireNonNull(singleItem);
                            }
                        }
                    }
                    // Each step refreshes the header of the group holding the photo at position i.
                    updateGroupChecked(items.get(findGroupPosition(i)).groupPosition);
                }
                refreshAdapter();
                refreshAdapter();
                updateSelectionInfo();
                multiAdd = false;
                return;
            }

            // Single-step mode for the photo at searchIndex; gallery photos get their size loaded
            // on demand.
            Bookmark bookmark = new Bookmark();
            int imageWidth;
            int imageHeight;
            long photoSize;
            String photoPath;
            String photoType;
            PhotoItem singlePhoto;
            ListEntry singleItem;

            if (sourceType == 0) {
                singlePhoto = PhotoCache.items.elementAt(imageList.get(searchIndex));
                bookmark.bookId = singlePhoto.id;
                bookmark.page = 0;
                if (singlePhoto.width == 0 || singlePhoto.height == 0) {
                    singlePhoto.loadDimensions();
                    singlePhoto.title = PageRenderer.readExifDate(singlePhoto.path);
                }
                imageWidth = singlePhoto.width;
                imageHeight = singlePhoto.height;
                photoType = singlePhoto.extension;
                photoPath = singlePhoto.path;
                photoSize = singlePhoto.size;
                singleItem = null;
            } else {
                singleItem = sessions.elementAt(sourceType).entries.get(searchIndex);
                bookmark.bookId = singleItem.entryId;
                bookmark.page = sourceType;
                imageWidth = singleItem.width;
                imageHeight = singleItem.height;
                photoType = singleItem.imageUrl;
                photoPath = StoragePaths.snsPhotoPaths[bookmark.page] + singleItem.label;
                photoSize = 1024 * 1024 * 30;
                singlePhoto = null;
            }

            // Warning dialog for this photo, shown only when a test below fails.
            PhotoWarningDialog warning = new PhotoWarningDialog(this);
            if (bookmark.page == 0) {
                warning.local = false;
            } else {
                warning.local = true;
            }

            // An already-picked photo moves straight on to the next index.
            if (!BookmarkStore.contains(bookmarks, bookmark)) {
                // shorter side into imageWidth
                if (imageWidth > imageHeight) {
                    int temp = imageWidth;
                    imageWidth = imageHeight;
                    imageHeight = temp;
                }
                // Test order differs from the tap path: format (PNG tag), then the minimum on
                // short and long side (LOW), then 13000 pixels (HIGH), then 30 MiB (SIZE).
                if (!photoType.toLowerCase().equals("jpg") && !photoType.toLowerCase().equals("jpeg") && !photoType.toLowerCase().equals("png") && !photoType.toLowerCase().equals("heic") && !photoType.toLowerCase().equals("heif")) {
                    warning.photoPaths.add(photoPath);
                    warning.photoTypes.add("PNG");
                } else if (imageWidth >= minWidth && imageHeight >= minHeight) {
                    if (imageWidth <= 13000 && imageHeight <= 13000) {
                        if (photoSize <= 1024 * 1024 * 30) {
                            if (bookmark.page == 0) {
                                singlePhoto.selected = true;
                            } else {
                                Objects.requireNonNull(singleItem);
                            }
                            bookmarks.add(bookmark);
                            updateGroupChecked(items.get(findGroupPosition(searchIndex)).groupPosition);
                            // After adding, stops and redraws once when the list ends or the cap
                            // is hit; otherwise recurses on the next index, so a run of passing
                            // photos nests one call per photo.
                            if (++searchIndex >= searchCount || bookmarks.size() >= imgCount) {
                                multiAdd = false;
                                updateSelectionInfo();
                                refreshAdapter();
                                return;
                            }
                            processAll(searchIndex);
                        } else {
                            warning.photoPaths.add(photoPath);
                            warning.photoTypes.add("SIZE");
                        }
                    } else {
                        warning.photoPaths.add(photoPath);
                        warning.photoTypes.add("HIGH");
                    }
                } else {
                    warning.photoPaths.add(photoPath);
                    warning.photoTypes.add("LOW");
                }
            } else {
                // Same stop test as above, for a photo that was already picked.
                if (++searchIndex >= searchCount || bookmarks.size() >= imgCount) {
                    multiAdd = false;
                    updateSelectionInfo();
                    refreshAdapter();
                    return;
                }
                updateGroupChecked(items.get(findGroupPosition(searchIndex - 1)).groupPosition);
                processAll(searchIndex);
            }

            // Reached after a recursive call returns or after a failure; the dialog shows only
            // when a test added a path.
            if (warning.photoPaths.size() > 0) {
                warning.show();
                warning.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PhotoWarningDialog temp = (PhotoWarningDialog) dialog;
                        // Cancelling ends select-all at this photo without advancing or redrawing.
                        if (temp.cancelled) {
                            return;
                        }
                        updateGroupChecked(items.get(findGroupPosition(searchIndex)).groupPosition);
                        // The failed photo is left out and the walk moves on; choosing to continue
                        // switches the rest to bulk mode.
                        int nextIndex = ++searchIndex;
                        if (temp.continueSelection) {
                            multiAdd = true;
                        } else {
                            multiAdd = false;
                        }
                        // Continues while photos remain and there is room; otherwise resets
                        // multiAdd and redraws.
                        if (nextIndex < searchCount && bookmarks.size() < imgCount) {
                            processAll(searchIndex);
                            return;
                        }
                        multiAdd = false;
                        refreshAdapter();
                        updateSelectionInfo();
                    }
                });
            }
            return;
        }

        // Nothing left to check or the cap is reached: redraw only.
        refreshAdapter();
        updateSelectionInfo();
    }

    /**
     * Shows the picked count over imgCount in the count text and the picked photos in the
     * horizontal strip, whose adapter is built once with a remove handler; a delayed message then
     * scrolls the strip.
     */
    public final void updateSelectionInfo() {

        final HorizontalListView selPhotoListView = findViewById(R.id.selPhotoListView);
        // Returns early when the layout has no count text or bookmarks is null.
        if (findViewById(R.id.txtSelInfo) == null)
            return;

        if (bookmarks == null)
            return;
        TextView selectCount = findViewById(R.id.txtSelInfo);
        // Markup with two font colours is passed with the bookmarks and imgCount to TextFormatter,
        // which sets the count view.
        StringBuilder sb = new StringBuilder();
        sb.append("<font color='#ffc73c'>");
        TextFormatter.appendSize(bookmarks, sb, "</font>장 / <font color='#ffffff'>");
        TextFormatter.setText(sb, imgCount, "</font>장", selectCount);

        if (faceOptions == null) {
            View.OnClickListener itemRemove = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each strip item's tag holds its Bookmark. Removing a gallery photo also
                    // clears its selected flag and, while the gallery is shown, rechecks the
                    // header of the row showing that photo.
                    Bookmark bookmark = (Bookmark) view.getTag();
                    BookmarkStore.remove(bookmarks, bookmark);

                    if (bookmark.page == 0) {
                        PhotoItem singlePhoto = PhotoCache.findItem(bookmark.bookId);
                        singlePhoto.selected = false;
                        // The photo's current row in items, if shown, finds the row's group.
                        if (sourceType == 0) {
                            for (ListItem<Integer> row : items) {
                                if (row.itemType == 2 && PhotoCache.items.elementAt(row.value) == singlePhoto) {
                                    updateGroupChecked(row.groupPosition);
                                    break;
                                }
                            }
                        }
                    } else {
                        ListEntry singlePhoto = sessions.elementAt(bookmark.page).entries.get(bookmark.bookId.intValue());
                        Objects.requireNonNull(singlePhoto);
                    }
                    refreshAdapter();
                }
            };

            // Built only on the first call, since faceOptions stays set afterwards.
            faceOptions = new FaceCheckConfig(this, itemRemove, displayOptions, imageLoader);
            selPhotoListView.setAdapter(faceOptions);
        }

        faceOptions.notifyDataSetChanged();

        // A new handler per call; after 300 ms it calls scrollToEnd with an 80 dp item size so the
        // strip moves toward its end.
        Handler resizeImage = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                int thumbSize = AppUtils.dipToPx(SelectMainActivity.this, 80.0F);
                ContentValuesHelper.scrollToEnd(bookmarks, thumbSize, selPhotoListView);
                return true;
            }
        });
        resizeImage.sendEmptyMessageDelayed(0, 300);

    }

    /**
     * Cancels without touching bookmarks and without an exit animation.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Single-pick exit: SNS picks missing on disk are first downloaded by FileImportTask, which
     * returns selectedPhoto as SelFile once all succeed; otherwise it is returned at once.
     */
    public final void finishWithResult(PhotoInfo selectedPhoto) {

        ArrayList<String> imagePaths = new ArrayList<>();
        ArrayList<String> photoPaths = new ArrayList<>();
        // Same missing-file scan as the next button: URL from description, target path from the
        // source folder and label.
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bm = bookmarks.get(i);
            if (bm.page != 0) {
                ListEntry gallery = sessions.elementAt(bm.page).entries.elementAt(bm.bookId.intValue());
                if (!FileUtils.exists(new File(StoragePaths.snsPhotoPaths[bm.page] + gallery.label))) {
                    imagePaths.add(gallery.description);
                    photoPaths.add(StoragePaths.snsPhotoPaths[bm.page] + gallery.label);
                }
            }
        }

        if (imagePaths.size() > 0) {
            FileImportTask importTask = new FileImportTask();
            importTask.fileUrls = imagePaths;
            importTask.filePaths = photoPaths;
            importTask.resultInfo = selectedPhoto;
            importTask.execute();
        } else {
            Intent intent = new Intent();
            intent.putExtra("SelFile", selectedPhoto);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Polls every 50 ms until the grid container has a width, then loads photos, builds the album
     * list (which opens the first row on first load), hides the loading view and shows the gallery
     * help.
     */
    public final Handler layoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (imageLayout.getWidth() <= 0) {
                SelectMainActivity.this.layoutHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                loadNewPhotos();
                populateGalleryList();

                loadingHandler.removeMessages(0);
                loadingLayout.setVisibility(View.GONE);
                showGalleryHelp();
            }
            return true;
        }
    });

    /**
     * Polls every 50 ms until loadedCount equals lastCount, then hands over to layoutHandler;
     * onCreate starts it.
     */
    public final Handler waitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (loadedCount != lastCount) {
                SelectMainActivity.this.waitHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                layoutHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * Reads the options, wires every button to onClick, builds the grid adapter over the still
     * empty items, and starts the polling chain that loads the gallery.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent invokeIntent = getIntent();
        setContentView(R.layout.layout_gallery);

        imgCount = invokeIntent.getIntExtra("IMG_COUNT", imgCount);
        minWidth = invokeIntent.getIntExtra("MIN_WIDTH", minWidth);
        minHeight = invokeIntent.getIntExtra("MIN_HEIGHT", minHeight);
        fromQuestion = invokeIntent.getBooleanExtra("FROM_QUESTION", false);
        allLowAuthorized = invokeIntent.getBooleanExtra("ALLOW_LOW", false);

        // bookmarks is static, so picks from an earlier launch survive; single-pick mode clears
        // them, multi-pick mode keeps them.
        if (imgCount == 1) {
            bookmarks.clear();
        }

        titleText = findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);

        listLayout = findViewById(R.id.layoutList);
        loadingLayout = findViewById(R.id.layoutLoading);
        snsBottomLayout = findViewById(R.id.layoutSNSBottom);
        bottomLayout = findViewById(R.id.layoutBottom);

        LinearLayout selPhotoListLayout = findViewById(R.id.selPhotoList);
        RelativeLayout warningLayout = findViewById(R.id.layoutNewLoading);
        ScrollView galleryLayout = findViewById(R.id.GalleryList);
        GridView imageGrid = findViewById(R.id.ImageGrid);
        subPhoneLayout = findViewById(R.id.layoutSubPhone);
        photoRecyclerView = findViewById(R.id.recyclerView);
        imageLayout = findViewById(R.id.layoutImage);

        imageLayout.setVisibility(View.GONE);
        findViewById(R.id.layoutPreview).setVisibility(View.GONE);
        findViewById(R.id.btnUpDownPreview).setVisibility(View.GONE);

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

        // No confirm button or bottom bar in single-pick mode, since a tap returns the photo.
        int itemCount = imgCount;
        View nextButton = findViewById(R.id.btnNext);
        if (itemCount == 1) {
            nextButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }

        // The all-photos title is set only when the cache already has ids.
        if (PhotoCache.itemIds.size() > 0) {
            titleText.setText("모든 사진");
        }

        // Creating the adapter now means later rebuilds only notify it.
        refreshAdapter();

        // Grid and loading view are shown while the picker panel starts hidden, and select-all is
        // hidden.
        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

        waitHandler.sendEmptyMessageDelayed(0, 50);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume follows onCreate, whose polling does the load; later resumes rebuild
        // the album list only when loadNewPhotos reports a change.
        if (!firstResume) {
            if (loadNewPhotos()) {
                populateGalleryList();
            }
        } else {
            firstResume = false;
        }
    }

    /**
     * Rebuilds the album panel: row 0 is all photos with id -1, and the rows after it are the
     * PhotoCache albums. Tapping a row or its thumbnail puts the positions of that album's photos
     * from PhotoCache.items into imageList, switches to the gallery source and rebuilds with the
     * saved sort.
     */
    public final void populateGalleryList() {
        listLayout.removeAllViews();

        int size = PhotoCache.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        // size + 1 rows because of the extra first row; album k is on row k + 1, so 3 albums give
        // rows 0 to 3.
        for (int index = 0; index < size + 1; index++) {
            View databaseItem = inflater.inflate(R.layout.selgallery_item, null);

            int albumId;
            if (index != 0) {
                PhotoAlbum gallery = PhotoCache.albums.elementAt(index - 1);
                albumId = gallery.albumId;

                TextView galleryName = databaseItem.findViewById(R.id.txtGalleryName);
                galleryName.setText(gallery.bucketName);

                TextView photoCount = databaseItem.findViewById(R.id.txtTotalCount);
                CountTextFormatter.appendAndSet(new StringBuilder(), gallery.itemCount, "장", photoCount);

                // A failed thumbnail load leaves the row without a picture; an OutOfMemoryError is
                // printed.
                try {
                    PhotoItem firstImage = PhotoCache.findItem(gallery.firstItemId);

                    String photoUri = "file://" + firstImage.path;
                    imageLoader.displayImage(photoUri, (ImageView) databaseItem.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                TextView galleryName = databaseItem.findViewById(R.id.txtGalleryName);
                galleryName.setText("모든 사진");

                TextView photoCount = databaseItem.findViewById(R.id.txtTotalCount);
                StringBuilder builder = new StringBuilder();
                CountTextFormatter.setCount(PhotoCache.items, builder, "장", photoCount);

                // The all-photos row uses the first album's first photo as its thumbnail.
                if (PhotoCache.albums.size() > 0) {
                    PhotoAlbum gallery = PhotoCache.albums.elementAt(0);
                    try {
                        PhotoItem firstImage = PhotoCache.findItem(gallery.firstItemId);

                        String photoUri = "file://" + firstImage.path;
                        imageLoader.displayImage(photoUri, (ImageView) databaseItem.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception e) {
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                albumId = -1;
            }

            // The tag carries the album id that the click handlers read back.
            databaseItem.setTag(albumId);

            databaseItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Album row click; the thumbnail handler below repeats it. An album id no
                    // longer found stops before the grid is refilled.
                    galleryId = (int) v.getTag();

                    subPhoneLayout.setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

                    imageLayout.setVisibility(View.VISIBLE);

                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);

                    snsBottomLayout.setVisibility(View.GONE);

                    if (galleryId >= 0) {
                        selectedGallery = PhotoCache.findAlbum(galleryId);
                        if (selectedGallery == null)
                            return;
                        titleText.setText(selectedGallery.bucketName);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    // imageList gets the positions in PhotoCache.items of the album's photos, or
                    // of every photo for id -1.
                    imageList.clear();

                    int itemCount = PhotoCache.items.size();
                    for (int count = 0; count < itemCount; count++) {
                        PhotoItem currentItem = PhotoCache.items.elementAt(count);

                        if (galleryId < 0 || currentItem.albumId == galleryId) {
                            imageList.add(count);
                        }
                    }

                    // Switching back to the gallery closes the panel and scrolls to the top before
                    // the rows are rebuilt.
                    showSNSPanel = false;
                    sourceType = 0;
                    photoRecyclerView.scrollToPosition(0);
                    rebuildItems(sortOrder);
                }
            });

            databaseItem.findViewById(R.id.imgGalleryPhoto).setTag(albumId);
            // Thumbnail click with the same steps as the row click.
            databaseItem.findViewById(R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    galleryId = (int) v.getTag();

                    subPhoneLayout.setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

                    imageLayout.setVisibility(View.VISIBLE);

                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);

                    snsBottomLayout.setVisibility(View.GONE);

                    if (galleryId >= 0) {
                        selectedGallery = PhotoCache.findAlbum(galleryId);
                        if (selectedGallery == null)
                            return;
                        titleText.setText(selectedGallery.bucketName);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    imageList.clear();

                    int itemCount = PhotoCache.items.size();
                    for (int count = 0; count < itemCount; count++) {
                        PhotoItem currentItem = PhotoCache.items.elementAt(count);

                        if (galleryId < 0 || currentItem.albumId == galleryId) {
                            imageList.add(count);
                        }
                    }

                    showSNSPanel = false;
                    sourceType = 0;
                    photoRecyclerView.scrollToPosition(0);
                    rebuildItems(sortOrder);
                }
            });

            // reselect the current album, or "all photos" on the first load
            if ((!firstLoad && galleryId >= 0) || index != 0) {
                // Row 0 is clicked on the first load and later whenever galleryId is negative; any
                // other row is clicked when its id equals galleryId. Example: galleryId 5 clicks
                // only the row of album 5.
                if (albumId == galleryId)
                    databaseItem.callOnClick();
            } else {
                databaseItem.callOnClick();
                firstLoad = false;
            }

            // The last row drops its splitter.
            if (index == size) {
                databaseItem.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }

            listLayout.addView(databaseItem, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * For the gallery, sorts imageList by sortType and groups consecutive photos with the same
     * date string under header rows; for SNS sources adds one plain row per imageList entry. Ends
     * with refreshAdapter.
     */
    public final void rebuildItems(int sortType) {

        items.clear();

        if (sourceType == 0) {
            // sortType 0 puts the newest dateTaken first and 1 the oldest, a null dateTaken
            // counting as 0; 2 and 3 sort the date string descending and ascending.
            if (sortType == 0) {
                java.util.Collections.sort(imageList, new java.util.Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        Long time1 = PhotoCache.items.elementAt(o2).dateTaken;
                        if (time1 == null) time1 = Long.valueOf(0);

                        Long time2 = PhotoCache.items.elementAt(o1).dateTaken;
                        if (time2 == null) time2 = Long.valueOf(0);

                        return time1.compareTo(time2);
                    }
                });
            } else if (sortType == 1) {
                java.util.Collections.sort(imageList, new java.util.Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        Long time1 = PhotoCache.items.elementAt(o1).dateTaken;
                        if (time1 == null) time1 = Long.valueOf(0);

                        Long time2 = PhotoCache.items.elementAt(o2).dateTaken;
                        if (time2 == null) time2 = Long.valueOf(0);

                        return time1.compareTo(time2);
                    }
                });
            } else if (sortType == 2) {
                java.util.Collections.sort(imageList, new java.util.Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return PhotoCache.items.elementAt(o2).date.compareTo(PhotoCache.items.elementAt(o1).date);
                    }
                });
            } else {
                java.util.Collections.sort(imageList, new java.util.Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return PhotoCache.items.elementAt(o1).date.compareTo(PhotoCache.items.elementAt(o2).date);
                    }
                });
            }

            // A header opens whenever the date string differs from the previous photo's, so photos
            // sharing a date share a header only when adjacent after the sort. Example: dates A,
            // A, B give header, photo, photo, header, photo, with children [1, 2] and [4].
            ListItem<Integer> parentHeader = null;
            String lastDate = "-1";
            int lastYear = 0;
            int headerPosition = -1;
            String timetoStr = "";

            for (int i = 0; i < imageList.size(); i++) {
                Boolean checked = PhotoCache.items.elementAt(imageList.get(i)).checked;
                // Photos whose checked flag is false are left out; null counts as shown.
                if (checked == null || checked) {
                    String dateStr = PhotoCache.items.elementAt(imageList.get(i)).date;
                    if (!lastDate.equals(dateStr)) {
                        timetoStr = "촬영일 없음";
                        // An empty date or "1970.1.1" keeps the no-date title. Otherwise the
                        // string splits on dots, or on dashes when that gives fewer than three
                        // parts.
                        if (!dateStr.equals("") && !dateStr.equals("1970.1.1")) {
                            String[] parts = dateStr.split("\\.");
                            if (parts.length < 3) {
                                parts = dateStr.split("-");
                            }
                            if (parts.length >= 3) {
                                int year = Integer.valueOf(parts[0]);
                                int month = Integer.valueOf(parts[1]);
                                int day = Integer.valueOf(parts[2]);
                                String weekday = WeekdaysAndRows.appendWeekday(year, month, day, new StringBuilder(), "요일");
                                // The year is left out when it equals the previous header's year,
                                // and lastYear follows each dated header.
                                if (lastYear == year)
                                    timetoStr = String.format("%d월 %d일 %s", month, day, weekday);
                                else
                                    timetoStr = String.format("%d년 %d월 %d일 %s", year, month, day, weekday);
                                lastYear = year;
                            }
                        }
                        // The today or yesterday title replaces the formatted one when the date
                        // string equals PageRenderer's current or yesterday string.
                        if (dateStr.equals(PageRenderer.getCurrentDate())) {
                            timetoStr = "오늘";
                        } else if (dateStr.equals(PageRenderer.getYesterdayDate())) {
                            timetoStr = "어제";
                        }
                        // The previous header's check is recomputed once all its children are in.
                        if (headerPosition != -1) {
                            updateGroupChecked(headerPosition);
                        }
                        // Header row with value 0 and type 1; its position is stored by the
                        // following photo rows as groupPosition.
                        parentHeader = new ListItem<Integer>(0, 1, timetoStr);
                        items.add(parentHeader);
                        headerPosition = items.size() - 1;
                        lastDate = dateStr;
                    }
                    // Photo row with the image index as value, type 2, the header title and its
                    // header's position.
                    items.add(new ListItem<Integer>(imageList.get(i), 2, timetoStr, headerPosition));
                    // The cache item's orientation field receives the row's position in items.
                    PhotoCache.items.elementAt(imageList.get(i)).orientation = items.size() - 1;

                    if (timetoStr != null) {
                        parentHeader.children.add(items.size() - 1);
                    }
                }
            }
        } else {
            // SNS rows carry an empty title and no group.
            for (int i = 0; i < imageList.size(); i++) {
                items.add(new ListItem<Integer>(imageList.get(i), 2, ""));
            }
        }

        refreshAdapter();
    }

    /**
     * Fetches the account's media count from /me, then pages through /me/media collecting image
     * URLs, sizes, dates and ids into the activity's parallel lists until maxPhotoCount or the
     * media count is reached. onPostExecute rebuilds the Instagram session from all collected
     * lists and redraws.
     */
    public class InstagramFetchTask extends AsyncTask<URL, Integer, Long> {

        /**
         * Cleared by any exception in doInBackground; false makes onPostExecute show an error
         * toast and finish.
         */
        public boolean ok = true;
        public LoadingDialog progress = null;

        @Override
        protected void onPreExecute() {
            // Set before the work, so a scroll during the fetch does not start another.
            searching = true;

            try {
                progress = new LoadingDialog(SelectMainActivity.this);
                progress.show();
            } catch (Exception e) {
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            try {
                if (progress != null)
                    progress.dismiss();

                // On failure the activity closes; with no URL list the session is left as is.
                if (ok == false) {
                    Toast.makeText(SelectMainActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (imageUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    // Entries are rebuilt from the whole lists each time with entryId equal to the
                    // list index; since the lists are only appended to here, a bookmark's index
                    // keeps pointing at the same photo.
                    sessions.elementAt(instagramSource).entries.clear();
                    sessions.elementAt(instagramSource).count = imageUrls.size();

                    for (int index = 0; index < imageUrls.size(); index++) {
                        Log.d("Instagram", "URL:" + imageUrls.get(index));

                        ListEntry tmpLink = new ListEntry();
                        tmpLink.entryId = index;
                        tmpLink.path = imageIds.get(index);
                        tmpLink.description = imageUrls.get(index);
                        tmpLink.extra = thumbUrls.get(index);
                        tmpLink.tag = thumbUrls.get(index);
                        // local file name derived from the URL without its query
                        tmpLink.label = (tmpLink.description.split("\\?")[0].substring(7)).replace("/", "_");
                        // imageUrl receives the text after the last dot of the URL without its
                        // query, which the format tests treat as the extension.
                        String[] urlParts = tmpLink.description.split("\\?");
                        tmpLink.imageUrl = urlParts[0].substring(urlParts[0].lastIndexOf(".") + 1);
                        tmpLink.width = imageWidths.get(index);
                        tmpLink.height = imageHeights.get(index);
                        tmpLink.url = imageTimes.get(index);

                        sessions.elementAt(instagramSource).entries.add(tmpLink);
                    }

                    // imageList is refilled as 0..n-1 over the current source's entries.
                    imageList.clear();

                    for (int count = 0; count < sessions.elementAt(sourceType).entries.size(); count++) {
                        imageList.add(count);
                    }

                    int currentPosition = 0;
                    rebuildItems(currentPosition);

                    searching = false;
                }
            } catch (Exception e) {

            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Always returns 0; success is reported through ok.
         */
        @Override
        protected Long doInBackground(URL... urls) {
            try {
                int totalCount;
                ArrayList<RequestParam> parameters = new ArrayList<>();
                GraphApiClient client = new GraphApiClient(instagramToken);
                parameters.add(new RequestParam("fields", "account_type,id,media_count,username"));
                String instagramResult = client.iRequest("GET", "/me", parameters);

                // An empty reply gives a media count of 0, so the page loop below runs once.
                if (!instagramResult.equals("")) {
                    JSONTokener tokener = new JSONTokener(instagramResult);
                    JSONObject infoObject = (JSONObject) tokener.nextValue();
                    if (infoObject.has("id")) {
                        infoObject.getString("id");
                    }

                    if (infoObject.has("media_count")) {
                        totalCount = infoObject.getInt("media_count");
                    } else {
                        totalCount = 0;
                    }
                } else {
                    totalCount = 0;
                }

                // Second request: up to 100 media per page with the fields read below, newlines
                // stripped before parsing.
                parameters.clear();
                parameters.add(new RequestParam("limit", String.valueOf(100)));
                parameters.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                instagramResult = new GraphApiClient(instagramToken).iRequest("GET", "/me/media", parameters).replace("\n", "").replace("\r", "");

                Boolean hasNext = false;

                // Each pass parses the page in hand, fetches the next page's text before reading
                // this page's data, and repeats while under maxPhotoCount, under the media count
                // and a next link was present.
                do {
                    hasNext = false;
                    if (!instagramResult.equals("")) {
                        instagramResult = instagramResult.replace("\n", "").replace("\r", "");

                        JSONObject tokener = null;
                        JSONObject pkg;

                        try {
                            JSONTokener token = new JSONTokener(instagramResult);
                            tokener = (JSONObject) token.nextValue();
                        } catch (Exception e) {

                        }
                        if (tokener != null) {
                            pkg = tokener.getJSONObject("paging");
                        } else {
                            pkg = null;
                        }

                        if (pkg != null && pkg.has("next")) {
                            hasNext = true;

                            String nextCursor = pkg.getString("next");
                            // The next page body is read through AppUtils.getEucKrPage with the
                            // paging link.
                            instagramResult = AppUtils.getEucKrPage(SelectMainActivity.this, nextCursor);
                        } else {
                            hasNext = false;
                        }
                        int dataCount;
                        JSONArray images = null;

                        if (tokener != null) {
                            images = tokener.getJSONArray("data");
                            dataCount = images.length();
                        } else {
                            dataCount = 0;
                        }

                        // Media are read until the cap; the id check below skips media collected
                        // on an earlier fetch.
                        if (imageUrls.size() < maxPhotoCount && images != null) {
                            for (int imageIndex = 0; imageIndex < dataCount && imageUrls.size() < maxPhotoCount; imageIndex++) {
                                String imageId = images.getJSONObject(imageIndex).getString("id");
                                // An id already collected is skipped and the rest of the page still read;
                                // meeting a URL already collected stops this page. Later fetches therefore
                                // add only media not seen before.
                                if (imageIds.contains(imageId)) {
                                    continue;
                                }

                                // Only IMAGE media and carousel children of type IMAGE are
                                // collected; other types are passed over.
                                JSONObject arrayObject = images.getJSONObject(imageIndex);
                                if (arrayObject.getString("media_type").equals("IMAGE")) {
                                    String imageUrl = arrayObject.getString("media_url");

                                    if (imageUrls.contains(imageUrl)) {
                                        break;
                                    }
                                    imageUrls.add(imageUrl);

                                    // The full image is downloaded and decoded only to learn its
                                    // width and height.
                                    Bitmap bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openConnection().getInputStream());

                                    int imageWidth = bitmap.getWidth();
                                    imageWidths.add(imageWidth);
                                    int imageHeight = bitmap.getHeight();
                                    imageHeights.add(imageHeight);

                                    thumbUrls.add(imageUrl);

                                    String tsDate = arrayObject.getString("timestamp");
                                    // The timestamp is reformatted to dot-separated year, month
                                    // and day, the form rebuildItems splits.
                                    SimpleDateFormat forTimeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                    Date dateTime = forTimeStamp.parse(tsDate);
                                    String timeStamp = new SimpleDateFormat("yyyy.MM.dd").format(dateTime);
                                    imageTimes.add(timeStamp);
                                    imageId = arrayObject.getString("id");
                                    imageIds.add(imageId);
                                } else if (arrayObject.getString("media_type").equals("CAROUSEL_ALBUM")) {

                                    // Carousel posts add each IMAGE child, sharing the post's
                                    // date, with an id built from the post id, "_" and the child
                                    // index.
                                    String tsDate = arrayObject.getString("timestamp");
                                    SimpleDateFormat forTimeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                    Date dateTime = forTimeStamp.parse(tsDate);
                                    String timeStamp = new SimpleDateFormat("yyyy.MM.dd").format(dateTime);
                                    String apId = arrayObject.getString("id");

                                    if (arrayObject.has("children")) {
                                        JSONArray subImages = arrayObject.getJSONObject("children").getJSONArray("data");

                                        for (int groupCount = 0; groupCount < subImages.length() && imageUrls.size() < maxPhotoCount; groupCount++) {
                                            JSONObject groupObject = subImages.getJSONObject(groupCount);
                                            groupObject.getString("id");
                                            if (groupObject.getString("media_type").equals("IMAGE")) {
                                                String groupUrl = groupObject.getString("media_url");

                                                if (imageUrls.contains(groupUrl)) {
                                                    break;
                                                }
                                                imageUrls.add(groupUrl);

                                                Bitmap bitmap = BitmapFactory.decodeStream(new URL(groupUrl).openConnection().getInputStream());

                                                int imageWidth = bitmap.getWidth();
                                                imageWidths.add(imageWidth);
                                                int imageHeight = bitmap.getHeight();
                                                imageHeights.add(imageHeight);

                                                thumbUrls.add(groupUrl);
                                                imageTimes.add(timeStamp);
                                                apId = apId + "_" + groupCount;
                                                imageIds.add(apId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } while (imageUrls.size() < maxPhotoCount && imageUrls.size() < totalCount && hasNext);

            } catch (Exception e) {
                // Any failure, including a missing JSON field, sets ok false; the lists keep what
                // was already collected.
                ok = false;
                e.printStackTrace();
            }
            return 0L;
        }
    }

    /**
     * Downloads each fileUrls[i] to filePaths[i] in the background while holding a copy of
     * bookmarks, then either returns resultInfo as SelFile or, when any file failed, restores the
     * selection and shows a retry message.
     */
    public class FileImportTask extends AsyncTask<Void, Integer, Void> {
        public PhotoInfo resultInfo;
        /**
         * Number of files written; compared with filePaths.size() to decide success.
         */
        public int count;
        public ArrayList<String> filePaths = new ArrayList<>();
        public ArrayList<String> fileUrls = new ArrayList<>();
        /**
         * Snapshot of bookmarks taken in onPreExecute and copied back in onPostExecute; unrelated
         * to the activity's imageList field.
         */
        public ArrayList<Bookmark> imageList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            for (Bookmark bm : bookmarks) {
                imageList.add(bm);
            }
            count = 0;
            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // fileUrls and filePaths are parallel, so index i downloads one URL to one path.
            for (int i = 0; i < filePaths.size(); i++) {
                String imagePath = fileUrls.get(i);
                String photoPath = filePaths.get(i);
                try {
                    URL url = new URL(imagePath);
                    InputStream input = null;
                    File file = new File(photoPath);
                    long curServerTime = System.currentTimeMillis();
                    URLConnection connection = url.openConnection();
                    input = connection.getInputStream();

                    BufferedInputStream in = new BufferedInputStream(input);

                    // Bytes are read one at a time into a buffer that starts at 50 bytes and
                    // doubles when full. Example: the 51st byte grows it to 100, the 101st to 200.
                    int capacity = 50;
                    Preconditions.checkCapacity(capacity, "Buffer capacity");
                    byte buffer[] = new byte[capacity];
                    int current = 0;
                    int read;

                    while ((read = in.read()) != -1) {
                        if (current + 1 > buffer.length) {
                            int capacityMax = Math.max(buffer.length << 1, current + 1);
                            byte[] buf = new byte[capacityMax];
                            System.arraycopy(buffer, 0, buf, 0, current);
                            buffer = buf;
                        }
                        buffer[current++] = (byte) read;
                    }

                    // The whole file is written in one call after the download ends.
                    OutputStream outReal = new FileOutputStream(file);
                    byte[] result = new byte[current];
                    if (current > 0) System.arraycopy(buffer, 0, result, 0, current);

                    outReal.write(result);
                    outReal.close();
                    count++;
                } catch (IOException ex) {
                    // A failed file is logged and skipped; count stays short, so onPostExecute
                    // reports failure.
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Failed downloads are logged, and the activity stays open so the selection can be
            // sent again.
            if (count != filePaths.size())
                Log.e("TEST", "Kakao file importing error.");

            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            loadingHandler.removeMessages(0);
            // bookmarks is replaced by the snapshot before the outcome is decided.
            bookmarks.clear();

            for (Bookmark bm : imageList) {
                bookmarks.add(bm);
            }

            // Any failed file shows the retry toast and returns before a result is set.
            if (count != filePaths.size()) {
                Toast.makeText(SelectMainActivity.this, "사진을 내려받지 못했습니다. 다시 시도해 주십시오.", Toast.LENGTH_SHORT).show();
                return;
            }

            // All downloads succeeded: OK with resultInfo, which is null when the task was started
            // from the next button.
            Intent intent = new Intent();
            intent.putExtra("SelFile", resultInfo);
            setResult(RESULT_OK, intent);

            finish();
        }
    }
}
