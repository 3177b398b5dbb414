/*
 * Loads a book layout from an XML file and keeps its page size plus the background images, icon
 * images and image frames placed on its pages. The constructor walks the elements root, then book,
 * then page, then the page's children. Each matching child becomes one of the three nested element
 * types and is appended to its list in document order. The nested classes carry only geometry and,
 * for images, a file name that is resolved against StoragePaths.metalFramePath.
 */
package app.model;

import app.render.StoragePaths;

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

public class BookTemplate implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * This is a non-static inner class, so each instance keeps a reference to its enclosing
	 * BookTemplate, and Java serialization writes that BookTemplate along with it.
	 */
	public class BackgroundImage implements Serializable{

		private static final long serialVersionUID = 1L;
		public String fileName = "";
	    public float width = 0;
	    public float height = 0;
	    public float posX = 0;
	    public float posY = 0;
	    
	    /**
	     * Joins metalFramePath and fileName directly, with no separator inserted between them.
	     */
	    public String getPath() {
	    	return  StoragePaths.metalFramePath + fileName;
    	}
	}
	
	public class ImageFrame implements Serializable{

		private static final long serialVersionUID = 1L;
		public float width = 0;
	    public float height = 0;
	    public float posX = 0;
	    public float posY = 0;
	}

	public class IconImage implements Serializable{

		private static final long serialVersionUID = 1L;
		public String fileName = "";
	    public float width = 0;
	    public float height = 0;
	    public float posX = 0;
	    public float posY = 0;
	    
	    public String getPath() {
	    	return  StoragePaths.metalFramePath + fileName;
    	}
	}

    public BookTemplate(String name) {
    	// The lists are created before parsing so that they exist, possibly empty, even when the
    	// file cannot be read or parsed.
    	backgrounds = new ArrayList<BookTemplate.BackgroundImage>();
    	imageFrames = new ArrayList<BookTemplate.ImageFrame>();
    	icons = new ArrayList<BookTemplate.IconImage>();
    	
    	InputStream input = null;
    	try {
    		input = new FileInputStream(name);
    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    		DocumentBuilder db = dbf.newDocumentBuilder();
    		Document doc = db.parse(input);
    		Element element = doc.getDocumentElement();
    		NodeList list = element.getChildNodes();
    		for (int i = 0; i < list.getLength(); i++) {
    			// Every book element under the root is visited, and every page inside each one;
    			// the loops do not stop after the first match.
    			if (list.item(i).getNodeType() == Node.ELEMENT_NODE && list.item(i).getNodeName().equals("book")) {
    				NodeList pageList = list.item(i).getChildNodes();
    				for (int j = 0, max = pageList.getLength(); j < max; j++) {
    					if (pageList.item(j).getNodeType() == Node.ELEMENT_NODE && pageList.item(j).getNodeName().equals("page")) {
    						// Each page overwrites width and height, so when there are several
    						// pages the last one's size is kept.
    						width = Float.parseFloat(pageList.item(j).getAttributes().getNamedItem("width").getTextContent());
    						height = Float.parseFloat(pageList.item(j).getAttributes().getNamedItem("height").getTextContent());
							NodeList nodeList = pageList.item(j).getChildNodes();
							for (int k = 0; k < nodeList.getLength(); k++) {
								Node node = nodeList.item(k);
								if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image")) {
									// Images are sorted by their src attribute: res:background
									// goes to backgrounds, res:icon goes to icons, and an image
									// with any other src is dropped.
									if (node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
										BackgroundImage bItem = new BackgroundImage();
										bItem.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
										bItem.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
										bItem.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
										bItem.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
										bItem.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
										backgrounds.add(bItem);
									}
									else if (node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
										IconImage bItem = new IconImage();
										bItem.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
										bItem.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
										bItem.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
										bItem.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
										bItem.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
										icons.add(bItem);
									}
								}
								else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame")) {
									// Image frames carry only geometry and no file name.
									ImageFrame bItem = new ImageFrame();
									bItem.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
									bItem.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
									bItem.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
									bItem.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
									imageFrames.add(bItem);
								}
							}
    					}
    				}
    			}
    		}
    	} catch (IOException e1) {
    		// Checked parse and I/O failures are only printed, and the object keeps whatever was
    		// read before the failure.
    		e1.printStackTrace();
    	} catch (ParserConfigurationException e) {
    		e.printStackTrace();
    	} catch (SAXException e) {
    		e.printStackTrace();
    	}
    	// The close runs after the catches, so the stream is released both on success and after a
    	// caught exception.
    	if (input != null) {
    		try {
    			input.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Field initializers run before the constructor body whatever their position in the class, so
     * the parsed width and height are not reset to 0.
     */
    public float width = 0;
    public float height = 0;
    public ArrayList<BackgroundImage> backgrounds;
    public ArrayList<ImageFrame> imageFrames;
    public ArrayList<IconImage> icons;
}
