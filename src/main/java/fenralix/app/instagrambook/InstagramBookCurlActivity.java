/*
 * Shows a photo book's pages in a ViewPager for editing, lets the user step through spreads with
 * buttons, swap a photo in from a picker result, and save the book. Pages come from the static
 * pages vector, which must be filled before this activity starts, or onCreate goes back home. A
 * page change sets currentPage and posts to titleHandler, which relabels the left and right titles
 * and refreshes the adapter. Saving copies frame geometry from each page's imageFrames into its
 * PageData, then SaveBookTask writes a PNG preview of the first page and the book's cart records
 * on a background thread.
 */
package fenralix.app.instagrambook;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import app.cart.CartStore;
import app.model.OrderItem;
import fenralix.app.FenralixBaseActivity;
import app.print.PhotoInfo;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.CartMoveConfirmDialog;
import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;

import book.BookPagerAdapter;
import book.PageData;

import fenralix.app.R;
import fenralix.app.R;

public class InstagramBookCurlActivity extends FenralixBaseActivity implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener{


	/**
	 * Index of the spread on screen; set by onPageSelected and read by titleHandler,
	 * onActivityResult and the navigation buttons.
	 */
	public int currentPage= 0;
	public boolean fromCart;
	public  InstagramBook book; 
	/**
	 * Cleared by each navigation click and set again by enableHandler 100 ms later, so rapid taps
	 * do not stack page turns.
	 */
	public boolean navigationEnabled = true;
	/**
	 * Static, so it must be filled by another activity before this one starts; onCreate leaves
	 * when it is null or empty.
	 */
	public static Vector<BookPage> pages; 
	public BookPagerAdapter pageAdapter;
	public ViewPager viewPager;
	public Handler enableHandler = new Handler(){
		public void handleMessage(Message msg) {
			navigationEnabled = true;
		}
	};
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning false leaves the event to the view's normal touch handling.
		return false;
	}

	public Handler titleHandler = new Handler(){
		public void handleMessage(Message msg) {
			TextView tvPageNumberLeft = findViewById(R.id.txtLeftPageTitle);
			TextView tvPageNumberRight = findViewById(R.id.txtRightPageTitle);
			if(tvPageNumberLeft == null || tvPageNumberRight == null)
				return;
			tvPageNumberLeft.setVisibility(View.VISIBLE);
			tvPageNumberRight.setVisibility(View.VISIBLE);
			// widthPx is used as a page kind: 1 is the cover spread, 2 and 5 show only the right
			// title, 3 only the left, and 6 and 7 show page numbers; any other value keeps both
			// titles visible with their previous text.
			switch(pages.get(currentPage).widthPx){
			case 1:
				tvPageNumberLeft.setText("커버-뒤");
				tvPageNumberRight.setText("커버-앞");
				break;
			case 2:
				tvPageNumberLeft.setVisibility(View.INVISIBLE);
				tvPageNumberRight.setText("프롤로그");
				break;
			case 5:
				tvPageNumberLeft.setVisibility(View.INVISIBLE);
				tvPageNumberRight.setText("인덱스");
				break;
			case 3:
				tvPageNumberRight.setVisibility(View.INVISIBLE);
				tvPageNumberLeft.setText("에필로그");
				break;
			case 6:
				// Worked example: currentPage 4 gives ((4-1)-1)*2-1 = 3 on the left, and in case 7
				// the right shows 4.
				tvPageNumberLeft.setText(((currentPage-1)-1)*2-1+"페이지");
				tvPageNumberRight.setVisibility(View.INVISIBLE);
				break;
			case 7:
				tvPageNumberLeft.setText(((currentPage-1)-1)*2-1+"페이지");
				tvPageNumberRight.setText(((currentPage-1)-1)*2+"페이지");
				break;
			}
			// interactive is cleared only while the adapter refreshes and is set again right
			// after.
			pageAdapter.interactive = false;
			pageAdapter.notifyDataSetChanged();
			pageAdapter.interactive= true;
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snsbookedit);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		book = (InstagramBook)getIntent().getSerializableExtra("instagrambook");
		fromCart = getIntent().getBooleanExtra("FromCart", false);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);

		this.viewPager = findViewById(R.id.viewpager);
		// Without pages or a book there is nothing to edit, so the adapter is never built.
		if(pages == null || pages.size() < 1 || book == null){
			returnToHome();
			return;
		}
		pageAdapter = new BookPagerAdapter(getSupportFragmentManager(), pages.size(), this, book, viewPager, false);
		viewPager.setAdapter(pageAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(currentPage);
		// Every non-null PageData starts with zero frame values; Save writes them again from the
		// page's imageFrames.
		for(int i=0; i<pages.size(); i++){
			for(int j=0; j<pages.get(i).pages.size();j++){
				if(pages.get(i).pages.get(j)!=null){
					pages.get(i).pages.get(j).frameWidth = 0;
					pages.get(i).pages.get(j).frameHeight = 0;
					pages.get(i).pages.get(j).frameX = 0;
					pages.get(i).pages.get(j).frameY = 0;
				}

			}
		}
	}

	/* 페이지가 넘어갔을때 */
	@Override
	public void onPageSelected(int position) {
		// currentPage must be updated before the message is posted, since titleHandler reads it.
		currentPage = position;
		titleHandler.sendEmptyMessage(0);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 15 carries a PhotoInfo under "SelFile", whose fields are copied one by one
		// into a new PageData.
		if (resultCode == RESULT_OK) {
			if (requestCode == 15) {
				PhotoInfo photoInfo = (PhotoInfo) data.getSerializableExtra("SelFile");
				PageData pageData = new PageData();
				pageData.id = photoInfo.timestamp;
				pageData.filePath = photoInfo.path;
				pageData.rotation = photoInfo.rotation;
				pageData.label = photoInfo.name;
				pageData.width = photoInfo.width;
				pageData.height = photoInfo.height;
				pageData.flipped = photoInfo.flipped;
				pageData.scaleX = photoInfo.scaleX;
				pageData.scaleY = photoInfo.scaleY;
				pageData.offsetX = photoInfo.offsetX;
				pageData.offsetY = photoInfo.offsetY;
				pageData.cropLeft = photoInfo.cropLeft;
				pageData.cropRight = photoInfo.cropRight;
				pageData.cropTop = photoInfo.cropTop;
				pageData.cropBottom = photoInfo.cropBottom;
				pageData.matrixValues = photoInfo.matrix;
				BookPage page = pages.get(currentPage);
				// -1 means no slot was chosen, and the picked photo is then dropped.
				if(page.selectedIndex2 != -1){
					page.pages.set(page.selectedIndex2, pageData);
					// book.items is one flat list, so the index is the slot counts of all earlier
					// pages plus the chosen slot; pages with 2, 2 and 4 slots, currentPage 2 and
					// slot 1 give 2+2+1 = 5, and an index past the end is appended.
					int itemIndex = 0;
					for(int i=0; i<currentPage; i++){
						itemIndex += pages.get(i).pages.size();
					}
					itemIndex += page.selectedIndex2;
					if(itemIndex <  book.items.size()){
						book.items.set(itemIndex, pageData);
					}else{
						book.items.add(pageData);
					}
					// Resetting the slot keeps a later result from replacing the same photo.
					page.selectedIndex2 = -1;
					if(pageAdapter != null){
						pageAdapter.bookData = book;
						pageAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	@Override
	public void onBackPressed() {


		// Leaving without saving needs confirmation; dismissing without confirming keeps the user
		// here.
		final Dialog dialog = new ConfirmDialog(this,"편집중이던 내용을 저장하지 않고\n커버 설정으로 이동하시겠습니까?");

		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				ConfirmDialog dlg = (ConfirmDialog)dialogInterface;
				if(dlg.confirmed){
					// The book and the FromCurl and FromCart flags go back to the cover screen.
					Intent intent = new Intent(InstagramBookCurlActivity.this, InstagramBookCoverActivity.class);
					intent.putExtra("instagrambook", book);

					intent.putExtra("FromCurl", true);
					intent.putExtra("FromCart", fromCart);
					startActivity(intent);
					finish();
					overridePendingTransition(  0, 0 );
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGoNextPage:{
			if(!navigationEnabled){
				return;
			}
			navigationEnabled = false;
			// At the last page a toast is shown and navigation re-enabled after 100 ms; the early
			// return skips the shared re-enable below.
			if(currentPage == pages.size()-1){
				showToast("마지막 페이지 입니다");
				enableHandler.sendEmptyMessageDelayed(0, 100);
				return;
			} 
			else if(currentPage < pages.size()-1){
				viewPager.setCurrentItem(currentPage+1);
			}
			break;
		}
		case R.id.btnGoPrevPage:{
			if(!navigationEnabled){
				return;
			}
			navigationEnabled = false;
			if(currentPage == 0){
				showToast("첫 페이지 입니다");
				enableHandler.sendEmptyMessageDelayed(0, 100);
				return;
			} 
			else if(currentPage > 0){
				viewPager.setCurrentItem(currentPage-1);
			}
			break;
		}
		case R.id.btnBack:
			onBackPressed();
			return;
		case R.id.btnSave:
			// Modified frames copy their position and size into the PageData, unmodified ones get
			// zeros; imageFrames is indexed like pages, and a page's loop stops at its first null
			// slot.
			for(int i=0; i<pages.size(); i++){
				for(int j=0; j<pages.get(i).pages.size();j++){
					if(pages.get(i).pages.get(j)!=null){
						if(pages.get(i).imageFrames.get(j).modified==true){
							pages.get(i).pages.get(j).frameX = pages.get(i).imageFrames.get(j).x;
							pages.get(i).pages.get(j).frameY = pages.get(i).imageFrames.get(j).y;
							pages.get(i).pages.get(j).frameWidth = pages.get(i).imageFrames.get(j).width;
							pages.get(i).pages.get(j).frameHeight = pages.get(i).imageFrames.get(j).height;
						}else{
							pages.get(i).pages.get(j).frameX = 0;
							pages.get(i).pages.get(j).frameY = 0;
							pages.get(i).pages.get(j).frameWidth = 0;
							pages.get(i).pages.get(j).frameHeight = 0;
						}
					}else{
						break;
					}
				}
			}
			// Saving returns without posting to enableHandler, so navigation stays as it was.
			new SaveBookTask().execute();
			return;
		default:
			return;
		}
		// Reached only by the two navigation cases after a page turn is requested.
		enableHandler.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * onPreExecute shows a non-cancellable loading dialog, doInBackground writes the preview and
	 * the database, and onPostExecute closes the dialog and shows the cart confirmation.
	 */
	public class SaveBookTask extends AsyncTask<Void, Integer, Void> {
		public final InstagramBookCurlActivity activity = InstagramBookCurlActivity.this;
		public LoadingDialog progressDialog = null;

		@Override
		public Void doInBackground(Void... params) {
			try { // save the preview
				// The preview is the first page rendered and stored as createdAt plus .png under
				// photobookPath; any failure is printed and saving goes on.
				Bitmap thumbnail = PageRenderer.renderPage(					
						InstagramBookCurlActivity.this, book, pages.get(0));
				File file = new File(String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(book.createdAt)));
				FileOutputStream out = new FileOutputStream(file);
				thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
				thumbnail.recycle();
				out.flush();
				out.close();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			// The store is opened here and its helper closed after either branch.
			final CartStore store = new CartStore(InstagramBookCurlActivity.this);
			store.open();
			// A book reached from the cart updates its existing records; otherwise addBook stores
			// it as new.
			if(fromCart == true){
				OrderItem oi = InstagramBookCoverActivity.orderItem;
				InstagramBook b = book;
				// The book's row, keyed by createdAt, gets status 0.
				String UPDATESQL = "update INSTAGRAMBOOK set status = 0 where idx = " + b.createdAt;
				store.db.execSQL(UPDATESQL);
				// Looks for a type 8 cart row linked to this book.
				Cursor cover =
						store.db.query("CART_INFO", new String[]{"idx"},
								"type = 8 and photobookidx = " + b.createdAt, 
								null, null, null, null);
				if(cover != null && cover.getCount() >= 1){
					// When such a row exists, the sanitized order item's upload fields are written
					// to this book's rows with upload_status above 1.
					OrderItem SOI = PageRenderer.sanitizeSettings(InstagramBookCurlActivity.this, oi);
					ContentValues cv = new ContentValues();
					cv.put("upload_status", SOI.uploadStatus);
					cv.put("basket_no", SOI.nameText);
					cv.put("server_no", SOI.phoneText);
					cv.put("url_path", SOI.addressText);
					store.db.update("CART_INFO", cv, "upload_status > 1 and photobookidx=" + b.createdAt, null);
				}else{
					// When no row exists, a single-count type 8 row is inserted and a price saved.
					ContentValues cv = new ContentValues();
					cv.put("printsize",0);
					cv.put("count",1);
					cv.put("type",8);
					cv.put("photobookidx", b.createdAt);
					store.db.insert("CART_INFO", null, cv);
					int price = 0;
					// Photos past 24 are charged per pair at the book price, then
					// getDiscountPrice2 is added; photoTotal 30 gives extra 6 and 3 times the book
					// price, while extra 5 gives 2 because of integer division.
					int extra = b.photoTotal - 24;
					if(extra > 0){
						price = PageRenderer.getBookPrice(InstagramBookCurlActivity.this, b.pageSize) * (extra/2);
					}
					price += PageRenderer.getDiscountPrice2(InstagramBookCurlActivity.this, b.pageSize);
					store.savePrice(price);
				}
				store.updateBook(b);
			}else{
				store.addBook(book);
			}
			store.dbHelper.close();
			return null;
		} 

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The loading dialog is closed only if still showing, and IllegalArgumentException
			// from dismiss is ignored.
			if ( progressDialog != null && progressDialog.isShowing() ) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch ( IllegalArgumentException e ) {
				}
			}
			// The cart confirmation appears only when the task was not cancelled.
			if ( !isCancelled()) {
				final Dialog dialog = new CartMoveConfirmDialog(
						InstagramBookCurlActivity.this, "장바구니에 저장이 완료되었습니다");
				dialog.show();
				// The follow-up after the confirmation is handled by CurlDismissListener,
				// which receives this task.
				dialog.setOnDismissListener(new CurlDismissListener(this));
			}	
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// An older loading dialog is closed before a new one replaces it.
			if ( progressDialog != null )
				progressDialog.dismiss();
			progressDialog = new LoadingDialog(InstagramBookCurlActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
