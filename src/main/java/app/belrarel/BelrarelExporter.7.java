package app.belrarel;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.io.FileUtils;
import app.cart.CartStore;
import app.model.BookData;
import app.model.CardRecord;
import app.model.ImageItem;
import app.model.OrderItem;
import app.print.PhotoInfo;
import app.render.StoragePaths;
import app.render.UploadUtils;
import app.upload.UploadDialog;
import app.path.PathUtil;
import app.design.DesignUtil;

public class BelrarelExporter {

    /**
     * Reads the phone case layout for the item's book and adds one image element to each
     * imageFrame, taken from the cart files. The result is written as belrarel.xml in xmlPath.
     */
    public static void writeBelrarelXml(Context activity, CartStore cart, OrderItem item, String xmlPath)
    {
        BookData book = item.getLibraryEntry();
        final String path = app.render.StoragePaths.cydaVanRootPath;
        String bookPathStr = path + book.xmlPath;
        // Note9s layouts live under a different root. Every other book name resolves against the
        // shared phone case root.
        if(book.bookName.equals("Note9s"))
            bookPathStr = app.render.StoragePaths.cydaVan9Path + book.xmlPath;

        ArrayList<app.model.ImageItem> phoneItemArray = cart.loadCydaVanFiles(item.id);

        String belrarelXmlPath = PathUtil.join(xmlPath, "belrarel.xml");

        FileInputStream bookFis = null;
        String readBookStr = null;
        try {
            bookFis = new FileInputStream(bookPathStr);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            Document bookDom = documentBuilder.parse(bookFis);

            NodeList bookList = bookDom.getDocumentElement().getChildNodes();

            // The index runs across all pages and frames in document order, so the nth imageFrame
            // in the file takes the nth cart image. There must be at least as many images as
            // frames, because get(index) throws otherwise.
            int index = 0;

            for (int i = 0; i < bookList.getLength(); i++) {
                Node bookNode = bookList.item(i);

                if (bookNode.getNodeType() == Node.ELEMENT_NODE && bookNode.getNodeName().equals("book")) {

                    NodeList pageList = bookNode.getChildNodes();

                    for (int j = 0; j < pageList.getLength(); j++) {
                        Node pageNode = pageList.item(j);
                        if (pageNode.getNodeType() == Node.ELEMENT_NODE && pageNode.getNodeName().equals("page")) {

                            NodeList frameList = pageNode.getChildNodes();

                            for (int k = 0; k < frameList.getLength(); k++) {
                                Node frameNode = frameList.item(k);
                                if (frameNode.getNodeType() == Node.ELEMENT_NODE && frameNode.getNodeName().equals("imageFrame")) {
                                    // Each imageFrame must carry numeric width, height, x and y
                                    // attributes. A missing attribute or a non-numeric value stops
                                    // the export with a runtime exception.
                                    float frameWidth = Float.parseFloat(frameNode.getAttributes().getNamedItem("width").getTextContent());
                                    float frameHeight = Float.parseFloat(frameNode.getAttributes().getNamedItem("height").getTextContent());
                                    float frameX = Float.parseFloat(frameNode.getAttributes().getNamedItem("x").getTextContent());
                                    float frameY = Float.parseFloat(frameNode.getAttributes().getNamedItem("y").getTextContent());

                                    ImageItem imageItem = phoneItemArray.get(index);

                                    // A width of 0 means the size has not been read yet. It is
                                    // loaded before its values are written to src-width and
                                    // src-height and used in the fit below.
                                    if(imageItem.width == 0)
                                        imageItem.loadImageSize();

                                    float x, y, width, height;

                                    Element imageNode = bookDom.createElement("image");

                                    // The file name comes from the frame position, not the source
                                    // file. For example, index 3 with a JPG extension gives
                                    // "pc_0003.jpg". The src attribute below must build the
                                    // identical name so that it points at the uploaded copy.
                                    imageNode.setAttribute("filename", "pc_" + String.format("%04d.", index) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                    final String IMAGE_SERVER_URL = "https://storage.example/images/";
                                    String finalServerURL = UploadUtils.appendPath(IMAGE_SERVER_URL, UploadDialog.folder);
                                    imageNode.setAttribute("src", finalServerURL + "pc_" + String.format("%04d.", index) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                    imageNode.setAttribute("src-width", Integer.toString(imageItem.width));
                                    imageNode.setAttribute("src-height", Integer.toString(imageItem.height));


                                    // use the item's stored crop bounds
                                    if(imageItem.selected)
                                    {
                                        // Stored crop bounds are read as left = scaleX, right =
                                        // scaleY, top = translateX and bottom = translateY, all
                                        // relative to the frame origin. Width and height are
                                        // therefore right minus left and bottom minus top.
                                        x = frameX + imageItem.scaleX;
                                        y = frameY + imageItem.translateX;
                                        width = imageItem.scaleY - imageItem.scaleX;
                                        height = imageItem.translateY - imageItem.translateX;
                                        imageNode.setAttribute("x", Float.toString(x));
                                        imageNode.setAttribute("y", Float.toString(y));
                                        imageNode.setAttribute("width", Float.toString(width));
                                        imageNode.setAttribute("height", Float.toString(height));
                                    }
                                    else    // fit the frame to the photo's aspect ratio
                                    {
                                        int photoWidth = imageItem.width;
                                        int photoHeight = imageItem.height;
                                        // A 90 or 270 degree rotation turns the photo on its side,
                                        // so its width and height swap before being compared with
                                        // the frame.
                                        if(imageItem.orientation == 90 || imageItem.orientation == 270){
                                            photoWidth = imageItem.height;
                                            photoHeight = imageItem.width;
                                        }

                                        float heightScale = ((float)photoHeight) / frameHeight;
                                        float widthScale = ((float)photoWidth) / frameWidth;
                                        // The frame grows on one axis until it matches the photo's
                                        // aspect ratio, staying centred on the original frame. For
                                        // example, a 4000x3000 photo in a 200x100 frame gives
                                        // widthScale 20 and heightScale 30, so the height branch
                                        // runs. It computes extend = (3000/20 - 100)/2 = 25, which
                                        // makes y move up by 25 and height become 150, giving a
                                        // 200x150 box at 4:3.
                                        if( widthScale > heightScale )   // extend width
                                        {
                                            float extend = (((float)photoWidth) / heightScale - frameWidth) / 2;
                                            frameX -= extend;
                                            frameWidth += extend * 2;
                                        }
                                        else    // extend height
                                        {
                                            float extend = (((float)photoHeight) / widthScale - frameHeight) / 2;
                                            frameY -= extend;
                                            frameHeight += extend * 2;
                                        }
                                        imageNode.setAttribute("x", Float.toString(frameX));
                                        imageNode.setAttribute("y", Float.toString(frameY));
                                        imageNode.setAttribute("width", Float.toString(frameWidth));
                                        imageNode.setAttribute("height", Float.toString(frameHeight));
                                    }

                                    // Rotation is expressed through rotate-flip, so the free angle
                                    // is always written as zero.
                                    imageNode.setAttribute("angle", "0.0");

                                    // Only exact right angles map to a rotation. Any other
                                    // orientation value is written as "none".
                                    switch(imageItem.orientation){
                                        case 90:
                                            imageNode.setAttribute("rotate-flip", "rotate90");
                                            break;
                                        case 180:
                                            imageNode.setAttribute("rotate-flip", "rotate180");
                                            break;
                                        case 270:
                                            imageNode.setAttribute("rotate-flip", "rotate270");
                                            break;
                                        case 0:
                                        default:
                                            imageNode.setAttribute("rotate-flip", "none");
                                            break;
                                    }

                                    imageNode.setAttribute("align", "stretch");
                                    imageNode.setAttribute("filter", "color:none");

                                    // The image is appended inside its frame, so the written file
                                    // keeps the layout's structure with one image per frame.
                                    frameNode.appendChild(imageNode);
                                    index++;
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
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }
            // The transformer's own declaration is suppressed, and a fixed UTF-8 declaration is
            // added to the string by hand afterwards.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(bookDom);

            try {
                transformer.transform(source, result);
            } catch (TransformerException e) {
                e.printStackTrace();
            }

            String xmlStr = sw.toString();
            // readBookStr is set only when parsing and serialising both got this far. After a
            // parse or read failure it stays null.
            readBookStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlStr;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // The input stream is closed here, after the try, so it is released whether or not parsing
        // failed.
        if(bookFis != null){
            try {
                bookFis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try
        {
            File fileItem = new File(belrarelXmlPath);
            fileItem.createNewFile();

            if ( ! FileUtils.exists(fileItem) ) {
                fileItem.createNewFile();
            }

            // FileOutputStream truncates any existing belrarel.xml, so each export replaces the
            // previous file rather than appending to it.
            FileOutputStream fos = new FileOutputStream(fileItem);
            fos.write(readBookStr.getBytes());
            fos.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the card's layout and adds an image element and a thumbnail reference to each
     * imageFrame. The result is written as belrarel.xml in autoSavePath. publishFolder affects only
     * the thumbnail paths.
     */
    public static void writeBelrarelWithThumbnails(Context activity, CartStore cart, OrderItem item, String publishFolder, String autoSavePath)
    {
        String xmlPath;
        // The card is loaded once and cached on the item, so later exports reuse the same
        // pendingIcons list.
        if(item.cachedCard == null)
            item.cachedCard = cart.loadPhotoBtn(item.id, activity);
        CardRecord btnItem = item.cachedCard;
        xmlPath = autoSavePath;
        String belrarelXmlPath = PathUtil.join(xmlPath, "belrarel.xml");
        String bookPathStr = btnItem.path;

        ArrayList<PhotoInfo> photoInfoArr = btnItem.pendingIcons;

        FileInputStream fis = null;
        String xmlContent = null;
        try {
            fis = new FileInputStream(DesignUtil.resolvePath(bookPathStr));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            Document bookDom = documentBuilder.parse(fis);

            NodeList bookList = bookDom.getDocumentElement().getChildNodes();

            // The index counts frames across every page in document order and picks the matching
            // entry of pendingIcons. That list must hold one entry per imageFrame.
            int index = 0;

            for (int i = 0; i < bookList.getLength(); i++) {
                Node bookNode = bookList.item(i);

                if (bookNode.getNodeType() == Node.ELEMENT_NODE && bookNode.getNodeName().equals("book")) {

                    NodeList pageList = bookNode.getChildNodes();

                    for (int j = 0; j < pageList.getLength(); j++) {
                        Node pageNode = pageList.item(j);
                        if (pageNode.getNodeType() == Node.ELEMENT_NODE && pageNode.getNodeName().equals("page")) {

                            NodeList frameList = pageNode.getChildNodes();

                            for (int k = 0; k < frameList.getLength(); k++) {
                                Node frameNode = frameList.item(k);
                                if (frameNode.getNodeType() == Node.ELEMENT_NODE && frameNode.getNodeName().equals("imageFrame")) {
                                    float frameWidth = Float.parseFloat(frameNode.getAttributes().getNamedItem("width").getTextContent());
                                    float frameHeight = Float.parseFloat(frameNode.getAttributes().getNamedItem("height").getTextContent());
                                    float frameX = Float.parseFloat(frameNode.getAttributes().getNamedItem("x").getTextContent());
                                    float frameY = Float.parseFloat(frameNode.getAttributes().getNamedItem("y").getTextContent());

                                    PhotoInfo photoInfo = photoInfoArr.get(index);

                                    float x, y, width, height, angle;

                                    Element imageNode = bookDom.createElement("image");

                                    // This uses the same naming rule as the phone case export but
                                    // with the "pp_" prefix. For example, index 12 with a PNG
                                    // extension gives "pp_0012.png", and src repeats it under the
                                    // upload folder.
                                    imageNode.setAttribute("filename", "pp_" + String.format("%04d.", index) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    final String IMAGE_SERVER_URL = "https://storage.example/images/";
                                    String finalServerURL = UploadUtils.appendPath(IMAGE_SERVER_URL, UploadDialog.folder);
                                    imageNode.setAttribute("src", finalServerURL + "pp_" + String.format("%04d.", index) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    imageNode.setAttribute("src-width", Integer.toString(photoInfo.getWidth()));
                                    imageNode.setAttribute("src-height", Integer.toString(photoInfo.getHeight()));

                                    float frameWidth2, frameHeight2;

                                    // The ratios map photo pixels to frame units, so the visible
                                    // crop exactly fills the frame. For example, cropLeft 500 and
                                    // cropRight 1500 on a 100-wide frame give wratio 0.1. A
                                    // 2000-wide oriented photo then draws 200 wide, and x moves
                                    // left by 50 so the cropped region lands on the frame.
                                    float wratio =  frameWidth / (photoInfo.cropRight - photoInfo.cropLeft);
                                    float hratio =  frameHeight / (photoInfo.cropBottom - photoInfo.cropTop);
                                    // The oriented size is scaled rather than the raw size, so the
                                    // box matches the photo after rotate-flip is applied.
                                    frameWidth2 = ((float)photoInfo.getOrientedWidth()) * wratio;
                                    frameHeight2 = ((float)photoInfo.getOrientedHeight()) * hratio;
                                    frameX = frameX - photoInfo.cropLeft * wratio;
                                    frameY = frameY - photoInfo.cropTop * hratio;

                                    x = frameX;
                                    y = frameY;
                                    width = frameWidth2;
                                    height = frameHeight2;

                                    imageNode.setAttribute("x", Float.toString(x));
                                    imageNode.setAttribute("y", Float.toString(y));
                                    imageNode.setAttribute("width", Float.toString(width));
                                    imageNode.setAttribute("height", Float.toString(height));

                                    angle = 0;
                                    imageNode.setAttribute("angle", Float.toString(angle));

                                    // Only exact right angles map to a rotation. Any other
                                    // rotation value is written as "none".
                                    switch(photoInfo.rotation){
                                        case 90:
                                            imageNode.setAttribute("rotate-flip", "rotate90");
                                            break;
                                        case 180:
                                            imageNode.setAttribute("rotate-flip", "rotate180");
                                            break;
                                        case 270:
                                            imageNode.setAttribute("rotate-flip", "rotate270");
                                            break;
                                        case 0:
                                        default:
                                            imageNode.setAttribute("rotate-flip", "none");
                                            break;
                                    }

                                    imageNode.setAttribute("align", "stretch");
                                    imageNode.setAttribute("filter", "color:none");

                                    // The image comes first and the thumbnail after it, so each
                                    // frame holds its image followed by its thumbnail.
                                    frameNode.appendChild(imageNode);

                                    Element thumbNode = bookDom.createElement("thumbnail");

                                    // Thumbnails are numbered from 1 with two digits, so index 0
                                    // gives "thumbnail/01_preview.jpg". publishFolder is joined by
                                    // plain concatenation, so it must end with a separator.
                                    CDATASection thumbnailName = bookDom.createCDATASection(String.format("%s%s%02d_preview.%s", publishFolder, "thumbnail/", index + 1, "jpg"));

                                    thumbNode.appendChild(thumbnailName);
                                    frameNode.appendChild(thumbNode);

                                    index++;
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
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }
            // The transformer's own declaration is suppressed, and a fixed UTF-8 declaration is
            // added to the string by hand afterwards.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(bookDom);

            try {
                transformer.transform(source, result);
            } catch (TransformerException e) {
                e.printStackTrace();
            }

            String xmlStr = sw.toString();
            // xmlContent is set only when parsing and serialising both got this far. After a parse
            // or read failure it stays null.
            xmlContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlStr;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // The input stream is closed here, after the try, so it is released whether or not parsing
        // failed.
        if(fis != null){
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /* belrarel.xml writing */
        try {
            File file = new File(belrarelXmlPath);

            if (!FileUtils.exists(file)) {
                file.createNewFile();
            }

            // FileOutputStream truncates any existing belrarel.xml, so each export replaces the
            // previous file rather than appending to it.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(xmlContent.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
