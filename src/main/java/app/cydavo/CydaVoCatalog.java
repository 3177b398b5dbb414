/*
 * Builds photobook page and skin data from XML. The catalog's constructor sets coverType and then
 * calls loadThemes, which reads two theme documents through AppUtils.openUrlStream into themes and
 * iconThemes, keeping only entries whose cover matches. listSkinSets and loadSkinSet parse a
 * config document chosen by skinType into PackInfo objects made of SkinItem slots. The static
 * helpers xmlPath and prepareBookPage resolve a locally stored layout document and turn it into a
 * page node with image and thumbnail entries for one photo. Every parser here catches IO,
 * parser-configuration and SAX failures, prints them and carries on with whatever was built so
 * far.
 */
package app.cydavo;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.model.ReaderSettings;

import app.print.PhotoInfo;

import app.render.AppUtils;
import app.render.StoragePaths;
import app.render.UploadUtils;

import app.upload.UploadDialog;

public class CydaVoCatalog {

    /**
     * Themes from the general document (volume 0) whose cover text equals coverType; filled only
     * by loadThemes.
     */
    public ArrayList<ReaderSettings> themes;
    /**
     * Themes from the icon document (volume 1) that pass the same coverType filter.
     */
    public ArrayList<ReaderSettings> iconThemes;
    /**
     * Compared with each theme's cover element in loadThemes; the constructor replaces this
     * default before loading.
     */
    public String coverType = "H";
    /**
     * Set from the general document's update_version element; stays 0 when that element is absent
     * or the document cannot be read.
     */
    public int updateVersion = 0;

    /**
     * Maps a skin name to its local layout file: the name from
     * AppUtils.getFileNameWithoutExtension plus ".xml", joined to a storage directory with no
     * separator added, so the directory value must supply it. skinType 1 selects the icon
     * directory; every other value selects the general one.
     */
    public static String xmlPath(int skinType, String cydaVoName)
    {
        String fileName = String.format("%s.xml", AppUtils.getFileNameWithoutExtension(cydaVoName));
        String xmlPath = String.format("%s%s", StoragePaths.cydavoXmlPath, fileName);
        if(skinType == 1)
            xmlPath = String.format("%s%s", StoragePaths.cydavoIconXmlPath, fileName);

        return xmlPath;
    }


    /**
     * Parses the layout file from xmlPath and, for every imageFrame under every page of every book
     * element, appends an image element and a thumbnail element describing photoInfo. Returns the
     * last page element found, which lives in the parsed in-memory document; the file itself is
     * not rewritten. Returns null when there is no page or the file cannot be opened or parsed. A
     * missing or non-numeric frame attribute throws NullPointerException or NumberFormatException,
     * which are not among the caught types and leave the method.
     */
    public static Node prepareBookPage(int skinType, String skinName, String cydaVoName, PhotoInfo photoInfo, int pageNumber) {
        FileInputStream stream = null;
        Node node = null;

        try {
            stream = new FileInputStream(xmlPath(skinType, cydaVoName));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(stream);
            NodeList nl = document.getDocumentElement().getChildNodes();

            // Only element children of the root are examined; text and comment nodes between tags
            // are skipped by the type check.
            for(int i=0; i<nl.getLength(); i++) {
                if(nl.item(i).getNodeType() != Node.ELEMENT_NODE)  continue;
                if(nl.item(i).getNodeName().equals("book")){
                    NodeList inl = nl.item(i).getChildNodes();
                    for(int j=0; j<inl.getLength(); j++){
                        if(inl.item(j).getNodeType() != Node.ELEMENT_NODE)  continue;
                        if(inl.item(j).getNodeName().equals("page")){
                            // Reassigned on each page, so after the loops it holds the last page
                            // of the last book, even though frames on every page are filled.
                            node = inl.item(j);

                            NodeList jnl = inl.item(j).getChildNodes();
                            for(int k=0; k<jnl.getLength(); k++){
                                Node knode = jnl.item(k);
                                if(knode.getNodeType() != Node.ELEMENT_NODE)  continue;
                                if(knode.getNodeName().equals("imageFrame")){

                                    // Frame geometry is read from the frame's own width, height, x
                                    // and y attributes, all parsed as floats.
                                    float rw = Float.parseFloat( knode.getAttributes().getNamedItem("width").getTextContent() );
                                    float rh = Float.parseFloat( knode.getAttributes().getNamedItem("height").getTextContent() );
                                    float rx = Float.parseFloat( knode.getAttributes().getNamedItem("x").getTextContent() );
                                    float ry = Float.parseFloat( knode.getAttributes().getNamedItem("y").getTextContent() );

                                    Element image = document.createElement("image");
                                    // File name is "pp_", the page number padded to four digits, a
                                    // dot and the lowercased extension; page 7 with extension
                                    // "JPG" gives "pp_0007.jpg". Locale.ENGLISH keeps the
                                    // lowercasing independent of the device locale.
                                    image.setAttribute("filename", "pp_"+String.format("%04d.", pageNumber)+photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    String url = "https://storage.photobook.example/BookStorage/";
                                    // The source is the upload location built by
                                    // UploadUtils.buildUploadUrl from the base and
                                    // UploadDialog.uploadFolder, followed by the same file name as
                                    // above.
                                    image.setAttribute("src", UploadUtils.buildUploadUrl(url,
                                            UploadDialog.uploadFolder)+"pp_"+String.format("%04d.", pageNumber)+photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    image.setAttribute("src-width", Integer.toString(photoInfo.getWidth()));
                                    image.setAttribute("src-height", Integer.toString(photoInfo.getHeight()));

                                    // scale of the frame relative to the cropped area
                                    float mag = rw/(photoInfo.cropRight - photoInfo.cropLeft);
                                    // Width and height are scaled separately, so a crop whose
                                    // aspect ratio differs from the frame's stretches the image.
                                    // This is float division, so equal crop edges give Infinity or
                                    // NaN rather than an exception.
                                    float hgm = rh/(photoInfo.cropBottom - photoInfo.cropTop);

                                    // The whole oriented photo is scaled, not just the crop, so
                                    // the crop window exactly covers the frame. Example: frame
                                    // width 200, crop 100 to 500 gives mag 0.5, and an oriented
                                    // width of 800 gives an image width of 400.
                                    float rw2 = mag*photoInfo.getOrientedWidth();
                                    float rh2 = hgm*photoInfo.getOrientedHeight();

                                    // Shifts the image left and up by the scaled crop offset so
                                    // the crop's corner lands on the frame's corner; continuing
                                    // the example, frame x 10 and crop left 100 give x = 10 - 50 =
                                    // -40.
                                    float rx2 = rx - (mag*photoInfo.cropLeft);
                                    float ry2 = ry - (hgm*photoInfo.cropTop);
                                    image.setAttribute("x", Float.toString(rx2));
                                    image.setAttribute("y", Float.toString(ry2));
                                    image.setAttribute("width", Float.toString(rw2));
                                    image.setAttribute("height",  Float.toString(rh2));

                                    image.setAttribute("angle", "0.0");

                                    // Only exact rotations of 90, 180 and 270 map to a rotate-flip
                                    // value; zero and any other angle are written as "none".
                                    if(photoInfo.rotation != 0){
                                        if(photoInfo.rotation == 90)
                                            image.setAttribute("rotate-flip", "rotate90");
                                        else if(photoInfo.rotation == 180)
                                            image.setAttribute("rotate-flip", "rotate180");
                                        else if(photoInfo.rotation == 270)
                                            image.setAttribute("rotate-flip", "rotate270");
                                        else
                                            image.setAttribute("rotate-flip", "none");
                                    }
                                    else{
                                        image.setAttribute("rotate-flip", "none");
                                    }

                                    // Stretch alignment with no colour filter, so the computed x,
                                    // y, width and height fully decide placement.
                                    image.setAttribute("align", "stretch");
                                    image.setAttribute("filter", "color:none");
                                    knode.appendChild(image);

                                    Node thumbnail = document.createElement("thumbnail");
                                    // The pre-increment makes the thumbnail one page ahead: page 7
                                    // gives skinName + "thumbnail/08_preview.jpg" inside a CDATA
                                    // section. The increment persists, so a later frame in the
                                    // same call uses the next number in its pp_ file name.
                                    thumbnail.appendChild(document.createCDATASection(String.format("%s%s%02d_preview.%s", skinName, "thumbnail/", ++pageNumber, "jpg")));
                                    knode.appendChild(thumbnail);
                                }
                            }

                        }
                    }
                }
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = null;
            try {
                transformer = transformerFactory.newTransformer();
            } catch (TransformerConfigurationException e1) {
                e1.printStackTrace();
            }
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(document);
            try {
                transformer.transform(source, result);
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            writer.toString();

        } catch(IOException e) {
            e.printStackTrace();
        } catch(ParserConfigurationException e) {
            e.printStackTrace();
        } catch(SAXException e) {
            e.printStackTrace();
        }

        // Closing after the try block means the stream is also closed when a caught IO or parse
        // exception ended the work early.
        if( stream != null ){
            try {
                stream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        return node;
    }

    /**
     * coverType is assigned before loadThemes runs because loadThemes filters both theme lists by
     * it. Construction performs both document reads before returning.
     */
    public CydaVoCatalog(Context context, String coverType)
    {
        this.themes = new ArrayList<>();
        this.iconThemes = new ArrayList<>();
        this.coverType = coverType;

        themes.clear();
        iconThemes.clear();
        loadThemes(context);
    }

    /**
     * Reads the skin config document (icon variant when skinType is 1) and returns the first
     * skinset whose id equals skinSet exactly. Returns null when no id matches, when the stream is
     * null, or when reading or parsing fails.
     */
    public PackInfo loadSkinSet(int skinType, String skinSet, Context context)
    {
        String mCydaVoUrlBase;
        AppUtils.getServerUrl(context);
        AppUtils.getServerUrl(context);
        mCydaVoUrlBase = "https://app100.photobook.example/";

        InputStream wConfigNet = null;
        PackInfo skinSetInfo = new PackInfo();

        try {
            // 웹 config.xml 읽기
            if(skinType == 1)
                wConfigNet = AppUtils.openUrlStream(mCydaVoUrlBase + "/download/cydavo_ic/config.xml");
            else
                wConfigNet = AppUtils.openUrlStream(mCydaVoUrlBase + "/download/cydavo/config.xml");

            if(wConfigNet != null){
                DocumentBuilderFactory wDocBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder wDocBuilder = wDocBuilderFactory.newDocumentBuilder();
                Document wDoc = wDocBuilder.parse(wConfigNet);
                NodeList wNodes = wDoc.getDocumentElement().getChildNodes();

                for(int i =0; i<wNodes.getLength() ; i++){
                    Node node = wNodes.item(i);
                    if(node.getNodeType() != Node.ELEMENT_NODE)
                        continue;

                    // Only direct skinset children of the root are considered; nested or
                    // differently named elements are ignored.
                    if( !node.getNodeName().equals("skinset") )  continue;

                    Element eleSkinSet = (Element) node;
                    String fileName  = eleSkinSet.getAttribute("id");

                    // Exact, case-sensitive match; getAttribute yields an empty string for a
                    // missing id, so such entries only match an empty skinSet.
                    if(fileName.equals(skinSet) == false)
                        continue;

                    skinSetInfo.name = fileName;

                    NodeList childNodes = node.getChildNodes();
                    for(int j =0; j<childNodes.getLength() ; j++){
                        Node childNode = childNodes.item(j);
                        if(childNode.getNodeType() != Node.ELEMENT_NODE)
                            continue;

                        if( !childNode.getNodeName().equals("skin") )  continue;

                        Element data = (Element)childNode;

                        SkinItem info = new SkinItem();
                        // type, sample and xml attributes are copied as read; absent attributes
                        // become empty strings under DOM rules.
                        info.title = data.getAttribute("type"); // cover_front, cover_back, page
                        info.description = data.getAttribute("sample");
                        info.tag = data.getAttribute("xml");
                        // Enabled only when img is present and exactly the lowercase text "true";
                        // "TRUE" or "1" leave it false.
                        if(data.hasAttribute("img") && data.getAttribute("img").equals("true"))
                            info.enabled = true;
                        else
                            info.enabled = false;

                        // cover_front fills the cover slot and cover_back the thumbnail slot, so a
                        // repeated type overwrites the earlier one; page entries are appended in
                        // document order; any other type is dropped.
                        switch (info.title){
                            case "cover_front" :
                                skinSetInfo.cover = info;
                                break;
                            case "cover_back":
                                skinSetInfo.thumbnail = info;
                                break;
                            case "page":
                                skinSetInfo.items.add(info);
                                break;
                            default:
                                break;
                        };

                    }

                    // The stream is closed here because the early return skips the close after the
                    // try block.
                    try {
                        wConfigNet.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return skinSetInfo;

                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        if( wConfigNet != null ) {
            try {
                wConfigNet.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns every skinset whose id begins with "3x5^" or "5x5^" followed by cover, in document
     * order. The result is never null: it is empty when nothing matches or when the config cannot
     * be opened or parsed.
     */
    public ArrayList<PackInfo> listSkinSets(int skinType, String cover, Context context)
    {
        String mCydaVoUrlBase;
        AppUtils.getServerUrl(context);
        AppUtils.getServerUrl(context);
        mCydaVoUrlBase = "https://app100.photobook.example/";

        ArrayList<PackInfo> packinfo = new ArrayList<>();
        packinfo.clear();
        InputStream wConfigNet = null;
        try {
            // 웹 config.xml 읽기
            if(skinType == 1)
                wConfigNet = AppUtils.openUrlStream(mCydaVoUrlBase + "/download/cydavo_ic/config.xml");
            else
                wConfigNet = AppUtils.openUrlStream(mCydaVoUrlBase + "/download/cydavo/config.xml");

            if(wConfigNet != null){
                DocumentBuilderFactory wDocBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder wDocBuilder = wDocBuilderFactory.newDocumentBuilder();
                Document wDoc = wDocBuilder.parse(wConfigNet);
                NodeList wNodes = wDoc.getDocumentElement().getChildNodes();

                for(int i =0; i<wNodes.getLength() ; i++){
                    Node node = wNodes.item(i);
                    if(node.getNodeType() != Node.ELEMENT_NODE)
                        continue;

                    if( !node.getNodeName().equals("skinset") )  continue;

                    Element eleSkinSet = (Element) node;
                    String fileName  = eleSkinSet.getAttribute("id");

                    // indexOf must be 0, meaning the text is a prefix: with cover "H",
                    // "3x5^H_spring" is kept and "A_3x5^H" is skipped. Being a prefix test,
                    // "3x5^HX" also matches cover "H".
                    if(fileName.indexOf("3x5^" + cover) != 0 && fileName.indexOf("5x5^" + cover) != 0)
                        continue;

                    PackInfo packInfo = new PackInfo();
                    packInfo.name = fileName;

                    NodeList childNodes = node.getChildNodes();
                    for(int j =0; j<childNodes.getLength() ; j++){
                        Node childNode = childNodes.item(j);
                        if(childNode.getNodeType() != Node.ELEMENT_NODE)
                            continue;

                        if( !childNode.getNodeName().equals("skin") )  continue;

                        Element data = (Element)childNode;

                        SkinItem info = new SkinItem();
                        // Same attribute mapping as loadSkinSet: type selects the slot, sample and
                        // xml are kept as text, and img must be exactly "true".
                        info.title = data.getAttribute("type"); // cover_front, cover_back, page
                        info.description = data.getAttribute("sample");
                        info.tag = data.getAttribute("xml");
                        if(data.hasAttribute("img") && data.getAttribute("img").equals("true"))
                            info.enabled = true;
                        else
                            info.enabled = false;

                        // cover_front and cover_back each keep only their last occurrence, page
                        // items accumulate, and unknown types are ignored.
                        switch (info.title){
                            case "cover_front" :
                                packInfo.cover = info;
                                break;
                            case "cover_back":
                                packInfo.thumbnail = info;
                                break;
                            case "page":
                                packInfo.items.add(info);
                                break;
                            default:
                                break;
                        };

                    }

                    // Added even when the skinset has no skin children, leaving its cover and
                    // thumbnail at their initial values.
                    packinfo.add(packInfo);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // The stream is closed whether parsing finished or stopped on a caught exception.
        if( wConfigNet != null ) {
            try {
                wConfigNet.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return packinfo;
    }

    /**
     * Reads two theme documents in sequence, the general one into themes with volume 0 and the
     * icon one into iconThemes with volume 1. Each has its own try and close, so a failure in the
     * first does not stop the second. Only the general document's update_version is read. Lists
     * are appended to, not cleared, so calling this again adds duplicates.
     */
    public void loadThemes(Context context)
    {
        String mCydaVoUrlBase;
        AppUtils.getServerUrl(context);
        AppUtils.getServerUrl(context);
        mCydaVoUrlBase = "https://app100.photobook.example/";

        InputStream pInputStream = null;

        try {

            pInputStream = AppUtils.openUrlStream(mCydaVoUrlBase + "/download/cydavo/cydavo_2016.xml");
            if (pInputStream != null) {
                DocumentBuilderFactory pDocBuilderFactory = null;
                DocumentBuilder pDocBuilder = null;
                Document pDoc = null;
                NodeList pNodes = null;
                pDocBuilderFactory = DocumentBuilderFactory.newInstance();
                pDocBuilder = pDocBuilderFactory.newDocumentBuilder();
                pDoc = pDocBuilder.parse(pInputStream);
                pNodes = pDoc.getDocumentElement().getChildNodes();

                for(int i =0; i<pNodes.getLength() ; i++){
                    Node node = pNodes.item(i);
                    if(node.getNodeType() != Node.ELEMENT_NODE)
                        continue;

                    // update_version is a root-level element holding an integer; non-numeric text
                    // throws NumberFormatException, which is not caught here.
                    if( node.getNodeName().equals("update_version") == true ){
                        this.updateVersion = Integer.parseInt(pNodes.item(i).getTextContent());
                        continue;
                    }

                    if( !node.getNodeName().equals("theme") )  continue;

                    ReaderSettings settings = new ReaderSettings();
                    settings.volume = 0;

                    NodeList nl = pNodes.item(i).getChildNodes();

                    for(int j =0; j<nl.getLength() ; j++){
                        Node node2 = nl.item(j);
                        // Child elements map onto ReaderSettings fields: id to layoutMode, name to
                        // theme, path to fontName, code to language, type to encoding and cover to
                        // lastBookPath. version goes to fontSize, hot to brightness, and
                        // thumbnail1 to thumbnail3 to pageOrder slots 0 to 2.
                        if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("id"))
                            settings.layoutMode = Integer.parseInt(node2.getTextContent());

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("name"))
                            settings.theme = node2.getTextContent();

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("path"))
                            settings.fontName = node2.getTextContent();

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("code"))
                            settings.language = node2.getTextContent();

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("type"))
                            settings.encoding = node2.getTextContent();

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("cover"))
                            settings.lastBookPath = node2.getTextContent();

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("size"))
                            Float.parseFloat(node2.getTextContent());

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("version"))
                            settings.fontSize = Integer.parseInt(node2.getTextContent());

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("hot"))
                            settings.brightness = Integer.parseInt(node2.getTextContent());

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("thumbnail1"))
                            settings.pageOrder[0] = node2.getTextContent();
                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("thumbnail2"))
                            settings.pageOrder[1] = node2.getTextContent();
                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("thumbnail3"))
                            settings.pageOrder[2] = node2.getTextContent();

                        // Re-evaluated after every child node, so the final zoomLevel reflects the
                        // encoding once all children are read: 40 for "3x5", otherwise 16.
                        if( settings.encoding.equals("3x5") ){
                            settings.zoomLevel = 40;
                        }
                        else{
                            settings.zoomLevel = 16;
                        }
                    }

                    // Kept only when the cover text equals coverType exactly; a theme without a
                    // cover element keeps ReaderSettings' default lastBookPath.
                    if( this.coverType.equals(settings.lastBookPath) )
                        themes.add(settings);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // Closed after the try so the icon read below starts whether or not the first read
        // succeeded.
        if (pInputStream != null) {
            try {
                pInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        InputStream pInputStreamIC = null;

        try {
            pInputStreamIC = AppUtils.openUrlStream(mCydaVoUrlBase + "/download/cydavo_ic/cydavo_2016.xml");
            if(pInputStreamIC != null){
                DocumentBuilderFactory pDocBuilderFactory = null;
                DocumentBuilder pDocBuilder = null;
                Document pDoc = null;
                NodeList pNodes = null;
                pDocBuilderFactory = DocumentBuilderFactory.newInstance();
                pDocBuilder = pDocBuilderFactory.newDocumentBuilder();
                pDoc = pDocBuilder.parse(pInputStreamIC);
                pNodes = pDoc.getDocumentElement().getChildNodes();

                for(int i =0; i<pNodes.getLength() ; i++){
                    Node node = pNodes.item(i);
                    if(node.getNodeType() != Node.ELEMENT_NODE)
                        continue;

                    // This pass looks only at theme elements; an update_version element here is
                    // skipped and updateVersion is left unchanged.
                    if( !node.getNodeName().equals("theme") )  continue;

                    ReaderSettings settings = new ReaderSettings();
                    NodeList nl = pNodes.item(i).getChildNodes();
                    // Marks entries from the icon document, in contrast to volume 0 for the
                    // general document.
                    settings.volume = 1;

                    for(int j =0; j<nl.getLength() ; j++){
                        Node node2 = nl.item(j);
                        // Same child-to-field mapping as the general pass above.
                        if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("id"))
                            settings.layoutMode = Integer.parseInt(node2.getTextContent());

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("name"))
                            settings.theme = node2.getTextContent();

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("path"))
                            settings.fontName = node2.getTextContent();

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("code"))
                            settings.language = node2.getTextContent();

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("type"))
                            settings.encoding = node2.getTextContent();

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("cover"))
                            settings.lastBookPath = node2.getTextContent();

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("size"))
                            Float.parseFloat(node2.getTextContent());

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("version"))
                            settings.fontSize = Integer.parseInt(node2.getTextContent());

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("hot"))
                            settings.brightness = Integer.parseInt(node2.getTextContent());

                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("thumbnail1"))
                            settings.pageOrder[0] = node2.getTextContent();
                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("thumbnail2"))
                            settings.pageOrder[1] = node2.getTextContent();
                        else if(node2.getNodeType() == Node.ELEMENT_NODE && node2.getNodeName().equals("thumbnail3"))
                            settings.pageOrder[2] = node2.getTextContent();

                        // Same rule as the general pass: the last evaluation after the final child
                        // decides between 40 and 16.
                        if( settings.encoding.equals("3x5") ){
                            settings.zoomLevel = 40;
                        }
                        else{
                            settings.zoomLevel = 16;
                        }
                    }

                    // Same coverType filter as for themes, applied to the icon document's entries.
                    if( this.coverType.equals(settings.lastBookPath) )
                        iconThemes.add(settings);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // Closed whether the icon document parsed fully or stopped on a caught exception.
        if (pInputStreamIC != null) {
            try {
                pInputStreamIC.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
