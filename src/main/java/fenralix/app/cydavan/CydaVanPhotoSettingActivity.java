/*
 * Lets the user arrange photos on a chosen phone case, preview the result and save it to the cart.
 * onCreate reads the size, case and cart extras, then InitTask fills the catalog lists off the UI
 * thread. Back on the UI thread it matches the requested size and case, builds cydaVanInfo and
 * fills photoList, either from stored cart rows or from the shared BookmarkStore selection. It
 * then shows the name and price and renders the preview. The edit screen (request 10) and the
 * photo picker (request 11) report back through onActivityResult, which refreshes photoList and
 * the preview. save checks that the photo count matches the frame count before SaveTask writes the
 * cart rows and a PNG snapshot.
 */
package fenralix.app.cydavan;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import files.FileUtils;
import app.util.PlainTextFormatter;
import app.text.TextFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.BookData;
import app.model.BookmarkStore;
import app.model.EntryList;
import app.model.ImageItem;
import app.model.OrderItem;
import app.model.ProductItem;
import app.model.ResourceItem;

import app.cart.CartStore;

import app.catalog3.CaseCatalog;
import app.catalog3.CydaVanManager;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartMoveConfirmDialog;
import app.upload.ChangeImageCountDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import app.cydavan.download.CartRedirectDismissListener;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.SelectMainActivity;

public class CydaVanPhotoSettingActivity extends FenralixBaseActivity implements OnClickListener {
	
	public String phoneSize;
	public String caseId;
	public int caseType;

	/**
	 * Static and shared across instances; this class only reads it, in SaveTask's cart-update
	 * branch.
	 */
	public static OrderItem orderItem;	// Upload status

	//장바구니에서 왔으면 true
	public boolean	fromCart = false;
	/**
	 * Zero means a new item. A positive value loads saved photos in InitTask and sends
	 * back-navigation to CartActivity. SaveTask overwrites it with the index it inserted or
	 * received.
	 */
	public long	cartIdx = 0;
	
	/**
	 * These lists are filled by loadCaseData on the background thread and read only in
	 * onPostExecute, after that work is done.
	 */
	public ArrayList<ProductItem> phoneSizes = new ArrayList<ProductItem>();
	public ArrayList<ResourceItem> caseInfos = new ArrayList<ResourceItem>();
	public ArrayList<ImageItem> photoList = new ArrayList<ImageItem>();

	/**
	 * Copies of the matching catalog entries; either one staying null sends the user back to the
	 * selection screen.
	 */
	public ProductItem selectedSize = null;
	public ResourceItem selectedCase = null;


	/**
	 * Built from the matched size string and case item id; save and the edit button do nothing
	 * while it is still null.
	 */
	public BookData cydaVanInfo = null;		// 전화케이스

	/**
	 * Whole-number price taken from discountPrice by truncation, passed to the cart store when
	 * saving.
	 */
	public int price = 0;
	
	public ImageView photoView;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cydavan_photo_settng);

		cartIdx = getIntent().getLongExtra("cartidx", 0);

		phoneSize = getIntent().getStringExtra("phoneSize");
		caseId = getIntent().getStringExtra("caseId");
		// Read as a long extra and cast to int; defaults to 1 when the extra is absent.
		caseType = (int)getIntent().getLongExtra("caseType", 1);

		fromCart = getIntent().getBooleanExtra("fromcart", false);
		
		findViewById(R.id.btnBack).setOnClickListener(this);  
		findViewById(R.id.btnNext).setOnClickListener(this);
		
		photoView = findViewById(R.id.ivPhoto);

		findViewById(R.id.btnBottomPreview).setOnClickListener(this);
		findViewById(R.id.btnBottomEdit).setOnClickListener(this);
		findViewById(R.id.btnBottomNext).setOnClickListener(this);

		(new InitTask()).execute();
	}
	
	public class InitTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Each match overwrites selectedSize, so if several entries share the size string, the
			// last one wins. The case loop below behaves the same way.
			for (ProductItem item : phoneSizes) {
				String sizestring = item.size;
				if (sizestring.equals(phoneSize)) {
					selectedSize = new ProductItem();
					
					selectedSize.cover = item.cover;
					selectedSize.discountPrice = item.discountPrice;
					selectedSize.name = item.name;
					selectedSize.pagePrice = item.pagePrice;
					selectedSize.size = item.size;
					selectedSize.sellingPrice = item.sellingPrice;
					selectedSize.caseType = item.caseType;
				}
			}
			
			for (ResourceItem item : caseInfos) {
				String itemid = item.itemId;
				if (itemid.equals(caseId)) {
					selectedCase = new ResourceItem();
					
					selectedCase.description = item.description;
					selectedCase.hot = item.hot;
					selectedCase.itemId = item.itemId;
					selectedCase.itemName = item.itemName;
					selectedCase.path = item.path;
					selectedCase.size = item.size;
					selectedCase.type = item.type;
					selectedCase.version = item.version;
				}
			}
			
			// The loading screen is hidden in every case, including the early exits.
			setup: {
				if (selectedSize==null || selectedCase==null) {
					Toast.makeText(CydaVanPhotoSettingActivity.this, "잘못된 폰케이스입니다.", Toast.LENGTH_SHORT).show();
					goToSelect();
					break setup;
				}
				
				cydaVanInfo = new BookData(selectedSize.size, selectedCase.itemId);
				
				if (phoneSize == null || caseId == null
						|| phoneSizes.size() < 1 || caseInfos.size() < 1 || selectedSize == null || selectedCase == null) {
					Toast.makeText(CydaVanPhotoSettingActivity.this, "잘못된 폰케이스입니다.", Toast.LENGTH_SHORT).show();
					goToSelect();
					break setup;
				}

				// Cart path: any stored file that no longer exists aborts setup with a dialog that
				// redirects to the cart. The price and preview are skipped, but the loading layout
				// is still hidden below.
				if (cartIdx > 0 ) {
					CartStore cartStore = new CartStore(CydaVanPhotoSettingActivity.this);
					cartStore.open();
					photoList.clear();
					photoList = cartStore.loadCydaVanFiles(cartIdx);
					cartStore.dbHelper.close();
					
					// Only the cart path clears the shared selection here; its photos come solely
					// from the stored rows, not from buildPhotoList.
					BookmarkStore.bookmarks.clear();

					for (int i = 0; i < photoList.size(); ++i) {
						File file = new File(photoList.get(i).filePath);
						if (!FileUtils.exists(file)) {
							Dialog dlg = new OkMessageDialog(CydaVanPhotoSettingActivity.this, "폰케이스에 사용할 이미지가 삭제되었거나 이동되어 폰케이스를 사용하실수 없습니다.\n장바구니에 있는 폰케이스를 삭제하시고 새롭게 편집해 주십시오.");
							dlg.setOnDismissListener(new CartRedirectDismissListener(CydaVanPhotoSettingActivity.this));
							dlg.show();
							break setup;
						}

						photoList.get(i).loadImageSize();
						
						long thumbnailId = photoList.get(i).uid;
					}

				}
				else {
					// New-item path: photos come from the current BookmarkStore selection.
					buildPhotoList();
				}
				
				String caseTypeName = "";
				String phoneName = "";
				try {
					String caseName = selectedCase.itemName;
					// If the case name has no "(", indexOf returns -1 and substring throws. The
					// catch then leaves phoneName as "", so the info label is blank.
					caseName = caseName.substring(0, caseName.indexOf("("));
					
					// Example: a name "Galaxy S9[Black]" with caseType 1 gives "Galaxy S9 /
					// 하드케이스"; any other caseType gives 터프케이스.
					phoneName = selectedSize.name.split("\\[")[0];
					
					caseTypeName = (selectedSize.caseType==1) ? "하드케이스"  : "터프케이스";
					
					phoneName += " / " + caseTypeName;
				} catch (Exception e) { }

				// The returned pattern "#,##0" groups thousands, so 12900 is formatted as 12,900.
				DecimalFormat priceFormat = TextFormatter.showWithFormat(findViewById(R.id.tvCydaVanInfo), phoneName, "#,##0");

				// A blank or unparsable discountPrice leaves this at 0 and falls through to the
				// else branch. There the raw string is shown and price is set from that 0.
				double discountPrice = 0;
				try {
					discountPrice = Double.parseDouble((selectedSize.discountPrice).trim());
				} catch (Exception e) {
				}

				// Example: discountPrice " 12900 " trims and parses to 12900.0, shows "12,900원",
				// and sets price to 12900.
				if (discountPrice != 0) {
					TextView priceView = findViewById(R.id.tvPrice);
					StringBuilder sb = new StringBuilder();
					sb.append(priceFormat.format(discountPrice));
					sb.append("원");
					priceView.setText(sb.toString());
					price = (int) discountPrice;
				} else {
					TextView priceView = findViewById(R.id.tvPrice);
					PlainTextFormatter.appendTo(new StringBuilder(), selectedSize.discountPrice, "원", priceView);
					price = (int) discountPrice;
				}
				
				updatePreview();
			}
			
			if(findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			}
			// Drops any pending message 0 on the inherited loadingHandler once the screen is
			// ready.
			loadingHandler.removeMessages(0);
		}
		
		@Override
		public Void doInBackground(Void... params) {
			// Any loading failure is swallowed, leaving the lists empty or partial. onPostExecute
			// then reports an invalid case and returns to selection.
			try {
				loadCaseData(CydaVanPhotoSettingActivity.this);
			} catch (Exception e) {
			}
			return null;
		}
	}

	/**
	 * "Note9s" uses the CydaVanManager loaders; every other size uses CaseCatalog. Results are
	 * appended without clearing, and a null phoneSize throws here, which the caller catches.
	 */
	public static void loadCaseData(CydaVanPhotoSettingActivity activity) {
		if (activity.phoneSize.equals("Note9s")) {
			activity.phoneSizes.addAll(CydaVanManager.loadCase9Items(activity, activity.caseType));
			activity.caseInfos.addAll(CydaVanManager.loadThemes(activity, activity.caseType));
		} else {
			activity.phoneSizes.addAll(CaseCatalog.loadSavedCases(activity, activity.caseType));
			activity.caseInfos.addAll(CaseCatalog.parseCaseList(activity, activity.caseType));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != RESULT_OK)		return;
		
		switch (requestCode) {
		// Returned from the edit screen: the edited images replace photoList wholesale.
		case 10:		// 편집 수정
			@SuppressWarnings("unchecked")
			ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("key_param_array");
			
			if (images == null)		return;

			photoList.clear();
			photoList.addAll(images);
			break;
		case 11:		// 사진변경
			// The preview is rebuilt only when the picker returned exactly one bookmark per image
			// frame; any other count returns without touching photoList.
			if (BookmarkStore.bookmarks == null ||
					BookmarkStore.bookmarks.size() != cydaVanInfo.imageFrames.size())		return;
			
			buildPhotoList();
			break;
		default:
			return;
		}

		updatePreview();
	}
	
	@Override
	public void onBackPressed() {
		// Items opened from a cart row go back to the cart instead of the selection screen.
		if (cartIdx > 0) {
			Intent intent = new Intent(this, CartActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);	
		} else {
			goToSelect();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		// The top and bottom next buttons both lead to save.
		case R.id.btnNext:
			save();
			break;

		case R.id.btnBottomPreview:
			openPhotoSelect();
			break;

		case R.id.btnBottomEdit:
			// Blocks editing until InitTask has built the case info.
			if (cydaVanInfo == null)		return;

			// The edited list comes back as request 10 in onActivityResult.
			Intent intent = new Intent(this, CydaVanEditActivity.class);

			intent.putExtra("PHONE_CASE_INFO", cydaVanInfo);
			intent.putExtra("key_param_array", photoList);
			startActivityForResult(intent, 10);
			break;

		case R.id.btnBottomNext:
			save();
			break;
		}
	}

	public final void goToSelect() {
		Intent intent;

        // Note9s has its own selection screen. fromType 1 and the current size, case and type are
        // passed on, and this activity finishes so it leaves the back stack.
        if (phoneSize.equals("Note9s")) {
			intent = new Intent(this, CydaVan9SelectActivity.class);
		} else {
			intent = new Intent(this, CydaVanSelectActivity.class);
		}

		intent.putExtra("phoneSize", phoneSize);
		intent.putExtra("caseId", caseId);
		intent.putExtra("caseType", caseType);
		
		intent.putExtra("fromType", 1);

		startActivity(intent);
		finish();
	}

	@Override
	public void onTrimMemory(int level) {
		
		// Auto-save to the cart when the UI is hidden.
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			SharedPreferences preferences = getSharedPreferences("fenralix_photo",
					MODE_PRIVATE);
			Boolean doAutoSave = preferences
					.getBoolean("edit_auto_save_check", true);

			if (doAutoSave == true) {
				save();
			} 
		}
	}
	
	/**
	 * Shows a loading dialog, writes the cart rows on a worker thread, renders a PNG snapshot,
	 * then offers a cart redirect.
	 */
	public class SaveTask extends AsyncTask<Void, Void, Void> {
		public final CydaVanPhotoSettingActivity activity = CydaVanPhotoSettingActivity.this;
		public LoadingDialog progressDialog = null;
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			progressDialog = new LoadingDialog(CydaVanPhotoSettingActivity.this);
			progressDialog.show();
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			progressDialog = null;
			// The progress dialog is dismissed even when the task was cancelled; only the
			// confirmation dialog is skipped.
			if (isCancelled())	return;
			
			Dialog dlg;

			dlg = new CartMoveConfirmDialog(CydaVanPhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
			dlg.show();
			
			dlg.setOnDismissListener(new fenralix.app.cydavan.CartRedirectDismissListener(this));
		}
		@Override
		public Void doInBackground(Void... params) {
			CartStore cartStore = new CartStore(CydaVanPhotoSettingActivity.this);
			cartStore.open();
			
			// When editing from the cart, the rows are written directly. Otherwise the write is
			// delegated to saveCydaVan, which returns the cart index to keep.
			if (fromCart) {

				// Local copies of the activity's fields; the possibly new cartIdx is written back
				// after the block.
				OrderItem orderItem = CydaVanPhotoSettingActivity.orderItem;
				long cartIdx = CydaVanPhotoSettingActivity.this.cartIdx;
				int caseType = CydaVanPhotoSettingActivity.this.caseType;
				BookData cydaVanInfo = CydaVanPhotoSettingActivity.this.cydaVanInfo;
				ArrayList<ImageItem> photoList = CydaVanPhotoSettingActivity.this.photoList;
				int price = CydaVanPhotoSettingActivity.this.price;
				{
					// Upload status
					if (cartIdx < 1) {    // Insert to cart
						ContentValues values = new ContentValues();
						values.put("phonesize", cydaVanInfo.bookName);
						values.put("caseid", cydaVanInfo.bookCode);
						values.put("casetype", caseType);
						values.put("count", 1);
						values.put("type", 3);

						cartIdx = cartStore.db
								.insert("CART_INFO", null, values);

						cartStore.logAddToCart(price);
					} else {        // Update order info
						ContentValues values = new ContentValues();

						// The upload fields are taken from the static orderItem after it passes
						// through sanitizeSettings.
						OrderItem newOrderItem = PageRenderer.sanitizeSettings(CydaVanPhotoSettingActivity.this, orderItem);

						values.put("upload_status", newOrderItem.uploadStatus);
						values.put("basket_no", newOrderItem.nameText);
						values.put("server_no", newOrderItem.phoneText);
						values.put("url_path", newOrderItem.addressText);
						values.put("phonesize", cydaVanInfo.bookName);
						values.put("caseid", cydaVanInfo.bookCode);
						values.put("casetype", caseType);
						cartStore.db.update("CART_INFO", values, "idx=" + cartIdx, null);
					}

					// All file rows for this index are deleted and then reinserted, one per photo,
					// so the stored rows always mirror photoList in its current order.
					cartStore.db.delete("CYDAVAN_FILE", "cartidx =" + cartIdx, null);

					for (int i = 0; i < photoList.size(); ++i) {
						ContentValues values = new ContentValues();
						values.put("cartidx", cartIdx);
						values.put("thumbnailId", photoList.get(i).uid);
						values.put("filepath", photoList.get(i).filePath);
						values.put("rotation", photoList.get(i).orientation);
						values.put("imageleft", photoList.get(i).imageLeft);
						values.put("imageright", photoList.get(i).imageRight);
						values.put("imagetop", photoList.get(i).imageTop);
						values.put("imagebottom", photoList.get(i).imageBottom);
						values.put("cropleft", photoList.get(i).cropLeft);
						values.put("cropright", photoList.get(i).cropRight);
						values.put("croptop", photoList.get(i).cropTop);
						values.put("cropbottom", photoList.get(i).cropBottom);

						// Each of the nine matrix entries, indexes 0 through 8, gets its own
						// column.
						values.put("matrixvalue0", photoList.get(i).matrix[0]);
						values.put("matrixvalue1", photoList.get(i).matrix[1]);
						values.put("matrixvalue2", photoList.get(i).matrix[2]);
						values.put("matrixvalue3", photoList.get(i).matrix[3]);
						values.put("matrixvalue4", photoList.get(i).matrix[4]);
						values.put("matrixvalue5", photoList.get(i).matrix[5]);
						values.put("matrixvalue6", photoList.get(i).matrix[6]);
						values.put("matrixvalue7", photoList.get(i).matrix[7]);
						values.put("matrixvalue8", photoList.get(i).matrix[8]);

						// The item's selected flag is stored in the isedit column.
						values.put("isedit", photoList.get(i).selected);

						cartStore.db.insert("CYDAVAN_FILE", null, values);
					}
				}
				CydaVanPhotoSettingActivity.this.cartIdx = cartIdx;
			} else {
				// saveCydaVan performs the insert or update and returns the cart index, which is
				// kept for later saves.
				CydaVanPhotoSettingActivity.this.cartIdx = cartStore.saveCydaVan(CydaVanPhotoSettingActivity.this.cartIdx, CydaVanPhotoSettingActivity.this.caseType, cydaVanInfo, photoList, price);
			}
			cartStore.dbHelper.close();

			try {
				Bitmap bitmap = PageRenderer.composeCanvasBitmap(CydaVanPhotoSettingActivity.this, cydaVanInfo, photoList);
				// The snapshot name uses the local cartIdx. In the non-cart path, that is the
				// field as read when the thread started, not the index saveCydaVan just
				// returned.
				String name = String.format("%s%s.png", StoragePaths.photobookPath, "cydavan_" + cartIdx);
				File tFile = new File(name);

				// PNG is lossless, so the quality value 100 has no effect. Any failure here is
				// only printed, and the save is still reported as complete.
				FileOutputStream out = new FileOutputStream(tFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}
	
	/**
	 * Nothing happens before InitTask has built the case info.
	 */
	public final void save() {
		if (cydaVanInfo == null)		return;
		
		// 편집 후 사진개수가 변경되면 메세지로 알린다.
		if (cydaVanInfo.imageFrames.size() != photoList.size()) {
			// Example: two frames but one photo shows the dialog and skips saving. Unless the
			// dialog was cancelled, dismissing it opens the photo picker.
			Dialog dlg = new ChangeImageCountDialog(this);

			dlg.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					ChangeImageCountDialog taskDialog = (ChangeImageCountDialog) dialog;

					if (taskDialog.cancelled)		return;
					
					openPhotoSelect();
				}
			});

			dlg.show();

			return;
		}

		(new SaveTask()).execute();

		
	}
	
	public final void openPhotoSelect() {
		Intent intent = new Intent(this, SelectMainActivity.class);

		// The picker is asked for exactly one photo per frame; its result arrives as request 11.
		intent.putExtra("IMG_COUNT", cydaVanInfo.imageFrames.size());
		intent.putExtra("CHANGE_PHOTO", true);

		// 최소 사진 사이즈 제한
		intent.putExtra("MIN_WIDTH", 370);
		intent.putExtra("MIN_HEIGHT", 760);

		startActivityForResult(intent, 11);
	}
	
	/**
	 * Rebuilds photoList from BookmarkStore.bookmarks and reloads the album cache when it is
	 * empty.
	 */
	public final void buildPhotoList() {
		photoList.clear();

		if (PhotoCache.items == null || PhotoCache.items.size() < 1)
			PhotoCache.loadAlbums(this);

		for (int i = 0; i < BookmarkStore.bookmarks.size(); ++i) {
			BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
			ImageItem temp = new ImageItem();

			long thumbnailId = 0;

			// Page 0 marks a gallery photo found by bookId in PhotoCache. Other pages index a
			// share session, where bookId is the entry position and the path is that page's share
			// folder plus the entry label.
			if (bookmark.page == 0) {
				PhotoCache.PhotoItem item = PhotoCache
						.findItem(bookmark.bookId);

				temp.filePath = item.path;
				thumbnailId = item.id;
			} else {
				EntryList entryList = BookmarkStore.sessions
						.elementAt(bookmark.page);
				EntryList.ListEntry entry = entryList.entries
						.elementAt(bookmark.bookId.intValue());

				temp.filePath = StoragePaths.snsSharePaths[bookmark.page]
						+ entry.label;

				thumbnailId = entry.entryId;
			}

			temp.uid = thumbnailId;
			// Rotation comes from the file's EXIF data, and loadImageSize fills in the pixel size.
			temp.orientation = AppUtils.getExifRotation(temp.filePath);
			temp.loadImageSize();

			photoList.add(temp);
		}
	}
	
	/**
	 * Rendering failures, including out-of-memory, are swallowed, so the view keeps its previous
	 * image.
	 */
	public final void updatePreview() {
		try {
			Bitmap bitmap = PageRenderer.composeCanvasBitmap(this, cydaVanInfo, photoList);
			photoView.setImageBitmap(bitmap);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
	}
}
