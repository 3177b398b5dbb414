/*
 * Lets the user pick photos for the product type in the TYPE extra, from the device gallery
 * (PhotoCache) or an SNS source in BookmarkStore.sessions, and records each pick as a Bookmark in
 * the static BookmarkStore.bookmarks together with the slot it fills in selectionGrid. onCreate
 * builds the slots, and two polling handlers wait for the loader and the layout. buildGalleryList
 * then shows the albums; choosing one fills galleryIndices and runs GalleryLoadTask, whose rows
 * refreshGrid draws. Taps pass a quality dialog, while AutoSelectTask and SelectAllTask pause at a
 * low-resolution photo and that photo's dialog restarts them. Next downloads missing SNS files
 * before finishSelection, and the selection is saved when the UI is hidden.
 */
package fenralix.app.gallery;

import android.annotation.SuppressLint;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.WeekdaysAndRows;
import androidx.recyclerview.widget.RecyclerView;

import app.printsquare.GraphApiClient;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import util.ContentValuesHelper;

import book.ParcelAndListHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.model.BookmarkStore;
import app.model.EntryList;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.utils.HorizontalListView;

import app.upload.CartConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoCheckDialog;
import app.upload.NewPhotoCheckDialog;
import app.upload.SortTypeDialog;
import app.upload.TransPhotoCardGuideDialog;

import app.cart.PhotoSelectedDbAdapter;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import items.ImageSize;
import items.ListItem;

import files.FileUtils;
import bundle.BundleUtils;
import adapter.FaceCheckConfig;
import decoration.DividerDecoration;
import drag.ItemDragListener;
import http.RequestParam;
import viewutil.ViewTagHelper;

public class GalleryActivity extends PhotoGalleryActivity implements View.OnClickListener
{
    public static final int DEFAULT_INDEX = 0;
    /**
     * Source codes held in sourceType and in Bookmark.page, with 0 meaning the device gallery.
     * Each value also indexes BookmarkStore.sessions and StoragePaths.snsSharePaths, so the codes
     * must stay in step with those arrays.
     */
    public int KAKAO_SOURCE = 1;
    public int GOOGLE_SOURCE = 2;
    public int FACEBOOK_SOURCE = 3;
    public int INSTAGRAM_SOURCE = 4;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. A successful
     * login result switches the grid to that source, while a cancelled one leaves the screen as it
     * was.
     */
    public int REQUEST_DETAIL = 10;
    public int REQUEST_KAKAO_LOGIN = 21;
    public int REQUEST_GOOGLE_LOGIN = 22;
    public int REQUEST_FACEBOOK_LOGIN = 23;
    public int REQUEST_INSTAGRAM_LOGIN = 24;

    public int REQUEST_GALLERY_HELP = 30;
    /**
     * firstLoad makes the first local load reset selectedCount on every listed photo, and each
     * NotLoaded flag does the same on the first load of its SNS source. GalleryLoadTask clears the
     * flag afterwards, so later reloads keep the counts.
     */
    public boolean firstLoad = true, kakaoNotLoaded = true, googleNotLoaded = true,
            facebookNotLoaded = true, instagramNotLoaded = true;
    public TextView titleText;
    public LinearLayout listLayout;
    /**
     * type is the TYPE extra and keys the saved selection. selectedGalleryIndex is the chosen
     * album id, or negative for all photos. sourceType is the source currently shown.
     */
    public int type, selectedGalleryIndex, sourceType = 0;
    public RelativeLayout snsBottomLayout, previewLayout, previewToggleLayout, subPhoneLayout, imageLayout;

    /**
     * Rows of the grid. Header rows have view type 1 and list their photo rows' indexes in
     * children. Photo rows have view type 2; their value is an index into PhotoCache.items or into
     * the current session's entries, and headerIndex points back at their header row.
     */
    public List<ListItem<Integer>> items = new ArrayList<>();
    public BaseHeaderAdapter<ListItem<Integer>> adapter;
    /**
     * Header being filled by SelectAllTask, and the number of its children still to visit.
     * B_toggleHeaderGroup sets both before it starts the task.
     */
    public ListItem<Integer> pendingHeader;

    /**
     * maxCount is the most picks allowed; for types other than 25 and 26 it stays 0.
     * currentHeaderIndex and scanPosition carry AutoSelectTask's progress across the restarts its
     * dialog triggers.
     */
    public int maxCount, pageCount, currentHeaderIndex, scanPosition, pendingCount;
    public RecyclerView recyclerView;
    /**
     * Layout params shared by all photo cells. Hidden cells get the zero size so the grid leaves
     * no gap, and shown cells get the full width back.
     */
    public final RecyclerView.LayoutParams fullLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    public final RecyclerView.LayoutParams zeroLayoutParams = new RecyclerView.LayoutParams(0, 0);
    public PhotoCache.PhotoAlbum selectedGallery;
    /**
     * Chosen sort order, passed to reloadGallery. GalleryLoadTask maps 0, 1 and 2 to three
     * comparators and any other value to a fourth.
     */
    public int sortType = 0;
    /**
     * allowLowRes carries the check box of the last low-resolution dialog into the next
     * AutoSelectTask or SelectAllTask run. autoSelectFirst makes the first buildGalleryList open
     * the all-photos row. skipLongClick swallows the long press that follows a header drag.
     * allowException is passed to the check dialogs and the viewer. duplicateMode lets one photo
     * be picked several times, tracked by selectedCount.
     */
    public boolean refreshEnabled = true, allowLowRes, autoSelectFirst = true, snsMenuOpen = false,
            skipLongClick = false, firstResume = true, allowException, duplicateMode;

    /**
     * galleryIndices lists the photos or entries currently shown, in display order once
     * GalleryLoadTask has sorted it. sizeLists has the same shape as selectionGrid and holds the
     * minimum width and height of each slot.
     */
    public ArrayList<Integer> galleryIndices = new ArrayList<>();
    public ArrayList<ArrayList<ImageSize>> sizeLists = new ArrayList<>();

    /**
     * loadLimit is the most Instagram images InstagramLoadTask collects; the scroll listener
     * raises it to 100 past the current count. loadingInstagram is set while a load runs, so the
     * scroll listener starts no second one.
     */
    public int loadLimit = 96;
    public Boolean loadingInstagram = Boolean.FALSE;
    public String instagramSession = "";
    /**
     * Six lists kept parallel: index i in each describes the same Instagram image.
     * InstagramLoadTask appends to all of them together, and its onPostExecute turns each index
     * into one session entry.
     */
    public ArrayList<String> instagramIds = new ArrayList<>();
    public ArrayList<String> instagramUrls = new ArrayList<>();
    public ArrayList<String> instagramThumbs = new ArrayList<>();
    public ArrayList<String> instagramDates = new ArrayList<>();
    public ArrayList<Integer> instagramHeights = new ArrayList<>();
    public ArrayList<Integer> instagramWidths = new ArrayList<>();

    /**
     * Switches on the id of the clicked view. The SNS menu case calls this method again with an
     * SNS button, so that button's whole path runs again.
     */
    @Override
    public void onClick(View v)
    {

        switch(v.getId())
        {
        // The pick count of each picked photo is reset before the list is cleared, because this
        // loop reads the bookmarks. For a local pick, bookId is the photo id and is found with
        // findItem. For an SNS pick, bookId is used as the position in that session's entry list.
        case R.id.btnAllRemoveSelected:
            for(BookmarkStore.Bookmark bookmark1 : BookmarkStore.bookmarks)
            {
                if(bookmark1.page == 0)
                {
                    PhotoCache.PhotoItem item = PhotoCache.findItem(bookmark1.bookId);
                    item.selected = false;
                    item.selectedCount = 0;
                    continue;
                }
                EntryList.ListEntry listentry = BookmarkStore.sessions.elementAt(bookmark1.page).entries.elementAt(bookmark1.bookId.intValue());
                listentry.selectedCount = 0;
            }

            // Unchecks every header row so no header stays ticked after the clear.
            int j = 0;
            do
            {
                if(j >= items.size())
                {
                    break;
                }
                if((items.get(j)).checked)
                {
                    (items.get(j)).checked = false;
                }
                j++;
            } while(true);
            BookmarkStore.bookmarks.clear();
            int i = 0;
            // Frees every slot so that findFreeRow starts again from the first page.
            while(i < selectionGrid.size()) 
            {
                for(int j1 = 0; j1 < selectionGrid.get(i).size(); j1++)
                {
                    (selectionGrid.get(i)).set(j1, Boolean.valueOf(false));
                }

                i++;
            }
            refreshGrid();
            refreshSelectedList();
            break;

        case R.id.btnAllSelect:
            int idx = -1;
            if(sourceType != 0) { // not local
                idx = BookmarkStore.sessions.elementAt(sourceType).count;
            } else {
                if(selectedGalleryIndex < 0) {
                    idx = PhotoCache.items.size();
                } else {
                    idx = PhotoCache.countItemsInAlbum(selectedGalleryIndex); // 해당사진첩개수얻기.
                }
            }

            // -1 makes AutoSelectTask start a new header on the first local photo. The scan starts
            // at the first entry, and photos already selected are skipped by the task.
            currentHeaderIndex = -1;
            scanPosition = 0;
            // The task runs in the background and may stop at a low-resolution photo to ask about
            // it. That dialog restarts the task from the next position, so one press can run
            // several tasks in a row.
            new AutoSelectTask().execute(new Void[0]);
            break;

        case R.id.btnBack:
            onBackPressed();
            break;

        // With fewer picks than maxCount, types 25 and 26 refuse an empty selection with a
        // message. Otherwise a confirmation is asked, and only a confirmed dismissal goes on,
        // along the same download path as a full selection.
        case R.id.btnNext:
            if(BookmarkStore.bookmarks.size() < maxCount)
            {
                if(BookmarkStore.bookmarks.size() == 0 && (type == 26 || type == 25))
                {
                    OkMessageDialog messageDialog = new OkMessageDialog(this, "사진을 선택해 주십시오.");
                    messageDialog.show();
                    return;
                }
                CartConfirmDialog confirmDialog = new CartConfirmDialog(this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?");
                confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog1)
                    {
                        if(((CartConfirmDialog)dialog1).confirmed)
                        {
                            ArrayList<String> paths = new ArrayList<String>();
                            ArrayList<String> localPaths = new ArrayList<String>();
                            // Only SNS picks whose file is not yet in that source's share folder
                            // are gathered. The helpers fill paths and localPaths pairwise, and
                            // the download task reads them index by index as source URL and target
                            // file.
                            for (BookmarkStore.Bookmark bookmark: BookmarkStore.bookmarks) {
                                if (bookmark.page != 0) {
                                    EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page)
                                            .entries.elementAt(bookmark.bookId.intValue());
                                    File f = new File(StoragePaths.snsSharePaths[bookmark.page] + entry.label);
                                    if (!FileUtils.exists(f)) {
                                        ParcelAndListHelper.appendAndCollect(
                                                CartAndText.addAndNewBuilder(paths, entry.description).append(StoragePaths.snsSharePaths[bookmark.page]),
                                                entry.label, localPaths);
                                    }
                                }
                            }
                            // An empty list means every SNS file is already present, so the
                            // selection finishes at once. Otherwise finishSelection runs from the
                            // task's onPostExecute, after all downloads succeed.
                            if (paths.size() > 0) {
                                GalleryActivity.KakaoFileDownloadTask downloadTask = new GalleryActivity.KakaoFileDownloadTask();
                                downloadTask.remoteUrls = paths;
                                downloadTask.localPaths = localPaths;
                                downloadTask.execute();
                            } else {
                                finishSelection();
                            }

                        }
                    }
                });
                confirmDialog.show();
                return;
            }
            // Collect remote URLs and local paths of SNS photos not yet downloaded.
            ArrayList<String> paths = new ArrayList<String>();
            ArrayList<String> localPaths = new ArrayList<String>();
            for (BookmarkStore.Bookmark bookmark: BookmarkStore.bookmarks) {
                if (bookmark.page != 0) {
                    EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
                    File f = new File(StoragePaths.snsSharePaths[bookmark.page] + entry.label);
                    if (!FileUtils.exists(f)) {
                        ParcelAndListHelper.appendAndCollect(
                                CartAndText.addAndNewBuilder(paths, entry.description).append(StoragePaths.snsSharePaths[bookmark.page]),
                                entry.label, localPaths);
                    }
                }
            }
            // Same branch as in the confirmation listener: download first when files are missing,
            // and finish directly otherwise.
            if (paths.size() > 0) {
                GalleryActivity.KakaoFileDownloadTask downloadTask = new GalleryActivity.KakaoFileDownloadTask();
                downloadTask.remoteUrls = paths;
                downloadTask.localPaths = localPaths;
                downloadTask.execute();
            } else {
                finishSelection();
            }
            break;

        case R.id.btnSNSFacebook:
            snsMenuOpen = false;
            // A session count of 0 means no Facebook photos are loaded, so the login screen opens
            // and onActivityResult switches to the source on success. Otherwise the source is
            // shown at once.
            if(BookmarkStore.sessions.elementAt(FACEBOOK_SOURCE).count == 0)
            {
                Intent intent3 = new Intent(this, FacebookLoginActivity.class);
                startActivityForResult(intent3, REQUEST_FACEBOOK_LOGIN);
                overridePendingTransition(0, 0);
                return;
            }
            sourceType = FACEBOOK_SOURCE;
            titleText.setText("페이스북");
            imageLayout.setVisibility(View.VISIBLE);
            // SNS lists are not sorted, so the sort control is hidden and reloadGallery gets order
            // 0.
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);

            // For SNS sources galleryIndices is simply 0..n-1 over the session entries.
            // AutoSelectTask relies on this when it reads entries by scan position.
            galleryIndices.clear();
            for(int k = 0; k < BookmarkStore.sessions.elementAt(sourceType).entries.size(); k++)
            {
                galleryIndices.add(k);
            }
            reloadGallery(0);
            break;

        case R.id.btnSNSGoogle:
            snsMenuOpen = false;
            if(BookmarkStore.sessions.elementAt(GOOGLE_SOURCE).count == 0)
            {
                Intent intent2 = new Intent(this, GoogleSignInActivity.class);
                startActivityForResult(intent2, REQUEST_GOOGLE_LOGIN);
                overridePendingTransition(0, 0);
                return;
            }
            sourceType = GOOGLE_SOURCE;
            titleText.setText("구글드라이브");
            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);
            galleryIndices.clear();
            for(int k = 0; k < BookmarkStore.sessions.elementAt(sourceType).entries.size(); k++)
            {
                galleryIndices.add(k);
            }
            reloadGallery(0);
            break;

        case R.id.btnSNSInstagram:
            snsMenuOpen = false;
            if(BookmarkStore.sessions.elementAt(INSTAGRAM_SOURCE).count == 0)
            {
                Intent intent1 = new Intent(this, InstagramLoginActivity.class);
                startActivityForResult(intent1, REQUEST_INSTAGRAM_LOGIN);
                overridePendingTransition(0, 0);
                return;
            }
            sourceType = INSTAGRAM_SOURCE;
            titleText.setText("인스타그램");
            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);
            galleryIndices.clear();
            for(int k = 0; k < BookmarkStore.sessions.elementAt(sourceType).entries.size(); k++)
            {
                galleryIndices.add(k);
            }
            reloadGallery(0);
            break;

        case R.id.btnSNSKakao:
            snsMenuOpen = false;
            // Kakao follows the same login-or-show path as the other SNS buttons.
            if(BookmarkStore.sessions.elementAt(KAKAO_SOURCE).count == 0)
            {
                Intent intent0 = new Intent(this, NewKaKaoLoginActivity.class);
                startActivityForResult(intent0, REQUEST_KAKAO_LOGIN);
                overridePendingTransition(0, 0);
                return;
            }
            sourceType = KAKAO_SOURCE;
            titleText.setText("카카오스토리");
            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            snsBottomLayout.setVisibility(View.GONE);

            galleryIndices.clear();
            for(int l = 0; l < BookmarkStore.sessions.elementAt(sourceType).entries.size(); l++)
            {
                galleryIndices.add(l);
            }
            reloadGallery(0);
            break;

        case R.id.btnSNSPhone:
        case R.id.layoutTitle:
            // An open menu is closed by showing the current source again. The local gallery
            // rebuilds its album list; an SNS source replays its button, which also repeats the
            // login check.
            if(snsMenuOpen)
            {
                snsMenuOpen = false;
                if(sourceType == 0)
                {
                    buildGalleryList();
                } else
                if(sourceType == KAKAO_SOURCE)
                {
                    onClick(findViewById(R.id.btnSNSKakao));
                } else
                if(sourceType == GOOGLE_SOURCE)
                {
                    onClick(findViewById(R.id.btnSNSGoogle));
                } else
                if(sourceType == FACEBOOK_SOURCE)
                {
                    onClick(findViewById(R.id.btnSNSFacebook));
                } else
                if(sourceType == INSTAGRAM_SOURCE)
                {
                    onClick(findViewById(R.id.btnSNSInstagram));
                    return;
                }
            } else
            {
                // A closed menu opens: the album list and the SNS buttons are shown, and the photo
                // grid area is hidden until a choice is made.
                titleText.setText("모든 사진");
                subPhoneLayout.setVisibility(View.VISIBLE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                imageLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.VISIBLE);
                snsMenuOpen = true;
                return;
            }
            break;

        case R.id.txtSortType:
            Dialog sorttypedialog = new SortTypeDialog(this);
            sorttypedialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {

                @Override
                public void onDismiss(DialogInterface dialog1)
                {
                    // The dialog reports -1 when it is closed without a choice, which keeps the
                    // current order.
                    int i = ((SortTypeDialog)dialog1).sortType;
                    if(i != -1)
                    {
                        sortType = i;
                        reloadGallery(sortType);
                    }
                }
            });
            sorttypedialog.show();
            break;

        }
        return;
    }

    /**
     * Reads the product type, wires the views to onClick, builds the slot grid for types 25 and
     * 26, starts the load-wait polling, and offers to restore a selection saved for this type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        type = getIntent().getIntExtra("TYPE", 0);

        titleText = findViewById(R.id.txtDetailTitle);
        listLayout = findViewById(R.id.layoutList);
        snsBottomLayout = findViewById(R.id.layoutSNSBottom);
        LinearLayout bottomLayout = findViewById(R.id.layoutBottom);
        LinearLayout selectPhotoListLayout = findViewById(R.id.selPhotoList);
        previewLayout = findViewById(R.id.layoutPreview);
        previewToggleLayout = findViewById(R.id.btnUpDownPreview);
        ScrollView toolbarView = findViewById(R.id.GalleryList);
        GridView gridView = findViewById(R.id.ImageGrid);
        subPhoneLayout = findViewById(R.id.layoutSubPhone);
        recyclerView = findViewById(R.id.recyclerView);
        imageLayout = findViewById(R.id.layoutImage);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
        findViewById(R.id.btnAllSelect).setOnClickListener(this);
        findViewById(R.id.txtSortType).setOnClickListener(this);

        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.layoutTitle).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);

        previewToggleLayout.setOnClickListener(this);
        previewLayout.setVisibility(View.GONE);
        previewToggleLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.GONE);

        findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);

        // Type 25 has one slot per page and allows one pick per slot; PAGES defaults to 17. Each
        // slot's minimum size comes from PageRenderer with the same fixed arguments, so every slot
        // needs the same size.
        if (type == 25) {
            allowException = true;
            duplicateMode = true;
            pageCount = getIntent().getIntExtra("PAGES", 17);
            maxCount = pageCount;
            for (int pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
                ArrayList<Boolean> selection = new ArrayList<Boolean>();
                ArrayList<ImageSize> sizes = new ArrayList<ImageSize>();
                // The inner loop runs once, giving each page a single slot.
                for (int photoIndex = 0; photoIndex < 1; ++photoIndex) {
                    ImageSize size = new ImageSize();
                    size.width = PageRenderer.computeScaledWidth(
                            150, 167.f, 252.f, "3x5", 167.f, "3x5");
                    size.height = PageRenderer.computeScaledHeight(
                            150, 167.f, 252.f, "3x5", 252.f, "3x5");
                    sizes.add(size);
                    selection.add(false);
                }
                selectionGrid.add(selection);
                sizeLists.add(sizes);
            }
        } else if (type == 26) {
            allowException = true;
            duplicateMode = true;
            pageCount = getIntent().getIntExtra("PAGES", 17);
            maxCount = pageCount * 2;
            for (int pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
                ArrayList<Boolean> selection = new ArrayList<Boolean>();
                ArrayList<ImageSize> sizes = new ArrayList<ImageSize>();
                for (int photoIndex = 0; photoIndex < 1; ++photoIndex) {
                    ImageSize size = new ImageSize();
                    size.width = PageRenderer.computeScaledWidth(
                            150, 167.f, 252.f, "3x5", 167.f, "3x5");
                    size.height = PageRenderer.computeScaledHeight(
                            150, 167.f, 252.f, "3x5", 252.f, "3x5");
                    sizes.add(size);
                    selection.add(false);
                }
                selectionGrid.add(selection);
                sizeLists.add(sizes);
            }
        }
        ((TextView)findViewById(R.id.txtMaxCount)).setText(String.valueOf(maxCount));
        // A limit of one pick or fewer hides Next. A higher limit shows the image view in place of
        // the gallery and the side panels.
        if(maxCount <= 1)
        {
            findViewById(R.id.btnNext).setVisibility(View.GONE);
        } else
        {
            findViewById(R.id.gallery).setVisibility(View.GONE);
            findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
            findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.imgView)).setVisibility(View.VISIBLE);
        }

        // The first call creates the adapter, so the grid exists, empty, before any photos are
        // loaded.
        refreshGrid();
        refreshSelectedList();

        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        // The first poll comes after 50 ms; loadWaitHandler keeps re-posting until the base-class
        // loader has caught up.
        loadWaitHandler.sendEmptyMessageDelayed(0, 50L);

        PhotoSelectedDbAdapter dbAdapter = new PhotoSelectedDbAdapter(this);
        dbAdapter.open();
        // The saved selection is read at once, and the database is closed before any dialog shows,
        // so the listener only works on this in-memory list.
        ArrayList<BookmarkStore.Bookmark> selection = dbAdapter.getSelection(type);
        dbAdapter.helper.close();


        // Only a non-empty saved selection triggers the restore question; its listener receives
        // the loaded list.
        if(selection.size() > 0)
        {
            LabeledConfirmDialog confirmDialog = new LabeledConfirmDialog(this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했었던 사진을 다시 선택할까요?" + "\n단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
            confirmDialog.setOnDismissListener(new SavedSelectionDismissListener(this, selection));
            confirmDialog.show();
        }
    }

    @Override
    public void onTrimMemory(int i)
    {
        // The selection is saved to the database when the UI
        // leaves the screen, unless auto save is turned off.
        if(i == TRIM_MEMORY_UI_HIDDEN)
        {
            SharedPreferences sharedpreferences = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            // Auto save defaults to true, so the selection is written unless the preference was
            // stored as false.
            if(sharedpreferences.getBoolean("edit_auto_save_check", true))
            {
                PhotoSelectedDbAdapter photoselecteddbhelper = new PhotoSelectedDbAdapter(this);
                photoselecteddbhelper.open();
                photoselecteddbhelper.saveSelection(BookmarkStore.bookmarks, type);
                photoselecteddbhelper.helper.close();
            }
        }
    }

    /**
     * The first call builds the grid: an adapter with a header layout and a photo layout, a
     * three-column layout manager, the click listeners and the header decoration. Later calls only
     * notify the existing adapter. Both paths then refresh the selected-photo strip and add a
     * scroll listener for Instagram paging.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void refreshGrid()
    {

        if(adapter == null)
        {
            adapter = new BaseHeaderAdapter<ListItem<Integer>>(items)
            {

                // Binds one row by view type. A header shows its title, and its tick comes from
                // checked. A photo shows its image and a selection badge; in duplicate mode it
                // also shows how often it was picked.
                @Override
                public void convert(BaseViewHolder helper, ListItem<Integer> item)
                {

                    String url;

                    switch (helper.getItemViewType()) {
                        case 1:

                            String header = "";
                            // A null header row is drawn with no title and an empty tick.
                            if(item != null)
                            {
                                header = item.title;
                                if(item.checked) {
                                    helper.setImageResource(R.id.imgAll, R.drawable.circle_check_on_new_1);
                                } else {
                                    helper.setImageResource(R.id.imgAll, R.drawable.circle_check_off_new_1);
                                }

                            } else
                            {
                                helper.setImageResource(R.id.imgAll, R.drawable.circle_check_off_new_1);
                            }
                            helper.setText(R.id.txt_header, header);
                            break;


                        case 2:
                            EntryList.ListEntry listentry = null;
                            PhotoCache.PhotoItem item1 = null;
                            Long bookId = null;
                            int i, findIndex = -1;
                            int page = sourceType;

                            if(item!= null)
                            {
                                i = item.value;
                                // Local photos load from a file URL built from the path. SNS
                                // entries load from their tag, which InstagramLoadTask fills with
                                // the image URL.
                                if(sourceType == 0)
                                {
                                    PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(i);
                                    url = "file://" + photo.path;
                                    bookId = photo.id;
                                    item1 = photo;
                                } else
                                {
                                    listentry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(i);
                                    url = listentry.tag;
                                    bookId = listentry.entryId;
                                }
                            } else 
                            {
                                url = "";
                            }

                            // A photo counts as picked when any bookmark has its id and the
                            // current source as page. In duplicate mode the close button and the
                            // fill show for any pick, and the count shows only for two or more
                            // picks: a selectedCount of 3 reads "+3", while 1 hides the count.
                            if(duplicateMode) {
                                List<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
                                for (int index = 0; index < bookmarks.size(); ++index) {
                                    if (bookmarks.get(index).bookId.equals(bookId) &&
                                            bookmarks.get(index).page == page) {
                                        findIndex = index;
                                        break;
                                    }
                                }
                                if (findIndex >= 0) {
                                    helper.setVisible(R.id.iv_close, true);
                                    helper.setVisible(R.id.iv_fill, true);
                                    helper.setVisible(R.id.tv_count, true);
                                    if (sourceType == 0) {
                                        if (item == null || item1.selectedCount <= 1) {
                                            helper.setVisible(R.id.tv_count, false);
                                        } else {
                                            helper.setVisible(R.id.iv_close, true);
                                            helper.setText(R.id.tv_count, "+" + item1.selectedCount);
                                        }

                                    } else {
                                        if (item == null || listentry.selectedCount <= 1) {
                                            helper.setVisible(R.id.tv_count, false);
                                        } else {
                                            helper.setVisible(R.id.iv_close, true);
                                            helper.setVisible(R.id.tv_count, true);

                                            if (sourceType == KAKAO_SOURCE) {
                                                helper.setText(R.id.tv_count, "+" + listentry.selectedCount);
                                            } else if (sourceType == FACEBOOK_SOURCE) {
                                                helper.setText(R.id.tv_count, "+" + listentry.selectedCount);
                                            } else if (sourceType == INSTAGRAM_SOURCE) {
                                                helper.setText(R.id.tv_count, "+" + listentry.selectedCount);
                                            } else {
                                                helper.setText(R.id.tv_count, "+" + listentry.selectedCount);
                                            }

                                        }
                                    }
                                } else {
                                    helper.setVisible(R.id.iv_close, false);
                                    helper.setVisible(R.id.tv_count, false);

                                    helper.setVisible(R.id.iv_fill, false);
                                }
                                helper.addOnClickListener(R.id.iv_close);
                            } else {
                                // Outside duplicate mode, a single marker and the fill show
                                // whether the photo is picked.
                                List<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
                                for (int index = 0; index < bookmarks.size(); ++index) {
                                    if (bookmarks.get(index).bookId.equals(bookId) &&
                                            bookmarks.get(index).page == page) {
                                        findIndex = index;
                                        break;
                                    }
                                }
                                if (findIndex >= 0) {
                                    helper.setVisible(R.id.iv_selected, true);
                                    helper.setVisible(R.id.iv_fill, true);
                                } else {
                                    helper.setVisible(R.id.iv_selected, false);
                                    helper.setVisible(R.id.iv_fill, false);
                                }
                            }

                            // item1 stays null for SNS rows, so they always show. A local photo
                            // whose checked is false is collapsed to zero size; null or true shows
                            // it.
                            if(item1 == null || item1.checked == null || item1.checked) {
                                helper.itemView.setVisibility(View.VISIBLE);
                                helper.itemView.setLayoutParams(fullLayoutParams);
                                imageLoader.displayImage(
                                        url,
                                        (ImageView) helper.getView(R.id.iv_animal),
                                        displayOptions, null);

                            } else {
                                // Only a visible cell is collapsed, so a recycled cell that is
                                // already hidden is left alone.
                                if (helper.itemView.getVisibility() == View.VISIBLE) {

                                    helper.itemView.setVisibility(View.GONE);
                                    helper.itemView.setLayoutParams(zeroLayoutParams);
                                }
                            }
                            break;

                        default:
                            break;

                    }
                }
                @Override
                public void setup()
                {
                    addItemType(1, R.layout.item_pinned_header);  //각각의 ViewType에 대한 레이아웃 지정
                    addItemType(2, R.layout.item_gallery_data);

                }
            };

            adapter.notifyDataSetChanged();

            // Three photos per row, scrolling vertically.
            recyclerView.setLayoutManager(new WrapContentGridLayoutManager(this, 3, RecyclerView.VERTICAL, false));

            OnItemClickListener listener = new OnItemClickListener()
            {
                // The close badge removes the photo's most recent pick: its count drops, its slot
                // is freed, its header's tick is rechecked, and the grid is redrawn.
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View v, int position)
                {
                    super.onItemChildClick(adapter, v, position);

                    if(v.getId()== R.id.iv_close){

                        int i = GalleryActivity.this.adapter.getData().get(position).value;
                        EntryList.ListEntry listentry = null;
                        PhotoCache.PhotoItem item = null;
                        Long bookId;
                        int page = sourceType;
                        if(page == 0)
                        {
                            item = PhotoCache.items.elementAt(i);
                            bookId = item.id;
                        }
                        else
                        {
                            listentry = BookmarkStore.sessions.elementAt(page).entries.elementAt(i);
                            bookId = listentry.entryId;
                        }

                        // Find the last selection of this photo.
                        List<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
                        int findIndex = -1;
                        for (int index = bookmarks.size() - 1; index >= 0; --index) {
                            if (bookmarks.get(index).bookId.equals(bookId) &&
                                    bookmarks.get(index).page == page) {
                                findIndex = index;
                                break;
                            }
                        }
                        BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(findIndex);
                        if(sourceType == 0) {
                            item.selectedCount--;
                            if (item.selectedCount == 0)
                                item.selected = false;
                        }
                        else
                        {
                            listentry.selectedCount--;
                        }

                        BookmarkStore.removeLast(BookmarkStore.bookmarks, bookmark);  // 선택목록에서 삭제하고
                        (selectionGrid.get(bookmark.positionX)).set(bookmark.positionY,
                                Boolean.valueOf(false));
                        int nHeaderIndex = GalleryActivity.this.items.get(position).headerIndex;
                        updateHeaderState(nHeaderIndex);  // 헤더선택상태 가다듬고.
                        refreshGrid();

                        // refreshGrid already ends with refreshSelectedList; with refreshEnabled
                        // false, the strip is refreshed once more.
                        if(!refreshEnabled)
                        {
                            refreshSelectedList();
                        }

                    }



                }

                // A header row toggles all its photos. A photo row, outside duplicate mode,
                // unpicks an already picked photo. At maxCount a new pick is refused; otherwise
                // the photo is checked before it is added.
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View v, int position)
                {
                    super.onItemClick(adapter, v, position);

                    switch (adapter.getItemViewType(position)) {
                        case 1:
                            B_toggleHeaderGroup(GalleryActivity.this, position);

                            break;

                        case 2:
                            int i = GalleryActivity.this.adapter.getData().get(position).value;
                            final BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                            final EntryList.ListEntry listentry;
                            final PhotoCache.PhotoItem item;
                            int page = sourceType;

                            bookmark.page = page;
                            if(page == 0)  // Local photo
                            {
                                item = PhotoCache.items.elementAt(i);
                                bookmark.bookId = item.id;
                                listentry = null;
                            } else  // SNS photo
                            {
                                listentry = BookmarkStore.sessions.elementAt(page).entries.elementAt(i);
                                bookmark.bookId = listentry.entryId;
                                item = null;
                            }
                            // In duplicate mode the contains test is skipped, so tapping a picked
                            // photo picks it again instead of removing it.
                            if(!duplicateMode && BookmarkStore.contains(BookmarkStore.bookmarks, bookmark))   // 이미 선택된 경우에 해당 사진 선택목록에서 삭제.
                            {
                                if(bookmark.page == 0) {
                                    item.selected = false;
                                }

                                BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);

                            } else if(BookmarkStore.bookmarks.size() == maxCount)
                            {
                                showMessage((new StringBuilder()).append(maxCount).append("장의 사진을 선택해 주십시오.").toString());
                                return;

                            } else    // 새로 선택하는 경우에
                            {
                                int nPageWid = 0;
                                int nPageHei = 0;
                                // Local sizes are read lazily from the file. At 90 or 270 degrees
                                // of rotation a landscape size is swapped, so 4000x3000 becomes
                                // 3000x4000, matching how the photo is shown.
                                if(item != null) {
                                    if(item.width == 0 || item.height == 0) {
                                        item.loadDimensions(); // Load width and height.
                                        item.title = PageRenderer.readExifDate(item.path);
                                    }
                                    nPageWid = item.width;
                                    nPageHei = item.height;
                                    int angle = AppUtils.getExifRotation(item.path);
                                    if (90 == angle || 270 == angle) {
                                        if (nPageWid > nPageHei) {
                                            int nTemWid = nPageWid;
                                            nPageWid = nPageHei;
                                            nPageHei = nTemWid;
                                        }
                                    }
                                }

                                String title = "";
                                String imgUrl = "";
                                // SNS picks keep this 30 MB default, so the size test below never
                                // rejects them; local picks use the file size.
                                long size = 30 * 1024 * 1024;
                                // The format test reads the local extension, or the SNS entry's
                                // imageUrl, which InstagramLoadTask fills with the file extension.
                                // title is the path or URL shown in the dialog.
                                if(bookmark.page == 0) {
                                    imgUrl = item.extension;
                                    title = item.path;
                                    size = item.size;
                                } else {
                                    nPageWid = listentry.width;
                                    nPageHei = listentry.height;
                                    imgUrl = listentry.imageUrl;
                                    title = listentry.description;
                                }
                                // A negative size forces "UNKNOWN", which fails the format test
                                // below.
                                if(nPageWid < 0 || nPageHei < 0) {
                                    imgUrl = "UNKNOWN";
                                }

                                NewPhotoCheckDialog photoCheckDialog = new NewPhotoCheckDialog(GalleryActivity.this);
                                if(bookmark.page == 0) {
                                    photoCheckDialog.isRemote = false;
                                } else {
                                    photoCheckDialog.isRemote = true;
                                }
                                // The dialog compares the photo with the first free slot, whose
                                // size findFreeWidth and findFreeHeight return.
                                photoCheckDialog.recommendWidth = findFreeWidth();
                                photoCheckDialog.recommendHeight = findFreeHeight();
                                photoCheckDialog.photoWidth = nPageWid;
                                photoCheckDialog.photoHeight = nPageHei;
                                photoCheckDialog.okMode = allowException;

                                photoCheckDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                {
                                    @Override
                                    public void onDismiss(DialogInterface dialog)
                                    {

                                        // Only a confirmed dialog adds the pick. The pick is
                                        // flagged to mark a photo let through despite the check.
                                        // Its header and the grid are updated here because the tap
                                        // handler has already returned.
                                        if(((NewPhotoCheckDialog)dialog).confirmed)
                                        {

                                            if(bookmark.page == 0) {
                                                item.selected = true;
                                                item.selectedCount++;
                                            }
                                            else {
                                                listentry.selectedCount++;
                                            }

                                            // Bookmark 그리드 처리부분 표시.
                                            bookmark.positionX = findFreeRow();
                                            bookmark.positionY = findFreeColumn();
                                            bookmark.flagged = true;

                                            BookmarkStore.bookmarks.add(bookmark);
                                            (selectionGrid.get(bookmark.positionX)).set(bookmark.positionY, Boolean.valueOf(true));

                                            GalleryActivity.this.updateHeaderState(items.get(position).headerIndex);
                                            GalleryActivity.this.refreshGrid();

                                        }
                                    }

                                });

                                // The tests run in order, and the first failure shows the dialog
                                // with its reason. An extension outside jpg, jpeg, png, heic and
                                // heif gives "PNG", a side over 13000 pixels gives "HIGH", a file
                                // over 30 MB gives "SIZE", and a size below the free slot gives
                                // "LOW". A photo that passes all four is added at once, without a
                                // flag.
                                if (!imgUrl.toLowerCase().equals("jpg") &&
                                        !imgUrl.toLowerCase().equals("jpeg") &&
                                        !imgUrl.toLowerCase().equals("png") &&
                                        !imgUrl.toLowerCase().equals("heic") &&
                                        !imgUrl.toLowerCase().equals("heif"))
                                {
                                    photoCheckDialog.photoPaths.add(title);
                                    photoCheckDialog.photoTypes.add("PNG");
                                    photoCheckDialog.hideCheckLayout = true;
                                    photoCheckDialog.show();
                                    return;
                                } else if (nPageWid > 13000 || nPageHei > 13000) { // 선택된 사진이 처리가능한 최대 해상도보다 큰 경우
                                    photoCheckDialog.photoPaths.add(title);
                                    photoCheckDialog.photoTypes.add("HIGH");
                                    photoCheckDialog.hideCheckLayout = true;
                                    photoCheckDialog.show();
                                    return;

                                } else if (size > 30 * 1024 * 1024) { // 사진크기가 큰 경우
                                    photoCheckDialog.photoPaths.add(title);
                                    photoCheckDialog.photoTypes.add("SIZE");
                                    photoCheckDialog.hideCheckLayout = true;
                                    photoCheckDialog.show();
                                    return;
                                } else if(nPageWid < findFreeWidth() ||
                                        nPageHei < findFreeHeight()) {
                                    photoCheckDialog.photoPaths.add(title);
                                    photoCheckDialog.photoTypes.add("LOW");
                                    photoCheckDialog.hideCheckLayout = true;
                                    photoCheckDialog.show();
                                    return;
                                } else {

                                    // Direct pick: the photo is counted, placed in the first free
                                    // slot, and that slot is marked taken.
                                    if(bookmark.page == 0) {
                                        item.selected = true;
                                        item.selectedCount++;
                                    }
                                    else {
                                        listentry.selectedCount++;
                                    }

                                    // Bookmark 그리드 처리부분 표시.
                                    bookmark.positionX = findFreeRow();
                                    bookmark.positionY = findFreeColumn();
                                    BookmarkStore.bookmarks.add(bookmark);
                                    (selectionGrid.get(bookmark.positionX)).set(bookmark.positionY, Boolean.valueOf(true));
                                }
                            }
                            // Reached after an unpick or a direct pick. The dialog branches
                            // returned above, and their listener updates the header and grid
                            // itself.
                            GalleryActivity.this.updateHeaderState(items.get(position).headerIndex);
                            GalleryActivity.this.refreshGrid();
                            break;
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position)
                {

                }

                // A long press on a photo opens the zoom viewer for the shown list, starting at
                // the pressed photo. Duplicate mode passes the whole slot grid and the slot sizes;
                // other modes pass only the first free slot's size.
                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position)
                {
                    super.onItemLongClick(adapter, view, position);

                    switch (adapter.getItemViewType(position)) {
                        case 2:

                            // A long press on a header also fires this listener. onDragEnded (the header long press)
                            // sets the flag so the next photo long press is swallowed.
                            if(skipLongClick) {
                                skipLongClick = false;
                                return;
                            }
                            int i = GalleryActivity.this.adapter.getData().get(position).value;

                            // The viewer needs the photo's size, so a local photo that is not yet
                            // measured is read first.
                            if(sourceType == 0) {
                                PhotoCache.PhotoItem item = PhotoCache.items.elementAt(i);
                                long photo_id = item.id;
                                if(item.width == 0 || item.height == 0) {
                                    item.loadDimensions();
                                    item.title = PageRenderer.readExifDate(item.path);
                                }
                            }

                            if(duplicateMode) {
                                Intent intent2 = new Intent(GalleryActivity.this, ImageZoomViewerDuplicationActivity.class);
                                intent2.putExtra("FromSNS", sourceType);
                                intent2.putExtra("IMG_COUNT", maxCount);
                                intent2.putExtra("ImageList", galleryIndices);
                                intent2.putExtra("SelectStatus", selectionGrid);
                                intent2.putExtra("MinWidHet", sizeLists);
                                intent2.putExtra("Sel", i);
                                startActivityForResult(intent2, REQUEST_DETAIL);
                            }
                            else {

                                Intent intent2 = new Intent(GalleryActivity.this, ImageZoomViewerAiroActivity.class);
                                intent2.putExtra("FromSNS", sourceType);
                                intent2.putExtra("ImageList", galleryIndices);
                                intent2.putExtra("IMG_COUNT", maxCount);
                                intent2.putExtra("Sel", i);
                                intent2.putExtra("MIN_WIDTH", findFreeWidth());
                                intent2.putExtra("MIN_HEIGHT", findFreeHeight());
                                intent2.putExtra("ALLOW_EXCEPTION", allowException);
                                startActivityForResult(intent2, REQUEST_DETAIL);
                            }

                        default:
                            break;
                    }

                }

            };

            recyclerView.addOnItemTouchListener(listener);

            ItemDragListener mItemDragListener = new ItemDragListener()
            {
                @Override
                public void onDragStarted(View vv, int headerId, int position)
                {

                }

                // A header long press arrives here. The flag swallows the photo long press that
                // follows, and then the header's group is toggled just as a tap would toggle it.
                @Override
                public void onDragEnded(View v, int headerId, int position)
                {
                    skipLongClick = true;
                    B_toggleHeaderGroup(GalleryActivity.this, position);
                }
            };

            // The header decoration carries the drag listener, so header long presses are reported
            // through it.
            DividerDecoration.DividerBuilder builder = new DividerDecoration.DividerBuilder(1);
            builder.drawableRes = R.drawable.divider;
            builder.showLast = false;
            builder.dragListener = mItemDragListener;
            recyclerView.addItemDecoration(builder.build());


            recyclerView.setAdapter(adapter);
        } else
        {
            adapter.notifyDataSetChanged();
        }

        refreshSelectedList();
        // Load more Instagram photos when scrolled to the bottom.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // Only the bottom of an Instagram list with more than 23 items loads more. The
                // session is reread from preferences, and the limit is raised to 100 past the
                // current count.
                if(!recyclerView.canScrollVertically(1)) {
                    if(sourceType == INSTAGRAM_SOURCE) {
                        if (galleryIndices.size() > 23) {
                            SharedPreferences preferences = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                            instagramSession = preferences.getString("account_instagram_session", "");
                            loadLimit = galleryIndices.size() + 100;
                            if(!loadingInstagram)
                            {
                                new InstagramLoadTask().execute(new URL[0]);
                            }
                        }
                    }
                }
            }

        });
    }

    /**
     * Toggles every photo under a header. An unchecked header starts SelectAllTask. A checked
     * header removes each child's bookmarks and frees the grid cells they held.
     */
    public static void B_toggleHeaderGroup(GalleryActivity activity, int itemIndex) {

        ListItem<Integer> currentHeader = activity.adapter.getData().get(itemIndex);

        // A header without children has nothing to toggle.
        if (currentHeader.children.size() == 0) {
            return;
        }


        // An unchecked header hands its children to SelectAllTask, which picks them in the
        // background and may stop to ask about low-resolution photos.
        if (!currentHeader.checked) {
            activity.pendingHeader = currentHeader;
            activity.pendingCount = currentHeader.children.size();
            activity.new SelectAllTask().execute(new Void[0]);
        } else {
            currentHeader.checked = false;
            // Child rows follow their header directly, so rows itemIndex+1 to itemIndex+n are its
            // photos; each is looked up in PhotoCache.items.
            for (int index = 1; index <= currentHeader.children.size(); ++index) {
                int i = activity.adapter.getData().get(itemIndex + index).value;
                int page = activity.sourceType;

                PhotoCache.PhotoItem item = PhotoCache.items.elementAt(i);
                Long bookId = item.id;

                int findIndex = -1;
                List<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
                for (int si = 0; si < bookmarks.size(); ++si) {
                    if (bookmarks.get(si).bookId.equals(bookId) &&
                            bookmarks.get(si).page == page) {
                        findIndex = si;
                        break;
                    }
                }
                // A child that was never picked is skipped.
                if (findIndex < 0) {
                    continue;
                }
                BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(findIndex);
                item.selected = false;
                item.selectedCount = 0;

                if (activity.duplicateMode) {
                    // Every pick of the photo, whatever cell it holds.
                    while ((findIndex = BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark)) >= 0)
                        BookmarkStore.bookmarks.remove(findIndex);
                } else {
                    BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                }
            }
            // Clears every cell, then marks again the cells held by the remaining selections.
            for (int i = 0; i < activity.selectionGrid.size(); ++i) {
                List<Boolean> selection = activity.selectionGrid.get(i);
                for (int index = 0; index < selection.size(); index++) {
                    selection.set(index, Boolean.valueOf(false));
                }
            }
            for (BookmarkStore.Bookmark remaining : BookmarkStore.bookmarks) {
                if (remaining.positionX < activity.selectionGrid.size())
                    (activity.selectionGrid.get(remaining.positionX)).set(remaining.positionY, Boolean.valueOf(true));
            }
            activity.refreshGrid();
        }

    }

    /**
     * Marks the header as checked when every photo under it is selected.
     */
    public final void updateHeaderState(int headerIndex) {
        // An index past the end of the list is ignored.
        if (items.size() <= headerIndex) {
            return;
        }
        ListItem<Integer> header = items.get(headerIndex);
        for (int index = 0; index < header.children.size(); index++) {
            int childIndex = header.children.get(index);
            // Children whose row index is out of range are skipped, so they never clear the tick.
            // A header with children 5, 6 and 7, where only 6 has no bookmark, ends unchecked; a
            // header with no children ends checked.
            if (childIndex < items.size()) {
                int i = items.get(childIndex).value;
                int page = sourceType;
                Long bookId = page == 0 ? PhotoCache.items.elementAt(i).id
                        : BookmarkStore.sessions.elementAt(page).entries.elementAt(i).entryId;
                int findIndex = -1;
                List<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
                for (int si = 0; si < bookmarks.size(); ++si) {
                    if (bookmarks.get(si).bookId.equals(bookId) &&
                            bookmarks.get(si).page == page) {
                        findIndex = si;
                        break;
                    }
                }
                if (findIndex < 0) {
                    header.checked = false;
                    return;
                }
            }
        }
        header.checked = true;
    }

    /**
     * Returns the row of the first free slot, scanning rows and then columns. findFreeColumn,
     * findFreeHeight and findFreeWidth scan the same way, so when they are called back to back
     * without a change to selectionGrid, all four describe one slot. With grid [[true],[false]]
     * they all point at row 1, column 0.
     */
    public final int findFreeRow() {
        for (int i = 0; i < selectionGrid.size(); i++) {
            for (int j = 0; j < selectionGrid.get(i).size(); j++) {
                if (!selectionGrid.get(i).get(j).booleanValue()) {
                    return i;
                }
            }
        }
        // With every slot taken, or with no grid at all, row 0 is returned.
        return 0;
    }

    public final int findFreeColumn() {
        for (int i = 0; i < selectionGrid.size(); i++) {
            for (int j = 0; j < selectionGrid.get(i).size(); j++) {
                if (!selectionGrid.get(i).get(j).booleanValue()) {
                    return j;
                }
            }
        }
        return 0;
    }

    /**
     * With no free slot, or with no grid, this returns 0, so a height test against it never
     * triggers for a non-negative size.
     */
    public final int findFreeHeight() {
        for (int i = 0; i < selectionGrid.size(); i++) {
            for (int j = 0; j < selectionGrid.get(i).size(); j++) {
                if (!selectionGrid.get(i).get(j).booleanValue()) {
                    return sizeLists.get(i).get(j).height;
                }
            }
        }
        return 0;
    }

    /**
     * Same scan as findFreeHeight; 0 when nothing is free, which lets every non-negative width
     * pass.
     */
    public final int findFreeWidth() {
        for (int i = 0; i < selectionGrid.size(); i++) {
            for (int j = 0; j < selectionGrid.get(i).size(); j++) {
                if (!selectionGrid.get(i).get(j).booleanValue()) {
                    return sizeLists.get(i).get(j).width;
                }
            }
        }
        return 0;
    }

    /**
     * Types 25 and 26 return RESULT_OK and close. For every type the saved selection is deleted,
     * because it has now been used.
     */
    public final void finishSelection() {

        if (type == 25 || type == 26) {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(0, 0);
        }

        clearSavedSelection();
    }

    /**
     * Rebuilds the album list. Row 0 covers all photos and has tag -1; each following row is one
     * album, with its id as tag. Clicking a row fills galleryIndices and reloads the grid.
     */
    public final void buildGalleryList() {
        listLayout.removeAllViews();
        int size = PhotoCache.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < size + 1; i++) {
            View view = inflater.inflate(R.layout.selgallery_item, null);
            int albumId;
            if (i == 0) {
                ((TextView) view.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                ((TextView) view.findViewById(R.id.txtTotalCount))
                        .setText(String.valueOf(PhotoCache.items.size() + "장"));
                if (PhotoCache.albums.size() > 0) {
                    PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(0);
                    // A thumbnail that fails to load leaves its row without an image, and the list
                    // goes on.
                    try {
                        String url = "file://" + PhotoCache.findItem(album.firstItemId).path;
                        imageLoader.displayImage(url, (ImageView) view.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    } catch (Exception e) {
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                albumId = -1;
            } else {
                PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(i - 1);
                albumId = album.albumId;
                ((TextView) view.findViewById(R.id.txtGalleryName)).setText(album.bucketName);
                ((TextView) view.findViewById(R.id.txtTotalCount)).setText(String.valueOf(album.itemCount + "장"));
                try {
                    String url = "file://" + PhotoCache.findItem(album.firstItemId).path;
                    imageLoader.displayImage(url, (ImageView) view.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            view.setTag(Integer.valueOf(albumId));

            // Shows the photos of the album stored in the clicked view's tag (-1 means all photos).
            View.OnClickListener albumClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGalleryIndex = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    // If the chosen album is no longer found, the click ends before any reload.
                    if (selectedGalleryIndex >= 0) {
                        selectedGallery = PhotoCache.findAlbum(selectedGalleryIndex);
                        if (selectedGallery == null) {
                            return;
                        }
                        titleText.setText(selectedGallery.bucketName);
                    } else {
                        titleText.setText("모든 사진");
                    }
                    galleryIndices.clear();
                    int count = PhotoCache.items.size();
                    // Keeps PhotoCache order; GalleryLoadTask sorts the list afterwards.
                    for (int index = 0; index < count; index++) {
                        PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(index);
                        if (selectedGalleryIndex < 0 || photo.albumId == selectedGalleryIndex) {
                            galleryIndices.add(Integer.valueOf(index));
                        }
                    }
                    snsMenuOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    reloadGallery(sortType);
                }
            };
            view.setOnClickListener(albumClickListener);
            ViewTagHelper.setTagAndFind(albumId, view.findViewById(R.id.imgGalleryPhoto), view, R.id.imgGalleryPhoto)
                    .setOnClickListener(albumClickListener);
            // Decides which row is clicked during the build. Row 0 is clicked on the first build,
            // while autoSelectFirst is set, and later whenever the chosen album is all photos. Any
            // other row is clicked when its album id equals selectedGalleryIndex, so a rebuild
            // reopens the album shown before.
            if ((!autoSelectFirst && selectedGalleryIndex >= 0) || i != 0) {
                if (albumId == selectedGalleryIndex) {
                    view.callOnClick();
                }
            } else {
                view.callOnClick();
                autoSelectFirst = false;
            }
            // The last row hides its splitter.
            if (i == size) {
                view.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }
            listLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Downloads every remoteUrls[i] to localPaths[i] in the background and counts each file
     * written. It is used for picks from any SNS source.
     */
    public class KakaoFileDownloadTask extends AsyncTask<Void, Integer, Void> {
        public ArrayList<String> localPaths;
        public ArrayList<String> remoteUrls;
        public int savedCount;

        public KakaoFileDownloadTask() {
            localPaths = new ArrayList<String>();
            remoteUrls = new ArrayList<String>();
        }

        @Override
        protected Void doInBackground(Void... v1) {
            int i = 0;
            // Both lists must be the same length, because the loop runs over localPaths and reads
            // remoteUrls at the same index.
            while(i < localPaths.size()) {
                URL url;
                String url_text = remoteUrls.get(i);
                String local_path = localPaths.get(i);

                try {
                    url = new URL(url_text);
                    File outFile = new File(local_path);
                    long startTime = System.currentTimeMillis();
                    // The whole response is held in memory and then written in one go. An
                    // IOException skips that file and leaves savedCount short.
                    BufferedInputStream in = new BufferedInputStream(url.openConnection().getInputStream());
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(50);
                    while(true) {
                        int byte_data = in.read();
                        if(byte_data == -1) {
                            break;
                        }

                        byteOut.write(((byte)byte_data));
                    }

                    FileOutputStream fileOut = new FileOutputStream(outFile);
                    byte[] byteArray = byteOut.toByteArray();
                    fileOut.write(byteArray);
                    fileOut.close();
                    ++savedCount;
                } catch(IOException ex) {
                    ex.printStackTrace();
                }

                ++i;
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);

            if(findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }
            loadingHandler.removeMessages(0);

            // A count mismatch means at least one download failed: the selection is not finished
            // without that photo's file, and the picker stays with the failure message.
            if(savedCount != localPaths.size()) {
                Log.e("TEST", "Kakao file importing error.");
                Toast.makeText(GalleryActivity.this, "SNS 파일다운 오유.", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                finishSelection();
            } catch(OutOfMemoryError e) {
                Toast.makeText(GalleryActivity.this, "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // savedCount starts at 0 on each run, so the check in onPostExecute counts only this
            // run's files.
            savedCount = 0;
            if(findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks photos from galleryIndices into free slots, starting at scanPosition, until maxCount
     * is reached. At the first low-resolution local photo that must be asked about, the task stops
     * and onPostExecute shows the dialog. The dialog's dismissal starts a new task one position
     * further on.
     */
    public class AutoSelectTask extends AsyncTask<Void, Integer, Void>
    {
        public PhotoCheckDialog resultDialog;
        /**
         * Confirmed result of the dialog that started this run; false for a run started by the
         * button.
         */
        public final boolean fromDuplicate;

        public AutoSelectTask() {
            fromDuplicate = false;
        }

        public AutoSelectTask(boolean duplicate) {
            fromDuplicate = duplicate;
        }


        @Override
        protected Void doInBackground(Void ... v1)
        {

            // A full selection, or one as large as the whole device gallery, has nothing left to
            // pick.
            if(BookmarkStore.bookmarks.size() != maxCount &&
                    BookmarkStore.bookmarks.size() != PhotoCache.items.size()) {

                for(int i = scanPosition; i < galleryIndices.size(); i++)
                {  scanPosition = i;
                    String imgUrl = "UNKNOWN";
                    if(sourceType == 0)
                    {
                        PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(galleryIndices.get(i));
                        // photo.orientation holds the photo's row in items, set by
                        // GalleryLoadTask, so this reads the photo's header. When the header
                        // changes, the previous header gets its final tick.
                        if(currentHeaderIndex != items.get(photo.orientation).headerIndex)
                        {
                            if(currentHeaderIndex != -1)
                                updateHeaderState(currentHeaderIndex);
                            currentHeaderIndex = items.get(photo.orientation).headerIndex;
                        }
                        BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                        bookmark.page = sourceType;
                        bookmark.bookId = photo.id;

                        if(BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark) >= 0)  // Check if already selected
                        {
                            continue;
                        }

                        if(photo.width == 0 || photo.height == 0) {
                            photo.loadDimensions();
                            photo.title = PageRenderer.readExifDate(photo.path);
                        }
                        int nPageWidth = photo.width;
                        int nPageHeight = photo.height;
                        String title = photo.path;
                        long size = photo.size;
                        if(nPageWidth >= 0 && nPageHeight >= 0) {
                            imgUrl = photo.extension;
                        }

                        // Auto selection accepts only jpg, jpeg and png. It silently skips photos
                        // with a side over 13000 pixels or a file over 30 MB.
                        if (!imgUrl.toLowerCase().equals("jpg") &&
                                !imgUrl.toLowerCase().equals("jpeg") &&
                                !imgUrl.toLowerCase().equals("png")) {
                            continue;
                        } else if (nPageWidth > 13000 || nPageHeight > 13000) { // 선택된 사진이 처리가능한 최대 해상도보다 큰 경우
                            continue;
                        } else if (size > 30 * 1024 * 1024) { // 사진크기가 큰 경우
                            continue;
                        } else if(nPageWidth < findFreeWidth() ||
                                nPageHeight < findFreeHeight()) {
                            // How a low-resolution photo is handled depends on the last dialog. If
                            // that dialog was confirmed with the box ticked, later such photos are
                            // picked and flagged without asking. If it was skipped with the box
                            // ticked, later such photos are skipped without asking. With the box
                            // unticked, the scan stops here and asks again.
                            if(!fromDuplicate && allowLowRes) {
                                continue;
                            }
                            if((fromDuplicate && !allowLowRes) ||
                                    (!fromDuplicate && !allowLowRes)) {
                                resultDialog.photoItem = photo;
                                resultDialog.photoWidth = nPageWidth;
                                resultDialog.photoHeight = nPageHeight;
                                resultDialog.photoPaths.add(title);
                                resultDialog.photoTypes.add("LOW");
                                break;
                            }
                        }

                        photo.selected = true;
                        photo.selectedCount++;

                        // flagged marks a pick that is smaller than the slot it took.
                        if((nPageWidth < findFreeWidth()) ||
                                (nPageHeight < findFreeHeight()))
                            bookmark.flagged = true;

                        bookmark.positionX = findFreeRow();
                        bookmark.positionY = findFreeColumn();
                        BookmarkStore.bookmarks.add(bookmark);
                        (selectionGrid.get(bookmark.positionX)).set(bookmark.positionY, Boolean.valueOf(true));

                        // Stop when the selection count reaches the limit.
                        if(BookmarkStore.bookmarks.size() == maxCount)
                        {
                            break;
                        }

                    } else  // SNS photo
                    {
                        // For SNS sources galleryIndices is 0..n-1 in order, so the scan position
                        // is also the entry index.
                        EntryList.ListEntry listentry = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
                        BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                        bookmark.page = sourceType;
                        bookmark.bookId = listentry.entryId;
                        if(BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark) >= 0) {
                            continue;
                        }

                        int nPageWidth = listentry.width;
                        int nPageHeight = listentry.height;
                        String title = StoragePaths.snsSharePaths[bookmark.page];
                        if(nPageWidth >= 0 && nPageHeight >= 0) {
                            imgUrl = listentry.imageUrl;
                        }

                        // SNS entries skip the file-size and low-resolution stops: any jpg, jpeg
                        // or png up to 13000 pixels a side is picked, and it is flagged when
                        // small.
                        if (!imgUrl.toLowerCase().equals("jpg") &&
                                !imgUrl.toLowerCase().equals("jpeg") &&
                                !imgUrl.toLowerCase().equals("png")) {
                            continue;
                        } else if (nPageWidth > 13000 || nPageHeight > 13000) {
                            continue;
                        }

                        listentry.selectedCount++;

                        if((nPageWidth < findFreeWidth()) ||
                                (nPageHeight < findFreeHeight()))
                            bookmark.flagged = true;

                        bookmark.positionX = findFreeRow();
                        bookmark.positionY = findFreeColumn();
                        BookmarkStore.bookmarks.add(bookmark);
                        (selectionGrid.get(bookmark.positionX)).set(bookmark.positionY, Boolean.valueOf(true));

                        // Stop when the selection count reaches the limit.
                        if(BookmarkStore.bookmarks.size() == maxCount)
                        {
                            break;
                        }
                    }
                }


            }
            return null;

        }

        @Override
        protected void onPostExecute(Void v) {
            if(photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }

            // A stored photoItem means the scan stopped at a photo to ask about.
            if(resultDialog.photoItem != null) {
                PhotoCheckDialog dialog = resultDialog;
                dialog.show();
            }

            // The flag is reset before the dialog is answered. The dialog's dismissal sets it
            // again from the check box just before the next run reads it.
            allowLowRes = false;
            // Local scans finish the tick of the last header reached. SNS lists have no headers,
            // so the picked-photo strip is refreshed instead.
            if(sourceType == 0) {
                if(currentHeaderIndex != -1) {
                    updateHeaderState(currentHeaderIndex);
                }

            } else {
                refreshSelectedList();
            }
            refreshGrid();
        }

        @Override
        protected void onPreExecute() {
            if(photoLoader != null && !photoLoader.isShowing()) {
                photoLoader.show();
            }

            // Each run gets a fresh dialog, sized against the slot that is free now.
            resultDialog = new PhotoCheckDialog(GalleryActivity.this);
            resultDialog.local = false;
            resultDialog.recommendWidth = findFreeWidth();
            resultDialog.recommendHeight = findFreeHeight();
            resultDialog.photoItem = null;
            resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog1) {
                    allowLowRes = ((PhotoCheckDialog)dialog1).checked;
                    if(((PhotoCheckDialog)dialog1).confirmed) {
                        // A confirmed photo is picked and flagged into the first free slot.
                        PhotoCache.PhotoItem photo = ((PhotoCheckDialog)dialog1).photoItem;
                        photo.selected = true;
                        photo.selectedCount++;

                        BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                        bookmark.page = sourceType;
                        bookmark.bookId = photo.id;
                        bookmark.flagged = true;
                        bookmark.positionX = findFreeRow();
                        bookmark.positionY = findFreeColumn();
                        BookmarkStore.bookmarks.add(bookmark);
                        (selectionGrid.get(bookmark.positionX)).set(bookmark.positionY, Boolean.valueOf(true));
                        // Either way the scan resumes one past the photo the dialog was shown for.
                        scanPosition = (scanPosition + 1);
                    } else {
                        scanPosition = (scanPosition + 1);
                    }

                    // The next run learns whether this photo was confirmed; together with
                    // allowLowRes, this decides how later low-resolution photos are handled.
                    new GalleryActivity.AutoSelectTask(((PhotoCheckDialog)dialog1).confirmed).execute(new Void[0]);

                }
            });
        }
    }

    /**
     * Deletes this type's rows from both saved-selection tables, the second keyed by product_type,
     * so the restore question is not asked again.
     */
    public void clearSavedSelection()
    {
        SQLiteOpenHelper photoselecteddbhelper = new PhotoSelectedDbAdapter.PhotoSelectedDbHelper(this);
        SQLiteDatabase sqlitedatabase = photoselecteddbhelper.getWritableDatabase();
        sqlitedatabase.delete("PHOTOSELECT_INFO", (new StringBuilder("type=")).append(type).toString(), null);
        sqlitedatabase.delete("PHOTOSELECT_ID_INFO", (new StringBuilder("product_type=")).append(type).toString(), null);
        photoselecteddbhelper.close();
    }

    /**
     * Picks the children of pendingHeader in order. pendingCount counts the children left, so the
     * next one is children[size - pendingCount]: with 5 children, pendingCount 5 gives children[0]
     * and pendingCount 2 gives children[3]. A low-resolution photo stops the run to ask, and the
     * dialog restarts it.
     */
    public class SelectAllTask extends AsyncTask<Void, Integer, Void>
    {
        public PhotoCheckDialog resultDialog;

        @Override
        protected Void doInBackground(Void ... v1)
        {
            if(BookmarkStore.bookmarks.size() != maxCount)
            {
                // The loop's decrement runs only when a step completes, so a break leaves
                // pendingCount on the photo being asked about.
                for(; pendingCount > 0; pendingCount--)
                {
                    int n = pendingHeader.children.get(pendingHeader.children.size() - pendingCount);
                    int i = adapter.getData().get(n).value;

                    BookmarkStore.Bookmark bookmark1 = new BookmarkStore.Bookmark();
                    bookmark1.page = sourceType;

                    PhotoCache.PhotoItem item = PhotoCache.items.elementAt(i);
                    bookmark1.bookId = item.id;
                    // Children that are already picked are passed over.
                    if(BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark1) < 0) {
                        if(item.width == 0 || item.height == 0) {
                            item.loadDimensions();
                            item.title = PageRenderer.readExifDate(item.path);
                        }
                        int width = item.width;
                        int height = item.height;

                        String imgUrl = item.extension;
                        String title = item.path;
                        long size = item.size;
                        if(width < 0 || height < 0) {
                            imgUrl = "UNKNOWN";
                        }
                        if (!imgUrl.toLowerCase().equals("jpg") &&
                                !imgUrl.toLowerCase().equals("jpeg") &&
                                !imgUrl.toLowerCase().equals("png")) {
                            continue;
                        } else if (width > 13000 || height > 13000) { // 선택된 사진이 처리가능한 최대 해상도보다 큰 경우
                            continue;
                        } else if (size > 30 * 1024 * 1024) { // 사진크기가 큰 경우
                            continue;
                        } else if(width < findFreeWidth() ||
                                height < findFreeHeight()) {
                            // With allowLowRes set by an earlier dialog, the photo is instead
                            // picked and flagged below.
                            if(!allowLowRes) {
                                resultDialog.photoItem = (item);
                                resultDialog.photoWidth = width;
                                resultDialog.photoHeight = height;
                                resultDialog.photoPaths.add(title);
                                resultDialog.photoTypes.add("LOW");
                                break;
                            }
                        }

                        item.selected = true;
                        item.selectedCount++;

                        if(width < findFreeWidth() ||
                                height < findFreeHeight())
                            bookmark1.flagged = true;

                        bookmark1.positionX = findFreeRow();
                        bookmark1.positionY = findFreeColumn();

                        BookmarkStore.bookmarks.add(bookmark1);
                        (selectionGrid.get(bookmark1.positionX)).set(bookmark1.positionY, Boolean.valueOf(true));

                        // The break skips the loop's decrement, so the decrement is done here for
                        // the photo just picked.
                        if(BookmarkStore.bookmarks.size() == maxCount) {
                            pendingCount --;
                            break;
                        }
                    }
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void v)
        {
            if(photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }
            if(resultDialog.photoItem != null) {
                PhotoCheckDialog dialog = resultDialog;
                dialog.show();
            }

            // The header is settled only when every child has been visited or the limit is
            // reached; while a dialog is pending, the chain is still running. The header is found
            // through the first child's row.
            if(pendingCount == 0 || BookmarkStore.bookmarks.size() ==  maxCount) {
                allowLowRes = false;

                int headerId = items.get(pendingHeader.children.get(0)).headerIndex;

                updateHeaderState(headerId);
                refreshGrid();
            }
        }

        @Override
        protected void onPreExecute()
        {
            if(photoLoader != null && !photoLoader.isShowing()) {
                photoLoader.show();
            }
            resultDialog = new PhotoCheckDialog(GalleryActivity.this);
            resultDialog.local = false;
            resultDialog.recommendWidth = findFreeWidth();
            resultDialog.recommendHeight = findFreeHeight();
            resultDialog.photoItem = null;
            resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog1) {
                    if(((PhotoCheckDialog)dialog1).confirmed) {
                        PhotoCache.PhotoItem photo = ((PhotoCheckDialog)dialog1).photoItem;
                        photo.selected = true;
                        // Outside duplicate mode the count is left unchanged.
                        if(duplicateMode)
                            photo.selectedCount++;

                        BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                        bookmark.page = sourceType;
                        bookmark.bookId = photo.id;
                        bookmark.flagged = true;
                        bookmark.positionX = findFreeRow();
                        bookmark.positionY = findFreeColumn();
                        BookmarkStore.bookmarks.add(bookmark);
                        (selectionGrid.get(bookmark.positionX)).set(bookmark.positionY, Boolean.valueOf(true));

                        if(((PhotoCheckDialog)dialog1).checked) {
                            allowLowRes = true;
                        }
                        else
                        {
                            allowLowRes = false;
                        }
                    }
                    // Moves past the asked photo whether or not it was picked, then runs the rest.
                    pendingCount = (pendingCount - 1);

                    new GalleryActivity.SelectAllTask().execute(new Void[0]);

                }
            });
        }
    }

    /**
     * Runs on the thread pool, so the load does not wait behind other tasks on the default serial
     * executor.
     */
    public final void reloadGallery(int sortType)
    {
        new GalleryActivity.GalleryLoadTask(this, sortType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * 선택된 사진목록 보여주여 주는 부분
     */
    public final void refreshSelectedList()
    {
        final HorizontalListView horizontallistview = findViewById(R.id.selPhotoListView);
        // Returns before touching the strip when the count view is missing.
        if(findViewById(R.id.txtSelCount) == null || BookmarkStore.bookmarks == null)
        {
            return;
        }
        ((TextView)findViewById(R.id.txtSelCount)).setText(String.valueOf(BookmarkStore.bookmarks.size()));
        // The strip adapter is created only once. Its remove handler reads the Bookmark stored as
        // the tapped view's tag.
        if(faceOptions == null)
        {

            faceOptions = new FaceCheckConfig(
                    this,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BookmarkStore.Bookmark bookmark = (BookmarkStore.Bookmark)v.getTag();

                            // Duplicate mode removes one matching pick; the other mode removes the
                            // pick.
                            if(duplicateMode) {
                                BookmarkStore.removeLast(BookmarkStore.bookmarks, bookmark);
                            }
                            else {
                                BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                            }

                            if(bookmark.page == 0) {
                                PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
                                if (photo != null) {
                                    if(duplicateMode) {
                                        photo.selectedCount--;
                                        if(photo.selectedCount == 0)
                                            photo.selected = false;
                                        if(bookmark.positionX < selectionGrid.size())
                                            (selectionGrid.get(bookmark.positionX)).set(bookmark.positionY, Boolean.FALSE);
                                    }
                                    else
                                        photo.selected = false;

                                    // photo.orientation is the photo's grid row; the guard covers
                                    // a grid that was rebuilt for another album or source.
                                    if(photo.orientation < items.size()) {
                                        int headerIndex = GalleryActivity.this.items.get(photo.orientation).headerIndex;
                                        updateHeaderState(headerIndex);
                                    }
                                }
                            } else {
                                // An SNS bookId is the entry's position in its session list.
                                EntryList.ListEntry listEntry =
                                        BookmarkStore.sessions.elementAt(bookmark.page).entries.get(bookmark.bookId.intValue());

                                if(duplicateMode) {
                                    listEntry.selectedCount--;
                                    if(bookmark.positionX < selectionGrid.size())
                                        (selectionGrid.get(bookmark.positionX)).set(bookmark.positionY, Boolean.FALSE);
                                }

                            }

                            GalleryActivity.this.refreshGrid();

                            if(!refreshEnabled) {
                                refreshSelectedList();
                            }
                        }
                    },
                    displayOptions,
                    imageLoader);
            horizontallistview.setAdapter(faceOptions);

        }

        faceOptions.notifyDataSetChanged();
        // The scroll waits 300 ms so the strip has laid out the new item before it scrolls to the
        // end; the call passes 80 dp converted to pixels.
        new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks,
                        AppUtils.dipToPx(GalleryActivity.this, 80.0F), horizontallistview);
                return true;
            }
        }).sendEmptyMessageDelayed(0, 300L);

    }

    /**
     * Polls every 50 ms until the base-class counters loadedCount and lastCount match, then hands
     * over to layoutReadyHandler.
     */
    public final Handler loadWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
                loadWaitHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                layoutReadyHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * Waits in 50 ms steps until imageLayout has been measured, then runs GalleryRefreshTask,
     * which reloads photos and builds the album list. It shows the help screen while gallery_help
     * is unset or true, and the card guide otherwise.
     */
    public final Handler layoutReadyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(!(imageLayout.getWidth() > 0)) {
                layoutReadyHandler.sendEmptyMessageDelayed(0, 50L);
                return true;
            }
            new GalleryRefreshTask(GalleryActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            if(photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }

            SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            boolean showHelp = prefs.getBoolean("gallery_help", true);
            if(showHelp) {
                Intent intent = new Intent(getApplicationContext(), GalleryHelpActivity.class);
                startActivityForResult(intent, REQUEST_GALLERY_HELP);
            } else {
                showCardGuide();
            }

            return true;
        }
    });

    /**
     * Only type 25 shows the guide, and only while the preference is false, which is its default;
     * nothing here sets it.
     */
    public final void showCardGuide() {
        SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        boolean showGuide = prefs.getBoolean("pref_key_trans_photo_card_guide", false);
        if(showGuide == false && type == 25) {
            TransPhotoCardGuideDialog dialog = new TransPhotoCardGuideDialog(this);
            dialog.show();
        }
    }

    /**
     * A detail result redraws the grid, because the viewer may have changed picks. A successful
     * login switches to that source just as its button does, a cancelled login keeps the screen,
     * and the help screen leads to the card guide whatever its result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(resultCode == RESULT_OK) {
            if(requestCode == REQUEST_DETAIL) {
                refreshGrid();
            } else if(requestCode == REQUEST_KAKAO_LOGIN) {
                sourceType = KAKAO_SOURCE;
                titleText.setText("카카오스토리");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);


                galleryIndices.clear();
                for(int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
                    galleryIndices.add(Integer.valueOf(i));
                }
                reloadGallery(0);
            } else if(requestCode == REQUEST_GOOGLE_LOGIN) {
                sourceType = GOOGLE_SOURCE;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                galleryIndices.clear();

                for(int j = 0; j < BookmarkStore.sessions.elementAt(sourceType).entries.size(); j++) {
                    galleryIndices.add(Integer.valueOf(j));
                }
                reloadGallery(0);
            } else if(requestCode == REQUEST_FACEBOOK_LOGIN) {
                sourceType = FACEBOOK_SOURCE;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);

                galleryIndices.clear();
                for(int k = 0; k < BookmarkStore.sessions.elementAt(sourceType).entries.size(); k++) {
                    galleryIndices.add(Integer.valueOf(k));
                }
                reloadGallery(0);
            } else if(requestCode == REQUEST_INSTAGRAM_LOGIN) {
                sourceType = INSTAGRAM_SOURCE;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                galleryIndices.clear();

                for(int l1 = 0; l1 < BookmarkStore.sessions.elementAt(sourceType).entries.size(); l1++) {
                    galleryIndices.add(Integer.valueOf(l1));
                }
                reloadGallery(0);
            } else if(requestCode == REQUEST_GALLERY_HELP) {
                showCardGuide();
            }

        } else if(requestCode == REQUEST_KAKAO_LOGIN
                || requestCode == REQUEST_GOOGLE_LOGIN
                || requestCode == REQUEST_FACEBOOK_LOGIN
                || requestCode == REQUEST_INSTAGRAM_LOGIN) {
            return;
        } else if(requestCode == REQUEST_GALLERY_HELP) {
            showCardGuide();
        }
    }

    /**
     * Asks before leaving. A confirmed dismissal closes the activity, clears every pick and
     * deletes the saved selection.
     */
    @Override
    public void onBackPressed() {
        CartConfirmDialog cartConfirmDialog = new CartConfirmDialog(this,
                "\n사진선택을 취소하고 메인으로\n이동하시겠습니까?");
        cartConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {

                if(((CartConfirmDialog)dialog).confirmed)
                {
                    finish();
                    overridePendingTransition(0, 0);
                    BookmarkStore.bookmarks.clear();
                    clearSavedSelection();
                }
            }
        });
        cartConfirmDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreate, whose handlers already load photos; each later resume
        // reloads in InstagramSessionTask.
        if (firstResume) {
            firstResume = false;
        } else {
            new GalleryActivity.InstagramSessionTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Runs the base-class loadNewPhotos behind a loading dialog, and rebuilds the album list only
     * when it returns true.
     */
    public class InstagramSessionTask extends AsyncTask<Void, Integer, Boolean> {

        public final LoadingDialog loadingDialog;

        public InstagramSessionTask(Context context) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadNewPhotos();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            loadingDialog.dismiss();
            if (aBoolean) {
                buildGalleryList();
            }
        }
    }

    /**
     * Same as InstagramSessionTask, but rebuilds the album list whatever loadNewPhotos returns.
     */
    public class GalleryRefreshTask extends AsyncTask<Void, Integer, Void>
    {
        public final LoadingDialog loadingDialog;

        public GalleryRefreshTask(Context context)
        {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            loadNewPhotos();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            buildGalleryList();
        }
    }

    /**
     * Rebuilds items from galleryIndices in the background. Local photos are sorted by sortMode
     * and grouped under one header per date; SNS entries become plain photo rows.
     */
    public class GalleryLoadTask extends AsyncTask<Void, Integer, Void>
    {
        public final int sortMode;
        public final LoadingDialog loadingDialog;

        public GalleryLoadTask(Context context, int sortType)
        {
            sortMode = sortType;
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // items is rebuilt from scratch on every load, as a new list: the grid keeps reading the
            // old one until onPostExecute hands it the new one.
            items = new ArrayList<>();
            if(sourceType == 0)   // Local images
            {
                Comparator<Object> comparator = null;
                if(sortMode == 0)
                {
                    comparator = new ImageDateComparator(this);
                } else
                if(sortMode == 1)
                {
                    comparator = new ImageNameComparator(this);
                } else
                if(sortMode == 2)
                {
                    comparator = new ImageKeyDescComparator(this);
                } else
                {
                    comparator = new ImageKeyAscComparator(this);
                }
                // Sorting reorders galleryIndices itself, so the viewer and AutoSelectTask later
                // see the sorted order.
                Collections.sort(galleryIndices, comparator);

                // "-1" matches no date, so the first photo always opens a header.
                String lastDate = "-1";
                int headerIndex = -1;
                int lastYear = 0;
                String headerTitle = "";
                ListItem<Integer> llii = null;


                for(int i = 0; i < galleryIndices.size(); i++)
                {
                    // Photos whose checked is false are left out of the grid; null or true are
                    // listed.
                    Boolean bCheck = PhotoCache.items.elementAt(galleryIndices.get(i)).checked;
                    if(bCheck == null || bCheck == true) {
                        if (firstLoad)
                            PhotoCache.items.elementAt(galleryIndices.get(i)).selectedCount = 0;

                        String dateStr = PhotoCache.items.elementAt(galleryIndices.get(i)).date;

                        if (!lastDate.equals(dateStr))  // 새로운 날자가 나오는 경우
                        {
                            // An empty date, or the epoch-start date, gets the no-date title.
                            if (dateStr.equals("") || dateStr.equals("1970.1.1")) {
                                headerTitle = "촬영일 없음";
                            } else {

                                // Dates are split on dots, falling back to dashes; fewer than
                                // three parts also gets the no-date title.
                                String[] clauses = dateStr.split("\\.");
                                if(clauses.length < 3) {
                                    clauses = dateStr.split("-");
                                }

                                if (clauses.length >= 3) {

                                    int year = Integer.valueOf(clauses[0]);
                                    int month = Integer.valueOf(clauses[1]);
                                    int day = Integer.valueOf(clauses[2]);

                                    String dayOfWeek = WeekdaysAndRows.appendWeekday(year, month, day, new StringBuilder(), "요일");

                                    // The year is dropped when it matches the previous header's
                                    // year, so only the first header of each year shows it.
                                    if (lastYear == year)
                                        headerTitle = String.format("%d월 %d일 %s", month, day, dayOfWeek);
                                    else
                                        headerTitle = String.format("%d년 %d월 %d일 %s", year, month, day, dayOfWeek);
                                    lastYear = year;
                                } else {
                                    headerTitle = "촬영일 없음";
                                }
                            }

                            // Today's and yesterday's dates override the title built above.
                            if (dateStr.equals(PageRenderer.getCurrentDate()))	// Today
                            {
                                headerTitle = "오늘";
                            } else if (dateStr.equals(PageRenderer.getYesterdayDate()))	// Yesterday
                            {
                                headerTitle = "어제";
                            }

                            // All of the previous header's children are listed by now, so its tick
                            // can be settled.
                            if (headerIndex != -1)    // Finish the previous header
                            {
                                updateHeaderState(headerIndex);
                            }
                            lastDate = dateStr;
                            llii = new ListItem<>(0, 1, headerTitle);
                            items.add(llii);
                            headerIndex = items.size() - 1;

                        }

                        // The photo row carries the photo index, the header title and the header
                        // row.
                        items.add(new ListItem(galleryIndices.get(i), 2, headerTitle, headerIndex));
                        // orientation is reused to hold the photo's row, which AutoSelectTask and
                        // the strip's remove handler read back.
                        PhotoCache.items.elementAt(galleryIndices.get(i)).orientation = items.size() - 1;

                        if (headerTitle != null) {
                            ArrayList<Integer> list = llii.children;
                            BundleUtils.addLastIndex(items, 1, list);
                        }
                    }
                }

                firstLoad = false;

            } else // SNS photos
            {
                // SNS entries get no headers. On the first load of a source their counts are
                // reset; a later load of that source keeps them.
                for(int i = 0; i < galleryIndices.size(); i++)
                {
                    if(kakaoNotLoaded && sourceType == KAKAO_SOURCE)
                    {
                        BookmarkStore.sessions.elementAt(sourceType).entries.get(i).selectedCount = 0;
                    } else
                    if(googleNotLoaded && sourceType == GOOGLE_SOURCE)
                    {
                        BookmarkStore.sessions.elementAt(sourceType).entries.get(i).selectedCount = 0;
                    } else
                    if(facebookNotLoaded && sourceType == FACEBOOK_SOURCE)
                    {
                        BookmarkStore.sessions.elementAt(sourceType).entries.get(i).selectedCount = 0;
                    } else
                    if(instagramNotLoaded && sourceType == INSTAGRAM_SOURCE)
                    {
                        BookmarkStore.sessions.elementAt(sourceType).entries.get(i).selectedCount = 0;
                    }

                    items.add(new ListItem(galleryIndices.get(i), 2, ""));
                }

                if(sourceType == KAKAO_SOURCE)
                {
                    kakaoNotLoaded = false;
                } else
                if(sourceType == GOOGLE_SOURCE)
                {
                    googleNotLoaded = false;
                } else
                if(sourceType == FACEBOOK_SOURCE)
                {
                    facebookNotLoaded = false;
                } else
                if(sourceType == INSTAGRAM_SOURCE)
                {
                    instagramNotLoaded = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // Swaps the new rows into the existing adapter, then redraws.
            if(adapter != null)
                adapter.setNewData(items);
            refreshGrid();
        }
    }

    /**
     * Loads Instagram images for the account in instagramSession. The profile gives media_count;
     * then /me/media is read 100 posts per page, following paging links, until loadLimit or
     * media_count images are held. Each image is downloaded once to read its size. onPostExecute
     * rebuilds the Instagram session from the six parallel lists and reloads the grid.
     */
    public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {

        public LoadingDialog loadingDialog;
        public boolean loadSucceeded;

        public InstagramLoadTask() {
            loadSucceeded = true;
            loadingDialog = null;
        }

        @Override
        protected void onPreExecute() {
            loadingInstagram = true;

            // A dialog that cannot be shown is ignored, and the load goes on.
            try {
                loadingDialog = new LoadingDialog(GalleryActivity.this);
                loadingDialog.show();
            }
            catch(Exception e) {
            }

        }

        @Override
        protected Long doInBackground(URL... params) {
            try
            {
                int mediaCount = 0;

                ArrayList<RequestParam> requestParams = new ArrayList<RequestParam>();
                GraphApiClient client = null;

                client = new GraphApiClient(instagramSession);
                requestParams.add(new RequestParam("fields", "account_type,id,media_count,username"));

                // An empty reply leaves mediaCount at 0, so the loop stops after the first page.
                String result = client.request("GET", "/me", requestParams);

                JSONObject userInfo = null;
                if(!result.equals("")) {
                    userInfo = (JSONObject) new JSONTokener(result).nextValue();
                    String userID = "";
                    if(userInfo.has("id")) {
                        userID = userInfo.getString("id");
                    }
                    if(userInfo.has("media_count")) {
                        mediaCount = userInfo.getInt("media_count");
                    }
                }

                requestParams.clear();
                requestParams.add(new RequestParam("limit", String.valueOf(100)));
                requestParams.add(new RequestParam("fields","id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

                client = new GraphApiClient(instagramSession);
                result = client.request("GET", "/me/media", requestParams);
                result = result.replace("\n", "").replace("\r", "");
                Boolean bNext = false;
                do {
                    JSONTokener tokener = null;
                    if(!result.equals("")) {
                        result = result.replace("\n", "").replace("\r", "");

                        JSONObject userInfo2 =null;
                        JSONObject paging = null;
                        JSONArray postInfo = null;
                        int cnt = 0;

                        try {
                            tokener = new JSONTokener(result);
                            userInfo2 = (JSONObject) tokener.nextValue();
                        } catch (Exception e) {

                        }

                        if(userInfo2 != null) {
                            // A page without a paging object throws here, and the outer catch
                            // turns that into a failed load.
                            paging = userInfo2.getJSONObject("paging");
                        }

                        if(paging != null && paging.has("next")) {
                            bNext = true;
                            String mNext = paging.getString("next");
                            // The next page is fetched before this page's posts are read, so
                            // result already holds it for the next pass.
                            result = AppUtils.getEucKrPage(GalleryActivity.this, mNext);
                        } else {
                            bNext = false;
                        }

                        if(userInfo2 != null){
                            postInfo = userInfo2.getJSONArray("data");
                            cnt = postInfo.length();
                        }


                        if(instagramUrls.size() < loadLimit) {
                            if(postInfo != null) {
                                for (int i = 0; i < cnt; i++) {
                                    // Either limit can stop adding in the middle of a page.
                                    if(instagramUrls.size() >= loadLimit)
                                        break;

                                    String postId = postInfo.getJSONObject(i).getString("id");
                                    // A post whose id is already held was loaded before and is
                                    // skipped; meeting a URL already held ends this page's scan.
                                    if (instagramIds.contains(postId)) {
                                        continue;
                                    } else {
                                        JSONObject post = postInfo.getJSONObject(i);
                                        String mType = post.getString("media_type");
                                        // A single image is added once; a URL that is already held
                                        // ends the scan of this page.
                                        if (mType.equals("IMAGE")) {
                                            String mUrl = post.getString("media_url");
                                            if (instagramUrls.contains(mUrl)){
                                                break;
                                            } else {
                                                instagramUrls.add(mUrl);

                                                // Decodes the whole image just to read its width and
                                                // height.
                                                Bitmap bitmap = BitmapFactory.decodeStream(new URL(mUrl).openConnection().getInputStream());
                                                int photoWid = bitmap.getWidth();
                                                instagramWidths.add(photoWid);
                                                int photoHei = bitmap.getHeight();
                                                instagramHeights.add(photoHei);

                                                String mThums = mUrl;
                                                instagramThumbs.add(mThums);
                                                String mDate = post.getString("timestamp");
                                                // The timestamp is reformatted to the dotted
                                                // year.month.day form and kept as the entry's url.
                                                Date date = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(mDate);
                                                String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                                instagramDates.add(formattedDate);
                                                String mID = post.getString("id");
                                                instagramIds.add(mID);
                                            }
                                        } else if (mType.equals("CAROUSEL_ALBUM")) {
                                            String mDate = post.getString("timestamp");
                                            Date date = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(mDate);
                                            String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(date);

                                            String postKey = post.getString("id");
                                            if (post.has("children")) {
                                                JSONArray children = post.getJSONObject("children").getJSONArray("data");
                                                for (int j = 0; j < children.length(); j++) {
                                                    if (instagramUrls.size() >= loadLimit)
                                                        break;

                                                    JSONObject child = children.getJSONObject(j);
                                                    String childId = child.getString("id");
                                                    if (child.getString("media_type").equals("IMAGE")) {
                                                        String mUrl = child.getString("media_url");
                                                        if (instagramUrls.contains(mUrl)) {
                                                            break;
                                                        } else {
                                                            instagramUrls.add(mUrl);

                                                            Bitmap bitmap = BitmapFactory.decodeStream(new URL(mUrl).openConnection().getInputStream());
                                                            int photoWid = bitmap.getWidth();
                                                            instagramWidths.add(photoWid);
                                                            int photoHei = bitmap.getHeight();
                                                            instagramHeights.add(photoHei);

                                                            String mThums = mUrl;
                                                            instagramThumbs.add(mThums);
                                                            instagramDates.add(formattedDate);
                                                            postKey = postKey + "_" + j;
                                                            instagramIds.add(postKey);
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }



                    }

                    // Stops at loadLimit, or once every post the profile reported is held.
                    if(instagramUrls.size() >= loadLimit)
                        break;
                    if(instagramUrls.size() >= mediaCount)
                        break;

                } while (bNext);




            } catch (Exception e) {
                // Any failure, whether network or JSON, marks the load as failed.
                loadSucceeded = false;
                e.printStackTrace();
            }
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... ints) {
        }

        @Override
        protected void onPostExecute(Long result) {
            try {
                if(loadingDialog != null)
                    loadingDialog.dismiss();
                // A failed load shows a message and closes the picker.
                if(loadSucceeded == false) {
                    Toast.makeText(GalleryActivity.this,"인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다",Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // Image processing completed.
                    if (instagramUrls == null) {
                        Log.d("Instagram", "No Photos Available");
                    } else {
                        // Entries are rebuilt from scratch with entryId set to the list index, so
                        // an SNS bookmark's bookId doubles as the entry's position. label drops
                        // the query and the first 7 characters and turns slashes into underscores;
                        // it is used as the file name in the share folder. imageUrl becomes the
                        // extension after the last dot.
                        BookmarkStore.sessions.elementAt(INSTAGRAM_SOURCE).entries.clear();
                        BookmarkStore.sessions.elementAt(INSTAGRAM_SOURCE).count = instagramUrls.size();
                        for (int i = 0; i < instagramUrls.size(); i++) {
                            Log.d("Instagram", "URL:" + instagramUrls.get(i));
                            EntryList.ListEntry listEntry = new EntryList.ListEntry();
                            listEntry.entryId = (long) i;
                            listEntry.path = instagramIds.get(i);
                            listEntry.description = instagramUrls.get(i);
                            listEntry.extra = instagramThumbs.get(i);
                            listEntry.tag = instagramThumbs.get(i);
                            listEntry.label = listEntry.description.split("\\?")[0].substring(7).replace("/", "_");
                            String[] strs = listEntry.description.split("\\?");
                            listEntry.imageUrl = strs[0].substring(strs[0].lastIndexOf(".") + 1);
                            listEntry.width = instagramWidths.get(i);
                            listEntry.height = instagramHeights.get(i);
                            listEntry.url = instagramDates.get(i);
                            BookmarkStore.sessions.elementAt(INSTAGRAM_SOURCE).entries.add(listEntry);
                        }
                        galleryIndices.clear();

                        // galleryIndices is refilled for sourceType, which is Instagram when the
                        // load was started by scrolling.
                        for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
                            galleryIndices.add(Integer.valueOf(i));
                        }
                        reloadGallery(0);
                        // Cleared only here, after a load that reached this point.
                        loadingInstagram = false;
                    }
                }
            } catch (Exception ex) {}

        }

        @Override
        protected void onCancelled() {
        }
    }
}
