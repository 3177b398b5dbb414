/*
 * Builds a sticker page description from two XML files read from local storage. The constructor
 * parses the layout file named by layoutname from aluminumBackgroundPath and takes the first page
 * element inside the first book element. From that page it records the background image and the
 * res:icon images. When pageName is not empty, it parses that file from aluminumLayoutPath the
 * same way and collects its imageFrame elements and icon images. The background filename is kept
 * in description, and the page size is read later from the page document's page element.
 */
package fenralix.app.aluminum;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StickerLayout extends FrameProductInfo {
	
	/**
	 * Both parsed documents stay referenced, so the nodes kept below remain attached to their
	 * documents after construction.
	 */
	public Document layoutDocument;
	public Document pageDocument;
	/**
	 * The page element of the layout document; it stays null when the first book element has no
	 * page child.
	 */
	public Node node = null;
	/**
	 * The last image child of node whose type attribute is background; getBackgroundFilename
	 * checks whether it is set.
	 */
	public Node imageNode = null;
	/**
	 * The page element of the page document; it stays null when pageName is empty or that
	 * document's first book has no page.
	 */
	public Node pageNode = null;

	/**
	 * imageFrame children of pageNode, in document order.
	 */
	public ArrayList<FrameElement> frames = new ArrayList<FrameElement>();
	/**
	 * image children of node whose src is res:icon.
	 */
	public ArrayList<ImageElement> resImages = new ArrayList<ImageElement>();
	/**
	 * image children of pageNode whose type is icon.
	 */
	public ArrayList<ImageElement> imageImages = new ArrayList<ImageElement>();

	/**
	 * Reads a margin element; of its attributes only bleed is kept, both as text and as up to four
	 * parsed numbers.
	 */
	public class MarginElement implements Serializable
	{
		public String bleed="";
		public float[] bleedValues = new float[4];
		
		public MarginElement(Node node1)
		{
			Element element =(Element)node1;

			String type="";
			if(element.hasAttribute("type")) type = node1.getAttributes().getNamedItem("type").getTextContent();

			if(element.hasAttribute("bleed")) {
				bleed = ListUtil.getAttributeText(node1,"bleed");
			}
			// An absent bleed leaves the empty string, which yields no tokens and leaves every
			// value at 0. More than four tokens overflow bleedValues; fewer leave the
			// rest at 0.
			String splitText[] = bleed.equals("") ? new String[0] : bleed.split(" ");
			
			// Each token goes through Float.valueOf, so a token that is not a number throws
			// NumberFormatException. This includes the empty token that split leaves between two
			// adjacent spaces.
			for(int iIndex=0;iIndex<splitText.length;iIndex++) {
				bleedValues[iIndex] = Float.valueOf(splitText[iIndex]);
			}
			
			String userCut="";
			if(element.hasAttribute("user-cut")) userCut = node1.getAttributes().getNamedItem("user-cut").getTextContent();

			String textCut="";
			if(element.hasAttribute("text-cut")) textCut = node1.getAttributes().getNamedItem("text-cut").getTextContent();
			
		}
	}
	
	 
	/**
	 * Holds the x, y, width and height attributes of an element as floats, read through
	 * NodeAndFile.floatAttribute, together with the element itself.
	 */
	public class BoundsElement  implements Serializable
	{
		public float x,y,width,height;
		public Node node;
		
		public BoundsElement(Node node)
		{
			this.node = node;
			x  =NodeAndFile.floatAttribute(node, "x");
			y  =NodeAndFile.floatAttribute(this.node, "y");
			width  =NodeAndFile.floatAttribute(this.node, "width");
			height  =NodeAndFile.floatAttribute(this.node, "height");
		}
	}
	
	/**
	 * Bounds of one imageFrame element from the page document.
	 */
	public class FrameElement extends BoundsElement
	{
		public FrameElement(Node node)
		{
			super(node);
			Node xnodeNamedImage  =node.getAttributes().getNamedItem("publogapp");

			if(xnodeNamedImage != null){
				// align
				String align = ListUtil.getAttributeText(this.node,"publogapp");
				
				if(align.equals("왼쪽사진")){
					// 왼쪽사진
					;
				}
				else if(align.equals("오른쪽사진")){
					// 오른쪽 사진
					;
				}
				
			}
			
		}
	}
	
	/**
	 * Bounds of an image element plus its id and filename attributes.
	 */
	public class ImageElement extends BoundsElement
	{
		public String imageId;
		public String fileName;
		
		public ImageElement(Node node)
		{
			super(node);
			imageId = ListUtil.getAttributeText(node,"id");
			fileName = ListUtil.getAttributeText(node,"filename");
		}
	}
	
	/**
	 * layoutname and pageName are stored in name and code before parsing, and both file paths are
	 * built from them by string concatenation with the storage directories.
	 */
	public StickerLayout(Context context,String layoutname,String pageName,boolean imageBackground) {
		super();
		this.name = layoutname;
		this.code = pageName;
		
		try {
			frames.clear();
			resImages.clear();
			imageImages.clear();
			imageNode = null;
			node = null;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();            
            // The same builder parses both documents.
            DocumentBuilder builder = factory.newDocumentBuilder();
			layoutDocument = builder.parse(new FileInputStream(StoragePaths.aluminumBackgroundPath+this.name));
        	NodeList nodeList  = layoutDocument.getDocumentElement().getChildNodes();
        	
         	// Only direct children of the root are scanned. The search stops at the first book
         	// element even when it holds no page, which leaves node null.
         	for (int nr = 0; nr < nodeList.getLength(); nr++) {
        		Node node1 = nodeList.item(nr);
        		if(node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("book")) { 
        			
        			NodeList node2List ;
        			node2List = node1.getChildNodes();
        			for (int nr2 = 0; nr2 < node2List.getLength(); nr2++) {
        				Node node2 = node2List.item(nr2);
        				if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("page")) { 
        					node = node2;
        					break;
        				}
        			}
        			break;
        		}
        	}
			
			// Inside this loop the local node shadows the field, so the field keeps the page
			// element while each child is tested.
			nodeList = node.getChildNodes();
			for(int iIndex=0;iIndex<nodeList.getLength();iIndex++) {
        		Node node = nodeList.item(iIndex);
        		if(node.getNodeType() == Node.ELEMENT_NODE ) { 
        			// The two tests are independent, so an image with type background and src
        			// res:icon is recorded in both places, and a later background image replaces
        			// an earlier one. getNamedItem's result is used directly, so every image child
        			// needs both a type and a src attribute.
        			if(node.getNodeName().equals("image") && node.getAttributes().getNamedItem("type").getTextContent().equals("background")) {
        				imageNode = node;
        			}
        			if(node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
        				ImageElement element = new ImageElement(node);
        				resImages.add(element);
        			}
        		}
			
			}
			
         	
         	if(imageNode != null) {
    			// description holds the background filename that getBackgroundFilename returns.
    			description = imageNode.getAttributes().getNamedItem("filename").getTextContent();
         	}
         	

         	// 이미지 문서를 가져온다
         	if(!this.code.equals("")) {
         		pageDocument = builder.parse(new FileInputStream(StoragePaths.aluminumLayoutPath+this.code));
         		nodeList  = pageDocument.getDocumentElement().getChildNodes();
	        	
	         	for (int nr = 0; nr < nodeList.getLength(); nr++) {
	        		Node node1 = nodeList.item(nr);
	        		if(node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("book")) { 
	        			
	        			NodeList node2List ;
	        			node2List = node1.getChildNodes();
	        			for (int nr2 = 0; nr2 < node2List.getLength(); nr2++) {
	        				Node node2 = node2List.item(nr2);
	        				if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("page")) { 
	        					pageNode = node2;
	        					break;
	        				}
	        			}
	        			break;
	        		}
	        	}
	         
         	}
         	if(pageNode == null) return;
         	nodeList = pageNode.getChildNodes();
         	
         	for(int iIndex=0;iIndex<nodeList.getLength();iIndex++) {
        		Node node = nodeList.item(iIndex);
        		if(node.getNodeType() == Node.ELEMENT_NODE ) {
        			if(node.getNodeName().equals("imageFrame")) {
        				FrameElement frameElement = new FrameElement(node);
        				frames.add(frameElement);
        			}
        			if(node.getNodeName().equals("image") && node.getAttributes().getNamedItem("type").getTextContent().equals("icon")) {
        				ImageElement element = new ImageElement(node);
        				imageImages.add(element);
        			}
        			if(node.getNodeName().equals("margin")) {
        				MarginElement marginElement = new MarginElement(node);
        			}
        		}
        	}
			
		} catch (IOException e) {
			// Failures are only printed, and the object keeps the lists and nodes it filled before
			// the failure.
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns null unless a background image node was found, even if description holds a value.
	 */
	public String getBackgroundFilename() {
		if(imageNode != null) {
			return description;
		}
		return null;
	}

	public float getHeight() {
		// The guard tests node, the layout page, and pageNode, the page document's page that the
		// value is read from; an empty page name leaves pageNode null.
		if(node==null || pageNode==null) return 0;
		
		float height = NodeAndFile.floatAttribute(pageNode,"height");
		return height;
	}

	/**
	 * Same guard as getHeight; the local named height holds the page's width attribute.
	 */
	public float getWidth() {
		if(node==null || pageNode==null) return 0;
		
		float height = NodeAndFile.floatAttribute(pageNode,"width");
		return height;
	}
}
