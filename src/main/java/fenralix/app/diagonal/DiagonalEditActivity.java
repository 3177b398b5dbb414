/*
 * Edits a single multi-photo wall-frame product: it loads the design's slot geometry and icon
 * images, lays out one tappable view per photo slot over a preview, renders a composited bitmap of
 * background, icons, photos and shadow, and saves the frame and its photos to a local cart
 * database together with a PNG thumbnail. onCreate reads the order from the intent and starts
 * PageLoadTask, which builds the design data and downloads missing icons, then calls layoutFrame
 * and applyPhotoCrops and starts RenderTask. The static bookData and the per-instance frame are
 * shared by every task and handler, and photo index i is always paired with slot index i of
 * bookData.frames. selectedIndex links slot highlighting, the edit and replace buttons, and
 * onActivityResult, which writes the returned photo back into that slot.
 */
package fenralix.app.diagonal;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.CartAndText;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.lifecycle.NodeAndFile;

import app.cart.CartStore;

import app.printpreview.ViewUtils;

import app.velrovia.support.DesignItem;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.DiagonalLayoutDialog;
import app.upload.OkMessageDialog;
import app.upload.OptionDialog;

import app.cydavan.download.AntiAliasPaint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.model.BookmarkStore;
import app.model.OrderItem;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import util.PathUtil;

import app.print.PhotoInfo;

import app.download2.DiagonalOrder;
import product.ImageMissingDismissListener;
import app.download2.ProductCatalog;
import app.download2.ProductOption;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.SelectMainActivity;

import app.cydavo.TextBuilder;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

public class DiagonalEditActivity extends FenralixBaseActivity implements View.OnClickListener {

    /**
     * The order being edited; its photos list is indexed in step with bookData.frames by
     * rendering, cropping and saving, so both lists must stay the same length before a save.
     */
    public DiagonalOrder frame;
    /**
     * Holds one ImageView per slot, added in slot order, so a child's index equals its slot index;
     * highlightSlot depends on that.
     */
    public RelativeLayout frameLayout;
    /**
     * Receives each successfully rendered bitmap in RenderTask.onPostExecute.
     */
    public ImageView previewImage;
    /**
     * Static, so it outlives this activity; PageLoadTask builds a new value only when it is null
     * or when a matching cart product is found, and otherwise reuses the value already held.
     */
    public static DiagonalDesignData bookData;
    /**
     * Row id of the CART_INFO entry; it stays 0 for a new edit and becomes the saved row id once
     * SaveCartTask finishes.
     */
    public long   cartIdx = 0;
    /**
     * -1 means no slot is selected; highlightSlot sets it, and onClick forces it to 0 for designs
     * with a single slot.
     */
    public int    selectedIndex = -1;
    /**
     * True while the selected slot shows the highlighted border; a second highlightSlot call with
     * the same index clears the selection.
     */
    public boolean selectedToggled = false;
    /**
     * Design units to preview pixels, recomputed by layoutFrame for the current size and
     * direction.
     */
    public float   widthScale = 1.0f, heightScale = 1.0f;
    /**
     * When true, saves write the cart tables directly instead of going through saveDiagonal, and
     * the back button returns to the cart screen.
     */
    public boolean fromCart;        // set from the intent
    /**
     * Only read here, when SaveCartTask updates an existing cart row, so it must be set before a
     * save from the cart with a positive row id.
     */
    public static OrderItem cartItem;

    // ── init ─────────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagonal_edit);

        // Every later step dereferences frame, so the launching intent must carry this extra.
        frame = (DiagonalOrder) getIntent().getSerializableExtra("DiagonalFrame");

        fromCart = getIntent().getBooleanExtra("fromcart", false);
        // For a new edit cartIdx stays 0 until the first save assigns a row id.
        if (fromCart)
            cartIdx = frame.cartId;

        // Loading runs off the UI thread; click listeners are attached only after it finishes, so
        // onClick can rely on bookData being set.
        new PageLoadTask().execute();
    }

    // ── page load task ────────────────────────────────────────────────────────

    public class PageLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // photoLoader comes from the base activity and may be null, so each task guards its
            // show and dismiss calls.
            if (photoLoader != null) photoLoader.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Only cart edits look up the stored product; a new edit builds its design data
            // straight from frame.
            if (fromCart) {
                // find the cart book that matches this frame
                ArrayList<BookData> cartBooks = ProductCatalog.loadProducts(DiagonalEditActivity.this, true);
                for (int i = 0; i < cartBooks.size(); i++) {
                    // A product matches when its fontStyle equals the design name and the attrType
                    // of its first cover item equals the frame type; the first match wins, so each
                    // product is expected to have at least one cover item.
                    if (cartBooks.get(i).fontStyle.equals(frame.designName) &&
                            cartBooks.get(i).coverItems.get(0).attrType.equals(frame.type)) {
                        frame.book = cartBooks.get(i);
                        // buildDesignData reads frame.book, so the matched product must be
                        // assigned first.
                        bookData = frame.buildDesignData(DiagonalEditActivity.this);
                        break;
                    }
                }
            }

            // Fallback when no product matched or this was not a cart edit and no design data is
            // left from an earlier instance.
            if (bookData == null)
                bookData = frame.buildDesignData(DiagonalEditActivity.this);

            // Icon files are downloaded only when no local copy exists, so each icon is fetched
            // once per device.
            for (int i = 0; i < bookData.iconImages.size(); i++) {
                DiagonalDesignData.ImageItem item = bookData.iconImages.get(i);
                String dstPath = StoragePaths.diagonalIconPath + item.fileName;
                AppUtils.getServerUrl(DiagonalEditActivity.this);
                String srcPath = "https://cdn.example/download/diagonal_s1/icon/" + item.fileName;
                if (!NodeAndFile.exists(dstPath))
                    AppUtils.downloadFile(srcPath, dstPath);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (photoLoader != null) photoLoader.dismiss();
            // The loader is dismissed before this check, so a cancelled task never leaves it on
            // screen.
            if (isCancelled()) return;

            // Listeners are attached only now, after bookData exists, because every handler
            // indexes bookData.frames.
            findViewById(R.id.btnBack).setOnClickListener(DiagonalEditActivity.this);
            findViewById(R.id.btnNext).setOnClickListener(DiagonalEditActivity.this);
            findViewById(R.id.imageOption).setOnClickListener(DiagonalEditActivity.this);
            findViewById(R.id.imageSave).setOnClickListener(DiagonalEditActivity.this);
            findViewById(R.id.layoutPhotoChangeMenu).setOnClickListener(DiagonalEditActivity.this);
            findViewById(R.id.layoutChangeMenu).setOnClickListener(DiagonalEditActivity.this);
            findViewById(R.id.layoutSaveMenu).setOnClickListener(DiagonalEditActivity.this);
            findViewById(R.id.layoutPhotoChange).setOnClickListener(DiagonalEditActivity.this);
            findViewById(R.id.layoutPhotoEdit).setOnClickListener(DiagonalEditActivity.this);

            previewImage = findViewById(R.id.ivPhoto);
            frameLayout  = findViewById(R.id.reImageFrame);

            // Must run before the render so frameLayout has its slot views when RenderTask ends by
            // calling highlightSlot.
            layoutFrame();

            // A positive id occurs only for a cart edit, whose photos keep their saved crops
            // instead of being refitted.
            if (cartIdx > 0) {
                // check if photos are still accessible
                boolean photoGone = false;
                for (PhotoInfo p : frame.photos) {
                    // Photos are not null-checked here, so a saved cart entry must have a photo in
                    // every slot; one photo failing isTempFile is enough to show the warning.
                    if (!p.isTempFile()) { photoGone = true; break; }
                }
                if (photoGone) {
                    // The message tells the user the images were deleted or moved and that the
                    // cart entry must be removed and edited again.
                    OkMessageDialog dlg = new OkMessageDialog(DiagonalEditActivity.this,
                            "사용할 이미지가 삭제되었거나 이동되어 사용하실수 없습니다.\n" +
                                    "장바구니에 있는 원목사선 액자를 삭제하시고 새롭게 편집해 주십시오.");
                    dlg.setOnDismissListener(new ImageMissingDismissListener(DiagonalEditActivity.this));
                    dlg.show();
                }
            } else {
                // New edits refit each photo's crop to its slot before the first render.
                applyPhotoCrops();
            }

            // The preview is rendered in both branches, including when the missing-photo warning
            // is shown.
            RenderTask t = new RenderTask();
            t.execute();
        }
    }

    // ── book / layout category load task ─────────────────────────────────────

    public class BookLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Only "option" does background work; in onPostExecute "layout" relayouts and refits, and
         * any other value also refreshes the info text.
         */
        public String mode;

        public BookLoadTask(String m) { mode = m; }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null) photoLoader.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            if (mode.equals("option")) {
                String localDir  = StoragePaths.diagonalLayoutPath;
                // The layout directory is created if needed, and the layout XML is downloaded only
                // when no local copy exists.
                PageRenderer.ensureDirectory(localDir);
                String fileName  = frame.layoutXml;
                String localPath = PathUtil.joinPath(localDir, fileName);
                if (!new File(localPath).exists()) {
                    AppUtils.getServerUrl(DiagonalEditActivity.this);
                    String url    = "https://cdn.example/download/diagonal_s1/layout/" + fileName;
                    DownloadAndMeasure.download(localDir, fileName, url);
                }

                // An alias of the static bookData, so the parse below edits the shared object in
                // place.
                DiagonalDesignData data = bookData;
                String layoutFile = frame.layoutXml;
                try {
                    // Slots and icons are cleared before parsing so nothing from the previous
                    // layout remains; if parsing throws, both lists stay empty and the photo list
                    // below is cut to zero entries.
                    data.code = layoutFile;
                    data.frames.clear();
                    data.iconImages.clear();
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    // With an empty layout name nothing is parsed and the lists stay empty.
                    if (!data.code.isEmpty()) {
                        data.document = builder.parse(new FileInputStream(StoragePaths.diagonalLayoutPath + data.code));
                        // Only the first book child of the root and that book's first page child
                        // are used; pageNode keeps its prior value if no page element is found.
                        NodeList rootNodes = data.document.getDocumentElement().getChildNodes();
                        for (int i = 0; i < rootNodes.getLength(); i++) {
                            Node node = rootNodes.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                                NodeList bookNodes = node.getChildNodes();
                                for (int j = 0; j < bookNodes.getLength(); j++) {
                                    Node bookNode = bookNodes.item(j);
                                    if (bookNode.getNodeType() == Node.ELEMENT_NODE && bookNode.getNodeName().equals("page")) {
                                        data.pageNode = bookNode;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        NodeList pageNodes = data.pageNode.getChildNodes();
                        // Slots are added in document order, and that order defines the slot
                        // indices used everywhere else.
                        for (int i = 0; i < pageNodes.getLength(); i++) {
                            Node node = pageNodes.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                if (node.getNodeName().equals("imageFrame")) {
                                    DiagonalDesignData.FrameItem item = data.new FrameItem(node);
                                    data.frames.add(item);
                                }
                                // Only image elements whose src attribute is res:icon become
                                // icons; other images on the page are ignored.
                                if (node.getNodeName().equals("image")
                                        && node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                    DiagonalDesignData.ImageItem item = data.new ImageItem(node);
                                    data.iconImages.add(item);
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

                // Resizes the photo list to the new slot count, e.g. two photos with three slots
                // get a null at index 2, while two photos with one slot lose index 1; an empty
                // list is left empty.
                frame.photoCount = bookData.frames.size();
                if (!frame.photos.isEmpty() && frame.photoCount > frame.photos.size()) {
                    for (int i = frame.photos.size(); i < frame.photoCount; i++)
                        frame.photos.add(null);
                } else if (frame.photoCount <= frame.photos.size()) {
                    for (int i = frame.photos.size() - 1; i >= frame.photoCount; i--)
                        frame.photos.remove(i);
                }

                // Placement and crop values are zeroed so applyPhotoCrops in onPostExecute refits
                // every photo to its new slot.
                for (PhotoInfo p : frame.photos) {
                    // empty slots hold null
                    if (p == null) continue;
                    p.flipped  = false;
                    p.scaleX   = 0; p.scaleY   = 0;
                    p.offsetX  = 0; p.offsetY  = 0;
                    p.cropLeft   = 0; p.cropRight  = 0;
                    p.cropTop    = 0; p.cropBottom = 0;
                    bookData.photoData.clear();
                    bookData.photoData.add(p.toSaveData());
                }

                // Downloads any icons of the new layout that have no local copy, as PageLoadTask
                // does.
                for (int i = 0; i < bookData.iconImages.size(); i++) {
                    DiagonalDesignData.ImageItem item = bookData.iconImages.get(i);
                    String dstPath = StoragePaths.diagonalIconPath + item.fileName;
                    AppUtils.getServerUrl(DiagonalEditActivity.this);
                    String srcPath = "https://cdn.example/download/diagonal_s1/icon/" + item.fileName;
                    if (!NodeAndFile.exists(dstPath))
                        AppUtils.downloadFile(srcPath, dstPath);
                }

                // Rematches the cart product and rebuilds bookData from frame, replacing the
                // object parsed above.
                ArrayList<BookData> cartBooks = ProductCatalog.loadProducts(DiagonalEditActivity.this, true);
                for (int i = 0; i < cartBooks.size(); i++) {
                    if (cartBooks.get(i).fontStyle.equals(frame.designName) &&
                            cartBooks.get(i).coverItems.get(0).attrType.equals(frame.type)) {
                        frame.book = cartBooks.get(i);
                        bookData = frame.buildDesignData(DiagonalEditActivity.this);
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (photoLoader != null) photoLoader.dismiss();

            // bookData is rebuilt on the UI thread again before relayout, whichever mode ran.
            bookData = frame.buildDesignData(DiagonalEditActivity.this);

            // Both branches rebuild the slot views and refit the crops; the non-layout branch also
            // refreshes the size, option and price labels.
            if (mode.equals("layout")) {
                layoutFrame();
                applyPhotoCrops();
            } else {
                layoutFrame();
                applyPhotoCrops();
                showFrameInfo();
            }
            // The preview is redrawn for the new layout or options.
            new RenderTask().execute();
        }
    }

    // ── option / layout list load task (shows OptionDialog or DiagonalLayoutDialog) ──

    public class LayoutListTask extends AsyncTask<Void, Void, Void> {
    	public final DiagonalEditActivity activity = DiagonalEditActivity.this;
        public String mode = "";
        /**
         * Keys join the group name and direction type with an underscore, and LinkedHashMap keeps
         * XML order for the dialog; it stays null in option mode.
         */
        public LinkedHashMap<String, ArrayList<DesignItem>> layoutGroups;

        public LayoutListTask(String m) { mode = m; }

        @Override
        public void onPreExecute() {
            if (photoLoader != null) photoLoader.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            if (mode.equals("option")) {
                // Option mode loads the product catalog in the background; the dialog reads the
                // options on the UI thread afterwards.
                ProductCatalog.loadProducts(DiagonalEditActivity.this, false);
            } else if (mode.equals("layout")) {
                LinkedHashMap<String, ArrayList<DesignItem>> groups = new LinkedHashMap<>();
                AppUtils.getServerUrl(DiagonalEditActivity.this);
                // The layout list is downloaded every time before parsing, unlike the per-layout
                // XML files, which are fetched only when missing.
                String localPath = ProductCatalog.getLocalXmlPath("https://cdn.example/download/diagonal_s1/layout.asp");
                AppUtils.downloadFile("https://cdn.example/download/diagonal_s1/layout.asp", localPath);
                try {
                    FileInputStream stream = new FileInputStream(localPath);
                    NodeList groupNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                            .getDocumentElement().getChildNodes();
                    for (int i = 0; i < groupNodes.getLength(); i++) {
                        if (groupNodes.item(i).getNodeType() == Node.ELEMENT_NODE
                                && groupNodes.item(i).getNodeName().equals("group")) {
                            Node group = groupNodes.item(i);
                            // Groups whose display attribute is not on are skipped entirely.
                            if (group.getAttributes().getNamedItem("display").getTextContent().equals("on")) {
                                String groupName = group.getAttributes().getNamedItem("name").getTextContent();
                                NodeList directionNodes = groupNodes.item(i).getChildNodes();
                                for (int j = 0; j < directionNodes.getLength(); j++) {
                                    if (directionNodes.item(j).getNodeType() == Node.ELEMENT_NODE
                                            && directionNodes.item(j).getNodeName().equals("direction")) {
                                        // A group named G with a direction of type width gives the
                                        // key G_width; a repeated key replaces the earlier item
                                        // list.
                                        String groupKey = groupName + "_" + directionNodes.item(j).getAttributes()
                                                .getNamedItem("type").getTextContent();
                                        ArrayList<DesignItem> items = new ArrayList<>();
                                        NodeList itemNodes = directionNodes.item(j).getChildNodes();
                                        for (int k = 0; k < itemNodes.getLength(); k++) {
                                            if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE
                                                    && itemNodes.item(k).getNodeName().equals("item")) {
                                                Node itemNode = itemNodes.item(k);
                                                // Each item keeps only its thumbnail and layout XML
                                                // file names.
                                                DesignItem item = new DesignItem();
                                                item.thumbFile = itemNode.getAttributes().getNamedItem("thumb").getTextContent();
                                                item.xmlFile = itemNode.getAttributes().getNamedItem("xml").getTextContent();
                                                items.add(item);
                                            }
                                        }
                                        groups.put(groupKey, items);
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException | ParserConfigurationException | SAXException e) {
                    e.printStackTrace();
                }
                layoutGroups = groups;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A cancelled task returns before dismissing the loader or opening a dialog.
            if (isCancelled()) return;
            if (photoLoader != null) photoLoader.dismiss();

            if (mode.equals("option")) {
                OptionDialog dlg = new OptionDialog(DiagonalEditActivity.this);
                // The dialog gets the current choices; cartItems and optionItems are the live
                // frame.photos and bookData.frames lists, not copies.
                dlg.sizeItems = ProductCatalog.loadProductOptions(DiagonalEditActivity.this, false);
                dlg.orientation = frame.direction;
                dlg.size = frame.size;
                dlg.finish = frame.option;
                dlg.optionType = frame.type;
                dlg.price = frame.price;
                dlg.cartItems = frame.photos;
                dlg.optionItems = bookData.frames;
                dlg.maxWidth  = bookData.getSwappedDimension(dlg.orientation);
                dlg.maxHeight = bookData.getDimension(frame.direction);
                // Applying the chosen options is left to DesignDialogDismissListener.
                dlg.setOnDismissListener(new DesignDialogDismissListener(LayoutListTask.this));
                dlg.show();
                // The window attributes are changed only after show(), once the dialog has its
                // window.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dlg.getWindow().getAttributes());
                lp.x = 0;
                // Places the dialog 310dp above the bottom edge at full screen width, e.g. a
                // 1920px-tall screen at density 3 gives y = 1920 - 930 = 990.
                lp.y = AppUtils.getScreenHeight(DiagonalEditActivity.this) - AppUtils.dipToPx(DiagonalEditActivity.this, 310f);
                lp.width = AppUtils.getScreenWidth(DiagonalEditActivity.this);
                dlg.getWindow().setAttributes(lp);
            } else {
                DiagonalLayoutDialog dlg = new DiagonalLayoutDialog(DiagonalEditActivity.this);
                dlg.designType  = frame.direction;
                dlg.categoryMap = layoutGroups;
                // The chosen layout is handled by ImageFrameDismissListener.
                dlg.setOnDismissListener(new ImageFrameDismissListener(LayoutListTask.this));
                dlg.show();
            }
        }
    }

    // ── render task ───────────────────────────────────────────────────────────

    public class RenderTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null when rendering fails, which leaves the previous preview on screen.
         */
        public Bitmap rendered = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null) photoLoader.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // This file name is passed to renderPage as the overlay, which lowercases it and
                // loads it from the shadow directory.
                String bg   = ProductCatalog.getFileName(frame.size, frame.type, frame.direction, frame.option, DiagonalEditActivity.this);
                // Renders at full scale with a 1024-pixel limit for loaded images.
                rendered = renderPage(1, DiagonalEditActivity.this, bookData,
                        frame.photos, bg, frame.size);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (photoLoader != null) photoLoader.dismiss();
            if (rendered != null && !rendered.isRecycled())
                previewImage.setImageBitmap(rendered);
            // Passing -1 clears the selection and restores every slot's normal border after a
            // redraw.
            highlightSlot(DiagonalEditActivity.this, -1);
        }
    }

    // ── save cart task ────────────────────────────────────────────────────────

    public class SaveCartTask extends AsyncTask<Void, Void, Void> {
    	public final DiagonalEditActivity activity = DiagonalEditActivity.this;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null) photoLoader.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // The store is opened here and closed through dbHelper after all writes.
            CartStore cartStore = new CartStore(DiagonalEditActivity.this);
            cartStore.open();

            // update scale/offset before storing
            for (int i = 0; i < frame.photos.size(); i++) {
                PhotoInfo p  = frame.photos.get(i);
                float sclX   = 0, sclY = 0;

                if (frame.direction.equals("width")) {
                    // frame dimensions are swapped for width frames
                    float frameW = bookData.frames.get(i).height;
                    // Example: slot width 100 and crop 50..250 give sclX 0.5; with slot left 20,
                    // scaleX = 20 - 50*0.5 = -5, and a 400-wide photo gives scaleY = -5 + 200 =
                    // 195.
                    sclX         = frameW / (p.cropRight - p.cropLeft);
                    float frameH = bookData.frames.get(i).width;
                    sclY         = frameH / (p.cropBottom - p.cropTop);
                    // scaleX and scaleY hold the left and right edges and offsetX and offsetY the
                    // top and bottom edges, which are saved as imageleft, imageright, imagetop and
                    // imagebottom.
                    p.scaleX     = bookData.frames.get(i).left - p.cropLeft * sclX;
                    p.scaleY     = p.scaleX + p.width * sclX;
                    p.offsetX    = bookData.frames.get(i).top - p.cropTop * sclY;
                    p.offsetY    = p.offsetX + p.height * sclY;
                } else {
                    float frameW = bookData.frames.get(i).width;
                    sclX         = frameW / (p.cropRight - p.cropLeft);
                    float frameH = bookData.frames.get(i).height;
                    sclY         = frameH / (p.cropBottom - p.cropTop);

                    // A photo turned 90 or 270 degrees uses its height for the horizontal extent
                    // and its width for the vertical extent.
                    if (p.rotation % 180 != 0) {
                        // photo is turned 90°
                        p.scaleX  = bookData.frames.get(i).left - p.cropLeft * sclX;
                        p.scaleY  = p.scaleX + p.height * sclX;
                        p.offsetX = bookData.frames.get(i).top - p.cropTop * sclY;
                        p.offsetY = p.offsetX + p.width * sclY;
                    } else {
                        p.scaleX  = bookData.frames.get(i).left - p.cropLeft * sclX;
                        p.scaleY  = p.scaleX + p.width * sclX;
                        p.offsetX = bookData.frames.get(i).top - p.cropTop * sclY;
                        p.offsetY = p.offsetX + p.height * sclY;
                    }
                }
            }

            // write back to cart database
            long cid;
            // Cart edits write the three cart tables here; new edits go through saveDiagonal at
            // the end.
            if (fromCart) {
                cid    = cartIdx;
                DiagonalOrder f  = frame;
                ArrayList<PhotoInfo> photos = f.photos;
                // A cart edit without a row id creates a CART_INFO row with count 1 and type 28
                // and logs the add with the price; SQLiteDatabase.insert returns the new row id,
                // or -1 on failure.
                if (cid < 1) {
                    ContentValues cv = new ContentValues();
                    cv.put("count", 1);
                    cv.put("type", 28);
                    cid = cartStore.db.insert("CART_INFO", null, cv);
                    cartStore.logAddToCart(f.price);
                } else {
                    ContentValues cv = new ContentValues();
                    // An existing row only has its upload status, basket number, server number and
                    // path refreshed from the sanitized static cartItem.
                    OrderItem item = PageRenderer.sanitizeSettings(DiagonalEditActivity.this, cartItem);
                    cv.put("upload_status", item.uploadStatus);
                    cv.put("basket_no", item.nameText);
                    cv.put("server_no", item.phoneText);
                    cv.put("url_path", item.addressText);
                    cartStore.db.update("CART_INFO", cv, ViewUtils.joinStringAndLong("idx=", cid), null);
                }

                // write Diagonal_INFO
                ContentValues cv = RowsAndBitmaps.clearRows(cartStore.db, "Diagonal_INFO", ViewUtils.joinStringAndLong("cartidx =", cid), null);
                cv.put("cartidx",    cid);
                cv.put("direction",  f.direction);
                cv.put("size",       f.size);
                cv.put("type",       f.type);
                cv.put("option",     f.option);
                cv.put("back_xml",   f.backXml);
                cv.put("layout_xml", f.layoutXml);
                cv.put("deco_xml",   f.decoXml);
                cv.put("photocnt",   f.photoCount);
                cv.put("price",      f.price);
                cv.put("book_content", f.designName);
                // f.book must be set, which happens when a cart product matches the design name
                // and type.
                cv.put("design_name", f.book.fontFace);
                cartStore.db.insert("Diagonal_INFO", null, cv);

                // rewrite photos
                cartStore.db.delete("Diagonal_FILE", ViewUtils.joinStringAndLong("cartidx =", cid), null);
                for (int i = 0; i < photos.size(); i++) {
                    cv = new ContentValues();
                    cv.put("cartidx",      cid);
                    cv.put("filepath",     photos.get(i).path);
                    cv.put("thumbnailId",  photos.get(i).timestamp);
                    cv.put("rotation",     photos.get(i).rotation);
                    cv.put("imageleft",    photos.get(i).scaleX);
                    cv.put("imageright",   photos.get(i).scaleY);
                    cv.put("imagetop",     photos.get(i).offsetX);
                    cv.put("imagebottom",  photos.get(i).offsetY);
                    cv.put("cropleft",     photos.get(i).cropLeft);
                    cv.put("cropright",    photos.get(i).cropRight);
                    cv.put("croptop",      photos.get(i).cropTop);
                    cv.put("cropbottom",   photos.get(i).cropBottom);
                    // matrix must have at least nine entries, one per column.
                    cv.put("matrixvalue0", photos.get(i).matrix[0]);
                    cv.put("matrixvalue1", photos.get(i).matrix[1]);
                    cv.put("matrixvalue2", photos.get(i).matrix[2]);
                    cv.put("matrixvalue3", photos.get(i).matrix[3]);
                    cv.put("matrixvalue4", photos.get(i).matrix[4]);
                    cv.put("matrixvalue5", photos.get(i).matrix[5]);
                    cv.put("matrixvalue6", photos.get(i).matrix[6]);
                    cv.put("matrixvalue7", photos.get(i).matrix[7]);
                    cv.put("matrixvalue8", photos.get(i).matrix[8]);
                    cv.put("isedit",       photos.get(i).flipped);
                    cartStore.db.insert("Diagonal_FILE", null, cv);
                }
            } else {
                cid = cartStore.saveDiagonal(cartIdx, frame, frame.photos);
            }
            // Later saves and the thumbnail file name use the row id from this save.
            cartIdx = cid;
            cartStore.dbHelper.close();

            // save thumbnail
            try {
                String bg = ProductCatalog.getFileName(frame.size, frame.type, frame.direction, frame.option, DiagonalEditActivity.this);
                Bitmap full = renderPage(1, DiagonalEditActivity.this, bookData,
                        frame.photos, bg, frame.size);
                // Only images whose longer side is over 800 pixels are passed to resizeBitmap with
                // a limit of 800.
                if (Math.max(full.getWidth(), full.getHeight()) > 800)
                    full = AppUtils.resizeBitmap(full, 800);
                File thumbFile = new File(PageRenderer.getDiagonalFileName(cartIdx));
                FileOutputStream fos = new FileOutputStream(thumbFile);
                // PNG ignores the quality argument, so the thumbnail is stored lossless.
                full.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush(); fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (photoLoader != null) photoLoader.dismiss();
            // The dialog appears only after a save that was not cancelled.
            if (isCancelled()) return;

            CartMoveConfirmDialog dlg = new CartMoveConfirmDialog(DiagonalEditActivity.this,
                    "장바구니에 저장이 완료되었습니다");
            dlg.show();
            // The listener is set after show(); the dismiss handler decides where to go next.
            dlg.setOnDismissListener(new CartRedirectDismissListener(SaveCartTask.this));
        }
    }

    // ── rendering ─────────────────────────────────────────────────────────────

    /**
     * @param previewOnly 0 = quarter scale with gray empty slots, 1 = full scale
     */
    public Bitmap renderPage(int previewOnly, Context ctx, DiagonalDesignData data,
                             ArrayList photos, String overlayFile, String pageSize) {

        // Lowercased before the shadow path is built, so the overlay's file name on disk must be
        // lowercase.
        String overlayName = overlayFile.toLowerCase();
        float renderScale;
        int   maxPixels;
        // Preview mode draws at a quarter of design size and loads images up to 512 pixels, while
        // full mode draws at design size with a 1024-pixel limit.
        if (previewOnly == 0) { renderScale = 0.25f; maxPixels = 512; }
        else                  { renderScale = 1.0f;  maxPixels = 1024; }

        AntiAliasPaint paint = new AntiAliasPaint();

        float offX = 0, offY = 0, padRight = 0, padBottom = 0;
        float outW, outH;

        try {
            // determine padding per paper size
            if (pageSize.equals("A1")) {
                // Landscape compares the swapped dimension with the plain one and divides by the
                // longer reference side; sizes other than A1, A2 and A3 keep all margins at 0.
                if (data.getSwappedDimension(frame.direction) > data.getDimension(frame.direction)) {
                    offX = 12 * (data.getSwappedDimension(frame.direction) / 796f);
                    padRight = 12 * (data.getSwappedDimension(frame.direction) / 796f);
                    offY = 12 * (data.getDimension(frame.direction) / 556f);
                    padBottom = 12 * (data.getDimension(frame.direction) / 556f);
                } else {
                    offX = 12 * (data.getSwappedDimension(frame.direction) / 556f);
                    padRight = 12 * (data.getSwappedDimension(frame.direction) / 556f);
                    offY = 12 * (data.getDimension(frame.direction) / 796f);
                    padBottom = 12 * (data.getDimension(frame.direction) / 796f);
                }
            } else if (pageSize.equals("A2")) {
                if (data.getSwappedDimension(frame.direction) > data.getDimension(frame.direction)) {
                    offX = 18 * (data.getSwappedDimension(frame.direction) / 784f);
                    padRight = 18 * (data.getSwappedDimension(frame.direction) / 784f);
                    offY = 18 * (data.getDimension(frame.direction) / 544f);
                    padBottom = 18 * (data.getDimension(frame.direction) / 544f);
                } else {
                    offX = 18 * (data.getSwappedDimension(frame.direction) / 544f);
                    padRight = 18 * (data.getSwappedDimension(frame.direction) / 544f);
                    offY = 18 * (data.getDimension(frame.direction) / 784f);
                    padBottom = 18 * (data.getDimension(frame.direction) / 784f);
                }
            } else if (pageSize.equals("A3")) {
                if (data.getSwappedDimension(frame.direction) > data.getDimension(frame.direction)) {
                    offX = 24 * (data.getSwappedDimension(frame.direction) / 772f);
                    padRight = 24 * (data.getSwappedDimension(frame.direction) / 772f);
                    offY = 24 * (data.getDimension(frame.direction) / 532f);
                    padBottom = 24 * (data.getDimension(frame.direction) / 532f);
                } else {
                    offX = 24 * (data.getSwappedDimension(frame.direction) / 532f);
                    padRight = 24 * (data.getSwappedDimension(frame.direction) / 532f);
                    offY = 24 * (data.getDimension(frame.direction) / 772f);
                    padBottom = 24 * (data.getDimension(frame.direction) / 772f);
                }
            }

            // The output size combines the design dimension, both margins and the render scale.
            outW = DownloadAndMeasure.sumOver(data.getSwappedDimension(frame.direction), offX, padRight, renderScale);
            outH = DownloadAndMeasure.sumOver(data.getDimension(frame.direction), offY, padBottom, renderScale);

        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Bitmap result = null;
        try {
            result = Bitmap.createBitmap((int) outW, (int) outH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            // dx and dy are the margins in output pixels, while fw and fh are the design area at
            // the render scale.
            float dx = offX * renderScale;
            float dy = offY * renderScale;
            float fw = data.getSwappedDimension(frame.direction) * renderScale;
            float fh = data.getDimension(frame.direction) * renderScale;

            // background
            Bitmap bgImg = AppUtils.loadBitmap(StoragePaths.diagonalBackgroundPath + data.getBackgroundFilename(), maxPixels);
            if (bgImg != null) {
                // The background is drawn from (dx, dy) to (2dx + fw, 2dy + fh); e.g. dx 9 and fw
                // 392 cover 9 to 410 across.
                canvas.drawBitmap(bgImg,
                        new Rect(0, 0, bgImg.getWidth(), bgImg.getHeight()),
                        new Rect((int) dx, (int) dy, (int) (dx * 2.0f + fw), (int) (2.0f * dy + fh)),
                        paint);
                // Each loaded bitmap is recycled right after drawing to keep memory low during one
                // render.
                bgImg.recycle();
            }

            Paint p = new Paint();
            p.setColor(Color.parseColor("#b3b3b3"));
            // Only the preview gets a flat gray design area under the icons and photos.
            if (previewOnly == 0) {
                canvas.drawRect(dx, dy, dx + fw, dy + fh, p);
            }

            // icon images: "low" = behind photos
            for (int i = 0; i < data.iconImages.size(); i++) {
                DiagonalDesignData.ImageItem icon = data.iconImages.get(i);
                if (!icon.itemId.contains("low"))
                    continue;
                float iL = (icon.left + offX) * renderScale;
                float iT = (icon.top  + offY) * renderScale;
                float iW = icon.width  * renderScale;
                float iH = icon.height * renderScale;

                Bitmap iconImg = AppUtils.loadBitmap(StoragePaths.diagonalIconPath + icon.fileName, maxPixels);
                if (iconImg != null) {
                    canvas.drawBitmap(iconImg,
                            new Rect(0, 0, iconImg.getWidth(), iconImg.getHeight()),
                            new Rect((int) iL, (int) iT, (int) (iL + iW), (int) (iT + iH)),
                            paint);
                    iconImg.recycle();
                }
            }

            // render each photo slot
            for (int i = 0; i < data.frames.size(); i++) {
                float pL, pT, pW, pH;

                // Width frames swap each slot's width and height, and below its left and top, to
                // match the rotated page.
                float rawW = frame.direction.equals("width")
                        ? data.frames.get(i).height
                        : data.frames.get(i).width;
                float rawH = frame.direction.equals("width")
                        ? data.frames.get(i).width
                        : data.frames.get(i).height;

                // A slot with a negative left spans the full page width from the margin; otherwise
                // its width is clipped at the page edge, e.g. x 700 with width 200 on an 800-wide
                // page draws 100 at scale.
                if (data.frames.get(i).left < 0) {
                    pL = dx;
                    pW = data.getSwappedDimension(frame.direction) * renderScale;
                    if (data.frames.get(i).left + rawW > data.getSwappedDimension(frame.direction))
                        pW = data.getSwappedDimension(frame.direction) * renderScale;
                } else {
                    float px = frame.direction.equals("width")
                            ? data.frames.get(i).top
                            : data.frames.get(i).left;
                    pL = (px + offX) * renderScale;
                    pW = rawW * renderScale;
                    if (px + rawW > data.getSwappedDimension(frame.direction))
                        pW = (data.getSwappedDimension(frame.direction) - px) * renderScale;
                }

                // Vertical counterpart: a negative top fills the full page height, and otherwise
                // the height is clipped at the bottom edge.
                if (data.frames.get(i).top < 0) {
                    pT = dy;
                    pH = data.getDimension(frame.direction) * renderScale;
                    if (data.frames.get(i).top + rawH > data.getDimension(frame.direction))
                        pH = data.getDimension(frame.direction) * renderScale;
                } else {
                    float py = frame.direction.equals("width")
                            ? data.frames.get(i).left
                            : data.frames.get(i).top;
                    pT = (py + offY) * renderScale;
                    pH = rawH * renderScale;
                    if (py + rawH > data.getDimension(frame.direction))
                        pH = (data.getDimension(frame.direction) - py) * renderScale;
                }

                // draw photo or placeholder
                if (i < photos.size()) {
                    Bitmap placeholder;
                    Rect   placeholderRect;
                    PhotoInfo photo = (PhotoInfo) photos.get(i);

                    if (photo == null) {
                        // Empty slots in the preview get a darker gray border around a lighter
                        // fill.
                        if (previewOnly == 0) {
                            // gray frame border
                            int rectL = (int) pL;
                            int rectT = (int) pT;
                            int rectR = (int) (pL + pW);
                            int rectB = (int) (pT + pH);
                            p.setColor(Color.parseColor("#b3b3b3"));
                            canvas.drawRect(rectL, rectT, rectR, rectB, p);
                            p.setColor(Color.parseColor("#e6e6e6"));
                            canvas.drawRect(rectL + 1, rectT + 1, rectR - 2, rectB - 2, p);
                        } else {
                            // center gray placeholder image
                            p.setColor(Color.parseColor("#b5b5b5"));
                            canvas.drawRect((int) pL, (int) pT, (int) (pL + pW), (int) (pT + pH), p);
                            placeholder     = AppUtils.loadResourceBitmap(ctx, R.drawable.gray_blank_image, 512);
                            placeholderRect = new Rect(0, 0, placeholder.getWidth(), placeholder.getHeight());
                            // Full scale shows the placeholder as a centered square of the shorter
                            // side, e.g. 300 by 200 moves pL right by 50 and sets pW to 200.
                            if (pW > pH) {
                                pL = pL + (pW - pH) / 2f;
                                pW = pH;
                            } else {
                                pT = pT + (pH - pW) / 2f;
                                pH = pW;
                            }
                            canvas.drawBitmap(placeholder, placeholderRect,
                                    new Rect((int) pL, (int) pT, (int) (pL + pW), (int) (pT + pH)), paint);
                            placeholder.recycle();
                        }
                    } else {
                        // Checked photos switch to a file whose path ends in _.jpg; the suffix
                        // check keeps it from being added twice, and the change stays on the photo
                        // object.
                        if (photo.checked && !photo.path.endsWith("_.jpg")) photo.path = photo.path + "_.jpg";
                        File f = new File(photo.path);
                        // If the photo file is missing, the slot keeps whatever was drawn beneath
                        // it.
                        if (f.exists()) {
                            // Only the preview refits the crop to the slot; full scale, used by
                            // the tasks here, keeps the stored crop.
                            if (previewOnly == 0) {
                                photo.updateRotationAndSize();
                                photo.computeCropRect(rawW, rawH);
                            }
                            Bitmap full  = AppUtils.loadBitmapRotated(photo.path, maxPixels, photo.getRotation());
                            // The crop is stored in oriented photo pixels, so ratio maps it onto
                            // the smaller loaded bitmap, e.g. 4000 wide loaded at 1024 gives 0.256
                            // and cropLeft 1000 becomes srcX 256.
                            float ratio  = (float) full.getWidth() / photo.getOrientedWidth();
                            int   srcX   = (int) (photo.cropLeft   * ratio);
                            int   srcY   = (int) (photo.cropTop    * ratio);
                            int   srcW   = (int) ((photo.cropRight - photo.cropLeft) * ratio);
                            int   srcH   = (int) ((photo.cropBottom - photo.cropTop) * ratio);
                            // The source rectangle is clamped to the bitmap so rounding or an
                            // oversized crop cannot read outside it.
                            if (srcX < 0) srcX = 0;
                            if (srcY < 0) srcY = 0;
                            if (srcX + srcW > full.getWidth())  srcW = full.getWidth() - srcX;
                            if (srcY + srcH > full.getHeight()) srcH = full.getHeight() - srcY;
                            canvas.drawBitmap(full,
                                    new Rect(srcX, srcY, srcX + srcW, srcY + srcH),
                                    new Rect((int) pL, (int) pT, (int) (pL + pW), (int) (pT + pH)),
                                    paint);
                            full.recycle();
                        }
                    }
                }
            }

            // icon images: "high" = in front of photos
            for (int i = 0; i < data.iconImages.size(); i++) {
                DiagonalDesignData.ImageItem icon = data.iconImages.get(i);
                // Icons whose itemId contains high are drawn over the photos; an id containing
                // both words is drawn in both passes.
                if (!icon.itemId.contains("high"))
                    continue;
                float iL = (icon.left + offX) * renderScale;
                float iT = (icon.top  + offY) * renderScale;
                float iW = icon.width  * renderScale;
                float iH = icon.height * renderScale;

                Bitmap iconImg = AppUtils.loadBitmap(StoragePaths.diagonalIconPath + icon.fileName, maxPixels);
                if (iconImg != null) {
                    canvas.drawBitmap(iconImg,
                            new Rect(0, 0, iconImg.getWidth(), iconImg.getHeight()),
                            new Rect((int) iL, (int) iT, (int) (iL + iW), (int) (iT + iH)),
                            paint);
                    iconImg.recycle();
                }
            }

            // full scale: redraw the inner area over a light gray background
            if (previewOnly == 1) {
                Bitmap inner = Bitmap.createBitmap(result,
                        (int) offX, (int) offY,
                        (int) (outW - offX * 2), (int) (outH - offY * 2));
                canvas.drawColor(Color.parseColor("#efefef"));
                canvas.drawBitmap(inner,
                        new Rect(0, 0, inner.getWidth(), inner.getHeight()),
                        new Rect((int) offX, (int) offY,
                                (int) (outW - offX), (int) (outH - offY)),
                        paint);
                inner.recycle();
            }

            // overlay shadow
            Bitmap overlay = AppUtils.loadBitmap(StoragePaths.diagonalShadowPath + overlayName, maxPixels);
            if (overlay != null) {
                canvas.drawBitmap(overlay,
                        new Rect(0, 0, overlay.getWidth(), overlay.getHeight()),
                        new Rect(0, 0, (int) outW, (int) outH),
                        paint);
                overlay.recycle();
            }

        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    // ── slot highlight ────────────────────────────────────────────────────────

    public static void highlightSlot(DiagonalEditActivity activity, int index) {
        // A new index resets the toggle; calling twice with the same index highlights the slot and
        // then clears the selection back to -1.
        if (index != activity.selectedIndex) {
            activity.selectedToggled = false;
            activity.selectedIndex   = index;
        }
        // Passing -1 matches no child, so every slot gets the normal border.
        for (int i = 0; i < activity.frameLayout.getChildCount(); i++) {
            if (i == activity.selectedIndex) {
                if (!activity.selectedToggled) {
                    activity.frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
                    activity.selectedToggled = true;
                } else {
                    activity.frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                    activity.selectedToggled = false;
                    activity.selectedIndex   = -1;
                }
            } else {
                activity.frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
            }
        }
    }

    // ── frame layout preview ──────────────────────────────────────────────────

    public final void layoutFrame() {
        // Any selection is cleared because the slot views are rebuilt below.
        selectedIndex = -1;
        showFrameInfo();

        // Screen space for the preview is the width minus 48dp, and the height minus the status
        // bar, 180dp and 48dp.
        float displayW = AppUtils.getScreenWidth(this) - AppUtils.dipToPx(this, 48f);
        float displayH = AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) - AppUtils.dipToPx(this, 180f)
                - AppUtils.dipToPx(this, 48f);

        float sheetW, sheetH;
        // The reference sheet is 580 by 820 for width frames and 820 by 580 otherwise.
        if (frame.direction.equals("width")) { sheetW = 580f; sheetH = 820f; }
        else                                  { sheetH = 580f; sheetW = 820f; }
        float sheetAspect = sheetW / sheetH;

        float fitW, fitH;
        // Example: width direction with aspect 580/820 = 0.707 and a 1000 by 1500 area gives 1.5 >
        // 0.707, so fitW = 1000 and fitH = 707.
        if (displayH / displayW > sheetAspect) {
            fitH = displayW * sheetAspect;
            fitW = displayW;
        } else {
            fitW = displayH / sheetAspect;
            fitH = displayH;
        }

        float paperW, paperH, padX = 0, padY = 0;
        if (frame.size.equals("A1")) {
            if (frame.direction.equals("width")) {
                paperW = 796f; paperH = 556f; padX = 12f; padY = 12f;
                // Scale is preview pixels per paper unit divided by the design dimension, e.g.
                // fitW 1000 and sheetH 820 with paperW 796 give 970.7 divided by the swapped
                // dimension.
                widthScale  = (fitW / sheetH * paperW) / bookData.getSwappedDimension(frame.direction);
                heightScale = (fitH / sheetW * paperH) / bookData.getDimension(frame.direction);
            } else {
                paperW = 556f; paperH = 796f; padX = 12f; padY = 12f;
                widthScale  = (fitW / sheetH * paperW) / bookData.getSwappedDimension(frame.direction);
                heightScale = (fitH / sheetW * paperH) / bookData.getDimension(frame.direction);
            }
        } else if (frame.size.equals("A2")) {
            if (frame.direction.equals("width")) {
                paperW = 784f; paperH = 544f; padX = 18f; padY = 18f;
                widthScale  = (fitW / sheetH * paperW) / bookData.getSwappedDimension(frame.direction);
                heightScale = (fitH / sheetW * paperH) / bookData.getDimension(frame.direction);
            } else {
                paperW = 544f; paperH = 784f; padX = 18f; padY = 18f;
                widthScale  = (fitW / sheetH * paperW) / bookData.getSwappedDimension(frame.direction);
                heightScale = (fitH / sheetW * paperH) / bookData.getDimension(frame.direction);
            }
        } else {
            if (frame.direction.equals("width")) {
                paperW = 772f; paperH = 532f; padX = 24f; padY = 24f;
                widthScale  = (fitW / sheetH * paperW) / bookData.getSwappedDimension(frame.direction);
                heightScale = (fitH / sheetW * paperH) / bookData.getDimension(frame.direction);
            } else {
                paperW = 532f; paperH = 772f; padX = 24f; padY = 24f;
                widthScale  = (fitW / sheetH * paperW) / bookData.getSwappedDimension(frame.direction);
                heightScale = (fitH / sheetW * paperH) / bookData.getDimension(frame.direction);
            }
        }

        // The paper border in preview pixels, e.g. padX 24 with fitW 1000 and sheetH 580 gives
        // about 41.4.
        float previewPadX = (fitW / sheetH) * padX;
        float previewPadY = (fitH / sheetW) * padY;

        RelativeLayout container = findViewById(R.id.reFrame);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
        lp.width  = (int) fitW;
        lp.height = (int) fitH;
        container.setLayoutParams(lp);

        // Old slot views are removed so child indices match the rebuilt slot indices.
        frameLayout.removeAllViews();

        for (int i = 0; i < bookData.frames.size(); i++) {
            float slotW  = bookData.frames.get(i).width;
            float slotH  = bookData.frames.get(i).height;
            float slotL  = bookData.frames.get(i).left;
            float slotT  = bookData.frames.get(i).top;
            float viewW, viewH, viewX, viewY;

            // Width frames swap each slot's size and position before scaling, as renderPage does.
            if (frame.direction.equals("width")) {
                viewW = bookData.frames.get(i).height * widthScale;
                viewH = bookData.frames.get(i).width  * heightScale;
                viewX = bookData.frames.get(i).top    * widthScale  + previewPadX;
                viewY = bookData.frames.get(i).left   * heightScale + previewPadY;
            } else {
                viewW = bookData.frames.get(i).width  * widthScale;
                viewH = bookData.frames.get(i).height * heightScale;
                viewX = bookData.frames.get(i).left   * widthScale  + previewPadX;
                viewY = bookData.frames.get(i).top    * heightScale + previewPadY;
            }

            ImageView slot = new ImageView(this);
            frameLayout.addView(slot);
            // addView gives the child RelativeLayout params, so the cast holds.
            RelativeLayout.LayoutParams slotLp = (RelativeLayout.LayoutParams) slot.getLayoutParams();
            slotLp.width       = (int) viewW;
            slotLp.height      = (int) viewH;
            slotLp.leftMargin  = (int) viewX;
            slotLp.topMargin   = (int) viewY;
            slot.setLayoutParams(slotLp);
            // The tag stores the slot index on the view.
            slot.setTag(i);
        }
    }

    public final void showFrameInfo() {
        ((TextView) findViewById(R.id.txtSize)).setText(frame.size);

        // The lookup key joins size, type, direction and option with underscores, e.g. A2, frame,
        // width and X give A2_frame_width_X.
        String key = CartAndText.append(
                TextBuilder.concatToBuilder(frame.size, "_", frame.type, "_", frame.direction),
                "_", frame.option);
        // An empty option map is reloaded synchronously on the UI thread before the lookup.
        if (ProductCatalog.blankValues.isEmpty()) {
            ProductCatalog.reloadCatalog(this, false);
        }
        ((TextView) findViewById(R.id.txtOption)).setText(" " + ProductCatalog.blankValues.get(key));

        // Frames of type frame hide the paper label; every other type shows a fixed mat label.
        if (frame.type.equals("frame")) {
            findViewById(R.id.txtPaper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtPaper).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtPaper)).setText("/ 매트");
        }
        ((TextView) findViewById(R.id.txtPrice)).setText(String.format("%,d", frame.price) + "원");
    }

    // ── photo crop recalculation ──────────────────────────────────────────────

    public final void applyPhotoCrops() {
        // The album cache is loaded first when it is null or empty.
        if (PhotoCache.items == null || PhotoCache.items.size() < 1)
            PhotoCache.loadAlbums(this);

        // Each photo is refitted to the slot with the same index, so the list must not be longer
        // than bookData.frames.
        for (int i = 0; i < frame.photos.size(); i++) {
            PhotoInfo p = frame.photos.get(i);
            if (p != null) {
                p.updateRotationAndSize();
                // Width frames pass the slot's height as the target width and its width as the
                // target height.
                float w = frame.direction.equals("width")
                        ? bookData.frames.get(i).height
                        : bookData.frames.get(i).width;
                float h = frame.direction.equals("width")
                        ? bookData.frames.get(i).width
                        : bookData.frames.get(i).height;
                p.computeCropRect(w, h);
            }
        }
    }

    // ── action result ─────────────────────────────────────────────────────────

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the frame unchanged.
        if (resultCode != RESULT_OK) return;

        // An edited photo replaces the slot still selected from when the editor was opened, then
        // the preview is redrawn.
        if (requestCode == 10) {
            // single photo returned from DiagonalPhotoEditActivity
            PhotoInfo photo = (PhotoInfo) data.getSerializableExtra("key_param1");
            if (photo != null) {
                frame.photos.set(selectedIndex, photo);
                new RenderTask().execute();
            }

        } else if (requestCode == 11) {
            // single photo returned from SelectMainActivity
            PhotoInfo photo = (PhotoInfo) data.getSerializableExtra("SelFile");
            if (photo == null) return;

            // A newly picked photo has its crop fitted to the selected slot's size before it is
            // stored.
            photo.updateRotationAndSize();
            float targetW, targetH;
            if (frame.direction.equals("width")) {
                targetW = bookData.frames.get(selectedIndex).height;
                targetH = bookData.frames.get(selectedIndex).width;
            } else {
                targetW = bookData.frames.get(selectedIndex).width;
                targetH = bookData.frames.get(selectedIndex).height;
            }
            photo.computeCropRect(targetW, targetH);
            frame.photos.set(selectedIndex, photo);
            new RenderTask().execute();
        }
    }

    @Override
    public void onBackPressed() {
        // The prompt names the cart or the design selection depending on where the edit came from.
        String message = fromCart
                ? "편집을 취소하고\n장바구니로 이동하시겠습니까?"
                : "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";
        Dialog dialog = new LabeledConfirmDialog(this, message, "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // Nothing happens unless the confirm button closed the dialog.
                if (((LabeledConfirmDialog) di).confirmed) {
                    if (fromCart) {
                        startActivity(new Intent(DiagonalEditActivity.this, CartActivity.class));
                        finish();
                        // Disables the transition animation so the switch is immediate.
                        overridePendingTransition(0, 0);
                    } else {
                        Intent intent = new Intent(DiagonalEditActivity.this, DiagonalFrameDesignSelectActivity.class);
                        intent.putExtra("size", frame.size);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                        // Bookmarks are cleared only when going back to design selection.
                        BookmarkStore.bookmarks.clear();
                    }
                }
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        // When the UI goes to the background,
        // edits are saved unless the preference is switched off, and it defaults to on.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Boolean autoSave = getSharedPreferences("fenralix_photo", MODE_PRIVATE)
                    .getBoolean("edit_auto_save_check", true);
            if (autoSave) {
                // Goes through the same checks as the save buttons, so any empty slot stops the
                // save and shows a toast.
                saveEdits();
            }
        }
    }

    // ── click handler ─────────────────────────────────────────────────────────

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;

            // Both buttons start the same validated save.
            case R.id.btnNext:
            case R.id.imageSave:
                saveEdits();
                break;

            case R.id.imageOption:
                // Loads the catalog in the background and then shows the option dialog.
                new LayoutListTask("option").execute();
                break;

            case R.id.layoutChangeMenu: {
                // Designs with several slots need a selection first, while a single-slot design
                // selects slot 0 automatically.
                if (bookData.frames == null) return;
                if (bookData.frames.size() != 1) {
                    if (selectedIndex < 0 || selectedIndex > bookData.frames.size()) {
                        Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    selectedIndex = 0;
                }
                // The last option whose size matches frame.size sets sizeInfo, so a matching
                // option must exist and its text must end in three characters that are dropped
                // before the x split.
                ArrayList<ProductOption> options = ProductCatalog.loadProductOptions(this, false);
                String sizeInfo = "";
                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i).bookSize.equals(frame.size))
                        sizeInfo = options.get(i).sizeInfo;
                }
                sizeInfo = sizeInfo.substring(0, sizeInfo.length() - 3);
                String[] dims = sizeInfo.split("x");
                Float.parseFloat(dims[0]);
                Float.parseFloat(dims[1]);
                frame.direction.equals("width");
                int minW, minH;
                // The minimum size passed to the editor is the slot's size, swapped for width
                // frames.
                if (frame.direction.equals("width")) {
                    minW = (int) bookData.frames.get(selectedIndex).height;
                    minH = (int) bookData.frames.get(selectedIndex).width;
                } else {
                    minW = (int) bookData.frames.get(selectedIndex).width;
                    minH = (int) bookData.frames.get(selectedIndex).height;
                }

                // The editor gets the photo and the slot geometry; its result returns with request
                // code 10.
                Intent slideIntent = new Intent(this, DiagonalPhotoEditActivity.class);
                slideIntent.putExtra("key_param1",   frame.photos.get(selectedIndex));
                slideIntent.putExtra("FRAME_TYPE",   frame.type);
                slideIntent.putExtra("FRAME_LEFT",   bookData.frames.get(selectedIndex).left);
                slideIntent.putExtra("FRAME_TOP",    bookData.frames.get(selectedIndex).top);
                slideIntent.putExtra("FRAME_WIDTH",  bookData.getSwappedDimension(frame.direction));
                slideIntent.putExtra("FRAME_HEIGHT", bookData.getDimension(frame.direction));
                slideIntent.putExtra("MIN_WIDTH",    minW);
                slideIntent.putExtra("MIN_HEIGHT",   minH);
                slideIntent.putExtra("IMAGE_MODE",   1);
                startActivityForResult(slideIntent, 10);
                break;
            }

            case R.id.layoutPhotoChangeMenu: {
                // Same selection rule as the edit button; a single-slot design selects slot 0
                // automatically.
                if (bookData.frames == null) return;
                if (bookData.frames.size() != 1) {
                    if (selectedIndex < 0 || selectedIndex > bookData.frames.size()) {
                        Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    selectedIndex = 0;
                }
                ArrayList<ProductOption> options = ProductCatalog.loadProductOptions(this, false);
                String sizeInfo = "";
                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i).bookSize.equals(frame.size))
                        sizeInfo = options.get(i).sizeInfo;
                }
                sizeInfo = sizeInfo.substring(0, sizeInfo.length() - 3);
                String[] dims = sizeInfo.split("x");
                Float.parseFloat(dims[0]);
                Float.parseFloat(dims[1]);
                frame.direction.equals("width");
                int minW, minH;
                if (frame.direction.equals("width")) {
                    minW = (int) bookData.frames.get(selectedIndex).height;
                    minH = (int) bookData.frames.get(selectedIndex).width;
                } else {
                    minW = (int) bookData.frames.get(selectedIndex).width;
                    minH = (int) bookData.frames.get(selectedIndex).height;
                }

                // Bookmarks are cleared before the picker opens.
                BookmarkStore.bookmarks.clear();
                Intent photoIntent = new Intent(this, SelectMainActivity.class);
                // The picker allows one photo, refuses low-resolution ones, and returns with
                // request code 11.
                photoIntent.putExtra("IMG_COUNT",   1);
                photoIntent.putExtra("CHANGE_PHOTO", true);
                photoIntent.putExtra("MIN_WIDTH",   minW);
                photoIntent.putExtra("MIN_HEIGHT",  minH);
                photoIntent.putExtra("ALLOW_LOW",   false);
                photoIntent.putExtra("pageWidth",   bookData.getSwappedDimension(frame.direction));
                photoIntent.putExtra("pageHeight",  bookData.getDimension(frame.direction));
                startActivityForResult(photoIntent, 11);
                break;
            }
        }
    }

    // ── save handler ──────────────────────────────────────────────────────────

    public final void saveEdits() {
        // A save needs exactly one non-null photo per slot; a shorter or longer list, or any empty
        // slot, shows the same toast instead.
        if (frame.photos.size() == bookData.frames.size()) {
            for (int i = 0; i < frame.photos.size(); i++) {
                if (frame.photos.get(i) == null) {
                    Toast.makeText(this, "빈 사진틀이  있습니다.\n사진을 모두 채워주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // SaveCartTask runs only after every slot has a photo, which its placement math
            // depends on.
            new SaveCartTask().execute();
        } else {
            Toast.makeText(this, "빈 사진틀이  있습니다.\n사진을 모두 채워주세요.", Toast.LENGTH_SHORT).show();
        }
    }
}
