/*
 * Helpers for the banner products: a price lookup over a JSON array cached in preferences, and a
 * loader that downloads a banner configuration XML, fetches the per-size overlay images it names
 * and builds BookData entries from its product list. savePrices writes the preference that
 * getDiscountPrice reads, so lookups return 0 until prices have been saved. loadProducts stores
 * the XML at the path cachedConfigPath derives, then parses that local copy.
 */
package app.xbanner;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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

import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookData.BookAttribute;
import app.render.StoragePaths;
import app.render.AppUtils;

public class XbannerUtils {
    /**
     * Takes the first entry whose size equals bookSize, and adds plus_price only for type 0. For
     * example, discount_price "9000" with plus_price "1000" gives 10000 for type 0 and 9000 for
     * any other type. No match yields 0. Any exception, such as a missing preference, malformed
     * JSON or non-numeric text, is swallowed, and whatever price held at that moment is returned.
     */
    public static int getDiscountPrice(Context context, String bookSize, int type)
    {
        int price = 0;
        try {
            JSONArray priceArray = new JSONArray(AppUtils.getPrefString(context, "XbannerPrice"));
            for (int i = 0; i < priceArray.length(); i++) {
                if (bookSize.equals(priceArray.getJSONObject(i).getString("size"))) {
                    price = Integer.parseInt(priceArray.getJSONObject(i).getString("discount_price"));
                    if (type==0 && priceArray.getJSONObject(i).has("plus_price"))
                        price += Integer.parseInt(priceArray.getJSONObject(i).getString("plus_price"));

                    break;
                }
            }
        } catch (Exception e) {
        }
        return price;
    }

    public static ArrayList<BookData> loadProducts(Context context) {
        ArrayList<BookData> dicabooks = new ArrayList<>();
        Document dom;
        Element rootElement = null;
        FileInputStream in;
        AppUtils.getServerUrl(context);
        String serverUrl = "https://files.example//download/xbanner_s2/banner_config_s1.xml";

        // The config is downloaded to a local file first and then parsed from disk, not from the
        // network stream.
        String destFileName = cachedConfigPath(serverUrl);
        AppUtils.downloadFile(serverUrl, destFileName);

        try {
            in = new FileInputStream(destFileName);
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            dom = builder.parse(in);
            rootElement = dom.getDocumentElement();

            NodeList nodes = rootElement.getChildNodes();
            // Narrows nodes to the children of fenralix_product_option; if that element is absent,
            // nodes stays as the root's children and the option loop scans those instead.
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE && nodes.item(i).getNodeName().equals("fenralix_product_option")) {
                    nodes = nodes.item(i).getChildNodes();
                    break;
                }
            }

            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE && nodes.item(i).getNodeName().equals("option")) {
                    Element n = (Element) nodes.item(i);
                    if(n.hasAttribute("merge_img")){
                        // The overlay is saved as XBANNER_DIR followed by book_size and
                        // _banner_hole.png. The containment check skips any option whose
                        // book_size, for example one containing ../, would resolve outside
                        // XBANNER_DIR.
                        destFileName = StoragePaths.XBANNER_DIR + n.getAttribute("book_size") + "_banner_hole" + ".png";
                        // An IOException from canonicalizing escapes to the outer catch and ends
                        // the whole load, which at this point returns an empty list.
                        if (!isInsideDir(StoragePaths.XBANNER_DIR, destFileName)) continue;
                        AppUtils.downloadFile(n.getAttribute("merge_img"), destFileName);
                    }
                }
            }


            // Resets to the root's children before looking for fenralix_product_list, with the
            // same fallback to the root's children when it is missing.
            nodes = rootElement.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE && nodes.item(i).getNodeName().equals("fenralix_product_list")) {
                    nodes = nodes.item(i).getChildNodes();
                    break;
                }
            }
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Element.ELEMENT_NODE && nodes.item(i).getNodeName().equals("product")) {

                    BookData book = new BookData();

                    NodeList nodes2 = nodes.item(i).getChildNodes();
                    for (int i2 = 0; i2 < nodes2.getLength(); i2++) {
                        Node n = nodes2.item(i2);
                        // Each child element is copied by tag name: book_type into version,
                        // book_size into thumbnail, name into fontFace, version into pageCount,
                        // book_content into fontStyle and need_img into backgroundFile.
                        if (n.getNodeType() == Element.ELEMENT_NODE && n.getNodeName().equals("book_type")) {
                            book.version = n.getTextContent();
                        } else if (n.getNodeType() == Element.ELEMENT_NODE && n.getNodeName().equals("book_size")) {
                            book.thumbnail = n.getTextContent();
                        } else if (n.getNodeType() == Element.ELEMENT_NODE && n.getNodeName().equals("name")) {
                            book.fontFace = n.getTextContent();
                        } else if (n.getNodeType() == Element.ELEMENT_NODE && n.getNodeName().equals("size")) {
                            // not stored
                        } else if (n.getNodeType() == Element.ELEMENT_NODE && n.getNodeName().equals("version")) {
                            // Non-numeric version text throws NumberFormatException, which this
                            // method does not catch.
                            book.pageCount = Integer.parseInt(n.getTextContent());
                        } else if (n.getNodeType() == Element.ELEMENT_NODE && n.getNodeName().equals("origin_price")) {
                            // not stored
                        } else if (n.getNodeType() == Element.ELEMENT_NODE && n.getNodeName().equals("book_content")) {
                            book.fontStyle = n.getTextContent();
                        } else if (n.getNodeType() == Element.ELEMENT_NODE && n.getNodeName().equals("sale_price")) {
                            // not stored
                        }else if (n.getNodeType() == Element.ELEMENT_NODE && n.getNodeName().equals("need_img")) {
                            book.backgroundFile = n.getTextContent();
                        }else if (n.getNodeType() == Element.ELEMENT_NODE && n.getNodeName().equals("item")) {
                            // Each item element adds one BookAttribute that holds a URL under the
                            // xml folder built from the item's xml attribute and a preview URL
                            // built from its thumb attribute.
                            Element imgNode = (Element) nodes2.item(i2);
                            BookAttribute attr = new BookAttribute();
                            AppUtils.getServerUrl(context);
                            attr.attrName = "https://files.example//download/xbanner_s2/xml/" + imgNode.getAttribute("xml");
                            AppUtils.getServerUrl(context);
                            attr.attrImage = "https://files.example//download/xbanner_s2/preview/" + imgNode.getAttribute("thumb");
                            book.coverItems.add(attr);
                        }
                    }
                    dicabooks.add(book);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        // After a caught exception, the products built before the failure are still returned.
        return dicabooks;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison. The separator
     * is appended so that a sibling with a longer name fails: with base /data/xbanner,
     * /data/xbanner2/a.png does not start with /data/xbanner/, while /data/xbanner/a.png does.
     */
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Joins XBANNER_DIR, the URL's file name without its extension and .xml with no separator
     * added, so the result sits inside the directory only if XBANNER_DIR ends with one.
     */
    public static String cachedConfigPath(String serverUrl){
        String basename = AppUtils.getFileNameWithoutExtension(serverUrl);
        return String.format("%s%s%s", StoragePaths.XBANNER_DIR, basename, ".xml");
    }

    /**
     * Stores the array's JSON text under the same XbannerPrice key that getDiscountPrice parses.
     */
    public static void savePrices(Context context,JSONArray prices){
        AppUtils.setPrefString(context, "XbannerPrice", prices.toString());
    }
}
