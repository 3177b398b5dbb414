/*
 * Builds an editable model of one page from XML template files and merges placed images and text
 * back into the page's DOM. loadPage uses the book's cover items and the mode to choose file
 * names. It parses the page file for its first page element and background image, the overlay file
 * for image, text and icon frames, and an optional deco file for extra icons. Each frame class
 * keeps its source node next to the parsed values, so appendToPage can rewrite attributes in
 * place, clone the nodes and append the clones to the page element. loadPage must run before
 * appendToPage, which reads pageNode, pageDocument, overlayDocument and the frame lists that
 * loadPage fills.
 */
package fenralix.app.dravelin;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.fragment.app.CartAndText;
import androidx.lifecycle.NodeAndFile;

import app.printsquare.AttrWriter;
import app.printsquare.ErrorLog;

import app.cydavo.ListUtil;

import app.network.MiscUtils;

import app.model.PlacedImage;

import app.dravelin.ui.BookProductInfo;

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

import app.render.PageRenderer;
import app.render.StoragePaths;
import app.render.UploadUtils;

import app.upload.UploadDialog;

import fenralix.app.galrilio.BookData;
import fenralix.app.photobook.PhotoBookRegistry;

/**
 * Loads one dravelin page from up to three XML files and writes the edited frames back into the
 * page document. The page file is chosen by sort, the overlay file by backgroundXml and the
 * optional deco file by layoutXml. loadPage fills the frame lists, and appendToPage consumes them.
 */
public class PageXmlEditor extends BookProductInfo {

    /**
     * Position of this book. When mode is 1, loadPage passes it to PageRenderer.getPatternTag to
     * pick the matching cover entry.
     */
    public int bookIndex;
    /** Palette index of the photo cell outline (-1: none), as PageTemplate.borderColorIndex; DraveLinImageCell reads it. */
    public int borderColorIndex = -1;
    /**
     * Parsed page file. appendToPage creates its new attributes here and appends the finished
     * frame clones to its page element.
     */
    public Document pageDocument;
    /**
     * Parsed overlay file, which owns the image and text frame nodes until appendToPage moves or
     * clones them. It is only replaced when backgroundXml is non-empty, so otherwise it keeps the
     * document from an earlier load.
     */
    public Document overlayDocument;
    /**
     * First page element under the book element in pageDocument. It stays null until loadPage
     * finds it, and the size getters return 0 while it is null.
     */
    public Node pageNode = null;
    /**
     * First page element of the overlay file. loadPage does not clear it, so it keeps its earlier
     * value when backgroundXml is empty.
     */
    public Node overlayPageNode = null; // 오버레이
    /**
     * The image child of the page element whose src is res:background. loadPage copies its
     * filename attribute into decoXml.
     */
    public Node backgroundNode = null; // 배경이미지

    /**
     * First page element of the deco file named by layoutXml. It is set only when that file exists
     * and is not reset between loads.
     */
    public Node extraPageNode = null;

    /**
     * Text frames from the overlay file, in document order. The BookProductInfo constructor
     * overwrites them by index from textBlocks.
     */
    public ArrayList<TextFrame> textFrames = new ArrayList<>();
    /**
     * Image frames from the overlay file, in document order. appendToPage pairs frame i with pages
     * entry i.
     */
    public ArrayList<ShapeFrame> imageFrames = new ArrayList<>();
    /**
     * Icons found in the page file itself. appendToPage does not append them, because they already
     * sit inside pageDocument.
     */
    public ArrayList<IconFrame> pageIcons = new ArrayList<>();
    /**
     * Icons from the overlay file. appendToPage writes each one's iconFilename back into the node
     * before appending a clone.
     */
    public ArrayList<IconFrame> overlayIcons = new ArrayList<>();
    /**
     * Icons from the deco file. appendToPage appends clones of them unchanged.
     */
    public ArrayList<IconFrame> extraIcons = new ArrayList<>();

    /**
     * loadPage clears this first and sets it only after every needed file has parsed without a
     * caught exception.
     */
    public boolean loaded = false;
    public BookData bookData;

    public Integer selectedIndex = -1; //-1: not selected

    /**
     * Frame rectangle read from the node's x, y, width and height attributes. The node itself is
     * kept so later steps can rewrite it in place.
     */
    public class BaseFrame implements Serializable {
        public float left, top, width, height;
        public Node node;

        public BaseFrame(Node node) {
            this.node = node;
            left = NodeAndFile.floatAttribute(node, "x");
            top = NodeAndFile.floatAttribute(this.node, "y");
            width = NodeAndFile.floatAttribute(this.node, "width");
            height = NodeAndFile.floatAttribute(this.node, "height");
        }
    }

    /**
     * Holds the icon's id and filename as read at construction. For overlay icons, appendToPage
     * writes iconFilename back into the filename attribute, so changing this field changes the
     * output file name.
     */
    public class IconFrame extends BaseFrame {
        public String iconId;
        public String iconFilename;
        public IconFrame(Node node) {
            super(node);
            iconId = ListUtil.getAttributeText(node, "id");
            iconFilename = ListUtil.getAttributeText(node, "filename");
        }
    }

    /**
     * An image frame whose shape comes from its first rect or ellipse child element.
     */
    public class ShapeFrame extends BaseFrame {
        public int shapeType; // 0: 사각도형, 1: 원
        public ShapeFrame(Node node) {
            super(node);

            if (node.getAttributes().getNamedItem("publogapp") != null) {
                String appName = ListUtil.getAttributeText(this.node, "publogapp");
                if (appName.equals("왼쪽사진")) {}
                else if (appName.equals("오른쪽사진")) {}
            }

            // The first rect or ellipse child decides shapeType, and scanning stops there: an
            // ellipse followed by a rect gives 1. A frame with neither child keeps the int default
            // 0, the same value as a rectangle.
            Node n;
            for (int i = 0; i < this.node.getChildNodes().getLength(); i++) {
                n = this.node.getChildNodes().item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("rect")) {
                    shapeType = 0;
                    break;
                }
                if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("ellipse")) {
                    shapeType = 1;
                    break;
                }
            }
        }
    }

    /**
     * Text frame whose text and style come from its text or rect child. The whole parse sits in
     * one try, so any exception leaves every field not yet read at its default.
     */
    public class TextFrame extends BaseFrame {
        public int red, green, blue;
        public String text = "";
        public int fenralixType = -1;
        public Paint.Align align = Paint.Align.CENTER;
        public boolean rounded = false;
        public String verticalAlign = "top";
        public float lineHeight = 1.2f;
        public String fontName = "nanumgothic";

        public String extraStyle = "";

        public int fontSize = 14;
        public String label = "";
        public int spacing = 9;

        public boolean noMove = false;

        /**
         * Set when the frame's id contains _art_.
         */
        public boolean initialHeight_unused = false;
        /**
         * Field initializers run after super(node) returns, so these two capture the parsed height
         * and top. For example, y="40" gives initialTop 40, and the value stays put when later
         * edits change top.
         */
        public float initialHeight = height;
        public float initialTop = top;

        /**
         * Value of the id attribute, or null when the node has none. appendToPage compares it with
         * book_textbox_seneca to give that frame an angle of 450.
         */
        public String frameId;
        public TextFrame(Node node) {
            super(node);
            try {
                if (node.getAttributes().getNamedItem("id") != null) {
                    frameId = node.getAttributes().getNamedItem("id").getTextContent();
                }
                // A node without an id attribute leaves frameId null, and this check is then
                // skipped.
                if (frameId != null && frameId.contains("_art_")) initialHeight_unused = true;
                // Maps each known publogapp label to a fenralixType code. Two labels share code 1. A
                // label not listed leaves the value at -1.
                if (node.getAttributes().getNamedItem("publogapp") != null) {
                    String fenralixY = node.getAttributes().getNamedItem("publogapp").getTextContent();
                    if (fenralixY.equals("왼쪽촬영일")) {
                        fenralixType = 3;
                    } else if (fenralixY.equals("왼쪽글쓰기")) {
                        fenralixType = 1;
                    } else if (fenralixY.equals("오른쪽촬영일")) {
                        fenralixType = 4;
                    } else if (fenralixY.equals("오른쪽글쓰기")) {
                        fenralixType = 2;
                    } else if (fenralixY.equals("가로제목")) {
                        fenralixType = 5;
                    } else if (fenralixY.equals("세로제목")) {
                        fenralixType = 6;
                    } else if (fenralixY.equals("글쓰기")) {
                        fenralixType = 1;
                    } else if (fenralixY.equals("지은이")) {
                        fenralixType = 7;
                    } else if (fenralixY.equals("만든일")) {
                        fenralixType = 8;
                    }
                }
                if (node.getAttributes().getNamedItem("ctrl") != null) {
                    String ctrl = node.getAttributes().getNamedItem("ctrl").getTextContent();
                    if (ctrl.contains("nomove")) noMove = true;
                    else noMove = false;
                }
                // When no label matched, cover mode derives the type from the angle attribute:
                // "0.000000" truncates to 0 and gives 5, while "90" gives 6. mode here is the
                // enclosing editor's field, because TextFrame is an inner class. A missing angle
                // attribute throws and is caught below, so the children are never read, text stays
                // empty, and appendToPage then skips the frame.
                if (fenralixType == -1) {
                    if (mode == 1) {
                        int angle = (int)Float.parseFloat(node.getAttributes().getNamedItem("angle").getTextContent());
                        if (angle == 0) {
                            fenralixType = 5; // 가로제목
                        } else {
                            fenralixType = 6; // 세로제목
                        }
                    }
                }

                // Each text child overwrites text and the style fields. The style string is split
                // on ";" and then on ":". For example, "font-size:14.5;text-align:left" gives
                // fontSize 14 and LEFT alignment.
                NodeList list = node.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    Node n = list.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("text")) {
                        text = n.getTextContent();
                        // A text element without a style attribute throws here. The catch below
                        // handles it, and the remaining style fields keep their defaults.
                        String style = n.getAttributes().getNamedItem("style").getTextContent();
                        String[] elements = style.split(";");
                        for (String e : elements) {
                            String[] parts = e.split(":");
                            if (parts[0].equals("color")) {
                                // Traces "rgb(74,99,240)": splitting on "(" leaves "74,99,240)",
                                // splitting on ")" leaves "74,99,240", and the commas give 74, 99
                                // and 240.
                                String[] streams = parts[1].split("\\("); // rgb(74,99,240)
                                String[] rgbs = streams[1].split("\\)");
                                String[] rgbs2 = rgbs[0].split(",");
                                red = Integer.parseInt(rgbs2[0]);
                                green = Integer.parseInt(rgbs2[1]);
                                blue = Integer.parseInt(rgbs2[2]);
                            } else if (parts[0].equals("font-size")) {
                                fontSize = (int)Float.parseFloat(parts[1]);
                            } else if (parts[0].equals("font-family")) {
                                // Only the six quoted family names listed change fontName. Any
                                // other family keeps the current value, which is "nanumgothic" by
                                // default.
                                switch (parts[1]) {
                                    case "'서울남산체 M'":
                                        fontName = "seoulnamsan";
                                        break;
                                    case "'나눔고딕'":
                                        fontName = "nanumgothic";
                                        break;
                                    case "'김제시체L'":
                                        fontName = "gimje";
                                        break;
                                    case "'성동명조 R'":
                                        fontName = "sungdongmyungjo";
                                        break;
                                    case "'제주한라산'":
                                        fontName = "jejuhallasan";
                                        break;
                                    case "'나눔손글씨 펜'":
                                        fontName = "nanumpen";
                                        break;
                                }
                            } else if (parts[0].equals("line-height")) {
                                lineHeight = Float.valueOf(parts[1]);
                            } else if (parts[0].equals("text-align")) {
                                // Only left and right change align. Any other value keeps CENTER.
                                if (parts[1].equals("left")) {
                                    align = Paint.Align.LEFT;
                                } else if (parts[1].equals("right")) {
                                    align = Paint.Align.RIGHT;
                                }
                            } else if (parts[0].equals("vertical-align")) {
                                if (parts[1] != null && !parts[1].equals("")) {
                                    verticalAlign = parts[1];
                                }
                            }
                        } // for
                    } else if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("rect")) {
                        // The rect child supplies the text only when no earlier text child set it.
                        // Any radius other than the exact string "0" marks the frame as rounded.
                        if (text.equals("")) text = n.getTextContent();
                        String radius = n.getAttributes().getNamedItem("radius").getTextContent();
                        if (!radius.equals("0")) {
                            rounded = true;
                        }
                    }
                } // for
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves every field at its default and loads nothing. mode, bookData and the related fields
     * must be set, and loadPage called, before appendToPage can use this object.
     */
    public PageXmlEditor() {

    }

    /**
     * Sets mode, index and book data, then loads. contentType keeps its inherited value, which
     * matters when mode is 7.
     */
    public PageXmlEditor(Context context, int mode, int index, BookData bookData) {
        this.mode = mode;
        this.bookIndex = index;
        this.bookData = bookData;

        loadPage();
    }

    /**
     * Same as above, but also sets contentType. When mode is 7, loadPage compares it with the
     * attrText of each page entry.
     */
    public PageXmlEditor(Context context, int mode, int index, BookData bookData, int contentType) {
        this.mode = mode;
        this.bookData = bookData;
        this.bookIndex = index;
        this.contentType = contentType;

        loadPage();
    }

    /**
     * Copies the template names and content from an existing BookProductInfo, loads, and then
     * applies the saved text blocks. loadPage can still replace sort, backgroundXml and layoutXml
     * when a cover item matches, and decoXml when a background image is found.
     */
    public PageXmlEditor(Context context, BookProductInfo info, int index, BookData bookData) {
        createdTime = info.createdTime;
        mode = info.mode;
        sort = info.sort;
        backgroundXml = info.backgroundXml;
        layoutXml = info.layoutXml;
        decoXml = info.decoXml;
        thumbPath = info.thumbPath;
        fontName = info.fontName;
        pages = info.pages;
        textBlocks = info.textBlocks;
        imageFileName = info.imageFileName;

        this.bookIndex = index;
        this.bookData = bookData;
        this.contentType = info.contentType;

        loadPage();

        if (info.textBlocks.size() == 0) {
            return;
        }
        // Block i is copied onto text frame i. Blocks beyond the frame count are dropped, and
        // frames beyond the block count keep their parsed values: with 3 blocks and 2 frames, the
        // third block is ignored.
        for (int i = 0; i < info.textBlocks.size(); i++) {
            if (i >= textFrames.size()) break;
            TextFrame tf = textFrames.get(i);
            tf.text = info.textBlocks.get(i).text;
            tf.red = info.textBlocks.get(i).color;
            tf.green = info.textBlocks.get(i).lineCount;
            tf.blue = info.textBlocks.get(i).sortIndex;
            tf.left = info.textBlocks.get(i).posX;
            tf.top = info.textBlocks.get(i).posY;
            tf.width = info.textBlocks.get(i).width;
            tf.height = info.textBlocks.get(i).height;
            tf.spacing = info.textBlocks.get(i).strokeSize;
            tf.fenralixType = info.textBlocks.get(i).textColor;
            tf.align = info.textBlocks.get(i).alignment;
            tf.fontSize = info.textBlocks.get(i).fontSize;
            tf.label = info.textBlocks.get(i).caption;
            tf.fontName = info.textBlocks.get(i).fontName;
        }
    }

    /**
     * Width attribute of the page element, or 0 when nothing has been loaded.
     */
    public float getPageWidth() {
        if (pageNode == null) return 0;
        return NodeAndFile.floatAttribute(pageNode, "width");
    }

    public float getPageHeight() {
        if (pageNode == null) return 0;
        return NodeAndFile.floatAttribute(pageNode, "height");
    }

    /**
     * Returns decoXml only when the current load found a background image. Otherwise it returns
     * null, even if decoXml still holds an older value.
     */
    public String getBackgroundFilename() {

        if (backgroundNode != null) return decoXml;
        else return null;
    }

    /**
     * Merges the edited frames into pageDocument. It sets the page's type, fills the image frames,
     * rewrites the text frames and refreshes the icons. It then appends clones to the page element
     * in this order: images, overlay icons, deco icons, text. Each call appends another set of
     * clones.
     */
    public void appendToPage(String curPagePath, Context context) {

        ArrayList<Node> imageNodes = new ArrayList<>();
        ArrayList<Node> iconNodes = new ArrayList<>();
        ArrayList<Node> iconNodes_extra = new ArrayList<>();
        ArrayList<Node> textNodes = new ArrayList<>();
        Element parent = (Element) pageNode;

        // The type follows mode: 1 gives cover, 2 prolog, 7 page and 3 epilog. Any other mode
        // still sets the attribute, with empty text.
        Node result = pageDocument.createAttribute("type");
        if (mode == 1) {
            result.setTextContent("cover");
        } else if (mode == 2) {
            result.setTextContent("prolog");
        } else if (mode == 7) {
            result.setTextContent("page");
        } else if (mode == 3) {
            result.setTextContent("epilog");
        }
        pageNode.getAttributes().setNamedItem(result);

        // pages must hold at least imageFrames.size() entries; when contentType is 1, every frame
        // takes entry 1, so it needs at least two. A null entry skips the frame entirely, so that
        // frame is neither filled nor appended.
        for (int i = 0; i < imageFrames.size(); i++) {
            ShapeFrame f = imageFrames.get(i);
            PlacedImage item = pages.get(i);
            if (contentType == 1) {
                item = pages.get(1);
            }

            if (item == null) continue;

            try {

                float x, y, w, h;
                // For locked items with order > -1, the frame shrinks by 10 × 0.455 = 4.55 on each
                // side. For example, left 100 and width 200 become x 104.55 and width 190.9. The
                // attributes come from overlayDocument because the frame node belongs to that
                // document.
                if (item.locked) {
                    if (item.order > -1) { // 프레임 크기 축소
                        x = f.left + 10f * 0.455f;
                        y = f.top + 10f * 0.455f;
                        w = (f.width - 20f * 0.455f);
                        h = (f.height - 20f * 0.455f);
                    } else {
                        x = f.left;
                        y = f.top;
                        w = f.width;
                        h = f.height;
                    }

                    Node left = overlayDocument.createAttribute("x");
                    left.setTextContent("" + x);
                    f.node.getAttributes().setNamedItem(left);
                    Node top = overlayDocument.createAttribute("y");
                    top.setTextContent("" + y);
                    f.node.getAttributes().setNamedItem(top);
                    Node width = overlayDocument.createAttribute("width");
                    width.setTextContent("" + w);
                    f.node.getAttributes().setNamedItem(width);
                    Node height = overlayDocument.createAttribute("height");
                    height.setTextContent("" + h);
                    f.node.getAttributes().setNamedItem(height);
                }

                Node imageNode = pageDocument.createElement("image");
                // A locked image's box starts at the frame's left plus offsetX and top plus
                // cropLeft. Its size is (offsetY − offsetX) by (cropTop − cropLeft), with the same
                // 4.55 inset and 9.1 reduction when order > -1. For example, left 100, offsetX 10,
                // offsetY 150 and order 0 give x 114.55 and width 130.9. Unlocked images get no
                // box attributes.
                if (item.locked) {
                    if (item.order > -1) { // 프레임 크기 축소
                        x = f.left + item.offsetX + 10f * 0.455f;
                        y = f.top + item.cropLeft + 10f * 0.455f;
                        w = (item.offsetY - item.offsetX) - (20f * 0.455f); // 실제 크기
                        h = (item.cropTop - item.cropLeft) - (20f * 0.455f);
                    } else {
                        x = f.left + item.offsetX;
                        y = f.top + item.cropLeft;
                        w = (item.offsetY - item.offsetX); // 실제 크기
                        h = (item.cropTop - item.cropLeft);
                    }

                    Node left = pageDocument.createAttribute("x");
                    left.setTextContent("" + x);
                    imageNode.getAttributes().setNamedItem(left);

                    Node top = pageDocument.createAttribute("y");
                    top.setTextContent("" + y);
                    imageNode.getAttributes().setNamedItem(top);

                    Node width = pageDocument.createAttribute("width");
                    width.setTextContent("" + w);
                    imageNode.getAttributes().setNamedItem(width);

                    Node height = pageDocument.createAttribute("height");
                    height.setTextContent("" + h);
                    imageNode.getAttributes().setNamedItem(height);
                }

                // The file name joins note and the lower-cased extension, so "a1" with "JPG"
                // becomes "a1.jpg". Locale.ENGLISH keeps the lower-casing independent of the
                // device locale.
                Node filename = pageDocument.createAttribute("filename");
                filename.setTextContent(item.note + "." + item.getExtension().toLowerCase(Locale.ENGLISH));
                imageNode.getAttributes().setNamedItem(filename);

                String urlPrefix = "https://storage.example/files/";
                // src puts the upload path, built from this prefix and UploadDialog.folder, in
                // front of the same file name.
                Node src = pageDocument.createAttribute("src");
                src.setTextContent(UploadUtils.getUploadPath(urlPrefix, UploadDialog.folder) + item.note + "." + item.getExtension().toLowerCase(Locale.ENGLISH));
                imageNode.getAttributes().setNamedItem(src);

                int imageWidth = 0, imageHeight = 0;
                // inJustDecodeBounds reads only the image header, so src-width and src-height get
                // the file's pixel size without allocating a bitmap. When decoding fails, Android
                // reports -1 for both.
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.filePath, o);
                imageWidth = o.outWidth;
                imageHeight = o.outHeight;
                Node image_src_width = pageDocument.createAttribute("src-width");
                image_src_width.setTextContent(imageWidth + "");
                imageNode.getAttributes().setNamedItem(image_src_width);
                Node image_src_height = pageDocument.createAttribute("src-height");
                image_src_height.setTextContent(imageHeight + "");
                imageNode.getAttributes().setNamedItem(image_src_height);

                Node filter = pageDocument.createAttribute("filter");
                filter.setTextContent("color:none");
                imageNode.getAttributes().setNamedItem(filter);

                Node align = pageDocument.createAttribute("align");
                // Locked items carry a computed box and stretch to fill it. Unlocked items use
                // outer and have no box attributes.
                if (item.locked) {
                    align.setTextContent("stretch");
                } else {
                    align.setTextContent("outer");
                }
                imageNode.getAttributes().setNamedItem(align);

                // rotate-flip follows the item's mode in degrees, with 0, 90, 180 and 270 mapped
                // to names. Any other value leaves the attribute empty. This local mode shadows
                // the editor's field only inside this try.
                Node rotate = pageDocument.createAttribute("rotate-flip");
                int mode = item.mode;
                if (mode == 0) {
                    rotate.setTextContent("none");
                } else if (mode == 90) {
                    rotate.setTextContent("rotate90");
                } else if (mode == 180) {
                    rotate.setTextContent("rotate180");
                } else if (mode == 270) {
                    rotate.setTextContent("rotate270");
                }
                imageNode.getAttributes().setNamedItem(rotate);
                // imageNode was created by pageDocument, but the frame node belongs to
                // overlayDocument. Adopting it first keeps appendChild from rejecting a node owned
                // by another document.
                overlayDocument.adoptNode(imageNode);
                f.node.appendChild(imageNode);

            } catch (Exception e) {
                // A failure is logged and the loop carries on, so the frame is still styled and
                // cloned, possibly without an image child or with only some attributes set.
                ErrorLog.error("Error =", e, "Error");
            }

            // For order 0 or above, the frame's first rect child gets fill and stroke set to the
            // palette name at that index, with stroke width 7 and target auto. This block runs
            // outside the try, so an order past the end of the palette throws out of appendToPage.
            int order = item.order;
            if (order > -1) {
                Node frameNode = f.node;
                NodeList children = frameNode.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node n = children.item(j);
                    if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("rect")) {

                        String strokeWidth = "7";
                        String targetColor = PhotoBookRegistry.paletteNames[order];

                        String style = "";
                        style += "fill:";
                        style += targetColor;
                        style += ";fill-opacity:1;";
                        style += " stroke:";
                        style += targetColor;
                        style += ";stroke-width:";
                        style += strokeWidth;
                        style += ";stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;";
                        MiscUtils.setAttributeText(n, "style", style);

                        Attr target = overlayDocument.createAttribute("target");
                        target.setValue("auto");
                        n.getAttributes().setNamedItem(target);
                        break;
                    }
                }
            }

            // A deep clone is queued while the frame node stays in overlayDocument. The clone is
            // adopted into pageDocument at the end.
            imageNodes.add(f.node.cloneNode(true));
        }

        //텍스트를 입력함
        if (textFrames.size() > 0) {
            // Frames with empty text are skipped completely. They are neither rewritten nor
            // appended.
            for (TextFrame f : textFrames) {
                if (f.text.equals("")) {
                    continue;
                }

                int red = f.red;
                int green = f.green;
                int blue = f.blue;

                // Packs the components into an ARGB int with alpha 255, used by the first wrap
                // call.
                int rgb = Color.rgb(red, green, blue);

                // Only the frame with id book_textbox_seneca gets angle 450, and every other frame
                // gets 0. The value is written in the form "450.000000".
                int angle = 0;
                if ("book_textbox_seneca".equals(f.frameId)) {
                    angle = 450;
                }
                // The text is wrapped twice. This first call uses the colour and the frame width
                // and stores its result back into f.text. The loop below wraps that result again
                // with the overload that takes no colour, then writes it as CDATA.
                String largeText = PageRenderer.wrapText(context, f.text, f.fontName, rgb, f.fontSize, f.width, f.align);
                f.text = largeText;

                String fontName = PageRenderer.getFontDisplayName(context, f.fontName);
                String r = Integer.toString(f.red);
                String g = Integer.toString(f.green);
                String b = Integer.toString(f.blue);

                float left = f.left;
                float top = f.top;
                float width = f.width;
                float height = f.height;
                float lineHeight = f.lineHeight;
                Paint.Align align = f.align;

                // adoptNode moves the live frame node from overlayDocument into pageDocument and
                // detaches it from the overlay page, so attributes created by pageDocument can be
                // set on it. Only a clone of it is appended later.
                pageDocument.adoptNode(f.node);
                Attr left1 = pageDocument.createAttribute("x");
                AttrWriter.setValue(left, "", left1);
                f.node.getAttributes().setNamedItem(left1);

                Attr top1 = pageDocument.createAttribute("y");
                AttrWriter.setValue(top, "", top1);
                f.node.getAttributes().setNamedItem(top1);

                Attr width1 = pageDocument.createAttribute("width");
                AttrWriter.setValue(width, "", width1);
                f.node.getAttributes().setNamedItem(width1);

                Attr height1 = pageDocument.createAttribute("height");
                AttrWriter.setValue(height, "", height1);
                f.node.getAttributes().setNamedItem(height1);

                Node angleAttr = pageDocument.createAttribute("angle");
                angleAttr.setTextContent(angle + ".000000");
                f.node.getAttributes().setNamedItem(angleAttr);

                // Only the first text child is rewritten. Its children are removed from last to
                // first, so the indices of the live NodeList stay valid while nodes are removed.
                NodeList children = f.node.getChildNodes();
                inner:
                for (int j = 0; j < children.getLength(); j++) {
                    Node n = children.item(j);
                    if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("text")) {
                        // 기존 text 노드 삭제
                        NodeList cdatas = n.getChildNodes();
                        for (int k = cdatas.getLength() - 1; k >= 0; k--) {
                            Node c = cdatas.item(k);
                            n.removeChild(c);
                        }

                        String wrapped = PageRenderer.wrapText(context, largeText, f.fontName, f.fontSize, width, f.align);
                        Node e = pageDocument.createCDATASection(wrapped);
                        n.appendChild(e);

                        String style = n.getAttributes().getNamedItem("style").getTextContent();
                        String NewStyle = "";
                        // Rebuilds the style property by property, in the original order. Family,
                        // size, colour and alignment are replaced from the frame. For example,
                        // "font-size:12;opacity:1" with fontSize 16 becomes
                        // "font-size:16;opacity:1;text-layout:nowarp;". Properties missing from
                        // the original are not added, except the trailing text-layout.
                        String[] porps = style.split(";");
                        for (int i = 0; i < porps.length; i++) {
                            String prop = porps[i];
                            String[] parts = prop.split(":");
                            if (parts[0].equals("font-family")) {
                                NewStyle = CartAndText.concat(NewStyle, "font-family:'", fontName, "';");
                            } else if (parts[0].equals("font-size")) {
                                NewStyle = NewStyle + "font-size:" + f.fontSize + ";";
                            } else if (parts[0].equals("color")) {
                                NewStyle = NewStyle + "color:rgb(" + r + "," + g + "," + b + ");";
                            } else if (parts[0].equals("text-align")) {
                                String alignStr = "center";
                                if (align == Paint.Align.CENTER) {
                                    alignStr = "center";
                                } else if (align == Paint.Align.LEFT) {
                                    alignStr = "left";
                                } else if (align == Paint.Align.RIGHT) {
                                    alignStr = "right";
                                }
                                NewStyle = androidx.activity.result.SpanMath.concat(NewStyle, "text-align:", alignStr) + ";";
                            } else if (parts[0].equals("vertical-align")) {
                                String vAlign = "top";
                                // mode here is the editor's field. vertical-align falls back to
                                // top when its value is empty, or in cover mode for any frame
                                // whose angle is not 450.
                                if (parts.length < 2 || parts[1].equals("") || (mode == 1 && angle != 450)) {
                                    vAlign = "top";
                                } else {
                                    vAlign = parts[1];
                                }
                                NewStyle = NewStyle + "vertical-align:" + vAlign + ";";
                            } else if (parts[0].equals("line-height")) {
                                // A parsed "1.2" gives exactly 1.2f, so the default line height is
                                // left out of the rebuilt style.
                                if (lineHeight != 1.2f) {
                                    NewStyle += ("line-height:" + lineHeight);
                                    NewStyle += ";";
                                }
                            } else {
                                NewStyle += prop;
                                NewStyle += ";";
                            }
                        }
                        NewStyle += "text-layout:nowarp;";
                        MiscUtils.setAttributeText(n, "style", NewStyle);
                        break inner;
                    }
                }

                // The rewritten frame is cloned for appending. The adopted original stays in
                // pageDocument with no parent.
                textNodes.add(f.node.cloneNode(true));
            }
        }

        if (overlayIcons.size() > 0) {
            for (IconFrame f : overlayIcons) {
                // Restores each overlay icon's filename from iconFilename before cloning, so the
                // clone carries the current value.
                f.node.getAttributes().getNamedItem("filename").setTextContent(f.iconFilename);
                iconNodes.add(f.node.cloneNode(true));
            }
        }

        if (extraIcons.size() > 0) {
            for (IconFrame f : extraIcons) {
                iconNodes_extra.add(f.node.cloneNode(true));
            }
        }

        // Clones are appended after the page element's existing children. Clones from the overlay
        // and deco documents must be adopted first so appendChild accepts them. Text clones
        // already belong to pageDocument, so adopting them changes nothing.
        for (int i = 0; i < imageNodes.size(); i++) {
            pageDocument.adoptNode(imageNodes.get(i));
            parent.appendChild(imageNodes.get(i));
        }

        for (int i = 0; i < iconNodes.size(); i++) {
            pageDocument.adoptNode(iconNodes.get(i));
            parent.appendChild(iconNodes.get(i));
        }

        for (int i = 0; i < iconNodes_extra.size(); i++) {
            pageDocument.adoptNode(iconNodes_extra.get(i));
            parent.appendChild(iconNodes_extra.get(i));
        }

        for (int i = 0; i < textNodes.size(); i++) {
            pageDocument.adoptNode(textNodes.get(i));
            parent.appendChild(textNodes.get(i));
        }
    }

    /**
     * Resets the frame lists, picks file names from the cover items, and parses the page, overlay
     * and deco files into the fields above. IOException, parser configuration errors and SAX
     * errors are printed and leave loaded false. Other runtime exceptions propagate to the caller.
     */
    public void loadPage()
    {
        try {

            loaded = false;
            textFrames.clear();
            imageFrames.clear();
            pageIcons.clear();
            overlayIcons.clear();
            extraIcons.clear();
            backgroundNode = null;
            pageNode = null;

            // The first cover item whose attrType matches the mode wins. Cover mode also requires
            // attrValue to equal the pattern tag for bookIndex. Page mode 7 requires attrText,
            // parsed as an int, to equal contentType, and a non-numeric attrText throws out of
            // loadPage. With no match, sort, backgroundXml and layoutXml keep their current
            // values.
            for(int i = 0; i < bookData.coverItems.size(); i++) {
                if (mode == 1) {
                    if (!bookData.coverItems.get(i).attrType.equals("cover")) continue;
                    if (!bookData.coverItems.get(i).attrValue.equals(PageRenderer.getPatternTag(bookIndex))) continue;
                    sort = bookData.coverItems.get(i).attrKey;
                    backgroundXml = bookData.coverItems.get(i).attrName;
                    layoutXml = bookData.coverItems.get(i).attrLabel;
                    break;
                } else if (mode == 2) {
                    if (!bookData.coverItems.get(i).attrType.equals("prolog")) continue;
                    sort = bookData.coverItems.get(i).attrKey;
                    backgroundXml = bookData.coverItems.get(i).attrName;
                    layoutXml = bookData.coverItems.get(i).attrLabel;
                    break;
                } else if (mode == 7) {
                    if (!bookData.coverItems.get(i).attrType.equals("page")) continue;

                    int type = Integer.parseInt(bookData.coverItems.get(i).attrText);
                    if (type != contentType) continue;

                    sort = bookData.coverItems.get(i).attrKey;
                    backgroundXml = bookData.coverItems.get(i).attrName;
                    layoutXml = bookData.coverItems.get(i).attrLabel;
                    break;
                } else if (mode == 3) {
                    if (!bookData.coverItems.get(i).attrType.equals("epilog")) continue;
                    sort = bookData.coverItems.get(i).attrKey;
                    backgroundXml = bookData.coverItems.get(i).attrName;
                    layoutXml = bookData.coverItems.get(i).attrLabel;
                    break;
                }
            }

            String rootPath = StoragePaths.dravelinBackgroundPath;
            // The page file path is the background root folder followed by sort.
            String path = rootPath + sort;

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = factory.newDocumentBuilder();
            FileInputStream is = new FileInputStream(path);
            pageDocument = dBuilder.parse(is);

            Node rootNode = pageDocument.getDocumentElement();

            NodeList list = rootNode.getChildNodes();
            Node templateNode = null;

            // book 아래의 첫 page 노드를 찾음
            for (int i = 0; i < list.getLength(); i++) {
                // Only the first book element under the root is searched, and only its first page
                // child is taken. Without one, pageNode stays null and the child scan below throws
                // a NullPointerException, which none of the catches handle.
                templateNode = list.item(i);
                if (templateNode.getNodeType() == Node.ELEMENT_NODE && templateNode.getNodeName().equals("book")) {
                    list = templateNode.getChildNodes();
                    for (int j = 0; j < list.getLength(); j++) {
                        Node n = list.item(j);
                        if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("page")) {
                            pageNode = n;
                            break;
                        }
                    }
                    break;
                }
            }

            // Scans the page element's direct children. An image with src res:background becomes
            // backgroundNode, with the last one found winning. An image with src res:icon is added
            // to pageIcons. Every image child needs a src attribute.
            list = pageNode.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node n = list.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    if (n.getNodeName().equals("image")) {
                        if (n.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                            backgroundNode = n;
                        }
                    }

                    if (n.getNodeName().equals("image")) {
                        if (n.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                            IconFrame f = new IconFrame(n);
                            pageIcons.add(f);
                        }
                    }
                }
            }

            // Copies the background image's filename into decoXml. Without a background image,
            // decoXml keeps its earlier value and getBackgroundFilename returns null.
            if (backgroundNode != null) {
                Node decoFile = backgroundNode.getAttributes().getNamedItem("filename");
                decoXml = decoFile.getTextContent();
            }

            // An empty backgroundXml skips the overlay file. There are then no image or text
            // frames, so appendToPage only sets the type and appends deco icons.
            if (!backgroundXml.equals("")) {
                rootPath = StoragePaths.dravelinLayoutPath;
                path = rootPath + backgroundXml;

                factory = DocumentBuilderFactory.newInstance();
                dBuilder = factory.newDocumentBuilder();
                is = new FileInputStream(path);
                overlayDocument = dBuilder.parse(is);

                rootNode = overlayDocument.getDocumentElement();
                list = rootNode.getChildNodes();
                templateNode = null;

                for (int i = 0; i < list.getLength(); i++) {
                    // Same search as for the page file: the first page child of the first book
                    // element.
                    templateNode = list.item(i);
                    if (templateNode.getNodeType() == Node.ELEMENT_NODE && templateNode.getNodeName().equals("book")) {
                        list = templateNode.getChildNodes();
                        for (int j = 0; j < list.getLength(); j++) {
                            Node n = list.item(j);
                            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("page")) {
                                overlayPageNode = n;
                                break;
                            }
                        }
                        break;
                    }
                }

                // 쪽에 해당하는 textframe, imageframe 파싱
                list = overlayPageNode.getChildNodes();
                // Direct children of the overlay page are sorted into image frames, text frames
                // and icons, and other elements are ignored. Frames are created in document order,
                // and that order decides how they pair with pages entries and textBlocks.
                for (int i = 0; i < list.getLength(); i++) {
                    Node n = list.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        if (n.getNodeName().equals("image")) {
                            n.getAttributes().getNamedItem("src").getTextContent().equals("res:background");
                        }

                        if (n.getNodeName().equals("imageFrame")) {
                            ShapeFrame f = new ShapeFrame(n);
                            imageFrames.add(f);
                        }

                        if (n.getNodeName().equals("image")) {
                            if (n.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                IconFrame f = new IconFrame(n);
                                overlayIcons.add(f);
                            }
                        }

                        if (n.getNodeName().equals("textFrame")) {
                            TextFrame f = new TextFrame(n);
                            textFrames.add(f);
                        }
                    }
                }
            }

            // The deco file is read only when it is named and exists on disk, so a missing deco
            // file is not an error.
            if (!layoutXml.equals("") && new File(StoragePaths.dravelinDecoPath + layoutXml).exists()) {
                factory = DocumentBuilderFactory.newInstance();
                dBuilder = factory.newDocumentBuilder();
                is = new FileInputStream(StoragePaths.dravelinDecoPath + layoutXml);
                Document extraDocument = dBuilder.parse(is);

                rootNode = extraDocument.getDocumentElement();

                list = rootNode.getChildNodes();
                templateNode = null;

                for (int i = 0; i < list.getLength(); i++) {
                    templateNode = list.item(i);
                    if (templateNode.getNodeType() == Node.ELEMENT_NODE && templateNode.getNodeName().equals("book")) {
                        list = templateNode.getChildNodes();
                        for (int j = 0; j < list.getLength(); j++) {
                            Node n = list.item(j);
                            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("page")) {
                                extraPageNode = n;
                                break;
                            }
                        }
                        break;
                    }
                }

                // Only images whose src is res:icon are taken from the deco page.
                list = extraPageNode.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    Node n = list.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        if (n.getNodeName().equals("image")) {
                            if (n.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                IconFrame f = new IconFrame(n);
                                extraIcons.add(f);
                            }
                        }
                    }
                }
            }

            if (overlayPageNode == null) {
                loaded = false;
            }

            if (backgroundNode == null) {
                loaded = false;
            }

            // Execution reaches this line only if no exception was thrown. A caught exception
            // jumps past it and leaves loaded false from the reset at the top.
            loaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }
}
