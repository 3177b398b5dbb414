/*
 * Shows the wallet-photo designs in a swipeable gallery with their prices, then downloads the
 * chosen design's layout XML in the background and sends the user on to photo selection. The
 * design index `selectedPosition` and the two option flags are fields of this activity. They are
 * read again after photo selection returns OK, when the activity forwards the design, options and
 * `extraCount` to `PhotoSettingActivity` and finishes. Prev/next buttons, a name list dialog and a
 * preset from the starting intent all move the gallery through `selectGalleryPosition` or
 * `setSelection`.
 */
package fenralix.app.photoprint.wallet;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import imageloader.ImageLoaderConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.upload.PhotoPrintOptionDialog;
import app.upload.WaitingDialog;

import imagecache.FileNameGenerator;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.BookPrice;
import app.model.BookParser;
import app.model.ContentItem;
import app.model.BookmarkStore;

import norvevex.WalletPageSelectListener;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.id.SelectMainDuplicationActivity;
import fenralix.app.utils.OneFlingGallery;

import app.render.AppUtils;

import wallet.WalletXml;

public class ProductWalletSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
	public final static int DEFAULT_INDEX = 0;
	public TextView selectButton;
	public GalleryAdapter adapter;
	public OneFlingGallery gallery;
	public BookParser photoLayout;
	public int selectedPosition;
	/**
	 * Holds 1 or 0, mirroring the dialog's `upperPaper` choice. It starts at 1, so the option
	 * dialog first opens with that choice on.
	 */
	public int optionOneFlag = 1;
	/**
	 * Holds 1 or 0, mirroring the dialog's `brightOn` choice, with the same starting value of 1.
	 */
	public int optionTwoFlag = 1;
	/**
	 * Set only when the starting intent carries a preset; it is passed on unchanged as
	 * `key_param2`.
	 */
	public int extraCount = 0;
	public ArrayList<ContentItem> products = new ArrayList<ContentItem>();
	public ContentItem selectedItem;
	public boolean hasPreset = false;
	/**
	 * Runs parallel to `products`, index for index. It supplies the dialog's list and the upper
	 * bound for the next button.
	 */
	public String[] itemNames;
	
	public class PhotoLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... v) {
			try {
		    	
		    	// The XML is cached at a path derived from its URL, so it is downloaded only when
		    	// no file exists there yet.
		    	String saveFile = WalletXml.getXmlPath(products.get(selectedPosition).xmlUrl);
				if (new File(saveFile).exists() == false) {
					AppUtils.downloadFile(products.get(selectedPosition).xmlUrl, saveFile);
				}
				photoLayout = new BookParser(saveFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			 catch (java.lang.OutOfMemoryError e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			
			WaitingDialog loader = ProductWalletSelectActivity.this.photoLoader;
			// The loader may be null, so both show and dismiss are guarded.
			if (loader != null) {
				loader.dismiss();
			}
			
			// A download or parse failure leaves `photoLayout` null (see `onPreExecute`) and is
			// reported as a network problem.
			Boolean hasError = (photoLayout == null);
			if (hasError) {
				Toast.makeText(ProductWalletSelectActivity.this, 
						"네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (photoLayout != null) {
				float maxWidth = 0, maxHeight = 0;
				for (BookParser.FrameEntry frame : photoLayout.frames) {
					if (frame.width > maxWidth) maxWidth = frame.width;
					if (frame.height > maxHeight) maxHeight = frame.height;
				}
				
				// Clears the shared bookmarks so the photo picker starts with no earlier
				// selection.
				BookmarkStore.bookmarks.clear();						
				Intent intent = new Intent(ProductWalletSelectActivity.this, SelectMainDuplicationActivity.class); 
				// Asks for one photo per frame; a layout with 4 frames requests 4 photos.
				intent.putExtra("IMG_COUNT", photoLayout.frames.size()); 
				intent.putExtra("CHANGE_PHOTO", false);
				intent.putExtra("MIN_WIDTH", 200); 
				intent.putExtra("MIN_HEIGHT", 300);
				intent.putExtra("TYPE_PRODUCT", 1);
				intent.putExtra("ALLOW_LOW", true);
				// Request code 10 is the case `onActivityResult` handles.
				startActivityForResult(intent, 10);
			}
		}
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Resetting here stops a layout from an earlier run from hiding a failure in this one.
			photoLayout = null;
			
			WaitingDialog loader = ProductWalletSelectActivity.this.photoLoader;
			if (loader != null) {
				loader.show();
			}
		}

	}
	
	public class GalleryAdapter extends BaseAdapter {
		public Context context;
		public ArrayList<ContentItem> items;
		public ImageLoader imageLoader;
		public DisplayOptions displayOptions;
		public int padding = 0;
		
		/**
		 * Each new adapter re-initialises the shared `ImageLoader` singleton with memory and disk
		 * caching and a 100 MB disk cache.
		 */
		public GalleryAdapter(Context c, ArrayList<ContentItem> items) {
			imageLoader = ImageLoader.getInstance();

			this.context = c;
			this.items = items;
			
			DisplayOptions.DisplayOptionsBuilder b = new DisplayOptions.DisplayOptionsBuilder();
			b.cacheInMemory = true;
			b.cacheOnDisk = true;
			b.delayBeforeLoading = 5;
			b.considerExifParams = false;
			displayOptions = b.build();
			
			ImageLoaderConfig.ImageLoaderConfigBuilder cb = 
					new ImageLoaderConfig.ImageLoaderConfigBuilder(context.getApplicationContext());
			
			cb.displayOptions = displayOptions;
			cb.fileNameGenerator = new FileNameGenerator();
			cb.diskCacheSize(100 * 1024 * 1024); // 100 MB
			
			ImageLoaderConfig config = cb.build();
			imageLoader.init(config);
			
			// Converts an 18 dp side padding to pixels for the current screen density.
			padding = AppUtils.dipToPx(c, 18.0f); 
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView thumbnail = null;

			// A fresh `ImageView` is built on every call; `convertView` is not reused.
			thumbnail = new ImageView(context);

			ContentItem phone = items.get(position);
			imageLoader.displayImage(phone.imageUrl, thumbnail, displayOptions);
			
			thumbnail.setAdjustViewBounds(true);
			thumbnail.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			thumbnail.setPadding(padding, 0, padding, 0);
			
			 return thumbnail;
		}
	}

	@Override
	public void onBackPressed() {
		restartHome(5); 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_wallet_product_select);
		
		Intent intent = getIntent();
		// The assignment inside the condition stores the flag, and the preset count and item are
		// read only when it is true.
		if (hasPreset = intent.getBooleanExtra("key_param1", false)) {
			extraCount = getIntent().getIntExtra("key_param2", 0);
			selectedItem = (ContentItem) getIntent().getSerializableExtra("key_param3");
		}
		
		gallery = findViewById(R.id.gallery);
        gallery.setAlwaysDrawnWithCacheEnabled(true);

        selectButton = findViewById(R.id.txtSel);
        selectButton.setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.ivPaperSetting).setOnClickListener(this);

        gallery.setOnItemSelectedListener(new WalletPageSelectListener(this));
        
        // get prices
        DecimalFormat formatter = new DecimalFormat("#,##0");
        // Looks up the price for the "E5x3.5" size. If none is found, the activity shows a toast
        // and leaves before the gallery is filled.
        BookPrice price = WalletXml.getPhotoPrice(this, "E5x3.5");
        if (price == null) {
        	Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
        	restartHome(5); 
        	return;
        }
        
        TextView txtPrice = findViewById(R.id.txtOriginalPrice);
        txtPrice.setText(formatter.format(price.sellingPrice) + "원");
        // Strikes through the original price so it reads as the pre-discount amount next to the
        // discounted one.
        txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        
        TextView txtDiscountPrice = findViewById(R.id.txtSellingPrice);
        txtDiscountPrice.setText("→" + formatter.format(price.discountPrice) + "원");
        
        // set products
        products.addAll(WalletXml.loadThemes(this));
        itemNames = new String[products.size()];
        for (int i = 0; i < products.size(); i++) {
        	itemNames[i] = products.get(i).contentName;
        }

		// The adapter is always null on a fresh `onCreate`, so it is created here.
		if (adapter == null) {
			adapter = new ProductWalletSelectActivity.GalleryAdapter(this, products);
			gallery.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		
		if (hasPreset) {
			hasPreset = false;
			// swipe to preset product
			for (int i = 0; i < products.size(); i++) {
				// Assumes `selectedItem` is non-null whenever a preset is given. The first
				// `contentId` match wins; if none matches, the gallery stays where it is.
				if (selectedItem.contentId.equals(products.get(i).contentId) == true) {
					selectGalleryPosition(i);
					break;
				}
			}
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only `RESULT_OK` is handled; any other result leaves the user on this screen.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case 10: // returned from photo selection
				Intent intent = new Intent(this, PhotoSettingActivity.class); 
				// If `selectedPosition` is out of range, `key_param2` is already set but the later
				// extras are skipped, and the activity still starts.
				try {
					intent.putExtra("key_param2", extraCount); 
					intent.putExtra("key_param3", products.get(selectedPosition)); 
					intent.putExtra("key_param4", optionOneFlag); 
					intent.putExtra("key_param5", optionTwoFlag);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				startActivity(intent);
				// Finishing removes this screen, so going back from the settings screen does not
				// return here.
				finish();

				break;

			}

			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGoNextPage:
			// Stops at the last design. With 5 designs, a tap at position 4 does nothing.
			if (selectedPosition < itemNames.length - 1) {
				selectedPosition++; 
				selectGalleryPosition(selectedPosition);
			}
			break;
		case R.id.btnGoPrevPage:
			if (selectedPosition > 0) {
				selectedPosition--;
				selectGalleryPosition(selectedPosition);
			}
			break;
		case R.id.btnBack:
			restartHome(5); 
			break;
		case R.id.btnNext:
			// An `AsyncTask` can run only once, so each tap creates a new task.
			new PhotoLoadTask().execute();
			break;

		case R.id.txtSel: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("지갑사진 디자인 선택");
			builder.setItems(itemNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (gallery != null) {
						// Moves the gallery to the chosen row; `selectedPosition` is not set here
						// directly.
						gallery.setSelection(which);
					}
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
			
			break;
		}
		// setting click
		case R.id.ivPaperSetting: {
			// start printOptionDialog
			final PhotoPrintOptionDialog popup = new PhotoPrintOptionDialog(this, optionTwoFlag > 0, optionOneFlag > 0 ? true : false);
			// Reads the choices back on any dismissal, so closing the dialog by any route stores
			// its state.
			popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// get user selection
					if (popup.upperPaper == true) {
						optionOneFlag = 1;
					} else {
						optionOneFlag = 0;
					}

					if (popup.brightOn == true) {
						optionTwoFlag = 1;
					} else {
						optionTwoFlag = 0;
					}
				}
			});
			popup.show();
			break;
		}
		}
	}

	/**
	 * Guards against a null gallery before moving the selection.
	 */
	public final void selectGalleryPosition(int position) {
		if (gallery != null) {
			gallery.setSelection(position);
		}
	}
}
