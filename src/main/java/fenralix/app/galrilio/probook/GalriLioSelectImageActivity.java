/*
 * Lets the user fill every photo frame of a book with photos from device albums or from a
 * connected social account, while a page preview redraws as frames fill. onCreate builds two grids
 * in step from cachedBookPages: selectionGrid holds one flag per frame and cropSizes holds each
 * frame's minimum pixel size, so a slot (x, y) indexes both. Taps, select-all and group selection
 * each take the first false slot. Each pick is checked for type, size and resolution, then stored
 * in BookmarkStore.bookmarks as a Bookmark recording its source and slot. goToEdit turns the grid
 * and bookmarks into the book's page images and opens the editing screen.
 */
package fenralix.app.galrilio.probook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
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

import androidx.fragment.app.CartAndText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.firebase.LayoutHelpers;

import java.io.File;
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

import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;
import items.ImageSize;
import items.ListItem;

import decoration.DividerDecoration;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;
import drag.ItemDragListener;
import files.FileUtils;
import app.printsquare.GraphApiClient;
import bundle.BundleUtils;
import app.text.CountTextFormatter;
import common.LayoutInfo;
import util.PathUtil;
import app.text.TextFormatter;
import app.catalog.ImageSelectDismissListener;
import app.cydavo.ListUtil;
import util.ContentValuesHelper;
import book.ParcelAndListHelper;
import app.print.PhotoInfo;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.PageLayout;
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
import fenralix.app.utils.OneFlingGallery;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import http.RequestParam;
import adapter.FaceCheckConfig;
import app.cart.PhotoSelectedDbAdapter;
import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList.ListEntry;
import app.network.MiscUtils;

public class GalriLioSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {

	/**
	 * Frame layouts for each page position of the book, held statically and read by onCreate,
	 * GalleryPageAdapter.getItem and getView. onCreate closes the activity when this is null,
	 * because neither grid can be built without it.
	 */
	public static Vector<PageLayout> cachedBookPages;

	/**
	 * The book passed in the GalriLio extra. Its maxPages sets pageCount, its slotCount caps how
	 * many photos may be picked, and goToEdit fills its pageImageGrid before passing it on.
	 * Listeners below declare a local Bookmark with the same name, which hides this field inside
	 * them.
	 */
	public Book bookInfo;
	public RecyclerView itemRecycler;
	public BaseHeaderAdapter<ListItem<Integer>> itemAdapter;
	public LinearLayout galleryListLayout;
	public LinearLayout loadingLayout;
	public RelativeLayout imageLayout;
	public LinearLayout bottomLayout, snsBottomLayout;
	public RelativeLayout previewLayout, previewToggle, subPhoneLayout;
	public OneFlingGallery pageGallery;
	public GalleryPageAdapter pageAdapter;
	public TextView leftPageTitle, rightPageTitle, titleText;
	public LayoutInfo layoutInfo;

	/**
	 * Source ids, used as indexes into BookmarkStore.sessions and stored as Bookmark.page. 0 is
	 * the device gallery, which is read from PhotoCache instead.
	 */
	public int SOURCE_KAKAO = 1;
	public int SOURCE_GOOGLE = 2;
	public int SOURCE_FACEBOOK = 3;
	public int SOURCE_INSTAGRAM = 4;
	/**
	 * Request code for the zoom viewer opened on long press; its OK result replaces selectionGrid.
	 * The login codes below switch sourceType when their activity returns OK.
	 */
	public int REQUEST_SELECT = 10;
	public int REQUEST_KAKAO_LOGIN = 21;
	public int REQUEST_GOOGLE_LOGIN = 22;
	public int REQUEST_FACEBOOK_LOGIN = 23;
	public int REQUEST_INSTAGRAM_LOGIN = 24;

	/**
	 * Decides whether every list value is an index into PhotoCache.items (0) or into the entries
	 * of BookmarkStore.sessions at this index.
	 */
	public int sourceType = 0;    // 0: 기기, 1: 카카오, 2: 구글, 3: 페이스북, 4: 인스타그램

	public PhotoAlbum selectedGallery;
	/**
	 * Album whose photos are listed. -1 comes from the all-photos row that populateGalleries
	 * builds first, and it lists every device photo.
	 */
	public int selectedGalleryId;

	/**
	 * Flat rows shown by itemAdapter, which is built over this same list, so the list must be
	 * cleared and refilled in place, never replaced. Type 1 rows are date headers whose children
	 * hold the row positions of their photos. Type 2 rows hold a photo index in value and their
	 * header's row in sectionIndex.
	 */
	public List<ListItem<Integer>> sectionItems = new ArrayList<>();
	/**
	 * Header whose children AutoSelectTask walks; toggleSection sets it just before starting the
	 * task.
	 */
	public ListItem<Integer> pendingSection;
	/**
	 * Index into sortNames, chosen in the sort dialog and reapplied by sortItems when an album row
	 * is tapped; 0 puts the newest photo first and 1 the oldest.
	 */
	public int sortOrder = 0;
	public String[] sortNames = { "생성일 최신순", "생성일 오래된순" };

	/**
	 * Number of photos the select-all pass walks, set by the btnAllSelect case from the current
	 * source before selectFromIndex(0) runs.
	 */
	public int photoCount;
	/**
	 * Photos of the current source or album, as indexes into PhotoCache.items or into the
	 * session's entries, in display order once sortItems has run.
	 */
	public ArrayList<Integer> photoIndexes = new ArrayList<>();

	public int maxSelectCount;
	/**
	 * True while the page preview is shown. When false, the bottom strip of selected photos is
	 * refreshed through updateSelectedInfo instead of the preview adapter.
	 */
	public boolean previewVisible = true;

	/**
	 * Minimum pixel width and height per frame, built in step with selectionGrid so that
	 * cropSizes.get(x).get(y) belongs to slot selectionGrid.get(x).get(y).
	 */
	public ArrayList<ArrayList<ImageSize>> cropSizes = new ArrayList<>();

	public int currentPage = 0;
	/**
	 * Number of preview spreads, set in onCreate to maxPages / 2 + 2; for example, 20 pages give
	 * 12 spreads, numbered 0 to 11. showPage clamps requests above the last one.
	 */
	public int pageCount = 0;

	/**
	 * Set when the user ticks the check box of a low-resolution dialog; while true, the select-all
	 * pass and AutoSelectTask place photos without asking again. allowLowResolution records
	 * whether the last such dialog was confirmed.
	 */
	public boolean autoFillMode = false;
	public boolean allowLowResolution = false;
	/**
	 * Position in photoIndexes that selectFromIndex is handling; the dismiss listener of its
	 * dialog reads it to move on.
	 */
	public int currentItemIndex = 0;

	/**
	 * Cleared while a FileCopyTask runs, so photo taps are ignored until its onPostExecute sets it
	 * back.
	 */
	public boolean clickEnabled = true;

	/**
	 * Makes the first populateGalleries build select the all-photos row; later builds reselect the
	 * album in selectedGalleryId.
	 */
	public boolean firstGalleryLoad = true;

	/**
	 * True while the source chooser is open; a tap on the title or the phone button then closes it
	 * and returns to the current source.
	 */
	public boolean snsExpanded = false;

	/**
	 * Set when a drag over the list ends, so the long press that ended it is consumed instead of
	 * opening the zoom viewer.
	 */
	public boolean longPressActive = false;

	/**
	 * How many children of pendingSection are still to be visited. AutoSelectTask takes child
	 * children.size() - remainingAutoSelect next and counts down.
	 */
	public int remainingAutoSelect = 0;

	/**
	 * Lets onResume skip its refresh on the first resume after onCreate, which already loads
	 * photos through the handler chain.
	 */
	public boolean skipResumeRefresh = true;

	/**
	 * Parallel lists filled by InstagramMediaLoader, one image per index across mediaUrls,
	 * imageUrls, mediaDates, mediaWidths, mediaHeights and instagramMediaIds. onPostExecute turns
	 * each index into one session entry.
	 */
	public ArrayList<String> mediaUrls = new ArrayList<>();
	public ArrayList<String> imageUrls = new ArrayList<>();
	public ArrayList<String> mediaDates = new ArrayList<>();
	public ArrayList<Integer> mediaWidths = new ArrayList<>(), mediaHeights = new ArrayList<>();

	/**
	 * Cap on how many Instagram images are loaded; the scroll listener raises it to the shown
	 * count plus 100 before loading more.
	 */
	public int maxInstagramItems = 96;
	public String instagramSession = "";
	/**
	 * True from a loader's onPreExecute until its onPostExecute succeeds, so the scroll listener
	 * starts no second loader in the meantime.
	 */
	public Boolean loadingInstagram = false;
	public ArrayList<String> instagramMediaIds = new ArrayList<>();

	/**
	 * Second step of the start-up chain. It retries every 50 ms until imageLayout has been laid
	 * out with a width. It then loads new photos, builds the album list (which selects an album
	 * and sorts it) and hides the loading layout.
	 */
	public final Handler sizeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// 화면이 완전히 뜬 게 확인되면 사진 로딩
			if (imageLayout.getWidth() <= 0) {
				GalriLioSelectImageActivity.this.sizeHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				loadNewPhotos();
				populateGalleries();

				// Cancels pending loading messages before hiding the layout, so the layout is not
				// shown again.
				loadingHandler.removeMessages(0);
				loadingLayout.setVisibility(View.GONE);

				showGalleryHelp();
			}

			return true;
		}
	});
	/**
	 * First step of the start-up chain begun in onCreate: waits in 50 ms steps until
	 * PhotoGalleryActivity.loadedCount matches lastCount, then hands over to sizeHandler.
	 */
	public final Handler layoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// 사진 로딩이 끝날 때까지 기다린 뒤 화면 크기 확인
			if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
				GalriLioSelectImageActivity.this.layoutHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				sizeHandler.sendEmptyMessage(0);
			}

			return true;
		}
	});

	/**
	 * Drives the copying animation shown while a FileCopyTask runs, one frame every 100 ms, until
	 * FileCopyTask.onPostExecute removes its messages or the image view is gone.
	 */
	public Handler applyAnimHandler = new Handler() {
		public int count = 0;
		@Override
		public void handleMessage(Message msg) {
			if (findViewById(R.id.imgApplying) == null) return;

			// count is raised before it is used and wraps at 12, so the first message shows
			// copying_02. copying_01 appears only after the wrap, when 11 becomes 12 and then 0.
			count++;
			if (count == 12) count = 0;

			switch (count) {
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
			// Queues the next frame; the loop ends only through removeMessages or the missing-view
			// check above.
			applyAnimHandler.sendEmptyMessageDelayed(0, 100);
		}
	};

	/**
	 * When the UI is hidden, saves the current bookmarks under selection key 34, the key onCreate
	 * reads back to offer restoring them. The preference defaults to true, so saving happens
	 * unless it was turned off.
	 */
	@Override
	public void onTrimMemory(int level) {
		// 화면이 숨겨질 때 자동 저장 처리
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			if (Boolean.valueOf(getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true)) == true) {
				PhotoSelectedDbAdapter db = new PhotoSelectedDbAdapter(this);
				db.open();
				db.saveSelection(BookmarkStore.bookmarks, 34);
				db.database.close();
			}
		}
	}

	/**
	 * Reads the book and layout from the intent and builds selectionGrid and cropSizes from
	 * cachedBookPages. It then wires the views, starts the start-up handler chain and offers to
	 * restore a saved selection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_gallery);

		Intent intent = getIntent();
		bookInfo = (Book)intent.getSerializableExtra("GalriLio");
		layoutInfo = (LayoutInfo)intent.getSerializableExtra("Layout");
		// Example: maxPages 24 gives 24 / 2 + 2 = 14 spreads in the preview gallery.
		pageCount = bookInfo.maxPages / 2 + 2;
		maxSelectCount = bookInfo.slotCount;

		// If cachedBookPages is null, as when the process was recreated, no frame can be set up,
		// so the activity closes here instead of leaving the grids empty.
		if (cachedBookPages == null) {
			finish();
			return;
		}
		// One grid row per page layout and one entry per image frame in it, so page i, frame j is
		// slot (i, j) in both grids.
		try {
			for (int i = 0; i < cachedBookPages.size(); i++) {
				ArrayList<Boolean> rows = new ArrayList<Boolean>();
				ArrayList<ImageSize> widths = new ArrayList<ImageSize>();

				PageLayout joinedPage = cachedBookPages.get(i);
				for (int j = 0; j < joinedPage.imageFrames.size(); j++) {
					// Every frame starts empty; the first-free-slot scans look for the first false
					// in row order.
					rows.add(false);
					String sizeName;
					// Pages of type 1 size their frames against the paper size of the book's
					// version; other pages use the fixed name 10x10.
					if (joinedPage.pageType == 1) sizeName = PageRenderer.getPaperSizeName2(bookInfo.version);
					else sizeName = "10x10";

					// 프레임마다 필요한 최소 해상도 계산
					int dstWidth = PageRenderer.computeScaledWidth(150,
							joinedPage.getFrameWidth() / 2.0F,
							joinedPage.getFrameHeight(),
							sizeName,
							joinedPage.imageFrames.get(j).width, PageRenderer.getPaperSizeName2(bookInfo.version));
					int dstHeight = PageRenderer.computeScaledHeight(150,
							joinedPage.getFrameWidth() / 2.0F,
							joinedPage.getFrameHeight(),
							sizeName,
							joinedPage.imageFrames.get(j).height, PageRenderer.getPaperSizeName2(bookInfo.version));

					// dstWidth and dstHeight are the smallest photo size this frame accepts
					// without a low-resolution warning. Both are computed with the constant 150
					// and half the spread's frame width.
					ImageSize wh = new ImageSize();
					wh.width = dstWidth;
					wh.height = dstHeight;
					widths.add(wh);
				}

				selectionGrid.add(rows);
				cropSizes.add(widths);
			}
		} catch (NullPointerException npEx) {
			npEx.printStackTrace();
		}

		/* Sub Title */
		titleText = findViewById(R.id.txtDetailTitle);
		titleText.setOnClickListener(this);

		/* Image List */
		galleryListLayout = findViewById(R.id.layoutList);

		/* Loading Layout */
		loadingLayout = findViewById(R.id.layoutLoading);
		RelativeLayout newLoadingLayout = findViewById(R.id.layoutNewLoading);

		/* SNS Layout */
		snsBottomLayout = findViewById(R.id.layoutSNSBottom);

		/* Bottom Layout */
		bottomLayout = findViewById(R.id.layoutBottom);
		LinearLayout selectedPhotoListLayout = findViewById(R.id.selPhotoList);

		ScrollView galleryView = findViewById(R.id.GalleryList);
		GridView galleryImageView = findViewById(R.id.ImageGrid);
		subPhoneLayout = findViewById(R.id.layoutSubPhone);

		itemRecycler = findViewById(R.id.recyclerView);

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

		// The title starts as all photos only when the photo cache already holds items.
		if (PhotoCache.itemIds.size() > 0) titleText.setText("모든 사진");

		previewLayout = findViewById(R.id.layoutPreview);
		previewLayout.setVisibility(View.VISIBLE);

		previewToggle = findViewById(R.id.btnUpDownPreview);
		previewToggle.setVisibility(View.VISIBLE);
		previewToggle.setOnClickListener(this);

		bottomLayout.setVisibility(View.GONE);

		pageGallery = findViewById(R.id.gallery);
		pageGallery.setAlwaysDrawnWithCacheEnabled(true);
		// Selecting a spread, by swipe or through setSelection in showPage, updates the titles. It
		// hides the previous arrow on the first spread and the next arrow on the last.
		pageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				showPage(arg2);
				findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
				findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
				if (arg2 == 0) {
					findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
				}
				if (arg2 == pageCount - 1) {
					findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// Both adapters are created here, before any rows exist, so later calls only notify them.
		refreshItemList();
		refreshPageAdapter();

		snsBottomLayout.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.VISIBLE);

		loadingLayout.setVisibility(View.VISIBLE);

		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
		// Starts the chain: layoutHandler, then sizeHandler, which loads photos and hides the
		// loading layout once both have settled.
		layoutHandler.sendEmptyMessageDelayed(0, 50);

		try {
			Vector<ListEntry> instaImages = BookmarkStore.sessions.elementAt(SOURCE_INSTAGRAM).entries;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		PhotoSelectedDbAdapter psdb = new PhotoSelectedDbAdapter(this);

		psdb.open();
		// Reads the selection that onTrimMemory saved under the same key 34.
		ArrayList<Bookmark> prevSel = psdb.getSelection(34);
		psdb.database.close();

		// A saved selection is offered back through a confirm dialog; ImageSelectDismissListener
		// acts on the answer.
		if (prevSel.size() > 0) {
			Dialog commonDialog = new LabeledConfirmDialog(GalriLioSelectImageActivity.this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했던 사진을 다시 선택할까요?\n단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
			commonDialog.setOnDismissListener(new ImageSelectDismissListener(this, prevSel));
			commonDialog.show();
		}
	}

	/**
	 * Moves the preview to a spread and sets its two titles; only the upper bound is clamped.
	 * Spread 0 is the cover, 1 the prologue and the last the epilogue. Any other spread n shows
	 * pages 2n - 2 and 2n - 1, so spread 3 is labelled 4P and 5P.
	 */
	public final void showPage(int imgNum) {
		Gallery gallery = pageGallery;
		if (gallery == null) return;
		if (imgNum > pageCount - 1) imgNum = pageCount - 1;

		currentPage = imgNum;
		gallery.setSelection(imgNum);

		if (imgNum == 0) {
			leftPageTitle.setText("커버 뒤");
			rightPageTitle.setText("커버 앞");
		} else if (imgNum == 1) {
			leftPageTitle.setText("프롤로그");
			rightPageTitle.setText("프롤로그");
		} else if (imgNum == pageCount - 1) {
			leftPageTitle.setText("에필로그");
			rightPageTitle.setText("에필로그");
		} else {
			leftPageTitle.setText(imgNum * 2 - 2 + "P");
			rightPageTitle.setText(imgNum * 2 - 1 + "P");
		}
	}

	/**
	 * Creates the preview adapter on first use and sets it on the gallery. After that it only
	 * notifies the adapter, so getView redraws from the current bookmarks.
	 */
	public final void refreshPageAdapter() {
		BaseAdapter adapter = pageAdapter;
		if (adapter == null) {
			GalleryPageAdapter newAdapter = pageAdapter = new GalleryPageAdapter(this, bookInfo);
			pageGallery.setAdapter(newAdapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	// 선택된 사진 수와 하단 선택 목록 갱신
	public final void updateSelectedInfo() {
		// Sets the count text to the number of bookmarks over maxSelectCount and refreshes the
		// strip of selected photos. The strip's adapter is created once, with a listener that
		// removes a photo when its view is tapped.
		final HorizontalListView selectedListView = findViewById(R.id.selPhotoListView);
		if (findViewById(R.id.txtSelInfo) != null && BookmarkStore.bookmarks != null) {
			TextView txtSelInfo = findViewById(R.id.txtSelInfo);
			StringBuilder builder = android.support.v4.media.TextAndTotals.newBuilder("<font color='#ffc73c'>");
			TextFormatter.appendSize(BookmarkStore.bookmarks, builder, "</font>장 / <font color='#ffffff'>");
			TextFormatter.setText(builder, maxSelectCount, "</font>장", txtSelInfo);
			// The strip adapter is created on the first call only; later calls reuse it and its
			// remove listener.
			if (faceOptions == null) {
				View.OnClickListener removeListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each strip view carries its Bookmark as tag. Removing it also frees its
						// slot in selectionGrid, so the next pick can reuse that frame.
						Bookmark tag = (Bookmark) view.getTag();
						BookmarkStore.remove(BookmarkStore.bookmarks, tag);
						selectionGrid.get(tag.positionX).set(tag.positionY, false);
						if (tag.page == 0) {
							PhotoItem photoItem = PhotoCache.findItem(tag.bookId);
							photoItem.selected = false;
							// For device photos, orientation holds the photo's row index in
							// sectionItems, as set in sortItems. That row's sectionIndex leads to
							// its date header; after a switch of album or source it may be stale.
							int row = photoItem.orientation;
							if (sourceType == 0 && row >= 0 && row < sectionItems.size() && sectionItems.get(row).type == 2
									&& sectionItems.get(row).value.intValue() == PhotoCache.items.indexOf(photoItem)) {
								updateSectionCheck(sectionItems.get(row).sectionIndex);
							}
						} else {
							Objects.requireNonNull(BookmarkStore.sessions.elementAt(tag.page).entries.get(tag.bookId.intValue()));
						}
						// Redraws the photo list and this strip so the removed photo's check mark
						// and the count update.
						refreshItemList();
						updateSelectedInfo();
					}
				};
				selectedListView.setAdapter(faceOptions = new FaceCheckConfig(this, removeListener, displayOptions, imageLoader));
			}
			faceOptions.notifyDataSetChanged();
			// Scrolls the strip to its end 300 ms later, passing 80 dp as the item width.
			new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, AppUtils.dipToPx(GalriLioSelectImageActivity.this, 80.0F), selectedListView);
					return true;
				}
			}).sendEmptyMessageDelayed(0, 300);
		}
	}

	/**
	 * Preview adapter with one view per spread. For each frame of the page layout it looks up the
	 * bookmark placed there, then renders the layout with those photos through
	 * PageRenderer.drawCoverPreview.
	 */
	public class GalleryPageAdapter extends BaseAdapter {
		public int padding = 0;
		public Context context;
		public Book book;

		public GalleryPageAdapter(Context c, Book b) {
			context = c;
			book = b;

			// Side padding of 35 dp applied to each preview image.
			padding = AppUtils.dipToPx(c, 35.0F);
		}
		@Override
		public int getCount() {
			// Uses pageCount, not cachedBookPages.size(), as the number of spreads.
			return pageCount;
		}
		@Override
		public Object getItem(int position) {
			return cachedBookPages.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on each call; convertView is not reused, so every call
			// renders the page again.
			ImageView imgView = new ImageView(context);

			String pageTitle = "";

			PageLayout joinedFormat = cachedBookPages.get(position);

			ArrayList<PhotoInfo> joinedSelectedPhotos = LayoutHelpers.newList();
			ArrayList<Bookmark> listPhotos = LayoutHelpers.newList();

			// Builds listPhotos in frame order: the first bookmark whose slot is (position, i), or
			// null for an empty frame.
			for (int i = 0; i < joinedFormat.imageFrames.size(); i++) {
				boolean exists = false;
				for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
					Bookmark bookmark = BookmarkStore.bookmarks.get(j);
					if (bookmark.positionX == position && bookmark.positionY == i) {
						listPhotos.add(bookmark);
						exists = true;
						break;
					}
				}
				if (!exists) listPhotos.add(null);
			}
			// Turns each bookmark into a PhotoInfo; null frames stay null so the renderer leaves
			// them empty.
			for (int i = 0; i < listPhotos.size(); i++) {
				if (listPhotos.get(i) == null) joinedSelectedPhotos.add(null);
				else {
					Bookmark clickedItem = listPhotos.get(i);
					PhotoInfo selItem = new PhotoInfo();

					// flagged marks a photo accepted despite low resolution and is passed on as
					// hidden.
					selItem.hidden = clickedItem.flagged;
					// Device photos are found by id in PhotoCache. Social photos use bookId as an
					// index into the session's entries, and their local file path is built from
					// snsSharePaths and the entry label.
					if (clickedItem.page == 0) {
						PhotoItem photoItem = PhotoCache.findItem(clickedItem.bookId);

						if (photoItem.path != null) selItem.path = photoItem.path;
						selItem.timestamp = photoItem.id;
						selItem.isGIF = false;
						selItem.updateRotationAndSize();
					} else {
						// A bookmark whose entry index lies past the end of the session list is
						// left out.
						if (BookmarkStore.sessions.elementAt(clickedItem.page).entries
								.size() <= clickedItem.bookId.intValue()) continue;
						ListEntry entryItem = BookmarkStore.sessions.elementAt(clickedItem.page).entries.elementAt(clickedItem.bookId.intValue());

						String filePath = StoragePaths.snsSharePaths[clickedItem.page]+entryItem.label;

						if (filePath != null) selItem.path = filePath;
						selItem.timestamp = entryItem.entryId;
						selItem.isGIF = true;
					}

					joinedSelectedPhotos.add(selItem);
				}
			}

			// Position within a cycle of eight: position 10 gives (9 % 8) + 1 = 2, position 8
			// gives 8, and position 0 gives -1 + 1 = 0.
			int topPage = (position - 1) % 8 + 1;

			String layoutName = "";
			// Finds the layout name: the cover attribute for a type 1 page, or, for a type 7 page,
			// the page attribute whose number equals topPage.
			for (int i = 0; i < book.bookData.coverItems.size(); i++) {
				BookData.BookAttribute attr = book.bookData.coverItems.get(i);
				if ((joinedFormat.pageType == 1 && attr.attrType.equals("cover"))
						|| (joinedFormat.pageType == 7
						&& attr.attrType.equals("page") && Integer.parseInt(attr.attrText) == topPage)) {
					layoutName = book.bookData.coverItems.get(i).attrName;
					break;
				}
			}

			EXIT:
			for (int i = 0; i < layoutInfo.groups.size(); i++) {
				for (int j = 0; j < layoutInfo.groups.get(i).items.size(); j++) {
					if (layoutInfo.groups.get(i).items.get(j).id.equals(layoutName)) {
						pageTitle = layoutInfo.groups.get(i).items.get(j).title;
						break EXIT;
					}
				}
			}

			// Shows the rendered bitmap only if one was returned and it has not been recycled;
			// otherwise the view stays blank.
			Bitmap rotateBmp = PageRenderer.drawCoverPreview(context, joinedFormat, joinedSelectedPhotos, book.version);
			if (rotateBmp != null && rotateBmp.isRecycled() == false) {
				imgView.setImageBitmap(rotateBmp);
			}

			imgView.setAdjustViewBounds(true);
			imgView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));

			imgView.setPadding(padding, 0, padding, 0);

			return imgView;
		}
	}

	// 사진 목록 생성 또는 갱신
	public final void refreshItemList() {
		// On the first call, builds the photo list adapter with its click, long-press and drag
		// handling; later calls only notify it. Every call also adds a scroll listener that loads
		// more Instagram images at the end of the list.
		if (itemAdapter == null) {
			itemAdapter = new BaseHeaderAdapter<ListItem<Integer>>(sectionItems) {

				@Override
				public void setup() {
					// Type 1 rows use the pinned header layout and type 2 rows the photo cell.
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}
				@Override
				public void convert(BaseViewHolder holder, ListItem<Integer> item) {
					int itemViewType = holder.getItemViewType();
					if (itemViewType == 1) {
						// A header shows a filled circle when updateSectionCheck found all its
						// photos selected.
						holder.setImageResource(R.id.imgAll,
								item.checked ? R.drawable.circle_check_on_new_1
										: R.drawable.circle_check_off_new_1
						);
						holder.setText(R.id.txt_header, item.title);
					} else if (itemViewType == 2) {
						// value is an index into PhotoCache.items for the device and into the
						// session's entries otherwise. Device photos load from a file URI, social
						// ones from the entry's tag.
						int itemNum = item.value;
						String uri;
						Long itemId;
						if (sourceType == 0) {
							PhotoItem clickedItem = PhotoCache.items.elementAt(itemNum);
							uri = android.support.v4.media.TextAndTotals.newBuilder("file://").append(clickedItem.path).toString();
							itemId = clickedItem.id;
						} else {
							ListEntry clickedItem = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(itemNum);
							uri = clickedItem.tag;
							itemId = clickedItem.entryId;
						}
						// Searches the bookmarks for this id under the current source. When none
						// matches, k ends at size and is set to -1, and the selection overlays are
						// hidden.
						int k;
						for (k = 0; k < BookmarkStore.bookmarks.size(); k++) {
							if (BookmarkStore.bookmarks.get(k).bookId.equals(itemId)
								&& BookmarkStore.bookmarks.get(k).page == sourceType) break;
						}
						if (k >= BookmarkStore.bookmarks.size()) k = -1;
						if (k >= 0) {
							holder.setVisible(R.id.iv_close, true);
							holder.setVisible(R.id.iv_fill, true);
						} else {
							holder.setVisible(R.id.iv_close, false);
							holder.setVisible(R.id.iv_fill, false);
						}

						imageLoader.displayImage(uri, (ImageView)holder.getView(R.id.iv_animal),
								displayOptions, null);
					}
				}
			};
			// Three columns; header rows share the grid with photo cells.
			itemRecycler.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
			OnItemClickListener clickListener = new OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
					super.onItemClick(adapter, view, position);
					int itemViewType = itemAdapter.getItemViewType(position);
					if (itemViewType == 1) {
						toggleSection(GalriLioSelectImageActivity.this, position);
						return;
					}
					if (itemViewType != 2) return;

					final int itemNum = itemAdapter.getData().get(position).value;

					// Taps are ignored while a FileCopyTask is copying.
					if (clickEnabled == false) return;

					// Key for this photo: the source in page and the photo or entry id in bookId.
					// BookmarkStore.indexOf looks it up in the current bookmarks.
					final Bookmark bookInfo = new Bookmark();
					PhotoItem clickedItem;
					ListEntry clickedItemEntry;
					bookInfo.page = sourceType;

					if (sourceType == 0) {
						clickedItem = PhotoCache.items.elementAt(itemNum);
						bookInfo.bookId = clickedItem.id;
						clickedItemEntry = null;
					} else {
						clickedItemEntry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(itemNum);
						bookInfo.bookId = clickedItemEntry.entryId;
						clickedItem = null;
					}

					int index = BookmarkStore.indexOf(BookmarkStore.bookmarks, bookInfo);
					// 해당 이미지가 북마크에 추가되어 있지 않은 경우
					if (index < 0) {
						// At the cap, a message asks for exactly maxSelectCount photos and nothing
						// is added.
						if (BookmarkStore.bookmarks.size() == maxSelectCount) {
							showMessage(maxSelectCount+"장의 사진을 선택해 주십시오.");
							return;
						}

						// Device photos read their size and EXIF date lazily, the first time they
						// are needed.
						if (clickedItem != null && (clickedItem.width == 0 || clickedItem.height == 0)) {
							clickedItem.loadDimensions();
							clickedItem.title = PageRenderer.readExifDate(clickedItem.path);
						}
						int clickedImgWidth = clickedItem == null ? 0 : clickedItem.width;
						int clickedImgHeight = clickedItem == null ? 0 : clickedItem.height;

						int orientation = clickedItem == null ? 0 : AppUtils.getExifRotation(clickedItem.path);

						// With EXIF rotation 90 or 270, a landscape file is compared as portrait:
						// 4000 x 3000 becomes 3000 x 4000.
						if (90 == orientation || 270 == orientation) {
							// 회전된 사진은 가로와 세로를 바꿔서 비교
							if (clickedItem.width > clickedItem.height) {
								clickedImgWidth = clickedItem.height;
								clickedImgHeight = clickedItem.width;
							}
						}

						String itemType;
						String filePath;
						long itemSize;

						// Social photos take their size and type from the entry and start copying
						// the image to local storage. Their itemSize is set equal to the size cap,
						// so the size check never rejects them.
						if (bookInfo.page == 0) {
							itemType = clickedItem.extension;
							filePath = clickedItem.path;
							itemSize = clickedItem.size;
						} else {
							clickedImgWidth = clickedItemEntry.width;
							clickedImgHeight = clickedItemEntry.height;
							itemType = clickedItemEntry.imageUrl;
							String destFile = StoragePaths.snsSharePaths[bookInfo.page]+clickedItemEntry.label;
							filePath = clickedItemEntry.description;
							FileCopyTask fileTask = new FileCopyTask(clickedItemEntry.tag, PathUtil.concat(destFile, "_.jpg"));
							fileTask.execute();
							itemSize = 31457280L;
						}
						// A negative width or height turns the type into UNKNOWN, which fails the
						// type check below.
						String fType = (clickedImgWidth < 0 || clickedImgHeight < 0) ? "UNKNOWN" : itemType;

						// 비어 있는 첫 번째 프레임 찾기
						int x = 0;
						// Row-major scan for the first free frame; if none is free, x and y stay
						// 0.
						int y = 0;
						EXIT:
						for (int i = 0; i < selectionGrid.size(); i++) {
							for (int j = 0; j < selectionGrid.get(i).size(); j++) {
								if (selectionGrid.get(i).get(j) == false) {
									x = i;
									y = j;
									break EXIT;
								}
							}
						}

						// Minimum size of the target frame, compared with the photo below.
						int minWidth = cropSizes.get(x).get(y).width;
						int minHeight = cropSizes.get(x).get(y).height;

						// Used only by the rejection cases. Each one shows the dialog with one
						// path and a reason code, then returns. The photo is placed later only if
						// the dismiss listener sees the dialog confirmed.
						PhotoCheckDialog dlg = new PhotoCheckDialog(GalriLioSelectImageActivity.this);
						if (bookInfo.page == 0) dlg.local = false;
						else dlg.local = true;

						dlg.recommendWidth = minWidth;
						dlg.recommendHeight = minHeight;
						dlg.photoWidth = clickedImgWidth;
						dlg.photoHeight = clickedImgHeight;

						final int freeX = x;
						final int freeY = y;
						final PhotoItem b = clickedItem;
						final ListEntry t = clickedItemEntry;

						// On confirmation, the photo goes into the slot found before the dialog
						// opened, marked flagged.
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								PhotoCheckDialog d = (PhotoCheckDialog) dialog;

								if (d.confirmed) {
									if (bookInfo.page == 0) b.selected = true;
									else Objects.requireNonNull(t);

									bookInfo.positionX = freeX;
									bookInfo.positionY = freeY;
									bookInfo.flagged = true;
									BookmarkStore.bookmarks.add(bookInfo);
									selectionGrid.get(freeX).set(freeY, true);

									// currentPage stays on the slot's page while that page has an
									// empty frame, and moves to the next page once it is full. For
									// example, filling the last of three frames on page 2 sets
									// currentPage to 3.
									boolean c = false;
									for (int j = 0; j < selectionGrid.get(freeX).size(); j++) {
										if (selectionGrid.get(freeX).get(j) == false) {
											c = true;
											break;
										}
									}
									if (c) currentPage = freeX;
									else currentPage = freeX + 1;

									// Rechecks this photo's date header, since its row's
									// sectionIndex points at the header row.
									updateSectionCheck(sectionItems.get(position).sectionIndex);
									refreshItemList();
									if (previewVisible) {
										showPage(currentPage);
										refreshPageAdapter();
									} else updateSelectedInfo();
								}
							}
						});
						// Checks run in this order, each stopping at the first failure: file type,
						// then a side above 13000, then size above 31457280, then resolution below
						// the frame's minimum.
						if (!fType.toLowerCase().equals("jpg") && !fType.toLowerCase().equals("jpeg")
								&& !fType.toLowerCase().equals("png") && !fType.toLowerCase().equals("heic")
								&& !fType.toLowerCase().equals("heif")) {
							// 선택 불가능한 사진일 경우
							dlg.photoPaths.add(filePath);
							dlg.photoTypes.add("PNG");
							dlg.hideCheckBox = true;
							dlg.show();
							return;
						}
						if (clickedImgWidth > 13000 || clickedImgHeight > 13000) {
							dlg.photoPaths.add(filePath);
							dlg.photoTypes.add("HIGH");
							dlg.hideCheckBox = true;
							dlg.show();
							return;
						}
						if (itemSize > 31457280L) {
							dlg.photoPaths.add(filePath);
							dlg.photoTypes.add("SIZE");
							dlg.hideCheckBox = true;
							dlg.show();
							return;
						}
						if (clickedImgWidth < minWidth || clickedImgHeight < minHeight) {
							// 표시되는 이미지의 해상도가 미흡한 경우
							dlg.photoPaths.add(filePath);
							dlg.photoTypes.add("LOW");
							dlg.hideCheckBox = true;
							dlg.show();
							return;
						}

						// 해상도 충분하면 곧바로 넣기
						if (bookInfo.page == 0) clickedItem.selected = true;
						else Objects.requireNonNull(clickedItemEntry);

						bookInfo.positionX = x;
						bookInfo.positionY = y;
						bookInfo.flagged = false;
						BookmarkStore.bookmarks.add(bookInfo);
						selectionGrid.get(x).set(y, true);

						boolean c = false;
						for (int j = 0; j < selectionGrid.get(x).size(); j++) {
							if (selectionGrid.get(x).get(j) == false) {
								c = true;
								break;
							}
						}
						if (c) currentPage = x;
						else currentPage = x + 1;

						updateSectionCheck(sectionItems.get(position).sectionIndex);
						refreshItemList();
						// With the preview hidden, only the bottom strip is refreshed.
						if (previewVisible == false) {
							updateSelectedInfo();
							return;
						}
						showPage(currentPage);
						// Social photos stop here; their FileCopyTask refreshes the preview
						// adapter when the copy finishes.
						if (bookInfo.page != 0) return;
					} else {
						// Removing: clears the device photo's selected flag, drops the bookmark
						// and frees its slot, then shows the page it left.
						Bookmark prev = BookmarkStore.bookmarks.get(index);
						if (prev.page == 0) clickedItem.selected = false;
						else Objects.requireNonNull(clickedItemEntry);

						BookmarkStore.remove(BookmarkStore.bookmarks, prev);
						selectionGrid.get(prev.positionX).set(prev.positionY, false);

						updateSectionCheck(sectionItems.get(position).sectionIndex);
						refreshItemList();
						if (previewVisible == false) {
							updateSelectedInfo();
							return;
						}
						showPage(prev.positionX);
					}
					refreshPageAdapter();
				}

				// A long press on a photo opens the zoom viewer with the shown indexes, the grid
				// and the frame sizes. A long press right after a drag only clears
				// longPressActive.
				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);

					if (itemAdapter.getItemViewType(position) == 2) {
						if (longPressActive == true) longPressActive = false;
						else {
							int itemNum = itemAdapter.getData().get(position).value;

							if (sourceType == 0) {
								PhotoItem clickedImg = PhotoCache.items.elementAt(itemNum);
								long itemId = clickedImg.id;
								if (clickedImg.width == 0 || clickedImg.height == 0) {
									clickedImg.loadDimensions();
									clickedImg.title = PageRenderer.readExifDate(clickedImg.path);
								}
							}

							// The viewer returns a new SelectStatus grid under REQUEST_SELECT,
							// which onActivityResult handles.
							Intent intent = new Intent(GalriLioSelectImageActivity.this, ImageZoomViewerActivity.class);
							intent.putExtra("FromSNS", sourceType);
							intent.putExtra("IMG_COUNT", maxSelectCount);
							intent.putExtra("ImageList", photoIndexes);
							intent.putExtra("SelectStatus", selectionGrid);
							intent.putExtra("MinWidHet", cropSizes);
							intent.putExtra("Sel", itemNum);
							startActivityForResult(intent, REQUEST_SELECT);
						}
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {}
			};
			itemRecycler.addOnItemTouchListener(clickListener);
			// When a drag over the list ends, the header at the end position is toggled and the
			// next long press is ignored.
			ItemDragListener dragListener = new ItemDragListener() {
				@Override
				public void onDragStarted(View v, int fromSectionPos, int fromItemPos) {}

				@Override
				public void onDragEnded(View v, int fromSectionPos, int toSectionPos) {
					longPressActive = true;
					toggleSection(GalriLioSelectImageActivity.this, toSectionPos);
				}
			};
			// Divider decoration with no line after the last row; it also carries the drag
			// listener.
			DividerDecoration.Builder builder = new DividerDecoration.Builder(1);
			builder.drawableRes = R.drawable.divider;
			builder.includeLastLine = false;
			builder.dragListener = dragListener;
			itemRecycler.addItemDecoration(builder.build());
			itemRecycler.setAdapter(itemAdapter);
		} else itemAdapter.notifyDataSetChanged();

		// When the list cannot scroll further down while Instagram is shown with more than 23
		// photos, reads the saved session and raises the cap to the shown count plus 100. It then
		// starts a loader unless one is already running.
		itemRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// 인스타그램 목록 끝까지 내리면 다음 사진 불러오기
				if (!recyclerView.canScrollVertically(1)) {
					if ((sourceType == SOURCE_INSTAGRAM) && (photoIndexes.size() > 23)) {
						SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

						instagramSession = pref.getString("account_instagram_session", "");
						maxInstagramItems = photoIndexes.size() + 100;

						if (loadingInstagram == false) new InstagramMediaLoader().execute();
					}
				}
			}
		});
	}

	/**
	 * Loads Instagram images in the background through the Graph API using the stored session,
	 * filling the parallel lists. onPostExecute turns them into session entries and re-sorts the
	 * list.
	 */
	public class InstagramMediaLoader extends AsyncTask<URL, Integer, Long> {
		public boolean success = true;
		public LoadingDialog loadingDialog = null;

		@Override
		public Long doInBackground(URL... urls) {
			try {
				ArrayList<RequestParam> params = new ArrayList<RequestParam>();
				GraphApiClient api = new GraphApiClient(instagramSession);

				// Get User ID
				params.add(new RequestParam("fields", "account_type,id,media_count,username"));
				// The first request reads the account's media_count, which bounds the paging loop.
				// An empty reply leaves it at 0, so only the first page is read.
				String res = api.request("GET", "/me", params);

				int mediaCount;
				if (res.equals("") == false) {
					JSONObject json = (JSONObject) new JSONTokener(res).nextValue();
					if (json.has("id")) json.getString("id");
					if (json.has("media_count")) mediaCount = json.getInt("media_count");
					else mediaCount = 0;
				} else {
					mediaCount = 0;
				}

				// Get Instagram Media
				params.clear();
				// Up to 100 items per page, with carousel children included in the same reply.
				params.add(new RequestParam("limit", String.valueOf(100)));
				params.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

				String body = new GraphApiClient(instagramSession).request("GET", "/me/media", params).replace("\n", "").replace("\r", "");
				Boolean hasNext = false;

				// The next page's body is fetched before the current page's data is parsed,
				// because the json for the current page is already held. The loop stops when the
				// cap is reached, when media_count is reached, or when there is no next link or
				// the next page comes back empty.
				do {
					if (body.equals("") == false) {
						body = body.replace("\n", "").replace("\r", "");
						JSONArray data = null;
						JSONObject json = null;
						try {
							json = (JSONObject)new JSONTokener(body).nextValue();
						} catch (Exception ex) {}

						JSONObject paging = null;
						// getJSONObject throws when paging is missing; the outer catch then marks
						// the load as failed.
						if (json != null) paging = json.getJSONObject("paging");

						if (paging != null && paging.has("next")) {
							hasNext = true;
							String url = paging.getString("next");
							// The next page is fetched here, before this page's items are read, so
							// body already holds it when the loop condition is tested.
							body = AppUtils.getEucKrPage(GalriLioSelectImageActivity.this, url);
						} else {
							hasNext = false;
						}

						int count;
						if (json != null) {
							data = json.getJSONArray("data");
							count = data.length();
						} else {
							count = 0;
						}

						// Items are added only while mediaUrls is below the cap, checked per item.
						if (mediaUrls.size() < maxInstagramItems && data != null) {
							for (int k = 0; k < count && mediaUrls.size() < maxInstagramItems; k++) {
								String mediaId = data.getJSONObject(k).getString("id");
								// Skips an id already loaded, so a later load adds only the items
								// earlier loads left out.
								if (instagramMediaIds.contains(mediaId)) continue;

								JSONObject media = data.getJSONObject(k);
								if (media.getString("media_type").equals("IMAGE")) {
									String mImageUrl = media.getString("media_url");
									// A URL already loaded ends the scan of the rest of this page.
									if (mediaUrls.contains(mImageUrl)) break;

									mediaUrls.add(mImageUrl);
									// Each image is downloaded and decoded just to read its width
									// and height.
									Bitmap bmp = BitmapFactory.decodeStream(new URL(mImageUrl).openConnection().getInputStream());
									int width = bmp.getWidth();       // 사진 너비
									mediaWidths.add(width);
									int height = bmp.getHeight();     // 사진 높이
									mediaHeights.add(height);
									imageUrls.add(mImageUrl);

									String timestamp = media.getString("timestamp");
									// The timestamp is parsed with a numeric zone offset and
									// reformatted as yyyy.MM.dd; onPostExecute later stores it in
									// the entry's url field.
									Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
									String date = new SimpleDateFormat("yyyy.MM.dd").format(d);
									mediaDates.add(date);

									String id = media.getString("id");
									instagramMediaIds.add(id);
								} else if (media.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String timestamp = media.getString("timestamp");
									Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
									String date = new SimpleDateFormat("yyyy.MM.dd").format(d);

									String id = media.getString("id");

									if (media.has("children")) {
										JSONArray childMedia = media.getJSONObject("children").getJSONArray("data");
										for (int j = 0; j < childMedia.length() && mediaUrls.size() < maxInstagramItems; j++) {
											JSONObject m = childMedia.getJSONObject(j);
											m.getString("id");
											if (m.getString("media_type").equals("IMAGE")) {
												String mImageUrl = m.getString("media_url");
												if (mediaUrls.contains(mImageUrl)) break;

												mediaUrls.add(mImageUrl);
												Bitmap bmp = BitmapFactory.decodeStream(new URL(mImageUrl).openConnection().getInputStream());
												int width = bmp.getWidth();       // 사진 너비
												mediaWidths.add(width);
												int height = bmp.getHeight();     // 사진 높이
												mediaHeights.add(height);
												imageUrls.add(mImageUrl);
												mediaDates.add(date);

												id = id + "_" + j;
												instagramMediaIds.add(id);
											}
										}
									}
								}
							}
						}
					}
				} while (mediaUrls.size() < maxInstagramItems && mediaUrls.size() < mediaCount && hasNext == true && body.equals("") == false);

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
		public void onCancelled() {
		}

		@Override
		public void onPreExecute() {
			// Set before the work starts, and cleared only after a successful onPostExecute.
			loadingInstagram = true;

			try {
				loadingDialog = new LoadingDialog(GalriLioSelectImageActivity.this);
				loadingDialog.show();
			} catch (Exception ex) { }
		}

		@Override
		public void onPostExecute(Long result) {
			try {
				if (loadingDialog != null) loadingDialog.dismiss();

				// An exception that reached the outer catch shows a login problem message and
				// closes the activity.
				if (success == false) {
					Toast.makeText(GalriLioSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					if (mediaUrls == null) {
						Log.d("Instagram", "No Photos Available");
					} else {
						// Rebuilds the Instagram session from scratch. entryId is the list index
						// i, which social bookmarks later use as an index into entries.
						BookmarkStore.sessions.elementAt(4).entries.clear();
						BookmarkStore.sessions.elementAt(4).count = mediaUrls.size();

						for (int i = 0; i < mediaUrls.size(); i++) {
							Log.d("Instagram", "URL:"+mediaUrls.get(i));
							ListEntry entry = new ListEntry();
							entry.entryId = i;
							entry.path = instagramMediaIds.get(i);
							entry.description = mediaUrls.get(i);
							entry.extra = imageUrls.get(i);
							entry.tag = imageUrls.get(i);
							// label is the URL without its query and without its first 7
							// characters, with slashes turned into underscores; it names the local
							// copy under snsSharePaths.
							entry.label = entry.description.split("\\?")[0].substring(7).replace("/", "_");
							String[] filenameInfo = entry.description.split("\\?");
							// imageUrl holds the extension after the last dot before the query,
							// for example jpg for a name ending in .jpg. It serves as the file
							// type in the selection checks.
							entry.imageUrl = filenameInfo[0].substring(filenameInfo[0].lastIndexOf(".") + 1);
							entry.width = mediaWidths.get(i);
							entry.height = mediaHeights.get(i);
							entry.url = mediaDates.get(i);
							BookmarkStore.sessions.elementAt(SOURCE_INSTAGRAM).entries.add(entry);
						}

						// Lists every entry of the current source in order before sorting; for
						// social sources, sortItems builds one flat row per photo.
						photoIndexes.clear();
						for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
							photoIndexes.add(i);
						}
						sortItems(0);

						loadingInstagram = false;
					}
				}
			} catch (Exception ex) { }
		}
	}

	// 섹션의 모든 사진이 선택되었는지 확인
	public final void updateSectionCheck(int sectionIndex) {
		// Marks a header checked only if every child photo is bookmarked under the current source.
		// The loop stops at the first missing photo, so sectionItemNum equals children.size() only
		// when all were found. A header with no children is therefore checked.
		ListItem<Integer> section = sectionItems.get(sectionIndex);

		int sectionItemNum = 0;
		for (sectionItemNum=0; sectionItemNum < section.children.size(); sectionItemNum++) {
			int refItemNum = sectionItems.get(section.children.get(sectionItemNum)).value.intValue();

			Long itemId = null;
			if (sourceType == 0) itemId = PhotoCache.items.elementAt(refItemNum).id;
			else itemId = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(refItemNum).entryId;

			boolean exists = false;
			for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
				if (BookmarkStore.bookmarks.get(i).bookId.equals(itemId)
					&& BookmarkStore.bookmarks.get(i).page == sourceType) {
					exists = true;
					break;
				}
			}
			if (exists == false) break;
		}

		section.checked = (sectionItemNum == section.children.size()) ? true : false;
	}
	/**
	 * Maps a position in photoIndexes to its row in sectionItems: the first photo row with the
	 * same index. Returns 0 when none matches.
	 */
	public final int findSectionIndex(int itemIndex) {
		int fIndex = 0;
		for (int j=0; j < sectionItems.size(); j++) {
			// Compares the photo index values as ints.
			if (sectionItems.get(j).type == 2 && photoIndexes.get(itemIndex).intValue() == sectionItems.get(j).value.intValue()) {
				fIndex = j;
				break;
			}
		}

		return fIndex;
	}
	// index번째 사진부터 차례로 빈 프레임에 채우기
	public void selectFromIndex(int index) {
		// Select-all pass starting at position index in photoIndexes. With autoFillMode, it places
		// all remaining photos in one loop. Otherwise it handles one photo and moves on by calling
		// itself, pausing at a low-resolution dialog whose dismiss listener resumes the pass.
		if (index == 0) {
			if (findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}

		PhotoCheckDialog dlg = new PhotoCheckDialog(GalriLioSelectImageActivity.this);
		currentItemIndex = index;

		// Stops when every photo was visited or the cap is reached, refreshing the list and the
		// preview and hiding the loading layout.
		if (index >= photoCount || BookmarkStore.bookmarks.size() >= maxSelectCount) {
			refreshItemList();
			if (previewVisible) refreshPageAdapter();
			else updateSelectedInfo();

			if (findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			return;
		}

		if (autoFillMode) {
			boolean allowLowResolution = this.allowLowResolution;

			int count = 0;
			// Number of photos to walk: the session count for a social source, all device photos
			// for the all-photos album, or the album's own count.
			if (sourceType != 0) count = BookmarkStore.sessions.elementAt(sourceType).count;
			else if (selectedGalleryId < 0) count = PhotoCache.items.size();
			else count = PhotoCache.countItemsInAlbum(selectedGalleryId);

			// Places only photos that are not yet picked, are of a supported type, are within
			// 13000 pixels a side and are within the size cap. Low resolution is accepted only if
			// allowLowResolution is set.
			for (int n = currentItemIndex; n < count && BookmarkStore.bookmarks.size() < maxSelectCount; n++) {
				final Bookmark bookInfo = new Bookmark();
				PhotoItem clickedItem;
				ListEntry clickedItemEntry;
				int clickedImgWidth;
				int clickedImgHeight;
				String itemType;
				long itemSize;
				if (sourceType == 0) {
					clickedItem = PhotoCache.items.elementAt(photoIndexes.get(n));
					clickedImgWidth = clickedItem.width;
					clickedImgHeight = clickedItem.height;
					bookInfo.page = 0;
					bookInfo.bookId = clickedItem.id;
					itemType = clickedItem.extension;
					itemSize = clickedItem.size;
					clickedItemEntry = null;
				} else {
					clickedItemEntry = BookmarkStore.sessions.elementAt(sourceType).entries.get(n);
					clickedImgWidth = clickedItemEntry.width;
					clickedImgHeight = clickedItemEntry.height;
					bookInfo.page = sourceType;
					bookInfo.bookId = clickedItemEntry.entryId;
					itemType = clickedItemEntry.imageUrl;
					clickedItem = null;
					itemSize = 31457280L;
				}

				int x = 0;
				int y = 0;
				EXIT:
				for (int i = 0; i < selectionGrid.size(); i++) {
					for (int j = 0; j < selectionGrid.get(i).size(); j++) {
						if (selectionGrid.get(i).get(j) == false) {
							x = i;
							y = j;
							break EXIT;
						}
					}
				}

				int minWidth = cropSizes.get(x).get(y).width;
				int minHeight = cropSizes.get(x).get(y).height;

				if (BookmarkStore.contains(BookmarkStore.bookmarks, bookInfo) == false
						&& (itemType.toLowerCase().equals("jpg") || itemType.toLowerCase().equals("jpeg")
						|| itemType.toLowerCase().equals("png") || itemType.toLowerCase().equals("heic")
						|| itemType.toLowerCase().equals("heif"))
						&& clickedImgWidth <= 13000 && clickedImgHeight <= 13000 && itemSize <= 31457280L
						&& (allowLowResolution || clickedImgWidth >= minWidth && clickedImgHeight >= minHeight)) {
					// 정상 해상도이거나 해상도 경고를 무시한 경우
					if (sourceType == 0) clickedItem.selected = true;
					else Objects.requireNonNull(clickedItemEntry);

					bookInfo.positionX = x;
					bookInfo.positionY = y;
					BookmarkStore.bookmarks.add(bookInfo);
					selectionGrid.get(x).set(y, true);
					// Each placement moves the preview to the filled page when the preview is
					// shown.
					currentPage = x;

					if (previewVisible) showPage(x);
				}

				// Each visited photo rechecks its date header, whether it was placed or not.
				updateSectionCheck(sectionItems.get(findSectionIndex(n)).sectionIndex);
			}

			refreshItemList();
			if (previewVisible) refreshPageAdapter();
			else updateSelectedInfo();

			if (findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);

			// Auto fill applies to one pass only.
			autoFillMode = false;
			return;
		}

		// Step-by-step path for the photo at currentItemIndex.
		final Bookmark bookInfo = new Bookmark();
		PhotoItem clickedItem;
		ListEntry clickedItemEntry;
		String filePath;
		String itemType;
		long itemSize;
		int clickedImgWidth;
		int clickedImgHeight;
		if (sourceType == 0) {
			clickedItem = PhotoCache.items.elementAt(photoIndexes.get(currentItemIndex));
			bookInfo.bookId = clickedItem.id;
			bookInfo.page = 0;

			if (clickedItem.width == 0 || clickedItem.height == 0) {
				clickedItem.loadDimensions();
				clickedItem.title = PageRenderer.readExifDate(clickedItem.path);
			}

			clickedImgWidth = clickedItem.width;
			clickedImgHeight = clickedItem.height;
			itemType = clickedItem.extension;
			filePath = clickedItem.path;
			itemSize = clickedItem.size;
			clickedItemEntry = null;
		} else {
			clickedItemEntry = BookmarkStore.sessions.elementAt(sourceType).entries.get(currentItemIndex);
			bookInfo.bookId = clickedItemEntry.entryId;
			bookInfo.page = sourceType;

			clickedImgWidth = clickedItemEntry.width;
			clickedImgHeight = clickedItemEntry.height;
			itemType = clickedItemEntry.imageUrl;
			filePath = StoragePaths.snsSharePaths[bookInfo.page]+clickedItemEntry.label;

			itemSize = 31457280L;
			clickedItem = null;
		}

		if (bookInfo.page == 0) dlg.local = false;
		else dlg.local = true;

		// First free frame in row order, the slot this photo would take.
		int cx = 0;
		int cy = 0;
		EXIT:
		for (int i = 0; i < selectionGrid.size(); i++) {
			for (int j = 0; j < selectionGrid.get(i).size(); j++) {
				if (selectionGrid.get(i).get(j) == false) {
					cx = i;
					cy = j;
					break EXIT;
				}
			}
		}

		final int x = cx;
		final int y = cy;
		int minWidth = cropSizes.get(x).get(y).width;
		int minHeight = cropSizes.get(x).get(y).height;

		// Photos already picked and unsupported ones are skipped. Supported ones with enough
		// resolution are placed, and low-resolution ones prepare the dialog.
		if (BookmarkStore.contains(BookmarkStore.bookmarks, bookInfo) == false) {
			if ((itemType.toLowerCase().equals("jpg") || itemType.toLowerCase().equals("jpeg")
					|| itemType.toLowerCase().equals("png") || itemType.toLowerCase().equals("heic")
					|| itemType.toLowerCase().equals("heif")) && clickedImgWidth <= 13000
					&& clickedImgHeight <= 13000 && itemSize <= 31457280L) {
				if (clickedImgWidth >= minWidth && clickedImgHeight >= minHeight) {
					// 해상도 충분하면 곧바로 넣기
					if (bookInfo.page == 0) clickedItem.selected = true;
					else Objects.requireNonNull(clickedItemEntry);

					bookInfo.positionX = x;
					bookInfo.positionY = y;
					bookInfo.flagged = false;
					BookmarkStore.bookmarks.add(bookInfo);
					selectionGrid.get(x).set(y, true);

					currentPage = x;

					showPage(x);

					updateSectionCheck(sectionItems.get(findSectionIndex(currentItemIndex)).sectionIndex);

					// Moves on: ends the pass when all photos were visited or the cap is reached,
					// otherwise handles the next photo by calling itself.
					currentItemIndex++;
					if (currentItemIndex >= photoCount || BookmarkStore.bookmarks.size() >= maxSelectCount) {
						refreshItemList();
						if (previewVisible) refreshPageAdapter();
						else updateSelectedInfo();

						if (findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);

						loadingHandler.removeMessages(0);
						return;
					}

					selectFromIndex(currentItemIndex);
				} else {
					// 그 이외에는 표시되는 이미지의 해상도가 미흡한 경우
					if (bookInfo.page == 0) PhotoCache.items.elementAt(photoIndexes.get(currentItemIndex)).selected = true;
					else Objects.requireNonNull(BookmarkStore.sessions.elementAt(sourceType).entries.get(currentItemIndex));

					// Fills the dialog for the low-resolution photo; it is shown below, and the
					// pass resumes from its dismiss listener.
					dlg.recommendWidth = minWidth;
					dlg.recommendHeight = minHeight;
					dlg.photoWidth = clickedImgWidth;
					dlg.photoHeight = clickedImgHeight;
					dlg.photoPaths.add(filePath);
					dlg.photoTypes.add("LOW");
				}
			} else {
				// 선택 불가능한 사진은 건너뛰기
				updateSectionCheck(sectionItems.get(findSectionIndex(currentItemIndex)).sectionIndex);

				// Skipped photo: same move-on logic as after a placement.
				currentItemIndex++;
				if (currentItemIndex >= photoCount || BookmarkStore.bookmarks.size() >= maxSelectCount) {
					refreshItemList();
					if (previewVisible) refreshPageAdapter();
					else updateSelectedInfo();

					if (findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					loadingHandler.removeMessages(0);
					return;
				}
				selectFromIndex(currentItemIndex);
			}
		} else {
			updateSectionCheck(sectionItems.get(findSectionIndex(currentItemIndex)).sectionIndex);

			currentItemIndex++;
			if (currentItemIndex >= photoCount || BookmarkStore.bookmarks.size() >= maxSelectCount) {
				refreshItemList();
				if (previewVisible) refreshPageAdapter();
				else updateSelectedInfo();

				if (findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				loadingHandler.removeMessages(0);
				return;
			}
			selectFromIndex(currentItemIndex);
		}

		// Only the low-resolution branch adds a path, so the dialog appears only there.
		if (dlg.photoPaths.size() > 0) {
			dlg.show();
			final PhotoItem b = clickedItem;
			final ListEntry t = clickedItemEntry;

			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PhotoCheckDialog d = (PhotoCheckDialog) dialog;

					// Confirming places the photo flagged and sets allowLowResolution; declining
					// leaves the slot free and clears it. A ticked check box turns auto fill on
					// for the rest of the pass.
					if (d.confirmed) {
						if (bookInfo.page == 0) b.selected = true;
						else Objects.requireNonNull(t);

						bookInfo.positionX = x;
						bookInfo.positionY = y;
						bookInfo.flagged = true;
						BookmarkStore.bookmarks.add(bookInfo);
						selectionGrid.get(x).set(y, true);

						currentPage = x;

						allowLowResolution = true;
					} else {
						selectionGrid.get(x).set(y, false);
						allowLowResolution = false;
					}

					updateSectionCheck(sectionItems.get(findSectionIndex(currentItemIndex)).sectionIndex);

					currentItemIndex++;
					if (d.checked == true) autoFillMode = true;
					else autoFillMode = false;

					// Continues with the next photo, or ends the pass with the usual refresh.
					if (currentItemIndex < photoCount && BookmarkStore.bookmarks.size() < maxSelectCount) {
						selectFromIndex(currentItemIndex);
						return;
					}

					refreshItemList();
					if (previewVisible) refreshPageAdapter();
					else updateSelectedInfo();

					if (findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);

					loadingHandler.removeMessages(0);
				}
			});
		}
	}

	// 섹션 전체 선택 시 사진을 차례로 채우는 작업
	public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Fills frames from the photos of pendingSection in the background, one child at a time.
		 * It stops at the first low-resolution photo it must ask about and leaves that photo
		 * staged in dialog. The dialog's dismiss listener then counts that child as done and
		 * starts a new task for the rest.
		 */
		public PhotoCheckDialog dialog;

		@Override
		public Void doInBackground(Void... params) {
			if (BookmarkStore.bookmarks.size() == maxSelectCount) return null;  // 사진을 모두 채운 경우는 중지

			while (remainingAutoSelect > 0) {
				ArrayList<Integer> children = pendingSection.children;
				// Next child: with 5 children and remainingAutoSelect at 5 this is child 0; with 2
				// left it is child 3.
				int sectionPos = children.get(children.size() - remainingAutoSelect);
				// getData() is sectionItems, so value is that row's photo index.
				final int itemNum = itemAdapter.getData().get(sectionPos).value;

				final Bookmark bookInfo = new Bookmark();
				bookInfo.page = sourceType;
				PhotoItem clickedItem;
				ListEntry clickedItemEntry;
				if (sourceType == 0) {
					clickedItem = PhotoCache.items.elementAt(itemNum);
					bookInfo.bookId = clickedItem.id;
					clickedItemEntry = null;
				} else {
					clickedItemEntry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(itemNum);
					bookInfo.bookId = clickedItemEntry.entryId;
					clickedItem = null;
				}

				// Photos already picked are counted as done and skipped.
				int index = BookmarkStore.indexOf(BookmarkStore.bookmarks, bookInfo);
				if (index >= 0) {
					remainingAutoSelect--;
					continue;
				}

				if (clickedItem != null && (clickedItem.width == 0 || clickedItem.height == 0)) {
					clickedItem.loadDimensions();
					clickedItem.title = PageRenderer.readExifDate(clickedItem.path);
				}
				int clickedImgWidth = clickedItem == null ? 0 : clickedItem.width;
				int clickedImgHeight = clickedItem == null ? 0 : clickedItem.height;
				int orientation = clickedItem == null ? 0 : AppUtils.getExifRotation(clickedItem.path);

				if (90 == orientation || 270 == orientation) {
					// 회전된 사진은 가로와 세로를 바꿔서 비교
					if (clickedItem.width > clickedItem.height) {
						clickedImgWidth = clickedItem.height;
						clickedImgHeight = clickedItem.width;
					}
				}

				String itemType;
				String filePath;
				long itemSize;
				if (bookInfo.page == 0) {
					itemType = clickedItem.extension;
					filePath = clickedItem.path;
					itemSize = clickedItem.size;
				} else {
					clickedImgWidth = clickedItemEntry.width;
					clickedImgHeight = clickedItemEntry.height;
					String destFile = StoragePaths.snsSharePaths[bookInfo.page]+clickedItemEntry.label;
					itemType = clickedItemEntry.imageUrl;
					filePath = clickedItemEntry.description;
					final FileCopyTask fTask = new FileCopyTask(clickedItemEntry.tag, PathUtil.concat(destFile, "_.jpg"));
					// The copy's onPreExecute shows the applying layout, so it starts on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() { fTask.execute(); }
					});
					itemSize = 31457280L;
				}
				// A negative side makes the photo unsupported through the type check.
				if (clickedImgWidth < 0 || clickedImgHeight < 0) itemType = "UNKNOWN";

				int x = 0;
				int y = 0;
				EXIT:
				for (int i = 0; i < selectionGrid.size(); i++) {
					for (int j = 0; j < selectionGrid.get(i).size(); j++) {
						if (selectionGrid.get(i).get(j) == false) {
							x = i;
							y = j;
							break EXIT;
						}
					}
				}

				int minWidth = cropSizes.get(x).get(y).width;
				int minHeight = cropSizes.get(x).get(y).height;

				// Orients width and height so that width is never the larger: 4000 x 3000 is
				// compared as 3000 x 4000.
				if (clickedImgWidth > clickedImgHeight) {
					int tmp = clickedImgHeight;
					clickedImgHeight = clickedImgWidth;
					clickedImgWidth = tmp;
				}

				boolean supported = (itemType.toLowerCase().equals("jpg") || itemType.toLowerCase().equals("jpeg")
						|| itemType.toLowerCase().equals("png") || itemType.toLowerCase().equals("heic")
						|| itemType.toLowerCase().equals("heif"))
						&& clickedImgWidth <= 13000 && clickedImgHeight <= 13000 && itemSize <= 31457280L;

				// In auto fill, every supported photo is placed, flagged when below the frame's
				// minimum; unsupported ones are counted and skipped.
				if (autoFillMode) {
					if (supported) {
						// 정상 해상도이거나 해상도 경고를 무시한 경우
						if (bookInfo.page == 0) clickedItem.selected = true;
						else Objects.requireNonNull(clickedItemEntry);

						bookInfo.positionX = x;
						bookInfo.positionY = y;
						if (clickedImgWidth < minWidth || clickedImgHeight < minHeight) bookInfo.flagged = true;
						BookmarkStore.bookmarks.add(bookInfo);
						selectionGrid.get(x).set(y, true);
						boolean c = false;
						for (int j = 0; j < selectionGrid.get(x).size(); j++) {
							if (selectionGrid.get(x).get(j) == false) {
								c = true;
								break;
							}
						}
						// When the slot's page has no empty frame left, currentPage points at the
						// next page.
						if (c == false) x++;

						currentPage = x;
						remainingAutoSelect--;
						if (BookmarkStore.bookmarks.size() == maxSelectCount) return null;  // 사진을 모두 채운 경우는 중지
					} else {
						remainingAutoSelect--;
					}
					continue;
				}

				// Without auto fill, photos with enough resolution are placed at once.
				if (supported) {
					if (clickedImgWidth >= minWidth && clickedImgHeight >= minHeight) {
						// 정상 해상도이면 곧바로 넣기
						if (bookInfo.page == 0) clickedItem.selected = true;
						else Objects.requireNonNull(clickedItemEntry);

						bookInfo.positionX = x;
						bookInfo.positionY = y;
						if (clickedImgWidth < minWidth || clickedImgHeight < minHeight) bookInfo.flagged = true;
						BookmarkStore.bookmarks.add(bookInfo);
						selectionGrid.get(x).set(y, true);
						boolean c = false;
						for (int j = 0; j < selectionGrid.get(x).size(); j++) {
							if (selectionGrid.get(x).get(j) == false) {
								c = true;
								break;
							}
						}
						if (c == false) x++;

						currentPage = x;

						remainingAutoSelect--;
						if (BookmarkStore.bookmarks.size() == maxSelectCount) return null;  // 사진을 모두 채운 경우는 중지
						continue;
					}
					// 해상도가 미흡한 경우 사용자에게 확인
					dialog.photoItem = clickedItem;
					// A low-resolution photo is staged in the dialog and the task ends;
					// onPostExecute shows the dialog when photoItem is set.
					dialog.photoWidth = clickedImgWidth;
					dialog.photoHeight = clickedImgHeight;
					dialog.photoPaths.add(filePath);
					dialog.photoTypes.add("LOW");
					dialog.recommendWidth = minWidth;
					dialog.recommendHeight = minHeight;
					return null;
				}
				// Unsupported photos are counted as done and skipped.
				remainingAutoSelect--;
			}

			return null;
		}

		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			// Each run gets its own dialog. photoItem starts null, and doInBackground sets it when
			// it stages a photo.
			dialog = new PhotoCheckDialog(GalriLioSelectImageActivity.this);
			dialog.local = false;
			dialog.photoItem = null;

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					PhotoCheckDialog dlg = (PhotoCheckDialog) d;

					// On confirmation, the staged device photo is placed flagged in the first free
					// frame, and the check box decides auto fill for the remaining children.
					if (dlg.confirmed) {
						dlg.photoItem.selected = true;

						int freeX = 0;
						int freeY = 0;
						EXIT:
						for (int i = 0; i < selectionGrid.size(); i++) {
							for (int j = 0; j < selectionGrid.get(i).size(); j++) {
								if (selectionGrid.get(i).get(j) == false) {
									freeX = i;
									freeY = j;
									break EXIT;
								}
							}
						}

						final Bookmark bookInfo = new Bookmark();
						bookInfo.page = 0;
						bookInfo.bookId = dlg.photoItem.id;
						bookInfo.flagged = true;
						bookInfo.positionX = freeX;
						bookInfo.positionY = freeY;
						BookmarkStore.bookmarks.add(bookInfo);
						selectionGrid.get(freeX).set(freeY, true);

						boolean c = false;
						for (int j = 0; j < selectionGrid.get(freeX).size(); j++) {
							if (selectionGrid.get(freeX).get(j) == false) {
								c = true;
								break;
							}
						}

						if (c) currentPage = freeX;
						else currentPage = freeX + 1;

						if (dlg.checked == true) autoFillMode = true;
						else autoFillMode = false;
					}

					// Counts the staged child as done either way and continues with a new task,
					// since an AsyncTask instance can be executed only once.
					remainingAutoSelect--;
					new AutoSelectTask().execute();
				}
			});
		}

		@Override
		public void onPostExecute(Void result) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			loadingHandler.removeMessages(0);

			// Shows the staged dialog, if any; its answer drives the next task.
			if (dialog.photoItem != null) dialog.show();

			// When every child was visited or the cap is reached, auto fill ends and the header
			// state, list and preview or strip are refreshed. The first child row of
			// pendingSection gives its header through sectionIndex.
			if ((remainingAutoSelect == 0) || (BookmarkStore.bookmarks.size() == maxSelectCount)) {
				autoFillMode = false;

				updateSectionCheck(sectionItems.get(pendingSection.children.get(0)).sectionIndex);
				refreshItemList();
				if (previewVisible == true) {
					showPage(currentPage);
					refreshPageAdapter();
				} else updateSelectedInfo();
			}
		}
	}

	// 섹션 헤더 선택: 전체 해제 또는 전체 선택
	public static void toggleSection(GalriLioSelectImageActivity theClass, int position) {
		// Header tap: a checked header clears all its photos. An unchecked header starts
		// AutoSelectTask over its children, unless the cap is already reached.
		ListItem<Integer> item = theClass.itemAdapter.getData().get(position);

		// Headers without photos do nothing.
		if (item.children.size() == 0) return;

		if (item.checked == true) {
			item.checked = false;

			PhotoItem clickedItem = null;
			ListEntry clickedItemEntry = null;
			Long itemId = null;

			// Walks the rows just after the header, relying on its children following it in order:
			// a header at row 4 with 3 children covers rows 5, 6 and 7.
			for (int i = 1; i <= item.children.size(); i++) {
				int imgNum = theClass.itemAdapter.getData().get(position+i).value;
				int source = theClass.sourceType;

				if (source == 0) {
					clickedItem = PhotoCache.items.elementAt(imgNum);
					itemId = clickedItem.id;
				} else {
					clickedItemEntry = BookmarkStore.sessions.elementAt(source).entries.elementAt(imgNum);
					itemId = clickedItemEntry.entryId;
				}

				int k;
				for (k=0; k < BookmarkStore.bookmarks.size(); k++) {
					if (BookmarkStore.bookmarks.get(k).bookId.equals(itemId)
							&& BookmarkStore.bookmarks.get(k).page == source) break;
				}
				if (k >= BookmarkStore.bookmarks.size()) k = -1;
				if (k >= 0) {
					Bookmark b = BookmarkStore.bookmarks.get(k);

					if (b.page == 0) clickedItem.selected = false;
					else Objects.requireNonNull(clickedItemEntry);

					// Removes the bookmark, frees its slot, and refreshes either the preview on
					// the freed page or the strip.
					BookmarkStore.remove(BookmarkStore.bookmarks, b);
					theClass.selectionGrid.get(b.positionX).set(b.positionY, false);

					if (theClass.previewVisible == true) {
						theClass.showPage(b.positionX);
						theClass.refreshPageAdapter();
					} else {
						theClass.updateSelectedInfo();
					}
				}
			}

			theClass.refreshItemList();
		} else {
			if (BookmarkStore.bookmarks.size() == theClass.maxSelectCount) {
				theClass.showMessage(theClass.maxSelectCount + "장의 사진을 선택해 주십시오.");
				return;
			}

			// Sets up the task's work list before starting it.
			theClass.pendingSection = item;
			theClass.remainingAutoSelect = item.children.size();
			theClass.new AutoSelectTask().execute();
		}
	}

	/**
	 * Dispatches all button taps. Cases that end with break fall through to updateSelectedInfo at
	 * the bottom; every other case returns.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clears every selection: device photos lose their selected flag, every frame is freed,
		// every header is unchecked, both auto-fill flags are reset and the bookmark list is
		// emptied.
		case R.id.btnAllRemoveSelected:
			for (Bookmark bookInfo : BookmarkStore.bookmarks) {
				if (bookInfo.page == 0) {
					PhotoCache.findItem(bookInfo.bookId).selected = false;
					continue;
				}
				Objects.requireNonNull(BookmarkStore.sessions.elementAt(bookInfo.page).entries.elementAt(bookInfo.bookId.intValue()));
			}

			for (int i = 0; i < selectionGrid.size(); i++) {
				for (int j = 0; j < selectionGrid.get(i).size(); j++) {
					selectionGrid.get(i).set(j, false);
				}
			}

			for (int i = 0; i < sectionItems.size(); i++) {
				if (sectionItems.get(i).checked == true)
					sectionItems.get(i).checked = false;
			}

			autoFillMode = false;
			allowLowResolution = false;
			BookmarkStore.bookmarks.clear();

			refreshItemList();
			break;
		// Select all: counts the photos to walk, reports those that cannot be used, then starts
		// the select-all pass from position 0.
		case R.id.btnAllSelect: {
			if (BookmarkStore.bookmarks.size() >= maxSelectCount) return;

			if (sourceType != 0) {
				photoCount = BookmarkStore.sessions.elementAt(sourceType).count;
			} else if (selectedGalleryId < 0) {
				photoCount = PhotoCache.items.size();
			} else {
				photoCount = PhotoCache.countItemsInAlbum(selectedGalleryId);
			}

			// 선택할 수 없는 사진 목록을 모아서 알려주기
			PhotoCheckDialog dlg = new PhotoCheckDialog(GalriLioSelectImageActivity.this);

			// Pre-scan that lists unusable photos not yet picked, with a reason code for each; it
			// places nothing. For social sources it also starts a copy of every photo.
			for (int i = 0; i < photoCount; i++) {
				Long photoId;
				int currentPhotoWidth;
				int currentPhotoHeight;
				String currentPhotoType;
				String filePath;
				long currentPhotoSize;
				int page;
				if (sourceType == 0) {
					PhotoItem currentPhoto = PhotoCache.items.elementAt(photoIndexes.get(i));
					photoId = currentPhoto.id;
					currentPhotoWidth = currentPhoto.width;
					currentPhotoHeight = currentPhoto.height;
					currentPhotoType = currentPhoto.extension;
					filePath = currentPhoto.path;
					currentPhotoSize = currentPhoto.size;
					page = 0;
				} else {
					ListEntry currentSnsPhoto = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
					photoId = currentSnsPhoto.entryId;
					page = sourceType;
					currentPhotoWidth = currentSnsPhoto.width;
					currentPhotoHeight = currentSnsPhoto.height;
					currentPhotoType = currentSnsPhoto.imageUrl;
					filePath = StoragePaths.snsSharePaths[page]+currentSnsPhoto.label;
					FileCopyTask fTask = new FileCopyTask(currentSnsPhoto.tag, PathUtil.concat(filePath, "_.jpg"));
					fTask.execute();
					currentPhotoSize = 31457280L;
				}
				if (page == 0) dlg.local = false;
				else dlg.local = true;

				boolean found = false;
				for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
					if (BookmarkStore.bookmarks.get(j).bookId.equals(photoId)
						&& BookmarkStore.bookmarks.get(j).page == page) {
						found = true;
						break;
					}
				}

				// An unsupported type gives PNG. Within 13000 pixels a side, a size above the cap
				// gives SIZE and anything else passes. A larger side gives HIGH.
				if (found == false) {
					if (!currentPhotoType.toLowerCase().equals("jpg") && !currentPhotoType.toLowerCase().equals("jpeg")
							&& !currentPhotoType.toLowerCase().equals("png") && !currentPhotoType.toLowerCase().equals("heic")
							&& !currentPhotoType.toLowerCase().equals("heif")) {
						dlg.photoPaths.add(filePath);
						dlg.photoTypes.add("PNG");
					} else if (currentPhotoWidth <= 13000 && currentPhotoHeight <= 13000) {
						if (currentPhotoSize <= 31457280L) continue;
						dlg.photoPaths.add(filePath);
						dlg.photoTypes.add("SIZE");
					} else {
						dlg.photoPaths.add(filePath);
						dlg.photoTypes.add("HIGH");
					}
				}
			}

			if (dlg.photoPaths.size() > 0) {
				dlg.show();
			}

			selectFromIndex(0);
			return;
		}
		case R.id.btnBack:
			onBackPressed();
			return;
		case R.id.btnGoNextPage:
			if (currentPage < pageCount - 1) {
				currentPage++;
				showPage(currentPage);
			}
			return;
		case R.id.btnGoPrevPage:
			if (currentPage > 0) {
				currentPage--;
				showPage(currentPage);
			}
			return;
		case R.id.btnNext:
			// With frames still empty, the user must confirm before going to the editor.
			if (BookmarkStore.bookmarks.size() != maxSelectCount) {
				Dialog commonDialog = new LabeledConfirmDialog(GalriLioSelectImageActivity.this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
				commonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (((LabeledConfirmDialog) dialog).confirmed) goToEdit();
					}
				});
				commonDialog.show();
				return;
			}
			goToEdit();
			return;
		// Each social button opens its login screen when the session has no photos yet, and
		// onActivityResult finishes the switch. Otherwise it makes that source current, lists all
		// its entries and sorts them.
		case R.id.btnSNSFacebook:
			snsExpanded = false;

			if (BookmarkStore.sessions.elementAt(SOURCE_FACEBOOK).count == 0) {
				startActivityForResult(new Intent(this, FacebookLoginActivity.class), REQUEST_FACEBOOK_LOGIN);
				overridePendingTransition(0, 0);

				return;
			}

			sourceType = SOURCE_FACEBOOK;

			titleText.setText("페이스북");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);

			photoIndexes.clear();
			// The loop body is empty; all the work happens in the update expression.
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {}

			sortItems(0);
			return;
		case R.id.btnSNSGoogle:
			snsExpanded = false;

			if (BookmarkStore.sessions.elementAt(SOURCE_GOOGLE).count == 0) {
				startActivityForResult(new Intent(GalriLioSelectImageActivity.this,
						GoogleSignInActivity.class), REQUEST_GOOGLE_LOGIN);
				overridePendingTransition(0, 0);

				return;
			}

			sourceType = SOURCE_GOOGLE;

			titleText.setText("구글드라이브");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);

			photoIndexes.clear();
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {}

			sortItems(0);
			return;
		case R.id.btnSNSInstagram:
			snsExpanded = false;

			if (BookmarkStore.sessions.elementAt(SOURCE_INSTAGRAM).count == 0) {
				startActivityForResult(new Intent(GalriLioSelectImageActivity.this,
						InstagramLoginActivity.class), REQUEST_INSTAGRAM_LOGIN);
				overridePendingTransition(0, 0);

				return;
			}

			sourceType = SOURCE_INSTAGRAM;

			titleText.setText("인스타그램");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);

			photoIndexes.clear();
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {}

			sortItems(0);
			return;
		case R.id.btnSNSKakao:
			snsExpanded = false;

			if (BookmarkStore.sessions.elementAt(SOURCE_KAKAO).count == 0) {
				startActivityForResult(new Intent(GalriLioSelectImageActivity.this,
						NewKaKaoLoginActivity.class), REQUEST_KAKAO_LOGIN);
				overridePendingTransition(0, 0);

				return;
			}

			sourceType = SOURCE_KAKAO;

			titleText.setText("카카오스토리");
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			snsBottomLayout.setVisibility(View.GONE);

			photoIndexes.clear();
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {}

			sortItems(0);
			return;
		case R.id.btnSNSPhone:
		case R.id.txtDetailTitle:
			// While the chooser is open, this tap closes it. The device source rebuilds the album
			// list, which reselects the album; a social source repeats its button's tap.
			if (snsExpanded == true) {
				// 펼쳐진 목록을 닫고 현재 소스로 돌아가기
				snsExpanded = false;
				if (sourceType == 0) {
					populateGalleries();
					return;
				}
				if (sourceType == SOURCE_KAKAO) onClick(findViewById(R.id.btnSNSKakao));
				else if (sourceType == SOURCE_GOOGLE) onClick(findViewById(R.id.btnSNSGoogle));
				else if (sourceType == SOURCE_FACEBOOK) onClick(findViewById(R.id.btnSNSFacebook));
				else if (sourceType == SOURCE_INSTAGRAM) onClick(findViewById(R.id.btnSNSInstagram));
				return;
			}
			// Otherwise opens the chooser and hides the preview and the photo list.
			subPhoneLayout.setVisibility(View.VISIBLE);
			titleText.setText("모든 사진");
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);

			previewToggle.setVisibility(View.GONE);
			previewLayout.setVisibility(View.GONE);
			imageLayout.setVisibility(View.GONE);

			snsBottomLayout.setVisibility(View.VISIBLE);
			snsExpanded = true;
			return;
		// Hiding the preview shows the bottom strip and breaks to updateSelectedInfo to fill it;
		// showing the preview refreshes its adapter instead.
		case R.id.btnUpDownPreview:
			if (previewVisible == true) {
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

			refreshPageAdapter();
			return;
		// The chosen item's index becomes sortOrder and re-sorts the list.
		case R.id.txtSortType:
			final AlertDialog.Builder ad = new AlertDialog.Builder(GalriLioSelectImageActivity.this, AlertDialog.THEME_HOLO_LIGHT);

			ad.setTitle("정렬방식선택");
			ad.setItems(sortNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sortOrder = which;
					sortItems(which);
				}
			});

			ad.create().show();
			return;
		default:
			return;
		}

		// Reached only by the cases that break.
		updateSelectedInfo();
	}

	/**
	 * Rebuilds sectionItems from photoIndexes and refreshes the list and the preview or strip.
	 * Device photos are sorted by val and grouped under one header per date. Social sources get
	 * one row per photo, with no headers.
	 */
	public final void sortItems(int val) {
		sectionItems.clear();

		if (sourceType == 0) {
			// 사진들을 정렬
			if (val == 0) {
				// Order 0 compares the second photo's dateTaken with the first, so the newest
				// comes first; order 1 puts the oldest first. Orders 2 and above compare the date
				// strings, newest first for 2.
				Collections.sort(photoIndexes, new Comparator<Integer>() {
					@Override
					public int compare(Integer imgIndex1, Integer imgIndex2) {
						Long       t1  =  PhotoCache.items.elementAt(imgIndex2).dateTaken;
						Long       t2  =  PhotoCache.items.elementAt(imgIndex1).dateTaken;

						return  t1.compareTo(t2);
					}
				});
			} else if (val == 1) {
				Collections.sort(photoIndexes, new Comparator<Integer>() {
					@Override
					public int compare(Integer imgIndex1, Integer imgIndex2) {
						Long       t1  =  PhotoCache.items.elementAt(imgIndex1).dateTaken;
						Long       t2  =  PhotoCache.items.elementAt(imgIndex2).dateTaken;

						return  t1.compareTo(t2);
					}
				});
			} else if (val == 2) {
				Collections.sort(photoIndexes, new Comparator<Integer>() {
					@Override
					public int compare(Integer imgIndex1, Integer imgIndex2) {
						String     t1  =  PhotoCache.items.elementAt(imgIndex2).date;
						String     t2  =  PhotoCache.items.elementAt(imgIndex1).date;

						return  t1.compareTo(t2);
					}
				});
			} else {
				Collections.sort(photoIndexes, new Comparator<Integer>() {
					@Override
					public int compare(Integer imgIndex1, Integer imgIndex2) {
						String     t1  =  PhotoCache.items.elementAt(imgIndex1).date;
						String     t2  =  PhotoCache.items.elementAt(imgIndex2).date;

						return  t1.compareTo(t2);
					}
				});
			}

			// 날짜별 섹션으로 다시 표시
			String lastDate = "-1";
			// lastDate starts as -1, so the first shown photo opens a header; last holds the year
			// of the previous dated header.
			String sectionTitle = "";
			int sectionIndex = -1;
			int last = 0;

			ListItem<Integer> section = null;

			for (int j = 0; j < photoIndexes.size(); j++) {
				int index = j;

				// Only photos whose checked is null or true are listed.
				Boolean checked = PhotoCache.items.elementAt(photoIndexes.get(index)).checked;
				if (checked == null || checked == true) {

					String currentDate = PhotoCache.items.elementAt(photoIndexes.get(index)).date;
					if (lastDate.equals(currentDate) == false) {
						sectionTitle = "촬영일 없음";
						// Dates are split on dots, or on dashes when that gives fewer than three
						// parts. The year is shown only when it differs from the previous dated
						// header's year; a header in the same year as the one before shows month,
						// day and weekday only.
						if (currentDate.equals("") != true && currentDate.equals("1970.1.1") != true) {
							String[] dates = currentDate.split("\\.");
							if (dates.length < 3) {
								dates = currentDate.split("-");
							}
							if (dates.length >= 3) {
								int year = Integer.valueOf(dates[0]);
								int month = Integer.valueOf(dates[1]);
								int day = Integer.valueOf(dates[2]);
								String dayName = androidx.fragment.app.WeekdaysAndRows.appendWeekday(year, month, day, new StringBuilder(), "요일");
								if (last == year) {
									sectionTitle = String.format("%d월 %d일 %s", month, day, dayName);
								} else {
									sectionTitle = String.format("%d년 %d월 %d일 %s", year, month, day, dayName);
								}
								last = year;
							}
						}

						// Today's and yesterday's dates override the title.
						if (currentDate.equals(PageRenderer.getCurrentDate())) {
							sectionTitle = "오늘";
						} else if (currentDate.equals(PageRenderer.getYesterdayDate())) {
							sectionTitle = "어제";
						}

						// When a new header opens, the previous header is complete and its check
						// state is computed.
						if (sectionIndex != -1) updateSectionCheck(sectionIndex);

						section = new ListItem<>(Integer.valueOf(0), 1, sectionTitle);
						sectionItems.add(section);

						sectionIndex = sectionItems.size()-1;
						lastDate = currentDate;
					}
					// Photo row carrying its header's row in sectionIndex.
					sectionItems.add(new ListItem<>(photoIndexes.get(index), 2, sectionTitle, sectionIndex));

					// The row position is kept in the photo's orientation field; the strip's
					// remove listener reads it back to find the header.
					PhotoCache.items.elementAt(photoIndexes.get(index)).orientation = sectionItems.size()-1;
					if (sectionTitle != null) BundleUtils.addLastIndex(sectionItems, 1, section.children);
				}
			}
		} else {
			// Social photos get flat rows without headers or sectionIndex.
			for (int i = 0; i < photoIndexes.size(); i++) {
				sectionItems.add(new ListItem<>(photoIndexes.get(i), 2, ""));
			}
		}

		// Also restores the preview or strip layout to match previewVisible.
		refreshItemList();
		if (previewVisible == true) {
			previewLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			previewToggle.setBackgroundResource(R.drawable.btn_up);
			previewToggle.setVisibility(View.VISIBLE);

			refreshPageAdapter();
		} else {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			previewToggle.setBackgroundResource(R.drawable.btn_down);
			previewToggle.setVisibility(View.VISIBLE);

			updateSelectedInfo();
		}
	}

	/**
	 * Builds the book's page images from selectionGrid and the bookmarks and lists social photos
	 * whose local copy is still missing. It then opens GalriLioMakeProductActivity and closes this
	 * screen.
	 */
	public void goToEdit() {
		ArrayList<String> mediaUrls = new ArrayList<String>();
		ArrayList<String> filePaths = new ArrayList<String>();

		// 아직 내려받지 않은 SNS 사진의 주소와 저장 경로 모으기
		for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
			Bookmark bmark = BookmarkStore.bookmarks.get(i);
			if (bmark.page == 0) continue;

			ListEntry sns = BookmarkStore.sessions.elementAt(bmark.page).entries.elementAt(bmark.bookId.intValue());

			// A social photo whose local file does not exist yet is added to the lists sent as
			// Url_List and File_Path.
			if (FileUtils.exists(new File(StoragePaths.snsSharePaths[bmark.page]+sns.label)) == false) {
				ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(mediaUrls, sns.description).append(StoragePaths.snsSharePaths[bmark.page]), sns.label, filePaths);
			}
		}

		// Rebuilt from scratch in grid order: one PageImage per frame, null for an empty frame.
		bookInfo.pageImageGrid.clear();
		for (int i = 0; i < selectionGrid.size(); i++) {
			ArrayList<PageImage> printPage = LayoutHelpers.newList();
			for (int j = 0; j < selectionGrid.get(i).size(); j++) {
				PageImage pImage = new PageImage();

				// A filled slot without a matching bookmark keeps an empty PageImage.
				if (selectionGrid.get(i).get(j) == true) {
					for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
						final Bookmark bmark = BookmarkStore.bookmarks.get(k);
						if ((bmark.positionX == i) && (bmark.positionY == j)) {
							if (bmark.page == 0) {
								PhotoItem b = PhotoCache.findItem(bmark.bookId);
								// Size and EXIF date are loaded if still unknown, so the editor
								// receives the file's dimensions.
								if (b.width == 0 || b.height == 0) {
									b.loadDimensions();
									b.title = PageRenderer.readExifDate(b.path);
								}
								pImage.timestamp = b.id;
								pImage.name = b.path;
								// type2 holds the EXIF rotation of the image file.
								pImage.type2 = AppUtils.getExifRotation(pImage.name);
								pImage.imageWidth = b.width;
								pImage.imageHeight = b.height;
							} else {
								ListEntry sns = BookmarkStore.sessions.elementAt(bmark.page).entries.get(bmark.bookId.intValue());
								pImage.timestamp = sns.entryId;
								pImage.name = StoragePaths.snsSharePaths[bmark.page]+sns.label;
								pImage.type2 = AppUtils.getExifRotation(sns.description);
								pImage.imageWidth = sns.width;
								pImage.imageHeight = sns.height;
							}

							break;
						}
					}
				} else {
					pImage = null;
				}

				printPage.add(pImage);
			}
			bookInfo.pageImageGrid.add(printPage);
		}

		Intent intent = new Intent(this, GalriLioMakeProductActivity.class);
		intent.putExtra("GalriLio", bookInfo);
		intent.putExtra("Layout", layoutInfo);
		intent.putExtra("Url_List", mediaUrls);
		intent.putExtra("File_Path", filePaths);

		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * When loadNewPhotos reports new photos, the album list is rebuilt, which also reselects the
	 * current album.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// 처음 시작할 때는 건너뛰고 다른 화면에서 돌아올 때만 갱신
		if (skipResumeRefresh) skipResumeRefresh = false;
		else if (loadNewPhotos()) populateGalleries();
	}

	/**
	 * Only OK results are handled. REQUEST_SELECT replaces selectionGrid with the viewer's grid
	 * and refreshes. Each login result makes its source current and falls through to sortItems(0).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_SELECT) {
				// Get list of selected items
				selectionGrid = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");

				refreshItemList();
				if (previewVisible == true) refreshPageAdapter();
				else updateSelectedInfo();
				return;
			} else if (requestCode == REQUEST_KAKAO_LOGIN) {
				sourceType = SOURCE_KAKAO;

				titleText.setText("카카오스토리");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				photoIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {}
			} else if (requestCode == REQUEST_GOOGLE_LOGIN) {
				sourceType = SOURCE_GOOGLE;

				titleText.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				photoIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {}
			} else if (requestCode == REQUEST_FACEBOOK_LOGIN) {
				sourceType = SOURCE_FACEBOOK;

				titleText.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				photoIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {}
			} else if (requestCode == REQUEST_INSTAGRAM_LOGIN) {
				sourceType = SOURCE_INSTAGRAM;

				titleText.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				photoIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndexes, i, 1)) {}
			} else return;

			// Reached by the login branches only; REQUEST_SELECT returns early and unknown codes
			// return in the else.
			sortItems(0);
		}
	}

	/**
	 * Back asks for confirmation. On yes, it opens the design screen, closes this one and clears
	 * the shared bookmark list.
	 */
	@Override
	public void onBackPressed() {
		Dialog commonDialog = new LabeledConfirmDialog(GalriLioSelectImageActivity.this,
				"편집을 취소하고\n디자인 선택으로 이동하시겠습니까?",
				"예", "아니오");
		commonDialog.show();
		commonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((LabeledConfirmDialog) dialog).confirmed) {
					Intent intent = new Intent(GalriLioSelectImageActivity.this, GalriLioDesignSelectActivity.class);

					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);

					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}

	// 기기 앨범 목록 표시
	public final void populateGalleries() {
		// Rebuilds the album list: row 0 is all photos with id -1, followed by one row per album.
		// Each row and its photo view switch the list to that album. One row is tapped
		// programmatically so the list matches the current selection.
		galleryListLayout.removeAllViews();

		int galleryCount = PhotoCache.albums.size();
		TextView txtGalleryName;

		LayoutInflater vi = LayoutInflater.from(this);

		for (int i=0; i < galleryCount+1; i++) {
			View convertView = vi.inflate(R.layout.selgallery_item, null);

			int galleryId;
			if (i == 0) {
				txtGalleryName = convertView.findViewById(R.id.txtGalleryName);
				txtGalleryName.setText("모든 사진");

				txtGalleryName = convertView.findViewById(R.id.txtTotalCount);
				CountTextFormatter.setCount(PhotoCache.items, new StringBuilder(), "장", txtGalleryName);

				// The all-photos thumbnail uses the first album's first photo.
				if (PhotoCache.albums.size() > 0) {
					PhotoAlbum di = PhotoCache.albums.elementAt(0);

					try {
						String uri = "file://" + PhotoCache.findItem(di.firstItemId).path;
						imageLoader.displayImage(uri, (ImageView)convertView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					} catch (Exception ex) {
					} catch (OutOfMemoryError err) {
						err.printStackTrace();
					}
				}
				galleryId = -1;
			} else {
				PhotoAlbum di = PhotoCache.albums.elementAt(i-1);
				galleryId = di.albumId;

				txtGalleryName = convertView.findViewById(R.id.txtGalleryName);
				txtGalleryName.setText(di.bucketName);

				txtGalleryName = convertView.findViewById(R.id.txtTotalCount);
				TextFormatter.setText(new StringBuilder(), di.itemCount, "장", txtGalleryName);

				try {
					String uri = "file://" + PhotoCache.findItem(di.firstItemId).path;
					imageLoader.displayImage(uri, (ImageView)convertView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				} catch (Exception ex) {
				} catch (OutOfMemoryError err) {
					err.printStackTrace();
				}
			}

			// The row's tag holds the album id that its click handler reads back.
			convertView.setTag(Integer.valueOf(galleryId));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedGalleryId = (Integer)view.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);

					// An album id that no longer exists stops here, after the chooser has already
					// closed.
					if (selectedGalleryId >= 0) {
						selectedGallery = PhotoCache.findAlbum(selectedGalleryId);
						if (selectedGallery == null) return;

						titleText.setText(selectedGallery.bucketName);
					} else titleText.setText("모든 사진");

					// Lists the matching device photos, makes the device the source, scrolls to
					// the top and sorts with the saved order.
					photoIndexes.clear();

					for (int i = 0, count = PhotoCache.items.size(); i < count; i++) {
						PhotoItem photo = PhotoCache.items.elementAt(i);
						if ((selectedGalleryId < 0) || (photo.albumId == selectedGalleryId)) {
							photoIndexes.add(i);
						}
					}
					snsExpanded = false;
					sourceType = 0;
					itemRecycler.scrollToPosition(0);

					sortItems(sortOrder);
				}

			});
			// The photo view gets the same handling; its click reads the album id from the photo
			// view's own tag.
			MiscUtils.tagAndFindView(galleryId,
					convertView.findViewById(R.id.imgGalleryPhoto), convertView, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedGalleryId = (Integer)v.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);

					if (selectedGalleryId >= 0) {
						selectedGallery = PhotoCache.findAlbum(selectedGalleryId);
						if (selectedGallery == null) return;

						titleText.setText(selectedGallery.bucketName);
					} else titleText.setText("모든 사진");

					photoIndexes.clear();

					for (int i = 0, count = PhotoCache.items.size(); i < count; i++) {
						PhotoItem photo = PhotoCache.items.elementAt(i);
						if ((selectedGalleryId < 0) || (photo.albumId == selectedGalleryId)) {
							photoIndexes.add(i);
						}
					}

					snsExpanded = false;
					sourceType = 0;
					itemRecycler.scrollToPosition(0);

					sortItems(sortOrder);
				}
			});

			// 처음에는 전체 사진을, 이후에는 선택되어 있던 앨범을 다시 선택
			if (i == 0 && (firstGalleryLoad == true || selectedGalleryId < 0)) {
				// On the first build, or when the all-photos row is current, row 0 is tapped;
				// later builds tap the row of the current album instead.
				convertView.callOnClick();
				firstGalleryLoad = false;
			} else if (galleryId == selectedGalleryId) {
				convertView.callOnClick();
			}

			// The last row hides its divider.
			if (i == galleryCount) convertView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);

			galleryListLayout.addView(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	// SNS 사진을 기기에 내려받는 작업
	public class FileCopyTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Copies a social photo's image to the given local path in the background unless the file
		 * already exists. Meanwhile it shows the applying overlay and animation and blocks photo
		 * taps.
		 */
		public String url;
		public String path;

		public FileCopyTask(String url, String path) {
			this.url = url;
			this.path = path;
		}

		@Override
		public Void doInBackground(Void... params) {
			File file = new File(path);

			// An existing file is not downloaded again.
			if (file.exists() == false) {
				AppUtils.downloadToFile(url, path);
			}

			return null;
		}

		@Override
		public void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null) findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			applyAnimHandler.sendEmptyMessage(0);

			clickEnabled = false;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Redraws the preview once the copy has finished, then hides the overlay and stops the
			// animation.
			refreshPageAdapter();
			if (findViewById(R.id.applyLayout) != null) findViewById(R.id.applyLayout).setVisibility(View.GONE);
			applyAnimHandler.removeMessages(0);

			clickEnabled = true;
			runOnUiThread(new Runnable() {
				public void run() { }
			});
		}
	}
}
