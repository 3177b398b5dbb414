/*
 * Lets the user pick cover type, size, page count and leather group for a design received through
 * the intent, shows preview pages in a touch-driven flipper with list and discounted prices, and
 * hands a Book built from the choices to GalriLioDesignUpdateActivity. onCreate reads the extras,
 * builds the page names, leather list and previews once, then calls refreshOptionViews. Each
 * option handler updates the shared fields coverType, sizeIndex, pageIndex, selectedLeatherIndex,
 * productId and design, then calls refreshOptionViews, which reads them all to redraw labels,
 * checks and prices. productId is rebuilt from the size and cover codes whenever either changes,
 * and the prices depend on it.
 */
package fenralix.app.galrilio.simplebook;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.printsquare.PriceFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.DesignCatalog;

import app.util.PlainTextFormatter;

import app.catalog2.SizeDialog;
import app.galrilio.ui.Book;
import app.galrilio.ui.BookBundle;
import app.galrilio.ui.PageItem;
import app.render.AppUtils;
import app.render.FlipperTouchListener;
import app.render.PageRenderer;
import app.upload.SelectOptionDialog;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class GalriLioOptionSelectActivity extends FenralixBaseActivity implements View.OnClickListener, FlipperTouchListener.PageChangeListener {

	/**
	 * Indexed by coverType: 0 hard, 1 soft, 2 leather; the code is joined to a size code, for
	 * example "5x7^S", to look up productId.
	 */
	public String[] coverCodes = new String[]{"H", "S", "L"};
	public int coverType = 1;// 0 : hardbind, 1 : softbind, 2: leather

	/**
	 * sizeCodes, sizeInchLabels and sizeCmLabels are parallel arrays indexed by sizeIndex, so all
	 * three must keep the same order and length.
	 */
	public String[] sizeCodes = new String[]{"4x6", "5x7", "B5", "A4"};
	public String[] sizeInchLabels = new String[]{"mini (M46 세로형)", "S (L57 세로형)", "M (B5 세로형)", "L (A4 세로형)"};
	public String[] sizeCmLabels = new String[]{"10.3x14.7cm", "13.3x19cm", "17x23.4cm", "21x30cm"};

	/**
	 * Defaults to the 5x7 entry; onCreate overrides it from the incoming product id.
	 */
	public int sizeIndex = 1;
	public int productId;
	public String[] pageNames;
	/**
	 * Index into pageNames; it also multiplies the per-page price in refreshOptionViews, so 0
	 * means the base page count with no page surcharge.
	 */
	public int pageIndex = 0;
	// 디자인...
	public BookData design;
    public int selectedLeatherIndex = 0;
    public LinearLayout leatherContainer;
	public DesignCatalog leatherInfo;
	public ArrayList<BookElement> coverRanges;
	public ViewFlipper previewFlipper;
	public FlipperTouchListener pageFlipListener;
	public String infoUrl;
	public ArrayList<BookData> designs = new ArrayList<BookData>();
	public ArrayList<PageItem> designList = new ArrayList<PageItem>();
	// 미리보기 이미지( 세로 200dp 만들기 )
	public ImageTransformation resizeTransform = new ImageTransformation() {

		@Override
		public Bitmap transform(Bitmap source) {
			// Scales each preview to a height of 200dp while keeping its aspect ratio: with w =
			// 400 px, a 600x900 source becomes 266x400, since 400 / 900 * 600 = 266.67 truncates
			// to 266.
			int w = PageRenderer.dpToPx(GalriLioOptionSelectActivity.this, 200.0F);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, (int)((float)w / source.getHeight() * source.getWidth()), w, false);
			Bitmap result = PageRenderer.addBorder(scaledBitmap);
			// Recycles the source only when a different bitmap came back, so a bitmap returned as
			// is is not freed while still in use.
			if (result != source) {
				source.recycle();
			}
			return result;
		}

		@Override
		public String key() {
			// Constant key that identifies this transformation to the image loader.
			return "transformation desiredWidth";
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnMake:
			// Refuses to build without a cover; refreshOptionViews greys the button out in the
			// same state.
			if (coverType == -1) {
				Toast.makeText(this, "커버를 선택해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			Book item = new Book();
			item.version = productId;
			item.design = design;
			item.catalog = leatherInfo;
			item.fontStyle = design.fontStyle;
			item.bookData = design;
			item.styleName = design.fontStyle;
			item.bookId = selectedLeatherIndex;
			// Group fields are copied only when the catalog has groups, since selectedLeatherIndex
			// indexes into that list.
			if (item.catalog.groups.size() > 0) {
				item.groupId = leatherInfo.groups.get(selectedLeatherIndex).groupId;
				item.groupName = leatherInfo.groups.get(selectedLeatherIndex).groupName;
				item.thumbnailName = leatherInfo.groups.get(selectedLeatherIndex).thumbnailName;
			}
			item.layoutMode = 2;
			item.pageItems = this.designList;
			// The assembled Book travels as the "GalriLio" extra; finishing with a zero transition
			// replaces this screen without animation.
			Intent intent = new Intent(this, GalriLioDesignUpdateActivity.class);
			intent.putExtra("GalriLio", item);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			break;

			case R.id.btnGoNextPage:
			pageFlipListener.showNext();
			break;

			case R.id.btnGoPrevPage:
			pageFlipListener.showPrevious();
			break;

			case R.id.btnBack:
			onBackPressed();
			break;

			case R.id.btnInformation:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("TITLE", "상품안내");
			intent.putExtra("URL", infoUrl);
			startActivity(intent);
			break;

			case R.id.layoutCoverHard:
			case R.id.layoutCoverSoft:
			case R.id.layoutCoverLeather:
			// One handler serves all three cover layouts and maps the clicked view id to
			// coverType.
			if (v.getId() == R.id.layoutCoverHard) {
				coverType = 0;
			} else if (v.getId() == R.id.layoutCoverSoft) {
				coverType = 1;
			} else {
				coverType = 2;
			}
			// 커버 설정
			productId = PageRenderer.sizeCodeToId(sizeCodes[sizeIndex] + "^" + coverCodes[coverType]);
			// Switches to the first design with the same font colour and font style whose front
			// image contains the size and cover code of the new product; if none matches, the
			// current design stays.
			for (BookData design2 : designs) {
				if (design.fontColorName.equals(design2.fontColorName)
					&& design2.frontImage.contains(PageRenderer.getPaperSizeName2(productId) + "^" + PageRenderer.getCoverTypeCode(productId))
					&& design2.fontStyle.equals(design.fontStyle)) {
					this.design = design2;
					break;
				}
			}
			refreshOptionViews();
			break;

			case R.id.layoutSize:
			SizeDialog sizeDialog = new SizeDialog(this, sizeInchLabels, sizeIndex);
			sizeDialog.title = "사이즈 선택";
			sizeDialog.show();
			// The result is read on dismissal, so closing the dialog without confirming leaves
			// size, product and design unchanged.
			sizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SizeDialog dialog2 = (SizeDialog) dialog;
					if (dialog2.confirmed) {
						// 디자인가격 변경 (사이즈)
						sizeIndex = dialog2.selectedIndex;
						productId = PageRenderer.sizeCodeToId(sizeCodes[sizeIndex] + "^" + coverCodes[coverType]);
						// Same search as for covers, except that for a leather cover only the
						// paper size has to appear in the front image, not size plus cover code.
						for (BookData design : designs) {
							if (GalriLioOptionSelectActivity.this.design.fontColorName.equals(design.fontColorName)
								&& (PageRenderer.getCoverTypeCode(productId).equals("L") ?
									design.frontImage.contains(PageRenderer.getPaperSizeName2(productId))
										&& design.fontStyle.equals(GalriLioOptionSelectActivity.this.design.fontStyle) :
									design.frontImage.contains(PageRenderer.getPaperSizeName2(productId) + "^" + PageRenderer.getCoverTypeCode(productId))
										&& design.fontStyle.equals(GalriLioOptionSelectActivity.this.design.fontStyle))) {
								GalriLioOptionSelectActivity.this.design = design;
								break;
							}
						}
						refreshOptionViews();
					}
				}
			});
			break;

			case R.id.txtPage:
			// Offers the page names built in onCreate; only a confirmed selection changes
			// pageIndex.
			SelectOptionDialog pageDialog = new SelectOptionDialog(GalriLioOptionSelectActivity.this, pageNames, pageIndex);
			pageDialog.title = "페이지수 선택";
			pageDialog.show();
			pageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					SelectOptionDialog dialog2 = (SelectOptionDialog) dialog;
					if (dialog2.selected) {
						// 페이지수 변경
						pageIndex = dialog2.selectedIndex;
						refreshOptionViews();
					}
				}
			});
			break;

			default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simplebook_option_select);
		// 디자인 정보
		design = (BookData) getIntent().getSerializableExtra("Design");
		// 제품 아이디
		productId = getIntent().getIntExtra("Product", 18);
		// Maps the incoming product id to sizeIndex: 18 is mini (0), 20 is B5 (2), 21 is A4 (3),
		// and any other id falls back to 5x7 (1).
		switch (productId) {
			case 18:// mini
			sizeIndex = 0;
			break;

			case 20:// B5
			sizeIndex = 2;
			break;

			case 21:// A4
			sizeIndex = 3;
			break;

			default:
			sizeIndex = 1;
			break;
		}
		// The caller must supply these extras; coverRanges, leatherInfo and the bundle are
		// dereferenced below without null checks.
		coverRanges = (ArrayList<BookElement>) getIntent().getSerializableExtra("CoverRange");
		leatherInfo = (DesignCatalog) getIntent().getSerializableExtra("Leather");
		infoUrl = getIntent().getStringExtra("Category_URL");
		// The page items and the full design list used for cover and size matching both come from
		// this one bundle extra.
		BookBundle list = (BookBundle) getIntent().getSerializableExtra("DesingList");
		designList = list.items;
		designs = list.books;
		// 페이지 수
		BookElement pageRange;
		// Page names come from the soft-cover range for the current paper size, so a point with
		// index 24 becomes "24 P"; if several ranges match, the last one wins, and later size
		// changes reuse these names.
		for (int i = 0; i < coverRanges.size(); i++) {
			pageRange = coverRanges.get(i);
			if (pageRange.kind.equals(PageRenderer.getPaperSizeName2(productId) + "^S")) {
				pageNames = new String[pageRange.points.size()];
				for (int j = 0; j < pageRange.points.size(); j++) {
					pageNames[j] = pageRange.points.get(j).index + " P";
				}
			}
		}
		previewFlipper = findViewById(R.id.flipper);
		((Button) findViewById(R.id.btnMake)).setOnClickListener(this);
		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button) findViewById(R.id.btnInformation)).setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.layoutSize).setOnClickListener(this);
		findViewById(R.id.txtPage).setOnClickListener(this);
		findViewById(R.id.layoutCoverHard).setOnClickListener(this);
		findViewById(R.id.layoutCoverSoft).setOnClickListener(this);
		findViewById(R.id.layoutCoverLeather).setOnClickListener(this);
		((TextView) findViewById(R.id.txtDesign)).setText(design.fontFace);
		// 가죽
        leatherContainer = findViewById(R.id.layoutLeathers);
		// Children are added in group order, so child position i matches leatherInfo.groups index
		// i, which the click handler relies on.
		leatherContainer.removeAllViews();
		
		for (int i = 0; i < leatherInfo.groups.size(); i++) {
			DesignCatalog.DesignGroup group = leatherInfo.groups.get(i);
			View outView = new View(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.galrilio_leather_items, null);

			// The selected group shows its background image and every other group its layout
			// image; the click handler keeps the same split.
			if (i == selectedLeatherIndex) {
                this.imageLoader.displayImage(group.backgroundFile, view.findViewById(R.id.imgLeather), this.displayOptions);
			} else {
                this.imageLoader.displayImage(group.layoutFile, view.findViewById(R.id.imgLeather), this.displayOptions);
			}

            // The tag carries the group index so the listener knows which group was tapped.
            view.setTag(i);
            final ViewGroup container = leatherContainer;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView)
                {
                    int position = (Integer)clickedView.getTag();
                    GalriLioOptionSelectActivity.this.selectedLeatherIndex = position;
                    DesignCatalog.DesignGroup selectedGroup = GalriLioOptionSelectActivity.this.leatherInfo.groups.get(position);
                    GalriLioOptionSelectActivity.this.imageLoader.displayImage(selectedGroup.backgroundFile, clickedView.findViewById(R.id.imgLeather), GalriLioOptionSelectActivity.this.displayOptions);
                    // Resets every other child to its layout image so that only one group looks
                    // selected.
                    for (int i = 0; i < container.getChildCount(); i++)
                    {
                        if (position != i)
                        {
                            View child = container.getChildAt(i);
                            DesignCatalog.DesignGroup otherGroup = GalriLioOptionSelectActivity.this.leatherInfo.groups.get(i);
                            GalriLioOptionSelectActivity.this.imageLoader.displayImage(otherGroup.layoutFile, child.findViewById(R.id.imgLeather), GalriLioOptionSelectActivity.this.displayOptions);
                        }
                    }
                    GalriLioOptionSelectActivity.this.refreshOptionViews();
                }
            });

            leatherContainer.addView(view);
		}
		ArrayList<String> previewUrls;
		int i;
		previewUrls = new ArrayList<String>();
		// Picks the first preview by cover: for leather, the first image of the selected group
		// whose id contains the paper size; for hard, the design's sizeLabel; otherwise its
		// commentText. productId is rebuilt here with the matching cover code.
		if (coverType == 2) {
			// 커버(하드커버, 소프트커버, 가죽커버)
			if (coverType == 2) {
				productId = PageRenderer.sizeCodeToId(PageRenderer.getPaperSizeName2(productId) + "^L");
                ((RelativeLayout)findViewById(R.id.layoutCoverKind)).setVisibility(View.VISIBLE);
				for (DesignCatalog.DesignImageInfo ci : leatherInfo.groups.get(selectedLeatherIndex).images) {
					if (ci.imageId.contains(PageRenderer.getPaperSizeName2(productId))) {
						previewUrls.add(ci.fileName);
						break;
					}
				}

			}
		} else {
            ((RelativeLayout)findViewById(R.id.layoutCoverKind)).setVisibility(View.GONE);
			if (coverType == 0) {
				productId = PageRenderer.sizeCodeToId(PageRenderer.getPaperSizeName2(productId) + "^H");
				previewUrls.add(design.sizeLabel);
			} else {
				productId = PageRenderer.sizeCodeToId(PageRenderer.getPaperSizeName2(productId) + "^S");
				previewUrls.add(design.commentText);
			}
		}
		// Cover items are added only when their value equals the current paper size code; all
		// other item types are added as preview pages unconditionally.
		for (i = 0; i < design.coverItems.size(); i++) {
			if (design.coverItems.get(i).attrType.equals("cover")) {
				if (design.coverItems.get(i).attrValue.equals(PageRenderer.paperSizeCode(productId))) {
					AppUtils.getServerUrl(this);
					previewUrls.add("https://app100.photobook.example/" + "download/simplebook_v2/preview/" + design.coverItems.get(i).attrImage);
				}
			} else {
				AppUtils.getServerUrl(this);
				previewUrls.add("https://app100.photobook.example/" + "download/simplebook_v2/preview/" + design.coverItems.get(i).attrImage);
			}
		}
		// 미리보기
		previewFlipper.removeAllViews();
		// Each preview gets its own inflated node in the flipper and is loaded through
		// resizeTransform, so all pages share the 200dp height.
		for (i = 0; i < previewUrls.size(); i++) {
			View view = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.galrilio_preview_node, null);
			((ImageView) view.findViewById(R.id.imgPreview)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			previewFlipper.addView(view);
			((ImageView) view.findViewById(R.id.imgPreview)).setAdjustViewBounds(true);
			ImageRequest request = ImageLoader.get().load(previewUrls.get(i));
			request.transform(this.resizeTransform);
			request.into(view.findViewById(R.id.imgPreview), null);
		}
		// The previous and next buttons in onClick call this listener, so it has to exist before
		// any click arrives.
		pageFlipListener = new FlipperTouchListener(this, previewFlipper);
		previewFlipper.setOnTouchListener(pageFlipListener);
		// Fills labels, checks and prices for the initial state.
		refreshOptionViews();
	}

	/**
	 * Redraws every option-dependent view from the current fields; each change handler calls it
	 * after updating design, sizeIndex, coverType, pageIndex or selectedLeatherIndex.
	 */
	public void refreshOptionViews() {
		((TextView) findViewById(R.id.txtDetailTitle)).setText(design.fontFace);
		// 사이즈
		((TextView) findViewById(R.id.txtInchSize)).setText(sizeInchLabels[sizeIndex]);
		((TextView) findViewById(R.id.txtCmSize)).setText(sizeCmLabels[sizeIndex]);
		// 하드 커버
		if (coverType == 0) {
			// Each cover row shows its check images and highlight colour only when it matches
			// coverType, and the other rows are reset.
			findViewById(R.id.imgPhotoHardChecked).setVisibility(View.VISIBLE);
			findViewById(R.id.imgTextHardChecked).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtHardCovertype)).setTextColor(Color.parseColor("#222450"));
		} else {
			findViewById(R.id.imgPhotoHardChecked).setVisibility(View.GONE);
			findViewById(R.id.imgTextHardChecked).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txtHardCovertype)).setTextColor(Color.parseColor("#262626"));
		}
		// 소프트 커버
		if (coverType == 1) {
			findViewById(R.id.imgPhotoSoftChecked).setVisibility(View.VISIBLE);
			findViewById(R.id.imgTextSoftChecked).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtSoftCovertype)).setTextColor(Color.parseColor("#222450"));
		} else {
			findViewById(R.id.imgPhotoSoftChecked).setVisibility(View.GONE);
			findViewById(R.id.imgTextSoftChecked).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txtSoftCovertype)).setTextColor(Color.parseColor("#262626"));
		}
		// 가죽커버
		if (coverType == 2) {
			findViewById(R.id.imgPhotoLeatherChecked).setVisibility(View.VISIBLE);
			findViewById(R.id.imgTextLeatherChecked).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtLeatherCovertype)).setTextColor(Color.parseColor("#222450"));
		} else {
			findViewById(R.id.imgPhotoLeatherChecked).setVisibility(View.GONE);
			findViewById(R.id.imgTextLeatherChecked).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txtLeatherCovertype)).setTextColor(Color.parseColor("#262626"));
		}
		// 페이지수
		PlainTextFormatter.appendTo(new StringBuilder(), pageNames[pageIndex], "ages", findViewById(R.id.txtPage));
		// 가격 정보
		int price1 = PageRenderer.getSellingPrice(this, productId) + PageRenderer.getPagePrice(this, productId) * pageIndex;
		// List and discounted prices both add the per-page price times pageIndex: a base of 20000
		// with 1000 per page at pageIndex 2 gives 22000.
		int price2 = PageRenderer.getCoverDiscountPrice(this, productId) + PageRenderer.getPagePrice(this, productId) * pageIndex;
		// The "#,##0" pattern groups thousands, so 22000 shows as "22,000" followed by 원.
		DecimalFormat format = new DecimalFormat("#,##0");
		((TextView) findViewById(R.id.txtSellingPrice)).setText(PriceFormatter.format(format, price1, new StringBuilder(), "원"));
		TextView txtSellingPrice = findViewById(R.id.txtSellingPrice);
        // The list price is struck through so it reads as the figure before the discount.
        txtSellingPrice.setPaintFlags(txtSellingPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		((TextView) findViewById(R.id.txtDiscountPrice)).setText(PriceFormatter.format(format, price2, new StringBuilder(), "원"));
		// 만들기
		if (coverType == -1) {
			((Button) findViewById(R.id.btnMake)).setBackgroundColor(Color.parseColor("#9c9c9c"));
		} else {
			((Button) findViewById(R.id.btnMake)).setBackgroundColor(Color.parseColor("#222450"));
		}
	}

	@Override
	public void onPageChanged(int pageIndex) {

	}

	@Override
	public void onBackPressed() {
		// Returns to design selection with the current productId in the "Product" extra and closes
		// this screen without animation.
		Intent intent = new Intent(this, GalriLioDesignSelectActivity.class);
		intent.putExtra("Product", productId);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
}
