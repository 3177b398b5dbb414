/*
 * Lets the user pick photos for a photo book, from device photos or from the Kakao, Google,
 * Facebook and Instagram sessions in BookmarkStore, and places each pick in the first free image
 * frame of the book's spreads. Picks are kept in BookmarkStore.bookmarks, and the inherited
 * selectionGrid marks which frame of each spread is filled. minSizes holds each frame's minimum
 * pixel size, which the selection paths compare photos against before they warn through
 * PhotoCheckDialog. rebuildSections and refreshPhotoGrid redraw the photo grid, and each change
 * then refreshes either the spread preview gallery or the bottom strip of picks. Startup polls
 * through two handlers until photo loading and layout are done, and goToEditScreen turns the slot
 * grid into per-spread image lists for the editing screen.
 */
package fenralix.app.newphotobook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.CartAndText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cart.PhotoSelectedDbAdapter;
import app.printsquare.GraphApiClient;
import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList.ListEntry;
import app.model.PlacedImage;
import app.network.MiscUtils;
import app.cydavan.download.AntiAliasPaint;
import app.cydavo.ListUtil;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import decoration.DividerDecoration;
import drag.ItemDragListener;
import files.FileUtils;
import book.ParcelAndListHelper;
import items.ImageSize;
import items.ListItem;
import help.PhotoBookData;
import help.SelectImageDismissListener;
import http.RequestParam;
import bundle.BundleUtils;
import app.text.CountTextFormatter;
import common.LayoutInfo;
import util.PathUtil;
import adapter.FaceCheckConfig;
import util.ContentValuesHelper;
import app.text.TextFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoCache.PhotoItem;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.utils.OneFlingGallery;

/**
 * Uses selectionGrid, loadingHandler, imageLoader, displayOptions, faceOptions and loadNewPhotos
 * from PhotoGalleryActivity, and handles its own buttons through onClick.
 */
public class PhotoBookSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {

    public String productName;
    /**
     * Static, so the caller must set it before this activity starts: onCreate reads maxPages,
     * coverPageCount and pagesPerSpread from it without a null check, and goToEditScreen refills
     * its pageItemGroups.
     */
    public static PhotoBookData productInfo;

    public TextView titleText;
    public LinearLayout galleryListLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;
    public RelativeLayout imageLayout;
    public RelativeLayout previewLayout;
    public RelativeLayout previewToggle;
    public RecyclerView photoRecycler;
    /**
     * Built once over the sectionItems list itself, so clearing and refilling that list and then
     * calling refreshPhotoGrid is enough to update the grid.
     */
    public BaseHeaderAdapter<ListItem<Integer>> photoAdapter;
    /**
     * Number of photos that autoSelectPhotos walks through; only the select-all button sets it,
     * from the current source's total.
     */
    public int photoCount;
    /**
     * Album id picked in the album list, or -1 for all device photos; buildGalleryList uses it to
     * click the same row again after a rebuild.
     */
    public int galleryId;
    /**
     * Set only when a non-negative album id is picked and found in PhotoCache.
     */
    public PhotoCache.PhotoAlbum selectedAlbum;
    public OneFlingGallery previewGallery;
    public PagePreviewAdapter previewAdapter;
    public TextView leftPageTitle;
    public TextView rightPageTitle;
    public RelativeLayout subPhoneLayout;

    /**
     * Session indexes into BookmarkStore.sessions for each source, while sourceType 0 means device
     * photos. sourceLocal holds 1, the session the Kakao button checks, so Kakao photos are shown
     * and picked under it.
     */
    public int sourceLocal = 1;
    public int sourceGoogle = 2;
    public int sourceFacebook = 3;
    public int sourceInstagram = 4;
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    public int requestImageZoom = 10;
    public int requestKakaoLogin = 21;
    public int requestGoogleLogin = 22;
    public int requestFacebookLogin = 23;
    public int requestInstagramLogin = 24;
    /**
     * Source currently shown in the grid: 0 for device photos, otherwise one of the session
     * indexes above. It also becomes Bookmark.page of every new pick.
     */
    public int sourceType = 0;
    public LayoutInfo layoutInfo;
    /**
     * One entry per spread with index 0 the cover; it must hold at least pageTotal entries before
     * onCreate runs, since onCreate reads each spread's image frames.
     */
    public static Vector<PhotoBookPage> pageSpreads;
    /**
     * Flat grid data shared with photoAdapter: items of type 1 are date headers, items of type 2
     * hold an index into PhotoCache.items or into the current session's entries.
     */
    public List<ListItem<Integer>> sectionItems = new ArrayList<ListItem<Integer>>();
    /**
     * Index into sortNames and the sortBy value of rebuildSections: 0 sorts newest first by date
     * taken, 1 oldest first.
     */
    public int sortOrder = 0;
    public String[] sortNames = new String[]{ "생성일 최신순", "생성일 오래된순"};
    /**
     * Indexes of the photos shown, into PhotoCache.items for device photos or into the current
     * session's entries; rebuildSections sorts it in place for device photos.
     */
    public ArrayList<Integer> visibleIndexes = new ArrayList<>();
    /**
     * Chooses what sits under the grid: true shows the spread preview, false shows the strip of
     * picks.
     */
    public boolean previewVisible = true;
    /**
     * Same shape as selectionGrid: for spread i and frame j it holds the smallest photo width and
     * height that the frame takes without a low-resolution warning.
     */
    public ArrayList<ArrayList<ImageSize>> minSizes = new ArrayList<ArrayList<ImageSize>>();

    /**
     * Only builds the three handlers; views are inflated later in onCreate, which is what starts
     * the chain through applyWaitHandler.
     */
    public PhotoBookSelectImageActivity() {
        // Second startup stage. Until imageLayout has been laid out with a width above zero it
        // re-posts itself; after that it runs the first load once.
        galleryLoadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // 화면 배치가 끝날 때까지 대기
                if (imageLayout.getWidth() <= 0) {
                    PhotoBookSelectImageActivity.this.galleryLoadHandler.sendEmptyMessageDelayed(0, 50L);
                } else {
                    // The order matters: buildGalleryList clicks the all-photos row, which needs
                    // the photos loadNewPhotos brought in, and onGalleryReady then resets the grid
                    // to every device photo sorted by sortOrder.
                    loadNewPhotos();
                    buildGalleryList();
                    loadingHandler.removeMessages(0);
                    loadingLayout.setVisibility(View.GONE);
                    onGalleryReady();
                }
                return true;
            }
        });
        // First startup stage: polls every 50 ms until the inherited loadedCount equals lastCount,
        // then starts galleryLoadHandler.
        applyWaitHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // 사진 목록 불러오기가 끝날 때까지 대기
                if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
                    PhotoBookSelectImageActivity.this.applyWaitHandler.sendEmptyMessageDelayed(0, 50L);
                } else {
                    PhotoBookSelectImageActivity.this.galleryLoadHandler.sendEmptyMessage(0);
                }
                return true;
            }
        });
        // Animates the copy indicator while DownloadPhotoTask runs: every 100 ms it shows the next
        // of twelve images and posts itself again, until the task removes message 0 or the image
        // view is gone.
        copyingHandler = new Handler() {
            public int frame = 0;

            @Override
            public void handleMessage(Message message) {
                if (findViewById(R.id.imgApplying) == null) {
                    return;
                }
                // frame is raised before drawing, so the first image shown is copying_02; after
                // frame 11 the count reaches 12 and wraps to 0, which shows copying_01.
                if (++frame == 12) {
                    frame = 0;
                }
                ImageView view = findViewById(R.id.imgApplying);
                switch (frame) {
                    case 0:
                        view.setImageResource(R.drawable.copying_01);
                        break;
                    case 1:
                        view.setImageResource(R.drawable.copying_02);
                        break;
                    case 2:
                        view.setImageResource(R.drawable.copying_03);
                        break;
                    case 3:
                        view.setImageResource(R.drawable.copying_04);
                        break;
                    case 4:
                        view.setImageResource(R.drawable.copying_05);
                        break;
                    case 5:
                        view.setImageResource(R.drawable.copying_06);
                        break;
                    case 6:
                        view.setImageResource(R.drawable.copying_07);
                        break;
                    case 7:
                        view.setImageResource(R.drawable.copying_08);
                        break;
                    case 8:
                        view.setImageResource(R.drawable.copying_09);
                        break;
                    case 9:
                        view.setImageResource(R.drawable.copying_10);
                        break;
                    case 10:
                        view.setImageResource(R.drawable.copying_11);
                        break;
                    case 11:
                        view.setImageResource(R.drawable.copying_12);
                        break;
                    default:
                        break;
                }
                // Re-posting on every pass keeps the animation running; only removeMessages(0)
                // stops it.
                PhotoBookSelectImageActivity.this.copyingHandler.sendEmptyMessageDelayed(0, 100L);
            }
        };
    }

    /**
     * Reads the product, builds the empty slot grid and minimum frame sizes for every spread,
     * wires views and buttons, starts the startup handlers and offers to restore a saved
     * selection.
     */
    @SuppressLint("MissingInflatedId") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout must be set before any findViewById below.
        setContentView(R.layout.layout_gallery);

        Intent intent = getIntent();
        if (getIntent() != null) {
            productName = intent.getStringExtra("Product_Name");
            layoutInfo = (LayoutInfo) getIntent().getSerializableExtra("Layout");
        }

        // Two pages per spread plus two extra spreads: with maxPages 20 this gives 12, where
        // showPreviewPage treats index 0 as the cover, 1 as the prologue and 11 as the epilogue.
        pageTotal = productInfo.maxPages / 2 + 2;
        // The selection limit checked before every pick and reported in the strip's count text.
        maxSelectCount = productInfo.coverPageCount;

        // Adds selectionGrid and minSizes rows in step, one per spread with one entry per image
        // frame, so both are indexed by the same spread and frame numbers.
        for (int i = 0; i < pageTotal; i++) {
            ArrayList<Boolean> spread = new ArrayList<Boolean>();
            ArrayList<ImageSize> spreadSz = new ArrayList<ImageSize>();
            PhotoBookPage pageSpread = pageSpreads.get(i);
            for (int j = 0; j < pageSpread.imageFrames.size(); j++) {
                spread.add(false);
                // Cover spreads (layoutType 1) pass the product's size label as productCode; all
                // other spreads pass the 10x10 label.
                String productCode = "10x10";
                if (pageSpread.layoutType == 1) {
                    productCode = PageRenderer.getSizeLabel4(productInfo.pagesPerSpread);
                }

                // Passes a base of 150, half the spread width (one page), the page height, the
                // frame's width or height and the size labels; the results are the minimum width
                // and height that the selection checks compare photos against.
                int minWid = PageRenderer.computeScaledWidth(150, pageSpread.getPageWidth()/2f, pageSpread.getPageHeight(), productCode, pageSpread.imageFrames.get(j).width, PageRenderer.getSizeLabel4(productInfo.pagesPerSpread));
                int minHet = PageRenderer.computeScaledHeight(150, pageSpread.getPageWidth()/2f, pageSpread.getPageHeight(), productCode, pageSpread.imageFrames.get(j).height, PageRenderer.getSizeLabel4(productInfo.pagesPerSpread));
                ImageSize sz = new ImageSize();
                sz.width = minWid;
                sz.height = minHet;
                spreadSz.add(sz);
            }
            selectionGrid.add(spread);
            minSizes.add(spreadSz);
        }

        titleText = findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);

        leftPageTitle = findViewById(R.id.txtLeftPageTitle);
        rightPageTitle = findViewById(R.id.txtRightPageTitle);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);

        galleryListLayout = findViewById(R.id.layoutList);
        loadingLayout = findViewById(R.id.layoutLoading);
        RelativeLayout newLoadingLayout = findViewById(R.id.layoutNewLoading);
        snsBottomLayout = findViewById(R.id.layoutSNSBottom);
        bottomLayout = findViewById(R.id.layoutBottom);

        LinearLayout photoListLayout = findViewById(R.id.selPhotoList);
        ScrollView photoScrollView = findViewById(R.id.GalleryList);
        GridView photoGrid = findViewById(R.id.ImageGrid);
        subPhoneLayout = findViewById(R.id.layoutSubPhone);
        photoRecycler = findViewById(R.id.recyclerView);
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

        leftPageTitle = findViewById(R.id.txtLeftPageTitle);
        rightPageTitle = findViewById(R.id.txtRightPageTitle);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);

        // Titles the grid as all photos only when the photo cache already holds ids.
        if (PhotoCache.itemIds.size() > 0) {
            titleText.setText("모든 사진");
        }

        // Preview and its toggle stay hidden until rebuildSections shows one of preview or strip.
        previewLayout = findViewById(R.id.layoutPreview);
        previewLayout.setVisibility(View.GONE);
        previewToggle = findViewById(R.id.btnUpDownPreview);
        previewToggle.setVisibility(View.GONE);
        previewToggle.setOnClickListener(this);
        previewGallery = findViewById(R.id.gallery);
        previewGallery.setAlwaysDrawnWithCacheEnabled(true);
        // Keeps the page titles in step with the swiped spread and hides the previous button on
        // the first spread and the next button on the last.
        previewGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                previewGallery.clearDisappearingChildren();
                previewGallery.clearAnimation();
                showPreviewPage(position);
                findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
                findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);

                if (position == 0)
                    findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
                if (position == pageTotal - 1)
                    findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Creates both adapters early over empty data, so later refreshes only notify them.
        refreshPhotoGrid();
        refreshPreviewGallery();

        // Shows the loading overlay over the image area and starts the startup chain 50 ms later;
        // select-all stays hidden.
        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        applyWaitHandler.sendEmptyMessageDelayed(0, 50);

        // Reads the selection saved under type 1, the same key onTrimMemory saves with and
        // clearSavedSelections deletes.
        PhotoSelectedDbAdapter dbAdapter = new PhotoSelectedDbAdapter(this);
        dbAdapter.open();
        ArrayList<Bookmark> selectedInfo = dbAdapter.getSelection(1);
        dbAdapter.helper.close();

        // 이전에 저장된 데이터 확인창
        if (selectedInfo.size() > 0) {
            Dialog selectDlg = new LabeledConfirmDialog(PhotoBookSelectImageActivity.this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n" +
                    "이전에 선택했었던 사진을 다시 선택할까요?\n" +
                    "단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
            // The saved bookmarks go to the dismiss listener, which acts on the dialog's answer.
            selectDlg.setOnDismissListener(new SelectImageDismissListener(PhotoBookSelectImageActivity.this, selectedInfo));
            selectDlg.show();
        }
    }

    /**
     * Draws one thumbnail per spread for the preview gallery: the spread's picks are cropped into
     * its frames over the layout's background thumbnail, and a cover or page frame image is laid
     * on top at a quarter of full size.
     */
    public class PagePreviewAdapter extends BaseAdapter {
        public int padding = 0;
        public Context context;
        public PhotoBookData product;

        public PagePreviewAdapter(Context c, PhotoBookData prod) {
            context = c;
            product = prod;
            // 35 dp side padding, applied to every thumbnail view in getView.
            padding = AppUtils.dipToPx(c, 35.0f);
        }

        @Override
        public int getCount() {
            // One item per spread, the same pageTotal that onCreate derived from maxPages.
            return pageTotal;
        }

        @Override
        public Object getItem(int position) {
            return pageSpreads.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new view on every call; convertView is not reused, so each call redraws the whole
            // spread from files.
            ImageView imageView = new ImageView(context);

            final String prodCode = PageRenderer.getCardSpecName(product.pagesPerSpread);

            // The cover spread gets a view that draws the QR image near its bottom; qrSize and
            // margins are in units of one percent of the shorter side, which onLayout turns into
            // pixels.
            if (position == 0) {
                QrCodeImageView qrImage = new QrCodeImageView(context, prodCode);
                imageView = qrImage;
                qrImage.qrSize = 5.0f;
                imageView.requestLayout();
                qrImage.marginBottom = 12.0f;
                imageView.requestLayout();
                qrImage.marginRight = 12.0f;
                imageView.requestLayout();
            }

            PhotoBookPage page = pageSpreads.get(position);
            ArrayList<PhotoInfo> squarePageThumbs = com.google.firebase.LayoutHelpers.newList();
            ArrayList<Bookmark> selectedPhotos = com.google.firebase.LayoutHelpers.newList();

            // For each frame i, takes the first bookmark placed at this spread and frame, or null,
            // so selectedPhotos lines up with imageFrames.
            for (int i = 0; i < page.imageFrames.size(); i++) {
                boolean filled = false;
                for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
                    Bookmark selectBmp = BookmarkStore.bookmarks.get(j);
                    if (selectBmp.positionX == position && selectBmp.positionY == i) {
                        selectedPhotos.add(selectBmp);
                        filled = true;
                        break;
                    }
                }
                if (!filled) selectedPhotos.add(null);
            }

            // 사진 리스트 생성 (사진 미선택 자리는 null)
            for (int i = 0; i < selectedPhotos.size(); i++) {
                if (selectedPhotos.get(i) == null) {
                    squarePageThumbs.add(null);
                    continue;
                }

                PhotoInfo p = new PhotoInfo();
                Bookmark bookmark = selectedPhotos.get(i);

                // flagged marks a pick accepted under the frame's minimum size; as hidden it makes
                // the drawing loops put the low-resolution alert over that frame.
                p.hidden = bookmark.flagged;

                // Page 0 is a device photo looked up by id; any other page is a session, where
                // bookId is the index of the entry in that session's list.
                if (bookmark.page == 0) {
                    PhotoItem photoItem = PhotoCache.findItem(bookmark.bookId);
                    if (null != photoItem) {
                        if (null != photoItem.path) {
                            p.path = photoItem.path;
                        }

                        p.timestamp = photoItem.id;
                        p.fromSns = false;
                        p.updateRotationAndSize();
                    }
                }
                else {
                    // A bookmark whose entry index is past the end of the session list is left
                    // out.
                    if (BookmarkStore.sessions.elementAt(bookmark.page).entries.size() <= bookmark.bookId.intValue()) continue;
                    ListEntry listEntry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());

                    // Remote photos are looked for in the session directory under the entry label;
                    // the drawing loops add the _.jpg suffix that DownloadPhotoTask writes.
                    String path = StoragePaths.sessionDirs[bookmark.page] + listEntry.label;

                    if (null != path) {
                        p.path = path;
                    }

                    p.timestamp = listEntry.entryId;
                    p.fromSns = true;
                }

                squarePageThumbs.add(p);
            }

            // 페이지 종류에 맞는 레이아웃 그룹 찾기
            int pageNo = (position - 2) % 11 + 1;
            String groupName = "";

            // Takes the first cover-style item that fits the spread's type: the product's cover
            // code for covers (with ^LF appended when fileName is LF), prolog, epilog, or the page
            // item whose number equals pageNo. Its attrName names the layout file; other types
            // leave groupName empty.
            for (int i = 0; i < product.coverStyle.coverItems.size(); i++) {
                BookData.BookAttribute template = product.coverStyle.coverItems.get(i);
                boolean matched;
                switch (page.layoutType) {
                    case 1: {           // cover
                        String coverCode = PageRenderer.getCardSpecName(product.pagesPerSpread);
                        if (PhotoBookSelectImageActivity.productInfo.fileName.equals("LF")) {
                            coverCode = PathUtil.join(coverCode, "^LF");
                        }
                        matched = template.attrType.equals("cover") && template.attrValue.equals(coverCode);
                        break;
                    }

                    case 2:             // prologue
                        matched = template.attrType.equals("prolog");
                        break;

                    case 7:             // template
                        matched = template.attrType.equals("page") && Integer.parseInt(template.attrText) == pageNo;
                        break;

                    case 3:             // epilogue
                        matched = template.attrType.equals("epilog");
                        break;

                    default:
                        matched = false;
                        break;
                }

                if (matched) {
                    groupName = template.attrName;
                    break;
                }
            }

            // Looks that layout file up in layoutInfo to get its thumbnail file name, stopping at
            // the first match; with no match bgFileName stays empty.
            String bgFileName = "";
            boolean finished = false;
            for (int i = 0; i < layoutInfo.groups.size(); i++) {
                for (int j = 0; j < layoutInfo.groups.get(i).items.size(); j++) {
                    if (layoutInfo.groups.get(i).items.get(j).xmlFile.equals(groupName)) {
                        bgFileName = layoutInfo.groups.get(i).items.get(j).thumbFile;
                        finished = true;
                        break;
                    }
                }
                if (finished) break;
            }

            Bitmap pageImg;
            // Hard covers are drawn at full spread size first, then the centered cover area,
            // marginRight wide and marginBottom high, is cut into a quarter-size thumbnail framed
            // by the hard-cover image.
            if (page.layoutType == 1 && PageRenderer.getCoverTypeCode(product.pagesPerSpread).equals("H")) {
                float coverWidth = product.marginRight;
                float coverHeight = product.marginBottom;
                // Centers the cover area in the spread: a spread 2600 wide with coverWidth 1200
                // gives textOffsetX 700.
                float textOffsetX = (page.getPageWidth() - coverWidth) / 2f;
                float textOffsetY = (page.getPageHeight() - coverHeight) / 2f;

                String coverName = "thumb_hard_cover_h.png";
                if (PageRenderer.isPortrait(page.bookPage)) {
                    coverName = "thumb_hard_cover.png";
                }

                float ww = page.getPageWidth();
                float hh = page.getPageHeight();
                // Falls back to the layout size when the page size is zero; if both are zero,
                // nothing is drawn and pageImg stays null.
                if (ww == 0 || hh == 0) {
                    ww = page.getLayoutWidth();
                    hh = page.getLayoutHeight();
                }
                if (ww != 0 && hh != 0) {
                    AntiAliasPaint paint = new AntiAliasPaint();
                    int bmpWidth = (int) ww;
                    int bmpHeight = (int) hh;
                    Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);

                    try {
                        // Background thumbnail stretched over the whole spread; a missing file
                        // leaves the spread blank under the photos.
                        FileInputStream ins = new FileInputStream(StoragePaths.layoutDir + bgFileName);
                        Drawable drawable = new BitmapDrawable(ins);
                        drawable.setBounds(0, 0, bmpWidth, bmpHeight);
                        drawable.draw(canvas);
                    } catch (FileNotFoundException e) {
                    }

                    // squarePageThumbs is indexed like imageFrames, so frameNo picks both the
                    // photo and the frame it fills.
                    for (int frameNo = 0; frameNo < squarePageThumbs.size(); frameNo++) {
                        PhotoInfo img = squarePageThumbs.get(frameNo);
                        if (img == null) continue;
                        final PhotoBookPage.Frame frame = (PhotoBookPage.ImageFrame) page.imageFrames.get(frameNo);
                        // Remote photos are read from the file DownloadPhotoTask writes, named
                        // with the _.jpg suffix.
                        if (img.fromSns) {
                            img.path = CartAndText.append(new StringBuilder(), img.path, "_.jpg");
                        }
                        File imgFile = new File(img.path);
                        // A photo whose file does not exist leaves its frame empty;
                        // DownloadPhotoTask refreshes the preview when its download ends.
                        if (imgFile.exists()) {
                            img.updateRotationAndSize();
                            // Fills cropLeft, cropTop, cropRight and cropBottom for this frame's
                            // size, in units of img.getWidth(), which the next lines scale to the
                            // loaded bitmap.
                            img.computeCropRect(frame.width, frame.height);
                            Bitmap thumbBmp = AppUtils.loadBitmapRotated(img.path, 256, img.rotation);
                            if (thumbBmp != null) {
                                // Maps crop coordinates to the loaded bitmap: a photo 4000 wide
                                // loaded 256 wide gives 0.064, so cropLeft 500 becomes 32.
                                float scaleFactor = (float) thumbBmp.getWidth() / img.getWidth();
                                int left = (int)(img.cropLeft * scaleFactor);
                                int top = (int)(img.cropTop * scaleFactor);
                                int width = (int)((img.cropRight - img.cropLeft) * scaleFactor);
                                int height = (int)((img.cropBottom - img.cropTop) * scaleFactor);

                                // Keeps the crop inside the loaded bitmap so createBitmap gets a
                                // valid source rectangle; a crop with zero width or height skips
                                // the frame.
                                if (left < 0) left = 0;
                                if (top < 0) top = 0;
                                if (left + width > thumbBmp.getWidth()) width = thumbBmp.getWidth() - left;
                                if (top + height > thumbBmp.getHeight()) height = thumbBmp.getHeight() - top;


                                if (width == 0 || height == 0) continue;

                                Bitmap croppedBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                                Canvas cutCanvas = new Canvas(croppedBmp);

                                Rect srcRect = new Rect(left, top, left + width, top + height);
                                Rect desRect = new Rect(0, 0, width, height);


                                cutCanvas.drawBitmap(thumbBmp, srcRect, desRect, paint);
                                thumbBmp.recycle();

                                // Frame rectangle in full spread pixels; a negative left or top is
                                // moved to zero.
                                int latL = (int) frame.posX;
                                int latT = (int) frame.posY;
                                int latR = (int) (frame.posX + frame.width);
                                int latB = (int) (frame.posY + frame.height);

                                if (latL < 0) latL = 0;
                                if (latT < 0) latT = 0;

                                if (croppedBmp != null) {
                                    Drawable cdrawable = new BitmapDrawable(croppedBmp);
                                    cdrawable.setBounds(latL, latT, latR, latB);

                                    cdrawable.draw(canvas);
                                    croppedBmp.recycle();
                                }

                                // Centers a 150-pixel alert square on the frame: a frame from 100
                                // to 500 gives alertLeft 100 + 200 - 75 = 225.
                                if (img.hidden) {        // low dimension image display
                                    try {
                                        AssetManager assets = context.getAssets();
                                        InputStream stream;
                                        stream = assets.open("utils/low_dimension_alert.png");
                                        BufferedInputStream imgIn = new BufferedInputStream(stream);

                                        Drawable alertDrawable = new BitmapDrawable(imgIn);

                                        Bitmap alertBmp = BitmapFactory.decodeStream(assets.open("utils/low_dimension_alert.png"));
                                        if (alertBmp != null) {
                                            int alertLeft = latL + (latR - latL)/2 - 75;
                                            int alertTop = latT + (latB - latT)/2 - 75;
                                            alertDrawable.setBounds(alertLeft, alertTop, alertLeft + 150, alertTop + 150);
                                            alertDrawable.draw(canvas);
                                            alertBmp.recycle();
                                        }

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Quarter-size thumbnail with 4 pixels of room on each side horizontally and 2
                    // vertically before scaling: coverWidth 1200 and coverHeight 800 give 302 by
                    // 201, with the cover drawn from (1, 0) to (301, 200).
                    final int thumbWidth = (int)((coverWidth + 8) * 0.25f);
                    final int thumbHeight = (int)((coverHeight + 4) * 0.25f);

                    pageImg = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);

                    Canvas thumbCanvas = new Canvas(pageImg);

                    if (bmp != null) {
                        // Source rectangle is the centered cover area of the full spread bitmap,
                        // which is then recycled.
                        Rect srcRect = new Rect((int) textOffsetX, (int) textOffsetY, (int)(textOffsetX + coverWidth), (int)(textOffsetY + coverHeight));
                        Rect desRect = new Rect((int)(4 * 0.25f), (int)(2 * 0.25f), (int)((coverWidth + 4) * 0.25f), (int)((coverHeight + 2) * 0.25f));
                        thumbCanvas.drawBitmap(bmp, srcRect, desRect, paint);
                        bmp.recycle();
                    }

                    // The frame image goes on last so it sits over the cover art; a missing file
                    // leaves it out.
                    Drawable coverDrawable = Drawable.createFromPath(StoragePaths.thumbFrameDir + coverName);
                    if (coverDrawable != null) {
                        coverDrawable.setBounds(0, 0, thumbWidth, thumbHeight);
                        coverDrawable.draw(thumbCanvas);
                    }
                }
                else {
                    pageImg = null;
                }
            }
            else {
                // Other spreads are drawn straight at quarter scale, shifted by a margin so the
                // frame image can surround them: covers use 2 and 2, inner pages 10 and 20.
                int pageSplashWid;
                int pageSplashHet;
                String splash;
                if (page.layoutType == 1) {
                    if (PageRenderer.getCoverTypeCode(page.bookPage).equals("H")) {
                        splash = PageRenderer.isPortrait(page.bookPage) ? "thumb_hard_cover.png" : "thumb_hard_cover_h.png";
                    }
                    else {
                        splash = PageRenderer.isPortrait(page.bookPage) ? "thumb_soft_cover.png" : "thumb_soft_cover_h.png";
                    }
                    pageSplashWid = 2;
                    pageSplashHet = 2;
                }
                else {
                    if (PageRenderer.getCoverTypeCode(page.bookPage).equals("H")) {
                        splash = PageRenderer.isPortrait(page.bookPage) ? "thumb_hard_page.png" : "thumb_hard_page_h.png";
                    }
                    else {
                        splash = PageRenderer.isPortrait(page.bookPage) ? "thumb_soft_page.png" : "thumb_soft_page_h.png";
                    }
                    pageSplashWid = 10;
                    pageSplashHet = 20;
                }


                // textOffsetX is twice pageSplashHet and textOffsetY twice pageSplashWid, so a
                // page spread 2000 by 1000 gets a thumbnail (40 + 2000) / 4 = 510 by (20 + 1000) /
                // 4 = 255.
                int textOffsetX = pageSplashHet * 2;
                int textOffsetY = pageSplashWid * 2;

                float ww = page.getPageWidth();
                float hh = page.getPageHeight();
                if (ww == 0 || hh == 0) {
                    ww = page.getLayoutWidth();
                    hh = page.getLayoutHeight();
                }

                AntiAliasPaint paint = new AntiAliasPaint();
                final int thumbWidth = (int)((textOffsetX + ww) * 0.25f);
                final int thumbHeight = (int)((textOffsetY + hh) * 0.25f);
                pageImg = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(pageImg);

                try {
                    FileInputStream ins = new FileInputStream(StoragePaths.layoutDir + bgFileName);
                    Drawable drawable = new BitmapDrawable(ins);
                    float splashHet = pageSplashHet;
                    float splashWid = pageSplashWid;
                    // Background sits inside the margin: for inner pages it starts at (5, 2), from
                    // 20 / 4 and 10 / 4 truncated.
                    drawable.setBounds((int)(splashHet * 0.25f), (int)(splashWid * 0.25f),
                            (int)((ww + splashHet) * 0.25f), (int)((hh + splashWid) * 0.25f));
                    drawable.draw(canvas);
                } catch (FileNotFoundException e) {
                }

                for (int frameNo = 0; frameNo < squarePageThumbs.size(); frameNo++) {
                    PhotoInfo img = squarePageThumbs.get(frameNo);
                    if (img == null) continue;
                    final PhotoBookPage.Frame frame = (PhotoBookPage.ImageFrame) page.imageFrames.get(frameNo);
                    if (img.fromSns) {
                        img.path = CartAndText.append(new StringBuilder(), img.path, "_.jpg");
                    }
                    File imgFile = new File(img.path);
                    if (imgFile.exists()) {
                        img.updateRotationAndSize();
                        img.computeCropRect(frame.width, frame.height);
                        Bitmap thumbBmp = AppUtils.loadBitmapRotated(img.path, 256, img.rotation);
                        if (thumbBmp != null) {
                            float scaleFactor = (float) thumbBmp.getWidth() / img.getWidth();
                            int left = (int)(img.cropLeft * scaleFactor);
                            int top = (int)(img.cropTop * scaleFactor);
                            int width = (int)((img.cropRight - img.cropLeft) * scaleFactor);
                            int height = (int)((img.cropBottom - img.cropTop) * scaleFactor);

                            if (left < 0) left = 0;
                            if (top < 0) top = 0;
                            if (left + width > thumbBmp.getWidth()) width = thumbBmp.getWidth() - left;
                            if (top + height > thumbBmp.getHeight()) height = thumbBmp.getHeight() - top;


                            if (width == 0 || height == 0) continue;

                            Bitmap croppedBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                            Canvas cutCanvas = new Canvas(croppedBmp);

                            Rect srcRect = new Rect(left, top, left + width, top + height);
                            Rect desRect = new Rect(0, 0, width, height);


                            cutCanvas.drawBitmap(thumbBmp, srcRect, desRect, paint);
                            thumbBmp.recycle();

                            int latL = (int) frame.posX;
                            int latT = (int) frame.posY;
                            int latR = (int) (frame.posX + frame.width);
                            int latB = (int) (frame.posY + frame.height);

                            if (latL < 0) latL = 0;
                            if (latT < 0) latT = 0;

                            if (croppedBmp != null) {
                                Drawable cdrawable = new BitmapDrawable(croppedBmp);
                                // Frame bounds get the same margin and quarter scale: a frame at
                                // posX 100 on an inner page starts at (100 + 20) / 4 = 30.
                                cdrawable.setBounds((int)((latL + pageSplashHet) * 0.25f), (int)((latT + pageSplashWid) * 0.25f),
                                        (int)((latR + pageSplashHet) * 0.25f), (int)((latB + pageSplashWid) * 0.25f));

                                cdrawable.draw(canvas);
                                croppedBmp.recycle();
                            }

                            if (img.hidden) {        // low dimension image display
                                try {
                                    AssetManager assets = context.getAssets();
                                    InputStream stream;
                                    stream = assets.open("utils/low_dimension_alert.png");
                                    BufferedInputStream imgIn = new BufferedInputStream(stream);

                                    Drawable alertDrawable = new BitmapDrawable(imgIn);

                                    Bitmap alertBmp = BitmapFactory.decodeStream(assets.open("utils/low_dimension_alert.png"));
                                    if (alertBmp != null) {
                                        int alertLeft = latL + (latR - latL)/2 - 75;
                                        int alertTop = latT + (latB - latT)/2 - 75;
                                        // The 150-pixel alert square is shifted and scaled the
                                        // same way, so it stays centered on the scaled frame.
                                        alertDrawable.setBounds((int)((alertLeft + pageSplashHet) * 0.25f), (int)((alertTop + pageSplashWid) * 0.25f),
                                                (int)((alertLeft + 150 + pageSplashHet) * 0.25f), (int)((alertTop + 150 + pageSplashWid) * 0.25f));
                                        alertDrawable.draw(canvas);
                                        alertBmp.recycle();
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Frame image drawn over the whole thumbnail, on top of background and photos.
                Drawable coverDrawable = Drawable.createFromPath(StoragePaths.thumbFrameDir + splash);
                if (coverDrawable != null) {
                    coverDrawable.setBounds(0, 0, thumbWidth, thumbHeight);
                    coverDrawable.draw(canvas);
                }
            }

            // The last spread gets a QR code merged in by PageRenderer; a null or recycled bitmap
            // leaves the view without an image.
            if (pageImg != null && !pageImg.isRecycled()) {
                imageView.setImageBitmap(position == pageSpreads.size() - 1
                        ? PageRenderer.mergeQrCode(PhotoBookSelectImageActivity.this, pageImg, prodCode, false) : pageImg);
            }

            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setPadding(padding, 0, padding, 0);
            return imageView;
        }
    }

    /**
     * ImageView that draws a QR bitmap near its bottom; size and margins are counted in units of
     * one percent of the view's shorter side and turned into pixels in onLayout.
     */
    public static class QrCodeImageView extends AppCompatImageView {
        public final Bitmap qrBitmap;
        public final Rect destRect;
        public final Rect srcRect;
        public final Paint paint;

        public float marginBottom = 0f;
        public float marginRight = 0f;
        public float qrSize = 0f;
        public boolean centered = false;
        public boolean showQr = true;

        /**
         * Defaults are a QR 12 units wide, 4 units from the right and bottom, with its right edge
         * at the view's horizontal center; PagePreviewAdapter then overrides size and margins.
         */
        public QrCodeImageView(Context context, final String prodCode) {
            super(context);
            qrBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.qrcode_20230525115525);
            destRect = new Rect();
            srcRect = new Rect(0, 0, qrBitmap.getWidth(), qrBitmap.getHeight());
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            marginBottom = 4.0f;
            marginRight = 4.0f;
            qrSize = 12.0f;
            centered = true;
            showQr = true;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // destRect is only valid after onLayout has run, which happens before drawing.
            if (showQr) {
                canvas.drawBitmap(qrBitmap, srcRect, destRect, paint);
            }
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            // One percent of the shorter side, divided as integers first: a side of 450 gives 4,
            // not 4.5.
            float dripTick = 0;
            int newWidth = getWidth();
            int newHeight = getHeight();

            // 짧은 변의 1% 단위
            if (newWidth < newHeight) {
                dripTick = newWidth / 100;
            }
            else {
                dripTick = newHeight / 100;
            }

            int qrWidth = Math.round(qrSize * dripTick);
            int qrHeight = qrWidth;
            int qrMarginRight = Math.round(marginRight * dripTick);
            int qrMarginBottom = Math.round(marginBottom * dripTick);

            // With centered set, the QR's right edge is the middle of the view. For 450 by 600
            // with the adapter's values (size 5, margins 12): tick 4, QR 20 px, margins 48 px, so
            // destRect runs from (157, 532) to (177, 552).
            int qrRight = centered ? Math.round(newWidth / 2.0f) : newWidth;
            int qrBottom = newHeight;

            destRect.left = qrRight - (qrWidth + qrMarginRight);
            destRect.top = qrBottom - (qrHeight + qrMarginBottom);
            destRect.right = destRect.left + qrWidth;
            destRect.bottom = destRect.top + qrHeight;
        }
    }

    /**
     * When the UI is hidden, saves the current picks under type 1 if the auto-save preference (on
     * by default) allows it, so the next onCreate can offer to restore them.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            SharedPreferences prefs = this.getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            Boolean autoSaveSetting = Boolean.valueOf(prefs.getBoolean("edit_auto_save_check", true));

            if (autoSaveSetting) {
                PhotoSelectedDbAdapter dbAdapter = new PhotoSelectedDbAdapter(PhotoBookSelectImageActivity.this);
                dbAdapter.open();
                dbAdapter.saveSelection(BookmarkStore.bookmarks, 1);
                dbAdapter.helper.close();
            }
        }
    }

    /**
     * Header whose photos AutoSelectTask is placing; toggleSection sets it together with
     * remainingCount.
     */
    public ListItem<Integer> pendingSection;
    /**
     * Spread the preview should show next; pick handlers point it at the spread after a filled
     * one, and showPreviewPage clamps it to the last spread.
     */
    public int currentPage = 0;
    public int pageTotal = 0;
    public int maxSelectCount;
    public boolean autoFilling = false;            // 남은 사진 자동 선택 여부
    public boolean continueSelecting = false;      // 저화질 사진도 계속 선택할지 여부
    public int currentPosition = 0;               // 현재 사진 선택 위치
    public boolean canSelect = true;               // 사진 다운로드 진행 중 사진선택 방지를 위한 변수
    public boolean firstLoad = true;               // 첫번째 불러오기 시에는 무조건 '모든 사진' 선택되도록 강제 설정
    /**
     * True while the album and source panel opened from the title is showing.
     */
    public boolean titleExpanded = false;
    /**
     * Set when a drag ends, so the long click that follows it is ignored once.
     */
    public boolean longPressMode = false;
    public int remainingCount = 0;                 // 섹션 자동 선택 시 남은 사진 수

    /**
     * Finds the grid index of the photo item whose value equals visibleIndexes at pos; returns 0
     * when none matches. Callers read that item's sectionPosition to recheck its header.
     */
    public final int findSectionPosition(int pos) {
        int sectionPos = 0;
        for (int i = 0; i < sectionItems.size(); i++) {
            if(sectionItems.get(i).itemType == 2) {
                if (visibleIndexes.get(pos) == sectionItems.get(i).value) {
                    sectionPos = i;
                    break;
                }
            }
        }

        return sectionPos;
    }

    /**
     * Lets onResume skip its first call, since the startup handlers do the first load.
     */
    public boolean firstResume = true;
    /**
     * Cap on Instagram images collected: 96 at first, raised to the shown count plus 100 when the
     * grid is scrolled to its end.
     */
    public int instagramLimit = 96;

    /**
     * Keeps a second Instagram load from starting while one runs; only a successful load clears
     * it.
     */
    public Boolean loadingInstagram = false;
    public String instagramSession = "";
    /**
     * Parallel lists that gain one entry each per image in the same order, so index i of every
     * list describes the same photo; onPostExecute reads them together.
     */
    public ArrayList<String> instagramIds = new ArrayList<>();
    public ArrayList<String> instagramUrls = new ArrayList<>();
    public ArrayList<String> instagramMediaUrls = new ArrayList<>();
    public ArrayList<String> instagramDates = new ArrayList<>();
    public ArrayList<Integer> instagramHeights = new ArrayList<>();
    public ArrayList<Integer> instagramWidths = new ArrayList<>();

    /**
     * Shown grid items fill the row width; filtered-out items get 0 by 0 so they take no space in
     * the grid.
     */
    public final RecyclerView.LayoutParams visibleParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public final RecyclerView.LayoutParams hiddenParams = new RecyclerView.LayoutParams(0, 0);
    public final Handler galleryLoadHandler;
    public final Handler applyWaitHandler;
    public Handler copyingHandler;

    /**
     * Reads the user's media count, then pages through their media with the Graph API client,
     * downloading each new image to learn its size and appending it to the parallel lists;
     * onPostExecute rebuilds Instagram's session list from those lists and shows it.
     */
    public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {
        public boolean success = true;
        public LoadingDialog progressDialog = null;

        @Override
        public Long doInBackground(URL... urls) {
            try {
                // 사진첩 연동
                ArrayList<RequestParam> requestParams = new ArrayList<>();
                // The first request only supplies media_count, an upper bound for the paging loop;
                // an empty response or missing field leaves it 0.
                GraphApiClient client = new GraphApiClient(instagramSession);
                requestParams.add(new RequestParam("fields", "account_type,id,media_count,username"));
                String response = client.request("GET", "/me", requestParams);
                int totalPhotoCount;
                if (!response.equals("")) {
                    JSONObject userJson = (JSONObject) new JSONTokener(response).nextValue();

                    if (userJson.has("id")) {
                        userJson.getString("id");
                    }

                    if (userJson.has("media_count")) {
                        totalPhotoCount = userJson.getInt("media_count");   // 사진 수
                    } else {
                        totalPhotoCount = 0;
                    }
                } else {
                    totalPhotoCount = 0;
                }

                requestParams.clear();
                requestParams.add(new RequestParam("limit", String.valueOf(100)));
                requestParams.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

                // Asks for up to 100 items per page, with carousel children included; line breaks
                // are stripped before parsing.
                String sResponse = new GraphApiClient(instagramSession).request("GET", "/me/media", requestParams).replace("\n", "").replace("\r","");

                Boolean hasNext = false;
                // The first page is always parsed. The next page is fetched before this page's
                // data is read, and rootJson still holds the current page, so no page is lost.
                do {
                    hasNext = false;
                    if (!sResponse.equals("")) {
                        sResponse = sResponse.replace("\n", "").replace("\r", "");
                        JSONArray dataJsonArray = null;
                        JSONObject rootJson = null;
                        try {
                            rootJson = (JSONObject) new JSONTokener(sResponse).nextValue();
                        } catch (Exception e) {
                        }

                        JSONObject pagingJson = null;

                        // getJSONObject throws a JSONException when paging is absent, and the
                        // outer catch then sets success to false.
                        if (rootJson != null)
                            pagingJson = rootJson.getJSONObject("paging");
                        if (pagingJson != null && pagingJson.has("next")) {
                            hasNext = true;

                            String nextUrl = pagingJson.getString("next");
                            sResponse = AppUtils.getEucKrPage(PhotoBookSelectImageActivity.this, nextUrl);
                        }
                        else hasNext = false;

                        // 데이터 연동
                        int rowLength;

                        if (rootJson != null) {
                            dataJsonArray = rootJson.getJSONArray("data");
                            rowLength = dataJsonArray.length();
                        } else {
                            rowLength = 0;
                        }

                        // Collection stops when instagramLimit URLs are held; an already-seen id is
                        // skipped, so repeated loads only append new items.
                        if (instagramUrls.size() < instagramLimit && dataJsonArray != null) {
                            for (int i = 0; i < rowLength && instagramUrls.size() < instagramLimit; i++) {
                                String tryId = dataJsonArray.getJSONObject(i).getString("id");  // 이미 저장된 사진은 건너뛰기 위해 ID 검사
                                if (instagramIds.contains(tryId)) {
                                    continue;
                                }

                                JSONObject itemObject = dataJsonArray.getJSONObject(i);
                                // A single image is downloaded in full just to read its width and
                                // height; its media URL, date, id and sizes are then added to
                                // every parallel list.
                                if (itemObject.getString("media_type").equals("IMAGE")) {
                                    String mediaUrl = itemObject.getString("media_url");

                                    // Within one page, a media URL already held ends the scan of
                                    // that page.
                                    if (instagramUrls.contains(mediaUrl)) {                     // 이미 저장된 URL 포함 시에는 더 이상 사진 로딩 없이 종료
                                        break;
                                    }
                                    instagramUrls.add(mediaUrl);
                                    URL url = new URL(mediaUrl);

                                    InputStream in = url.openConnection().getInputStream();
                                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                                    int width = bitmap.getWidth();

                                    instagramWidths.add(width);
                                    int height = bitmap.getHeight();
                                    instagramHeights.add(height);
                                    instagramMediaUrls.add(mediaUrl);
                                    String isoDate = itemObject.getString("timestamp");
                                    // Turns the API timestamp into the yyyy.MM.dd form used by the
                                    // date headers; the Z pattern reads offsets written like
                                    // +0000.
                                    Date date= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(isoDate);
                                    String dateString = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                    instagramDates.add(dateString);
                                    String newId = itemObject.getString("id");
                                    instagramIds.add(newId);
                                }
                                else if(itemObject.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    String isoDate = itemObject.getString("timestamp");
                                    Date date= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(isoDate);
                                    String dateString = new SimpleDateFormat("yyyy.MM.dd").format(date);

                                    String albumId = itemObject.getString("id");
                                    if (itemObject.has("children")) {
                                        JSONArray albumsJsonArray = itemObject.getJSONObject("children").getJSONArray("data");
                                        for (int rowNum = 0; rowNum < albumsJsonArray.length() && instagramUrls.size() < instagramLimit; rowNum ++) {
                                            JSONObject albumObj = albumsJsonArray.getJSONObject(rowNum);
                                            albumObj.getString("id");
                                            if (albumObj.getString("media_type").equals("IMAGE")) {
                                                String mediaUrl = albumObj.getString("media_url");
                                                if (instagramUrls.contains(mediaUrl)) {
                                                    break;
                                                }
                                                instagramUrls.add(mediaUrl);
                                                URL url = new URL(mediaUrl);
                                                InputStream in = url.openConnection().getInputStream();
                                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                                int width = bitmap.getWidth();

                                                instagramWidths.add(width);
                                                int height = bitmap.getHeight();
                                                instagramHeights.add(height);
                                                instagramMediaUrls.add(mediaUrl);
                                                instagramDates.add(dateString);
                                                albumId = albumId + "_" + rowNum;
                                                instagramIds.add(albumId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } while (instagramUrls.size() < instagramLimit && instagramUrls.size() < totalPhotoCount && hasNext);
            } catch (Exception e) {
                // Any failure, network or JSON, marks the load failed; onPostExecute then shows a
                // message and closes the activity.
                success = false;
                e.printStackTrace();
            }

            return 0L;
        }

        @Override
        public void onPreExecute() {
            // Set on the UI thread before the background work starts, so the scroll listener sees
            // it at once.
            loadingInstagram = true;
            try {
                progressDialog = new LoadingDialog(PhotoBookSelectImageActivity.this);
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        @Override
        public void onPostExecute(Long result) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Failure finishes the whole activity, not just the Instagram view.
                if (!success) {
                    Toast.makeText(PhotoBookSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    PhotoBookSelectImageActivity.this.finish();
                }
                else {
                    if (instagramUrls == null) {
                        Log.d("Instagram", "No Photos Available");
                    }
                    else {
                        // Rebuilds Instagram's entries from scratch with entryId equal to the list
                        // index, the same number that picks use as bookId and as an index into
                        // entries.
                        BookmarkStore.sessions.elementAt(4).entries.clear();
                        BookmarkStore.sessions.elementAt(4).count = instagramUrls.size();

                        for (int i = 0; i < instagramUrls.size(); i++) {
                            Log.d("Instagram", "URL:" + instagramUrls.get(i));
                            ListEntry newPhoto = new ListEntry();
                            newPhoto.entryId = i;
                            newPhoto.path = instagramIds.get(i);
                            newPhoto.description = instagramUrls.get(i);
                            newPhoto.description = instagramMediaUrls.get(i);
                            newPhoto.tag = instagramMediaUrls.get(i);
                            // 쿼리 문자열을 뗀 주소로 저장 파일명 생성
                            newPhoto.label = newPhoto.description.split("\\?")[0].substring(7).replace("/", "_");

                            String pathWithoutQueryString = newPhoto.description.split("\\?")[0];
                            // imageUrl keeps the text after the last dot, for example jpg, and
                            // serves as the file type in the selection checks.
                            newPhoto.imageUrl = pathWithoutQueryString.substring(pathWithoutQueryString.lastIndexOf(".") + 1);

                            newPhoto.width = instagramWidths.get(i);
                            newPhoto.height = instagramHeights.get(i);
                            // url holds the yyyy.MM.dd date string.
                            newPhoto.url = instagramDates.get(i);
                            BookmarkStore.sessions.elementAt(sourceInstagram).entries.add(newPhoto);
                        }


                        // 불러온 사진 기준으로 사진첩 & 날짜 구분해서 보여주기
                        visibleIndexes.clear();
                        // Lists the entries of the current sourceType, so the grid shows whichever
                        // source is selected.
                        for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
                            visibleIndexes.add(i);
                        }
                        rebuildSections(0);

                        loadingInstagram = false;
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
     * Later resumes reload device photos and rebuild the album list only when loadNewPhotos
     * reports true.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!firstResume) {
            if (loadNewPhotos()) {
                buildGalleryList();
            }
        }
        else {
            firstResume = false;
        }
    }

    /**
     * After the first load: shows all device photos in the grid (the "all photos" entry), grouped
     * and sorted as chosen.
     */
    public final void onGalleryReady() {
        visibleIndexes.clear();
        for (int idx = 0; idx < PhotoCache.items.size(); idx++) {
            visibleIndexes.add(idx);
        }
        rebuildSections(sortOrder);
    }

    /**
     * Rebuilds the album list: row 0 stands for all photos with album id -1, then one row per
     * album. Tapping a row or its thumbnail filters visibleIndexes to that album, switches back to
     * device photos and rebuilds the sections.
     */
    public final void buildGalleryList() {
        galleryListLayout.removeAllViews();
        final int count = PhotoCache.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < count + 1; i++){
            View view = inflater.inflate(R.layout.selgallery_item, null);

            final int albumId;
            if (i == 0) {
                ((TextView)view.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView totalCount = view.findViewById(R.id.txtTotalCount);
                StringBuilder max = new StringBuilder();

                // Row 0 shows the count of every cached device photo.
                CountTextFormatter.setCount(PhotoCache.items, max, "장", totalCount);
                if (PhotoCache.albums.size() > 0) {
                    PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(0);
                    try {
                        // Thumbnail from the first album's first item; lookup failures and running
                        // out of memory leave the row without an image.
                        final String thumbPath = "file://" + PhotoCache.findItem(album.firstItemId).path;
                        imageLoader.displayImage(thumbPath, ((ImageView) view.findViewById(R.id.imgGalleryPhoto)), displayOptions, null);
                    } catch (Exception e) {
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    }
                }
                albumId = -1;
            }
            else {
                PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(i-1);
                albumId = album.albumId;
                ((TextView)view.findViewById(R.id.txtGalleryName)).setText(album.bucketName);
                TextView totalCount = view.findViewById(R.id.txtTotalCount);

                TextFormatter.setText(new StringBuilder(), album.itemCount, "장", totalCount);

                try {
                    final String thumbPath = "file://" + PhotoCache.findItem(album.firstItemId).path;
                    imageLoader.displayImage(thumbPath, ((ImageView) view.findViewById(R.id.imgGalleryPhoto)), displayOptions, null);

                } catch (Exception e) {
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
            }

            // The tag carries the album id to the click handler, which reads it back as an
            // Integer.
            view.setTag(Integer.valueOf(albumId));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    galleryId = (Integer) v.getTag();

                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView arrow = findViewById(R.id.imageGallerySelect);
                    arrow.setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);


                    // A non-negative id selects one album; if it cannot be found, the tap does
                    // nothing further.
                    if (0 <= galleryId) {
                        selectedAlbum = PhotoCache.findAlbum(galleryId);
                        if (null == selectedAlbum) return;
                        titleText.setText(selectedAlbum.bucketName);
                    }
                    else {
                        titleText.setText("모든 사진");
                    }

                    visibleIndexes.clear();
                    final int photoCount = PhotoCache.items.size();
                    for (int idx = 0; idx < photoCount; idx++) {
                        PhotoItem photo = PhotoCache.items.elementAt(idx);
                        // A negative galleryId keeps every photo.
                        if ((0 > galleryId || photo.albumId == galleryId)) {
                            visibleIndexes.add(idx);
                        }
                    }

                    titleExpanded = false;
                    // Tapping an album always switches the grid back to device photos.
                    sourceType = 0;
                    photoRecycler.scrollToPosition(0);
                    rebuildSections(sortOrder);
                }
            });

            // The thumbnail gets the same album id and the same handler, so tapping the image
            // selects the album too.
            MiscUtils.tagAndFindView(albumId, view.findViewById(R.id.imgGalleryPhoto), view, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    galleryId = (Integer) v.getTag();

                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView arrow = findViewById(R.id.imageGallerySelect);
                    arrow.setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);


                    if (0 <= galleryId) {
                        selectedAlbum = PhotoCache.findAlbum(galleryId);
                        if (null == selectedAlbum) return;
                        titleText.setText(selectedAlbum.bucketName);
                    }
                    else {
                        titleText.setText("모든 사진");
                    }

                    visibleIndexes.clear();
                    final int photoCount = PhotoCache.items.size();
                    for (int idx = 0; idx < photoCount; idx++) {
                        PhotoItem photo = PhotoCache.items.elementAt(idx);
                        if ((0 > galleryId || photo.albumId == galleryId)) {
                            visibleIndexes.add(idx);
                        }
                    }

                    titleExpanded = false;
                    sourceType = 0;
                    photoRecycler.scrollToPosition(0);
                    rebuildSections(sortOrder);
                }
            });

            // On the first load, or when all photos were chosen, row 0 is clicked and firstLoad is
            // cleared; otherwise only the row whose id equals galleryId is clicked, so a rebuild
            // keeps the chosen album.
            if ((!firstLoad && galleryId >= 0) || i != 0) {
                if (albumId == galleryId) {
                    view.callOnClick();
                }
            }
            else {
                view.callOnClick();
                firstLoad = false;
            }

            // The last row hides its divider.
            if (i == count)
                view.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            galleryListLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Rebuilds sectionItems from visibleIndexes. Device photos are sorted by date taken, photos
     * whose checked is false are skipped, and a header starts whenever the date text changes;
     * other sources get one flat list without headers. Then it refreshes the grid and either the
     * preview or the strip.
     */
    public final void rebuildSections(int sortBy) {           // sortBy - 0: 생성일 최신순, 1: 생성일 오래된순
        sectionItems.clear();

        if (sourceType == 0) {                  		// sort 적용 필요한 사진첩만 적용
            // Comparing o2 to o1 reverses the order, so the newest photo comes first.
            if (sortBy == 0)
                Collections.sort(visibleIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return PhotoCache.items.elementAt(o2).dateTaken.compareTo(PhotoCache.items.elementAt(o1.intValue()).dateTaken);
                    }
                });
            else if (sortBy == 1)
                Collections.sort(visibleIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return PhotoCache.items.elementAt(o1).dateTaken.compareTo(PhotoCache.items.elementAt(o2.intValue()).dateTaken);
                    }
                });

            ListItem<Integer> parent = null;
            // Starts as -1, which never matches a date text, so the first shown photo always opens
            // a header.
            String first = "-1";
            int lastY = 0;
            int lastSession = -1;         // 마지막 세션 정보 할당 (다음 세션 넘어갈 때, 해당 세션 정보 업데이트하기 위함)
            String headerTitle = "";
            for (int i = 0; i < visibleIndexes.size(); i++) {
                Boolean visible = PhotoCache.items.elementAt(visibleIndexes.get(i).intValue()).checked;
                // A null checked counts as shown.
                if (visible == null || visible) {
                    String photoDate = PhotoCache.items.elementAt(visibleIndexes.get(i).intValue()).date;
                    if (!first.equals(photoDate)) {
                        // Photos with an empty date or the epoch date text keep the no-date title.
                        // Others split on dots, or on dashes when that gives fewer than three
                        // parts; the year is left out when it equals the previous header's year.
                        headerTitle = "촬영일 없음";
                        if (!photoDate.equals("") && !photoDate.equals("1970.1.1")) {
                            String[] dates = photoDate.split("\\.");
                            if (dates.length < 3) {
                                dates = photoDate.split("-");
                            }
                            if (dates.length >= 3) {
                                int year = Integer.valueOf(dates[0]);
                                int mon = Integer.valueOf(dates[1]);
                                int day = Integer.valueOf(dates[2]);
                                String dayOfWeek = androidx.fragment.app.WeekdaysAndRows.appendWeekday(year, mon, day, new StringBuilder(), "요일");

                                if (lastY == year)
                                    headerTitle = String.format("%d월 %d일 %s", Integer.valueOf(mon), Integer.valueOf(day), dayOfWeek);
                                else headerTitle = String.format("%d년 %d월 %d일 %s", Integer.valueOf(year), Integer.valueOf(mon), Integer.valueOf(day), dayOfWeek);
                                lastY = year;
                            }
                        }
                        // Today and yesterday override the formatted title.
                        if (photoDate.equals(PageRenderer.getCurrentDate())) {
                            headerTitle = "오늘";
                        } else if (photoDate.equals(PageRenderer.getYesterdayDate())) {
                            headerTitle = "어제";
                        }
                        // A header's checked state is worked out only when the next header starts,
                        // once all its photos have been added.
                        if (lastSession != -1) {           // 다음 세션으로 넘어가는 경우에서 해당 세션 체크 여부 재설정
                            updateSectionChecked(lastSession);
                        }
                        // Header item: value 0, type 1, with the date title.
                        parent = new ListItem<>(Integer.valueOf(0), 1, headerTitle);

                        sectionItems.add(parent);
                        // Photos added below store this index as their sectionPosition.
                        lastSession = sectionItems.size() - 1;      // 현재 확인 중인 세션 위치
                        first = photoDate;
                    }
                    sectionItems.add(new ListItem(visibleIndexes.get(i), 2, headerTitle, lastSession));
                    PhotoCache.items.elementAt(visibleIndexes.get(i).intValue()).orientation = sectionItems.size() - 1;      // 이 섹션에 해당하는 사진의 세션 위치 확인을 위해 세션 위치 업데이트
                    // parent.children collects the grid indexes of this header's photos, which
                    // updateSectionChecked and toggleSection read back.
                    if (headerTitle != null)
                        BundleUtils.addLastIndex(sectionItems, 1, parent.children);
                }
            }
        }
        else {
            // Session sources are neither sorted nor grouped.
            for (int i = 0; i < visibleIndexes.size(); i++) {
                sectionItems.add(new ListItem(visibleIndexes.get(i), 2, ""));
            }
        }

        refreshPhotoGrid();
        // Shows the preview or the strip under the grid, whichever previewVisible selects, and
        // refreshes it.
        if (previewVisible) {
            previewLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            previewToggle.setBackgroundResource(R.drawable.btn_up);
            previewToggle.setVisibility(View.VISIBLE);
            refreshPreviewGallery();
        }
        else {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            previewToggle.setBackgroundResource(R.drawable.btn_down);
            previewToggle.setVisibility(View.VISIBLE);
            refreshSelectedStrip();
        }
    }

    /**
     * Sets a header's checked to true only when every photo under it has a bookmark with the same
     * id from the current source; one unpicked photo makes it false, and a header without children
     * counts as checked.
     */
    public final void updateSectionChecked(int sectionPos) {
        ListItem<Integer> parent = sectionItems.get(sectionPos);
        boolean allYSelected = true;
        for(int j = 0; j < parent.children.size(); j++) {
            int position = sectionItems.get(parent.children.get(j)).value.intValue();

            int session = sourceType;
            Long fileID;

            if (session == 0) {
                PhotoItem photo = PhotoCache.items.elementAt(position);
                fileID = photo.id;
            }
            else {
                ListEntry photo = BookmarkStore.sessions.elementAt(session).entries.elementAt(position);
                fileID = photo.entryId;
            }

            boolean selected = false;
            for(int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
                if(BookmarkStore.bookmarks.get(k).bookId.equals(fileID) && BookmarkStore.bookmarks.get(k).page == session) {
                    selected = true;
                    break;
                }
            }

            if (!selected) {
                allYSelected = false;
                break;
            }
        }
        parent.checked = allYSelected;
    }

    // 섹션 헤더 선택: 전체 해제하거나 섹션의 사진을 차례로 자동 선택
    public static void toggleSection(PhotoBookSelectImageActivity activity, int position) {
        // position is the header's grid index; its photos are read from the items right after it,
        // position + 1 to position + size, so they must directly follow the header.
        ListItem<Integer> section = activity.photoAdapter.getData().get(position);
        if (section.children.size() == 0) {
            return;
        }
        // A checked header unpicks every photo under it and frees their frames.
        if (section.checked) {
            section.checked = false;
            PhotoItem photo = null;
            ListEntry listEntry = null;
            for (int i = 1; i <= section.children.size(); i++) {
                int itemPosition = activity.photoAdapter.getData().get(position + i).value;
                int session = activity.sourceType;
                long fileID;
                if (session == 0) {
                    photo = PhotoCache.items.elementAt(itemPosition);
                    fileID = photo.id;
                } else {
                    listEntry = BookmarkStore.sessions.elementAt(session).entries.elementAt(itemPosition);
                    fileID = listEntry.entryId;
                }
                Long id = fileID;
                int index = -1;
                for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
                    if (BookmarkStore.bookmarks.get(k).bookId.equals(id) && BookmarkStore.bookmarks.get(k).page == session) {
                        index = k;
                        break;
                    }
                }
                if (index >= 0) {
                    Bookmark existBmp = BookmarkStore.bookmarks.get(index);
                    if (existBmp.page == 0) {
                        photo.selected = false;
                    } else {
                        Objects.requireNonNull(listEntry);
                    }
                    BookmarkStore.remove(BookmarkStore.bookmarks, existBmp);
                    // Frees the frame the pick held, then refreshes the preview at that spread or
                    // the strip.
                    activity.selectionGrid.get(existBmp.positionX).set(existBmp.positionY, Boolean.FALSE);
                    if (activity.previewVisible) {
                        activity.showPreviewPage(existBmp.positionX);
                        activity.refreshPreviewGallery();
                    } else {
                        activity.refreshSelectedStrip();
                    }
                }
            }
            activity.refreshPhotoGrid();
        } else if (BookmarkStore.bookmarks.size() == activity.maxSelectCount) {
            activity.showMessage(activity.maxSelectCount + "장의 사진을 선택해 주십시오.");
        } else {
            // Starts placing the section's photos, all of them still to go.
            activity.pendingSection = section;
            activity.remainingCount = section.children.size();
            runAutoSelect(activity.new AutoSelectTask());
        }
    }

    // Runs the auto-select steps on the calling (UI) thread, so bookmarks, slot grid and adapter data change only there.
    private static void runAutoSelect(AutoSelectTask task) {
        // The dismiss listener set in onPreExecute calls this again with a new task, so one
        // section is placed as a chain of tasks, each stopping at the next photo under the minimum
        // size.
        task.onPreExecute();
        task.doInBackground();
        task.onPostExecute(null);
    }

    /**
     * The first call creates the sectioned adapter, a three-column grid, tap and long-tap
     * handling, and a divider that reports drags; later calls only notify the adapter. Every call
     * adds a scroll listener that loads more Instagram items at the end of the list.
     */
    public final void refreshPhotoGrid() {
        if (photoAdapter == null) {
            photoAdapter = new BaseHeaderAdapter<ListItem<Integer>>(sectionItems) {
                @Override
                public void setup() {
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }

                @Override
                public void convert(BaseViewHolder holder, ListItem<Integer> item) {
                    switch (holder.getItemViewType()) {
                        case 1:
                            // Header check icon follows the header's checked state.
                            holder.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
                            holder.setText(R.id.txt_header, item.title);
                            break;
                        case 2:
                            final int position = item.value;
                            final int session = sourceType;
                            String path;
                            Long fileID;
                            Boolean isWithin;

                            // Device photos carry checked from the album filter; session entries
                            // have none and are always shown.
                            if (session == 0) {
                                PhotoItem photo = PhotoCache.items.elementAt(position);
                                path = "file://" + photo.path;
                                fileID = photo.id;
                                isWithin = photo.checked;
                            }
                            else {
                                ListEntry listEntry = BookmarkStore.sessions.elementAt(session).entries.elementAt(position);
                                path = listEntry.tag;
                                fileID = listEntry.entryId;
                                isWithin = null;
                            }

                            boolean selected = false;
                            // A photo counts as picked when any bookmark has its id and the
                            // current source.
                            for(int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
                                if(BookmarkStore.bookmarks.get(i).bookId.equals(fileID) && BookmarkStore.bookmarks.get(i).page == session) {
                                    selected = true;
                                    break;
                                }
                            }

                            if (selected) {
                                holder.setVisible(R.id.iv_close, true);
                                holder.setVisible(R.id.iv_fill, true);
                            }
                            else {
                                holder.setVisible(R.id.iv_close, false);
                                holder.setVisible(R.id.iv_fill, false);
                            }

                            // 사진첩 필터 적용한 경우, 선택된 사진첩에만 포함된 사진과 그렇지 않은 사진을 구분
                            if (isWithin != null && !isWithin) {
                                if (holder.itemView.getVisibility() == View.VISIBLE) {
                                    holder.itemView.setVisibility(View.GONE);
                                    holder.itemView.setLayoutParams(hiddenParams);
                                }
                                break;
                            }

                            // Grid views are reused, so a shown item must get its visibility and
                            // size back.
                            holder.itemView.setVisibility(View.VISIBLE);
                            holder.itemView.setLayoutParams(visibleParams);
                            imageLoader.displayImage(path, ((ImageView) holder.getView(R.id.iv_animal)), displayOptions, null);

                            break;
                    }

                }
            };

            GridLayoutManager gridLayoutManager = new GridLayoutManager(PhotoBookSelectImageActivity.this, 3, GridLayoutManager.VERTICAL, false);
            photoRecycler.setLayoutManager(gridLayoutManager);
            photoRecycler.addOnItemTouchListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                    super.onItemClick(adapter, view, position);
                    int viewType = photoAdapter.getItemViewType(position);
                    switch (viewType) {
                        case 1:
                            toggleSection(PhotoBookSelectImageActivity.this, position);
                            break;
                        case 2:
                            int itemPosition = photoAdapter.getData().get(position).value;

                            // Taps are ignored while a download runs.
                            if (!canSelect) {
                                return;
                            }

                            final Bookmark newSelection = new Bookmark();
                            final PhotoItem photo;
                            final ListEntry listEntry;

                            newSelection.page = sourceType;
                            if (sourceType == 0) {
                                photo = PhotoCache.items.elementAt(itemPosition);
                                newSelection.bookId = photo.id;
                                listEntry = null;
                            } else {
                                listEntry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(itemPosition);
                                newSelection.bookId = listEntry.entryId;
                                photo = null;
                            }

                            try {
                                // An index below 0 means this photo is not picked yet.
                                int index = BookmarkStore.indexOf(BookmarkStore.bookmarks, newSelection);
                                if (0 > index) {        // 선택 처리
                                    if (BookmarkStore.bookmarks.size() == maxSelectCount) {
                                        showMessage(maxSelectCount + "장의 사진을 선택해 주십시오.");
                                        return;
                                    }

                                    int width = 0;
                                    int height = 0;

                                    if (photo != null) {
                                        // Dimensions are loaded lazily the first time they are
                                        // needed; the EXIF date goes to title.
                                        if (photo.width == 0 || photo.height == 0) {
                                            photo.loadDimensions();
                                            photo.title = PageRenderer.readExifDate(photo.path);
                                        }
                                        width = photo.width;
                                        height = photo.height;
                                        int rotation = AppUtils.getExifRotation(photo.path);

                                        // A rotation of 90 or 270 swaps a landscape size so the
                                        // checks see the displayed shape: 4000 by 3000 rotated 90
                                        // is checked as 3000 by 4000.
                                        if (90 == rotation || 270 == rotation) {
                                            if (photo.width > photo.height) {
                                                width = photo.height;
                                                height = photo.width;
                                            }
                                        }
                                    }

                                    String type;
                                    String imagePath;
                                    long fileSize;

                                    if (newSelection.page == 0) {
                                        type = photo.extension;
                                        imagePath = photo.path;
                                        fileSize = photo.size;
                                    } else {
                                        // Session photos take their size from the entry and start
                                        // downloading to the session directory under label plus
                                        // _.jpg. fileSize is set to exactly the 30 MB limit
                                        // (31457280 = 30 × 1024 × 1024), so the size check never
                                        // rejects them.
                                        width = listEntry.width;
                                        height = listEntry.height;
                                        type = listEntry.imageUrl;
                                        final String urlName = StoragePaths.sessionDirs[newSelection.page] + listEntry.label;
                                        imagePath = listEntry.description;
                                        new DownloadPhotoTask(listEntry.tag, urlName + "_.jpg").execute();
                                        fileSize = 31457280L;
                                    }

                                    // 이미지 사이즈가 음수인 경우는 형식 확인 불가
                                    String sType = (width < 0 || height < 0) ? "UNKNOWN" : type;

                                    int page = 0;
                                    int spot = 0;
                                    boolean empty = false;
                                    // Row-major search for the first free frame; with no free
                                    // frame, page and spot stay 0.
                                    for (int ii = 0; ii < selectionGrid.size(); ii++) {
                                        for (int jj = 0; jj < selectionGrid.get(ii).size(); jj++) {
                                            if (!selectionGrid.get(ii).get(jj)) {
                                                page = ii;
                                                spot = jj;
                                                empty = true;
                                                break;
                                            }
                                        }
                                        if (empty) break;
                                    }

                                    final int x = page;
                                    final int y = spot;
                                    // The minimum size of the frame the photo would fill decides
                                    // the low-resolution warning.
                                    int minWid = minSizes.get(x).get(y).width;
                                    int minHet = minSizes.get(x).get(y).height;

                                    PhotoCheckDialog dialog = new PhotoCheckDialog(PhotoBookSelectImageActivity.this);

                                    if (newSelection.page == 0) {
                                        dialog.local = false;
                                    } else {
                                        dialog.local = true;
                                    }

                                    dialog.recommendWidth = minWid;
                                    dialog.recommendHeight = minHet;
                                    dialog.photoWidth = width;
                                    dialog.photoHeight = height;
                                    // Runs after any warning: confirming adds the pick flagged,
                                    // which makes the preview draw the low-resolution alert on its
                                    // frame.
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dlg) {
                                            if (((PhotoCheckDialog) dlg).confirmed) {
                                                if (newSelection.page == 0) {
                                                    photo.selected = true;
                                                } else {
                                                    Objects.requireNonNull(listEntry);
                                                }
                                                newSelection.positionX = x;
                                                newSelection.positionY = y;
                                                newSelection.flagged = true;
                                                BookmarkStore.bookmarks.add(newSelection);
                                                selectionGrid.get(x).set(y, true);

                                                // currentPage stays on this spread while it has free
                                                // frames, else moves on: filling the last frame of
                                                // spread 3 gives 4, which showPreviewPage clamps to
                                                // the last spread.
                                                boolean hasEmpty = false;
                                                for (int k = 0; k < selectionGrid.get(x).size(); k++) {
                                                    if (!selectionGrid.get(x).get(k)) {
                                                        hasEmpty = true;
                                                        break;
                                                    }
                                                }
                                                if (hasEmpty) {
                                                    currentPage = x;
                                                } else {
                                                    currentPage = x + 1;
                                                }

                                                // Rechecks the header of the tapped photo.
                                                updateSectionChecked(sectionItems.get(position).sectionPosition);
                                                refreshPhotoGrid();
                                                if (previewVisible) {
                                                    showPreviewPage(currentPage);
                                                    refreshPreviewGallery();
                                                    return;
                                                }
                                                refreshSelectedStrip();
                                            }
                                        }
                                    });

                                    // Checks run in order and only the first failure is reported:
                                    // a type other than jpg, jpeg, png, heic or heif in any case,
                                    // a side over 13000 pixels, more than 30 MB, then a side under
                                    // the frame's minimum.
                                    if (!"jpg".equals(sType.toLowerCase()) && !"jpeg".equals(sType.toLowerCase()) && !"png".equals(sType.toLowerCase())
                                            && !"heic".equals(sType.toLowerCase()) && !"heif".equals(sType.toLowerCase())) {
                                        dialog.photoPaths.add(imagePath);
                                        dialog.photoTypes.add("PNG");
                                        dialog.hideCheckBox = true;
                                        dialog.show();
                                    } else if (width > 13000 || height > 13000) {
                                        dialog.photoPaths.add(imagePath);
                                        dialog.photoTypes.add("HIGH");
                                        dialog.hideCheckBox = true;
                                        dialog.show();
                                    } else if (fileSize > 31457280L) {      // 개별 사진 용량 제한 (장당 30MB 제한)
                                        dialog.photoPaths.add(imagePath);
                                        dialog.photoTypes.add("SIZE");
                                        dialog.hideCheckBox = true;
                                        dialog.show();
                                    } else if (width < minWid || height < minHet) {     // 최소 사이즈 미만
                                        dialog.photoPaths.add(imagePath);
                                        dialog.photoTypes.add("LOW");
                                        dialog.hideCheckBox = true;
                                        dialog.show();
                                    } else {
                                        if (newSelection.page == 0) {
                                            photo.selected = true;
                                        } else {
                                            Objects.requireNonNull(listEntry);
                                        }
                                        newSelection.positionX = x;
                                        newSelection.positionY = y;
                                        newSelection.flagged = false;
                                        BookmarkStore.bookmarks.add(newSelection);
                                        selectionGrid.get(x).set(y, true);

                                        // Ends with currentPage at x when the spread still has a
                                        // free frame, or x + 1 when all its frames are now filled.
                                        for (int k = 0; k < selectionGrid.get(x).size(); k++) {
                                            if (!selectionGrid.get(x).get(k)) {
                                                currentPage = x;
                                                break;
                                            } else currentPage = x + 1;
                                        }

                                        updateSectionChecked(sectionItems.get(position).sectionPosition);
                                        refreshPhotoGrid();
                                        if (previewVisible) {
                                            showPreviewPage(currentPage);
                                            refreshPreviewGallery();
                                        } else refreshSelectedStrip();
                                    }
                                } else {        // 선택 해제
                                    // Unpicking frees the frame and shows the spread it was on.
                                    Bookmark existBmp = BookmarkStore.bookmarks.get(index);
                                    if (existBmp.page == 0) {
                                        photo.selected = false;
                                    } else {
                                        Objects.requireNonNull(listEntry);
                                    }

                                    BookmarkStore.remove(BookmarkStore.bookmarks, existBmp);
                                    selectionGrid.get(existBmp.positionX).set(existBmp.positionY, false);
                                    updateSectionChecked(sectionItems.get(position).sectionPosition);
                                    refreshPhotoGrid();
                                    if (previewVisible) {
                                        showPreviewPage(existBmp.positionX);
                                        refreshPreviewGallery();
                                    } else refreshSelectedStrip();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemLongClick(adapter, view, position);
                    if (photoAdapter.getItemViewType(position) == 2) {
                        if (longPressMode) {                    // 드래그 후 한 번 더 호출되는 경우 무시
                            longPressMode = false;
                        }
                        else {
                            int itemPosition = photoAdapter.getData().get(position).value;

                            if (sourceType == 0) {
                                PhotoItem photo = PhotoCache.items.elementAt(itemPosition);
                                final long fileID = photo.id;
                                // Dimensions are loaded before the viewer opens so it has the
                                // photo's size.
                                if (photo.width == 0 || photo.height == 0) {
                                    photo.loadDimensions();
                                    photo.date = PageRenderer.readExifDate(photo.path);
                                }
                            }

                            Intent intent = new Intent(PhotoBookSelectImageActivity.this, ImageZoomViewerActivity.class);
                            intent.putExtra("FromSNS", sourceType);
                            intent.putExtra("IMG_COUNT", maxSelectCount);
                            intent.putExtra("ImageList", visibleIndexes);
                            intent.putExtra("SelectStatus", selectionGrid);
                            intent.putExtra("MinWidHet", minSizes);
                            intent.putExtra("Sel", itemPosition);
                            startActivityForResult(intent, requestImageZoom);
                        }
                    }
                }
            });
            // A drag ending sets longPressMode and toggles the header at the drop position.
            ItemDragListener dragListener = new ItemDragListener() {
                @Override
                public void onDragStarted(View viewHolder, int from, int to) {
                }

                @Override
                public void onDragEnded(View viewHolder, int from, int to) {
                    longPressMode = true;
                    toggleSection(PhotoBookSelectImageActivity.this, to);
                }
            };

            DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(1);
            dividerBuilder.drawableId = R.drawable.divider;
            dividerBuilder.drawLast = false;
            dividerBuilder.listener = dragListener;
            photoRecycler.addItemDecoration(dividerBuilder.build());

            photoRecycler.setAdapter(photoAdapter);
        }
        else {
            photoAdapter.notifyDataSetChanged();
        }

        photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 인스타그램 목록 끝에 도달하면 다음 사진 불러오기
                if (!recyclerView.canScrollVertically(1)) {
                    // Only for Instagram with more than 23 items shown: rereads the saved session
                    // and raises the limit to the shown count plus 100, so 96 shown gives 196.
                    if (sourceType == sourceInstagram && visibleIndexes.size() > 23) {
                        SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                        instagramSession = prefs.getString("account_instagram_session", "");
                        instagramLimit = visibleIndexes.size() + 100;

                        if (!loadingInstagram) {
                            new InstagramLoadTask().execute();
                        }
                    }
                }
            }
        });

    }


    /**
     * Places pendingSection's photos in order into free frames; runAutoSelect calls its steps
     * directly. Photos that pass the checks are placed without a dialog, and the first acceptable
     * photo under the minimum stops the task with its dialog filled in.
     */
    public class AutoSelectTask extends AsyncTask<Void, Integer, Void> {

        public PhotoCheckDialog dialog;

        @Override
        public Void doInBackground(Void... params) {
            PhotoCheckDialog dialog = this.dialog;

            // At the limit nothing more is placed.
            if (BookmarkStore.bookmarks.size() == maxSelectCount) {
                return null;
            }

            while (remainingCount > 0) {
                ArrayList<Integer> children = pendingSection.children;
                // children.size() - remainingCount walks front to back: with 5 children and 5
                // remaining it reads child 0, with 3 remaining child 2. Children hold grid
                // indexes, whose items hold the photo index.
                int index = children.get(children.size() - remainingCount).intValue();
                int bookIndex = photoAdapter.getData().get(index).value;
                PhotoItem photo;
                ListEntry listEntry;
                Bookmark selection = new Bookmark();
                selection.page = sourceType;
                if (sourceType == 0) {
                    photo = PhotoCache.items.elementAt(bookIndex);
                    selection.bookId = photo.id;
                    listEntry = null;
                } else {
                    listEntry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(bookIndex);
                    selection.bookId = listEntry.entryId;
                    photo = null;
                }

                // Already picked photos are counted off and skipped.
                if (BookmarkStore.indexOf(BookmarkStore.bookmarks, selection) >= 0) {
                    remainingCount--;
                    continue;
                }

                if (photo.width == 0 || photo.height == 0) {
                    photo.loadDimensions();
                    photo.date = PageRenderer.readExifDate(photo.path);
                }
                int itemWidth = photo.width;
                int itemHeight = photo.height;
                int rotation = AppUtils.getExifRotation(photo.path);
                if (90 == rotation || 270 == rotation) {
                    if (photo.width > photo.height) {
                        itemWidth = photo.height;
                        itemHeight = photo.width;
                    }
                }

                String type;
                String imagePath;
                long fileSize;
                if (selection.page == 0) {
                    type = photo.extension;
                    imagePath = photo.path;
                    fileSize = photo.size;
                } else {
                    itemWidth = listEntry.width;
                    itemHeight = listEntry.height;
                    type = listEntry.imageUrl;
                    imagePath = listEntry.description;
                    fileSize = 31457280L;
                }

                if (itemWidth < 0 || itemHeight < 0) {
                    type = "UNKNOWN";
                }

                int x = 0;
                int y = 0;
                boolean empty = false;
                // First free frame in row-major order decides the minimum size.
                for (int ii = 0; ii < selectionGrid.size(); ii++) {
                    for (int jj = 0; jj < selectionGrid.get(ii).size(); jj++) {
                        if (!selectionGrid.get(ii).get(jj).booleanValue()) {
                            x = ii;
                            y = jj;
                            empty = true;
                            break;
                        }
                    }
                    if (empty) break;
                }

                int minWid = minSizes.get(x).get(y).width;
                int minHet = minSizes.get(x).get(y).height;
                // Puts the shorter side in itemWidth before the minimum checks: 4000 by 3000
                // becomes 3000 by 4000.
                if (itemWidth > itemHeight) {
                    int temp = itemHeight;
                    itemHeight = itemWidth;
                    itemWidth = temp;
                }

                // Acceptable means a jpg, jpeg, png, heic or heif type in any case, both sides at
                // most 13000 pixels, and at most 30 MB.
                boolean acceptable = ("jpg".equals(type.toLowerCase()) || "jpeg".equals(type.toLowerCase()) || "png".equals(type.toLowerCase())
                        || "heic".equals(type.toLowerCase()) || "heif".equals(type.toLowerCase()))
                        && itemWidth <= 13000 && itemHeight <= 13000 && fileSize <= 31457280L;

                // After the dialog's box was checked, every acceptable photo is taken without
                // asking, flagged when under the frame's minimum.
                if (autoFilling) {
                    // 저화질 사진도 확인 없이 선택
                    if (acceptable) {
                        if (selection.page == 0) {
                            photo.selected = true;
                        } else {
                            Objects.requireNonNull(listEntry);
                        }
                        selection.positionX = x;
                        selection.positionY = y;
                        if (itemWidth < minWid || itemHeight < minHet) {
                            selection.flagged = true;
                        }
                        BookmarkStore.bookmarks.add(selection);
                        selectionGrid.get(x).set(y, Boolean.TRUE);
                        boolean hasEmpty = false;
                        for (int i = 0; i < selectionGrid.get(x).size(); i++) {
                            if (!selectionGrid.get(x).get(i).booleanValue()) {
                                hasEmpty = true;
                                break;
                            }
                        }
                        // x moves to the next spread when this one is full, so currentPage points
                        // at the spread after it.
                        if (!hasEmpty) {
                            x++;
                        }
                        currentPage = x;
                        remainingCount--;
                        if (BookmarkStore.bookmarks.size() == maxSelectCount) {
                            return null;
                        }
                    } else {
                        remainingCount--;
                    }
                    continue;
                }

                if (acceptable) {
                    if (itemWidth >= minWid && itemHeight >= minHet) {
                        if (selection.page == 0) {
                            photo.selected = true;
                        } else {
                            Objects.requireNonNull(listEntry);
                        }
                        selection.positionX = x;
                        selection.positionY = y;
                        if (itemWidth < minWid || itemHeight < minHet) {
                            selection.flagged = true;
                        }
                        BookmarkStore.bookmarks.add(selection);
                        selectionGrid.get(x).set(y, Boolean.TRUE);
                        boolean hasEmpty = false;
                        for (int i = 0; i < selectionGrid.get(x).size(); i++) {
                            if (!selectionGrid.get(x).get(i).booleanValue()) {
                                hasEmpty = true;
                                break;
                            }
                        }
                        if (!hasEmpty) {
                            x++;
                        }
                        currentPage = x;
                        remainingCount--;
                        if (BookmarkStore.bookmarks.size() == maxSelectCount) {
                            return null;
                        }
                        continue;
                    }
                    // 저화질 사진은 확인창을 띄우고 중단
                    dialog.cacheEntry = photo;
                    dialog.photoWidth = itemWidth;
                    dialog.photoHeight = itemHeight;
                    dialog.photoPaths.add(imagePath);
                    dialog.photoTypes.add("LOW");
                    dialog.recommendWidth = minWid;
                    dialog.recommendHeight = minHet;
                    return null;
                }
                // Photos that fail the type, pixel or file size checks are skipped.
                remainingCount--;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            // The dialog opens only when a photo under the minimum stopped the loop.
            if (dialog.cacheEntry != null) {
                dialog.show();
            }
            // The final refresh waits until the section is done or the limit is reached; while a
            // dialog is open, a later task in the chain does it.
            if (remainingCount == 0 || BookmarkStore.bookmarks.size() == maxSelectCount) {
                autoFilling = false;
                updateSectionChecked(sectionItems.get(pendingSection.children.get(0).intValue()).sectionPosition);
                refreshPhotoGrid();
                if (previewVisible) {
                    showPreviewPage(currentPage);
                    refreshPreviewGallery();
                } else {
                    refreshSelectedStrip();
                }
            }
        }

        @Override
        public void onPreExecute() {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            dialog = new PhotoCheckDialog(PhotoBookSelectImageActivity.this);
            dialog.local = false;
            dialog.cacheEntry = null;
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dlg) {
                    PhotoCheckDialog disDlg = (PhotoCheckDialog) dlg;
                    if(disDlg.confirmed) {      // 해당 장 예약이미지로 선택
                        // Places the photo that stopped the loop in the first free frame, flagged.
                        disDlg.cacheEntry.selected = true;

                        boolean empty = false;
                        int x = 0;
                        int y = 0;
                        for(int i = 0; i < selectionGrid.size(); i++) {
                            for(int j = 0; j < selectionGrid.get(i).size(); j++) {
                                if(!selectionGrid.get(i).get(j).booleanValue()) {
                                    x = i;
                                    y = j;
                                    empty = true;
                                    break;
                                }
                            }
                            if(empty)
                                break;
                        }

                        Bookmark newSelection = new Bookmark();
                        newSelection.page = 0;
                        newSelection.bookId = disDlg.cacheEntry.id;
                        newSelection.flagged = true;
                        newSelection.positionX = x;
                        newSelection.positionY = y;
                        BookmarkStore.bookmarks.add(newSelection);
                        selectionGrid.get(x).set(y, true);
                        boolean b = false;
                        for(int i = 0; i < selectionGrid.get(x).size(); i++) {
                            if(!selectionGrid.get(x).get(i).booleanValue()) {
                                b = true;
                                break;
                            }
                        }

                        // currentPage follows the same rule as the tap path: this spread while it
                        // has free frames, else the next.
                        if(b) {
                            currentPage = x;
                        } else {
                            currentPage = x + 1;
                        }

                        // The dialog's checkbox turns on taking the rest of the section without
                        // asking.
                        if(disDlg.checked) {
                            autoFilling = true;
                        } else {
                            autoFilling = false;
                        }

                    }

                    // Confirmed or not, steps past that photo and starts a new task for the rest
                    // of the section.
                    remainingCount--;
                    runAutoSelect(new AutoSelectTask());
                }

            });
        }
    }

    /**
     * Copies a remote photo to a local path while blocking picks and showing the copy animation;
     * the preview then redraws with the new file.
     */
    public class DownloadPhotoTask extends AsyncTask<Void, Void, Void> {
        public String url;
        public String path;

        public DownloadPhotoTask(String url, String path) {
            this.url = url;
            this.path = path;
        }

        @Override
        public void onPreExecute() {
            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            }
            copyingHandler.sendEmptyMessage(0);
            // Picks stay blocked until onPostExecute.
            canSelect = false;
        }

        @Override
        public Void doInBackground(Void... params) {
            // An existing file is not downloaded again.
            if (!new File(path).exists()) {
                AppUtils.downloadFile(url, path);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Redraws the preview so a frame waiting for this file now shows it.
            refreshPreviewGallery();
            if (findViewById(R.id.applyLayout) != null) {
                findViewById(R.id.applyLayout).setVisibility(View.GONE);
            }
            copyingHandler.removeMessages(0);
            canSelect = true;
            runOnUiThread(new NoOpRunnable(this));
        }
    }

    /**
     * Select-all flow from position initIndex of the shown photos. Normally it calls itself once
     * per photo, stopping at a dialog for each photo under the minimum; once the dialog's box is
     * checked, autoFilling switches to one loop over the rest.
     */
    public void autoSelectPhotos(final int initIndex) {

        // Only the first call shows the loading overlay.
        if (initIndex == 0) {
            if (findViewById(R.id.layoutLoading) != null) {
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
        }

        PhotoCheckDialog dialog = new PhotoCheckDialog(PhotoBookSelectImageActivity.this);

        currentPosition = initIndex;

        // Ends at the last photo or at the limit, refreshing the grid and hiding the overlay.
        if (!(initIndex < photoCount && BookmarkStore.bookmarks.size() < maxSelectCount)) {
            refreshPhotoGrid();
            if (previewVisible)
                refreshPreviewGallery();
            else refreshSelectedStrip();
            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            return;
        }

        if (autoFilling) {
            // 남은 사진을 확인창 없이 한 번에 선택
            boolean keepLowQuality = continueSelecting;
            int total;
            // The loop bound depends on the source: the session's count, all device photos, or the
            // chosen album's count.
            if (sourceType != 0) {
                total = BookmarkStore.sessions.elementAt(sourceType).count;
            } else if (galleryId < 0) {
                total = PhotoCache.items.size();
            } else {
                total = PhotoCache.countItemsInAlbum(galleryId);
            }
            for (int position = currentPosition; position < total && BookmarkStore.bookmarks.size() < maxSelectCount; position++) {
                Bookmark selection = new Bookmark();
                PhotoItem photo;
                ListEntry listEntry;
                int itemWidth;
                int itemHeight;
                String type;
                long fileSize;
                if (sourceType == 0) {
                    // Device photos go through visibleIndexes, session photos use the position as
                    // the entry index.
                    photo = PhotoCache.items.elementAt(visibleIndexes.get(position).intValue());
                    itemWidth = photo.width;
                    itemHeight = photo.height;
                    selection.page = 0;
                    selection.bookId = photo.id;
                    type = photo.extension;
                    fileSize = photo.size;
                    listEntry = null;
                } else {
                    listEntry = BookmarkStore.sessions.elementAt(sourceType).entries.get(position);
                    itemWidth = listEntry.width;
                    itemHeight = listEntry.height;
                    selection.page = sourceType;
                    selection.bookId = listEntry.entryId;
                    type = listEntry.imageUrl;
                    photo = null;
                    fileSize = 31457280L;
                }

                int x = 0;
                int y = 0;
                boolean empty = false;
                for (int ii = 0; ii < selectionGrid.size(); ii++) {
                    for (int jj = 0; jj < selectionGrid.get(ii).size(); jj++) {
                        if (!selectionGrid.get(ii).get(jj).booleanValue()) {
                            x = ii;
                            y = jj;
                            empty = true;
                            break;
                        }
                    }
                    if (empty) break;
                }

                int minWid = minSizes.get(x).get(y).width;
                int minHet = minSizes.get(x).get(y).height;

                // Takes photos not yet picked with an allowed type, sides at most 13000 pixels and
                // at most 30 MB, plus the frame's minimum unless keepLowQuality is set.
                if (!BookmarkStore.contains(BookmarkStore.bookmarks, selection)
                        && ("jpg".equals(type.toLowerCase()) || "jpeg".equals(type.toLowerCase()) || "png".equals(type.toLowerCase())
                        || "heic".equals(type.toLowerCase()) || "heif".equals(type.toLowerCase()))
                        && itemWidth <= 13000 && itemHeight <= 13000 && fileSize <= 31457280L
                        && (keepLowQuality || itemWidth >= minWid && itemHeight >= minHet)) {
                    if (sourceType == 0) {
                        photo.selected = true;
                    } else {
                        Objects.requireNonNull(listEntry);
                    }
                    selection.positionX = x;
                    selection.positionY = y;
                    BookmarkStore.bookmarks.add(selection);
                    selectionGrid.get(x).set(y, Boolean.TRUE);
                    currentPage = x;
                    if (previewVisible) {
                        showPreviewPage(x);
                    }
                }
                // Rechecks the header of every visited photo, picked or not.
                updateSectionChecked(sectionItems.get(findSectionPosition(position)).sectionPosition);
            }
            refreshPhotoGrid();
            if (previewVisible)
                refreshPreviewGallery();
            else refreshSelectedStrip();
            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            // The batch runs once, then later passes go back to asking.
            autoFilling = false;
            return;
        }

        // 한 장씩 확인하며 선택
        final Bookmark selection = new Bookmark();
        final PhotoItem photo;
        final ListEntry listEntry;
        int itemWidth;
        int itemHeight;
        String type;
        String imagePath;
        long fileSize;
        if (sourceType == 0) {
            // Reads the photo at currentPosition of the shown list, loading its size the first
            // time.
            photo = PhotoCache.items.elementAt(visibleIndexes.get(currentPosition).intValue());
            selection.bookId = photo.id;
            selection.page = 0;
            if (photo.width == 0 || photo.height == 0) {
                photo.loadDimensions();
                photo.date = PageRenderer.readExifDate(photo.path);
            }
            itemWidth = photo.width;
            itemHeight = photo.height;
            type = photo.extension;
            imagePath = photo.path;
            fileSize = photo.size;
            listEntry = null;
        } else {
            listEntry = BookmarkStore.sessions.elementAt(sourceType).entries.get(currentPosition);
            selection.bookId = listEntry.entryId;
            selection.page = sourceType;
            itemWidth = listEntry.width;
            itemHeight = listEntry.height;
            type = listEntry.imageUrl;
            // Session photos are checked under their local path in the session directory.
            imagePath = StoragePaths.sessionDirs[selection.page] + listEntry.label;
            fileSize = 31457280L;
            photo = null;
        }

        if (selection.page == 0) {
            dialog.local = false;
        } else {
            dialog.local = true;
        }

        int page = 0;
        int spot = 0;
        boolean empty = false;
        for (int ii = 0; ii < selectionGrid.size(); ii++) {
            for (int jj = 0; jj < selectionGrid.get(ii).size(); jj++) {
                if (!selectionGrid.get(ii).get(jj).booleanValue()) {
                    page = ii;
                    spot = jj;
                    empty = true;
                    break;
                }
            }
            if (empty) break;
        }

        final int x = page;
        final int y = spot;
        int minWid = minSizes.get(x).get(y).width;
        int minHet = minSizes.get(x).get(y).height;

        // A photo that is already picked only moves the walk forward.
        if (!BookmarkStore.contains(BookmarkStore.bookmarks, selection)) {
            if (("jpg".equals(type.toLowerCase()) || "jpeg".equals(type.toLowerCase()) || "png".equals(type.toLowerCase())
                    || "heic".equals(type.toLowerCase()) || "heif".equals(type.toLowerCase()))
                    && itemWidth <= 13000 && itemHeight <= 13000 && fileSize <= 31457280L) {
                if (itemWidth >= minWid && itemHeight >= minHet) {
                    if (selection.page == 0) {
                        photo.selected = true;
                    } else {
                        Objects.requireNonNull(listEntry);
                    }
                    selection.positionX = x;
                    selection.positionY = y;
                    selection.flagged = false;
                    BookmarkStore.bookmarks.add(selection);
                    selectionGrid.get(x).set(y, Boolean.TRUE);
                    currentPage = x;
                    showPreviewPage(x);
                    updateSectionChecked(sectionItems.get(findSectionPosition(currentPosition)).sectionPosition);
                    // Moves to the next photo and either ends at the last photo or the limit, or
                    // calls itself again; each photo adds one call level.
                    if (++currentPosition >= photoCount || BookmarkStore.bookmarks.size() >= maxSelectCount) {
                        refreshPhotoGrid();
                        if (previewVisible)
                            refreshPreviewGallery();
                        else refreshSelectedStrip();
                        if (findViewById(R.id.layoutLoading) != null)
                            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        loadingHandler.removeMessages(0);
                        return;
                    }
                    autoSelectPhotos(currentPosition);
                } else {
                    // 최소 사이즈 미만: 저화질 확인창 준비
                    if (selection.page == 0) {
                        photo.selected = true;
                    } else {
                        Objects.requireNonNull(listEntry);
                    }
                    dialog.recommendWidth = minWid;
                    dialog.recommendHeight = minHet;
                    dialog.photoWidth = itemWidth;
                    dialog.photoHeight = itemHeight;
                    dialog.photoPaths.add(imagePath);
                    dialog.photoTypes.add("LOW");
                }
            } else {
                updateSectionChecked(sectionItems.get(findSectionPosition(currentPosition)).sectionPosition);
                if (++currentPosition >= photoCount || BookmarkStore.bookmarks.size() >= maxSelectCount) {
                    refreshSelectedStrip();
                    refreshPhotoGrid();
                    refreshPreviewGallery();
                    if (findViewById(R.id.layoutLoading) != null)
                        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                    loadingHandler.removeMessages(0);
                    return;
                }
                autoSelectPhotos(currentPosition);
            }
        } else {
            updateSectionChecked(sectionItems.get(findSectionPosition(currentPosition)).sectionPosition);
            if (++currentPosition >= photoCount || BookmarkStore.bookmarks.size() >= maxSelectCount) {
                refreshPhotoGrid();
                if (previewVisible)
                    refreshPreviewGallery();
                else refreshSelectedStrip();
                if (findViewById(R.id.layoutLoading) != null)
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler.removeMessages(0);
                return;
            }
            autoSelectPhotos(currentPosition);
        }

        // Only the branch under the minimum leaves paths in this call's dialog; the other branches
        // have already moved on.
        if (dialog.photoPaths.size() > 0) {
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dlg) {
                    PhotoCheckDialog disDlg = (PhotoCheckDialog) dlg;
                    // Confirming adds the pick flagged and sets continueSelecting, so a later
                    // batch also takes photos under the minimum.
                    if (disDlg.confirmed) {
                        if (selection.page == 0) {
                            photo.selected = true;
                        } else {
                            Objects.requireNonNull(listEntry);
                        }
                        selection.positionX = x;
                        selection.positionY = y;
                        selection.flagged = true;
                        BookmarkStore.bookmarks.add(selection);
                        selectionGrid.get(x).set(y, Boolean.TRUE);
                        currentPage = x;
                        continueSelecting = true;
                    } else {
                        // Declining leaves the frame free and turns off taking photos under the
                        // minimum.
                        selectionGrid.get(x).set(y, Boolean.FALSE);
                        continueSelecting = false;
                    }
                    updateSectionChecked(sectionItems.get(findSectionPosition(currentPosition)).sectionPosition);
                    int nextPosition = ++currentPosition;
                    // The checkbox switches the rest of the walk to batch mode.
                    if (disDlg.checked) {
                        autoFilling = true;
                    } else {
                        autoFilling = false;
                    }
                    if (nextPosition < photoCount && BookmarkStore.bookmarks.size() < maxSelectCount) {
                        autoSelectPhotos(currentPosition);
                        return;
                    }
                    refreshPhotoGrid();
                    if (previewVisible)
                        refreshPreviewGallery();
                    else refreshSelectedStrip();
                    if (findViewById(R.id.layoutLoading) != null)
                        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                    loadingHandler.removeMessages(0);
                }
            });
        }
    }

    /**
     * Clamps only at the top, moves the gallery and labels the two halves: 0 is the back and front
     * cover, 1 the prologue, the last the epilogue, otherwise pages 2n - 2 and 2n - 1, so spread 3
     * shows 4P and 5P.
     */
    public final void showPreviewPage(int pageNo) {
        if (previewGallery != null) {
            if (pageNo > pageTotal - 1) pageNo = pageTotal - 1;
            currentPage = pageNo;
            previewGallery.setSelection(pageNo);
            if (pageNo == 0) {
                leftPageTitle.setText("커버 뒤");
                rightPageTitle.setText("커버 앞");
            }
            else if (pageNo == 1) {
                leftPageTitle.setText("프롤로그");
                rightPageTitle.setText("프롤로그");
            }
            else if (pageNo == pageTotal - 1) {
                leftPageTitle.setText("에필로그");
                rightPageTitle.setText("에필로그");
            }
            else {
                leftPageTitle.setText(String.valueOf((pageNo*2) - 2) + "P");
                rightPageTitle.setText(String.valueOf((pageNo*2) - 1) + "P");
            }
        }
    }

    public final void refreshPreviewGallery() {
        // The adapter is created once; later calls only notify, and getView redraws the spreads.
        if (previewAdapter == null) {
            previewAdapter = new PagePreviewAdapter(this, productInfo);
            previewGallery.setAdapter(previewAdapter);
        }
        else {
            previewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the count of picks against the limit and the horizontal strip of picks, where
     * tapping an item removes that pick. The strip is then scrolled to its end after 300 ms, using
     * 80 dp converted to pixels.
     */
    public final void refreshSelectedStrip() {
        final HorizontalListView listView = findViewById(R.id.selPhotoListView);

        if (findViewById(R.id.txtSelInfo) == null)
            return;

        if (BookmarkStore.bookmarks == null)
            return;

        // 하단 X/X 장 표시 텍스트 적용
        TextView countText = findViewById(R.id.txtSelInfo);
        // Count text carries font color markup: the pick count in one color, the limit in white.
        StringBuilder countBuilder = new StringBuilder("<font color='#ffc73c'>");
        TextFormatter.appendSize(BookmarkStore.bookmarks, countBuilder, "</font>장 / <font color='#ffffff'>");
        TextFormatter.setText(countBuilder, maxSelectCount, "</font>장", countText);

        // The strip adapter and its remove listener are created once.
        if (faceOptions == null) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bookmark bookmark = (Bookmark) view.getTag();
                    BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                    // A slot outside the grid is caught and printed; the pick is still removed.
                    try {
                        selectionGrid.get(bookmark.positionX).set(bookmark.positionY, false);
                    } catch (IndexOutOfBoundsException exception) {
                        exception.printStackTrace();
                    }
                    if (bookmark.page == 0) {
                        PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
                        photo.selected = false;
                        // The photo's grid item (its index in PhotoCache.items) gives the section to recheck.
                        int photoIndex = PhotoCache.items.indexOf(photo);
                        for (ListItem<Integer> sectionItem : sectionItems) {
                            if (sectionItem.itemType == 2 && sectionItem.value == photoIndex) {
                                updateSectionChecked(sectionItem.sectionPosition);
                                break;
                            }
                        }
                    } else {
                        // Session picks look their entry up by bookId as an index.
                        ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.get(bookmark.bookId.intValue());
                        Objects.requireNonNull(entry);
                    }

                    refreshPhotoGrid();
                    refreshSelectedStrip();
                }
            };
            faceOptions = new FaceCheckConfig(this, clickListener, displayOptions, imageLoader);
            listView.setAdapter(faceOptions);
        }
        faceOptions.notifyDataSetChanged();
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, AppUtils.dipToPx(PhotoBookSelectImageActivity.this, 80.0f), listView);
                return true;
            }
        }).sendEmptyMessageDelayed(0, 300);
    }

    /**
     * Acts only on RESULT_OK. The zoom viewer returns an updated slot grid that replaces
     * selectionGrid; each login screen switches the grid to its source and lists all of that
     * session's entries without sorting.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == requestImageZoom) {                // 이미지 확대보기 화면에서 예약이미지 선택/해제 시 처리
                // Replaces the grid object itself, so the new one must have the same spread and
                // frame layout.
                selectionGrid = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
                refreshPhotoGrid();
                if (previewVisible)
                    refreshPreviewGallery();
                else refreshSelectedStrip();
            }
            else if (requestCode == requestKakaoLogin) {
                // sourceLocal (1) is the session the Kakao button reads.
                sourceType = sourceLocal;

                titleText.setText("카카오스토리");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView arrow = findViewById(R.id.imageGallerySelect);
                arrow.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                // 세션의 모든 사진 인덱스 추가
                for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {
                }

                rebuildSections(0);
            }
            else if (requestCode == requestGoogleLogin) {
                sourceType = sourceGoogle;

                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView arrow = findViewById(R.id.imageGallerySelect);
                arrow.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {
                }

                rebuildSections(0);
            }
            else if (requestCode == requestFacebookLogin) {
                sourceType = sourceFacebook;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView arrow = findViewById(R.id.imageGallerySelect);
                arrow.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {
                }

                rebuildSections(0);
            }
            else if (requestCode == requestInstagramLogin) {
                sourceType = sourceInstagram;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ImageView arrow = findViewById(R.id.imageGallerySelect);
                arrow.setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {
                }

                rebuildSections(0);
            }
        }
    }

    /**
     * Asks before leaving; confirming opens the design screen with the same product and name,
     * clears all picks and deletes the selection saved under type 1.
     */
    @Override
    public void onBackPressed() {
        Dialog selectDlg = new LabeledConfirmDialog(PhotoBookSelectImageActivity.this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        selectDlg.show();
        selectDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                LabeledConfirmDialog alertDlg = (LabeledConfirmDialog) dialog;
                if (alertDlg.confirmed) {
                    Intent intent = new Intent(PhotoBookSelectImageActivity.this, PhotoBookDesignSelectActivity.class);
                    intent.putExtra("Product", PhotoBookSelectImageActivity.productInfo.pagesPerSpread);
                    intent.putExtra("Product_Name", productName);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);

                    BookmarkStore.bookmarks.clear();

                    clearSavedSelections();
                }
            }

        });
    }

    /**
     * Handles every button of the screen; cases that end with break, instead of return, also
     * refresh the strip of picks.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Unpicks every device photo, frees all frames, unchecks all headers and resets both
            // auto-select flags before clearing the picks.
            case R.id.btnAllRemoveSelected:
                for (Bookmark bookmark : BookmarkStore.bookmarks) {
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
                for (int i = 0; i < sectionItems.size(); i++) {
                    if (sectionItems.get(i).checked) {
                        sectionItems.get(i).checked = false;
                    }
                }
                autoFilling = false;
                continueSelecting = false;
                BookmarkStore.bookmarks.clear();
                refreshPhotoGrid();
                break;
            // Select-all: lists unusable photos in one warning dialog first, then starts
            // autoSelectPhotos from the first shown photo.
            case R.id.btnAllSelect: {
                if (BookmarkStore.bookmarks.size() >= maxSelectCount) {
                    return;
                }
                int total;
                if (sourceType != 0) {
                    total = BookmarkStore.sessions.elementAt(sourceType).count;
                } else {
                    total = galleryId < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(galleryId);
                }
                // photoCount becomes the bound that autoSelectPhotos walks to.
                photoCount = total;
                // 선택할 수 없는 사진을 미리 모아 안내
                PhotoCheckDialog dialog = new PhotoCheckDialog(this);
                for (int i = 0; i < photoCount; i++) {
                    Long fileID;
                    int width;
                    int height;
                    String type;
                    String imagePath;
                    long fileSize;
                    int source;
                    if (sourceType == 0) {
                        PhotoItem photo = PhotoCache.items.elementAt(visibleIndexes.get(i).intValue());
                        fileID = photo.id;
                        width = photo.width;
                        height = photo.height;
                        type = photo.extension;
                        imagePath = photo.path;
                        fileSize = photo.size;
                        source = 0;
                    } else {
                        ListEntry listEntry = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
                        fileID = listEntry.entryId;
                        source = sourceType;
                        width = listEntry.width;
                        height = listEntry.height;
                        type = listEntry.imageUrl;
                        imagePath = StoragePaths.sessionDirs[source] + listEntry.label;
                        // Starts a download for each session photo as it is scanned.
                        new DownloadPhotoTask(listEntry.tag, PathUtil.join(imagePath, "_.jpg")).execute();
                        fileSize = 31457280L;
                    }
                    if (source == 0) {
                        dialog.local = false;
                    } else {
                        dialog.local = true;
                    }
                    boolean selected = false;
                    for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
                        if (BookmarkStore.bookmarks.get(k).bookId.equals(fileID) && BookmarkStore.bookmarks.get(k).page == source) {
                            selected = true;
                            break;
                        }
                    }
                    if (!selected) {
                        // Unpicked photos with a disallowed type, a side over 13000 pixels or more
                        // than 30 MB are listed; photos that pass are left to autoSelectPhotos.
                        // Low resolution is not checked here.
                        if (!"jpg".equals(type.toLowerCase()) && !"jpeg".equals(type.toLowerCase()) && !"png".equals(type.toLowerCase())
                                && !"heic".equals(type.toLowerCase()) && !"heif".equals(type.toLowerCase())) {
                            dialog.photoPaths.add(imagePath);
                            dialog.photoTypes.add("PNG");
                        } else if (width <= 13000 && height <= 13000) {
                            if (fileSize <= 31457280L) {
                                continue;
                            }
                            dialog.photoPaths.add(imagePath);
                            dialog.photoTypes.add("SIZE");
                        } else {
                            dialog.photoPaths.add(imagePath);
                            dialog.photoTypes.add("HIGH");
                        }
                    }
                }
                if (dialog.photoPaths.size() > 0) {
                    dialog.show();
                }
                // Auto-select starts at once, even while the warning dialog is open.
                autoSelectPhotos(0);
                return;
            }
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnGoNextPage:
                // Page buttons move one spread within 0 to pageTotal - 1.
                if (currentPage < pageTotal - 1) {
                    currentPage = currentPage + 1;
                    showPreviewPage(currentPage);
                }
                return;
            case R.id.btnGoPrevPage:
                if (currentPage > 0) {
                    currentPage = currentPage - 1;
                    showPreviewPage(currentPage);
                }
                return;
            case R.id.btnNext:
                // With frames still empty, the user must confirm; confirming opens the editor and
                // deletes the saved selection.
                if (BookmarkStore.bookmarks.size() != maxSelectCount) {
                    Dialog confirmDlg = new LabeledConfirmDialog(this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
                    confirmDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (((LabeledConfirmDialog) dialog).confirmed) {
                                goToEditScreen();
                                clearSavedSelections();
                            }
                        }
                    });
                    confirmDlg.show();
                    return;
                }
                goToEditScreen();
                return;
            case R.id.btnSNSFacebook:
                titleExpanded = false;
                // An empty session (count 0) opens the login screen for a result; otherwise its
                // photos are shown at once.
                if (BookmarkStore.sessions.elementAt(3).count == 0) {
                    startActivityForResult(new Intent(this, FacebookLoginActivity.class), requestFacebookLogin);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = sourceFacebook;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {
                }
                rebuildSections(0);
                return;
            case R.id.btnSNSGoogle:
                titleExpanded = false;
                if (BookmarkStore.sessions.elementAt(2).count == 0) {
                    startActivityForResult(new Intent(this, GoogleSignInActivity.class), requestGoogleLogin);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = sourceGoogle;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {
                }
                rebuildSections(0);
                return;
            case R.id.btnSNSInstagram:
                titleExpanded = false;
                if (BookmarkStore.sessions.elementAt(4).count == 0) {
                    startActivityForResult(new Intent(this, InstagramLoginActivity.class), requestInstagramLogin);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = sourceInstagram;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {
                }
                rebuildSections(0);
                return;
            case R.id.btnSNSKakao:
                titleExpanded = false;
                if (BookmarkStore.sessions.elementAt(1).count == 0) {
                    startActivityForResult(new Intent(this, NewKaKaoLoginActivity.class), requestKakaoLogin);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = sourceLocal;
                titleText.setText("카카오스토리");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.GONE);
                visibleIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {
                }
                rebuildSections(0);
                return;
            case R.id.btnSNSPhone:
            case R.id.txtDetailTitle:
                // The title and phone button open and close the album and source panel.
                if (titleExpanded) {
                    // 펼쳐진 사진첩 목록을 닫고 현재 소스로 복귀
                    titleExpanded = false;
                    // Device photos rebuild the album list, which clicks the current album again;
                    // other sources run their button's case once more.
                    if (sourceType == 0) {
                        buildGalleryList();
                        return;
                    }
                    int buttonId;
                    if (sourceType == sourceLocal) {
                        buttonId = R.id.btnSNSKakao;
                    } else if (sourceType == sourceGoogle) {
                        buttonId = R.id.btnSNSGoogle;
                    } else if (sourceType == sourceFacebook) {
                        buttonId = R.id.btnSNSFacebook;
                    } else {
                        if (sourceType != sourceInstagram) {
                            return;
                        }
                        buttonId = R.id.btnSNSInstagram;
                    }
                    onClick(findViewById(buttonId));
                    return;
                }
                // Opens the panel and hides the grid, preview and toggle.
                subPhoneLayout.setVisibility(View.VISIBLE);
                titleText.setText("모든 사진");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                previewToggle.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.VISIBLE);
                titleExpanded = true;
                return;
            case R.id.btnUpDownPreview:
                // Hiding the preview falls through to the strip refresh at the end; showing it
                // refreshes the preview and returns.
                if (previewVisible) {
                    previewLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    previewToggle.setBackgroundResource(R.drawable.btn_down);
                    previewVisible = false;
                    break;
                }
                previewLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                previewToggle.setBackgroundResource(R.drawable.btn_up);
                previewVisible = true;
                refreshPreviewGallery();
                return;
            case R.id.txtSortType: {
                // The item index picked becomes sortOrder,
                // with 0 for newest first and 1 for oldest first.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("정렬방식선택");
                // The picked item index becomes sortOrder before rebuilding.
                builder.setItems(sortNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortOrder = which;
                        rebuildSections(which);
                    }
                });
                builder.create().show();
                return;
            }
            default:
                return;
        }
        refreshSelectedStrip();
    }

    /**
     * Collects remote photos whose local file is missing, so the edit screen can download them. It
     * then copies the slot grid into productInfo.pageItemGroups, one list per spread, with null for each
     * empty frame.
     */
    public void goToEditScreen() {
        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<String> filePaths = new ArrayList<String>();

        // 아직 내려받지 않은 SNS 사진의 URL과 저장 경로 수집
        for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {

            Bookmark bmp = BookmarkStore.bookmarks.get(i);

            // Only session picks are checked: when no file exists under the session directory and
            // label, the entry's URL and that path are collected for download.
            if (bmp.page != 0) {
                ListEntry entry = BookmarkStore.sessions.elementAt(bmp.page).entries.elementAt(bmp.bookId.intValue());

                if (!FileUtils.exists(new File(StoragePaths.sessionDirs[bmp.page] + entry.label))) {
                    ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(urls, entry.description).append(StoragePaths.sessionDirs[bmp.page]), entry.label, filePaths);
                }
            }
        }

        // Rebuilt from scratch, one list per spread in selectionGrid order.
        productInfo.pageItemGroups.clear();
        for (int i = 0; i < selectionGrid.size(); i++) {
            ArrayList<PlacedImage> spread = com.google.firebase.LayoutHelpers.newList();
            for (int j = 0; j < selectionGrid.get(i).size(); j++) {
                PlacedImage bmp = new PlacedImage();
                // A filled frame takes its photo from the bookmark at this spread and frame: path,
                // EXIF rotation and size for device photos, session path and stored size for
                // remote ones.
                if (selectionGrid.get(i).get(j).booleanValue()) {
                    boolean found = false;
                    for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
                        Bookmark selectedBmp = BookmarkStore.bookmarks.get(k);
                        if (selectedBmp.positionX == i && selectedBmp.positionY == j) {
                            if (selectedBmp.page == 0) {
                                PhotoItem photo = PhotoCache.findItem(selectedBmp.bookId);
                                bmp.timestamp = photo.id;
                                bmp.filePath = photo.path;
                                bmp.rotation = AppUtils.getExifRotation(bmp.filePath);
                                if (photo.width == 0 || photo.height == 0) {
                                    photo.loadDimensions();
                                    photo.date = PageRenderer.readExifDate(photo.path);
                                }
                                bmp.width = photo.width;
                                bmp.height = photo.height;
                            }
                            else {
                                ListEntry listEntry = BookmarkStore.sessions.elementAt(selectedBmp.page).entries.get(selectedBmp.bookId.intValue());

                                bmp.timestamp = listEntry.entryId;
                                bmp.filePath = StoragePaths.sessionDirs[selectedBmp.page] + listEntry.label;
                                bmp.rotation = AppUtils.getExifRotation(listEntry.description);

                                bmp.width = listEntry.width;
                                bmp.height = listEntry.height;
                            }
                            found = true;
                            break;
                        }
                    }
                    // 선택 정보가 없는 자리는 건너뜀
                    if (!found) continue;
                }
                else {
                    // Empty frames are stored as null, so list positions keep matching frame
                    // numbers.
                    bmp = null;
                }

                spread.add(bmp);
            }
            productInfo.pageItemGroups.add(spread);
        }

        Intent intent = new Intent(PhotoBookSelectImageActivity.this, PhotoBookMakeProductActivity.class);
        // The product goes over through a static field; the layout and both download lists go as
        // extras, then this screen closes.
        PhotoBookMakeProductActivity.product = productInfo;
        intent.putExtra("Layout", layoutInfo);
        intent.putExtra("Url_List", urls);
        intent.putExtra("File_Path", filePaths);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Deletes the type 1 rows of both selection tables, the same key onCreate reads and
     * onTrimMemory writes.
     */
    public void clearSavedSelections() {
        SQLiteOpenHelper helper = new PhotoSelectedDbAdapter.PhotoSelectedDbHelper(this);
        SQLiteDatabase database = helper.getWritableDatabase();

        final String TABLE_NAME = "PHOTOSELECT_INFO";
        database.delete(TABLE_NAME, "type"+"=" + 1, null);
        final String TABLE_NAME1 = "PHOTOSELECT_ID_INFO";
        database.delete(TABLE_NAME1, "product_type"+"=" + 1, null);

        helper.close();
    }
}
