/*
 * Builds a per-instance sticker list by reading the sticker XML straight from a network stream and
 * mapping each sticker element to a RecentItem.
 */
package app.catalog3;

import android.content.Context;

import app.model.RecentItem;
import app.render.AppUtils;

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

public class StickerCatalog {
	public ArrayList<RecentItem> stickers = new ArrayList<RecentItem>();

	/**
	 * A null stream from openUrlStream leaves stickers empty. The document is parsed whole before
	 * any item is built, so malformed XML also leaves it empty. A non-numeric id, version or size
	 * throws a NumberFormatException that propagates out of the constructor.
	 */
	public StickerCatalog(Context context) {
		InputStream is = null;
		try {
			AppUtils.getServerUrl(context);
			if((is = AppUtils.openUrlStream("https://cdn.photoprint.example//download/sticker/sticker.xml")) != null) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(is);
				Element rootElement = doc.getDocumentElement();
				NodeList rootNodes = rootElement.getChildNodes();

				for (int i = 0; i < rootNodes.getLength(); i++) {
					if (rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootNodes.item(i).getNodeName().equals("sticker")) {
						RecentItem item = new RecentItem();

						NodeList nodes = rootNodes.item(i).getChildNodes();
						for (int j = 0; j < nodes.getLength(); j++) {
							Node node = nodes.item(j);
							if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("id")) {
								item.itemId = Integer.parseInt(node.getTextContent());
							} else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name")) {
								item.title = node.getTextContent();
							} else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("path")) {
								item.path = node.getTextContent();
							} else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("version")) {
								item.version = Integer.parseInt(node.getTextContent());
							} else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("size")) {
								// The size element feeds progress as a float.
								item.progress = Float.parseFloat(node.getTextContent());
							} else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("listimage")) {
								item.thumbnail = node.getTextContent();
							} else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("filelist")) {
								// Each file child of filelist is appended to tags in document
								// order; other children are skipped.
								NodeList nodes2 = node.getChildNodes();
								for(int k=0;k<nodes2.getLength();k++) {
									Node node2 = nodes2.item(k);
									if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("file")) {
										item.tags.add(node2.getTextContent());
									}
								}
							}
						}
						// Every sticker element is added even when some children are missing,
						// which leaves those fields at their RecentItem defaults.
						stickers.add(item);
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
	}
}
