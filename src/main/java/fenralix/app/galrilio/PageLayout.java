/*
 * Loads one photo-book page from up to three layout XML files and then builds that page's XML in
 * memory with the user's photos and text. reload picks the page, frame and extra file names from
 * bookInfo's coverItems or from the design catalog, based on pageType and productType. It parses
 * those files into pageXml, frameXml and an extra document, and builds textFrames, imageFrames and
 * the icon lists from their children. loadCoverPage swaps only the page file, and loadFrames swaps
 * only the frame and extra files. writePage fills each image frame from images, rewrites each text
 * frame's attributes and style, and appends clones of frames and icons to pageNode in a fixed
 * stacking order. toPageSpread and the constructors taking a PageSpread carry the page across
 * saves.
 */
package fenralix.app.galrilio;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import app.printsquare.AttrWriter;
import app.printsquare.ErrorLog;

import app.network.MiscUtils;

import app.cydavo.ListUtil;

import app.render.PageRenderer;
import app.render.StoragePaths;
import app.render.UploadUtils;

import app.upload.UploadDialog;

import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;
import app.galrilio.ui.PageSpread;

import fenralix.app.photobook.PhotoBookRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Page types: 1 cover, 7 page, 3 epilog, 2 prolog
public class PageLayout extends PageSpread {
    /**
     * pageXml is the parsed page file, and writePage appends every finished element into it.
     * frameXml is the parsed frame file, which owns the image and text frame nodes until writePage
     * adopts or clones them.
     */
    public Document pageXml, frameXml;
    /**
     * Set to the first page element under the first book element of pageXml. The page size getters
     * read it, and writePage appends the finished children to it.
     */
    public Node pageNode = null;
    /**
     * Set to the first page element under the book element of frameXml. Every image frame, text
     * frame and frame icon is read from its children.
     */
    public Node framePageNode = null;
    /**
     * Set to the last image child of pageNode whose src is res:background. getBackgroundFile
     * returns null while this is unset, even if backgroundFile holds a name.
     */
    public Node backgroundNode = null;
    /**
     * Set to the page element of the extra file. Its res:icon images become overlayIcons.
     */
    public Node iconPageNode = null;
    /**
     * All three paths are set from pathVariant before each parse: a value of 1 selects the first
     * storage set, and any other value selects the V2 set. basePath prefixes the page file,
     * secondaryPath the frame file, and resourceDir the extra file.
     */
    public String basePath, secondaryPath;
    /**
     * Built from the frame file's textFrame elements in document order, then extended or
     * overwritten by the PageSpread constructors. writePage writes each frame whose text is not
     * empty.
     */
    public ArrayList<TextFrame> textFrames = new ArrayList();
    /**
     * writePage pairs these frames with images by position: the image at index i goes into the
     * frame at index i.
     */
    public ArrayList<ImageFrame> imageFrames = new ArrayList();
    /**
     * res:icon images of the page file. writePage never writes these, unlike frameIcons and
     * overlayIcons.
     */
    public ArrayList<IconFrame> iconFrames = new ArrayList();
    /**
     * res:icon images of the frame file. writePage places them below or above the photos,
     * depending on their id.
     */
    public ArrayList<IconFrame> frameIcons = new ArrayList();
    /**
     * res:icon images of the extra file. writePage places them like frameIcons, each group right
     * after the frame icons of the same level.
     */
    public ArrayList<IconFrame> overlayIcons = new ArrayList();

    /**
     * Each loader clears this flag first and sets it only when it runs to its end. A caught IO or
     * parse failure leaves it false.
     */
    public boolean loaded = false;
    public Integer anchorIndex = -1;
    /**
     * reload searches its coverItems for the file names of the current page when autoLayout is
     * true.
     */
    public BookData bookInfo;
    /**
     * Design groups are matched against templateCode by groupName to choose leather cover files
     * and backgrounds.
     */
    public DesignCatalog templateInfo;
    /**
     * Passed to the PageRenderer helpers, which decide the cover type code, the paper size names
     * and whether a special cover applies.
     */
    public int productType;
    /**
     * Parsed from the shared text XML on every reload. The PageSpread constructors copy it for
     * saved text elements that have no matching frame in the layout.
     */
    public TextFrame templateFrame;
    /**
     * reload reads the extra overlay file only while this is false. The design constructors take
     * it from their first argument, and the PageSpread constructors always set it to false.
     */
    public boolean loadExtra = true;
    /**
     * For pageType 7, reload picks the coverItem of type page whose attrText parses to this
     * number.
     */
    public int pageNumber = 0;
    /**
     * When true, reload chooses pageFile, frameFile and extraFile itself. When false, it keeps the
     * names already set and only rebuilds a leather cover background.
     */
    public boolean autoLayout = true;
    public String resourceDir;
    /**
     * Selects the storage path set: 1 selects the first set, and any other value selects the V2
     * set.
     */
    public int pathVariant = 2;
    /**
     * templateCode selects the design group and is expanded into leather background names.
     * variantName is only stored.
     */
    public String templateCode, variantName;
    /**
     * Used only to name the icon file of a special front cover as coverfrom_, bookKey, _,
     * layoutKey and .png.
     */
    public String bookKey, layoutKey;
    /** Order, subtitle, layout and design names chosen in the editor for this page. */
    public int orderIndex = 0;
    public String subtitle = "", selectedLayout = "", designLabel = "";

    /**
     * Tied to backgroundNode rather than to backgroundFile alone. A cover whose page file has no
     * res:background image reports no background even after reload has composed a leather name.
     */
    public String getBackgroundFile() {
        if (backgroundNode != null) {
            return backgroundFile;
        } else {
            return null;
        }
    }

    /**
     * Returns 0 until a page file has been parsed, so callers can detect a page with no layout
     * loaded.
     */
    public float getPageHeight() {
        if (pageNode == null) return 0;
        return androidx.lifecycle.NodeAndFile.floatAttribute(pageNode, "height");
    }

    public float getPageWidth() {
        if (pageNode == null) return 0;
        return androidx.lifecycle.NodeAndFile.floatAttribute(pageNode, "width");
    }

    /**
     * Frame sizes come from the frame file's page element and may differ from the page sizes read
     * above.
     */
    public float getFrameHeight() {
        if (framePageNode == null) return 0;
        return androidx.lifecycle.NodeAndFile.floatAttribute(framePageNode, "height");
    }

    public float getFrameWidth() {
        if (framePageNode == null) return 0;

        return androidx.lifecycle.NodeAndFile.floatAttribute(framePageNode, "width");
    }

    /**
     * Leaves every field at its default and loads no files. A caller must set the file names and
     * call a loader before writePage.
     */
    public PageLayout() {

    }

    /**
     * Saves the page as a plain spread: its files, images and text frames, which the constructor
     * taking a PageSpread lays back onto the design when the book is opened again.
     */
    public PageSpread toPageSpread() {
        // Carries only the file names, ids, images and text, not the parsed documents. These are
        // enough for a PageSpread constructor to rebuild the page by calling reload.
        PageSpread page = new PageSpread();
        page.id = id;
        page.pageType = pageType;
        page.pageNumber = pageNumber;
        page.pageFile = pageFile;
        page.frameFile = frameFile;
        page.extraFile = extraFile;
        page.backgroundFile = backgroundFile;
        page.thumbFile = thumbFile;
        page.previewFile = previewFile;
        // The spread receives this page's images list object itself, so later changes to either
        // list show in both.
        page.images = images;
        // The list is new, but it holds the same TextFrame objects, so edits to a frame after
        // saving still reach the spread.
        page.textElements = new ArrayList<TextFrame>(textFrames);
        page.fileName = fileName;
        return page;
    }

    /**
     * Mutates pageXml in place and must run after a successful load, because it reads pageNode,
     * pageXml and frameXml without checks. It also adopts each text frame's live node into
     * pageXml, so the text frames move out of frameXml for good. ctx is needed for text wrapping
     * and font display names.
     */
    public void writePage(String filePath, Context ctx) {
        ArrayList<Node> imageNodes = new ArrayList();
        ArrayList<Node> frameNodes = new ArrayList();
        ArrayList<Node> overlayNodes = new ArrayList();
        ArrayList<Node> textNodes = new ArrayList();
        int angle;
        Element pageEle = (Element) pageNode;

        // pageType values 1, 7, 3 and 2 set the attribute's text. Any other value adds the
        // attribute without setting its text.
        Node typeNode = pageXml.createAttribute("type");
        if (pageType == 1) {
            typeNode.setTextContent("cover");
        } else if (pageType == 7) {
            typeNode.setTextContent("page");
        } else if (pageType == 3) {
            typeNode.setTextContent("epilog");
        } else if (pageType == 2) {
            typeNode.setTextContent("prolog");
        }
        pageNode.getAttributes().setNamedItem(typeNode);

        // Each iteration has its own try block. An image index past the end of images, or any
        // failure while writing one frame, prints the error and skips only that frame.
        for (int i = 0; i < imageFrames.size(); i++) {
            PageImage img = null;

            ImageFrame iFrame = imageFrames.get(i);
            try {
                img = images.get(i);
                // A null image leaves its frame out of the page entirely. writeImage edits the
                // frame node in frameXml first, so the clone taken below includes the new image
                // element.
                if (img != null) {
                    iFrame.writeImage(img);

                    // A cropIndex of 0 or more selects a palette colour for the frame border. A
                    // value of -1 or less means the photo has no border.
                    if (img.cropIndex > -1) {
                        iFrame.applyFrameColor(img.cropIndex);
                    }
                    // A deep clone goes to the page, while the original stays in frameXml. A
                    // second writePage call therefore finds the image elements appended by the
                    // first call still in place.
                    imageNodes.add(iFrame.node.cloneNode(true));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (textFrames.size() > 0) {
            for (TextFrame tFrame : textFrames) {
                // A frame with empty text is dropped from the page, not written as an empty box. A
                // null text would throw here, outside any catch.
                if (tFrame.text.equals("")) continue;

                int textColor = Color.rgb(tFrame.colorRed, tFrame.colorGreen, tFrame.colorBlue);
                // Only the frame with this id is written with angle 450. Only that angle keeps the
                // template's vertical-align value.
                if ("book_textbox_seneca".equals(tFrame.frameId)) {
                    angle = 450;
                } else {
                    angle = 0;
                }
                // The wrapped text is stored back into the frame, so the next writePage call wraps
                // text that is already wrapped.
                String text = tFrame.text = PageRenderer.wrapText(ctx, tFrame.text, tFrame.fontFamily, textColor, tFrame.fontSize, tFrame.width, tFrame.textAlign);
                String fontString = PageRenderer.getFontDisplayName(ctx, tFrame.fontFamily);
                String rs, gs, bs;

                rs = Integer.toString(tFrame.colorRed);
                gs = Integer.toString(tFrame.colorGreen);
                bs = Integer.toString(tFrame.colorBlue);

                // DOM adoptNode detaches the node from frameXml and makes pageXml its owner. This
                // must happen first, because the attributes created below belong to pageXml and
                // could not be attached to a node of another document.
                pageXml.adoptNode(tFrame.node);
                Attr nd_x = pageXml.createAttribute("x");
                // Writes the frame's current geometry over the template's x, y, width and height.
                // Moves and resizes made in the editor therefore reach the page.
                AttrWriter.setValue(tFrame.left, "", nd_x);
                tFrame.node.getAttributes().setNamedItem(nd_x);
                Attr nd_y = pageXml.createAttribute("y");
                AttrWriter.setValue(tFrame.top, "", nd_y);
                tFrame.node.getAttributes().setNamedItem(nd_y);
                Attr nd_w = pageXml.createAttribute("width");
                AttrWriter.setValue(tFrame.width, "", nd_w);
                tFrame.node.getAttributes().setNamedItem(nd_w);
                Attr nd_h = pageXml.createAttribute("height");
                AttrWriter.setValue(tFrame.height, "", nd_h);
                tFrame.node.getAttributes().setNamedItem(nd_h);
                // Written as the whole angle followed by six zeros: 450 becomes 450.000000, and 0
                // becomes 0.000000.
                Node nd_a = pageXml.createAttribute("angle");
                nd_a.setTextContent(angle + ".000000");
                tFrame.node.getAttributes().setNamedItem(nd_a);
                // Only the first text child element is rewritten. The break below leaves any
                // further text elements as the template had them.
                NodeList chList = tFrame.node.getChildNodes();
                for (int k = 0; k < chList.getLength(); k++) {
                    Node chNode = chList.item(k);
                    if (chNode.getNodeType() == Node.ELEMENT_NODE) {
                        if (chNode.getNodeName().equals("text")) {
                            NodeList children = chNode.getChildNodes();
                            // The child list is live, so remove from the end
                            for (int j = children.getLength() - 1; j >= 0; j--) {
                                chNode.removeChild(children.item(j));
                            }
                            // A second wrapping pass on the already wrapped text, using the
                            // overload without a colour. Its result is what goes into the CDATA
                            // section.
                            text = PageRenderer.wrapText(ctx, text, tFrame.fontFamily, tFrame.fontSize, tFrame.width, tFrame.textAlign);

                            // A CDATA section holds the text as written, so line breaks and markup
                            // characters in the user's text need no escaping.
                            CDATASection child = pageXml.createCDATASection(text);
                            chNode.appendChild(child);

                            // The text element must carry a style attribute. Without one,
                            // getNamedItem returns null and this line throws out of writePage.
                            String style = chNode.getAttributes().getNamedItem("style").getTextContent();
                            // Rebuilds the style entry by entry in its original order, replacing
                            // known keys and copying unknown ones. For example,
                            // font-family:a;font-size:10;x:y with font X and size 14 becomes
                            // font-family:'X';font-size:14;x:y;line-height:1.2;text-layout:nowarp;.
                            String[] styleSep = style.split(";");
                            String newStyle = "";
                            boolean paramAdded = false;

                            for (String styleStr : styleSep) {
                                String[] val = styleStr.split(":");
                                if (val[0].equals("font-family")) {
                                    newStyle += "font-family:'" + fontString + "';";
                                } else if (val[0].equals("font-size")) {
                                    newStyle += "font-size:" + tFrame.fontSize +";";
                                } else if (val[0].equals("color")) {
                                    newStyle += "color:rgb(" + rs + "," + gs + "," + bs + ");";
                                } else if (val[0].equals("text-align")) {
                                    // Maps the Paint alignment back to CSS words. Any alignment
                                    // other than LEFT or RIGHT, and CENTER itself, is written as
                                    // center.
                                    String newVal = "";
                                    if (tFrame.textAlign == Paint.Align.CENTER) {
                                        newVal = "center";
                                    } else if (tFrame.textAlign == Paint.Align.LEFT) {
                                        newVal = "left";
                                    } else if (tFrame.textAlign == Paint.Align.RIGHT) {
                                        newVal = "right";
                                    } else {
                                        newVal = "center";
                                    }
                                    newStyle += "text-align:" + newVal +";";
                                } else if (val[0].equals("vertical-align")) {
                                    // Every frame is written with top alignment except the
                                    // angle-450 frame, which keeps a non-empty template value. For
                                    // example, vertical-align:middle stays middle only on that
                                    // frame.
                                    String newVal = "top";
                                    if (val.length > 1 && !val[1].equals("") && angle == 450) {
                                        newVal = val[1];
                                    }
                                    newStyle += "vertical-align:" + newVal + ";";
                                } else if (val[0].equals("line-height")) {
                                    // The template's line-height is replaced by 1.2, which
                                    // Float.toString prints as 1.2. The flag prevents a second
                                    // line-height entry from being appended below.
                                    newStyle += "line-height:" + 1.2f + ";";
                                    paramAdded = true;
                                } else {
                                    newStyle += styleStr + ";";
                                }
                            }

                            // Ensures every written style carries a line-height of 1.2, even when
                            // the template style had none.
                            if (!paramAdded) {
                                newStyle += "line-height:" + 1.2f + ";";
                            }

                            // Always appended last, after every other entry, so each rebuilt style
                            // ends with this layout entry.
                            newStyle += "text-layout:nowarp;";
                            MiscUtils.setAttributeText(chNode, "style", newStyle);

                            break;
                        }
                    }
                }

                // The clone is what gets appended to the page. tFrame.node stays a detached node
                // owned by pageXml and is rewritten again on the next call.
                textNodes.add(tFrame.node.cloneNode(true));
            }
        }

        // Clones are used so the frame file's own nodes stay in place for later writes and
        // reloads.
        if (frameIcons.size() > 0) {
            for (IconFrame ic : frameIcons) {
                frameNodes.add(ic.node.cloneNode(true));
            }
        }

        if (overlayIcons.size() > 0) {
            for (IconFrame ic : overlayIcons) {
                overlayNodes.add(ic.node.cloneNode(true));
            }
        }

        // Icons whose id contains "low" go beneath the photos, "high" above them
        for (int i = 0; i < frameNodes.size(); i++) {
            Element frameNode = (Element) frameNodes.get(i);
            String id = frameNode.getAttribute("id");

            // An id containing neither low nor high is never appended. An id containing both is
            // appended here and then moved by the high pass below, because appendChild on a node
            // already in the tree moves it to the end.
            if (id.contains("low")) {
                // The clones still belong to the frame or extra document. DOM appendChild rejects
                // a node from another document, so each clone is adopted into pageXml first.
                pageXml.adoptNode(frameNodes.get(i));
                pageEle.appendChild(frameNodes.get(i));
            }
        }

        for (int i = 0; i < overlayNodes.size(); i++) {
            Element overlayNode = (Element) overlayNodes.get(i);
            String id = overlayNode.getAttribute("id");

            if (id.contains("low")) {
                pageXml.adoptNode(overlayNodes.get(i));
                pageEle.appendChild(overlayNodes.get(i));
            }
        }

        // Photos are appended after every low icon and before every high icon. The resulting child
        // order is: low frame icons, low overlays, photos, high frame icons, high overlays, then
        // text.
        for (int i = 0; i < imageNodes.size(); i++) {
            pageXml.adoptNode(imageNodes.get(i));
            pageEle.appendChild(imageNodes.get(i));
        }

        for (int i = 0; i < frameNodes.size(); i++) {
            Element frameNode = (Element) frameNodes.get(i);
            String id = frameNode.getAttribute("id");

            if (id.contains("high")) {
                pageXml.adoptNode(frameNodes.get(i));
                pageEle.appendChild(frameNodes.get(i));
            }
        }

        for (int i = 0; i < overlayNodes.size(); i++) {
            Element overlayNode = (Element) overlayNodes.get(i);
            String id = overlayNode.getAttribute("id");

            if (id.contains("high")) {
                pageXml.adoptNode(overlayNodes.get(i));
                pageEle.appendChild(overlayNodes.get(i));
            }
        }

        // Text frames are appended last, so they end up after every icon and photo in pageNode's
        // children.
        for (int i = 0; i < textNodes.size(); i++) {
            pageXml.adoptNode(textNodes.get(i));
            pageEle.appendChild(textNodes.get(i));
        }
    }

    /**
     * Builds a page from a design choice and loads it at once through reload. Because autoLayout
     * stays true, the file names come from bookInfo and design. pageNumber stays 0 here, so it
     * suits covers and non-numbered pages.
     */
    public PageLayout(Context ctx, int pageType, int productType, BookData bookInfo, DesignCatalog design, String templateCode, String variantName, boolean first, int layerVer) {
        this.pageType = pageType;
        this.productType = productType;
        this.bookInfo = bookInfo;
        this.templateInfo = design;
        this.templateCode = templateCode;
        this.variantName = variantName;
        loadExtra = first;
        pathVariant = layerVer;

        reload();
    }

    /**
     * Same as the constructor above, but also takes the book's keys. A special front cover needs
     * those keys to name its generated icon file. A null book throws before anything is loaded.
     */
    public PageLayout(Context ctx, int pageType, int productType, BookData bookInfo, DesignCatalog design, String templateCode, String variantName, boolean first, int layerVer, Book book) {
        this.pageType = pageType;
        this.productType = productType;
        this.bookInfo = bookInfo;
        this.templateInfo = design;
        this.templateCode = templateCode;
        this.variantName = variantName;
        loadExtra = first;
        pathVariant = layerVer;
        bookKey = book.bookKey;
        layoutKey = book.layoutKey;

        reload();
    }

    /**
     * Builds a numbered page without a design: templateInfo, templateCode and variantName stay
     * null. The pageNumber given here is what reload matches for pageType 7.
     */
    public PageLayout(Context ctx, int pageType, BookData bookInfo, int productType, int pageNumber, boolean first, int layerVer) {
        this.pageType = pageType;
        this.bookInfo = bookInfo;
        this.productType = productType;
        loadExtra = first;
        this.pageNumber = pageNumber;
        pathVariant = layerVer;

        reload();
    }

    /**
     * Restores a saved spread by copying its file names, images and texts, then reloading. With
     * autoLayout true, reload may replace the restored file names with freshly chosen ones.
     * loadExtra is forced false so overlays are always read.
     */
    public PageLayout(Context ctx, PageSpread page, int productType, BookData bookInfo, DesignCatalog design, String templateCode, String variantName, boolean autoLayout, int pageNumber, int layerVer) {
        this.id = page.id;
        this.pageType = page.pageType;
        this.templateCode = templateCode;
        this.variantName = variantName;
        this.pageFile = page.pageFile;
        this.frameFile = page.frameFile;
        this.extraFile = page.extraFile;
        this.backgroundFile = page.backgroundFile;
        this.thumbFile = page.thumbFile;
        this.previewFile = page.previewFile;
        this.images = page.images;
        this.textElements = page.textElements;
        this.fileName = page.fileName;
        this.productType = productType;
        this.bookInfo = bookInfo;
        this.templateInfo = design;
        this.loadExtra = false;
        this.pageNumber = pageNumber;
        this.pathVariant = layerVer;
        this.autoLayout = autoLayout;

        // reload rebuilds textFrames from the frame file, so the saved texts below are laid onto
        // fresh template frames rather than onto the old objects.
        reload();

        // An empty saved list keeps the layout's own text frames unchanged.
        if (page.textElements.size() == 0) return;

        // Saved elements are matched to frames by position. For example, with 2 layout frames and
        // 3 saved elements, frames 0 and 1 are updated in place, and a copy of templateFrame
        // becomes frame 2.
        for (int i = 0; i < page.textElements.size(); i++) {
            if (i < textFrames.size()) {
                TextFrame tf = textFrames.get(i);
                // The saved text fills a frame only when the template frame has no text. Colour,
                // geometry, font and the other fields below are always taken from the saved
                // element.
                if (tf.text == null || tf.text.length() < 1) {
                    tf.text = page.textElements.get(i).text;
                }
                tf.colorRed = page.textElements.get(i).colorRed;
                tf.colorGreen = page.textElements.get(i).colorGreen;
                tf.colorBlue = page.textElements.get(i).colorBlue;
                tf.left = page.textElements.get(i).left;
                tf.top = page.textElements.get(i).top;
                tf.width = page.textElements.get(i).width;
                tf.height = page.textElements.get(i).height;
                tf.layerOrder = page.textElements.get(i).layerOrder;
                tf.letterSpacing = page.textElements.get(i).letterSpacing;
                tf.frameType = page.textElements.get(i).frameType;
                tf.textAlign = page.textElements.get(i).textAlign;
                tf.fontSize =  page.textElements.get(i).fontSize;
                tf.extraStyle = page.textElements.get(i).extraStyle;
                tf.fontFamily = page.textElements.get(i).fontFamily;
            } else {
                // Text elements beyond the layout's frames are based on the template frame
                TextFrame tf = templateFrame.copy();
                // templateFrame's own text, when not empty, wins over the saved text. Every copy
                // shares templateFrame's node, but writePage clones that node after writing each
                // frame's values, so each written element still gets its own geometry and text.
                if (tf.text == null || tf.text.length() < 1) {
                    tf.text = page.textElements.get(i).text;
                }
                tf.colorRed = page.textElements.get(i).colorRed;
                tf.colorGreen = page.textElements.get(i).colorGreen;
                tf.colorBlue = page.textElements.get(i).colorBlue;
                tf.left = page.textElements.get(i).left;
                tf.top = page.textElements.get(i).top;
                tf.width = page.textElements.get(i).width;
                tf.height = page.textElements.get(i).height;
                tf.layerOrder = page.textElements.get(i).layerOrder;
                tf.letterSpacing = page.textElements.get(i).letterSpacing;
                tf.frameType = page.textElements.get(i).frameType;
                tf.textAlign = page.textElements.get(i).textAlign;
                tf.fontSize =  page.textElements.get(i).fontSize;
                tf.extraStyle = page.textElements.get(i).extraStyle;
                tf.fontFamily = page.textElements.get(i).fontFamily;

                textFrames.add(tf);
            }
        }
    }

    /**
     * Identical merge to the PageSpread constructor above. It also stores the book's keys before
     * reload, so a special front cover can name its icon file.
     */
    public PageLayout(Context ctx, PageSpread page, int productType, BookData bookInfo, DesignCatalog design, String templateCode, String variantName, boolean autoLayout, int pageNumber, int layerVer, Book book) {
        this.id = page.id;
        this.pageType = page.pageType;
        this.templateCode = templateCode;
        this.variantName = variantName;
        this.pageFile = page.pageFile;
        this.frameFile = page.frameFile;
        this.extraFile = page.extraFile;
        this.backgroundFile = page.backgroundFile;
        this.thumbFile = page.thumbFile;
        this.previewFile = page.previewFile;
        this.images = page.images;
        this.textElements = page.textElements;
        this.fileName = page.fileName;
        this.bookKey = book.bookKey;
        this.layoutKey = book.layoutKey;
        this.productType = productType;
        this.bookInfo = bookInfo;
        this.templateInfo = design;
        this.loadExtra = false;
        this.pageNumber = pageNumber;
        this.pathVariant = layerVer;
        this.autoLayout = autoLayout;

        reload();

        if (page.textElements.size() == 0) return;

        for (int i = 0; i < page.textElements.size(); i++) {
            if (i < textFrames.size()) {
                TextFrame tf = textFrames.get(i);
                if (tf.text == null || tf.text.length() < 1) {
                    tf.text = page.textElements.get(i).text;
                }
                tf.colorRed = page.textElements.get(i).colorRed;
                tf.colorGreen = page.textElements.get(i).colorGreen;
                tf.colorBlue = page.textElements.get(i).colorBlue;
                tf.left = page.textElements.get(i).left;
                tf.top = page.textElements.get(i).top;
                tf.width = page.textElements.get(i).width;
                tf.height = page.textElements.get(i).height;
                tf.layerOrder = page.textElements.get(i).layerOrder;
                tf.letterSpacing = page.textElements.get(i).letterSpacing;
                tf.frameType = page.textElements.get(i).frameType;
                tf.textAlign = page.textElements.get(i).textAlign;
                tf.fontSize =  page.textElements.get(i).fontSize;
                tf.extraStyle = page.textElements.get(i).extraStyle;
                tf.fontFamily = page.textElements.get(i).fontFamily;
            } else {
                // Extra saved elements are appended as copies of the template frame, exactly as in
                // the constructor without a Book.
                TextFrame tf = templateFrame.copy();
                if (tf.text == null || tf.text.length() < 1) {
                    tf.text = page.textElements.get(i).text;
                }
                tf.colorRed = page.textElements.get(i).colorRed;
                tf.colorGreen = page.textElements.get(i).colorGreen;
                tf.colorBlue = page.textElements.get(i).colorBlue;
                tf.left = page.textElements.get(i).left;
                tf.top = page.textElements.get(i).top;
                tf.width = page.textElements.get(i).width;
                tf.height = page.textElements.get(i).height;
                tf.layerOrder = page.textElements.get(i).layerOrder;
                tf.letterSpacing = page.textElements.get(i).letterSpacing;
                tf.frameType = page.textElements.get(i).frameType;
                tf.textAlign = page.textElements.get(i).textAlign;
                tf.fontSize =  page.textElements.get(i).fontSize;
                tf.extraStyle = page.textElements.get(i).extraStyle;
                tf.fontFamily = page.textElements.get(i).fontFamily;

                textFrames.add(tf);
            }
        }
    }

    /**
     * The call order matters: file names are chosen first, then the page, frame and extra files
     * are parsed, and the text template last. Only IO, parser setup and SAX failures are caught. A
     * missing page or book element, or a missing src attribute, throws out of reload instead.
     */
    public void reload() {
        try {
            loaded = false;
            textFrames.clear();
            imageFrames.clear();
            iconFrames.clear();
            frameIcons.clear();
            overlayIcons.clear();
            backgroundNode = null;
            pageNode = null;

            // Loops over coverItems and stops at the first item that matches the page type. With
            // an empty coverItems list, nothing inside the loop runs and the previous file names
            // stay.
            if (autoLayout ) {
                for (int i = 0; i < bookInfo.coverItems.size(); i++) {
                    if (pageType == 1) {
                        // The cover type code picks the source. H and S read the matching cover
                        // item from bookInfo, and any other code reads the design group named by
                        // templateCode.
                        if (PageRenderer.getCoverTypeCode(productType).equals("H")) {
                            // A cover item matches only when its attrValue equals the paper size
                            // code of productType. Its attrKey, attrName and attrLabel then become
                            // the page, frame and extra files.
                            if (bookInfo.coverItems.get(i).attrType.equals("cover") && bookInfo.coverItems.get(i).attrValue.equals(PageRenderer.paperSizeCode(productType))) {
                                pageFile = bookInfo.coverItems.get(i).attrKey;
                                frameFile = bookInfo.coverItems.get(i).attrName;
                                extraFile = bookInfo.coverItems.get(i).attrLabel;
                                break;
                            }
                        } else if (!PageRenderer.getCoverTypeCode(productType).equals("S")) {
                            // This branch sits inside the coverItems loop, so it runs only when
                            // coverItems is not empty. It repeats with the same result for each
                            // item, because its break leaves only the group loop.
                            for (int j = 0; j < templateInfo.groups.size(); j++) {
                                if (!templateInfo.groups.get(j).groupName.equals(templateCode))
                                    continue;

                                for (DesignCatalog.DesignImageInfo info : templateInfo.groups.get(j).images) {
                                    // Takes the title of the first group image whose imageId
                                    // contains the paper size name as the page file.
                                    if (info.imageId.contains(PageRenderer.getPaperSizeName2(productType))) {
                                        pageFile = info.title;
                                        break;
                                    }
                                }

                                // A special cover gets a fixed page file name and a background
                                // built from the group's colorCode. Its frame and extra files keep
                                // their previous values. Other leather covers clear both and take
                                // a background named from the expanded templateCode.
                                if (PageRenderer.isSpecialCover(productType)) {
                                    pageFile = "app_leather_cover_" + PageRenderer.getPaperSizeName2(productType)+"_center001.xml";
                                    backgroundFile = "leather_cover_" + PageRenderer.getPaperSizeName2(productType) + "_" + templateInfo.groups.get(j).colorCode + ".jpg";
                                } else {
                                    frameFile = "";
                                    extraFile = "";
                                    // Supported types always use the 10x10 background name,
                                    // whatever their paper size. The other types use their own
                                    // paper size name in the background name.
                                    if (PageRenderer.isSupportedType(productType)) {
                                        backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(templateCode) + "_10x10.jpg";
                                    } else {
                                        backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(templateCode) + "_" + PageRenderer.getPaperSizeName2(productType) + ".jpg";
                                    }
                                }

                                break;
                            }
                        } else {
                            if (bookInfo.coverItems.get(i).attrType.equals("cover") && bookInfo.coverItems.get(i).attrValue.equals(PageRenderer.paperSizeCode(productType))) {
                                pageFile = bookInfo.coverItems.get(i).attrKey;
                                frameFile = bookInfo.coverItems.get(i).attrName;
                                extraFile = bookInfo.coverItems.get(i).attrLabel;
                                break;
                            }
                        }
                    } else if (pageType == 7) {
                        // The && means attrText is parsed only for items of type page. A
                        // non-numeric attrText on such an item throws NumberFormatException, which
                        // reload's catch clauses do not cover.
                        if (bookInfo.coverItems.get(i).attrType.equals("page") && Integer.parseInt(bookInfo.coverItems.get(i).attrText) == pageNumber) {
                            pageFile = bookInfo.coverItems.get(i).attrKey;
                            frameFile = bookInfo.coverItems.get(i).attrName;
                            extraFile = bookInfo.coverItems.get(i).attrLabel;
                            break;
                        }
                    } else if (pageType == 3) {
                        // Epilog and prolog files are looked up only for special covers. For any
                        // other product, the file names already set are kept.
                        if (PageRenderer.isSpecialCover(productType)) {
                            if (bookInfo.coverItems.get(i).attrType.equals("epilog")) {
                                pageFile = bookInfo.coverItems.get(i).attrKey;
                                frameFile = bookInfo.coverItems.get(i).attrName;
                                extraFile = bookInfo.coverItems.get(i).attrLabel;
                                break;
                            }
                        }
                    } else if (pageType == 2) {
                        if (PageRenderer.isSpecialCover(productType)) {
                            if (bookInfo.coverItems.get(i).attrType.equals("prolog")) {
                                pageFile = bookInfo.coverItems.get(i).attrKey;
                                frameFile = bookInfo.coverItems.get(i).attrName;
                                extraFile = bookInfo.coverItems.get(i).attrLabel;
                                break;
                            }
                        }
                    }
                }
            } else {
                // Without autoLayout, only an L-type cover has its background rebuilt from
                // templateCode. Every other page keeps the names the caller restored.
                if (pageType == 1) {
                    if (PageRenderer.getCoverTypeCode(productType).equals("L")) {
                        if (PageRenderer.isSupportedType(productType)) {
                            backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(templateCode) + "_10x10.jpg";
                        } else {
                            backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(templateCode) + "_" + PageRenderer.getPaperSizeName2(productType) + ".jpg";
                        }
                    }
                }
            }

            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            if (pathVariant == 1) {
                basePath = StoragePaths.galrilioBackgroundPath;
                secondaryPath = StoragePaths.galrilioLayoutPath;
                resourceDir = StoragePaths.galrilioDecoPath;
            } else {
                basePath = StoragePaths.galrilioV2BackgroundPath;
                secondaryPath = StoragePaths.galrilioV2LayoutPath;
                resourceDir = StoragePaths.galrilioV2DecoPath;
            }

            // An empty pageFile skips the page file, leaving pageNode and backgroundNode null, so
            // the size getters return 0 and getBackgroundFile returns null.
            if (!pageFile.equals("")) {
                pageXml = docBuilder.parse(new FileInputStream(basePath + pageFile));

                // Takes the first book element and its first page element. A file without them
                // leaves pageNode null, and the next loop throws a NullPointerException outside
                // the catch clauses.
                NodeList nl = pageXml.getDocumentElement().getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (node.getNodeName().equals("book")) {
                            NodeList bookNl = node.getChildNodes();
                            for (int j = 0; j < bookNl.getLength(); j++) {
                                Node bookNode = bookNl.item(j);
                                if (bookNode.getNodeType() == Node.ELEMENT_NODE) {
                                    if (bookNode.getNodeName().equals("page")) {
                                        pageNode = bookNode;

                                        break;
                                    }
                                }
                            }

                            break;
                        }
                    }
                }

                NodeList pageNl = pageNode.getChildNodes();
                for (int j = 0; j < pageNl.getLength(); j++) {
                    Node pageChild = pageNl.item(j);
                    if (pageChild.getNodeType() == Node.ELEMENT_NODE) {
                        // Every image child must have a src attribute. When several backgrounds
                        // are present, the last one wins, because the loop never breaks.
                        if (pageChild.getNodeName().equals("image")) {
                            String atr = pageChild.getAttributes().getNamedItem("src").getTextContent();
                            if (atr.equals("res:background")) {
                                backgroundNode = pageChild;
                            }
                        }

                        if (pageChild.getNodeName().equals("image")) {
                            String atr = pageChild.getAttributes().getNamedItem("src").getTextContent();
                            if (atr.equals("res:icon")) {
                                IconFrame ic = new IconFrame(pageChild);
                                // A special front cover replaces each icon's file name with the
                                // generated coverfrom_ name. The group search above it does not
                                // change what is stored.
                                if (PageRenderer.isSpecialCover(productType) && pageType == 1) {
                                    for (int k = 0; k < templateInfo.groups.size(); k++) {
                                        if (templateInfo.groups.get(k).groupName.equals(templateCode)) {
                                            String str = templateInfo.groups.get(k).colorCode;
                                            break;
                                        }
                                    }

                                    ic.iconFile = "coverfrom_" + bookKey + "_" + layoutKey + ".png";
                                }
                                iconFrames.add(ic);
                            }
                        }
                    }
                }

                // The background file name comes from the page file, except on an L-type front
                // cover, where the leather name composed earlier is kept.
                if (backgroundNode != null) {
                    if (pageType != 1 || !PageRenderer.getCoverTypeCode(productType).equals("L")) {
                        Node namedItem = backgroundNode.getAttributes().getNamedItem("filename");
                        backgroundFile = namedItem.getTextContent();
                    }
                }
            }

            if (!frameFile.equals("")) {
                if (pathVariant == 1) {
                    basePath = StoragePaths.galrilioBackgroundPath;
                    secondaryPath = StoragePaths.galrilioLayoutPath;
                    resourceDir = StoragePaths.galrilioDecoPath;
                } else {
                    basePath = StoragePaths.galrilioV2BackgroundPath;
                    secondaryPath = StoragePaths.galrilioV2LayoutPath;
                    resourceDir = StoragePaths.galrilioV2DecoPath;
                }

                // Frame geometry, photo slots and text slots all come from this file. An empty
                // frameFile leaves all three lists empty.
                frameXml = docBuilder.parse(new FileInputStream(secondaryPath + frameFile));

                NodeList nl = frameXml.getDocumentElement().getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (node.getNodeName().equals("book")) {
                            NodeList bookNl = node.getChildNodes();
                            for (int j = 0; j < bookNl.getLength(); j++) {
                                Node bookNode = bookNl.item(j);
                                if (bookNode.getNodeType() == Node.ELEMENT_NODE) {
                                    if (bookNode.getNodeName().equals("page")) {
                                        framePageNode = bookNode;

                                        break;
                                    }
                                }
                            }

                            break;
                        }
                    }
                }

                NodeList frameNl = framePageNode.getChildNodes();
                for (int j = 0; j < frameNl.getLength(); j++) {
                    Node frameChild = frameNl.item(j);
                    if (frameChild.getNodeType() == Node.ELEMENT_NODE) {
                        if (frameChild.getNodeName().equals("image")) {
                            String atr = frameChild.getAttributes().getNamedItem("src").getTextContent();
                            if (atr.equals("res:background")) {

                            }
                        }

                        // Children are sorted by element name and src into the image, icon and
                        // text lists in document order. That order is the index that writePage and
                        // the PageSpread constructors rely on.
                        if (frameChild.getNodeName().equals("imageFrame")) {
                            ImageFrame imgFrame = new ImageFrame(frameChild);
                            imageFrames.add(imgFrame);
                        }

                        if (frameChild.getNodeName().equals("image")) {
                            String atr = frameChild.getAttributes().getNamedItem("src").getTextContent();
                            if (atr.equals("res:icon")) {
                                IconFrame ic = new IconFrame(frameChild);
                                frameIcons.add(ic);
                            }
                        }

                        if (frameChild.getNodeName().equals("textFrame")) {
                            TextFrame txtFrame = new TextFrame(frameChild);
                            textFrames.add(txtFrame);
                        }
                    }
                }
            }

            // The extra overlay file is read only when loadExtra is false. A name that does not
            // exist under resourceDir is skipped silently, leaving overlayIcons empty.
            if (!loadExtra && !extraFile.equals("")) {
                if (pathVariant == 1) {
                    basePath = StoragePaths.galrilioBackgroundPath;
                    secondaryPath = StoragePaths.galrilioLayoutPath;
                    resourceDir = StoragePaths.galrilioDecoPath;
                } else {
                    basePath = StoragePaths.galrilioV2BackgroundPath;
                    secondaryPath = StoragePaths.galrilioV2LayoutPath;
                    resourceDir = StoragePaths.galrilioV2DecoPath;
                }

                File icFile = new File(resourceDir + extraFile);
                if (icFile.exists()) {
                    Document extraXml = docBuilder.parse(new FileInputStream(resourceDir + extraFile));

                    NodeList nl = extraXml.getDocumentElement().getChildNodes();
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node node = nl.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            if (node.getNodeName().equals("book")) {
                                NodeList bookNl = node.getChildNodes();
                                for (int j = 0; j < bookNl.getLength(); j++) {
                                    Node bookNode = bookNl.item(j);
                                    if (bookNode.getNodeType() == Node.ELEMENT_NODE) {
                                        if (bookNode.getNodeName().equals("page")) {
                                            iconPageNode = bookNode;

                                            break;
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }

                    NodeList iconNl = iconPageNode.getChildNodes();
                    for (int j = 0; j < iconNl.getLength(); j++) {
                        Node iconChild = iconNl.item(j);
                        if (iconChild.getNodeType() == Node.ELEMENT_NODE) {
                            if (iconChild.getNodeName().equals("image")) {
                                String atr = iconChild.getAttributes().getNamedItem("src").getTextContent();
                                if (atr.equals("res:icon")) {
                                    IconFrame ic = new IconFrame(iconChild);
                                    overlayIcons.add(ic);
                                }
                            }
                        }
                    }
                }
            }

            // The text template is re-read on every reload. If its root is not a textFrame
            // element, templateFrame keeps its previous value, which is null on the first load.
            InputStream is = new FileInputStream(StoragePaths.textXmlPath);
            Document localDoc = docBuilder.parse(is);
            Node node = localDoc.getDocumentElement();

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("textFrame")) {
                    templateFrame = new TextFrame(node);
                }
            }

            if (framePageNode == null) {
                loaded = false;
            }

            if (backgroundNode == null) {
                loaded = false;
            }

            loaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces only the page file with the given name. Frames, images, texts and icons stay as
     * they were. Unlike reload, it always takes the background file name from the new page's
     * background node, even on a leather cover.
     */
    public void loadCoverPage(String str) {
        try {
            loaded = false;
            backgroundNode = null;
            pageNode = null;

            pageFile = str;

            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            if (pathVariant == 1) {
                basePath = StoragePaths.galrilioBackgroundPath;
                secondaryPath = StoragePaths.galrilioLayoutPath;
                resourceDir = StoragePaths.galrilioDecoPath;
            } else {
                basePath = StoragePaths.galrilioV2BackgroundPath;
                secondaryPath = StoragePaths.galrilioV2LayoutPath;
                resourceDir = StoragePaths.galrilioV2DecoPath;
            }

            // The name is resolved against basePath, which is set from pathVariant just above.
            pageXml = docBuilder.parse(new FileInputStream(basePath + pageFile));

            NodeList nl = pageXml.getDocumentElement().getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    if (node.getNodeName().equals("book")) {
                        NodeList bookNl = node.getChildNodes();
                        for (int j = 0; j < bookNl.getLength(); j++) {
                            Node bookNode = bookNl.item(j);
                            if (bookNode.getNodeType() == Node.ELEMENT_NODE) {
                                if (bookNode.getNodeName().equals("page")) {
                                    pageNode = bookNode;

                                    break;
                                }
                            }
                        }

                        break;
                    }
                }
            }

            // A page file without a book or page element leaves pageNode null, and this line then
            // throws outside the catch clauses.
            NodeList pageNl = pageNode.getChildNodes();
            for (int j = 0; j < pageNl.getLength(); j++) {
                Node pageChild = pageNl.item(j);
                if (pageChild.getNodeType() == Node.ELEMENT_NODE) {
                    if (pageChild.getNodeName().equals("image")) {
                        String atr = pageChild.getAttributes().getNamedItem("src").getTextContent();
                        if (atr.equals("res:background")) {
                            backgroundNode = pageChild;
                        }
                    }
                }
            }

            if (backgroundNode != null) {
                Node namedItem = backgroundNode.getAttributes().getNamedItem("filename");
                backgroundFile = namedItem.getTextContent();
            }

            if (backgroundNode == null) {
                loaded = false;
            }

            loaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the layout's frame and extra files while keeping the page file and images. Because the
     * images are paired with imageFrames by index, the new layout's slots receive the same images
     * in order.
     */
    public void loadFrames(String templateFile, String extraFile) {
        try {
            loaded = false;
            frameFile = templateFile;
            this.extraFile = extraFile;

            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            if (pathVariant == 1) {
                basePath = StoragePaths.galrilioBackgroundPath;
                secondaryPath = StoragePaths.galrilioLayoutPath;
                resourceDir = StoragePaths.galrilioDecoPath;
            } else {
                basePath = StoragePaths.galrilioV2BackgroundPath;
                secondaryPath = StoragePaths.galrilioV2LayoutPath;
                resourceDir = StoragePaths.galrilioV2DecoPath;
            }

            // The lists are cleared only after this parse succeeds, so a missing or broken frame
            // file leaves the previous frames in place.
            frameXml = docBuilder.parse(new FileInputStream(secondaryPath + frameFile));

            NodeList nl = frameXml.getDocumentElement().getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    if (node.getNodeName().equals("book")) {
                        NodeList bookNl = node.getChildNodes();
                        for (int j = 0; j < bookNl.getLength(); j++) {
                            Node bookNode = bookNl.item(j);
                            if (bookNode.getNodeType() == Node.ELEMENT_NODE) {
                                if (bookNode.getNodeName().equals("page")) {
                                    framePageNode = bookNode;

                                    break;
                                }
                            }
                        }

                        break;
                    }
                }
            }

            // iconFrames is not cleared here, because it comes from the page file, which this
            // method does not reload.
            imageFrames.clear();
            frameIcons.clear();
            overlayIcons.clear();
            textFrames.clear();

            NodeList frameNl = framePageNode.getChildNodes();
            for (int j = 0; j < frameNl.getLength(); j++) {
                Node frameChild = frameNl.item(j);
                if (frameChild.getNodeType() == Node.ELEMENT_NODE) {
                    if (frameChild.getNodeName().equals("image")) {
                        String atr = frameChild.getAttributes().getNamedItem("src").getTextContent();
                        if (atr.equals("res:background")) {

                        }
                    }

                    if (frameChild.getNodeName().equals("imageFrame")) {
                        ImageFrame imgFrame = new ImageFrame(frameChild);
                        imageFrames.add(imgFrame);
                    }

                    if (frameChild.getNodeName().equals("image")) {
                        String atr = frameChild.getAttributes().getNamedItem("src").getTextContent();
                        if (atr.equals("res:icon")) {
                            IconFrame ic = new IconFrame(frameChild);
                            frameIcons.add(ic);
                        }
                    }

                    if (frameChild.getNodeName().equals("textFrame")) {
                        TextFrame txtFrame = new TextFrame(frameChild);
                        textFrames.add(txtFrame);
                    }
                }
            }

            // Unlike reload, the extra file is read here regardless of loadExtra, whenever a name
            // is given and the file exists.
            if (!this.extraFile.isEmpty()) {
                if (pathVariant == 1) {
                    basePath = StoragePaths.galrilioBackgroundPath;
                    secondaryPath = StoragePaths.galrilioLayoutPath;
                    resourceDir = StoragePaths.galrilioDecoPath;
                } else {
                    basePath = StoragePaths.galrilioV2BackgroundPath;
                    secondaryPath = StoragePaths.galrilioV2LayoutPath;
                    resourceDir = StoragePaths.galrilioV2DecoPath;
                }

                File icFile = new File(resourceDir + extraFile);
                if (icFile.exists()) {
                    Document extraXml = docBuilder.parse(new FileInputStream(resourceDir + extraFile));

                    NodeList extraNl = extraXml.getDocumentElement().getChildNodes();
                    for (int i = 0; i < extraNl.getLength(); i++) {
                        Node node = extraNl.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            if (node.getNodeName().equals("book")) {
                                NodeList bookNl = node.getChildNodes();
                                for (int j = 0; j < bookNl.getLength(); j++) {
                                    Node bookNode = bookNl.item(j);
                                    if (bookNode.getNodeType() == Node.ELEMENT_NODE) {
                                        if (bookNode.getNodeName().equals("page")) {
                                            iconPageNode = bookNode;

                                            break;
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }

                    NodeList iconNl = iconPageNode.getChildNodes();
                    for (int j = 0; j < iconNl.getLength(); j++) {
                        Node iconChild = iconNl.item(j);
                        if (iconChild.getNodeType() == Node.ELEMENT_NODE) {
                            if (iconChild.getNodeName().equals("image")) {
                                String atr = iconChild.getAttributes().getNamedItem("src").getTextContent();
                                if (atr.equals("res:icon")) {
                                    IconFrame ic = new IconFrame(iconChild);
                                    overlayIcons.add(ic);
                                }
                            }
                        }
                    }
                }
            }

            loaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Declared as an inner class, so the constructor can read the enclosing page's pageType to
     * classify cover frames. frameType stays -1 when nothing identifies the frame.
     */
    public class TextFrame extends Frame {
        public String frameId;
        public String text = "";
        public int frameType = -1;
        public int colorRed, colorGreen, colorBlue;
        public Paint.Align textAlign = Paint.Align.CENTER;
        public String verticalAlign = "top";
        public String fontFamily = "nanumgothic";
        /**
         * Defaults used by copies of a bare TextFrame and kept whenever the style has no font-size
         * entry. A parsed font-size replaces fontSize. letterSpacing is never read from XML.
         */
        public int fontSize = 14, letterSpacing = 9;
        public String extraStyle = "";
        public boolean locked = false;
        public int layerOrder = 0;

        public TextFrame() {
            super();
        }

        /**
         * Geometry is read by Frame. Type, lock state, text, colour, size and alignment are then
         * read from attributes and the first-level text children. Any exception ends parsing early
         * with the values read so far.
         */
        public TextFrame(Node node) {
            super(node);

            try {
                if (this.node.getAttributes().getNamedItem("id") != null) {
                    frameId = this.node.getAttributes().getNamedItem("id").getTextContent();
                }

                // A node without an id leaves frameId null, so this call throws, and the catch
                // below ends parsing with the defaults.
                if (frameId.equals("book_textbox")) {
                    frameType = 1;
                }

                // Each of the nine listed publogapp values sets a fixed frameType, and two of them
                // give type 1, the same as the book_textbox id. A value not in the list keeps the
                // type the id gave.
                if (this.node.getAttributes().getNamedItem("publogapp") != null) {
                    String tmp = this.node.getAttributes().getNamedItem("publogapp").getTextContent();
                    if (tmp.equals("왼쪽촬영일")) {
                        frameType = 3;
                    } else if (tmp.equals("왼쪽글쓰기")) {
                        frameType = 1;
                    } else if (tmp.equals("오른쪽촬영일")) {
                        frameType = 4;
                    } else if (tmp.equals("오른쪽글쓰기")) {
                        frameType = 2;
                    } else if (tmp.equals("가로제목")) {
                        frameType = 5;
                    } else if (tmp.equals("세로제목")) {
                        frameType = 6;
                    } else if (tmp.equals("글쓰기")) {
                        frameType = 1;
                    } else if (tmp.equals("지은이")) {
                        frameType = 7;
                    } else if (tmp.equals("만든일")) {
                        frameType = 8;
                    }
                }

                // A ctrl attribute containing nomove anywhere locks the frame. Without a ctrl
                // attribute, locked stays false.
                if (this.node.getAttributes().getNamedItem("ctrl") != null) {
                    if (this.node.getAttributes().getNamedItem("ctrl").getTextContent().contains("nomove")) {
                        locked = true;
                    } else {
                        locked = false;
                    }
                }

                // An unclassified frame on a front cover falls back to its angle, truncated to an
                // int. For example, 0.5 gives 0 and type 5, while 90.000000 gives type 6. A
                // missing angle attribute throws, and the catch ends parsing.
                if (frameType == -1) {
                    if (pageType == 1) {
                        float fAngle = Float.parseFloat(this.node.getAttributes().getNamedItem("angle").getTextContent());
                        int angle = (int) fAngle;
                        if (angle == 0) {
                            frameType = 5;
                        } else {
                            frameType = 6;
                        }
                    }
                }

                NodeList nl = this.node.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node_child = nl.item(i);

                    if (node_child.getNodeType() == Node.ELEMENT_NODE) {
                        if (node_child.getNodeName().equals("text")) {
                            // getTextContent joins all text and CDATA under the element, so text
                            // written by writePage reads back as a single string.
                            text = node_child.getTextContent();
                            String style = node_child.getAttributes().getNamedItem("style").getTextContent();
                            String[] styleSep = style.split(";");
                            for (String styleStr : styleSep) {
                                String[] val = styleStr.split(":");
                                // The colour value is cut at the bracket and the commas. For
                                // example, rgb(10,20,30) gives 10,20,30, which is parsed into red
                                // 10, green 20 and blue 30.
                                if (val[0].equals("color")) {
                                    String color = val[1];
                                    String[] sep = color.split("\\(");
                                    String[] rgb = sep[1].split("\\)");
                                    String[] valInt = rgb[0].split(",");
                                    colorRed = Integer.parseInt(valInt[0]);
                                    colorGreen = Integer.parseInt(valInt[1]);
                                    colorBlue = Integer.parseInt(valInt[2]);
                                } else if (val[0].equals("font-size")) {
                                    String size = val[1];
                                    fontSize = (int)(Float.parseFloat(size));
                                } else if (val[0].equals("text-align")) {
                                    String align = val[1];
                                    if (align.equals("left")) {
                                        textAlign = Paint.Align.LEFT;
                                    } else if (align.equals("right")) {
                                        textAlign = Paint.Align.RIGHT;
                                    }
                                } else if (val[0].equals("vertical-align")) {
                                    if (val[1] != null && !val[1].equals("")) {
                                        verticalAlign = val[1];
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A shallow copy: the returned frame shares this frame's DOM node instead of cloning it,
         * so changing that node's attributes affects both frames.
         */
        public TextFrame copy() {
            TextFrame retFrame = new TextFrame();
            retFrame.frameId = frameId;
            retFrame.text = text;
            retFrame.frameType = frameType;
            retFrame.textAlign = textAlign;
            retFrame.verticalAlign = verticalAlign;
            retFrame.fontFamily = fontFamily;
            retFrame.fontSize = fontSize;
            retFrame.extraStyle = extraStyle;
            retFrame.letterSpacing = letterSpacing;
            retFrame.locked = locked;
            retFrame.layerOrder = layerOrder;

            retFrame.colorRed = colorRed;
            retFrame.colorGreen = colorGreen;
            retFrame.colorBlue = colorBlue;
            retFrame.left = left;
            retFrame.top = top;
            retFrame.width = width;
            retFrame.height = height;
            retFrame.node = node;

            return retFrame;
        }
    }

    public class ImageFrame extends Frame {
        public ImageFrame(Node node) {
            super(node);

            if (this.node.getAttributes().getNamedItem("publogapp") != null) {
                String tmp = ListUtil.getAttributeText(this.node, "publogapp");
                if (tmp.equals("왼쪽사진")) {

                } else if (tmp.equals("오른쪽사진")) {
                }
            }
        }

        /**
         * Styles the first rect child with the palette colour at colorIndex, for both fill and
         * stroke, with a stroke width of 7. An index outside paletteNames throws, which
         * writePage's catch turns into a skipped frame.
         */
        public void applyFrameColor(int colorIndex) {
            NodeList nl = this.node.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node chNode = nl.item(i);

                if (chNode.getNodeType() == Node.ELEMENT_NODE) {
                    if (chNode.getNodeName().equals("rect")) {
                        String paletteName = PhotoBookRegistry.paletteNames[colorIndex];
                        String styleString = "fill:" + paletteName +";fill-opacity:1; stroke:"+paletteName+";stroke-width:7;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;";
                        MiscUtils.setAttributeText(chNode, "style", styleString);

                        // The frame node belongs to frameXml, so the target attribute is created
                        // there before being attached to the rect with the value auto.
                        Attr nd_m = frameXml.createAttribute("target");
                        androidx.appcompat.widget.PrefsAndText.setTextAndAddAttribute(nd_m, "auto", chNode, nd_m);

                        break;
                    }
                }
            }
        }

        /**
         * Adds an image element for img to this frame node, resizing the frame first when
         * img.flipped is set. Any failure is logged, and the frame keeps whatever was written
         * before the failure.
         */
        public void writeImage(PageImage img) {
            try {
                if (img.flipped) {
                    // Inset the frame by half the colored border width
                    float offset = 4.55f;
                    float x, y, w, h;
                    // A bordered frame is inset on all sides. For example, with left 100 and width
                    // 200, x becomes 104.55 and the width becomes 190.9.
                    if (img.cropIndex > -1) {
                        x = left + offset;
                        y = top + offset;
                        w = width - (offset * 2);
                        h = height - (offset * 2);
                    } else {
                        x = left;
                        y = top;
                        w = width;
                        h = height;
                    }

                    Node nd_x = frameXml.createAttribute("x");
                    nd_x.setTextContent(x + "");
                    this.node.getAttributes().setNamedItem(nd_x);
                    Node nd_y = frameXml.createAttribute("y");
                    nd_y.setTextContent(y + "");
                    this.node.getAttributes().setNamedItem(nd_y);
                    Node nd_w = frameXml.createAttribute("width");
                    nd_w.setTextContent(w + "");
                    this.node.getAttributes().setNamedItem(nd_w);
                    Node nd_h = frameXml.createAttribute("height");
                    nd_h.setTextContent(h + "");
                    this.node.getAttributes().setNamedItem(nd_h);
                }

                // The element is created in pageXml and adopted into frameXml before it is
                // appended, because the frame node belongs to frameXml.
                Element ele = pageXml.createElement("image");

                // Image geometry comes from img's own fields: x from endX, y from cropLeft, width
                // endY minus endX, and height cropTop minus cropLeft. For example, endX 10 and
                // endY 110 give width 100, or x 14.55 and width 90.9 when bordered. An image that
                // is neither flipped nor loaded gets no geometry attributes.
                if (img.flipped || img.loaded) {
                    float offset = 4.55f;
                    float x, y, w, h;
                    if (img.cropIndex > -1) {
                        x = img.endX + offset;
                        y = img.cropLeft + offset;
                        w = img.endY - img.endX - (offset * 2);
                        h = img.cropTop - img.cropLeft - (offset * 2);
                    } else {
                        x = img.endX;
                        y = img.cropLeft;
                        w = img.endY - img.endX;
                        h = img.cropTop - img.cropLeft;
                    }

                    Node nd_x = pageXml.createAttribute("x");
                    nd_x.setTextContent(x + "");
                    ele.getAttributes().setNamedItem(nd_x);
                    Node nd_y = pageXml.createAttribute("y");
                    nd_y.setTextContent(y + "");
                    ele.getAttributes().setNamedItem(nd_y);
                    Node nd_w = pageXml.createAttribute("width");
                    nd_w.setTextContent(w + "");
                    ele.getAttributes().setNamedItem(nd_w);
                    Node nd_h = pageXml.createAttribute("height");
                    nd_h.setTextContent(h + "");
                    ele.getAttributes().setNamedItem(nd_h);
                }

                Node nd_fn = pageXml.createAttribute("filename");
                // The filename is memo plus the extension lowercased with the English locale. For
                // example, memo abc with extension JPG gives abc.jpg, independent of the device
                // language.
                nd_fn.setTextContent(img.memo + "." + img.getExtension().toLowerCase(Locale.ENGLISH));
                ele.getAttributes().setNamedItem(nd_fn);

                Node nd_s = pageXml.createAttribute("src");
                // The src attribute is the upload location built for UploadDialog.folder, followed
                // by the same file name as above.
                String url = UploadUtils.buildUploadUrl("https://storage.example/files/", UploadDialog.folder);
                nd_s.setTextContent(url + img.memo + "." + img.getExtension().toLowerCase(Locale.ENGLISH));
                ele.getAttributes().setNamedItem(nd_s);

                // A bounds-only decode reads the stored pixel size without loading the bitmap. If
                // the file cannot be decoded, Android reports -1 for both values.
                BitmapFactory.Options optImg = new BitmapFactory.Options();
                optImg.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(img.name, optImg);
                int src_w = optImg.outWidth;
                int src_h = optImg.outHeight;
                Node nd_sw = pageXml.createAttribute("src-width");
                nd_sw.setTextContent(src_w + "");
                ele.getAttributes().setNamedItem(nd_sw);
                Node nd_sh = pageXml.createAttribute("src-height");
                nd_sh.setTextContent(src_h + "");
                ele.getAttributes().setNamedItem(nd_sh);
                Node nd_filter = pageXml.createAttribute("filter");
                nd_filter.setTextContent("color:none");
                ele.getAttributes().setNamedItem(nd_filter);
                // Flipped images stretch to fill the frame, and all others use outer alignment.
                Node nd_align = pageXml.createAttribute("align");
                String align_value = "outer";
                if (img.flipped)
                    align_value = "stretch";

                nd_align.setTextContent(align_value);
                ele.getAttributes().setNamedItem(nd_align);
                Node nd_flip = pageXml.createAttribute("rotate-flip");

                // Only 0, 90, 180 and 270 set the text. Any other type2 value adds the attribute
                // without setting its text.
                if (img.type2 == 0) {
                    nd_flip.setTextContent("none");
                } else if (img.type2 == 90) {
                    nd_flip.setTextContent("rotate90");
                } else if (img.type2 == 180) {
                    nd_flip.setTextContent("rotate180");
                } else if (img.type2 == 270) {
                    nd_flip.setTextContent("rotate270");
                }

                ele.getAttributes().setNamedItem(nd_flip);

                // Each call appends a new image child, and earlier ones are not removed, so
                // writing the same frame twice leaves two image elements in it.
                frameXml.adoptNode(ele);
                this.node.appendChild(ele);
            } catch (Exception e) {
                ErrorLog.error("Error =", e, "Error");
            }
        }
    }

    /**
     * Keeps the icon's id, which writePage checks for low or high, and its file name. The file
     * name is replaced on special front covers.
     */
    public class IconFrame extends Frame {
        public String iconId;
        public String iconFile;

        public IconFrame(Node node) {
            super(node);

            iconId = ListUtil.getAttributeText(node, "id");
            iconFile = ListUtil.getAttributeText(node, "filename");
        }
    }

    /**
     * The DOM node is transient, so a serialized frame keeps only its geometry and comes back with
     * a null node.
     */
    public class Frame implements Serializable {
        public transient Node node;
        public float left, top, width, height;

        public Frame() {
        }

        /**
         * Geometry comes from the node's x, y, width and height attributes. writePage and
         * writeImage write these values back into the node.
         */
        public Frame(Node node) {
            this.node = node;
            this.left = androidx.lifecycle.NodeAndFile.floatAttribute(node, "x");
            this.top = androidx.lifecycle.NodeAndFile.floatAttribute(this.node, "y");
            this.width = androidx.lifecycle.NodeAndFile.floatAttribute(this.node, "width");
            this.height = androidx.lifecycle.NodeAndFile.floatAttribute(this.node, "height");
        }
    }
}
