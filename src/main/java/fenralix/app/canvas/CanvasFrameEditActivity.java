/*
 * Lets the user fill a canvas-frame design with photos, edit or replace them, preview the result
 * and save it to the cart database. onCreate reads a CanvasFrameOrder from the intent and sizes
 * the on-screen frame from the static design. It then loads photos into items, either from a cart
 * entry or through reloadItems, and PreviewTask renders them. Frame taps set selectedIndex, which
 * the edit and replace buttons and onActivityResult (request codes 10, 11 and 12) use to change
 * one entry of items. save checks that items matches the design's frame count before SaveTask
 * writes cart rows and a preview PNG.
 */
package fenralix.app.canvas;

import util.GridLayoutUtils;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cart.CartStore;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.ChangeImageCountDialog;
import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.model.OrderItem;

import order.CanvasFrameOrder;
import order.DismissListener;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

public class CanvasFrameEditActivity extends FenralixBaseActivity implements View.OnClickListener{
	
	/**
	 * Static design whose page size and imageFrames drive layout, cropping, rendering and saving;
	 * it must be assigned before this activity starts, since onCreate and its helpers read it
	 * immediately.
	 */
	public static CanvasFrameTemplate design;
	
	public CanvasFrameOrder frame;
	
	public ImageView photoView;
	public RelativeLayout frameLayout;
	
	/**
	 * One PhotoInfo per design image frame, in frame order; index i is paired with
	 * design.imageFrames.get(i) everywhere in this class.
	 */
	public ArrayList<PhotoInfo> items = new ArrayList<PhotoInfo>();
	
	public boolean fromCart;
	
	/**
	 * Cart row id; stays 0 unless the activity was opened from the cart, and SaveTask overwrites
	 * it with the id actually written.
	 */
	public long cartIdx = 0;
	
	/**
	 * Pixels per page unit of frameLayout, computed in setupViews and used to place the per-frame
	 * tap targets.
	 */
	public float scaleX = 1.f;
	public float scaleY = 1.f;
	
	/**
	 * Index of the tapped image frame, or -1 when none; selected tells whether that frame is
	 * currently highlighted.
	 */
	public int selectedIndex = -1;
	public boolean selected = false;
	
	/**
	 * Paper finish toggle: true maps to frame.paperType 0, false to 1.
	 */
	public boolean glossy = true;
	
	/**
	 * Reads the order and the "fromcart" flag from the intent, builds the views, fills items and
	 * always starts a preview render. When a cart id is present, items becomes frame.photos itself
	 * rather than a copy. If any photo reports isTempFile() as false, a message dialog is shown
	 * instead of re-cropping.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.canvas_edit_setting);
		frame = (CanvasFrameOrder)getIntent().getSerializableExtra("CanvasFrame");
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		if(fromCart){
			cartIdx = frame.cartIdx;
		}
		try{
			setupViews();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		if(cartIdx > 0){
			// Clears the activity's own initial list before the reference is switched to
			// frame.photos, so frame.photos is not emptied.
			items.clear();
			items = frame.photos;
			boolean missing = false;
			for(PhotoInfo i : items)
			{ 
				if(!i.isTempFile()) 
				{ missing = true; 
				break; }
			}
			
			if(missing){
				Dialog dlgConfirm = new OkMessageDialog( this, "액자에 사용할 이미지가 삭제되었거나 이동되어 액자사진을 사용하실수 없습니다.\n" +
										"장바구니에 있는 액자를 삭제하시고 새롭게 편집해 주십시오.");
				dlgConfirm.setOnDismissListener(new DismissListener(this));
				dlgConfirm.show();
			}
		}
		else {
			// A new order re-crops every photo to its frame size; see reloadItems.
			reloadItems();
		}
		
		
		new PreviewTask().execute();
		
	} 
	
	/**
	 * Handles returns from the photo editor (10), the photo picker (11) and the bookmark list
	 * (12); any result other than RESULT_OK is ignored, and each handled case re-runs PreviewTask.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_OK){
			return;
		}
		
		if(requestCode == 10){ // 사진 편집
			PhotoInfo editedPhoto = (PhotoInfo)data.getSerializableExtra("key_param1");
			if(editedPhoto != null){
				// Replaces the photo at the frame the edit was started for; selectedIndex was
				// fixed in onClick before launching.
				items.set(selectedIndex, editedPhoto);
				new PreviewTask().execute();
			}
		}
		else if(requestCode == 11){ //다른 사진으로 교체 
			PhotoInfo item = (PhotoInfo)data.getSerializableExtra("SelFile");
			if(item != null){
				item.updateRotationAndSize();
				int index = selectedIndex;
				// Reached with selectedIndex -1, for example after save() launched the picker
				// because the photo count did not match; the list then collapses to this single
				// photo at index 0.
				if(index < 0 || index >= items.size()){
					// A selection from the photo count dialog replaces the whole list.
					items.clear();
					items.add(item);
					index = 0;
				}
				// Crops the new photo to its target frame's page-unit size so it fills that frame.
				item.computeCropRect(design.imageFrames.get(index).width, design.imageFrames.get(index).height);
				items.set(index, item);
				new PreviewTask().execute();
			}
		}
		else if(requestCode == 12){ //북마크리스트를 선택
			// Runs only when at least as many bookmarks exist as the design has frames, yet only
			// the first bookmark becomes a photo; frame.photos is rebuilt and reloadItems copies
			// it into items.
			if(BookmarkStore.bookmarks != null && BookmarkStore.bookmarks.size() >= design.imageFrames.size()){
				frame.photos.clear();
				if(BookmarkStore.bookmarks.size() > 0){
					PhotoInfo item = new PhotoInfo();
					BookmarkStore.Bookmark b = BookmarkStore.bookmarks.get(0);
					
					// Page 0 means the bookmark's bookId is an album photo id looked up in
					// PhotoCache; any other page selects a session in BookmarkStore.sessions and
					// bookId is the entry index there.
					if(b.page == 0){ // From Album
						PhotoCache.PhotoItem i = PhotoCache.findItem(b.bookId);
						item.timestamp = i.id;
						item.path = i.path;
						item.rotation = AppUtils.getExifRotation(item.path);
						item.width = i.width;
						item.height = i.height;
					}
					else{ // From SNS Cache
						EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(b.page).entries.get(b.bookId.intValue());
						
						item.timestamp = entry.entryId;
						item.path = StoragePaths.snsSharePaths[b.page] + entry.label;
						item.rotation = AppUtils.getExifRotation(entry.description);
						item.width = entry.width;
						item.height = entry.height;
					}
					
					frame.photos.add(item);
					
				}
				reloadItems();
				
				new PreviewTask().execute();
			}
		}
	}
	
	/**
	 * Asks for confirmation before leaving; on confirm it returns to the cart or, for a new order,
	 * to design selection with the same product type, clearing bookmarks only in that second case.
	 * The listener is attached after show(), which still works because dismissal happens later.
	 */
	@Override
	public void onBackPressed() {
		String warning;
		if(fromCart)
			warning = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
		else
			warning = "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";
		Dialog dlgConfirm = new LabeledConfirmDialog( this, warning, 
												"예", "아니오");
		dlgConfirm.show();
		dlgConfirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if ( ((LabeledConfirmDialog)dialog).confirmed ){	
					if(fromCart){
						Intent intent = new Intent( CanvasFrameEditActivity.this, CartActivity.class);
						CanvasFrameEditActivity.this.startActivity(intent);
						CanvasFrameEditActivity.this.finish();
						overridePendingTransition(0, 0);
					}
					else {
						Intent intent = new Intent( CanvasFrameEditActivity.this, CanvasFrameDesignSelectActivity.class);
						intent.putExtra("Product", frame.productType);
						CanvasFrameEditActivity.this.startActivity(intent);
						CanvasFrameEditActivity.this.finish();
						overridePendingTransition(0, 0);
						
						BookmarkStore.bookmarks.clear();
					}
					
				}
			}
		});
	}
	
	/**
	 * Routes all button taps. The preview and edit buttons share the same checks: a single-frame
	 * design always uses frame 0, otherwise a frame must be selected. They convert A1–A4 size
	 * codes to the inch-style sizes PageRenderer takes, passing other codes through unchanged, and
	 * compute the minimum photo resolution for the chosen frame.
	 */
	@Override
	public void onClick(View v) {
		
		Intent intent; 
		int requestCode;
		
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
			
		case R.id.btnNext:
		case R.id.btnBottomNext:
			save();
			break;
				
		case R.id.btnBottomPreview:
			
			if(design.imageFrames == null){
				return;
			}
			
			if(design.imageFrames.size() == 1){
				selectedIndex = 0;
			}
			else if(selectedIndex < 0 || selectedIndex > design.imageFrames.size()){
				Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			String source = frame.product.sizeCode;
			String size = source;
			if(size.equals("A1")){
				size = "26x36";
			}
			else if(size.equals("A2")){
				size = "19x26";
			} 
			else if(size.equals("A3")){
				size = "14x19";
			} 
			else if(size.equals("A4")){
				size = "11x14";
			}
			
			// Minimum pixel width and height for the chosen frame, derived from the page size, the
			// frame size and the print size; the picker and editor receive them as MIN_WIDTH and
			// MIN_HEIGHT.
			int minWidth = PageRenderer.computeScaledWidth(150, design.getPageWidth(), design.getPageHeight(), size, design.imageFrames.get(selectedIndex).width, size);
			int minHeight = PageRenderer.computeScaledHeight(150, design.getPageWidth(), design.getPageHeight(), size, design.imageFrames.get(selectedIndex).height, size);
			
			// Clears bookmarks before the picker opens for a single replacement photo; the result
			// returns as request code 11.
			BookmarkStore.bookmarks.clear();
			intent = new Intent(CanvasFrameEditActivity.this, SelectMainActivity.class);
			intent.putExtra("IMG_COUNT", 1);
			intent.putExtra("CHANGE_PHOTO", true);
			intent.putExtra("MIN_WIDTH", minWidth);
			intent.putExtra("MIN_HEIGHT", minHeight);
			intent.putExtra("ALLOW_LOW", true);
			requestCode = 11;
			startActivityForResult(intent, requestCode);
			
			break;
		
		case R.id.btnBottomEdit:
			if(design.imageFrames == null){
				return;
			}
			
			if(design.imageFrames.size() == 1){
				selectedIndex = 0;
			}
			else if(selectedIndex < 0 || selectedIndex > design.imageFrames.size()){
				Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			source = frame.product.sizeCode;
			size = source;
			if(size.equals("A1")){
				size = "26x36";
			}
			else if(size.equals("A2")){
				size = "19x26";
			} 
			else if(size.equals("A3")){
				size = "14x19";
			} 
			else if(size.equals("A4")){
				size = "11x14";
			}
			
			minWidth = PageRenderer.computeScaledWidth(150, design.getPageWidth(), design.getPageHeight(), size, design.imageFrames.get(selectedIndex).width, size);
			minHeight = PageRenderer.computeScaledHeight(150, design.getPageWidth(), design.getPageHeight(), size, design.imageFrames.get(selectedIndex).height, size);
			
			// Hands the selected photo to the editor; the edited copy returns under the same
			// "key_param1" key with request code 10.
			intent = new Intent(this, PhotoEditActivity.class);
			intent.putExtra("key_param1", items.get(selectedIndex));
			intent.putExtra("MIN_WIDTH", minWidth);
			intent.putExtra("MIN_HEIGHT", minHeight);
			requestCode = 10;
			startActivityForResult(intent, requestCode);
			break;
			
		case R.id.txtNoSee:
			// Stores the "don't show again" choice, then falls through to btnClose so the help
			// overlay is also hidden.
			SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("canvas_edit_help", false);
			editor.commit();
		case R.id.btnClose:
			findViewById(R.id.layoutCanvasHelp).setVisibility(View.GONE);
			break;
			
		case R.id.imgChangePaperType:
			// Flips the finish and keeps the label and frame.paperType in step; this only changes
			// the order, not the preview.
			glossy = !glossy;
			if(glossy){
				((TextView)(findViewById(R.id.txtPaperType))).setText(" / 유광");
				frame.paperType = 0;
			}
			else {
				((TextView)(findViewById(R.id.txtPaperType))).setText(" / 무광");
				frame.paperType = 1;
			}
			break;
		default:
			break;
		}
	}

	
	/**
	 * When the UI is hidden, saves automatically unless the user turned off
	 * "edit_auto_save_check", which defaults to true. This goes through save(), so a count
	 * mismatch shows the dialog instead.
	 */
	@Override
	public void onTrimMemory(int level) {
		if(level == TRIM_MEMORY_UI_HIDDEN){
			SharedPreferences preferences = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
			boolean isAutoSave = Boolean.valueOf(preferences.getBoolean("edit_auto_save_check", true));
			
			if(isAutoSave){
				save();
			}
		}
	}
	
	/**
	 * Sets up the help overlay, titles and prices, then fits the design page into the free screen
	 * area while keeping its aspect ratio. It sizes reFrame and frameLayout to that box and, for
	 * designs with more than one frame, adds one tappable ImageView per image frame.
	 */
	public final void setupViews(){
		SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
		
		//캔버스 제품도움말
		boolean isShow = prefs.getBoolean("canvas_edit_help", true);
		if(isShow){
			findViewById(R.id.layoutCanvasHelp).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.layoutCanvasHelp).setVisibility(View.GONE);
		}
		
		
		((TextView)(findViewById(R.id.txtDetailTitle))).setText("캔버스 편집");
		
		((TextView)(findViewById(R.id.txtPaperType))).setVisibility(View.GONE);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnClose).setOnClickListener(this);
		findViewById(R.id.txtNoSee).setOnClickListener(this);
		photoView = findViewById(R.id.ivPhoto);
		
		frameLayout = findViewById(R.id.reImageFrame);
		
		findViewById(R.id.btnBottomPreview).setOnClickListener(this);
		findViewById(R.id.btnBottomEdit).setOnClickListener(this);
		findViewById(R.id.btnBottomNext).setOnClickListener(this);
		
		((TextView)(findViewById(R.id.tvProductName))).setText(frame.bookSize + " / " + frame.product.productName );

		//할인가 부분
		findViewById(R.id.tvPrice).setVisibility(View.GONE);
		findViewById(R.id.layoutPhotoFramePrice).setVisibility(View.VISIBLE);
		final TextView originalPrice = findViewById(R.id.txtOriginalPrice);
		// Prices are shown with grouping separators, e.g. 12000 becomes "12,000", plus the
		// currency suffix; the original price is struck through.
		originalPrice.setText( String.format("%,d", frame.product.originalPrice) + "원");
		originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		final TextView sellingPrice = findViewById(R.id.txtSellingPrice);
		sellingPrice.setText( new StringBuilder().append("→").append(String.format("%,d", frame.product.sellingPrice))
				         	 .append("원").toString());
		
		// The available box is the screen width minus 38dp, and the screen height minus the status
		// bar, 175dp and another 38dp.
		float maxWidth = (float)AppUtils.getScreenWidth(this) - AppUtils.dipToPx(this, 10 + 28);
		float maxHeight = (float)(AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) - AppUtils.dipToPx(this, 175)) - AppUtils.dipToPx(this, 10 + 28);
		
		float width = design.getPageWidth();
		float height = design.getPageHeight();
		
		float ratio = height / width;
		float widthRatio = maxHeight / maxWidth;
		
		float newWidth;
		float newHeight;
		
		// Compares aspect ratios to find the limiting side. Example: a 300x400 page (ratio 1.333)
		// in a 1000x1500 box (1.5) is width-limited, so newWidth is 1000 and newHeight is 1333.
		if(widthRatio > ratio){ //최대 영역의 세로가 높다. // 가로 기준으로 ratio 유지
			newWidth = maxWidth;
			newHeight = newWidth * ratio;
		}
		else { //세로 기준으로 ratio 유지
			newHeight = maxHeight;
			newWidth = newHeight / ratio;
		}
		
		float dx, dy;
		float realdx, realdy;
		float multiply = 0;
		
		float scaleX = newWidth / width;
		float scaleY = newHeight / height;
		
		// dx and dy are 0, so bgdx and bgdy are 0 as well. frameLayout then gets exactly the
		// fitted width and height with zero margins, and this.scaleX equals newWidth / page width
		// (1000 / 300 ≈ 3.33 in the example above).
		dx = 0 * scaleX;
		realdx = width * scaleX - dx;
		dy = 0 * scaleY;
		realdy = height * scaleY - dy;
		
		multiply = 0.24f ; 
		
		float bgdx = multiply * dx;
		float bgdy = (realdy / realdx) * bgdx;
		
		RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
		float frameWidth = realdx + bgdx * 2;
		frameLayoutParams.width = (int)frameWidth;
		float frameHeight = realdy + bgdy * 2;
		frameLayoutParams.height = (int)frameHeight;
		frameLayoutParams.leftMargin = (int)(dx - bgdx);
		frameLayoutParams.topMargin = (int)(dy - bgdy);
		
		frameLayout.setLayoutParams(frameLayoutParams);
		
		this.scaleX = frameWidth / design.getPageWidth();
		this.scaleY = frameHeight / design.getPageHeight();
		
		
		RelativeLayout reFrame = findViewById(R.id.reFrame);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) reFrame.getLayoutParams();
		params.width = (int)newWidth;
		params.height = (int)newHeight;
		reFrame.setLayoutParams(params);
		
		// A single-frame design gets no per-frame tap targets; the buttons then default to frame
		// 0.
		if(design.imageFrames.size() == 1) return;
		
		for(int i=0;i<design.imageFrames.size();i++){
			float w = design.imageFrames.get(i).width * this.scaleX;
			float h = design.imageFrames.get(i).height * this.scaleY;
			
			float l = design.imageFrames.get(i).x * this.scaleX;
			float t = design.imageFrames.get(i).y * this.scaleY;
			
			ImageView img = new ImageView(this);
			// Each view is added before its params are read so that getLayoutParams returns the
			// RelativeLayout params; child order therefore follows frame order.
			frameLayout.addView(img);
			
			RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
			imgParams.width = (int) w;
			imgParams.height = (int) h;
			imgParams.leftMargin = (int) l; 
			imgParams.topMargin = (int) t;

			// Tags the view with its frame index; frameClickListener later reads this tag back as
			// a String.
			GridLayoutUtils.setLayoutAndTag(img, imgParams, i);
			
			img.setOnClickListener(frameClickListener);
		}
	}
	
	/**
	 * Saves only when items holds exactly one photo per design frame. Otherwise a dialog is shown,
	 * and unless it is cancelled the photo picker opens for one replacement photo with request
	 * code 11.
	 */
	public final void save(){
		if(items.size() != design.imageFrames.size())
		{ 
			Dialog dlgConfirm = new ChangeImageCountDialog(this);
			dlgConfirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!((ChangeImageCountDialog)dialog).cancelled){
						BookmarkStore.bookmarks.clear();
						Intent intent = new Intent(CanvasFrameEditActivity.this, SelectMainActivity.class);
						intent.putExtra("IMG_COUNT", 1);
						intent.putExtra("CHANGE_PHOTO", true);
						startActivityForResult(intent, 11);
					}
				}
			});
			dlgConfirm.show();
		}
		else
			new SaveTask().execute();
	}
	
	
	/**
	 * Writes the order to the cart database in the background and renders a preview PNG for the
	 * cart entry, with a non-cancelable loading dialog shown meanwhile.
	 */
	public class SaveTask extends AsyncTask<Void, Void, Void> {
		public final CanvasFrameEditActivity activity = CanvasFrameEditActivity.this;
		
		public LoadingDialog progressDialog = null;

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();

			// Show progress.
			if(progressDialog != null) progressDialog.dismiss();
			progressDialog = new LoadingDialog(CanvasFrameEditActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}	

		@Override
		public Void doInBackground(Void... params) {
			CartStore cartStore = new CartStore(CanvasFrameEditActivity.this);
			cartStore.open();
			
			// Derives each photo's placement in page units from its crop. dimx and dimy are page
			// units per photo pixel inside the crop. scaleX and scaleY receive the left and right
			// page coordinates of the whole photo, and offsetX and offsetY the top and bottom.
			// These are stored as imageleft, imageright, imagetop and imagebottom. Example: frame
			// x 100, width 200, crop 50..150 gives dimx 2, left 0, and for a 300px-wide photo a
			// right edge of 600.
			for(int i=0;i<items.size();i++){ //스케일 업데이트 
				PhotoInfo item = items.get(i);
				
				float dimx = design.imageFrames.get(i).width / (item.cropRight - item.cropLeft);
				float dimy = design.imageFrames.get(i).height / (item.cropBottom - item.cropTop);
				item.scaleX = design.imageFrames.get(i).x - (dimx * item.cropLeft);
				item.scaleY = (dimx * item.width) + item.scaleX;
				item.offsetX = design.imageFrames.get(i).y - (dimy * item.cropTop);
				item.offsetY = (dimy * item.height) + item.offsetX;
				
			}
			
			
			long cartId = 0;
			// From the cart, rows are written here directly; otherwise CartStore.saveCanvasFrame
			// stores the order and returns its cart id.
			if(fromCart){
				OrderItem itemsCache = CanvasFrameMakeProductActivity.itemsCache;
				cartId = cartIdx;
				CanvasFrameOrder frame = CanvasFrameEditActivity.this.frame;
				ArrayList<PhotoInfo> items = CanvasFrameEditActivity.this.items;
				
				// An id below 1 means there is no cart row yet, so a CART_INFO row of type 20 with
				// count 1 is created. An existing row gets its upload fields refreshed from the
				// sanitized CanvasFrameMakeProductActivity.itemsCache.
				if (cartId < 1){
					ContentValues v = new ContentValues();
					v.put("type", 20);
					v.put("count", 1);
					cartId = cartStore.db.insert("CART_INFO", null, v);
				
					cartStore.logAddToCart( frame.salePrice );
				} else {
					ContentValues args = new ContentValues();
					OrderItem item = PageRenderer.sanitizeSettings(CanvasFrameEditActivity.this, itemsCache);
					args.put("upload_status", item.extraFlagK0);
					args.put("basket_no", item.nameText);
					args.put("server_no", item.phoneText);
					args.put("url_path", item.addressText);
					
					cartStore.db.update("CART_INFO", args, "idx=" + cartId, null);
				}
				
				// The existing CANVASFRAME_INFO and CANVASFRAME_FILE rows for this cart id are
				// deleted before reinsertion, so the id keeps one info row and exactly one file
				// row per current photo.
				cartStore.db.delete("CANVASFRAME_INFO", "cartidx =" + cartId, null);
				ContentValues args = new ContentValues();
				args.put("cartidx",cartId);
				args.put("producttype", frame.productType);
				args.put("size", frame.size);
				args.put("book_size", frame.bookSize);
				args.put("saleprice", frame.salePrice);
				args.put("paper_type", frame.paperType);
				args.put("xml", frame.xml);
				args.put("photocnt", frame.photoCount);
				args.put("book_content", frame.bookContent);
				args.put("design_name", frame.product.productName);
				cartStore.db.insert("CANVASFRAME_INFO", null, args);
				
				cartStore.db.delete("CANVASFRAME_FILE", "cartidx =" + cartId, null);
					
				for(int i=0;i<items.size();i++){
					ContentValues values=new ContentValues();
					values.put("cartidx", cartId);
					values.put("filepath",items.get(i).path);
					values.put("thumbnailId",items.get(i).timestamp);
					values.put("isedit",items.get(i).flipped);
					values.put("rotation", items.get(i).rotation);
					values.put("imageleft", items.get(i).scaleX);
					values.put("imageright", items.get(i).scaleY);
					values.put("imagetop", items.get(i).offsetX);
					values.put("imagebottom", items.get(i).offsetY);
					values.put("cropleft", items.get(i).cropLeft);
					values.put("cropright", items.get(i).cropRight);
					values.put("croptop", items.get(i).cropTop);
					values.put("cropbottom", items.get(i).cropBottom);
					values.put("matrixvalue0", items.get(i).matrix[0]);
					values.put("matrixvalue1", items.get(i).matrix[1]);
					values.put("matrixvalue2", items.get(i).matrix[2]);
					values.put("matrixvalue3", items.get(i).matrix[3]);
					values.put("matrixvalue4", items.get(i).matrix[4]);
					values.put("matrixvalue5", items.get(i).matrix[5]);
					values.put("matrixvalue6", items.get(i).matrix[6]);
					values.put("matrixvalue7", items.get(i).matrix[7]);
					values.put("matrixvalue8", items.get(i).matrix[8]);
					
					cartStore.db.insert("CANVASFRAME_FILE", null, values);
				}
			}
			else {
				cartId = cartStore.saveCanvasFrame(cartIdx,frame,items);
				
			}
			// Must be updated before the preview is written, because the output path is derived
			// from cartIdx.
			cartIdx = cartId;
			
			cartStore.dbHelper.close();
			
			
			//change Product Image
			try{
				String dateStr = frame.product.sizeCode + "_edit_" + frame.product.productCode + ".png";
				Bitmap previewImage = PageRenderer.renderCanvasPreview(design, items, dateStr,false);
					
				// Caps the stored preview at 800 px on its longer side; smaller renders are kept
				// as they are.
				if(Math.max(previewImage.getWidth(), previewImage.getHeight()) > 800){
					previewImage = AppUtils.resizeBitmap(previewImage, 800);
				}
					
				File dir = new File(PageRenderer.getCanvasFramePath(CanvasFrameEditActivity.this.cartIdx));
				
				FileOutputStream stream = new FileOutputStream(dir);
					
				previewImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.flush();
				stream.close();
						
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			return null;
		}

		/**
		 * The loading dialog is dismissed before the cancellation check, so it never stays on
		 * screen; on success a dialog offers to move to the cart.
		 */
		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Hide progress.
			progressDialog.dismiss();
			progressDialog = null;
			
			if (isCancelled())
			{
				return;
			}
			
			Dialog dlgConfirm = new CartMoveConfirmDialog(CanvasFrameEditActivity.this, "장바구니에 저장이 완료되었습니다");
			dlgConfirm.show();
			dlgConfirm.setOnDismissListener(new CartDismissListener(this));
			
			
		}
	}
	
	
	/**
	 * Rebuilds items from frame.photos, loading the album cache first if it is empty. Each photo's
	 * rotation and size are refreshed and it is cropped to the frame at the same index, so
	 * frame.photos must not hold more entries than the design has frames.
	 */
	public final void reloadItems(){
		
		PhotoInfo item;
		items.clear();
		
		if(PhotoCache.items == null || PhotoCache.items.size() < 1){
			PhotoCache.loadAlbums(this);
		}
		
		for(int i=0;i<frame.photos.size();i++){
			item = frame.photos.get(i);
			item.updateRotationAndSize();
			item.computeCropRect(design.imageFrames.get(i).width, design.imageFrames.get(i).height);
			items.add(item);
		}
	}
	
	/**
	 * Renders the whole design with the current items in the background and shows it in photoView.
	 * On any exception or OutOfMemoryError, preview stays null and the previous image remains.
	 */
	public class PreviewTask extends AsyncTask<Void, Void, Void>{

		public Bitmap preview = null;
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// photoLoader is shown and dismissed only when present.
			if(photoLoader != null) {
				photoLoader.show();
			}
		}
		
		@Override
		public Void doInBackground(Void... params) {
			
			try {
				
				String dateStr = frame.product.sizeCode + "_edit_" + frame.product.productCode + ".png";
				preview = PageRenderer.renderCanvasPreview(design, items, dateStr,false);
				
			} catch (Exception e) {
				e.printStackTrace();
				
			} catch(OutOfMemoryError e){
				e.printStackTrace();
			}
			
			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(photoLoader != null) { 
				photoLoader.dismiss();
			}
			
			if(preview != null && !preview.isRecycled()){
				photoView.setImageBitmap(preview);
			}
		}
	}
	
	/**
	 * Highlights the tapped frame. Tapping a new frame selects it, and tapping the selected frame
	 * again clears the highlight and resets selectedIndex to -1. Every other child is redrawn with
	 * the normal border, which relies on child i of frameLayout being frame i.
	 */
	public View.OnClickListener frameClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = Integer.parseInt((String)v.getTag());
			if(pos != selectedIndex){
				selected = false;
				selectedIndex = pos;
			}
			for(int i = 0; i < frameLayout.getChildCount(); i++){
				if(i == selectedIndex){
					if(!selected){
						frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
						selected = true;
					}
					else {
						frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
						selected = false;
						selectedIndex = -1;
					}
				}
				else {
					frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
				}
			}
		}
	};
}
