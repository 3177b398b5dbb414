package fenralix.app.galrilio;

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

import androidx.fragment.app.CartAndText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.printsquare.GraphApiClient;
import app.cart.PhotoSelectedDbAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import decoration.DividerDecoration;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;
import drag.ItemDragListener;
import files.FileUtils;
import util.ContentValuesHelper;
import items.ImageSize;
import items.ListItem;
import app.text.TextFormatter;
import app.cydavo.ListUtil;
import app.model.BookmarkStore;
import app.model.EntryList;
import http.RequestParam;
import book.ParcelAndListHelper;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import adapter.FaceCheckConfig;
import app.galrilio.ui.Book;
import app.galrilio.ui.ImagePickDismissListener;
import app.galrilio.ui.PageImage;
import app.text.CountTextFormatter;
import bundle.BundleUtils;
import common.LayoutInfo;
import util.PathUtil;
import app.network.MiscUtils;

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
import fenralix.app.utils.OneFlingGallery;

public class GalriLioSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {
	/**
	 * Static list with one PageLayout per spread; onCreate reads entries 0 to pageCount - 1, so it
	 * must hold at least that many when the activity is created, and PhotoGalleryAdapter draws
	 * each entry as one preview spread.
	 */
	public static Vector<PageLayout> pages;
	/**
	 * Header row whose photos AutoSelectTask is working through; its children hold item positions
	 * in the list, not photo indices.
	 */
	public ListItem<Integer> selectedGroup;
	public LinearLayout listLayout;
	public LinearLayout loadingLayout;
	public LinearLayout snsBottomLayout;
	public LinearLayout bottomLayout;
	public TextView detailTitle;
	public RelativeLayout subPhoneLayout;
	public RecyclerView recyclerView;
	public RelativeLayout imageLayout;
	/**
	 * Created on the first updateRecyclerView call over items; later calls only notify it of
	 * changes.
	 */
	public BaseHeaderAdapter<ListItem<Integer>> adapter;
	/**
	 * Number of photos fillSelectionFrom may visit; the select-all branch of onClick sets it from
	 * the current source or album before starting the fill.
	 */
	public int photoCount;
	/**
	 * Album shown from the device gallery; -1 is the all-photos row built in populateGalleryList,
	 * any other value is an album id matched against each photo's albumId.
	 */
	public int selectedGalleryId;
	public PhotoCache.PhotoAlbum selectedGallery;
	public Book galriLio;
	public RelativeLayout previewLayout;
	public RelativeLayout previewToggle;
	public OneFlingGallery pageGallery;
	public PhotoGalleryAdapter galleryAdapter;
	public TextView leftPageTitle;
	public TextView rightPageTitle;
	/**
	 * Total number of photos the book needs, taken from galriLio.slotCount; the add paths here
	 * compare bookmarks against it before adding.
	 */
	public int maxPhotoCount;
	public LayoutInfo layout;

	/**
	 * Source ids used as sourceType, as a Bookmark's page, and as indices into
	 * BookmarkStore.sessions and StoragePaths.sourcePaths; 0 is the device gallery.
	 */
	public int PRODUCT_SOURCE_KAKAO = 1;
	public int PRODUCT_SOURCE_GOOGLE = 2;
	public int PRODUCT_SOURCE_FACEBOOK = 3;
	public int PRODUCT_SOURCE_INSTAGRAM = 4;
	/**
	 * Request codes for startActivityForResult: the zoom viewer returns an updated selectionGrid,
	 * and each login code makes onActivityResult switch to that source.
	 */
	public int REQUEST_PHOTO_GALLERY = 10;
	public int REQUEST_KAKAO_LOGIN = 21;
	public int REQUEST_GOOGLE_LOGIN = 22;
	public int REQUEST_FACEBOOK_LOGIN = 23;
	public int REQUEST_INSTAGRAM_LOGIN = 24;

	/**
	 * Current source; 0 means device photos indexed in PhotoCache.items, otherwise the entries of
	 * BookmarkStore.sessions at this index.
	 */
	public int sourceType = 0;
	/**
	 * Flat rows for the recycler: itemType 1 is a date header, itemType 2 a photo whose value is
	 * an index into PhotoCache.items or into the session's entries.
	 */
	public List<ListItem<Integer>> items = new ArrayList<>();
	/**
	 * Index into sortNames chosen in the sort dialog, reused as the buildItemList mode when an
	 * album is opened.
	 */
	public int sortOrder = 0;
	public String[] sortNames = {"생성일 최신순", "생성일 오래된순"};
	/**
	 * Indices of the photos in the current album or source; buildItemList sorts it for device
	 * photos, and fillSelectionFrom walks it by position.
	 */
	public ArrayList<Integer> photoIndices = new ArrayList<>();
	/**
	 * True while the page preview gallery is visible; when false the bottom strip is shown instead
	 * and refreshed through updateSelectionInfo.
	 */
	public boolean previewExpanded = true;
	/**
	 * Minimum width and height per frame, indexed [page][frame] like selectionGrid; a photo below
	 * them counts as low resolution for that frame.
	 */
	public ArrayList<ArrayList<ImageSize>> pageSlots = new ArrayList<>();
	/**
	 * Spread shown in the preview; after an add it moves past a spread whose last frame has just
	 * been filled.
	 */
	public int currentPage = 0;
	/**
	 * Number of spreads, galriLio.maxPages / 2 + 1, set in onCreate.
	 */
	public int pageCount = 0;

	/**
	 * When true, fillSelectionFrom and AutoSelectTask add photos in one pass without showing
	 * PhotoCheckDialog; it is set from the dialog's checked flag and cleared when a pass ends or
	 * when all selections are removed.
	 */
	public boolean autoSelecting = false;
	/**
	 * Answer to the last low-resolution prompt in fillSelectionFrom; during an automatic pass
	 * there, under-size photos are added only while it is true.
	 */
	public boolean allowLowRes = false;
	/**
	 * Position in photoIndices that fillSelectionFrom is handling; its dismiss listener advances
	 * it to resume the walk after a prompt.
	 */
	public int photoPosition = 0;
	/**
	 * Cleared while a PhotoCopyTask runs, so taps on photos are ignored until the download
	 * finishes.
	 */
	public boolean clickEnabled = true;
	/**
	 * Makes populateGalleryList open the all-photos row on its first run.
	 */
	public boolean firstLoad = true;
	/**
	 * True while the album and source list replaces the photo grid; a click on the title uses it
	 * to toggle.
	 */
	public boolean galleryListOpen = false;
	/**
	 * Set when a drag ends; the long click that follows then only clears it instead of opening the
	 * zoom viewer.
	 */
	public boolean dragging = false;
	/**
	 * Children of selectedGroup not yet handled; the next child is at index children.size() -
	 * remainingAutoSelect, so with 5 children and 3 remaining the task handles child 2.
	 */
	public int remainingAutoSelect = 0;
	/**
	 * Skips the first onResume, since the handler chain started in onCreate does the first load.
	 */
	public boolean skipResume = true;

	/**
	 * Upper bound on the Instagram photos InstagramMediaTask collects; the scroll listener raises
	 * it to the current count plus 100 before loading more.
	 */
	public int maxInstagramPhotos = 96;
	/**
	 * Set in InstagramMediaTask.onPreExecute so the scroll listener does not start a second task
	 * while one runs.
	 */
	public Boolean instagramLoading = Boolean.FALSE;
	/**
	 * Access token read from preferences and passed to GraphApiClient.
	 */
	public String access = "";
	/**
	 * Parallel lists filled by InstagramMediaTask: the same index in each describes the same
	 * photo, and onPostExecute reads them together by index, so they must grow in step.
	 */
	public ArrayList<String> lst_instagram_id = new ArrayList<>();
	public ArrayList<String> lst_instagram_url = new ArrayList<>();
	public ArrayList<String> lst_instagram_image_url = new ArrayList<>();
	public ArrayList<String> lst_instagram_created_at = new ArrayList<>();
	public ArrayList<Integer> lst_instagram_image_height = new ArrayList<>();
	public ArrayList<Integer> lst_instagram_image_width = new ArrayList<>();

	/**
	 * Item layout params for shown photos; hidden ones get the 0 by 0 params below so they take no
	 * room in the grid.
	 */
	public final RecyclerView.LayoutParams visibleItemParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	public final RecyclerView.LayoutParams hiddenItemParams = new RecyclerView.LayoutParams(0, 0);

	/**
	 * Second link of the start-up chain, sent by loadCheckHandler; once the width is positive it
	 * loads new photos, builds the album list (which opens an album) and hides the loading layout.
	 */
	public final Handler sizeCheckHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// wait until the image layout has been measured
			if (imageLayout.getWidth() <= 0) {
				GalriLioSelectImageActivity.this.sizeCheckHandler.sendEmptyMessageDelayed(0, 50L);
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
	 * First link of the start-up chain started in onCreate: re-sends itself every 50 ms while
	 * PhotoGalleryActivity.loadedCount differs from lastCount, then hands over to
	 * sizeCheckHandler.
	 */
	public final Handler loadCheckHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
				GalriLioSelectImageActivity.this.loadCheckHandler.sendEmptyMessageDelayed(0, 50L);
			} else {
				GalriLioSelectImageActivity.this.sizeCheckHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	/**
	 * Cycles the applying image through twelve frames, one every 100 ms, while a PhotoCopyTask
	 * runs; PhotoCopyTask.onPostExecute stops it with removeMessages.
	 */
	public Handler applyAnimHandler = new Handler() {
		public int frame = 0;

		@Override
		public void handleMessage(Message msg) {
			// Without the image view it returns before re-posting, which also ends the loop.
			if (findViewById(R.id.imgApplying) == null) return;

			// The counter is advanced before use, so the first message shows copying_02 (frame 1),
			// and after frame 11 it wraps to 0 and shows copying_01.
			if (++frame == 12) frame = 0;
			switch (frame) {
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
				default:
					break;
			}

			// Re-posts itself; each message produces the next frame.
			applyAnimHandler.sendEmptyMessageDelayed(0, 100L);
		}
	};

	// header click: deselects the whole group or auto-selects its photos
	public static void toggleGroupSelection(GalriLioSelectImageActivity activity, int position) {
		ListItem<Integer> group = activity.adapter.getData().get(position);
		// A header without photos does nothing.
		if (group.children.size() != 0) {
			EntryList.ListEntry product = null;
			// A checked header means every photo in the group is selected, so the click removes
			// each one's bookmark and frees its frame.
			if (group.checked) {
				group.checked = false;
				PhotoCache.PhotoItem photo = null;
				// The group's photos are read as the rows right after the header, position + 1
				// through position + children.size().
				for (int k = 1; k <= group.children.size(); k++) {
					int j = activity.adapter.getData().get(position + k).value;
					int source = activity.sourceType;
					long id;
					if (source == 0) {
						photo = PhotoCache.items.elementAt(j);
						id = photo.id;
					} else {
						product = BookmarkStore.sessions.elementAt(source).entries.elementAt(j);
						id = product.entryId;
					}
					Long bookId = id;
					ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
					// Linear search for a bookmark with this id from the same source; index ends
					// at -1 when none matches.
					int index = 0;
					while (true) {
						if (index >= bookmarks.size()) {
							index = -1;
							break;
						}
						if (bookmarks.get(index).bookId.equals(bookId) && bookmarks.get(index).page == source) {
							break;
						}
						index++;
					}
					if (index >= 0) {
						BookmarkStore.Bookmark temp = BookmarkStore.bookmarks.get(index);
						// Only bookmarks from the current source match, so page 0 here means
						// sourceType 0, and photo was set above.
						if (temp.page == 0) {
							photo.selected = false;
						} else {
							Objects.requireNonNull(product);
						}
						BookmarkStore.remove(BookmarkStore.bookmarks, temp);
						// positionX and positionY address the spread and frame the bookmark
						// occupied; clearing the cell makes it available as a first free frame for
						// later adds.
						activity.selectionGrid.get(temp.positionX).set(temp.positionY, Boolean.FALSE);
						// Each removal refreshes the preview at that bookmark's spread, or the
						// bottom strip when the preview is collapsed.
						if (activity.previewExpanded) {
							activity.showPage(temp.positionX);
							activity.refreshPageGallery();
						} else {
							activity.updateSelectionInfo();
						}
					}
				}
				activity.updateRecyclerView();
			} else if (BookmarkStore.bookmarks.size() == activity.maxPhotoCount) {
				activity.showMessage(activity.maxPhotoCount + "장의 사진을 선택해 주십시오.");
			} else {
				// Otherwise the whole group is handed to AutoSelectTask, which starts with the
				// first child because remainingAutoSelect equals the child count.
				activity.selectedGroup = group;
				activity.remainingAutoSelect = group.children.size();
				activity.new AutoSelectTask(null).execute(new Void[0]);
			}
		}
	}

	// fills the empty page slots starting at the given photo position
	public void fillSelectionFrom(int position) {
		// Only the first call of a fill shows the loading layout; recursive and resumed calls pass
		// a larger position.
		if (position == 0 && findViewById(R.id.layoutLoading) != null) {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}
		// Each call has its own dialog, which gets a photo only when this call meets an under-size
		// photo; the recursive calls below leave theirs empty.
		PhotoCheckDialog pcd = new PhotoCheckDialog(this);
		photoPosition = position;
		// Stops when the walk has passed the last photo or the book is full; both cases fall
		// through to the refresh at the end.
		if (position < photoCount && BookmarkStore.bookmarks.size() < maxPhotoCount) {
			// Automatic pass: walks the rest of the photos in one loop without prompting, then
			// refreshes and returns.
			if (autoSelecting) {
				boolean lowRes = allowLowRes;
				int count;
				// count is the size of the whole source or album, and i indexes photoIndices up to
				// it.
				if (sourceType != 0) {
					count = BookmarkStore.sessions.elementAt(sourceType).count;
				} else {
					if (selectedGalleryId < 0) {
						count = PhotoCache.items.size();
					} else {
						count = PhotoCache.countItemsInAlbum(selectedGalleryId);
					}
				}
				for (int i = photoPosition; i < count && BookmarkStore.bookmarks.size() < maxPhotoCount; i++) {
					BookmarkStore.Bookmark selected = new BookmarkStore.Bookmark();
					PhotoCache.PhotoItem photo;
					int photoWidth;
					int photoHeight;
					String imgExtention;
					long filesize;
					EntryList.ListEntry product;
					if (sourceType == 0) {
						photo = PhotoCache.items.elementAt(photoIndices.get(i).intValue());
						photoWidth = photo.width;
						photoHeight = photo.height;
						selected.page = 0;
						selected.bookId = photo.id;
						imgExtention = photo.extension;
						filesize = photo.size;
						product = null;
					} else {
						product = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
						photoWidth = product.width;
						photoHeight = product.height;
						selected.page = sourceType;
						selected.bookId = product.entryId;
						imgExtention = product.imageUrl;
						photo = null;
						// Entries from other sources get a size equal to the limit, so the size
						// test below, which allows equality, never rejects them.
						filesize = 31457280L;
					}
					// Row-major scan for the first FALSE cell, spread by spread and frame by
					// frame; with rows [T,T] and [T,F,F] it picks row 1, column 1. If no cell is
					// free it stays at 0,0, so callers check bookmarks against maxPhotoCount
					// first.
					int findCol = 0;
					int findRow = 0;
					boolean found = false;
					for (int rowIdx = 0; rowIdx < selectionGrid.size(); rowIdx++) {
						for (int cellIdx = 0; cellIdx < selectionGrid.get(rowIdx).size(); cellIdx++) {
							if (!selectionGrid.get(rowIdx).get(cellIdx).booleanValue()) {
								findCol = cellIdx;
								findRow = rowIdx;
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
					// The frame's minimum size; with allowLowRes false, a 1000 by 1500 photo is
					// skipped for a frame needing 1200 by 900 because its width is too small.
					int recommendWidth = pageSlots.get(findRow).get(findCol).width;
					int recommendHeight = pageSlots.get(findRow).get(findCol).height;
					// Added only when BookmarkStore.contains does not find it, its extension
					// (ignoring case) is jpg, jpeg, png, heic or heif, each side is at most 13000,
					// its size is within the limit, and it meets the frame size unless allowLowRes
					// is set.
					if (!BookmarkStore.contains(BookmarkStore.bookmarks, selected)
							&& (imgExtention.toLowerCase().equals("jpg") || imgExtention.toLowerCase().equals("jpeg")
							|| imgExtention.toLowerCase().equals("png") || imgExtention.toLowerCase().equals("heic")
							|| imgExtention.toLowerCase().equals("heif")) && photoWidth <= 13000 && photoHeight <= 13000
							&& filesize <= 31457280L
							&& (lowRes || photoWidth >= recommendWidth && photoHeight >= recommendHeight)) {
						if (sourceType == 0) {
							photo.selected = true;
						} else {
							Objects.requireNonNull(product);
						}
						selected.positionX = findRow;
						selected.positionY = findCol;
						BookmarkStore.bookmarks.add(selected);
						selectionGrid.get(findRow).set(findCol, Boolean.TRUE);
						// A newly placed photo moves the preview to its spread.
						currentPage = findRow;
						if (previewExpanded) {
							showPage(findRow);
						}
					}
					// The header state is refreshed for every visited photo, whether it was added
					// or not.
					updateGroupState(items.get(findItemPosition(i)).parentIndex);
				}
				updateRecyclerView();
				if (previewExpanded) {
					refreshPageGallery();
				} else {
					updateSelectionInfo();
				}
				if (findViewById(R.id.layoutLoading) != null) {
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
				loadingHandler.removeMessages(0);
				// Ends automatic mode so the next fill asks again.
				autoSelecting = false;
				return;
			}

			// Prompting pass: handles only the photo at photoPosition, then either recurses for
			// the next one or stops to show a dialog whose dismiss listener continues the walk.
			final BookmarkStore.Bookmark selected = new BookmarkStore.Bookmark();
			int photoWidth;
			long filesize;
			String imgExtention;
			final EntryList.ListEntry product;
			final PhotoCache.PhotoItem photo;
			int photoHeight;
			String path;
			if (sourceType == 0) {
				photo = PhotoCache.items.elementAt(photoIndices.get(photoPosition).intValue());
				selected.bookId = photo.id;
				selected.page = 0;
				if (photo.width == 0 || photo.height == 0) { // database에 해상도 값이 없는 경우 실시간으로 구해준다
					photo.loadDimensions();
					photo.title = PageRenderer.readExifDate(photo.path);
				}
				photoWidth = photo.width;
				photoHeight = photo.height;
				imgExtention = photo.extension;
				path = photo.path;
				filesize = photo.size;
				product = null;
			} else {
				product = BookmarkStore.sessions.elementAt(sourceType).entries.get(photoPosition);
				selected.bookId = product.entryId;
				selected.page = sourceType;
				photoWidth = product.width;
				photoHeight = product.height;
				imgExtention = product.imageUrl;
				// Local file name for other sources, the same sourcePaths prefix plus label that
				// goToMakeProduct checks for.
				path = StoragePaths.sourcePaths[selected.page] + product.label;
				filesize = 31457280L;
				photo = null;
			}

			if (selected.page == 0) pcd.local = false; else pcd.local = true;

			int findRow = 0;
			int findCol = 0;
			boolean found = false;
			for (int rowIdx = 0; rowIdx < selectionGrid.size(); rowIdx++) {
				for (int cellIdx = 0; cellIdx < selectionGrid.get(rowIdx).size(); cellIdx++) {
					if (!selectionGrid.get(rowIdx).get(cellIdx).booleanValue()) {
						findCol = cellIdx;
						findRow = rowIdx;
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}
			final int row = findRow;
			final int col = findCol;
			int recommendWidth = pageSlots.get(row).get(col).width;
			int recommendHeight = pageSlots.get(row).get(col).height;
			// Three outcomes: an already chosen photo, or one failing the format or size limits,
			// is skipped and the walk recurses; a valid photo meeting the frame size is placed and
			// the walk recurses; a valid under-size photo is queued in pcd and the walk pauses.
			if (!BookmarkStore.contains(BookmarkStore.bookmarks, selected)) {
				if ((imgExtention.toLowerCase().equals("jpg") || imgExtention.toLowerCase().equals("jpeg")
						|| imgExtention.toLowerCase().equals("png") || imgExtention.toLowerCase().equals("heic")
						|| imgExtention.toLowerCase().equals("heif")) && photoWidth <= 13000
						&& photoHeight <= 13000 && filesize <= 31457280L) {
					// flagged stays false for photos that meet the frame size; PhotoGalleryAdapter
					// passes flagged on as PhotoInfo.hidden.
					if (photoWidth >= recommendWidth && photoHeight >= recommendHeight) {
						if (selected.page == 0) {
							photo.selected = true;
						} else {
							Objects.requireNonNull(product);
						}
						selected.positionX = row;
						selected.positionY = col;
						selected.flagged = false;
						BookmarkStore.bookmarks.add(selected);
						selectionGrid.get(row).set(col, Boolean.TRUE);
						currentPage = row;
						showPage(row);
						updateGroupState(items.get(findItemPosition(photoPosition)).parentIndex);
						// The pre-increment moves past the photo just handled; with photoCount 10
						// and photoPosition 9 it becomes 10 and the fill ends here.
						if (++photoPosition >= photoCount || BookmarkStore.bookmarks.size() >= maxPhotoCount) {
							updateRecyclerView();
							if (previewExpanded) {
								refreshPageGallery();
							} else {
								updateSelectionInfo();
							}
							if (findViewById(R.id.layoutLoading) != null) {
								findViewById(R.id.layoutLoading).setVisibility(View.GONE);
							}
							loadingHandler.removeMessages(0);
							return;
						}
						fillSelectionFrom(photoPosition);
					} else {
						// low resolution: ask the user first
						if (selected.page == 0) {
							// The photo is marked selected before the user answers; its grid cell
							// and bookmark are added only by the dismiss listener.
							PhotoCache.items.elementAt(photoIndices.get(photoPosition).intValue()).selected = true;
						} else {
							Objects.requireNonNull(BookmarkStore.sessions.elementAt(sourceType).entries.get(photoPosition));
						}
						// The dialog receives the frame's minimum size and the photo's size.
						pcd.recommendWidth = recommendWidth;
						pcd.recommendHeight = recommendHeight;
						pcd.photoWidth = photoWidth;
						pcd.photoHeight = photoHeight;
						pcd.photoPaths.add(path);
						pcd.photoTypes.add("LOW");
					}
				} else {
					// Invalid format, too many pixels or too large a file: skipped without a
					// prompt.
					updateGroupState(items.get(findItemPosition(photoPosition)).parentIndex);
					if (++photoPosition >= photoCount || BookmarkStore.bookmarks.size() >= maxPhotoCount) {
						updateRecyclerView();
						if (previewExpanded) {
							refreshPageGallery();
						} else {
							updateSelectionInfo();
						}
						if (findViewById(R.id.layoutLoading) != null) {
							findViewById(R.id.layoutLoading).setVisibility(View.GONE);
						}
						loadingHandler.removeMessages(0);
						return;
					}
					fillSelectionFrom(photoPosition);
				}
			} else { // 이미 추가된 사진인 경우 pass
				updateGroupState(items.get(findItemPosition(photoPosition)).parentIndex);
				if (++photoPosition >= photoCount || BookmarkStore.bookmarks.size() >= maxPhotoCount) {
					updateRecyclerView();
					if (previewExpanded) {
						refreshPageGallery();
					} else {
						updateSelectionInfo();
					}
					if (findViewById(R.id.layoutLoading) != null) {
						findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					}
					loadingHandler.removeMessages(0);
					return;
				}
				fillSelectionFrom(photoPosition);
			}
			// After the recursive calls return, only the call that queued a photo has a non-empty
			// dialog, so at most that one call shows it.
			if (pcd.photoPaths.size() > 0) {
				pcd.show();
				// The listener is attached after show; it runs on dismiss, which comes later from
				// user input.
				pcd.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PhotoCheckDialog checkDialog = (PhotoCheckDialog) dialog;
						// Confirmed: the photo is placed with flagged set, and allowLowRes becomes
						// true for a later automatic pass; declined leaves the frame free and sets
						// allowLowRes false.
						if (checkDialog.confirmed) {
							if (selected.page == 0) {
								photo.selected = true;
							} else {
								Objects.requireNonNull(product);
							}
							selected.positionX = row;
							selected.positionY = col;
							selected.flagged = true;
							BookmarkStore.bookmarks.add(selected);
							selectionGrid.get(row).set(col, Boolean.TRUE);
							currentPage = row;
							allowLowRes = true;
						} else {
							selectionGrid.get(row).set(col, Boolean.FALSE);
							allowLowRes = false;
						}
						updateGroupState(items.get(findItemPosition(photoPosition)).parentIndex);
						// Advances past the prompted photo; the dialog's checked flag decides
						// whether the rest is walked automatically.
						int next = ++photoPosition;
						if (checkDialog.checked) {
							autoSelecting = true;
						} else {
							autoSelecting = false;
						}
						// Continues the walk from the next photo while photos and frames remain;
						// otherwise refreshes the views as the other end paths do.
						if (next < photoCount && BookmarkStore.bookmarks.size() < maxPhotoCount) {
							fillSelectionFrom(photoPosition);
							return;
						}
						updateRecyclerView();
						if (previewExpanded) {
							refreshPageGallery();
						} else {
							updateSelectionInfo();
						}
						if (findViewById(R.id.layoutLoading) != null) {
							findViewById(R.id.layoutLoading).setVisibility(View.GONE);
						}
						loadingHandler.removeMessages(0);
					}
				});
			}
			return;
		}
		// Reached when nothing was left to fill at the start: refreshes the list and the preview
		// or strip, and hides the loading layout.
		updateRecyclerView();
		if (previewExpanded) {
			refreshPageGallery();
		} else {
			updateSelectionInfo();
		}
		if (findViewById(R.id.layoutLoading) != null) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
		}
		loadingHandler.removeMessages(0);
	}

	public final void updateRecyclerView() {
		// Builds the adapter, grid layout, click, long-click and drag handling once; later calls
		// only ask the existing adapter to rebind.
		RecyclerView.Adapter currentAdapter = this.adapter;
		if (currentAdapter == null) {
			this.adapter = new BaseHeaderAdapter(items) {
				@Override
				public void convert(BaseViewHolder helper, Object object) {
					ListItem<Integer> mData = (ListItem<Integer>) object;
					int itemViewType = helper.getItemViewType();
					// Header rows show a check icon reflecting group.checked, which
					// updateGroupState sets.
					if (itemViewType == 1) {
						helper.setImageResource(R.id.imgAll, mData.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
						helper.setText(R.id.txt_header, mData.title);
					} else if (itemViewType == 2) {
						// Photo rows: value indexes PhotoCache.items for device photos or the
						// session's entries otherwise; device photos load from a file URI built
						// from their path, others from the entry's tag.
						int j = mData.value;
						int source = sourceType;
						String uri;
						Long id;
						Boolean flagged;
						if (source == 0) {
							PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(j);
							uri = android.support.v4.media.TextAndTotals.newBuilder("file://").append(photo.path).toString();
							id = photo.id;
							flagged = photo.checked;
						} else {
							EntryList.ListEntry product = BookmarkStore.sessions.elementAt(source).entries.elementAt(j);
							uri = product.tag;
							id = product.entryId;
							flagged = null;
						}
						// The close and fill overlays are shown only when a bookmark with this id
						// from this source exists.
						ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
						int f = 0;
						while (true) {
							if (f >= bookmarks.size()) {
								f = -1;
								break;
							}
							if (bookmarks.get(f).bookId.equals(id) && bookmarks.get(f).page == source) {
								break;
							}
							f++;
						}
						if (f >= 0) {
							helper.setVisible(R.id.iv_close, true);
							helper.setVisible(R.id.iv_fill, true);
						} else {
							helper.setVisible(R.id.iv_close, false);
							helper.setVisible(R.id.iv_fill, false);
						}
						// A device photo whose checked is FALSE is collapsed to 0 by 0 and not
						// loaded; other sources leave flagged null and are always shown.
						if (flagged != null && !flagged) {
							if (helper.itemView.getVisibility() == View.VISIBLE) {
								helper.itemView.setVisibility(View.GONE);
								helper.itemView.setLayoutParams(hiddenItemParams);
							}
							return;
						}
						helper.itemView.setVisibility(View.VISIBLE);
						helper.itemView.setLayoutParams(visibleItemParams);
						imageLoader.displayImage(uri, (ImageView) helper.getView(R.id.iv_animal), displayOptions, null);
					}
				}

				@Override
				public void setup() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}
			};

			// Three photos per grid row.
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
			OnItemClickListener clickListener = new OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter baseAdapter, View view, final int position) {
					super.onItemClick(baseAdapter, view, position);
					// Header taps toggle the whole group; only photo rows go on to the
					// single-photo toggle.
					int itemViewType = GalriLioSelectImageActivity.this.adapter.getItemViewType(position);
					if (itemViewType == 1) {
						toggleGroupSelection(GalriLioSelectImageActivity.this, position);
						return;
					}
					if (itemViewType != 2) {
						return;
					}
					int j = GalriLioSelectImageActivity.this.adapter.getData().get(position).value;
					// Taps are ignored while a PhotoCopyTask is downloading.
					if (!clickEnabled) {
						return;
					}

					final BookmarkStore.Bookmark selected = new BookmarkStore.Bookmark();
					selected.page = sourceType;
					final PhotoCache.PhotoItem photoItem;
					final EntryList.ListEntry product;
					if (sourceType == 0) {
						photoItem = PhotoCache.items.elementAt(j);
						selected.bookId = photoItem.id;
						product = null;
					} else {
						product = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(j);
						selected.bookId = product.entryId;
						photoItem = null;
					}
					// A photo without a bookmark is added, one with a bookmark is removed.
					int index = BookmarkStore.indexOf(BookmarkStore.bookmarks, selected);
					if (index < 0) {
						// With the book full, a new photo is refused with a message instead of
						// replacing one.
						if (BookmarkStore.bookmarks.size() == maxPhotoCount) {
							showMessage(maxPhotoCount + "장의 사진을 선택해 주십시오.");
							return;
						}

						int photoWidth = 0;
						int photoHeight = 0;
						if (photoItem != null) {
							if (photoItem.width == 0 || photoItem.height == 0) { // database에 해상도 값이 없는 경우 실시간으로 구해준다
								photoItem.loadDimensions();
								photoItem.title = PageRenderer.readExifDate(photoItem.path);
							}
							photoWidth = photoItem.width;
							photoHeight = photoItem.height;
							// EXIF rotation of 90 or 270 swaps the compared sides of a
							// landscape-stored photo, so a 4000 by 3000 file rotated 90 is checked
							// as 3000 by 4000 against the frame.
							int type2 = AppUtils.getExifRotation(photoItem.path);
							if (90 == type2 || 270 == type2) {
								if (photoItem.width > photoItem.height) {
									photoHeight = photoItem.width;
									photoWidth = photoItem.height;
								}
							}
						}

						String imgExtention;
						String path;
						long filesize;
						if (selected.page == 0) {
							imgExtention = photoItem.extension;
							path = photoItem.path;
							filesize = photoItem.size;
						} else {
							// Other sources take their size from the entry and start a download of
							// the tag URL into a local file derived from his_path, which shows the
							// applying overlay and blocks taps until it ends.
							photoWidth = product.width;
							photoHeight = product.height;
							imgExtention = product.imageUrl;
							String his_path = StoragePaths.sourcePaths[selected.page] + product.label;
							path = product.description;
							new PhotoCopyTask(product.tag, PathUtil.withSuffix(his_path, "_.jpg")).execute(new Void[0]);
							filesize = 31457280L;
						}
						// A negative side forces the format check to fail, so the photo goes to
						// the dialog under the unsupported-format reason.
						if (photoWidth < 0 || photoHeight < 0) imgExtention = "UNKNOWN";

						int findRow = 0;
						int findCol = 0;
						boolean found = false;
						for (int rowIdx = 0; rowIdx < selectionGrid.size(); rowIdx++) {
							for (int cellIdx = 0; cellIdx < selectionGrid.get(rowIdx).size(); cellIdx++) {
								if (!selectionGrid.get(rowIdx).get(cellIdx).booleanValue()) {
									findRow = rowIdx;
									findCol = cellIdx;
									found = true;
									break;
								}
							}
							if (found) {
								break;
							}
						}
						final int row = findRow;
						final int col = findCol;
						// Minimum size of the frame the photo would go into.
						int recommendWidth = pageSlots.get(row).get(col).width;
						int recommendHeight = pageSlots.get(row).get(col).height;

						// The dialog is prepared now but shown only when one of the checks below
						// fails; its listener places the photo only if the user confirms.
						final PhotoCheckDialog dlgSelect = new PhotoCheckDialog(GalriLioSelectImageActivity.this);
						if (selected.page == 0) dlgSelect.local = false; else dlgSelect.local = true;
						dlgSelect.recommendWidth = recommendWidth;
						dlgSelect.recommendHeight = recommendHeight;
						dlgSelect.photoWidth = photoWidth;
						dlgSelect.photoHeight = photoHeight;
						dlgSelect.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (((PhotoCheckDialog) dialog).confirmed) {
									if (selected.page == 0) {
										photoItem.selected = true;
									} else {
										Objects.requireNonNull(product);
									}
									selected.positionX = row;
									selected.positionY = col;
									selected.flagged = true;
									BookmarkStore.bookmarks.add(selected);
									selectionGrid.get(row).set(col, Boolean.TRUE);

									// exceedPage is true while the spread still has a free frame;
									// filling frame 2 of a three-frame spread whose frames 0 and 1
									// are taken makes it false, and currentPage moves to row + 1.
									boolean exceedPage = false;
									for (int i = 0; i < selectionGrid.get(row).size(); i++) {
										if (!selectionGrid.get(row).get(i).booleanValue()) {
											exceedPage = true;
											break;
										}
									}
									if (exceedPage) currentPage = row;
									else currentPage = row + 1;

									updateGroupState(items.get(position).parentIndex);
									updateRecyclerView();
									if (previewExpanded) {
										showPage(currentPage);
										refreshPageGallery();
										return;
									}
									updateSelectionInfo();
								}
							}
						});

						// Checks run in this order and the first failure decides the reason shown:
						// unsupported format as PNG, a side over 13000 as HIGH, a file over the
						// limit as SIZE, below the frame minimum as LOW.
						if (!imgExtention.toLowerCase().equals("jpg") && !imgExtention.toLowerCase().equals("jpeg")
								&& !imgExtention.toLowerCase().equals("png") && !imgExtention.toLowerCase().equals("heic")
								&& !imgExtention.toLowerCase().equals("heif")) {
							dlgSelect.photoPaths.add(path);
							dlgSelect.photoTypes.add("PNG");
							dlgSelect.needConfirm = true;
							dlgSelect.show();
							return;
						}
						if (photoWidth > 13000 || photoHeight > 13000) {
							dlgSelect.photoPaths.add(path);
							dlgSelect.photoTypes.add("HIGH");
							dlgSelect.needConfirm = true;
							dlgSelect.show();
							return;
						}
						if (filesize > 31457280L) {
							dlgSelect.photoPaths.add(path);
							dlgSelect.photoTypes.add("SIZE");
							dlgSelect.needConfirm = true;
							dlgSelect.show();
							return;
						}
						if (photoWidth < recommendWidth || photoHeight < recommendHeight) {
							dlgSelect.photoPaths.add(path);
							dlgSelect.photoTypes.add("LOW");
							dlgSelect.needConfirm = true;
							dlgSelect.show();
							return;
						}

						// Passing every check places the photo without a dialog and with flagged
						// false.
						if (selected.page == 0) {
							photoItem.selected = true;
						} else {
							Objects.requireNonNull(product);
						}
						selected.positionX = row;
						selected.positionY = col;
						selected.flagged = false;
						BookmarkStore.bookmarks.add(selected);
						selectionGrid.get(row).set(col, Boolean.TRUE);

						boolean exceedPage = false;
						for (int i = 0; i < selectionGrid.get(row).size(); i++) {
							if (!selectionGrid.get(row).get(i).booleanValue()) {
								exceedPage = true;
								break;
							}
						}
						if (exceedPage) currentPage = row;
						else currentPage = row + 1;

						updateGroupState(items.get(position).parentIndex);
						updateRecyclerView();
						// With the preview collapsed only the bottom strip is refreshed.
						if (!previewExpanded) {
							updateSelectionInfo();
							return;
						}
						showPage(currentPage);
						// For other sources the refresh is left to the PhotoCopyTask started
						// above, whose onPostExecute refreshes the gallery once the file is
						// downloaded.
						if (selected.page != 0) {
							return;
						}
					} else {
						// Removal: temp holds the spread and frame of the existing bookmark; that
						// frame is freed and the preview jumps to its spread.
						BookmarkStore.Bookmark temp = BookmarkStore.bookmarks.get(index);
						if (temp.page == 0) {
							photoItem.selected = false;
						} else {
							Objects.requireNonNull(product);
						}
						BookmarkStore.remove(BookmarkStore.bookmarks, temp);
						selectionGrid.get(temp.positionX).set(temp.positionY, Boolean.FALSE);
						updateGroupState(items.get(position).parentIndex);
						updateRecyclerView();
						if (!previewExpanded) {
							updateSelectionInfo();
							return;
						}
						showPage(temp.positionX);
					}
					// Device photo adds and all removals with the preview open end here.
					refreshPageGallery();
				}

				@Override
				public void onItemLongClick(BaseQuickAdapter baseAdapter, View view, int position) {
					super.onItemLongClick(baseAdapter, view, position);
					// Long-pressing a photo opens the zoom viewer with the photo list, the
					// selection grid and the frame sizes; its result replaces selectionGrid in
					// onActivityResult. A long press right after a drag is swallowed once.
					if (GalriLioSelectImageActivity.this.adapter.getItemViewType(position) == 2) {
						if (dragging) {
							dragging = false;
						} else {
							int photoIdx = GalriLioSelectImageActivity.this.adapter.getData().get(position).value;
							if (sourceType == 0) {
								PhotoCache.PhotoItem photoItem = PhotoCache.items.elementAt(photoIdx);
								long id = photoItem.id;
								if (photoItem.width == 0 || photoItem.height == 0) { // database에 해상도 값이 없는 경우 실시간으로 구해준다
									photoItem.loadDimensions();
									photoItem.title = PageRenderer.readExifDate(photoItem.path);
								}
							}
							Intent intent = new Intent(GalriLioSelectImageActivity.this, ImageZoomViewerActivity.class);
							intent.putExtra("FromSNS", sourceType);
							intent.putExtra("IMG_COUNT", maxPhotoCount);
							intent.putExtra("ImageList", photoIndices);
							intent.putExtra("SelectStatus", selectionGrid);
							intent.putExtra("MinWidHet", pageSlots);
							intent.putExtra("Sel", photoIdx);
							startActivityForResult(intent, REQUEST_PHOTO_GALLERY);
						}
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
				}
			};
			recyclerView.addOnItemTouchListener(clickListener);

			// A finished drag sets dragging and toggles the group at the drop position as a header
			// tap would.
			ItemDragListener dragListener = new ItemDragListener() {
				@Override
				public void onDragStarted(View view, int pos, int position) {
				}

				@Override
				public void onDragEnded(View view, int pos, int position) {
					dragging = true;
					toggleGroupSelection(GalriLioSelectImageActivity.this, position);
				}
			};
			// The decoration draws dividers and carries the drag listener.
			DividerDecoration.Builder dd = new DividerDecoration.Builder(1);
			dd.drawableRes = R.drawable.divider;
			dd.includeLast = false;
			dd.dragListener = dragListener;
			recyclerView.addItemDecoration(dd.build());
			recyclerView.setAdapter(this.adapter);
		} else {
			currentAdapter.notifyDataSetChanged();
		}

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {
				// load more Instagram photos when the list reaches the bottom
				if (!view.canScrollVertically(1)) {
					// At the bottom of an Instagram list with more than 23 photos, the cap is
					// raised to the current count plus 100, and another InstagramMediaTask runs
					// unless one is already loading.
					if (sourceType == PRODUCT_SOURCE_INSTAGRAM && photoIndices.size() > 23) {
						SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
						access = prefs.getString("account_instagram_session", "");
						maxInstagramPhotos = photoIndices.size() + 100;
						if (!instagramLoading) {
							new InstagramMediaTask().execute(new URL[0]);
						}
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Remove all: clears selected on each device photo, every grid cell, every header
			// check and both automatic flags, then empties bookmarks; other-source bookmarks use
			// bookId as an entry index.
			case R.id.btnAllRemoveSelected:
				for (BookmarkStore.Bookmark bookmark : BookmarkStore.bookmarks) {
					int page = bookmark.page;
					if (page == 0) {
						PhotoCache.findItem(bookmark.bookId).selected = false;
						continue;
					}
					Objects.requireNonNull(BookmarkStore.sessions.elementAt(page).entries.elementAt(bookmark.bookId.intValue()));
				}
				for (int i = 0; i < selectionGrid.size(); i++) {
					for (int j = 0; j < selectionGrid.get(i).size(); j++) {
						selectionGrid.get(i).set(j, Boolean.FALSE);
					}
				}
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).checked) {
						items.get(i).checked = false;
					}
				}
				autoSelecting = false;
				allowLowRes = false;
				BookmarkStore.bookmarks.clear();
				updateRecyclerView();
				break;
			// Select all returns at once when the book is full; otherwise it recounts photoCount
			// for the current source or album.
			case R.id.btnAllSelect: {
				if (BookmarkStore.bookmarks.size() >= maxPhotoCount) return;

				photoCount = sourceType != 0 ? BookmarkStore.sessions.elementAt(sourceType).count
						: (selectedGalleryId < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(selectedGalleryId));

				// One dialog collects every not-yet-chosen photo with an unsupported format, a
				// side over 13000 or a file over the limit, so all such problems are listed
				// together before the fill starts.
				PhotoCheckDialog checkDialog = new PhotoCheckDialog(this);
				for (int i = 0; i < photoCount; i++) {
					int page;
					Long cartItemId;
					int photoWidth;
					int photoHeight;
					String imgExtention;
					String path;
					long filesize;
					if (sourceType == 0) {
						PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(photoIndices.get(i).intValue());
						cartItemId = photo.id;
						photoWidth = photo.width;
						photoHeight = photo.height;
						imgExtention = photo.extension;
						path = photo.path;
						filesize = photo.size;
						page = 0;
					} else {
						EntryList.ListEntry product = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
						cartItemId = product.entryId;
						page = sourceType;
						photoWidth = product.width;
						photoHeight = product.height;
						imgExtention = product.imageUrl;
						path = StoragePaths.sourcePaths[page] + product.label;
						// 사용자 폴더에 사진이 없으면 다시 다운받는다
						new PhotoCopyTask(product.tag, PathUtil.withSuffix(path, "_.jpg")).execute(new Void[0]);
						filesize = 31457280L;
					}

					if (page == 0) checkDialog.local = false; else checkDialog.local = true;

					boolean contains = false;
					for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
						if (BookmarkStore.bookmarks.get(j).bookId.equals(cartItemId) && BookmarkStore.bookmarks.get(j).page == page) {
							contains = true;
							break;
						}
					}
					if (!contains) {
						if (!imgExtention.toLowerCase().equals("jpg") && !imgExtention.toLowerCase().equals("jpeg")
								&& !imgExtention.toLowerCase().equals("png") && !imgExtention.toLowerCase().equals("heic")
								&& !imgExtention.toLowerCase().equals("heif")) {
							checkDialog.photoPaths.add(path);
							checkDialog.photoTypes.add("PNG");
							continue;
						}
						if (photoWidth > 13000 || photoHeight > 13000) {
							checkDialog.photoPaths.add(path);
							checkDialog.photoTypes.add("HIGH");
							continue;
						}
						if (filesize > 31457280L) {
							checkDialog.photoPaths.add(path);
							checkDialog.photoTypes.add("SIZE");
						}
					}
				}
				if (checkDialog.photoPaths.size() > 0) {
					checkDialog.show();
				}
				// The fill itself starts at position 0 and prompts per under-size photo; the
				// dialog above is shown separately from it.
				fillSelectionFrom(0);
				return;
			}
			case R.id.btnBack:
				this.onBackPressed();
				return;
			// The page buttons move within 0 to pageCount - 1.
			case R.id.btnGoNextPage:
				if (currentPage < pageCount - 1) {
					currentPage += 1;
					showPage(currentPage);
				}
				return;
			case R.id.btnGoPrevPage:
				if (currentPage > 0) {
					currentPage -= 1;
					showPage(currentPage);
				}
				return;
			case R.id.btnNext:
				// An incomplete book asks first, and confirming goes on and also deletes the saved
				// selection; a full book goes on directly.
				if (BookmarkStore.bookmarks.size() != maxPhotoCount) {
					Dialog dlg = new LabeledConfirmDialog(this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (((LabeledConfirmDialog) dialog).confirmed) {
								goToMakeProduct();
								clearSavedSelections();
							}
						}
					});
					dlg.show();
					return;
				}
				goToMakeProduct();
				return;
			case R.id.btnSNSFacebook:
				galleryListOpen = false;
				// With count 0 for that session the login activity is started instead, and
				// onActivityResult switches the source when it returns RESULT_OK.
				if (BookmarkStore.sessions.elementAt(3).count == 0) {
					Intent intent = new Intent(this, FacebookLoginActivity.class);
					startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}
				// With photos available it switches sourceType and shows the grid; the for loop
				// that follows has no body, and its update step calls ListUtil.addAndSum with the
				// counter and photoIndices, taking the result as the next counter.
				sourceType = PRODUCT_SOURCE_FACEBOOK;
				detailTitle.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				photoIndices.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndices, i, 1)) {
				}
				buildItemList(0);
				return;
			case R.id.btnSNSGoogle:
				galleryListOpen = false;
				if (BookmarkStore.sessions.elementAt(2).count == 0) {
					Intent intent = new Intent(this, GoogleSignInActivity.class);
					startActivityForResult(intent, REQUEST_GOOGLE_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}
				sourceType = PRODUCT_SOURCE_GOOGLE;
				detailTitle.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				photoIndices.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndices, i, 1)) {
				}
				buildItemList(0);
				return;
			case R.id.btnSNSInstagram:
				galleryListOpen = false;
				if (BookmarkStore.sessions.elementAt(4).count == 0) {
					Intent intent = new Intent(this, InstagramLoginActivity.class);
					startActivityForResult(intent, REQUEST_INSTAGRAM_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}
				sourceType = PRODUCT_SOURCE_INSTAGRAM;
				detailTitle.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				photoIndices.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndices, i, 1)) {
				}
				buildItemList(0);
				return;
			case R.id.btnSNSKakao:
				galleryListOpen = false;
				if (BookmarkStore.sessions.elementAt(1).count == 0) {
					Intent intent = new Intent(this, NewKaKaoLoginActivity.class);
					startActivityForResult(intent, REQUEST_KAKAO_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}
				sourceType = PRODUCT_SOURCE_KAKAO;
				detailTitle.setText("카카오스토리");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.GONE);
				photoIndices.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndices, i, 1)) {
				}
				buildItemList(0);
				return;
			case R.id.btnSNSPhone:
			case R.id.txtDetailTitle:
				// While the album list is open, a second click closes it and reopens the current
				// source: device photos rebuild the album list, which reopens the selected album,
				// and other sources re-dispatch the click to their button.
				if (galleryListOpen) {
					galleryListOpen = false;
					if (sourceType == 0) {
						populateGalleryList();
						return;
					}
					int id;
					if (sourceType == PRODUCT_SOURCE_KAKAO) {
						id = R.id.btnSNSKakao;
					} else if (sourceType == PRODUCT_SOURCE_GOOGLE) {
						id = R.id.btnSNSGoogle;
					} else if (sourceType == PRODUCT_SOURCE_FACEBOOK) {
						id = R.id.btnSNSFacebook;
					} else {
						if (sourceType != PRODUCT_SOURCE_INSTAGRAM) {
							return;
						}
						id = R.id.btnSNSInstagram;
					}
					onClick(findViewById(id));
					return;
				}
				// Otherwise the album and source list opens, hiding the grid, the preview and its
				// toggle.
				subPhoneLayout.setVisibility(View.VISIBLE);
				detailTitle.setText("모든 사진");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
				previewToggle.setVisibility(View.GONE);
				previewLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.VISIBLE);
				galleryListOpen = true;
				return;
			case R.id.btnUpDownPreview:
				// Collapsing breaks out of the switch so updateSelectionInfo below fills the
				// bottom strip; expanding refreshes the preview instead.
				if (previewExpanded) {
					previewLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
					previewToggle.setBackgroundResource(R.drawable.btn_down);
					previewExpanded = false;
					break;
				}
				previewLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				previewToggle.setBackgroundResource(R.drawable.btn_up);
				previewExpanded = true;
				refreshPageGallery();
				return;
			case R.id.txtSortType: {
				AlertDialog.Builder dlg1 = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				dlg1.setTitle("정렬방식선택");
				// which is 0 or 1, matching the two sortNames, and becomes both sortOrder and the
				// buildItemList mode.
				dlg1.setItems(sortNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sortOrder = which;
						buildItemList(which);
					}
				});
				dlg1.create().show();
				return;
			}
			default:
				return;
		}
		// Reached only by the cases that break: remove all and collapsing the preview.
		updateSelectionInfo();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);

		// The intent must carry both the book and the layout; the rest of the screen is sized from
		// the book.
		galriLio = (Book) getIntent().getSerializableExtra("GalriLio");
		layout = (LayoutInfo) getIntent().getSerializableExtra("Layout");
		// One spread per two pages plus one; maxPages 20 gives 11 spreads, which showPage labels
		// as the cover and then pages 1P to 20P.
		pageCount = galriLio.maxPages / 2 + 1;
		maxPhotoCount = galriLio.slotCount;

		try {
			// minimum pixel sizes for every image slot of every page
			for (int i = 0; i < pageCount; i++) {
				// Each spread gets one FALSE cell per image frame in selectionGrid and a matching
				// ImageSize in pageSlots, so the two keep the same shape.
				ArrayList<Boolean> pageStatus = new ArrayList<>();
				ArrayList<ImageSize> posImgSizes = new ArrayList<>();
				PageLayout tmpLayout = pages.get(i);
				for (int j = 0; j < tmpLayout.imageFrames.size(); j++) {
					pageStatus.add(Boolean.FALSE);

					String curPageSize;
					// Cover pages (pageType 1) use the paper size name for the book version; other
					// pages use the fixed 10x10 size.
					if (tmpLayout.pageType == 1) curPageSize = PageRenderer.getPaperSizeName2(galriLio.version);
					else curPageSize = "10x10";
					// Each frame's size comes from computeScaledWidth and computeScaledHeight,
					// given 150, half the layout's frame width, its frame height, the page size
					// name, the frame's own width or height and the book's paper size name.
					int printW = PageRenderer.computeScaledWidth(150,
							tmpLayout.getFrameWidth() / 2.0F,
							tmpLayout.getFrameHeight(),
							curPageSize,
							tmpLayout.imageFrames.get(j).width,
							PageRenderer.getPaperSizeName2(galriLio.version));
					int printH = PageRenderer.computeScaledHeight(150,
							tmpLayout.getFrameWidth() / 2.0F,
							tmpLayout.getFrameHeight(),
							curPageSize,
							tmpLayout.imageFrames.get(j).height,
							PageRenderer.getPaperSizeName2(galriLio.version));

					ImageSize tmpImageSize = new ImageSize();
					tmpImageSize.width = printW;
					tmpImageSize.height = printH;
					posImgSizes.add(tmpImageSize);
				}
				selectionGrid.add(pageStatus);
				pageSlots.add(posImgSizes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		detailTitle = findViewById(R.id.txtDetailTitle);
		detailTitle.setOnClickListener(this);
		listLayout = findViewById(R.id.layoutList);
		loadingLayout = findViewById(R.id.layoutLoading);
		RelativeLayout replaceLoadingLayout = findViewById(R.id.layoutNewLoading);
		snsBottomLayout = findViewById(R.id.layoutSNSBottom);
		bottomLayout = findViewById(R.id.layoutBottom);
		LinearLayout mph = findViewById(R.id.selPhotoList);
		ScrollView svc = findViewById(R.id.GalleryList);
		GridView grv = findViewById(R.id.ImageGrid);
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

		leftPageTitle = findViewById(R.id.txtLeftPageTitle);
		rightPageTitle = findViewById(R.id.txtRightPageTitle);

		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);

		// The title shows all photos only when the cache holds item ids.
		if (PhotoCache.itemIds.size() > 0) detailTitle.setText("모든 사진");

		previewLayout = findViewById(R.id.layoutPreview);
		previewLayout.setVisibility(View.VISIBLE);
		previewToggle = findViewById(R.id.btnUpDownPreview);
		previewToggle.setVisibility(View.VISIBLE);
		previewToggle.setOnClickListener(this);
		bottomLayout.setVisibility(View.GONE);
		pageGallery = findViewById(R.id.gallery);
		pageGallery.setAlwaysDrawnWithCacheEnabled(true);
		// Selecting a spread in the gallery shows it and hides the previous button on the first
		// spread and the next button on the last.
		pageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showPage(position);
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
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Builds the empty list and the preview now; rows are filled once the start-up chain opens
		// an album.
		updateRecyclerView();
		refreshPageGallery();

		snsBottomLayout.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);

		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

		// Starts the start-up chain: loadCheckHandler, then sizeCheckHandler.
		loadCheckHandler.sendEmptyMessageDelayed(0, 50L);

		try {
			Vector<EntryList.ListEntry> abc = BookmarkStore.sessions.elementAt(PRODUCT_SOURCE_INSTAGRAM).entries;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Selections saved under type 10 by onTrimMemory are offered again;
		// ImagePickDismissListener handles the answer.
		PhotoSelectedDbAdapter infolder = new PhotoSelectedDbAdapter(this);
		infolder.open();
		ArrayList<BookmarkStore.Bookmark> selections = infolder.getSelection(10);
		infolder.database.close();
		if (selections.size() > 0) {
			Dialog dlg = new LabeledConfirmDialog(this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했었던 사진을 다시 선택할까요?\n단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
			dlg.setOnDismissListener(new ImagePickDismissListener(this, selections));
			dlg.show();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// Saves the current bookmarks under type 10 when the UI is hidden and the auto-save
		// preference is on (default true), for onCreate to offer later.
		if (level == TRIM_MEMORY_UI_HIDDEN
				&& Boolean.valueOf(getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("edit_auto_save_check", true))) {
			PhotoSelectedDbAdapter infolder = new PhotoSelectedDbAdapter(this);
			infolder.open();
			infolder.saveSelection(BookmarkStore.bookmarks, 10);
			infolder.database.close();
		}
	}

	// a group header is checked when all of its photos are selected
	public final void updateGroupState(int groupIndex) {
		ListItem<Integer> group = items.get(groupIndex);
		boolean none = false;
		int j;
		// Stops at the first child photo without a bookmark from the current source.
		for (j = 0; j < group.children.size(); j++) {
			int idx = items.get(group.children.get(j)).value.intValue();
			int source = sourceType;
			Long id = source == 0 ? PhotoCache.items.elementAt(idx).id
					: BookmarkStore.sessions.elementAt(source).entries.elementAt(idx).entryId;
			ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
			int k = 0;
			while (true) {
				if (k >= bookmarks.size()) {
					k = -1;
					break;
				}
				if (bookmarks.get(k).bookId.equals(id) && bookmarks.get(k).page == source) {
					break;
				}
				k++;
			}
			if (k < 0) {
				break;
			}
		}
		// checked only when the loop ran to the end; none is false, so one missing photo unchecks
		// the header, and a header with no children becomes checked since 0 equals 0.
		group.checked = j == group.children.size() ? true : none;
	}

	public void clearSavedSelections() {
		SQLiteOpenHelper helper = new PhotoSelectedDbAdapter.PhotoSelectedDbHelper(this);
		SQLiteDatabase database = helper.getWritableDatabase();
		// Deletes the type 10 rows from both tables, the same type that onCreate reads and
		// onTrimMemory writes.
		database.delete("PHOTOSELECT_INFO", "type=" + 10, null);
		database.delete("PHOTOSELECT_ID_INFO", "product_type=" + 10, null);
		helper.close();
	}

	// position of the list item that shows the photo at the given index
	public final int findItemPosition(int index) {
		// Returns 0 when no photo row holds photoIndices.get(index).
		int result = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).itemType == 2 && photoIndices.get(index) == items.get(i).value) {
				result = i;
				break;
			}
		}
		return result;
	}

	public final void showPage(int position) {
		Gallery gallery = this.pageGallery;
		if (gallery != null) {
			// Clamps to the last spread, so a currentPage of pageCount after filling the last
			// spread shows pageCount - 1.
			if (position > pageCount - 1) position = pageCount - 1;
			currentPage = position;
			gallery.setSelection(position);

			// Spread 0 is the cover; spread p holds pages 2p - 1 and 2p, so spread 3 is titled 5P
			// and 6P.
			if (position == 0) {
				leftPageTitle.setText("커버 뒤");
				rightPageTitle.setText("커버 앞");
			} else {
				leftPageTitle.setText((position * 2 - 1) + "P");
				rightPageTitle.setText((position * 2) + "P");
			}
		}
	}

	public final void refreshPageGallery() {
		// Created lazily like the recycler adapter; the adapter redraws each spread from bookmarks
		// in getView.
		BaseAdapter current = this.galleryAdapter;
		if (current == null) {
			galleryAdapter = new PhotoGalleryAdapter(this, galriLio);
			pageGallery.setAdapter(galleryAdapter);
		} else {
			current.notifyDataSetChanged();
		}
	}

	public final void updateSelectionInfo() {
		final HorizontalListView listView = findViewById(R.id.selPhotoListView);

		// Shows the selected count over maxPhotoCount, with font markup around each number.
		if (findViewById(R.id.txtSelInfo) != null && BookmarkStore.bookmarks != null) {
			TextView txtSelInfo = findViewById(R.id.txtSelInfo);
			StringBuilder selectInfo = android.support.v4.media.TextAndTotals.newBuilder("<font color='#ffc73c'>");
			TextFormatter.appendSize(BookmarkStore.bookmarks, selectInfo, "</font>장 / <font color='#ffffff'>");
			TextFormatter.setText(selectInfo, maxPhotoCount, "</font>장", txtSelInfo);
			// The strip adapter is created once with a delete listener, which expects each item
			// view's tag to be its Bookmark.
			if (faceOptions == null) {
				View.OnClickListener del_lstr = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deleting from the strip removes the bookmark, frees its frame and clears
						// the device photo's selected flag, then refreshes the list and the strip.
						BookmarkStore.Bookmark selected = (BookmarkStore.Bookmark) v.getTag();
						BookmarkStore.remove(BookmarkStore.bookmarks, selected);
						selectionGrid.get(selected.positionX).set(selected.positionY, Boolean.FALSE);
						int page = selected.page;
						if (page == 0) {
							PhotoCache.PhotoItem photoItem = PhotoCache.findItem(selected.bookId);
							photoItem.selected = false;
							// orientation holds the item position recorded for this photo by
							// buildItemList; after a switch of album or source it may be stale.
							int row = photoItem.orientation;
							if (sourceType == 0 && row >= 0 && row < items.size() && items.get(row).type == 2
									&& items.get(row).value.intValue() == PhotoCache.items.indexOf(photoItem)) {
								updateGroupState(items.get(row).parentIndex);
							}
						} else {
							Objects.requireNonNull(BookmarkStore.sessions.elementAt(page).entries.get(selected.bookId.intValue()));
						}
						updateRecyclerView();
						updateSelectionInfo();
					}
				};
				listView.setAdapter(faceOptions = new FaceCheckConfig(this, del_lstr, displayOptions, imageLoader));
			}
			faceOptions.notifyDataSetChanged();

			// Scrolls the strip to its end 300 ms later, using 80 dp as the thumbnail size.
			Handler hanlder_check = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					int thumbnailSize = AppUtils.dipToPx(GalriLioSelectImageActivity.this, 80.0F);
					ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, thumbnailSize, listView);
					return true;
				}
			});
			hanlder_check.sendEmptyMessageDelayed(0, 300L);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// The zoom viewer returns the whole selection grid, which replaces the current one.
			if (requestCode == REQUEST_PHOTO_GALLERY) {
				selectionGrid = (ArrayList) data.getSerializableExtra("SelectStatus");
				updateRecyclerView();
				if (previewExpanded) {
					refreshPageGallery();
				} else {
					updateSelectionInfo();
				}
			} else {
				// After a successful login the same switch as the source buttons runs, then
				// buildItemList shows the list; other request codes return.
				if (requestCode == REQUEST_KAKAO_LOGIN) {
					sourceType = PRODUCT_SOURCE_KAKAO;
					detailTitle.setText("카카오스토리");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					photoIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndices, i, 1)) {
					}
				} else if (requestCode == REQUEST_GOOGLE_LOGIN) {
					sourceType = PRODUCT_SOURCE_GOOGLE;
					detailTitle.setText("구글드라이브");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					photoIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndices, i, 1)) {
					}
				} else if (requestCode == REQUEST_FACEBOOK_LOGIN) {
					sourceType = PRODUCT_SOURCE_FACEBOOK;
					detailTitle.setText("페이스북");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					photoIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndices, i, 1)) {
					}
				} else {
					if (requestCode != REQUEST_INSTAGRAM_LOGIN) {
						return;
					}
					sourceType = PRODUCT_SOURCE_INSTAGRAM;
					detailTitle.setText("인스타그램");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					photoIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, photoIndices, i, 1)) {
					}
				}
				buildItemList(0);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving asks first; confirming opens design selection, finishes, empties bookmarks and
		// deletes the saved selection.
		Dialog dlg = new LabeledConfirmDialog(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dlg.show();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((LabeledConfirmDialog) dialog).confirmed) {
					Intent intent = new Intent(GalriLioSelectImageActivity.this, GalriLioDesignSelectActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					BookmarkStore.bookmarks.clear();
					clearSavedSelections(); // 기존 사진 저장정보를 삭제
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Later resumes rebuild the album list only when loadNewPhotos returns true.
		if (!skipResume) {
			if (loadNewPhotos()) {
				populateGalleryList();
			}
		} else {
			skipResume = false;
		}
	}

	public final void populateGalleryList() {
		listLayout.removeAllViews();
		int albumCount = PhotoCache.albums.size();
		LayoutInflater inflater = LayoutInflater.from(this);
		// Row 0 is all photos, tagged -1; row i is album i - 1, tagged with its album id.
		for (int i = 0; i < albumCount + 1; i++) {
			View tmpLayout = inflater.inflate(R.layout.selgallery_item, null);
			int id;
			if (i == 0) {
				((TextView) tmpLayout.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				TextView txtCount = tmpLayout.findViewById(R.id.txtTotalCount);
				CountTextFormatter.setCount(PhotoCache.items, new StringBuilder(), "장", txtCount);
				if (PhotoCache.albums.size() > 0) {
					PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(0);
					// A thumbnail that fails to load leaves the image empty; the row is still
					// added.
					try {
						String uri = "file://" + PhotoCache.findItem(album.firstItemId).path;
						imageLoader.displayImage(uri, (ImageView) tmpLayout.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				id = -1;
			} else {
				PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(i - 1);
				id = album.albumId;
				((TextView) tmpLayout.findViewById(R.id.txtGalleryName)).setText(album.bucketName);
				TextView txtCount = tmpLayout.findViewById(R.id.txtTotalCount);
				TextFormatter.setText(new StringBuilder(), album.itemCount, "장", txtCount);
				try {
					String uri = "file://" + PhotoCache.findItem(album.firstItemId).path;
					imageLoader.displayImage(uri, (ImageView) tmpLayout.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			// The tag is the id the click handler reads back.
			tmpLayout.setTag(Integer.valueOf(id));
			tmpLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening a row filters PhotoCache.items into photoIndices by albumId (all of
					// them for -1), switches to device photos, scrolls to the top and rebuilds
					// with the current sortOrder.
					selectedGalleryId = (Integer) v.getTag();
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);
					if (selectedGalleryId >= 0) {
						selectedGallery = PhotoCache.findAlbum(selectedGalleryId);
						if (selectedGallery == null) return;
						detailTitle.setText(selectedGallery.bucketName);
					} else {
						detailTitle.setText("모든 사진");
					}
					photoIndices.clear();
					int count = PhotoCache.items.size();
					for (int i = 0; i < count; i++) {
						PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(i);
						if (selectedGalleryId < 0 || photo.albumId == selectedGalleryId) {
							photoIndices.add(Integer.valueOf(i));
						}
					}
					galleryListOpen = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					buildItemList(sortOrder);
				}
			});
			// The thumbnail gets the same id tag and a handler identical to the row's.
			MiscUtils.tagAndFindView(id, tmpLayout.findViewById(R.id.imgGalleryPhoto), tmpLayout, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedGalleryId = (Integer) v.getTag();
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);
					if (selectedGalleryId >= 0) {
						selectedGallery = PhotoCache.findAlbum(selectedGalleryId);
						if (selectedGallery == null) return;
						detailTitle.setText(selectedGallery.bucketName);
					} else {
						detailTitle.setText("모든 사진");
					}
					photoIndices.clear();
					int count = PhotoCache.items.size();
					for (int i = 0; i < count; i++) {
						PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(i);
						if (selectedGalleryId < 0 || photo.albumId == selectedGalleryId) {
							photoIndices.add(Integer.valueOf(i));
						}
					}
					galleryListOpen = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					buildItemList(sortOrder);
				}
			});
			// the first item is opened on the first load, afterwards the previously selected album
			if (!firstLoad && selectedGalleryId >= 0 || i != 0) {
				if (id == selectedGalleryId) {
					tmpLayout.callOnClick();
				}
			} else {
				tmpLayout.callOnClick();
				firstLoad = false;
			}
			// The last row has no splitter.
			if (i == albumCount) {
				tmpLayout.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}
			listLayout.addView(tmpLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public final void buildItemList(int mode) {
		// Rebuilds items from photoIndices: device photos get date headers in the chosen order,
		// other sources a flat list without headers.
		items.clear();
		if (sourceType == 0) {
			Comparator<Integer> sorter;
			if (mode == 0) {
				// 생성일 최신순
				sorter = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						// Comparing rhs to lhs gives newest first; mode 1 swaps them for oldest
						// first.
						return PhotoCache.items.elementAt(rhs).dateTaken
								.compareTo(PhotoCache.items.elementAt(lhs.intValue()).dateTaken);
					}
				};
			} else if (mode == 1) {
				// 생성일 오래된순
				sorter = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return PhotoCache.items.elementAt(lhs).dateTaken
								.compareTo(PhotoCache.items.elementAt(rhs.intValue()).dateTaken);
					}
				};
			} else if (mode == 2) {
				// 촬영일 내림차순
				sorter = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return PhotoCache.items.elementAt(rhs).date
								.compareTo(PhotoCache.items.elementAt(lhs.intValue()).date);
					}
				};
			} else {
				// 촬영일 오름차순
				sorter = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return PhotoCache.items.elementAt(lhs).date
								.compareTo(PhotoCache.items.elementAt(rhs.intValue()).date);
					}
				};
			}
			Collections.sort(photoIndices, sorter);

			ListItem<Integer> header = null;
			String last_day = "-1";
			int last_year = 0;
			int last_head_idx = -1;
			String title = "";
			for (int i = 0; i < photoIndices.size(); i++) {
				// Photos whose checked is FALSE get no row at all.
				Boolean is_check = PhotoCache.items.elementAt(photoIndices.get(i).intValue()).checked;
				if (is_check == null || is_check) {
					String day = PhotoCache.items.elementAt(photoIndices.get(i).intValue()).date;
					// A new header starts whenever the date text differs from the previous
					// photo's.
					if (!last_day.equals(day)) {
						boolean empty = day.equals("");
						title = "촬영일 없음";
						// Dates in y.m.d or y-m-d form become a title with the weekday, leaving
						// out the year when it equals the previous header's year; empty text and
						// one fixed placeholder value keep the no-date title.
						if (!empty && !day.equals("1970.1.1")) {
							String[] dateNum = day.split("\\.");
							if (dateNum.length < 3) {
								dateNum = day.split("-");
							}
							if (dateNum.length >= 3) {
								int yearNo = Integer.valueOf(dateNum[0]);
								int monthNo = Integer.valueOf(dateNum[1]);
								int dayNo = Integer.valueOf(dateNum[2]);
								String weekday = androidx.fragment.app.WeekdaysAndRows.appendWeekday(yearNo, monthNo, dayNo, new StringBuilder(), "요일");
								title = last_year == yearNo
										? String.format("%d월 %d일 %s", Integer.valueOf(monthNo), Integer.valueOf(dayNo), weekday)
										: String.format("%d년 %d월 %d일 %s", Integer.valueOf(yearNo), Integer.valueOf(monthNo),
										Integer.valueOf(dayNo), weekday);
								last_year = yearNo;
							}
						}

						// Today's and yesterday's dates replace the title.
						if (day.equals(PageRenderer.getCurrentDate())) {
							title = "오늘";
						} else if (day.equals(PageRenderer.getYesterdayDate())) {
							title = "어제";
						}

						// The previous group's header state is set before a new group starts.
						if (last_head_idx != -1) {
							updateGroupState(last_head_idx);
						}

						header = new ListItem<>(Integer.valueOf(0), 1, title);
						items.add(header);
						last_head_idx = items.size() - 1;
						last_day = day;
					}
					// Each photo row records its header's position, and the photo's orientation
					// field stores the row position for the strip's delete listener.
					items.add(new ListItem<>(photoIndices.get(i), 2, title, last_head_idx));
					PhotoCache.items.elementAt(photoIndices.get(i).intValue()).orientation = items.size() - 1;

					if (title != null) {
						ArrayList children = header.children;
						// The header's children list is updated through BundleUtils.addLastIndex.
						BundleUtils.addLastIndex(items, 1, children);
					}
				}
			}
		} else {
			for (int i = 0; i < photoIndices.size(); i++) {
				items.add(new ListItem<>(photoIndices.get(i), 2, ""));
			}
		}
		updateRecyclerView();

		// Shows either the preview or the bottom strip according to previewExpanded, and refreshes
		// it.
		if (previewExpanded) {
			previewLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			previewToggle.setBackgroundResource(R.drawable.btn_up);
			previewToggle.setVisibility(View.VISIBLE);
			refreshPageGallery();
		} else {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			previewToggle.setBackgroundResource(R.drawable.btn_down);
			previewToggle.setVisibility(View.VISIBLE);
			updateSelectionInfo();
		}
	}

	public void goToMakeProduct() {
		ArrayList url_list = new ArrayList<>();
		ArrayList file_path = new ArrayList<>();

		// SNS photos not yet downloaded are handed over for download
		for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
			BookmarkStore.Bookmark selected = BookmarkStore.bookmarks.get(i);
			int page = selected.page;
			// Only other-source bookmarks whose local file is missing contribute to the two lists
			// built through the helpers here.
			if (page != 0) {
				EntryList.ListEntry product = BookmarkStore.sessions.elementAt(page).entries.elementAt(selected.bookId.intValue());
				if (!FileUtils.exists(new File(StoragePaths.sourcePaths[selected.page] + product.label))) {
					ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(url_list, product.description).append(StoragePaths.sourcePaths[selected.page]), product.label, file_path);
				}
			}
		}

		// Rebuilds pageImageGrid as one list per spread with one entry per frame. Empty frames get
		// null, and so do occupied frames without a matching bookmark.
		galriLio.pageImageGrid.clear();
		for (int j = 0; j < selectionGrid.size(); j++) {
			// Rows follow selectionGrid, so pageImageGrid has one list per spread and one entry
			// per frame.
			ArrayList tmp = com.google.firebase.LayoutHelpers.newList();
			for (int i = 0; i < selectionGrid.get(j).size(); i++) {
				PageImage fork = new PageImage();
				if (selectionGrid.get(j).get(i).booleanValue()) {
					int k = 0;
					while (true) {
						// an occupied cell without a matching bookmark gets null
						if (k >= BookmarkStore.bookmarks.size()) {
							fork = null;
							break;
						}
						BookmarkStore.Bookmark index = BookmarkStore.bookmarks.get(k);
						// Finds the bookmark placed in this cell and copies its id, path, EXIF
						// rotation and size into the PageImage.
						if (index.positionX == j && index.positionY == i) {
							int page = index.page;
							if (page == 0) {
								PhotoCache.PhotoItem item = PhotoCache.findItem(index.bookId);
								if (item.width == 0 || item.height == 0) { // database에 해상도 값이 없는 경우 실시간으로 구해준다
									item.loadDimensions();
									item.title = PageRenderer.readExifDate(item.path);
								}
								fork.timestamp = item.id;
								fork.name = item.path;
								fork.type2 = AppUtils.getExifRotation(fork.name);
								fork.imageWidth = item.width;
								fork.imageHeight = item.height;
							} else {
								EntryList.ListEntry product = BookmarkStore.sessions.elementAt(page).entries.get(index.bookId.intValue());
								fork.timestamp = product.entryId;
								fork.name = StoragePaths.sourcePaths[index.page] + product.label;
								// Other sources read the rotation from the entry's description and
								// use the local file path as the name.
								fork.type2 = AppUtils.getExifRotation(product.description);
								fork.imageWidth = product.width;
								fork.imageHeight = product.height;
							}
							break;
						}
						k++;
					}
				} else {
					fork = null;
				}
				tmp.add(fork);
			}
			galriLio.pageImageGrid.add(tmp);
		}

		// Passes the book with pageImageGrid, the layout and the two lists to the product
		// activity, then closes this one.
		Intent intent = new Intent(this, GalriLioMakeProductActivity.class);
		intent.putExtra("GalriLio", galriLio);
		intent.putExtra("Layout", layout);
		intent.putExtra("Url_List", url_list);
		intent.putExtra("File_Path", file_path);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Loads the user's Instagram images in the background into the parallel lists; onPostExecute
	 * turns them into session 4 entries and rebuilds the list.
	 */
	public class InstagramMediaTask extends AsyncTask {
		public boolean succeeded = true;
		public LoadingDialog prog = null;

		@Override
		public Object doInBackground(Object[] params) {
			URL[] params1 = (URL[]) params;
			try {
				ArrayList arg = new ArrayList<>();
				GraphApiClient client = new GraphApiClient(access);
				arg.add(new RequestParam("fields", "account_type,id,media_count,username"));
				// The first call reads media_count, which bounds the paging loop below; an empty
				// response makes it 0, and the loop stops after one page.
				String json = client.request("GET", "/me", arg);
				int total_media;
				if (!json.equals("")) {
					JSONObject jobj = (JSONObject) new JSONTokener(json).nextValue();
					if (jobj.has("id")) {
						jobj.getString("id");
					}
					if (jobj.has("media_count")) {
						total_media = jobj.getInt("media_count");
					} else {
						total_media = 0;
					}
				} else {
					total_media = 0;
				}

				arg.clear();
				// Pages of up to 100 media, with the fields needed for images and carousel
				// children.
				arg.add(new RequestParam("limit", String.valueOf(100)));
				arg.add(new RequestParam("fields",
						"id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
				String b = new GraphApiClient(access).request("GET", "/me/media", arg).replace("\n", "").replace("\r", "");
				Boolean next = Boolean.FALSE;
				// Repeats while under maxInstagramPhotos, under media_count and with a next page;
				// with a cap of 96 and 250 media it stops after the page that brings the count to
				// 96.
				do {
					next = Boolean.FALSE;
					if (!b.equals("")) {
						b = b.replace("\n", "").replace("\r", "");
						JSONArray jsonArr = null;
						JSONObject jobj1 = null;
						try {
							jobj1 = (JSONObject) new JSONTokener(b).nextValue();
						} catch (Exception e) {
						}
						JSONObject pagingj;
						if (jobj1 != null) {
							pagingj = jobj1.getJSONObject("paging");
						} else {
							pagingj = null;
						}
						// The next link is fetched at once into b for the following round; the
						// page already parsed into jobj1 is processed below.
						if (pagingj != null && pagingj.has("next")) {
							next = Boolean.TRUE;
							String inUri = pagingj.getString("next");
							b = AppUtils.getEucKrPage(GalriLioSelectImageActivity.this, inUri);
						} else {
							next = Boolean.FALSE;
						}
						int count;
						if (jobj1 != null) {
							jsonArr = jobj1.getJSONArray("data");
							count = jsonArr.length();
						} else {
							count = 0;
						}
						if (lst_instagram_url.size() < maxInstagramPhotos && jsonArr != null) {
							for (int i = 0; i < count && lst_instagram_url.size() < maxInstagramPhotos; i++) {
								String picsId = jsonArr.getJSONObject(i).getString("id");
								// An id seen before is skipped and a URL seen before ends this page,
								// which stops a reload from adding duplicates.
								if (lst_instagram_id.contains(picsId)) {
									continue;
								}
								JSONObject jobj = jsonArr.getJSONObject(i);
								// Each image is downloaded and decoded only to read its width and
								// height; its timestamp is reformatted as yyyy.MM.dd.
								if (jobj.getString("media_type").equals("IMAGE")) {
									String picsUrl = jobj.getString("media_url");
									if (lst_instagram_url.contains(picsUrl)) {
										break;
									}
									lst_instagram_url.add(picsUrl);
									Bitmap bm = BitmapFactory.decodeStream(new URL(picsUrl).openConnection().getInputStream());
									int widths = bm.getWidth();
									lst_instagram_image_width.add(Integer.valueOf(widths));
									int heights = bm.getHeight();
									lst_instagram_image_height.add(Integer.valueOf(heights));
									lst_instagram_image_url.add(picsUrl);
									String timestamp = jobj.getString("timestamp");
									Date inputDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
									String account_date = new SimpleDateFormat("yyyy.MM.dd").format(inputDate);
									lst_instagram_created_at.add(account_date);
									String id = jobj.getString("id");
									lst_instagram_id.add(id);
								} else if (jobj.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String timestamp = jobj.getString("timestamp");
									Date inputDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
									String account_date = new SimpleDateFormat("yyyy.MM.dd").format(inputDate);
									String id = jobj.getString("id");
									if (jobj.has("children")) {
										JSONArray jarr1 = jobj.getJSONObject("children").getJSONArray("data");
										for (int k = 0; k < jarr1.length() && lst_instagram_url.size() < maxInstagramPhotos; k++) {
											JSONObject jobj1_1 = jarr1.getJSONObject(k);
											jobj1_1.getString("id");
											if (jobj1_1.getString("media_type").equals("IMAGE")) {
												String picsUrl = jobj1_1.getString("media_url");
												if (lst_instagram_url.contains(picsUrl)) {
													break;
												}
												lst_instagram_url.add(picsUrl);
												Bitmap bm = BitmapFactory.decodeStream(new URL(picsUrl).openConnection().getInputStream());
												int widths = bm.getWidth();
												lst_instagram_image_width.add(Integer.valueOf(widths));
												int heights = bm.getHeight();
												lst_instagram_image_height.add(Integer.valueOf(heights));
												lst_instagram_image_url.add(picsUrl);
												lst_instagram_created_at.add(account_date);
												id = id + "_" + k;
												lst_instagram_id.add(id);
											}
										}
									}
								}
							}
						}
					}
				} while (lst_instagram_url.size() < maxInstagramPhotos && (lst_instagram_url.size() < total_media && next));
			} catch (Exception e) {
				// Any failure, including a response without a paging object, marks the load as
				// failed for onPostExecute.
				succeeded = false;
				e.printStackTrace();
			}
			return 0L;
		}

		@Override
		public void onPostExecute(Object result) {
			Long inresult = (Long) result;
			try {
				Dialog dialog = prog;
				if (dialog != null) {
					dialog.dismiss();
				}
				// On failure it shows a login message and closes the screen.
				if (!succeeded) {
					Toast.makeText(GalriLioSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				} else if (lst_instagram_url == null) {
					Log.d("Instagram", "No Photos Available");
				} else {
					// Entries are rebuilt from scratch; entryId is the list index, which other
					// code uses as the entry index through bookId.
					BookmarkStore.sessions.elementAt(4).entries.clear();
					BookmarkStore.sessions.elementAt(4).count = lst_instagram_url.size();
					for (int index = 0; index < lst_instagram_url.size(); index++) {
						Log.d("Instagram", "URL:" + lst_instagram_url.get(index));
						EntryList.ListEntry entry = new EntryList.ListEntry();
						entry.entryId = index;
						entry.path = lst_instagram_id.get(index);
						entry.description = lst_instagram_url.get(index);
						entry.extra = lst_instagram_image_url.get(index);
						entry.tag = lst_instagram_image_url.get(index);
						// label drops the query and the first seven characters and replaces each
						// slash with an underscore, giving the local file name; imageUrl takes the
						// text after the last dot, which the format checks use as the extension.
						entry.label = entry.description.split("\\?")[0].substring(7).replace("/", "_");
						String[] parts = entry.description.split("\\?");
						entry.imageUrl = parts[0].substring(parts[0].lastIndexOf(".") + 1);
						entry.width = lst_instagram_image_width.get(index).intValue();
						entry.height = lst_instagram_image_height.get(index).intValue();
						entry.url = lst_instagram_created_at.get(index);
						BookmarkStore.sessions.elementAt(PRODUCT_SOURCE_INSTAGRAM).entries.add(entry);
					}
					// photoIndices lists every entry in order, and the list is rebuilt unsorted.
					photoIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
						photoIndices.add(Integer.valueOf(i));
					}
					buildItemList(0);
					instagramLoading = Boolean.FALSE;
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPreExecute() {
			instagramLoading = Boolean.TRUE;
			try {
				(prog = new LoadingDialog(GalriLioSelectImageActivity.this)).show();
			} catch (Exception e) {
			}
		}

		@Override
		public void onProgressUpdate(Object[] progress) {
			Integer[] inprogress = (Integer[]) progress;
		}
	}

	public class PhotoGalleryAdapter extends BaseAdapter {
		public int padding = 0;
		public Context context;
		public Book galriLio;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView per call: the whole spread is rendered as one bitmap from its
			// frames.
			ImageView imageView = new ImageView(context);
			PageLayout tmpPage = GalriLioSelectImageActivity.pages.get(position);
			ArrayList mixedPhotos = com.google.firebase.LayoutHelpers.newList();
			ArrayList packedPhotos = com.google.firebase.LayoutHelpers.newList();
			// For each frame, the bookmark placed there or null, so packedPhotos has one slot per
			// frame.
			for (int j = 0; j < tmpPage.imageFrames.size(); j++) {
				boolean hasImage = false;
				for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
					BookmarkStore.Bookmark selected = BookmarkStore.bookmarks.get(k);
					if (selected.positionX == position && selected.positionY == j) {
						packedPhotos.add(selected);
						hasImage = true;
						break;
					}
				}
				if (!hasImage) {
					packedPhotos.add(null);
				}
			}

			for (int j = 0; j < packedPhotos.size(); j++) {
				if (packedPhotos.get(j) == null) {
					mixedPhotos.add(null);
					continue;
				}
				BookmarkStore.Bookmark selected = (BookmarkStore.Bookmark) packedPhotos.get(j);
				PhotoInfo photo = new PhotoInfo();
				// flagged, set when a photo was accepted below the frame size, is passed on as
				// hidden.
				photo.hidden = selected.flagged;
				if (selected.page == 0) { // 사용자 폴더
					PhotoCache.PhotoItem item = PhotoCache.findItem(selected.bookId);
					String path = item.path;
					if (path != null) photo.path = path;
					photo.timestamp = item.id;
					photo.checked = false;
					photo.updateRotationAndSize();
				} else {
					// Skipped when bookId is no longer a valid entry index.
					if (BookmarkStore.sessions.elementAt(selected.page).entries.size() <= selected.bookId.intValue()) continue;
					EntryList.ListEntry product = BookmarkStore.sessions.elementAt(selected.page).entries.elementAt(selected.bookId.intValue());
					String his_path = StoragePaths.sourcePaths[selected.page] + product.label;
					if (his_path != null) photo.path = his_path;
					photo.timestamp = product.entryId;
					photo.checked = true;
				}
				mixedPhotos.add(photo);
			}

			// Page numbers repeat from 1 to 8: position 1 gives 1, 8 gives 8 and 9 gives 1, while
			// position 0 gives 0 because Java's remainder of -1 is -1.
			int pageNumber = (position - 1) % 8 + 1;
			String coverName = "";
			for (int i = 0; i < galriLio.bookData.coverItems.size(); i++) {
				BookData.BookAttribute bookAttr = galriLio.bookData.coverItems.get(i);
				// A cover page matches the cover attribute for the book's paper size; a pageType 7
				// page matches the page attribute whose text equals pageNumber.
				if (tmpPage.pageType == 1 && bookAttr.attrType.equals("cover") && bookAttr.attrValue.equals(PageRenderer.paperSizeCode(galriLio.version))
						|| tmpPage.pageType == 7 && bookAttr.attrType.equals("page") && Integer.parseInt(bookAttr.attrText) == pageNumber) {
					coverName = galriLio.bookData.coverItems.get(i).attrName;
					break;
				}
			}

			String colorValue = "";
			loop:
			for (int k = 0; k < layout.groups.size(); k++) {
				for (int c = 0; c < layout.groups.get(k).items.size(); c++) {
					if (layout.groups.get(k).items.get(c).name.equals(coverName)) {
						colorValue = layout.groups.get(k).items.get(c).code;
						break loop;
					}
				}
			}

			String folder = galriLio.folder;
			String bookTitle = GalriLioSelectImageActivity.this.galriLio.bookName;
			// A null or recycled bitmap leaves the view empty.
			Bitmap preview = PageRenderer.drawCoverPreview(context, tmpPage, mixedPhotos, galriLio.version);
			if (preview != null && !preview.isRecycled()) {
				imageView.setImageBitmap(preview);
			}
			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			imageView.setPadding(padding, 0, padding, 0);
			return imageView;
		}

		public PhotoGalleryAdapter(Context context, Book galriLio) {
			this.context = context;
			this.galriLio = galriLio;
			// 35 dp of padding on each side.
			this.padding = AppUtils.dipToPx(context, 35.0F);
		}

		@Override
		public int getCount() {
			// One gallery item per spread.
			return pageCount;
		}

		@Override
		public Object getItem(int position) {
			return GalriLioSelectImageActivity.pages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Downloads one remote photo to a local path if the file is not there yet, showing the
	 * applying overlay and animation and blocking photo taps meanwhile.
	 */
	public class PhotoCopyTask extends AsyncTask {
		public String sourceUrl;
		public String localPath;

		@Override
		public Object doInBackground(Object[] params) {
			Void[] voids = (Void[]) params;
			if (!new File(localPath).exists()) {
				AppUtils.downloadToFile(sourceUrl, localPath);
			}
			return null;
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute((Void) result);
			// Redraws the preview with the downloaded file, then hides the overlay, stops the
			// animation and re-enables taps.
			refreshPageGallery();
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}
			applyAnimHandler.removeMessages(0);
			clickEnabled = true;
			runOnUiThread(new NoOpRunnable(this));
		}

		public PhotoCopyTask(String src_url, String target_path) {
			sourceUrl = src_url;
			localPath = target_path;
		}

		@Override
		public void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}
			applyAnimHandler.sendEmptyMessage(0);
			clickEnabled = false;
		}
	}

	/**
	 * Adds the photos of selectedGroup in the background, one child per loop round; at an
	 * under-size photo it stops, and the dialog's dismiss listener starts a new task for the rest.
	 */
	public class AutoSelectTask extends AsyncTask {
		public PhotoCheckDialog copyDialog;

		public AutoSelectTask(Object tag) {
		}

		@Override
		public Object doInBackground(Object[] params) {
			Void[] voids = (Void[]) params;
			PhotoCheckDialog dlgSelectAuto = copyDialog;
			// A full book skips the loop.
			if (BookmarkStore.bookmarks.size() != maxPhotoCount) {
				while (remainingAutoSelect > 0) {
					ArrayList<Integer> children = selectedGroup.children;
					// The child value is an item position; that row's value is the photo index.
					int group = children.get(children.size() - remainingAutoSelect).intValue();
					int j = adapter.getData().get(group).value;
					BookmarkStore.Bookmark sel = new BookmarkStore.Bookmark();
					sel.page = sourceType;
					PhotoCache.PhotoItem photo;
					EntryList.ListEntry product;
					if (sourceType == 0) {
						photo = PhotoCache.items.elementAt(j);
						sel.bookId = photo.id;
						product = null;
					} else {
						product = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(j);
						sel.bookId = product.entryId;
						photo = null;
					}
					// Photos already selected fall through to the decrement at the end.
					if (BookmarkStore.indexOf(BookmarkStore.bookmarks, sel) < 0) {
						int photoWidth = 0;
						int photoHeight = 0;
						if (photo != null) {
							if (photo.width == 0 || photo.height == 0) { // database에 해상도 값이 없는 경우 실시간으로 구해준다
								photo.loadDimensions();
								photo.title = PageRenderer.readExifDate(photo.path);
							}
							photoWidth = photo.width;
							photoHeight = photo.height;
							int type2 = AppUtils.getExifRotation(photo.path);
							if (90 == type2 || 270 == type2) {
								if (photo.width > photo.height) {
									photoHeight = photo.width;
									photoWidth = photo.height;
								}
							}
						}
						String imgExtention;
						long filesize;
						String path;
						if (sel.page == 0) {
							imgExtention = photo.extension;
							path = photo.path;
							filesize = photo.size;
						} else {
							photoWidth = product.width;
							photoHeight = product.height;
							String his_path2 = StoragePaths.sourcePaths[sel.page] + product.label;
							imgExtention = product.imageUrl;
							path = product.description;
							// The copy's onPreExecute shows the applying layout, so it starts on the UI thread.
							final PhotoCopyTask copyTask = new PhotoCopyTask(product.tag, PathUtil.withSuffix(his_path2, "_.jpg"));
							runOnUiThread(new Runnable() {
								public void run() { copyTask.execute(new Void[0]); }
							});
							filesize = 31457280L;
						}
						if (photoWidth < 0 || photoHeight < 0) {
							imgExtention = "UNKNOWN";
						}
						boolean found = false;
						int findCol = 0;
						int findRow = 0;
						for (int rowIdx = 0; rowIdx < selectionGrid.size(); rowIdx++) {
							for (int cellIdx = 0; cellIdx < selectionGrid.get(rowIdx).size(); cellIdx++) {
								if (!selectionGrid.get(rowIdx).get(cellIdx).booleanValue()) {
									found = true;
									findCol = cellIdx;
									findRow = rowIdx;
									break;
								}
							}
							if (found) {
								break;
							}
						}
						int recommendWidth = pageSlots.get(findRow).get(findCol).width;
						int recommendHeight = pageSlots.get(findRow).get(findCol).height;
						// 세로/가로 사진 구분
						if (photoWidth > photoHeight) {
							// After the swap the shorter side is compared as width, so a 4000 by
							// 3000 photo is checked as 3000 by 4000 against the frame.
							int t = photoHeight;
							photoHeight = photoWidth;
							photoWidth = t;
						}
						boolean validFormat = (imgExtention.toLowerCase().equals("jpg") || imgExtention.toLowerCase().equals("jpeg")
								|| imgExtention.toLowerCase().equals("png") || imgExtention.toLowerCase().equals("heic")
								|| imgExtention.toLowerCase().equals("heif")) && photoWidth <= 13000 && photoHeight <= 13000
								&& filesize <= 31457280L;
						if (autoSelecting) { // 모두 선택을 눌렀을 때 묻지 않고 선택
							// Automatic mode adds every valid photo, flagging those under the
							// frame size, and skips the invalid ones.
							if (validFormat) {
								if (sel.page == 0) {
									photo.selected = true;
								} else {
									Objects.requireNonNull(product);
								}
								sel.positionX = findRow;
								sel.positionY = findCol;
								if (photoWidth < recommendWidth || photoHeight < recommendHeight) {
									sel.flagged = true;
								}
								BookmarkStore.bookmarks.add(sel);
								selectionGrid.get(findRow).set(findCol, Boolean.TRUE);
								// When the spread has just filled, findRow moves to the next
								// spread, so currentPage follows the next free frame.
								boolean exceedPage = false;
								for (int k = 0; k < selectionGrid.get(findRow).size(); k++) {
									if (!selectionGrid.get(findRow).get(k).booleanValue()) {
										exceedPage = true;
										break;
									}
								}
								if (!exceedPage) {
									findRow++;
								}
								currentPage = findRow;
								remainingAutoSelect--;
								// Reaching maxPhotoCount ends the task early.
								if (BookmarkStore.bookmarks.size() == maxPhotoCount) {
									return null;
								}
							} else {
								remainingAutoSelect--;
							}
							continue;
						}
						if (validFormat) {
							// Prompting mode places a photo that meets the frame size and goes on.
							if (photoWidth >= recommendWidth && photoHeight >= recommendHeight) {
								if (sel.page == 0) {
									photo.selected = true;
								} else {
									Objects.requireNonNull(product);
								}
								sel.positionX = findRow;
								sel.positionY = findCol;
								if (photoWidth < recommendWidth || photoHeight < recommendHeight) {
									sel.flagged = true;
								}
								BookmarkStore.bookmarks.add(sel);
								selectionGrid.get(findRow).set(findCol, Boolean.TRUE);
								boolean exceedPage = false;
								for (int k = 0; k < selectionGrid.get(findRow).size(); k++) {
									if (!selectionGrid.get(findRow).get(k).booleanValue()) {
										exceedPage = true;
										break;
									}
								}
								if (!exceedPage) {
									findRow++;
								}
								currentPage = findRow;
								remainingAutoSelect--;
								if (BookmarkStore.bookmarks.size() == maxPhotoCount) {
									return null;
								}
								continue;
							}
							// low resolution: stop and ask the user
							dlgSelectAuto.photoItem = photo;
							dlgSelectAuto.photoWidth = photoWidth;
							dlgSelectAuto.photoHeight = photoHeight;
							dlgSelectAuto.photoPaths.add(path);
							dlgSelectAuto.photoTypes.add("LOW");
							dlgSelectAuto.recommendWidth = recommendWidth;
							dlgSelectAuto.recommendHeight = recommendHeight;
							// remainingAutoSelect is not decremented here; the dismiss listener
							// does that before starting the next task.
							return null;
						}
					}
					// Invalid and already selected photos are counted as handled and skipped.
					remainingAutoSelect--;
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Object result) {
			Void unused = (Void) result;
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			// The dialog is shown only when photoItem was set, which needs a device photo, since
			// photo is null for other sources.
			if (copyDialog.photoItem != null) {
				copyDialog.show();
			}
			// Only when the group is done or the book is full does it end automatic mode, update
			// the header and refresh the views.
			if (remainingAutoSelect == 0 || BookmarkStore.bookmarks.size() == maxPhotoCount) {
				autoSelecting = false;
				updateGroupState(items.get(selectedGroup.children.get(0).intValue()).parentIndex);
				updateRecyclerView();
				if (previewExpanded) {
					showPage(currentPage);
					refreshPageGallery();
				} else {
					updateSelectionInfo();
				}
			}
		}

		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			// Each run gets a fresh dialog with no photo; doInBackground fills it only when it
			// stops at an under-size photo.
			PhotoCheckDialog dialog = new PhotoCheckDialog(GalriLioSelectImageActivity.this);
			copyDialog = dialog;
			dialog.local = false;
			dialog.photoItem = null;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					PhotoCheckDialog checkDialog = (PhotoCheckDialog) dialogInterface;
					// Confirmed: the queued photo goes into the first free frame with flagged set,
					// and the checkbox decides whether the rest is added automatically.
					if (checkDialog.confirmed) {
						checkDialog.photoItem.selected = true;
						int gx = 0;
						int gy = 0;
						boolean found = false;
						for (int rowIdx = 0; rowIdx < selectionGrid.size(); rowIdx++) {
							for (int cellIdx = 0; cellIdx < selectionGrid.get(rowIdx).size(); cellIdx++) {
								if (!selectionGrid.get(rowIdx).get(cellIdx).booleanValue()) {
									gx = rowIdx;
									gy = cellIdx;
									found = true;
									break;
								}
							}
							if (found) {
								break;
							}
						}
						BookmarkStore.Bookmark finalSelected = new BookmarkStore.Bookmark();
						finalSelected.page = 0;
						finalSelected.bookId = checkDialog.photoItem.id;
						finalSelected.flagged = true;
						finalSelected.positionX = gx;
						finalSelected.positionY = gy;
						BookmarkStore.bookmarks.add(finalSelected);
						selectionGrid.get(gx).set(gy, Boolean.TRUE);
						boolean exceedPage = false;
						for (int k = 0; k < selectionGrid.get(gx).size(); k++) {
							if (!selectionGrid.get(gx).get(k).booleanValue()) {
								exceedPage = true;
								break;
							}
						}
						if (exceedPage) currentPage = gx;
						else currentPage = gx + 1;

						if (checkDialog.checked) {
							autoSelecting = true;
						} else {
							autoSelecting = false;
						}
					}
					// Either way the prompted child counts as handled, and a new task continues
					// with the next one.
					remainingAutoSelect--;
					new AutoSelectTask(null).execute(new Void[0]);
				}
			});
		}
	}
}
