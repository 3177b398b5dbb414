/*
 * Fills two public lists from a product's frame catalogue, all inside the constructor, so both
 * lists are complete once it returns. The constructor picks a folder from the product, downloads
 * category.asp and config.asp to local files named after that folder, and then parses them with
 * loadCategories and loadProducts. parse, text, attr and price are the shared DOM helpers. text
 * and attr return an empty string for a missing element or attribute, so the fields that reach the
 * lists are empty rather than null.
 */
package app.photoframe;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.galrilio.ui.BookInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import fenralix.app.galrilio.BookData;

/**
 * Reads the photo frame catalogue of a product: category.asp gives the categories and config.asp
 * the designs. Special-finish products (PageRenderer.isSpecialFinish) use the cpframe folder, the
 * others the lineframe folder. Both files are fetched into StoragePaths.frameXmlPath; a file that
 * cannot be read leaves its list empty.
 */
public class FrameConfigLoader {

	/**
	 * One BookInfo per category element, in document order; loadCategories only appends, so it
	 * holds the entries of a single load.
	 */
	public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
	/**
	 * One BookData per item child of a product element, in document order, appended by
	 * loadProducts.
	 */
	public ArrayList<BookData> products = new ArrayList<BookData>();
	public int product;

	public FrameConfigLoader(Context context, int product) {
		this.product = product;
		String folder = PageRenderer.isSpecialFinish(product) ? "cpframe_s1" : "lineframe_s1";
		AppUtils.getServerUrl(context);
		String baseUrl = "https://app100.frameshop.example//download/" + folder + "/";
		// The directory has to exist before the downloads below write into it.
		PageRenderer.ensureDirectory(StoragePaths.frameXmlPath);
		// The local names carry the folder prefix, so the cpframe and lineframe copies live side
		// by side without overwriting each other.
		String categoryPath = StoragePaths.frameXmlPath + folder + "_category.asp";
		String configPath = StoragePaths.frameXmlPath + folder + "_config.asp";
		AppUtils.downloadFile(baseUrl + "category.asp", categoryPath);
		AppUtils.downloadFile(baseUrl + "config.asp", configPath);
		// The loads read only the local copies, which is why they follow both downloads.
		loadCategories(categoryPath);
		loadProducts(configPath);
	}

	/**
	 * The stream is closed in the finally block whether parsing succeeds or throws, and the
	 * exception still reaches the caller.
	 */
	public static Document parse(String path) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		FileInputStream is = new FileInputStream(path);
		try {
			return builder.parse(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Searches only the direct children and takes the first matching element. getTextContent joins
	 * the text of all its descendants, and a missing element gives "".
	 */
	public static String text(Node parent, String name) {
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return n.getTextContent();
			}
		}
		return "";
	}

	/**
	 * The caller must pass an element, because getAttributes returns null for other node types. A
	 * missing attribute gives "".
	 */
	public static String attr(Node node, String name) {
		Node a = node.getAttributes().getNamedItem(name);
		return a == null ? "" : a.getTextContent();
	}

	/** A price element's number; 0 when it is missing. */
	public static int price(String text) {
		// For example, " 1500 " gives 1500 and "" gives 0. Text that is not a number throws
		// NumberFormatException, which the loaders' catch clauses do not cover.
		return text.trim().isEmpty() ? 0 : Integer.parseInt(text.trim());
	}

	/** category elements: name becomes the title, code the id and fontName, type the colorName. */
	public void loadCategories(String path) {
		try {
			// Only parse throws the caught exceptions, and it runs before the loop, so a failed
			// read or parse leaves categories empty.
			NodeList nodes = parse(path).getElementsByTagName("category");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				BookInfo info = new BookInfo();
				info.title = text(node, "name");
				info.id = text(node, "code");
				// fontName repeats the category code rather than reading an element of its own.
				info.fontName = info.id;
				info.colorName = text(node, "type");
				categories.add(info);
			}
		} catch (IOException | ParserConfigurationException | SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * product elements: every item child makes one design whose name is fontFace, category code
	 * thumbnail, design code fontStyle, page count pageCount, layer (special finish group) layer and
	 * origin_price/sale_price coverKind/sizeType; the item's xml, background and thumb attributes go
	 * into its first cover item.
	 */
	public void loadProducts(String path) {
		try {
			// getElementsByTagName finds product elements at any depth, in document order.
			NodeList nodes = parse(path).getElementsByTagName("product");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				NodeList children = node.getChildNodes();
				// Each item child becomes its own design. A product with three items gives three
				// entries that share the product-level fields (name, category, prices, layer) and
				// differ only in the item attributes.
				for (int j = 0; j < children.getLength(); j++) {
					Node item = children.item(j);
					// Whitespace text nodes and other elements between the items are skipped.
					if (item.getNodeType() != Node.ELEMENT_NODE || !item.getNodeName().equals("item")) continue;
					BookData book = new BookData();
					book.fontFace = text(node, "name");
					book.thumbnail = text(node, "category");
					book.version = text(node, "version");
					book.sizeName = text(node, "size");
					book.fontStyle = attr(item, "code");
					String count = text(node, "page_count");
					// A missing page_count counts as one page.
					book.pageCount = count.length() == 0 ? 1 : Integer.parseInt(count.trim());
					book.backgroundFile = attr(item, "background");
					book.layer = text(node, "layer");
					// Missing prices become 0 through price().
					book.coverKind = price(text(node, "origin_price"));
					book.sizeType = price(text(node, "sale_price"));
					// Each design gets exactly one cover item, built from the same item element.
					BookData.BookAttribute cover = new BookData.BookAttribute();
					cover.attrName = attr(item, "xml");
					cover.attrKey = attr(item, "background");
					cover.attrImage = attr(item, "thumb");
					book.coverItems.add(cover);
					products.add(book);
				}
			}
		} catch (IOException | ParserConfigurationException | SAXException e) {
			e.printStackTrace();
		}
	}
}
