/*
 * Fetches the long-sticker product configuration and turns its XML into BookData products and
 * IndexedLabel options. The constructor downloads the config to the local config.asp under
 * StoragePaths.longStickerFolderPath. It then streams the same URL again and parses that stream.
 * loadProductNames and TransPhotoCardDialog read the local copy, so pass fromServer true to
 * refresh it first. The XML tags map onto BookData fields the same way as in
 * TransPhotoCardDialog's parser, so a change to one mapping should be mirrored in the other.
 */
package app.sticker.ui;

import android.content.Context;

import app.printsquare.ArrayListFactory;
import app.render.AppUtils;
import app.render.StoragePaths;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.model.IndexedLabel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.galrilio.BookData;

public class ProductConfigLoader {
    /**
     * Filled in document order, one entry per product element. If parsing fails partway, it keeps
     * the products read before the failure.
     */
    public ArrayList<BookData> products = new ArrayList<>();
    /**
     * Holds book_size/product_count pairs from the option list. Each fenralix_product_option
     * element clears the list first, so only the last such element's options survive.
     */
    public ArrayList<IndexedLabel> options = new ArrayList<>();

    /**
     * Set once in the constructor to the fixed config URL, which is used for both the download and
     * the parse.
     */
    public String configUrl;

    /**
     * All loading happens here: products and options are ready when the constructor returns, and
     * stay empty or partial when the download or the parse fails.
     */
    public ProductConfigLoader(Context context) {
        AppUtils.getServerUrl(context);
        configUrl = "https://files.server.example//download/longsticker_s1/config.asp";
        try {
            AppUtils.downloadFile(configUrl, StoragePaths.longStickerFolderPath + "config.asp");
            // A null stream skips parsing and leaves both lists empty; the download above has
            // still been attempted.
            InputStream stream = AppUtils.openUrlStream(configUrl);
            if (stream != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                NodeList rootNodes = builder.parse(stream).getDocumentElement().getChildNodes();
                for (int i = 0; i < rootNodes.getLength(); i++) {
                    if (rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        // Only the root element's direct children are examined, so option or
                        // product lists nested deeper are ignored.
                        if (rootNodes.item(i).getNodeName().equals("fenralix_product_option")) {
                            NodeList optionNodes = rootNodes.item(i).getChildNodes();
                            options.clear();
                            for (int j = 0; j < optionNodes.getLength(); j++) {
                                if (optionNodes.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                        optionNodes.item(j).getNodeName().equals("option")) {
                                    IndexedLabel option = new IndexedLabel();
                                    Element e = (Element) optionNodes.item(j);
                                    option.label = e.getAttribute("book_size");
                                    // A missing attribute comes back as an empty string, so
                                    // parseInt throws NumberFormatException. The catch below does
                                    // not list that exception, so it leaves the constructor.
                                    option.index = Integer.parseInt(e.getAttribute("product_count"));
                                    options.add(option);
                                }
                            }
                        } else if (rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE &&
                                rootNodes.item(i).getNodeName().equals("fenralix_product_list")) {
                            NodeList productNodes = rootNodes.item(i).getChildNodes();
                            for (int j = 0; j < productNodes.getLength(); j++) {
                                // Fresh lists are made for every child node, so each product owns
                                // its own item list; nameValues is never filled and stays empty.
                                ArrayList<BookData.BookAttribute> stickerItems = new ArrayList<>();
                                stickerItems.clear();
                                ArrayList<BookData.NameValue> nameValues = new ArrayList<>();
                                nameValues.clear();
                                if (productNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                    if (productNodes.item(j).getNodeName().equals("product")) {
                                        NodeList itemNodes = productNodes.item(j).getChildNodes();
                                        BookData product = new BookData();
                                        // Each recognised child tag sets one field, and a repeated
                                        // tag overwrites the earlier value. Item elements instead
                                        // accumulate in order.
                                        for (int k = 0; k < itemNodes.getLength(); k++) {
                                            if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("book_type")) {
                                                product.version = itemNodes.item(k).getTextContent();
                                            } else if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("book_size")) {
                                                product.thumbnail = itemNodes.item(k).getTextContent();
                                            } else if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("version")) {
                                                // The version text must parse as an integer and the
                                                // size text as a float; otherwise the exception
                                                // escapes in the same way as for product_count.
                                                product.pageCount = Integer.parseInt(itemNodes.item(k).getTextContent());
                                            } else if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("size")) {
                                                product.scale = Float.parseFloat(itemNodes.item(k).getTextContent());
                                            } else if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("name")) {
                                                product.fontFace = itemNodes.item(k).getTextContent();
                                            } else if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("book_content")) {
                                                product.fontStyle = itemNodes.item(k).getTextContent();
                                            } else if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("origin_price")) {
                                                product.coverType = itemNodes.item(k).getTextContent();
                                            } else if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("sale_price")) {
                                                product.sizeName = itemNodes.item(k).getTextContent();
                                            } else if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("need_img")) {
                                                product.backgroundFile = itemNodes.item(k).getTextContent();
                                            } else if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("code")) {
                                                product.fontColorName = itemNodes.item(k).getTextContent();
                                            } else if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(k).getNodeName().equals("item")) {
                                                // Each item element becomes one cover entry built
                                                // from its type, xml and thumb attributes; an absent
                                                // attribute becomes an empty string.
                                                BookData.BookAttribute stickerItem = new BookData.BookAttribute();
                                                Element e = (Element) itemNodes.item(k);
                                                stickerItem.attrType = e.getAttribute("type");
                                                stickerItem.attrName = e.getAttribute("xml");
                                                stickerItem.attrImage = e.getAttribute("thumb");
                                                stickerItems.add(stickerItem);
                                            }
                                        }
                                        // TransPhotoCardDialog and ProductSelectListener use the
                                        // first coverItems entry for the preview and the selected
                                        // XML, so they expect at least one item per product.
                                        product.coverItems = stickerItems;
                                        product.nameValues = nameValues;
                                        products.add(product);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (stream != null) {
                stream.close();
            }
        } catch (IOException | ParserConfigurationException | SAXException e1) {
            // Failures are only logged. The object is still built with whatever the lists held at
            // that point.
            e1.printStackTrace();
        }
    }

    /**
     * With fromServer true, this only refreshes the local config file and returns the list from
     * ArrayListFactory without adding names. With false, it reads the local file and appends each
     * product's sale_price text, the same value the constructor stores in sizeName.
     */
    public static ArrayList<String> loadProductNames(Context context, boolean fromServer) {
        ArrayList<String> names = ArrayListFactory.create(context);
        String localPath = StoragePaths.longStickerFolderPath + "config.asp";
        if (fromServer) {
            AppUtils.downloadFile("https://files.server.example//download/longsticker_s1/config.asp", localPath);
        } else {
            try {
                InputStream fis = new FileInputStream(localPath);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                Document configDoc = dbf.newDocumentBuilder().parse(fis);
                NodeList nodes = configDoc.getDocumentElement().getChildNodes();

                Node child;

                // Narrows nodes to the children of the first fenralix_product_list element. If
                // there is none, nodes stays as the root's children, so products placed directly
                // under the root are still found.
                for (int i = 0; i < nodes.getLength(); i++) {
                    child = nodes.item(i);
                    if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("fenralix_product_list")) {
                        nodes = child.getChildNodes();
                        break;
                    }
                }

                for (int j = 0; j < nodes.getLength(); j++) {
                    child = nodes.item(j);
                    if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("product")) {
                        NodeList fieldNodes = child.getChildNodes();
                        for (int k = 0; k < fieldNodes.getLength(); k++) {
                            Node node = fieldNodes.item(k);
                            // A product with several sale_price tags adds several names and one
                            // with none adds nothing, so indexes here need not line up with a
                            // products list.
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("sale_price")) {
                                names.add(node.getTextContent());
                            }
                        }
                    }
                }

            } catch (IOException | ParserConfigurationException | SAXException e) {
                // A missing local file or bad XML is logged, and the names gathered so far are
                // returned.
                e.printStackTrace();
            }
        }

        return names;
    }
}
