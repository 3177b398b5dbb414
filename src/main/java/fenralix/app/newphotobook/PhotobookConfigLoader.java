/*
 * Downloads two XML documents over the network and turns them into in-memory lists that callers
 * read from the public fields. The constructor stores both endpoint addresses and then runs
 * loadAll, so construction blocks until both fetches and parses finish. The first document fills
 * bookConfigs from book_config, and coverRanges and books from book_product_list. The second
 * document fills categories from category_list. Each section opens its own stream, prints caught
 * I/O and parser errors, and closes the stream before the next section starts, so a failed first
 * fetch still lets the category fetch run.
 */
package fenralix.app.newphotobook;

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

import app.model.ProductOption;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookData.BookAttribute;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.BookElement.ElementOffset;
import fenralix.app.newphotobook.BookSpec.PaperSpec;
import app.render.AppUtils;
import app.galrilio.ui.BookInfo;

/**
 * 기초 template와 카테고리 분류를 받아옴.(원격 xml 파싱)
 */

public class PhotobookConfigLoader {
	
	/**
	 * One entry per product element, holding the book fields and item list read from that product.
	 */
	public ArrayList<BookData> books = new ArrayList<BookData>();
	/**
	 * One entry per cover_range element, each carrying its list of range_info points.
	 */
	public ArrayList<BookElement> coverRanges = new ArrayList<BookElement>();
	/**
	 * One entry per category element from the second document.
	 */
	public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
	
	/**
	 * One entry per book element inside book_config, each with its own paper list.
	 */
	public ArrayList<BookSpec> bookConfigs = new ArrayList<BookSpec>();

	/**
	 * Address of the document that holds both book_config and book_product_list; loadAll reads it.
	 */
	public String bookConfigUrl;
	public String categoryUrl;

	/**
	 * Both address fields are assigned before loadAll runs, because loadAll reads them.
	 */
	public PhotobookConfigLoader(Context context) {
		super();
		AppUtils.getServerUrl(context);
		bookConfigUrl = "https://app100.photobook.example//download/photobook_s8/book_config.asp";
		AppUtils.getServerUrl(context);
		categoryUrl = "https://app100.photobook.example//download/photobook_s8/category.asp";
		loadAll();
	}

	/**
	 * Appends to the four lists without clearing them, so a second call adds a second copy of
	 * everything. Only element children are acted on, and the ELEMENT_NODE checks skip whitespace
	 * text nodes between elements.
	 */
	public void loadAll() {

		InputStream inputData = null;
		
		// Config
		try {
			// When the stream is null, parsing is skipped and the lists are left as they were.
			inputData = AppUtils.openUrlStream(bookConfigUrl);
			if (inputData != null) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputData);
				Element root = doc.getDocumentElement();
				NodeList entries = root.getChildNodes();

				// Top-level children are dispatched by name, and elements with any other name are
				// ignored.
				for (int i = 0; i < entries.getLength(); i++) {
					if (entries.item(i).getNodeType() == Node.ELEMENT_NODE 
							&& entries.item(i).getNodeName().equals("book_config")) {

						NodeList bookEntries = entries.item(i).getChildNodes();
						for (int j = 0; j < bookEntries.getLength() ; j++) {
							// A BookSpec and a paper list are built for every child node, but they
							// are kept only when the child is a book element.
							BookSpec book = new BookSpec();
							ArrayList<PaperSpec> papers = new ArrayList<PaperSpec>();
							papers.clear();

							if (bookEntries.item(j).getNodeType() == Node.ELEMENT_NODE 
									&& bookEntries.item(j).getNodeName().equals("book")) {
								
								// the "type" attribute is read but not used
								((Element) bookEntries.item(j)).getAttribute("type");
								String size = (((Element) bookEntries.item(j)).getAttribute("size"));
								String cover = (((Element) bookEntries.item(j)).getAttribute("cover"));
								
								// The cover attribute goes into kind and the size attribute goes
								// into size.
								book.kind = cover;
								book.size = size;
								
								NodeList paperEntries = bookEntries.item(j).getChildNodes();
								for (int k = 0; k < paperEntries.getLength(); k++) {
									if (paperEntries.item(k).getNodeType() == Node.ELEMENT_NODE 
											&& paperEntries.item(k).getNodeName().equals("paper")) {
										PaperSpec paper = new PaperSpec();
										Element paperElement = (Element) paperEntries.item(k);
										// Attributes are copied as raw strings with no parsing,
										// and an absent attribute yields an empty string rather
										// than null.
										String pCode = paperElement.getAttribute("code");
										String pName = paperElement.getAttribute("selling_price");
										String pDiscount = paperElement.getAttribute("discount_price");
										String pPrice = paperElement.getAttribute("page_price");
										String pMin = paperElement.getAttribute("min");
										String pMax = paperElement.getAttribute("max");
										
										// The mapping is: code to code, selling_price to label,
										// discount_price to tag, page_price to offsetX, min to
										// offsetY, and max to maxPages.
										paper.code = pCode;
										paper.label = pName;
										paper.tag = pDiscount;
										paper.offsetX = pPrice;
										paper.offsetY = pMin;
										paper.maxPages = pMax;

										papers.add(paper);
									}
								}
								book.papers = papers;
								bookConfigs.add(book);
							}
						}
					} else if (entries.item(i).getNodeType() == Node.ELEMENT_NODE 
							&& entries.item(i).getNodeName().equals("book_product_list")) {

						NodeList productEntries = entries.item(i).getChildNodes();
						// Each child is tested both as cover_range and as product. A node can
						// match at most one name, so it adds to either coverRanges or books, never
						// both.
						for (int k = 0; k < productEntries.getLength(); k++) {
							BookElement cRange = new BookElement();

							ArrayList<ElementOffset> points = new ArrayList<ElementOffset>();
							points.clear();

							if (entries.item(i).getChildNodes().item(k).getNodeType() == Node.ELEMENT_NODE 
									&& entries.item(i).getChildNodes().item(k).getNodeName().equals("cover_range")) {
								Element productElement = (Element) entries.item(i).getChildNodes().item(k);
								String coverType = productElement.getAttribute("id");	// 책 표지 종류
								String pType = productElement.getAttribute("type");	// 사이즈, 페이지 수

								cRange.kind = coverType;
								cRange.label = pType;

								// The editor size is set only when both attributes are non-empty;
								// otherwise posX and posY keep their defaults. A non-numeric value
								// throws NumberFormatException, which none of the catch blocks
								// handle, so it escapes loadAll and the constructor.
								if (!productElement.getAttribute("edit_width").isEmpty()
										&& !productElement.getAttribute("edit_height").isEmpty()) {
									cRange.posX = Float.valueOf(productElement.getAttribute("edit_width"));
									cRange.posY = Float.valueOf(productElement.getAttribute("edit_height"));
								}

								NodeList pointEntries = entries.item(i).getChildNodes().item(k).getChildNodes();
								for (int m = 0; m < pointEntries.getLength(); m++) {
									if (pointEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& pointEntries.item(m).getNodeName().equals("range_info")) {
										ElementOffset offset = new ElementOffset();

										Element coverElement = (Element) pointEntries.item(m);
										String offsetRange = coverElement.getAttribute("range");
										String offsetX = coverElement.getAttribute("width");
										String offsetY = coverElement.getAttribute("height");

										// range, width and height are parsed without an emptiness
										// check. A range_info that lacks any of them throws
										// NumberFormatException out of loadAll, and entries added
										// earlier stay in the lists.
										offset.index = Integer.valueOf(offsetRange);
										offset.offsetX = Float.valueOf(offsetX);
										offset.offsetY = Float.valueOf(offsetY);
										// When img is absent, tag keeps its default.
										if (coverElement.hasAttribute("img"))
											offset.tag = coverElement.getAttribute("img");
									
										points.add(offset);
									}
								}
								cRange.points = points;
								coverRanges.add(cRange);
							} 

							BookData book = new BookData();
							ArrayList<BookAttribute> elements = new ArrayList<BookAttribute>();
							elements.clear();

							if (entries.item(i).getChildNodes().item(k).getNodeType() == Node.ELEMENT_NODE 
									&& entries.item(i).getChildNodes().item(k).getNodeName().equals("product")) {
								NodeList infoEntries = entries.item(i).getChildNodes().item(k).getChildNodes();
								// Fields are matched by child element name, and the BookData field
								// names differ from the XML names. For example, book_type goes to
								// version, version goes to pageCount, and size goes to scale.
								for (int m = 0; m < infoEntries.getLength(); m++) {
									if (infoEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& infoEntries.item(m).getNodeName().equals("book_type")) {
										book.version = infoEntries.item(m).getTextContent();

									} else if (infoEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& infoEntries.item(m).getNodeName().equals("book_form")) {
										book.folder = infoEntries.item(m).getTextContent();

									} else if (infoEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& infoEntries.item(m).getNodeName().equals("version")) {
										// parseInt does not trim its input, so whitespace around
										// the number, such as a newline inside the element, throws
										// NumberFormatException. parseFloat on the next branch
										// tolerates that whitespace.
										book.pageCount = Integer.parseInt(infoEntries.item(m).getTextContent());

									} else if (infoEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& infoEntries.item(m).getNodeName().equals("size")) {
										book.scale = Float.parseFloat(infoEntries.item(m).getTextContent());

									} else if (infoEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& infoEntries.item(m).getNodeName().equals("name")) {
										book.fontFace = infoEntries.item(m).getTextContent();

									} else if (infoEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& infoEntries.item(m).getNodeName().equals("book_content")) {
										book.fontStyle = infoEntries.item(m).getTextContent();

									} else if (infoEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& infoEntries.item(m).getNodeName().equals("category_code")) {
										book.fontColorName = infoEntries.item(m).getTextContent();

									} else if (infoEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& infoEntries.item(m).getNodeName().equals("need_img")) {
										book.backgroundFile = infoEntries.item(m).getTextContent();

									} else if (infoEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& infoEntries.item(m).getNodeName().equals("delegate_img")) {
										Element elementElement = (Element) infoEntries.item(m);
										// hard_cover_img is stored in sizeLabel and soft_cover_img
										// in commentText.
										book.sizeLabel = elementElement.getAttribute("hard_cover_img");
										book.commentText = elementElement.getAttribute("soft_cover_img");

									} else if (infoEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& infoEntries.item(m).getNodeName().equals("item")) {
										BookAttribute item = new BookAttribute();

										Element elementElement = (Element) infoEntries.item(m);
										item.attrType = elementElement.getAttribute("type");
										item.attrValue = elementElement.getAttribute("size");

										// Cover items add their size values to frontImage, joined
										// by underscores. For example, with cover items of size 20
										// and then 30, an empty frontImage becomes 20 and then
										// 20_30. Items of other types are still added to
										// coverItems but do not change frontImage.
										if (item.attrType.equals("cover"))
											book.frontImage = book.frontImage.equals("") ? item.attrValue : book.frontImage + "_" + item.attrValue;

										item.attrText = elementElement.getAttribute("sort");
										item.attrKey = elementElement.getAttribute("background_xml");
										item.attrName = elementElement.getAttribute("layout_xml");
										item.attrLabel = elementElement.getAttribute("deco_xml");
										item.attrImage = elementElement.getAttribute("thumb");

										elements.add(item);
									} else if (infoEntries.item(m).getNodeType() == Node.ELEMENT_NODE 
											&& infoEntries.item(m).getNodeName().equals("event")) {
										// Each event becomes a ProductOption in which only the
										// present attributes are set. Numeric attributes use
										// parseInt, so a present but empty or non-numeric value
										// throws.
										ProductOption option = new ProductOption();
										Element opElement = (Element) infoEntries.item(m);
										if (opElement.hasAttribute("size"))
											option.size = opElement.getAttribute("size");
										if (opElement.hasAttribute("cover"))
											option.cover = opElement.getAttribute("cover");
										if (opElement.hasAttribute("discount_price"))
											option.discountPrice = Integer.parseInt(opElement.getAttribute("discount_price"));
										if (opElement.hasAttribute("page_price"))
											option.pagePrice = Integer.parseInt(opElement.getAttribute("page_price"));
										if (opElement.hasAttribute("premium_page_price"))
											option.premiumPagePrice = Integer.parseInt(opElement.getAttribute("premium_page_price"));
										if (opElement.hasAttribute("gp"))
											option.gp = Integer.parseInt(opElement.getAttribute("gp"));
										if (opElement.hasAttribute("mp"))
											option.mp = Integer.parseInt(opElement.getAttribute("mp"));
										if (opElement.hasAttribute("pp"))
											option.pp = Integer.parseInt(opElement.getAttribute("pp"));
										if (opElement.hasAttribute("img"))
											option.img = opElement.getAttribute("img");
										book.decoItems.add(option);
									}
								}
								// coverItems is assigned after every child has been read, so it
								// holds all item elements in document order.
								book.coverItems = elements;
								books.add(book);
							}
						}
					}
				}

			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} 
		
		// The close runs after the catch blocks, so a stream whose parse failed with a caught
		// exception is still closed before the category fetch reuses the variable.
		if (inputData != null) {
			try {
				inputData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Category
		try {		
			// The category fetch runs whatever happened in the config section, because that
			// section's checked exceptions were all caught.
			inputData = AppUtils.openUrlStream(categoryUrl);

			if (inputData != null) {
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				org.w3c.dom.Document doc = db.parse(inputData); 
				Element root = doc.getDocumentElement();

				NodeList entries = root.getChildNodes();
				for (int i = 0; i < entries.getLength(); i++) {
					if (entries.item(i).getNodeType() == Node.ELEMENT_NODE 
							&& entries.item(i).getNodeName().equals("category_list")) {
						NodeList categoryList = entries.item(i).getChildNodes();
						// Only category elements inside category_list become entries; other
						// children are skipped.
						for (int j = 0; j < categoryList.getLength(); j++) {
							if (categoryList.item(j).getNodeType() == Node.ELEMENT_NODE 
									&& categoryList.item(j).getNodeName().equals("category")) {
								BookInfo info = new BookInfo();

								NodeList infoList = categoryList.item(j).getChildNodes();
								for (int k = 0; k < infoList.getLength(); k++) {
									Node infoNode = infoList.item(k);
									if (infoNode.getNodeType() == Node.ELEMENT_NODE
											&& infoNode.getNodeName().equals("code")) {
										info.id = infoNode.getTextContent();
										Log.e("Parse ThemeCategory", "code = " + info.id);
									} else if (infoNode.getNodeType() == Node.ELEMENT_NODE
											&& infoNode.getNodeName().equals("name")) {
										info.title = infoNode.getTextContent();
									} else if (infoNode.getNodeType() == Node.ELEMENT_NODE
											&& infoNode.getNodeName().equals("sort")) {
										// Non-numeric or whitespace-padded sort text throws
										// NumberFormatException, which escapes loadAll and leaves
										// categories partly filled.
										Integer.parseInt(infoNode.getTextContent());
									} else if (infoNode.getNodeType() == Node.ELEMENT_NODE
											&& infoNode.getNodeName().equals("btn_on")) {
										// btn_on is stored in author and btn_out in subtitle.
										info.author = infoNode.getTextContent();
									} else if (infoNode.getNodeType() == Node.ELEMENT_NODE
											&& infoNode.getNodeName().equals("btn_out")) {
										info.subtitle = infoNode.getTextContent();
									} else if (infoNode.getNodeType() == Node.ELEMENT_NODE
											&& infoNode.getNodeName().equals("event")) {
										// Attributes are handled the same way as in the product
										// event branch above, but the option goes into this
										// category's pages list.
										ProductOption pOption = new ProductOption();
										Element oElement = (Element) infoNode;
										if (oElement.hasAttribute("size"))
											pOption.size = oElement.getAttribute("size");
										if (oElement.hasAttribute("cover"))
											pOption.cover = oElement.getAttribute("cover");
										if (oElement.hasAttribute("discount_price"))
											pOption.discountPrice = Integer.parseInt(oElement.getAttribute("discount_price"));
										if (oElement.hasAttribute("page_price"))
											pOption.pagePrice = Integer.parseInt(oElement.getAttribute("page_price"));
										if (oElement.hasAttribute("premium_page_price"))
											pOption.premiumPagePrice = Integer.parseInt(oElement.getAttribute("premium_page_price"));
										if (oElement.hasAttribute("gp"))
											pOption.gp = Integer.parseInt(oElement.getAttribute("gp"));
										if (oElement.hasAttribute("mp"))
											pOption.mp = Integer.parseInt(oElement.getAttribute("mp"));
										if (oElement.hasAttribute("pp"))
											pOption.pp = Integer.parseInt(oElement.getAttribute("pp"));
										if (oElement.hasAttribute("img"))
											pOption.img = oElement.getAttribute("img");
										info.pages.add(pOption);
									} 
								}
								// The category is added after all its children are read, even if
								// none of the known names matched; in that case its fields keep
								// their defaults.
								categories.add(info);
							}
						}						
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} 
		
		// If openUrlStream returned null for the category address, inputData is null here and
		// nothing is closed.
		if (inputData != null) {
			try {
				inputData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
