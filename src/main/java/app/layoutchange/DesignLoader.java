/*
 * Downloads two XML catalogs from a fixed server into local files and parses them into lists of
 * themes, designs and page sets. The constructor runs both loads in order, themes first, and each
 * load downloads, parses and fills its own lists. A failure in either load is printed and leaves
 * that list holding whatever was added before the failure. Catalog values go into existing
 * BookInfo and BookData fields whose names differ from the XML tags, so any code reading these
 * lists must follow the same mapping.
 */
package app.layoutchange;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.galrilio.ui.BookInfo;
import app.render.AppUtils;
import app.render.StoragePaths;
import fenralix.app.galrilio.BookData;

/**
 * The design catalog of the output (paper fancy) products, read the same way as the design id
 * catalog: category.xml gives the themes (size, name, on/off button images), config.xml the
 * designs with their delegate images and item files, and its page_list the page count of each
 * paper size. Everything is loaded in the constructor, so it runs off the UI thread.
 */
public class DesignLoader {
    /**
     * Every request is this prefix plus a script name.
     */
    public static final String SERVER = "https://app100.download.example//download/paper_fancy_s2/";

    public final int product;
    public ArrayList<BookData> designs = new ArrayList<BookData>();
    public ArrayList<BookInfo> themes = new ArrayList<BookInfo>();
    /** The same list as themes, under the name the make screen reads. */
    public ArrayList<BookInfo> categories = themes;
    /**
     * One entry per page element of page_list: label holds the size attribute and number holds the
     * count.
     */
    public ArrayList<ItemInfo> pageSets = new ArrayList<ItemInfo>();

    public DesignLoader(Context context, int product) {
        this.product = product;
        // The result is not used; both loads below build their request from SERVER.
        AppUtils.getServerUrl(context);
        // The two loads share no state, so a failed theme load does not stop the design load.
        loadThemes(StoragePaths.outputPath + "category.xml");
        loadDesigns(StoragePaths.outputPath + "config.xml");
    }

    /** The element children of node with the given name. */
    public static ArrayList<Element> children(Node node, String name) {
        ArrayList<Element> list = new ArrayList<Element>();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals(name)) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    /**
     * Downloads url into file, then parses that local copy and returns its root element. Download
     * and parse errors pass to the caller, and the finally block closes the stream even when
     * parsing throws.
     */
    public static Element parse(String url, String file) throws Exception {
        AppUtils.downloadFile(url, file);
        InputStream in = new FileInputStream(file);
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
        }
    }

    public final void loadThemes(String file) {
        try {
            // Only category elements inside category_list elements directly under the root are
            // read.
            Element root = parse(SERVER + "category.asp", file);
            for (Element list : children(root, "category_list")) {
                for (Element category : children(list, "category")) {
                    BookInfo theme = new BookInfo();
                    NodeList values = category.getChildNodes();
                    for (int k = 0; k < values.getLength(); k++) {
                        Node node = values.item(k);
                        // Unknown tags are ignored, and a repeated tag overwrites the earlier one,
                        // so the last size wins.
                        if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                        String name = node.getNodeName();
                        if (name.equals("size")) theme.fontName = node.getTextContent();
                        else if (name.equals("name")) theme.title = node.getTextContent();
                        else if (name.equals("btn_on")) theme.author = node.getTextContent();
                        else if (name.equals("btn_out")) theme.subtitle = node.getTextContent();
                    }
                    // A category containing none of these tags still adds an empty theme.
                    themes.add(theme);
                }
            }
        } catch (Exception e) {
            // Any exception stops the parse at that point; themes added so far stay in the list.
            e.printStackTrace();
        }
    }

    public final void loadDesigns(String file) {
        try {
            // page_list is read before fancy_product_list, so an error in the page counts also
            // leaves designs empty.
            Element root = parse(SERVER + "config.asp", file);
            for (Element list : children(root, "page_list")) {
                for (Element page : children(list, "page")) {
                    ItemInfo item = new ItemInfo();
                    item.label = page.getAttribute("size");
                    // A missing count attribute gives an empty string; that, or any non-integer,
                    // throws NumberFormatException, which is caught below.
                    item.number = Integer.parseInt(page.getAttribute("count"));
                    pageSets.add(item);
                }
            }
            for (Element list : children(root, "fancy_product_list")) {
                for (Element product : children(list, "product")) {
                    BookData design = new BookData();
                    NodeList values = product.getChildNodes();
                    for (int k = 0; k < values.getLength(); k++) {
                        Node node = values.item(k);
                        if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                        String name = node.getNodeName();
                        if (name.equals("name")) design.fontFace = node.getTextContent();
                        else if (name.equals("book_content")) design.fontStyle = node.getTextContent();
                        else if (name.equals("book_size")) design.thumbnail = node.getTextContent();
                        else if (name.equals("book_type")) design.bookType = node.getTextContent();
                        else if (name.equals("image_count")) design.backgroundFile = node.getTextContent();
                        else if (name.equals("origin_price")) design.originPrice = node.getTextContent();
                        else if (name.equals("sale_price")) design.sizeName = node.getTextContent();
                        else if (name.equals("delegate_img")) {
                            // Each img inside delegate_img adds one pair, with book_size as the
                            // name and url as the value, so one design can carry an image per
                            // size.
                            for (Element img : children(node, "img")) {
                                BookData.NameValue value = new BookData.NameValue();
                                value.name = img.getAttribute("book_size");
                                value.value = img.getAttribute("url");
                                design.nameValues.add(value);
                            }
                        } else if (name.equals("item")) {
                            // Every item element adds one BookAttribute to coverItems; absent
                            // attributes become empty strings under DOM getAttribute.
                            Element element = (Element) node;
                            BookData.BookAttribute item = new BookData.BookAttribute();
                            item.attrType = element.getAttribute("type");
                            item.attrCode = element.getAttribute("page_info");
                            item.attrKey = element.getAttribute("background_xml");
                            item.attrName = element.getAttribute("layout_xml");
                            item.attrLabel = element.getAttribute("deco_xml");
                            item.attrImage = element.getAttribute("thumb");
                            design.coverItems.add(item);
                        }
                    }
                    // The design is added only after all its children are read, so an exception
                    // inside one product drops that product and every later one.
                    designs.add(design);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
