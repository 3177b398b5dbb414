/*
 * Builds a calendar page layout from an XML file chosen by the page number, layout type, theme,
 * and position or size. Every constructor stores these inputs in TextItem fields and then calls
 * loadLayout. loadLayout picks the file, parses its first page, and collects its text frames,
 * image frames, images and background node into the lists and fields below. The page number is
 * kept in color and the half-template flag in bold. TextFrame reads color from its enclosing
 * PageTemplate, so color must be set before loadLayout runs.
 */
package app.model;

import android.content.Context;
import android.graphics.Paint.Align;

import androidx.lifecycle.NodeAndFile;

import app.cydavo.ListUtil;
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

public class PageTemplate extends TextItem{
	
	/**
	 * Geometry shared by every frame type; the source node is kept on the object.
	 */
	public class FrameBase implements Serializable {
		public float posX;
		public float posY;
		public float width;
		public float height;
		public Node node;
		
		/**
		 * The x, y, width and height attributes are read through NodeAndFile.e.
		 */
		public FrameBase(Node newNode) {
			node = newNode;
			posX = NodeAndFile.floatAttribute(node, "x");
			posY = NodeAndFile.floatAttribute(node, "y");
			width = NodeAndFile.floatAttribute(node, "width");
			height = NodeAndFile.floatAttribute(node, "height");
		}
	}
	public class TextFrame extends FrameBase {
		public String text = "";
		public int textType = -1;
		public Align align = Align.CENTER;
		public int fontSize;
		public int colorR, colorG, colorB;
		
		public TextFrame(Node newNode) {
			super(newNode);
			try {
				// Each recognized publogapp value maps to a fixed textType code. Two different
				// values both map to 1, and an unrecognized value leaves textType at -1.
				if (newNode.getAttributes().getNamedItem("publogapp") != null) {
					String type = newNode.getAttributes().getNamedItem("publogapp").getTextContent();
					if (type.equals("왼쪽촬영일"))
						textType = 3;
					else if (type.equals("왼쪽글쓰기"))
						textType = 1;
					else if (type.equals("오른쪽촬영일"))
						textType = 4;
					else if (type.equals("오른쪽글쓰기"))
						textType = 2;
					else if (type.equals("가로제목"))
						textType = 5;
					else if (type.equals("세로제목"))
						textType = 6;
					else if (type.equals("글쓰기"))
						textType = 1;
					else if (type.equals("지은이"))
						textType = 7;
					else if (type.equals("만든일"))
						textType = 8;
				}

				// on a cover without a type attribute, the angle decides between horizontal and vertical title
				if (textType == -1 && PageTemplate.this.color == 1) {
					// The angle is parsed as a float and then truncated, so "0.4" gives 0 and
					// textType 5, while "90" gives textType 6.
					int angle = (int)Float.parseFloat(newNode.getAttributes().getNamedItem("angle").getTextContent());
					if (angle == 0)
						textType = 5;
					else
						textType = 6;
				}

				NodeList list = newNode.getChildNodes();
				for (int child = 0; child < list.getLength(); child++) {
					Node spec = list.item(child);
					if (spec.getNodeType() == Node.ELEMENT_NODE && spec.getNodeName().equals("text")) {
						text = spec.getTextContent();
						String styleStr = spec.getAttributes().getNamedItem("style").getTextContent();
						String[] styles = styleStr.split(";");
						for (String style : styles) {
							String styleSpec[] = style.split(":");
							if (styleSpec[0].equals("color")) {
								// A value like rgb(10,20,30) is cut after the first '(' and before
								// the first ')', then split on commas, giving R 10, G 20 and B 30.
								String color = styleSpec[1].split("\\(")[1].split("\\)")[0];
								String colorValues[] = color.split(",");
								colorR = Integer.parseInt(colorValues[0]);
								colorG = Integer.parseInt(colorValues[1]);
								colorB = Integer.parseInt(colorValues[2]);
							}
							else if (styleSpec[0].equals("font-size")) {
								// The size is truncated to int, so 14.5 becomes 14. A value with a
								// unit suffix makes parseFloat throw, and the catch below then
								// skips the remaining styles.
								fontSize = (int)Float.parseFloat(styleSpec[1]);
							}
							else if (styleSpec[0].equals("text-align")) {
								// Only left and right change the alignment; any other value keeps
								// the CENTER default.
								if (styleSpec[1].equals("left"))
									align = Align.LEFT;
								else if (styleSpec[1].equals("right"))
									align = Align.RIGHT;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public class ImageFrameEntry extends FrameBase {
		public ImageFrameEntry(Node newNode) {
			super(newNode);

            if (newNode.getAttributes().getNamedItem("publogapp") != null) {
				String type = ListUtil.getAttributeText(newNode, "publogapp");
				if (type.equals("왼쪽사진"))
					;
				else 
					if (type.equals("오른쪽사진"))
					;
			}
		}
	}
	public class ImageEntry extends FrameBase {
		public String fileName;
		public ImageEntry(Node newNode) {
			super(newNode);
			fileName = ListUtil.getAttributeText(newNode, "filename");
		}
	}
	/**
	 * posX is used as the number in the cover and epilogue file names, and pageNo is stored in
	 * color.
	 */
	public PageTemplate(Context context, int pageNo, int layoutType, String themeName, int posX, int posY) {
		this.color = pageNo;
		this.layoutType = layoutType;
		this.themeName = themeName;
		this.posX = posX;
		this.posY = posY;
		loadLayout();
	}
	
	/**
	 * width, height and bHalfTemplate (stored in bold) choose between the page_ and page_off_
	 * files for page numbers 8 and 9.
	 */
	public PageTemplate(Context context, int pageNo, boolean bHalfTemplate, String themeName, int layoutType, int width, int height) {
		this.color = pageNo;
		this.width = width;
		this.height = height;
		this.bold = bHalfTemplate;
		this.themeName = themeName;
		this.layoutType = layoutType;
		
		loadLayout();
	}

	/**
	 * Copies the TextItem's fields, including its children and text, so its photos and any
	 * background file name it already holds carry over into the reloaded layout.
	 */
	public PageTemplate(Context context, TextItem textItem, int layoutType, String themeName)
	{
		this.timestamp = textItem.timestamp;
		this.color = textItem.color;
		this.bold = textItem.bold;
		this.fontFamily = textItem.fontFamily;
		this.font = textItem.font;
		this.alignment = textItem.alignment;
		this.children = textItem.children;
		this.fileName = textItem.fileName;

		this.posX = textItem.posX;
		this.posY = textItem.posY;
		this.width = textItem.width;
		this.height = textItem.height;
		this.text = textItem.text;
		this.layoutType = layoutType;
		this.themeName = themeName;
		
		loadLayout();
	}
	
	/**
	 * Returns text, which loadLayout fills with the background image's filename when text was
	 * empty. Returns null when the layout has no background image.
	 */
	public String getBackgroundFileName() {
		if (backgroundNode != null) {
			return text;
		}
		else
			return null;
	}

	/**
	 * Reads the height attribute of the parsed page node, not the height field, and returns 0 when
	 * no page was loaded.
	 */
	public float getHeight() {
		if (textNode != null)
			return NodeAndFile.floatAttribute(textNode, "height");
		else 
			return 0;
	}

	public float getWidth() {
		if (textNode != null)
			return NodeAndFile.floatAttribute(textNode, "width");
		else 
			return 0;
	}

	public Node textNode = null;
	public Node backgroundNode = null;
	public ArrayList<TextFrame> textFrames = new ArrayList<TextFrame>();
	public ArrayList<ImageFrameEntry> imageFrames = new ArrayList<ImageFrameEntry>();
	public ArrayList<ImageEntry> images = new ArrayList<ImageEntry>();
	/** The border colour (a PhotoBookRegistry.palette index, -1 for none) and whether photos are clipped to their frames. */
	public int borderColorIndex = -1;
	public boolean clipToFrame = false;
	/** The photos placed on the page, in frame order. */
	public ArrayList<PlacedImage> imageItems = new ArrayList<PlacedImage>();
	public String themeName = "sd_app_animal";
	public String resourcePath = "";
	public int layoutType = 0;

	/**
	 * This method can be called again, so the frame lists and nodes are cleared first; otherwise a
	 * reload would append to the previous layout's entries.
	 */
	public void loadLayout() {
		// the page's photos are its children (the renderer reads them as imageItems)
		imageItems = children;
		try {
		    textFrames.clear();
		    imageFrames.clear();
		    images.clear();
			backgroundNode = null;
			textNode = null;
	    	resourcePath = "";
			// Example: layoutType 11, page number 9, theme t, width 2 and height 3 as ints give
			// calendar/desk/t/xml/page_203B.xml. Page number 8 without bold ignores the theme and
			// uses a fixed folder.
			resourcePath = layoutType == 11 ? "calendar/desk/" : "calendar/mini/";
			if (color == 8 && bold != true) {
	    		resourcePath = layoutType == 11 ? "calendar/desk/sd_app_animal/xml/" : "calendar/mini/mn_app_simple/xml/";
	    	}
			else 
				resourcePath += themeName + "/xml/";

			// Only page numbers 1, 3, 8 and 9 append a file name to the folder path.
			if (color == 1) {
				resourcePath += "cover_" + posX + ".xml";
		    }
			else if (color == 3) {
				resourcePath += "epliog_" + posX + ".xml";
			}
			else if (color == 8) {
				if (bold)
					resourcePath +=  "page_" + width + String.format("%02d", height) + "A.xml";
		    	else
		    		resourcePath += "page_off_" + width + String.format("%02d", height) + "A.xml";
		    }
			else if (color == 9) {
		    	resourcePath +=  "page_" + width + String.format("%02d", height) + "B.xml";
		    }
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new FileInputStream(StoragePaths.appDataPath + resourcePath));
			Element rootNode = doc.getDocumentElement();
			NodeList bookList = rootNode.getChildNodes();
			Node book = null;
	    	// Takes the first page inside the first book element and then stops. The file must
	    	// contain such a page, because book is dereferenced below.
	    	for (int i = 0; i < bookList.getLength(); i++) {
	    		if (bookList.item(i).getNodeType() == Node.ELEMENT_NODE && bookList.item(i).getNodeName().equals("book")) {
	    			NodeList pageList = bookList.item(i).getChildNodes();
	    			for (int j = 0; j < pageList.getLength(); j++) {
	    				if (pageList.item(j).getNodeType() == Node.ELEMENT_NODE && pageList.item(j).getNodeName().equals("page")) {
	    					book = pageList.item(j);
	    					break;
	    				}
	    			}
	    			break;
	    		}
	    	}
	    	textNode = book;
	    	NodeList list = book.getChildNodes();
	    	for (int child = 0; child < list.getLength(); child++) {
				Node spec = list.item(child);
				if (spec.getNodeType() == Node.ELEMENT_NODE) {
					// Images with src res:background become backgroundNode, and the last such
					// image wins. All other images become ImageEntry objects.
					if (spec.getNodeName().equals("image") && spec.getAttributes().getNamedItem("src").getTextContent().equals("res:background"))
						backgroundNode = spec;
					else if (spec.getNodeName().equals("image")) {
						ImageEntry image = new ImageEntry(spec);
						images.add(image);
					}
					if (spec.getNodeName().equals("textFrame")) {
						TextFrame textFrame = new TextFrame(spec);
						textFrames.add(textFrame);
					}
					if (spec.getNodeName().equals("imageFrame")) {
						ImageFrameEntry imageFrame = new ImageFrameEntry(spec);
						imageFrames.add(imageFrame);
					}
				}
	    	}
	    	// A non-empty text, such as one copied from a TextItem, is kept and not replaced by
	    	// the background filename.
	    	if (text.equals("")) {
	    		if (backgroundNode != null) {
	    			text = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
	    		}
	    	}
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
}
