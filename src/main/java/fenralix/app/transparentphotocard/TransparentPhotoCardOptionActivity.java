/*
 * Lets the user pick the transparent photo card options: a count option and a paper type.
 * ConfigLoadTask downloads a config XML, parses its product entry into designInfo and its options
 * into the options list, and then builds one radio button per option. Choosing an option or a
 * paper type recomputes the two price texts. The make button opens the gallery, and an OK result
 * from it opens CardMakeProductActivity with paperType and designInfo; this screen finishes
 * whatever the result.
 */
package fenralix.app.transparentphotocard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.UrlAndDownload;

import app.model.BookmarkStore;

import app.upload.PhotoCardOptionDialog;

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

import app.photocard.model.ProductConfigReader;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.gallery.GalleryActivity;

import app.render.AppUtils;
import app.render.StoragePaths;

public class TransparentPhotoCardOptionActivity extends FenralixBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set from PhotoCardOptionDialog when it is dismissed; for 0 and 1, both price methods look up
     * "GP" and "SP" respectively.
     */
    public int paperType = 0;  // 0-유광, 1-스파클
    /**
     * Filled from the config's product entries, then from the selected option when make is
     * pressed, and passed on to CardMakeProductActivity.
     */
    public BookData designInfo = new BookData();
    public ImageView backButton;
    public ImageView infoButton;
    public Button makeButton;
    public RadioGroup pageGroup;
    public ImageView paperImage;
    public TextView paperText;
    public TextView discountPriceText;
    public TextView sellingPriceText;
    public ImageView previewImage;
    /**
     * Appended on the background thread in doInBackground and read on the UI thread only from
     * onPostExecute onward.
     */
    public ArrayList<OptionItem> options = new ArrayList<OptionItem>();
    /**
     * Null until an option marked selected is built or the user checks one; updatePaperPrices
     * depends on it being set.
     */
    public OptionItem selectedOption;

    /**
     * Holds the attributes of one option element; a missing attribute leaves its field null or 0,
     * and selected equal to 1 marks the default choice.
     */
    public static class OptionItem {
        public String bookSize;
        public int productCount;
        public int originPrice;
        public int salePrice;
        public int selected;
    }

    public class ConfigLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            AppUtils.getServerUrl(TransparentPhotoCardOptionActivity.this);
            // Saves the config file in the photocard folder and then parses that saved copy, so a
            // failed download leaves whatever file was already there.
            UrlAndDownload.download(new StringBuilder(), StoragePaths.transPhotocardFolderPath, "config.asp",
                    "https://app.photoprint.example//download/transparency_card_s2/config.asp");
            try {
                FileInputStream inputStream = new FileInputStream(StoragePaths.transPhotocardFolderPath + "config.asp");
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(inputStream);
                // Both lists start as the root's children and each loop below descends one level;
                // if the named child is missing, that list stays as the root's children.
                Element lastElement = document.getDocumentElement();
                NodeList optionList = lastElement.getChildNodes();
                NodeList itemList = lastElement.getChildNodes();
                for (int i = 0; i < itemList.getLength(); i++) {		// step into product-config level
                    if (itemList.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            itemList.item(i).getNodeName().equals("fenralix_product_list")) {
                        itemList = itemList.item(i).getChildNodes();
                        break;
                    }
                }
                for (int i = 0; i < optionList.getLength(); i++) {		// step into option-config level
                    if (optionList.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            optionList.item(i).getNodeName().equals("fenralix_product_option")) {
                        optionList = optionList.item(i).getChildNodes();
                        break;
                    }
                }
                // With several product elements, later ones overwrite the single-value fields of
                // designInfo while their item entries pile up in coverItems.
                for (int i = 0; i < itemList.getLength(); i++) {		// each product
                    if (itemList.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            itemList.item(i).getNodeName().equals("product")) {
                        NodeList propList = itemList.item(i).getChildNodes();
                        for (int j = 0; j < propList.getLength(); j++) {
                            Node childNode = propList.item(j);
                            if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("book_type")) {
                                designInfo.version = childNode.getTextContent();
                            } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("name")) {
                                designInfo.fontFace = childNode.getTextContent();
                            } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("size")) {
                                // size is not used
                            } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("version")) {
                                // Text that is not a number throws NumberFormatException, which
                                // the catch below does not list; the same holds for the option
                                // attributes parsed below.
                                designInfo.pageCount = Integer.parseInt(childNode.getTextContent());
                            } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("book_content")) {
                                designInfo.fontStyle = childNode.getTextContent();
                            } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("need_img")) {
                                designInfo.backgroundFile = childNode.getTextContent();
                            } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("item")) {
                                // Each item element adds one cover entry built from its xml and
                                // thumb attributes.
                                Element item = (Element) propList.item(j);
                                BookData.BookAttribute newAttr = new BookData.BookAttribute();
                                newAttr.attrName = item.getAttribute("xml");
                                newAttr.attrImage = item.getAttribute("thumb");
                                designInfo.coverItems.add(newAttr);
                            }
                        }
                    }
                }

                for (int i = 0; i < optionList.getLength(); i++) {		// each option
                    if (optionList.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            optionList.item(i).getNodeName().equals("option_page")) {
                        NodeList optionItems = optionList.item(i).getChildNodes();
                        for (int j = 0; j < optionItems.getLength(); j++) {
                            if (optionItems.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                    optionItems.item(j).getNodeName().equals("option")) {
                                NamedNodeMap optionProps = optionItems.item(j).getAttributes();
                                OptionItem optItem = new OptionItem();
                                // Reads attributes by name, so their order in the XML does not
                                // matter.
                                for (int k = 0; k < optionProps.getLength(); k++) {
                                    Node childNode = optionProps.item(k);
                                    if (childNode.getNodeType() == Node.ATTRIBUTE_NODE && childNode.getNodeName().equals("book_size")) {
                                        optItem.bookSize = childNode.getTextContent();
                                    } else if (childNode.getNodeType() == Node.ATTRIBUTE_NODE && childNode.getNodeName().equals("product_count")) {
                                        optItem.productCount = Integer.parseInt(childNode.getTextContent());
                                    } else if (childNode.getNodeType() == Node.ATTRIBUTE_NODE && childNode.getNodeName().equals("origin_price")) {
                                        optItem.originPrice = Integer.parseInt(childNode.getTextContent());
                                    } else if (childNode.getNodeType() == Node.ATTRIBUTE_NODE && childNode.getNodeName().equals("sale_price")) {
                                        optItem.salePrice = Integer.parseInt(childNode.getTextContent());
                                    } else if (childNode.getNodeType() == Node.ATTRIBUTE_NODE && childNode.getNodeName().equals("selected")) {
                                        optItem.selected = Integer.parseInt(childNode.getTextContent());
                                    }
                                }
                                options.add(optItem);
                            }
                        }
                    }
                }
            } catch (IOException | ParserConfigurationException | SAXException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void results) {
            // With no options parsed, no buttons are built and selectedOption stays null.
            if (options.isEmpty() == false) {
                pageGroup.setOrientation(RadioGroup.HORIZONTAL);
                for (int i = 0; i < options.size(); i++) {
                    OptionItem optItem = options.get(i);
                    RadioButton radioButton = new RadioButton(TransparentPhotoCardOptionActivity.this);
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(8, 0, 0, 0);
                    radioButton.setLayoutParams(params);
                    // The button id is the product count, and onCheckedChanged uses it to find the
                    // option; two options with the same count share an id.
                    radioButton.setId(optItem.productCount);
                    radioButton.setTextSize(16);
                    radioButton.setTextColor(0xff000000);
                    radioButton.setText(String.format("%d장", optItem.productCount));
                    // The default button is checked before the listener is attached, so
                    // onCheckedChanged does not fire for it and the prices are updated here
                    // directly. When several options are marked selected, the last one added ends
                    // up checked and selected.
                    if (optItem.selected == 1) {
                        selectedOption = optItem;
                        updateSelectedPrices();
                        radioButton.setChecked(true);
                    } else {
                        radioButton.setChecked(false);
                    }
                    radioButton.setOnCheckedChangeListener(TransparentPhotoCardOptionActivity.this);
                    pageGroup.addView(radioButton);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent_photocard);

        backButton = findViewById(R.id.imageBack);
        infoButton = findViewById(R.id.imageInfo);
        makeButton = findViewById(R.id.btnMake);
        paperImage = findViewById(R.id.imagePaper);
        paperText = findViewById(R.id.txtPaper);
        discountPriceText = findViewById(R.id.txtDiscountPrice);
        sellingPriceText = findViewById(R.id.txtSellingPrice);
        previewImage = findViewById(R.id.imagePreview);
        pageGroup = findViewById(R.id.rgPage);

        backButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        makeButton.setOnClickListener(this);
        paperImage.setOnClickListener(this);
        paperText.setOnClickListener(this);

        new ConfigLoadTask().execute();
    }

    /**
     * The total is the option price from ProductConfigReader, with null or blank counted as 0. The
     * discount text adds salePrice and the selling text adds originPrice, drawn with
     * strike-through. For example, "1200" with a sale price of 5000 and an origin price of 7000
     * shows 6200 and 8200.
     */
    public final void updateSelectedPrices() {
        String priceCode = paperType == 1 ? "SP" : "GP";
        int productCount = selectedOption.productCount;
        String manufacturePriceStr = ProductConfigReader.getOptionPrice(this, false, priceCode, productCount);
        if (manufacturePriceStr == null || manufacturePriceStr.isEmpty() || manufacturePriceStr.isBlank()) {
            manufacturePriceStr = "0";
        }
        int manufacturePrice = 0;
        int priceTotal = manufacturePrice + Integer.parseInt(manufacturePriceStr);
        if (discountPriceText != null) {
            discountPriceText.setText(String.format("%,d원", priceTotal + selectedOption.salePrice));
        }
        if (sellingPriceText != null) {
            sellingPriceText.setText(String.format("%,d원", priceTotal + selectedOption.originPrice));
            sellingPriceText.setPaintFlags(sellingPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Runs for both unchecking and checking; only the newly checked button whose id matches an
     * option's count changes the selection and refreshes the prices.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        for (int i = 0; i < options.size(); i++) {
            OptionItem optionItem = options.get(i);
            if (optionItem.productCount == buttonView.getId() && isChecked) {
                selectedOption = optionItem;
                updateSelectedPrices();
                updatePaperPrices();
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageBack:
                finish();
                break;
            case R.id.imageInfo:
                Intent infoIntent = new Intent(this, WebViewActivity.class);
                infoIntent.putExtra("TITLE", "상품안내");
                AppUtils.getServerUrl(this);
                String url = "https://app.photoprint.example//service/menu/main/detail/detail_photocard.asp";
                infoIntent.putExtra("URL", url);
                startActivity(infoIntent);
                break;
            case R.id.imagePaper:
            case R.id.txtPaper:
                // The dialog starts on the current paper type; its option is read back on
                // dismissal and sets the preview drawable and the paper label.
                Dialog optionDlg = new PhotoCardOptionDialog(this, paperType);
                optionDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dlg) {
                        PhotoCardOptionDialog sizeDlg = (PhotoCardOptionDialog) dlg;
                        paperType = sizeDlg.option;
                        // 지질 그림 변경
                        if (paperType == 0) {
                            previewImage.setImageResource(R.drawable.transparent_gloss_coating);
                            paperText.setText("유광");
                        } else {
                            previewImage.setImageResource(R.drawable.transparent_sparkle_coating);
                            paperText.setText("스파클");
                        }
                        // Prices show only once an option is selected; before the config has
                        // loaded, or when it has no options, there is none yet.
                        if (selectedOption != null) {
                            updatePaperPrices();
                        }
                    }
                });
                optionDlg.show();
                break;
            // Without a selected option, PAGES carries whatever designInfo.defaultWidth already
            // held.
            case R.id.btnMake:
                Intent intent = new Intent(this, GalleryActivity.class);
                if (selectedOption != null) {
                    // Option values are carried in designInfo fields under other names: bookSize
                    // in thumbnail, productCount in defaultWidth, and the two prices in coverKind
                    // and sizeType. Readers of designInfo must use the same mapping.
                    designInfo.thumbnail = selectedOption.bookSize;
                    designInfo.defaultWidth = selectedOption.productCount;
                    designInfo.coverKind = selectedOption.originPrice;
                    designInfo.sizeType = selectedOption.salePrice;
                }
                intent.putExtra("TYPE", 25);
                intent.putExtra("PAGES", designInfo.defaultWidth);
                startActivityForResult(intent, 0);
                // Bookmarks are cleared as the gallery starts, so that gallery run begins without
                // earlier bookmarks.
                BookmarkStore.bookmarks.clear();
                break;
        }
    }

    /**
     * Computes the same totals as updateSelectedPrices but without null checks on the text views;
     * callers must make sure selectedOption is set.
     */
    public final void updatePaperPrices() {
        String priceCode = paperType == 0 ? "GP" : "SP";
        int productCount = selectedOption.productCount;
        String manufacturePriceStr = ProductConfigReader.getOptionPrice(this, false, priceCode, productCount);
        if (manufacturePriceStr == null || manufacturePriceStr.isEmpty() || manufacturePriceStr.isBlank()) {
            manufacturePriceStr = "0";
        }
        int manufacturePrice = 0;
        int priceTotal = manufacturePrice + Integer.parseInt(manufacturePriceStr);
        discountPriceText.setText(String.format("%,d원", priceTotal + selectedOption.salePrice));
        sellingPriceText.setText(String.format("%,d원", priceTotal + selectedOption.originPrice));
        sellingPriceText.setPaintFlags(sellingPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * The request code is not checked. RESULT_OK moves on to CardMakeProductActivity, and finish
     * runs in every case, so cancelling the gallery also closes this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(this, CardMakeProductActivity.class);
            intent.putExtra("paperType", paperType);
            intent.putExtra("designInfo", designInfo);
            startActivity(intent);
        }
        finish();
    }
}
