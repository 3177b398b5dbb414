/*
 * Builds a product catalog for one product type code by fetching XML from two addresses chosen in
 * the constructor. The constructor sets type, picks configUrl and categoryUrl, and then calls
 * loadData at once. loadData fills options and products from the config document and, for types 5,
 * 9, 10 and 11 only, fills categories from the category document. Option and product entries are
 * kept only when their size value equals PageRenderer.codeToStickerSize(type), so type must be set
 * before loadData runs. IO and parser failures are printed and leave whatever the lists held at
 * that point.
 */
package app.sticker2;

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

import app.model.IndexedLabel;

import app.render.AppUtils;

import app.render.PageRenderer;

import app.galrilio.ui.BookInfo;

import fenralix.app.galrilio.BookData;

public class StickerCatalog {

    /**
     * loadData appends here without clearing, so calling it again after construction adds
     * duplicate products.
     */
    public ArrayList<BookData> products = new ArrayList<>();
    /**
     * Filled only for types 5, 9, 10 and 11. It stays empty for every other type, including 8,
     * even though 8 sets its own categoryUrl.
     */
    public ArrayList<BookInfo> categories = new ArrayList<>();
    /**
     * Each entry carries a book_size label and its product_count as the index.
     */
    public ArrayList<IndexedLabel> options = new ArrayList<>();
    public int type = 0;
    public String configUrl;
    public String categoryUrl;

    /**
     * The default categoryUrl is assigned first, and only types 8 and 9–11 replace it. Every type
     * not listed, such as 12 or 13, takes the last branch, whose address embeds the size code for
     * that type as a query value.
     */
    public StickerCatalog(int t, Context con) {
        this.type = t;
        // the returned base URL is not used; the addresses below are absolute
        AppUtils.getServerUrl(con);
        categoryUrl = "https://shop.example//download/custom_sticker_s1/category.asp";
        if (type == 5) {
            AppUtils.getServerUrl(con);
            configUrl = "https://shop.example//download/custom_sticker_s1/config_s1.asp";
        }
        else if (type == 6) {
            AppUtils.getServerUrl(con);
            configUrl = "https://shop.example//download/sticker_s2/config_s2.asp?pcode=9x8";
        }
        else if (type == 7) {
            AppUtils.getServerUrl(con);
            configUrl = "https://shop.example//download/tattoo_sticker_s1/config.asp";
        }
        else if (type == 8) {
            AppUtils.getServerUrl(con);
            categoryUrl = "https://shop.example//download/card_sticker_s1/category.asp";
            AppUtils.getServerUrl(con);
            configUrl = "https://shop.example//download/card_sticker_s1/config_s1.asp";
        }
        else if (type == 9 || type == 10 || type == 11) {
            AppUtils.getServerUrl(con);
            categoryUrl = "https://shop.example//download/tincase_s1/category.asp";
            AppUtils.getServerUrl(con);
            configUrl = "https://shop.example//download/tincase_s1/config_s1.asp";
        }
       else {
            AppUtils.getServerUrl(con);
            configUrl = "https://shop.example//download/sticker_s1/config_s1.asp?pcode=" + PageRenderer.codeToStickerSize(type);
        }

        // Loading runs inside the constructor, so construction waits until both fetches and parses
        // finish.
        loadData();
    }

    /**
     * Only direct children of each document's root are examined. Elements with other names or at
     * other depths are ignored.
     */
    public void loadData() {
        InputStream is;
        try {
            is = AppUtils.openUrlStream(configUrl);
            if (is != null) {
                NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement().getChildNodes();

                for (int i = 0 ; i < nodeList.getLength(); i++) {
                    if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("fenralix_product_option")) {
                        NodeList no2 =  nodeList.item(i).getChildNodes();
                        // options is cleared at each fenralix_product_option element, so if the
                        // document has several, only the last one's options survive.
                        options.clear();
                        for (int j = 0; j < no2.getLength(); j++) {
                            if (no2.item(j).getNodeType() == Node.ELEMENT_NODE &&  no2.item(j).getNodeName().equals("option")) {
                                IndexedLabel op = new IndexedLabel();
                                Element element = (Element)no2.item(j);
                                op.label = element.getAttribute("book_size");
                                // A missing or non-numeric product_count throws
                                // NumberFormatException, which this method does not catch, so it
                                // escapes to the constructor's caller.
                                op.index = Integer.parseInt(element.getAttribute("product_count"));

                                if (op.label.equals(PageRenderer.codeToStickerSize(type)))
                                    options.add(op);
                            }
                        }
                    }
                    else if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("fenralix_product_list")) {
                        NodeList no2 = nodeList.item(i).getChildNodes();
                        for (int j = 0; j < no2.getLength(); j++) {

                            // Fresh lists are made for every child node, product or not, and only
                            // product nodes hand them to a BookData. keywords is never filled, so
                            // every product gets an empty nameValues list.
                            ArrayList<BookData.BookAttribute> coverItems = new ArrayList<>();
                            coverItems.clear();
                            ArrayList<BookData.NameValue> keywords = new ArrayList<>();
                            keywords.clear();

                            if (no2.item(j).getNodeType() == Node.ELEMENT_NODE && no2.item(j).getNodeName().equals("product")) {
                                NodeList no3 = no2.item(j).getChildNodes();

                                BookData p = new BookData();
                                for (int k = 0 ; k < no3.getLength(); k++ ) {
                                    // The tag-to-field mapping does not follow the field names:
                                    // book_size goes into thumbnail, version into pageCount, size
                                    // into scale, and so on. When a tag repeats, the last value
                                    // wins, except for item, whose entries all accumulate in
                                    // coverItems.
                                    if (no3.item(k).getNodeType() == Node.ELEMENT_NODE && no3.item(k).getNodeName().equals("book_type")) {
                                        p.version = no3.item(k).getTextContent();
                                    }
                                    else if (no3.item(k).getNodeType() == Node.ELEMENT_NODE && no3.item(k).getNodeName().equals("book_size")) {
                                        p.thumbnail = no3.item(k).getTextContent();
                                    }
                                    else if (no3.item(k).getNodeType() == Node.ELEMENT_NODE && no3.item(k).getNodeName().equals("version")) {
                                        // version and size must be numeric. Bad text throws an
                                        // uncaught NumberFormatException and ends loading, with
                                        // products filled only up to this point.
                                        p.pageCount = Integer.parseInt(no3.item(k).getTextContent());
                                    }
                                    else if (no3.item(k).getNodeType() == Node.ELEMENT_NODE && no3.item(k).getNodeName().equals("size")) {
                                        p.scale = Float.parseFloat(no3.item(k).getTextContent());
                                    }
                                    else if (no3.item(k).getNodeType() == Node.ELEMENT_NODE && no3.item(k).getNodeName().equals("name")) {
                                        p.fontFace = no3.item(k).getTextContent();
                                    }
                                    else if (no3.item(k).getNodeType() == Node.ELEMENT_NODE && no3.item(k).getNodeName().equals("book_content")) {
                                        p.fontStyle = no3.item(k).getTextContent();
                                    }
                                    else if (no3.item(k).getNodeType() == Node.ELEMENT_NODE && no3.item(k).getNodeName().equals("origin_price")) {
                                        p.coverType = no3.item(k).getTextContent();
                                    }
                                    else if  (no3.item(k).getNodeType() == Node.ELEMENT_NODE && no3.item(k).getNodeName().equals("sale_price")) {
                                        p.sizeName = no3.item(k).getTextContent();
                                    }
                                    else if (no3.item(k).getNodeType() == Node.ELEMENT_NODE && no3.item(k).getNodeName().equals("need_img")) {
                                        p.backgroundFile = no3.item(k).getTextContent();
                                    }
                                    else if (no3.item(k).getNodeType() == Node.ELEMENT_NODE && no3.item(k).getNodeName().equals("code")) {
                                        p.fontColorName = no3.item(k).getTextContent();
                                    }
                                    else if (no3.item(k).getNodeType() == Node.ELEMENT_NODE && no3.item(k).getNodeName().equals("item")) {
                                        // Each item element becomes one attribute built from its
                                        // type, xml and thumb attributes. A missing attribute
                                        // reads as an empty string under the DOM Element contract.
                                        BookData.BookAttribute attr = new BookData.BookAttribute();
                                        Element el = (Element)no3.item(k);
                                        attr.attrType = el.getAttribute("type");
                                        attr.attrName = el.getAttribute("xml");
                                        attr.attrImage = el.getAttribute("thumb");
                                        coverItems.add(attr);
                                    }
                                }
                                p.coverItems = coverItems;
                                p.nameValues = keywords;

                                // Filtering uses thumbnail, which holds the book_size text. A
                                // product therefore appears only if its book_size element exactly
                                // matches the size code for type, including case and spacing.
                                if (p.thumbnail.equals(PageRenderer.codeToStickerSize(type)))
                                    products.add(p);
                            }
                        }
                    }
                }
            }

            // The config stream is closed before the variable is reused for the category fetch.
            if (is != null)
                is.close();

            // Types 5 and 9–11 run identical category parsing against their own categoryUrl. A
            // category missing name or code keeps BookInfo's default for that field.
            if (type == 5) {
                is = AppUtils.openUrlStream(categoryUrl);
                if (is != null) {
                    NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement().getChildNodes();

                    for (int i = 0 ; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("category_list")) {
                            // categories is reset at each category_list element, so only the last
                            // list in the document is kept.
                            categories.clear();
                            NodeList no2 =  nodeList.item(i).getChildNodes();

                            for (int j = 0; j < no2.getLength(); j++) {
                                if (no2.item(j).getNodeType() == Node.ELEMENT_NODE &&  no2.item(j).getNodeName().equals("category")) {
                                    NodeList no3 =  no2.item(j).getChildNodes();
                                    BookInfo bi = new BookInfo();

                                    for (int k = 0 ;k < no3.getLength(); k++) {
                                        if (no3.item(k).getNodeType() == Node.ELEMENT_NODE &&  no3.item(k).getNodeName().equals("name"))
                                            bi.title = no3.item(k).getTextContent();
                                        else if (no3.item(k).getNodeType() == Node.ELEMENT_NODE &&  no3.item(k).getNodeName().equals("code"))
                                            bi.id = no3.item(k).getTextContent();
                                    }
                                    categories.add(bi);
                                }
                            }
                        }
                    }
                }
            }
            else if (type == 9 || type == 10 || type == 11) {
                is = AppUtils.openUrlStream(categoryUrl);
                if (is != null) {
                    NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement().getChildNodes();

                    for (int i = 0 ; i < nodeList.getLength(); i++) {
                        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("category_list")) {
                            // As in the type 5 branch, only the last category_list element's
                            // categories remain.
                            categories.clear();
                            NodeList no2 =  nodeList.item(i).getChildNodes();

                            for (int j = 0; j < no2.getLength(); j++) {
                                if (no2.item(j).getNodeType() == Node.ELEMENT_NODE &&  no2.item(j).getNodeName().equals("category")) {
                                    NodeList no3 =  no2.item(j).getChildNodes();
                                    BookInfo bi = new BookInfo();

                                    for (int k = 0 ;k < no3.getLength(); k++) {
                                        if (no3.item(k).getNodeType() == Node.ELEMENT_NODE &&  no3.item(k).getNodeName().equals("name"))
                                            bi.title = no3.item(k).getTextContent();
                                        else if (no3.item(k).getNodeType() == Node.ELEMENT_NODE &&  no3.item(k).getNodeName().equals("code"))
                                            bi.id = no3.item(k).getTextContent();
                                    }
                                    categories.add(bi);
                                }
                            }
                        }
                    }
                }
            }

        } catch (IOException | ParserConfigurationException | SAXException e) {
            // A failure here stops the rest of loading. An error on the config document skips the
            // category fetch entirely, and the lists keep whatever was added before the failure.
            e.printStackTrace();
        }
    }
}
