/*
 * All work happens in the constructor. It opens the config stream, parses it into a DOM tree and
 * appends one category LayoutItem per group element, each holding one LayoutItem per item child.
 * Results are read afterwards from the public config and selectedName fields. Exceptions while
 * opening or parsing are printed, not thrown, and finally closes the stream however the try block
 * ends.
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
 * Calendar grid (form) categories for the grid dialog, read from grid.xml in the server's
 * calendar grid folder (the folder the dialog downloads the grid images from). Each group
 * element is a category: name, code, display ("on" enables it), size (the comma-separated paper
 * sizes it fits), selected ("on" marks the category shown first); each of its item elements a
 * grid image file name. A missing or unreadable file leaves the list empty.
 */
public class GridConfigLoader {
    public static final String CONFIG_URL = "https://files.photo-calendar.example/download/calendar_s9/grid/grid.xml";
    public LayoutInfo config = new LayoutInfo();
    /**
     * Name of the first group marked selected; stays "" when none is.
     */
    public String selectedName = "";

    public GridConfigLoader(Context context) {
        AppUtils.getServerUrl(context);
        InputStream in = null;
        try {
            in = AppUtils.openUrlStream(CONFIG_URL);
            // A null stream returns early, leaving config empty and selectedName "".
            if (in == null) return;
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList groups = root.getElementsByTagName("group");
            for (int i = 0; i < groups.getLength(); i++) {
                Element groupElement = (Element) groups.item(i);
                LayoutInfo.LayoutItem category = new LayoutInfo.LayoutItem();
                category.name = groupElement.getAttribute("name");
                category.code = groupElement.getAttribute("code");
                category.enabled = groupElement.getAttribute("display").equals("on");
                // A missing size attribute reads as "" and adds no sizes; blank entries between
                // commas are dropped.
                for (String size : groupElement.getAttribute("size").split(",")) {
                    if (size.trim().length() > 0) category.sizes.add(size.trim());
                }
                // The empty check lets only the first selected group win; a selected group with an
                // empty name leaves it "", so a later one can still claim it.
                if (groupElement.getAttribute("selected").equals("on") && selectedName.equals("")) {
                    selectedName = category.name;
                }
                NodeList items = groupElement.getChildNodes();
                for (int j = 0; j < items.getLength(); j++) {
                    Node node = items.item(j);
                    // Only direct item children count; text nodes and deeper elements are skipped.
                    if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("item")) continue;
                    LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
                    item.fileName = ((Element) node).getAttribute("file");
                    item.thumb = ((Element) node).getAttribute("thumb");
                    category.items.add(item);
                }
                config.categories.add(category);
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
