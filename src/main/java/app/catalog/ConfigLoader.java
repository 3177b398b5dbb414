/*
 * Downloads two XML documents over HTTP and turns them into public lists and strings describing
 * book products, cover options and theme categories. The constructor creates every collection,
 * sets the two fixed URLs and then calls load, so the object is populated by the time it is
 * returned. load first parses the config document's update_version and probook_product_list
 * children into products, cover ranges, crops, leather cover groups, copperplate, position and
 * tooling options, defaults and quality infos. It then parses the category document into
 * categories, and callers read the public fields directly afterwards.
 */
package app.catalog;

import android.content.Context;
import android.util.Log;

import app.galrilio.ui.BookInfo;
import app.galrilio.ui.PageItem;
import app.render.AppUtils;
import app.render.PageRenderer;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookData.BookAttribute;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.BookElement.ElementOffset;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.galrilio.DesignCatalog.DesignCategoryRef;
import fenralix.app.galrilio.DesignCatalog.DesignGroup;
import fenralix.app.galrilio.DesignCatalog.DesignImageInfo;
import fenralix.app.galrilio.DesignCatalog.DesignPageFiles;
import fenralix.app.galrilio.DesignCatalog.DesignTag;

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

public class ConfigLoader {
	/**
	 * Text of the update_version element; stays null when the config document lacks it or cannot
	 * be fetched, since the constructor does not initialize it.
	 */
	public String updateVersion;
	/**
	 * Subset of products whose book_size text contains the paper size name for platformCode; each
	 * matched book is the same object that sits in products.
	 */
	public ArrayList<BookData> matchedProducts;
	public ArrayList<BookData> products;
	/**
	 * One entry per cover_range element, each carrying a single ElementOffset built from that
	 * element's range, edit_width and edit_height.
	 */
	public ArrayList<BookElement> coverRanges;
	public ArrayList<PageItem> coverCrops;

	/**
	 * Holds the leather_cover version and one DesignGroup per cover_info; its groups list is
	 * appended to on each load and never cleared here.
	 */
	public DesignCatalog leatherCover;
	public ArrayList<DesignPageFiles> copperOptions;
	public ArrayList<DesignCategoryRef> copperPositions;
	public ArrayList<DesignTag> toolingOptions;

	/**
	 * The four defaults start as empty strings and are replaced only when a default_info element
	 * is read; a missing attribute sets that default to "" because DOM getAttribute returns an
	 * empty string for absent attributes.
	 */
	public String defaultLeatherCover;
	public String defaultCopperplate;
	public String defaultCopperplatePosition;
	public String defaultTooling;

	public ArrayList<BookInfo> categories;
	public ArrayList<TextPair> qualityInfos;

	public String categoryUrl;
	public String configUrl;
	/**
	 * Passed to PageRenderer.getPaperSizeName2 to decide which products also go into
	 * matchedProducts.
	 */
	public int platformCode;

	/**
	 * Allocates every list before load runs, so a failed download leaves empty lists rather than
	 * null ones; all network and parsing work happens inside construction.
	 */
	public ConfigLoader(Context context, int platformCode) {
		matchedProducts = new ArrayList<BookData>();
		products = new ArrayList<BookData>();
		coverRanges = new ArrayList<BookElement>();
		coverCrops = new ArrayList<PageItem>();
		leatherCover = new DesignCatalog();
		copperOptions = new ArrayList<DesignPageFiles>();
		copperPositions = new ArrayList<DesignCategoryRef>();
		toolingOptions = new ArrayList<DesignTag>();

		defaultLeatherCover = "";
		defaultCopperplate = "";
		defaultCopperplatePosition = "";
		defaultTooling = "";

		categories = new ArrayList<BookInfo>();
		qualityInfos = new ArrayList<TextPair>();
		this.platformCode = platformCode;

		AppUtils.getServerUrl(context);
		configUrl = "https://config-server.example/download/probook_v2/config.asp";
		AppUtils.getServerUrl(context);
		categoryUrl = "https://config-server.example/download/probook_v2/category.asp";
		// Must stay after the field setup above, because load appends to the lists and reads
		// configUrl, categoryUrl and platformCode.
		load();
	}

	/**
	 * Fetches and parses configUrl, then independently fetches and parses categoryUrl; IO,
	 * parser-configuration and SAX failures in either phase are printed and skipped so the second
	 * phase still runs. NumberFormatException from any numeric attribute or text is not caught and
	 * propagates out of load and, during construction, out of the constructor. Some lists are
	 * cleared before refilling, but products, matchedProducts, coverRanges, leatherCover groups
	 * and categories are only appended to, so a second call adds to what the first loaded.
	 */
	public void load() {
		InputStream in = null;
		try {
			in = AppUtils.openUrlStream(configUrl);
			// A null stream skips parsing entirely, leaving all config-derived fields at their
			// current values.
			if (in != null) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The whole document is parsed into a DOM before any field changes, so a malformed
				// document raises SAXException and leaves every field untouched.
				Document doc = db.parse(in);
				Element ele = doc.getDocumentElement();

				NodeList nodeList = ele.getChildNodes();
				// Only direct children of the root are examined; non-element nodes such as
				// whitespace text between tags are filtered out by the node-type check.
				for (int i = 0; i < nodeList.getLength(); i++) {
					if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
						if (nodeList.item(i).getNodeName().equals("update_version")) {
							updateVersion = nodeList.item(i).getTextContent();
						} else if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("probook_product_list")) {
							NodeList list = nodeList.item(i).getChildNodes();
							for (int k = 0; k < list.getLength(); k++) {
								// cover_quality replaces qualityInfos wholesale: the list is
								// cleared first, so only the last cover_quality element's
								// quality_info children survive.
								if (list.item(k).getNodeType() == Node.ELEMENT_NODE && list.item(k).getNodeName().equals("cover_quality")) {
									NodeList iList = list.item(k).getChildNodes();
									qualityInfos.clear();
									for (int j = 0; j < iList.getLength(); j++) {
										if (iList.item(j).getNodeType() == Node.ELEMENT_NODE && iList.item(j).getNodeName().equals("quality_info")) {
											TextPair qualityInfo = new TextPair();
											Element element = (Element) iList.item(j);
											qualityInfo.first = element.getAttribute("name");
											qualityInfo.second = element.getAttribute("quality_option");

											qualityInfos.add(qualityInfo);
										}
									}
								} else {
									// Every other child, including text nodes, reaches this
									// branch; the BookElement made here is stored only when the
									// child is a cover_range, and the independent checks below
									// dispatch the other element names.
									BookElement range = new BookElement();
									ArrayList<ElementOffset> points = new ArrayList<ElementOffset>();
									points.clear();
									if (list.item(k).getNodeType() == Node.ELEMENT_NODE && list.item(k).getNodeName().equals("cover_range")) {
										Element element = (Element) list.item(k);
										range.kind = element.getAttribute("id");
										range.label = element.getAttribute("type");
										Integer.parseInt(element.getAttribute("range"));
										// An absent or non-numeric attribute makes parseInt throw
										// NumberFormatException (getAttribute yields "" when
										// missing), which escapes load; the same holds for every
										// parseInt, valueOf and parseFloat below.
										range.width = Integer.parseInt(element.getAttribute("min_page"));
										range.height = Integer.parseInt(element.getAttribute("max_page"));
										range.imageFile = element.getAttribute("name");
										range.fontName = element.getAttribute("mm");
										range.textValue = element.getAttribute("sort");
										ElementOffset pt = new ElementOffset();

										// Example: range="3", edit_width="120.5", edit_height="80"
										// gives a point with index 3, offsetX 120.5 and offsetY
										// 80.
										pt.index = Integer.parseInt(element.getAttribute("range"));
										float x = Float.parseFloat(element.getAttribute("edit_width"));
										float y = Float.parseFloat(element.getAttribute("edit_height"));
										pt.offsetX = x;
										pt.offsetY = y;
										points.add(pt);
										range.points = points;
										coverRanges.add(range);
									}
									if (list.item(k).getNodeType() == Node.ELEMENT_NODE) {
										if (list.item(k).getNodeName().equals("cover_crop")) {
											// Cleared per cover_crop element, so with several
											// cover_crop elements only the last one's
											// cover_crop_info entries remain.
											coverCrops.clear();
											NodeList iList = list.item(k).getChildNodes();
											for (int j = 0; j < iList.getLength(); j++) {
												if (iList.item(j).getNodeType() == Node.ELEMENT_NODE && iList.item(j).getNodeName().equals("cover_crop_info")) {
													PageItem crop = new PageItem();
													Element element = (Element) iList.item(j);
													crop.path = element.getAttribute("id");
													// Only left and top are stored, into width and
													// height respectively, and each crop's path is its
													// id.
													crop.width = Integer.valueOf(element.getAttribute("left"));
													int right = Integer.valueOf(element.getAttribute("right"));
													crop.height = Integer.valueOf(element.getAttribute("top"));
													int bottom = Integer.valueOf(element.getAttribute("bottom"));

													coverCrops.add(crop);
												}
											}
										}
									}
									if (list.item(k).getNodeType() == Node.ELEMENT_NODE) {
										if (list.item(k).getNodeName().equals("leather_cover")) {
											NodeList iList = list.item(k).getChildNodes();
											for (int j = 0; j < iList.getLength(); j++) {
												if (iList.item(j).getNodeType() == Node.ELEMENT_NODE && iList.item(j).getNodeName().equals("version")) {
													// The version text must parse as a plain integer;
													// surrounding whitespace in the text content would
													// make Integer.valueOf throw.
													leatherCover.version = Integer.valueOf(iList.item(j).getTextContent());
												} else if (iList.item(j).getNodeType() == Node.ELEMENT_NODE && iList.item(j).getNodeName().equals("cover_info")) {
													DesignGroup category = new DesignGroup();
													Element element = (Element) iList.item(j);
													category.groupId = element.getAttribute("name");
													category.groupName = element.getAttribute("code");
													category.imageName = element.getAttribute("default_tooling");
													category.sizeLabel = element.getAttribute("tooling");
													category.nameKey = element.getAttribute("quality_option");
													// hasAttribute separates an absent compose from an
													// empty one: absent gives "black", while compose=""
													// stores an empty string.
													if (element.hasAttribute("compose")) {
														category.thumbnailName = element.getAttribute("compose");
													} else {
														category.thumbnailName = "black";
													}
													category.backgroundFile = element.getAttribute("btn_on");
													category.layoutFile = element.getAttribute("btn_off");
													category.decoFile = element.getAttribute("color_option");
													category.colorCode = element.getAttribute("thumb");

													// Each size_info child of a cover_info becomes one
													// DesignImageInfo in that group's images list, in
													// document order; the group is added to leatherCover
													// only after all its sizes are read.
													NodeList lList = iList.item(j).getChildNodes();
													for (int h = 0; h < lList.getLength(); h++) {
														if (lList.item(h).getNodeType() == Node.ELEMENT_NODE && lList.item(h).getNodeName().equals("size_info")) {
															DesignImageInfo imageInfo = new DesignImageInfo();
															Element subElement = (Element) lList.item(h);
															imageInfo.imageId = subElement.getAttribute("size");
															String strGroupName = subElement.getAttribute("type");
															imageInfo.fileName = subElement.getAttribute("thumb");
															imageInfo.title = subElement.getAttribute("xml");
															imageInfo.url = subElement.getAttribute("xml_thumb");

															category.images.add(imageInfo);
														}
													}
													leatherCover.groups.add(category);
												}
											}
										} else if (list.item(k).getNodeType() == Node.ELEMENT_NODE && list.item(k).getNodeName().equals("default_info")) {
											// default_info attributes overwrite the four defaults,
											// so a later default_info element wins.
											Element element = (Element) list.item(k);
											defaultLeatherCover = element.getAttribute("leather_cover");
											defaultCopperplate = element.getAttribute("copperplate");
											defaultCopperplatePosition = element.getAttribute("copperplate_position");
											defaultTooling = element.getAttribute("tooling");

										} else if (list.item(k).getNodeType() == Node.ELEMENT_NODE && list.item(k).getNodeName().equals("copperplate")) {
											NodeList iList = list.item(k).getChildNodes();
											// Cleared on every copperplate element, so only the
											// last copperplate block's copper_info entries are
											// kept; width and height stay raw strings and are not
											// parsed.
											copperOptions.clear();
											for (int j = 0; j < iList.getLength(); j++) {
												if (iList.item(j).getNodeType() == Node.ELEMENT_NODE && iList.item(j).getNodeName().equals("copper_info")) {
													DesignPageFiles copperInfo = new DesignPageFiles();
													Element element = (Element) iList.item(j);
													copperInfo.pageType = element.getAttribute("name");
													copperInfo.paperCode = element.getAttribute("btn_on");
													copperInfo.extraFile = element.getAttribute("btn_off");
													copperInfo.backgroundFile = element.getAttribute("copper_option");
													copperInfo.layoutFile = element.getAttribute("width");
													copperInfo.decoFile = element.getAttribute("height");
													copperInfo.previewFile = element.getAttribute("img");

													copperOptions.add(copperInfo);
												}
											}
										} else if (list.item(k).getNodeType() == Node.ELEMENT_NODE && list.item(k).getNodeName().equals("copperplate_position")) {
											NodeList bList = list.item(k).getChildNodes();
											// Only position_option is stored per position_info,
											// and the list is rebuilt from scratch for each
											// copperplate_position element.
											copperPositions.clear();
											for (int h = 0; h < bList.getLength(); h++) {
												if (bList.item(h).getNodeType() == Node.ELEMENT_NODE && bList.item(h).getNodeName().equals("position_info")) {
													DesignCategoryRef positionInfo = new DesignCategoryRef();
													Element element = (Element) bList.item(h);
													String positionName = element.getAttribute("name");
													positionInfo.categoryName = element.getAttribute("position_option");
													copperPositions.add(positionInfo);
												}
											}
										} else if (list.item(k).getNodeType() == Node.ELEMENT_NODE && list.item(k).getNodeName().equals("tooling")) {
											NodeList bList = list.item(k).getChildNodes();
											// Same clear-then-fill rule as the copperplate lists;
											// each tooling_info becomes a name and tooling_option
											// pair.
											toolingOptions.clear();
											for (int h = 0; h < bList.getLength(); h++) {
												if (bList.item(h).getNodeType() == Node.ELEMENT_NODE && bList.item(h).getNodeName().equals("tooling_info")) {
													DesignTag toolingInfo = new DesignTag();
													Element element = (Element) bList.item(h);
													toolingInfo.key = element.getAttribute("name");
													toolingInfo.value = element.getAttribute("tooling_option");

													toolingOptions.add(toolingInfo);
												}
											}
										}
									}
									// A product builds a fresh BookData and attribute list; child
									// elements map to fields by name, and a repeated child
									// overwrites the earlier value, except item children, which
									// accumulate in attrs.
									if (list.item(k).getNodeType() == Node.ELEMENT_NODE && list.item(k).getNodeName().equals("product")) {
										BookData book = new BookData();
										ArrayList<BookAttribute> attrs = new ArrayList<BookAttribute>();
										attrs.clear();
										NodeList pList = list.item(k).getChildNodes();
										for (int h = 0; h < pList.getLength(); h++) {
											if (pList.item(h).getNodeType() == Node.ELEMENT_NODE && pList.item(h).getNodeName().equals("book_type")) {
												book.version = pList.item(h).getTextContent();
											} else if (pList.item(h).getNodeType() == Node.ELEMENT_NODE && pList.item(h).getNodeName().equals("book_form")) {
												book.folder = pList.item(h).getTextContent();
											} else if (pList.item(h).getNodeType() == Node.ELEMENT_NODE && pList.item(h).getNodeName().equals("book_size")) {
												book.thumbnail = pList.item(h).getTextContent();
											} else if (pList.item(h).getNodeType() == Node.ELEMENT_NODE && pList.item(h).getNodeName().equals("version")) {
												// version text is parsed as an integer into
												// pageCount and size as a float into scale; either
												// failing to parse aborts load with
												// NumberFormatException.
												book.pageCount = Integer.parseInt(pList.item(h).getTextContent());
											} else if (pList.item(h).getNodeType() == Node.ELEMENT_NODE && pList.item(h).getNodeName().equals("size")) {
												book.scale = Float.parseFloat(pList.item(h).getTextContent());
											} else if (pList.item(h).getNodeType() == Node.ELEMENT_NODE && pList.item(h).getNodeName().equals("name")) {
												book.fontFace = pList.item(h).getTextContent();
											} else if (pList.item(h).getNodeType() == Node.ELEMENT_NODE && pList.item(h).getNodeName().equals("book_content")) {
												book.fontStyle = pList.item(h).getTextContent();
											} else if (pList.item(h).getNodeType() == Node.ELEMENT_NODE && pList.item(h).getNodeName().equals("category_code")) {
												book.fontColorName = pList.item(h).getTextContent();
											} else if (pList.item(h).getNodeType() == Node.ELEMENT_NODE && pList.item(h).getNodeName().equals("need_img")) {
												book.sizeLabel = pList.item(h).getTextContent();
											} else if (pList.item(h).getNodeType() == Node.ELEMENT_NODE && pList.item(h).getNodeName().equals("delegate_img")) {
												Element element = (Element) pList.item(h);
												book.description = element.getAttribute("hard_cover_img");
												book.commentText = element.getAttribute("soft_cover_img");
												book.titleText = element.getAttribute("leather_cover_img");
											} else if (pList.item(h).getNodeType() == Node.ELEMENT_NODE && pList.item(h).getNodeName().equals("item")) {
												BookAttribute attr = new BookAttribute();
												Element element = (Element) pList.item(h);
												attr.attrType = element.getAttribute("type");
												attr.attrValue = element.getAttribute("size");
												// Cover items also build frontImage by joining their
												// size values with underscores: starting empty,
												// sizes "A" then "B" give "A" and then "A_B"; items
												// of other types leave it unchanged.
												if (attr.attrType.equals("cover")) {
													book.frontImage = (book.frontImage.equals("") ? attr.attrValue : book.frontImage + "_" + attr.attrValue);
												}
												attr.attrText = element.getAttribute("sort");
												attr.attrKey = element.getAttribute("background_xml");
												attr.attrName = element.getAttribute("layout_xml");
												attr.attrLabel = element.getAttribute("deco_xml");
												attr.attrImage = element.getAttribute("thumb");

												attrs.add(attr);
											}
										}

										// The product goes into products unconditionally and into
										// matchedProducts as well when it matches, so
										// matchedProducts is always a subset of products.
										book.coverItems = attrs;
										products.add(book);
										// keep only the products whose size matches the platform code
										if (book.thumbnail.contains(PageRenderer.getPaperSizeName2(platformCode))) {
											matchedProducts.add(book);
										}
									}
								}
							}
						}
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
		// The stream is closed after parsing or after a caught failure, before the variable is
		// reused for the category download; a close failure is printed and ignored.
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// load category
		try {
			in = AppUtils.openUrlStream(categoryUrl);
			// The category phase runs even when the config phase failed, since those exceptions
			// were caught above; a null stream leaves categories unchanged.
			if (in != null) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(in);

				Element ele = doc.getDocumentElement();
				NodeList nodeList = ele.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					// Each category child of category_list becomes one BookInfo appended to
					// categories in document order, with no de-duplication by code.
					if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("category_list")) {
						NodeList list = nodeList.item(i).getChildNodes();
						for (int k = 0; k < list.getLength(); k++) {
							if (list.item(k).getNodeType() == Node.ELEMENT_NODE && list.item(k).getNodeName().equals("category")) {
								BookInfo category = new BookInfo();
								NodeList cList = list.item(k).getChildNodes();
								for (int j = 0; j < cList.getLength(); j++) {
									Node item = cList.item(j);
									if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("code")) {
										category.id = item.getTextContent();
										// Logs each category code at error level under the tag
										// shown.
										Log.e("Parse ThemeCategory", "code = " + category.id);
									} else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("name")) {
										category.title = item.getTextContent();
									} else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("sort")) {
										int sort = Integer.parseInt(item.getTextContent());
									} else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("btn_on")) {
										// btn_on text goes into author and btn_out into subtitle;
										// fields whose element is missing keep BookInfo's own
										// defaults.
										category.author = item.getTextContent();
									} else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("btn_out")) {
										category.subtitle = item.getTextContent();
									}
								}
								categories.add(category);
							}
						}
					} else if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("category_url")) {
						NodeList list = nodeList.item(i).getChildNodes();
						for (int k = 0; k < list.getLength(); k++) {
							if (list.item(k).getNodeType() == Node.ELEMENT_NODE && list.item(k).getNodeName().equals("link")) {
								String html = list.item(k).getTextContent();
							}
						}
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
		// Closes the category stream after parsing or after a caught failure; a close failure is
		// printed and ignored.
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
