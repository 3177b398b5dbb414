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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.cart.CartStore;
import model.AlbumRecord;
import app.model.DocumentState;
import app.model.OrderItem;
import app.print.PhotoInfo;
import app.render.UploadUtils;
import app.upload.UploadDialog;

import storage.FileUtils;
import util.PathUtil;
import elderen.EldeRenLoader;

public class BelrarelExporter {

    /**
     * Fills the image frames of the template named by the document state's bookTitle with the
     * item's images and thumbnail references. The result is written to belrarel.xml in xmlPath.
     * Errors are printed rather than thrown, so callers get no signal that the export failed.
     */
    public static void buildBelrarelXml(CartStore cartStore, OrderItem item, String xmlFileName, String xmlPath) {
        FileInputStream fis = null;
        String xmlData = null;
        // The document state supplies both the template location and the ordered image list that
        // the frames consume.
        DocumentState documentState = cartStore.loadMetalframeInfo(item.id);
        String confFilePath = PathUtil.joinPath(xmlPath, "belrarel.xml");
        String mBelrarelPath = documentState.options.bookTitle;
        ArrayList<PhotoInfo> photoInfos = documentState.images;

        try {
            fis = new FileInputStream(androidx.activity.i_2.h(mBelrarelPath));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(fis);
            NodeList nodelist = doc.getDocumentElement().getChildNodes();
            int imgIdx = 0;
            for (int i = 0; i < nodelist.getLength(); i++) {
                // Only the nesting root > book > page > imageFrame is visited. Frames at any other
                // depth are left unchanged and do not use up a photo.
                if (nodelist.item(i).getNodeType() == Node.ELEMENT_NODE && nodelist.item(i).getNodeName().equals("book")) {
                    NodeList nodelistBook = nodelist.item(i).getChildNodes();
                    for (int j = 0; j < nodelistBook.getLength(); j++) {
                        if (nodelistBook.item(j).getNodeType() == Node.ELEMENT_NODE && nodelistBook.item(j).getNodeName().equals("page")) {
                            NodeList nodelistPage = nodelistBook.item(j).getChildNodes();
                            for (int k = 0; k < nodelistPage.getLength(); k++) {
                                Node page = nodelistPage.item(k);
                                if (page.getNodeType() == Node.ELEMENT_NODE && page.getNodeName().equals("imageFrame")) {
                                    NamedNodeMap attr = page.getAttributes();
                                    // Every imageFrame must carry width, height, x and y
                                    // attributes. If one is missing, getNamedItem returns null and
                                    // the call fails with NullPointerException. A value that is
                                    // not numeric throws NumberFormatException. Neither of these
                                    // is caught here.
                                    float imgFrameWidth = Float.parseFloat(attr.getNamedItem("width").getTextContent());
                                    float imgFrameHeight = Float.parseFloat(attr.getNamedItem("height").getTextContent());
                                    float imgFrameX = Float.parseFloat(attr.getNamedItem("x").getTextContent());
                                    float imgFrameY = Float.parseFloat(attr.getNamedItem("y").getTextContent());

                                    // Photos are matched to imageFrame elements strictly in
                                    // document order, across all pages and books. If there are
                                    // more frames than photos, get throws
                                    // IndexOutOfBoundsException, which none of the catch clauses
                                    // here handle. Extra photos are ignored.
                                    PhotoInfo photoInfo = photoInfos.get(imgIdx);

                                    Element imageEl = doc.createElement("image");
                                    // The filename here and the src below must build the same
                                    // pp_NNNN name, so the uploaded object and the reference
                                    // inside the XML agree. The file type is lower-cased with
                                    // Locale.ENGLISH so that device locale rules do not change the
                                    // extension.
                                    imageEl.setAttribute("filename", "pp_" + String.format(Locale.getDefault(), "%04d.", imgIdx) + photoInfo.getFileType().toLowerCase(Locale.ENGLISH));
                                    String s3Url = "https://media-storage.example/ImageStorage/";
                                    // The upload folder is read from a static field at export
                                    // time. It must already be set to the folder the images were
                                    // uploaded to, or the src URLs will point elsewhere.
                                    s3Url = UploadUtils.joinUrl(s3Url, UploadDialog.folder);
                                    imageEl.setAttribute("src", s3Url + "pp_" + String.format(Locale.getDefault(), "%04d.", imgIdx) + photoInfo.getFileType().toLowerCase(Locale.ENGLISH));
                                    imageEl.setAttribute("src-width", Integer.toString(photoInfo.getSourceWidth()));
                                    imageEl.setAttribute("src-height", Integer.toString(photoInfo.getSourceHeight()));

                                    // scale the whole image so that its cropped area fills the frame
                                    float imageRatio = imgFrameWidth / (photoInfo.cropRight - photoInfo.cropLeft);
                                    float imageRatioY = imgFrameHeight / (photoInfo.cropBottom - photoInfo.cropTop);

                                    // The full bitmap is scaled, not just the crop. With an image
                                    // width of 400 and ratio 2, the width is 800, of which the
                                    // frame shows 300.
                                    float bitmapWidth = photoInfo.getImageWidth() * imageRatio;
                                    float bitmapHeight = photoInfo.getImageHeight() * imageRatioY;

                                    // Shifting left by the scaled crop offset puts the crop's left
                                    // edge on the frame's x. With frame x 50, cropLeft 100 and
                                    // ratio 2, the image starts at 50 - 200 = -150, so the
                                    // uncropped part lies outside the frame.
                                    imageEl.setAttribute("x", Float.toString(imgFrameX - (photoInfo.cropLeft * imageRatio)));
                                    imageEl.setAttribute("y", Float.toString(imgFrameY - (photoInfo.cropTop * imageRatioY)));
                                    imageEl.setAttribute("width", Float.toString(bitmapWidth));
                                    imageEl.setAttribute("height", Float.toString(bitmapHeight));

                                    // The angle is always written as zero. Rotation is expressed
                                    // only through rotate-flip.
                                    imageEl.setAttribute("angle", "0.0");

                                    // Only the exact values 90, 180 and 270 map to a rotation. Any
                                    // other nonzero value, including negative angles or 360, falls
                                    // back to "none", the same as 0.
                                    if (photoInfo.rotation != 0) {
                                        switch (photoInfo.rotation) {
                                            case 90:
                                                imageEl.setAttribute("rotate-flip", "rotate90");
                                                break;
                                            case 180:
                                                imageEl.setAttribute("rotate-flip", "rotate180");
                                                break;
                                            case 270:
                                                imageEl.setAttribute("rotate-flip", "rotate270");
                                                break;
                                            default:
                                                imageEl.setAttribute("rotate-flip", "none");
                                        }
                                    } else {
                                        imageEl.setAttribute("rotate-flip", "none");
                                    }
                                    imageEl.setAttribute("align", "stretch");
                                    imageEl.setAttribute("filter", "color:none");

                                    // The new image and thumbnail elements are appended as
                                    // children of the imageFrame itself, after any existing
                                    // children.
                                    page.appendChild(imageEl);

                                    // create thumbnail section
                                    Node thumbnailNode = doc.createElement("thumbnail");
                                    // The pre-increment advances imgIdx for the next frame, so
                                    // thumbnail numbers are one-based and two-digit (01, 02, …),
                                    // while the image filenames above are zero-based and
                                    // four-digit. For example, frame 0 gets pp_0000.jpg and
                                    // thumbnail/01_preview.jpg.
                                    thumbnailNode.appendChild(doc.createCDATASection(String.format(Locale.getDefault(), "%s%s%02d_preview.%s", xmlFileName, "thumbnail/", ++imgIdx, "jpg")));
                                    page.appendChild(thumbnailNode);
                                }
                            }
                        }
                    }
                }
            }


            TransformerFactory tFactory;

            Transformer transformer = null;
            try {
                tFactory = TransformerFactory.newInstance();
                transformer = tFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }

            /*  transform the source into a string and generate the file */
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter xmlAsWriter = new StringWriter();
            DOMSource source = new DOMSource(doc);
            try {
                transformer.transform(source, new StreamResult(xmlAsWriter));

            } catch (TransformerException e) {
                e.printStackTrace();
            }

            String result = xmlAsWriter.toString();
            // This declaration is a plain string prefix. The bytes written later come from
            // getBytes() with the platform charset, and on Android that charset is UTF-8.
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + result;
            xmlData = result;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }

        // The input stream is closed only after parsing and serialization are both finished. It is
        // closed whether or not they succeeded.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The output file is written even when parsing failed. In that case xmlData is still null,
        // and getBytes throws NullPointerException, which this IOException handler does not catch.
        try {
            File f = new File(confFilePath);
            if (!FileUtils.exists(f))
                f.createNewFile();
            // FileOutputStream truncates any existing belrarel.xml, so every call fully replaces
            // the previous output.
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(xmlData.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same export as buildBelrarelXml, but the template path and photos come from the item's cached
     * album record. The record is loaded through the context only on first use.
     */
    public static void buildBelrarelXmlWithContext(Context context, CartStore cartStore, OrderItem item, String xmlFileName, String xmlPath) {
        FileInputStream fis = null;
        String xmlData = null;
        // The loaded album is cached on the item, so later exports reuse it and do not reload it
        // even if the stored data has changed.
        if (item.cachedAlbum == null) {
            item.cachedAlbum = cartStore.loadElderenInfo(item.id, context);
        }
        AlbumRecord albumRecord = item.cachedAlbum;
        String confFilePath = PathUtil.joinPath(xmlPath, "belrarel.xml");
        String mBelrarelPathURI = albumRecord.path;
        ArrayList<PhotoInfo> photoInfos = albumRecord.photos;

        try {
            // The template is reached through EldeRenLoader from the album's path, not from a
            // direct file path.
            fis = new FileInputStream(EldeRenLoader.fetchConfigFile(mBelrarelPathURI));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(fis);
            NodeList nodelist = doc.getDocumentElement().getChildNodes();
            int imgIdx = 0;
            for (int i = 0; i < nodelist.getLength(); i++) {
                if (nodelist.item(i).getNodeType() == Node.ELEMENT_NODE && nodelist.item(i).getNodeName().equals("book")) {
                    NodeList nodelistBook = nodelist.item(i).getChildNodes();
                    for (int j = 0; j < nodelistBook.getLength(); j++) {
                        if (nodelistBook.item(j).getNodeType() == Node.ELEMENT_NODE && nodelistBook.item(j).getNodeName().equals("page")) {
                            NodeList nodelistPage = nodelistBook.item(j).getChildNodes();
                            for (int k = 0; k < nodelistPage.getLength(); k++) {
                                Node page = nodelistPage.item(k);
                                if (page.getNodeType() == Node.ELEMENT_NODE && page.getNodeName().equals("imageFrame")) {
                                    NamedNodeMap attr = page.getAttributes();
                                    float imgFrameWidth = Float.parseFloat(attr.getNamedItem("width").getTextContent());
                                    float imgFrameHeight = Float.parseFloat(attr.getNamedItem("height").getTextContent());
                                    float imgFrameX = Float.parseFloat(attr.getNamedItem("x").getTextContent());
                                    float imgFrameY = Float.parseFloat(attr.getNamedItem("y").getTextContent());

                                    // Photos and frames are matched by document order here as
                                    // well. The album must have at least as many photos as there
                                    // are nested imageFrame elements.
                                    PhotoInfo photoInfo = photoInfos.get(imgIdx);
                                    Element imageEl = doc.createElement("image");
                                    // String.format without a locale uses the default locale,
                                    // which is the same as the explicit Locale.getDefault() in
                                    // buildBelrarelXml. The two methods therefore produce identical
                                    // names.
                                    imageEl.setAttribute("filename", "pp_" + String.format("%04d.", imgIdx) + photoInfo.getFileType().toLowerCase(Locale.ENGLISH));

                                    String s3Url = "https://media-storage.example/ImageStorage/";
                                    s3Url = UploadUtils.joinUrl(s3Url, UploadDialog.folder);
                                    imageEl.setAttribute("src", s3Url + "pp_" + String.format("%04d.", imgIdx) + photoInfo.getFileType().toLowerCase(Locale.ENGLISH));
                                    imageEl.setAttribute("src-width", Integer.toString(photoInfo.getSourceWidth()));
                                    imageEl.setAttribute("src-height", Integer.toString(photoInfo.getSourceHeight()));

                                    // scale the whole image so that its cropped area fills the frame
                                    float imageRatio = imgFrameWidth / (photoInfo.cropRight - photoInfo.cropLeft);
                                    float imageRatioY = imgFrameHeight / (photoInfo.cropBottom - photoInfo.cropTop);

                                    float bitmapWidth = photoInfo.getImageWidth() * imageRatio;
                                    float bitmapHeight = photoInfo.getImageHeight() * imageRatioY;

                                    imageEl.setAttribute("x", Float.toString(imgFrameX - (photoInfo.cropLeft * imageRatio)));
                                    imageEl.setAttribute("y", Float.toString(imgFrameY - (photoInfo.cropTop * imageRatioY)));
                                    imageEl.setAttribute("width", Float.toString(bitmapWidth));
                                    imageEl.setAttribute("height", Float.toString(bitmapHeight));

                                    imageEl.setAttribute("angle", "0.0");

                                    if (photoInfo.rotation != 0) {
                                        switch (photoInfo.rotation) {
                                            case 90:
                                                imageEl.setAttribute("rotate-flip", "rotate90");
                                                break;
                                            case 180:
                                                imageEl.setAttribute("rotate-flip", "rotate180");
                                                break;
                                            case 270:
                                                imageEl.setAttribute("rotate-flip", "rotate270");
                                                break;
                                            default:
                                                imageEl.setAttribute("rotate-flip", "none");
                                        }
                                    } else {
                                        imageEl.setAttribute("rotate-flip", "none");
                                    }
                                    imageEl.setAttribute("align", "stretch");
                                    imageEl.setAttribute("filter", "color:none");

                                    page.appendChild(imageEl);

                                    // create thumbnail section
                                    Node thumbnailNode = doc.createElement("thumbnail");
                                    // The thumbnail counter is one-based, while the image
                                    // filenames above are zero-based, just as in buildBelrarelXml.
                                    thumbnailNode.appendChild(doc.createCDATASection(String.format("%s%s%02d_preview.%s", xmlFileName, "thumbnail/", ++imgIdx, "jpg")));
                                    page.appendChild(thumbnailNode);
                                }
                            }
                        }
                    }
                }
            }


            TransformerFactory tFactory;

            Transformer transformer = null;
            try {
                tFactory = TransformerFactory.newInstance();
                transformer = tFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }

            /*  transform the source into a string and generate the file */
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter xmlAsWriter = new StringWriter();
            DOMSource source = new DOMSource(doc);
            try {
                transformer.transform(source, new StreamResult(xmlAsWriter));

            } catch (TransformerException e) {
                e.printStackTrace();
            }

            String result = xmlAsWriter.toString();
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + result;
            xmlData = result;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The output is written even after a parse failure, and in that case xmlData is null when
        // getBytes is called.
        try {
            File f = new File(confFilePath);
            if (!FileUtils.exists(f))
                f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(xmlData.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
