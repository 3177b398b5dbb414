/*
 * Fetches two XML documents synchronously inside the constructor and fills config and
 * downloadList. loadFlags is a two-character switch: a '1' in the first position loads the layout
 * XML, and a '1' in the second loads the download file list. IO and parser errors are printed and
 * leave the fields partly filled. Each stream is closed after its part.
 */
package app.galrilio.layoutchange;

import android.content.Context;

import common.LayoutInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import fenralix.app.galrilio.ItemList;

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

/**
 * Downloads and parses the layout list XML and the download file list XML.
 */
public class LayoutDownloadConfig {

    // ── Fields ────────────────────────────────────────────────────────────

    public String  layoutUrl;
    public String  downloadUrl;
    /**
     * Overwritten by each parse, so after both parts run it holds the download list root.
     */
    public Element rootElement;

    /**
     * Paper size code passed to PageRenderer.getPaperSizeName2 to filter layout groups.
     */
    public int        size;
    /**
     * The default "11" loads both documents.
     */
    public String     loadFlags = "11";
    public LayoutInfo config = new LayoutInfo();
    public ItemList   downloadList = new ItemList();

    // ── Constructor ───────────────────────────────────────────────────────

    public LayoutDownloadConfig(Context context, int size, String loadFlags) {
        new ArrayList<>();
    	// An empty loadFlags keeps "11" and a null one throws NullPointerException. A value
    	// shorter than two characters makes the substring calls throw.
    	this.size = size;
    	if (!loadFlags.equals(""))
    		this.loadFlags = loadFlags;
        AppUtils.getServerUrl(context);
        layoutUrl = "https://server.example/download/galrilio/layout_s5/layout_s5.xml";
        AppUtils.getServerUrl(context);
        downloadUrl = "https://server.example/download/galrilio/download_s5/download_s5.xml";

        InputStream is = null;

        // ── layout XML ────────────────────────────────────────────────────
        if (this.loadFlags.substring(0, 1).equals("1")) {
        	try {
				is = AppUtils.openUrlStream(layoutUrl);
				// A null stream skips parsing and leaves config as constructed.
				if (is != null) {
		            
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(is);
					rootElement = document.getDocumentElement();
					ArrayList<LayoutInfo.LayoutGroup> groups = new ArrayList<LayoutInfo.LayoutGroup>();
		            NodeList childNodes = rootElement.getChildNodes();
		            for (int i = 0; i < childNodes.getLength(); i ++) {
		            	// Only direct children of the root are read. Non-numeric version or size
		            	// text throws NumberFormatException out of the constructor, because only
		            	// IO and parser exceptions are caught.
		            	if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("version")) {
		            		config.version = Integer.parseInt(childNodes.item(i).getTextContent());
		            	} else if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("size")) {
		            		config.size = Float.parseFloat(childNodes.item(i).getTextContent());
		            	} else if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("group")) {
		            		LayoutInfo.LayoutGroup group = new LayoutInfo.LayoutGroup();
		            		Element groupElement = (Element) childNodes.item(i);
		            		group.name = groupElement.getAttribute("name");
		            		if (groupElement.getAttribute("display").equals("on")) {
		            			group.displayed = true;
		            		} else {
			            		group.displayed = false;
		            		}
		            		group.type = groupElement.getAttribute("type");
		            		group.size = groupElement.getAttribute("size");
		            		// This is a substring match: a group whose size attribute is "X,Y" is
		            		// kept when the name for this.size is "Y".
		            		if (!group.size.contains(PageRenderer.getPaperSizeName2(this.size))) {
		            			continue;
		            		}
		            		NodeList childNodes2 = childNodes.item(i).getChildNodes();
		            		// Only item elements become LayoutItems, each taking its xml and thumb
		            		// attributes.
		            		ArrayList<LayoutInfo.LayoutItem> items = new ArrayList();
		            		for (int j = 0; j < childNodes2.getLength(); j ++) {
		                    	if (childNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && childNodes2.item(j).getNodeName().equals("item")) {
		                    		Element itemElement = (Element) childNodes2.item(j);
		                    		LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
		                    		itemElement.getAttribute("type");
		                    		item.xml = itemElement.getAttribute("xml");
		                    		item.thumb = itemElement.getAttribute("thumb");
		                    		items.add(item);
		                    	}
		            		}
		            		group.items = items;
		            		groups.add(group);
		            	}
		            }
		            // Assigned only after the whole root has been walked, so an earlier parse
		            // failure leaves config.groups unchanged.
		            config.groups = groups;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

            // Closed outside the try, so the stream is also released after a caught failure.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (this.loadFlags.substring(1, 2).equals("1")) {
        	try {
				is = AppUtils.openUrlStream(downloadUrl);
				// The list is cleared before the null check, so a null stream leaves it empty.
				downloadList.items.clear();
	            if (is != null) {
	                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	                DocumentBuilder builder = factory.newDocumentBuilder();
	                Document document = builder.parse(is);
	                rootElement = document.getDocumentElement();
		            NodeList childNodes = rootElement.getChildNodes();
		            for (int i = 0; i < childNodes.getLength(); i ++) {
		            	if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("downloadfiles")) {
		            		Element downloadFilesElement = (Element) childNodes.item(i);
		            		Integer.parseInt(downloadFilesElement.getAttribute("total"));
		            		Float.parseFloat(downloadFilesElement.getAttribute("size"));
		            		NodeList childNodes2 = childNodes.item(i).getChildNodes();
		            		for (int j = 0; j < childNodes2.getLength(); j ++) {
		                    	if (childNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && childNodes2.item(j).getNodeName().equals("file")) {
		                    		Element fileElement = (Element) childNodes2.item(j);
		                    		ItemList.ListEntry entry = new ItemList.ListEntry();
		                    		entry.order = Integer.parseInt(fileElement.getAttribute("version"));
		                    		entry.label = fileElement.getTextContent();
		                    		downloadList.items.add(entry);
		                    	}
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
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
