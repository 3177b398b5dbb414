/*
 * Fetches two XML documents over the network from the constructor, config first and then
 * categories, and fills three public lists that callers read once construction returns. loadConfig
 * walks the root's children. A fenralix_product_option element refills productList with size
 * options, and each product inside fenralix_product_list becomes a BookData through readDesign.
 * loadCategories does the same for category_list, building BookInfo objects. A failure prints its
 * stack trace and keeps whatever was read before it.
 */
package loader;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.galrilio.ui.BookInfo;
import app.model.ItemDetail;
import app.render.AppUtils;
import fenralix.app.galrilio.BookData;

/**
 * Loads every tin case design (product types 9, 10 and 11) with its size options and the design
 * categories. Like the other config loaders it reads the network in the constructor, so it must
 * run off the main thread.
 */
public class AllDesignLoader {
    public int type;
    public String configUrl;
    public String categoryUrl;
    /** All designs, in config order. */
    public ArrayList<BookData> designs = new ArrayList<BookData>();
    /**
     * Size options: name is the size, sortOrder the number of stickers, description the case images (silver^white),
     * size/path the sticker's width/height and version/hot its x/y on the case.
     */
    public ArrayList<ItemDetail> productList = new ArrayList<ItemDetail>();
    public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();

    /**
     * Construction blocks until both downloads and parses have finished or failed.
     */
    public AllDesignLoader(int type, Context context) {
        this.type = type;
        AppUtils.getServerUrl(context);
        configUrl = "https://shop.example//download/tincase_s1/config_s1.asp";
        categoryUrl = "https://shop.example//download/tincase_s1/category.asp";
        loadConfig();
        loadCategories();
    }

    public void loadConfig() {
        try {
            // When no stream comes back, nothing is read and the lists stay as they were.
            InputStream is = AppUtils.openUrlStream(configUrl);
            if (is == null) return;
            NodeList root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
                    .getDocumentElement().getChildNodes();
            for (int i = 0; i < root.getLength(); i++) {
                Node node = root.item(i);
                // Text and comment nodes between elements are skipped by this type check.
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                if (node.getNodeName().equals("fenralix_product_option")) {
                    NodeList options = node.getChildNodes();
                    // Each option block clears productList first, so if there are two
                    // fenralix_product_option elements only the last one's options remain.
                    productList.clear();
                    for (int j = 0; j < options.getLength(); j++) {
                        if (options.item(j).getNodeType() == Node.ELEMENT_NODE && options.item(j).getNodeName().equals("option")) {
                            Element e = (Element) options.item(j);
                            ItemDetail option = new ItemDetail();
                            option.name = e.getAttribute("book_size");
                            // A product_count that is not an integer throws NumberFormatException.
                            // The catch below ends the whole parse at that point, leaving the
                            // lists partly filled.
                            option.sortOrder = Integer.parseInt(e.getAttribute("product_count"));
                            option.description = e.getAttribute("product_img");
                            // the sticker's place on the case image (mm): size, then offset
                            option.size = e.getAttribute("width");
                            option.path = e.getAttribute("height");
                            option.version = e.getAttribute("x_hot");
                            option.hot = e.getAttribute("y_hot");
                            productList.add(option);
                        }
                    }
                } else if (node.getNodeName().equals("fenralix_product_list")) {
                    NodeList products = node.getChildNodes();
                    for (int j = 0; j < products.getLength(); j++) {
                        if (products.item(j).getNodeType() == Node.ELEMENT_NODE && products.item(j).getNodeName().equals("product")) {
                            // Designs are appended in document order without clearing, so calling
                            // loadConfig again adds them a second time.
                            designs.add(readDesign(products.item(j).getChildNodes()));
                        }
                    }
                }
            }
            is.close();
        } catch (IOException | ParserConfigurationException | SAXException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /** Reads one product the way the other sticker catalogs store it in BookData. */
    public BookData readDesign(NodeList fields) {
        // Each known child tag's text goes into a BookData field with a different name, for
        // example book_type into version and sale_price into sizeName. Unknown tags are ignored,
        // and a repeated tag overwrites the earlier value. Each item child becomes a
        // BookAttribute, and these are collected in order.
        BookData p = new BookData();
        ArrayList<BookData.BookAttribute> coverItems = new ArrayList<BookData.BookAttribute>();
        for (int k = 0; k < fields.getLength(); k++) {
            Node f = fields.item(k);
            if (f.getNodeType() != Node.ELEMENT_NODE) continue;
            String name = f.getNodeName();
            if (name.equals("book_type")) p.version = f.getTextContent();
            else if (name.equals("book_size")) p.thumbnail = f.getTextContent();
            else if (name.equals("version")) p.pageCount = Integer.parseInt(f.getTextContent());
            else if (name.equals("size")) p.scale = Float.parseFloat(f.getTextContent());
            else if (name.equals("name")) p.fontFace = f.getTextContent();
            else if (name.equals("book_content")) p.fontStyle = f.getTextContent();
            else if (name.equals("origin_price")) p.coverType = f.getTextContent();
            else if (name.equals("sale_price")) p.sizeName = f.getTextContent();
            else if (name.equals("need_img")) p.backgroundFile = f.getTextContent();
            else if (name.equals("code")) p.fontColorName = f.getTextContent();
            else if (name.equals("item")) {
                BookData.BookAttribute attr = new BookData.BookAttribute();
                Element el = (Element) f;
                attr.attrType = el.getAttribute("type");
                attr.attrName = el.getAttribute("xml");
                attr.attrImage = el.getAttribute("thumb");
                coverItems.add(attr);
            }
        }
        p.coverItems = coverItems;
        // nameValues starts as an empty list, so callers can add to it without a null check.
        p.nameValues = new ArrayList<BookData.NameValue>();
        return p;
    }

    public void loadCategories() {
        try {
            InputStream is = AppUtils.openUrlStream(categoryUrl);
            if (is == null) return;
            NodeList root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
                    .getDocumentElement().getChildNodes();
            for (int i = 0; i < root.getLength(); i++) {
                // Only category_list children are read, and each one clears categories first, so
                // the last list in the document wins.
                if (root.item(i).getNodeType() != Node.ELEMENT_NODE || !root.item(i).getNodeName().equals("category_list")) continue;
                categories.clear();
                NodeList list = root.item(i).getChildNodes();
                for (int j = 0; j < list.getLength(); j++) {
                    if (list.item(j).getNodeType() != Node.ELEMENT_NODE || !list.item(j).getNodeName().equals("category")) continue;
                    BookInfo category = new BookInfo();
                    NodeList fields = list.item(j).getChildNodes();
                    for (int k = 0; k < fields.getLength(); k++) {
                        if (fields.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
                        // A category with no name or code keeps that BookInfo field at its default
                        // and is still added.
                        if (fields.item(k).getNodeName().equals("name")) category.title = fields.item(k).getTextContent();
                        else if (fields.item(k).getNodeName().equals("code")) category.id = fields.item(k).getTextContent();
                    }
                    categories.add(category);
                }
            }
            is.close();
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }
    }
}
