/*
 * Shows the option screen for a photo pack before any photos are picked. The cover and size arrive
 * as intent extras and set the title, the active size tab, the piece count and the price lookup,
 * while a three-page gallery previews the theme's page images. The next button clears the bookmark
 * store and starts photo selection as request 10. An OK result then carries cover, size, pack
 * config and theme on to the photo setting screen and finishes this activity. Prices are read from
 * JSON in a private preferences file; the discounted price is computed separately and shown after
 * an arrow.
 */
package fenralix.app.cydavo;

import ad.ImageLoaderConfiguration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import app.model.BookmarkStore;
import app.model.ReaderSettings;

import org.json.JSONException;
import org.json.JSONObject;

import app.cydavo.PackInfo;
import app.cydavo.PhotoSelectItemListener;

import app.printsquare.PriceFormatter;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.utils.OneFlingGallery;

import app.render.AppUtils;
import app.render.PageRenderer;

public class CydaVoSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

	/**
	 * Both are replaced in onCreate by the SEL_CONFIG and SEL_THEME extras, and are passed on to
	 * photo selection and photo setting.
	 */
	public PackInfo packConfig = new PackInfo();
	public ReaderSettings packTheme = new ReaderSettings();
	
	public OneFlingGallery pageGallery;
	public TextView pieceCountView;
	
	public GalleryImageAdapter galleryAdapter;
	
	/**
	 * Index of the gallery page shown; the prev and next buttons change it and hand it to
	 * selectPage.
	 */
	public int currentPage = 0;

	public String coverType = "H"; // default H S
	public String sizeType = "3x5"; // default 3x5 5x5
	/**
	 * Replaced in onCreate by the tin-case or soft-case title, depending on coverType.
	 */
	public String coverTitle = "포토팩 틴케이스";

	/**
	 * Polls every 100 ms until the default display reports a width above zero, then clears any
	 * queued message 0; each message it handles either stops the polling or schedules the next
	 * check.
	 */
	public Handler layoutWaitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Display displayDefinition = getWindowManager().getDefaultDisplay();
			if (displayDefinition.getWidth() > 0) {
				layoutWaitHandler.removeMessages(0);
			} else {
				layoutWaitHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};

	@Override
	public void onBackPressed() {
		// The back key and btnBack both go through restartHome(5).
		restartHome(5);
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		int index;
		AlertDialog.Builder builder;
		switch (v.getId()) {
		case R.id.btnGoPrevPage:
			// Stops at page 0.
			if(currentPage > 0) {
				index = currentPage - 1;
				currentPage = index;
				selectPage(index);
			}
			break;
		case R.id.btnGoNextPage:
			// Moves forward only while currentPage is below 3.
			if(currentPage < 3) {
				index = currentPage + 1;
				currentPage = index;
				selectPage(index);
			}
			break;
		case R.id.btnBack:
			restartHome(5);
			break;
		case R.id.btnNext:
			// 사진선택: the photos picked come back as request 10, which goes on to photo setting.
			// A 3x5 pack takes 40 photos and a 5x5 one 16, plus one for an enabled cover.
			BookmarkStore.bookmarks.clear();
			Intent selectImageIntent = new Intent(this, CydaVoSelectImageActivity.class);
			// Example: a 3x5 pack with an enabled cover asks for 40 + 1 = 41 photos; the minimum
			// pixel size is 100 scaled for sizeType.
			selectImageIntent.putExtra("IMG_COUNT", (sizeType.equals("3x5") ? 40 : 16) + (packConfig.cover.enabled ? 1 : 0));
			selectImageIntent.putExtra("CHANGE_PHOTO", false);
			selectImageIntent.putExtra("MIN_WIDTH", AppUtils.scaleWidth(sizeType, 100));
			selectImageIntent.putExtra("MIN_HEIGHT", AppUtils.scaleHeight(sizeType, 100));
			selectImageIntent.putExtra("SEL_CONFIG", packConfig);
			selectImageIntent.putExtra("SEL_THEME", packTheme);
			startActivityForResult(selectImageIntent, 10);
			break;
		case R.id.ivPaperSetting:
			// Two-item list dialog in the Holo light theme.
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("용지설정");
			CharSequence[] items = {"유광", "무광"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cydavo_select);

		// A missing extra falls back to "H"; any value other than "H" gets the soft-case title, so
		// "S" and unknown codes look the same here.
		coverType = getIntent().getStringExtra("PACK_COVER_TYPE");
		if(coverType == null) {
			coverType = "H";
		}
		if(coverType.equals("H")) {
			coverTitle = "포토팩 틴케이스";
		} else {
			coverTitle = "포토팩 소프트케이스";
		}
		// A missing size falls back to "3x5"; any other value shows only the square tab, but only
		// "3x5" and "5x5" set a piece count and tab highlight below.
		sizeType = getIntent().getStringExtra("PACK_SIZE_TYPE");
		if(sizeType == null) {
			sizeType = "3x5";
		}
		if(sizeType.equals("3x5")) {
			((RelativeLayout) findViewById(R.id.btnTabPolaroid)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.btnTabSquare)).setVisibility(View.GONE);
		} else {
			((RelativeLayout) findViewById(R.id.btnTabSquare)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.btnTabPolaroid)).setVisibility(View.GONE);
		}

		// These overwrite the field initializers; if an extra is absent, getSerializableExtra
		// returns null and the field becomes null.
		packConfig = (PackInfo) getIntent().getSerializableExtra("SEL_CONFIG");
		packTheme = (ReaderSettings) getIntent().getSerializableExtra("SEL_THEME");

		findViewById(R.id.btnTabPolaroid).setOnClickListener(this);
		findViewById(R.id.btnTabSquare).setOnClickListener(this);

		pageGallery = findViewById(R.id.gallery);
		pageGallery.setAlwaysDrawnWithCacheEnabled(true);

		((TextView) findViewById(R.id.txtTheme)).setOnClickListener(this);
		pieceCountView = findViewById(R.id.txtPiece);
		pieceCountView.setOnClickListener(this);
		((TextView)findViewById(R.id.txtDetailTitle)).setText(coverTitle);

		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnPreview).setOnClickListener(this);
		// get change event from gallery
		pageGallery.setOnItemSelectedListener(new PhotoSelectItemListener(this));

		((RelativeLayout) findViewById(R.id.btnTabPolaroid)).setClickable(true);
		((RelativeLayout) findViewById(R.id.btnTabSquare)).setClickable(true);
		((TextView) findViewById(R.id.txtTabPolaroid)).setTextColor(Color.parseColor("#313431"));
		((TextView) findViewById(R.id.txtTabSquare)).setTextColor(Color.parseColor("#313431"));
		// The tab for the current size is made unclickable and highlighted in orange, and the
		// other tab gets the plain background.
		if(sizeType.equals("3x5")) {
			((RelativeLayout) findViewById(R.id.btnTabPolaroid)).setClickable(false);
			((RelativeLayout) findViewById(R.id.btnTabPolaroid)).setBackgroundResource(R.drawable.tab_btn);
			((RelativeLayout) findViewById(R.id.btnTabSquare)).setBackgroundResource(R.drawable.tab_btn_h);
			((TextView) findViewById(R.id.txtTabPolaroid)).setTextColor(Color.parseColor("#ff5014"));
			pieceCountView.setText("40매");
		} else if(sizeType.equals("5x5")) {
			((RelativeLayout) findViewById(R.id.btnTabSquare)).setClickable(false);
			((RelativeLayout) findViewById(R.id.btnTabSquare)).setBackgroundResource(R.drawable.tab_btn);
			((RelativeLayout) findViewById(R.id.btnTabPolaroid)).setBackgroundResource(R.drawable.tab_btn_h);
			((TextView) findViewById(R.id.txtTabSquare)).setTextColor(Color.parseColor("#ff5014"));
			pieceCountView.setText("16매");
		}

		// galleryAdapter is null on a fresh create, so the else branch runs only if the field
		// already holds an adapter.
		if (galleryAdapter == null) {
			galleryAdapter = new GalleryImageAdapter(this, packTheme);
			pageGallery.setAdapter(galleryAdapter);
		} else {
			galleryAdapter.notifyDataSetChanged();
		}

		// go default page
		selectPage(currentPage);

		// set price
		String _coverType = coverType;
		String _sizeType = sizeType;
		
		DecimalFormat priceFormat = new DecimalFormat("#,##0");
        TextView originPriceView = findViewById(R.id.txtOriginalPrice);
        StringBuilder builder = new StringBuilder();
        int packageDefaultSize = PageRenderer.DEFAULT_SIZE;
        int packagePrice = 0;
        SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		try {
			JSONObject priceJSON = null;
			// The key joins cover and size: "S" and "5x5" give "S^5x5", which reads
			// SoftPack55Price; any other pair uses the tin 3x5 price.
			switch(_coverType + "^" + _sizeType) {
			case "H^3x5": priceJSON = new JSONObject(pref.getString("TinPack35Price", "{}")); break;
			case "H^5x5": priceJSON = new JSONObject(pref.getString("TinPack55Price", "{}")); break;
			case "S^3x5": priceJSON = new JSONObject(pref.getString("SoftPack35Price", "{}")); break;
			case "S^5x5": priceJSON = new JSONObject(pref.getString("SoftPack55Price", "{}")); break;
			default: priceJSON = new JSONObject(pref.getString("TinPack35Price", "{}")); break;
			}
			// A missing pref yields "{}", so getString throws JSONException and packagePrice stays
			// 0; a non-numeric selling_price throws NumberFormatException, which the second
			// handler catches with the same result.
			packagePrice = Integer.parseInt(priceJSON.getString("selling_price"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        originPriceView.setText(PriceFormatter.format(priceFormat, packagePrice, builder, "원"));
		TextView discountPriceView = findViewById(R.id.txtSellingPrice);
        // The discounted price text starts with an arrow, and the original price gets a
        // strike-through, so the two read as before and after.
        builder = new StringBuilder("→");
        int discountPrice = PageRenderer.getPackDiscountPrice(this, _coverType, _sizeType);
        discountPriceView.setText(PriceFormatter.format(priceFormat, discountPrice, builder, "원"));
        originPriceView.setPaintFlags(originPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);		
	}

	/**
	 * Feeds the gallery three page images whose sources are the theme's pageOrder entries;
	 * pageOrder must hold at least three entries, or getView and getItem throw.
	 */
	public class GalleryImageAdapter extends BaseAdapter {
		public ad.SharedImageLoader imageLoader;
		public Context context;
		public ReaderSettings theme;
		public ad.DisplayImageOptions displayOptions;
		public int thumbPadding = 50;

		public GalleryImageAdapter(Context c, ReaderSettings config) {
			imageLoader = ad.SharedImageLoader.getInstance();
			context = c;
			theme = config;

			ad.DisplayImageOptions.Builder displayOptionsBuilder = new ad.DisplayImageOptions.Builder();
			displayOptionsBuilder.cacheOnDisk = true;
			displayOptionsBuilder.cacheInMemory = true;
			displayOptionsBuilder.retryCount = 5;
			displayOptionsBuilder.resetViewBeforeLoading = false;
			displayOptions = displayOptionsBuilder.build();
			// Sets up the shared image loader with these options, hashed cache file names and a
			// disk cache of 100 * 1024 * 1024 = 104,857,600 bytes.
			ImageLoaderConfiguration.Builder cb = new ImageLoaderConfiguration.Builder(
					context.getApplicationContext());
			cb.defaultDisplayImageOptions = displayOptions;
			cb.diskCacheFileNameGenerator = new zc.HashCodeFileNameGenerator();
			cb.diskCacheSize(100 * 1024 * 1024);
			ImageLoaderConfiguration loaderConfig = cb.build();

			imageLoader.init(loaderConfig);
			// 40 dp converted to pixels replaces the initial padding of 50.
			thumbPadding = AppUtils.dipToPx(c, 40.0F);
		}

		@Override
		public int getCount() {
			return 3; // total page size
		}

		@Override
		public Object getItem(int position) {
			return theme.pageOrder[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call; convertView is not reused.
			ImageView imageView = new ImageView(context);
			String selectedSide = theme.pageOrder[position];
			imageLoader.displayImage(selectedSide, imageView, displayOptions);
			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			imageView.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
			return imageView;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick leaves the user on this screen.
		if(resultCode != Activity.RESULT_OK) return;
		
		if(requestCode == 10) {
			// 사진설정 실행
			Intent intent = new Intent(this, CydaVoPhotoSettingActivity.class);
			intent.putExtra("SEL_COVER", coverType);
			intent.putExtra("SEL_SIZE", sizeType);
			intent.putExtra("SEL_CONFIG", packConfig);
			intent.putExtra("SEL_THEME", packTheme);
			startActivity(intent);
	        // Finishing here removes this screen from the back stack.
	        finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public final void selectPage(int selectionIndex) {
		// Guards against calls made before onCreate binds the gallery.
		if (pageGallery != null) {
			pageGallery.setSelection(selectionIndex);
		}
	}

}
