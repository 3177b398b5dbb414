/*
 * Parses a mask layout XML file from the mask storage folder into nodes that place photos and
 * icons. The constructor reads the first page of the file's first book element, collecting the
 * background image and the images whose src is res:icon. When the layout name is not empty, it
 * parses the same file again as editDocument and collects photo frames and icon images from its
 * page. The bounds-based node classes read x, y, width and height from each element. Parsing and
 * I/O errors are printed and leave the page partly filled.
 */
package fenralix.app.mask;

import android.content.Context;

import androidx.lifecycle.NodeAndFile;

import app.cydavo.ListUtil;
import app.render.StoragePaths;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import mask.IconCategory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MaskPage extends IconCategory {
    public Document document;

    public Node pageNode = null;
    public Node backgroundNode = null;

    public MaskPage(Context context, String layoutName, boolean redrawLayout) {
        this.name = layoutName;
        try {
            frames.clear();
            imageNodes.clear();
            iconNodes.clear();

            backgroundNode = null;
            pageNode = null;
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            InputStream xmlStream = new FileInputStream(StoragePaths.maskXmlPath + name);
            document = documentBuilder.parse(xmlStream);

            NodeList childNodes = document.getDocumentElement().getChildNodes();
            for (int p = 0; p < childNodes.getLength(); p++) {
                Node childNode = childNodes.item(p);

                if (childNode.getNodeType() != Node.ELEMENT_NODE) continue;
                // Only the first book element is examined, and within it only the first page
                // element.
                if (childNode.getNodeName().equals("book")) {
                    NodeList bookNodes = childNode.getChildNodes();
                    for (int i = 0; i < bookNodes.getLength(); i++) {
                        Node tempNode = bookNodes.item(i);

                        if (tempNode.getNodeType() != Node.ELEMENT_NODE) continue;
                        if (tempNode.getNodeName().equals("page")) {
                            pageNode = tempNode;
                            break;
                        }
                    }
                    break;
                }
            }

            NodeList pageNodes = pageNode.getChildNodes();
            for (int i = 0; i < pageNodes.getLength(); i++) {
                Node itemNode = pageNodes.item(i);

                if (itemNode.getNodeType() != Node.ELEMENT_NODE) continue;

                // Every image child of the page is expected to carry both type and src attributes,
                // since both are read for each image. If several images have type background, the
                // last one wins.
                if (itemNode.getNodeName().equals("image")
                        && itemNode.getAttributes().getNamedItem("type").getTextContent().equals("background")) {
                    backgroundNode = itemNode;
                }

                if (itemNode.getNodeName().equals("image")
                        && itemNode.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                    ImageNode imageNode = new ImageNode(itemNode);
                    imageNodes.add(imageNode);
                }
            }

            if (backgroundNode != null) {
                backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
            }

            if (!layoutName.equals("")) {
                xmlStream = new FileInputStream(StoragePaths.maskXmlPath + layoutName);
                editDocument = documentBuilder.parse(xmlStream);

                NodeList bookChildren = editDocument.getDocumentElement().getChildNodes();
                for (int i = 0; i < bookChildren.getLength(); i++) {
                    Node bookChild = bookChildren.item(i);

                    if (bookChild.getNodeType() == Node.ELEMENT_NODE) {
                        if (bookChild.getNodeName().equals("book")) {
                            NodeList pageChildren = bookChild.getChildNodes();
                            for (int j = 0; j < pageChildren.getLength(); j++) {
                                Node pageChild = pageChildren.item(j);

                                if (pageChild.getNodeType() == Node.ELEMENT_NODE) {
                                    if (pageChild.getNodeName().equals("page")) {
                                        editPageNode = pageChild;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Frames are collected in document order, and frames.size() is what
            // MaskData.createPage uses as the number of photo slots.
            NodeList pageChildren = editPageNode.getChildNodes();
            for (int i = 0; i < pageChildren.getLength(); i++) {
                Node pageChild = pageChildren.item(i);

                if (pageChild.getNodeType() == Node.ELEMENT_NODE) {
                    if (pageChild.getNodeName().equals("imageFrame")) {
                        FrameNode frameNode = new FrameNode(pageChild);
                        frames.add(frameNode);
                    }

                    // Icons on the edit page are matched by type icon, while on the base page they
                    // are matched by src res:icon, so the two lists can pick different elements.
                    if (pageChild.getNodeName().equals("image")
                            && pageChild.getAttributes().getNamedItem("type").getTextContent().equals("icon")) {
                        ImageNode imageNode = new ImageNode(pageChild);
                        iconNodes.add(imageNode);
                    }

                    if (pageChild.getNodeName().equals("margin")) {
                        MarginInfo marginInfo = new MarginInfo(pageChild);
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
    }

    /**
     * Returns 0 until a page element has been found. Otherwise the size comes from the background
     * image's attributes, not from the page element.
     */
    public float getHeight() {
        if(pageNode==null) return 0;
        return NodeAndFile.floatAttribute(backgroundNode,"height");
    }

    /**
     * Follows the same rule as getHeight, reading the width attribute instead.
     */
    public float getWidth() {
        if(pageNode==null) return 0;
        return NodeAndFile.floatAttribute(backgroundNode,"width");
    }

    /**
     * Reads the four position and size attributes of an element through NodeAndFile.floatAttribute
     * and keeps the element itself.
     */
    public class BoundsInfo implements Serializable {
        public float width;
        public float height;
        public float x;
        public float y;
        public Node node;

        public BoundsInfo(Node node) {
            this.node = node;
            x = NodeAndFile.floatAttribute(node, "x");
            y = NodeAndFile.floatAttribute(this.node, "y");
            width = NodeAndFile.floatAttribute(this.node, "width");
            height = NodeAndFile.floatAttribute(this.node, "height");
        }
    }

    public ArrayList<FrameNode> frames = new ArrayList<FrameNode>();

    /**
     * Holds the bounds of one imageFrame element of the edit page.
     */
    public class FrameNode extends BoundsInfo {
        public FrameNode(Node node) {
            super(node);
            Node att = node.getAttributes().getNamedItem("publogapp");
            if (att != null) {
                String fenralixApp = ListUtil.getAttributeText(node, "publogapp");
                if (fenralixApp.equals("왼쪽사진")) {
                } else if (fenralixApp.equals("오른쪽사진")) {
                }
            }
        }
    }

    /**
     * Reads a margin element's optional bleed attribute into up to four floats. Entries that are
     * left unset stay 0.
     */
    public class MarginInfo implements Serializable {
        public String bleed = "";
        public float[] bleedList = new float[4];

        public MarginInfo(Node node) {
            Element e = (Element) node;
            String marginType = "";
            if (e.hasAttribute("type")) {
                marginType = node.getAttributes().getNamedItem("type").getTextContent();
            }

            if (e.hasAttribute("bleed")) {
                bleed = ListUtil.getAttributeText(node, "bleed");
            }

            // The split is on single spaces, so positions shift with extra spaces. For example,
            // bleed "1  2" gives 1, empty, 2 and fills bleedList as 1, 0, 2, 0. A missing
            // attribute gives all zeros.
            String[] bleeds = bleed.split(" ");
            for(int i = 0; i < bleeds.length && i < bleedList.length; i++) {
                // Takes at most four space-separated numbers; further values and empty entries
                // are ignored.
                if (bleeds[i].isEmpty()) continue;
                // Each non-empty entry must be numeric; otherwise Float.valueOf throws
                // NumberFormatException, which this constructor does not catch.
                bleedList[i] = Float.valueOf(bleeds[i]);
            }

            if (e.hasAttribute("user-cut")) {
                node.getAttributes().getNamedItem("user-cut").getTextContent();
            }

            if (e.hasAttribute("text-cut")) {
                node.getAttributes().getNamedItem("text-cut").getTextContent();
            }
        }
    }

    /**
     * imageNodes come from the base page and iconNodes from the edit page.
     */
    public ArrayList<ImageNode> imageNodes = new ArrayList<ImageNode>();
    public ArrayList<ImageNode> iconNodes = new ArrayList<ImageNode>();

    public Node editPageNode = null;
    public Document editDocument;

    /**
     * Holds the bounds of an image element plus its id and filename attributes.
     */
    public class ImageNode extends BoundsInfo {
        public String fileName;
        public String imageId;

        public ImageNode(Node node) {
            super(node);
            imageId = ListUtil.getAttributeText(node, "id");
            fileName = ListUtil.getAttributeText(node, "filename");
        }
    }
}
