/*
 * Lets the user pick options for a calendar product: start month, paper finish and size. It
 * previews the chosen design's pages in a flipper and shows a struck-through regular price next to
 * the discounted price. onCreate reads the Design, Product and StartSetting extras, fills the
 * option arrays and their selected indices, then calls refreshPreviews. Every confirmed dialog
 * choice calls refreshPreviews again, which rebuilds the previews, labels and prices from those
 * fields. The make button packs the current choices into a CalendarProject and hands it to
 * CalendarDesignUpdateActivity; back returns to CalendarDesignSelectActivity with the current
 * product code.
 */
package fenralix.app.newcalendar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.calendar.ui.CalendarDraft;
import app.calendar.ui.CalendarProject;
import app.render.AppUtils;
import app.render.FlipperTouchListener;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.printsquare.PriceFormatter;

import app.upload.PaperSelectDialog;
import app.upload.SelectOptionDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class CalendarOptionSelectActivity extends FenralixBaseActivity
		implements View.OnClickListener, FlipperTouchListener.PageChangeListener {
	
	/**
	 * Source of the start-month choices; each item name is split on "-" into a year and a month,
	 * and the draft's own name marks which item starts selected.
	 */
	public CalendarDraft startSetting;
	public CalendarTheme design;
	/**
	 * Numeric product code, taken from the intent (21 if absent) and changed by size selection;
	 * refreshPreviews indexes paperSizeDimensions with product - 21, so codes below 21 do not fit
	 * that lookup.
	 */
	public int product;
	public ViewFlipper flipper; 
	/**
	 * Set to "DESK" by the constructor, then replaced in onCreate by getProductName and again for
	 * codes 21-24 and 30/31/34; only "DESK" and "WALL2" make a size change switch the product
	 * code.
	 */
	public String productGroup;  //PRODUCT TYPE 
	/**
	 * Display labels, one for each startSetting item and in the same order, so startMonthIndex
	 * addresses both.
	 */
	public String[] startYearMonths;
	public String[] sizeOptions;
	public String[] paperOptions;
	public int startMonthIndex = 0;
	/**
	 * Defaults to the second paper entry for products with two papers; wood codes 27-29 reset it
	 * to 0 because they have only one. Besides the label, it feeds the discounted price lookup and
	 * becomes project.layout for the other products.
	 */
	public int paperIndex = 1;
	public int sizeIndex = 0;
	/**
	 * Recreated on each refreshPreviews, so it is null until onCreate's first call.
	 */
	public FlipperTouchListener pageFlipHandler;

	/**
	 * These info URLs are built in onCreate and picked by product code when the information button
	 * is pressed.
	 */
	public String tableInfoUrl;
	public String woodInfoUrl;
	public String wallInfoUrl;
	public String wall2InfoUrl;
	public String miniInfoUrl;
		
	public CalendarOptionSelectActivity() {
		this.productGroup = "DESK";
	}	

	/**
	 * Rebuilds the flipper, the option labels and both prices from the current product and
	 * indices; callers change a field first and then call this.
	 */
	public void refreshPreviews(){		
		List<String> imageUrls = new ArrayList<String>();
		String layout = PageRenderer.getEditorPage(this, product);
		for (int imageIndex = 0; imageIndex < design.pages.size(); imageIndex++) {
			// Pages whose name contains "A" are left out when the editor page string for this
			// product contains "S"; every other page is always previewed.
			if (design.pages.get(imageIndex).name.contains("A")) {
				if(!layout.contains("S"))
					imageUrls.add(AppUtils.getServerUrl(this) + "download/2018_carlendar_s2/preview/" + design.pages.get(imageIndex).previewFile);
			} else {
				imageUrls.add(AppUtils.getServerUrl(this) + "download/2018_carlendar_s2/preview/" + design.pages.get(imageIndex).previewFile);
			}
		}
		// Clears the old previews first so repeated refreshes do not pile up pages.
		flipper.removeAllViews();
		for (int imageIndex = 0; imageIndex < imageUrls.size(); imageIndex++) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.galrilio_preview_node, null);
			ImageView img = view.findViewById(R.id.imgPreview);			
			img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			flipper.addView(view);
			
			ImageRequest request = ImageLoader.getInstance().load(imageUrls.get(imageIndex));
			// Scales each loaded image to the screen width before it is shown.
			request.transform(imageTransform);
			request.into(img, null);
			
			img.setAdjustViewBounds(true);
			img.setBackgroundResource(R.drawable.bg_rect_border_gray);
		}
		// A new touch listener is bound each time because the flipper's children were just
		// replaced.
		pageFlipHandler = new FlipperTouchListener(this, flipper);
		flipper.setOnTouchListener(pageFlipHandler);
		
		((TextView)findViewById(R.id.txtStartYearMonth)).setText(this.startYearMonths[this.startMonthIndex]);
		((TextView)findViewById(R.id.txtPaper)).setText(this.paperOptions[this.paperIndex]);
		((TextView)findViewById(R.id.txtProductType)).setText(this.sizeOptions[this.sizeIndex]);
		((TextView)findViewById(R.id.txtSizeCm)).setText(StoragePaths.paperSizeDimensions[product-21]);
		
		// An editor page string containing "15" gets the 12 + 3 month label; any other gets the
		// plain 12 month label.
		if(PageRenderer.getEditorPage(this, product).contains("15")){
			((TextView)findViewById(R.id.txtPage)).setText("12 + 3개월");
		}else{
			((TextView)findViewById(R.id.txtPage)).setText("12개월");
		}
		
		// Regular prices are JSON strings stored per product code; an absent key yields "{}", so
		// getString throws a JSONException that is caught and sale_price stays 0.
		SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
		int sale_price = 0;
		try {
			JSONObject _priceInfo = null;
			switch(product){
				case 30: _priceInfo = new JSONObject(prefs.getString("CalendarWall1116Price", "{}")); break;
				case 31: _priceInfo = new JSONObject(prefs.getString("CalendarWall1522Price", "{}")); break;
				case 34: _priceInfo = new JSONObject(prefs.getString("CalendarWall20282Price", "{}")); break;
				case 29: _priceInfo = new JSONObject(prefs.getString("CalendarWoodWall1116Price", "{}")); break;
				case 21: _priceInfo = new JSONObject(prefs.getString("CalendarDesk86Price", "{}")); break;
				case 22: _priceInfo = new JSONObject(prefs.getString("CalendarDesk118DPrice", "{}")); break;
				case 25: _priceInfo = new JSONObject(prefs.getString("CalendarDesk68Price", "{}")); break;
				case 26: _priceInfo = new JSONObject(prefs.getString("CalendarDesk84Price", "{}")); break;
				case 23: _priceInfo = new JSONObject(prefs.getString("CalendarWall118WPrice", "{}")); break;
				case 24: _priceInfo = new JSONObject(prefs.getString("CalendarWall1510Price", "{}")); break;
				case 32: _priceInfo = new JSONObject(prefs.getString("CalendarSchedule118SPrice", "{}")); break;
				case 33: _priceInfo = new JSONObject(prefs.getString("CalendarMiniPrice", "{}")); break;
				case 27: _priceInfo = new JSONObject(prefs.getString("CalendarWoodDesk86Price", "{}")); break;
				case 28: _priceInfo = new JSONObject(prefs.getString("CalendarWoodDesk84Price", "{}")); break;
				// Codes without their own key fall back to the desk 86 price.
				default: _priceInfo = new JSONObject(prefs.getString("CalendarDesk86Price", "{}")); break;
			}											
			// A non-numeric selling_price throws NumberFormatException, which the second catch
			// absorbs, leaving 0.
			sale_price = Integer.parseInt(_priceInfo.getString("selling_price"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The discounted price depends on both the product code and the paper choice.
		int price = PageRenderer.getCalendarPrice(this, product, paperIndex);
		
		// Groups thousands, so 25000 is shown as "25,000" before the currency suffix.
		DecimalFormat df = new DecimalFormat("#,##0");
		TextView txtPrice = findViewById(R.id.txtSellingPrice);
		txtPrice.setText(PriceFormatter.format(df, sale_price, new StringBuilder(), "원"));
		// the regular price is shown struck through
		int flag = txtPrice.getPaintFlags();
		// ORing in the flag strikes the text through while keeping the view's other paint flags.
		txtPrice.setPaintFlags(flag | Paint.STRIKE_THRU_TEXT_FLAG);
		txtPrice = findViewById(R.id.txtDiscountPrice);
		txtPrice.setText(PriceFormatter.format(df, price, new StringBuilder(), "원"));		
	}
	
	
	/**
	 * Scales each preview to the display width minus 10dp and keeps the aspect ratio. With a
	 * target of 1060 px and a 2120x3000 source, the height is 1060 / 2120 * 3000 = 1500.
	 */
	public ImageTransformation imageTransform = new ImageTransformation() {
		
		@Override
		public Bitmap transform(Bitmap bm) {
			int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(CalendarOptionSelectActivity.this, 10.0F);
			
			int sourceWidth = bm.getWidth();
			int sourceHeight = bm.getHeight(); 						
		
			// The float cast keeps the ratio from being cut to 0 by integer division before it is
			// multiplied by the height.
			int desiredHeight = (int)((float)desiredWidth / sourceWidth * sourceHeight); 
			Bitmap newBitmap = Bitmap.createScaledBitmap(bm, desiredWidth, desiredHeight, false);
			// createScaledBitmap can return the input itself when the size is unchanged; recycling
			// only a distinct result keeps the returned bitmap usable.
			if(newBitmap != bm){
				bm.recycle();
			}
			return newBitmap;
		}
		
		@Override
		public String key() {
			return "transformation desiredWidth";

		}
	};	
	
	/**
	 * Page changes need no action on this screen.
	 */
	@Override
	public void onPageChanged(int pageIndex) {
		
	}

	/**
	 * Reopens the design picker with the current product code, closes this screen and turns off
	 * the transition animation.
	 */
	@Override
	public void onBackPressed() {		
		Intent intent = new Intent(CalendarOptionSelectActivity.this, CalendarDesignSelectActivity.class);
		intent.putExtra("Product", product);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			onBackPressed();
			break;			
		case R.id.btnGoPrevPage:
			pageFlipHandler.showPrevious();
			break;
		case R.id.btnGoNextPage:
			pageFlipHandler.showNext();
			break;
		case R.id.txtStartYearMonth:
		case R.id.imageStartMonthOption:
			// The dismiss listener is attached after show(); only a dismissal with selected set
			// changes the index and refreshes.
			Dialog optionSelectdlg = new SelectOptionDialog(this, this.startYearMonths, this.startMonthIndex);
			optionSelectdlg.show();
			optionSelectdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {				
					SelectOptionDialog dlg = (SelectOptionDialog)dialog; 
					if(dlg.selected){
						startMonthIndex = dlg.selectedIndex;
						refreshPreviews();
					}
				}
			});
			return;
		case R.id.txtPaper:
		case R.id.imagePaperOption:
			// With a single paper option there is nothing to choose, so no dialog opens.
			if(paperOptions.length == 1)
				return;
			optionSelectdlg = new PaperSelectDialog(this, "Paper",  this.paperOptions, this.paperIndex);
			optionSelectdlg.show();
			optionSelectdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {				
					PaperSelectDialog dlg = (PaperSelectDialog)dialog; 
					if(dlg.confirmed){
						paperIndex = dlg.selectedIndex;
						refreshPreviews();
					}
				}
			});
			return;
		
		case R.id.txtProductType:
		case R.id.imageSizeOption:
			if(sizeOptions.length == 1)
				return;
			optionSelectdlg = new PaperSelectDialog(this, this.productGroup,  this.sizeOptions, this.sizeIndex);
			optionSelectdlg.show();
			optionSelectdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {				
					PaperSelectDialog dlg = (PaperSelectDialog)dialog; 
					if(dlg.confirmed){
						sizeIndex = dlg.selectedIndex;
						// A confirmed size maps index to product code: desk 0 gives 21 and 1 gives
						// 22, wall2 0 gives 23 and 1 gives 24. The refresh then reloads the price
						// and dimensions for the new code.
						if (productGroup.equals("DESK"))
						{
							product = (sizeIndex == 0)? 21: 22;
						}
						else if (productGroup.equals("WALL2"))
						{
							product = (sizeIndex == 0)? 23: 24;
						}
						refreshPreviews();
					}
				}
			});
			return;
			
		case R.id.btnNext:
			openDesignUpdate();				
			break;
		case R.id.btnMake:
			openDesignUpdate();
			pageFlipHandler.showPrevious();
			break; 
		case R.id.btnInformation:		
			String linkUrl = "";			
			// Picks the info page by product code; codes with no case, such as 32, open the web
			// view with an empty URL.
			switch(product){					
				case 21: 					
				case 22: 
				case 25: 
				case 26: 
					linkUrl = tableInfoUrl;
					break; 
				case 23:
				case 24:
					linkUrl = wall2InfoUrl;
					break;
				case 27:
				case 28: 
				case 29: 
					linkUrl = woodInfoUrl;
					break;
				case 30:
				case 31:
				case 34:
					 linkUrl = wallInfoUrl;
					 break;
				case 33:
					linkUrl = miniInfoUrl;
					break;
				default: 
					linkUrl = "";
					break;
			}
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("TITLE", "상품안내"); 
			intent.putExtra("URL", linkUrl);
			startActivity(intent);  
			break;
		default:
			return;
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_option_select);
		
		tableInfoUrl = AppUtils.getServerUrl(this) + "service/menu/main/detail/detail_clndr_table_app.asp";
		woodInfoUrl = AppUtils.getServerUrl(this) + "service/menu/main/detail/detail_clndr_wood_app.asp";
		wallInfoUrl = AppUtils.getServerUrl(this) + "service/menu/main/detail/detail_clndr_wall_app.asp";
		wall2InfoUrl = AppUtils.getServerUrl(this) + "service/menu/main/detail/detail_clndr_wall2_app.asp";
		miniInfoUrl = AppUtils.getServerUrl(this) + "service/menu/main/detail/detail_clndr_mini_app.asp";
		
		design = (CalendarTheme)getIntent().getSerializableExtra("Design");
		// Without a Product extra the screen acts as product 21.
		product = getIntent().getIntExtra("Product", 21);
		productGroup = PageRenderer.getProductName(product);
		startSetting = (CalendarDraft)getIntent().getSerializableExtra("StartSetting");
		startYearMonths = new String[startSetting.items.size()];
		for(int index = 0; index < startYearMonths.length;index++){
			// The start index is the item whose name matches the draft's name; with no match it
			// stays 0, and with several matches the last one wins.
			if(startSetting.name.equals(startSetting.items.get(index).name))
				startMonthIndex = index;
			
			String ym[] = startSetting.items.get(index).name.split("-");
			// parseInt drops a leading zero, so a month part of "03" is shown as 3.
			startYearMonths[index] = ym[0]+"년 "+Integer.parseInt(ym[1])+"월";
		}		
		// Size options depend on the product family: 21/22 and 23/24 each offer two sizes and
		// start at the index of the current code; 30, 31 and 34 use skin names 9, 10 and 13; every
		// other code uses the name at product - 21.
		if((product == 21)||(product == 22)){
			this.sizeOptions = new String[2];
			sizeOptions[0] = StoragePaths.skinNames[0];
			sizeOptions[1] = StoragePaths.skinNames[1];		
			this.sizeIndex = product == 21? 0 : 1;
			this.productGroup = "DESK";
		}else if((product == 23)||(product == 24)){
			sizeOptions = new String[2];
			sizeOptions[0] = StoragePaths.skinNames[2];
			sizeOptions[1] = StoragePaths.skinNames[3];
			sizeIndex = product == 23 ? 0 : 1;
			productGroup = "WALL2";
		}else if((product == 30)||(product == 31)||(product == 34)){
			sizeOptions = new String[1];			
			sizeOptions[0] = product == 30? StoragePaths.skinNames[9] : product == 31? StoragePaths.skinNames[10] : StoragePaths.skinNames[13];
			sizeIndex = 0 ;
			productGroup = "WALL";
		}else{			
			sizeOptions = new String[1];
			sizeOptions[0] = StoragePaths.skinNames[product-21];
			sizeIndex = 0 ;
		}
		// With two sizes the option icon is shown; with one, only the title text is set.
		if(this.sizeOptions.length > 1){
			((ImageView)findViewById(R.id.imageSizeOption)).setImageResource(R.drawable.ic_black_option);
		}else{
			((TextView)findViewById(R.id.txtSizeSelectTitle)).setText("사이즈"); 
		}
		
		if((product == 27)||(product == 28)||(product == 29)){
			this.paperOptions = new String[1];
			this.paperOptions[0] = "무광용지";
			paperIndex = 0;
		}else{
			this.paperOptions = new String[2];
			this.paperOptions[0] = "유광용지";
			this.paperOptions[1] = "무광용지";
			((ImageView)findViewById(R.id.imagePaperOption)).setImageResource(R.drawable.ic_black_option);
		}
		flipper = findViewById(R.id.flipper);
		
		((TextView)findViewById(R.id.txtStartYearMonth)).setOnClickListener(this);
		((TextView)findViewById(R.id.txtPaper)).setOnClickListener(this);
		((TextView)findViewById(R.id.txtProductType)).setOnClickListener(this);
		((Button)findViewById(R.id.btnMake)).setOnClickListener(this);
		((Button)findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button)findViewById(R.id.btnNext)).setOnClickListener(this);
		findViewById(R.id.imageStartMonthOption).setOnClickListener(this);
		findViewById(R.id.imagePaperOption).setOnClickListener(this);
		findViewById(R.id.imageSizeOption).setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnInformation).setOnClickListener(this);
		
		((TextView)findViewById(R.id.txtDesign)).setText(design.title);
		// The next button is hidden, leaving make as the way forward.
		findViewById(R.id.btnNext).setVisibility(View.GONE);
		findViewById(R.id.btnInformation).setVisibility(View.VISIBLE);
		// Runs last because it reads the option arrays, the indices and the flipper set above.
		refreshPreviews();
	}

	/**
	 * Builds the project from the current choices and opens the editor in place of this screen.
	 */
	public void openDesignUpdate() {		
		CalendarProject project = new CalendarProject();
		
		project.cardType = product;
		
		// The selected start item's "year-month" name gives the project's starting year and month.
		String ym[] = startSetting.items.get(this.startMonthIndex).name.split("-");
		
		project.currentYear =  Integer.parseInt(ym[0]);
		project.currentMonth = Integer.parseInt(ym[1]);
		
		project.settings = design;
		project.category = project.settings.backgroundFile;
		// Wood codes 27-29 always get layout 1, whatever the paper index.
		if((product == 27)||(product == 28)||(product == 29)){
			project.layout = 1;			
		}else{		
			project.layout = paperIndex;
		}
		String layout = PageRenderer.getEditorPage(CalendarOptionSelectActivity.this, product);  
		project.pageCount = 2;
		if(layout.contains("S")){			
			// The editor page string is a number followed by one trailing character, and that
			// character is removed before parsing. For "13S" the count is 2 + 13 = 15; a 13 with
			// any other trailing character gives 2 + 2 * 13 = 28.
			project.pageCount += Integer.parseInt(layout.substring(0, layout.length()-1));
		}else {						
			project.pageCount += 2 * Integer.parseInt(layout.substring(0, layout.length()-1));
		}
		Intent intent = new Intent(this, CalendarDesignUpdateActivity.class);
		intent.putExtra("Calendar", project);
		startActivity(intent);
		// Finishing keeps this screen off the back stack, so leaving the editor does not return
		// here.
		finish();
		overridePendingTransition(0, 0);
	}
}
