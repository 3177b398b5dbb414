/*
 * Parses a page XML file from disk in the constructor and sorts each image element into
 * backgrounds or icons by its type or src attribute, keeping only its filename attribute. The
 * entry classes turn that name into a path under StoragePaths.cydavoPath. Any exception is
 * printed, and the stream is closed in finally on every path.
 */
package model;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.render.StoragePaths;

/**
 * The background and icon images that a photo pack page XML names (image elements of its pages:
 * type "background" or src "res:background", as CydaVoLayout reads them, and type "icon" or src "res:icon"). Both are kept in StoragePaths.cydavoPath
 * under their file names, where CydaVoLayout reads them. A page file that cannot be read leaves
 * both lists empty.
 */
public class PageLayoutImages implements Serializable {

    /**
     * This is a non-static inner class, so each entry keeps a reference to its PageLayoutImages
     * and serializes it along with itself.
     */
    public class BackgroundEntry implements Serializable {
        public String fileName = "";

        public String getLocalPath() {
            // An empty file name gives an empty path instead of the bare folder path.
            return fileName.isEmpty() ? "" : StoragePaths.cydavoPath + fileName;
        }
    }

    public class IconEntry implements Serializable {
        public String fileName = "";

        public String getLocalPath() {
            return fileName.isEmpty() ? "" : StoragePaths.cydavoPath + fileName;
        }
    }

    public ArrayList<BackgroundEntry> backgrounds = new ArrayList<BackgroundEntry>();
    public ArrayList<IconEntry> icons = new ArrayList<IconEntry>();

    public PageLayoutImages(String filePath) {
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            // getElementsByTagName finds image elements at any depth, in document order.
            NodeList images = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getElementsByTagName("image");
            for (int i = 0; i < images.getLength(); i++) {
                Node node = images.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                Element e = (Element) node;
                String fileName = e.getAttribute("filename");
                // background is tested first, so an element that matches both rules counts as a
                // background, and one that matches neither is dropped. A missing filename
                // attribute reads as "", which stores an entry with an empty name.
                if (e.getAttribute("type").equals("background") || e.getAttribute("src").equals("res:background")) {
                    BackgroundEntry entry = new BackgroundEntry();
                    entry.fileName = fileName;
                    backgrounds.add(entry);
                } else if (e.getAttribute("type").equals("icon") || e.getAttribute("src").equals("res:icon")) {
                    IconEntry entry = new IconEntry();
                    entry.fileName = fileName;
                    icons.add(entry);
                }
            }
        } catch (Exception e) {
            // An exception part way through keeps the entries added before it.
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
