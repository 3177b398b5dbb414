/*
 * Downloads an XML book configuration from a fixed address and fills the two public lists from it.
 * The constructor runs loadConfig at once, so both lists are ready when construction returns.
 * loadConfig parses the stream into a DOM tree and looks only at book_product_list elements under
 * the root. Each cover_range child becomes a BookElement in covers, and each product child becomes
 * a BookData in products, both in document order. On the three caught exception types the lists
 * keep whatever was added before the failure.
 */
package app.dravelin.ui;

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

import app.render.AppUtils;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookData.BookAttribute;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.BookElement.ElementOffset;

public class BookConfigLoader {
	public BookConfigLoader(Context context)
	{
		// Field initializers run before this body, so covers and products already exist when
		// loadConfig adds to them.
		loadConfig(context);
	}
	
	public ArrayList<BookData> products = new ArrayList<BookData>();
	public ArrayList<BookElement> covers = new ArrayList<BookElement>();
	
	/**
	 * Appends to the lists without clearing them first, so a second call adds a second copy of
	 * every entry.
	 */
	public void loadConfig(Context context)
	{
		// download server file
		AppUtils.getServerUrl(context);
		String fileUrl = "https://app100.example/download/dravelin/book_config_s2.xml";
	
		InputStream downloadedIn = null;
		try {
			// A null stream skips parsing entirely and leaves both lists empty.
			downloadedIn = AppUtils.openUrlStream(fileUrl);
			if (downloadedIn != null) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// external entities stay unresolved where the parser supports it
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
					// parser without these features
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(downloadedIn);
	     	 
				// Child nodes include whitespace text nodes, which the ELEMENT_NODE checks below
				// skip.
				NodeList productCategory = doc.getDocumentElement().getChildNodes();
	     	 			
				for (int i = 0; i < productCategory.getLength(); i++)
				{
					if (productCategory.item(i).getNodeType() == Node.ELEMENT_NODE)
					{
						if (productCategory.item(i).getNodeName().equals("book_product_list")) {
										
							NodeList product = productCategory.item(i).getChildNodes();
							for (int j =0; j < product.getLength(); j++)
							{
								// A fresh BookElement is made for every child, but it reaches
								// covers only when the child is a cover_range element.
								BookElement  be = new   BookElement ();
								ArrayList<ElementOffset> elementOff = new ArrayList<ElementOffset> ();
								elementOff.clear();
										
								if (product.item(j).getNodeType() == Node.ELEMENT_NODE)
								{
									if (product.item(j).getNodeName().equals("cover_range")) {
										Element e = (Element)product.item(j);
												
										be.kind = e.getAttribute("id");
										// getAttribute returns an empty string for a missing
										// attribute. When edit_width is present, edit_height is
										// read as well, and an empty or non-numeric edit_height
										// makes Float.valueOf throw NumberFormatException, which
										// none of the catch blocks below handle.
										if (e.getAttribute("edit_width")  != null &&	!e.getAttribute("edit_width").equals(""))
										{
											be.posX = Float.valueOf(e.getAttribute("edit_width"));
											be.posY = Float.valueOf(e.getAttribute("edit_height"));
										}
										NodeList innerProduct = product.item(j).getChildNodes();
										for (int k = 0; k < innerProduct.getLength(); k++)
										{
											if (innerProduct.item(k).getNodeType() == Node.ELEMENT_NODE) 
											{
												if (innerProduct.item(k).getNodeName().equals("range_info")) {																			
													ElementOffset eo = new ElementOffset();
													Element attr = (Element) innerProduct.item(k);
													// Each range_info child needs numeric range, width
													// and height attributes. For example, range="2"
													// width="10.5" height="4" gives index 2, offsetX
													// 10.5 and offsetY 4.
													eo.index = Integer.valueOf(attr.getAttribute("range"));
													eo.offsetX = Float.valueOf(attr.getAttribute("width"));
													eo.offsetY = Float.valueOf(attr.getAttribute("height"));
													eo.tag = attr.getAttribute("img");
											
													elementOff.add(eo);
												}
											}
										}
										be.points = elementOff;
										covers.add(be);
									}
								}	
									
								// This second check on the same child is independent of the first
								// one. A child can match only one name, so it lands in at most one
								// list.
								BookData bd = new BookData();
								ArrayList<BookAttribute> bookAttributes = new ArrayList<BookAttribute>();
								bookAttributes.clear();
									
								if (product.item(j).getNodeType() == Node.ELEMENT_NODE)
								{
									if (product.item(j).getNodeName().equals("product")) {
										
										// get subnodes
										NodeList innerProduct = product.item(j).getChildNodes();
										for (int k = 0; k < innerProduct.getLength(); k++)
										{
											if (innerProduct.item(k).getNodeType() == Node.ELEMENT_NODE) 
											{
												// Each recognized child element's text goes into one
												// BookData field. If the same element appears twice,
												// the later one overwrites the earlier value.
												if (innerProduct.item(k).getNodeName().equals("book_type")) {
													bd.version = innerProduct.item(k).getTextContent();
												}
												else if (innerProduct.item(k).getNodeType() == Node.ELEMENT_NODE 
														&& innerProduct.item(k).getNodeName().equals("version"))
												{
													// Text with surrounding whitespace, for example " 12
													// ", makes parseInt throw NumberFormatException.
													bd.pageCount = Integer.parseInt(innerProduct.item(k).getTextContent());
												}
												else if (innerProduct.item(k).getNodeType() == Node.ELEMENT_NODE 
														&& innerProduct.item(k).getNodeName().equals("size"))
												{
													bd.scale = Float.parseFloat(innerProduct.item(k).getTextContent());
												}
												else if (innerProduct.item(k).getNodeType() == Node.ELEMENT_NODE 
														&& innerProduct.item(k).getNodeName().equals("name"))
												{
													bd.fontFace = innerProduct.item(k).getTextContent();
												}
												else if (innerProduct.item(k).getNodeType() == Node.ELEMENT_NODE 
														&& innerProduct.item(k).getNodeName().equals("book_content")) {
													bd.fontStyle = innerProduct.item(k).getTextContent();
												}
												else if (innerProduct.item(k).getNodeType() == Node.ELEMENT_NODE 
														&& innerProduct.item(k).getNodeName().equals("category_code")) {
													bd.fontColorName = innerProduct.item(k).getTextContent();
												}
												else if (innerProduct.item(k).getNodeType() == Node.ELEMENT_NODE 
														&& innerProduct.item(k).getNodeName().equals("need_img")) {
													bd.backgroundFile = innerProduct.item(k).getTextContent();
												}
												else if (innerProduct.item(k).getNodeType() == Node.ELEMENT_NODE 
														&& innerProduct.item(k).getNodeName().equals("delegate_img")) {
													// Only the two attributes are read from this
													// element; its text content is ignored.
													Element e = (Element)innerProduct.item(k);
													bd.sizeLabel = e.getAttribute("hard_cover_img");
													bd.commentText = e.getAttribute("soft_cover_img");
												}
												else if (innerProduct.item(k).getNodeType() == Node.ELEMENT_NODE 
														&& innerProduct.item(k).getNodeName().equals("item")) {
													// Each item child adds one BookAttribute, in
													// document order; any missing attribute becomes an
													// empty string.
													BookAttribute attr = new BookAttribute();
													Element e = (Element)innerProduct.item(k);
													attr.attrType = e.getAttribute("type");
													attr.attrValue = e.getAttribute("size");
													attr.attrText = e.getAttribute("sort");
													
													attr.attrKey = e.getAttribute("background_xml");
													attr.attrName = e.getAttribute("layout_xml");
													attr.attrLabel = e.getAttribute("deco_xml");
													
													attr.attrImage = e.getAttribute("thumb");
													bookAttributes.add(attr);
												}
											}
										}
										bd.coverItems = bookAttributes;
										products.add(bd);
									}
								}
								
							}
						}
					}
				}
			}
		}  catch (IOException e) {
			e.printStackTrace();
		}	catch (ParserConfigurationException e) {
			e.printStackTrace();
		}	catch (SAXException e) {
			e.printStackTrace();
		}
		
		// Reached on normal completion and after any of the three caught exceptions, so the stream
		// is closed on those paths.
		if (downloadedIn != null) {
			try {
				downloadedIn.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
