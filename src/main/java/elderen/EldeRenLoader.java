/*
 * Reads product and pricing data. getDiscountPrice looks up a member price for a size in a JSON
 * array stored in preferences. loadProducts downloads a product configuration XML to local storage
 * and turns each product element into a BookData. fetchConfigFile only derives the local .xml path
 * that loadProducts passes to the download call and then opens for parsing. Most failures yield
 * defaults: 0 for a price not found, or an empty list when the file cannot be opened or parsed.
 */
package elderen;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.render.AppUtils;
import app.render.StoragePaths;

import fenralix.app.galrilio.BookData;

public class EldeRenLoader {
    // 저장된 회원가격을 추출
    public static int getDiscountPrice(Context context, String size)
    {
        // Stays 0 when the preference is absent, the JSON is malformed, no entry matches, or
        // anything in the try throws.
        int discount_price = 0;
        try {
            String strPrice = AppUtils.getPrefString(context, "EldeRenPrice");
            JSONArray priceArr = new JSONArray(strPrice);

            for (int i = 0; i < priceArr.length(); ++i) {
                // The first entry whose size matches wins. For example,
                // [{"size":"A4","discount_price":"1200"}] with size "A4" returns 1200. A null size
                // throws inside the try once the array has entries, which yields 0.
                if (size.equals(priceArr.getJSONObject(i).getString("size"))) {
                    discount_price = Integer.parseInt(priceArr.getJSONObject(i).getString("discount_price"));
                    break;
                }
            }
        }
        catch (Exception e)
        {

        }
        return discount_price;
    }


    public static ArrayList<BookData> loadProducts(Context context) {
        AppUtils.getServerUrl(context);
        AppUtils.getServerUrl(context);
        AppUtils.getServerUrl(context);

        ArrayList<BookData> products = new ArrayList<>();

        // Only the local path is computed here. The download into that path must finish before the
        // FileInputStream below opens it.
        String filePath = fetchConfigFile("https://app.example//download/elderen/elderen_config.asp");
        AppUtils.downloadFile("https://app.example//download/elderen/elderen_config.asp", filePath);

        try {
            InputStream cfgStream = new FileInputStream(filePath);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = null;
            doc = db.parse(cfgStream);
            Element document = doc.getDocumentElement();

            NodeList childNodes = document.getChildNodes();
            BookData book = null;

            // Descends into the first fenralix_product_list element; if none exists, products are
            // read from the root's children directly.
            for(int i = 0; i < childNodes.getLength(); ++ i) {
                // Swapping childNodes makes the product loop below read the list element's
                // children instead of the root's.
                if ( childNodes.item(i).getNodeType()== Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("fenralix_product_list") ) {
                    childNodes = childNodes.item(i).getChildNodes();
                    break;
                }
            }

            for(int i = 0; i < childNodes.getLength(); ++ i) {

                if ( childNodes.item(i).getNodeType()== Node.ELEMENT_NODE &&
                        childNodes.item(i).getNodeName().equals("product") ) {
                    // A fresh BookData per product element, so values from one product never carry
                    // over into the next.
                    book = new BookData();
                    NodeList childNodes2 = childNodes.item(i).getChildNodes();
                    for(int j = 0; j < childNodes2.getLength(); ++ j) {
                        Node node = childNodes2.item(j);
                        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book_type")) {
                            book.bookType = node.getTextContent();
                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book_size")) {
                            // Elements are copied into BookData fields as the code pairs them:
                            // book_size goes to thumbnail, name to fontFace and book_content to
                            // fontStyle.
                            book.thumbnail = node.getTextContent();
                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name")) {
                            book.fontFace = node.getTextContent();
                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("size")) {

                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("version")) {
                            // Parsing and re-stringifying normalizes the number, so "007" becomes
                            // "7". Non-numeric text throws NumberFormatException, which none of
                            // the three catch blocks handle, so it leaves the method.
                            book.version = String.valueOf(Integer.parseInt(node.getTextContent()));
                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("origin_price")) {
                            book.originPrice = String.valueOf(Integer.parseInt(node.getTextContent()));
                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book_content")) {
                            book.fontStyle = node.getTextContent();
                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("sale_price")) {
                            book.salePrice = String.valueOf(Integer.parseInt(node.getTextContent()));
                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("need_img")) {
                            book.needImage = node.getTextContent();
                        } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("item")) {
                            Element element = (Element)childNodes2.item(j);
                            BookData.BookAttribute coverObj = new BookData.BookAttribute();
                            // Each item element adds one cover entry whose layout and preview
                            // values are the fixed download prefixes followed by the xml and thumb
                            // attributes.
                            coverObj.attrName = "https://app.example//download/elderen/xml/" + element.getAttribute("xml");
                            coverObj.attrImage = "https://app.example//download/elderen/preview/" + element.getAttribute("thumb");
                            book.coverItems.add(coverObj);
                        }
                    }
                    // Products are appended in document order.
                    products.add(book);
                }
            }
        } catch (IOException e) {
            // Open or parse failures happen before the loop, so the list returned is then empty.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return products;
    }


    /**
     * Maps a config URL to the .xml file of the same base name under elderenPath; nothing is
     * fetched here.
     */
    public static String fetchConfigFile(String url) {
        String fileName = AppUtils.getFileNameWithoutExtension(url);
        // The parts are joined with no separator, so elderenPath must end with a path separator
        // for the file to land inside that directory.
        String strFilePath = String.format("%s%s%s", StoragePaths.elderenPath, fileName, ".xml");
        return strFilePath;
    }
}
