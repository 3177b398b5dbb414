/*
 * A picker that lets the user choose one photo, from the phone's cached gallery or from a
 * logged-in SNS source, and returns it to the caller as a PhotoInfo under the extra SelFile.
 * sortPhotos turns selectedIndexes into header and photo rows in itemList, and setupAdapter shows
 * those rows in a five-column grid. selectedIndexes holds positions into PhotoCache.items or into
 * a BookmarkStore session's entries, depending on sourceType. Tapping a photo checks its format,
 * pixel size, file size and minimum resolution, and shows PhotoCheckDialog on the first failure. A
 * pick is recorded as a Bookmark in the shared BookmarkStore.bookmarks, and returnSelection
 * downloads any missing SNS file through KakaoImportTask before finishing. Startup runs two
 * polling handlers in turn, and InstagramLoadTask fills the Instagram session page by page,
 * loading more when the grid is scrolled to its end.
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

import app.printsquare.GraphApiClient;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import book.ParcelAndListHelper;

import java.io.File;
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

import app.upload.PhotoCheckDialog;
import app.upload.LoadingDialog;

import http.RequestParam;

import app.print.PhotoInfo;

import items.CountLabel;
import items.ListItem;

import app.text.CountTextFormatter;

import app.render.StoragePaths;
import app.render.AppUtils;
import app.render.PageRenderer;

import files.FileUtils;

import viewutil.ViewTagHelper;

import decoration.DividerDecoration;
import drag.ItemDragListener;

public class LandOnePhotoSelectActivity extends PhotoGalleryActivity implements View.OnClickListener {
    /**
     * Grid adapter over itemList. setupAdapter builds it once and afterwards only notifies it of
     * changes, so itemList must stay the same list object; sortPhotos clears and refills it in
     * place.
     */
    public BaseHeaderAdapter<ListItem<Integer>> adapter;

    /**
     * Grid rows in display order. Type 1 is a date header whose text is the label. Type 2 is a
     * photo whose data is an index into PhotoCache.items when sourceType is 0, or into the current
     * session's entries otherwise.
     */
    public List<ListItem<Integer>> itemList = new ArrayList<ListItem<Integer>>();

    /**
     * Five-column grid that setupAdapter wires to the adapter, the tap and long-press handlers,
     * and the bottom-scroll loader.
     */
    public RecyclerView photoRecycler;

    public LinearLayout listLayout;

    /**
     * subPhoneLayout holds the album list and imageLayout holds the photo grid. The handlers below
     * show one of the two and hide the other when the list opens or an album or source is chosen.
     */
    public RelativeLayout subPhoneLayout;
    public RelativeLayout imageLayout;

    /**
     * Row of source buttons, shown only while the album list is open.
     */
    public LinearLayout snsBottomLayout;

    /**
     * Covers the screen from onCreate until layoutWaitHandler finishes the first load.
     * KakaoImportTask shows and hides the same view, looking it up by id.
     */
    public LinearLayout loadingLayout;

    /**
     * Index of the last sort picked in the dialog. Album-row clicks reuse it, while every SNS
     * switch sorts with 0.
     */
    public int sortMode = 0;

    /**
     * Labels for the sort dialog. The picked position becomes sortMode, so only modes 0 and 1 can
     * be reached from the dialog.
     */
    public String sortOptions[] = new String[]{"생성일 최신순", "생성일 오래된순"};

    /**
     * -1 means all photos, which is row 0 of the album list; any other value is an album id.
     * populateGalleryList clicks the row whose tag equals this value, so the grid is restored
     * after the list is rebuilt.
     */
    public int selectedGalleryId;
    public PhotoAlbum selectedGallery;

    /**
     * Positions to show, in display order once sortPhotos has run. For the phone they index
     * PhotoCache.items; for an SNS source they are 0..n-1 into the session's entries. The list is
     * also passed to the zoom viewer as ImageList.
     */
    public ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();

    /**
     * Number of photos the picker accepts. It starts at 1, and the paths that return right after a
     * pick, in the tap handler and in onActivityResult, run only while it is 1.
     */
    public int maxCount = 1;
    /**
     * Read from the extra ALLOW, default true, and passed to the check dialog as okVisible.
     */
    public boolean allowSelect;
    /**
     * Read from the extras MIN_WIDTH and MIN_HEIGHT, default 0. With both at 0 the LOW resolution
     * check in the tap handler cannot fail for non-negative sizes.
     */
    public int minWidth;
    public int minHeight;
    public TextView titleText;

    /**
     * Source numbers double as page values in Bookmark, as indexes into BookmarkStore.sessions,
     * and as indexes into StoragePaths.snsSharePaths. Zero is the phone gallery.
     */
    public int kakaoSource = 1;
    public int googleSource = 2;
    public int facebookSource = 3;
    public int instagramSource = 4;

    /**
     * Request code for the zoom viewer opened by a long press. onActivityResult matches it.
     */
    public int zoomRequest = 10;

    /**
     * Login request codes, one per source. On RESULT_OK, onActivityResult switches the grid to the
     * matching source; any other result only refreshes the adapter.
     */
    public int kakaoLoginRequest = 21;
    public int googleLoginRequest = 22;
    public int facebookLoginRequest = 23;
    public int instagramLoginRequest = 24;

    public static final int NO_FLAGS = 0;

    /**
     * Reports RESULT_CANCELED and does not touch BookmarkStore.bookmarks. Passing zero for both
     * animation resources closes the screen without a transition.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    public LinearLayout bottomLayout;
    /**
     * 0 for the phone gallery, otherwise one of the source numbers above. It decides how every
     * row's data index is resolved and becomes the page of each new bookmark, so changing it
     * without rebuilding itemList makes the rows point into the wrong list.
     */
    public int sourceType;

    /**
     * There are three outcomes. RESULT_OK from the zoom viewer may finish the picker with the
     * chosen photo. RESULT_OK from a login switches the grid to that source. Any other login
     * result still reaches setupAdapter at the end, while any other request returns with nothing
     * changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( resultCode == RESULT_OK ) {
            if( requestCode == zoomRequest ) {                                          // 원본사진 확대보기에서 돌아오신 경우
                // Acts only when one photo may be picked and exactly one bookmark exists. With no
                // bookmark or with several, it returns without finishing.
                if( maxCount == 1 && BookmarkStore.bookmarks.size() == 1 ) {
                    Bookmark bookmark = BookmarkStore.bookmarks.get(0);
                    PhotoInfo photoInfo = new PhotoInfo();
                    long timeStamp = 0;
                    String photoPath = null;
                    // Page 0 is a phone photo, found by id in PhotoCache. Any other page is a
                    // source number, and bookId.intValue() is used as the position in that
                    // session's entries.
                    if( bookmark.page == 0 ) {
                        PhotoItem item = PhotoCache.findItem(bookmark.bookId);
                        photoPath = item.path;
                        timeStamp = item.id;
                    } else {
                        ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());

                        // The local copy lives at the source's share directory plus the entry
                        // label. returnSelection downloads it first if that file does not exist
                        // yet.
                        photoPath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
                        timeStamp = entry.entryId;
                    }
                    if( photoPath != null ) {
                        photoInfo.path = photoPath;
                    }
                    // Gets the photo id or entryId, the same value the tap handler takes from
                    // bookmark.bookId.
                    photoInfo.timestamp = timeStamp;
                    photoInfo.updateRotationAndSize();

                    returnSelection( photoInfo );
                }
                return;
            } else if( requestCode == kakaoLoginRequest ) {
                // Same steps as the logged-in branch of the Kakao button in onClick. They show the
                // grid titled for the source, hide the sort tab, album list and source buttons,
                // and list every entry. The Google, Facebook and Instagram branches below repeat
                // them for their sources.
                sourceType = kakaoSource;

                TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
                txtDetailTitle.setText("카카오스토리");
                imageLayout.setVisibility( View.VISIBLE );

                View duTab = findViewById(R.id.txtSortType);
                duTab.setVisibility(View.GONE);

                subPhoneLayout.setVisibility(View.GONE);
                ImageView imgDetailDrop = findViewById(R.id.imageGallerySelect);
                imgDetailDrop.setImageResource(R.drawable.icon_blue_drop_down);

                snsBottomLayout.setVisibility(View.GONE);

                selectedIndexes.clear();
                // Lists the session's entries as positions 0..n-1. sortPhotos(0) keeps this order
                // for SNS sources, because it only sorts when sourceType is 0.
                for( int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++ ) {
                    selectedIndexes.add( i );
                }

                sortPhotos( 0 );
            } else if( requestCode == googleLoginRequest ) {
                sourceType = googleSource;

                TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
                txtDetailTitle.setText("구글드라이브");
                imageLayout.setVisibility( View.VISIBLE );

                View duTab = findViewById(R.id.txtSortType);
                duTab.setVisibility(View.GONE);

                subPhoneLayout.setVisibility(View.GONE);
                ImageView imgDetailDrop = findViewById(R.id.imageGallerySelect);
                imgDetailDrop.setImageResource(R.drawable.icon_blue_drop_down);

                snsBottomLayout.setVisibility(View.GONE);

                selectedIndexes.clear();
                for( int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++ ) {
                    selectedIndexes.add( i );
                }

                sortPhotos( 0 );
            } else if( requestCode == facebookLoginRequest ) {
                sourceType = facebookSource;

                TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
                txtDetailTitle.setText("페이스북");
                imageLayout.setVisibility( View.VISIBLE );

                View duTab = findViewById(R.id.txtSortType);
                duTab.setVisibility(View.GONE);

                subPhoneLayout.setVisibility(View.GONE);
                ImageView imgDetailDrop = findViewById(R.id.imageGallerySelect);
                imgDetailDrop.setImageResource(R.drawable.icon_blue_drop_down);

                snsBottomLayout.setVisibility(View.GONE);

                selectedIndexes.clear();
                for( int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++ ) {
                    selectedIndexes.add( i );
                }

                sortPhotos( 0 );
            } else if( requestCode == instagramLoginRequest ) {
                sourceType = instagramSource;

                TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
                txtDetailTitle.setText("인스타그램");
                imageLayout.setVisibility( View.VISIBLE );

                View duTab = findViewById(R.id.txtSortType);
                duTab.setVisibility(View.GONE);

                subPhoneLayout.setVisibility(View.GONE);
                ImageView imgDetailDrop = findViewById(R.id.imageGallerySelect);
                imgDetailDrop.setImageResource(R.drawable.icon_blue_drop_down);

                snsBottomLayout.setVisibility(View.GONE);

                selectedIndexes.clear();
                for( int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++ ) {
                    selectedIndexes.add( i );
                }

                sortPhotos( 0 );
            } else {
                return;
            }
        } else {
            // A cancelled or failed login still falls through to setupAdapter, so the grid is
            // refreshed for the unchanged source.
            if( requestCode != kakaoLoginRequest && requestCode != googleLoginRequest && requestCode != facebookLoginRequest && requestCode != instagramLoginRequest ) {
                return;
            }
        }
        setupAdapter();
    }

    /**
     * The first call builds the adapter, grid manager, tap handler and divider. Later calls only
     * notify the adapter, because sortPhotos refilled itemList in place. Each call also adds the
     * bottom-scroll listener that loads more Instagram photos.
     */
    public final void setupAdapter() {
        if( adapter == null ) {
            adapter = new BaseHeaderAdapter<ListItem<Integer>>( itemList ) {
                @Override
                public void convert(BaseViewHolder helper, ListItem<Integer> item) {
                    // The view types are the ones registered in setup() and written by sortPhotos.
                    switch (helper.getItemViewType()) {
                        case 1: {                   // 헤더
                            helper.getView(R.id.imgAll).setVisibility(View.GONE);
                            helper.setText(R.id.txt_header, item.text);
                            break;
                        }
                        case 2: {                   // 사진
                            // visible stays null for SNS entries, so they are always drawn. A
                            // phone item is hidden only when its checked flag is false, and a null
                            // flag counts as shown.
                            Boolean visible = null;
                            Long entryId = null;
                            String imgPath = null;

                            int data = item.data;

                            if( sourceType == 0 ) { // For phone photo gallery
                                PhotoItem photoItem = PhotoCache.items.elementAt(data);
                                imgPath = "file://"+photoItem.path;
                                entryId = photoItem.id;
                                visible = photoItem.checked;
                            } else {
                                ListEntry listEntry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(data);
                                // For Instagram entries the tag is the image URL, set by
                                // InstagramLoadTask.
                                imgPath = listEntry.tag;
                                entryId = listEntry.entryId;
                            }

                            ArrayList<Bookmark> bookmarkList = BookmarkStore.bookmarks;

                            int i;

                            // Linear search for a bookmark with this id from the current source.
                            // If nothing matches, the loop ends with i equal to size() and both
                            // selection markers are hidden.
                            for( i = 0; i < bookmarkList.size(); i++) {
                                if (bookmarkList.get(i).bookId.equals(entryId) && bookmarkList.get(i).page == sourceType ) {
                                    break;
                                }
                            }

                            if( i >= 0 && i < bookmarkList.size() ) {
                                helper.setVisible( R.id.iv_close, true);
                                helper.setVisible( R.id.iv_fill, true);
                            } else {
                                helper.setVisible( R.id.iv_close, false);
                                helper.setVisible( R.id.iv_fill, false);
                            }

                            if( visible == null || visible ) {
                                helper.itemView.setVisibility(View.VISIBLE);
                                // Resets the full-size params, because a recycled view may have
                                // been a hidden cell with zero-size params.
                                helper.itemView.setLayoutParams( visibleParams );

                                imageLoader.displayImage( imgPath, ((ImageView) helper.getView(R.id.iv_animal)), displayOptions, null);
                            } else {
                                // Hidden cells load no image. Only a visible view is shrunk, so a
                                // view that is already gone keeps its zero-size params.
                                if( helper.itemView.getVisibility() == View.VISIBLE ) {
                                    helper.itemView.setVisibility(View.GONE);
                                    helper.itemView.setLayoutParams( hiddenParams );
                                }
                            }
                            break;
                        }
                    }
                }

                @Override
                public void setup() {
                    // Type 1 uses the pinned-header layout and type 2 the photo cell. These
                    // numbers must match the ListItem types that sortPhotos writes.
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }
            };

            // Five cells per row, scrolling vertically, with no reversed layout.
            GridLayoutManager manager = new GridLayoutManager(this, 5, GridLayoutManager.VERTICAL, false);
            photoRecycler.setLayoutManager(manager);
            photoRecycler.addOnItemTouchListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
                        super.onItemClick(adapter, view, i);

                        switch ( LandOnePhotoSelectActivity.this.adapter.getItemViewType( i ) ) {
                            case 1: {
                                ListItem<Integer> current = LandOnePhotoSelectActivity.this.adapter.getData().get( i );

                                break;
                            }
                            case 2: {
                                ListItem<Integer> holderItem = LandOnePhotoSelectActivity.this.adapter.getData().get( i );

                                // data is resolved through sourceType at tap time, so it relies on
                                // itemList having been built for the same source.
                                int data = holderItem.data;

                                // The new bookmark pairs the current source, as page, with the
                                // photo id for the phone or the entryId for SNS. That pair is what
                                // BookmarkStore.contains and remove are given, and what the cell
                                // marker search compares.
                                Bookmark bookmark = new Bookmark();
                                bookmark.page = sourceType;

                                PhotoItem photoItem = null;
                                ListEntry entry = null;

                                if( sourceType == 0 ) {                                     // 핸드폰 사진목록에서 가져온 경우
                                    photoItem = PhotoCache.items.elementAt(data);
                                    bookmark.bookId = photoItem.id;
                                } else {                                                    // SNS 사진목록에서 가져온 경우
                                    entry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(data);
                                    bookmark.bookId = entry.entryId;
                                }

                                // Tapping a photo that is already selected deselects it with no
                                // dialog. For the phone gallery the cached item's checked flag is
                                // kept true, because it also marks the cell as visible.
                                if( BookmarkStore.contains( BookmarkStore.bookmarks, bookmark ) ) {                     // 이미 선택된 경우
                                    if( sourceType == 0 ) {
                                        photoItem.checked = true;
                                    }
                                    BookmarkStore.remove( BookmarkStore.bookmarks, bookmark );
                                } else {
                                    // Once maxCount bookmarks exist, a new tap only shows a
                                    // message naming maxCount and changes nothing.
                                    if( BookmarkStore.bookmarks.size() == maxCount ) {
                                        showMessage( maxCount + "장의 사진을 선택해 주십시오." );
                                        return;
                                    }

                                    // These stay 0 and null unless the branches below fill them.
                                    int sizeWidth = 0;
                                    int sizeHeight = 0;
                                    String photoType = null;
                                    long sizeValue = 0;
                                    String path1 = null;
                                    String sharePath = null;

                                    if( photoItem != null ) {
                                        // Dimensions that were never read are loaded now, together
                                        // with the EXIF date stored in title.
                                        if( photoItem.width == 0 || photoItem.height == 0 ) {
                                            photoItem.loadDimensions();
                                            photoItem.title = PageRenderer.readExifDate( photoItem.path );
                                        }
                                        // A phone photo rotated 90 or 270 degrees by EXIF is read
                                        // with its larger stored side as the height. For example,
                                        // a 4000x3000 item with rotation 90 gives sizeWidth 3000
                                        // and sizeHeight 4000.
                                        int orient = AppUtils.getExifRotation(photoItem.path);

                                        if( 90 == orient || 270 == orient ) {
                                            if (photoItem.width > photoItem.height) {
                                                sizeWidth = photoItem.height;
                                                sizeHeight = photoItem.width;
                                            }
                                            else {
                                                sizeWidth = photoItem.width;
                                                sizeHeight = photoItem.height;
                                            }
                                        }
                                        else {
                                            sizeWidth = photoItem.width;
                                            sizeHeight = photoItem.height;
                                        }
                                    }

                                    // An SNS entry takes its pixel size from the entry and its
                                    // type from entry.imageUrl, which InstagramLoadTask fills with
                                    // the file extension. Its file size is set to exactly the 30
                                    // MiB limit (30 × 1024 × 1024), and since the size check below
                                    // only fails above that limit, it never rejects SNS photos.
                                    if( bookmark.page == 0 ) {
                                        photoType = photoItem.extension;
                                        sharePath = photoItem.path;
                                        path1 = sharePath;
                                        sizeValue = photoItem.size;
                                    } else {
                                        sizeWidth = entry.width;
                                        sizeHeight = entry.height;
                                        photoType = entry.imageUrl;
                                        // sharePath is the local copy that gets returned; path1,
                                        // the entry description (the remote URL for Instagram), is
                                        // the path the dialog is given.
                                        sharePath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
                                        path1 = entry.description;
                                        sizeValue = 31457280L;
                                    }

                                    // A negative side marks the type UNKNOWN, which then fails the
                                    // extension check below, so the dialog opens with type PNG.
                                    if( sizeWidth < 0 || sizeHeight < 0 ) {
                                        photoType = "UNKNOWN";
                                    }

                                    // Orders the pair so that sizeWidth is the longer side,
                                    // whatever the rotation step chose. For example, 3000x4000
                                    // becomes sizeWidth 4000 and sizeHeight 3000.
                                    if( sizeWidth < sizeHeight ) {
                                        int sizeValueTmp = sizeHeight;
                                        sizeHeight = sizeWidth;
                                        sizeWidth = sizeValueTmp;
                                    }

                                    // The dialog is configured here but shown only if a check
                                    // below fails. A photo that passes every check is added
                                    // without it.
                                    PhotoCheckDialog dlg = new PhotoCheckDialog(LandOnePhotoSelectActivity.this );

                                    if( bookmark.page == 0 ) {
                                        dlg.local = false;
                                    } else {
                                        dlg.local = true;
                                    }

                                    dlg.okVisible = allowSelect;
                                    dlg.recommendWidth = minWidth;
                                    dlg.recommendHeight = minHeight;
                                    // The dialog receives the shorter side as photoWidth and the
                                    // longer as photoHeight, the same pairing the LOW check uses.
                                    dlg.photoWidth = sizeHeight;
                                    dlg.photoHeight = sizeWidth;

                                    // Final copies so the dismiss listener can still read them
                                    // after this handler has returned.
                                    final PhotoItem selectedItem = photoItem;
                                    final String selectedPath = sharePath;

                                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            // Only a confirmed dialog selects the photo; any other
                                            // dismissal leaves the bookmarks unchanged. On confirm
                                            // the photo is marked, added and returned at once,
                                            // whatever maxCount is.
                                            if( ((PhotoCheckDialog)dialogInterface).confirmed ) {
                                                if( bookmark.page == 0 ) {
                                                    selectedItem.checked = true;
                                                }

                                                BookmarkStore.bookmarks.add( bookmark );
                                                ArrayList<String> sourcePaths = new ArrayList<String>();
                                                ArrayList<String> targetPaths = new ArrayList<String>();

                                                Bookmark firstBookmark = BookmarkStore.bookmarks.get(0);

                                                if( firstBookmark.page != 0 ) {         // 카카오스토리, 인스타그램과 같은 거래사페지에서 선택된 경우
                                                    ListEntry firstListEntry = BookmarkStore.sessions.elementAt(firstBookmark.page).entries.elementAt( firstBookmark.bookId.intValue());
                                                    String altPath = null;
                                                    altPath = StoragePaths.snsSharePaths[firstBookmark.page] + firstListEntry.label;

                                                    File f = new File( altPath );

                                                    if( !FileUtils.exists( f )) {
                                                        ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(sourcePaths, firstListEntry.description).append(StoragePaths.snsSharePaths[firstBookmark.page]), firstListEntry.label, targetPaths);
                                                    }
                                                }

                                                PhotoInfo selection = new PhotoInfo();

                                                String path = selectedPath;

                                                if( path != null ) {
                                                    selection.path = path;
                                                }

                                                // As in onActivityResult, the timestamp gets the
                                                // bookmark id.
                                                selection.timestamp = bookmark.bookId;
                                                selection.updateRotationAndSize();

                                                returnSelection( selection );
                                            }
                                        }
                                    });

                                    // The checks run in a fixed order, and the first failure shows
                                    // the dialog and stops: first the format, then a side over
                                    // 13000 pixels, then a file over 30 MiB, then a resolution
                                    // below the minimum. Each failure gives the dialog one path
                                    // and one type and hides its check box. The format check
                                    // lower-cases the type, so JPG and jpg both pass.
                                    if(   !photoType.toLowerCase().equals("jpg")
                                            && !photoType.toLowerCase().equals("jpeg")
                                            && !photoType.toLowerCase().equals("png")
                                            && !photoType.toLowerCase().equals("heic")
                                            && !photoType.toLowerCase().equals("heif")
                                    ) {
                                        dlg.photoPaths.add(path1);
                                        dlg.photoTypes.add( "PNG" );
                                        dlg.hideCheckBox = true;
                                        dlg.show();
                                        return;
                                    }

                                    if( sizeWidth > 13000 || sizeHeight > 13000 ) {                // 사진크기는 인쇄최대크기이내로 제한
                                        dlg.photoPaths.add(path1);
                                        dlg.photoTypes.add( "HIGH" );
                                        dlg.hideCheckBox = true;
                                        dlg.show();
                                        return;
                                    }

                                    if( sizeValue > 31457280L ) {                       // 사진용량은 30MB이내로 제한한다.
                                        dlg.photoPaths.add(path1);
                                        dlg.photoTypes.add( "SIZE" );
                                        dlg.hideCheckBox = true;
                                        dlg.show();
                                        return;
                                    }

                                    // Compares the shorter side with minWidth and the longer side
                                    // with minHeight. For example, with minimums 1000 and 1500 and
                                    // a 1200x800 photo, sizeWidth is 1200 and sizeHeight is 800;
                                    // since 800 < 1000, the photo fails as LOW.
                                    if( sizeHeight < minWidth || sizeWidth < minHeight ) {
                                        dlg.photoPaths.add(path1);
                                        dlg.photoTypes.add( "LOW" );
                                        dlg.hideCheckBox = true;
                                        dlg.show();
                                        return;
                                    }

                                    // Every check passed: the photo is marked and added and, while
                                    // maxCount is 1, returned at once with no dialog.
                                    if( bookmark.page == 0 ) {
                                        photoItem.checked = true;
                                    }

                                    BookmarkStore.bookmarks.add( bookmark );

                                    if( maxCount == 1 ) {
                                        PhotoInfo selection = new PhotoInfo();

                                        String path = null;

                                        path = sharePath;

                                        if( path != null ) {
                                            selection.path = path;
                                        }

                                        selection.timestamp = bookmark.bookId;
                                        selection.updateRotationAndSize();

                                        returnSelection( selection );
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // A long press opens the zoom viewer on this photo. It passes the source as
                    // FromSNS, the row's data index as Sel, the whole index list and the limits.
                    // The viewer's RESULT_OK comes back under zoomRequest in onActivityResult.
                    @Override
                    public void onItemLongClick(BaseQuickAdapter adapter, View view, int i) {
                        super.onItemLongClick(adapter, view, i);

                        switch ( LandOnePhotoSelectActivity.this.adapter.getItemViewType( i ) ) {
                            case 1: {
                                break;
                            }
                            case 2: {
                                ListItem<Integer> holderItem = LandOnePhotoSelectActivity.this.adapter.getData().get(i);

                                int data = holderItem.data;

                                Intent intent = new Intent( LandOnePhotoSelectActivity.this, ImageZoomViewerActivity.class );
                                intent.putExtra("FromSNS", sourceType );
                                intent.putExtra("IMG_COUNT", maxCount);
                                intent.putExtra("ImageList", selectedIndexes);
                                intent.putExtra("Sel", data);
                                intent.putExtra("MIN_WIDTH", minWidth);
                                intent.putExtra("MIN_HEIGHT", minHeight);

                                startActivityForResult( intent, zoomRequest );
                                break;
                            }
                        }
                    }

                    @Override
                    public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int i) {

                    }
                });

            ItemDragListener listener = new ItemDragListenerImpl();
            // The divider decoration uses the divider drawable and is built with drawLast set to
            // false.
            DividerDecoration.Builder dividerBuilder = new DividerDecoration.Builder(1);
            dividerBuilder.drawableRes = R.drawable.divider;
            dividerBuilder.drawLast = false;
            dividerBuilder.listener = listener;
            photoRecycler.addItemDecoration(dividerBuilder.build());

            photoRecycler.setAdapter( adapter );
        } else {
            adapter.notifyDataSetChanged();
        }

        photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Fires on any scroll-state change while the grid cannot move further down.
                if ( !recyclerView.canScrollVertically(1) ) {// 1 for down
                    if( sourceType == instagramSource ) {
                        // Loads more only for the Instagram source, and only once more than 23
                        // entries are listed. For example, with 96 entries listed, maxLoad becomes
                        // 196 and the task fetches until it holds that many URLs or runs out of
                        // pages.
                        if( selectedIndexes.size() > 23 ) {
                            SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                            // The token is read again from prefs "fenralix_photo" each time, falling
                            // back to an empty string.
                            sessionToken = prefs.getString("account_instagram_session", "");

                            maxLoad = selectedIndexes.size() + 100;

                            // execute() runs onPreExecute on this thread, which sets
                            // loadingInProgress, so later scroll events during the load do not
                            // start a second task.
                            if( !loadingInProgress ) {
                                new InstagramLoadTask().execute();
                            }
                        }
                    }
                }
            }
        });
    }

    private class ItemDragListenerImpl implements ItemDragListener {

        @Override
        public void onDragStarted(View view, int position, int id) {

        }

        @Override
        public void onDragEnded(View view, int position, int id) {

        }

    }

    /**
     * Shared layout params for photo cells: full width for visible cells and 0x0 for hidden ones,
     * so hidden cells take no room in the grid.
     */
    public final RecyclerView.LayoutParams visibleParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    public final RecyclerView.LayoutParams hiddenParams = new RecyclerView.LayoutParams(0, 0);

    /**
     * Reads the extras, binds the views and click listeners, builds an adapter over the
     * still-empty itemList, and shows the loading cover. The gallery itself is loaded later, by
     * the handler chain that starts 50 ms afterwards.
     */
    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_select_new_main_land);

        allowSelect = getIntent().getBooleanExtra("ALLOW", true);
        minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
        minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);

        titleText = findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);

        listLayout = findViewById(R.id.layoutList);
        loadingLayout = findViewById(R.id.layoutLoading);
        RelativeLayout loadingDetailLayout = findViewById(R.id.layoutNewLoading);
        snsBottomLayout = findViewById(R.id.layoutSNSBottom);
        bottomLayout = findViewById(R.id.layoutBottom);
        LinearLayout selPhotoList = findViewById(R.id.selPhotoList);
        ScrollView galleryList = findViewById(R.id.GalleryList);
        GridView imgGrid = findViewById(R.id.ImageGrid);
        subPhoneLayout = findViewById(R.id.layoutSubPhone);
        photoRecycler = findViewById(R.id.recyclerView);
        imageLayout = findViewById(R.id.layoutImage);

        imageLayout.setVisibility(View.GONE);

        View previewLayout = findViewById(R.id.layoutPreview);
        previewLayout.setVisibility(View.GONE);

        View detailPreview = findViewById(R.id.btnUpDownPreview);
        detailPreview.setVisibility(View.GONE);

        findViewById(R.id.btnBack).setOnClickListener(this);

        findViewById(R.id.txtSortType).setOnClickListener(this);

        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);

        // The Next button and bottom bar stay hidden, because a pick ends the screen by itself.
        View next = findViewById(R.id.btnNext);
        next.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);

        if( PhotoCache.itemIds.size() > 0 ) {
            titleText.setText("모든 사진");
        }

        // Creating the adapter now means later sortPhotos calls only have to notify it.
        setupAdapter();

        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);

        loadingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

        // Starts the startup chain: galleryReadyHandler polls, then hands over to
        // layoutWaitHandler, which does the first load.
        galleryReadyHandler.sendEmptyMessageDelayed( 0, 50 );

        try {
            Vector<ListEntry> entries = BookmarkStore.sessions.elementAt(instagramSource).entries;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True until the first onResume, which follows onCreate. That call is skipped because the
     * startup handlers already load the gallery.
     */
    public boolean skipResume = true;

    @Override
    public void onResume() {
        super.onResume();
        if( !skipResume ) {
            // Later resumes rebuild the album list only when loadNewPhotos() returns true. The
            // rebuild clicks the current album row again, which refreshes the grid.
            if( loadNewPhotos() ) {
                populateGalleryList();
            }
        } else {
            skipResume = false;
        }
    }

    /**
     * True until populateGalleryList first auto-clicks the all-photos row.
     */
    public boolean firstLoad = true;
    /**
     * Whether the album list is showing. The title text and the phone button both toggle it.
     */
    public boolean galleryListOpen = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.txtSortType:
                AlertDialog.Builder sortDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                sortDialog.setTitle("정렬방식선택");
                sortDialog.setItems( sortOptions, new DialogInterface.OnClickListener() {
                    // Stores the index so that later album-row clicks sort the same way.
                    public void onClick( DialogInterface dialog, int index ) {
                        sortMode = index;
                        sortPhotos(index);
                    }
                });

                sortDialog.create().show();
                break;
            case R.id.txtDetailTitle:
            case R.id.btnSNSPhone:
                // Closing the list restores the current source. For the phone, the album list is
                // rebuilt, which clicks the selected row again; for an SNS source, that source's
                // button click is replayed.
                if( galleryListOpen ) {
                    galleryListOpen = false;

                    if( sourceType == 0 ) {
                        populateGalleryList();
                    } else {
                        if( sourceType == kakaoSource ) {
                            findViewById(R.id.btnSNSKakao).callOnClick();
                        } else if( sourceType == googleSource ) {
                            findViewById(R.id.btnSNSGoogle).callOnClick();
                        } else if( sourceType == facebookSource ) {
                            findViewById(R.id.btnSNSFacebook).callOnClick();
                        } else if( sourceType == instagramSource ) {
                            findViewById(R.id.btnSNSInstagram).callOnClick();
                        } else {
                            return;
                        }
                    }
                } else {
                    // Opening the list hides the grid and shows the album rows and the source
                    // buttons.
                    TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
                    txtDetailTitle.setText("모든 사진");
                    subPhoneLayout.setVisibility(View.VISIBLE);
                    ImageView imgDetailDrop = findViewById(R.id.imageGallerySelect);
                    imgDetailDrop.setImageResource(R.drawable.icon_blue_drop_up);
                    imageLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.VISIBLE);
                    galleryListOpen = true;
                }
                break;
            case R.id.btnSNSKakao:
                // Each source button closes the list. A session count of 0 starts that service's
                // login, whose result returns through onActivityResult; otherwise the grid
                // switches straight to the stored entries. The Google, Facebook and Instagram
                // buttons follow the same flow.
                galleryListOpen = false;
                if( BookmarkStore.sessions.elementAt(kakaoSource).count == 0 ) {
                    Intent intent = new Intent( LandOnePhotoSelectActivity.this, NewKaKaoLoginActivity.class);
                    startActivityForResult( intent, kakaoLoginRequest );
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = kakaoSource;
                    TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
                    txtDetailTitle.setText("카카오스토리");

                    ImageView imgDetailDrop = findViewById(R.id.imageGallerySelect);
                    imgDetailDrop.setImageResource(R.drawable.icon_blue_drop_down);

                    imageLayout.setVisibility( View.VISIBLE );

                    View duTab = findViewById(R.id.txtSortType);
                    duTab.setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.GONE);

                    selectedIndexes.clear();
                    for( int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++ ) {
                        selectedIndexes.add( i );
                    }

                    sortPhotos( 0 );
                }
                break;
            case R.id.btnSNSGoogle:
                galleryListOpen = false;
                if( BookmarkStore.sessions.elementAt(googleSource).count == 0 ) {
                    Intent intent = new Intent( LandOnePhotoSelectActivity.this, GoogleSignInActivity.class);
                    startActivityForResult( intent, googleLoginRequest );
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = googleSource;

                    TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
                    txtDetailTitle.setText("구글드라이브");

                    imageLayout.setVisibility( View.VISIBLE );

                    View duTab = findViewById(R.id.txtSortType);
                    duTab.setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView imgDetailDrop2 = findViewById(R.id.imageGallerySelect);
                    imgDetailDrop2.setImageResource(R.drawable.icon_blue_drop_down);

                    snsBottomLayout.setVisibility(View.GONE);

                    selectedIndexes.clear();
                    for( int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++ ) {
                        selectedIndexes.add( i );
                    }

                    sortPhotos( 0 );
                }
                break;
            case R.id.btnSNSFacebook:
                galleryListOpen = false;
                if( BookmarkStore.sessions.elementAt(facebookSource).count == 0 ) {
                    Intent intent = new Intent( LandOnePhotoSelectActivity.this, FacebookLoginActivity.class);
                    startActivityForResult( intent, facebookLoginRequest );
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = facebookSource;

                    TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
                    txtDetailTitle.setText("페이스북");

                    imageLayout.setVisibility( View.VISIBLE );

                    View duTab = findViewById(R.id.txtSortType);
                    duTab.setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView imgDetailDrop3 = findViewById(R.id.imageGallerySelect);
                    imgDetailDrop3.setImageResource(R.drawable.icon_blue_drop_down);

                    snsBottomLayout.setVisibility(View.GONE);

                    selectedIndexes.clear();
                    for( int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++ ) {
                        selectedIndexes.add( i );
                    }

                    sortPhotos( 0 );
                }
                break;
            case R.id.btnSNSInstagram:
                galleryListOpen = false;
                if( BookmarkStore.sessions.elementAt(instagramSource).count == 0 ) {
                    Intent instagramLoginIntent = new Intent( LandOnePhotoSelectActivity.this, InstagramLoginActivity.class);
                    startActivityForResult( instagramLoginIntent, instagramLoginRequest );
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = instagramSource;

                    TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
                    txtDetailTitle.setText("인스타그램");

                    imageLayout.setVisibility( View.VISIBLE );

                    View duTab = findViewById(R.id.txtSortType);
                    duTab.setVisibility(View.GONE);

                    subPhoneLayout.setVisibility(View.GONE);
                    ImageView imgDetailDrop4 = findViewById(R.id.imageGallerySelect);
                    imgDetailDrop4.setImageResource(R.drawable.icon_blue_drop_down);

                    snsBottomLayout.setVisibility(View.GONE);

                    selectedIndexes.clear();
                    for( int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++ ) {
                        selectedIndexes.add( i );
                    }

                    sortPhotos( 0 );
                }
                break;
        }
    }

    /**
     * Polls every 50 ms until the grid container has a width. Then it loads the photos and builds
     * the album list, which also fills the grid by clicking a row. Finally it drops any pending
     * loadingHandler message, hides the cover and calls showGalleryHelp.
     */
    public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if( imageLayout.getWidth() <= 0 ) {
                LandOnePhotoSelectActivity.this.layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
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
     * First link of the startup chain: it polls every 50 ms until PhotoGalleryActivity.loadedCount
     * equals lastCount, then hands over to layoutWaitHandler.
     */
    public final Handler galleryReadyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if( PhotoGalleryActivity.loadedCount == PhotoGalleryActivity.lastCount ) {
                LandOnePhotoSelectActivity.this.layoutWaitHandler.sendEmptyMessage(0);         // Launch photo loading and album(gallery) image loading tasks
            } else {
                LandOnePhotoSelectActivity.this.galleryReadyHandler.sendEmptyMessageDelayed( 0, 50 );
            }
            return true;
        }
    });

    /**
     * Rebuilds the album list from PhotoCache.albums with one extra leading row for all photos, so
     * n albums give n + 1 rows. Each row's tag is its album id, or -1 for row 0, and clicking the
     * row or its thumbnail fills selectedIndexes and sorts. Building the list also clicks one row,
     * which refills the grid.
     */
    public final void populateGalleryList() {
        listLayout.removeAllViews();

        int galleryCount = PhotoCache.albums.size();

        LayoutInflater inflater = LayoutInflater.from(LandOnePhotoSelectActivity.this);
        for( int i = 0; i < galleryCount + 1; i++ ) {
            View rowView = inflater.inflate(R.layout.selgallery_item, null);

            TextView txtGalleryName = null;
            TextView txtTotalCount = null;
            ImageView imgGalleryPhoto = null;
            String uri = "";
            int galleryId = -1;

            if( i == 0 ) {                  // 모든 사진
                txtGalleryName = rowView.findViewById(R.id.txtGalleryName);
                txtGalleryName.setText("모든 사진");

                txtTotalCount = rowView.findViewById(R.id.txtTotalCount);
                StringBuilder builder = new StringBuilder();
                // Row 0 counts every cached item and uses the first album's cover.
                CountTextFormatter.setCount(PhotoCache.items, builder, "장", txtTotalCount);

                if( PhotoCache.albums.size() > 0 ) {
                    PhotoAlbum album = PhotoCache.albums.elementAt(0);

                    // Any exception from finding or showing the cover is ignored and leaves the
                    // row without an image. An OutOfMemoryError is only logged.
                    try {
                        PhotoItem photoItem = PhotoCache.findItem( album.firstItemId );
                        uri = "file://"+photoItem.path;

                        imgGalleryPhoto = rowView.findViewById(R.id.imgGalleryPhoto);
                        imageLoader.displayImage(uri, imgGalleryPhoto, displayOptions, null);
                    } catch (Exception ex) {

                    } catch (OutOfMemoryError ex) {
                        ex.printStackTrace();
                    }
                }
            } else {                        // 앨범인 경우
                PhotoAlbum album = PhotoCache.albums.elementAt( i - 1 );

                txtGalleryName = rowView.findViewById(R.id.txtGalleryName);
                txtGalleryName.setText( album.bucketName );

                txtTotalCount = rowView.findViewById(R.id.txtTotalCount);
                CountLabel.setCountText(new StringBuilder(), album.itemCount, "장", txtTotalCount);

                try {
                    PhotoItem photoItem = PhotoCache.findItem( album.firstItemId );
                    uri = "file://"+photoItem.path;

                    imgGalleryPhoto = rowView.findViewById(R.id.imgGalleryPhoto);
                    imageLoader.displayImage(uri, imgGalleryPhoto, displayOptions, null);
                } catch (Exception ex) {

                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
                galleryId = album.albumId;
            }

            // Both click listeners read this tag back as an int.
            rowView.setTag(galleryId);
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // -1 for the all-photos row, otherwise an album id.
                    selectedGalleryId = (int)view.getTag();

                    subPhoneLayout.setVisibility(View.GONE);

                    ImageView imgDetailDrop = findViewById(R.id.imageGallerySelect);
                    imgDetailDrop.setImageResource(R.drawable.icon_blue_drop_down);

                    imageLayout.setVisibility( View.VISIBLE );
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);

                    if (selectedGalleryId >= 0) {
                        selectedGallery = PhotoCache.findAlbum(selectedGalleryId);

                        // An id that matches no album stops here. By then the album list is
                        // already hidden, but the grid has not changed.
                        if (selectedGallery == null) {
                            return;
                        }

                        titleText.setText(selectedGallery.bucketName);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    // Collects the positions of the items in this album, or of all items for -1.
                    // sortPhotos then decides their order.
                    LandOnePhotoSelectActivity.this.selectedIndexes.clear();
                    int galleryCount = PhotoCache.items.size();
                    for (int i = 0; i < galleryCount; i++) {
                        PhotoItem photoItem = PhotoCache.items.elementAt(i);
                        if (LandOnePhotoSelectActivity.this.selectedGalleryId < 0 || photoItem.albumId == LandOnePhotoSelectActivity.this.selectedGalleryId) {
                            LandOnePhotoSelectActivity.this.selectedIndexes.add(i);
                        }
                    }

                    LandOnePhotoSelectActivity.this.galleryListOpen = false;

                    sourceType = 0;
                    // Jumps to the top, because the grid now shows another set of photos.
                    photoRecycler.scrollToPosition(0);
                    sortPhotos( sortMode );
                }
            });

            // The thumbnail gets its own listener with the same steps. That listener reads the tag
            // of the view it is attached to as the album id.
            ViewTagHelper.tagAndFindView( galleryId, rowView.findViewById(R.id.imgGalleryPhoto), rowView, R.id.imgGalleryPhoto ).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    selectedGalleryId = (int)view.getTag();

                    subPhoneLayout.setVisibility(View.GONE);

                    ImageView imgDetailDrop = findViewById(R.id.imageGallerySelect);
                    imgDetailDrop.setImageResource(R.drawable.icon_blue_drop_down);

                    imageLayout.setVisibility( View.VISIBLE );
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);

                    if (selectedGalleryId >= 0) {
                        selectedGallery = PhotoCache.findAlbum(selectedGalleryId);

                        if (selectedGallery == null) {
                            return;
                        }

                        titleText.setText(selectedGallery.bucketName);
                    } else {
                        titleText.setText("모든 사진");
                    }

                    selectedIndexes.clear();
                    int galleryCount = PhotoCache.items.size();
                    for (int i = 0; i < galleryCount; i++) {
                        PhotoItem photoItem = PhotoCache.items.elementAt(i);
                        if (selectedGalleryId < 0 || photoItem.albumId == selectedGalleryId) {
                            selectedIndexes.add(i);
                        }
                    }

                    galleryListOpen = false;

                    sourceType = 0;
                    photoRecycler.scrollToPosition(0);
                    sortPhotos( sortMode );
                }
            });

            // Row 0 is clicked on the first build, or when all photos are selected. Otherwise only
            // the row whose id matches selectedGalleryId is clicked, so a rebuild keeps the user's
            // album. If no row matches, none is clicked and the grid keeps its rows.
            if( i == 0 && ( firstLoad || selectedGalleryId < 0 ) ) {
                rowView.callOnClick();// 처음 선택한 경우에는 i=0인 경우
                firstLoad = false;
            } else {            // 처음이 아닌 경우에는 현재 선택한 앨범에 해당

                if( galleryId == selectedGalleryId ) {
                    rowView.callOnClick();
                }
            }

            // The last row hides its splitter line.
            if( i == galleryCount ) {
                (rowView.findViewById(R.id.layoutSplitter)).setVisibility(View.GONE);
            }

            listLayout.addView(rowView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    public Vector<Float> imageLocations = new Vector<Float>();

    /**
     *
     * @param sortMode :      0 => 생성일 최신순,     1 => 생성일 오래된순
     */
    public final void sortPhotos( final int sortMode ) {
        // Rebuilds itemList from selectedIndexes. The index list itself is sorted in place, so its
        // new order persists for later calls and for the zoom viewer.
        itemList.clear();

        if(sourceType == 0)
        {
            // Modes 0 and 1 sort by dateTaken, newest first or oldest first. Mode 2 and any other
            // value sort by the date string instead, descending for 2 and ascending otherwise.
            if( sortMode == 0 ) {
                Collections.sort(this.selectedIndexes, new Comparator() {
                    public int compare( Object i1, Object i2 ) {
                        Integer ind1 = (Integer) i1;
                        Integer ind2 = (Integer) i2;

                        return PhotoCache.items.elementAt(ind2).dateTaken.compareTo( PhotoCache.items.elementAt(ind1).dateTaken );
                    }
                });
            } else if( sortMode == 1 ) {
                Collections.sort(this.selectedIndexes, new Comparator() {
                    public int compare( Object i1, Object i2 ) {
                        Integer ind1 = (Integer) i1;
                        Integer ind2 = (Integer) i2;

                        return PhotoCache.items.elementAt(ind1).dateTaken.compareTo( PhotoCache.items.elementAt(ind2).dateTaken );
                    }
                });
            } else if( sortMode == 2 ) {
                Collections.sort(this.selectedIndexes, new Comparator() {
                    public int compare( Object i1, Object i2 ) {
                        Integer ind1 = (Integer) i1;
                        Integer ind2 = (Integer) i2;

                        return PhotoCache.items.elementAt(ind2).date.compareTo( PhotoCache.items.elementAt(ind1).date );
                    }
                });
            } else {
                Collections.sort(this.selectedIndexes, new Comparator() {
                    public int compare( Object i1, Object i2 ) {
                        Integer ind1 = (Integer) i1;
                        Integer ind2 = (Integer) i2;

                        return PhotoCache.items.elementAt(ind1).date.compareTo( PhotoCache.items.elementAt(ind2).date );
                    }
                });
            }

            // A header row is written each time a visible photo's date string differs from that of
            // the previous visible photo.
            String prevDate = "-1";
            String strDate = "";
            // Starting at 0, lastY makes the first parsed header show its year. Later headers drop
            // the year while it matches the last parsed one. For example, groups in years Y, Y and
            // Y+1 get headers with year, without year, and with year.
            int lastY = 0;

            for (int i = 0; i < this.selectedIndexes.size(); i++) {
                Boolean visible = PhotoCache.items.elementAt(selectedIndexes.get(i)).checked;

                // An item whose checked flag is false is left out and cannot start a header; a
                // null flag counts as shown.
                if( visible != null && !visible ) {
                    continue;
                }

                String rawDate = PhotoCache.items.elementAt(selectedIndexes.get(i)).date;
                if( !prevDate.equals(rawDate) ) {
                    strDate = "촬영일 없음";

                    if (!rawDate.equals("") && !rawDate.equals("1970.1.1")) {
                        // Accepts year, month and day separated by dots or dashes. With fewer than
                        // three parts, the header keeps the no-date text.
                        String fetchDate[] = rawDate.split("\\.");
                        if (fetchDate.length < 3) {
                            fetchDate = rawDate.split("-");
                        }
                        if (fetchDate.length >= 3) {
                            int y = Integer.valueOf(fetchDate[0]);
                            int m = Integer.valueOf(fetchDate[1]);
                            int d = Integer.valueOf(fetchDate[2]);

                            String strWeek = WeekdaysAndRows.appendWeekday(y, m, d, new StringBuilder(), "요일");

                            if (lastY == y) {                                   // 앞 항목과 같은 해인 경우
                                strDate = String.format("%d월 %d일 %s", m, d, strWeek);
                            } else {
                                strDate = String.format("%d년 %d월 %d일 %s", y, m, d, strWeek);
                            }

                            lastY = y;
                        }
                    }

                    // Today and yesterday replace the parsed text. The raw string is compared with
                    // the dates PageRenderer formats.
                    if (rawDate.equals(PageRenderer.getCurrentDate())) {
                        strDate = "오늘";
                    } else if (rawDate.equals(PageRenderer.getYesterdayDate())) {
                        strDate = "어제";
                    }

                    // Header row with data 0 and type 1. Its text is also copied into each photo
                    // row that follows it.
                    itemList.add(new ListItem<Integer>(0, 1, strDate));
                    prevDate = rawDate;
                }

                itemList.add(new ListItem<Integer>(this.selectedIndexes.get(i), 2, strDate));

                // Stores this photo row's position in itemList on the cached item, in its
                // orientation field.
                PhotoCache.items.elementAt(selectedIndexes.get(i)).orientation = itemList.size() - 1;
            }
        } else {
            // SNS rows keep the selectedIndexes order and get no headers.
            for(int i=0; i<selectedIndexes.size(); i++) {
                itemList.add(new ListItem<Integer>(this.selectedIndexes.get(i), 2, ""));
            }
        }

        // Called last, so the adapter sees the refilled list, and it is created here if it does
        // not exist yet.
        setupAdapter();
    }

    /**
     * Finishes with RESULT_OK and the selection under SelFile. If any SNS bookmark's local copy is
     * missing, KakaoImportTask first downloads the missing files and finishes only if all of them
     * succeed. Every bookmark is checked, not just the one being returned.
     */
    public final void returnSelection( PhotoInfo selection ) {
        ArrayList<String> sourcePaths = new ArrayList<String>();
        ArrayList<String> targetPaths = new ArrayList<String>();

        for( int i = 0; i < BookmarkStore.bookmarks.size(); i++ ) {
            Bookmark bookmark = BookmarkStore.bookmarks.get(i);
            ListEntry listEntry = null;

            if( bookmark.page != 0 ) {
                // Here too, bookId is used as the entry's position in its session.
                listEntry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt( bookmark.bookId.intValue());

                File f = new File( StoragePaths.snsSharePaths[bookmark.page] + listEntry.label );
                if( !FileUtils.exists( f )) {
                    ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(sourcePaths, listEntry.description).append(StoragePaths.snsSharePaths[bookmark.page]), listEntry.label, targetPaths);
                }
            }
        }

        // With nothing to download, the result is set and the screen closed at once.
        if( sourcePaths.size() > 0 ) {
            KakaoImportTask importTask = new KakaoImportTask();
            importTask.sourcePaths = sourcePaths;
            importTask.targetPaths = targetPaths;
            importTask.selection = selection;
            importTask.execute();
        } else {
            Intent intent = new Intent();
            intent.putExtra( "SelFile", selection );

            setResult( RESULT_OK, intent );
            finish();
        }
    }

    /**
     * Downloads missing SNS files, then returns the selection; if a download fails, the picker
     * stays open with the failure message. The bookmarks are copied before the run and restored
     * after it.
     */
    public class KakaoImportTask extends AsyncTask<Void, Integer, Void> {
        public ArrayList<String> targetPaths = new ArrayList<String>();
        public ArrayList<String> sourcePaths = new ArrayList<String>();
        public ArrayList<Bookmark> pendingSelections = new ArrayList<Bookmark>();
        public PhotoInfo selection;
        /**
         * Number of downloads that succeeded; onPostExecute compares it with targetPaths.size().
         */
        public int savedCount;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            for( Bookmark bookmark : BookmarkStore.bookmarks ) {
                pendingSelections.add( bookmark );
            }

            // The cover is looked up by id and null-checked, both here and in onPostExecute.
            if( findViewById(R.id.layoutLoading) != null ) {
                findViewById(R.id.layoutLoading).setVisibility( View.VISIBLE );
            }
        }
        @Override
        public Void doInBackground(Void... paramParams) {
            // Both lists must be the same length. Only the downloads that succeed are counted.
            for( int i = 0; i < targetPaths.size(); i++ ) {
                if( AppUtils.downloadToFile( sourcePaths.get(i), targetPaths.get(i) ) ) {
                    savedCount++;
                }
            }
            return null;
        }
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if( findViewById(R.id.layoutLoading ) != null ) {
                findViewById(R.id.layoutLoading).setVisibility( View.GONE );
            }

            // Drops any pending loadingHandler message before the result is decided.
            loadingHandler.removeMessages( 0 );

            BookmarkStore.bookmarks.clear();

            for( Bookmark bookmark : pendingSelections ) {
                BookmarkStore.bookmarks.add( bookmark );
            }

            // A count mismatch means a photo's file is missing: no selection is returned without
            // it, and the picker stays with the failure message.
            if( savedCount != targetPaths.size() ) {
                Log.e( "TEST", "Kakao file importing error.");
                Toast.makeText( LandOnePhotoSelectActivity.this, "사진을 내려받지 못했습니다. 다시 시도해 주십시오.", Toast.LENGTH_SHORT ).show();
                return;
            }

            Intent intent = new Intent();
            intent.putExtra( "SelFile", selection );

            // Same result shape as the direct path in returnSelection, plus a transition-free
            // close.
            setResult( RESULT_OK, intent );
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Set in InstagramLoadTask.onPreExecute and cleared only at the end of a successful
     * onPostExecute. The scroll listener checks it before starting a load.
     */
    public Boolean loadingInProgress = false;
    /**
     * Access token for the Graph API calls. The scroll listener reads it from preferences before
     * each further load.
     */
    public String sessionToken = "";
    /**
     * Upper bound on mediaUrls for one load. It is 96 until the scroll listener raises it.
     */
    public int maxLoad = 96;

    /**
     * Parallel lists filled by InstagramLoadTask: for each loaded image, the same position in all
     * six holds its id, URL, thumbnail URL, date, height and width. They persist across loads, so
     * each load adds to the earlier ones and onPostExecute rebuilds every entry from them.
     */
    public ArrayList<String> mediaIds = new ArrayList<String>();
    public ArrayList<String> mediaUrls = new ArrayList<String>();
    public ArrayList<String> thumbnailUrls = new ArrayList<String>();
    public ArrayList<String> dateStrings = new ArrayList<String>();
    public ArrayList<Integer> heights = new ArrayList<Integer>();
    public ArrayList<Integer> widths = new ArrayList<Integer>();

    /**
     * Pages through the media of the account behind sessionToken and appends images to the
     * parallel lists. onPostExecute then replaces the Instagram session's entries and redraws the
     * grid. Any exception in the background run sets success to false, and onPostExecute then
     * shows a toast and closes the picker.
     */
    public class InstagramLoadTask extends AsyncTask<URL, Integer, Long>
    {
        public boolean success = true;
        public LoadingDialog progressDialog = null;
        @Override
        public Long doInBackground(URL... Url) {
            try {
                String response = new String();
                int mediaCount = 0;
                Boolean hasNext = false;
                List<RequestParam> requestParams = new ArrayList<RequestParam>();
                GraphApiClient graphApiClient = new GraphApiClient( sessionToken);

                // The first call only reads media_count. An empty response leaves it at 0, and the
                // do-while below then handles a single page, because mediaUrls.size() < 0 is
                // false.
                requestParams.add( new RequestParam( "fields", "account_type,id,media_count,username") );
                response = graphApiClient.request("GET", "/me", requestParams);

                if( !response.equals("") ) {
                    JSONObject object = (JSONObject) new JSONTokener(response).nextValue();

                    if( object.has( "id" ) ) {
                        object.getString("id");
                    }

                    if( object.has( "media_count" ) ) {
                        mediaCount = object.getInt("media_count");
                    }
                }

                requestParams.clear();
                // Requests pages of up to 100 items, with each carousel's children nested inside,
                // holding their ids, URLs and types.
                requestParams.add( new RequestParam( "limit", String.valueOf( 100 ) ) );
                requestParams.add( new RequestParam( "fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}" ) );

                graphApiClient = new GraphApiClient( sessionToken);
                response = graphApiClient.request("GET", "/me/media", requestParams);
                response = response.replace("\n", "").replace("\r", "");

                do {
                    hasNext = false;
                    if( !response.equals("")) {
                        String pagingUrl = "";
                        response = response.replace("\n", "").replace("\r", "");

                        JSONObject object = null;

                        // A page that cannot be parsed leaves object null. That page adds nothing,
                        // and with no paging data the loop ends.
                        try {
                            object = (JSONObject) new JSONTokener(response).nextValue();
                        } catch (Exception ex) {

                        }

                        JSONObject jsonPaging = null;

                        if( object != null ) {
                            // getJSONObject throws when paging is missing, and the outer catch
                            // then sets success to false.
                            jsonPaging = object.getJSONObject("paging");
                        }

                        // The next page is fetched into response before the current page's items
                        // are read. object still holds the current page, and the next pass parses
                        // the new response.
                        if (jsonPaging != null && jsonPaging.has("next")) {
                            hasNext = true;
                            pagingUrl = jsonPaging.getString("next");
                            response = AppUtils.getEucKrPage( LandOnePhotoSelectActivity.this, pagingUrl );
                        } else {
                            hasNext = false;
                        }

                        int len = 0;
                        JSONArray dataArray = null;

                        if( object != null ) {
                            dataArray = object.getJSONArray("data");
                            len = dataArray.length();
                        }

                        // Items are read until mediaUrls reaches maxLoad, even in the middle of a
                        // page.
                        if (mediaUrls.size() < maxLoad && dataArray != null) {
                            for (int i = 0; i < len && mediaUrls.size() < maxLoad; i++) {
                                JSONObject photoInfo = null;
                                String photoId = dataArray.getJSONObject(i).getString("id");

                                // An id that is already loaded is skipped and the rest of the page still
                                // read. A later load therefore adds the items it has not got yet instead of
                                // adding them twice.
                                if (mediaIds.contains(photoId)) {
                                    continue;
                                }

                                photoInfo = dataArray.getJSONObject(i);
                                String url = "";

                                // Only IMAGE and CAROUSEL_ALBUM items are kept; other media types
                                // are skipped.
                                if (photoInfo.getString("media_type").equals("IMAGE")) {
                                    url = photoInfo.getString("media_url");

                                    // A URL that is already in mediaUrls ends the reading of this
                                    // page, not just this item.
                                    if (mediaUrls.contains(url)) {
                                        break;
                                    }

                                    mediaUrls.add(url);

                                    URL imageUrl = new URL(url);

                                    // The full image is downloaded and decoded on this background
                                    // thread just to learn its pixel size.
                                    Bitmap myBitmap = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());

                                    int width = myBitmap.getWidth();
                                    widths.add(width);

                                    int height = myBitmap.getHeight();
                                    heights.add(height);

                                    thumbnailUrls.add(url);

                                    String strTime = photoInfo.getString("timestamp" );
                                    // The timestamp with offset is reduced to a yyyy.MM.dd string,
                                    // which onPostExecute stores in each entry's url field.
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(strTime);
                                    String strDate = new SimpleDateFormat("yyyy.MM.dd").format(date);

                                    dateStrings.add(strDate);

                                    String mediaId = photoInfo.getString("id");
                                    mediaIds.add(mediaId);
                                } else if (photoInfo.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    String strTime = photoInfo.getString("timestamp" );
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(strTime);
                                    String strDate = new SimpleDateFormat("yyyy.MM.dd").format(date);
                                    String mediaId = photoInfo.getString("id");

                                    if( photoInfo.has( "children" ) ) {
                                        JSONObject childObject = photoInfo.getJSONObject("children");
                                        JSONArray children = childObject.getJSONArray("data");

                                        for( int j = 0; j < children.length() && mediaUrls.size() < maxLoad; j++ ) {
                                            JSONObject childObj = children.getJSONObject(j);
                                            childObj.getString( "id" );

                                            if( childObj.getString( "media_type" ).equals( "IMAGE" ) ) {
                                                String childUrl = childObj.getString( "media_url" );

                                                if (mediaUrls.contains(childUrl)) {
                                                    break;
                                                }

                                                mediaUrls.add(childUrl);

                                                URL imageUrl = new URL(childUrl);

                                                Bitmap myBitmap = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());

                                                int width = myBitmap.getWidth();
                                                widths.add(width);

                                                int height = myBitmap.getHeight();
                                                heights.add(height);

                                                thumbnailUrls.add(childUrl);
                                                dateStrings.add(strDate);

                                                mediaId = mediaId + "_" + j;
                                                mediaIds.add(mediaId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } while (mediaUrls.size() < maxLoad && mediaUrls.size() < mediaCount && hasNext);
            } catch (Exception ex) {
                success = false;
                ex.printStackTrace();
            }
            return 0L;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onPreExecute() {
            // Set on the UI thread before the background work starts.
            loadingInProgress = true;
            try {
                progressDialog = new LoadingDialog(LandOnePhotoSelectActivity.this );
                progressDialog.show();
            } catch (Exception ex) {
            }
        }

        @Override
        public void onPostExecute(Long result) {
            try {
                if( progressDialog != null ) {
                    progressDialog.dismiss();
                }
                // A failed load closes the whole picker, not just the Instagram view.
                if( !success ) {
                    Toast.makeText( LandOnePhotoSelectActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    if( mediaUrls == null ) {
                        Log.d( "Instagram", "No Photos Available" );
                    } else {
                        // The entries are rebuilt from all the accumulated lists, so entry i gets
                        // entryId i. The code that indexes entries with bookId relies on this.
                        // count becomes the number loaded, so the Instagram button skips login
                        // from then on.
                        BookmarkStore.sessions.elementAt(instagramSource).entries.clear();
                        BookmarkStore.sessions.elementAt(instagramSource).count = mediaUrls.size();

                        for( int i = 0; i < mediaUrls.size(); i++ ) {
                            Log.d("Instagram", "URL:" + mediaUrls.get(i) );

                            ListEntry listEntry = new ListEntry();

                            listEntry.entryId = i;
                            listEntry.path = mediaIds.get(i);
                            listEntry.description = mediaUrls.get(i);
                            listEntry.extra = thumbnailUrls.get(i);
                            listEntry.tag = thumbnailUrls.get(i);

                            // The label is the URL up to any query, minus its first seven
                            // characters, with each slash turned into an underscore. For example,
                            // abcdefg/x/y.jpg?q becomes /x/y.jpg and then _x_y.jpg, a flat file
                            // name under the share directory.
                            String fName[] = listEntry.description.split( "\\?" );

                            listEntry.label = fName[0].substring(7).replace("/", "_");

                            fName = listEntry.description.split( "\\?" );

                            // The text after the last dot becomes imageUrl, which the tap handler
                            // checks as the photo type: y.jpg gives jpg. With no dot, the whole
                            // string is kept.
                            listEntry.imageUrl = fName[0].substring( fName[0].lastIndexOf(".") + 1);

                            // The size comes from the decoded bitmap, and url holds the date
                            // string.
                            listEntry.width = widths.get(i);
                            listEntry.height = heights.get(i);
                            listEntry.url = dateStrings.get(i);

                            BookmarkStore.sessions.elementAt(instagramSource).entries.add( listEntry );
                        }

                        // Rebuilds the index list for the current sourceType, which is the
                        // Instagram source when the load was started by its scroll listener.
                        selectedIndexes.clear();
                        for( int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++ ) {
                            selectedIndexes.add( i );
                        }

                        sortPhotos( 0 );

                        loadingInProgress = false;
                    }
                }
            } catch (Exception ex) {

            }
        }

        @Override
        public void onCancelled() {
        }
    }
}
