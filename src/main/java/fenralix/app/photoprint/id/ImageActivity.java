/*
 * Shows a grid of photos, either from one local album (sourceType 0) or from a BookmarkStore
 * session (any other sourceType), and lets the user pick up to imageCount of them. Picks are kept
 * in the static BookmarkStore.bookmarks list as Bookmark (page, bookId) pairs, and local
 * PhotoItem.selected flags mirror them. Both a tap on a cell and the select-all button run format
 * and size checks before adding a pick; failed checks open a PhotoWarningDialog. After every
 * change, refreshSelectionView rebuilds the horizontal strip of picks, and the adapter repaints
 * the grid's selection overlays. Next finishes with RESULT_OK only when exactly imageCount items
 * are picked, first running ImportTask to download any remote items not yet stored locally.
 */
package fenralix.app.photoprint.id;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

import files.FileUtils;
import imagerequest.ImageRequestManager;
import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList;
import app.render.PageRenderer;
import app.render.StoragePaths;
import imagetarget.ImageTarget;
import app.upload.OkMessageDialog;
import app.upload.PhotoWarningDialog;
import util.Preconditions;

import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoCache.PhotoAlbum;
import fenralix.app.photoprint.PhotoCache.PhotoItem;
import fenralix.app.photoprint.PhotoGalleryActivity;

public class ImageActivity extends PhotoGalleryActivity implements View.OnClickListener {
	public static final int ZERO_VALUE = 0;

	public ImageAdapter adapter;
	
	public PhotoAlbum selAlbum;
	/**
	 * Maps a grid position to an index in PhotoCache.items for the chosen album; it is only filled
	 * when sourceType is 0.
	 */
	public int[] photoIndexes;
	
	public LinearLayout selPhotoListLayout;
	/**
	 * Edge length in pixels of one square grid cell, computed in onCreate.
	 */
	public int thumbSize;
	
	public int selDirId;
	/**
	 * 0 means the local album; any other value is an index into BookmarkStore.sessions and is
	 * stored as Bookmark.page.
	 */
	public int sourceType;
	
	/**
	 * Number of photos to pick; 1 switches to single-pick mode, where Next is hidden and a tap can
	 * finish the activity.
	 */
	public int imageCount = 1;
	/**
	 * minWidth is compared with the shorter side and minHeight with the longer side, because every
	 * check first swaps width and height into portrait order.
	 */
	public int minWidth = 370;
	public int minHeight = 760;
	public boolean changePhoto = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.selphoto);
		
			// Each intent extra overrides the field default only when it is present.
			sourceType = getIntent().getIntExtra("SNS", 0);
			imageCount = getIntent().getIntExtra("IMG_COUNT", imageCount);
			minWidth = getIntent().getIntExtra("MIN_WIDTH", minWidth);
			minHeight = getIntent().getIntExtra("MIN_HEIGHT", minHeight);
			changePhoto = getIntent().getBooleanExtra("CHANGE_PHOTO", changePhoto);
			
			/* Product type */
			getIntent().getIntExtra("TYPE_PRODUCT", 0);
	
		selPhotoListLayout = findViewById(R.id.selPhotoList);
		int gridSpacing = getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
		// Removes the gaps on both sides and between columns, then divides by the column count;
		// for example, width 1080, spacing 8 and 3 columns give (1080 - 8*4) / 3 = 349 with
		// integer division.
		thumbSize = (getWindowManager().getDefaultDisplay().getWidth() - gridSpacing * (getResources().getInteger(R.integer.grid_col_count) + 1)) / getResources().getInteger(R.integer.grid_col_count);
		
		selDirId = getIntent().getIntExtra("SEL_DIR_ID", -1);
		if (sourceType == 0) {
			// With no album id or an unknown album, onCreate returns before the button listeners
			// are attached and before the selection strip is drawn.
			if (selDirId < 0) return;
			selAlbum = PhotoCache.findAlbum(selDirId);
			if (selAlbum == null) return;
			// create indexes
			photoIndexes = new int[PhotoCache.countItemsInAlbum(selDirId)];
			// set index
			for (int i = 0, j = 0; i < PhotoCache.items.size(); i++) {
				PhotoItem ipi = PhotoCache.items.elementAt(i);
				if (ipi.albumId == selDirId) {
					// Set width, height
					if (ipi.width == 0 || ipi.height == 0) {
						ipi.loadDimensions();
						ipi.title = PageRenderer.readExifDate(ipi.path);
					}
					photoIndexes[j++] = i;
				}
			}
		}
		
		// Draws any picks already held in the static store from earlier screens.
		refreshSelectionView();
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
		findViewById(R.id.btnAllSelect).setOnClickListener(this);
		
		ImageView image = findViewById(R.id.imgLoading);
		ImageTarget imageTarget = new ImageTarget(image);
		ImageRequestManager.with(this).load(R.raw.loading_icon).into(imageTarget);
		if(imageCount == 1){
			findViewById(R.id.btnNext).setVisibility(View.GONE);
			findViewById(R.id.layoutBottom).setVisibility(View.GONE);
		} else{
			findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume () {
		super.onResume();
		
		final GridView gridView = findViewById(R.id.PhoneImageGrid);
		// A new adapter on every resume makes the grid rebuild its overlays from the current store
		// when the screen comes back.
		adapter = new ImageAdapter();
		gridView.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public class ImageAdapter extends BaseAdapter {
		public LayoutInflater inflater;

		public ImageAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// Local mode counts the album's items, while remote mode uses the session's count
			// field; getView indexes either photoIndexes or the session entries by the same
			// positions.
			if (sourceType == 0) return PhotoCache.countItemsInAlbum(selDirId);
			else return BookmarkStore.sessions.elementAt(sourceType).count;
		}

		public Object getItem(int position) {
			// No item object is exposed; getView resolves each cell's data from position directly.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if( v == null ){
				// Only new views are inflated and forced to a thumbSize square; recycled views
				// keep their size and are refilled below.
				v = inflater.inflate(R.layout.selphoto_item, null);
				v.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
			}
			
			String imagePath = null;
			// A fresh Bookmark identifies this cell's item, and contains() compares it with the
			// store; it is saved as the view's tag so the click handler reads the identity from
			// the view rather than from a position that a recycled view may no longer match.
			final Bookmark bookmark = new Bookmark();
			bookmark.page = sourceType;
			PhotoItem photo;
			if (sourceType == 0) {
				photo = PhotoCache.items.elementAt(photoIndexes[position]);
				imagePath = "file://" + photo.path;
				bookmark.bookId = photo.id;
			}
			else {
				EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(position);
				imagePath = entry.tag;
				bookmark.bookId = entry.entryId;
			}
			try {
				// An OutOfMemoryError from one thumbnail is caught so that it leaves that cell
				// blank instead of crashing the grid.
				imageLoader.displayImage(imagePath, (ImageView) v.findViewById(R.id.thumbImage), displayOptions, null);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			
			// select status check.
			if (BookmarkStore.contains(BookmarkStore.bookmarks, bookmark))
				v.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
			else
				v.findViewById(R.id.disImage).setVisibility(View.GONE);
			
			v.setTag(bookmark);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhotoItem photo = null;
					EntryList.ListEntry entry = null;
					Bookmark bookmark = (Bookmark)v.getTag();
					if (bookmark.page == 0)
						photo = PhotoCache.findItem(bookmark.bookId);
					else
						entry = BookmarkStore.sessions.elementAt(bookmark.page).findEntry(bookmark.bookId);
					// Check the bookmark is already exist,
					// User wants select or unselect this photo?
					if (BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)) {
						if (bookmark.page == 0) photo.selected = false;
						else Objects.requireNonNull(entry);
						v.findViewById(R.id.disImage).setVisibility(View.GONE);
						BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
						refreshSelectionView();
						return;
					}
					// The selection is full: show a message and return.
					if (BookmarkStore.bookmarks.size() == imageCount) {
						showMessage(imageCount + "장의 사진을 선택해 주십시오.");
						return;
					}
					// Check is jpg or png or?
					int imgW, imgH;// width, heights
					String ext, path;// extension, path
					if (bookmark.page == 0) {
						imgW = photo.width;
						imgH = photo.height;
						ext = photo.extension;
						path = photo.path;
					}
					else {
						imgW = entry.width;
						imgH = entry.height;
						// For remote entries the imageUrl field is the value compared with the
						// extension list below.
						ext = entry.imageUrl;
						path = entry.tag;
					}
					// Swaps so imgW is the shorter side; for example, 1920x1080 becomes 1080x1920
					// and passes the default 370x760 limits.
					if (imgW > imgH) {
						int tmp = imgH;
						imgH = imgW;
						imgW = tmp;
					}
					// Any extension other than jpg, jpeg or png, in any letter case, is reported
					// under the reason "PNG".
					if (!ext.toLowerCase().equals("jpg") &&
							!ext.toLowerCase().equals("jpeg") &&
							!ext.toLowerCase().equals("png")) {
						PhotoWarningDialog dialog = new PhotoWarningDialog(ImageActivity.this);
						dialog.minWidth = minWidth;
						dialog.minHeight = minHeight;
						dialog.paths.add(path);
						dialog.reasons.add("PNG");
						dialog.singleItem = true;
						dialog.show();
						return;
					}
					// Check width, height
					if (imgW < minWidth || imgH < minHeight) {
						PhotoWarningDialog dialog = new PhotoWarningDialog(ImageActivity.this);
						dialog.minWidth = minWidth;
						dialog.minHeight = minHeight;
						dialog.paths.add(path);
						dialog.reasons.add("LOW");
						dialog.singleItem = true;
						dialog.show();
						return;
					}
					// Check upper limit of width and height
					if (imgW > 13000 || imgH > 13000) {
						PhotoWarningDialog dialog = new PhotoWarningDialog(ImageActivity.this);
						dialog.minWidth = minWidth;
						dialog.minHeight = minHeight;
						dialog.paths.add(path);
						dialog.reasons.add("HIGH");
						dialog.singleItem = true;
						dialog.show();
						return;
					}
					// Check file size, not bigger than 30mb
					if (bookmark.page == 0 && photo.size > 30/*30Mb*/ * 1024L * 1024L) {
						PhotoWarningDialog dialog = new PhotoWarningDialog(ImageActivity.this);
						dialog.paths.add(path);
						dialog.reasons.add("SIZE");
						dialog.singleItem = true;
						dialog.show();
						return;
					}
					if (bookmark.page == 0) photo.selected = true;
					else Objects.requireNonNull(entry);
					v.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
					BookmarkStore.bookmarks.add(bookmark);
					refreshSelectionView();
					// In single-pick mode the activity finishes at once when PhotoCache.itemIds
					// reaches imageCount, with no transition animation.
					if(imageCount == 1){
						if(PhotoCache.itemIds.size() == imageCount){
							setResult(RESULT_OK);
							finish();
							overridePendingTransition(0, 0);
						}
					}
				}
			});
			return v;
		}
	}

	/**
	 * Rebuilds the whole strip from the store on every call, so a caller only has to change
	 * BookmarkStore.bookmarks and then call this.
	 */
	public final void refreshSelectionView() {
		// Clear the selection layout.
		try{
			selPhotoListLayout.removeAllViews();
			
			LayoutInflater inflater = LayoutInflater.from(this);
			for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
				final Bookmark bookmark = BookmarkStore.bookmarks.get(i);
				String imgPath = null;
				View v = inflater.inflate(R.layout.selphoto_selitem, null);
				if (bookmark.page == 0) {
					PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
					if (photo == null) continue;
					imgPath = "file://" + photo.path;
				}
				else {
					// For remote picks, bookId is used here as a position in the session's entries
					// list.
					EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
					if (entry == null) continue;
					imgPath = entry.tag;
				}
				try {
					imageLoader.displayImage(imgPath, (ImageView) v.findViewById(R.id.thumbImage), displayOptions, null);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				selPhotoListLayout.addView(v);
				
				// item spacing
				View spacingView = new View(this);
				// A 3 dp spacer follows each thumbnail, including the last one.
				spacingView.setLayoutParams(new ViewGroup.LayoutParams(PageRenderer.dpToPx(this, 3f), ViewGroup.LayoutParams.MATCH_PARENT));
				selPhotoListLayout.addView(spacingView);
				
				// Deleting from the strip removes the bookmark, redraws the strip, and notifies
				// the grid adapter so that the cell's overlay is hidden too.
				v.findViewById(R.id.btnSelItemDelete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
						refreshSelectionView();
						adapter.notifyDataSetChanged();
					}
				});
			}
			// Set selection info.
			((TextView) findViewById(R.id.txtSelInfo)).setText(Html.fromHtml("<font color='#ffc73c'>" + BookmarkStore.bookmarks.size() + "</font>장" + " / " + "<font color='#ffffff'>" + imageCount + "</font>장"));
			// Update the selection title by concatenating the selected photo numbers.
			if (BookmarkStore.bookmarks.size() > 0)
				((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택" + "(" + BookmarkStore.bookmarks.size() + "장" + ")");
			else
				((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");
	
			// Make scroll for last position.
			final HorizontalScrollView scrollView = findViewById(R.id.selScrollView);
			// Posting the scroll defers it until the new children have been laid out, so the
			// scroll reaches the true right edge.
			scrollView.post(new Runnable() {
			    public void run() {
			    	scrollView.fullScroll(View.FOCUS_RIGHT);
			    } 
			});
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}

		// Update selection information.
		((TextView)findViewById(R.id.txtSelInfo)).setText(Html.fromHtml("<font color='#ffc73c'>" + PhotoCache.itemIds.size() + "</font>장" + " / " + "<font color='#ffffff'>" + imageCount + "</font>장"));
		// Update the selection title.
		if (PhotoCache.itemIds.size() > 0)
			((TextView)findViewById(R.id.txtDetailTitle)).setText("사진선택");
		else
			((TextView)findViewById(R.id.txtDetailTitle)).setText("사진선택");

		// Make scroll for last position.
		final HorizontalScrollView scrollView = findViewById(R.id.selScrollView);
		scrollView.post(new Runnable() {
		    public void run() { 
		    	scrollView.fullScroll(View.FOCUS_RIGHT);
		    } 
		});
	}
	
	/**
	 * Walks the grid in order and adds every unpicked item that passes the format and minimum-size
	 * tests, stopping once the store holds exactly imageCount picks; the strip and grid are then
	 * refreshed once.
	 */
	public final void selectEligiblePhotos() {
		int cnt = 0;
		if (sourceType == 0) cnt = PhotoCache.countItemsInAlbum(selDirId);
		else cnt = BookmarkStore.sessions.elementAt(sourceType).count;
		for (int i = 0; i < cnt; i++) {
			int w = 0, h = 0;
			String ext = null;
			PhotoItem photo = null;
			EntryList.ListEntry entry = null;
			Bookmark bookmark = new Bookmark();
			if (sourceType == 0) {
				photo = PhotoCache.items.elementAt(photoIndexes[i]);
				w = photo.width;
				h = photo.height;
				ext = photo.extension;
				bookmark.page = 0;
				bookmark.bookId = photo.id;
			}
			else {
				entry = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
				w = entry.width;
				h = entry.height;
				ext = entry.imageUrl;
				bookmark.page = sourceType;
				bookmark.bookId = entry.entryId;
			}
			// Items already picked are skipped so that a bookmark is never added twice.
			if (BookmarkStore.contains(BookmarkStore.bookmarks, bookmark)) continue;
			if (w > h) {
				int tmp = h;
				h = w;
				w = tmp;
			}
			if (w >= minWidth && h >= minHeight &&
					(ext.toLowerCase().equals("jpg") ||
					ext.toLowerCase().equals("jpeg") ||
					ext.toLowerCase().equals("png"))) {
				BookmarkStore.bookmarks.add(bookmark);
				if (sourceType == 0) photo.selected = true;
				else Objects.requireNonNull(entry);
				if (BookmarkStore.bookmarks.size() == imageCount) break;
			}
		}
		refreshSelectionView();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches the four buttons whose listeners onCreate attached.
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
			
		case R.id.btnAllRemoveSelected:
			// Clears each local photo's selected flag first, then empties the list, so the flags
			// and the store stay in step.
			for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
				Bookmark bookmark = BookmarkStore.bookmarks.get(i);
				if (bookmark.page == 0) {
					PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
					photo.selected = false;
				} else {
					EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
					Objects.requireNonNull(entry);
				}
			}
			BookmarkStore.bookmarks.clear();
			refreshSelectionView();
			adapter.notifyDataSetChanged();
			break;
				
		case R.id.btnNext: {
			Dialog dialog;
			// Next requires exactly imageCount picks; zero and any other count each show their own
			// message.
			if (BookmarkStore.bookmarks.size() == 0)
				dialog = new OkMessageDialog(this, "사진을 선택해 주십시오.");// Please select a picture.
			else if (BookmarkStore.bookmarks.size() != imageCount) {
				OkMessageDialog dlg = new OkMessageDialog(this, imageCount + "장을 선택해 주십시오.");
				dialog = dlg;
			}
			else {
				// Collect uncached sns file list.
				ArrayList<String> snsURLs = new ArrayList<String>();
				ArrayList<String> localFiles = new ArrayList<String>();
				// Loop to the selected photos and collect
				for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
					Bookmark bookmark = BookmarkStore.bookmarks.get(i);
					// Local photos already exist on disk and need no download.
					if (bookmark.page == 0) continue;
					EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
					entry.label = entry.description.split("\\?")[0].substring(7).replace("/", "_");
					// A file already stored under the session's share path is reused and not
					// downloaded again.
					if (FileUtils.exists(new File(StoragePaths.snsSharePaths[bookmark.page] + entry.label))) continue;
					// Collect
					snsURLs.add(entry.description);
					localFiles.add(StoragePaths.snsSharePaths[bookmark.page] + entry.label);
				}
				// Check is there any photos to be downloaded from internet.
				if (snsURLs.size() != 0) {
					ImportTask task = new ImportTask();
					task.remoteUrls = snsURLs;
					task.localPaths = localFiles;
					task.execute();
				}
				else {
					setResult(Activity.RESULT_OK);
					finish();
					overridePendingTransition(0, 0);
				}
				return;
			}
			dialog.show();
			break;
		}
			
		case R.id.btnAllSelect: {
			// Select-all first scans every item to collect warnings, and only then picks, either
			// at once or after the warning dialog closes.
			int cnt = sourceType == 0 ? PhotoCache.countItemsInAlbum(selDirId) : BookmarkStore.sessions.elementAt(sourceType).count;
			// When the selection is already full, nothing happens.
			if (BookmarkStore.bookmarks.size() >= imageCount) break;
			PhotoWarningDialog dialog = new PhotoWarningDialog(this);
			for (int i = 0; i < cnt; i++) {
				int w, h;
				String ext, path;
				Long entryId;
				int page;
				PhotoItem photo = null;
				EntryList.ListEntry entry = null;
				if (sourceType == 0) {
					photo = PhotoCache.items.elementAt(photoIndexes[i]);
					w = photo.width;
					h = photo.height;
					ext = photo.extension;
					path = photo.path;
					entryId = photo.id;
					page = 0;
				}
				else {
					entry = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
					w = entry.width;
					h = entry.height;
					ext = entry.imageUrl;
					path = entry.tag;
					entryId = entry.entryId;
					page = sourceType;
				}
				// check is already selected
				boolean selected = false;
				// Already-picked items are matched by both bookId and page, so the same id from a
				// different source does not count as a match.
				for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
					if (BookmarkStore.bookmarks.get(j).bookId.equals(entryId) && BookmarkStore.bookmarks.get(j).page == page) {
						selected = true;
						break;
					}
				}
				if (selected) continue;
				// Check width, height
				if (w > h) {
					int tmp = h;
					h = w;
					w = tmp;
				}
				if (!ext.toLowerCase().equals("jpg") &&
						!ext.toLowerCase().equals("jpeg") &&
						!ext.toLowerCase().equals("png")) {
					// Each failing item adds one path and one reason to the shared dialog, and
					// later tests are skipped for it.
					dialog.paths.add(path);
					dialog.reasons.add("PNG");
					continue;
				}
				if (w < minWidth || h < minHeight) {
					dialog.paths.add(path);
					dialog.reasons.add("LOW");					
					continue;
				}
				if (w > 13000 || h > 13000) {
					dialog.paths.add(path);
					dialog.reasons.add("HIGH");
					continue;
				}
				if (sourceType == 0 && photo.size > 30 * 1024 * 1024) {
					dialog.paths.add(path);
					dialog.reasons.add("SIZE");
					continue;
				}
			}
			if (dialog.paths.size() > 0) {
				dialog.minWidth = minWidth;
				dialog.minHeight = minHeight;
				dialog.show();				
				// The listener is set after show(), but it still runs on dismissal; the picking
				// then goes ahead unless the dialog set keepSelection.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PhotoWarningDialog wdlg = (PhotoWarningDialog)dialog;
						if (wdlg == null) return;
						if (!wdlg.keepSelection) selectEligiblePhotos();
					}
				});
			}
			else
				selectEligiblePhotos();
			break;
		}
		}
	}
	
	
	/**
	 * Downloads remoteUrls[i] into localPaths[i] in the background; the two lists are parallel and
	 * must share indexes.
	 */
	public class ImportTask extends AsyncTask<Void, Integer, Void> {
		public ArrayList<String> remoteUrls = new ArrayList<String>();
		public ArrayList<String> localPaths = new ArrayList<String>();
		public int downloadedCount;
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			// The counter is reset here on the UI thread and then compared in onPostExecute with
			// the number of paths.
			downloadedCount = 0;
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}

		@Override
		public Void doInBackground (Void... killer) {
			// The loop runs over localPaths, so remoteUrls must be at least as long.
			for (int i = 0; i < localPaths.size(); i++) {
				String url = remoteUrls.get(i);
				String local = localPaths.get(i);
				try {
            		URL fileUrl = new URL(url);
    				File outFile = new File(local);
            		// Get the time.
            		long startTime = System.currentTimeMillis();
    				// Download
            		InputStream input = new BufferedInputStream(fileUrl.openConnection().getInputStream());
            		// Read the whole stream into a buffer that grows when full.
            		Preconditions.checkNonNegative(50, "Buffer capacity");
            		byte[] buffer = new byte[50];
            		int length = 0;
            		while (true) {
            			int read = input.read();
            			if (read == -1) break;
            			int newLength = length + 1;
            			if (newLength > buffer.length) {
            				byte[] grown = new byte[Math.max(buffer.length << 1, newLength)];
            				System.arraycopy(buffer, 0, grown, 0, length);
            				buffer = grown;
            			}
            			buffer[length] = (byte) read;
            			length = newLength;
            		}
    				// Writes a copy trimmed to exactly length bytes; an IOException for one file
    				// skips its count and the loop goes on to the next file.
    				FileOutputStream out = new FileOutputStream(outFile);
                    byte[] bites = new byte[length];
                    if (length > 0) System.arraycopy(buffer, 0, bites, 0, length);
    				out.write(bites);
    				out.close();
	        		downloadedCount++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute (Void result) {
			super.onPostExecute(result);
			
			// If any file failed, the whole pick is cancelled with RESULT_CANCELED, even when the
			// other files downloaded.
			if (downloadedCount != localPaths.size()) {
				Log.e("TEST", "SNS file importing error.");
				Toast.makeText(ImageActivity.this, "SNS 파일다운 오유.", Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				finish();
				overridePendingTransition(0, 0);
				return;
			}
			// Stop loading view.
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			// Drops any pending message 0 on the inherited loadingHandler before leaving the
			// screen.
			loadingHandler.removeMessages(0);
			try {
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(0, 0);
			} catch (OutOfMemoryError e) {
				Toast.makeText(ImageActivity.this, "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onBackPressed () {
		// Both branches return RESULT_CANCELED, and finish() is called without
		// super.onBackPressed.
		if (selAlbum == null)
			setResult(Activity.RESULT_CANCELED);
		else
			setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
}
