/*
 * Lets the user choose a square print size tab and a theme from a swipe gallery, then fetches the
 * theme's XML layout and opens photo selection. onCreate loads every theme once. updateTabs
 * filters those themes by the size code of sizeIndex, then refreshes names, the gallery and the
 * price. The next button runs LoadImageTask, which downloads and parses the XML and starts photo
 * selection with request code 10. A RESULT_OK reply opens PhotoSettingActivity with the size, the
 * chosen theme and the paper options. sizeIndex, selectedPage, filteredItems and productNames are
 * shared by all these steps.
 */
package fenralix.app.photoprint.square;

import static fenralix.app.R.id.*;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imagecache.FileNameGenerator;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import imageloader.ImageLoaderConfig;

import app.model.BookPrice;
import app.model.BookParser;
import app.model.BookmarkStore;
import app.model.ContentItem;

import app.printsquare.PrintSquareUtils;

import app.printsquare2.SquareSelectItemListener;

import app.render.AppUtils;

import app.upload.PhotoPrintOptionDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import fenralix.app.photoprint.id.SelectMainActivity;
import fenralix.app.utils.OneFlingGallery;

public class ProductSquareSelectActivity extends FenralixBaseActivity implements
		View.OnClickListener {

	public OneFlingGallery gallery;
	public ProductImageAdapter galleryAdapter;

	/**
	 * Ranges from 0 to 4, one value per tab. getSizeCode maps it to a size code, and updateTabs
	 * returns early for any other value.
	 */
	public int sizeIndex = 0;
	/**
	 * Holds 1 or 0. The paper option dialog sets it when dismissed, and it is sent to
	 * PhotoSettingActivity as key_param4 (paperBorder goes as key_param5).
	 */
	public int paperSpecial = 1;
	public int paperBorder = 1;
	public BookParser bookParser;

	public ArrayList<ContentItem> allItems = new ArrayList<ContentItem>();
	/**
	 * The adapter holds this same list object, so updateTabs clears and refills it in place and
	 * then notifies the adapter.
	 */
	public ArrayList<ContentItem> filteredItems = new ArrayList<ContentItem>();

	public TextView productNameView;
	public int selectedPage = 0;
	public String[] productNames;
	public final static int ZERO = 0;

	/**
	 * One-shot flag: the first updateTabs that finds themes uses initialItem to choose the
	 * starting page and then clears the flag.
	 */
	public boolean	restoreSelection = false;
	public ContentItem initialItem;
	
	/**
	 * Back behaves like btnBack and calls restartHome(5) instead of simply finishing.
	 */
	@Override
	public void onBackPressed(){
		restartHome(5);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_square_product_select);

		//intent data
		if( restoreSelection = getIntent().getBooleanExtra("key_param1", false)){
			sizeIndex = getIntent().getIntExtra("key_param2", 0);
			initialItem = (ContentItem) getIntent().getSerializableExtra("key_param3");
		}
		findViewById(btnTab4).setOnClickListener(this);
		findViewById(btnTab5).setOnClickListener(this);
		findViewById(btnTab6).setOnClickListener(this);
		findViewById(btnTab11).setOnClickListener(this);
		findViewById(btnTab12).setOnClickListener(this);
		
		gallery = findViewById(R.id.gallery);
		gallery.setAlwaysDrawnWithCacheEnabled(true);
		productNameView = findViewById(R.id.txtProduct);
		productNameView.setOnClickListener(this);

		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.ivPaperSetting).setOnClickListener(this);


		gallery.setOnItemSelectedListener(new SquareSelectItemListener(this));
		// allItems must be filled before updateTabs runs, because updateTabs builds filteredItems
		// only from this list.
		allItems.addAll(PrintSquareUtils.loadSquareThemes(this));
		updateTabs();
		
		
	}
	

	
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {

		int viewId = v.getId();

		// Each tab case overwrites this initial value, and every other id returns before it is
		// used.
		int productSize = 1;

		switch (viewId) {
		case btnBack: {
			restartHome(5);
			return;
		}
		// Parsing runs off the main thread, and photo selection starts from onPostExecute.
		case btnNext: {
			
			(new LoadImageTask()).execute();
			
			
			return;
		}
		
		case btnGoNextPage: {
			// productNames stays null until updateTabs finds at least one theme for the size.
			// Until then, the next page button does nothing.
			if (productNames != null && selectedPage < productNames.length - 1) {
				selectedPage++;
				selectGalleryItem(selectedPage);
			}
			return;
		}
		
		case btnGoPrevPage: {
			// Stops at page 0, just as the next button stops at the last theme name.
			if (selectedPage > 0) {
				selectedPage--;
				selectGalleryItem(selectedPage);
			}
			return;
		}
		case ivPaperSetting:{
		

			// The int flags are turned into booleans for the dialog, where any value above 0
			// counts as on.
			final PhotoPrintOptionDialog dialog = new PhotoPrintOptionDialog(this,paperBorder > 0 ?true : false, paperSpecial > 0 ? true : false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					// Runs on every dismissal and copies the dialog's two toggles back into the
					// int flags.
					if(dialog.upperPaper)
						paperSpecial=1;
					else
						paperSpecial=0;
					if(dialog.brightOn)
						paperBorder = 1;
					else
						paperBorder = 0;
				}
			});
			
			dialog.show();
			return;
		}
		case txtProduct: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("폴라로이드 디자인 선택");
			// The list index matches the gallery position, because productNames and filteredItems
			// are filled in the same order.
			builder.setItems(productNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(gallery!=null)
						gallery.setSelection(which);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}
		case btnTab4:{
			productSize = 0;
			break;
		}
		case btnTab5:{
			productSize = 1;
			break;
		}
		case btnTab6:{
			productSize = 2;
			break;
		}
		case btnTab11:{
			productSize = 3;
			break;
		}
		case btnTab12:{
			productSize = 4;
			break;
		}

		default:
			return;
		}

		// A tab change only records the new size, and updateTabs does the rest of the work.
		sizeIndex = productSize;
		
		updateTabs();
	}

	/**
	 * Resets all five tabs to the unselected style, then highlights and disables the tab for
	 * sizeIndex. It then refilters themes, picks the page, builds the name list, updates the
	 * gallery and shows the price. productNames must be rebuilt before setSelectedPage runs,
	 * because that method indexes into it.
	 */
	public final void updateTabs(){
		
		
		
		((RelativeLayout)findViewById(btnTab4)).setClickable(true);
		((RelativeLayout)findViewById(btnTab5)).setClickable(true);
		((RelativeLayout)findViewById(btnTab6)).setClickable(true);
		((RelativeLayout)findViewById(btnTab11)).setClickable(true);
		((RelativeLayout)findViewById(btnTab12)).setClickable(true);
		((TextView)findViewById(txtTab4)).setTextColor(Color.parseColor("#313431"));
		((TextView)findViewById(txtTab5)).setTextColor(Color.parseColor("#313431"));
		((TextView)findViewById(txtTab6)).setTextColor(Color.parseColor("#313431"));
		((TextView)findViewById(txtTab11)).setTextColor(Color.parseColor("#313431"));
		((TextView)findViewById(txtTab12)).setTextColor(Color.parseColor("#313431"));
		((RelativeLayout)findViewById(btnTab4)).setBackgroundResource(R.drawable.tab_btn_h);
		((RelativeLayout)findViewById(btnTab5)).setBackgroundResource(R.drawable.tab_btn_h);
		((RelativeLayout)findViewById(btnTab6)).setBackgroundResource(R.drawable.tab_btn_h);
		((RelativeLayout)findViewById(btnTab11)).setBackgroundResource(R.drawable.tab_btn_h);
		((RelativeLayout)findViewById(btnTab12)).setBackgroundResource(R.drawable.tab_btn_h);
		
		RelativeLayout tabLayout = null;
		boolean ok = true;
		if(sizeIndex == 0){
			tabLayout = findViewById(btnTab4);
			((RelativeLayout)findViewById(btnTab4)).setClickable(false);
			((TextView)findViewById(txtTab4)).setTextColor(Color.parseColor("#ff5014"));

		}else if(sizeIndex==1){
			((RelativeLayout)findViewById(btnTab5)).setClickable(false);
			((TextView)findViewById(txtTab5)).setTextColor(Color.parseColor("#ff5014"));
			tabLayout = findViewById(btnTab5);
		}else if(sizeIndex==2){
			((RelativeLayout)findViewById(btnTab6)).setClickable(false);
			((TextView)findViewById(txtTab6)).setTextColor(Color.parseColor("#ff5014"));
			tabLayout = findViewById(btnTab6);
		}else if(sizeIndex==3){
			((RelativeLayout)findViewById(btnTab11)).setClickable(false);
			((TextView)findViewById(txtTab11)).setTextColor(Color.parseColor("#ff5014"));
			tabLayout = findViewById(btnTab11);
		}else if(sizeIndex==4){
			((RelativeLayout)findViewById(btnTab12)).setClickable(false);
			((TextView)findViewById(txtTab12)).setTextColor(Color.parseColor("#ff5014"));
			tabLayout = findViewById(btnTab12);
		}else
			ok = false;
		// An out-of-range sizeIndex leaves every tab reset, and the filter, gallery and price stay
		// untouched.
		if(!ok) return;			
		
		tabLayout.setBackgroundResource(R.drawable.tab_btn);

		filteredItems.clear();
		
		// copies of all themes matching the selected size
		String sizeCode = getSizeCode(sizeIndex);
		ArrayList<ContentItem> productItems = new ArrayList<ContentItem>();
		if (!sizeCode.equals("")) {
			for (int i = 0; i < allItems.size(); i++) {
				// The match is an exact comparison of categoryNo with the size code. For example,
				// sizeIndex 2 keeps only items whose categoryNo is S6x6.
				if (sizeCode.equals(allItems.get(i).categoryNo)) {
					productItems.add(allItems.get(i).copy());
				}
			}
		}
		filteredItems.addAll(productItems);
		
		
		// With no matching theme, the old productNames and selectedPage are left as they were. The
		// gallery is told its list is now empty.
		if (filteredItems == null || filteredItems.size() < 1) {
			if (galleryAdapter != null) {
				galleryAdapter.notifyDataSetChanged();
			}
			Toast.makeText(this, "상품정보가 잘못되었습니다.", Toast.LENGTH_SHORT).show();

			return;
		}

		// The search matches on contentId. If no theme matches, selectedPage keeps its earlier
		// value, and setSelectedPage then clamps it.
		if(restoreSelection){
			restoreSelection = false;

			for(int i=0;i<filteredItems.size();i++){
				if(initialItem.contentId.equals(filteredItems.get(i).contentId)){
					selectedPage = i;
					break;
				}
			}
		}
		
		productNames = new String[filteredItems.size()];
		for (int i = 0; i < filteredItems.size(); i++) {
			productNames[i] = filteredItems.get(i).contentName;
		}
		// If the page is past the end of the new list, it resets to 0. For example, page 7 becomes
		// 0 after switching to a size with 3 themes.
		setSelectedPage(selectedPage);

		
			// The adapter is created only once. Later calls just notify it, because it already
			// holds filteredItems.
			if (galleryAdapter == null) {
				galleryAdapter = new ProductImageAdapter(this, filteredItems);
				gallery.setAdapter(galleryAdapter);
			} else {
				galleryAdapter.notifyDataSetChanged();
			}
			// The field is passed here after setSelectedPage has clamped it, so the gallery and
			// the name label agree.
			selectGalleryItem(selectedPage);

		
		String sp = getSizeCode(sizeIndex);
		if(sp.equals("")) return;
		DecimalFormat df = new DecimalFormat("#,##0");
		// The price is looked up by size code. If no price is found, a toast is shown and the user
		// is sent home through restartHome(5).
		BookPrice price = PrintSquareUtils.findPhotoPrice(this, sp);	
		if(price==null) {
			Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
			restartHome(5);
			return;
		}
		TextView tv = findViewById(txtOriginalPrice);
		// The "#,##0" pattern groups thousands, so 12000 shows as "12,000". The selling price is
		// struck through, and the discount price follows the arrow.
		tv.setText(df.format(price.sellingPrice) + "원");
		tv.setPaintFlags(tv.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);
		tv = findViewById(txtSellingPrice);
		tv.setText("→" + df.format(price.discountPrice) + "원");
	}
	
	/**
	 * Maps 0 to 4 onto S4x4 through S12x12. Any other index falls back to S4x4.
	 */
	public final String getSizeCode(int sizeIndex){
		
		if(sizeIndex==0){
			return "S4x4";
		}else if(sizeIndex==1){
			return "S5x5";
		}else if(sizeIndex==2){
			return "S6x6";
		}else if(sizeIndex==3){
			return "S11x11";
		}else if(sizeIndex==4){
			return "S12x12";
		}
		return "S4x4";		
	}

	public class ProductImageAdapter extends BaseAdapter {

		public ArrayList<ContentItem> items;
		public Context context;
		/**
		 * Every adapter constructor re-initialises the shared loader. updateTabs creates the
		 * adapter only once per activity.
		 */
		public ImageLoader imageLoader = ImageLoader.getInstance();
		public DisplayOptions displayOptions;

		public ProductImageAdapter(Context context, ArrayList<ContentItem> items) {
			this.context = context;
			this.items = items;

			DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
			builder.cacheInMemory = true;
			builder.cacheOnDisk = true;
			builder.retryCount = 5;
			builder.considerExifParams = false;
			this.displayOptions = builder.build();

			ImageLoaderConfig.ImageLoaderConfigBuilder configBuilder = new ImageLoaderConfig.ImageLoaderConfigBuilder(
					this.context.getApplicationContext());
			configBuilder.displayOptions = displayOptions;
			configBuilder.fileNameGenerator = new FileNameGenerator();
			// The disk cache limit is 100 * 1024 * 1024 = 104,857,600 bytes.
			configBuilder.diskCacheSize(100 * 1024 * 1024);
			imageLoader.init(configBuilder.build());

			// The 18dp horizontal padding is converted to pixels for each image.
			imagePadding = AppUtils.dipToPx(context, 18.0f);
		}

		public int getCount() {
			return this.items.size();
		}

		public Object getItem(int position) {
			return this.items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public int imagePadding = 0;

		public View getView(int position, View convertView, ViewGroup parent) {

			// A new ImageView is built for every position, and the loader fills it asynchronously
			// from the item's imageUrl.
			ImageView imageView = new ImageView(this.context);
			ContentItem item = items.get(position);
			imageLoader.displayImage(item.imageUrl, imageView, displayOptions);
			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			imageView.setPadding(imagePadding, 0, imagePadding, 0);

			return imageView;
		}
	}

	public final void selectGalleryItem(int selectedPage) {
		if (gallery != null)
			gallery.setSelection(selectedPage);
	}

	public final void setSelectedPage(int selectedPage) {
		this.selectedPage = selectedPage;

		// Clamps to the first name when the requested page is past the end of productNames.
		if (selectedPage >= productNames.length)
			this.selectedPage = 0;

		productNameView.setText(productNames[this.selectedPage]);
	}

	
	/**
	 * 파일 다운로드
	 * 
	 * 
	 */
	public class LoadImageTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if(photoLoader!=null)
				photoLoader.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			// Cleared first so that onPostExecute sees only this run's parse result.
			bookParser = null;
			try {
				// Reads selectedPage when the background work runs. If the local copy already
				// exists, it is reused and the download is skipped.
				String localPath = PrintSquareUtils.localXmlPath(filteredItems.get(selectedPage).xmlUrl);
				File f = new File(localPath);
				if (!f.exists()) {
					AppUtils.downloadFile(
							filteredItems.get(selectedPage).xmlUrl, localPath);
				}

				// Errors, including OutOfMemoryError, are only logged. A failed parse leaves
				// bookParser null, and onPostExecute treats null as a network failure.
				bookParser = new BookParser(localPath);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void results) {
			super.onPostExecute(results);
			
			if (photoLoader != null)
				photoLoader.dismiss();

			// bookParser is cleared at the start of each run, so only this run's result counts.
			Boolean isSuccess = bookParser == null ? false : true;
			if (!isSuccess) {
				Toast.makeText(
						ProductSquareSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (bookParser != null) {
					float maxWidth = 0, maxHeight = 0;
					for(BookParser.FrameEntry frame : bookParser.frames){
						if( frame.width > maxWidth)
							maxWidth = frame.width;
						if( frame.height > maxHeight)
							maxHeight = frame.height;
					}
					
						int type = sizeIndex ;
					
					BookmarkStore.bookmarks.clear();
					Intent intent = new Intent(ProductSquareSelectActivity.this, 	SelectMainActivity.class);
					// The minimum photo size is 100 pixels per size unit of the code. For example,
					// sizeIndex 3 (S11x11) gives 1100 x 1100.
					int width = 400, height = 400;
					if(sizeIndex==0){
						width = height = 400;
					}else if(sizeIndex==1){
						width = height = 500;
					}else if(sizeIndex==2){
						width = height =600;
					}else if(sizeIndex==3){
						width = height =1100;
					}else if(sizeIndex==4){
						width = height =1200;
					}
					// The photo count equals the number of frames in the parsed layout.
					intent.putExtra("IMG_COUNT", bookParser.frames.size());
					intent.putExtra("CHANGE_PHOTO", false);
					intent.putExtra("MIN_WIDTH", width);
					intent.putExtra("MIN_HEIGHT", height);
					intent.putExtra("TYPE_PRODUCT", 3);
					// onActivityResult handles request code 10 and opens the settings screen.
					startActivityForResult(intent, 10);
				}
			}
		}
		
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		Intent intent;
		// Only RESULT_OK with request 10 does anything. Any other result code or request leaves
		// the user on this screen.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 10:{
		    	
				intent = new Intent(ProductSquareSelectActivity.this, PhotoSettingActivity.class);
				intent.putExtra("key_param2", sizeIndex);
				// The theme is sent under key_param3, the same key this activity reads its own
				// initial item from.
				intent.putExtra("key_param3", filteredItems.get(selectedPage) );
				intent.putExtra("key_param4", paperSpecial);
				intent.putExtra("key_param5", paperBorder);
			
				startActivity(intent);
				finish();

				return;
			}
			}
		}
	}
}
