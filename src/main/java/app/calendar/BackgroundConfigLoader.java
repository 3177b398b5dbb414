/*
 * Everything runs inside the constructor. It opens the config stream, parses it into a DOM tree
 * and appends one LayoutGroup per group element, each carrying its item children as LayoutItems.
 * The result is exposed only through the public config field, so callers construct the loader and
 * then read config. Any exception while opening or parsing is printed rather than thrown, and
 * finally closes the stream whichever way the try block ends.
 */
package app.calendar;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.render.AppUtils;
import common.LayoutInfo;

/**
 * Background categories for the calendar background dialog, read from background.xml in the
 * server's calendar background folder (the folder the dialog downloads the files from). Each
 * group element is a category: name, caltype letter, display ("on" enables it), size (the
 * comma-separated paper sizes it supports); each of its item elements a background page: name,
 * type (page kind), xml file and thumb. A missing or unreadable file leaves the list empty.
 */
public class BackgroundConfigLoader {
    public static final String CONFIG_URL = "https://files.photocalendar.example/download/calendar_s9/background/background.xml";
    /**
     * Starts empty; only the constructor adds groups, in document order.
     */
    public LayoutInfo config = new LayoutInfo();

    public BackgroundConfigLoader(Context context) {
        AppUtils.getServerUrl(context);
        InputStream in = null;
        try {
            in = AppUtils.openUrlStream(CONFIG_URL);
            // A null stream returns early; finally still runs but finds nothing to close.
            if (in == null) return;
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            // getElementsByTagName searches all descendants, so group elements at any depth are
            // collected.
            NodeList groups = root.getElementsByTagName("group");
            for (int i = 0; i < groups.getLength(); i++) {
                Element groupElement = (Element) groups.item(i);
                LayoutInfo.LayoutGroup group = new LayoutInfo.LayoutGroup();
                group.name = groupElement.getAttribute("name");
                group.calType = groupElement.getAttribute("caltype");
                // Only the exact value "on" enables the group; a missing attribute reads as "" and
                // disables it.
                group.enabled = groupElement.getAttribute("display").equals("on");
                // A missing size reads as "", which splits to one empty string that the length
                // check drops; " A4, ,A5" yields A4 and A5.
                for (String size : groupElement.getAttribute("size").split(",")) {
                    if (size.trim().length() > 0) group.printSizes.add(size.trim());
                }
                // Items come only from direct children; the check below skips text nodes, other
                // elements, and any item elements nested deeper.
                NodeList items = groupElement.getChildNodes();
                for (int j = 0; j < items.getLength(); j++) {
                    Node node = items.item(j);
                    if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("item")) continue;
                    Element itemElement = (Element) node;
                    LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
                    item.name = itemElement.getAttribute("name");
                    item.type = itemElement.getAttribute("type");
                    item.xml = itemElement.getAttribute("xml");
                    item.thumb = itemElement.getAttribute("thumb");
                    group.items.add(item);
                }
                config.groups.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
