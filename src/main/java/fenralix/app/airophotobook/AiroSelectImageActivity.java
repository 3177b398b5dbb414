/*
 * Lets the user pick photobook photos from the device gallery or from four remote sources, and
 * records each pick in the shared static bookmarks list as a Bookmark whose page is the source
 * type. onCreate polls loadWaitHandler and then layoutWaitHandler before it builds the album list
 * and shows all device photos. sortPhotos turns visibleIndices into the flat items list of date
 * headers and photo cells, which refreshAdapter binds. Taps add or remove bookmarks after size and
 * type checks, and header taps select a whole group through AutoSelectTask. Next needs at least 23
 * bookmarks, downloads missing remote files with KakaoImportTask, then opens
 * AiroMakePhotobookActivity.
 */
package fenralix.app.airophotobook;

import static app.model.BookmarkStore.bookmarks;
import static app.model.BookmarkStore.sessions;
import static fenralix.app.photoprint.PhotoCache.albums;

import items.ListItem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

import app.printsquare.GraphApiClient;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import gh.ScrollSyncCallback;
import gh.SelectionSource;

import adapter.FaceCheckConfig;

import decoration.DividerDecoration;

import drag.ItemDragListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerAiroActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.utils.CircleProgressbar;
import fenralix.app.utils.HorizontalListView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoCheckDialog;
import app.upload.NewPhotoCheckDialog;
import app.upload.SortTypeDialog;

import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;
import broadcast.LocalBroadcastHelper;
import http.RequestParam;

public class AiroSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {

	/**
	 * Source types double as indexes into sessions and StoragePaths.sourceDirs and are stored as
	 * Bookmark.page. Type 0 is the device gallery, whose photos come from PhotoCache.items rather
	 * than from sessions; the other four select a remote source's entries.
	 */
	public static final int GALLERY_SOURCE = 0;
	public int kakaoSource = 1;
	public int googleSource = 2;
	public int facebookSource = 3;
	public int instagramSource = 4;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * galleryRequestCode is also the code for the zoom viewer opened on a long press, and its
	 * result only refreshes the grid.
	 */
	public int galleryRequestCode = 10;
	public int kakaoRequestCode = 21;
	public int googleRequestCode = 22;
	public int facebookRequestCode = 23;
	public int instagramRequestCode = 24;

	// View 
	public TextView titleText;
	public RelativeLayout imageLayout;
	public CircleProgressbar progressBar;
	public RelativeLayout subPhoneLayout;
	public RecyclerView photoRecycler;
	/**
	 * Built once by refreshAdapter over items and reused afterwards. View type 1 is a date header
	 * and view type 2 is a photo cell.
	 */
	public BaseHeaderAdapter<ListItem<Integer>> photoAdapter;
	/** Adapter of the strip of selected photos; made on the first refresh. */
	public FaceCheckConfig selAdapter;
	public LinearLayout loadingLayout, listLayout;
	public LinearLayout snsLayout;

	/**
	 * Filled by sortPhotos. For gallery photos each header is followed directly by its photos;
	 * remote sources get photo items only. A photo item's value is an index into PhotoCache.items
	 * or into the current session's entries, and a header's children hold positions in this same
	 * list.
	 */
	public List<ListItem<Integer>> items = new ArrayList<ListItem<Integer>>();

	/**
	 * Selects the gallery order in sortPhotos: 0 is dateTaken newest first, 1 is dateTaken oldest
	 * first, 2 is date newest first, and any other value is date oldest first. Remote sources
	 * ignore it.
	 */
	public int sortType = 0;
	public int galleryId;
	public PhotoCache.PhotoAlbum selectedGallery;
	public int product;

	/**
	 * Indexes of the photos shown for the current source and album, in display order once
	 * sortPhotos has sorted them. The zoom viewer also receives this list as ImageList.
	 */
	public ArrayList<Integer> visibleIndices = new ArrayList<Integer>();

	public int sourceType;

	/**
	 * Recommended minimum size. It is compared after each photo's sides are swapped so that width
	 * holds the short side, which means both sides of an accepted photo are at least 800 whichever
	 * way it is oriented.
	 */
	public int minWidth = 800;
	public int minHeight = 800;

	/**
	 * Set when the user ticks the check box of the low-resolution dialog during a group selection.
	 * While it is set, AutoSelectTask adds the remaining low-resolution photos flagged, without
	 * asking again.
	 */
	public boolean batchMode = false;
	/**
	 * While true, showGalleryList clicks the all-photos row. The click handler then sets galleryId
	 * to -1, and later rebuilds click only the current album's row.
	 */
	public boolean firstLoad = true;
	/**
	 * True while the album list and source buttons are shown in place of the photo grid. Tapping
	 * the title or the phone button flips it.
	 */
	public boolean galleryListOpen = false;
	/**
	 * Set when a drag ends so that the long click which follows the drag is swallowed instead of
	 * opening the zoom viewer.
	 */
	public boolean suppressClick = false;

	/**
	 * Shared state for AutoSelectTask. pendingCount is how many of selectedGroup's children are
	 * not yet handled, so the next child sits at offset children.size() minus pendingCount.
	 */
	public ListItem<Integer> selectedGroup;
	public int pendingCount = 0;
	/**
	 * Lets onResume skip its reload on the resume that follows onCreate.
	 */
	public boolean firstResume = true;

	// 인스타그램
	public int maxImages = 96;
	/**
	 * Keeps a second InstagramLoadTask from starting while one runs. onPreExecute sets it, and it
	 * is cleared only after a successful load.
	 */
	public Boolean loadingMore = false;
	/**
	 * Read from SharedPreferences just before each Instagram load is started by the scroll
	 * listener.
	 */
	public String sessionToken = "";

	/**
	 * Parallel lists that hold one value per loaded Instagram image at the same index, and
	 * onPostExecute turns index i into entry i. They live across loads, so a later load with a
	 * larger maxImages appends to them.
	 */
	public ArrayList<String> loadedMediaIds = new ArrayList<String>();
	public ArrayList<String> loadedUrls = new ArrayList<String>();
	public ArrayList<String> thumbnailUrls = new ArrayList<String>();
	public ArrayList<String> photoDates = new ArrayList<String>();
	public ArrayList<Integer> photoHeights = new ArrayList<Integer>();
	public ArrayList<Integer> photoWidths = new ArrayList<Integer>();
	/**
	 * Copy of the Instagram session's entries reference taken in onCreate. A confirmed back press
	 * puts it back into the session together with its size.
	 */
	public Vector<EntryList.ListEntry> savedInstagramPhotos;

	public AiroSelectImageActivity() {
		savedInstagramPhotos= new Vector<EntryList.ListEntry>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airo_select_image);

		// Registered before loading starts so that progress broadcasts can move the circle
		// progress bar; onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("gallery_broadcast_sending");
		LocalBroadcastHelper.getInstance(this).register(progressReceiver, intentFilter);

		Intent intent = getIntent();
		// Product 3 is used when the caller passes none. The value is only handed on to
		// AiroMakePhotobookActivity.
		product = intent.getIntExtra("Product", 3);

		// Forces the minimum to 800 by 800 on every creation, whatever the field initialisers
		// held.
		minWidth = 800;
		minHeight = 800;

		titleText = findViewById(R.id.txtDetailTitle);

		listLayout =  findViewById(R.id.layoutList);
		loadingLayout =  findViewById(R.id.layoutLoading);

		ImageView loadingImage = findViewById(R.id.imgLoading);
		ImageViewTarget imageViewTarget = new ImageViewTarget(loadingImage);
		ImageRequestManager.with(this)
				.load(R.raw.loading_icon)
				.into(imageViewTarget);

		RelativeLayout loadLayout = findViewById(R.id.layoutNewLoading);
		snsLayout = findViewById(R.id.layoutSNSBottom);

		ScrollView scrollView = findViewById(R.id.GalleryList);
		subPhoneLayout = findViewById(R.id.layoutSubPhone);

		GridView imageGrid = findViewById(R.id.ImageGrid);

		photoRecycler = findViewById(R.id.recyclerView);
		imageLayout = findViewById(R.id.layoutImage);
		imageLayout.setVisibility(View.GONE);

		progressBar = findViewById(R.id.circleProgressbar);

		findViewById(R.id.layoutPreview).setVisibility(View.GONE);
		findViewById(R.id.btnUpDownPreview).setVisibility(View.GONE);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.txtSortType).setOnClickListener(this);
		findViewById(R.id.btnSNSPhone).setOnClickListener(this);
		findViewById(R.id.btnSNSKakao).setOnClickListener(this);
		findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
		findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
		findViewById(R.id.btnSNSInstagram).setOnClickListener(this);
		findViewById(R.id.layoutDetailTitle).setOnClickListener(this);

		// The title reads "all photos" only when PhotoCache already knows some item ids.
		if(PhotoCache.itemIds.size() > 0) {
			titleText.setText("모든 사진");
		}
		// Creates the adapter while items is still empty, so the grid has its adapter and
		// listeners before any data exists.
		refreshAdapter();

		snsLayout.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);

		imageLayout.setVisibility(View.VISIBLE);

		// Shows the loading layout and starts the load chain: loadWaitHandler checks every 50 ms
		// and then hands over to layoutWaitHandler, which finally calls onPhotosLoaded.
		loadingLayout.setVisibility(View.VISIBLE);
		loadWaitHandler.sendEmptyMessageDelayed(0, 50);

		// Any exception here, for example from a session list with fewer than five elements,
		// leaves the empty Vector made by the constructor.
		try {
			savedInstagramPhotos = sessions.elementAt(instagramSource).entries;
		} catch(Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate so that the receiver does not outlive the
		// activity.
		LocalBroadcastHelper.getInstance(this).unregister(progressReceiver);
	}

	/**
	 * Sets a header's checked flag from its children, where index is the header's position in
	 * items. Children are tested in order and the loop stops at the first one that has no bookmark
	 * with the same id and page. With three children where only the first two are bookmarked,
	 * selCount ends at 2 and the header is unchecked. A header with no children gets checked,
	 * because 0 equals 0.
	 */
	public final void updateGroupChecked(int index) {
		ListItem<Integer> item = items.get(index);

		int selCount = 0;
		for(int i=0; i<item.children.size(); i++) {
			int photoIndex = items.get(item.children.get(i)).value;
			long brocherId = 0;
			if(sourceType == GALLERY_SOURCE) {
				brocherId = PhotoCache.items.elementAt(photoIndex).id;
			} else {
				brocherId = sessions.elementAt(sourceType).entries.elementAt(photoIndex).entryId;
			}

			int bookmarkIndex = -1;
			for (int j = 0; j < bookmarks.size(); j++) {
				if (bookmarks.get(j).bookId.equals(brocherId) && bookmarks.get(j).page == sourceType) {
					bookmarkIndex = j;
					break;
				}
			}

			if(bookmarkIndex < 0) {
				break;
			} else {
				selCount++;
			}
		}

		if(selCount == item.children.size()) {
			item.checked = true;
		} else {
			item.checked = false;
		}
	}

	/**
	 * Creates the adapter, click, long-click and drag handling on the first call and only notifies
	 * it afterwards. On every call it also refreshes the selected-photo strip and the hint text,
	 * and it adds another scroll listener.
	 */
	public final void refreshAdapter() {
		if(photoAdapter == null) {
			photoAdapter = new BaseHeaderAdapter<ListItem<Integer>>(items) {
				@Override
				public void convert(BaseViewHolder holder, ListItem<Integer> item) {
					switch (holder.getItemViewType()) {
						case 1:
							holder.setImageResource(R.id.imgAll,
									item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
							holder.setText(R.id.txt_header, item.title);
							break;
						case 2:
							int index = item.value;
							PhotoCache.PhotoItem photoItem;	// 로컬 사진
							EntryList.ListEntry listEntry;			// 온라인사진(카카오, 페북, 인스타, 구글)
							
							String path = "";
							long brocherId = 0;
							
							// Gallery photos load from a file URL built from the cached path.
							// Remote entries load from tag, which InstagramLoadTask fills with the
							// media URL.
							if(sourceType == GALLERY_SOURCE) {	// 로컬 사진
								photoItem = PhotoCache.items.elementAt(index);
								path = "file://" + photoItem.path;
								brocherId = photoItem.id;
							} else {	// 온라인사진
								listEntry = sessions.elementAt(sourceType).entries.elementAt(index);
								path = listEntry.tag;
								brocherId = listEntry.entryId;
							}

							int bookmarkIndex = -1;
							for (int j = 0; j < bookmarks.size(); j++) {
								if (bookmarks.get(j).bookId.equals(brocherId) && bookmarks.get(j).page == sourceType) {
									bookmarkIndex = j;
									break;
								}
							}

							// The badge shows the photo's place in bookmarks: the bookmark at list
							// index 2 shows "3". Removing an earlier bookmark moves every later
							// badge down by one on the next refresh.
							if (bookmarkIndex >= 0) {
								holder.setVisible(R.id.tv_pos, true);
								int bookmarkPosition = -1;
								for (int j = 0; j < bookmarks.size(); j++) {
									if (bookmarks.get(j).bookId.equals(brocherId) && bookmarks.get(j).page == sourceType) {
										bookmarkPosition = j;
										break;
									}
								}
								holder.setText(R.id.tv_pos, bookmarkPosition + 1 + "");
								holder.setVisible(R.id.iv_fill, true);
							} else {
								holder.setVisible(R.id.tv_pos, false);
								holder.setVisible(R.id.iv_fill, false);
							}

							imageLoader.displayImage(path,
									(ImageView) holder.getView(R.id.iv_animal), AiroSelectImageActivity.this.displayOptions, null);
							break;
					}
				}

				@Override
				public void setup() {
					addItemType(1, R.layout.item_pinned_header_new);
					addItemType(2, R.layout.item_ai_data);
				}
			};
			// Three-column vertical grid. Headers and photos share one flat adapter list.
			photoRecycler.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));

			photoRecycler.addOnItemTouchListener(new OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemClick(adapter, view, position);
					switch (photoAdapter.getItemViewType(position)) {
						case 1:
							toggleGroup(AiroSelectImageActivity.this, position);
							break;
						case 2:
							ListItem<Integer> cartItem = photoAdapter.getData().get(position);
							int index = cartItem.value;

							// A temporary bookmark that holds just the source and id, used both to
							// look the photo up and, if added, as the stored entry.
							Bookmark bookmark = new Bookmark();
							bookmark.page = sourceType;

							EntryList.ListEntry listEntry = null;
							PhotoCache.PhotoItem photoItem = null;
							if(sourceType == GALLERY_SOURCE) {
								photoItem = PhotoCache.items.elementAt(index);
								bookmark.bookId = photoItem.id;
							} else {
								listEntry = sessions.elementAt(sourceType).entries.elementAt(index);
								bookmark.bookId = listEntry.entryId;
							}

							boolean bFound = BookmarkStore.contains(bookmarks, bookmark);
							if (bFound) {	// 이미 북마크 목록에 존재하는경우
								if(bookmark.page == GALLERY_SOURCE) {
									photoItem.selected = false;
								} else {
									// Remote entries keep no selected flag here; this line only
									// throws when the entry is null.
									Objects.requireNonNull(listEntry);
								}

								BookmarkStore.remove(bookmarks, bookmark);

							} else {		// 북마크 목록에 없는 것일경우
								// Once exactly 100 bookmarks exist, an unselected photo cannot be
								// added and only a message is shown.
								if(bookmarks.size() == 100) {
									showMessage("100장의 사진을 선택해 주십시오.");
									return;
								}

								int width = 0, height = 0, rotation = 0;
								String path = "", fileType = "";
								// Default size equal to the size limit. The size check rejects
								// only values above it, so remote photos, which always keep this
								// value, never fail it.
								long fileSize = 31457280;

								if(bookmark.page == GALLERY_SOURCE) {
									// Photos with unknown size get it loaded and a decoded bitmap
									// cached.
									if (photoItem.width == 0 || photoItem.height == 0) {
										photoItem.loadDimensions();

										android.graphics.Bitmap bitmap = PageRenderer.decodeBitmap(photoItem.path);
										photoItem.bitmap = bitmap;
									}
									width = photoItem.width;
									height = photoItem.height;
									rotation = AppUtils.getExifRotation(photoItem.path);

									if (90 == rotation || 270 == rotation) {
										if (photoItem.width > photoItem.height) {
											int temp = width;
											width = height;
											height = temp;
										}
									}

									fileType = photoItem.extension;
									path = photoItem.path;
									fileSize = photoItem.size;

								} else {
									width = listEntry.width;
									height = listEntry.height;

									// For remote entries, imageUrl carries the file extension used
									// as the type, and description carries the full image URL.
									fileType = listEntry.imageUrl;
									String localDir = StoragePaths.sourceDirs[bookmark.page];
									path = listEntry.description;
									fileSize = 31457280;

								}

								// Negative dimensions turn the type into "UNKNOWN", which falls
								// through to the dialog for unsupported types below.
								if(width < 0 || height < 0) {
									fileType = "UNKNOWN";
								}

								// 짧은 변을 width, 긴 변을 height로 맞춘다
								if(width > height){
									int temp = width;
									width = height;
									height = temp;
								}

								// The dialog receives the recommended and actual sizes, and
								// isRemote is false only for gallery photos.
								NewPhotoCheckDialog checkDialog = new NewPhotoCheckDialog(AiroSelectImageActivity.this);

								if(bookmark.page == 0) {
									checkDialog.isRemote = false;
								} else {
									checkDialog.isRemote = true;
								}

								checkDialog.recommendWidth = minWidth;
								checkDialog.recommendHeight = minHeight;
								checkDialog.photoWidth = width;
								checkDialog.photoHeight = height;

								PhotoCache.PhotoItem finalPhotoItem = photoItem;
								EntryList.ListEntry finalListEntry = listEntry;
								// Runs after any of the warning dialogs below is closed. Only a
								// confirmed dialog adds the bookmark, and it is added flagged to
								// mark a photo that was accepted despite the warning.
								checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										NewPhotoCheckDialog checkDialog1 = (NewPhotoCheckDialog) dialog;
										if (checkDialog1.confirmed) {
											if(bookmark.page == 0) {
												finalPhotoItem.selected = true;
											} else {
												Objects.requireNonNull(finalListEntry);
											}

											bookmark.flagged = true;
											bookmarks.add(bookmark);

											// groupPosition of the tapped photo item is the
											// position of its header, so only that header's check
											// mark is recomputed.
											updateGroupChecked(items.get(position).groupPosition);

											//화면 갱신
											refreshAdapter();
										}
									}
								});

								// Accepts jpg, jpeg, png, heic and heif in any letter case, and
								// tests in this order: a side above 13000 gives "HIGH", a size
								// above 31457280 gives "SIZE", a side below the minimum gives
								// "LOW", and any other type gives "PNG". For example, a 600 by 900
								// jpg stops at "LOW" because 600 is below 800. Every branch shows
								// the dialog and returns, so nothing is added here.
								if (fileType.toLowerCase().equals("jpg") || fileType.toLowerCase().equals("jpeg") || fileType.toLowerCase().equals("png") ||
										fileType.toLowerCase().equals("heic") || fileType.toLowerCase().equals("heif")) {
									if (width > 13000 || height > 13000) {
										checkDialog.photoPaths.add(path);
										checkDialog.photoTypes.add("HIGH");
										checkDialog.hideCheckLayout = true;
										checkDialog.show();
										return;
									}
									if (fileSize > 31457280) {
										checkDialog.photoPaths.add(path);
										checkDialog.photoTypes.add("SIZE");
										checkDialog.hideCheckLayout = true;
										checkDialog.show();
										return;
									}
									if (width < minWidth || height < minHeight) {
										checkDialog.photoPaths.add(path);
										checkDialog.photoTypes.add("LOW");
										checkDialog.hideCheckLayout = true;
										checkDialog.show();
										return;
									}
								} else {
									checkDialog.photoPaths.add(path);
									checkDialog.photoTypes.add("PNG");
									checkDialog.hideCheckLayout = true;
									checkDialog.show();
									return;
								}

								// A photo that passes every check is added at once, without the
								// flag.
								if(bookmark.page == 0) {
									photoItem.selected = true;
								} else {
									Objects.requireNonNull(listEntry);
								}

								bookmarks.add(bookmark);
							}

							// Runs for both removal and direct addition, so the header check mark
							// and the badges follow the change right away.
							updateGroupChecked(items.get(position).groupPosition);

							//화면 갱신
							refreshAdapter();

							break;
					}
				}

				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);
					if (photoAdapter.getItemViewType(position) == 2) {
						if(suppressClick) {
							suppressClick = false;
							return;
						}
						int index = photoAdapter.getData().get(position).value;

						if(sourceType == GALLERY_SOURCE) {
							PhotoCache.PhotoItem photoItem = PhotoCache.items.elementAt(index);
							long id = photoItem.id;

							// Loads the photo's size and bitmap before the viewer opens, the same
							// way a tap does.
							if (photoItem.width == 0 || photoItem.height == 0) {
								photoItem.loadDimensions();

								android.graphics.Bitmap bitmap = PageRenderer.decodeBitmap(photoItem.path);
								photoItem.bitmap = bitmap;
							}
						}

						Intent i = new Intent(AiroSelectImageActivity.this, ImageZoomViewerAiroActivity.class);

						i.putExtra("FromSNS", sourceType);
						i.putExtra("ImageList", visibleIndices);
						i.putExtra("IMG_COUNT", 100);
						i.putExtra("Sel", index);
						i.putExtra("MIN_WIDTH", minWidth);
						i.putExtra("MIN_HEIGHT", minHeight);
						startActivityForResult(i, galleryRequestCode);
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

				}
			});

			// When a drag over the grid ends, the group at the reported position is toggled.
			// suppressClick is set so that the long press ending the gesture does not also open
			// the viewer.
			ItemDragListener listener = new ItemDragListener() {
				@Override
				public void onDragStarted(View view, int id, int position) {

				}

				@Override
				public void onDragEnded(View view, int id, int position) {
					suppressClick = true;
					toggleGroup(AiroSelectImageActivity.this, position);
				}
			};
			// The divider decoration also carries the drag listener, so drag gestures are detected
			// through the decoration rather than the adapter.
			DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(1);
			dividerBuilder.drawableId = R.drawable.divider;
			dividerBuilder.drawLast = false;
			dividerBuilder.listener = listener;
			photoRecycler.addItemDecoration(dividerBuilder.build());
			photoRecycler.setAdapter(photoAdapter);
		} else {
			photoAdapter.notifyDataSetChanged();
		}



		final HorizontalListView listSelectedPhotos = findViewById(R.id.selPhotoListView);
		// The strip and the hint only update when the layout has txtSelInfo and the shared
		// bookmarks list exists.
		if(findViewById(R.id.txtSelInfo) != null && bookmarks != null) {
			TextView tvInfo = findViewById(R.id.txtSelInfo);
			// Selected count against the total number of device photos, in coloured HTML. The
			// three-way message below then sets the same view again, and its text is what remains.
			StringBuilder textInfo = new StringBuilder()
					.append("<font color='#ffc73c'>")
					.append(bookmarks.size())
					.append("</font>장 / <font color='#ffffff'>")
					.append(PhotoCache.items.size())
					.append("</font>장");

			tvInfo.setText(Html.fromHtml(textInfo.toString()));
			// The strip adapter is made once and afterwards only notified, like photoAdapter.
			if(selAdapter == null) {
				SelectionSource galleryAdapter = new SelectionSource(this);
				selAdapter = new FaceCheckConfig(this, galleryAdapter, displayOptions, imageLoader);
				listSelectedPhotos.setAdapter(selAdapter);
			}

			selAdapter.notifyDataSetChanged();

			// A fresh handler with ScrollSyncCallback on the strip receives a single message after
			// 300 ms on each refresh.
			Handler handler = new Handler(new ScrollSyncCallback(this, listSelectedPhotos));
			handler.sendEmptyMessageDelayed(0, 300);

			// No bookmarks asks for a cover photo. From 1 to 22 bookmarks it asks for the rest up
			// to 23, so 20 bookmarks ask for 3 more. At 23 or more it shows the count with the 100
			// maximum. The 23 matches the minimum that Next requires.
			if (bookmarks.size() == 0) {

				((TextView) findViewById(R.id.txtSelInfo)).setText(String.format("커버에 넣을 사진을 선택해주세요."));

			} else if (bookmarks.size() < 23) {
				int remainCount = 23 - bookmarks.size();

				((TextView) findViewById(R.id.txtSelInfo)).setText(String.format("아이로에게 %d장의 사진을 더 선택해주세요.", remainCount));

			} else {
				int remainCount = bookmarks.size();

				((TextView) findViewById(R.id.txtSelInfo)).setText(String.format("%d장의 사진을 선택하셨습니다.(최대 100장)", remainCount));
			}
		}

		photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
				// Runs when scrolling stops and the grid cannot scroll down any further. Only the
				// Instagram source with more than 23 entries loads more: maxImages becomes the
				// shown count plus 100, for example 96 becomes 196. Because loadingMore is set
				// synchronously when a task starts, the extra listeners added by later refreshes
				// do not start a second task.
				if (!recyclerView.canScrollVertically(1)) {
					if(sourceType == instagramSource) {
						if(visibleIndices.size() <= 23)
							return;
						SharedPreferences sp = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
						sessionToken = sp.getString("account_instagram_session", "");
						maxImages = visibleIndices.size() + 100;
						if(!loadingMore) {
							new InstagramLoadTask().execute();
						}
					}
				}
			}
		});
	}

	// 그룹 헤더 선택: 이미 전체 선택된 경우 해제하고, 아니면 그룹 사진을 차례로 선택한다.
	public static void toggleGroup(AiroSelectImageActivity airoSelectImageActivity, int position) {

		// position must be a header's position in the adapter data.
		ListItem<Integer> item = airoSelectImageActivity.photoAdapter.getData().get(position);
		if (item.children.size() == 0) {
			return;
		}
		// A fully selected group is cleared. The loop reads positions position+1 to
		// position+children.size(), which relies on sortPhotos placing a header's photos right
		// after it; a header at 10 with three children clears positions 11, 12 and 13. Children
		// without a bookmark are left alone.
		if (item.checked) {
			item.checked = false;
			EntryList.ListEntry listEntry = null;
			PhotoCache.PhotoItem photoItem = null;

			for(int i=1; i<=item.children.size(); i++) {
				int index = airoSelectImageActivity.photoAdapter.getData().get(position+i).value;

				long brocherId = 0;
				if (airoSelectImageActivity.sourceType == GALLERY_SOURCE) {
					photoItem = PhotoCache.items.elementAt(index);
					brocherId = photoItem.id;
				} else {
					listEntry = sessions.elementAt(airoSelectImageActivity.sourceType).entries.elementAt(index);
					brocherId = listEntry.entryId;
				}

				int bookmarkIndex = -1;
				for (int j = 0; j < bookmarks.size(); j++) {
					if (bookmarks.get(j).bookId.equals(brocherId) && bookmarks.get(j).page == airoSelectImageActivity.sourceType) {
						bookmarkIndex = j;
						break;
					}
				}

				if(bookmarkIndex >= 0) {
					Bookmark bookmark = bookmarks.get(bookmarkIndex);

					if (bookmark.page == GALLERY_SOURCE) {
						photoItem.selected = false;
					} else {
						Objects.requireNonNull(listEntry);
					}

					BookmarkStore.remove(bookmarks, bookmark);
				}
			}

			airoSelectImageActivity.refreshAdapter();
		} else {
			// Any group that is not fully selected is filled in by AutoSelectTask, which works
			// through the children from the first one using selectedGroup and pendingCount.
			airoSelectImageActivity.selectedGroup = item;
			airoSelectImageActivity.pendingCount = item.children.size();
			airoSelectImageActivity.new AutoSelectTask().execute();
		}
	}

	/**
	 * One pass over the pending children of selectedGroup. A pass ends when every child is
	 * handled, when 100 bookmarks exist, or when a low-resolution photo needs the user's answer
	 * outside batch mode; in that case the dialog's dismissal starts the next pass.
	 */
	public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Remains hidden unless doInBackground stores a photo in cacheEntry, which marks a pass
		 * that paused for a decision.
		 */
		public PhotoCheckDialog resultDialog;
		@Override
		protected void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

			resultDialog = new PhotoCheckDialog(AiroSelectImageActivity.this);

			resultDialog.local = false;
			resultDialog.recommendWidth = minWidth;
			resultDialog.recommendHeight = minHeight;
			resultDialog.cacheEntry = null;

			// Whatever the answer, pendingCount moves past the paused photo and a new pass
			// continues with the next child. On confirmation the photo is added flagged, and the
			// dialog's check box turns batch mode on or off for the rest of the group.
			resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PhotoCheckDialog checkDialog = (PhotoCheckDialog) dialog;

					if(checkDialog.confirmed) {
						PhotoCache.PhotoItem photoItem = checkDialog.cacheEntry;
						photoItem.selected = true;

						Bookmark bookmark = new Bookmark();
						bookmark.page = sourceType;
						bookmark.bookId = photoItem.id;
						bookmark.flagged = true;

						bookmarks.add(bookmark);

						if(checkDialog.checked) {
							batchMode = true;
						} else {
							batchMode = false;
						}
					}
					pendingCount--;
					new AutoSelectTask().execute();
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Adds nothing once 100 bookmarks exist; onPostExecute then finishes the group.
			if(bookmarks.size() == 100)
				return null;

			while(pendingCount > 0) {
				// With five children, pendingCount 5 picks the child at offset 0 and pendingCount
				// 2 picks the child at offset 3. A child holds an adapter position, and that
				// item's value is the source index.
				int itemOffset = selectedGroup.children.size()-pendingCount;
				int itemIndex = selectedGroup.children.get(itemOffset);

				ListItem<Integer> cartItem = photoAdapter.getData().get(itemIndex);
				int index = cartItem.value;

				Bookmark bookmark = new Bookmark();
				bookmark.page = sourceType;

				EntryList.ListEntry listEntry = null;
				PhotoCache.PhotoItem photoItem = null;
				if(sourceType == GALLERY_SOURCE) {
					photoItem = PhotoCache.items.elementAt(index);
					bookmark.bookId = photoItem.id;
				} else {
					listEntry = sessions.elementAt(sourceType).entries.elementAt(index);
					bookmark.bookId = listEntry.entryId;
				}

				// Photos that are already bookmarked only decrement pendingCount.
				int bookmarkIndex = BookmarkStore.indexOf(bookmarks, bookmark);
				if (bookmarkIndex < 0)	// 북마크목록에 현재 사진이 존재하지 않는경우
				{
					int width = 0, height = 0, rotation = 0;
					String path = "", fileType = "";
					long fileSize = 31457280;

					if(bookmark.page == GALLERY_SOURCE) {
						if (photoItem.width == 0 || photoItem.height == 0) {
							photoItem.loadDimensions();

							android.graphics.Bitmap bitmap = PageRenderer.decodeBitmap(photoItem.path);
							photoItem.bitmap = bitmap;
						}
						width = photoItem.width;
						height = photoItem.height;
						rotation = AppUtils.getExifRotation(photoItem.path);

						if (90 == rotation || 270 == rotation) {
							if (photoItem.width > photoItem.height) {
								int temp = width;
								width = height;
								height = temp;
							}
						}

						fileType = photoItem.extension;
						path = photoItem.path;
						fileSize = photoItem.size;

					} else {
						width = listEntry.width;
						height = listEntry.height;

						fileType = listEntry.imageUrl;
						path = listEntry.description;
						fileSize = 31457280;
					}

					if(width < 0 || height < 0) {
						fileType = "UNKNOWN";
					}

					// Same short-side and long-side ordering as a single tap, so the minimum
					// checks give the same results.
					if(width > height){
						int temp = width;
						width = height;
						height = temp;
					}

					// In batch mode, photos of an accepted type are added unless a side is above
					// 13000 or the size is above 31457280. A photo under the minimum is added
					// flagged instead of asking. Unsupported types are skipped silently.
					if (batchMode) {
						if (fileType.toLowerCase().equals("jpg") || fileType.toLowerCase().equals("jpeg") || fileType.toLowerCase().equals("png") ||
								fileType.toLowerCase().equals("heic") || fileType.toLowerCase().equals("heif")) {

							if (width > 13000 || height > 13000) {
								pendingCount--;
								continue;
							}

							if (fileSize > 31457280) {
								pendingCount--;
								continue;
							}

							if(bookmark.page == 0) {
								photoItem.selected = true;
							} else {
								Objects.requireNonNull(listEntry);
							}

							if(width < minWidth || height < minHeight) {
								bookmark.flagged = true;
							}

							bookmarks.add(bookmark);

							pendingCount--;
							// Stops the pass as soon as the 100th bookmark is added.
							if(bookmarks.size() == 100)
							{
								return null;
							}

						} else {
							pendingCount--;
							continue;
						}
					} else {

						if (fileType.toLowerCase().equals("jpg") || fileType.toLowerCase().equals("jpeg") || fileType.toLowerCase().equals("png") ||
								fileType.toLowerCase().equals("heic") || fileType.toLowerCase().equals("heif")) {

							if (width > 13000 || height > 13000) {
								pendingCount--;
								continue;
							}

							if (fileSize > 31457280) {
								pendingCount--;
								continue;
							}

							// Outside batch mode, a low-resolution photo is handed to resultDialog
							// and the pass returns without decrementing pendingCount, so the same
							// photo is still the current child when the dialog's answer arrives.
							if(width < minWidth || height < minHeight) {
								resultDialog.cacheEntry = photoItem;
								resultDialog.photoWidth = width;
								resultDialog.photoHeight = height;

								resultDialog.photoPaths.add(path);
								resultDialog.photoTypes.add("LOW");
								return null;
							} else {
								if(bookmark.page == 0) {
									photoItem.selected = true;
								} else {
									Objects.requireNonNull(listEntry);
								}

								if(width < minWidth || height < minHeight) {
									bookmark.flagged = true;
								}

								bookmarks.add(bookmark);

								pendingCount--;
								if(bookmarks.size() == 100)
								{
									return null;
								}

								continue;
							}
						} else {
							pendingCount--;
							continue;
						}
					}

				} else // 북마크 목록에 존재하는 경우(무시하다.)
					pendingCount--;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            loadingHandler.removeMessages(0);

			if(resultDialog.cacheEntry != null) {
				resultDialog.show();
			}

			if(pendingCount == 0 || bookmarks.size() == 100) {
				batchMode = false;
				updateGroupChecked(items.get(selectedGroup.children.get(0)).groupPosition);
				//화면 갱신
				refreshAdapter();
			}
		}
	}

	/**
	 * Downloads the selected remote photos that are missing locally, then opens the photobook
	 * screen once all of them are saved.
	 */
	public class KakaoImportTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Number of files that were written. onPostExecute compares it with localPaths.size() to
		 * decide whether to go on.
		 */
		public int savedCount;
		/**
		 * Parallel lists filled by the Next button: remoteUrls[i] is downloaded into the file at
		 * localPaths[i].
		 */
		public ArrayList<String> localPaths = new ArrayList<String>();
		public ArrayList<String> remoteUrls = new ArrayList<String>();

		KakaoImportTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			savedCount = 0;
			if(findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(Void... param) {
			// Each response is read byte by byte into a growable buffer and then written to its
			// file in one go. An IOException is printed and that file is skipped without being
			// counted, so the total no longer matches.
			for(int i=0; i<localPaths.size(); i++) {
				String remoteUrl = remoteUrls.get(i);
				String localUrl = localPaths.get(i);

				try {
					URL url = new URL(remoteUrl);
					File file = new File(localUrl);

					long startTime = System.currentTimeMillis();
					URLConnection ucon = url.openConnection();
					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					ByteArrayBuffer baf = new ByteArrayBuffer(50);

					int current = 0;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}

					FileOutputStream fos = new FileOutputStream(file);
					fos.write(baf.toByteArray());
					fos.close();
					savedCount ++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			}
			loadingHandler.removeMessages(0);
			// A count mismatch means a photo's file is missing: the picker stays with the failure
			// message, and the photobook screen does not open without it.
			if(savedCount != localPaths.size()) {
				Log.e("TEST", "Kakao file importing error.");
				Toast.makeText(AiroSelectImageActivity.this, "SNS 파일다운 오유.", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// Only an OutOfMemoryError while the photobook screen starts is caught, and it
				// leaves a toast with the picker still open.
				Intent i = new Intent(AiroSelectImageActivity.this, AiroMakePhotobookActivity.class);
				i.putExtra("Product", product);
				startActivity(i);
				finish();
				overridePendingTransition(0, 0);
			} catch(OutOfMemoryError e) {
				Toast.makeText(AiroSelectImageActivity.this, "메모리가 부족하여 정상동작을 진행할수 없습니다." , Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK is handled. A gallery result refreshes the badges in case the zoom viewer
		// changed the selection. A login result switches to that source, shows all of its entries
		// in order and sorts them; an unknown code returns before sorting.
		if(resultCode == RESULT_OK) {
			if(requestCode == galleryRequestCode) {
				refreshAdapter();

			} else if (requestCode == kakaoRequestCode) {
				sourceType = kakaoSource;
				titleText.setText("카카오스토리");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.yello_triangle_down);
				snsLayout.setVisibility(View.GONE);
				visibleIndices.clear();

				for(int i=0; i<sessions.elementAt(sourceType).entries.size(); i++) {
					visibleIndices.add(i);
				}

			} else if(requestCode == googleRequestCode) {
				sourceType = googleSource;
				titleText.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.yello_triangle_down);
				snsLayout.setVisibility(View.GONE);
				visibleIndices.clear();

				for(int i=0; i<sessions.elementAt(sourceType).entries.size(); i++) {
					visibleIndices.add(i);
				}

			} else if(requestCode == facebookRequestCode) {
				sourceType = facebookSource;
				titleText.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.yello_triangle_down);
				snsLayout.setVisibility(View.GONE);
				visibleIndices.clear();

				for(int i=0; i<sessions.elementAt(sourceType).entries.size(); i++) {
					visibleIndices.add(i);
				}
			} else if(requestCode == instagramRequestCode) {
				sourceType = instagramSource;
				titleText.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.yello_triangle_down);
				snsLayout.setVisibility(View.GONE);
				visibleIndices.clear();

				for(int i=0; i<sessions.elementAt(sourceType).entries.size(); i++) {
					visibleIndices.add(i);
				}
			} else {
				return;
			}

			sortPhotos(0);
		}
	};

	@Override
	public void onBackPressed() {
		CartConfirmDialog dlg = new CartConfirmDialog(AiroSelectImageActivity.this, "\n사진선택을 취소하고 메인으로\n이동하시겠습니까?");
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				CartConfirmDialog dlg = (CartConfirmDialog) dialog;
				if (dlg.confirmed) {
					finish();
					overridePendingTransition(0, 0);
					bookmarks.clear();
					try {
						sessions.elementAt(instagramSource).entries = savedInstagramPhotos ;
						sessions.elementAt(instagramSource).count = savedInstagramPhotos.size();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		dlg.show();
	}

	@Override
	public void onClick(View v) {
		Intent i = null;
		// Defaults to the gallery code; each login branch replaces it before starting its
		// activity.
		int activityCode = galleryRequestCode;

		switch (v.getId()) {
			case R.id.btnBack:
				onBackPressed();
				break;
			case R.id.txtSortType:
				SortTypeDialog sortTypeDialog = new SortTypeDialog(AiroSelectImageActivity.this);

				sortTypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						SortTypeDialog dlg = (SortTypeDialog) dialog;

						if(dlg.sortType != -1) {
							sortType = dlg.sortType;
							sortPhotos(sortType);
						}
					}
				});

				sortTypeDialog.show();
				break;
			case R.id.btnNext:
				// Next requires at least 23 bookmarks.
				if(bookmarks.size() < 23) {
					OkMessageDialog messageDialog = new OkMessageDialog(this, "23장의 사진을 선택해 주십시오.");
					messageDialog.show();
				} else {
					ArrayList<String> urls = new ArrayList<String>();
					ArrayList<String> localPaths = new ArrayList<String>();

					// Gallery bookmarks need no download. A remote bookmark's id is used as the
					// entry's position in its session, which holds for Instagram because
					// InstagramLoadTask sets entryId to the position. An entry whose local file
					// already exists is skipped; any other is queued with its full URL and a path
					// built from the source folder and the entry's label.
					for(int index=0; index<bookmarks.size(); index++) {
						Bookmark bookmark = bookmarks.get(index);
						if(bookmarks.get(index).page == GALLERY_SOURCE)
							continue;

						EntryList.ListEntry listEntry = sessions.elementAt(bookmark.page).entries.elementAt((int) (long) bookmark.bookId);
						File file = new File(StoragePaths.sourceDirs[bookmark.page] + listEntry.label);
						if(files.FileUtils.exists(file))
							continue;

						urls.add(listEntry.description);
						localPaths.add(StoragePaths.sourceDirs[bookmark.page] + listEntry.label);
					}
					// When downloads are queued, KakaoImportTask opens the next screen after they
					// finish; otherwise it opens at once with the same product.
					if (urls.size() > 0) {
						KakaoImportTask task = new KakaoImportTask();
						task.remoteUrls = urls;
						task.localPaths = localPaths;
						task.execute();
					} else {
						i = new Intent(this, AiroMakePhotobookActivity.class);
						i.putExtra("Product", product);
						startActivity(i);
						finish();
						overridePendingTransition(0, 0);
					}
				}

				break;
			case R.id.btnSNSPhone:
			case R.id.layoutDetailTitle:
				// With the list open, the title tap closes it. For the gallery the album list is
				// rebuilt, and that rebuild clicks the current album's row, which shows the grid
				// again. For a remote source the matching source button is clicked again to
				// redisplay it. With the list closed, the album list and source buttons replace
				// the grid.
				if(galleryListOpen) {
					galleryListOpen = false;
					int buttonId;
					if(sourceType == GALLERY_SOURCE) {
						showGalleryList();
						return;
					} else if(sourceType == kakaoSource) {
						buttonId = R.id.btnSNSKakao;
					} else if(sourceType == googleSource) {
						buttonId = R.id.btnSNSGoogle;
					} else if(sourceType == facebookSource) {
						buttonId = R.id.btnSNSFacebook;
					} else if(sourceType == instagramSource) {
						buttonId = R.id.btnSNSInstagram;
					} else return;
					onClick(findViewById(buttonId));
				} else {
					titleText.setText("모든 사진");
					subPhoneLayout.setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.yello_triangle_up);
					imageLayout.setVisibility(View.GONE);
					snsLayout.setVisibility(View.VISIBLE);

					galleryListOpen = true;
				}
				break;

			case R.id.btnSNSKakao:
				galleryListOpen = false;

				// A source with a count of 0 opens its login screen for a result, and
				// onActivityResult then shows it. Otherwise its entries are shown at once in their
				// stored order.
				if(sessions.elementAt(kakaoSource).count == 0) {
					i = new Intent(this, NewKaKaoLoginActivity.class);
					activityCode = kakaoRequestCode;
					startActivityForResult(i, activityCode);
					overridePendingTransition(0, 0);
				} else {
					sourceType = kakaoSource;
					titleText.setText("카카오스토리");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.yello_triangle_down);
					snsLayout.setVisibility(View.GONE);
					visibleIndices.clear();

					for(int index=0; index<sessions.elementAt(sourceType).entries.size(); index++) {
						visibleIndices.add(index);
					}

					sortPhotos(0);
				}

				break;
			case R.id.btnSNSGoogle:
				galleryListOpen = false;

				if(sessions.elementAt(googleSource).count == 0) {
					i = new Intent(this, GoogleSignInActivity.class);
					activityCode = googleRequestCode;

					startActivityForResult(i, activityCode);
					overridePendingTransition(0, 0);
				} else {
					sourceType = googleSource;
					titleText.setText("구글드라이브");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.yello_triangle_down);
					snsLayout.setVisibility(View.GONE);
					visibleIndices.clear();

					for(int index=0; index<sessions.elementAt(sourceType).entries.size(); index++) {
						visibleIndices.add(index);
					}

					sortPhotos(0);
				}
				break;
			case R.id.btnSNSFacebook:
				galleryListOpen = false;
				if(sessions.elementAt(facebookSource).count == 0) {
					i = new Intent(this, FacebookLoginActivity.class);
					activityCode = facebookRequestCode;
					startActivityForResult(i, activityCode);
					overridePendingTransition(0, 0);
				} else {
					sourceType = facebookSource;
					titleText.setText("페이스북");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.yello_triangle_down);
					snsLayout.setVisibility(View.GONE);
					visibleIndices.clear();

					for(int index=0; index<sessions.elementAt(sourceType).entries.size(); index++) {
						visibleIndices.add(index);
					}

					sortPhotos(0);
				}
				break;
			case R.id.btnSNSInstagram:
				galleryListOpen = false;

				if(sessions.elementAt(instagramSource).count == 0) {
					i = new Intent(this, InstagramLoginActivity.class);
					activityCode = instagramRequestCode;
					startActivityForResult(i, activityCode);
					overridePendingTransition(0, 0);
				} else {
					sourceType = instagramSource;
					titleText.setText("인스타그램");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.yello_triangle_down);
					snsLayout.setVisibility(View.GONE);
					visibleIndices.clear();

					for(int index=0; index<sessions.elementAt(sourceType).entries.size(); index++) {
						visibleIndices.add(index);
					}

					sortPhotos(0);
				}
				break;
		}
	}

	public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Repeats every 50 ms until the photo area has a width. Then it loads the photos,
			// builds the album list, hides the loading layout and resets the view to all device
			// photos.
			if (imageLayout.getWidth() <= 0) {
				AiroSelectImageActivity.this.layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
			}
			else
			{
				loadNewPhotos();

				showGalleryList();
				loadingHandler.removeMessages(0);
				loadingLayout.setVisibility(View.GONE);
				onPhotosLoaded();
			}
			return true;
		}
	});

	public final Handler loadWaitHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Repeats every 50 ms until the two counters are equal, and only then starts the
			// layout wait.
			if (loadedCount != lastCount) {
				AiroSelectImageActivity.this.loadWaitHandler.sendEmptyMessageDelayed(0, 50);
			}
			else
			{
				layoutWaitHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	@Override
	public void onResume() {
		super.onResume();

		// The first resume follows onCreate, which already schedules the load; later resumes
		// reload and rebuild the album list only when loadNewPhotos reports a change.
		if(!firstResume) {
			if(loadNewPhotos()) {
				showGalleryList();
			}
		} else {
			firstResume = false;
		}
	}

	public class ProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Turns the broadcast count into a percentage of lastCount and applies it only when it
			// is higher than the shown value and even. With lastCount 250, a count of 123 gives
			// 49, which is skipped, and 125 gives 50, which is shown.
			int count = intent.getIntExtra("count", 0);
			int percentitle = count * 100 / lastCount;
			if(percentitle > progressBar.getPercent() && percentitle % 2 == 0)
				progressBar.setPercent(percentitle);
		}
	}

	/**
	 * Created with the activity object, so it already exists when onCreate registers it.
	 */
	public ProgressReceiver progressReceiver = new ProgressReceiver();

	/**
	 * After the first load: shows all device photos (the "all photos" entry), sorted as chosen.
	 */
	public final void onPhotosLoaded() {
		visibleIndices.clear();
		for (int index = 0; index < PhotoCache.items.size(); index++) {
			visibleIndices.add(index);
		}
		// sourceType must be the gallery before sorting, because sortPhotos chooses between
		// headers and a flat list by this field.
		sourceType = GALLERY_SOURCE;
		sortPhotos(sortType);
	}

	public final void showGalleryList() {

		// Rebuilds the rows from scratch. Row 0 is "all photos" with id -1 and the first album's
		// first photo as its thumbnail; row i shows album i-1 with its album id. The id is kept as
		// the row's tag, and the click handlers read it back.
		listLayout.removeAllViews();

		int count = albums.size();
		LayoutInflater inflater = LayoutInflater.from(this);

		for(int i=0; i<=count; i++) {
			// 갤러리 정보를 갤러리 리스트항목에 배정
			View galleryItem = inflater.inflate(R.layout.selgallery_item, null);
			PhotoCache.PhotoAlbum album;
			int id;

			if(i==0) {
				((TextView) galleryItem.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				((TextView)galleryItem.findViewById(R.id.txtTotalCount)).setText(PhotoCache.items.size() + "장");

				if(albums.size() > 0) {
					album = albums.elementAt(0);

					try {
						String path = "file://" + PhotoCache.findItem(album.firstItemId).path;
						ImageView photoView = galleryItem.findViewById(R.id.imgGalleryPhoto);
						// Thumbnail errors are swallowed so that one bad photo does not stop the
						// list.
						imageLoader.displayImage(path, photoView, displayOptions, null);
					} catch(Exception e){
					} catch(OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				id = -1;
			} else {
				album = albums.elementAt(i-1);
				id = album.albumId;
				((TextView) galleryItem.findViewById(R.id.txtGalleryName)).setText(album.bucketName);
				((TextView)galleryItem.findViewById(R.id.txtTotalCount)).setText(album.itemCount + "장");

				try {
					String path = "file://" + PhotoCache.findItem(album.firstItemId).path;
					ImageView photoView = galleryItem.findViewById(R.id.imgGalleryPhoto);
					imageLoader.displayImage(path, photoView, displayOptions, null);
				} catch(Exception e){
				} catch(OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			galleryItem.setTag(id);

			galleryItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag gives the album id, and -1 means all photos.
					galleryId = (Integer)v.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.yello_triangle_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsLayout.setVisibility(View.GONE);

					if(galleryId >= 0) {
						// An album id that cannot be found returns after the panel has been hidden
						// but before the grid changes.
						selectedGallery = PhotoCache.findAlbum(galleryId);
						if(selectedGallery == null) return;

						titleText.setText(selectedGallery.bucketName);
					} else {
						titleText.setText("모든 사진");
					}

					visibleIndices.clear();

					int index=0;

					int totalCount = PhotoCache.items.size();

					// Keeps every photo for -1, or only the photos whose albumId matches, as
					// indexes into PhotoCache.items.
					for(index=0; index < totalCount; index++) {
						PhotoCache.PhotoItem photoItem = PhotoCache.items.elementAt(index);

						if(galleryId < 0 || photoItem.albumId == galleryId) {
							visibleIndices.add(index);
						}
					}
					galleryListOpen = false;

					sourceType = GALLERY_SOURCE;
					// Jumps back to the top so that the new album starts at its first photo.
					photoRecycler.scrollToPosition(0);

					sortPhotos(sortType);
				}
			});

			// 갤러리 아이콘에 이벤트 조종기능 설정
			app.network.MiscUtils.tagAndFindView(id, galleryItem.findViewById(R.id.imgGalleryPhoto), galleryItem, R.id.imgGalleryPhoto)
					.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same handling as a tap on the row, attached to the view that tagAndFindView
					// returns for the thumbnail; it reads the album id from that view's tag.
					galleryId = (Integer) v.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.yello_triangle_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsLayout.setVisibility(View.GONE);

					if(galleryId >= 0) {
						selectedGallery = PhotoCache.findAlbum(galleryId);
						if(selectedGallery == null) return;
						titleText.setText(selectedGallery.bucketName);
					} else {
						titleText.setText("모든 사진");
					}

					visibleIndices.clear();

					int index=0;

					int totalCount = PhotoCache.items.size();
					for(index=0; index<totalCount; index++) {
						PhotoCache.PhotoItem photoItem = PhotoCache.items.elementAt(index);
						if(galleryId < 0 || photoItem.albumId == galleryId) {
							visibleIndices.add(index);
						}
					}

					galleryListOpen = false;
					sourceType = GALLERY_SOURCE;
					photoRecycler.scrollToPosition(0);

					sortPhotos(sortType);
				}
			});

			// 처음에 실행하거나 현재 갤러리를 선택했을때에 갤러리 항목의 클릭이벤트를 발생시키기
			if((!firstLoad && galleryId >= 0) || i != 0) {
				if(id == galleryId) {
					galleryItem.callOnClick();
				}
			} else {
				galleryItem.callOnClick();
				firstLoad = false;
			}

			// 마지막 항목에는 분리선이 보이지 않게 한다.
			if(i==count) {
				galleryItem.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}

			listLayout.addView(galleryItem, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public final void sortPhotos(int sortType) {

		// Rebuilds items from visibleIndices for the current sourceType. Gallery photos are sorted
		// by sortType and grouped under a header for each run of equal date strings; remote
		// entries become plain photo items in their present order.
		items.clear();

		if (sourceType == GALLERY_SOURCE) {
			if (0 == sortType) {
				Collections.sort(visibleIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer idx1, Integer idx2) {
						return PhotoCache.items.elementAt(idx2).dateTaken.compareTo(PhotoCache.items.elementAt(idx1).dateTaken);
					}
				});
			} else if (1 == sortType) {
				Collections.sort(visibleIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer idx1, Integer idx2) {
						return PhotoCache.items.elementAt(idx1).dateTaken.compareTo(PhotoCache.items.elementAt(idx2).dateTaken);
					}
				});
			} else if (2 == sortType) {
				Collections.sort(visibleIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer idx1, Integer idx2) {
						return PhotoCache.items.elementAt(idx2).date.compareTo(PhotoCache.items.elementAt(idx1).date);
					}
				});
			} else {
				Collections.sort(visibleIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer idx1, Integer idx2) {
						return PhotoCache.items.elementAt(idx1).date.compareTo(PhotoCache.items.elementAt(idx2).date);
					}
				});
			}

			ListItem<Integer> headerItem = null;
			String lastDate = "-1";

			int lastYear = 0;

			int headerIndex = -1;
			String timestampText = "";
			for (int i = 0; i < visibleIndices.size(); i++) {
				PhotoCache.PhotoItem photoItem = PhotoCache.items.elementAt(visibleIndices.get(i));
				// Photos whose checked field is false are left out; null and true are both shown.
				if (photoItem.checked == null || photoItem.checked == true) {
					String currentDate = PhotoCache.items.elementAt(visibleIndices.get(i)).date;

					// A new header starts whenever the date string changes. The text is "no date"
					// for an empty date, for "1970.1.1" or for a date that does not split into
					// three parts. Parts are split on dots first and on dashes if that gives fewer
					// than three. The year is left out when it equals the previous header's year,
					// and dates equal to today or yesterday become those words.
					if (!lastDate.equals(currentDate)) {
						timestampText = "촬영일 없음";
						if (!currentDate.equals("") && !currentDate.equals("1970.1.1")) {
							String dateComponents[] = currentDate.split("\\.");
							if (dateComponents.length < 3) {
								dateComponents = currentDate.split("-");
							}

							if (dateComponents.length >= 3) {
								int year = Integer.valueOf(dateComponents[0]);
								int month = Integer.valueOf(dateComponents[1]);
								int day = Integer.valueOf(dateComponents[2]);

								String weekday = WeekdaysAndRows.appendWeekday(year, month, day, new StringBuilder(), "요일");

								if (lastYear == year)
									timestampText = String.format("%d월 %d일 %s", month, day, weekday);
								else
									timestampText = String.format("%d년 %d월 %d일 %s", year, month, day, weekday);

								lastYear = year;
							}
						}

						if (currentDate.equals(PageRenderer.getCurrentDate()))
							timestampText = "오늘";
						else if (currentDate.equals(PageRenderer.getYesterdayDate()))
							timestampText = "어제";

						// Each header gets its check mark computed when the next header begins.
						if (headerIndex != -1) {
							updateGroupChecked(headerIndex);
						}

						headerItem = new ListItem<Integer>(0, 1, timestampText);

						items.add(headerItem);
						headerIndex = items.size() - 1;

						lastDate = currentDate;
					}

					// Each photo item records its header's position, and its own position goes
					// into its header's children. timestampText is never null here, so every shown
					// gallery photo joins a group.
					ListItem<Integer> cartItem = new ListItem<Integer>(visibleIndices.get(i), 2, timestampText, headerIndex);
					items.add(cartItem);
					// The photo's position in items is stored in the cache item's orientation
					// field.
					PhotoCache.items.elementAt(visibleIndices.get(i)).orientation = items.size() - 1;

					if (timestampText != null) {
						headerItem.children.add(items.size() - 1);
					}
				}
			}
		} else {
			for (int i = 0; i < visibleIndices.size(); i++) {
				ListItem<Integer> cartItem = new ListItem<Integer>(visibleIndices.get(i), 2, "");
				items.add(cartItem);
			}
		}

		// 화면 갱신(listview)
		refreshAdapter();
	}

	public class InstagramLoadTask extends AsyncTask<URL, Long, Long> {

		/**
		 * Cleared by any exception in doInBackground; onPostExecute then shows a login error and
		 * closes the picker.
		 */
		public boolean success = true;
		InstagramLoadTask() {

		}

		public LoadingDialog progressDialog;
		{
			progressDialog = null;
		}

		@Override
		protected void onPreExecute() {
			// Set on the main thread before any background work, so scroll callbacks that follow
			// already see a load running.
			loadingMore = true;

			try {
				progressDialog = new LoadingDialog(AiroSelectImageActivity.this);
				progressDialog.show();
			} catch(Exception e) {}
		}

		@Override
		protected Long doInBackground(URL... urls) {
			// Reads media_count from /me to get totalItemCount, then requests /me/media pages of
			// 100. When a page has a next link, the next page is fetched before the current page's
			// data is read, and the loop goes on while there are more pages and loadedUrls is
			// below both maxImages and totalItemCount.
			try {
				int totalItemCount = 0;

				//get media_count
				ArrayList<RequestParam> nameValuePairs = new ArrayList<RequestParam>();
				GraphApiClient client = new GraphApiClient(sessionToken);

				nameValuePairs.add(new RequestParam("fields", "account_type,id,media_count,username"));
				String result = client.request("GET", "/me", nameValuePairs);

				if(!result.equals("")) {
					JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
					if(jsonObject.has("id")) {
						String id = jsonObject.getString("id");
					}
					if(jsonObject.has("media_count")) {
						int count = jsonObject.getInt("media_count");
						totalItemCount = count;
					}
				}

				//get media list
				nameValuePairs.clear();
				nameValuePairs.add(new RequestParam("limit", String.valueOf(100)));
				nameValuePairs.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

				client = new GraphApiClient(sessionToken);
				result = client.request("GET", "/me/media", nameValuePairs);
				result = result.replace("\n", "").replace("\r","");

				Boolean hasMore = false;
				do {
					if(result.equals(""))
						continue;

					result = result.replace("\n", "").replace("\r", "");

					String nextAddress = "";
					JSONObject jsonObject = null;

					try {
						jsonObject = (JSONObject)new JSONTokener(result).nextValue();
					}
					catch(Exception e)
					{
					}

					JSONObject pagingObject = null;

					if(jsonObject != null) {
						// org.json's getJSONObject throws when paging is missing. The outer catch
						// then marks the whole load as failed.
						pagingObject = jsonObject.getJSONObject("paging");
						if(pagingObject != null && pagingObject.has("next")) {
							hasMore = true;
							nextAddress = pagingObject.getString("next");
							result = AppUtils.getHttpsPage(AiroSelectImageActivity.this, nextAddress);
						} else {
							hasMore = false;
						}
					} else {
						hasMore = false;
					}

					JSONArray dataArray = null;
					int mediaCount = 0;

					if(jsonObject != null) {
						dataArray = jsonObject.getJSONArray("data");
						mediaCount = dataArray.length();

					}

					// A single image is downloaded in full only to learn its width and height, and
					// its media URL also serves as the thumbnail URL. A URL that was already
					// loaded ends this page's loop. Media types other than IMAGE and
					// CAROUSEL_ALBUM are skipped.
					if(loadedUrls.size() < maxImages && dataArray != null) {
						for(int i=0; i<mediaCount && loadedUrls.size() < maxImages; i++) {
							String id = dataArray.getJSONObject(i).getString("id");
							// Skips an already-known media id and goes on with the rest of the
							// page, so a reload with a larger maxImages only appends items that
							// were not collected before.
							if(loadedMediaIds.contains(id)) {
								continue;
							} else {
								JSONObject albumObject = dataArray.getJSONObject(i);
								if(albumObject.getString("media_type").equals("IMAGE")) {
									String url = albumObject.getString("media_url");

									if(loadedUrls.contains(url)) {
										break;
									} else {
										loadedUrls.add(url);

										Bitmap bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());

										int width = bitmap.getWidth();
										photoWidths.add(width);

										int height = bitmap.getHeight();
										photoHeights.add(height);

										thumbnailUrls.add(url);

										String dateString = albumObject.getString("timestamp");
										// The timestamp is parsed with a numeric zone offset and
										// stored as year.month.day with dots.
										Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dateString);
										String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(date);

										photoDates.add(formattedDate);

										String mediaId = albumObject.getString("id");
										loadedMediaIds.add(mediaId);

									}
								} else if(albumObject.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String dateString = albumObject.getString("timestamp");
									Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dateString);
									String formattedDate = new SimpleDateFormat("yyyy.MM.dd").format(date);

									// The carousel date is appended once for each child image,
									// so photoDates stays in step with loadedUrls by index.
									String albumId = albumObject.getString("id");

									// Each image child is stored like a single image with the
									// carousel's date. albumId keeps its earlier suffixes, so for
									// a carousel A the ids of children 0, 1 and 2 become A_0,
									// A_0_1 and A_0_1_2. The child loop also stops when maxImages
									// is reached or a URL repeats.
									if(albumObject.has("children")) {
										JSONArray subArray = albumObject.getJSONObject("children").getJSONArray("data");
										for(int j=0; j<subArray.length(); j++ ) {
											if(loadedUrls.size() >= maxImages)
												break;

											JSONObject obj = subArray.getJSONObject(j);
											String subId = obj.getString("id");

											if(obj.getString("media_type").equals("IMAGE")) {
												String url = obj.getString("media_url");

												if(loadedUrls.contains(url)) {
													break;
												} else {
													loadedUrls.add(url);

													Bitmap bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());

													int width = bitmap.getWidth();
													photoWidths.add(width);

													int height = bitmap.getHeight();
													photoHeights.add(height);

													thumbnailUrls.add(url);
													photoDates.add(formattedDate);

													albumId += "_"+j;
													loadedMediaIds.add(albumId);

												}
											}
										}
									}
								}
							}
						}
					}
				} while(loadedUrls.size() < maxImages && loadedUrls.size() < totalItemCount && hasMore);

			} catch (Exception ex) {
				success = false;
				ex.printStackTrace();
			}
			return 0l;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {

		}

		@Override
		protected void onPostExecute(Long bytes) {
			try {
				if (progressDialog != null)
					progressDialog.dismiss();
				// A failed load shows a toast and closes the whole picker.
				if (!success) {
					Toast.makeText(AiroSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					EntryList.ListEntry listEntry;

					if (loadedUrls == null) {
						Log.d("Instagram", "No Photos Available");

					} else {
						// Replaces the Instagram session's entries with one entry per loaded
						// image, at the same index in every parallel list. entryId is the
						// position, which the Next button relies on to find the entry.
						sessions.elementAt(instagramSource).entries.clear();

						int size = loadedUrls.size();
						sessions.elementAt(instagramSource).count = size;

						for (int i = 0; i < size; i++) {

							Log.d("Instagram", "URL:" + loadedUrls.get(i));

							listEntry = new EntryList.ListEntry();

							listEntry.entryId = i;
							listEntry.path = loadedMediaIds.get(i);
							listEntry.description = loadedUrls.get(i);
							listEntry.tag = thumbnailUrls.get(i);
							listEntry.tag = thumbnailUrls.get(i);
							// The label is the URL without its query, minus its first 7
							// characters, with slashes turned into underscores. For an https URL
							// this keeps the last slash of the scheme, so the label starts with an
							// underscore. The label is the file name used for the download.
							listEntry.label = listEntry.description.split("\\?")[0].substring(7).replace("/", "_");
							// imageUrl gets the text after the last dot of the query-free URL,
							// such as "jpg". The picker's type checks read it.
							listEntry.imageUrl = listEntry.description.split("\\?")[0].substring(listEntry.description.split("\\?")[0].lastIndexOf(".") + 1);
							listEntry.width = photoWidths.get(i);
							listEntry.height = photoHeights.get(i);
							listEntry.url = photoDates.get(i);

							sessions.elementAt(instagramSource).entries.add(listEntry);
						}

						// Lists the entries of the current source, so this reloads the grid from
						// the refreshed Instagram entries when Instagram is shown. loadingMore is
						// released only on this path.
						visibleIndices.clear();
						for (int i = 0; i < sessions.elementAt(sourceType).entries.size(); i++) {
							visibleIndices.add(i);
						}

						sortPhotos(0);
						loadingMore = false;
					}
				}
			} catch(Exception e) {}
		}

		@Override
		protected void onCancelled() {

		}
	}
}
