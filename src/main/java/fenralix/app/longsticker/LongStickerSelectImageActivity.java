/*
 * Lets the user fill every image frame of a multi-page sticker with photos from the device gallery
 * or from a logged-in social source, then passes the finished layout on for production.
 * selectionGrid keeps one flag per page and frame, BookmarkStore.bookmarks keeps each chosen photo
 * with its page (positionX) and frame (positionY), and gridSizes keeps each frame's minimum pixel
 * size; these three must change together. sortItems turns itemPositions into header and photo rows
 * for the grid. Taps, group toggles, AutoSelectTask and startAutoSelect each put a photo in the
 * first empty slot in page-then-frame order after format, size and resolution checks, then redraw
 * the grid and either the page preview or the selected-photo bar. selectedPhotos must hold the
 * pages before onCreate runs, and finishSelection copies the slots into longSticker.stickerRows.
 */
package fenralix.app.longsticker;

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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import decoration.DividerDecoration;
import app.galrilio.ui.PageImage;
import files.FileUtils;
import app.text.TextFormatter;
import items.ImageSize;
import items.ListItem;
import drag.ItemDragListener;
import util.ContentValuesHelper;
import app.model.BookmarkStore;
import app.model.EntryList;
import app.network.MiscUtils;
import app.cydavan.download.AntiAliasPaint;
import app.cydavo.ListUtil;
import app.print.PhotoInfo;
import app.printsquare.GraphApiClient;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import http.RequestParam;
import adapter.FaceCheckConfig;
import app.sticker.ui.ProjectState;
import bundle.BundleUtils;
import app.text.CountTextFormatter;
import util.PathUtil;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoCheckDialog;

import book.ParcelAndListHelper;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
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

public class LongStickerSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {

	/**
	 * Pages of the sticker, read by index in onCreate, drawn by GalleryAdapter and read for page
	 * 0's frame count in finishSelection, so it must hold at least as many pages as
	 * longSticker.stickerInfos before this screen starts.
	 */
	public static Vector<StickerPage> selectedPhotos;

	/**
	 * Source codes kept in snsSource; the same numbers index BookmarkStore.sessions and
	 * StoragePaths.snsCacheDirs, and 0 stands for the device gallery in PhotoCache. REQUEST_ZOOM
	 * is the request code of the zoom viewer, answered in onActivityResult.
	 */
	public int SNS_KAKAO 	= 1;
	public int SNS_GOOGLE 	= 2;
	public int SNS_FACEBOOK = 3;
	public int SNS_INSTAGRAM = 4;
	public int REQUEST_ZOOM = 10;

	/**
	 * Request codes for the four login screens; onActivityResult maps each back to its source
	 * value and lists that session's entries.
	 */
	public int REQUEST_KAKAO_LOGIN 		= 21;
	public int REQUEST_GOOGLE_LOGIN 	= 22;
	public int REQUEST_FACEBOOK_LOGIN	= 23;
	public int REQUEST_INSTAGRAM_LOGIN  = 24;

	/**
	 * Current photo source: 0 reads PhotoCache.items, 1 to 4 read BookmarkStore.sessions at that
	 * index. Every lookup of a row's photo branches on it, so each place that changes it also
	 * rebuilds itemPositions and calls sortItems to keep the rows matching.
	 */
	public int snsSource = 0;
	/**
	 * Row list behind gridAdapter, cleared and refilled by sortItems. Type 1 rows are date headers
	 * whose children hold the indices of their photo rows; type 2 rows hold an index into
	 * PhotoCache.items or the session entries, plus headerIndex, the row of their header.
	 */
	public List<ListItem<Integer>> items = new ArrayList<ListItem<Integer>>();

	/**
	 * The code passed to sortItems: 0 puts the newest dateTaken first and 1 the oldest first.
	 * sortItems also accepts other codes, but the sort dialog lists only the two names in
	 * sortNames, so it passes 0 or 1.
	 */
	public int sortOrder = 0;
	public String[] sortNames = {"생성일 최신순","생성일 오래된순"};

	public LinearLayout layoutList;
	public LinearLayout layoutLoading;

	public ProjectState longSticker;
	public PhotoCache.PhotoAlbum selectedGallery;

	/**
	 * Indices into PhotoCache.items, or into the session's entries, for the album or source on
	 * screen. Album clicks rebuild it, sortItems reorders it in place, and it is passed whole to
	 * the zoom viewer.
	 */
	public ArrayList<Integer> itemPositions = new ArrayList<Integer>();
	/**
	 * Per page and per frame, the minimum width and height computed in onCreate; a photo smaller
	 * in either direction than the frame it would fill is treated as low resolution.
	 */
	public ArrayList<ArrayList<ImageSize>> gridSizes = new ArrayList<ArrayList<ImageSize>>();

	public LinearLayout layoutSnsBottom;
	public LinearLayout layoutBottom;

	public RelativeLayout layoutSubPhone;
	public TextView sortTitleText;
	public RelativeLayout layoutImage;
	public RelativeLayout layoutPreview;
	public RelativeLayout btnUpDownPreview;
	
	public OneFlingGallery previewGallery;
	public TextView rightPageTitle;
	
	public GalleryAdapter previewAdapter;
	/**
	 * Chooses what follows each change: true redraws the page preview gallery, false redraws the
	 * selected-photo bar. currentPage is the page the preview shows and pageCount the number of
	 * sticker pages.
	 */
	public boolean previewVisible = true;
	public int currentPage = 0;
	public int pageCount = 0;
	/**
	 * The number of frames to fill; once BookmarkStore.bookmarks reaches it, every picking path
	 * stops. autoSelectCount is the row count startAutoSelect walks, set by the select-all button.
	 */
	public int imageCount;
	public int autoSelectCount;
	/**
	 * autoSelectRunning switches startAutoSelect to its bulk loop, and skipSizeCheck lets that
	 * loop accept photos below the frame minimum; both come from the low-resolution dialog and are
	 * cleared by remove-all.
	 */
	public boolean autoSelectRunning = false;
	public boolean skipSizeCheck = false;
	public int currentIndex = 0;
	/**
	 * galleryIndex is the album id on screen, negative for all photos. itemClickable is false
	 * while an ImageDownloader runs, so photo taps are ignored until the download ends.
	 */
	public int galleryIndex;
	public boolean itemClickable = true;
	public BaseHeaderAdapter<ListItem<Integer>> gridAdapter;
	public RecyclerView recyclerView;

	/**
	 * firstGalleryLoad makes the first refreshGalleryList click the all-photos row; snsMenuOpen
	 * records whether the source menu is shown in place of the grid.
	 */
	public boolean firstGalleryLoad = true;
	public boolean snsMenuOpen = false;

	/**
	 * Set when a drag ends so that the long click following it does not open the zoom viewer; the
	 * long-click handler clears it again.
	 */
	public boolean longPressSuppressed = false;
	/**
	 * State of AutoSelectTask: selectedGroup is the header row being filled, pendingCount how many
	 * of its photos remain, and autoFillMode whether low-resolution photos are added without
	 * asking.
	 */
	public int pendingCount = 0;
	public boolean autoFillMode = false;
	public ListItem<Integer> selectedGroup;

	/**
	 * While true, the next device-gallery sortItems zeroes selectedCount of every listed photo and
	 * then clears it. The four reset flags zero the counts of their own social source on each
	 * sortItems call while they stay true.
	 */
	public boolean sortRequired = true;
	public boolean resetKakaoCounts = true;
	public boolean resetGoogleCounts = true;
	public boolean resetFacebookCounts = true;
	public boolean resetInstagramCounts = true;
	public boolean firstResume = true;

	/**
	 * Cap on collected media, raised to the current row count plus 100 when the grid is scrolled
	 * to its end. loadingInstagram stops a second loader from starting while one runs, and
	 * instagramSession is the stored token read before each load.
	 */
	public int instagramMaxCount = 96;
	public Boolean loadingInstagram = Boolean.FALSE;
	public String instagramSession = "";

	/**
	 * Parallel lists filled by InstagramMediaLoader: each fully read image appends one value to
	 * each of the six lists, so index i in all of them describes the same image, and onPostExecute
	 * reads them together by index. They survive between loads, so later loads skip media already
	 * listed.
	 */
	public ArrayList<String> instagramMediaIds = new ArrayList<String>();
	public ArrayList<String> instagramMediaUrls = new  ArrayList<String>();
	public ArrayList<String> instagramSourceUrls = new  ArrayList<String>();
	public ArrayList<String> instagramDates = new  ArrayList<String>();
	public ArrayList<Integer> instagramHeights = new  ArrayList<Integer>();
	public ArrayList<Integer> instagramWidths = new  ArrayList<Integer>();

	// 화면 배치가 끝나면 갤러리 목록을 만든다.
	public final Handler layoutReadyHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// Polls every 50 ms until layoutImage has a width. Then it loads new photos and builds
			// the album list, which clicks a row and so sorts and fills the grid. After that it
			// hides both loading signals and shows the help.
			if (layoutImage.getWidth() <= 0) {
				LongStickerSelectImageActivity.this.layoutReadyHandler.sendEmptyMessageDelayed(0, 50L);
			} else {
				loadNewPhotos();
				refreshGalleryList();
				loadingHandler.removeMessages(0);
				layoutLoading.setVisibility(View.GONE);
				showGalleryHelp();
			}
			return true;
		}
	});

	// 사진 목록 로딩이 끝날 때까지 기다린다.
	public final Handler photoLoadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// Waits in 50 ms steps until PhotoGalleryActivity.loadedCount equals lastCount, then
			// hands over to layoutReadyHandler; onCreate starts this chain.
			if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
				LongStickerSelectImageActivity.this.photoLoadHandler.sendEmptyMessageDelayed(0, 50L);
			} else {
				LongStickerSelectImageActivity.this.layoutReadyHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	/**
	 * Selects or clears a whole date group; position must be a header row. Rows position+1 to
	 * position+children.size() are taken as the group's photos, which holds because sortItems puts
	 * each header directly before its photos. A checked header loses every bookmark of each of its
	 * photos. An unchecked header with room left starts AutoSelectTask for the group, and a full
	 * selection only shows the count message.
	 */
	public static void toggleGroup(LongStickerSelectImageActivity activity, int position) {
		ListItem<Integer> item = activity.gridAdapter.getData().get(position);
		if (item.children.size() == 0) {
			return;
		}
		PhotoCache.PhotoItem photo = null;
		if (item.checked) {
			item.checked = false;
			EntryList.ListEntry entry = null;
			// Starts at 1 because row position is the header itself; row position+i is the i-th
			// photo of the group.
			for (int i = 1; i <= item.children.size(); i++) {
				int sPosition = activity.gridAdapter.getData().get(position + i).value;
				int source = activity.snsSource;
				int selectCount;
				long id;
				if (source == 0) {
					photo = PhotoCache.items.elementAt(sPosition);
					selectCount = photo.selectedCount;
					id = photo.id;
				} else {
					entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(sPosition);
					selectCount = entry.selectedCount;
					id = entry.entryId;
				}
				Long photoId = id;
				int index = -1;
				// Bookmarks are matched by photo id and source together, since ids of different
				// sources can repeat. Only a photo with at least one bookmark is cleared.
				for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
					if (BookmarkStore.bookmarks.get(j).bookId.equals(photoId)
						&& BookmarkStore.bookmarks.get(j).page == source) {
						index = j;
						break;
					}
				}
				if (index >= 0) {
					BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(index);
					// A photo picked several times has one bookmark per copy, so up to
					// selectedCount bookmarks are removed. The list is searched again on each pass
					// because remove changes it, and the loop stops early when no match is left.
					// Example: a photo picked twice frees two slots.
					for (int j = 0; j < selectCount; j++) {
						index = -1;
						for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
							if (BookmarkStore.bookmarks.get(k).bookId.equals(photoId)
									&& BookmarkStore.bookmarks.get(k).page == source) {
								index = k;
								break;
							}
						}
						if (index < 0) {
							break;
						}
						bookmark = BookmarkStore.bookmarks.get(index);
						BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
						activity.selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.FALSE);
					}
					// bookmark is now the last one removed, and its page decides whether the
					// device photo or the social entry has its count reset.
					if (bookmark.page == 0) {
						photo.selected = false;
						photo.selectedCount = 0;
					} else {
						entry.selectedCount = 0;
					}
					// The preview moves to the page of the last slot freed.
					if (activity.previewVisible) {
						activity.showPreviewPage(bookmark.positionX);
						activity.refreshPreview();
					} else {
						activity.refreshSelectedBar();
					}
				}
			}
			activity.refreshGridAdapter();
		} else if (BookmarkStore.bookmarks.size() == activity.imageCount) {
			activity.showMessage(activity.imageCount + "장의 사진을 선택해 주십시오.");
		} else if (BookmarkStore.bookmarks.size() < activity.imageCount && item.children.size() != 0) {
			activity.selectedGroup = item;
			activity.pendingCount = item.children.size();
			activity.autoFillMode = false;
			activity.new AutoSelectTask().execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);
		
		Intent intent = getIntent();
		// The project arrives as a serializable extra; pageCount comes from its stickerInfos and
		// imageCount from totalCount, while frames are read from selectedPhotos, which must hold
		// at least pageCount pages.
		longSticker = (ProjectState)intent.getSerializableExtra("LongSticker");
		
		pageCount = longSticker.stickerInfos.size();
		
		imageCount = longSticker.totalCount;
		
		// Builds selectionGrid and gridSizes in step: one list per page and one entry per frame of
		// that page, every slot starting empty. Example: two pages with 3 and 2 frames give
		// [[F,F,F],[F,F]].
		for(int i=0;i<pageCount;i++){
			ArrayList<Boolean> page = new ArrayList<Boolean>();
			ArrayList<ImageSize> ingredients = new ArrayList<ImageSize>();
			StickerPage sPage = selectedPhotos.get(i);
			for(int j=0;j<sPage.imageFrames.size();j++){
				page.add(Boolean.FALSE);
    	   		String sizeCode = StoragePaths.sizeCode2x6;
    	   		float pageWidth = sPage.getWidth();
    	   		float pageHeight = sPage.getHeight();
    	   		float frameWidth = sPage.imageFrames.get(j).width;
    	   		// Minimum size for frame j, computed from the page size and the frame's own width
    	   		// or height with base 150 and the 2x6 size code on both sides; the LOW checks and
    	   		// the dialog's recommended size use it.
    	   		int maxWidth = PageRenderer.computeScaledWidth(150, pageWidth, pageHeight, sizeCode, frameWidth, sizeCode);
    	   		int maxHeight = PageRenderer.computeScaledHeight(150, sPage.getWidth(), sPage.getHeight(), sizeCode, sPage.imageFrames.get(j).height, sizeCode);
    	       	
    	       	ImageSize ingredient = new ImageSize();
    	       	ingredient.width = maxWidth;
    	       	ingredient.height = maxHeight;
    	       	ingredients.add(ingredient);
			}
			selectionGrid.add(page);
			gridSizes.add(ingredients);
		}
		
		sortTitleText = findViewById(R.id.txtDetailTitle);
		sortTitleText.setOnClickListener(this);
		
		TextView leftPageTitle = findViewById(R.id.txtLeftPageTitle);
		leftPageTitle.setVisibility(View.GONE);
		rightPageTitle = findViewById(R.id.txtRightPageTitle);
		
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		
		layoutList = findViewById(R.id.layoutList);
		layoutLoading = findViewById(R.id.layoutLoading);
		RelativeLayout newLayoutLoading = findViewById(R.id.layoutNewLoading);
		layoutSnsBottom = findViewById(R.id.layoutSNSBottom);
		layoutBottom = findViewById(R.id.layoutBottom);

		LinearLayout selPhotoList = findViewById(R.id.selPhotoList);
		ScrollView galleryList = findViewById(R.id.GalleryList);
		GridView imageGrid = findViewById(R.id.ImageGrid);
		layoutSubPhone = findViewById(R.id.layoutSubPhone);
		recyclerView = findViewById(R.id.recyclerView);
		(layoutImage = findViewById(R.id.layoutImage)).setVisibility(View.GONE);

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

		if (PhotoCache.itemIds.size() > 0) {
			sortTitleText.setText("모든 사진");
		}
		
		(layoutPreview = findViewById(R.id.layoutPreview)).setVisibility(View.GONE);
		(btnUpDownPreview = findViewById(R.id.btnUpDownPreview)).setVisibility(View.GONE);
		btnUpDownPreview.setOnClickListener(this);
		(previewGallery = findViewById(R.id.gallery))
		.setAlwaysDrawnWithCacheEnabled(true);
		// Selecting a page shows it and hides the arrow that would leave the range. Example with 3
		// pages: position 0 hides the previous arrow, 2 hides the next arrow, 1 shows both.
		previewGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				previewGallery.clearDisappearingChildren();
				previewGallery.clearAnimation();
				
				showPreviewPage(position);
				findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
				findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
				if(position == 0){
					findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
				}
				if(position == pageCount -1){
					findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});

		// Grid and preview are created here while items is still empty, so later refreshes only
		// notify them; layoutLoading stays visible until layoutReadyHandler has loaded the photos.
		refreshGridAdapter();
		refreshPreview();
		
		layoutSnsBottom.setVisibility(View.GONE);
		layoutSubPhone.setVisibility(View.GONE);
		layoutImage.setVisibility(View.VISIBLE);
		layoutLoading.setVisibility(View.VISIBLE);
		
		// The select-all button is hidden here, while its click handler stays registered.
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
		
		photoLoadHandler.sendEmptyMessageDelayed(0, 50L);
	}

	/**
	 * The first resume is skipped because onCreate's handler chain already loads the photos; later
	 * resumes reload, and rebuild the album list only when loadNewPhotos reports a change.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!firstResume) {
			boolean sourceChanged = loadNewPhotos();
			if (sourceChanged) {
				refreshGalleryList();
			}
		} else {
			firstResume = false;
		}
	}

	/**
	 * Rebuilds the album list: row 0 is all photos, tagged -1, then one row per album tagged with
	 * its albumId. Clicking a row or its thumbnail filters itemPositions to that album, switches
	 * to the device source and sorts. While building, one row is clicked automatically so the grid
	 * matches galleryIndex.
	 */
	public final void refreshGalleryList() {
		layoutList.removeAllViews();

		int albumCount = PhotoCache.albums.size();

		LayoutInflater inflater = LayoutInflater.from(this);

		// albumCount + 1 rows: the extra one is the all-photos row at i == 0, so album i-1 fills
		// row i.
		for (int i = 0; i < albumCount + 1; i++) {
			int albumId;
			View convertView = inflater.inflate(R.layout.selgallery_item, null);

			if (i == 0) {
				((TextView) convertView.findViewById(R.id.txtGalleryName)).setText("모든 사진");

				TextView countText = convertView.findViewById(R.id.txtTotalCount);
				StringBuilder builder = new StringBuilder();
				CountTextFormatter.setCount(PhotoCache.items, builder, "장", countText);

				if (PhotoCache.albums.size() > 0) {
					PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(0);
					// The all-photos thumbnail is the first item of the first album. A failed
					// load, OutOfMemoryError included, is caught and the row keeps its default
					// image.
					try {
						String uri = "file://" + PhotoCache.findItem(album.firstItemId).path;
						imageLoader.displayImage(uri,
								(ImageView) (convertView.findViewById(R.id.imgGalleryPhoto)),
								displayOptions, null);
					} catch (Exception e) {

					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				albumId = -1;
			} else {
				PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(i - 1);
				albumId = album.albumId;

				((TextView) convertView.findViewById(R.id.txtGalleryName)).setText(album.bucketName);

				TextView countText = convertView.findViewById(R.id.txtTotalCount);
				CountTextFormatter.appendAndSet(new StringBuilder(),
						album.itemCount, "장", countText);

				try {
					String uri = "file://" + PhotoCache.findItem(album.firstItemId).path;
					imageLoader.displayImage(uri, (ImageView) (convertView.findViewById(R.id.imgGalleryPhoto)),
							displayOptions, null);
				} catch (Exception e) {

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			convertView.setTag(Integer.valueOf(albumId));
			// A negative tag keeps every photo; any other keeps only photos whose albumId matches.
			// If the album lookup fails, the handler returns before touching itemPositions, so the
			// previous list stays. Otherwise it resets the source to the device gallery and sorts
			// with the current sortOrder.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						galleryIndex = (Integer) v.getTag();

						layoutSubPhone.setVisibility(View.GONE);

						((ImageView) findViewById(R.id.imageGallerySelect))
						.setImageResource(R.drawable.icon_blue_drop_down);

						layoutImage.setVisibility(View.VISIBLE);
						findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
						layoutSnsBottom.setVisibility(View.GONE);

						if (galleryIndex >= 0) {
							selectedGallery = PhotoCache.findAlbum(galleryIndex);

							if (selectedGallery == null) {
								return;
							}

							sortTitleText.setText(selectedGallery.bucketName);
						} else {
							sortTitleText.setText("모든 사진");
						}

						itemPositions.clear();
						int size = PhotoCache.items.size();
						for (int j = 0; j < size; j++) {
							PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(j);
							if (galleryIndex < 0
								|| photo.albumId == galleryIndex) {
								itemPositions.add(Integer.valueOf(j));
							}
						}

						snsMenuOpen = false;
						snsSource = 0;
						recyclerView.scrollToPosition(0);
						sortItems(sortOrder);
				}
			});

			// The thumbnail ImageView found through MiscUtils gets a handler with the same steps
			// as the row's, so tapping the picture behaves like tapping the row.
			MiscUtils.tagAndFindView(albumId, convertView.findViewById(R.id.imgGalleryPhoto), convertView, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					galleryIndex = (Integer) view.getTag();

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
						sortTitleText.setText(selectedGallery.bucketName);
					} else {
						sortTitleText.setText("모든 사진");
					}

					itemPositions.clear();
					int size = PhotoCache.items.size();
					for (int j = 0; j < size; j++) {
						PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(j);

						if (galleryIndex < 0
							|| photo.albumId == galleryIndex) {
							itemPositions.add(Integer.valueOf(j));
						}
					}

					snsMenuOpen = false;
					snsSource = 0;
					recyclerView.scrollToPosition(0);
					sortItems(sortOrder);
				}
			});

			// Picks the row to click. First build: row 0 is clicked and firstGalleryLoad cleared,
			// while album rows fail the match since galleryIndex is then -1. A later build with
			// galleryIndex 5 skips row 0 and clicks the row tagged 5; with galleryIndex -1 the
			// else branch clicks row 0 again.
			if ((!firstGalleryLoad && galleryIndex >= 0) || i != 0) {
				if (albumId == galleryIndex) {
					convertView.callOnClick();
				}
			} else {
				convertView.callOnClick();
				firstGalleryLoad = false;
			}

			// The last row hides its splitter line.
			if (i == albumCount) {
				convertView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}

			layoutList.addView(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Rebuilds items from itemPositions. For the device source it sorts, then groups consecutive
	 * photos with the same date string under one header row. For a social source the order of
	 * itemPositions is kept and no headers are made. Afterwards it refreshes the grid and shows
	 * either the preview or the bottom bar.
	 */
	public final void sortItems(int sort) {
		final Vector<PhotoCache.PhotoItem> allItems = PhotoCache.items;

		items.clear();

		if (snsSource == 0) {
			Comparator<Integer> comparator = null;
			// Codes 0 and 1 order by dateTaken, newest and oldest first; code 2 orders by the date
			// string newest first and any other code oldest first. Swapping lhs and rhs is what
			// makes an order descending.
			if (sort == 0) {
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return  allItems.elementAt(rhs).dateTaken.compareTo(allItems.elementAt(lhs).dateTaken);
					}
				};
			} else if (sort == 1) {
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return allItems.elementAt(lhs).dateTaken.compareTo(allItems.elementAt(rhs).dateTaken);
					}
				};
			} else if (sort == 2) {
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return allItems.elementAt(rhs).date.compareTo(allItems.elementAt(lhs).date);
					}
				};
			} else {
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return allItems.elementAt(lhs).date.compareTo(allItems.elementAt(rhs).date);
					}
				};
			}

			Collections.sort(itemPositions, comparator);

			ListItem<Integer> lastSection = null;
			String lastDate = "-1";
			int lastY = 0;
			int lastIndex = -1;
			String sectionText = "";
			for (int i = 0; i < itemPositions.size(); i++) {
				// A photo whose checked is explicitly false is left out of the grid; null or true
				// keeps it.
				Boolean fullFrame = allItems.elementAt(itemPositions.get(i)).checked;
				if (fullFrame != null && !fullFrame) {
					continue;
				}
				// Only the first device sort after sortRequired is set zeroes selectedCount, since
				// the flag is cleared after the loop.
				if (sortRequired) {
					allItems.elementAt(itemPositions.get(i)).selectedCount = 0;
				}
				String date = allItems.elementAt(itemPositions.get(i)).date;
				// A new header starts whenever the date string differs from the previous photo's,
				// so one header covers a run of equal dates in sorted order. Empty dates and the
				// epoch-start value get the no-capture-date title.
				if (!lastDate.equals(date)) {
					boolean noDate = date.equals("");
					sectionText = "촬영일 없음";
					// Dates split on dots, falling back to dashes, and need three parts. The title
					// shows month, day and weekday, with the year only when it differs from the
					// previous header's year. Example: headers in years Y, Y and Y-1 show the
					// year, omit it, then show it again; lastY starts at 0, so the first dated
					// header carries its year.
					if (!noDate && !date.equals("1970.1.1")) {
						String[] strDate = date.split("\\.");
						if (strDate.length < 3) {
							strDate = date.split("-");
						}
						if (strDate.length >= 3) {
							int year = Integer.valueOf(strDate[0]);
							int month = Integer.valueOf(strDate[1]);
							int day = Integer.valueOf(strDate[2]);

							String weekday = androidx.fragment.app.WeekdaysAndRows.appendWeekday(year, month, day, new StringBuilder(), "요일");

							if (lastY == year) {
								sectionText = String.format("%d월 %d일 %s", month, day, weekday);
							} else {
								sectionText = String.format("%d년 %d월 %d일 %s", year, month, day, weekday);
							}
							lastY = year;
						}
					}

					// Today's and yesterday's dates replace the computed title.
					if(date.equals(PageRenderer.getCurrentDate())) {
						sectionText = "오늘";
					} else if(date.equals(PageRenderer.getYesterdayDate())) {
						sectionText = "어제";
					}

					// Before a new header is added, the previous header's children are complete,
					// so its checked flag is recomputed now.
					if (lastIndex != -1) {
						refreshItemChecked(lastIndex);
					}

					lastSection = new ListItem<>(Integer.valueOf(0), 1, sectionText);
					items.add(lastSection);

					lastIndex = items.size() - 1;
					lastDate = date;
				}
				// Each photo row records the index of its header, which is what refreshItemChecked
				// is later given.
				ListItem<Integer> listItem = new ListItem<>(itemPositions.get(i), 2, sectionText, lastIndex);
				items.add(listItem);

				// The photo's orientation field receives its row index in items;
				// refreshSelectedBar uses it to find the row again.
				allItems.elementAt(itemPositions.get(i)).orientation = items.size() - 1;

				if (sectionText != null) {
					BundleUtils.addLastIndex(items, 1, lastSection.children);
				}
			}
			sortRequired = false;
		} else {
			// For a social source, while that source's reset flag is true, selectedCount of the
			// entry at list position i is zeroed; each position becomes a photo row with an empty
			// title and no header.
			for (int i = 0; i < itemPositions.size(); i++) {
				if (resetKakaoCounts && snsSource == SNS_KAKAO) {
					BookmarkStore.sessions.elementAt(snsSource).entries.get(i).selectedCount = 0;
				} else if (resetGoogleCounts && snsSource == SNS_GOOGLE) {
					BookmarkStore.sessions.elementAt(snsSource).entries.get(i).selectedCount = 0;
				} else if (resetFacebookCounts && snsSource == SNS_FACEBOOK) {
					BookmarkStore.sessions.elementAt(snsSource).entries.get(i).selectedCount = 0;
				} else if (resetInstagramCounts && snsSource == SNS_INSTAGRAM) {
					BookmarkStore.sessions.elementAt(snsSource).entries.get(i).selectedCount = 0;
				}

				ListItem<Integer> listItem = new ListItem<>(itemPositions.get(i), 2, "");
				items.add(listItem);
			}
		}

		refreshGridAdapter();

		if (previewVisible) {
			layoutPreview.setVisibility(View.VISIBLE);
			layoutBottom.setVisibility(View.GONE);
			btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
			btnUpDownPreview.setVisibility(View.VISIBLE);

			refreshPreview();
		} else {
			layoutPreview.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.VISIBLE);
			btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
			btnUpDownPreview.setVisibility(View.VISIBLE);

			refreshSelectedBar();
		}
	}

	/**
	 * Returns the row index in items of the photo row whose value equals itemPositions at
	 * position, searching only type 2 rows; callers then read its headerIndex. With no match it
	 * returns 0.
	 */
	public final int findHeaderPosition(int position) {
		for (int i = 0; i < items.size(); i++) {
			ListItem<Integer> item = items.get(i);
			if (item.type == 2 && itemPositions.get(position).equals(item.value)) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Marks a header checked only when every child photo has a bookmark in the current source; the
	 * scan stops at the first child without one. A header with no children ends with i == 0 ==
	 * size and so counts as checked.
	 */
	public final void refreshItemChecked(int position) {
		ListItem<Integer> item = items.get(position);
		int i;
		for (i = 0; i < item.children.size(); i++) {
			int sPosition = items.get(item.children.get(i)).value.intValue();
			Long photoId = snsSource == 0 ? PhotoCache.items.elementAt(sPosition).id
					: BookmarkStore.sessions.elementAt(snsSource).entries.elementAt(sPosition).entryId;
			int index = -1;
			for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
				if (BookmarkStore.bookmarks.get(j).bookId.equals(photoId)
					&& BookmarkStore.bookmarks.get(j).page == snsSource) {
					index = j;
					break;
				}
			}
			if (index < 0) {
				break;
			}
		}
		item.checked = i == item.children.size();
	}

	/**
	 * The first call builds the adapter, the 3-column grid, the touch listener and the drag
	 * divider; later calls only notify the adapter. Every call also adds a scroll listener that
	 * loads more media when the list reaches its bottom.
	 */
	public final void refreshGridAdapter() {
		if (gridAdapter == null) {
			gridAdapter = new BaseHeaderAdapter<ListItem<Integer>>(items) {

				@Override
				public void setup() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_duplication_data);
				}

				@Override
				public void convert(BaseViewHolder holder, ListItem<Integer> item) {
					// Header rows show the group check icon unless only one frame is to be filled.
					// Photo rows show the remove button and fill mark when the photo has a
					// bookmark in the current source, and '+n' when it was picked more than once.
					int viewType = holder.getItemViewType();
					if (viewType == 1) {
						if (imageCount == 1) {
							holder.getView(R.id.imgAll).setVisibility(View.GONE);
						} else {
							holder.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
						}
						holder.setText(R.id.txt_header, item.title);
					} else if (viewType == 2) {
						int selPosition = item.value;

						String uri;
						Long photoId = null;

						PhotoCache.PhotoItem photo = null;
						EntryList.ListEntry entry = null;
						if (snsSource == 0) {
							photo = PhotoCache.items.elementAt(selPosition);
							uri = "file://" + photo.path;
							photoId = photo.id;
						} else {
							entry = BookmarkStore.sessions.elementAt(snsSource).entries.elementAt(selPosition);
							uri = entry.tag;
							photoId = entry.entryId;
						}

						int bookmarkIndex = -1;
						for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
							if (BookmarkStore.bookmarks.get(i).bookId.equals(photoId)
								&& BookmarkStore.bookmarks.get(i).page == snsSource) {
								bookmarkIndex = i;
								break;
							}
						}

						if (bookmarkIndex >= 0) {
							holder.setVisible(R.id.iv_close, true);
							holder.setVisible(R.id.iv_fill, true);
							if (snsSource == 0) {
								if (photo.selectedCount > 1) {
									holder.setVisible(R.id.tv_count, true);
									holder.setText(R.id.tv_count, "+" + photo.selectedCount);
								} else {
									holder.setVisible(R.id.tv_count, false);
								}
							} else {
								if (entry.selectedCount > 1) {
									holder.setVisible(R.id.tv_count, true);
									holder.setText(R.id.tv_count, "+" + entry.selectedCount);
								} else {
									holder.setVisible(R.id.tv_count, false);
								}
							}
						} else {
							holder.setVisible(R.id.iv_close, false);
							holder.setVisible(R.id.tv_count, false);
							holder.setVisible(R.id.iv_fill, false);
						}
						// iv_close is registered on every photo row but visible only when a
						// bookmark exists, so onItemChildClick can expect a match.
						holder.addOnClickListener(R.id.iv_close);

						imageLoader.displayImage(uri, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
					}
				}
			};
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
			OnItemClickListener itemClickListener = new OnItemClickListener() {
				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
				}

				// Removes one copy of the tapped photo. The search runs from the end, so the most
				// recent bookmark for it goes first; its slot is freed and the count drops by one,
				// clearing selected once the count reaches 0.
				@Override
				public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemChildClick(adapter, view, position);
					if (view.getId() == R.id.iv_close) {
						int sPosition = gridAdapter.getData().get(position).value;

						PhotoCache.PhotoItem photo = null;
						EntryList.ListEntry entry = null;
						Long photoId = null;

						if (snsSource == 0) {
							photo = PhotoCache.items.elementAt(sPosition);
							photoId = photo.id;
						} else {
							entry = BookmarkStore.sessions.elementAt(snsSource).entries.elementAt(sPosition);
							photoId = entry.entryId;
						}

						int index = -1;
						for (int i = BookmarkStore.bookmarks.size() - 1; i >= 0; i--) {
							if (BookmarkStore.bookmarks.get(i).bookId.equals(photoId)
								&& BookmarkStore.bookmarks.get(i).page == snsSource) {
								index = i;
								break;
							}
						}

						BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(index);
						if (bookmark.page == 0) {
							photo.selectedCount--;
							if (photo.selectedCount == 0) {
								photo.selected = false;
							}
						} else {
							entry.selectedCount--;
						}

						BookmarkStore.removeLast(BookmarkStore.bookmarks, bookmark);

						selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.FALSE);

						refreshItemChecked(items.get(position).headerIndex);
						refreshGridAdapter();

						if (previewVisible) {
							showPreviewPage(bookmark.positionX);
							refreshPreview();
						} else {
							refreshSelectedBar();
						}
					}
				}

				// Header rows toggle their group. Photo rows add one copy of the photo to the
				// first empty slot, at once when it passes every check, otherwise through
				// PhotoCheckDialog.
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemClick(adapter, view, position);
					int viewType = gridAdapter.getItemViewType(position);
					if (viewType == 1) {
						toggleGroup(LongStickerSelectImageActivity.this, position);
					} else if (viewType == 2) {
						int sPosition = gridAdapter.getData().get(position).value;

						// Ignored while an ImageDownloader runs, since itemClickable is false
						// then.
						if (!itemClickable) {
							return;
						}
						final BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
						EntryList.ListEntry entry = null;
						PhotoCache.PhotoItem photo = null;
						bookmark.page = snsSource;
						if (snsSource == 0) {
							photo = PhotoCache.items.elementAt(sPosition);
							bookmark.bookId = photo.id;
						} else {
							entry = BookmarkStore.sessions.elementAt(snsSource).entries.elementAt(sPosition);
							bookmark.bookId = entry.entryId;
						}
						if (BookmarkStore.bookmarks.size() == imageCount) {
							showMessage(imageCount + "장의 사진을 선택해 주십시오.");
							return;
						}
						String imgName;
						int width, height;
						String ext;
						long imageSize;
						// Device photos load their dimensions only when still 0. Social photos
						// start a download into the source's cache folder with a '_.jpg' suffix,
						// and their size is taken as exactly 30 MiB, 31,457,280 bytes, which does
						// not exceed the limit, so they never reach the SIZE case.
						if (bookmark.page == 0) {
							if (photo.width == 0 || photo.height == 0) {
								photo.loadDimensions();
								photo.title = PageRenderer.readExifDate(photo.path);
							}
							width = photo.width;
							height = photo.height;
							ext = photo.extension;
							imgName = photo.path;
							imageSize = photo.size;
						} else {
							width = entry.width;
							height = entry.height;
							ext = entry.imageUrl;
							String fpath = StoragePaths.snsCacheDirs[bookmark.page] + entry.label;
							imgName = entry.description;

							ImageDownloader idr = new ImageDownloader(entry.tag, PathUtil.concat(fpath, "_.jpg"));
							idr.execute();
							imageSize = 1024 * 1024 * 30;
						}
						// A negative dimension forces the UNKNOWN extension, sending the photo to
						// the format warning.
						if (width < 0 || height < 0) {
							ext = "UNKNOWN";
						}
						// 첫 번째 빈 칸을 찾는다.
						int pageX = 0;
						int pageY = 0;
						boolean exceptFlag = false;
						// Page-major scan for the first empty slot. Example: [[T,T],[F,T]] gives
						// page 1, frame 0. The full-selection check above keeps a slot free here
						// as long as bookmarks and filled slots stay in step.
						for (int i = 0; i < selectionGrid.size(); i++) {
							for (int j = 0; j < selectionGrid.get(i).size(); j++) {
								if (!selectionGrid.get(i).get(j)) {
									pageX = i;
									pageY = j;
									exceptFlag = true;
									break;
								}
							}
							if (exceptFlag) {
								break;
							}
						}
						final int startPageIndex = pageX;
						final int startImgIndex = pageY;
						int minWidth = gridSizes.get(startPageIndex).get(startImgIndex).width;
						int minHeight = gridSizes.get(startPageIndex).get(startImgIndex).height;

						PhotoCheckDialog dialog = new PhotoCheckDialog(LongStickerSelectImageActivity.this);
						dialog.okVisible = true;
						if (bookmark.page == 0) {
							dialog.local = false;
						} else {
							dialog.local = true;
						}
						dialog.recommendWidth = minWidth;
						dialog.recommendHeight = minHeight;
						dialog.photoWidth = width;
						dialog.photoHeight = height;

						final PhotoCache.PhotoItem photo2 = photo;
						final EntryList.ListEntry entry2 = entry;

						// Only a confirmed dialog adds the photo, with flagged set so the preview
						// marks it; a cancelled dialog leaves everything unchanged.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
									PhotoCheckDialog mDialog = (PhotoCheckDialog) dialog;
									if (mDialog.confirmed) {
										if (bookmark.page == 0) {
											photo2.selected = true;
											photo2.selectedCount++;
										} else {
											entry2.selectedCount++;
										}
										bookmark.positionX = startPageIndex;
										bookmark.positionY = startImgIndex;
										bookmark.flagged = true;

										BookmarkStore.bookmarks.add(bookmark);
										selectionGrid.get(startPageIndex).set(startImgIndex, Boolean.TRUE);

										boolean doneFlag = false;
										// currentPage stays on this page while it has an empty
										// frame and moves to the next page once it is full;
										// showPreviewPage clamps a value past the last page.
										for (int j = 0; j < selectionGrid.get(startPageIndex).size(); j++) {
											if (!selectionGrid.get(startPageIndex).get(j)) {
												doneFlag = true;
												break;
											}
										}
										if (doneFlag) {
											currentPage = startPageIndex;
										} else {
											currentPage = startPageIndex + 1;
										}

										refreshItemChecked(items.get(position).headerIndex);
										refreshGridAdapter();

										if (previewVisible) {
											showPreviewPage(currentPage);
											refreshPreview();
										} else {
											refreshSelectedBar();
										}
									}
							}
						});

						// Checks in order, ignoring case: an extension other than jpg, jpeg, png,
						// heic or heif gives PNG; a side over 13000 gives HIGH; more than 30 MiB
						// gives SIZE; smaller than the frame minimum gives LOW. The first failing
						// check picks the dialog type, and only a photo passing all four is added
						// at once, with flagged false.
						if ((!ext.toLowerCase().equals("jpg")) && (!ext.toLowerCase().equals("jpeg")) && (!ext.toLowerCase().equals("png")) && (!ext.toLowerCase().equals("heic")) && (!ext.toLowerCase().equals("heif"))) {
							dialog.photoPaths.add(imgName);
							dialog.photoTypes.add("PNG");
							dialog.hideCheckBox = true;
							dialog.show();
						} else if (width > 13000 || height > 13000) {
							dialog.photoPaths.add(imgName);
							dialog.photoTypes.add("HIGH");
							dialog.hideCheckBox = true;
							dialog.show();
						} else if (imageSize > (1024 * 1024 * 30)) {
							dialog.photoPaths.add(imgName);
							dialog.photoTypes.add("SIZE");
							dialog.hideCheckBox = true;
							dialog.show();
						} else if ((width < minWidth || height < minHeight)) {
							dialog.photoPaths.add(imgName);
							dialog.photoTypes.add("LOW");
							dialog.hideCheckBox = true;
							dialog.show();
						} else {
							if (bookmark.page == 0) {
								photo.selected = true;
								photo.selectedCount++;
							} else {
								entry.selectedCount++;
							}

							bookmark.positionX = startPageIndex;
							bookmark.positionY = startImgIndex;
							bookmark.flagged = false;

							BookmarkStore.bookmarks.add(bookmark);
							selectionGrid.get(startPageIndex).set(startImgIndex, Boolean.TRUE);

							boolean doneFlag = false;
							for (int j = 0; j < selectionGrid.get(startPageIndex).size(); j++) {
								if (!selectionGrid.get(startPageIndex).get(j)) {
									doneFlag = true;
									break;
								}
							}
							if (doneFlag) {
								currentPage = startPageIndex;
							} else {
								currentPage = startPageIndex + 1;
							}

							refreshItemChecked(items.get(position).headerIndex);
							refreshGridAdapter();

							if (previewVisible) {
								showPreviewPage(currentPage);
								refreshPreview();
							} else {
								refreshSelectedBar();
							}
						}
					}
				}

				// Opens the zoom viewer for photo rows, except for the one long click that follows
				// a drag. The viewer receives the source, imageCount, itemPositions, selectionGrid
				// and gridSizes, and its result returns in onActivityResult under REQUEST_ZOOM.
				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);
					int viewType = gridAdapter.getItemViewType(position);
					if (viewType != 2) {
						return;
					}
					if (longPressSuppressed) {
						longPressSuppressed = false;
						return;
					}

					int sPosition = gridAdapter.getData().get(position).value;
					if (snsSource == 0) {
						PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(sPosition);
						long photoId = photo.id;
						// Device photos get their dimensions loaded before the viewer opens.
						if (photo.width == 0 || photo.height == 0) {
							photo.loadDimensions();
							photo.title = PageRenderer.readExifDate(
									photo.path
							);
						}
					}
					Intent intent = new Intent(LongStickerSelectImageActivity.this, ImageZoomViewerDuplicationActivity.class);
					intent.putExtra("FromSNS", snsSource);
					intent.putExtra("IMG_COUNT", imageCount);
					intent.putExtra("ImageList", itemPositions);
					intent.putExtra("SelectStatus", selectionGrid);
					intent.putExtra("MinWidHet", gridSizes);
					intent.putExtra("Sel", sPosition);
					startActivityForResult(intent, REQUEST_ZOOM);
				}
			};
			recyclerView.addOnItemTouchListener(itemClickListener);
			ItemDragListener dragListener = new ItemDragListener() {
				@Override
				public void onDragStarted(View view, int position, int pos) {}

				// A finished drag toggles the group at pos, unless a single frame is to be filled,
				// and suppresses the long click that follows it.
				@Override
				public void onDragEnded(View view, int position, int pos) {
					if (imageCount == 1) {
						return;
					}
					longPressSuppressed = true;
					toggleGroup(LongStickerSelectImageActivity.this, pos);
				}
			};
			// The drag listener is handed to the divider decoration, which carries it.
			DividerDecoration.DividerBuilder builder = new DividerDecoration.DividerBuilder(1);
			builder.drawableId = R.drawable.divider;
			builder.includeLast = false;
			builder.listener = dragListener;
			recyclerView.addItemDecoration(builder.build());
			recyclerView.setAdapter(gridAdapter);
		} else {
			gridAdapter.notifyDataSetChanged();
		}
		// When scrolling stops at the bottom of a SNS_INSTAGRAM list with more than 23 rows, reads
		// the stored session, allows 100 more items than now listed and starts
		// InstagramMediaLoader unless one is running.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (!recyclerView.canScrollVertically(1)) {
					if (snsSource == SNS_INSTAGRAM) {
						if (itemPositions.size() > 23) {
							SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
							instagramSession = prefs.getString("account_instagram_session", "");
							instagramMaxCount = itemPositions.size() + 100;
							if (!loadingInstagram)
								new InstagramMediaLoader().execute();
						}
					}
				}
			}
		});
	}

	/**
	 * Fills the photos of selectedGroup in the background, one run per task. A low-resolution
	 * photo stops the run and onPostExecute shows the dialog; its dismiss handler adds the photo
	 * if confirmed and starts a new task for what is left, so the chain ends when pendingCount
	 * reaches 0 or the selection is full. Ticking the dialog's checkbox turns on autoFillMode,
	 * which adds later low-resolution photos flagged instead of asking.
	 */
	public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
		public PhotoCheckDialog dialog;

		@Override
		protected void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			// A fresh dialog per task; cacheEntry stays null unless the run stopped on a
			// low-resolution photo, which is how onPostExecute knows whether to show it.
			dialog = new PhotoCheckDialog(LongStickerSelectImageActivity.this);
			dialog.local = false;
			dialog.cacheEntry = null;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PhotoCheckDialog mDialog = (PhotoCheckDialog) dialog;
					if (mDialog.confirmed) {
						// A confirmed photo goes into the first empty slot, searched again now
						// since the grid may have changed while the dialog was open.
						int startImgIndex = 0;
						int startPageIndex = 0;
						boolean exceptFlag = false;
						
						for (int i = 0; i < selectionGrid.size(); i++) {
							for (int j = 0; j < selectionGrid.get(i).size(); j++) {
								if (!selectionGrid.get(i).get(j)) {
									startPageIndex = i;
									startImgIndex = j;
									exceptFlag = true;
									break;
								}
							}
							if (exceptFlag) {
								break;
							}
						}

						PhotoCache.PhotoItem photoItem = mDialog.cacheEntry;
						photoItem.selected = true;
						photoItem.selectedCount++;
						
						BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
						bookmark.page = snsSource;
						bookmark.bookId = photoItem.id;
						bookmark.flagged = true; // 억지로 추가한 사진
						bookmark.positionX = startPageIndex;
						bookmark.positionY = startImgIndex;
						
						BookmarkStore.bookmarks.add(bookmark);

						selectionGrid.get(startPageIndex).set(startImgIndex, Boolean.TRUE);
						if (mDialog.checked) {
							autoFillMode = true;
						} else {
							autoFillMode = false;
						}
					}

					// pendingCount drops whether or not the photo was accepted, so the next task
					// moves past it.
					pendingCount--;
					new AutoSelectTask().execute();
				}
			});
		}

		/**
		 * Returns at once when the selection is already full. Each pass takes one group photo;
		 * skipped and added photos both decrement pendingCount.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (BookmarkStore.bookmarks.size() == imageCount) return null;
			while (pendingCount > 0) {
				// Child index is size - pendingCount. Example: 5 children with pendingCount 5 give
				// child 0; with pendingCount 2 left, child 3.
				int gPosition = selectedGroup.children.get(selectedGroup.children.size() - pendingCount).intValue();
				int sPosition = gridAdapter.getData().get(gPosition).value;

				PhotoCache.PhotoItem photo = null;
				EntryList.ListEntry entry = null;

				BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
				bookmark.page = snsSource;
				if (snsSource == 0) {
					photo = PhotoCache.items.elementAt(sPosition);
					bookmark.bookId = photo.id;
				} else {
					entry = BookmarkStore.sessions.elementAt(snsSource).entries.elementAt(sPosition);
					bookmark.bookId = entry.entryId;
				}

				// Photos already bookmarked in this source are skipped.
				if (BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark) >= 0) {
					pendingCount--;
					continue;
				}
				if (photo.width == 0 || photo.height == 0) {
					photo.loadDimensions();
					photo.title = PageRenderer.readExifDate(photo.path);
				}
				int width = photo.width;
				int height = photo.height;
				// For EXIF rotation 90 or 270, width and height are swapped when the stored width
				// is larger, so the check sees the displayed shape. Example: 4000x3000 with
				// rotation 90 is checked as 3000x4000.
				int rotExif = AppUtils.getExifRotation(photo.path);
				if (90 == rotExif || 270 == rotExif) {
					if (photo.width > photo.height) {
						width = photo.height;
						height = photo.width;
					}
				}
				String imgName;
				String ext;
				long imageSize;
				if (bookmark.page == 0) {
					ext = photo.extension;
					imgName = photo.path;
					imageSize = photo.size;
				} else {
					width = entry.width;
					height = entry.height;
					ext = entry.imageUrl;
					String fpath = StoragePaths.snsCacheDirs[bookmark.page] + entry.label;
					imgName = entry.description;
					ImageDownloader idr = new ImageDownloader(entry.tag, PathUtil.concat(fpath, "_.jpg"));
					idr.execute();
					imageSize = 1024 * 1024 * 30;
				}
				if (width < 0 || height < 0) {
					ext = "UNKNOWN";
				}
				int startX = 0;
				int startY = 0;
				boolean exceptFlag = false;
				for (int i = 0; i < selectionGrid.size(); i++) {
					for (int j = 0; j < selectionGrid.get(i).size(); j++) {
						if (!selectionGrid.get(i).get(j)) {
							startX = i;
							startY = j;
							exceptFlag = true;
							break;
						}
					}
					if (exceptFlag) {
						break;
					}
				}

				int minWidth = gridSizes.get(startX).get(startY).width;
				int minHeight = gridSizes.get(startX).get(startY).height;

				// autoFillMode: an unsupported format, a side over 13000 or more than 30 MiB is
				// skipped; anything else is added without a dialog, flagged when smaller than the
				// frame minimum. The run stops as soon as the selection is full.
				if (autoFillMode) {
					if ((!ext.toLowerCase().equals("jpg")) && (!ext.toLowerCase().equals("jpeg")) && (!ext.toLowerCase().equals("png")) && (!ext.toLowerCase().equals("heic")) && (!ext.toLowerCase().equals("heif"))) {
						pendingCount--;
						continue;
					}

					if (width > 13000 || height > 13000) {
						pendingCount--;
						continue;
					}
					if (imageSize > (1024 * 1024 * 30)) {
						pendingCount--;
						continue;
					}
					if (bookmark.page == 0) {
						photo.selected = true;
						photo.selectedCount++;
					} else {
						entry.selectedCount++;
					}

					if (width < minWidth || height < minHeight) {
						bookmark.flagged = true;
					}
					bookmark.positionX = startX;
					bookmark.positionY = startY;

					BookmarkStore.bookmarks.add(bookmark);
					selectionGrid.get(startX).set(startY, Boolean.TRUE);

					pendingCount--;
					if (BookmarkStore.bookmarks.size() == imageCount) {
						return null;
					}
					continue;
				}

				// Normal mode skips the same three cases silently. A low-resolution photo fills
				// the dialog and ends the run without touching pendingCount, so it is still the
				// current child when the dismiss handler decrements.
				if ((!ext.toLowerCase().equals("jpg")) && (!ext.toLowerCase().equals("jpeg")) && (!ext.toLowerCase().equals("png")) && (!ext.toLowerCase().equals("heic")) && (!ext.toLowerCase().equals("heif"))) {
					pendingCount--;
					continue;
				} else if (width > 13000 || height > 13000) {
					pendingCount--;
					continue;
				} else if (imageSize > (1024 * 1024 * 30)) {
					pendingCount--;
					continue;
				} else {
					if ((width < minWidth || height < minHeight)) {
						dialog.cacheEntry = photo;
						dialog.recommendWidth = minWidth;
						dialog.recommendHeight = minHeight;
						dialog.photoWidth = width;
						dialog.photoHeight = height;
						dialog.photoPaths.add(imgName);
						dialog.photoTypes.add("LOW");
						return null;
					}
				}

				if (bookmark.page == 0) {
					photo.selected = true;
					photo.selectedCount++;
				} else {
					entry.selectedCount++;
				}

				if (width < minWidth || height < minHeight) {
					bookmark.flagged = true;
				}
				bookmark.positionX = startX;
				bookmark.positionY = startY;
				BookmarkStore.bookmarks.add(bookmark);
				selectionGrid.get(startX).set(startY, Boolean.TRUE);

				pendingCount--;
				if (BookmarkStore.bookmarks.size() == imageCount) {
					return null;
				}
			}
			
			return null;
		}
		
		/**
		 * Shows the dialog only when the run stopped on a low-resolution photo. The grid, header
		 * and preview refresh only once the chain is done, and the header is found through the
		 * group's first child row.
		 */
		@Override
		protected void onPostExecute(Void result) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			if (dialog.cacheEntry != null) {
				dialog.show();
			}
			if (pendingCount == 0
				|| BookmarkStore.bookmarks.size() == imageCount) {
				autoFillMode = false;
				refreshItemChecked(items.get(selectedGroup.children.get(0).intValue()).headerIndex);
				refreshGridAdapter();
				if (previewVisible) {
					showPreviewPage(currentPage);
					refreshPreview();
				} else {
					refreshSelectedBar();
				}
			}
		}
	}

	/**
	 * Shared ending of startAutoSelect: redraws the grid and the preview or bar, then hides the
	 * loading view.
	 */
	private void finishAutoSelect() {
		refreshGridAdapter();
		if (previewVisible) {
			refreshPreview();
		} else {
			refreshSelectedBar();
		}
		if (findViewById(R.id.layoutLoading) != null) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
		}
		loadingHandler.removeMessages(0);
	}
	
	/**
	 * Select-all walk over the rows from startIndex, one row per call, recursing with the next
	 * index. In bulk mode one loop adds every acceptable photo without dialogs, taking small ones
	 * when skipSizeCheck is set, then leaves bulk mode. Otherwise a duplicate or unsupported photo
	 * is skipped, a large enough one is added, and a small one opens the low-resolution dialog,
	 * whose checkbox turns bulk mode on for the rest.
	 */
	public void startAutoSelect(int startIndex) {
		if (startIndex == 0) {
			if (findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
		}
		// The dialog is shown only when a photo was queued into it below.
		final PhotoCheckDialog dialog = new PhotoCheckDialog(this);
		dialog.okVisible = true;
		currentIndex = startIndex;
		// Stops when the walk passes autoSelectCount or the selection is full.
		if (startIndex >= autoSelectCount || BookmarkStore.bookmarks.size() >= imageCount) {
			finishAutoSelect();
			return;
		}
		if (autoSelectRunning) {
			boolean skipCheck = skipSizeCheck;
			int size;
			// Row count for the bulk loop: the session count, all photos, or the photos of the
			// chosen album; the loop also stops once imageCount is reached.
			if (snsSource != 0) {
				size = BookmarkStore.sessions.elementAt(snsSource).count;
			} else {
				if (galleryIndex < 0) {
					size = PhotoCache.items.size();
				} else {
					size = PhotoCache.countItemsInAlbum(galleryIndex);
				}
			}
			
			for (int j = currentIndex; j < size && BookmarkStore.bookmarks.size() < imageCount; j++) {
				int width, height;
				BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
				String ext;
				long imageSize;

				EntryList.ListEntry entry = null;
				PhotoCache.PhotoItem photo = null;

				if (snsSource == 0) {
					// Dimensions are read as cached, without loading, so a device photo whose size
					// was never read has 0 and fails a positive minimum unless skipCheck is set.
					photo = PhotoCache.items.elementAt(itemPositions.get(j).intValue());
					width = photo.width;
					height = photo.height;
					bookmark.page = 0;
					bookmark.bookId = photo.id;
					ext = photo.extension;
					imageSize = photo.size;
				} else {
					entry = BookmarkStore.sessions.elementAt(snsSource).entries.get(j);
					width = entry.width;
					height = entry.height;
					bookmark.page = snsSource;
					bookmark.bookId = entry.entryId;
					ext = entry.imageUrl;
					imageSize = 1024 * 1024 * 30;
				}
		        
				int startX = 0;
				int startY = 0;
				boolean exceptFlag = false;
				for (int i = 0; i < selectionGrid.size(); i++) {
					for (int k = 0; k < selectionGrid.get(i).size(); k++) {
						if (!selectionGrid.get(i).get(k)) {
							startX = i;
							startY = k;
							exceptFlag = true;
							break;
						}
					}
					if (exceptFlag) {
						break;
					}
				}

				int minWidth = gridSizes.get(startX).get(startY).width;
				int minHeight = gridSizes.get(startX).get(startY).height;
				
				// Accepted only when not yet bookmarked, in a supported format, at most 13000 on
				// each side, at most 30 MiB, and large enough for the slot unless skipCheck.
				if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)
						&& (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))
						&& width <= 13000 && height <= 13000
						&& imageSize <= (1024 * 1024 * 30)
						&& (skipCheck || (width >= minWidth && height >= minHeight))) {
					if (snsSource == 0) {
						photo.selected = true;
						photo.selectedCount++;
					} else {
						entry.selectedCount++;
					}

					bookmark.positionX = startX;
					bookmark.positionY = startY;
					
					BookmarkStore.bookmarks.add(bookmark);

					selectionGrid.get(startX).set(startY, Boolean.TRUE);

					currentPage = startX;
					showPreviewPage(startX);
				}
				// Each visited row's header is rechecked, located through findHeaderPosition.
				refreshItemChecked(items.get(findHeaderPosition(j)).headerIndex);
			}
			
			finishAutoSelect();
			// Bulk mode lasts one pass; the next select-all starts with dialogs again.
			autoSelectRunning = false;
			return;
		}

		final PhotoCache.PhotoItem photo;
		final EntryList.ListEntry entry;
		
		int width, height;
		final BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
		String imgName;
		String ext;
		long imageSize;

		if (snsSource == 0) {
			photo = PhotoCache.items.elementAt(itemPositions.get(currentIndex).intValue());
			bookmark.bookId = photo.id;
			bookmark.page = 0;
			if (photo.width == 0 || photo.height == 0) {
				photo.loadDimensions();
				photo.title = PageRenderer.readExifDate(
						photo.path
				);
			}
			width = photo.width;
			height = photo.height;
			ext = photo.extension;
			imgName = photo.path;
			imageSize = photo.size;
			entry = null;
		} else {
			entry = BookmarkStore.sessions.elementAt(snsSource).entries.get(currentIndex);
			bookmark.bookId = entry.entryId;
			bookmark.page = snsSource;
			width = entry.width;
			height = entry.height;
			ext = entry.imageUrl;
			imgName = StoragePaths.snsCacheDirs[bookmark.page] + entry.label;
			imageSize = 1024 * 1024 * 30;
			photo = null;
		}
	    
		dialog.local = bookmark.page != 0;

		int pageX = 0;
		int pageY = 0;
		boolean exceptFlag = false;
		for (int i = 0; i < selectionGrid.size(); i++) {
			for (int j = 0; j < selectionGrid.get(i).size(); j++) {
				if (!selectionGrid.get(i).get(j)) {
					pageX = i;
					pageY = j;
					exceptFlag = true;
					break;
				}
			}
			if (exceptFlag) {
				break;
			}
		}
		final int startX = pageX;
		final int startY = pageY;

		int minWidth = gridSizes.get(startX).get(startY).width;
		int minHeight = gridSizes.get(startX).get(startY).height;
		
		// Already bookmarked: its header is rechecked and the walk moves to the next row.
		if (BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)) {
			refreshItemChecked(items.get(findHeaderPosition(currentIndex)).headerIndex);
			if (++currentIndex >= autoSelectCount
				|| BookmarkStore.bookmarks.size() >= imageCount) {
				finishAutoSelect();
				return;
			}
			startAutoSelect(currentIndex);
		} else if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))
				&& width <= 13000 && height <= 13000 && imageSize <= (1024 * 1024 * 30)) {
			// Large enough: added with flagged false, and the walk continues.
			if (width >= minWidth && height >= minHeight) {
				if (bookmark.page == 0) {
					photo.selected = true;
					photo.selectedCount++;
				} else {
					entry.selectedCount++;
				}
				bookmark.positionX = startX;
				bookmark.positionY = startY;
				bookmark.flagged = false;

				BookmarkStore.bookmarks.add(bookmark);
				selectionGrid.get(startX).set(startY, Boolean.TRUE);

				currentPage = startX;
				showPreviewPage(startX);

				refreshItemChecked(items.get(findHeaderPosition(currentIndex)).headerIndex);

				if (++currentIndex >= autoSelectCount
					|| BookmarkStore.bookmarks.size() >= imageCount) {
					finishAutoSelect();
					return;
				}
				startAutoSelect(currentIndex);
			} else {
				// Too small: a device photo is marked selected without raising its count, and a
				// social entry is only required to be non-null. autoSelectRunning is false here,
				// because bulk mode returned above, so the photo is queued in the dialog.
				if (bookmark.page == 0) {
					PhotoCache.items.elementAt(itemPositions.get(currentIndex).intValue()).selected = true;
				} else {
					Objects.requireNonNull(BookmarkStore.sessions.elementAt(snsSource).entries.get(currentIndex));
				}
				if (!autoSelectRunning) {
					dialog.recommendWidth = minWidth;
					dialog.recommendHeight = minHeight;
					dialog.photoWidth = width;
					dialog.photoHeight = height;
					dialog.photoPaths.add(imgName);
					dialog.photoTypes.add("LOW");
				} else {
					refreshItemChecked(items.get(findHeaderPosition(currentIndex)).headerIndex);
					if (++currentIndex >= autoSelectCount
						|| BookmarkStore.bookmarks.size() >= imageCount) {
						if (findViewById(R.id.layoutLoading) != null) {
							findViewById(R.id.layoutLoading).setVisibility(View.GONE);
						}
						loadingHandler.removeMessages(0);
					} else {
						startAutoSelect(currentIndex);
					}
				}
			}
		} else {
			// Unsupported format or too large: skipped; at the end of the walk the bar, grid and
			// preview are all redrawn and the loading view hidden.
			refreshItemChecked(items.get(findHeaderPosition(currentIndex)).headerIndex);
			if (++currentIndex >= autoSelectCount
				|| BookmarkStore.bookmarks.size() >= imageCount) {
				refreshSelectedBar();
				refreshGridAdapter();
				refreshPreview();
				if (findViewById(R.id.layoutLoading) != null) {
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
				loadingHandler.removeMessages(0);
				return;
			}
			startAutoSelect(currentIndex);
		}
		// The listener is set after show and still runs, since dismissal comes later from the
		// user. A confirmed photo is added flagged and sets skipSizeCheck; a declined one clears
		// it. The checkbox decides bulk mode, and the walk resumes at the next row.
		if (dialog.photoPaths.size() > 0) {
			dialog.show();

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PhotoCheckDialog mDialog = (PhotoCheckDialog) dialog;
					if (mDialog.confirmed) {
						if (bookmark.page == 0) {
							photo.selected = true;
							photo.selectedCount++;
						} else {
							entry.selectedCount++;
						}
						bookmark.positionX = startX;
						bookmark.positionY = startY;
						bookmark.flagged = true;
						
						BookmarkStore.bookmarks.add(bookmark);

						selectionGrid.get(startX).set(startY, Boolean.TRUE);

						currentPage = startX;
						skipSizeCheck = true;
					} else {
						selectionGrid.get(startX).set(startY, Boolean.FALSE);
						skipSizeCheck = false;
					}

					refreshItemChecked(items.get(findHeaderPosition(currentIndex)).headerIndex);

					int nextIndex = ++currentIndex;
					
					if (mDialog.checked) {
						autoSelectRunning = true;
					} else {
						autoSelectRunning = false;
					}

					if (nextIndex < autoSelectCount
						&& BookmarkStore.bookmarks.size() < imageCount) {
						startAutoSelect(currentIndex);
						return;
					}
					finishAutoSelect();
				}
			});
		}
	}
	
	/**
	 * Clamps to the last page, updates currentPage and the gallery, and shows the page number
	 * counted from 1. Example with 3 pages: index 5 shows page 3.
	 */
	public final void showPreviewPage(int index){
		if (previewGallery != null) {
			int page = index;
			if (page > pageCount - 1) {
				page = pageCount - 1;
			}

			currentPage = page;
			previewGallery.setSelection(page);
			rightPageTitle.setText(currentPage+1 + "장");
		}
	}

	/**
	 * The adapter is created once; later calls only notify it, and getView redraws each page from
	 * the current bookmarks.
	 */
	public final void refreshPreview() {
		if (previewAdapter == null) {
			previewAdapter = new GalleryAdapter(this, longSticker);
			previewGallery.setAdapter(previewAdapter);
		} else {
			previewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Updates the selected-of-total count text and the strip of chosen photos, creating the
	 * strip's adapter once, then after 300 ms scrolls the strip to its end, passing 80 dp
	 * converted to pixels.
	 */
	public final void refreshSelectedBar() {
		final HorizontalListView listView = findViewById(R.id.selPhotoListView);
		if (findViewById(R.id.txtSelInfo) != null
			&& BookmarkStore.bookmarks != null) {
			TextView infoView = findViewById(R.id.txtSelInfo);

			StringBuilder builder = android.support.v4.media.TextAndTotals.newBuilder("<font color='#ffc73c'>");
			TextFormatter.appendSize(BookmarkStore.bookmarks, builder, "</font>장 / <font color='#ffffff'>");
			TextFormatter.setText(builder, imageCount, "</font>장", infoView);

			if (faceOptions == null) {
				View.OnClickListener clickInsType = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each strip item carries its bookmark as tag; removing it frees the slot
						// and lowers the photo's count, clearing selected at 0.
						BookmarkStore.Bookmark bookmark = (BookmarkStore.Bookmark) v.getTag();
						BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
						selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.FALSE);

						if (bookmark.page == 0) {
							PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
							photo.selectedCount--;
							if (photo.selectedCount == 0) {
								photo.selected = false;
							}

							// orientation is the row that the last sort gave the photo; after a
							// switch of album it may be another photo's row.
							if (snsSource == 0 && photo.orientation >= 0 && photo.orientation < items.size()
									&& items.get(photo.orientation).type == 2
									&& items.get(photo.orientation).value.intValue() == PhotoCache.items.indexOf(photo)) {
								refreshItemChecked(items.get(photo.orientation).headerIndex);
							}
						} else {
							// bookId is used as the entry's index, matching entries whose entryId
							// equals their position, as InstagramMediaLoader builds them.
							BookmarkStore.sessions.elementAt(bookmark.page).entries.get(bookmark.bookId.intValue()).selectedCount--;
						}

						refreshGridAdapter();
						refreshSelectedBar();
					}
				};
				faceOptions = new FaceCheckConfig(this, clickInsType, displayOptions, imageLoader);
				listView.setAdapter(faceOptions);
			}
			faceOptions.notifyDataSetChanged();

			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, AppUtils.dipToPx(LongStickerSelectImageActivity.this, 80.0F), listView);
					return true;
				}
			});
			handler.sendEmptyMessageDelayed(0, 300L);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result is ignored.
		if (resultCode != RESULT_OK) {
			return;
		}
		// The zoom viewer returns the whole slot grid, which replaces selectionGrid; gridArray
		// lists rows whose headers need rechecking.
		if (requestCode == REQUEST_ZOOM) {
			selectionGrid = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
			refreshGridAdapter();
			if (previewVisible) {
				refreshPreview();
			} else {
				refreshSelectedBar();
			}
			ArrayList gridArray = (ArrayList) data.getSerializableExtra("gridArray");
			for (int i = 0; i < gridArray.size(); i++) {
				refreshItemChecked(gridAdapter.getData().get((Integer) gridArray.get(i)).headerIndex);
			}
			return;
		}
		// A successful login switches to that source, shows its name and lists its entries from
		// the start, sorted with code 0.
		if (requestCode == REQUEST_KAKAO_LOGIN) {
			snsSource = SNS_KAKAO;
			sortTitleText.setText("카카오스토리");
		} else if (requestCode == REQUEST_GOOGLE_LOGIN) {
			snsSource = SNS_GOOGLE;
			sortTitleText.setText("구글드라이브");
		} else if (requestCode == REQUEST_FACEBOOK_LOGIN) {
			snsSource = SNS_FACEBOOK;
			sortTitleText.setText("페이스북");
		} else if (requestCode == REQUEST_INSTAGRAM_LOGIN) {
			snsSource = SNS_INSTAGRAM;
			sortTitleText.setText("인스타그램");
		} else {
			return;
		}
		layoutImage.setVisibility(View.VISIBLE);
		findViewById(R.id.txtSortType).setVisibility(View.GONE);
		layoutSubPhone.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.imageGallerySelect))
				.setImageResource(R.drawable.icon_blue_drop_down);
		layoutSnsBottom.setVisibility(View.GONE);
		itemPositions.clear();
		for (int i = 0; i < BookmarkStore.sessions.elementAt(snsSource).entries.size(); i = ListUtil.addAndSum(i, itemPositions, i, 1)) {}
		sortItems(0);
	}

	/**
	 * Confirming leaves for the design screen and clears the shared bookmark list, so the next
	 * selection starts empty.
	 */
	@Override
	public void onBackPressed() {
		Dialog dialog = new LabeledConfirmDialog(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if (((LabeledConfirmDialog) dialogInterface).confirmed) {
							Intent intent = new Intent(LongStickerSelectImageActivity.this, LongStickerDesignSelectActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(0, 0);

							BookmarkStore.bookmarks.clear();
						}
					}
				});
	}

	/**
	 * One preview per page: getView draws a half-scale bitmap of the page on each call, with empty
	 * frames in grey, filled frames showing the cropped photo, and flagged photos marked with the
	 * low-dimension icon.
	 */
	public class GalleryAdapter extends BaseAdapter {

		public Context context;
		public ProjectState longSticker;
		public int padding = 0;

		public GalleryAdapter(Context c, ProjectState longSticker) {
			context = c;
			this.longSticker = longSticker;

			padding = AppUtils.dipToPx(c, 35.0F);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Object getItem(int position) {
			return selectedPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(context);
			StickerPage page = selectedPhotos.get(position);
			ArrayList<PhotoInfo> photoInfos = com.google.firebase.LayoutHelpers.newList();
			ArrayList<BookmarkStore.Bookmark> images = com.google.firebase.LayoutHelpers.newList();

			boolean found;
			// For each frame j, the first bookmark placed at this page and frame, or null for an
			// empty frame.
			for (int j = 0; j < page.imageFrames.size(); j++) {
				found = false;
				for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
					BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(k);
					if (bookmark.positionX == position && bookmark.positionY == j) {
						images.add(bookmark);
						found = true;
						break;
					}
				}
				if (!found) {
					images.add(null);
				}
			}
			for (int j = 0; j < images.size(); j++) {
				if (images.get(j) == null) {
					photoInfos.add(null);
				} else {
					BookmarkStore.Bookmark bookmark = images.get(j);
					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.hidden = bookmark.flagged;
					if (bookmark.page == 0) {
						PhotoCache.PhotoItem photoItem = PhotoCache.findItem(bookmark.bookId);
						String path = photoItem.path;
						if (path != null) {
							photoInfo.path = path;
						}
						photoInfo.timestamp = photoItem.id;
						photoInfo.fromSns = false;
						photoInfo.updateRotationAndSize();
					} else {
						if (BookmarkStore.sessions.elementAt(bookmark.page).entries.size() <= bookmark.bookId.intValue()) {
							continue;
						}
						EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
						String path = StoragePaths.snsCacheDirs[bookmark.page] + entry.label;
						if (path != null) {
							photoInfo.path = path;
						}
						photoInfo.timestamp = entry.entryId;
						photoInfo.fromSns = true;
					}
					photoInfos.add(photoInfo); // 사진의 원본 정보.
				}
			}

			// 미리보기는 절반 크기로 그린다.
			float pageWidth = page.getWidth();
			float pageHeight = page.getHeight();
			// Example: a 600x1800 page gives a 300x900 bitmap with a grey background and a white
			// rectangle from (2,2) to (298,898), leaving a 2 px border.
			Bitmap o = Bitmap.createBitmap((int) (pageWidth * 0.5F), (int) (pageHeight * 0.5F), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(o);
			Paint paint = new AntiAliasPaint();
			paint.setColor(Color.parseColor("#dddddd"));
			canvas.drawRect(0.0F, 0.0F, pageWidth, pageHeight, paint);
			paint.setColor(Color.parseColor("#ffffff"));
			float border = 4;
			float inset = (int) (border * 0.5F);
			canvas.drawRect(inset, inset, (int) ((pageWidth - border) * 0.5F), (int) ((pageHeight - border) * 0.5F), paint);
			for (int j = 0; j < photoInfos.size(); j++) {
				PhotoInfo photoInfo = photoInfos.get(j);
				StickerPage.ImageFrame frame = page.imageFrames.get(j);
				float frameLeft = frame.left;
				int left = (int) frameLeft;
				float frameTop = frame.top;
				int top = (int) frameTop;
				int right = (int) (frameLeft + frame.width);
				int bottom = (int) (frameTop + frame.height);
				// Only left and top are clamped at 0; every frame coordinate is halved when drawn.
				if (left < 0) {
					left = 0;
				}
				if (top < 0) {
					top = 0;
				}
				if (photoInfo == null) {
					paint.setColor(Color.parseColor("#dddddd"));
					int shape = frame.shape;
					// Shape 0 draws a grey rectangle, shape 1 a grey oval; other shapes leave the
					// frame white.
					if (shape == 0) {
						canvas.drawRect((int) (left * 0.5F), (int) (top * 0.5F), (int) (right * 0.5F), (int) (bottom * 0.5F),
								paint);
					} else if (shape == 1) {
						paint.setStyle(Paint.Style.FILL);
						RectF oval = new RectF();
						oval.set((int) (left * 0.5F), (int) (top * 0.5F), (int) (right * 0.5F), (int) (bottom * 0.5F));
						canvas.drawArc(oval, 0.0F, 360.0F, true, paint);
					}
				} else {
					if (photoInfo.fromSns) {
						// Social photos are read from the cache file with the '_.jpg' suffix
						// added; a file not yet on disk is not drawn until a later refresh, such
						// as the one ImageDownloader makes when it finishes.
						photoInfo.path = androidx.fragment.app.CartAndText.append(new StringBuilder(), photoInfo.path, "_.jpg");
					}
					if (new File(photoInfo.path).exists()) {
						photoInfo.updateRotationAndSize();
						photoInfo.computeCropRect(frame.width, frame.height);
						Bitmap source = AppUtils.loadBitmapRotated(photoInfo.path, 128, photoInfo.rotation);
						if (source != null) {
							// scale maps the crop rectangle from full-photo pixels into the
							// sampled bitmap. Example: photo width 4000 and loaded width 128 give
							// 0.032, so a crop left of 1000 becomes 32.
							float scale = (float) source.getWidth() / photoInfo.getWidth();
							float cropLeft = photoInfo.cropLeft;
							int cropX = (int) (cropLeft * scale);
							float cropTop = photoInfo.cropTop;
							int cropY = (int) (cropTop * scale);
							int cropWidth = (int) ((photoInfo.cropRight - cropLeft) * scale);
							int cropHeight = (int) ((photoInfo.cropBottom - cropTop) * scale);
							if (cropX < 0) {
								cropX = 0;
							}
							if (cropY < 0) {
								cropY = 0;
							}
							// The crop is clipped to the loaded bitmap; a zero width or height
							// draws nothing.
							if (cropX + cropWidth > source.getWidth()) {
								cropWidth = source.getWidth() - cropX;
							}
							if (cropY + cropHeight > source.getHeight()) {
								cropHeight = source.getHeight() - cropY;
							}
							if (cropWidth != 0 && cropHeight != 0) {
								Bitmap cropped = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
								new Canvas(cropped)
										.drawBitmap(source, new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight),
										new Rect(0, 0, cropWidth, cropHeight), paint);
								source.recycle();
								if (cropped != null) {
									Drawable drawable = new BitmapDrawable(cropped);
									drawable.setBounds((int) (left * 0.5F), (int) (top * 0.5F), (int) (right * 0.5F),
											(int) (bottom * 0.5F));
									drawable.draw(canvas);
									cropped.recycle();
								}
								// Flagged photos get the alert icon, a quarter of the frame width,
								// centred in the frame. Example: a frame at left 0 and top 0, 400
								// by 400, gives a 100-wide icon at (150,150), drawn at half scale
								// from (75,75) to (125,125).
								if (photoInfo.hidden) {
									try {
										AssetManager assets = context.getAssets();
										BufferedInputStream stream = new BufferedInputStream(assets.open("utils/low_dimension_alert.png"));
										Drawable alert = new BitmapDrawable(stream);
										Bitmap alertBitmap = BitmapFactory.decodeStream(assets.open("utils/low_dimension_alert.png"));
										int frameWidth = right - left;
										int iconSize = frameWidth / 4;
										if (alertBitmap != null) {
											int iconX = left + frameWidth / 2 - iconSize / 2;
											int iconY = top + (bottom - top) / 2 - iconSize / 2;
											alert.setBounds((int) (iconX * 0.5F), (int) (iconY * 0.5F),
													(int) ((iconX + iconSize) * 0.5F), (int) ((iconSize + iconY) * 0.5F));
											alert.draw(canvas);
											alertBitmap.recycle();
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
			if (selectedPhotos.size() > 0 && selectedPhotos.get(0).iconImages.size() > 0) {
				String thumbImage = selectedPhotos.get(0).iconImages.get(0).fileName;
			}
			String[] resId = StoragePaths.glossyOptions;
			if (o != null && !o.isRecycled()) {
				i.setImageBitmap(o);
			}
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			i.setPadding(padding, 0, padding, 0);
			return i;
		}
	}

	/**
	 * Downloads one social image to targetPath when the file is missing. While it runs, photo taps
	 * are ignored and the applying animation plays; afterwards the preview is redrawn.
	 */
	public class ImageDownloader extends AsyncTask<Void, Void, Void> {
		public String sourceUrl;
		public String targetPath;

		public ImageDownloader(String sourceUrl, String targetPath) {
			super();
			this.sourceUrl = sourceUrl;
			this.targetPath = targetPath;
		}

		@Override
		protected void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}
			applyAnimationHandler.sendEmptyMessage(0);
			itemClickable = false;
		}

		@Override
		protected Void doInBackground(Void... v) {
			if (!new File(targetPath).exists()) {
				AppUtils.downloadToFile(sourceUrl, targetPath);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			refreshPreview();
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}
			applyAnimationHandler.removeMessages(0);
			itemClickable = true;
			runOnUiThread(new NoOpRunnable(this));
		}
	}

	/**
	 * Collects cache downloads still needed for social photos, rebuilds longSticker.stickerRows
	 * from the slots, then opens the production screen with the project and the frame count of
	 * page 0. With downloads pending, the files are fetched on a background thread first and the
	 * screen is started from that thread.
	 */
	public void finishSelection() {
		final ArrayList<String> sources = new ArrayList<>();
		final ArrayList<String> targets = new ArrayList<>();
		for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
			BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
			if (bookmark.page != 0) {
				EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());

				// A social photo needs a download only when its cache file is not a valid file; in
				// that case the helpers add it to sources and targets.
				if (!FileUtils.isValidFile(new File(StoragePaths.snsCacheDirs[bookmark.page] + entry.label))) {
					ParcelAndListHelper.appendAndCollect(androidx.fragment.app.CartAndText.addAndNewBuilder(sources, entry.description).append(StoragePaths.snsCacheDirs[bookmark.page]), entry.label, targets);
				}
			}
		}

		longSticker.stickerRows.clear();
		// pageImages mirrors selectionGrid: one list per page and one entry per slot. An empty slot
		// becomes null, and a filled slot with no matching bookmark is left out.
		for (int i = 0; i < selectionGrid.size(); i++) {
			ArrayList<PageImage> pages = com.google.firebase.LayoutHelpers.newList();
			slotLoop:
			for (int j = 0; j < selectionGrid.get(i).size(); j++) {
				PageImage pageImage = new PageImage();
				if (selectionGrid.get(i).get(j)) {
					int k = 0;
					// Searches the bookmarks for the one placed at this page and frame; the first
					// match fills pageImage.
					while (true) {
						if (k >= BookmarkStore.bookmarks.size()) {
							// 해당 칸의 사진을 찾지 못하면 목록에 넣지 않는다.
							continue slotLoop;
						}
						BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(k);
						if (bookmark.positionX == i
							&& bookmark.positionY == j) {
							if (bookmark.page == 0) {
								PhotoCache.PhotoItem photoItem = PhotoCache.findItem(bookmark.bookId);
								pageImage.timestamp = photoItem.id;
								pageImage.name = photoItem.path;
								// Rotation comes from the file's EXIF data, and width and height
								// are loaded first when still 0.
								pageImage.rotation = AppUtils.getExifRotation(photoItem.path);

								if (photoItem.width == 0 || photoItem.height == 0) {
									photoItem.loadDimensions();
									photoItem.title = PageRenderer.readExifDate(
											photoItem.path
									);
								}
								pageImage.imageWidth = photoItem.width;
								pageImage.imageHeight = photoItem.height;
							} else {
								EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.get(bookmark.bookId.intValue());
								pageImage.timestamp = entry.entryId;
								pageImage.name = StoragePaths.snsCacheDirs[bookmark.page] + entry.label;
								pageImage.rotation = AppUtils.getExifRotation(pageImage.name);
								pageImage.imageWidth = entry.width;
								pageImage.imageHeight = entry.height;
							}
							break;
						}
						k++;
					}
				} else {
					pageImage = null;
				}
				pages.add(pageImage);
			}
			longSticker.stickerRows.add(pages);
        }

		// Downloads run in order on a new thread while photoLoader is shown, and the next screen
		// starts after the last one.
		if (sources.size() > 0) {
			if (photoLoader != null && !photoLoader.isShowing()) {
				photoLoader.show();
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < sources.size(); i++) {
						AppUtils.downloadFile(sources.get(i), targets.get(i));
					}
					if (photoLoader != null && photoLoader.isShowing()) {
						photoLoader.dismiss();
					}

					Intent intent = new Intent(LongStickerSelectImageActivity.this, LongStickerMakeProductActivity.class);
					intent.putExtra("LongSticker", longSticker);
					intent.putExtra("ImageCount", selectedPhotos.get(0).imageFrames.size());
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				}

			}).start();
		} else {
			Intent intent = new Intent(LongStickerSelectImageActivity.this, LongStickerMakeProductActivity.class);
			intent.putExtra("LongSticker", longSticker);
			intent.putExtra("ImageCount", selectedPhotos.get(0).imageFrames.size());
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Click dispatch. Remove-all and hiding the preview break out of the switch so the selected
	 * bar is redrawn; every other case returns.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		
		switch (view.getId()) {
			case R.id.btnBack:
				onBackPressed();
				return;
			case R.id.btnNext: {
				Dialog dialog;
				// Next: with nothing chosen it only shows a message; with every frame filled it
				// finishes at once; with frames still empty it asks first and finishes only on
				// yes.
				if (BookmarkStore.bookmarks.size() == 0) {
					dialog = new OkMessageDialog(this, "사진을 선택해 주십시오.");
				} else {
					if (BookmarkStore.bookmarks.size() == imageCount) {
						finishSelection();
						return;
					}
					dialog = new LabeledConfirmDialog(this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									if (((LabeledConfirmDialog) dialogInterface).confirmed) {
										finishSelection();
									}
								}
							});
				}
				dialog.show();
				return;
			}
			case R.id.btnSNSPhone:
			case R.id.txtDetailTitle:
				// Toggles the source menu. Closing it re-opens the current source: the device
				// gallery rebuilds its album list, and a social source replays its own button.
				// Opening it hides the grid and preview and shows the source buttons.
				if (snsMenuOpen) {
					snsMenuOpen = false;

					if (snsSource == 0) {
						refreshGalleryList();
						return;
					}
					int index;
					if (snsSource == SNS_KAKAO) {
						index = R.id.btnSNSKakao;
					} else if (snsSource == SNS_GOOGLE) {
						index = R.id.btnSNSGoogle;
					} else if (snsSource == SNS_FACEBOOK) {
						index = R.id.btnSNSFacebook;
					} else if (snsSource == SNS_INSTAGRAM) {
						index = R.id.btnSNSInstagram;
					} else {
						return;
					}
					onClick(findViewById(index));
					return;
				}
				layoutSubPhone.setVisibility(View.VISIBLE);
				sortTitleText.setText("모든 사진");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);

				btnUpDownPreview.setVisibility(View.GONE);
				layoutPreview.setVisibility(View.GONE);
				layoutImage.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.VISIBLE);

				snsMenuOpen = true;
				return;
			case R.id.btnSNSKakao:
				snsMenuOpen = false;

				// Session index 1 matches SNS_KAKAO. With no entries yet the login screen opens
				// and onActivityResult switches source after a successful login; otherwise it
				// switches now and lists the entries sorted with code 0.
				if (BookmarkStore.sessions.elementAt(1).count == 0) {
					intent = new Intent(LongStickerSelectImageActivity.this, NewKaKaoLoginActivity.class);
					startActivityForResult(intent, REQUEST_KAKAO_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}
				snsSource = SNS_KAKAO;
				sortTitleText.setText("카카오스토리");
				(((ImageView) findViewById(R.id.imageGallerySelect)))
						.setImageResource(R.drawable.icon_blue_drop_down);

				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.GONE);

				itemPositions.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(snsSource).entries.size(); i = ListUtil.addAndSum(i, itemPositions, i, 1)) {}
				sortItems(0);
				return;
			case R.id.btnSNSGoogle:
				snsMenuOpen = false;

				if (BookmarkStore.sessions.elementAt(2).count == 0) {
					intent = new Intent(LongStickerSelectImageActivity.this, GoogleSignInActivity.class);
					startActivityForResult(intent, REQUEST_GOOGLE_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}
				snsSource = SNS_GOOGLE;
				sortTitleText.setText("구글드라이브");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				(((ImageView) findViewById(R.id.imageGallerySelect)))
						.setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);

				itemPositions.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(snsSource).entries.size(); i = ListUtil.addAndSum(i, itemPositions, i, 1)) {}
				sortItems(0);
				return;
			case R.id.btnSNSFacebook:
				snsMenuOpen = false;

				if (BookmarkStore.sessions.elementAt(3).count == 0) {
					intent = new Intent(LongStickerSelectImageActivity.this, FacebookLoginActivity.class);
					startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}
				snsSource = SNS_FACEBOOK;
				sortTitleText.setText("페이스북");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				(((ImageView) findViewById(R.id.imageGallerySelect)))
						.setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);

				itemPositions.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(snsSource).entries.size(); i = ListUtil.addAndSum(i, itemPositions, i, 1)) {}
				sortItems(0);
				return;
			case R.id.btnSNSInstagram:
				snsMenuOpen = false;

				if (BookmarkStore.sessions.elementAt(4).count == 0) {
					intent = new Intent(LongStickerSelectImageActivity.this, InstagramLoginActivity.class);
					startActivityForResult(intent, REQUEST_INSTAGRAM_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}
				snsSource = SNS_INSTAGRAM;
				sortTitleText.setText("인스타그램");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				(((ImageView) findViewById(R.id.imageGallerySelect)))
						.setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);

				itemPositions.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(snsSource).entries.size(); i = ListUtil.addAndSum(i, itemPositions, i, 1)) {}
				sortItems(0);
				return;
			// Select all: counts the rows to walk, pre-scans them for photos that the checks will
			// reject, lists those in one warning dialog, then starts startAutoSelect at row 0.
			// Each social entry gets a cache download started here.
			case R.id.btnAllSelect: {
				if (BookmarkStore.bookmarks.size() >= imageCount) {
					return;
				}
				int count;
				if (snsSource != 0) {
					count = BookmarkStore.sessions.elementAt(snsSource).count;
				} else {
					count = galleryIndex < 0 ? PhotoCache.items.size()
							: PhotoCache.countItemsInAlbum(galleryIndex);
				}
				autoSelectCount = count;
				
				PhotoCheckDialog dialog = new PhotoCheckDialog(this);
				dialog.okVisible = true;
				
				for (int i = 0; i < autoSelectCount; i++) {
					int source;
					int width, height;
					Long photoId;
					String ext;
					String imgName;
					long imageSize;
					if (snsSource == 0) {
						PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(itemPositions.get(i).intValue());
						photoId = photo.id;
						width = photo.width;
						height = photo.height;
						ext = photo.extension;
						imgName = photo.path;
						imageSize = photo.size;
						source = 0;
					} else {
						EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(snsSource).entries.get(i);
						photoId = entry.entryId;
						source = snsSource;
						width = entry.width;
						height = entry.height;
						ext = entry.imageUrl;
						imgName = StoragePaths.snsCacheDirs[source] + entry.label;

						ImageDownloader idr = new ImageDownloader(entry.tag, PathUtil.concat(imgName, "_.jpg"));
						idr.execute();
						imageSize = 1024 * 1024 * 30;
					}
					if (source == 0) {
						dialog.local = false;
					} else {
						dialog.local = true;
					}

					boolean isAddable = true;

					// Photos already bookmarked are left out of the warning.
					for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
						if (BookmarkStore.bookmarks.get(j).bookId.equals(photoId)
							&& BookmarkStore.bookmarks.get(j).page == source) {
							isAddable = false;
							break;
						}
					}

					if (!isAddable) {
						continue;
					}

					// Warning types: an unsupported format gives PNG; within 13000 on both sides
					// it warns only when over 30 MiB, as SIZE; a larger side gives HIGH. A photo
					// passing all of these adds nothing to the dialog.
					if ((!ext.toLowerCase().equals("jpg")) && (!ext.toLowerCase().equals("jpeg")) && (!ext.toLowerCase().equals("png")) && (!ext.toLowerCase().equals("heic")) && (!ext.toLowerCase().equals("heif"))) {
						dialog.photoPaths.add(imgName);
						dialog.photoTypes.add("PNG");
					} else if (width <= 13000 && height <= 13000) {
						if (imageSize <= (1024 * 1024 * 30)) {
							continue;
						}
						dialog.photoPaths.add(imgName);
						dialog.photoTypes.add("SIZE");
					} else {
						dialog.photoPaths.add(imgName);
						dialog.photoTypes.add("HIGH");
					}
				}

				if (dialog.photoPaths.size() > 0) {
					dialog.show();
				}

				startAutoSelect(0);
				return;
			}
			case R.id.btnAllRemoveSelected:

				// Remove all: resets the count of every bookmarked photo, unchecks all headers,
				// empties every slot, leaves both auto modes and clears the bookmarks before
				// redrawing.
				for (BookmarkStore.Bookmark bookmark : BookmarkStore.bookmarks) {
					if (bookmark.page == 0) {
						PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
						photo.selected = false;
						photo.selectedCount = 0;
					} else {
						EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
						entry.selectedCount = 0;
					}
				}
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).checked) {
						items.get(i).checked = false;
					}
				}

				for (int i = 0; i < selectionGrid.size(); i++) {
					for (int j = 0; j < selectionGrid.get(i).size(); j++) {
						selectionGrid.get(i).set(j, Boolean.FALSE);
					}
				}

				autoSelectRunning = false;
				skipSizeCheck = false;
				BookmarkStore.bookmarks.clear();

				refreshGridAdapter();
				if (previewVisible) {
					refreshPreview();
				}
				break;
			case R.id.btnUpDownPreview:
				// Hiding the preview breaks out so the selected bar is redrawn after the switch;
				// showing it returns after refreshing the preview.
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
				refreshPreview();
				return;
			case R.id.btnGoPrevPage:
				if(currentPage > 0){ 
					currentPage --;
					showPreviewPage(currentPage);
				}
				return;
			case R.id.btnGoNextPage:
				if(currentPage < pageCount-1){ 
					currentPage ++;
					showPreviewPage(currentPage);
				}
				return;
			// The sort dialog's choice becomes sortOrder and the list is sorted again.
			case R.id.txtSortType:

				AlertDialog.Builder dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				dlg.setTitle("정렬방식선택");
				dlg.setItems(sortNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sortOrder = which;
						sortItems(which);
					}
				});
				dlg.create().show();

				return;
			default:
				return;
		}
		refreshSelectedBar();
	}

	/**
	 * Loads media through the account's Graph API session: first the media count from /me, then
	 * pages of /me/media, 100 per request. Each image, and each image child of a carousel, is
	 * downloaded and decoded to learn its size, and the results go into the parallel lists.
	 * onPostExecute turns the lists into session 4's entries and sorts; any exception marks
	 * failure, which closes the screen.
	 */
	public class InstagramMediaLoader extends AsyncTask<URL, Integer, Long> {
		public boolean success = true;

		public LoadingDialog loading = null;

		@Override
		protected void onPreExecute() {
			loadingInstagram = Boolean.TRUE;
			try {
				loading = new LoadingDialog(LongStickerSelectImageActivity.this);
				loading.show();
			} catch (Exception ex) {}
		}

		@Override
		protected Long doInBackground(URL... params) {
			try {
				int photoCount;

				ArrayList<RequestParam> reqParams = new ArrayList<RequestParam>();
				GraphApiClient client = new GraphApiClient(instagramSession);

				reqParams.add(new RequestParam("fields", "account_type,id,media_count,username"));
				String url = client.request("GET", "/me", reqParams);

				// An empty reply leaves photoCount 0; the do-while still reads the first page but
				// then stops, since the collected count is not below 0.
				if (!url.equals("")) {
					JSONObject retObj = (JSONObject) new JSONTokener(url).nextValue();
					if (retObj.has("id")) {
						retObj.getString("id");
					}
					if (retObj.has("media_count")) {
						photoCount = retObj.getInt("media_count");
					} else {
						photoCount = 0;
					}
				} else {
					photoCount = 0;
				}

				reqParams.clear();
				reqParams.add(new RequestParam("limit", String.valueOf(100)));
				reqParams.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

				String htmlContent = new GraphApiClient(instagramSession).request("GET", "/me/media", reqParams)
						.replace("\n", "").replace("\r", "");
				Boolean nextExists = Boolean.FALSE;
				// Repeats while fewer than instagramMaxCount images are held, fewer than the
				// account's media count, and a next page exists. The next page is fetched before
				// the current page's data is read, which works because retObj still holds the
				// current page.
				do {
					nextExists = Boolean.FALSE;
					if (!htmlContent.equals("")) {
						htmlContent = htmlContent.replace("\n", "").replace("\r", "");
						JSONArray data = null;
						JSONObject retObj = null;
						try {
							retObj = (JSONObject) new JSONTokener(htmlContent).nextValue();
						} catch(Exception ex) {}
						JSONObject paging;
						if (retObj != null) {
							// A reply that parses but has no paging object throws here and ends
							// the load as a failure.
							paging = retObj.getJSONObject("paging");
						} else {
							paging = null;
						}
						if (paging != null && paging.has("next")) {
							nextExists = Boolean.TRUE;
							String nextUrl = paging.getString("next");
							htmlContent = AppUtils.getEucKrPage(LongStickerSelectImageActivity.this, nextUrl);
						} else {
							nextExists = Boolean.FALSE;
						}
						int length;
						if (retObj != null) {
							data = retObj.getJSONArray("data");
							length = data.length();
						} else {
							length = 0;
						}
						if (instagramMediaUrls.size() < instagramMaxCount && data != null) {
							// Reads until the cap is reached; the inner check stops mid-page when
							// it is.
							for (int i = 0; i < length && instagramMediaUrls.size() < instagramMaxCount; i++) {
								String mediaId = data.getJSONObject(i).getString("id");
								// A repeated id is skipped and the rest of the page still read; a repeated
								// URL ends the current page early. Ids and URLs seen on earlier loads are
								// kept, so re-loading skips already-listed media.
								if (instagramMediaIds.contains(mediaId)) {
									continue;
								}

								JSONObject photo = data.getJSONObject(i);

								if (photo.getString("media_type").equals("IMAGE")) {
									String mediaUrl = photo.getString("media_url");
									if (instagramMediaUrls.contains(mediaUrl)) {
										break;
									}
									instagramMediaUrls.add(mediaUrl);

									// The whole image is fetched only to read its width and
									// height; a stream that does not decode throws on getWidth and
									// ends the load as a failure.
									Bitmap bitmap = BitmapFactory.decodeStream(new URL(mediaUrl).openConnection()
											.getInputStream());
									int width = bitmap.getWidth();
									instagramWidths.add(Integer.valueOf(width));
									int height = bitmap.getHeight();
									instagramHeights.add(Integer.valueOf(height));

									instagramSourceUrls.add(mediaUrl);

									String mediaTimestamp = photo.getString("timestamp");

									// The timestamp is reformatted as a yyyy.MM.dd string, later
									// stored in the entry's url field.
									Date mediaDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(mediaTimestamp);

									String dStr = new SimpleDateFormat("yyyy.MM.dd").format(mediaDate);

									instagramDates.add(dStr);
									mediaId = photo.getString("id");
									instagramMediaIds.add(mediaId);

								} else if (photo.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String mediaTimestamp = photo.getString("timestamp");

									Date mediaDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(mediaTimestamp);

									String dStr = new SimpleDateFormat("yyyy.MM.dd").format(mediaDate);

									String albumId = photo.getString("id");
									if (photo.has("children")) {
										JSONArray children = photo.getJSONObject("children").getJSONArray("data");
										for (int j = 0; j < children.length()
												&& instagramMediaUrls.size() < instagramMaxCount; j++) {
											JSONObject photoData = children.getJSONObject(j);
											photoData.getString("id");
											if (photoData.getString("media_type").equals("IMAGE")) {
												String mediaUrl = photoData.getString("media_url");
												if (instagramMediaUrls.contains(mediaUrl)) {
													break;
												}
												instagramMediaUrls.add(mediaUrl);

												Bitmap bitmap = BitmapFactory.decodeStream(new URL(mediaUrl)
														.openConnection().getInputStream());
												int width = bitmap.getWidth();
												instagramWidths.add(Integer.valueOf(width));
												int height = bitmap.getHeight();
												instagramHeights.add(Integer.valueOf(height));

												instagramSourceUrls.add(mediaUrl);

												instagramDates.add(dStr);
												// Each added child extends albumId with '_' and its
												// index, and the grown value becomes that child's
												// id.
												albumId = albumId + "_" + j;
												instagramMediaIds.add(albumId);
											}
										}
									}
								}
							}
						}
					}
				} while (instagramMediaUrls.size() < instagramMaxCount && (instagramMediaUrls.size() < photoCount && nextExists));
			} catch (Exception ex) {
				// Any exception, from the network, JSON or date parsing, marks the load as failed.
				success = false;
				ex.printStackTrace();
			}
			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			try {
				Dialog dialog = loading;
				if (dialog != null) dialog.dismiss();
				// Failure shows a toast and closes the screen. Success replaces session 4's
				// entries with one per collected image, lists them all and sorts with code 0.
				if (!success) {
					Toast.makeText(LongStickerSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				} else if (instagramMediaUrls == null) {
					Log.d("Instagram", "No Photos Available");
				} else {
					BookmarkStore.sessions.elementAt(4).entries.clear();
					BookmarkStore.sessions.elementAt(4).count = instagramMediaUrls.size();

					for (int i = 0; i < instagramMediaUrls.size(); i++) {
						Log.d("Instagram", "URL:" + instagramMediaUrls.get(i));
						EntryList.ListEntry entry = new EntryList.ListEntry();

						// entryId is the list position, so a bookmark's bookId serves as the entry
						// index elsewhere in this class.
						entry.entryId = i;
						entry.path = instagramMediaIds.get(i);

						entry.description = instagramMediaUrls.get(i);
						entry.extra = instagramSourceUrls.get(i);
						entry.tag = instagramSourceUrls.get(i);
						// label, the cache file name, is the URL without its query string and
						// without its first seven characters, with every slash turned into an
						// underscore.
						entry.label = entry.description.split("\\?")[0].substring(7).replace("/", "_");
						String[] u = entry.description.split("\\?");
						// The text after the last dot of the URL path becomes imageUrl, which the
						// format checks read as the photo's extension.
						entry.imageUrl = u[0].substring(u[0].lastIndexOf(".") + 1);
						entry.width = instagramWidths.get(i).intValue();
						entry.height = instagramHeights.get(i).intValue();

						entry.url = instagramDates.get(i);

						BookmarkStore.sessions.elementAt(SNS_INSTAGRAM).entries.add(entry);
					}
					// itemPositions is rebuilt from snsSource's session, which is SNS_INSTAGRAM
					// when the scroll listener started this load.
					itemPositions.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(snsSource).entries.size(); i++) {
						itemPositions.add(Integer.valueOf(i));
					}
					sortItems(0);
					// Cleared here so the scroll listener can start another load.
					loadingInstagram = Boolean.FALSE;
				}
			} catch (Exception ex) {}
		}

		@Override
		protected void onCancelled() {}
	}

	/**
	 * Plays the 12-frame applying animation, one frame every 100 ms, rescheduling itself until
	 * ImageDownloader removes its messages or the imgApplying view is absent. frame starts at 0
	 * and is incremented before drawing, so the first image shown is copying_02, and after
	 * copying_12 it wraps to copying_01.
	 */
	public Handler applyAnimationHandler = new Handler() {
		public int frame = 0;

		@Override
		public void handleMessage(Message msg) {
			if (findViewById(R.id.imgApplying) == null) {
				return;
			}
			if ((++frame) == 12) {
				frame = 0;
			}
			switch (frame) {
			case 0:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01);
				break;
			case 1:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02);
				break;
			case 2:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03);
				break;
			case 3:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04);
				break;
			case 4:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05);
				break;
			case 5:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06);
				break;
			case 6:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07);
				break;
			case 7:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08);
				break;
			case 8:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09);
				break;
			case 9:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10);
				break;
			case 10:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11);
				break;
			case 11:
				((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12);
				break;
			default:
				break;
			}

			LongStickerSelectImageActivity.this.applyAnimationHandler.sendEmptyMessageDelayed(0, 100L);
		}
	};
}
