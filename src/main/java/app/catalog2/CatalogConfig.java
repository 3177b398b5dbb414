/*
 * Downloads two XML documents, a product configuration and a category list, and turns them into
 * public lists that callers read directly after construction. The constructor creates empty
 * collections, stores the page-size type and both URLs, then calls load, so everything is fetched
 * and parsed before the object is returned. load walks the first document's DOM by element name:
 * cover ranges, cover crops, leather cover groups and products. It then walks the second document
 * for categories. Products whose size text contains the name derived from type are also placed in
 * matchingBooks.
 */
package app.catalog2;

import android.content.Context;
import android.util.Log;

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

import app.galrilio.ui.BookInfo;
import app.galrilio.ui.PageItem;
import app.render.AppUtils;
import app.render.PageRenderer;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.DesignCatalog;

/**
 * All state is held in public, mutable fields filled by load; nothing guards against callers
 * changing the lists while or after they are filled.
 */
public class CatalogConfig // config.asp
{	
	/**
	 * Address of the product configuration document read in the first half of load.
	 */
	public String configUrl;
	/**
	 * Address of the category document read in the second half of load.
	 */
	public String categoryUrl;
	/**
	 * Text of the last update_version element under the config root; stays null if there is none
	 * or the download fails.
	 */
	public String updateVersion;
	/**
	 * Page-size selector passed to PageRenderer.getPaperSizeName2 to decide which products go into
	 * matchingBooks.
	 */
	public int type;
	/**
	 * Subset of allBooks holding the same BookData objects, not copies, so editing one shows up in
	 * both lists.
	 */
	public ArrayList<BookData> matchingBooks;	
	public ArrayList<BookData> allBooks;	
	/**
	 * One BookElement per cover_range element, each with its range_info points in document order.
	 */
	public ArrayList<BookElement> coverRanges;	
	/**
	 * Filled from cover_crop elements; it is cleared each time a cover_crop element is met, so
	 * only the last one's entries remain.
	 */
	public ArrayList<PageItem> coverCrops;
	public DesignCatalog leatherCover;	
	public ArrayList<BookInfo> categories;	
	
	/**
	 * The collections must exist before load runs, because load only appends to them. The result
	 * is an object that is fully populated, or partly populated if a parse error was caught.
	 */
	public CatalogConfig(Context context, int type)
	{
		matchingBooks = new ArrayList<BookData>();	
		allBooks = new ArrayList<BookData>();	
		coverRanges = new ArrayList<BookElement>();	
		coverCrops = new ArrayList<PageItem>();
		leatherCover = new DesignCatalog();
		categories = new ArrayList<BookInfo>();
		
		this.type = type;
		
		AppUtils.getServerUrl(context);
		this.configUrl = "https://books.example/download/simplebook_v2/config.asp";
		AppUtils.getServerUrl(context);
		this.categoryUrl = "https://books.example/download/simplebook_v2/category.asp";
		
		// Runs both downloads on the calling thread, so the constructor blocks on network I/O.
		load();
	}
	
	/**
	 * Parses the config document, closes its stream, then parses the category document into the
	 * same fields. IOException, ParserConfigurationException and SAXException are caught per phase
	 * and only printed, so a failure in the first phase still lets categories load. A
	 * NumberFormatException from a malformed numeric value is not caught, and it leaves load and
	 * the constructor. Calling load again appends to every list except coverCrops, so entries are
	 * duplicated.
	 */
	public void load()
	{		
		InputStream inputStream = null;		
		
		try {
			// A null stream skips the whole config phase without error, leaving the lists empty.
			inputStream = AppUtils.openUrlStream(configUrl);
			
			if (inputStream != null)
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(inputStream);
				Element root = doc.getDocumentElement();
				Element element;
				Element galrilioElement;
				NodeList nodeList = root.getChildNodes();
				// Only direct children of the root are examined; text and comment nodes are
				// skipped by the node-type check.
				for (int i=0 ; i<nodeList.getLength() ; i++)
				{
					if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE)
					{		
						if (nodeList.item(i).getNodeName().equals("update_version"))
						{
							updateVersion = nodeList.item(i).getTextContent();
						}
						if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("galrilio_product_list"))
						{
							NodeList galrilioList = nodeList.item(i).getChildNodes();
							// Every child of galrilio_product_list is tested against each known
							// tag in turn, and unknown tags are ignored.
							for (int j=0 ; j<galrilioList.getLength(); j++)
							{
								BookElement bookElement;
								// A fresh list on each pass, so each BookElement owns its own
								// points list.
								ArrayList<BookElement.ElementOffset> offsetArray = new ArrayList<BookElement.ElementOffset>();
								offsetArray.clear();
								BookElement.ElementOffset bookOffset;
					            
								if (galrilioList.item(j).getNodeType() == Node.ELEMENT_NODE && galrilioList.item(j).getNodeName().equals("cover_range"))
								{
									bookOffset = null;
									bookElement = new BookElement();
									String tempString;
									 
									galrilioElement = (Element)galrilioList.item(j);
									bookElement.kind = galrilioElement.getAttribute("id");
									bookElement.label = galrilioElement.getAttribute("type");
									
						            NodeList propertyList = galrilioList.item(j).getChildNodes();									
						            // A cover_range with no range_info children still gets added,
						            // with an empty points list.
						            for (int k=0; k< propertyList.getLength(); k++)
						            {
						            	if(propertyList.item(k).getNodeType() == Node.ELEMENT_NODE && propertyList.item(k).getNodeName().equals("range_info"))
						            	{
						            		bookOffset = new BookElement.ElementOffset();
						            		galrilioElement = (Element)propertyList.item(k);
						            		// getAttribute returns an empty string for a missing
						            		// attribute, and Integer.valueOf("") throws
						            		// NumberFormatException. So every range_info must
						            		// carry range, width and height.
						            		bookOffset.index = Integer.valueOf(galrilioElement.getAttribute("range"));
						            		bookOffset.offsetX = Float.valueOf(galrilioElement.getAttribute("width"));
						            		bookOffset.offsetY = Float.valueOf(galrilioElement.getAttribute("height"));
						            		
						            		// tag is only set when img is present; otherwise it
						            		// keeps the ElementOffset default.
						            		if(galrilioElement.hasAttribute("img"))
						            		{
							            		tempString = galrilioElement.getAttribute("img");
							            		bookOffset.tag = tempString;
						            		}
						            		
						            		offsetArray.add(bookOffset);
						            	}
						            }
						            bookElement.points = offsetArray;
					            	coverRanges.add(bookElement);
								}					
								if (galrilioList.item(j).getNodeType() == Node.ELEMENT_NODE && galrilioList.item(j).getNodeName().equals("cover_crop"))
								{
									PageItem pageItem = null;
									// Clearing here makes a later cover_crop element replace the
									// entries of an earlier one rather than add to them.
									coverCrops.clear();
									NodeList propertyList = galrilioList.item(j).getChildNodes();
									for (int k=0; k<propertyList.getLength() ; k++)
									{
										if(propertyList.item(k).getNodeType() == Node.ELEMENT_NODE && propertyList.item(k).getNodeName().equals("cover_crop_info"))
					            		{
											pageItem = new PageItem();
											galrilioElement = (Element)propertyList.item(k);
											pageItem.path = galrilioElement.getAttribute("id");
											// The left and top values go into width and height;
											// all four of left, right, top and bottom must parse
											// as integers or the whole load aborts.
											pageItem.width = Integer.valueOf(galrilioElement.getAttribute("left"));
											int right = Integer.valueOf(galrilioElement.getAttribute("right"));
											pageItem.height = Integer.valueOf(galrilioElement.getAttribute("top"));
											int bottom = Integer.valueOf(galrilioElement.getAttribute("bottom"));
											coverCrops.add(pageItem);
					            		}
									}
								}
								
					            if (galrilioList.item(j).getNodeType() == Node.ELEMENT_NODE && galrilioList.item(j).getNodeName().equals("leather_cover"))
					            {
					            	NodeList coverList = galrilioList.item(j).getChildNodes();
					            	for (int k=0 ; k<coverList.getLength() ; k++)
					            	{
					            		if (coverList.item(k).getNodeType() == Node.ELEMENT_NODE && coverList.item(k).getNodeName().equals("version"))
					            		{
					            			// The version text must be an integer, whitespace
					            			// included; a value such as " 3" throws.
					            			leatherCover.version = Integer.valueOf(coverList.item(k).getTextContent());
					            		}
					            		else if (coverList.item(k).getNodeType() == Node.ELEMENT_NODE && coverList.item(k).getNodeName().equals("cover_info"))
					            		{
					            			DesignCatalog.DesignGroup group = new DesignCatalog.DesignGroup();
					            			element = (Element)coverList.item(k);
					            			
					            			group.groupId = element.getAttribute("name");
					            			group.groupName = element.getAttribute("code");
					            			// Groups without a compose attribute get "black" as
					            			// their thumbnail name.
					            			if (element.hasAttribute("compose"))
					            			{
					            				group.thumbnailName = element.getAttribute("compose");
					            			}
					            			else
					            			{
					            				group.thumbnailName = "black";
					            			}
					            			group.backgroundFile = element.getAttribute("btn_on");
					            			group.layoutFile = element.getAttribute("btn_off");
					            			
					            			
					            			NodeList sizeList = coverList.item(k).getChildNodes();
					            			for (int l=0 ; l<sizeList.getLength() ; l++)
					            			{
					            				if (sizeList.item(l).getNodeType() == Node.ELEMENT_NODE && sizeList.item(l).getNodeName().equals("size_info"))
					            				{
					            					DesignCatalog.DesignImageInfo imageInfo = new DesignCatalog.DesignImageInfo();
					            					
					            					element = (Element)sizeList.item(l);
					            					imageInfo.imageId = element.getAttribute("size");
					            					element.getAttribute("type");
					            					imageInfo.fileName = element.getAttribute("thumb");
					            					imageInfo.title = element.getAttribute("xml");
					            					imageInfo.url = element.getAttribute("xml_thumb");
					            					
					            					group.images.add(imageInfo);
					            				}
					            			}
					            			leatherCover.groups.add(group);
					            		}
					            	}
					            }
					            
								// Each product becomes one BookData. The book_size text decides
								// whether it also goes into matchingBooks, so that child should be
								// present.
								if (galrilioList.item(j).getNodeType() == Node.ELEMENT_NODE && galrilioList.item(j).getNodeName().equals("product"))
								{
									BookData bookData = new BookData();									
									ArrayList<BookData.BookAttribute> coverAttributes = new ArrayList<BookData.BookAttribute>();
									coverAttributes.clear();
						            
						            NodeList productList = galrilioList.item(j).getChildNodes();
						            for(int k=0 ; k<productList.getLength() ; k++)
						            {				            	
				            			if(productList.item(k).getNodeType() == Node.ELEMENT_NODE && productList.item(k).getNodeName().equals("book_type"))
				            			{
				            				bookData.version = productList.item(k).getTextContent();
				            			}
				            			else if(productList.item(k).getNodeType() == Node.ELEMENT_NODE && productList.item(k).getNodeName().equals("book_form"))
				            			{
				            				bookData.folder = productList.item(k).getTextContent();
				            			}
				            			else if(productList.item(k).getNodeType() == Node.ELEMENT_NODE && productList.item(k).getNodeName().equals("book_size"))
				            			{
				            				bookData.thumbnail = productList.item(k).getTextContent();
				            			}
				            			else if(productList.item(k).getNodeType() == Node.ELEMENT_NODE && productList.item(k).getNodeName().equals("version"))
				            			{
				            				// The text of a product's version element becomes
				            				// pageCount and must parse as an int.
				            				bookData.pageCount = Integer.parseInt(productList.item(k).getTextContent());
				            			}
				            			else if(productList.item(k).getNodeType() == Node.ELEMENT_NODE && productList.item(k).getNodeName().equals("size"))
				            			{
				            				// The text of the size element becomes scale via
				            				// Float.parseFloat.
				            				bookData.scale = Float.parseFloat(productList.item(k).getTextContent());
				            			}
				            			else if(productList.item(k).getNodeType() == Node.ELEMENT_NODE && productList.item(k).getNodeName().equals("name"))
				            			{
				            				bookData.fontFace = productList.item(k).getTextContent();
				            			}
				            			else if(productList.item(k).getNodeType() == Node.ELEMENT_NODE && productList.item(k).getNodeName().equals("book_content"))
				            			{
				            				bookData.fontStyle = productList.item(k).getTextContent();
				            			}	
				            			else if(productList.item(k).getNodeType() == Node.ELEMENT_NODE && productList.item(k).getNodeName().equals("category_code"))
				            			{
			            					bookData.fontColorName = productList.item(k).getTextContent();
				            			}
				            			else if(productList.item(k).getNodeType() == Node.ELEMENT_NODE && productList.item(k).getNodeName().equals("need_img"))
				            			{
			            					bookData.backgroundFile = productList.item(k).getTextContent();
				            			}
				            			else if(productList.item(k).getNodeType() == Node.ELEMENT_NODE && productList.item(k).getNodeName().equals("delegate_img"))
				            			{
				            				galrilioElement = (Element)productList.item(k);
				            				bookData.sizeLabel = galrilioElement.getAttribute("hard_cover_img");
				            				bookData.commentText = galrilioElement.getAttribute("soft_cover_img");
				            			}
				            			else if(productList.item(k).getNodeType() == Node.ELEMENT_NODE && productList.item(k).getNodeName().equals("item"))
				            			{
				            				
			            					BookData.BookAttribute coverData = new BookData.BookAttribute();
				            				galrilioElement = (Element)productList.item(k);
				            				
				            				coverData.attrType = galrilioElement.getAttribute("type");
				            				coverData.attrValue = galrilioElement.getAttribute("size");
				            				// Each item whose type is cover appends its size to
				            				// frontImage. When frontImage is empty the first size
				            				// is taken as is, and later ones follow an underscore:
				            				// sizes "8x8" then "10x10" give "8x8_10x10". Items of
				            				// other types leave frontImage alone.
				            				if (coverData.attrType.equals("cover"))
				            				{
				            					if (bookData.frontImage.equals(""))
				            					{
				            						bookData.frontImage = coverData.attrValue;
				            					}
				            					else
				            					{
				            						bookData.frontImage = bookData.frontImage + "_" + coverData.attrValue;
				            					}
				            				}
				            				
				            				coverData.attrText = galrilioElement.getAttribute("sort");
				            				coverData.attrKey = galrilioElement.getAttribute("background_xml");
				            				coverData.attrName = galrilioElement.getAttribute("layout_xml");
				            				coverData.attrLabel = galrilioElement.getAttribute("deco_xml");
				            				coverData.attrImage = galrilioElement.getAttribute("thumb");
				            				
				            				// All items are kept in coverAttributes, cover and
				            				// non-cover alike, in document order.
				            				coverAttributes.add(coverData);
				            			}
				            		}
						            
						            // Assigned after the child loop, so coverItems holds every
						            // item of this product.
						            bookData.coverItems = coverAttributes;
						            allBooks.add(bookData);	
						            
						            // The match is a substring test: a target name "A4" would also
						            // match a size text such as "A4_wide". The lookup uses the
						            // type field and is repeated for each product.
						            String targetName = PageRenderer.getPaperSizeName2(type);
						            if (bookData.thumbnail.contains(targetName) == true)
						            {
						            	matchingBooks.add(bookData);
						            }
								}
							}
						}
						
					}
				}
			}
		}
		catch (IOException e)
		{
            e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		
		// Runs whether or not parsing succeeded, because it sits after the try block; the variable
		// is reused for the category stream below.
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		try
		{
			// Runs even when the config phase failed, so categories can load on their own.
			inputStream = AppUtils.openUrlStream(categoryUrl);			
			
			if (inputStream != null)
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(inputStream);
				Element root = doc.getDocumentElement();
				NodeList nodeList = root.getChildNodes();
				for (int i=0 ; i<nodeList.getLength() ; i++)
				{
					if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("category_list"))
					{
						NodeList categoryList = nodeList.item(i).getChildNodes();
						for (int j=0 ; j<categoryList.getLength() ; j++)
						{
							if (categoryList.item(j).getNodeType() == Node.ELEMENT_NODE && categoryList.item(j).getNodeName().equals("category"))
			            	{			            		
								// Children are optional: a category missing code or name keeps the
								// BookInfo defaults for those fields.
								BookInfo temp = new BookInfo();
								NodeList propertyList = categoryList.item(j).getChildNodes();
								
								for (int k=0 ; k<propertyList.getLength() ; k++)
				            	{
									Node node = propertyList.item(k);
									if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("code"))
				            		{
										temp.id = node.getTextContent();
										// Logs every category code at error level as it is parsed.
										Log.e("Parse ThemeCategory", "code = " + temp.id);
				            		}
									else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name"))
				            		{
										temp.title = node.getTextContent();
				            		}
									else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("sort"))
				            		{
										// A sort value that is not an integer throws
										// NumberFormatException here and stops the category phase.
										Integer.parseInt(node.getTextContent());
				            		}
									else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("btn_on"))
				            		{
										temp.coverPath = node.getTextContent();
				            		}
									else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("btn_out"))
				            		{
										// The btn_out text is stored in subtitle, while btn_on
										// goes to coverPath.
										temp.subtitle = node.getTextContent();				            		
				            		}
				            	}
								
								// Added after all its children are read; categories keep document
								// order.
								categories.add(temp);
			            	}
						}
					}
					else if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("category_url"))
					{
						NodeList categoryList = nodeList.item(i).getChildNodes();
						for (int j=0 ; j<categoryList.getLength() ; j++)
						{
							if (categoryList.item(j).getNodeType() == Node.ELEMENT_NODE && categoryList.item(j).getNodeName().equals("link"))
			            	{
								String link = categoryList.item(j).getTextContent();
								
			            	}
						}
					}
				}				
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		
		
		// Closes the category stream on both success and the caught-exception paths.
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
