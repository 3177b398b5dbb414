/*
 * Downloads three server XML files and parses them with DOM into static collections shared across
 * the app: a product config (products, options, update version), a category list and a frame price
 * table. reload runs the three steps in order, writing each download to the local file named by
 * getXmlPath before parsing it. loadFrameConfig alone fills the four keyed frame maps, and each
 * getter calls it lazily when its own map is empty. Lookup keys join four parts with underscores,
 * so a caller's type, group, size and cover code must line up with a frame's size, paper,
 * direction and file code. Caught I/O and XML errors are printed and leave the collections cleared
 * or partly filled.
 */
package app.velrovia.support;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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

import app.cydavo.TextBuilder;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.galrilio.ui.BookInfo;
import fenralix.app.galrilio.BookData;

public class VelroViaConfigLoader {
    /**
     * The key is type, group, size and the value PageRenderer.getCoverCode gives for frame, joined
     * by underscores: "A", "B", "C" and a cover code "D" give "A_B_C_D". That matches the key
     * loadFrameConfig builds from frame size "A", paper "B", direction "C" and file code "D".
     */
    public static int getDiscountPrice(String type, String group, String size, int frame, Context con) {
        StringBuilder sb = TextBuilder.concatToBuilder(type, "_", group, "_", size).append("_");
        sb.append(PageRenderer.getCoverCode(frame));
        String tag = sb.toString();
        // Loads on the first lookup only. A tag missing from the table returns 0.
        if (discountPrices.isEmpty())
            loadFrameConfig(con);
        Integer price = discountPrices.get(tag);
        return price != null ? price : 0;
    }

    /**
     * Same key as getDiscountPrice, but an unknown tag returns null here rather than 0.
     */
    public static String getContent(String type, String group, String size, int frame, Context con) {
        StringBuilder sb = TextBuilder.concatToBuilder(type, "_", group, "_", size).append("_");
        sb.append(PageRenderer.getCoverCode(frame));
        String tag = sb.toString();
        if (contents.isEmpty())
            loadFrameConfig(con);
        return contents.get(tag);
    }

    /**
     * Same key and lazy load as getContent; an unknown tag returns null.
     */
    public static String getDisplayName(String type, String group, String size, int frame, Context con) {
        StringBuilder sb = TextBuilder.concatToBuilder(type, "_", group, "_", size).append("_");
        sb.append(PageRenderer.getCoverCode(frame));
        String tag = sb.toString();
        if (displayNames.isEmpty())
            loadFrameConfig(con);
        return displayNames.get(tag);
    }

    /**
     * Always downloads fresh copies, unlike loadFrameConfig, which reuses an existing local frame
     * file. products and productOptions are emptied before the download, so if the config step
     * fails they stay empty or hold only the entries parsed before the failure.
     */
    public static void reload(Context context) {
        AppUtils.getServerUrl(context);
        products.clear();
        productOptions.clear();
        String uri = "https://app.photoprint.example//download/velrovia_s2/config.asp";
        // For the config URI this resolves to velroViaPath + "config.xml".
        String path = getXmlPath(uri);
        AppUtils.downloadFile(uri, path);

        InputStream is;
        try {
            is = new FileInputStream(path);
            DocumentBuilderFactory dbFactoty = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactoty.newDocumentBuilder();
            Document doc = dBuilder.parse(is);

            Element element = doc.getDocumentElement();
            NodeList productNodeList = element.getChildNodes();

            // Only three top-level element names are handled: update_version,
            // fenralix_product_option and fenralix_product_list. Whitespace text nodes and any
            // other elements are skipped.
            for (int i = 0; i < productNodeList.getLength(); i++) {
                Node optionNode, productListNode;
                // Reads the text of the first child node. An empty update_version element makes
                // item(0) return null and throws a NullPointerException, which none of the catches
                // below handle.
                if (productNodeList.item(i).getNodeType() == Node.ELEMENT_NODE
                        && productNodeList.item(i).getNodeName().equals("update_version"))
                    updateVersion = Integer.parseInt(productNodeList.item(i).getChildNodes().item(0).getTextContent());
                else if (productNodeList.item(i).getNodeType() == Node.ELEMENT_NODE
                        && productNodeList.item(i).getNodeName().equals("fenralix_product_option")) {
                    optionNode = productNodeList.item(i);
                    NodeList optionNodeList = optionNode.getChildNodes();
                    for (int j = 0; j < optionNodeList.getLength(); j++) {
                        if (optionNodeList.item(j).getNodeType() == Node.ELEMENT_NODE && optionNodeList.item(j).getNodeName().equals("option")) {
                            Element op = (Element) optionNodeList.item(j);
                            String type = op.getAttribute("book_size");
                            String genre = op.getAttribute("size_info");
                            // A missing product_count reads as an empty string, so parseInt throws
                            // NumberFormatException. That is a runtime exception, so it leaves
                            // reload instead of being printed.
                            int minCount = Integer.parseInt(op.getAttribute("product_count"));
                            // FilePair takes book_size, size_info and product_count in that order.
                            productOptions.add(new FilePair(type, genre, minCount));
                        }
                    }
                }
                else if (productNodeList.item(i).getNodeType() == Node.ELEMENT_NODE
                        && productNodeList.item(i).getNodeName().equals("fenralix_product_list")) {
                    productListNode = productNodeList.item(i);
                    NodeList nodeList = productListNode.getChildNodes();
                    for (int j = 0; j < nodeList.getLength(); j++) {
                        // A BookData is created for every child node, but only a "product" element
                        // is filled and kept.
                        BookData pjt = new BookData();

                        Node product = nodeList.item(j);
                        if (product.getNodeType() == Node.ELEMENT_NODE && product.getNodeName().equals("product")) {
                            NodeList paramList = product.getChildNodes();

                            ArrayList<BookData.BookAttribute> cps = new ArrayList<>();
                            for (int k = 0; k < paramList.getLength(); k++) {
                                Node node = paramList.item(k);
                                // Each recognized child element sets one BookData field, paired
                                // exactly as below. Unrecognized children are ignored, and a
                                // repeated element overwrites the value set before it.
                                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book_type")) {
                                    pjt.version = node.getTextContent();
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book_group")) {
                                    pjt.bookCode = node.getTextContent();
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book_size")) {
                                    pjt.thumbnail = node.getTextContent();
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("version")) {
                                    // version and size must hold numeric text. Otherwise parseInt
                                    // or parseFloat throws NumberFormatException, which escapes
                                    // reload.
                                    pjt.pageCount = Integer.parseInt(node.getTextContent());
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("size")) {
                                    pjt.scale = Float.parseFloat(node.getTextContent());
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name")) {
                                    pjt.fontFace = node.getTextContent();
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book_content")) {
                                    pjt.fontStyle = node.getTextContent();
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("origin_price")) {
                                    // Parsing and turning the value back into a string normalizes
                                    // it, e.g. "0150" becomes "150", and rejects non-numeric text
                                    // with NumberFormatException.
                                    pjt.coverType = String.valueOf(Integer.parseInt(node.getTextContent()));
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("sale_price")) {
                                    pjt.sizeType = Integer.parseInt(node.getTextContent());
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("need_img")) {
                                    pjt.backgroundFile = node.getTextContent();
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("direction")) {
                                    pjt.titleColor = node.getTextContent();
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("item")) {
                                    Element ciElement = (Element) node;
                                    BookData.BookAttribute ci = new BookData.BookAttribute();

                                    // Element.getAttribute returns an empty string for an absent
                                    // attribute, so a partial item element yields empty fields
                                    // rather than nulls.
                                    ci.attrType = ciElement.getAttribute("type");
                                    ci.attrName = ciElement.getAttribute("layout_xml");
                                    ci.attrKey = ciElement.getAttribute("background_xml");
                                    ci.attrLabel = ciElement.getAttribute("deco_xml");
                                    ci.attrImage = ciElement.getAttribute("thumb");

                                    cps.add(ci);
                                }

                            }
                            // The product is added even when none of its children matched; fields
                            // not set keep their BookData defaults.
                            pjt.coverItems = cps;
                            products.add(pjt);

                        }
                    }
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Categories are emptied just before their own download, independent of how the config
        // step went.
        categories.clear();
        AppUtils.getServerUrl(context);
        uri = "https://app.photoprint.example//download/velrovia_s2/category.asp";
        path = getXmlPath(uri);
        AppUtils.downloadFile(uri, path);

        try {
            is = new FileInputStream(path);
            DocumentBuilderFactory dbFactoty = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactoty.newDocumentBuilder();
            Document doc = dBuilder.parse(is);

            Element element = doc.getDocumentElement();
            NodeList paramList = element.getChildNodes();

            for (int i = 0; i < paramList.getLength(); i++) {
                // Only "category" elements under a "category_list" element become BookInfo
                // entries.
                if (paramList.item(i).getNodeType() == Node.ELEMENT_NODE && paramList.item(i).getNodeName().equals("category_list")) {
                    Node root = paramList.item(i);
                    NodeList nodeList = root.getChildNodes();

                    for (int j = 0; j < nodeList.getLength(); j++) {
                        Node category = nodeList.item(j);
                        if (category.getNodeType() == Node.ELEMENT_NODE && category.getNodeName().equals("category")) {
                            BookInfo bookInfo = new BookInfo();

                            NodeList ciList = category.getChildNodes();
                            for (int k = 0; k < ciList.getLength(); k++) {
                                Node node = ciList.item(k);
                                // The pairing of element names to BookInfo fields is fixed as
                                // below; other child elements are ignored.
                                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("type")) {
                                    bookInfo.coverPath = node.getTextContent();
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name")) {
                                    bookInfo.title = node.getTextContent();
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("sort")) {
                                    Integer.parseInt(node.getTextContent());
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("direction")) {
                                    bookInfo.sizeName = node.getTextContent();
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("btn_on")) {
                                    bookInfo.author = node.getTextContent();
                                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("btn_out")) {
                                    bookInfo.subtitle = node.getTextContent();
                                }
                            }
                            // Added even if no child matched, leaving a BookInfo with default
                            // fields.
                            categories.add(bookInfo);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The frame file is downloaded here first, so the existence check in loadFrameConfig finds
        // it and parses this fresh copy.
        AppUtils.getServerUrl(context);
        uri = "https://app.photoprint.example//download/velrovia_s2/frame.asp";
        path = getXmlPath(uri);
        AppUtils.downloadFile(uri, path);
        loadFrameConfig(context);
    }

    /**
     * Uses the same key scheme and lazy load as getDiscountPrice.
     */
    public static int getSellingPrice(String type, String group, String size, int frame, Context con) {
        StringBuilder sb = TextBuilder.concatToBuilder(type, "_", group, "_", size).append("_");
        sb.append(PageRenderer.getCoverCode(frame));
        String tag = sb.toString();
        if (sellingPrices.isEmpty())
            loadFrameConfig(con);
        // A missing tag returns 0.
        Integer price = sellingPrices.get(tag);
        return price != null ? price : 0;
    }

    /**
     * The local file name comes from the last part of the URI without its extension, e.g.
     * ".../frame.asp" gives velroViaPath + "frame.xml".
     */
    public static String getXmlPath(String uri) {
        String name = AppUtils.getFileNameWithoutExtension(uri);
        String path = StoragePaths.velroViaPath + String.format("%s%s", name, ".xml");
        return path;
    }

    /**
     * Fills all four frame maps from one walk of the nested frame > paper > direction > file
     * elements. Every file element adds one key to each map.
     */
    public static void loadFrameConfig(Context context) {
        String uri, path;
        InputStream is;
        AppUtils.getServerUrl(context);

        // All four maps are cleared before parsing. If the parse fails they stay empty or partly
        // filled. An empty map makes the next getter call run this method again, so a frame file
        // with no entries is parsed on every lookup.
        sellingPrices.clear();
        discountPrices.clear();
        displayNames.clear();
        contents.clear();
        try {
            uri = "https://app.photoprint.example//download/velrovia_s2/frame.asp";
            path = getXmlPath(uri);
            // An existing local file is reused without a new download; only reload refreshes it.
            File f = new File(path);
            if (!f.exists())
                AppUtils.downloadFile(uri, path);

            is = new FileInputStream(path);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(is);
            Element element = doc.getDocumentElement();
            NodeList productNodeList = element.getChildNodes();

            for (int k = 0; k < productNodeList.getLength(); k++) {
                // At each nesting level, nodes that are not elements or that have a different name
                // are skipped with continue.
                if (productNodeList.item(k).getNodeType() != Node.ELEMENT_NODE || !productNodeList.item(k).getNodeName().equals("frame"))
                    continue;

                Element f_frame = (Element) productNodeList.item(k);
                String size = f_frame.getAttribute("size");
                NodeList nd1 = productNodeList.item(k).getChildNodes();

                for (int l = 0; l < nd1.getLength(); l++) {
                    Node f_paper1_ = nd1.item(l);
                    if (f_paper1_.getNodeType() != Node.ELEMENT_NODE || !f_paper1_.getNodeName().equals("paper"))
                        continue;
                    Element f_paper_ = (Element) f_paper1_;
                    String paper = f_paper_.getAttribute("type");
                    NodeList nd2 = f_paper1_.getChildNodes();

                    for (int m = 0; m < nd2.getLength(); m++) {
                        Node f_direction1_ = nd2.item(m);
                        if (f_direction1_.getNodeType() != Node.ELEMENT_NODE || !f_direction1_.getNodeName().equals("direction"))
                            continue;
                        Element f_direction_ = (Element) f_direction1_;
                        String dire = f_direction_.getAttribute("type");
                        NodeList nd3 = f_direction1_.getChildNodes();

                        for (int n = 0; n < nd3.getLength(); n++) {
                            Node file_ = nd3.item(n);

                            if (file_.getNodeType() != Node.ELEMENT_NODE || !file_.getNodeName().equals("file"))
                                continue;
                            Element _file = (Element) file_;
                            String code = _file.getAttribute("code");
                            // Key example: frame size "S", paper "P", direction "D" and code "C"
                            // give "S_P_D_C". A duplicate key takes the later file's values but
                            // keeps its first insertion position in the LinkedHashMap. A missing
                            // or non-numeric price throws NumberFormatException, which escapes
                            // after some entries are already stored.
                            sellingPrices.put(size + "_" + paper + "_" + dire + "_" + code, Integer.parseInt(_file.getAttribute("selling_price")));
                            discountPrices.put(size + "_" + paper + "_" + dire + "_" + code, Integer.parseInt(_file.getAttribute("discount_price")));
                            displayNames.put(size + "_" + paper + "_" + dire + "_" + code, _file.getAttribute("display_name"));
                            // Strips the literal CDATA markers and then every space character;
                            // tabs and newlines remain. For example, the text "![CDATA[ a b ]]"
                            // becomes "a b" after both replaces and then "ab".
                            String content = _file.getTextContent().replace("![CDATA[ ", "").replace(" ]]", "").replaceAll(" ", "");
                            contents.put(size + "_" + paper + "_" + dire + "_" + code, content);

                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shared static lists that reload clears and refills in place. A reader running during reload
     * can see them empty or partly filled.
     */
    public static ArrayList<BookData> products = new ArrayList<>();
    public static ArrayList<FilePair> productOptions = new ArrayList<>();
    public static ArrayList<BookInfo> categories = new ArrayList<>();
    public static ArrayList<DesignItem> frames = new ArrayList<>();
    public static ArrayList<DesignItem> frameItems = new ArrayList<>();

    /**
     * The four maps use identical keys and are filled together by loadFrameConfig, one entry each
     * per file element.
     */
    public static LinkedHashMap<String, Integer> sellingPrices = new LinkedHashMap<>();
    public static LinkedHashMap<String, Integer> discountPrices = new LinkedHashMap<>();
    public static LinkedHashMap<String, String> displayNames = new LinkedHashMap<>();
    public static LinkedHashMap<String, String> contents = new LinkedHashMap<>();

    /**
     * Stays 0 until a config file with update_version is parsed. Otherwise it keeps the value from
     * an earlier reload.
     */
    public static int updateVersion = 0;
}
