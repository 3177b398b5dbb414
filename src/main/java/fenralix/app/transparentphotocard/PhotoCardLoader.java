/*
 * Loads one photo-card page layout from an XML file and exposes the page size, background, image
 * frames and icons. Each constructor fills the inherited PhotoCardPage fields, at least caption,
 * and then calls parseBook. parseBook reads the file named by caption under
 * StoragePaths.transXmlPath, resets all parsed state and walks the first page of the first book
 * element. Image frames and icons are wrapped in PageElement subclasses that read their box from
 * the node's attributes. The loaded flag and frameName are set only when a background image is
 * found, and getPageWidth and getPageHeight read the stored page node.
 */
package fenralix.app.transparentphotocard;

import android.content.Context;

import androidx.lifecycle.NodeAndFile;

import app.photocard.model.PhotoCardPage;

import app.cydavo.ListUtil;

import app.render.StoragePaths;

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

public class PhotoCardLoader extends PhotoCardPage {
    public PhotoCardLoader() {
        super();
    }

    /**
     * Holds a layout node and its box, read once at construction from the x, y, width and height
     * attributes through NodeAndFile.floatAttribute; the node itself is kept so subclasses can
     * read more attributes from it.
     */
    public class PageElement implements Serializable{
        public Node node;
        public float left;
        public float top;
        public float width;
        public float height;
        public PageElement(Node node){
            this.node = node;
            left = NodeAndFile.floatAttribute(node, "x");
            top = NodeAndFile.floatAttribute(this.node, "y");
            width = NodeAndFile.floatAttribute(this.node, "width");
            height = NodeAndFile.floatAttribute(this.node, "height");
        }
    }

    /**
     * Wraps an imageFrame child of the page; the data it keeps is the inherited node and box.
     */
    public class ImageFrameItem extends PageElement {
        public ImageFrameItem(Node node){
            super(node);
            if (node.getAttributes().getNamedItem("publogapp") != null) {
                String tag = ListUtil.getAttributeText(this.node, "publogapp");
                if (tag.equals("왼쪽사진")) {
                } else if (tag.equals("오른쪽사진")) {
                }
            }
            for (int i=0; i < node.getChildNodes().getLength();i++) {
                Node s = node.getChildNodes().item(i);
                if (s.getNodeType() == Node.ELEMENT_NODE && s.getNodeName().equals("rect") || (s.getNodeType() == Node.ELEMENT_NODE && s.getNodeName().equals("ellipse"))) {
                    break;
                }
            }
        }
    }

    /**
     * Created by parseBook for image elements whose src is res:icon, adding their id and filename
     * attributes to the box read by PageElement.
     */
    public class IconItem extends PageElement {
        public String iconFileName;
        public String iconId;
        public IconItem(Node node) {
            super(node);
            this.iconId = ListUtil.getAttributeText(this.node, "id");
            this.iconFileName = ListUtil.getAttributeText(this.node, "filename");
        }
    }

    /**
     * Set by parseBook to the first page element found; it stays null when parsing fails, which
     * makes the size getters return 0.
     */
    public Node pageNode = null;
    /**
     * The image whose src is res:background; if the page holds several, the last one wins because
     * the scan never stops early.
     */
    public Node backgroundNode = null;
    public ArrayList<ImageFrameItem> frames = new ArrayList<ImageFrameItem>();
    public ArrayList<IconItem> icons = new ArrayList<IconItem>();
    public Document document;
    public boolean loaded = false;
    public int pageIndex = 0;

    /**
     * Resets every parsed field first, so a failed or repeated parse never leaves results from an
     * earlier call; IO, parser configuration and XML syntax errors are printed and leave loaded
     * false.
     */
    public void parseBook() {
        try {
            this.loaded = false;
            this.frames.clear();
            this.icons.clear();
            this.backgroundNode = null;
            this.pageNode = null;

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            // The path is a plain concatenation, so caption must be a file name relative to
            // StoragePaths.transXmlPath.
            FileInputStream fis = new FileInputStream(StoragePaths.transXmlPath + this.caption);
            document = builder.parse(fis);
            NodeList bookNodes = document.getDocumentElement().getChildNodes();

            // the first <page> of the first <book> element
            for (int i = 0; i < bookNodes.getLength(); i++) {
                Node s = bookNodes.item(i);
                if (s.getNodeType() == Node.ELEMENT_NODE && s.getNodeName().equals("book")) {
                    NodeList pageNodes = s.getChildNodes();
                    for (int j=0; j < pageNodes.getLength(); j++) {
                        Node pageNode = pageNodes.item(j);
                        if (pageNode.getNodeType() == Node.ELEMENT_NODE && pageNode.getNodeName().equals("page")) {
                            this.pageNode = pageNode;
                            break;
                        }
                    }
                    // Stops after the first book element even if it held no page, so later book
                    // elements are never searched.
                    break;
                }
            }

            // The file must contain a page inside its first book element for this step to proceed.
            NodeList childNodes = this.pageNode.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node s = childNodes.item(i);
                // Each element child is tested against three independent cases: an image with src
                // res:background, an imageFrame, and an image with src res:icon; other elements
                // and text nodes are ignored.
                if (s.getNodeType() == Node.ELEMENT_NODE){
                    if (s.getNodeName().equals("image")) {
                        // Every image child is expected to carry a src attribute, since its value
                        // is read without a check.
                        Node srcAttr = s.getAttributes().getNamedItem("src");
                        if ( srcAttr.getTextContent().equals("res:background")) {
                            this.backgroundNode = s;
                        }
                    }
                    if (s.getNodeName().equals("imageFrame")) {
                        ImageFrameItem item = new ImageFrameItem(s);
                        this.frames.add(item);
                    }
                    if (s.getNodeName().equals("image")) {
                        Node srcAttr = s.getAttributes().getNamedItem("src");
                        if ( srcAttr.getTextContent().equals("res:icon")){
                            IconItem icon = new IconItem(s);
                            this.icons.add(icon);
                        }
                    }
                }
            }
            if (this.backgroundNode != null) {
                // Replaces any frameName copied in by the second constructor with the background's
                // filename attribute, which must be present.
                this.frameName = this.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
                this.loaded = true;
            } else {
                this.loaded = false;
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
     * Parses the layout file named pageFileName straight away.
     */
    public PhotoCardLoader(Context context, String pageFileName) {
        this.caption = pageFileName;
        this.parseBook();
    }

    /**
     * Copies the descriptive fields of an existing page, then parses the layout file named by its
     * caption.
     */
    public PhotoCardLoader(Context context, PhotoCardPage photocardPage, int pageNo) {
        this.timestamp = photocardPage.timestamp;
        this.caption = photocardPage.caption;
        this.frameName = photocardPage.frameName;
        this.photos = photocardPage.photos;
        this.imageFileName = photocardPage.imageFileName;
        this.quantity = photocardPage.quantity;
        this.pageIndex = pageNo;
        this.parseBook();
    }

    /**
     * Returns 0 when no page node was parsed, for example before parsing or after a failed parse;
     * otherwise the page element's height attribute.
     */
    public float getPageHeight() {
        if (this.pageNode == null) {
            return 0;
        }
        return NodeAndFile.floatAttribute(this.pageNode, "height");
    }

    /**
     * Same rule as getPageHeight, reading the width attribute.
     */
    public float getPageWidth() {
        if (this.pageNode == null) {
            return 0;
        }
        return NodeAndFile.floatAttribute(this.pageNode, "width");
    }
}
