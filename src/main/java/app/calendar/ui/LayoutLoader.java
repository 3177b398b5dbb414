/*
 * Reads and parses two XML lists of layouts in the constructor, on the calling thread: layout.xml
 * fills layout, then cover.xml fills cover. Each direct child of the root named version, size or
 * group sets the version, the size or a new group. Each item element inside a group becomes a
 * LayoutItem with xml and thumb. Layout groups also keep size, caltype and a display flag, while
 * cover groups keep only a name besides their items. IO, parser-configuration and SAX failures are
 * printed and leave that LayoutInfo without new groups.
 */
package app.calendar.ui;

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

import common.LayoutInfo;
import common.LayoutInfo.LayoutGroup;
import common.LayoutInfo.LayoutItem;
import app.render.AppUtils;

public class LayoutLoader {
	/**
	 * Starts as a fresh LayoutInfo; groups is assigned only after the whole group loop finishes,
	 * so a failed parse leaves only version or size set.
	 */
	public LayoutInfo layout;

	public LayoutInfo cover;

	public String layoutUrl;

	public String coverUrl;

	/**
	 * Holds the root of the last document that parsed, which is the cover's when its parse
	 * succeeds.
	 */
	public Element rootElement;

	public LayoutLoader(Context owner) {
		new ArrayList<Element>();
		this.layout = new LayoutInfo();
		this.cover = new LayoutInfo();
		AppUtils.getServerUrl(owner);
		layoutUrl = "https://download-server.example/download/2018_carlendar_s2/layout/layout.xml";
		AppUtils.getServerUrl(owner);
		coverUrl = "https://download-server.example/download/2018_carlendar_s2/layout/cover.xml";

		InputStream instream = null;
		try {
			instream = AppUtils.openUrlStream(layoutUrl);

			// A null stream skips parsing and leaves layout as created.
			if (instream != null) {
				DocumentBuilderFactory dbfactory = newDocumentBuilderFactory();
				DocumentBuilder documentbuilder = dbfactory
						.newDocumentBuilder();
				Document dom = null;
				dom = documentbuilder.parse(instream);

				this.rootElement = dom.getDocumentElement();

				ArrayList<LayoutGroup> groups = new ArrayList<LayoutGroup>();

				NodeList items = rootElement.getChildNodes();

				// Only direct children of the root are read; text nodes, comments and other
				// element names are ignored, and group order is kept.
				for (int i = 0; i < items.getLength(); i++) {
					if (items.item(i).getNodeType() == Node.ELEMENT_NODE
							&& items.item(i).getNodeName().equals("version")) {
						// The version text must be an integer; otherwise parseInt throws
						// NumberFormatException, which is not among the caught exceptions and
						// leaves the constructor.
						layout.version = Integer.parseInt(items.item(i)
								.getTextContent());

					} else if (items.item(i).getNodeType() == Node.ELEMENT_NODE
							&& items.item(i).getNodeName().equals("size")) {
						layout.size = Float.parseFloat(items.item(i)
								.getTextContent());
					} else if (items.item(i).getNodeType() == Node.ELEMENT_NODE
							&& items.item(i).getNodeName().equals("group")) {

						LayoutGroup layoutGroup = new LayoutGroup();
						Element groupelem = (Element) items.item(i);
						layoutGroup.name = groupelem.getAttribute("name");
						layoutGroup.size = groupelem.getAttribute("size");
						layoutGroup.calType = groupelem.getAttribute("caltype");
						// display is true only for the exact value "on"; any other value, or none,
						// gives false.
						if (groupelem.getAttribute("display").equals("on")) {
							layoutGroup.display = true;
						} else {
							layoutGroup.display = false;
						}

						NodeList groupItems = items.item(i).getChildNodes();

						ArrayList<LayoutItem> vias = new ArrayList<LayoutItem>();

						// Only item elements directly under the group count, and each one gets its
						// xml and thumb attributes.
						for (int j = 0; j < groupItems.getLength(); j++) {
							if (groupItems.item(j).getNodeType() == Node.ELEMENT_NODE
									&& groupItems.item(j).getNodeName()
											.equals("item")) {
								Element viaelem = (Element) groupItems.item(j);
								LayoutItem via = new LayoutItem();
								viaelem.getAttribute("type");
								viaelem.getAttribute("caltype");
								via.xml = viaelem.getAttribute("xml");
								via.thumb = viaelem.getAttribute("thumb");
								vias.add(via);
							}
						}
						layoutGroup.items = vias;
						groups.add(layoutGroup);
					}
				}

				layout.groups = groups;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// Closed after the catches, so the stream is closed whether parsing succeeded or failed
		// with one of the caught exceptions.
		if (instream != null) {
			try {
				instream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			instream = AppUtils.openUrlStream(coverUrl);
			if (instream != null) {
				DocumentBuilderFactory dbfactory = newDocumentBuilderFactory();
				DocumentBuilder documentbuilder = dbfactory
						.newDocumentBuilder();
				Document dom = null;

				dom = documentbuilder.parse(instream);

				this.rootElement = dom.getDocumentElement();

				ArrayList<LayoutGroup> groups = new ArrayList<LayoutGroup>();

				NodeList items = rootElement.getChildNodes();

				// Same loop as for layout, but cover groups read only name and leave size, calType
				// and display at their defaults.
				for (int i = 0; i < items.getLength(); i++) {
					if (items.item(i).getNodeType() == Node.ELEMENT_NODE
							&& items.item(i).getNodeName().equals("version")) {
						cover.version = Integer.parseInt(items.item(i)
								.getTextContent());
					} else if (items.item(i).getNodeType() == Node.ELEMENT_NODE
							&& items.item(i).getNodeName().equals("size")) {
						cover.size = Float.parseFloat(items.item(i)
								.getTextContent());
					} else if (items.item(i).getNodeType() == Node.ELEMENT_NODE
							&& items.item(i).getNodeName().equals("group")) {

						LayoutGroup layoutGroup = new LayoutGroup();
						Element groupelem = (Element) items.item(i);
						layoutGroup.name = groupelem.getAttribute("name");

						NodeList groupItems = items.item(i).getChildNodes();

						ArrayList<LayoutItem> vias = new ArrayList<LayoutItem>();

						for (int j = 0; j < groupItems.getLength(); j++) {
							if (groupItems.item(j).getNodeType() == Node.ELEMENT_NODE
									&& groupItems.item(j).getNodeName()
											.equals("item")) {
								Element viaelem = (Element) groupItems.item(j);
								LayoutItem via = new LayoutItem();
								viaelem.getAttribute("type");
								via.xml = viaelem.getAttribute("xml");
								via.thumb = viaelem.getAttribute("thumb");
								vias.add(via);
							}
						}
						layoutGroup.items = vias;
						groups.add(layoutGroup);
					}
				}

				// Assigned only when the cover parse reaches here; on failure, cover keeps its
				// initial groups.
				cover.groups = groups;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		if (instream != null) {
			try {
				instream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Turns off loading of external entities where the platform parser supports it.
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		// setFeature throws when a feature is unknown, so if the first call fails, the second is
		// skipped and the factory is returned with its defaults.
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		try {
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not know these features and loads no external entities
		}
		return dbfactory;
	}
}
