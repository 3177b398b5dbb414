package fenralix.app.photoprint;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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

import androidx.fragment.app.WeekdaysAndRows;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.printsquare.GraphApiClient;

import app.cydavo.ListUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.firebase.LayoutHelpers;

import util.ContentValuesHelper;

import app.network.MiscUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.model.PhotoItem;
import app.model.OrderItem;
import app.model.EntryList;
import app.model.BookmarkStore;

import http.RequestParam;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.utils.HorizontalListView;

import app.cart.PhotoSelectedDbAdapter;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.ConfirmDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoCheckDialog;
import app.upload.LoadingDialog;
import app.upload.LabeledConfirmDialog;

import adapter.FaceCheckConfig;

import files.FileUtils;

import app.text.TextFormatter;

import bundle.BundleUtils;
import app.text.CountTextFormatter;


import app.printpreview.PhotoSelectDismissListener;
import app.printpreview.PreviewBitmaps;

/**
 * The activity is the View.OnClickListener for its back, next, select-all, clear, sort, title and
 * source buttons, and all of them are routed through onClick below.
 */
@SuppressLint("NotifyDataSetChanged")
public class PhotoSelectMainActivity extends PhotoGalleryActivity implements View.OnClickListener {

	/**
	 * Container for the album rows that populateGalleries inflates; it is emptied and refilled on
	 * each call.
	 */
	public LinearLayout listLayout;
	/**
	 * Loading overlay, shown during startup and during selection passes, then hidden by the code
	 * that ends each pass.
	 */
	public LinearLayout loadingLayout;
	/**
	 * Row of source buttons, shown together with the album panel while showingDetail is true.
	 */
	public LinearLayout snsBottomLayout;

	/**
	 * Three-column grid whose adapter and listeners are created once in refreshPhotoList.
	 */
	public RecyclerView photoRecycler;

	public TextView titleText;

	public OrderItem printInfo; // Print Info
	/**
	 * In add mode, holds the order entries that existed before this screen opened; onCreate moves
	 * them out of printInfo.sizeEntries, and Next puts them back ahead of the newly picked photos.
	 */
	public ArrayList<PhotoItem> originalPhotos = new ArrayList<>();

	/**
	 * Comes from the "fromcart" extra; it decides whether Back goes to the cart or asks before
	 * leaving, and it is passed on to the print-settings screen.
	 */
	public boolean fromCart = false;
	/**
	 * Comes from the "addPhoto" extra; in this mode the screen clears earlier bookmarks at start,
	 * returns its result to the caller instead of opening print settings, and skips the
	 * saved-selection prompt.
	 */
	public boolean addMode = false;

	/**
	 * Album found by PhotoCache.findAlbum when a row with a non-negative id is opened; its
	 * bucketName becomes the title.
	 */
	public PhotoCache.PhotoAlbum selectedGallery;

	/**
	 * Adapter data: type 1 header rows and type 2 photo rows, where a photo row's value is an
	 * index into PhotoCache.items or into the current online source's entries.
	 */
	public List<items.ListItem<Integer>> displayItems = new ArrayList<>();
	public BaseHeaderAdapter<items.ListItem<Integer>> photoAdapter;

	public RelativeLayout imageLayout;

	/**
	 * Index chosen in the sort dialog; because sortLabels has two entries, only 0 (newest
	 * dateTaken first) and 1 (oldest first) are reachable there.
	 */
	public int sortOrder = 0;
	public String[] sortLabels = new String[]{"생성일 최신순", "생성일 오래된순"};

	/**
	 * Source indices of the photos in the current album or source, in display order once
	 * sortAndBuildList has sorted them; the zoom viewer receives this list.
	 */
	public ArrayList<Integer> visibleIndices = new ArrayList<>();

	public RelativeLayout subPhoneLayout;

	/**
	 * Required short side (minWidth) and long side (minHeight) in pixels; onCreate overwrites both
	 * for PRINT_SIZE 0 to 10, so 350 by 500 applies only to other values.
	 */
	public int minWidth = 350;
	public int minHeight = 500;
	public int printSize = 0;

	/**
	 * Set from the apply-to-all checkbox of a warning dialog; while it is true, the next selection
	 * pass takes the remaining photos in one go without asking again.
	 */
	public boolean bulkSelecting = false;
	/**
	 * Records whether the last low-resolution dialog was confirmed; a bulk pass in selectNextPhoto
	 * also takes low-resolution photos only when this is true.
	 */
	public boolean skipDialogs = false;
	/**
	 * Position in visibleIndices reached by selectNextPhoto; the method and its dialog listener
	 * advance it one photo at a time.
	 */
	public int currentIndex = 0;
	/**
	 * Makes the first populateGalleries call open the all-photos row; it is then cleared.
	 */
	public boolean firstLoad = true;

	/**
	 * 0 for on-device albums; 1 to 4 for the sources opened by the Kakao, Google, Facebook and
	 * Instagram buttons. New bookmarks take it as their page, so the same id from two sources
	 * stays distinct.
	 */
	public int sourceType;
	/**
	 * Number of photos the select-all pass walks, counted from the session, the whole cache or one
	 * album.
	 */
	public int totalCount;
	/**
	 * Album id of the album on screen; negative (the -1 tag of the first row) means all photos.
	 */
	public int galleryId;
	/**
	 * True while the album and source panel is open over the grid; the title click uses it to
	 * toggle that panel.
	 */
	public boolean showingDetail = false;

	/**
	 * State shared with PhotoBatchSelectTask: remainingCount counts the children of pendingGroup
	 * that are still to be checked, and the task works from the end of that count.
	 */
	public int remainingCount = 0;
	public items.ListItem<Integer> pendingGroup;

	public static final int NO_SELECTION = 0;

	/**
	 * Starts true so that the onResume right after onCreate does not reload; the startup handlers
	 * already do that work, and later resumes reload new photos.
	 */
	public boolean skipResume = true;

	// Instagram Load Task
	public Boolean loadingInstagram = Boolean.FALSE;
	/**
	 * Access token read from the "fenralix_photo" preferences just before each load and passed to
	 * GraphApiClient.
	 */
	public String instagramSession = "";
	/**
	 * Upper bound on the image URLs to collect; the scroll listener raises it to the visible count
	 * plus 100 before each further load.
	 */
	public int instagramLimit = 96;
	/**
	 * The six lists are parallel: position i in each describes the same image, and
	 * InstagramLoadTask.onPostExecute turns them into entries in that order.
	 */
	public ArrayList<String> instagramIds = new ArrayList<>();
	public ArrayList<String> instagramUrls = new ArrayList<>();
	public ArrayList<String> instagramThumbs = new ArrayList<>();
	public ArrayList<String> instagramDates = new ArrayList<>();
	public ArrayList<Integer> instagramHeights = new ArrayList<>();
	public ArrayList<Integer> instagramWidths = new ArrayList<>();
	//Instagram Load Task END

	public Boolean nextPending = Boolean.FALSE;

	/**
	 * Used when a recycled photo row is shown again, so a row collapsed earlier gets its
	 * full-width size back.
	 */
	public final RecyclerView.LayoutParams fullWidthParams =
			new RecyclerView.LayoutParams(
					RecyclerView.LayoutParams.MATCH_PARENT, // full width
					RecyclerView.LayoutParams.WRAP_CONTENT);

	/**
	 * Zero-size params collapse a hidden photo row so it leaves no gap in the grid.
	 */
	public final RecyclerView.LayoutParams zeroParams =
			new RecyclerView.LayoutParams(0, 0);

	// Waits until the image layout has been measured, then builds the gallery list
	public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// A width of zero or less means the layout has not been measured yet; the handler
			// posts itself again after 50 ms instead of blocking the main thread.
			if (imageLayout.getWidth() <= 0) {
				PhotoSelectMainActivity.this.layoutWaitHandler.sendEmptyMessageDelayed(0, 50L);
			} else {
				// loadNewPhotos runs before populateGalleries so the album rows include photos
				// found since the scan; the loading overlay goes away only after both, and the
				// help overlay comes last.
				loadNewPhotos();
				populateGalleries();
				loadingLayout.setVisibility(View.GONE);
				showGalleryHelp();
			}
			return true;
		}
	});

	// Waits until the gallery scan has finished
	public final Handler galleryHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// loadedCount and lastCount are static fields of PhotoGalleryActivity; the poll
			// repeats every 50 ms while they differ, then hands over to layoutWaitHandler, so the
			// layout check starts only after the scan has settled.
			if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
				PhotoSelectMainActivity.this.galleryHandler.sendEmptyMessageDelayed(0, 50L);
			} else {
				PhotoSelectMainActivity.this.layoutWaitHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	/**
	 * Linear search that matches both bookId and page, so a bookmark for id 42 on source 3 does
	 * not match id 42 on source 0; returns the first match's position or -1.
	 */
	private int findBookmarkIndex(Long id, int type) {
		for (int index = 0; index < BookmarkStore.bookmarks.size(); index++) {
			if (BookmarkStore.bookmarks.get(index).bookId.equals(id) &&
					BookmarkStore.bookmarks.get(index).page == type) {
				return index;
			}
		}
		return -1;
	}

	@SuppressLint("NotifyDataSetChanged")
	public final void refreshPhotoList() {
		if (photoAdapter == null) {
			photoAdapter = new BaseHeaderAdapter<items.ListItem<Integer>>(displayItems) {
				@Override
				public void convert(BaseViewHolder holder, items.ListItem<Integer> item) {
					switch (holder.getItemViewType()) {
						// A header's check icon is on when expanded is true, which
						// updateGroupState sets only when every child of that header is
						// bookmarked.
						case 1:
							holder.setImageResource(R.id.imgAll,
									item.expanded ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
							holder.setText(R.id.txt_header, item.text);
							break;
						case 2:
							int photoPos = item.value;
							String url;
							Long id;
							Boolean isAvailable;
							if (sourceType == 0) {
								PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(photoPos);
								url = "file://" + photo.path;
								id = photo.id;
								isAvailable = photo.checked;
							} else {
								EntryList.ListEntry photo = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(photoPos);
								url = photo.tag;
								id = photo.entryId;
								// Online entries have no availability flag; null skips the hiding
								// branch, so they stay visible.
								isAvailable = null;
							}

							int match = findBookmarkIndex(id, sourceType);

							// Both overlay icons show exactly when a bookmark exists for this id
							// and the current source.
							if (match >= 0) {
								holder.setVisible(R.id.iv_close, true);
								holder.setVisible(R.id.iv_fill, true);
							} else {
								holder.setVisible(R.id.iv_close, false);
								holder.setVisible(R.id.iv_fill, false);
							}

							// Local photos whose checked flag is false are hidden and collapsed;
							// the else branch resets visibility and params because a recycled
							// holder may still carry the zero size from an earlier hidden photo.
							if (isAvailable != null && !isAvailable) {
								if (holder.itemView.getVisibility() == View.VISIBLE) {
									holder.itemView.setVisibility(View.GONE);
									holder.itemView.setLayoutParams(zeroParams);
								}
							} else {
								holder.itemView.setVisibility(View.VISIBLE);
								holder.itemView.setLayoutParams(fullWidthParams);

								imageLoader.displayImage(url, (ImageView) holder.getView(R.id.iv_animal),
										displayOptions, null);
							}

							break;
					}
				}

				@Override
				public void setup() {
					this.addItemType(1, R.layout.item_pinned_header);
					this.addItemType(2, R.layout.item_data);
				}
			};

			photoRecycler.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
			photoRecycler.addOnItemTouchListener(new OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemClick(adapter, view, position);

					// Header rows toggle the whole date group; photo rows toggle one photo after
					// the checks below.
					switch (photoAdapter.getItemViewType(position)) {
						case 1:
							toggleGroup(PhotoSelectMainActivity.this, position);
							break;
						case 2:
							// The row's value is the source index, which selects from the cache or
							// the session list depending on sourceType.
							final int photoPos = photoAdapter.getData().get(position).value;
							final BookmarkStore.Bookmark bm = new BookmarkStore.Bookmark();
							bm.page = sourceType;

							PhotoCache.PhotoItem item = null;
							EntryList.ListEntry snsItem = null;
							if (bm.page == 0) {
								item = PhotoCache.items.elementAt(photoPos);
								bm.bookId = item.id;
							} else {
								snsItem = BookmarkStore.sessions.elementAt(bm.page)
										.entries.elementAt(photoPos);
								bm.bookId = snsItem.entryId;
							}

							// An unselected photo is checked before it is added; an already
							// selected one is removed without checks.
							if (!BookmarkStore.contains(BookmarkStore.bookmarks, bm)) {
								final String path;
								final long fileSize;
								final String type;
								int width;
								int height;

								if (item != null) {
									// Dimensions are read lazily on first use, and the title gets
									// the EXIF date at the same time.
									if (item.width == 0 || item.height == 0) {
										item.loadDimensions();
										item.title = PageRenderer.readExifDate(item.path);
									}
									width = item.width;
									height = item.height;

									// For EXIF rotations of 90 or 270 degrees a landscape-stored
									// image is treated with its sides swapped, matching how it is
									// displayed.
									int rotate = AppUtils.getExifRotation(item.path);

									if (90 == rotate || 270 == rotate) {
										if (item.width > item.height) {
											width = item.height;
											height = item.width;
										}
									}
								} else {
									width = snsItem.width;
									height = snsItem.height;
								}

								// Online photos get a file size of exactly 31457280 (30 × 1024 ×
								// 1024), so the test for sizes above that limit never rejects
								// them.
								if (bm.page == 0) {
									type = item.extension;
									path = item.path;
									fileSize = item.size;
								} else {
									width = snsItem.width;
									height = snsItem.height;
									type = snsItem.imageUrl;
									String sharePath = StoragePaths.snsSharePaths[bm.page];
									path = snsItem.description;
									fileSize = 31457280L;
								}

								final String fileType;
								// Negative dimensions turn the type into "UNKNOWN", which fails
								// the extension test below, so such a photo is reported in the
								// first category.
								if (width < 0 || height < 0) fileType = "UNKNOWN";
								else fileType = type;

								// sWidth is the short side and sHeight the long side, matching
								// minWidth being smaller than minHeight for every print size; e.g.
								// a 3000 by 2000 photo gives 2000 and 3000, which passes
								// PRINT_SIZE 9 (1800 by 2550), while 1600 by 2400 fails on 1600.
								final int sWidth, sHeight;
								if (width > height) {
									sWidth = height;
									sHeight = width;
								} else {
									sWidth = width;
									sHeight = height;
								}

								PhotoCheckDialog pcDlg = new PhotoCheckDialog(PhotoSelectMainActivity.this);
								// The dialog's local flag is true for online photos and false for
								// files on the device.
								pcDlg.local = bm.page == 0 ? false : true;
								pcDlg.recommendWidth = minWidth;
								pcDlg.recommendHeight = minHeight;
								pcDlg.photoWidth = sWidth;
								pcDlg.photoHeight = sHeight;
								final PhotoCache.PhotoItem photoItem = item;
								final EntryList.ListEntry listEntry = snsItem;
								// The bookmark is added only if the user confirms the warning;
								// flagged marks it as accepted despite a warning, and the group
								// and grid are redrawn here because the early returns below skip
								// the redraw at the end.
								pcDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										PhotoCheckDialog pcDlg = (PhotoCheckDialog) dialog;

										if (pcDlg.confirmed) {
											if (bm.page == 0) {
												photoItem.selected = true;
											} else {
												Objects.requireNonNull(listEntry);
											}
											bm.flagged = true;
											BookmarkStore.bookmarks.add(bm);

											PhotoSelectMainActivity.this.updateGroupState(displayItems.get(position).groupIndex);
											refreshPhotoList();
										}
									}
								});

								// The checks run in order and the first failure picks the label:
								// PNG for an unsupported extension, HIGH for a side above 13000,
								// SIZE for more than 31457280 bytes, LOW for below the print
								// minimum; a 14000 by 9000 jpg is labelled HIGH even if it is also
								// too large in bytes.
								if (!fileType.toLowerCase().equals("jpg") &&
										!fileType.toLowerCase().equals("jpeg") &&
										!fileType.toLowerCase().equals("png") &&
										!fileType.toLowerCase().equals("heic") &&
										!fileType.toLowerCase().equals("heif")) {
									pcDlg.photoPaths.add(path);
									pcDlg.photoTypes.add("PNG");
									// A single-tap warning hides the apply-to-all checkbox, since
									// only one photo is involved.
									pcDlg.hideCheckBox = true;
									pcDlg.show();
									return;
								} else if (sWidth > 13000 || sHeight > 13000) {
									pcDlg.photoPaths.add(path);
									pcDlg.photoTypes.add("HIGH");
									pcDlg.hideCheckBox = true;
									pcDlg.show();
									return;
								} else if (fileSize > 31457280L) {
									pcDlg.photoPaths.add(path);
									pcDlg.photoTypes.add("SIZE");
									pcDlg.hideCheckBox = true;
									pcDlg.show();
									return;
								} else if (sWidth < minWidth || sHeight < minHeight) {
									pcDlg.photoPaths.add(path);
									pcDlg.photoTypes.add("LOW");
									pcDlg.hideCheckBox = true;
									pcDlg.show();
									return;
								} else {
									// A photo that passes every check is added at once without a
									// dialog.
									if (bm.page == 0) {
										item.selected = true;
									} else {
										Objects.requireNonNull(snsItem);
									}
									BookmarkStore.bookmarks.add(bm);
								}
							} else {
								// Deselecting clears the local selected flag; for online entries
								// only a null check runs before the bookmark is removed.
								if (bm.page == 0) {
									item.selected = false;
								} else {
									Objects.requireNonNull(snsItem);
								}
								BookmarkStore.remove(BookmarkStore.bookmarks, bm);
							}

							// The header of the tapped photo is recomputed from the row's
							// groupIndex before the grid redraws.
							updateGroupState(displayItems.get(position).groupIndex);
							refreshPhotoList();
							break;
					}
				}
				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

				}
				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);
					// A long press on a photo opens the zoom viewer with the visible index list
					// and the source index; request code 10 comes back in onActivityResult, which
					// redraws the grid.
					if (photoAdapter.getItemViewType(position) == 2) {
						final int photoPos = photoAdapter.getData().get(position).value;

						if (sourceType == 0) {
							PhotoCache.PhotoItem item = PhotoCache.items.elementAt(photoPos);
							long id = item.id;
							// Missing dimensions and the EXIF date are filled in on the shared
							// cache item before the viewer opens.
							if (item.width == 0 || item.height == 0) {
								item.loadDimensions();
								item.title = PageRenderer.readExifDate(item.path);
							}
						}

						Intent intent = new Intent(PhotoSelectMainActivity.this, ImageZoomViewerActivity.class);
						intent.putExtra("FromSNS", sourceType);
						intent.putExtra("ImageList", visibleIndices);
						intent.putExtra("Sel", photoPos);
						intent.putExtra("MIN_WIDTH", minWidth);
						intent.putExtra("MIN_HEIGHT", minHeight);
						startActivityForResult(intent, 10);

					}
				}
			});
			photoRecycler.setAdapter(photoAdapter);
		} else {
			photoAdapter.notifyDataSetChanged();
		}

		this.updateSelectionInfo();

		photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Instagram results are loaded in pages: at the bottom of a list with more than 23
				// photos, the limit becomes the visible count plus 100, so with 96 visible the
				// next load aims for 196.
				if (!recyclerView.canScrollVertically(1)
						&& sourceType == 4
						&& visibleIndices.size() > 23) {
					// 100개 씩 읽어들임
					final int count = 100;
					SharedPreferences sp =
							getSharedPreferences("fenralix_photo", MODE_PRIVATE);

					instagramSession = sp.getString("account_instagram_session", "");

					instagramLimit = visibleIndices.size() + count;
					// loadingInstagram stops a second load from starting while one is still
					// running.
					if (!loadingInstagram) {
						new InstagramLoadTask().execute();
					}
				}
			}
		});
	}

	/**
	 * The children of the header at groupPos are taken as the rows directly after it, groupPos+1
	 * through groupPos+n, which is how sortAndBuildList adds them. A fully selected group is
	 * cleared here; otherwise the batch task selects its children.
	 */
	public static void toggleGroup(PhotoSelectMainActivity activity, int groupPos) {
		items.ListItem<Integer> group = activity.photoAdapter.getData().get(groupPos);

		// A header without children does nothing in either direction.
		if (group.children.size() == 0) return;

		if (group.expanded) {
			group.expanded = false;

			for (int i = 1; i <= group.children.size(); i++) {
				int onePos = activity.photoAdapter.getData().get(groupPos + i).value;

				PhotoCache.PhotoItem item = null;
				EntryList.ListEntry snsItem = null;
				Long id;
				int bmType;
				if (activity.sourceType == 0) {
					item = PhotoCache.items.elementAt(onePos);
					id = item.id;
					bmType = 0;
				} else {
					snsItem = BookmarkStore.sessions.elementAt(activity.sourceType)
							.entries.elementAt(onePos);
					id = snsItem.entryId;
					bmType = activity.sourceType;
				}

				// Only children that actually have a bookmark are removed; the others are left as
				// they are.
				int index = activity.findBookmarkIndex(id, bmType);
				if (index >= 0) {
					BookmarkStore.Bookmark bm = BookmarkStore.bookmarks.get(index);
					if (bm.page == 0) {
						item.selected = false;
					} else {
						Objects.requireNonNull(snsItem);
					}
					BookmarkStore.remove(BookmarkStore.bookmarks, bm);
				}
			}

			activity.refreshPhotoList();
		} else {
			// pendingGroup and remainingCount are set before the task starts because
			// doInBackground reads them to find the next child.
			activity.pendingGroup = group;
			activity.remainingCount = activity.pendingGroup.children.size();
			activity.new PhotoBatchSelectTask().execute();
		}
	}

	/**
	 * Reads the order and mode extras, sets the resolution limits, wires the views, and starts the
	 * polling chain that builds the album list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);

		// printInfo may be absent; the add-mode block below catches the NullPointerException that
		// would follow.
		printInfo = (OrderItem) getIntent().getSerializableExtra("PRINT_INFO");
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		addMode = getIntent().getBooleanExtra("addPhoto", false);

		// PRINT_SIZE falls back to 0 when the extra is missing, which gives the 525 by 600 limit
		// below.
		printSize = getIntent().getIntExtra("PRINT_SIZE", 0);

		// minimum photo resolution per print size
		switch (printSize) {
			case 0:
				minWidth = 525;
				minHeight = 600;
				break;
			case 1:
				minWidth = 525;
				minHeight = 750;
				break;
			case 2:
				minWidth = 600;
				minHeight = 900;
				break;
			case 3:
				minWidth = 600;
				minHeight = 900;
				break;
			case 4:
				minWidth = 750;
				minHeight = 1050;
				break;
			case 5:
				minWidth = 900;
				minHeight = 1200;
				break;
			case 6:
				minWidth = 1200;
				minHeight = 1500;
				break;
			case 7:
				minWidth = 1500;
				minHeight = 2100;
				break;
			case 8:
				minWidth = 1650;
				minHeight = 2100;
				break;
			case 9:
				minWidth = 1800;
				minHeight = 2550;
				break;
			case 10:
				minWidth = 1275;
				minHeight = 1650;
				break;
		}

		// In add mode the current entries move to originalPhotos and the list is emptied, so Next
		// can rebuild it as originals followed by new picks.
		if (addMode) {
			try {
				// Earlier bookmarks are cleared so that only photos picked in this visit count as
				// additions.
				BookmarkStore.bookmarks.clear();
				originalPhotos.clear();
				for (int i = 0; i < printInfo.sizeEntries.size(); i++)
					originalPhotos.add(printInfo.sizeEntries.get(i));

				printInfo.sizeEntries.clear();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		titleText = findViewById(R.id.txtDetailTitle);

		titleText.setOnClickListener(this);

		listLayout = findViewById(R.id.layoutList);
		loadingLayout = findViewById(R.id.layoutLoading);

		ImageView imgLoading = findViewById(R.id.imgLoading);
		imagetarget.ImageViewTarget imgLoadingRequest = new imagetarget.ImageViewTarget(imgLoading);
		imagerequest.ImageRequestManager.with(this)
				.load(R.raw.loading_icon)
				.into(imgLoadingRequest);

		RelativeLayout newLoadingLayout = findViewById(R.id.layoutNewLoading);

		snsBottomLayout = findViewById(R.id.layoutSNSBottom);
		ScrollView list = findViewById(R.id.GalleryList);
		subPhoneLayout = findViewById(R.id.layoutSubPhone);

		GridView grid = findViewById(R.id.ImageGrid);
		photoRecycler = findViewById(R.id.recyclerView);
		imageLayout = findViewById(R.id.layoutImage);

		imageLayout.setVisibility(View.GONE);
		findViewById(R.id.layoutPreview).setVisibility(View.GONE);
		findViewById(R.id.btnUpDownPreview).setVisibility(View.GONE);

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

		// The title reads all photos as soon as the cache holds any ids.
		if (PhotoCache.itemIds.size() > 0)
			titleText.setText("모든 사진");

		// Building the adapter now means later sortAndBuildList calls only notify a data change.
		this.refreshPhotoList();

		snsBottomLayout.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);

		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

		// Starts the startup chain: galleryHandler waits for the scan, then layoutWaitHandler
		// waits for a measured layout.
		galleryHandler.sendEmptyMessageDelayed(0, 50);

		// Outside add mode, a selection saved under type 0 by onTrimMemory is offered back;
		// PhotoSelectDismissListener receives the saved bookmarks and acts on the user's answer.
		if (!addMode) {
			PhotoSelectedDbAdapter dba = new PhotoSelectedDbAdapter(this);
			dba.open();

			ArrayList<BookmarkStore.Bookmark> dbBookmarks = dba.getSelection(0);
			// The database helper is closed right after reading, before the dialog is shown.
			dba.helper.close();

			if (dbBookmarks.size() > 0) {
				LabeledConfirmDialog confirmDlg = new LabeledConfirmDialog(this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n" +
						"이전에 선택했었던 사진을 다시 선택할까요?\n" +
						"단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");

				confirmDlg.setOnDismissListener(new PhotoSelectDismissListener(this, dbBookmarks));
				confirmDlg.show();
			}
		}

	}

	@Override
	public void onTrimMemory(int level) {
		switch (level) {
			case TRIM_MEMORY_RUNNING_MODERATE:
			case TRIM_MEMORY_RUNNING_LOW:
			case TRIM_MEMORY_RUNNING_CRITICAL:
				break;
			case TRIM_MEMORY_UI_HIDDEN:
				// 사용자 설정에 따라 자동 저장하게 끔
				if (getSharedPreferences("fenralix_photo", MODE_PRIVATE)
						.getBoolean("edit_auto_save_check", true)) {
					PhotoSelectedDbAdapter dba = new PhotoSelectedDbAdapter(this);
					dba.open();
					dba.saveSelection(BookmarkStore.bookmarks, 0);
					dba.helper.close();
				}
				break;
			case TRIM_MEMORY_BACKGROUND:
			case TRIM_MEMORY_MODERATE:
			case TRIM_MEMORY_COMPLETE:
				break;
		}
	}

	/**
	 * The header's children hold display positions of its photo rows. The loop counts bookmarked
	 * children and stops at the first one without a bookmark, so expanded is true only when all
	 * are selected. With children at rows 5, 6 and 7 and row 7 unselected, addCount ends at 2, not
	 * 3, so expanded is false; a header with no children ends up true.
	 */
	public final void updateGroupState(int groupPos) {
		items.ListItem<Integer> group = displayItems.get(groupPos);

		int addCount = 0;
		for (int i = 0; i < group.children.size(); i++) {
			int realChildPos = group.children.get(i);
			int onePos = displayItems.get(realChildPos).value;

			Long id;
			int bmType;
			if (sourceType == 0) {
				PhotoCache.PhotoItem item = PhotoCache.items.elementAt(onePos);
				id = item.id;
				bmType = 0;
			} else {
				EntryList.ListEntry snsItem =
						BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(onePos);
				id = snsItem.entryId;
				bmType = sourceType;
			}

			int match = findBookmarkIndex(id, bmType);
			if (match >= 0) {
				addCount++;
			} else {
				break;
			}
		}

		group.expanded = (addCount == group.children.size());
	}

	/**
	 * Shows the selected count against the total number of cached local photos, in whichever
	 * source is open, and keeps the strip of selected photos in sync.
	 */
	public final void updateSelectionInfo() {
		final HorizontalListView lv = this.findViewById(R.id.selPhotoListView);
		if (this.findViewById(R.id.txtSelInfo) != null) {
			if (BookmarkStore.bookmarks != null) {
				TextView txtSelInfo = ((TextView) this.findViewById(R.id.txtSelInfo));
				StringBuilder selInfoHTML = new StringBuilder("<font color='#ffc73c'>");
				TextFormatter.appendSize(BookmarkStore.bookmarks, selInfoHTML,"</font>장 / <font color='#ffffff'>");
				selInfoHTML.append(PhotoCache.items.size()).append("</font>장");
				txtSelInfo.setText(Html.fromHtml(selInfoHTML.toString()));

				// The strip adapter is created once, with a listener that removes the tapped
				// photo; later calls only notify it.
				if (faceOptions == null) {
					View.OnClickListener galleryCloseListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The close button's tag is the bookmark itself, so removal needs no
							// lookup.
							BookmarkStore.Bookmark tag = (BookmarkStore.Bookmark) view.getTag();
							BookmarkStore.remove(BookmarkStore.bookmarks, tag);
							if (tag.page == 0) {
								PhotoCache.PhotoItem item = PhotoCache.findItem(tag.bookId);
								item.selected = false;
								try {
									// For local photos, orientation holds the display row position
									// that sortAndBuildList stored; the catch covers a list
									// rebuilt since, with fewer rows.
									updateGroupState(displayItems.get(item.orientation).groupIndex);
								} catch (IndexOutOfBoundsException e) {
									e.printStackTrace();
								}
							} else {
								// For online photos only a null check on the entry runs; the grid
								// redraw then updates their overlays.
								Objects.requireNonNull(BookmarkStore.sessions.elementAt(tag.page).entries.get(tag.bookId.intValue()));
							}
							refreshPhotoList();
						}
					};

					faceOptions = new FaceCheckConfig(this, galleryCloseListener, displayOptions, imageLoader);
					lv.setAdapter(faceOptions);
				}
				faceOptions.notifyDataSetChanged();
				// After 300 ms the strip is scrolled toward its end, using an item width of 80 dp
				// converted to pixels.
				new Handler(
						new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								int imageSize = AppUtils.dipToPx(PhotoSelectMainActivity.this, 80.0F);
								ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, imageSize, lv);
								return true;
							}
						}).sendEmptyMessageDelayed(0, 300);
			}
		}
	}

	/**
	 * Selects the children of pendingGroup in the background and stops at the first low-resolution
	 * photo that needs an answer. Its dialog's dismiss listener then starts a new task to
	 * continue, because one AsyncTask instance runs only once.
	 */
	public class PhotoBatchSelectTask extends AsyncTask<Void, Integer, Void> {
		public PhotoCheckDialog dlg;

		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			dlg = new PhotoCheckDialog(PhotoSelectMainActivity.this);
			dlg.local = false;
			dlg.recommendWidth = minWidth;
			dlg.recommendHeight = minHeight;
			dlg.cacheEntry = null;
			// On confirm the photo in cacheEntry is added as flagged, and the checkbox decides
			// whether the rest of the group is taken without asking; remainingCount drops for the
			// asked photo either way before the next task starts.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PhotoCheckDialog pcDlg = (PhotoCheckDialog) dialog;

					if (pcDlg.confirmed) {
						PhotoCache.PhotoItem item = pcDlg.cacheEntry;
						item.selected = true;

						BookmarkStore.Bookmark bm = new BookmarkStore.Bookmark();
						bm.page = sourceType;
						bm.bookId = item.id;
						bm.flagged = true;
						BookmarkStore.bookmarks.add(bm);
						if (pcDlg.checked) bulkSelecting = true;
						else bulkSelecting = false;
					}
					remainingCount--;

					new PhotoBatchSelectTask().execute();
				}
			});
		}

		@Override
		public Void doInBackground(Void... params) {
			PhotoSelectMainActivity thisActivity = PhotoSelectMainActivity.this;
			PhotoCheckDialog thisPcDlg = this.dlg;

			while (thisActivity.remainingCount > 0) {
				// Children are taken from the front: with 5 children and 3 remaining, startIndex
				// is 2, the third child.
				int startIndex = thisActivity.pendingGroup.children.size() - thisActivity.remainingCount;
				int realChildPos = thisActivity.pendingGroup.children.get(startIndex);
				items.ListItem<Integer> aListItem = thisActivity.photoAdapter.getData().get(realChildPos);
				int photoPos = aListItem.value;
				BookmarkStore.Bookmark bm = new BookmarkStore.Bookmark();
				bm.page = thisActivity.sourceType;

				PhotoCache.PhotoItem item = null;
				EntryList.ListEntry snsItem = null;
				if (bm.page == 0) {
					item = PhotoCache.items.elementAt(photoPos);
					bm.bookId = item.id;
				} else {
					snsItem = BookmarkStore.sessions.elementAt(bm.page)
							.entries.elementAt(photoPos);
					bm.bookId = snsItem.entryId;
				}

				// A photo that is already bookmarked just counts down without checks.
				int match = BookmarkStore.indexOf(BookmarkStore.bookmarks, bm);
				if (match < 0) {
					final String path;
					final long fileSize;
					final String type;
					int width, height;

					if (item != null) {
						if (item.width == 0 || item.height == 0) {
							item.loadDimensions();
							item.title = PageRenderer.readExifDate(item.path);
						}
						width = item.width;
						height = item.height;

						int rotate = AppUtils.getExifRotation(item.path);

						if (90 == rotate || 270 == rotate) {
							if (item.width > item.height) {
								width = item.height;
								height = item.width;
							}
						}
					} else {
						width = snsItem.width;
						height = snsItem.height;
					}

					if (bm.page == 0) {
						type = item.extension;
						path = item.path;
						fileSize = item.size;
					} else {
						type = snsItem.imageUrl;
						path = snsItem.description;
						fileSize = 31457280L;
					}

					final String fileType;
					if (width < 0 || height < 0) fileType = "UNKNOWN";
					else fileType = type;

					final int sWidth, sHeight;
					if (width > height) {
						sWidth = height;
						sHeight = width;
					} else {
						sWidth = width;
						sHeight = height;
					}

					// In bulk mode, unsupported, oversized and too-large files are skipped
					// silently, and low-resolution photos are taken without a dialog.
					if (thisActivity.bulkSelecting) {
						if (!fileType.toLowerCase().equals("jpg") &&
								!fileType.toLowerCase().equals("jpeg") &&
								!fileType.toLowerCase().equals("png") &&
								!fileType.toLowerCase().equals("heic") &&
								!fileType.toLowerCase().equals("heif")) {
							// skip
						} else if (sWidth > 13000 || sHeight > 13000) {
							// skip
						} else if (fileSize > 31457280L) {
							// skip
						} else {
							if (bm.page == 0) {
								item.selected = true;
							} else {
								Objects.requireNonNull(snsItem);
							}
							BookmarkStore.bookmarks.add(bm);
						}

						thisActivity.remainingCount--;
					} else {
						// Outside bulk mode, unsupported, oversized and too-large files are
						// skipped silently, while a low-resolution photo stops the loop with the
						// dialog filled in.
						if (!fileType.toLowerCase().equals("jpg") &&
								!fileType.toLowerCase().equals("jpeg") &&
								!fileType.toLowerCase().equals("png") &&
								!fileType.toLowerCase().equals("heic") &&
								!fileType.toLowerCase().equals("heif")) {
							thisActivity.remainingCount--;
						} else if (sWidth > 13000 || sHeight > 13000) {
							thisActivity.remainingCount--;
						} else if (fileSize > 31457280L) {
							thisActivity.remainingCount--;
						} else {

							if (sWidth < thisActivity.minWidth || sHeight < thisActivity.minHeight) {
								// stop here and ask about the low resolution photo
								thisPcDlg.cacheEntry = item;
								thisPcDlg.photoWidth = sWidth;
								thisPcDlg.photoHeight = sHeight;
								thisPcDlg.photoPaths.add(path);
								thisPcDlg.photoTypes.add("LOW");
								// remainingCount is not decreased here; the dialog's dismiss
								// listener does that once the user answers.
								break;
							} else {
								if (bm.page == 0) {
									item.selected = true;
								} else {
									Objects.requireNonNull(snsItem);
								}
								BookmarkStore.bookmarks.add(bm);
							}

							thisActivity.remainingCount--;
						}
					}
				} else {
					thisActivity.remainingCount--;
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			PhotoSelectMainActivity thisActivity = PhotoSelectMainActivity.this;
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);

			if (dlg.cacheEntry != null) dlg.show();

			if (thisActivity.remainingCount == 0) {
				thisActivity.bulkSelecting = false;

				thisActivity.updateGroupState(thisActivity.displayItems.get(thisActivity.pendingGroup.children.get(0)).groupIndex);

				thisActivity.refreshPhotoList();
			}
		}
	}

	// Downloads SNS photos that are not yet stored locally, then continues to the next screen
	public class KakaoImportTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Parallel lists set by Next before execute: urls.get(i) is downloaded to paths.get(i).
		 */
		public ArrayList<String> paths = new ArrayList<>();
		public ArrayList<String> urls = new ArrayList<>();
		/**
		 * Counts downloads that completed, so onPostExecute can compare it with the number
		 * requested.
		 */
		public int importedCount;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			importedCount = 0;
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}

		@Override
		public Void doInBackground(Void... thing) {
			// Downloads run one after another. A failed download is logged and skipped, and
			// onPostExecute then keeps the picker open.
			for (int i = 0; i < paths.size(); i++) {
				String source = urls.get(i); // download url
				String destination = paths.get(i); // local file path

				try {
					URL url = new URL(source);
					File file = new File(destination);

					// The whole body is read into memory before the file is created, so a download
					// that fails while reading leaves no file behind.
					InputStream ins = url.openConnection().getInputStream();
					BufferedInputStream bis = new BufferedInputStream(ins);
					ByteArrayOutputStream buf = new ByteArrayOutputStream(50);
					int result = bis.read();
					while (result != -1) {
						byte b = (byte) result;
						buf.write(b);
						result = bis.read();
					}

					FileOutputStream fos = new FileOutputStream(file);
					fos.write(buf.toByteArray());
					fos.close();

					importedCount++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void thing) {
			super.onPostExecute(thing);
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			// A count mismatch means a photo's file is missing: the picker stays with the failure
			// message, and the order does not go on without it.
			if (importedCount != paths.size()) {
				Log.e("TEST", "Kakao file importing error.");
				Toast.makeText(PhotoSelectMainActivity.this, "SNS 파일다운 오유.", Toast.LENGTH_SHORT).show();
				return;
			}

			// The success path matches Next's path without downloads: in add mode the order goes
			// back to the caller, otherwise print settings opens, and the screen closes either
			// way.
			try {
				if (addMode) {
					Intent intent = new Intent();
					intent.putExtra("PRINT_INFO", printInfo);
					setResult(RESULT_OK, intent);
				} else {
					Intent intent = new Intent(PhotoSelectMainActivity.this, PrintSettingActivity.class);
					intent.putExtra("PRINT_INFO", printInfo);
					intent.putExtra("fromcart", fromCart);
					startActivity(intent);
				}

				finish();
				overridePendingTransition(0, 0);
			} catch (OutOfMemoryError e) {
				Toast.makeText(PhotoSelectMainActivity.this, "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 10) {
				this.refreshPhotoList();
			} else if (requestCode == 22) {

				sourceType = 2;
				titleText.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				visibleIndices.clear();
				// The loop body is empty; all per-index work is done by the update call, which
				// receives the index, visibleIndices and a step of 1.
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndices, i, 1)) {
				}

				sortAndBuildList(0);

			} else if (requestCode == 21) {

				sourceType = 1;
				titleText.setText("카카오스토리");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				visibleIndices.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndices, i, 1)) {
				}

				sortAndBuildList(0);

			} else if (requestCode == 23) {

				sourceType = 3;
				titleText.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				visibleIndices.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndices, i, 1)) {
				}

				sortAndBuildList(0);

			} else if (requestCode == 24) {

				sourceType = 4;
				titleText.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				visibleIndices.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndices, i, 1)) {
				}

				sortAndBuildList(0);
			}
		}
	}

	/**
	 * Fetches the account's image list through GraphApiClient into the parallel lists on a
	 * background thread, then rebuilds the entries of session 4 on the main thread.
	 * instagramSession and instagramLimit must be set before execute.
	 */
	public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {
		public boolean loadSucceeded = true;
		public LoadingDialog progressDialog = null;

		@Override
		public void onPreExecute() {
			// The flag is set on the main thread before the background work starts, so the scroll
			// listener cannot start a second load.
			loadingInstagram = true;
			try {
				progressDialog = new LoadingDialog(PhotoSelectMainActivity.this);
				progressDialog.show();
			} catch (Exception ex) {
			}
		}

		@Override
		public Long doInBackground(URL... urls) {
			String response = "";
			try {
				ArrayList<RequestParam> params = new ArrayList<RequestParam>();
				GraphApiClient client = new GraphApiClient(instagramSession);
				params.add(new RequestParam("fields", "account_type,id,media_count,username"));
				// The account request supplies media_count, which bounds the page loop; if it is
				// missing, total_count stays 0 and the loop condition ends the loop after the
				// first page.
				response = client.request("GET", "/me", params);

				int total_count = 0;

				if (!response.equals("")) {
					JSONObject jsonResponse = (JSONObject) new JSONTokener(response).nextValue();

					if (jsonResponse.has("id"))
					{
						String instagramID = jsonResponse.getString("id");

					}

					if (jsonResponse.has("media_count")) {
						total_count = jsonResponse.getInt("media_count");
					}
				}


				params.clear();
				// Media is requested 100 items per page, with children fields so carousel images
				// can be read.
				int post_count = 100;
				params.add(new RequestParam("limit", String.valueOf(post_count)));
				params.add(new RequestParam("fields",
						"id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
				client = new GraphApiClient(instagramSession);

				response = client.request("GET", "/me/media", params);
				// Line breaks are removed before parsing because the body is parsed as one JSON
				// value.
				response = response.replace("\n", "").replace("\r", "");
				boolean hasMore = false;
				do {
					hasMore = false;
					if (!response.equals("")) {
						response = response.replace("\n", "").replace("\r", "");
						JSONObject jsonResponse = null;
						try {
							jsonResponse = (JSONObject) new JSONTokener(response).nextValue();
						} catch (Exception ex) {
						}
						JSONObject paging = null;
						if (jsonResponse != null)
							paging = jsonResponse.getJSONObject("paging");

						// The next page is fetched before the current page's data is read;
						// response then holds the next page for the following pass.
						if (paging != null && paging.has("next")) {
							hasMore = true;
							String nextPage = paging.getString("next");
							response = AppUtils.getEucKrPage(PhotoSelectMainActivity.this, nextPage);
						} else {
							hasMore = false;
						}

						JSONArray data = null;
						int count = 0;
						if (jsonResponse != null) {
							data = jsonResponse.getJSONArray("data");
							count = data.length();
						}

						// Collection stops part-way through a page once the limit is reached.
						if (instagramUrls.size() < instagramLimit && data != null) {
							for (int i = 0; i < count && instagramUrls.size() < instagramLimit; i++) {
								String instagramID = data.getJSONObject(i).getString("id");
								// skip media that was already loaded
								if (instagramIds.contains(instagramID)) {
									continue;
								}

								JSONObject photo = data.getJSONObject(i);
								if (photo.getString("media_type").equals("IMAGE")) {
									String instagramURL = photo.getString("media_url");

									// A media URL already in the list ends the scan of this page.
									if (instagramUrls.contains(instagramURL)) {
										break;
									}
									instagramUrls.add(instagramURL);
									URL imgURL = new URL(instagramURL);
									// Each image is downloaded and decoded in full just to learn
									// its width and height.
									Bitmap img = BitmapFactory.decodeStream(imgURL.openConnection().getInputStream());
									int width = img.getWidth();
									instagramWidths.add(width);
									int height = img.getHeight();
									instagramHeights.add(height);

									instagramThumbs.add(instagramURL);
									String timestamp = photo.getString("timestamp");
									// The timestamp is parsed with a numeric time-zone offset and
									// stored as year.month.day, the form the entries keep as their
									// date.
									Date instagramDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
									String instagramDateFormat = new SimpleDateFormat("yyyy.MM.dd").format(instagramDate);
									instagramDates.add(instagramDateFormat);
									instagramIds.add(instagramID);
								} else if (photo.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String timestamp = photo.getString("timestamp");
									Date instagramDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
									String instagramDateFormat = new SimpleDateFormat("yyyy.MM.dd").format(instagramDate);
									instagramID = photo.getString("id");
									if (photo.has("children")) {
										JSONArray carouselArray = photo.getJSONObject("children").getJSONArray("data");
										for (int j = 0; j < carouselArray.length() && instagramUrls.size() < instagramLimit; j++) {
											JSONObject carouselPhoto = carouselArray.getJSONObject(j);
											String instagramCarouselId = carouselPhoto.getString("id");
											if (carouselPhoto.getString("media_type").equals("IMAGE")) {
												String instagramURL = carouselPhoto.getString("media_url");
												if (instagramUrls.contains(instagramURL)) {
													break;
												}
												instagramUrls.add(instagramURL);
												URL imgURL = new URL(instagramURL);
												Bitmap img = BitmapFactory.decodeStream(imgURL.openConnection().getInputStream());
												int width = img.getWidth();
												instagramWidths.add(width);
												int height = img.getHeight();
												instagramHeights.add(height);
												instagramThumbs.add(instagramURL);
												instagramDates.add(instagramDateFormat);
												// The suffix is added to the running id, so the
												// first image child becomes id_0 and a second
												// becomes id_0_1.
												instagramID += "_" + j;
												instagramIds.add(instagramID);
											}
										} //CAROUSEL ALBUM Collection
									}  //IF CHILDREN EXISTS (CAROUSEL ALBUM)
								}
							}
						}
					}
					// 더 이상 가져올게 없는 경우 종료
				} while (instagramUrls.size() < instagramLimit && instagramUrls.size() < total_count && hasMore);

			} catch (Exception e) {
				// Any exception, from the network or from JSON parsing, marks the load as failed;
				// onPostExecute then shows a message and closes the screen.
				loadSucceeded = false;
				e.printStackTrace();
			}
			return 0L;
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
		}

		@Override
		public void onPostExecute(Long result) {
			try {
				// Everything here runs inside a catch that ignores exceptions, so a failure while
				// building entries leaves the list as it was.
				if (progressDialog != null) progressDialog.dismiss();

				if (!loadSucceeded) {
					Toast.makeText(PhotoSelectMainActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					if (instagramUrls == null) {
						Log.d("Instagram", "No Photos Available");
					} else {
						// Session 4 is rebuilt from scratch; each entry's id is its list position,
						// and bookmarks for this source refer to that position.
						BookmarkStore.sessions.elementAt(4).entries.clear();
						BookmarkStore.sessions.elementAt(4).count = instagramUrls.size();
						for (int i = 0; i < instagramUrls.size(); i++) {
							Log.d("Instagram", "URL:" + instagramUrls.get(i));

							EntryList.ListEntry entry = new EntryList.ListEntry();

							entry.entryId = i;
							entry.path = instagramIds.get(i);
							entry.description = instagramUrls.get(i);
							entry.extra = instagramThumbs.get(i);
							entry.tag = instagramThumbs.get(i);
							// The label is the URL without its query, minus its first seven
							// characters, with slashes turned into underscores; Next uses the same
							// rule for the local file name, so a downloaded file can be found
							// again.
							entry.label = entry.description.split("\\?")[0].substring(7).replace("/", "_");

							String[] path = entry.description.split("\\?");
							// imageUrl holds the text after the last dot of the URL path, and the
							// checks treat it as the file type.
							entry.imageUrl = path[0].substring(path[0].lastIndexOf(".") + 1);
							entry.width = instagramWidths.get(i);
							entry.height = instagramHeights.get(i);
							// The url field holds the formatted date.
							entry.url = instagramDates.get(i);

							BookmarkStore.sessions.elementAt(4).entries.add(entry);
						}
						visibleIndices.clear();
						// After a load every entry is visible, in list order.
						for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
							visibleIndices.add(i);
						}

						sortAndBuildList(0);

						loadingInstagram = false;
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		switch (view.getId()) {
			case R.id.btnBack:
				onBackPressed();
				break;
			case R.id.btnAllRemoveSelected:
				// Local photos get their selected flag cleared before the bookmark list is
				// emptied; online entries only get a null check.
				for (BookmarkStore.Bookmark fSelected : BookmarkStore.bookmarks) {
					if (fSelected.page == 0) {
						PhotoCache.findItem(fSelected.bookId).selected = false;
					} else {
						Objects.requireNonNull(BookmarkStore.sessions.elementAt(fSelected.page)
								.entries.elementAt(fSelected.bookId.intValue()));
					}
				}
				// Every header is collapsed, because no group can be fully selected once the list
				// is empty.
				for (int i = 0; i < displayItems.size(); i++) {
					if (displayItems.get(i).expanded) {
						displayItems.get(i).expanded = false;
					}
				}
				BookmarkStore.bookmarks.clear();

				refreshPhotoList();

				break;
			case R.id.btnAllSelect:

				// The count comes from the session for online sources, from the whole cache for
				// all photos, or from one album.
				if (sourceType != 0) {
					totalCount = BookmarkStore.sessions.elementAt(sourceType).count;
				} else {
					if (galleryId < 0) {
						totalCount = PhotoCache.items.size();
					} else {
						totalCount = PhotoCache.countItemsInAlbum(galleryId);
					}
				}

				// One dialog collects every unselected photo with an unsupported type, a side
				// above 13000 or a size above 31457280 bytes; low-resolution photos are left for
				// selectNextPhoto to ask about one by one.
				PhotoCheckDialog pcDlg = new PhotoCheckDialog(PhotoSelectMainActivity.this);

				for (int i = 0; i < totalCount; i++) {
					int width;
					int height;
					String type;
					String path;
					long fileSize;

					Long id;
					int bmType;

					if (sourceType == 0) {
						PhotoCache.PhotoItem item = PhotoCache.items.elementAt(visibleIndices.get(i));
						id = item.id;
						width = item.width;
						height = item.height;
						type = item.extension;
						path = item.path;
						fileSize = item.size;
						bmType = 0;
					} else {
						EntryList.ListEntry snsItem =
								BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
						id = snsItem.entryId;
						bmType = sourceType;
						width = snsItem.width;
						height = snsItem.height;
						type = snsItem.imageUrl;
						path = snsItem.description;
						fileSize = 31457280L;
					}
					pcDlg.local = bmType == 0 ? false : true;

					boolean contains = false;
					for (int index = 0; index < BookmarkStore.bookmarks.size(); index++) {
						if (BookmarkStore.bookmarks.get(index).bookId.equals(id) &&
								BookmarkStore.bookmarks.get(index).page == bmType) {
							contains = true;
							break;
						}
					}

					// collect the unsupported photos so they can be listed in one dialog
					if (!contains) {
						int sWidth, sHeight;
						if (width > height) {
							sWidth = height;
							sHeight = width;
						} else {
							sWidth = width;
							sHeight = height;
						}

						if (!type.toLowerCase().equals("jpg") &&
								!type.toLowerCase().equals("jpeg") &&
								!type.toLowerCase().equals("png") &&
								!type.toLowerCase().equals("heic") &&
								!type.toLowerCase().equals("heif")) {
							pcDlg.photoPaths.add(path);
							pcDlg.photoTypes.add("PNG");
						} else if (sWidth > 13000 || sHeight > 13000) {
							pcDlg.photoPaths.add(path);
							pcDlg.photoTypes.add("HIGH");
						} else if (fileSize > 31457280L) {
							pcDlg.photoPaths.add(path);
							pcDlg.photoTypes.add("SIZE");
						}
					}
				}

				if (pcDlg.photoPaths.size() > 0) {
					pcDlg.show();
				}

				// The selection pass starts right away and does not wait for this dialog to close.
				selectNextPhoto(0);
				break;

			case R.id.btnNext:
				// With nothing selected a message is shown and nothing else happens.
				if (BookmarkStore.bookmarks.size() == 0) {
					OkMessageDialog msgDlg2 = new OkMessageDialog(this, "인화할 사진을 선택해 주십시오.");
					msgDlg2.show();
					break;
				}
				// nextPending blocks a second tap from processing the selection again.
				if(nextPending) return;
				nextPending = true;

				// The loop runs backwards so that removing an entry does not skip the one after
				// it; entries whose id matches no bookmark are removed, comparing ids only, not
				// sources.
				for (int m = printInfo.sizeEntries.size() - 1; m >= 0; m--) {
					PhotoItem photoItem = printInfo.sizeEntries.get(m);

					boolean hasItem = false;
					for (int n = 0; n < BookmarkStore.bookmarks.size(); n++) {
						Long bookmark = BookmarkStore.bookmarks.get(n).bookId;

						if (bookmark.equals(photoItem.id)) {
							hasItem = true;
						}
					}

					if (!hasItem) {
						printInfo.sizeEntries.remove(photoItem);
					}
				}

				// In add mode the list is rebuilt as the original entries first, followed by the
				// entries kept above.
				if (addMode) {
					ArrayList<PhotoItem> addedPhotos = LayoutHelpers.newList();
					for (PhotoItem item : printInfo.sizeEntries) {
						addedPhotos.add(item);
					}

					printInfo.sizeEntries.clear();

					for (PhotoItem item : originalPhotos) {
						printInfo.sizeEntries.add(item);
					}

					for (PhotoItem item : addedPhotos) {
						printInfo.sizeEntries.add(item);
					}
				}

				ArrayList<String> downloadUrls = new ArrayList<>();
				ArrayList<String> downloadPaths = new ArrayList<>();

				for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
					BookmarkStore.Bookmark fSelected = BookmarkStore.bookmarks.get(i);

					// Each bookmark becomes a new order entry with the chosen print size.
					PhotoItem photoItem = new PhotoItem();
					photoItem.sizeType = printSize;

					if (fSelected.page == 0) {
						PhotoCache.PhotoItem sourceItem =
								PhotoCache.findItem(fSelected.bookId);
						photoItem.fileName = sourceItem.fileName;
						photoItem.directory = sourceItem.folder;
						photoItem.path = sourceItem.path;
						photoItem.fileSize = sourceItem.size;
						photoItem.id = sourceItem.id;
						photoItem.dateTaken = photoItem.readDateTaken();
						try {
							// inJustDecodeBounds reads only the image header for its dimensions,
							// without decoding pixels; any exception is ignored.
							BitmapFactory.Options option = new BitmapFactory.Options();
							option.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(photoItem.path, option);

							photoItem.width = option.outWidth;
							photoItem.height = option.outHeight;
						} catch (Exception ex) {
						}
					} else {
						EntryList.ListEntry snsItem = BookmarkStore.sessions.elementAt(fSelected.page)
								.entries.elementAt(fSelected.bookId.intValue());

						int downloadType = fSelected.page;
						photoItem.directory = StoragePaths.snsSharePaths[downloadType];
						// Source 2 uses the stored label as the file name; other sources derive it
						// from the URL by the same rule as InstagramLoadTask.
						photoItem.fileName = (downloadType != 2)? snsItem.description.split("\\?")[0].substring(7).replace("/", "_"):snsItem.label;
						photoItem.width = snsItem.width;
						photoItem.height = snsItem.height;
						photoItem.path = photoItem.directory + photoItem.fileName;
						photoItem.id = snsItem.entryId;

						// files missing locally are downloaded before continuing
						if (!FileUtils.exists(new File(photoItem.path))) {
							downloadUrls.add(snsItem.description);
							downloadPaths.add(photoItem.path);

						} else {
							photoItem.dateTaken = photoItem.readDateTaken();
						}
					}
					// The cut size fields come from PageRenderer for the entry's size type.
					photoItem.cutWidth = PageRenderer.getPageSizeCm(photoItem.sizeType);
					photoItem.cutHeight = PageRenderer.getAspectRatio(photoItem.sizeType);

					PreviewBitmaps.setCropCoordinates(photoItem);

					Log.e("PhotoSelect = " + photoItem.fileName, "width = " + photoItem.width);
					Log.e("PhotoSelect = " + photoItem.fileName, "height = " + photoItem.height);
					Log.e("PhotoSelect = " + photoItem.fileName, "Orientation = " + AppUtils.getExifRotation(photoItem.path));

					PreviewBitmaps.setCropCoordinates(photoItem);

					printInfo.sizeEntries.add(photoItem);
				}

				// If any files must be downloaded, KakaoImportTask finishes the step after its
				// downloads; otherwise the screen moves on now.
				if (downloadUrls.size() > 0) {
					KakaoImportTask task = new KakaoImportTask();
					task.paths = downloadPaths;
					task.urls = downloadUrls;
					task.execute();
				} else {
					try {
						if (addMode) {
							Intent intent1 = new Intent();
							intent1.putExtra("PRINT_INFO", printInfo);
							setResult(RESULT_OK, intent1);
						} else {
							Intent intent1 = new Intent(PhotoSelectMainActivity.this, PrintSettingActivity.class);
							intent1.putExtra("PRINT_INFO", printInfo);
							intent1.putExtra("fromcart", fromCart);
							startActivity(intent1);
						}

						finish();
						overridePendingTransition(0, 0);

						// Outside add mode the saved selection is deleted after leaving, so it is
						// not offered again.
						if (!addMode) {
							this.clearSavedSelection();
						}
					} catch (OutOfMemoryError e) {
						Toast.makeText(PhotoSelectMainActivity.this, "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT).show();
					}
				}

				break;
			case R.id.btnSNSPhone:
			// The title and the phone button open or close the album and source panel. Closing it
			// with an online source shown clicks that source's button again, which shows its list
			// once more.
			case R.id.txtDetailTitle:

				if (showingDetail) {
					showingDetail = false;

					int snsId = 0;

					switch (sourceType) {
						case 0:
							populateGalleries();
							return;
						case 1:
							snsId = R.id.btnSNSKakao;
							break;
						case 2:
							snsId = R.id.btnSNSGoogle;
							break;
						case 3:
							snsId = R.id.btnSNSFacebook;
							break;
						case 4:
							snsId = R.id.btnSNSInstagram;
							break;
						default:
							return;
					}
					onClick(findViewById(snsId));
					return;
				} else {
					((TextView) findViewById(R.id.txtDetailTitle))
							.setText("모든 사진");
					subPhoneLayout.setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
					imageLayout.setVisibility(View.GONE);
					snsBottomLayout.setVisibility(View.VISIBLE);
					showingDetail = true;
					break;
				}
			case R.id.btnSNSKakao:
				showingDetail = false;
				// A session count of 0 means the source has not been loaded, so its login screen
				// opens with request code 21; otherwise the list is shown at once. The other
				// source buttons follow the same pattern with codes 22 to 24.
				if (BookmarkStore.sessions.elementAt(1).count == 0) {
					intent = new Intent(this, NewKaKaoLoginActivity.class);
					startActivityForResult(intent, 21);
					overridePendingTransition(0, 0);
				} else {
					sourceType = 1;
					titleText.setText("카카오스토리");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);

					visibleIndices.clear();

					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndices, i, 1)) {
					}

					sortAndBuildList(0);
				}
				break;
			case R.id.btnSNSGoogle:
				showingDetail = false;
				if (BookmarkStore.sessions.elementAt(2).count == 0) {
					intent = new Intent(this, GoogleSignInActivity.class);
					startActivityForResult(intent, 22);
					overridePendingTransition(0, 0);
				} else {
					sourceType = 2;
					titleText.setText("구글드라이브");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);

					visibleIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndices, i, 1)) {
					}

					sortAndBuildList(0);
				}
				break;
			case R.id.btnSNSFacebook:
				showingDetail = false;
				if (BookmarkStore.sessions.elementAt(3).count == 0) {
					intent = new Intent(this, FacebookLoginActivity.class);
					startActivityForResult(intent, 23);
					overridePendingTransition(0, 0);
				} else {
					sourceType = 3;
					titleText.setText("페이스북");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);

					visibleIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndices, i, 1)) {
					}

					sortAndBuildList(0);
				}
				break;
			case R.id.btnSNSInstagram:
				showingDetail = false;
				if (BookmarkStore.sessions.elementAt(4).count == 0) {
					intent = new Intent(this, InstagramLoginActivity.class);
					startActivityForResult(intent, 24);
					overridePendingTransition(0, 0);
				} else {
					sourceType = 4;
					titleText.setText("인스타그램");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					visibleIndices.clear();

					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndices, i, 1)) {
					}

					sortAndBuildList(0);
				}
				break;
			case R.id.txtSortType:
				// The chosen position becomes sortOrder and the list is rebuilt in that order.
				AlertDialog.Builder ab = new AlertDialog.Builder(PhotoSelectMainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
				// 소제목 설정
				ab.setTitle("정렬방식선택");

				// 리스트 onClickListener
				ab.setItems(sortLabels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which 는 선택하는것의 index 값이고, 인덱스는 0부터 시작한다.
						sortOrder = which;
						sortAndBuildList(which);
					}
				});

				// 표시
				ab.create().show();

				break;
		}
	}

	@Override
	public void onBackPressed() {
		if (addMode) {
			setResult(RESULT_CANCELED, new Intent());
		} else {
			if (!fromCart) {
				ConfirmDialog confirmDlg = new ConfirmDialog(this, "\n사진선택을 취소하고 메인으로\n이동하시겠습니까?");

				confirmDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
						if (confirmDialog.confirmed) {
							PhotoSelectMainActivity.this.finish();
							PhotoSelectMainActivity.this.overridePendingTransition(0, 0);

							PhotoSelectMainActivity.this.clearSavedSelection();
						}
					}
				});
				confirmDlg.show();
				// The return leaves the screen open until the dialog closes, and its listener
				// finishes the activity.
				return;
			} else {
				startActivity(new Intent(this, CartActivity.class));
			}
		}
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!skipResume) {
			if (loadNewPhotos())
				populateGalleries();
		} else {
			skipResume = false;
		}
	}

	/**
	 * Rebuilds the album rows: row 0 is all photos with id -1 and the first album's cover, and
	 * rows 1 to size are the albums. The row matching the current album is clicked so the grid
	 * reopens on it.
	 */
	public final void populateGalleries() {
		listLayout.removeAllViews();
		int size = PhotoCache.albums.size();
		LayoutInflater lif = LayoutInflater.from(this);

		int albumId;

		for (int i = 0; i < size + 1; i++) {
			View view = lif.inflate(R.layout.selgallery_item, null);

			if (i == 0) {
				((TextView) view.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				TextView txtTotalCount = view.findViewById(R.id.txtTotalCount);

				StringBuilder sb = new StringBuilder();

				// The all-photos row shows a count taken from the whole cache, with the unit
				// passed in.
				CountTextFormatter.setCount(PhotoCache.items, sb,"장", txtTotalCount);

				if (PhotoCache.albums.size() > 0) {
					final PhotoCache.PhotoAlbum photoAlbum = PhotoCache.albums.elementAt(0);

					// Cover loading errors, including out-of-memory, are caught so one bad image
					// does not stop the row from being added.
					try {
						String path = "file://" + PhotoCache.findItem(photoAlbum.firstItemId).path;
						imageLoader.displayImage(path, (ImageView) view.findViewById(R.id.imgGalleryPhoto),
								displayOptions, null);
					} catch (Exception ex) {
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				albumId = -1;
			} else {
				final PhotoCache.PhotoAlbum photoAlbum = PhotoCache.albums.elementAt(i - 1);
				albumId = photoAlbum.albumId;
				((TextView) view.findViewById(R.id.txtGalleryName)).setText(photoAlbum.bucketName);
				TextView txtTotalCount = view.findViewById(R.id.txtTotalCount);
				CountTextFormatter.appendAndSet(new StringBuilder(), photoAlbum.itemCount, "장", txtTotalCount);

				try {
					String path = "file://" + PhotoCache.findItem(photoAlbum.firstItemId).path;
					imageLoader.displayImage(path, (ImageView) view.findViewById(R.id.imgGalleryPhoto),
							displayOptions, null);
				} catch (Exception ex) {
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			// The album id is stored as the tag, and the click listener reads it back as an int.
			view.setTag(albumId);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening a row closes the panel and fills visibleIndices with the cache
					// positions of that album, or of every photo when the id is negative.
					galleryId = (int) v.getTag();
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);

					if (galleryId >= 0) {
						selectedGallery = PhotoCache.findAlbum(galleryId);

						// An id that no longer matches an album returns with the panel already
						// closed and the grid unchanged.
						if (selectedGallery == null) return;

						titleText.setText(selectedGallery.bucketName);
					} else {
						titleText.setText("모든 사진");
					}
					visibleIndices.clear();

					int total = PhotoCache.items.size();

					for (int i = 0; i < total; i++) {
						PhotoCache.PhotoItem item = PhotoCache.items.elementAt(i);

						if (galleryId < 0 || item.albumId == galleryId) {
							visibleIndices.add(i);
						}
					}

					showingDetail = false;
					sourceType = 0;
					// The grid scrolls to the top before the new list is built, then the list is
					// sorted with the current sortOrder.
					photoRecycler.scrollToPosition(0);

					sortAndBuildList(sortOrder);
				}
			});

			// The cover image gets its own click listener with the same steps, reading the album
			// id from its tag.
			View icon1 = MiscUtils.tagAndFindView(albumId,
					view.findViewById(R.id.imgGalleryPhoto), view,
					R.id.imgGalleryPhoto);

			icon1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					galleryId = (int) v.getTag();
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);

					if (galleryId >= 0) {
						selectedGallery = PhotoCache.findAlbum(galleryId);

						if (selectedGallery == null) return;

						titleText.setText(selectedGallery.bucketName);
					} else {
						titleText.setText("모든 사진");
					}

					visibleIndices.clear();

					int total = PhotoCache.items.size();

					for (int i = 0; i < total; i++) {
						PhotoCache.PhotoItem item = PhotoCache.items.elementAt(i);

						if (galleryId < 0 || item.albumId == galleryId) {
							visibleIndices.add(i);
						}
					}

					showingDetail = false;
					sourceType = 0;

					photoRecycler.scrollToPosition(0);

					sortAndBuildList(sortOrder);
				}
			});

			// The all-photos row opens on the first build or when no album is chosen; otherwise
			// the row whose id equals galleryId opens again.
			if ((firstLoad || galleryId < 0) && i == 0) {
				view.callOnClick();
				firstLoad = false;
			} else if (albumId == galleryId) {
				view.callOnClick();
			}

			// The last row hides its splitter line.
			if (i == size) {
				view.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}

			listLayout.addView(view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * The sortOrder parameter hides the field of the same name. Local photos are sorted and
	 * grouped under date headers; online entries become a flat list without headers.
	 */
	public final void sortAndBuildList(final int sortOrder) {
		displayItems.clear();

		if (sourceType == 0) {
			// Orders 0 and 1 sort by dateTaken, newest or oldest first; 2 and 3 sort by the date
			// field, compared with its compareTo.
			if (sortOrder == 0)
				Collections.sort(visibleIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer int1, Integer int2) {
						return PhotoCache.items.elementAt(int2).dateTaken.compareTo(PhotoCache.items.elementAt(int1).dateTaken);
					}
				});
			else if (sortOrder == 1)
				Collections.sort(visibleIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer int1, Integer int2) {
						return PhotoCache.items.elementAt(int1).dateTaken.compareTo(PhotoCache.items.elementAt(int2).dateTaken);
					}
				});
			else if (sortOrder == 2)
				Collections.sort(visibleIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer int1, Integer int2) {
						return PhotoCache.items.elementAt(int2).date.compareTo(PhotoCache.items.elementAt(int1).date);
					}
				});
			else
				Collections.sort(visibleIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer int1, Integer int2) {
						return PhotoCache.items.elementAt(int1).date.compareTo(PhotoCache.items.elementAt(int2).date);
					}
				});

			items.ListItem<Integer> parent = null;

			String prev = "-1";
			int year = 0;
			String date;
			String text = "";

			int headerPos = -1;

			// photos are grouped under one header per date
			for (int i = 0; i < visibleIndices.size(); i++) {
				// Photos whose checked flag is false get no row at all.
				Boolean availability = PhotoCache.items.elementAt(visibleIndices.get(i)).checked;
				if (availability != null && !availability) {
					continue;
				}

				date = PhotoCache.items.elementAt(visibleIndices.get(i)).date;
				// A new header starts whenever a photo's date differs from the previous photo's
				// date, so a group covers a run of same-date photos in sorted order.
				if (!prev.equals(date)) {
					prev = date;

					text ="촬영일 없음";
					// An empty date or 1970.1.1 keeps the no-date label.
					if (!date.equals("") && !date.equals("1970.1.1")) {
						String[] ymd = date.split("\\.");

						// Dates are split on dots first and on dashes when that gives fewer than
						// three parts.
						if (ymd.length < 3) {
							ymd = date.split("-");
						}

						if (ymd.length >= 3) {
							int y = Integer.valueOf(ymd[0]);
							int m = Integer.valueOf(ymd[1]);
							int d = Integer.valueOf(ymd[2]);
							text = WeekdaysAndRows.appendWeekday(y, m, d, new StringBuilder(), "요일");

							// The year is left out when it equals the year of the previous dated
							// header; year starts at 0, so the first header shows it.
							if (year == y)
								text = String.format("%d월 %d일 %s", m, d, text);
							else
								text = String.format("%d년 %d월 %d일 %s", y, m, d, text);

							year = y;

						}
					}

					// Today's and yesterday's dates replace the formatted label.
					if (date.equals(PageRenderer.getCurrentDate())) {
						text ="오늘";
					} else if (date.equals(PageRenderer.getYesterdayDate())) {
						text ="어제";
					}

					// The previous header's expanded state is computed before a new header starts,
					// when all of its children are in place.
					if(headerPos != -1) {
						updateGroupState(headerPos);
					}

					parent = new items.ListItem<>(0, 1, text);

					displayItems.add(parent);
					headerPos = displayItems.size() - 1;
				}

				// A photo row carries its source index and its header's position; the cache item's
				// orientation field gets the row position, which the strip's close listener uses.
				displayItems.add(new items.ListItem<Integer>(visibleIndices.get(i), 2, text, headerPos));
				PhotoCache.items.elementAt(visibleIndices.get(i)).orientation = displayItems.size()-1;

				// The call is given the list and the header's children, from which
				// updateGroupState later reads display positions of photo rows.
				if (text != null) {
					BundleUtils.addLastIndex(displayItems, 1, parent.children);
				}
			}
		} else {
			// Online rows are built in visibleIndices order with an empty label.
			for (int i = 0; i < visibleIndices.size(); i++) {
				displayItems.add(new items.ListItem<Integer>(visibleIndices.get(i), 2, ""));
			}
		}

		refreshPhotoList();
	}

	/**
	 * Returns the display position of the photo row whose value equals visibleIndices at the given
	 * index, or 0 if there is none; callers read groupIndex from that row.
	 */
	public final int findHeaderIndex(int remainingIndex) {
		int foundIndex = 0;
		for(int i=0; i < displayItems.size(); i++) {
			if(displayItems.get(i).type == 2 &&  visibleIndices.get(remainingIndex) == displayItems.get(i).value) {
				foundIndex = i;
				break;
			}
		}

		return foundIndex;
	}

	// Selects the photos one by one, asking about low resolution photos until "apply to all" is chosen
	public void selectNextPhoto(int startIndex) {
		// Select-all calls this with 0, and it then calls itself, or its dialog listener calls it,
		// with the next index. Only the call with 0 shows the loading overlay.
		if (startIndex == 0 && findViewById(R.id.layoutLoading) != null) {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}

		currentIndex = startIndex;

		PhotoCheckDialog pcDlg = new PhotoCheckDialog(PhotoSelectMainActivity.this);
		// Past the last photo the strip and grid are refreshed and the overlay is hidden, which
		// ends the pass.
		if (currentIndex >= totalCount) {
			updateSelectionInfo();
			refreshPhotoList();

			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			loadingHandler.removeMessages(0);
			return;
		}

		// Once apply-to-all is on, one loop handles every photo in the album or source and ends
		// the pass.
		if (bulkSelecting) {
			// skip is taken from the last dialog's answer, so low-resolution photos are taken only
			// if that dialog was confirmed.
			final boolean skip = skipDialogs;

			int totalCount_;

			if (sourceType != 0) {
				totalCount_ = BookmarkStore.sessions.elementAt(sourceType).count;
			} else {
				if (galleryId < 0) {
					totalCount_ = PhotoCache.items.size();
				} else {
					totalCount_ = PhotoCache.countItemsInAlbum(galleryId);
				}
			}

			for (int i = 0; i < totalCount_; i++) {
				int width, height;
				String type;
				long fileSize;

				PhotoCache.PhotoItem photo;
				EntryList.ListEntry snsPhoto;

				BookmarkStore.Bookmark bm = new BookmarkStore.Bookmark();

				if (sourceType == 0) {
					photo = PhotoCache.items.elementAt(visibleIndices.get(i));
					width = photo.width;
					height = photo.height;
					bm.page = 0;
					bm.bookId = photo.id;
					type = photo.extension;
					fileSize = photo.size;
					snsPhoto = null;
				} else {
					snsPhoto = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
					width = snsPhoto.width;
					height = snsPhoto.height;
					bm.page = sourceType;
					bm.bookId = snsPhoto.entryId;
					type = snsPhoto.imageUrl;
					photo = null;
					fileSize = 31457280L;
				}

				if (!BookmarkStore.contains(BookmarkStore.bookmarks, bm)) {
					int sWidth, sHeight;
					if (width > height) {
						sWidth = height;
						sHeight = width;
					} else {
						sWidth = width;
						sHeight = height;
					}

					// A photo is taken when its type, size and byte limits pass and its resolution
					// is enough or skip is set; e.g. 400 by 600 against PRINT_SIZE 0 (525 by 600)
					// fails on 400 unless skip is true.
					if ((type.toLowerCase().equals("jpg") ||
							type.toLowerCase().equals("jpeg") ||
							type.toLowerCase().equals("png") ||
							type.toLowerCase().equals("heic") ||
							type.toLowerCase().equals("heif")) &&
							sWidth <= 13000 && sHeight <= 13000 && fileSize <= 31457280L &&
							(skip || sWidth >= minWidth && sHeight >= minHeight)) {
						BookmarkStore.bookmarks.add(bm);

						if (sourceType == 0) {
							photo.selected = true;
						} else {
							Objects.requireNonNull(snsPhoto);
						}
					}
				}

				// Each photo's header is recomputed as the loop goes.
				updateGroupState(displayItems.get(findHeaderIndex(i)).groupIndex);
			}

			refreshPhotoList();

			refreshPhotoList();
			bulkSelecting = false;

			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			loadingHandler.removeMessages(0);
			return;
		}

		final PhotoCache.PhotoItem photo;
		final EntryList.ListEntry snsPhoto;
		int width, height;
		String type;
		String path;
		long fileSize;
		final BookmarkStore.Bookmark bm = new BookmarkStore.Bookmark();

		// Outside bulk mode only the photo at currentIndex is handled per call.
		if (sourceType == 0) {
			photo = PhotoCache.items.elementAt(visibleIndices.get(currentIndex));
			if (photo.width == 0 || photo.height == 0) {
				photo.loadDimensions();
				photo.title = PageRenderer.readExifDate(photo.path);
			}
			bm.bookId = photo.id;
			bm.page = 0;
			width = photo.width;
			height = photo.height;
			type = photo.extension;
			path = photo.path;
			fileSize = photo.size;
			snsPhoto = null;
		} else {
			snsPhoto = BookmarkStore.sessions.elementAt(sourceType).entries.get(currentIndex);
			bm.bookId = snsPhoto.entryId;
			bm.page = sourceType;
			width = snsPhoto.width;
			height = snsPhoto.height;
			type = snsPhoto.imageUrl;
			// For online photos the path is the source's share directory plus the stored label.
			path = StoragePaths.snsSharePaths[bm.page] + snsPhoto.label;
			photo = null;
			fileSize = 31457280L;
		}

		pcDlg.local = bm.page == 0 ? false : true;

		if (!BookmarkStore.contains(BookmarkStore.bookmarks, bm)) {
			int sWidth, sHeight;
			if (width > height) {
				sWidth = height;
				sHeight = width;
			} else {
				sWidth = width;
				sHeight = height;
			}

			if ((type.toLowerCase().equals("jpg") ||
					type.toLowerCase().equals("jpeg") ||
					type.toLowerCase().equals("png") ||
					type.toLowerCase().equals("heic") ||
					type.toLowerCase().equals("heif")) &&
					sWidth <= 13000 && sHeight <= 13000 && fileSize <= 31457280L) {
				// A photo that passes every check is added unflagged, and the pass moves to the
				// next photo at once.
				if (sWidth >= minWidth && sHeight >= minHeight) {
					if (bm.page == 0) {
						photo.selected = true;
					} else {
						Objects.requireNonNull(snsPhoto);
					}
					bm.flagged = false;
					BookmarkStore.bookmarks.add(bm);

					currentIndex ++;

					if (currentIndex >= totalCount) {
						updateSelectionInfo();
						refreshPhotoList();

						if (findViewById(R.id.layoutLoading) != null)
							findViewById(R.id.layoutLoading).setVisibility(View.GONE);

						loadingHandler.removeMessages(0);
						return;
					}
					updateGroupState(displayItems.get(findHeaderIndex(currentIndex - 1)).groupIndex);
					selectNextPhoto(currentIndex);
				} else {
					// A low-resolution photo fills the dialog; the pass waits for the user's
					// answer before going on.
					if (bm.page == 0) {
						PhotoCache.items.elementAt(visibleIndices.get(currentIndex)).selected = true;
					} else {
						Objects.requireNonNull(BookmarkStore.sessions.elementAt(sourceType).entries.get(currentIndex));
					}
					pcDlg.recommendWidth = minWidth;
					pcDlg.recommendHeight = minHeight;
					pcDlg.photoWidth = sWidth;
					pcDlg.photoHeight = sHeight;
					pcDlg.photoPaths.add(path);
					pcDlg.photoTypes.add("LOW");
				}
			} else {
				// Photos of an unsupported type, with a side above 13000 or above the byte limit
				// are skipped without a dialog, since the select-all dialog already listed them.
				currentIndex ++;

				if (currentIndex >= totalCount) {
					updateSelectionInfo();
					refreshPhotoList();

					if (findViewById(R.id.layoutLoading) != null)
						findViewById(R.id.layoutLoading).setVisibility(View.GONE);

					loadingHandler.removeMessages(0);
					return;
				}
				updateGroupState(displayItems.get(findHeaderIndex(currentIndex - 1)).groupIndex);
				selectNextPhoto(currentIndex);
			}
		} else {
			// Photos already bookmarked are skipped.
			currentIndex ++;

			if (currentIndex >= totalCount) {
				updateSelectionInfo();
				refreshPhotoList();

				if (findViewById(R.id.layoutLoading) != null)
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);

				loadingHandler.removeMessages(0);
				return;
			}
			updateGroupState(displayItems.get(findHeaderIndex(currentIndex - 1)).groupIndex);
			selectNextPhoto(currentIndex);
		}

		// Only the low-resolution branch fills photoPaths, so the dialog shows only for that case;
		// the other branches have already moved on.
		if (pcDlg.photoPaths.size() > 0) {
			pcDlg.show();
			pcDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PhotoCheckDialog pcDlg = (PhotoCheckDialog) dialog;

					if (pcDlg.confirmed) {
						if (bm.page == 0) {
							photo.selected = true;
						} else {
							Objects.requireNonNull(snsPhoto);
						}

						bm.flagged = true;
						BookmarkStore.bookmarks.add(bm);
						// A confirmed warning adds the photo as flagged and lets a later bulk pass
						// also take low-resolution photos.
						skipDialogs = true;
					} else {
						skipDialogs = false;
					}

					// The checkbox decides whether the next call takes the remaining photos in one
					// bulk pass.
					if (pcDlg.checked) bulkSelecting = true;
					else bulkSelecting = false;

					currentIndex++;

					if (currentIndex < totalCount) {
						updateGroupState(displayItems.get(findHeaderIndex(currentIndex - 1)).groupIndex);
						selectNextPhoto(currentIndex);
						return;
					}
					updateSelectionInfo();
					refreshPhotoList();

					if (findViewById(R.id.layoutLoading) != null)
						findViewById(R.id.layoutLoading).setVisibility(View.GONE);

					loadingHandler.removeMessages(0);
				}
			});
		}
	}

	// 선택된 사진 정보 지우기
	public void clearSavedSelection() {
		// Deletes the saved selection for type 0 from both tables, the same type that onTrimMemory
		// saves and onCreate reads back, then closes the helper.
		PhotoSelectedDbAdapter.PhotoSelectedDbHelper mDbHelper =
				new PhotoSelectedDbAdapter.PhotoSelectedDbHelper(this);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		db.delete(
				"PHOTOSELECT_INFO",
				"type=" + 0,
				null
		);

		db.delete(
				"PHOTOSELECT_ID_INFO",
				"product_type=" + 0,
				null
		);

		mDbHelper.close();
	}

}
