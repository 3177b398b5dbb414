/*
 * Reads a book layout XML file into a page size and lists of background images, icon images and
 * image frames, then fetches missing background and icon files into elderenPath. The path
 * constructor walks root, book and page elements, then image or imageFrame elements. The lists
 * grow across every page, while each page overwrites the page size. Checked parse failures are
 * printed and keep whatever was read up to that point. Downloads start only after the stream is
 * closed, and only for files that do not exist locally and whose resolved path stays inside
 * elderenPath.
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

import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.StoragePaths;
import fenralix.app.galrilio.BookData;

public class Book implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Icon placed on a page, filled from an image element whose src is res:icon. As a non-static
     * inner class, each instance keeps a reference to its enclosing Book, so serializing an icon
     * also serializes that Book.
     */
    public class IconImage implements Serializable {
        private static final long serialVersionUID = 1L;
        public String fileName;
        public float width;
        public float height;
        public float posX;
        public float posY;

        public IconImage() {
            this.fileName = "";
            this.width = 0;
            this.height = 0;
            this.posX = 0;
            this.posY = 0;
        }

        /**
         * Plain concatenation, so elderenPath has to end with a separator or the file name joins
         * onto the last directory name.
         */
        public String getLocalPath() {
            return StoragePaths.elderenPath + this.fileName;
        }
    }

    /**
     * Background placed on a page, filled from an image element whose src is res:background; it
     * has the same fields and path rule as IconImage.
     */
    public class BackgroundImage implements Serializable {

        private static final long serialVersionUID = 1L;
        public String fileName;
        public float width;
        public float height;
        public float posX;
        public float posY;

        public BackgroundImage() {
            this.fileName = "";
            this.width = 0;
            this.height = 0;
            this.posX = 0;
            this.posY = 0;
        }

        public String getLocalPath() {
            return StoragePaths.elderenPath + this.fileName;
        }
    }

    /**
     * Rectangle read from an imageFrame element; it has no file name, only a size and a position.
     */
    public class ImageFrame implements Serializable {
        private static final long serialVersionUID = 1L;
        public float width;
        public float height;
        public float x;
        public float y;

        public ImageFrame() {
            width = 0;
            height = 0;
            x = 0;
            y = 0;
        }
    }

    public BookData cacheStore;
    /**
     * Set to frames.size() at the end of each constructor; it is a snapshot and does not follow
     * later changes to frames.
     */
    public int frameCount;
    public float pageWidth;
    public float pageHeight;
    public String bookId;
    public String bookTitle;
    public String path;
    public ArrayList<BackgroundImage> backgrounds = new ArrayList<>();
    public ArrayList<ImageFrame> frames = new ArrayList<>();
    public ArrayList<IconImage> icons = new ArrayList<>();
    public ArrayList<PhotoInfo> downloads = new ArrayList<>();

    /**
     * Builds an empty book: zero page size, no elements, and frameCount 0 because frames starts
     * empty.
     */
    public Book() {
        this.pageWidth = 0;
        this.pageHeight = 0;
        this.frameCount = this.frames.size();
        this.downloads.clear();
        this.bookId = "";
        this.bookTitle = "";

        System.currentTimeMillis();
        this.cacheStore = new BookData();
    }

    /**
     * Parses the XML at path, which is also kept in this.path, then downloads missing resources;
     * the context is passed only to AppUtils.getServerUrl.
     */
    public Book(String path, Context context) {
        this.pageWidth = 0;
        this.pageHeight = 0;
        InputStream inputStream = null;
        // IOException, ParserConfigurationException and SAXException are caught and printed. A
        // missing attribute makes getNamedItem return null, so getTextContent throws
        // NullPointerException. A non-numeric value makes parseFloat throw NumberFormatException.
        // Neither of these is caught, so both leave the constructor.
        try {
            inputStream = new FileInputStream(path);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
            Element element = doc.getDocumentElement();
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Only element children of the root named book are read; whitespace text nodes and
                // other elements are skipped.
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE || !nodes.item(i).getNodeName().equals("book")) continue;
                NodeList nodeChildren = nodes.item(i).getChildNodes();
                for (int j = 0; j < nodeChildren.getLength(); j++) {
                    if (nodeChildren.item(j).getNodeType() != Node.ELEMENT_NODE || !nodeChildren.item(j).getNodeName().equals("page")) continue;
                    // Every page overwrites pageWidth and pageHeight, so the last page wins: pages
                    // of 100x200 and then 300x400 leave 300 by 400.
                    this.pageWidth = Float.parseFloat(nodeChildren.item(j).getAttributes().getNamedItem("width").getTextContent());
                    this.pageHeight = Float.parseFloat(nodeChildren.item(j).getAttributes().getNamedItem("height").getTextContent());
                    NodeList pageElements = nodeChildren.item(j).getChildNodes();
                    for (int k = 0; k < pageElements.getLength(); k++) {
                        Node node = pageElements.item(k);
                        // The src attribute picks the list: res:background goes to backgrounds,
                        // res:icon goes to icons, and any other value is dropped. An image without
                        // src throws NullPointerException.
                        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image")) {
                            String src = node.getAttributes().getNamedItem("src").getTextContent();
                            if (src.equals("res:background")) {
                                BackgroundImage bgImg = new BackgroundImage();
                                bgImg.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
                                bgImg.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                                bgImg.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                                bgImg.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                                bgImg.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                this.backgrounds.add(bgImg);
                            } else if (src.equals("res:icon")) {
                                IconImage bgImg = new IconImage();
                                bgImg.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
                                bgImg.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                                bgImg.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                                bgImg.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                                bgImg.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                this.icons.add(bgImg);
                            }
                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame")) {
                            ImageFrame imageNode = new ImageFrame();
                            imageNode.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                            imageNode.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                            imageNode.x =  Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                            imageNode.y =  Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                            this.frames.add(imageNode);
                        }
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

        // Also runs after a caught exception, so the stream is closed whether or not parsing
        // finished.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.currentTimeMillis();
        this.frameCount = this.frames.size();
        this.downloads.clear();
        this.bookId = "";
        this.bookTitle = "";
        this.path = path;
        // Each background not yet on disk is fetched from the fixed background URL plus its raw
        // fileName and written to getLocalPath(); files that already exist are not fetched again.
        for(int nn = 0; nn < this.backgrounds.size(); nn++){
            BackgroundImage item = this.backgrounds.get(nn);
            File fl = new File(item.getLocalPath());            // background image download
            // fileName comes from the XML; the download runs only if the resolved path stays
            // inside elderenPath, so names like "../x" are refused.
            if(fl.exists() == false && isWithin(StoragePaths.elderenPath, item.getLocalPath())){
                AppUtils.getServerUrl(context);
                AppUtils.downloadFile("https://downloads.example//download/elderen/background/" + item.fileName, item.getLocalPath());
            }
        }
        // Same rule for icons, using the icon URL path.
        for(int nn = 0; nn < this.icons.size(); nn++){
            IconImage item = this.icons.get(nn);
            File fl = new File(item.getLocalPath());            // icon image download
            if(fl.exists() == false && isWithin(StoragePaths.elderenPath, item.getLocalPath())){
                AppUtils.getServerUrl(context);
                AppUtils.downloadFile("https://downloads.example//download/elderen/icon/" + item.fileName, item.getLocalPath());
            }
        }
        this.cacheStore = new BookData();
    }

    /**
     * Canonicalizes both paths, which resolves . and .. segments and symbolic links, then requires
     * the target to start with the base plus a separator. Example: base /data/elderen with target
     * /data/elderen/../x resolves to /data/x and gives false. /data/elderen2/x is also false
     * because of the separator, and the base itself is false. An IOException during
     * canonicalization yields false, so no download happens.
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
}
