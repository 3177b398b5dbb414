/*
 * Downloads an icon list XML in the constructor and turns each group element under the root into
 * an IconCatalog.IconGroup holding the whitespace-trimmed text of its item elements. All the work
 * happens during construction, so a new instance already holds the parsed result in iconData.
 * Caught I/O and parser errors are printed and leave iconData with whatever groups were built
 * before the failure. The stream is closed at the end if it was opened.
 */
package app.design;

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

import catalog.IconCatalog;
import app.render.AppUtils;

public class IconListLoader {
	public String iconUrl;
	public IconCatalog iconData = new IconCatalog();
	public Element rootElement;

	public IconListLoader(Context context) {
		AppUtils.getServerUrl(context);
		
		iconUrl = "https://app.printshop.example/download/icon/icons.asp";
		InputStream istream = null;

		try {
			istream = AppUtils.openUrlStream(iconUrl);

			// A null stream skips parsing entirely, so iconData.groups is not assigned by this
			// constructor.
			if (istream != null) {

				// XML Parsing
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder dBuilder;
				Document doc;
				dBuilder = dbFactory.newDocumentBuilder();
				doc = dBuilder.parse(istream);

				rootElement = doc.getDocumentElement();

				NodeList root = rootElement.getChildNodes();
				
				ArrayList<IconCatalog.IconGroup> groups = new ArrayList<IconCatalog.IconGroup>();

				// Only direct element children of the root are considered; text nodes such as
				// whitespace between tags fail the node-type check and are skipped.
				for (int i = 0; i < root.getLength(); i++) {
					if (root.item(i).getNodeType() == Node.ELEMENT_NODE
							&& root.item(i).getNodeName().equals("version")) {
						// the version is parsed but not kept
						Integer.parseInt(root.item(i).getTextContent());

					} else if (root.item(i).getNodeType() == Node.ELEMENT_NODE
							&& root.item(i).getNodeName().equals("group")) {
						Element grEl = (Element) root.item(i);
						
						IconCatalog.IconGroup group = new IconCatalog.IconGroup();
						group.name = grEl.getAttribute("name");
						
						NodeList itNodeList = root.item(i).getChildNodes();
						ArrayList<IconCatalog.IconItem> items = new ArrayList<IconCatalog.IconItem>();

						for (int j = 0; j < itNodeList.getLength(); j++) {
							if (itNodeList.item(j).getNodeType() == Node.ELEMENT_NODE
									&& itNodeList.item(j).getNodeName().equals("item")) {

								Element itEl = (Element) itNodeList.item(j);
								
								IconCatalog.IconItem icon = new IconCatalog.IconItem();
								itEl.getAttribute("type");
								itEl.getAttribute("id");
								icon.value = itEl.getTextContent();
								
								// Removes every space from the item text, so " a b " becomes "ab";
								// tabs and newlines are kept.
								icon.value = icon.value.replaceAll(" ", "");

								items.add(icon);
							}
						}
						
						group.items = items;
						groups.add(group);
						// Assigned inside the loop, so iconData.groups points at the shared list
						// from the first group on; with no group elements it is never assigned.
						iconData.groups = groups;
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
		// Runs after the catch blocks, so the stream is closed whether parsing succeeded or threw
		// one of the three caught exceptions.
		if (istream != null) {
			try {
				istream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
