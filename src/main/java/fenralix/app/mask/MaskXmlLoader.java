/*
 * Reads the layout.asp and config.asp XML files kept under StoragePaths.maskFolderPath and turns
 * their content into layout items, products, prices and option values. Each method first fetches
 * its file when it is absent or when a refresh is requested, then parses it with the platform DOM
 * parser and walks the root's direct children by tag name. IO and parser errors are printed, and
 * the method then returns what it had gathered or an empty string, or leaves its fields as they
 * were. Results that are not returned go into static fields: optionName and optionDirection from
 * findBackgroundOption, and downloadSizeMb from loadLayoutVersion. Callers read these after the
 * call.
 */
package fenralix.app.mask;

import android.content.Context;

import androidx.lifecycle.NodeAndFile;

import app.printpreview.ViewUtils;
import app.printsquare.ArrayListFactory;
import app.render.AppUtils;
import app.render.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MaskXmlLoader {
    //레이아웃 목록리스트
    public static ArrayList<MaskInfo.LayoutItem> loadLayouts(Context context, boolean isForceDown) {
        // Builds one LayoutItem per item element inside each group child of the root, in document
        // order, from the item's xml and thumb attributes. Example: two groups holding three and
        // two items give a five-element list.
        ArrayList<MaskInfo.LayoutItem> items = ArrayListFactory.create(context);

        //get layout asp file
        String xmlPath = StoragePaths.maskFolderPath + "layout.asp";
        String url = "https://app100.service.example/download/mask_s1/layout.asp";

        // Fetches layout.asp when the cached copy is missing or isForceDown is set; otherwise the
        // existing file is parsed as it is.
        if(!NodeAndFile.exists(xmlPath) || isForceDown){
            AppUtils.downloadFile(url, xmlPath);
        }

        // A missing or malformed file ends in one of the caught exceptions, and the method returns
        // the items gathered before the failure, which may be none.
        try {
            FileInputStream is = new FileInputStream(xmlPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList rootList = root.getChildNodes();
            // Only direct children of the root are checked, so group elements nested deeper are
            // not visited.
            for(int i = 0; i < rootList.getLength(); i++){
                // Only element nodes named "group" directly under the root are read; text and
                // whitespace nodes between elements are skipped by the type check.
                if(rootList.item(i).getNodeType() == Node.ELEMENT_NODE)
                if(rootList.item(i).getNodeName().equals("group")){
                    Node groupNode = rootList.item(i);

                    NodeList groupItemList = groupNode.getChildNodes();
                    for(int k = 0; k < groupItemList.getLength(); k++){
                        // A fresh item is made for every child node, but it is added only when the
                        // node is an item element.
                        MaskInfo.LayoutItem item = new MaskInfo.LayoutItem();
                        if(groupItemList.item(k).getNodeType() == Node.ELEMENT_NODE)
                        if(groupItemList.item(k).getNodeName().equals("item")){
                            Node itemNode = groupItemList.item(k);

                            if(itemNode.getNodeType() == Node.ELEMENT_NODE){
                                if(itemNode.getNodeName().equals("item")){
                                    // An item without an xml or thumb attribute makes getNamedItem
                                    // return null. The NullPointerException that follows is not
                                    // among the caught exceptions, so it reaches the caller.
                                    item.xmlName = itemNode.getAttributes().getNamedItem("xml").getTextContent();
                                    item.thumbName = itemNode.getAttributes().getNamedItem("thumb").getTextContent();
                                }
                            }

                            // Items are appended in document order, from the first group to the
                            // last.
                            items.add(item);
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return items;
    }

    //백그라운드 정보
    public static String optionName;
    /**
     * Both fields keep the values from the last matching findBackgroundOption call. A call that
     * finds no match or fails leaves them unchanged, so after a miss they still hold the earlier
     * pair.
     */
    public static String optionDirection;

    /**
     * Finds the first position_img under fenralix_product_option/background_img whose size and
     * direction equal the arguments, then the info child whose color matches optionCode ignoring
     * case. It stores that info's name and the position's dir in the static fields and returns at
     * the first match.
     */
    public static void findBackgroundOption(Context context, String size, String direction, String optionCode){
        ArrayList<MaskInfo.LayoutItem> items = new ArrayList<>();

        //get product asp file
        String url = AppUtils.getServerUrl(context);
        String prdPath = StoragePaths.maskFolderPath + "config.asp";
        String prdUrl = "https://app100.service.example/download/mask_s1/config.asp";

        // config.asp is fetched only when no cached copy exists; an existing copy is used no
        // matter how old it is.
        if(!NodeAndFile.exists(prdPath)){
            AppUtils.downloadFile(prdUrl, prdPath);
        }


        try {

            FileInputStream is = new FileInputStream(prdPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList rootList = root.getChildNodes();
            for(int i = 0; i < rootList.getLength(); i++){
                if(rootList.item(i).getNodeType() == Node.ELEMENT_NODE)
                if(rootList.item(i).getNodeName().equals("fenralix_product_option")){
                    Node listNode = rootList.item(i);

                    NodeList groupList = listNode.getChildNodes();
                    for(int j = 0; j < groupList.getLength(); j++){
                        if(groupList.item(j).getNodeType() == Node.ELEMENT_NODE)
                        if(groupList.item(j).getNodeName().equals("background_img")){
                            NodeList backList = groupList.item(j).getChildNodes();
                            for(int k = 0; k < backList.getLength(); k++){
                                Node node = backList.item(k);
                                if(node.getNodeType() == Node.ELEMENT_NODE)
                                if(node.getNodeName().equals("position_img")){
                                    // size and direction must match exactly, case included. A
                                    // position_img that doesn't match is skipped without reading
                                    // its info children.
                                    if(!size.equals(node.getAttributes().getNamedItem("size").getTextContent()))continue;
                                    if(!direction.equals(node.getAttributes().getNamedItem("direction").getTextContent()))continue;
                                    // dir is read from the position before its info children are
                                    // scanned, and it is stored only if one of them matches.
                                    String localDir = node.getAttributes().getNamedItem("dir").getTextContent();

                                    NodeList infoList = node.getChildNodes();
                                    for(int h = 0; h < infoList.getLength(); h++){
                                        Node infoNode = infoList.item(h);

                                        if(infoNode.getNodeType() == Node.ELEMENT_NODE){
                                            if(infoNode.getNodeName().equals("info")){
                                                String optionId = infoNode.getAttributes().getNamedItem("color").getTextContent();
                                                // Only the color comparison ignores case, so
                                                // optionCode "Abc" matches color="aBC".
                                                if(optionCode.toLowerCase().equals(optionId.toLowerCase())) {
                                                    optionName = infoNode.getAttributes().getNamedItem("name").getTextContent();
                                                    optionDirection = localDir;
                                                    // Returns at the first match, so later position_img
                                                    // or info elements with the same keys are never
                                                    // read.
                                                    return;
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the text of every sale_price under each product in fenralix_product_list, in document
     * order. With isForceDown it only refreshes config.asp and returns an empty list without
     * parsing.
     */
    public static ArrayList<String> loadSalePrices(Context context, boolean isForceDown){
        ArrayList<String> items = ArrayListFactory.create(context);

        //get xml file
        String xmlPath = StoragePaths.maskFolderPath + "config.asp";
        String url = "https://app100.service.example/download/mask_s1/config.asp";
        File xmlLocalFile = new File(xmlPath);

        // A forced call only fetches the file and returns the list as created; a later unforced
        // call is needed to get the prices.
        if(isForceDown) {
            AppUtils.downloadFile(url, xmlPath);
            return items;
        }

        // The file's existence isn't checked first. Without a cached config.asp, FileInputStream
        // throws FileNotFoundException, an IOException, and the list comes back with nothing
        // added.
        try {
            FileInputStream is = new FileInputStream(xmlPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList rootList = root.getChildNodes();
            for(int i = 0; i < rootList.getLength(); i++){
                if(rootList.item(i).getNodeType() == Node.ELEMENT_NODE)
                if(rootList.item(i).getNodeName().equals("fenralix_product_list")){
                    Node itemListNode = rootList.item(i);

                    NodeList groupItemList = itemListNode.getChildNodes();
                    for(int k = 0; k < groupItemList.getLength(); k++){
                        Node itemNode = groupItemList.item(k);
                        if(itemNode.getNodeType() == Node.ELEMENT_NODE)
                        if(itemNode.getNodeName().equals("product")){

                            NodeList groupList = itemNode.getChildNodes();
                            // Every sale_price child of a product is added, so a product with none
                            // adds nothing and one with two adds both. List positions therefore
                            // need not line up with product positions.
                            for (int j = 0; j < groupList.getLength(); j++){
                                Node prcNode = groupList.item(j);
                                if(prcNode.getNodeType() == Node.ELEMENT_NODE)
                                if(prcNode.getNodeName().equals("sale_price")){
                                    String priceStr = prcNode.getTextContent();
                                    items.add(priceStr);
                                }
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return items;
    }

    //제품리스트
    public static ArrayList<MaskInfo> loadProducts(Context context, boolean isForceDown){
        // Builds a MaskInfo per product element of fenralix_product_list by copying known child
        // tags into its fields. A product is listed once for each item child it has.
        ArrayList<MaskInfo> items = ArrayListFactory.create(context);

        //get product asp file
        String prdPath = StoragePaths.maskFolderPath + "config.asp";
        String prdUrl = "https://app100.service.example/download/mask_s1/config.asp";

        // Fetches config.asp when it is missing or when isForceDown is set; otherwise the cached
        // copy is parsed.
        if(!NodeAndFile.exists(prdPath) || isForceDown){
            AppUtils.downloadFile(prdUrl, prdPath);
        }

        try {

            FileInputStream is = new FileInputStream(prdPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList rootList = root.getChildNodes();
            for(int i = 0; i < rootList.getLength(); i++){
                if(rootList.item(i).getNodeType() == Node.ELEMENT_NODE)
                if(rootList.item(i).getNodeName().equals("fenralix_product_list")){
                    Node itemListNode = rootList.item(i);

                    NodeList groupItemList = itemListNode.getChildNodes();
                    for(int k = 0; k < groupItemList.getLength(); k++){
                        // A new MaskInfo is made for every child node, but only those made for
                        // product elements can end up in the list.
                        MaskInfo info = new MaskInfo();
                        Node itemNode = groupItemList.item(k);
                        if(itemNode.getNodeType() == Node.ELEMENT_NODE)
                        if(itemNode.getNodeName().equals("product")){

                            NodeList groupList = itemNode.getChildNodes();
                            for (int j = 0; j < groupList.getLength(); j++){
                                Node groupNode = groupList.item(j);
                                // Inside this branch every nested getNodeType check is true, so
                                // the else-if chain works as a lookup on the child's tag name, and
                                // the first tag that matches wins.
                                if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                    if(groupNode.getNodeName().equals("book_type")){
                                        info.bookType = groupNode.getTextContent();
                                    }
                                    else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                        if(groupNode.getNodeName().equals("book_size")) {
                                            info.bookSize = groupNode.getTextContent();
                                        }
                                        else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                            if(groupNode.getNodeName().equals("book_content")) {
                                                info.bookContent = groupNode.getTextContent();
                                            }
                                            else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                if(groupNode.getNodeName().equals("book_cover")) {
                                                    info.bookCover = groupNode.getTextContent();
                                                }
                                                else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                    if(groupNode.getNodeName().equals("book_size_name")) {
                                                        info.bookSizeName = groupNode.getTextContent();
                                                    }
                                                    else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                        if(groupNode.getNodeName().equals("color")) {
                                                            info.color = groupNode.getTextContent();
                                                        }
                                                        else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                            // Both sides of this condition test the same tag
                                                            // name, so it matches color_name only.
                                                            if(groupNode.getNodeName().equals("color_name")||groupNode.getNodeType() == Node.ELEMENT_NODE&&groupNode.getNodeName().equals("color_name")) {
                                                                info.colorName = groupNode.getTextContent();
                                                            }
                                                            else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                                if(groupNode.getNodeName().equals("direction")) {
                                                                    info.direction = groupNode.getTextContent();
                                                                }
                                                                else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                                    if(groupNode.getNodeName().equals("direction_name")) {
                                                                        info.directionName = groupNode.getTextContent();
                                                                    }
                                                                    else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                                        if(groupNode.getNodeName().equals("display_info")) {
                                                                            info.displayInfo = groupNode.getTextContent();
                                                                        }
                                                                        else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                                            // The name, need_img, size and version children are
                                                                            // matched and their text is read, but nothing is
                                                                            // stored on info.
                                                                            if(groupNode.getNodeName().equals("name")) {
                                                                                groupNode.getTextContent();
                                                                            }
                                                                            else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                                                if(groupNode.getNodeName().equals("need_img")) {
                                                                                    groupNode.getTextContent();
                                                                                }
                                                                                else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                                                    if(groupNode.getNodeName().equals("origin_price")) {
                                                                                        info.originPrice = groupNode.getTextContent();
                                                                                    }
                                                                                    else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                                                        if(groupNode.getNodeName().equals("sale_price")) {
                                                                                            info.salePrice = groupNode.getTextContent();
                                                                                        }
                                                                                        else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                                                            if(groupNode.getNodeName().equals("size")) {
                                                                                                groupNode.getTextContent();
                                                                                            }
                                                                                            else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                                                                if(groupNode.getNodeName().equals("version")) {
                                                                                                    groupNode.getTextContent();
                                                                                                }
                                                                                                else if(groupNode.getNodeType() == Node.ELEMENT_NODE){
                                                                                                    // The product is added here, at its item child.
                                                                                                    // Example: a product with one item is listed once,
                                                                                                    // and one with none is left out. With two item
                                                                                                    // children the same MaskInfo is added twice, and
                                                                                                    // both entries carry the second layoutItem. Tags
                                                                                                    // that come after the item still fill the object
                                                                                                    // already in the list.
                                                                                                    if(groupNode.getNodeName().equals("item")){
                                                                                                        Node itemPrdNode = groupNode;

                                                                                                        info.layoutItem = new MaskInfo.LayoutItem();
                                                                                                        if(itemPrdNode.getNodeType() == Node.ELEMENT_NODE){
                                                                                                            if(itemPrdNode.getNodeName().equals("item")){
                                                                                                                // A missing xml or thumb attribute throws a
                                                                                                                // NullPointerException that is not caught here.
                                                                                                                info.layoutItem.xmlName = itemPrdNode.getAttributes().getNamedItem("xml").getTextContent();
                                                                                                                info.layoutItem.thumbName = itemPrdNode.getAttributes().getNamedItem("thumb").getTextContent();
                                                                                                            }
                                                                                                        }

                                                                                                        items.add(info);
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        // After a parse failure, the products added before it are returned.
        return items;
    }

    /**
     * Searches fenralix_product_option/editor_position for info elements whose book_size equals
     * size, and returns the point attribute of the first front child whose direction equals
     * direction. book_type is read but plays no part in the match. Returns an empty string when
     * nothing matches or when the file can't be read or parsed.
     */
    public static String findEditorPoint(Context context, String size, String direction){
        ArrayList<MaskInfo.LayoutItem> items = new ArrayList<>();

        //get product asp file
        String url = AppUtils.getServerUrl(context);
        String prdPath = StoragePaths.maskFolderPath + "config.asp";
        String prdUrl = "https://app100.service.example/download/mask_s1/config.asp";

        // As in findBackgroundOption, config.asp is fetched only when it is absent.
        if(!NodeAndFile.exists(prdPath)){
            AppUtils.downloadFile(prdUrl, prdPath);
        }

        try {

            FileInputStream is = new FileInputStream(prdPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList rootList = root.getChildNodes();
            for(int i = 0; i < rootList.getLength(); i++){
                if(rootList.item(i).getNodeType() == Node.ELEMENT_NODE)
                if(rootList.item(i).getNodeName().equals("fenralix_product_option")){
                    Node listNode = rootList.item(i);

                    NodeList groupList = listNode.getChildNodes();
                    for(int j = 0; j < groupList.getLength(); j++){
                        if(groupList.item(j).getNodeType() == Node.ELEMENT_NODE)
                        if(groupList.item(j).getNodeName().equals("editor_position")){
                            NodeList backList = groupList.item(j).getChildNodes();
                            for(int k = 0; k < backList.getLength(); k++){
                                Node node = backList.item(k);
                                if(node.getNodeType() == Node.ELEMENT_NODE)
                                if(node.getNodeName().equals("info")){
                                    // An info with a different book_size is skipped whole; the
                                    // comparison is exact and case-sensitive.
                                    if(!size.equals(node.getAttributes().getNamedItem("book_size").getTextContent()))continue;
                                    String bookType = node.getAttributes().getNamedItem("book_type").getTextContent();

                                    NodeList infoList = node.getChildNodes();
                                    for(int h = 0; h < infoList.getLength(); h++){
                                        Node infoNode = infoList.item(h);

                                        if(infoNode.getNodeType() == Node.ELEMENT_NODE){
                                            if(infoNode.getNodeName().equals("front")){
                                                String dir = infoNode.getAttributes().getNamedItem("direction").getTextContent();
                                                // Example: with direction "V", a front element with
                                                // direction="V" and point="p1" returns "p1", the
                                                // attribute text as stored.
                                                if(direction.equals(dir)) {
                                                    String point = infoNode.getAttributes().getNamedItem("point").getTextContent();
                                                    return point;
                                                }}
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Set by loadLayoutVersion from the size element of layout.asp, and read by the dialog's
     * SizeTask right after that call. It keeps its previous value when the file has no size
     * element or fails to parse.
     */
    public static float downloadSizeMb = 0;
    /**
     * Returns the version in layout.asp, or the stored preference mask_layout_local_version when
     * the file has no version element or can't be read or parsed. It downloads layout.asp on every
     * call, whether or not a cached copy exists. The preference is only read here, never written.
     */
    public static int loadLayoutVersion(Context context){
        //check local layout version
        int curVersion = AppUtils.getPrefInt(context, "mask_layout_local_version");

        //get download xml file
        StringBuilder xmlPathBuilder = ViewUtils.initBuilder(context);
        xmlPathBuilder.append(StoragePaths.maskFolderPath);
        xmlPathBuilder.append("layout.asp");
        String xmlPath = xmlPathBuilder.toString();
        String url = "https://app100.service.example/download/mask_s1/layout.asp";

        AppUtils.downloadFile(url, xmlPath);

        try {
            FileInputStream is = new FileInputStream(xmlPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList rootList = root.getChildNodes();
            for(int i = 0; i < rootList.getLength(); i++){
                if(rootList.item(i).getNodeType() == Node.ELEMENT_NODE){
                    if(rootList.item(i).getNodeName().equals("version")){
                        // A version or size text that is not a number throws
                        // NumberFormatException, which is not caught and reaches the caller. If
                        // several version elements exist, the last one wins.
                        curVersion = Integer.parseInt(rootList.item(i).getTextContent());
                    }
                    else if(rootList.item(i).getNodeName().equals("size")){
                        downloadSizeMb = Float.parseFloat(rootList.item(i).getTextContent());
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return curVersion;
    }
}
