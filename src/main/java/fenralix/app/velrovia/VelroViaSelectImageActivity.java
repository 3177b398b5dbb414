/*
 * Lets the user pick exactly requiredCount photos for a print product, from the phone gallery or
 * from a signed-in Kakao, Google Drive, Facebook or Instagram source, and then opens the product
 * editor with them. Each pick is a Bookmark in the shared BookmarkStore.bookmarks list, and its
 * slot (positionX, positionY) is mirrored in selectionGrid, while sizeGrid holds the minimum pixel
 * size that onCreate computes for each slot. buildItemList turns photoIndexList into gridItems
 * (date headers and photo cells) and setupAdapter draws them; taps, header toggles, auto-select
 * passes and zoom-viewer results all edit bookmarks and selectionGrid, then refresh either the
 * rendered preview or the bottom selection bar. onCreate starts a chain of handlers that waits for
 * the gallery load and a measured layout before building the album list. goToMakeProduct orders
 * the bookmarks by slot into the draft and starts the editor.
 */
package fenralix.app.velrovia;

import android.app.AlertDialog;
import android.app.Dialog;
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

import adapter.FaceCheckConfig;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import decoration.DividerDecoration;

import app.upload.ConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;
import app.upload.PhotoWarningDialog;


import app.printsquare.GraphApiClient;

import items.ImageSize;
import items.ListItem;

import drag.ItemDragListener;

import util.ContentValuesHelper;
import measure.MeasureFormatter;

import http.RequestParam;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList.ListEntry;

import app.network.MiscUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.print.PhotoInfo;

import app.velrovia.support.VelroViaConfigLoader;
import app.velrovia.support.VelroViaDraft;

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

import app.text.TextFormatter;

public class VelroViaSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {
	/**
	 * Name of the SharedPreferences file read by the scroll listener in setupAdapter to get the
	 * stored Instagram session before loading more Instagram photos.
	 */
	private final static String SharedPreferencesName = "fenralix_photo";

	/**
	 * Page loader shared with the renderer: onCreate reads the page size and each slot's frame
	 * size from it, and updatePreview passes it to PageRenderer.renderPage. onCreate dereferences
	 * it without a check, so it must be set before this activity is created.
	 */
	public static VelroViaPageLoader sPrintProvider;
	/**
	 * Header whose children SelectionTask walks; toggleHeaderSelection sets it just before
	 * starting the task, and onPostExecute uses its first child to refresh the header's check
	 * mark.
	 */
	public ListItem<Integer> selectedHeader;
	public LinearLayout listLayout;
	public LinearLayout loadingLayout;
	public LinearLayout snsBottomLayout;
	public LinearLayout bottomLayout;
	public TextView titleText;
	public RelativeLayout subPhoneLayout;
	public RecyclerView recyclerView;
	public RelativeLayout imageLayout;
	public BaseHeaderAdapter<ListItem<Integer>> adapter;
	/**
	 * Number of photos autoSelectPhotos may walk. The btnAllSelect click and the autoFill branch
	 * set it from the SNS session count, the size of the whole photo cache, or the item count of
	 * the chosen album.
	 */
	public int photoCount;
	/**
	 * Set from the tag of the tapped album row in buildGalleryList, which holds the album's
	 * albumId rather than a row index; buildGalleryList also re-clicks the row whose key matches
	 * this value.
	 */
	public int selectedGalleryId; // -1: 전체, 0~n: 나머지
	public ImageView previewImage;
	public PhotoAlbum selectedGallery;
	/**
	 * Product draft from the starting intent. frameType, widthKey, copyCount and itemCount drive
	 * slot sizing and the preview, and goToMakeProduct appends one PhotoInfo or null per slot to
	 * its items list before passing it on.
	 */
	public VelroViaDraft product;
	public RelativeLayout previewLayout;
	public RelativeLayout previewToggle;
	/**
	 * Number of photos the product needs, copied from product.itemCount; it is the length of the
	 * single selectionGrid and sizeGrid row. A value of 1 switches the screen to single-tap mode,
	 * where the first accepted photo opens the editor at once.
	 */
	public int requiredCount;

	// 사진 소스 번호 (0: 휴대폰)
	public int kakaoSource = 1; // 카카오톡
	public int googleSource = 2; // 구글
	public int facebookSource = 3; // 페이스북
	public int instagramSource = 4; // 인스타그램

	// 액티비티 요청 코드
	public int zoomRequestCode = 10;
	/**
	 * Request codes matched in onActivityResult; each successful login result switches sourceType
	 * to the matching source and lists that session's entries.
	 */
	public int kakaoLoginRequestCode = 21;
	public int googleLoginRequestCode = 22;
	public int facebookLoginRequestCode = 23;
	public int instagramLoginRequestCode = 24;

	/**
	 * Current photo source. 0 is the phone gallery; the other values double as indexes into
	 * BookmarkStore.sessions and StoragePaths.snsSharePaths and as Bookmark.page, so a bookmark
	 * always records which source its bookId belongs to.
	 */
	public int sourceType = 0;
	/**
	 * Flat list the adapter shows. Type 1 items are date headers whose children hold the grid
	 * positions of their photo rows; type 2 items hold in value an index into PhotoCache.items or
	 * the session entries, and in headerIndex the position of their header.
	 */
	public List<ListItem<Integer>> gridItems = new ArrayList<>();
	/**
	 * Index picked in the sort dialog: 0 sorts newest first and 1 oldest first by dateTaken. Album
	 * taps rebuild the list with this order, while source switches rebuild with order 0.
	 */
	public int sortOrder = 0;
	public String sortLabels[] = {"생성일 최신순", "생성일 오래된순"};
	/**
	 * Indexes of the photos in the current album or source, in display order; buildItemList sorts
	 * it in place. It is also handed to the zoom viewer and read by autoSelectPhotos by position.
	 */
	public ArrayList<Integer> photoIndexList = new ArrayList<>();
	/**
	 * True while the rendered page preview is shown, false while the bottom selection bar is
	 * shown; most selection changes refresh whichever of the two is visible.
	 */
	public boolean previewExpanded = true;
	/**
	 * Minimum width and height per slot, in the same shape as selectionGrid; onCreate builds one
	 * row of requiredCount entries, and each selection check compares a photo against the entry
	 * for its slot.
	 */
	public ArrayList<ArrayList<ImageSize>> sizeGrid = new ArrayList<ArrayList<ImageSize>>();
	/**
	 * Position in photoIndexList that the one-at-a-time path of autoSelectPhotos is examining; the
	 * warning dialog's dismissal listener advances it past a rejected photo.
	 */
	public int currentIndex = 0;
	/**
	 * False while a FileDownloadTask is running, so photo taps are ignored until the SNS download
	 * finishes and the preview is refreshed.
	 */
	public boolean clickEnabled = true;
	/**
	 * Makes the first buildGalleryList call click the "all photos" row once, which fills the grid
	 * on first load.
	 */
	public boolean firstGalleryPending = true;
	/**
	 * Whether the source picker panel is open; the title text and phone button toggle it, and
	 * picking an album or source closes it.
	 */
	public boolean snsMenuOpen = false;
	/**
	 * Set when the header decoration's drag-end callback toggles a header, so the next long-click
	 * callback is swallowed instead of also opening the zoom viewer.
	 */
	public boolean longClickFlag = false;
	/**
	 * Photos of selectedHeader still to be processed by SelectionTask. It counts down, and the
	 * child examined is children.size() - pendingCount, so the task walks the children from first
	 * to last.
	 */
	public int pendingCount = 0;
	/**
	 * When true, selection passes add photos without a per-photo dialog and drop those with an
	 * unsupported type, a side over 13000 or a size over the limit. It is set from the "apply to
	 * all" choices in the warning and check dialogs.
	 */
	public boolean autoFill = false;
	/**
	 * Makes the first onResume do nothing, because onCreate's handler chain already loads new
	 * photos and builds the album list.
	 */
	public boolean resumeSkip = true;
	/**
	 * Cap on the Instagram images InstagramLoadTask collects; the scroll listener raises it to the
	 * current list size plus 100 each time the end of the list is reached.
	 */
	public int maxInstagramCount = 96;
	/**
	 * Guards against starting a second InstagramLoadTask while one is running; onPreExecute sets
	 * it and the successful onPostExecute clears it.
	 */
	public Boolean loadingInstagram = false;
	public String instagramSession = "";

	/**
	 * Six parallel lists filled by InstagramLoadTask, one element per collected image at the same
	 * index; onPostExecute turns index i of all six into ListEntry i of the Instagram session.
	 */
	public ArrayList<String> instagramIds = new ArrayList<>();
	public ArrayList<String> instagramUrls = new ArrayList<>();
	public ArrayList<String> instagramThumbUrls = new ArrayList<>();
	public ArrayList<String> instagramDates = new ArrayList<>();
	public ArrayList<Integer> instagramHeights = new ArrayList<>();
	public ArrayList<Integer> instagramWidths = new ArrayList<>();

	/**
	 * Layout parameters for a visible photo cell and a 0x0 cell; convert swaps between them to
	 * collapse the cells of gallery photos whose checked flag is false.
	 */
	public final RecyclerView.LayoutParams thumbLayoutParams = new RecyclerView.LayoutParams(
			RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	public final RecyclerView.LayoutParams hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);

	/**
	 * Polls every 50 ms until imageLayout has been measured to a positive width, then loads new
	 * photos, builds the album list (which fills the grid), hides the loading layout and shows the
	 * gallery help.
	 */
	public final Handler layoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (imageLayout.getWidth() <= 0) {
				layoutHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				loadNewPhotos();
				buildGalleryList();

				loadingHandler.removeMessages(0);
				loadingLayout.setVisibility(View.GONE);

				showGalleryHelp();
			}

			return true;
		}
	});

	/**
	 * First step of the load chain started in onCreate: polls every 50 ms until
	 * PhotoGalleryActivity.loadedCount equals lastCount, then hands over to layoutHandler.
	 */
	public final Handler waitHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {

				waitHandler.sendEmptyMessageDelayed(0, 50);

			} else {
				layoutHandler.sendEmptyMessage(0);
			}

			return true;
		}

	});

	/**
	 * Drives the copying animation shown while an SNS file downloads: every 100 ms it shows the
	 * next of twelve frames on imgApplying, and it stops when that view is absent or when
	 * FileDownloadTask removes its messages.
	 */
	public Handler applyAnimHandler = new Handler() {
		int i = 0;

		@Override
		public void handleMessage(Message m) {
			if (findViewById(R.id.imgApplying) == null) {
				return;
			} else {
				// The counter is advanced before the switch, so the first message shows frame 2;
				// after frame 12 it wraps to 0, giving a 12-frame cycle of 1.2 seconds.
				i++;
				if (i == 12)
					i = 0;

				switch (i) {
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
				applyAnimHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};

	/**
	 * Header tap handler. A checked header deselects every child that has a bookmark for the
	 * current source; an unchecked one starts SelectionTask to add its children until
	 * requiredCount is reached. Headers without children are ignored, and a full selection only
	 * shows a message.
	 */
	public static void toggleHeaderSelection(VelroViaSelectImageActivity act, int headerPos) {
		ListItem<Integer> header = act.adapter.getData().get(headerPos);
		if (header.children.size() == 0) {
			return;
		}
		if (header.checked) {
			header.checked = false;
			PhotoItem chosen = null;

			// A header's children sit right after it in the adapter data, because buildItemList
			// appends each photo directly after its header, so headerPos + i for i = 1..size
			// addresses each child row.
			for (int i = 1; i <= header.children.size(); i++) {
				int curPos = act.adapter.getData().get(headerPos + i).value;
				long bookId;
				int src = act.sourceType;
				if (src == 0) {
					chosen = PhotoCache.items.elementAt(curPos);
					bookId = chosen.id;
				} else {
					// SNS 소스
					ListEntry snsEntry = BookmarkStore.sessions.elementAt(src).entries.elementAt(curPos);
					bookId = snsEntry.entryId;
				}

				// A bookmark matches only if both its id and its source match, so the same numeric
				// id from another source is not treated as selected.
				int bmIdx = -1;
				for (int m = 0; m < BookmarkStore.bookmarks.size(); m++) {
					Bookmark bm = BookmarkStore.bookmarks.get(m);
					if (bm.bookId.equals(bookId) && bm.page == src) {
						bmIdx = m;
						break;
					}
				}

				if (bmIdx < 0) {
					continue;
				}

				Bookmark bm = BookmarkStore.bookmarks.get(bmIdx);
				// Only gallery photos carry a selected flag; SNS entries have none to clear.
				if (bm.page == 0) {
					chosen.selected = false;
				}

				BookmarkStore.remove(BookmarkStore.bookmarks, bm);
				// Frees the slot so the next selection can reuse it.
				act.selectionGrid.get(bm.positionX).set(bm.positionY, Boolean.FALSE);
				act.setupAdapter();
				if (act.previewExpanded) {
					act.updatePreview();
				} else {
					act.updateSelectedBar();
				}
			}

			act.setupAdapter();
			return;
		}

		// The selection is full, so the user is asked to pick exactly requiredCount photos; with 4
		// required the message reads "4장의 사진을 선택해 주십시오.".
		if (BookmarkStore.bookmarks.size() == act.requiredCount) {
			act.showMessage(act.requiredCount + "장의 사진을 선택해 주십시오.");
			return;
		}

		// pendingCount starts at the child count so the task walks every child; autoFill is
		// cleared so the first low-resolution child stops the task and shows the check dialog.
		if (BookmarkStore.bookmarks.size() < act.requiredCount && header.children.size() != 0) {
			act.selectedHeader = header;
			act.pendingCount = header.children.size();
			act.autoFill = false;
			act.new SelectionTask().execute(new Void[0]);
		}
	}

	/**
	 * The first call creates the header adapter, a three-column grid, the click and long-click
	 * listener and the header decoration; later calls only notify the adapter of changes. Either
	 * way the preview is re-rendered for multi-photo products and a scroll listener is added.
	 */
	public final void setupAdapter() {
		if (adapter == null) {
			adapter = new BaseHeaderAdapter<ListItem<Integer>>(gridItems) {
				@Override
				public void convert(BaseViewHolder holder, ListItem<Integer> header) {
					// View type 1 is a date header and type 2 a photo cell, as registered in
					// setup().
					switch (holder.getItemViewType()) {
						case 1:
							// Single-photo products hide the header's select-all circle, matching
							// the click handler, which ignores header taps when requiredCount is
							// 1.
							if (requiredCount == 1) {
								holder.getView(R.id.imgAll).setVisibility(View.GONE);
							} else if (header.checked) {
								holder.setImageResource(R.id.imgAll, R.drawable.circle_check_on_new_1);
							} else {
								holder.setImageResource(R.id.imgAll, R.drawable.circle_check_off_new_1);
							}
							holder.setText(R.id.txt_header, header.title);
							break;
						case 2:
							int index = header.value;
							String imgPath;
							Long bookId;
							Boolean isLocal;
							if (VelroViaSelectImageActivity.this.sourceType == 0) {
								PhotoItem photoItem = PhotoCache.items.elementAt(index);
								imgPath = "file://" + photoItem.path;
								bookId = photoItem.id;
								isLocal = photoItem.checked;
							} else {
								ListEntry photoItem = BookmarkStore.sessions.elementAt(VelroViaSelectImageActivity.this.sourceType).entries.elementAt(index);
								imgPath = photoItem.tag;
								bookId = photoItem.entryId;
								isLocal = null;
							}

							int j = -1;

							for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
								if (BookmarkStore.bookmarks.get(k).bookId.equals(bookId) && BookmarkStore.bookmarks.get(k).page == VelroViaSelectImageActivity.this.sourceType) {
									j = k;
									break;
								}
							}

							// The close and fill overlays mark a cell whose photo is already
							// bookmarked for the current source.
							if (j >= 0) {
								holder.setVisible(R.id.iv_close, true);
								holder.setVisible(R.id.iv_fill, true);
							} else {
								holder.setVisible(R.id.iv_close, false);
								holder.setVisible(R.id.iv_fill, false);
							}

							// A gallery photo whose checked flag is false is collapsed to 0x0 so
							// the grid keeps its positions but shows nothing; the switch is only
							// made while the cell is still visible.
							if (isLocal == null || isLocal) {
								holder.itemView.setVisibility(View.VISIBLE);
								holder.itemView.setLayoutParams(VelroViaSelectImageActivity.this.thumbLayoutParams);
								VelroViaSelectImageActivity.this.imageLoader.displayImage(imgPath, (ImageView) holder.getView(R.id.iv_animal), VelroViaSelectImageActivity.this.displayOptions, null);
							} else {
								if (holder.itemView.getVisibility() == View.VISIBLE) {
									holder.itemView.setVisibility(View.GONE);
									holder.itemView.setLayoutParams(VelroViaSelectImageActivity.this.hiddenLayoutParams);
								}
							}
							break;
					}
				}

				@Override
				public void setup() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}
			};

			recyclerView.setLayoutManager(new GridLayoutManager(VelroViaSelectImageActivity.this, 3, GridLayoutManager.VERTICAL, false));
			recyclerView.addOnItemTouchListener(new OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
					super.onItemClick(adapter, view, position);
					// Header taps toggle the whole group only for multi-photo products.
					switch (VelroViaSelectImageActivity.this.adapter.getItemViewType(position)) {
						case 1:
							if (VelroViaSelectImageActivity.this.requiredCount != 1) {
								VelroViaSelectImageActivity.toggleHeaderSelection(VelroViaSelectImageActivity.this, position);
							}
							break;
						case 2:
							int photoIndex = VelroViaSelectImageActivity.this.adapter.getData().get(position).value;
							// Photo taps are ignored while a FileDownloadTask is running.
							if (!VelroViaSelectImageActivity.this.clickEnabled) {
								return;
							}
							// The candidate bookmark records source and id; indexOf on the store
							// then decides: a negative result adds the photo, any other result
							// removes the existing bookmark.
							final Bookmark newBookmark = new Bookmark();
							newBookmark.page = VelroViaSelectImageActivity.this.sourceType;
							final PhotoItem currentPhoto;
							ListEntry currentEntry;
							if (VelroViaSelectImageActivity.this.sourceType == 0) {
								currentPhoto = PhotoCache.items.elementAt(photoIndex);
								newBookmark.bookId = currentPhoto.id;
								currentEntry = null;
							} else {
								currentEntry = BookmarkStore.sessions.elementAt(VelroViaSelectImageActivity.this.sourceType).entries.elementAt(photoIndex);
								newBookmark.bookId = currentEntry.entryId;
								currentPhoto = null;
							}

							int bookmarkIndex = BookmarkStore.indexOf(BookmarkStore.bookmarks, newBookmark);
							if (bookmarkIndex < 0) {
								if (BookmarkStore.bookmarks.size() == VelroViaSelectImageActivity.this.requiredCount) {
									VelroViaSelectImageActivity.this.showMessage(VelroViaSelectImageActivity.this.requiredCount + "장의 사진을 선택해 주십시오.");
									return;
								}

								int imageWidth = 0;
								int imageHeight = 0;
								// Gallery dimensions are loaded lazily, and for an EXIF rotation
								// of 90 or 270 a landscape reading is swapped: a 4000x3000 photo
								// rotated 90 is checked as 3000x4000.
								if (currentPhoto != null) {
									if (currentPhoto.width == 0 || currentPhoto.height == 0) {
										currentPhoto.loadDimensions();
										currentPhoto.title = PageRenderer.readExifDate(currentPhoto.path);
									}
									imageWidth = currentPhoto.width;
									imageHeight = currentPhoto.height;
									int orientation = AppUtils.getExifRotation(currentPhoto.path);
									if (90 == orientation || 270 == orientation) {
										if (currentPhoto.width > currentPhoto.height) {
											int temp = currentPhoto.width;
											imageWidth = currentPhoto.height;
											imageHeight = temp;
										}
									}
								}

								String fileExtension;
								String filePath;
								long fileSize;
								// For SNS photos the dimensions come from the entry, the type from
								// imageUrl (the extension set when the entry was built), the path
								// from the entry's URL, and a download of the tag image into the
								// share folder starts. The size is set equal to the limit, and the
								// size check is strictly greater, so it never rejects SNS photos.
								if (newBookmark.page == 0) {
									fileExtension = currentPhoto.extension;
									filePath = currentPhoto.path;
									fileSize = currentPhoto.size;
								} else {
									imageWidth = currentEntry.width;
									imageHeight = currentEntry.height;
									fileExtension = currentEntry.imageUrl;
									String sharePath = StoragePaths.snsSharePaths[newBookmark.page] + currentEntry.label;
									filePath = currentEntry.description;
									new FileDownloadTask(currentEntry.tag, sharePath + "_.jpg").execute(new Void[0]);
									fileSize = 31457280L; // 30MB 제한
								}

								// A negative dimension forces the type to "UNKNOWN", which fails
								// the extension check and routes the photo to the "PNG" warning.
								if (imageWidth < 0 || imageHeight < 0) {
									fileExtension = "UNKNOWN";
								}

								// 첫 번째 빈 칸을 찾는다
								int gridX = 0;
								int gridY = 0;
								boolean spaceFound = false;
								for (int k = 0; k < VelroViaSelectImageActivity.this.selectionGrid.size(); k++) {
									for (int m = 0; m < VelroViaSelectImageActivity.this.selectionGrid.get(k).size(); m++) {
										if (!VelroViaSelectImageActivity.this.selectionGrid.get(k).get(m)) {
											spaceFound = true;
											gridX = k;
											gridY = m;
											break;
										}
									}
									if (spaceFound) {
										break;
									}
								}

								// The free slot's coordinates are copied to finals so the
								// dismissal listener can use them.
								final int slotX = gridX;
								final int slotY = gridY;
								int requiredWidth = VelroViaSelectImageActivity.this.sizeGrid.get(slotX).get(slotY).width;
								int requiredHeight = VelroViaSelectImageActivity.this.sizeGrid.get(slotX).get(slotY).height;
								// The check dialog's local flag is set true for SNS sources and
								// false for gallery photos, and it receives the slot's minimum
								// size and the photo's size for display.
								PhotoCheckDialog checkDialog = new PhotoCheckDialog(VelroViaSelectImageActivity.this);
								checkDialog.okVisible = true;
								if (newBookmark.page == 0) {
									checkDialog.local = false;
								} else {
									checkDialog.local = true;
								}
								checkDialog.recommendWidth = requiredWidth;
								checkDialog.recommendHeight = requiredHeight;
								checkDialog.photoWidth = imageWidth;
								checkDialog.photoHeight = imageHeight;
								// Confirming a warned photo adds it with flagged set, which
								// updatePreview turns into a hidden PhotoInfo; dismissing without
								// confirming adds nothing.
								checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (((PhotoCheckDialog) dialog).confirmed) {
											if (newBookmark.page == 0) {
												currentPhoto.selected = true;
											}
											newBookmark.positionX = slotX;
											newBookmark.positionY = slotY;
											newBookmark.flagged = true;
											BookmarkStore.bookmarks.add(newBookmark);
											VelroViaSelectImageActivity.this.selectionGrid.get(slotX).set(slotY, Boolean.TRUE);
											if (VelroViaSelectImageActivity.this.requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
												VelroViaSelectImageActivity.this.goToMakeProduct();
												return;
											}
											VelroViaSelectImageActivity.this.updateHeaderState(VelroViaSelectImageActivity.this.gridItems.get(position).headerIndex);
											VelroViaSelectImageActivity.this.setupAdapter();
											if (!VelroViaSelectImageActivity.this.previewExpanded) {
												VelroViaSelectImageActivity.this.updateSelectedBar();
											}
										}
									}
								});

								// Checks run in this order: type, a side over 13000, file size
								// over the limit, and a side below the slot minimum. The first
								// that fails shows the dialog with its tag and returns, deferring
								// the addition to the dismissal listener. An 800x600 JPG for a
								// 1200x900 slot gets "LOW".
								if (!fileExtension.toLowerCase().equals("jpg") && !fileExtension.toLowerCase().equals("jpeg")
										&& !fileExtension.toLowerCase().equals("png") && !fileExtension.toLowerCase().equals("heic")
										&& !fileExtension.toLowerCase().equals("heif")) {
									checkDialog.photoPaths.add(filePath);
									checkDialog.photoTypes.add("PNG");
									checkDialog.okVisible = true;
									checkDialog.show();
									return;
								}
								if (imageWidth > 13000 || imageHeight > 13000) {
									checkDialog.photoPaths.add(filePath);
									checkDialog.photoTypes.add("HIGH");
									checkDialog.okVisible = true;
									checkDialog.show();
									return;
								}
								if (fileSize > 31457280L) {
									checkDialog.photoPaths.add(filePath);
									checkDialog.photoTypes.add("SIZE");
									checkDialog.okVisible = true;
									checkDialog.show();
									return;
								}
								if (imageWidth < requiredWidth || imageHeight < requiredHeight) {
									checkDialog.photoPaths.add(filePath);
									checkDialog.photoTypes.add("LOW");
									checkDialog.okVisible = true;
									checkDialog.show();
									return;
								}

								// All checks passed, so the photo is added unflagged without a
								// dialog.
								if (newBookmark.page == 0) {
									currentPhoto.selected = true;
								}
								newBookmark.positionX = slotX;
								newBookmark.positionY = slotY;
								newBookmark.flagged = false;
								BookmarkStore.bookmarks.add(newBookmark);
								VelroViaSelectImageActivity.this.selectionGrid.get(slotX).set(slotY, Boolean.TRUE);
								// A single-photo product goes to the editor as soon as its one
								// photo is chosen.
								if (VelroViaSelectImageActivity.this.requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
									VelroViaSelectImageActivity.this.goToMakeProduct();
									return;
								}
								VelroViaSelectImageActivity.this.updateHeaderState(VelroViaSelectImageActivity.this.gridItems.get(position).headerIndex);
								VelroViaSelectImageActivity.this.setupAdapter();
								if (!VelroViaSelectImageActivity.this.previewExpanded) {
									VelroViaSelectImageActivity.this.updateSelectedBar();
								}
							} else {
								// Tapping a selected photo removes its bookmark, clears its
								// gallery flag and frees its slot.
								Bookmark existingBookmark = BookmarkStore.bookmarks.get(bookmarkIndex);
								if (existingBookmark.page == 0) {
									currentPhoto.selected = false;
								}

								BookmarkStore.remove(BookmarkStore.bookmarks, existingBookmark);
								VelroViaSelectImageActivity.this.selectionGrid.get(existingBookmark.positionX).set(existingBookmark.positionY, Boolean.FALSE);
								if (VelroViaSelectImageActivity.this.requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
									VelroViaSelectImageActivity.this.goToMakeProduct();
									return;
								}
								VelroViaSelectImageActivity.this.updateHeaderState(VelroViaSelectImageActivity.this.gridItems.get(position).headerIndex);
								VelroViaSelectImageActivity.this.setupAdapter();
								if (!VelroViaSelectImageActivity.this.previewExpanded) {
									VelroViaSelectImageActivity.this.updateSelectedBar();
								}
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
					if (VelroViaSelectImageActivity.this.adapter.getItemViewType(position) == 2) {
						if (VelroViaSelectImageActivity.this.longClickFlag) {
							VelroViaSelectImageActivity.this.longClickFlag = false;
						} else {
							int photoIndex = VelroViaSelectImageActivity.this.adapter.getData().get(position).value;
							if (VelroViaSelectImageActivity.this.sourceType == 0) {
								PhotoItem currentPhoto = PhotoCache.items.elementAt(photoIndex);
								if (currentPhoto.width == 0 || currentPhoto.height == 0) {
									currentPhoto.loadDimensions();
									currentPhoto.title = PageRenderer.readExifDate(currentPhoto.path);
								}
							}

							// The viewer receives the source, required count, photo list,
							// selection grid, slot sizes and the tapped index; onActivityResult
							// adopts the selection grid it returns.
							Intent zoomIntent = new Intent(VelroViaSelectImageActivity.this, ImageZoomViewerActivity.class);
							zoomIntent.putExtra("FromSNS", VelroViaSelectImageActivity.this.sourceType);
							zoomIntent.putExtra("IMG_COUNT", VelroViaSelectImageActivity.this.requiredCount);
							zoomIntent.putExtra("ImageList", VelroViaSelectImageActivity.this.photoIndexList);
							zoomIntent.putExtra("SelectStatus", VelroViaSelectImageActivity.this.selectionGrid);
							zoomIntent.putExtra("MinWidHet", VelroViaSelectImageActivity.this.sizeGrid);
							zoomIntent.putExtra("Sel", photoIndex);
							VelroViaSelectImageActivity.this.startActivityForResult(zoomIntent, VelroViaSelectImageActivity.this.zoomRequestCode);
						}
					}
				}
			});

			// The header decoration reports a finished header drag; it is treated as a header tap
			// and sets longClickFlag so the long-click that follows does not open the viewer.
			ItemDragListener headerListener = new ItemDragListener() {
				@Override
				public void onDragStarted(View view, int id, int position) {

				}

				@Override
				public void onDragEnded(View view, int id, int position) {
					if (requiredCount != 1) {
						longClickFlag = true;
						toggleHeaderSelection(VelroViaSelectImageActivity.this, position);
					}
				}
			};
			DividerDecoration.DividerBuilder decorationBuilder = new DividerDecoration.DividerBuilder(1);
			decorationBuilder.dividerId = R.drawable.divider;
			decorationBuilder.enableDivider = false;
			decorationBuilder.headerClickListener = headerListener;
			recyclerView.addItemDecoration(decorationBuilder.create());
			recyclerView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		if (requiredCount > 1) {
			updatePreview();
		}

		// 목록 끝까지 스크롤하면 인스타그램 사진을 더 불러온다
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// canScrollVertically(1) false means the bottom was reached; only an Instagram
				// list of more than 23 photos loads more, with the cap raised by 100, so 96 photos
				// shown gives a cap of 196.
				if (!recyclerView.canScrollVertically(1)) {
					if (sourceType == instagramSource && photoIndexList.size() > 23) {

						SharedPreferences prefs;
						prefs = getSharedPreferences(SharedPreferencesName, MODE_PRIVATE);
						instagramSession = prefs.getString("account_instagram_session", "");
						maxInstagramCount = photoIndexList.size() + 100;
						if (!loadingInstagram) {
							new InstagramLoadTask().execute(new URL[0]);
						}
					}
				}

			}
		});

	}

	/**
	 * Builds one entry per slot ordered by positionY, null for empty slots, converts bookmarks to
	 * PhotoInfo and renders page 0 with the product's layout content, then shows the bitmap with
	 * 35dp side padding.
	 */
	public final void updatePreview() {
		ArrayList<PhotoInfo> pic_list = com.google.firebase.LayoutHelpers.newList();
		ArrayList<Bookmark> project = com.google.firebase.LayoutHelpers.newList();

		for (int i = 0; i < requiredCount; i++) {
			boolean flag = false;
			for (int m = 0; m < BookmarkStore.bookmarks.size(); m++) {
				// Only positionY is compared because onCreate builds selectionGrid with a single
				// row, so positionX is 0 for slots taken there.
				if (BookmarkStore.bookmarks.get(m).positionY == i) {
					project.add(BookmarkStore.bookmarks.get(m));
					flag = true;
					break;
				}
			}

			if (!flag) {
				project.add(null);
			}
		}

		for (int i = 0; i < project.size(); i++) {
			if (project.get(i) == null) {
				pic_list.add(null);
			} else {
				PhotoInfo info = new PhotoInfo();
				Bookmark bookmark = project.get(i);

				// Bookmarks accepted despite a warning are passed to the renderer as hidden.
				if (bookmark.flagged == true) {
					info.hidden = true;
				} else {
					info.hidden = false;
				}

				if (bookmark.page == 0) {
					PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
					if (photo.path != null) {
						info.path = photo.path;
					}

					info.timestamp = photo.id;
					info.checked = false;
					info.updateRotationAndSize();
				} else {
					// A bookmark whose id is beyond the session's current entry list adds nothing
					// for its slot.
					if (BookmarkStore.sessions.elementAt(bookmark.page).entries.size() <= bookmark.bookId.intValue()) {
						continue;
					}
					ListEntry snsEntry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());

					// SNS photos are rendered from their local copy in the source's share folder,
					// named by the entry's label.
					String snsPath = StoragePaths.snsSharePaths[bookmark.page] + snsEntry.label;
					if (snsPath != null) {
						info.path = snsPath;
					}

					info.timestamp = snsEntry.entryId;
					info.checked = true;
				}

				pic_list.add(info);
			}
		}

		// The paper name from frameType and the surface name from copyCount select the layout
		// content that the renderer draws the photos into.
		String journal = PageRenderer.getPaperSizeName(product.frameType);
		String newfilename = PageRenderer.getSurfaceName(product.copyCount);

		String content = VelroViaConfigLoader.getContent(journal, newfilename, product.widthKey, product.copyCount, this);
		Bitmap bitmap = PageRenderer.renderPage(0, this, sPrintProvider, pic_list, content, product.copyCount, product.frameType);

		// A null or recycled bitmap leaves the previous image in place.
		if (bitmap != null && bitmap.isRecycled() == false)
			previewImage.setImageBitmap(bitmap);

		previewImage.setAdjustViewBounds(true);
		int margin = AppUtils.dipToPx(this, 35f);

		previewImage.setPadding(margin, 0, margin, 0);
	}

	/**
	 * Returns the grid position of the photo row whose value equals photoIndexList[idx], or 0 when
	 * no row matches; callers read that row's headerIndex to find the group to refresh.
	 */
	public final int findHeaderPosition(int idx) {
		int topIndex = 0;
		for (int i = 0; i < gridItems.size(); i++) {
			if (gridItems.get(i).type == 2 && photoIndexList.get(idx) == gridItems.get(i).value) {
				topIndex = i;
				break;
			}
		}
		return topIndex;
	}

	/**
	 * Marks a header checked when each of its children has a bookmark for the current source.
	 * Counting stops at the first unselected child, so three children with only the first two
	 * selected give 2 and leave it unchecked; a header without children counts 0 of 0 and is
	 * checked.
	 */
	public final void updateHeaderState(int headerIndex) {
		ListItem<Integer> header = gridItems.get(headerIndex);

		int checkedCount = 0;
		for (int i = 0; i < header.children.size(); i++) {
			int chosen = gridItems.get(header.children.get(i)).value;

			Long bookId;
			int projectCode = sourceType;
			if (projectCode == 0) {
				PhotoItem photo = PhotoCache.items.elementAt(chosen);
				bookId = photo.id;
			} else {
				ListEntry re = BookmarkStore.sessions.elementAt(projectCode).entries.elementAt(chosen);
				bookId = re.entryId;
			}

			int bookmarkIndex = -1;
			for (int idx = 0; idx < BookmarkStore.bookmarks.size(); idx++) {
				Bookmark bm = BookmarkStore.bookmarks.get(idx);

				if (bm.bookId.equals(bookId) && bm.page == projectCode) {
					bookmarkIndex = idx;
					break;
				}
			}

			if (bookmarkIndex < 0) {
				break;
			}

			checkedCount++;
		}

		if (checkedCount == header.children.size()) {
			header.checked = true;
		} else {
			header.checked = false;
		}
	}

	/**
	 * Auto-selects photos from startIndex. With autoFill set it places every passing photo in one
	 * loop; otherwise it examines one photo, and a pass or an already selected photo moves on by
	 * recursion while a failure shows a warning whose dismissal continues the walk. Both stop at
	 * the end of the list or when the selection is full.
	 */
	public final void autoSelectPhotos(int startIndex) {
		currentIndex = startIndex;
		if (currentIndex >= photoCount || BookmarkStore.bookmarks.size() >= requiredCount) {
			setupAdapter();

			if (previewExpanded) {
				updatePreview();
			} else {
				updateSelectedBar();
			}
			return;
		}

		// The photo count is recomputed from the current source or album before the loop.
		if (autoFill) {
			if (sourceType != 0) {
				photoCount = BookmarkStore.sessions.elementAt(sourceType).count;
			} else {
				if (selectedGalleryId < 0) {
					photoCount = PhotoCache.items.size();
				} else {
					photoCount = PhotoCache.countItemsInAlbum(selectedGalleryId);
				}
			}

			// The loop index is a photoIndexList position for gallery photos and an entry index
			// for SNS sources.
			for (int i = 0; i < photoCount; i++) {
				if (BookmarkStore.bookmarks.size() >= requiredCount) {
					break;
				}

				Bookmark bookmark = new Bookmark();

				PhotoItem mediaItem;
				String fileExtension;
				long fileSize;
				ListEntry snsItem;
				int imageWidth, imageHeight;
				if (sourceType == 0) {
					mediaItem = PhotoCache.items.elementAt(photoIndexList.get(i));
					if (mediaItem.width == 0 || mediaItem.height == 0) {
						mediaItem.loadDimensions();
						mediaItem.title = PageRenderer.readExifDate(mediaItem.path);
					}
					imageWidth = mediaItem.width;
					imageHeight = mediaItem.height;
					bookmark.page = 0;
					bookmark.bookId = mediaItem.id;
					fileExtension = mediaItem.extension;
					fileSize = mediaItem.size;
					snsItem = null;
				} else {
					snsItem = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
					imageWidth = snsItem.width;
					imageHeight = snsItem.height;
					bookmark.page = sourceType;
					bookmark.bookId = snsItem.entryId;
					fileExtension = snsItem.imageUrl;
					mediaItem = null;
					fileSize = 31457280L;
				}

				// Target slot is the first free one in row 0; the loop breaks when the selection
				// is full, so a free slot exists whenever this runs.
				int recommendIndex = 0;
				for (int index = 0; index < this.requiredCount; index++) {
					if (!this.selectionGrid.get(0).get(index)) {
						recommendIndex = index;
						break;
					}
				}

				int recommendWidth = this.sizeGrid.get(0).get(recommendIndex).width;
				int recommendHeight = this.sizeGrid.get(0).get(recommendIndex).height;
				int checkWidth, checkHeight;

				if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)) {
					// 사진과 칸의 방향이 다르면 가로세로를 바꿔 비교한다
					if ((imageWidth > imageHeight && recommendWidth < recommendHeight)
							|| (imageWidth < imageHeight && recommendWidth > recommendHeight)) {
						checkWidth = imageHeight;
						checkHeight = imageWidth;
					} else {
						checkWidth = imageWidth;
						checkHeight = imageHeight;
					}

					// With orientation matched, a 3000x4000 portrait photo for an 1800x1200
					// landscape slot is compared as 4000x3000 and passes; photos failing any check
					// are skipped silently in this mode.
					if (checkWidth >= recommendWidth && checkHeight >= recommendHeight
							&& (fileExtension.toLowerCase().equals("jpg")
							|| fileExtension.toLowerCase().equals("jpeg")
							|| fileExtension.toLowerCase().equals("png")
							|| fileExtension.toLowerCase().equals("heic")
							|| fileExtension.toLowerCase().equals("heif"))
							&& imageWidth <= 13000 && imageHeight <= 13000 && fileSize <= 31457280L) {
						bookmark.positionX = 0;
						bookmark.positionY = recommendIndex;
						BookmarkStore.bookmarks.add(bookmark);
						this.selectionGrid.get(0).set(recommendIndex, Boolean.TRUE);

						if (sourceType == 0) {
							mediaItem.selected = true;
						}
					}
				}

				// Each examined photo refreshes its header's check mark, whether or not it was
				// added.
				updateHeaderState(gridItems.get(findHeaderPosition(i)).headerIndex);
			}

			setupAdapter();
			updateSelectedBar();
			setupAdapter();
			if (previewExpanded) {
				updatePreview();
			} else {
				updateSelectedBar();
			}
			autoFill = false;

		} else {

			// One-photo step: the photo at currentIndex is checked against the first free slot in
			// any row.
			Bookmark bookmark = new Bookmark();

			PhotoItem mediaItem;
			String filePath;
			String fileExtension;
			long fileSize;
			ListEntry snsItem;
			int imageWidth, imageHeight;

			if (sourceType == 0) {
				mediaItem = PhotoCache.items.elementAt(photoIndexList.get(currentIndex));
				bookmark.bookId = mediaItem.id;
				bookmark.page = 0;
				if (mediaItem.width == 0 || mediaItem.height == 0) {
					mediaItem.loadDimensions();
					mediaItem.title = PageRenderer.readExifDate(mediaItem.path);
				}

				imageWidth = mediaItem.width;
				imageHeight = mediaItem.height;
				fileExtension = mediaItem.extension;
				filePath = mediaItem.path;
				fileSize = mediaItem.size;
				snsItem = null;
			} else {
				snsItem = BookmarkStore.sessions.elementAt(sourceType).entries.get(currentIndex);
				bookmark.bookId = snsItem.entryId;
				bookmark.page = sourceType;

				imageWidth = snsItem.width;
				imageHeight = snsItem.height;
				fileExtension = snsItem.imageUrl;
				filePath = StoragePaths.snsSharePaths[bookmark.page] + snsItem.label;
				fileSize = 31457280L;
				mediaItem = null;
			}

			int width = 0;
			int height = 0;

			boolean keepGoing = false;
			for (int n = 0; n < this.selectionGrid.size(); n++) {
				for (int m = 0; m < this.selectionGrid.get(n).size(); m++) {
					if (!this.selectionGrid.get(n).get(m)) {
						width = n;
						height = m;
						keepGoing = true;
						break;
					}
				}
				if (keepGoing) {
					break;
				}
			}

			int recommendWidth = this.sizeGrid.get(width).get(height).width;
			int recommendHeight = this.sizeGrid.get(width).get(height).height;

			// The warning dialog is told whether the photo comes from an SNS source.
			PhotoWarningDialog warningDialog = new PhotoWarningDialog(this);
			if (bookmark.page != 0) {
				warningDialog.fromSns = true;
			} else {
				warningDialog.fromSns = false;
			}

			if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)) {
				// 사진과 칸의 방향이 다르면 가로세로를 바꿔 비교한다
				if ((imageWidth > imageHeight && recommendWidth < recommendHeight)
						|| (imageWidth < imageHeight && recommendWidth > recommendHeight)) {
					int temp = imageHeight;
					imageHeight = imageWidth;
					imageWidth = temp;
				}
				// The order here differs from the tap path: type, then below the slot minimum,
				// then a side over 13000, then file size; only the first failure is recorded.
				if (!fileExtension.toLowerCase().equals("jpg") && !fileExtension.toLowerCase().equals("jpeg")
						&& !fileExtension.toLowerCase().equals("png") && !fileExtension.toLowerCase().equals("heic")
						&& !fileExtension.toLowerCase().equals("heif")) {
					warningDialog.photoPaths.add(filePath);
					warningDialog.photoTypes.add("PNG");
				} else if (imageWidth < recommendWidth || imageHeight < recommendHeight) {
					warningDialog.photoPaths.add(filePath);
					warningDialog.photoTypes.add("LOW");
				} else if (imageWidth > 13000 || imageHeight > 13000) {
					warningDialog.photoPaths.add(filePath);
					warningDialog.photoTypes.add("HIGH");
				} else if (fileSize > 31457280L) {
					warningDialog.photoPaths.add(filePath);
					warningDialog.photoTypes.add("SIZE");
				} else {
					if (bookmark.page == 0) {
						mediaItem.selected = true;
					}

					// The bookmark takes the first free slot found above, which is then marked as
					// taken.
					bookmark.positionX = width;
					bookmark.positionY = height;
					BookmarkStore.bookmarks.add(bookmark);
					this.selectionGrid.get(width).set(height, Boolean.TRUE);
					updateHeaderState(gridItems.get(findHeaderPosition(currentIndex)).headerIndex);

					currentIndex++;
					if (currentIndex >= photoCount || BookmarkStore.bookmarks.size() >= requiredCount) {
						autoFill = false;

						setupAdapter();
						if (previewExpanded) {
							updatePreview();
						} else {
							updateSelectedBar();
						}
						return;
					}

					// Each accepted photo recurses, so a run of acceptable photos deepens the call
					// stack by one frame per photo.
					autoSelectPhotos(currentIndex);
				}
			} else {
				// A photo that is already selected is skipped: the index advances, the previous
				// photo's header is refreshed and the walk continues.
				currentIndex++;
				if (currentIndex >= photoCount || BookmarkStore.bookmarks.size() >= requiredCount) {
					autoFill = false; // 전체 자동채우기에서 벗어남
					setupAdapter();
					if (previewExpanded) {
						updatePreview();
					} else {
						updateSelectedBar();
					}
					return;
				}

				updateHeaderState(gridItems.get(findHeaderPosition(currentIndex - 1)).headerIndex);
				autoSelectPhotos(currentIndex);
			}

			// The dialog appears only when a check failed. Cancelling ends the pass; otherwise the
			// rejected photo is passed over, "apply to all" becomes autoFill, and the walk resumes
			// at the next index.
			if (warningDialog.photoPaths.size() > 0) {
				warningDialog.show();
				warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (((PhotoWarningDialog) dialog).cancelled == true) {
							return;
						} else {
							updateHeaderState(gridItems.get(findHeaderPosition(currentIndex)).headerIndex);
							currentIndex++;

							if (((PhotoWarningDialog) dialog).applyToAll) {
								autoFill = true;
							} else {
								autoFill = false;
							}

							if (currentIndex >= photoCount || BookmarkStore.bookmarks.size() >= requiredCount) {
								autoFill = false;
								setupAdapter();
								if (previewExpanded) {
									updatePreview();
								} else {
									updateSelectedBar();
								}
								return;
							}

							autoSelectPhotos(currentIndex);
						}
					}
				});
			}
		}
	}

	/**
	 * Shows the selected and required counts, lazily creates the adapter for the selected-photo
	 * strip with a remove listener, refreshes it, and after 300 ms scrolls the strip to its end
	 * using an 80dp item width.
	 */
	public final void updateSelectedBar() {
		final HorizontalListView selPhotoListView = findViewById(R.id.selPhotoListView);

		if (findViewById(R.id.txtSelInfo) == null || BookmarkStore.bookmarks == null) {
			return;
		}

		TextView textView = findViewById(R.id.txtSelInfo);
		// The selected count and the required count are wrapped in font colour tags before
		// TextFormatter places the text in the info view.
		StringBuilder value = (new StringBuilder()).append("<font color='#ffc73c'>");
		TextFormatter.appendSize(BookmarkStore.bookmarks, value, "</font>장 / <font color='#ffffff'>");
		TextFormatter.setText(value, requiredCount, "</font>장", textView);

		if (faceOptions == null) {
			View.OnClickListener l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped strip item carries its Bookmark as tag; removing it frees its
					// slot and, for gallery photos, clears the selected flag before the grid and
					// strip are refreshed.
					Bookmark bm = (Bookmark) v.getTag();
					BookmarkStore.remove(BookmarkStore.bookmarks, bm);
					selectionGrid.get(bm.positionX).set(bm.positionY, Boolean.FALSE);

					if (bm.page == 0) {
						PhotoItem pi = PhotoCache.findItem(bm.bookId);
						pi.selected = false;
						// gridPosition is the photo's row as recorded by the last buildItemList; it
						// is used only while that row still shows this photo.
						int row = pi.orientation;
						if (sourceType == 0 && row >= 0 && row < gridItems.size() && gridItems.get(row).type == 2
								&& bm.bookId.equals(PhotoCache.items.elementAt(gridItems.get(row).value).id)) {
							updateHeaderState(gridItems.get(row).headerIndex);
						}
					} else {
						BookmarkStore.sessions.elementAt(bm.page).entries.get(bm.bookId.intValue());
					}
					setupAdapter();
					updateSelectedBar();
				}

			};
			faceOptions = new FaceCheckConfig(this, l, displayOptions, imageLoader);
			selPhotoListView.setAdapter(faceOptions);
		}
		faceOptions.notifyDataSetChanged();

		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, AppUtils.dipToPx(VelroViaSelectImageActivity.this, 80.0f), selPhotoListView);
				return true;
			}
		});
		handler.sendEmptyMessageDelayed(0, 300);
	}

	/**
	 * Non-OK results are ignored. A zoom result either completes a single-photo selection or
	 * adopts the returned selection grid; a login result switches to that source, lists all its
	 * entries and rebuilds the grid. Other request codes do nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == zoomRequestCode) {
			if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
				goToMakeProduct();
				return;
			}
			// The selection grid is replaced by the SelectStatus extra returned by the viewer.
			selectionGrid = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
			setupAdapter();
			if (!previewExpanded) {
				updateSelectedBar();
			}
			return;
		}

		if (requestCode == kakaoLoginRequestCode) {
			sourceType = kakaoSource;
			titleText.setText("카카오스토리");
		} else if (requestCode == googleLoginRequestCode) {
			sourceType = googleSource;
			titleText.setText("구글드라이브");
		} else if (requestCode == facebookLoginRequestCode) {
			sourceType = facebookSource;
			titleText.setText("페이스북");
		} else if (requestCode == instagramLoginRequestCode) {
			sourceType = instagramSource;
			titleText.setText("인스타그램");
		} else {
			return;
		}
		imageLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.txtSortType).setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.imageGallerySelect))
				.setImageResource(R.drawable.icon_blue_drop_down);
		snsBottomLayout.setVisibility(View.GONE);

		photoIndexList.clear();
		for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
			photoIndexList.add(i);
		}
		buildItemList(0);
	}

	/**
	 * Asks whether to cancel editing and return to design selection; on yes it opens the design
	 * screen with the frame type and category 0 when widthKey is "width", 1 otherwise, closes this
	 * screen and clears the shared bookmarks.
	 */
	@Override
	public void onBackPressed() {
		Dialog dialog = new LabeledConfirmDialog(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((LabeledConfirmDialog) dialog).confirmed) {

					Intent intent = new Intent(VelroViaSelectImageActivity.this,
							VelroViaDesignSelectActivity.class);
					intent.putExtra("Product", product.frameType);
					if (product.widthKey.equals("width")) {
						intent.putExtra("category", 0);
					} else {
						intent.putExtra("category", 1);
					}
					startActivity(intent);

					finish();
					overridePendingTransition(0, 0);

					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}

	/**
	 * Reads the draft, computes each slot's minimum size, wires the views and buttons, hides
	 * controls that do not apply to single-photo products, and starts the load chain.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_gallery);

		// The product draft must come in the "VelroVia" extra; requiredCount is taken from it.
		product = (VelroViaDraft) getIntent().getSerializableExtra(
				"VelroVia");

		requiredCount = product.itemCount;

		ArrayList<Boolean> selection = new ArrayList<Boolean>();
		ArrayList<ImageSize> size = new ArrayList<ImageSize>();
		for (int i = 0; i < requiredCount; i++) {
			selection.add(false);
			// The option's url value has its last three characters removed and the rest split on
			// "x": a value of 4x6 followed by a three-character suffix yields 4 and 6.
			String fileKey = VelroViaConfigLoader.productOptions.get(product.frameType).url;
			String fileKey2 = fileKey.substring(0, fileKey.length() - 3);
			String fileKey3[] = fileKey2.split("x");
			float paperWidth = Float.parseFloat(fileKey3[0]);
			float paperHeight = Float.parseFloat(fileKey3[1]);
			// For widthKey "width" the paper must be wider than tall, otherwise taller than wide,
			// and the two sides are swapped when they disagree; 4x6 with "width" becomes 6x4.
			if (product.widthKey.equals("width") ? !(paperWidth > paperHeight) : paperWidth > paperHeight) {
				float temp = paperHeight;
				paperHeight = paperWidth;
				paperWidth = temp;
			}

			// Both sides are formatted with the factor 25.4 and joined by "x"; the resulting
			// string is passed as both size arguments of the scaling calls.
			StringBuilder sf_size = new StringBuilder();
			MeasureFormatter.appendWithSeparator(paperWidth, 25.4, sf_size, "x");
			String paperSizeStr = MeasureFormatter.appendAndBuild(paperHeight, 25.4, sf_size);

			float pageWidth = sPrintProvider.getPageWidth();
			float pageHeight = sPrintProvider.getPageHeight();
			float frameScale = sPrintProvider.frames.get(i).width;
			float orientationFactor = sPrintProvider.frames.get(i).height;
			// Each slot's minimum pixel size comes from the page size, the slot's frame width or
			// height in sPrintProvider.frames, the paper size string and the constant 150.
			int targetWidth = PageRenderer.computeScaledWidth(150, pageWidth, pageHeight, paperSizeStr, frameScale, paperSizeStr);
			int targetHeight = PageRenderer.computeScaledHeight(150, sPrintProvider.getPageWidth(), sPrintProvider.getPageHeight(), paperSizeStr, sPrintProvider.frames.get(i).height, paperSizeStr);

			ImageSize imgSize = new ImageSize();
			imgSize.width = targetWidth;
			imgSize.height = targetHeight;
			size.add(imgSize);
		}

		// Only one row is added, so every slot lives at positionX 0.
		selectionGrid.add(selection);
		sizeGrid.add(size);

		titleText = findViewById(R.id.txtDetailTitle);

		titleText.setOnClickListener(this);

		findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);

		listLayout = findViewById(R.id.layoutList);
		loadingLayout = findViewById(R.id.layoutLoading);
		RelativeLayout newLoadingLayout = findViewById(R.id.layoutNewLoading);
		snsBottomLayout = findViewById(R.id.layoutSNSBottom);
		bottomLayout = findViewById(R.id.layoutBottom);

		LinearLayout selPhotoLayout = findViewById(R.id.selPhotoList);

		ScrollView sidePanelList = findViewById(R.id.GalleryList);
		GridView gridView = findViewById(R.id.ImageGrid);

		subPhoneLayout = findViewById(R.id.layoutSubPhone);
		recyclerView = findViewById(R.id.recyclerView);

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

		previewLayout = findViewById(R.id.layoutPreview);
		previewLayout.setVisibility(View.GONE);

		previewToggle = findViewById(R.id.btnUpDownPreview);
		previewToggle.setVisibility(View.GONE);
		previewToggle.setOnClickListener(this);

		// Single-photo products hide the next button since the first pick opens the editor;
		// multi-photo products hide the side panels and show the preview image instead.
		if (requiredCount <= 1) {
			findViewById(R.id.btnNext).setVisibility(View.GONE);
		} else {
			findViewById(R.id.gallery).setVisibility(View.GONE);

			findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
			findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);

			previewImage = findViewById(R.id.imgView);
			previewImage.setVisibility(View.VISIBLE);
		}

		setupAdapter();

		updateSelectedBar();

		if (requiredCount > 1) {
			updatePreview();
		}

		snsBottomLayout.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);

		imageLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);

		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

		// Starts the wait chain: waitHandler waits for the gallery load, then layoutHandler waits
		// for a measured layout before building the album list.
		waitHandler.sendEmptyMessageDelayed(0, 50);
		try {
			Vector<ListEntry> instagramAlbum = BookmarkStore.sessions.elementAt(instagramSource).entries;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Dispatches button taps. Most branches return; only the "remove all" and preview-collapse
	 * branches break out of the switch and reach the selection bar refresh at the end.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			return;

		case R.id.btnNext:
			// The editor opens only when exactly requiredCount photos are selected; otherwise a
			// dialog asks for that many.
			int bookMarkSize = BookmarkStore.bookmarks.size();
			// 선택한 장수가 맞으면 다음 페이지인 편집 페이지로 이동한다.
			if (bookMarkSize != requiredCount) {
				Dialog dialog = new ConfirmDialog(this, requiredCount + "장을 선택해 주십시오.");
				dialog.show();
			} else {
				goToMakeProduct();
			}
			return;

		case R.id.btnAllRemoveSelected:
			for (Bookmark bm : BookmarkStore.bookmarks) {
				if (bm.page == 0) {
					PhotoItem pi = PhotoCache.findItem(bm.bookId);
					pi.selected = false;
				} else {
					BookmarkStore.sessions.elementAt(bm.page).entries.elementAt(bm.bookId.intValue());
				}
			}
			// Only row 0 of the selection grid is cleared, matching the single row built in
			// onCreate.
			for (int i = 0; i < requiredCount; i++) {
				selectionGrid.get(0).set(i, Boolean.FALSE);
			}
			for (int i = 0; i < gridItems.size(); i++) {
				if (gridItems.get(i).checked) {
					gridItems.get(i).checked = false;
				}
			}
			autoFill = false;
			BookmarkStore.bookmarks.clear();
			this.setupAdapter();
			break;

		case R.id.btnAllSelect:
			if (sourceType != 0) {
				photoCount = BookmarkStore.sessions.elementAt(sourceType).count;
			} else {
				if (selectedGalleryId < 0) {
					photoCount = PhotoCache.items.size();
				} else {
					photoCount = PhotoCache.countItemsInAlbum(selectedGalleryId);
				}
			}
			autoFill = false;

			autoSelectPhotos(0);
			return;

		case R.id.txtSortType:
			AlertDialog.Builder orderDialog = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
			orderDialog.setTitle("정렬방식선택");

			orderDialog.setItems(sortLabels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					sortOrder = whichButton;
					buildItemList(whichButton);
				}
			});
			AlertDialog ad = orderDialog.create();
			ad.show();
			return;

		case R.id.btnSNSPhone:
		case R.id.txtDetailTitle:
			// Closing the picker restores the previous view: for the gallery the album list is
			// rebuilt, which re-clicks the selected album; for an SNS source its button is clicked
			// again.
			if (snsMenuOpen) {
				snsMenuOpen = false;

				if (sourceType == 0) {
					buildGalleryList();
				} else {
					int snsBtnId;
					if (sourceType == kakaoSource)
						snsBtnId = R.id.btnSNSKakao;
					else if (sourceType == googleSource)
						snsBtnId = R.id.btnSNSGoogle;
					else if (sourceType == facebookSource)
						snsBtnId = R.id.btnSNSFacebook;
					else if (sourceType == instagramSource)
						snsBtnId = R.id.btnSNSInstagram;
					else
						return;
					onClick(findViewById(snsBtnId));
				}
			} else {
				subPhoneLayout.setVisibility(View.VISIBLE);
				titleText.setText("모든 사진");
				((ImageView) findViewById(R.id.imageGallerySelect))
						.setImageResource(R.drawable.icon_blue_drop_up);
				previewToggle.setVisibility(View.GONE);
				previewLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.VISIBLE);
				snsMenuOpen = true;
			}
			return;
		case R.id.btnSNSKakao:
			snsMenuOpen = false;

			// A session count of 0 means the source is not signed in, so its login screen opens
			// and onActivityResult completes the switch; otherwise the session's entries are
			// listed directly.
			if (BookmarkStore.sessions.elementAt(kakaoSource).count == 0) {
				// 카카오톡 세션이 없기때문에 로그인해야함.
				Intent intent = new Intent(this, NewKaKaoLoginActivity.class);
				startActivityForResult(intent, kakaoLoginRequestCode);
				overridePendingTransition(0, 0);
				return;
			}

			sourceType = kakaoSource;
			titleText.setText("카카오스토리");
			((ImageView) findViewById(R.id.imageGallerySelect))
					.setImageResource(R.drawable.icon_blue_drop_down);
			imageLayout.setVisibility(View.VISIBLE);

			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			snsBottomLayout.setVisibility(View.GONE);

			photoIndexList.clear();

			for (int position = 0; position < BookmarkStore.sessions.elementAt(sourceType).entries.size(); position++) {
				photoIndexList.add(position);
			}

			buildItemList(0);
			return;
		case R.id.btnSNSGoogle:
			snsMenuOpen = false;
			if (BookmarkStore.sessions.elementAt(googleSource).count == 0) {
				// 구글 세션이 없기때문에 로그인해야함.
				Intent in = new Intent(VelroViaSelectImageActivity.this, GoogleSignInActivity.class);
				startActivityForResult(in, googleLoginRequestCode);
				overridePendingTransition(0, 0);
				return;
			}
			sourceType = googleSource;
			titleText.setText("구글드라이브");
			imageLayout.setVisibility(View.VISIBLE);

			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect))
					.setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);

			photoIndexList.clear();

			for (int position = 0; position < BookmarkStore.sessions.elementAt(sourceType).entries.size(); position++) {
				photoIndexList.add(position);
			}
			buildItemList(0);
			return;

		case R.id.btnSNSFacebook:
			snsMenuOpen = false;
			if (BookmarkStore.sessions.elementAt(facebookSource).count == 0) {
				// 페이스북 세션이 없기때문에 로그인해야함.
				Intent in = new Intent(VelroViaSelectImageActivity.this, FacebookLoginActivity.class);
				startActivityForResult(in, facebookLoginRequestCode);
				overridePendingTransition(0, 0);
				return;
			}
			sourceType = facebookSource;
			titleText.setText("페이스북");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect))
					.setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);

			photoIndexList.clear();

			for (int position = 0; position < BookmarkStore.sessions.elementAt(sourceType).entries.size(); position++) {
				photoIndexList.add(position);
			}
			buildItemList(0);
			return;

		case R.id.btnSNSInstagram:
			snsMenuOpen = false;
			if (BookmarkStore.sessions.elementAt(instagramSource).count == 0) {
				// 인스타그램 세션이 없기때문에 로그인해야함.
				Intent in = new Intent(VelroViaSelectImageActivity.this, InstagramLoginActivity.class);
				startActivityForResult(in, instagramLoginRequestCode);
				overridePendingTransition(0, 0);
				return;
			}
			sourceType = instagramSource;
			titleText.setText("인스타그램");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect))
					.setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);

			photoIndexList.clear();

			for (int position = 0; position < BookmarkStore.sessions.elementAt(sourceType).entries.size(); position++) {
				photoIndexList.add(position);
			}
			buildItemList(0);
			return;

		case R.id.btnUpDownPreview:
			// Collapsing shows the selection bar and breaks to refresh it; expanding shows the
			// preview, re-renders it and returns.
			if (previewExpanded) {
				previewLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
				previewToggle.setBackgroundResource(R.drawable.btn_down);
				previewExpanded = false;
				break;
			} else {
				previewLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				previewToggle.setBackgroundResource(R.drawable.btn_up);
				previewExpanded = true;
				updatePreview();
				return;
			}

		default:
			return;
		}
		updateSelectedBar();
	}

	/**
	 * Rebuilds gridItems from photoIndexList. Gallery photos are sorted by order (0 newest and 1
	 * oldest by dateTaken, 2 and above by the date key) and grouped into consecutive runs with the
	 * same date key under one header; SNS entries are listed flat without headers. Then the
	 * adapter and preview or bar are refreshed.
	 */
	public final void buildItemList(int order) {
		int year2;
		int mon;
		int dayOfMonth;
		String dateKey;

		gridItems.clear();

		if (sourceType == 0) {
			if (order == 0) {
				Collections.sort(photoIndexList, new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						return PhotoCache.items.elementAt(o2).dateTaken.compareTo(PhotoCache.items.elementAt(o1).dateTaken);
					}
				});
			} else if (order == 1) {
				Collections.sort(photoIndexList, new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						return PhotoCache.items.elementAt(o1).dateTaken.compareTo(PhotoCache.items.elementAt(o2).dateTaken);
					}
				});

			} else if (order == 2) {
				Collections.sort(photoIndexList, new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						return PhotoCache.items.elementAt(o2).date.compareTo(PhotoCache.items.elementAt(o1).date);
					}
				});
			} else {
				Collections.sort(photoIndexList, new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						return PhotoCache.items.elementAt(o1).date.compareTo(PhotoCache.items.elementAt(o2).date);
					}
				});
			}

			ListItem<Integer> header = null;
			int groupHeaderIndex = -1;
			String currentDate = "-1";
			String displayDate = "";
			int currentYear = 0;
			for (int i = 0; i < photoIndexList.size(); i++) {

				// Photos whose checked flag is false are left out of the list; a null flag counts
				// as shown.
				Boolean b = PhotoCache.items.elementAt(photoIndexList.get(i)).checked;
				if (b != null && !b) {
					continue;
				}

				dateKey = PhotoCache.items.elementAt(photoIndexList.get(i)).date;
				if (!currentDate.equals(dateKey)) {

					// An empty date key or the zero-time key in the code is labelled "촬영일 없음"
					// instead of being parsed.
					if (dateKey.equals("") || dateKey.equals("1970.1.1")) {
						displayDate = "촬영일 없음";
					} else {
						// The key is split on dots, then on dashes; if neither gives three parts,
						// the year, month and day are read from fixed positions 0-4, 5-7 and 8-10.
						String e[] = dateKey.split("\\.");
						if (e.length < 3)
							e = dateKey.split("-");

						if (e.length < 3) {
							year2 = Integer.valueOf(dateKey.substring(0, 4));
							mon = Integer.valueOf(dateKey.substring(5, 7));
							dayOfMonth = Integer.valueOf(dateKey.substring(8, 10));
						} else {
							year2 = Integer.valueOf(e[0]);
							mon = Integer.valueOf(e[1]);
							dayOfMonth = Integer.valueOf(e[2]);
						}

						String weekDay = WeekdaysAndRows.appendWeekday(year2, mon, dayOfMonth, new StringBuilder(), "요일");

						// The year is omitted when it matches the previous group's year; the first
						// group always shows it because currentYear starts at 0.
						if (currentYear == year2) {
							displayDate = String.format("%d월 %d일 %s",
									mon,
									dayOfMonth, weekDay);
						} else {
							displayDate = String.format("%d년 %d월 %d일 %s", year2,
									mon,
									dayOfMonth, weekDay);
						}
						currentYear = year2;
					}

					// Today's and yesterday's keys replace the formatted label with "오늘" and "어제".
					if (dateKey.equals(PageRenderer.getCurrentDate())) {
						displayDate = "오늘";
					} else if (dateKey.equals(PageRenderer.getYesterdayDate())) {
						displayDate = "어제";
					}

					// A new group starts, so the previous header's check mark is computed now that
					// all its children are listed.
					if (groupHeaderIndex != -1) {
						updateHeaderState(groupHeaderIndex);
					}
					header = new ListItem<Integer>(0, 1, displayDate);
					gridItems.add(header);
					groupHeaderIndex = gridItems.size() - 1;
					currentDate = dateKey;
				}
				gridItems.add(new ListItem<Integer>(photoIndexList.get(i), 2, displayDate, groupHeaderIndex));

				// The photo's grid position is stored in its orientation field; the strip's remove
				// listener reads it back to find the header to refresh.
				PhotoCache.items.elementAt(photoIndexList.get(i)).orientation = gridItems.size() - 1;

				// displayDate is never null here, so every listed photo is added to its header's
				// children.
				if (displayDate != null) {
					header.children.add(gridItems.size() - 1);
				}
			}
		} else {
			for (int i = 0; i < photoIndexList.size(); i++) {
				gridItems.add(new ListItem<Integer>(photoIndexList.get(i), 2, ""));
			}
		}

		this.setupAdapter();
		// Expanded mode shows the preview and collapsed mode the selection bar; single-photo
		// products then hide both and the toggle.
		if (previewExpanded) {
			previewLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			previewToggle.setBackgroundResource(R.drawable.btn_up);
			previewToggle.setVisibility(View.VISIBLE);
		} else {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			previewToggle.setBackgroundResource(R.drawable.btn_down);
			previewToggle.setVisibility(View.VISIBLE);

			updateSelectedBar();
		}

		if (requiredCount == 1) {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			previewToggle.setVisibility(View.GONE);
		}
	}

	/**
	 * The first resume is skipped; later resumes rebuild the album list only when loadNewPhotos
	 * reports new photos.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!this.resumeSkip) {
			if (loadNewPhotos()) {
				buildGalleryList();
			}
		} else {
			this.resumeSkip = false;
		}
	}

	/**
	 * Builds one row for all photos plus one per album, tagged with the album id or -1. Tapping a
	 * row or its thumbnail fills photoIndexList with that album's photos and rebuilds the grid
	 * with the current sort order. The rebuild also re-clicks the row matching the current
	 * selection.
	 */
	public final void buildGalleryList() {
		listLayout.removeAllViews();

		int albumCount = PhotoCache.albums.size();

		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < albumCount + 1; i++) {
			int galleryKey;
			View galleryItem = inflater.inflate(R.layout.selgallery_item, null);
			if (i == 0) {
				TextView galleryNameText = galleryItem
						.findViewById(R.id.txtGalleryName);
				galleryNameText.setText("모든 사진");

				TextView photoCountText = galleryItem
						.findViewById(R.id.txtTotalCount);
				photoCountText.setText(new StringBuilder().append(PhotoCache.items.size())
						.append("장"));

				if (PhotoCache.albums.size() > 0) { // 첫번째 갤러리는 모든사진 갤러리에 배치된다.
					PhotoAlbum album = PhotoCache.albums.elementAt(0);
					// A thumbnail that fails to load is ignored so the row is still added.
					try {
						String imgPath = "file://"
								+ PhotoCache.findItem(album.firstItemId).path;
						imageLoader.displayImage(imgPath,
								(ImageView) galleryItem.findViewById(R.id.imgGalleryPhoto),
								displayOptions, null);
					} catch (Exception exc) {

					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				galleryKey = -1;
			} else {
				PhotoAlbum album = PhotoCache.albums.elementAt(i - 1);
				galleryKey = album.albumId;

				TextView galleryNameText = galleryItem
						.findViewById(R.id.txtGalleryName);
				galleryNameText.setText(album.bucketName);

				TextView photoCountText = galleryItem
						.findViewById(R.id.txtTotalCount);
				photoCountText.setText(new StringBuilder().append(album.itemCount).append("장"));

				try {

					String imgPath = "file://"
							+ PhotoCache.findItem(album.firstItemId).path;

					imageLoader.displayImage(imgPath,
							(ImageView) galleryItem.findViewById(R.id.imgGalleryPhoto),
							displayOptions, null);
				} catch (Exception exc) {
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			galleryItem.setTag(galleryKey);
			galleryItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedGalleryId = (Integer) v.getTag();
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect))
							.setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);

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

					photoIndexList.clear();
					int size = PhotoCache.items.size();
					for (int i = 0; i < size; i++) {
						PhotoItem photoItem = PhotoCache.items.elementAt(i);
						if (selectedGalleryId < 0 || (photoItem.albumId == selectedGalleryId)) {

							photoIndexList.add(i);

						}
					}
					snsMenuOpen = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);

					buildItemList(sortOrder);
				}
			});

			// The thumbnail's own listener reads its tag as the album key, so tagAndFindView has
			// to leave galleryKey on it.
			View iv = MiscUtils.tagAndFindView(galleryKey,
					galleryItem.findViewById(R.id.imgGalleryPhoto),
					galleryItem, R.id.imgGalleryPhoto);

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedGalleryId = (Integer) v.getTag();
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect))
							.setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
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

					photoIndexList.clear();
					int size = PhotoCache.items.size();
					for (int i = 0; i < size; i++) {
						PhotoItem photoItem = PhotoCache.items.elementAt(i);
						if (selectedGalleryId < 0 || (photoItem.albumId == selectedGalleryId)) {

							photoIndexList.add(i);

						}
					}

					snsMenuOpen = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					buildItemList(sortOrder);
				}
			});

			boolean tmp = true;
			// On the first call, or while "all photos" is selected, the first row is clicked;
			// otherwise the row whose key matches selectedGalleryId is clicked, restoring the grid
			// after a rebuild.
			if (firstGalleryPending || selectedGalleryId < 0) {
				if (i == 0) {
					galleryItem.callOnClick();
					firstGalleryPending = false;
					tmp = false;
				}
			}
			if (tmp) {
				if (galleryKey == selectedGalleryId) {
					galleryItem.callOnClick();
				}
			}
			// The last row drops its splitter line.
			if (i == albumCount) {
				galleryItem.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}
			listLayout.addView(galleryItem, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Collects the URL and target path of each SNS photo not yet on disk, lays the bookmarks out
	 * by slot, converts them to PhotoInfo with rotation and size, appends them to the draft and
	 * opens the editor with the draft and both lists, closing this screen.
	 */
	public void goToMakeProduct() {
		// SNS 사진 중 아직 받지 않은 파일의 주소와 저장 경로
		ArrayList<String> fileSize_SNS = new ArrayList<String>();
		ArrayList<String> server_file_path = new ArrayList<String>();

		for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
			Bookmark bm = BookmarkStore.bookmarks.get(i);
			if (bm.page != 0) /* SNS Source */ {
				ListEntry tmp = BookmarkStore.sessions.elementAt(bm.page).entries.elementAt(bm.bookId.intValue());
				File file;
				file = new File(StoragePaths.snsSharePaths[bm.page]
						+ tmp.label);
				boolean exists = file.exists();

				if (!exists) {
					fileSize_SNS.add(tmp.description);
					server_file_path.add(StoragePaths.snsSharePaths[bm.page] + tmp.label);
				}
			}
		}

		ArrayList<Bookmark> project = com.google.firebase.LayoutHelpers.newList();

		// Slots 0 to bookmarks.size() - 1 are filled by positionY, with null where no bookmark has
		// that slot; btnNext calls this only when the count equals requiredCount.
		for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
			boolean flag = false;
			for (int m = 0; m < BookmarkStore.bookmarks.size(); m++) {
				Bookmark bm = BookmarkStore.bookmarks.get(m);
				if (bm.positionY == i) {
					project.add(bm);
					flag = true;
					break;
				}
			}
			if (!flag) {
				project.add(null);
			}
		}

		for (int i = 0; i < project.size(); i++) {
			if (project.get(i) == null) {
				product.items.add(null);
			} else {
				PhotoInfo info = new PhotoInfo();
				Bookmark bookmark = project.get(i);
				if (bookmark.page == 0) {
					PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
					info.timestamp = photo.id;
					info.path = photo.path;
					info.rotation = AppUtils.getExifRotation(info.path);
					if (photo.width == 0 || photo.height == 0) {
						photo.loadDimensions();
						photo.title = PageRenderer.readExifDate(photo.path);
					}
					info.width = photo.width;
					info.height = photo.height;
				} else {
					ListEntry re = BookmarkStore.sessions.elementAt(bookmark.page).entries.get(bookmark.bookId.intValue());
					info.timestamp = re.entryId;
					info.path = StoragePaths.snsSharePaths[bookmark.page] + re.label;
					info.rotation = AppUtils.getExifRotation(re.description);
					info.width = re.width;
					info.height = re.height;
				}
				product.items.add(info);
			}
		}

		Intent productIntent = new Intent(this,
				VelroViaMakeProductActivity.class);
		productIntent.putExtra("VelroVia", product);
		productIntent.putExtra("Url_List", fileSize_SNS);
		productIntent.putExtra("File_Path", server_file_path);
		startActivity(productIntent);

		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Loads Instagram images in the background: /me gives the media count, then /me/media is read
	 * page by page, collecting IMAGE items and the image children of albums up to
	 * maxInstagramCount, skipping known ids. onPostExecute turns the collected lists into the
	 * Instagram session's entries and rebuilds the grid.
	 */
	public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {

		public boolean success = true;
		public LoadingDialog loadingDialog = null;

		@Override
		public void onPreExecute() {
			loadingInstagram = true;
			try {
				loadingDialog = new LoadingDialog(VelroViaSelectImageActivity.this);
				loadingDialog.show();
			} catch (Exception e1) {
			}
		}

		@Override
		public Long doInBackground(URL... urls) {
			try {
				int mediaCount = 0;
				String responseStr = "";
				ArrayList<RequestParam> params = new ArrayList<>();
				GraphApiClient request = new GraphApiClient(instagramSession);
				params.add(new RequestParam("fields", "account_type,id,media_count,username"));

				// media_count bounds paging below; an empty reply leaves it at 0, which stops
				// paging after the first page.
				responseStr = request.request("GET", "/me", params);
				if (responseStr.equals("") == false) {
					JSONTokener tokener = new JSONTokener(responseStr);
					JSONObject jsonResult = (JSONObject) tokener.nextValue();
					if (jsonResult.has("id")) {
						String userid = jsonResult.getString("id");
					}

					if (jsonResult.has("media_count")) {
						mediaCount = jsonResult.getInt("media_count");
					}
				}
				params.clear();

				params.add(new RequestParam("limit", String.valueOf(100)));
				params.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
				request = new GraphApiClient(instagramSession);
				responseStr = request.request("GET", "/me/media", params);
				// Line breaks are stripped from the reply before it is parsed as JSON.
				responseStr = responseStr.replace("\n", "").replace("\r", "");
				Boolean nextExists = false;
				do {
					nextExists = false;
					if (responseStr.equals("") == false) {
						responseStr = responseStr.replace("\n", "").replace("\r", "");
						JSONArray data = null;
						JSONObject page = null;
						try {
							JSONTokener tokener = new JSONTokener(responseStr);
							page = (JSONObject) tokener.nextValue();
						} catch (Exception e) {
						}

						JSONObject paging = null;
						if (null != page) {
							paging = page.getJSONObject("paging");
						}

						// The next page is fetched before the current one is processed, so
						// responseStr already holds the next page while page still holds the
						// current one.
						if (null != paging && paging.has("next")) {
							nextExists = true;
							String tmp = paging.getString("next");
							responseStr = AppUtils.getEucKrPage(VelroViaSelectImageActivity.this,
									tmp);
						} else {
							nextExists = false;
						}

						int count = 0;
						if (null != page) {
							data = page.getJSONArray("data");
							count = data.length();
						}

						if (instagramUrls.size() < maxInstagramCount) {
							if (null != data) {
								for (int j = 0; j < count; j++) {
									// Collection stops mid-page once the cap is reached, and an
									// already collected URL ends the page.
									if (instagramUrls.size() >= maxInstagramCount)
										break;

									String id = data.getJSONObject(j).getString("id");
									// A known id is skipped, since that item was loaded
									// before.
									if (instagramIds.contains(id)) {
										continue;
									}

									JSONObject object = data.getJSONObject(j);

									if (object.getString("media_type").equals("IMAGE")) {
										String url = object.getString("media_url");
										if (instagramUrls.contains(url)) {
											break;
										}
										instagramUrls.add(url);

										// Each image is downloaded and decoded in full only to
										// read its width and height.
										InputStream is = new URL(url).openConnection()
												.getInputStream();
										Bitmap source = BitmapFactory.decodeStream(is);

										int width = source.getWidth();
										instagramWidths.add(width);

										int height = source.getHeight();
										instagramHeights.add(height);

										instagramThumbUrls.add(url);

										String dateStr = object.getString("timestamp");

										// The API timestamp is reformatted to a dot-separated
										// year, month and day, the form buildItemList splits on
										// dots.
										SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
										Date date = inputFormat.parse(dateStr);

										SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy.MM.dd");
										String formattedDate = outputFormat.format(date);
										instagramDates.add(formattedDate);

										id = object.getString("id");
										instagramIds.add(id);
									} else if (object.getString("media_type").equals("CAROUSEL_ALBUM")) {
										// The album's date is added once for each image child.
										String dateStr = object.getString("timestamp");
										SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
										Date date = inputFormat.parse(dateStr);
										SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy.MM.dd");
										String formattedDate = outputFormat.format(date);

										id = object.getString("id");
										if (object.has("children")) {
											JSONArray ch = object.getJSONObject("children").getJSONArray("data");
											for (int k = 0; k < ch.length(); k++) {
												if (instagramUrls.size() >= maxInstagramCount)
													break;

												JSONObject obj = ch.getJSONObject(k);
												String id2 = obj.getString("id");

												if (obj.getString("media_type").equals("IMAGE")) {
													String url = obj.getString("media_url");
													if (instagramUrls.contains(url)) {
														break;
													}
													instagramUrls.add(url);

													InputStream is = new URL(url).openConnection()
															.getInputStream();
													Bitmap source = BitmapFactory.decodeStream(is);

													int width = source.getWidth();
													instagramWidths.add(width);

													int height = source.getHeight();
													instagramHeights.add(height);

													instagramThumbUrls.add(url);

													instagramDates.add(formattedDate);

													// The id is reassigned cumulatively, so an album
													// with id X gives "X_0" for child 0 and "X_0_1" for
													// child 1.
													id = id + "_" + k;

													instagramIds.add(id);
												}
											}
										}
									}
								}
							}
						}
					}

					// Another page is read only while under the cap, under the media count and
					// while a next link exists.
					if (instagramUrls.size() < maxInstagramCount && instagramUrls.size() < mediaCount && nextExists) {
						continue;
					}

					break;
				} while (true);
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
			return 0L;
		}

		@Override
		public void onPostExecute(Long result) {
			try {

				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				if (success == false) {
					Toast.makeText(VelroViaSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					if (instagramUrls == null) {
						Log.d("Instagram", "No Photos Available");
					} else {
						// Entries are rebuilt from scratch, so entry i and its entryId correspond
						// to index i of the parallel lists.
						BookmarkStore.sessions.elementAt(instagramSource).entries.clear();
						BookmarkStore.sessions.elementAt(instagramSource).count = instagramUrls.size();
						for (int i = 0; i < instagramUrls.size(); i++) {
							Log.d("Instagram", "URL:" + instagramUrls.get(i));

							ListEntry re = new ListEntry();
							re.entryId = i;

							re.path = instagramIds.get(i);

							re.description = instagramUrls.get(i);
							re.thumbUrl = instagramThumbUrls.get(i);
							re.tag = instagramThumbUrls.get(i);
							// The label is the URL without its query, from the eighth character
							// on, with slashes turned into underscores; for an https URL the first
							// seven characters are the scheme and one slash, so the label begins
							// with an underscore.
							re.label = re.description.split("\\?")[0].substring(7).replace("/", "_");

							String tokens[] = re.description.split("\\?");
							// imageUrl holds the text after the last dot of the URL path, which
							// the selection checks treat as the file extension; url holds the
							// formatted date.
							re.imageUrl = tokens[0].substring(tokens[0].lastIndexOf(".") + 1);
							re.width = instagramWidths.get(i);
							re.height = instagramHeights.get(i);
							re.url = instagramDates.get(i);

							BookmarkStore.sessions.elementAt(instagramSource).entries.add(re);
						}

						photoIndexList.clear();
						// photoIndexList is rebuilt from the current source's entries, which is
						// Instagram when the scroll listener started this task.
						for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
							photoIndexList.add(i);
						}
						buildItemList(0);
						loadingInstagram = false;
					}
				}

			} catch (Exception exc) {
			}

		}

		@Override
		public void onProgressUpdate(Integer... progress) {

		}

		@Override
		public void onCancelled() {

		}

	}

	/**
	 * Downloads one SNS image to a local path when it is not there yet, showing the copying
	 * animation and blocking photo taps meanwhile, then refreshes the preview.
	 */
	public class FileDownloadTask extends AsyncTask<Void, Integer, Void> {
		public String sourceUrl;
		public String targetPath;

		public FileDownloadTask(final String url, final String path) {
			this.sourceUrl = url;
			this.targetPath = path;
		}

		@Override
		public void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);

			applyAnimHandler.sendEmptyMessage(0);
			clickEnabled = false;
		}

		@Override
		public Void doInBackground(Void... unused) {
			if (!new File(targetPath).exists()) {
				AppUtils.downloadToFile(sourceUrl, targetPath);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.GONE);

			applyAnimHandler.removeMessages(0);
			if (requiredCount > 1) {
				updatePreview();
			}
			clickEnabled = true;
		}
	}

	/**
	 * Adds a header's photos one by one in the background. Already selected photos are skipped;
	 * with autoFill on, passing photos are added and low-resolution ones flagged; otherwise a
	 * valid low-resolution photo stops the task with the dialog filled in. Photos failing the
	 * type, pixel or size checks are dropped. The dialog's dismissal starts a new task to
	 * continue.
	 */
	public class SelectionTask extends AsyncTask<Void, Integer, Void> {
		public PhotoCheckDialog selectionDialog;

		@Override
		public Void doInBackground(Void... unused) {
			VelroViaSelectImageActivity activity = VelroViaSelectImageActivity.this;
			PhotoCheckDialog dialog = selectionDialog;

			// Nothing is done when the selection is already full.
			if (BookmarkStore.bookmarks.size() == activity.requiredCount) {
				return null;
			}

			// 헤더에 속한 사진을 남은 개수만큼 차례로 선택한다
			while (activity.pendingCount > 0) {
				ArrayList<Integer> children = activity.selectedHeader.children;
				// With 5 children and pendingCount 5 the first child (index 0) is examined; with
				// pendingCount 2, index 3.
				int itemPos = children.get(children.size() - activity.pendingCount);
				int photoIndex = activity.adapter.getData().get(itemPos).value;
				Bookmark bm = new Bookmark();
				bm.page = activity.sourceType;
				PhotoItem item;
				ListEntry entry;
				if (bm.page == 0) {
					item = PhotoCache.items.elementAt(photoIndex);
					bm.bookId = item.id;
					entry = null;
				} else {
					entry = BookmarkStore.sessions.elementAt(bm.page).entries.elementAt(photoIndex);
					bm.bookId = entry.entryId;
					item = null;
				}

				if (BookmarkStore.indexOf(BookmarkStore.bookmarks, bm) >= 0) {
					activity.pendingCount--;
					continue;
				}

				// Dimensions are loaded lazily and a landscape reading is swapped for a 90 or 270
				// EXIF rotation, as in the tap handler.
				if (item.width == 0 || item.height == 0) {
					item.loadDimensions();
					item.title = PageRenderer.readExifDate(item.path);
				}
				int minW = item.width;
				int minH = item.height;
				int orientation = AppUtils.getExifRotation(item.path);
				if (90 == orientation || 270 == orientation) {
					if (item.width > item.height) {
						int temp = item.width;
						minW = item.height;
						minH = temp;
					}
				}

				String fileType;
				String path;
				long size;
				if (bm.page == 0) {
					fileType = item.extension;
					path = item.path;
					size = item.size;
				} else {
					minW = entry.width;
					minH = entry.height;
					fileType = entry.imageUrl;
					String sharePath = StoragePaths.snsSharePaths[bm.page] + entry.label;
					path = entry.description;
					new FileDownloadTask(entry.tag, sharePath + "_.jpg").execute(new Void[0]);
					size = 31457280L;
				}

				if (minW < 0 || minH < 0) {
					fileType = "UNKNOWN";
				}

				int selGroup = 0;
				int selMember = 0;
				boolean found = false;
				for (int k = 0; k < activity.selectionGrid.size(); k++) {
					for (int m = 0; m < activity.selectionGrid.get(k).size(); m++) {
						if (!activity.selectionGrid.get(k).get(m)) {
							found = true;
							selGroup = k;
							selMember = m;
							break;
						}
					}
					if (found) {
						break;
					}
				}

				int recW = activity.sizeGrid.get(selGroup).get(selMember).width;
				int recH = activity.sizeGrid.get(selGroup).get(selMember).height;
				// In autoFill mode no dialog is shown: invalid photos are dropped and the rest
				// added, low-resolution ones flagged, until the selection is full.
				if (activity.autoFill) {
					if (!fileType.toLowerCase().equals("jpg") && !fileType.toLowerCase().equals("jpeg")
							&& !fileType.toLowerCase().equals("png") && !fileType.toLowerCase().equals("heic")
							&& !fileType.toLowerCase().equals("heif") || minW > 13000 || minH > 13000 || size > 31457280L) {
						activity.pendingCount--;
					} else {
						if (bm.page == 0) {
							item.selected = true;
						}

						if (minW < recW || minH < recH) {
							bm.flagged = true;
						}

						bm.positionX = selGroup;
						bm.positionY = selMember;
						BookmarkStore.bookmarks.add(bm);
						activity.selectionGrid.get(selGroup).set(selMember, Boolean.TRUE);
						activity.pendingCount--;
						if (BookmarkStore.bookmarks.size() == activity.requiredCount) {
							return null;
						}
					}
					continue;
				}

				if ((fileType.toLowerCase().equals("jpg") || fileType.toLowerCase().equals("jpeg")
						|| fileType.toLowerCase().equals("png") || fileType.toLowerCase().equals("heic")
						|| fileType.toLowerCase().equals("heif"))
						&& minW <= 13000 && minH <= 13000 && size <= 31457280L) {
					// A valid but undersized photo is handed to the dialog and the task stops
					// without decrementing pendingCount, so the dismissal listener's decrement
					// moves past this photo.
					if (minW < recW || minH < recH) {
						dialog.cacheEntry = item;
						dialog.recommendWidth = recW;
						dialog.recommendHeight = recH;
						dialog.photoWidth = minW;
						dialog.photoHeight = minH;
						dialog.photoPaths.add(path);
						dialog.photoTypes.add("LOW");
						return null;
					}

					if (bm.page == 0) {
						item.selected = true;
					}

					if (minW < recW || minH < recH) {
						bm.flagged = true;
					}

					bm.positionX = selGroup;
					bm.positionY = selMember;
					BookmarkStore.bookmarks.add(bm);
					activity.selectionGrid.get(selGroup).set(selMember, Boolean.TRUE);
					activity.pendingCount--;
					if (BookmarkStore.bookmarks.size() == activity.requiredCount) {
						return null;
					}
					continue;
				}

				// Photos with an unsupported type, a side over 13000 or a size over the limit are
				// dropped without a dialog.
				activity.pendingCount--;
			}

			return null;
		}

		@Override
		public void onPostExecute(Void params) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);

			// cacheEntry is set only when the task stopped at an undersized photo, so only then is
			// the dialog shown.
			if (selectionDialog.cacheEntry != null) {
				selectionDialog.show();
			}

			// Once all children are processed or the selection is full, autoFill is cleared and
			// the header, grid and selection bar are refreshed.
			if (pendingCount == 0 || BookmarkStore.bookmarks.size() == requiredCount) {
				autoFill = false;
				updateHeaderState(gridItems.get(selectedHeader.children.get(0)).headerIndex);
				setupAdapter();
				updateSelectedBar();
			}
		}

		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

			// Each run gets a fresh dialog; confirming adds the cached photo flagged in the first
			// free slot and takes autoFill from the dialog's checkbox, and either way the walk
			// continues with the next child.
			selectionDialog = new PhotoCheckDialog(VelroViaSelectImageActivity.this);
			selectionDialog.local = false;
			selectionDialog.cacheEntry = null;
			selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PhotoCheckDialog checkDialog = (PhotoCheckDialog) dialog;
					if (checkDialog.confirmed) {
						int group = 0;
						int member = 0;
						boolean found = false;
						for (int k = 0; k < selectionGrid.size(); k++) {
							for (int m = 0; m < selectionGrid.get(k).size(); m++) {
								if (!selectionGrid.get(k).get(m)) {
									group = k;
									member = m;
									found = true;
									break;
								}
							}
							if (found) {
								break;
							}
						}

						PhotoItem photo = checkDialog.cacheEntry;
						photo.selected = true;

						Bookmark bm = new Bookmark();
						bm.page = sourceType;
						bm.bookId = photo.id;
						bm.flagged = true;
						bm.positionX = group;
						bm.positionY = member;
						BookmarkStore.bookmarks.add(bm);
						selectionGrid.get(group).set(member, Boolean.TRUE);

						if (checkDialog.checked) {
							autoFill = true;
						} else {
							autoFill = false;
						}
					}

					pendingCount--;
					new SelectionTask().execute(new Void[0]);
				}
			});
		}
	}
}
