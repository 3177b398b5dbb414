/*
 * Loads a photo book's page layout from an index XML file into lists of background images, icon
 * images and photo frames, then fetches any missing background or icon files. The first
 * constructor parses the XML, records page size, frame count and source path, and passes absent
 * files to AppUtils.downloadFile. The no-arg constructor only sets the same defaults with empty
 * lists. The nested image classes' getFilePath joins a storage folder with the XML filename, and
 * that path is both the local lookup and the download target.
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

public class PhotoBook implements Serializable {
    /**
     * Fixed so serialized books stay readable after compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    public ArrayList<PhotoBackgroundImage> backgrounds = new ArrayList<>();
    public int currentIndex;
    public int frameCount;
    public ArrayList<PhotoFrame> frames = new ArrayList<>();
    public ArrayList<PhotoIconImage> icons = new ArrayList<>();
    public float pageHeight = 0.0F;
    public float pageWidth = 0.0F;
    /**
     * Starts empty and the constructors clear it; nothing in this class adds to it.
     */
    public ArrayList<PhotoInfo> visibleFrame = new ArrayList<>();

    public String paperType;
    public String xmlPath;
    public BookData settings;

    /**
     * Fields are filled while the parse runs. A caught IOException, parser or SAX error leaves
     * whatever was read so far, and construction still finishes. A missing attribute makes
     * getNamedItem return null, and a malformed number fails Float.parseFloat; those runtime
     * exceptions are not caught and leave the constructor.
     */
    public PhotoBook(String indexXmlPath, Context context) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(indexXmlPath);
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis);
            NodeList nodeList = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                // Whitespace text between tags is skipped by this
                // check.
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("book")) {
                    // Images and frames from every page land in the same flat lists; no page index
                    // is kept.
                    NodeList childNodes = nodeList.item(i).getChildNodes();
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        if (childNodes.item(j).getNodeType() == Node.ELEMENT_NODE && childNodes.item(j).getNodeName().equals("page")) {
                            // Each page overwrites pageWidth and pageHeight, so with several pages
                            // the last one's size remains.
                            this.pageWidth = Float.parseFloat(childNodes.item(j).getAttributes().getNamedItem("width").getTextContent());
                            this.pageHeight = Float.parseFloat(childNodes.item(j).getAttributes().getNamedItem("height").getTextContent());
                            NodeList pageChildNodes = childNodes.item(j).getChildNodes();
                            for (int k = 0; k < pageChildNodes.getLength(); k++) {
                                Node node = pageChildNodes.item(k);
                                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image")) {
                                    // Images whose src is neither res:background nor res:icon are
                                    // skipped.
                                    if (node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                                        PhotoBackgroundImage photoBackgroundImage = new PhotoBackgroundImage();
                                        photoBackgroundImage.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
                                        photoBackgroundImage.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                                        photoBackgroundImage.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                                        // x and y become posX and posY in the units the XML uses;
                                        // nothing here scales them.
                                        photoBackgroundImage.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                                        photoBackgroundImage.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                        this.backgrounds.add(photoBackgroundImage);
                                    } else if (node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                        PhotoIconImage photoIconImage = new PhotoIconImage();
                                        photoIconImage.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
                                        photoIconImage.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                                        photoIconImage.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                                        photoIconImage.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                                        photoIconImage.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                        this.icons.add(photoIconImage);
                                    }
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame")) {
                                    PhotoFrame photoFrame = new PhotoFrame();
                                    photoFrame.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                                    photoFrame.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                                    photoFrame.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                                    photoFrame.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                    NodeList imageFrameChildNodes = node.getChildNodes();
                                    // The last rect or ellipse child decides the shape; a frame
                                    // with neither keeps the empty string.
                                    for (int k2 = 0; k2 < imageFrameChildNodes.getLength(); k2++) {
                                        Node childNode = imageFrameChildNodes.item(k2);
                                        if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("rect")) {
                                            photoFrame.shape = "rect";
                                        } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("ellipse")) {
                                            photoFrame.shape = "ellipse";
                                        }
                                    }
                                    this.frames.add(photoFrame);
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
        // Closing after the catch blocks runs both on success and after any caught error; fis is
        // null only when the file could not be opened.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.currentTimeMillis();
        // Counted after parsing, so it matches the frames actually read; a parse that failed early
        // can give 0.
        this.frameCount = this.frames.size();
        this.visibleFrame.clear();
        this.currentIndex = 0;
        this.paperType = "전문가용 유광인화지";
        // Records the index file path; the no-arg constructor leaves it null.
        this.xmlPath = indexXmlPath;

        // Fetch background and icon images that are not stored locally yet
        for (int i = 0; i < this.backgrounds.size(); i++) {
            PhotoBackgroundImage photoBackgroundImage = this.backgrounds.get(i);
            File file = new File(photoBackgroundImage.getFilePath());
            // A download is requested only when the file is absent and its resolved path lies
            // inside the background folder. A background that already exists, or whose filename
            // climbs out with .., is left alone.
            if (!file.exists() && isInsideFolder(StoragePaths.xBannerPath, photoBackgroundImage.getFilePath())) {
                AppUtils.getServerUrl(context);
                // The request path is a fixed prefix plus the raw filename from the XML, so the
                // local and remote names match.
                String strURL = "https://app.example/" + "/download/photobtn_s1/background/" + photoBackgroundImage.fileName;

                AppUtils.downloadFile(strURL, photoBackgroundImage.getFilePath());

            }
        }
        for (int i = 0; i < this.icons.size(); i++) {
            PhotoIconImage photoIconImageVar = this.icons.get(i);
            File file2 = new File(photoIconImageVar.getFilePath());
            // Same rule as for backgrounds, checked against the icon folder.
            if (!file2.exists() && isInsideFolder(StoragePaths.photoButtonPath, photoIconImageVar.getFilePath())) {
                AppUtils.getServerUrl(context);
                String strURL = "https://app.example/" + "/download/photobtn_s1/icon/" + photoIconImageVar.fileName;

                AppUtils.downloadFile(strURL, photoIconImageVar.getFilePath()
                );
            }
        }
        settings = new BookData();
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes . and .. segments, and compares
     * them with a trailing separator. With folder /data/bg, /data/bg/a.png passes and
     * /data/bg/../a.png becomes /data/a.png and fails. /data/bg2/a.png also fails, because the
     * prefix checked is /data/bg/, not /data/bg. Any IOException counts as outside.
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
     * Non-static inner class, so each instance keeps a reference to its PhotoBook, and serializing
     * one also writes that book.
     */
    public class PhotoBackgroundImage implements Serializable {
        private static final long serialVersionUID = 1;
        public String fileName = "";
        public float height = 0.0f;
        public float posX = 0.0f;
        public float posY = 0.0f;
        public float width = 0.0f;

        public String getFilePath() {
            // Plain concatenation, so the folder string must end with a separator for the result
            // to sit inside it.
            return StoragePaths.xBannerPath + this.fileName;
        }
    }

    public class PhotoFrame implements Serializable {
        private static final long serialVersionUID = 1;
        public float height = 0.0f;
        public float posX = 0.0f;
        public float posY = 0.0f;
        /**
         * Empty until the parser finds a rect or ellipse child.
         */
        public String shape = "";
        public float width = 0.0f;
    }

    public class PhotoIconImage implements Serializable {
        private static final long serialVersionUID = 1;
        public String fileName = "";
        public float height = 0.0f;
        public float posX = 0.0f;
        public float posY = 0.0f;
        public float width = 0.0f;

        public String getFilePath() {
            // Joined to the icon folder, which is also where the download is saved.
            return StoragePaths.photoButtonPath + this.fileName;
        }
    }

    /**
     * For books built without an index file: all lists empty, frameCount 0, page size 0 and
     * xmlPath null.
     */
    public PhotoBook() {
        System.currentTimeMillis();
        this.frameCount = this.frames.size();
        this.visibleFrame.clear();
        this.currentIndex = 0;
        this.paperType = "전문가용 유광인화지";
        this.settings = new BookData();

    }




}
