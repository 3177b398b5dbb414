/*
 * Runs the screen where a user fills a wallet-photo print layout and saves it to the cart.
 * onCreate reads the launch extras and starts PrepareTask, which loads the template and its images
 * in the background. On the UI thread it then sizes the frame area to the screen, fills mPhotoInfo
 * from the saved cart row or from the shared bookmark selection, adds one clickable overlay per
 * template frame, and starts PreviewTask. mTag holds the selected frame index and is shared by the
 * overlay click listener, the edit and photo-select actions, and onActivityResult. mPhotoInfo
 * entry i belongs to frame i, and saving through SaveTask needs exactly one photo per frame.
 */
package fenralix.app.photoprint.wallet;

import util.GridLayoutUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import app.print.PhotoInfo;

import app.text.TextFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.BookPrice;
import app.model.BookMeta;
import app.model.BookParser;
import app.model.BookParser.BackgroundEntry;
import app.model.BookParser.FrameEntry;
import app.model.BookParser.IconEntry;
import app.model.ContentItem;
import app.model.OrderItem;
import app.model.EntryList.ListEntry;
import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.StringPair;

import app.cart.CartStore;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartSavedDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoPrintOptionDialog;
import app.upload.ChangeImageCountDialog;
import app.upload.OkMessageDialog;

import norvevex.CartOpenOnDismissListener;

import wallet.WalletXml;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoCache.PhotoItem;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

public class PhotoSettingActivity extends FenralixBaseActivity implements OnClickListener {

	/**
	 * Parsed template; stays null until PrepareTask's background step builds it, so every action
	 * that reads frames checks it first.
	 */
	public BookParser mXml = null;

	public ImageView imgPreview = null;
	public RelativeLayout reImageFrame = null;
	public ContentItem mProduct = null;
	/**
	 * 1 gives the glossy label in refreshPrice and any other value the matte one; the option
	 * dialog only ever writes 0 or 1 back.
	 */
	public int glossyPaper = 1;
	/**
	 * 1 gives the correction label in refreshPrice and any other value the no-correction label;
	 * written as 0 or 1 by the option dialog.
	 */
	public int defaultColor = 1;
	/**
	 * Index i holds the photo cropped to template frame i, so its order must follow mXml.frames.
	 */
	public ArrayList<PhotoInfo> mPhotoInfo = new ArrayList<PhotoInfo>();

	/**
	 * Cart row id; a value above 0 means an existing cart entry is being edited, which changes how
	 * photos load, where Back goes, and which row SaveTask writes.
	 */
	public long dbId = 0;
	public int cartOp = 0;
	/**
	 * Screen pixels per template unit, set in PrepareTask.onPostExecute and used to scale every
	 * frame overlay.
	 */
	public float framePercent = 1f;
	/**
	 * Index of the selected frame overlay, or -1 when none is selected.
	 */
	public int mTag = -1;
	/**
	 * True while the frame at mTag shows the highlighted border; a second click on it clears the
	 * selection.
	 */
	public boolean mHoverEnable = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.print_wallet_photo_settng);

		// Extras keep their defaults when absent: no cart row, operation 0, glossy paper and
		// colour correction on.
		dbId = getIntent().getLongExtra("key_param1", 0);
		cartOp = getIntent().getIntExtra("key_param2", 0);
		mProduct = (ContentItem) getIntent().getSerializableExtra("key_param3");

		glossyPaper = getIntent().getIntExtra("key_param4", 1);
		defaultColor = getIntent().getIntExtra("key_param5", 1);

		// Without a product there is no template address, so the screen closes at once.
		if (mProduct == null) {
			Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);

		imgPreview = findViewById(R.id.ivPhoto);

		findViewById(R.id.btnBottomPreview).setOnClickListener(this);
		findViewById(R.id.btnBottomEdit).setOnClickListener(this);
		findViewById(R.id.btnBottomNext).setOnClickListener(this);

		findViewById(R.id.imgChangeSetting).setOnClickListener(this);
		((ImageView) findViewById(R.id.imgChangeSetting)).setVisibility(View.VISIBLE);
		// 지갑사진 기본틀 세팅
		new PrepareTask().execute();
	}

	/**
	 * Gets the template ready off the UI thread, then builds the layout and starts the preview on
	 * the UI thread.
	 */
	public class PrepareTask extends AsyncTask<Void, Void, Object> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (photoLoader != null) {
				photoLoader.show();
			}
		}

		@Override
		public Object doInBackground(Void... params) {
			try {
				String tmp = WalletXml.getXmlPath(mProduct.xmlUrl);

				File xml = new File(tmp);
				// The template XML is downloaded only when no cached copy exists at its local
				// path.
				if (xml.exists() == false) {
					AppUtils.downloadFile(mProduct.xmlUrl, tmp);
				}

				// xml 다시 읽기
				mXml = new BookParser(tmp);
				BackgroundEntry page = null;
				// Each background with a non-empty local path is downloaded from the product's
				// background folder on every run, with no existence check.
				for (int i = 0; i < mXml.backgrounds.size(); i++) {
					page = mXml.backgrounds.get(i);
					String bk_file = page.resolvePath(1);
					if (AppUtils.isNullOrEmpty(bk_file) == false) {
						AppUtils.getServerUrl(PhotoSettingActivity.this);
						String _url1 = String.format("%s%s%s%s", "https://app100.service.example//download/wallet/", mProduct.bookType, "/background/", page.fileName);
						AppUtils.downloadFile(_url1, page.resolvePath(1));
					}
				}

				AppUtils.getServerUrl(PhotoSettingActivity.this);
				String _iconFile = "https://app100.service.example//download/wallet/" + "icon/icon.xml";
				File _iconPath = new File(WalletXml.getXmlPath(_iconFile));
				// The shared icon catalog is cached after its first download.
				if (_iconPath.exists() == false) {
					AppUtils.getServerUrl(PhotoSettingActivity.this);
					AppUtils.downloadFile(_iconFile, WalletXml.getXmlPath(_iconFile));
				}

				// Each catalog pair is matched on its second value against an icon file name; its
				// first value becomes the icon's group.
				ArrayList<StringPair> tripairs = WalletXml.loadIcons(PhotoSettingActivity.this);
				for (int i = 0; i < mXml.icons.size(); i++) {
					IconEntry icon = mXml.icons.get(i);
					StringPair pick = null;
					for (int j = 0; j < tripairs.size(); j++) {
						if (icon.fileName.equals(tripairs.get(j).second)) {
							pick = tripairs.get(j);
							break;
						}
					}

					// An icon missing from the catalog gets an empty group; a match whose first
					// value is null leaves the group unchanged.
					if (pick == null) {
						System.out.println("등록되지 않은 아이콘이 있습니다.");
						icon.group = "";
					}
					else {
						if (pick.first != null) {
							icon.group = pick.first;
						}
					}

					String string = icon.resolvePath(1);
					if (AppUtils.isNullOrEmpty(string) == false) {
						AppUtils.getServerUrl(PhotoSettingActivity.this);
						String _url1 = String.format("%s%s%s%s", "https://app100.service.example//download/wallet/", mProduct.bookType, "/background/", icon.fileName);
						AppUtils.downloadFile(_url1, icon.resolvePath(1));
					}
				}
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute((Void) result);

			// The loader is dismissed here because PreviewTask never runs on this path.
			if (mXml == null) {
				if (photoLoader != null) {
					photoLoader.dismiss();
				}
				Toast.makeText(PhotoSettingActivity.this, "지갑사진 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			refreshPrice(PhotoSettingActivity.this);
			// 영역 재조절
			float screenWidth = AppUtils.getScreenWidth(PhotoSettingActivity.this);
			// Usable area is the screen minus the status bar, a 175dp upper pane and 38dp of
			// padding.
			float screenHeight = AppUtils.getScreenHeight(PhotoSettingActivity.this) - AppUtils.getStatusBarHeight(PhotoSettingActivity.this);
			float upperPainHeight = AppUtils.dipToPx(PhotoSettingActivity.this, 175.0f);
			float padding = AppUtils.dipToPx(PhotoSettingActivity.this, 38.0f);
			float annualFlareAvailableWidth = screenWidth - padding;
			float annualFlareAvailableHeight = screenHeight - upperPainHeight - padding;
			float templatePaperAspectRatio = mXml.pageHeight / mXml.pageWidth;
			float annualFlareCurrentAspectRatio = annualFlareAvailableHeight / annualFlareAvailableWidth;

			// Fits the page inside the area. Example: area 1042×1500 px, page 350×500 (ratio about
			// 1.4286); area ratio 1.4395 is larger, so height becomes 1042×1.4286 ≈ 1488, and
			// framePercent = 1042/350 ≈ 2.98.
			if (annualFlareCurrentAspectRatio > templatePaperAspectRatio) {
				annualFlareAvailableHeight = annualFlareAvailableWidth * templatePaperAspectRatio;
			}
			else {
				annualFlareAvailableWidth = annualFlareAvailableHeight / templatePaperAspectRatio;
			}

			framePercent = annualFlareAvailableWidth / mXml.pageWidth;
			RelativeLayout _frame = findViewById(R.id.reFrame);
			LayoutParams params = (LayoutParams) _frame.getLayoutParams();
			params.width = (int) annualFlareAvailableWidth;
			params.height = (int) annualFlareAvailableHeight;
			_frame.setLayoutParams(params);

			// For an existing cart entry, photos come from the stored print files rather than the
			// bookmark selection.
			if (dbId > 0) {

				CartStore store = new CartStore(PhotoSettingActivity.this);
				store.open();
				mPhotoInfo.clear();
				mPhotoInfo = store.loadPrintFiles(dbId);
				store.db.close();

				// Clears the shared selection so stale bookmarks are not reused later.
				BookmarkStore.bookmarks.clear();

				boolean bExist = true;

				// Every stored photo must pass isTempFile; the first one that fails stops the
				// check.
				for (int i = 0; i < mPhotoInfo.size(); i++) {
					// 사용할 수 없는 사진이다.
					if (mPhotoInfo.get(i).isTempFile() == false) {
						bExist = false;
						break;
					}
				}

				if (bExist == false) {
					OkMessageDialog dlg2 = new OkMessageDialog(PhotoSettingActivity.this, "지갑사진인화에 사용할 이미지가 삭제되었거나 이동되어 지갑사진을 사용하실수 없습니다.\n장바구니에 있는 지갑사진인화를 삭제하시고 새롭게 편집해 주십시오.");
					// Dismissing the warning hands control to CartOpenOnDismissListener.
					dlg2.setOnDismissListener(new CartOpenOnDismissListener(PhotoSettingActivity.this));
					dlg2.show();
				}
			}
			else {
				// A new layout takes its photos from the current bookmark selection.
				buildPhotoInfos();
			}

			reImageFrame = findViewById(R.id.reImageFrame);

			RelativeLayout.LayoutParams lp;
			// Adds one transparent overlay per frame, placed at the frame's template position
			// scaled by framePercent.
			for (int i = 0; i < mXml.frames.size(); i++) {
				FrameEntry mFrame = mXml.frames.get(i);

				ImageView frame = new ImageView(PhotoSettingActivity.this);
				reImageFrame.addView(frame);
				lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();

				lp.width = (int) (mFrame.width * framePercent);
				lp.height = (int) (mFrame.height * framePercent);
				lp.leftMargin = (int) (mFrame.x * framePercent);
				lp.topMargin = (int) (mFrame.y * framePercent);

				// The click listener parses this tag back as a string index, so the tag must be
				// the frame index in string form.
				GridLayoutUtils.setLayoutAndTag(frame, lp, i);
				frame.setOnClickListener(tagClickListener);
			}

			new PreviewTask().execute();
		}
	}

	/**
	 * Renders the layout preview off the UI thread and shows it when done.
	 */
	public class PreviewTask extends AsyncTask<Void, Void, Object> {

		public Bitmap photoBmp = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			if (photoLoader != null) {
				photoLoader.show();
			}
		}

		@Override
		public Object doInBackground(Void... params) {
			try {
				// Renders page 1 of the template with the current photo list.
				photoBmp = PageRenderer.renderStickerPage(1, mXml, mPhotoInfo);
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute((Void) result);

			if (photoLoader != null) {
				photoLoader.dismiss();
			}

			// On a failed or recycled render the previous preview stays on screen.
			if (photoBmp == null || photoBmp.isRecycled()) {
				return;
			}
			imgPreview.setImageBitmap(photoBmp);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// Request 10 is the edit screen; its result replaces the photo at the selected frame.
		if (requestCode == 10) {

			PhotoInfo info = (PhotoInfo) data.getSerializableExtra("key_param1");
			if (info != null) {
				mPhotoInfo.set(mTag, info);

				new PreviewTask().execute();
			}
		}
		else if (requestCode == 11) {
			// Request 11 is single-photo selection; the photo is measured and cropped to the
			// selected frame before it is stored.
			PhotoInfo info = (PhotoInfo) data.getSerializableExtra("SelFile");
			if (info != null) {

				info.updateRotationAndSize();

				info.computeCropRect(mXml.frames.get(mTag).width, mXml.frames.get(mTag).height);

				// An index beyond the list end appends, which fills frames that had no photo yet.
				if (mTag < mPhotoInfo.size()) {
					mPhotoInfo.set(mTag, info);
				}
				else {
					mPhotoInfo.add(info);
				}

				new PreviewTask().execute();
			}
		}
		else if (requestCode == 12) {
			// Request 12 rebuilds the whole list only when the shared selection has at least one
			// bookmark per frame.
			if (BookmarkStore.bookmarks != null && BookmarkStore.bookmarks.size() >= mXml.frames.size()) {

				buildPhotoInfos();
				new PreviewTask().execute();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// A cart entry returns to the cart; a new layout goes back to product selection with the
		// same product and operation.
		if (dbId > 0) {

			Intent intent = new Intent(PhotoSettingActivity.this, CartActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
		else {
			Intent intent = new Intent(PhotoSettingActivity.this, ProductWalletSelectActivity.class);
			intent.putExtra("key_param1", true);
			intent.putExtra("key_param2", cartOp);
			intent.putExtra("key_param3", mProduct);

			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		switch (level) {
				// 백그라운드로 이동하면 자동 저장
			case TRIM_MEMORY_UI_HIDDEN:
				// Going to the background auto-saves unless the stored preference turns it off; it
				// defaults to on.
				boolean saveYN = getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true);
				if (saveYN == true) {
					proceedToSave();
				}
				break;
		}

	}

	/**
	 * Handles clicks on frame overlays and redraws every overlay border from mTag and
	 * mHoverEnable.
	 */
	public OnClickListener tagClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			int index = Integer.parseInt((String) v.getTag());
			// Choosing a different frame resets the hover flag, so its first click always
			// highlights it.
			if (index != mTag) {
				mHoverEnable = false;
				mTag = index;
			}
			// Example: a click on frame 2 highlights it; a second click clears it and sets mTag to
			// -1; a click on frame 0 moves the highlight there.
			for (int i = 0; i < reImageFrame.getChildCount(); i++) {
				// 태그 일치 선택
				if (i == mTag) {
					// 선택 상태를 토글한다.
					if (mHoverEnable == false) {
						reImageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
						mHoverEnable = true;
					}
					else {
						reImageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
						mHoverEnable = false;
						mTag = -1;
					}
				}
				else {
					reImageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:

				onBackPressed();
				break;
			case R.id.btnNext:
				proceedToSave();
				break;
			case R.id.btnBottomPreview:
				openPhotoSelect();
				break;
			case R.id.btnBottomEdit: {

				if (mXml == null) {
					break;
				}

				// Editing needs a selected frame that also has a photo; otherwise a prompt asks
				// the user to choose one.
				if (mTag >= 0 && mTag < mXml.frames.size() && mTag < mPhotoInfo.size()) {
					Intent intent = new Intent(PhotoSettingActivity.this, PhotoEditActivity.class);
					intent.putExtra("key_param1", mPhotoInfo.get(mTag));
					startActivityForResult(intent, 10);
				}
				else {
					Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
					return;
				}
			}
				break;
			case R.id.btnBottomNext:
				proceedToSave();
				break;
			case R.id.imgChangeSetting: {
				// The dialog opens with the current paper and colour choices; on dismiss they are
				// written back as 1 or 0 and the price text is refreshed.
				PhotoPrintOptionDialog dlg = new PhotoPrintOptionDialog(PhotoSettingActivity.this, defaultColor > 0, glossyPaper > 0);
				dlg.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						if (dlg.upperPaper) {
							glossyPaper = 1;
						}
						else {
							glossyPaper = 0;
						}

						if (dlg.brightOn) {
							defaultColor = 1;
						}
						else {
							defaultColor = 0;
						}

						refreshPrice(PhotoSettingActivity.this);
					}
				});
				dlg.show();
			}
				break;
		}
	}

	/**
	 * Starts selection of one replacement photo for the selected frame; the result arrives as
	 * request 11.
	 */
	public final void openPhotoSelect() {
		if (mXml == null) {
			return;
		}

		if (mTag >= 0 && mTag < mXml.frames.size()) {
			// Clears the shared selection before the picker starts.
			BookmarkStore.bookmarks.clear();
			Intent intent = new Intent(PhotoSettingActivity.this, SelectMainActivity.class);

			// 한 장씩 교체한다.
			int shot = 1;
			intent.putExtra("IMG_COUNT", shot);
			intent.putExtra("CHANGE_PHOTO", true);
			intent.putExtra("TYPE_PRODUCT", 1);
			startActivityForResult(intent, 11);
		}
		else {
			Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
			return;
		}
	}

	/**
	 * Discounted price in whole units, passed to the cart on save.
	 */
	public int mPrice = 0;

	/**
	 * Writes the paper and correction label and the formatted discounted price into the activity's
	 * views, and stores the price in mPrice.
	 */
	public static void refreshPrice(final PhotoSettingActivity activity) {
		String info = "";

		if (activity.glossyPaper == 1) {
			info += "유광";
		}
		else {
			info += "무광";
		}

		if (activity.defaultColor == 1) {
			info += " / 보정";
		}
		else {
			info += " / 보정안함";
		}

		TextView view = activity.findViewById(R.id.tvProductName);

		DecimalFormat format = TextFormatter.showWithFormat(view, info, "#,##0");

		// 판매가 표시
		BookPrice price = WalletXml.getPhotoPrice(activity, "E5x3.5");
		// The discounted price is cast to int, so any fractional part is dropped.
		activity.mPrice = (int) price.discountPrice;

		TextView tvPrice = activity.findViewById(R.id.tvPrice);
		// The price is formatted with the number pattern returned by showWithFormat, with the won
		// suffix added.
		tvPrice.setText(com.google.firebase.DisplayHelpers.appendFormatted(format, price.discountPrice, new StringBuilder(), "원"));

	}

	/**
	 * Rebuilds mPhotoInfo from the shared bookmark selection, pairing bookmark i with frame i.
	 */
	public final void buildPhotoInfos() {

		mPhotoInfo.clear();

		// The album cache is loaded on demand so that bookmarks pointing into the gallery can be
		// resolved.
		if (PhotoCache.items == null || PhotoCache.items.size() < 1) {
			PhotoCache.loadAlbums(PhotoSettingActivity.this);
		}

		long ts;
		String str;
		PhotoInfo info;
		PhotoItem _item;
		// The loop stops at whichever runs out first, bookmarks or frames.
		for (int i = 0; i < BookmarkStore.bookmarks.size() && i < mXml.frames.size(); i++) {
			Bookmark mark = BookmarkStore.bookmarks.get(i);
			info = new PhotoInfo();
			// A bookmark with page 0 points to a gallery item by id; any other page indexes a
			// session list, with the path built from that page's storage folder and the entry
			// label.
			if (mark.page == 0) {
				_item = PhotoCache.findItem(mark.bookId);
				str = _item.path;
				if (str != null) {
					info.path = str;
				}

				ts = _item.id;
			}
			else {
				ListEntry entry = BookmarkStore.sessions.elementAt(mark.page).entries.elementAt(mark.bookId.intValue());
				String temp = StoragePaths.snsSharePaths[mark.page] + entry.label;
				if (temp != null) {
					info.path = temp;
				}

				ts = entry.entryId;
			}

			// The timestamp is taken from the gallery item id or the entry id, whichever branch
			// ran.
			info.timestamp = ts;
			info.updateRotationAndSize();

			// Photo i is cropped to frame i, so bookmarks beyond the frame count are ignored.
			info.computeCropRect(mXml.frames.get(i).width, mXml.frames.get(i).height);
			mPhotoInfo.add(info);
		}

	}

	/**
	 * Static settings object passed to every cart save.
	 */
	public static OrderItem sharedSettings;

	/**
	 * Saves the layout to the cart and writes a thumbnail PNG, showing a modal loader until it
	 * finishes.
	 */
	public class SaveTask extends AsyncTask<Void, Void, Object> {
		public final PhotoSettingActivity activity = PhotoSettingActivity.this;

		public LoadingDialog dlg = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			if (dlg != null) {
				dlg.dismiss();
			}

			dlg = new LoadingDialog(PhotoSettingActivity.this);
			dlg.setCancelable(false);
			dlg.show();
		}

		@Override
		public Object doInBackground(Void... params) {

			CartStore store = new CartStore(PhotoSettingActivity.this);
			store.open();

			// saveCartItem's return value replaces dbId, so the thumbnail file name below uses the
			// id of the saved row.
			dbId = store.saveCartItem(PhotoSettingActivity.this, sharedSettings, dbId, 1, cartOp, glossyPaper, defaultColor, mProduct, new BookMeta(), mPhotoInfo, mPrice);
			store.db.close();

			try {
				Bitmap bitmap = PageRenderer.renderStickerPage(1, mXml, mPhotoInfo);
				// Example: a 1600×1000 render has 1600 as its longest side, above 800, so it is
				// resized to a longest side of 800.
				int maxLenth = 800;
				int bitLenth = Math.max(bitmap.getWidth(), bitmap.getHeight());
				if (bitLenth > maxLenth) {
					bitmap = AppUtils.resizeBitmap(bitmap, maxLenth);
				}

				OutputStream out = null;
				File _file = new File(PageRenderer.getPrintProductFileName(dbId));
				out = new FileOutputStream(_file);
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute((Void) result);

			dlg.dismiss();
			dlg = null;

			// The saved-cart notice appears only when the task was not cancelled.
			if (!this.isCancelled()) {
				CartSavedDialog save = new CartSavedDialog(PhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
				save.show();

				save.setOnDismissListener(new SettingDismissListener(SaveTask.this));
			}
		}
	}

	/**
	 * Saves only when every frame has a photo; otherwise a dialog is shown, and dismissing it
	 * without cancelling opens photo selection for the selected frame.
	 */
	public final void proceedToSave() {
		if (mXml == null) {
			return;
		}
		if (mPhotoInfo.size() == mXml.frames.size()) {
			new SaveTask().execute();
		}
		else {

			ChangeImageCountDialog dlg = new ChangeImageCountDialog(PhotoSettingActivity.this);
			dlg.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					ChangeImageCountDialog _dlg = (ChangeImageCountDialog) dialog;
					if (_dlg.cancelled == false) {
						openPhotoSelect();
					}
				}
			});

			dlg.show();
		}
	}
}
