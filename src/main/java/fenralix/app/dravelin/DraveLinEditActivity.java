/*
 * Edits a book page by page in a ViewPager and saves it to the cart store. The pages come from the
 * static pages vector, which must be filled before onCreate runs, or the activity finishes at
 * once. Photo and text editors return through onActivityResult, which changes the model of the
 * current page and then calls syncPagerAdapter to redraw. Each page change updates currentPage and
 * posts to titleHandler, which sets the left and right captions from the page mode. Saving runs
 * SaveBookTask: it renders a thumbnail, derives the width and border, writes the database rows,
 * and then shows a confirm dialog.
 */
package fenralix.app.dravelin;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.cart.CartStore;
import help.InputTextBoxGuideDialog;
import common.LayoutInfo;
import app.model.BookmarkStore;
import app.model.PlacedImage;
import app.model.OrderItem;
import fenralix.app.FenralixBaseActivity;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.dravelin.ui.DraveLinPagerAdapter;
import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.text.TextFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookElement;

public class DraveLinEditActivity extends FenralixBaseActivity implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener{
	// Activity result Code
	private static final int RESULT_PHOTO = 15;
	private static final int RESULT_TEXT = 21;
	
	// View
	public static Vector<PageXmlEditor> pages;
	public DraveLinPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	
	// Data
	public int currentPage = 0;
	/**
	 * Replaced in onCreate by the CoverRange extra, and read only by SaveBookTask to pick the
	 * width and border.
	 */
	public ArrayList<BookElement> coverRange = new ArrayList<BookElement>();
	public BookDocument draveLin;
	/**
	 * pageNavEnabled debounces the navigation buttons, and showHelp limits the text guide dialog
	 * to once per activity instance.
	 */
	public boolean fromCart, pageNavEnabled = true, enabled = true, showHelp = true;
	
	public Button photoChangeButton;
	
	/**
	 * Any message turns navigation back on; onClick posts it after 100 ms, so taps inside that
	 * window are dropped.
	 */
	public Handler navResetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pageNavEnabled = true;
		}
	};
	
	/**
	 * Runs the save off the UI thread; onPreExecute blocks the screen with a loading dialog that
	 * cannot be cancelled, and onPostExecute replaces it with the completion dialog.
	 */
	public class SaveBookTask extends AsyncTask<Void, Void, Void> {
		public final DraveLinEditActivity activity = DraveLinEditActivity.this;
		public LoadingDialog progressDialog = null;
    	@Override
		public Void doInBackground(Void... params) {
    		// Save a thumbnail of the first page
    		try{
        		// Page 0 is rendered at scale 2f and saved under photobookPath, named by
        		// createdTime; for example, createdTime 1234 gives "<photobookPath>1234.png". Any
        		// exception here is printed and the save goes on.
        		Bitmap bitmap = PageRenderer.renderPage(DraveLinEditActivity.this, draveLin, pages.get(0), 2f);
        		File file = new File(String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(draveLin.createdTime)));
        		FileOutputStream out = new FileOutputStream(file);
        		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        		bitmap.recycle();
        		out.flush();
        		out.close();
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    		// Pick the cover size for the current page count
    		for(BookElement e : coverRange){
    			// For each element whose kind matches the spec name, x is the offset of the first
    			// point, and the first point whose index exceeds fontSize sets pageWidth to its
    			// offset minus x. Example: offsets 10, 40, 70 with indices 0, 20, 40 and fontSize
    			// 24 give 70 - 10 = 60. With no such point nothing changes, and a later matching
    			// element overwrites an earlier one.
    			if(e.kind.equals(PageRenderer.getCardSpecName(draveLin.pageStyle))){
    				float x = e.points.get(0).offsetX;
    				
    				for(int i = 0; i < e.points.size(); i++){
    					if(e.points.get(i).index > draveLin.fontSize){
    						draveLin.pageWidth = (e.points.get(i).offsetX - x);
    						draveLin.defaultBorder = e.points.get(i).tag;
    						break;
    					}
    				}
    			}
    		}
    		CartStore store = new CartStore(DraveLinEditActivity.this);
    		store.open();
    		// An edit opened from the cart updates the stored rows in place. A new book is only
    		// inserted into the DRAVELIN store and no cart row is written.
    		if(fromCart){
    			OrderItem designData = DraveLinMakeProductActivity.sharedDesignData;
    			// Sets status to 0 on the book row whose idx equals createdTime before the cart is
    			// checked.
    			String query = android.support.v4.media.TextAndTotals.newBuilder("update DRAVELIN set status = 0 where idx = ").append(draveLin.createdTime)
    					.toString();
    			store.db.execSQL(query);
    			// Looks for cart rows of type 11 that are linked to this book through
    			// photobookidx.
    			Cursor cursor = store.db.query("CART_INFO", new String[]{"idx"},
    					android.support.v4.media.TextAndTotals.newBuilder("type = 11 and photobookidx = ").append(draveLin.createdTime).toString(), null,
    					null, null, null);
    			if(cursor != null && cursor.getCount() >= 1){
    				// Already in the cart: refresh its upload info
    				ContentValues values = new ContentValues();
    				// Only rows whose upload_status is above 1 are refreshed; the fields of the
    				// sanitized design data are copied into the upload columns.
    				OrderItem order = PageRenderer.sanitizeSettings(DraveLinEditActivity.this, designData);
    				values.put("upload_status", Integer.valueOf(order.uploadStatus));
    				values.put("basket_no", order.nameText);
    				values.put("server_no", order.phoneText);
    				values.put("url_path", order.addressText);
    				store.db.update("CART_INFO", values,
    						android.support.v4.media.TextAndTotals.newBuilder("upload_status > 1 and photobookidx=").append(draveLin.createdTime).toString(),
    						null);
    			}
    			else{
    				// With no cart row yet, a new type 11 row linked by photobookidx is inserted,
    				// and a price from pageStyle and fontSize is saved.
    				ContentValues values = new ContentValues();
    				TextFormatter.putInts(0, values, "printsize", 1, "count", 11, "type");
    				values.put("photobookidx", Long.valueOf(draveLin.createdTime));
    				store.db.insert("CART_INFO", null, values);
    				store.savePrice(PageRenderer.getCoverPrice(DraveLinEditActivity.this, draveLin.pageStyle, draveLin.fontSize));
    			}
    			// Runs in both cart branches, after the cart rows are settled.
    			store.updateDraveLin(draveLin);
        	}
    		else{
    			store.insertDraveLin(draveLin);
    		}
    		store.dbHelper.close();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached, so it is caught.
			if(progressDialog != null && progressDialog.isShowing()){
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (IllegalArgumentException e) {
					
				}
			}
			// The dialog appears only if the task was not cancelled; dismissing it hands control
			// to CartRedirectListener.
			if(isCancelled() == false){
				Dialog dialog = new CartMoveConfirmDialog(DraveLinEditActivity.this, "장바구니에 저장이 완료되었습니다");
				dialog.show();
				dialog.setOnDismissListener(new CartRedirectListener(this));
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Drops any earlier dialog before a new one is shown, so at most one stays open.
			if(progressDialog != null){
	        	progressDialog.dismiss();
	        }
			progressDialog = new LoadingDialog(DraveLinEditActivity.this);
        	progressDialog.setCancelable(false);
        	progressDialog.show();
		}
	}
	
	/**
	 * Sets the captions by page mode: 1 labels both sides, 2 shows only the right one, 3 shows
	 * only the left one, and 7 numbers both sides and enables the photo button. Example:
	 * currentPage 3 gives left (3-1)*2-1 = 3 and right (3-1)*2 = 4. Other modes keep both visible
	 * with their old text.
	 */
	public Handler titleHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			TextView left = findViewById(R.id.txtLeftPageTitle);
			TextView right = findViewById(R.id.txtRightPageTitle);
			// Leaves early, without refreshing the pager, if either caption view is missing from
			// the layout.
			if(left == null || right == null) return;
			
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
			switch (pages.get(currentPage).mode) {
			case 1:
				right.setVisibility(View.VISIBLE);
				left.setVisibility(View.VISIBLE);
				right.setText("커버 앞");
				left.setText("커버 뒤");
				break;
			case 2:
				right.setVisibility(View.VISIBLE);
				left.setVisibility(View.GONE);
				right.setText("프롤로그");
				left.setText("");
				break;
			case 3:
				right.setVisibility(View.GONE);
				left.setVisibility(View.VISIBLE);
				right.setText("");
				left.setText("에필로그");
				break;
			case 7:
				right.setVisibility(View.VISIBLE);
				left.setVisibility(View.VISIBLE);
				left.setText(((currentPage  - 1) * 2 - 1) + "페이지");
				right.setText(((currentPage - 1) * 2) + "페이지");
				photoChangeButton.setClickable(true);
				photoChangeButton.setTextColor(Color.parseColor("#000000"));
				
				break;
			default:
				break;
			}
			// recycleViews is false only during this notify call, then set back to true.
			pagerAdapter.recycleViews = false;
			pagerAdapter.notifyDataSetChanged();
			pagerAdapter.recycleViews = true;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newcalendar_edit);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		draveLin = (BookDocument) getIntent().getSerializableExtra("DraveLin");
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		coverRange = (ArrayList<BookElement>) getIntent().getSerializableExtra("CoverRange");
		LayoutInfo layoutInfo;		
		if(fromCart == false){
			layoutInfo = (LayoutInfo) getIntent().getSerializableExtra("Layout");
		}
		
		viewPager = findViewById(R.id.viewpager);
		// Checked after the extras are read; an empty or missing pages vector or a missing book
		// ends the activity through onInvalidData.
		if(pages == null || pages.size() < 1 || draveLin == null){
			onInvalidData();
			return;
		}
		pagerAdapter = new DraveLinPagerAdapter(getSupportFragmentManager(), pages.size(), this, draveLin, viewPager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(currentPage);
		((LinearLayout)findViewById(R.id.layoutBottom)).setVisibility(View.GONE);
		
		photoChangeButton = findViewById(R.id.btnPhotoChange);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		
		photoChangeButton.setOnClickListener(this);
		
		// Called directly so that currentPage is set and the captions for the first page are
		// posted at startup.
		onPageSelected(0);
		((TextView) findViewById(R.id.txtDetailTitle)).setText("키즈곰곰북 편집");
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		// The caption update runs later on the main looper, not inside this callback.
		titleHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Repoints the adapter listener at draveLin and resyncs its page count; it does nothing if
	 * onCreate left early and no adapter was built.
	 */
	public final void syncPagerAdapter(){
		if(pagerAdapter != null){
			pagerAdapter.listener = draveLin;
			pagerAdapter.pageCount = pages.size();
			pagerAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The photo replaces the slot at selectedIndex only when one is selected; the rotation
		// comes from EXIF, and the reset to -1 means the next pick needs a new selection.
		if(resultCode == RESULT_OK && requestCode == RESULT_PHOTO){
			PhotoInfo pinfo = (PhotoInfo) data.getSerializableExtra("SelFile");
			if(pinfo != null){
				PageXmlEditor page = pages.get(currentPage);
				
				PlacedImage item = new PlacedImage();
				item.timestamp = pinfo.timestamp;
				item.filePath = pinfo.path;
				item.mode = AppUtils.getExifRotation(item.filePath);
				
				item.width = pinfo.width;
				item.height = pinfo.height;
				
				if(page.selectedIndex != -1){
					page.pages.set(page.selectedIndex, item);
					page.selectedIndex = -1;
					syncPagerAdapter();
				}
			}
		}
		// Runs for any result code, so canShowTextHelp is set back to true even when the text
		// editor is cancelled.
		if(requestCode == RESULT_TEXT) {
			if(resultCode == RESULT_OK){
				PageXmlEditor page = pages.get(currentPage);
				// idx defaults to frame 0; a frame with id book_textbox_seneca also becomes the
				// book title.
				int textFrameIdx = data.getIntExtra("idx", 0);
				String title = data.getStringExtra("title");
				if(page.textFrames.get(textFrameIdx).frameId.equals("book_textbox_seneca")){
					draveLin.title = title;
				}
				page.textFrames.get(textFrameIdx).text = PageRenderer.encodeText(title);
				page.textFrames.get(textFrameIdx).fontName = data.getStringExtra("font");
				page.textFrames.get(textFrameIdx).fontSize = data.getIntExtra("size", 10);
				
				// Alignment code 0 maps to CENTER, 1 to LEFT and any other value to RIGHT.
				if(data.getIntExtra("align", 0) == 0){
					page.textFrames.get(textFrameIdx).align = Paint.Align.CENTER;
				} 
				else if (data.getIntExtra("align", 0) == 1) {
					page.textFrames.get(textFrameIdx).align = Paint.Align.LEFT;
				}
				else {
					page.textFrames.get(textFrameIdx).align = Paint.Align.RIGHT;
				}
				// The color defaults to black and is split into channels, so its alpha is not
				// kept.
				page.textFrames.get(textFrameIdx).red = Color.red(data.getIntExtra("color", Color.BLACK));
				page.textFrames.get(textFrameIdx).green = Color.green(data.getIntExtra("color", Color.BLACK));
				page.textFrames.get(textFrameIdx).blue = Color.blue(data.getIntExtra("color", Color.BLACK));
				
				syncPagerAdapter();
				// The guide needs both showHelp and the HELP_WRITETEXT2 preference, which defaults
				// to true and is not written here.
				if(showHelp == true){
					SharedPreferences p = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
					if(p.getBoolean("HELP_WRITETEXT2", true)){
						new InputTextBoxGuideDialog(this).show();
						showHelp = false;
					}
				}
			}
			DraveLinPageFragment.canShowTextHelp = true;
		}
	}

	/**
	 * Called from onCreate when the pages or the book are missing: the editor closes at once.
	 */
	public void onInvalidData() {
		finish();
		// Passing 0, 0 right after finish turns off the exit animation.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
		// The prompt names the screen that a confirmed exit goes to: the cart or design selection.
		String message;
		if(fromCart){
			message = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
				
		}
		else{
			message = "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";	
		}
		Dialog dialog = new LabeledConfirmDialog(this, message, "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Only a confirmed dismiss leaves; going back to design selection passes pageStyle
				// as Product and clears the shared bookmarks.
				if(((LabeledConfirmDialog) dialog).confirmed){
					if(fromCart){
						Intent intent = new Intent(DraveLinEditActivity.this, CartActivity.class);
        	    		startActivity(intent);
        	    		finish();
        	    		overridePendingTransition(0, 0);
					}
					else{
						Intent intent = new Intent(DraveLinEditActivity.this, DraveLinDesignSelectActivity.class);
        	    		intent.putExtra("Product", draveLin.pageStyle);
            			startActivity(intent);
            			finish();
            			overridePendingTransition(0, 0);
            			BookmarkStore.bookmarks.clear();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		PageXmlEditor page = pages.get(currentPage);
		switch (v.getId()) {
		case R.id.btnSave:
			new SaveBookTask().execute();
			break;
		case R.id.btnGoNextPage:
			// Example: on the last page a tap shows a toast and locks navigation, and navigation
			// comes back 100 ms later.
			if(pageNavEnabled == false) return;
			pageNavEnabled = false;
			if(currentPage == pages.size() - 1){
    			this.showToast("마지막 페이지 입니다");
    			navResetHandler.sendEmptyMessageDelayed(0, 100);
    			return;
    		}
    		else if(currentPage < pages.size() - 1){
    			this.viewPager.setCurrentItem(currentPage + 1);
    		}
    		navResetHandler.sendEmptyMessageDelayed(0, 100);
			break;
		case R.id.btnGoPrevPage:
			if(pageNavEnabled == false) return;
			pageNavEnabled = false;
			if(currentPage == 0){
    			this.showToast("첫 페이지 입니다");
    			navResetHandler.sendEmptyMessageDelayed(0, 100);
    			return;
    		}
    		else if(currentPage > 0){
    			this.viewPager.setCurrentItem(currentPage - 1);
    		}
    		navResetHandler.sendEmptyMessageDelayed(0, 100);
			break;
		case R.id.btnBack:
			this.onBackPressed();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false, leaving every touch unconsumed.
		return false;
	}
}
