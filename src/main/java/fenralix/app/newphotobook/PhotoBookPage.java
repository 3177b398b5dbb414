/*
 * Builds one photobook page from up to three XML files and then merges them into one page
 * document. The background file gives the page element and its background image. The layout file
 * gives photo slots, text boxes and icons, and an optional deco file adds more icons. The file
 * names come from the book's cover entries, from saved page data or from explicit load calls.
 * Parsing fills the node fields and frame lists that buildSvgPage later reads, so initialize or a
 * load method must finish before it runs. Frames are inner objects that keep their source DOM node
 * and the page that parsed them, and buildSvgPage edits those nodes in place before copying them
 * into the background document.
 */
package fenralix.app.newphotobook;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.lifecycle.NodeAndFile;

import app.printsquare.AttrWriter;
import app.printsquare.ErrorLog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.network.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.model.PlacedImage;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.render.UploadUtils;

import app.upload.UploadDialog;

import util.PathUtil;

import app.cydavo.ListUtil;

import help.PhotoPageData;

import fenralix.app.galrilio.BookData;
import fenralix.app.photobook.PhotoBookRegistry;

/**
 * Inherits the saved page fields from PhotoPageData. The loaders use title as the background file
 * name, memo as the layout file name and caption as the deco file name, and they read layoutType
 * and rotation to pick cover entries.
 */
public class PhotoBookPage extends PhotoPageData {

    /**
     * The first page element inside the first book element of the background document.
     * buildSvgPage appends every placed node to it, and getPageWidth and getPageHeight read its
     * attributes.
     */
    public Node pageNode;
    /**
     * The first page element of the layout document; its children supply the image frames, text
     * frames and layout icons.
     */
    public Node layoutPageNode;
    /**
     * Only reset to null here and carried over by copy3; nothing in this class fills it.
     */
    public Node extraNode;
    /**
     * The image child of pageNode whose src is res:background. When it is set, its filename
     * attribute becomes imageFileName.
     */
    public Node backgroundNode;
    public Node decoPageNode;
    /**
     * The layout's own res:background image. The loaders only overwrite it when the new layout has
     * one, so an earlier node can remain after a reload.
     */
    public Node layoutBackgroundNode;
    /**
     * Each document owns the nodes parsed from it, so a node moved or cloned into another document
     * must be adopted by that document before it is appended there.
     */
    public Document pageDocument, layoutDocument, decoDocument;
    /**
     * Each loader sets this false at its start and true only when its try block reaches the end,
     * so it is false after any caught failure.
     */
    public boolean loaded;
    /**
     * Supplies the cover entries that initialize searches for file names; it must be non-null
     * whenever useBook is true.
     */
    public BookData book;
    public ArrayList<TextFrame> textFrames;
    public ArrayList<ImageFrame> imageFrames;
    /**
     * Filled only by initialize from the background page; buildSvgPage does not place these icons.
     */
    public ArrayList<IconFrame> pageIcons;
    public ArrayList<IconFrame> layoutIcons;
    public ArrayList<IconFrame> decoIcons;
    /**
     * Starts at -1; this class never changes it and copy3 does not carry it over.
     */
    public Integer pageNumber;
    /**
     * Passed to PageRenderer.getCardSpecName to build the spec name a cover entry must match.
     */
    public int bookPage;
    /**
     * False only in the constructor that rebuilds saved data; initialize loads the deco file only
     * when this is false.
     */
    public boolean standalone;
    /**
     * When false, initialize skips the book lookup and uses title, memo and caption as they
     * already stand.
     */
    public boolean useBook;
    /**
     * Template text box read from StoragePaths.textXmlPath. The saved-data constructor clones it
     * for saved text items that have no matching layout frame.
     */
    public TextFrame titleFrame;
    /**
     * The value "LF" makes a cover look for its spec name with "^LF" appended.
     */
    public String paperType;
    /** Index of the photo slot picked for replacing or editing; -1 when none is picked. */
    public int mSrcFileIndex = -1;

    /**
     * Leaves every document unparsed and loaded false. copy3 uses it and then fills the fields
     * itself.
     */
    public PhotoBookPage() {
        this.pageNode = null;
        this.layoutPageNode = null;
        this.extraNode = null;
        this.backgroundNode = null;
        this.decoPageNode = null;
        this.layoutBackgroundNode = null;
        this.loaded = false;
        this.textFrames = new ArrayList<TextFrame>();
        this.imageFrames = new ArrayList<ImageFrame>();
        this.pageIcons = new ArrayList<IconFrame>();
        this.layoutIcons = new ArrayList<IconFrame>();
        this.decoIcons = new ArrayList<IconFrame>();
        this.pageNumber = -1;
        this.standalone = true;
        this.useBook = true;
        this.paperType = "";
    }

    /**
     * Loads a page whose files are chosen from the book's cover entries by layoutType, and for
     * covers by page.
     */
    public PhotoBookPage(Context param, int layoutType, int page, BookData book) {
        this.pageNode = null;
        this.layoutPageNode = null;
        this.extraNode = null;
        this.backgroundNode = null;
        this.decoPageNode = null;
        this.layoutBackgroundNode = null;
        this.loaded = false;
        this.textFrames = new ArrayList<TextFrame>();
        this.imageFrames = new ArrayList<ImageFrame>();
        this.pageIcons = new ArrayList<IconFrame>();
        this.layoutIcons = new ArrayList<IconFrame>();
        this.decoIcons = new ArrayList<IconFrame>();
        this.pageNumber = -1;
        this.standalone = true;
        this.useBook = true;
        this.paperType = "";

        this.layoutType = layoutType;
        this.bookPage = page;
        this.book = book;
        this.standalone = true;
        // initialize reads layoutType, bookPage and book to choose its files, so these must be
        // assigned before the call.
        initialize();
    }

    /**
     * Same as the previous constructor plus paperType, which changes the cover spec name
     * initialize looks for.
     */
    public PhotoBookPage(Context param, int layoutType, int page, BookData book, String paperType) {
        this.pageNode = null;
        this.layoutPageNode = null;
        this.extraNode = null;
        this.backgroundNode = null;
        this.decoPageNode = null;
        this.layoutBackgroundNode = null;
        this.loaded = false;
        this.textFrames = new ArrayList<TextFrame>();
        this.imageFrames = new ArrayList<ImageFrame>();
        this.pageIcons = new ArrayList<IconFrame>();
        this.layoutIcons = new ArrayList<IconFrame>();
        this.decoIcons = new ArrayList<IconFrame>();
        this.pageNumber = -1;
        this.standalone = true;
        this.useBook = true;
        this.paperType = "";

        this.layoutType = layoutType;
        this.bookPage = page;
        this.book = book;
        this.standalone = true;
        // paperType must be set before initialize, which reads it when matching cover entries.
        this.paperType = paperType;
        initialize();
    }

    /**
     * pageRotation is stored as bookPage and shuffle as rotation. For layoutType 7, initialize
     * picks the page entry whose attrText equals rotation.
     */
    public PhotoBookPage(Context param, int layoutType, BookData book, int pageRotation, int shuffle) {
        this.pageNode = null;
        this.layoutPageNode = null;
        this.extraNode = null;
        this.backgroundNode = null;
        this.decoPageNode = null;
        this.layoutBackgroundNode = null;
        this.loaded = false;
        this.textFrames = new ArrayList<TextFrame>();
        this.imageFrames = new ArrayList<ImageFrame>();
        this.pageIcons = new ArrayList<IconFrame>();
        this.layoutIcons = new ArrayList<IconFrame>();
        this.decoIcons = new ArrayList<IconFrame>();
        this.pageNumber = -1;
        this.standalone = true;
        this.useBook = true;
        this.paperType = "";

        this.layoutType = layoutType;
        this.book = book;
        this.bookPage = pageRotation;
        this.standalone = true;
        this.rotation = shuffle;
        initialize();
    }

    /**
     * Rebuilds a page from saved data. It copies the saved fields and sets standalone false so
     * initialize also loads the deco file. reverse becomes useBook. After initialize, the saved
     * text items are laid over the layout's text frames.
     */
    public PhotoBookPage(Context param, PhotoPageData orig, int page, BookData book, boolean reverse, int shuffle) {
        this.pageNode = null;
        this.layoutPageNode = null;
        this.extraNode = null;
        this.backgroundNode = null;
        this.decoPageNode = null;
        this.layoutBackgroundNode = null;
        this.loaded = false;
        this.textFrames = new ArrayList<TextFrame>();
        this.imageFrames = new ArrayList<ImageFrame>();
        this.pageIcons = new ArrayList<IconFrame>();
        this.layoutIcons = new ArrayList<IconFrame>();
        this.decoIcons = new ArrayList<IconFrame>();
        this.pageNumber = -1;
        this.standalone = true;
        this.useBook = true;
        this.paperType = "";

        this.pageId = orig.pageId;
        this.layoutType = orig.layoutType;
        this.title = orig.title;
        this.memo = orig.memo;
        this.caption = orig.caption;
        this.imageFileName = orig.imageFileName;
        this.text = orig.text;
        this.fontColor = orig.fontColor;
        // items and textItems are the same list objects as in orig, so later edits to their
        // contents show in both.
        this.items = orig.items;
        this.textItems = orig.textItems;
        this.pageState = orig.pageState;
        this.bookPage = page;
        this.book = book;
        this.standalone = false;
        this.rotation = shuffle;
        // With reverse false, initialize keeps the copied title, memo and caption instead of
        // looking them up in the book.
        this.useBook = reverse;
        initialize();

        // An empty saved list keeps the text frames exactly as the layout defined them.
        if (orig.textItems.size() == 0) {
            return;
        }

        // Saved items are matched to frames by index. Example: a layout with 2 text frames and 3
        // saved items overwrites frames 0 and 1 and appends a clone of titleFrame for item 2. Only
        // the listed fields come from the saved item; id, vertical alignment, lock and node come
        // from the layout frame or the template.
        for (int i=0; i<orig.textItems.size(); i++) {
            if (i >= this.textFrames.size()) {
                // titleFrame is set near the end of initialize, so this branch depends on
                // initialize having read the text template.
                TextFrame newFrame = titleFrame.copy();

                newFrame.text = orig.textItems.get(i).text;

                newFrame.red = orig.textItems.get(i).red;
                newFrame.green = orig.textItems.get(i).green;
                newFrame.blue = orig.textItems.get(i).blue;

                newFrame.posX = orig.textItems.get(i).posX;
                newFrame.posY = orig.textItems.get(i).posY;
                newFrame.width = orig.textItems.get(i).width;
                newFrame.height = orig.textItems.get(i).height;

                newFrame.frameType = orig.textItems.get(i).frameType;
                newFrame.maxSize = orig.textItems.get(i).maxSize;
                newFrame.order = orig.textItems.get(i).order;
                newFrame.textAlign = orig.textItems.get(i).textAlign;
                newFrame.fontSize = orig.textItems.get(i).fontSize;
                newFrame.extraText = orig.textItems.get(i).extraText;
                newFrame.fontName = orig.textItems.get(i).fontName;

                this.textFrames.add(newFrame);
            }
            else {
                this.textFrames.get(i).text = orig.textItems.get(i).text;

                this.textFrames.get(i).red = orig.textItems.get(i).red;
                this.textFrames.get(i).green = orig.textItems.get(i).green;
                this.textFrames.get(i).blue = orig.textItems.get(i).blue;

                this.textFrames.get(i).posX = orig.textItems.get(i).posX;
                this.textFrames.get(i).posY = orig.textItems.get(i).posY;
                this.textFrames.get(i).width = orig.textItems.get(i).width;
                this.textFrames.get(i).height = orig.textItems.get(i).height;

                this.textFrames.get(i).frameType = orig.textItems.get(i).frameType;
                this.textFrames.get(i).maxSize = orig.textItems.get(i).maxSize;
                this.textFrames.get(i).order = orig.textItems.get(i).order;
                this.textFrames.get(i).textAlign = orig.textItems.get(i).textAlign;
                this.textFrames.get(i).fontSize = orig.textItems.get(i).fontSize;
                this.textFrames.get(i).extraText = orig.textItems.get(i).extraText;
                this.textFrames.get(i).fontName = orig.textItems.get(i).fontName;
            }
        }
    }

    /**
     * Loads the page in a fixed order: pick names from the book, then read the background, layout,
     * deco and text template. Each step reads fields an earlier step set. Any exception ends the
     * whole load with loaded still false and is printed and recorded with Crashlytics.
     */
    public void initialize() {
        try {
            // Clearing first lets initialize run again on the same object without frames from an
            // earlier load piling up.
            this.loaded = false;
            this.textFrames.clear();
            this.imageFrames.clear();
            this.pageIcons.clear();
            this.layoutIcons.clear();
            this.decoIcons.clear();
            this.backgroundNode = null;
            this.pageNode = null;

            // The first matching cover entry wins. If none matches, title, memo and caption keep
            // their previous values.
            if (useBook == true) {
                for (int i = 0; i < book.coverItems.size(); i++) {
                    if (this.layoutType == 1) {
                        // Example: with paperType "LF" and a spec name S from getCardSpecName,
                        // only an entry with attrType "cover" and attrValue "S^LF" matches.
                        String spec = PageRenderer.getCardSpecName(bookPage);
                        if (paperType.equals("LF")) spec += "^LF";
                        if (book.coverItems.get(i).attrType.equals("cover") && book.coverItems.get(i).attrValue.equals(spec)) {
                            this.title = book.coverItems.get(i).attrKey;
                            this.memo = book.coverItems.get(i).attrName;
                            this.caption = book.coverItems.get(i).attrLabel;
                            break;
                        }
                    } else if (this.layoutType == 2) {
                        if (book.coverItems.get(i).attrType.equals("prolog")) {
                            this.title = book.coverItems.get(i).attrKey;
                            this.memo = book.coverItems.get(i).attrName;
                            this.caption = book.coverItems.get(i).attrLabel;
                            break;
                        }
                    } else if (this.layoutType == 7) {
                        // attrText is parsed as an integer, so a page entry with non-numeric
                        // attrText throws and the outer catch ends the load.
                        if ((book.coverItems.get(i).attrType.equals("page")) && (Integer.parseInt(book.coverItems.get(i).attrText) == this.rotation)) {
                            this.title = book.coverItems.get(i).attrKey;
                            this.memo = book.coverItems.get(i).attrName;
                            this.caption = book.coverItems.get(i).attrLabel;
                            break;
                        }
                    } else if (this.layoutType == 3) {
                        if (book.coverItems.get(i).attrType.equals("epilog")) {
                            this.title = book.coverItems.get(i).attrKey;
                            this.memo = book.coverItems.get(i).attrName;
                            this.caption = book.coverItems.get(i).attrLabel;
                            break;
                        }
                    }
                }
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            // pathInside throws IOException for a name that resolves outside the folder, which
            // ends the load in the outer catch before any download is tried.
            String backgroundPath = pathInside(StoragePaths.photobookBackgroundPath, this.title);
            // A failed download is only printed. The parse below then fails on the missing file,
            // and the outer catch ends the load.
            try {
                if (!(new File(backgroundPath)).exists()) {
                    AppUtils.downloadFile("/download/photobook_s8/background/" + this.title, backgroundPath);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            this.pageDocument = db.parse(new FileInputStream(backgroundPath));
            // Finds the first page element inside the first book element under the root. The outer
            // loop stops after the first book element even when it has no page, so pageNode stays
            // null and the child loop below throws into the outer catch.
            NodeList nodeList = pageDocument.getDocumentElement().getChildNodes();
            for (int i=0; i<nodeList.getLength(); i++) {
                Node n = nodeList.item(i);

                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    if (n.getNodeName().equals("book")) {
                        NodeList cl = n.getChildNodes();
                        for (int j=0; j<cl.getLength(); j++) {
                            n = cl.item(j);

                            if (n.getNodeType() == Node.ELEMENT_NODE) {
                                if (n.getNodeName().equals("page")) {
                                    this.pageNode = n;
                                    break;
                                }
                            }
                        }

                        break;
                    }
                }
            }

            nodeList = this.pageNode.getChildNodes();
            for (int i=0; i<nodeList.getLength(); i++) {
                Node child = nodeList.item(i);

                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // Image children are sorted by their src: res:background marks the background
                    // image and res:icon an icon; any other image is ignored.
                    if (child.getNodeName().equals("image")) {
                        if (child.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                            this.backgroundNode = child;
                        }
                    }

                    if (child.getNodeName().equals("image")) {
                        if (child.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                            IconFrame frame = new IconFrame(child);
                            this.pageIcons.add(frame);
                        }
                    }
                }
            }

            if (this.backgroundNode != null) {
                this.imageFileName = this.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
            }

            // An empty memo means no layout file is read: imageFrames and textFrames stay empty
            // and layoutPageNode keeps its earlier value.
            if (this.memo.isEmpty() == false) {
                String layoutPath = pathInside(StoragePaths.photobookLayoutPath, this.memo);
                try {
                    if (!(new File(layoutPath)).exists()) {
                        AppUtils.downloadFile("/download/photobook_s8/layout/" + this.memo, layoutPath);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                dbf = DocumentBuilderFactory.newInstance();
                db = dbf.newDocumentBuilder();
                this.layoutDocument = db.parse(new FileInputStream(layoutPath));
                nodeList = this.layoutDocument.getDocumentElement().getChildNodes();
                for (int i=0; i<nodeList.getLength(); i++) {
                    Node n = nodeList.item(i);

                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        if (n.getNodeName().equals("book")) {
                            NodeList cl = n.getChildNodes();
                            for (int j=0; j<cl.getLength(); j++) {
                                n = cl.item(j);

                                if (n.getNodeType() == Node.ELEMENT_NODE) {
                                    if (n.getNodeName().equals("page")) {
                                        this.layoutPageNode = n;
                                        break;
                                    }
                                }
                            }

                            break;
                        }
                    }
                }

                // TextFrame construction reads this page's layoutType to choose a slot for covers,
                // so layoutType must already be set when this loop runs.
                nodeList = this.layoutPageNode.getChildNodes();
                for (int i=0; i<nodeList.getLength(); i++) {
                    Node child = nodeList.item(i);

                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        if (child.getNodeName().equals("image")) {
                            Node src = child.getAttributes().getNamedItem("src");
                            String srcText = src.getTextContent();
                            if (srcText.equals("res:background")) {
                                this.layoutBackgroundNode = child;
                            }
                        }

                        if (child.getNodeName().equals("imageFrame")) {
                            ImageFrame frame = new ImageFrame(child);
                            this.imageFrames.add(frame);
                        }

                        if (child.getNodeName().equals("image")) {
                            if (child.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                IconFrame frame = new IconFrame(child);
                                this.layoutIcons.add(frame);
                            }
                        }

                        if (child.getNodeName().equals("textFrame")) {
                            TextFrame frame = new TextFrame(child);
                            this.textFrames.add(frame);
                        }
                    }
                }
            }

            // The deco file is used only for pages rebuilt from saved data. It is read only if the
            // file exists after the download attempt, so a missing deco file is skipped instead of
            // failing the load.
            if (this.standalone == false && this.caption.isEmpty() == false) {
                String decoPath = pathInside(StoragePaths.photobookDecoPath, this.caption);
                try {
                    File f = new File(decoPath);
                    if (!f.exists()) {
                        AppUtils.downloadFile("/download/photobook_s8/deco/" + this.caption, decoPath);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                File f = new File(decoPath);
                if (f.exists()) {
                    dbf = DocumentBuilderFactory.newInstance();
                    db = dbf.newDocumentBuilder();
                    this.decoDocument = db.parse(new FileInputStream(decoPath));
                    nodeList = this.decoDocument.getDocumentElement().getChildNodes();
                    for (int i=0; i<nodeList.getLength(); i++) {
                        Node n = nodeList.item(i);

                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            if (n.getNodeName().equals("book")) {
                                NodeList cl = n.getChildNodes();
                                for (int j=0; j<cl.getLength(); j++) {
                                    n = cl.item(j);

                                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                                        if (n.getNodeName().equals("page")) {
                                            this.decoPageNode = n;
                                            break;
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }

                    nodeList = this.decoPageNode.getChildNodes();
                    for (int i=0; i<nodeList.getLength(); i++) {
                        Node child = nodeList.item(i);

                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            if (child.getNodeName().equals("image")) {
                                if (child.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                    IconFrame frame = new IconFrame(child);
                                    this.decoIcons.add(frame);
                                }
                            }
                        }
                    }
                }
            }

            // The text template is read from a fixed local path on every load. Its root element
            // must itself be a textFrame; otherwise titleFrame keeps its earlier value.
            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();
            Document document = db.parse(new FileInputStream(StoragePaths.textXmlPath));
            Node content = document.getDocumentElement();

            if (content.getNodeType() == Node.ELEMENT_NODE) {
                if (content.getNodeName().equals("textFrame")) {
                    TextFrame frame = new TextFrame(content);
                    titleFrame = frame;
                }
            }

            if (this.layoutPageNode == null) {
                loaded = false;
            }

            if (this.backgroundNode == null) {
                loaded = false;
            }

            // Reached only when every step above ran without throwing.
            loaded = true;
        }
        catch (IOException e) {
            // Every failure in initialize is printed and recorded with Crashlytics. loaded stays
            // false because it was reset at the start.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        catch (SAXException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Switches to another layout and deco file using local files only, with no download. Unlike
     * loadLayoutPage, it clears layoutIcons without refilling them. Only checked exceptions are
     * caught, so a runtime error such as a layout with no page element reaches the caller with
     * loaded still false.
     */
    public void loadLayout(String layout, String decoIcon) {
        try {
            loaded = false;

            this.memo = layout;
            this.caption = decoIcon;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            
            this.layoutDocument = db.parse(new FileInputStream(pathInside(StoragePaths.photobookLayoutPath, this.memo)));
            NodeList nodeList = this.layoutDocument.getDocumentElement().getChildNodes();
            for (int i=0; i<nodeList.getLength(); i++) {
                Node n = nodeList.item(i);

                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    if (n.getNodeName().equals("book")) {
                        NodeList cl = n.getChildNodes();
                        for (int j=0; j<cl.getLength(); j++) {
                            n = cl.item(j);

                            if (n.getNodeType() == Node.ELEMENT_NODE) {
                                if (n.getNodeName().equals("page")) {
                                    this.layoutPageNode = n;
                                    break;
                                }
                            }
                        }

                        break;
                    }
                }
            }

            // The lists are cleared only after the new layout has parsed, so a parse failure keeps
            // the old frames.
            this.imageFrames.clear();
            this.layoutIcons.clear();
            this.decoIcons.clear();
            this.textFrames.clear();
            nodeList = this.layoutPageNode.getChildNodes();
            for (int i=0; i<nodeList.getLength(); i++) {
                Node child = nodeList.item(i);

                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (child.getNodeName().equals("image")) {
                        Node src = child.getAttributes().getNamedItem("src");
                        String srcText = src.getTextContent();
                        if (srcText.equals("res:background")) {
                            // layoutBackgroundNode is only overwritten when the new layout has a
                            // background image, so an earlier node can remain.
                            this.layoutBackgroundNode = child;
                        }
                    }

                    if (child.getNodeName().equals("imageFrame")) {
                        ImageFrame frame = new ImageFrame(child);
                        this.imageFrames.add(frame);
                    }

                    // icons are checked but not collected here
                    if (child.getNodeName().equals("image")) {
                        child.getAttributes().getNamedItem("src").getTextContent().equals("res:icon");
                    }

                   if (child.getNodeName().equals("textFrame")) {
                       TextFrame frame = new TextFrame(child);
                       this.textFrames.add(frame);
                    }
                }
            }

            // Deco loading here depends only on caption and on the file existing, not on
            // standalone as in initialize.
            if (this.caption.isEmpty() == false) {
                String decoPath = pathInside(StoragePaths.photobookDecoPath, this.caption);
                File f = new File(decoPath);
                if (f.exists()) {
                    dbf = DocumentBuilderFactory.newInstance();
                    db = dbf.newDocumentBuilder();
                    this.decoDocument = db.parse(new FileInputStream(decoPath));
                    nodeList = this.decoDocument.getDocumentElement().getChildNodes();
                    for (int i=0; i<nodeList.getLength(); i++) {
                        Node n = nodeList.item(i);

                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            if (n.getNodeName().equals("book")) {
                                NodeList cl = n.getChildNodes();
                                for (int j=0; j<cl.getLength(); j++) {
                                    n = cl.item(j);

                                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                                        if (n.getNodeName().equals("page")) {
                                            this.decoPageNode = n;
                                            break;
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }

                    nodeList = this.decoPageNode.getChildNodes();
                    for (int i=0; i<nodeList.getLength(); i++) {
                        Node child = nodeList.item(i);

                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            if (child.getNodeName().equals("image")) {
                                if (child.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                    IconFrame frame = new IconFrame(child);
                                    this.decoIcons.add(frame);
                                }
                            }
                        }
                    }
                }
            }

            loaded = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces only the background document. Layout frames and icons stay as they were, and
     * pageIcons is neither cleared nor refilled.
     */
    public void loadPage(String background) {
        try {
            loaded = false;
            backgroundNode = null;
            // pageNode and backgroundNode are reset first, so a failed parse leaves them null and
            // the page size getters return 0.
            pageNode = null;

            this.title = background;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            this.pageDocument = db.parse(new FileInputStream(pathInside(StoragePaths.photobookBackgroundPath, this.title)));
            NodeList nodeList = this.pageDocument.getDocumentElement().getChildNodes();
            for (int i=0; i<nodeList.getLength(); i++) {
                Node n = nodeList.item(i);

                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    if (n.getNodeName().equals("book")) {
                        NodeList cl = n.getChildNodes();
                        for (int j=0; j<cl.getLength(); j++) {
                            n = cl.item(j);

                            if (n.getNodeType() == Node.ELEMENT_NODE) {
                                if (n.getNodeName().equals("page")) {
                                    this.pageNode = n;
                                    break;
                                }
                            }
                        }

                        break;
                    }
                }
            }

            nodeList = this.pageNode.getChildNodes();
            for (int i=0; i<nodeList.getLength(); i++) {
                Node child = nodeList.item(i);

                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (child.getNodeName().equals("image")) {
                        if (child.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                            this.backgroundNode = child;
                        }
                    }
                }
            }

            // imageFileName keeps its previous value when the new background has no res:background
            // image.
            if (this.backgroundNode != null) {
                this.imageFileName = this.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
            }

            if (this.backgroundNode == null) {
                loaded = false;
            }

            loaded = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as loadLayout, except that res:icon images in the layout are collected into
     * layoutIcons, so buildSvgPage will place them.
     */
    public void loadLayoutPage(String layout, String decoIcon) {
        try {
            loaded = false;

            this.memo = layout;
            this.caption = decoIcon;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            this.layoutDocument = db.parse(new FileInputStream(pathInside(StoragePaths.photobookLayoutPath, this.memo)));
            NodeList nodeList = this.layoutDocument.getDocumentElement().getChildNodes();
            for (int i=0; i<nodeList.getLength(); i++) {
                Node n = nodeList.item(i);

                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    if (n.getNodeName().equals("book")) {
                        NodeList cl = n.getChildNodes();
                        for (int j=0; j<cl.getLength(); j++) {
                            n = cl.item(j);

                            if (n.getNodeType() == Node.ELEMENT_NODE) {
                                if (n.getNodeName().equals("page")) {
                                    this.layoutPageNode = n;
                                    break;
                                }
                            }
                        }

                        break;
                    }
                }
            }

            this.imageFrames.clear();
            this.layoutIcons.clear();
            this.decoIcons.clear();
            this.textFrames.clear();
            nodeList = this.layoutPageNode.getChildNodes();
            for (int i=0; i<nodeList.getLength(); i++) {
                Node child = nodeList.item(i);

                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (child.getNodeName().equals("image")) {
                        Node src = child.getAttributes().getNamedItem("src");
                        String srcText = src.getTextContent();
                        if (srcText.equals("res:background")) {
                            this.layoutBackgroundNode = child;
                        }
                    }

                    if (child.getNodeName().equals("imageFrame")) {
                        ImageFrame frame = new ImageFrame(child);
                        this.imageFrames.add(frame);
                    }

                    if (child.getNodeName().equals("image")) {
                        if (child.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                            IconFrame frame = new IconFrame(child);
                            this.layoutIcons.add(frame);
                        }
                    }

                    if (child.getNodeName().equals("textFrame")) {
                        TextFrame frame = new TextFrame(child);
                        this.textFrames.add(frame);
                    }
                }
            }

            if (this.caption.isEmpty() == false) {
                String decoPath = pathInside(StoragePaths.photobookDecoPath, this.caption);
                File f = new File(decoPath);
                if (f.exists()) {
                    dbf = DocumentBuilderFactory.newInstance();
                    db = dbf.newDocumentBuilder();
                    this.decoDocument = db.parse(new FileInputStream(decoPath));
                    nodeList = this.decoDocument.getDocumentElement().getChildNodes();
                    for (int i=0; i<nodeList.getLength(); i++) {
                        Node n = nodeList.item(i);

                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            if (n.getNodeName().equals("book")) {
                                NodeList cl = n.getChildNodes();
                                for (int j=0; j<cl.getLength(); j++) {
                                    n = cl.item(j);

                                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                                        if (n.getNodeName().equals("page")) {
                                            this.decoPageNode = n;
                                            break;
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }

                    nodeList = this.decoPageNode.getChildNodes();
                    for (int i=0; i<nodeList.getLength(); i++) {
                        Node child = nodeList.item(i);

                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            if (child.getNodeName().equals("image")) {
                                if (child.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                    IconFrame frame = new IconFrame(child);
                                    this.decoIcons.add(frame);
                                }
                            }
                        }
                    }
                }
            }

            loaded = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Base geometry for a region read from a DOM node's x, y, width and height. The node is
     * transient, so a serialized frame keeps only the numbers. As an inner class, each frame also
     * holds the page that created it.
     */
    public class Frame implements Serializable {

        public transient Node node;
        public float posX, posY, width, height;

        public Frame() { }

        /**
         * The floats are read once here, so later attribute edits on the node do not update them.
         */
        public Frame(Node node) {
            this.node = node;
            this.posX = NodeAndFile.floatAttribute(this.node, "x");
            this.posY = NodeAndFile.floatAttribute(this.node, "y");
            this.width = NodeAndFile.floatAttribute(this.node, "width");
            this.height = NodeAndFile.floatAttribute(this.node, "height");
        }

        // the page that created this frame
        public PhotoBookPage getPage() {
            return PhotoBookPage.this;
        }
    }

    /**
     * A text box read from a layout textFrame element. Its order slot comes from the publogapp
     * attributes or, on covers, from its angle; its text and style come from its text child.
     */
    public class TextFrame extends Frame {

        // A box whose layout gives no id is an unnamed box ("").
        public String id = "";
        public String text = "";
        public int red;
        public int green;
        public int blue;
        public int order = -1;
        public Paint.Align textAlign = Paint.Align.CENTER;
        public String verticalAlign = "top";
        /**
         * Never read from the node; buildSvgPage always writes this value as the line-height
         * style.
         */
        public float lineHeight = 1.2f;
        public String fontName = "nanumgothic";
        public int fontSize = 14;
        public String extraText = "";
        public int maxSize = 9;
        /**
         * Set from the ctrl attribute: true when it contains nomove, false otherwise. It stays
         * false when there is no ctrl attribute.
         */
        public boolean locked = false;
        public int frameType = 0;

        public TextFrame() {
            super();
        }

        /**
         * Any error while parsing, such as a missing style or angle attribute or a malformed
         * color, is printed and stops parsing at that point. The fields already set keep their
         * values and the rest keep their defaults.
         */
        public TextFrame(Node node) {
            super(node);

            try {
                if (node.getAttributes().getNamedItem("id") != null) {
                    this.id = node.getAttributes().getNamedItem("id").getTextContent();
                }

                // Each known publogapp label maps to a fixed slot number, and two labels share
                // slot 1. An unknown label leaves order at -1.
                if (node.getAttributes().getNamedItem("publogapp") != null) {
                    String info = node.getAttributes().getNamedItem("publogapp").getTextContent();
                    if (info.equals("왼쪽촬영일")) {
                        this.order = 3;
                    } else if (info.equals("왼쪽글쓰기")) {
                        this.order = 1;
                    } else if (info.equals("오른쪽촬영일")) {
                        this.order = 4;
                    } else if (info.equals("오른쪽글쓰기")) {
                        this.order = 2;
                    } else if (info.equals("가로제목")) {
                        this.order = 5;
                    } else if (info.equals("세로제목")) {
                        this.order = 6;
                    } else if (info.equals("글쓰기")) {
                        this.order = 1;
                    } else if (info.equals("지은이")) {
                        this.order = 7;
                    } else if (info.equals("만든일")) {
                        this.order = 8;
                    } else if (info.equals("전화")) {
                        this.order = 14;
                    } else if (info.equals("주소")) {
                        this.order = 13;
                    }
                }

                // The option markers are checked after the label, so they override it. When both
                // markers appear, the later check wins and order ends at 13.
                if (node.getAttributes().getNamedItem("publogapp_option") != null) {
                    String info = node.getAttributes().getNamedItem("publogapp_option").getTextContent();
                    if (info.contains("@전화")) {
                        this.order = 14;
                    }
                    if (info.contains("@주소")) {
                        this.order = 13;
                    }
                }

                if (node.getAttributes().getNamedItem("ctrl") != null) {
                    if (node.getAttributes().getNamedItem("ctrl").getTextContent().contains("nomove")) {
                        this.locked = true;
                    }
                    else {
                        this.locked = false;
                    }
                }

                // layoutType here is the enclosing page's field. For a cover box with no slot, the
                // angle picks one: "0.0" gives 5 and any other value, such as "90.0", gives 6. The
                // cast truncates, so "0.5" also gives 5.
                if (this.order == -1 && layoutType == 1) {
                    int angle = (int)Float.parseFloat(node.getAttributes().getNamedItem("angle").getTextContent());
                    if (angle == 0) {
                        this.order = 5;
                    } else {
                        this.order = 6;
                    }
                }

                // Every text child overwrites text and style, so the last one found wins.
                NodeList textNodes = node.getChildNodes();
                for (int i=0; i<textNodes.getLength(); i++) {
                    Node child = textNodes.item(i);

                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        if (child.getNodeName().equals("text")) {
                            this.text = child.getTextContent();

                            String[] styles = child.getAttributes().getNamedItem("style").getTextContent().split(";");

                            for (String style : styles) {
                                String[] attr = style.split(":");

                                if (attr[0].equals("color")) {
                                    // Example: "rgb(12,34,56)" becomes "12,34,56)" after the split
                                    // at the opening parenthesis, then "12,34,56" before the
                                    // closing one. That gives red 12, green 34 and blue 56.
                                    String color = attr[1].split("\\(")[1].split("\\)")[0];
                                    String[] rgbVal = color.split(",");
                                    this.red = Integer.parseInt(rgbVal[0]);
                                    this.green = Integer.parseInt(rgbVal[1]);
                                    this.blue = Integer.parseInt(rgbVal[2]);
                                }

                                if (attr[0].equals("font-size")) {
                                    // Example: "14.6" becomes 14, since the cast truncates.
                                    this.fontSize = (int)Float.parseFloat(attr[1]);
                                }

                                if (attr[0].equals("text-align")) {
                                    Paint.Align value = this.textAlign;

                                    // Any value other than left or right, including center, keeps
                                    // the current alignment.
                                    if (attr[1].equals("left")) {
                                        value = Paint.Align.LEFT;
                                    } else if (attr[1].equals("right")) {
                                        value = Paint.Align.RIGHT;
                                    }

                                    this.textAlign = value;
                                }

                                if (attr[0].equals("vertical-align")) {
                                    if (attr[1] != null && !attr[1].isEmpty()) {
                                        this.verticalAlign = attr[1];
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Field-by-field copy that shares the same DOM node. lineHeight is not copied, so the copy
         * gets the default 1.2.
         */
        public TextFrame copy() {
            TextFrame frame = new TextFrame();

            frame.id = this.id;
            frame.text = this.text;
            frame.red = this.red;

            frame.green = this.green;
            frame.blue = this.blue;
            frame.frameType = this.frameType;
            frame.textAlign = this.textAlign;
            frame.verticalAlign = this.verticalAlign;
            frame.fontName = this.fontName;
            frame.fontSize = this.fontSize;
            frame.extraText = this.extraText;
            frame.maxSize = this.maxSize;
            frame.locked = this.locked;
            frame.order = this.order;
            frame.posX = this.posX;
            frame.posY = this.posY;
            frame.width = this.width;
            frame.height = this.height;
            frame.node = this.node;

            return frame;
        }

    }

    /**
     * A photo slot from a layout imageFrame element. Only its geometry and node are kept, and
     * buildSvgPage pairs it with the photo at the same index in items.
     */
    public class ImageFrame extends Frame {

        public ImageFrame(Node node) {
            super(node);

            if (node.getAttributes().getNamedItem("publogapp") != null) {
                String info = ListUtil.getAttributeText(node, "publogapp");
                if (info.equals("왼쪽사진")) {
                } else if (info.equals("오른쪽사진")) {
                }
            }
        }

    }

    /**
     * A decorative image. buildSvgPage stacks it below the photos when its id contains "low" and
     * above them when its id contains "high".
     */
    public class IconFrame extends Frame {

        public String id;
        public String filename;

        public IconFrame(Node node) {
            super(node);
            this.id = ListUtil.getAttributeText(node, "id");
            this.filename = ListUtil.getAttributeText(node, "filename");
        }
    }

    /**
     * Merges the layout's photos, text boxes and icons into the background document's page
     * element. It needs pageNode, pageDocument and layoutDocument from a completed load. It edits
     * frame nodes in place and moves text nodes out of the layout, so a second call on the same
     * page adds another image child to each photo frame and appends the nodes again.
     */
    public void buildSvgPage(String subName, Context context) {
        ArrayList<Node> imageNodes = new ArrayList<Node>();
        ArrayList<Node> layoutIcons1 = new ArrayList<Node>();
        ArrayList<Node> layoutIcons2 = new ArrayList<Node>();
        ArrayList<Node> decoIcons1 = new ArrayList<Node>();
        ArrayList<Node> decoIcons2 = new ArrayList<Node>();
        ArrayList<Node> textNodes = new ArrayList<Node>();

        // A page whose background failed to load has a null pageNode, and the attribute call below
        // then throws.
        Element pageChild = (Element)pageNode;

        // Tags the page with its kind: 1 cover, 2 prolog, 7 page, 3 epilog. Any other layoutType
        // still attaches the type attribute, with no text set.
        Attr newAttr = this.pageDocument.createAttribute("type");
        String textNodeText = "cover";
        if (this.layoutType == 1) {
            textNodeText = "cover";
            newAttr.setTextContent(textNodeText);
        } else if (this.layoutType == 2) {
            textNodeText = "prolog";
            newAttr.setTextContent(textNodeText);
        } else if (this.layoutType == 7) {
            textNodeText = "page";
            newAttr.setTextContent(textNodeText);
        } else if (this.layoutType == 3) {
            textNodeText = "epilog";
            newAttr.setTextContent(textNodeText);
        }
        this.pageNode.getAttributes().setNamedItem(newAttr);

        // Photos pair with frames by index: frame i takes items[i]. Frames past the end of items,
        // or with a null item, are left off the page.
        for (int i=0; i<this.imageFrames.size(); i++) {
            ImageFrame frame = this.imageFrames.get(i);
            if (this.items.size() > i) {
                PlacedImage item = this.items.get(i);
                if (item != null) {
                    try {
                        int order = item.order;
                        Node imageNode;
                        float offsetX, offsetY, w, h;
                        Attr attr;

                        // A locked photo also rewrites the frame's own box in the layout document.
                        // With a highlight order, the box shrinks by 4.55 on every side. Example:
                        // x 100 and width 200 become x 104.55 and width 190.90.
                        if (item.locked == true) {
                            // leave room for the colored border
                            if (order > -1) {
                                offsetX = frame.posX + 4.55f;
                                offsetY = frame.posY + 4.55f;
                                w = frame.width - 9.10f;
                                h = frame.height - 9.10f;
                            }
                            else {
                                offsetX = frame.posX;
                                offsetY = frame.posY;
                                w = frame.width;
                                h = frame.height;
                            }

                            // frame.getPage() is the page that parsed the frame. It differs from
                            // this page only for a copy3 copy that shares the frame lists.
                            attr = frame.getPage().layoutDocument.createAttribute("x");
                            attr.setTextContent(offsetX + "");
                            frame.node.getAttributes().setNamedItem(attr);
                            attr = frame.getPage().layoutDocument.createAttribute("y");
                            attr.setTextContent(offsetY + "");
                            frame.node.getAttributes().setNamedItem(attr);
                            attr = frame.getPage().layoutDocument.createAttribute("width");
                            attr.setTextContent(w + "");
                            frame.node.getAttributes().setNamedItem(attr);
                            attr = frame.getPage().layoutDocument.createAttribute("height");
                            attr.setTextContent(h + "");
                            frame.node.getAttributes().setNamedItem(attr);
                        }

                        imageNode = frame.getPage().pageDocument.createElement("image");

                        // The photo's box uses offsetX and offsetY as its left and right edges,
                        // and cropLeft and cropTop as its top and bottom. Example: offsetX 10,
                        // offsetY 110, cropLeft 20 and cropTop 220 with order 0 give x 14.55, y
                        // 24.55, width 90.9 and height 190.9. A photo that is neither locked nor
                        // flipped gets no box here.
                        if (item.locked == true || item.flipped == true) {
                            if (order > -1) {
                                offsetX = item.offsetX + 4.55f;
                                offsetY = item.cropLeft + 4.55f;
                                w = item.offsetY - item.offsetX - 9.10f;
                                h = item.cropTop - item.cropLeft - 9.10f;
                            }
                            else {
                                offsetX = item.offsetX;
                                offsetY = item.cropLeft;
                                w = item.offsetY - item.offsetX;
                                h = item.cropTop - item.cropLeft;
                            }

                            attr = frame.getPage().pageDocument.createAttribute("x");
                            attr.setTextContent(offsetX + "");
                            imageNode.getAttributes().setNamedItem(attr);
                            attr = frame.getPage().pageDocument.createAttribute("y");
                            attr.setTextContent(offsetY + "");
                            imageNode.getAttributes().setNamedItem(attr);
                            attr = frame.getPage().pageDocument.createAttribute("width");
                            attr.setTextContent(w + "");
                            imageNode.getAttributes().setNamedItem(attr);
                            attr = frame.getPage().pageDocument.createAttribute("height");
                            attr.setTextContent(h + "");
                            imageNode.getAttributes().setNamedItem(attr);
                        }

                        // filename and src both end in note plus the extension in lower case.
                        // Locale.ENGLISH keeps that lower-casing the same whatever the device
                        // language.
                        attr = frame.getPage().pageDocument.createAttribute("filename");
                        String attrText = item.note + "." + item.getExtension().toLowerCase(Locale.ENGLISH);
                        attr.setTextContent(attrText);
                        imageNode.getAttributes().setNamedItem(attr);

                        attr = frame.getPage().pageDocument.createAttribute("src");
                        // src is the upload folder address from UploadUtils followed by the same
                        // file name written to filename.
                        attrText = UploadUtils.buildUploadUrl("https://storage.example/files/", UploadDialog.folder) + item.note + "." + item.getExtension().toLowerCase(Locale.ENGLISH);
                        attr.setTextContent(attrText);
                        imageNode.getAttributes().setNamedItem(attr);

                        // inJustDecodeBounds reads only the image size without decoding pixels.
                        // The size is then written as src-width and src-height.
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(item.filePath, opt);

                        int width = opt.outWidth;
                        int height = opt.outHeight;

                        attr = frame.getPage().pageDocument.createAttribute("src-width");
                        attr.setTextContent(width + "");
                        imageNode.getAttributes().setNamedItem(attr);
                        attr = frame.getPage().pageDocument.createAttribute("src-height");
                        attr.setTextContent(height + "");
                        imageNode.getAttributes().setNamedItem(attr);
                        // filter is always color:none. align is stretch for locked photos, so they
                        // fill their box, and outer for all others.
                        attr = frame.getPage().pageDocument.createAttribute("filter");
                        attr.setTextContent("color:none");
                        imageNode.getAttributes().setNamedItem(attr);
                        attr = frame.getPage().pageDocument.createAttribute("align");
                        attr.setTextContent((item.locked == true) ? "stretch" : "outer");
                        imageNode.getAttributes().setNamedItem(attr);

                        // Only modes 0, 90, 180 and 270 map to a value. Any other mode attaches
                        // the attribute with no text set.
                        attr = frame.getPage().pageDocument.createAttribute("rotate-flip");
                        if (item.mode == 0) {
                            attr.setTextContent("none");
                        }
                        else if (item.mode == 90) {
                            attr.setTextContent("rotate90");
                        }
                        else if (item.mode == 180) {
                            attr.setTextContent("rotate180");
                        }
                        else if (item.mode == 270) {
                            attr.setTextContent("rotate270");
                        }
                        imageNode.getAttributes().setNamedItem(attr);

                        // imageNode was made by pageDocument, so the layout document must adopt it
                        // before it can join the frame node.
                        frame.getPage().layoutDocument.adoptNode(imageNode);
                        frame.node.appendChild(imageNode);
                    }
                    catch (Exception e) {
                        // A failure while building the image is logged, and the frame still gets
                        // its highlight and is placed, possibly without its image child.
                        ErrorLog.error("Error =", e, "Error");
                    }

                    // An order above -1 paints the frame's first rect in the palette color at that
                    // index, so order must be within the bounds of paletteNames.
                    if (item.order > -1) {
                        NodeList nodeList = frame.node.getChildNodes();
                        for (int j=0; j<nodeList.getLength(); j++) {
                            Node child = nodeList.item(j);
                            if (child.getNodeType() == Node.ELEMENT_NODE) {
                                if (child.getNodeName().equals("rect")) {
                                    // Fill and stroke both use the palette color, with a solid
                                    // stroke of width 7.
                                    String highlightColor = PhotoBookRegistry.paletteNames[item.order];
                                    String style =
                                    "fill:" + highlightColor + 
                                    ";fill-opacity:1; stroke:" + highlightColor +
                                    ";stroke-width:7" +
                                    ";stroke-opacity:1;stroke-dash:solid" +
                                    ";stroke-join:miter;stroke-cap:butt" +
                                    ";stroke-start-anchor:none;stroke-end-anchor:none;";
                                    MiscUtils.setAttributeText(child, "style", style);

                                    Attr targetAttr = frame.getPage().layoutDocument.createAttribute("target");
                                    targetAttr.setTextContent("auto");
                                    child.getAttributes().setNamedItem(targetAttr);
                                    break;
                                }
                            }
                        }
                    }

                    // The whole frame, with its appended image and recolored rect, is deep-copied,
                    // and the copy is what goes into the page.
                    imageNodes.add(frame.node.cloneNode(true));
                }
            }
        }

        if (this.textFrames.size() > 0) {
            for (TextFrame frame : this.textFrames) {
                // Null or empty text keeps the box off the page.
                if (frame.text == null) continue;
                if (frame.text.equals("")) continue;

                // On epilog pages, boxes with no id, an empty id or the writer id are skipped.
                if (this.layoutType == 3 && (frame.id == null || frame.id.equals("book_textbox_writer") || frame.id.equals(""))) {
                    continue;
                }

                float px = frame.posX;
                float py = frame.posY;

                int cr = Color.rgb(frame.red, frame.green, frame.blue);
                int angle = 0;

                // This id gets angle 450, and it is the only case that keeps the layout's
                // vertical-align value.
                if (frame.id.equals("book_textbox_seneca")) {
                    angle = 450;
                }

                // Text is wrapped twice: here with the color, to the box width, and stored back in
                // frame.text; then again below from that result when it is written into the node.
                frame.text = PageRenderer.wrapText(context, frame.text, frame.fontName, cr, frame.fontSize, frame.width, frame.textAlign);
                String fontName = PageRenderer.getFontDisplayName(context, frame.fontName);
                String r = Integer.toString(frame.red);
                String g = Integer.toString(frame.green);
                String b = Integer.toString(frame.blue);
                float w = frame.width;
                float h = frame.height;

                // Adopting moves the layout node itself into the page document, so it leaves the
                // layout. The attributes below must be created by pageDocument to be set on it.
                frame.getPage().pageDocument.adoptNode(frame.node);

                newAttr = frame.getPage().pageDocument.createAttribute("x");
                AttrWriter.writeFloat(px, "", newAttr);
                frame.node.getAttributes().setNamedItem(newAttr);
                newAttr = frame.getPage().pageDocument.createAttribute("y");
                AttrWriter.writeFloat(py, "", newAttr);
                frame.node.getAttributes().setNamedItem(newAttr);
                newAttr = frame.getPage().pageDocument.createAttribute("width");
                AttrWriter.writeFloat(w, "", newAttr);
                frame.node.getAttributes().setNamedItem(newAttr);
                newAttr = frame.getPage().pageDocument.createAttribute("height");
                AttrWriter.writeFloat(h, "", newAttr);
                frame.node.getAttributes().setNamedItem(newAttr);

                newAttr = frame.getPage().pageDocument.createAttribute("angle");
                // Example: angle 450 is written as "450.000000" and angle 0 as "0.000000".
                newAttr.setTextContent(angle + ".000000");
                frame.node.getAttributes().setNamedItem(newAttr);

                String text = frame.text;
                NodeList textNodeList = frame.node.getChildNodes();
                for (int j=0; j<textNodeList.getLength(); j++) {
                    Node child = textNodeList.item(j);

                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        if (child.getNodeName().equals("text")) {
                            NodeList nodeList = child.getChildNodes();
                            // The child list is live, so removing item 0 until the list is empty
                            // clears every child. Walking it by index would skip every other node.
                            while (nodeList.getLength() > 0) {
                                child.removeChild(nodeList.item(0));
                            }

                            String newText = PageRenderer.wrapText(context, text, frame.fontName, frame.fontSize, w, frame.textAlign);
                            Node cdata = frame.getPage().pageDocument.createCDATASection(newText);
                            child.appendChild(cdata);

                            // Rebuilds the style one declaration at a time from the frame's fields
                            // and keeps unknown declarations as they were. Example:
                            // "font-size:12;color:rgb(0,0,0)" with fontSize 14 and red 255 becomes
                            // "font-size:14;color:rgb(255,0,0);line-height:1.2;".
                            String newStyle = "";
                            Node attr = child.getAttributes().getNamedItem("style");
                            String[] styles = attr.getTextContent().split(";");
                            boolean has_line_height = false;

                            for (String style : styles) {
                                String[] style_attr = style.split(":");
                                if (style_attr[0].equals("font-family")) {
                                    newStyle += "font-family:'" + fontName + "';";
                                }
                                else if (style_attr[0].equals("font-size")) {
                                    newStyle += "font-size:" + frame.fontSize + ";";
                                }
                                else if (style_attr[0].equals("color")) {
                                    newStyle += "color:rgb(" + r + "," + g + "," + b +");";
                                }
                                else if (style_attr[0].equals("text-align")) {
                                    String txtAlign = "center";
                                    if (frame.textAlign == Paint.Align.CENTER) txtAlign = "center";
                                    else if (frame.textAlign == Paint.Align.LEFT) txtAlign = "left";
                                    else if (frame.textAlign == Paint.Align.RIGHT) txtAlign = "right";
                                    newStyle += "text-align:" + txtAlign + ";";
                                }
                                else if (style_attr[0].equals("vertical-align")) {
                                    String vAlign = "top";
                                    // Every box except the angle-450 one is forced to top,
                                    // whatever the layout said.
                                    if (!style_attr[1].isEmpty() && angle == 450) vAlign = style_attr[1];
                                    newStyle += "vertical-align:" + vAlign + ";";
                                }
                                else if (style_attr[0].equals("line-height")) {
                                    has_line_height = true;
                                    newStyle += "line-height:" + frame.lineHeight + ";";
                                }
                                else {
                                    newStyle += style + ";";
                                }
                            }

                            // line-height is always present in the result; it is appended at the
                            // end when the original style lacked it.
                            if (!has_line_height) newStyle += "line-height:" + frame.lineHeight + ";";

                            String textLayoutStyle = "text-layout:nowarp;";

                            MiscUtils.setAttributeText(child, "style", PathUtil.join(newStyle, textLayoutStyle));
                            // Only the first text child is rewritten; the break skips any others.
                            break;
                        }
                    }
                }

                // A deep copy is collected so the stacking order can be set after all frames are
                // processed.
                textNodes.add(frame.node.cloneNode(true));
            }
        }

        if (this.layoutIcons.size() > 0) {
            for (IconFrame frame : this.layoutIcons) {
                // An id containing both words goes into both lists and is placed twice; an id
                // containing neither is never placed.
                if (frame.id.contains("low")) {
                    layoutIcons1.add(frame.node.cloneNode(true));
                }

                if (frame.id.contains("high")) {
                    layoutIcons2.add(frame.node.cloneNode(true));
                }
            }
        }

        if (this.decoIcons.size() > 0) {
            for (IconFrame frame : this.decoIcons) {
                if (frame.id.contains("low")) {
                    decoIcons1.add(frame.node.cloneNode(true));
                }

                if (frame.id.contains("high")) {
                    decoIcons2.add(frame.node.cloneNode(true));
                }
            }
        }

        // "low" icons go below the images, "high" icons above them, text on top
        for (int i=0; i<layoutIcons1.size(); i++) {
            // Cloned nodes keep their source document as owner, so pageDocument adopts each one
            // before it is appended.
            this.pageDocument.adoptNode(layoutIcons1.get(i));
            pageChild.appendChild(layoutIcons1.get(i));
        }

        for (int i=0; i<decoIcons1.size(); i++) {
            this.pageDocument.adoptNode(decoIcons1.get(i));
            pageChild.appendChild(decoIcons1.get(i));
        }

        for (int i=0; i<imageNodes.size(); i++) {
            this.pageDocument.adoptNode(imageNodes.get(i));
            pageChild.appendChild(imageNodes.get(i));
        }

        for (int i=0; i<layoutIcons2.size(); i++) {
            this.pageDocument.adoptNode(layoutIcons2.get(i));
            pageChild.appendChild(layoutIcons2.get(i));
        }

        for (int i=0; i<decoIcons2.size(); i++) {
            this.pageDocument.adoptNode(decoIcons2.get(i));
            pageChild.appendChild(decoIcons2.get(i));
        }

        for (int i=0; i<textNodes.size(); i++) {
            this.pageDocument.adoptNode(textNodes.get(i));
            pageChild.appendChild(textNodes.get(i));
        }
    }

    /**
     * Shallow copy: documents, nodes and frame lists are the same objects, so editing frames in
     * either page changes both. Fields not listed, such as layoutType, rotation, items,
     * imageFileName, pageId and paperType, keep the no-argument constructor's values or the
     * inherited defaults, and loaded stays false.
     */
    public PhotoBookPage copy3() {
        PhotoBookPage copy = new PhotoBookPage();

        copy.pageDocument = this.pageDocument;
        copy.layoutDocument = this.layoutDocument;
        copy.decoDocument = this.decoDocument;
        copy.pageNode = this.pageNode;
        copy.layoutPageNode = this.layoutPageNode;
        copy.extraNode = this.extraNode;
        copy.backgroundNode = this.backgroundNode;
        copy.decoPageNode = this.decoPageNode;
        copy.layoutBackgroundNode = this.layoutBackgroundNode;
        copy.textFrames = this.textFrames;
        copy.imageFrames = this.imageFrames;
        copy.pageIcons = this.pageIcons;
        copy.layoutIcons = this.layoutIcons;
        copy.decoIcons = this.decoIcons;
        copy.bookPage = this.bookPage;
        copy.book = this.book;

        copy.title = this.title;
        copy.memo = this.memo;

        copy.caption = this.caption;

        return copy;
    }

    /** The page as stored page data: its fields, its photos and its text frames. */
    public PhotoPageData toPageData() {
        // items and textFrames are passed by reference, so the returned data shares those lists
        // with this page.
        PhotoPageData data = new PhotoPageData();
        data.pageId = this.pageId;
        data.layoutType = this.layoutType;
        data.title = this.title;
        data.memo = this.memo;
        data.caption = this.caption;
        data.text = this.text;
        data.fontColor = this.fontColor;
        data.imageFileName = this.imageFileName;
        data.items = this.items;
        data.textItems = this.textFrames;
        data.pageState = this.pageState;
        data.rotation = this.rotation;
        return data;
    }

    /**
     * imageFileName is reported only while a background image node is loaded; otherwise the result
     * is null.
     */
    public String getBackgroundName() {
        if (this.backgroundNode != null) {
            return this.imageFileName;
        }

        return null;
    }

    /**
     * The size comes from the background page element's attributes, and is 0 when no page element
     * was found.
     */
    public float getPageHeight() {
        if (this.pageNode == null) return 0f;
        return NodeAndFile.floatAttribute(this.pageNode, "height");
    }

    public float getPageWidth() {
        if (this.pageNode == null) return 0f;
        return NodeAndFile.floatAttribute(this.pageNode, "width");
    }

    /**
     * The size comes from the layout page element's attributes, and is 0 when no layout page has
     * been loaded.
     */
    public float getLayoutHeight() {
        if (this.layoutPageNode == null) return 0f;
        return NodeAndFile.floatAttribute(this.layoutPageNode, "height");
    }

    public float getLayoutWidth() {
        if (this.layoutPageNode == null) return 0f;
        return NodeAndFile.floatAttribute(this.layoutPageNode, "width");
    }

    /**
     * Resolves name under base and refuses any name whose canonical path leaves base. Example:
     * base "/d/bg/" and name "../x" resolve to "/d/x", which lacks the prefix "/d/bg/", so it
     * throws. The check uses canonical paths, but the return value is the plain base + name, so
     * base is expected to end with a separator. An empty base is checked against the current
     * directory.
     */
    private static String pathInside(String base, String name) throws IOException {
        String baseDir = new File(base.isEmpty() ? "." : base).getCanonicalPath();
        // The trailing separator stops a sibling folder such as "/d/bg2" from passing as inside
        // "/d/bg".
        String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
        String target = new File(base + name).getCanonicalPath();
        if (!target.startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return base + name;
    }
}
