/*
 * Loads a diagonal frame design from two XML files in device storage: a background document named
 * by name and, when code is non-empty, a layout document named by code. The constructor takes the
 * first page element under the first book element of each document. From the background page it
 * collects the background image and the res:icon images; from the layout page it collects frame
 * boxes, icon images and margins. getDimension and getSwappedDimension read the layout page's
 * size, and pageWidth and pageHeight choose between them by orientation.
 */
package fenralix.app.diagonal;

import android.content.Context;

import androidx.lifecycle.NodeAndFile;

import app.cydavo.ListUtil;

import app.photoframe.FrameProductInfo;

import app.render.StoragePaths;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DiagonalDesignData extends FrameProductInfo {

	/**
	 * Splits the bleed attribute on single spaces into bleedLeftRightTopBottom in the order given,
	 * for example "3 3 5 5" gives {3, 3, 5, 5}. Fewer than four values leave the remaining entries
	 * at 0, and more than four throw ArrayIndexOutOfBoundsException.
	 */
	public class BleedMargin implements Serializable {
		public String bleed = "";
		public float[] bleedLeftRightTopBottom = new float[4];

		public BleedMargin(Node node) {
			Element element = (Element) node;

			if (element.hasAttribute("type")) {
				node.getAttributes().getNamedItem("type")
						.getTextContent();
			}

			if (element.hasAttribute("bleed")) {
				bleed = ListUtil.getAttributeText(node, "bleed");
			}

			String[] list = bleed.split(" ");

			for (int i = 0; i < list.length; i++) {
				bleedLeftRightTopBottom[i] = Float.valueOf(list[i]);
			}

			if (element.hasAttribute("user-cut")) {
				node.getAttributes().getNamedItem("user-cut")
						.getTextContent();
			}

			if (element.hasAttribute("text-cut")) {
				node.getAttributes().getNamedItem("text-cut")
						.getTextContent();
			}
		}
	}

	/**
	 * Keeps the source node together with its x, y, width and height attributes, read as floats
	 * into left, top, width and height.
	 */
	public class FrameBounds implements Serializable {
		public Node node;
		public float top;
		public float left;
		public float width;
		public float height;

		public FrameBounds(Node ic) {
			node = ic;

			left = NodeAndFile.floatAttribute(node, "x");
			top = NodeAndFile.floatAttribute(node, "y");
			width = NodeAndFile.floatAttribute(node, "width");
			height = NodeAndFile.floatAttribute(node, "height");
		}

	}

	public class FrameItem extends FrameBounds {

		public FrameItem(Node ic) {
			super(ic);

			Node spineNode = ic.getAttributes().getNamedItem("publogapp");
			if (spineNode != null) {
				String spineVal = ListUtil
						.getAttributeText(ic, "publogapp");
				if (!spineVal.equals("왼쪽사진")) {
					spineVal.equals("오른쪽사진");
				}
			}
		}
	}

	/**
	 * Adds the id and filename attributes to the bounds. It is used both for res:icon images on
	 * the background page and for icon-type images on the layout page.
	 */
	public class ImageItem extends FrameBounds {
		public String itemId;
		public String fileName;

		public ImageItem(Node ic) {
			super(ic);
			itemId = ListUtil.getAttributeText(ic, "id");
			fileName = ListUtil.getAttributeText(ic, "filename");
		}
	}

	/**
	 * pageNode is the first page of the background document and frameNode is the first page of the
	 * layout document. backgroundNode is the last image of type background on the background page,
	 * because later matches overwrite earlier ones.
	 */
	public Node backgroundNode = null, frameNode = null, pageNode = null;
	public ArrayList<FrameItem> frames = new ArrayList<FrameItem>();
	public ArrayList<ImageItem> icons = new ArrayList<ImageItem>();

	public ArrayList<ImageItem> iconImages = new ArrayList<ImageItem>();
	public Document document;
	public Document categoryDocument;

	@SuppressWarnings("unused")
	public DiagonalDesignData(Context context, String name, String code,
			boolean scaled) {
		this.code = code;
		this.name = name;

		try {
			// The collections and nodes are reset before parsing, so only the files named here
			// contribute.
			frames.clear();
			icons.clear();
			iconImages.clear();
			backgroundNode = null;
			pageNode = null;

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			FileInputStream stream = new FileInputStream(
					StoragePaths.diagonalBackgroundPath + this.name);

			document = documentBuilder.parse(stream);
			NodeList nodes = document.getDocumentElement().getChildNodes();

			// Only the first book child of the root is searched, and within it only the first
			// page; the two breaks stop at those first matches.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE
						&& node.getNodeName().equals("book")) {
					NodeList nodeList = node.getChildNodes();
					for (int j = 0; j < nodeList.getLength(); j++) {
						Node childNode = nodeList.item(j);
						if (childNode.getNodeType() == Node.ELEMENT_NODE
								&& childNode.getNodeName().equals("page")) {
							pageNode = childNode;
							break;
						}
					}
					break;
				}
			}

			nodes = pageNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					// Every image element here needs both a type and a src attribute, because
					// getNamedItem returns null for a missing one and getTextContent is then
					// called on it.
					if (node.getNodeName().equals("image")
							&& node.getAttributes().getNamedItem("type")
									.getTextContent().equals("background")) {
						backgroundNode = node;
					}

					if (node.getNodeName().equals("image")
							&& node.getAttributes().getNamedItem("src")
									.getTextContent().equals("res:icon")) {
						ImageItem item = new ImageItem(node);
						icons.add(item);
					}
				}
			}

			// description takes the background filename, which getBackgroundFilename returns only
			// while backgroundNode is set.
			if (backgroundNode != null)
				this.description = backgroundNode.getAttributes()
						.getNamedItem("filename").getTextContent();

			// An empty code skips the layout document, so frameNode keeps its earlier value.
			if (!this.code.equals("")) {
				FileInputStream stream2 = new FileInputStream(
						StoragePaths.diagonalLayoutPath + this.code);

				categoryDocument = documentBuilder.parse(stream2);

				nodes = categoryDocument.getDocumentElement().getChildNodes();

				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE
							&& node.getNodeName().equals("book")) {
						NodeList nodeList = node.getChildNodes();
						for (int j = 0; j < nodeList.getLength(); j++) {
							Node childNode = nodeList.item(j);
							if (childNode.getNodeType() == Node.ELEMENT_NODE
									&& childNode.getNodeName().equals("page")) {
								frameNode = childNode;
								break;
							}
						}
						break;
					}
				}
			}

			nodes = frameNode.getChildNodes();

			// Layout-page children are classified by element name: imageFrame becomes a FrameItem,
			// image of type icon becomes an ImageItem, and margin is parsed into a BleedMargin.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					if (node.getNodeName().equals("imageFrame")) {
						FrameItem item = new FrameItem(node);
						frames.add(item);
					}

					if (node.getNodeName().equals("image")
							&& node.getAttributes().getNamedItem("type")
									.getTextContent().equals("icon")) {
						ImageItem item = new ImageItem(node);
						iconImages.add(item);
					}

					if (node.getNodeName().equals("margin")) {
						BleedMargin item = new BleedMargin(node);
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

	public String getBackgroundFilename() {
		if (backgroundNode == null)
			return null;
		else
			return description;
	}

	/**
	 * Returns 0 when the background page was not found. Otherwise it reads the layout page's
	 * attributes: "width" gives its width and any other key gives its height, so a page with
	 * width="200" and height="300" yields 200 and 300.
	 */
	public float getDimension(String key) {
		if (pageNode == null)
			return 0.0f;

		NamedNodeMap map = frameNode.getAttributes();

		Node node;
		if (key.equals("width"))
			node = map.getNamedItem("width");
		else
			node = map.getNamedItem("height");

		return Float.parseFloat(node.getTextContent());

	}

	/**
	 * Reverses getDimension: for the same 200 by 300 page, "width" gives 300 and any other key
	 * gives 200.
	 */
	public float getSwappedDimension(String key) {
		if (pageNode == null)
			return 0.0f;

		NamedNodeMap map = frameNode.getAttributes();

		Node node;
		if (key.equals("width"))
			node = map.getNamedItem("height");
		else
			node = map.getNamedItem("width");

		return Float.parseFloat(node.getTextContent());
	}

	/** Page width for the orientation: getDimension for "width", getSwappedDimension otherwise. */
	public float pageWidth(String orientation) {
		// With orientation "width" a 200 by 300 page gives 200; any other orientation string gives
		// 300.
		return orientation.equals("width") ? getDimension("width") : getSwappedDimension("width");
	}

	/** Page height for the orientation: getDimension for "width", getSwappedDimension otherwise. */
	public float pageHeight(String orientation) {
		return orientation.equals("width") ? getDimension("height") : getSwappedDimension("height");
	}
}
