/*
 * Loads a sticker page layout from an XML file and keeps both the parsed DOM and positioned views
 * of its parts. parse2 opens the file named by title under the long-sticker XML folder, takes the
 * first page element inside the first book element, and walks that page's children. Image frames
 * become ImageFrame entries, and icon images become IconImage entries. An image whose src marks
 * the background sets subtitle to its file name. The constructors copy the sticker's fields, set
 * title, then call parse2, and copy() duplicates a parsed page without reading the file again.
 */
package fenralix.app.longsticker;

import android.content.Context;

import androidx.lifecycle.NodeAndFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.galrilio.ui.PageImage;
import app.cydavo.ListUtil;
import fenralix.app.galrilio.BookData;
import app.render.StoragePaths;
import app.sticker.ui.StickerInfo;

public class StickerPage extends StickerInfo {

    /**
     * Reads the x, y, width and height attributes of its node as floats, in page units; the edit
     * page fragment scales these by the view width divided by 167 to place frames on screen.
     */
    public class PositionedNode implements Serializable {
        public Node node;
        public float left;
        public float top;
        public float width;
        public float height;

        public PositionedNode() {}

        public PositionedNode(Node node) {
            this.node = node;
            left = NodeAndFile.floatAttribute(node, "x");
            top = NodeAndFile.floatAttribute(this.node, "y");
            width = NodeAndFile.floatAttribute(this.node, "width");
            height = NodeAndFile.floatAttribute(this.node, "height");
        }
    }

    /**
     * A photo slot on the page; its position in imageFrames is the slot number matched against
     * items by index.
     */
    public class ImageFrame extends PositionedNode {
        // The page this frame belongs to (its document is where the export writes new nodes).
        public final StickerPage owner = StickerPage.this;
        public int side;
        public boolean visible;
        public String tag;
        public int shape;

        public ImageFrame() {
            visible = false;
            tag = "";
        }

        /**
         * The side is 1 for a frame labelled as a left photo, 2 for a right photo, and otherwise
         * keeps the default 0.
         */
        public ImageFrame(Node node) {
            super(node);
            visible = false;
            tag = "";
            if (node.getAttributes().getNamedItem("publogapp") != null) {
                String label = ListUtil.getAttributeText(node, "publogapp");
                if (label.equals("왼쪽사진"))
                    side = 1;
                else if (label.equals("오른쪽사진"))
                    side = 2;
            }
            // Only the first rect or ellipse element child decides the shape: 0 for rect, 1 for
            // ellipse; with neither, shape stays 0.
            for ( int i = 0; i < node.getChildNodes().getLength(); i++ ) {
                Node shapeNode = node.getChildNodes().item(i);
                if ( shapeNode.getNodeType() == Node.ELEMENT_NODE && shapeNode.getNodeName().equals("rect") ) {
                    shape = 0;
                    break;
                } else if ( shapeNode.getNodeType() == Node.ELEMENT_NODE && shapeNode.getNodeName().equals("ellipse") ) {
                    shape = 1;
                    break;
                }
            }
        }
    }

    /**
     * An icon placed on the page, keeping the id and filename attributes of its image node.
     */
    public class IconImage extends PositionedNode {
        public String id;
        public String fileName;

        public IconImage() {}

        public IconImage(Node node) {
            super(node);
            id = ListUtil.getAttributeText(node, "id");
            fileName = ListUtil.getAttributeText(node, "filename");
        }
    }

    public Document document;
    public Node pageNode;
    public Node backgroundNode;
    public ArrayList<ImageFrame> imageFrames;
    public ArrayList<IconImage> iconImages;
    public boolean hasBackground;
    public int index;

    public StickerPage() {
        pageNode = null;
        backgroundNode = null;
        imageFrames = new ArrayList<ImageFrame>();
        iconImages = new ArrayList<IconImage>();
        hasBackground = false;
        index = 0;
    }

    /**
     * Copies the sticker's descriptive fields before parsing; items is the same list object as the
     * sticker's, so slot changes through either are seen by both.
     */
    public StickerPage(Context context, StickerInfo sticker, int i) {
        pageNode = null;
        backgroundNode = null;
        imageFrames = new ArrayList<ImageFrame>();
        iconImages = new ArrayList<IconImage>();
        hasBackground = false;
        index = 0;

        this.stamp = sticker.stamp;
        this.title = sticker.title;
        this.subtitle = sticker.subtitle;
        this.items = sticker.items;
        this.fileName = sticker.fileName;
        this.quantity = sticker.quantity;
        // Set after the defaults above so the given index survives the reset to 0.
        index = i;
        parse2();
    }

    /**
     * Uses the attribute name of the first cover item as the XML file name, so coverItems must
     * have at least one entry.
     */
    public StickerPage(Context context, BookData book) {
        pageNode = null;
        backgroundNode = null;
        imageFrames = new ArrayList<ImageFrame>();
        iconImages = new ArrayList<IconImage>();
        hasBackground = false;
        index = 0;

        title = book.coverItems.get(0).attrName;
        parse2();
    }

    /**
     * Returns 0 until parse2 has found a page node, so callers that divide by this size must run
     * after a successful parse.
     */
    public float getWidth() {
        if (pageNode == null) return 0f;
        return NodeAndFile.floatAttribute(pageNode, "width");
    }

    public float getHeight() {
        if (pageNode == null) return 0f;
        return NodeAndFile.floatAttribute(pageNode, "height");
    }

    /**
     * title must already name the XML file, because the path is built from it. Each call resets
     * the frame, icon and background state first, so calling it again rebuilds the lists instead
     * of appending to them.
     */
    public void parse2() {
        try {
            hasBackground = false;
            imageFrames.clear();
            iconImages.clear();

            backgroundNode = null;
            pageNode = null;
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            FileInputStream is = new FileInputStream(StoragePaths.longStickerXmlPath + title);
            document = builder.parse(is);
            NodeList bookNodes = document.getDocumentElement().getChildNodes();
            for ( int i = 0; i < bookNodes.getLength(); i++ ) {
                Node bookNode = bookNodes.item(i);
                // Only the first book element is searched; the outer break at the end of this loop
                // stops after it whether or not it held a page.
                if (bookNode.getNodeType() != Node.ELEMENT_NODE || !bookNode.getNodeName().equals("book")) {
                    continue;
                }
                NodeList pageNodes = bookNode.getChildNodes();
                for ( int j = 0; j < pageNodes.getLength(); j++ ) {
                    Node _pageNode = pageNodes.item(j);
                    if (_pageNode.getNodeType() != Node.ELEMENT_NODE || !_pageNode.getNodeName().equals("page")) {
                        continue;
                    }
                    pageNode = _pageNode;
                    break;
                }
                break;
            }

            // The XML must contain a book element with a page child. Only IO, parser configuration
            // and SAX exceptions are caught below, and they leave the lists empty.
            NodeList pageNodes = pageNode.getChildNodes();
            for ( int i = 0; i < pageNodes.getLength(); i++ ) {
                Node node = pageNodes.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                // Every image element must carry a src attribute, since its text is read without a
                // null check.
                if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:background"))
                    backgroundNode = node;
                if (node.getNodeName().equals("imageFrame")) {
                    ImageFrame imageFrame = new ImageFrame(node);
                    imageFrames.add(imageFrame);

                }
                if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                    IconImage icon = new IconImage(node);
                    iconImages.add(icon);
                }
            }
            // With no background image, subtitle keeps whatever value it had before this call.
            if (backgroundNode != null) {
                subtitle = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
                hasBackground = true;
            } else {
                hasBackground = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a copy with new frame and icon lists and cloned items. The DOM document and nodes
     * are shared with the original; the copy keeps its own new preview file name and quantity 1.
     */
    public StickerPage copy() {
        // The new page starts from the default constructor, so nothing is parsed; the DOM document
        // and nodes are shared by reference.
        StickerPage sheet = new StickerPage();
        sheet.document = document;
        sheet.pageNode = pageNode;
        sheet.backgroundNode = backgroundNode;
        sheet.title = title;
        sheet.type = type;
        sheet.subtitle = subtitle;
        sheet.stamp = stamp;
        sheet.hasBackground = hasBackground;
        sheet.index = index;
        // Each item is cloned so edits to the copy's photos do not reach this page, and null slots
        // stay null so indexes still line up with the frames.
        sheet.items = new ArrayList<PageImage>();
        for (int i = 0; i < items.size(); i++) {
            sheet.items.add(items.get(i) != null ? items.get(i).clone() : null);
        }
        sheet.imageFrames = new ArrayList<ImageFrame>();
        for (int i = 0; i < imageFrames.size(); i++) {
            if (imageFrames.get(i) != null) {
                // Created from this page, so the copied frame's owner is this page and not sheet.
                ImageFrame frame = new ImageFrame();
                frame.tag = imageFrames.get(i).tag;
                frame.side = imageFrames.get(i).side;
                frame.visible = imageFrames.get(i).visible;
                frame.shape = imageFrames.get(i).shape;
                frame.node = imageFrames.get(i).node;
                frame.left = imageFrames.get(i).left;
                frame.top = imageFrames.get(i).top;
                frame.width = imageFrames.get(i).width;
                frame.height = imageFrames.get(i).height;
                sheet.imageFrames.add(frame);
            } else
                sheet.imageFrames.add(null);
        }
        sheet.iconImages = new ArrayList<IconImage>();
        for (int i = 0; i < iconImages.size(); i++) {
            if (iconImages.get(i) != null) {
                IconImage icon = new IconImage();
                icon.fileName = iconImages.get(i).fileName;
                icon.id = iconImages.get(i).id;
                icon.node = iconImages.get(i).node;
                icon.left = iconImages.get(i).left;
                icon.top = iconImages.get(i).top;
                icon.width = iconImages.get(i).width;
                icon.height = iconImages.get(i).height;
                sheet.iconImages.add(icon);

            } else
                sheet.iconImages.add(null);
        }
        return sheet;
    }


}
