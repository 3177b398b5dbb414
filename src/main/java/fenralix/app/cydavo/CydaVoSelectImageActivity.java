/*
 * Runs a photo picker that collects images from the device gallery or from four network sources
 * into the shared static BookmarkStore.bookmarks list, and previews them on a swipeable strip of
 * card pages. onCreate starts a chain of two polling handlers that waits for the photo cache and
 * the layout, then builds the album list and the date-grouped photo grid. Taps, header checks and
 * the select-all button all apply the same type, pixel and byte limits, and ask for confirmation
 * through dialogs when a photo falls short. Every change to the selection ends in refreshAdapter,
 * which redraws the grid, the selected-photo strip and the card previews. Network photos are
 * downloaded to local share paths before the activity returns its result and clears the saved
 * selection rows.
 */
package fenralix.app.cydavo;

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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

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
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import adapter.FaceCheckConfig;
import app.cart.PhotoSelectedDbAdapter;
import decoration.DividerDecoration;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoCheckDialog;
import app.upload.PhotoWarningDialog;
import files.FileUtils;
import app.printsquare.GraphApiClient;
import items.ListItem;
import drag.ItemDragListener;
import app.network.MiscUtils;
import app.model.BookmarkStore;
import app.model.CydaVoLayout;
import app.model.EntryList;
import app.model.ReaderSettings;
import app.cydavo.ImageLoadDismissListener;
import app.cydavo.PackInfo;
import app.cydavo.PageData;
import app.cydavo.SkinItem;
import app.print.PhotoInfo;
import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerDuplicationActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.utils.OneFlingGallery;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import http.RequestParam;
import util.ContentValuesHelper;
import app.text.TextFormatter;
import util.Preconditions;

public class CydaVoSelectImageActivity
  extends PhotoGalleryActivity
  implements View.OnClickListener
{
  public static final int DEFAULT_ZERO = 0;
  /**
   * Source ids used as BookmarkStore.Bookmark.page values and as indices into
   * BookmarkStore.sessions; 0 is the device gallery.
   */
  public int sourceKakao = 1;
  public int sourceGoogle = 2;
  public int sourceFacebook = 3;
  public int sourceInstagram = 4;
  /**
   * Request code for the zoom viewer opened by a long press; onActivityResult matches on it.
   */
  public int requestZoom = 10;
  /**
   * Request codes for the four login screens; onActivityResult switches to the matching source
   * when one of them returns RESULT_OK.
   */
  public int requestKakaoLogin = 21;
  public int requestGoogleLogin = 22;
  public int requestFacebookLogin = 23;
  public int requestInstagramLogin = 24;
  /**
   * Source whose items fill the grid; decides whether a display row's data indexes
   * PhotoCache.items or a session's entries.
   */
  public int currentSource = 0;
  /**
   * Rows of the grid: type 1 date headers and type 2 photos, rebuilt from scratch by every
   * sortItems call and shared with photoAdapter.
   */
  public List<ListItem<Integer>> displayItems = new ArrayList<>();
  public BaseHeaderAdapter<ListItem<Integer>> photoAdapter;
  public RecyclerView recyclerView;
  /**
   * Last choice from the sort dialog, reapplied when an album row is clicked.
   */
  public int sortType = 0;
  public String[] sortOptions = { "생성일 최신순", "생성일 오래된순" };
  /**
   * Indices into PhotoCache.items, or into the current session's entries, that the grid shows;
   * sortItems reorders it in place.
   */
  public ArrayList<Integer> visibleIndices = new ArrayList<>();
  public TextView titleText;
  public RelativeLayout imageLayout;
  public LinearLayout loadingLayout;
  public LinearLayout snsBottomLayout;
  public LinearLayout bottomLayout;
  public LinearLayout galleryListLayout;
  public TextView leftPageTitle;
  public TextView rightPageTitle;
  /**
   * Number of photos to collect; with 1, a single accepted tap ends the activity through
   * finishWithSelection.
   */
  public int maxSelect = 1;
  /**
   * Minimums applied to a photo's short side (minWidth) and long side (minHeight), not to its
   * width and height as stored.
   */
  public int minWidth = 370;
  public int minHeight = 760;
  /**
   * Makes the first populateGalleries call open the all-photos row.
   */
  public boolean firstLoad = true;
  public boolean snsMenuOpen = false;
  public boolean fromQuestion = false;
  /**
   * Set when a header drag ends, so that the next long press on a photo is swallowed once instead
   * of opening the zoom viewer.
   */
  public boolean suppressItemClick = false;
  public OneFlingGallery galleryView;
  public PhotoGridAdapter galleryAdapter;
  public RelativeLayout subPhoneLayout;
  public RelativeLayout previewToggle;
  public RelativeLayout previewLayout;
  /**
   * Header whose children AutoSelectTask is walking, and how many of those children are still to
   * be processed.
   */
  public ListItem<Integer> pendingGroup;
  public int pendingCount = 0;
  /**
   * When true, photos that fail a check are skipped or flagged without showing a dialog; a
   * dialog's apply-to-all choice turns it on.
   */
  public boolean batchMode = false;
  /**
   * Position in visibleIndices reached by selectNextPhotos, and the number of candidates it may
   * walk through.
   */
  public int currentIndex = 0;
  public int candidateCount;
  /**
   * True only until the first gallery sortItems pass, which zeroes each photo's selectedCount
   * while building rows.
   */
  public boolean needsReset = true;
  /**
   * Per-source flags that make sortItems zero selectedCount on every entry of that source when its
   * grid is built.
   */
  public boolean resetOnKakao = true;
  public boolean resetOnGoogle = true;
  public boolean resetOnFacebook = true;
  public boolean resetOnInstagram = true;
  /**
   * Lets the first onResume pass without reloading, since the initial load is driven by the
   * handler chain started in onCreate.
   */
  public boolean skipResume = true;
  public PhotoCache.PhotoAlbum selectedGallery;
  /**
   * One PhotoInfo per bookmark, in bookmark order, rebuilt by buildPages and read by
   * PhotoGridAdapter.getView.
   */
  public ArrayList<PhotoInfo> photoInfos = new ArrayList<>();
  /**
   * Number of card pages: 0, 1 or 2 cover pages plus themeConfig.zoomLevel.
   */
  public int pageCount = 0;
  /**
   * Album id being shown; -1 means all photos.
   */
  public int selectedBucket;
  
  /**
   * Polls every 50 ms until imageLayout has a width, then loads the photo lists, builds the album
   * list and hides the loading layout.
   */
  public final Handler layoutHandler = new Handler(new Handler.Callback()
  {
    @Override
    public boolean handleMessage(Message msg)
    {
      // A width of 0 means the view has not been laid out yet, so the message is posted again
      // instead of building views now.
      if (CydaVoSelectImageActivity.this.imageLayout.getWidth() <= 0) {
        CydaVoSelectImageActivity.this.layoutHandler.sendEmptyMessageDelayed(0, 50L);
      } else {
        CydaVoSelectImageActivity.this.loadNewPhotos();
        CydaVoSelectImageActivity.this.populateGalleries();
        
        CydaVoSelectImageActivity.this.loadingHandler.removeMessages(0);
        CydaVoSelectImageActivity.this.loadingLayout.setVisibility(View.GONE);
        CydaVoSelectImageActivity.this.showGalleryHelp();
      }
      return true;
    }
  });
  /**
   * First stage of the start-up chain: waits in 50 ms steps until PhotoGalleryActivity.loadedCount
   * equals lastCount, then hands off to layoutHandler.
   */
  public final Handler dataHandler = new Handler(new Handler.Callback()
  {
    @Override
    public boolean handleMessage(Message msg)
    {
      if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
        CydaVoSelectImageActivity.this.dataHandler.sendEmptyMessageDelayed(0, 50L);
      } else {
        CydaVoSelectImageActivity.this.layoutHandler.sendEmptyMessage(0);
      }
      return true;
    }
  });
  
  /**
   * Cover page layouts (index 0 and 1) and the per-card layouts built by
   * PageRenderer.loadPackResources; cards use only the even entries of photoPages.
   */
  public ArrayList<CydaVoLayout> firstPageItems = new ArrayList<>();
  public ArrayList<CydaVoLayout> photoPages = new ArrayList<>();
  /**
   * Chooses which of the card preview and the selected-photo strip sortItems shows.
   */
  public boolean previewExpanded = false;
  public int currentPage = 0;
  
  public PackInfo config = new PackInfo();
  public ReaderSettings themeConfig;
  /**
   * Source URL and target path of the last FileCopyTask that buildPages started, so rebuilding
   * pages does not restart the same copy.
   */
  public String lastSourcePath = "";
  public String lastTargetPath = "";
  
  /**
   * Upper bound on Instagram photos to collect; raised by 100 past the current count when the grid
   * is scrolled to its end.
   */
  public int instagramLimit = 96;
  /**
   * Guards against starting a second InstagramMediaLoadTask while one is running.
   */
  public Boolean instagramLoading = Boolean.FALSE;
  public String instagramSession = "";
  /**
   * Parallel lists filled by InstagramMediaLoadTask: the same index in each describes one photo.
   */
  public ArrayList<String> instagramIds = new ArrayList<>();
  public ArrayList<String> instagramUrls = new ArrayList<>();
  public ArrayList<String> instagramThumbUrls = new ArrayList<>();
  public ArrayList<String> instagramDates = new ArrayList<>();
  public ArrayList<Integer> instagramHeights = new ArrayList<>();
  public ArrayList<Integer> instagramWidths = new ArrayList<>();
  
  /**
   * Reads the selection limits and pack settings from the intent, wires the buttons, starts the
   * load chain, and offers to restore an earlier unsaved selection.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_gallery);
    
    Intent inIntent = getIntent();
    
    // IMG_COUNT, MIN_WIDTH and MIN_HEIGHT fall back to the field defaults of 1, 370 and 760 when
    // absent.
    maxSelect = inIntent.getIntExtra("IMG_COUNT", maxSelect);
    minWidth = inIntent.getIntExtra("MIN_WIDTH", minWidth);
    minHeight = inIntent.getIntExtra("MIN_HEIGHT", minHeight);
    fromQuestion = inIntent.getBooleanExtra("FROM_QUESTION", false);
    
    config = (PackInfo)inIntent.getSerializableExtra("SEL_CONFIG");
    themeConfig = (ReaderSettings)inIntent.getSerializableExtra("SEL_THEME");
    
    // Single-photo picking starts with an empty shared selection; multi-photo picking keeps what
    // the shared list already holds.
    if (maxSelect == 1) {
      BookmarkStore.bookmarks.clear();
    }
    titleText = ((TextView)findViewById(R.id.txtDetailTitle));
    titleText.setOnClickListener(this);
    
    galleryListLayout = ((LinearLayout)findViewById(R.id.layoutList));
    loadingLayout = ((LinearLayout)findViewById(R.id.layoutLoading));
    snsBottomLayout = ((LinearLayout)findViewById(R.id.layoutSNSBottom));
    bottomLayout = ((LinearLayout)findViewById(R.id.layoutBottom));
    
    LinearLayout selPhotoListLayout = findViewById(R.id.selPhotoList);
    RelativeLayout newLoadingLayout = findViewById(R.id.layoutNewLoading);
    ScrollView galleryList = findViewById(R.id.GalleryList);
    GridView imageGrid = findViewById(R.id.ImageGrid);
    subPhoneLayout = ((RelativeLayout)findViewById(R.id.layoutSubPhone));
    recyclerView = ((RecyclerView)findViewById(R.id.recyclerView));
    imageLayout = ((RelativeLayout)findViewById(R.id.layoutImage));
    imageLayout.setVisibility(View.GONE);
    findViewById(R.id.layoutPreview).setVisibility(View.VISIBLE);
    findViewById(R.id.btnUpDownPreview).setVisibility(View.VISIBLE);
    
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
    
    findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
    findViewById(R.id.btnGoNextPage).setOnClickListener(this);
    
    leftPageTitle = ((TextView)findViewById(R.id.txtLeftPageTitle));
    rightPageTitle = ((TextView)findViewById(R.id.txtRightPageTitle));
    
    // With one photo there is no next step: a tap that passes the checks finishes the activity, so
    // the next button and bottom bar are hidden.
    int numberOfPhotos = maxSelect;
    View nextButton = findViewById(R.id.btnNext);
    if (numberOfPhotos == 1)
    {
      nextButton.setVisibility(View.GONE);
      bottomLayout.setVisibility(View.GONE);
    }
    else
    {
      nextButton.setVisibility(View.VISIBLE);
    }
    if (PhotoCache.itemIds.size() > 0) {
      titleText.setText("모든 사진");
    }
    snsBottomLayout.setVisibility(View.GONE);
    subPhoneLayout.setVisibility(View.GONE);
    imageLayout.setVisibility(View.VISIBLE);
    loadingLayout.setVisibility(View.VISIBLE);
    findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
    
    // Starts the dataHandler, then layoutHandler chain; the grid and album list are filled only
    // when both waits end.
    dataHandler.sendEmptyMessageDelayed(0, 50L);
    
    previewLayout = ((RelativeLayout)findViewById(R.id.layoutPreview));
    previewLayout.setVisibility(View.VISIBLE);
    previewToggle = ((RelativeLayout)findViewById(R.id.btnUpDownPreview));
    previewToggle.setVisibility(View.VISIBLE);
    previewToggle.setOnClickListener(this);
    
    // loadPackResources is handed firstPageItems and returns the per-card layouts; both lists are
    // later read by buildPages and PhotoGridAdapter.
    photoPages = PageRenderer.loadPackResources(config, themeConfig, firstPageItems, this);
    
    galleryView = ((OneFlingGallery)findViewById(R.id.gallery));
    galleryView.setAlwaysDrawnWithCacheEnabled(true);
    // Swiping the preview keeps currentPage in step and hides the previous arrow on the first card
    // and the next arrow on the last.
    galleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        galleryView.clearDisappearingChildren();
        galleryView.clearAnimation();
        CydaVoSelectImageActivity.this.setGalleryPage(position);
        CydaVoSelectImageActivity.this.refreshGallery();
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
      public void onNothingSelected(AdapterView<?> view) {}
    });
    // A thumbnail tag means two cover pages, otherwise a cover tag means one; for example a
    // thumbnail tag with zoomLevel 10 gives pageCount 12.
    int coverPageCount = 0;
    if (!config.thumbnail.tag.equals("")) {
      coverPageCount = 2;
    } else if (!config.cover.tag.equals("")) {
      coverPageCount = 1;
    }
    pageCount = (coverPageCount + themeConfig.zoomLevel);
    
    previewLayout.setVisibility(View.VISIBLE);
    bottomLayout.setVisibility(View.GONE);
    previewToggle.setBackgroundResource(R.drawable.btn_up);
    previewExpanded = true;
    
    // Builds the adapter once on the still-empty rows so later refreshes only notify it.
    refreshAdapter();
    
    // Selections saved under type 7 by onTrimMemory are read back; if any exist the user is asked
    // whether to restore them through ImageLoadDismissListener.
    PhotoSelectedDbAdapter dbHelper = new PhotoSelectedDbAdapter(this);
    dbHelper.open();
    ArrayList<BookmarkStore.Bookmark> dbList = dbHelper.getSelection(7);
    dbHelper.helper.close();
    if (dbList.size() > 0)
    {
      Dialog alert_confirm = new LabeledConfirmDialog(this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했던 사진을 다시 선택할까요?\n단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
      alert_confirm.setOnDismissListener(new ImageLoadDismissListener(this, dbList));
      alert_confirm.show();
    }
  }
  
  @Override
  public void onTrimMemory(int level)
  {
    // When the app leaves the screen and auto save is on (the default), the current selection is
    // written under type 7 so onCreate can offer it again.
    if (level == TRIM_MEMORY_UI_HIDDEN)
    {
      boolean editAutoSave = getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true);
      if (editAutoSave)
      {
        PhotoSelectedDbAdapter dbHelper = new PhotoSelectedDbAdapter(this);
        dbHelper.open();
        dbHelper.saveSelection(BookmarkStore.bookmarks, 7);
        dbHelper.helper.close();
      }
    }
  }
  
  /**
   * Moves the card preview to a page and labels it with the 1-based card number, so page 0 shows
   * card 1.
   */
  public final void setGalleryPage(int page)
  {
    if (galleryView != null)
    {
      // Only the upper end is clamped; for example page 9 with pageCount 5 becomes 4.
      if (page > pageCount - 1) {
        page = pageCount - 1;
      }
      currentPage = page;
      galleryView.setSelection(page);
      leftPageTitle.setVisibility(View.GONE);
      rightPageTitle.setVisibility(View.VISIBLE);
      rightPageTitle.setText("카드-" + 
        String.format("%d", new Object[] { Integer.valueOf(page + 1) }));
    }
  }
  
  /**
   * Handles a tap on a date header: a checked header removes its photos from the selection, an
   * unchecked one starts AutoSelectTask to add them.
   */
  public static void toggleGroup(CydaVoSelectImageActivity activity, int position)
  {
    ListItem<Integer> clickedItem = activity.photoAdapter.getData().get(position);
    if (clickedItem.children.size() == 0) {
      return;
    }
    if (clickedItem.checked)
    {
      clickedItem.checked = false;
      PhotoCache.PhotoItem photo = null;
      EntryList.ListEntry entry = null;
      // A header's photos are the rows directly after it, as sortItems adds them, so position + k
      // reaches its k-th child.
      for (int k = 1; k <= clickedItem.children.size(); k++)
      {
        int photoIdx = activity.photoAdapter.getData().get(position + k).data.intValue();
        int source = activity.currentSource;
        Long photoId;
        if (source == 0)
        {
          photo = PhotoCache.items.elementAt(photoIdx);
          photoId = Long.valueOf(photo.id);
        }
        else
        {
          entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(photoIdx);
          photoId = Long.valueOf(entry.entryId);
        }
        // Only the first bookmark matching both id and source is removed for each child, so a
        // photo picked twice keeps its other bookmark while its counters are zeroed.
        ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
        int bookmarkIndex = -1;
        for (int n = 0; n < bookmarks.size(); n++) {
          if ((bookmarks.get(n).bookId.equals(photoId)) && 
            (bookmarks.get(n).page == source)) {
            bookmarkIndex = n;
            break;
          }
        }
        if (bookmarkIndex >= 0)
        {
          BookmarkStore.Bookmark bm = BookmarkStore.bookmarks.get(bookmarkIndex);
          // bm.page equals the current source here, so photo is set for gallery bookmarks and
          // entry for network ones.
          if (bm.page == 0)
          {
            photo.selected = false;
            photo.selectedCount = 0;
          }
          else
          {
            entry.selectedCount = 0;
          }
          BookmarkStore.remove(BookmarkStore.bookmarks, bm);
        }
      }
      activity.refreshAdapter();
    }
    else if (BookmarkStore.bookmarks.size() == activity.maxSelect)
    {
      activity.showMessage(activity.maxSelect + "장의 사진을 선택해 주십시오.");
    }
    else if ((BookmarkStore.bookmarks.size() < activity.maxSelect) && (clickedItem.children.size() != 0))
    {
      activity.pendingGroup = clickedItem;
      activity.pendingCount = clickedItem.children.size();
      activity.new AutoSelectTask().execute(new Void[0]);
    }
  }
  
  /**
   * Selects photos in visibleIndices order starting at currentPosition, stopping when
   * candidateCount or maxSelect is reached; the select-all button starts it at 0.
   */
  public final void selectNextPhotos(int currentPosition)
  {
    currentIndex = currentPosition;
    // The end condition refreshes the grid and strip so a walk that stops here still shows its
    // result.
    if ((currentPosition >= candidateCount) || (BookmarkStore.bookmarks.size() >= maxSelect))
    {
      refreshAdapter();
      refreshSelectedStrip();
      return;
    }
    // Batch mode adds every acceptable photo at once and skips the rest without dialogs.
    if (batchMode)
    {
      int remainingPhotos;
      if (currentSource != 0)
      {
        remainingPhotos = BookmarkStore.sessions.elementAt(currentSource).count;
      }
      else
      {
        // The candidate count in batch mode comes from the source size, the whole cache for bucket
        // -1, or the album's item count.
        int specificBucketId = selectedBucket;
        if (specificBucketId < 0) {
          remainingPhotos = PhotoCache.items.size();
        } else {
          remainingPhotos = PhotoCache.countItemsInAlbum(specificBucketId);
        }
      }
      
      // The batch loop counts j from 0, not from currentPosition, and photos already selected are
      // skipped by the contains check below.
      for (int j = 0; (j < remainingPhotos) && (BookmarkStore.bookmarks.size() < maxSelect); j++)
      {
        BookmarkStore.Bookmark currentBookmark = new BookmarkStore.Bookmark();
        int currentImageWidth;
        int currentImageHeight;
        PhotoCache.PhotoItem currentPhotoItem;
        EntryList.ListEntry currentEntry;
        String fileType;
        long fileSize;
        // Gallery candidates go through visibleIndices, while network candidates use the entry at
        // position j directly.
        if (currentSource == 0)
        {
          currentPhotoItem = PhotoCache.items.elementAt(visibleIndices.get(j).intValue());
          currentImageWidth = currentPhotoItem.width;
          currentImageHeight = currentPhotoItem.height;
          currentBookmark.page = 0;
          currentBookmark.bookId = Long.valueOf(currentPhotoItem.id);
          fileType = currentPhotoItem.extension;
          fileSize = currentPhotoItem.size;
          currentEntry = null;
        }
        else
        {
          currentEntry = BookmarkStore.sessions.elementAt(currentSource).entries.get(j);
          currentImageWidth = currentEntry.width;
          currentImageHeight = currentEntry.height;
          currentBookmark.page = currentSource;
          currentBookmark.bookId = Long.valueOf(currentEntry.entryId);
          fileType = currentEntry.imageUrl;
          currentPhotoItem = null;
          // Network photos have no known byte size, so they are given exactly the 31457280-byte
          // (30 × 1024 × 1024) cap and always pass that test.
          fileSize = 31457280L;
        }
        if (!BookmarkStore.contains(BookmarkStore.bookmarks, currentBookmark))
        {
          // width becomes the longer side, height the shorter one
          if (currentImageWidth <= currentImageHeight)
          {
            int temp = currentImageWidth;
            currentImageWidth = currentImageHeight;
            currentImageHeight = temp;
          }
          // For example a 800 × 400 photo keeps width 800 and height 400; 400 ≥ minWidth 370 and
          // 800 ≥ minHeight 760, so with a supported type it is added.
          if ((currentImageHeight >= minWidth) && (currentImageWidth >= minHeight)
            && ((fileType.toLowerCase().equals("jpg")) || (fileType.toLowerCase().equals("jpeg"))
            || (fileType.toLowerCase().equals("png")) || (fileType.toLowerCase().equals("heic"))
            || (fileType.toLowerCase().equals("heif")))
            && (currentImageHeight <= 13000) && (currentImageWidth <= 13000) && (fileSize <= 31457280L))
          {
            // positionX records the bookmark's slot in the list at the time it is added.
            currentBookmark.positionX = BookmarkStore.bookmarks.size();
            BookmarkStore.bookmarks.add(currentBookmark);
            if (currentSource == 0)
            {
              currentPhotoItem.selected = true;
              currentPhotoItem.selectedCount += 1;
            }
            else
            {
              currentEntry.selectedCount += 1;
            }
          }
        }
        // The header of each candidate is rechecked so its check mark follows the new selection.
        updateGroupChecked(displayItems.get(findHeaderPosition(j)).headerIndex);
        currentPage = currentBookmark.positionX;
        if (previewExpanded) {
          setGalleryPage(currentPage);
        }
      }
      refreshAdapter();
      refreshAdapter();
      refreshSelectedStrip();
      batchMode = false;
      
      return;
    }
    // Interactive mode handles one candidate per call and recurses to the next, pausing at a
    // warning dialog until it is dismissed.
    BookmarkStore.Bookmark currentBookmark = new BookmarkStore.Bookmark();
    int currentImageWidth;
    int currentImageHeight;
    String fileType;
    String currentImagePath;
    long fileSize;
    PhotoCache.PhotoItem currentPhotoItem;
    EntryList.ListEntry currentEntry;
    if (currentSource == 0)
    {
      currentPhotoItem = PhotoCache.items.elementAt(visibleIndices.get(currentIndex).intValue());
      currentBookmark.bookId = Long.valueOf(currentPhotoItem.id);
      currentBookmark.page = 0;
      // Dimensions and the EXIF date are read only the first time a photo is looked at, when width
      // or height is still 0.
      if ((currentPhotoItem.width == 0) || (currentPhotoItem.height == 0))
      {
        currentPhotoItem.loadDimensions();
        currentPhotoItem.title = PageRenderer.readExifDate(currentPhotoItem.path);
      }
      currentImageWidth = currentPhotoItem.width;
      currentImageHeight = currentPhotoItem.height;
      fileType = currentPhotoItem.extension;
      currentImagePath = currentPhotoItem.path;
      fileSize = currentPhotoItem.size;
      currentEntry = null;
    }
    else
    {
      currentEntry = BookmarkStore.sessions.elementAt(currentSource).entries.get(currentIndex);
      currentBookmark.bookId = Long.valueOf(currentEntry.entryId);
      currentBookmark.page = currentSource;
      currentImageWidth = currentEntry.width;
      currentImageHeight = currentEntry.height;
      fileType = currentEntry.imageUrl;
      // Network photos are identified in the warning dialog by their local share path, built from
      // the source's share folder and the entry label.
      currentImagePath = StoragePaths.snsSharePaths[currentBookmark.page] + currentEntry.label;
      fileSize = 31457280L;
      currentPhotoItem = null;
    }
    // Network photos are flagged on the dialog so it can tell the two kinds apart.
    PhotoWarningDialog confirmDialog = new PhotoWarningDialog(this);
    confirmDialog.fromSns = currentBookmark.page != 0;
    if (!BookmarkStore.contains(BookmarkStore.bookmarks, currentBookmark))
    {
      // width becomes the shorter side, height the longer one
      if (currentImageWidth > currentImageHeight)
      {
        int temp = currentImageHeight;
        currentImageHeight = currentImageWidth;
        currentImageWidth = temp;
      }
      // Any type other than jpg, jpeg, png, heic or heif is reported with the reason PNG.
      if ((!fileType.toLowerCase().equals("jpg")) && (!fileType.toLowerCase().equals("jpeg")) && (!fileType.toLowerCase().equals("png")) && (!fileType.toLowerCase().equals("heic")) && (!fileType.toLowerCase().equals("heif")))
      {
        confirmDialog.paths.add(currentImagePath);
        confirmDialog.reasons.add("PNG");
      }
      else if ((currentImageWidth >= minWidth) && (currentImageHeight >= minHeight))
      {
        if ((currentImageWidth <= 13000) && (currentImageHeight <= 13000))
        {
          if (fileSize <= 31457280L)
          {
            // Selecting bumps selectedCount so the grid can show a +N badge when a photo is picked
            // more than once.
            if (currentBookmark.page == 0)
            {
              currentPhotoItem.selected = true;
              currentPhotoItem.selectedCount += 1;
            }
            else
            {
              currentEntry.selectedCount += 1;
            }
            currentBookmark.positionX = BookmarkStore.bookmarks.size();
            BookmarkStore.bookmarks.add(currentBookmark);
            
            updateGroupChecked(displayItems.get(findHeaderPosition(currentIndex)).headerIndex);
            currentIndex += 1;
            // Stops once the candidates run out or the selection is full; otherwise the next
            // candidate is handled by the recursive call.
            if ((currentIndex >= candidateCount) || (BookmarkStore.bookmarks.size() >= maxSelect))
            {
              batchMode = false;
              refreshSelectedStrip();
              refreshAdapter();
              return;
            }
            // Recursion goes on for each accepted photo, so the warning dialog of this call stays
            // empty and is not shown.
            selectNextPhotos(currentIndex);
          }
          else
          {
            confirmDialog.paths.add(currentImagePath);
            confirmDialog.reasons.add("SIZE");
          }
        }
        else
        {
          confirmDialog.paths.add(currentImagePath);
          confirmDialog.reasons.add("HIGH");
        }
      }
      else
      {
        confirmDialog.paths.add(currentImagePath);
        confirmDialog.reasons.add("LOW");
      }
    }
    else
    {
      // An already-selected photo is stepped over, and its header is refreshed before the walk
      // moves on.
      currentIndex += 1;
      if ((currentIndex >= candidateCount) || (BookmarkStore.bookmarks.size() >= maxSelect))
      {
        batchMode = false;
        refreshSelectedStrip();
        refreshAdapter();
        return;
      }
      updateGroupChecked(displayItems.get(findHeaderPosition(currentIndex - 1)).headerIndex);
      selectNextPhotos(currentIndex);
    }
    // A failed check pauses the walk; the dismiss listener decides whether to stop, continue one
    // by one, or switch to batch mode.
    if (confirmDialog.paths.size() > 0)
    {
      confirmDialog.show();
      confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          PhotoWarningDialog confirmDialog2 = (PhotoWarningDialog)dialog;
          // Cancelling ends the walk with the selection made so far.
          if (confirmDialog2.cancelled) {
            return;
          }
          updateGroupChecked(displayItems.get(findHeaderPosition(currentIndex)).headerIndex);
          currentIndex += 1;
          // The dialog's apply-to-all choice makes the next call take the batch branch for the
          // rest.
          if (confirmDialog2.applyToAll) {
            batchMode = true;
          } else {
            batchMode = false;
          }
          if ((currentIndex < candidateCount) && (BookmarkStore.bookmarks.size() < maxSelect)) {
            selectNextPhotos(currentIndex);
          } else {
            batchMode = false;
            refreshAdapter();
            refreshSelectedStrip();
          }
        }
      });
    }
  }
  
  /**
   * Later resumes rebuild the album list only when loadNewPhotos reports a change.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    if (skipResume)
    {
      skipResume = false;
    }
    else if (loadNewPhotos()) {
      populateGalleries();
    }
  }
  
  /**
   * Rebuilds the album list with an all-photos row followed by one row per album, then reopens the
   * album that was shown.
   */
  public final void populateGalleries()
  {
    galleryListLayout.removeAllViews();
    int galleryCount = PhotoCache.albums.size();
    LayoutInflater inflater = LayoutInflater.from(this);
    // Row 0 stands for all photos and uses bucket id -1; row k shows album k - 1.
    for (int k = 0; k < galleryCount + 1; k++)
    {
      View galleryView = inflater.inflate(R.layout.selgallery_item, null);
      int bucket_id;
      if (k == 0)
      {
        ((TextView)galleryView.findViewById(R.id.txtGalleryName)).setText("모든 사진");
        TextView total = galleryView.findViewById(R.id.txtTotalCount);
        total.setText(PhotoCache.items.size() + "장");
        if (PhotoCache.albums.size() > 0)
        {
          PhotoCache.PhotoAlbum gallery = PhotoCache.albums.elementAt(0);
          try
          {
            // The row thumbnail is the first item of the first album; load errors are ignored and
            // OutOfMemoryError is only printed, so a row can stay without an image.
            String filePath = "file://" + PhotoCache.findItem(gallery.firstItemId).path;
            imageLoader.displayImage(filePath, (ImageView)galleryView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
          }
          catch (Exception localException) {}
          catch (OutOfMemoryError e)
          {
            e.printStackTrace();
          }
        }
        bucket_id = -1;
      }
      else
      {
        PhotoCache.PhotoAlbum gallery = PhotoCache.albums.elementAt(k - 1);
        bucket_id = gallery.albumId;
        ((TextView)galleryView.findViewById(R.id.txtGalleryName)).setText(gallery.bucketName);
        
        TextView total = galleryView.findViewById(R.id.txtTotalCount);
        total.setText(gallery.itemCount + "장");
        
        try
        {
          String filePath = "file://" + PhotoCache.findItem(gallery.firstItemId).path;
          imageLoader.displayImage(filePath, (ImageView)galleryView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
        }
        catch (Exception e) {}
        catch (OutOfMemoryError e)
        {
          e.printStackTrace();
        }
      }
      // The click handler reads the bucket id back from the clicked view's tag.
      galleryView.setTag(Integer.valueOf(bucket_id));
      
      // Opening an album hides the album list, rebuilds visibleIndices with the photos in that
      // bucket, switches to the gallery source and re-sorts.
      galleryView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          selectedBucket = ((Integer)v.getTag()).intValue();
          subPhoneLayout.setVisibility(View.GONE);
          ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
          imageLayout.setVisibility(View.VISIBLE);
          previewToggle.setVisibility(View.VISIBLE);
          previewLayout.setVisibility(View.VISIBLE);
          findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
          snsBottomLayout.setVisibility(View.GONE);
          if (selectedBucket < 0)
          {
            titleText.setText("모든 사진");
          }
          else
          {
            // An album id missing from the cache stops here, after the list is already hidden,
            // leaving the previous grid in place.
            selectedGallery = PhotoCache.findAlbum(selectedBucket);
            if (selectedGallery == null) {
              return;
            }
            titleText.setText(selectedGallery.bucketName);
          }
          // Bucket -1 keeps every cached photo; any other id keeps only photos whose albumId
          // matches.
          visibleIndices.clear();
          int nTotalItems2 = PhotoCache.items.size();
          for (int i2 = 0; i2 < nTotalItems2; i2++)
          {
            PhotoCache.PhotoItem photo2 = PhotoCache.items.elementAt(i2);
            if ((selectedBucket < 0) || (photo2.albumId == selectedBucket)) {
              visibleIndices.add(Integer.valueOf(i2));
            }
          }
          snsMenuOpen = false;
          currentSource = 0;
          recyclerView.scrollToPosition(0);
          sortItems(sortType);
        }
      });
      ImageView galleryIcon = galleryView.findViewById(R.id.imgGalleryPhoto);
      
      // The thumbnail gets the same handler and is tagged with bucket_id, so tapping the image
      // opens the album too.
      MiscUtils.tagAndFindView(bucket_id, galleryIcon, galleryView, R.id.imgGalleryPhoto)
      .setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          selectedBucket = ((Integer)v.getTag()).intValue();
          subPhoneLayout.setVisibility(View.GONE);
          ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
          imageLayout.setVisibility(View.VISIBLE);
          previewToggle.setVisibility(View.VISIBLE);
          previewLayout.setVisibility(View.VISIBLE);
          findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
          snsBottomLayout.setVisibility(View.GONE);
          if (selectedBucket < 0)
          {
            titleText.setText("모든 사진");
          }
          else
          {
            selectedGallery = PhotoCache.findAlbum(selectedBucket);
            if (selectedGallery == null) {
              return;
            }
            titleText.setText(selectedGallery.bucketName);
          }
          visibleIndices.clear();
          int nTotalItems = PhotoCache.items.size();
          for (int i = 0; i < nTotalItems; i++)
          {
            PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(i);
            if ((selectedBucket < 0) || (photo.albumId == selectedBucket)) {
              visibleIndices.add(Integer.valueOf(i));
            }
          }
          snsMenuOpen = false;
          currentSource = 0;
          recyclerView.scrollToPosition(0);
          sortItems(sortType);
        }
      });
      // On the first build, or while all photos are shown, row 0 is clicked; later builds reopen
      // the album whose id matches selectedBucket.
      if (((firstLoad) || (selectedBucket < 0)) && (k == 0))
      {
        galleryView.callOnClick();
        firstLoad = false;
      }
      else if (bucket_id == selectedBucket)
      {
        galleryView.callOnClick();
      }
      // The last row drops its splitter line.
      if (k == galleryCount) {
        galleryView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
      }
      galleryListLayout.addView(galleryView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }
  
  /**
   * Rebuilds displayItems for the current source: gallery photos are sorted by dateTaken and
   * grouped under one header per date, network entries are listed without headers.
   */
  public final void sortItems(int arg1)
  {
    displayItems.clear();
    if (currentSource == 0)
    {
      // Option 0 compares the second index against the first, giving newest first; option 1 gives
      // oldest first; the dialog offers only these two.
      if (arg1 == 0) {
        Collections.sort(visibleIndices, new Comparator<Integer>()
        {
          @Override
          public int compare(Integer n1, Integer n2)
          {
            PhotoCache.PhotoItem photo1 = PhotoCache.items.elementAt(n2.intValue());
            PhotoCache.PhotoItem photo2 = PhotoCache.items.elementAt(n1.intValue());
            return photo1.dateTaken.compareTo(photo2.dateTaken);
          }
        });
      } else if (arg1 == 1) {
        Collections.sort(visibleIndices, new Comparator<Integer>()
        {
          @Override
          public int compare(Integer n1, Integer n2)
          {
            PhotoCache.PhotoItem photo1 = PhotoCache.items.elementAt(n1.intValue());
            PhotoCache.PhotoItem photo2 = PhotoCache.items.elementAt(n2.intValue());
            return photo1.dateTaken.compareTo(photo2.dateTaken);
          }
        });
      } else if (arg1 == 2) {
        Collections.sort(visibleIndices, new Comparator<Integer>()
        {
          @Override
          public int compare(Integer n1, Integer n2)
          {
            PhotoCache.PhotoItem photo1 = PhotoCache.items.elementAt(n2.intValue());
            PhotoCache.PhotoItem photo2 = PhotoCache.items.elementAt(n1.intValue());
            return photo1.dateTaken.compareTo(photo2.dateTaken);
          }
        });
      } else {
        Collections.sort(visibleIndices, new Comparator<Integer>()
        {
          @Override
          public int compare(Integer n1, Integer n2)
          {
            PhotoCache.PhotoItem photo1 = PhotoCache.items.elementAt(n1.intValue());
            PhotoCache.PhotoItem photo2 = PhotoCache.items.elementAt(n2.intValue());
            return photo1.dateTaken.compareTo(photo2.dateTaken);
          }
        });
      }
      // Headers start a new group whenever a photo's date string differs from the previous
      // photo's, so one date spread over several runs gets several headers.
      int parentHeaderIndex = -1;
      ListItem<Integer> photoGroup = null;
      Boolean p;
      String lastDate = "-1";
      int lastYear = 0;
      String headerTitle = "";
      for (int i = 0; i < visibleIndices.size(); i++)
      {
        // Photos whose checked flag is false are left out of the grid; null and true are both
        // shown.
        p = PhotoCache.items.elementAt(visibleIndices.get(i).intValue()).checked;
        if ((p == null) || (p.booleanValue()))
        {
          // Only the first pass zeroes selectedCount; needsReset is cleared after the loop.
          if (needsReset) {
            PhotoCache.items.elementAt(visibleIndices.get(i).intValue()).selectedCount = 0;
          }
          String newDate = PhotoCache.items.elementAt(visibleIndices.get(i).intValue()).date;
          if (!lastDate.equals(newDate))
          {
            headerTitle = "촬영일 없음";
            // An empty date or the placeholder compared here keeps the no-date title.
            if ((!newDate.equals("")) && (!newDate.equals("1970.1.1")))
            {
              // Dates written with dots are tried first, then with dashes; a string that splits
              // into fewer than three parts keeps the no-date title.
              String[] dateStringParts = newDate.split("\\.");
              if (dateStringParts.length < 3) {
                dateStringParts = newDate.split("-");
              }
              if (dateStringParts.length >= 3)
              {
                int year = Integer.valueOf(dateStringParts[0]).intValue();
                int month = Integer.valueOf(dateStringParts[1]).intValue();
                int day = Integer.valueOf(dateStringParts[2]).intValue();
                
                String dayOfWeek = androidx.fragment.app.WeekdaysAndRows.appendWeekday(year, month, day, new StringBuilder(), "요일");
                // The year is shown only when it differs from the previous dated header; lastYear
                // starts at 0, so the first dated header always shows it.
                if (lastYear == year) {
                  headerTitle = String.format("%d월 %d일 %s", new Object[] { Integer.valueOf(month), Integer.valueOf(day), dayOfWeek });
                } else {
                  headerTitle = String.format("%d년 %d월 %d일 %s", new Object[] { Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day), dayOfWeek });
                }
                lastYear = year;
              }
            }
            // Today's and yesterday's dates replace the built title with the today and yesterday
            // labels.
            if (newDate.equals(PageRenderer.getCurrentDate())) {
              headerTitle = "오늘";
            } else if (newDate.equals(PageRenderer.getYesterdayDate())) {
              headerTitle = "어제";
            }
            // The group that just ended gets its check state computed before a new header starts.
            if (parentHeaderIndex != -1) {
              updateGroupChecked(parentHeaderIndex);
            }
            // Header rows carry data 0 and type 1; the new header's position becomes the parent of
            // the photos that follow.
            photoGroup = new ListItem<>(Integer.valueOf(0), 1, headerTitle);
            displayItems.add(photoGroup);
            parentHeaderIndex = displayItems.size() - 1;
            lastDate = newDate;
          }
          // Photo rows carry the photo's cache index as data and are given their header's
          // position.
          ListItem<Integer> mediaGroup = new ListItem<>(visibleIndices.get(i), 2, headerTitle, parentHeaderIndex);
          displayItems.add(mediaGroup);
          
          // The orientation field is reused to hold the photo's row position, which the strip's
          // remove button reads to find the header.
          PhotoCache.items.elementAt(visibleIndices.get(i).intValue()).orientation = (displayItems.size() - 1);
          if (headerTitle != null)
          {
            photoGroup.children.add(Integer.valueOf(displayItems.size() - 1));
          }
        }
      }
      // Network entries are shown in visibleIndices order, and their selectedCount is zeroed
      // whenever the source's reset flag is set.
      needsReset = false;
    }
    else
    {
      for (int i = 0; i < visibleIndices.size(); i++)
      {
        if ((resetOnKakao) && (currentSource == sourceKakao))
        {
          BookmarkStore.sessions.elementAt(currentSource).entries.get(i).selectedCount = 0;
        }
        else if ((resetOnGoogle) && (currentSource == sourceGoogle))
        {
          BookmarkStore.sessions.elementAt(currentSource).entries.get(i).selectedCount = 0;
        }
        else if ((resetOnFacebook) && (currentSource == sourceFacebook))
        {
          BookmarkStore.sessions.elementAt(currentSource).entries.get(i).selectedCount = 0;
        }
        else if ((resetOnInstagram) && (currentSource == sourceInstagram))
        {
          BookmarkStore.sessions.elementAt(currentSource).entries.get(i).selectedCount = 0;
        }
        ListItem<Integer> mediaGroup = new ListItem<>(visibleIndices.get(i), 2, "");
        displayItems.add(mediaGroup);
      }
    }
    // The preview state decides which of the card preview and the selected strip is shown and
    // refreshed.
    if (previewExpanded)
    {
      previewLayout.setVisibility(View.VISIBLE);
      bottomLayout.setVisibility(View.GONE);
      previewToggle.setBackgroundResource(R.drawable.btn_up);
      previewToggle.setVisibility(View.VISIBLE);
      refreshGallery();
    }
    else
    {
      previewLayout.setVisibility(View.GONE);
      bottomLayout.setVisibility(View.VISIBLE);
      previewToggle.setBackgroundResource(R.drawable.btn_down);
      previewToggle.setVisibility(View.VISIBLE);
      refreshSelectedStrip();
    }
    refreshAdapter();
  }
  
  /**
   * A header is checked only when each of its child photos has a bookmark for the current source;
   * a header without children ends up checked.
   */
  public final void updateGroupChecked(int groupIndex)
  {
    ListItem<Integer> group = displayItems.get(groupIndex);
    int i;
    for (i = 0; i < group.children.size(); i++)
    {
      int itemIdx = displayItems.get(group.children.get(i).intValue()).data.intValue();
      Long photoId;
      if (currentSource == 0)
      {
        PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(itemIdx);
        photoId = Long.valueOf(photo.id);
      }
      else
      {
        EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(currentSource).entries.elementAt(itemIdx);
        photoId = Long.valueOf(entry.entryId);
      }
      int bookmarkIndex = -1;
      for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
        if ((BookmarkStore.bookmarks.get(j).bookId.equals(photoId)) && 
          (BookmarkStore.bookmarks.get(j).page == currentSource))
        {
          bookmarkIndex = j;
          break;
        }
      }
      if (bookmarkIndex < 0) {
        break;
      }
    }
    // The loop breaks at the first child without a bookmark, so i reaches the child count only
    // when all are selected.
    if (i == group.children.size()) {
      group.checked = true;
    } else {
      group.checked = false;
    }
  }
  
  /**
   * Returns the position of the photo row whose data matches visibleIndices[index], or 0 when none
   * does; callers read that row's headerIndex.
   */
  public final int findHeaderPosition(int index)
  {
    int position = 0;
    for (int i = 0; i < displayItems.size(); i++) {
      if ((displayItems.get(i).type == 2) && (visibleIndices.get(index) == displayItems.get(i).data))
      {
        position = i;
        break;
      }
    }
    return position;
  }
  
  /**
   * Creates the grid adapter and its listeners on the first call and notifies it afterwards; every
   * call also redraws the strip, rebuilds the card pages and refreshes the preview.
   */
  public final void refreshAdapter()
  {
    if (photoAdapter == null)
    {
      // The adapter shares displayItems, so sortItems changes show up after notifyDataSetChanged.
      photoAdapter = new BaseHeaderAdapter(displayItems)
      {
        @Override
        public void setup()
        {
          addItemType(1, R.layout.item_pinned_header);
          addItemType(2, R.layout.item_duplication_data);
        }
        @Override
        public void convert(BaseViewHolder holder, Object ObjItem)
        {
          ListItem<Integer> item = (ListItem<Integer>)ObjItem;
          
          int position = holder.getItemViewType();
          switch (position)
          {
          case 1: 
            // Single-photo picking hides the header check image, since headers cannot select
            // groups then.
            if (CydaVoSelectImageActivity.this.maxSelect == 1) {
              holder.getView(R.id.imgAll).setVisibility(View.GONE);
            } else if (item.checked) {
              holder.setImageResource(R.id.imgAll, R.drawable.circle_check_on_new_1);
            } else {
              holder.setImageResource(R.id.imgAll, R.drawable.circle_check_off_new_1);
            }
            holder.setText(R.id.txt_header, item.title);
            break;
          case 2: 
          {
            int idx = item.data.intValue();
            int source = CydaVoSelectImageActivity.this.currentSource;
            EntryList.ListEntry entry = null;
            PhotoCache.PhotoItem photo = null;
            String mediaPath;
            long mediaId;
            // Gallery photos load from their file path; network entries load from the URL kept in
            // tag.
            if (source == 0)
            {
              photo = PhotoCache.items.elementAt(idx);
              mediaPath = "file://" + photo.path;
              mediaId = photo.id;
            }
            else
            {
              entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(idx);
              mediaPath = entry.tag;
              mediaId = entry.entryId;
            }
            // A photo counts as selected when a bookmark with its id and the current source
            // exists.
            int bookmarkIndex = -1;
            for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
              if ((BookmarkStore.bookmarks.get(k).bookId.equals(Long.valueOf(mediaId))) && 
                (BookmarkStore.bookmarks.get(k).page == source))
              {
                bookmarkIndex = k;
                break;
              }
            }
            if (bookmarkIndex >= 0)
            {
              holder.setVisible(R.id.iv_close, true);
              holder.setVisible(R.id.iv_fill, true);
              holder.setVisible(R.id.tv_count, true);
              // The count badge shows only for photos picked more than once, for example +3 when
              // selectedCount is 3.
              if (CydaVoSelectImageActivity.this.currentSource == 0)
              {
                if (photo.selectedCount <= 1) {
                  holder.setVisible(R.id.tv_count, false);
                } else {
                  holder.setText(R.id.tv_count, "+" + photo.selectedCount);
                }
              }
              else if (entry.selectedCount <= 1) {
                holder.setVisible(R.id.tv_count, false);
              } else {
                holder.setText(R.id.tv_count, "+" + entry.selectedCount);
              }
            }
            else
            {
              holder.setVisible(R.id.iv_close, false);
              holder.setVisible(R.id.tv_count, false);
              holder.setVisible(R.id.iv_fill, false);
            }
            holder.addOnClickListener(R.id.iv_close);
            ImageView imageView = (ImageView)holder.getView(R.id.iv_animal);
            
            CydaVoSelectImageActivity.this.imageLoader.displayImage(mediaPath, imageView, 
              CydaVoSelectImageActivity.this.displayOptions, null);
            break;
          }
          }
        }
      };
      // Three columns, vertical.
      recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
      recyclerView.addOnItemTouchListener(new com.chad.library.adapter.base.listener.OnItemClickListener()
      {
        @Override
        public void onSimpleItemClick(BaseQuickAdapter arg0, View arg1, int arg2) {}
        
        // The close icon removes one selection of that photo, decrementing its count and clearing
        // selected when it reaches 0.
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position)
        {
          super.onItemChildClick(adapter, view, position);
          if (view.getId() != R.id.iv_close) {
            return;
          }
          int photoIdx = photoAdapter.getData().get(position).data.intValue();
          int source = currentSource;
          EntryList.ListEntry entry = null;
          PhotoCache.PhotoItem photo;
          Long photoId;
          if (source == 0)
          {
            photo = PhotoCache.items.elementAt(photoIdx);
            photoId = Long.valueOf(photo.id);
          }
          else
          {
            entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(photoIdx);
            photoId = Long.valueOf(entry.entryId);
            photo = null;
          }
          // the last matching selection is the one removed
          int bookmarkIndex = -1;
          for (int n = BookmarkStore.bookmarks.size() - 1; n >= 0; n--) {
            if ((BookmarkStore.bookmarks.get(n).bookId.equals(photoId)) && 
              (BookmarkStore.bookmarks.get(n).page == source))
            {
              bookmarkIndex = n;
              break;
            }
          }
          // The close icon is visible only on selected photos, so a matching bookmark is expected
          // here.
          BookmarkStore.Bookmark bm = BookmarkStore.bookmarks.get(bookmarkIndex);
          if (bm.page == 0)
          {
            photo.selectedCount -= 1;
            if (photo.selectedCount == 0) {
              photo.selected = false;
            }
          }
          else
          {
            entry.selectedCount -= 1;
          }
          BookmarkStore.removeLast(BookmarkStore.bookmarks, bm);
          updateGroupChecked(displayItems.get(position).headerIndex);
          refreshAdapter();
          refreshSelectedStrip();
        }
        
        // A header tap selects or clears its group; a photo tap checks the photo and either adds
        // it or explains in a dialog why it was held back.
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
          super.onItemClick(adapter, view, position);
          switch (CydaVoSelectImageActivity.this.photoAdapter.getItemViewType(position))
          {
          case 1: 
            if (maxSelect != 1) {
              toggleGroup(CydaVoSelectImageActivity.this, position);
            }
            break;
          case 2: 
          {
            // Photo taps do not look for an existing bookmark, so tapping a selected photo adds it
            // again and raises its count.
            int photoIdx = photoAdapter.getData().get(position).data.intValue();
            final BookmarkStore.Bookmark currentBookmark = new BookmarkStore.Bookmark();
            currentBookmark.page = currentSource;
            PhotoCache.PhotoItem currentPhotoItem;
            EntryList.ListEntry currentEntry;
            if (currentSource == 0)
            {
              currentPhotoItem = PhotoCache.items.elementAt(photoIdx);
              currentBookmark.bookId = Long.valueOf(currentPhotoItem.id);
              currentEntry = null;
            }
            else
            {
              currentEntry = BookmarkStore.sessions.elementAt(currentSource).entries.elementAt(photoIdx);
              currentBookmark.bookId = Long.valueOf(currentEntry.entryId);
              currentPhotoItem = null;
            }
            // The limit is checked before any dimensions are read.
            if (BookmarkStore.bookmarks.size() == maxSelect)
            {
              showMessage(maxSelect + "장의 사진을 선택해 주십시오.");
              return;
            }
            int width = 0;
            int height = 0;
            if (currentPhotoItem != null)
            {
              if ((currentPhotoItem.width == 0) || (currentPhotoItem.height == 0))
              {
                currentPhotoItem.loadDimensions();
                currentPhotoItem.title = PageRenderer.readExifDate(currentPhotoItem.path);
              }
              width = currentPhotoItem.width;
              height = currentPhotoItem.height;
              // EXIF rotation of 90 or 270 swaps a landscape-stored size so width and height
              // describe the photo as it is shown.
              int rot = AppUtils.getExifRotation(currentPhotoItem.path);
              if ((90 == rot) || (270 == rot)) {
                if (currentPhotoItem.width > currentPhotoItem.height)
                {
                  height = currentPhotoItem.width;
                  width = currentPhotoItem.height;
                }
              }
            }
            String fileType;
            String currentImagePath;
            String warningPath;
            long fileSize;
            // Network photos take their size from the entry, have the byte cap as their size, and
            // are named in dialogs by their source URL.
            if (currentBookmark.page == 0)
            {
              fileType = currentPhotoItem.extension;
              warningPath = currentPhotoItem.path;
              fileSize = currentPhotoItem.size;
              currentImagePath = warningPath;
            }
            else
            {
              width = currentEntry.width;
              height = currentEntry.height;
              fileType = currentEntry.imageUrl;
              currentImagePath = StoragePaths.snsSharePaths[currentBookmark.page] + currentEntry.label;
              warningPath = currentEntry.description;
              fileSize = 31457280L;
            }
            // A negative dimension makes the type UNKNOWN, so the photo fails the type check.
            String checkedType = ((width < 0) || (height < 0)) ? "UNKNOWN" : fileType;
            int shortSide;
            int longSide;
            // The short side is compared with minWidth and the long side with minHeight; for
            // example 900 × 400 gives short 400 and long 900.
            if (width > height)
            {
              shortSide = height;
              longSide = width;
            }
            else
            {
              shortSide = width;
              longSide = height;
            }
            // The local flag is set false for gallery photos and true for network ones; the dialog
            // also gets the recommended and actual sizes.
            PhotoCheckDialog confirmDialog = new PhotoCheckDialog(CydaVoSelectImageActivity.this);
            if (currentBookmark.page == 0) {
              confirmDialog.local = false;
            } else {
              confirmDialog.local = true;
            }
            confirmDialog.recommendWidth = minWidth;
            confirmDialog.recommendHeight = minHeight;
            confirmDialog.photoWidth = shortSide;
            confirmDialog.photoHeight = longSide;
            
            final PhotoCache.PhotoItem capturedItem = currentPhotoItem;
            final EntryList.ListEntry capturedEntry = currentEntry;
            final String finalCurrentImagePath = currentImagePath;
            // A confirmed dialog adds the photo despite the warning, ending the activity when only
            // one photo is wanted.
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
              @Override
              public void onDismiss(DialogInterface dialog)
              {
                if (((PhotoCheckDialog)dialog).confirmed) {
                  if (currentBookmark.page == 0)
                  {
                    capturedItem.selected = true;
                    capturedItem.selectedCount += 1;
                  }
                  else
                  {
                    capturedEntry.selectedCount += 1;
                  }
                  currentBookmark.positionX = BookmarkStore.bookmarks.size();
                  BookmarkStore.bookmarks.add(currentBookmark);
                  if (maxSelect == 1)
                  {
                    PhotoInfo selectedFile = new PhotoInfo();
                    if (finalCurrentImagePath != null) {
                      selectedFile.path = finalCurrentImagePath;
                    }
                    selectedFile.timestamp = currentBookmark.bookId.longValue();
                    selectedFile.updateRotationAndSize();
                    finishWithSelection(selectedFile);
                  }
                  updateGroupChecked(displayItems.get(position).headerIndex);
                  refreshAdapter();
                }
              }
            });
            // An unsupported type shows the dialog without its checkbox and adds nothing until it
            // is confirmed.
            if ((!checkedType.toLowerCase().equals("jpg")) && (!checkedType.toLowerCase().equals("jpeg"))
              && (!checkedType.toLowerCase().equals("png")) && (!checkedType.toLowerCase().equals("heic"))
              && (!checkedType.toLowerCase().equals("heif")))
            {
              confirmDialog.photoPaths.add(warningPath);
              confirmDialog.photoTypes.add("PNG");
              confirmDialog.hideCheckBox = true;
              confirmDialog.show();
              return;
            }
            // Photos larger than 13000 pixels on either side go straight to the HIGH warning at
            // the end.
            if ((shortSide <= 13000) && (longSide <= 13000))
            {
              if (fileSize > 31457280L)
              {
                confirmDialog.photoPaths.add(warningPath);
                confirmDialog.photoTypes.add("SIZE");
                confirmDialog.hideCheckBox = true;
                confirmDialog.show();
                return;
              }
              // A photo meeting every limit is added at once, without a dialog.
              if ((shortSide >= minWidth) && (longSide >= minHeight))
              {
                if (currentBookmark.page == 0)
                {
                  currentPhotoItem.selected = true;
                  currentPhotoItem.selectedCount += 1;
                }
                else
                {
                  currentEntry.selectedCount += 1;
                }
                currentBookmark.positionX = BookmarkStore.bookmarks.size();
                BookmarkStore.bookmarks.add(currentBookmark);
                if (maxSelect == 1)
                {
                  PhotoInfo selectedFile = new PhotoInfo();
                  if (currentImagePath != null) {
                    selectedFile.path = currentImagePath;
                  }
                  selectedFile.timestamp = currentBookmark.bookId.longValue();
                  selectedFile.updateRotationAndSize();
                  finishWithSelection(selectedFile);
                }
                updateGroupChecked(displayItems.get(position).headerIndex);
                refreshAdapter();
                return;
              }
              // A photo below the minimums gets the LOW warning.
              confirmDialog.photoPaths.add(warningPath);
              confirmDialog.photoTypes.add("LOW");
              confirmDialog.hideCheckBox = true;
              confirmDialog.show();
              return;
            }
            confirmDialog.photoPaths.add(warningPath);
            confirmDialog.photoTypes.add("HIGH");
            confirmDialog.hideCheckBox = true;
            confirmDialog.show();
            break;
          }
          }
        }
        
        // A long press on a photo opens the zoom viewer with the visible list and the pressed
        // index, unless a header drag has just ended.
        @Override
        public void onItemLongClick(BaseQuickAdapter adapter, View view, int position)
        {
          super.onItemLongClick(adapter, view, position);
          if (photoAdapter.getItemViewType(position) == 2)
          {
            // The flag set by onDragEnded is consumed here, so only one long press is skipped.
            if (suppressItemClick)
            {
              suppressItemClick = false;
            }
            else
            {
              int photoIdx = photoAdapter.getData().get(position).data.intValue();
              if (currentSource == 0)
              {
                PhotoCache.PhotoItem currentPhotoItem = PhotoCache.items.elementAt(photoIdx);
                long photoId = currentPhotoItem.id;
                if ((currentPhotoItem.width == 0) || (currentPhotoItem.height == 0))
                {
                  currentPhotoItem.loadDimensions();
                  currentPhotoItem.title = PageRenderer.readExifDate(currentPhotoItem.path);
                }
              }
              // The viewer receives the source id, limit, visible indices, the photo's index and
              // the minimum sizes.
              Intent intent = new Intent(CydaVoSelectImageActivity.this, ImageZoomViewerDuplicationActivity.class);
              
              intent.putExtra("FromSNS", currentSource);
              intent.putExtra("IMG_COUNT", maxSelect);
              intent.putExtra("ImageList", visibleIndices);
              intent.putExtra("Sel", photoIdx);
              intent.putExtra("MIN_WIDTH", minWidth);
              intent.putExtra("MIN_HEIGHT", minHeight);
              
              startActivityForResult(intent, requestZoom);
            }
          }
        }
      });
      // Ending a drag on a header selects or clears its group like a tap, unless only one photo is
      // wanted.
      ItemDragListener viewListener = new ItemDragListener()
      {
        @Override
        public void onDragStarted(View itemView, int id, int position) {}
        
        @Override
        public void onDragEnded(View itemView, int id, int position)
        {
          if (maxSelect != 1)
          {
            suppressItemClick = true;
            toggleGroup(CydaVoSelectImageActivity.this, position);
          }
        }
      };
      // The header decoration receives the drag listener as its header click listener.
      DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(1);
      dividerBuilder.dividerId = R.drawable.divider;
      dividerBuilder.dividerEnabled = false;
      dividerBuilder.headerClickListener = viewListener;
      recyclerView.addItemDecoration(dividerBuilder.create());
      recyclerView.setAdapter(photoAdapter);
    }
    else
    {
      photoAdapter.notifyDataSetChanged();
    }
    // These run on every refresh, so the strip, card pages and preview always follow the
    // selection.
    refreshSelectedStrip();
    buildPages();
    refreshGallery();
    // Reaching the bottom of an Instagram grid with more than 23 photos loads more pages.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView2, int newState)
      {
        if (!recyclerView2.canScrollVertically(1))
        {
          if ((currentSource == sourceInstagram) && (visibleIndices.size() > 23))
          {
            SharedPreferences preferences = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            instagramSession = preferences.getString("account_instagram_session", "");
            
            // The limit becomes 100 past the visible count; for example 96 visible photos raise it
            // to 196.
            instagramLimit = (visibleIndices.size() + 100);
            if (!instagramLoading.booleanValue()) {
              new InstagramMediaLoadTask().execute(new URL[0]);
            }
          }
        }
      }
    });
  }
  
  /**
   * Rebuilds photoInfos from the bookmarks in order, starting copies of network photos into local
   * files and fitting each photo's crop to the frame of its card.
   */
  public final void buildPages()
  {
    photoInfos.clear();
    Vector<PhotoCache.PhotoItem> cameraItems = PhotoCache.items;
    // An empty photo cache is reloaded first, since gallery bookmarks are looked up in it.
    if ((cameraItems == null) || (cameraItems.size() < 1)) {
      PhotoCache.loadAlbums(this);
    }
    BookmarkStore.Bookmark bookmark;
    for (int i = 0; i < BookmarkStore.bookmarks.size(); i++)
    {
      bookmark = BookmarkStore.bookmarks.get(i);
      PhotoInfo photoInfo = new PhotoInfo();
      if (bookmark.page == 0)
      {
        PhotoCache.PhotoItem cameraItem = PhotoCache.findItem(bookmark.bookId);
        String filePath = cameraItem.path;
        if (filePath != null) {
          photoInfo.path = filePath;
        }
        photoInfo.timestamp = cameraItem.id;
      }
      else
      {
        EntryList.ListEntry snsItem = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
        // Network photos use a copy named after the entry label with an extra _.jpg suffix in the
        // source's share folder.
        String duplCopyTo = StoragePaths.snsSharePaths[bookmark.page] + snsItem.label + "_.jpg";
        if (duplCopyTo != null) {
          photoInfo.path = duplCopyTo;
        }
        if (!photoInfo.isTempFile()) {
          try
          {
            // A copy starts only when the source or target differs from the last one started, so
            // repeated builds for the same last photo do not copy again.
            if ((!lastSourcePath.equals(snsItem.tag)) || (!this.lastTargetPath.equals(photoInfo.path)))
            {
              new FileCopyTask(snsItem.tag, photoInfo.path).execute(new Void[0]);
            }
            lastSourcePath = snsItem.tag;
            this.lastTargetPath = photoInfo.path;
          }
          catch (Exception e2)
          {
            e2.printStackTrace();
          }
        }
        photoInfo.timestamp = snsItem.entryId;
      }
      photoInfo.updateRotationAndSize();
      
      // The frame of card i decides the crop; with a cover the first photo uses the first cover
      // layout and photo i uses photoPages[2 × (i − 1)], for example photoPages[2] for i = 2.
      float frameWidth;
      float frameHeight;
      if (config.cover.enabled) {
        if (i == 0)
        {
          frameWidth = firstPageItems.get(0).frames.get(0).width;
          frameHeight = firstPageItems.get(0).frames.get(0).height;
        }
        else
        {
          frameWidth = photoPages.get(2 * (i - 1)).frames.get(0).width;
          frameHeight = photoPages.get(2 * (i - 1)).frames.get(0).height;
        }
      } else {
        frameWidth = photoPages.get(2 * i).frames.get(0).width;
        frameHeight = photoPages.get(2 * i).frames.get(0).height;
      }
      photoInfo.computeCropRect(frameWidth, frameHeight);
      
      photoInfos.add(photoInfo);
    }
    // The preview jumps to the card of the last selected photo, or to card 0 when none is
    // selected.
    currentPage = (photoInfos.size() >= 1 ? photoInfos.size() - 1 : 0);
    setGalleryPage(currentPage);
  }
  
  /**
   * Creates the card adapter on first use and notifies it afterwards.
   */
  public final void refreshGallery()
  {
    if (galleryAdapter == null)
    {
      galleryAdapter = new PhotoGridAdapter(this, config, firstPageItems, photoPages, themeConfig);
      galleryView.setAdapter(galleryAdapter);
    }
    else
    {
      galleryAdapter.notifyDataSetChanged();
    }
  }
  
  /**
   * Updates the selected-count text and the horizontal strip of selected photos, whose close
   * buttons remove single selections.
   */
  public final void refreshSelectedStrip()
  {
    final HorizontalListView horList = findViewById(R.id.selPhotoListView);
    if ((findViewById(R.id.txtSelInfo) != null) && (BookmarkStore.bookmarks != null))
    {
      TextView selCount = findViewById(R.id.txtSelInfo);
      // The count text is built as HTML with the selected number in one color and the limit in
      // another.
      StringBuilder sbSelCount = new StringBuilder("<font color='#ffc73c'>");
      TextFormatter.appendSize(BookmarkStore.bookmarks, sbSelCount, "</font>장 / <font color='#ffffff'>");
      TextFormatter.setText(sbSelCount, maxSelect, "</font>장", selCount);
      // The strip adapter is created once; its close listener reads the bookmark from the button's
      // tag.
      if (faceOptions == null)
      {
        View.OnClickListener onCloseButtonClicked = new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            BookmarkStore.Bookmark bookmark = (BookmarkStore.Bookmark)view.getTag();
            
            BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
            if (bookmark.page == 0)
            {
              PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
              photo.selectedCount -= 1;
              if (photo.selectedCount == 0) {
                photo.selected = false;
              }
              try
              {
                // The photo's orientation field holds its row position from the last sortItems;
                // any lookup error is ignored and the header keeps its old check state.
                updateGroupChecked(displayItems.get(photo.orientation).headerIndex);
              }
              catch (Exception e) {}
            }
            else
            {
              BookmarkStore.sessions.elementAt(bookmark.page).entries.get(bookmark.bookId.intValue()).selectedCount -= 1;
            }
            refreshAdapter();
            refreshSelectedStrip();
          }
        };
        horList.setAdapter(faceOptions = new FaceCheckConfig(this, onCloseButtonClicked, displayOptions, imageLoader));
      }
      faceOptions.notifyDataSetChanged();
      
      // The strip is scrolled 300 ms later, using an item width of 80 dp converted to pixels.
      Handler horListHandler = new Handler(new Handler.Callback()
      {
        @Override
        public boolean handleMessage(Message msg)
        {
          int dp = AppUtils.dipToPx(CydaVoSelectImageActivity.this, 80.0F);
          ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, dp, horList);
          
          return true;
        }
      });
      horListHandler.sendEmptyMessageDelayed(0, 300L);
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // A cancelled login still falls through to refreshAdapter, while other
    // cancelled requests do nothing.
    if (resultCode == RESULT_OK)
    {
      // A single-photo picker with one selection after zooming finishes at once with that photo.
      if (requestCode == requestZoom)
      {
        if ((maxSelect == 1) && (BookmarkStore.bookmarks.size() == 1))
        {
          BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(0);
          PhotoInfo selectedFile = new PhotoInfo();
          if (bookmark.page == 0)
          {
            PhotoCache.PhotoItem cameraItem = PhotoCache.findItem(bookmark.bookId);
            String filePath = cameraItem.path;
            if (filePath != null) {
              selectedFile.path = filePath;
            }
            selectedFile.timestamp = cameraItem.id;
          }
          else
          {
            EntryList.ListEntry snsItem = BookmarkStore.sessions.elementAt(bookmark.page).entries
              .elementAt(bookmark.bookId.intValue());
            String filePath = StoragePaths.snsSharePaths[bookmark.page] + snsItem.label;
            
            if (filePath != null) {
              selectedFile.path = filePath;
            }
            selectedFile.timestamp = snsItem.entryId;
          }
          selectedFile.updateRotationAndSize();
          finishWithSelection(selectedFile);
          return;
        }
        // Otherwise the grid is refreshed and the headers of the row positions returned as
        // gridArray are rechecked.
        refreshAdapter();
        ArrayList changedGroups = (ArrayList)data.getSerializableExtra("gridArray");
        for (int i = 0; i < changedGroups.size(); i++)
        {
          ListItem<Integer> changedItem = photoAdapter.getData().get(((Integer)changedGroups.get(i)).intValue());
          updateGroupChecked(changedItem.headerIndex);
        }
        return;
      }
      // A successful login switches the grid to that source and shows all of its entries in list
      // order.
      if (requestCode == requestKakaoLogin)
      {
        currentSource = sourceKakao;
        
        titleText.setText("카카오스토리");
        imageLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.txtSortType).setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
        
        snsBottomLayout.setVisibility(View.GONE);
        
        visibleIndices.clear();
        for (int i = 0; i < BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
          visibleIndices.add(Integer.valueOf(i));
        }
      }
      else if (requestCode == requestGoogleLogin)
      {
        currentSource = sourceGoogle;
        
        titleText.setText("구글드라이브");
        imageLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.txtSortType).setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
        snsBottomLayout.setVisibility(View.GONE);
        visibleIndices.clear();
        for (int i = 0; i < BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
          visibleIndices.add(Integer.valueOf(i));
        }
      }
      else if (requestCode == requestFacebookLogin)
      {
        currentSource = sourceFacebook;
        
        titleText.setText("페이스북");
        imageLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.txtSortType).setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
        snsBottomLayout.setVisibility(View.GONE);
        visibleIndices.clear();
        for (int i = 0; i < BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
          visibleIndices.add(Integer.valueOf(i));
        }
      }
      else if (requestCode == requestInstagramLogin)
      {
        currentSource = sourceInstagram;
        
        titleText.setText("인스타그램");
        imageLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.txtSortType).setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
        snsBottomLayout.setVisibility(View.GONE);
        visibleIndices.clear();
        for (int i = 0; i < BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
          visibleIndices.add(Integer.valueOf(i));
        }
      }
      else
      {
        return;
      }
      // Logins rebuild the rows with option 0 before the adapter refresh below.
      sortItems(0);
    }
    else if ((requestCode != requestKakaoLogin) && (requestCode != requestGoogleLogin) && (requestCode != requestFacebookLogin) && (requestCode != requestInstagramLogin))
    {
      return;
    }
    refreshAdapter();
  }
  
  /**
   * Dispatches the activity's buttons; page and preview buttons that break out of the switch end
   * with a preview refresh.
   */
  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    // Clearing resets the counters of every selected photo and every header check before emptying
    // the shared list.
    case R.id.btnAllRemoveSelected: 
      for (BookmarkStore.Bookmark allBookmark : BookmarkStore.bookmarks)
      {
        if (allBookmark.page == 0)
        {
          PhotoCache.PhotoItem photo = PhotoCache.findItem(allBookmark.bookId);
          photo.selected = false;
          photo.selectedCount = 0;
          continue;
        }
        EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(allBookmark.page).entries.elementAt(allBookmark.bookId.intValue());
        entry.selectedCount = 0;
      }
      for (int k = 0; k < displayItems.size(); k++) {
        if (displayItems.get(k).checked) {
          displayItems.get(k).checked = false;
        }
      }
      BookmarkStore.bookmarks.clear();
      refreshAdapter();
      return;
    // The candidate count comes from the source size, all cached photos, or the open album, and
    // the walk starts in one-by-one mode.
    case R.id.btnAllSelect: 
      if (currentSource != 0) {
        candidateCount = BookmarkStore.sessions.elementAt(currentSource).count;
      } else if (selectedBucket < 0) {
        candidateCount = PhotoCache.items.size();
      } else {
        candidateCount = PhotoCache.countItemsInAlbum(selectedBucket);
      }
      batchMode = false;
      selectNextPhotos(0);
      return;
    case R.id.btnBack: 
      onBackPressed();
      return;
    case R.id.btnGoNextPage: 
      if (currentPage >= pageCount - 1) {
        return;
      }
      currentPage += 1;
      setGalleryPage(currentPage);
      break;
    case R.id.btnGoPrevPage: 
      if (currentPage <= 0) {
        return;
      }
      currentPage -= 1;
      setGalleryPage(currentPage);
      break;
    case R.id.btnNext: 
    {
      Dialog alert_confirm;
      if (BookmarkStore.bookmarks.size() == 0) {
        alert_confirm = new OkMessageDialog(this, "사진을 선택해 주십시오.");
      } else if ((fromQuestion) || (BookmarkStore.bookmarks.size() == maxSelect)) {
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> targets = new ArrayList<>();
        for (int i = 0; i < BookmarkStore.bookmarks.size(); i++)
        {
          BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
          if (bookmark.page != 0)
          {
            EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.
              elementAt(bookmark.bookId.intValue());
            File finfo = new File(StoragePaths.snsSharePaths[bookmark.page] + entry.label);
            // Network photos without a local file are downloaded first; the activity finishes when
            // the import task has downloaded them all.
            if (!FileUtils.exists(finfo))
            {
              urls.add(entry.description);
              targets.add(StoragePaths.snsSharePaths[bookmark.page] + entry.label);
            }
          }
        }
        if (urls.size() > 0)
        {
          KakaoFileImportTask task = new KakaoFileImportTask();
          task.sourceUrls = urls;
          task.targetPaths = targets;
          
          task.execute(new Void[0]);
          return;
        }
        // With every network photo already on disk, the activity returns at once and clears the
        // saved selection rows.
        setResult(RESULT_OK);
        finish();
        clearSelectionDb();
        return;
      }
      else
      {
        alert_confirm = new OkMessageDialog(this, maxSelect + "장을 선택해 주십시오.");
      }
      alert_confirm.show();
      return;
    }
    // Each network button opens its login screen when the source has no entries yet, otherwise it
    // shows that source right away.
    case R.id.btnSNSFacebook: 
      snsMenuOpen = false;
      
      if (BookmarkStore.sessions.elementAt(3).count == 0)
      {
        Intent facebookIntent = new Intent(this, FacebookLoginActivity.class);
        startActivityForResult(facebookIntent, requestFacebookLogin);
        overridePendingTransition(0, 0);
        
        return;
      }
      currentSource = sourceFacebook;
      
      titleText.setText("페이스북");
      imageLayout.setVisibility(View.VISIBLE);
      findViewById(R.id.txtSortType).setVisibility(View.GONE);
      subPhoneLayout.setVisibility(View.GONE);
      ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
      snsBottomLayout.setVisibility(View.GONE);
      visibleIndices.clear();
      for (int i = 0; i < BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
        visibleIndices.add(Integer.valueOf(i));
      }
      sortItems(0);
      return;
    case R.id.btnSNSGoogle: 
      snsMenuOpen = false;
      
      if (BookmarkStore.sessions.elementAt(2).count == 0)
      {
        Intent googleIntent = new Intent(this, GoogleSignInActivity.class);
        startActivityForResult(googleIntent, requestGoogleLogin);
        overridePendingTransition(0, 0);
        return;
      }
      currentSource = sourceGoogle;
      
      titleText.setText("구글드라이브");
      imageLayout.setVisibility(View.VISIBLE);
      findViewById(R.id.txtSortType).setVisibility(View.GONE);
      subPhoneLayout.setVisibility(View.GONE);
      ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
      snsBottomLayout.setVisibility(View.GONE);
      
      visibleIndices.clear();
      for (int i = 0; i < BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
        visibleIndices.add(Integer.valueOf(i));
      }
      sortItems(0);
      return;
    case R.id.btnSNSInstagram:
      snsMenuOpen = false;
      if (BookmarkStore.sessions.elementAt(4).count == 0)
      {
        Intent instagramIntent = new Intent(this, InstagramLoginActivity.class);
        startActivityForResult(instagramIntent, requestInstagramLogin);
        overridePendingTransition(0, 0);
        return;
      }
      currentSource = sourceInstagram;
      
      titleText.setText("인스타그램");
      imageLayout.setVisibility(View.VISIBLE);
      findViewById(R.id.txtSortType).setVisibility(View.GONE);
      subPhoneLayout.setVisibility(View.GONE);
      ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
      snsBottomLayout.setVisibility(View.GONE);
      visibleIndices.clear();
      for (int i = 0; i < BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
        visibleIndices.add(Integer.valueOf(i));
      }
      sortItems(0);
      return;
    case R.id.btnSNSKakao: 
      snsMenuOpen = false;
      if (BookmarkStore.sessions.elementAt(1).count == 0)
      {
        Intent intent = new Intent(this, NewKaKaoLoginActivity.class);
        startActivityForResult(intent, requestKakaoLogin);
        overridePendingTransition(0, 0);
        return;
      }
      currentSource = sourceKakao;
      
      titleText.setText("카카오스토리");
      
      ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
      imageLayout.setVisibility(View.VISIBLE);
      findViewById(R.id.txtSortType).setVisibility(View.GONE);
      subPhoneLayout.setVisibility(View.GONE);
      snsBottomLayout.setVisibility(View.GONE);
      
      visibleIndices.clear();
      for (int i = 0; i < BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
        visibleIndices.add(Integer.valueOf(i));
      }
      sortItems(0);
      return;
    // The title and phone button toggle the album and source menu; closing it returns to the
    // gallery or to the network source that was open.
    case R.id.btnSNSPhone: 
    case R.id.txtDetailTitle: 
      if (snsMenuOpen)
      {
        snsMenuOpen = false;
        if (currentSource == 0)
        {
          // Rebuilding the album list clicks the open album again, which restores the grid.
          populateGalleries();
          return;
        }
        int idx;
        if (currentSource == sourceKakao) {
          idx = R.id.btnSNSKakao;
        } else if (currentSource == sourceGoogle) {
          idx = R.id.btnSNSGoogle;
        } else if (currentSource == sourceFacebook) {
          idx = R.id.btnSNSFacebook;
        } else if (currentSource == sourceInstagram) {
          idx = R.id.btnSNSInstagram;
        } else {
          return;
        }
        // Re-running the source's own button rebuilds its grid.
        onClick(findViewById(idx));
        return;
      }
      // Opening the menu hides the grid and preview and shows the album list and source bar.
      TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
      
      txtDetailTitle.setText("모든 사진");
      
      subPhoneLayout.setVisibility(View.VISIBLE);
      ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
      
      imageLayout.setVisibility(View.GONE);
      previewToggle.setVisibility(View.GONE);
      previewLayout.setVisibility(View.GONE);
      snsBottomLayout.setVisibility(View.VISIBLE);
      snsMenuOpen = true;
      return;
    // When the flag is set, the preview stays visible, the flag is cleared and the pages are
    // rebuilt; otherwise the strip is shown and the flag is set.
    case R.id.btnUpDownPreview: 
      if (previewExpanded)
      {
        previewLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        previewToggle.setBackgroundResource(R.drawable.btn_down);
        previewExpanded = false;
        buildPages();
        break;
      }
      previewLayout.setVisibility(View.GONE);
      bottomLayout.setVisibility(View.VISIBLE);
      previewToggle.setBackgroundResource(R.drawable.btn_up);
      previewExpanded = true;
      refreshSelectedStrip();
      return;
    // The sort dialog lists sortOptions, whose index is passed to sortItems and kept for later
    // album changes.
    case R.id.txtSortType: 
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
      builder.setTitle("정렬방식선택");
      builder.setItems(sortOptions, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          sortType = which;
          sortItems(which);
        }
      });
      builder.create().show();
      return;
    }
    default:
      return;
    }
    refreshGallery();
  }
  
  /**
   * Leaving returns RESULT_CANCELED and clears the saved selection rows.
   */
  @Override
  public void onBackPressed()
  {
    setResult(RESULT_CANCELED);
    finish();
    overridePendingTransition(0, 0);
    
    clearSelectionDb();
  }
  
  /**
   * Returns the chosen photo as the SelFile extra, downloading any selected network photos that
   * are not on disk yet before finishing.
   */
  public final void finishWithSelection(PhotoInfo selectedFile)
  {
    ArrayList<String> urls = new ArrayList<>();
    ArrayList<String> targets = new ArrayList<>();
    for (int i = 0; i < BookmarkStore.bookmarks.size(); i++)
    {
      BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
      if (bookmark.page != 0)
      {
        EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.
          elementAt(bookmark.bookId.intValue());
        File finfo = new File(StoragePaths.snsSharePaths[bookmark.page] + entry.label);
        if (!FileUtils.exists(finfo))
        {
          urls.add(entry.description);
          targets.add(StoragePaths.snsSharePaths[bookmark.page] + entry.label);
        }
      }
    }
    // Missing downloads hand the result to KakaoFileImportTask, which finishes the activity only
    // when every file is written.
    if (urls.size() > 0)
    {
      KakaoFileImportTask task = new KakaoFileImportTask();
      task.sourceUrls = urls;
      task.targetPaths = targets;
      task.selectedFile = selectedFile;
      task.execute(new Void[0]);
    }
    else
    {
      Intent intent = new Intent();
      intent.putExtra("SelFile", selectedFile);
      setResult(RESULT_OK, intent);
      finish();
    }
  }
  
  /**
   * Deletes the saved selection rows of type 7 from both selection tables.
   */
  public void clearSelectionDb()
  {
    SQLiteOpenHelper helper = new PhotoSelectedDbAdapter.PhotoSelectedDbHelper(this);
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete("PHOTOSELECT_INFO", "type=" + 7, null);
    db.delete("PHOTOSELECT_ID_INFO", "product_type=" + 7, null);
    helper.close();
  }
  
  /**
   * Fetches the account's Instagram photos page by page, measures each image, and rebuilds the
   * Instagram session entries from the collected lists.
   */
  public class InstagramMediaLoadTask
    extends AsyncTask<URL, Integer, Long>
  {
    public boolean bLogin = true;
    public LoadingDialog mLogInProgDialog = null;
    
    /**
     * Raises the loading flag before the dialog so the scroll listener does not start a second
     * task.
     */
    @Override
    protected void onPreExecute()
    {
      instagramLoading = Boolean.TRUE;
      try
      {
        mLogInProgDialog = new LoadingDialog(CydaVoSelectImageActivity.this);
        mLogInProgDialog.show();
      }
      catch (Exception e) {}
    }
    
    @Override
    protected void onCancelled() {}
    
    @Override
    protected Long doInBackground(URL... params)
    {
      try
      {
        ArrayList<RequestParam> requestPostData = new ArrayList<>();
        GraphApiClient mGraphCaller = new GraphApiClient(instagramSession);
        
        requestPostData.add(new RequestParam("fields", "account_type,id,media_count,username"));
        
        // The first request reads media_count, kept in max_id, which caps how many photos the loop
        // collects.
        String resp = mGraphCaller.request("GET", "/me", requestPostData);
        
        int max_id = 0;
        if (!resp.equals(""))
        {
          JSONObject jsonObject2 = (JSONObject)new JSONTokener(resp).nextValue();
          if (jsonObject2.has("id")) {
            jsonObject2.getString("id");
          }
          if (jsonObject2.has("media_count")) {
            max_id = jsonObject2.getInt("media_count");
          }
        }
        requestPostData.clear();
        requestPostData.add(new RequestParam("limit", String.valueOf(100)));
        requestPostData.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
        
        String rst = new GraphApiClient(instagramSession).request("GET", "/me/media", requestPostData)
          .replace("\n", "").replace("\r", "");
        boolean bMore = false;
        // The loop ends when the limit or media_count is reached or there is no next page.
        do
        {
          if (!rst.equals(""))
          {
            rst = rst.replace("\n", "").replace("\r", "");
            JSONArray jMedias = null;
            JSONObject jsonObject = null;
            try
            {
              jsonObject = (JSONObject)new JSONTokener(rst).nextValue();
            }
            catch (Exception ee) {}
            JSONObject paging = null;
            if (jsonObject != null) {
              paging = jsonObject.getJSONObject("paging");
            }
            // The next page is fetched before this page's data array is read, so rst holds the
            // following page on the next pass.
            if ((paging != null) && (paging.has("next")))
            {
              bMore = true;
              String next = paging.getString("next");
              rst = AppUtils.getEucKrPage(CydaVoSelectImageActivity.this, next);
            }
            else
            {
              bMore = false;
            }
            int len = 0;
            if (jsonObject != null)
            {
              jMedias = jsonObject.getJSONArray("data");
              len = jMedias.length();
            }
            // Known ids are skipped, and a media URL seen before stops the scan of the current
            // page.
            if ((instagramUrls.size() < instagramLimit) && (jMedias != null)) {
              for (int xx = 0; (xx < len) && (instagramUrls.size() < instagramLimit); xx++)
              {
                String media_id = jMedias.getJSONObject(xx).getString("id");
                // An already-known id means the item was loaded by an earlier request, so that
                // item is skipped.
                if (instagramIds.contains(media_id)) {
                  continue;
                }
                JSONObject meta = jMedias.getJSONObject(xx);
                if (meta.getString("media_type").equals("IMAGE")) {
                  String media_url = meta.getString("media_url");
                  if (instagramUrls.contains(media_url)) {
                    break;
                  }
                  instagramUrls.add(media_url);
                  
                  // Each image is downloaded and decoded only to record its width and height.
                  Bitmap bmp = BitmapFactory.decodeStream(new URL(media_url).openConnection().getInputStream());
                  
                  int width = bmp.getWidth();
                  instagramWidths.add(Integer.valueOf(width));
                  int height = bmp.getHeight();
                  instagramHeights.add(Integer.valueOf(height));
                  
                  instagramThumbUrls.add(media_url);
                  
                  String createTime = meta.getString("timestamp");
                  // Timestamps are reformatted to the dotted year.month.day form used for gallery
                  // dates.
                  Date formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(createTime);
                  String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(formatter);
                  instagramDates.add(formattedDate);
                  
                  media_id = meta.getString("id");
                  instagramIds.add(media_id);
                }
                else if (meta.getString("media_type").equals("CAROUSEL_ALBUM"))
                {
                  // Album posts add each child image under the post's date, with ids built by
                  // appending an underscore and the child index.
                  String createTime = meta.getString("timestamp");
                  Date formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(createTime);
                  String mDefDate = new SimpleDateFormat("yyyy.MM.dd").format(formatter);
                  
                  String curr_id = meta.getString("id");
                  if (meta.has("children"))
                  {
                    JSONArray c_medias = meta.getJSONObject("children").getJSONArray("data");
                    for (int yy = 0; (yy < c_medias.length()) && (instagramUrls.size() < instagramLimit); yy++)
                    {
                      JSONObject c_meta = c_medias.getJSONObject(yy);
                      c_meta.getString("id");
                      if (c_meta.getString("media_type").equals("IMAGE"))
                      {
                        String media_url = c_meta.getString("media_url");
                        if (instagramUrls.contains(media_url)) {
                          break;
                        }
                        instagramUrls.add(media_url);
                        
                        Bitmap bmp = BitmapFactory.decodeStream(new URL(media_url).openConnection().getInputStream());
                        
                        int width = bmp.getWidth();
                        instagramWidths.add(Integer.valueOf(width));
                        int height = bmp.getHeight();
                        instagramHeights.add(Integer.valueOf(height));
                        
                        instagramThumbUrls.add(media_url);
                        
                        instagramDates.add(mDefDate);
                        
                        curr_id = curr_id + "_" + yy;
                        instagramIds.add(curr_id);
                      }
                    }
                  }
                }
              }
            }
          }
        } while ((instagramUrls.size() < instagramLimit) && 
          (instagramUrls.size() < max_id) && (bMore));
      }
      catch (Exception e)
      {
        // Any failure, including a login problem, marks the result as failed; onPostExecute then
        // ends the activity.
        bLogin = false;
        e.printStackTrace();
      }
      return Long.valueOf(0L);
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {}
    
    /**
     * On success the Instagram session entries are replaced by the collected lists and the grid is
     * rebuilt.
     */
    @Override
    protected void onPostExecute(Long result)
    {
      try
      {
        if (mLogInProgDialog != null) {
          mLogInProgDialog.dismiss();
        }
        if (!bLogin)
        {
          Toast.makeText(CydaVoSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", 
            Toast.LENGTH_SHORT).show();
          finish();
        }
        else if (instagramUrls == null)
        {
          Log.d("Instagram", "No Photos Available");
        }
        else
        {
          BookmarkStore.sessions.elementAt(4).entries.clear();
          BookmarkStore.sessions.elementAt(4).count = instagramUrls.size();
          for (int i = 0; i < instagramUrls.size(); i++)
          {
            Log.d("Instagram", "URL:" + instagramUrls.get(i));
            EntryList.ListEntry entry = new EntryList.ListEntry();
            // entryId is the list position, matching the way bookmarks look network entries up
            // with bookId as an index.
            entry.entryId = i;
            entry.path = instagramIds.get(i);
            entry.description = instagramUrls.get(i);
            entry.thumbUrl = instagramThumbUrls.get(i);
            entry.tag = instagramThumbUrls.get(i);
            // The label drops the first 7 characters of the URL before any query and turns slashes
            // into underscores; for example abcdefg/a/b.jpg gives _a_b.jpg.
            entry.label = entry.description.split("\\?")[0].substring(7).replace("/", "_");
            String[] parts = entry.description.split("\\?");
            // The file type is the text after the last dot of the URL path, so b.jpg gives jpg.
            entry.imageUrl = parts[0].substring(parts[0].lastIndexOf(".") + 1);
            entry.width = instagramWidths.get(i).intValue();
            entry.height = instagramHeights.get(i).intValue();
            entry.url = instagramDates.get(i);
            BookmarkStore.sessions.elementAt(sourceInstagram).entries.add(entry);
          }
          visibleIndices.clear();
          for (int i = 0; i < BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
            visibleIndices.add(Integer.valueOf(i));
          }
          sortItems(0);
          instagramLoading = Boolean.FALSE;
        }
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Adds the photos of pendingGroup to the selection in the background, stopping at the first
   * low-resolution photo to ask the user; each dismissal starts a new task that continues with the
   * remaining photos.
   */
  public class AutoSelectTask
    extends AsyncTask<Void, Void, Void>
  {
    public PhotoCheckDialog confirmDialog;
    
    public AutoSelectTask() {}
    
    @Override
    protected void onPreExecute()
    {
      findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
      confirmDialog = new PhotoCheckDialog(CydaVoSelectImageActivity.this);
      confirmDialog.local = false;
      confirmDialog.cacheEntry = null;
      // A confirmed dialog adds the held photo with flagged set; the checkbox decides batch mode;
      // the held photo is then counted as done and a fresh task continues.
      confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          PhotoCheckDialog confirmDialog2 = (PhotoCheckDialog)dialog;
          if (confirmDialog2.confirmed)
          {
            PhotoCache.PhotoItem photo = confirmDialog2.cacheEntry;
            photo.selected = true;
            photo.selectedCount += 1;
            
            BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
            bookmark.page = currentSource;
            bookmark.bookId = Long.valueOf(photo.id);
            bookmark.flagged = true;
            bookmark.positionX = BookmarkStore.bookmarks.size();
            BookmarkStore.bookmarks.add(bookmark);
            if (confirmDialog2.checked) {
              batchMode = true;
            } else {
              batchMode = false;
            }
          }
          pendingCount -= 1;
          new AutoSelectTask().execute(new Void[0]);
        }
      });
    }
    
    /**
     * Returns early when the selection is full, and otherwise processes children until
     * pendingCount reaches 0 or a dialog is needed.
     */
    @Override
    protected Void doInBackground(Void... params)
    {
      if (BookmarkStore.bookmarks.size() == maxSelect) {
        return null;
      }
      while (pendingCount > 0)
      {
        ArrayList<Integer> children = pendingGroup.children;
        // With 5 children, pendingCount 5 picks children[0] and pendingCount 3 picks children[2].
        int idx = children.get(children.size() - pendingCount).intValue();
        int photoNo = photoAdapter.getData().get(idx).data.intValue();
        BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
        bookmark.page = currentSource;
        EntryList.ListEntry currentEntry;
        PhotoCache.PhotoItem currentPhotoItem;
        if (currentSource == 0)
        {
          currentPhotoItem = PhotoCache.items.elementAt(photoNo);
          bookmark.bookId = Long.valueOf(currentPhotoItem.id);
          currentEntry = null;
        }
        else
        {
          currentEntry = BookmarkStore.sessions.elementAt(currentSource).entries.elementAt(photoNo);
          bookmark.bookId = Long.valueOf(currentEntry.entryId);
          currentPhotoItem = null;
        }
        // Photos already selected are counted as done without changes.
        if (BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark) < 0)
        {
          if ((currentPhotoItem.width == 0) || (currentPhotoItem.height == 0))
          {
            currentPhotoItem.loadDimensions();
            currentPhotoItem.title = PageRenderer.readExifDate(currentPhotoItem.path);
          }
          int pWidth = currentPhotoItem.width;
          int pHeight = currentPhotoItem.height;
          
          // EXIF rotation of 90 or 270 swaps a landscape-stored size to the shown orientation.
          int rot = AppUtils.getExifRotation(currentPhotoItem.path);
          if ((90 == rot) || (270 == rot)) {
            if (currentPhotoItem.width > currentPhotoItem.height)
            {
              pHeight = currentPhotoItem.width;
              pWidth = currentPhotoItem.height;
            }
          }
          long fileSize;
          String fileType;
          String currentImagePath;
          int source = bookmark.page;
          if (source == 0)
          {
            fileType = currentPhotoItem.extension;
            currentImagePath = currentPhotoItem.path;
            fileSize = currentPhotoItem.size;
          }
          else
          {
            pWidth = currentEntry.width;
            pHeight = currentEntry.height;
            fileType = currentEntry.imageUrl;
            String sharePath = StoragePaths.snsSharePaths[source];
            currentImagePath = currentEntry.description;
            fileSize = 31457280L;
          }
          if ((pWidth < 0) || (pHeight < 0)) {
            fileType = "UNKNOWN";
          }
          // Batch mode adds every supported photo within the pixel and byte limits, flagging the
          // ones below the minimums, and skips the others.
          if (batchMode)
          {
            if (((!fileType.toLowerCase().equals("jpg")) && (!fileType.toLowerCase().equals("jpeg")) && 
              (!fileType.toLowerCase().equals("png")) && (!fileType.toLowerCase().equals("heic")) && 
              (!fileType.toLowerCase().equals("heif"))) || (pWidth > 13000) || (pHeight > 13000) || (fileSize > 31457280L)) {
              pendingCount -= 1;
            } else {
              if (bookmark.page == 0)
              {
                currentPhotoItem.selected = true;
                currentPhotoItem.selectedCount += 1;
              }
              else
              {
                currentEntry.selectedCount += 1;
              }
              if ((pWidth < minWidth) || (pHeight < minHeight)) {
                bookmark.flagged = true;
              }
              bookmark.positionX = BookmarkStore.bookmarks.size();
              BookmarkStore.bookmarks.add(bookmark);
              
              pendingCount -= 1;
              if (BookmarkStore.bookmarks.size() == maxSelect) {
                return null;
              }
            }
            continue;
          }
          if (((fileType.toLowerCase().equals("jpg")) || 
            (fileType.toLowerCase().equals("jpeg")) || 
            (fileType.toLowerCase().equals("png")) || 
            (fileType.toLowerCase().equals("heic")) || 
            (fileType.toLowerCase().equals("heif"))) && (pWidth <= 13000) && (pHeight <= 13000) && (fileSize <= 31457280L))
          {
            // A low-resolution photo is stored in the dialog and the loop stops without
            // decrementing pendingCount, so the dismiss listener accounts for it.
            if ((pWidth < minWidth) || (pHeight < minHeight))
            {
              confirmDialog.cacheEntry = currentPhotoItem;
              confirmDialog.photoWidth = pWidth;
              confirmDialog.photoHeight = pHeight;
              confirmDialog.photoPaths.add(currentImagePath);
              confirmDialog.photoTypes.add("LOW");
              return null;
            }
            if (bookmark.page == 0)
            {
              currentPhotoItem.selected = true;
              currentPhotoItem.selectedCount += 1;
            }
            else
            {
              currentEntry.selectedCount += 1;
            }
            if ((pWidth < minWidth) || (pHeight < minHeight)) {
              bookmark.flagged = true;
            }
            bookmark.positionX = BookmarkStore.bookmarks.size();
            BookmarkStore.bookmarks.add(bookmark);
            
            pendingCount -= 1;
            if (BookmarkStore.bookmarks.size() == maxSelect) {
              return null;
            }
            continue;
          }
        }
        // Unsupported or oversized photos in one-by-one mode are skipped without a dialog.
        pendingCount -= 1;
      }
      return null;
    }
    
    /**
     * Shows the dialog when a photo is held; once the group is finished or the selection is full,
     * refreshes the header and views.
     */
    @Override
    protected void onPostExecute(Void result)
    {
      if (findViewById(R.id.layoutLoading) != null) {
        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
      }
      loadingHandler.removeMessages(0);
      if (confirmDialog.cacheEntry != null) {
        confirmDialog.show();
      }
      if ((pendingCount == 0) || (BookmarkStore.bookmarks.size() == maxSelect))
      {
        batchMode = false;
        // The header is found through the first child's headerIndex, since all children share it.
        updateGroupChecked(displayItems.get(pendingGroup.children.get(0).intValue()).headerIndex);
        refreshAdapter();
        refreshSelectedStrip();
      }
    }
  }
  
  /**
   * Downloads one network photo to its local copy path unless the file already exists, then
   * refreshes the card preview.
   */
  public class FileCopyTask
    extends AsyncTask<Void, Void, Void>
  {
  	public final CydaVoSelectImageActivity activity = CydaVoSelectImageActivity.this;
    public String targetPath;
    public String sourceUrl;
    
    public FileCopyTask(String fromUrl, String toPath)
    {
      sourceUrl = fromUrl;
      targetPath = toPath;
    }
    
    @Override
    protected void onPreExecute()
    {
      if (findViewById(R.id.applyLayout) != null) {
        findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
      }
    }
    
    @Override
    protected Void doInBackground(Void... params)
    {
      if (!new File(targetPath).exists()) {
        AppUtils.downloadToFile(sourceUrl, targetPath);
      }
      return null;
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      
      refreshGallery();
      if (findViewById(R.id.applyLayout) != null) {
        findViewById(R.id.applyLayout).setVisibility(View.GONE);
      }
      runOnUiThread(new SelectImageRefreshRunnable(this));
    }
  }
  
  /**
   * Downloads the selected network photos that are missing on disk and, only if all succeed,
   * returns the selection and finishes.
   */
  public class KakaoFileImportTask
    extends AsyncTask<Void, Void, Void>
  {
    public PhotoInfo selectedFile;
    public int successCount;
    public ArrayList<String> targetPaths = new ArrayList<>();
    public ArrayList<String> sourceUrls = new ArrayList<>();
    public ArrayList<BookmarkStore.Bookmark> savedBookmarks = new ArrayList<>();
    
    public KakaoFileImportTask() {}
    
    /**
     * The selection is copied before the downloads start and restored from the copy on success.
     */
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      for (BookmarkStore.Bookmark bookmark : BookmarkStore.bookmarks) {
        savedBookmarks.add(bookmark);
      }
      successCount = 0;
      if (findViewById(R.id.layoutLoading) != null) {
        findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
      }
    }
    
    @Override
    protected Void doInBackground(Void... params)
    {
      for (int i = 0; i < targetPaths.size(); i++)
      {
        String sUrl = sourceUrls.get(i);
        String targetFile = targetPaths.get(i);
        try
        {
          URL url = new URL(sUrl);
          File mfTT = new File(targetFile);
          
          long startTime = System.currentTimeMillis();
          
          InputStream is = url.openConnection().getInputStream();
          BufferedInputStream bis = new BufferedInputStream(is);
          Preconditions.checkBufferCapacity(50, "Buffer capacity");
          // The response is read one byte at a time into a buffer that starts at 50 bytes and
          // doubles when full, 50, 100, 200 and so on.
          byte[] buf = new byte[50];
          int length = 0;
          
          while (true)
          {
            int current = bis.read();
            if (current == -1) {
              break;
            }
            byte b = (byte)current;
            int newLen = length + 1;
            if (newLen > buf.length) {
              byte[] newbuf = new byte[Math.max(buf.length << 1, newLen)];
              System.arraycopy(buf, 0, newbuf, 0, length);
              buf = newbuf;
            }
            buf[length] = b;
            length = newLen;
          }
          // The bytes are trimmed to their real length before being written to the target file.
          FileOutputStream fos = new FileOutputStream(mfTT);
          byte[] imageData2 = new byte[length];
          if (length > 0) {
            System.arraycopy(buf, 0, imageData2, 0, length);
          }
          fos.write(imageData2);
          fos.close();
          
          // Only downloads that finish without an IOException count toward successCount.
          successCount += 1;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      return null;
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      if (findViewById(R.id.layoutLoading) != null) {
        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
      }
      loadingHandler.removeMessages(0);
      // A count mismatch means a photo's file is missing: the picker stays with the failure
      // message, and no result is returned without it.
      if (successCount != targetPaths.size())
      {
        Log.e("TEST", "Kakao file importing error.");
        Toast.makeText(CydaVoSelectImageActivity.this, "SNS 파일다운 오유.", Toast.LENGTH_SHORT).show();
        return;
      }
      
      BookmarkStore.bookmarks.clear();
      for (BookmarkStore.Bookmark bookmark : savedBookmarks) {
        BookmarkStore.bookmarks.add(bookmark);
      }
      Intent data = new Intent();
      data.putExtra("SelFile", selectedFile);
      setResult(RESULT_OK, data);
      finish();
      clearSelectionDb();
    }
  }
  
  /**
   * Supplies the card preview with one rendered page per card, pairing each card's layout with the
   * photo that fills it.
   */
  public class PhotoGridAdapter extends BaseAdapter {
    public Context context;
    public PackInfo config;
    public ArrayList<CydaVoLayout> firstPageList = new ArrayList<>();
    public ArrayList<CydaVoLayout> pageList = new ArrayList<>();
    public int padding = 0;
    public ReaderSettings theme;
    
    public PhotoGridAdapter(Context context, PackInfo config, ArrayList<CydaVoLayout> firstPageList, ArrayList<CydaVoLayout> pageList, ReaderSettings theme)
    {
      this.context = context;
      this.config = config;
      this.firstPageList = firstPageList;
      this.pageList = pageList;
      this.theme = theme;
      padding = AppUtils.dipToPx(context, 35.0F);
    }
    
    @Override
    public int getCount()
    {
      // The count comes from the activity's pageCount, not from the layout lists.
      return pageCount;
    }
    
    /**
     * Cover layouts come from firstPageList or firstPageItems; cards come from even entries of
     * pageList, for example position 3 without covers uses pageList[6].
     */
    @Override
    public Object getItem(int position)
    {
      Object object;
      if (position == 0) {
        if (!config.cover.tag.equals("")) {
          object = this.firstPageList.get(0);
        } else {
          object = this.pageList.get(0);
        }
      } else if (position == 1) {
        if (!config.thumbnail.tag.equals("")) {
          object = firstPageItems.get(1);
        } else if (!config.cover.tag.equals("")) {
          object = this.pageList.get(0);
        } else {
          object = this.pageList.get(2);
        }
      } else if (!config.thumbnail.tag.equals("")) {
        object = this.pageList.get(2 * (position - 2));
      } else if (!config.cover.tag.equals("")) {
        object = this.pageList.get(2 * (position - 1));
      } else {
        object = this.pageList.get(2 * position);
      }
      return object;
    }
    
    @Override
    public long getItemId(int position)
    {
      return position;
    }
    
    /**
     * Renders the card's layout with its photo and theme encoding, adds a border, and pads it 35
     * dp on each side.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ImageView view = new ImageView(context);
      CydaVoLayout pageData = (CydaVoLayout)getItem(position);
      ArrayList<Bitmap> imageList = new ArrayList<>();
      imageList.clear();
      PhotoInfo photoInfo = null;
      try
      {
        // The photo index shifts with the cover setup; an index past the current selection throws,
        // is ignored, and leaves photoInfo null.
        if (position == 0)
        {
          SkinItem cover = config.cover;
          if (cover.enabled) {
            photoInfo = photoInfos.get(0);
          } else if (cover.tag.equals("")) {
            photoInfo = photoInfos.get(0);
          }
        }
        else if (position == 1)
        {
          if (config.thumbnail.tag.equals(""))
          {
            SkinItem cover = config.cover;
            if (cover.enabled) {
              photoInfo = photoInfos.get(1);
            } else if (!cover.tag.equals("")) {
              photoInfo = photoInfos.get(0);
            } else {
              photoInfo = photoInfos.get(1);
            }
          }
        }
        else if (!config.thumbnail.tag.equals("")) {
          if (config.cover.enabled) {
            photoInfo = photoInfos.get(position - 1);
          } else {
            photoInfo = photoInfos.get(position - 2);
          }
        } else {
          SkinItem cover = config.cover;
          if (cover.enabled) {
            photoInfo = photoInfos.get(position);
          } else if (!cover.tag.equals("")) {
            photoInfo = photoInfos.get(position - 1);
          } else {
            photoInfo = photoInfos.get(position);
          }
        }
      }
      catch (Exception e) {}
      // A null or recycled bitmap leaves the view empty.
      Bitmap bm2 = PageRenderer.addBorder(PageRenderer.renderLayout(context, pageData, photoInfo, theme.encoding));
      if ((bm2 != null) && (!bm2.isRecycled())) {
        view.setImageBitmap(bm2);
      }
      view.setAdjustViewBounds(true);
      view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
      view.setPadding(padding, 5, padding, 5);
      
      return view;
    }
  }
}
