/*
 * Reads a book layout XML file into a page size and lists of background, icon and frame entries,
 * walking the same root, book and page path as Book but fetching nothing. Entries do not store a
 * directory: resolvePath builds a local path on demand from an integer key that selects one of
 * five StoragePaths photo directories. Lists accumulate across every page, while each page
 * overwrites the page size. Checked parse failures are printed and keep what was read so far.
 */
package app.model;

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

import app.render.StoragePaths;

public class BookParser implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Background entry from an image element whose src is res:background.
     */
    public class BackgroundEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        public String fileName;
        public float width;
        public float height;
        public float posX;
        public float posY;

        public BackgroundEntry() {
            this.fileName = "";
            this.width = 0;
            this.height = 0;
            this.posX = 0;
            this.posY = 0;
        }

        /**
         * Keys 0 to 4 pick idPhotoPath, walletPhotoPath, walletPhotoAltPath, squarePhotoPath and
         * partitionPhotoPath, in that order. Any other key, such as -1 or 5, falls back to
         * idPhotoPath like key 0. The file name is appended directly, so each directory path has
         * to end with a separator.
         */
        public String resolvePath(int key) {
            if (key == 0) {
                return StoragePaths.idPhotoPath + this.fileName;
            } else if (key == 1) {
                return StoragePaths.walletPhotoPath + this.fileName;
            } else if (key == 2) {
                return StoragePaths.walletPhotoAltPath + this.fileName;
            } else if (key == 3) {
                return StoragePaths.squarePhotoPath + this.fileName;
            } else if (key == 4) {
                return StoragePaths.partitionPhotoPath + this.fileName;
            }
            return StoragePaths.idPhotoPath + this.fileName;
        }
    }

    /**
     * Rectangle read from an imageFrame element.
     */
    public class FrameEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        public float width;
        public float height;
        public float x;
        public float y;

        public FrameEntry() {
            width = 0;
            height = 0;
            x = 0;
            y = 0;
        }
    }

    /**
     * Icon entry from an image element whose src is res:icon; the parser never sets group, so it
     * stays empty unless assigned.
     */
    public class IconEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        public String fileName;
        public float width;
        public float height;
        public float posX;
        public float posY;
        public String group;

        public IconEntry() {
            this.fileName = "";
            this.group = "";
            this.width = 0;
            this.height = 0;
            this.posX = 0;
            this.posY = 0;
        }

        /**
         * Uses the same key-to-directory mapping as BackgroundEntry.resolvePath, then joins the
         * directory, group, the literal _x_ and fileName. Example: key 3, group a and fileName
         * b.png give squarePhotoPath + a_x_b.png. With the default empty group the result is
         * squarePhotoPath + _x_b.png.
         */
        public String resolvePath(int key) {
            String filePrefix;
            if (key == 0) {
                filePrefix = StoragePaths.idPhotoPath;

            } else if (key == 1) {
                filePrefix = StoragePaths.walletPhotoPath;
            } else if (key == 2) {
                filePrefix = StoragePaths.walletPhotoAltPath;
            } else if (key == 3) {
                filePrefix = StoragePaths.squarePhotoPath;
            } else if (key == 4) {
                filePrefix = StoragePaths.partitionPhotoPath;
            } else {
                filePrefix = StoragePaths.idPhotoPath;
            }
            return String.format("%s%s%s%s", filePrefix, this.group, "_x_", this.fileName);
        }
    }

    public float pageWidth;
    public float pageHeight;
    public ArrayList<BackgroundEntry> backgrounds = new ArrayList<BackgroundEntry>();
    public ArrayList<FrameEntry> frames = new ArrayList<FrameEntry>();
    public ArrayList<IconEntry> icons = new ArrayList<IconEntry>();

    /**
     * Parses the XML at path during construction; the path itself is not kept.
     */
    public BookParser(String path) {
        this.pageWidth = 0;
        this.pageHeight = 0;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
            Element element = doc.getDocumentElement();
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Only element children of the root named book are read; whitespace and other
                // elements are skipped.
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE || !nodes.item(i).getNodeName().equals("book"))
                    continue;
                NodeList nodeChildren = nodes.item(i).getChildNodes();
                for (int j = 0; j < nodeChildren.getLength(); j++) {
                    if (nodeChildren.item(j).getNodeType() != Node.ELEMENT_NODE || !nodeChildren.item(j).getNodeName().equals("page"))
                        continue;
                    // Each page overwrites the size, so with pages of 100x200 and then 300x400 the
                    // parser keeps 300 by 400.
                    this.pageWidth = Float.parseFloat(nodeChildren.item(j).getAttributes().getNamedItem("width").getTextContent());
                    this.pageHeight = Float.parseFloat(nodeChildren.item(j).getAttributes().getNamedItem("height").getTextContent());
                    NodeList pageElements = nodeChildren.item(j).getChildNodes();
                    for (int k = 0; k < pageElements.getLength(); k++) {
                        Node node = pageElements.item(k);
                        // src chooses the list, res:background or res:icon; images with any other
                        // src value are dropped.
                        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image")) {
                            String src = node.getAttributes().getNamedItem("src").getTextContent();
                            if (src.equals("res:background")) {
                                BackgroundEntry bgImg = new BackgroundEntry();
                                bgImg.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
                                bgImg.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                                bgImg.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                                bgImg.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                                bgImg.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                this.backgrounds.add(bgImg);
                            } else if (src.equals("res:icon")) {
                                IconEntry bgImg = new IconEntry();
                                bgImg.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
                                bgImg.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                                bgImg.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                                bgImg.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                                bgImg.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                this.icons.add(bgImg);
                            }
                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame")) {
                            FrameEntry imageNode = new FrameEntry();
                            imageNode.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                            imageNode.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                            imageNode.x = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                            imageNode.y = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                            // Every imageFrame must have an id attribute. Without it, getNamedItem
                            // returns null and this call throws NullPointerException, which none
                            // of the catches below handle.
                            node.getAttributes().getNamedItem("id").getTextContent();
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

        // Closes the stream after parsing, also when a checked exception was caught.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
