/*
 * Lets the user pick photos for a photo book from the phone's MediaStore or from one of four SNS
 * sources, and hands them back to the calling activity. Selections live in the shared static list
 * BookmarkStore.bookmarks: page 0 means a phone photo identified by its media id, and pages 1 to 4
 * mean an entry in the matching element of BookmarkStore.sessions. sourceMode uses the same
 * numbers to decide what the grid shows. Phone photos are loaded from MediaStore into
 * PhotoBookRegistry on a background task and grouped into folders; choosing a folder fills
 * folderPhotoIndices, which PhotoAdapter uses to map grid positions to photos. Each candidate is
 * checked for extension, minimum size, a 13000-pixel side limit and a 30 MB size limit before it
 * can be selected. Finishing turns bookmarks into PlacedImage records, downloads SNS images not
 * yet stored locally with SnsImportTask, and returns either PHOTO_BOOK or SelFile in the result
 * intent.
 */
package fenralix.app.photobook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CartAndText;

import app.network.MiscUtils;

import book.ParcelAndListHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList.ListEntry;
import app.model.PlacedImage;
import app.model.Project;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.photobook.PhotoBookRegistry.PhotoFileInfo;
import fenralix.app.photobook.PhotoBookRegistry.UsageEntry;
import fenralix.app.photoprint.PhotoCache;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.OkMessageDialog;
import app.upload.PhotoWarningDialog;

import files.FileUtils;
import imagetarget.ImageViewTarget;
import imagerequest.ImageRequestManager;

public class PhotoSelectMainActivity extends FenralixBaseActivity implements OnClickListener {

	public static final int DEFAULT_INDEX = 0;
	public String title;

	/**
	 * Result of the most recent MediaStore query; each call to loadMediaStore replaces it.
	 */
	public Cursor cursor = null;
	/**
	 * Row count of the last MediaStore query, including rows whose path fails to parse and so
	 * never reach photoFiles.
	 */
	public int mediaCount;
	/**
	 * Slot of the open phone folder; compared against UsageEntry.slot and
	 * PhotoFileInfo.groupIndex, which hold the same numbering.
	 */
	public int selectedFolderId;
	/**
	 * Maps a grid position in the open folder to an index in PhotoBookRegistry.photoFiles; rebuilt
	 * on each folder click, so it is only valid for the current selectedFolderId.
	 */
	public int[] folderPhotoIndices;

	public LinearLayout galleryContainer;
	public LinearLayout selectedPhotoLayout;
	public ScrollView galleryScroll;
	public GridView imageGrid;

	/**
	 * 0 shows phone photos; 1 to 4 name an SNS source, and the same number indexes
	 * BookmarkStore.sessions, StoragePaths.SNS_DIRS and Bookmark.page.
	 */
	public int sourceMode;
	/**
	 * Request codes checked in onActivityResult; each SNS login code maps back to the source
	 * number declared just above.
	 */
	public int reloadRequest = 1;
	public int kakaoSource = 1;
	public int googleSource = 2;
	public int facebookSource = 3;
	public int instagramSource = 4;
	public int kakaoRequest = 21;
	public int googleRequest = 22;
	public int facebookRequest = 23;
	public int instagramRequest = 24;

	/**
	 * Exact number of photos Next demands; set to 1 when replacing a single photo, else to the
	 * book's page limit.
	 */
	public int maxSelect = 1;
	/**
	 * Placeholder sizes; onCreate replaces both from the book's layout type before any check runs.
	 */
	public int minWidth = 370;
	public int minHeight = 760;
	/**
	 * Side length in pixels of each square grid cell, computed in onCreate from the display width.
	 */
	public int thumbSize;
	public PhotoAdapter photoAdapter;

	public Project photoBook = null;
	/**
	 * True when the caller wants one replacement photo returned as SelFile instead of a whole
	 * PHOTO_BOOK.
	 */
	public boolean changePhotoBook = false;

	/**
	 * When true, photos whose short side is under minWidth or long side under minHeight are
	 * rejected or warned about.
	 */
	public boolean checkMinSize = true;

	// Waits until the gallery list has been laid out before filling it
	public final Handler handler;

	public PhotoSelectMainActivity() {
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				// Zero width means the list has not been laid out yet, so the same message is
				// re-posted after 50 ms until it has.
				if (PhotoSelectMainActivity.this.galleryContainer.getWidth() <= 0) {
					PhotoSelectMainActivity.this.handler.sendEmptyMessageDelayed(0, 50L);
				} else {
					PhotoSelectMainActivity.this.renderGalleryList();
					// Once the folder rows exist, the pending message 0 on the base activity's
					// loadingHandler is dropped and the loading overlay hidden.
					PhotoSelectMainActivity.this.loadingHandler.removeMessages(0);
					PhotoSelectMainActivity.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
				return true;
			}
		});
	}

	/**
	 * Reads the book from the intent, sizes the grid, wires every button to onClick, starts
	 * loading MediaStore in the background and shows any bookmarks already in the shared list.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_select_main);

		// The PHOTO_BOOK extra must be present in both modes, since its layoutType is read below
		// even when changePhotoBook is set.
		photoBook = (Project)getIntent().getSerializableExtra("PHOTO_BOOK");
		changePhotoBook = getIntent().getBooleanExtra("CHANGE_PHOTOBOOK_PHOTO", false);

		if(changePhotoBook) {
			title = getIntent().getStringExtra("TITLE");
			if (title != null && !title.equals("")) {
				((TextView) findViewById(R.id.txtDetailTitle)).setText(title);
			}

			maxSelect = 1;
		} else {
			maxSelect = photoBook.pageLimit;	// 선택할수있는 최대페지수
		}

		// The smaller side of a candidate is later compared with minWidth and the larger with
		// minHeight, because every check first swaps width and height so width is not larger.
		minWidth = AppUtils.scaleWidth(PageRenderer.getSizeLabel4(photoBook.layoutType), 100);
		minHeight = AppUtils.scaleHeight(PageRenderer.getSizeLabel4(photoBook.layoutType), 100);

		galleryContainer = findViewById(R.id.layoutList);
		LinearLayout loading = findViewById(R.id.layoutLoading);
		selectedPhotoLayout = findViewById(R.id.selPhotoList);

		ImageView listLoadingImage = findViewById(R.id.imgLoading);
		ImageViewTarget listLoadingTarget = new ImageViewTarget(listLoadingImage);
		ImageRequestManager.with(this).load(R.raw.loading_icon).into(listLoadingTarget);

		galleryScroll = findViewById(R.id.GalleryList);
		imageGrid = findViewById(R.id.ImageGrid);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
		findViewById(R.id.btnAllSelect).setOnClickListener(this);
		findViewById(R.id.btnSNSPhone).setOnClickListener(this);
		findViewById(R.id.btnSNSKakao).setOnClickListener(this);
		findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
		findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
		findViewById(R.id.btnSNSInstagram).setOnClickListener(this);

		((Button) findViewById(R.id.btnAllSelect)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.INVISIBLE);

		View buttonNext = findViewById(R.id.btnNext);
		// With a single photo wanted there is no Next step; in replace mode the grid tap handler
		// returns the photo directly.
		if(maxSelect == 1)
		{
			buttonNext.setVisibility(View.GONE);
			findViewById(R.id.layoutBottom).setVisibility(View.GONE);
		}
		else
		{
			buttonNext.setVisibility(View.VISIBLE);
			findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
		}

		if(PhotoCache.itemIds.size() > 0)
			((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");

		int displayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		int spacing = this.getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
		// Cells share the width left after (columns + 1) gaps; for example 1080 px, 3 columns and
		// 10 px spacing give (1080 - 4*10) / 3 = 346 px.
		thumbSize = (displayWidth - (this.getResources().getInteger(R.integer.grid_col_count)+1)*spacing)/this.getResources().getInteger(R.integer.grid_col_count);

		if(photoAdapter == null) {
			photoAdapter = new PhotoAdapter();
			imageGrid.setAdapter(photoAdapter);
		} else {
			photoAdapter.notifyDataSetChanged();
		}

		// The task fills PhotoBookRegistry off the UI thread and then messages handler, which
		// builds the folder list once layout is done.
		new LoadMediaTask().execute();

		// BookmarkStore.bookmarks is static, so selections made before this activity opened are
		// shown straight away.
		refreshSelectedView();
	}

	/**
	 * Routes every button; branches that return skip the closing overridePendingTransition, which
	 * only runs after a break.
	 */
	@Override
	public void onClick( View v ) {
		int id = v.getId();
		Intent intent = null;
		int resultCode = 0;

		switch(id) {
			case R.id.btnBack:
				onBackPressed();
				return;
			case R.id.btnNext:
				// Next requires exactly maxSelect bookmarks; with maxSelect 20, both 0 and 19
				// selections stop here with a dialog.
				if(BookmarkStore.bookmarks.size() == 0){
					OkMessageDialog d = new OkMessageDialog(this, "사진을 선택해 주십시오.");
					d.show();
					return;
				} else if(BookmarkStore.bookmarks.size() != maxSelect){
					OkMessageDialog d = new OkMessageDialog(this, maxSelect + "장을 선택해 주십시오.");
					d.show();
					return;
				}

				photoBook.images.clear();
				// nChildNum[i] is always i, so every lookup through it reads the same bookmark as
				// the loop index.
				int nChildNum[] = new int[BookmarkStore.bookmarks.size()];
				for(int i = 0; i < BookmarkStore.bookmarks.size(); i++){
					nChildNum[i] = i;
				}

				for(int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
					Bookmark bitem = BookmarkStore.bookmarks.get(i);
					PlacedImage item = new PlacedImage();

					// Page 0 bookmarks refer to phone photos by media id. Other pages refer to an
					// entry of that SNS session's entry list by its entry id.
					if(bitem.page == 0) {
						PhotoFileInfo pfi = PhotoBookRegistry.findPhotoById(bitem.bookId);

						pfi = PhotoBookRegistry.findPhotoById(BookmarkStore.bookmarks.get(nChildNum[i]).bookId);
						// A selected photo gone from the device leaves the selection; another is asked for.
						if(pfi == null) {
							BookmarkStore.remove(BookmarkStore.bookmarks, bitem);
							refreshSelectedView();
							new OkMessageDialog(this, maxSelect + "장을 선택해 주십시오.").show();
							return;
						}
						// sourceUri was filled by loadMediaStore with the formatted DATE_TAKEN, so
						// the image label is the photo's date.
						item.timestamp = pfi.photoId;
						item.filePath = pfi.path;
						item.mode = AppUtils.getExifRotation(item.filePath);
						item.label = pfi.sourceUri;
					} else {
						bitem = BookmarkStore.bookmarks.get(nChildNum[i]);
						// SNS images are stored under the source's directory in
						// StoragePaths.SNS_DIRS plus the entry tag; rotation is read from
						// entry.description.
						ListEntry entry = BookmarkStore.sessions.elementAt(bitem.page).findEntry(bitem.bookId);

						item.timestamp = entry.entryId;
						item.filePath = StoragePaths.SNS_DIRS[bitem.page] + entry.tag;
						item.mode = AppUtils.getExifRotation(entry.description);
						item.label = entry.url;
					}

					photoBook.images.add(item);
				}

				ArrayList<String> imgUrls = new ArrayList<String>();
				ArrayList<String> imgPaths = new ArrayList<String>();

				// Second pass: only SNS bookmarks whose local file does not exist yet are
				// collected for download.
				for(int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
					Bookmark bookmark = BookmarkStore.bookmarks.get(i);
					if(bookmark.page == 0) {
						continue;
					}

					ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).findEntry(bookmark.bookId);

					File file = new File(StoragePaths.SNS_DIRS[bookmark.page] + entry.tag);
					if (!FileUtils.exists(file)) {
						// The entry description and the target path under the source directory are
						// passed to helpers together with imgUrls and imgPaths, which then become
						// the download task's remote URLs and local paths.
						ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(imgUrls, entry.description).append(StoragePaths.SNS_DIRS[bookmark.page]), entry.tag, imgPaths);
					}
				}

				// photoBook.images is already complete here; the task downloads the missing files
				// and then finishes with PHOTO_BOOK itself.
				if (imgUrls.size() != 0) {
					SnsImportTask task = new SnsImportTask();
					task.remoteUrls = imgUrls;
					task.localPaths = imgPaths;
					task.execute();
					return;
				}
				intent = new Intent();
				intent.putExtra("PHOTO_BOOK", photoBook);
				resultCode = RESULT_OK;
				setResult(resultCode, intent);
				finish();
				break;
			case R.id.btnSNSKakao:
				if(maxSelect != 1){
					((Button)this.findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
					((Button)this.findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
				}
				// An empty session (count 0) means the source has not been loaded yet, so its
				// login screen is opened and onActivityResult switches to it on success.
				if(BookmarkStore.sessions.elementAt(1).count == 0) {
					intent = new Intent(this, NewKaKaoLoginActivity.class);
					startActivityForResult(intent, kakaoRequest);
				} else {
					sourceMode = kakaoSource;
					imageGrid.setVisibility(View.VISIBLE);
					photoAdapter.notifyDataSetChanged();
					updateSnsTabs();
					return;
				}
				break;
			case R.id.btnSNSGoogle:
				if(maxSelect != 1){
					((Button)this.findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
					((Button)this.findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
				}
				if(BookmarkStore.sessions.elementAt(2).count == 0) {
					intent = new Intent(this, GoogleSignInActivity.class);
					startActivityForResult(intent, googleRequest);
				} else {
					sourceMode = googleSource;
					imageGrid.setVisibility(View.VISIBLE);
					photoAdapter.notifyDataSetChanged();
					updateSnsTabs();
					return;
				}
				break;
			case R.id.btnSNSFacebook:
				if(maxSelect != 1){
					((Button)this.findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
					((Button)this.findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
				}
				if(BookmarkStore.sessions.elementAt(3).count == 0) {
					intent = new Intent(this, FacebookLoginActivity.class);
					startActivityForResult(intent, facebookRequest);
				} else {
					sourceMode = facebookSource;
					imageGrid.setVisibility(View.VISIBLE);
					photoAdapter.notifyDataSetChanged();
					updateSnsTabs();
					return;
				}
				break;
			case R.id.btnSNSInstagram:
				if(maxSelect != 1){
					((Button)this.findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
					((Button)this.findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
				}
				if(BookmarkStore.sessions.elementAt(4).count == 0) {
					intent = new Intent(this, InstagramLoginActivity.class);
					startActivityForResult(intent, instagramRequest);
				} else {
					sourceMode = instagramSource;
					imageGrid.setVisibility(View.VISIBLE);
					photoAdapter.notifyDataSetChanged();
					updateSnsTabs();
					return;
				}
				break;
			// Returns to the folder list; the select-all buttons are hidden because they act on
			// the grid's current contents.
			case R.id.btnSNSPhone:
				sourceMode = 0;
				galleryScroll.setVisibility(View.VISIBLE);
				((Button)this.findViewById(R.id.btnAllSelect)).setVisibility(View.INVISIBLE);
				((Button)this.findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.INVISIBLE);
				imageGrid.setVisibility(View.GONE);
				photoAdapter.notifyDataSetChanged();
				updateSnsTabs();
				return;
			case R.id.btnAllRemoveSelected:
				for(int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
					Bookmark bookmark = BookmarkStore.bookmarks.get(i);

					if(bookmark.page == 0) {
						PhotoBookRegistry.findPhotoById(bookmark.bookId);
					} else {
						BookmarkStore.sessions.elementAt(bookmark.page).findEntry(bookmark.bookId);
					}
				}
				// The shared list is cleared for every source at once, not just the one currently
				// on screen.
				BookmarkStore.bookmarks.clear();
				refreshSelectedView();
				photoAdapter.notifyDataSetChanged();
				return;
			case R.id.btnAllSelect:
				// A full selection makes select-all do nothing, with no dialog.
				if(BookmarkStore.bookmarks.size() == maxSelect)
					return;
				int count;
				if(sourceMode == 0) {
					count = PhotoBookRegistry.countPhotosInSlot(selectedFolderId);
				} else {
					count = BookmarkStore.sessions.elementAt(sourceMode).count;
				}
				PhotoWarningDialog warningImageSize = new PhotoWarningDialog(this);
				// Pass one only gathers warnings for candidates not yet selected; autoSelectPhotos
				// does the selecting and skips the same photos again.
				for(int i=0; i<count; i++) {
					Long idx;
					int width, height;
					String url, path;
					long size;
					int page;
					if(sourceMode == 0) {
						PhotoFileInfo entry = PhotoBookRegistry.photoFiles.elementAt(folderPhotoIndices[i]);
						idx = entry.photoId;
						width = entry.width;
						height = entry.height;
						url = entry.extension;
						path = entry.path;
						page = 0;
						size = entry.lastModified;
					} else {
						ListEntry entry = BookmarkStore.sessions.elementAt(sourceMode).entries.get(i);
						idx = entry.entryId;
						width = entry.width;
						height = entry.height;
						url = entry.imageUrl;
						path = entry.description;
						page = sourceMode;
						size = 30*1024*1024;
					}

					if(page == 0) {
						warningImageSize.fromSns = false;
					} else {
						warningImageSize.fromSns = true;
					}

					boolean bHas = false;
					for(int j=0; j<BookmarkStore.bookmarks.size(); j++) {
						if(BookmarkStore.bookmarks.get(j).bookId.equals(idx) && BookmarkStore.bookmarks.get(j).page == page) {
							bHas = true;
							break;
						}
					}
					if(!bHas) {
						// Normalise so width is the short side; 4000x3000 becomes 3000x4000 before
						// being compared with minWidth and minHeight.
						if (width > height) {
							int temp = width;
							width = height;
							height = temp;
						}

						// For phone photos url holds the file extension, for SNS entries the image
						// URL, so the SNS test compares the whole URL with these three words.
						if(!(url.toLowerCase().equals("jpg") || url.toLowerCase().equals("jpeg") || url.toLowerCase().equals("png"))) {
							warningImageSize.paths.add(path);
							warningImageSize.reasons.add("PNG");
						} else if(checkMinSize && (width < minWidth || height < minHeight)) {
							warningImageSize.paths.add(path);
							warningImageSize.reasons.add("LOW");
						} else if(width <= 13000 && height <= 13000) {
							// SNS entries use a size of exactly 30*1024*1024 = 31457280, which is
							// not greater than the limit, so only phone photos can get SIZE.
							if(size > 30 * 1024 * 1024) {
								warningImageSize.paths.add(path);
								warningImageSize.reasons.add("SIZE");
							}
						} else {
							warningImageSize.paths.add(path);
							warningImageSize.reasons.add("HIGH");
						}
					}
				}

				// With warnings, auto-selection waits for the dialog and runs only when it was
				// dismissed without its closed flag set.
				if (warningImageSize.paths.size() > 0) {
					warningImageSize.minWidth = minWidth;
					warningImageSize.minHeight = minHeight;
					warningImageSize.show();

					warningImageSize.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							PhotoWarningDialog pDialog = (PhotoWarningDialog) dialog;
							if(pDialog == null) return;
							if(!pDialog.closed) {	// close가 아니면
								autoSelectPhotos();
							}
						}
					});
				} else {
					autoSelectPhotos();
				}
				return;
			default:
				return;
		}

		// Reached only through a break: after Next finishes without downloads, or after starting
		// an SNS login activity.
		overridePendingTransition(0, 0);
	}

	/**
	 * Any back navigation cancels; the caller receives no data.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Rebuilds PhotoBookRegistry.photoFiles and usageEntries from MediaStore, newest DATE_TAKEN
	 * first. Returns false only when the query yields no cursor (the activity is then finished);
	 * an exception partway through returns true with whatever was gathered. Runs on a background
	 * thread from LoadMediaTask and on the UI thread from folder clicks.
	 */
	public boolean loadMediaStore() {
		try {
			// Both lists are cleared first, so calling this again replaces earlier data instead of
			// adding duplicates.
			PhotoBookRegistry.usageEntries.clear();
			PhotoBookRegistry.photoFiles.clear();

			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.ImageColumns.DATE_TAKEN};
			String sort = MediaStore.Images.ImageColumns.DATE_TAKEN + " desc";
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection,
					null,
					null,
					sort);

			if(cursor == null) {
				finish();
				return false;
			}

			int idx = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int indexOfSize = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
			int indexOfData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			int indexOfDate = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
			mediaCount = cursor.getCount();
			for(int i = 0; i < mediaCount; i++) {
				cursor.moveToPosition(i);
				cursor.getInt(idx);

				PhotoFileInfo entry = new PhotoFileInfo();

				entry.photoId = cursor.getInt(idx);
				// lastModified receives the SIZE column in bytes, which the 30 MB checks compare
				// against.
				entry.lastModified = cursor.getLong(indexOfSize);

				if(indexOfDate != -1) {
					entry.dateAdded = cursor.getLong(indexOfDate);
					// Rows without a DATE_TAKEN column keep the default dateAdded and a null
					// sourceUri.
					entry.sourceUri = PageRenderer.formatDate(new Date(entry.dateAdded));
				}

				if(entry.parsePath(cursor.getString(indexOfData))) {
					int slot;
					// The folder path is the full path up to the file name, e.g. a photo in
					// /DCIM/Camera/ gets the label /DCIM/Camera/.
					int s = entry.path.lastIndexOf(entry.fileName);
					String path = entry.path.substring(0, s);
					slot = PhotoBookRegistry.findEntryId(path);
					// A new folder takes the cursor position of its first, newest photo as slot
					// and that photo as cover (stamp); with rows 0 and 2 in Camera and row 1 in
					// Download, Camera gets slot 0, Download slot 1, and row 2 joins slot 0.
					if(slot < 0) {
						slot = i;

						UsageEntry usageEntry = new UsageEntry();
						usageEntry.slot = slot;
						usageEntry.label = path;
						usageEntry.category = entry.folderName;
						usageEntry.stamp = entry.photoId;
						usageEntry.hits = 1;
						if(PhotoBookRegistry.usageEntries == null)
							PhotoBookRegistry.usageEntries = new Vector<UsageEntry>();
						PhotoBookRegistry.usageEntries.add(usageEntry);
					}
					// Slots are cursor positions, not photoFiles indices, so they can differ when
					// earlier rows were skipped and can change after the next reload.
					entry.groupIndex = slot;
					PhotoBookRegistry.photoFiles.add(entry);
				}
			}
		} catch(Exception e) {
			return true;
		}
		return true;
	}

	/**
	 * Adds, in display order, each candidate from the current source that is not yet selected and
	 * passes every check, stopping once maxSelect bookmarks exist; rejected photos are skipped
	 * without any message.
	 */
	public final void autoSelectPhotos() {
		int selectCount;
		if(sourceMode == 0) {
			selectCount = PhotoBookRegistry.countPhotosInSlot(selectedFolderId);
		} else {
			selectCount = BookmarkStore.sessions.elementAt(sourceMode).count;
		}

		for(int i = 0; i < selectCount; i++) {
			if(BookmarkStore.bookmarks.size() >= maxSelect)
				break;

			Bookmark item = new Bookmark();
			int width;
			int height;
			String url;
			long size = 0;
			PhotoFileInfo pfi = null;
			ListEntry entry = null;
			if(sourceMode == 0) {
				pfi = PhotoBookRegistry.photoFiles.elementAt(folderPhotoIndices[i]);
				width = pfi.width;
				height = pfi.height;
				item.page = 0;
				item.bookId = pfi.photoId;
				url = pfi.extension;
				size = pfi.lastModified;
			} else {
				entry = BookmarkStore.sessions.elementAt(sourceMode).entries.get(i);
				width = entry.width;
				height = entry.height;
				item.page = sourceMode;
				item.bookId = entry.entryId;
				url = entry.imageUrl;
				// The fixed SNS size equals the limit and is not rejected by the 30 MB check
				// below.
				size = 30*1024*1024;
			}

			if(!BookmarkStore.contains(BookmarkStore.bookmarks, item)){
				if (width > height) {
					int temp = width;
					width = height;
					height = temp;
				}

				// Rejection order is size, extension, then the 13000-pixel and 30 MB limits; any
				// failure skips the photo.
				if (checkMinSize && (width < minWidth || height < minHeight)) {
					continue;
				}

				if(!(url.toLowerCase().equals("jpg") || url.toLowerCase().equals("jpeg") || url.toLowerCase().equals("png"))) {
					continue;
				} else if(width > 13000 || height > 13000) {
					continue;
				} else if(size > 30*1024*1024){
					continue;
				}

				BookmarkStore.bookmarks.add(item);
			}
		}
		refreshSelectedView();
		photoAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the strip of selected thumbnails from the shared bookmark list, each with a delete
	 * button, then refreshes the count text and scrolls to the end.
	 */
	public final void refreshSelectedView() {
		selectedPhotoLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);

		for(int i=0; i<BookmarkStore.bookmarks.size(); i++) {
			final Bookmark item = BookmarkStore.bookmarks.get(i);
			View imageView = inflater.inflate(R.layout.selphoto_selitem, null);

			String uri;
			if(item.page == 0) {
				PhotoFileInfo pfi = PhotoBookRegistry.findPhotoById(item.bookId);
				// A bookmark whose photo or entry can no longer be found is not drawn but stays in
				// the list and still counts toward the total.
				if(pfi == null) continue;
				uri = "file://" + pfi.path;
			} else {
				ListEntry photoObject = BookmarkStore.sessions.elementAt(item.page).
						findEntry(item.bookId);
				if(photoObject == null) continue;
				uri = photoObject.tag;
			}

			try {
				imageLoader.displayImage(uri, (ImageView) imageView.findViewById(R.id.thumbImage),
						displayOptions, null);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			selectedPhotoLayout.addView(imageView);
			// A 3 dp spacer follows each thumbnail.
			View splitterView = new View(this);
			splitterView.setLayoutParams(
					new ViewGroup.LayoutParams(
							PageRenderer.dpToPx(this, 3.0F),
							ViewGroup.LayoutParams.MATCH_PARENT));

			selectedPhotoLayout.addView(splitterView);
			View closeView = imageView.findViewById(R.id.btnSelItemDelete);
			closeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting rebuilds this strip and redraws the grid so the cell's selected
					// overlay disappears.
					BookmarkStore.remove(BookmarkStore.bookmarks, item);
					refreshSelectedView();
					if(photoAdapter == null) {
						photoAdapter = new PhotoAdapter();
						imageGrid.setAdapter(photoAdapter);
					} else {
						photoAdapter.notifyDataSetChanged();
					}

					// Then searches each LinearLayout child of galleryContainer for an ImageView
					// whose Long tag equals the removed bookmark id and clears its drawable,
					// stopping at the first match.
					for(int i=0; i<galleryContainer.getChildCount(); i++) {
						View galleryView = galleryContainer.getChildAt(i);
						if(!(galleryView instanceof LinearLayout))
							continue;
						LinearLayout lGalleryView = (LinearLayout) galleryView;

						for(int j=0; j<lGalleryView.getChildCount(); j++) {
							View itemView = lGalleryView.getChildAt(j);
							if(!(itemView instanceof ImageView))
								continue;
							ImageView imageView = (ImageView) itemView;
							Log.e("PhotoSelectImage", (Long) imageView.getTag() + ", " + item.bookId);
							if(((Long) imageView.getTag()).equals(item.bookId)) {
								imageView.setImageDrawable(null);
								return;
							}
						}
					}
				}
			});
		}

		// Shows "selected / maximum", e.g. 3 of 20, with the selected count in yellow and the
		// maximum in white.
		if(findViewById(R.id.txtSelInfo) != null && BookmarkStore.bookmarks != null) {
			TextView infoView = findViewById(R.id.txtSelInfo);
			StringBuilder sb = new StringBuilder();
			sb.append("<font color='#ffc73c'>");
			sb.append(BookmarkStore.bookmarks.size());
			sb.append("</font>장 / ");
			sb.append("<font color='#ffffff'>");
			sb.append(maxSelect);
			sb.append("</font>장");
			infoView.setText(Html.fromHtml(sb.toString()));
			PhotoCache.itemIds.size();

			((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");

			// Posted so the scroll runs after the new thumbnails are laid out, keeping the latest
			// addition in view.
			final HorizontalScrollView scrollView = findViewById(R.id.selScrollView);
			scrollView.post(new Runnable(){
				@Override
				public void run(){
					scrollView.fullScroll(View.FOCUS_RIGHT);
				}
			});
		}
	}

	/**
	 * Runs loadMediaStore in the background; the result is kept in loaded because onPostExecute
	 * receives no value.
	 */
	public class LoadMediaTask extends AsyncTask<Void, Void, Void>
	{
		public boolean loaded = false;
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			loaded = loadMediaStore();
			return null;
		}

		@Override
		protected void onPostExecute( Void result )
		{
			if( isCancelled() == true )
				return;
			// The handler waits for galleryContainer to have a width, then builds the folder list.
			handler.sendEmptyMessage(0);
			// Shown when the query produced no cursor; the activity has already been asked to
			// finish.
			if(!loaded) {
				Toast.makeText(PhotoSelectMainActivity.this, "내장 메모리 연결을 해제하신후 사용해 주십시오.",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * A successful SNS login switches the grid to that source; reloadRequest rebuilds the folder
	 * list whatever the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			if(requestCode == reloadRequest) {
				renderGalleryList();
				return;
			} else if(requestCode == kakaoRequest) {
				sourceMode = kakaoSource;
			} else if(requestCode == googleRequest) {
				sourceMode = googleSource;
			} else if(requestCode == facebookRequest) {
				sourceMode = facebookSource;
			} else if(requestCode == instagramRequest) {
				sourceMode = instagramSource;
			} else {
				return;
			}
			// The SNS grid replaces the folder list, which is only shown again by the phone
			// button.
			imageGrid.setVisibility(View.VISIBLE);
			galleryScroll.setVisibility(View.GONE);
		} else {
			if(requestCode == reloadRequest) {
				renderGalleryList();
				return;
			}
			// A cancelled SNS login still reaches the tab and grid refresh below, leaving
			// sourceMode unchanged.
			if(requestCode != kakaoRequest && requestCode != googleRequest
					&& requestCode != facebookRequest && requestCode != instagramRequest) {
				return;
			}
		}

		updateSnsTabs();
		photoAdapter.notifyDataSetChanged();
	}

	/**
	 * Creates one row per phone folder with its name, photo count and cover thumbnail; a click on
	 * the row opens that folder in the grid.
	 */
	public final void renderGalleryList() {
		if(PhotoBookRegistry.selectedIds.size() > 0) {
			((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");
		}

		galleryContainer.removeAllViews();
		int galleryCount = PhotoBookRegistry.usageEntries.size();
		LayoutInflater inflater = LayoutInflater.from(this);
		for(int i = 0; i < galleryCount; i++) {
			View galleryView = inflater.inflate(R.layout.selgallery_item, null);
			ImageView thumbImage = galleryView.findViewById(R.id.imgGalleryPhoto);
			UsageEntry entry = PhotoBookRegistry.usageEntries.elementAt(i);
			((TextView)galleryView.findViewById(R.id.txtGalleryName)).setText(entry.category);
			StringBuilder sb = new StringBuilder();
			// hits is the folder's photo count, started at 1 when the folder was first found in
			// loadMediaStore.
			sb.append(entry.hits).append("장");
			((TextView) galleryView.findViewById(R.id.txtTotalCount)).setText(sb.toString());

			// A missing cover photo or a loader error leaves the thumbnail empty instead of
			// aborting the list.
			try {
				String uri = "file://" + PhotoBookRegistry.findPhotoById(entry.stamp).path;
				imageLoader.displayImage(uri, thumbImage, displayOptions, null);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			View mainView = galleryView.findViewById(R.id.relativeGallery);
			// The click handler reads the slot back with (Integer) v.getTag(), so the view
			// returned here must carry entry.slot as its tag.
			MiscUtils.tagAndFindView(entry.slot, mainView, galleryView, R.id.relativeGallery).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							selectedFolderId = (Integer) v.getTag();
							galleryScroll.setVisibility(View.GONE);
							imageGrid.setVisibility(View.VISIBLE);

							if(maxSelect != 1){
								((Button)findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
								((Button)findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
							}
							// Slots may move after the reload below, so the folder is found again
							// by its path label; for example Camera at slot 0 moves to slot 1 if a
							// newer photo elsewhere now occupies cursor row 0.
							String folderLabel = findFolderLabel(selectedFolderId);
							loadMediaStore();
							if(folderLabel != null) selectedFolderId = findFolderSlot(folderLabel);
							if(PhotoBookRegistry.photoFiles == null) return;

							int selectCount = PhotoBookRegistry.countPhotosInSlot(selectedFolderId);
							folderPhotoIndices = new int[selectCount];
							int count = PhotoBookRegistry.photoFiles.size();
							for(int j = 0, idx = 0; j < count; j++) {
								PhotoFileInfo entry = PhotoBookRegistry.photoFiles.elementAt(j);
								if (entry.groupIndex == selectedFolderId) {

									// The MediaStore query does not fetch width or height, so
									// sizes are read from the file the first time a folder is
									// opened.
									if (entry.width == 0 || entry.height == 0) {
										entry.readImageSize();
									}

									folderPhotoIndices[idx] = j;
									idx++;
								}
							}
						}
					}
			);
			// The whole row gets the same handler, with its slot in the row's own tag.
			galleryView.setTag(entry.slot);
			galleryView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedFolderId = (Integer) v.getTag();
					galleryScroll.setVisibility(View.GONE);
					imageGrid.setVisibility(View.VISIBLE);

					if (maxSelect != 1) {
						((Button) findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
					}
					String folderLabel = findFolderLabel(selectedFolderId);
					loadMediaStore();
					if (folderLabel != null) selectedFolderId = findFolderSlot(folderLabel);
					if (PhotoBookRegistry.photoFiles == null) return;

					int selectCount = PhotoBookRegistry.countPhotosInSlot(selectedFolderId);
					folderPhotoIndices = new int[selectCount];
					int count = PhotoBookRegistry.photoFiles.size();
					for (int j = 0, idx = 0; j < count; j++) {
						PhotoFileInfo entry = PhotoBookRegistry.photoFiles.elementAt(j);
						if (entry.groupIndex == selectedFolderId) {

							if (entry.width == 0 || entry.height == 0) {
								entry.readImageSize();
							}

							folderPhotoIndices[idx] = j;
							idx++;
						}
					}
				}
			});
			// The splitter is hidden only under the last row.
			if(i == galleryCount - 1)
				(galleryView.findViewById(R.id.layoutSplitter)).setVisibility(View.GONE);
			galleryContainer.addView(galleryView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Returns null when no folder has this slot; the caller then keeps the old slot.
	 */
	private String findFolderLabel(int slot) {
		for (UsageEntry e : PhotoBookRegistry.usageEntries) {
			if (e.slot == slot) return e.label;
		}
		return null;
	}

	// Unlike PhotoBookRegistry.findEntryId, this leaves the folder's photo count (hits) as it is.
	private int findFolderSlot(String label) {
		for (UsageEntry e : PhotoBookRegistry.usageEntries) {
			if (e.label.equals(label)) return e.slot;
		}
		// A folder gone after the reload yields -1, which matches no photo because every
		// groupIndex is zero or more.
		return -1;
	}

	/**
	 * Resets all five tabs to their inactive icon on a grey background, then marks the tab
	 * matching sourceMode with its active icon on white.
	 */
	public void updateSnsTabs() {
		((ImageView)findViewById(R.id.ImgPhone)).setImageResource(R.drawable.sns_phone_h);
		((ImageView)findViewById(R.id.ImgKakao)).setImageResource(R.drawable.sns_kakao_h);
		((ImageView)findViewById(R.id.ImgGoogle)).setImageResource(R.drawable.sns_google_h);
		((ImageView)findViewById(R.id.ImgFacebook)).setImageResource(R.drawable.sns_facebook_h);
		((ImageView)findViewById(R.id.ImgInstagram)).setImageResource(R.drawable.sns_instagram_h);

		((LinearLayout)this.findViewById(R.id.btnSNSPhone)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
		((LinearLayout)this.findViewById(R.id.btnSNSKakao)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
		((LinearLayout)this.findViewById(R.id.btnSNSGoogle)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
		((LinearLayout)this.findViewById(R.id.btnSNSFacebook)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
		((LinearLayout)this.findViewById(R.id.btnSNSInstagram)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));

		if(sourceMode == 0) {
			((ImageView)findViewById(R.id.ImgPhone)).setImageResource(R.drawable.sns_phone);
			((LinearLayout)this.findViewById(R.id.btnSNSPhone)).setBackgroundColor(Color.parseColor("#FFffffff"));
		} else if(sourceMode == kakaoSource) {
			((ImageView)findViewById(R.id.ImgKakao)).setImageResource(R.drawable.sns_kakao);
			((LinearLayout)this.findViewById(R.id.btnSNSKakao)).setBackgroundColor(Color.parseColor("#FFffffff"));
		} else if(sourceMode == googleSource) {
			((ImageView)findViewById(R.id.ImgGoogle)).setImageResource(R.drawable.sns_google);
			((LinearLayout)this.findViewById(R.id.btnSNSGoogle)).setBackgroundColor(Color.parseColor("#FFffffff"));
		} else if(sourceMode == facebookSource) {
			((ImageView)findViewById(R.id.ImgFacebook)).setImageResource(R.drawable.sns_facebook);
			((LinearLayout)this.findViewById(R.id.btnSNSFacebook)).setBackgroundColor(Color.parseColor("#FFffffff"));
		} else if(sourceMode == instagramSource) {
			((ImageView)findViewById(R.id.ImgInstagram)).setImageResource(R.drawable.sns_instagram);
			((LinearLayout)this.findViewById(R.id.btnSNSInstagram)).setBackgroundColor(Color.parseColor("#FFffffff"));
		}
	}

	/**
	 * Feeds the photo grid from either the open phone folder or the current SNS session, and
	 * handles selection by tap.
	 */
	public class PhotoAdapter extends BaseAdapter {
		public LayoutInflater inflater;

		public PhotoAdapter() {
			inflater = (LayoutInflater) PhotoSelectMainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The count follows sourceMode, so callers must notifyDataSetChanged after changing
		 * sourceMode or the folder.
		 */
		@Override
		public int getCount() {
			if(sourceMode == 0) {
				return PhotoBookRegistry.countPhotosInSlot(selectedFolderId);
			} else {
				return BookmarkStore.sessions.elementAt(sourceMode).count;
			}
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View v, ViewGroup vg) {
			// Recycled cells keep their size; new ones are sized to thumbSize squares.
			if(v == null) {
				v = inflater.inflate(R.layout.selphoto_item, null);
				v.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
			}

			String uri = null;
			Bookmark item = new Bookmark();
			item.page = sourceMode;
			// The Bookmark built here is how selection is tested, and it is stored in the cell's
			// tag for the click handler.
			if(sourceMode == 0) {
				PhotoFileInfo entry = PhotoBookRegistry.photoFiles.elementAt(folderPhotoIndices[i]);
				uri = "file://" + entry.path;
				item.bookId = entry.photoId;
			} else {
				ListEntry entry = BookmarkStore.sessions.elementAt(sourceMode).entries.elementAt(i);
				uri = entry.tag;
				item.bookId = entry.entryId;
			}

			try {
				imageLoader.displayImage(uri, (ImageView) v.findViewById(R.id.thumbImage), displayOptions, null);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			// disImage is the overlay marking a selected cell.
			if(BookmarkStore.contains(BookmarkStore.bookmarks, item)){
				v.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
			}
			else{
				v.findViewById(R.id.disImage).setVisibility(View.GONE);
			}
			v.setTag(item);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bookmark item = (Bookmark) v.getTag();
					PhotoFileInfo pfi = null;
					ListEntry entry = null;
					if (item.page == 0) {
						pfi = PhotoBookRegistry.findPhotoById(item.bookId);
					} else {
						entry = BookmarkStore.sessions.elementAt(item.page).findEntry(item.bookId);
					}

					// A second tap on a selected cell deselects it without any checks.
					if (BookmarkStore.contains(BookmarkStore.bookmarks, item)) {
						v.findViewById(R.id.disImage).setVisibility(View.GONE);
						BookmarkStore.remove(BookmarkStore.bookmarks, item);
						refreshSelectedView();
					} else {
						// At the limit a further selection is refused with a message.
						if (BookmarkStore.bookmarks.size() == maxSelect) {
							showMessage(maxSelect + "장의 사진을 선택해 주십시오.");
							return;
						}

						int width = 0;
						int height = 0;
						if (item.page == 0) {
							width = pfi.width;
							height = pfi.height;
							int rotate = AppUtils.getExifRotation(pfi.path);
							if (90 == rotate || 270 == rotate) {
								if (pfi.width > pfi.height) {
									width = pfi.height;
									height = pfi.width;
								}
							}
						}

						String url;
						String path;
						String localPath;
						long size;
						if (item.page == 0) {
							url = pfi.extension;
							path = pfi.path;
							size = pfi.lastModified;
							localPath = path;
						} else {
							width = entry.width;
							height = entry.height;

							url = entry.imageUrl;
							localPath = StoragePaths.SNS_DIRS[item.page] + entry.tag;
							path = entry.description;
							size = 30 * 1024 * 1024;
						}
						// Normalise so width is the short side before the minimum-size comparison.
						if (width > height) {
							int temp = width;
							width = height;
							height = temp;
						}

						PhotoWarningDialog warningImageSize = new PhotoWarningDialog(PhotoSelectMainActivity.this);
						if (item.page == 0) {
							warningImageSize.fromSns = false;
						} else {
							warningImageSize.fromSns = true;
						}
						// Checks run in this order: too small, wrong extension, side over 13000,
						// over 30 MB; the first failure shows a single-photo warning and the photo
						// stays unselected.
						if (checkMinSize && (width < minWidth || height < minHeight)) {
							warningImageSize.minWidth = minWidth;
							warningImageSize.minHeight = minHeight;
							warningImageSize.paths.add(path);
							warningImageSize.reasons.add("LOW");
							warningImageSize.singleSelect = true;

							warningImageSize.show();
							return;
						}

						if (!(url.toLowerCase().equals("jpg") || url.toLowerCase().equals("jpeg") || url.toLowerCase().equals("png"))) {
							warningImageSize.minWidth = minWidth;
							warningImageSize.minHeight = minHeight;
							warningImageSize.paths.add(path);
							warningImageSize.reasons.add("PNG");
							warningImageSize.singleSelect = true;

							warningImageSize.show();
							return;

						} else if (width > 13000 || height > 13000) {
							warningImageSize.minWidth = minWidth;
							warningImageSize.minHeight = minHeight;
							warningImageSize.paths.add(path);
							warningImageSize.reasons.add("HIGH");
							warningImageSize.singleSelect = true;

							warningImageSize.show();
							return;

						} else if (size > 30 * 1024 * 1024) {
							warningImageSize.paths.add(path);
							warningImageSize.reasons.add("SIZE");

							warningImageSize.singleSelect = true;
							warningImageSize.show();
							return;
						}

						v.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
						BookmarkStore.bookmarks.add(item);

						refreshSelectedView();

						// In replace mode a single valid tap completes the screen: the photo is
						// returned as SelFile, after downloading it first if it is an SNS image
						// not yet stored.
						if(maxSelect == 1 && BookmarkStore.bookmarks.size() == maxSelect) {
							if(changePhotoBook == true) {
								ArrayList<String> imgUrls = new ArrayList<String>();
								ArrayList<String> imgPaths = new ArrayList<String>();

								for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
									Bookmark bookmark = BookmarkStore.bookmarks.get(i);
									if (bookmark.page == 0) {
										continue;
									}

									ListEntry e = BookmarkStore.sessions.elementAt(bookmark.page).findEntry(bookmark.bookId);

									File file = new File(StoragePaths.SNS_DIRS[bookmark.page] + e.tag);
									if (!FileUtils.exists(file)) {
										ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(imgUrls, e.description).append(StoragePaths.SNS_DIRS[bookmark.page]), e.tag, imgPaths);
									}
								}

								Intent intent;
								int resultCode = 0;
								// Built from the tapped item; with maxSelect 1 it is also the only
								// bookmark.
								PlacedImage file = new PlacedImage();
								file.timestamp = item.bookId;
								file.filePath = localPath;
								file.mode = AppUtils.getExifRotation(file.filePath);

								if(item.page == 0) {
									file.label = pfi.sourceUri;
								} else {
									file.label = entry.url;
								}

								// The task carries selectedFile so it can return it once the
								// download succeeds.
								if (imgUrls.size() != 0) {
									SnsImportTask task = new SnsImportTask();
									task.remoteUrls = imgUrls;
									task.localPaths = imgPaths;
									task.selectedFile = file;
									task.execute();
								} else {
									intent = new Intent();
									intent.putExtra("SelFile", file);
									resultCode = RESULT_OK;
									setResult(resultCode, intent);
									finish();
									overridePendingTransition(0, 0);
								}
							}
						}
					}
				}
			});
			return v;
		}
	}

	/**
	 * Downloads each remoteUrls entry to the localPaths entry at the same index, then finishes the
	 * activity with the prepared result, or with RESULT_CANCELED when any download fails.
	 */
	public class SnsImportTask extends AsyncTask<Void, Void, Void> {
		public ArrayList<String> localPaths;
		public ArrayList<String> remoteUrls;
		public PlacedImage selectedFile;

		public int importedCount;

		public SnsImportTask() {
			localPaths = new ArrayList<String>();
			remoteUrls = new ArrayList<String>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Counts successful downloads so onPostExecute can tell whether every file arrived.
			importedCount = 0;

			if(findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			for(int i = 0; i < localPaths.size(); i++) {
				String imgUrl = remoteUrls.get(i);
				String dstPath = localPaths.get(i);

				URL u = null;
				InputStream in = null;

				try {
					u = new URL(imgUrl);
					File out = new File(dstPath);
					URLConnection uc = u.openConnection();
					in = new BufferedInputStream(uc.getInputStream());
					// Only the initial capacity; the buffer grows until the whole response is held
					// in memory before the file is written.
					final int defaultSize = 50;
					ByteArrayOutputStream baos = new ByteArrayOutputStream(defaultSize);
					int c;
					while((c = in.read()) != -1) {
						baos.write(c);
					}
					FileOutputStream fos = new FileOutputStream(out);
					fos.write( baos.toByteArray() );
					fos.close();

					// Incremented only after the file is written; any IOException, including a
					// malformed URL, skips the count and moves on to the next file.
					importedCount++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void c) {
			super.onPostExecute(c);

			// With 3 files queued and one failing, importedCount is 2 and the whole result is
			// cancelled.
			if(importedCount != localPaths.size()) {
				Log.e("TEST", "SNS file importing error.");
				Toast.makeText(PhotoSelectMainActivity.this, "SNS 파일다운 오유.", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
			} else {
				if (findViewById(R.id.layoutLoading) != null) {
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
				loadingHandler.removeMessages(0);

				// Photo-book mode returns the whole book, whose images were already filled by the
				// Next handler.
				if (!changePhotoBook) {
					try {
						Intent intent = new Intent();
						intent.putExtra("PHOTO_BOOK", photoBook);

						setResult(RESULT_OK, intent);
						finish();
						overridePendingTransition(0, 0);
					} catch (OutOfMemoryError e) {
						Toast.makeText(PhotoSelectMainActivity.this, "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT).show();
					}
					return;
				} else {
					Intent intent = new Intent();
					intent.putExtra("SelFile", selectedFile);
					setResult(RESULT_OK, intent);
				}
			}
			// Reached after a failure or in replace mode; both finish the activity.
			finish();
			overridePendingTransition(0, 0);
		}
	}
}
