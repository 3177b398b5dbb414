/*
 * Parses up to three XML page descriptions: a background file, a layout file and an icon file,
 * each opened under its own storage directory. It keeps the first page element of each file and
 * the items found on it. All parsing happens in the constructor. The background page gives the
 * background image and res:icon images, the layout page gives image frames and icon images, and
 * the icon page gives icon images. The layout and icon files are skipped when their names are
 * empty, and nested classes hold each element's position and size.
 */
package fenralix.app.velrovia;

import android.content.Context;

import androidx.lifecycle.NodeAndFile;

import app.cydavo.ListUtil;

import app.photoframe.FrameProductInfo;

import app.render.StoragePaths;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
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

public class VelroViaPageLoader extends FrameProductInfo{

    /**
     * First page element under the first book element of the background file.
     */
    public Node bookPage = null;
    /**
     * Image on the background page whose type is background; if several exist, the last one in
     * document order is kept.
     */
    public Node backgroundNode = null;
    /**
     * First page of the layout file; it stays null when the layout name is empty or the file has
     * no book/page element.
     */
    public Node designPage = null;
    /**
     * First page of the icon file; it stays null when no icon name is given.
     */
    public Node templatePage = null;

    public ArrayList<FrameItem> frames = new ArrayList<FrameItem>();
    public ArrayList<ImageItem> iconItems = new ArrayList<ImageItem>();
    public ArrayList<ImageItem> designIcons = new ArrayList<ImageItem>();
    public ArrayList<ImageItem> templateIcons = new ArrayList<ImageItem>();
    /**
     * The parsed background document; designDocument holds the layout document and is set only
     * when a layout name is given.
     */
    public Document document;
    public Document designDocument;

    // reads the first page of the background, layout and icon XML files
    public VelroViaPageLoader(Context context, int type, String background, String layout, String icon, boolean drawIcon){

        // The names are stored in inherited fields: code holds the layout, name the background,
        // and title the icon. The steps below read these fields, not the parameters.
        this.code = layout;
        this.name = background;
        this.title = icon;

        try{
            frames.clear();
            iconItems.clear();
            designIcons.clear();
            templateIcons.clear();

            backgroundNode = null;
            bookPage = null;
            templatePage = null;
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = df.newDocumentBuilder();

            // The directory string and the file name are joined as they are, with no separator
            // added in between.
            document = db.parse(new FileInputStream(StoragePaths.velroViaBackgroundPath + name));
            Element element = document.getDocumentElement();
            NodeList nodeList = element.getChildNodes();
            NodeList lv1Nodes = null;

            int i = 0;
            // Only the first book element is searched, and in it only the first page; whitespace
            // text and other non-element nodes are skipped.
            for(i = 0; i < nodeList.getLength(); i++){
                Node node = nodeList.item(i);
                if(node.getNodeType() != Node.ELEMENT_NODE) continue;
                if(node.getNodeName().equals("book")){
                    lv1Nodes = node.getChildNodes();
                    for(int j = 0; j < lv1Nodes.getLength(); j++){
                        Node pageNode = lv1Nodes.item(j);
                        if(pageNode.getNodeType() != Node.ELEMENT_NODE) continue;
                        if(pageNode.getNodeName().equals("page")){
                            bookPage = pageNode;
                            break;
                        }
                    }
                    break;
                }
            }

            lv1Nodes = bookPage.getChildNodes();
            for(i = 0; i < lv1Nodes.getLength(); i++){
                Node node = lv1Nodes.item(i);
                if(node.getNodeType() != Node.ELEMENT_NODE) continue;

                // Every image child here needs a type attribute, and the check below also needs
                // src. One image can count both as the background and as a res:icon item, because
                // the two checks are independent.
                if(node.getNodeName().equals("image")){
                    NamedNodeMap attrs = node.getAttributes();
                    String type1 = attrs.getNamedItem("type").getTextContent();
                    if(type1.equals("background")){
                        backgroundNode = node;
                    }
                }
                if(node.getNodeName().equals("image")){
                    NamedNodeMap attrs = node.getAttributes();
                    String path = attrs.getNamedItem("src").getTextContent();
                    if(path.equals("res:icon")){
                        ImageItem item = new ImageItem(node);
                        iconItems.add(item);
                    }
                }
            }

            if(backgroundNode != null){
                // Example: for <image type="background" filename="bg.png"/>, the inherited
                // description becomes bg.png.
                description = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
            }

            // An empty layout name skips parsing and leaves designPage null, so no layout children
            // are read below.
            if(!code.equals("")){
                designDocument = db.parse(new FileInputStream(StoragePaths.velroViaLayoutPath + code));
                element = designDocument.getDocumentElement();
                nodeList = element.getChildNodes();

                // Same search as for the background file: the first book element, then its first
                // page.
                for(i = 0; i < nodeList.getLength(); i++){
                    Node node = nodeList.item(i);
                    if(node.getNodeType() != Node.ELEMENT_NODE) continue;
                    if(node.getNodeName().equals("book")){
                        lv1Nodes = node.getChildNodes();
                        for(int j = 0; j < lv1Nodes.getLength(); j++){
                            Node pageNode = lv1Nodes.item(j);
                            if(pageNode.getNodeType() != Node.ELEMENT_NODE) continue;
                            if(pageNode.getNodeName().equals("page")){
                                designPage = pageNode;
                                break;
                            }
                        }
                        break;
                    }
                }
            }

            // The designPage check in the loop condition keeps the loop from reading lv1Nodes when
            // no layout page exists, since lv1Nodes would still hold the background page's
            // children.
            if(designPage != null) lv1Nodes = designPage.getChildNodes();
            for(i = 0; designPage != null && i < lv1Nodes.getLength(); i++){
                Node node = lv1Nodes.item(i);
                if(node.getNodeType() != Node.ELEMENT_NODE) continue;

                // Frames are added in document order, so indexes in frames follow the layout file.
                if(node.getNodeName().equals("imageFrame")){
                    FrameItem item = new FrameItem(node);
                    frames.add(item);
                }

                // Layout images must carry a type attribute; only those of type icon go to
                // designIcons.
                if(node.getNodeName().equals("image")){
                    NamedNodeMap attrs = node.getAttributes();
                    String type2 = attrs.getNamedItem("type").getTextContent();
                    if(type2.equals("icon")){
                        ImageItem item = new ImageItem(node);
                        designIcons.add(item);
                    }
                }

                if(node.getNodeName().equals("margin")){
                    MarginInfo marginInfo = new MarginInfo(node);
                }
            }

            // The icon file is read only for a non-null, non-empty name, and its document is not
            // stored in a field.
            if(title != null && !title.equals("")){
                element = db.parse(new FileInputStream(StoragePaths.velroViaIconPath + title)).getDocumentElement();
                nodeList = element.getChildNodes();

                for(i = 0; i < nodeList.getLength(); i++){
                    Node node = nodeList.item(i);
                    if(node.getNodeType() != Node.ELEMENT_NODE) continue;
                    if(node.getNodeName().equals("book")){
                        lv1Nodes = node.getChildNodes();
                        for(int j = 0; j < lv1Nodes.getLength(); j++){
                            Node pageNode = lv1Nodes.item(j);
                            if(pageNode.getNodeType() != Node.ELEMENT_NODE) continue;
                            if(pageNode.getNodeName().equals("page")){
                                templatePage = pageNode;
                                break;
                            }
                        }
                        break;
                    }
                }
            }

            if(templatePage != null){
                lv1Nodes = templatePage.getChildNodes();
                for(i = 0; i < lv1Nodes.getLength(); i++){
                    Node node = lv1Nodes.item(i);

                    if(node.getNodeType() != Node.ELEMENT_NODE) continue;
                    // Only element children reach this point, and each image among them needs a
                    // type attribute; only type icon is collected.
                    if(node.getNodeName().equals("image")){
                        NamedNodeMap attrs = node.getAttributes();
                        String type3 = attrs.getNamedItem("type").getTextContent();

                        if(type3.equals("icon")){
                            ImageItem item = new ImageItem(node);
                            templateIcons.add(item);
                        }
                    }
                }
            }

        }catch(IOException e){
            // Any of the three caught errors ends parsing. Fields filled before the failure keep
            // their values, and later ones stay empty or null.
            e.printStackTrace();
        }catch(ParserConfigurationException e){
            e.printStackTrace();
        }catch(SAXException e){
            e.printStackTrace();
        }

    }

    /**
     * Returns the filename read into description only when a background image was found, and null
     * otherwise.
     */
    public String getBackgroundFilename(){
        if(backgroundNode != null){
            return description;
        }
        return null;
    }

    /**
     * Height comes from the layout page; both return 0 when no layout page was found.
     */
    public float getPageHeight(){
        if(designPage == null) return 0;
        return NodeAndFile.floatAttribute(designPage, "height");
    }

    /**
     * Width comes from the same layout page element as the height.
     */
    public float getPageWidth(){
        if(designPage == null) return 0;
        return NodeAndFile.floatAttribute(designPage, "width");
    }

    /**
     * Wraps an image element: the bounds from ElementBounds plus the text of its id and filename
     * attributes.
     */
    public class ImageItem extends ElementBounds{
        public String imageId;
        public String fileName;

        public ImageItem(Node node){
            super(node);

            imageId = ListUtil.getAttributeText(node, "id");
            fileName = ListUtil.getAttributeText(node, "filename");
        }
    }

    /**
     * Holds the bounds of an imageFrame element from the layout page.
     */
    public class FrameItem extends ElementBounds{

        public FrameItem(Node node){
            super(node);

            if(node.getAttributes().getNamedItem("publogapp") != null){
                // this.node was set by the ElementBounds constructor, so it is the same node as
                // the parameter.
                String logapp = ListUtil.getAttributeText(this.node, "publogapp");
                if(logapp.equals("왼쪽사진")){
                }else if(logapp.equals("오른쪽사진")){
                }
            }

        }
    }

    /**
     * Reads the attributes of a margin element; the bleed text becomes up to four float values.
     */
    public class MarginInfo implements Serializable{

        public String bleed = "";
        public float[] bleedValues = new float[4];

        public MarginInfo(Node node){
            // The cast holds because the layout loop passes only element nodes named margin.
            Element element = (Element)node;

            String marginType;

            if(element.hasAttribute("type")){
                marginType = node.getAttributes().getNamedItem("type").getTextContent();
            }

            if(element.hasAttribute("bleed")){
                bleed = ListUtil.getAttributeText(node, "bleed");
            }

            // bleed is a space separated list of values
            if(!bleed.equals("")){
                // Example: bleed "3 3 5 5" splits into four tokens, giving bleedValues {3, 3, 5,
                // 5}. Values must be separated by single spaces, each must parse as a float, and
                // no more than four fit.
                String[] bleedArray = bleed.split(" ");
                for(int i = 0; i < bleedArray.length; i++){
                    bleedValues[i] = Float.valueOf(bleedArray[i]);
                }
            }

            String padding;
            if(element.hasAttribute("user-cut")){
                padding = node.getAttributes().getNamedItem("user-cut").getTextContent();
            }

            String cutLine;
            if(element.hasAttribute("text-cut")){
                cutLine = node.getAttributes().getNamedItem("text-cut").getTextContent();
            }

        }
    }

    /**
     * Base class for parsed elements: it keeps the node and reads its x, y, width and height
     * attributes as floats.
     */
    public class ElementBounds implements Serializable{

        public float posX;
        public float posY;
        public float width;
        public float height;
        public Node node;

        public ElementBounds(Node node){

            // node is assigned first because the later reads, and subclasses such as FrameItem, go
            // through this.node.
            this.node = node;
            posX = NodeAndFile.floatAttribute(node, "x");
            posY = NodeAndFile.floatAttribute(this.node, "y");
            width = NodeAndFile.floatAttribute(this.node, "width");
            height = NodeAndFile.floatAttribute(this.node, "height");
        }
    }
}
