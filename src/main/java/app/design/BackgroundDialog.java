/*
 * Lets the user pick a print background from the designs in allItems. LoadBackgroundTask runs off
 * the UI thread. For each design it makes sure the first cover's background image and design XML
 * are in local storage, downloading any that are missing. It then reads the XML to find the
 * background file named on its first page, recording each new file name in imageFiles and its
 * design in availableItems. When the task ends, a chain of UI-thread handlers waits for the list
 * to have a width, builds a thumbnail grid and reveals it; a tap stores the chosen design's XML
 * name in selectedXml and dismisses the dialog.
 */
package app.design;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndDownload;
import androidx.fragment.app.WeekdaysAndRows;

import calc.MathUtils;

import app.network.ColorProfileUtil;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import util.PathUtil;

import java.io.File;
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

import imagetarget.ImageViewTarget;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.sticker.StickerPage;
import imagerequest.ImageRequestManager;

public class BackgroundDialog extends Dialog {
    
	/**
	 * Designs to offer; LoadBackgroundTask only reads it, and every entry must have at least one
	 * cover item because coverItems.get(0) is used throughout.
	 */
	public ArrayList<BookData> allItems = new ArrayList<>();
    /**
     * Designs that yielded a new background file; appended in the same step as imageFiles, so
     * index i in both lists describes the same thumbnail, which BackgroundClickListener relies on.
     */
    public ArrayList<BookData> availableItems = new ArrayList<>();
    /**
     * Background file names relative to magnetBackgroundPath, without duplicates; its order is the
     * grid order.
     */
    public ArrayList<String> imageFiles = new ArrayList<>();
    
    /**
     * Set to a design's first cover attrName when a thumbnail is tapped; stays empty if the dialog
     * closes any other way.
     */
    public String selectedXml = "";
    /**
     * Thumbnails per row; it divides the cell width and is the modulus that starts rows, so it
     * must be above zero.
     */
    public int columnCount = 1;
    public Context context;
    public LinearLayout layoutList;
    /**
     * Its fontColorName must split on x into at least two parts; showHandler uses them to set the
     * thumbnail aspect.
     */
    public BookData designItem;


	/**
	 * Only context, designItem and column are kept; the grid is built later, after the load task
	 * finishes.
	 */
	public BackgroundDialog(Context context, BookData designItem, StickerPage prevActivity, int column) {
		super(context);
		new ArrayList<>();
		this.context = context;
        this.designItem = designItem;
        columnCount = column;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_background_change_designid);
		// A tap outside the dialog closes it without a selection, leaving selectedXml unchanged.
		setCanceledOnTouchOutside(true);
		layoutList = findViewById(R.id.layoutList);
		((ImageView)findViewById(R.id.btnClose)).setVisibility(View.VISIBLE);
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackgroundDialog.this.dismiss();
            }
        });
		((TextView)findViewById(R.id.txtLoading)).setText("출력 배경을 불러오는 중입니다");
		// Loading starts as soon as the dialog is created; the grid appears only after
		// onPostExecute starts widthCheckHandler.
		new LoadBackgroundTask().execute();	
	}
	
	/**
	 * Fills imageFiles and availableItems on a worker thread, so the UI must not read those lists
	 * until onPostExecute.
	 */
	public class LoadBackgroundTask extends AsyncTask<Void,Void,Void>{

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        public Void doInBackground(Void... arg0) {
            imageFiles.clear();
            for (BookData tempItem : allItems) {
                // The background named by attrKey is handled only if the name is non-null and
                // resolves inside magnetBackgroundPath.
                if (tempItem.coverItems.get(0).attrKey != null
                        && isWithin(StoragePaths.magnetBackgroundPath, StoragePaths.magnetBackgroundPath + tempItem.coverItems.get(0).attrKey)) {
                    File image = new File(StoragePaths.magnetBackgroundPath + tempItem.coverItems.get(0).attrKey);
                    // An existing local file is reused; only missing files are downloaded.
                    if (!image.exists()) {
                        StringBuilder url = new StringBuilder();
                        UrlAndDownload.appendTwo(context, url, "https://files.example/", "/download/magnet_s1/background/");
                        url.append(tempItem.coverItems.get(0).attrKey);
                        PathUtil.downloadTo(new StringBuilder().append(StoragePaths.magnetBackgroundPath), tempItem.coverItems.get(0).attrKey, url.toString());
                    }
                }
                // Same containment check for the XML named by attrName; if it fails, the design is
                // skipped entirely and never reaches availableItems.
                if (tempItem.coverItems.get(0).attrName != null
                        && isWithin(StoragePaths.magnetXmlPath, StoragePaths.magnetXmlPath + tempItem.coverItems.get(0).attrName)) {
                    File xmlFile = new File(StoragePaths.magnetXmlPath + tempItem.coverItems.get(0).attrName);
                    if (!xmlFile.exists()) {
                        StringBuilder url = new StringBuilder();
                        UrlAndDownload.appendTwo(context, url, "https://files.example/", "/download/magnet_s1/xml/");
                        url.append(tempItem.coverItems.get(0).attrName);
                        PathUtil.downloadTo(new StringBuilder().append(StoragePaths.magnetXmlPath), tempItem.coverItems.get(0).attrName, url.toString());
                    }
                    // Only IOException and parser exceptions are caught; the XML must have a book
                    // element under its root, a page element under that, and a src attribute on
                    // every image of that page.
                    try {
                        // Find the background image declared on the first page of the design XML
                        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                        Document document = documentBuilder.parse(new FileInputStream(StoragePaths.magnetXmlPath + tempItem.coverItems.get(0).attrName));
                        Element rootElement = document.getDocumentElement();
                        NodeList rootNodeLists = rootElement.getChildNodes();
                        Node bookNode = null;
                        Node pageNode = null;
                        Node backgroundNode = null;
                        for (int i = 0; i < rootNodeLists.getLength(); i++) {
                            Node node = rootNodeLists.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                // Only the first book child of the root is used; text and comment
                                // nodes are passed over by the element check.
                                if (node.getNodeName().equals("book")) {
                                    bookNode = node;
                                    break;
                                }
                            }
                        }
                        NodeList bookNodeLists = bookNode.getChildNodes();
                        for (int i = 0; i < bookNodeLists.getLength(); i++) {
                            Node node = bookNodeLists.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                // Only the first page of the book is searched for the background.
                                if (node.getNodeName().equals("page")) {
                                    pageNode = node;
                                    break;
                                }
                            }
                        }
                        NodeList pageNodeLists = pageNode.getChildNodes();
                        // The last matching image wins
                        for (int i = 0; i < pageNodeLists.getLength(); i++) {
                            Node node = pageNodeLists.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                if (node.getNodeName().equals("image")) {
                                    NamedNodeMap attributes = node.getAttributes();
                                    // An image counts as the background when its src attribute is
                                    // exactly res:background.
                                    if (attributes.getNamedItem("src").getTextContent().equals("res:background")) {
                                        backgroundNode = node;
                                    }
                                }
                            }
                        }
                        // A design whose first page has no such image is left out of the grid.
                        if (backgroundNode != null) {
                            NamedNodeMap attributes = backgroundNode.getAttributes();
                            // The chosen image must carry a filename attribute naming a file under
                            // magnetBackgroundPath.
                            String filename = attributes.getNamedItem("filename").getTextContent();
                            // Both checks gate imageFiles and availableItems together; if two
                            // designs share one background, only the first is listed, so a tapped
                            // index always maps back to that design.
                            if (isWithin(StoragePaths.magnetBackgroundPath, StoragePaths.magnetBackgroundPath + filename)
                                    && !imageFiles.contains(filename)) {
                                imageFiles.add(filename);
                                File image = new File(StoragePaths.magnetBackgroundPath + filename);
                                if (!image.exists()) {
                                    AppUtils.getServerUrl(context);
                                    // A missing background is fetched with AppUtils.downloadFile
                                    // before the design is listed.
                                    AppUtils.downloadFile("https://files.example/" + "/download/magnet_s1/background/" + filename, StoragePaths.magnetBackgroundPath + filename);
                                }
                                // Added right after its file name so both lists keep the same
                                // length and order.
                                availableItems.add(tempItem);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread after all downloads and parsing, and hands
            // control to the handler chain.
            widthCheckHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes .. segments and resolves symbolic
     * links, then requires the target to start with the base plus a separator. Example: base /d/bg
     * with name ../x gives /d/x, which fails; /d/bg2/a also fails because the prefix is /d/bg/
     * rather than /d/bg; the base itself fails too. Any IOException during resolution yields
     * false.
     */
    private static boolean isWithin(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            // The separator is added only when missing, so a base that already ends in one is not
            // doubled.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    // Waits until the list has been laid out before building it
    public final Handler widthCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The list has no width until the dialog window has been laid out; this re-checks
            // every 50 ms and proceeds once the width is positive.
            if (layoutList.getWidth() <= 0) {
                widthCheckHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                showHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });
    public final Handler showHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Step 0 hides the scroll area and header, then posts step 1 so the grid is built in a
            // later message.
            if (msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                showHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // All three handlers were created in the same constructor and share a looper, so
                // the step 2 reveal queued here runs only after this message has added the whole
                // grid.
                hideHandler.sendEmptyMessage(0);
                layoutList.removeAllViews();
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(metrics);
                // The roundDivideOffset result is split evenly into columnCount cells; the sizes
                // later go through dpToPx, so they are treated as dp. For example, 301 with three
                // columns gives 100, and the remainder is dropped.
                int itemWidth = ColorProfileUtil.roundDivideOffset(metrics.widthPixels, metrics.density, -80) / columnCount;
                // Equal parts give square cells; otherwise the second part must parse as a float,
                // and MathUtils.scaleByRatio derives the height from the first part, that ratio
                // and the width.
                String[] laySize = designItem.fontColorName.split("x");
                int itemHeight = itemWidth;
                if (!laySize[0].equals(laySize[1])) {
                    float layoutRatio = Float.parseFloat(laySize[1]);
                    itemHeight = (int) MathUtils.scaleByRatio(laySize[0], layoutRatio, itemWidth);
                }
                LinearLayout currentTableRow = null;
                for (int i = 0; i < imageFiles.size(); i++) {
                    // A new horizontal row starts at every multiple of columnCount; with three
                    // columns, rows begin at i = 0, 3 and 6.
                    if (i % columnCount == 0) {
                        currentTableRow = new LinearLayout(context);
                        currentTableRow.setOrientation(LinearLayout.HORIZONTAL);
                        layoutList.addView(currentTableRow);
                    }
                    String imagePath = imageFiles.get(i);
                    ImageView image = new ImageView(context);
                    String filePath = CartAndText.append(WeekdaysAndRows.setScaleTypeAndNewBuilder(image, ImageView.ScaleType.FIT_XY), StoragePaths.magnetBackgroundPath, imagePath);
                    // Decodes with twice the cell size as the sampling target; a null result shows
                    // the placeholder drawable instead.
                    Bitmap thumb = PageRenderer.decodeSampledBitmap(filePath, itemWidth * 2, itemHeight * 2);
                    if (thumb != null) {
                        image.setImageBitmap(thumb);
                    } else {
                        CartAndText.setDrawable(context, R.drawable.no_image_camera, image);
                    }
                    // Tag 1 is always 0 here; tag 2 is the shared index into imageFiles and
                    // availableItems that BackgroundClickListener reads.
                    image.setTag(R.string.KEY_PARAM_1, 0);
                    image.setTag(R.string.KEY_PARAM_2, i);
                    image.setOnClickListener(new BackgroundClickListener(BackgroundDialog.this));
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(PageRenderer.dpToPx(context, itemWidth), PageRenderer.dpToPx(context, itemHeight));
                    // Every cell gets a 10 dp top gap, and every cell except the first in its row
                    // also gets a 10 dp left gap.
                    layoutParams.topMargin = PageRenderer.dpToPx(context, 10);
                    if ((i % columnCount) != 0) {
                        layoutParams.leftMargin = PageRenderer.dpToPx(context, 10);
                    }
                    // The black parent shows around the image through its 1-pixel margins on each
                    // side.
                    RelativeLayout root = new RelativeLayout(context);
                    root.setBackgroundColor(Color.parseColor("#000000"));
                    RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, itemWidth), PageRenderer.dpToPx(context, itemHeight));
                    rootParams.setMargins(1, 1, 1, 1);
                    root.addView(image, rootParams);
                    currentTableRow.addView(root, layoutParams);
                }
            } else if (msg.what == 2) {
                // Step 2 reveals the list and header, hides the loading view and stops the loading
                // animation loop.
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler.removeMessages(0);
            }
            return true;
        }
    });
    public final Handler hideHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only forwards to step 2; returning false also lets the handler's own handleMessage
            // run, which does nothing by default.
            showHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Each pass reloads the loading animation into imgLoading, printing any error and carrying on,
     * and reposts itself every 100 ms; it stops only when step 2 removes its pending message.
     */
    public Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                ImageView imageView = findViewById(R.id.imgLoading);
                ImageViewTarget swipeImageTarget = new ImageViewTarget(imageView);
                ImageRequestManager.with(getContext())
                        .load(R.raw.loading_icon)
                        .into(swipeImageTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("LoadingImageHandler", "Cur Image index = 0");
            loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

}
