/*
 * Lets the user pick photos for a calendar, or one replacement photo, from the device gallery or
 * from four social-network photo sessions, and hands them back to the caller as an activity
 * result. A background task queries MediaStore into PhotoBookRegistry's shared photo and folder
 * lists. A handler then draws the folder list once the layout has a width, and tapping a folder
 * fills bucketPhotoIndexes so the grid adapter can map each cell to a photo. Selections live in
 * the static BookmarkStore.bookmarks, where each Bookmark pairs a source number (page, 0 for
 * local) with an id, and every change redraws both the selected strip and the grid. Picks must
 * pass format, resolution and size checks. Next turns the bookmarks into PlacedImage pages,
 * downloads any social photo not yet stored locally, and finishes with a CALENDAR or SelFile
 * extra.
 */
package fenralix.app.calendar;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import util.Preconditions;

import files.FileUtils;

import app.text.TextFormatter;

import imagerequest.ImageRequestManager;

import imagetarget.ImageViewTarget;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Vector;

import app.network.MiscUtils;

import app.model.AppSettings;
import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList.ListEntry;
import app.model.PlacedImage;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.photobook.PhotoBookRegistry;
import fenralix.app.photobook.PhotoBookRegistry.PhotoFileInfo;
import fenralix.app.photobook.PhotoBookRegistry.UsageEntry;
import fenralix.app.photoprint.PhotoCache;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.OkMessageDialog;
import app.upload.PhotoWarningDialog;

/**
 * Serves as the click listener for every toolbar and source button, dispatching on view id in
 * onClick; grid cells, folder rows and strip delete buttons install their own listeners instead.
 */
public class CalPhotoSelectMainActivity extends FenralixBaseActivity implements View.OnClickListener{
    public static final int zeroValue = 0;
    public LinearLayout galleryListLayout;
    public LinearLayout selectedPhotosLayout;
    public ScrollView galleryScrollView;
    public GridView photoGrid;
    public PhotoGridAdapter gridAdapter;

    /**
     * Request code for a screen whose return, whether OK or not, makes onActivityResult rebuild
     * the folder list.
     */
    public int Request_Refresh = 1;

    /**
     * Source numbers are used as indexes into BookmarkStore.sessions and
     * StoragePaths.snsSharePaths and are stored in Bookmark.page; 0, which no field names, means
     * the local gallery.
     */
    public int sourceKakao = 1;
    public int sourceGoogle = 2;
    public int sourceFacebook = 3;
    public int sourceInstagram = 4;

    /**
     * Request codes for the four login screens; onActivityResult maps each one back to its
     * matching source number.
     */
    public int requestKakao = 21;
    public int requestGoogle = 22;
    public int requestFacebook = 23;
    public int requestInstagram = 24;

    /**
     * Stays 0 (local gallery) until a social source is chosen; getCount, getView, select-all and
     * autoSelectPhotos all branch on it.
     */
    public int currentSource;

    /**
     * Exact number of photos that Next accepts. When it is 1, onCreate hides Next and the bottom
     * bar, and a single valid tap completes the selection.
     */
    public int maxSelectCount = 1;
    /**
     * The checks swap dimensions so that the shorter side is compared with minWidth and the longer
     * with minHeight. For example, 700x1200 fails because 700 < 800, while 3000x2000 passes as
     * 2000 >= 800 and 3000 >= 600.
     */
    public int minWidth = 800;
    public int minHeight = 600;
    public int thumbSize;

    /**
     * Slot of the tapped folder, compared with PhotoFileInfo.groupIndex when the folder's photos
     * are indexed.
     */
    public int selectedBucket;
    /**
     * Maps a grid position to an index in PhotoBookRegistry.photoFiles. It is rebuilt on each
     * folder tap and read only while currentSource is 0.
     */
    public int[] bucketPhotoIndexes;
    public int photoCount;
    public boolean changePhotoMode = false;

    /**
     * Must be present in the intent: onCreate reads its version in every mode and its orientation
     * outside change mode, and Next clears and refills its pages.
     */
    public AppSettings calendarData = null;

    public String title;

    /**
     * Read only by select-all and autoSelectPhotos; a single tap on a grid cell always applies the
     * resolution check.
     */
    public boolean checkResolution = true;



    public Cursor cursor = null;

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_select_main);

        Intent intent = getIntent();
        // CALENDAR carries the calendar settings object; CHANGE_PHOTOBOOK_PHOTO switches to
        // single-photo replacement mode, which returns a SelFile extra instead.
        calendarData = (AppSettings) intent.getSerializableExtra("CALENDAR");
        boolean newMake = intent.getBooleanExtra("NEW_MAKE", false);
        changePhotoMode = intent.getBooleanExtra("CHANGE_PHOTOBOOK_PHOTO", false);

        // Replacement mode shows the optional TITLE extra as the header and always limits the
        // selection to one photo.
        if (changePhotoMode) {
            title = getIntent().getStringExtra("TITLE");
            if(title != null && !title.equals("")){
                TextView txtTitle = findViewById(R.id.txtDetailTitle);
                txtTitle.setText(title);
            }
            maxSelectCount = 1;
        }
        else {
            //캘린더
            maxSelectCount = calendarData.orientation;
        }


        // Calendars with version 33 relax the minimum size to 400 by 500.
        if(calendarData.version == 33){
            minWidth = 400;
            minHeight = 500;
        }

        galleryListLayout = findViewById(R.id.layoutList);
        LinearLayout loadingLayout = findViewById(R.id.layoutLoading);
        selectedPhotosLayout = findViewById(R.id.selPhotoList);
        ImageView imgLoading = findViewById(R.id.imgLoading);

        // Loads the animated loading icon into the overlay; the layoutLoading view stays visible
        // until the handler or SnsDownloadTask hides it.
        ImageViewTarget gifImage = new ImageViewTarget(imgLoading);
        ImageRequestManager.with(this).load(R.raw.loading_icon).into(gifImage);

        galleryScrollView = findViewById(R.id.GalleryList);

        photoGrid = findViewById(R.id.ImageGrid);

        // All buttons route to this activity's onClick, which tells them apart by view id.
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
        findViewById(R.id.btnAllSelect).setOnClickListener(this);

        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);

        // Bulk select and remove stay hidden until a folder or social source is opened while more
        // than one photo is allowed.
        Button btnSelAll = findViewById(R.id.btnAllSelect);
        btnSelAll.setVisibility(View.INVISIBLE);
        Button btnRemoveAll = findViewById(R.id.btnAllRemoveSelected);
        btnRemoveAll.setVisibility(View.INVISIBLE);

        if (maxSelectCount == 1) {
            findViewById(R.id.btnNext).setVisibility(View.GONE);
            findViewById(R.id.layoutBottom).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
        }
        // Sets a fixed header text whenever PhotoCache.itemIds already holds items.
        if (PhotoCache.itemIds.size() > 0) {
            TextView titleText = findViewById(R.id.txtDetailTitle);
            titleText.setText("사진선택");
        }

        // Thumbnail side length is the screen width, less one spacing per gap including both
        // edges, divided by the column count. For example, 1080 px with 8 px spacing and 3 columns
        // gives (1080 - 32) / 3 = 349 px.
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
        int columns = getResources().getInteger(R.integer.grid_col_count);
        this.thumbSize = (screenWidth - spacingPx * (columns + 1)) / getResources().getInteger(R.integer.grid_col_count);

        // The adapter field is null on a fresh create, so a new adapter is normally attached here.
        if (gridAdapter == null) {
            gridAdapter = new PhotoGridAdapter();
            photoGrid.setAdapter(gridAdapter);
        } else {
            gridAdapter.notifyDataSetChanged();
        }

        // Gallery loading runs in the background, while refreshSelectedView draws straight away
        // any bookmarks already held in the static BookmarkStore.
        new LoadPhotosTask().execute();
        refreshSelectedView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success, a refresh request rebuilds the folder list; a login request switches
        // currentSource to that network and shows the grid in place of the folder list.
        if (resultCode == RESULT_OK) {
            if(requestCode == Request_Refresh){
                //갤러리 전체에서 돌아왔다면 버킷 리스트 다시 작성.
                buildGalleryList();
                return;
            }else{
                if (requestCode == requestKakao) {
                    currentSource = sourceKakao;
                } else if (requestCode == requestGoogle) {
                    currentSource = sourceGoogle;
                } else if (requestCode == requestFacebook) {
                    currentSource = sourceFacebook;
                } else if (requestCode == requestInstagram) {
                    currentSource = sourceInstagram;
                } else {
                    // Unknown request codes that return OK are ignored without redrawing.
                    return;
                }
                photoGrid.setVisibility(View.VISIBLE);
                galleryScrollView.setVisibility(View.GONE);
            }
        }else if(requestCode == Request_Refresh){
            buildGalleryList();
            return;
        } else if (requestCode == requestKakao || requestCode == requestGoogle ||
                requestCode == requestFacebook || requestCode == requestInstagram) {
            //창 닫혔지만 SNS 사진들 보여야한다.
        } else {
            return;
        }

        // Highlighting and the grid refresh run only for login results, both OK and cancelled.
        highlightSourceButton();
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED, with the exit animation turned off.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {


            int viewId = view.getId();
            if (viewId == R.id.btnAllRemoveSelected) {
                // Every bookmark is first resolved to its photo or social entry; requireNonNull
                // throws if one is missing, and in that case the list is left uncleared.
                for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {

                    Bookmark bookmark = BookmarkStore.bookmarks.get(i);
                    if (bookmark.page == 0) {
                        //Mobile
                        Objects.requireNonNull(PhotoBookRegistry.findPhotoById(bookmark.bookId));
                    } else {
                        Objects.requireNonNull(BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue()));
                    }
                }
                BookmarkStore.bookmarks.clear();
                refreshSelectedView();
                gridAdapter.notifyDataSetChanged();
                return;
            } else if (viewId == R.id.btnAllSelect) {
                // When the selection is already full, select-all does nothing.
                if (BookmarkStore.bookmarks.size() == maxSelectCount)
                    return;

                int totalPhotos;
                // The loop bound is the number of photos in the open folder or the count of the
                // open social session.
                if (currentSource == 0) {
                    totalPhotos = PhotoBookRegistry.countPhotosInSlot(selectedBucket);
                } else {
                    totalPhotos = BookmarkStore.sessions.elementAt(currentSource).count;
                }

                PhotoWarningDialog photoWarning = new PhotoWarningDialog(this);

                // This first pass only collects rejected photos into the warning dialog; the
                // adding itself happens in autoSelectPhotos.
                for (int i = 0; i < totalPhotos; i++) {
                    Long id;
                    int width;
                    int height;
                    String extension;
                    long fileSize;
                    int source;
                    String filePath = null;
                    if (currentSource == 0) {
                        PhotoFileInfo photo = PhotoBookRegistry.photoFiles.elementAt(bucketPhotoIndexes[i]);
                        id = photo.photoId;
                        width = photo.width;
                        height = photo.height;
                        extension = photo.extension;
                        // For local photos, lastModified holds the MediaStore SIZE value, as
                        // loadPhotoList stores it.
                        fileSize = photo.lastModified;
                        source = 0;
                        filePath = photo.path;
                    } else {
                        ListEntry entry = BookmarkStore.sessions.elementAt(currentSource).entries.get(i);
                        id = entry.entryId;
                        width = entry.width;
                        height = entry.height;
                        // For social entries, imageUrl supplies the extension and the size is
                        // fixed at exactly 30 MB, so the size check below never rejects a social
                        // photo.
                        extension = entry.imageUrl;
                        fileSize = 30 * 1024 * 1024;
                        source = currentSource;
                        filePath = entry.description;
                    }

                    // The flag is rewritten on every iteration, but the source is the same
                    // throughout the loop, so the dialog ends up with one consistent value.
                    if (source == 0) {
                        photoWarning.isSnsSource = false;
                    } else {
                        photoWarning.isSnsSource = true;
                    }

                    // A photo counts as already selected only when both its id and its source
                    // match a bookmark, because ids from different sources can be equal.
                    boolean isAlreadySelected = false;
                    ArrayList<Bookmark> checkList = BookmarkStore.bookmarks;
                    for (int j = 0; j < checkList.size(); j++) {
                        if (checkList.get(j).bookId.equals(id) && checkList.get(j).page == source) {
                            isAlreadySelected = true;
                            break;
                        }
                    }

                    if (!isAlreadySelected) {
                        // Swaps the dimensions so the first value is the shorter side. For
                        // example, 4000x3000 becomes 3000 and 4000 before the checks.
                        int imgWidthCheck = width;
                        int imgHeightCheck = height;
                        if (imgWidthCheck > imgHeightCheck) {
                            imgWidthCheck = height;
                            imgHeightCheck = width;
                        }
                        // Each photo gets only its first failing reason, tested in this order:
                        // unsupported extension (PNG code), resolution below the minimum (LOW), a
                        // side over 13000 (HIGH), then more than 30 MB (SIZE).
                        if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg") && !extension.toLowerCase().equals("png")) {
                            photoWarning.fileNames.add(filePath);
                            photoWarning.reasons.add("PNG");
                        } else if (checkResolution && (imgWidthCheck < minWidth || imgHeightCheck < minHeight)) {
                            photoWarning.fileNames.add(filePath);
                            photoWarning.reasons.add("LOW");
                        } else if (imgWidthCheck > 13000 || imgHeightCheck > 13000) {
                            photoWarning.fileNames.add(filePath);
                            photoWarning.reasons.add("HIGH");
                        } else if (fileSize > 30 * 1024 * 1024) {
                            photoWarning.fileNames.add(filePath);
                            photoWarning.reasons.add("SIZE");
                        }
                    }
                }

                // Reject 리스트가 있다면 알림 창 띄우고
                // 없다면 바로 통과
                if (photoWarning.fileNames.size() > 0) {
                    photoWarning.minWidth = minWidth;
                    photoWarning.minHeight = minHeight;
                    photoWarning.show();
                    photoWarning.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // The dismissed dialog is the same PhotoWarningDialog, so its
                            // confirmed flag can be read after the cast.
                            PhotoWarningDialog warningDialog = (PhotoWarningDialog)dialogInterface;
                            if(warningDialog == null)
                                return;
                            if(warningDialog.confirmed)
                                return;
                            autoSelectPhotos();
                        }
                    });
                } else {
                    // Bookmark 추가
                    autoSelectPhotos();
                }
                return;

            } else if (viewId == R.id.btnBack) {
                onBackPressed();
                return;
            } else if (viewId == R.id.btnNext) {
                // Next proceeds only when the number of bookmarks equals maxSelectCount exactly;
                // otherwise it shows a message dialog and returns.
                if (BookmarkStore.bookmarks.size() == 0) {
                    OkMessageDialog msgDlg = new OkMessageDialog(this, "사진을 선택해 주십시오.");
                    msgDlg.show();
                    return;
                } else if (BookmarkStore.bookmarks.size() != maxSelectCount) {
                    OkMessageDialog msgDlg = new OkMessageDialog(this, maxSelectCount + "장을 선택해 주십시오.");
                    msgDlg.show();
                    return;
                } else {
                    // Pages are rebuilt from scratch. order is a permutation of bookmark positions
                    // that the quality setting may reorder by date taken, in the manner of a
                    // selection sort.
                    calendarData.pages.clear();
                    int[] order = new int[BookmarkStore.bookmarks.size()];
                    for (int i = 0; i < BookmarkStore.bookmarks.size(); i++)
                        order[i] = i;

                    for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {

                        Bookmark bookmark = BookmarkStore.bookmarks.get(i);

                        PlacedImage sel = new PlacedImage();
                        // The branch follows the bookmark at position i, while the values actually
                        // used come from the bookmark at order[i].
                        if (bookmark.page == 0) {
                            // 모바일
                            Long oldest = PhotoBookRegistry.findPhotoById(BookmarkStore.bookmarks.get(order[i]).bookId).dateAdded;
                            int oldestIdx = i;

                            // Quality 1 moves the earliest dateAdded forward and quality 2 the
                            // latest. For example, with quality 1 and dates 300, 100, 200, order
                            // becomes 1,0,2 and then 1,2,0, so pages run 100, 200, 300.
                            if (calendarData.quality > 0) {
                                for (int j = i + 1; j < BookmarkStore.bookmarks.size(); j++) {
                                    // SNS photos keep their places; only local photos are dated.
                                    if (BookmarkStore.bookmarks.get(order[j]).page != 0) continue;
                                    PhotoFileInfo info = PhotoBookRegistry.findPhotoById(BookmarkStore.bookmarks.get(order[j]).bookId);
                                    boolean changed = ((calendarData.quality == 1 && oldest > info.dateAdded)
                                            || (calendarData.quality == 2 && oldest < info.dateAdded));
                                    if (changed) {
                                        oldestIdx = j;
                                        oldest = info.dateAdded;
                                    }
                                }
                                // Swapping positions in order rather than in bookmarks leaves the
                                // shared selection list untouched.
                                if (oldestIdx != i) {
                                    int t = order[i];
                                    order[i] = order[oldestIdx];
                                    order[oldestIdx] = t;
                                }
                            }

                            PhotoFileInfo chosen = PhotoBookRegistry.findPhotoById(BookmarkStore.bookmarks.get(order[i]).bookId);
                            // The timestamp field receives the photo id, mode receives the EXIF
                            // rotation read from the file, and label receives the date-taken text
                            // formatted in loadPhotoList.
                            sel.timestamp = chosen.photoId;
                            sel.filePath = chosen.path;
                            sel.mode = AppUtils.getExifRotation(sel.filePath);
                            sel.label = chosen.sourceUri;
                        } else {
                            // SNS Bookmark
                            Objects.requireNonNull(BookmarkStore.sessions.elementAt(bookmark.page).entries.get(bookmark.bookId.intValue()));

                            // Because oldest is fixed at 0, neither comparison can ever hold, so a
                            // social slot keeps whatever position order already gives it.
                            Long oldest = (long) 0;
                            int oldestIdx = i;

                            if (calendarData.quality > 0) {
                                for (int j = i + 1; j < BookmarkStore.bookmarks.size(); j++) {
                                    Bookmark checkKey = BookmarkStore.bookmarks.get(i);
                                    ListEntry info = BookmarkStore.sessions.elementAt(checkKey.page).entries.get(checkKey.bookId.intValue());
                                    Objects.requireNonNull(info);
                                    // SNS entries are compared with a capture time of 0
                                    boolean changed = ((calendarData.quality == 1 && oldest > 0L)
                                            || (calendarData.quality == 2 && oldest < 0L));
                                    if (changed) {
                                        oldestIdx = j;
                                        oldest = 0L;
                                    }
                                }
                                if (oldestIdx != i) {
                                    int t = order[i];
                                    order[i] = order[oldestIdx];
                                    order[oldestIdx] = t;
                                }
                            }

                            // The page for a social photo points at its local copy under that
                            // source's share folder, with the file named by the entry label.
                            Bookmark chosenKey = BookmarkStore.bookmarks.get(order[i]);
                            ListEntry chosen = BookmarkStore.sessions.elementAt(chosenKey.page).entries.get(chosenKey.bookId.intValue());

                            sel.timestamp = chosen.entryId;

                            sel.filePath = StoragePaths.snsSharePaths[chosenKey.page] + chosen.label;
                            sel.mode = AppUtils.getExifRotation(chosen.description);
                            sel.label = chosen.url;
                        }
                        calendarData.pages.add(sel);
                    }


                    //Image Download For Add SNS Image
                    ArrayList<String> sns_paths = new ArrayList<String>();
                    ArrayList<String> destPaths = new ArrayList<String>();
                    for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
                        Bookmark bookmark = BookmarkStore.bookmarks.get(i);

                        if (bookmark.page != 0) {

                            ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
                            File dest = new File(StoragePaths.snsSharePaths[bookmark.page] + entry.label);
                            if (!FileUtils.exists(dest)) {
                                sns_paths.add(entry.description);

                                destPaths.add(StoragePaths.snsSharePaths[bookmark.page] + entry.label);

                            }
                        }
                    }

                    // When downloads are needed, SnsDownloadTask sets the result and finishes once
                    // they complete; otherwise the result is returned here at once.
                    if (sns_paths.size() != 0) {

                        SnsDownloadTask snsDownloadTask = new SnsDownloadTask();
                        snsDownloadTask.sourceUrls = sns_paths;
                        snsDownloadTask.destPaths = destPaths;
                        snsDownloadTask.execute();
                        return;

                    } else {

                        Intent intent = new Intent();
                        intent.putExtra("CALENDAR", calendarData);

                        setResult(RESULT_OK, intent);
                        finish();
                    }

                }
            } else if (viewId == R.id.btnSNSPhone) { // Local
                // Returns to the local folder list, hides the bulk buttons and collapses the grid.
                currentSource = 0;
                galleryScrollView.setVisibility(View.VISIBLE);
                Button btnSelAll_0 = findViewById(R.id.btnAllSelect);
                btnSelAll_0.setVisibility(View.INVISIBLE);
                Button btnRemoveAll_0 = findViewById(R.id.btnAllRemoveSelected);
                btnRemoveAll_0.setVisibility(View.INVISIBLE);
                photoGrid.setVisibility(View.GONE);
                gridAdapter.notifyDataSetChanged();
                highlightSourceButton();
                return;
            } else if (viewId == R.id.btnSNSKakao) {
                // Each social button shows the bulk buttons in multi-select mode. It opens the
                // login screen when its session has no entries, and otherwise shows that session's
                // grid directly.
                if (maxSelectCount != 1) {
                    Button btnSelAll_1 = findViewById(R.id.btnAllSelect);
                    btnSelAll_1.setVisibility(View.VISIBLE);
                    Button btnRemoveAll_1 = findViewById(R.id.btnAllRemoveSelected);
                    btnRemoveAll_1.setVisibility(View.VISIBLE);
                }
                // A session count of 0 triggers login; onActivityResult then switches to the
                // source once the result arrives.
                if (BookmarkStore.sessions.elementAt(sourceKakao).count == 0) {
                    Intent intent = new Intent(this, NewKaKaoLoginActivity.class);
                    startActivityForResult(intent, requestKakao);
                } else {
                    currentSource = sourceKakao;
                    photoGrid.setVisibility(View.VISIBLE);
                    gridAdapter.notifyDataSetChanged();
                    highlightSourceButton();
                    return;
                }
            } else if (viewId == R.id.btnSNSGoogle) {

                if (maxSelectCount != 1) {
                    Button btnSelAll_2 = findViewById(R.id.btnAllSelect);
                    btnSelAll_2.setVisibility(View.VISIBLE);
                    Button btnRemoveAll_2 = findViewById(R.id.btnAllRemoveSelected);
                    btnRemoveAll_2.setVisibility(View.VISIBLE);
                }
                if (BookmarkStore.sessions.elementAt(sourceGoogle).count == 0) {
                    Intent intent = new Intent(this, GoogleSignInActivity.class);
                    startActivityForResult(intent, requestGoogle);
                } else {
                    currentSource = sourceGoogle;
                    photoGrid.setVisibility(View.VISIBLE);
                    gridAdapter.notifyDataSetChanged();
                    highlightSourceButton();
                    return;
                }
            } else if (viewId == R.id.btnSNSFacebook) {
                if (maxSelectCount != 1) {
                    Button btnSelAll = findViewById(R.id.btnAllSelect);
                    btnSelAll.setVisibility(View.VISIBLE);
                    Button btnRemoveAll = findViewById(R.id.btnAllRemoveSelected);
                    btnRemoveAll.setVisibility(View.VISIBLE);
                }
                if (BookmarkStore.sessions.elementAt(sourceFacebook).count == 0) {
                    Intent intent = new Intent(this, FacebookLoginActivity.class);
                    startActivityForResult(intent, requestFacebook);
                } else {
                    currentSource = sourceFacebook;
                    photoGrid.setVisibility(View.VISIBLE);
                    gridAdapter.notifyDataSetChanged();
                    highlightSourceButton();
                    return;
                }
            } else if (viewId == R.id.btnSNSInstagram) {
                if (maxSelectCount != 1) {
                    Button btnSelAll = findViewById(R.id.btnAllSelect);
                    btnSelAll.setVisibility(View.VISIBLE);
                    Button btnRemoveAll = findViewById(R.id.btnAllRemoveSelected);
                    btnRemoveAll.setVisibility(View.VISIBLE);
                }
                if (BookmarkStore.sessions.elementAt(sourceInstagram).count == 0) {
                    Intent intent = new Intent(this, InstagramLoginActivity.class);
                    startActivityForResult(intent, requestInstagram);
                } else {

                    currentSource = sourceInstagram;
                    photoGrid.setVisibility(View.VISIBLE);
                    gridAdapter.notifyDataSetChanged();
                    highlightSourceButton();
                    return;
                }
            } else {
                return;
            }

        // Reached only when a login screen is started or when Next finishes without any downloads;
        // every other branch returns earlier.
        overridePendingTransition(0, 0);
    }

    /**
     * Feeds the shared GridView from either the open local folder or the open social session,
     * depending on currentSource.
     */
    public class PhotoGridAdapter extends BaseAdapter {
        public LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            // Counts photos in the selected folder for the local gallery, or uses the session
            // count for a social source.
            int photoCount = currentSource == 0 ? PhotoBookRegistry.countPhotosInSlot(selectedBucket) : BookmarkStore.sessions.elementAt(currentSource).count;
            return photoCount;
        }

        @Override
        public Object getItem(int i) {
            // Nothing in this activity reads items through getItem, so it returns null.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when one is passed in; new cells are sized as thumbSize
            // squares.
            View itemView = convertView;
            ImageView thumbnail;
            String thumbPath;
            Long id;
            Bookmark bookmark;
            if (itemView == null) {
                itemView = this.inflater.inflate(R.layout.selphoto_item, null);
                itemView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
            }
            thumbnail = itemView.findViewById(R.id.thumbImage);
            // A fresh Bookmark describing this cell is stored as the view tag, so the click
            // handler acts on the current photo even after the cell is recycled.
            bookmark = new Bookmark();
            bookmark.page = currentSource;
            if (currentSource == 0) {
                PhotoFileInfo photo = PhotoBookRegistry.photoFiles.elementAt(bucketPhotoIndexes[position]);
                thumbPath = "file://" + photo.path;
                id = photo.photoId;

            } else {
                ListEntry entry = BookmarkStore.sessions.elementAt(currentSource).entries.elementAt(position);
                id = entry.entryId;
                thumbPath = entry.tag;
            }
            bookmark.bookId = id;
            // An out-of-memory error while loading a thumbnail is caught, so the cell is still
            // returned, just without its image.
            try {
                imageLoader.displayImage(thumbPath, thumbnail, displayOptions, null);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // The disImage overlay marks cells whose source and id are already in the selection.
            boolean isSelected = BookmarkStore.contains(BookmarkStore.bookmarks, bookmark);
            if (isSelected) {
                //이미 선택되어 있었던 항목
                itemView.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.disImage).setVisibility(View.GONE);
            }
            itemView.setTag(bookmark);
            itemView.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void onClick(View view) {
                    Bookmark bookmark = (Bookmark) view.getTag();
                    PhotoFileInfo photo = null;
                    ListEntry entry = null;

                    // The Bookmark is resolved to its local photo record or social entry before
                    // toggling.
                    if (bookmark.page == 0) {
                        photo = PhotoBookRegistry.findPhotoById(bookmark.bookId);
                    } else {
                        entry = BookmarkStore.sessions.elementAt(bookmark.page).findEntry(bookmark.bookId);
                    }

                    boolean isAlreadyInList = BookmarkStore.contains(BookmarkStore.bookmarks, bookmark);
                    // Tapping a selected cell deselects it: the overlay is hidden, the bookmark
                    // removed and the strip redrawn.
                    if (isAlreadyInList) {
                        if(bookmark.page == 0)
                            Objects.requireNonNull(photo);
                        else
                            Objects.requireNonNull(entry);
                        view.findViewById(R.id.disImage).setVisibility(View.GONE);
                        //없어지게 처리
                        BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                        refreshSelectedView();
                    } else {
                        // When the selection is full, a new pick is refused with a message that
                        // states the required count.
                        if (BookmarkStore.bookmarks.size() == maxSelectCount) {
                            showMessage(maxSelectCount + "장의 사진을 선택해 주십시오.");
                            return;
                        }


                        // For local photos rotated 90 or 270 degrees by EXIF, the stored landscape
                        // dimensions are swapped to match the displayed orientation.
                        int width = 0;
                        int height = 0;
                        if (bookmark.page == 0) {
                            width = photo.width;
                            height = photo.height;
                            int mode = AppUtils.getExifRotation(photo.path);
                            if (90 == mode || 270 == mode) {
                                if (photo.width > photo.height) {
                                    width = photo.height;
                                    height = photo.width;
                                }
                            }
                        }

                        String ext = "";
                        long size = 0;
                        String filePath = "";
                        String savePath = "";
                        if (bookmark.page == 0) {

                            ext = photo.extension;
                            size = photo.lastModified;
                            filePath = photo.path;
                            savePath = filePath;
                        } else {
                            width = entry.width;
                            height = entry.height;
                            ext = entry.imageUrl;
                            filePath = entry.description;
                            savePath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
                            // Social picks use the entry's stored dimensions, the fixed 30 MB size
                            // and a save path inside that source's share folder.
                            size = 30 * 1024 * 1024;
                        }
                        int imgWidthCheck = width;
                        int imgHeightCheck = height;
                        if (imgWidthCheck > imgHeightCheck) {
                            imgWidthCheck = height;
                            imgHeightCheck = width;
                        }

                        PhotoWarningDialog photoWarning = new PhotoWarningDialog(CalPhotoSelectMainActivity.this);

                        if (bookmark.page == 0) {
                            photoWarning.isSnsSource = false;
                        } else {
                            photoWarning.isSnsSource = true;
                        }

                        // A failed check shows the warning dialog and returns without adding the
                        // photo. Unlike select-all, resolution is tested before the extension, and
                        // checkResolution is not consulted.
                        if (imgWidthCheck < minWidth || imgHeightCheck < minHeight) {
                            photoWarning.minWidth = minWidth;
                            photoWarning.minHeight = minHeight;
                            photoWarning.fileNames.add(filePath);
                            photoWarning.reasons.add("LOW");
                            photoWarning.accepted = true;
                            photoWarning.show();
                            return;
                        }
                        else if (!(ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png"))) {
                            photoWarning.minWidth = minWidth;
                            photoWarning.minHeight = minHeight;
                            photoWarning.fileNames.add(filePath);
                            photoWarning.reasons.add("PNG");
                            photoWarning.accepted = true;
                            photoWarning.show();
                            return;
                        }
                        else if (imgWidthCheck > 13000 || imgHeightCheck > 13000) {
                            photoWarning.minWidth = minWidth;
                            photoWarning.minHeight = minHeight;
                            photoWarning.fileNames.add(filePath);
                            photoWarning.reasons.add("HIGH");
                            photoWarning.accepted = true;
                            photoWarning.show();
                            return;
                        }
                        else if (size > 30 * 1024 * 1024) {
                            photoWarning.fileNames.add(filePath);
                            photoWarning.reasons.add("SIZE");
                            photoWarning.accepted = true;
                            photoWarning.show();
                            return;
                        }

                        if (bookmark.page != 0)
                            Objects.requireNonNull(entry);

                        //선택 정보에 추가한다.
                        view.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
                        // The overlay is shown and the bookmark added before the strip is redrawn,
                        // so the strip includes the new photo.
                        BookmarkStore.bookmarks.add(bookmark);

                        //선택영역에 추가
                        refreshSelectedView();

                        // In single-photo mode, the first valid pick completes the selection
                        // immediately.
                        if (maxSelectCount == 1 && BookmarkStore.bookmarks.size() == maxSelectCount) {

                            if (changePhotoMode){
                                ArrayList<String> sns_paths = new ArrayList<String>();
                                ArrayList<String> destPaths = new ArrayList<String>();
                                //SNS downloader
                                for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
                                    Bookmark bookmark_item = BookmarkStore.bookmarks.get(i);

                                    if (bookmark_item.page != 0) {

                                        ListEntry snsEntry = BookmarkStore.sessions.elementAt(bookmark_item.page).entries.elementAt(bookmark_item.bookId.intValue());
                                        File dest = new File(StoragePaths.snsSharePaths[bookmark_item.page] + snsEntry.label);
                                        if (!FileUtils.exists(dest)) {
                                            sns_paths.add(snsEntry.description);

                                            destPaths.add(StoragePaths.snsSharePaths[bookmark_item.page] + snsEntry.label);

                                        }
                                    }
                                }

                                // The SelFile result is built from the tapped photo: its id, its
                                // local or future local path, its rotation and its label.
                                PlacedImage sel = new PlacedImage();
                                sel.timestamp = bookmark.bookId;
                                sel.filePath = savePath;
                                sel.mode = AppUtils.getExifRotation(savePath);
                                if (bookmark.page == 0)
                                    sel.label = photo.sourceUri;
                                else
                                    sel.label = entry.url;

                                if (sns_paths.size() != 0) {

                                    // The task carries the PlacedImage so it can return it as
                                    // SelFile after the download finishes.
                                    SnsDownloadTask snsDownloadTask = new SnsDownloadTask();
                                    snsDownloadTask.sourceUrls = sns_paths;
                                    snsDownloadTask.destPaths = destPaths;
                                    snsDownloadTask.result = sel;
                                    snsDownloadTask.execute();
                                }
                                else{
                                    Intent intent = new Intent();
                                    intent.putExtra("SelFile", sel);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            } else {
                                // For a single-photo calendar, the Next handler is triggered
                                // programmatically so it builds the one page and finishes.
                                CalPhotoSelectMainActivity.this.onClick(findViewById(R.id.btnNext));
                            }
                        }


                    }
                }
            });

            return itemView;
        }
    }


    /**
     * Rebuilds PhotoBookRegistry's photo list and folder list from MediaStore. It runs on a
     * background thread from LoadPhotosTask and again on the UI thread each time a folder is
     * tapped.
     */
    public boolean loadPhotoList() {

        try {
            // Both shared lists are emptied first, so stale entries never mix with the new query.
            PhotoBookRegistry.usageEntries.clear();
            PhotoBookRegistry.photoFiles.clear();
            String[] projection = new String[]{
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.Images.ImageColumns.DATE_TAKEN
            };
            // Sorting newest first means the first photo met in each folder is its most recent,
            // and that photo becomes the folder's stamp and cover.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, "datetaken desc");

            // A null cursor finishes the activity and returns false, which makes LoadPhotosTask
            // show a toast.
            if (cursor == null) {
                finish();
                return false;
            }
            int idIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int sizeIdx = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
            int pathIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int takenIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

            photoCount = cursor.getCount();

            for (int i = 0; i < photoCount; i++) {
                cursor.moveToPosition(i);
                cursor.getInt(idIdx);

                PhotoFileInfo info = new PhotoFileInfo();
                info.photoId = cursor.getInt(idIdx);
                // The SIZE column is stored in lastModified, and the size checks elsewhere read it
                // from there.
                info.lastModified = cursor.getLong(sizeIdx);



                // The date taken is read only when the column exists; sourceUri keeps its
                // formatted text for later use as the page label.
                if(takenIdx != -1) {
                    info.dateAdded = cursor.getLong(takenIdx);
                    info.sourceUri = PageRenderer.formatDate(new Date(info.dateAdded));
                }

                String filePath = cursor.getString(pathIdx);
                // Rows whose path parsePath rejects are skipped and never enter photoFiles.
                if (!info.parsePath(filePath))
                    continue;
                // The folder key is the path up to the file name. For example,
                // /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera/.
                int bucketEnd = info.path.lastIndexOf(info.fileName);
                String bucketPath = info.path.substring(0, bucketEnd);
                int bucketIdx = PhotoBookRegistry.findEntryId(bucketPath);
                if (bucketIdx < 0) {
                    UsageEntry entry = new UsageEntry();
                    // A new folder's slot is the cursor row of its first photo, and that photo's
                    // groupIndex takes the same value.
                    entry.slot = i;
                    entry.label = bucketPath;
                    entry.category = info.folderName;
                    entry.stamp = info.photoId;
                    entry.hits = 1;
                    if (PhotoBookRegistry.usageEntries == null)
                        PhotoBookRegistry.usageEntries = new Vector<UsageEntry>();

                    PhotoBookRegistry.usageEntries.add(entry);
                    bucketIdx = i;
                }
                info.groupIndex = bucketIdx;

                PhotoBookRegistry.photoFiles.add(info);
            }
        } catch (Exception e) {

        }
        // Any exception is swallowed and the method still returns true, leaving whatever rows were
        // read before the failure.
        return true;
    }

    @SuppressWarnings("deprecation")
    public final void buildGalleryList() {
        if (PhotoBookRegistry.selectedIds.size() > 0) {
            TextView titleText = findViewById(R.id.txtDetailTitle);
            titleText.setText("사진선택");
        }

        // Old rows are removed first, so repeated calls never duplicate folders.
        galleryListLayout.removeAllViews();
        int totalEntries = PhotoBookRegistry.usageEntries.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < totalEntries; i++) {
            View itemView = inflater.inflate(R.layout.selgallery_item, null);
            ImageView thumbnail = itemView.findViewById(R.id.imgGalleryPhoto);
            UsageEntry gallery = PhotoBookRegistry.usageEntries.elementAt(i);
            TextView gallery_name = itemView.findViewById(R.id.txtGalleryName);
            gallery_name.setText(gallery.category);
            TextView gallery_count = itemView.findViewById(R.id.txtTotalCount);
            gallery_count.setText(gallery.hits + "장");
            try {

                // A failed cover lookup or thumbnail load is caught, so the row is still added
                // without an image.
                String thumbPath = "file://" + PhotoBookRegistry.findPhotoById(gallery.stamp).path;
                imageLoader.displayImage(thumbPath, thumbnail, displayOptions, null);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            View galleryView = itemView.findViewById(R.id.relativeGallery);
            // The inner gallery view and the row itself both carry the folder slot as tag and run
            // the same tap logic, so a tap anywhere on the row opens the folder.
            View taggedView = MiscUtils.tagAndFindView(gallery.slot, galleryView, itemView, R.id.relativeGallery);
            taggedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tag = (int) view.getTag();
                    selectedBucket = tag;
                    galleryScrollView.setVisibility(View.GONE);
                    photoGrid.setVisibility(View.VISIBLE);


                    if (maxSelectCount != 1) {
                        Button btnSelAll = findViewById(R.id.btnAllSelect);
                        btnSelAll.setVisibility(View.VISIBLE);
                        Button btnRemoveAll = findViewById(R.id.btnAllRemoveSelected);
                        btnRemoveAll.setVisibility(View.VISIBLE);
                    }

                    // The registry is reloaded before indexing, so the positions stored in
                    // bucketPhotoIndexes refer to the current photoFiles.
                    loadPhotoList();
                    if(PhotoBookRegistry.photoFiles == null) return;

                    // The array length comes from countPhotosInSlot and is filled in photoFiles
                    // order. Missing dimensions are read on demand so the later size checks have
                    // real values.
                    bucketPhotoIndexes = new int[PhotoBookRegistry.countPhotosInSlot(selectedBucket)];
                    int ts = PhotoBookRegistry.photoFiles.size();
                    int idx = 0;
                    for(int j=0;j<ts;j++){
                        PhotoFileInfo pa = PhotoBookRegistry.photoFiles.elementAt(j);
                        if(pa.groupIndex == selectedBucket) {
                            if (pa.width == 0 || pa.height == 0)
                                pa.readImageSize();
                            bucketPhotoIndexes[idx++] = j;
                        }


                    }

                }
            });

            // Tags the row with the folder slot, the value read back as selectedBucket when the
            // row is tapped.
            itemView.setTag(gallery.slot);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tag = (int) view.getTag();
                    selectedBucket = tag;
                    galleryScrollView.setVisibility(View.GONE);
                    photoGrid.setVisibility(View.VISIBLE);

                    if (maxSelectCount != 1) {
                        Button btnSelAll_3 = findViewById(R.id.btnAllSelect);
                        btnSelAll_3.setVisibility(View.VISIBLE);
                        Button btnRemoveAll_3 = findViewById(R.id.btnAllRemoveSelected);
                        btnRemoveAll_3.setVisibility(View.VISIBLE);
                    }

                    loadPhotoList();

                    if(PhotoBookRegistry.photoFiles == null) return;


                    bucketPhotoIndexes = new int[PhotoBookRegistry.countPhotosInSlot(selectedBucket)];
                    int ts = PhotoBookRegistry.photoFiles.size();
                    int idx = 0;
                    for(int j=0;j<ts;j++){
                        PhotoFileInfo pa = PhotoBookRegistry.photoFiles.elementAt(j);
                        if(pa.groupIndex == selectedBucket) {
                            if (pa.width == 0 || pa.height == 0)
                                pa.readImageSize();
                            bucketPhotoIndexes[idx++] = j;
                        }

                    }

                }
            });

            // The last row hides its splitter line.
            if (i == totalEntries - 1) {
                itemView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }
            galleryListLayout.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        }
    }

    /**
     * Loads the gallery off the UI thread, then signals the handler to draw the folder list.
     */
    public class LoadPhotosTask extends AsyncTask<Void, Void, Void> {
        public boolean loaded = false;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {

            loaded = loadPhotoList();

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The message is posted only when the task was not cancelled; if loadPhotoList
            // reported failure, a toast is also shown.
            if (!isCancelled()) {
                handler.sendEmptyMessage(0);

                if (!loaded)
                    Toast.makeText(CalPhotoSelectMainActivity.this, "내장 메모리 연결을 해제하신후 사용해 주십시오.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * First resets every source button to its dimmed icon and grey background, then restores the
     * icon and white background of the current source.
     */
    public void highlightSourceButton() {
        ((ImageView) findViewById(R.id.ImgPhone)).setImageResource(R.drawable.sns_phone_h);
        ((ImageView) findViewById(R.id.ImgKakao)).setImageResource(R.drawable.sns_kakao_h);
        ((ImageView) findViewById(R.id.ImgGoogle)).setImageResource(R.drawable.sns_google_h);
        ((ImageView) findViewById(R.id.ImgFacebook)).setImageResource(R.drawable.sns_facebook_h);
        ((ImageView) findViewById(R.id.ImgInstagram)).setImageResource(R.drawable.sns_instagram_h);

        ((LinearLayout) findViewById(R.id.btnSNSPhone)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
        ((LinearLayout) findViewById(R.id.btnSNSKakao)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
        ((LinearLayout) findViewById(R.id.btnSNSGoogle)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
        ((LinearLayout) findViewById(R.id.btnSNSFacebook)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
        ((LinearLayout) findViewById(R.id.btnSNSInstagram)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));

        if (currentSource == 0) {
            ((ImageView) findViewById(R.id.ImgPhone)).setImageResource(R.drawable.sns_phone);
            ((LinearLayout) findViewById(R.id.btnSNSPhone)).setBackgroundColor(Color.parseColor("#FFffffff"));
        } else if (currentSource == sourceKakao) {
            ((ImageView) findViewById(R.id.ImgKakao)).setImageResource(R.drawable.sns_kakao);
            ((LinearLayout) findViewById(R.id.btnSNSKakao)).setBackgroundColor(Color.parseColor("#FFffffff"));
        } else if (currentSource == sourceGoogle) {
            ((ImageView) findViewById(R.id.ImgGoogle)).setImageResource(R.drawable.sns_google);
            ((LinearLayout) findViewById(R.id.btnSNSGoogle)).setBackgroundColor(Color.parseColor("#FFffffff"));
        } else if (currentSource == sourceFacebook) {
            ((ImageView) findViewById(R.id.ImgFacebook)).setImageResource(R.drawable.sns_facebook);
            ((LinearLayout) findViewById(R.id.btnSNSFacebook)).setBackgroundColor(Color.parseColor("#FFffffff"));
        } else if (currentSource == sourceInstagram) {
            ((ImageView) findViewById(R.id.ImgInstagram)).setImageResource(R.drawable.sns_instagram);
            ((LinearLayout) findViewById(R.id.btnSNSInstagram)).setBackgroundColor(Color.parseColor("#FFffffff"));
        }


    }

    /**
     * Defers drawing the folder list until galleryListLayout has been laid out. It reposts itself
     * every 50 ms while the width is 0, then builds the list, clears loadingHandler's pending
     * message and hides the loading overlay.
     */
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (galleryListLayout.getWidth() <= 0) {
                handler.sendEmptyMessageDelayed(0, 50L);
            } else {
                buildGalleryList();
                loadingHandler.removeMessages(0);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }
            return true;
        }
    });

    /**
     * Adds photos from the open folder or session in order until the selection reaches
     * maxSelectCount. Already selected or failing photos are skipped silently, and the strip and
     * grid are redrawn at the end.
     */
    public final void autoSelectPhotos() {
        int totalPhotos;
        if (currentSource == 0) {
            totalPhotos = PhotoBookRegistry.countPhotosInSlot(selectedBucket);
        } else {
            totalPhotos = BookmarkStore.sessions.elementAt(currentSource).count;
        }

        // For example, with maxSelectCount 12 and 3 already selected, at most 9 passing photos are
        // added, and the loop breaks once the limit is reached.
        for (int i = 0; i < totalPhotos; i++) {
                if (BookmarkStore.bookmarks.size() < maxSelectCount) {
                    PhotoFileInfo photo = null;
                    ListEntry entry = null;
                    int width;
                    int height;
                    String extension;
                    long fileSize;

                    Bookmark bookmark = new Bookmark();

                    if (currentSource == 0) {
                        photo = PhotoBookRegistry.photoFiles.elementAt(bucketPhotoIndexes[i]);
                        width = photo.width;
                        height = photo.height;
                        bookmark.page = 0;
                        bookmark.bookId = photo.photoId;
                        extension = photo.extension;
                        fileSize = photo.lastModified;
                    } else {
                        entry = BookmarkStore.sessions.elementAt(currentSource).entries.get(i);
                        width = entry.width;
                        height = entry.height;
                        bookmark.page = currentSource;
                        bookmark.bookId = entry.entryId;
                        extension = entry.imageUrl;
                        fileSize = 30 * 1024 * 1024;
                    }

                    // The duplicate test goes through BookmarkStore.contains, the same check the
                    // grid uses for its overlays.
                    boolean isAlreadySelectedImage = BookmarkStore.contains(BookmarkStore.bookmarks, bookmark);

                    if (!isAlreadySelectedImage) {
                        int imgWidthCheck = width;
                        int imgHeightCheck = height;
                        if (imgWidthCheck > imgHeightCheck) {
                            imgWidthCheck = height;
                            imgHeightCheck = width;
                        }

                        // The order here is resolution (only when checkResolution is set), then
                        // extension, then the 13000 limit, then the 30 MB limit.
                        if (checkResolution && (imgWidthCheck < minWidth || imgHeightCheck < minHeight))
                            continue;
                        else if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg") && !extension.toLowerCase().equals("png"))
                            continue;
                        else if (imgWidthCheck > 13000 || imgHeightCheck > 13000)
                            continue;
                        else if (fileSize > 30 *1024*1024)
                            continue;

                        BookmarkStore.bookmarks.add(bookmark);


                        if (currentSource == 0) {
                            Objects.requireNonNull(photo);
                        } else {
                            Objects.requireNonNull(entry);
                        }
                    } else {
                        continue;
                    }

                } else {
                    break;
                }


                    }


        refreshSelectedView();
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the horizontal strip of selected photos with a delete button on each, then updates
     * the count text and scrolls to the newest item.
     */
    public final void refreshSelectedView() {
        selectedPhotosLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
            final Bookmark bookmark = BookmarkStore.bookmarks.get(i);
            View itemView = inflater.inflate(R.layout.selphoto_selitem, null);
            String thumbPath;
            // A local bookmark whose photo is no longer in the registry is left out of the strip,
            // though it stays in the list.
            if (bookmark.page == 0) {
                PhotoFileInfo photo = PhotoBookRegistry.findPhotoById(bookmark.bookId);
                if (photo == null)
                    continue;
                thumbPath = "file://" + photo.path;
            } else {
                // For a social source, the bookmark id is used as the position in that session's
                // entries.
                ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());

                if (entry == null)
                    continue;
                thumbPath = entry.tag;
            }
            try {
                imageLoader.displayImage(thumbPath, (ImageView) itemView.findViewById(R.id.thumbImage), displayOptions, null);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // Each thumbnail is followed by a spacer 3 dp wide.
            selectedPhotosLayout.addView(itemView);
            View spacing = new View(this);
            spacing.setLayoutParams(new ViewGroup.LayoutParams(PageRenderer.dpToPx(this, 3.0F), ViewGroup.LayoutParams.MATCH_PARENT));
            selectedPhotosLayout.addView(spacing);
            // The listener captures this row's bookmark as final, so deleting removes exactly that
            // selection.
            itemView.findViewById(R.id.btnSelItemDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 해당 Bookmark Item 삭제
                    BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                    //다시 그린다.
                    refreshSelectedView();

                    // The grid is refreshed so the removed photo's overlay disappears, creating
                    // the adapter first if none exists yet.
                    if(gridAdapter == null){
                        gridAdapter = new PhotoGridAdapter();
                        photoGrid.setAdapter(gridAdapter);
                    } else{
                        gridAdapter.notifyDataSetChanged();
                    }
                    //사진그룹 갤러리 리스트 에서도 삭제한다. 썸네일 비활성화해야한다.

                    View v;
                    int index;
                    // Scans the folder list for an ImageView tagged with the removed id and clears
                    // its image, stopping at the first match; the cast expects those tags to be
                    // Long values.
                    for(  index=0;index< galleryListLayout.getChildCount();index++){
                        v =  galleryListLayout.getChildAt(index);
                        if(v instanceof  LinearLayout){
                            LinearLayout ll = (LinearLayout)v;

                            for(int j=0;j<ll.getChildCount(); j++){
                                View v_item = null;
                                v_item = ll.getChildAt(j);
                                if(v_item instanceof  ImageView){
                                    ImageView iv = (ImageView)v_item;
                                    Log.e("PhotoSelectImage",(Long)iv.getTag()+", " + bookmark.bookId);
                                    if(((Long)iv.getTag()).equals(bookmark.bookId)){
                                        iv.setImageDrawable(null);
                                        return;
                                    }
                                }
                            }

                        }

                    }
                }
            });
        }


        // Shows the selected count and the required count as HTML font markup built through
        // TextFormatter.
        if (findViewById(R.id.txtSelInfo) != null && BookmarkStore.bookmarks != null) {
            TextView infoText = findViewById(R.id.txtSelInfo);
            StringBuilder infoBuf = new StringBuilder("<font color='#ffc73c'>");
            TextFormatter.appendSize(BookmarkStore.bookmarks, infoBuf, "</font>장 / <font color='#ffffff'>");
            TextFormatter.setText(infoBuf, maxSelectCount, "</font>장", infoText);
            PhotoCache.itemIds.size();

            TextView titleText = findViewById(R.id.txtDetailTitle);
            titleText.setText("사진선택");

            final HorizontalScrollView scrollView = findViewById(R.id.selScrollView);
            // Posting the scroll makes it run after the new children are measured, so the strip
            // ends up at its right end.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_RIGHT);
                }
            });
        }
    }

    /**
     * Downloads social photos to their local paths, then completes the activity result; any failed
     * file cancels the whole result.
     */
    public class SnsDownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The two lists are parallel, and destPaths decides how many downloads run.
         */
        public ArrayList<String> destPaths = new ArrayList<String>();
        public ArrayList<String> sourceUrls = new ArrayList<String>();
        /**
         * Counts successful downloads; onPostExecute compares it with the number of paths.
         */
        public int loadedCount;
        /**
         * Set only for a replacement-mode pick, where it becomes the SelFile extra.
         */
        public PlacedImage result;

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            // The count is reset and the loading overlay shown before the downloads start.
            loadedCount = 0;
            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

        }

        @Override
        public Void doInBackground(Void... params) {

                for (int i = 0; i < destPaths.size(); i++) {
                String sourceUrl = sourceUrls.get(i);
                String destPath = destPaths.get(i);

                try {
                    URL url = new URL(sourceUrl);
                    File file = new File(destPath);
                    long startTime = System.currentTimeMillis();

                    URLConnection ucon = url.openConnection();
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // The body is read byte by byte into a buffer that doubles whenever it fills.
                    // For example, 120 bytes grow it from 50 to 100 to 200, and only the first
                    // insertPos bytes are written.
                    int capacity = 50;
                    Preconditions.checkCapacity(capacity, "Buffer capacity");
                    byte buffer[] = new byte[capacity];
                    byte tmpBuffer[];
                    int insertPos = 0;
                    int b;
                    // read byte by byte, doubling the buffer when full
                    while ((b = bis.read()) != -1) {
                        byte bb = (byte)b;
                        int newPos = insertPos + 1;
                        if(newPos > buffer.length){
                            tmpBuffer = new byte[Math.max(buffer.length << 1, newPos)];
                            System.arraycopy(buffer, 0, tmpBuffer, 0, insertPos);
                            buffer = tmpBuffer;
                        }
                        buffer[insertPos] = bb;
                        insertPos = newPos;
                    }
                    // The file is opened only after the whole response has been read, so a read
                    // failure leaves no file behind for that path.
                    FileOutputStream fos =  new FileOutputStream(file);
                    byte[] data = new byte[insertPos];
                    if (insertPos > 0) {
                        System.arraycopy(buffer, 0, data, 0, insertPos);
                    }
                    fos.write(data);
                    fos.close();

                    loadedCount++;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // If any download failed, a toast is shown, RESULT_CANCELED is set and the activity
            // finishes below.
            if (loadedCount != destPaths.size()) {
                Log.e("TEST", "SNS file importing error.");
                Toast.makeText(CalPhotoSelectMainActivity.this, "SNS 파일다운 오유.", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);

            } else {
                if (findViewById(R.id.layoutLoading) != null)
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler.removeMessages(0);
                // In replacement mode, SelFile is set here and the activity finishes at the end of
                // the method.
                if(changePhotoMode){
                    Intent intent = new Intent();
                    intent.putExtra("SelFile", this.result);
                    CalPhotoSelectMainActivity.this.setResult(RESULT_OK, intent);
                }
                else {
                    // An out-of-memory error while returning the calendar shows a toast and leaves
                    // the activity open.
                    try {
                        Intent intent = new Intent();
                        intent.putExtra("CALENDAR", calendarData);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(0, 0);
                        return;

                    } catch (OutOfMemoryError e) {
                        Toast.makeText(CalPhotoSelectMainActivity.this, "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }


            // Reached after a failed download or a replacement-mode success; both close the
            // activity without animation.
            CalPhotoSelectMainActivity.this.finish();
            CalPhotoSelectMainActivity.this.overridePendingTransition(0, 0);

        }
    }



}
