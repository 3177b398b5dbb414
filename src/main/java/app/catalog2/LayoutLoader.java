/*
 * Fetches a layout list over the network, parses it with the DOM parser and fills layoutInfo,
 * keeping only the groups whose size list names the paper size of productType. The constructor
 * stores the product type and flags, then calls load right away when the flags start with "1", so
 * by default a new instance already holds the list. load can be called again later. It reads
 * layoutUrl, walks the root element's direct children and swaps in the new group list only after
 * the whole walk.
 */
package app.catalog2;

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
import app.render.PageRenderer;
import common.LayoutInfo;

/**
 * Loads the simple book (v2) layout list in the same form as app.catalog.LayoutConfigLoader
 * reads the pro book one: version, size and the groups (name, display, type, size) with their
 * layout items (xml file and thumbnail). Only groups offered for the product's paper size are
 * kept. The first flag character turns the load on.
 */
public class LayoutLoader {

    public LayoutInfo layoutInfo = new LayoutInfo();
    public String layoutUrl;
    public int productType;
    /**
     * Used when the constructor gets an empty string, and its leading "1" makes the constructor
     * load. A null flags argument is not allowed, because the equals call would throw.
     */
    public String flags = "10";

    public LayoutLoader(Context context, int productType, String flags) {
        this.productType = productType;
        if (!flags.equals("")) {
            this.flags = flags;
        }
        AppUtils.getServerUrl(context);
        this.layoutUrl = "https://books.example/download/simplebook_v2/layout.asp";
        // The load runs synchronously on the calling thread, before the constructor returns.
        if (this.flags.startsWith("1")) {
            load();
        }
    }

    public void load() {
        InputStream inputStream = null;
        try {
            inputStream = AppUtils.openUrlStream(layoutUrl);
            // With no stream nothing is parsed, and layoutInfo keeps its earlier values.
            if (inputStream == null) {
                return;
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
            // Only the root's direct children are read, so version, size and group must sit
            // directly under the root element.
            NodeList nodes = root.getChildNodes();
            ArrayList<LayoutInfo.LayoutGroup> groups = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if (node.getNodeName().equals("version")) {
                    layoutInfo.version = Integer.parseInt(node.getTextContent());
                } else if (node.getNodeName().equals("size")) {
                    layoutInfo.size = Float.parseFloat(node.getTextContent());
                } else if (node.getNodeName().equals("group")) {
                    Element element = (Element) node;
                    LayoutInfo.LayoutGroup group = new LayoutInfo.LayoutGroup();
                    group.name = element.getAttribute("name");
                    // Only the exact value "on" turns display on. A missing attribute reads as an
                    // empty string and leaves it off.
                    group.display = element.getAttribute("display").equals("on");
                    group.type = element.getAttribute("type");
                    group.sizeSpec = element.getAttribute("size");
                    // This is a plain substring test. A size list naming several paper sizes keeps
                    // the group for each of them, and a group without a size attribute has an
                    // empty list and is dropped.
                    if (!group.sizeSpec.contains(PageRenderer.getPaperSizeName2(productType))) {
                        continue;
                    }
                    NodeList itemNodes = node.getChildNodes();
                    for (int j = 0; j < itemNodes.getLength(); j++) {
                        // Only item elements directly under the group are taken, and anything else
                        // inside it is ignored.
                        if (itemNodes.item(j).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(j).getNodeName().equals("item")) {
                            Element itemElement = (Element) itemNodes.item(j);
                            LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
                            item.xmlFile = itemElement.getAttribute("xml");
                            item.thumbFile = itemElement.getAttribute("thumb");
                            group.items.add(item);
                        }
                    }
                    groups.add(group);
                }
            }
            // Assigned after the loop, so a failure part way through keeps the previous groups,
            // though version or size may already be overwritten.
            layoutInfo.groups = groups;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
