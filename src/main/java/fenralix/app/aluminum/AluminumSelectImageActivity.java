/*
 * Lets the user fill the photo slots of an aluminium frame order from the device gallery
 * (sourceType 0) or from one of four SNS sessions (sourceType 1 to 4), then opens the edit screen.
 * Each chosen photo is a bookmark in the static BookmarkStore.bookmarks list, tied to a slot in
 * selectionGrid whose minimum pixel size sits at the same position in sizeLimits, computed in
 * onCreate. sortItems builds the flat items list of date headers and photo rows and refreshList
 * binds it to the grid. Taps, header presses, autoSelectFrom and AutoSelectTask add or remove
 * bookmarks and then redraw the preview or the bottom strip. proceedToEdit writes the photos into
 * cartItem in slot order, downloading missing SNS files first.
 */
package fenralix.app.aluminum;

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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.firebase.LayoutHelpers;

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

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import adapter.FaceCheckConfig;
import http.RequestParam;
import app.quasaria.AluminumCatalog;
import app.quasaria.CartItem;
import app.quasaria.PrintOption;
import app.printsquare.GraphApiClient;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.ConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;
import app.upload.PhotoWarningDialog;
import files.FileUtils;
import app.text.TextFormatter;
import util.ContentValuesHelper;
import measure.MeasureFormatter;
import items.ImageSize;
import items.ListItem;
import app.model.BookmarkStore;
import app.model.EntryList;
import decoration.DividerDecoration;
import drag.ItemDragListener;
import app.text.CountTextFormatter;

import fenralix.app.R;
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

/**
 * 알루미늄 액자 주문에서 사진 선택 화면
 */
public class AluminumSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {

	/**
	 * Static page description read in onCreate for the page width, page height and per-slot frame
	 * sizes, and passed to PageRenderer by updatePreview. It must be assigned before this activity
	 * is created, because onCreate dereferences it directly.
	 */
	public static StickerLayout sharedConfig;

	/**
	 * Holds the album rows that populateGalleryList inflates, one row for all photos plus one per
	 * album.
	 */
	public LinearLayout listLayout;
	/**
	 * Shown in onCreate and hidden by layoutWaitHandler once the photo cache and layout are ready;
	 * SaveImagesTask and AutoSelectTask also toggle the same view id.
	 */
	public LinearLayout loadingLayout;
	public LinearLayout snsBottomLayout; // sns 상단 메뉴
	public LinearLayout bottomLayout; // 하단
	public TextView titleView;
	/**
	 * Made visible by the title or phone button in onClick and hidden again whenever a source or
	 * album is chosen.
	 */
	public RelativeLayout galleryListLayout; // 앨범목록창
	public RecyclerView recyclerView;
	public RelativeLayout imageLayout; // 전체 썸네일 레이아웃

	/**
	 * Created on the first refreshList call and reused afterwards. Item type 1 is a date header;
	 * item type 2 is a photo whose data is an index into PhotoCache.items or into the current SNS
	 * session's entries, depending on sourceType.
	 */
	public BaseHeaderAdapter<ListItem<Integer>> imageAdapter;
	/**
	 * Upper bound for the candidate index walked by autoSelectFrom; the select-all button sets it
	 * from the session count or the album count.
	 */
	public int totalCount;
	public int selectedGalleryId; // 띄워야 할 갤러리 앨범아이디
	public ImageView previewImage;
	/**
	 * Album found by PhotoCache.findAlbum for a non-negative selectedGalleryId; its bucketName
	 * becomes the title.
	 */
	public PhotoCache.PhotoAlbum selectedGallery;
	/**
	 * Order item passed in the "AluminumFrame" extra. Its pageCount sets requiredCount, its frame
	 * and layout files drive the preview, and proceedToEdit appends the chosen photos to its
	 * decorations before handing it to the editor.
	 */
	public CartItem cartItem;
	public RelativeLayout previewLayout;
	public RelativeLayout upDownButton;
	/**
	 * Number of photo slots. A value of 1 switches on single-pick mode: the header checks are
	 * hidden, and the first accepted photo goes straight to proceedToEdit.
	 */
	public int requiredCount;
	/**
	 * Header whose child photos AutoSelectTask is currently selecting; set by toggleSelection
	 * before the task starts.
	 */
	public ListItem<Integer> pendingHeader;

	/**
	 * Which list is shown: 0 is the device gallery, 1 to 4 index BookmarkStore.sessions (onClick
	 * maps 1 to the Kakao button, 2 to Google, 3 to Facebook, 4 to Instagram). The same value is
	 * stored in bookmark.page.
	 */
	public int sourceType = 0;
	/**
	 * Flat adapter data rebuilt by sortItems. A photo row keeps its header's position in header,
	 * and a header keeps its rows' positions in childIndices.
	 */
	public List<ListItem<Integer>> items = new ArrayList<>();
	/**
	 * Index into sortOptions chosen in the sort dialog, reused when an album is reopened;
	 * sortItems also handles 2 and 3, which this dialog does not offer.
	 */
	public int sortOrder = 0;
	public String[] sortOptions = {"생성일 최신순", "생성일 오래된순"};
	/**
	 * Indices of the photos in the open album or SNS session, reordered in place by sortItems;
	 * rows in items copy these values as their data.
	 */
	public ArrayList<Integer> itemIndices = new ArrayList<>();
	/**
	 * True shows the rendered page preview; false shows the bottom strip of selected thumbnails
	 * instead, which is why callers pick updatePreview or updateSelectedInfo by this flag.
	 */
	public boolean previewExpanded = true;
	/**
	 * One row per selectionGrid row, holding the minimum width and height for each slot; a slot is
	 * read at the same row and column as the free selectionGrid entry.
	 */
	public ArrayList<ArrayList<ImageSize>> sizeLimits = new ArrayList<>();
	/**
	 * Position in itemIndices that the step-by-step path of autoSelectFrom is checking; advanced
	 * by that method and by its warning dialog's dismiss listener.
	 */
	public int currentIndex = 0;
	/**
	 * Cleared while a DownloadImageTask runs, so taps on photos are ignored until the download
	 * finishes.
	 */
	public boolean clickEnabled = true;
	/**
	 * Makes populateGalleryList open the all-photos row on its first build; cleared right after
	 * that click.
	 */
	public boolean firstLoad = true;
	/**
	 * True while the album and SNS menu is open; a second press on the title or phone button
	 * closes it and reopens the current source.
	 */
	public boolean snsMenuOpen = false;
	/**
	 * Set when a header press ends through the drag listener, so the long click that follows on
	 * the same gesture is swallowed once instead of opening the zoom viewer.
	 */
	public boolean longPressing = false;
	public int remainingAutoSelect = 0; // 남은 자동 선택 수
	/**
	 * When true, autoSelectFrom selects every fitting photo in one loop, and AutoSelectTask
	 * accepts low-resolution photos without asking, marking them as flagged.
	 */
	public boolean autoSelecting = false;
	/**
	 * Skips the reload in the first onResume, because onCreate already starts loading through
	 * loadWaitHandler.
	 */
	public boolean firstResume = true;

	// 인스타그램
	public int maxMediaCount = 96;
	/**
	 * Set in InstagramLoadTask.onPreExecute and cleared after a successful onPostExecute; the
	 * scroll listener starts no new load while it is true.
	 */
	public Boolean isLoading = Boolean.FALSE;
	/**
	 * Access token passed to GraphApiClient; the scroll listener rereads it from preferences
	 * before each extra load.
	 */
	public String sessionToken = "";
	/**
	 * Parallel lists filled by InstagramLoadTask: index i in each of them describes the same
	 * image, and that index becomes the entry's entryId in onPostExecute.
	 */
	public ArrayList<String> mediaIds = new ArrayList<>();
	public ArrayList<String> mediaUrls = new ArrayList<>();
	public ArrayList<String> thumbnailUrls = new ArrayList<>();
	public ArrayList<String> mediaDates = new ArrayList<>();
	public ArrayList<Integer> mediaHeights = new ArrayList<>();
	public ArrayList<Integer> mediaWidths = new ArrayList<>();

	/**
	 * Row parameters for visible photos; hiddenLayoutParams collapses a row to 0 by 0 so a hidden
	 * photo leaves no gap in the grid.
	 */
	public final RecyclerView.LayoutParams visibleLayoutParams;
	public final RecyclerView.LayoutParams hiddenLayoutParams;
	/**
	 * Polls until the image layout has a width, then builds the photo and album lists.
	 */
	public final Handler layoutWaitHandler;
	/**
	 * Polls until the gallery cache has finished loading, then hands over to layoutWaitHandler.
	 */
	public final Handler loadWaitHandler;
	/**
	 * Cycles the twelve frames of the download overlay while a DownloadImageTask runs.
	 */
	public final Handler animationHandler;

	/**
	 * Handles a press on a date header. A header's expanded flag is true when every child photo is
	 * selected (see updateHeaderState), so an expanded header deselects all its children for the
	 * current source, while a collapsed one starts AutoSelectTask over its children as long as
	 * slots remain.
	 */
	public static void toggleSelection(AluminumSelectImageActivity activity, int position) {
		ListItem<Integer> headerItem = activity.imageAdapter.getData().get(position);
		if (headerItem.childIndices.size() != 0) {
			boolean expanded = headerItem.expanded;
			EntryList.ListEntry entry = null;
			if (expanded) {
				headerItem.expanded = false;
				PhotoItem item = null;
				// A header's photos are added right after it by sortItems, so its n children sit
				// at adapter positions position+1 to position+n.
				for (int i = 1; i <= headerItem.childIndices.size(); i++) {
					int itemIndex = activity.imageAdapter.getData().get(position + i).data;
					int source = activity.sourceType;
					Long itemDate;
					if (source == 0) {
						item = PhotoCache.items.elementAt(itemIndex);
						itemDate = item.id;
					} else {
						entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(itemIndex);
						itemDate = entry.entryId;
					}

					// Linear search for the bookmark with this id from the same source; -1 means
					// the child was not selected.
					int pos = -1;
					ArrayList<BookmarkStore.Bookmark> list = BookmarkStore.bookmarks;
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j).bookId.equals(itemDate) && list.get(j).page == source) {
							pos = j;
							break;
						}
					}
					if (pos >= 0) {
						BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(pos);
						// Only gallery photos carry a selected flag; item is set only when source
						// is 0, which matches bookmark.page here.
						if (bookmark.page == 0) {
							item.selected = false;
						}

						BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);

						// 선택 해제
						activity.selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.FALSE);
						activity.refreshList();

						if (activity.previewExpanded) {
							activity.updatePreview();
						} else {
							activity.updateSelectedInfo();
						}
					}
				}
				activity.refreshList();
			} else if (BookmarkStore.bookmarks.size() == activity.requiredCount) {
				activity.showMessage(activity.requiredCount + "장의 사진을 선택해 주십시오.");
			} else if (BookmarkStore.bookmarks.size() < activity.requiredCount && headerItem.childIndices.size() != 0) {
				// The task reads pendingHeader and counts remainingAutoSelect down from the number
				// of children, starting at the first child.
				activity.pendingHeader = headerItem;
				activity.remainingAutoSelect = headerItem.childIndices.size();
				activity.autoSelecting = false;
				activity.new AutoSelectTask().execute();
			}
		}
	}

	/**
	 * Creates the adapter, layout manager, click handlers and header decoration on the first call
	 * and only notifies the adapter afterwards. A multi-photo order also re-renders the preview,
	 * and each call adds a scroll listener that pages in more Instagram media.
	 */
	public final void refreshList() {
		if (imageAdapter == null) {
			imageAdapter = new BaseHeaderAdapter(items) {
				@Override
				public void convert(BaseViewHolder holder, Object object) {
					// Binds one row: type 2 rows get the photo thumbnail and the selected overlay,
					// type 1 rows get the header text and check icon.
					ListItem item = (ListItem) object;
					int itemViewType = holder.getItemViewType();
					if (itemViewType != 1) {
						if (itemViewType == 2) {
							int imageIdx = (Integer) item.data;
							int source = sourceType;
							String path;
							Long itemId;
							Boolean visible;
							if (source == 0) {
								PhotoItem photo = PhotoCache.items.elementAt(imageIdx);
								path = "file://" + photo.path;
								itemId = photo.id;
								visible = photo.checked;
							} else {
								EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(imageIdx);
								path = entry.tag;
								itemId = entry.entryId;
								visible = null;
							}
							ArrayList<BookmarkStore.Bookmark> list = BookmarkStore.bookmarks;
							int pos = -1;
							for (int j = 0; j < list.size(); j++) {
								if (list.get(j).bookId.equals(itemId) && list.get(j).page == source) {
									pos = j;
									break;
								}
							}
							// The close and fill overlays mark a photo that already has a bookmark
							// from the current source.
							if (pos >= 0) {
								holder.setVisible(R.id.iv_close, true);
								holder.setVisible(R.id.iv_fill, true);
							} else {
								holder.setVisible(R.id.iv_close, false);
								holder.setVisible(R.id.iv_fill, false);
							}
							// A gallery photo whose checked flag is false is collapsed to zero
							// size and skipped before its image is loaded.
							if (visible != null && !visible) {
								if (holder.itemView.getVisibility() == View.VISIBLE) {
									holder.itemView.setVisibility(View.GONE);
									holder.itemView.setLayoutParams(hiddenLayoutParams);
								}
								return;
							}
							holder.itemView.setVisibility(View.VISIBLE);
							holder.itemView.setLayoutParams(visibleLayoutParams);
							imageLoader.displayImage(path, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
						}
					} else {
						// Single-photo orders hide the header check, since toggleSelection is not
						// used for them.
						if (requiredCount == 1) {
							holder.getView(R.id.imgAll).setVisibility(View.GONE);
						} else {
							holder.setImageResource(R.id.imgAll,
									item.expanded ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
						}
						holder.setText(R.id.txt_header, item.title);
					}
				}

				@Override
				public void setup() {
					// Registers the header layout for type 1 and the photo layout for type 2,
					// matching the types sortItems assigns.
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}
			};
			// The grid has three columns, vertical, and no reversed layout.
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
			OnItemClickListener itemClickListener = new OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
					super.onItemClick(adapter, view, position);
					int itemViewType = imageAdapter.getItemViewType(position);
					if (itemViewType != 1) {
						if (itemViewType == 2) {
							int imageIdx = imageAdapter.getData().get(position).data;
							// Taps are dropped while an SNS download is running.
							if (!clickEnabled) {
								return;
							}
							final BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
							int source = sourceType;
							bookmark.page = source;
							PhotoItem item;
							EntryList.ListEntry entry;
							if (source == 0) {
								item = PhotoCache.items.elementAt(imageIdx);
								bookmark.bookId = item.id;
								entry = null;
							} else {
								entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(imageIdx);
								bookmark.bookId = entry.entryId;
								item = null;
							}
							// A negative index means the photo is not selected yet, so the add
							// path runs; otherwise the existing bookmark is removed further down.
							int pos = BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark);
							if (pos < 0) {
								if (BookmarkStore.bookmarks.size() == requiredCount) {
									showMessage(requiredCount + "장의 사진을 선택해 주십시오.");
									return;
								}
								int width = 0;
								int height = 0;
								if (item != null) {
									// Width and height are read lazily, together with the EXIF
									// data, the first time a photo is tapped.
									if (item.width == 0 || item.height == 0) {
										item.loadDimensions();
										item.exif = PageRenderer.readExif(item.path);
									}
									width = item.width;
									height = item.height;
									int rotation = AppUtils.getExifRotation(item.path);
									// For a 90 or 270 degree EXIF rotation a landscape size is
									// swapped to the upright size, so a stored 4000x3000 photo is
									// checked as 3000x4000.
									if (90 == rotation || 270 == rotation) {
										if (item.width > item.height) {
											height = item.width;
											width = item.height;
										}
									}
								}
								String extension;
								String path;
								long fileSize;
								if (bookmark.page == 0) {
									// The dimensions are loaded lazily on first use, before width
									// and height are copied above.
									if (item.width == 0 || item.height == 0) {
										item.loadDimensions();
										item.exif = PageRenderer.readExif(item.path);
									}
									extension = item.extension;
									path = item.path;
									fileSize = item.size;
								} else {
									width = entry.width;
									height = entry.height;
									extension = entry.imageUrl;
									String localPath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
									path = entry.description;
									new DownloadImageTask(entry.tag, localPath + "_.jpg").execute();
									fileSize = 31457280L;
								}
								// A negative width or height marks the type as unknown, which then
								// fails the format test below and shows the "PNG" warning.
								String imageType = width < 0 || height < 0 ? "UNKNOWN" : extension;

								// 비어 있는 첫 번째 자리 찾기
								int freeX = 0;
								int freeY = 0;
								boolean found = false;
								// Scans rows and then columns for the first slot that is still
								// false; if none is free, x and y stay 0.
								for (int j = 0; j < selectionGrid.size(); j++) {
									for (int k = 0; k < selectionGrid.get(j).size(); k++) {
										if (!selectionGrid.get(j).get(k)) {
											freeX = j;
											freeY = k;
											found = true;
											break;
										}
									}
									if (found) {
										break;
									}
								}
								final int x = freeX;
								final int y = freeY;
								// Minimum pixel size for the chosen slot, from sizeLimits at the
								// same row and column.
								int targetWidth = sizeLimits.get(x).get(y).width;
								int targetHeight = sizeLimits.get(x).get(y).height;

								// This dialog appears only for a warning. okVisible lets the user
								// accept the photo anyway, and a confirmed photo is stored as
								// flagged.
								PhotoCheckDialog checkDialog = new PhotoCheckDialog(AluminumSelectImageActivity.this);
								checkDialog.okVisible = false;
								checkDialog.local = bookmark.page != 0;
								checkDialog.recommendWidth = targetWidth;
								checkDialog.recommendHeight = targetHeight;
								checkDialog.photoWidth = width;
								checkDialog.photoHeight = height;
								final PhotoItem selectedItem = item;
								// On confirm, the photo takes the slot picked before the dialog
								// opened and is marked flagged, which updatePreview passes on as
								// the hidden flag.
								checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (((PhotoCheckDialog) dialog).confirmed) {
											if (bookmark.page == 0) {
												selectedItem.selected = true;
											}
											bookmark.positionX = x;
											bookmark.positionY = y;
											bookmark.flagged = true;
											BookmarkStore.bookmarks.add(bookmark);
											selectionGrid.get(x).set(y, Boolean.TRUE);
											// In single-pick mode the first accepted photo goes
											// straight to the editor.
											if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
												proceedToEdit();
												return;
											}
											// items.get(position).header is the position of this
											// photo's date header, whose check state is
											// recomputed.
											updateHeaderState(items.get(position).header);
											refreshList();
											if (!previewExpanded) {
												updateSelectedInfo();
											}
										}
									}
								});
								// Any type other than jpg, jpeg, png, heic or heif gets the "PNG"
								// warning type.
								if (!imageType.equalsIgnoreCase("jpg") && !imageType.equalsIgnoreCase("jpeg")
										&& !imageType.equalsIgnoreCase("png") && !imageType.equalsIgnoreCase("heic")
										&& !imageType.equalsIgnoreCase("heif")) {
									checkDialog.photoPaths.add(path);
									checkDialog.photoTypes.add("PNG");
									checkDialog.okVisible = true;
									checkDialog.show();
									return;
								}
								// Neither side may exceed 13000 pixels; a larger photo gets the
								// "HIGH" warning type.
								if (width <= 13000 && height <= 13000) {
									if (fileSize > 31457280L) { // 30MB
										checkDialog.photoPaths.add(path);
										checkDialog.photoTypes.add("SIZE");
										checkDialog.okVisible = true;
										checkDialog.show();
										return;
									}
									// A photo that meets the slot minimum is added without a
									// dialog and with flagged false. For a slot needing 1800x2400,
									// a 3000x4000 photo is added directly, while a 1000x1500 photo
									// gets the "LOW" warning.
									if (width >= targetWidth && height >= targetHeight) {
										if (bookmark.page == 0) {
											item.selected = true;
										}
										bookmark.positionX = x;
										bookmark.positionY = y;
										bookmark.flagged = false;
										BookmarkStore.bookmarks.add(bookmark);
										selectionGrid.get(x).set(y, Boolean.TRUE);
										if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
											proceedToEdit();
											return;
										}
										updateHeaderState(items.get(position).header);
										refreshList();
										if (previewExpanded) {
											return;
										}
										updateSelectedInfo();
										return;
									}
									checkDialog.photoPaths.add(path);
									checkDialog.photoTypes.add("LOW");
									checkDialog.okVisible = true;
									checkDialog.show();
									return;
								}
								checkDialog.photoPaths.add(path);
								checkDialog.photoTypes.add("HIGH");
								checkDialog.okVisible = true;
								checkDialog.show();
								return;
							}
							// 이미 선택된 사진이면 선택 해제
							BookmarkStore.Bookmark existing = BookmarkStore.bookmarks.get(pos);
							// The selected flag exists only on gallery photos, and item is
							// non-null only in that case.
							if (existing.page == 0) {
								item.selected = false;
							}
							BookmarkStore.remove(BookmarkStore.bookmarks, existing);
							selectionGrid.get(existing.positionX).set(existing.positionY, Boolean.FALSE);
							if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
								proceedToEdit();
								return;
							}
							updateHeaderState(items.get(position).header);
							refreshList();
							if (!previewExpanded) {
								updateSelectedInfo();
							}
						}
					} else {
						// In single-pick mode header presses do nothing.
						if (requiredCount != 1) {
							toggleSelection(AluminumSelectImageActivity.this, position);
						}
					}
				}

				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);
					if (imageAdapter.getItemViewType(position) == 2) {
						if (longPressing) {
							longPressing = false;
						} else {
							int imageIdx = imageAdapter.getData().get(position).data;
							if (sourceType == 0) {
								PhotoItem item = PhotoCache.items.elementAt(imageIdx);
								long photoId = item.id;
								// Dimensions are filled in before the viewer opens, the same lazy
								// load as on tap.
								if (item.width == 0 || item.height == 0) {
									item.loadDimensions();
									item.exif = PageRenderer.readExif(item.path);
								}
							}
							Intent intent = new Intent(AluminumSelectImageActivity.this, ImageZoomViewerActivity.class);
							intent.putExtra("FromSNS", sourceType);
							intent.putExtra("IMG_COUNT", requiredCount);
							intent.putExtra("ImageList", itemIndices);
							intent.putExtra("SelectStatus", selectionGrid);
							intent.putExtra("MinWidHet", sizeLimits);
							intent.putExtra("Sel", imageIdx);
							intent.putExtra("ALLOW_EXCEPTION", false);
							startActivityForResult(intent, 10);
						}
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
				}
			};
			recyclerView.addOnItemTouchListener(itemClickListener);
			// Listener handed to the header decoration; the end of a header press acts like a
			// header tap and sets longPressing so the long click is not also handled.
			ItemDragListener headerClickListener = new ItemDragListener() {
				@Override
				public void onDragStarted(View view, int id, int position) {
				}

				@Override
				public void onDragEnded(View view, int id, int position) {
					if (requiredCount != 1) {
						longPressing = true;
						toggleSelection(AluminumSelectImageActivity.this, position);
					}
				}
			};
			// Builds the header decoration with dividers switched off and the header listener
			// attached.
			DividerDecoration.DividerBuilder builder = new DividerDecoration.DividerBuilder(1);
			builder.dividerId = R.drawable.divider;
			builder.enableDivider = false;
			builder.headerClickListener = headerClickListener;
			recyclerView.addItemDecoration(builder.create());
			recyclerView.setAdapter(imageAdapter);
		} else {
			imageAdapter.notifyDataSetChanged();
		}
		if (requiredCount > 1) {
			updatePreview();
		}
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {
				// 인스타그램 목록 끝에 도달하면 다음 사진을 불러온다
				if (!view.canScrollVertically(1)) {
					// More Instagram media is requested only when more than 23 items are already
					// listed.
					if (sourceType == 4 && itemIndices.size() > 23) {
						SharedPreferences sharedPreferences = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
						sessionToken = sharedPreferences.getString("account_instagram_session", "");
						// Raises the cap to the current count plus 100, so with 96 items listed
						// the next load stops at 196.
						maxMediaCount = itemIndices.size() + 100;
						if (!isLoading) {
							new InstagramLoadTask().execute();
						}
					}
				}
			}
		});
	}

	/**
	 * Renders page 0 of the frame with the selected photos in slot order and shows it in
	 * previewImage. pList has one entry per slot, found by positionY, with null for an empty slot;
	 * for example, with 3 slots and bookmarks at positionY 2 and 0 the order is [slot 0, null,
	 * slot 2].
	 */
	public final void updatePreview() {
		ArrayList<PhotoInfo> pList = LayoutHelpers.newList();
		ArrayList<BookmarkStore.Bookmark> inOrder = LayoutHelpers.newList();
		for (int i = 0; i < requiredCount; i++) {
			boolean found = false;
			for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
				BookmarkStore.Bookmark bm = BookmarkStore.bookmarks.get(j);
				// Slots are matched by positionY alone; onCreate creates a single row, so
				// positionX is 0 for every slot.
				if (bm.positionY == i) {
					inOrder.add(bm);
					found = true;
					break;
				}
			}
			if (!found)
				inOrder.add(null);
		}

		for (int a = 0; a < inOrder.size(); a++) {
			if (inOrder.get(a) == null) {
				pList.add(null);
			} else {
				BookmarkStore.Bookmark b = inOrder.get(a);
				PhotoInfo hInfo = new PhotoInfo();
				// A photo accepted below the slot minimum is passed to the renderer with hidden
				// set.
				hInfo.hidden = b.flagged;
				if (b.page == 0) {
					PhotoItem p = PhotoCache.findItem(b.bookId);
					if (p.path != null)
						hInfo.path = p.path;
					hInfo.timestamp = p.id;
					hInfo.checked = false;
					// Gallery photos take their rotation and size from their file.
					hInfo.updateRotationAndSize();
				} else {
					// bookId is used as the index into the session's entries; a bookmark past the
					// end of that list adds nothing to pList.
					if (BookmarkStore.sessions.elementAt(b.page).entries.size() <= b.bookId.intValue())
						continue;
					EntryList.ListEntry e = BookmarkStore.sessions.elementAt(b.page).entries.elementAt(b.bookId.intValue());
					// SNS photos are previewed from their local copy under the source's share
					// folder.
					String path = StoragePaths.snsSharePaths[b.page] + e.label;
					if (path != null)
						hInfo.path = path;
					hInfo.timestamp = e.entryId;
					hInfo.checked = true;
				}

				pList.add(hInfo);
			}
		}
		// Frame XML built from the cart item's frame, background, orientation value and layout,
		// then rendered into a bitmap together with sharedConfig.
		String frameXmlPath = AluminumCatalog.getFrameXml(cartItem.frameFile, cartItem.backgroundFile, cartItem.uuid, cartItem.layoutFile, this);
		Bitmap bm = PageRenderer.renderPageBitmap(0, this, sharedConfig, pList, frameXmlPath, cartItem.frameFile);
		if (bm != null && !bm.isRecycled()) {
			previewImage.setImageBitmap(bm);
		}
		previewImage.setAdjustViewBounds(true);
		// 35dp of padding on the left and right of the preview image.
		int dimension = AppUtils.dipToPx(this, 35.0F);
		previewImage.setPadding(dimension, 0, dimension, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnAllRemoveSelected: // 모두취소, 전체선택해제
				// Clears the selected flag on gallery photos before the bookmarks themselves are
				// dropped.
				for (BookmarkStore.Bookmark bm : BookmarkStore.bookmarks) {
					if (bm.page == 0) {
						PhotoCache.findItem(bm.bookId).selected = false;
						continue;
					}
					EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bm.page).entries.elementAt(bm.bookId.intValue());
					entry.getClass();
				}

				// Frees every slot of row 0, the single row created in onCreate.
				for (int i = 0; i < requiredCount; i++) {
					selectionGrid.get(0).set(i, Boolean.FALSE);
				}

				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).expanded) {
						items.get(i).expanded = false;
					}
				}

				autoSelecting = false;
				BookmarkStore.bookmarks.clear();
				refreshList();
				break;

			case R.id.btnAllSelect: {
				// The select-all button is hidden in onCreate, so this path runs only if the view
				// is shown again elsewhere.
				int count;
				if (sourceType != 0) {
					count = BookmarkStore.sessions.elementAt(sourceType).count; // sns 사진 개수
				} else {
					// 모든사진이면 전체 개수, 아니면 현재 앨범 사진 개수
					count = selectedGalleryId < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(selectedGalleryId);
				}
				totalCount = count;
				// With autoSelecting false, autoSelectFrom checks one photo at a time and stops at
				// each warning.
				autoSelecting = false;
				autoSelectFrom(0); // 첫번째 사진부터 자동선택
				return;
			}

			case R.id.btnBack: // "< 뒤로가기"
				onBackPressed();
				return;

			case R.id.btnNext: // "다음"
				// Moving on needs exactly requiredCount bookmarks.
				if (BookmarkStore.bookmarks.size() != requiredCount) {
					new ConfirmDialog(this, requiredCount + "장을 선택해 주십시오.").show();
					return;
				}
				proceedToEdit();
				return;

			case R.id.btnSNSFacebook: { // 페이스북
				// A session count of 0 opens the login screen instead; its result code 23 makes
				// onActivityResult switch to this source.
				snsMenuOpen = false;
				if (BookmarkStore.sessions.elementAt(3).count == 0) { // 로그인 되어 있지 않으면
					Intent i = new Intent(this, FacebookLoginActivity.class);
					startActivityForResult(i, 23);
					overridePendingTransition(0, 0);
					return;
				}
				sourceType = 3;
				titleView.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				galleryListLayout.setVisibility(View.GONE);
				ImageView galleryImageF = findViewById(R.id.imageGallerySelect);
				galleryImageF.setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE); // sns버튼
				itemIndices.clear();
				// SNS lists start with every entry of the session, in session order.
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) // sns에서 가져옴
					itemIndices.add(i);
				// sortItems sorts only gallery photos; for an SNS source it just builds one plain
				// photo row per index.
				sortItems(0); // 최신 우선순서 정렬
				return;
			}

			// Same flow as the Facebook button, using session 2 and request code 22.
			case R.id.btnSNSGoogle: { // 구글드라이브
				snsMenuOpen = false;
				if (BookmarkStore.sessions.elementAt(2).count == 0) { // 로그인 되어 있지 않으면
					Intent i = new Intent(this, GoogleSignInActivity.class);
					startActivityForResult(i, 22);
					overridePendingTransition(0, 0);
					return;
				}
				sourceType = 2;
				titleView.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				galleryListLayout.setVisibility(View.GONE);
				ImageView galleryImageG = findViewById(R.id.imageGallerySelect);
				galleryImageG.setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE); // sns버튼
				itemIndices.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) // sns에서 가져옴
					itemIndices.add(i);
				sortItems(0); // 최신 우선순서 정렬
				return;
			}

			// Same flow for session 4, with request code 24 for the login result.
			case R.id.btnSNSInstagram: { // 인스타그램
				snsMenuOpen = false;
				if (BookmarkStore.sessions.elementAt(4).count == 0) { // 로그인 되어 있지 않으면
					Intent i = new Intent(this, InstagramLoginActivity.class);
					startActivityForResult(i, 24);
					overridePendingTransition(0, 0);
					return;
				}
				sourceType = 4;
				titleView.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				galleryListLayout.setVisibility(View.GONE);
				ImageView galleryImageI = findViewById(R.id.imageGallerySelect);
				galleryImageI.setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE); // sns버튼
				itemIndices.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) // sns에서 가져옴
					itemIndices.add(i);
				sortItems(0); // 최신 우선순서 정렬
				return;
			}

			// Same flow for session 1, with request code 21 for the login result.
			case R.id.btnSNSKakao: { // 카카오
				snsMenuOpen = false;
				if (BookmarkStore.sessions.elementAt(1).count == 0) { // 로그인 되어 있지 않으면
					Intent i = new Intent(this, NewKaKaoLoginActivity.class);
					startActivityForResult(i, 21);
					overridePendingTransition(0, 0);
					return;
				}
				sourceType = 1;
				titleView.setText("카카오스토리");
				ImageView galleryImage = findViewById(R.id.imageGallerySelect);
				galleryImage.setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				galleryListLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.GONE); // sns버튼
				itemIndices.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) // sns에서 가져옴
					itemIndices.add(i);
				sortItems(0); // 최신 우선순서 정렬
				return;
			}

			case R.id.btnSNSPhone: // [내 전화번호] 클릭시 서브메뉴
			case R.id.txtDetailTitle:
				// The menu is open: it is closed, and the gallery album list is rebuilt or the
				// current SNS source is reopened.
				if (snsMenuOpen) {
					snsMenuOpen = false;
					if (sourceType == 0) {
						populateGalleryList();
						return;
					}
					// sns 버튼 각각의 클릭 이벤트
					int resID;
					if (sourceType == 1)
						resID = R.id.btnSNSKakao;
					else if (sourceType == 2)
						resID = R.id.btnSNSGoogle;
					else if (sourceType == 3)
						resID = R.id.btnSNSFacebook;
					else if (sourceType == 4)
						resID = R.id.btnSNSInstagram;
					else
						return;
					// The session already has a count, so re-dispatching to its button skips the
					// login and just rebuilds that list.
					onClick(findViewById(resID));
					return;
				}
				// Opens the menu, hiding the photo grid, the preview and the preview toggle.
				galleryListLayout.setVisibility(View.VISIBLE);
				titleView.setText("모든 사진");
				ImageView galleryImage = findViewById(R.id.imageGallerySelect);
				galleryImage.setImageResource(R.drawable.icon_blue_drop_up);
				upDownButton.setVisibility(View.GONE);
				previewLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.VISIBLE); // sns버튼들만 나오는 메뉴 레이아웃
				snsMenuOpen = true;
				return;

			case R.id.btnUpDownPreview: // 프리뷰 보임/안보임
				// Collapsing the preview shows the bottom strip, which is then refreshed by
				// updateSelectedInfo after the switch.
				if (previewExpanded) {
					previewLayout.setVisibility(View.GONE); // 하단 미리보기 레이아웃
					bottomLayout.setVisibility(View.VISIBLE);
					upDownButton.setBackgroundResource(R.drawable.btn_down);
					previewExpanded = false;
					break;
				}
				previewLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				upDownButton.setBackgroundResource(R.drawable.btn_up);
				previewExpanded = true;
				// Expanding the preview re-renders it, since it may be stale after changes made
				// while collapsed.
				updatePreview();
				return;

			case R.id.txtSortType: { // 정렬방식 변경
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("정렬방식선택");
				builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is 0 or 1, the two entries of sortOptions.
						sortOrder = which;
						sortItems(which);
					}
				});
				builder.create().show();
				return;
			}

			default:
				return;
		}

		// Reached only from the remove-all case and from collapsing the preview.
		updateSelectedInfo();
	}

	/**
	 * Sets a header's expanded flag to true when every child photo has a bookmark from the current
	 * source. The loop stops at the first unselected child, so i reaches the child count only if
	 * all were found; with 3 children and the second unselected, i stops at 1 and the flag becomes
	 * false. A header with no children becomes true.
	 */
	public final void updateHeaderState(int headerPosition) {
		ListItem<Integer> current = items.get(headerPosition);
		int i;
		for (i = 0; i < current.childIndices.size(); i++) {
			ListItem<Integer> child = items.get(current.childIndices.get(i));
			int imageIdx = child.data.intValue();
			Long itemTime;
			if (sourceType == 0) {
				itemTime = PhotoCache.items.elementAt(imageIdx).id;
			} else {
				itemTime = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(imageIdx).entryId;
			}
			int pos = -1;
			for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
				if (BookmarkStore.bookmarks.get(j).bookId.equals(itemTime) && BookmarkStore.bookmarks.get(j).page == sourceType) {
					pos = j;
					break;
				}
			}
			if (pos < 0) {
				break;
			}
		}
		// 모든 하위 사진이 선택되었을 때만 헤더를 선택 상태로
		current.expanded = i == current.childIndices.size();
	}

	/**
	 * Returns the position in items of the photo row whose data equals itemIndices at imageIdx, or
	 * 0 if no row matches. Callers read that row's header field to get to its header.
	 */
	public final int findHeaderPosition(int imageIdx) {
		int position = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).itemType == 2 && itemIndices.get(imageIdx).equals(items.get(i).data)) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * Walks the candidates from startIndex and adds photos to free slots until totalCount is
	 * reached or every slot is full. With autoSelecting set it adds every fitting photo in one
	 * loop. Otherwise it checks one photo: a fitting photo is added and the method calls itself
	 * for the next index, while a failing photo opens a warning dialog whose dismissal continues
	 * the walk.
	 */
	public final void autoSelectFrom(int startIndex) {
		currentIndex = startIndex;
		if (currentIndex < totalCount && BookmarkStore.bookmarks.size() < requiredCount) {
			if (autoSelecting) {
				// 조건에 맞는 사진을 한 번에 자동 선택
				int count;
				// The count is refreshed, because the current source or album may have changed
				// since the button set it.
				if (sourceType != 0) {
					count = BookmarkStore.sessions.elementAt(sourceType).count;
				} else {
					count = selectedGalleryId < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(selectedGalleryId);
				}
				totalCount = count;
				for (int i = 0; i < totalCount && BookmarkStore.bookmarks.size() < requiredCount; i++) {
					BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
					PhotoItem item;
					EntryList.ListEntry entry;
					int width;
					int height;
					String imageType;
					long fileSize;
					if (sourceType == 0) {
						// Gallery candidates are read through itemIndices, so they follow the
						// current sort order; SNS candidates are read from the session in entry
						// order.
						item = PhotoCache.items.elementAt(itemIndices.get(i).intValue());
						width = item.width;
						height = item.height;
						bookmark.page = 0;
						bookmark.bookId = item.id;
						imageType = item.extension;
						fileSize = item.size;
						entry = null;
					} else {
						entry = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
						width = entry.width;
						height = entry.height;
						bookmark.page = sourceType;
						bookmark.bookId = entry.entryId;
						imageType = entry.imageUrl;
						item = null;
						// SNS entries carry no file size here, so a value that passes the 30MB
						// test is used.
						fileSize = 31457280L;
					}
					// First free slot in row 0, falling back to slot 0 when all are taken.
					int slot = 0;
					while (true) {
						if (slot >= requiredCount) {
							slot = 0;
							break;
						}
						if (!selectionGrid.get(0).get(slot)) {
							break;
						}
						slot++;
					}
					int targetWidth = sizeLimits.get(0).get(slot).width;
					int targetHeight = sizeLimits.get(0).get(slot).height;
					if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)) {
						// The width and height are swapped when the photo and the slot have the
						// same orientation, and the check below compares height against the target
						// width. Same orientation therefore compares width to width; different
						// orientation compares rotated. For a 1800x2400 slot, a 3000x4000 photo is
						// swapped and passes with 3000 against 1800, and a 4000x3000 photo is not
						// swapped and passes with 3000 against 1800.
						if ((width <= height || targetWidth >= targetHeight) && (width >= height || targetWidth <= targetHeight)) {
							int temp = width;
							width = height;
							height = temp;
						}
						// A photo is added only if it fits the slot, has an accepted type, stays
						// within 13000 pixels per side and is at most 30MB; photos that fail are
						// skipped silently in this mode.
						if (height >= targetWidth && width >= targetHeight && (imageType.equalsIgnoreCase("jpg") || imageType.equalsIgnoreCase("jpeg")
								|| imageType.equalsIgnoreCase("png") || imageType.equalsIgnoreCase("heic")
								|| imageType.equalsIgnoreCase("heif")) && height <= 13000 && width <= 13000 && fileSize <= 31457280L) {
							bookmark.positionX = 0;
							bookmark.positionY = slot;
							BookmarkStore.bookmarks.add(bookmark);
							selectionGrid.get(0).set(slot, Boolean.TRUE);
							if (sourceType == 0) {
								item.selected = true;
							}
						}
					}
					// Keeps the header check of this candidate's row current while the loop runs.
					updateHeaderState(items.get(findHeaderPosition(i)).header);
				}
				refreshList();
				updateSelectedInfo();
				refreshList();
				if (previewExpanded) {
					updatePreview();
				} else {
					updateSelectedInfo();
				}
				// The bulk pass runs once; the next select-all starts in step-by-step mode again.
				autoSelecting = false;
				return;
			}

			// Step-by-step mode checks only the photo at currentIndex.
			BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
			int width0;
			int height0;
			String itemPath0;
			String imageType0;
			EntryList.ListEntry entry0;
			PhotoItem item0;
			long time0;
			if (sourceType == 0) {
				item0 = PhotoCache.items.elementAt(itemIndices.get(currentIndex).intValue());
				bookmark.bookId = item0.id;
				bookmark.page = 0;
				if (item0.width == 0 || item0.height == 0) {
					item0.loadDimensions();
					item0.exif = PageRenderer.readExif(item0.path);
				}
				width0 = item0.width;
				height0 = item0.height;
				imageType0 = item0.extension;
				itemPath0 = item0.path;
				// time0 carries the file size in bytes and is compared against the 30MB limit
				// below.
				time0 = item0.size;
				entry0 = null;
			} else {
				entry0 = BookmarkStore.sessions.elementAt(sourceType).entries.get(currentIndex);
				bookmark.bookId = entry0.entryId;
				bookmark.page = sourceType;
				width0 = entry0.width;
				height0 = entry0.height;
				imageType0 = entry0.imageUrl;
				itemPath0 = StoragePaths.snsSharePaths[bookmark.page] + entry0.label;
				time0 = 31457280L;
				item0 = null;
			}

			int x = 0;
			int y = 0;
			boolean found0 = false;
			for (int j = 0; j < selectionGrid.size(); j++) {
				for (int k = 0; k < selectionGrid.get(j).size(); k++) {
					if (!selectionGrid.get(j).get(k)) {
						y = k;
						x = j;
						found0 = true;
						break;
					}
				}
				if (found0) {
					break;
				}
			}
			// Minimum size of the first free slot, found the same way as on a tap.
			int targetwidth = sizeLimits.get(x).get(y).width;
			int targetheight = sizeLimits.get(x).get(y).height;

			PhotoWarningDialog warningDialog = new PhotoWarningDialog(this);
			warningDialog.local = bookmark.page != 0;
			if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)) {
				// Puts the shorter side in width0 before comparing against the slot minimum, so a
				// 4000x3000 photo is checked as 3000x4000.
				if (width0 > height0) {
					int temp = height0;
					height0 = width0;
					width0 = temp;
				}
				// Each failing check adds one warning type, in this order: "PNG" for an
				// unsupported type, "LOW" for too few pixels, "HIGH" for more than 13000, and
				// "SIZE" for more than 30MB. A warned photo is not added.
				if (!imageType0.equalsIgnoreCase("jpg") && !imageType0.equalsIgnoreCase("jpeg")
						&& !imageType0.equalsIgnoreCase("png") && !imageType0.equalsIgnoreCase("heic")
						&& !imageType0.equalsIgnoreCase("heif")) {
					warningDialog.photoPaths.add(itemPath0);
					warningDialog.photoTypes.add("PNG");
				} else if (width0 >= targetwidth && height0 >= targetheight) {
					if (width0 <= 13000 && height0 <= 13000) {
						if (time0 <= 31457280L) { // 30MB
							if (bookmark.page == 0) {
								item0.selected = true;
							}
							BookmarkStore.bookmarks.add(bookmark);
							updateHeaderState(items.get(findHeaderPosition(currentIndex)).header);
							// Advances past the accepted photo and stops once the end is reached
							// or every slot is full; otherwise it recurses, one call per accepted
							// photo.
							if (++currentIndex >= totalCount || BookmarkStore.bookmarks.size() >= requiredCount) {
								autoSelecting = false;
								refreshList();
								if (previewExpanded) {
									updatePreview();
								} else {
									updateSelectedInfo();
								}
								return;
							}
							autoSelectFrom(currentIndex);
						} else {
							warningDialog.photoPaths.add(itemPath0);
							warningDialog.photoTypes.add("SIZE");
						}
					} else {
						warningDialog.photoPaths.add(itemPath0);
						warningDialog.photoTypes.add("HIGH");
					}
				} else {
					warningDialog.photoPaths.add(itemPath0);
					warningDialog.photoTypes.add("LOW");
				}
			} else {
				// The photo is already selected, so the walk just moves on.
				if (++currentIndex >= totalCount || BookmarkStore.bookmarks.size() >= requiredCount) {
					autoSelecting = false;
					refreshList();
					if (previewExpanded) {
						updatePreview();
					} else {
						updateSelectedInfo();
					}
					return;
				}
				updateHeaderState(items.get(findHeaderPosition(currentIndex - 1)).header);
				autoSelectFrom(currentIndex);
			}

			// Dismissing the warning without skipping moves past the warned photo. keepSelecting
			// then becomes autoSelecting, so the next call can switch to the bulk loop. A skipped
			// dismissal stops the walk.
			if (warningDialog.photoPaths.size() > 0) {
				warningDialog.show();
				warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface note) {
						PhotoWarningDialog dialog = (PhotoWarningDialog) note;
						if (!dialog.skipped) {
							updateHeaderState(items.get(findHeaderPosition(currentIndex)).header);
							int next = ++currentIndex;
							autoSelecting = dialog.keepSelecting;
							if (next < totalCount) {
								if (BookmarkStore.bookmarks.size() < requiredCount) {
									autoSelectFrom(currentIndex);
									return;
								}
							}
							autoSelecting = false;
							refreshList();
							if (previewExpanded) {
								updatePreview();
							} else {
								updateSelectedInfo();
							}
						}
					}
				});
			}
			return;
		}
		// Nothing left to check, or every slot is full, so only the views are refreshed.
		refreshList();
		if (previewExpanded) {
			updatePreview();
		} else {
			updateSelectedInfo();
		}
	}

	public AluminumSelectImageActivity() {
		new Vector<>();
		visibleLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);
		// Rechecks every 50ms until the image layout has been measured. It then loads new photos,
		// builds the album list, stops the inherited loading handler, hides the loading view and
		// shows the gallery help.
		layoutWaitHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				if (imageLayout.getWidth() <= 0) {
					AluminumSelectImageActivity.this.layoutWaitHandler.sendEmptyMessageDelayed(0, 50L);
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
		loadWaitHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				// Differing counts mean the gallery cache is still loading, so the check repeats
				// every 50ms.
				if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
					// 로딩이 끝날 때까지 대기
					AluminumSelectImageActivity.this.loadWaitHandler.sendEmptyMessageDelayed(0, 50L);
				} else {
					AluminumSelectImageActivity.this.layoutWaitHandler.sendEmptyMessage(0);
				}
				return true;
			}
		});
		// Shows the next of twelve frames every 100ms while the imgApplying view exists;
		// DownloadImageTask removes its pending message to stop it.
		animationHandler = new Handler() {
			public int imgCnt = 0;

			@Override
			public void handleMessage(Message msg) {
				if (findViewById(R.id.imgApplying) == null)
					return;
				// imgCnt is incremented before it is used, so the first message shows frame 02 and
				// frame 01 appears only after the wrap from 12 to 0.
				imgCnt++;
				if (imgCnt == 12) // 이미지 수에 맞게
					imgCnt = 0;
				switch (imgCnt) {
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
				AluminumSelectImageActivity.this.animationHandler.sendEmptyMessageDelayed(0, 100L);
			}
		};
	}

	/**
	 * Refreshes the bottom strip: the count text reads selected over required, and the horizontal
	 * list shows the bookmarked photos. Its adapter is created once, with a delete listener
	 * attached to each thumbnail.
	 */
	public final void updateSelectedInfo() {
		final HorizontalListView listView = findViewById(R.id.selPhotoListView);

		if (findViewById(R.id.txtSelInfo) != null && BookmarkStore.bookmarks != null) {
			TextView text = findViewById(R.id.txtSelInfo);
			StringBuilder info = new StringBuilder();
			info.append("<font color='#ffc73c'>");
			TextFormatter.appendSize(BookmarkStore.bookmarks, info, "</font>장 / <font color='#ffffff'>");
			TextFormatter.setText(info, requiredCount, "</font>장", text);

			if (faceOptions == null) {
				// Removes the bookmark stored in the tapped view's tag, frees its slot and, for a
				// gallery photo, clears its selected flag and updates its header when that photo
				// is in the list on screen.
				View.OnClickListener deleteListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BookmarkStore.Bookmark bm = (BookmarkStore.Bookmark) v.getTag();
						BookmarkStore.remove(BookmarkStore.bookmarks, bm);

						// 선택 해제
						selectionGrid.get(bm.positionX).set(bm.positionY, Boolean.FALSE);
						if (bm.page == 0) {
							PhotoItem item = PhotoCache.findItem(bm.bookId);
							item.selected = false;
							// The photo's header is looked up in the list currently shown, if the
							// photo is there.
							if (sourceType == 0) {
								// Rows store PhotoCache.items indices as data, so the photo's
								// index in that list finds its row.
								int imageIdx = PhotoCache.items.indexOf(item);
								for (int i = 0; i < items.size(); i++) {
									if (items.get(i).itemType == 2 && items.get(i).data.intValue() == imageIdx) {
										updateHeaderState(items.get(i).header);
										break;
									}
								}
							}
						} else {
							EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bm.page).entries.get(bm.bookId.intValue());
							entry.getClass();
						}
						refreshList();
						updateSelectedInfo();
					}
				};
				listView.setAdapter(faceOptions = new FaceCheckConfig(this, deleteListener, displayOptions, imageLoader));
			}
			faceOptions.notifyDataSetChanged();

			// Scrolls the strip to its last thumbnail 300ms later, after the adapter change has
			// been laid out, passing 80dp in pixels for the item width.
			new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message m) {
					ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, AppUtils.dipToPx(AluminumSelectImageActivity.this, 80.0F), listView);
					return true;
				}
			}).sendEmptyMessageDelayed(0, 300L); // 하단리스트 업데이트
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 10) { // 확대보기 화면 결과
				// In single-pick mode a selection made in the viewer goes straight to the editor.
				if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
					proceedToEdit();
					return;
				}
				// The viewer's grid replaces the local one; the bookmarks themselves are shared
				// through BookmarkStore.
				selectionGrid = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
				refreshList();
				if (!previewExpanded) {
					updateSelectedInfo();
				}
			} else {
				if (requestCode == 21) { // 카카오 로그인
					sourceType = 1;
					titleView.setText("카카오스토리");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					galleryListLayout.setVisibility(View.GONE);
					ImageView galleryImage = findViewById(R.id.imageGallerySelect);
					galleryImage.setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE); // sns버튼
					itemIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) // sns에서 가져옴
						itemIndices.add(i);
				} else if (requestCode == 22) { // 구글 로그인
					sourceType = 2;
					titleView.setText("구글드라이브");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					galleryListLayout.setVisibility(View.GONE);
					ImageView galleryImage = findViewById(R.id.imageGallerySelect);
					galleryImage.setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE); // sns버튼
					itemIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) // sns에서 가져옴
						itemIndices.add(i);
				} else if (requestCode == 23) { // 페이스북 로그인
					sourceType = 3;
					titleView.setText("페이스북");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					galleryListLayout.setVisibility(View.GONE);
					ImageView galleryImage = findViewById(R.id.imageGallerySelect);
					galleryImage.setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE); // sns버튼
					itemIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) // sns에서 가져옴
						itemIndices.add(i);
				} else {
					// Any other request code is ignored.
					if (requestCode != 24) {
						return;
					}
					// 인스타그램 로그인
					sourceType = 4;
					titleView.setText("인스타그램");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					galleryListLayout.setVisibility(View.GONE);
					ImageView galleryImage = findViewById(R.id.imageGallerySelect);
					galleryImage.setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE); // sns버튼
					itemIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) // sns에서 가져옴
						itemIndices.add(i);
				}
				// Rebuilds the list for the source chosen above; SNS lists are not reordered by
				// sortItems.
				sortItems(0); // 최신 우선순서 정렬
			}
		}
	}

	@Override
	public void onBackPressed() {
		Dialog dialog = new LabeledConfirmDialog(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((LabeledConfirmDialog) dialog).confirmed) {
					Intent intent = new Intent(AluminumSelectImageActivity.this, AluminumFrameDesignSelectActivity.class);
					intent.putExtra("size", cartItem.frameFile);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);

		cartItem = (CartItem) getIntent().getSerializableExtra("AluminumFrame");
		requiredCount = cartItem.pageCount; // 사진 할당 갯수

		ArrayList<Boolean> pageSelections = new ArrayList<>();
		ArrayList<ImageSize> pageSizeLimits = new ArrayList<>();

		for (int i = 0; i < requiredCount; i++) {
			pageSelections.add(Boolean.FALSE);
			// The options are loaded in every slot iteration; the loop keeps the sizeInfo of the
			// last option whose bookSize equals the frame file.
			ArrayList<PrintOption> priceItems = AluminumCatalog.loadOptions(this, false);
			String size = "";
			for (int c = 0; c < priceItems.size(); c++) {
				if (priceItems.get(c).bookSize.equals(cartItem.frameFile)) {
					size = priceItems.get(c).sizeInfo;
				}
			}
			// sizeInfo ends in a 3-character suffix that is stripped before splitting on "x". For
			// example, "297x420 mm" becomes w=297, h=420 after the suffix goes. A size shorter than 3
			// characters adds no limit for that slot, so slot lookups can go out of range.
			if (size.length() - 3 >= 0) {
				String[] sizes = size.substring(0, size.length() - 3).split("x");
				float w = Float.parseFloat(sizes[0]);
				float h = Float.parseFloat(sizes[1]);
				// 가로형이면 긴 쪽을 가로로, 아니면 긴 쪽을 세로로
				if (cartItem.uuid.equals("width") ? !(w > h) : w > h) {
					float temp = w;
					w = h;
					h = temp;
				}
				StringBuilder builder = new StringBuilder();
				// Dividing by 25.4 turns millimetres into inches, so 297 becomes 11.69.
				MeasureFormatter.appendWithSeparator(w, 25.4, builder, "x");
				String mmSize = MeasureFormatter.toSizeString(h, 25.4, builder);

				float pxWidth = sharedConfig.getWidth();
				// Minimum pixel size for slot i, computed by PageRenderer from the page size, the
				// printed size string and this slot's frame width or height.
				int dpiLimitX = PageRenderer.computeScaledWidth(150, pxWidth, sharedConfig.getHeight(), mmSize, sharedConfig.frames.get(i).width, mmSize);
				int dpiLimitY = PageRenderer.computeScaledHeight(150, sharedConfig.getWidth(), sharedConfig.getHeight(), mmSize, sharedConfig.frames.get(i).height, mmSize);
				ImageSize limits = new ImageSize();
				limits.width = dpiLimitX;
				limits.height = dpiLimitY;
				pageSizeLimits.add(limits);
			}
		}
		// A single row is added, which is why the other methods read slots from row 0.
		selectionGrid.add(pageSelections);
		sizeLimits.add(pageSizeLimits);

		titleView = findViewById(R.id.txtDetailTitle);
		titleView.setOnClickListener(this);
		findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);

		listLayout = findViewById(R.id.layoutList);
		loadingLayout = findViewById(R.id.layoutLoading);
		RelativeLayout newLoadingLayout = findViewById(R.id.layoutNewLoading);
		snsBottomLayout = findViewById(R.id.layoutSNSBottom); // sns버튼이 있는 메뉴
		bottomLayout = findViewById(R.id.layoutBottom);

		// 가로 썸네일 관련 리스트
		LinearLayout selPhotoList = findViewById(R.id.selPhotoList);

		ScrollView galleryList = findViewById(R.id.GalleryList);
		GridView imageGrid = findViewById(R.id.ImageGrid);
		galleryListLayout = findViewById(R.id.layoutSubPhone); // [내전화번호] 클릭시 서브 메뉴
		recyclerView = findViewById(R.id.recyclerView); // 멀티 선택

		imageLayout = findViewById(R.id.layoutImage); // 썸네일 그리드뷰 레이아웃
		imageLayout.setVisibility(View.GONE);

		// 좌측 상단 : [< 뒤로가기]
		findViewById(R.id.btnBack).setOnClickListener(this);
		// 우측 상단 : [다음]
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
		findViewById(R.id.btnAllSelect).setOnClickListener(this);
		findViewById(R.id.txtSortType).setOnClickListener(this);
		// 맨 하단
		findViewById(R.id.btnSNSPhone).setOnClickListener(this);
		findViewById(R.id.btnSNSKakao).setOnClickListener(this);
		findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
		findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
		findViewById(R.id.btnSNSInstagram).setOnClickListener(this);

		previewLayout = findViewById(R.id.layoutPreview);
		previewLayout.setVisibility(View.GONE);

		upDownButton = findViewById(R.id.btnUpDownPreview);
		upDownButton.setVisibility(View.GONE);
		upDownButton.setOnClickListener(this);

		// A single-photo order needs no Next button because a selection goes to the editor at
		// once; a multi-photo order shows the preview image instead of the side panels.
		if (requiredCount <= 1) {
			findViewById(R.id.btnNext).setVisibility(View.GONE);
		} else {
			findViewById(R.id.gallery).setVisibility(View.GONE);
			findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
			findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
			previewImage = findViewById(R.id.imgView);
			previewImage.setVisibility(View.VISIBLE);
		}
		// Binds the still empty list so the adapter exists before any data arrives.
		refreshList();
		updateSelectedInfo();

		if (requiredCount > 1) // 사진 여러장 대응
			updatePreview();

		snsBottomLayout.setVisibility(View.GONE); // sns버튼
		galleryListLayout.setVisibility(View.GONE); // [내 전화번호] 클릭시 나오는 서브메뉴

		imageLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE); // loading
		// The select-all button is hidden on this screen.
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE); // 전체선택 부분 숨김

		// 캐시 로딩이 끝난 뒤 갤러리 목록 구성
		loadWaitHandler.sendEmptyMessageDelayed(0, 50L);

		try {
			Vector<EntryList.ListEntry> entryInfo = BookmarkStore.sessions.elementAt(4).entries;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!firstResume) {
			if (loadNewPhotos())
				populateGalleryList();
		} else
			firstResume = false;
	}

	/**
	 * Rebuilds the album menu: row 0 is all photos with id -1, followed by one row per album.
	 * Clicking a row lists that album's photos, and while building it clicks the row that should
	 * be open, which is all photos on the first build.
	 */
	public final void populateGalleryList() {
		listLayout.removeAllViews();

		int albumCount = PhotoCache.albums.size();

		LayoutInflater inflater = LayoutInflater.from(this);

		for (int index = 0; index < albumCount + 1; index++) {
			final View item = inflater.inflate(R.layout.selgallery_item, null);

			final int galleryId;
			if (index == 0) {
				// 모든 사진
				((TextView) item.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				TextView countText = item.findViewById(R.id.txtTotalCount);
				CountTextFormatter.setCount(PhotoCache.items, new StringBuilder(), "장", countText);

				if (PhotoCache.albums.size() > 0) {
					PhotoCache.PhotoAlbum alb = PhotoCache.albums.elementAt(0);

					// Errors and out-of-memory failures while loading a cover image leave the
					// cover empty.
					try {
						String path = "file://" + PhotoCache.findItem(alb.firstItemId).path;
						imageLoader.displayImage(path, (ImageView) item.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				galleryId = -1;
			} else {
				PhotoCache.PhotoAlbum gallery = PhotoCache.albums.elementAt(index - 1);
				galleryId = gallery.albumId;

				((TextView) item.findViewById(R.id.txtGalleryName)).setText(gallery.bucketName);
				TextView countText = item.findViewById(R.id.txtTotalCount);
				TextFormatter.setText(new StringBuilder(), gallery.itemCount, "장", countText);

				try {
					String path = "file://" + PhotoCache.findItem(gallery.firstItemId).path;
					imageLoader.displayImage(path, (ImageView) item.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			item.setTag(Integer.valueOf(galleryId));

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// 앨범을 누르면 해당 앨범의 사진 목록을 연다
					selectedGalleryId = (Integer) arg0.getTag();
					galleryListLayout.setVisibility(View.GONE);
					ImageView galleryImage = findViewById(R.id.imageGallerySelect);
					galleryImage.setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE); // sns버튼

					if (selectedGalleryId >= 0) {
						selectedGallery = PhotoCache.findAlbum(selectedGalleryId);
						if (selectedGallery == null)
							return;

						titleView.setText(selectedGallery.bucketName);
					} else {
						titleView.setText("모든 사진");
					}

					// Negative ids select every cached photo; otherwise only photos whose albumId
					// matches.
					itemIndices.clear();
					final int n = PhotoCache.items.size();
					for (int i = 0; i < n; i++) {
						PhotoItem e = PhotoCache.items.elementAt(i);

						if ((selectedGalleryId < 0) || (e.albumId == selectedGalleryId))
							itemIndices.add(Integer.valueOf(i));
					}
					snsMenuOpen = false;
					sourceType = 0;

					recyclerView.scrollToPosition(0);
					// The last chosen sort order is reused when an album is opened.
					sortItems(sortOrder);
				}
			};
			item.setOnClickListener(listener);

			// 앨범 썸네일 클릭시에도 같은 동작
			item.findViewById(R.id.imgGalleryPhoto).setTag(Integer.valueOf(galleryId));
			item.findViewById(R.id.imgGalleryPhoto).setOnClickListener(listener);

			// Reopens the row matching selectedGalleryId. Row 0 is clicked when this is the first
			// build or when "all photos" (-1) is chosen; album rows are clicked only when their id
			// matches, so a rebuild after picking an album reopens that album.
			if (!firstLoad && selectedGalleryId >= 0 || index != 0) {
				if (galleryId == selectedGalleryId)
					item.callOnClick();
			} else {
				// 첫화면만 모든사진이 선택되도록
				item.callOnClick();
				firstLoad = false;
			}

			// 마지막 구분선 숨김
			if (index == albumCount)
				item.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);

			listLayout.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Rebuilds items from itemIndices. For the gallery it sorts by dateTaken (orders 0 and 1) or
	 * by date (2 and 3), newest first for the even values, and starts a new header row whenever
	 * the date text changes. SNS lists get plain photo rows without headers, and order is ignored.
	 */
	public final void sortItems(int order) {
		items.clear();
		if (sourceType == 0) {
			if (order == 0) { // 최신 순
				Collections.sort(itemIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer a, Integer b) {
						// Comparing b to a gives descending order, newest first.
						return PhotoCache.items.elementAt(b).dateTaken.compareTo(PhotoCache.items.elementAt(a.intValue()).dateTaken);
					}
				});
			} else if (order == 1) { // 오래된 순
				Collections.sort(itemIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer a, Integer b) {
						return PhotoCache.items.elementAt(a).dateTaken.compareTo(PhotoCache.items.elementAt(b.intValue()).dateTaken);
					}
				});
			} else if (order == 2) { // 촬영일 최신 순
				Collections.sort(itemIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer a, Integer b) {
						return PhotoCache.items.elementAt(b).date.compareTo(PhotoCache.items.elementAt(a.intValue()).date);
					}
				});
			} else { // 촬영일 오래된 순
				Collections.sort(itemIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer a, Integer b) {
						return PhotoCache.items.elementAt(a).date.compareTo(PhotoCache.items.elementAt(b.intValue()).date);
					}
				});
			}

			ListItem<Integer> headerItem = null;
			// The "-1" start value differs from any real date text, so the first listed photo
			// opens a header.
			String previousDateText = "-1";
			int year = 0;
			int previousHeader = -1;
			String headerItemText = "";
			for (int i = 0; i < itemIndices.size(); i++) {
				Boolean b = PhotoCache.items.elementAt(itemIndices.get(i).intValue()).checked;
				// Photos whose checked flag is false get no row at all.
				if (b == null || b) {
					final String dateText = PhotoCache.items.elementAt(itemIndices.get(i).intValue()).date;
					if (!previousDateText.equals(dateText)) { // 날짜 header
						// An empty date or the epoch date string gets the "no shooting date"
						// header.
						if (dateText.equals("") || dateText.equals("1970.1.1"))
							headerItemText = "촬영일 없음";
						else {
							// The date is split on dots or on dashes; if neither gives three parts
							// it is read at fixed positions as four digits, two digits and two
							// digits.
							String[] dates = dateText.split("\\.");
							if (dates.length < 3)
								dates = dateText.split("-");
							int iyear;
							int iMonth;
							int iDay;
							if (dates.length < 3) {
								iyear = Integer.valueOf(dateText.substring(0, 4));
								iMonth = Integer.valueOf(dateText.substring(5, 7));
								iDay = Integer.valueOf(dateText.substring(8, 10));
							} else {
								iyear = Integer.valueOf(dates[0]);
								iMonth = Integer.valueOf(dates[1]);
								iDay = Integer.valueOf(dates[2]);
							}
							String dayOfWeekStr = androidx.fragment.app.WeekdaysAndRows.appendWeekday(iyear, iMonth, iDay, new StringBuilder(), "요일");

							// The year is left out when it equals the year of the previous header.
							if (year == iyear)
								headerItemText = String.format("%d월 %d일 %s", Integer.valueOf(iMonth), Integer.valueOf(iDay), dayOfWeekStr);
							else
								headerItemText = String.format("%d년 %d월 %d일 %s", Integer.valueOf(iyear), Integer.valueOf(iMonth), Integer.valueOf(iDay), dayOfWeekStr);
							year = iyear;
						}

						// Today's and yesterday's dates, in the form returned by PageRenderer, get
						// their own header text.
						if (dateText.equals(PageRenderer.getCurrentDate())) // "yyyy.M.d"
							headerItemText = "오늘";
						else if (dateText.equals(PageRenderer.getYesterdayDate()))
							headerItemText = "어제";

						// The previous header's children are complete at this point, so its check
						// state is computed before the next header starts.
						if (previousHeader != -1) {
							updateHeaderState(previousHeader);
						}

						headerItem = new ListItem<>(Integer.valueOf(0), 1, headerItemText); // 날짜별 header
						items.add(headerItem);

						previousHeader = items.size() - 1;
						previousDateText = dateText;
					}

					// The photo row stores its header's position so tap handlers can update that
					// header.
					items.add(new ListItem<Integer>(itemIndices.get(i), 2, headerItemText, previousHeader)); // 날짜별 이미지

					// The photo's orientation field receives this row's position in items.
					PhotoCache.items.elementAt(itemIndices.get(i).intValue()).orientation = items.size() - 1;
					if (headerItemText != null)
						headerItem.childIndices.add(items.size() - 1);
				}
			}
		} else {
			for (int i = 0; i < itemIndices.size(); i++) {
				items.add(new ListItem<Integer>(itemIndices.get(i), 2, ""));
			}
		}

		refreshList();

		if (previewExpanded) {
			previewLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			upDownButton.setBackgroundResource(R.drawable.btn_up);
			upDownButton.setVisibility(View.VISIBLE);
		} else {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			upDownButton.setBackgroundResource(R.drawable.btn_down);
			upDownButton.setVisibility(View.VISIBLE);
			updateSelectedInfo();
		}
		if (requiredCount == 1) {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			upDownButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Collects SNS photos that have no local file yet and appends one PhotoInfo per slot, in
	 * positionY order, to cartItem.decorations. The editor opens directly, or after SaveImagesTask
	 * has downloaded the missing files.
	 */
	public void proceedToEdit() { // 다음 클릭시 Edit 화면으로
		ArrayList<String> snsUrls = new ArrayList<String>(); // 다운로드할 주소
		ArrayList<String> fnames = new ArrayList<String>(); // 저장할 파일 경로

		for (int index = 0; index < BookmarkStore.bookmarks.size(); index++) {
			BookmarkStore.Bookmark bm = BookmarkStore.bookmarks.get(index);
			if (bm.page != 0) {
				EntryList.ListEntry sessionEntry = BookmarkStore.sessions.elementAt(bm.page).entries.elementAt(bm.bookId.intValue());
				// The local copy lives under the session's share folder with the entry label as
				// file name; the entry description is the download URL.
				if (!FileUtils.exists(new File(StoragePaths.snsSharePaths[bm.page] + sessionEntry.label))) {
					snsUrls.add(sessionEntry.description);
					fnames.add(StoragePaths.snsSharePaths[bm.page] + sessionEntry.label);
				}
			}
		}

		ArrayList<BookmarkStore.Bookmark> inOrder = LayoutHelpers.newList();
		// Positions 0 up to the bookmark count are filled from the bookmark with that positionY or
		// with null, so bookmarks at positionY 1 and 0 give [slot 0, slot 1].
		for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
			boolean found0 = false;
			for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
				BookmarkStore.Bookmark bm = BookmarkStore.bookmarks.get(j);
				if (bm.positionY == i) {
					inOrder.add(bm);
					found0 = true;
					break;
				}
			}
			if (!found0)
				inOrder.add(null);
		}

		for (int index = 0; index < inOrder.size(); index++) {
			if (inOrder.get(index) == null)
				cartItem.decorations.add(null);
			else {
				PhotoInfo hInfo = new PhotoInfo();
				BookmarkStore.Bookmark bm = inOrder.get(index);
				if (bm.page == 0) {
					PhotoItem item = PhotoCache.findItem(bm.bookId);
					hInfo.timestamp = item.id;
					hInfo.path = item.path;
					// Rotation in degrees from the photo's EXIF data.
					hInfo.rotation = AppUtils.getExifRotation(hInfo.path); // degree
					if ((item.width == 0) || (item.height == 0)) {
						item.loadDimensions();
						item.exif = PageRenderer.readExif(item.path);
					}
					hInfo.width = item.width;
					hInfo.height = item.height;
				} else {
					// SNS photos use the local file path and the sizes reported by the session
					// entry.
					EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bm.page).entries.get(bm.bookId.intValue());
					hInfo.timestamp = entry.entryId;
					hInfo.path = StoragePaths.snsSharePaths[bm.page] + entry.label;
					hInfo.rotation = AppUtils.getExifRotation(entry.description);
					hInfo.width = entry.width;
					hInfo.height = entry.height;
				}
				cartItem.decorations.add(hInfo);
			}
		}

		// If any SNS file is missing, the editor is opened by SaveImagesTask.onPostExecute once
		// the downloads have all succeeded.
		if (snsUrls.size() > 0) {
			SaveImagesTask task = new SaveImagesTask();
			task.sourceUrls = snsUrls;
			task.destPaths = fnames;
			task.execute();
		} else {
			AluminumEditActivity.book = cartItem.buildEditor(this);

			Intent intent = new Intent(this, AluminumEditActivity.class);
			intent.putExtra("AluminumFrame", cartItem);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Loads the Instagram media list through the Graph API. It first reads the account's
	 * media_count, then pages through /me/media 100 items at a time, collecting single images and
	 * the images inside carousel posts until the cap or the media count is reached, and decodes
	 * each image to learn its size. onPostExecute rebuilds session 4 from the collected lists.
	 */
	public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {
		public boolean bGoodToGo = true;
		public LoadingDialog dialog = null;

		@Override
		public Long doInBackground(URL... urls) {
			try {
				ArrayList<RequestParam> params = new ArrayList<RequestParam>();
				// 계정 정보 체크
				GraphApiClient graphAPI = new GraphApiClient(sessionToken);
				params.add(new RequestParam("fields", "account_type,id,media_count,username"));
				String response = graphAPI.request("GET", "/me", params);
				int totalMediaCount; // 인스타그램 전체 포스트 수
				// An empty reply counts as zero media, so the paging loop stops after the first
				// page.
				if (!response.equals("")) {
					JSONObject responseData = (JSONObject) new JSONTokener(response).nextValue();
					if (responseData.has("id")) {
						responseData.getString("id");
					}
					if (responseData.has("media_count")) {
						totalMediaCount = responseData.getInt("media_count");
					} else {
						totalMediaCount = 0;
					}
				} else {
					totalMediaCount = 0;
				}

				params.clear();
				params.add(new RequestParam("limit", String.valueOf(100)));
				params.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

				String mediaResponse = new GraphApiClient(sessionToken).request("GET", "/me/media", params).replace("\n", "").replace("\r", "");
				Boolean isContentLoading = Boolean.FALSE;
				// Each pass parses one page; the request for the next page is made before this
				// page's items are read, and its reply is parsed on the next pass.
				do {
					isContentLoading = Boolean.FALSE;
					if (!mediaResponse.equals("")) {
						// 응답에 줄바꿈이 있으면 파싱이 실패하므로 제거
						mediaResponse = mediaResponse.replace("\n", "").replace("\r", "");
						JSONArray dataArray = null;
						JSONObject responseData = null;
						try {
							responseData = (JSONObject) new JSONTokener(mediaResponse).nextValue();
						} catch (Exception exc) {
						}
						JSONObject paging;
						if (responseData != null) {
							paging = responseData.getJSONObject("paging");
						} else {
							paging = null;
						}
						// A next link means more pages exist; its reply becomes mediaResponse for
						// the next pass.
						if (paging != null && paging.has("next")) { // 다음 페이지가 남아 있을 경우
							isContentLoading = Boolean.TRUE;
							String nextPage = paging.getString("next");
							mediaResponse = AppUtils.getHttpsPage(AluminumSelectImageActivity.this, nextPage);
						} else {
							isContentLoading = Boolean.FALSE;
						}

						int listCount;
						if (responseData != null) {
							dataArray = responseData.getJSONArray("data");
							listCount = dataArray.length();
						} else {
							listCount = 0;
						}
						// 목록 최대 갯수를 넘기면 더 추가하지 않는다
						if (mediaUrls.size() < maxMediaCount && dataArray != null) {
							// Items are taken until the collected URL count reaches maxMediaCount.
							for (int j = 0; j < listCount && mediaUrls.size() < maxMediaCount; j++) {
								String id = dataArray.getJSONObject(j).getString("id"); // 사진 고유 아이디
								// On reload, a known id was already loaded, so that item is skipped.
								if (mediaIds.contains(id)) { // 이미 존재하면 건너뛰기
									continue;
								}

								JSONObject data = dataArray.getJSONObject(j);
								if (data.getString("media_type").equals("IMAGE")) { // 싱글인지 멀티인지 구분
									String mediaUrl = data.getString("media_url");

									// A URL already collected ends the scan of this page.
									if (mediaUrls.contains(mediaUrl)) { // 기존에 보유 하고 있으면 빠져나오기
										break;
									}

									mediaUrls.add(mediaUrl);

									// The whole image is downloaded and decoded only to read its
									// width and height.
									Bitmap bitmap = BitmapFactory.decodeStream(new URL(mediaUrl).openConnection().getInputStream());
									int imgWidth = bitmap.getWidth();
									mediaWidths.add(Integer.valueOf(imgWidth));
									int imgHeight = bitmap.getHeight();
									mediaHeights.add(Integer.valueOf(imgHeight));
									thumbnailUrls.add(mediaUrl);

									String timestamp1 = data.getString("timestamp"); // 이미지 만들어진 timestamp
									// The ISO timestamp with a numeric zone is reduced to
									// "yyyy.MM.dd" and later stored in the entry's url field.
									Date ddate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp1);
									String fomatDate = new SimpleDateFormat("yyyy.MM.dd").format(ddate);
									mediaDates.add(fomatDate);

									String imageId = data.getString("id");
									mediaIds.add(imageId);
								} else if (data.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String timestamp1 = data.getString("timestamp"); // 이미지 만들어진 timestamp
									Date ddate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp1);
									String fomatDate = new SimpleDateFormat("yyyy.MM.dd").format(ddate);

									String mediaId = data.getString("id");
									// Only the IMAGE children of a carousel are collected, and all
									// of them share the post's date.
									if (data.has("children")) {
										JSONArray carouselArray = data.getJSONObject("children").getJSONArray("data");
										for (int k = 0; k < carouselArray.length() && mediaUrls.size() < maxMediaCount; k++) {
											JSONObject data2 = carouselArray.getJSONObject(k);
											data2.getString("id");

											if (data2.getString("media_type").equals("IMAGE")) {
												String mediaUrl2 = data2.getString("media_url");
												if (mediaUrls.contains(mediaUrl2)) { // 같은 사진이 있으면 빠져나오기
													break;
												}

												mediaUrls.add(mediaUrl2);
												Bitmap bitmap = BitmapFactory.decodeStream(new URL(mediaUrl2).openConnection().getInputStream());

												int imgWidth = bitmap.getWidth();
												mediaWidths.add(Integer.valueOf(imgWidth));
												int imgHeight = bitmap.getHeight();
												mediaHeights.add(Integer.valueOf(imgHeight));
												thumbnailUrls.add(mediaUrl2);

												mediaDates.add(fomatDate);

												// mediaId is reassigned each time, so suffixes
												// accumulate: the image at k=0 gets id_0 and the one
												// at k=1 gets id_0_1.
												mediaId = mediaId + "_" + k;
												mediaIds.add(mediaId);
											}
										}
									}
								}
							}
						}
					}
				} while (mediaUrls.size() < maxMediaCount && (mediaUrls.size() < totalMediaCount && isContentLoading));
			} catch (Exception e) {
				// Any failure, including a network or parse error, leads to the failure toast and
				// finish in onPostExecute.
				bGoodToGo = false;
				e.printStackTrace();
			}
			return 0L;
		}

		@Override
		public void onPostExecute(Long result) {
			try {
				Dialog loadingDialog = dialog;
				if (loadingDialog != null)
					loadingDialog.dismiss();

				if (!bGoodToGo) {
					Toast.makeText(AluminumSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. " + "인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				} else if (mediaUrls == null) {
					Log.d("Instagram", "No Photos Available");
				} else {
					// Session 4 is rebuilt from scratch, so each entryId equals its index in
					// entries, which other methods rely on when they use bookId as an index.
					BookmarkStore.sessions.elementAt(4).entries.clear();
					BookmarkStore.sessions.elementAt(4).count = mediaUrls.size();
					for (int ii = 0; ii < mediaUrls.size(); ii++) {
						Log.d("Instagram", "URL:" + mediaUrls.get(ii));

						EntryList.ListEntry entry = new EntryList.ListEntry();
						entry.entryId = ii;
						entry.path = mediaIds.get(ii);
						entry.description = mediaUrls.get(ii);
						entry.thumbUrl = thumbnailUrls.get(ii);
						entry.tag = thumbnailUrls.get(ii);
						// The file name is the URL before '?', without its first 7 characters and
						// with '/' turned into '_'. For an https URL those 7 characters are the
						// scheme and one slash, so the name begins with '_'.
						entry.label = entry.description.split("\\?")[0].substring(7).replace("/", "_");
						String[] urls = entry.description.split("\\?");
						// The text after the last dot in the path becomes the type checked against
						// jpg, png and the other accepted types.
						entry.imageUrl = urls[0].substring(urls[0].lastIndexOf(".") + 1);
						entry.width = mediaWidths.get(ii).intValue();
						entry.height = mediaHeights.get(ii).intValue();
						entry.url = mediaDates.get(ii);
						BookmarkStore.sessions.elementAt(4).entries.add(entry);
					}
					itemIndices.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++)
						itemIndices.add(Integer.valueOf(i));
					sortItems(0);

					// isLoading returns to false only on this success path.
					isLoading = Boolean.FALSE;
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPreExecute() {
			// Blocks further scroll-triggered loads until this one finishes.
			isLoading = Boolean.TRUE;
			try {
				dialog = new LoadingDialog(AluminumSelectImageActivity.this);
				dialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		public void onProgressUpdate(Integer... values) {
		}
	}

	/**
	 * Downloads each sourceUrls[i] to destPaths[i] one byte at a time. A failed download is
	 * skipped, and the editor then stays closed.
	 */
	public class SaveImagesTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Counts completed downloads; onPostExecute opens the editor only when it equals the
		 * number of destinations.
		 */
		public int savedCount;
		public ArrayList<String> destPaths = new ArrayList<String>();
		public ArrayList<String> sourceUrls = new ArrayList<String>();

		@Override
		public Void doInBackground(Void... voids) {
			for (int i1 = 0; i1 < destPaths.size(); i1++) {
				final String strSRC = sourceUrls.get(i1);
				final String strDestFile = destPaths.get(i1);

				try {
					URL myFileUrl = new URL(strSRC);
					File dest = new File(strDestFile);
					InputStream is = myFileUrl.openConnection().getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					// The buffer starts with room for 50 bytes and grows as bytes are appended, so
					// the whole file is held in memory before it is written.
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}

					FileOutputStream fos = new FileOutputStream(dest);
					fos.write(baf.toByteArray());
					fos.close();
					savedCount++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);

			// The editor opens only when every SNS photo has been saved locally. The photo list is
			// rebuilt by the next proceedToEdit call.
			if (savedCount < destPaths.size()) {
				cartItem.decorations.clear();
				Toast.makeText(AluminumSelectImageActivity.this, "사진을 내려받지 못했습니다. 다시 시도해 주십시오.", Toast.LENGTH_SHORT).show();
				return;
			}

			AluminumEditActivity.book = cartItem.buildEditor(AluminumSelectImageActivity.this);

			Intent intent = new Intent(AluminumSelectImageActivity.this, AluminumEditActivity.class);
			intent.putExtra("AluminumFrame", cartItem);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Reset so a reused count cannot carry over between runs.
			savedCount = 0;
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Downloads one SNS thumbnail to a local path when that file does not exist yet. While it
	 * runs, the apply overlay animates and photo taps are blocked; afterwards the preview is
	 * re-rendered for multi-photo orders.
	 */
	public class DownloadImageTask extends AsyncTask<Void, Void, Void> {
		public String url;
		public String destPath;

		@Override
		public Void doInBackground(Void... voids) {
			if (!new File(destPath).exists())
				AppUtils.downloadFile(url, destPath);
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}

			animationHandler.removeMessages(0);

			if (requiredCount > 1)
				updatePreview();
			clickEnabled = true;
		}

		public DownloadImageTask(String url, String destFile) {
			this.url = url;
			destPath = destFile;
		}

		@Override
		public void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}
			// Starts the frame animation that onPostExecute stops by removing the pending message.
			animationHandler.sendEmptyMessage(0); // start animation
			clickEnabled = false;
		}
	}

	/**
	 * Selects the children of pendingHeader one at a time on a background thread, counting
	 * remainingAutoSelect down. In normal mode it stops at the first photo below the slot minimum,
	 * fills the dialog and returns, and onPostExecute shows that dialog. The dismiss listener adds
	 * the photo if confirmed and then starts a new task for the remaining children.
	 */
	public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
		public PhotoCheckDialog dialog;

		@Override
		public Void doInBackground(Void... params) {
			AluminumSelectImageActivity activity = AluminumSelectImageActivity.this;
			PhotoCheckDialog checkDialog = dialog;
			if (BookmarkStore.bookmarks.size() != activity.requiredCount) {
				while (activity.remainingAutoSelect > 0) {
					ArrayList<Integer> children = activity.pendingHeader.childIndices;
					// The next child is found by counting back from the end: with 5 children and 5
					// remaining it is child 0, and with 2 remaining it is child 3.
					int idx = children.get(children.size() - activity.remainingAutoSelect).intValue();
					// Child entries are positions in items, which is the adapter's data list, and
					// the row's data is the photo index.
					int itemIndex = activity.imageAdapter.getData().get(idx).data;
					BookmarkStore.Bookmark b = new BookmarkStore.Bookmark();
					int source = activity.sourceType;
					b.page = source;
					PhotoItem item;
					EntryList.ListEntry entry;
					if (source == 0) {
						item = PhotoCache.items.elementAt(itemIndex);
						b.bookId = item.id;
						entry = null;
					} else {
						entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(itemIndex);
						b.bookId = entry.entryId;
						item = null;
					}
					if (BookmarkStore.indexOf(BookmarkStore.bookmarks, b) < 0) {
						if (item.width == 0 || item.height == 0) {
							item.loadDimensions();
							item.exif = PageRenderer.readExif(item.path);
						}
						int width0 = item.width;
						int height0 = item.height;
						int rotation = AppUtils.getExifRotation(item.path);
						// A 90 or 270 degree EXIF rotation swaps a landscape size to its upright
						// size, as on a tap.
						if (90 == rotation || 270 == rotation) {
							if (item.width > item.height) {
								height0 = item.width;
								width0 = item.height;
							}
						}
						String imageType0;
						long time0;
						String path0;
						if (b.page == 0) {
							imageType0 = item.extension;
							path0 = item.path;
							time0 = item.size;
						} else {
							width0 = entry.width;
							height0 = entry.height;
							imageType0 = entry.imageUrl;
							String localPath = StoragePaths.snsSharePaths[b.page] + entry.label;
							path0 = entry.description;
							activity.new DownloadImageTask(entry.tag, localPath + "_.jpg").execute();
							time0 = 31457280L;
						}
						if (width0 < 0 || height0 < 0) {
							imageType0 = "UNKNOWN";
						}

						int u = 0;
						int v = 0;
						boolean found0 = false;
						for (int j = 0; j < activity.selectionGrid.size(); j++) {
							for (int k = 0; k < activity.selectionGrid.get(j).size(); k++) {
								if (!activity.selectionGrid.get(j).get(k)) {
									found0 = true;
									v = k;
									u = j;
									break;
								}
							}
							if (found0) {
								break;
							}
						}
						int targetWidth = activity.sizeLimits.get(u).get(v).width;
						int targetHeight = activity.sizeLimits.get(u).get(v).height;
						// In bulk mode an unsupported type, a side over 13000 pixels or a file
						// over 30MB is skipped. Any other photo is added, with flagged set when it
						// is below the slot minimum, and the task ends once every slot is full.
						if (activity.autoSelecting) {
							// 계속 선택 중이면 저해상도 사진도 묻지 않고 선택
							if (!imageType0.equalsIgnoreCase("jpg") && !imageType0.equalsIgnoreCase("jpeg")
									&& !imageType0.equalsIgnoreCase("png") && !imageType0.equalsIgnoreCase("heic")
									&& !imageType0.equalsIgnoreCase("heif") || width0 > 13000 || height0 > 13000 || time0 > 31457280L) {
								activity.remainingAutoSelect--;
							} else {
								if (b.page == 0) {
									item.selected = true;
								}
								if (width0 < targetWidth || height0 < targetHeight) {
									b.flagged = true;
								}
								b.positionX = u;
								b.positionY = v;
								BookmarkStore.bookmarks.add(b);
								activity.selectionGrid.get(u).set(v, Boolean.TRUE);
								activity.remainingAutoSelect--;
								if (BookmarkStore.bookmarks.size() == activity.requiredCount) {
									return null;
								}
							}
							continue;
						}
						// Outside bulk mode, a photo with an accepted type and size that is below
						// the minimum stops the task here with remainingAutoSelect unchanged; the
						// dismiss listener counts it down instead.
						if ((imageType0.equalsIgnoreCase("jpg") || imageType0.equalsIgnoreCase("jpeg") || imageType0.equalsIgnoreCase("png")
								|| imageType0.equalsIgnoreCase("heic") || imageType0.equalsIgnoreCase("heif")) && width0 <= 13000
								&& height0 <= 13000 && time0 <= 31457280L) {
							if (width0 < targetWidth || height0 < targetHeight) {
								// 저해상도 사진은 사용자에게 확인
								checkDialog.cacheEntry = item;
								checkDialog.recommendWidth = targetWidth;
								checkDialog.recommendHeight = targetHeight;
								checkDialog.photoWidth = width0;
								checkDialog.photoHeight = height0;
								checkDialog.photoPaths.add(path0);
								checkDialog.photoTypes.add("LOW");
								return null;
							}
							if (b.page == 0) {
								item.selected = true;
							}
							if (width0 < targetWidth || height0 < targetHeight) {
								b.flagged = true;
							}
							b.positionX = u;
							b.positionY = v;
							BookmarkStore.bookmarks.add(b);
							activity.selectionGrid.get(u).set(v, Boolean.TRUE);
							activity.remainingAutoSelect--;
							if (BookmarkStore.bookmarks.size() == activity.requiredCount) {
								return null;
							}
							continue;
						}
					}
					// Photos already selected, and photos failing the type or size checks outside
					// bulk mode, are passed over.
					activity.remainingAutoSelect--;
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void voids) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			// cacheEntry is set only when doInBackground stopped at a low-resolution photo.
			if (dialog.cacheEntry != null) {
				dialog.show();
			}
			// Once no child remains or every slot is full, bulk mode ends and the header state,
			// the list and the strip are refreshed.
			if (remainingAutoSelect == 0 || BookmarkStore.bookmarks.size() == requiredCount) {
				autoSelecting = false;
				// The first child's row holds its header's position, so this recomputes that
				// header's check state.
				updateHeaderState(items.get(pendingHeader.childIndices.get(0).intValue()).header);
				refreshList();
				updateSelectedInfo();
			}
		}

		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

			// One dialog per task. On confirm, the low-resolution photo stored in cacheEntry takes
			// the first free slot as a flagged bookmark, and the dialog's checked state becomes
			// autoSelecting, so the remaining children are taken without asking.
			dialog = new PhotoCheckDialog(AluminumSelectImageActivity.this);
			dialog.local = false;
			dialog.cacheEntry = null;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface note) {
					PhotoCheckDialog dialog = (PhotoCheckDialog) note;
					if (dialog.confirmed) {
						int u = 0;
						int v = 0;
						boolean found0 = false;
						for (int j = 0; j < selectionGrid.size(); j++) {
							for (int k = 0; k < selectionGrid.get(j).size(); k++) {
								if (!selectionGrid.get(j).get(k)) {
									u = j;
									v = k;
									found0 = true;
									break;
								}
							}
							if (found0) {
								break;
							}
						}

						PhotoItem photo = dialog.cacheEntry;
						photo.selected = true;

						BookmarkStore.Bookmark b = new BookmarkStore.Bookmark();
						b.page = sourceType;
						b.bookId = photo.id;
						b.flagged = true;
						b.positionX = u;
						b.positionY = v;
						BookmarkStore.bookmarks.add(b);

						selectionGrid.get(u).set(v, Boolean.TRUE);

						autoSelecting = dialog.checked;
					}
					// The remaining count drops whether or not the photo was confirmed, and a new
					// task continues with the next child; a task with nothing left only runs the
					// final refresh.
					remainingAutoSelect--;
					new AutoSelectTask().execute();
				}
			});
		}
	}
}
