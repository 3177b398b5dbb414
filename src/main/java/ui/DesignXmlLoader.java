/*
 * Loads a design-ID catalogue, either the background list or the layout list, into a LayoutInfo.
 * Each method keeps a local copy under StoragePaths.designIdPath, downloads it again only when
 * asked or when the copy is missing, and parses it with a DOM parser. Root-level update_version
 * and size elements fill the header fields, and each group element becomes a LayoutGroup holding
 * its item children. The filtered variants keep only groups whose size attribute contains the
 * filter text. Caught I/O and parse failures are printed, and the LayoutInfo is returned without
 * throwing.
 */
package ui;

import android.content.Context;

import androidx.fragment.app.ImageHelper;

import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.StoragePaths;
import common.LayoutInfo;

import java.io.File;
import java.io.FileInputStream;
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

public class DesignXmlLoader {

    /**
     * Builds the unfiltered background catalogue. Every group is kept whatever its display flag or
     * size attribute, and each item records its xml, edit_thumb and thumb attributes.
     */
    public static LayoutInfo loadBackground(Context context, Boolean forceDownload) {
        StringBuilder path = ViewUtils.initBuilder(context);
        // The cache file is the storage root joined with the design-ID folder and
        // "background.asp". loadBackgroundFiltered uses the same file, so a download by either
        // method refreshes it for the other.
        String localPath = ImageHelper.concat(path, StoragePaths.designIdPath, "background.asp");
        LayoutInfo data = new LayoutInfo();
        InputStream inputStream = null;
        try {
            File f = new File(localPath);
            // With forceDownload true the file is fetched even when a copy exists; with false, an
            // existing copy is used. If no file exists after this step, the FileInputStream below
            // throws FileNotFoundException, which the IOException catch handles, and an unfilled
            // result is returned.
            if (forceDownload || !f.exists()) {
                String remoteUrl = "https://app100.photobook.example//download/designid/background.asp";
                AppUtils.downloadFile(remoteUrl, localPath);
            }

            inputStream = new FileInputStream(localPath);
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = b.parse(inputStream);
            Element root = doc.getDocumentElement();
            // The collected groups are stored into data only after the whole loop ends, so a
            // failure before then leaves data.groups at its LayoutInfo default.
            ArrayList groups = new ArrayList();
            NodeList childNodes = root.getChildNodes();
            int i = 0;
            // Only direct children of the root are examined. Text and comment nodes fail the
            // ELEMENT_NODE check and are skipped, and a repeated update_version or size element
            // overwrites the earlier value.
            while (i < childNodes.getLength()) {
                if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("update_version")) {
                    // A non-integer value throws NumberFormatException, which none of the catch
                    // blocks below handles, so it propagates to the caller.
                    data.updateVersion = Integer.parseInt(childNodes.item(i).getTextContent());
                } else if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("size")) {
                    data.size = Float.parseFloat(childNodes.item(i).getTextContent());
                } else if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("group")) {
                    LayoutInfo.LayoutGroup group = new LayoutInfo.LayoutGroup();
                    NodeList childNodes2 = childNodes.item(i).getChildNodes();
                    Element groupElement = (Element) childNodes.item(i);
                    group.name = groupElement.getAttribute("name");
                    group.type = groupElement.getAttribute("type");
                    group.sizeFilter = groupElement.getAttribute("size");
                    // getAttribute returns an empty string for a missing attribute, so only the
                    // exact text "on" shows the group. "ON", "yes" or no attribute at all hide it.
                    if (groupElement.getAttribute("display").equals("on")) {
                        group.display = true;
                    } else {
                        group.display = false;
                    }
                    ArrayList items = new ArrayList();
                    // Non-item children of a group are ignored, and a group with no item elements
                    // is still added with an empty list.
                    for (int j = 0; j < childNodes2.getLength(); ++j) {
                        if (childNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && childNodes2.item(j).getNodeName().equals("item")) {
                            Element itemNode = (Element) childNodes2.item(j);
                            LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
                            itemNode.getAttribute("type");
                            item.xml = itemNode.getAttribute("xml");
                            item.editThumb = itemNode.getAttribute("edit_thumb");
                            item.thumb = itemNode.getAttribute("thumb");
                            items.add(item);
                        }
                    }
                    group.items = items;
                    groups.add(group);
                }
                ++i;
            }
            data.groups = groups;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException pcExcpt) {
            pcExcpt.printStackTrace();
        } catch (org.xml.sax.SAXException saxExcpt) {
            saxExcpt.printStackTrace();
        }
        // Closing happens after the catch blocks, so the stream is released both on success and
        // after a caught failure. It stays null when the file could not be opened, and then
        // nothing is closed.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Works like loadBackground, but keeps a group only when its size attribute contains filter as
     * plain text. For example, filter "8x8" keeps a group with size "8x8,10x10" and drops one with
     * size "10x10". filter must not be null: contains(null) throws NullPointerException, which is
     * not caught here.
     */
    public static LayoutInfo loadBackgroundFiltered(Context context, String filter, Boolean forceDownload) {
        StringBuilder path = ViewUtils.initBuilder(context);
        String localPath = ImageHelper.concat(path, StoragePaths.designIdPath, "background.asp");
        LayoutInfo data = new LayoutInfo();
        InputStream inputStream = null;
        try {
            File f = new File(localPath);
            if (forceDownload || !f.exists()) {
                String remoteUrl = "https://app100.photobook.example//download/designid/background.asp";
                AppUtils.downloadFile(remoteUrl, localPath);
            }

            inputStream = new FileInputStream(localPath);
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = b.parse(inputStream);
            Element root = doc.getDocumentElement();
            ArrayList groups = new ArrayList();
            NodeList childNodes = root.getChildNodes();
            int i = 0;
            while (i < childNodes.getLength()) {
                if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("update_version")) {
                    data.updateVersion = Integer.parseInt(childNodes.item(i).getTextContent());
                } else if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("size")) {
                    data.size = Float.parseFloat(childNodes.item(i).getTextContent());
                } else if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("group")) {
                    LayoutInfo.LayoutGroup group = new LayoutInfo.LayoutGroup();
                    NodeList childNodes2 = childNodes.item(i).getChildNodes();
                    Element groupElement = (Element) childNodes.item(i);
                    group.name = groupElement.getAttribute("name");
                    group.type = groupElement.getAttribute("type");
                    group.sizeFilter = groupElement.getAttribute("size");
                    if (groupElement.getAttribute("display").equals("on")) {
                        group.display = true;
                    } else {
                        group.display = false;
                    }
                    // Groups that fail the test are never added, so the indexes of the groups that
                    // remain shift down. display is still recorded on kept groups, and the dialog
                    // checks it before drawing.
                    if (group.sizeFilter.contains(filter)) {
                        ArrayList items = new ArrayList();
                        for (int j = 0; j < childNodes2.getLength(); ++j) {
                            if (childNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && childNodes2.item(j).getNodeName().equals("item")) {
                                Element itemNode = (Element) childNodes2.item(j);
                                LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
                                itemNode.getAttribute("type");
                                item.xml = itemNode.getAttribute("xml");
                                item.editThumb = itemNode.getAttribute("edit_thumb");
                                item.thumb = itemNode.getAttribute("thumb");
                                items.add(item);
                            }
                        }
                        group.items = items;
                        groups.add(group);
                    }
                }
                ++i;
            }
            data.groups = groups;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException pcExcpt) {
            pcExcpt.printStackTrace();
        } catch (org.xml.sax.SAXException saxExcpt) {
            saxExcpt.printStackTrace();
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Layout counterpart of loadBackground, reading "layout.asp" from the same folder. Items get
     * only xml and thumb, so editThumb keeps its LayoutItem default.
     */
    public static LayoutInfo loadLayout(Context context, Boolean forceDownload) {
        StringBuilder path = ViewUtils.initBuilder(context);
        String localPath = ImageHelper.concat(path, StoragePaths.designIdPath, "layout.asp");
        LayoutInfo data = new LayoutInfo();
        InputStream inputStream = null;
        try {
            File f = new File(localPath);
            if (forceDownload || !f.exists()) {
                String remoteUrl = "https://app100.photobook.example//download/designid/layout.asp";
                AppUtils.downloadFile(remoteUrl, localPath);
            }

            inputStream = new FileInputStream(localPath);
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = b.parse(inputStream);
            Element root = doc.getDocumentElement();
            ArrayList groups = new ArrayList();
            NodeList childNodes = root.getChildNodes();
            int i = 0;
            while (i < childNodes.getLength()) {
                if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("update_version")) {
                    data.updateVersion = Integer.parseInt(childNodes.item(i).getTextContent());
                } else if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("size")) {
                    data.size = Float.parseFloat(childNodes.item(i).getTextContent());
                } else if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("group")) {
                    LayoutInfo.LayoutGroup g = new LayoutInfo.LayoutGroup();
                    NodeList childNodes2 = childNodes.item(i).getChildNodes();
                    Element groupElement = (Element) childNodes.item(i);
                    g.name = groupElement.getAttribute("name");
                    // Group attributes are read in a different order than in the background
                    // loaders, which does not change the resulting group.
                    if (groupElement.getAttribute("display").equals("on")) {
                        g.display = true;
                    } else {
                        g.display = false;
                    }
                    g.type = groupElement.getAttribute("type");
                    g.sizeFilter = groupElement.getAttribute("size");
                    ArrayList items = new ArrayList();
                    for (int j = 0; j < childNodes2.getLength(); j++) {
                        if (childNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && childNodes2.item(j).getNodeName().equals("item")) {
                            Element itemElement = (Element) childNodes2.item(j);
                            LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
                            itemElement.getAttribute("type");
                            item.xml = itemElement.getAttribute("xml");
                            item.thumb = itemElement.getAttribute("thumb");
                            items.add(item);
                        }
                    }
                    g.items = items;
                    groups.add(g);
                }
                i++;
            }
            data.groups = groups;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException pcExcpt) {
            pcExcpt.printStackTrace();
        } catch (org.xml.sax.SAXException saxExcpt) {
            saxExcpt.printStackTrace();
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Every caught failure happens while downloading, opening or parsing, before the loop
        // runs. The returned object then holds only its constructor defaults.
        return data;
    }

    /**
     * Filtered version of loadLayout. It keeps only groups whose size attribute contains filter,
     * with the same substring rule and the same non-null requirement as loadBackgroundFiltered.
     */
    public static LayoutInfo loadLayoutFiltered(Context context, String filter, Boolean forceDownload) {
        StringBuilder path = ViewUtils.initBuilder(context);
        String localPath = ImageHelper.concat(path, StoragePaths.designIdPath, "layout.asp");
        LayoutInfo data = new LayoutInfo();
        InputStream inputStream = null;
        try {
            File f = new File(localPath);
            if (forceDownload || !f.exists()) {
                String remoteUrl = "https://app100.photobook.example//download/designid/layout.asp";
                AppUtils.downloadFile(remoteUrl, localPath);
            }

            inputStream = new FileInputStream(localPath);
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = b.parse(inputStream);
            Element root = doc.getDocumentElement();
            ArrayList groups = new ArrayList();
            NodeList childNodes = root.getChildNodes();
            int i = 0;
            while (i < childNodes.getLength()) {
                if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("update_version")) {
                    data.updateVersion = Integer.parseInt(childNodes.item(i).getTextContent());
                } else if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("size")) {
                    data.size = Float.parseFloat(childNodes.item(i).getTextContent());
                } else if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("group")) {
                    LayoutInfo.LayoutGroup g = new LayoutInfo.LayoutGroup();
                    NodeList childNodes2 = childNodes.item(i).getChildNodes();
                    Element groupElement = (Element) childNodes.item(i);
                    g.name = groupElement.getAttribute("name");
                    if (groupElement.getAttribute("display").equals("on")) {
                        g.display = true;
                    } else {
                        g.display = false;
                    }
                    g.type = groupElement.getAttribute("type");
                    g.sizeFilter = groupElement.getAttribute("size");
                    // Dropped groups are rejected before their children are read, so no LayoutItem
                    // objects are built for them.
                    if (g.sizeFilter.contains(filter)) {
                        ArrayList items = new ArrayList();
                        for (int j = 0; j < childNodes2.getLength(); j++) {
                            if (childNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && childNodes2.item(j).getNodeName().equals("item")) {
                                Element itemElement = (Element) childNodes2.item(j);
                                LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
                                itemElement.getAttribute("type");
                                item.xml = itemElement.getAttribute("xml");
                                item.thumb = itemElement.getAttribute("thumb");
                                items.add(item);
                            }
                        }
                        g.items = items;
                        groups.add(g);
                    }
                }
                i++;
            }
            data.groups = groups;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException pcExcpt) {
            pcExcpt.printStackTrace();
        } catch (org.xml.sax.SAXException saxExcpt) {
            saxExcpt.printStackTrace();
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}
