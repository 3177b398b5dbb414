/*
 * Lets the user pick exactly imageCount photos for a mask product, from the phone gallery or from
 * a signed-in SNS source, and then opens MaskEditActivity with them. onCreate parses the product
 * code and starts LayoutLoadTask, which fetches the layout XML if it is missing, builds the page,
 * creates one slot row in selectionGrid and sizeGrid, wires the views and starts the
 * galleryHandler → layoutHandler chain that fills the album list once photo loading settles. Every
 * way of selecting (a tap, a header toggle through AutoSelectTask, or autoSelectFrom) checks
 * format, pixel size and file size against the first empty slot, adds a Bookmark to the shared
 * BookmarkStore.bookmarks list and marks the slot in selectionGrid. After that it refreshes the
 * grid, the header check state and the preview or the selected-photo strip. goToEdit orders the
 * bookmarks by slot, builds maskInfo.selectedItems, and either downloads missing SNS files through
 * MaskSaveTask or opens the editor directly.
 */
package fenralix.app.mask;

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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import util.Preconditions;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.ConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;
import app.upload.PhotoWarningDialog;
import files.FileUtils;
import app.printsquare.GraphApiClient;
import drag.ItemDragListener;
import decoration.DividerDecoration;
import http.RequestParam;
import app.cydavo.ListUtil;
import book.ParcelAndListHelper;
import items.ImageSize;
import items.ListItem;
import app.text.TextFormatter;
import util.ContentValuesHelper;
import measure.MeasureFormatter;
import app.model.BookmarkStore;
import app.model.EntryList;
import app.print.PhotoInfo;
import adapter.FaceCheckConfig;
import bundle.BundleUtils;
import app.text.CountTextFormatter;
import util.PathUtil;
import app.network.MiscUtils;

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

public class MaskSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener
{
	//렌더링 페이지
	public static MaskPage maskState;
	/**
	 * Date header whose children AutoSelectTask is filling; set by toggleItem before the task
	 * starts.
	 */
	public ListItem<Integer> pendingHeader;
	/**
	 * Products from MaskXmlLoader.loadProducts; onCreate only uses the first entry as
	 * selectedMask.
	 */
	public ArrayList<MaskInfo> maskList;
	/**
	 * Its layoutItem.xmlName names the layout file that LayoutLoadTask downloads when it is
	 * missing locally.
	 */
	public MaskInfo selectedMask;
	public LinearLayout listLayout;
	public LinearLayout loadingLayout;
	public LinearLayout snsBottomLayout;
	public LinearLayout bottomLayout;
	public TextView titleText;
	public RelativeLayout subPhoneLayout;
	public RecyclerView recyclerView;
	public RelativeLayout imageLayout;
	/**
	 * Created lazily by the first refreshAdapter call; its data list is items, so positions in
	 * adapter data and in items are the same.
	 */
	public BaseHeaderAdapter<ListItem<Integer>> adapter;
	/**
	 * Number of candidates autoSelectFrom may walk; recomputed from the current source's count
	 * before each auto-select run.
	 */
	public int itemCount;
	/**
	 * Album filter for phone photos: a negative value means all photos (the first album row is
	 * tagged -1), otherwise an album id matched against PhotoItem.albumId.
	 */
	public int galleryIndex;
	public ImageView imageView;
	/**
	 * Album looked up by populateGalleries' click handlers; only its bucketName is used, as the
	 * title.
	 */
	public PhotoCache.PhotoAlbum selectedGallery;
	/**
	 * Parsed from the ProductCode extra; its pageCount becomes imageCount and goToEdit fills its
	 * selectedItems.
	 */
	public MaskData maskInfo;				//마스크 정보
	public RelativeLayout previewLayout;
	public RelativeLayout upDownButton;
	/**
	 * Number of photo slots, equal to maskInfo.pageCount. With 1, a single accepted pick jumps
	 * straight to the editor and the header select-all controls are disabled.
	 */
	public int imageCount;
	/**
	 * The four source ids index BookmarkStore.sessions and are also the values of sourceType and
	 * Bookmark.page; 0 means the phone gallery.
	 */
	public int kakaoSource = 1;
	public int googleSource = 2;
	public int facebookSource = 3;
	public int instagramSource = 4;
	/**
	 * Request code for ImageZoomViewerActivity; its result carries back a new selectionGrid.
	 */
	public int editRequest = 10;
	/**
	 * Request codes for the four login activities; onActivityResult switches to the matching
	 * source when the login returns RESULT_OK.
	 */
	public int kakaoRequest = 21;
	public int googleRequest = 22;
	public int facebookRequest = 23;
	public int instagramRequest = 24;
	public int sourceType = 0;		//현재 보여주고 있는 사진 원천 Phone, kakao, google, facebook...
	public List<ListItem<Integer>> items = new ArrayList<>();
	public int sortOrder = 0;	//0-생성일(최신순), 1-생성일(오래된순)
	public String[] sortNames = { "생성일 최신순", "생성일 오래된순" };
	/**
	 * Indices into PhotoCache.items (phone) or into the current session's entries (SNS), in the
	 * order shown after sortItems; the grid items store these values.
	 */
	public ArrayList<Integer> visibleIndexes = new ArrayList<>();
	public boolean previewExpanded = true;	//기본은 Preview로 보여준다.
	public ArrayList<ArrayList<ImageSize>> sizeGrid = new ArrayList<>();	//사진들의 자리들크기
	public int currentPosition = 0;			//자동선택에서 현재 처리중인 위치
	/**
	 * Cleared while an ImageDownloadTask runs, so photo taps are ignored until the download
	 * finishes.
	 */
	public boolean clickEnabled = true;
	/**
	 * Makes populateGalleries auto-open the "all photos" row once; afterwards it reopens the row
	 * whose id equals galleryIndex.
	 */
	public boolean firstLaunch = true;
	/**
	 * True while the source chooser panel (albums plus SNS buttons) is open; btnSNSPhone and the
	 * title toggle it.
	 */
	public boolean snsPanelOpen = false;
	/**
	 * Set when a header drag ends, so the next long-click callback is consumed instead of opening
	 * the zoom viewer.
	 */
	public boolean suppressClick = false;
	/**
	 * Children of pendingHeader that AutoSelectTask has not processed yet; every processed,
	 * skipped or prompted child decrements it.
	 */
	public int remainingAuto = 0;
	/**
	 * When true, the auto-select paths accept or skip photos without prompting; set from the
	 * "apply to all" choice of a warning dialog.
	 */
	public boolean autoSelecting = false;
	/**
	 * Skips the reload in the first onResume, because LayoutLoadTask's handler chain does the
	 * initial load.
	 */
	public boolean skipResume = true;
	/**
	 * Cap on the media URLs InstagramLoadTask collects; the scroll listener raises it to the shown
	 * count plus 100.
	 */
	public int instagramLimit = 96;
	/**
	 * Prevents starting a second InstagramLoadTask while one is running; set in onPreExecute and
	 * cleared only after a successful load.
	 */
	public Boolean instagramLoading = Boolean.FALSE;
	public String instagramSession = "";
	/**
	 * The six instagram lists are parallel: index i in each describes the same image. They keep
	 * growing across loads and are turned into session entries in InstagramLoadTask.onPostExecute.
	 */
	public ArrayList<String> instagramIds = new ArrayList<>();
	public ArrayList<String> instagramUrls = new ArrayList<>();
	public ArrayList<String> instagramMediaUrls = new ArrayList<>();
	public ArrayList<String> instagramDates = new ArrayList<>();
	public ArrayList<Integer> instagramHeights = new ArrayList<>();
	public ArrayList<Integer> instagramWidths = new ArrayList<>();
	public final RecyclerView.LayoutParams fullLayoutParams;
	public final RecyclerView.LayoutParams hiddenLayoutParams;
	/**
	 * Polls every 50 ms until imageLayout has a width, then loads photos and builds the album
	 * list.
	 */
	public final Handler layoutHandler;
	/**
	 * Polls every 50 ms until PhotoGalleryActivity.loadedCount equals lastCount, then hands over
	 * to layoutHandler.
	 */
	public final Handler galleryHandler;
	/**
	 * Plays the 12-frame "applying" animation while an ImageDownloadTask runs.
	 */
	public Handler applyHandler;

	/**
	 * Handles a tap or drag on a date header. A checked header deselects every child that is
	 * bookmarked for the current source and frees its slot. An unchecked header either reports
	 * that all slots are full or hands its children to AutoSelectTask. Children are read at
	 * position+1 … position+n because sortItems adds each header's photos directly after it.
	 */
	public static void toggleItem(MaskSelectImageActivity activity, int position)
	{
		ListItem<Integer> group = activity.adapter.getData().get(position);
		// Headers with no photos do nothing.
		if (group.children.size() == 0)
		{
			return;
		}

		boolean checked = group.checked;
		EntryList.ListEntry entry = null;
		if (checked)
		{
			group.checked = false;
			PhotoCache.PhotoItem photo = null;
			// Offset i from the header position reaches child i, since a header's photos follow it
			// in the adapter data.
			for (int i = 1; i <= group.children.size(); i++)
			{
				int dataIndex = activity.adapter.getData().get(position + i).value;
				int source = activity.sourceType;
				long uid;
				if (source == 0)
				{
					photo = PhotoCache.items.elementAt(dataIndex);
					uid = photo.id;
				}
				else
				{
					entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(dataIndex);
					uid = entry.entryId;
				}
				Long boxedId = uid;

				//기 선택여부
				ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
				int selectIdx = 0;
				// Linear search for a bookmark with the same id and the same source; the source is
				// compared too because ids from different sources can be equal. The search ends
				// with -1 when nothing matches.
				while (true)
				{
					if (selectIdx >= bookmarks.size())
					{
						selectIdx = -1;
						break;
					}
					if (bookmarks.get(selectIdx).bookId.equals(boxedId) && bookmarks.get(selectIdx).page == source)
					{
						break;
					}
					selectIdx++;
				}

				if (selectIdx >= 0)
				{
					BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(selectIdx);
					if (bookmark.page == 0)
					{
						photo.selected = false;
					}
					else
					{
						Objects.requireNonNull(entry);
					}
					BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
					// Frees the bookmark's slot, so the next pick can take the first empty
					// position again.
					activity.selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.FALSE);
					activity.refreshAdapter();
					if (activity.previewExpanded) activity.renderPreview();
					else activity.updateSelectionInfo();
				}
			}
			activity.refreshAdapter();
		}
		else if (BookmarkStore.bookmarks.size() == activity.imageCount)
		{
			// No slot is free, so the group cannot be added; the message asks for exactly
			// imageCount photos.
			activity.showMessage(activity.imageCount + "장의 사진을 선택해 주십시오.");
		}
		else if (BookmarkStore.bookmarks.size() < activity.imageCount && group.children.size() != 0)
		{
			activity.pendingHeader = group;
			activity.remainingAuto = group.children.size();
			// Starts in prompting mode, so the first under-sized photo of the group asks the user
			// before it is added.
			activity.autoSelecting = false;
			activity.new AutoSelectTask().execute();
		}
	}

	/**
	 * Builds the grid on the first call: a 3-column GridLayoutManager, item type 1 for date
	 * headers and type 2 for photos, a touch listener for tap and long-click, and a divider
	 * decoration that carries the header drag listener. Later calls only notify the adapter. Each
	 * call then re-renders the preview for multi-slot masks and attaches the scroll listener that
	 * pages in more Instagram media.
	 */
	public final void refreshAdapter()
	{
		RecyclerView.Adapter currentAdapter = this.adapter;
		if (currentAdapter == null)
		{
			this.adapter = new BaseHeaderAdapter<ListItem<Integer>>(items) {
				@Override
				public void convert(BaseViewHolder holder, ListItem<Integer> item) {
					int viewType = holder.getItemViewType();
					if (viewType != 1)
					{
						if (viewType == 2)
						{
							// Photo rows resolve the image URL and id from the current source: a
							// local file URI for phone photos, the entry tag for SNS entries.
							int dataIndex = item.value;
							int source = MaskSelectImageActivity.this.sourceType;
							String url;
							Long uid;
							Boolean visible;
							if (source == 0)
							{
								PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(dataIndex);
								url = android.support.v4.media.TextAndTotals.newBuilder("file://").append(photo.path).toString();
								uid = photo.id;
								visible = photo.checked;
							}
							else
							{
								EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(dataIndex);
								url = entry.tag;
								uid = entry.entryId;
								visible = null;
							}

							ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
							int selectIdx = 0;
							while (true)
							{
								if (selectIdx >= bookmarks.size())
								{
									selectIdx = -1;
									break;
								}
								if (bookmarks.get(selectIdx).bookId.equals(uid) && bookmarks.get(selectIdx).page == source)
								{
									break;
								}
								selectIdx++;
							}

							// The close and fill overlays mark photos that are already bookmarked
							// for this source.
							if (selectIdx >= 0)
							{
								holder.setVisible(R.id.iv_close, true);
								holder.setVisible(R.id.iv_fill, true);
							}
							else
							{
								holder.setVisible(R.id.iv_close, false);
								holder.setVisible(R.id.iv_fill, false);
							}

							// Only phone photos can be hidden: SNS rows leave visible as null and
							// always show. A hidden row is made GONE and shrunk to the 0×0 params
							// before it returns without loading an image.
							if (visible != null && !visible)
							{
								if (holder.itemView.getVisibility() == View.VISIBLE)
								{
									holder.itemView.setVisibility(View.GONE);
									holder.itemView.setLayoutParams(MaskSelectImageActivity.this.hiddenLayoutParams);
								}
								return;
							}
							holder.itemView.setVisibility(View.VISIBLE);
							holder.itemView.setLayoutParams(MaskSelectImageActivity.this.fullLayoutParams);
							MaskSelectImageActivity.this.imageLoader.displayImage(url,
									(ImageView) holder.getView(R.id.iv_animal),
									MaskSelectImageActivity.this.displayOptions, null);
						}
					}
					else
					{
						// With one slot, header toggling is disabled in the click listener, so the
						// select-all circle is hidden.
						if (MaskSelectImageActivity.this.imageCount == 1)
						{
							holder.getView(R.id.imgAll).setVisibility(View.GONE);
						}
						else
						{
							holder.setImageResource(R.id.imgAll,
									item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
						}
						holder.setText(R.id.txt_header, item.title);
					}
				}

				@Override
				public void setup() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}
			};

			this.recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));

			OnItemClickListener clickListener = new OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
					super.onItemClick(quickAdapter, view, position);

					// Header taps toggle the whole date group, except in single-slot mode.
					int itemViewType = MaskSelectImageActivity.this.adapter.getItemViewType(position);
					if (itemViewType == 1)
					{
						MaskSelectImageActivity activity = MaskSelectImageActivity.this;
						if (activity.imageCount != 1)
						{
							toggleItem(activity, position);
						}
						return;
					}
					if (itemViewType != 2)
					{
						return;
					}

					//선택아이템에 대한 처리
					int dataIndex = MaskSelectImageActivity.this.adapter.getData().get(position).value;
					MaskSelectImageActivity activity = MaskSelectImageActivity.this;
					// Taps are dropped while an SNS image download runs (ImageDownloadTask clears
					// clickEnabled).
					if (!activity.clickEnabled)
					{
						return;
					}

					final BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
					int source = activity.sourceType;
					bookmark.page = source;
					PhotoCache.PhotoItem photo;
					EntryList.ListEntry entry;
					if (source == 0)
					{
						photo = PhotoCache.items.elementAt(dataIndex);
						bookmark.bookId = photo.id;
						entry = null;
					}
					else
					{
						entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(dataIndex);
						bookmark.bookId = entry.entryId;
						photo = null;
					}

					// A photo that is not bookmarked yet goes through the add path with checks; a
					// bookmarked photo is deselected.
					int selectIdx = BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark);
					if (selectIdx < 0)
					{
						// All slots are full, so nothing is added until a photo is removed.
						if (BookmarkStore.bookmarks.size() == activity.imageCount)
						{
							activity.showMessage(activity.imageCount + "장의 사진을 선택해 주십시오.");
							return;
						}

						int width = 0;
						int height = 0;
						if (photo != null)
						{
							// Size metadata may be missing (0). It is loaded on demand before the
							// width and height are copied.
							if (photo.width == 0 || photo.height == 0)
							{
								photo.loadDimensions();
								photo.exif = PageRenderer.readExif(photo.path);
							}
							width = photo.width;
							height = photo.height;
							// For 90 or 270 degree EXIF rotation, landscape-stored sizes are
							// swapped to the displayed orientation. Example: stored 4000×3000 with
							// rotation 90 becomes width 3000, height 4000; a stored 3000×4000 is
							// left as it is.
							int degrees = AppUtils.getExifRotation(photo.path);
							if (90 == degrees || 270 == degrees)
							{
								if (photo.width > photo.height)
								{
									height = photo.width;
									width = photo.height;
								}
							}
						}

						String fileType;
						String pathName;
						long fileSize;
						if (bookmark.page == 0)
						{
							fileType = photo.extension;
							pathName = photo.path;
							fileSize = photo.size;
						}
						else
						{
							// SNS entries take their size from the session entry, and a background
							// download saves the image under the share path with "_.jpg" added.
							// fileSize is set to exactly the 30 MB limit, so the size check
							// (strictly greater) never rejects SNS photos.
							width = entry.width;
							height = entry.height;
							fileType = entry.imageUrl;
							String localPath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
							pathName = entry.description;

							//SNS사진들도 SD카드에 저장해야 함.
							new ImageDownloadTask(entry.tag, PathUtil.concat(localPath, "_.jpg")).execute();
							fileSize = 31457280L;
						}
						// A negative dimension makes the type "UNKNOWN", which fails the format
						// check below and shows the PNG/UNKNOWN warning.
						String checkType = width < 0 || height < 0 ? "UNKNOWN" : fileType;

						//비어 있는 첫 자리를 찾는다.
						int row = 0;
						// If every slot is taken, row and col stay 0; the earlier full-count check
						// normally prevents that.
						int col = 0;
						boolean found = false;
						for (int r = 0; r < activity.selectionGrid.size(); r++)
						{
							for (int c = 0; c < activity.selectionGrid.get(r).size(); c++)
							{
								if (!activity.selectionGrid.get(r).get(c).booleanValue())
								{
									row = r;
									col = c;
									found = true;
									break;
								}
							}
							if (found) break;
						}
						final int x = row;
						final int y = col;

						// Minimum pixel size for the chosen slot, from sizeGrid built in
						// LayoutLoadTask.
						int minW = activity.sizeGrid.get(x).get(y).width;
						int minH = activity.sizeGrid.get(x).get(y).height;

						final PhotoCheckDialog filterDialog = new PhotoCheckDialog(activity);
						filterDialog.okVisible = false;
						filterDialog.local = bookmark.page != 0;
						filterDialog.recommendWidth = minW;			//가로 최소해상도
						filterDialog.recommendHeight = minH;			//세로 최소해상도
						filterDialog.photoWidth = width;		//원본 가로 해상도
						filterDialog.photoHeight = height;		//원본 세로 해상도

						final PhotoCache.PhotoItem photoRef = photo;
						final EntryList.ListEntry entryRef = entry;

						// Runs when the warning dialog closes. Only a confirmed dialog adds the
						// photo, flagged: renderPreview passes flagged on as PhotoInfo.hidden.
						filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								if (((PhotoCheckDialog) dialog).confirmed)
								{
									if (bookmark.page == 0)
									{
										photoRef.selected = true;
									}
									else
									{
										Objects.requireNonNull(entryRef);
									}
									bookmark.positionX = x;
									bookmark.positionY = y;
									bookmark.flagged = true;
									BookmarkStore.bookmarks.add(bookmark);
									MaskSelectImageActivity.this.selectionGrid.get(x).set(y, Boolean.TRUE);

									if (MaskSelectImageActivity.this.imageCount == 1 && BookmarkStore.bookmarks.size() == 1)
									{
										MaskSelectImageActivity.this.goToEdit();
										return;
									}

									MaskSelectImageActivity ptr = MaskSelectImageActivity.this;
									ptr.updateHeaderState(ptr.items.get(position).headerPosition);
									MaskSelectImageActivity.this.refreshAdapter();
									if (!MaskSelectImageActivity.this.previewExpanded)
									{
										MaskSelectImageActivity.this.updateSelectionInfo();
									}
								}
							}
						});

						// Checks run in order: format (jpg, jpeg, png, heic, heif), size above
						// 13000 px, file above 30 MB, then below the slot minimum. The first
						// failing check shows the dialog with its type and stops here. Example: a
						// 12000×9000 JPEG of 35 MB passes the first two and stops at SIZE.
						if (!checkType.toLowerCase().equals("jpg") && !checkType.toLowerCase().equals("jpeg")
								&& !checkType.toLowerCase().equals("png") && !checkType.toLowerCase().equals("heic")
								&& !checkType.toLowerCase().equals("heif"))
						{
							filterDialog.photoPaths.add(pathName);
							filterDialog.photoTypes.add("PNG");	//PNG||UNKNOWN
							filterDialog.hideCheckBox = true;
							filterDialog.show();
							return;
						}
						if (width > 13000 || height > 13000)	//원본 최대해상도 13000 x 13000
						{
							filterDialog.photoPaths.add(pathName);
							filterDialog.photoTypes.add("HIGH");
							filterDialog.hideCheckBox = true;
							filterDialog.show();
							return;
						}
						if (fileSize > 31457280L)	//30M
						{
							filterDialog.photoPaths.add(pathName);
							filterDialog.photoTypes.add("SIZE");
							filterDialog.hideCheckBox = true;
							filterDialog.show();
							return;
						}
						if (width < minW || height < minH)
						{
							filterDialog.photoPaths.add(pathName);
							filterDialog.photoTypes.add("LOW");
							filterDialog.hideCheckBox = true;
							filterDialog.show();
							return;
						}

						// Every check passed, so the photo is added without a flag and takes the
						// first free slot.
						if (bookmark.page == 0)
						{
							photo.selected = true;
						}
						else
						{
							Objects.requireNonNull(entry);
						}
						bookmark.positionX = x;
						bookmark.positionY = y;
						bookmark.flagged = false;
						BookmarkStore.bookmarks.add(bookmark);
						activity.selectionGrid.get(x).set(y, Boolean.TRUE);

						// In single-slot mode the first accepted photo goes straight to the
						// editor.
						if (activity.imageCount == 1 && BookmarkStore.bookmarks.size() == 1)
						{
							activity.goToEdit();
							return;
						}

						// Recomputes whether the photo's date header now has all its children
						// selected.
						activity.updateHeaderState(activity.items.get(position).headerPosition);
						activity.refreshAdapter();
						if (!activity.previewExpanded) activity.updateSelectionInfo();
					}
					else
					{
						// Deselect path: unmark the photo, drop the bookmark and free its slot.
						BookmarkStore.Bookmark selected = BookmarkStore.bookmarks.get(selectIdx);
						if (selected.page == 0)
						{
							photo.selected = false;
						}
						else
						{
							Objects.requireNonNull(entry);
						}
						BookmarkStore.remove(BookmarkStore.bookmarks, selected);
						activity.selectionGrid.get(selected.positionX).set(selected.positionY, Boolean.FALSE);

						if (activity.imageCount == 1 && BookmarkStore.bookmarks.size() == 1)
						{
							activity.goToEdit();
							return;
						}

						activity.updateHeaderState(activity.items.get(position).headerPosition);
						activity.refreshAdapter();
						if (!activity.previewExpanded) activity.updateSelectionInfo();
					}
				}

				@Override
				public void onItemLongClick(BaseQuickAdapter quickAdapter, View view, int position)
				{
					super.onItemLongClick(quickAdapter, view, position);

					if (MaskSelectImageActivity.this.adapter.getItemViewType(position) != 2) return;

					MaskSelectImageActivity activity = MaskSelectImageActivity.this;
					if (activity.suppressClick)
					{
						activity.suppressClick = false;
					}
					else
					{
						int dataIndex = activity.adapter.getData().get(position).value;

						if (activity.sourceType == 0)
						{
							PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(dataIndex);
							long uid = photo.id;
							// Size and EXIF are loaded before the viewer starts, so it gets real
							// dimensions.
							if (photo.width == 0 || photo.height == 0)
							{
								photo.loadDimensions();
								photo.exif = PageRenderer.readExif(photo.path);
							}
						}

						//미리보기 보여주기
						Intent intent = new Intent(activity, ImageZoomViewerActivity.class);
						intent.putExtra("FromSNS", activity.sourceType);
						intent.putExtra("IMG_COUNT", activity.imageCount);
						intent.putExtra("ImageList", activity.visibleIndexes);
						intent.putExtra("SelectStatus", activity.selectionGrid);
						intent.putExtra("MinWidHet", activity.sizeGrid);
						intent.putExtra("Sel", dataIndex);
						intent.putExtra("ALLOW_EXCEPTION", false);
						activity.startActivityForResult(intent, activity.editRequest);
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter quickAdapter, View view, int position) {}
			};
			this.recyclerView.addOnItemTouchListener(clickListener);

			// Ending a drag on a header toggles that date group like a tap and sets suppressClick
			// to absorb the long-click that follows.
			ItemDragListener headerListener = new ItemDragListener() {
				@Override
				public void onDragStarted(View view, int id, int position) {}

				@Override
				public void onDragEnded(View view, int id, int position) {
					MaskSelectImageActivity activity = MaskSelectImageActivity.this;
					if (activity.imageCount != 1)
					{
						activity.suppressClick = true;
						toggleItem(activity, position);
					}
				}
			};

			// The decoration and the adapter are attached once, inside the first-call branch.
			DividerDecoration.DividerBuilder builder = new DividerDecoration.DividerBuilder(1);
			builder.dividerId = R.drawable.divider;
			builder.enableDivider = false;
			builder.listener = headerListener;
			this.recyclerView.addItemDecoration(builder.build());
			this.recyclerView.setAdapter(this.adapter);
		}
		else
		{
			currentAdapter.notifyDataSetChanged();
		}

		if (imageCount > 1) renderPreview();

		// When the grid cannot scroll further down on the Instagram source with more than 23
		// items, the stored session token is reread and the limit is raised by 100. A load then
		// starts unless one is running. Example: 96 shown items give a limit of 196.
		this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {
				if (!view.canScrollVertically(1))
				{
					MaskSelectImageActivity activity = MaskSelectImageActivity.this;
					if (activity.sourceType == activity.instagramSource && activity.visibleIndexes.size() > 23)
					{
						SharedPreferences preferences = activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
						activity.instagramSession = preferences.getString("account_instagram_session", "");
						activity.instagramLimit = activity.visibleIndexes.size() + 100;
						if (!activity.instagramLoading)
						{
							activity.new InstagramLoadTask().execute();
						}
					}
				}
			}
		});
	}

	/**
	 * Draws the current selection into the page preview. Each slot 0 … imageCount-1 gets the first
	 * bookmark whose positionY equals it, or null, so photos line up with the page frames. Local
	 * photos resolve through PhotoCache and SNS photos through their saved share path. The mask's
	 * background option and editor point code are looked up, and PageRenderer renders maskState
	 * into imageView with 35 dp side padding.
	 */
	public final void renderPreview()
	{
		ArrayList photos = com.google.firebase.LayoutHelpers.newList();
		ArrayList slotBookmarks = com.google.firebase.LayoutHelpers.newList();

		for (int slot = 0; slot < this.imageCount; slot++)
		{
			boolean found = false;
			for (int i = 0; i < BookmarkStore.bookmarks.size(); i++)
			{
				BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
				if (bookmark.positionY == slot)
				{
					slotBookmarks.add(bookmark);
					found = true;
					break;
				}
			}
			if (!found)
			{
				slotBookmarks.add(null);
			}
		}

		for (int i = 0; i < slotBookmarks.size(); i++)
		{
			if (slotBookmarks.get(i) == null)
			{
				photos.add(null);
				continue;
			}

			BookmarkStore.Bookmark bookmark = (BookmarkStore.Bookmark) slotBookmarks.get(i);
			PhotoInfo photoInfo = new PhotoInfo();
			photoInfo.hidden = bookmark.flagged;
			int source = bookmark.page;
			if (source == 0)
			{
				PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
				String path = photo.path;
				if (path != null)
				{
					photoInfo.path = path;
				}
				photoInfo.timestamp = photo.id;
				photoInfo.fromSns = false;
				photoInfo.updateRotationAndSize();
			}
			else
			{
				// For SNS bookmarks, bookId is used as an index into the session's entries; the
				// photo is left out when that index is past the end.
				if (BookmarkStore.sessions.elementAt(source).entries.size() <= bookmark.bookId.intValue())
				{
					continue;
				}
				EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
				String pathName = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
				if (pathName != null)
				{
					photoInfo.path = pathName;
				}
				photoInfo.timestamp = entry.entryId;
				photoInfo.fromSns = true;
			}
			photos.add(photoInfo);
		}

		MaskData data = this.maskInfo;
		MaskXmlLoader.findBackgroundOption(this, data.code.bookSize, data.code.direction, data.code.color);
		// optionName is a static value that findBackgroundOption sets, so it must be read after
		// that call.
		String skinCode = MaskXmlLoader.optionName;

		//편집 코드로 페이지정보를 얻는다.
		String editorCode = MaskXmlLoader.findEditorPoint(this, maskInfo.code.bookSize, maskInfo.code.direction);
		Bitmap pageBitmap = PageRenderer.renderMaskedImage(0, this, maskState, photos, editorCode, skinCode);

		if (pageBitmap != null && !pageBitmap.isRecycled())
		{
			imageView.setImageBitmap(pageBitmap);
		}
		imageView.setAdjustViewBounds(true);

		int margin = AppUtils.dipToPx(this, 35.0F);
		imageView.setPadding(margin, 0, margin, 0);
	}

	@Override
	public void onClick(View view)
	{
		Intent intent;
		int requestCode;

		switch (view.getId())
		{
			// Clears every selection: phone photos are unmarked, the first-row slots are freed,
			// date headers are unchecked and the shared bookmark list is emptied.
			case R.id.btnAllRemoveSelected:
				//기선택 모두 선택해제
				for (BookmarkStore.Bookmark bookmark : BookmarkStore.bookmarks)
				{
					int source = bookmark.page;
					if (source == 0)
					{
						PhotoCache.findItem(bookmark.bookId).selected = false;
						continue;
					}
					Objects.requireNonNull(BookmarkStore.sessions.elementAt(source).entries.elementAt(bookmark.bookId.intValue()));
				}

				for (int i = 0; i < imageCount; i++)
				{
					selectionGrid.get(0).set(i, Boolean.FALSE);
				}

				for (int i = 0; i < items.size(); i++)
				{
					if (items.get(i).checked) items.get(i).checked = false;
				}

				autoSelecting = false;
				BookmarkStore.bookmarks.clear();
				refreshAdapter();
				break;
			// Counts the current source's items (the chosen album when galleryIndex is not
			// negative) and starts autoSelectFrom at position 0 in prompting mode.
			case R.id.btnAllSelect:
			{
				//모두선택
				int source = this.sourceType;
				int count;
				if (source != 0)
				{
					count = BookmarkStore.sessions.elementAt(source).count;
				}
				else
				{
					count = galleryIndex < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(galleryIndex);
				}
				itemCount = count;
				autoSelecting = false;
				autoSelectFrom(0);
				return;
			}
			case R.id.btnBack:
				onBackPressed();
				return;
			case R.id.btnNext:
				// Next needs exactly imageCount photos; otherwise a dialog asks for that many.
				if (BookmarkStore.bookmarks.size() != imageCount)
				{
					new ConfirmDialog(this,
							androidx.recyclerview.widget.CountLabels.appendCount(new StringBuilder(), imageCount, "장을 선택해 주십시오."))
							.show();
					return;
				}
				goToEdit();
				return;
			// SNS sources share one pattern. If the session count is 0, the login activity starts
			// and onActivityResult finishes the switch. Otherwise the source becomes current, the
			// phone-only controls are hidden, visibleIndexes is rebuilt over the session's entries
			// and the list is re-sorted.
			case R.id.btnSNSFacebook:
				snsPanelOpen = false;
				if (BookmarkStore.sessions.elementAt(3).count == 0)	//로그인 하지 않은 경우
				{
					intent = new Intent(this, FacebookLoginActivity.class);
					requestCode = facebookRequest;
					startActivityForResult(intent, requestCode);
					overridePendingTransition(0, 0);
					return;
				}
				this.sourceType = facebookSource;
				titleText.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				visibleIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(this.sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {}
				sortItems(0);
				return;
			case R.id.btnSNSGoogle:
				snsPanelOpen = false;
				if (BookmarkStore.sessions.elementAt(2).count == 0)	//로그인 하지 않은 경우
				{
					intent = new Intent(this, GoogleSignInActivity.class);
					requestCode = googleRequest;
					startActivityForResult(intent, requestCode);
					overridePendingTransition(0, 0);
					return;
				}
				this.sourceType = googleSource;
				titleText.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				visibleIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(this.sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {}
				sortItems(0);
				return;
			case R.id.btnSNSInstagram:
				snsPanelOpen = false;
				if (BookmarkStore.sessions.elementAt(4).count == 0)	//로그인 하지 않은 경우
				{
					intent = new Intent(this, InstagramLoginActivity.class);
					requestCode = instagramRequest;
					startActivityForResult(intent, requestCode);
					overridePendingTransition(0, 0);
					return;
				}
				this.sourceType = instagramSource;
				titleText.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				visibleIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(this.sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {}
				sortItems(0);
				return;
			case R.id.btnSNSKakao:
				snsPanelOpen = false;
				if (BookmarkStore.sessions.elementAt(1).count == 0)	//로그인 하지 않은 경우
				{
					intent = new Intent(this, NewKaKaoLoginActivity.class);
					requestCode = kakaoRequest;
					startActivityForResult(intent, requestCode);
					overridePendingTransition(0, 0);
					return;
				}
				this.sourceType = kakaoSource;
				titleText.setText("카카오스토리");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.GONE);
				visibleIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(this.sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {}
				sortItems(0);
				return;
			// The title and phone button toggle the source panel. When open, it closes and the
			// current source is shown again: the album list is rebuilt for the phone, or the
			// matching SNS button handler runs again. When closed, it opens with the albums and
			// SNS buttons and hides the preview.
			case R.id.btnSNSPhone:
			case R.id.txtDetailTitle:
				//SNS패널을 숨기는경우 이전사진자원으로 돌아간다.
				if (snsPanelOpen)
				{
					snsPanelOpen = false;
					int source = this.sourceType;
					if (source == 0)
					{
						populateGalleries();	//로컬사진앨범들
						return;
					}
					int buttonId;
					if (source == kakaoSource)
					{
						buttonId = R.id.btnSNSKakao;
					}
					else if (source == googleSource)
					{
						buttonId = R.id.btnSNSGoogle;
					}
					else if (source == facebookSource)
					{
						buttonId = R.id.btnSNSFacebook;
					}
					else
					{
						if (source != instagramSource)
						{
							return;
						}
						buttonId = R.id.btnSNSInstagram;
					}
					onClick(findViewById(buttonId));
					return;
				}
				subPhoneLayout.setVisibility(View.VISIBLE);
				titleText.setText("모든 사진");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
				upDownButton.setVisibility(View.GONE);
				previewLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.VISIBLE);
				snsPanelOpen = true;
				return;
			// Toggles between the page preview and the selected-photo strip. Collapsing breaks out
			// to updateSelectionInfo; expanding re-renders the preview.
			case R.id.btnUpDownPreview:
				if (previewExpanded)
				{
					previewLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
					upDownButton.setBackgroundResource(R.drawable.btn_down);
					previewExpanded = false;
					break;
				}
				previewLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				upDownButton.setBackgroundResource(R.drawable.btn_up);
				previewExpanded = true;
				renderPreview();
				return;
			// The chosen sort index is stored in sortOrder, so reopening an album reuses it.
			case R.id.txtSortType:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("정렬방식선택");
				builder.setItems(sortNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MaskSelectImageActivity activity = MaskSelectImageActivity.this;
						activity.sortOrder = which;
						activity.sortItems(which);
					}
				});
				builder.create().show();
				return;
			}
			default:
				return;
		}

		updateSelectionInfo();
	}

	/**
	 * Sets a header's checked flag when every child photo is bookmarked for the current source.
	 * The scan stops at the first child without a bookmark, so j reaches children.size() only when
	 * all match. A header with no children ends up checked because the loop never runs.
	 */
	public final void updateHeaderState(int position)
	{
		ListItem<Integer> group = items.get(position);

		int j;
		for (j = 0; j < group.children.size(); j++)
		{
			// Children hold positions in items; value there is the index into PhotoCache.items or
			// the session entries.
			int value = items.get(group.children.get(j)).value;
			int source = this.sourceType;
			Long uid;
			if (source == 0)
			{
				uid = PhotoCache.items.elementAt(value).id;
			}
			else
			{
				uid = BookmarkStore.sessions.elementAt(source).entries.elementAt(value).entryId;
			}

			ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
			int selectIdx = 0;
			while (true)
			{
				if (selectIdx >= bookmarks.size())
				{
					selectIdx = -1;
					break;
				}
				if (bookmarks.get(selectIdx).bookId.equals(uid) && bookmarks.get(selectIdx).page == source)
				{
					break;
				}
				selectIdx++;
			}

			if (selectIdx < 0)
			{
				break;
			}
		}

		group.checked = j == group.children.size();
	}

	/**
	 * Returns the position in items of the photo row whose value equals visibleIndexes[current],
	 * or 0 when none matches; callers read that row's headerPosition.
	 */
	public final int findHeaderPosition(int current)
	{
		int headerPos = 0;
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).itemType == 2 && visibleIndexes.get(current).equals(items.get(i).value))
			{
				headerPos = i;
				break;
			}
		}
		return headerPos;
	}

	/**
	 * Auto-selects from candidate startPos while slots remain. In silent mode (autoSelecting) one
	 * loop adds every valid photo to the first free slot of row 0. In prompting mode it checks the
	 * candidate at currentPosition: a valid one is added and the method recurses to the next, and
	 * a failing one opens a PhotoWarningDialog whose dismissal continues the run. When nothing is
	 * left it only refreshes the grid and preview.
	 */
	public final void autoSelectFrom(int startPos)
	{
		this.currentPosition = startPos;
		if (startPos < itemCount && BookmarkStore.bookmarks.size() < imageCount)
		{
			if (autoSelecting)
			{
				int source = this.sourceType;
				int count;
				if (source != 0)
				{
					count = BookmarkStore.sessions.elementAt(source).count;
				}
				else
				{
					count = galleryIndex < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(galleryIndex);
				}
				itemCount = count;

				// The silent loop always scans from candidate 0 and relies on the contains check
				// to skip photos that are already bookmarked.
				for (int i = 0; i < itemCount && BookmarkStore.bookmarks.size() < imageCount; i++)
				{
					BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
					int currentSource = this.sourceType;
					PhotoCache.PhotoItem photo;
					int cellW;
					int cellH;
					String fileType;
					long fileSize;
					EntryList.ListEntry entry;
					if (currentSource == 0)
					{
						photo = PhotoCache.items.elementAt(visibleIndexes.get(i).intValue());
						if (photo.width == 0 || photo.height == 0)
						{
							photo.loadDimensions();
							photo.exif = PageRenderer.readExif(photo.path);
						}
						cellW = photo.width;
						cellH = photo.height;
						bookmark.page = 0;
						bookmark.bookId = photo.id;
						fileType = photo.extension;
						fileSize = photo.size;
						entry = null;
					}
					else
					{
						entry = BookmarkStore.sessions.elementAt(currentSource).entries.get(i);
						cellW = entry.width;
						cellH = entry.height;
						bookmark.page = this.sourceType;
						bookmark.bookId = entry.entryId;
						fileType = entry.imageUrl;
						photo = null;
						fileSize = 31457280L;
					}

					//첫 페이지에서 비어 있는 자리를 찾는다.
					int slot = 0;
					while (true)
					{
						if (slot >= imageCount)
						{
							slot = 0;
							break;
						}
						if (!selectionGrid.get(0).get(slot).booleanValue())
						{
							break;
						}
						slot++;
					}

					int minW = sizeGrid.get(0).get(slot).width;
					int minH = sizeGrid.get(0).get(slot).height;
					if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark))
					{
						// Swaps when the photo and the slot have the same orientation, so the
						// check below compares the photo's longer side with the slot's longer
						// side. Example: photo 4000×3000, slot 1800×1200 → swap, then 4000 ≥ 1800
						// and 3000 ≥ 1200 pass; photo 3000×4000, same slot → no swap, 4000 ≥ 1800
						// and 3000 ≥ 1200 pass.
						if ((cellW <= cellH || minW >= minH) && (cellW >= cellH || minW <= minH))
						{
							int tmpSize = cellW;
							cellW = cellH;
							cellH = tmpSize;
						}

						if (cellH >= minW && cellW >= minH && (fileType.toLowerCase().equals("jpg") || fileType.toLowerCase().equals("jpeg")
								|| fileType.toLowerCase().equals("png") || fileType.toLowerCase().equals("heic")
								|| fileType.toLowerCase().equals("heif")) && cellH <= 13000 && cellW <= 13000 && fileSize <= 31457280L)
						{
							bookmark.positionX = 0;
							bookmark.positionY = slot;
							BookmarkStore.bookmarks.add(bookmark);
							selectionGrid.get(0).set(slot, Boolean.TRUE);
							if (this.sourceType == 0)
							{
								photo.selected = true;
							}
							else
							{
								Objects.requireNonNull(entry);
							}
						}
					}
					// Each candidate refreshes its date header's check state, whether or not it
					// was added.
					updateHeaderState(items.get(findHeaderPosition(i)).headerPosition);
				}

				refreshAdapter();
				updateSelectionInfo();
				refreshAdapter();
				if (previewExpanded) renderPreview();
				else updateSelectionInfo();
				autoSelecting = false;
				return;
			}

			BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
			int source = this.sourceType;
			int cellW;
			int cellH;
			String pathName;
			String fileType;
			EntryList.ListEntry entry;
			PhotoCache.PhotoItem photo;
			long fileSize;
			if (source == 0)
			{
				// Prompting mode looks at the single candidate at currentPosition.
				photo = PhotoCache.items.elementAt(visibleIndexes.get(this.currentPosition).intValue());
				bookmark.bookId = photo.id;
				bookmark.page = 0;
				if (photo.width == 0 || photo.height == 0)
				{
					photo.loadDimensions();
					photo.exif = PageRenderer.readExif(photo.path);
				}
				cellW = photo.width;
				cellH = photo.height;
				fileType = photo.extension;
				pathName = photo.path;
				fileSize = photo.size;
				entry = null;
			}
			else
			{
				entry = BookmarkStore.sessions.elementAt(source).entries.get(this.currentPosition);
				bookmark.bookId = entry.entryId;
				bookmark.page = this.sourceType;
				cellW = entry.width;
				cellH = entry.height;
				fileType = entry.imageUrl;
				pathName = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
				fileSize = 31457280L;
				photo = null;
			}

			//비어 있는 첫 자리를 찾는다.
			boolean found = false;
			int row = 0;
			int col = 0;
			for (int r = 0; r < selectionGrid.size(); r++)
			{
				for (int c = 0; c < selectionGrid.get(r).size(); c++)
				{
					if (!selectionGrid.get(r).get(c).booleanValue())
					{
						col = c;
						row = r;
						found = true;
						break;
					}
				}
				if (found) break;
			}

			int minW = sizeGrid.get(row).get(col).width;
			int minH = sizeGrid.get(row).get(col).height;

			PhotoWarningDialog warningDialog = new PhotoWarningDialog(this);
			warningDialog.fromSns = bookmark.page != 0;
			if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark))
			{
				// The swap makes cellW the shorter side before the minimum check. Example:
				// 4000×3000 becomes cellW 3000, cellH 4000, and against a 1800×1200 slot passes
				// with 3000 ≥ 1800 and 4000 ≥ 1200.
				if (cellW > cellH)
				{
					int tmpSize = cellH;
					cellH = cellW;
					cellW = tmpSize;
				}

				ArrayList<String> warningTypes;
				String warningType;
				// Checks run in order: format, below the slot minimum (LOW), above 13000 px
				// (HIGH), above 30 MB (SIZE). This order differs from the tap path, where LOW
				// comes last.
				if (!fileType.toLowerCase().equals("jpg") && !fileType.toLowerCase().equals("jpeg")
						&& !fileType.toLowerCase().equals("png") && !fileType.toLowerCase().equals("heic")
						&& !fileType.toLowerCase().equals("heif"))
				{
					warningDialog.paths.add(pathName);
					warningTypes = warningDialog.warningTypes;
					warningType = "PNG";
					warningTypes.add(warningType);
				}
				else if (cellW >= minW && cellH >= minH)
				{
					if (cellW <= 13000 && cellH <= 13000)
					{
						if (fileSize <= 31457280L)
						{
							if (bookmark.page == 0)
							{
								photo.selected = true;
							}
							else
							{
								Objects.requireNonNull(entry);
							}
							bookmark.positionX = row;
							bookmark.positionY = col;
							BookmarkStore.bookmarks.add(bookmark);
							selectionGrid.get(row).set(col, Boolean.TRUE);
							updateHeaderState(items.get(findHeaderPosition(this.currentPosition)).headerPosition);
							// After an add, the run stops once candidates or slots are used up;
							// otherwise it recurses once per accepted photo.
							if (++this.currentPosition >= itemCount || BookmarkStore.bookmarks.size() >= imageCount)
							{
								autoSelecting = false;
								refreshAdapter();
								if (previewExpanded) renderPreview();
								else updateSelectionInfo();
								return;
							}
							autoSelectFrom(this.currentPosition);
						}
						else
						{
							warningDialog.paths.add(pathName);
							warningTypes = warningDialog.warningTypes;
							warningType = "SIZE";
							warningTypes.add(warningType);
						}
					}
					else
					{
						warningDialog.paths.add(pathName);
						warningTypes = warningDialog.warningTypes;
						warningType = "HIGH";
						warningTypes.add(warningType);
					}
				}
				else
				{
					warningDialog.paths.add(pathName);
					warningTypes = warningDialog.warningTypes;
					warningType = "LOW";
					warningTypes.add(warningType);
				}
			}
			else
			{
				// A candidate that is already bookmarked is only stepped over.
				if (++this.currentPosition >= itemCount || BookmarkStore.bookmarks.size() >= imageCount)
				{
					autoSelecting = false;
					refreshAdapter();
					if (previewExpanded) renderPreview();
					else updateSelectionInfo();
					return;
				}
				updateHeaderState(items.get(findHeaderPosition(this.currentPosition - 1)).headerPosition);
				autoSelectFrom(this.currentPosition);
			}

			// A warning stops the run until the dialog closes. A cancel ends it. Any other close
			// refreshes the header, steps to the next candidate and switches to silent mode when
			// applyToAll is set.
			if (warningDialog.paths.size() > 0)
			{
				warningDialog.show();
				warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						PhotoWarningDialog closedDialog = (PhotoWarningDialog) dialog;
						if (closedDialog.cancelled)
						{
							return;
						}
						MaskSelectImageActivity activity = MaskSelectImageActivity.this;
						activity.updateHeaderState(activity.items.get(activity.findHeaderPosition(activity.currentPosition)).headerPosition);
						int next = ++activity.currentPosition;
						if (closedDialog.applyToAll)
						{
							activity.autoSelecting = true;
						}
						else
						{
							activity.autoSelecting = false;
						}
						if (next < activity.itemCount && BookmarkStore.bookmarks.size() < activity.imageCount)
						{
							activity.autoSelectFrom(activity.currentPosition);
							return;
						}
						activity.autoSelecting = false;
						activity.refreshAdapter();
						if (activity.previewExpanded) activity.renderPreview();
						else activity.updateSelectionInfo();
					}
				});
			}
			return;
		}

		// Reached when startPos is past the last candidate or all slots are full.
		refreshAdapter();
		if (previewExpanded) renderPreview();
		else updateSelectionInfo();
	}

	/**
	 * Prepares the two item layout params and the three handlers. galleryHandler and layoutHandler
	 * form a polling chain started at the end of LayoutLoadTask: the first waits for photo loading
	 * to settle, the second for the layout to have a width, and then the album list is built.
	 */
	public MaskSelectImageActivity()
	{
		new Vector<>();
		// The 0×0 params collapse hidden grid items.
		fullLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);
		layoutHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message message)
			{
				if (MaskSelectImageActivity.this.imageLayout.getWidth() <= 0)
				{
					MaskSelectImageActivity.this.layoutHandler.sendEmptyMessageDelayed(0, 50L);
				}
				else
				{
					// Once imageLayout is measured, photos are loaded, the album list is built,
					// the loading message and animation stop and the help overlay shows.
					MaskSelectImageActivity.this.loadNewPhotos();
					MaskSelectImageActivity.this.populateGalleries();
					MaskSelectImageActivity.this.loadingHandler.removeMessages(0);
					MaskSelectImageActivity.this.loadingLayout.setVisibility(View.GONE);
					MaskSelectImageActivity.this.showGalleryHelp();
				}
				return true;
			}
		});
		galleryHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message message)
			{
				if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount)
				{
					MaskSelectImageActivity.this.galleryHandler.sendEmptyMessageDelayed(0, 50L);
				}
				else
				{
					MaskSelectImageActivity.this.layoutHandler.sendEmptyMessage(0);
				}
				return true;
			}
		});
		//적용중 애니메이션
		applyHandler = new Handler()
		{
			// Animation frame, incremented before drawing, so frames show 1…11 and then wrap to 0.
			// The handler reposts itself every 100 ms until removeMessages stops it, and it stops
			// on its own once imgApplying no longer exists.
			public int frame = 0;

			@Override
			public void handleMessage(Message message)
			{
				if (MaskSelectImageActivity.this.findViewById(R.id.imgApplying) == null)
				{
					return;
				}
				if (++frame == 12)
				{
					frame = 0;
				}
				ImageView view;
				int resId;
				switch (frame)
				{
					case 0:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_01;
						view.setImageResource(resId);
						break;
					case 1:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_02;
						view.setImageResource(resId);
						break;
					case 2:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_03;
						view.setImageResource(resId);
						break;
					case 3:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_04;
						view.setImageResource(resId);
						break;
					case 4:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_05;
						view.setImageResource(resId);
						break;
					case 5:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_06;
						view.setImageResource(resId);
						break;
					case 6:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_07;
						view.setImageResource(resId);
						break;
					case 7:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_08;
						view.setImageResource(resId);
						break;
					case 8:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_09;
						view.setImageResource(resId);
						break;
					case 9:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_10;
						view.setImageResource(resId);
						break;
					case 10:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_11;
						view.setImageResource(resId);
						break;
					case 11:
						view = MaskSelectImageActivity.this.findViewById(R.id.imgApplying);
						resId = R.drawable.copying_12;
						view.setImageResource(resId);
						break;
					default:
						break;
				}
				MaskSelectImageActivity.this.applyHandler.sendEmptyMessageDelayed(0, 100L);
			}
		};
	}

	/**
	 * Refreshes the selected-photo strip: the count text as "selected / imageCount" with the
	 * selected count highlighted, a FaceCheckConfig adapter created once with a remove handler,
	 * and a scroll to the end of the strip 300 ms later.
	 */
	public final void updateSelectionInfo()
	{
		final HorizontalListView selectedListView = findViewById(R.id.selPhotoListView);

		if (findViewById(R.id.txtSelInfo) != null && BookmarkStore.bookmarks != null)
		{
			TextView infoText = findViewById(R.id.txtSelInfo);
			StringBuilder builder = android.support.v4.media.TextAndTotals.newBuilder("<font color='#ffc73c'>");
			TextFormatter.appendSize(BookmarkStore.bookmarks, builder, "</font>장 / <font color='#ffffff'>");
			TextFormatter.setText(builder, imageCount, "</font>장", infoText);

			if (faceOptions == null)
			{
				View.OnClickListener removeListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Each strip item's tag is its Bookmark. Removing it frees the slot, and
						// for a phone photo unmarks it and refreshes its header through
						// photo.orientation, which sortItems set to the photo's position in items.
						BookmarkStore.Bookmark bookmark = (BookmarkStore.Bookmark) view.getTag();
						BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);

						//기선택취소
						MaskSelectImageActivity.this.selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.FALSE);
						int source = bookmark.page;
						if (source == 0)
						{
							PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
							photo.selected = false;
							MaskSelectImageActivity activity = MaskSelectImageActivity.this;
							activity.updateHeaderState(activity.items.get(photo.orientation).headerPosition);
						}
						else
						{
							Objects.requireNonNull(BookmarkStore.sessions.elementAt(source).entries.get(bookmark.bookId.intValue()));
						}
						MaskSelectImageActivity.this.refreshAdapter();
						MaskSelectImageActivity.this.updateSelectionInfo();
					}
				};
				selectedListView.setAdapter(faceOptions = new FaceCheckConfig(this, removeListener, displayOptions, imageLoader));
			}
			faceOptions.notifyDataSetChanged();

			// The delay gives the strip time to lay out the new items before ContentValuesHelper
			// scrolls it by 80 dp per item.
			new Handler(new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message message)
				{
					int itemSize = AppUtils.dipToPx(MaskSelectImageActivity.this, 80.0F);
					ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, itemSize, selectedListView);
					return true;
				}
			}).sendEmptyMessageDelayed(0, 300L);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled logins or viewer exits leave the current state untouched.
		if (resultCode != RESULT_OK)
		{
			return;
		}

		// The zoom viewer returns its own copy of the slot state, which replaces selectionGrid; in
		// single-slot mode a finished pick goes straight to the editor.
		if (requestCode == editRequest)
		{
			if (imageCount == 1 && BookmarkStore.bookmarks.size() == 1)
			{
				goToEdit();
				return;
			}
			selectionGrid = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
			refreshAdapter();
			if (!previewExpanded) updateSelectionInfo();
			return;
		}

		// A login that succeeded switches to that source, as its SNS button does after login, then
		// re-sorts.
		if (requestCode == kakaoRequest)
		{
			sourceType = kakaoSource;
			titleText.setText("카카오스토리");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);
			visibleIndexes.clear();
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {}
		}
		else if (requestCode == googleRequest)
		{
			sourceType = googleSource;
			titleText.setText("구글드라이브");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);
			visibleIndexes.clear();
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {}
		}
		else if (requestCode == facebookRequest)
		{
			sourceType = facebookSource;
			titleText.setText("페이스북");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);
			visibleIndexes.clear();
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {}
		}
		else
		{
			if (requestCode != instagramRequest)
			{
				return;
			}
			sourceType = instagramSource;
			titleText.setText("인스타그램");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);
			visibleIndexes.clear();
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i = ListUtil.addAndSum(i, visibleIndexes, i, 1)) {}
		}
		sortItems(0);
	}

	@Override
	public void onBackPressed()
	{
		// Confirms cancellation; on yes the activity finishes and the shared bookmark list is
		// cleared, so the next selection starts empty.
		Dialog dialog = new LabeledConfirmDialog(this, "편집을 취소하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface closedDialog)
			{
				if (((LabeledConfirmDialog) closedDialog).confirmed)
				{
					MaskSelectImageActivity.this.finish();
					MaskSelectImageActivity.this.overridePendingTransition(0, 0);
					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);

		//마스크 선택정보
		String[] frameInfo = getIntent().getStringExtra("ProductCode").split("_")[1].split("\\^");
		if ((maskList = MaskXmlLoader.loadProducts(this, false)).size() > 0)
		{
			selectedMask = maskList.get(0);
		}
		(maskInfo = new MaskData()).code = selectedMask;

		String code = String.format("makemask_%s^%s^%s", frameInfo[0], frameInfo[1], frameInfo[2]);
		maskInfo.parseCode(code);

		new LayoutLoadTask().execute();

		try
		{
			// elementAt throws when sessions has fewer than five elements; here that exception is
			// only printed.
			Vector<EntryList.ListEntry> entries = BookmarkStore.sessions.elementAt(instagramSource).entries;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// After the first resume, the album list is rebuilt only when loadNewPhotos returns true.
		if (!skipResume)
		{
			if (loadNewPhotos())
			{
				populateGalleries();
			}
		}
		else
		{
			skipResume = false;
		}
	}

	/**
	 * Rebuilds the album chooser: row 0 is "all photos" with the total count, a thumbnail of the
	 * first album's first photo and tag -1; then one row per album tagged with its albumId.
	 * Clicking a row or its thumbnail sets galleryIndex, fills visibleIndexes with the matching
	 * PhotoCache indices, switches to the phone source and re-sorts with sortOrder.
	 */
	public final void populateGalleries()
	{
		listLayout.removeAllViews();
		int albumCount = PhotoCache.albums.size();
		LayoutInflater inflater = LayoutInflater.from(this);

		for (int i = 0; i < albumCount + 1; i++)
		{
			View view = inflater.inflate(R.layout.selgallery_item, null);
			int galleryId;
			if (i == 0)
			{
				((TextView) view.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				TextView countText = view.findViewById(R.id.txtTotalCount);
				StringBuilder builder = new StringBuilder();
				CountTextFormatter.setCount(PhotoCache.items, builder, "장", countText);
				if (PhotoCache.albums.size() > 0)
				{
					PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(0);
					try
					{
						String imageUri = "file://" + PhotoCache.findItem(album.firstItemId).path;
						imageLoader.displayImage(imageUri, (ImageView) view.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					}
					catch (Exception e) {}
					catch (OutOfMemoryError error)
					{
						error.printStackTrace();
					}
				}
				galleryId = -1;
			}
			else
			{
				PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(i - 1);
				galleryId = album.albumId;
				((TextView) view.findViewById(R.id.txtGalleryName)).setText(album.bucketName);
				TextView countText = view.findViewById(R.id.txtTotalCount);
				TextFormatter.setText(new StringBuilder(), album.itemCount, "장", countText);
				try
				{
					String imageUri = "file://" + PhotoCache.findItem(album.firstItemId).path;
					imageLoader.displayImage(imageUri, (ImageView) view.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				}
				catch (Exception e) {}
				catch (OutOfMemoryError error)
				{
					error.printStackTrace();
				}
			}

			view.setTag(Integer.valueOf(galleryId));
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MaskSelectImageActivity.this.galleryIndex = (Integer) v.getTag();
					MaskSelectImageActivity.this.subPhoneLayout.setVisibility(View.GONE);
					((ImageView) MaskSelectImageActivity.this.findViewById(R.id.imageGallerySelect))
							.setImageResource(R.drawable.icon_blue_drop_down);
					MaskSelectImageActivity.this.imageLayout.setVisibility(View.VISIBLE);
					MaskSelectImageActivity.this.findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					MaskSelectImageActivity.this.snsBottomLayout.setVisibility(View.GONE);

					MaskSelectImageActivity activity = MaskSelectImageActivity.this;
					if (activity.galleryIndex >= 0)
					{
						activity.selectedGallery = PhotoCache.findAlbum(activity.galleryIndex);
						if (activity.selectedGallery == null)
						{
							// An album id with no match only closes the panel and leaves the
							// current list unchanged.
							return;
						}
						activity.titleText.setText(activity.selectedGallery.bucketName);
					}
					else
					{
						activity.titleText.setText("모든 사진");
					}

					activity.visibleIndexes.clear();
					int size = PhotoCache.items.size();
					for (int index = 0; index < size; index++)
					{
						PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(index);
						if (activity.galleryIndex < 0 || photo.albumId == activity.galleryIndex)
						{
							activity.visibleIndexes.add(Integer.valueOf(index));
						}
					}

					activity.snsPanelOpen = false;
					activity.sourceType = 0;
					activity.recyclerView.scrollToPosition(0);
					activity.sortItems(activity.sortOrder);
				}
			});

			// The thumbnail gets a handler identical to the row's; it reads the album id from the
			// clicked view's tag.
			MiscUtils.tagAndFindView(galleryId, view.findViewById(R.id.imgGalleryPhoto), view, R.id.imgGalleryPhoto)
					.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MaskSelectImageActivity.this.galleryIndex = (Integer) v.getTag();
					MaskSelectImageActivity.this.subPhoneLayout.setVisibility(View.GONE);
					((ImageView) MaskSelectImageActivity.this.findViewById(R.id.imageGallerySelect))
							.setImageResource(R.drawable.icon_blue_drop_down);
					MaskSelectImageActivity.this.imageLayout.setVisibility(View.VISIBLE);
					MaskSelectImageActivity.this.findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					MaskSelectImageActivity.this.snsBottomLayout.setVisibility(View.GONE);

					MaskSelectImageActivity activity = MaskSelectImageActivity.this;
					if (activity.galleryIndex >= 0)
					{
						activity.selectedGallery = PhotoCache.findAlbum(activity.galleryIndex);
						if (activity.selectedGallery == null)
						{
							return;
						}
						activity.titleText.setText(activity.selectedGallery.bucketName);
					}
					else
					{
						activity.titleText.setText("모든 사진");
					}

					activity.visibleIndexes.clear();
					int size = PhotoCache.items.size();
					for (int index = 0; index < size; index++)
					{
						PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(index);
						if (activity.galleryIndex < 0 || photo.albumId == activity.galleryIndex)
						{
							activity.visibleIndexes.add(Integer.valueOf(index));
						}
					}

					activity.snsPanelOpen = false;
					activity.sourceType = 0;
					activity.recyclerView.scrollToPosition(0);
					activity.sortItems(activity.sortOrder);
				}
			});

			// Reopens the previous album. Row 0 is clicked on the first launch or whenever
			// galleryIndex is negative; any other row is clicked only when its id equals
			// galleryIndex. Example: firstLaunch false and galleryIndex -1 → row 0 clicked,
			// restoring "all photos".
			if (!firstLaunch && galleryIndex >= 0 || i != 0)
			{
				if (galleryId == galleryIndex) view.callOnClick();
			}
			else
			{
				view.callOnClick();
				firstLaunch = false;
			}

			// The last row hides its splitter line.
			if (i == albumCount)
			{
				view.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}
			listLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Rebuilds items from visibleIndexes. Phone photos are sorted by dateTaken (0 newest first, 1
	 * oldest first; 2 and 3 repeat these) and grouped under a date header each time the date
	 * string changes; photos whose checked flag is false are skipped. SNS items form a flat list
	 * with no headers. The adapter is then refreshed and the panels follow previewExpanded;
	 * single-slot mode hides the preview, the strip and the toggle.
	 */
	public final void sortItems(int order)
	{
		items.clear();

		if (sourceType == 0)
		{
			Comparator<Integer> comparator;
			if (order == 0)
			{
				comparator = new Comparator<Integer>()
				{
					@Override
					public int compare(Integer left, Integer right)
					{
						// Comparing right against left gives descending order, newest first.
						return PhotoCache.items.elementAt(right).dateTaken
								.compareTo(PhotoCache.items.elementAt(left.intValue()).dateTaken);
					}
				};
			}
			else if (order == 1)
			{
				comparator = new Comparator<Integer>()
				{
					@Override
					public int compare(Integer left, Integer right)
					{
						return PhotoCache.items.elementAt(left).dateTaken
								.compareTo(PhotoCache.items.elementAt(right.intValue()).dateTaken);
					}
				};
			}
			else if (order == 2)
			{
				comparator = new Comparator<Integer>()
				{
					@Override
					public int compare(Integer left, Integer right)
					{
						return PhotoCache.items.elementAt(right).dateTaken
								.compareTo(PhotoCache.items.elementAt(left.intValue()).dateTaken);
					}
				};
			}
			else
			{
				comparator = new Comparator<Integer>()
				{
					@Override
					public int compare(Integer left, Integer right)
					{
						return PhotoCache.items.elementAt(left).dateTaken
								.compareTo(PhotoCache.items.elementAt(right.intValue()).dateTaken);
					}
				};
			}
			Collections.sort(visibleIndexes, comparator);

			ListItem<Integer> header = null;
			String currentDate = "-1";
			int yearToCheck = 0;
			int lastHeaderPos = -1;
			String strForTitle = "";
			for (int i = 0; i < visibleIndexes.size(); i++)
			{
				Boolean visible = PhotoCache.items.elementAt(visibleIndexes.get(i).intValue()).checked;
				if (visible == null || visible)
				{
					String createDate = PhotoCache.items.elementAt(visibleIndexes.get(i).intValue()).date;

					//날짜가 바뀌었으면 새로운 날짜그룹생성
					if (!currentDate.equals(createDate))
					{
						// Empty dates and the epoch date share the "no shooting date" title.
						if (createDate.equals("") || createDate.equals("1970.1.1"))
						{
							strForTitle = "촬영일 없음";
						}
						else
						{
							// The date is split on "." first, then on "-", and with fewer than
							// three parts fixed character ranges 0-4, 5-7 and 8-10 are read as
							// year, month and day.
							String[] dateParts = createDate.split("\\.");
							if (dateParts.length < 3)
							{
								dateParts = createDate.split("-");
							}
							int theYear;
							int theMonth;
							int theDay;
							if (dateParts.length < 3)
							{
								theYear = Integer.valueOf(createDate.substring(0, 4));
								theMonth = Integer.valueOf(createDate.substring(5, 7));
								theDay = Integer.valueOf(createDate.substring(8, 10));
							}
							else
							{
								theYear = Integer.valueOf(dateParts[0]);
								theMonth = Integer.valueOf(dateParts[1]);
								theDay = Integer.valueOf(dateParts[2]);
							}
							String dayOfWeek = androidx.fragment.app.WeekdaysAndRows.appendWeekday(theYear, theMonth, theDay, new StringBuilder(), "요일");
							// The year is left out when it equals the previous header's year;
							// yearToCheck starts at 0, so the first dated header always shows it.
							strForTitle = yearToCheck == theYear
									? String.format("%d월 %d일 %s", Integer.valueOf(theMonth), Integer.valueOf(theDay), dayOfWeek)
									: String.format("%d년 %d월 %d일 %s", Integer.valueOf(theYear), Integer.valueOf(theMonth),
									Integer.valueOf(theDay), dayOfWeek);
							yearToCheck = theYear;
						}

						// Today's and yesterday's dates replace the computed title.
						if (createDate.equals(PageRenderer.getCurrentDate()))
						{
							strForTitle = "오늘";
						}
						else if (createDate.equals(PageRenderer.getYesterdayDate()))
						{
							strForTitle = "어제";
						}

						// A header's check state is computed when the next header starts, after
						// all its children have been added.
						if (lastHeaderPos != -1)
						{
							updateHeaderState(lastHeaderPos);
						}
						header = new ListItem<>(Integer.valueOf(0), 1, strForTitle);
						items.add(header);
						lastHeaderPos = items.size() - 1;
						currentDate = createDate;
					}

					// Each photo row stores its visibleIndexes value, type 2, the group title and
					// the position of its header.
					items.add(new ListItem<>(visibleIndexes.get(i), 2, strForTitle, lastHeaderPos));
					// The photo's orientation field holds its row position in items; the strip's
					// remove handler uses it to find the header.
					PhotoCache.items.elementAt(visibleIndexes.get(i).intValue()).orientation = items.size() - 1;
					if (strForTitle != null)
					{
						ArrayList<Integer> children = header.children;
						BundleUtils.addLastIndex(items, 1, children);
					}
				}
			}
		}
		else
		{
			// SNS sources get one row per index, with no headers or date titles.
			for (int i = 0; i < visibleIndexes.size(); i++)
			{
				items.add(new ListItem<>(visibleIndexes.get(i), 2, ""));
			}
		}

		refreshAdapter();

		if (previewExpanded)
		{
			previewLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			upDownButton.setBackgroundResource(R.drawable.btn_up);
			upDownButton.setVisibility(View.VISIBLE);
		}
		else
		{
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			upDownButton.setBackgroundResource(R.drawable.btn_down);
			upDownButton.setVisibility(View.VISIBLE);
			updateSelectionInfo();
		}

		if (imageCount == 1)
		{
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			upDownButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the editor input and leaves the screen. SNS photos missing locally are queued for
	 * download. Bookmarks are placed in slot order 0 … n-1 by positionY, with null for gaps, and
	 * each becomes a PhotoInfo with path, EXIF rotation and size in maskInfo.selectedItems.
	 * maskInfo is then passed to MaskEditActivity, either directly or after MaskSaveTask has saved
	 * the files.
	 */
	public void goToEdit()
	{
		ArrayList<String> downloadUrls = new ArrayList<>();
		ArrayList<String> localPaths = new ArrayList<>();

		for (int i = 0; i < BookmarkStore.bookmarks.size(); i++)
		{
			BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
			int source = bookmark.page;
			if (source != 0)
			{
				EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(bookmark.bookId.intValue());
				// Only SNS files not yet on disk are queued. If the queue is non-empty,
				// MaskSaveTask opens the editor once all are downloaded. Otherwise the editor opens
				// here directly.
				if (!FileUtils.exists(new File(StoragePaths.snsSharePaths[bookmark.page] + entry.label)))
				{
					ParcelAndListHelper.appendAndCollect(androidx.fragment.app.CartAndText.addAndNewBuilder(downloadUrls, entry.description)
							.append(StoragePaths.snsSharePaths[bookmark.page]), entry.label, localPaths);
				}
			}
		}

		ArrayList slotBookmarks = com.google.firebase.LayoutHelpers.newList();
		// Slots are scanned only up to the bookmark count, so a bookmark whose positionY is at or
		// beyond that count is not placed.
		for (int slot = 0; slot < BookmarkStore.bookmarks.size(); slot++)
		{
			boolean found = false;
			for (int i = 0; i < BookmarkStore.bookmarks.size(); i++)
			{
				BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
				if (bookmark.positionY == slot)
				{
					slotBookmarks.add(bookmark);
					found = true;
					break;
				}
			}
			if (!found)
			{
				slotBookmarks.add(null);
			}
		}

		for (int i = 0; i < slotBookmarks.size(); i++)
		{
			if (slotBookmarks.get(i) == null)
			{
				maskInfo.selectedItems.add(null);
				continue;
			}

			PhotoInfo photoInfo = new PhotoInfo();
			BookmarkStore.Bookmark bookmark = (BookmarkStore.Bookmark) slotBookmarks.get(i);
			int source = bookmark.page;
			int height;
			if (source == 0)
			{
				PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
				photoInfo.timestamp = photo.id;
				photoInfo.rotation = AppUtils.getExifRotation(photoInfo.path = photo.path);
				// Size metadata of 0 is loaded on demand before it is copied, as in the tap path.
				if (photo.width == 0 || photo.height == 0)
				{
					photo.loadDimensions();
					photo.exif = PageRenderer.readExif(photo.path);
				}
				photoInfo.width = photo.width;
				height = photo.height;
			}
			else
			{
				EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(source).entries.get(bookmark.bookId.intValue());
				photoInfo.timestamp = entry.entryId;
				photoInfo.path = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
				photoInfo.rotation = AppUtils.getExifRotation(entry.description);
				photoInfo.width = entry.width;
				height = entry.height;
			}
			photoInfo.height = height;
			maskInfo.selectedItems.add(photoInfo);
		}

		//sns접속인 경우 다운을 진행한다.
		if (downloadUrls.size() > 0)
		{
			MaskSaveTask saveTask = new MaskSaveTask();
			saveTask.sourceUrls = downloadUrls;
			saveTask.destPaths = localPaths;
			saveTask.execute();
		}
		else
		{
			// The page built from maskInfo goes into the editor's static field, and maskInfo
			// itself goes in as an extra.
			MaskEditActivity.maskData = maskInfo.createPage(this);
			Intent intent = new Intent(this, MaskEditActivity.class);
			intent.putExtra("maskinfo", maskInfo);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * In the background, downloads the mask layout XML into maskXmlPath when the file is missing.
	 * On the UI thread it builds maskState, sets imageCount from pageCount and creates one
	 * selectionGrid row and one sizeGrid row of imageCount slots. It then binds views and
	 * listeners, draws the first grid and preview, and starts the galleryHandler polling chain.
	 */
	public class LayoutLoadTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		public Void doInBackground(Void... params)
		{
			//레이아웃 파일이 없으면 서버로부터 다운로드한다.
			if (!new File(StoragePaths.maskXmlPath + MaskSelectImageActivity.this.selectedMask.layoutItem.xmlName).exists())
			{
				AppUtils.getServerUrl(MaskSelectImageActivity.this);
				String url = "https://app100.printservice.example/download/mask_s1/layout/"
						+ MaskSelectImageActivity.this.selectedMask.layoutItem.xmlName;
				PathUtil.downloadTo(new StringBuilder().append(StoragePaths.maskXmlPath),
						MaskSelectImageActivity.this.selectedMask.layoutItem.xmlName, url);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			MaskSelectImageActivity activity = MaskSelectImageActivity.this;
			MaskSelectImageActivity.maskState = activity.maskInfo.createPage(activity);
			activity.imageCount = activity.maskInfo.pageCount;

			//모든 자리의 사진선택현황과 최소크기를 초기화한다.
			ArrayList<Boolean> selectRow = new ArrayList<>();
			ArrayList<ImageSize> sizeRow = new ArrayList<>();
			for (int p = 0; p < activity.imageCount; p++)
			{
				selectRow.add(Boolean.FALSE);
				MaskData data = activity.maskInfo;
				// Fields 4 and 5 of the editor point code are the print width and height that
				// MeasureFormatter turns into the scale string used for every slot.
				String[] str = MaskXmlLoader.findEditorPoint(activity, data.code.bookSize, data.code.direction).split("\\^");
				float printWidth = Float.parseFloat(str[4]);
				float printHeight = Float.parseFloat(str[5]);
				Float.parseFloat(str[2]);
				Float.parseFloat(str[3]);
				StringBuilder builder = new StringBuilder();
				MeasureFormatter.appendWithSeparator(printWidth, 25.4, builder, "x");
				String scale = MeasureFormatter.appendScaled(printHeight, 25.4, builder);
				float pageW = MaskSelectImageActivity.maskState.getWidth();
				float pageH = MaskSelectImageActivity.maskState.getHeight();
				// The slot's frame width and height are passed as the two margins, and
				// PageRenderer computes from them the slot's minimum pixel width and height.
				float marginL = MaskSelectImageActivity.maskState.frames.get(p).width;
				float marginR = MaskSelectImageActivity.maskState.frames.get(p).height;
				String sizeLabel = scale;

				//여백에 따라 렌더할때 실제 자리이게 될 크기를 구한다.
				int cellW = PageRenderer.computeScaledWidth(150, pageW, pageH, scale, marginL, sizeLabel);
				float pageW2 = MaskSelectImageActivity.maskState.getWidth();
				float pageH2 = MaskSelectImageActivity.maskState.getHeight();
				float marginL2 = MaskSelectImageActivity.maskState.frames.get(p).width;
				int cellH = PageRenderer.computeScaledHeight(150, pageW2, pageH2, scale,
						MaskSelectImageActivity.maskState.frames.get(p).height, sizeLabel);

				ImageSize imageSize = new ImageSize();
				imageSize.width = cellW;
				imageSize.height = cellH;
				sizeRow.add(imageSize);
			}
			// All slots go into one row, which is why several paths only ever look at
			// selectionGrid.get(0).
			activity.selectionGrid.add(selectRow);
			activity.sizeGrid.add(sizeRow);

			(activity.titleText = activity.findViewById(R.id.txtDetailTitle)).setOnClickListener(activity);
			activity.findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);

			activity.listLayout = activity.findViewById(R.id.layoutList);
			activity.loadingLayout = activity.findViewById(R.id.layoutLoading);
			RelativeLayout newLoadingLayout = activity.findViewById(R.id.layoutNewLoading);
			activity.snsBottomLayout = activity.findViewById(R.id.layoutSNSBottom);
			activity.bottomLayout = activity.findViewById(R.id.layoutBottom);
			LinearLayout selPhotoList = activity.findViewById(R.id.selPhotoList);
			ScrollView galleryListScrollView = activity.findViewById(R.id.GalleryList);
			GridView imageGrid = activity.findViewById(R.id.ImageGrid);
			activity.subPhoneLayout = activity.findViewById(R.id.layoutSubPhone);
			activity.recyclerView = activity.findViewById(R.id.recyclerView);
			(activity.imageLayout = activity.findViewById(R.id.layoutImage)).setVisibility(View.GONE);

			activity.findViewById(R.id.btnBack).setOnClickListener(activity);
			activity.findViewById(R.id.btnNext).setOnClickListener(activity);
			activity.findViewById(R.id.btnAllRemoveSelected).setOnClickListener(activity);
			activity.findViewById(R.id.btnAllSelect).setOnClickListener(activity);
			activity.findViewById(R.id.txtSortType).setOnClickListener(activity);
			activity.findViewById(R.id.btnSNSPhone).setOnClickListener(activity);
			activity.findViewById(R.id.btnSNSKakao).setOnClickListener(activity);
			activity.findViewById(R.id.btnSNSGoogle).setOnClickListener(activity);
			activity.findViewById(R.id.btnSNSFacebook).setOnClickListener(activity);
			activity.findViewById(R.id.btnSNSInstagram).setOnClickListener(activity);

			(activity.previewLayout = activity.findViewById(R.id.layoutPreview)).setVisibility(View.GONE);
			(activity.upDownButton = activity.findViewById(R.id.btnUpDownPreview)).setVisibility(View.GONE);
			activity.upDownButton.setOnClickListener(activity);

			// One slot has no Next button, since a pick opens the editor directly; several slots
			// hide the gallery panels and show the page preview in imgView.
			if (activity.imageCount <= 1)
			{
				activity.findViewById(R.id.btnNext).setVisibility(View.GONE);
			}
			else
			{
				activity.findViewById(R.id.gallery).setVisibility(View.GONE);
				activity.findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
				activity.findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
				(activity.imageView = activity.findViewById(R.id.imgView)).setVisibility(View.VISIBLE);
			}

			activity.refreshAdapter();
			activity.updateSelectionInfo();
			if (activity.imageCount > 1)
			{
				activity.renderPreview();
			}

			activity.snsBottomLayout.setVisibility(View.GONE);
			activity.subPhoneLayout.setVisibility(View.GONE);
			activity.imageLayout.setVisibility(View.VISIBLE);
			activity.loadingLayout.setVisibility(View.VISIBLE);
			activity.findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
			// Starts the polling chain that ends in the album list being built.
			activity.galleryHandler.sendEmptyMessageDelayed(0, 50L);
		}

		@Override
		public void onPreExecute() {}
	}

	/**
	 * Loads Instagram images with the Graph API through the saved session. It reads media_count
	 * from /me, then pages through /me/media 100 at a time, keeping IMAGE items and the IMAGE
	 * children of CAROUSEL_ALBUM items. Each image is downloaded to learn its size, and its
	 * timestamp is formatted as yyyy.MM.dd. The results go into the parallel instagram lists until
	 * the limit or media_count is reached or no next page exists. onPostExecute turns the lists
	 * into the Instagram session's entries and shows them.
	 */
	public class InstagramLoadTask extends AsyncTask<URL, Integer, Long>
	{
		public boolean succeeded = true;
		public LoadingDialog progressDialog = null;

		@Override
		public Long doInBackground(URL... params)
		{
			try
			{
				ArrayList<RequestParam> requestParams = new ArrayList<>();
				GraphApiClient graphApiClient = new GraphApiClient(MaskSelectImageActivity.this.instagramSession);

				//프로필로부터 totalCount얻기
				requestParams.add(new RequestParam("fields", "account_type,id,media_count,username"));
				String profile = graphApiClient.request("GET", "/me", requestParams);
				int totalCount;
				// An empty profile response leaves totalCount at 0, so the paging loop runs one
				// pass at most.
				if (!profile.equals(""))
				{
					JSONObject profileObj = (JSONObject) new JSONTokener(profile).nextValue();
					if (profileObj.has("id"))
					{
						profileObj.getString("id");
					}
					if (profileObj.has("media_count"))
					{
						totalCount = profileObj.getInt("media_count");
					}
					else
					{
						totalCount = 0;
					}
				}
				else
				{
					totalCount = 0;
				}

				requestParams.clear();
				requestParams.add(new RequestParam("limit", String.valueOf(100)));
				requestParams.add(new RequestParam("fields",
						"id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
				String response = new GraphApiClient(MaskSelectImageActivity.this.instagramSession)
						.request("GET", "/me/media", requestParams).replace("\n", "").replace("\r", "");

				Boolean hasMore = Boolean.FALSE;
				MaskSelectImageActivity activity;
				do
				{
					if (!response.equals(""))
					{
						response = response.replace("\n", "").replace("\r", "");
						JSONArray dataArray = null;
						JSONObject obj = null;
						try
						{
							obj = (JSONObject) new JSONTokener(response).nextValue();
						}
						catch (Exception e) {}

						JSONObject pagingObj;
						if (obj != null)
						{
							pagingObj = obj.getJSONObject("paging");
						}
						else
						{
							pagingObj = null;
						}

						// The next page is fetched before this page's data is processed, so
						// response already holds the following page when the loop repeats.
						if (pagingObj != null && pagingObj.has("next"))
						{
							hasMore = Boolean.TRUE;
							String nextPage = pagingObj.getString("next");
							response = AppUtils.getHttpsPage(MaskSelectImageActivity.this, nextPage);
						}
						else
						{
							hasMore = Boolean.FALSE;
						}

						int count;
						if (obj != null)
						{
							dataArray = obj.getJSONArray("data");
							count = dataArray.length();
						}
						else
						{
							count = 0;
						}

						if (MaskSelectImageActivity.this.instagramUrls.size() < MaskSelectImageActivity.this.instagramLimit && dataArray != null)
						{
							for (int i = 0; i < count
									&& MaskSelectImageActivity.this.instagramUrls.size() < MaskSelectImageActivity.this.instagramLimit; i++)
							{
								String id = dataArray.getJSONObject(i).getString("id");
								// An id already collected is skipped, and the scan of this page
								// stops at a URL already collected, so reloading after a raised
								// limit does not add duplicates.
								if (MaskSelectImageActivity.this.instagramIds.contains(id))
								{
									continue;
								}

								JSONObject mediaObj = dataArray.getJSONObject(i);
								if (mediaObj.getString("media_type").equals("IMAGE"))
								{
									String url = mediaObj.getString("media_url");
									if (MaskSelectImageActivity.this.instagramUrls.contains(url))
									{
										break;
									}
									MaskSelectImageActivity.this.instagramUrls.add(url);
									// The whole image is decoded only to read its size.
									// BitmapFactory returns null when it cannot decode, and the
									// resulting exception marks the whole load as failed.
									Bitmap bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
									int width = bitmap.getWidth();
									MaskSelectImageActivity.this.instagramWidths.add(Integer.valueOf(width));
									int height = bitmap.getHeight();
									MaskSelectImageActivity.this.instagramHeights.add(Integer.valueOf(height));
									MaskSelectImageActivity.this.instagramMediaUrls.add(url);
									String timestamp = mediaObj.getString("timestamp");
									Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
									String strDate = new SimpleDateFormat("yyyy.MM.dd").format(date);
									MaskSelectImageActivity.this.instagramDates.add(strDate);
									String mediaId = mediaObj.getString("id");
									MaskSelectImageActivity.this.instagramIds.add(mediaId);
								}
								else if (mediaObj.getString("media_type").equals("CAROUSEL_ALBUM"))
								{
									String timestamp = mediaObj.getString("timestamp");
									Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
									String strDate = new SimpleDateFormat("yyyy.MM.dd").format(date);
									String albumId = mediaObj.getString("id");
									if (mediaObj.has("children"))
									{
										JSONArray childDataArray = mediaObj.getJSONObject("children").getJSONArray("data");
										for (int j = 0; j < childDataArray.length()
												&& MaskSelectImageActivity.this.instagramUrls.size()
												< MaskSelectImageActivity.this.instagramLimit; j++)
										{
											JSONObject childObj = childDataArray.getJSONObject(j);
											childObj.getString("id");
											if (childObj.getString("media_type").equals("IMAGE"))
											{
												String url = childObj.getString("media_url");
												if (MaskSelectImageActivity.this.instagramUrls.contains(url))
												{
													break;
												}
												MaskSelectImageActivity.this.instagramUrls.add(url);
												Bitmap bitmap = BitmapFactory.decodeStream(new URL(url)
														.openConnection().getInputStream());
												int width = bitmap.getWidth();
												MaskSelectImageActivity.this.instagramWidths.add(Integer.valueOf(width));
												int height = bitmap.getHeight();
												MaskSelectImageActivity.this.instagramHeights.add(Integer.valueOf(height));
												MaskSelectImageActivity.this.instagramMediaUrls.add(url);
												MaskSelectImageActivity.this.instagramDates.add(strDate);
												// Child ids build on the previous one: the first
												// image child becomes id_0 and the next at j=1
												// becomes id_0_1.
												albumId = albumId + "_" + j;
												MaskSelectImageActivity.this.instagramIds.add(albumId);
											}
										}
									}
								}
							}
						}
					}
					activity = MaskSelectImageActivity.this;
				}
				// Pages are fetched while fewer than instagramLimit and fewer than media_count
				// URLs are collected and a next page exists.
				while (activity.instagramUrls.size() < activity.instagramLimit
						&& (activity.instagramUrls.size() < totalCount && hasMore));
			}
			catch (Exception e)
			{
				succeeded = false;
				e.printStackTrace();
			}
			return 0L;
		}

		@Override
		public void onPostExecute(Long result)
		{
			try
			{
				Dialog dialog = progressDialog;
				if (dialog != null)
				{
					dialog.dismiss();
				}

				// A failed load shows a login-problem toast and closes the activity.
				if (!succeeded)
				{
					Toast.makeText(MaskSelectImageActivity.this,
							"인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다",
							Toast.LENGTH_SHORT).show();
					MaskSelectImageActivity.this.finish();
				}
				else if (MaskSelectImageActivity.this.instagramUrls == null)
				{
					Log.d("Instagram", "No Photos Available");
				}
				else
				{
					// Entries are rebuilt from the full lists on each load, with entryId equal to
					// the list index; SNS bookmarks rely on that when they use bookId as an index.
					BookmarkStore.sessions.elementAt(4).entries.clear();
					BookmarkStore.sessions.elementAt(4).count = MaskSelectImageActivity.this.instagramUrls.size();
					for (int i = 0; i < MaskSelectImageActivity.this.instagramUrls.size(); i++)
					{
						Log.d("Instagram", "URL:" + MaskSelectImageActivity.this.instagramUrls.get(i));
						EntryList.ListEntry entry = new EntryList.ListEntry();
						entry.entryId = i;
						entry.path = MaskSelectImageActivity.this.instagramIds.get(i);
						entry.url = MaskSelectImageActivity.this.instagramUrls.get(i);
						entry.description = MaskSelectImageActivity.this.instagramMediaUrls.get(i);
						entry.tag = MaskSelectImageActivity.this.instagramMediaUrls.get(i);
						// The label becomes the local file name under the share path: the URL up
						// to "?" without its first seven characters, with slashes turned into
						// underscores, so an https URL starts with one underscore.
						entry.label = entry.url.split("\\?")[0].substring(7).replace("/", "_");
						String[] rows = entry.url.split("\\?");
						// imageUrl holds the file extension after the last dot of the path; the
						// selection paths check it as the format.
						entry.imageUrl = rows[0].substring(rows[0].lastIndexOf(".") + 1);
						entry.width = MaskSelectImageActivity.this.instagramWidths.get(i).intValue();
						entry.height = MaskSelectImageActivity.this.instagramHeights.get(i).intValue();
						entry.title = MaskSelectImageActivity.this.instagramDates.get(i);
						BookmarkStore.sessions.elementAt(MaskSelectImageActivity.this.instagramSource).entries.add(entry);
					}

					MaskSelectImageActivity.this.visibleIndexes.clear();
					for (int i = 0; i < BookmarkStore.sessions.elementAt(MaskSelectImageActivity.this.sourceType).entries.size(); i++)
					{
						MaskSelectImageActivity.this.visibleIndexes.add(Integer.valueOf(i));
					}
					MaskSelectImageActivity.this.sortItems(0);
					MaskSelectImageActivity.this.instagramLoading = Boolean.FALSE;
				}
			}
			catch (Exception e) {}
		}

		@Override
		public void onCancelled() {}

		@Override
		public void onPreExecute()
		{
			// Set on the UI thread before the background work starts, so the scroll listener
			// cannot start a second load.
			MaskSelectImageActivity.this.instagramLoading = Boolean.TRUE;
			try
			{
				(progressDialog = new LoadingDialog(MaskSelectImageActivity.this)).show();
			}
			catch (Exception e) {}
		}

		@Override
		public void onProgressUpdate(Integer... values) {}
	}

	/**
	 * Downloads sourceUrls[i] to destPaths[i] for each pair in the background and counts the saved
	 * files in savedCount; an IOException on one file is printed and the next file is tried.
	 * onPostExecute hides the loading layout and opens the editor only if every file was saved.
	 */
	public class MaskSaveTask extends AsyncTask<Void, Void, Void>
	{
		public int savedCount;
		public ArrayList<String> destPaths = new ArrayList<>();
		public ArrayList<String> sourceUrls = new ArrayList<>();

		@Override
		public Void doInBackground(Void... params)
		{
			for (int i = 0; i < destPaths.size(); i++)
			{
				String sourceUrl = sourceUrls.get(i);
				String destPath = destPaths.get(i);
				try
				{
					URL url = new URL(sourceUrl);
					File outImg = new File(destPath);
					InputStream imgInput = url.openConnection().getInputStream();
					BufferedInputStream bufferInput = new BufferedInputStream(imgInput);
					Preconditions.checkNonNegative(50, "Buffer capacity");
					byte[] buffer = new byte[50];
					int length = 0;
					while (true)
					{
						// Bytes are read one at a time into a buffer that starts at 50 bytes and
						// at least doubles when full. Example: a 120-byte image grows the buffer
						// 50 → 100 → 200.
						int read = bufferInput.read();
						if (read == -1)
						{
							break;
						}
						byte value = (byte) read;
						int newLength = length + 1;
						if (newLength > buffer.length)
						{
							byte[] grown = new byte[Math.max(buffer.length << 1, newLength)];
							System.arraycopy(buffer, 0, grown, 0, length);
							buffer = grown;
						}
						buffer[length] = value;
						length = newLength;
					}
					// Only the filled length is written, so the unused tail of the buffer does not
					// reach the file.
					FileOutputStream output = new FileOutputStream(outImg);
					byte[] bytes = new byte[length];
					if (length > 0)
					{
						System.arraycopy(buffer, 0, bytes, 0, length);
					}
					output.write(bytes);
					output.close();
					savedCount++;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (MaskSelectImageActivity.this.findViewById(R.id.layoutLoading) != null)
			{
				MaskSelectImageActivity.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			}
			MaskSelectImageActivity.this.loadingHandler.removeMessages(0);
			// The editor opens only when every SNS photo has been saved locally. The photo list is
			// rebuilt by the next goToEdit call.
			if (savedCount < destPaths.size())
			{
				MaskSelectImageActivity.this.maskInfo.selectedItems.clear();
				Toast.makeText(MaskSelectImageActivity.this, "사진을 내려받지 못했습니다. 다시 시도해 주십시오.", Toast.LENGTH_SHORT).show();
				return;
			}
			MaskSelectImageActivity activity = MaskSelectImageActivity.this;
			MaskEditActivity.maskData = activity.maskInfo.createPage(activity);
			Intent intent = new Intent(MaskSelectImageActivity.this, MaskEditActivity.class);
			intent.putExtra("maskinfo", MaskSelectImageActivity.this.maskInfo);
			MaskSelectImageActivity.this.startActivity(intent);
			MaskSelectImageActivity.this.finish();
			MaskSelectImageActivity.this.overridePendingTransition(0, 0);
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			// Reset on the UI thread before the downloads start, so the comparison in
			// onPostExecute counts only this run.
			savedCount = 0;
			// 로딩 메시지 표시.
			if (MaskSelectImageActivity.this.findViewById(R.id.layoutLoading) != null)
			{
				MaskSelectImageActivity.this.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Saves one SNS image to localPath unless the file exists. While it runs the applying overlay
	 * and animation show and photo taps are blocked through clickEnabled; afterwards the overlay
	 * is hidden, the animation stopped, taps re-enabled and the preview re-rendered for multi-slot
	 * masks.
	 */
	public class ImageDownloadTask extends AsyncTask<Void, Void, Void>
	{
		public String remoteUrl;
		public String localPath;

		@Override
		public Void doInBackground(Void... params)
		{
			if (!new File(localPath).exists())
			{
				AppUtils.downloadFile(remoteUrl, localPath);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (MaskSelectImageActivity.this.findViewById(R.id.applyLayout) != null)
			{
				MaskSelectImageActivity.this.findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}
			MaskSelectImageActivity.this.applyHandler.removeMessages(0);
			MaskSelectImageActivity activity = MaskSelectImageActivity.this;
			if (activity.imageCount > 1)
			{
				activity.renderPreview();
			}
			MaskSelectImageActivity.this.clickEnabled = true;
		}

		public ImageDownloadTask(String remoteUrl, String localPath)
		{
			this.remoteUrl = remoteUrl;
			this.localPath = localPath;
		}

		@Override
		public void onPreExecute()
		{
			// 로딩 메시지 표시.
			if (MaskSelectImageActivity.this.findViewById(R.id.applyLayout) != null)
			{
				MaskSelectImageActivity.this.findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}
			MaskSelectImageActivity.this.applyHandler.sendEmptyMessage(0);
			MaskSelectImageActivity.this.clickEnabled = false;
		}
	}

	/**
	 * Selects a date group's photos in the background. It starts at the first unprocessed child,
	 * index children.size() - remainingAuto; with 5 children and remainingAuto 3 that is child 2.
	 * Valid photos go to the first free slot. In prompting mode an under-sized photo is staged in
	 * sizeDialog and the run stops; onPostExecute shows the dialog, and its dismissal starts a new
	 * task for the rest. The run also stops once all slots are full.
	 */
	public class AutoSelectTask extends AsyncTask<Void, Void, Void>
	{
		public PhotoCheckDialog sizeDialog;

		@Override
		public Void doInBackground(Void... params)
		{
			MaskSelectImageActivity activity = MaskSelectImageActivity.this;
			PhotoCheckDialog filterDialog = sizeDialog;
			if (BookmarkStore.bookmarks.size() != activity.imageCount)
			{
				while (activity.remainingAuto > 0)
				{
					ArrayList<Integer> children = activity.pendingHeader.children;
					int pos = children.get(children.size() - activity.remainingAuto).intValue();
					int dataIndex = activity.adapter.getData().get(pos).value;

					BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
					int source = activity.sourceType;
					bookmark.page = source;
					PhotoCache.PhotoItem photo;
					EntryList.ListEntry entry;
					if (source == 0)
					{
						photo = PhotoCache.items.elementAt(dataIndex);
						bookmark.bookId = photo.id;
						entry = null;
					}
					else
					{
						entry = BookmarkStore.sessions.elementAt(source).entries.elementAt(dataIndex);
						bookmark.bookId = entry.entryId;
						photo = null;
					}

					int remaining;
					if (BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark) < 0)
					{
						// Sizes are corrected for 90 or 270 degree EXIF rotation as in the tap
						// path, for example stored 4000×3000 with rotation 90 becomes 3000×4000.
						if (photo.width == 0 || photo.height == 0)
						{
							photo.loadDimensions();
							photo.exif = PageRenderer.readExif(photo.path);
						}
						int width = photo.width;
						int height = photo.height;
						int degrees = AppUtils.getExifRotation(photo.path);
						if (90 == degrees || 270 == degrees)
						{
							if (photo.width > photo.height)
							{
								height = photo.width;
								width = photo.height;
							}
						}

						String fileType;
						long fileSize;
						String pathName;
						if (bookmark.page == 0)
						{
							fileType = photo.extension;
							pathName = photo.path;
							fileSize = photo.size;
						}
						else
						{
							width = entry.width;
							height = entry.height;
							fileType = entry.imageUrl;
							String localPath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
							pathName = entry.description;
							activity.new ImageDownloadTask(entry.tag, PathUtil.concat(localPath, "_.jpg")).execute();
							fileSize = 31457280L;
						}
						if (width < 0 || height < 0)
						{
							fileType = "UNKNOWN";
						}

						//비어 있는 첫 자리를 찾는다.
						boolean found = false;
						int col = 0;
						int row = 0;
						for (int r = 0; r < activity.selectionGrid.size(); r++)
						{
							for (int c = 0; c < activity.selectionGrid.get(r).size(); c++)
							{
								if (!activity.selectionGrid.get(r).get(c).booleanValue())
								{
									found = true;
									col = c;
									row = r;
									break;
								}
							}
							if (found) break;
						}

						int minW = activity.sizeGrid.get(row).get(col).width;
						int minH = activity.sizeGrid.get(row).get(col).height;
						// Silent mode skips wrong formats and oversized images or files without
						// asking, and adds everything else, flagging photos below the slot
						// minimum.
						if (activity.autoSelecting)
						{
							if (!fileType.toLowerCase().equals("jpg") && !fileType.toLowerCase().equals("jpeg")
									&& !fileType.toLowerCase().equals("png") && !fileType.toLowerCase().equals("heic")
									&& !fileType.toLowerCase().equals("heif") || width > 13000 || height > 13000 || fileSize > 31457280L)
							{
								activity.remainingAuto--;
							}
							else
							{
								if (bookmark.page == 0)
								{
									photo.selected = true;
								}
								else
								{
									Objects.requireNonNull(entry);
								}
								if (width < minW || height < minH)
								{
									bookmark.flagged = true;
								}
								bookmark.positionX = row;
								bookmark.positionY = col;
								BookmarkStore.bookmarks.add(bookmark);
								activity.selectionGrid.get(row).set(col, Boolean.TRUE);
								activity.remainingAuto--;
								if (BookmarkStore.bookmarks.size() == activity.imageCount)
								{
									return null;
								}
							}
							continue;
						}

						if ((fileType.toLowerCase().equals("jpg") || fileType.toLowerCase().equals("jpeg")
								|| fileType.toLowerCase().equals("png") || fileType.toLowerCase().equals("heic")
								|| fileType.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && fileSize <= 31457280L)
						{
							// In prompting mode the under-sized photo and its sizes go into the
							// dialog and the background run ends, leaving remainingAuto unchanged
							// so the dismissal handler accounts for this child.
							if (width < minW || height < minH)
							{
								filterDialog.cacheEntry = photo;
								filterDialog.recommendWidth = minW;	//가로 최소해상도
								filterDialog.recommendHeight = minH;	//세로 최소해상도
								filterDialog.photoWidth = width;	//원본 가로 해상도
								filterDialog.photoHeight = height;	//원본 세로 해상도
								filterDialog.photoPaths.add(pathName);		//사진 경로
								filterDialog.photoTypes.add("LOW");
								return null;
							}
							if (bookmark.page == 0)
							{
								photo.selected = true;
							}
							else
							{
								Objects.requireNonNull(entry);
							}
							if (width < minW || height < minH)
							{
								bookmark.flagged = true;
							}
							bookmark.positionX = row;
							bookmark.positionY = col;
							BookmarkStore.bookmarks.add(bookmark);
							activity.selectionGrid.get(row).set(col, Boolean.TRUE);
							activity.remainingAuto--;
							if (BookmarkStore.bookmarks.size() == activity.imageCount)
							{
								return null;
							}
							continue;
						}
						// Photos that are already bookmarked, or that fail format or size in
						// prompting mode, are skipped with only the counter decremented.
						remaining = activity.remainingAuto;
					}
					else
					{
						remaining = activity.remainingAuto;
					}
					remaining--;
					activity.remainingAuto = remaining;
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			MaskSelectImageActivity.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			MaskSelectImageActivity.this.loadingHandler.removeMessages(0);

			PhotoCheckDialog filterDialog = sizeDialog;
			// A staged entry means the run stopped for a low-resolution prompt.
			if (filterDialog.cacheEntry != null)
			{
				filterDialog.show();
			}

			// The group is finished when no children remain or all slots are full; then its header
			// state, the grid and the strip are refreshed.
			if (MaskSelectImageActivity.this.remainingAuto == 0 || BookmarkStore.bookmarks.size() == MaskSelectImageActivity.this.imageCount)
			{
				MaskSelectImageActivity activity = MaskSelectImageActivity.this;
				activity.autoSelecting = false;
				activity.updateHeaderState(activity.items.get(activity.pendingHeader.children.get(0).intValue()).headerPosition);
				MaskSelectImageActivity.this.refreshAdapter();
				MaskSelectImageActivity.this.updateSelectionInfo();
			}
		}

		/**
		 * Shows the loading layout and creates a fresh dialog for this run; a null cacheEntry
		 * means nothing is staged.
		 */
		@Override
		public void onPreExecute()
		{
			MaskSelectImageActivity.this.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			PhotoCheckDialog filterDialog = new PhotoCheckDialog(MaskSelectImageActivity.this);
			sizeDialog = filterDialog;
			filterDialog.local = false;
			filterDialog.cacheEntry = null;

			filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					PhotoCheckDialog checkDialog = (PhotoCheckDialog) dialog;
					// A confirmed photo is added flagged to the first free slot, and the checkbox
					// decides whether the rest of the group is handled silently.
					if (checkDialog.confirmed)
					{
						//비어 있는 첫 자리를 찾는다.
						int row = 0;
						int col = 0;
						boolean found = false;
						for (int r = 0; r < MaskSelectImageActivity.this.selectionGrid.size(); r++)
						{
							for (int c = 0; c < MaskSelectImageActivity.this.selectionGrid.get(r).size(); c++)
							{
								if (!MaskSelectImageActivity.this.selectionGrid.get(r).get(c).booleanValue())
								{
									row = r;
									col = c;
									found = true;
									break;
								}
							}
							if (found) break;
						}

						PhotoCache.PhotoItem photo = checkDialog.cacheEntry;
						photo.selected = true;
						BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
						bookmark.page = MaskSelectImageActivity.this.sourceType;
						bookmark.bookId = photo.id;
						bookmark.flagged = true;
						bookmark.positionX = row;
						bookmark.positionY = col;
						BookmarkStore.bookmarks.add(bookmark);
						MaskSelectImageActivity.this.selectionGrid.get(row).set(col, Boolean.TRUE);
						if (checkDialog.checked)
						{
							MaskSelectImageActivity.this.autoSelecting = true;
						}
						else
						{
							MaskSelectImageActivity.this.autoSelecting = false;
						}
					}
					// Confirmed or not, the prompted child counts as processed and a new task
					// continues with the remaining children.
					MaskSelectImageActivity.this.remainingAuto--;
					new AutoSelectTask().execute();
				}
			});
		}
	}
}
