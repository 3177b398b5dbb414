/*
 * Shows the option screen for one chosen design. onCreate reads the design, size option and
 * orientation from the launching Intent and builds centimetre labels for each configured size.
 * After that, every change of orientation, size, surface or frame option updates the shared fields
 * and calls refreshViews, which redraws the whole screen from them. The shared fields are
 * optionIndex, sizeIndex, productOption, categoryInfo and designInfo. The make button runs
 * MakeDesignTask, which downloads missing assets off the UI thread, fills a VelroViaDraft, hands
 * it to VelroViaSelectImageActivity and finishes this screen.
 */
package fenralix.app.velrovia;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.FileDownloader;
import androidx.fragment.app.ImageHelper;

import app.printsquare.PriceFormatter;

import util.PathUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.velrovia.support.VelroViaConfigLoader;
import app.velrovia.support.VelroViaDraft;
import app.velrovia.support.FilePair;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;
import app.upload.VelroViaSizeDialog;

import app.galrilio.ui.BookInfo;

import image.ImageTransformation;
import imageloader.ImageLoader;

/**
 * Acts as the click listener for the buttons and option rows registered in onCreate; onClick tells
 * them apart by view id.
 */
public class VelroViaOptionActivity extends FenralixBaseActivity implements View.OnClickListener {

	/**
	 * Replaced by a matching product from VelroViaConfigLoader.products when the orientation is
	 * switched.
	 */
	public BookData designInfo;
	public BookInfo categoryInfo;
	/**
	 * Replaced by the productOptions entry at sizeIndex when a size is picked in the size dialog.
	 */
	public FilePair productOption;

	/**
	 * In the surface handlers, 0 to 9 count as paper and 10 and above as canvas, with 9 separating
	 * matching entries (5 on paper pairs with 14 on canvas). Indexes 0 and 1 both pair with 10.
	 */
	public int optionIndex = 0;
	/**
	 * Position of productOption in VelroViaConfigLoader.productOptions; it stays 0 if no entry
	 * name matches.
	 */
	public int sizeIndex;

	/**
	 * onCreate writes one slot per productOptions entry, so the loader must supply at most three
	 * sizes or the write throws ArrayIndexOutOfBoundsException.
	 */
	public String[] widthSizeLabels = new String[] { "", "", "" };
	public String[] heightSizeLabels = new String[] { "", "", "" };

	/**
	 * Option codes for the current size, surface and orientation, rebuilt by loadOptions on every
	 * refresh.
	 */
	public ArrayList<String> optionList = new ArrayList<String>();

	/**
	 * Written by MakeDesignTask.doInBackground and read in onPostExecute, after the background
	 * work has finished.
	 */
	public VelroViaDraft printData;
	/**
	 * Scales each loaded preview to a fixed 200dp height and keeps the aspect ratio.
	 */
	public ImageTransformation imageTransform = new ImageTransformation() {
		@Override
		public Bitmap transform(Bitmap bitmap) {
			int px = PageRenderer.dpToPx(VelroViaOptionActivity.this, 200);
			// Width is height times the source aspect ratio: a 400x300 source with px = 600
			// becomes 600/300*400 = 800 wide.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)((float)px / bitmap.getHeight() * bitmap.getWidth()), px, false);
			// createScaledBitmap can return the source itself when the size is unchanged, so the
			// source is recycled only when a new bitmap was made.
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
		this.setContentView(R.layout.activity_big_print_option);

		// The three extras are required; getSerializableExtra returns null when one is absent, and
		// productOption.name would then throw in the loop below.
		designInfo = (BookData) this.getIntent().getSerializableExtra("designInfo");
		productOption = (FilePair) this.getIntent().getSerializableExtra("productOption");
		categoryInfo = (BookInfo) this.getIntent().getSerializableExtra("categoryInfo");

		this.findViewById(R.id.btnBack).setOnClickListener(this);
		this.findViewById(R.id.btnInformation).setOnClickListener(this);
		this.findViewById(R.id.btnMake).setOnClickListener(this);

		this.findViewById(R.id.layoutHorizontal).setOnClickListener(this);
		this.findViewById(R.id.layoutVertical).setOnClickListener(this);
		this.findViewById(R.id.layoutSize).setOnClickListener(this);
		this.findViewById(R.id.layoutPrintPaper).setOnClickListener(this);
		this.findViewById(R.id.layoutCanvas).setOnClickListener(this);

		for (int i = 0; i < VelroViaConfigLoader.productOptions.size(); i++) {
			// Drops the last three characters of the url to leave a "WxH" string whose numbers are
			// tenths of the cm unit in the labels; a non-numeric part makes parseInt throw
			// NumberFormatException.
			String sizeValue = VelroViaConfigLoader.productOptions.get(i).url.substring(0, VelroViaConfigLoader.productOptions.get(i).url.length() - 3);

			String[] sizeArr = sizeValue.split("x");
			String width, height;

			// Whole centimetres are printed without a decimal: 420 gives "42", while 594 falls to
			// the float branch and gives "59.4".
			if (Integer.parseInt(sizeArr[0]) % 10 == 0) {
				width = String.valueOf(Integer.parseInt(sizeArr[0]) / 10);
			} else {
				width = String.valueOf(Float.parseFloat(sizeArr[0]) / 10.0F);
			}

			if (Integer.parseInt(sizeArr[1]) % 10 == 0) {
				height = String.valueOf(Integer.parseInt(sizeArr[1]) / 10);
			} else {
				height = String.valueOf(Float.parseFloat(sizeArr[1]) / 10.0F);
			}

			// If several entries share the name, the last match decides sizeIndex.
			if (VelroViaConfigLoader.productOptions.get(i).name.equals(productOption.name)) {
				sizeIndex = i;
			}

			// The two arrays hold the same pair in opposite order: heightSizeLabels puts width
			// first, and widthSizeLabels puts height first.
			heightSizeLabels[i] = ImageHelper.joinSize(width, "x", height, "cm");
			widthSizeLabels[i] = ImageHelper.joinSize(height, "x", width, "cm");
		}

		this.refreshViews();
	}

	public final void refreshViews() {
		// loadOptions clears optionList before productOptions.get(sizeIndex) can throw, so on this
		// exception the option row is drawn empty while the rest of the screen still updates.
		try {
			this.loadOptions();
		} catch (IndexOutOfBoundsException err) {
			err.printStackTrace();
		}

		// title
		TextView txtTitle = this.findViewById(R.id.txtDetailTitle);
		txtTitle.setText(designInfo.fontFace);

		// design
		int paddingLeft;
		int paddingTop;

		// Padding constants are picked by size name and orientation and scaled against the 200dp
		// pixel value. With dipToPx returning 600, A1 "width" gives 27*600/580 = 27 px left and
		// right. Any name other than A1 or A2 takes the last branch, and any sizeName other than
		// "width" counts as vertical.
		if (productOption.name.equals("A1")) {
			if (categoryInfo.sizeName.equals("width")) {
				paddingLeft = (int)(27.0f * AppUtils.dipToPx(this, 200) / 580);
				paddingTop = (int)(26.5 * AppUtils.dipToPx(this, 200) / 580);
			} else {
				paddingLeft = (int)(26.5 * AppUtils.dipToPx(this, 200) / 800);
				paddingTop = (int)(27.0f * AppUtils.dipToPx(this, 200) / 800);
			}
		} else if (productOption.name.equals("A2")) {
			if (categoryInfo.sizeName.equals("width")) {
				paddingLeft = (int)(42.0f * AppUtils.dipToPx(this, 200) / 588);
				paddingTop = (int)(41.0f * AppUtils.dipToPx(this, 200) / 588);
			} else {
				paddingLeft = (int)(41.0f * AppUtils.dipToPx(this, 200) / 800);
				paddingTop = (int)(42.0f * AppUtils.dipToPx(this, 200) / 800);
			}
		} else {
			if (categoryInfo.sizeName.equals("width")) {
				paddingLeft = (int)(56.0f * AppUtils.dipToPx(this, 200) / 592);
				paddingTop = (int)(54.0f * AppUtils.dipToPx(this, 200) / 592);
			} else {
				paddingLeft = (int)(54.0f * AppUtils.dipToPx(this, 200) / 800);
				paddingTop = (int)(56.0f * AppUtils.dipToPx(this, 200) / 800);
			}
		}
		// The same padding is used on both sides, which keeps the design centred inside the frame
		// image.
		this.findViewById(R.id.imageDesign).setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
		AppUtils.getServerUrl(this);
		// Needs at least one cover item; its attrImage names the preview file.
		ImageLoader.getInstance().load("https://www.printservice.example//download/velrovia_s2/preview/" + designInfo.coverItems.get(0).attrImage).transform(imageTransform).into(this.findViewById(R.id.imageDesign), null);

		// frame
		String frameImage = VelroViaConfigLoader.getContent(productOption.name, PageRenderer.getSurfaceName(optionIndex), categoryInfo.sizeName, optionIndex, VelroViaOptionActivity.this);
		AppUtils.getServerUrl(this);
		ImageLoader.getInstance().load("https://www.printservice.example//download/velrovia_s2/frame/" + frameImage).transform(imageTransform).into(this.findViewById(R.id.imageFrame), null);

		// border
		if (optionIndex == 0 || optionIndex == 1 || optionIndex == 10) {
			this.findViewById(R.id.imageBorder).setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams borderLayout = (RelativeLayout.LayoutParams)this.findViewById(R.id.imageBorder).getLayoutParams();

			if (productOption.name.equals("A1")) {
				if (categoryInfo.sizeName.equals("width")) {
					borderLayout.width = (int)(746.0f * AppUtils.dipToPx(this, 200) / 580);
					borderLayout.height = (int)(527.0f * AppUtils.dipToPx(this, 200) / 580);
				} else {
					borderLayout.width = (int)(527.0f * AppUtils.dipToPx(this, 200) / 800);
					borderLayout.height = (int)(746.0f * AppUtils.dipToPx(this, 200) / 800);
				}
			} else if (productOption.name.equals("A2")) {
				if (categoryInfo.sizeName.equals("width")) {
					borderLayout.width = (int)(716.0f * AppUtils.dipToPx(this, 200) / 588);
					borderLayout.height = (int)(506.0f * AppUtils.dipToPx(this, 200) / 588);
				} else {
					borderLayout.width = (int)(506.0f * AppUtils.dipToPx(this, 200) / 800);
					borderLayout.height = (int)(716.0f * AppUtils.dipToPx(this, 200) / 800);
				}
			} else {
				if (categoryInfo.sizeName.equals("width")) {
					borderLayout.width = (int)(688.0f * AppUtils.dipToPx(this, 200) / 592);
					borderLayout.height = (int)(484.0f * AppUtils.dipToPx(this, 200) / 592);
				} else {
					borderLayout.width = (int)(484.0f * AppUtils.dipToPx(this, 200) / 800);
					borderLayout.height = (int)(688.0f * AppUtils.dipToPx(this, 200) / 800);
				}
			}
			// Setting the params back is what applies the changed width and height to the view.
			this.findViewById(R.id.imageBorder).setLayoutParams(borderLayout);
		} else {
			this.findViewById(R.id.imageBorder).setVisibility(View.GONE);
		}

		// category
		if (categoryInfo.sizeName.equals("width")) {
			((ImageView)this.findViewById(R.id.imageHorizontal)).setImageResource(R.drawable.check_on);
			((TextView)this.findViewById(R.id.txtHorizontal)).setTextColor(Color.parseColor("#000000"));
			((ImageView)this.findViewById(R.id.imageVertical)).setImageResource(R.drawable.check_off);
			((TextView)this.findViewById(R.id.txtVertical)).setTextColor(Color.parseColor("#8C8C8C"));
		} else {
			((ImageView)this.findViewById(R.id.imageHorizontal)).setImageResource(R.drawable.check_off);
			((TextView)this.findViewById(R.id.txtHorizontal)).setTextColor(Color.parseColor("#8C8C8C"));
			((ImageView)this.findViewById(R.id.imageVertical)).setImageResource(R.drawable.check_on);
			((TextView)this.findViewById(R.id.txtVertical)).setTextColor(Color.parseColor("#000000"));
		}

		// size
		((TextView)this.findViewById(R.id.txtSize)).setText(productOption.name);
		// Uses the label array that matches the current orientation, at the current sizeIndex.
		if (categoryInfo.sizeName.equals("width")) {
			((TextView)this.findViewById(R.id.txtCmSize)).setText(widthSizeLabels[sizeIndex]);
		} else {
			((TextView)this.findViewById(R.id.txtCmSize)).setText(heightSizeLabels[sizeIndex]);
		}

		// type
		if (PageRenderer.getSurfaceName(optionIndex).equals("paper"))	{
			((ImageView)this.findViewById(R.id.imagePrintPaper)).setImageResource(R.drawable.check_on);
			((TextView)this.findViewById(R.id.txtPrintPaper)).setTextColor(Color.parseColor("#000000"));
			((ImageView)this.findViewById(R.id.imageCanvas)).setImageResource(R.drawable.check_off);
			((TextView)this.findViewById(R.id.txtCanvas)).setTextColor(Color.parseColor("#8C8C8C"));
		} else {
			((ImageView)this.findViewById(R.id.imagePrintPaper)).setImageResource(R.drawable.check_off);
			((TextView)this.findViewById(R.id.txtPrintPaper)).setTextColor(Color.parseColor("#8C8C8C"));
			((ImageView)this.findViewById(R.id.imageCanvas)).setImageResource(R.drawable.check_on);
			((TextView)this.findViewById(R.id.txtCanvas)).setTextColor(Color.parseColor("#000000"));
		}

		// options
		LinearLayout optionContainer = this.findViewById(R.id.layoutOptionContainer);
		// Cleared first so that repeated refreshes do not add duplicate option views.
		optionContainer.removeAllViews();

		int imageId;
		for (int i = 0; i < optionList.size(); i++) {
			View optionView = LayoutInflater.from(this).inflate(R.layout.item_velrovia_option, optionContainer, false);
			View imageView = optionView.findViewById(R.id.imgPhoto);

			// An option is drawn as selected when the cover code of the current optionIndex equals
			// its code.
			boolean isSelected = PageRenderer.getCoverCode(optionIndex).equals(optionList.get(i));
			// Canvas codes carry a "c" prefix but share images with their paper counterparts;
			// "paper" and "canvas" share the blank pair, and unknown codes get resource id 0.
			switch (optionList.get(i)) {
				case "form":
					imageId = isSelected ? R.drawable.form_on : R.drawable.form_off;
					break;

				case "blk":
				case "cblk":
					imageId = isSelected ? R.drawable.blk_frame_on : R.drawable.blk_frame_off;
					break;

				case "wal":
				case "cwal":
					imageId = isSelected ? R.drawable.wal_frame_on : R.drawable.wal_frame_off;
					break;

				case "whi":
				case "cwhi":
					imageId = isSelected ? R.drawable.whi_frame_on : R.drawable.whi_frame_off;
					break;

				case "woo":
				case "cwoo":
					imageId = isSelected ? R.drawable.woo_frame_on : R.drawable.woo_frame_off;
					break;

				case "brn":
				case "cbrn":
					imageId = isSelected ? R.drawable.brn_frame_on : R.drawable.brn_frame_off;
					break;

				case "ivy":
				case "civy":
					imageId = isSelected ? R.drawable.ivy_frame_on : R.drawable.ivy_frame_off;
					break;

				case "chy":
				case "cchy":
					imageId = isSelected ? R.drawable.chy_frame_on : R.drawable.chy_frame_off;
					break;

				case "paper":
				case "canvas":
					imageId = isSelected ? R.drawable.blank_on : R.drawable.blank_off;
					break;

				case "svr":
				case "csvr":
					imageId = isSelected ? R.drawable.svr_frame_on : R.drawable.svr_frame_off;
					break;

				default:
					imageId = 0;
					break;
			}

			((ImageView)imageView).setImageResource(imageId);

			// The tag carries the option code to the listener, which turns it back into an
			// optionIndex through getTextureId; the full refresh then also updates the frame,
			// border and prices.
			optionView.findViewById(R.id.imgPhoto).setTag(optionList.get(i));
			optionView.findViewById(R.id.imgPhoto).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					optionIndex = PageRenderer.getTextureId((String) v.getTag());
					refreshViews();
				}
			});

			optionContainer.addView(optionView);
		}

		// price
		DecimalFormat df = new DecimalFormat("#,##0");
		((TextView)this.findViewById(R.id.txtSellingPrice)).setText(PriceFormatter.format(df, VelroViaConfigLoader.getSellingPrice(productOption.name, PageRenderer.getSurfaceName(optionIndex), categoryInfo.sizeName, optionIndex, this), new StringBuilder(), "원"));
		((TextView)this.findViewById(R.id.txtSellingPrice)).setPaintFlags(((TextView)this.findViewById(R.id.txtSellingPrice)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		((TextView)this.findViewById(R.id.txtDiscountPrice)).setText(PriceFormatter.format(df, VelroViaConfigLoader.getDiscountPrice(productOption.name, PageRenderer.getSurfaceName(optionIndex), categoryInfo.sizeName, optionIndex, this), new StringBuilder(), "원"));
	}

	/**
	 * Reopens the design list with the product size code and category 0 for "width" or 1
	 * otherwise, then finishes this screen without a transition animation.
	 */
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(this, VelroViaDesignSelectActivity.class);
		intent.putExtra("Product", PageRenderer.getSizeCode(productOption.name));
		if (categoryInfo.sizeName.equals("width")) {
			intent.putExtra("category", 0);
		} else {
			intent.putExtra("category", 1);
		}
		this.startActivity(intent);
		this.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				this.onBackPressed();
				break;

			// Opens WebViewActivity, passing the page title and address as extras.
			case R.id.btnInformation:
			{
				Intent intent;
				intent = new Intent(VelroViaOptionActivity.this, WebViewActivity.class);
				intent.putExtra("TITLE", "상품안내");
				AppUtils.getServerUrl(this);
				intent.putExtra("URL", "https://www.printservice.example//service/menu/main/detail/detail_big_print.asp");
				VelroViaOptionActivity.this.startActivity(intent);
			}
			break;

			case R.id.btnMake:
				// A new task starts on each tap; its non-cancelable progress dialog covers the
				// screen until the task finishes.
				new MakeDesignTask(designInfo).execute();
				break;

			// Uses whichever of the first two categories is "width", so the loader must provide at
			// least two. The design is then swapped for its horizontal twin: a fontStyle of "h_07"
			// looks for "w_07". The last match wins, no match leaves designInfo unchanged, and a
			// fontStyle without "_" throws ArrayIndexOutOfBoundsException.
			case R.id.layoutHorizontal:
				if (VelroViaConfigLoader.categories.get(0).sizeName.equals("width")) {
					categoryInfo = VelroViaConfigLoader.categories.get(0);
				} else {
					categoryInfo = VelroViaConfigLoader.categories.get(1);
				}
				String[] fontStyles = designInfo.fontStyle.split("_");
				String sizeName = "w_" + fontStyles[1];
				for (int i = 0; i < VelroViaConfigLoader.products.size(); i++) {
					if (VelroViaConfigLoader.products.get(i).fontStyle.equals(sizeName)) {
						designInfo = VelroViaConfigLoader.products.get(i);
					}
				}

				this.refreshViews();
				break;

			// Mirrors the horizontal case, looking for a "height" category and an "h_" design with
			// the same suffix.
			case R.id.layoutVertical:
				if (VelroViaConfigLoader.categories.get(0).sizeName.equals("height")) {
					categoryInfo = VelroViaConfigLoader.categories.get(0);
				} else {
					categoryInfo = VelroViaConfigLoader.categories.get(1);
				}

				fontStyles = designInfo.fontStyle.split("_");
				sizeName = "h_" + fontStyles[1];
				for (int i = 0; i < VelroViaConfigLoader.products.size(); i++) {
					if (VelroViaConfigLoader.products.get(i).fontStyle.equals(sizeName)) {
						designInfo = VelroViaConfigLoader.products.get(i);
					}
				}

				this.refreshViews();
				break;

			case R.id.layoutSize:
				VelroViaSizeDialog sizeDialog;
				if (categoryInfo.sizeName.equals("width")) {
					sizeDialog = new VelroViaSizeDialog(VelroViaOptionActivity.this, widthSizeLabels, sizeIndex);
				} else {
					sizeDialog = new VelroViaSizeDialog(VelroViaOptionActivity.this, heightSizeLabels, sizeIndex);
				}

				// The listener is attached after show(), which still works because the dialog is
				// dismissed later by the user.
				sizeDialog.selectedIndex = sizeIndex;
				sizeDialog.sizeItems = VelroViaConfigLoader.productOptions;
				sizeDialog.show();
				sizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Dismissing without a selection leaves every field unchanged.
						if (((VelroViaSizeDialog) dialog).selected) {
							sizeIndex = ((VelroViaSizeDialog) dialog).selectedIndex;
							productOption = VelroViaConfigLoader.productOptions.get(sizeIndex);

							// For A2 and A3, paper indexes 8 and 9 fall back to 0, and their
							// canvas partners 17 and 18 fall back to 10.
							if (productOption.name.equals("A2") || productOption.name.equals("A3")) {
								if (PageRenderer.getSurfaceName(optionIndex).equals("paper")) {
									if (optionIndex == 8 || optionIndex == 9) {
										optionIndex = 0;
									}
								} else {
									if (optionIndex == 17 || optionIndex == 18) {
										optionIndex = 10;
									}
								}
							}

							refreshViews();
						}
					}

				});
				break;

			// Maps canvas back to paper: 10 becomes 0 and 14 becomes 5, while indexes below 10
			// stay as they are.
			case R.id.layoutPrintPaper:
				if (optionIndex == 10) {
					optionIndex = 0;
				} else if (optionIndex > 10) {
					optionIndex -= 9;
				}

				this.refreshViews();
				break;

			// Maps paper to canvas: 0 and 1 become 10 and 5 becomes 14, while 10 and above stay. A
			// round trip from 1 returns to 0.
			case R.id.layoutCanvas:
				if (optionIndex == 0 || optionIndex == 1) {
					optionIndex = 10;
				} else if (optionIndex < 10) {
					optionIndex += 9;
				}

				this.refreshViews();
				break;
		}
	}

	/**
	 * Collects every displayNames key that contains the prefix built from size name, surface and
	 * orientation, keeping the text after the prefix's length as the option code. The list follows
	 * the map's key iteration order.
	 */
	public final void loadOptions() {
		int optionCount = optionList.size();
		optionList.clear();

		String prefix = ImageHelper.buildPrefix(new StringBuilder().append(VelroViaConfigLoader.productOptions.get(sizeIndex).name).append("_").append(PageRenderer.getSurfaceName(optionIndex)).append("_"), categoryInfo.sizeName, "_");
		for (String key : VelroViaConfigLoader.displayNames.keySet()) {
			if (key.contains(prefix)) {
				String item = key.substring(prefix.length());
				optionList.add(item);
			}
		}

		int newOptionCount = optionList.size();
		// Stays silent on the first load, when the old count is 0. Afterwards it resets the scroll
		// and shows a toast only when the number of options changes; a different set of the same
		// size passes unnoticed.
		if (optionCount != 0 && optionCount != newOptionCount) {
			this.findViewById(R.id.scrollOption).setScrollX(0);
			Toast.makeText(this, "추가 옵션이 변경되었습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs asset downloads and draft building off the UI thread, between a blocking progress
	 * dialog and navigation to the image-selection screen.
	 */
	public class MakeDesignTask extends AsyncTask<Void, Void, Void> {

		public LoadingDialog progressDialog;
		public BookData design;

		public MakeDesignTask(BookData design) {
			this.design = design;
		}

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(VelroViaOptionActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			String bgLocalPath = StoragePaths.velroViaBackgroundPath;
			PageRenderer.ensureDirectory(bgLocalPath);
			String bgFileName = design.coverItems.get(0).attrKey;
			if (!new File(PathUtil.combine(bgLocalPath, bgFileName)).exists()) {
				AppUtils.getServerUrl(VelroViaOptionActivity.this);
				FileDownloader.download(bgLocalPath, bgFileName, "https://www.printservice.example//download/velrovia_s2/background/" + bgFileName);
			}

			String layoutLocalPath = StoragePaths.velroViaLayoutPath;
			PageRenderer.ensureDirectory(layoutLocalPath);
			String layoutFileName = design.coverItems.get(0).attrName;
			if (!new File(PathUtil.combine(layoutLocalPath, layoutFileName)).exists()) {
				AppUtils.getServerUrl(VelroViaOptionActivity.this);
				FileDownloader.download(layoutLocalPath, layoutFileName, "https://www.printservice.example//download/velrovia_s2/layout/" + layoutFileName);
			}

			String iconLocalPath = StoragePaths.velroViaIconPath;
			PageRenderer.ensureDirectory(iconLocalPath);
			String iconFileName = design.coverItems.get(0).attrLabel;
			if (!new File(PathUtil.combine(iconLocalPath, iconFileName)).exists()) {
				AppUtils.getServerUrl(VelroViaOptionActivity.this);
				FileDownloader.download(iconLocalPath, iconFileName, "https://www.printservice.example//download/velrovia_s2/icon/" + iconFileName);
			}

            // Holds the current activity choices: copyCount takes optionIndex, pageCount takes the
            // discount price, and the three cover attributes take the background, icon and layout
            // names.
            printData = new VelroViaDraft();
			// The draft's creation time in milliseconds.
			printData.createdAt = System.currentTimeMillis();
			printData.widthKey = categoryInfo.sizeName;
			printData.frameType = PageRenderer.getSizeCode(productOption.name);
			printData.copyCount = optionIndex;
			printData.itemCount = 0;
			printData.bookType = design.coverItems.get(0).attrKey;
			printData.bookSize = design.coverItems.get(0).attrLabel;
			printData.bookGroup = design.coverItems.get(0).attrName;
			printData.memo = design.fontStyle;
			printData.pageCount = VelroViaConfigLoader.getDiscountPrice(productOption.name, PageRenderer.getSurfaceName(optionIndex), categoryInfo.sizeName, optionIndex, VelroViaOptionActivity.this);
			printData.product = design;

			// Stored in a static field so that VelroViaSelectImageActivity can read the provider;
			// the draft itself also travels in the Intent.
			VelroViaSelectImageActivity.sPrintProvider = printData.toVelroVia(VelroViaOptionActivity.this);
			String sizeName = VelroViaSelectImageActivity.sPrintProvider.getBackgroundFilename();
			if (!new File(PathUtil.combine(bgLocalPath, sizeName)).exists()) {
				AppUtils.getServerUrl(VelroViaOptionActivity.this);
				FileDownloader.download(bgLocalPath, sizeName, "https://www.printservice.example//download/velrovia_s2/background/" + sizeName);
			}

			String shadowLocalPath = StoragePaths.velroViaShadowPath;
			PageRenderer.ensureDirectory(shadowLocalPath);
			// Uses the same content name as the frame preview in refreshViews, but saves the file
			// into the shadow directory.
			String shadowFileName = VelroViaConfigLoader.getContent(productOption.name, PageRenderer.getSurfaceName(optionIndex), categoryInfo.sizeName, optionIndex, VelroViaOptionActivity.this);
			if (!new File(PathUtil.combine(shadowLocalPath, shadowFileName)).exists()) {
				AppUtils.getServerUrl(VelroViaOptionActivity.this);
				FileDownloader.download(shadowLocalPath, shadowFileName, "https://www.printservice.example//download/velrovia_s2/frame/" + shadowFileName);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// The dialog is dismissed and navigation happens only when the task was not cancelled;
			// this activity then finishes and opens the next one without a transition animation.
			if (!isCancelled()) {
				progressDialog.dismiss();

				Intent intent;
				intent = new Intent(VelroViaOptionActivity.this, VelroViaSelectImageActivity.class);
				intent.putExtra("VelroVia", printData);
				VelroViaOptionActivity.this.startActivity(intent);
				VelroViaOptionActivity.this.finish();
				overridePendingTransition(0, 0);
			}
		}

	}

}
