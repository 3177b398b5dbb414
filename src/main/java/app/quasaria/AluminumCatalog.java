/*
 * Reads the aluminum-frame catalog from XML files stored locally. Each file can be downloaded
 * first. The catalog comes out as fresh lists (categories, size options, products) or as static
 * lookup tables. loadFrames fills the shared maps. The price, name and frame-file getters build
 * the same underscore-joined key from their four arguments and call loadFrames when their map is
 * empty. Every loader takes its local path from buildXmlPath, so a download writes the file the
 * parser then opens. Checked I/O and parse failures are printed, and whatever was collected before
 * the failure is kept.
 */
package app.quasaria;

import android.content.Context;

import androidx.fragment.app.CartAndText;

import app.galrilio.ui.BookInfo;
import app.cydavo.TextBuilder;
import app.printsquare.ArrayListFactory;
import app.render.AppUtils;
import app.render.StoragePaths;
import fenralix.app.galrilio.BookData;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AluminumCatalog {

	/**
	 * Like the four maps below, keyed by size, paper type, direction and file code joined with
	 * underscores, e.g. "S1_P_H_7". Holds the integer selling_price attribute of each file
	 * element.
	 */
	public static LinkedHashMap<String, Integer> sellingPrices = new LinkedHashMap<>();
	/**
	 * Integer discount_price attribute of each file element, under the same keys.
	 */
	public static LinkedHashMap<String, Integer> discountPrices = new LinkedHashMap<>();
	/**
	 * display_name attribute text of each file element.
	 */
	public static LinkedHashMap<String, String> displayNames = new LinkedHashMap<>();
	/**
	 * File element text with markers and spaces stripped. ProductDownloadDialog walks these values
	 * as file names under the shadow folder.
	 */
	public static LinkedHashMap<String, String> frameXmls = new LinkedHashMap<>();
	/**
	 * Maps each key to the code at its end.
	 */
	public static LinkedHashMap<String, String> frameCodes = new LinkedHashMap<>();

	/**
	 * Makes one BookInfo per category element found under any category_list child of the root.
	 * name becomes title and code becomes id. A category missing either child is still added, with
	 * that field left at its default.
	 */
	public static ArrayList<BookInfo> loadCategories(Context context, boolean forceFetch) {
		ArrayList<BookInfo> categories = ArrayListFactory.newList(context);

		// The local file name is derived from this URL by buildXmlPath, so the download and the
		// parse agree on one path.
		String xmlFileName = "https://content.example//download/aluminum_s1/category.asp";
		String categoryPath = buildXmlPath(xmlFileName);

		// Without forceFetch the copy left by an earlier download is parsed. If there is none,
		// FileInputStream throws an IOException and the empty list is returned.
		if (forceFetch) {
			AppUtils.downloadFile(xmlFileName, categoryPath);
		}
		try {
			FileInputStream fis = new FileInputStream(categoryPath);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

			Document doc = documentBuilder.parse(fis);
			Element docElement = doc.getDocumentElement();
			NodeList nodeList = docElement.getChildNodes();

			for (int i=0; i<nodeList.getLength(); i++) {
				// Only direct children of the root are checked, so category_list elements nested
				// deeper are ignored.
				if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("category_list")) {
					NodeList childNodes = nodeList.item(i).getChildNodes();
					for (int j=0; j<childNodes.getLength(); j++) {
						if (childNodes.item(j).getNodeType() == Node.ELEMENT_NODE && childNodes.item(j).getNodeName().equals("category")) {
							BookInfo book = new BookInfo();
							NodeList bookNodes = childNodes.item(j).getChildNodes();
							for (int k=0; k<bookNodes.getLength(); k++) {
								if (bookNodes.item(k).getNodeType() == Node.ELEMENT_NODE && bookNodes.item(k).getNodeName().equals("name")) {
									book.title = bookNodes.item(k).getTextContent();
								} else if (bookNodes.item(k).getNodeType() == Node.ELEMENT_NODE && bookNodes.item(k).getNodeName().equals("code")) {
									book.id = bookNodes.item(k).getTextContent();
								}
							}
							categories.add(book);
						}
					}
				}
			}
		} catch (IOException |ParserConfigurationException |SAXException e) {
			// Only these checked exceptions are caught, and categories added before the failure
			// are still returned.
			e.printStackTrace();
		}
		return categories;
	}

	/**
	 * Reads the discount table filled by loadFrames. The lookup result is unboxed to int, so a key
	 * absent from frame.xml gives null and throws NullPointerException; callers must pass a
	 * combination that exists.
	 */
	public static int getDiscountPrice(String bookSize, String paperTypePath, String dir, String bookTitlePage, Context context) {
		// The parts go in with "_" between them, in the order loadFrames uses for its keys, with
		// bookTitlePage in the place of the file code.
		String key = CartAndText.append(TextBuilder.concatToBuilder(bookSize, "_", paperTypePath, "_", dir), "_", bookTitlePage);

		// The lazy load only reads the cached frame file, with no download. If that file yields
		// nothing, the map stays empty and each later call parses it again.
		if (discountPrices.isEmpty()) loadFrames(context, false);

		return discountPrices.get(key);
	}

	/**
	 * Returns the stripped frame file name, or null for an unknown key, since no unboxing takes
	 * place.
	 */
	public static String getFrameXml(String bookSize, String paperTypePath, String dir, String bookTitlePage, Context context) {
		String key = CartAndText.append(TextBuilder.concatToBuilder(bookSize, "_", paperTypePath, "_", dir), "_", bookTitlePage);

		if (frameXmls.isEmpty()) loadFrames(context, false);

		return frameXmls.get(key);
	}

	/**
	 * Same lazy load and key as getFrameXml. Gives null when the combination is absent.
	 */
	public static String getDisplayName(String bookSize, String paperTypePath, String dir, String bookTitlePage, Context context) {
		String key = CartAndText.append(TextBuilder.concatToBuilder(bookSize, "_", paperTypePath, "_", dir), "_", bookTitlePage);

		if (displayNames.isEmpty()) loadFrames(context, false);
		return displayNames.get(key);
	}

	/**
	 * Makes one PrintOption per option element under fenralix_product_option and derives display
	 * size strings from size_info.
	 */
	public static ArrayList<PrintOption> loadOptions(Context context, boolean forceFetch) {
		ArrayList<PrintOption> options = ArrayListFactory.newList(context);

		String xmlFileName = "https://content.example//download/aluminum_s1/config.asp";
		String optionPath = buildXmlPath(xmlFileName);

		if (forceFetch) {
			AppUtils.downloadFile(xmlFileName, optionPath);
		}
		try {
			FileInputStream fis = new FileInputStream(optionPath);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

			Document doc = documentBuilder.parse(fis);
			Element docElement = doc.getDocumentElement();
			NodeList nodeList = docElement.getChildNodes();

			for (int i = 0; i< nodeList.getLength(); i++) {
				if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("fenralix_product_option")) {

					NodeList optList = nodeList.item(i).getChildNodes();
					for (int j = 0; j < optList.getLength(); j++) {
						if (optList.item(j).getNodeType() == Node.ELEMENT_NODE && optList.item(j).getNodeName().equals("option")) {
							PrintOption option = new PrintOption();
							Node optionNode = optList.item(j);
							// getNamedItem returns null when the attribute is absent, and the
							// resulting NullPointerException is not among the caught exceptions,
							// so it reaches the caller.
							option.bookSize = optionNode .getAttributes().getNamedItem("book_size").getTextContent();
							option.sizeInfo = optionNode.getAttributes().getNamedItem("size_info").getTextContent();
							// The value is unused, but the attribute has to be present
							optionNode.getAttributes().getNamedItem("inside_mm").getTextContent();
							// Only the text before the first space counts, and it must read
							// "<int>x<int>". Otherwise parseInt or the array index throws,
							// uncaught.
							String sizeText = option.sizeInfo.split(" ")[0];
							String[] dimensions = sizeText.split("x");
							int width = Integer.parseInt(dimensions[0]);
							int height = Integer.parseInt(dimensions[1]);
							// The numbers are read in tenths of a centimetre. Integer division
							// gives the whole part and a nonzero remainder adds one decimal: 297
							// gives "29.7" and 210 gives "21".
							String szWidth = String.valueOf(width / 10);
							if (width % 10 != 0) {
								szWidth = szWidth + "." + (width%10);
							}
							String szHeight = String.valueOf(height / 10);
							if (height % 10 != 0) {
								szHeight = szHeight + "." + (height%10);
							}
							// sizeText puts the longer side first and rotatedSizeText the shorter.
							// For "297x210 mm" that gives "29.7x21cm" and "21x29.7cm". Equal sides
							// take the else branch, and both strings match.
							if (width > height) {
								option.sizeText = szWidth+"x"+szHeight+"cm";
								option.rotatedSizeText = szHeight+"x"+szWidth+"cm";
							} else {
								option.sizeText = szHeight+"x"+szWidth+"cm";
								option.rotatedSizeText = szWidth+"x"+szHeight+"cm";
							}
							options.add(option);
						}
					}
				}
			}
		} catch (IOException |ParserConfigurationException |SAXException e) {
			e.printStackTrace();
		}
		return options;
	}

	/**
	 * Reads the same config file as loadOptions, but from fenralix_product_list. Each item element
	 * inside a product becomes one BookData with one cover item, so a product with several items
	 * yields several entries.
	 */
	public static ArrayList<BookData> loadProducts(Context context, boolean forceFetch) {
		ArrayList<BookData> products = ArrayListFactory.newList(context);

		String xmlFileName = "https://content.example//download/aluminum_s1/config.asp";
		String productPath = buildXmlPath(xmlFileName);

		if (forceFetch) {
			AppUtils.downloadFile(xmlFileName, productPath);
		}
		try {
			FileInputStream fis = new FileInputStream(productPath);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

			Document doc = documentBuilder.parse(fis);
			Element docElement = doc.getDocumentElement();
			NodeList nodeList = docElement.getChildNodes();

			for (int i = 0; i< nodeList.getLength(); i++) {
				if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("fenralix_product_list")) {

					NodeList productList = nodeList.item(i).getChildNodes();
					for (int j = 0; j < productList.getLength(); j++) {
						if (productList.item(j).getNodeType() == Node.ELEMENT_NODE && productList.item(j).getNodeName().equals("product")) {
							NodeList productNodeList = productList.item(j).getChildNodes();
							// Reset per product so values do not carry over from the previous
							// product.
							String bookType = "";
							String bookSize = "";
							String size = "";
							String direction = "";
							String name = "";
							String bookContent = "";
							// Child order matters. An item gets only the fields that appear before
							// it. An item placed before size reaches Float.parseFloat(""), which
							// throws an uncaught NumberFormatException.
							for (int k = 0; k < productNodeList.getLength(); k++) {
								Node productNode = productNodeList.item(k);
								if (productNode.getNodeType() == Node.ELEMENT_NODE && productNode.getNodeName().equals("book_type")) {
									bookType = productNode.getTextContent();
								} else if (productNode.getNodeType() == Node.ELEMENT_NODE && productNode.getNodeName().equals("book_size")) {
									bookSize = productNode.getTextContent();
								} else if (productNode.getNodeType() == Node.ELEMENT_NODE && productNode.getNodeName().equals("size")) {
									size = productNode.getTextContent();
								} else if (productNode.getNodeType() == Node.ELEMENT_NODE && productNode.getNodeName().equals("direction")) {
									direction = productNode.getTextContent();
								} else if (productNode.getNodeType() == Node.ELEMENT_NODE && productNode.getNodeName().equals("name")) {
									name = productNode.getTextContent();
								} else if (productNode.getNodeType() == Node.ELEMENT_NODE && productNode.getNodeName().equals("book_content")) {
									bookContent = productNode.getTextContent();
								} else if (productNode.getNodeType() == Node.ELEMENT_NODE && productNode.getNodeName().equals("item")) {
									BookData book = new BookData();
									// Product fields are kept in BookData fields whose names
									// differ from them (book size in thumbnail, direction in
									// titleColor, name in fontFace, book_content in fontStyle).
									// Readers must use the same mapping.
									book.version = bookType;
									book.thumbnail = bookSize;
									book.scale = Float.parseFloat(size);
									book.titleColor = direction;
									book.fontFace = name;
									book.fontStyle = bookContent;
									BookData.BookAttribute attr = new BookData.BookAttribute();
									attr.attrType = productNode.getAttributes().getNamedItem("type").getTextContent();
									// attrKey and attrName carry the background and layout file
									// names that ProductDownloadDialog downloads. A missing
									// attribute throws NullPointerException, uncaught.
									attr.attrKey = productNode.getAttributes().getNamedItem("background_xml").getTextContent();
									attr.attrName = productNode.getAttributes().getNamedItem("layout_xml").getTextContent();
									attr.attrLabel = productNode.getAttributes().getNamedItem("deco_xml").getTextContent();
									attr.attrImage = productNode.getAttributes().getNamedItem("thumb").getTextContent();
									book.coverItems.add(attr);
									products.add(book);
								}
							}
						}
					}
				}
			}
		} catch (IOException |ParserConfigurationException |SAXException e) {
			e.printStackTrace();
		}
		return products;
	}

	/**
	 * Same lookup as getDiscountPrice, on the selling table. An unknown key fails unboxing the
	 * same way.
	 */
	public static int getSellingPrice(String bookSize, String paperTypePath, String dir, String bookTitlePage, Context context) {
		String key = CartAndText.append(TextBuilder.concatToBuilder(bookSize, "_", paperTypePath, "_", dir), "_", bookTitlePage);

		if (sellingPrices.isEmpty()) loadFrames(context, false);
		return sellingPrices.get(key);
	}

	/**
	 * Joins StoragePaths.aluminumPath, the URL's file name without extension, and ".xml". Every
	 * loader reads and downloads through this one path.
	 */
	public static String buildXmlPath(String xmlFileName) {
		String fileName = AppUtils.getFileNameWithoutExtension(xmlFileName);
		return String.format("%s%s%s", StoragePaths.aluminumPath, fileName, ".xml");
	}

	/**
	 * Walks frame, then paper, then direction, then file elements. Each file gets an entry under
	 * the key formed from the size, paper type, direction type and code attributes of its
	 * ancestors and itself.
	 */
	public static void loadFrames(Context context, boolean forceFetch) {
		AppUtils.getServerUrl(context);

		// Clearing first makes a reload replace old entries. If parsing fails, the maps hold only
		// what was read before the failure, and empty maps make the getters call this again.
		sellingPrices.clear();
		discountPrices.clear();
		displayNames.clear();
		frameXmls.clear();

		try {
			String xmlFileName = "https://content.example//download/aluminum_s1/frame.asp";
			String framePath = buildXmlPath(xmlFileName);

			if (forceFetch) AppUtils.downloadFile(xmlFileName, framePath);

			FileInputStream fis = new FileInputStream(framePath);
			DocumentBuilderFactory dbFactoty = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbFactoty.newDocumentBuilder();
			Document doc = builder.parse(fis);
			Element docElement = doc.getDocumentElement();
			NodeList nodeList = docElement.getChildNodes();
			for (int i=0; i< nodeList.getLength(); i++) {
				if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("frame")) {
					Element eleFrame = (Element) nodeList.item(i);
					String size = eleFrame.getAttribute("size");
					NodeList frameList = nodeList.item(i).getChildNodes();
					for (int j=0; j<frameList.getLength(); j++) {
						Node paper = frameList.item(j);
						if (paper.getNodeType() == Node.ELEMENT_NODE && paper.getNodeName().equals("paper")) {
							Element elePaper = (Element) paper;
							String paperTypePath = elePaper.getAttribute("type");
							NodeList directionList = paper.getChildNodes();
							for (int k=0; k<directionList.getLength(); k++) {
								if (directionList.item(k).getNodeType() == Node.ELEMENT_NODE && directionList.item(k).getNodeName().equals("direction")) {
									Element eleDirection = (Element) directionList.item(k);
									String dir = eleDirection.getAttribute("type");
									NodeList frameFileList = directionList.item(k).getChildNodes();
									for (int l=0; l<frameFileList.getLength(); l++) {
										Node frame = frameFileList.item(l);
										if (frame.getNodeType() == Node.ELEMENT_NODE && frame.getNodeName().equals("file")) {
											Element eleFile = (Element) frame;
											String code = eleFile.getAttribute("code");
											frameCodes.put(size + "_" + paperTypePath + "_" + dir + "_" + code, code);
											// getAttribute returns an empty string for a missing
											// attribute. parseInt then throws
											// NumberFormatException, which is not caught, and
											// leaves the maps partly filled.
											sellingPrices.put(size + "_" + paperTypePath + "_" + dir + "_" + code, Integer.parseInt(eleFile.getAttribute("selling_price")));
											discountPrices.put(size + "_" + paperTypePath + "_" + dir + "_" + code, Integer.parseInt(eleFile.getAttribute("discount_price")));
											displayNames.put(size + "_" + paperTypePath + "_" + dir + "_" + code, eleFile.getAttribute("display_name"));
											// Strip the CDATA markers and all spaces from the file name
											String uri = eleFile.getTextContent();
											// Only the exact forms with one space inside the
											// markers are removed. replaceAll then drops every
											// remaining space character, though tabs and newlines
											// stay.
											uri = uri.replace("![CDATA[ ", "");
											uri = uri.replace(" ]]", "");
											uri = uri.replaceAll(" ", "");
											frameXmls.put(size + "_" + paperTypePath + "_" + dir + "_" + code, uri);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// The three catches print the error, and the maps keep whatever was stored before it.
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
}
