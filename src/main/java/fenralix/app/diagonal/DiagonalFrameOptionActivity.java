/*
 * Lets the user choose a size category, a plain or mat frame, and width or height orientation for
 * a diagonal frame product, shows a preview thumbnail and prices, then builds an order and hands
 * it to the photo picker. onCreate reads the design and category from the intent, loads product
 * lists from ProductCatalog and starts LoadDataTask, which reloads the catalog off the UI thread
 * and only then sets finishCode and calls refreshUi for the first render. Each option click
 * changes one of the shared fields (category, design, dimension, frameType) and calls refreshUi,
 * which redraws the whole screen from those fields. The make button runs MakeDesignTask, which
 * downloads missing files, fills a DiagonalOrder and stores its print info in a static field of
 * DiagonalSelectImageActivity before starting it.
 */
package fenralix.app.diagonal;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.NodeAndFile;

import app.printsquare.PriceFormatter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.galrilio.BookData;

import app.galrilio.ui.BookInfo;

import app.download2.DiagonalOrder;
import app.download2.ProductCatalog;
import app.download2.ProductOption;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.FontSizeDialog;
import app.upload.WaitingDialog;
import app.upload.LoadingDialog;

import image.ImageTransformation;
import imageloader.ImageLoader;

public class DiagonalFrameOptionActivity extends FenralixBaseActivity implements View.OnClickListener {
	/**
	 * Currently selected size category; its id ("A1", "A2", ...) keys the size list, the option
	 * keys and the price lookups.
	 */
	public BookInfo category;
	public BookData design;
	/**
	 * Orientation, compared against "width" and "height"; also used as the FontSizeDialog size
	 * mode and the order direction.
	 */
	public String dimension;
	/**
	 * Compared against "frame" and "mat"; it must match the attrType of a design's first cover
	 * item for the design swap in onClick.
	 */
	public String frameType;
	/**
	 * Finish code passed to the price lookups and stored as the order option; LoadDataTask
	 * replaces the "blk" default from the design name.
	 */
	public String finishCode;
	
	public static final int ZERO = 0;
	
	public ArrayList<BookData> designs;
	public ArrayList<BookInfo> categories;
	public ArrayList<ProductOption> sizes;
	/**
	 * Filled by refreshUi with the key suffixes from ProductCatalog.fileCodes that match the
	 * current category, frame type and orientation.
	 */
	public ArrayList<String> optionKeys;
	
	/**
	 * Defaults hold until onCreate and LoadDataTask replace them: height orientation, plain frame,
	 * "blk" finish.
	 */
	public DiagonalFrameOptionActivity() {
		dimension = "height";
		frameType = "frame";
		finishCode = "blk";
		
		designs = new ArrayList<BookData>();
		categories = new ArrayList<BookInfo>();
		sizes = new ArrayList<ProductOption>();
		optionKeys = new ArrayList<String>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagonal_frame_option); //뷰 그리기 
		
		design = (BookData) getIntent().getSerializableExtra("designInfo");
		category = (BookInfo) getIntent().getSerializableExtra("categoryInfo");
		try {
			// Takes the frame type from the design's first cover item; if that read fails the
			// error is only printed and the "frame" default stays.
			frameType = design.coverItems.get(0).attrType;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnInformation).setOnClickListener(this);
		findViewById(R.id.layoutFrame).setOnClickListener(this);
		findViewById(R.id.layoutMat).setOnClickListener(this);
		findViewById(R.id.layoutSize).setOnClickListener(this);
		findViewById(R.id.btnMake).setOnClickListener(this);
		findViewById(R.id.layoutWidth).setOnClickListener(this);
		findViewById(R.id.layoutHeight).setOnClickListener(this);

		// These lists are read once here, before LoadDataTask reloads the catalog.
		designs = ProductCatalog.loadProducts(this, false);
		categories = ProductCatalog.loadCategories(this, false);
		sizes = ProductCatalog.loadProductOptions(this, false);
		new LoadDataTask().execute();
	}
	
	/**
	 * Redraws the whole screen from category, design, dimension, frameType and finishCode, so
	 * every setter of those fields calls it afterwards.
	 */
	public final void refreshUi() {
		String catg = "a1_";
		// "A1" maps to "a1_", "A2" to "a2_", and any other id falls through to "a3_".
		if(category.id.equals("A1"))
			catg = "a1_";
		else if(category.id.equals("A2"))
			catg = "a2_";
		else
			catg = "a3_";
		
		String[] split = design.fontStyle.split("_");
		String widthorheight = "";
		if(dimension.equals("width"))
			widthorheight = "width_";
		
		// For example category "A2", dimension "width" and frameType "mat" give
		// "a2_wood_diagonal_width_matframe_thumb.jpg"; any frameType other than "frame" picks the
		// matframe image.
		String filename = catg + "wood_diagonal_" + 
		widthorheight + (frameType.equals("frame") ? "frame_thumb.jpg" : "matframe_thumb.jpg");
		ImageLoader loader = ImageLoader.get();
		AppUtils.getServerUrl(this);
		loader.load("https://app100.frameshop.example/download/diagonal_s1/preview/" + filename).
				transform(thumbTransform).into(findViewById(R.id.imageThumb), null);
		
		((TextView) findViewById(R.id.txtSize)).
		setText(category.title);
		
		// If several options match the category the last one's label wins; if none matches,
		// txtCmSize keeps its previous text.
		for(int i=0; i<sizes.size(); i++) {
			ProductOption info = sizes.get(i);
			if(!info.bookSize.equals(category.id)) continue;
			
			if(dimension.equals("width"))
				((TextView) findViewById(R.id.txtCmSize)).
				setText(info.sizeLabel);
			else
				((TextView) findViewById(R.id.txtCmSize)).
				setText(info.alternateSizeLabel);
		}
		
		// A frameType that is neither "frame" nor "mat" leaves both check marks as they were.
		if(frameType.equals("frame")) {
			((ImageView) findViewById(R.id.imageFrame)).
			setImageResource(R.drawable.check_on);
			
			((TextView) findViewById(R.id.txtFrame)).
			setTextColor(Color.parseColor("#222450"));
			
			((ImageView) findViewById(R.id.imageMat)).
			setImageResource(R.drawable.check_off);
			
			((TextView) findViewById(R.id.txtMat)).
			setTextColor(Color.parseColor("#8C8C8C"));
		} else if(frameType.equals("mat")) {
			((ImageView) findViewById(R.id.imageFrame)).
			setImageResource(R.drawable.check_off);
			
			((TextView) findViewById(R.id.txtFrame)).
			setTextColor(Color.parseColor("#8C8C8C"));
			
			((ImageView) findViewById(R.id.imageMat)).
			setImageResource(R.drawable.check_on);
			
			((TextView) findViewById(R.id.txtMat)).
			setTextColor(Color.parseColor("#222450"));
		}
		
		if(dimension.equals("width")) {
			((ImageView) findViewById(R.id.imageHeight)).
			setImageResource(R.drawable.check_off);
			
			((TextView) findViewById(R.id.txtHeight)).
			setTextColor(Color.parseColor("#8C8C8C"));
			
			((ImageView) findViewById(R.id.imageWidth)).
			setImageResource(R.drawable.check_on);
			
			((TextView) findViewById(R.id.txtWidth)).
			setTextColor(Color.parseColor("#222450"));
		} else if(dimension.equals("height")) {
			((ImageView) findViewById(R.id.imageWidth)).
			setImageResource(R.drawable.check_off);
			
			((TextView) findViewById(R.id.txtWidth)).
			setTextColor(Color.parseColor("#8C8C8C"));
			
			((ImageView) findViewById(R.id.imageHeight)).
			setImageResource(R.drawable.check_on);
			
			((TextView) findViewById(R.id.txtHeight)).
			setTextColor(Color.parseColor("#222450"));
		}
		
		optionKeys.clear();
		// For example "A1", "mat" and "width" give "A1_mat_width_", so a key "A1_mat_width_blk"
		// adds "blk"; contains matches the prefix anywhere in the key, not only at its start.
		String searchKey = category.id + "_" + frameType + "_" + dimension + "_";
		Iterator<String> iterKey = ProductCatalog.fileCodes.keySet().iterator();
		while (iterKey.hasNext()) {
			String key = iterKey.next();
			if(key.contains(searchKey))
				optionKeys.add(key.substring(searchKey.length()));
		}
		
		// Groups thousands with commas and drops decimals, so 25000 prints as "25,000" before the
		// "원" suffix.
		DecimalFormat myFormatter = new DecimalFormat("#,##0");
		((TextView) findViewById(R.id.txtSellingPrice)).
		setText(PriceFormatter.format(myFormatter, ProductCatalog.getSellingPrice(category.id, frameType, dimension, finishCode, this), new StringBuilder(), "원"));
		((TextView) findViewById(R.id.txtSellingPrice)).
		setPaintFlags(((TextView) findViewById(R.id.txtSellingPrice)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
		((TextView) findViewById(R.id.txtDiscountPrice)).
		setText(PriceFormatter.format(myFormatter, ProductCatalog.getDiscountPrice(category.id, frameType, dimension, finishCode, this), new StringBuilder(), "원"));
	}
	
	/**
	 * Scales the downloaded preview to a fixed on-screen height and keeps its aspect ratio.
	 */
	public ImageTransformation thumbTransform = new ImageTransformation() {
		@Override
		public String key() {
			return "transformation desiredWidth";
		}

		@Override
		public Bitmap transform(Bitmap source) {
			// The target height in dp, 183 for width orientation and 260 for height orientation,
			// is converted to pixels by PageRenderer.dpToPx.
			int desiredWidth = dimension.equals("width") ? 183 : 260;
			int thumbHeight = PageRenderer.dpToPx(DiagonalFrameOptionActivity.this, desiredWidth);
			// Width follows the height ratio: a 400x800 source scaled to 520 px high gives
			// 520/800*400 = 260 px wide.
			int thumbWidth = (int)(((float)thumbHeight / (float)source.getHeight()) * (float)source.getWidth());
			Bitmap resize = Bitmap.createScaledBitmap(source, thumbWidth, thumbHeight, false);
			// createScaledBitmap can return the source itself when the size is unchanged, so the
			// source is recycled only when a new bitmap was made.
			if(resize != source)
				source.recycle();
			
			return resize;
		}
	};
	
	@Override
	public void onBackPressed() {
		// Returns to design selection for the same size category and closes this screen without a
		// transition animation.
		Intent intent = new Intent(DiagonalFrameOptionActivity.this, DiagonalFrameDesignSelectActivity.class);
		intent.putExtra("size", category.id);
		startActivity(intent);//새창을 깔고 이전창 닫기      액티비티에서 또다른 액티비티 실행 
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onClick(View v) {
		int i;
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnInformation:
			Intent intent = new Intent(DiagonalFrameOptionActivity.this, WebViewActivity.class);
			intent.putExtra("TITLE", "상품안내");
			AppUtils.getServerUrl(this);
			intent.putExtra("URL", "https://app100.frameshop.example//service/menu/main/detail/detail_diagonal_frame.asp");
			startActivity(intent);
			break;
		case R.id.btnMake:
			new MakeDesignTask().execute();
			break;	
		// Switching to a plain frame looks for a design with the same fontStyle whose first cover
		// item is a frame; if none exists, frameType still changes but the old design is kept.
		case R.id.layoutFrame:
			if(frameType.equals("frame"))
				break;
			frameType = "frame";
			for(i=0; i<designs.size(); i++) {
				if(designs.get(i).coverItems.get(0).attrType.equals(frameType)) {
					if(designs.get(i).fontStyle.equals(design.fontStyle)) {
						design = designs.get(i);
						refreshUi();
						return;
					}
				}
			}
			refreshUi();
			break;
		// Mirrors the frame case for the mat type.
		case R.id.layoutMat:
			if(frameType.equals("mat"))
				break;
			frameType = "mat";
			for(i=0; i<designs.size(); i++) {
				if(designs.get(i).coverItems.get(0).attrType.equals(frameType)) {
					if(designs.get(i).fontStyle.equals(design.fontStyle)) {
						design = designs.get(i);
						refreshUi();
						return;
					}
				}
			}
			refreshUi();
			break;
		case R.id.layoutSize:
			FontSizeDialog dialogSoft = new FontSizeDialog(this);
			dialogSoft.options = sizes;
			dialogSoft.selectedValue = category.id;
			dialogSoft.sizeMode = dimension;
			dialogSoft.show();
			// The listener reads the dialog's result: only a confirmed selection changes the
			// category, and a selected id with no matching category leaves category unchanged but
			// still refreshes.
			dialogSoft.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					FontSizeDialog dialogSoft = (FontSizeDialog) dialog;
					if(dialogSoft.selected) {
						for(int i=0; i<categories.size(); i++) {
							if(dialogSoft.selectedValue.equals(categories.get(i).id)) {
								category = categories.get(i);
								break;
							}
						}
						
						refreshUi();
					}
				}
			});
			break;
		// Orientation changes always refresh, even when the value is already set.
		case R.id.layoutWidth:
			dimension = "width";
			refreshUi();
			break;
		case R.id.layoutHeight:
			dimension = "height";
			refreshUi();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs with a non-cancelable loading dialog, fetches any missing files in the background, then
	 * opens the photo picker with the built order.
	 */
	public class MakeDesignTask extends AsyncTask<Void, Void, Void>
	{
		public LoadingDialog progressDialog;
		public DiagonalOrder order;
		
		@Override  
		public void onPreExecute() {
			progressDialog = new LoadingDialog(DiagonalFrameOptionActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		public Void doInBackground(Void... voids) {
			// The first cover item's attrKey names the background file and attrName the layout
			// file; each is downloaded only when no local copy exists.
			String filename = StoragePaths.diagonalBackgroundPath + design.coverItems.get(0).attrKey;
			if(!NodeAndFile.exists(filename)) {
				AppUtils.getServerUrl(DiagonalFrameOptionActivity.this);
				AppUtils.downloadFile("https://app100.frameshop.example/download/diagonal_s1/background/" + 
					design.coverItems.get(0).attrKey,	filename);
			}
			
			filename = StoragePaths.diagonalLayoutPath + design.coverItems.get(0).attrName;
			if(!NodeAndFile.exists(filename)) {
				AppUtils.getServerUrl(DiagonalFrameOptionActivity.this);
				AppUtils.downloadFile("https://app100.frameshop.example/download/diagonal_s1/layout/" + 
					design.coverItems.get(0).attrName,	filename);
			}
			
			order = new DiagonalOrder();
			// The id is the current time in milliseconds narrowed to an int.
			order.id = (int)System.currentTimeMillis();
			order.direction = dimension;
			order.size = category.id;
			order.type = frameType;
			order.option = finishCode;
			order.count = ZERO;
			order.layoutXml = design.coverItems.get(0).attrName;
			order.backXml = design.coverItems.get(0).attrKey;
			order.decoXml = design.coverItems.get(0).attrLabel;
			order.designName = design.fontStyle;
			// The order is priced at the discount price for the current selection, the same value
			// shown in txtDiscountPrice.
			order.price = ProductCatalog.getDiscountPrice(category.id, frameType,
					order.direction, order.option, DiagonalFrameOptionActivity.this);
			order.book = design;
			// The print info goes into a static field that DiagonalSelectImageActivity reads, so
			// it must be set before that activity starts.
			DiagonalSelectImageActivity.printInfo = order.toPrintInfo(DiagonalFrameOptionActivity.this);
			// One photo per frame of the layout (the picker makes this many slots), as the editor counts it.
			order.photoCount = DiagonalSelectImageActivity.printInfo.frames.size();
			
			// The background named by the print info can differ from attrKey, so it gets its own
			// existence check and download.
			filename = DiagonalSelectImageActivity.printInfo.getBackgroundFilename();
			if(!new File(StoragePaths.diagonalBackgroundPath + filename).exists()) {
				AppUtils.getServerUrl(DiagonalFrameOptionActivity.this);
				AppUtils.downloadFile("https://app100.frameshop.example/download/diagonal_s1/background/" + 
					filename,	StoragePaths.diagonalBackgroundPath + filename);
			}
			
			return null;
		}
		
		@Override  
		public void onPostExecute(Void result) {
			if(!isCancelled()) {
				progressDialog.dismiss();
				
				Intent intent = new Intent(DiagonalFrameOptionActivity.this, DiagonalSelectImageActivity.class);
				intent.putExtra("DiagonalFrame", order);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}
	}
	
	/**
	 * Reloads the catalog off the UI thread; exceptions and OutOfMemoryError are only printed, so
	 * the UI still renders from what is loaded.
	 */
	public class LoadDataTask extends AsyncTask<Void, Void, Void>
	{
		@Override  
		public void onPreExecute() {
			super.onPreExecute();
			// photoLoader is checked for null before it is shown and again before it is dismissed.
			WaitingDialog dialog = photoLoader;
			if(null != dialog)
				dialog.show();
		}
		@Override
		public Void doInBackground(Void... sUrl) {
			try {
				ProductCatalog.reloadCatalog(DiagonalFrameOptionActivity.this, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (OutOfMemoryError me) {
				me.printStackTrace();
			}
			
			return null;
		}
		
		@Override  
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			WaitingDialog dialog = photoLoader;
			if(null != dialog)
				dialog.dismiss();
			// finishCode is the second underscore-separated part of the design name, for example
			// "d1_wht" gives "wht"; the name needs at least one underscore.
			String[] split = design.fontStyle.split("_");
			finishCode = split[1];
			refreshUi();
		}
	}
}
