/*
 * Shows an ID-photo design picker: a background task downloads a category list and a product list
 * as XML, then builds a row of category tabs and a swipeable gallery of product previews. Choosing
 * a tab sets selectedSize, which filters allProducts into products and rebuilds sizeNames and the
 * price labels. The next button runs OutputTask, which builds a DesignState and its pages for the
 * product at currentIndex and passes them to OutputSelectDuplicationImageActivity. The views are
 * looked up and their listeners wired only in CategoryLoadTask.onPostExecute, so the click
 * handlers depend on that task having finished.
 */
package fenralix.app.output.designid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.model.BookPrice;
import app.model.ContentItem;
import app.model.BookmarkStore;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import app.galrilio.ui.BookInfo;
import fenralix.app.output.OutputSelectDuplicationImageActivity;
import fenralix.app.photoprint.id.PhotoSettingActivity;
import fenralix.app.utils.OneFlingGallery;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;
import app.upload.PhotoPrintOptionDialog;

import app.layoutchange.DesignState;
import app.layoutchange.ItemInfo;

import ui.DesignListLoader;
import ui.DesignXmlLoader;
import ui.PageSpinnerListener;

import image.ImageCallback;
import imageloader.ImageLoader;

import imageloader.DisplayOptions;
import imageloader.DisplayOptions.DisplayOptionsBuilder;
import imageloader.ImageLoaderConfig;
import imageloader.ImageLoaderConfig.ImageLoaderConfigBuilder;

import imagecache.FileNameGenerator;

/**
 * Activity that is also the shared click listener for its buttons, dispatching on view id in
 * onClick.
 */
public class DesignIDSelectActivity extends FenralixBaseActivity implements OnClickListener {

    /**
     * Position of the shown product in products and sizeNames; it is reset to 0 whenever the
     * category changes.
     */
    public int currentIndex;
    LinearLayout categoryLayout;
    RelativeLayout borderLayout;
    public OneFlingGallery gallery;
    public TextView textSelect;
    /**
     * Parsed from category.xml; a tab's index in this list is also its index among
     * categoryLayout's children and the value stored in selectedCategory.
     */
    ArrayList<BookInfo> categories = new ArrayList<>();
    ArrayList<BookData> allProducts = new ArrayList<>();
    /**
     * Subset of allProducts whose book_size matches selectedSize. This list is cleared and
     * refilled in place rather than reassigned, because GalleryAdapter holds the same instance and
     * only sees changes through notifyDataSetChanged.
     */
    ArrayList<BookData> products = new ArrayList<>();
    ArrayList<Pair<String, String>> layouts = new ArrayList<>();
    GalleryAdapter adapter;
    int selectedCategory = 0;
    /**
     * Size key that links a category's "size" value (BookInfo.fontName) to a product's "book_size"
     * value (BookData.thumbnail); it is kept non-null so the equals calls on it cannot throw.
     */
    String selectedSize = "";
    /**
     * Product display names, parallel to products by index; its length bounds next-page navigation
     * and it feeds the design choice dialog.
     */
    public String[] sizeNames;
    int paperTypeIndex = 0;
    ContentItem product = null;
    /**
     * Paper option flags (0 or 1) set when the paper option dialog closes and forwarded both to
     * PhotoSettingActivity and into the DesignState output size fields.
     */
    int frontOption = 0;
    int backOption = 0;

    public static final int NO_INDEX = 0;

    /**
     * Reads the launch extras and starts CategoryLoadTask; no views are bound here, since binding
     * happens after the lists are loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.design_id_select);

        // The paper type and product extras are read only when key_param1 is true; otherwise
        // paperTypeIndex stays 0 and product stays null.
        boolean gallery = getIntent().getBooleanExtra("key_param1", false);
        if (gallery) {
            paperTypeIndex = getIntent().getIntExtra("key_param2", 0);
            product = (ContentItem) getIntent().getSerializableExtra("key_param3");
        }

        // A "Size" extra preselects the matching category once categories are loaded; when it is
        // absent, the category marked selected in the XML is used.
        selectedSize = getIntent().getStringExtra("Size");
        if (selectedSize == null)
            selectedSize = "";

        (new CategoryLoadTask()).execute();
    }

    /**
     * Rebuilds products and sizeNames from allProducts for the current selectedSize, keeping
     * allProducts order. For example, with selectedSize "A" and products sized A, B, A, the result
     * holds the first and third, and sizeNames gets their two names in the same order.
     */
    public static void filterProductsBySize(DesignIDSelectActivity activity) {
        activity.products.clear();
        for (int i = 0; i < activity.allProducts.size(); i++) {
            BookData product = activity.allProducts.get(i);
            if (activity.selectedSize.equals(product.thumbnail))
                activity.products.add(product);
        }

        activity.sizeNames = new String[activity.products.size()];
        for (int i = 0; i < activity.products.size(); i++)
            activity.sizeNames[i] = activity.products.get(i).fontFace;
    }

    /**
     * Recreates every tab from categories, so it is called again after each selection change to
     * repaint the highlight; it needs categoryLayout, which is assigned in
     * CategoryLoadTask.onPostExecute.
     */
    public void buildCategoryTabs() {
        categoryLayout.removeAllViews();

        for (int i = 0; i < categories.size(); i++) {
            View categoryView = new View(this);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            categoryView = inflater.inflate(R.layout.photobook_category_item, null);
            BookInfo category = categories.get(i);
            TextView textCategory = categoryView.findViewById(R.id.txtCategory);
            textCategory.setText(category.title);

            RelativeLayout layout = categoryView.findViewById(R.id.layoutItem);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            // Tabs share the screen width, capped at seven per width. With a 1080 px screen and 4
            // categories each tab is 270 px; with 10 categories each is 1080 / 7 = 154 px by
            // integer division.
            if (categories.size() <= 7)
                layoutParams.width = AppUtils.getScreenWidth(this) / categories.size();
            else
                layoutParams.width = AppUtils.getScreenWidth(this) / 7;
            layout.setLayoutParams(layoutParams);

            // Only the tab at selectedCategory gets the highlight colour and its underline view;
            // all others are greyed with the underline hidden.
            if (i == selectedCategory) {
                ((TextView) categoryView.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
                ((TextView) categoryView.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#222450"));
                categoryView.findViewById(R.id.layoutUnder).setVisibility(View.VISIBLE);
            } else {
                ((TextView) categoryView.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
                ((TextView) categoryView.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#797979"));
                categoryView.findViewById(R.id.layoutUnder).setVisibility(View.GONE);
            }

            final ViewGroup layoutGroup = categoryLayout;
            // The tab's index is stored as its tag so the shared click handler knows which
            // category was tapped.
            categoryView.setTag(Integer.valueOf(i));
            categoryView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected does nothing.
                    int index = (Integer) v.getTag();
                    if (selectedCategory == index)
                        return;

                    selectedCategory = index;
                    BookInfo category = categories.get(index);

                    for (int i = 0; i < layoutGroup.getChildCount(); i++) {
                        if (index == i)
                            continue;

                        View catView = layoutGroup.getChildAt(i);
                        BookInfo categoryInfo = categories.get(i);
                    }

                    // The order matters: the size changes first, then the product list is
                    // refiltered, then currentIndex is reset before updatePrices reads
                    // products.get(currentIndex), and the adapter is notified before the gallery
                    // is moved to the first item.
                    selectedSize = category.fontName;
                    buildCategoryTabs();

                    filterProductsBySize(DesignIDSelectActivity.this);
                    currentIndex = 0;
                    updatePrices();
                    adapter.notifyDataSetChanged();
                    selectPage(0);
                }
            });

            categoryLayout.addView(categoryView);
        }
    }

    @Override
    public void onBackPressed() {
        restartHome(5);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View arg0) {
        // Dispatches clicks from the buttons wired in CategoryLoadTask.onPostExecute.
        switch (arg0.getId()) {
            case R.id.btnBack:
                restartHome(5);
                break;
            case R.id.btnGoNextPage:
                // Next and previous stay within 0 to sizeNames.length - 1 and move the gallery to
                // the new index.
                if (currentIndex < (sizeNames.length - 1))
                    selectPage(++currentIndex);
                break;
            case R.id.btnGoPrevPage:
                if (currentIndex > 0)
                    selectPage(--currentIndex);
                break;
            case R.id.btnNext:
                (new OutputTask()).execute();
                break;
            case R.id.ivPaperSetting:
                // The dialog opens with the current flags, and the two flags are rewritten only
                // when it is dismissed.
                final PhotoPrintOptionDialog optionDialog = new PhotoPrintOptionDialog(this, (backOption > 0), (frontOption > 0));
                optionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        // 상향지 선택
                        if (optionDialog.upperPaper) {
                            frontOption = 1;
                        } else {
                            frontOption = 0;
                        }

                        // 형광지 선택
                        if (optionDialog.brightOn) {
                            backOption = 1;
                        } else {
                            backOption = 0;
                        }
                    }
                });
                optionDialog.show();
                break;
            case R.id.txtSel:
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("증명사진 디자인 선택");
                // Lists the design names in sizeNames; choosing entry which moves the gallery to
                // that same index in products.
                builder.setItems(sizeNames, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if ((gallery != null))
                            gallery.setSelection(which);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
        }
    }

    public DesignIDSelectActivity() {
    }

    /**
     * Moves the gallery to index; before the gallery view has been looked up it does nothing.
     */
    private void selectPage(int index) {
        if ((gallery != null))
            gallery.setSelection(index);
    }

    /**
     * Parses text as an int, returning fallback on bad input: "12" gives 12, "abc" gives fallback,
     * and null also gives fallback because Integer.parseInt throws NumberFormatException for it.
     */
    private static int parseIntOrDefault(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Looks up the price record for the current product's book_size with spaces removed, shows the
     * selling price struck through, and shows either the discount or the event price as the
     * current price. The "#,##0" format groups thousands, so 12000 becomes "12,000".
     */
    public void updatePrices() {
        DecimalFormat formatter = new DecimalFormat("#,##0");

        BookPrice pe = null;
        // With no products, or currentIndex past the end, no lookup is made and pe stays null.
        if (products.size() > currentIndex)
            pe = DesignListLoader.findPrice(this, products.get(currentIndex).thumbnail.replaceAll(" ", ""));
        // A missing price shows an error toast and returns home, while the original price label is
        // blanked.
        if (pe == null) {
            Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            restartHome(5);
        }

        TextView textView = findViewById(R.id.txtOriginalPrice);
        textView.setText(pe == null ? "" : (formatter.format(pe.sellingPrice) + "원"));
        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        String path = StoragePaths.tempPath;

        int size = PageRenderer.DEFAULT_SIZE;

        // Whether one particular other app package is installed decides which price applies below.
        PackageManager pm = getPackageManager();
        boolean isInstalled = true;
        try {
            pm.getPackageInfo("com.abyz.ezphoto", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        // Without a price record, the selling price label is left unchanged.
        if (pe == null)
            return;

        double price = 0;
        if (isInstalled) {
            price = pe.discountPrice;
        } else {
            price = pe.eventPrice;
        }

        textView = findViewById(R.id.txtSellingPrice);
        textView.setText(formatter.format(price) + "원");
    }

    /**
     * Only a successful result for request code 10 continues to PhotoSettingActivity with the
     * paper type, the current product and both paper flags; this activity then finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == 10) {
            Intent intent = new Intent(this, PhotoSettingActivity.class);
            intent.putExtra("key_param2", paperTypeIndex);
            intent.putExtra("key_param3", products.get(currentIndex));
            intent.putExtra("key_param4", frontOption);
            intent.putExtra("key_param5", backOption);

            startActivity(intent);

            finish();
        }
    }

    /**
     * Downloads and parses both XML lists off the main thread, then binds the views and wires
     * listeners on the main thread once both are ready.
     */
    private class CategoryLoadTask extends AsyncTask<Void, Void, Void> {

        private LoadingDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A non-cancelable loading dialog blocks interaction until onPostExecute dismisses it.
            if (progressDialog != null)
                progressDialog.dismiss();

            progressDialog = new LoadingDialog(DesignIDSelectActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Fills categories, selectedCategory, selectedSize, allProducts, products and sizeNames,
         * in that order, so that onPostExecute sees a consistent state.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            // download and parse the category list
            AppUtils.getServerUrl(DesignIDSelectActivity.this);
            // The server response is saved to a local file first and then parsed from that file.
            String categoryFile = StoragePaths.designIdDownloadPath + "category.xml";
            ArrayList<BookInfo> categoryList = new ArrayList<>();
            InputStream categoryStream = null;
            try {
                AppUtils.downloadFile("https://server.example//download/designid/category.asp", categoryFile);
                categoryStream = new FileInputStream(categoryFile);
                NodeList rootNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(categoryStream)
                        .getDocumentElement().getChildNodes();
                // Expected shape: a root element holding category_list, which holds category
                // elements whose child elements carry the values; other nodes are skipped.
                for (int i = 0; i < rootNodes.getLength(); i++) {
                    if (rootNodes.item(i).getNodeType() != Node.ELEMENT_NODE
                            || !rootNodes.item(i).getNodeName().equals("category_list"))
                        continue;

                    NodeList categoryNodes = rootNodes.item(i).getChildNodes();
                    for (int j = 0; j < categoryNodes.getLength(); j++) {
                        if (categoryNodes.item(j).getNodeType() != Node.ELEMENT_NODE
                                || !categoryNodes.item(j).getNodeName().equals("category"))
                            continue;

                        BookInfo category = new BookInfo();
                        NodeList valueNodes = categoryNodes.item(j).getChildNodes();
                        for (int k = 0; k < valueNodes.getLength(); k++) {
                            Node node = valueNodes.item(k);
                            if (node.getNodeType() != Node.ELEMENT_NODE)
                                continue;

                            String name = node.getNodeName();
                            // Category XML values map as follows: size to fontName, name to title,
                            // selected to pageCount, btn_on to author and btn_out to subtitle.
                            if (name.equals("type"))
                                category.type = node.getTextContent();
                            if (name.equals("size"))
                                category.fontName = node.getTextContent();
                            else if (name.equals("name"))
                                category.title = node.getTextContent();
                            else if (name.equals("sort"))
                                parseIntOrDefault(node.getTextContent(), 0);
                            else if (name.equals("selected"))
                                category.pageCount = parseIntOrDefault(node.getTextContent(), 0);
                            else if (name.equals("btn_on"))
                                category.author = node.getTextContent();
                            else if (name.equals("btn_out"))
                                category.subtitle = node.getTextContent();
                        }
                        // Categories are added as they are parsed, so if parsing fails partway,
                        // the categories read before the failure are kept.
                        categoryList.add(category);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }

            // The stream is closed after the try block, so it is closed whether parsing succeeded
            // or failed.
            if (categoryStream != null) {
                try {
                    categoryStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            categories = categoryList;
            // Chooses the selected tab. With no preset size, the first category whose "selected"
            // value is 1 sets selectedSize, and after that any category with the same size wins,
            // so the last match is kept. For example, with sizes A(0), B(1), C(0), tab 1 is chosen
            // with size B. If nothing matches, selectedCategory stays 0.
            for (int i = 0; i < categories.size(); i++) {
                BookInfo category = categories.get(i);
                if ((selectedSize.equals("")) && (category.pageCount == 1)) {
                    selectedCategory = i;
                    selectedSize = category.fontName;
                } else {
                    if (!selectedSize.equals(category.fontName))
                        continue;

                    selectedCategory = i;
                }
            }

            // download and parse the product list
            AppUtils.getServerUrl(DesignIDSelectActivity.this);
            String productFile = StoragePaths.designIdDownloadPath + "config.xml";
            ArrayList<BookData> productList = new ArrayList<>();
            InputStream productStream = null;
            try {
                AppUtils.downloadFile("https://server.example//download/designid/config.asp", productFile);
                productStream = new FileInputStream(productFile);
                NodeList rootNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(productStream)
                        .getDocumentElement().getChildNodes();
                // Expected shape: a root element holding fancy_product_list, which holds product
                // elements whose children give the fields.
                for (int i = 0; i < rootNodes.getLength(); i++) {
                    if (rootNodes.item(i).getNodeType() != Node.ELEMENT_NODE
                            || !rootNodes.item(i).getNodeName().equals("fancy_product_list"))
                        continue;

                    NodeList productNodes = rootNodes.item(i).getChildNodes();
                    for (int j = 0; j < productNodes.getLength(); j++) {
                        // Fresh lists are made for each product, so products never share cover
                        // items or preview URLs.
                        ArrayList<BookData.BookAttribute> coverItems = new ArrayList<>();
                        coverItems.clear();
                        ArrayList<BookData.NameValue> nameValues = new ArrayList<>();
                        nameValues.clear();
                        if (productNodes.item(j).getNodeType() != Node.ELEMENT_NODE
                                || !productNodes.item(j).getNodeName().equals("product"))
                            continue;

                        NodeList valueNodes = productNodes.item(j).getChildNodes();
                        BookData bookData = new BookData();
                        for (int k = 0; k < valueNodes.getLength(); k++) {
                            Node node = valueNodes.item(k);
                            if (node.getNodeType() != Node.ELEMENT_NODE)
                                continue;

                            String name = node.getNodeName();
                            if (name.equals("book_type")) {
                                bookData.bookType = node.getTextContent();
                            } else if (name.equals("book_group")) {
                                bookData.bookGroup = node.getTextContent();
                            } else if (name.equals("book_size")) {
                                bookData.thumbnail = node.getTextContent();
                            } else if (name.equals("version")) {
                                // The version is round-tripped through an int, so "007" is stored
                                // as "7"; non-numeric text throws and ends parsing of the rest of
                                // the list.
                                bookData.version = String.valueOf(Integer.parseInt(node.getTextContent()));
                            } else if (name.equals("size")) {
                                bookData.size = Float.parseFloat(node.getTextContent());
                            } else if (name.equals("name")) {
                                bookData.fontFace = node.getTextContent();
                            } else if (name.equals("book_content")) {
                                bookData.fontStyle = node.getTextContent();
                            } else if (name.equals("origin_price")) {
                                bookData.originPrice = node.getTextContent();
                            } else if (name.equals("sale_price")) {
                                bookData.salePrice = node.getTextContent();
                            } else if (name.equals("need_img")) {
                                bookData.needImage = node.getTextContent();
                            } else if (name.equals("delegate_img")) {
                                // Each img child under delegate_img adds a name/value pair from
                                // its book_size and url attributes; GalleryAdapter shows the url
                                // of the first pair.
                                NodeList imageNodes = node.getChildNodes();
                                for (int m = 0; m < imageNodes.getLength(); m++) {
                                    if (imageNodes.item(m).getNodeType() == Node.ELEMENT_NODE
                                            && imageNodes.item(m).getNodeName().equals("img")) {
                                        Element element = (Element) imageNodes.item(m);
                                        BookData.NameValue nameValue = new BookData.NameValue();
                                        nameValue.name = element.getAttribute("book_size");
                                        nameValue.value = element.getAttribute("url");
                                        nameValues.add(nameValue);
                                    }
                                }
                            } else if (name.equals("item")) {
                                // Each item element becomes one cover item; its layout_xml
                                // attribute is stored as attrName, which OutputTask reads from the
                                // first cover item.
                                BookData.BookAttribute coverItem = new BookData.BookAttribute();
                                Element element = (Element) node;
                                coverItem.attrType = element.getAttribute("type");
                                coverItem.attrCode = element.getAttribute("page_info");
                                coverItem.attrKey = element.getAttribute("background_xml");
                                coverItem.attrName = element.getAttribute("layout_xml");
                                coverItem.attrLabel = element.getAttribute("deco_xml");
                                coverItem.attrImage = element.getAttribute("thumb");
                                coverItems.add(coverItem);
                            }
                        }
                        bookData.coverItems = coverItems;
                        bookData.nameValues = nameValues;
                        productList.add(bookData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (productStream != null) {
                try {
                    productStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // allProducts is replaced, but products is only refilled in place by the filter, so
            // the adapter's reference stays valid.
            allProducts = productList;
            filterProductsBySize(DesignIDSelectActivity.this);

            return null;
        }

        /**
         * Runs on the main thread: it dismisses the loading dialog, then looks up views and wires
         * listeners, which onClick and selectPage depend on.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dismiss is guarded because it can throw IllegalArgumentException if the dialog's
            // window is no longer attached.
            if ((progressDialog != null) && (progressDialog.isShowing()))
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                }

            borderLayout = findViewById(R.id.layoutBorder);
            gallery = findViewById(R.id.gallery);
            gallery.setAlwaysDrawnWithCacheEnabled(true);

            textSelect = findViewById(R.id.txtSel);
            textSelect.setOnClickListener(DesignIDSelectActivity.this);

            findViewById(R.id.btnGoPrevPage).setOnClickListener(DesignIDSelectActivity.this);
            findViewById(R.id.btnGoNextPage).setOnClickListener(DesignIDSelectActivity.this);
            findViewById(R.id.btnBack).setOnClickListener(DesignIDSelectActivity.this);
            findViewById(R.id.btnNext).setOnClickListener(DesignIDSelectActivity.this);
            findViewById(R.id.ivPaperSetting).setOnClickListener(DesignIDSelectActivity.this);

            // Gallery selection changes are handled by PageSpinnerListener, which gets this
            // activity.
            gallery.setOnItemSelectedListener(new PageSpinnerListener(DesignIDSelectActivity.this));
            categoryLayout = findViewById(R.id.layoutCategory);

            // Prices are shown before the adapter is attached; an empty products list leads to the
            // error toast and a return home.
            updatePrices();

            // The adapter is created once and bound to the shared products list; later calls only
            // notify it.
            if (adapter == null) {
                adapter = new GalleryAdapter(DesignIDSelectActivity.this, products);
                gallery.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            // Tabs are built last, after categoryLayout has been looked up.
            buildCategoryTabs();
        }
    }

    /**
     * Builds the print request for the current product in the background, then opens the
     * duplication screen with it.
     */
    private class OutputTask extends AsyncTask<Void, Void, Void> {
        private DesignState outputRequest;
        private boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // photoLoader comes from the base activity and may be null, so it is checked both here
            // and when dismissing.
            if (photoLoader != null) {
                photoLoader.show();
            }
        }

        /**
         * Fills outputRequest from products.get(currentIndex) and the paper flags, then stores the
         * generated pages in the static OutputSelectDuplicationImageActivity.photoList, which must
         * be set before that activity starts.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                String previewXmlFile = StoragePaths.designIdXmlPath;
                String selectedLayout = products.get(currentIndex).coverItems.get(0).attrName;

                outputRequest = new DesignState();
                outputRequest.designType = 22;
                outputRequest.outputWidth = frontOption;
                outputRequest.outputHeight = backOption;
                outputRequest.galriLio = products.get(currentIndex);
                outputRequest.title = products.get(currentIndex).fontStyle;

                // pageCount comes from the item info whose label equals the product's book_size;
                // if several match, the last one wins, and if none match it keeps its default.
                ArrayList<ItemInfo> item = DesignListLoader.loadItemInfos(DesignIDSelectActivity.this);
                for (int i = 0; i < item.size(); i++) {
                    if (item.get(i).label.equals(products.get(currentIndex).thumbnail)) {
                        outputRequest.pageCount = item.get(i).number;
                    }
                }
                boolean flip = true;
                OutputSelectDuplicationImageActivity.photoList = outputRequest.createPages(DesignIDSelectActivity.this, flip);
            } catch (Exception error) {
                error.printStackTrace();
                failed = true;
            } catch (OutOfMemoryError ee) {
                ee.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (photoLoader != null) {
                photoLoader.dismiss();
            }

            if (failed || outputRequest == null) {
                Toast.makeText(DesignIDSelectActivity.this, "처리 중 오류가 발생했습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Bookmarks in the shared static store are cleared before the next screen starts.
            BookmarkStore.bookmarks.clear();

            // The next screen gets the request, the selected size and the layouts filtered for
            // that size.
            Intent intent = new Intent(DesignIDSelectActivity.this, OutputSelectDuplicationImageActivity.class);
            intent.putExtra("Output", outputRequest);
            intent.putExtra("Size", selectedSize);
            intent.putExtra("Layout", DesignXmlLoader.loadLayoutFiltered(DesignIDSelectActivity.this, selectedSize, false));

            startActivity(intent);

            finish();

            // Passing 0 for both animations suppresses the transition animation between the two
            // screens.
            DesignIDSelectActivity.this.overridePendingTransition(0, 0);
        }
    }

    /**
     * Gallery adapter over the shared products list; each item shows the product's first preview
     * image, and each successful load resizes borderLayout.
     */
    private class GalleryAdapter extends BaseAdapter {

        Context context;
        ImageLoader imageLoader;
        DisplayOptions displayOptions;
        ArrayList<BookData> products;
        int thumbPadding = 0;

        /**
         * Also initialises the process-wide ImageLoader with disk and memory caching and a disk
         * cache of 104857600 bytes (100 × 1024 × 1024, or 100 MiB).
         */
        public GalleryAdapter(Context context, ArrayList<BookData> products) {
            this.imageLoader = ImageLoader.getInstance();
            this.thumbPadding = 0;
            this.context = context;
            this.products = products;

            DisplayOptionsBuilder builder = new DisplayOptionsBuilder();
            builder.cacheOnDisk = true;
            builder.cacheInMemory = true;
            builder.imageScaleType = 5;
            builder.resetViewBeforeLoading = false;
            displayOptions = builder.build();

            ImageLoaderConfigBuilder configBuilders = new ImageLoaderConfigBuilder(this.context.getApplicationContext());
            configBuilders.defaultDisplayOptions = displayOptions;
            // The adapter sets up the shared image loader singleton, so this configuration applies
            // to every user of ImageLoader.
            configBuilders.fileNameGenerator = new FileNameGenerator();
            configBuilders.diskCacheSize(104857600);

            ImageLoaderConfig config = configBuilders.build();
            this.imageLoader.init(config);

            // Horizontal padding of 18 dp on each side of every preview.
            thumbPadding = AppUtils.dipToPx(context, 18);
        }

        /**
         * Builds a new ImageView for every position without reusing convertView, and loads the
         * first delegate_img url into it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageView imageView = new ImageView(context);
            String url = products.get(position).nameValues.get(0).value;
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            imageView.setPadding(thumbPadding, 0, thumbPadding, 0);
            ImageLoader.get().load(url).into(imageView, new ImageCallback() {
                @Override
                public void onSuccess() {
                    // Runs once the image is loaded, so the drawable's intrinsic size is available
                    // here.
                    int imgHeight = imageView.getDrawable().getIntrinsicHeight();
                    int imgWidth = imageView.getDrawable().getIntrinsicWidth();

                    // fit the border to the screen width minus margins, keeping the image's aspect ratio
                    ViewGroup.LayoutParams params = borderLayout.getLayoutParams();

                    Display display = getWindowManager().getDefaultDisplay();
                    display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    // The border width is the screen width minus 96 dp, and its height keeps the
                    // image's aspect ratio. For example, on a 1080 px screen at density 3 the
                    // width is 1080 - 288 = 792; a 600×800 image then gives 792 / 600 × 800 = 1056
                    // px. Because borderLayout is shared, whichever load finishes last sets its
                    // size.
                    params.width = size.x - PageRenderer.dpToPx(DesignIDSelectActivity.this, 96.0F);
                    params.height = (int) ((float) params.width / imgWidth * imgHeight);
                    borderLayout.setLayoutParams(params);
                }

                @Override
                public void onError(Exception e) {
                }
            });

            return imageView;
        }

        /**
         * Positions map directly onto the products list, and the position itself serves as the
         * stable id.
         */
        public Object getItem(int position) {
            return products.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            return products.size();
        }
    }
}
