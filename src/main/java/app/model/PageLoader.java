/*
 * Loads the first page of a book XML, keeping the page node, its background image node and its
 * other image elements, and can then download the files they reference. Both constructors store
 * their inputs and run parseBook at once. With a book code the XML path is taken relative to
 * appDataPath; with a CalendarTheme it is used as given. copyToLocal uses the theme's URLs and
 * folders, while downloadBackground uses a URL built from bookCode. Each of them clears pageNode,
 * backgroundNode and images after its downloads, so parseBook has to run again before those fields
 * are used.
 */
package app.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.cydavo.ListUtil;
import app.render.AppUtils;
import app.render.StoragePaths;

public class PageLoader {

    /**
     * Wraps a page element. The constructor requires x, y, width and height attributes: a missing
     * one throws NullPointerException and a non-numeric one throws NumberFormatException.
     * parseBook catches neither, so they leave the PageLoader constructor.
     */
    public class ElementWrapper implements Serializable{
        // it holds xml node
        public Node node;
        public ElementWrapper(Node node) {
            this.node = node;
            Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
            Float.parseFloat(this.node.getAttributes().getNamedItem("y").getTextContent());
            Float.parseFloat(this.node.getAttributes().getNamedItem("width").getTextContent());
            Float.parseFloat(this.node.getAttributes().getNamedItem("height").getTextContent());

        }
    }

    /**
     * Image element with its filename attribute; its coordinates stay only in the wrapped node.
     */
    public class ImageElement extends ElementWrapper {
        public String fileName;

        public ImageElement(Node node) {
            super(node);
            this.fileName = ListUtil.getAttributeText(node, "filename");
        }
    }

    public Node pageNode = null;
    public Node backgroundNode = null;
    public ArrayList<ImageElement> images = new ArrayList<>();
    public String bookCode = "01";
    public String xmlPath = "";
    public CalendarTheme bookInfo = null;
    public Context context = null;

    /**
     * Leaves bookInfo null, so parseBook reads appDataPath + xml, and bookCode feeds the
     * downloadBackground URL.
     */
    public PageLoader(Context context, String bookCode, String xml) {
        this.xmlPath = xml;
        this.bookCode = bookCode;
        this.context = context;
        parseBook();
    }

    /**
     * Keeps bookCode at its default 01 and treats xml as a full path; the theme supplies the URLs
     * and the background folder for copyToLocal.
     */
    public PageLoader(Context context, CalendarTheme book, String xml) {
        this.xmlPath = xml;
        this.bookInfo = book;
        this.context = context;
        parseBook();
    }

    /**
     * Creates the icon folder and the theme background folder. It then downloads the background
     * from iconPath into the background folder and each image from previewPath into the icon
     * folder, each guarded by isWithin. Any exception ends the method silently, skipping the
     * remaining downloads and the clearing of the parsed state.
     */
    public void copyToLocal() {
        try {
            String localPath = StoragePaths.calendarPath + "icon/";
            File f = new File(localPath);
            if (!f.isDirectory()) {
                f.mkdirs();
            }

            localPath = this.bookInfo.getBgPath();
            f = new File(localPath);
            if (!f.isDirectory()) {
                f.mkdirs();
            }

            if (isWithin(this.bookInfo.getBgPath(), this.bookInfo.getBgPath() + this.getBackgroundFileName())) {
                AppUtils.downloadFile(bookInfo.iconPath + this.getBackgroundFileName(), this.bookInfo.getBgPath() + this.getBackgroundFileName());
            }

            for (ImageElement el :  this.images) {
                if (isWithin(StoragePaths.calendarPath + "icon/", StoragePaths.calendarPath + "icon/" + el.fileName)) {
                    AppUtils.downloadFile(this.bookInfo.previewPath + el.fileName, StoragePaths.calendarPath + "icon/" + el.fileName);
                }
            }

            this.pageNode = null;
            this.images.clear();
            this.backgroundNode = null;
        } catch (Exception ex) {

        }
    }

    /**
     * The background and each image name are appended both to a server URL whose folder is built
     * from bookCode and to themePath/background/. A download runs only when its target resolves
     * inside that local folder. Any exception is swallowed and skips the rest, including the
     * clearing.
     */
    public void downloadBackground() {
        try {
            AppUtils.getServerUrl(this.context);
            String uri = "https://downloads.example//download/photobook0617" + "/" + bookCode + "/background/";
            String local = StoragePaths.themePath  + "/background/";
            if (isWithin(local, local + this.getBackgroundFileName())) {
                AppUtils.downloadFile(uri + this.getBackgroundFileName(), local + this.getBackgroundFileName());
            }
            for (ImageElement el :  this.images) {
                if (isWithin(local, local + el.fileName)) {
                    AppUtils.downloadFile(uri + el.fileName, local + el.fileName);
                }
            }
            this.pageNode = null;
            this.images.clear();
            this.backgroundNode = null;
        } catch (Exception ex) {

        }
    }

    /**
     * Same check as in Book: the canonical target must start with the canonical base plus a
     * separator, and canonicalization errors give false.
     */
    private static boolean isWithin(String base, String target) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(target).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when the page had no res:background image.
     */
    public String getBackgroundFileName() {
        if (this.backgroundNode != null) {
            return ListUtil.getAttributeText(this.backgroundNode, "filename");
        } else {
            return null;
        }
    }

    /**
     * Resets the parsed state first, so a failed parse never leaves nodes from an earlier run.
     * Only the first book element under the root and its first page element are used. If no page
     * is found, pageNode stays null and getChildNodes throws NullPointerException, which is not
     * caught.
     */
    public void parseBook() {
        try {
            this.images.clear();
            this.backgroundNode = null;
            this.pageNode = null;
            InputStream istream = null;

            if (bookInfo == null) {
                istream = new FileInputStream(StoragePaths.appDataPath + xmlPath);
            } else {
                istream = new FileInputStream(xmlPath);

            }

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(istream);
            Element element = doc.getDocumentElement();
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE || !nodes.item(i).getNodeName().equals("book")) {
                    continue;
                }

                NodeList nodeChildren = nodes.item(i).getChildNodes();
                for (int j = 0; j < nodeChildren.getLength(); j++) {
                    if (nodeChildren.item(j).getNodeType() != Node.ELEMENT_NODE || !nodeChildren.item(j).getNodeName().equals("page")) {
                        continue;
                    }
                    this.pageNode = nodeChildren.item(j);

                    // This break stops at the first page, and the one after the loop stops at the
                    // first book even if that book held no page.
                    break;
                }
                break;
            }

            NodeList pageElements = this.pageNode.getChildNodes();
            for (int k = 0; k < pageElements.getLength(); k++) {
                Node node = pageElements.item(k);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                // Non-image elements such as imageFrame are ignored. A res:background image
                // becomes backgroundNode, with a later one replacing an earlier one; every other
                // image, whatever its src, becomes an ImageElement.
                if (node.getNodeName().equals("image")) {
                    String src = node.getAttributes().getNamedItem("src").getTextContent();
                    if (src.equals("res:background")) {
                        this.backgroundNode = node;
                    } else {
                        ImageElement elmt = new ImageElement(node);
                        images.add(elmt);
                    }
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }
}
