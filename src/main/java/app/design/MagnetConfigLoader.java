/*
 * Reads a magnet product configuration XML in two ways. The constructor sets the URL and calls
 * loadConfig, which fills sizeOptions from the option elements of the product category element and
 * adds to books one entry per product element of the product list. The static loadOptionKeys
 * either downloads the file to local storage or parses the stored copy into distinct
 * size-and-price keys. XML values land in BookInfo and BookData fields whose names differ from the
 * tags, so readers of these lists must follow the mapping set in loadConfig.
 */
package app.design;

import android.content.Context;

import androidx.fragment.app.CartAndText;

import app.galrilio.ui.BookInfo;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.galrilio.BookData;

public class MagnetConfigLoader {

    /**
     * loadConfig opens this URL, so it must be set before loadConfig runs; the constructor assigns
     * it first.
     */
    public String configUrl;
    /**
     * loadConfig adds to this list without clearing it, so a second call appends a second copy of
     * every product.
     */
    public ArrayList<BookData> books = new ArrayList<BookData>();
    /**
     * Cleared each time a product category element is met, so only the options of the last such
     * element remain.
     */
    public ArrayList<BookInfo> sizeOptions = new ArrayList<BookInfo>();    
    
    public MagnetConfigLoader(Context context) {
        AppUtils.getServerUrl(context);
        AppUtils.getServerUrl(context);
        
        configUrl = "https://app.printshop.example//download/magnet_s1/config.asp";
        loadConfig();
    }


    /**
     * With forceDownload true, this only fetches the file to the magnet storage path and returns
     * the list as ArrayListFactory created it, without parsing. With false, it parses the stored
     * copy, so a call with true must come first. A missing file throws FileNotFoundException, an
     * IOException, which is printed and leaves the list as created.
     */
    public static ArrayList<String> loadOptionKeys(Context context, boolean forceDownload) {        
        ArrayList<String> options = ArrayListFactory.create(context);
    
        String configFilePath = CartAndText.append(new StringBuilder(), StoragePaths.magnetPath, "config.asp");

        if (forceDownload) {
            AppUtils.downloadFile("https://app.printshop.example//download/magnet_s1/config.asp", configFilePath);
        } else {
            try {
                FileInputStream istream = new FileInputStream(configFilePath);
                DocumentBuilderFactory dbFactory = null;
                DocumentBuilder dBuilder = null;
                Document doc = null; 
                dbFactory = DocumentBuilderFactory.newInstance();
                dBuilder = dbFactory.newDocumentBuilder();
                
                doc = dBuilder.parse(istream);
                Element rootElement = doc.getDocumentElement();
                NodeList root = rootElement.getChildNodes();
                
               
                for (int i = 0; i < root.getLength(); i++) {
                    if (root.item(i).getNodeType() == Node.ELEMENT_NODE
                            && root.item(i).getNodeName().equals("fenralix_product_category")) {
                        
                        NodeList itNodeList = root.item(i).getChildNodes();
                                
                        for (int j = 0; j < itNodeList.getLength(); j++) {
                             if (itNodeList.item(j).getNodeType() == Node.ELEMENT_NODE
                                    && itNodeList.item(j).getNodeName().equals("option")) {
                                Element itEl = (Element) itNodeList.item(j);
                                // Joins size and sale price with an underscore, so book_size "10"
                                // with product_sale_price "5000" gives "10_5000"; the contains
                                // check keeps each key once, in first-seen order.
                                String key = itEl.getAttribute("book_size") + "_"+ itEl.getAttribute("product_sale_price");
                                if (!options.contains(key)) {
                                    options.add(key);
                                }
                             }
                        }
                    } 
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e)  {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        
        return options;
    
    }
    
    /**
     * Opens configUrl and walks the root's children once. A product category element rebuilds
     * sizeOptions, and a product list element appends one BookData per product child to books.
     * Other elements are ignored, and a null stream leaves both lists untouched.
     */
    public void loadConfig() {
        InputStream istream = null;

        try {
            istream = AppUtils.openUrlStream(configUrl);
            if (istream != null) {

                // XML Parsing
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder dBuilder;
                Document doc;
                dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(istream);

                Element rootElement = doc.getDocumentElement();

                NodeList root = rootElement.getChildNodes();

                for (int i = 0; i < root.getLength(); i++) {
                    if (root.item(i).getNodeType() == Node.ELEMENT_NODE
                            && root.item(i).getNodeName().equals("fenralix_product_category")) {
                        
                        NodeList itNodeList = root.item(i).getChildNodes();
                        // Clearing here makes a later category element replace the options rather
                        // than add to them.
                        this.sizeOptions.clear();
                        
                        for (int j = 0; j < itNodeList.getLength(); j++) {
                            if (itNodeList.item(j).getNodeType() == Node.ELEMENT_NODE
                                    && itNodeList.item(j).getNodeName().equals("option")) {
                                
                                BookInfo bookInfo = new BookInfo();
                                Element itEl = (Element) itNodeList.item(j);
                                bookInfo.id = itEl.getAttribute("book_size");
                                // The title is the id with "cm" appended, so "10" becomes "10cm".
                                bookInfo.title = bookInfo.id + "cm";
                                Integer.parseInt(itEl.getAttribute("product_count"));
                                // product_dpi is stored in pageWidth. parseInt throws
                                // NumberFormatException on non-numeric text, and this exception is
                                // not caught, so it escapes loadConfig and the constructor.
                                bookInfo.pageWidth = Integer.parseInt(itEl.getAttribute("product_dpi"));
                                bookInfo.layoutName = itEl.getAttribute("product_type");
                                // Both prices stay strings: the original price goes in pageHeight
                                // and the sale price in bindingType. MagnetOptionDialog reads
                                // these two fields and formats them as the selling and discount
                                // price.
                                bookInfo.pageHeight = itEl.getAttribute("product_origin_price");
                                bookInfo.bindingType = itEl.getAttribute("product_sale_price");
                                
                                sizeOptions.add(bookInfo);
                             }
                        }
                    } else if (root.item(i).getNodeType() == Node.ELEMENT_NODE
                            && root.item(i).getNodeName().equals("fenralix_product_list")) {
                        NodeList itNodeList = root.item(i).getChildNodes();
                        
                        for (int j = 0; j < itNodeList.getLength(); j++) {
                            // Fresh lists are made for every child node, so each BookData gets its
                            // own coverItems list rather than sharing one.
                            ArrayList<BookData.BookAttribute> itemAttrs = new ArrayList<BookData.BookAttribute>();
                            itemAttrs.clear();
                            ArrayList<BookData.NameValue> values = new ArrayList<BookData.NameValue>();
                            values.clear();
                            if (itNodeList.item(j).getNodeType() == Node.ELEMENT_NODE
                                    && itNodeList.item(j).getNodeName().equals("product")) {
    
                                NodeList coverNodeList = itNodeList.item(j).getChildNodes();
                                
                                BookData coverData = new BookData();
                                // Each recognised child tag is copied into a differently named
                                // BookData field; if a tag repeats, the later value overwrites the
                                // earlier one.
                                for (int k = 0; k < coverNodeList.getLength(); k++) {
                                    if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("book_type")) {                                    
                                        // book_type is stored in version.
                                        coverData.version = coverNodeList.item(k).getTextContent();
                                    } else if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("book_size")) {                                    
                                        // book_size goes into thumbnail and may list several sizes
                                        // separated by carets; MagnetOptionDialog splits it on the
                                        // caret when matching a chosen size.
                                        coverData.thumbnail = coverNodeList.item(k).getTextContent();
                                    } else if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("version")) {                                    
                                        // version is parsed into pageCount; non-numeric text
                                        // throws an uncaught NumberFormatException.
                                        coverData.pageCount = Integer.parseInt(coverNodeList.item(k).getTextContent());
                                    } else if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("size")) { 
                                        // size is parsed as a float into scale, with the same
                                        // uncaught NumberFormatException on bad text.
                                        coverData.scale = Float.parseFloat(coverNodeList.item(k).getTextContent());
                                    } else if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("name")) {
                                        coverData.fontFace = coverNodeList.item(k).getTextContent();
                                    } else if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("book_content")) {
                                        // book_content is stored in fontStyle. MagnetOptionDialog
                                        // uses it to find the same content in another size, and as
                                        // the product's photo name.
                                        coverData.fontStyle = coverNodeList.item(k).getTextContent();
                                    } else if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("origin_price")) {
                                        coverData.originPrice = coverNodeList.item(k).getTextContent();
                                    } else if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("sale_price")) {
                                        // sale_price is stored in sizeName.
                                        coverData.sizeName = coverNodeList.item(k).getTextContent();
                                    } else if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("need_img")) {
                                        // need_img is stored in backgroundFile.
                                        coverData.backgroundFile = coverNodeList.item(k).getTextContent();
                                    } else if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("code")) {                                    
                                        // code is stored in fontColorName. MagnetOptionDialog
                                        // compares this field with size ids and overwrites it with
                                        // the chosen size id.
                                        coverData.fontColorName = coverNodeList.item(k).getTextContent();
                                    } else if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("book_mm")) {
                                        // book_mm is stored in layout.
                                        coverData.layout = coverNodeList.item(k).getTextContent();
                                    } else if (coverNodeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                            && coverNodeList.item(k).getNodeName().equals("item")) {
                                        // Each item child becomes one attribute built from its
                                        // type, xml, thumb and background_thumb attributes.
                                        // MagnetOptionDialog downloads the XML file named by the
                                        // first attribute's attrName.
                                        BookData.BookAttribute bookAttr = new BookData.BookAttribute();
                                        Element itEl = (Element) coverNodeList.item(k);
                                        bookAttr.attrType = itEl.getAttribute("type");
                                        bookAttr.attrName = itEl.getAttribute("xml");
                                        bookAttr.attrImage = itEl.getAttribute("thumb");
                                        bookAttr.attrKey = itEl.getAttribute("background_thumb");
                                        
                                        itemAttrs.add(bookAttr);
                                    }
                                }
                                coverData.coverItems = itemAttrs;
                                coverData.nameValues = values;
                                books.add(coverData);
                            } 
                        }
                    }
                }                 
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e)  {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } 
    }
}
