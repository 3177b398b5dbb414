/*
 * Lets the user place one photo in a frame, choose the frame's type and size, and save the result
 * to the cart. onCreate gets the photo from one of three places: a stored cart row, a downloaded
 * library image (LoadFrameImageTask), or the first bookmark. LoadFramesTask then builds the
 * catalog and calls updateFrameList, which filters frames by frameType and sizeLabel and rebuilds
 * the bitmaps vector and the gallery adapter. Gallery selection sets selectedFrame and calls
 * updatePriceLabels, which sets sellingPrice. SaveCartTask writes the cart rows and a PNG
 * thumbnail. The static frameId, frameList and photoSettings are shared by the activity and its
 * tasks, and bitmaps must always hold one slot per frameList entry.
 */
package fenralix.app.photoframe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.RowsAndBitmaps;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import app.cart.CartStore;
import app.model.BookmarkStore;
import app.model.EntryList;
import app.model.HeightMapInfo;
import app.model.LayerInfo;
import app.model.MediaItem;
import app.model.OrderItem;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.utils.OneFlingGallery;

import analytics.AnalyticsTracker;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartSavedDialog;
import app.upload.FrameGuideDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import app.catalog3.PhotoFrameCatalog;
import app.catalog3.PhotoFrameLibrary;

import util.PhotoFrameAdapter;

import files.FileUtils;
import app.util.PlainTextFormatter;
import bundle.BundleUtils;
import app.network.StringUtils;
import imagetarget.ImageViewTarget;
import imagerequest.ImageRequestManager;

public class PhotoFrameSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

	/**
	 * Read only by SaveCartTask, and only when it updates an existing cart row; it passes through
	 * PageRenderer.sanitizeSettings before its fields are written.
	 */
	public static OrderItem photoSettings = null;
	
	/**
	 * Library frame id from the "flid" extra. Above zero, the photo is the library image fetched
	 * by LoadFrameImageTask, updatePriceLabels adds its price, and SaveCartTask stores the id as
	 * papertype.
	 */
	public static int frameId = 0;
	
	public MediaItem photoItem;

	/**
	 * Frames of the current type and size. Each index matches a gallery position and a slot in
	 * bitmaps.
	 */
	public static ArrayList<HeightMapInfo> frameList;

	public PhotoFrameAdapter adapter;
	
	/**
	 * The same Vector object is handed to every PhotoFrameAdapter, so it is cleared and refilled
	 * in place rather than replaced. SaveCartTask takes the entry at currentPosition for the
	 * thumbnail.
	 */
	public Vector<Bitmap> bitmaps = new Vector<Bitmap>();
	
	public OneFlingGallery gallery;

	public TextView sizeText;
	
	public TextView frameText;
	
	public int currentPosition = 0;
	
	/**
	 * 0 selects PhotoFrameCatalog.fancyFrames and the sizeLabelsInch names; 1 selects normalFrames
	 * and the sizeLabelsInchShort names.
	 */
	public int frameType = 0;
	
	public HeightMapInfo selectedFrame;
	
	public String[] frameNames;
	
	public String[] sizeNames;
	
	/**
	 * Compared with HeightMapInfo.baseName to decide which frames updateFrameList keeps.
	 */
	public String sizeLabel = "4x6";
	
	/**
	 * Zero means the frame is not in the cart yet. SaveCartTask inserts a row and keeps its id
	 * here, so later saves update that row instead of inserting a new one.
	 */
	public long cartId = 0;
	
	public String frameTypeName = "frame_photo_make";
	
	/**
	 * Set by updatePriceLabels to the frame price plus any library surcharge, and logged by
	 * SaveCartTask with the Addtocart event.
	 */
	public int sellingPrice = 0;
	
	/**
	 * Tells LoadFrameImageTask whether to refresh the existing adapter (true) or build the frame
	 * list from scratch (false).
	 */
	public boolean frameChanged = false;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. Code 10 comes from the photo editor; codes 11 and
		// 12 come from the photo picker and are handled identically.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == 10){
				// If data, frameList or adapter is null, the NullPointerException is logged and
				// the previous photo and bitmaps are kept.
				try {
					photoItem = (MediaItem)data.getSerializableExtra("PHOTO_FILE");
					
					// Recycling every cached bitmap and refilling with null slots keeps the vector
					// the same length as frameList, so the adapter has to redraw each frame with
					// the new photo.
					if(bitmaps.size() > 0){
						for(Bitmap bitmap : bitmaps){
							if(bitmap != null)
								bitmap.recycle();
						}
						bitmaps.clear();
					}
					
					int nFrames = frameList.size();
					for(int i = 0; i < nFrames; i++){
						bitmaps.add(null);
					}
					
					adapter.photoItem = photoItem;
					adapter.notifyDataSetChanged();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}else if(requestCode == 11){
				// 사진선택
				PhotoFrameSelectActivity.frameId = data.getIntExtra("flid", 0);
				// A positive id means a library image was picked. frameChanged makes
				// LoadFrameImageTask reuse the current adapter instead of rebuilding the list.
				if(PhotoFrameSelectActivity.frameId > 0){
					// 팬시액자이미지 선택
					frameChanged = true;
					new LoadFrameImageTask().execute();
				}else{
					// With no bookmark the method returns before updatePriceLabels, so the labels
					// keep their old values.
					if(BookmarkStore.bookmarks.size() == 0)	return;
					BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(0);
					photoItem = new MediaItem();
					
					PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
					// Page 0 with a cache hit takes the path and id from PhotoCache. Otherwise
					// bookmark.page selects a session and bookId is used as the entry index, and
					// the path is snsSharePaths[page] plus the entry label. For example, page 2
					// and bookId 5 read entry 5 of session 2.
					if(bookmark.page == 0 && photo != null){
						photoItem.filePath = photo.path;
						photoItem.timestamp = photo.id;
					}else{
						EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
						photoItem.filePath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
						photoItem.timestamp = entry.entryId;
					}
					// type holds the EXIF rotation of the file, not a media kind.
					photoItem.type = AppUtils.getExifRotation(photoItem.filePath);
					photoItem.loadBounds();
					
					if(bitmaps.size() > 0){
						for(Bitmap bitmap : bitmaps){
							if(bitmap != null)
								bitmap.recycle();
						}
						bitmaps.clear();
					}
					
					int nFrames = frameList.size();
					for(int i = 0; i < nFrames; i++){
						bitmaps.add(null);
					}
					
					adapter.photoItem = photoItem;
					adapter.notifyDataSetChanged();
				}
				
				// Shows or hides the library surcharge depending on the frameId just read.
				updatePriceLabels();
			}else if(requestCode == 12){
				// Same handling as request code 11.
				PhotoFrameSelectActivity.frameId = data.getIntExtra("flid", 0);
				if(PhotoFrameSelectActivity.frameId > 0){
					// 팬시액자이미지 선택
					frameChanged = true;
					new LoadFrameImageTask().execute();
				}else{
					if(BookmarkStore.bookmarks.size() == 0)	return;
					BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(0);
					photoItem = new MediaItem();
					
					PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
					if(bookmark.page == 0 && photo != null){
						photoItem.filePath = photo.path;
						photoItem.timestamp = photo.id;
					}else{
						EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
						photoItem.filePath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
						photoItem.timestamp = entry.entryId;
					}
					photoItem.type = AppUtils.getExifRotation(photoItem.filePath);
					photoItem.loadBounds();
					
					if(bitmaps.size() > 0){
						for(Bitmap bitmap : bitmaps){
							if(bitmap != null)
								bitmap.recycle();
						}
						bitmaps.clear();
					}
					
					int nFrames = frameList.size();
					for(int i = 0; i < nFrames; i++){
						bitmaps.add(null);
					}
					
					adapter.photoItem = photoItem;
					adapter.notifyDataSetChanged();
				}
				
				updatePriceLabels();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Same as the on-screen back button: returns through restartHome(2) instead of the default
		// finish.
		restartHome(2);
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = null;
		Intent intent = null;
		int requestCode = 0;
		
		switch(v.getId()){
			case R.id.btnBack:
				restartHome(2);
				break;
				
			case R.id.btnGoPrevPage:
				// Bounds checks keep the gallery inside 0..frameList.size()-1.
				if(currentPosition > 0)
					gallery.setSelection(currentPosition - 1, true);
				break;
				
			case R.id.btnGoNextPage:
				if(currentPosition < frameList.size() - 1)
					gallery.setSelection(currentPosition + 1, true);
				break;
				
			case R.id.btnChangeImageFile:
				// Clears the bookmarks so the picker starts empty. There is no break: control
				// falls into the next case with intent already set, and that case launches the
				// picker with request code 11.
				BookmarkStore.bookmarks.clear();
				intent = new Intent(this, PhotoFrameMainActivity.class);
				intent.putExtra("ChangePhoto", true);
				requestCode = 11;
				
			case R.id.btnChangeImagePosition:
				// intent is null only when the position button itself was pressed. Then the editor
				// is opened with the current photo and frame under request code 10.
				if(intent == null){
					intent = new Intent(this, PhotoFramePhotoEditActivity.class);
					intent.putExtra("PHOTO_FILE", photoItem);
					intent.putExtra("FRAME_INFO", selectedFrame);
					requestCode = 10;
				}
				
				startActivityForResult(intent, requestCode);
				break;
				
			// Both the cart button and the next button run the same save.
			case R.id.btnSaveCart:
				// 장바구니에 저장한다
			case R.id.btnNext:
				new SaveCartTask().execute();
				break;
				
			case R.id.txtSelSize:
				builder = new AlertDialog.Builder(this);
				builder.setTitle("사이즈 선택");
				builder.setItems(sizeNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// 해상도부족 알림처리
					boolean available = true;
					// Minimum pixel sizes for each dialog choice. Frame type 0 offers seven sizes
					// and type 1 offers four, and which indexes the arrays for the current type.
					int shortLimits[] = {400, 500, 600, 800, 1100, 1200, 1800};
					int longLimits[] = {600, 700, 800, 1000, 1400, 1700, 2550};
					int shortLimit;
					int longLimit;
					int[] shortLimits1 = new int[]{600, 800, 1100, 1200};
					int[] longLimits1 = new int[]{800, 1000, 1400, 1700};
					// This local shadows the field. It is used only for the warning text, and the
					// field is set through PhotoFrameSelectActivity.this.
					String sizeLabel = null;
					
					int pw, ph;
					
					// pw becomes the photo's shorter side and ph the longer, so the check works
					// for both orientations.
					if(photoItem.width > photoItem.height){
						pw = photoItem.height;
						ph = photoItem.width;
					}else{
						pw = photoItem.width;
						ph = photoItem.height;
					}
					
					if(frameType == 0){
						shortLimit = shortLimits[which];
						longLimit = longLimits[which];
						sizeLabel = StoragePaths.sizeLabelsInch[which];
					}else{
						shortLimit = shortLimits1[which];
						longLimit = longLimits1[which];
						sizeLabel = StoragePaths.sizeLabelsInchShort[which];
					}
					
					// Example: choice 1 with type 0 needs a short side of at least 500 and a long
					// side of at least 700. A 480x900 photo fails the short-side test, so the
					// message is shown and the size is left unchanged.
					if(shortLimit > pw || longLimit > ph){
						showMessage("사진 해상도가 낮아 " + sizeLabel + " 액자에 사용할수 없습니다.");
						available = false;
					}
					
					if(available){
						// The stored label comes from sizeLabels or sizeLabelsShort; the inch
						// label above is only for display.
						if(frameType == 0){
							PhotoFrameSelectActivity.this.sizeLabel = StoragePaths.sizeLabels[which];
						}else{
							PhotoFrameSelectActivity.this.sizeLabel = StoragePaths.sizeLabelsShort[which];
						}
						
						// 적용한 사진편집정보를 지운다
						photoItem.selected = false;
						// Placement values from an earlier edit are zeroed here. photoItem.matrix
						// is not touched.
						photoItem.posX = 0;
						photoItem.posY = 0;
						photoItem.scaleX = 0;
						photoItem.scaleY = 0;
						photoItem.rotation = 0;
						photoItem.pivotX = 0;
						photoItem.pivotY = 0;
						photoItem.alpha = 0;
						
						// Refilters the frames for the new size. If none match, the old list and
						// adapter stay in place.
						updateFrameList();
					}
					
					}
				});
		
				builder.create().show();
				break;
				
			case R.id.txtSelFrame:
				builder = new AlertDialog.Builder(this);
				builder.setTitle("액자 선택");
				builder.setItems(frameNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Guards against a stale frameNames array that is longer than frameList.
					if(which < frameList.size())
						gallery.setSelection(which);				
					}
				});

				builder.create().show();
				break;
				
			case R.id.btnSetFrameType0:
				frameType = 0;
				updateFrameList();
				break;
				
			case R.id.btnSetFrameType1:
				frameType = 1;
				// 매트액자에서는 3x5, 4x6, 5x7 사이즈를 6x8로 바꾼다
				if(sizeLabel.equals("3x5") || sizeLabel.equals("4x6") || sizeLabel.equals("5x7")){
					sizeLabel = "6x8";
				}
				updateFrameList();
				break;
				
			case R.id.btnDetailView:
				Intent detailintent = new Intent(this, PhotoFrameDetailViewActivity.class);

				detailintent.putExtra("FRAME_TYPE", "PhotoFrame");
				detailintent.putExtra("FRAME_INFO", selectedFrame);
				
				startActivity(detailintent);
				
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoframe_select);
		// Defaults to "frame_photo_make" when the extra is absent. Only the no-cart, no-library
		// path uses it.
		if(getIntent().hasExtra("FRAME_TYPE"))
			frameTypeName = getIntent().getStringExtra("FRAME_TYPE");
		
		getIntent().getBooleanExtra("fromcart", false);
		
		// 화면구성
		gallery = findViewById(R.id.gallery);
		gallery.setAlwaysDrawnWithCacheEnabled(true);
		
		sizeText = findViewById(R.id.txtSelSize);
		
		frameText = findViewById(R.id.txtSelFrame);
		
		sizeText.setOnClickListener(this);
		frameText.setOnClickListener(this);

	    ImageView imgLoading = findViewById(R.id.imgLoading);
	    ImageViewTarget loading = new ImageViewTarget(imgLoading);
	    ImageRequestManager
	    .with(this)
	    .load(R.raw.loading_icon)
	    .into(loading);
		
		findViewById(R.id.btnSetFrameType0).setOnClickListener(this);
		findViewById(R.id.btnSetFrameType1).setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnChangeImageFile).setOnClickListener(this);
		findViewById(R.id.btnChangeImagePosition).setOnClickListener(this);
		findViewById(R.id.btnSaveCart).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnDetailView).setOnClickListener(this);
		
		// 가이드 다이얼로그를 보여준다
        SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        // Defaults to true, so the guide appears until the user dismisses it with confirmed set.
        // The preference key must stay exactly as spelled for the saved choice to be found.
        boolean needGuide = prefs.getBoolean("HELP_FRMAE_GUIDE", true);
        if(needGuide){
    		Dialog guideDlg = new FrameGuideDialog(this);
    		guideDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			 @Override
    	   		 public void onDismiss(DialogInterface dialog) {
   	    			FrameGuideDialog manageDlg = (FrameGuideDialog)dialog;
   			        if(manageDlg.confirmed){
   			            SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
   				        SharedPreferences.Editor editor = prefs.edit();
   				        editor.putBoolean("HELP_FRMAE_GUIDE", false);
   						editor.commit();
   			       	}
   	    		}
   			});
    		guideDlg.show();
        }
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The only place selectedFrame and currentPosition follow the gallery.
				// updatePriceLabels relies on selectedFrame being set here.
				currentPosition = position;
				selectedFrame = frameList.get(position);
				
				updatePriceLabels();
				
				gallery.clearDisappearingChildren();
				gallery.clearAnimation();				
				
				findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
				findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
				// The previous arrow is hidden on the first frame and the next arrow on the last.
				if(currentPosition == 0)
					findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
				else if(currentPosition == frameList.size() - 1)
					findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		
		// 인텐트데이터를 복원한다
		cartId = getIntent().getLongExtra("cartidx", 0);
		PhotoFrameSelectActivity.frameId = getIntent().getIntExtra("flid", 0);
		
		// A positive cartidx reopens a saved frame. The photo and its placement come from the cart
		// database, which is closed right after loading.
		if(cartId > 0){
			CartStore cart = new CartStore(this);

			cart.open();
			photoItem = cart.loadPrintFrame(cartId);
			cart.db.close();

			// 편집 사진파일이 존재하는지 검사한다
			if(!photoItem.existsOnDisk()){
				Dialog dlg = new OkMessageDialog(PhotoFrameSelectActivity.this, 
						"액자에 사용할 이미지가 삭제되었거나 이동되어 액자사진를 사용하실수 없습니다.\n장바구니에 있는 액자를 삭제하시고 새롭게 편집해 주십시오.");
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
						// 카트로 되돌아간다
						Intent intent = new Intent(PhotoFrameSelectActivity.this, CartActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(0,0);
					}
				});
				dlg.show();

				return;
			}
			
			photoItem.loadBounds();
			
			// The stored frame is looked up in fancyFrames first (frameType stays 0), then in
			// normalFrames (frameType becomes 1). When the extra is absent, index 1 is used.
			int frameid = getIntent().getIntExtra("frameid", 1);
			// Building a PhotoFrameCatalog is how the static frame lists get filled when they are
			// empty.
			if(PhotoFrameCatalog.fancyFrames.size() == 0)
				new PhotoFrameCatalog(this);
			for(HeightMapInfo info : PhotoFrameCatalog.fancyFrames){
				if(info.index == frameid){
					selectedFrame = info;
					break;
				}
			}
			
			if(selectedFrame == null){
				for(HeightMapInfo info : PhotoFrameCatalog.normalFrames){
					if(info.index == frameid){
						frameType = 1;
						selectedFrame = info;
						break;
					}
				}
			}
			
			// Starting sizeLabel from the saved frame makes updateFrameList show that frame's size
			// group, and it puts currentPosition on the saved frame by matching pageName.
			sizeLabel = selectedFrame.baseName;
			
			new LoadFramesTask().execute();
			
		}else{
			// A library image is downloaded first. frameChanged is still false, so
			// LoadFrameImageTask ends by calling updateFrameList.
			if(frameId > 0){
				new LoadFrameImageTask().execute();
			}else{
				if(BookmarkStore.bookmarks.size() == 0){
					Toast.makeText(this, "액자에 사용할 이미지 정보가 없습니다.", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				
				// The album cache is loaded before findItem so a page-0 bookmark can be resolved.
				if(PhotoCache.items == null || PhotoCache.items.size() < 1)
					PhotoCache.loadAlbums(this);
				
				BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(0);
				photoItem = new MediaItem();
				PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
				
				if(bookmark.page == 0 && photo != null){
					photoItem.filePath = photo.path;
					photoItem.timestamp = photo.id;
				}else{
					EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
					photoItem.filePath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
					photoItem.timestamp = entry.entryId;
				}
				
				photoItem.type = AppUtils.getExifRotation(photoItem.filePath);
				photoItem.loadBounds();
				
				// Any other frameTypeName keeps frameType 0 and sizeLabel "4x6". Mat frames start
				// at 6x8 because they have no smaller sizes.
				if(frameTypeName.equals("frame_photo_make")){
					frameType = 0;
					
				}else if(frameTypeName.equals("frame_mat_make")){
					frameType = 1;
					sizeLabel = "6x8";
				}
				
				new LoadFramesTask().execute();
			}
		}
	}

	/**
	 * Rebuilds frameList, frameNames, bitmaps and the adapter from the current frameType and
	 * sizeLabel. It can run before the catalog exists because it builds the catalog on demand.
	 */
	public void updateFrameList(){
		int ftype = frameType;
		String sizename = sizeLabel;
		
		if(PhotoFrameCatalog.fancyFrames.size() == 0)
			new PhotoFrameCatalog(this);
			
		// 액자종류에 대한 데이터를 생성한다
		ArrayList<HeightMapInfo> workFrames;
		ArrayList<HeightMapInfo> sourceFrames;
		// Lists are chosen by frameType alone. Only frames whose baseName equals sizeLabel exactly
		// are kept.
		sourceFrames = (ftype == 0) ? PhotoFrameCatalog.fancyFrames : PhotoFrameCatalog.normalFrames;
		workFrames = new ArrayList<HeightMapInfo>();
		
		for(HeightMapInfo info : sourceFrames){
			if(info.baseName.equals(sizename)){
				workFrames.add(info);
			}
		}
		
		sizeNames = frameType == 1 ? StoragePaths.sizeLabelsInchShort : StoragePaths.sizeLabelsInch;

		// On an empty result frameList, the gallery adapter and bitmaps are all kept as they were.
		if(workFrames.size() == 0 && adapter != null){
			return;
		}
		// On the first call adapter is still null, so even an empty result is installed.
		frameList = workFrames;
		currentPosition = 0;
		
		frameNames = new String[frameList.size()];
		
		for(int i = 0; i < frameList.size(); i++){
			frameNames[i] = frameList.get(i).folder;
			
			// If the previously selected frame appears in the new list (matched by pageName), the
			// gallery stays on it; otherwise position 0 is used.
			if(selectedFrame != null && frameList.get(i).pageName.equals(selectedFrame.pageName))
				currentPosition = i;
		}

		if(bitmaps.size() > 0){
			for(Bitmap bitmap : bitmaps){
				if(bitmap != null)
					bitmap.recycle();
			}
			bitmaps.clear();
		}
		
		for(int i = 0; i < frameList.size(); i++){
			bitmaps.add(null);
		}
		
		// A fresh adapter is built over the same bitmaps vector and the current photo.
		adapter = new PhotoFrameAdapter(this, bitmaps, photoItem);

		gallery.setAdapter(adapter);
		gallery.setSelection(currentPosition);
	}
	
	@Override
	public void onTrimMemory(int level) {
		// 화면이 숨겨질 때 자동저장 설정이면 장바구니에 저장한다
		if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
				&& getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true)){
			new SaveCartTask().execute();
		}
	}
	
	/**
	 * Builds the catalog off the main thread, then fills the gallery on the main thread in
	 * onPostExecute.
	 */
	public class LoadFramesTask extends AsyncTask {
		@Override
		public void onPreExecute() {
		}

		@Override
		public Object doInBackground(Object... params) {
			// 팬시액자목록을 읽는다
			new PhotoFrameCatalog(PhotoFrameSelectActivity.this);
			
			return null;
		}
		
		@Override
		public void onPostExecute(Object result) {
			updateFrameList();
		}
	}
	
	/**
	 * Requires selectedFrame to be set. Both prices are read from the frame's width and height
	 * fields. Example: width 50000, height 39000 and a library surcharge of 5000 show "50,000원"
	 * struck through, "→39,000원" and " + 5,000원", and set sellingPrice to 44000.
	 */
	public void updatePriceLabels(){
		sellingPrice = 0;
	    
	    frameText.setText(StringUtils.newBuilder(frameType == 0 ? "일반" : "매트", "-")
	    		.append(selectedFrame.folder).toString());
	    
	    PlainTextFormatter.appendTo(new StringBuilder(), sizeLabel, " inch", sizeText);
	    
		TextView originalPrice = findViewById(R.id.txtOriginalPrice); 
		originalPrice.setText("" + String.format("%,d", selectedFrame.width) + "원");
		originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		TextView sellingPrice = findViewById(R.id.txtSellingPrice); 
		sellingPrice.setText(android.support.v4.media.TextAndTotals.newBuilder("→")
				.append(String.format("%,d", selectedFrame.height)).append("원").toString());
		// The field is set here, not the local TextView of the same name.
		this.sellingPrice = selectedFrame.height;
		
		// The active type tab is highlighted and made unclickable, so pressing it again cannot
		// rebuild the list; the other tab stays clickable.
		if(frameType == 0){
			((TextView)findViewById(R.id.btnSetFrameType0)).setClickable(false);
			
			((TextView)findViewById(R.id.btnSetFrameType0)).setTextColor(Color.parseColor("#FFff5014"));
			((TextView)findViewById(R.id.btnSetFrameType0)).setBackgroundResource(R.drawable.tab_btn);
			
			((TextView)findViewById(R.id.btnSetFrameType1)).setClickable(true);
			((TextView)findViewById(R.id.btnSetFrameType1)).setTextColor(Color.parseColor("#FF000000"));
			
			((TextView)findViewById(R.id.btnSetFrameType1)).setBackgroundResource(R.drawable.tab_btn_h);
			
		}else{
			((TextView)findViewById(R.id.btnSetFrameType1)).setClickable(false);
			((TextView)findViewById(R.id.btnSetFrameType1)).setTextColor(Color.parseColor("#FFff5014"));
			((TextView)findViewById(R.id.btnSetFrameType1)).setBackgroundResource(R.drawable.tab_btn);
			
			((TextView)findViewById(R.id.btnSetFrameType0)).setClickable(true);
			((TextView)findViewById(R.id.btnSetFrameType0)).setTextColor(Color.parseColor("#FF000000"));
			
			((TextView)findViewById(R.id.btnSetFrameType0)).setBackgroundResource(R.drawable.tab_btn_h);
		}
		
		// 유로액자에 대한 가격을 지정
		if(frameId > 0){
			LayerInfo paper = PhotoFrameLibrary.findLibrary(frameId);
			// The surcharge is shown and added only when the library entry exists and its width
			// field is positive; otherwise both labels are hidden.
			if(paper != null && paper.width > 0){
				findViewById(R.id.txtLibraryPrice).setVisibility(View.VISIBLE);
				findViewById(R.id.txtLibraryLabel).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.txtLibraryPrice)).setText(android.support.v4.media.TextAndTotals.newBuilder(" + ")
						.append(String.format("%,d", paper.width)).append("원").toString());
				
				this.sellingPrice += paper.width;
			}else{
				findViewById(R.id.txtLibraryPrice).setVisibility(View.GONE);
				findViewById(R.id.txtLibraryLabel).setVisibility(View.GONE);
			}
		}else{
			findViewById(R.id.txtLibraryPrice).setVisibility(View.GONE);
			findViewById(R.id.txtLibraryLabel).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fetches the library image for frameId and turns it into photoItem. The dialog covers the
	 * download.
	 */
	public class LoadFrameImageTask extends AsyncTask {
		public LoadingDialog progressDialog = null;
		
		public LayerInfo paper = null;
		
		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(PhotoFrameSelectActivity.this);
			progressDialog.show();
		}

		@Override
		public Object doInBackground(Object... params) {
			// The file is downloaded only when it is not already stored locally, so repeated
			// selections reuse the stored copy.
			paper = PhotoFrameLibrary.findLibrary(frameId);
			
			if (paper != null) {
				String fileUrl = PhotoFrameLibrary.thumbUrl + paper.source;
				String filePath = StoragePaths.printFrameLibraryPath + paper.source;
				// 생산되는 파일이 이미 존재하는지 검사한다
				File workFile = new File(filePath);
				if (!FileUtils.exists(workFile)) {
					AppUtils.downloadFile(fileUrl, filePath);
				}
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Object result) {
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			// An unknown library id ends the activity with a message.
			if(paper == null){
				Toast.makeText(PhotoFrameSelectActivity.this, "액자에 사용할 이미지 정보가 없습니다.", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				PhotoFrameSelectActivity.this.photoItem = new MediaItem();
				// Dimensions come from the library entry rather than from the file, and loadBounds
				// is not called here.
				PhotoFrameSelectActivity.this.photoItem.width = paper.width;
				PhotoFrameSelectActivity.this.photoItem.height = paper.height;
				PhotoFrameSelectActivity.this.photoItem.filePath = StoragePaths.printFrameLibraryPath + paper.source;
				PhotoFrameSelectActivity.this.photoItem.type = AppUtils.getExifRotation(PhotoFrameSelectActivity.this.photoItem.filePath); 
				
				// When a frame list already exists, only the bitmaps are reset and the adapter is
				// pointed at the new photo; otherwise the list is built for the first time.
				if(frameChanged){
					if(bitmaps.size() > 0){
						for(Bitmap bitmap : bitmaps){
							if(bitmap != null)
								bitmap.recycle();
						}
						bitmaps.clear();
					}
					
					int nFrames = frameList.size();
					for(int i = 0; i < nFrames; i++){
						bitmaps.add(null);
					}
					
					adapter.photoItem = photoItem;
					adapter.notifyDataSetChanged();
				}else{
					updateFrameList();
				}
			}
		}
	}
	
	/**
	 * Saves the current frame and photo into CART_INFO and PRINTFRAME_FILE, then writes a PNG
	 * thumbnail. onPreExecute dismisses any earlier dialog before showing a new one.
	 */
	public class SaveCartTask extends AsyncTask {
		public final PhotoFrameSelectActivity activity = PhotoFrameSelectActivity.this;
		public LoadingDialog progressDialog = null;
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			if(progressDialog != null)
				progressDialog.dismiss();
			
			progressDialog = new LoadingDialog(PhotoFrameSelectActivity.this);
			progressDialog.show();
		}
		
		@Override
		public Object doInBackground(Object... params) {
			PhotoFrameSelectActivity activity = PhotoFrameSelectActivity.this;
			SQLiteOpenHelper dbHelper = new CartStore.DbHelper(activity);
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Write-ahead logging is enabled on this connection before any writes.
			database.enableWriteAheadLogging();

			OrderItem settings = PhotoFrameSelectActivity.photoSettings;
			long cartIdx = activity.cartId;
			HeightMapInfo frame = activity.selectedFrame;
			MediaItem photo = activity.photoItem;
			int frid = PhotoFrameSelectActivity.frameId;
			
			int price = activity.sellingPrice;

			// 액자정보를 기록한다
			if(cartIdx < 1){
				ContentValues values = new ContentValues();
				values.put("printsize", frame.index);
				values.put("papertype", frid);
				values.put("count", 1);
				values.put("type", 2);
				cartIdx = database.insert("CART_INFO", null, values);
				
				Bundle params2 = BundleUtils.bundleOf("content_type", "product", "content_id", "P0");
				params2.putString("currency", "KRW");
				// Send the event
				AnalyticsTracker.getInstance(activity).logger.logEvent("Addtocart", price, params2);
			}else{
				// An existing row gets the sanitized settings plus the current frame and library
				// id.
				ContentValues values = new ContentValues();
				settings = PageRenderer.sanitizeSettings(activity, settings);
				values.put("upload_status", settings.uploadStatus);
				values.put("basket_no", settings.nameText);
				values.put("server_no", settings.phoneText);
				values.put("url_path", settings.addressText);
				values.put("printsize", frame.index);
				values.put("papertype", frid);
				database.update("CART_INFO", values, "idx=" + cartIdx, null);
			}

			// 사진정보를 기록한다
			ContentValues values = RowsAndBitmaps.clearRows(database, "PRINTFRAME_FILE", StringUtils.concat("cartidx =", cartIdx), null);
			values.put("cartidx", cartIdx);
			values.put("thumbnailId", photo.timestamp);
			values.put("filepath", photo.filePath);
			values.put("rotation", photo.type);
			values.put("imageleft", photo.posX);
			values.put("imageright", photo.posY);
			values.put("imagetop", photo.scaleX);
			values.put("imagebottom", photo.scaleY);
			values.put("cropleft", photo.rotation);
			values.put("cropright", photo.pivotX);
			values.put("croptop", photo.pivotY);
			values.put("cropbottom", photo.alpha);
			// All nine matrix entries are written, so photoItem.matrix must have at least nine
			// elements.
			values.put("matrixvalue0", photo.matrix[0]);
			values.put("matrixvalue1", photo.matrix[1]);
			values.put("matrixvalue2", photo.matrix[2]);
			values.put("matrixvalue3", photo.matrix[3]);
			values.put("matrixvalue4", photo.matrix[4]);
			values.put("matrixvalue5", photo.matrix[5]);
			values.put("matrixvalue6", photo.matrix[6]);
			values.put("matrixvalue7", photo.matrix[7]);
			values.put("matrixvalue8", photo.matrix[8]);
			values.put("isedit", photo.selected);
			database.insert("PRINTFRAME_FILE", null, values);
			
			// Storing the id makes the next save take the update branch.
			activity.cartId = cartIdx;
			
			dbHelper.close();
			
			// 출력용 썸네일이미지를 생성한다
			try {
				// The thumbnail is the frame bitmap cached at the current gallery position. If it
				// is null, or the file cannot be written, the exception is logged and the database
				// rows stay saved.
				Bitmap bitmap = activity.bitmaps.get(activity.currentPosition);
				// The file is photobookPath plus "printframe_" and the cart id, for example
				// printframe_42.png for cart row 42.
				File file = new File(String.format("%s%s.png", StoragePaths.photobookPath, "printframe_" + String.valueOf(PhotoFrameSelectActivity.this.cartId)));
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The loading dialog is dismissed before the cancel check, so it never stays on
			// screen.
			progressDialog.dismiss();
			progressDialog = null;
			
			if(isCancelled())
				return;
			
			Dialog dlg = new CartSavedDialog(PhotoFrameSelectActivity.this, "장바구니에 저장이 완료되었습니다");
			dlg.show();
			// The listener is attached after show(); what happens on dismiss is decided by
			// PhotoFrameDismissListener.
			dlg.setOnDismissListener(new PhotoFrameDismissListener(this));
		}
	}
}
