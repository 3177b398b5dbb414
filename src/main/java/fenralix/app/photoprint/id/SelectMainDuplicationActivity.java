/*
 * Lets the user pick a set number of photos from the phone gallery or from four SNS photo sources,
 * with repeats allowed, and returns the choice to the caller. onCreate waits for the inherited
 * gallery load, and buildAlbumList then fills the album panel. Picking an album fills
 * photoIndices, buildListItems turns them into date headers and photos in listItems, and
 * refreshList shows them in the grid. Each selection is a Bookmark in the shared
 * BookmarkStore.bookmarks, mirrored by selectedCount on the photo or entry, so adds and removes
 * update both. AutoSelectTask and autoSelectFrom select in bulk, and FileCopyTask downloads
 * missing SNS originals before finishing.
 */
package fenralix.app.photoprint.id;

import files.FileUtils;

import app.text.TextFormatter;

import items.ListItem;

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

import app.printsquare.GraphApiClient;

import bundle.BundleUtils;
import app.text.CountTextFormatter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import app.print.PhotoInfo;

import util.ContentValuesHelper;

import app.network.MiscUtils;

import adapter.FaceCheckConfig;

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

import decoration.DividerDecoration;

import drag.ItemDragListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList.ListEntry;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerDuplicationActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoCache.PhotoAlbum;
import fenralix.app.photoprint.PhotoCache.PhotoItem;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.utils.HorizontalListView;

import app.render.StoragePaths;
import app.render.AppUtils;
import app.render.PageRenderer;

import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoCheckDialog;
import app.upload.PhotoWarningDialog;

import http.RequestParam;

/**
 * Uses the inherited imageLoader, displayOptions, loadingHandler, faceOptions, onlyImageFormats,
 * loadNewPhotos and the static load counters of PhotoGalleryActivity, and handles its own button
 * clicks in onClick.
 */
public class SelectMainDuplicationActivity extends PhotoGalleryActivity implements View.OnClickListener {

	public static final int NONE = 0;

	/**
	 * AutoSelectTask reads this header's childIndices, which are list positions of the group's
	 * photos, and walks them from the front as remainingCount falls.
	 */
	public ListItem<Integer> pendingGroup;   // 자동선택시 기준그룹

	// base photo grid view 
	public LinearLayout listContainer;
	/**
	 * Shown while the gallery loads and while FileCopyTask or AutoSelectTask runs; gridHandler and
	 * the tasks' onPostExecute hide it again.
	 */
	public LinearLayout loadingLayout;
	/**
	 * snsBottomLayout holds the source buttons and subPhoneLayout the album list; both are shown
	 * only while the source panel is open, and imageLayout with the grid is hidden then.
	 */
	public LinearLayout snsBottomLayout;
	public LinearLayout bottomLayout;
	public TextView titleView;
	public RelativeLayout subPhoneLayout;
	/**
	 * Three-column grid set up once in refreshList; headers and photos both take cells in it.
	 */
	public RecyclerView recyclerView;
	public RelativeLayout imageLayout;
	/**
	 * Created by the first refreshList call over listItems; later calls only notify it, so
	 * buildListItems edits listItems in place.
	 */
	public BaseHeaderAdapter<ListItem<Integer>> adapter;

	/**
	 * autoSelectFrom stops once its index reaches this value; onClick sets it to the item count of
	 * the current source or album.
	 */
	public int targetCount; // 자동선택으로 선택되어야 할 사진매수
	/**
	 * -1 means all photos; otherwise it is the id of the album picked in buildAlbumList, used to
	 * filter photoIndices and to count targetCount.
	 */
	public int albumId;
	public PhotoAlbum selectedAlbum;

	/**
	 * Source numbers, with 0 as the phone gallery. The same number indexes BookmarkStore.sessions
	 * and StoragePaths.snsSharePaths and is stored as Bookmark.page, so a bookmark's page tells
	 * which list its bookId refers to.
	 */
	public int kakaoSourceId = 1;
	public int googleSourceId = 2;
	public int facebookSourceId = 3;
	public int instagramSourceId = 4;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them.
	 */
	public int zoomRequestCode = 10;
	public int kakaoLoginRequest = 21;
	public int googleLoginRequest = 22;
	public int facebookLoginRequest = 23;
	public int instagramLoginRequest = 24;
	/**
	 * Source now shown in the grid. Every value in listItems is read against this source, so it
	 * changes together with photoIndices and a rebuild of listItems.
	 */
	public int currentSource = 0;

	/**
	 * Flat list behind the adapter: type 1 items are date headers, type 2 items are photos whose
	 * value indexes PhotoCache.items or the current session's entries. Header childIndices and
	 * photo groupIndex are positions in this list.
	 */
	public List<ListItem<Integer>> listItems = new ArrayList<ListItem<Integer>>();
	
	/**
	 * Index into sortName: 0 sorts newest first and 1 oldest first by dateTaken; only the phone
	 * source is sorted.
	 */
	public int sortOrder = 0;
	public String[] sortName = new String[]{"생성일 최신순", "생성일 오래된순"};

	/**
	 * Indices of the items of the current source or album, in display order; buildListItems sorts
	 * it in place and builds listItems from it.
	 */
	public ArrayList<Integer> photoIndices = new ArrayList<Integer>();
	
	// image count
	public int imageCount = 1;
	/**
	 * Minimum short side and long side in pixels. Every check orders the photo's sides first, so a
	 * 400x800 photo passes against 370 and 760 in either orientation.
	 */
	public int minWidth = 370;
	public int minHeight = 760;
	/**
	 * Lets buildAlbumList auto-click the all-photos row on its first run.
	 */
	public boolean firstRun = true;
	
	/**
	 * True while the source and album panel is open in place of the grid; onClick toggles it.
	 */
	public boolean snsExpanded = false;

	// flags
	public boolean fromQuestion = false;
	/**
	 * Set when a drag ends on a header, so the next long click on a photo is ignored once;
	 * onItemLongClick clears it.
	 */
	public boolean suppressNextClick = false;

	/**
	 * Counts down as AutoSelectTask handles each child of pendingGroup; it reaches zero when the
	 * whole group has been visited.
	 */
	public int remainingCount = 0; // 자동선택으로 아직 선택되지 않은 사진매수
	/**
	 * When true, autoSelectFrom and AutoSelectTask add every photo that passes the checks without
	 * showing a dialog. The warning or check dialog sets it, and it is cleared when a run ends.
	 */
	public boolean autoFilling = false; // 자동채움상태
	public int autoSelectIndex = 0; // 자동선택시 비교해야 할 영상위치
	
	/**
	 * buildListItems zeroes the phone photos' selectedCount on its first phone build only; the
	 * four flags below do the same once for each SNS source.
	 */
	public boolean needsCountReset = true;
	public boolean resetKakao = true;
	public boolean resetGoogle = true;
	public boolean resetFacebook = true;
	public boolean resetInstagram = true;
	
	/**
	 * onResume skips the reload on the first resume, because onCreate already starts the load
	 * through loadHandler.
	 */
	public boolean firstResume = true;
	
	// 해상도가 낮은 사진도 확인 후 선택할 수 있도록 한다.
	public boolean allowLow = false;
	
	// instagram image loader
	public int instagramLimit = 96;
	/**
	 * instagramLoading stops a second InstagramMediaLoadTask from starting. The lists below grow
	 * in step, one element per image, so index i in each list describes the same image, and
	 * instagramLimit caps how many images are gathered.
	 */
	public Boolean instagramLoading = false;
	public String instagramSession = "";
	public ArrayList<String> instagramIds = new ArrayList<String>();
	public ArrayList<String> instagramUrls = new ArrayList<String>();
	public ArrayList<String> instagramThumbs = new ArrayList<String>();
	public ArrayList<String> instagramDates = new ArrayList<String>();
	public ArrayList<Integer> instagramHeights = new ArrayList<Integer>();
	public ArrayList<Integer> instagramWidths = new ArrayList<Integer>();

	/**
	 * Cells for rejected photos get hiddenItemParams, a zero size, as well as GONE, so the grid
	 * leaves no gap. Visible cells get these params back when a holder is reused.
	 */
	public final RecyclerView.LayoutParams visibleItemParams = new RecyclerView.LayoutParams(
			RecyclerView.LayoutParams.MATCH_PARENT,
			RecyclerView.LayoutParams.WRAP_CONTENT );
	public final RecyclerView.LayoutParams hiddenItemParams = new RecyclerView.LayoutParams(0, 0);
	
	/**
	 * Second stage of the startup load. It reposts every 50 ms until imageLayout has a width, then
	 * loads new photos and builds the album panel, which auto-clicks an album and fills the grid,
	 * and finally hides the loading view.
	 */
	public final Handler gridHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg)
		{
			if(imageLayout.getWidth() <= 0) {
				// wait until width gets ready...
				gridHandler.sendEmptyMessageDelayed(0, 50L);
			} else {
				loadNewPhotos();
				buildAlbumList();
				
				loadingHandler.removeMessages(0);
				
				loadingLayout.setVisibility(View.GONE); 
				showGalleryHelp();
			}
			return true;
		}
	});
	
	/**
	 * First stage of the startup load. It reposts itself every 50 ms while the gallery's loaded
	 * and last counts differ, then hands off to gridHandler; onCreate posts the first message.
	 */
	public final Handler loadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg)
		{
			if(PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
				// loading in progress..
				loadHandler.sendEmptyMessageDelayed(0, 50L);
			} else {
				gridHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});
	
	/**
	 * Handles a tap on the date header at groupPosition. A checked header deselects all its photos
	 * and removes every copy of each. An unchecked header starts AutoSelectTask over its photos,
	 * unless the selection is already full, in which case only a message is shown.
	 */
	public static void toggleGroupSelection(SelectMainDuplicationActivity activity_, int groupPosition){
		
		ListItem<Integer> L = activity_.adapter.getData().get(groupPosition);
		
		if(L.childIndices.size()==0)
			return; // empty group can't be treated
		
		if(L.checked) {
			// deselect all children...
			L.checked = false;
			ListEntry child = null;
			PhotoItem childPhoto = null;
	       
			// Assumes the header's photos follow it directly in the adapter data: for a header at
			// position 10 with three photos, the children are read at 11, 12 and 13.
			for(int i=1; i<= L.childIndices.size(); i++) {
				int position = activity_.adapter.getData().get(groupPosition + i).value; 
				int src = activity_.currentSource;
				int dupCnt;
				Long mId;
				// Source 0 reads the phone cache and the other sources read that source's session;
				// dupCnt is how many copies of this photo are in the selection.
				if (src == 0){
					childPhoto = PhotoCache.items.elementAt(position);
					mId = childPhoto.id;
					dupCnt = childPhoto.selectedCount;
				}
				else{
					child = BookmarkStore.sessions.elementAt(src).entries.elementAt(position);
					mId = child.entryId;
					dupCnt = child.selectedCount;
				}
	                  
				// 선택되였던자료면 선택삭제한다.
				ArrayList<Bookmark> bookmarkContainer = BookmarkStore.bookmarks;
				int photoLocation = -1, duplicatedLocation;
				// Finds the first bookmark with this id and source; if there is none, the photo is
				// not selected and nothing is removed.
				for(int j=0; j<bookmarkContainer.size(); j++) {
					if(bookmarkContainer.get(j).bookId.equals(mId) && bookmarkContainer.get(j).page == src) {
						photoLocation = j;
						break;
					}
				}
	                      
				if(photoLocation >= 0){
					Bookmark bookmarksIndex = BookmarkStore.bookmarks.get(photoLocation);
	                    	  
					// Removes up to dupCnt copies, searching again each time because each removal
					// shifts the list, and stops early if fewer copies are found.
					for(int k=0; k < dupCnt; k++)
					{
						ArrayList<Bookmark> container = BookmarkStore.bookmarks;
						duplicatedLocation = -1;
						for(int j=0; j<container.size(); j++)
						{
							if(container.get(j).bookId.equals(mId) && container.get(j).page == src) {
								duplicatedLocation = j;
								break;
							}
						}
						if(duplicatedLocation < 0)
							break;
						bookmarksIndex = BookmarkStore.bookmarks.get(duplicatedLocation);
						BookmarkStore.remove(BookmarkStore.bookmarks, bookmarksIndex);
					}
	                          
					// Resets the count on the phone photo or the SNS entry so the grid badge and
					// the selection list agree.
					if(bookmarksIndex.page == 0){
						childPhoto.selected = false;
						childPhoto.selectedCount = 0;
					}
					else
						child.selectedCount = 0;
	                              
					BookmarkStore.remove(BookmarkStore.bookmarks, bookmarksIndex);
				}
			}
	          
			// Redraws once after all children are done; the header itself was unchecked above.
			activity_.refreshList();
		}
		else if(BookmarkStore.bookmarks.size() == activity_.imageCount)
		{
			// A full selection blocks auto-selection and only shows a message asking for exactly
			// imageCount photos.
			activity_.showMessage(activity_.imageCount + "장의 사진을 선택해 주십시오.");
		}
		else if(BookmarkStore.bookmarks.size() < activity_.imageCount && L.childIndices.size() != 0)
		{
			// remainingCount starts at the child count; AutoSelectTask counts it down while
			// working through the group from its first child.
			activity_.pendingGroup = L;
			activity_.remainingCount = L.childIndices.size();
			activity_.new AutoSelectTask().execute();
		}
	}
	
	/**
	 * Binds listItems to the grid. The first call builds the adapter, layout manager, click,
	 * long-click and drag handlers; later calls only notify the adapter. Each call then refreshes
	 * the selection strip and adds a scroll listener that loads more Instagram photos at the
	 * bottom.
	 */
	public final void refreshList() {
		if(adapter == null) {
			adapter = new BaseHeaderAdapter<ListItem<Integer>>(listItems) {
				@Override
				public void convert(BaseViewHolder holder, ListItem<Integer> item) {
					int itemViewType = holder.getItemViewType();
					// Header cell: the select-all circle is hidden in single-photo mode, where
					// group selection is off, and otherwise shows whether the whole date group is
					// selected.
					if(itemViewType == 1) {
						if(imageCount == 1)
							holder.getView(R.id.imgAll).setVisibility(View.GONE);
						else
							holder.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
						
						holder.setText(R.id.txt_header, item.title);
					}
					else if(itemViewType == 2) {
						// Photo cell: item.value indexes the current source's list. Phone photos
						// load from a file URI, and SNS entries show the image at their tag.
						int pos1 = item.value;
						int src = currentSource;
						Boolean accepted;
						Long mId;
						String imgPath;
						PhotoItem photo;
						ListEntry guide;
						
						if(src == 0)
						{
							photo = PhotoCache.items.elementAt(pos1);
							imgPath = "file://" + photo.path;
							mId = photo.id;
							accepted = photo.checked;
							guide = null;
						}
						else
						{
							guide = BookmarkStore.sessions.elementAt(src).entries.elementAt(pos1);
							imgPath = guide.tag;           
							mId = guide.entryId;
							accepted = null;
							photo = null;
						}
						
						ArrayList<Bookmark> bookmarkContainer = BookmarkStore.bookmarks;
						int photoLocation = -1;
						// A photo counts as selected when any bookmark has its id and this source;
						// the first match is enough.
						for(int i=0; i<bookmarkContainer.size(); i++) {
							if(bookmarkContainer.get(i).bookId.equals(mId) && bookmarkContainer.get(i).page == src) {
								photoLocation = i;
								break;
							}
						}
						
						if(photoLocation >= 0) {
							holder.setVisible(R.id.iv_close, true);
							holder.setVisible(R.id.iv_fill, true);
							holder.setVisible(R.id.tv_count, true);
							
							// The badge shows '+N' only for a photo picked two or more times; a
							// single copy shows just the selected marks.
							if(currentSource == 0) {
								if(photo.selectedCount <= 1) 
									holder.setVisible(R.id.tv_count, false);
								else   
									holder.setText(R.id.tv_count, "+" + photo.selectedCount);
							} else if(guide.selectedCount <= 1) {
								holder.setVisible(R.id.tv_count, false);
							} else {
								holder.setText(R.id.tv_count, "+" + guide.selectedCount);
							}
						} else {
							holder.setVisible(R.id.iv_close, false);
							holder.setVisible(R.id.tv_count, false);
							holder.setVisible(R.id.iv_fill, false);
						}
						
						// Registers iv_close so a tap on it reaches onItemChildClick instead of
						// onItemClick.
						holder.addOnClickListener(R.id.iv_close);
						
						// rejected photos are collapsed
						if(accepted != null && !accepted)
						{
							// Only a cell that is still visible needs collapsing; the return skips
							// the image load for a rejected photo.
							if(holder.itemView.getVisibility() == View.VISIBLE)
							{
								holder.itemView.setVisibility(View.GONE);
								holder.itemView.setLayoutParams(hiddenItemParams);
							}
							return;
						}
						// Restores size and visibility, because the adapter reuses holders that
						// may have been collapsed for a rejected photo.
						holder.itemView.setVisibility(View.VISIBLE);
						holder.itemView.setLayoutParams(visibleItemParams);
						imageLoader.displayImage(imgPath, (ImageView)holder.getView(R.id.iv_animal), displayOptions, null);
					}
				}
				
				@Override
				public void setup() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_duplication_data);
				}
			};

			// Vertical grid of three columns.
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
			
			OnItemClickListener itemClickListener = new OnItemClickListener() {
				@Override
				public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
					// Removes one copy of the photo whose close mark was tapped: its count drops
					// by one, a phone photo is unselected at zero, and the matching bookmark added
					// most recently is dropped.
					super.onItemChildClick(adapter, view, position);

					if (view.getId() == R.id.iv_close) {
						int pos = SelectMainDuplicationActivity.this.adapter.getData().get(position).value;
						int src = currentSource;
						ListEntry guide = null;
						PhotoItem photo;
						Long mId;
						if(src == 0){
							photo = PhotoCache.items.elementAt(pos);
							mId = photo.id;
						}
						else{
							guide = BookmarkStore.sessions.elementAt(src).entries.elementAt(pos);
							mId = guide.entryId;
							photo = null;
						}
						
						boolean found = false;
						if(src == 0)
						{
							if(--photo.selectedCount == 0){
								photo.selected = false;
							}
						}
						else
							guide.selectedCount--;

						// 가장 마지막에 추가된 같은 사진 하나만 삭제한다.
						ArrayList<Bookmark> bookmarkContainer = BookmarkStore.bookmarks;
						ArrayList<Bookmark> tempList = new ArrayList<Bookmark>();
						// Scans from the end, so the first match is the latest copy, and every
						// other bookmark goes into tempList in reverse. Example: removing A from
						// [A, B, A'] skips A' and collects B then A, giving tempList [B, A].
						for(int i=bookmarkContainer.size() - 1; i>=0 ; i--) {
							if(!found && bookmarkContainer.get(i).bookId.equals(mId) && bookmarkContainer.get(i).page == src)
								found = true;
							else
								tempList.add(bookmarkContainer.get(i)); 
						}
						// 옮겨넣으면서 순서가 뒤집어진다.
						bookmarkContainer.clear();
						// Copying tempList back from its end restores the first order: [B, A]
						// becomes [A, B].
						for(int i= tempList.size() - 1; i >= 0; i--) {
							bookmarkContainer.add(tempList.get(i));
						}

						// The photo's group may no longer be fully selected, so its checked flag
						// is recomputed.
						updateGroupChecked(listItems.get(position).groupIndex);
						refreshList();
					}
				}
				
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
					super.onItemClick(adapter, view, position);
					
					// Header taps toggle group selection, except in single-photo mode; photo taps
					// add one more copy of the photo once the format and size checks pass.
					int itemViewType = SelectMainDuplicationActivity.this.adapter.getItemViewType(position);
					if(itemViewType == 1) {
						if(imageCount != 1)
							toggleGroupSelection(SelectMainDuplicationActivity.this, position);
						return;
					}
					if(itemViewType != 2)
						return;
					
					// Builds the new bookmark from the tapped item's id and the current source;
					// positionX is set only when the bookmark is added.
					int pos = SelectMainDuplicationActivity.this.adapter.getData().get(position).value;
					final Bookmark bookmark = new Bookmark();
					int src = currentSource;
					bookmark.page = src;
					final PhotoItem photo;
					final ListEntry guide;
					if(src == 0) {
						photo = PhotoCache.items.elementAt(pos);
						bookmark.bookId = photo.id;
						guide = null;
					} else {
						guide = BookmarkStore.sessions.elementAt(src).entries.elementAt(pos);
						bookmark.bookId = guide.entryId;
						photo = null;
					}
					
					// No more photos can be added once the selection holds imageCount.
					if(BookmarkStore.bookmarks.size() == imageCount) {
						showMessage(imageCount + "장의 사진을 선택해 주십시오.");
						return;
					}
					
					int width = 0;
					int height = 0;
					if(photo != null) {
						// A size of zero means the dimensions were never read; they are loaded
						// before they are copied.
						if(photo.width == 0 || photo.height == 0) {
							photo.loadDimensions();
							photo.title = PageRenderer.readExifDate(photo.path);
						}
						width = photo.width;
						height = photo.height;
						// Dimensions are swapped when EXIF gives a quarter turn and the stored
						// size is landscape: a 4000x3000 photo at angle 90 becomes width 3000 and
						// height 4000.
						int angle = AppUtils.getExifRotation(photo.path);
						if(90 == angle || 270 == angle) {
							if(photo.width > photo.height) {
								height = photo.width;
								width = photo.height;
							}
						}
					}
					
					String ext;
					long fSize;
					final String selPath;
					String checkPath;
					if(bookmark.page == 0) {
						ext = photo.extension;
						checkPath = photo.path;
						fSize = photo.size;
						selPath = checkPath;
					} else {
						// SNS entries use the size and extension stored in the entry. fSize is set
						// to exactly the limit, so the size check, which rejects only larger
						// files, does not fail for them. selPath is where the original is, or will
						// be, downloaded.
						width = guide.width;
						height = guide.height;
						ext = guide.imageUrl;
						selPath = StoragePaths.snsSharePaths[bookmark.page] + guide.label;
						checkPath = guide.description;
						fSize = 31457280L;
					}
					
					// A negative width or height marks the type as unknown, so the format check
					// rejects the photo.
					String checkExt = width < 0 || height < 0 ? "UNKNOWN" : ext;
					int shortSide;
					int longSide;
					// shortSide is tested against minWidth and longSide against minHeight, so
					// orientation does not matter: 800x400 gives short side 400 and long side 800.
					if(width > height) {
						shortSide = height;
						longSide = width;
					} else {
						shortSide = width;
						longSide = height;
					}
					
					// With allowLow, each failed check opens a PhotoCheckDialog that can still
					// confirm the pick, and the pick is made in its dismiss listener. A photo that
					// passes every check falls through and is added directly below.
					if(allowLow) {
						PhotoCheckDialog checkDialog = new PhotoCheckDialog(SelectMainDuplicationActivity.this);
						checkDialog.okVisible = true;
						checkDialog.okVisible = bookmark.page != 0;
						checkDialog.recommendWidth = minWidth;
						checkDialog.recommendHeight = minHeight;
						checkDialog.photoWidth = shortSide;
						checkDialog.photoHeight = longSide;
						checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								// Repeats the add done below, but only after the user confirms.
								if(((PhotoCheckDialog) dialogInterface).confirmed) {
									if(bookmark.page == 0) {
										photo.selected = true;
										photo.selectedCount++;
									} else {
										guide.selectedCount++;
									}
									bookmark.positionX = BookmarkStore.bookmarks.size();
									BookmarkStore.bookmarks.add(bookmark);
									if(imageCount == 1) {
										PhotoInfo info = new PhotoInfo();
										if(selPath != null)
											info.path = selPath;
										info.timestamp = bookmark.bookId;
										info.updateRotationAndSize();
										finishWithSelection(info);
									}
									updateGroupChecked(listItems.get(position).groupIndex);
									refreshList();
								}
							}
						});
						
						// Checks run in a fixed order: format, the 13000-pixel limit, file size,
						// then resolution. Only the first failure is reported, because each one
						// shows the dialog and returns.
						if(!checkExt.toLowerCase().equals("jpg") && !checkExt.toLowerCase().equals("jpeg")
								&& !checkExt.toLowerCase().equals("png") && !checkExt.toLowerCase().equals("heic")
								&& !checkExt.toLowerCase().equals("heif")) {
							checkDialog.photoPaths.add(checkPath);
							checkDialog.photoTypes.add("PNG");
							checkDialog.hideCheckBox = true;
							checkDialog.show();
							return;
						}
						if(shortSide > 13000 || longSide > 13000) {
							checkDialog.photoPaths.add(checkPath);
							checkDialog.photoTypes.add("HIGH");
							checkDialog.hideCheckBox = true;
							checkDialog.show();
							return;
						}
						if(fSize > 31457280L) {
							checkDialog.photoPaths.add(checkPath);
							checkDialog.photoTypes.add("SIZE");
							checkDialog.hideCheckBox = true;
							checkDialog.show();
							return;
						}
						if(shortSide < minWidth || longSide < minHeight) {
							checkDialog.photoPaths.add(checkPath);
							checkDialog.photoTypes.add("LOW");
							checkDialog.hideCheckBox = true;
							checkDialog.show();
							return;
						}
					} else {
						// Without allowLow, a failed check shows a PhotoWarningDialog and the
						// photo is not added; callers flagged fromQuestion skip every check.
						PhotoWarningDialog warning = new PhotoWarningDialog(SelectMainDuplicationActivity.this);
						warning.local = bookmark.page != 0;
						warning.photoWidth = shortSide;
						warning.photoHeight = longSide;
						if(!fromQuestion) {
							if(!checkExt.toLowerCase().equals("jpg") && !checkExt.toLowerCase().equals("jpeg")
									&& !checkExt.toLowerCase().equals("png") && !checkExt.toLowerCase().equals("heic")
									&& !checkExt.toLowerCase().equals("heif")) {
								warning.photoPaths.add(checkPath);
								warning.photoTypes.add("PNG");
								warning.hideCheckBox = true;
								warning.show();
								return;
							}
							if(shortSide > 13000 || longSide > 13000) {
								warning.photoPaths.add(checkPath);
								warning.photoTypes.add("HIGH");
								warning.hideCheckBox = true;
								warning.show();
								return;
							}
							if(fSize > 31457280L) {
								warning.photoPaths.add(checkPath);
								warning.photoTypes.add("SIZE");
								warning.hideCheckBox = true;
								warning.show();
								return;
							}
							if(shortSide < minWidth || longSide < minHeight) {
								warning.photoPaths.add(checkPath);
								warning.photoTypes.add("LOW");
								warning.hideCheckBox = true;
								warning.show();
								return;
							}
						}
					}
					
					// Adds one copy: selectedCount and the bookmark list grow together, and
					// positionX records the bookmark's index at the moment it is added.
					if(bookmark.page == 0) {
						photo.selected = true;
						photo.selectedCount++;
					} else {
						guide.selectedCount++;
					}
					bookmark.positionX = BookmarkStore.bookmarks.size();
					BookmarkStore.bookmarks.add(bookmark);
					// In single-photo mode the first pick ends the activity through
					// finishWithSelection.
					if(imageCount == 1) {
						PhotoInfo info = new PhotoInfo();
						if(selPath != null)
							info.path = selPath;
						info.timestamp = bookmark.bookId;
						info.updateRotationAndSize();
						finishWithSelection(info);
					}
					updateGroupChecked(listItems.get(position).groupIndex);
					refreshList();
				}

				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);

					// A long press on a photo opens the zoom viewer with the current source,
					// limits and photoIndices; onActivityResult handles its result under
					// zoomRequestCode.
					if (SelectMainDuplicationActivity.this.adapter.getItemViewType(position) == 2) {
						if(suppressNextClick){
							suppressNextClick = false;
							return;
						}
						int iPosition1 = SelectMainDuplicationActivity.this.adapter.getData().get(position).value;
						
						if (currentSource == 0)
						{
							PhotoItem photo = PhotoCache.items.elementAt(iPosition1);
							long mId = photo.id;
							
							// Phone photos whose size was never read are measured before the
							// viewer opens.
							if(photo.width == 0 || photo.height == 0)
							{
								photo.loadDimensions();
								photo.title = PageRenderer.readExifDate(photo.path);
							}
						}
						
						Intent intent = new Intent(SelectMainDuplicationActivity.this, ImageZoomViewerDuplicationActivity.class);
						intent.putExtra("FromSNS", currentSource);
						intent.putExtra("IMG_COUNT", imageCount);
						intent.putExtra("ImageList", photoIndices);
						intent.putExtra("Sel", iPosition1);
						intent.putExtra("MIN_WIDTH", minWidth);
						intent.putExtra("MIN_HEIGHT", minHeight);
						intent.putExtra("ALLOW_EXCEPTION", allowLow);
						
						startActivityForResult(intent, zoomRequestCode);
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
				}
			};
			recyclerView.addOnItemTouchListener(itemClickListener);
			
			ItemDragListener dragListener = new ItemDragListener() {
				@Override
				public void onDragStarted(View view, int position, int target) {
				}

				@Override
				public void onDragEnded(View view, int position, int target) {
					// Ending a drag runs the header toggle on the target position, except in
					// single-photo mode.
					if (imageCount != 1)
					{
						suppressNextClick = true;
						toggleGroupSelection(SelectMainDuplicationActivity.this, target);
					}
				}
			};
			
			// Divider decoration that also carries the drag listener.
			DividerDecoration.DividerBuilder the_item_deco = new DividerDecoration.DividerBuilder(1);
			the_item_deco.drawableRes = R.drawable.divider;
			the_item_deco.drawLast = false;
			the_item_deco.dragListener = dragListener;
			recyclerView.addItemDecoration(the_item_deco.build());
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged(); 
		}
		// Runs on every call so the count text and the strip follow each change.
		updateSelectionInfo();		
		
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {
				// scrolled to the bottom: load more instagram photos
				if(!view.canScrollVertically(1))
				{
					// More Instagram photos are fetched only when the grid holds more than 23 and
					// no load is running. The limit grows to the current count plus 100, so 96
					// shown gives a limit of 196.
					if(currentSource == instagramSourceId && photoIndices.size() > 23)
					{
						SharedPreferences mPref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
						instagramSession = mPref.getString("account_instagram_session", "");
						instagramLimit = photoIndices.size() + 100;
						if(!instagramLoading)
							new InstagramMediaLoadTask().execute();
					}
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OK results come back either from the zoom viewer or from a login screen. After a login,
		// the new source becomes current and its entries fill photoIndices in stored order. A
		// cancelled login only redraws the grid; any other cancelled result is ignored.
		if(resultCode == RESULT_OK) {
			if(requestCode == zoomRequestCode)
			{
				// In single-photo mode, a viewer result that leaves exactly one bookmark finishes
				// at once with that photo.
				if(imageCount == 1 && BookmarkStore.bookmarks.size() == 1) {
					Bookmark mark = BookmarkStore.bookmarks.get(0);
					
					// make a selfile information...
					PhotoInfo ph = new PhotoInfo();
					long id;
					if(mark.page == 0) {
						PhotoItem p = PhotoCache.findItem(mark.bookId);
						String path = p.path;
						if(path != null)
							ph.path = path;
						id = p.id;
					} else {
						// For SNS bookmarks, bookId serves as the entry's index in the session,
						// which matches the entryId the Instagram loader assigns.
						ListEntry gr = BookmarkStore.sessions.elementAt(mark.page).entries.elementAt(mark.bookId.intValue());
						String path = StoragePaths.snsSharePaths[mark.page] + gr.label;
						if(path != null)
							ph.path = path;
						id = gr.entryId;
					}
					ph.timestamp = id;
					ph.updateRotationAndSize();
				
					finishWithSelection(ph);
					return;
				}
				
				refreshList();
				// gridArray holds grid positions the viewer changed; the group of each one has its
				// checked flag recomputed.
				ArrayList<Integer> gridArray = (ArrayList<Integer>)data.getSerializableExtra("gridArray");
				for(int i = 0 ; i< gridArray.size(); i++)
				{
					updateGroupChecked(adapter.getData().get(gridArray.get(i)).groupIndex);
				}
				return;
			}
			
			if(requestCode == kakaoLoginRequest)
			{
				currentSource = kakaoSourceId;
				titleView.setText("카카오스토리");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				
				snsBottomLayout.setVisibility(View.GONE);
				photoIndices.clear();
				for(int i=0; i<BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
					photoIndices.add(i);
				}
			} 
			else if(requestCode == googleLoginRequest)
			{
				currentSource = googleSourceId;
				titleView.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				
				snsBottomLayout.setVisibility(View.GONE);
				photoIndices.clear();
				for(int i=0; i<BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
					photoIndices.add(i);
				}
			}
			else if(requestCode == facebookLoginRequest)
			{
				currentSource = facebookSourceId;
				titleView.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				
				snsBottomLayout.setVisibility(View.GONE);
				photoIndices.clear();
				for(int i=0; i<BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
					photoIndices.add(i);
				}
			}	
			else
			{
				if(requestCode != instagramLoginRequest)
					return;
				
				currentSource = instagramSourceId;
				titleView.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				
				snsBottomLayout.setVisibility(View.GONE);
				photoIndices.clear();
				for(int i=0; i<BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
					photoIndices.add(i);
				}
			}	
			
			// Rebuilds the grid for the new source with order 0; SNS lists are not sorted.
			buildListItems(0);
		}
		else if(requestCode != kakaoLoginRequest && requestCode != googleLoginRequest
				&& requestCode != facebookLoginRequest && requestCode != instagramLoginRequest)
		{
			return;
		}
		
		refreshList();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		// Cases that return have done all their work. The source buttons break instead, so the
		// list is rebuilt with order 0 at the end.
		switch(v.getId()) {
		
		case R.id.btnAllRemoveSelected:
			// Clear all: zeroes the count on each selected photo or entry, unchecks every header
			// and empties the shared list.
			for(Bookmark bm : BookmarkStore.bookmarks) {
				if(bm.page == 0) {
					PhotoItem p = PhotoCache.findItem(bm.bookId);
					p.selected = false;
					p.selectedCount = 0;
					continue;
				}
				ListEntry gr = BookmarkStore.sessions.elementAt(bm.page).entries.elementAt(bm.bookId.intValue());
				gr.selectedCount = 0;
			}
			for(int j=0; j<listItems.size(); j++) {
				if(listItems.get(j).checked)
					listItems.get(j).checked = false;
			}
			
			BookmarkStore.bookmarks.clear();
			
			refreshList();
			return;
						
		case R.id.btnAllSelect:
			// Select all: targetCount is the size of the current SNS source, of the whole gallery
			// when albumId is -1, or of the chosen album. autoSelectFrom then starts at the first
			// photo with dialogs enabled.
			if(currentSource != 0) {
				targetCount = BookmarkStore.sessions.elementAt(currentSource).count;
			} else {
				if(albumId < 0)
					targetCount = PhotoCache.items.size();
				else
					targetCount = PhotoCache.countItemsInAlbum(albumId); 
			}
			autoFilling = false;
			autoSelectFrom(0);
			return;
					
		case R.id.btnBack:
			onBackPressed();
			return;
					
		case R.id.btnNext:
			// Unless fromQuestion is set, Next needs exactly imageCount photos, and an empty
			// selection gets its own message.
			if(!fromQuestion)
			{
				if(BookmarkStore.bookmarks.size() == 0)
				{
					Dialog al = new OkMessageDialog(this, "사진을 선택해 주십시오.");
					al.show();
					return;
				}
				
				if(BookmarkStore.bookmarks.size() != imageCount)
				{
					Dialog al = new OkMessageDialog(this, imageCount + "장을 선택해 주십시오.");
					al.show();
					return;
				}
			}
			
			ArrayList<String> the_source_list = new ArrayList<String>();
			ArrayList<String> the_target_list = new ArrayList<String>();
			
			// SNS originals not yet on disk are queued for download from the entry's description
			// URL into the source's share folder, under the entry's label.
			for(int k=0; k < BookmarkStore.bookmarks.size(); k++)
			{
				Bookmark bm = BookmarkStore.bookmarks.get(k);
				if(bm.page != 0)
				{
					ListEntry gr = BookmarkStore.sessions.elementAt(bm.page).entries.elementAt(bm.bookId.intValue());
					// 만일 원본이 없으면 내려받는다.
					if(!FileUtils.exists(new File(StoragePaths.snsSharePaths[bm.page] + gr.label)))
					{
						the_source_list.add(gr.description);
						the_target_list.add(StoragePaths.snsSharePaths[bm.page] + gr.label);
					}
				}
			}
			
			// With downloads pending, FileCopyTask finishes the activity; otherwise it finishes
			// here with RESULT_OK.
			if(the_source_list.size() > 0)
			{
				FileCopyTask copyTask = new FileCopyTask();
				copyTask.sourceUrls = the_source_list;
				copyTask.targetPaths = the_target_list;
				copyTask.execute();
				return;
			}
			
			setResult(RESULT_OK);	
			finish();
			return;
			
		case R.id.btnSNSFacebook:
			snsExpanded = false;
			// A source whose session count is zero opens its login screen, and onActivityResult
			// then switches to it. Session index 3 matches facebookSourceId, as 2, 4 and 1 do
			// below.
			if(BookmarkStore.sessions.elementAt(3).count == 0)
			{
				intent = new Intent(this, FacebookLoginActivity.class);
				startActivityForResult(intent, facebookLoginRequest);
				overridePendingTransition(0, 0);
				return;
			}
			
			currentSource = facebookSourceId;
			titleView.setText("페이스북");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			
			snsBottomLayout.setVisibility(View.GONE);
			photoIndices.clear();
			for(int i=0; i<BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
				photoIndices.add(i);
			}
			break;
			
		case R.id.btnSNSGoogle:
			snsExpanded = false;
			if(BookmarkStore.sessions.elementAt(2).count == 0)
			{
				intent = new Intent(this, GoogleSignInActivity.class);
				startActivityForResult(intent, googleLoginRequest);
				overridePendingTransition(0, 0);
				return;
			}
			
			currentSource = googleSourceId;
			titleView.setText("구글드라이브");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			
			snsBottomLayout.setVisibility(View.GONE);
			photoIndices.clear();
			for(int i=0; i<BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
				photoIndices.add(i);
			}
			break;
			
		case R.id.btnSNSInstagram:
			snsExpanded = false;
			if(BookmarkStore.sessions.elementAt(4).count == 0)
			{
				intent = new Intent(this, InstagramLoginActivity.class);
				startActivityForResult(intent, instagramLoginRequest);
				overridePendingTransition(0, 0);
				return;
			}
			
			currentSource = instagramSourceId;
			titleView.setText("인스타그램");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			
			snsBottomLayout.setVisibility(View.GONE);
			photoIndices.clear();
			for(int i=0; i<BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
				photoIndices.add(i);
			}
			break;
			
		case R.id.btnSNSKakao:
			snsExpanded = false;
			if(BookmarkStore.sessions.elementAt(1).count == 0)
			{
				intent = new Intent(this, NewKaKaoLoginActivity.class);
				startActivityForResult(intent, kakaoLoginRequest);
				overridePendingTransition(0, 0);
				return;
			}
			
			currentSource = kakaoSourceId;
			titleView.setText("카카오스토리");
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			snsBottomLayout.setVisibility(View.GONE);
			
			photoIndices.clear();
			for(int i=0; i<BookmarkStore.sessions.elementAt(currentSource).entries.size(); i++) {
				photoIndices.add(i);
			}
			break;
			
		case R.id.btnSNSPhone:
		case R.id.txtDetailTitle:
			// The phone button and the title toggle the panel. Closing it with the phone source
			// rebuilds the album panel; with an SNS source it re-runs that source's button through
			// onClick, which switches back to it.
			if(snsExpanded) {
				snsExpanded = false;
				if(currentSource == 0) {
					buildAlbumList();
					return;
				}
				int buttonId;
				if(currentSource == kakaoSourceId)
					buttonId = R.id.btnSNSKakao;
				else if(currentSource == googleSourceId)
					buttonId = R.id.btnSNSGoogle;
				else if(currentSource == facebookSourceId)
					buttonId = R.id.btnSNSFacebook;
				else if(currentSource == instagramSourceId)
					buttonId = R.id.btnSNSInstagram;
				else
					return;
				onClick(findViewById(buttonId));
				return;
			}
			((TextView)findViewById(R.id.txtDetailTitle)).setText("모든 사진");
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
			subPhoneLayout.setVisibility(View.VISIBLE);
			imageLayout.setVisibility(View.GONE);
			snsBottomLayout.setVisibility(View.VISIBLE);
			snsExpanded = true;
			return;
		
		case R.id.txtSortType:
			AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			alertDialogBuilder2.setTitle("정렬방식선택");
			alertDialogBuilder2.setItems(sortName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped index of sortName, 0 or 1.
					sortOrder = which;
					buildListItems(which);
				}
			});
			alertDialogBuilder2.create().show();
			return;
			
		default:
			return;
		}
		
		buildListItems(0);
	}
	
	/**
	 * Sets a header's checked flag: true only if every photo in its group has a bookmark for the
	 * current source. The loop stops at the first unselected photo, and i equals the child count
	 * only when none was missing, so a group with no photos comes out checked.
	 */
	public final void updateGroupChecked(int groupPosition) {
		ListItem<Integer> group = listItems.get(groupPosition);
		int i;
		for(i = 0; i < group.childIndices.size(); i++) {
			int pos = listItems.get(group.childIndices.get(i)).value;
			int src = currentSource;
			Long mId = src == 0 ? PhotoCache.items.elementAt(pos).id : BookmarkStore.sessions.elementAt(src).entries.elementAt(pos).entryId;
			ArrayList<Bookmark> bookmarkContainer = BookmarkStore.bookmarks;
			int photoLocation = -1;
			for(int j = 0; j < bookmarkContainer.size(); j++) {
				if(bookmarkContainer.get(j).bookId.equals(mId) && bookmarkContainer.get(j).page == src) {
					photoLocation = j;
					break;
				}
			}
			if(photoLocation < 0)
				break;
		}
		// the group is checked only when all of its children are selected
		group.checked = i == group.childIndices.size();
	}
	
	/**
	 * Maps an index into photoIndices to the list position of that photo's cell by linear search,
	 * and returns 0 when no type 2 item has that value.
	 */
	public final int findItemPosition(int index) {
		int position = 0;
		for(int j = 0; j < listItems.size(); j++) {
			if(listItems.get(j).type == 2 && photoIndices.get(index).equals(listItems.get(j).value)) {
				position = j;
				break;
			}
		}
		return position;
	}
	
	// 선택수가 제한에 도달할때까지 자동선택
	public final void autoSelectFrom(int index)
	{
		// Select-all driver that recurses on the next index. It stops when index reaches
		// targetCount or the selection holds imageCount. In bulk mode it adds every passing photo
		// without dialogs; otherwise it tries one photo and, on a failed check, shows a
		// PhotoWarningDialog whose dismissal goes on to the next index.
		autoSelectIndex = index;
		
		if(index >= targetCount || BookmarkStore.bookmarks.size() >= imageCount)
		{
			refreshList();
			updateSelectionInfo();
			return;
		}
		
		if(autoFilling) {
			int collectionCount;
			if(currentSource != 0) {
				collectionCount = BookmarkStore.sessions.elementAt(currentSource).count;
			} else {
				if(albumId < 0)
					collectionCount = PhotoCache.items.size();
				else
					collectionCount = PhotoCache.countItemsInAlbum(albumId); 
			}

			// The bulk pass starts again at index 0 of the source and stops when the selection is
			// full; photos already selected are skipped by the contains check.
			for(int i = 0; i < collectionCount && BookmarkStore.bookmarks.size() < imageCount; i++) {
				Bookmark bookmark = new Bookmark();
				int src = currentSource;
				PhotoItem photo;
				int width;
				int height;
				String ext;
				long fSize;
				ListEntry mInfo;
				
				if(src == 0) {
					photo = PhotoCache.items.elementAt(photoIndices.get(i));
					width = photo.width;
					height = photo.height;
					bookmark.page = 0;
					bookmark.bookId = photo.id;
					ext = photo.extension;
					fSize = photo.size;
					mInfo = null;
				} else {
					mInfo = BookmarkStore.sessions.elementAt(src).entries.get(i);
					width = mInfo.width;
					height = mInfo.height;
					bookmark.page = currentSource;
					bookmark.bookId = mInfo.entryId;
					ext = mInfo.imageUrl;
					photo = null;
					fSize = 31457280L;
				}
				
				// Bookmark 에 이미 없는 사진이고
				if(!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark))
				{
					// Puts the long side in width: 500x1000 becomes width 1000 and height 500, so
					// height is tested against minWidth and width against minHeight.
					if(width <= height)
					{
						int t = width;
						width = height;
						height = t;
					}
					
					// Only a photo passing every check is added; failures are skipped without a
					// message.
					if(height >= minWidth && width >= minHeight
							&& (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
							|| ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic")
							|| ext.toLowerCase().equals("heif"))
							&& height <= 13000 && width <= 13000 && fSize <= 31457280L)
					{
						BookmarkStore.bookmarks.add(bookmark);
						if(currentSource == 0) {
							photo.selected = true;
							photo.selectedCount++;
						} else {
							mInfo.selectedCount++;
						}
					}
				}
				// Each visited photo's group is rechecked, whether or not the photo was added.
				updateGroupChecked(listItems.get(findItemPosition(i)).groupIndex);
			}
						
			refreshList();
			refreshList();
			updateSelectionInfo();
			// Bulk mode ends after a single pass.
			autoFilling = false;
			return;
		}
		
		Bookmark bookmark = new Bookmark();
		int src = currentSource;
		int width;
		int height;
		long fSize;
		String path;
		String ext;
		PhotoItem photo;
		ListEntry mInfo;
		
		if(src == 0) {
			// One-at-a-time path: reads the photo at autoSelectIndex and measures a phone photo
			// whose size was never read.
			photo = PhotoCache.items.elementAt(photoIndices.get(autoSelectIndex));
			bookmark.bookId = photo.id;
			bookmark.page = 0;
			
			if(photo.width == 0 || photo.height == 0)
			{
				photo.loadDimensions();
				photo.title = PageRenderer.readExifDate(photo.path);
			}
			
			width = photo.width;
			height = photo.height;
			ext = photo.extension;
			path = photo.path;
			fSize = photo.size;
			mInfo = null;
		} else {
			mInfo = BookmarkStore.sessions.elementAt(src).entries.get(autoSelectIndex);
			bookmark.bookId = mInfo.entryId;
			bookmark.page = currentSource;
			width = mInfo.width;
			height = mInfo.height;
			ext = mInfo.imageUrl;
			path = StoragePaths.snsSharePaths[bookmark.page] + mInfo.label;
			fSize = 31457280L;
			photo = null;
		}

		// Collects at most one failure reason for the current photo; it is shown only if something
		// was recorded.
		PhotoWarningDialog warning = new PhotoWarningDialog(this);
		warning.local = bookmark.page != 0;
		
		// Bookmark 에 이미 없는 사진이고
		if(!BookmarkStore.contains(BookmarkStore.bookmarks, bookmark))
		{
			// Here the short side goes into width: 1000x500 becomes width 500 and height 1000.
			if(width > height)
			{
				int t = height;
				height = width;
				width = t;
			}
			
			// Failures are tested in the order format, resolution, 13000-pixel limit, then size.
			// Each one records a single reason for the warning dialog instead of adding the photo.
			if(!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg")
					&& !ext.toLowerCase().equals("png") && !ext.toLowerCase().equals("heic")
					&& !ext.toLowerCase().equals("heif"))
			{
				warning.photoPaths.add(path);
				warning.photoTypes.add("PNG");
			}
			else if(width >= minWidth && height >= minHeight)
			{
				if(width <= 13000 && height <= 13000)
				{
					if(fSize <= 31457280L)
					{
						if(bookmark.page == 0) {
							photo.selected = true;
							photo.selectedCount++;
						}
						else
							mInfo.selectedCount++;
						
						BookmarkStore.bookmarks.add(bookmark);
						updateGroupChecked(listItems.get(findItemPosition(autoSelectIndex)).groupIndex);
						
						// After a successful add, the run ends if the next index reaches
						// targetCount or the selection is full; otherwise it recurses on the next
						// photo.
						if(++autoSelectIndex >= targetCount || BookmarkStore.bookmarks.size() >= imageCount)
						{
							autoFilling = false;
							updateSelectionInfo();
							refreshList();
							return;
						}
						autoSelectFrom(autoSelectIndex);
					}
					else
					{
						warning.photoPaths.add(path);
						warning.photoTypes.add("SIZE");
					}
				}
				else
				{
					warning.photoPaths.add(path);
					warning.photoTypes.add("HIGH");
				}
			}
			else
			{
				warning.photoPaths.add(path);
				warning.photoTypes.add("LOW");
			}
		}
		else
		{
			// An already selected photo is not added again, and the run moves on to the next
			// index.
			if(++autoSelectIndex >= targetCount || BookmarkStore.bookmarks.size() >= imageCount)
			{
				autoFilling = false;
				updateSelectionInfo();
				refreshList();
				return;
			}
			updateGroupChecked(listItems.get(findItemPosition(autoSelectIndex - 1)).groupIndex);
			autoSelectFrom(autoSelectIndex);
		}
		
		// Shown only when the photo at autoSelectIndex failed. The listener goes on to the next
		// photo unless the dialog was cancelled, and autoContinue switches the rest of the run to
		// bulk mode.
		if(warning.photoPaths.size() > 0)
		{
			warning.show();
			warning.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					PhotoWarningDialog ppw = (PhotoWarningDialog) dialogInterface;
					if(ppw.cancelled)
						return;
					
					updateGroupChecked(listItems.get(findItemPosition(autoSelectIndex)).groupIndex);
					
					// autoSelectIndex is advanced here, in the listener, because the run paused on
					// the failed photo.
					int next = ++autoSelectIndex;
					
					if(ppw.autoContinue)
						autoFilling = true;
					else
						autoFilling = false;
					
					if(next < targetCount && BookmarkStore.bookmarks.size() < imageCount)
					{
						autoSelectFrom(autoSelectIndex);
						return;
					}
					autoFilling = false;
					refreshList();
					updateSelectionInfo();
				}
			});
		}
	}
	
	/**
	 * Updates the 'selected / imageCount' text and the strip of selected photos. The strip adapter
	 * is made once, with a remove handler for the thumbnails. A delayed message scrolls the strip
	 * to its end after 300 ms, using an item width of 80 dp.
	 */
	public final void updateSelectionInfo() {
		final HorizontalListView photoListView = findViewById(R.id.selPhotoListView);
		if(findViewById(R.id.txtSelInfo) != null && BookmarkStore.bookmarks != null) {
			TextView selInfoView = findViewById(R.id.txtSelInfo);
			// The selected count is wrapped in a yellow font tag and the required count in a white
			// one, as HTML text.
			StringBuilder sBuilder = new StringBuilder("<font color='#ffc73c'>");
			TextFormatter.appendSize(BookmarkStore.bookmarks, sBuilder, "</font>장 / <font color='#ffffff'>");
			TextFormatter.setText(sBuilder, imageCount, "</font>장", selInfoView);
			
			if(faceOptions == null) {
				View.OnClickListener removeListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Each thumbnail's tag is its Bookmark; removing it drops that one
						// bookmark and one from the matching count.
						Bookmark bookmark = (Bookmark)v.getTag();
						BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
						if(bookmark.page == 0){
							PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
							if(--photo.selectedCount == 0){
								photo.selected = false;
							}
							// Uses the listPosition saved by buildListItems; a position past the
							// list shown (a smaller album since) is skipped.
							if(currentSource == 0 && photo.orientation < listItems.size())
								updateGroupChecked(listItems.get(photo.orientation).groupIndex);
						}
						else {
							// 해당한 entry 의 사용회수 1 감소
							BookmarkStore.sessions.elementAt(bookmark.page).entries.get(bookmark.bookId.intValue()).selectedCount--;
						}
						
						refreshList();
					}
				};
				photoListView.setAdapter(faceOptions = new FaceCheckConfig(this, removeListener, displayOptions, imageLoader));
			}
			faceOptions.notifyDataSetChanged();
			
			new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg)
				{
					// scroll to target
					int size = AppUtils.dipToPx(SelectMainDuplicationActivity.this, 80.0F);
					ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, size, photoListView);
					return true;
				}
			}).sendEmptyMessageDelayed(0, 300L);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back cancels; the selection is left in the shared BookmarkStore.
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_gallery);
		
		// Extras override the defaults for count and minimum sides. FROM_QUESTION skips the photo
		// warnings, and ALLOW_LOW lets failed photos be confirmed in a dialog.
		imageCount = getIntent().getIntExtra("IMG_COUNT", imageCount);
		minWidth = getIntent().getIntExtra("MIN_WIDTH", minWidth);
		minHeight = getIntent().getIntExtra("MIN_HEIGHT", minHeight);
		fromQuestion = getIntent().getBooleanExtra("FROM_QUESTION", false);
		allowLow = getIntent().getBooleanExtra("ALLOW_LOW", false);
		// Single-photo mode starts with an empty selection, so the first pick becomes the result.
		if(imageCount == 1)
			BookmarkStore.bookmarks.clear(); 

		titleView = findViewById(R.id.txtDetailTitle);
		titleView.setOnClickListener(this);
		
		listContainer = findViewById(R.id.layoutList);
		loadingLayout = findViewById(R.id.layoutLoading);
		snsBottomLayout = findViewById(R.id.layoutSNSBottom);
		bottomLayout = findViewById(R.id.layoutBottom);
		LinearLayout galleryPhotoList = findViewById(R.id.selPhotoList);
		RelativeLayout newLoadingLayout = findViewById(R.id.layoutNewLoading);
		ScrollView GalleryList = findViewById(R.id.GalleryList);
		GridView galleryGridView = findViewById(R.id.ImageGrid);
		subPhoneLayout = findViewById(R.id.layoutSubPhone);

		recyclerView = findViewById(R.id.recyclerView);

		imageLayout = findViewById(R.id.layoutImage);
		// initially not shown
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

		boolean single = imageCount == 1;
		View nextBtn = findViewById(R.id.btnNext);
		// Single-photo mode has no Next button or bottom strip, since a tap finishes the activity.
		if(single) {
			nextBtn.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		} else {
			nextBtn.setVisibility(View.VISIBLE);
		}

		if(PhotoCache.itemIds.size() > 0) {
			titleView.setText("모든 사진");
		}

		// Creates the adapter early over the still empty listItems.
		refreshList();
		
		if(fromQuestion)
			onlyImageFormats = false;
		
		snsBottomLayout.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

		// Starts the two-stage load: loadHandler waits for the gallery counters, then gridHandler
		// waits for the layout width.
		loadHandler.sendEmptyMessageDelayed(0, 50L);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Later resumes call loadNewPhotos and rebuild the album panel only when it returns true.
		if (!firstResume)
		{
			if(loadNewPhotos())
				buildAlbumList();
		}
		else
		{
			firstResume = false;
		}
	}
	
	/**
	 * Rebuilds the album panel. Row 0 is all photos with tag -1, and row i is the album at i-1
	 * with its albumId as tag. Clicking a row or its cover image selects that album, filters
	 * photoIndices and rebuilds the grid from the phone source.
	 */
	public final void buildAlbumList() { 
		listContainer.removeAllViews();
		
		int galleryNum = PhotoCache.albums.size();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		for(int i = 0; i < galleryNum + 1; i ++) {
			
			View galleryView = inflater.inflate(R.layout.selgallery_item, null);
			int builtId;
			
			if(i == 0){ // 모든사진
				((TextView)galleryView.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				
				TextView postCountView = galleryView.findViewById(R.id.txtTotalCount);
				StringBuilder sbPostCount = new StringBuilder();
				CountTextFormatter.setCount(PhotoCache.items, sbPostCount, "장", postCountView);
				// The all-photos cover comes from the first album's first item; load failures are
				// caught, and the row then keeps no cover.
				if(PhotoCache.albums.size() > 0) {
					PhotoAlbum album = PhotoCache.albums.elementAt(0);
					try {
						String photoUri = "file://" + PhotoCache.findItem(album.firstItemId).path;
						imageLoader.displayImage(photoUri, (ImageView)galleryView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					} catch(Exception e) {			
					} catch (OutOfMemoryError E) {
						E.printStackTrace();
					}
				}
				builtId = -1;
			}
			else 
			{
				PhotoAlbum album = PhotoCache.albums.elementAt(i-1);
				builtId = album.albumId;
				((TextView)galleryView.findViewById(R.id.txtGalleryName)).setText(album.bucketName);
				
				TextView postCountView = galleryView.findViewById(R.id.txtTotalCount);
				CountTextFormatter.appendAndSet(new StringBuilder(), album.itemCount, "장", postCountView);
				
				try {
					String photoUri = "file://" + PhotoCache.findItem(album.firstItemId).path;
					imageLoader.displayImage(photoUri, (ImageView)galleryView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				} catch(Exception e) {
				} catch (OutOfMemoryError E) {
					E.printStackTrace();
				}
			}

			// The tag carries the album id to the click listener.
			galleryView.setTag(Integer.valueOf(builtId));
			galleryView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					albumId = (Integer)v.getTag();
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);
					
					if(albumId >= 0) {
						selectedAlbum = PhotoCache.findAlbum(albumId);
						if (selectedAlbum == null)
							return;
						titleView.setText(selectedAlbum.bucketName);
					} else {
						titleView.setText("모든 사진");
					}

					photoIndices.clear();
					int photoCount = PhotoCache.items.size();
					for(int i=0; i<photoCount; i++) {
						PhotoItem p = PhotoCache.items.elementAt(i);
						// albumId -1 keeps every photo; photoIndices hold positions in
						// PhotoCache.items.
						if(albumId < 0 || p.albumId == albumId) 
							photoIndices.add(i);
					}
					
					snsExpanded = false;
					currentSource = 0;
					recyclerView.scrollToPosition(0);
					buildListItems(sortOrder);
				}
			});
			
			MiscUtils.tagAndFindView(builtId, galleryView.findViewById(R.id.imgGalleryPhoto), galleryView, R.id.imgGalleryPhoto)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					albumId = (Integer)v.getTag();
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);
					
					if(albumId >= 0) {
						selectedAlbum = PhotoCache.findAlbum(albumId);
						if (selectedAlbum == null)
							return;
						titleView.setText(selectedAlbum.bucketName);
					} else
						titleView.setText("모든 사진");
					photoIndices.clear();
					int photoCount = PhotoCache.items.size();
					for(int i=0; i<photoCount; i++) {
						PhotoItem p = PhotoCache.items.elementAt(i);
						if(albumId < 0 || p.albumId == albumId) 
							photoIndices.add(i);
					}
					
					snsExpanded = false;
					currentSource = 0;
					recyclerView.scrollToPosition(0);
					buildListItems(sortOrder);
				}
			});
			// Auto-click: row 0 is clicked on the first run or while albumId is -1; otherwise only
			// the row whose id equals albumId is clicked, so the panel keeps the album chosen
			// before.
			if((!firstRun && albumId >= 0) || i != 0) {
				if(builtId == albumId)
					galleryView.callOnClick();
			} else {
				galleryView.callOnClick();
				firstRun = false;
			}
			
			// The last row drops its splitter line.
			if(i==galleryNum)
				galleryView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			listContainer.addView(galleryView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
	
	/**
	 * Rebuilds listItems for the current source. Phone photos are sorted by dateTaken and split
	 * into date groups, each a header followed by its photos; rejected photos (checked false) are
	 * left out. SNS entries become plain photo items without headers. The method ends with
	 * refreshList.
	 */
	public final void buildListItems(int order) { 
		listItems.clear();
		
		if(currentSource == 0) {
		
			if(order == 0) {
				Collections.sort(photoIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer n1, Integer n2) {
						// Order 0 compares n2 to n1, giving newest first; order 1 gives oldest
						// first.
						return PhotoCache.items.elementAt(n2).dateTaken.compareTo(PhotoCache.items.elementAt(n1).dateTaken);
					}
				});
			}
			else if(order == 1) {
				Collections.sort(photoIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer n1, Integer n2) {
						return PhotoCache.items.elementAt(n1).dateTaken.compareTo(PhotoCache.items.elementAt(n2).dateTaken);
					}
				});
			}
		
			ListItem<Integer> headerItem = null;
			// latestDate starts at a value no photo date matches, so the first photo opens a
			// header.
			String latestDate = "-1";
			int lastYear = 0;
			int latestIndex = -1;
			String latestKorDate = "";
        
			for(int i=0; i<photoIndices.size(); i++) {
				Boolean A = PhotoCache.items.elementAt(photoIndices.get(i)).checked;
		    
				if(A == null || A)
				{
					if(needsCountReset)
						PhotoCache.items.elementAt(photoIndices.get(i)).selectedCount = 0;
			    
					// 사진의 날자를 가져오기
					String currentDate = PhotoCache.items.elementAt(photoIndices.get(i)).date;

					if(!latestDate.equals(currentDate))
					{
						latestKorDate = "촬영일 없음";
						// Dates come as y.m.d or y-m-d; a blank date or 1970.1.1 keeps the no-date
						// label.
						if(!currentDate.equals("") && !currentDate.equals("1970.1.1"))
						{
							String[] tmpDate = currentDate.split("\\.");
							if(tmpDate.length < 3) // 입력이 2021-3-23 인 경우
								tmpDate = currentDate.split("-");
				        
							if (tmpDate.length >= 3)
							{
								// Example: '2021.3.23' gives year 2021, month 3 and day 23, and
								// the weekday name is appended.
								int the_year = Integer.valueOf(tmpDate[0]);
								int month = Integer.valueOf(tmpDate[1]);
								int day = Integer.valueOf(tmpDate[2]);
								String dateKOR = WeekdaysAndRows.appendWeekday(the_year, month, day, new StringBuilder(), "요일");
								
								// the year is shown only when it differs from the previous header
								latestKorDate = lastYear == the_year
										? String.format("%d월 %d일 %s", month, day, dateKOR)
										: String.format("%d년 %d월 %d일 %s", the_year, month, day, dateKOR);
								lastYear = the_year;
							}
						}
			        
						// The labels for today and yesterday replace the date when it matches
						// PageRenderer's date strings.
						if(currentDate.equals(PageRenderer.getCurrentDate()))
							latestKorDate = "오늘";
						else if(currentDate.equals(PageRenderer.getYesterdayDate()))
							latestKorDate = "어제";
			
						// The previous group is complete, so its checked flag is computed before
						// the next header opens.
						if(latestIndex != -1)
							updateGroupChecked(latestIndex);
			            
						// Header item with value 0 and type 1; latestIndex becomes its list
						// position, which is used as the groupIndex of each following photo.
						headerItem = new ListItem<Integer>(0, 1, latestKorDate);
						listItems.add(headerItem);

						latestIndex = listItems.size() - 1;
						latestDate = currentDate;
					}
			    
					listItems.add(new ListItem<Integer>(photoIndices.get(i), 2, latestKorDate, latestIndex));
					// Stores the photo's list position in its orientation field; the strip's
					// remove handler reads it to find the group.
					PhotoCache.items.elementAt(photoIndices.get(i)).orientation = listItems.size() - 1;

					if (latestKorDate != null)
					{
						// Registers the new photo in the header's childIndices through
						// BundleUtils; the rest of the class reads childIndices as list positions.
						BundleUtils.addLastIndex(listItems, 1, headerItem.childIndices);
					}
				}
			}
			needsCountReset = false;
			
		} else {
			for(int i=0; i<photoIndices.size(); i++) {
				// Each reset flag is cleared after the first build of its source, so SNS select
				// counts are zeroed only once.
				if(resetKakao && currentSource == kakaoSourceId)
					BookmarkStore.sessions.elementAt(currentSource).entries.get(i).selectedCount = 0;
				else if(resetGoogle && currentSource == googleSourceId)
					BookmarkStore.sessions.elementAt(currentSource).entries.get(i).selectedCount = 0;
				else if(resetFacebook && currentSource == facebookSourceId)
					BookmarkStore.sessions.elementAt(currentSource).entries.get(i).selectedCount = 0;
				else if(resetInstagram && currentSource == instagramSourceId)
					BookmarkStore.sessions.elementAt(currentSource).entries.get(i).selectedCount = 0;
					
				// SNS items get an empty label and no header.
				listItems.add(new ListItem<Integer>(photoIndices.get(i), 2, ""));
			}
			if(currentSource == kakaoSourceId)
				resetKakao = false;
			else if(currentSource == googleSourceId)
				resetGoogle = false;
			else if(currentSource == facebookSourceId)
				resetFacebook = false;
			else if(currentSource == instagramSourceId)
				resetInstagram = false;
		}
				
		refreshList();
	}
	
	/**
	 * Ends the activity with info as the SelFile extra, but first downloads any selected SNS
	 * originals missing from disk; FileCopyTask then sets the result when every download succeeds.
	 */
	public final void finishWithSelection(PhotoInfo info) {
		ArrayList<String> the_source_list = new ArrayList<String>();
		ArrayList<String> the_target_list = new ArrayList<String>();
		
		for(int k=0; k < BookmarkStore.bookmarks.size(); k++)
		{
			Bookmark bm = BookmarkStore.bookmarks.get(k);
			if(bm.page != 0)
			{
				ListEntry gr = BookmarkStore.sessions.elementAt(bm.page).entries.elementAt(bm.bookId.intValue());
				// 만일 원본이 없으면 내려받는다.
				if(!FileUtils.exists(new File(StoragePaths.snsSharePaths[bm.page] + gr.label)))
				{
					the_source_list.add(gr.description);
					the_target_list.add(StoragePaths.snsSharePaths[bm.page] + gr.label);
				}
			}
		}
		
		if(the_source_list.size() > 0)
		{
			FileCopyTask copyTask = new FileCopyTask();
			copyTask.sourceUrls = the_source_list;
			copyTask.targetPaths = the_target_list;
			copyTask.selection = info;
			copyTask.execute();
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("SelFile", info);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Fetches the user's Instagram images through the Graph API and rebuilds source 4's entries
	 * from them. doInBackground fills the instagram lists, and onPostExecute turns them into
	 * ListEntry items and rebuilds the grid.
	 */
	public class InstagramMediaLoadTask extends AsyncTask<URL, Integer, Long> {

		/**
		 * Cleared by any exception in the background work; onPostExecute then shows an error and
		 * finishes.
		 */
		public boolean isSuccessful = true;
		public LoadingDialog currentStatusShown = null;

		@Override
		public Long doInBackground(URL... urls) {
			try {
				ArrayList<RequestParam> params2 = new ArrayList<RequestParam>();
				GraphApiClient gClient = new GraphApiClient(instagramSession);
				params2.add(new RequestParam("fields", "account_type,id,media_count,username"));
				// The first request reads media_count, which bounds the paging loop; an empty
				// reply counts as zero media.
				String fBN = gClient.request("GET", "/me", params2);
	        	 
				int mediaCount;
				if(!fBN.equals(""))
				{
					JSONObject object = (JSONObject) new JSONTokener(fBN).nextValue();
					
					if(object.has("id"))
						object.getString("id");
					
					if(object.has("media_count"))
						mediaCount = object.getInt("media_count");
					else
						mediaCount = 0;
				}
				else
					mediaCount = 0;
							
				params2.clear();
				// Pages of 100 items, each with its children for carousel posts.
				params2.add(new RequestParam("limit", String.valueOf(100)));
				params2.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
				
				// remove line seperators 
				fBN = new GraphApiClient(instagramSession).request("GET", "/me/media", params2).replace("\n", "").replace("\r", "");
				
				Boolean b_flag = Boolean.FALSE;
				
				// Each pass parses the page held in fBN and fetches the next page before adding
				// images from the current one. The loop goes on while fewer than instagramLimit
				// and fewer than media_count images are held and a next page existed.
				do {
					if(!fBN.equals(""))
					{
						fBN = fBN.replace("\n", "").replace("\r", "");
						
						JSONArray list = null;
						JSONObject prefs = null;
						try {
							prefs = (JSONObject) new JSONTokener(fBN).nextValue();
						} catch(Exception e) {
						}

						JSONObject paging;
						if(prefs != null)
							paging = prefs.getJSONObject("paging");
						else
							paging = null;
						
						if(paging != null && paging.has("next"))
						{
							b_flag = Boolean.TRUE;
							String next_url = paging.getString("next");
							fBN = AppUtils.getHttpsPage(SelectMainDuplicationActivity.this, next_url);
						}
						else
							b_flag = Boolean.FALSE;

						int count;
						if(prefs != null)
						{
							list = prefs.getJSONArray("data");
							count = list.length();
						}
						else
							count = 0;
						
						if(instagramUrls.size() < instagramLimit && list != null)
						{
							for(int i=0; i < count && instagramUrls.size() < instagramLimit; i++)
							{
								// 동일한 mId가 존재하면 새로이 추가하지 않음
								String mediaId = list.getJSONObject(i).getString("id");
								// A repeated media id is skipped; a repeated URL ends parsing of
								// this page, but paging may still go on while b_flag is set.
								if(instagramIds.contains(mediaId))
									continue;
								
								JSONObject media = list.getJSONObject(i);
								// Single images are downloaded and decoded to learn their size,
								// and each of the six lists gets one element.
								if(media.getString("media_type").equals("IMAGE"))
								{
									String mediaUrl = media.getString("media_url");
									if(instagramUrls.contains(mediaUrl))
										break;
									
									instagramUrls.add(mediaUrl);
									
									// Get image Width and Height
									Bitmap bm = BitmapFactory.decodeStream(new URL(mediaUrl).openConnection().getInputStream());
									int image_width = bm.getWidth();
									instagramWidths.add(image_width);
									int image_height = bm.getHeight();
									instagramHeights.add(image_height);
									instagramThumbs.add(mediaUrl);
									
									String format_time = media.getString("timestamp");
									// The ISO timestamp is reformatted as yyyy.MM.dd.
									Date time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(format_time);
									String dateString = new SimpleDateFormat("yyyy.MM.dd").format(time);
									instagramDates.add(dateString);
									
									instagramIds.add(media.getString("id"));
								}
								else if(media.getString("media_type").equals("CAROUSEL_ALBUM"))
								{
									// Carousel posts add each image child, all dated with the
									// post's timestamp.
									String format_time = media.getString("timestamp");
									Date time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(format_time);
									String dateString = new SimpleDateFormat("yyyy.MM.dd").format(time);
									
									String meida_id = media.getString("id");
									if(media.has("children"))
									{
										JSONArray list2 = media.getJSONObject("children").getJSONArray("data");
										
										for(int j2=0; j2 < list2.length() && instagramUrls.size() < instagramLimit; j2++)
										{
											JSONObject child = list2.getJSONObject(j2);
											child.getString("id");
											if(child.getString("media_type").equals("IMAGE"))
											{
												String mediaUrl = child.getString("media_url");
												if(instagramUrls.contains(mediaUrl))
													break;
												
												instagramUrls.add(mediaUrl);
												
												Bitmap bm = BitmapFactory.decodeStream(new URL(mediaUrl).openConnection().getInputStream());
												int image_width = bm.getWidth();
												instagramWidths.add(image_width);
												int image_height = bm.getHeight();
												instagramHeights.add(image_height);
												instagramThumbs.add(mediaUrl);
												instagramDates.add(dateString);
												
												// Child ids are built by appending '_' and the child
												// index to the running id, so the first image child
												// of post P gets P_0.
												meida_id = meida_id + "_" + j2;
												instagramIds.add(meida_id);
											}
										}
									}
								}
							}
						}
					}
					else
						b_flag = Boolean.FALSE;
				} while(instagramUrls.size() < instagramLimit && (instagramUrls.size() < mediaCount && b_flag));
			} catch (Exception e) {
				isSuccessful = false;
				e.printStackTrace();
			}
			
			return 0L;
		}

		@Override
		public void onPostExecute(Long result) {
			try
			{
				Dialog dialog = currentStatusShown;
				if(dialog != null)
					dialog.dismiss();

				if(!isSuccessful)
				{
					Toast.makeText(SelectMainDuplicationActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				}
				else if(instagramUrls == null)
					Log.d("Instagram", "No Photos Available");
				else
				{
					// Replaces session 4 completely. entryId is the list index, and the rest of
					// the class uses bookId as an entry index for SNS bookmarks.
					BookmarkStore.sessions.elementAt(4).entries.clear();
					BookmarkStore.sessions.elementAt(4).count = instagramUrls.size();
				        
					for(int i=0; i<instagramUrls.size(); i++) {
						Log.d("Instagram", "URL:" + instagramUrls.get(i));
						
						ListEntry guide = new ListEntry();
						guide.entryId = i;
						guide.path = instagramIds.get(i);
						guide.description = instagramUrls.get(i);
						guide.extra = instagramThumbs.get(i);
						guide.tag = instagramThumbs.get(i);
						// label is the URL with the query removed, its first 7 characters dropped
						// and slashes turned into underscores; it names the downloaded file.
						// imageUrl takes the text after the last dot, such as jpg, and serves as
						// the extension.
						guide.label = guide.description.split("\\?")[0].substring(7).replace("/", "_");
						String[] file_extension = guide.description.split("\\?");
						guide.imageUrl = file_extension[0].substring(file_extension[0].lastIndexOf(".") + 1);
						guide.width = instagramWidths.get(i);
						guide.height = instagramHeights.get(i);
						guide.url = instagramDates.get(i);
						BookmarkStore.sessions.elementAt(instagramSourceId).entries.add(guide);
					}

					// photoIndices is rebuilt from currentSource, which is the Instagram source
					// when the scroll listener starts the load.
					photoIndices.clear();
					for(int j=0; j<BookmarkStore.sessions.elementAt(currentSource).entries.size(); j++) {
						photoIndices.add(j);
					}
					
					buildListItems(0);
					
					instagramLoading = false;  //loading finished
				}
			}
			catch (Exception e)
			{
			}
		}
		
		@Override
		public void onCancelled() {
		}
		
		@Override
		public void onPreExecute()
		{
			// Marks a load as running so the scroll listener does not start another.
			instagramLoading = true;  //loading
			try
			{
				currentStatusShown = new LoadingDialog(SelectMainDuplicationActivity.this);
				currentStatusShown.show();
			}
			catch (Exception e)
			{
			}
		}
		
		@Override
		public void onProgressUpdate(Integer... progress) {
		}
	}

	/**
	 * Downloads SNS originals to local paths and then finishes with the selection. sourceUrls and
	 * targetPaths are parallel lists set before execute; selection, when set, becomes the SelFile
	 * extra.
	 */
	public class FileCopyTask extends AsyncTask<Void, Void, Void> {
		
		public PhotoInfo selection;
		// save images
		public int savedCount;
		public ArrayList<String> targetPaths = new ArrayList<String>();
		public ArrayList<String> sourceUrls = new ArrayList<String>();
		// user selection kept while downloading
		public ArrayList<Bookmark> selectedItems = new ArrayList<Bookmark>();
		
		@Override
		public Void doInBackground(Void... params) {
			// Each URL is read fully into memory and then written in one call; an IOException
			// skips only that file and leaves savedCount short.
			for(int kakaoPhotoCount=0; kakaoPhotoCount < targetPaths.size(); kakaoPhotoCount++){
				
				String strURL = sourceUrls.get(kakaoPhotoCount);
				String strSavingPath = targetPaths.get(kakaoPhotoCount);
					
				try {
					URL url = new URL(strURL);
					File file = new File(strSavingPath);
					System.currentTimeMillis();
					
					InputStream is = url.openConnection().getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					
					// read the whole stream into a growing buffer
					byte[] buffer = new byte[50];
					// The buffer starts at 50 bytes and doubles when full, giving 50, 100, 200 and
					// so on, while length counts the bytes read.
					int length = 0;
					int value;
					while((value = bis.read()) != -1){
						int newLength = length + 1;
						if(newLength > buffer.length) {
							byte[] larger = new byte[Math.max(buffer.length << 1, newLength)];
							System.arraycopy(buffer, 0, larger, 0, length);
							buffer = larger;
						}
						buffer[length] = (byte) value;
						length = newLength;
					}
					
					FileOutputStream fos = new FileOutputStream(file);
					// Copies exactly length bytes, so the file gets none of the buffer's unused
					// tail.
					byte[] target = new byte[length];
					if(length > 0){ 
						System.arraycopy(buffer, 0, target, 0, length);
					}
					fos.write(target);
					fos.close();
					
					savedCount++;
				} catch(IOException e){
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// A partial download is logged, and the activity stays open so the selection can be
			// sent again.
			if(savedCount != targetPaths.size())
			{
				Log.e("TEST", "Kakao file importing error.");
			}
			
			if(findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			
			loadingHandler.removeMessages(0);
			
			// Puts the selection snapshot from onPreExecute back into the shared list.
			BookmarkStore.bookmarks.clear();
			for(Bookmark book : selectedItems) {
				BookmarkStore.bookmarks.add(book);
			}
			
			if(savedCount != targetPaths.size())
			{
				Toast.makeText(SelectMainDuplicationActivity.this, "사진을 내려받지 못했습니다. 다시 시도해 주십시오.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			Intent intent = new Intent();
			intent.putExtra("SelFile", selection);
			setResult(RESULT_OK, intent);	
			finish();
		}
		
		@Override
		public void onPreExecute(){
			super.onPreExecute();
			
			// save user selection
			for(Bookmark book : BookmarkStore.bookmarks) {
				// Copies the bookmark list before downloading so onPostExecute can restore it.
				selectedItems.add(book);
			}
			
			savedCount = 0;
			
			if(findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Selects the photos of pendingGroup one by one off the main thread, stopping when
	 * remainingCount reaches zero or the selection is full. With allowLow it pauses on a
	 * low-resolution photo and hands it to the dialog; the dialog's dismissal counts it off and
	 * starts a new task for the rest.
	 */
	public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
		
		public PhotoCheckDialog dialog;

		@Override
		public Void doInBackground(Void... params) {
			PhotoCheckDialog checkDialog = dialog;
			
			// Nothing is added when the selection already holds exactly imageCount.
			if(BookmarkStore.bookmarks.size() != imageCount)
			{
				while(remainingCount > 0) {
					ArrayList<Integer> indices = pendingGroup.childIndices;
					// Children are taken from the front: with five children, remainingCount 5
					// reads index 0 and remainingCount 1 reads index 4.
					int childPosition = indices.get(indices.size() - remainingCount);
					int iPosition1 = adapter.getData().get(childPosition).value;
					
					Bookmark bookmark = new Bookmark();
					int src = currentSource;
					bookmark.page = src;
					PhotoItem photo;
					Boolean accepted;
					ListEntry guide;
					
					if(src == 0)
					{
						photo = PhotoCache.items.elementAt(iPosition1);
						bookmark.bookId = photo.id;
						accepted = photo.checked;
						guide = null;
					}
					else
					{
						guide = BookmarkStore.sessions.elementAt(src).entries.elementAt(iPosition1);
						bookmark.bookId = guide.entryId;
						photo = null;
						accepted = null;
					}
					
					// Rejected phone photos are passed over.
					if(accepted != null && !accepted)
					{
						remainingCount--;
						continue;
					}
					
					// Photos already selected are skipped; each skipped or handled photo
					// decrements remainingCount once.
					if(BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark) < 0)
					{
						if(photo.width == 0 || photo.height == 0)
						{
							photo.loadDimensions();
							photo.title = PageRenderer.readExifDate(photo.path);
						}
						int width = photo.width;
						int height = photo.height;
						int angle = AppUtils.getExifRotation(photo.path);
						// Swaps the sides for a quarter turn when the stored size is landscape, as
						// the tap handler does.
						if(90 == angle || 270 == angle)
						{
							if(photo.width > photo.height)
							{
								height = photo.width;
								width = photo.height;
							}
						}
						
						String ext;
						long fSize;
						String path;
						if(bookmark.page == 0)
						{
							ext = photo.extension;
							path = photo.path;
							fSize = photo.size;
						}
						else
						{
							width = guide.width;
							height = guide.height;
							ext = guide.imageUrl;
							path = guide.description;
							fSize = 31457280L;
						}
						
						// A negative side marks the type as unknown, so the format check rejects
						// the photo.
						if(width < 0 || height < 0)
							ext = "UNKNOWN";
						
						// The short side goes into width and the long side into height before the
						// limit checks.
						if(width > height)
						{
							int t = height;
							height = width;
							width = t;
						}
						
						// 자동선택모드인 경우에는 알림창을 내려보내지 않는다.
						if(autoFilling)
						{
							if((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
									|| ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic")
									|| ext.toLowerCase().equals("heif"))
									&& width <= 13000 && height <= 13000 && fSize <= 31457280L)
							{
								// In bulk mode a low-resolution photo is added only with allowLow,
								// and it is marked flagged; otherwise it is skipped.
								if(width < minWidth || height < minHeight)
								{
									if(!allowLow)
									{
										remainingCount--;
										continue;
									}
									bookmark.flagged = true;
								}
								
								if(bookmark.page == 0){
									photo.selected = true;
									photo.selectedCount++;
								}
								else
									guide.selectedCount++;

								bookmark.positionX = BookmarkStore.bookmarks.size();
								BookmarkStore.bookmarks.add(bookmark);
								remainingCount--;
								
								// Returns as soon as the selection is full.
								if(BookmarkStore.bookmarks.size() == imageCount)
									return null;
								continue;
							}
							remainingCount--;
							continue;
						}
						
						if((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
								|| ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic")
								|| ext.toLowerCase().equals("heif"))
								&& width <= 13000 && height <= 13000 && fSize <= 31457280L)
						{
							if(width >= minWidth && height >= minHeight)
							{
								if(bookmark.page == 0){
									photo.selected = true;
									photo.selectedCount++;
								}
								else
									guide.selectedCount++;

								bookmark.positionX = BookmarkStore.bookmarks.size();
								BookmarkStore.bookmarks.add(bookmark);
								remainingCount--;
								
								if(BookmarkStore.bookmarks.size() == imageCount)
									return null;
								continue;
							}
							
							// 해상도가 낮은 사진은 확인창으로 사용자에게 묻는다.
							if(allowLow)
							{
								// Pauses the run: the photo is handed to the dialog, and
								// remainingCount stays on it until the dismiss listener counts it
								// off.
								checkDialog.cacheEntry = photo;
								checkDialog.photoWidth = width;
								checkDialog.photoHeight = height;
								checkDialog.photoPaths.add(path); 
								checkDialog.photoTypes.add("LOW");
								return null;
							}
						}
					}
					// Photos failing the format, 13000-pixel or size checks, and low ones without
					// allowLow, are dropped here.
					remainingCount--;
				}
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			
			loadingHandler.removeMessages(0);
			
			// A pending photo shows the confirmation dialog, whose dismissal continues the group.
			if(dialog.cacheEntry != null)
			{
				dialog.show();
			}
			
			// Finished or full: ends bulk mode, rechecks the group of the first child and redraws.
			if(remainingCount == 0 || BookmarkStore.bookmarks.size() == imageCount) // 끝났거나 혹은 넘쳤거나.. 
			{
				autoFilling = false;
				updateGroupChecked(listItems.get(pendingGroup.childIndices.get(0)).groupIndex);
				refreshList();
			}
		}
		
		@Override
		public void onPreExecute(){
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			// The dialog is created here on the main thread and filled by doInBackground.
			PhotoCheckDialog checkDialog = new PhotoCheckDialog(SelectMainDuplicationActivity.this);
			dialog = checkDialog;
			checkDialog.okVisible = false;
			checkDialog.recommendWidth = minWidth;
			checkDialog.recommendHeight = minHeight;
			checkDialog.cacheEntry = null;
			checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog_){
					PhotoCheckDialog dialog1 = (PhotoCheckDialog)dialog_;
					
					// Confirming adds the photo as a flagged bookmark; the dialog's checked option
					// switches the rest of the group to bulk mode.
					if(dialog1.confirmed){
						PhotoItem photo = dialog1.cacheEntry;
						photo.selected = true;
						photo.selectedCount++;
						
						Bookmark bookmark = new Bookmark();
						bookmark.positionX = BookmarkStore.bookmarks.size();
						bookmark.page = currentSource;
						bookmark.bookId = dialog1.cacheEntry.id;
						bookmark.flagged = true;
						BookmarkStore.bookmarks.add(bookmark);
						
						if(dialog1.checked)
							autoFilling = true;
						else
							autoFilling = false;
					}
					
					// Counts off the paused photo whether or not it was confirmed; a new task
					// resumes with the next child, because an AsyncTask instance runs only once.
					remainingCount--;
					// 큐안에 있는 나머지 사진들에 대해서 선택을 진행한다.
					new AutoSelectTask().execute();
				}
			});
		}
	}
}
