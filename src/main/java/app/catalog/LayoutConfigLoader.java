/*
 * Fetches and parses XML layout and download lists in the constructor, synchronously. sizeFlags is
 * a two-character switch: the first character "1" loads the layout groups into config, and the
 * second character "1" loads the file entries into downloadList. Layout groups are kept only when
 * their size attribute contains the paper size name for sizeType. Each document is read only from
 * the root's direct children. rootElement ends up holding the root of whichever document was
 * parsed last.
 */
package app.catalog;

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

import common.LayoutInfo;
import fenralix.app.galrilio.ItemList;
import app.render.AppUtils;
import app.render.PageRenderer;

public class LayoutConfigLoader {
    public LayoutInfo config;
    public ItemList downloadList;
    public String sizeFlags;
    public int sizeType;
    public String layoutUrl;
    public String downloadUrl;
    public Element rootElement;

    public LayoutConfigLoader(Context context, int sizeType, String flags) {
        new ArrayList<>();
        this.config = new LayoutInfo();
        this.downloadList = new ItemList();
        // "11" loads both lists. An empty flags string keeps this default. Any other value must be
        // at least two characters long, or the substring calls below throw.
        this.sizeFlags = "11";
        this.sizeType = sizeType;
        if (!flags.equals(""))
            this.sizeFlags = flags;
        AppUtils.getServerUrl(context);
        this.layoutUrl = "https://app.example/download/probook_v2/layout.asp";
        AppUtils.getServerUrl(context);
        this.downloadUrl = "https://app.example/download/probook_v2/download.asp";
        InputStream inputStream = null;
        // First flag: load the layout list.
        if (this.sizeFlags.substring(0, 1).equals("1")) {
            try {
                inputStream = AppUtils.openUrlStream(this.layoutUrl);
                if (inputStream != null) {
                    // version and size are parsed with Integer.parseInt and Float.parseFloat. A
                    // non-numeric value throws NumberFormatException, which none of the catch
                    // blocks below handle, so it leaves the constructor.
                    this.rootElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
                    ArrayList<LayoutInfo.LayoutGroup> arrayList = new ArrayList<>();
                    NodeList nodeList = this.rootElement.getChildNodes();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("version")) {
                            this.config.version = Integer.parseInt(nodeList.item(i).getTextContent());
                        } else if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("size")) {
                            this.config.size = Float.parseFloat(nodeList.item(i).getTextContent());
                        } else if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("group")) {
                            LayoutInfo.LayoutGroup localLayoutGroup = new LayoutInfo.LayoutGroup();
                            Element element = (Element) nodeList.item(i);
                            localLayoutGroup.name = element.getAttribute("name");
                            // Only the exact attribute value "on" makes a group visible. A missing
                            // display attribute reads as an empty string, so the group is hidden.
                            if (element.getAttribute("display").equals("on")) {
                                localLayoutGroup.visible = true;
                            } else {
                                localLayoutGroup.visible = false;
                            }
                            localLayoutGroup.type = element.getAttribute("type");
                            localLayoutGroup.sizeSpec = element.getAttribute("size");
                            // Only groups offered for this paper size are kept.
                            if (localLayoutGroup.sizeSpec.contains(PageRenderer.getPaperSizeName2(this.sizeType))) {
                                NodeList nodeList2 = nodeList.item(i).getChildNodes();
                                ArrayList<LayoutInfo.LayoutItem> list = new ArrayList<>();
                                // Only direct item children are read. Each one supplies its layout
                                // xml file name and its thumbnail file name.
                                for (int i2 = 0; i2 < nodeList2.getLength(); i2++) {
                                    if (nodeList2.item(i2).getNodeType() == Node.ELEMENT_NODE && nodeList2.item(i2).getNodeName().equals("item")) {
                                        Element element1 = (Element) nodeList2.item(i2);
                                        LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
                                        element1.getAttribute("type");
                                        item.xmlFile = element1.getAttribute("xml");
                                        item.thumbFile = element1.getAttribute("thumb");
                                        list.add(item);
                                    }
                                }
                                localLayoutGroup.items = list;
                                arrayList.add(localLayoutGroup);
                            }
                        }
                    }
                    // groups is replaced only after the whole document has been walked. A caught
                    // parse or I/O error leaves the earlier groups in place, although version or
                    // size may already have been updated.
                    this.config.groups = arrayList;
                }
            } catch (IOException iOException) {
                iOException.printStackTrace();
            } catch (ParserConfigurationException parserConfigurationException) {
                parserConfigurationException.printStackTrace();
            } catch (SAXException sAXException) {
                sAXException.printStackTrace();
            }
            // Closing happens after the catch blocks, so the stream is closed both after a
            // successful parse and after one of the caught exceptions.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
        }
        // Second flag: load the download file list.
        if (this.sizeFlags.substring(1, 2).equals("1")) {
            try {
                inputStream = AppUtils.openUrlStream(this.downloadUrl);
                // The list is cleared before the null check. If the stream cannot be opened,
                // downloadList ends up empty rather than keeping stale entries.
                this.downloadList.items.clear();
                if (inputStream != null) {
                    this.rootElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
                    NodeList nodeList = this.rootElement.getChildNodes();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("downloadfiles")) {
                            Element element = (Element) nodeList.item(i);
                            // Totals are parsed but not stored.
                            Integer.parseInt(element.getAttribute("total"));
                            Float.parseFloat(element.getAttribute("size"));
                            NodeList nodeList2 = nodeList.item(i).getChildNodes();
                            for (int i2 = 0; i2 < nodeList2.getLength(); i2++) {
                                if (nodeList2.item(i2).getNodeType() == Node.ELEMENT_NODE && nodeList2.item(i2).getNodeName().equals("file")) {
                                    Element element1 = (Element) nodeList2.item(i2);
                                    ItemList.ListEntry localObj = new ItemList.ListEntry();
                                    // The version attribute becomes the entry's order, and the
                                    // element text becomes its label.
                                    localObj.order = Integer.parseInt(element1.getAttribute("version"));
                                    localObj.label = element1.getTextContent();
                                    this.downloadList.items.add(localObj);
                                }
                            }
                        }
                    }
                }
            } catch (IOException iOException) {
                iOException.printStackTrace();
            } catch (ParserConfigurationException parserConfigurationException) {
                parserConfigurationException.printStackTrace();
            } catch (SAXException sAXException) {
                sAXException.printStackTrace();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
        }
    }
}
