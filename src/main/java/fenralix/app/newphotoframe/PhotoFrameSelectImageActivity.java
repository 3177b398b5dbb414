package fenralix.app.newphotoframe;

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
import android.view.View.OnClickListener;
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
import com.google.firebase.LayoutHelpers;

import app.text.TextFormatter;
import items.ImageSize;
import items.ListItem;

import decoration.DividerDecoration;

import app.upload.ConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;
import app.upload.PhotoWarningDialog;

import files.FileUtils;


import app.printsquare.GraphApiClient;

import bundle.BundleUtils;
import app.text.CountTextFormatter;
import util.PathUtil;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import util.ContentValuesHelper;

import drag.ItemDragListener;

import app.cydavo.ListUtil;

import app.network.MiscUtils;

import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList;

import http.RequestParam;

import app.photoframe.PhotoFrameOrder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.print.PhotoInfo;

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

public class PhotoFrameSelectImageActivity extends PhotoGalleryActivity implements OnClickListener {
	
	/**
	 * Created once by refreshList and backed by listItems itself, so changes to listItems appear
	 * only after notifyDataSetChanged on a later refreshList call.
	 */
	public BaseHeaderAdapter<ListItem<Integer>> adapter;
	/**
	 * Static, so one instance is shared by every instance of this activity. onCreate reads
	 * frames.get(i) for each slot below photoCount, so it must already hold at least that many
	 * frames when this activity is created.
	 */
	public static PhotoFrame photoFrame;
	public RelativeLayout layoutImage;
	public TextView titleText;
	public LinearLayout layoutList;
	public LinearLayout layoutLoading;
	public LinearLayout layoutSnsBottom;
	public LinearLayout layoutBottom;
	/**
	 * Album id chosen in the album list. A negative value means all photos, because loadGalleries
	 * tags the first row with -1.
	 */
	public int galleryId;
	public RelativeLayout layoutSubPhone;
	/**
	 * These four values are what sourceType holds for each SNS source, and they double as indexes
	 * into BookmarkStore.sessions and StoragePaths.snsSharePaths.
	 */
	public int kakaoType = 1;
	public int googleType = 2;
	public int facebookType = 3;
	public int instagramType = 4;
	/**
	 * Request codes that onActivityResult uses to tell the zoom viewer result apart from the four
	 * login results.
	 */
	public int zoomRequestCode = 10;
	public int kakaoRequestCode = 21;
	public int googleRequestCode = 22;
	public int facebookRequestCode = 23;
	public int instagramRequestCode = 24;
	/**
	 * Order read from the "PhotoFrame" extra. Its photoCount sets the target count, quantity 31
	 * enables accepting low-resolution photos through dialogs, and goToMakeProduct appends to its
	 * photos list.
	 */
	public PhotoFrameOrder product;
	public RecyclerView recyclerView;
	public ImageView previewImage;
	public RelativeLayout btnUpDownPreview, layoutPreview;
	public int photoCount;
	/**
	 * Decides what a row's data indexes: PhotoCache.items when 0, otherwise the entries of
	 * BookmarkStore.sessions at this index.
	 */
	public int sourceType = 0;//0 -- Photo, 1 -- Kakao, 2 -- Google
	/**
	 * Flat row list. Type 1 rows are date headers whose children hold the row positions of their
	 * photos; type 2 rows hold a source index in data and their header's row in headerIndex.
	 */
	public List<ListItem<Integer>> listItems =new ArrayList<>();
	/**
	 * Index into sortNames chosen in the sort dialog and passed to sortItems, which also gives
	 * meaning to values 2 and above.
	 */
	public int sortOrder = 0;
	public String[] sortNames = new String[]{"생성일 최신순", "생성일 오래된순"};
	/**
	 * Source indexes of the current album or SNS session, reordered in place by sortItems into
	 * display order.
	 */
	public ArrayList<Integer> photoIndexes = new ArrayList<>();
	/**
	 * True shows the rendered frame preview; false shows the bottom strip that updateSelectedInfo
	 * fills.
	 */
	public boolean previewExpanded = true;
	/**
	 * Same shape as selectionGrid. onCreate fills row 0 with one minimum width and height per
	 * frame slot.
	 */
	public ArrayList<ArrayList<ImageSize>> sizeLimits= new ArrayList<>();
	/**
	 * currentIndex is the photoIndexes position selectNext is examining; totalCount is the number
	 * of items it may walk, set by the select-all button.
	 */
	public int currentIndex=0, totalCount;
	/**
	 * Cleared while an ImageCopyTask runs, so photo taps are ignored until its download finishes.
	 */
	public boolean canSelect=true;
	/**
	 * Makes the first loadGalleries call click the all-photos row; later calls re-click the row of
	 * the current galleryId.
	 */
	public boolean firstGalleryLoad=true;
	/**
	 * snsPending is true while the source picker panel is open. longPressed is set when a header
	 * drag ends, so the long click that follows is swallowed instead of opening the zoom viewer.
	 */
	public boolean snsPending=false, longPressed=false;
	/**
	 * Header being bulk-selected by SelectionTask; its children are the rows to process.
	 */
	public ListItem<Integer> selectedHeader;
	/**
	 * Children of selectedHeader not yet processed. SelectionTask reads child number
	 * children.size() - pendingCount and counts it down.
	 */
	public int pendingCount=0;
	/**
	 * Set when the user chooses to apply a dialog answer to all remaining photos. selectNext and
	 * SelectionTask then decide without showing more dialogs.
	 */
	public boolean autoSelect=false;
	public PhotoCache.PhotoAlbum selectedGallery;
	//instagram part start
	public boolean firstResume = true;
	/**
	 * Cap on how many image URLs InstagramLoadTask collects. Scrolling to the bottom raises it to
	 * 100 past the current row count.
	 */
	public int maxInstagramPhotos = 96;
	public Boolean loadingInstagram = false;
	/**
	 * Access token read from the "fenralix_photo" preferences before each load and given to
	 * GraphApiClient.
	 */
	public String instagramSession = "";
	/**
	 * The six instagram lists are parallel: index s in each describes the same image, and
	 * InstagramLoadTask copies them into session entries with entryId s.
	 */
	public ArrayList<String> instagramIds = new ArrayList<String>();
	public ArrayList<String> instagramUrls = new ArrayList<String>();
	public ArrayList<String> instagramMediaUrls = new ArrayList<String>();
	public ArrayList<String> instagramDates = new ArrayList<>();
	public ArrayList<Integer> instagramHeights = new ArrayList<>();
	public ArrayList<Integer> instagramWidths = new ArrayList<>();

	/**
	 * The first call builds the adapter, grid layout, touch listener and header decoration. Later
	 * calls only notify the adapter. Every call also redraws the preview when there is more than
	 * one slot and registers a scroll listener.
	 */
	public final void refreshList() {
		if (adapter == null) {
			adapter = new BaseHeaderAdapter<ListItem<Integer>>(listItems) {
				@Override
				public void convert(BaseViewHolder helper, final ListItem<Integer> item) {
					// View types come from setup below: 1 is a date header, 2 is a photo cell.
					switch (helper.getItemViewType()) {
						case 1:
							// A single-slot product hides the header check icon, matching
							// onItemClick, which ignores header taps in that case.
							if (photoCount == 1) {
								helper.getView(R.id.imgAll).setVisibility(View.GONE);
							} else {
								helper.setImageResource(R.id.imgAll,item.checked?
										R.drawable.circle_check_on_new_1: R.drawable.circle_check_off_new_1);
							}
							helper.setText(R.id.txt_header, item.title);
							break;
						case 2:
							String path = "";
							long photoId = 0;
							if (sourceType==0){
								PhotoItem p = PhotoCache.items.elementAt(item.data);
								path = "file://"+p.path;
								photoId = p.id;
							} else {
								EntryList.ListEntry l = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(item.data);
								path = l.tag;
								photoId = l.entryId;
							}
							// Matches on both id and page because device ids and SNS entry indexes
							// can hold the same number. A match shows the selected overlay icons
							// on the cell.
							int bIndex = -1;
							for (int i=0; i<BookmarkStore.bookmarks.size(); i++){
								if (BookmarkStore.bookmarks.get(i).bookId.equals(photoId) && BookmarkStore.bookmarks.get(i).page == sourceType){
									bIndex = i;
									break;
								}
							}
							if (bIndex >= 0){
								helper.setVisible(R.id.iv_close, true);
								helper.setVisible(R.id.iv_fill,true);
							} else {
								helper.setVisible(R.id.iv_close, false);
								helper.setVisible(R.id.iv_fill, false);
							}

							// Loads the thumbnail asynchronously into the cell's ImageView with
							// the shared display options.
							imageLoader.displayImage(path, (ImageView)helper.getView(R.id.iv_animal), displayOptions, null);

							break;
					}
				}

				@Override
				public void setup() {
					// Binds each view type to its layout, which is what lets getItemViewType
					// return 1 or 2 for the rows of listItems.
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}
			};
			// Three columns per row in a vertical grid.
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
			recyclerView.addOnItemTouchListener(new OnItemClickListener() {
				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {}
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
					super.onItemClick(adapter, view, position);
					// The parameter named adapter shadows the field, so the outer instance is
					// named explicitly to read the view type.
					switch (PhotoFrameSelectImageActivity.this.adapter.getItemViewType(position)) {
						case 1:
							// A header tap toggles its whole group, except in single-slot mode,
							// where bulk selection does not apply.
							if (photoCount==1)
								return;
							toggleSelection(PhotoFrameSelectImageActivity.this,position);
							break;
						case 2:
							// s is the index into PhotoCache.items or the session entries, taken
							// from the tapped row.
							int s = PhotoFrameSelectImageActivity.this.adapter.getData().get(position).data;
							if (!canSelect)
								return;
							final Bookmark bookmark = new Bookmark();
							bookmark.page = sourceType;
							PhotoItem photo = null;
							EntryList.ListEntry l = null;
							if (sourceType==0){
								photo = PhotoCache.items.elementAt(s);
								bookmark.bookId = photo.id;
							} else {
								l = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(s);
								bookmark.bookId = l.entryId;
							}
							// An existing bookmark means this tap deselects; otherwise the photo
							// is checked and added.
							int bIndex = BookmarkStore.indexOf(BookmarkStore.bookmarks,bookmark);
							if (bIndex < 0){
								// Adding is refused once the list already holds photoCount
								// bookmarks.
								if (BookmarkStore.bookmarks.size()== photoCount){
									showMessage(photoCount+"장의 사진을 선택해 주십시오.");
									return;
								}
								// w and h stay 0 for an SNS entry until the SNS branch below reads
								// them from the entry.
								int w = 0, h = 0;
								String ext;	String pathName; long fSize;
								if (photo != null) {
									// A size of 0 means dimensions were never read. They are loaded
									// here, before w and h are copied.
									if (photo.width==0 || photo.height==0){
										photo.loadDimensions();
										photo.date = PageRenderer.readExifDate(photo.path);
									}
									w = photo.width;
									h = photo.height;
									// With an EXIF rotation of 90 or 270 the sides are swapped,
									// but only when the stored width is the larger one. For
									// example, a stored 4000x3000 photo rotated 90 is checked as
									// 3000x4000, while a stored 3000x4000 one keeps its values.
									int ro = AppUtils.getExifRotation(photo.path);
									if (90==ro || 270==ro){
										if (photo.width > photo.height) {
											w = photo.height;
											h = photo.width;
										}
									}
								}
								// SNS entries have no known file size, so fSize is set to exactly
								// the 30 MiB limit. The later fSize > 30*1024*1024 test is
								// therefore never true for them.
								if (bookmark.page == 0){
									ext = photo.extension;
									pathName = photo.path;
									fSize = photo.size;
								} else {
									w = l.width;
									h = l.height;
									ext = l.imageUrl;
									String storagePath = StoragePaths.snsSharePaths[bookmark.page] + l.label;
									pathName = l.description;
									//전화번호부가 아닌 타입의 경우, 해당 이미지를 재사용하기 위해 내부폴더로 다운로드저장
									ImageCopyTask imageCopyTask = new ImageCopyTask(l.tag, PathUtil.concat(storagePath, "_.jpg"));
									imageCopyTask.execute();
									fSize = 30*1024*1024;
								}
								// Negative dimensions replace the extension with "UNKNOWN", which
								// sends the photo to the unsupported-type warning below.
								if (w<0 || h<0){
									ext = "UNKNOWN";
								}
								int tmpW = 0, tmpH = 0;
								boolean flag = false;
								int idx1 = 0, idx2 = 0;
								// Finds the first free slot in row-major order. If every flag is
								// set, idx1 and idx2 stay at 0,0.
								for (int i = 0; i < selectionGrid.size(); i++) {
									for(int j = 0; j < selectionGrid.get(i).size(); j++) {
										if(!selectionGrid.get(i).get(j).booleanValue()) {
											flag = true;
											idx1 = i;
											idx2 = j;
											break;
										}
									}
									if (flag)
										break;
								}
								// The slot's minimum size is the bar for the LOW warning below.
								tmpW = sizeLimits.get(idx1).get(idx2).width;
								tmpH = sizeLimits.get(idx1).get(idx2).height;
								PhotoCheckDialog checkDialog = new PhotoCheckDialog(PhotoFrameSelectImageActivity.this);
								final int ii=idx1, jj=idx2;
								if (product.quantity == 31)
									checkDialog.okVisible = true;
								else
									checkDialog.okVisible = false;
								// local is false for device photos and true for SNS entries.
								if (bookmark.page == 0)
									checkDialog.local = false;
								else
									checkDialog.local = true;
								checkDialog.recommendWidth = tmpW;
								checkDialog.recommendHeight = tmpH;
								checkDialog.photoWidth = w;
								checkDialog.photoHeight = h;
								final PhotoItem p0 = photo;
								// Confirming a warning adds the bookmark with flagged true.
								// flagged is what updatePreview passes on as PhotoInfo.hidden.
								checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (((PhotoCheckDialog)dialog).confirmed){
											if (bookmark.page == 0){
												p0.selected = true;
											}
											bookmark.positionX = ii;
											bookmark.positionY = jj;
											bookmark.flagged = true;
											BookmarkStore.bookmarks.add(bookmark);
											PhotoFrameSelectImageActivity.this.selectionGrid.get(ii).set(jj,true);
											// A single-slot product moves straight to the next
											// screen once its one photo is chosen.
											if (photoCount==1 && BookmarkStore.bookmarks.size() == 1) {
												goToMakeProduct();
												return;
											}
											// Recomputes the tapped row's header check, so the
											// header shows checked only when all its photos are
											// selected.
											updateGroupCheck(PhotoFrameSelectImageActivity.this.listItems.get(position).headerIndex);
											refreshList();
											// The strip exists only in collapsed mode; the
											// expanded preview is already redrawn inside
											// refreshList.
											if (!previewExpanded)
												updateSelectedInfo();
										}
									}
								});
								// The checks run in order: unsupported type gives PNG, then a side
								// over 13000 gives HIGH, then a file over 30 MiB gives SIZE, then
								// a side under the slot minimum gives LOW. For example, a
								// 2000x1500 photo passes a 1800x1200 slot but gets LOW for a
								// 2400x1800 slot.
								if (!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg") && !ext.toLowerCase().equals("png")
										&& !ext.toLowerCase().equals("heic")  && !ext.toLowerCase().equals("heif")){
									checkDialog.photoPaths.add(pathName);
									checkDialog.photoTypes.add("PNG");
									checkDialog.okVisible = true;
									checkDialog.show();
								} else if (w>13000 || h>13000){
									checkDialog.photoPaths.add(pathName);
									checkDialog.photoTypes.add("HIGH");
									checkDialog.okVisible = true;
									checkDialog.show();
								} else if (fSize>30*1024*1024){
									checkDialog.photoPaths.add(pathName);
									checkDialog.photoTypes.add("SIZE");
									checkDialog.okVisible = true;
									checkDialog.show();
								} else if (w<tmpW || h<tmpH){
									checkDialog.photoPaths.add(pathName);
									checkDialog.photoTypes.add("LOW");
									checkDialog.okVisible = true;
									checkDialog.show();
								} else{
									// No warning applied, so the bookmark is added directly with
									// flagged false.
									if (bookmark.page == 0){
										photo.selected = true;
									}
									bookmark.positionX = ii;
									bookmark.positionY = jj;
									bookmark.flagged = false;
									BookmarkStore.bookmarks.add(bookmark);
									selectionGrid.get(ii).set(jj,true);
									if (photoCount==1 && BookmarkStore.bookmarks.size() == 1) {
										goToMakeProduct();
										return;
									}
									updateGroupCheck(PhotoFrameSelectImageActivity.this.listItems.get(position).headerIndex);
									refreshList();
									if (!previewExpanded)
										updateSelectedInfo();
								}
							} else {
								// photo is non-null here: a matched bookmark has page equal to
								// sourceType, so page 0 means the device branch above set photo.
								Bookmark b = BookmarkStore.bookmarks.get(bIndex);
								if (b.page == 0){
									photo.selected = false;
								}
								BookmarkStore.remove(BookmarkStore.bookmarks,b);
								PhotoFrameSelectImageActivity.this.selectionGrid.get(b.positionX).set(b.positionY,false);
								if (photoCount==1 && BookmarkStore.bookmarks.size() == 1) {
									goToMakeProduct();
									return;
								}
								updateGroupCheck(PhotoFrameSelectImageActivity.this.listItems.get(position).headerIndex);
								refreshList();
								if (!previewExpanded)
									updateSelectedInfo();
							}
							break;
					}
				}
				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);
					switch (PhotoFrameSelectImageActivity.this.adapter.getItemViewType(position)) {
						case 2:
							// The long click that follows a header drag is consumed once and does
							// nothing else.
							if (longPressed){
								longPressed = false;
								return;
							}
							int s = PhotoFrameSelectImageActivity.this.adapter.getData().get(position).data;
							PhotoItem photo = null;
							if (sourceType==0){
								photo = PhotoCache.items.elementAt(s);
								long photoId = photo.id;
								// Dimensions are loaded before the viewer opens. Unlike the tap
								// path, the EXIF date goes into title here.
								if (photo.width==0 || photo.height==0){
									photo.loadDimensions();
									photo.title = PageRenderer.readExifDate(photo.path);
								}
							}
							// The viewer gets the current order, selection flags and slot
							// minimums. On RESULT_OK, onActivityResult takes its SelectStatus
							// extra as the new selectionGrid.
							Intent intent = new Intent(PhotoFrameSelectImageActivity.this,ImageZoomViewerActivity.class);
							intent.putExtra("FromSNS",sourceType);
							intent.putExtra("IMG_COUNT",photoCount);
							intent.putExtra("ImageList",photoIndexes);
							intent.putExtra("SelectStatus", selectionGrid);
							intent.putExtra("MinWidHet",sizeLimits);
							intent.putExtra("Sel",s);
							// Only quantity 31 lets the viewer accept photos that fail the checks.
							if (product.quantity == 31)
								intent.putExtra("ALLOW_EXCEPTION", true);
							else
								intent.putExtra("ALLOW_EXCEPTION", false);
							startActivityForResult(intent,zoomRequestCode);
							break;
					}
				}
			});
			// Ending a drag on a header toggles its group and sets longPressed, so the long click
			// delivered afterwards is ignored.
			ItemDragListener headerListener = new ItemDragListener() {
				@Override
				public void onDragStarted(View view, int id, int position) {

				}

				@Override
				public void onDragEnded(View view, int id, int position) {
					if (photoCount==1)
						return;
					longPressed = true;
					toggleSelection(PhotoFrameSelectImageActivity.this,position);
				}
			};
			// The decoration draws pinned headers for view type 1 with dividers turned off and
			// sends header drags to headerListener.
			DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(1);
			dividerBuilder.dividerId = R.drawable.divider;
			dividerBuilder.enableDivider = false;
			dividerBuilder.listener = headerListener;
			recyclerView.addItemDecoration(dividerBuilder.build());
			recyclerView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		if (photoCount > 1)
			updatePreview();
		// At the bottom of an Instagram list with more than 23 rows, the cap is raised and another
		// page load starts. For example, 96 rows raise maxInstagramPhotos to 196. loadingInstagram
		// keeps a second load from starting while one runs.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (!recyclerView.canScrollVertically(1)){
					if (sourceType == instagramType){
						if (photoIndexes.size() > 23){
							SharedPreferences ps = getSharedPreferences("fenralix_photo",MODE_PRIVATE);
							instagramSession = ps.getString("account_instagram_session","");
							maxInstagramPhotos = photoIndexes.size() + 100;
							if (!loadingInstagram) {
								new InstagramLoadTask().execute();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Static and given the activity explicitly, so it can be called from both the click listener
	 * and the drag listener. A checked header deselects every selected child; otherwise it starts
	 * SelectionTask, unless the count is already full.
	 */
	public static void toggleSelection(PhotoFrameSelectImageActivity activity, int position){
		ListItem<Integer> listItem1 = activity.adapter.getData().get(position);
		// A header with no children is left as it is.
		if (listItem1.children.size() == 0)
			return;
		if (listItem1.checked){ //Deselect All
			listItem1.checked = false;
			PhotoItem p0 = null;
			EntryList.ListEntry l0 = null;
			// The loop relies on a header's children sitting in the rows directly after it, which
			// sortItems guarantees.
			for (int i=1; i<=listItem1.children.size(); i++){
				int s = activity.adapter.getData().get(position+i).data;
				Long photoId;
				if (activity.sourceType==0){
					p0 = PhotoCache.items.elementAt(s);
					photoId = p0.id;
				} else {
					l0 = BookmarkStore.sessions.elementAt(activity.sourceType).entries.elementAt(s);
					photoId = l0.entryId;
				}
				int bIndex = -1;
				for (int j=0; j<BookmarkStore.bookmarks.size(); j++){
					if (BookmarkStore.bookmarks.get(j).bookId.equals(photoId) && BookmarkStore.bookmarks.get(j).page == activity.sourceType){
						bIndex = j;
						break;
					}
				}
				// Children that were not selected are skipped.
				if (bIndex ==-1)
					continue;
				Bookmark b = BookmarkStore.bookmarks.get(bIndex);
				// p0 was set in this iteration, because page 0 matches only when sourceType is 0.
				if (b.page == 0){
					p0.selected = false;
				}
				BookmarkStore.remove(BookmarkStore.bookmarks,b);
				activity.selectionGrid.get(b.positionX).set(b.positionY,false);
				// The list and the preview or strip are redrawn after each removed child.
				activity.refreshList();
				if (activity.previewExpanded)
					activity.updatePreview();
				else
					activity.updateSelectedInfo();
			}
			activity.refreshList();
		} else if (BookmarkStore.bookmarks.size() == activity.photoCount){ //Select All
			activity.showMessage(activity.photoCount+"장의 사진을 선택해 주십시오.");
		} else if (BookmarkStore.bookmarks.size() < activity.photoCount && listItem1.children.size() != 0){
			activity.selectedHeader = listItem1;
			activity.pendingCount = listItem1.children.size();
			// Uses the activity instance to create the inner task. The task reads selectedHeader
			// and pendingCount set just above.
			activity.new SelectionTask().execute();
		}
	}

	/**
	 * Builds one PhotoInfo per slot from the bookmarks in list order, fills any slot beyond the
	 * bookmark count with null, and renders the frame bitmap from these.
	 */
	public final void updatePreview(){
		ArrayList<PhotoInfo> photos = LayoutHelpers.newList();

		for (int i = 0; i < photoCount; i++){
			if (i >= BookmarkStore.bookmarks.size()){
				photos.add(null);
				continue;
			}
			Bookmark b = BookmarkStore.bookmarks.get(i);
			PhotoInfo photoInfo = new PhotoInfo();
			PhotoItem p0 = null;
			EntryList.ListEntry l0 = null;
			// Photos accepted despite a warning carry flagged, which becomes hidden here.
			photoInfo.hidden = b.flagged;
			if (b.page == 0){
				p0 = PhotoCache.findItem(b.bookId);
				String path = p0.path;
				if (path!=null)
					photoInfo.path = path;
				photoInfo.timestamp = p0.id;
				photoInfo.fromSns = false;
				photoInfo.updateRotationAndSize();
			} else {
				// An SNS bookId is an entry index. If the session has fewer entries now, that
				// bookmark adds nothing and the list ends up shorter than photoCount.
				if (BookmarkStore.sessions.elementAt(b.page).entries.size()<=b.bookId.intValue())
					continue;
				l0 = BookmarkStore.sessions.elementAt(b.page).entries.elementAt(b.bookId.intValue());
				// SNS photos are drawn from their local copy under the source's share folder.
				String path = StoragePaths.snsSharePaths[b.page]+l0.label;
				if (path!=null)
					photoInfo.path = path;
				photoInfo.timestamp = l0.entryId;
				photoInfo.fromSns = true;
				photoInfo.checked = true;
			}
			photos.add(photoInfo);
		}
		Bitmap bm = PageRenderer.renderPhotoBitmap(photoFrame,photos,true);
		// A null or recycled bitmap leaves the previous preview image showing.
		if (bm!=null && !bm.isRecycled())
			previewImage.setImageBitmap(bm);
		previewImage.setAdjustViewBounds(true);
		// Adds 35 dp of horizontal padding, converted to pixels for this screen.
		int px = AppUtils.dipToPx(PhotoFrameSelectImageActivity.this, 35);
		previewImage.setPadding(px, 0, px, 0);
	}

	/**
	 * Drives select-all from index onward. In autoSelect mode it adds every passing item in one
	 * loop. Otherwise it checks one item, adds it and recurses, or shows a PhotoWarningDialog
	 * whose dismissal continues the walk.
	 */
	public final void selectNext(int index){
		currentIndex = index;
		// Stops as soon as the index reaches totalCount or every slot is filled, and then just
		// redraws (see the end of the method).
		if (index < totalCount && BookmarkStore.bookmarks.size() < photoCount){
			if (autoSelect){
				if (sourceType != 0){
					// totalCount is recomputed, because the batch loop below restarts from item 0.
					totalCount = BookmarkStore.sessions.elementAt(sourceType).count;
				} else {
					if (galleryId < 0)
						totalCount = PhotoCache.items.size();
					else
						totalCount = PhotoCache.countItemsInAlbum(galleryId);
				}
				// Starts from item 0 whatever currentIndex is; items that are already bookmarked
				// fail the contains test and are skipped.
				for (int i = 0; i < totalCount && BookmarkStore.bookmarks.size() < photoCount; i++){
					Bookmark bookmark = new Bookmark();
					PhotoItem photo;
					EntryList.ListEntry l;
					int w, h;
					String ext;
					long fSize;
					if (sourceType == 0){
						// Device photos are taken in photoIndexes order, while SNS entries are
						// taken by position in the session.
						photo = PhotoCache.items.elementAt(photoIndexes.get(i).intValue());
						w = photo.width;
						h = photo.height;
						bookmark.page = 0;
						bookmark.bookId = photo.id;
						ext = photo.extension;
						fSize = photo.size;
						l = null;
					} else {
						l = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
						w = l.width;
						h = l.height;
						bookmark.page = sourceType;
						bookmark.bookId = l.entryId;
						ext = l.imageUrl;
						photo = null;
						// SNS entries have no file size, so they are given exactly the limit,
						// which the <= test below lets through.
						fSize = 30*1024*1024;
					}
					// Finds the first free flag in row 0. If every flag is set, slot resets to 0.
					int slot = 0;
					while (true){
						if (slot >= photoCount){
							slot = 0;
							break;
						}
						if (!selectionGrid.get(0).get(slot).booleanValue())
							break;
						slot++;
					}
					int tmpW = sizeLimits.get(0).get(slot).width;
					int tmpH = sizeLimits.get(0).get(slot).height;
					if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)){
						// w becomes the longer side, h the shorter one
						if (w <= h){
							int tmp = w;
							w = h;
							h = tmp;
						}
						// The shorter side is compared with the slot width and the longer side
						// with the slot height. For example, a 2000x3000 photo becomes w=3000,
						// h=2000, and passes a 1800x2400 slot because 2000>=1800 and 3000>=2400.
						if (h >= tmpW && w >= tmpH && (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
								|| ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic")
								|| ext.toLowerCase().equals("heif")) && h <= 13000 && w <= 13000 && fSize <= 30*1024*1024){
							BookmarkStore.bookmarks.add(bookmark);
							if (sourceType == 0){
								photo.selected = true;
							}
						}
					}
					// Refreshes the header check of every examined item's row, whether it was
					// added or not.
					updateGroupCheck(listItems.get(findGroupPosition(i)).headerIndex);
				}
				updateSelectedInfo();
				refreshList();
				if (previewExpanded)
					updatePreview();
				else
					updateSelectedInfo();
				// The batch runs once and then hands control back to single-step mode.
				autoSelect = false;
				return;
			}
			// Single-step mode: examines only the item at currentIndex.
			Bookmark bookmark = new Bookmark();
			int w, h;
			String pathName, ext;
			EntryList.ListEntry l;
			PhotoItem photo;
			long fSize;
			if (sourceType == 0){
				photo = PhotoCache.items.elementAt(photoIndexes.get(currentIndex).intValue());
				bookmark.bookId = photo.id;
				bookmark.page = 0;
				// Device photos with unknown dimensions are measured first, and the EXIF date goes
				// into title.
				if (photo.width==0 || photo.height==0){
					photo.loadDimensions();
					photo.title = PageRenderer.readExifDate(photo.path);
				}
				w = photo.width;
				h = photo.height;
				ext = photo.extension;
				pathName = photo.path;
				fSize = photo.size;
				l = null;
			} else {
				l = BookmarkStore.sessions.elementAt(sourceType).entries.get(currentIndex);
				bookmark.bookId = l.entryId;
				bookmark.page = sourceType;
				w = l.width;
				h = l.height;
				ext = l.imageUrl;
				// For SNS entries the warning dialog gets the local copy path, not the remote
				// link.
				pathName = StoragePaths.snsSharePaths[bookmark.page] + l.label;
				fSize = 30*1024*1024;
				photo = null;
			}
			boolean flag = false;
			int idx1 = 0, idx2 = 0;
			// The first free slot in row-major order provides the minimum size; it stays 0,0 when
			// every flag is set.
			for (int i = 0; i < selectionGrid.size(); i++) {
				for(int j = 0; j < selectionGrid.get(i).size(); j++) {
					if(!selectionGrid.get(i).get(j).booleanValue()) {
						idx2 = j;
						idx1 = i;
						flag = true;
						break;
					}
				}
				if (flag)
					break;
			}
			int tmpW = sizeLimits.get(idx1).get(idx2).width;
			int tmpH = sizeLimits.get(idx1).get(idx2).height;
			// The dialog collects a path and a reason code, and is shown below only if a reason
			// was added.
			PhotoWarningDialog warningDialog = new PhotoWarningDialog(this);
			warningDialog.fromSns = bookmark.page != 0;
			if (!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)){
				// w becomes the shorter side, h the longer one
				if (w > h){
					int tmp = h;
					h = w;
					w = tmp;
				}
				if (!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg") && !ext.toLowerCase().equals("png")
						&& !ext.toLowerCase().equals("heic")  && !ext.toLowerCase().equals("heif")){
					warningDialog.paths.add(pathName);
					warningDialog.reasons.add("PNG");
				} else if (w >= tmpW && h >= tmpH){
					if (w <= 13000 && h <= 13000){
						if (fSize <= 30*1024*1024){
							if (bookmark.page == 0){
								photo.selected = true;
							}
							BookmarkStore.bookmarks.add(bookmark);
							updateGroupCheck(listItems.get(findGroupPosition(currentIndex)).headerIndex);
							// After an accepted add the walk advances. It ends when items run out
							// or slots fill; otherwise it recurses once per accepted photo.
							if (++currentIndex >= totalCount || BookmarkStore.bookmarks.size() >= photoCount){
								autoSelect = false;
								refreshList();
								if (previewExpanded)
									updatePreview();
								else
									updateSelectedInfo();
								return;
							}
							// After the recursive call returns, control falls through to the
							// dialog check, which finds no reasons and returns.
							selectNext(currentIndex);
						} else {
							warningDialog.paths.add(pathName);
							warningDialog.reasons.add("SIZE");
						}
					} else {
						warningDialog.paths.add(pathName);
						warningDialog.reasons.add("HIGH");
					}
				} else {
					warningDialog.paths.add(pathName);
					warningDialog.reasons.add("LOW");
				}
			} else {
				// An already selected item is skipped. The walk moves on unless that was the last
				// item or the slots are full.
				if (++currentIndex >= totalCount || BookmarkStore.bookmarks.size() >= photoCount){
					autoSelect = false;
					refreshList();
					if (previewExpanded)
						updatePreview();
					else
						updateSelectedInfo();
					return;
				}
				// currentIndex was already advanced, so the minus one refers to the row just
				// skipped.
				updateGroupCheck(listItems.get(findGroupPosition(currentIndex - 1)).headerIndex);
				selectNext(currentIndex);
			}
			// The listener is attached after show, but it only runs when the user dismisses the
			// dialog.
			if (warningDialog.paths.size() > 0){
				warningDialog.show();
				warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PhotoWarningDialog warning = (PhotoWarningDialog) dialog;
						// Cancelling stops the walk where it is, leaving currentIndex and
						// autoSelect unchanged.
						if (warning.cancelled)
							return;
						updateGroupCheck(listItems.get(findGroupPosition(currentIndex)).headerIndex);
						int next = ++currentIndex;
						// With applyToAll, the next selectNext call runs the batch loop instead of
						// stepping with dialogs.
						if (warning.applyToAll)
							autoSelect = true;
						else
							autoSelect = false;
						// The warned item itself is not added. The walk resumes at the following
						// index while items and slots remain.
						if (next < totalCount && BookmarkStore.bookmarks.size() < photoCount){
							selectNext(currentIndex);
							return;
						}
						autoSelect = false;
						refreshList();
						if (previewExpanded)
							updatePreview();
						else
							updateSelectedInfo();
					}
				});
			}
			return;
		}
		// Reached when there is nothing left to examine; the method only redraws.
		refreshList();
		if (previewExpanded)
			updatePreview();
		else
			updateSelectedInfo();
	}

	/**
	 * Adds the children of selectedHeader in the background, one per pendingCount step. It pauses
	 * by returning early when a low-resolution photo needs the user's answer. A fresh task is
	 * started from the dialog's dismissal to resume.
	 */
	public class SelectionTask extends AsyncTask<Void, Void, Void>{

		public PhotoCheckDialog dialog;

		/**
		 * Child order follows pendingCount. For example, with 5 children and pendingCount 5 it
		 * takes child 0; when pendingCount reaches 3 it takes child 2.
		 */
		@Override
		public Void doInBackground(Void... params) {
			int s;
			PhotoItem photo;
			EntryList.ListEntry l = null;
			// A full list skips the loop entirely; onPostExecute then sees the count met and
			// finishes.
			if (BookmarkStore.bookmarks.size() != photoCount){
				while (pendingCount>0) {
					// children holds row positions; the row's data then gives the source index.
					s = selectedHeader.children.get(selectedHeader.children.size() - pendingCount);
					s = adapter.getData().get(s).data;
					Bookmark bookmark = new Bookmark();
					bookmark.page = sourceType;
					if (sourceType==0){
						photo = PhotoCache.items.elementAt(s);
						bookmark.bookId = photo.id;
					} else {
						l = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(s);
						bookmark.bookId = l.entryId;
						photo = null;
					}
					// Already selected children only count down.
					int bIndex = BookmarkStore.indexOf(BookmarkStore.bookmarks,bookmark);
					if (bIndex < 0){
						int w = 0, h = 0;
						String ext;
						if (photo != null) {
							// Measuring dimensions and reading EXIF runs here on the worker thread
							// rather than the UI thread.
							if (photo.width==0 || photo.height==0){
								photo.loadDimensions();
								photo.title = PageRenderer.readExifDate(photo.path);
							}
							w = photo.width;
							h = photo.height;
							// The same rotation swap as a single tap: stored width and height are
							// exchanged only for 90 or 270 degrees when the stored width is
							// larger.
							int ro = AppUtils.getExifRotation(photo.path);
							if (90==ro || 270==ro){
								if (photo.width > photo.height) {
									w = photo.height;
									h = photo.width;
								}
							}
						}
						String pathName; long fSize;
						if (bookmark.page == 0){
							ext = photo.extension;
							pathName = photo.path;
							fSize = photo.size;
						} else {
							w = l.width;
							h = l.height;
							ext = l.imageUrl;
							String storagePath = StoragePaths.snsSharePaths[bookmark.page] + l.label;
							pathName = l.description;
							//전화번호부가 아닌 타입의 경우, 해당 이미지를 재사용하기 위해 내부폴더로 다운로드저장
							ImageCopyTask imageCopyTask = new ImageCopyTask(l.tag, PathUtil.concat(storagePath,"_.jpg"));
							imageCopyTask.execute();
							// SNS entries get exactly the 30 MiB limit as their size, so the >
							// tests below never reject them on size.
							fSize = 30*1024*1024;
						}
						// Negative dimensions force the unsupported-type path.
						if (w<0 || h<0){
							ext = "UNKNOWN";
						}
						int tmpW = 0, tmpH = 0;
						boolean flag = false;
						int idx1 = 0, idx2 = 0;
						for (int i = 0; i < selectionGrid.size(); i++) {
							for(int j = 0; j < selectionGrid.get(i).size(); j++) {
								if(!selectionGrid.get(i).get(j).booleanValue()) {
									flag = true;
									idx1 = i;
									idx2 = j;
									break;
								}
							}
							if (flag)
								break;
						}
						tmpW = sizeLimits.get(idx1).get(idx2).width;
						tmpH = sizeLimits.get(idx1).get(idx2).height;
						// With autoSelect, unsupported or oversized photos are dropped silently.
						// Every other photo is added, and one below the slot minimum is marked
						// flagged instead of asking.
						if (autoSelect){
							if (!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg") && !ext.toLowerCase().equals("png")
									&& !ext.toLowerCase().equals("heic")  && !ext.toLowerCase().equals("heif")
									|| w>13000 || h>13000 || fSize>30*1024*1024)
								pendingCount--;
							else {
								if (bookmark.page == 0){
									photo.selected = true;
								}
								if (w<tmpW || h<tmpH)
									bookmark.flagged = true;
								bookmark.positionX = idx1;
								bookmark.positionY = idx2;
								BookmarkStore.bookmarks.add(bookmark);
								selectionGrid.get(idx1).set(idx2,true);
								pendingCount--;
								// Returning once the count is met leaves pendingCount above zero.
								// onPostExecute still finishes, because it also checks the
								// bookmark count.
								if (BookmarkStore.bookmarks.size() == photoCount)
									return null;
							}
							continue;
						}
						// Without autoSelect, unsupported or oversized photos are also skipped
						// without a dialog.
						if (!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg") && !ext.toLowerCase().equals("png")
								&& !ext.toLowerCase().equals("heic")  && !ext.toLowerCase().equals("heif")
								|| w>13000 || h>13000 || fSize>30*1024*1024) {
							pendingCount--;
							continue;
						}
						// Photos that meet the slot minimum are added straight away without a
						// dialog.
						if (w>=tmpW && h>=tmpH){
							if (bookmark.page == 0){
								photo.selected = true;
							}
							if (w<tmpW || h<tmpH)
								bookmark.flagged = true;
							bookmark.positionX = idx1;
							bookmark.positionY = idx2;
							BookmarkStore.bookmarks.add(bookmark);
							selectionGrid.get(idx1).set(idx2,true);
							pendingCount--;
							if (BookmarkStore.bookmarks.size() == photoCount)
								return null;
							continue;
						}
						// For quantity 31, a low-resolution photo is parked in the dialog and the
						// task returns. onPostExecute then shows the dialog because cacheEntry is
						// no longer null.
						if (product.quantity == 31){
							dialog.cacheEntry = photo;
							dialog.photoWidth = w;
							dialog.photoHeight = h;
							dialog.photoPaths.add(pathName);
							dialog.photoTypes.add("LOW");
							return null;
						}
						// Other products drop low-resolution photos without asking.
						pendingCount--;
					}
					else {
						pendingCount--;
					}
				}
			}
			return null;
	
		}

		public SelectionTask(){
		}
		/**
		 * A new dialog is made for each task, so cacheEntry starts null and only a paused run
		 * shows it.
		 */
		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			dialog = new PhotoCheckDialog(PhotoFrameSelectImageActivity.this);
			dialog.local = false;
			dialog.cacheEntry = null;
			// On dismissal, a confirmed photo takes the first free slot with flagged true. Either
			// way pendingCount counts that photo and a new task resumes with the next child.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					PhotoCheckDialog checkDialog = (PhotoCheckDialog) dialogInterface;
					if (checkDialog.confirmed){
						boolean flag = false;
						int idx1 = 0, idx2 = 0;
						for (int i = 0; i < selectionGrid.size(); i++) {
							for(int j = 0; j < selectionGrid.get(i).size(); j++) {
								if(!selectionGrid.get(i).get(j).booleanValue()) {
									flag = true;
									idx1 = i;
									idx2 = j;
									break;
								}
							}
							if (flag)
								break;
						}
						// cacheEntry holds the PhotoItem parked in doInBackground, so confirmation
						// here uses its id with the current sourceType.
						PhotoItem photo = checkDialog.cacheEntry;
						photo.selected = true;
						Bookmark bookmark = new Bookmark();
						bookmark.page = sourceType;
						bookmark.bookId = photo.id;
						bookmark.flagged = true;
						bookmark.positionX = idx1;
						bookmark.positionY = idx2;
						BookmarkStore.bookmarks.add(bookmark);
						selectionGrid.get(idx1).set(idx2,true);
						// The dialog's checked box turns on autoSelect, so the resumed task
						// accepts the remaining children without asking.
						if (checkDialog.checked)
							autoSelect = true;
						else
							autoSelect = false;
					}
					pendingCount--;
					new SelectionTask().execute();
				}
			});
		}

		/**
		 * Hides the loading layout and stops any pending loadingHandler message, a handler this
		 * class inherits.
		 */
		@Override
		public void onPostExecute(Void result) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			// The dialog appears only when doInBackground parked a photo.
			if (dialog.cacheEntry!=null)
				dialog.show();
			// Final bookkeeping happens only when every child is processed or the slots are full.
			// A paused run skips it until its resumed task ends.
			if (pendingCount==0 || BookmarkStore.bookmarks.size()==photoCount) {
				autoSelect = false;
				// Every child shares the header, so the first child's headerIndex identifies the
				// header row to refresh.
				updateGroupCheck(listItems.get(selectedHeader.children.get(0)).headerIndex);
				refreshList();
				updateSelectedInfo();
			}
		}
	}

	/**
	 * Copies an SNS image from url to the local file path unless that file already exists. It
	 * blocks photo taps and plays the copying animation while it runs.
	 */
	public class ImageCopyTask extends AsyncTask<Void, Void, Void>{

		public String url;
		public String path;
		
		public ImageCopyTask(String url, String path){
			this.url = url; this.path = path;
		}

		@Override
		public Void doInBackground(Void... params) {
			if (!new File(path).exists()){
				AppUtils.downloadToFile(url, path);
			}
			return null;
		}
	
		@Override
		public void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			// Starts the frame loop of loadingAnimHandler, which keeps rescheduling itself until
			// onPostExecute removes its messages.
			loadingAnimHandler.sendEmptyMessage(0);
			// Taps are ignored until the copy finishes.
			canSelect = false;
		}
	       
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			loadingAnimHandler.removeMessages(0);
			// The preview is redrawn because it can now read the downloaded local copy.
			if (photoCount>1)
				updatePreview();
			canSelect = true;
		}
	}

	/**
	 * Steps a 12-image animation every 100 ms. frame is incremented before the switch, so the
	 * first message shows copying_02, and after copying_12 frame wraps from 12 to 0 and shows
	 * copying_01.
	 */
	public Handler loadingAnimHandler = new Handler() {
	    public int frame = 0;

		@Override
		public void handleMessage(Message msg) {
        	// Without the imgApplying view the handler returns before rescheduling, so the loop
        	// stops.
        	if (findViewById(R.id.imgApplying)==null)
        		return;
        	if (++frame==12)
        		frame=0;
        	switch (frame){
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
        	}
        	loadingAnimHandler.sendEmptyMessageDelayed(0,100);
		}
    };


    
    /**
     * Writes the selected-count text, creates the removable strip adapter once, refreshes it, and
     * scrolls the strip to its end 300 ms later.
     */
    public final void updateSelectedInfo(){
    	final HorizontalListView listView = findViewById(R.id.selPhotoListView);
    	// Layouts without the count text skip the whole update.
    	if (findViewById(R.id.txtSelInfo) == null)
    		return;
    	if (BookmarkStore.bookmarks==null)
    		return;
		TextView textInfo = findViewById(R.id.txtSelInfo);
		// The text becomes the selected count in one color, then the target count, using the
		// markup passed to TextFormatter.
		StringBuilder sb = new StringBuilder("<font color='#ffc73c'>");
		TextFormatter.appendSize(BookmarkStore.bookmarks, sb, "</font>장 / <font color='#ffffff'>");
		TextFormatter.setText(sb, photoCount, "</font>장", textInfo);
		// faceOptions is not declared here, so it is inherited. It is built only once, and later
		// calls just notify it.
		if (faceOptions == null){
			View.OnClickListener listener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each strip item carries its Bookmark as the view tag. Removing it also frees
					// the slot flag it held.
					Bookmark b = (Bookmark) v.getTag();
					BookmarkStore.remove(BookmarkStore.bookmarks, b);
					selectionGrid.get(b.positionX).set(b.positionY,false);
					if (b.page==0){
						PhotoItem p = PhotoCache.findItem(b.bookId);
						p.selected = false;
						// orientation is the row sortItems gave the photo; after a switch of
						// album or source it may be another photo's row, or past the list.
						int row = p.orientation;
						// The header is updated only when the stored row still shows this same
						// photo; otherwise its check state waits for the next sortItems.
						if (sourceType==0 && row>=0 && row<listItems.size() && listItems.get(row).type==2
								&& listItems.get(row).value.intValue()==PhotoCache.items.indexOf(p))
							updateGroupCheck(listItems.get(row).headerIndex);
					} else {
						BookmarkStore.sessions.elementAt(b.page).entries.get(b.bookId.intValue());
					}
					refreshList();
					updateSelectedInfo();
				}
			};
			// The strip adapter gets the remove listener and the same image loader and options as
			// the grid.
			faceOptions = new FaceCheckConfig(PhotoFrameSelectImageActivity.this, listener, displayOptions, imageLoader);
			listView.setAdapter(faceOptions);
		}
		faceOptions.notifyDataSetChanged();
		Handler handler = new Handler(new Handler.Callback() {
 			
 			@Override
 			public boolean handleMessage(Message msg) {
 				int px = AppUtils.dipToPx(PhotoFrameSelectImageActivity.this, 80);
 				ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, px, listView);
 				return true;
 			}
 		});
		// The delayed message passes an 80 dp step and the bookmark list to scrollToEnd for the
		// strip.
		handler.sendEmptyMessageDelayed(0,300);
    }
    
	/**
	 * Only RESULT_OK is handled. The zoom viewer returns new selection flags, and each login
	 * result switches the grid to that source's entries.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode==zoomRequestCode){
				// In single-slot mode, one bookmark after viewing means the choice is made, so the
				// flow moves on immediately.
				if (photoCount==1 && BookmarkStore.bookmarks.size() == 1) {
					goToMakeProduct();
					return;
				}
				// The viewer returns the whole selection grid, which replaces the local one before
				// redrawing.
				selectionGrid = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
				refreshList();
				if (!previewExpanded)
					updateSelectedInfo();
			} else if (requestCode==kakaoRequestCode){
				// Switching to an SNS source hides the sort control and the picker panel, lists
				// every session entry, and sortItems builds a flat list without headers for it.
				sourceType = kakaoType;
				titleText.setText("카카오스토리");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);
				photoIndexes.clear();
				// The loop advances i only through the value addAndSum returns.
				for (int i=0; i<BookmarkStore.sessions.elementAt(sourceType).entries.size(); )
				{
					i = ListUtil.addAndSum(i, photoIndexes, i,1);
				}
				sortItems(0);
			} else if (requestCode==googleRequestCode){
				sourceType = googleType;
				titleText.setText("구글드라이브");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);
				photoIndexes.clear();
				for (int i=0; i<BookmarkStore.sessions.elementAt(sourceType).entries.size(); ){
					i = ListUtil.addAndSum(i, photoIndexes, i,1);
				}
				sortItems(0);
			} else if (requestCode==facebookRequestCode){
				sourceType = facebookType;
				titleText.setText("페이스북");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);
				photoIndexes.clear();
				for (int i=0; i<BookmarkStore.sessions.elementAt(sourceType).entries.size(); ){
					i = ListUtil.addAndSum(i, photoIndexes, i,1);
				}
				sortItems(0);
			} else if (requestCode==instagramRequestCode){
				sourceType = instagramType;
				titleText.setText("인스타그램");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);
				photoIndexes.clear();
				for (int i=0; i<BookmarkStore.sessions.elementAt(sourceType).entries.size(); ){
					i = ListUtil.addAndSum(i, photoIndexes, i,1);
				}
				sortItems(0);
			}
		}
	}
	
	/**
	 * Asks whether to cancel editing; on yes, returns to design selection for the same product
	 * quantity.
	 */
	@Override
	public void onBackPressed() {
		Dialog dialog = new LabeledConfirmDialog(PhotoFrameSelectImageActivity.this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				boolean k = ((LabeledConfirmDialog)dialog).confirmed;
				if (k) {
					Intent intent=new Intent(PhotoFrameSelectImageActivity.this, PhotoFrameDesignSelectActivity.class);
					intent.putExtra("Product", product.quantity);
					startActivity(intent);
					finish(); 
					overridePendingTransition(0, 0);
					// The shared static bookmark list is emptied after leaving, so no selection is
					// carried over.
					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}
	
	/**
	 * Reads the order, builds one selection flag and one minimum image size per frame slot, wires
	 * the views, and starts the two-step wait before loading albums.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);
		RelativeLayout loadLayout;
		
		// A NullPointerException, for example from a missing extra or an unset photoFrame, is only
		// logged. The grids may then be left empty and photoCount 0.
		try{
			product = (PhotoFrameOrder) getIntent().getSerializableExtra("PhotoFrame");       	
			photoCount = product.photoCount;
			ArrayList<Boolean> sel = new ArrayList<>();
			ArrayList<ImageSize> limits = new ArrayList<>();
			for (int i=0; i<photoCount; i++){
				sel.add(false);
				// "a4" is rewritten as its size in inches before the size helpers are called.
				String paperSize = product.book.sizeName;
				if (paperSize.equals("a4"))
					paperSize = "8.3x11.7";
				// Each slot's minimum width and height come from the page size, the frame's own
				// width and height, and the paper size. The 150 passed in is the same for both.
				int w = PageRenderer.computeScaledWidth(150, photoFrame.getPageWidth(), photoFrame.getPageHeight(),
						paperSize, photoFrame.frames.get(i ).width,
						paperSize);
				int h = PageRenderer.computeScaledHeight(150, photoFrame.getPageWidth(), photoFrame.getPageHeight(),
						paperSize, photoFrame.frames.get(i).height,
						paperSize);
				ImageSize imageSize = new ImageSize();
				imageSize.width = w;
				imageSize.height = h;
				limits.add(imageSize);
			}
			// Both grids get a single row, which is why other code mostly indexes row 0.
			selectionGrid.add(sel);
			sizeLimits.add(limits);
		} catch(NullPointerException e){e.printStackTrace();}
		
		titleText = findViewById(R.id.txtDetailTitle);
		titleText.setOnClickListener(this);
		findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);    
		layoutList = findViewById(R.id.layoutList);
		layoutLoading = findViewById(R.id.layoutLoading);
		layoutSnsBottom = findViewById(R.id.layoutSNSBottom);
		layoutBottom = findViewById(R.id.layoutBottom);
		LinearLayout selList = findViewById(R.id.selPhotoList);
		loadLayout = findViewById(R.id.layoutNewLoading);
		ScrollView gallerylist = findViewById(R.id.GalleryList);
		GridView imagegrid = findViewById(R.id.ImageGrid);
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
		// With several slots, the single-image panels are hidden and previewImage shows the
		// rendered frame. previewImage is only assigned here, and updatePreview is only called
		// when photoCount is above 1.
		if (photoCount > 1) {
			findViewById(R.id.gallery).setVisibility(View.GONE);
			findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
			findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
			previewImage = findViewById(R.id.imgView);
			previewImage.setVisibility(View.VISIBLE);
		}

		// The list and strip are built empty first, before any album is chosen.
		refreshList();
		updateSelectedInfo();
		if (photoCount > 1)
			updatePreview();
		
		layoutSnsBottom.setVisibility(View.GONE);
		layoutSubPhone.setVisibility(View.GONE);
		layoutImage.setVisibility(View.VISIBLE);
		// The loading layout stays up until firstLayoutHandler has loaded the albums.
		layoutLoading.setVisibility(View.VISIBLE);
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

		// Starts polling 50 ms later.
		galleryLoadHandler.sendEmptyMessageDelayed(0, 50);
	}
  
	/**
	 * Re-polls every 50 ms while the inherited loadedCount differs from lastCount, then hands over
	 * to firstLayoutHandler.
	 */
	public final Handler  galleryLoadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (loadedCount != lastCount)
				galleryLoadHandler.sendEmptyMessageDelayed(0, 50);
			else
				firstLayoutHandler.sendEmptyMessage(0);
			return true;
		}
	});
	/**
	 * Waits in 50 ms steps until layoutImage has a width, then loads photos and albums and hides
	 * the loading view.
	 */
	public final Handler firstLayoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (layoutImage.getWidth() <= 0)
				firstLayoutHandler.sendEmptyMessageDelayed(0, 50);
			else {
				loadNewPhotos();
				loadGalleries();
				loadingHandler.removeMessages(0);
				layoutLoading.setVisibility(View.GONE);
				showGalleryHelp();
			}
			return true;
		}
	});

	/**
	 * The first resume comes right after onCreate, which already loads the albums. Later resumes
	 * rebuild the album list only when loadNewPhotos returns true.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(firstResume == false) {
			if(loadNewPhotos()) {
				loadGalleries();
			}
		}
		else {
			firstResume = false;
		}
	}
	
	/**
	 * Rebuilds the album list: row 0 stands for all photos with tag -1, and rows 1 to cnt stand
	 * for albums tagged with albumId. A row click or thumbnail click switches the grid to that
	 * album.
	 */
	public final void loadGalleries(){    	
		
		layoutList.removeAllViews();
		
		int cnt = PhotoCache.albums.size();
		LayoutInflater li = LayoutInflater.from(this);
		// The loop runs cnt+1 times because of the extra all-photos row at index 0.
		for (int i = 0; i < cnt+1 ; i++){
			View v = li.inflate(R.layout.selgallery_item, null);
			TextView txt;
			int id = -1;
			if (i==0){
				id = -1;
                ((TextView)v.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                txt = v.findViewById(R.id.txtTotalCount);
                StringBuilder sb = new StringBuilder();
                CountTextFormatter.setCount(PhotoCache.items, sb, "장", txt);
                String p = "";
                // The all-photos thumbnail uses the first album's first item. It is skipped when
                // no album exists.
                if (PhotoCache.albums.size()>0){
                	PhotoAlbum a = PhotoCache.albums.elementAt(0);
                	try {
	                	PhotoItem pp = PhotoCache.findItem(a.firstItemId);
	                	p = "file://"+pp.path;
    					imageLoader.displayImage(p, (ImageView) v.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
            		} catch (Exception e){} catch (OutOfMemoryError e){e.printStackTrace();}     
                }
			} else {
				PhotoAlbum a = PhotoCache.albums.elementAt(i-1);
				id = a.albumId;
				((TextView)v.findViewById(R.id.txtGalleryName)).setText(a.bucketName);
                txt = v.findViewById(R.id.txtTotalCount);
                TextFormatter.setText(new StringBuilder(), a.itemCount, "장", txt);
            	try {
                	PhotoItem p = PhotoCache.findItem(a.firstItemId);
                	String path = "file://"+p.path;
                	imageLoader.displayImage(path, (ImageView) v.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
        		} catch (Exception e){} catch (OutOfMemoryError e){e.printStackTrace();} 
			}
			// The album id travels as the tag, and the click listener reads it back as an Integer.
			v.setTag(id);
			v.setOnClickListener(new OnClickListener() {
				@Override
	            public void onClick(View v) {
	                galleryId = (Integer) v.getTag();                
	                layoutSubPhone.setVisibility(View.GONE);
	                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
	                layoutImage.setVisibility(View.VISIBLE);
	        		findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
	        		layoutSnsBottom.setVisibility(View.GONE);
	        		// When an album id no longer resolves, the click stops after hiding the panel,
	        		// leaving the previous list.
	        		if (galleryId>=0){
	        			selectedGallery = PhotoCache.findAlbum(galleryId);
	        			if (selectedGallery == null)
		        			return;
		        		titleText.setText(selectedGallery.bucketName);
	        		} else {
	        			titleText.setText("모든 사진");
	        		}
	                // Collects the indexes of all cached photos, or only those whose albumId
	                // matches, then sorts with the current order.
	                photoIndexes.clear();
	            	int cnt = PhotoCache.items.size();
					for (int i=0; i<cnt; i++){
						PhotoItem p = PhotoCache.items.elementAt(i);
						if (galleryId<0 || p.albumId == galleryId)
		                	photoIndexes.add(Integer.valueOf(i));
	            	}
		        	// Choosing an album closes the picker state and returns the grid to device
		        	// photos.
		        	snsPending = false;
					sourceType = 0;		        	
					recyclerView.scrollToPosition(0);
					sortItems(sortOrder);
	
	            }
	        });
			
			// The thumbnail gets its own click listener. That listener reads the album id back
			// from the thumbnail's tag.
			ImageView img = (ImageView) MiscUtils.tagAndFindView(id, v.findViewById(R.id.imgGalleryPhoto), v, R.id.imgGalleryPhoto);
			img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					galleryId = (Integer) v.getTag();
                	layoutSubPhone.setVisibility(View.GONE);
                	((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                	layoutImage.setVisibility(View.VISIBLE);
                	findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					layoutSnsBottom.setVisibility(View.GONE);
					if (galleryId>=0){
						selectedGallery = PhotoCache.findAlbum(galleryId);
                		if (selectedGallery == null)
                			return;
                		titleText.setText(selectedGallery.bucketName);
					} else {
						titleText.setText("모든 사진");
					}
					photoIndexes.clear();
					int cnt = PhotoCache.items.size();
					for (int i=0; i<cnt; i++){
						PhotoItem p = PhotoCache.items.elementAt(i);
						if (galleryId<0 || p.albumId == galleryId)
							photoIndexes.add(Integer.valueOf(i));
					}
					snsPending = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					sortItems(sortOrder);
				}
			});

			
			// Album rows are clicked when their id equals galleryId. Row 0 is clicked on the first
			// load or whenever galleryId is negative. For example, a reload with galleryId 7
			// re-clicks album 7, and a reload with -1 re-clicks row 0.
			if (!firstGalleryLoad && galleryId>=0 || i != 0) {
				if (id==galleryId) {
					v.callOnClick();
				}
			} else {
				v.callOnClick();
				firstGalleryLoad=false;
			}
            
			// The last row hides its splitter line.
			if (i==cnt){
				v.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}
			
			layoutList.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
	
	/**
	 * Orders photoIndexes and rebuilds listItems. Device photos are grouped under a date header
	 * each time the date string changes; SNS entries become plain rows. Then the preview or strip
	 * layout is set.
	 */
	public final void sortItems(int option){
		listItems.clear();

		if (sourceType==0){
			// Options 0 and 2 order by dateTaken newest first; options 1 and 3 or more order
			// oldest first.
			if (option==0){
				Collections.sort(photoIndexes,new Comparator() {
					@Override
					public int compare(Object a, Object b) {
						Integer i1 = (Integer)a;
						Integer i2 = (Integer)b;
						return PhotoCache.items.elementAt(i2).dateTaken.compareTo(PhotoCache.items.elementAt(i1).dateTaken);
					}
				});
			}
			else if (option==1){
				Collections.sort(photoIndexes,new Comparator() {
					@Override
					public int compare(Object a, Object b) {
						Integer i1 = (Integer)a;
						Integer i2 = (Integer)b;
						return PhotoCache.items.elementAt(i1).dateTaken.compareTo(PhotoCache.items.elementAt(i2).dateTaken);
					}
				});
			}
			//촬영일 최신순
			else if (option==2){
				Collections.sort(photoIndexes,new Comparator() {
					@Override
					public int compare(Object a, Object b) {
						Integer i1 = (Integer)a;
						Integer i2 = (Integer)b;
						return PhotoCache.items.elementAt(i2).dateTaken.compareTo(PhotoCache.items.elementAt(i1).dateTaken);
					}
				});
			}
			//촬영일 오래된순
			else {
				Collections.sort(photoIndexes,new Comparator() {
					@Override
					public int compare(Object a, Object b) {
						Integer i1 = (Integer)a;
						Integer i2 = (Integer)b;
						return PhotoCache.items.elementAt(i1).dateTaken.compareTo(PhotoCache.items.elementAt(i2).dateTaken);
					}
				});
			}
			// "-1" cannot match a real date string, so the first photo always opens a header.
			String lastDate = "-1";
			int lastYear = 0;
			String date, title = "";
			int groundIndex = -1;
			ListItem<Integer> gItem = null;
			for (int i=0; i<photoIndexes.size(); i++){
				// Photos whose checked is explicitly false are left out of the list; a null value
				// keeps them.
				Boolean b = PhotoCache.items.elementAt(photoIndexes.get(i)).checked;
				if (b!=null && !b)
					continue;
				date = PhotoCache.items.elementAt(photoIndexes.get(i)).date;
				if (!lastDate.equals(date)){
					// The fallback title applies when the date is empty, is the epoch start, or
					// does not split into three parts.
					title = "촬영일 없음";
					if (!date.equals("") && !date.equals("1970.1.1")){
						// Dates split on dots, or on dashes when dots give fewer than three parts.
						String[] parts = date.split("\\.");
						if (parts.length<3)
							parts = date.split("-");
						if (parts.length>=3){
							int y = Integer.valueOf(parts[0]);
							int m = Integer.valueOf(parts[1]);
							int d = Integer.valueOf(parts[2]);
							String weekDay = WeekdaysAndRows.appendWeekday(y, m, d, new StringBuilder(), "요일");
							// lastYear starts at 0, so the first dated header shows its year;
							// later headers in the same year as the previous one omit it.
							if (lastYear == y){
								title = String.format("%d월 %d일 %s",m,d,weekDay);
							} else {
								title = String.format("%d년 %d월 %d일 %s",y,m,d,weekDay);
							}
							lastYear = y;
						}
					}
					// Today's and yesterday's dates replace the formatted title with the words for
					// today and yesterday.
					if (date.equals(PageRenderer.getCurrentDate())){
						title = "오늘";
					} else if (date.equals(PageRenderer.getYesterdayDate())){
						title = "어제";
					}
					// Before a new header is opened, the previous header's children are complete,
					// so its check state is computed now.
					if (groundIndex!=-1)
						updateGroupCheck(groundIndex);
					gItem = new ListItem<Integer>(0, 1, title);
					listItems.add(gItem);
					groundIndex = listItems.size()-1;
					lastDate = date;
				}
				// Each photo row records its header's row in headerIndex, which click handlers
				// pass to updateGroupCheck.
				listItems.add(new ListItem<Integer>(photoIndexes.get(i), 2, title, groundIndex));
				// The photo's row position is stored in orientation; the strip's remove handler
				// reads it back to find the row.
				PhotoCache.items.elementAt(photoIndexes.get(i)).orientation = listItems.size()-1;
				// The new row is added to the header's children through BundleUtils.addLastIndex.
				// The rest of the class reads children as row positions.
				if (title!=null)
					BundleUtils.addLastIndex(listItems, 1, gItem.children);
			}
		} else {
			// SNS rows have no headers and keep photoIndexes order; option has no effect here.
			for (int i=0; i<photoIndexes.size(); i++){
				listItems.add(new ListItem<Integer>(photoIndexes.get(i), 2, ""));
			}
		}
		refreshList();
		if (previewExpanded){
			layoutPreview.setVisibility(View.VISIBLE);
			layoutBottom.setVisibility(View.GONE);
			btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
			btnUpDownPreview.setVisibility(View.VISIBLE);
		} else {
			layoutPreview.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.VISIBLE);
			btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
			btnUpDownPreview.setVisibility(View.VISIBLE);
			updateSelectedInfo();
		}
		// A single-slot product never shows the preview, strip or toggle button.
		if (photoCount == 1){
			layoutPreview.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.GONE);
			btnUpDownPreview.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Marks a header checked only when all its children are bookmarked. Counting stops at the
	 * first unselected child, and a header with no children ends up checked because 0 equals 0.
	 */
	public final void updateGroupCheck(int position){
		int count = 0;
		ListItem<Integer> limitEntry = listItems.get(position);
		for (int i=0; i<limitEntry.children.size(); i++){
			int s = listItems.get(limitEntry.children.get(i)).data;
			Long photoId;
			if (sourceType==0){
				PhotoItem p = PhotoCache.items.elementAt(s);
				photoId = p.id;
			} else {
				EntryList.ListEntry l = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(s);
				photoId = l.entryId;
			}
			int bIndex = -1;
			for (int j=0; j<BookmarkStore.bookmarks.size(); j++){
				if (BookmarkStore.bookmarks.get(j).bookId.equals(photoId) && BookmarkStore.bookmarks.get(j).page == sourceType){
					bIndex = j;
					break;
				}
			}
			// One unselected child is enough to decide, so the scan stops there.
			if (bIndex < 0)
				break;
			else
				count++;
		}
		listItems.get(position).checked = (count == limitEntry.children.size());
	}
	
	/**
	 * Returns the listItems row of the photo at photoIndexes position, or 0 when no photo row
	 * matches.
	 */
	public final int findGroupPosition(int position){
		int res = 0;
		for (int i=0; i<listItems.size(); i++){
			if (listItems.get(i).type!=2)
				continue;
			if (photoIndexes.get(position).intValue()==listItems.get(i).data){
				res = i ;break;
			}
		}
		return res;
	}
	
	/**
	 * Fetches the account's media from the Graph API in pages of 100, keeping IMAGE items and the
	 * IMAGE children of carousel posts. Each kept image is downloaded once to measure it.
	 * onPostExecute replaces session 4's entries with the results and re-sorts.
	 */
	public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {
		public boolean success = true;
		/**
		 * Created in onPreExecute; a failure to show it is swallowed and leaves it null.
		 */
		public LoadingDialog loadingDialog = null;

		@Override
		public void onPreExecute() {
			// Blocks the scroll listener from starting a second load.
			loadingInstagram = true;
			try {
				loadingDialog = new LoadingDialog(PhotoFrameSelectImageActivity.this);
				loadingDialog.show();
			} catch (Exception e) { }
		}

		@Override
		public void onProgressUpdate(Integer... progress) {

		}

		@Override
		public void onPostExecute(Long size) {
			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// Any exception during the fetch cleared success; the user then sees a
				// login-problem toast and the activity finishes.
				if(!success){
					Toast.makeText(PhotoFrameSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				}
				else {
					if (instagramUrls == null) {
						Log.d("Instagram", "No Photos Available");
					} else {
						// The session is rebuilt from the full parallel lists, so images from
						// earlier loads keep their indexes.
						BookmarkStore.sessions.elementAt(4).entries.clear();
						// A non-zero count makes the Instagram button show these entries instead
						// of opening the login screen.
						BookmarkStore.sessions.elementAt(4).count = instagramUrls.size();
						for (int s = 0; s < instagramUrls.size(); s++) {
							Log.d("Instagram", "URL:" + instagramUrls.get(s));
							
							EntryList.ListEntry p = new EntryList.ListEntry();
							// entryId equals the list index, which is what bookmarks store as
							// bookId and what other methods use to look entries up.
							p.entryId = s;
							p.path = instagramIds.get(s);
							p.description = instagramUrls.get(s);
							p.thumbUrl = instagramMediaUrls.get(s);
							p.tag = instagramMediaUrls.get(s);
							// label is the URL path without its query, minus its first seven
							// characters, with slashes replaced by underscores. It becomes the
							// local file name under the share folder.
							p.label = p.description.split("\\?")[0].substring(7).replace("/","_");
							// imageUrl gets the text after the last dot of that path, for example
							// "jpg", and the selection checks compare it as the extension.
							p.imageUrl = p.description.split("\\?")[0].substring(p.description.split("\\?")[0].lastIndexOf(".")+1);
							p.width = instagramWidths.get(s);
							p.height = instagramHeights.get(s);
							p.url = instagramDates.get(s);
							BookmarkStore.sessions.elementAt(instagramType).entries.add(p);
						}
						photoIndexes.clear();
						for (int i=0; i<BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
							photoIndexes.add(Integer.valueOf(i));
						}
						sortItems(0);
						loadingInstagram = false;
					}
				}
			}catch (Exception e){}
		}

		/**
		 * The local photoCount shadows the field and holds the profile's media_count, the upper
		 * bound for the loop below.
		 */
		@Override
		public Long doInBackground(URL... url) {
			try {
				int photoCount = 0;
				ArrayList<RequestParam> params = new ArrayList<RequestParam>();
				GraphApiClient graphApiClient = new GraphApiClient(instagramSession);
				params.add(new RequestParam("fields", "account_type,id,media_count,username"));
				// The profile request only supplies media_count; an empty response leaves the
				// bound at 0.
				String userProfile = graphApiClient.request("GET", "/me", params);
				if (!userProfile.equals("")) {
					JSONTokener tokener = new JSONTokener(userProfile);
					JSONObject jsonObject = (JSONObject) tokener.nextValue();
					String id = "";

					if(jsonObject.has("id")) {
						id = jsonObject.getString("id");
					}

					if(jsonObject.has("media_count")) {
						photoCount = jsonObject.getInt("media_count");
					}
				}
				params.clear();
				// The first page asks for up to 100 items, with child media fields so carousel
				// images come in the same response.
				params.add(new RequestParam("limit", String.valueOf(100)));
				params.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,"
						+ "children{id,media_url,media_type}"));
				GraphApiClient photoApiClient = new GraphApiClient(instagramSession);
				String photos = photoApiClient.request("GET", "/me/media", params);
				photos = photos.replace("\n","");
				photos = photos.replace("\r","");
				Boolean moreData = false;

				do {

					// continue in a do-while jumps to the loop condition, so an empty page ends
					// the loop unless moreData is still true.
					if (photos.equals("")) { continue; }
					photos = photos.replace("\n","");
					photos = photos.replace("\r","");
					JSONObject dataObj=null;
					try {
						dataObj = (JSONObject) new JSONTokener(photos).nextValue();
					}
					catch (Exception e){
					}
					JSONObject pagingObj = null;
					if (dataObj!=null)
						pagingObj = dataObj.getJSONObject("paging");

					// The next page is fetched before this page is parsed. dataObj still holds the
					// current page, and photos holds the next one for the following pass.
					if(pagingObj!=null && pagingObj.has("next")) {
						moreData = true;
						String nextPage = pagingObj.getString("next");
						photos = AppUtils.getEucKrPage(PhotoFrameSelectImageActivity.this,nextPage);
					} else {
						moreData = false;
					}
					int size = 0;
					JSONArray jsonArray = null;
					if (dataObj!=null) {
						jsonArray = dataObj.getJSONArray("data");
						size = jsonArray.length();
					}
					// Items stop being added once the cap is reached, including in the middle of a
					// page.
					if(instagramUrls.size() < maxInstagramPhotos) {
						if (jsonArray!=null) {
							for (int i = 0; i < size; i++) {
								if(instagramUrls.size() >= maxInstagramPhotos){
									break;
								}
								String id = jsonArray.getJSONObject(i).getString("id");
								// A known id is skipped, because that item was fetched on an
								// earlier call.
								if(instagramIds.contains(id)){
									continue;
								}
								JSONObject jsonPhotoObj = jsonArray.getJSONObject(i);
								if(jsonPhotoObj.getString("media_type").equals("IMAGE")) {
									String imageUrl = jsonPhotoObj.getString("media_url");
									// A URL seen before stops the scan of this page.
									if(instagramUrls.contains(imageUrl)) {
										break;
									}
									instagramUrls.add(imageUrl);

									// The whole image is downloaded and decoded only to read its
									// width and height.
									URL imageUrl_ = new URL(imageUrl);
									Bitmap mIcon = BitmapFactory.decodeStream(imageUrl_.openConnection().getInputStream());

									int width = mIcon.getWidth();
									instagramWidths.add(width);
									int height = mIcon.getHeight();
									instagramHeights.add(height);
									instagramMediaUrls.add(imageUrl);

									String timeStamp = jsonPhotoObj.getString("timestamp");
									// The timestamp is parsed with a numeric zone offset and
									// stored in the dotted year.month.day form.
									Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timeStamp);
									String dateFormatted = new SimpleDateFormat("yyyy.MM.dd").format(date);
									instagramDates.add(dateFormatted);

									id = jsonPhotoObj.getString("id");
									instagramIds.add(id);
								}
								else if(jsonPhotoObj.getString("media_type").equals("CAROUSEL_ALBUM")){
									// A carousel's date applies to all of its children.
									String timeStamp = jsonPhotoObj.getString("timestamp");
									Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timeStamp);
									String dateFormatted = new SimpleDateFormat("yyyy.MM.dd").format(date);

									id = jsonPhotoObj.getString("id");
									if (jsonPhotoObj.has ("children")){
										JSONObject jsonChilrenObj = jsonPhotoObj.getJSONObject("children");
										JSONArray jsonChildArray = jsonChilrenObj.getJSONArray("data");
										for (int j = 0; j < jsonChildArray.length(); j++)
										{
											if(instagramUrls.size() >= maxInstagramPhotos){
												break;
											}
											JSONObject jsonChildPhotoObj = jsonChildArray.getJSONObject(j);
											String sub_id = jsonChildPhotoObj.getString("id");
											if(jsonChildPhotoObj.getString("media_type").equals("IMAGE"))
											{
												String childMediaUrl = jsonChildPhotoObj.getString("media_url");
												if(instagramUrls.contains(childMediaUrl)) {
													break;
												}
												instagramUrls.add(childMediaUrl);

												URL imageUrl_ = new URL(childMediaUrl);
												Bitmap mIcon = BitmapFactory.decodeStream(imageUrl_.openConnection().getInputStream());

												int width = mIcon.getWidth();
												instagramWidths.add(width);
												int height = mIcon.getHeight();
												instagramHeights.add(height);
												instagramMediaUrls.add(childMediaUrl);
												instagramDates.add(dateFormatted);
												// id is extended on every kept child, so the
												// suffixes build on each other. For example, post X
												// gives X_0 for child 0 and X_0_1 for child 1.
												id = id + "_" + String.valueOf(j);
												instagramIds.add(id);
											}
										}
									}
								}
							}
						}
					}
				} while(instagramUrls.size() < maxInstagramPhotos && instagramUrls.size() < photoCount  && moreData);

			} catch (Exception e) {
				// The item count stays as collected before the exception, but onPostExecute
				// discards the result when success is false.
				success = false;
				e.printStackTrace();
			}
			return 0L;
		}

		@Override
		public void onCancelled() {
		}
	}
	
	/**
	 * Lists the SNS images that have no local file yet, builds one PhotoInfo per bookmark in
	 * bookmark order onto product.photos, and opens the product screen with both lists.
	 */
	public void goToMakeProduct(){
		ArrayList<String>	imageUrlList = new ArrayList<String>();
		ArrayList<String>	filePathList = new ArrayList<String>();
		for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
			Bookmark bookmark = BookmarkStore.bookmarks.get(i);
			if (bookmark.page != 0){
				EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
				File snsFile = new File(StoragePaths.snsSharePaths[bookmark.page] + entry.label);
				// Only SNS images without a local copy are listed. The next screen gets their
				// links and their target paths as two parallel lists.
				if (!FileUtils.exists(snsFile)){
					String imageLink = entry.description;
					imageUrlList.add(imageLink);
					String newFileName = entry.label;
					filePathList.add(StoragePaths.snsSharePaths[bookmark.page] + newFileName);
				}
			}
		}
		for (int i=0; i<BookmarkStore.bookmarks.size(); i++) {
			PhotoInfo pi = new PhotoInfo();
			Bookmark bookmark = BookmarkStore.bookmarks.get(i);
			PhotoItem p0 = null;
			EntryList.ListEntry l0 = null;
			if (bookmark.page == 0){
				p0 = PhotoCache.findItem(bookmark.bookId);
				pi.timestamp = p0.id;
				pi.path = p0.path;
				// Rotation is read from the file's EXIF data, and dimensions are loaded first if
				// they are still unknown.
				pi.rotation = AppUtils.getExifRotation(pi.path);
				if (p0.width==0 || p0.height==0){
					p0.loadDimensions();
					p0.title = PageRenderer.readExifDate(p0.path);
				}
				pi.width = p0.width;
				pi.height = p0.height;
			} else {
				l0 = BookmarkStore.sessions.elementAt(bookmark.page).entries.get(bookmark.bookId.intValue());
				pi.timestamp = l0.entryId;
				pi.path = StoragePaths.snsSharePaths[bookmark.page] + l0.label;
				// For SNS photos, rotation is read using the entry's description, the remote image
				// URL.
				pi.rotation = AppUtils.getExifRotation(l0.description);
				pi.width = l0.width;
				pi.height = l0.height;
			}
			product.photos.add(pi);
		}

		Intent intent = new Intent(PhotoFrameSelectImageActivity.this, PhotoFrameMakeProductActivity.class);
		intent.putExtra("PhotoFrame", this.product);
		intent.putExtra("Url_List", imageUrlList);
		intent.putExtra("File_Path", filePathList);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Handles the sort dialog, Next, Back, select-all, clear-all, the four SNS buttons, the source
	 * picker toggle and the preview toggle.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		switch(id){
		case R.id.txtSortType:
			AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("정렬방식선택");
			// The chosen index becomes sortOrder and re-sorts at once.
			builder.setItems(sortNames, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sortOrder = which;
					sortItems(sortOrder);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.btnNext:
			// Next goes on only when the bookmark count equals photoCount exactly.
			if (BookmarkStore.bookmarks.size() != photoCount){
				ConfirmDialog dialog = new ConfirmDialog(this,new StringBuilder().append(photoCount+"장을 선택해 주십시오.").toString());
				dialog.show();
			}
			else{    			
				goToMakeProduct();
			}            
			break;
		case R.id.btnBack:
			this.onBackPressed();
			break; 
		// totalCount is set from the current source before the select-all walk starts at index 0.
		case R.id.btnAllSelect:{
				if (sourceType != 0){
					totalCount = BookmarkStore.sessions.elementAt(sourceType).count;
				} else {
					if (galleryId < 0)
						totalCount = PhotoCache.items.size();
					else
						totalCount = PhotoCache.countItemsInAlbum(galleryId);
				}
				selectNext(0);
			}
			break;
		// Clears selected flags on device photos, every slot flag in row 0, every header check,
		// and the shared bookmark list, then redraws.
		case R.id.btnAllRemoveSelected:	                
			for (Bookmark g : BookmarkStore.bookmarks){				
				if (g.page==0){
					PhotoItem p = PhotoCache.findItem(g.bookId);
					p.selected = false;
				} else {
					EntryList.ListEntry l = BookmarkStore.sessions.elementAt(g.page).entries.elementAt(g.bookId.intValue());
				}
			}					
			//update selection editions
			for (int i = 0; i < photoCount; i++)
				selectionGrid.get(0).set(i,Boolean.FALSE);
			
			for (int i = 0; i < listItems.size(); i++) {
				if(listItems.get(i).checked)
					listItems.get(i).checked = false;
			}
			autoSelect = false;
			// The bookmark list is cleared only after the loop above has read it.
			BookmarkStore.bookmarks.clear();
			updateSelectedInfo();
        	refreshList();
        	break;
		case R.id.btnSNSKakao:
			snsPending = false;
			// A session with count 0 opens the login screen, and onActivityResult later shows the
			// entries. Otherwise the entries are shown at once.
			if (BookmarkStore.sessions.elementAt(1).count == 0) {
				intent=new Intent(PhotoFrameSelectImageActivity.this, NewKaKaoLoginActivity.class);
				startActivityForResult(intent, kakaoRequestCode);
				overridePendingTransition(0, 0);
			} else {
				sourceType = kakaoType;
				titleText.setText("카카오스토리");
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.GONE);
				photoIndexes.clear();
				// The loop advances i only through addAndSum's return value.
				for (int i=0; i<BookmarkStore.sessions.elementAt(sourceType).entries.size(); )
				{
					i = ListUtil.addAndSum(i, photoIndexes, i,1);
				}
				sortItems(0);
			} 
			break;
		case R.id.btnSNSGoogle:
			snsPending = false;
			if (BookmarkStore.sessions.elementAt(2).count == 0) {
				intent=new Intent(PhotoFrameSelectImageActivity.this, GoogleSignInActivity.class);
				startActivityForResult(intent, googleRequestCode);
				overridePendingTransition(0, 0);
			} else {
				sourceType = googleType;
				titleText.setText("구글드라이브");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);
				photoIndexes.clear();
				for (int i=0; i<BookmarkStore.sessions.elementAt(sourceType).entries.size(); ){
					i = ListUtil.addAndSum(i, photoIndexes, i,1);
				}
				sortItems(0);
			}
			break;
		case R.id.btnSNSFacebook:
			snsPending = false;
			if (BookmarkStore.sessions.elementAt(3).count == 0) {
				intent=new Intent(PhotoFrameSelectImageActivity.this, FacebookLoginActivity.class);
				startActivityForResult(intent, facebookRequestCode);
				overridePendingTransition(0, 0);
			} else {
				sourceType = facebookType;
				titleText.setText("페이스북");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);
				photoIndexes.clear();
				for (int i=0; i<BookmarkStore.sessions.elementAt(sourceType).entries.size(); ){
					i = ListUtil.addAndSum(i, photoIndexes, i,1);
				}
				sortItems(0);
			}
			break;
		case R.id.btnSNSInstagram:
			snsPending = false;
			if (BookmarkStore.sessions.elementAt(4).count== 0) {
				intent=new Intent(PhotoFrameSelectImageActivity.this, InstagramLoginActivity.class);
				startActivityForResult(intent, instagramRequestCode);
				overridePendingTransition(0, 0);
			} else {
				sourceType = instagramType;
				titleText.setText("인스타그램");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);
				photoIndexes.clear();
				for (int i=0; i<BookmarkStore.sessions.elementAt(sourceType).entries.size(); ){
					i = ListUtil.addAndSum(i, photoIndexes, i,1);
				}
				sortItems(0);
			}
			break;
		case R.id.btnSNSPhone:
		case R.id.txtDetailTitle:
			// When the picker is open, this closes it and re-enters the current source:
			// loadGalleries for device photos, or a repeated click on the matching SNS button.
			if (snsPending){
				snsPending = false;
				if (sourceType == 0)
					loadGalleries();
				else {
					// An unknown sourceType returns without re-entering any source.
					int sns = 0;
					if (sourceType == kakaoType)
						sns = R.id.btnSNSKakao;
					else if (sourceType == googleType)
						sns = R.id.btnSNSGoogle;
					else if (sourceType == facebookType)
						sns = R.id.btnSNSFacebook;
					else if (sourceType == instagramType)
						sns = R.id.btnSNSInstagram;
					else
						return;
					// The same onClick runs again with the SNS button's view, which takes that
					// button's case above.
					onClick(findViewById(sns));
				}
			} else {
				// Opens the source picker: the album list and SNS buttons appear, and the grid and
				// preview are hidden.
				layoutSubPhone.setVisibility(View.VISIBLE);
				titleText.setText("모든 사진");
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
				btnUpDownPreview.setVisibility(View.GONE);
				layoutPreview.setVisibility(View.GONE);
				layoutImage.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.VISIBLE);
				snsPending = true;
			}
			break;
		// Switches between the frame preview and the bottom strip, which is refreshed when it is
		// shown.
		case R.id.btnUpDownPreview:
			if (previewExpanded){
				layoutPreview.setVisibility(View.GONE);
				layoutBottom.setVisibility(View.VISIBLE);
				btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
				previewExpanded = false;
				updateSelectedInfo();
			} else {
				layoutPreview.setVisibility(View.VISIBLE);
				layoutBottom.setVisibility(View.GONE);
		    	btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
		    	previewExpanded = true;
			}
			break;
		}
	}
}
