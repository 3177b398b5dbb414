package fenralix.app.galrilio;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.render.AppUtils;
import app.render.PageRenderer;

import common.LayoutInfo;

/**
 * Downloads two XML lists from the server inside the constructor, filling the public fields below
 * as it goes, so callers read those fields only after construction.
 */
public class GalriLioXmlLoader {
    // First digit enables loading the layout list, second digit the download list
    public String mode = "11";
    /**
     * Paper-size code from the constructor; only layout groups whose size attribute matches this
     * code's paper size name are kept.
     */
    public int sizeCode;
    public LayoutInfo layoutInfo = new LayoutInfo();
    /**
     * Holds the root of whichever document was parsed last, so with both loads enabled it ends up
     * as the download document's root.
     */
    public Element rootElement;
    public ItemList downloadInfo = new ItemList();
    public String layoutUrl;
    public String downloadUrl;

    /**
     * The mode must be non-null and, if non-empty, at least two characters long, because both of
     * its first two characters are read. An empty string keeps the default "11".
     */
    public GalriLioXmlLoader(Context ctx, int size, String galriLioMode) {
        new ArrayList<>();
        this.sizeCode = size;
        if (!galriLioMode.equals("")) {
            this.mode = galriLioMode;
        }
        this.layoutUrl = AppUtils.getServerUrl(ctx) + "download/galrilio_v2/layout.asp";
        this.downloadUrl = AppUtils.getServerUrl(ctx) + "download/galrilio_v2/download.asp";
        InputStream is = null;
        // Only the first character is compared, so a mode of "10" loads the layout list and skips
        // the download list.
        if (this.mode.substring(0, 1).equals("1")) {
            try {
                is = AppUtils.openUrlStream(this.layoutUrl);
                if (is != null) {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(is);
                    this.rootElement = doc.getDocumentElement();
                    ArrayList<LayoutInfo.LayoutGroup> newList = new ArrayList<>();
                    NodeList list = this.rootElement.getChildNodes();
                    for (int i = 0; i < list.getLength(); i++) {
                        // The element-type check skips the whitespace text nodes between tags, and
                        // children with any other name are ignored.
                        if (list.item(i).getNodeType() == Node.ELEMENT_NODE && list.item(i).getNodeName().equals("version")) {
                            // A non-numeric version or size throws NumberFormatException, which is
                            // not among the caught exceptions and leaves the constructor.
                            this.layoutInfo.version = Integer.parseInt(list.item(i).getTextContent());
                        } else if (list.item(i).getNodeType() == Node.ELEMENT_NODE && list.item(i).getNodeName().equals("size")) {
                            this.layoutInfo.size = Float.parseFloat(list.item(i).getTextContent());
                        } else if (list.item(i).getNodeType() == Node.ELEMENT_NODE && list.item(i).getNodeName().equals("group")) {
                            LayoutInfo.LayoutGroup group = new LayoutInfo.LayoutGroup();
                            Element groupNode = (Element) list.item(i);
                            group.name = groupNode.getAttribute("name");
                            // Any display value other than exactly "on", including a missing
                            // attribute (empty string), disables the group.
                            if (groupNode.getAttribute("display").equals("on")) {
                                group.enabled = true;
                            } else {
                                group.enabled = false;
                            }
                            group.type = groupNode.getAttribute("type");
                            group.size = groupNode.getAttribute("size");
                            // This is a substring test. For example, a size attribute of "A4,B5"
                            // matches when the paper size name is "A4". Groups that don't match
                            // are dropped entirely rather than kept as disabled.
                            if (group.size.contains(PageRenderer.getPaperSizeName2(this.sizeCode))) {
                                NodeList list2 = list.item(i).getChildNodes();
                                ArrayList<LayoutInfo.LayoutItem> items = new ArrayList<>();
                                for (int b = 0; b < list2.getLength(); b++) {
                                    if (list2.item(b).getNodeType() == Node.ELEMENT_NODE && list2.item(b).getNodeName().equals("item")) {
                                        Element itemNode = (Element) list2.item(b);
                                        LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
                                        itemNode.getAttribute("type");
                                        item.xml = itemNode.getAttribute("xml");
                                        item.thumb = itemNode.getAttribute("thumb");
                                        items.add(item);
                                    }
                                }
                                // Only direct item children are collected; a group with none still
                                // gets added with an empty list.
                                group.items = items;
                                newList.add(group);
                            }
                        }
                    }
                    // Groups are replaced only when the stream opened and the whole document
                    // parsed. On a parse error, earlier groups remain, but version or size may
                    // already have been updated.
                    this.layoutInfo.groups = newList;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e2) {
                e2.printStackTrace();
            } catch (SAXException e3) {
                e3.printStackTrace();
            }
            // The close sits after the catch blocks so that the stream is closed whether or not
            // parsing failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The second character independently controls the download list.
        if (this.mode.substring(1, 2).equals("1")) {
            try {
                is = AppUtils.openUrlStream(this.downloadUrl);
                // The list is cleared before the null check, so an unreachable server leaves it
                // empty rather than stale.
                this.downloadInfo.items.clear();
                if (is != null) {
                    DocumentBuilderFactory dbFactory2 = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder2 = dbFactory2.newDocumentBuilder();
                    Document doc2 = dBuilder2.parse(is);
                    this.rootElement = doc2.getDocumentElement();
                    NodeList list3 = this.rootElement.getChildNodes();
                    for (int i2 = 0; i2 < list3.getLength(); i2++) {
                        if (list3.item(i2).getNodeType() == Node.ELEMENT_NODE && list3.item(i2).getNodeName().equals("downloadfiles")) {
                            Element downloadFiles = (Element) list3.item(i2);
                            // getAttribute returns an empty string for a missing attribute, which
                            // makes parseInt throw here.
                            this.downloadInfo.totalSize = Integer.parseInt(downloadFiles.getAttribute("total"));
                            this.downloadInfo.totalSizeAsMB = Float.parseFloat(downloadFiles.getAttribute("size"));
                            NodeList list4 = list3.item(i2).getChildNodes();
                            for (int b2 = 0; b2 < list4.getLength(); b2++) {
                                if (list4.item(b2).getNodeType() == Node.ELEMENT_NODE && list4.item(b2).getNodeName().equals("file")) {
                                    Element fileNode = (Element) list4.item(b2);
                                    ItemList.ListEntry entry = new ItemList.ListEntry();
                                    // The file's version attribute is stored as the entry's order.
                                    // Its whole text content, including any surrounding
                                    // whitespace, becomes the label.
                                    entry.order = Integer.parseInt(fileNode.getAttribute("version"));
                                    entry.label = fileNode.getTextContent();
                                    // Entries from every downloadfiles element are appended to one
                                    // list, and each such element overwrites the totals.
                                    this.downloadInfo.items.add(entry);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e4) {
                e4.printStackTrace();
            } catch (ParserConfigurationException e5) {
                e5.printStackTrace();
            } catch (SAXException e6) {
                e6.printStackTrace();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e7) {
                    e7.printStackTrace();
                }
            }
        }
    }
}
