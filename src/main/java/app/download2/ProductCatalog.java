/*
 * Fetches catalog XML from the server into local .xml cache files and parses them with DOM. Each
 * loader can download its source to the path from getLocalXmlPath, then always reads that cache,
 * so passing false works only if an earlier download left a file. loadCategories,
 * loadProductOptions and loadProducts return new lists. reloadCatalog instead fills the static
 * maps, which the price and file-name getters fill lazily from the cache and DownloadDialog reads
 * for frame names. I/O, parser-configuration and SAX errors are printed, and the result keeps
 * whatever was gathered before the error.
 */
package app.download2;

import android.content.Context;

import androidx.fragment.app.CartAndText;

import app.render.AppUtils;
import app.render.StoragePaths;

import app.galrilio.ui.BookInfo;

import app.printsquare.ArrayListFactory;

import app.cydavo.TextBuilder;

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

import fenralix.app.galrilio.BookData;

public class ProductCatalog
{
    /**
     * All five maps are keyed by size, paper type, direction and file code joined with underscores
     * in reloadCatalog, and being static they are one copy shared by every caller.
     */
    public static LinkedHashMap<String, Integer> sellingPrices = new LinkedHashMap<>();
    public static LinkedHashMap<String, Integer> discountPrices = new LinkedHashMap<>();
    public static LinkedHashMap<String, String> blankValues = new LinkedHashMap<>();
    /**
     * Holds the cleaned frame file names; DownloadDialog counts these values for progress and
     * downloads each one into the shadow folder.
     */
    public static LinkedHashMap<String, String> fileTexts = new LinkedHashMap<>();
    /**
     * Maps each key to the code attribute of its file element, which is also the key's last part.
     */
    public static LinkedHashMap<String, String> fileCodes = new LinkedHashMap<>();

    /**
     * Returns one BookInfo per category element found under any category_list child of the root.
     * The title comes from the name child and the id from the code child. A missing child leaves
     * that field at BookInfo's default, and a later duplicate child overwrites an earlier one.
     */
    public static ArrayList<BookInfo> loadCategories(Context context, boolean fromServer)
    {
        ArrayList<BookInfo> results = ArrayListFactory.createList(context);

        String tmpServerUrl = "https://app.example/";
        String fileUrl = String.format("%s%s", tmpServerUrl, "download/diagonal_s1/category.asp");
        String filePath = getLocalXmlPath(fileUrl);

        // With fromServer true, the cache is replaced before parsing. Otherwise a missing cache
        // makes FileInputStream throw, and the catch returns the list as created, with nothing
        // added.
        if(fromServer)
            AppUtils.downloadFile(fileUrl, filePath);

        FileInputStream is = null;

        try
        {
            is = new FileInputStream(filePath);   // Reading the XML from the file
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            Node root = doc.getDocumentElement();
            NodeList root_child_nodes = root.getChildNodes();

            for(int i = 0; i < root_child_nodes.getLength(); ++i)
            {
                // Only element nodes are examined, so whitespace text between tags is ignored at
                // every level.
                if(
                    root_child_nodes.item(i).getNodeType() != Node.ELEMENT_NODE ||
                        !root_child_nodes.item(i).getNodeName().equals("category_list")
                )
                    continue;

                NodeList category_list_children = root_child_nodes.item(i).getChildNodes();

                for(int j = 0; j < category_list_children.getLength(); ++j)
                {
                    if (category_list_children.item(j).getNodeType() != Node.ELEMENT_NODE) continue;

                    if (category_list_children.item(j).getNodeName().equals("category"))
                    {
                        BookInfo info = new BookInfo();

                        NodeList category_info = category_list_children.item(j).getChildNodes();

                        for(int k=0; k<category_info.getLength(); k++)
                        {
                            if (
                                category_info.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                    category_info.item(k).getNodeName().equals("name")
                            )
                            {
                                info.title = category_info.item(k).getTextContent();
                            }
                            else if (
                                category_info.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                    category_info.item(k).getNodeName().equals("code")
                            )
                            {
                                info.id = category_info.item(k).getTextContent();
                            }
                        }

                        // Added even when neither name nor code was present.
                        results.add(info);
                    }
                }
            }
        }
        catch(IOException | ParserConfigurationException | SAXException e)
        {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Both this method and loadProducts read the same config.asp cache, and only the
     * <fenralix_product_option> section is used here.
     */
    public static ArrayList<ProductOption> loadProductOptions(Context context, boolean fromServer)
    {
        ArrayList<ProductOption> results = ArrayListFactory.createList(context);

        String tmpServerUrl = "https://app.example/";
        String fileUrl = String.format("%s%s", tmpServerUrl, "download/diagonal_s1/config.asp");
        String filePath = getLocalXmlPath(fileUrl);

        if(fromServer)
            AppUtils.downloadFile(fileUrl, filePath);

        FileInputStream is;

        try
        {
            is = new FileInputStream(filePath);   // Reading the XML from the file
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            Node root = doc.getDocumentElement();
            NodeList root_child_nodes = root.getChildNodes();

            for(int i = 0; i < root_child_nodes.getLength(); ++i)
            {
                // Every matching option section at the root contributes options, in document
                // order.
                if(
                    root_child_nodes.item(i).getNodeType() != Node.ELEMENT_NODE ||
                        !root_child_nodes.item(i).getNodeName().equals("fenralix_product_option")
                )
                    continue;

                NodeList option_list = root_child_nodes.item(i).getChildNodes();

                for(int j = 0; j < option_list.getLength(); ++j)
                {
                    if (option_list.item(j).getNodeType() != Node.ELEMENT_NODE) continue;

                    if (option_list.item(j).getNodeName().equals("option"))
                    {
                        ProductOption option = new ProductOption();
                        Node productItemNode = option_list.item(j);

                        // getNamedItem returns null for an absent attribute, so each option
                        // element must carry book_size, size_info and inside_mm. The resulting
                        // NullPointerException is not among the caught types.
                        option.bookSize = productItemNode.getAttributes().getNamedItem("book_size").getTextContent();
                        option.sizeInfo = productItemNode.getAttributes().getNamedItem("size_info").getTextContent();
                        productItemNode.getAttributes().getNamedItem("inside_mm").getTextContent();

                        // size_info must begin with a WxH token in millimetres before its first
                        // space. A non-numeric part makes parseInt throw NumberFormatException,
                        // which is not caught.
                        String sizeStr = option.sizeInfo.split(" ")[0];
                        String[] strVals = sizeStr.split("x");
                        int wd = Integer.parseInt(strVals[0]);
                        int ht = Integer.parseInt(strVals[1]);

                        // Integer division converts to centimetres and keeps one decimal digit
                        // only when it is non-zero: 297 becomes "29.7" and 210 becomes "21".
                        String wdStr = String.valueOf(wd/10);
                        if(wd%10 != 0) wdStr += "." + (wd%10);

                        String htStr = String.valueOf(ht/10);
                        if(ht%10 != 0) htStr += "." + (ht%10);

                        String aStr, bStr;

                        // The larger side goes first in sizeLabel and the smaller first in
                        // alternateSizeLabel. So "297x210" and "210x297" both give "29.7x21cm" and
                        // "21x29.7cm", and equal sides take the else branch with identical labels.
                        if(wd > ht)
                        {
                            aStr = wdStr;
                            bStr = htStr;

                            option.sizeLabel = aStr + "x" + bStr + "cm";
                            option.alternateSizeLabel = bStr + "x" + aStr + "cm";
                        }
                        else
                        {
                            aStr = htStr;
                            bStr = wdStr;

                            option.sizeLabel = aStr + "x" + bStr + "cm";
                            option.alternateSizeLabel = bStr + "x" + aStr + "cm";
                        }

                        results.add(option);
                    }
                }
            }
        }
        catch(IOException | ParserConfigurationException | SAXException e)
        {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Flattens each product element into one BookData per item child. The product's descriptive
     * children are copied into locals as they are met, so they apply only to items that follow
     * them in document order. An item placed before its size child sees the reset value, and
     * Float.parseFloat then throws an uncaught NumberFormatException.
     */
    public static ArrayList<BookData> loadProducts(Context context, boolean fromServer)
    {
        String bookType;
        String bookSize;
        String bookSizeMm;
        String bookDirection;
        String fontType;
        String fontSize;

        ArrayList<BookData> results = ArrayListFactory.createList(context);

        String tmpServerUrl = "https://app.example/";
        String fileUrl = String.format("%s%s", tmpServerUrl, "download/diagonal_s1/config.asp");
        String filePath = getLocalXmlPath(fileUrl);

        if(fromServer)
            AppUtils.downloadFile(fileUrl, filePath);

        FileInputStream is;

        try
        {
            is = new FileInputStream(filePath);   // Reading the XML from the file
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            Node root = doc.getDocumentElement();
            NodeList root_child_nodes = root.getChildNodes();

            // Only the product-list section of the root is read here; the option section is left
            // to loadProductOptions.
            for (int i = 0; i < root_child_nodes.getLength(); ++i)
            {
                if (
                    root_child_nodes.item(i).getNodeType() != Node.ELEMENT_NODE ||
                        !root_child_nodes.item(i).getNodeName().equals("fenralix_product_list")
                )
                    continue;

                NodeList book_types = root_child_nodes.item(i).getChildNodes();

                for (int j = 0; j < book_types.getLength(); ++j)
                {
                    if (book_types.item(j).getNodeType() != Node.ELEMENT_NODE) continue;

                    if (book_types.item(j).getNodeName().equals("product"))
                    {
                        // Reset for each product so that values never carry over from the previous
                        // one.
                        bookType = "";
                        bookSize = "";
                        bookSizeMm = "";
                        bookDirection = "";
                        fontType = "";
                        fontSize = "";

                        NodeList product_list = book_types.item(j).getChildNodes();

                        for (int k=0; k<product_list.getLength(); ++k)
                        {
                            Node productItemNode = product_list.item(k);

                            if (productItemNode.getNodeType() == Node.ELEMENT_NODE &&
                                    productItemNode.getNodeName().equals("book_type")) {
                                bookType = productItemNode.getTextContent();
                            } else if (productItemNode.getNodeType() == Node.ELEMENT_NODE &&
                                    productItemNode.getNodeName().equals("book_size")) {
                                bookSize = productItemNode.getTextContent();
                            } else if (productItemNode.getNodeType() == Node.ELEMENT_NODE &&
                                    productItemNode.getNodeName().equals("size")) {
                                bookSizeMm = productItemNode.getTextContent();
                            } else if (productItemNode.getNodeType() == Node.ELEMENT_NODE &&
                                    productItemNode.getNodeName().equals("direction")) {
                                bookDirection = productItemNode.getTextContent();
                            } else if (productItemNode.getNodeType() == Node.ELEMENT_NODE &&
                                    productItemNode.getNodeName().equals("name")) {
                                fontType = productItemNode.getTextContent();
                            } else if (productItemNode.getNodeType() == Node.ELEMENT_NODE &&
                                    productItemNode.getNodeName().equals("book_content")) {
                                fontSize = productItemNode.getTextContent();
                            } else if (productItemNode.getNodeType() == Node.ELEMENT_NODE &&
                                    productItemNode.getNodeName().equals("item")) {
                                BookData bookData = new BookData();

                                // All five attributes are required; an absent one yields null from
                                // getNamedItem and an uncaught NullPointerException.
                                String type = productItemNode.getAttributes().getNamedItem("type").getTextContent();
                                String background_xml = productItemNode.getAttributes().getNamedItem("background_xml").getTextContent();
                                String layout_xml = productItemNode.getAttributes().getNamedItem("layout_xml").getTextContent();
                                String deco_xml = productItemNode.getAttributes().getNamedItem("deco_xml").getTextContent();
                                String thumb = productItemNode.getAttributes().getNamedItem("thumb").getTextContent();
                                bookData.version = bookType;
                                bookData.thumbnail = bookSize;
                                bookData.scale = Float.parseFloat(bookSizeMm);
                                bookData.titleColor = bookDirection;
                                bookData.fontFace = fontType;
                                bookData.fontStyle = fontSize;
                                // Exactly one cover attribute per BookData. DownloadDialog uses
                                // its attrKey (background_xml) and attrName (layout_xml) as file
                                // names under the background and layout folders.
                                BookData.BookAttribute coverItem = new BookData.BookAttribute();
                                coverItem.attrType = type;
                                coverItem.attrKey = background_xml;
                                coverItem.attrName = layout_xml;
                                coverItem.attrLabel = deco_xml;
                                coverItem.attrImage = thumb;
                                bookData.coverItems.add(coverItem);
                                results.add(bookData);
                            }
                        }
                    }
                }
            }
        }
        catch (IOException | ParserConfigurationException | SAXException e)
        {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * The key is built from the four parts with underscore separators and must equal a key written
     * by reloadCatalog. An empty map triggers a reload from the cache only, never from the server.
     * A key still absent afterwards gives null, and unboxing that to int throws
     * NullPointerException.
     */
    public static int getSellingPrice(String bookSize, String paperType, String bookDir, String fileCode, Context context)
    {
        String key = CartAndText.append(TextBuilder.concatToBuilder(bookSize, "_", paperType, "_", bookDir), "_", fileCode);

        if(sellingPrices.isEmpty())
            reloadCatalog(context, false);

        return sellingPrices.get(key);
    }

    /**
     * Same key and lazy cache reload as getSellingPrice, looked up in discountPrices.
     */
    public static int getDiscountPrice(String bookSize, String paperType, String bookDir, String fileCode, Context context)
    {
        String key = CartAndText.append(TextBuilder.concatToBuilder(bookSize, "_", paperType, "_", bookDir), "_", fileCode);

        if(discountPrices.isEmpty())
            reloadCatalog(context, false);

        return discountPrices.get(key);
    }

    /**
     * Same lookup as the price getters, but the String is returned directly, so an unknown key
     * yields null instead of throwing.
     */
    public static String getFileName(String bookSize, String paperType, String bookDir, String fileCode, Context context)
    {
        String key = CartAndText.append(TextBuilder.concatToBuilder(bookSize, "_", paperType, "_", bookDir), "_", fileCode);

        if(fileTexts.isEmpty())
            reloadCatalog(context, false);

        return fileTexts.get(key);
    }

    /**
     * Maps a remote URL to its cache file: the URL's file name without extension, as given by
     * AppUtils, plus ".xml", under StoragePaths.diagonalPath.
     */
    public static String getLocalXmlPath(String path)
    {
        String fileName = AppUtils.getFileNameWithoutExtension(path);
        return String.format("%s%s%s", StoragePaths.diagonalPath, fileName, ".xml");
    }

    /**
     * Rebuilds the maps from frame.asp, optionally refreshing the cache first. The expected
     * nesting is frame[size] > paper[type] > direction[type] > file[code, selling_price,
     * discount_price]. Each file element adds one entry under key size_paper_direction_code, so
     * size A, paper B, direction C and code D give "A_B_C_D".
     */
    public static void reloadCatalog(Context context, boolean fromServer)
    {
        AppUtils.getServerUrl(context);
        String tmpServerUrl = "https://app.example/";
        // The maps are cleared before parsing, so a failed read leaves them empty or holding only
        // entries parsed before the error. If sellingPrices stays empty, the next getSellingPrice
        // call reloads again.
        sellingPrices.clear();
        discountPrices.clear();
        blankValues.clear();
        fileTexts.clear();

        try {
            String fileUrl = String.format("%s%s", tmpServerUrl, "download/diagonal_s1/frame.asp");
            String filePath = getLocalXmlPath(fileUrl);

            if (fromServer)
                AppUtils.downloadFile(fileUrl, filePath);

            FileInputStream is = new FileInputStream(filePath);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            Node root = doc.getDocumentElement();
            NodeList root_child_nodes = root.getChildNodes();

            for(int i = 0; i < root_child_nodes.getLength(); ++i)
            {
                if(
                    root_child_nodes.item(i).getNodeType() != Node.ELEMENT_NODE ||
                        !root_child_nodes.item(i).getNodeName().equals("frame")
                )
                    continue;

                Element frame_element = (Element) root_child_nodes.item(i);
                // getAttribute returns an empty string rather than null for a missing attribute,
                // so an element without size, type or code still produces a key.
                String size = frame_element.getAttribute("size");
                NodeList size_node = root_child_nodes.item(i).getChildNodes();

                for(int j = 0; j < size_node.getLength(); ++j)
                {
                    Node paper_node = size_node.item(j);

                    if(
                        paper_node.getNodeType() != Node.ELEMENT_NODE ||
                            !paper_node.getNodeName().equals("paper")
                    )
                        continue;

                    Element paper_element = (Element) paper_node;
                    String paperType = paper_element.getAttribute("type");

                    for(int k = 0; k < paper_node.getChildNodes().getLength(); ++k)
                    {
                        if (
                            paper_node.getChildNodes().item(k).getNodeType() != Node.ELEMENT_NODE ||
                                !paper_node.getChildNodes().item(k).getNodeName().equals("direction")
                        )
                            continue;

                        Element info_element = (Element) paper_node.getChildNodes().item(k);
                        String bookDir = info_element.getAttribute("type");
                        NodeList info_node = paper_node.getChildNodes().item(k).getChildNodes();

                        for(int file_idx = 0; file_idx < info_node.getLength(); ++file_idx)
                        {
                            Node file_node = info_node.item(file_idx);

                            if (
                                file_node.getNodeType() == Node.ELEMENT_NODE &&
                                    file_node.getNodeName().equals("file")
                            )
                            {
                                Element file_element = (Element) file_node;
                                String fileCode = file_element.getAttribute("code");

                                fileCodes.put(
                                    size + "_" + paperType + "_" + bookDir + "_" + fileCode,
                                    fileCode
                                );

                                // A missing or non-numeric price makes parseInt throw
                                // NumberFormatException, which none of the catch blocks handle.
                                sellingPrices.put(
                                    size + "_" + paperType + "_" + bookDir + "_" + fileCode,
                                    Integer.parseInt(file_element.getAttribute("selling_price"))
                                );

                                discountPrices.put(
                                    size + "_" + paperType + "_" + bookDir + "_" + fileCode,
                                    Integer.parseInt(file_element.getAttribute("discount_price"))
                                );

                                blankValues.put(
                                    size + "_" + paperType + "_" + bookDir + "_" + fileCode,
                                    ""
                                );

                                // Strips literal CDATA marker text and then every space, so
                                // "![CDATA[ ab c.png ]]" becomes "abc.png". getTextContent already
                                // unwraps a real CDATA section, so the first two replacements only
                                // matter when the markers appear as plain text.
                                String fileName = file_element.getTextContent();
                                fileName = fileName.replace("![CDATA[ ", "");
                                fileName = fileName.replace(" ]]", "");
                                fileName = fileName.replaceAll(" ", "");

                                // A duplicate key overwrites the earlier value but keeps the
                                // earlier position in LinkedHashMap iteration order, which is the
                                // order DownloadDialog downloads frames in.
                                fileTexts.put(
                                    size + "_" +
                                        paperType + "_" +
                                        bookDir + "_" +
                                        fileCode,
                                    fileName
                                );
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
    }
}
