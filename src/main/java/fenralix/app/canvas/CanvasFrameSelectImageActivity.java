/*
 * Lets the user fill a canvas frame's requiredCount slots with photos from the device gallery
 * (PhotoCache) or from an SNS session in BookmarkStore.sessions, chosen by sourceType. Each pick
 * is a BookmarkStore.Bookmark whose positionX and positionY name a cell of selectionGrid.
 * sizeLimits holds each cell's minimum size, which is checked together with format, side and size
 * limits. buildItemList turns selectedPhotoIds into date headers and photo rows for the grid.
 * Photo taps, header taps through AutoSelectTask, and autoSelectPhotos add or remove bookmarks.
 * Startup polls through waitHandler and layoutHandler before loading, and goToMakeProduct passes
 * the picks onward, ordered by slot.
 */
package fenralix.app.canvas;

import app.text.TextFormatter;
import items.ImageSize;
import items.ListItem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.WeekdaysAndRows;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.printsquare.GraphApiClient;
import graphapi.TaskArgs;

import bundle.BundleUtils;
import app.text.CountTextFormatter;
import util.PathUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.firebase.LayoutHelpers;

import util.ContentValuesHelper;

import book.ParcelAndListHelper;

import files.FileUtils;

import app.text.TextFormatter;

import adapter.FaceCheckConfig;

import decoration.DividerDecoration;

import drag.ItemDragListener;

import order.CanvasFrameOrder;

import http.RequestParam;

import app.print.PhotoInfo;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.model.BookmarkStore;
import app.model.EntryList;

import app.upload.ConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;
import app.upload.PhotoWarningDialog;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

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

public class CanvasFrameSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {
	public RecyclerView recyclerView;
	/**
	 * Built once from items by refreshAdapter. Later calls only notify it, and buildItemList
	 * clears and refills that same items list rather than making a new one.
	 */
	public BaseHeaderAdapter<ListItem<Integer>> adapter;
	/**
	 * Full-width, wrap-content params for a visible photo cell. layoutParams0 below shrinks a cell
	 * to zero size when convert hides a photo whose checked flag is false. A recycled cell gets
	 * these params back when it is shown again.
	 */
	public final RecyclerView.LayoutParams layoutParams1 = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	public final RecyclerView.LayoutParams layoutParams0 = new RecyclerView.LayoutParams(0, 0);
	public TextView txtDetailTitle;
	/**
	 * Static, so it has to be assigned before this activity is created. onCreate reads its page
	 * size and imageFrames to compute each slot's minimum size, and renderPreview draws the
	 * preview from it.
	 */
	public static CanvasFrameTemplate frameTemplate;
	public LinearLayout layoutList;
	public LinearLayout layoutLoading;
	public LinearLayout layoutSnsBottom;
	public LinearLayout layoutBottom;
	public RelativeLayout layoutSubPhone;
	public RelativeLayout layoutImage;

	public RelativeLayout layoutPreview;
	public RelativeLayout btnUpDownPreview;
	public ImageView imgView;
	/**
	 * Album filter for the gallery source. -1 selects every photo (the first row of
	 * loadGalleryList); any other value is an album id matched against PhotoItem.albumId.
	 */
	public int galleryIndex;
	/**
	 * Set when an album row is clicked; only its bucketName is read here, for the title.
	 */
	public PhotoCache.PhotoAlbum selectedAlbum;

	// 옵션
	public int sourceType = 0;
	/**
	 * sourceType is 0 for the device gallery. These four values are each SNS source's sourceType
	 * and also its index in BookmarkStore.sessions, matching the literals 1 to 4 used with
	 * sessions.elementAt in the button handlers. Bookmark.page stores the same value.
	 */
	public int sourceKakao = 1;
	public int sourceGoogle = 2;
	public int sourceFacebook = 3;
	public int sourceInstagram = 4;
	/**
	 * Request codes for startActivityForResult. onActivityResult uses them to tell the zoom
	 * viewer's result apart from the four login results.
	 */
	public int zoomRequest = 10;
	public int kakaoLoginRequest = 21;
	public int googleLoginRequest = 22;
	public int facebookLoginRequest = 23;
	public int instagramLoginRequest = 24;

	/**
	 * Read from the CanvasFrame intent extra. Its pageCount gives requiredCount and its detail
	 * gives the size code and design id. goToMakeProduct appends the chosen photos to its photos
	 * list before passing it on.
	 */
	public CanvasFrameOrder frameProduct;

	/**
	 * Rows shown by the grid. Type 1 is a date header whose childIndices list its photo rows. Type
	 * 2 is a photo whose value indexes PhotoCache.items for the gallery, or the current session's
	 * entries for an SNS source.
	 */
	public List<ListItem<Integer>> items = new ArrayList<>();

	// 정렬
	public int sortMode = 0;
	/**
	 * Labels for the sort dialog. The chosen position becomes sortMode and is passed to
	 * buildItemList, where 0 sorts by dateTaken newest first and 1 oldest first. selectedPhotoIds,
	 * declared below, holds the indices of the current album or source in display order.
	 */
	public String[] sortNames = {"생성일 최신순", "생성일 오래된순"};

	// 전체 사진 리스트
	public ArrayList<Integer> selectedPhotoIds = new ArrayList<>();

	// 프리뷰
	public boolean previewExpanded = true;

	// 최소 가로 세로길이
	public ArrayList<ArrayList<ImageSize>> sizeLimits = new ArrayList<>();

	/**
	 * requiredCount is the number of frame slots. itemLimit bounds the index autoSelectPhotos
	 * walks to and is set from the size of the current album or source.
	 */
	public int requiredCount;
	public int itemLimit;
	/**
	 * False while an ImageCopyTask runs. Photo taps are ignored until its onPostExecute sets it
	 * back.
	 */
	public boolean clickEnabled = true;
	/**
	 * Makes the first loadGalleryList click the all-photos row once, so the grid is filled on the
	 * first load.
	 */
	public boolean firstLoad = true;
	/**
	 * True while the source chooser panel is open. The title and phone buttons read it to decide
	 * whether to close the panel or open it.
	 */
	public boolean snsPending = false;
	/**
	 * Set when a drag ends on the grid, so the following long press on a photo is dropped instead
	 * of opening the zoom viewer.
	 */
	public boolean ignoreNextClick = false;
	/**
	 * The first onResume follows onCreate, whose handler chain already loads the photos, so that
	 * first resume skips the reload.
	 */
	public boolean skipResumeRefresh = true;

	/**
	 * Polls every 50 ms until layoutImage has been laid out with a nonzero width, and only then
	 * loads the photo cache and builds the album list. loadNewPhotos runs first because
	 * loadGalleryList reads PhotoCache.
	 */
	public final Handler layoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (layoutImage.getWidth() <= 0) {
				layoutHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				loadNewPhotos();
				loadGalleryList();
				// Stops the loading messages and hides the overlay once the list is built.
				loadingHandler.removeMessages(0);
				layoutLoading.setVisibility(View.GONE);
				showGalleryHelp();
			}
			return true;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);

		// The extra has to be present, because the next line reads its pageCount.
		frameProduct = (CanvasFrameOrder) getIntent().getSerializableExtra("CanvasFrame");

		// Builds, for every slot, the minimum size a photo must have. A1 to A4 size codes are
		// turned into dimension codes first; any other code is passed through unchanged.
		requiredCount = frameProduct.pageCount;
		ArrayList<Boolean> newGrids = new ArrayList<>();
		ArrayList<ImageSize> tempSizes = new ArrayList<>();
		for (int i = 0; i < requiredCount; i++) {
			newGrids.add(false);
			String newSizeCode = frameProduct.detail.sizeCode;
			if (newSizeCode.equals("A1"))
				newSizeCode = "26x36";
			else if (newSizeCode.equals("A2"))
				newSizeCode = "19x26";
			else if (newSizeCode.equals("A3"))
				newSizeCode = "14x19";
			else if (newSizeCode.equals("A4"))
				newSizeCode = "11x14";
			// PageRenderer scales slot i's frame width and height from the template page size. The
			// same size code goes into both size positions, along with the fixed value 150;
			// minWidth comes from the frame's width and minHeight from its height.
			int minWidth = PageRenderer.computeScaledWidth(150, frameTemplate.getPageWidth(), frameTemplate.getPageHeight(), newSizeCode, frameTemplate.imageFrames.get(i).width, newSizeCode);
			int minHeight = PageRenderer.computeScaledHeight(150, frameTemplate.getPageWidth(), frameTemplate.getPageHeight(), newSizeCode, frameTemplate.imageFrames.get(i).height, newSizeCode);
			ImageSize imgSize = new ImageSize();
			imgSize.width = minWidth;
			imgSize.height = minHeight;
			tempSizes.add(imgSize);
		}
		// selectionGrid gets one row with a false cell per slot, and sizeLimits gets a matching
		// row. Cell (row 0, column i) therefore pairs with sizeLimits.get(0).get(i). Every
		// free-slot scan relies on the two lists having the same shape.
		selectionGrid.add(newGrids);
		sizeLimits.add(tempSizes);

		txtDetailTitle = findViewById(R.id.txtDetailTitle);
		txtDetailTitle.setOnClickListener(this);

		findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);

		layoutList = findViewById(R.id.layoutList);
		layoutLoading = findViewById(R.id.layoutLoading);
		RelativeLayout layoutNewLoading = findViewById(R.id.layoutNewLoading);
		layoutSnsBottom = findViewById(R.id.layoutSNSBottom);
		layoutBottom = findViewById(R.id.layoutBottom);
		LinearLayout selPhotoList = findViewById(R.id.selPhotoList);
		ScrollView galleryList = findViewById(R.id.GalleryList);
		GridView imgGrid = findViewById(R.id.ImageGrid);

		layoutSubPhone = findViewById(R.id.layoutSubPhone);

		recyclerView = findViewById(R.id.recyclerView);

		layoutImage = findViewById(R.id.layoutImage);
		layoutImage.setVisibility(View.GONE);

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

		layoutPreview = findViewById(R.id.layoutPreview);
		layoutPreview.setVisibility(View.GONE);
		btnUpDownPreview = findViewById(R.id.btnUpDownPreview);
		btnUpDownPreview.setVisibility(View.GONE);
		btnUpDownPreview.setOnClickListener(this);

		// A single-slot frame hides the Next button, because photo taps and the zoom viewer's
		// result go straight to goToMakeProduct once its one photo is chosen. Frames with more
		// slots swap the gallery panels for the preview image. imgView is assigned only here, and
		// renderPreview draws into it.
		if (requiredCount <= 1) {
			findViewById(R.id.btnNext).setVisibility(View.GONE);
		} else {
			findViewById(R.id.gallery).setVisibility(View.GONE);
			findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
			findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
			imgView = findViewById(R.id.imgView);
			imgView.setVisibility(View.VISIBLE);
		}

		// refreshAdapter creates the grid adapter on this first call, while items is still empty.
		refreshAdapter();
		updateSelectionInfo();
		if (requiredCount > 1)
			renderPreview();

		layoutSnsBottom.setVisibility(View.GONE);
		layoutSubPhone.setVisibility(View.GONE);
		layoutImage.setVisibility(View.VISIBLE);
		layoutLoading.setVisibility(View.VISIBLE);
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
		// Starts the polling chain: waitHandler waits for the photo counters to settle, then
		// layoutHandler waits for layout before the first load.
		waitHandler.sendEmptyMessageDelayed(0, 50);
		// Any exception raised while reading the Instagram session's entries is printed and does
		// not stop onCreate.
		try {
			Vector<EntryList.ListEntry> snsList = BookmarkStore.sessions.elementAt(sourceInstagram).entries;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Later resumes rebuild the album list only when loadNewPhotos returns true. This keeps
		// the current album, because loadGalleryList clicks the row for galleryIndex again.
		if (skipResumeRefresh)
			skipResumeRefresh = false;
		else if (loadNewPhotos()) {
			loadGalleryList();
		}
	}

	public final Handler waitHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Re-posts itself every 50 ms while loadedCount differs from lastCount, then hands off
			// to layoutHandler once.
			if (loadedCount != lastCount) {
				waitHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				layoutHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	/**
	 * Rebuilds the album list. Row 0 is the all-photos entry tagged -1, and each further row is an
	 * album tagged with its albumId. The row and its thumbnail run the same click handler, which
	 * sets galleryIndex, refills selectedPhotoIds and calls buildItemList with sortMode.
	 */
	public final void loadGalleryList() {
		layoutList.removeAllViews();
		int nGalleryIndex = 0;
		int nAlbumCount = PhotoCache.albums.size();
		LayoutInflater inflater = LayoutInflater.from(this);
		// nAlbumCount + 1 rows: one extra for the all-photos entry.
		for (int i = 0; i < nAlbumCount + 1; i++) {
			final View galleryRow = inflater.inflate(R.layout.selgallery_item, null);
			if (i == 0) {
				nGalleryIndex = -1;
				((TextView) galleryRow.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				TextView txtTotalCount = galleryRow.findViewById(R.id.txtTotalCount);
				CountTextFormatter.setCount(PhotoCache.items, new StringBuilder(), "장", txtTotalCount);
				// The all-photos thumbnail is the first item of the first album; with no albums it
				// stays blank.
				if (PhotoCache.albums.size() > 0) {
					PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(0);
					try {
						// Thumbnail failures are caught, ordinary exceptions silently and
						// out-of-memory errors with a stack trace, so one bad file does not abort
						// the list.
						String uri = new StringBuilder().append("file://").append(PhotoCache.findItem(album.firstItemId).path).toString();
						imageLoader.displayImage(uri, (ImageView) galleryRow.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					} catch (Exception ex) {
					} catch (OutOfMemoryError err) {
						err.printStackTrace();
					}
				}
			} else {
				PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(i - 1);
				nGalleryIndex = album.albumId;
				((TextView) galleryRow.findViewById(R.id.txtGalleryName)).setText(album.bucketName);
				TextView txtTotalCount = galleryRow.findViewById(R.id.txtTotalCount);
				TextFormatter.setText(new StringBuilder(), album.itemCount, "장", txtTotalCount);
				try {
					String uri = new StringBuilder().append("file://").append(PhotoCache.findItem(album.firstItemId).path).toString();
					imageLoader.displayImage(uri, (ImageView) galleryRow.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				} catch (Exception ex) {
				} catch (OutOfMemoryError err) {
					err.printStackTrace();
				}
			}

			// The tag carries the gallery index that the click handler reads back.
			galleryRow.setTag(Integer.valueOf(nGalleryIndex));
			galleryRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					galleryIndex = (Integer) v.getTag();
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					layoutSnsBottom.setVisibility(View.GONE);
					// When PhotoCache no longer finds the album id, the click ends here, after
					// only the panel visibility has changed.
					if (galleryIndex >= 0) {
						selectedAlbum = PhotoCache.findAlbum(galleryIndex);
						if (selectedAlbum == null)
							return;
						txtDetailTitle.setText(selectedAlbum.bucketName);
					} else
						txtDetailTitle.setText("모든 사진");
					// selectedPhotoIds gets positions in PhotoCache.items, not photo ids. With
					// galleryIndex -1, every position from 0 to size-1 is taken.
					selectedPhotoIds.clear();
					int count = PhotoCache.items.size();
					for (int i = 0; i < count; i++) {
						PhotoCache.PhotoItem pi = PhotoCache.items.elementAt(i);
						if (galleryIndex < 0 || pi.albumId == galleryIndex) {
							selectedPhotoIds.add(i);
						}
					}
					// Picking an album also switches back to the gallery source and clears the
					// chooser state. The grid scrolls to the top before the rebuild.
					snsPending = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					buildItemList(sortMode);
				}
			});

			// The thumbnail has its own copy of the row handler, so a tap on the picture behaves
			// like a tap on the row.
			galleryRow.findViewById(R.id.imgGalleryPhoto).setTag(Integer.valueOf(nGalleryIndex));
			galleryRow.findViewById(R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					galleryIndex = (Integer) v.getTag();
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					layoutSnsBottom.setVisibility(View.GONE);
					if (galleryIndex >= 0) {
						selectedAlbum = PhotoCache.findAlbum(galleryIndex);
						if (selectedAlbum == null)
							return;
						txtDetailTitle.setText(selectedAlbum.bucketName);
					} else
						txtDetailTitle.setText("모든 사진");
					selectedPhotoIds.clear();
					int count = PhotoCache.items.size();
					for (int i = 0; i < count; i++) {
						PhotoCache.PhotoItem pi = PhotoCache.items.elementAt(i);
						if (galleryIndex < 0 || pi.albumId == galleryIndex) {
							selectedPhotoIds.add(i);
						}
					}
					snsPending = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					buildItemList(sortMode);
				}
			});

			// Clicks a row from code so the grid is filled. On the first build, or when all photos
			// are shown, row 0 is clicked; otherwise the row whose album id equals galleryIndex is
			// clicked again. If that album is gone, no row is clicked.
			if ((firstLoad || galleryIndex < 0) && i == 0) {
				galleryRow.callOnClick();
				firstLoad = false;
			} else if (nGalleryIndex == galleryIndex) {
				galleryRow.callOnClick();
			}

			// Hides the divider under the last row.
			if (i == nAlbumCount)
				galleryRow.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			layoutList.addView(galleryRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Rebuilds items from selectedPhotoIds. For the gallery it sorts selectedPhotoIds in place,
	 * then groups consecutive photos with the same date string under one header. SNS sources get
	 * plain photo rows. Afterwards it refreshes the grid and shows either the preview or the
	 * bottom bar, hiding both for a single-slot frame.
	 */
	public final void buildItemList(final int sort) {
		items.clear();
		if (sourceType == 0) {
			int sortType = sort;
			// sort 0 and 1 order by dateTaken, newest and oldest first. 2 and any other value
			// order by the date string, newest and oldest first. Each comparator looks up
			// PhotoCache.items through the stored positions.
			if (sortType == 0) {

				Collections.sort(
						selectedPhotoIds,
						new Comparator() {
							@Override
							public int compare(Object o1, Object o2) {
								Integer index1 = (Integer) o1;
								Integer index2 = (Integer) o2;

								PhotoCache.PhotoItem pi1 = PhotoCache.items.elementAt(index1);
								PhotoCache.PhotoItem pi2 = PhotoCache.items.elementAt(index2);
								return pi2.dateTaken.compareTo(pi1.dateTaken);
							}
						}
				);

			} else if (sortType == 1) {

				Collections.sort(
						selectedPhotoIds,
						new Comparator() {
							@Override
							public int compare(Object o1, Object o2) {
								Integer index1 = (Integer) o1;
								Integer index2 = (Integer) o2;

								PhotoCache.PhotoItem pi1 = PhotoCache.items.elementAt(index1);
								PhotoCache.PhotoItem pi2 = PhotoCache.items.elementAt(index2);
								return pi1.dateTaken.compareTo(pi2.dateTaken);
							}
						}
				);

			} else if (sortType == 2) {

				Collections.sort(
						selectedPhotoIds,
						new Comparator() {
							@Override
							public int compare(Object o1, Object o2) {
								Integer index1 = (Integer) o1;
								Integer index2 = (Integer) o2;

								PhotoCache.PhotoItem pi1 = PhotoCache.items.elementAt(index1);
								PhotoCache.PhotoItem pi2 = PhotoCache.items.elementAt(index2);
								return pi2.date.compareTo(pi1.date);
							}
						}
				);

			} else {

				Collections.sort(
						selectedPhotoIds,
						new Comparator() {
							@Override
							public int compare(Object o1, Object o2) {
								Integer index1 = (Integer) o1;
								Integer index2 = (Integer) o2;

								PhotoCache.PhotoItem pi1 = PhotoCache.items.elementAt(index1);
								PhotoCache.PhotoItem pi2 = PhotoCache.items.elementAt(index2);
								return pi1.date.compareTo(pi2.date);
							}
						}
				);
			}
			// header is the last header added and headerIndex its position in items. prevDate
			// starts at "-1", so the first photo with any other date opens a header. renderedYear
			// starts at 0, so the first dated header shows its year.
			ListItem<Integer> header = null;
			String prevDate = "-1";
			int renderedYear = 0;
			int headerIndex = -1;
			String dateLabel = "";
			final int size = selectedPhotoIds.size();
			for (int i = 0; i < size; i++) {
				Boolean check = PhotoCache.items.elementAt(selectedPhotoIds.get(i)).checked;
				// A photo whose checked flag is false is left out of the grid; null counts as
				// shown.
				if (check == null || check) {
					String date = PhotoCache.items.elementAt(selectedPhotoIds.get(i)).date;
					if (!prevDate.equals(date)) {
						// An empty date or 1970.1.1 gets the fixed no-date label.
						if (date.equals("") || date.equals("1970.1.1")) {
							dateLabel = "촬영일 없음";
						} else {
							// Dates are split on dots, then on dashes. When neither gives three
							// parts, year, month and day are read from the fixed ranges 0-4, 5-7
							// and 8-10, which needs at least ten characters. For example, 2023.5.7
							// gives 2023, 5, 7 from the dot split.
							String[] dates = date.split("\\.");
							if (dates.length < 3)
								dates = date.split("-");
							int currentYear;
							int currentMonth;
							int currentDay;
							if (dates.length < 3) {
								currentYear = Integer.valueOf(date.substring(0, 4));
								currentMonth = Integer.valueOf(date.substring(5, 7));
								currentDay = Integer.valueOf(date.substring(8, 10));
							} else {
								currentYear = Integer.valueOf(dates[0]);
								currentMonth = Integer.valueOf(dates[1]);
								currentDay = Integer.valueOf(dates[2]);
							}
							final String currentDate = WeekdaysAndRows.appendWeekday(currentYear, currentMonth, currentDay, new StringBuilder(), "요일");
							// The year is left out when it equals the year of the previous dated
							// header. After a header for 2023.5.7, a header for 2023.5.6 shows
							// only month, day and weekday.
							if (renderedYear == currentYear)
								dateLabel = String.format("%d월 %d일 %s", new Object[]{currentMonth, currentDay, currentDate});
							else
								dateLabel = String.format("%d년 %d월 %d일 %s", new Object[]{currentYear, currentMonth, currentDay, currentDate});
							renderedYear = currentYear;
						}

						// A date equal to PageRenderer's current or yesterday date replaces
						// whatever label was built.
						if (date.equals(PageRenderer.getCurrentDate())) {
							dateLabel = "오늘";
						} else if (date.equals(PageRenderer.getYesterdayDate())) {
							dateLabel = "어제";
						}

						// Before a new header opens, the previous one takes its checked state from
						// the bookmarks, now that all its photos have been added.
						if (headerIndex != -1)
							syncGroupChecked(headerIndex);
						// Header rows use type 1 with value 0. headerIndex records where the
						// header sits, so each following photo row can point back to it.
						header = new ListItem<>(0, 1, dateLabel);
						items.add(header);
						headerIndex = items.size() - 1;
						prevDate = date;
					}

					// Photo rows are type 2 and carry the position in PhotoCache.items, the
					// header's label and the header's index.
					items.add(new ListItem<>(selectedPhotoIds.get(i), 2, dateLabel, headerIndex));
					PhotoCache.PhotoItem item = PhotoCache.items.elementAt(selectedPhotoIds.get(i));
					// Written here so the remove handler in updateSelectionInfo can find this row.
					// It is overwritten on every rebuild.
					item.orientation = items.size() - 1;
					// dateLabel is never null at this point. header.childIndices is updated
					// through BundleUtils.addLastIndex, and syncGroupChecked, onGroupClick and
					// AutoSelectTask read that list as the positions of the header's photo rows in
					// items.
					if (dateLabel != null) {
						ArrayList children = header.childIndices;
						BundleUtils.addLastIndex(items, 1, children);
					}
				}
			}
		} else {
			// SNS rows keep the session order and an empty label, and no header rows are added.
			for (int i = 0; i < selectedPhotoIds.size(); ++i) {
				items.add(new ListItem<>(selectedPhotoIds.get(i), 2, ""));
			}
		}

		refreshAdapter();
		// With the preview expanded, the bottom bar is hidden. When collapsed, the bottom bar and
		// its selection count are shown instead.
		if (previewExpanded) {
			layoutPreview.setVisibility(View.VISIBLE);
			layoutBottom.setVisibility(View.GONE);
			btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
			btnUpDownPreview.setVisibility(View.VISIBLE);
		} else {
			layoutPreview.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.VISIBLE);

			btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
			btnUpDownPreview.setVisibility(View.VISIBLE);
			updateSelectionInfo();
		}

		// A single-slot frame shows neither the preview, the bottom bar nor the toggle button.
		if (requiredCount == 1) {
			layoutPreview.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.GONE);
			btnUpDownPreview.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the selection count and the strip of chosen thumbnails. The strip's adapter is
	 * created on the first call with a remove handler; later calls only notify it. 300 ms later
	 * the strip is scrolled to its end.
	 */
	public final void updateSelectionInfo() {
		// Returns early when the layout has no count view or there is no bookmark list yet.
		if (findViewById(R.id.txtSelInfo) == null || BookmarkStore.bookmarks == null)
			return;
		TextView txtSelInfo = findViewById(R.id.txtSelInfo);
		// Builds the chosen count and requiredCount with two font colors; for example, 2 of 4
		// slots filled renders 2 and 4 around the separator.
		final StringBuilder sb = new StringBuilder("<font color='#ffc73c'>");
		TextFormatter.appendSize(BookmarkStore.bookmarks, sb, "</font>장 / <font color='#ffffff'>");
		TextFormatter.setText(sb, requiredCount, "</font>장", txtSelInfo);

		final HorizontalListView hlvSelectedThumbs = findViewById(R.id.selPhotoListView);
		if (faceOptions == null) {
			View.OnClickListener removeClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The thumbnail's tag is its bookmark. Removing it frees its slot in
					// selectionGrid. For a gallery photo it also clears the photo's selected flag
					// and re-syncs its header when the photo is in the current list.
					BookmarkStore.Bookmark bm = (BookmarkStore.Bookmark) v.getTag();
					BookmarkStore.remove(BookmarkStore.bookmarks, bm);

					selectionGrid.get(bm.positionX).set(bm.positionY, false);
					if (bm.page == 0) {
						final PhotoCache.PhotoItem pi = PhotoCache.findItem(bm.bookId);
						if (pi != null) {
							pi.selected = false;
							// pi.orientation holds the photo's index in items when the photo is in
							// the current list, which leads to the header that needs re-syncing.
							if (sourceType == 0 && pi.orientation >= 0 && pi.orientation < items.size()
									&& items.get(pi.orientation).type == 2
									&& PhotoCache.items.elementAt(items.get(pi.orientation).value) == pi)
								syncGroupChecked(items.get(pi.orientation).headerIndex);
						}
					} else {
						// For an SNS bookmark the entry is only looked up; an index outside the
						// session's entries throws here.
						EntryList.ListEntry tempEntry = BookmarkStore.sessions.elementAt(bm.page).entries.get(bm.bookId.intValue());
						Objects.requireNonNull(tempEntry);
					}

					refreshAdapter();
					updateSelectionInfo();
				}
			};
			faceOptions = new FaceCheckConfig(this, removeClick, displayOptions, imageLoader);
			hlvSelectedThumbs.setAdapter(faceOptions);
		}
		faceOptions.notifyDataSetChanged();
		// The scroll runs on a new Handler 300 ms later, using an 80 dp item width converted to
		// pixels.
		new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				int imageSize = AppUtils.dipToPx(CanvasFrameSelectImageActivity.this, 80);
				ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, imageSize, hlvSelectedThumbs);
				return true;
			}
		}).sendEmptyMessageDelayed(0, 300);
	}

	@Override
	public void onClick(View v) {
		// Cases that return skip the final updateSelectionInfo. Only cases that break reach it:
		// clear-all and collapsing the preview.
		switch (v.getId()) {
			default:
				return;

			case R.id.btnBack:
				onBackPressed();
				return;

			case R.id.btnNext:
				// Next proceeds only with exactly requiredCount bookmarks; otherwise a dialog asks
				// for that many photos.
				if (BookmarkStore.bookmarks.size() != requiredCount) {
					new ConfirmDialog(this, new StringBuilder().append(requiredCount).append("장을 선택해 주십시오.").toString()).show();
				} else {
					goToMakeProduct();
				}
				return;

			case R.id.btnSNSPhone:
			case R.id.txtDetailTitle:
				// With the chooser open, this closes it and returns to the current source. The
				// gallery reloads its album list, while an SNS source re-runs its own button
				// handler. An unrecognised sourceType just returns.
				if (snsPending) {
					snsPending = false;
					if (sourceType == 0) {
						loadGalleryList();
					} else {
						int btnId = 0;
						if (sourceType == sourceKakao) {
							btnId = R.id.btnSNSKakao;
						} else if (sourceType == sourceGoogle) {
							btnId = R.id.btnSNSGoogle;
						} else if (sourceType == sourceFacebook) {
							btnId = R.id.btnSNSFacebook;
						} else if (sourceType == sourceInstagram) {
							btnId = R.id.btnSNSInstagram;
						} else {
							return;
						}
						View btnSNSService = findViewById(btnId);
						onClick(btnSNSService);
					}
				} else {
					// With the chooser closed, this opens it over the grid and hides the preview.
					layoutSubPhone.setVisibility(View.VISIBLE);
					txtDetailTitle.setText("모든 사진");
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
					btnUpDownPreview.setVisibility(View.GONE);
					layoutPreview.setVisibility(View.GONE);
					layoutImage.setVisibility(View.GONE);
					layoutSnsBottom.setVisibility(View.VISIBLE);
					snsPending = true;
				}
				return;

			case R.id.btnSNSKakao: {
				snsPending = false;
				// A session whose count is 0 opens the login activity, and onActivityResult
				// switches to the source on RESULT_OK. Otherwise the source is shown at once, with
				// sorting hidden and every entry index 0..n-1 in selectedPhotoIds. The three cases
				// below follow the same flow for sessions 2 to 4.
				if (BookmarkStore.sessions.elementAt(1).count == 0) {
					Intent i = new Intent(this, NewKaKaoLoginActivity.class);
					startActivityForResult(i, kakaoLoginRequest);
					overridePendingTransition(0, 0);
				} else {
					sourceType = sourceKakao;

					txtDetailTitle.setText("카카오스토리");
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					layoutSnsBottom.setVisibility(View.GONE);

					selectedPhotoIds.clear();
					int count = BookmarkStore.sessions.elementAt(sourceType).entries.size();

					for (int j = 0; j < count; ++j) {
						selectedPhotoIds.add(j);
					}

					buildItemList(0);
				}
				return;
			}

			case R.id.btnSNSGoogle: {
				snsPending = false;
				if (BookmarkStore.sessions.elementAt(2).count == 0) {
					Intent i = new Intent(this, GoogleSignInActivity.class);
					startActivityForResult(i, googleLoginRequest);
					overridePendingTransition(0, 0);
				} else {
					sourceType = sourceGoogle;

					txtDetailTitle.setText("구글드라이브");
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutSnsBottom.setVisibility(View.GONE);

					selectedPhotoIds.clear();
					int count = BookmarkStore.sessions.elementAt(sourceType).entries.size();

					for (int j = 0; j < count; ++j) {
						selectedPhotoIds.add(j);
					}

					buildItemList(0);
				}
				return;
			}

			case R.id.btnSNSFacebook: {
				snsPending = false;
				if (BookmarkStore.sessions.elementAt(3).count == 0) {
					Intent i = new Intent(this, FacebookLoginActivity.class);
					startActivityForResult(i, facebookLoginRequest);
					overridePendingTransition(0, 0);
				} else {
					sourceType = sourceFacebook;

					txtDetailTitle.setText("페이스북");
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutSnsBottom.setVisibility(View.GONE);

					selectedPhotoIds.clear();
					int count = BookmarkStore.sessions.elementAt(sourceType).entries.size();

					for (int j = 0; j < count; ++j) {
						selectedPhotoIds.add(j);
					}

					buildItemList(0);
				}
				return;
			}

			case R.id.btnSNSInstagram: {
				snsPending = false;
				if (BookmarkStore.sessions.elementAt(4).count == 0) {
					Intent i = new Intent(this, InstagramLoginActivity.class);
					startActivityForResult(i, instagramLoginRequest);
					overridePendingTransition(0, 0);
				} else {
					sourceType = sourceInstagram;

					txtDetailTitle.setText("인스타그램");
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutSnsBottom.setVisibility(View.GONE);

					selectedPhotoIds.clear();
					int count = BookmarkStore.sessions.elementAt(sourceType).entries.size();

					for (int j = 0; j < count; ++j) {
						selectedPhotoIds.add(j);
					}

					buildItemList(0);
				}
				return;
			}

			case R.id.btnAllRemoveSelected: // 모두 해제
				// Clear-all clears the selected flag of every gallery bookmark's photo, frees all
				// slots in row 0, unchecks every row and empties the bookmark list. findItem has
				// to find each gallery bookmark's photo here.
				Iterator<BookmarkStore.Bookmark> bmIter = BookmarkStore.bookmarks.iterator();
				while (bmIter.hasNext()) {
					BookmarkStore.Bookmark bm = bmIter.next();
					if (bm.page == 0) {
						PhotoCache.findItem(bm.bookId).selected = false;
					} else
						Objects.requireNonNull(BookmarkStore.sessions.elementAt(bm.page).entries.elementAt(bm.bookId.intValue()));
				}

				for (int i = 0; i < requiredCount; i++) {
					selectionGrid.get(0).set(i, false);
				}

				for (int i = 0; i < items.size(); ++i) {
					if (items.get(i).checked)
						items.get(i).checked = false;
				}

				// Also ends any automatic selection run.
				autoSelectActive = false;
				BookmarkStore.bookmarks.clear();
				refreshAdapter();
				break;

			case R.id.btnAllSelect: // 전체 선택
			{
				// Select-all walks every photo of the current album or source. itemLimit becomes
				// the SNS session's count, the size of PhotoCache.items, or the album's count, and
				// autoSelectPhotos starts at 0 in its one-by-one mode.
				int maxImageLimit;
				if (sourceType != 0) {
					maxImageLimit = BookmarkStore.sessions.elementAt(sourceType).count;
				} else if (galleryIndex < 0) {
					maxImageLimit = PhotoCache.items.size();
				} else {
					maxImageLimit = PhotoCache.countItemsInAlbum(galleryIndex);
				}
				itemLimit = maxImageLimit;

				autoSelectActive = false;
				autoSelectPhotos(0);
				return;
			}

			case R.id.txtSortType: { // 사진 정렬
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("정렬방식선택");
				// The chosen position is kept in sortMode, so later album switches keep the same
				// order.
				builder.setItems(sortNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sortMode = which;
						buildItemList(which);
					}
				});
				builder.create().show();
				return;
			}

			case R.id.btnUpDownPreview: { // 미리보기 확대/축소 버튼
				// Collapsing breaks out to the final updateSelectionInfo so the bottom bar's count
				// is current; expanding redraws the preview instead.
				if (previewExpanded) {
					layoutPreview.setVisibility(View.GONE);
					layoutBottom.setVisibility(View.VISIBLE);
					btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
					previewExpanded = false;
					break;
				} else {
					layoutPreview.setVisibility(View.VISIBLE);
					layoutBottom.setVisibility(View.GONE);
					btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
					previewExpanded = true;
					renderPreview();
				}
				return;
			}
		}
		updateSelectionInfo();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results leave everything as it was.
		if (resultCode == RESULT_OK) {
			if (requestCode == zoomRequest) {
				// From the zoom viewer, a single-slot frame with its photo chosen goes straight
				// on. Otherwise the viewer's SelectStatus replaces selectionGrid as a whole.
				if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
					goToMakeProduct();
				} else {
					selectionGrid = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
					refreshAdapter();
					if (!previewExpanded) {
						updateSelectionInfo();
					}
				}
			} else if (requestCode == kakaoLoginRequest) {
				// A successful login shows that source the same way its button does when the
				// session already has entries.
				sourceType = sourceKakao;

				txtDetailTitle.setText("카카오스토리");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);

				selectedPhotoIds.clear();
				int count = BookmarkStore.sessions.elementAt(sourceType).entries.size();

				for (int i = 0; i < count; ++i) {
					selectedPhotoIds.add(i);
				}

				buildItemList(0);
			} else if (requestCode == googleLoginRequest) {
				sourceType = sourceGoogle;

				txtDetailTitle.setText("구글드라이브");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);

				selectedPhotoIds.clear();
				int count = BookmarkStore.sessions.elementAt(sourceType).entries.size();

				for (int i = 0; i < count; ++i) {
					selectedPhotoIds.add(i);
				}

				buildItemList(0);
			} else if (requestCode == facebookLoginRequest) {
				sourceType = sourceFacebook;

				txtDetailTitle.setText("페이스북");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);

				selectedPhotoIds.clear();
				int count = BookmarkStore.sessions.elementAt(sourceType).entries.size();

				for (int i = 0; i < count; ++i) {
					selectedPhotoIds.add(i);
				}

				buildItemList(0);
			} else if (requestCode == instagramLoginRequest) {
				sourceType = sourceInstagram;

				txtDetailTitle.setText("인스타그램");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);

				selectedPhotoIds.clear();
				int count = BookmarkStore.sessions.elementAt(sourceType).entries.size();

				for (int i = 0; i < count; ++i) {
					selectedPhotoIds.add(i);
				}

				buildItemList(0);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Asks for confirmation. On yes it returns to design selection with the same product,
		// finishes, and empties the static bookmark list so the next visit starts with no picks.
		Dialog cd2 = new LabeledConfirmDialog(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		cd2.show();
		cd2.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((LabeledConfirmDialog) dialog).confirmed) {
					Intent i = new Intent(CanvasFrameSelectImageActivity.this, CanvasFrameDesignSelectActivity.class);
					i.putExtra("Product", frameProduct.product);
					startActivity(i);
					finish();
					overridePendingTransition(0, 0);
					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}

	/**
	 * Builds the order's photo list and starts CanvasFrameMakeProductActivity. The loop first
	 * visits every bookmark. For an SNS pick whose local copy is missing, its description, share
	 * path and label go to helpers that fill qparams and singleUrls, sent onward as Url_List and
	 * File_Path. Then the picks are placed by slot and converted to PhotoInfo.
	 */
	public void goToMakeProduct() {
		ArrayList qparams = new ArrayList<>();
		ArrayList<String> singleUrls = new ArrayList<>();
		EntryList.ListEntry entry = null;

		int bmIdx = 0;
		BookmarkStore.Bookmark bm;
		int page;

		while (true) {
			if (bmIdx >= BookmarkStore.bookmarks.size()) {
				ArrayList finalList = LayoutHelpers.newList();

				// Slot i gets the first bookmark whose positionY is i, or null. Only positions 0
				// to bookmarks.size()-1 are looked up. For example, bookmarks at positionY 1 and 0
				// are placed as slot 0 then slot 1.
				for (int i = 0; i < BookmarkStore.bookmarks.size(); ++i) {
					boolean tempFound = false;
					for (int j = 0; j < BookmarkStore.bookmarks.size(); ++j) {
						bm = BookmarkStore.bookmarks.get(j);
						if (bm.positionY == i) {
							finalList.add(bm);
							tempFound = true;
							break;
						}
					}
					if (!tempFound)
						finalList.add(null);
				}

				// Empty slots add null, so frameProduct.photos keeps the slot positions.
				for (int i = 0; i < finalList.size(); ++i) {
					if (finalList.get(i) == null)
						frameProduct.photos.add(null);
					else {
						PhotoInfo photo = new PhotoInfo();
						bm = (BookmarkStore.Bookmark) finalList.get(i);
						page = bm.page;
						// A gallery photo is measured on demand when its size is still unknown,
						// and its EXIF rotation is read from its file path.
						if (page == 0) {
							final PhotoCache.PhotoItem pi = PhotoCache.findItem(bm.bookId);
							photo.timestamp = pi.id;
							photo.path = pi.path;
							photo.rotation = AppUtils.getExifRotation(photo.path);

							if (pi.width == 0 || pi.height == 0) {
								pi.loadDimensions();
								pi.title = PageRenderer.readExifDate(pi.path);
							}

							photo.width = pi.width;
							photo.height = pi.height;
						} else {
							// An SNS photo uses the local path snsSharePaths[page] + label and the
							// entry's stored size. Its rotation is read from the entry's
							// description.
							EntryList.ListEntry ei = BookmarkStore.sessions.elementAt(page).entries.get(bm.bookId.intValue());
							photo.timestamp = ei.entryId;
							photo.path = new StringBuilder().append(StoragePaths.snsSharePaths[bm.page]).append(ei.label).toString();
							photo.rotation = AppUtils.getExifRotation(ei.description);
							photo.width = ei.width;
							photo.height = ei.height;
						}
						frameProduct.photos.add(photo);
					}
				}

				Intent i = new Intent(this, CanvasFrameMakeProductActivity.class);
				i.putExtra("CanvasFrame", frameProduct);
				i.putExtra("Url_List", qparams);
				i.putExtra("File_Path", singleUrls);
				startActivity(i);
				finish();
				overridePendingTransition(0, 0);
				return;
			}

			bm = BookmarkStore.bookmarks.get(bmIdx);
			page = bm.page;
			if (page != 0) {
				entry = BookmarkStore.sessions.elementAt(page).entries.elementAt(bm.bookId.intValue());
				final File targetFile = new File(new StringBuilder().append(StoragePaths.snsSharePaths[bm.page]).append(entry.label).toString());
				if (!FileUtils.exists(targetFile))
					ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(qparams, entry.description).append(StoragePaths.snsSharePaths[bm.page]), entry.label, singleUrls);
			}
			++bmIdx;
		}
	}

	/**
	 * Returns the position in items of the photo row showing selectedPhotoIds[photoPosition], or 0
	 * when no row does. Callers use the result to reach that row's headerIndex.
	 */
	public final int findGroupIndex(int photoPosition) {
		int v = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).type == 2 && selectedPhotoIds.get(photoPosition).intValue() == items.get(i).value.intValue()) {
				v = i;
				break;
			}
		}
		return v;
	}

	/**
	 * Sets a header's checked flag to true only when every photo under it has a bookmark with the
	 * same id and page equal to sourceType. The loop breaks at the first photo without one,
	 * leaving child below the size. An empty header counts as checked.
	 */
	public final void syncGroupChecked(int groupIndex) {
		ListItem<Integer> item = items.get(groupIndex);
		boolean v = false;
		int child;
		for (child = 0; child < item.childIndices.size(); child++) {
			int idx = items.get(item.childIndices.get(child)).value;
			PhotoCache.PhotoItem pi;
			EntryList.ListEntry ei;
			Long id = null;
			if (sourceType == 0) {
				pi = PhotoCache.items.elementAt(idx);
				id = pi.id;
			} else {
				ei = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(idx);
				id = ei.entryId;
			}
			int bmIndex = -1;
			for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
				// Linear search, so each header sync costs children × bookmarks comparisons.
				if (BookmarkStore.bookmarks.get(i).bookId.equals(id) && BookmarkStore.bookmarks.get(i).page == sourceType) {
					bmIndex = i;
					break;
				}
			}
			if (bmIndex < 0) {
				v = false;
				break;
			}

		}
		if (child == item.childIndices.size()) {
			v = true;
		}

		item.checked = v;
	}

	/**
	 * autoSelectActive switches autoSelectPhotos to its batch loop and lets AutoSelectTask accept
	 * photos below a slot's minimum, flagged, without asking. currentIndex is the position in
	 * selectedPhotoIds that the one-by-one mode is checking.
	 */
	public boolean autoSelectActive = false;
	public int currentIndex = 0;

	/**
	 * Picks photos automatically until the slots run out or itemLimit is reached. Batch mode loops
	 * over the list once. One-by-one mode checks the photo at startIndex and recurses to the next
	 * on success or skip. On a rejected photo it shows a PhotoWarningDialog whose dismissal
	 * continues the walk.
	 */
	public final void autoSelectPhotos(int startIndex) {
		currentIndex = startIndex;

		if (currentIndex < itemLimit && BookmarkStore.bookmarks.size() < requiredCount) {
			PhotoCache.PhotoItem pi;
			EntryList.ListEntry ei;

			if (autoSelectActive) {
				// Batch mode recomputes itemLimit from the current album or source, in the same
				// way the select-all button does.
				itemLimit = sourceType != 0 ? BookmarkStore.sessions.elementAt(sourceType).count : (galleryIndex < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(galleryIndex));
				for (int i = 0; i < itemLimit && BookmarkStore.bookmarks.size() < requiredCount; i++) {
					BookmarkStore.Bookmark bm = new BookmarkStore.Bookmark();

					int width;
					int height;
					final String photoFormat;
					long photoSize;
					if (sourceType == 0) {
						// For the gallery, i is a position in selectedPhotoIds. An SNS source
						// reads entries.get(i) directly, which matches because its
						// selectedPhotoIds are 0..n-1.
						pi = PhotoCache.items.elementAt(selectedPhotoIds.get(i).intValue());
						width = pi.width;
						height = pi.height;
						bm.page = 0;
						bm.bookId = pi.id;
						photoFormat = pi.extension;
						photoSize = pi.size;
						ei = null;
					} else {
						ei = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
						width = ei.width;
						height = ei.height;
						bm.page = sourceType;
						bm.bookId = ei.entryId;
						photoFormat = ei.imageUrl;
						// SNS photos get the size limit itself as their size, so they always pass
						// the size test.
						photoSize = 31457280;
						pi = null;
					}

					int freeSlot = 0;

					// First free slot in row 0; when every slot is taken, freeSlot stays 0.
					for (int slot = 0; slot < requiredCount; ++slot) {
						if (!selectionGrid.get(0).get(slot)) {
							freeSlot = slot;
							break;
						}
					}

					final int minWidth = sizeLimits.get(0).get(freeSlot).width;
					final int minHeight = sizeLimits.get(0).get(freeSlot).height;

					if (!BookmarkStore.contains(BookmarkStore.bookmarks, bm)) {
						// Swaps the sides when the photo and the slot share an orientation, so the
						// test below compares the photo's original width with minWidth. Example: a
						// 3000×2000 photo for a 1800×1200 slot becomes width 2000, height 3000,
						// and passes with 3000 ≥ 1800 and 2000 ≥ 1200. Swapping a square photo
						// changes nothing.
						if ((width <= height || minWidth >= minHeight) && (width >= height || minWidth <= minHeight)) {
							int temp = width;
							width = height;
							height = temp;
						}

						// A photo is accepted only if it meets the slot's minimum, has a jpg,
						// jpeg, png, heic or heif extension, has no side over 13000 and a size up
						// to 31457280. A rejected photo is passed over without a dialog.
						if (height >= minWidth && width >= minHeight && (photoFormat.toLowerCase().equals("jpg") || photoFormat.toLowerCase().equals("jpeg") || photoFormat.toLowerCase().equals("png") || photoFormat.toLowerCase().equals("heic") || photoFormat.toLowerCase().equals("heif"))
								&& height <= 13000 && width <= 13000 && photoSize <= 31457280) {
							bm.positionX = 0;
							bm.positionY = freeSlot;
							BookmarkStore.bookmarks.add(bm);
							selectionGrid.get(0).set(freeSlot, true);

							if (sourceType == 0)
								pi.selected = true;
							else
								Objects.requireNonNull(ei);
						}
					}

					// Re-syncs the header of the row showing photo i after every photo, accepted
					// or not.
					syncGroupChecked(items.get(findGroupIndex(i)).headerIndex);
				}
				refreshAdapter();
				updateSelectionInfo();
				refreshAdapter();
				if (previewExpanded) {
					renderPreview();
				} else {
					updateSelectionInfo();
				}
				autoSelectActive = false;
			} else {
				// One-by-one mode: measures the photo at currentIndex, reading its size from the
				// file if it is still unknown.
				String photoUrl = "";
				long photoSize = 0;
				int width = 0;
				int height = 0;

				BookmarkStore.Bookmark bm = new BookmarkStore.Bookmark();
				String photoFormat;

				if (sourceType == 0) {
					pi = PhotoCache.items.elementAt(selectedPhotoIds.get(currentIndex));
					bm.bookId = pi.id;
					bm.page = 0;

					if (pi.width == 0 || pi.height == 0) {
						pi.loadDimensions();
						pi.title = PageRenderer.readExifDate(pi.path);
					}

					width = pi.width;
					height = pi.height;
					photoFormat = pi.extension;
					photoUrl = pi.path;
					photoSize = pi.size;
					ei = null;
				} else {
					ei = BookmarkStore.sessions.elementAt(sourceType).entries.get(currentIndex);
					bm.bookId = ei.entryId;
					bm.page = sourceType;
					width = ei.width;
					height = ei.height;
					photoFormat = ei.imageUrl;
					photoUrl = new StringBuilder().append(StoragePaths.snsSharePaths[bm.page]).append(ei.label).toString();
					photoSize = 31457280;
					pi = null;
				}

				boolean found = false;
				int row = 0;
				int col = 0;

				// Scans all rows for the first free cell; when none is free, row and col stay 0.
				for (int r = 0; r < selectionGrid.size(); ++r) {
					for (int c = 0; c < selectionGrid.get(r).size(); ++c) {
						if (!selectionGrid.get(r).get(c)) {
							row = r;
							col = c;
							found = true;
							break;
						}
					}

					if (found) {
						break;
					}
				}

				final int minWidth = sizeLimits.get(row).get(col).width;
				final int minHeight = sizeLimits.get(row).get(col).height;
				final PhotoWarningDialog photoWarningDialog = new PhotoWarningDialog(this);
				photoWarningDialog.fromSns = bm.page != 0;
				if (!BookmarkStore.contains(BookmarkStore.bookmarks, bm)) {
					// Sides are normalised so that width is the shorter one. For example,
					// 3000×2000 becomes 2000×3000 and is then checked as 2000 ≥ minWidth and 3000
					// ≥ minHeight.
					if (width > height) {
						int temp = width;
						width = height;
						height = temp;
					}

					// Checks run in this order, and the first failure sets the warning type:
					// format (PNG), minimum size (LOW), a side over 13000 (HIGH), then size over
					// 31457280 (SIZE).
					if (!(photoFormat.toLowerCase().equals("jpg") || photoFormat.toLowerCase().equals("jpeg") || photoFormat.toLowerCase().equals("png") || photoFormat.toLowerCase().equals("heic") || photoFormat.toLowerCase().equals("heif"))) {
						photoWarningDialog.paths.add(photoUrl);
						photoWarningDialog.types.add("PNG");
					} else if (width >= minWidth && height >= minHeight) {
						if (!(width > 13000 || height > 13000)) {
							if (photoSize <= 31457280) {
								if (bm.page == 0)
									pi.selected = true;
								else {
									Objects.requireNonNull(ei);
								}

								// After adding, the walk continues at the next index, recursing
								// while photos and free slots remain; otherwise it refreshes the
								// grid and the preview or count.
								BookmarkStore.bookmarks.add(bm);
								syncGroupChecked(items.get(findGroupIndex(currentIndex)).headerIndex);

								++currentIndex;

								if (currentIndex < itemLimit && BookmarkStore.bookmarks.size() < requiredCount) {
									autoSelectPhotos(currentIndex);
								} else {
									autoSelectActive = false;
									refreshAdapter();
									if (previewExpanded) {
										renderPreview();
									} else {
										updateSelectionInfo();
									}
								}
								return;
							} else {
								photoWarningDialog.paths.add(photoUrl);
								photoWarningDialog.types.add("SIZE");
							}
						} else {
							photoWarningDialog.paths.add(photoUrl);
							photoWarningDialog.types.add("HIGH");
						}
					} else {
						photoWarningDialog.paths.add(photoUrl);
						photoWarningDialog.types.add("LOW");
					}
				} else {
					// A photo that is already picked is skipped; its header is synced and the walk
					// moves on.
					++currentIndex;
					if (currentIndex < itemLimit && BookmarkStore.bookmarks.size() < requiredCount) {
						syncGroupChecked(items.get(findGroupIndex(currentIndex - 1)).headerIndex);
						autoSelectPhotos(currentIndex);
					} else {
						autoSelectActive = false;
						refreshAdapter();
						if (previewExpanded) {
							renderPreview();
						} else {
							updateSelectionInfo();
						}
						return;
					}
				}

				// A rejected photo pauses the walk until the warning is dismissed. Cancel ends it.
				// Otherwise the photo is skipped, and autoContinue sets autoSelectActive, so the
				// next call runs the batch loop.
				if (photoWarningDialog.paths.size() > 0) {
					photoWarningDialog.show();
					photoWarningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialoginterface) {
							PhotoWarningDialog warningDialog = (PhotoWarningDialog) dialoginterface;
							if (warningDialog.cancelled) return;

							syncGroupChecked(items.get(findGroupIndex(currentIndex)).headerIndex);

							++currentIndex;
							autoSelectActive = warningDialog.autoContinue;

							if (currentIndex < itemLimit && BookmarkStore.bookmarks.size() < requiredCount) {
								autoSelectPhotos(currentIndex);
							} else {
								autoSelectActive = false;
								refreshAdapter();
								if (previewExpanded) {
									renderPreview();
								} else {
									updateSelectionInfo();
								}
							}
						}
					});
				}
			}
		} else {
			// Nothing is left to pick, so only the grid and the preview or count are refreshed.
			refreshAdapter();
			if (previewExpanded) {
				renderPreview();
			} else {
				updateSelectionInfo();
			}
		}
	}

	/**
	 * Picks the photos of pendingGroup in the background after a header tap. Each run processes
	 * children from where pendingCount points. It stops at a photo below the slot's minimum and
	 * hands it to a PhotoCheckDialog; the dialog's dismissal starts a new task for the rest.
	 */
	public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
		public PhotoCheckDialog dialog;

		/**
		 * The argument is not used.
		 */
		public AutoSelectTask(TaskArgs args) {
		}

		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			dialog = new PhotoCheckDialog(CanvasFrameSelectImageActivity.this);
			dialog.local = false;
			dialog.cacheEntry = null;

			// On confirm, the stored photo goes into the first free slot, marked selected and
			// flagged. The dialog's checkbox sets autoSelectActive for the remaining photos.
			// Either way, pendingCount moves past the photo and a new task continues.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialoginterface) {
					PhotoCheckDialog checkDialog = (PhotoCheckDialog) dialoginterface;
					if (checkDialog.confirmed) {
						boolean found = false;
						int firstRow = 0;
						int firstAvailable = 0;

						for (int row = 0; row < selectionGrid.size(); row++) {
							for (int col = 0; col < selectionGrid.get(row).size(); col++) {
								if (!selectionGrid.get(row).get(col)) {
									found = true;
									firstRow = row;
									firstAvailable = col;
									break;
								}
							}
							if (found) break;
						}

						PhotoCache.PhotoItem curItem = checkDialog.cacheEntry;
						curItem.selected = true;
						BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
						bookmark.page = sourceType;
						bookmark.bookId = curItem.id;
						bookmark.flagged = true;
						bookmark.positionX = firstRow;
						bookmark.positionY = firstAvailable;

						BookmarkStore.bookmarks.add(bookmark);
						selectionGrid.get(firstRow).set(firstAvailable, true);

						if (checkDialog.checked)
							autoSelectActive = true;
						else
							autoSelectActive = false;
					}
					// pendingCount drops here, not in doInBackground, for the photo that was
					// handed to the dialog.
					--pendingCount;
					new AutoSelectTask(null).execute(new Void[0]);
				}
			});
		}

		@Override
		public void onPostExecute(Void v) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			if (dialog.cacheEntry != null) {
				dialog.show();
			}
			if (pendingCount == 0 || BookmarkStore.bookmarks.size() == requiredCount) {
				autoSelectActive = false;
				syncGroupChecked(items.get(pendingGroup.childIndices.get(0).intValue()).headerIndex);
				refreshAdapter();
				updateSelectionInfo();
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			int idx;
			// Nothing runs once every slot is taken.
			if (BookmarkStore.bookmarks.size() != requiredCount) {
				while (pendingCount > 0) {
					// Children are taken in order: with 5 children and pendingCount 3, the child
					// at childIndices[2] is next. The row's value is then the photo's position in
					// PhotoCache.items or in the session's entries.
					idx = pendingGroup.childIndices.get(pendingGroup.childIndices.size() - pendingCount).intValue();
					idx = adapter.getData().get(idx).value;

					BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
					bookmark.page = sourceType;
					PhotoCache.PhotoItem pi = null;
					EntryList.ListEntry ei = null;
					if (sourceType == 0) {
						pi = PhotoCache.items.elementAt(idx);
						bookmark.bookId = pi.id;
					} else {
						ei = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(idx);
						bookmark.bookId = ei.entryId;
					}
					// Photos that are already picked only decrease pendingCount.
					if (BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark) < 0) {
						if (pi.width == 0 || pi.height == 0) {
							pi.loadDimensions();
							pi.title = PageRenderer.readExifDate(pi.path);
						}
						int photoWidth = pi.width;
						int photoHeight = pi.height;
						int photoRotation = AppUtils.getExifRotation(pi.path);
						// A photo with EXIF rotation 90 or 270 that is wider than tall is measured
						// with its sides swapped; for example, 4000×3000 becomes 3000×4000.
						if (90 == photoRotation || 270 == photoRotation) {
							if (pi.width > pi.height) {
								photoWidth = pi.height;
								photoHeight = pi.width;
							}
						}

						String photoUrl;
						String photoFormat;
						long photoSize;
						if (bookmark.page == 0) {
							photoUrl = pi.path;
							photoFormat = pi.extension;
							photoSize = pi.size;
						} else {
							// For SNS photos the entry's own size is used, and an ImageCopyTask
							// downloads the image from the entry's tag into the share folder.
							photoWidth = ei.width;
							photoHeight = ei.height;
							photoUrl = ei.description;
							photoFormat = ei.imageUrl;
							photoSize = 31457280;
							String snsShareDirPath = StoragePaths.snsSharePaths[bookmark.page] + ei.label;
							String newFileName = PathUtil.join(snsShareDirPath, "_.jpg");
							new ImageCopyTask(ei.tag, newFileName).execute(new Void[0]);
						}
						// A negative side marks the format as unknown, so the photo fails the
						// format test.
						if (photoWidth < 0 || photoHeight < 0) {
							photoFormat = "UNKNOWN";
						}
						boolean found = false;
						int bmx = 0;
						int bmy = 0;
						// First free cell in selectionGrid, scanning row by row; 0,0 when none is
						// free.
						for (int x = 0; x < selectionGrid.size(); x++) {
							for (int y = 0; y < selectionGrid.get(x).size(); y++) {
								if (!selectionGrid.get(x).get(y)) {
									found = true;
									bmy = y;
									bmx = x;
									break;
								}
							}
							if (found) break;
						}
						int minWidth = sizeLimits.get(bmx).get(bmy).width;
						int minHeight = sizeLimits.get(bmx).get(bmy).height;
						// Automatic mode accepts any photo that passes the format check and the
						// 13000 and 31457280 limits, flagging it when it is below the slot's
						// minimum. Other photos are passed over.
						if (autoSelectActive) {
							if ((photoFormat.toLowerCase().equals("jpg") || photoFormat.toLowerCase().equals("jpeg") || photoFormat.toLowerCase().equals("png") || photoFormat.toLowerCase().equals("heic") || photoFormat.toLowerCase().equals("heif")) && (photoWidth <= 13000 && photoHeight <= 13000 && photoSize <= 31457280)) {
								if (bookmark.page == 0) {
									pi.selected = true;
								} else {
									Objects.requireNonNull(ei);
								}
								if (photoWidth < minWidth || photoHeight < minHeight) {
									bookmark.flagged = true;
								}
								bookmark.positionX = bmx;
								bookmark.positionY = bmy;
								BookmarkStore.bookmarks.add(bookmark);
								selectionGrid.get(bmx).set(bmy, true);

								--pendingCount;
								if (BookmarkStore.bookmarks.size() == requiredCount) {
									break;
								}
							} else {
								--pendingCount;
							}
						} else {
							// Without automatic mode, a valid photo that meets the slot's minimum
							// is added and the loop continues. One that does not meet it stops the
							// loop and goes to the dialog as LOW, with pendingCount still pointing
							// at it.
							if ((photoFormat.toLowerCase().equals("jpg") || photoFormat.toLowerCase().equals("jpeg") || photoFormat.toLowerCase().equals("png") || photoFormat.toLowerCase().equals("heic") || photoFormat.toLowerCase().equals("heif")) && (photoWidth <= 13000 && photoHeight <= 13000 && photoSize <= 31457280)) {
								if (photoWidth >= minWidth && photoHeight >= minHeight) {
									if (bookmark.page == 0) {
										pi.selected = true;
									} else {
										Objects.requireNonNull(ei);
									}
									if (photoWidth < minWidth || photoHeight < minHeight) {
										bookmark.flagged = true;
									}
									bookmark.positionX = bmx;
									bookmark.positionY = bmy;
									BookmarkStore.bookmarks.add(bookmark);
									selectionGrid.get(bmx).set(bmy, true);

									--pendingCount;
									if (BookmarkStore.bookmarks.size() == requiredCount) {
										break;
									} else {
										continue;
									}
								} else {
									dialog.cacheEntry = pi;
									dialog.photoWidth = photoWidth;
									dialog.photoHeight = photoHeight;
									dialog.photoPaths.add(photoUrl);
									dialog.photoTypes.add("LOW");
									break;
								}
							} else {
								--pendingCount;
							}
						}
					} else {
						--pendingCount;
					}
				}
			}
			return null;
		}
	}

	/**
	 * pendingGroup is the header row that onGroupClick is filling, and pendingCount is the number
	 * of its children still to process. AutoSelectTask counts it down to 0.
	 */
	public int pendingCount = 0;
	public ListItem<Integer> pendingGroup;

	/**
	 * Downloads an SNS image from cachePath to targetPath unless targetPath already exists. While
	 * it runs it shows the animated copying overlay and blocks photo taps. On completion it
	 * redraws the preview for multi-slot frames.
	 */
	public class ImageCopyTask extends AsyncTask<Void, Void, Void> {
		public String cachePath;
		public String targetPath;

		public ImageCopyTask(String cachePath, String targetPath) {
			this.cachePath = cachePath;
			this.targetPath = targetPath;
		}

		@Override
		public void onPreExecute() {
			// The overlay is optional in the layout, so it is checked for null before use.
			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			spinnerHandler.sendEmptyMessage(0);
			clickEnabled = false;
		}

		@Override
		public void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			spinnerHandler.removeMessages(0);
			if (requiredCount > 1)
				renderPreview();
			clickEnabled = true;
		}

		@Override
		public Void doInBackground(Void... params) {
			if (!new File(targetPath).exists()) {
				AppUtils.downloadToFile(cachePath, targetPath);
			}
			return null;
		}
	}

	/**
	 * Redraws the frame preview from the current bookmarks. Slot i gets the first bookmark with
	 * positionY i, converted to a PhotoInfo whose hidden flag copies the bookmark's flagged flag;
	 * empty slots add null. The list, the template and a temporary file name built from size code
	 * and design id go to PageRenderer.renderCanvasPreview.
	 */
	public final void renderPreview() {
		final ArrayList previewPhotos = LayoutHelpers.newList();
		final ArrayList placedItems = LayoutHelpers.newList();

		for (int i = 0; i < requiredCount; ++i) {
			boolean found = false;
			for (int j = 0; j < BookmarkStore.bookmarks.size(); ++j) {
				final BookmarkStore.Bookmark item = BookmarkStore.bookmarks.get(j);
				if (item.positionY == i) {
					placedItems.add(item);
					found = true;
					break;
				}
			}

			if (!found)
				placedItems.add(null);
		}

		for (int i = 0; i < placedItems.size(); ++i) {
			if (placedItems.get(i) == null) {
				previewPhotos.add(null);
			} else {
				BookmarkStore.Bookmark bookmark = (BookmarkStore.Bookmark) placedItems.get(i);
				EntryList.ListEntry ei = null;
				PhotoCache.PhotoItem pi = null;
				PhotoInfo photo = new PhotoInfo();
				photo.hidden = bookmark.flagged;
				// Gallery photos take their path and id from PhotoCache and let PhotoInfo read
				// rotation and size. checked is false for them and true for SNS photos.
				if (bookmark.page == 0) {
					pi = PhotoCache.findItem(bookmark.bookId);
					if (pi.path != null) {
						photo.path = pi.path;
					}
					photo.timestamp = pi.id;
					photo.checked = false;
					photo.updateRotationAndSize();
				} else {
					// An SNS bookmark whose index is past the session's entries is skipped without
					// adding null, so previewPhotos then holds fewer entries than requiredCount.
					if (BookmarkStore.sessions.elementAt(bookmark.page).entries.size() <= bookmark.bookId.intValue())
						continue;
					ei = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
					final String photoPath = StoragePaths.snsSharePaths[bookmark.page] + ei.label;
					if (photoPath != null) {
						photo.path = photoPath;
					}
					photo.timestamp = ei.entryId;
					photo.checked = true;
				}
				previewPhotos.add(photo);
			}
		}

		String tempPreviewPath = CartAndText.append(new StringBuilder().append(frameProduct.detail.sizeCode).append("_edit_"), frameProduct.detail.designId, ".png");
		final Bitmap previewBitmap = PageRenderer.renderCanvasPreview(frameTemplate, previewPhotos, tempPreviewPath, true);
		// The bitmap is shown only when rendering returned a live one; the 35 dp padding is
		// applied either way.
		if (previewBitmap != null && !previewBitmap.isRecycled()) {
			imgView.setImageBitmap(previewBitmap);
		}
		imgView.setAdjustViewBounds(true);
		final int margin = AppUtils.dipToPx(this, 35);
		imgView.setPadding(margin, 0, margin, 0);
	}

	/**
	 * Steps the copying animation through 12 frames every 100 ms until ImageCopyTask removes its
	 * messages or the image view is missing. frameIndex is raised before use, so the first message
	 * shows copying_02. After copying_12 it wraps to 0 and copying_01.
	 */
	public Handler spinnerHandler = new Handler() {
		public int frameIndex = 0;

		@Override
		public void handleMessage(Message msg) {
			if (findViewById(R.id.imgApplying) == null) return;

			++frameIndex;
			if (frameIndex == 12) frameIndex = 0;

			switch (frameIndex) {
				case 0:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01);
					break;
				case 1:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02);
					break;
				case 2:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03);
					break;
				case 3:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04);
					break;
				case 4:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05);
					break;
				case 5:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06);
					break;
				case 6:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07);
					break;
				case 7:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08);
					break;
				case 8:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09);
					break;
				case 9:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10);
					break;
				case 10:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11);
					break;
				case 11:
					((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12);
					break;
			}

			spinnerHandler.sendEmptyMessageDelayed(0, 100);
		}
	};

	/**
	 * Creates the grid adapter, layout manager, tap handling and divider on the first call, and
	 * only notifies the adapter afterwards. Multi-slot frames redraw the preview on every call,
	 * and a scroll listener for Instagram paging is added to the list.
	 */
	public final void refreshAdapter() {
		if (adapter == null) {
			adapter = new BaseHeaderAdapter<ListItem<Integer>>(items) {
				@Override
				public void convert(BaseViewHolder holder, ListItem<Integer> item) {
					ListItem<Integer> data = item;

					// Header cells show the group's check state, or no check icon for a
					// single-slot frame.
					switch (holder.getItemViewType()) {
						case 1:
							if (requiredCount == 1) {
								holder.getView(R.id.imgAll).setVisibility(View.GONE);
							} else {
								holder.setImageResource(R.id.imgAll, data.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
							}
							holder.setText(R.id.txt_header, data.title);
							break;

						case 2:
							// For the gallery, value indexes PhotoCache.items, the image URL is a
							// file URL and checked comes from the photo. For SNS, the entry's tag
							// is the image URL and checked is null, so SNS cells are never hidden.
							int orientation = data.value;
							final Boolean checked;
							String imageUrl = "";
							Long id = null;
							if (sourceType == 0) {
								final PhotoCache.PhotoItem pi = PhotoCache.items.elementAt(orientation);
								imageUrl = new StringBuilder().append("file://").append(pi.path).toString();
								id = pi.id;
								checked = pi.checked;
							} else {
								final EntryList.ListEntry ei = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(orientation);
								imageUrl = ei.tag;
								id = Long.valueOf(ei.entryId);
								checked = null;
							}
							// A cell is marked as picked when a bookmark has the same id and the
							// current source as its page.
							boolean isFound = false;
							int bmIdx;
							for (bmIdx = 0; bmIdx < BookmarkStore.bookmarks.size(); bmIdx++) {
								if (BookmarkStore.bookmarks.get(bmIdx).bookId.equals(id) && BookmarkStore.bookmarks.get(bmIdx).page == sourceType) {
									isFound = true;
									break;
								}
							}
							if (isFound) {
								holder.setVisible(R.id.iv_close, true);
								holder.setVisible(R.id.iv_fill, true);
							} else {
								holder.setVisible(R.id.iv_fill, false);
							}
							// Cells whose photo is unchecked are collapsed to zero size. Recycled
							// cells get full width back below when they are shown.
							if (checked != null && !checked) {
								if (holder.itemView.getVisibility() == View.VISIBLE) {
									holder.itemView.setVisibility(View.GONE);
									holder.itemView.setLayoutParams(layoutParams0);
								}
								break;
							}

							holder.itemView.setVisibility(View.VISIBLE);
							holder.itemView.setLayoutParams(layoutParams1);

							imageLoader.displayImage(imageUrl, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
							break;

						default:
							break;
					}
				}

				@Override
				public void setup() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}
			};
			// Three-column vertical grid. The second argument is the span count.
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));


			// A tap on a header toggles its group through onGroupClick, and a tap on a photo
			// toggles its own pick. A long press opens the zoom viewer.
			com.chad.library.adapter.base.listener.OnItemClickListener itemClickListener = new com.chad.library.adapter.base.listener.OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, final int position) {
					super.onItemClick(baseQuickAdapter, view, position);
					final int index2;

					switch (adapter.getItemViewType(position)) {
						case 1:
							if (requiredCount != 1) {
								onGroupClick(CanvasFrameSelectImageActivity.this, position);
							}
							break;

						case 2:
							// Taps are ignored while an ImageCopyTask is running.
							if (!clickEnabled) {
								break;
							}

							index2 = adapter.getData().get(position).value;

							final BookmarkStore.Bookmark bm = new BookmarkStore.Bookmark();
							final PhotoCache.PhotoItem pi;
							final EntryList.ListEntry ei;

							bm.page = sourceType;
							if (sourceType == 0) {
								pi = PhotoCache.items.elementAt(index2);
								bm.bookId = pi.id;
								ei = null;
							} else {
								ei = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(index2);
								bm.bookId = ei.entryId;
								pi = null;
							}

							int bmIndex = BookmarkStore.indexOf(BookmarkStore.bookmarks, bm);
							if (bmIndex < 0) {
								// Once every slot is filled, a new photo is refused with a
								// message.
								if (BookmarkStore.bookmarks.size() == requiredCount) {
									showMessage(new StringBuilder().append(requiredCount).append("장의 사진을 선택해 주십시오.").toString());
									break;
								}

								int photoWidth = 0;
								int photoHeight = 0;
								// Gallery sizes are loaded on demand and swapped for EXIF rotation
								// 90 or 270 when the photo is wider than tall, as in
								// AutoSelectTask.
								if (pi != null) {
									if (pi.width == 0 || pi.height == 0) {
										pi.loadDimensions();
										pi.title = PageRenderer.readExifDate(pi.path);
									}
									photoWidth = pi.width;
									photoHeight = pi.height;
									final int exifOrientation = AppUtils.getExifRotation(pi.path);
									if (90 == exifOrientation || 270 == exifOrientation) {
										if (pi.width > pi.height) {
											photoWidth = pi.height;
											photoHeight = pi.width;
										}
									}
								}

								final long photoSize;
								final String photoUrl;
								String photoFormat;
								if (bm.page == 0) {
									photoUrl = pi.path;
									photoSize = pi.size;
									photoFormat = pi.extension;
								} else {
									photoWidth = ei.width;
									photoHeight = ei.height;
									photoUrl = ei.description;
									photoFormat = ei.imageUrl;
									photoSize = 31457280;

									// Starts downloading the SNS image into the share folder as
									// soon as it is tapped, before the checks below.
									String fileName = new StringBuilder().append(StoragePaths.snsSharePaths[bm.page]).append(ei.label).toString();
									new ImageCopyTask(ei.tag, PathUtil.join(fileName, "_.jpg")).execute(new Void[0]);
								}

								// A negative side forces the format test below to fail.
								if (photoWidth < 0 || photoHeight < 0) {
									photoFormat = "UNKNOWN";
								}
								// Finds the first free cell: curX counts rows and curY counts the
								// used cells before it in that row. A row [true, true, false]
								// gives curY 2. With no free cell, both fall back to 0.
								int nextAvailable = 0;
								int curX = 0;
								int curY = 0;
								final Iterator<ArrayList<Boolean>> gridIter = selectionGrid.iterator();

								ir:
								while (gridIter.hasNext()) {
									ArrayList<Boolean> row = gridIter.next();

									final Iterator<Boolean> rowIter = row.iterator();
									while (rowIter.hasNext()) {
										boolean slotUsed = rowIter.next();
										if (!slotUsed) {
											nextAvailable = 1;
											break ir;
										}
										++curY;
									}

									++curX;
									curY = 0;
								}
								if (nextAvailable == 0) {
									curX = 0;
									curY = 0;
								}

								final int bmPositionX = curX;
								final int bmPositionY = curY;
								final int minWidth = sizeLimits.get(curX).get(curY).width;
								final int minHeight = sizeLimits.get(curX).get(curY).height;

								// The dialog shows the slot's recommended size and the photo's
								// size, and confirming it adds the photo anyway, flagged. local is
								// true for SNS photos.
								PhotoCheckDialog photocheckdialog = new PhotoCheckDialog(CanvasFrameSelectImageActivity.this);
								photocheckdialog.okVisible = true;
								if (bm.page == 0) {
									photocheckdialog.local = false;
								} else {
									photocheckdialog.local = true;
								}
								photocheckdialog.recommendWidth = minWidth;
								photocheckdialog.recommendHeight = minHeight;
								photocheckdialog.photoWidth = photoWidth;
								photocheckdialog.photoHeight = photoHeight;

								photocheckdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (((PhotoCheckDialog) dialog).confirmed) {
											if (bm.page == 0) {
												pi.selected = true;
											} else {
												Objects.requireNonNull(ei);
											}

											bm.positionX = bmPositionX;
											bm.positionY = bmPositionY;
											bm.flagged = true;
											BookmarkStore.bookmarks.add(bm);
											selectionGrid.get(bmPositionX).set(bmPositionY, true);

											if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
												goToMakeProduct();
											} else {
												syncGroupChecked(items.get(position).headerIndex);

												refreshAdapter();
												if (!previewExpanded)
													updateSelectionInfo();
											}
										}
									}
								});

								// The first failing check selects the warning: format (PNG), a
								// side over 13000 (HIGH), size over 31457280 (SIZE), then below
								// the slot's minimum (LOW). Each one hides the dialog's checkbox.
								if (!(photoFormat.toLowerCase().equals("jpg") || photoFormat.toLowerCase().equals("jpeg") || photoFormat.toLowerCase().equals("png") || photoFormat.toLowerCase().equals("heic") || photoFormat.toLowerCase().equals("heif"))) {
									photocheckdialog.photoPaths.add(photoUrl);
									photocheckdialog.photoTypes.add("PNG");
									photocheckdialog.hideCheckBox = true;
									photocheckdialog.show();
								} else if (photoWidth > 13000 || photoHeight > 13000) {
									photocheckdialog.photoPaths.add(photoUrl);
									photocheckdialog.photoTypes.add("HIGH");
									photocheckdialog.hideCheckBox = true;
									photocheckdialog.show();
								} else if (photoSize > 31457280) {
									photocheckdialog.photoPaths.add(photoUrl);
									photocheckdialog.photoTypes.add("SIZE");
									photocheckdialog.hideCheckBox = true;
									photocheckdialog.show();
								} else if (photoWidth < minWidth || photoHeight < minHeight) {
									photocheckdialog.photoPaths.add(photoUrl);
									photocheckdialog.photoTypes.add("LOW");
									photocheckdialog.hideCheckBox = true;
									photocheckdialog.show();
								} else {
									// A photo that passes every check is added unflagged, without
									// a dialog.
									if (bm.page == 0) {
										pi.selected = true;
									} else {
										Objects.requireNonNull(ei);
									}

									bm.positionX = bmPositionX;
									bm.positionY = bmPositionY;
									bm.flagged = false;
									BookmarkStore.bookmarks.add(bm);
									selectionGrid.get(bmPositionX).set(bmPositionY, true);

									// A single-slot frame moves on to the next screen as soon as
									// its one photo is picked. Otherwise the header is re-synced
									// and the grid refreshed.
									if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
										goToMakeProduct();
									} else {
										syncGroupChecked(items.get(position).headerIndex);
										refreshAdapter();
										if (!previewExpanded) {
											updateSelectionInfo();
										}
									}
								}
							} else {
								// Tapping a photo that is already picked removes its bookmark and
								// frees its slot.
								final BookmarkStore.Bookmark bmItem = BookmarkStore.bookmarks.get(bmIndex);
								if (bmItem.page == 0) {
									pi.selected = false;
								} else {
									Objects.requireNonNull(ei);
								}

								BookmarkStore.remove(BookmarkStore.bookmarks, bmItem);
								selectionGrid.get(bmItem.positionX).set(bmItem.positionY, false);

								if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
									goToMakeProduct();
								} else {
									syncGroupChecked(items.get(position).headerIndex);
									refreshAdapter();
									if (!previewExpanded) {
										updateSelectionInfo();
									}
								}
							}
							break;

						default:
							break;
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {

				}

				@Override
				public void onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
					super.onItemLongClick(baseQuickAdapter, view, position);
					final int index;
					switch (adapter.getItemViewType(position)) {
						case 1:
							break;

						case 2:
							// A long press right after a drag is consumed without opening the
							// viewer.
							if (ignoreNextClick) {
								ignoreNextClick = false;
								break;
							}

							index = adapter.getData().get(position).value;
							if (sourceType == 0) {
								PhotoCache.PhotoItem pi = PhotoCache.items.elementAt(index);
								long id = pi.id;
								if (pi.width == 0 || pi.height == 0) {
									pi.loadDimensions();
									pi.title = PageRenderer.readExifDate(pi.path);
								}
							}

							// The viewer gets the current list, the slot grid and the minimum
							// sizes. It returns an updated SelectStatus, which onActivityResult
							// handles under zoomRequest.
							final Intent i = new Intent(CanvasFrameSelectImageActivity.this, ImageZoomViewerActivity.class);
							i.putExtra("FromSNS", sourceType);
							i.putExtra("IMG_COUNT", requiredCount);
							i.putExtra("ImageList", selectedPhotoIds);
							i.putExtra("SelectStatus", selectionGrid);
							i.putExtra("MinWidHet", sizeLimits);
							i.putExtra("Sel", index);
							startActivityForResult(i, zoomRequest);
							break;
					}
				}
			};
			recyclerView.addOnItemTouchListener(itemClickListener);

			// When a drag ends on a multi-slot frame, the target row is treated as a header tap
			// and the next long press is suppressed.
			ItemDragListener dl = new ItemDragListener() {
				@Override
				public void onDragStarted(View v, int from, int to) {
				}

				@Override
				public void onDragEnded(View v, int from, int to) {
					if (requiredCount != 1) {
						ignoreNextClick = true;
						onGroupClick(CanvasFrameSelectImageActivity.this, to);
					}
				}
			};
			DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(1);
			dividerBuilder.drawableRes = R.drawable.divider;
			dividerBuilder.showLast = false;
			dividerBuilder.listener = dl;
			recyclerView.addItemDecoration(dividerBuilder.build());
			recyclerView.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();

		if (requiredCount > 1)
			renderPreview();
		// For Instagram with more than 23 photos loaded, reaching the bottom raises the fetch cap
		// to 100 above the current count and starts another fetch unless one is running. The
		// session value is read from shared preferences each time.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView1, int newState) {
				if (!recyclerView1.canScrollVertically(1) && sourceType == sourceInstagram && selectedPhotoIds.size() > 23) {

					SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
					instaSession = pref.getString("account_instagram_session", "");
					instaMaxCount = selectedPhotoIds.size() + 100;

					if (!instaLoading.booleanValue()) {
						new InstagramMediaTask().execute(new URL[0]);
					}
				}
			}
		});
	}

	/**
	 * Toggles a whole date group. A checked header removes the picks of all its photos, which must
	 * be the rows right after it: a header at position 4 with 3 children covers rows 5 to 7. An
	 * unchecked header starts AutoSelectTask for its photos when slots remain, or shows a message
	 * when they are full.
	 */
	public static void onGroupClick(final CanvasFrameSelectImageActivity act, final int position) {
		ListItem<Integer> group = act.adapter.getData().get(position);
		// Headers with no photos do nothing.
		if (group.childIndices.size() == 0)
			return;
		if (group.checked) {
			group.checked = false;

			for (int child = 1; child <= group.childIndices.size(); ++child) {
				ListItem<Integer> item = act.adapter.getData().get(position + child);
				PhotoCache.PhotoItem pi = null;
				EntryList.ListEntry ei = null;
				final int orientation = item.value.intValue();

				Long id = null;
				if (act.sourceType == 0) {
					pi = PhotoCache.items.elementAt(orientation);
					id = pi.id;
				} else {
					ei = BookmarkStore.sessions.elementAt(act.sourceType).entries.elementAt(orientation);
					id = ei.entryId;
				}
				int bmIndex = -1;
				for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
					if (BookmarkStore.bookmarks.get(i).bookId.equals(id) && BookmarkStore.bookmarks.get(i).page == act.sourceType) {
						bmIndex = i;
						break;
					}
				}

				if (bmIndex < 0) {
					continue;
				}

				BookmarkStore.Bookmark bm = BookmarkStore.bookmarks.get(bmIndex);

				if (bm.page == 0) {
					pi.selected = false;
				} else {
					EntryList.ListEntry ei2 = ei;
					Objects.requireNonNull(ei2);
				}

				BookmarkStore.remove(BookmarkStore.bookmarks, bm);
				act.selectionGrid.get(bm.positionX).set(bm.positionY, false);
				// Each removal refreshes the grid and the preview or count at once.
				act.refreshAdapter();
				if (act.previewExpanded) {
					act.renderPreview();
				} else {
					act.updateSelectionInfo();
				}
			}

			act.refreshAdapter();
		} else if (BookmarkStore.bookmarks.size() == act.requiredCount) {
			act.showMessage(String.valueOf(act.requiredCount) + "장의 사진을 선택해 주십시오.");
			return;
		} else if (BookmarkStore.bookmarks.size() < act.requiredCount && group.childIndices.size() != 0) {
			act.pendingGroup = group;
			act.pendingCount = group.childIndices.size();
			act.autoSelectActive = false;
			act.new AutoSelectTask(null).execute(new Void[0]);
		}
	}

	/**
	 * instaSession is the value passed to GraphApiClient, and instaMaxCount caps how many images a
	 * fetch collects, starting at 96. instaLoading keeps a second fetch from starting while one
	 * runs.
	 */
	public String instaSession = "";
	public int instaMaxCount = 96;
	public Boolean instaLoading = false;

	/**
	 * Fetches the user's Instagram images through the Graph API in the background and measures
	 * each one. On success it rebuilds session 4's entries and the grid. Results build up in the
	 * insta lists across runs, so later runs skip media already collected.
	 */
	public class InstagramMediaTask extends AsyncTask<URL, Integer, Long> {
		public boolean completed = true;
		public LoadingDialog dialog = null;

		@Override
		public void onPreExecute() {
			instaLoading = true;
			try {
				dialog = new LoadingDialog(CanvasFrameSelectImageActivity.this);
				dialog.show();
			} catch (Exception err) {
			}
		}

		@Override
		public Long doInBackground(URL... urlList) {
			try {
				List<RequestParam> apiParams1 = new ArrayList<RequestParam>();
				String result1 = "";
				GraphApiClient graphClient = new GraphApiClient(instaSession);
				JSONObject oneAccount;
				int mediaCount;

				// The /me call gives media_count, one of the stop conditions; an empty reply
				// counts as 0.
				apiParams1.add(new RequestParam("fields", "account_type,id,media_count,username"));
				result1 = graphClient.request("GET", "/me", apiParams1);
				if (!result1.equals("")) {
					oneAccount = (JSONObject) new JSONTokener(result1).nextValue();
					if (oneAccount.has("id")) {
						oneAccount.getString("id");
					}
					if (oneAccount.has("media_count"))
						mediaCount = oneAccount.getInt("media_count");
					else
						mediaCount = 0;
				} else
					mediaCount = 0;

				// Asks for up to 100 media items per page, with carousel children inline.
				apiParams1.clear();
				apiParams1.add(new RequestParam("limit", String.valueOf(100)));
				apiParams1.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
				graphClient = new GraphApiClient(instaSession);
				result1 = graphClient.request("GET", "/me/media", apiParams1);

				result1 = result1.replace("\n", "").replace("\r", "");
				JSONArray data;
				int dataCount = 0;
				boolean hasMore = false;

				// Each pass parses the current page, fetches the next page's text before
				// processing this one, then collects images from the parsed data.
				while (true) {
					if (!result1.equals("")) {
						result1 = result1.replace("\n", "").replace("\r", "");
						JSONObject mediaInfo = null, paging = null, aMedia;

						data = null;
						dataCount = 0;
						String nextUrl = "";

						try {
							mediaInfo = (JSONObject) new JSONTokener(result1).nextValue();
						} catch (Exception ex) {
						}

						if (mediaInfo != null)
							paging = mediaInfo.getJSONObject("paging");

						// The next page is loaded with AppUtils.getEucKrPage. Without a next link,
						// hasMore is false and the loop ends after this page.
						if (paging != null && paging.has("next")) {
							hasMore = true;
							nextUrl = paging.getString("next");
							result1 = AppUtils.getEucKrPage(CanvasFrameSelectImageActivity.this, nextUrl);
						} else
							hasMore = false;

						if (mediaInfo != null) {
							data = mediaInfo.getJSONArray("data");
							dataCount = data.length();
						}

						// Items are added only while fewer than instaMaxCount URLs are held.
						if (instaMediaUrls.size() < instaMaxCount && data != null) {
							for (int i = 0; i < dataCount; i++) {
								if (instaMediaUrls.size() >= instaMaxCount)
									break;

								String mediaId = data.getJSONObject(i).getString("id");
								// Skips an id already collected by an earlier fetch and stops at a
								// URL already collected.
								if (instaMediaIds.contains(mediaId))
									continue;

								aMedia = data.getJSONObject(i);
								if (aMedia.getString("media_type").equals("IMAGE")) {
									String mediaUrl = aMedia.getString("media_url");
									if (instaMediaUrls.contains(mediaUrl))
										break;
									instaMediaUrls.add(mediaUrl);
									// Each image is downloaded and decoded in full just to read
									// its width and height.
									Bitmap bm = BitmapFactory.decodeStream(new URL(mediaUrl).openConnection().getInputStream());
									int width = bm.getWidth();
									instaWidths.add(Integer.valueOf(width));
									int height = bm.getHeight();
									instaHeights.add(Integer.valueOf(height));
									instaThumbUrls.add(mediaUrl);

									// Timestamps in the yyyy-MM-dd'T'HH:mm:ssZ pattern are turned
									// into the dotted yyyy.MM.dd form.
									String timestamp = aMedia.getString("timestamp");
									SimpleDateFormat visualDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
									Date dd = visualDateFormat.parse(timestamp);
									visualDateFormat = new SimpleDateFormat("yyyy.MM.dd");
									timestamp = visualDateFormat.format(dd);
									instaDates.add(timestamp);
									instaMediaIds.add(aMedia.getString("id"));
								} else if (aMedia.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String timestamp = aMedia.getString("timestamp");
									SimpleDateFormat visualDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
									Date dd = visualDateFormat.parse(timestamp);
									visualDateFormat = new SimpleDateFormat("yyyy.MM.dd");
									timestamp = visualDateFormat.format(dd);

									String childId = aMedia.getString("id");
									if (aMedia.has("children")) {
										JSONObject childObject = aMedia.getJSONObject("children");
										JSONArray childData = childObject.getJSONArray("data");

										for (int j = 0; j < childData.length(); j++) {
											if (instaMediaUrls.size() >= instaMaxCount)
												break;
											JSONObject childMedia = childData.getJSONObject(j);
											childMedia.getString("id");
											if (childMedia.getString("media_type").equals("IMAGE")) {
												String mediaUrl = childMedia.getString("media_url");
												// Inside a carousel, a URL that is already held ends
												// only that carousel's children.
												if (instaMediaUrls.contains(mediaUrl))
													break;
												instaMediaUrls.add(mediaUrl);
												Bitmap bm = BitmapFactory.decodeStream(new URL(mediaUrl).openConnection().getInputStream());
												int width = bm.getWidth();
												instaWidths.add(Integer.valueOf(width));
												int height = bm.getHeight();
												instaHeights.add(Integer.valueOf(height));
												instaThumbUrls.add(mediaUrl);
												instaDates.add(timestamp);
												childId = childId + "_" + j;
												instaMediaIds.add(childId);
											}
										}
									}
								}
							}
						}
					}

					// Stops at the fetch cap, at the account's total media count, or when the
					// Graph API gives no next page or an empty one.
					if (instaMediaUrls.size() >= instaMaxCount || instaMediaUrls.size() >= mediaCount || !hasMore || result1.equals(""))
						break;
				}
			} catch (Exception ex) {
				// Any exception, including a missing JSON field or a failed download, marks the
				// run as failed.
				completed = false;
				ex.printStackTrace();
			}
			return 0L;
		}

		@Override
		public void onPostExecute(Long result) {
			try {
				if (dialog != null)
					dialog.dismiss();
				// A failed fetch shows a toast and closes the screen.
				if (!completed) {
					Toast.makeText(CanvasFrameSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					if (instaMediaUrls == null) {
						Log.d("Instagram", "No Photos Available");
					} else {
						// Replaces session 4's entries with one entry per collected image, using
						// its list position as entryId. The parallel insta lists have to be of
						// equal length here.
						BookmarkStore.sessions.elementAt(4).entries.clear();
						BookmarkStore.sessions.elementAt(4).count = instaMediaUrls.size();
						for (int iter = 0; iter < instaMediaUrls.size(); iter++) {
							Log.d("Instagram", "URL:" + instaMediaUrls.get(iter));
							EntryList.ListEntry ei = new EntryList.ListEntry();
							ei.entryId = iter;
							ei.path = instaMediaIds.get(iter);
							ei.description = instaMediaUrls.get(iter);
							ei.extra = instaThumbUrls.get(iter);
							ei.tag = instaThumbUrls.get(iter);
							// label is the URL before any query, with its first 7 characters
							// dropped and slashes turned into underscores, and serves as the local
							// file name. imageUrl holds the extension after the last dot, for
							// example jpg, which the format checks read.
							ei.label = ei.description.split("\\?")[0].substring(7).replace("/", "_");
							String[] eparts = ei.description.split("\\?");
							eparts[0] = eparts[0].substring(eparts[0].lastIndexOf(".") + 1);
							ei.imageUrl = eparts[0];
							ei.width = instaWidths.get(iter);
							ei.height = instaHeights.get(iter);
							ei.url = instaDates.get(iter);

							BookmarkStore.sessions.elementAt(sourceInstagram).entries.add(ei);
						}
						// Then shows the new entries, reading the session for sourceType, and
						// clears instaLoading only on this path.
						selectedPhotoIds.clear();
						int count = BookmarkStore.sessions.elementAt(sourceType).entries.size();
						for (int iter = 0; iter < count; ++iter)
							selectedPhotoIds.add(iter);

						buildItemList(0);
						instaLoading = false;
					}
				}
			} catch (Exception ex) {
			}
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onProgressUpdate(Integer... values) {
		}
	}

	/**
	 * Parallel lists filled by InstagramMediaTask: index i of each list describes the same image.
	 */
	public ArrayList<String> instaMediaIds = new ArrayList<>();
	public ArrayList<String> instaMediaUrls = new ArrayList<>();
	public ArrayList<String> instaThumbUrls = new ArrayList<>();
	public ArrayList<String> instaDates = new ArrayList<>();
	public ArrayList<Integer> instaHeights = new ArrayList<>();
	public ArrayList<Integer> instaWidths = new ArrayList<>();
}
