/*
 * Loads a photo-book page template from XML and turns it into editable text frames, image frames,
 * decorative images and a background node. Constructors set pageType, layoutCode, themeName,
 * source and selected, then call loadXml. loadXml picks an asset or storage path from those
 * fields, parses it with DOM and walks the first page element of the first book element. The inner
 * frame classes read pageType from the enclosing page while parsing, so that field must be set
 * before loading. Saved user data reaches the frames in one of two ways. The ProjectPage
 * constructor copies it by position, or, when restoreSaved is set, a second XML file supplies the
 * frames and its frame count also resizes the shared photo list in the curl activity; reloadPage
 * refreshes only the background and decorative images.
 */
package app.model;

import android.content.Context;
import android.graphics.Paint.Align;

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

import androidx.lifecycle.NodeAndFile;
import app.cydavo.ListUtil;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.text.CountTextFormatter;
import fenralix.app.photobook.PhotoBookCurlActivity;

/**
 * Extends ProjectPage, so index, selected, pageType, images, rotation and the other saved fields
 * used here come from the parent; this class adds the parsed DOM nodes and the frame lists built
 * from the template.
 */
public class BookPage extends ProjectPage {
	/**
	 * First page element under the first book element of the parsed document; null until a load
	 * succeeds, and getWidth and getHeight return 0 while it is null.
	 */
	public Node pageNode = null;
	/**
	 * The page's image child whose src attribute is res:background; it is kept apart from images2
	 * and read by getBackgroundFileName.
	 */
	public Node backgroundNode = null;
	/**
	 * Text frames in document order; the ProjectPage constructor matches them by position and
	 * applyCaptions matches them by group.
	 */
	public ArrayList<TextFrame> textFrames = new ArrayList<TextFrame>();
	/**
	 * Image frames in document order; position i pairs with images.get(i), which is how saved
	 * geometry and captions find their photo.
	 */
	public ArrayList<ImageFrame> imageFrames = new ArrayList<ImageFrame>();
	/**
	 * Image elements of the page other than the background, rebuilt on every load and reload.
	 */
	public ArrayList<ImageElement> images2 = new ArrayList<ImageElement>();
	public String themeName = "";
	public Document document;
	/**
	 * Path of the last file parsed: relative to assets or app data for templates, or savedPath
	 * itself after a restore.
	 */
	public String xmlPath = "";
	/**
	 * 1 means templates are read from the app's assets; any other value reads them under
	 * StoragePaths.appDataPath, except unselected body and prolog pages, which come from assets
	 * regardless.
	 */
	public int source = 1;
	/**
	 * For cover pages (pageType 1) with layout codes 3, 5, 2, 6 and 8, true picks the cover001
	 * file and false the preview001 file.
	 */
	public boolean isCover = false;
	/**
	 * When true, loadXml replaces the template's frames with those of the file at savedPath and
	 * resizes images to the new frame count.
	 */
	public boolean restoreSaved = false;
	public String savedPath = "";
	public Integer savedIndex = -1;
	/**
	 * Selects the size prefix of template files, e.g. 3 gives 8x8 and 5 gives 10x10; for covers 11
	 * and 33 pick calendar files.
	 */
	public int layoutCode;
	
	/**
	 * Returns a detached page that holds layoutCode and copies of three kinds of data. Each text
	 * frame gives its group, text, style, type, font and color, each image frame gives its group,
	 * and each placed image gives its timestamp, label, flip and the result of filter.copy().
	 * Frame position, size and alignment stay at their defaults and no XML is loaded.
	 */
	public BookPage copy2() {
		BookPage result = new BookPage();
		result.layoutCode = layoutCode;
		result.textFrames = new ArrayList<TextFrame>();
		result.imageFrames = new ArrayList<BookPage.ImageFrame>();
		result.images = new ArrayList<PlacedImage>();
		for (TextFrame textFrame : textFrames) {
			TextFrame newFrame = new TextFrame();
			newFrame.group = textFrame.group;
			newFrame.text = textFrame.text;
			newFrame.style = textFrame.style;
			newFrame.frameType = textFrame.frameType;
			newFrame.fontSize = textFrame.fontSize;
			newFrame.fontName = textFrame.fontName;
			newFrame.red = textFrame.red;
			newFrame.green = textFrame.green;
			newFrame.blue = textFrame.blue;
			result.textFrames.add(newFrame);
		}
		for (ImageFrame imageFrame : imageFrames) {
			ImageFrame newFrame = new ImageFrame();
			newFrame.group = imageFrame.group;
			result.imageFrames.add(newFrame);
		}
		for (PlacedImage image : images) {
			// A null slot stands for an image frame with no photo; keeping it as null preserves
			// the index pairing with imageFrames.
			if (image == null) {
				result.images.add(null);
				continue;
			}
			PlacedImage newImage = new PlacedImage();
			newImage.timestamp = image.timestamp;
			newImage.label = image.label;
			newImage.flipped = image.flipped;
			// filter must be non-null on every non-null image, since copy is called on it
			// directly.
			newImage.filter = image.filter.copy();
			result.images.add(newImage);
		}
		return result;
	}

	/**
	 * Builds a page from explicit settings and loads its template at once; every field that
	 * loadXml and TextFrame read is assigned before the call.
	 */
	public BookPage(Context context, int pageType, int index, boolean selected, String themeName, int source, int layoutCode) {
		this.pageType = pageType;
		this.index = index;
		// The two checks together subtract 11 once from any index above 11, whatever layoutCode
		// is, so 14 becomes 3.
		if (this.index > 11 && layoutCode != 1) {
			this.index -= 11;
		}
		if (this.index > 11 && layoutCode == 1) {
			this.index -= 11;
		}
		this.selected = selected;
		this.themeName = themeName;
		this.source = source;
		this.layoutCode = layoutCode;
		loadXml(context);
	}

	/**
	 * Used when only the page kind and layout are known; index and selected are not set here.
	 */
	public BookPage(Context context, int pageType, int layoutCode, String themeName, int source) {
		this.pageType = pageType;
		this.layoutCode = layoutCode;
		this.themeName = themeName;
		this.source = source;
		// A layoutCode above 10 is replaced by source, so layoutCode 11 with source 3 loads the
		// files chosen for code 3.
		if (layoutCode > 10) {
			this.layoutCode = source;
		}
		loadXml(context);
	}

	/**
	 * Like the previous constructor except that source is not stored, so it keeps its default of 1
	 * and templates come from assets.
	 */
	public BookPage(Context context, int pageType, int layoutCode, String themeName, int source, int imageIndex) {
		this.pageType = pageType;
		this.layoutCode = layoutCode;
		this.themeName = themeName;
		if (layoutCode > 10) {this.layoutCode = source;}
		loadXml(context);
	}

	/**
	 * Rebuilds a page from saved ProjectPage data, then copies the saved text settings onto the freshly
	 * loaded template frames by position. Copying stops at the smaller of the two counts. The
	 * ProjectPage text fields are stored under different names: color carries the text,
	 * text/bold/fontFamily carry red/green/blue, and posX/posY carry the alignment and font name.
	 */
	public BookPage(Context context, ProjectPage page, int layoutCode, String themeName, int source, boolean isCover) {
		// Fields from the saved page are copied first; themeName and source are then overwritten
		// by the arguments, so the values taken from page.name and page.imageIndex do not survive.
		timestamp = page.timestamp;
		pageType = page.pageType;
		index = page.index;
		this.themeName = page.name;
		this.source = page.imageIndex;
		selected = page.selected;
		restoreSaved = false;
		savedPath = "";
		rotation = page.rotation;
		layoutId = page.layoutId;
		// The saved image list is assigned by reference, so later changes to images here also
		// change page.images.
		images = page.images;
		fileName = page.fileName;
		this.layoutCode = layoutCode;
		this.themeName = themeName;
		this.source = source;
		this.isCover = isCover;
		// Loading comes after isCover and the other fields above are set, because the path choice
		// and TextFrame parsing read them.
		loadXml(context);
		// With no saved texts the template text stays; if rotation is 1, empty date-style frames
		// take their text from photo labels instead.
		if (page.texts.size() == 0) {
			if (page.rotation == 1) {
				applyCaptions();
			}
			return;
		}
		// Saved texts are applied by index; saved entries beyond the template's frame count are
		// dropped, and extra frames keep template values.
		for (int i = 0 ; i < page.texts.size(); i ++) {
			if(i >= textFrames.size()) {
				break;
			}
			if(textFrames.get(i).text == null || textFrames.get(i).text.length() < 1) 
				textFrames.get(i).text = page.texts.get(i).text;
			// Template text is kept when present, and only an empty frame takes the saved text.
			// The color int is split into channels with android.graphics.Color, so a saved
			// 0xFF0A141E gives red 10, green 20, blue 30.
			textFrames.get(i).red = android.graphics.Color.red(page.texts.get(i).color);
			textFrames.get(i).green = android.graphics.Color.green(page.texts.get(i).color);
			textFrames.get(i).blue = android.graphics.Color.blue(page.texts.get(i).color);
			// Position, size, style, type, alignment, font and group all come from the saved entry
			// and replace the template's values.
			textFrames.get(i).left = page.texts.get(i).posX;
			textFrames.get(i).top = page.texts.get(i).posY;
			textFrames.get(i).width = page.texts.get(i).width;
			textFrames.get(i).height = page.texts.get(i).height;
			textFrames.get(i).style = page.texts.get(i).sortKey;
			textFrames.get(i).frameType = page.texts.get(i).type;
			textFrames.get(i).align = page.texts.get(i).alignment;
			textFrames.get(i).fontSize = page.texts.get(i).fontSize;
			textFrames.get(i).group = page.texts.get(i).caption;
			textFrames.get(i).fontName = page.texts.get(i).fontName;
		}
	}	

	/**
	 * Empty page used by copy2; no template is loaded, so pageNode is null and the frame lists
	 * start empty.
	 */
	public BookPage() {
		
	}

	public String getXmlPath() {
		return xmlPath;
	}

	/**
	 * Reads the width attribute of the page node through NodeAndFile.floatAttribute; 0 before any
	 * successful load.
	 */
	public float getWidth() {
		if (pageNode == null) {
			return 0;
		}
		return NodeAndFile.floatAttribute(pageNode, "width");
	}

	/**
	 * Same as getWidth for the height attribute.
	 */
	public float getHeight() {
		if (pageNode == null) {
			return 0;
		}
		return NodeAndFile.floatAttribute(pageNode, "height");
	}

	/**
	 * Returns the filename attribute of the background image, or null when the page has none.
	 */
	public String getBackgroundFileName() {
		if (backgroundNode != null) {
			return ListUtil.getAttributeText(backgroundNode, "filename");
		}
		return null;
	}


	/**
	 * Resets every parsed field, picks a template path from pageType, layoutCode, themeName,
	 * selected and isCover, parses it, and fills the frame and image lists from the page element's
	 * children. IO and parser errors are only printed, so after a failed load the lists stay empty
	 * and xmlPath may still hold the path that failed.
	 */
	public void loadXml(Context context) {
		try {
			// Clearing first makes repeated calls replace the lists rather than append to them.
			textFrames.clear();
			imageFrames.clear();
			images2.clear();
			backgroundNode = null;
			pageNode = null;
			xmlPath = "";
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputStream is;
			// For a cover, layoutCode picks the size prefix. Codes 3, 5, 2, 6 and 8 also switch
			// between cover001 and preview001 on isCover. E.g. theme t, layoutCode 5 and isCover
			// false give theme/t/xml/10x10_app_t_preview001.xml.
			if (pageType == 1) { // 표지
				if (layoutCode == 3) {
					if (isCover) {
						xmlPath = "theme/" + themeName + "/xml/8x8_app_" + themeName + "_cover001.xml";
					}
					else {
						xmlPath = "theme/" + themeName + "/xml/8x8_app_" + themeName + "_preview001.xml";
					}
				}
				else if (layoutCode == 5) {
					if (isCover) {
						xmlPath = "theme/" + themeName + "/xml/10x10_app_" + themeName + "_cover001.xml";
					}
					else {
						xmlPath = "theme/" + themeName + "/xml/10x10_app_" + themeName +"_preview001.xml";
					}
				}				
				else if (layoutCode == 2) {
					if (isCover) {
						xmlPath = "theme/" + themeName + "/xml/6x8_app_" + themeName + "_cover001.xml";
					}
					else {
						xmlPath = "theme/" + themeName + "/xml/6x8_app_" + themeName + "_preview001.xml";
					}
				}
				else if (layoutCode == 4) {
					xmlPath = "theme/" + themeName + "/xml/6x6_app_" + themeName + "_cover001.xml";
				}	
				else if (layoutCode == 1) {
					xmlPath = "theme/" + themeName + "/xml/5x7_app_" + themeName + "_cover001.xml";
				}
				else if (layoutCode == 7) {
					xmlPath = "theme/" + themeName + "/xml/6x8S_app_" + themeName + "_cover001.xml";
				}
				else if (layoutCode == 6) {
					if (isCover) {
						xmlPath = "theme/" + themeName + "/xml/6x6H_app_" + themeName + "_cover001.xml";
					}
					else {
						xmlPath = "theme/" + themeName + "/xml/6x6H_app_" + themeName +"_preview001.xml";
					}
				}
				else if (layoutCode == 9) {
					xmlPath = "theme/" + themeName + "/xml/8x8S_app_" + themeName + "_cover001.xml";
				}
				else if (layoutCode == 8) {
					if (isCover) {
						xmlPath = "theme/" + themeName + "/xml/12x12H_app_" + themeName + "_cover001.xml";
					}	
					else {
						xmlPath = "theme/" + themeName + "/xml/12x12H_app_" + themeName +"_preview001.xml";
					}
				}
				else if (layoutCode == 11) {
					// Calendar covers use a format string with a fixed 0 suffix, giving
					// calendar/desk/t/cover_0.xml for theme t.
					xmlPath = String.format("calendar/desk/%s/cover_%d.xml", themeName, 0);					
				}
				else if (layoutCode == 33) {
				xmlPath = String.format("calendar/mini/%s/cover_%d.xml", themeName, 0);					
				}					
			}
			else if (pageType == 2) { // 프롤로그

				// Prolog pages use 10x10 files for this group of layout codes and 8x11 files for
				// all others; unselected prologs use a shared off template outside the theme
				// folder.
				if (layoutCode == 3 || layoutCode == 9 || layoutCode == 4 || layoutCode == 6 || layoutCode == 5 || layoutCode == 8) {
					if (selected) {
						xmlPath = "theme/" + themeName +"/xml/10x10_app_" + themeName + "_prolog001.xml";
					} else {
						xmlPath = "theme/off/10x10_app_01_prolog_off001.xml";
					}
				} else {

					if (selected) {
						xmlPath = "theme/" + themeName +"/xml/8x11_app_" + themeName + "_prolog001.xml";
					}
					else {
						xmlPath = "theme/off/8x11_app_01_prolog_off001.xml";
					}
				}
			}
			else if (pageType == 3) { // 에필로그

				// Unlike the prolog, an unselected epilog stays in the theme folder and uses an
				// epilog_off001 file.
				if (layoutCode == 3 || layoutCode == 9 || layoutCode == 4 || layoutCode == 6 || layoutCode == 5 || layoutCode == 8) {
					if (selected) {
						xmlPath = "theme/" + themeName + "/xml/10x10_app_" + themeName + "_epilog001.xml";
					}
					else {
						xmlPath = "theme/" + themeName + "/xml/10x10_app_" + themeName + "_epilog_off001.xml";
					}	
				}
				else {
					if (selected) {
						xmlPath = "theme/" + themeName +"/xml/8x11_app_" + themeName + "_epilog001.xml";
					}
					else {
						xmlPath = "theme/" + themeName +"/xml/8x11_app_" + themeName + "_epilog_off001.xml";
					}
				}
			}
			else if (pageType == 4) { // 특수 표지
				// Special covers: codes 3, 5, 2 and 8 use preview_s001 files and codes 4, 1, 7, 6
				// and 9 use cover_s001; any other layoutCode leaves xmlPath empty.
				if (layoutCode == 3) {
					xmlPath = "theme/" + themeName + "/xml/8x8_app_" + themeName + "_preview_s001.xml";
				}
				else if (layoutCode == 5) {
					xmlPath = "theme/" + themeName + "/xml/10x10_app_" + themeName + "_preview_s001.xml";
				}				
				else if (layoutCode == 2) {
					xmlPath = "theme/" + themeName + "/xml/6x8_app_" + themeName + "_preview_s001.xml";
					}
				else if (layoutCode == 4) {
					xmlPath = "theme/" + themeName + "/xml/6x6_app_" + themeName + "_cover_s001.xml";
				}	
				else if (layoutCode == 1) {
					xmlPath = "theme/" + themeName + "/xml/5x7_app_" + themeName + "_cover_s001.xml";
				}
				else if (layoutCode == 7) {
					xmlPath = "theme/" + themeName + "/xml/6x8S_app_" + themeName + "_cover_s001.xml";
				}
				else if (layoutCode == 6) {
					xmlPath = "theme/" + themeName + "/xml/6x6H_app_" + themeName + "_cover_s001.xml";
				}
				else if (layoutCode == 9) {
					xmlPath = "theme/" + themeName + "/xml/8x8S_app_" + themeName + "_cover_s001.xml";
				}
				else if (layoutCode == 8) {
					xmlPath = "theme/" + themeName + "/xml/12x12H_app_" + themeName + "_preview_s001.xml";
				}
			}				
			else if (pageType == 0) {
				// Body templates are numbered after wrapping once by 11: an index of 14 gives
				// pageNo 3 and, through the %03d pattern, a name ending in _page003.xml.
				int pageNo = index > 11 ? index - 11 : index;
				if (layoutCode == 3 || layoutCode == 9 || layoutCode == 4 || layoutCode == 6 || layoutCode == 5 || layoutCode == 8) {
					if (selected) {					
						xmlPath = String.format("theme/" + themeName +"/xml/10x10_app_" + themeName + "_page" + "%03d.xml", pageNo);
					}
					else {
						xmlPath = String.format("theme/off/10x10_app_01_page_off" + "%03d.xml", pageNo);
					}
				}
				else {
					if (selected) {					
						xmlPath = String.format("theme/" + themeName +"/xml/8x11_app_" + themeName + "_page" + "%03d.xml", pageNo);
					}
					else {
						xmlPath = String.format("theme/off/8x11_app_01_page_off" + "%03d.xml", pageNo);
					}
				}
			}
			// Unselected body and prolog pages use shared off templates shipped in assets, so they
			// ignore source; all other pages follow source.
			if (source == 1 || (!selected && (pageType == 0 || pageType == 2))) {				
					is = context.getAssets().open(xmlPath);
			} else {
				is = new FileInputStream(StoragePaths.appDataPath + xmlPath);
			}
			document = builder.parse(is);
			Element docElement = document.getDocumentElement();
			NodeList docNodes = docElement.getChildNodes();
			// Only the first book element and, inside it, the first page element are used; later
			// ones are ignored.
			for (int i = 0; i < docNodes.getLength(); i++) {
				Node bookNode = docNodes.item(i);
				if (bookNode.getNodeType() == Node.ELEMENT_NODE && bookNode.getNodeName().equals("book")) {
					NodeList bookNodes = bookNode.getChildNodes();
					for (int j = 0; j < bookNodes.getLength(); j ++) {
						Node node2 = bookNodes.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("page")) {
							pageNode = node2;
							break;
						}
					}
					break;
				}
			}
			// Child elements are sorted by name. The image with src res:background becomes
			// backgroundNode, other images go to images2, and textFrame and imageFrame elements
			// become frames in document order. Every image element must carry a src attribute
			// here.
			NodeList pageNodes = pageNode.getChildNodes();
			for (int i = 0; i < pageNodes.getLength(); i ++) {
				Node node3 = pageNodes.item(i);
				if (node3.getNodeType() == Node.ELEMENT_NODE) {
					if (node3.getNodeName().equals("image") && node3.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
						backgroundNode = node3;
					} else if (node3.getNodeName().equals("image")) {
						ImageElement imageElement = new ImageElement(node3);
						images2.add(imageElement);
					}
					if (node3.getNodeName().equals("textFrame")) {  // 텍스트
						TextFrame textFrame = new TextFrame(node3);
						textFrames.add(textFrame);
					}
					if (node3.getNodeName().equals("imageFrame")) {  // 이미지
						ImageFrame imageFrame = new ImageFrame(node3);
						imageFrames.add(imageFrame);
					}
				}
			}
				
			// The saved file path is used as given. Only its text and image frames are read;
			// backgroundNode and images2 stay from the template.
			if (restoreSaved) {
				textFrames.clear();
				imageFrames.clear();
				xmlPath = savedPath;
				is = new FileInputStream(xmlPath);
				document = builder.parse(is);
				Element docElement2 = document.getDocumentElement();
				NodeList docNodes2 = docElement2.getChildNodes();
				for (int i = 0; i < docNodes2.getLength(); i++) {
					Node bookNode = docNodes2.item(i);
					if (bookNode.getNodeType() == Node.ELEMENT_NODE && bookNode.getNodeName().equals("book")) {
						NodeList bookNodes = bookNode.getChildNodes();
						for (int j = 0; j < bookNodes.getLength(); j++) {
							Node node2 = bookNodes.item(j);
							if (node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("page")) {
								pageNode = node2;
								break;
							}
						}
						break;
					}
				}

				NodeList pageNodes2 = pageNode.getChildNodes();
				for (int i = 0; i < pageNodes2.getLength(); i++) {
					Node node3 = pageNodes2.item(i);
					if (node3.getNodeType() == Node.ELEMENT_NODE) {
						if (node3.getNodeName().equals("textFrame")) {  // 텍스트
							TextFrame textFrame = new TextFrame(node3);
							textFrames.add(textFrame);
						}
						if (node3.getNodeName().equals("imageFrame")) {  // 이미지
							ImageFrame imageFrame = new ImageFrame(node3);
							imageFrames.add(imageFrame);
						}
					}
				}
				// Grows images with null slots up to the new frame count and inserts a matching
				// null into the activity's photoBook.images, so the two lists stay aligned;
				// context must be a PhotoBookCurlActivity here.
				for (int i = 0; i < imageFrames.size(); i ++) {
					if(i >= images.size()) {
						images.add(null);
        	            if (pageType != 3) {
        	            	// The insert position is the count of images on pages 0 through index
        	            	// in PhotoBookCurlActivity.pages, plus i. E.g. pages with 2 and 3
        	            	// images, index 1 and i 0 give 5; a position past the end appends
        	            	// instead, and epilog pages (pageType 3) always append.
        	            	int imageCount = 0;
        	            	for (int j = 0; j < index + 1; j ++) {
        	            		imageCount += PhotoBookCurlActivity.pages.get(j).images.size();
        	            	}
        	            	if(imageCount + i < ((PhotoBookCurlActivity)context).photoBook.images.size()) {
        	                    ((PhotoBookCurlActivity)context).photoBook.images.insertElementAt(null, imageCount + i);
        	            	}
        	            	else {
         	                ((PhotoBookCurlActivity)context).photoBook.images.add(null);
        	            	}
        	            }
        	            else {
        	                ((PhotoBookCurlActivity)context).photoBook.images.add(null);
        	            }
		                
					}
				}
				// Shrinks in the other direction: each image beyond the new frame count has its
				// photoBook entry removed, from the highest index down so earlier positions stay
				// valid; epilog pages remove from the end of photoBook.images.
				for (int i = images.size() - 1; i >= imageFrames.size(); i --){
					if (pageType != 3) {
						int imageCount = 0;
						for (int j = 0; j < index + 1; j ++) {
							imageCount += PhotoBookCurlActivity.pages.get(j).images.size();
						}
		            	((PhotoBookCurlActivity)context).photoBook.images.remove(imageCount + i);
		            }
		            else {
		            	((PhotoBookCurlActivity)context).photoBook.images.remove(((PhotoBookCurlActivity)context).photoBook.images.size() - 1);
		            }
				}

				// Surplus entries leave images only after photoBook is updated, because the loop
				// above takes its range from images.size().
				for (int i = images.size() - 1; i >= imageFrames.size(); i --){
					images.remove(i);
				}
			}		
			
			// Applies stored geometry to frames whose photo has positive hue and blur: contrast,
			// saturation, hue and blur supply left, top, width and height, and hasImage is set.
			// Slots with no photo, or without both values, keep the template geometry.
			for (int i = 0; i < imageFrames.size(); i ++) {
				if (images.size() <= i || images.get(i) == null) {
					continue;
				}
				if (images.get(i).hue > 0 && images.get(i).blur > 0) {
					imageFrames.get(i).hasImage = true;
					imageFrames.get(i).left = images.get(i).contrast;
					imageFrames.get(i).top = images.get(i).saturation;
					imageFrames.get(i).width = images.get(i).hue;
					imageFrames.get(i).height = images.get(i).blur;
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		}
	}

	/**
	 * Re-parses the template for a new index, theme and source but rebuilds only backgroundNode
	 * and images2, so the existing text and image frames and their edits are kept. Unlike loadXml,
	 * the cover choice between cover001 and preview001 follows source == 1 rather than isCover.
	 */
	public void reloadPage(Context context, int index, String themeName, int source) {
		// An index above 11 wraps once and is stored, so 20 becomes 9 and is used directly in the
		// page file name.
		this.index = index > 11 ? index - 11 : index;
		this.themeName = themeName;
		this.source = source;
		try {
			images2.clear();
			backgroundNode = null;
			pageNode = null;
			xmlPath = "";
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputStream is;
			if (pageType == 1) { // 표지
				if (layoutCode == 3) {
					if (source == 1) {
						xmlPath = "theme/" + themeName + "/xml/8x8_app_" + themeName + "_cover001.xml";
					}
					else {
						xmlPath = "theme/" + themeName + "/xml/8x8_app_" + themeName + "_preview001.xml";
					}
				}
				else if (layoutCode == 5) {
					if (source == 1) {
						xmlPath = "theme/" + themeName + "/xml/10x10_app_" + themeName + "_cover001.xml";
					}
					else {
						xmlPath = "theme/" + themeName + "/xml/10x10_app_" + themeName +"_preview001.xml";
					}
				}
				else if (layoutCode == 2) {
					if (source == 1) {
						xmlPath = "theme/" + themeName + "/xml/6x8_app_" + themeName + "_cover001.xml";
					}
					else {
						xmlPath = "theme/" + themeName + "/xml/6x8_app_" + themeName +"_preview001.xml";
					}
				}
				else if (layoutCode == 4) {
					xmlPath = "theme/" + themeName + "/xml/6x6_app_" + themeName + "_cover001.xml";
				}	
				else if (layoutCode == 1) {
					xmlPath = "theme/" + themeName + "/xml/5x7_app_" + themeName + "_cover001.xml";
				}
				else if (layoutCode == 7) {
					xmlPath = "theme/" + themeName + "/xml/6x8S_app_" + themeName + "_cover001.xml";
				}
				else if (layoutCode == 6) {
					if (source == 1) {
						xmlPath = "theme/" + themeName + "/xml/6x6H_app_" + themeName + "_cover001.xml";
					}
					else {
						xmlPath = "theme/" + themeName + "/xml/6x6H_app_" + themeName +"_preview001.xml";
					}
				}
				else if (layoutCode == 9) {
					xmlPath = "theme/" + themeName + "/xml/8x8S_app_" + themeName + "_cover001.xml";
				}
				else if (layoutCode == 8) {
					if (source == 1) {
						xmlPath = "theme/" + themeName + "/xml/12x12H_app_" + themeName + "_cover001.xml";
					}	
					else {
						xmlPath = "theme/" + themeName + "/xml/12x12H_app_" + themeName +"_preview001.xml";
					}
				}
				else if (layoutCode == 11) {
					xmlPath = String.format("calendar/desk/%s/cover_%d.xml", themeName, 0);					
				}
				else if (layoutCode == 33) {
				xmlPath = String.format("calendar/mini/%s/cover_%d.xml", themeName, 0);					
				}					
			}
			else if (pageType == 2) { // 프롤로그

				if (layoutCode == 3 || layoutCode == 9 || layoutCode == 4 || layoutCode == 6 || layoutCode == 5 || layoutCode == 8) {
					if (selected) {
						xmlPath = "theme/" + themeName +"/xml/10x10_app_" + themeName + "_prolog001.xml";
					} else {
						xmlPath = "theme/off/10x10_app_01_prolog_off001.xml";
					}
				} else {

					if (selected) {
						xmlPath = "theme/" + themeName +"/xml/8x11_app_" + themeName + "_prolog001.xml";
					}
					else {
						xmlPath = "theme/off/8x11_app_01_prolog_off001.xml";
					}
				}
			}

			else if (pageType == 3) { // 에필로그
				if (layoutCode == 3 || layoutCode == 9 || layoutCode == 4 || layoutCode == 6 || layoutCode == 5 || layoutCode == 8) {
					if (selected) {
						xmlPath = "theme/" + themeName + "/xml/10x10_app_" + themeName + "_epilog001.xml";
					}
					else {
						xmlPath = "theme/" + themeName + "/xml/10x10_app_" + themeName + "_epilog_off001.xml";
					}
				}
				else {
					if (selected) {
						xmlPath = "theme/" + themeName +"/xml/8x11_app_" + themeName + "_epilog001.xml";
					}
					else {
						xmlPath = "theme/" + themeName +"/xml/8x11_app_" + themeName + "_epilog_off001.xml";
					}
				}
			}
			else if (pageType == 4) { // 특수 표지
				// Special covers get their size prefix from PageRenderer.getSizeLabel; a cover
				// type code other than H takes the preview_s001 file, and H takes cover_s001.
				if (!PageRenderer.getCoverTypeCode(layoutCode).equals("H")) {
					xmlPath = String.format("theme/%s/xml/%s_app_%s_preview_s001.xml", themeName, PageRenderer.getSizeLabel(layoutCode), themeName);
				}
				else {
					xmlPath = String.format("theme/%s/xml/%s_app_%s_cover_s001.xml", themeName, PageRenderer.getSizeLabel(layoutCode), themeName);
				}
			}				
			else if (pageType == 0) {
				if (layoutCode == 3 || layoutCode == 9 || layoutCode == 4 || layoutCode == 6 || layoutCode == 5 || layoutCode == 8) {
					if (selected) {					
						xmlPath = String.format("theme/" + themeName +"/xml/10x10_app_" + themeName + "_page" + "%03d.xml", this.index);
					}
					else {
						xmlPath = String.format("theme/off/10x10_app_01_page_off" + "%03d.xml", this.index);
					}
				}
				else {
					if (selected) {	
						xmlPath = String.format("theme/" + themeName +"/xml/8x11_app_" + themeName + "_page" + "%03d.xml", this.index);
					}
					else {
						xmlPath = String.format("theme/off/8x11_app_01_page_off" + "%03d.xml", this.index);
					}
				}
			}
			// Same source rule as loadXml: unselected body and prolog pages always read from
			// assets.
			if (source == 1 || (!selected && (pageType == 0 || pageType == 2))) {
				is = context.getAssets().open(xmlPath);
			} else {
				is = new FileInputStream(StoragePaths.appDataPath + xmlPath);
			}
			document = builder.parse(is);
			Element docElement = document.getDocumentElement();
			NodeList docNodes = docElement.getChildNodes();
			for (int i = 0; i < docNodes.getLength(); i++) {
				Node bookNode = docNodes.item(i);
				if (bookNode.getNodeType() == Node.ELEMENT_NODE && bookNode.getNodeName().equals("book")) {
					NodeList bookNodes = bookNode.getChildNodes();
					for (int j = 0; j < bookNodes.getLength(); j ++) {
						Node node2 = bookNodes.item(j);
						if (node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("page")) {
							pageNode = node2;
							break;
						}
					}
					break;
				}
			}
			NodeList pageNodes = pageNode.getChildNodes();
			this.images2.clear();
			for (int i = 0; i < pageNodes.getLength(); i ++) {
				Node node3 = pageNodes.item(i);
				if (node3.getNodeType() == Node.ELEMENT_NODE) {
					if (node3.getNodeName().equals("image") && node3.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
						backgroundNode = node3;
					} else if (node3.getNodeName().equals("image")) {
						ImageElement imageElement = new ImageElement(node3);
						images2.add(imageElement);
					}
			
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		}
	}
	
	/**
	 * Fills empty date-style text frames (style 10) with the label of the photo paired with the
	 * first image frame of the same group. Frames are matched by group string and photos by that
	 * image frame's position, so images needs an entry at that position. E.g. a date frame in
	 * group leftphoto that pairs with image frame 0 takes images.get(0).label.
	 */
	public void applyCaptions() {
		for (int i = 0; i < textFrames.size(); i ++) {
			TextFrame textFrame = textFrames.get(i);
			if (textFrame.style == 10) {
				for (int j = 0; j < imageFrames.size(); j ++) {
					if (imageFrames.get(j).group.equals(textFrame.group)) {	
						// Only the first image frame of a matching group is tried; a null photo
						// there ends the search and leaves the text unchanged.
						if (images.get(j) == null) {
							break;
						}
						if (textFrame.text == null || textFrame.text.equals("")) {
							textFrame.text = images.get(j).label;
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Base for parsed shapes: keeps the source node and reads its x, y, width and height
	 * attributes as floats. As an inner class, each instance belongs to a BookPage.
	 */
	public class ShapeElement implements Serializable {
		public Node element;
		public float left;
		public float top;
		public float width;
		public float height;
		
		/**
		 * Used by copy2 for new frames; the node stays null and the geometry stays at 0.
		 */
		public ShapeElement(){
		}
		
		public ShapeElement(Node element) {
			this.element = element;
			left = NodeAndFile.floatAttribute(element, "x");
			top = NodeAndFile.floatAttribute(this.element, "y");
			width = NodeAndFile.floatAttribute(this.element, "width");
			height = NodeAndFile.floatAttribute(this.element, "height");
		}
	}
	
	/**
	 * Adds the filename attribute of a decorative image element to the shape geometry.
	 */
	public class ImageElement extends ShapeElement {
		public String filename;
		
		public ImageElement(Node element) {
			super(element);
			filename = ListUtil.getAttributeText(element, "filename");
		}
	}
	
	/**
	 * Text box parsed from a textFrame element. frameType and style classify its role, group ties
	 * date frames to image frames, and the text child supplies content, color, size and alignment.
	 */
	public class TextFrame extends ShapeElement {
		public String text = "";
		/**
		 * -1 means no role has been found yet; the cover fallback in the constructor tests for it.
		 */
		public int frameType = -1;
		public Align align = Align.CENTER;
		public String verticalAlign = "middle";
		public String fontName = "nanumgothic";
		public int fontSize = 14;
		public String group = "";
		/**
		 * 10 is set by the date roles and by a type:date option and marks frames that
		 * applyCaptions may fill; 9 is the writing default.
		 */
		public int style = 9;
		/**
		 * Parsed from the color entry of the text style; 0 when it is absent.
		 */
		public int red, green, blue;
		
		public TextFrame() {
			super();
		}
		public TextFrame(Node element) {
			super(element);
			try {
				// The publogapp value sets the role codes, and unknown values leave the defaults.
				// Left and right shooting-date labels give frameType 3 and 4 with style 10 and
				// groups leftphoto and rightphoto. Writing labels give 1 or 2 with style 9,
				// horizontal and vertical titles give 5 and 6, author gives 7 and creation date
				// gives 8.
				if (element.getAttributes().getNamedItem("publogapp") != null) {
					String t_textType = this.element.getAttributes().getNamedItem("publogapp").getTextContent();
					if (t_textType.equals("왼쪽촬영일")) {
						frameType = 3;
						style = 10;
						group = "leftphoto";
					} else if (t_textType.equals("왼쪽글쓰기")) {
						frameType = 1;
						style = 9;
					} else if (t_textType.equals("오른쪽촬영일")) {
						frameType = 4;
						style = 10;
						group = "rightphoto";
					} else if (t_textType.equals("오른쪽글쓰기")) {
						frameType = 2;
						style = 9;
					} else if (t_textType.equals("가로제목")) {
						frameType = 5;
						style = 5;
					} else if (t_textType.equals("세로제목")) {
						frameType = 6;
						style = 6;
					} else if (t_textType.equals("글쓰기")) {
						frameType = 1;
						style = 9;
					} else if (t_textType.equals("지은이")) {
						frameType = 7;
						style = 7;
					} else if (t_textType.equals("만든일")) {
						frameType = 8;
						style = 8;
					}
				}
				// Options are semicolon-separated name:value pairs applied after publogapp, so
				// they override it. E.g. group:a;type:date gives group a and style 10, and any
				// other type gives 9; parsing stops at the first entry without a colon.
				if (element.getAttributes().getNamedItem("publogapp_option") != null) {
					String t_options = element.getAttributes().getNamedItem("publogapp_option").getTextContent();
					String[] options = t_options.split(";");
					for (int i = 0; i < options.length; i ++) {
						String[] option = options[i].split(":");
						if (option.length < 2) {
							break;
						}
						String name = option[0];
						String value = option[1];
						if (name.equals("group")) {
							group = value;
						}
						if (name.equals("type")) {
							if (value.equals("date")) {
								style = 10;
							}
							else {
								style = 9;
							}
						}
					}
				}
				// With neither attribute, a frame on an epilog page (pageType 3) gets frameType
				// and style 11; this reads the enclosing page's pageType.
				if (element.getAttributes().getNamedItem("publogapp_option") == null && element.getAttributes().getNamedItem("publogapp") == null) {
					if (pageType == 3) {
						frameType = 11;
						style = 11;
					}
				}
				// On a cover still without a role, the angle attribute decides: 0 after truncation
				// to int makes a horizontal title (5), anything else a vertical one (6); e.g. an
				// angle of 0.7 truncates to 0.
				if (frameType == -1 && pageType == 1) { // app 속성에 정보가 없는 경우 각도로 판단
					int rotation = (int)Float.parseFloat(element.getAttributes().getNamedItem("angle").getTextContent());
					if (rotation == 0) {
						frameType = 5;
						style = 5;
					}
					else {
						frameType = 6;
						style = 6;
					}
				}
				// Each text child overwrites the content and style values, so the last one wins.
				NodeList docNodes = element.getChildNodes();
				for (int i = 0; i < docNodes.getLength(); i++) {
					Node textNode = docNodes.item(i);
					if (textNode.getNodeType() == Node.ELEMENT_NODE && textNode.getNodeName().equals("text")) {				
						text = textNode.getTextContent();	
						// The style attribute is split on semicolons and colons. E.g.
						// color:rgb(10,20,30);font-size:12.5;text-align:left gives red 10, green
						// 20, blue 30, fontSize 12 and LEFT; the color value is cut between the
						// parentheses and split on commas.
						String t_style = textNode.getAttributes().getNamedItem("style").getTextContent();
						String[] t_styleInfo = t_style.split(";");
		                String value, key;
		                String[] t_temp;
		                for (String t_str: t_styleInfo) {
		                	t_temp = t_str.split(":");
		                	key = t_temp[0];
		                	if (key.equals("color")) {
		            			value = t_temp [1].split("\\(")[1].split("\\)")[0];
		                		String[] numbers = value.split(",");
		                		red = Integer.parseInt(numbers[0]);
		                		green = Integer.parseInt(numbers[1]);
		                		blue = Integer.parseInt(numbers[2]);
		                	}
		                	else if (key.equals("font-size")) {
		                		fontSize = (int)Float.parseFloat(t_temp [1]);
		                	}
		                	else if (key.equals("text-align")) {
		                		value = t_temp [1];
		                		// Only left and right change align; any other value leaves the
		                		// default CENTER.
		                		if (value.equals("left")) {
		                			align = Align.LEFT;
		                		}
		                		else if (value.equals("right")) {
		                			align = Align.RIGHT;
		                		}
		                	}
		                	else if (key.equals("vertical-align")) {
		                		value = t_temp [1];
		                		// The vertical-align value is stored as written, with no check
		                		// against known values.
		                		verticalAlign = value;
		                	}
		                }
					}
				}
			}
			catch (Exception e) {
				// Any failure, such as a missing style or angle attribute, is printed and leaves
				// the fields set up to that point.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Photo slot parsed from an imageFrame element; its group links it to date text frames in
	 * applyCaptions.
	 */
	public class ImageFrame extends ShapeElement {	
		public boolean hasImage = false;
		/** Set once the user has moved or resized the photo inside this frame. */
		public boolean resized = false;
		public String group = "";
		public ImageFrame(){
			super();
		}
		public ImageFrame(Node element) {
			super(element);
			// A publogapp value equal to the left-photo label gives leftphoto; any other value
			// gives rightphoto.
			if (element.getAttributes().getNamedItem("publogapp") != null) {
				if (CountTextFormatter.attributeEquals(this.element, "publogapp", "왼쪽사진")) {
					group = "leftphoto";
				} else {
					group = "rightphoto";
				}
			}
			// A group option overrides that; as in TextFrame, parsing stops at the first entry
			// without a colon.
			if (element.getAttributes().getNamedItem("publogapp_option") != null) {
				String t_options = element.getAttributes().getNamedItem("publogapp_option").getTextContent();
				String[] options = t_options.split(";");
				for (int i = 0; i < options.length; i ++) {
					String[] option = options[i].split(":");
					if (option.length < 2) {
						break;
					}
					String name = option[0];
					String value = option[1];
					if (name.equals("group")) {
						group = value;
					}
				}
			}
	}
		}

}
