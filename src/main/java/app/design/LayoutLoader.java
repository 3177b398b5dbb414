/*
 * Downloads a layout XML in the constructor and fills layoutInfo with its version, its size and
 * those groups whose size attribute lists the key passed in. Each group element carries a
 * caret-separated list of size keys. A group whose list contains the key keeps the xml and thumb
 * attributes of its item elements; every other group is dropped. Caught I/O and parser errors are
 * printed, and the stream is closed at the end if it was opened.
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

import common.LayoutInfo;
import app.render.AppUtils;

public class LayoutLoader {
	
	public String layoutUrl;
	public LayoutInfo layoutInfo = new LayoutInfo();
	public Element rootElement; 
	/**
	 * Set from the constructor argument before parsing starts, because the group filter compares
	 * each token against it.
	 */
	public String sizeKey = "";
	
	

	public LayoutLoader(Context context, String _key) {
		
		ArrayList<LayoutInfo.LayoutGroup> groups = new ArrayList<LayoutInfo.LayoutGroup>();

		this.sizeKey = _key;
		
		AppUtils.getServerUrl(context);
		
		layoutUrl = "https://app.printshop.example//download/magnet_s1/layout.asp";
		InputStream istream = null;

		try {
			istream = AppUtils.openUrlStream(layoutUrl);

			// With a null stream nothing is parsed and layoutInfo.groups is not set here.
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
				
	

				for (int i = 0; i < root.getLength(); i++) {
					if (root.item(i).getNodeType() == Node.ELEMENT_NODE
							&& root.item(i).getNodeName().equals("version")) {
						// Integer.parseInt throws NumberFormatException on non-numeric text; that
						// exception is not among the caught ones, so it propagates out of the
						// constructor.
						layoutInfo.version = Integer.parseInt(root.item(i).getTextContent());
					} else if (root.item(i).getNodeType() == Node.ELEMENT_NODE
							&& root.item(i).getNodeName().equals("size")) {
						layoutInfo.size = Float.parseFloat(root.item(i).getTextContent());
					} else if (root.item(i).getNodeType() == Node.ELEMENT_NODE
							&& root.item(i).getNodeName().equals("group")) {						
						
						LayoutInfo.LayoutGroup group = new LayoutInfo.LayoutGroup();
						Element grEl = (Element) root.item(i);
						group.name = grEl.getAttribute("name");

						String disp = grEl.getAttribute("display");
						// Only the exact string "on" turns display on; "ON", "yes" or a missing
						// attribute all give false.
						if (disp.equals("on")) {
							group.displayed = true;
						} else {
							group.displayed = false;
						}
						group.type = grEl.getAttribute("type");
						group.sizeKeys = grEl.getAttribute("size");
						// The caret is escaped because split takes a regex. For example, size
						// "10x10^15x15" with key "15x15" yields the tokens 10x10 and 15x15, so the
						// group passes.
						String tokenKeys[] = group.sizeKeys.split("\\^");
						Boolean pass = false;
						for (String key : tokenKeys) {
							if (key.equals(this.sizeKey)) {
								pass = true;
							}
						}
						if (pass) {
							NodeList itNodeList = root.item(i).getChildNodes();
							ArrayList<LayoutInfo.LayoutItem> items = new ArrayList<LayoutInfo.LayoutItem>();

							for (int j = 0; j < itNodeList.getLength(); j++) {
								if (itNodeList.item(j).getNodeType() == Node.ELEMENT_NODE
										&& itNodeList.item(j).getNodeName().equals("item")) {

									Element itEl = (Element) itNodeList.item(j);
									LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
									itEl.getAttribute("type");
									item.xml = itEl.getAttribute("xml");
									item.thumb = itEl.getAttribute("thumb");
									items.add(item);
								}
							}
							group.items = items;
							groups.add(group);
						}
					}
				}
				// Assigned after the loop, so groups is replaced by a fresh list, which is empty
				// when no group matched the key.
				layoutInfo.groups = groups;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		if (istream != null) {
			try {
				istream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
