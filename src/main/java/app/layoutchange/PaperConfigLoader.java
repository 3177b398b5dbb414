/*
 * Downloads up to two XML configuration documents, one for backgrounds and one for layouts, and
 * parses each into a LayoutInfo whose groups are filtered to the requested paper size. All the
 * work happens in the constructor: the first character of flags gates the background fetch and the
 * second gates the layout fetch. Each pass runs the same open, parse, walk and close sequence
 * against its own URL. Both passes write the shared rootElement field, so afterwards it holds the
 * root of whichever document was parsed last. Callers read the results from the public
 * backgroundConfig and layoutConfig fields once construction returns.
 */
package app.layoutchange;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import common.LayoutInfo;
import common.LayoutInfo.LayoutGroup;
import common.LayoutInfo.LayoutItem;
import app.render.AppUtils;
import app.render.PageRenderer;

public class PaperConfigLoader {
    /**
     * Root of the most recently parsed document; when both flags are set, the layout pass
     * overwrites the value the background pass stored.
     */
    public Element rootElement;
    public LayoutInfo backgroundConfig = new LayoutInfo();
    public LayoutInfo layoutConfig = new LayoutInfo();

    /**
     * Code handed to PageRenderer.getPaperSizeName3 to produce the size name that each group's
     * size attribute is tested against.
     */
    public int sizeCode = 1;
    /**
     * Switch characters read by position: index 0 enables the background download and index 1 the
     * layout download; the default enables both.
     */
    public String flags = "111";
    public String backgroundUrl, layoutUrl;

    public PaperConfigLoader(Context context, int sizeCode, String flags) {
        super();
        new ArrayList<>();
        this.sizeCode = sizeCode;
        // An empty argument keeps the default "111", while a non-empty one replaces it and must be
        // at least two characters long, because substring(1, 2) below throws
        // StringIndexOutOfBoundsException on a one-character string. A null argument throws
        // NullPointerException here.
        if (!flags.equals("")) this.flags = flags;

        AppUtils.getServerUrl(context);
        backgroundUrl = "https://files.example//download/paper_fancy_s2/background.asp";
        AppUtils.getServerUrl(context);
        layoutUrl = "https://files.example//download/paper_fancy_s2/layout.asp";


        // The background pass runs only when the first character is exactly "1"; any other
        // character, such as "0", skips the fetch and leaves backgroundConfig as constructed.
        if (this.flags.substring(0, 1).equals("1")) {
            InputStream in = null;
            try {
                in = AppUtils.openUrlStream(backgroundUrl);
                // A null stream skips parsing without any message, so backgroundConfig keeps its
                // initial contents.
                if (in != null) {
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document dom = builder.parse(in);
                    rootElement = dom.getDocumentElement();
                    ArrayList<LayoutGroup> groupList = new ArrayList<LayoutGroup>();
                    NodeList nodes = rootElement.getChildNodes();
                    // Only direct element children of the root are examined; text and comment
                    // nodes fail the ELEMENT_NODE test. Version or size text that does not parse
                    // as a number throws NumberFormatException, which none of the catch clauses
                    // below handle, so it propagates out of the constructor.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE && nodes.item(i).getNodeName().equals("version")) {
                            backgroundConfig.version = Integer.parseInt(nodes.item(i).getTextContent());
                        } else if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE && nodes.item(i).getNodeName().equals("size")) {
                            backgroundConfig.size = Float.parseFloat(nodes.item(i).getTextContent());
                        } else if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE && nodes.item(i).getNodeName().equals("group")) {
                            LayoutGroup currentGroup = new LayoutGroup();
                            Element el = (Element) nodes.item(i);
                            currentGroup.name = el.getAttribute("name");
                            currentGroup.type = el.getAttribute("type");
                            currentGroup.sizeFilter = el.getAttribute("size");
                            // Only the exact value "on" turns display on; "ON" or a missing
                            // attribute leaves it false.
                            if (el.getAttribute("display").equals("on"))
                                currentGroup.display = true;
                            else
                                currentGroup.display = false;

                            // This is a substring test, so a size attribute naming several sizes
                            // keeps the group for any of them. Groups that fail it are dropped
                            // before their items are read.
                            if (!currentGroup.sizeFilter.contains(PageRenderer.getPaperSizeName3(this.sizeCode))) continue;

                            NodeList itemNodes = nodes.item(i).getChildNodes();
                            ArrayList<LayoutItem> itemList = new ArrayList<>();
                            for (int k = 0; k < itemNodes.getLength(); k++){
                                // Items take only their xml, edit_thumb and thumb attributes;
                                // other child elements of a group are ignored.
                                if (itemNodes.item(k).getNodeType() == Element.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("item")) {
                                    Element item_el = (Element) itemNodes.item(k);
                                    LayoutItem item = new LayoutItem();
                                    item_el.getAttribute("type");
                                    item.xml = item_el.getAttribute("xml");
                                    item.editThumb = item_el.getAttribute("edit_thumb");
                                    item.thumb = item_el.getAttribute("thumb");

                                    itemList.add(item);
                                }
                            }
                            currentGroup.items = itemList;
                            groupList.add(currentGroup);
                        }
                    }

                    // The list is published only after the whole walk finishes, so an exception
                    // partway through leaves backgroundConfig.groups as it was.
                    backgroundConfig.groups = groupList;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            // Closing happens after the try/catch, so the stream is released both after a
            // successful parse and after a caught I/O, parser-configuration or SAX error.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The layout pass, gated by the second character, mirrors the background pass against
        // layoutUrl and fills layoutConfig instead.
        if (this.flags.substring(1, 2).equals("1")) {
            InputStream inLayout = null;
            try {
                inLayout = AppUtils.openUrlStream(layoutUrl);
                if (inLayout != null) {
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document dom = builder.parse(inLayout);
                    rootElement = dom.getDocumentElement();
                    ArrayList<LayoutGroup> groupList = new ArrayList<>();
                    NodeList nodes = rootElement.getChildNodes();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE && nodes.item(i).getNodeName().equals("version")) {
                            layoutConfig.version = Integer.parseInt(nodes.item(i).getTextContent());
                        } else if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE && nodes.item(i).getNodeName().equals("size")) {
                            layoutConfig.size = Float.parseFloat(nodes.item(i).getTextContent());
                        } else if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE && nodes.item(i).getNodeName().equals("group")) {
                            LayoutGroup currentGroup = new LayoutGroup();
                            Element el = (Element) nodes.item(i);
                            currentGroup.name = el.getAttribute("name");
                            if (el.getAttribute("display").equals("on"))
                                currentGroup.display = true;
                            else
                                currentGroup.display = false;

                            currentGroup.type = el.getAttribute("type");
                            currentGroup.sizeFilter = el.getAttribute("size");
                            // This applies the same size-name substring filter as the background
                            // pass, written as an enclosing if rather than a continue, with the
                            // same effect.
                            if (currentGroup.sizeFilter.contains(PageRenderer.getPaperSizeName3(this.sizeCode))) {

                                NodeList itemNodes = nodes.item(i).getChildNodes();
                                ArrayList<LayoutItem> itemList = new ArrayList<>();
                                for (int k = 0; k < itemNodes.getLength(); k++) {
                                    if (itemNodes.item(k).getNodeType() == Element.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("item")) {
                                        Element item_el = (Element) itemNodes.item(k);
                                        LayoutItem item = new LayoutItem();
                                        item_el.getAttribute("type");
                                        item.xml = item_el.getAttribute("xml");
                                        // Unlike background items, layout items get no editThumb
                                        // value.
                                        item.thumb = item_el.getAttribute("thumb");

                                        itemList.add(item);
                                    }
                                }
                                currentGroup.items = itemList;
                                groupList.add(currentGroup);
                            }
                        }
                    }
                    // As in the background pass, groups are assigned only after a complete walk.
                    layoutConfig.groups = groupList;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            if (inLayout != null) {
                try {
                    inLayout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
