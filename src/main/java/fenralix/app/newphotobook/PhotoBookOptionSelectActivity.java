/*
 * Shows an option screen for a photo book design, with a preview gallery or a single cover image,
 * paper type, page count and price. onCreate reads the design, product code, product name and book
 * spec from the launching intent, then builds the preview pages and paper labels. refreshView
 * redraws size, binding, page labels and prices from the shared fields paperIndex, pageIndex,
 * pageCount and selectedPage. The paper and page dialogs opened from onClick change those fields
 * when dismissed and call refreshView again. openDesignUpdate packs the final choice into a
 * PhotoBookData and opens the design update screen.
 */
package fenralix.app.newphotobook;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.render.AppUtils;
import app.render.StoragePaths;
import app.render.PageRenderer;

import app.upload.PageCountDialog;
import app.upload.BookPaperSelectDialog;
import app.upload.SelectOptionDialog;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

import java.text.DecimalFormat;
import java.util.ArrayList;

import help.PhotoBookData;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.utils.OneFlingGallery;

public class PhotoBookOptionSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
	/**
	 * Design passed in under the "Design" extra; its coverItems feed the gallery and its settings
	 * hold fixed prices for locked designs.
	 */
	public BookData design;
	/**
	 * Index into pageLabels. Each step adds two pages to pageCount and one page price to the
	 * total.
	 */
	public int pageIndex = 0;
	/**
	 * Base page count that pageLabels starts from. It is two per "page" item, or the paper's
	 * offsetY for lay-flat.
	 */
	public int pageCount = 0;
	/**
	 * Index shared by paperNames and StoragePaths.paperTypeCodes, so both lists must stay in the
	 * same order.
	 */
	public int paperIndex = 0;
	public int product;
	public String productName;
	public int galleryPosition = 0;
	public BookSpec bookSpec;
	/**
	 * Paper spec that is currently chosen. It is read for the "LF" check and lay-flat page limits
	 * in hard-cover refreshView.
	 */
	public BookSpec.PaperSpec selectedPage;
	public OneFlingGallery gallery;

	/**
	 * Preview pages shown by PreviewAdapter, filtered from design.coverItems in onCreate.
	 */
	public ArrayList<BookData.BookAttribute> pages = new ArrayList<>();
	public ArrayList<String> paperNames;
	/**
	 * Labels such as "6 P", "8 P" up to the limit, rebuilt by refreshView whenever the paper or
	 * binding changes.
	 */
	public String[] pageLabels;

	public PreviewAdapter adapter;
	/**
	 * Scales each loaded image to the display width less 10 dp, keeping its aspect ratio, then
	 * adds a border.
	 */
	public ImageTransformation imageTransform = new ImageTransformation() {

		@Override
		public String key() {
			// Fixed string, so this transformation has one identifier whatever the screen width
			// is.
			return "transformation desiredWidth";
		}

		@Override
		public Bitmap transform(Bitmap source) {
			int tw = getWindowManager().getDefaultDisplay().getWidth()-PageRenderer.dpToPx(PhotoBookOptionSelectActivity.this, 10);
			// Height keeps the aspect ratio. For a 1050 px target and a 500x700 source, th =
			// (int)(1050/500f*700) = 1470.
			int th = (int)((float)tw/source.getWidth()*source.getHeight());

			Bitmap result = Bitmap.createScaledBitmap(source, tw, th, false);
			Bitmap rBitmap = PageRenderer.addBorder(result);
			// The source is recycled only when the bordered bitmap is a different object, so the
			// returned bitmap stays usable.
			if(rBitmap != source) source.recycle();

			return rBitmap;
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photobook_option_select);

		RelativeLayout rlTest = findViewById(R.id.layoutBorder);

		// Design, product code (default 3), product name and book spec all come from the intent.
		// The spec may be null.
		design = (BookData)getIntent().getSerializableExtra("Design");
		product = getIntent().getIntExtra("Product", 3);
		productName = getIntent().getStringExtra("Product_Name");
		bookSpec = (BookSpec)getIntent().getSerializableExtra("BookConfig");
		gallery = findViewById(R.id.gallery);
		gallery.setAlwaysDrawnWithCacheEnabled(true);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				galleryPosition = position;
				// Falls back to the first page when the gallery reports a position past the page
				// list.
				if(galleryPosition>=pages.size()) galleryPosition=0;

				gallery.clearDisappearingChildren();
				gallery.clearAnimation();
				// Shows both arrows first, then hides the previous arrow on the first page and the
				// next arrow on the last one.
				findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
				findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);

				if(position==0) findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
				if(position== pages.size()-1) findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		// Default paper labels are used when there is no book spec. The third label is added only
		// when the cover price for index 2 is non-zero.
		if(PageRenderer.getCoverOptionPrice(this, product, 2)!=0) {
			paperNames = new ArrayList<>();
			paperNames.add("유광");
			paperNames.add("무광");
			paperNames.add("프리미엄");
		} else {
			paperNames = new ArrayList<>();
			paperNames.add("유광");
			paperNames.add("무광");
		}

		// With a book spec, the labels are rebuilt from its paper codes instead. Codes outside GP,
		// MP, PP and LF add no label.
		if(bookSpec != null){
			paperNames = new ArrayList<>();
			if(productName == null) productName = "makebook_8x8^H^MP";
			// The product name is split on '^'. For "makebook_8x8^H^MP" the third part is "MP", so
			// the paper with code "MP" becomes paperIndex and selectedPage.
			String[] parts = productName.split("\\^");
			for(int i=0; i<bookSpec.papers.size(); i++){

				if(parts.length >= 3 && parts[2].equals(bookSpec.papers.get(i).code)) {
					paperIndex = i;
					selectedPage = bookSpec.papers.get(i);
				}

				switch(bookSpec.papers.get(i).code){
					case "GP" :
						paperNames.add("유광");
						break;
					case "MP" :
						paperNames.add("무광");
						break;
					case "PP" :
						paperNames.add("프리미엄");
						break;
					case "LF" :
						paperNames.add("레이플랫");
						break;
				}
			}

		}

		// When the product name named no paper in the spec, the first paper is selected.
		if(selectedPage == null && bookSpec != null && bookSpec.papers.size() > 0){
			selectedPage = bookSpec.papers.get(0);
		}

		((TextView)findViewById(R.id.txtPaper)).setOnClickListener(this);
		((TextView)findViewById(R.id.txtPage)).setOnClickListener(this);
		((Button)findViewById(R.id.btnMake)).setOnClickListener(this);
		((Button)findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button)findViewById(R.id.btnNext)).setOnClickListener(this);
		((TextView)findViewById(R.id.txtDesign)).setText(design.fontFace);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);


		// Cover items are kept only when their attrValue matches this product's card spec name.
		// Items with an empty image are dropped.
		pages.clear();
		for(int i=0; i<design.coverItems.size(); i++){
			if(design.coverItems.get(i).attrType.equals("cover") && !design.coverItems.get(i).attrValue.equals(PageRenderer.getCardSpecName(product))) continue;
			if(!design.coverItems.get(i).attrImage.isEmpty()) pages.add(design.coverItems.get(i));
		}

		pageCount = 0;
		for(int i=0; i < pages.size(); i++){
			if(pages.get(i).attrType.equals("page")) pageCount+=2;
		}

		// For three "page" items, pageCount = 6 and the labels run "6 P" to "100 P", which is 1 +
		// 94/2 = 48 entries.
		pageLabels = new String[1+(100-pageCount)/2];
		for(int i=0; i < 1+(100-pageCount)/2; i++){
			pageLabels[i] = i*2+pageCount + " P";
		}

		refreshView();

		// The adapter is created once and only notified on later runs, so the gallery keeps its
		// adapter.
		if(adapter==null) {
			adapter = new PreviewAdapter(this);
			gallery.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		selectGalleryItem(galleryPosition);
	}

	/**
	 * Redraws everything that depends on the current paper and page choices. Every dialog
	 * dismissal that changes a choice must call it.
	 */
	public void refreshView(){
		String designImagePath = design.sizeLabel;
		// Pattern letter "S" takes the design image from commentText instead of sizeLabel. An
		// empty path loads no image.
		if(PageRenderer.getPatternLetter(product).equals("S")) designImagePath = design.commentText;
		if(!designImagePath.isEmpty()){
			ImageRequest req = ImageLoader.getInstance().load(designImagePath);
			req.transform(imageTransform);
			req.into(findViewById(R.id.imgDesign), null);
		}

		// Size texts are set only for the product codes listed here. Other codes leave the
		// layout's text unchanged.
		switch (product){
			case 10 : case 11 :
				((TextView)findViewById(R.id.txtSize)).setText("8x11 inch");
				((TextView)findViewById(R.id.txtSizeCm)).setText("19.5x27cm");
				break;
			case 2 : case 7 :
				((TextView)findViewById(R.id.txtSize)).setText("6x8 inch");
				((TextView)findViewById(R.id.txtSizeCm)).setText("15x20.8cm");
				break;
			case 3 : case 9 :
				((TextView)findViewById(R.id.txtSize)).setText("8x8 inch");
				((TextView)findViewById(R.id.txtSizeCm)).setText("20x20cm");
				break;
			case 4 : case 6 :
				((TextView)findViewById(R.id.txtSize)).setText("6x6 inch");
				((TextView)findViewById(R.id.txtSizeCm)).setText("15x15cm");
				break;
			case 5 :
				((TextView)findViewById(R.id.txtSize)).setText("10x10 inch");
				((TextView)findViewById(R.id.txtSizeCm)).setText("25x25cm");
				break;
			case 8 :
				((TextView)findViewById(R.id.txtSize)).setText("12x12 inch");
				((TextView)findViewById(R.id.txtSizeCm)).setText("30.5x30.5cm");
				break;
		}

		int discountPrice = 0;
		int originalPrice = 0;

		((TextView)findViewById(R.id.txtPaper)).setText(paperNames.get(paperIndex));

		// A card spec name without "H" is treated as soft cover: a single design image instead of
		// the gallery, and fixed PUR binding.
		if(!PageRenderer.getCardSpecName(product).contains("H")) {
			((TextView)findViewById(R.id.txtCover)).setText("소프트커버");
			((ImageView) findViewById(R.id.imgDesign)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.galleryLayout)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txtBind)).setText("PUR 제본");
			pageCount = 0;

			for (int i = 0; i < pages.size(); i++) {
				if (pages.get(i).attrType.equals("page")) pageCount += 2;
			}

			pageLabels = new String[1 + (100 - pageCount) / 2];
			for (int i = 0; i < 1 + (100 - pageCount) / 2; i++) {
				pageLabels[i] = i * 2 + pageCount + " P";
			}
			TextView txtPage = findViewById(R.id.txtPage);

			StringBuilder pageCnt = new StringBuilder();
			// Shows the chosen label followed by "ages", so "6 P" becomes "6 Pages".
			pageCnt.append(pageLabels[pageIndex]);
			pageCnt.append("ages");
			txtPage.setText(pageCnt.toString());

            // A locked design uses its own settings prices, and -1 in any setting falls back to
            // the PageRenderer price. For example, base 20000 + cover 3000 + pageIndex 5 × 1000 =
            // 28000.
            if(design.locked){
                String[] papers = StoragePaths.paperTypeCodes;
                //상품가격
                discountPrice += design.settings.basePrice == -1 ? PageRenderer.getDiscountPrice(this, product) : design.settings.basePrice;
                //표지가격
                if(papers[paperIndex].equals("gp")) {
                    discountPrice += design.settings.gpPrice == -1 ? PageRenderer.getCoverOptionPrice(this, product, paperIndex) : design.settings.gpPrice;
                } else if(papers[paperIndex].equals("mp")) {
                    discountPrice += design.settings.mpPrice == -1 ? PageRenderer.getCoverOptionPrice(this, product, paperIndex) : design.settings.mpPrice;
                } else {
                    discountPrice += design.settings.ppPrice == -1 ? PageRenderer.getCoverOptionPrice(this, product, paperIndex) : design.settings.ppPrice;
                }
                //페이지 가격
                if(papers[paperIndex].equals("pp")) {
                    discountPrice += pageIndex * (design.settings.ppPagePrice == -1 ? PageRenderer.getPagePrice(this, product, paperIndex) : design.settings.ppPagePrice);
                } else {
                    discountPrice += pageIndex * (design.settings.pagePrice == -1 ? PageRenderer.getPagePrice(this, product, paperIndex) : design.settings.pagePrice);
                }
            }else{
                // An unlocked soft cover adds the discount price and cover option price, plus one
                // page price for each pageIndex step.
                discountPrice += PageRenderer.getDiscountPrice(this, product) + PageRenderer.getCoverOptionPrice(this, product, paperIndex);
                discountPrice += pageIndex * PageRenderer.getPagePrice(this, product, paperIndex);
            }
			// The value from getItemCount is shown as the struck-through original price next to
			// the discounted one.
			originalPrice += PageRenderer.getItemCount(product, bookSpec, PageRenderer.toCoverCode(paperNames.get(paperIndex)));

			DecimalFormat df = new DecimalFormat("#,##0");
			((TextView)findViewById(R.id.txtDiscountPrice)).setText(df.format(discountPrice));
			((TextView)findViewById(R.id.txtOriginalPrice)).setText(df.format(originalPrice));
			((TextView)findViewById(R.id.txtOriginalPrice)).setPaintFlags(((TextView)findViewById(R.id.txtOriginalPrice)).getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
		}
		else {

			((TextView)findViewById(R.id.txtCover)).setText("하드커버");
			((ImageView) findViewById(R.id.imgDesign)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.galleryLayout)).setVisibility(View.VISIBLE);

			// Lay-flat paper takes its page range from the spec. With maxPages "60" and offsetY
			// "20", the limit is 62 and the labels run "20 P" to "62 P", which is 22 entries.
			if (selectedPage.code.equals("LF")) {
				((TextView) findViewById(R.id.txtBind)).setText("레이플랫 제본");
				int maxPages = Integer.valueOf(selectedPage.maxPages) + 2;
				pageCount = Integer.valueOf(selectedPage.offsetY);

				pageLabels = new String[1 + (maxPages - pageCount) / 2];
				for (int i = 0; i < 1 + (maxPages - pageCount) / 2; i++) {
					pageLabels[i] = i * 2 + pageCount + " P";
				}
				TextView txtPage = findViewById(R.id.txtPage);

				StringBuilder pageCnt = new StringBuilder();
				pageCnt.append(pageLabels[pageIndex]);
				pageCnt.append("ages");
				txtPage.setText(pageCnt.toString());

			} else {
				((TextView) findViewById(R.id.txtBind)).setText("PUR 제본");
				// Other hard-cover papers count pages the same way as soft cover, with a limit of
				// 100.
				pageCount = 0;

				for (int i = 0; i < pages.size(); i++) {
					if (pages.get(i).attrType.equals("page")) pageCount += 2;
				}

				pageLabels = new String[1 + (100 - pageCount) / 2];
				for (int i = 0; i < 1 + (100 - pageCount) / 2; i++) {
					pageLabels[i] = i * 2 + pageCount + " P";
				}
				TextView txtPage = findViewById(R.id.txtPage);

				StringBuilder pageCnt = new StringBuilder();
				pageCnt.append(pageLabels[pageIndex]);
				pageCnt.append("ages");
				txtPage.setText(pageCnt.toString());
			}

            // The locked-design price rules match the soft-cover branch.
            if(design.locked){
                String[] papers = StoragePaths.paperTypeCodes;
                //상품가격
                discountPrice += design.settings.basePrice == -1 ? PageRenderer.getDiscountPrice(this, product) : design.settings.basePrice;
				//표지가격
				if(papers[paperIndex].equals("gp")) {
					discountPrice += design.settings.gpPrice == -1 ? PageRenderer.getCoverOptionPrice(this, product, paperIndex) : design.settings.gpPrice;
				} else if(papers[paperIndex].equals("mp")) {
					discountPrice += design.settings.mpPrice == -1 ? PageRenderer.getCoverOptionPrice(this, product, paperIndex) : design.settings.mpPrice;
				} else {
					discountPrice += design.settings.ppPrice == -1 ? PageRenderer.getCoverOptionPrice(this, product, paperIndex) : design.settings.ppPrice;
				}
				//페이지 가격
				if(papers[paperIndex].equals("pp")) {
					discountPrice += pageIndex * (design.settings.ppPagePrice == -1 ? PageRenderer.getPagePrice(this, product, paperIndex) : design.settings.ppPagePrice);
				} else {
					discountPrice += pageIndex * (design.settings.pagePrice == -1 ? PageRenderer.getPagePrice(this, product, paperIndex) : design.settings.pagePrice);
				}

            }else{
                // An unlocked hard cover takes its base and per-step prices from the book spec for
                // the selected cover code, not from the discount and option prices.
                discountPrice += PageRenderer.getItemCount2(product, bookSpec, PageRenderer.toCoverCode(paperNames.get(paperIndex)));
                discountPrice += pageIndex * PageRenderer.findItemValue(product, bookSpec, PageRenderer.toCoverCode(paperNames.get(paperIndex)));
            }
			originalPrice += PageRenderer.getItemCount(product, bookSpec, PageRenderer.toCoverCode(paperNames.get(paperIndex)));

			DecimalFormat df = new DecimalFormat("#,##0");
			((TextView)findViewById(R.id.txtDiscountPrice)).setText(df.format(discountPrice));
			((TextView)findViewById(R.id.txtOriginalPrice)).setText(df.format(originalPrice));
			((TextView)findViewById(R.id.txtOriginalPrice)).setPaintFlags(((TextView)findViewById(R.id.txtOriginalPrice)).getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
			((TextView)findViewById(R.id.textViewOriginal)).setPaintFlags(((TextView)findViewById(R.id.textViewOriginal)).getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
		}

	}

	/**
	 * Returns to design selection with the same product and name and closes this screen.
	 * overridePendingTransition(0, 0) turns off the transition animation.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, PhotoBookDesignSelectActivity.class);
		intent.putExtra("Product", product);
		intent.putExtra("Product_Name", productName);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		Dialog dialog;
		DecimalFormat df;
		switch (v.getId()){
			case R.id.btnGoPrevPage:
				// Arrows move one page and do nothing at either end. selectGalleryItem then lets
				// the gallery listener refresh the arrows.
				int prev = galleryPosition;
				if(prev>0) prev--;
				else return;
				galleryPosition = prev;
				selectGalleryItem(prev);
				break;
			case R.id.btnGoNextPage:
				int next = galleryPosition;
				if(next<pages.size()-1) next++;
				else return;
				galleryPosition = next;
				selectGalleryItem(next);
				break;
			case R.id.btnBack :
				onBackPressed();
				break;
			case R.id.btnMake:
			// Both buttons lead to openDesignUpdate.
			case R.id.btnNext :

				openDesignUpdate();
				break;

			case R.id.txtPaper :
				// The chosen paper is applied only when the dialog reports paperChosen, checked in
				// its dismiss listener.
				dialog = new BookPaperSelectDialog(this, paperNames, paperIndex, bookSpec);
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						BookPaperSelectDialog pDlg = (BookPaperSelectDialog)dialog;
						if(pDlg.paperChosen){
							paperIndex = pDlg.selectedIndex;
							if(pDlg.selectedPaper != null) selectedPage = pDlg.selectedPaper;
							if(pDlg.selectedPaper != null){
								if(pDlg.selectedPaper.code.equals("LF")){
									int maxPages = Integer.valueOf(selectedPage.maxPages) + 2;
									pageCount = Integer.valueOf(selectedPage.offsetY);

									// When switching to lay-flat leaves pageIndex past the new
									// range, it is clamped to the last index and a page count
									// dialog is shown. refreshView then runs on that dialog's
									// dismissal, and the early return keeps it from running twice.
									if(pageIndex > (maxPages-pageCount)/2){
										pageIndex = (maxPages-pageCount)/2;
										Dialog pageDialog = new PageCountDialog(PhotoBookOptionSelectActivity.this, pDlg.selectedPaper);
										pageDialog.show();
										pageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

											@Override
											public void onDismiss(DialogInterface dialog) {
												refreshView();
											}
										});
										return;
									}

								}
							}
							refreshView();
						}
					}
				});
				break;

			case R.id.txtPage :
				df = new DecimalFormat("#,##0");
				String[] items = new String[pageLabels.length];
				// The first option shows no price. Option i adds findItemValue × i, so with 500
				// per step option 3 reads "(+1,500원)".
				for(int i=0; i<pageLabels.length; i++){
					if(i == 0) items[i] = pageLabels[i];
					else {
						StringBuilder priceTxt = new StringBuilder();
						priceTxt.append(pageLabels[i]);
						priceTxt.append("\t\t(+");
						priceTxt.append(df.format(PageRenderer.findItemValue(product, bookSpec, PageRenderer.toCoverCode(paperNames.get(paperIndex)))*i));
						priceTxt.append("원)");
						items[i] = priceTxt.toString();
					}
				}
				SelectOptionDialog pDlg = new SelectOptionDialog(this, items, pageIndex);
				pDlg.title = "페이지수 선택";
				pDlg.show();
				pDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						SelectOptionDialog pDlg = (SelectOptionDialog)dialog;
						// pageIndex changes only when the dialog reports a selection.
						if(pDlg.selected){
							pageIndex = pDlg.selectedIndex;
							refreshView();
						}
					}
				});
				break;
		}
	}

	/**
	 * Gallery adapter over pages. Each row is a preview image loaded by the page's attrImage.
	 */
	public class PreviewAdapter extends BaseAdapter {

		public Context context;
		public int padding = 0;

		public PreviewAdapter(Context context) {
			this.context = context;
			// 30 dp padding, turned into pixels once and used on every side of each preview.
			padding = AppUtils.dipToPx(context, 30);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object getItem(int position) {
			return pages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new ImageView is built on every call, and convertView is not reused.
			ImageView rView = new ImageView(context);
			RelativeLayout layoutSub = new RelativeLayout(context);

			BookData.BookAttribute page = pages.get(position);

			AppUtils.getScreenWidth(PhotoBookOptionSelectActivity.this);

			String source = "https://books.example//download/photobook_s8/preview/" + page.attrImage;

			ImageRequest req = ImageLoader.getInstance().load(source);
			req.transform(imageTransform);
			req.into(rView, null);
			rView.setAdjustViewBounds(true);
			rView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			rView.setPadding(padding, padding, padding, padding);
			return rView;
		}

	}

	/**
	 * Checks gallery for null because it is assigned only in onCreate.
	 */
	public final void selectGalleryItem(int position) {
		if(gallery != null) gallery.setSelection(position);
	}


	public void openDesignUpdate() {

		PhotoBookData product = new PhotoBookData();

		// Key in the form size^kind, with ^LF added for lay-flat, matched against attrValue of the
		// design's extra items.
		String size = bookSpec.size + "^" + bookSpec.kind;
		if(PageRenderer.toCoverCode(paperNames.get(paperIndex)).equals("LF")) size = size + "^LF";

		for(int i=0; i<design.extraItems.size(); i++){
			// For each extra item whose attrValue matches the key, cover item 0 becomes that extra
			// item and cover item i becomes extra item 0.
			if(size.equals(design.extraItems.get(i).attrValue)){
				BookData.BookAttribute selectedItem = design.extraItems.get(i);
				BookData.BookAttribute firstItem = design.extraItems.get(0);
				design.coverItems.set(0, selectedItem);
				design.coverItems.set(i, firstItem);
			}
		}

		product.pagesPerSpread = this.product;
		product.coverStyle = design;
		product.backCoverImage = product.coverText = design.fontStyle;
		product.backText = design.fontFace;
		product.innerStyle = design;
		product.currentPageIndex = paperIndex;
		// Total pages are the base count plus two per step, so pageCount 6 with pageIndex 5 gives
		// 16.
		product.maxPages = pageCount + pageIndex*2;
		product.fileName = PageRenderer.toCoverCode(paperNames.get(paperIndex));


		Intent intent = new Intent(this, PhotoBookDesignUpdateActivity.class);
		// The data is handed over through a static field on the next activity, not through the
		// intent, so it must be set before startActivity.
		PhotoBookDesignUpdateActivity.product = product;
		// Rebuilds the name in the same size^pattern^paper-code shape that onCreate splits, so
		// coming back restores the paper choice.
		productName = String.format("makebook_%s^%s^%s",
				PageRenderer.getSizeLabel4(product.pagesPerSpread), PageRenderer.getPatternLetter(product.pagesPerSpread), product.fileName);
		intent.putExtra("Product_Name", productName);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);

	}

}
