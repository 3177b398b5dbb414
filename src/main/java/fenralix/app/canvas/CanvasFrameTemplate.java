/*
 * Loads a canvas template from an XML file named by its code in the canvas XML directory. It takes
 * the first page of the first book element and collects from the page's children its image frames,
 * its icon images and the image typed as background. The background's file name becomes the
 * description returned by getBackgroundFilename. Parse and file errors are printed and swallowed,
 * so a failed load leaves empty lists and null nodes.
 */
package fenralix.app.canvas;

import android.content.Context;

import androidx.lifecycle.NodeAndFile;

import app.cydavo.ListUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

import app.photoframe.FrameProductInfo;

import app.render.StoragePaths;

public class CanvasFrameTemplate extends FrameProductInfo {

	public Document document;
	public Node pageNode = null;
	public Node backgroundNode = null;
	public ArrayList<ImageFrame> imageFrames = new ArrayList<ImageFrame>();
	public ArrayList<IconImage> iconImages = new ArrayList<IconImage>();
	
	public CanvasFrameTemplate(Context context, int idx, String code) {
		this.code = code;
		
		try {
			
			imageFrames.clear();
			iconImages.clear();
			backgroundNode = null;
			pageNode = null;
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Turns off external general and parameter entities and entity expansion. A parser
				// that does not know these features throws ParserConfigurationException, which is
				// ignored so parsing continues with its defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// parser without support for these features
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// The directory and code are joined by plain concatenation.
			InputStream is = new FileInputStream(StoragePaths.canvasXmlPath+this.code);
			document = builder.parse(is);
			Node root = document.getDocumentElement();
			NodeList list = root.getChildNodes();
			
			// Only the first book element among the root's children is used, and within it only
			// the first page child. The file must contain both, because the loop below reads
			// pageNode's children without a null check.
			for (int i = 0; i < list.getLength(); i++) {
				Node tmpNode = list.item(i);
				if (tmpNode.getNodeType() == Node.ELEMENT_NODE) {
					if (tmpNode.getNodeName().equals("book")) {
						NodeList bookNodeList = tmpNode.getChildNodes();
						for (int j = 0; j < bookNodeList.getLength(); j++) {
							Node bookNode = bookNodeList.item(j);
							if (bookNode.getNodeType() == Node.ELEMENT_NODE) {
								if (bookNode.getNodeName().equals("page")) {
									pageNode = bookNode;
									break;
								}
							}
						}
						break;
					}
					
				}
			}
			list = pageNode.getChildNodes();
			for (int j = 0; j < list.getLength(); j++) {
				Node tmpNode = list.item(j);
				if (tmpNode.getNodeType() == Node.ELEMENT_NODE) {
					if (tmpNode.getNodeName().equals("imageFrame")) {
						ImageFrame imageFrame = new ImageFrame(tmpNode);
						imageFrames.add(imageFrame);
					}
					// Every image element must carry a type attribute, since its value is read
					// without a null check. If several images are typed background, the last one
					// is kept.
					if (tmpNode.getNodeName().equals("image")) {
						Node type = tmpNode.getAttributes().getNamedItem("type");
						if (type.getTextContent().equals("background")) {
							backgroundNode = tmpNode;
						}
					}
					if (tmpNode.getNodeName().equals("image")) {
						Node type = tmpNode.getAttributes().getNamedItem("type");
						if (type.getTextContent().equals("icon")) {
							IconImage image = new IconImage(tmpNode);
							iconImages.add(image);
						}
					}
					if (tmpNode.getNodeName().equals("margin")) {
						MarginSettings marginSettings = new MarginSettings(tmpNode);
					}
				}
			}
			
			// Stores the background's filename attribute in the inherited description field.
			if (backgroundNode != null) {
				description = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
			}
		} catch (IOException e) {
			e.printStackTrace();;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the page had no background image, whatever description holds.
	 */
	public String getBackgroundFilename() {
		if (backgroundNode == null) {
			return null;
		} else {
			return description;
		}
	}
	
	/**
	 * A template without a page reports 0 for both height and width.
	 */
	public float getPageHeight() {
		return pageNode == null ? 0 : NodeAndFile.floatAttribute(pageNode, "height");
	}
	
	public float getPageWidth() {
		return pageNode == null ? 0 : NodeAndFile.floatAttribute(pageNode, "width");
	}
	
	
	/**
	 * Holds an element together with its x, y, width and height read as floats.
	 */
	public class PositionedNode implements Serializable {
		public Node node;
		public float x, y;
		public float width, height;

		public PositionedNode(Node node) {
			this.node = node;
	        x = NodeAndFile.floatAttribute(node, "x");
	        y = NodeAndFile.floatAttribute(this.node, "y");
	        width = NodeAndFile.floatAttribute(this.node, "width");
	        height = NodeAndFile.floatAttribute(this.node, "height");
		}
	}

	public class ImageFrame extends PositionedNode {

        public ImageFrame(Node node) {
			super(node);
			if( node.getAttributes().getNamedItem("publogapp")!=null) {
				String publogapp = ListUtil.getAttributeText(node, "publogapp");
				if (publogapp.equals("왼쪽사진")) {

				} else if (publogapp.equals("오른쪽사진")) {

				}
			}

		}
		
		

	}

	public class IconImage extends PositionedNode {

		public String filename;
		/**
		 * Icon elements must have both id and filename attributes, as both are read without null
		 * checks. filename names the file fetched into the icon directory.
		 */
		public IconImage(Node node) {
			super(node);
			@SuppressWarnings("unused")
			String id = node.getAttributes().getNamedItem("id").getTextContent();
			filename = node.getAttributes().getNamedItem("filename").getTextContent();
			
		}
		
	}

	public class MarginSettings implements Serializable {
		public float[] bleedValues = new float[4];
		public String bleed = "";
		
		@SuppressWarnings("unused")
		public MarginSettings(Node node) {
			Element element = (Element)node;
			String type = "";
	        String userCut = "";
	        String textCut = "";
	        
	        if (element.hasAttribute("type")) type = node.getAttributes().getNamedItem("type").getTextContent();;
	        if (element.hasAttribute("bleed")) bleed = ListUtil.getAttributeText(node, "bleed");
	        // bleed holds up to four space-separated numbers stored in order, so "1 2.5 3 4" gives
	        // {1, 2.5, 3, 4}. Fewer values leave the rest at 0, and a non-numeric token throws
	        // NumberFormatException.
	        if (!bleed.isEmpty()) {
	        	String []blee_split = bleed.split(" ");
	        	for(int i=0;i<blee_split.length;i++){
	        		bleedValues[i] = Float.valueOf(blee_split[i]);
	        	}
	        }
	        
	        if (element.hasAttribute("user-cut")) userCut = node.getAttributes().getNamedItem("user-cut").getTextContent();
	        if (element.hasAttribute("text-cut")) textCut = node.getAttributes().getNamedItem("text-cut").getTextContent();
		}
	}
}
