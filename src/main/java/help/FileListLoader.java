/*
 * All loading happens inside the constructor on the calling thread, so creating the object waits
 * for both requests; read layoutInfo and shadowList afterwards. Each load opens its URL through
 * AppUtils.openUrlStream, parses the reply with a DOM parser, walks only the element children of
 * the root and closes the stream in a finally block. A null stream ends a load without parsing.
 * Any I/O, parser or number error is printed and stops that load at the point it was reached.
 */
package help;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.render.AppUtils;
import common.LayoutInfo;
import fenralix.app.galrilio.ItemList;

/**
 * Loads the new photo book's layout catalogue and its list of shared resource files (shadows and
 * the like) from the photobook_s8 download server. The flags are two characters: the first
 * loads the layout groups into layoutInfo, the second the file list into shadowList, each when
 * it is "1". A failed load leaves the part empty.
 */
public class FileListLoader {
    /**
     * Filled by loadLayouts with the version, the size and the groups.
     */
    public LayoutInfo layoutInfo = new LayoutInfo();
    /**
     * Filled by loadFileList. Its items are cleared at the start of each call.
     */
    public ItemList shadowList = new ItemList();
    public int bookSpec;
    /**
     * Kept when the constructor gets null or a string whose length is not 2, so both parts load.
     */
    public String flags = "11";
    public String layoutUrl = "https://app100.example//download/photobook_s8/layout.asp";
    public String downloadUrl = "https://app100.example//download/photobook_s8/download.asp";

    public FileListLoader(Context context, int bookSpec, String flags) {
        this.bookSpec = bookSpec;
        // Example: "10" loads only the layouts and "01" only the file list, while "1" or "110"
        // falls back to "11".
        if (flags != null && flags.length() == 2) {
            this.flags = flags;
        }
        AppUtils.getServerUrl(context);
        // Only the character '1' turns a part on. Any other character leaves it off.
        if (this.flags.charAt(0) == '1') {
            loadLayouts();
        }
        if (this.flags.charAt(1) == '1') {
            loadFileList();
        }
    }

    /** Reads version, size and the groups of layout items (xml file and thumbnail of each). */
    public void loadLayouts() {
        InputStream inputStream = null;
        try {
            inputStream = AppUtils.openUrlStream(layoutUrl);
            if (inputStream == null) return;
            // Only direct children of the root are read, so a version or size element nested
            // deeper is ignored.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
            ArrayList<LayoutInfo.LayoutGroup> groups = new ArrayList<>();
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                String name = nodes.item(i).getNodeName();
                if (name.equals("version")) {
                    // The text is trimmed first, so whitespace around the number is allowed.
                    // Anything that is not a whole number jumps to the catch.
                    layoutInfo.version = Integer.parseInt(nodes.item(i).getTextContent().trim());
                } else if (name.equals("size")) {
                    layoutInfo.size = Float.parseFloat(nodes.item(i).getTextContent().trim());
                } else if (name.equals("group")) {
                    Element element = (Element) nodes.item(i);
                    LayoutInfo.LayoutGroup group = new LayoutInfo.LayoutGroup();
                    group.name = element.getAttribute("name");
                    // A group is visible only when its display attribute is exactly "on". Any
                    // other value hides it.
                    group.visible = element.getAttribute("display").equals("on");
                    group.type = element.getAttribute("type");
                    group.sizeSpec = element.getAttribute("size");
                    ArrayList<LayoutInfo.LayoutItem> items = new ArrayList<>();
                    NodeList children = element.getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        // Only item elements count. Other child elements and text nodes are
                        // skipped.
                        if (children.item(j).getNodeType() == Node.ELEMENT_NODE && children.item(j).getNodeName().equals("item")) {
                            Element child = (Element) children.item(j);
                            LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
                            item.xmlFile = child.getAttribute("xml");
                            item.thumbFile = child.getAttribute("thumb");
                            items.add(item);
                        }
                    }
                    group.items = items;
                    groups.add(group);
                }
            }
            // groups is replaced only after the whole document is read. Version and size are set
            // as they are met, so an error further on can leave them set while groups keeps its
            // earlier value.
            layoutInfo.groups = groups;
        } catch (IOException | ParserConfigurationException | SAXException | NumberFormatException e) {
            e.printStackTrace();
        } finally {
            close(inputStream);
        }
    }

    /** Reads the files to download: label is the file name, order its version. */
    public void loadFileList() {
        InputStream inputStream = null;
        try {
            inputStream = AppUtils.openUrlStream(downloadUrl);
            // Cleared before the null check, so a failed connection leaves the list empty rather
            // than holding an earlier result.
            shadowList.items.clear();
            if (inputStream == null) return;
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                // File entries are read only inside downloadfiles elements that sit directly under
                // the root.
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE || !nodes.item(i).getNodeName().equals("downloadfiles")) continue;
                NodeList files = nodes.item(i).getChildNodes();
                for (int j = 0; j < files.getLength(); j++) {
                    if (files.item(j).getNodeType() == Node.ELEMENT_NODE && files.item(j).getNodeName().equals("file")) {
                        Element file = (Element) files.item(j);
                        ItemList.ListEntry entry = new ItemList.ListEntry();
                        // A version that is not a whole number throws and ends the loop, so the
                        // entries read before it stay in the list.
                        entry.order = Integer.parseInt(file.getAttribute("version"));
                        entry.label = file.getTextContent().trim();
                        shadowList.items.add(entry);
                    }
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException | NumberFormatException e) {
            e.printStackTrace();
        } finally {
            close(inputStream);
        }
    }

    /**
     * Accepts null. A close failure is printed and not thrown, so it cannot replace the outcome of
     * the load itself.
     */
    public static void close(InputStream inputStream) {
        if (inputStream == null) return;
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
