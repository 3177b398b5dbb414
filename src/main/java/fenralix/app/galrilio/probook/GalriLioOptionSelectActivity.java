/*
 * Lets the user choose size, cover, leather colour and page count for an already chosen book
 * design, previews its pages with prices, and passes the result to the design-editing screen.
 * onCreate reads the design, product code, leather catalog and design list from the intent, then
 * starts OptionLoadTask. That task loads configuration off the UI thread, builds the size and page
 * options, fills the leather swatch row and re-matches the design. refreshViews redraws everything
 * from the shared fields, reading pageLabels, which only the task fills, so the task must finish
 * before the first refresh or page click.
 */
package fenralix.app.galrilio.probook;

import fenralix.app.galrilio.GalriLioDesignUpdateActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.DesignCatalog;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookBundle;
import app.galrilio.ui.PageItem;

import app.render.AppUtils;
import app.render.FlipperTouchListener;
import app.render.PageRenderer;

import app.upload.LoadingDialog;
import app.upload.SelectOptionDialog;

import app.catalog.ColorOptionClickListener;
import app.catalog.ConfigLoader;
import app.catalog.TextPair;

import app.catalog2.SizeDialog;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class GalriLioOptionSelectActivity extends FenralixBaseActivity implements
		View.OnClickListener, FlipperTouchListener.PageChangeListener
{
	/**
	 * Cover name/key pairs from ConfigLoader; findCoverByKey searches them by their second value.
	 */
	public ArrayList<TextPair> coverList = new ArrayList<TextPair>();
	/**
	 * Taken from the intent bundle and handed to the Book unchanged when the user continues.
	 */
	public ArrayList<PageItem> pageItems = new ArrayList<PageItem>();
	public ViewFlipper previewFlipper;
	/**
	 * Starts as the intent's design and is replaced by a matching entry from designList whenever
	 * the size or cover changes.
	 */
	public BookData selectedDesign;
	public String categoryUrl;
	
	public ArrayList<BookData> designList = new ArrayList<BookData>();
	
	public ArrayList<BookElement> coverElementList;
	
	/**
	 * Numeric id for a size and cover pair; PageRenderer converts between it and "size^cover"
	 * codes, and refreshViews rewrites it to the leather variant of the current size.
	 */
	public int productCode;
	
	/**
	 * Indexed by coverIndex, in the same order as the hard, soft and leather layouts handled in
	 * onClick.
	 */
	public String[] coverCodes = {"H", "S", "L"};
	public int coverIndex = 1;
	
	/**
	 * The three size arrays run in parallel by sizeIndex; these defaults stay only when
	 * ConfigLoader returns no cover ranges.
	 */
	public String[] sizeCodes = {"14x11", "12x12"};
	public String[] sizeInchLabels = {"14x11 inch", "12x12 inch"};
	public String[] sizeCmLabels = {"37.9x28.5cm", "30.5x30.5cm"};
	public int sizeIndex = 1;
	
	/**
	 * One label per selectable page count, built in onPostExecute; pageIndex selects a label and
	 * also multiplies the per-page price.
	 */
	public String[] pageLabels;
	public int pageIndex = 0;
	public String selectedColorCode;
	
	public LinearLayout leatherLayout;
	/**
	 * Position of the chosen swatch in leatherData.groups.
	 */
	public int leatherIndex = 0;
	
	public DesignCatalog leatherData;
	public FlipperTouchListener pagePager;
	/**
	 * Defaults from ConfigLoader, copied into the Book as its cover and inner design codes.
	 */
	public String primaryDesignCode;
	public String secondaryDesignCode;
	
	public class OptionLoadTask extends AsyncTask<Void, Void, Void>
	{
		public LoadingDialog progressDialog;
		
		@Override
		public void onPreExecute()
		{
			progressDialog = new LoadingDialog(GalriLioOptionSelectActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... params)
		{
			// The loader is built on the worker thread, and its fields are read right after
			// construction.
			ConfigLoader loader = new ConfigLoader(GalriLioOptionSelectActivity.this, productCode);
			
			designList = loader.matchedProducts;
			coverElementList = loader.coverRanges;
			selectedColorCode = loader.defaultLeatherCover;
			primaryDesignCode = loader.defaultCopperplate;
			secondaryDesignCode = loader.defaultCopperplatePosition;
			coverList = loader.qualityInfos;
			
			try
			{
				// With no cover ranges, the existing size arrays and sizeIndex are kept.
				if (coverElementList != null && coverElementList.size() > 0)
				{
					sizeCodes = new String[coverElementList.size()];
					sizeCmLabels = new String[coverElementList.size()];
					sizeInchLabels = new String[coverElementList.size()];
					
					// Sorting before filling keeps index i pointing at the same element in all
					// three arrays and in sizeIndex.
					Collections.sort(coverElementList, new ItemComparator(this));
				
					for (int i = 0; i < coverElementList.size(); i++)
					{
						BookElement element = coverElementList.get(i);
						sizeInchLabels[i] = element.imageFile;
						sizeCmLabels[i] = element.fontName;
						// Strips the "^L" suffix so a kind such as "12x12^L" becomes "12x12",
						// comparable with getPaperSizeName2.
						sizeCodes[i] = element.kind.replaceAll("\\^L", "");
					}
					
					String paperSize;
					// Picks the index whose code equals the current product's paper size; if none
					// matches, sizeIndex keeps its previous value.
					for (int i = 0; i < sizeCodes.length; i++)
					{
						paperSize = PageRenderer.getPaperSizeName2(productCode);
						if (sizeCodes[i].equals(paperSize))
							sizeIndex = i;
					}
				}
			}
			catch (Exception e)
			{
				// Failures are only printed, so the size arrays may be left partly filled.
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result)
		{
			if (isCancelled())
				return;
			
			progressDialog.dismiss();
			
			// Only the element whose kind is the current paper size plus "^L" sets pageLabels,
			// from width (fewest pages) to height (most) in steps of 2. Example: width 20, height
			// 30 gives maxPageCount 5 and six labels "20 P" through "30 P".
			for (BookElement element : coverElementList)
			{
				if (element.kind.equals(PageRenderer.getPaperSizeName2(productCode) + "^L"))
				{
					int maxPageCount = (element.height - element.width) / 2;
					pageLabels = new String[maxPageCount + 1];
					
					int pageIndex = 0;
					for (int i = 0; i <= maxPageCount; i++)
					{
						pageIndex = element.width + (i * 2);
						pageLabels[i] = pageIndex + " P";
					}
					// Clamps the selection so a size with fewer page options cannot index past the
					// new array; the field is qualified because a local of the same name shadows
					// it.
					if (GalriLioOptionSelectActivity.this.pageIndex > maxPageCount)
						GalriLioOptionSelectActivity.this.pageIndex = maxPageCount;
				}
			}
			
			// Views are looked up and listeners set on every run, since a size change runs this
			// task again.
			previewFlipper = findViewById(R.id.flipper);
			
			((TextView) findViewById(R.id.txtPage)).setOnClickListener(GalriLioOptionSelectActivity.this);
			((Button) findViewById(R.id.btnMake)).setOnClickListener(GalriLioOptionSelectActivity.this);
			((Button) findViewById(R.id.btnBack)).setOnClickListener(GalriLioOptionSelectActivity.this);
			((Button) findViewById(R.id.btnInformation)).setOnClickListener(GalriLioOptionSelectActivity.this);
			findViewById(R.id.btnGoPrevPage).setOnClickListener(GalriLioOptionSelectActivity.this);
			findViewById(R.id.btnGoNextPage).setOnClickListener(GalriLioOptionSelectActivity.this);
			findViewById(R.id.layoutSize).setOnClickListener(GalriLioOptionSelectActivity.this);
			findViewById(R.id.layoutCoverHard).setOnClickListener(GalriLioOptionSelectActivity.this);
			findViewById(R.id.layoutCoverSoft).setOnClickListener(GalriLioOptionSelectActivity.this);
			findViewById(R.id.layoutCoverLeather).setOnClickListener(GalriLioOptionSelectActivity.this);
			
			((TextView) findViewById(R.id.txtDesign)).setText(selectedDesign.fontFace);
			
			leatherLayout = findViewById(R.id.layoutLeathers);
			leatherLayout.removeAllViews();
			
			// One swatch per leather group. The group whose decoFile equals the default colour
			// shows its background image and visible name, sets leatherIndex and the cover title;
			// the others show layoutFile with the name set but invisible.
			for (int i = 0; i < leatherData.groups.size(); i++)
			{
				DesignCatalog.DesignGroup groupData = leatherData.groups.get(i);
				
				View v = new View(GalriLioOptionSelectActivity.this);
				LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.probook_leather_items, null);
				
				if (groupData.decoFile.equals(selectedColorCode))
				{
					leatherIndex = i;
					imageLoader.display(groupData.backgroundFile, 
							v.findViewById(R.id.imgLeather),
							displayOptions);
					
					v.findViewById(R.id.tvColorName).setVisibility(View.VISIBLE);
					((TextView)v.findViewById(R.id.tvColorName)).setText(groupData.groupId);
					
					TextPair pair = findCoverByKey(groupData.nameKey);
					if (pair != null)
					{
						((TextView) findViewById(R.id.txtCover)).setText(pair.first + "커버");
					}
				}
				else
				{
					imageLoader.display(groupData.layoutFile, 
							v.findViewById(R.id.imgLeather),
							displayOptions);
					
					v.findViewById(R.id.tvColorName).setVisibility(View.INVISIBLE);
					((TextView)v.findViewById(R.id.tvColorName)).setText(groupData.groupId);
				}
				
				// The tag holds the group's position in leatherData.groups.
				v.setTag(i);
				v.setOnClickListener(new ColorOptionClickListener(GalriLioOptionSelectActivity.this, leatherLayout));
				leatherLayout.addView(v);
			}
			
			// Redraws once with the incoming design; the second call after the matching loop shows
			// the replacement, if any.
			refreshViews();
			
			// Takes the first design with the same fontColorName and fontStyle whose thumbnail
			// holds the paper size (leather) or "size^cover" code (other covers); with no match,
			// selectedDesign is left as it was.
			for (BookData data : designList)
			{
				boolean matched = false;
				if (!selectedDesign.fontColorName.equals(data.fontColorName))
					continue;
				
				String coverType = PageRenderer.getCoverTypeCode(productCode);
				if (coverType.equals("L"))
				{
					if (data.thumbnail.contains(PageRenderer.getPaperSizeName2(productCode)) &&
							data.fontStyle.equals(selectedDesign.fontStyle))
					{
						matched = true;
					}
				}
				else
				{
					if (data.thumbnail.contains(PageRenderer.getPaperSizeName2(productCode) + "^" + PageRenderer.getCoverTypeCode(productCode)) &&
							data.fontStyle.equals(selectedDesign.fontStyle))
					{
						matched = true;
					}
				}
				
				if (matched)
				{
					selectedDesign = data;
					break;
				}
			}
			
			refreshViews();
		}
	}
	
	public void refreshViews()
	{
		TextView productSubTitle = findViewById(R.id.txtDetailTitle);
		productSubTitle.setText(selectedDesign.fontFace);
		
		ArrayList<String> previewList = new ArrayList<String>();
		
		coverIndex = 2; // force set leather
		previewList.clear();
		
		// The paper size is read before productCode is overwritten, so the leather id keeps the
		// current size.
		String paperSize = PageRenderer.getPaperSizeName2(productCode);
		productCode = PageRenderer.sizeCodeToId(paperSize + "^L");
		
		RelativeLayout layoutCoverKind = findViewById(R.id.layoutCoverKind);
		layoutCoverKind.setVisibility(View.VISIBLE);
		
		// The first preview is the first image of the chosen leather group whose imageId contains
		// the paper size; if none does, the list starts with the design pages.
		for (DesignCatalog.DesignImageInfo ii : leatherData.groups.get(leatherIndex).images)
		{
			if (ii.imageId.contains(PageRenderer.getPaperSizeName2(productCode)))
			{
				previewList.add(ii.fileName);
				break;
			}
		}
		
		// Each non-"cover" item adds a preview page loaded from the server's preview folder.
		for (int i = 0; i < selectedDesign.coverItems.size(); i++)
		{
			if (selectedDesign.coverItems.get(i).attrType.equals("cover"))
				continue;
			
			String imageUrl = AppUtils.getServerUrl(this)
					+ "download/probook_v2/preview/"
					+ selectedDesign.coverItems.get(i).attrImage;
			previewList.add(imageUrl);
		}
		
		// The flipper is cleared and rebuilt on every call, and a new FlipperTouchListener
		// replaces pagePager, which the prev/next buttons use.
		previewFlipper.removeAllViews();
		for (int i = 0; i < previewList.size(); i++)
		{
			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.galrilio_preview_node, null);
			
			ImageView imgPreview = v.findViewById(R.id.imgPreview);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			imgPreview.setLayoutParams(lp);
			previewFlipper.addView(v);
			
			RequestCreator request = Picasso.get().load(previewList.get(i));
			request.transform(imageTransform);
			request.into(imgPreview,null);
			
			imgPreview.setAdjustViewBounds(true);
			
			// Every preview after the first gets a grey border.
			if (i != 0) {
				imgPreview.setBackgroundResource(R.drawable.bg_rect_border_gray);
			}
		}
		
		pagePager = new FlipperTouchListener(this, previewFlipper);
		previewFlipper.setOnTouchListener(pagePager);
		
		((TextView) findViewById(R.id.txtInchSize)).setText(sizeInchLabels[sizeIndex]);
		((TextView) findViewById(R.id.txtCmSize)).setText(sizeCmLabels[sizeIndex]);
		
		// These three blocks highlight the option equal to coverIndex and grey out the other two.
		if (coverIndex == 0)
		{
			findViewById(R.id.imgPhotoHardChecked).setVisibility(View.VISIBLE);
			findViewById(R.id.imgTextHardChecked).setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.txtHardCovertype))
				.setTextColor(Color.parseColor("#5DC2E8"));
		}
		else
		{
			findViewById(R.id.imgPhotoHardChecked).setVisibility(View.GONE);
			findViewById(R.id.imgTextHardChecked).setVisibility(View.GONE);
			
			((TextView) findViewById(R.id.txtHardCovertype))
				.setTextColor(Color.parseColor("#262626"));
		}
		
		if (coverIndex == 1)
		{
			findViewById(R.id.imgPhotoSoftChecked).setVisibility(View.VISIBLE);
			findViewById(R.id.imgTextSoftChecked).setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.txtSoftCovertype))
				.setTextColor(Color.parseColor("#5DC2E8"));
		}
		else
		{
			findViewById(R.id.imgPhotoSoftChecked).setVisibility(View.GONE);
			findViewById(R.id.imgTextSoftChecked).setVisibility(View.GONE);
			
			((TextView) findViewById(R.id.txtSoftCovertype))
				.setTextColor(Color.parseColor("#262626"));
		}
		
		if (coverIndex == 2)
		{
			findViewById(R.id.imgPhotoLeatherChecked).setVisibility(View.VISIBLE);
			findViewById(R.id.imgTextLeatherChecked).setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.txtLeatherCovertype))
				.setTextColor(Color.parseColor("#5DC2E8"));
		}
		else
		{
			findViewById(R.id.imgPhotoLeatherChecked).setVisibility(View.GONE);
			findViewById(R.id.imgTextLeatherChecked).setVisibility(View.GONE);
			
			((TextView) findViewById(R.id.txtLeatherCovertype))
				.setTextColor(Color.parseColor("#262626"));
		}
		
		TextView txtPage = findViewById(R.id.txtPage);
		// A label like "20 P" plus "ages" shows as "20 Pages".
		txtPage.setText(pageLabels[pageIndex] + "ages");
		
		int productPrice = 0;
		int discountPrice = 0;
		
		// Price is the base price plus the per-page price times pageIndex, so the first page
		// option adds nothing. Example: base 30000, per page 1000, pageIndex 2 gives 32000.
		productPrice = PageRenderer.getSellingPrice(this, productCode) + 
				(PageRenderer.getPagePrice(this, productCode) * 
				pageIndex);
		
		discountPrice = PageRenderer.getCoverDiscountPrice(this, productCode) +
				(PageRenderer.getPagePrice(this, productCode) * 
				(pageIndex));
		
		// Groups thousands, so 32000 shows as "32,000".
		DecimalFormat form = new DecimalFormat("#,##0");
		TextView txtProductPrice = findViewById(R.id.txtSellingPrice);
		txtProductPrice.setText(form.format(productPrice) + "원");
		// The list price is struck through; the discounted price is shown beside it.
		txtProductPrice.setPaintFlags(txtProductPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		((TextView) findViewById(R.id.txtDiscountPrice)).setText(form.format(discountPrice) + "원");
		
		if (coverIndex == -1)
		{
			((Button) findViewById(R.id.btnMake)).setBackgroundColor(Color.parseColor("#9c9c9c"));
		}
		else
		{
			((Button) findViewById(R.id.btnMake)).setBackgroundColor(Color.parseColor("#222450"));
		}
	}
	
	/**
	 * Linear search returning the first pair whose second value equals key, or null when none
	 * does.
	 */
	public TextPair findCoverByKey(String key)
	{
		for (TextPair pair : coverList)
		{
			if (pair.second.equals(key))
				return pair;
		}
		return null;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnBack:
		{
			onBackPressed();
			break;
		}
		
		case R.id.btnInformation:
		{
			Intent intent = new Intent(GalriLioOptionSelectActivity.this, WebViewActivity.class);
			intent.putExtra("TITLE", "상품안내");
			intent.putExtra("URL", categoryUrl);
			startActivity(intent);
			break;
		}
		
		case R.id.btnGoPrevPage:
		{
			pagePager.showPrevious();
			break;
		}
		
		case R.id.btnGoNextPage:
		{
			pagePager.showNext();
			break;
		}
		
		case R.id.layoutSize:
		{
			// Only a confirmed, changed choice acts: productCode is rebuilt from the new size and
			// current cover, and the task reruns to rebuild the page options for that size.
			SizeDialog sizeDialog = new SizeDialog(GalriLioOptionSelectActivity.this, sizeInchLabels, sizeIndex);
			sizeDialog.title = "사이즈 선택";
			sizeDialog.show();
			sizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					SizeDialog d = (SizeDialog) dialog;
					if (!d.confirmed)
						return;
					
					if (sizeIndex == d.selectedIndex)
						return;
					
					sizeIndex = d.selectedIndex;
					productCode = PageRenderer.sizeCodeToId(sizeCodes[sizeIndex] + "^" + coverCodes[coverIndex]);
					
					new OptionLoadTask().execute();
				}
			});
			break;
		}
		
		case R.id.txtPage:
		{
			// A selected page count only updates pageIndex and redraws; nothing is reloaded.
			SelectOptionDialog selectDialog = new SelectOptionDialog(GalriLioOptionSelectActivity.this, pageLabels, pageIndex);
			selectDialog.title = "페이지수 선택";
			selectDialog.show();
			selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					SelectOptionDialog d = (SelectOptionDialog) dialog;
					if (!d.selected)
						return;
					
					pageIndex = d.selectedIndex;
					refreshViews();
				}
			});
			break;
		}
		
		case R.id.btnMake:
		{
			if (coverIndex == -1)
			{
				Toast.makeText(this, "커버를 선택해주세요.", Toast.LENGTH_SHORT).show();
				break;
			}
			
			Book productData = new Book();
			productData.version = productCode;
			productData.design = selectedDesign;
			productData.designCatalog = leatherData;
			productData.fontStyle = selectedDesign.fontStyle;
			productData.bookData = selectedDesign;
			productData.styleName = selectedDesign.fontStyle;
			// decoFile must be numeric, or parseInt throws NumberFormatException.
			productData.bookId = Integer.parseInt(leatherData.groups.get(leatherIndex).decoFile);
			productData.groupId = leatherData.groups.get(leatherIndex).groupId;
			productData.templateName = leatherData.groups.get(leatherIndex).groupName;
			productData.coverDesignCode = primaryDesignCode;
			productData.innerDesignCode = secondaryDesignCode;
			
			productData.imageName = leatherData.groups.get(leatherIndex).imageName;
			productData.decoFile = leatherData.groups.get(leatherIndex).decoFile;
			productData.thumbnailName = leatherData.groups.get(leatherIndex).thumbnailName;
			
			// Converts the page option index back to a page count by reading the selected label,
			// so the count always matches the option the user picked.
			productData.maxPages = Integer.parseInt(pageLabels[pageIndex].replace(" P", ""));
			productData.pageItems = pageItems;
			
			Intent intent = new Intent(GalriLioOptionSelectActivity.this, GalriLioDesignUpdateActivity.class);
			intent.putExtra("GalriLio", productData);
			startActivity(intent);
			// This screen closes and the switch is shown without animation.
			finish();
			overridePendingTransition(0, 0);
			break;
		}
		
		case R.id.layoutCoverHard:
		case R.id.layoutCoverSoft:
		case R.id.layoutCoverLeather:
		{
			if (v.getId() == R.id.layoutCoverHard)
			{
				coverIndex = 0;
			}
			else if (v.getId() == R.id.layoutCoverSoft)
			{
				coverIndex = 1;
			}
			else
			{
				coverIndex = 2;
			}
			// productCode is rebuilt from the current size and the clicked cover before the design
			// search uses it.
			productCode = PageRenderer.sizeCodeToId(sizeCodes[sizeIndex] + "^" + coverCodes[coverIndex]);
			
			for (BookData data : designList)
			{
				boolean matched = false;
				if (!selectedDesign.fontColorName.equals(data.fontColorName))
					continue;
				
				// Unlike the task's search, this one checks frontImage and always includes the
				// cover code.
				if (data.frontImage.contains(PageRenderer.getPaperSizeName2(productCode) + "^" + PageRenderer.getCoverTypeCode(productCode)) &&
						data.fontStyle.equals(selectedDesign.fontStyle))
				{
					matched = true;
				}
				
				if (matched)
				{
					selectedDesign = data;
					break;
				}
			}
			
			refreshViews();
			break;
		}
		}
	}
	
	/**
	 * Scales every preview to a fixed 140dp height, keeping aspect ratio. Example: a 1000x800
	 * bitmap at 420px height gives ratio 0.525 and width 525. The source is recycled only when a
	 * new bitmap was created.
	 */
	public Transformation imageTransform = new Transformation()
	{
		@Override
		public Bitmap transform(Bitmap bitmap)
		{
			Display display = getWindowManager().getDefaultDisplay();
			int w = display.getWidth();
			
			int spacing = PageRenderer.dpToPx(GalriLioOptionSelectActivity.this, 10);
			w = w - (spacing * 2);
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			
			int h = PageRenderer.dpToPx(GalriLioOptionSelectActivity.this, 140);
			
			float ratio = h / (float)bitmap.getHeight();		
			w = (int) (bitmap.getWidth() * ratio);
			
			Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
			if(newBitmap != bitmap) {
			    bitmap.recycle();
			    bitmap = newBitmap;
			}
			return bitmap;
		}

		@Override
		public String key()
		{
			// A constant key makes Picasso cache all results of this transform under the same
			// name.
			return "transformation desiredWidth";
		}
		
	};

	/**
	 * Page changes need no handling here.
	 */
	@Override
	public void onPageChanged(int position)
	{
	}
	
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(GalriLioOptionSelectActivity.this, GalriLioDesignSelectActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.probook_option_select);
		
		// productCode falls back to 22 when the extra is missing; the extra keys must match the
		// ones the sending screen uses.
		selectedDesign = (BookData) getIntent().getSerializableExtra("Design");
		productCode = getIntent().getIntExtra("Product", 22);
		leatherData = (DesignCatalog) getIntent().getSerializableExtra("Leather");
		categoryUrl = getIntent().getStringExtra("Category_URL");
		
		BookBundle dataPack = (BookBundle) getIntent().getSerializableExtra("DesingList");
		pageItems = dataPack.items;
		designList = dataPack.books;
		
		new OptionLoadTask().execute();
	}
}
