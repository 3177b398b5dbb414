/*
 * Lets the user choose a photo card quantity and coating before a project starts. On create, a
 * background task downloads config.asp, parses its product section into the shared BookData
 * designInfo and its option section into ProductOption entries. onPostExecute then turns each
 * option into a radio button, checking the one marked selected and showing its prices. The make
 * button copies the chosen option into designInfo and opens the gallery. When the gallery returns,
 * this activity finishes, and on RESULT_OK it first opens the product maker with paperType and
 * designInfo.
 */
package fenralix.app.photocard;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.UrlAndDownload;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.model.BookmarkStore;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.gallery.GalleryActivity;

import app.render.AppUtils;
import app.render.StoragePaths;

import app.upload.PhotoCardCoatingDialog;

import app.printsquare.PriceFormatter;

@SuppressLint("DefaultLocale")
public class PhotocardOptionActivity extends FenralixBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Null until the config marks an option as selected or the user checks one; both price methods
	 * dereference it.
	 */
	public ProductOption selectedOption;
	public ImageView backImage;
	public ImageView infoImage;
	public ImageView paperImage;
	public ImageView previewImage;
	public TextView paperText;
	public TextView discountPriceText;
	public TextView sellingPriceText;
	public Button makeButton;
	public RadioGroup optionGroup;
	public ArrayList<ProductOption> options;
	/**
	 * Coating chosen in the dialog: 0, 1 and 2 show the matte, gloss and sparkle previews, and any
	 * other value shows the prism preview.
	 */
	public int paperType = 0;
	/**
	 * Filled by the config task and by the make button, then passed whole to the product maker.
	 */
	public BookData designInfo;
	
	public PhotocardOptionActivity() {
		designInfo = new BookData();
		this.options = new ArrayList<ProductOption>();
	}
	
	/**
	 * Every result ends this screen, so cancelling the gallery also closes the option screen; only
	 * RESULT_OK continues to the maker.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent(this, PhotoCardMakeProductActivity.class);
			intent.putExtra("paperType", this.paperType);
			intent.putExtra("designInfo", this.designInfo);
			startActivity(intent);
		}
		
		finish();	
	}
	
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		for (int i = 0; i < this.options.size(); i++) {
			ProductOption option = this.options.get(i);
			// onPostExecute sets each radio button's id to its option's productCount, so a
			// matching count identifies the checked option. Uncheck events are ignored, and if two
			// options shared a count, the first one would win.
			if ((option.productCount == button.getId()) && (checked == true)) {
				this.selectedOption = option;
				refreshPriceForSelection();
				refreshPrices();
				break;
			}
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageBack:
			finish();
			break;
		case R.id.imageInfo:
		{
			String noticeUrl = "https://app100.cardshop.example//service/menu/main/detail/detail_photocard.asp";
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("TITLE", "");
			AppUtils.getServerUrl(this);
			intent.putExtra("URL", noticeUrl);
			startActivity(intent);
			break;
		}
		case R.id.btnMake:
		{
			Intent intent = new Intent(this, GalleryActivity.class);
			// BookData fields carry the option: thumbnail holds bookSize, defaultWidth the count,
			// coverKind the original price and sizeType the sale price. With no selection,
			// designInfo keeps its earlier values, and PAGES sends whatever defaultWidth held.
			if (this.selectedOption != null) {
				designInfo.thumbnail = this.selectedOption.bookSize;
				designInfo.defaultWidth = this.selectedOption.productCount;
				designInfo.coverKind = this.selectedOption.originPrice;
				designInfo.sizeType = this.selectedOption.salePrice;
			}
			intent.putExtra("TYPE", 26);
			intent.putExtra("PAGES", designInfo.defaultWidth);
			startActivityForResult(intent, 0);
			// The shared bookmark list is emptied after the gallery launch is requested. The new
			// activity is created only after this handler returns, so it starts with an empty
			// list.
			BookmarkStore.bookmarks.clear();
			break;
		}
		case R.id.imagePaper:
		case R.id.txtPaper:
			// The dialog opens with the current coating preselected, and its selectedType is read
			// back when it closes.
			PhotoCardCoatingDialog dialog = new PhotoCardCoatingDialog(this, this.paperType);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dlgInterface) {
					PhotoCardCoatingDialog dlgWrapper = (PhotoCardCoatingDialog) dlgInterface;
					paperType = dlgWrapper.selectedType;

					if (paperType == 0) {
						previewImage.setImageResource(R.drawable.mate_coating);
						paperText.setText("");
					} else if (paperType == 1) {
						previewImage.setImageResource(R.drawable.gloss_coating);
						paperText.setText("");
					} else if (paperType == 2) {
						previewImage.setImageResource(R.drawable.sparkle_coating);
						paperText.setText("");
					} else {
						previewImage.setImageResource(R.drawable.prism_coating);
						paperText.setText("");
					}

					// Prices are refreshed only once an option exists, because refreshPrices
					// dereferences selectedOption without a check.
					if (selectedOption != null) {
						refreshPrices();
					}
				}
			});
			dialog.show();
			break;
		}
	}
	
	/**
	 * Binds views and click listeners, then starts the config load; the quantity radio buttons
	 * appear only when that task finishes.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photocard_option);
		
		this.backImage = findViewById(R.id.imageBack);
		this.infoImage = findViewById(R.id.imageInfo);
		this.makeButton = findViewById(R.id.btnMake);
		
		this.paperImage = findViewById(R.id.imagePaper);
		this.paperText = findViewById(R.id.txtPaper);
		
		this.discountPriceText = findViewById(R.id.txtDiscountPrice);
		this.sellingPriceText = findViewById(R.id.txtSellingPrice);
		
		this.previewImage = findViewById(R.id.imagePreview);
		this.optionGroup = findViewById(R.id.rgPage);
		
		this.backImage.setOnClickListener(this);
		this.infoImage.setOnClickListener(this);
		this.makeButton.setOnClickListener(this);
		
		this.paperImage.setOnClickListener(this);
		this.paperText.setOnClickListener(this);
		
		new ConfigLoadTask().execute();
	}

	/**
	 * Every coating branch passes twice the product count to PriceFormatter, so the coating does
	 * not change the looked-up price. The result is added to the sale price and to the original
	 * price, and the original is struck through. The text views are null-checked so that the
	 * method can run during setup.
	 */
	public final void refreshPriceForSelection() {
		String price = null;
		int priceValue;
		
		if (paperType == 2) {
			price = PriceFormatter.getPrice(this, false, "", this.selectedOption.productCount * 2);
		} else if (paperType == 1) {
			price = PriceFormatter.getPrice(this, false, "", this.selectedOption.productCount * 2);
		} else if (paperType == 0) {
			price = PriceFormatter.getPrice(this, false, "", this.selectedOption.productCount * 2);
		} else {
			price = PriceFormatter.getPrice(this, false, "", this.selectedOption.productCount * 2);
		}
		
		// A missing or blank price counts as zero
		if (price == null || price.isEmpty()) {
			price = "0";
		} else {
			boolean blank = true;
			// Steps through the string by code point, so supplementary characters are tested
			// whole; any non-whitespace character makes the price non-blank.
			for (int i = 0; i < price.length();) {
				int cp = price.codePointAt(i);
				if (!Character.isWhitespace(cp)) {
					blank = false;
				}
				i += Character.charCount(cp);
			}
			if (blank) {
				price = "0";
			}
		}
		// parseInt needs plain digits. For example, price "1200" with salePrice 3000 and
		// originPrice 5000 formats the values 4200 and 6200.
		priceValue = 0 + Integer.parseInt(price);
		
		if (this.discountPriceText != null) {
			this.discountPriceText.setText(String.format("", Integer.valueOf(priceValue + this.selectedOption.salePrice)));
		}
		
		if (this.sellingPriceText != null) {
			this.sellingPriceText.setText(String.format("", Integer.valueOf(priceValue + this.selectedOption.originPrice)));
			this.sellingPriceText.setPaintFlags(this.sellingPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}
	
	/**
	 * Performs the same computation as refreshPriceForSelection but skips the null checks on the
	 * text views, so onCreate must have bound them and selectedOption must be set.
	 */
	public final void refreshPrices() {
		int priceValue;

		String price = null;
		
		if (paperType == 0) {
			price = PriceFormatter.getPrice(this, false, "", this.selectedOption.productCount * 2);
		} else if (paperType == 1) {
			price = PriceFormatter.getPrice(this, false, "", this.selectedOption.productCount * 2);
		} else if (paperType == 2) {
			price = PriceFormatter.getPrice(this, false, "", this.selectedOption.productCount * 2);
		} else {
			price = PriceFormatter.getPrice(this, false, "", this.selectedOption.productCount * 2);
		}
		
		// A missing or blank price counts as zero
		if (price == null || price.isEmpty()) {
			price = "0";
		} else {
			boolean blank = true;
			for (int i = 0; i < price.length();) {
				int cp = price.codePointAt(i);
				if (!Character.isWhitespace(cp)) {
					blank = false;
				}
				i += Character.charCount(cp);
			}
			if (blank) {
				price = "0";
			}
		}
		priceValue = 0 + Integer.parseInt(price);
		
		this.discountPriceText.setText(String.format("", Integer.valueOf(priceValue + this.selectedOption.salePrice)));
		this.sellingPriceText.setText(String.format("", Integer.valueOf(priceValue + this.selectedOption.originPrice)));
		this.sellingPriceText.setPaintFlags(this.sellingPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}
	
	/**
	 * One option element from the config; each field is read from the attribute of the matching
	 * snake_case name, and a missing int attribute leaves the field at 0.
	 */
	public static class ProductOption {
		public String bookSize;
		public int productCount;
		public int selected;
		public int originPrice;
		public int salePrice;
	}
	
	public class ConfigLoadTask extends AsyncTask<Void, Void, Void> {
		public void onPreExecute() {

		}

		/**
		 * Downloads config.asp into the photocard folder and then parses the copy on disk. This
		 * runs off the main thread, so it writes only designInfo and options and touches no views.
		 */
		public Void doInBackground(Void... params) {
			
			AppUtils.getServerUrl(PhotocardOptionActivity.this);
			String activeUrl = "https://app100.cardshop.example//download/photocard_s2/config.asp";
			Log.i("url_xml", activeUrl);
			String localPath = StoragePaths.photocardFolderPath;
			
			UrlAndDownload.download(new StringBuilder(), localPath, "config.asp", activeUrl);
			try {
				FileInputStream input = new FileInputStream(localPath + "config.asp");
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(input);
				Element root = doc.getDocumentElement();
				
				// Both lists start as the root's children. Each is then narrowed to the children
				// of its own section element. If a section is absent, its list remains the root's
				// children.
				NodeList optionList = root.getChildNodes();
				NodeList productList = root.getChildNodes();
				
				for (int inxProduct = 0; inxProduct < productList.getLength(); inxProduct++) {
					Node n = productList.item(inxProduct);
					if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals("fenralix_product_list"))) {
						productList = productList.item(inxProduct).getChildNodes();
						break;
					}
				}
				
				for (int inxOption = 0; inxOption < optionList.getLength(); inxOption++) {
					Node n = optionList.item(inxOption);
					if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals("fenralix_product_option"))) {
						optionList = optionList.item(inxOption).getChildNodes();
						break;
					}
				}
				
				// Child elements of each product fill designInfo fields, and a later product
				// overwrites scalar values from an earlier one. Each item element adds a cover
				// entry built from its xml and thumb attributes.
				for (int inxProduct = 0; inxProduct < productList.getLength(); inxProduct++) {
					Node n = productList.item(inxProduct);
					if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals("product"))) {
						
						NodeList propertyList = productList
								.item(inxProduct).getChildNodes();
						for (int i = 0; i < propertyList.getLength(); i++) {
							n = propertyList.item(i);
							if ((n.getNodeType() == Node.ELEMENT_NODE)
									&& (n.getNodeName().equals("book_type"))) {
								designInfo.version = n.getTextContent();
							} else if ((n.getNodeType() == Node.ELEMENT_NODE)
									&& (n.getNodeName().equals("name"))) {
								designInfo.fontFace = n.getTextContent();
							} else if ((n.getNodeType() == Node.ELEMENT_NODE)
									&& (n.getNodeName().equals("size"))) {

							} else if ((n.getNodeType() == Node.ELEMENT_NODE)
									&& (n.getNodeName().equals("version"))) {
								// A non-numeric version raises NumberFormatException, which is not
								// among the caught types and propagates out of doInBackground.
								designInfo.pageCount = Integer.parseInt(n
										.getTextContent());
							} else if ((n.getNodeType() == Node.ELEMENT_NODE)
									&& (n.getNodeName().equals("book_content"))) {
								designInfo.fontStyle = n
										.getTextContent();
							} else if ((n.getNodeType() == Node.ELEMENT_NODE)
									&& (n.getNodeName().equals("need_img"))) {
								designInfo.backgroundFile = n
										.getTextContent();
							} else if ((n.getNodeType() == Node.ELEMENT_NODE)
									&& (n.getNodeName().equals("item"))) {
								Element elm = (Element) propertyList
										.item(i);
								BookData.BookAttribute attribute = new BookData.BookAttribute();
								attribute.attrName = elm
										.getAttribute("xml");
								attribute.attrImage = elm
										.getAttribute("thumb");

								designInfo.coverItems.add(attribute);
							}
						}
					}
				}
				
				// Each option element under option_page becomes a ProductOption appended in
				// document order; attributes with other names are ignored.
				for (int inxOption = 0; inxOption < optionList.getLength(); inxOption++) {
					Node n = optionList.item(inxOption);
					if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals("option_page"))) {					
						NodeList propertyList = optionList.item(inxOption).getChildNodes();
						for (int prop = 0; prop < propertyList.getLength(); prop++) {
							n = propertyList.item(prop);
							if ((n.getNodeType() == Node.ELEMENT_NODE) && (n.getNodeName().equals("option"))) {
								NamedNodeMap nodeMap = propertyList.item(prop).getAttributes();
								PhotocardOptionActivity.ProductOption productOption = new PhotocardOptionActivity.ProductOption();
								for (int inxAttr = 0; inxAttr < nodeMap.getLength(); inxAttr++) {
									n = nodeMap.item(inxAttr);
									if ((n.getNodeType() == Node.ATTRIBUTE_NODE) && (n.getNodeName().equals("book_size"))) {
										productOption.bookSize = n.getTextContent();
									} else if ((n.getNodeType() == Node.ATTRIBUTE_NODE) && (n.getNodeName().equals("product_count"))) {
										productOption.productCount = Integer.parseInt(n.getTextContent());
									} else if ((n.getNodeType() == Node.ATTRIBUTE_NODE) && (n.getNodeName().equals("origin_price"))) {
										productOption.originPrice = Integer.parseInt(n.getTextContent());
									} else if ((n.getNodeType() == Node.ATTRIBUTE_NODE) && (n.getNodeName().equals("sale_price"))) {
										productOption.salePrice = Integer.parseInt(n.getTextContent());
									} else if ((n.getNodeType() == Node.ATTRIBUTE_NODE) && (n.getNodeName().equals("selected"))) {
										productOption.selected = Integer.parseInt(n.getTextContent());
									} 
								}
								
								PhotocardOptionActivity.this.options.add(productOption);
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the main thread after the parse. With no options, the radio group stays empty
		 * and no price is shown.
		 */
		public void onPostExecute(Void result) {
			if (!options.isEmpty()) {
				optionGroup.setOrientation(LinearLayout.HORIZONTAL);
				for (int i = 0; i < options.size(); i++) {
					ProductOption option = options.get(i);
					RadioButton button = new RadioButton(PhotocardOptionActivity.this);
					RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(8, 0, 0, 0);
					button.setLayoutParams(params);
					// Using the count as the view id is what lets onCheckedChanged find the option
					// again.
					button.setId(option.productCount);
					button.setTextSize(16.0f);
					button.setTextColor(Color.BLACK);
					button.setText(String.format("", Integer.valueOf(option.productCount)));
					// A selected value of 1 marks the default. It is checked before the listener
					// is attached, so no change callback fires, and the price is refreshed
					// directly instead. If several options are marked, the last one becomes
					// selectedOption.
					if (option.selected == 1) {
						selectedOption = option;
						refreshPriceForSelection();
						button.setChecked(true);
					} else {
						button.setChecked(false);						
					}
					button.setOnCheckedChangeListener(PhotocardOptionActivity.this);
					optionGroup.addView(button);
				}
			}
		}
	}	
	
}
