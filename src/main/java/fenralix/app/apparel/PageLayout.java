/*
 * Holds a PageDraft together with the parsed XML layout of one page. loadPage finds the first page
 * element inside the first book element, records its background image, and turns imageFrame,
 * textFrame and res:icon image elements into Frame objects. It also parses one prototype each for
 * text, icon and image frames. The template constructor takes frames straight from the XML. The
 * draft constructor copies the draft's fields and builds frames by cloning the prototypes and
 * applying each stored layer, which reverses the mapping in BookData.buildPages. kind 1, 2 and 3
 * mark image, icon and text frames.
 */
package fenralix.app.apparel;

import android.content.Context;
import android.graphics.Paint;

import androidx.lifecycle.NodeAndFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.apparel.support.PageDraft;
import app.galrilio.ui.PageImage;
import app.model.BaseElement;
import app.model.ShapeElement;
import app.model.TextElement;
import app.render.StoragePaths;
import app.cydavo.ListUtil;

public class PageLayout extends PageDraft {
    public ArrayList<Frame> frames = new ArrayList<>();
    public TextFrame textFrame;
    public IconFrame iconFrame;
    public ImageFrame imageFrame;
    /**
     * Set by loadPage; while it is null, getWidth and getHeight return 0.
     */
    public Node pageNode;
    /**
     * The image element whose src is res:background; loadPage copies its filename attribute into
     * description.
     */
    public Node backgroundNode;
    public Integer selectedIndex = -1;

    public PageLayout() {
        this.pageNode = null;
        this.backgroundNode = null;
    }

    /**
     * loadFrames is true, so frames are cleared and read from the page XML.
     */
    public PageLayout(Context c, int scale, String filename, String dir) {
        this.pageNode = null;
        this.backgroundNode = null;
        loadPage(c, dir, filename, true);
    }

    /**
     * items is the draft's list itself, not a copy. With loadFrames false, loadPage only finds the
     * nodes and prototypes, and frames are built from the layers below. A layer of a given type
     * needs its prototype to have been parsed first.
     */
    public PageLayout(Context c, PageDraft page, int scale, int index, String dir) {
        this.pageNode = null;
        this.backgroundNode = null;
        this.stamp = page.stamp;
        this.title = page.title;
        this.description = page.description;
        this.items = page.items;
        this.imageName = page.imageName;
        loadPage(c, dir, page.title, false);
        for (int i = 0; i < page.layers.size(); i++) {
            Frame frame;
            BaseElement e = page.layers.get(i);
            if (e.type == 1) {
                PageImage pt = (PageImage) e;
                // Turns the stored corners back into width and height by subtraction.
                frame = imageFrame.clone();
                frame.left = pt.offsetX;
                frame.top = pt.startX;
                frame.width = pt.offsetY - pt.offsetX;
                frame.height = pt.startY - pt.startX;
                frame.kind = 1;
            } else if (e.type == 2) {
                // clone copies geometry, alpha, node and kind but leaves caption, elementId and
                // filename at their empty defaults, so they are set here.
                IconFrame icon = iconFrame.clone();
                frame = icon;
                ShapeElement pt2 = (ShapeElement) e;
                icon.elementId = pt2.fillColor;
                icon.filename = pt2.strokeColor;
                icon.left = pt2.posX;
                icon.top = pt2.posY;
                icon.width = pt2.width;
                icon.height = pt2.height;
                icon.alpha = pt2.strokeWidth;
                icon.caption = pt2.label;
                icon.kind = 2;
            } else if (e.type == 3) {
                TextFrame tf = textFrame.copy();
                frame = tf;
                TextElement pt3 = (TextElement) e;
                // Text already in the prototype is kept; the layer's text is used only when the
                // prototype's text is null or empty.
                if (tf.text == null || tf.text.length() < 1) {
                    tf.text = pt3.text;
                }
                tf.colorRed = pt3.color;
                tf.colorGreen = pt3.lineCount;
                tf.colorBlue = pt3.sortIndex;
                tf.left = pt3.posX;
                tf.top = pt3.posY;
                tf.width = pt3.width;
                tf.height = pt3.height;
                tf.angle = pt3.letterSpacing;
                tf.padding = pt3.alpha;
                tf.maxLines = pt3.strokeSize;
                tf.kind2 = pt3.textColor;
                tf.align = pt3.alignment;
                tf.fontSize = pt3.fontSize;
                tf.hint = pt3.caption;
                tf.fontName = pt3.fontName;
                tf.kind = 3;
            } else {
                // Layers of any other type produce no frame.
                continue;
            }
            this.frames.add(frame);
        }
    }

    /**
     * description holds the background filename only after loadPage has found a background node;
     * otherwise this returns null.
     */
    public String getBackgroundFilename() {
        if (this.backgroundNode != null) {
            return this.description;
        }
        return null;
    }

    public float getHeight() {
        if (this.pageNode == null) {
            return 0.0f;
        }
        return NodeAndFile.floatAttribute(this.pageNode, "height");
    }

    public float getWidth() {
        if (this.pageNode == null) {
            return 0.0f;
        }
        return NodeAndFile.floatAttribute(this.pageNode, "width");
    }

    /**
     * Parses the page XML, then the three prototype files. The same DocumentBuilder is reused for
     * each parse.
     */
    public void loadPage(Context c, String dir, String filename, Boolean loadFrames) {
        try {
            if (loadFrames.booleanValue()) {
                // Frames are cleared only when they are reloaded from XML; the draft constructor
                // builds them afterwards from layers.
                this.frames.clear();
            }
            this.backgroundNode = null;
            this.pageNode = null;
            // A non-empty title wins over filename. For example, title a.xml with filename b.xml
            // reads dir + a.xml.
            if (this.title.equals("")) {
                this.title = filename;
            }
            DocumentBuilder docBuilder2 = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            NodeList bnl = docBuilder2.parse(new FileInputStream(dir + this.title)).getDocumentElement().getChildNodes();
            int j = 0;
            // Stops at the first book element and takes its first page child. A later book element
            // is never examined, even if the first has no page.
            while (true) {
                if (j >= bnl.getLength()) {
                    break;
                }
                Node item = bnl.item(j);
                if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("book")) {
                    NodeList pnl = item.getChildNodes();
                    int j2 = 0;
                    while (true) {
                        if (j2 >= pnl.getLength()) {
                            break;
                        }
                        Node item2 = pnl.item(j2);
                        if (item2.getNodeType() == Node.ELEMENT_NODE && item2.getNodeName().equals("page")) {
                            this.pageNode = item2;
                            break;
                        }
                        j2++;
                    }
                    break;
                } else {
                    j++;
                }
            }
            // When no page element was found, pageNode is still null here and the call throws a
            // NullPointerException, which none of the three catch clauses handles.
            for (int j3 = 0; j3 < this.pageNode.getChildNodes().getLength(); j3++) {
                Node item3 = this.pageNode.getChildNodes().item(j3);
                if (item3.getNodeType() == Node.ELEMENT_NODE) {
                    if (item3.getNodeName().equals("image") && item3.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                        this.backgroundNode = item3;
                    }
                    // Frames are added in document order. That order fixes the image-frame index
                    // BookData uses for shapeLists slots.
                    if (item3.getNodeName().equals("imageFrame") && loadFrames.booleanValue()) {
                        this.frames.add(new ImageFrame(item3));
                    }
                    if (item3.getNodeName().equals("textFrame") && loadFrames.booleanValue()) {
                        this.frames.add(new TextFrame(item3));
                    }
                    if (item3.getNodeName().equals("image") && item3.getAttributes().getNamedItem("src").getTextContent().equals("res:icon") && loadFrames.booleanValue()) {
                        this.frames.add(new IconFrame(item3));
                    }
                }
            }
            // The prototypes are each set only when the root element has the expected name;
            // otherwise they keep their earlier value.
            Node node = docBuilder2.parse(new FileInputStream(StoragePaths.textXmlPath)).getDocumentElement();
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("textFrame")) {
                this.textFrame = new TextFrame(node);
            }
            Node node2 = docBuilder2.parse(c.getAssets().open("icon.xml")).getDocumentElement();
            if (node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("image")) {
                this.iconFrame = new IconFrame(node2);
            }
            Node node3 = docBuilder2.parse(c.getAssets().open("imageframe.xml")).getDocumentElement();
            if (node3.getNodeType() == Node.ELEMENT_NODE && node3.getNodeName().equals("imageFrame")) {
                this.imageFrame = new ImageFrame(node3);
            }
            if (this.backgroundNode != null) {
                this.description = this.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
        } catch (SAXException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing PageLayout.
     */
    public class Frame implements Serializable {
        public float height;
        public int kind;
        public float left;
        public Node node;
        public float top;
        public float width;

        public Frame() {
        }

        /**
         * The x, y, width and height attributes become left, top, width and height; a null node
         * leaves all of them at 0.
         */
        public Frame(Node node2) {
            if (node2 != null) {
                this.node = node2;
                this.left = NodeAndFile.floatAttribute(node2, "x");
                this.top = NodeAndFile.floatAttribute(this.node, "y");
                this.width = NodeAndFile.floatAttribute(this.node, "width");
                this.height = NodeAndFile.floatAttribute(this.node, "height");
            }
        }
    }

    public class ImageFrame extends Frame {
        /**
         * 0 when the first rect or ellipse child is a rect, 1 when it is an ellipse, and the
         * default 0 when there is neither.
         */
        public int shapeType;
        public float strokeWidth;
        /** Rotation in radians (PageRenderer draws the photo turned by it); photo frames aren't rotated, so 0. */
        public float angle;

        public ImageFrame() {
            super();
            this.left = 0.0f;
            this.top = 0.0f;
            this.width = 0.0f;
            this.strokeWidth = 0.0f;
            this.height = 0.0f;
            this.kind = 1;
        }

        public ImageFrame(Node node) {
            super(node);
            this.kind = 1;
            if (this.node.getAttributes().getNamedItem("publogapp") != null) {
                String str = ListUtil.getAttributeText(this.node, "publogapp");
                // 비교 결과는 사용하지 않음
                if (!str.equals("왼쪽사진")) {
                    str.equals("오른쪽사진");
                }
            }
            // Only the first rect or ellipse child element is used; the scan stops there.
            int k = 0;
            while (true) {
                if (k >= this.node.getChildNodes().getLength()) {
                    break;
                }
                Node item2 = this.node.getChildNodes().item(k);
                if (item2.getNodeType() == Node.ELEMENT_NODE && item2.getNodeName().equals("rect")) {
                    this.shapeType = 0;
                    break;
                } else if (item2.getNodeType() == Node.ELEMENT_NODE && item2.getNodeName().equals("ellipse")) {
                    this.shapeType = 1;
                    break;
                } else {
                    k++;
                }
            }
        }

        @Override
        public ImageFrame clone() {
            ImageFrame img = new ImageFrame();
            img.left = this.left;
            img.top = this.top;
            img.width = this.width;
            img.height = this.height;
            img.strokeWidth = this.strokeWidth;
            img.shapeType = this.shapeType;
            img.node = this.node;
            img.kind = this.kind;
            return img;
        }
    }

    public class IconFrame extends Frame {
        public float alpha;
        /** Rotation of the icon in degrees, saved with the page. */
        public float angle;
        public String caption;
        public String elementId;
        public String filename;

        public IconFrame() {
            super();
            this.caption = "";
            this.left = 0.0f;
            this.top = 0.0f;
            this.width = 0.0f;
            this.alpha = 0.0f;
            this.height = 0.0f;
            this.elementId = "";
            this.filename = "";
            this.kind = 2;
        }

        public IconFrame(Node node) {
            super(node);
            this.caption = "";
            this.kind = 2;
            this.node = node;
            // id and filename are read through ListUtil.getAttributeText.
            this.elementId = ListUtil.getAttributeText(node, "id");
            this.filename = ListUtil.getAttributeText(this.node, "filename");
            node.getAttributes().getNamedItem("src").getTextContent();
            node.getAttributes().getNamedItem("type").getTextContent();
        }

        @Override
        public IconFrame clone() {
            IconFrame img = new IconFrame();
            img.left = this.left;
            img.top = this.top;
            img.width = this.width;
            img.height = this.height;
            img.alpha = this.alpha;
            img.node = this.node;
            img.kind = this.kind;
            return img;
        }
    }

    public class TextFrame extends Frame {
        public Paint.Align align;
        public float angle;
        public boolean bold;
        public int colorBlue;
        public int colorGreen;
        public int colorRed;
        public String fontName;
        public int fontSize;
        public String hint;
        public String id;
        /**
         * Role code: -1 by default, 1 for an id of book_textbox, and 1 to 8 from the publogapp
         * values below.
         */
        public int kind2;
        public int maxLines;
        public int padding;
        public String text;
        public String verticalAlign;

        public TextFrame() {
            super();
            this.text = "";
            this.kind2 = -1;
            this.align = Paint.Align.CENTER;
            this.verticalAlign = "top";
            this.fontName = "nanumgothic";
            this.fontSize = 14;
            this.hint = "";
            this.maxLines = 9;
            this.bold = false;
            this.padding = 0;
            this.angle = 0.0f;
        }

        public TextFrame(Node node) {
            super(node);
            this.text = "";
            this.kind2 = -1;
            this.align = Paint.Align.CENTER;
            this.verticalAlign = "top";
            this.fontName = "nanumgothic";
            this.fontSize = 14;
            this.hint = "";
            this.maxLines = 9;
            this.bold = false;
            this.padding = 0;
            this.angle = 0.0f;
            this.kind = 3;
            // Any exception while reading attributes or style is printed, and fields keep whatever
            // was set before it.
            try {
                if (this.node.getAttributes().getNamedItem("id") != null) {
                    this.id = this.node.getAttributes().getNamedItem("id").getTextContent();
                }
                if (this.node.getAttributes().getNamedItem("angle") != null) {
                    this.angle = Float.parseFloat(this.node.getAttributes().getNamedItem("angle").getTextContent());
                }
                // A missing id attribute leaves kind2 at its default.
                if ("book_textbox".equals(this.id)) {
                    this.kind2 = 1;
                }
                // A recognised publogapp value overrides the kind2 derived from the id; an unknown
                // value leaves it unchanged.
                if (this.node.getAttributes().getNamedItem("publogapp") != null) {
                    String event = this.node.getAttributes().getNamedItem("publogapp").getTextContent();
                    if (event.equals("왼쪽촬영일")) {
                        this.kind2 = 3;
                    } else if (event.equals("왼쪽글쓰기")) {
                        this.kind2 = 1;
                    } else if (event.equals("오른쪽촬영일")) {
                        this.kind2 = 4;
                    } else if (event.equals("오른쪽글쓰기")) {
                        this.kind2 = 2;
                    } else if (event.equals("가로제목")) {
                        this.kind2 = 5;
                    } else if (event.equals("세로제목")) {
                        this.kind2 = 6;
                    } else if (event.equals("글쓰기")) {
                        this.kind2 = 1;
                    } else if (event.equals("지은이")) {
                        this.kind2 = 7;
                    } else if (event.equals("만든일")) {
                        this.kind2 = 8;
                    }
                }
                this.bold = false;
                NodeList nds = this.node.getChildNodes();
                for (int i = 0; i < nds.getLength(); i++) {
                    Node mNode = nds.item(i);
                    // Each text child overwrites text and style values, so the last one wins.
                    if (mNode.getNodeType() == Node.ELEMENT_NODE && mNode.getNodeName().equals("text")) {
                        this.text = mNode.getTextContent();
                        // The style is split on ";" and then ":", and keys must match exactly, so
                        // a space after ";" stops a key from matching. For example,
                        // color:rgb(255,0,0);font-size:12.5;text-align:left gives red 255, green
                        // 0, blue 0, fontSize 12 (truncated) and align LEFT.
                        String style = mNode.getAttributes().getNamedItem("style").getTextContent();
                        for (String sTemp : style.split(";")) {
                            String[] sParsing = sTemp.split(":");
                            if (sParsing[0].equals("color")) {
                                String[] sParsing2 = sParsing[1].split("\\(")[1].split("\\)")[0].split(",");
                                this.colorRed = Integer.parseInt(sParsing2[0]);
                                this.colorGreen = Integer.parseInt(sParsing2[1]);
                                this.colorBlue = Integer.parseInt(sParsing2[2]);
                            } else if (sParsing[0].equals("font-size")) {
                                this.fontSize = (int) Float.parseFloat(sParsing[1]);
                            } else if (sParsing[0].equals("text-align")) {
                                // Any other text-align value keeps the default CENTER.
                                if (sParsing[1].equals("left")) {
                                    this.align = Paint.Align.LEFT;
                                } else if (sParsing[1].equals("right")) {
                                    this.align = Paint.Align.RIGHT;
                                }
                            } else if (sParsing[0].equals("vertical-align") && sParsing[1] != null && !sParsing[1].equals("")) {
                                this.verticalAlign = sParsing[1];
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public TextFrame copy() {
            // Copies every field, sharing the node, and forces kind to 3.
            TextFrame frame = new TextFrame();
            frame.id = this.id;
            frame.text = this.text;
            frame.colorRed = this.colorRed;
            frame.colorGreen = this.colorGreen;
            frame.colorBlue = this.colorBlue;
            frame.kind2 = this.kind2;
            frame.align = this.align;
            frame.verticalAlign = this.verticalAlign;
            frame.fontName = this.fontName;
            frame.fontSize = this.fontSize;
            frame.hint = this.hint;
            frame.maxLines = this.maxLines;
            frame.bold = this.bold;
            frame.padding = this.padding;
            frame.angle = this.angle;
            frame.left = this.left;
            frame.top = this.top;
            frame.width = this.width;
            frame.height = this.height;
            frame.node = this.node;
            frame.kind = 3;
            return frame;
        }
    }
}
