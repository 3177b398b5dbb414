/*
 * Loads a tumbler design's layout from an index XML file into lists of background images, icon
 * images and frames, then fetches missing background, icon and mask files. It parses the same
 * structure as the photo book layout but also reads an angle for icons and frames and an id for
 * icons. The XML-driven constructor records page size, frame count and source path and requests
 * downloads; the no-arg constructor only sets defaults. getFilePath on the nested image classes
 * gives both the local lookup path and the download target.
 */
package app.model;

import android.content.Context;

import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.StoragePaths;
import fenralix.app.galrilio.BookData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TumblerBook implements Serializable {
    private static final long serialVersionUID = 1;

    public ArrayList<TumblerBackgroundImage> backgrounds = new ArrayList<>();
    public int currentIndex;
    public int frameCount;
    public ArrayList<TumblerFrame> frames = new ArrayList<>();
    public ArrayList<TumblerIconImage> icons = new ArrayList<>();
    /**
     * Cleared by the constructors and never filled in this class.
     */
    public ArrayList<PhotoInfo> visibleFrame = new ArrayList<>();
    /**
     * Overwritten by each page element, so the last page's size is kept; 0 when none was parsed.
     */
    public float pageWidth = 0.0F;
    public float pageHeight = 0.0F;

    public String paperType;
    public String xmlPath;
    public BookData settings;

    /**
     * Caught IOException, parser and SAX errors are printed and leave the lists as far as they
     * got, and construction continues to the downloads. A missing attribute gives null from
     * getNamedItem, and a bad number fails Float.parseFloat; neither is caught, so the constructor
     * throws.
     */
    public TumblerBook(String indexXmlPath, Context context) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(indexXmlPath);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis);
            NodeList nodeList = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("book")) {
                    // Every page adds to the same flat lists, so elements from different pages are
                    // not told apart.
                    NodeList bookChildNodes = nodeList.item(i).getChildNodes();
                    for (int j = 0; j < bookChildNodes.getLength(); j++) {
                        if (bookChildNodes.item(j).getNodeType() == Node.ELEMENT_NODE && bookChildNodes.item(j).getNodeName().equals("page")) {
                            this.pageWidth = Float.parseFloat(bookChildNodes.item(j).getAttributes().getNamedItem("width").getTextContent());
                            this.pageHeight = Float.parseFloat(bookChildNodes.item(j).getAttributes().getNamedItem("height").getTextContent());
                            NodeList pageChildNodes = bookChildNodes.item(j).getChildNodes();
                            for (int k = 0; k < pageChildNodes.getLength(); k++) {
                                Node node = pageChildNodes.item(k);
                                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image")) {
                                    // Only res:background and res:icon images are kept; other src
                                    // values are dropped.
                                    if (node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                                        TumblerBackgroundImage tumblerBackgroundImage = new TumblerBackgroundImage();
                                        tumblerBackgroundImage.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
                                        tumblerBackgroundImage.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                                        tumblerBackgroundImage.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                                        tumblerBackgroundImage.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                                        tumblerBackgroundImage.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                        this.backgrounds.add(tumblerBackgroundImage);
                                    } else if (node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                        TumblerIconImage tumblerIconImage = new TumblerIconImage();
                                        tumblerIconImage.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
                                        tumblerIconImage.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                                        tumblerIconImage.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                                        tumblerIconImage.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                                        tumblerIconImage.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                        // angle and id are required on tumbler icons. styleName
                                        // takes the id, so the deco_high default survives only on
                                        // icons created outside this parser.
                                        tumblerIconImage.angle = Float.parseFloat(node.getAttributes().getNamedItem("angle").getTextContent());
                                        tumblerIconImage.styleName = node.getAttributes().getNamedItem("id").getTextContent();
                                        this.icons.add(tumblerIconImage);
                                    }
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame")) {
                                    TumblerFrame tumblerFrame = new TumblerFrame();
                                    tumblerFrame.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                                    tumblerFrame.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                                    tumblerFrame.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                                    tumblerFrame.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                    // Frames need an angle attribute as well; without one the
                                    // parse throws.
                                    tumblerFrame.angle = Float.parseFloat(node.getAttributes().getNamedItem("angle").getTextContent());
                                    NodeList frameChildNodes = node.getChildNodes();
                                    // A later rect or ellipse child replaces an earlier one; with
                                    // neither, shape stays empty.
                                    for (int k2 = 0; k2 < frameChildNodes.getLength(); k2++) {
                                        Node frameChild = frameChildNodes.item(k2);
                                        if (frameChild.getNodeType() == Node.ELEMENT_NODE && frameChild.getNodeName().equals("rect")) {
                                            tumblerFrame.shape = "rect";
                                        } else if (frameChild.getNodeType() == Node.ELEMENT_NODE && frameChild.getNodeName().equals("ellipse")) {
                                            tumblerFrame.shape = "ellipse";
                                        }
                                    }
                                    this.frames.add(tumblerFrame);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
        } catch (SAXException e3) {
            e3.printStackTrace();
        }
        // Runs after the catches, so the stream is closed on success and after caught errors; it
        // is null only when opening failed.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.currentTimeMillis();
        // Taken from the parsed list, so 0 after a parse that failed before any frame.
        this.frameCount = this.frames.size();
        this.visibleFrame.clear();
        this.currentIndex = 0;
        this.paperType = "전문가용 유광인화지";
        this.xmlPath = indexXmlPath;

        // Fetch background and icon images that are not stored locally yet
        for (int i = 0; i < this.backgrounds.size(); i++) {
            TumblerBackgroundImage background = this.backgrounds.get(i);
            File file = new File(background.getFilePath());
            // A download is requested only for files that are absent and whose canonical path is
            // inside the background folder. A filename whose .. segments lead out of that folder
            // is skipped.
            if (!file.exists() && isInsideFolder(StoragePaths.xBannerPath, background.getFilePath())) {
                AppUtils.getServerUrl(context);
                // The remote name is a fixed tumbler background prefix plus the XML filename,
                // matching the local file name.
                String strURL = "https://app.example/" + "/download/tumbler/background/" + background.fileName;

                AppUtils.downloadFile(strURL, background.getFilePath());

            }
        }
        for (int i = 0; i < this.icons.size(); i++) {
            TumblerIconImage icon = this.icons.get(i);
            File file2 = new File(icon.getFilePath());
            // Same two conditions as for backgrounds, tested against the icon folder.
            if (!file2.exists() && isInsideFolder(StoragePaths.photoButtonPath, icon.getFilePath())) {
                AppUtils.getServerUrl(context);
                String strURL = "https://app.example/" + "/download/tumbler/icon/" + icon.fileName;

                AppUtils.downloadFile(strURL, icon.getFilePath()
                );
            }
        }

        // the overlay that renderFrameBitmap draws last over the whole page
        if (!new File(StoragePaths.maskPath).exists()) {
            AppUtils.downloadFile("https://app.example//download/tumbler/mask.png", StoragePaths.maskPath);
        }

        settings = new BookData();

    }
    /**
     * Compares canonical paths with a separator added to the folder. With folder /data/ic,
     * /data/ic/x.png passes and /data/ic/../x.png resolves to /data/x.png and fails.
     * /data/ic2/x.png also fails, since the prefix tested is /data/ic/. An IOException during
     * resolution returns false.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Used when no index file exists: empty lists, frameCount 0, zero page size and xmlPath null.
     */
    public TumblerBook() {
        System.currentTimeMillis();
        this.frameCount = this.frames.size();
        this.visibleFrame.clear();
        this.currentIndex = 0;
        this.paperType = "전문가용 유광인화지";
        settings = new BookData();

    }


    /**
     * Inner, not static: each instance refers to its TumblerBook, and serializing it writes that
     * book too.
     */
    public class TumblerBackgroundImage implements Serializable {
        private static final long serialVersionUID = 1;
        public String fileName = "";
        public float height = 0.0f;
        public float posX = 0.0f;
        public float posY = 0.0f;
        public float width = 0.0f;

        public String getFilePath() {
            // The folder is joined by plain concatenation, so it needs a trailing separator for
            // the file to land inside it.
            return StoragePaths.xBannerPath + this.fileName;
        }
    }

    public class TumblerIconImage implements Serializable {
        private static final long serialVersionUID = 1;
        public float angle = 0.0f;
        public String fileName = "";
        public float height = 0.0f;
        public float posX = 0.0f;
        public float posY = 0.0f;
        public String styleName = "deco_high";
        public float width = 0.0f;

        public String getFilePath() {
            // Icons resolve under the icon folder, which the download loop also writes to.
            return StoragePaths.photoButtonPath + this.fileName;
        }
    }

    public class TumblerFrame implements Serializable {
        private static final long serialVersionUID = 1;
        /**
         * Read from the frame's angle attribute; posX, posY, width and height come straight from
         * the XML without scaling.
         */
        public float angle = 0.0f;
        public float height = 0.0f;
        public float posX = 0.0f;
        public float posY = 0.0f;
        public String shape = "";
        public float width = 0.0f;
    }

    // ---- further fields the screens read and write ----
    public String path = "";
    /**
     * Starts empty; neither constructor adds to it.
     */
    public ArrayList<PhotoInfo> pendingIcons = new ArrayList<PhotoInfo>();
}
