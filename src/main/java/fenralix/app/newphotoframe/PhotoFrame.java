/*
 * Loads a photo frame layout from an XML file in StoragePaths.frameXmlPath and keeps the nodes the
 * editor needs. The constructor finds the first page inside the first book element, turns every
 * imageFrame child into a slot with position and size, and picks a background image node. Whether
 * that background comes from a typed image element or from inside layers, along with margin data,
 * depends on PageRenderer.isSpecialFinish(quantity). The background's file name is stored in the
 * inherited description field, which getBackgroundFileName returns. Page width and height are read
 * lazily from the page node.
 */
package fenralix.app.newphotoframe;

import android.content.Context;

import androidx.lifecycle.NodeAndFile;

import app.photoframe.FrameProductInfo;
import app.cydavo.ListUtil;
import app.render.PageRenderer;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PhotoFrame extends FrameProductInfo {
	/**
	 * The page element found under book; the width and height getters return 0 while it is null.
	 */
	public Node pageNode = null;

	public class MarginInfo implements Serializable {
		public float[] bleedValues = new float[4];
		public String bleed = "";
		public MarginInfo(Node node) {
			Element e = (Element)node;
			if (e.hasAttribute("type")) {
				node.getAttributes().getNamedItem("type").getTextContent();
			}
			if (e.hasAttribute("bleed")) {
				bleed = ListUtil.getAttributeText(node, "bleed");
			}
			// Each space-separated token is parsed into bleedValues in order, so "1 2 3 4" gives
			// {1, 2, 3, 4}. The bleed attribute may hold at most four numbers.
			String[] temp = bleed.split(" ");
			for (int i = 0; i < temp.length; i++) {
				bleedValues[i] = Float.valueOf(temp[i]);
			}
			if (e.hasAttribute("user-cut")) {
				node.getAttributes().getNamedItem("user-cut").getTextContent();
			}
			if (e.hasAttribute("text-cut")) {
				node.getAttributes().getNamedItem("text-cut").getTextContent();
			}
		}
	}
	public class ImageBounds implements Serializable {
		public float left, top, width, height;
		public Node node;

		/**
		 * Copies the x, y, width and height attributes of the node as floats. The node is kept so
		 * later code can read more attributes from it.
		 */
		public ImageBounds(Node n) {
			node = n;
			left = NodeAndFile.floatAttribute(node, "x");
		top = NodeAndFile.floatAttribute(node, "y");
		width = NodeAndFile.floatAttribute(node, "width");
		height = NodeAndFile.floatAttribute(node, "height");
	}
}
	public class PhotoFrameSlot extends ImageBounds {
		public PhotoFrameSlot(Node node) {
			super(node);
			if (node.getAttributes().getNamedItem("publogapp") != null) {
				String publogapp = ListUtil.getAttributeText(super.node, "publogapp");
				if (publogapp.equals("왼쪽사진")) {
				} else if (publogapp.equals("오른쪽사진")) {
				}
			}
		}
	}

        public Node backgroundNode = null;
        public Document document = null;

        /**
         * Returns the file name only once a background node was found; description was filled from
         * that node's filename attribute at the end of the constructor.
         */
        public String getBackgroundFileName() {
                if (backgroundNode != null) {
                        return description;
                }
                return null;
        }

        public float getPageHeight() {
                if (pageNode == null) {
                        return 0;
                }
                return NodeAndFile.floatAttribute(pageNode, "height");
        }

        public float getPageWidth() {
                if (pageNode == null) {
                        return 0;
                }
                return NodeAndFile.floatAttribute(pageNode, "width");
        }

	public ArrayList<PhotoFrameSlot> frames = new ArrayList<PhotoFrameSlot>();
	public int quantity;
	public MarginInfo margin;

	/**
	 * The file path is relative to StoragePaths.frameXmlPath. On an IO or XML parse failure the
	 * stack trace is printed and the object is left with no slots and no background.
	 */
	public PhotoFrame(Context context, int quantity, String filePath) {
		this.quantity = quantity;
		this.file = filePath;
		try {
			frames.clear();
			backgroundNode = null;
			pageNode = null;
			NodeList nodes;
                        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        document = builder.parse(new FileInputStream(StoragePaths.frameXmlPath + filePath));
			nodes = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Only the first book element and its first page child are used; both loops stop
				// at the first match.
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
					NodeList busnesscompNodes = node.getChildNodes();
					for (int j = 0; j < busnesscompNodes.getLength(); j++) {
						Node busnessNode = busnesscompNodes.item(j);
						if (busnessNode.getNodeType() == Node.ELEMENT_NODE && busnessNode.getNodeName().equals("page")) {
							pageNode = busnessNode;
							break;
						}
					}
					break;
				}
			}
			// The document must contain a page element under book, because pageNode is
			// dereferenced here without a check.
			nodes = pageNode.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					if (node.getNodeName().equals("imageFrame")) {
						PhotoFrameSlot pFrame;
						pFrame = new PhotoFrameSlot(node);
						frames.add(pFrame);
					}
					// For special-finish quantities the background is an image child of the page
					// whose type attribute is "background", and every image child must have a type
					// attribute. For other quantities it is taken from the layers element and
					// margins are parsed.
					if (PageRenderer.isSpecialFinish(quantity)) {
						if (node.getNodeName().equals("image")) {
							if (node.getAttributes().getNamedItem("type").getTextContent().equals("background")) {
								backgroundNode = node;
							}
						}
					} else {
						if (node.getNodeName().equals("margin")) {
							margin = new MarginInfo(node);
						}
						if (node.getNodeName().equals("layers")) {
							NodeList images = node.getChildNodes();
							for (int j = 0; j < images.getLength(); j++) {
								Node image = images.item(j);
								if (image.getNodeType() == Node.ELEMENT_NODE) {
									NodeList image__ = image.getChildNodes();
									for (int k = 0; k < image__.getLength(); k++) {
										Node image_ = image__.item(k);
										// Every image element two levels below layers overwrites
										// backgroundNode, so the last one in document order
										// becomes the background.
										if (image_.getNodeName().equals("image")) {
											backgroundNode = image_;
										}
									}
								}
							}
						}

					}
				}
			}
			// The background node must carry a filename attribute; its value becomes the name that
			// getBackgroundFileName returns.
			if (backgroundNode != null) {
				description = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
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
