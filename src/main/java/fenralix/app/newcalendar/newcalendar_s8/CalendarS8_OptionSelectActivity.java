/*
 * Lets the user pick a start month, paper, size option, month count and calendar-form use for one
 * calendar design. It shows the design's preview pages and the price, then builds a
 * CalendarProject and passes it to CalendarS8_DesignUpdateActivity. onCreate reads the intent
 * extras and builds the label arrays. onResume posts to updateHandler, which starts LoadDataTask.
 * That task loads product data in the background, filters layouts, designs and sizes, and then
 * calls updateView on the UI thread. Each option dialog writes a shared field when it is dismissed
 * and calls updateView again. goToUpdate reads those same fields to build the project.
 */
package fenralix.app.newcalendar.newcalendar_s8;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.printsquare.PriceFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.calendar.ui.CalendarDraft;

import app.calendar.BackgroundItem;
import app.calendar.CalendarFormDialog;
import app.calendar.CalendarLoader;
import app.calendar.FontSizeDialog;
import app.calendar.PageRangeDialog;
import app.calendar.PaperSizeDialog;

import app.calendar.ui.CalendarProject;
import app.calendar.ui.LayoutItem;

import pricing.LayoutCalculator;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.newcalendar.CalendarTheme;

import app.render.AppUtils;
import app.render.FlipperTouchListener;
import app.render.FlipperTouchListener.PageChangeListener;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;
import app.upload.PaperSelectDialog;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class CalendarS8_OptionSelectActivity extends FenralixBaseActivity implements OnClickListener, PageChangeListener {
	/**
	 * Replaced by refreshDesigns with the loaded theme that matches designTitle and the selected
	 * size.
	 */
	public CalendarTheme design;
	public String wallInfoUrl;
	public String wall2InfoUrl;
	public String miniInfoUrl;
	public String tableInfoUrl;
	public String woodInfoUrl;
	/**
	 * Comes from the intent first, then is replaced by the loader's config in the background. Each
	 * item name is split on a hyphen into a year part and a month part.
	 */
	public CalendarDraft startSetting;
	public ArrayList<CalendarTheme> designs = new ArrayList<CalendarTheme>();
	/**
	 * Layout categories whose calType contains productCode. refreshDesigns narrows them further by
	 * the selected size.
	 */
	public ArrayList<LayoutItem> options = new ArrayList<LayoutItem>();
	
	public ArrayList<ArrayList<CalendarTheme>> designGroups = new ArrayList<ArrayList<CalendarTheme>>();
	/**
	 * Size and price entries from the loader. onResume treats an empty list as "not loaded yet".
	 */
	public ArrayList<BackgroundItem> productOptions = new ArrayList<BackgroundItem>();
	
	public String[] yearMonthLabels;
	public String[] paperNames;
	public String[] sizeNames;
	/**
	 * Index into yearMonthLabels; it is also used to pick the start item in goToUpdate.
	 */
	public int startMonthIndex = 0;
	/**
	 * Defaults to the second paper entry. Products 27 and 28 reset it to 0 because they offer only
	 * one paper.
	 */
	public int paperIndex = 1;
	public int sizeIndex = 0;
	
	public String productCode = "";
	public int product;
	public String designTitle = "";
	
	public ArrayList<BackgroundItem> sizeOptions = new ArrayList<BackgroundItem>();
	public BackgroundItem selectedSize = new BackgroundItem();
	
	public ViewFlipper flipper;
	public FlipperTouchListener pageFlipper;
	
	/**
	 * Number of months. It is reset to the selected size's min whenever a size is chosen.
	 */
	public int pageCount = 12;
	public int formMode = 1; // 1:달력폼 사용, 0:사용 안함
	/**
	 * Recomputed in updateView for the current month count and passed on as the project's style.
	 */
	public int discountPrice = 0;
	
	/**
	 * Retries every 100 ms until the window reports a non-zero display width, because bitmapScaler
	 * sizes previews from that width. removeMessages drops any queued retry before the load task
	 * starts.
	 */
	public Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getWindowManager().getDefaultDisplay().getWidth() > 0) {
				updateHandler.removeMessages(0);
				new LoadDataTask().execute();
			} else {
				updateHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	/**
	 * Scales each preview to the display width minus 10 dp and keeps the aspect ratio. For
	 * example, a 500x750 bitmap with a 1000 px target becomes 1000x1500. The source bitmap is
	 * recycled only when a new bitmap was created. The key is constant, so Picasso caches every
	 * result under one transformation name.
	 */
	public Transformation bitmapScaler = new Transformation() {
		@Override
		public Bitmap transform(Bitmap bitmap) {
			int targetW = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(CalendarS8_OptionSelectActivity.this, 10.0f);
			int targetH = (int) ((float) targetW / bitmap.getWidth() * bitmap.getHeight());
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, false);
			if (scaledBitmap != bitmap) {
				bitmap.recycle();
			}
			return scaledBitmap;
		}

		@Override
		public String key() {
			return "transformation desiredWidth";
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_s8_option_select);
		
		// Product information pages, all built on the configured server base URL and chosen by
		// product code in onClick.
		tableInfoUrl = AppUtils.getServerUrl(this) + "service/menu/main/detail/detail_clndr_table_app.asp";
		woodInfoUrl = AppUtils.getServerUrl(this) + "service/menu/main/detail/detail_clndr_wood_app.asp";
		wallInfoUrl = AppUtils.getServerUrl(this) + "service/menu/main/detail/detail_clndr_wall_app.asp";
		wall2InfoUrl = AppUtils.getServerUrl(this) + "service/menu/main/detail/detail_clndr_wall2_app.asp";
		miniInfoUrl = AppUtils.getServerUrl(this) + "service/menu/main/detail/detail_clndr_mini_app.asp";
		
		design = (CalendarTheme) getIntent().getSerializableExtra("Design");
		// Falls back to product code 21 when the extra is missing.
		product = getIntent().getIntExtra("Product", 21);
		int defaultSize = PageRenderer.DEFAULT_SIZE;
		startSetting = (CalendarDraft) getIntent().getSerializableExtra("StartSetting");

		productCode = PageRenderer.lookupName(product);
		designTitle = design.title;

		// startMonthIndex ends at the last item whose name equals startSetting.name. The month
		// part is parsed to an int, so a leading zero is dropped from the label.
		int len = startSetting.items.size();
		yearMonthLabels = new String[len];
		for (int i = 0; i < len; i++) {
			if (startSetting.name.equals(startSetting.items.get(i).name)) {
				startMonthIndex = i;
			}
			String[] parts = startSetting.items.get(i).name.split("-");
			yearMonthLabels[i] = parts[0] + "년 " + Integer.parseInt(parts[1]) + "월";
		}
		
		// Products 21 and 22 take the first two skin names, and 23 and 24 fill the first two slots
		// from the next two. Products 30, 31 and 34 each take one fixed entry. Any other code uses
		// the entry at product - 21.
		if (product == 21 || product == 22) {
			sizeNames = new String[2];
			sizeNames[0] = StoragePaths.skinNames[0];
			sizeNames[1] = StoragePaths.skinNames[1];
		}
		else if (product == 23 || product == 24) {
			sizeNames = new String[3];
			sizeNames[0] = StoragePaths.skinNames[2];
			sizeNames[1] = StoragePaths.skinNames[3];
		}
		else if (product == 30 || product == 31 || product == 34) {
			sizeNames = new String[1];
			if (product == 30) {
				sizeNames[0] = StoragePaths.skinNames[9];
			}
			else if (product == 31) {
				sizeNames[0] = StoragePaths.skinNames[10];
			}
			else {
				sizeNames[0] = StoragePaths.skinNames[13];
			}
		}
		else {
			sizeNames = new String[1];
			sizeNames[0] = StoragePaths.skinNames[product - 21];
		}
		
		if (sizeNames.length <= 1) {
			((TextView) findViewById(R.id.txtSizeSelectTitle)).setText("사이즈");
		}
		
		// Products 27 and 28 have a single paper, so the paper picker icon is hidden and
		// paperIndex points at that one entry.
		if (product == 27 || product == 28) {
			paperNames = new String[1];
			paperNames[0] = "무광용지";
			paperIndex = 0;
			((ImageView) findViewById(R.id.imagePaperOption)).setVisibility(View.INVISIBLE);
		}
		else {
			paperNames = new String[] {
				"유광용지",
				"무광용지"
			};
			((ImageView) findViewById(R.id.imagePaperOption)).setVisibility(View.VISIBLE);
		}
		
		flipper = findViewById(R.id.flipper);
		
		((TextView) findViewById(R.id.txtStartYearMonth)).setOnClickListener(this);
		((TextView) findViewById(R.id.txtPaper)).setOnClickListener(this);
		((TextView) findViewById(R.id.txtProductType)).setOnClickListener(this);
		((Button) findViewById(R.id.btnMake)).setOnClickListener(this);
		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button) findViewById(R.id.btnNext)).setOnClickListener(this);

		findViewById(R.id.imageStartMonthOption).setOnClickListener(this);
		findViewById(R.id.imagePaperOption).setOnClickListener(this);
		findViewById(R.id.imageSizeOption).setOnClickListener(this);

		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnInformation).setOnClickListener(this);
		
		findViewById(R.id.txtPage).setOnClickListener(this);
		findViewById(R.id.txtForm).setOnClickListener(this);
		
		((TextView) findViewById(R.id.txtDesign)).setText(design.title);
		
		// Only the make button moves forward here; the information button opens the product page.
		findViewById(R.id.btnNext).setVisibility(View.GONE);
		findViewById(R.id.btnInformation).setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Loads data only once. Returning to the activity after options are loaded keeps the
		// current selections.
		if(productOptions.size() == 0)
			updateHandler.sendEmptyMessage(0);
	}
	
	@Override
	public void onPageChanged(int pageIndex) {
	}
	
	/**
	 * Shows a non-cancelable loading dialog, replaces the shared data fields from CalendarLoader
	 * off the UI thread, then redraws on the UI thread.
	 */
	public class LoadDataTask extends AsyncTask<Void, Void, Void> {
		public final CalendarS8_OptionSelectActivity outer = CalendarS8_OptionSelectActivity.this;
		public LoadingDialog progressDialog;

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(CalendarS8_OptionSelectActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			CalendarLoader loader = new CalendarLoader(CalendarS8_OptionSelectActivity.this);
			startSetting = loader.calendarConfig;
			designs = loader.products;
			productOptions = loader.bookConfigs;
			// Cleared here but not refilled by this task.
			designGroups.clear();

			options.clear();
			for (LayoutItem l : loader.categories) {
				if (l.calType.contains(productCode)) options.add(l);
			}
			
			// Runs before filterSizes, so on the first load it still sees the size that existed
			// before filterSizes picks one.
			refreshDesigns();
			filterSizes();
			
			// With no priced size, the activity goes back to design selection and passes an error
			// message.
			if (selectedSize == null || "".equals(selectedSize.sellingPrice)) {
				Intent intent = new Intent(CalendarS8_OptionSelectActivity.this, CalendarS8_DesignSelectActivity.class);
				intent.putExtra("Product", product);
				intent.putExtra("Error", "상품이 없습니다.");
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);			
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Skipped when the task was cancelled, so the dialog and view are left as they are.
			if (!isCancelled()) {
				progressDialog.dismiss();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateView();
					}
				});
			}
		}
	}
	
	public void updateView() {
		// Nothing can be shown or priced without a size that has a selling price.
		if (selectedSize == null || "".equals(selectedSize.sellingPrice)) return;
		
		ArrayList<String> thumbnailPaths = new ArrayList<String>();
		String filePrefix;
		for (int i = 0; i < design.pages.size(); i++) {
			// Pages whose name contains "A" are left out for "single" type sizes. Every page URL
			// is server base + "download/calendar_s9/preview/" + the page label.
			if (design.pages.get(i).name.contains("A")) {
				if (selectedSize.type.equals("single")) continue;
				filePrefix = "calendar_s9/";
			}
			else {
				filePrefix = "calendar_s9/";
			}
			StringBuilder sbThumbnail = new StringBuilder(AppUtils.getServerUrl(CalendarS8_OptionSelectActivity.this));
			sbThumbnail.append("download/").append(filePrefix).append("preview/").append(design.pages.get(i).label);
			thumbnailPaths.add(sbThumbnail.toString());
		}
		
		// Cleared first so repeated calls, after each dialog, do not stack duplicate pages. A new
		// touch listener is then attached to the rebuilt flipper.
		flipper.removeAllViews();
		ImageView img;
		for (int i = 0; i < thumbnailPaths.size(); i++) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.galrilio_preview_node, null);
			img = layout.findViewById(R.id.imgPreview);
			img.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));

			flipper.addView(layout);

			// Picasso loads asynchronously, so each image fills in after the view is added.
			RequestCreator req = Picasso.get().load(thumbnailPaths.get(i));
			req.transform(bitmapScaler); // scale down thumbnail image
			req.into(img, null);
			img.setAdjustViewBounds(true);
			img.setBackgroundResource(R.drawable.bg_rect_border_gray);
		}
		pageFlipper = new FlipperTouchListener(this, flipper);
		flipper.setOnTouchListener(pageFlipper);

		((TextView) findViewById(R.id.txtStartYearMonth)).setText(yearMonthLabels[startMonthIndex]);
		((TextView) findViewById(R.id.txtPaper)).setText(paperNames[paperIndex]);
		((TextView) findViewById(R.id.txtProductType)).setText(selectedSize.name);
		
		// Maps the size code to an index into the dimension text table.
		int pIndex = PageRenderer.indexOfCode(selectedSize.size);
		((TextView) findViewById(R.id.txtSizeCm)).setText(StoragePaths.paperSizeDimensions[pIndex]);
		((TextView) findViewById(R.id.txtPage)).setText(String.format("%d개월", pageCount));
		if (formMode == 1) {
			((TextView) findViewById(R.id.txtForm)).setText("사용");
		}
		else {
			((TextView) findViewById(R.id.txtForm)).setText("사용 안함");
		}
		// sellingPrice, discountPrice, inc and pagePrice (the price of a step of months) are numeric
		// strings from the loaded product data. A non-numeric value throws NumberFormatException here.
		int sellingPrice = Integer.parseInt(selectedSize.sellingPrice);
		discountPrice = Integer.parseInt(selectedSize.discountPrice);
		int priceStep = Integer.parseInt(selectedSize.inc);
		// The base prices apply as they are unless inc is positive and more than 12 months are
		// chosen. Then both prices go through LayoutCalculator with a 12-month offset. At 12
		// months, for example, the loaded prices are shown unchanged.
		if (priceStep > 0) {
			if (pageCount - 12 > 0) {
				int priceRate = Integer.parseInt(selectedSize.pagePrice);
				discountPrice = LayoutCalculator.calculatePrice(pageCount, -12, priceRate, priceStep, discountPrice);
				sellingPrice = LayoutCalculator.calculatePrice(pageCount, -12, priceRate, priceStep, sellingPrice);
			}
		}
		DecimalFormat priceFormat = new DecimalFormat("#,##0");
		TextView sellingPriceTxt = findViewById(R.id.txtSellingPrice);
		sellingPriceTxt.setText(PriceFormatter.format(priceFormat, sellingPrice, new StringBuilder(), "원"));
		// The selling price is shown struck through as the list price; discountPrice is the price
		// actually charged.
		sellingPriceTxt.setPaintFlags(sellingPriceTxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		TextView priceTxt = findViewById(R.id.txtDiscountPrice);
		priceTxt.setText(PriceFormatter.format(priceFormat, discountPrice, new StringBuilder(), "원"));
	}

	@Override
	public void onClick(View v) {
		// Each picker opens a dialog. Its dismiss listener commits a value only when the dialog
		// reports a selection, then redraws.
		switch (v.getId()) {
		case R.id.txtProductType:
		case R.id.imageSizeOption:
			// There is nothing to choose with at most one product option. After filterSizes
			// rebuilds the list, the same holds for at most one matching size.
			if (productOptions.size() <= 1) return;
			
			// 옵션에 해당하는 사이즈 리스트 얻기
			filterSizes();
			
			if (sizeOptions.size() <= 1) return;
			
			PaperSizeDialog sizeDialog = new PaperSizeDialog(CalendarS8_OptionSelectActivity.this, sizeOptions, selectedSize);
			sizeDialog.show();
			sizeDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PaperSizeDialog dialog2 = (PaperSizeDialog) dialog;
					if (dialog2.selected) {
						// Compared by reference. A different size resets the month count to that
						// size's minimum and re-matches the design before redrawing.
						if (selectedSize != sizeOptions.get(dialog2.selectedIndex)) {
							sizeIndex = dialog2.selectedIndex;
							selectedSize = sizeOptions.get(sizeIndex);
							pageCount = Integer.parseInt(selectedSize.min);
							refreshDesigns();
							updateView();							
						}
					}
				}
			});
			break;
			
		case R.id.txtPaper:
		case R.id.imagePaperOption:
			// A single paper option opens no dialog.
			if (paperNames.length == 1) return;
			PaperSelectDialog paperSelectDialog = new PaperSelectDialog(CalendarS8_OptionSelectActivity.this, "Paper", paperNames, paperIndex);
			paperSelectDialog.show();
			paperSelectDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PaperSelectDialog dialog2 = (PaperSelectDialog) dialog;
					if (dialog2.confirmed) {
						paperIndex = dialog2.selectedIndex;
						updateView();							
					}
				}
			});
			break;
			
		case R.id.imageStartMonthOption:
		case R.id.txtStartYearMonth:
			// The year-month labels are shown in FontSizeDialog as a plain list picker.
			FontSizeDialog startMonthDialog = new FontSizeDialog(CalendarS8_OptionSelectActivity.this, 
					yearMonthLabels, startMonthIndex);
			startMonthDialog.show();
			startMonthDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					FontSizeDialog dialog2 = (FontSizeDialog) dialog;
					if (dialog2.selected) {
						startMonthIndex = dialog2.selectedIndex;
						updateView();
					}
				}
			});
			break;
		
		case R.id.txtPage:
			// The month dialog needs a chosen size, since it is built from that size's data. Its
			// selectedIndex is stored directly as the month count.
			if (selectedSize.name.equals("")) return;

			PageRangeDialog pageDialog = new PageRangeDialog(CalendarS8_OptionSelectActivity.this, pageCount, selectedSize);
			pageDialog.show();
			pageDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PageRangeDialog dialog2 = (PageRangeDialog) dialog;
					if (dialog2.selected) {
						pageCount = dialog2.selectedIndex;
						updateView();
					}
				}
			});
			break;
			
		case R.id.txtForm:
			CalendarFormDialog formDialog = new CalendarFormDialog(CalendarS8_OptionSelectActivity.this, formMode);
			formDialog.show();
			formDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					CalendarFormDialog dialog2 = (CalendarFormDialog) dialog;
					if (dialog2.selected) {
						// Dialog choice 0 maps to formMode 1 (use the design's form); any other
						// choice maps to 0.
						if (dialog2.selectedIndex == 0) {
							formMode = 1;
						}
						else {
							formMode = 0;
						}
						
						if (formMode == 0) {
							Toast.makeText(CalendarS8_OptionSelectActivity.this, "디자인에 있는 달력폼을 사용하지 않습니다. \n 편집 도중 자유롭게 변경하실 수 있습니다.", Toast.LENGTH_SHORT).show();
						}
						updateView();
					}
				}
			});
			break;
			
		case R.id.btnMake:
			// goToUpdate starts the editor and finishes this activity.
			goToUpdate();
			pageFlipper.showPrevious();
			break;
		case R.id.btnNext:
			goToUpdate();
			break;
		case R.id.btnGoPrevPage:
			pageFlipper.showPrevious();
			break;
		case R.id.btnGoNextPage:
			pageFlipper.showNext();
			break;
		case R.id.btnBack:
			onBackPressed();
			break;
		
		case R.id.btnInformation:
			// The info page is chosen by product code. Codes not listed leave infoUrl as an empty
			// string.
			int pType = product;
			String infoUrl = "";
			switch (pType) {
			case 21:
			case 22:
			case 25:
			case 26:
				infoUrl = tableInfoUrl;
				break;
			case 23:
			case 24:
				infoUrl = wall2InfoUrl;
				break;
			case 27:
			case 28:
			case 29:
				infoUrl = woodInfoUrl;
				break;
			case 30:
			case 31:
			case 34:
				infoUrl = wallInfoUrl;
				break;
			case 33:
				infoUrl = miniInfoUrl;
				break;
			}
			Intent intent2 = new Intent(this, WebViewActivity.class);
			intent2.putExtra("TITLE", "상품안내");
			intent2.putExtra("URL", infoUrl);
			startActivity(intent2);	
		}
	}

	@Override
	public void onBackPressed() {
		// Goes back to design selection for the same product code, finishing this screen with no
		// transition animation.
		Intent intent = new Intent(this, CalendarS8_DesignSelectActivity.class);
		intent.putExtra("Product", product);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	public void goToUpdate() {
		CalendarProject newProject = new CalendarProject();
		// Overwrites the product field with the code derived from the selected size, which may
		// differ from the one passed in the intent.
		product = PageRenderer.paperSizeToCode(selectedSize.size);
		newProject.cardType = product;
		// The start year and month come from the selected start item's "year-month" name, parsed
		// as ints.
		String[] parts = startSetting.items.get(startMonthIndex).name.split("-");
		newProject.currentYear = Integer.parseInt(parts[0]);
		newProject.currentMonth = Integer.parseInt(parts[1]);
		newProject.settings = design;
		newProject.category = newProject.settings.backgroundFile;
		String sizeCode = selectedSize.size;
		newProject.templateCode = "S8";
		
		// Products 27 and 28 always get layout 1 whatever paperIndex holds.
		if (product != 27 && product != 28) {
			newProject.layout = paperIndex;
		}
		else {
			newProject.layout = 1;
		}
		
		// 페이지 수
		int sizeMultiplier = PageRenderer.sizeGroup(newProject.cardType);
		// Page count is the size group's multiplier times the months, plus 2. For example, a
		// multiplier of 1 with 12 months gives 14 pages, and a multiplier of 2 gives 26.
		newProject.pageCount = sizeMultiplier * pageCount + 2;
		newProject.highlight = formMode;
		newProject.style = discountPrice;
		newProject.name = selectedSize.name;
		
		// The project is passed as a serializable extra, and this screen is finished so back does
		// not return here.
		Intent intent = new Intent(this, CalendarS8_DesignUpdateActivity.class);
		intent.putExtra("Calendar", newProject);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Rebuilds sizeOptions from productOptions around the size code at index product - 21. It runs
	 * on both the loader thread and the UI thread.
	 */
	public void filterSizes() {
		sizeOptions.clear();
		for (BackgroundItem item : productOptions) {
			try {
				String siz = StoragePaths.paperSizeCodesAlt[product - 21];
				// Entries with exactly that size code are always listed. The first one whose size
				// also equals productCode becomes selectedSize when none is chosen yet, and it
				// sets pageCount from its min.
				if (siz.equals(item.size)) {
					sizeOptions.add(item);
					if (selectedSize.name.equals("")) {
						if (item.size.equals(productCode)) {
							selectedSize = item;
							pageCount = Integer.parseInt(selectedSize.min);
						}
					}
				}
				
				else if (item.display.equals("on")) {
					
					// Other entries are listed only when display is "on" and they share the base
					// size's group: either the smaller four codes or the larger three.
					if(siz.equals("8x6") || siz.equals("11x8D") || siz.equals("11x8L") || siz.equals("15x10")) {
						if (item.size.equals("8x6") || item.size.equals("11x8D") || item.size.equals("11x8L") || item.size.equals("15x10")) {
							sizeOptions.add(item);
						}
					}
					else if (siz.equals("11x16") || siz.equals("15x22") || siz.equals("20x28")) {
						if (item.size.equals("11x16") || item.size.equals("15x22") || item.size.equals("20x28")) {
							sizeOptions.add(item);
						}
					}
				}
			}
			catch (Exception ex) {
				Intent intent = new Intent(CalendarS8_OptionSelectActivity.this, CalendarS8_DesignSelectActivity.class);
				intent.putExtra("Product", product);
				intent.putExtra("Error", "상품이 없습니다.");
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);	
			}
		}
		// With at most one option the size picker icon is hidden. The change is posted to the UI
		// thread because this method also runs in the background task.
		if (sizeOptions.size() <= 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ImageView) findViewById(R.id.imageSizeOption)).setVisibility(View.INVISIBLE);
				}
			});
		}
	}
	
	/**
	 * Picks the theme for the selected size. It keeps layouts whose calType contains the size
	 * code, then scans designs with the same title whose colorName contains the size. A match sets
	 * fontName from the layer keyed by the wrapped size code and becomes design. A later match
	 * overrides an earlier one.
	 */
	public void refreshDesigns() {
		if (selectedSize.name.equals("")) return;
		
		ArrayList<LayoutItem> availableLayouts = new ArrayList<LayoutItem>();
		for (LayoutItem opt : options) {
			if (opt.calType.contains(selectedSize.size)) {
				availableLayouts.add(opt);
			}
		}
		
		for (LayoutItem opt : availableLayouts) {
			ArrayList<CalendarTheme> thisDesigns = new ArrayList<CalendarTheme>();
			for (CalendarTheme thisDesign : designs) {
				// Products other than 33 also require the theme's previewFile to equal the layout
				// name, and they index the layer key by the size code.
				if (product != 33) {
					if (opt.name.equals(thisDesign.previewFile) && thisDesign.colorName.contains(selectedSize.size) && thisDesign.title.equals(designTitle)) {
						// 선택한 사이즈에 해당하는 값을 적용
						for (final CalendarTheme.CalendarThemeLayer font : thisDesign.layers) {
							int productIndex = PageRenderer.indexOfCode(selectedSize.size);
							if (StoragePaths.wrappedPaperSizeCodes[productIndex].equals(font.key)) {
								thisDesign.fontName = font.value;
							}
						}
						design = thisDesign;
					}
				}
				else {
					// Product 33 ignores the layout name and indexes the layer key by product -
					// 21.
					if (thisDesign.colorName.contains(selectedSize.size) && thisDesign.title.equals(designTitle)) {
						// 선택한 상품에 해당하는 값을 적용
						for (final CalendarTheme.CalendarThemeLayer font : thisDesign.layers) {
							if (StoragePaths.wrappedPaperSizeCodes[product - 21].equals(font.key)) {
								thisDesign.fontName = font.value;
							}
						}
						design = thisDesign;
					}
				}
			}
			// For product 33 only the first available layout is scanned, because its match does
			// not depend on the layout.
			if (product == 33) break;
		}
	}
}
