/*
 * Builds the model of one output page from up to three XML files: a background file named by name,
 * a layout file named by subtitle and a saved decoration file named by imageDir. Each file sits in
 * a folder chosen by bookType, where 22 selects the designId folders. load reads all three, while
 * loadMainPage replaces only the background part and loadTemplate replaces only the layout and
 * saved parts. In each file, only the first page element inside the first book element is scanned.
 * Its res:background image becomes backgroundNode, its res:icon images become icon lists and its
 * imageFrame elements become frame rectangles, all of which callers read once the loaded flag is
 * set.
 */
package fenralix.app.output;

import android.content.Context;

import androidx.lifecycle.NodeAndFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.layoutchange.PageData;
import app.cydavo.ListUtil;
import app.render.StoragePaths;
import fenralix.app.galrilio.BookData;

/**
 * Extends PageData, so name, subtitle, imageDir and layoutName are inherited fields that the load
 * methods both read and overwrite.
 */
public class OutputBookPage extends PageData {
    /**
     * Source of the three file names when loadFromBook is true: load reads coverItems at
     * pageIndex.
     */
    public BookData book;

    /**
     * Position and size of one XML element, copied once from its x, y, width and height
     * attributes. Later edits to the node do not change these floats.
     */
    public class ElementRect implements Serializable{
        /**
         * Kept next to the copied numbers; FrameItem reads further attributes through it.
         */
        public Node node;

        public float left;
        public float top;
        public float width;
        public float height;

        public ElementRect(Node node) {
            this.node = node;
            left = NodeAndFile.floatAttribute(node, "x");
            top = NodeAndFile.floatAttribute(this.node, "y");
            width = NodeAndFile.floatAttribute(this.node, "width");
            height = NodeAndFile.floatAttribute(this.node, "height");
        }
    }

    /**
     * A res:icon image: its rectangle plus the text of its id and filename attributes.
     */
    public class IconItem extends ElementRect {
        public String iconId;

        public String fileName;

        public IconItem(Node node) {
            super(node);

            iconId = ListUtil.getAttributeText(node, "id");
            fileName = ListUtil.getAttributeText(node, "filename");
        }
    }

    /**
     * Rectangle of one imageFrame element on the layout page. PhotoSelectClickListener uses its
     * width and height to size the photo request for the tapped frame.
     */
    public class FrameItem extends ElementRect {
        public FrameItem(Node node) {
            super(node);

            // The attribute is checked for presence before its text is read.
            if (node.getAttributes().getNamedItem("publogapp") != null) {
                String value = ListUtil.getAttributeText(this.node, "publogapp");
                if (value.equals("왼쪽사진")) {
                }
                else if (value.equals("오른쪽사진")) {
                }
            }
        }

    }

    /**
     * layoutName is filled from the filename attribute of the background image by load or
     * loadMainPage. Returning null therefore means that no res:background image was found in the
     * last parsed background file.
     */
    public String getBackgroundName(){
        if(backgroundNode != null){
            return layoutName;
        }

        return null;
    }
    public Node mainPage = null;    // 배경 및 icon 출력용
    public Node templatePage = null;    // layout frame 및 icon 출력용
    /**
     * Last image with src res:background on the main page, or null; getBackgroundName depends on
     * it.
     */
    public Node backgroundNode = null;
    public Node savedPage = null;    // 저장된 icon 출력용
    /**
     * imageFrame rectangles from the layout page in document order; clickedIndex is an index into
     * this list.
     */
    public ArrayList<FrameItem> frames = new ArrayList<>();
    /**
     * res:icon images from the background page, filled only by load.
     */
    public ArrayList<IconItem> mainIcons = new ArrayList<>();
    /**
     * res:icon images from the layout page.
     */
    public ArrayList<IconItem> templateIcons = new ArrayList<>();
    /**
     * res:icon images from the saved decoration page; empty when no saved file was read.
     */
    public ArrayList<IconItem> savedIcons = new ArrayList<>();
    /**
     * Parsed background document that mainPage and backgroundNode belong to.
     */
    public Document sourceDoc;
    /**
     * Parsed layout document that templatePage, frames and templateIcons belong to; left unchanged
     * when subtitle is empty.
     */
    public Document templateDoc;

    /**
     * Each load method sets this false at its start and true as its last step. A caught
     * IOException, parser configuration error or SAX error therefore leaves it false.
     */
    public boolean loaded = false;
    /**
     * Stays -1 until a frame is tapped. PhotoSelectClickListener then stores the tapped cell's tag
     * here and uses it as an index into frames.
     */
    public Integer clickedIndex = -1;
    /**
     * When false, load also reads the saved decoration file. The PageData constructor always sets
     * it to false.
     */
    public boolean isNew  = true;
    public int pageIndex = 0;
    /**
     * 22 selects the designId storage folders in every load method; any other value selects the
     * output folders.
     */
    public int bookType = 0;
    /**
     * When true, load overwrites name, subtitle and imageDir from book.coverItems at pageIndex
     * before it opens any file.
     */
    public boolean loadFromBook = true;

    public OutputBookPage() {
    }

    /**
     * Returns 0 while no background page is loaded; otherwise returns mainPage's height attribute
     * as read by NodeAndFile.floatAttribute.
     */
    public float getMainHeight() {
        if (mainPage == null)
            return 0;
        return NodeAndFile.floatAttribute(mainPage, "height");
    }
    public float getMainWidth() {
        if (mainPage == null)
            return 0;
        return NodeAndFile.floatAttribute(mainPage, "width");
    }
    /**
     * Same pattern for the layout page. PhotoSelectClickListener passes the layout width and
     * height when it scales the minimum photo size.
     */
    public float getTemplateHeight() {
        if (templatePage == null)
            return 0;
        return NodeAndFile.floatAttribute(templatePage, "height");
    }
    public float getTemplateWidth() {
        if (templatePage == null)
            return 0;
        return NodeAndFile.floatAttribute(templatePage, "width");
    }

    /**
     * The index argument becomes bookType, not a page index. Because loadFromBook keeps its
     * default of true, load takes the file names from the book straight away.
     */
    public OutputBookPage(Context context, int pageIndex, int index, BookData book, boolean isNew) {
        bookType = index;
        this.book = book;
        this.pageIndex = pageIndex;
        this.isNew = isNew;
        load();
    }

    /**
     * Same effect as the constructor above, with the arguments in a different order.
     */
    public OutputBookPage(Context context, BookData book, int bookType, int pageIndex, boolean isNew) {
        this.book = book;
        this.bookType = bookType;
        this.isNew = isNew;
        this.pageIndex = pageIndex;
        load();
    }

    /**
     * Copies the file names and display fields from an existing PageData and forces isNew to
     * false, so load reads the saved decoration file. The caller decides whether load then
     * replaces those copied names with the book's cover item names.
     */
    public OutputBookPage(Context context, PageData pageData, int bookType, BookData book, boolean loadFromBook, int pageIndex) {
        id = pageData.id;

        name = pageData.name;
        subtitle = pageData.subtitle;
        imageDir = pageData.imageDir;
        layoutName = pageData.layoutName;
        thumbnail = pageData.thumbnail;
        fontName = pageData.fontName;
        itemList = pageData.itemList;
        fileName = pageData.fileName;
        this.bookType = bookType;
        this.book = book;
        this.isNew = false;
        this.pageIndex = pageIndex;
        this.loadFromBook = loadFromBook;
        load();
    }

    /**
     * Rebuilds all lists and nodes in a fixed order. First the background file, then the layout
     * file if subtitle is non-empty, then the saved decoration if the page is not new and imageDir
     * is non-empty. Every step uses the names settled by the loadFromBook step, and one builder is
     * reused for all three parses.
     */
    public void load() {
        try {
            // Clearing first stops a reload from appending to the frames and icons of an earlier
            // call.
            loaded = false;
            frames.clear();
            mainIcons.clear();
            templateIcons.clear();
            savedIcons.clear();
            backgroundNode = null;
            mainPage = null;

            // Example: a cover item with attrKey "bg.xml", attrName "lay.xml" and attrLabel
            // "deco.xml" makes this page read bg.xml from the background folder, lay.xml from the
            // layout folder and deco.xml from the deco folder.
            if(loadFromBook) {
                name = book.coverItems.get(pageIndex).attrKey;
                subtitle = book.coverItems.get(pageIndex).attrName;
                imageDir = book.coverItems.get(pageIndex).attrLabel;
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // 외부 엔티티 참조 차단
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            InputStream inputStream;

            // If the file is missing, FileNotFoundException is raised as an IOException. It is
            // caught below and leaves loaded false.
            if(bookType == 22)
                inputStream = new FileInputStream(StoragePaths.designIdBackgroundPath + name);
            else
                inputStream = new FileInputStream(StoragePaths.outputBackgroundPath + name);

            sourceDoc = builder.parse(inputStream);
            Element root = sourceDoc.getDocumentElement();
            // Only the first book child of the root and the first page inside it are used. The
            // outer break stops after the first book even when that book holds no page.
            NodeList rootList = root.getChildNodes();
            for (int i = 0; i < rootList.getLength(); i++) {
                Node item = rootList.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("book")) {
                    NodeList bookList = item.getChildNodes();
                    for (int k = 0; k < bookList.getLength(); k++) {
                        Node item1 = bookList.item(k);
                        if (item1.getNodeType() == Node.ELEMENT_NODE && item1.getNodeName().equals("page")) {
                            mainPage = item1;
                            break;
                        }
                    }
                    break;
                }
            }


            // Precondition: the background file must contain that book/page pair, because mainPage
            // is used here with no null check.
            NodeList childNodes = mainPage.getChildNodes();

            // Every image element needs a src attribute, since getNamedItem is dereferenced
            // directly. When several res:background images appear, each one overwrites
            // backgroundNode, so the last one wins.
            for (int j = 0; j < childNodes.getLength(); j++) {
                Node item = childNodes.item(j);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    if (item.getNodeName().equals("image")) {
                        String attributeValue = item.getAttributes().getNamedItem("src").getTextContent();
                        if (attributeValue.equals("res:background")) {
                            backgroundNode = item;
                        }
                    }
                    if (item.getNodeName().equals("image")) {
                        String attributeValue = item.getAttributes().getNamedItem("src").getTextContent();
                        if (attributeValue.equals("res:icon")) {
                            IconItem iconItem = new IconItem(item);
                            mainIcons.add(iconItem);
                        }
                    }
                }
            }

            // layoutName keeps its earlier value when no background image was found.
            if(backgroundNode != null)
                layoutName = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();

            // subtitle must be non-null. When it is empty, the layout file is skipped and frames
            // and templateIcons stay empty, while templatePage keeps whatever value it had before.
            if (!subtitle.equals("")) {
                if(bookType == 22)
                    inputStream = new FileInputStream(StoragePaths.designIdLayoutPath + subtitle);
                else
                    inputStream = new FileInputStream(StoragePaths.outputLayoutPath + subtitle);

                templateDoc = builder.parse(inputStream);
                root = templateDoc.getDocumentElement();
                rootList = root.getChildNodes();
                for (int i = 0; i < rootList.getLength(); i++) {
                    Node item = rootList.item(i);
                    if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("book")) {
                        NodeList bookList = item.getChildNodes();
                        for (int k = 0; k < bookList.getLength(); k++) {
                            Node item1 = bookList.item(k);
                            if (item1.getNodeType() == Node.ELEMENT_NODE && item1.getNodeName().equals("page")) {
                                templatePage = item1;
                                break;
                            }
                        }
                        break;
                    }
                }

                // templatePage is used directly, so the layout file must also contain a book/page
                // pair.
                childNodes = templatePage.getChildNodes();

                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node item = childNodes.item(j);
                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        if (item.getNodeName().equals("image")) {
                            String attributeValue = item.getAttributes().getNamedItem("src").getTextContent();
                            if (attributeValue.equals("res:background")) {
                            }
                        }
                        // Frames are added in document order, which fixes the index each frame
                        // gets in frames and therefore the tag its cell carries.
                        if (item.getNodeName().equals("imageFrame")) {
                            FrameItem frameItem = new FrameItem(item);
                            frames.add(frameItem);
                        }
                        if (item.getNodeName().equals("image")) {
                            String attributeValue = item.getAttributes().getNamedItem("src").getTextContent();
                            if (attributeValue.equals("res:icon")) {
                                IconItem iconItem = new IconItem(item);
                                templateIcons.add(iconItem);
                            }
                        }
                    }
                }
            }

            // The saved decoration is read only for a page that is not new, has a non-empty
            // imageDir and has a file that exists. In every other case savedIcons stays empty from
            // the clear above.
            if (isNew == false && !imageDir.equals("")) {
                File savedFile;
                if(bookType == 22)
                    savedFile = new File(StoragePaths.designIdDecoPath + imageDir);
                else
                    savedFile = new File(StoragePaths.outputDecoPath + imageDir);
                if (savedFile.exists() == true) {
                    if(bookType == 22)
                        inputStream = new FileInputStream(StoragePaths.designIdDecoPath + imageDir);
                    else
                        inputStream = new FileInputStream(StoragePaths.outputDecoPath + imageDir);
                    // Only res:icon images are taken from the saved page; its other elements are
                    // ignored.
                    Document doc = builder.parse(inputStream);
                    root = doc.getDocumentElement();
                    rootList = root.getChildNodes();
                    for (int i = 0; i < rootList.getLength(); i++) {
                        Node item = rootList.item(i);
                        if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("book")) {
                            NodeList bookList = item.getChildNodes();
                            for (int k = 0; k < bookList.getLength(); k++) {
                                Node item1 = bookList.item(k);
                                if (item1.getNodeType() == Node.ELEMENT_NODE && item1.getNodeName().equals("page")) {
                                    savedPage = item1;
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    childNodes = savedPage.getChildNodes();

                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node item = childNodes.item(j);
                        if (item.getNodeType() == Node.ELEMENT_NODE) {
                            if (item.getNodeName().equals("image")) {
                                String attributeValue = item.getAttributes().getNamedItem("src").getTextContent();
                                if (attributeValue.equals("res:icon")) {
                                    IconItem iconItem = new IconItem(item);
                                    savedIcons.add(iconItem);
                                }
                            }
                        }
                    }

                }
            }

            if (templatePage == null)
                loaded = false;
            if (backgroundNode == null)
                loaded = false;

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
     * Replaces only the background part: it stores the new name, re-reads the background file and
     * recomputes mainPage, backgroundNode and layoutName. Frames, templateIcons and savedIcons are
     * not touched, and mainIcons is neither cleared nor refilled from the new page.
     */
    public void loadMainPage(String name) {
        try {
            loaded = false;
            backgroundNode = null;
            mainPage = null;

            // name is stored before parsing, so it keeps the new value even if the file then fails
            // to load.
            this.name = name;

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // 외부 엔티티 참조 차단
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            InputStream inputStream;

            if(bookType == 22)
                inputStream = new FileInputStream(StoragePaths.designIdBackgroundPath + this.name);
            else
                inputStream = new FileInputStream(StoragePaths.outputBackgroundPath + this.name);

            sourceDoc = builder.parse(inputStream);
            Element root = sourceDoc.getDocumentElement();
            NodeList rootList = root.getChildNodes();
            for (int i = 0; i < rootList.getLength(); i++) {
                Node item = rootList.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("book")) {
                    NodeList bookList = item.getChildNodes();
                    for (int k = 0; k < bookList.getLength(); k++) {
                        Node item1 = bookList.item(k);
                        if (item1.getNodeType() == Node.ELEMENT_NODE && item1.getNodeName().equals("page")) {
                            mainPage = item1;
                            break;
                        }
                    }
                    break;
                }
            }


            // Same precondition as in load: the new background file needs a book/page pair.
            NodeList childNodes = mainPage.getChildNodes();

            for (int j = 0; j < childNodes.getLength(); j++) {
                Node item = childNodes.item(j);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    if (item.getNodeName().equals("image")) {
                        String attributeValue = item.getAttributes().getNamedItem("src").getTextContent();
                        if (attributeValue.equals("res:background")) {
                            backgroundNode = item;
                        }
                    }
                }
            }

            if(backgroundNode != null)
                layoutName = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();

            if (backgroundNode == null)
               loaded = false;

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
     * Replaces the layout and saved parts from the given names and keeps the current background.
     * Unlike load, it reads the saved decoration whenever imageDir is non-empty and the file
     * exists, whatever the value of isNew.
     */
    public void loadTemplate(String subtitle, String imageDir) {
        try {
            loaded = false;

            // Both names are stored before any parsing and must be non-null, because isEmpty is
            // called on them.
            this.subtitle = subtitle;
            this.imageDir = imageDir;

            // mainIcons is kept because the background does not change here.
            frames.clear();
            templateIcons.clear();
            savedIcons.clear();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // 외부 엔티티 참조 차단
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            InputStream inputStream;

            // When subtitle is empty, frames and templateIcons stay cleared, while templatePage
            // and templateDoc keep their earlier values.
            if (!subtitle.isEmpty()) {
                if(bookType == 22)
                    inputStream = new FileInputStream(StoragePaths.designIdLayoutPath + subtitle);
                else
                    inputStream = new FileInputStream(StoragePaths.outputLayoutPath + subtitle);
                Document doc = builder.parse(inputStream);
                templateDoc = doc;
                Element root = doc.getDocumentElement();
                NodeList rootList = root.getChildNodes();
                for (int i = 0; i < rootList.getLength(); i++) {
                    Node item = rootList.item(i);
                    if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("book")) {
                        NodeList bookList = item.getChildNodes();
                        for (int k = 0; k < bookList.getLength(); k++) {
                            Node item1 = bookList.item(k);
                            if (item1.getNodeType() == Node.ELEMENT_NODE && item1.getNodeName().equals("page")) {
                                templatePage = item1;
                                break;
                            }
                        }
                        break;
                    }
                }

                NodeList childNodes = templatePage.getChildNodes();

                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node item = childNodes.item(j);
                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        if (item.getNodeName().equals("image")) {
                            String attributeValue = item.getAttributes().getNamedItem("src").getTextContent();
                            if (attributeValue.equals("res:background")) {
                            }
                        }
                        if (item.getNodeName().equals("imageFrame")) {
                            FrameItem frameItem = new FrameItem(item);
                            frames.add(frameItem);
                        }
                        if (item.getNodeName().equals("image")) {
                            String attributeValue = item.getAttributes().getNamedItem("src").getTextContent();
                            if (attributeValue.equals("res:icon")) {
                                IconItem iconItem = new IconItem(item);
                                templateIcons.add(iconItem);
                            }
                        }
                    }
                }

            }

            // When the file does not exist, savedIcons stays cleared but savedPage keeps its
            // earlier node.
            if (!this.imageDir.isEmpty()) {
                File savedFile;
                if(bookType == 22)
                    savedFile = new File(StoragePaths.designIdDecoPath + this.imageDir);
                else
                    savedFile = new File(StoragePaths.outputDecoPath + this.imageDir);
                if (savedFile.exists() == true) {
                    if(bookType == 22)
                        inputStream = new FileInputStream(StoragePaths.designIdDecoPath + this.imageDir);
                    else
                        inputStream = new FileInputStream(StoragePaths.outputDecoPath + this.imageDir);
                    Document doc = builder.parse(inputStream);

                    Element root = doc.getDocumentElement();
                    NodeList rootList = root.getChildNodes();
                    for (int i = 0; i < rootList.getLength(); i++) {
                        Node item = rootList.item(i);
                        if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("book")) {
                            NodeList bookList = item.getChildNodes();
                            for (int k = 0; k < bookList.getLength(); k++) {
                                Node item1 = bookList.item(k);
                                if (item1.getNodeType() == Node.ELEMENT_NODE && item1.getNodeName().equals("page")) {
                                    savedPage = item1;
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    NodeList childNodes = savedPage.getChildNodes();

                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node item = childNodes.item(j);
                        if (item.getNodeType() == Node.ELEMENT_NODE) {
                            if (item.getNodeName().equals("image")) {
                                String attributeValue = item.getAttributes().getNamedItem("src").getTextContent();
                                if (attributeValue.equals("res:icon")) {
                                    IconItem iconItem = new IconItem(item);
                                    savedIcons.add(iconItem);
                                }
                            }
                        }
                    }
                }
            }

            // Set true whenever no caught exception occurred, even when both names were empty and
            // nothing was parsed.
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
