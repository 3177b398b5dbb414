/*
 * Turns a cart order item into the print description of its product, usually belrarel.xml. Each
 * export loads the item's design as a DOM and creates an image element for every filled
 * imageFrame, carrying placement, source file name, upload URL, source pixel size, filter, align
 * and rotate-flip attributes. Where the design has icons, they are re-appended around the photos
 * according to whether their id contains low or high. Many exports pass finished page nodes to a
 * BelrarelWriter and let it write the file; others parse a template, serialize it with a
 * Transformer and write the bytes; one builds photo.xml from strings. Upload URLs are read from
 * static UploadDialog fields at call time, and several methods cache loaded data on OrderItem
 * fields.
 */
package app.belrarel;

import android.content.Context;
import android.graphics.BitmapFactory;
import app.cart.CartStore;
import app.printsquare.ErrorLog;
import app.belrarel.BelrarelWriter;
import java.util.ArrayList;
import java.util.Locale;
import app.model.MediaItem;
import app.model.OrderItem;
import order.CanvasFrameOrder;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import fenralix.app.aluminum.StickerLayout;
import fenralix.app.velrovia.VelroViaPageLoader;
import fenralix.app.canvas.CanvasFrameTemplate;
import app.render.PageRenderer;
import app.render.UploadUtils;
import util.PathUtil;
import app.upload.UploadDialog;
import app.cydavo.XmlValues;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import app.download2.DiagonalOrder;
import app.print.PhotoInfo;
import app.render.StoragePaths;
import fenralix.app.diagonal.DiagonalDesignData;
import fenralix.app.quanezo.QuaneZoData;
import files.FileUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import app.model.HeightMapInfo;
import app.model.LayerInfo;
import app.model.SkinLoader;
import app.catalog3.PhotoFrameLibrary;
import androidx.lifecycle.NodeAndFile;
import book.PageData;
import java.util.Vector;
import fenralix.app.instagrambook.BookPage;
import fenralix.app.instagrambook.BookPage.ImageFrame;
import fenralix.app.instagrambook.BookPage.TextFrame;
import fenralix.app.instagrambook.InstagramBook;
import app.text.CountTextFormatter;
import fenralix.app.longsticker.StickerPage;
import fenralix.app.mask.MaskPage;
import fenralix.app.photobook.PhotoBookRegistry;
import app.galrilio.ui.PageImage;
import javax.xml.parsers.DocumentBuilder;
import model.AlbumRecord;
import app.model.DocumentState;
import elderen.EldeRenLoader;
import org.w3c.dom.CDATASection;
import app.model.BookData;
import app.model.ImageItem;
import app.model.PhotoBook;
import design.DesignUtil;
import app.network.MiscUtils;
import app.model.ContentGroup;
import app.model.CydaVoLayout;
import app.model.ReaderSettings;
import app.cydavo.PackInfo;
import app.cydavo.CydaVoCatalog;
import app.cart.CydaVoThemeDbAdapter;
import app.photoframe.PhotoFrameOrder;
import fenralix.app.newphotoframe.PhotoFrame;
import fenralix.app.photocard.PhotoCardPage;
import android.graphics.Color;
import app.model.BookState;
import app.partition.download.PartitionLoader;
import app.photo.PhotoService;
import app.polaroid.PolaroidUtils;
import app.printsquare.AttrWriter;
import app.printsquare.PrintSquareUtils;
import fenralix.app.sticker.StickerProject;
import wallet.WalletXml;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import app.model.TumblerBook;
import util.PathUtil;
import fenralix.app.transparentphotocard.PhotoCardLoader;
import app.model.BookLayout;
import fenralix.app.dravelin.BookDocument;
import fenralix.app.dravelin.PageXmlEditor;
import app.xbanner.XbannerUtils;


/**
 * Belrarel XML export for the aluminum frame, big print and canvas products.
 * Every placed photo becomes an image node (placement, filename, src, source
 * size, filter, align, rotate-flip) inside its frame; the page's icons whose id
 * contains "low" are layered below the photos and those with "high" above them.
 * The result is validated and saved as basePath + "belrarel.xml".
 */
public class BelrarelExporter {

    /**
     * Fills the aluminum frame design from the item's print info with the user's photos and icons,
     * then saves it through a BelrarelWriter. A frame whose photo entry is null gets no copy.
     * Every imageFrame element is later stripped from the page, so such a frame is absent from the
     * saved page. A design that fails validation throws a BelrarelException with a title and a
     * message, and nothing is saved.
     */
    public static void exportAluminum(Context context, CartStore cartStore,
                                      OrderItem item, String basePath)
            throws BelrarelException {
        // buildEditor returns the page node, its frames, photos and icon images, plus two
        // documents. New image elements are created in layoutDocument and adopted into
        // pageDocument; frame and icon copies are adopted into layoutDocument before they are
        // appended to the page.
        StickerLayout layout = item.getPrintInfo(cartStore).buildEditor(context);
        BelrarelWriter writer = new BelrarelWriter(context);

        // Both lists hold deep copies made in the loops below. They are appended to mainFrame only
        // after the page's own imageFrame children are removed, which is how the page is rebuilt
        // in the order low icons, photos, high icons.
        ArrayList<Node> images = new ArrayList<Node>();
        ArrayList<Node> icons = new ArrayList<Node>();

        // mainFrame and layout.node are the same page element. The cast only gives the Element
        // type used for the appends; the removal loop reads the children through layout.node.
        Element mainFrame = (Element) layout.node;

        // The loop is bounded by the frame list, and photoData is read with the same index.
        // photoData therefore needs at least as many entries as there are frames, and a shorter
        // list throws here, outside the try below.
        for (int i = 0; i < layout.frames.size(); i++) {
            StickerLayout.FrameElement fel = layout.frames.get(i);
            MediaItem m = layout.photoData.get(i);

            // A null entry skips this slot: nothing is built and no copy is kept. Once the
            // template's imageFrame elements are removed, the slot no longer appears on the page.
            if (m != null) {
                try {
                    // The element is created detached in layoutDocument. Its attributes can be set
                    // freely until it is adopted and appended to the frame at the end of the try.
                    Node imgNode = layout.layoutDocument.createElement("image");
                    float x = 0;
                    float y = 0;
                    float w = 0;
                    float h = 0;

                    // Only a selected photo gets an explicit box. An unselected one gets no x, y,
                    // width or height attribute and is written with align outer instead of
                    // stretch.
                    if (m.selected) {
                        // When type is a multiple of 180 the two spans keep their roles; at 90 or
                        // 270 they swap. Example: posX 10, posY 110, scaleX 20, scaleY 220 gives x
                        // 10, y 20 and 100 by 200 at type 0, but 200 by 100 at type 90. x and y
                        // are not swapped.
                        if (m.type % 180 == 0) {
                            x = m.posX;
                            y = m.scaleX;
                            w = m.posY - m.posX;
                            h = m.scaleY - m.scaleX;
                        } else {
                            x = m.posX;
                            y = m.scaleX;
                            w = m.scaleY - m.scaleX;
                            h = m.posY - m.posX;
                        }
                        Attr aX = layout.layoutDocument.createAttribute("x");
                        // Concatenating with an empty string uses Float.toString, so 10 is written
                        // as 10.0. Values below 0.001 or of ten million and above come out in
                        // exponent form, such as 1.0E-4.
                        aX.setTextContent("" + x);
                        imgNode.getAttributes().setNamedItem(aX);
                        Attr aY = layout.layoutDocument.createAttribute("y");
                        aY.setTextContent("" + y);
                        imgNode.getAttributes().setNamedItem(aY);
                        Attr aW = layout.layoutDocument.createAttribute("width");
                        aW.setTextContent("" + w);
                        imgNode.getAttributes().setNamedItem(aW);
                        Attr aH = layout.layoutDocument.createAttribute("height");
                        aH.setTextContent("" + h);
                        imgNode.getAttributes().setNamedItem(aH);
                    }

                    Attr aFilename = layout.layoutDocument.createAttribute("filename");
                    // The name is label, a dot and the extension lowercased with Locale.ENGLISH,
                    // so the device language cannot change the letters. Label p01 with extension
                    // JPG gives p01.jpg.
                    aFilename.setTextContent(m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aFilename);
                    Attr aSrc = layout.layoutDocument.createAttribute("src");
                    // src is the base URL joined with the current UploadDialog.folder by
                    // buildUploadUrl, followed by exactly the same name as filename. The two
                    // attributes therefore always agree on the file part.
                    aSrc.setTextContent(
                            UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder)
                                    + m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aSrc);
                    // decode only the bounds to read the source image size
                    BitmapFactory.Options bOp = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile reads only the image header. It
                    // returns no bitmap but fills outWidth and outHeight, so the size is learned
                    // without allocating memory for pixels.
                    bOp.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(m.filePath, bOp);

                    // These are the stored pixel dimensions of the file on disk. Unlike the
                    // placement box they are never swapped by type, so a photo stored sideways
                    // keeps its stored width and height here.
                    int imageWidth = bOp.outWidth;
                    int imageHeight = bOp.outHeight;

                    Attr aSrcW = layout.layoutDocument.createAttribute("src-width");
                    aSrcW.setTextContent(imageWidth + "");
                    imgNode.getAttributes().setNamedItem(aSrcW);
                    Attr aSrcH = layout.layoutDocument.createAttribute("src-height");
                    aSrcH.setTextContent(imageHeight + "");
                    imgNode.getAttributes().setNamedItem(aSrcH);
                    Attr aFilter = layout.layoutDocument.createAttribute("filter");
                    // No colour filter is requested. Every image element this class builds itself
                    // carries the same color:none value.
                    aFilter.setTextContent("color:none");
                    imgNode.getAttributes().setNamedItem(aFilter);
                    Attr aAlign = layout.layoutDocument.createAttribute("align");
                    // stretch goes with the explicit box written above for a selected photo. An
                    // unselected photo has no box and is marked outer.
                    aAlign.setTextContent(m.selected ? "stretch" : "outer");
                    imgNode.getAttributes().setNamedItem(aAlign);
                    Attr aRot = layout.layoutDocument.createAttribute("rotate-flip");

                    // Only the four right angles map to a value. A type such as 45 still adds
                    // rotate-flip below, but the attribute has no text set on it.
                    if (m.type == 0) {
                        aRot.setTextContent("none");
                    } else if (m.type == 90) {
                        aRot.setTextContent("rotate90");
                    } else if (m.type == 180) {
                        aRot.setTextContent("rotate180");
                    } else if (m.type == 270) {
                        aRot.setTextContent("rotate270");
                    }
                    imgNode.getAttributes().setNamedItem(aRot);
                    // The new element moves from layoutDocument into pageDocument here, before
                    // appendChild on the frame node. Nodes can only be appended within the
                    // document that owns them.
                    layout.pageDocument.adoptNode(imgNode);
                    // The adopted image becomes the frame's last child, after any children the
                    // template already gave the frame.
                    fel.node.appendChild(imgNode);
                } catch (Exception ex) {
                    // A failure while building one photo is only printed. The loop continues, so
                    // one unreadable file does not stop the whole export.
                    ex.printStackTrace();
                }
                // The copy is taken after the image was appended, so it carries the new element.
                // If building threw before the append, the copy is still taken and the frame goes
                // out without an image child.
                images.add(fel.node.cloneNode(true));
            }
        }
        // Icons are deep-copied as well. It is the copies, not the page's own icon nodes, that are
        // adopted and appended below.
        if (layout.imageImages.size() > 0) {
            for (StickerLayout.ImageElement i : layout.imageImages) {
                icons.add(i.node.cloneNode(true));
            }
        }

        // icons marked "low" go below the photos
        for (int i = 0; i < icons.size(); i++) {
            // getAttribute returns an empty string when id is missing, so an icon with no id, or
            // one containing neither word, is never re-appended. An id containing both words is
            // appended here, then moved again by the high pass, and ends above the photos.
            if (((Element) icons.get(i)).getAttribute("id").contains("low")) {
                layout.layoutDocument.adoptNode(icons.get(i));
                // appendChild puts the icon at the end of the page at this moment. The photos are
                // appended after it, so this icon stays underneath them.
                mainFrame.appendChild(icons.get(i));
            }
        }

        // drop the template's empty image frames; the filled copies are appended below
        for (int i = XmlValues.remainingChildren(layout.node, Node.ELEMENT_NODE); i >= 0; i--) {
            // The index runs backward so that removing a child never shifts a sibling still to be
            // visited. The low icons just appended are image elements, so this loop leaves them in
            // place.
            Node child = layout.node.getChildNodes().item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Only imageFrame elements are removed. Backgrounds, text and any other children
                // stay where the template put them.
                if (child.getNodeName().equals("imageFrame"))
                    layout.node.removeChild(child);
            }
        }

        // The filled frame copies follow the low icons in document order, so the photos are drawn
        // over those icons.
        for (int i = 0; i < images.size(); i++) {
            layout.layoutDocument.adoptNode(images.get(i));
            mainFrame.appendChild(images.get(i));
        }

        // icons marked "high" go above the photos
        for (int i = 0; i < icons.size(); i++) {
            // High icons are appended after the photos and come last in the page, so they sit
            // above everything placed here.
            if (((Element) icons.get(i)).getAttribute("id").contains("high")) {
                layout.layoutDocument.adoptNode(icons.get(i));
                mainFrame.appendChild(icons.get(i));
            }
        }

        // Validation runs before saving, so a failed check throws and no belrarel.xml is written.
        if (!writer.validate(layout.node)) {
            // The exception carries two strings: a failure title naming the product, and a message
            // asking the user to refresh the design file through edit and try again.
            throw new BelrarelException(
                    "알루미늄액자 업로드에 실패 하였습니다.",
                    "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        // save receives basePath with belrarel.xml appended directly, with no separator added.
        // basePath must therefore already end with one.
        writer.save(basePath + "belrarel.xml");
    }

    /**
     * Same pipeline as exportAluminum, but the design comes from the item's canvas info through
     * toVelroVia, and icons come from two lists. designIcons are copied first and templateIcons
     * second. Both feed the same low and high passes in that order, so within each layer the
     * template icons land above the design icons.
     */
    public static void exportVelrovia(Context context, CartStore cartStore,
                                      OrderItem item, String basePath)
            throws BelrarelException {
        // toVelroVia yields bookPage, the frame and photo lists read by one index, and two
        // documents. Images are made in document and adopted into designDocument before a frame
        // receives them; frame and icon copies are adopted into document before reaching the page.
        VelroViaPageLoader loader = item.getCanvasInfo(cartStore).toVelroVia(context);
        BelrarelWriter writer = new BelrarelWriter(context);

        ArrayList<Node> images = new ArrayList<Node>();
        ArrayList<Node> icons = new ArrayList<Node>();

        // mainFrame is bookPage itself, cast to Element. The removal loop below works directly on
        // bookPage's children.
        Element mainFrame = (Element) loader.bookPage;

        // frames sets the bound and photoData is read at the same position, so photoData must be
        // at least as long as frames.
        for (int i = 0; i < loader.frames.size(); i++) {
            VelroViaPageLoader.FrameItem fel = loader.frames.get(i);
            MediaItem m = loader.photoData.get(i);

            // A null photo entry leaves this frame out: no copy is kept, and the template frame is
            // removed with the other imageFrame elements.
            if (m != null) {
                try {
                    Node imgNode = loader.document.createElement("image");
                    float x = 0;
                    float y = 0;
                    float w = 0;
                    float h = 0;

                    // A selected photo gets an explicit box and align stretch. An unselected one
                    // gets outer and no box, as in the aluminum export.
                    if (m.selected) {
                        // Spans swap for 90 and 270. With posX 0, posY 300, scaleX 0 and scaleY
                        // 200 the box is 300 by 200 at type 0, and 200 by 300 at type 90.
                        if (m.type % 180 == 0) {
                            x = m.posX;
                            y = m.scaleX;
                            w = m.posY - m.posX;
                            h = m.scaleY - m.scaleX;
                        } else {
                            x = m.posX;
                            y = m.scaleX;
                            w = m.scaleY - m.scaleX;
                            h = m.posY - m.posX;
                        }
                        Attr aX = loader.document.createAttribute("x");
                        aX.setTextContent("" + x);
                        imgNode.getAttributes().setNamedItem(aX);
                        Attr aY = loader.document.createAttribute("y");
                        aY.setTextContent("" + y);
                        imgNode.getAttributes().setNamedItem(aY);
                        Attr aW = loader.document.createAttribute("width");
                        aW.setTextContent("" + w);
                        imgNode.getAttributes().setNamedItem(aW);
                        Attr aH = loader.document.createAttribute("height");
                        aH.setTextContent("" + h);
                        imgNode.getAttributes().setNamedItem(aH);
                    }

                    Attr aFilename = loader.document.createAttribute("filename");
                    // The extension is lowercased with Locale.ENGLISH, so an upper-case PNG is
                    // written as png whatever the device language.
                    aFilename.setTextContent(m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aFilename);
                    Attr aSrc = loader.document.createAttribute("src");
                    // The folder part comes from the static UploadDialog.folder at the time of the
                    // call. Two exports run with different folder values give different src URLs
                    // for the same file.
                    aSrc.setTextContent(
                            UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder)
                                    + m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aSrc);
                    // decode only the bounds to read the source image size
                    BitmapFactory.Options bOp = new BitmapFactory.Options();
                    // Only the image header is read. outWidth and outHeight receive the stored
                    // size, which goes out unrotated as src-width and src-height.
                    bOp.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(m.filePath, bOp);

                    int imageWidth = bOp.outWidth;
                    int imageHeight = bOp.outHeight;

                    Attr aSrcW = loader.document.createAttribute("src-width");
                    aSrcW.setTextContent(imageWidth + "");
                    imgNode.getAttributes().setNamedItem(aSrcW);
                    Attr aSrcH = loader.document.createAttribute("src-height");
                    aSrcH.setTextContent(imageHeight + "");
                    imgNode.getAttributes().setNamedItem(aSrcH);
                    Attr aFilter = loader.document.createAttribute("filter");
                    aFilter.setTextContent("color:none");
                    imgNode.getAttributes().setNamedItem(aFilter);
                    Attr aAlign = loader.document.createAttribute("align");
                    // stretch pairs with the explicit box set for selected photos; outer marks
                    // photos written without a box.
                    aAlign.setTextContent(m.selected ? "stretch" : "outer");
                    imgNode.getAttributes().setNamedItem(aAlign);
                    Attr aRot = loader.document.createAttribute("rotate-flip");

                    // A type outside 0, 90, 180 and 270 leaves rotate-flip without text, while the
                    // attribute itself is still added.
                    if (m.type == 0) {
                        aRot.setTextContent("none");
                    } else if (m.type == 90) {
                        aRot.setTextContent("rotate90");
                    } else if (m.type == 180) {
                        aRot.setTextContent("rotate180");
                    } else if (m.type == 270) {
                        aRot.setTextContent("rotate270");
                    }
                    imgNode.getAttributes().setNamedItem(aRot);
                    // The image is adopted into designDocument before the frame node receives it,
                    // so the append happens inside a single document.
                    loader.designDocument.adoptNode(imgNode);
                    fel.node.appendChild(imgNode);
                } catch (Exception ex) {
                    // The failure is printed and the frame is still copied below, so a bad file
                    // costs its image element but not the frame.
                    ex.printStackTrace();
                }
                // The deep copy includes the image just appended. This copy, not fel.node, is what
                // ends up in the saved page.
                images.add(fel.node.cloneNode(true));
            }
        }
        // Design icons are copied first. Together with the template icons below they share one
        // list, so list order decides stacking within each layer.
        if (loader.designIcons.size() > 0) {
            for (VelroViaPageLoader.ImageItem i : loader.designIcons) {
                icons.add(i.node.cloneNode(true));
            }
        }

        // Template icons are added after the design icons. In both the low and the high pass they
        // are therefore appended later and end up on top.
        if (loader.templateIcons.size() > 0) {
            for (VelroViaPageLoader.ImageItem i : loader.templateIcons) {
                icons.add(i.node.cloneNode(true));
            }
        }
        // icons marked "low" go below the photos
        for (int i = 0; i < icons.size(); i++) {
            // An icon whose id contains low goes under the photos. An id containing neither word
            // leaves the icon out of the rebuilt page.
            if (((Element) icons.get(i)).getAttribute("id").contains("low")) {
                loader.document.adoptNode(icons.get(i));
                mainFrame.appendChild(icons.get(i));
            }
        }

        // drop the template's empty image frames; the filled copies are appended below
        for (int i = XmlValues.remainingChildren(loader.bookPage, Node.ELEMENT_NODE); i >= 0; i--) {
            // Walking from the end means each removeChild only shifts children already visited, so
            // no imageFrame is skipped.
            Node child = loader.bookPage.getChildNodes().item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals("imageFrame"))
                    loader.bookPage.removeChild(child);
            }
        }

        // Frame copies are adopted into document and appended after the low icons, so the photos
        // cover them.
        for (int i = 0; i < images.size(); i++) {
            loader.document.adoptNode(images.get(i));
            mainFrame.appendChild(images.get(i));
        }

        // icons marked "high" go above the photos
        for (int i = 0; i < icons.size(); i++) {
            // High icons are appended last and therefore sit above the photos.
            if (((Element) icons.get(i)).getAttribute("id").contains("high")) {
                loader.document.adoptNode(icons.get(i));
                mainFrame.appendChild(icons.get(i));
            }
        }

        // bookPage is validated before save is called. A failed check throws with this product's
        // own title, and nothing is written.
        if (!writer.validate(loader.bookPage)) {
            throw new BelrarelException(
                    "대형출력 업로드에 실패 하였습니다.",
                    "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        // The file name is appended to basePath without a separator, as in the aluminum export.
        writer.save(basePath + "belrarel.xml");
    }

    /**
     * Same pipeline as exportAluminum for canvas frames loaded from the item's paper info. A build
     * failure is reported through ErrorLog rather than printed. The failure title is built from
     * the frame type label and the order title.
     */
    public static void exportCanvas(Context context, CartStore cartStore,
                                    OrderItem item, String basePath)
            throws BelrarelException {
        // canvasOrder is kept in a local because its frameType and title are needed again to build
        // the failure title after validation.
        CanvasFrameOrder canvasOrder = item.getPaperInfo(cartStore);
        // load returns a template with pageNode, its imageFrames, photoData read by the same
        // index, iconImages, and the document all new nodes are created in.
        CanvasFrameTemplate canvasTemplate = canvasOrder.load(context);
        BelrarelWriter writer = new BelrarelWriter(context);

        ArrayList<Node> images = new ArrayList<Node>();
        ArrayList<Node> icons = new ArrayList<Node>();

        // mainFrame is pageNode itself. Appending to it places nodes at the end of the page, after
        // whatever the template left there.
        Element mainFrame = (Element) canvasTemplate.pageNode;

        // images
        for (int i = 0; i < canvasTemplate.imageFrames.size(); i++) {
            CanvasFrameTemplate.ImageFrame fel = canvasTemplate.imageFrames.get(i);
            MediaItem m = canvasTemplate.photoData.get(i);

            // A null entry keeps no copy, so that frame is dropped from the saved page.
            if (m != null) {
                try {
                    Node imgNode = canvasTemplate.document.createElement("image");
                    float x = 0;
                    float y = 0;
                    float w = 0;
                    float h = 0;

                    // Selected photos get an explicit box and stretch. Others are written with
                    // outer and no box.
                    if (m.selected) {
                        // At 90 or 270 the spans swap. posX 5, posY 105, scaleX 15, scaleY 65
                        // gives 100 by 50 at type 0 and 50 by 100 at type 90, with x 5 and y 15 in
                        // both cases.
                        if (m.type % 180 == 0) {
                            x = m.posX;
                            y = m.scaleX;
                            w = m.posY - m.posX;
                            h = m.scaleY - m.scaleX;
                        } else {
                            x = m.posX;
                            y = m.scaleX;
                            w = m.scaleY - m.scaleX;
                            h = m.posY - m.posX;
                        }
                        Attr aX = canvasTemplate.document.createAttribute("x");
                        aX.setTextContent("" + x);
                        imgNode.getAttributes().setNamedItem(aX);
                        Attr aY = canvasTemplate.document.createAttribute("y");
                        aY.setTextContent("" + y);
                        imgNode.getAttributes().setNamedItem(aY);
                        Attr aW = canvasTemplate.document.createAttribute("width");
                        aW.setTextContent("" + w);
                        imgNode.getAttributes().setNamedItem(aW);
                        Attr aH = canvasTemplate.document.createAttribute("height");
                        aH.setTextContent("" + h);
                        imgNode.getAttributes().setNamedItem(aH);
                    }

                    Attr aFilename = canvasTemplate.document.createAttribute("filename");
                    // The file part is label plus the lowercased extension. src below repeats it
                    // after the upload base URL built from UploadDialog.folder.
                    aFilename.setTextContent(m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aFilename);
                    Attr aSrc = canvasTemplate.document.createAttribute("src");
                    aSrc.setTextContent(
                            UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder)
                                    + m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aSrc);
                    // decode only the bounds to read the source image size
                    BitmapFactory.Options bOp = new BitmapFactory.Options();
                    bOp.inJustDecodeBounds = true;
                    // Only the header is read, which fills outWidth and outHeight for src-width
                    // and src-height without loading any pixels.
                    BitmapFactory.decodeFile(m.filePath, bOp);

                    int imageWidth = bOp.outWidth;
                    int imageHeight = bOp.outHeight;

                    Attr aSrcW = canvasTemplate.document.createAttribute("src-width");
                    aSrcW.setTextContent(imageWidth + "");
                    imgNode.getAttributes().setNamedItem(aSrcW);
                    Attr aSrcH = canvasTemplate.document.createAttribute("src-height");
                    aSrcH.setTextContent(imageHeight + "");
                    imgNode.getAttributes().setNamedItem(aSrcH);
                    Attr aFilter = canvasTemplate.document.createAttribute("filter");
                    aFilter.setTextContent("color:none");
                    imgNode.getAttributes().setNamedItem(aFilter);
                    Attr aAlign = canvasTemplate.document.createAttribute("align");
                    // stretch with a box for selected photos; outer without one for the rest.
                    aAlign.setTextContent(m.selected ? "stretch" : "outer");
                    imgNode.getAttributes().setNamedItem(aAlign);
                    Attr aRot = canvasTemplate.document.createAttribute("rotate-flip");

                    // Only 0, 90, 180 and 270 are mapped. Any other value leaves the added
                    // attribute without text.
                    if (m.type == 0) {
                        aRot.setTextContent("none");
                    } else if (m.type == 90) {
                        aRot.setTextContent("rotate90");
                    } else if (m.type == 180) {
                        aRot.setTextContent("rotate180");
                    } else if (m.type == 270) {
                        aRot.setTextContent("rotate270");
                    }
                    imgNode.getAttributes().setNamedItem(aRot);
                    // The image is appended directly to the frame node, and the frame copy taken
                    // below carries it.
                    fel.node.appendChild(imgNode);
                } catch (Exception ex) {
                    // The error is logged through ErrorLog, and the loop carries on with the next
                    // frame.
                    ErrorLog.error("Error =", ex, "Error");
                }
                // The frame copy is taken whether or not the image was built.
                images.add(fel.node.cloneNode(true));
            }
        }
        // Icons are deep-copied, so the page's own icon nodes are not moved by the passes below.
        if (canvasTemplate.iconImages.size() > 0) {
            for (CanvasFrameTemplate.IconImage i : canvasTemplate.iconImages) {
                icons.add(i.node.cloneNode(true));
            }
        }

        // icons marked "low" go below the photos
        for (int i = 0; i < icons.size(); i++) {
            // Icons whose id contains low are appended before the photos, so they render beneath
            // them. Ids with neither word are not appended.
            if (((Element) icons.get(i)).getAttribute("id").contains("low")) {
                canvasTemplate.document.adoptNode(icons.get(i));
                mainFrame.appendChild(icons.get(i));
            }
        }

        // drop the template's empty image frames; the filled copies are appended below
        for (int i = XmlValues.remainingChildren(canvasTemplate.pageNode, Node.ELEMENT_NODE); i >= 0; i--) {
            // Backward traversal keeps the indices of unvisited children stable while removals
            // happen. Only imageFrame elements are taken out.
            Node child = canvasTemplate.pageNode.getChildNodes().item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals("imageFrame"))
                    canvasTemplate.pageNode.removeChild(child);
            }
        }

        // Frame copies are adopted into document and appended after the low icons.
        for (int i = 0; i < images.size(); i++) {
            canvasTemplate.document.adoptNode(images.get(i));
            mainFrame.appendChild(images.get(i));
        }

        // icons marked "high" go above the photos
        for (int i = 0; i < icons.size(); i++) {
            // High icons are appended last, above the photos.
            if (((Element) icons.get(i)).getAttribute("id").contains("high")) {
                canvasTemplate.document.adoptNode(icons.get(i));
                mainFrame.appendChild(icons.get(i));
            }
        }

        // If pageNode fails validation the export throws, and save is never reached.
        if (!writer.validate(canvasTemplate.pageNode)) {
            // The title starts with the label for the order's frame type, then the order title.
            // PathUtil.join then adds the failure phrase.
            String str = PageRenderer.getFrameTypeLabel(canvasOrder.frameType) + " " + canvasOrder.title;
            str = PathUtil.join(str, " 업로드에 실패 하였습니다.");
            throw new BelrarelException(
                    str,
                    "액자 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        // basePath must end with a separator, because the name is concatenated onto it directly.
        writer.save(basePath + "belrarel.xml");

    }


/**
 * Writes belrarel page XML for framed designs. addImageFrames fills each frame of a diagonal design
 * and uploads the page; rebuildImageFrames adds image and thumbnail nodes to a four-cut layout and
 * saves it to cutDir.
 */

    public static void addImageFrames(
            Context context,
            CartStore cartStore,
            OrderItem order,
            String thumbDir) throws BelrarelException {
        // getBorderInfo supplies the diagonal order. Its direction, read below, decides whether
        // placements are recomputed and whether types get an extra quarter turn.
        final DiagonalOrder diagonalOrder = order.getBorderInfo(cartStore);
        final DiagonalDesignData data;

        // toDesignData gives pageNode, the frames and photoData read by one shared index,
        // iconImages, and the documents the new nodes live in.
        data = diagonalOrder.toDesignData(context);

        // The writer is used only at the end: first to validate pageNode, then to receive the
        // output path.
        BelrarelWriter uploader = new BelrarelWriter(context);

        // Only the value width triggers the recomputed placement and the added 90 degrees below.
        // Any other direction keeps the stored placement and type.
        final String windowType = diagonalOrder.direction;

        ArrayList<Node> items;
        ArrayList<Node> images;

        items = new ArrayList<>();
        images = new ArrayList<>();


        // docRoot is pageNode itself. Appends go through docRoot, while the removal loop reads
        // pageNode's children.
        Element docRoot = (Element) data.pageNode;


        for (int i = 0; i < data.frames.size(); i++) {

            DiagonalDesignData.FrameItem frame;
            MediaItem mediaItem;

            frame = data.frames.get(i);
            mediaItem = data.photoData.get(i);

            //라벨링된 파일이 없으면 추가 xml 생성안함
            if (mediaItem == null) {
                continue;
            }

            BitmapFactory.Options bOpt;
            try {
                final Node imageNode;
                int srcW, srcH;
                float x, y, w, h;
                Attr nproportion;

                //새로운 이미지노드 생성
                imageNode = data.document.createElement("image");

                // Here posX and posY are one corner and scaleX and scaleY the opposite corner.
                // Width is scaleX minus posX and height scaleY minus posY, with no swap by type,
                // unlike the aluminum-style exports above.
                if (mediaItem.selected) {
                    float mw, mh;


                    x = mediaItem.posX;
                    y = mediaItem.posY;

                    w = mediaItem.scaleX - x;
                    h = mediaItem.scaleY - y;


                    // For a width-direction design the box is rebuilt from stored fields and the
                    // real image size. The picture is treated as turned a quarter turn: its height
                    // runs along x and its width along y.
                    if (windowType.equals("width")) {
                        float orgW, orgH, orgX, orgY;
                        float ratioX, ratioY;

                        // These four values are read before the assignments below overwrite the
                        // same fields.
                        orgW = mediaItem.rotation;
                        orgH = mediaItem.alpha;
                        orgX = mediaItem.pivotY;
                        orgY = mediaItem.height;


                        bOpt = new BitmapFactory.Options();
                        bOpt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(mediaItem.filePath, bOpt);

                        // Only the file header is read, to get the stored width and height.
                        srcW = bOpt.outWidth;
                        srcH = bOpt.outHeight;

                        //회전된 이미지는 너비와 높이를 바꿔서 계산
                        if (mediaItem.type % 180 != 0) {
                            int tmp = srcH;
                            srcH = srcW;
                            srcW = tmp;
                        }

                        //이미지 라벨링 편집 -> xml
                        mh = srcH - orgH;
                        // Example with srcW 3000, srcH 2000 and type 0: alpha 1500 gives mh 500,
                        // and pivotY 500 gives mw 1500. The item's rotation then becomes 500 and
                        // its height 1500.
                        mediaItem.rotation = mh;
                        mw = srcH - orgX;
                        mediaItem.height = (int) mw;

                        // alpha takes the old height and pivotY takes the old rotation, so the
                        // item's fields now hold the recomputed values.
                        mediaItem.alpha = orgY;
                        mediaItem.pivotY = orgW;

                        // Both ratios come from frame 0, whichever frame i is being filled.
                        // Continuing the example with frame 0 at 500 by 1000, old rotation 100 and
                        // old height 2100: ratioX is 500 / 1000 = 0.5 and ratioY is 1000 / 2000 =
                        // 0.5.
                        ratioX = data.frames.get(0).width / (mw - mh);
                        ratioY = data.frames.get(0).height / (orgY - orgW);


                        // With left 10, posX is 10 - 500 * 0.5 = -240 and scaleX is 2000 * 0.5 -
                        // 240 = 760, a box 1000 wide. With top 20, posY is 20 - 100 * 0.5 = -30
                        // and scaleY is 3000 * 0.5 - 30 = 1470, a height of 1500.
                        mediaItem.posX = data.frames.get(0).left - mediaItem.rotation * ratioX;
                        mediaItem.scaleX = srcH * ratioX + mediaItem.posX;
                        mediaItem.posY = data.frames.get(0).top - mediaItem.pivotY * ratioY;
                        mediaItem.scaleY = srcW * ratioY + mediaItem.posY;

                        // x, y, width and height are re-read from the rewritten fields, so the
                        // attributes come from the recomputed box. The item itself changed, so
                        // exporting the same item again starts from these new values.
                        x = mediaItem.posX;
                        y = mediaItem.posY;
                        w = mediaItem.scaleX - x;
                        h = mediaItem.scaleY - y;
                    }

                    //1 x
                    nproportion = data.document.createAttribute("x");
                    // Concatenating with an empty string uses Float.toString, so the example's x
                    // is written as -240.0.
                    nproportion.setTextContent("" + x);
                    imageNode.getAttributes().setNamedItem(nproportion);

                    //2 y
                    nproportion = data.document.createAttribute("y");
                    nproportion.setTextContent("" + y);
                    imageNode.getAttributes().setNamedItem(nproportion);

                    //3 w
                    nproportion = data.document.createAttribute("width");
                    nproportion.setTextContent("" + w);
                    imageNode.getAttributes().setNamedItem(nproportion);

                    //4 h
                    nproportion = data.document.createAttribute("height");
                    nproportion.setTextContent("" + h);
                    imageNode.getAttributes().setNamedItem(nproportion);
                }


                //5 라벨링정보로 부터 filename 작성

                nproportion = data.document.createAttribute("filename");
                // filename is label plus the extension lowercased with Locale.ENGLISH.
                nproportion.setTextContent(mediaItem.label + "." + mediaItem.getExtension().toLowerCase(Locale.ENGLISH));
                imageNode.getAttributes().setNamedItem(nproportion);

                //6
                nproportion = data.document.createAttribute("src");
                // This export takes its folder from UploadDialog.uploadFolder, not from
                // UploadDialog.folder as most other exports here do.
                nproportion.setTextContent(UploadUtils.buildUploadUrl("https://storage.example/ImageStorage/", UploadDialog.uploadFolder) + mediaItem.label + "." + mediaItem.getExtension().toLowerCase(Locale.ENGLISH));
                imageNode.getAttributes().setNamedItem(nproportion);

                //7
                bOpt = new BitmapFactory.Options();
                // The bounds are decoded again, so src-width and src-height are the file's stored
                // size, unswapped, even when the width branch swapped its local copy.
                bOpt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mediaItem.filePath, bOpt);
                srcW = bOpt.outWidth;
                srcH = bOpt.outHeight;


                nproportion = data.document.createAttribute("src-width");
                nproportion.setTextContent("" + srcW);
                imageNode.getAttributes().setNamedItem(nproportion);

                //8
                nproportion = data.document.createAttribute("src-height");
                nproportion.setTextContent("" + srcH);
                imageNode.getAttributes().setNamedItem(nproportion);

                //9
                nproportion = data.document.createAttribute("filter");
                // No colour filter is requested for the image.
                nproportion.setTextContent("color:none");
                imageNode.getAttributes().setNamedItem(nproportion);

                //10
                nproportion = data.document.createAttribute("align");
                //boolean으로 받아서 처리하자 selected true 일때만 스트레치가 되도록
                if (mediaItem.selected) {
                    nproportion.setTextContent("stretch");
                } else {
                    nproportion.setTextContent("outer");
                }
                imageNode.getAttributes().setNamedItem(nproportion);

                //11 회전
                if (windowType.equals("width")) {
                    // A width-direction design adds a quarter turn to the stored type, and the sum
                    // is written back to the item. Example: type 270 becomes 360, which the switch
                    // maps to none.
                    mediaItem.type = mediaItem.type + 90;
                }

                nproportion = data.document.createAttribute("rotate-flip");
                // Types 0 and 360 both give none. Any value without a case leaves the attribute
                // without text.
                switch (mediaItem.type) {
                    case 0:
                        nproportion.setTextContent("none");
                        break;
                    case 90:
                        nproportion.setTextContent("rotate90");
                        break;
                    case 180:
                        nproportion.setTextContent("rotate180");
                        break;
                    case 270:
                        nproportion.setTextContent("rotate270");
                        break;
                    case 360:
                        nproportion.setTextContent("none");
                        break;
                }
                imageNode.getAttributes().setNamedItem(nproportion);

                // imageNode was created in data.document. It must be adopted into
                // targetDocument before appending, or the DOM rejects the append across documents.
                data.categoryDocument.adoptNode(imageNode);
                // The frame node now holds the image; the copy taken below is what reaches the
                // page.
                frame.node.appendChild(imageNode);

            } catch (Exception e) {
                // A failure in this frame is printed, and the loop moves on to the next one.
                e.printStackTrace();
            }
            // The copy is taken even after a failure, so the frame stays on the page, perhaps
            // without its image.
            images.add(frame.node.cloneNode(true));
        }


        //새롭게 추가된 아이템 node 정렬

        if (data.iconImages.size() > 0) {
            // Icon nodes are deep-copied into items, which holds both layers until the id tests
            // below sort them.
            for (DiagonalDesignData.ImageItem item : data.iconImages) {
                items.add(item.node.cloneNode(true));
            }
        }

        for (int i = 0; i < items.size(); i++) {
            // A missing id reads as an empty string and matches neither test, so that icon is left
            // out of the rebuilt page.
            String id = ((Element) items.get(i)).getAttribute("id");
            if (id.contains("low")) {
                // Low icons are adopted into document and appended before the photos.
                data.document.adoptNode(items.get(i));
                docRoot.appendChild(items.get(i));
            }
        }

        //기존 item 제거
        for (int i = XmlValues.remainingChildren(data.pageNode, 1); i >= 0; i--) {
            Node node;

            // Children are visited from the end so removals do not shift unvisited ones. The low
            // icons appended above are image elements and stay.
            node = data.pageNode.getChildNodes().item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("imageFrame")) {
                    data.pageNode.removeChild(node);
                }
            }
        }

        //imageNode 다시 추가
        for (int i = 0; i < images.size(); i++) {
            // The frame copies are appended after the low icons, placing the photos above them.
            data.document.adoptNode(images.get(i));
            docRoot.appendChild(images.get(i));
        }


        for (int i = 0; i < items.size(); i++) {
            String id = ((Element) items.get(i)).getAttribute("id");
            // High icons are appended after the photos and end up on top.
            if (id.contains("high")) {
                data.document.adoptNode(items.get(i));
                docRoot.appendChild(items.get(i));
            }
        }

        // A failed check of pageNode throws before upload receives the output path.
        if(!uploader.validate(data.pageNode))

        {
            throw new BelrarelException("원목사선액자 업로드에 실패 하였습니다.", "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        // thumbDir is the prefix of the output path and needs its trailing separator.
        uploader.upload(thumbDir + "belrarel.xml");

    }

    /**
     * Rebuilds the four-cut design from its template XML: each imageFrame under book/page gets an
     * image element placed from the crop box, then a thumbnail element. thumbDir prefixes the
     * thumbnail paths and cutDir holds the output. A template that cannot be opened or parsed
     * throws a BelrarelException; a failed write is only printed.
     */
    public static void rebuildImageFrames(
            Context context,
            CartStore cartStore,
            OrderItem order,
            String thumbDir,
            String cutDir) throws BelrarelException {
        File belrarel;
        Document document = null;
        String docString = null;
        FileInputStream docStream = null;

        // The loaded data is cached on the order, so later calls reuse it instead of reading the
        // cart again.
        if (order.cachedQuaneZo == null)
            order.cachedQuaneZo = cartStore.loadQuanezoCart(order.id, context);

        final QuaneZoData data;

        data = order.cachedQuaneZo;

        // belrarel.xml is placed inside cutDir by PathUtil.join.
        belrarel = new File(PathUtil.join(cutDir, "belrarel.xml"));

        final String fileName = data.fileName;
        final ArrayList<PhotoInfo> itemList = data.items;

        // The template path is the storage root followed by the data's fileName, concatenated
        // without a separator.
        String fpath = StoragePaths.quaneZoXmlPath + fileName;

        try {
            docStream = new FileInputStream(fpath);
            // A missing file or malformed XML lands in the catch blocks below and leaves docString
            // null, which makes the method throw.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(docStream);

            NamedNodeMap namedNodeMap;

            Node docRoot = document.getDocumentElement();

            NodeList docChilds = docRoot.getChildNodes();

            // Despite its name, pageIndex counts imageFrame elements across all pages. It picks
            // the photo, names its file and numbers its thumbnail.
            int pageIndex = 0;
            for (int i = 0; i < docChilds.getLength(); i++) {
                if (docChilds.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    // Only element children named book are followed, then their page children,
                    // then imageFrame children. Nothing else in the tree is changed.
                    if (docChilds.item(i).getNodeName().equals("book")) {
                        NodeList bookChilds = docChilds.item(i).getChildNodes();

                        //PAGE 단위

                        for (int j = 0; j < bookChilds.getLength(); j++) {
                            if (bookChilds.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                if (bookChilds.item(j).getNodeName().equals("page")) {
                                    NodeList pageChilds = bookChilds.item(j).getChildNodes();

                                    //이미지프레임 단위


                                    for (int k = 0; k < pageChilds.getLength(); k++) {
                                        Node node;

                                        node = pageChilds.item(k);

                                        if (node.getNodeType() == Node.ELEMENT_NODE) {

                                            if (node.getNodeName().equals("imageFrame")) {

                                                float frameWidth, frameHeight;
                                                float frameX, frameY;
                                                float nx, ny;

                                                PhotoInfo item;
                                                Element thumb;
                                                float width, height;

                                                namedNodeMap = node.getAttributes();

                                                // Each frame must carry numeric width, height, x and
                                                // y. A missing attribute makes getNamedItem return
                                                // null, and a non-number makes parseFloat throw;
                                                // neither is caught here.
                                                frameWidth = Float.parseFloat(namedNodeMap.getNamedItem("width").getTextContent());
                                                frameHeight = Float.parseFloat(namedNodeMap.getNamedItem("height").getTextContent());
                                                frameX = Float.parseFloat(namedNodeMap.getNamedItem("x").getTextContent());
                                                frameY = Float.parseFloat(namedNodeMap.getNamedItem("y").getTextContent());


                                                // itemList needs one entry per imageFrame in
                                                // template order. With fewer items, get throws
                                                // IndexOutOfBoundsException out of the method, since
                                                // only I/O, parser and SAX exceptions are caught.
                                                item = itemList.get(pageIndex);

                                                final Element imageNode = document.createElement("image");
                                                // The file name uses the zero-based count: the first
                                                // frame's photo is pp_0000 plus the item's
                                                // lowercased extension, the second pp_0001.
                                                String imgSrc = String.format("%04d.", pageIndex);

                                                imageNode.setAttribute("filename", "pp_" + imgSrc + item.getFileExtension().toLowerCase(Locale.ENGLISH));
                                                // src repeats the same pp_ name after the upload
                                                // base URL joined with UploadDialog.uploadFolder.
                                                imageNode.setAttribute("src", UploadUtils.buildUploadUrl("https://storage.example/ImageStorage/", UploadDialog.uploadFolder) + "pp_" + String.format("%04d.", pageIndex) + item.getFileExtension().toLowerCase(Locale.ENGLISH));
                                                //선택 이미지 너비, 높이
                                                imageNode.setAttribute("src-width", Integer.toString(item.getWidth()));
                                                imageNode.setAttribute("src-height", Integer.toString(item.getHeight()));

                                                // Both zero initial values are replaced straight
                                                // away by the ratios below.
                                                float procWidth = 0f, procHeight = 0f;
                                                // 선택 이미지 배율

                                                //bounding 박스 좌표 체크
                                                procWidth = frameWidth / (item.cropRight - item.cropLeft);
                                                // Each ratio maps crop pixels to frame units, so the
                                                // whole picture is scaled until its crop box exactly
                                                // fills the frame. Example: a frame 300 by 200 at
                                                // (50, 40), with crop from (100, 0) to (700, 400),
                                                // gives ratios of 0.5 and 0.5.
                                                procHeight = frameHeight / (item.cropBottom - item.cropTop);

                                                // Oriented sizes are scaled, so a rotated photo uses
                                                // its displayed sides. An oriented 1000 by 800
                                                // picture becomes 500 by 400 in the example.
                                                width = item.getOrientedWidth() * procWidth;
                                                height = item.getOrientedHeight() * procHeight;

                                                // The image shifts left and up by the scaled crop
                                                // offset so the crop's corner lands on the frame's
                                                // corner: 50 - 100 * 0.5 = 0 and 40 - 0 * 0.5 = 40.
                                                nx = frameX - (item.cropLeft * procWidth);
                                                ny = frameY - (item.cropTop * procHeight);

                                                imageNode.setAttribute("x", Float.toString(nx));
                                                imageNode.setAttribute("y", Float.toString(ny));
                                                imageNode.setAttribute("width", Float.toString(width));
                                                imageNode.setAttribute("height", Float.toString(height));

                                                // The image is never given a free angle; rotation
                                                // only arrives as quarter turns through rotate-flip.
                                                imageNode.setAttribute("angle", "0.0");

                                                // Unknown rotations fall into the default, which
                                                // shares case 0 and is written as none.
                                                switch (item.rotation) {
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

                                                // A box is always written here, so align is always
                                                // stretch.
                                                imageNode.setAttribute("align", "stretch");
                                                imageNode.setAttribute("filter", "color:none");

                                                // The image is appended before the thumbnail, so
                                                // inside each frame the order is image, then
                                                // thumbnail.
                                                node.appendChild(imageNode);

                                                thumb = document.createElement("thumbnail");
                                                // ++pageIndex both moves to the next photo and gives
                                                // a one-based, two-digit thumbnail number. The first
                                                // frame points at thumbDir +
                                                // thumbnail/01_preview.jpg, while its image is
                                                // pp_0000.
                                                thumb.appendChild(document.createCDATASection(String.format("%s%s%02d_preview.%s", thumbDir, "thumbnail/", ++pageIndex, "jpg")));
                                                node.appendChild(thumb);

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // newTransformer without a stylesheet gives an identity transform, which turns the
            // edited DOM into text unchanged.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer;

            try {
                transformer = tf.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
                transformer = null;
            }

            //결과값 xml에 XML스타일 지정
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The Transformer omits its own declaration, and a UTF-8 one is prepended by hand
            // below. INDENT asks for indented output.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");


            // The output is collected in memory as a String before anything touches the
            // destination file.
            StreamResult xmlwrite = new StreamResult(new StringWriter());

            DOMSource source = new DOMSource(document);
            try {
                transformer.transform(source, xmlwrite);
            } catch (TransformerException te) {
                te.printStackTrace();
            }

            String sxml = xmlwrite.getWriter().toString();
            // The declaration is added by hand, so the text always starts with this exact form.
            sxml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sxml;
            docString = sxml;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // The stream is closed after the try, so it is released whether parsing succeeded or not.
        // A close failure is only printed.
        if (docStream != null) {
            try {
                docStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If the read or parse failed, docString is still null and the export fails. getBytes
        // also uses the platform default charset, not necessarily the declared UTF-8.
        if (docString == null)
            throw new BelrarelException("인생컷 업로드에 실패 하였습니다.", "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        try {
            // The file is created first when missing. Opening it for output then replaces any
            // earlier content.
            if (!FileUtils.exists(belrarel)) {
                belrarel.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(belrarel);
            out.write(docString.getBytes());
            out.close();

        } catch (IOException e) {
            // A failed write is printed only. Unlike a read failure it does not throw, so the
            // caller cannot tell the file was not produced.
            e.printStackTrace();
        }


    }


    /**
     * Writes photo.xml into folder for a single-photo print: hand-built XML with one page holding
     * the skin's master and foreground files, an empty background and one user image layer. The
     * image is either the uploaded photo under the name papp_0001 or a library image when the
     * order has one. It is fitted around the skin's mask rectangle unless a crop rectangle was
     * stored.
     */
    public static void writePhotoXml(Context context, CartStore cart, OrderItem order,
                                     String cdnUrl, String promoCode, String folder) {
        // The preview entry selects the skin. SkinLoader provides its file names, foreground size,
        // master file and mask rectangle.
        HeightMapInfo photoAlbum2Item = order.findPreviewEntry();
        SkinLoader skinHeightMapInfo = new SkinLoader(context, photoAlbum2Item);
        // The print frame holds the uploaded photo's size, extension, rotation and optional crop
        // rectangle, all written into the user image layer below.
        MediaItem printItem = cart.loadPrintFrame(order.id);
        // This upload base comes from cdnUrl and promoCode, not from the static UploadDialog
        // fields used by the other exports.
        String uploadUrl = UploadUtils.buildUploadUrl(cdnUrl, promoCode);
        String originalFileName = PathUtil.concat(folder, "photo.xml");
        // A width of 0 marks a size not loaded yet. loadSize fills width and height before they
        // are written into the source element.
        if (printItem.width == 0) printItem.loadSize();

        StringBuilder sb = new StringBuilder();
        // The document is assembled as literal strings with single-quoted attributes. Values from
        // the item are inserted without escaping, so a quote or angle bracket in them would appear
        // raw in the file.
        sb.append("<?xml version='1.0' encoding='euc-kr'?>\n");
        sb.append("<photo version='2.5' >\n");
        sb.append("<title>photo book format</title>\n");
        sb.append("<lastupdate>");
        int renderMode = PageRenderer.renderMode;
        // The timestamp uses the device's default time zone and the pattern year-month-day
        // hour:minute:second.
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        sb.append("</lastupdate>\n");
        sb.append("<creator><![CDATA[ PhotoBookMaker ]]></creator>\n");
        sb.append("<config><![CDATA[ ]]></config>\n");
        sb.append("<descritpion><![CDATA[ PhotoBookMaker ]]></descritpion>\n");
        sb.append("<option code=''>\n");
        sb.append("<page min='0' max='0' per='0' > <![CDATA[    ]]> </page>\n");
        sb.append("</option>\n");
        // The book element announces one page, matching the single page element written below.
        sb.append("<book name='' theme='' totalpages='1' size='' material='' color='' etc='' description=''  textclipping='25' locale=''>\n");

        //add page XML
        sb.append("<page id='");
        // Both page id and name use the height base name; skin gets the skin's XML file name.
        sb.append(skinHeightMapInfo.info.getHeightBaseName());
        sb.append("' skin='");
        sb.append(skinHeightMapInfo.info.getXmlFileName());
        sb.append("' name='");
        sb.append(skinHeightMapInfo.info.getHeightBaseName());
        sb.append("' size='");
        // The size attribute is written empty, and copies carries the order's sortOrder value.
        sb.append("' photorectcolor='255,0,0,0' maskrectcolor='255,0,0,0' thumb='delegate_img.jpg' type='page' alias='' copies='");
        sb.append(order.sortOrder);
        sb.append("'>\n");

        sb.append("<master>\n");
        sb.append("< file>");
        // The master block names the skin's master file with an all-zero rect and scale.
        sb.append(skinHeightMapInfo.masterFile);
        sb.append("< /file>\n");
        sb.append("<rect x='0.000000' y='0.000000' width='0.000000' height='0.000000' angle='0.000000' />\n");
        sb.append("<scale>0.000000</scale>\n");
        sb.append("</master>");

        sb.append("<foreground>\n");
        sb.append("< file>");
        // The foreground takes the skin's PNG at the origin with the full foreground size, and the
        // same box is repeated as its clip.
        sb.append(skinHeightMapInfo.info.getPngFileName());
        sb.append("< /file>\n");
        sb.append("<rect x='0.000000' y='0.000000' width='");
        sb.append(skinHeightMapInfo.foregroundWidth);
        sb.append("' height='");
        sb.append(skinHeightMapInfo.foregroundHeight);
        sb.append("' angle='0.000000' />\n");
        sb.append("<clip x='0.000000' y='0.000000' width='");
        sb.append(skinHeightMapInfo.foregroundWidth);
        sb.append("' height='");
        sb.append(skinHeightMapInfo.foregroundHeight);
        sb.append("' angle='0.000000' />\n");
        sb.append("</foreground>\n");

        sb.append("<background>\n");
        sb.append("<maskimage>\n");
        // The background holds an empty mask and an empty user image with zero boxes; only the
        // layer below carries a photo.
        sb.append("< file>< /file>\n");
        sb.append("</maskimage>\n");
        sb.append("<userimage ismask='true'>\n");
        sb.append("< file>< /file>\n");
        sb.append("<source width='0' height='0'><![CDATA[]]></source>\n");
        sb.append("<crop x='0.000000' y='0.000000' width='0.000000' height='0.000000' angle='0.000000' />\n");
        sb.append("<rect x='0.000000' y='0.000000' width='0.000000' height='0.000000' angle='0.000000' />\n");
        sb.append("<effect rotateflip='none' alpha='255' monotone='none' multiply='false' contrast='1.0000' brightness='0.0000'/>\n");
        sb.append("</userimage>\n");
        sb.append("</background>\n");

        sb.append("<layer>\n");
        sb.append("<maskimage>\n");
        sb.append("< file>< /file>\n");
        sb.append("<maskrect movelock='false' zorderlock='true' require='false' description='' grouping='' gid='' macro=''>\n");
        sb.append("<rect x='");
        // The mask rect is copied from the skin. The user image below is fitted around this same
        // rectangle.
        sb.append(skinHeightMapInfo.maskX);
        sb.append("' y='");
        sb.append(skinHeightMapInfo.maskY);
        sb.append("' width='");
        sb.append(skinHeightMapInfo.maskWidth);
        sb.append("' height='");
        sb.append(skinHeightMapInfo.maskHeight);
        sb.append("' angle='0.000000' />\n");
        sb.append("<effect rotateflip='none' alpha='255' monotone='none' multiply='false' contrast='1.0000' brightness='0.0000'/>\n");
        sb.append("</maskrect>\n");
        sb.append("</maskimage>\n");
        sb.append("<userimage ismask='true' gid='' >\n");

        // A non-null library entry replaces the uploaded photo as the layer's source.
        LayerInfo libImage = order.loadLibraryCatalog();

        if (libImage == null) {
            // Without a library image the layer uses the uploaded photo under the constant name
            // papp_0001. source gets its pixel size and the upload URL, and thumbnail repeats that
            // URL.
            sb.append("< file><![CDATA[papp_0001.jpg]]>< /file>\n");
            sb.append("<source width='");
            sb.append(printItem.width);
            sb.append("' height='");
            sb.append(printItem.height);
            sb.append("'><![CDATA[");
            sb.append(uploadUrl);
            sb.append("papp_0001.");
            sb.append(printItem.getExtension().toLowerCase(Locale.ENGLISH));
            sb.append("]]></source>\n");

            sb.append("<thumbnail><![CDATA[");
            sb.append(uploadUrl);
            sb.append("papp_0001.");
            sb.append(printItem.getExtension().toLowerCase(Locale.ENGLISH));
            sb.append("]]></thumbnail>\n");
            sb.append("<crop x='0.000000' y='0.000000' width='0.000000' height='0.000000' angle='0.000000' />\n");

            // With no stored crop rectangle, the image is fitted around the mask. With one, the
            // crop rectangle is written as the image's box.
            if (!printItem.hasCropRect) {
                // loadSize runs again so the fit below uses the file's current size.
                printItem.loadSize();
                float rectX, rectY, rectW, rectH;           //rect 좌표 계산
                float sX = printItem.width;
                float sY = printItem.height;
                // At 90 or 270 the width and height are swapped, so the fit uses the displayed
                // shape.
                if (printItem.rotation == 90 || printItem.rotation == 270) {
                    sX = printItem.height;
                    sY = printItem.width;
                }

                // grow the mask rect along one axis so the image keeps its aspect ratio
                float obx = sY / skinHeightMapInfo.maskHeight;
                // obx and oby are pixels per mask unit vertically and horizontally. Whichever is
                // larger decides which axis gets extended past the mask.
                float oby = sX / skinHeightMapInfo.maskWidth;

                // Example: a 4000 by 3000 photo and a 200 by 200 mask at (10, 10) give obx 15 and
                // oby 20. oby wins, so the width grows: cw = (4000 / 15 - 200) / 2 ≈ 33.3, rectX ≈
                // -23.3 and rectW ≈ 266.7, while y and height stay at the mask's 10 and 200.
                if (oby > obx) {
                    float cw = (sX / obx - skinHeightMapInfo.maskWidth) / 2;
                    rectX = skinHeightMapInfo.maskX - cw;
                    rectW = skinHeightMapInfo.maskWidth + cw * 2;
                    rectY = skinHeightMapInfo.maskY;
                    rectH = skinHeightMapInfo.maskHeight;
                } else {
                    // Otherwise the height grows by the same rule. A 3000 by 4000 photo in that
                    // mask gives ch ≈ 33.3, rectY ≈ -23.3 and rectH ≈ 266.7. When the ratios are
                    // equal this branch runs with ch 0.
                    float ch = (sY / oby - skinHeightMapInfo.maskHeight) / 2;
                    rectY = skinHeightMapInfo.maskY - ch;
                    rectH = skinHeightMapInfo.maskHeight + ch * 2;
                    rectX = skinHeightMapInfo.maskX;
                    rectW = skinHeightMapInfo.maskWidth;
                }
                sb.append("<rect x='");
                sb.append(rectX);
                sb.append("' y='");
                sb.append(rectY);
                sb.append("' width='");
                sb.append(rectW);
                sb.append("' height='");
                sb.append(rectH);
            } else {
                sb.append("<rect x='");
                // A stored crop rectangle is written as is: left and top become x and y, right
                // minus left and bottom minus top become the size.
                sb.append(printItem.cropLeft);
                sb.append("' y='");
                sb.append(printItem.cropTop);
                sb.append("' width='");
                sb.append(printItem.cropRight - printItem.cropLeft);
                sb.append("' height='");
                sb.append(printItem.cropBottom - printItem.cropTop);
            }
            // The rect tag is closed once for both branches.
            sb.append("' angle='0.000000' />\n");
        } else {
            sb.append("< file><![CDATA[");
            // A library image takes its name from source, its pixel size from posX and posY, and
            // its URLs from the library's source and thumbnail bases.
            sb.append(libImage.source);
            sb.append("]]>< /file>\n");
            sb.append("<source width='");
            sb.append(libImage.posX);
            sb.append("' height='");
            sb.append(libImage.posY);
            sb.append("'><![CDATA[");
            sb.append(PhotoFrameLibrary.sourceUrl);
            sb.append(libImage.source);
            sb.append("]]></source>\n");
            sb.append("<thumbnail><![CDATA[");
            sb.append(PhotoFrameLibrary.thumbUrl);
            sb.append(libImage.source);
            sb.append("]]></thumbnail>\n");

            float sX = libImage.posX;
            float sY = libImage.posY;
            // The swap reads printItem.rotation, the order's own rotation, even though the sizes
            // come from the library image.
            if (printItem.rotation == 90 || printItem.rotation == 270) {
                sX = libImage.posY;
                sY = libImage.posX;
            }

            float x = 0, y = 0, w = 0, h = 0;

            // loadSize refreshes printItem before hasCropRect is checked.
            printItem.loadSize();
            if (printItem.hasCropRect) {
                sb.append("<rect x='");
                sb.append(printItem.cropLeft);
                sb.append("' y='");
                sb.append(printItem.cropTop);
                sb.append("' width='");
                sb.append(printItem.cropRight - printItem.cropLeft);
                sb.append("' height='");
                h = printItem.cropBottom - printItem.cropTop;
                sb.append(h);
            } else {
                // grow the mask rect along one axis so the image keeps its aspect ratio
                float obx = sY / skinHeightMapInfo.maskHeight;
                // Same fit as in the uploaded-photo branch, applied to the library image's size.
                float oby = sX / skinHeightMapInfo.maskWidth;           //rect 좌표 계산

                if (oby > obx) {
                    float cw = (sX / obx - skinHeightMapInfo.maskWidth) / 2;
                    x = skinHeightMapInfo.maskX - cw;
                    w = skinHeightMapInfo.maskWidth + cw * 2;
                    y = skinHeightMapInfo.maskY;
                    h = skinHeightMapInfo.maskHeight;
                } else {
                    float ch = (sY / oby - skinHeightMapInfo.maskHeight) / 2;
                    y = skinHeightMapInfo.maskY - ch;
                    h = skinHeightMapInfo.maskHeight + ch * 2;
                    x = skinHeightMapInfo.maskX;
                    w = skinHeightMapInfo.maskWidth;
                }

                sb.append("<rect x='");
                sb.append(x);
                sb.append("' y='");
                sb.append(y);
                sb.append("' width='");
                sb.append(w);
                sb.append("' height='");
                sb.append(h);
            }
            sb.append("' angle='0.000000' />\n");
        }

        sb.append("<effect rotateflip='");
        // The cast drops any fraction of the rotation. default is listed first but shares case 0's
        // body, so any unmapped value gives none.
        switch ((int) printItem.rotation) {
            default:
            case 0:
                sb.append("none");
                break;
            case 90:
                sb.append("rotate90");
                break;
            case 180:
                sb.append("rotate180");
                break;
            case 270:
                sb.append("rotate270");
                break;
        }
        sb.append("' alpha='255' monotone='none' multiply='false' contrast='1.0000' brightness='0.0000'/>\n");
        sb.append("</userimage>\n");
        sb.append("</layer>\n");
        sb.append("</page>\n");

        //add book XML
        sb.append("</book>\n");
        sb.append("</photo>");
        // The whole document is built in memory and written in one call below.
        String xmlData = sb.toString();
        try {
            File file = new File(originalFileName);
            if (!FileUtils.exists(file)) {
                file.createNewFile();
            }
            // Opening the stream without append replaces earlier content. A write failure is
            // printed and the method returns normally.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(xmlData.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


/**
 * 인스타북 페이지 노드를 수정하여 BelrarelWriter로 belrarel.xml을 생성한다.
 */

    /**
     * 장바구니 항목의 인스타북 페이지들을 belrarel.xml로 저장한다.
     *
     * @param context   Android Context
     * @param cart      CartStore
     * @param item      장바구니 아이템
     * @param bookDir   belrarel.xml 저장 경로 접두사
     * @throws BelrarelException 디자인 파일을 찾지 못했거나 페이지 추가에 실패했을 때
     */
    public static void exportBook(Context context, CartStore cart, OrderItem item,
                                  String bookDir) throws BelrarelException {
        // ─── 1단계: 인스타북 정보와 페이지 불러오기 ───
        InstagramBook instaBook = item.getInstaBookInfo(cart);
        // pageStyle copies the book's style value; the BookPage constructions below read
        // instaBook.pageStyle directly.
        int pageStyle = instaBook.pageStyle;
        // buildPages is called with true and false. Each page returned carries its DOM node, image
        // and text frames, a PageData per image frame, and the loaded flag checked next.
        Vector<BookPage> pages = instaBook.buildPages(
                context,
                true,
                false
        );

        // ─── 2단계: BelrarelWriter 초기화 ───
        BelrarelWriter writer = new BelrarelWriter(context);

        // Pages are processed and handed to the writer in order. The first failure throws, and
        // save is never reached.
        for (int i = 0; i < pages.size(); i++) {
            BookPage page = pages.get(i);

            // 디자인 파일을 불러오지 못한 페이지
            if (page.loaded == false) {
                // The title combines dateLine, the size label and one of two wordings chosen by
                // the cover type code of the page size.
                throw new BelrarelException(instaBook.dateLine + " " + PageRenderer.getSizeLabel3(instaBook.pageSize)
                        + ((PageRenderer.getCoverTypeCode2(instaBook.pageSize).equals("H"))
                        ? " 소프트커버 인스타북 업로드에 실패 하였습니다."
                        : " 하드커버 인스타북 업로드에 실패 하였습니다."),
                        "인스타북 디자인 파일을 찾을 수 없습니다.\n" +
                                "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }

            // S 타입 표지: 페이지 가운데 근처의 이미지 프레임을 6만큼 왼쪽으로 넓힌다
            if(PageRenderer.getCoverTypeCode2(instaBook.pageSize).equals("S") && page.widthPx == 1) {
                // With cover code S and widthPx 1, every frame whose x is less than 20 past the
                // page's midpoint is extended 6 units leftward. Example: page width 1000 gives
                // midpoint 500; frames at x 510 and x 100 become x 504 and x 94, each 6 wider,
                // while x 530 is left alone.
                for (int j = 0; j < page.imageFrames.size(); j++) {
                    ImageFrame bp = page.imageFrames.get(j);
                    float mpageW = page.getPageWidth() / 2;

                    // Null entries in the frame list are passed over here.
                    if(bp != null) {
                        if((bp.x - mpageW) < 20) {
                            bp.x -= 6;
                            bp.width += 6;
                        }
                    }
                }
            }

            // widthPx 1 and 3 take the offset branch further down. Every other value places frames
            // at their own clamped position.
            if(page.widthPx != 1 && page.widthPx != 3) {

                ArrayList updateImageList = new ArrayList();
                ArrayList updateImageNodeList = new ArrayList();
                ArrayList updateTextList = new ArrayList();
                ArrayList updateTextNodeList = new ArrayList();

                updateImageList.add(page.backgroundNode.cloneNode(true));

                // imageFrames and pages are read by one index, so each image frame's PageData sits
                // at the same position.
                for (int j = 0; j < page.imageFrames.size(); j++) {
                    ImageFrame bp = page.imageFrames.get(j);
                    PageData mpd = page.pages.get(j);

                    // Frames are clamped into the page: a negative x or y becomes 0, and a width
                    // or height larger than the page is cut to the page size. Position plus size
                    // may still pass the edge, since each value is limited only on its own.
                    if (bp.y < 0) bp.y = 0;
                    if (bp.x < 0) bp.x = 0;
                    if (bp.height > page.getPageHeight()) bp.height = page.getPageHeight();
                    if (bp.width > page.getPageWidth()) bp.width = page.getPageWidth();

                    // The clamped box is written into the PageData that writeImage uses next.
                    // These assignments change the page's own PageData.
                    mpd.frameBottom = bp.y + bp.height;
                    mpd.frameLeft = bp.x;
                    mpd.frameRight = bp.x + bp.width;
                    mpd.frameTop = bp.y;

                    // bitmap & frame x/y/width/height info
                    bp.writeImage(mpd);

                    // The copy is taken after writeImage, so it holds the updated frame content.
                    updateImageNodeList.add(bp.node.cloneNode(true));
                }

                if (page.textFrames.size() > 0) {
                    for (TextFrame tf : page.textFrames) {

                        // textStyle이 10이면 텍스트를 비운다
                        if (tf.textStyle == 10) {
                            // Style 10 frames keep their element but are written with empty text.
                            tf.text = "";
                        }
                        // The suffix is a space plus fontName when fontName is set. It is appended
                        // to the font's display name passed to updateNode.
                        String lineSpaceValue = "";
                        if (!tf.fontName.equals("")) {
                            lineSpaceValue = " " + tf.fontName;
                        }
                        // updateNode receives the text, the font, the colour as three decimal
                        // strings, the frame box, the alignment and angle 0.
                        tf.updateNode(context, tf.text,
                                PageRenderer.getFontDisplayName(context, tf.fontFamily) + lineSpaceValue,
                                Integer.toString(tf.colorRed), Integer.toString(tf.colorGreen), Integer.toString(tf.colorBlue),
                                tf.x, tf.y, tf.width, tf.height, tf.textAlign, 0);

                        // Text copies are appended at the end of the page after the old frames are
                        // removed, so text sits above the images.
                        updateTextNodeList.add(tf.node.cloneNode(true));
                    }
                }

                // 기존 imageFrame/textFrame 노드 지우기
                for (int j = XmlValues.remainingChildren(page.pageNode, 1); j >= 0; j--) { // element 노드만 refer!
                    // Children are visited backward so removals leave the indices of unvisited
                    // ones unchanged. Both imageFrame and textFrame elements are taken out.
                    Node node = page.pageNode.getChildNodes().item(j);

                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame")) {
                        page.pageNode.removeChild(node);
                    } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("textFrame")) {
                        page.pageNode.removeChild(node);
                    }
                }

                // 이미지 추가
                for (int j = updateImageNodeList.size() - 1; j >= 0; j--) {

                    // 복제한 image 노드를 pageNode에 추가
                    if (page.pageNode.getChildNodes().getLength() > 4) {
                        // Copies are inserted from last to first, each before child index 4, so
                        // they end up in list order starting at that position. Example: frames A,
                        // B, C go in as C, then B before C, then A before B, giving A, B, C.
                        // item(4) counts every child node, whitespace text included.
                        page.pageNode.insertBefore((Node) updateImageNodeList.get(j), page.pageNode.getChildNodes().item(4));

                    } else {
                        // A page with four children or fewer gets the copy appended at the end
                        // instead.
                        page.pageNode.appendChild((Node) updateImageNodeList.get(j));
                    }
                }

                // 텍스트 추가
                for (int j = 0; j < updateTextNodeList.size(); j++) {

                    // 텍스트 추가
                    page.pageNode.appendChild((Node) updateTextNodeList.get(j));
                }

            }else{

                ArrayList updateImageList = new ArrayList();
                ArrayList updateImageNodeList = new ArrayList();
                ArrayList updateTextList = new ArrayList();
                ArrayList updateTextNodeList = new ArrayList();

                updateImageList.add(page.backgroundNode.cloneNode(true));

                float pageMaxWidth  = page.getPageWidth();
                float pageMaxHeight = page.getPageHeight();

                float widthOffset = 0, heightOffset = 0;

                if (page.widthPx == 1) {
                    // For widthPx 1 a second BookPage is built with 1 and this page's index, name
                    // and variant, only to read its width and height. The offsets centre that size
                    // inside this page: 1200 by 900 against 1100 by 860 gives 50 and 20.
                    BookPage hardPage = new BookPage(context, 1, page.pageIndex, page.bookName, page.variant);
                    float hardW = hardPage.getPageWidth();
                    float hardH = hardPage.getPageHeight();
                    // For widthPx 3 both offsets stay 0, so positions are only clamped.
                    widthOffset  = (page.getPageWidth()  - hardW) / 2;
                    heightOffset = (page.getPageHeight() - hardH) / 2;
                }

                for (int j = 0; j < page.imageFrames.size(); j++) {
                    ImageFrame bp = page.imageFrames.get(j);

                    // Frames are clamped into the page before their bounds are copied, as in the
                    // other branch.
                    if (bp.y < 0) bp.y = 0;
                    if (bp.x < 0) bp.x = 0;
                    if (bp.height > page.getPageHeight()) bp.height = page.getPageHeight();
                    if (bp.width > page.getPageWidth()) bp.width = page.getPageWidth();

                    PageData mpd = page.pages.get(j);
                    // The copy lets offsets be applied to what writeImage sees without changing
                    // the page's own PageData.
                    PageData mpd2 = new PageData();
                    mpd2.filePath = mpd.filePath;
                    mpd2.label = mpd.label;
                    mpd2.width = mpd.width;
                    mpd2.height = mpd.height;
                    mpd2.cropLeft = mpd.cropLeft;
                    mpd2.cropTop = mpd.cropTop;
                    mpd2.rotation = mpd.rotation;
                    mpd2.type = mpd.type;
                    mpd2.shape = mpd.shape;
                    mpd2.stretch = mpd.stretch;
                    mpd2.cropRight = mpd.cropRight;
                    mpd2.cropBottom = mpd.cropBottom;

                    // Frame bounds come from the clamped frame. Image bounds, zoom, offsets, scale
                    // and flip are copied unchanged from the stored PageData.
                    mpd2.frameBottom = bp.y + bp.height;
                    mpd2.frameLeft = bp.x;
                    mpd2.frameRight = bp.x + bp.width;
                    mpd2.frameTop = bp.y;
                    mpd2.imageLeft = mpd.imageLeft;
                    mpd2.imageTop = mpd.imageTop;
                    mpd2.imageRight = mpd.imageRight;
                    mpd2.imageBottom = mpd.imageBottom;
                    mpd2.zoom = mpd.zoom;
                    mpd2.offsetX = mpd.offsetX;
                    mpd2.offsetY = mpd.offsetY;
                    mpd2.scaleX = mpd.scaleX;
                    mpd2.scaleY = mpd.scaleY;
                    mpd2.flipped = mpd.flipped;
                    mpd2.index = mpd.index;
                    mpd2.id = mpd.id;
                    // group comes from the frame rather than from the PageData.
                    mpd2.group = bp.group;

                    // 확장 영역이 있는 이미지만 페이지 오프셋 적용
                    if (mpd.frameWidth > 0 && mpd.frameHeight > 0) {
                        // Only images whose stored frame width and height are both positive are
                        // shifted. With offsets 50 and 20 a frame from 0 to 300 across moves to 50
                        // to 350, and its top from 0 to 20.
                        mpd2.frameLeft += widthOffset;
                        mpd2.frameRight += widthOffset;
                        mpd2.frameTop += heightOffset;
                        mpd2.frameBottom += heightOffset;
                    }

                    // bitmap & frame x/y/width/height info
                    bp.writeImage(mpd2);

                    // The copy taken after writeImage keeps the updated frame.
                    updateImageNodeList.add(bp.node.cloneNode(true));
                }

                if (page.textFrames.size() > 0) {
                    for (TextFrame tf : page.textFrames) {

                        // textStyle이 10이면 텍스트를 비운다
                        if (tf.textStyle == 10) {
                            tf.text = "";
                        }

                        // lineSpace 설정
                        String lineSpaceValue = "";
                        if (!tf.fontName.equals("")) {
                            lineSpaceValue = " " + tf.fontName;
                        }

                        // 5, 6은 페이지 오프셋을 적용하고 6은 90도 회전
                        if (tf.frameType != 6 && tf.frameType != 5) {
                            // Types 7 and 11 use a constant font name instead of the frame's
                            // family. Type 7 joins it with the suffix through
                            // CountTextFormatter.join; type 11 uses plain concatenation.
                            if (tf.frameType == 7) {
                                tf.updateNode(context, tf.text,
                                        CountTextFormatter.join("나눔고딕", lineSpaceValue),
                                        Integer.toString(tf.colorRed), Integer.toString(tf.colorGreen), Integer.toString(tf.colorBlue),
                                        tf.x, tf.y, tf.width, tf.height, tf.textAlign, 0);
                            } else if (tf.frameType == 8) {
                                // Type 8 ignores the stored text and prints today's date as
                                // formatted by PageRenderer.
                                String today = PageRenderer.formatDate(new Date());
                                tf.updateNode(context, today,
                                        CountTextFormatter.join("나눔고딕", lineSpaceValue),
                                        Integer.toString(tf.colorRed), Integer.toString(tf.colorGreen), Integer.toString(tf.colorBlue),
                                        tf.x, tf.y, tf.width, tf.height, tf.textAlign, 0);
                            } else if (tf.frameType == 11) {
                                tf.updateNode(context, tf.text,
                                        "나눔고딕" + lineSpaceValue,
                                        Integer.toString(tf.colorRed), Integer.toString(tf.colorGreen), Integer.toString(tf.colorBlue),
                                        tf.x, tf.y, tf.width, tf.height, tf.textAlign, 0);
                            } else {
                                tf.updateNode(context, tf.text,
                                        PageRenderer.getFontDisplayName(context, tf.fontFamily) + lineSpaceValue,
                                        Integer.toString(tf.colorRed), Integer.toString(tf.colorGreen), Integer.toString(tf.colorBlue),
                                        tf.x, tf.y, tf.width, tf.height, tf.textAlign, 0);
                            }
                        } else {
                            // These frames take the page offsets on x and y, and type 6 also gets
                            // angle 90. Offsets 50 and 20 move a frame at (100, 40) to (150, 60).
                            tf.updateNode(context, tf.text,
                                    PageRenderer.getFontDisplayName(context, tf.fontFamily) + lineSpaceValue,
                                    Integer.toString(tf.colorRed), Integer.toString(tf.colorGreen), Integer.toString(tf.colorBlue),
                                    tf.x + widthOffset, tf.y + heightOffset, tf.width, tf.height, tf.textAlign, (tf.frameType == 6) ? 90 : 0);
                        }

                        // Copies are appended at the end of the page, after the images.
                        updateTextNodeList.add(tf.node.cloneNode(true));
                    }
                }

                // 기존 imageFrame/textFrame 노드 지우기
                for (int j = XmlValues.remainingChildren(page.pageNode, 1); j >= 0; j--) { // element 노드만 refer!
                    // Both imageFrame and textFrame elements are removed, back to front.
                    Node node = page.pageNode.getChildNodes().item(j);

                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame")) {
                        page.pageNode.removeChild(node);
                    } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("textFrame")) {
                        page.pageNode.removeChild(node);
                    }
                }

                // 이미지 추가
                for (int j = updateImageNodeList.size() - 1; j >= 0; j--) {

                    // 복제한 image 노드를 pageNode에 추가
                    if (page.pageNode.getChildNodes().getLength() > 4) {
                        // As in the other branch, inserting from last to first before child 4
                        // keeps the images in list order.
                        page.pageNode.insertBefore((Node) updateImageNodeList.get(j), page.pageNode.getChildNodes().item(4));

                    } else {
                        // Pages with four or fewer children get the copies appended.
                        page.pageNode.appendChild((Node) updateImageNodeList.get(j));
                    }
                }

                // 텍스트 추가
                for (int j = 0; j < updateTextNodeList.size(); j++) {

                    // 텍스트 추가
                    page.pageNode.appendChild((Node) updateTextNodeList.get(j));
                }
            }

            // 확대 표지: 사진 수에 맞는 표지의 폭과 배경을 적용하고 오른쪽 요소를 scale만큼 이동
            if (instaBook.scale > 0 && page.widthPx == 1) {
                // Half the page width is the split point: only elements starting right of it are
                // pushed right by the full scale.
                float mBigpageSize = page.getPageWidth() / 2;
                BookPage hardPage2 = null;
                // Only totals above 36 pick a wider template: 37 to 66 photos use 12, 67 to 86 use
                // 13, and more use 14, each built with the book's page size, title and style.
                if (instaBook.photoTotal > 36) {
                    if (instaBook.photoTotal <= 66) {
                        hardPage2 = new BookPage(context, 12, instaBook.pageSize, instaBook.bookTitle, instaBook.pageStyle);
                    } else if (instaBook.photoTotal <= 86) {
                        hardPage2 = new BookPage(context, 13, instaBook.pageSize, instaBook.bookTitle, instaBook.pageStyle);
                    } else {
                        hardPage2 = new BookPage(context, 14, instaBook.pageSize, instaBook.bookTitle, instaBook.pageStyle);
                    }
                }
                // The page's width attribute is copied from that template, so the page takes the
                // width meant for its photo count.
                String bookCellWidth = hardPage2.pageNode.getAttributes().getNamedItem("width").getNodeValue();
                page.pageNode.getAttributes().getNamedItem("width").setNodeValue(bookCellWidth);
                String backgroundSrcName = "", backgroundSrcWidth="", backgroundSrcHeight="", backgroundSrcX="", backgroundSrcY="";
                // The first image child whose src is res:background supplies the background's file
                // name, size and position; the loop stops at it.
                for(int j = 0; j < hardPage2.pageNode.getChildNodes().getLength(); j++) {
                    Node node = hardPage2.pageNode.getChildNodes().item(j);
                    if(node.getNodeName().equals("image") && CountTextFormatter.attributeEquals(node, "src", "res:background")) {
                        backgroundSrcName      = node.getAttributes().getNamedItem("filename").getNodeValue();
                        backgroundSrcWidth     = node.getAttributes().getNamedItem("width").getNodeValue();
                        backgroundSrcHeight    = node.getAttributes().getNamedItem("height").getNodeValue();
                        backgroundSrcX         = node.getAttributes().getNamedItem("x").getNodeValue();
                        backgroundSrcY         = node.getAttributes().getNamedItem("y").getNodeValue();
                        break;
                    }
                }
                // Children are walked forward. Attributes change in place and nothing is removed,
                // so the indices stay valid.
                for(int k= 0; k < page.pageNode.getChildNodes().getLength(); k++) {
                    Node node = page.pageNode.getChildNodes().item(k);
                    if (node.getNodeName().equals("image") && CountTextFormatter.attributeEquals(node, "src", "res:background")) {
                        // The page's background image takes all five values from the template's
                        // background.
                        page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("filename").setNodeValue(backgroundSrcName);
                        page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("width").setNodeValue(backgroundSrcWidth);
                        page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("height").setNodeValue(backgroundSrcHeight);
                        page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("x").setNodeValue(backgroundSrcX);
                        page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("y").setNodeValue(backgroundSrcY);
                    } else if((node.getNodeName().equals("image") && CountTextFormatter.attributeEquals(node, "src", "res:icon")) ||
                            (node.getNodeName().equals("imageFrame") || node.getNodeName().equals("textFrame"))) {
                        // Icons, image frames and text frames move along x only. Each needs an x
                        // attribute, because getNamedItem returns null without one.
                        float x = Float.parseFloat(node.getAttributes().getNamedItem("x").getNodeValue());
                        int angle = (int) NodeAndFile.floatAttribute(node, "angle");
                        // A rotated text frame moves by half of scale wherever it sits: with scale
                        // 40, x 480 becomes 500.
                        if(node.getNodeName().equals("textFrame") && angle != 0) {
                            float fX = (instaBook.scale / 2) + x;
                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(fX));
                        } else if(x > mBigpageSize) {
                            // Other elements past the midpoint move by the full scale: with page
                            // width 1000 and scale 40, x 620 becomes 660 while x 300 stays put.
                            float fX = x + instaBook.scale;
                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(fX));
                        }
                    }
                }
            }

            // 페이지 노드를 writer에 추가
            if (!writer.addPage(page.pageNode)) {
                // addPage rejecting the page stops the export before save, with a title built like
                // the one for a page that failed to load.
                throw new BelrarelException(instaBook.dateLine + " " + PageRenderer.getSizeLabel3(instaBook.pageSize)
                        + ((PageRenderer.getCoverTypeCode2(instaBook.pageSize).equals("H"))
                        ? " 소프트커버 업로드에 실패 하였습니다."
                        : " 하드커버 업로드에 실패 하였습니다."),
                        "인스타북 디자인 파일을 찾을 수 없습니다.\n" +
                                "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }

        } // end for pages

        // belrarel.xml 저장
        writer.save(bookDir + "belrarel.xml");
    }

	// Builds the image nodes of every long-sticker page and writes belrarel.xml into outDir.
	public static File exportLongSticker(Context context, CartStore cartStore, OrderItem orderItem, String outDir) throws BelrarelException {
		// Each sticker page from buildStickerPages becomes one page in the writer. The file is
		// written only after every page passed uploadNode, and the returned File names that path.
		Vector<StickerPage> stickerPages = orderItem.getLongStickerInfo(cartStore).buildStickerPages(context);
		BelrarelWriter belrarel = new BelrarelWriter(context);
		for (int nPage = 0; nPage < stickerPages.size(); nPage++) {
			StickerPage stickerPage = stickerPages.get(nPage);
			// A page with no background stops the whole export at once.
			if (stickerPage.hasBackground == false) {
				throw new BelrarelException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n" + "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
			}
			// index is set from the loop position and becomes the g value in the impo-j data.
			stickerPage.index = nPage;
			// highImages collects the filled frame copies and lowImages every icon copy; the id
			// tests below, not the list names, decide layering.
			ArrayList<Node> highImages = new ArrayList<Node>();
			ArrayList<Node> lowImages = new ArrayList<Node>();
			Element pageElement = (Element) stickerPage.pageNode;
			// A type attribute with no value is added to the page element.
			Attr pageType = stickerPage.document.createAttribute("type");
			stickerPage.pageNode.getAttributes().setNamedItem(pageType);

			for (int i = 0; i < stickerPage.imageFrames.size(); i++) {
				StickerPage.ImageFrame imageFrame = stickerPage.imageFrames.get(i);
				// imageFrames and items are paired by index.
				PageImage pageImage = stickerPage.items.get(i);

				if (pageImage != null) { // Insert Image Element
					try {
						Node smaskAttr;
						// The extension is the part after the last dot of name, compared
						// case-sensitively: photo.png gets tint 1.0, while photo.PNG and photo.jpg
						// get tint 0.1. A name without a dot is compared whole.
						String[] nameExtensionParts = pageImage.name.split("\\.");
						if (nameExtensionParts[nameExtensionParts.length - 1].equals("png")) {
							// The spot colour attribute goes on the frame node, not on the image
							// element.
							smaskAttr = imageFrame.owner.document.createAttribute("spotcolor");
							smaskAttr.setTextContent("ink:HPI-White;tint:1.0;composite:over;name:smask;");
						} else {
							smaskAttr = imageFrame.owner.document.createAttribute("spotcolor");
							smaskAttr.setTextContent("ink:HPI-White;tint:0.1;composite:over;name:smask;");
						}
						imageFrame.node.getAttributes().setNamedItem(smaskAttr);
						// A flipped image rewrites the frame's own box from the stored frame
						// values. Frames of unflipped images keep the template box.
						if (pageImage.flipped) {
							if (pageImage.cropIndex > -1) {
								// With a colour index the frame moves 4.55 inside each edge and
								// loses 9.1 from each size. Left 100 and width 200 become x 104.55
								// and width 190.9.
								float x = imageFrame.left + 4.55f; // 접지선보다 조금 안쪽으로 4.55
								float y = imageFrame.top + 4.55f;
								float w = imageFrame.width - 9.1f;
								float h = imageFrame.height - 9.1f;

								Node xAttr = imageFrame.owner.document.createAttribute("x");
								xAttr.setTextContent(x + "");
								imageFrame.node.getAttributes().setNamedItem(xAttr);

								Node yAttr = imageFrame.owner.document.createAttribute("y");
								yAttr.setTextContent(y + "");
								imageFrame.node.getAttributes().setNamedItem(yAttr);

								Node widthAttr = imageFrame.owner.document.createAttribute("width");
								widthAttr.setTextContent(w + "");
								imageFrame.node.getAttributes().setNamedItem(widthAttr);

								Node heightAttr = imageFrame.owner.document.createAttribute("height");
								heightAttr.setTextContent(h + "");
								imageFrame.node.getAttributes().setNamedItem(heightAttr);
							} else {
								// Without a colour index the frame box equals the stored frame
								// values.
								float x = imageFrame.left;
								float y = imageFrame.top;
								float w = imageFrame.width;
								float h = imageFrame.height;

								Node xAttr = imageFrame.owner.document.createAttribute("x");
								xAttr.setTextContent(x + "");
								imageFrame.node.getAttributes().setNamedItem(xAttr);

								Node yAttr = imageFrame.owner.document.createAttribute("y");
								yAttr.setTextContent(y + "");
								imageFrame.node.getAttributes().setNamedItem(yAttr);

								Node widthAttr = imageFrame.owner.document.createAttribute("width");
								widthAttr.setTextContent(w + "");
								imageFrame.node.getAttributes().setNamedItem(widthAttr);

								Node heightAttr = imageFrame.owner.document.createAttribute("height");
								heightAttr.setTextContent(h + "");
								imageFrame.node.getAttributes().setNamedItem(heightAttr);
							}
						}

						// The image element is created in the frame owner's document, the same one
						// that creates every attribute below.
						Node image = imageFrame.owner.document.createElement("image");

						if (pageImage.flipped) {
							float left, top, width, height;
							if (pageImage.cropIndex > -1) {
								// Here endX gives x and cropLeft gives y; width is endY minus endX
								// and height cropTop minus cropLeft. With a colour index the box
								// shrinks by the same 4.55 on each side as the frame.
								left = pageImage.endX;
								left += 4.55f;
								top = pageImage.cropLeft;
								width = pageImage.endY - pageImage.endX;
								height = pageImage.cropTop - pageImage.cropLeft;

								width = width - 9.1f; // 접지선보다 조금 안쪽으로 9
								height = height - 9.1f;
								top += 4.55f;
							} else {
								// Without a colour index the stored values go out unchanged.
								left = pageImage.endX;
								top = pageImage.cropLeft;
								width = pageImage.endY - pageImage.endX;
								height = pageImage.cropTop - pageImage.cropLeft;
							}
							Node xAttr = imageFrame.owner.document.createAttribute("x");
							xAttr.setTextContent(left + "");
							image.getAttributes().setNamedItem(xAttr);

							Node yAttr = imageFrame.owner.document.createAttribute("y");
							yAttr.setTextContent(top + "");
							image.getAttributes().setNamedItem(yAttr);

							Node widthAttr = imageFrame.owner.document.createAttribute("width");
							widthAttr.setTextContent(width + "");
							image.getAttributes().setNamedItem(widthAttr);

							Node heightAttr = imageFrame.owner.document.createAttribute("height");
							heightAttr.setTextContent(height + "");
							image.getAttributes().setNamedItem(heightAttr);
						}

						Node fileName = imageFrame.owner.document.createAttribute("filename");
						// filename uses memo; name is the local file path read below for the size.
						fileName.setTextContent(pageImage.memo + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
						image.getAttributes().setNamedItem(fileName);

						Node s3_src = imageFrame.owner.document.createAttribute("src");
						String s3_prefix = "https://storage.example/AppStorage/";
						// src joins the storage base, UploadDialog.folder and the file name by
						// plain concatenation, without buildUploadUrl.
						s3_src.setTextContent(s3_prefix + UploadDialog.folder + pageImage.memo + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
						image.getAttributes().setNamedItem(s3_src);

						String fsrcPath = pageImage.name;

						BitmapFactory.Options bmOptions = new BitmapFactory.Options();
						bmOptions.inJustDecodeBounds = true; // 실제 비트맵 파일 읽지 않고
						// 정보만 읽음
						BitmapFactory.decodeFile(fsrcPath, bmOptions);
						int fsrcWidth = bmOptions.outWidth;
						int fsrcHeight = bmOptions.outHeight;

						// 원본 이미지크기 설정
						Node srcWidth = imageFrame.owner.document.createAttribute("src-width");
						srcWidth.setTextContent(fsrcWidth + "");
						image.getAttributes().setNamedItem(srcWidth);

						Node srcHeidth = imageFrame.owner.document.createAttribute("src-height");
						srcHeidth.setTextContent(fsrcHeight + "");
						image.getAttributes().setNamedItem(srcHeidth);

						Node filter = imageFrame.owner.document.createAttribute("filter");
						filter.setTextContent("color:none");
						image.getAttributes().setNamedItem(filter);

						Node align = imageFrame.owner.document.createAttribute("align");
						// stretch for flipped images, which carry an explicit box; outer for the
						// rest.
						align.setTextContent(pageImage.flipped ? "stretch" : "outer");
						image.getAttributes().setNamedItem(align);

						Node rotateFlip = imageFrame.owner.document.createAttribute("rotate-flip");
						// Only the four right angles of angle are mapped. Other values leave
						// rotate-flip without text.
						if (pageImage.angle == 0) {
							rotateFlip.setTextContent("none");
						} else if (pageImage.angle == 90) {
							rotateFlip.setTextContent("rotate90");
						} else if (pageImage.angle == 180) {
							rotateFlip.setTextContent("rotate180");
						} else if (pageImage.angle == 270) {
							rotateFlip.setTextContent("rotate270");
						}
						image.getAttributes().setNamedItem(rotateFlip);

						imageFrame.node.appendChild(image);
					} catch (Exception e) {
						// The error is logged through ErrorLog, and the frame still goes through
						// the colour and copy steps.
						ErrorLog.error("Error =", e, "Error");
					}

					// With a colour index, the frame's first rect child gets a fill and a 7-wide
					// stroke in the palette colour, plus target auto; later rect children stay as
					// they are. cropIndex must be a valid index into paletteNames.
					if (pageImage.cropIndex > -1) {
						NodeList children = imageFrame.node.getChildNodes();
						for (int j = 0; j < children.getLength(); j += 1) {
							Node child = children.item(j);
							if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("rect")) {
								String color = PhotoBookRegistry.paletteNames[pageImage.cropIndex];
								// The style text is assembled from fill, the colour name, a stroke
								// section, the colour name again and constant stroke settings.
								app.network.MiscUtils.setAttributeText(child, "style", PathUtil.join(
										PathUtil.join(
												PathUtil.join(
														PathUtil.join("fill:", color), ";fill-opacity:1; stroke:"), color), ";stroke-width:7;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;"));

								Attr overlayAttr = imageFrame.owner.document.createAttribute("target");
								overlayAttr.setTextContent("auto");
								child.getAttributes().setNamedItem(overlayAttr);
								break;
							}
						}
					}
					// The copy carries the spotcolor, box, image and rect changes, and it is what
					// gets appended to the page.
					Node clone = imageFrame.node.cloneNode(true);
					highImages.add(clone);
				}
			}

			if (stickerPage.iconImages.size() > 0) {
				for (StickerPage.IconImage iconImage : stickerPage.iconImages) {
					Node clone = iconImage.node.cloneNode(true);
					lowImages.add(clone);
				}
			}

			// imageFrame elements and res:icon images are removed back to front. Their copies are
			// added back below.
			for (int i = CountTextFormatter.remainingChildren(stickerPage.pageNode, 1); i >= 0; i--) {
				Node child = stickerPage.pageNode.getChildNodes().item(i);
				if ((child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("imageFrame")) || (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("image") && CountTextFormatter.attributeEquals(child, "src", "res:icon"))) {
					stickerPage.pageNode.removeChild(child);
				}
			}
			Node impoCDATA = stickerPage.document.createElement("impo-j");
			// The impo-j text holds g as the page number from 1, i as 1, r as 0, count as the
			// page's quantity, and the page's width and height. The third page with quantity 5
			// gives g 3 and count 5.
			String code = "<![CDATA[{\"g\":\"" + (stickerPage.index + 1) + "\"," + "\"i\":\"1\"," + "\"r\":\"0\"," + "\"count\":\"" + stickerPage.quantity + "\"," + "\"w\":\"" + stickerPage.getWidth() + "\"," + "\"h\":\"" + stickerPage.getHeight() + "\"}]]>";
			impoCDATA.setTextContent(code);
			// impo-j becomes the page's first child, ahead of the background and everything else.
			pageElement.insertBefore(impoCDATA, pageElement.getFirstChild());

			// Icons with low in the id are appended after the page's remaining children, below the
			// photos.
			for (int i = 0; i < lowImages.size(); i++) {
				if (((Element) lowImages.get(i)).getAttribute("id").contains("low")) {
					pageElement.appendChild(lowImages.get(i));
				}
			}

			// Every filled frame copy is appended, so the photos sit between the two icon passes.
			for (int i = 0; i < highImages.size(); i++) {
				pageElement.appendChild(highImages.get(i));
			}

			// High icons close the page and sit above the photos. Icons matching neither word are
			// left out.
			for (int i = 0; i < lowImages.size(); i++) {
				if (((Element) lowImages.get(i)).getAttribute("id").contains("high")) {
					pageElement.appendChild(lowImages.get(i));
				}
			}

			// A failed upload of any page aborts the whole export, and belrarel.xml is not written.
			if (!belrarel.uploadNode(stickerPage.pageNode)) {

				throw new BelrarelException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n" + "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
			}
		}

		// outDir must end with a separator, since the name is concatenated onto it directly.
		String belrarelXmlPath = outDir + "belrarel.xml";
		belrarel.uploadFile(belrarelXmlPath);
		// The File is built from the path whether or not uploadFile actually produced a file.
		return new File(belrarelXmlPath);
	}

	// Builds the image nodes of the mask page and writes belrarel.xml into outDir.
	public static void exportMask(Context context, CartStore cartStore, OrderItem orderItem, String outDir) throws BelrarelException {
		// The mask info is loaded from the cart by item id. createPage gives pageNode, frames,
		// items read by one index, iconNodes, and the documents new nodes are created in and
		// adopted into.
		MaskPage maskPage = cartStore.<fenralix.app.mask.MaskData>loadMaskInfo(orderItem.id).createPage(context);
		BelrarelWriter belrarel = new BelrarelWriter(context);

		// The page must already have a color attribute, or getNamedItem returns null. Its value is
		// set to none.
		Node color = maskPage.pageNode.getAttributes().getNamedItem("color");
		color.setNodeValue("none");
		ArrayList<Node> drawFrame = new ArrayList<Node>();
		ArrayList<Node> iconFrame = new ArrayList<Node>();
		Element pageElement = (Element) maskPage.pageNode;

		for (int i = 0; i < maskPage.frames.size(); i++) {
			MaskPage.FrameNode imageNode = maskPage.frames.get(i);
			MediaItem pageImage = maskPage.items.get(i);
			// A null item keeps no copy, so the frame disappears from the page.
			if (pageImage != null) { // Insert Image Element
				try {
					Node image = maskPage.document.createElement("image");

					// Selected items get an explicit box and stretch; others get outer and no box.
					if (pageImage.selected) {
						float left, top, width, height;
						// At 90 or 270 the spans swap. posX 0, posY 400, scaleX 0, scaleY 300
						// gives 400 by 300 at type 0 and 300 by 400 at type 90.
						if (pageImage.type % 180 == 0) {
							left = pageImage.posX;
							top = pageImage.scaleX;
							width = pageImage.posY - pageImage.posX;
							height = pageImage.scaleY - pageImage.scaleX;
						} else {
							left = pageImage.posX;
							top = pageImage.scaleX;
							width = pageImage.scaleY - pageImage.scaleX;
							height = pageImage.posY - pageImage.posX;
						}
						Node xAttr = maskPage.document.createAttribute("x");
						xAttr.setTextContent(left + "");
						image.getAttributes().setNamedItem(xAttr);

						Node yAttr = maskPage.document.createAttribute("y");
						yAttr.setTextContent(top + "");
						image.getAttributes().setNamedItem(yAttr);

						Node widthAttr = maskPage.document.createAttribute("width");
						widthAttr.setTextContent(width + "");
						image.getAttributes().setNamedItem(widthAttr);

						Node heightAttr = maskPage.document.createAttribute("height");
						heightAttr.setTextContent(height + "");
						image.getAttributes().setNamedItem(heightAttr);
					}

					Node fileName = maskPage.document.createAttribute("filename");
					fileName.setTextContent(pageImage.label + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
					image.getAttributes().setNamedItem(fileName);

					Node s3_src = maskPage.document.createAttribute("src");
					String s3_prefix = "https://storage.example/AppStorage/";
					// src joins the storage base, UploadDialog.folder and the file name by plain
					// concatenation.
					s3_src.setTextContent(s3_prefix + UploadDialog.folder + pageImage.label + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
					image.getAttributes().setNamedItem(s3_src);

					// The header of filePath gives the stored size, which is written unrotated.
					String fsrcPath = pageImage.filePath;

					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					bmOptions.inJustDecodeBounds = true; // 실제 비트맵 파일 읽지 않고
					// 정보만 읽음
					BitmapFactory.decodeFile(fsrcPath, bmOptions);
					int fsrcWidth = bmOptions.outWidth;
					int fsrcHeight = bmOptions.outHeight;

					// 원본 이미지크기 설정
					Node srcWidth = maskPage.document.createAttribute("src-width");
					srcWidth.setTextContent(fsrcWidth + "");
					image.getAttributes().setNamedItem(srcWidth);

					Node srcHeidth = maskPage.document.createAttribute("src-height");
					srcHeidth.setTextContent(fsrcHeight + "");
					image.getAttributes().setNamedItem(srcHeidth);

					Node filter = maskPage.document.createAttribute("filter");
					filter.setTextContent("color:none");
					image.getAttributes().setNamedItem(filter);

					Node align = maskPage.document.createAttribute("align");
					align.setTextContent(pageImage.selected ? "stretch" : "outer");
					image.getAttributes().setNamedItem(align);

					Node rotateFlip = maskPage.document.createAttribute("rotate-flip");
					// Only 0, 90, 180 and 270 are mapped; other types leave rotate-flip without
					// text.
					if (pageImage.type == 0) {
						rotateFlip.setTextContent("none");
					} else if (pageImage.type == 90) {
						rotateFlip.setTextContent("rotate90");
					} else if (pageImage.type == 180) {
						rotateFlip.setTextContent("rotate180");
					} else if (pageImage.type == 270) {
						rotateFlip.setTextContent("rotate270");
					}
					image.getAttributes().setNamedItem(rotateFlip);
					// The image is adopted into editDocument before the frame node receives it.
					maskPage.editDocument.adoptNode(image);

					imageNode.node.appendChild(image);
				} catch (Exception e) {
					// Failures are printed, and the frame is still copied.
					e.printStackTrace();
				}
				// The copy, which includes the new image, is what returns to the page.
				Node clone = imageNode.node.cloneNode(true);
				drawFrame.add(clone);
			}
		}

		if (maskPage.iconNodes.size() > 0) {
			// Every icon is copied; the low and high passes decide which ones return.
			for (MaskPage.ImageNode imageNode : maskPage.iconNodes) {
				Node clone = imageNode.node.cloneNode(true);
				iconFrame.add(clone);
			}
		}

		/* imageFrame 삭제 */
		for (int i = CountTextFormatter.remainingChildren(maskPage.pageNode, 1); i >= 0; i--) {
			// imageFrame elements are removed back to front, so the indices of unvisited children
			// stay valid.
			Node child = maskPage.pageNode.getChildNodes().item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("imageFrame")) {
				maskPage.pageNode.removeChild(child);
			}
		}

		NodeList imageNodes = pageElement.getElementsByTagName("image");
		// Removes the page's icon images, whose clones are added back below; the background and
		// other images stay. The imageNodes list is not used again.
		for (int i = CountTextFormatter.remainingChildren(maskPage.pageNode, 1); i >= 0; i--) {
			Node child = maskPage.pageNode.getChildNodes().item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("image") && CountTextFormatter.attributeEquals(child, "type", "icon")) {
				maskPage.pageNode.removeChild(child);
			}
		}

		// Icons whose id contains "low" are added after the removal loops, so they stay, and
		// before the frames, so they sit under the photos.
		for (int i = 0; i < iconFrame.size(); i++) {
			if (((Element) iconFrame.get(i)).getAttribute("id").contains("low")) {
				maskPage.document.adoptNode(iconFrame.get(i));
				pageElement.appendChild(iconFrame.get(i));
			}
		}

		// Frame copies are adopted into document and appended after the low icons, so they cover
		// them.
		for (int i = 0; i < drawFrame.size(); i++) {
			maskPage.document.adoptNode(drawFrame.get(i));
			pageElement.appendChild(drawFrame.get(i));
		}

		// High icons are appended last, above the photos.
		for (int i = 0; i < iconFrame.size(); i++) {
			if (((Element) iconFrame.get(i)).getAttribute("id").contains("high")) {
				maskPage.document.adoptNode(iconFrame.get(i));
				pageElement.appendChild(iconFrame.get(i));
			}
		}

		// If the upload fails, the export throws and belrarel.xml is not written.
		if (!belrarel.uploadNode(maskPage.pageNode)) {
			throw new BelrarelException("마스크 업로드에 실패 하였습니다.", "디자인 파일을 찾을 수 없습니다.\n" + "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
		}

		// outDir must end with a separator.
		belrarel.uploadFile(outDir + "belrarel.xml");
	}


    /**
     * Fills the image frames of the template named by the document state's bookTitle with the
     * item's images and thumbnail references. The result is written to belrarel.xml in xmlPath.
     * Errors are printed rather than thrown, so callers get no signal that the export failed.
     */
    public static void buildBelrarelXml(CartStore cartStore, OrderItem item, String xmlFileName, String xmlPath) {
        FileInputStream fis = null;
        String xmlData = null;
        // loadMetalframeInfo returns the document state. Its options.path names the template, and
        // its images are used one per imageFrame.
        DocumentState documentState = cartStore.loadMetalframeInfo(item.id);
        // The output file sits in xmlPath, joined by PathUtil.joinPath.
        String confFilePath = PathUtil.joinPath(xmlPath, "belrarel.xml");
        String mBelrarelPath = documentState.options.path;
        ArrayList<PhotoInfo> photoInfos = documentState.images;

        try {
            // MetalFrameCatalog turns the template URL into a local file path before it is opened.
            fis = new FileInputStream(androidx.activity.MetalFrameCatalog.localPathOfUrl(mBelrarelPath));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(fis);
            NodeList nodelist = doc.getDocumentElement().getChildNodes();
            // imgIdx counts imageFrame elements across all pages. It picks the photo, its pp_ name
            // and its thumbnail number.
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
                                    // Each imageFrame needs numeric width, height, x and y. A
                                    // missing attribute or a non-number throws an unchecked
                                    // exception, which is not caught here.
                                    float imgFrameWidth = Float.parseFloat(attr.getNamedItem("width").getTextContent());
                                    float imgFrameHeight = Float.parseFloat(attr.getNamedItem("height").getTextContent());
                                    float imgFrameX = Float.parseFloat(attr.getNamedItem("x").getTextContent());
                                    float imgFrameY = Float.parseFloat(attr.getNamedItem("y").getTextContent());

                                    // images needs an entry for every imageFrame in document
                                    // order.
                                    PhotoInfo photoInfo = photoInfos.get(imgIdx);

                                    Element imageEl = doc.createElement("image");
                                    // The zero-based index is padded to four digits in the default
                                    // locale, so the first photo is pp_0000 plus its lowercased
                                    // extension.
                                    imageEl.setAttribute("filename", "pp_" + String.format(Locale.getDefault(), "%04d.", imgIdx) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    String s3Url = "https://media-storage.example/ImageStorage/";
                                    // joinUrl appends UploadDialog.folder to the base, and src
                                    // then repeats the same pp_ name.
                                    s3Url = UploadUtils.joinUrl(s3Url, UploadDialog.folder);
                                    imageEl.setAttribute("src", s3Url + "pp_" + String.format(Locale.getDefault(), "%04d.", imgIdx) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    imageEl.setAttribute("src-width", Integer.toString(photoInfo.getWidth()));
                                    imageEl.setAttribute("src-height", Integer.toString(photoInfo.getHeight()));

                                    // scale the whole image so that its cropped area fills the frame
                                    float imageRatio = imgFrameWidth / (photoInfo.cropRight - photoInfo.cropLeft);
                                    // Example: a frame 400 by 300 at (20, 30), with crop from
                                    // (200, 100) to (1000, 700), gives imageRatio 0.5 and
                                    // imageRatioY 0.5.
                                    float imageRatioY = imgFrameHeight / (photoInfo.cropBottom - photoInfo.cropTop);

                                    // Unlike rebuildImageFrames, the plain width and height are
                                    // scaled, not the oriented ones. A 2000 by 1600 photo becomes
                                    // 1000 by 800 in the example.
                                    float bitmapWidth = photoInfo.getWidth() * imageRatio;
                                    float bitmapHeight = photoInfo.getHeight() * imageRatioY;

                                    // x = 20 - 200 * 0.5 = -80 and y = 30 - 100 * 0.5 = -20, which
                                    // puts the crop's corner on the frame's corner.
                                    imageEl.setAttribute("x", Float.toString(imgFrameX - (photoInfo.cropLeft * imageRatio)));
                                    imageEl.setAttribute("y", Float.toString(imgFrameY - (photoInfo.cropTop * imageRatioY)));
                                    imageEl.setAttribute("width", Float.toString(bitmapWidth));
                                    imageEl.setAttribute("height", Float.toString(bitmapHeight));

                                    imageEl.setAttribute("angle", "0.0");

                                    // Any value other than 90, 180 and 270 gives none, through
                                    // either the else branch or the default case.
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

                                    // Inside each frame the image comes before the thumbnail.
                                    page.appendChild(imageEl);

                                    // create thumbnail section
                                    Node thumbnailNode = doc.createElement("thumbnail");
                                    // ++imgIdx moves to the next photo and numbers the thumbnail
                                    // from 1. The first frame points at xmlFileName +
                                    // thumbnail/01_preview.jpg, while its image is pp_0000.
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
                // newTransformer with no stylesheet gives an identity transform that serializes
                // the DOM unchanged.
                transformer = tFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }

            /*  transform the source into a string and generate the file */
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The Transformer's own declaration is suppressed, and a UTF-8 one is prepended by
            // hand. The output is indented.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter xmlAsWriter = new StringWriter();
            DOMSource source = new DOMSource(doc);
            try {
                transformer.transform(source, new StreamResult(xmlAsWriter));

            } catch (TransformerException e) {
                e.printStackTrace();
            }

            // The serialized text exists only in memory until the write below.
            String result = xmlAsWriter.toString();
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + result;
            xmlData = result;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }

        // The stream is closed after the try, so it is released on both the success and the
        // failure path.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // The file is created if missing. A write failure is printed, and the method still
            // returns normally.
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
        if (item.cachedAlbum == null) {
            item.cachedAlbum = cartStore.loadElderenInfo(item.id, context);
        }
        AlbumRecord albumRecord = item.cachedAlbum;
        // Output goes into xmlPath as belrarel.xml.
        String confFilePath = PathUtil.joinPath(xmlPath, "belrarel.xml");
        String mBelrarelPathURI = albumRecord.path;
        // photos are used one per imageFrame in document order and must cover every frame.
        ArrayList<PhotoInfo> photoInfos = albumRecord.photos;

        try {
            // The template is reached through EldeRenLoader from the album's path, not from a
            // direct file path.
            fis = new FileInputStream(EldeRenLoader.fetchConfigFile(mBelrarelPathURI));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(fis);
            NodeList nodelist = doc.getDocumentElement().getChildNodes();
            // imgIdx counts frames across all pages of all book elements.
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
                                    // Each imageFrame needs numeric width, height, x and y
                                    // attributes.
                                    float imgFrameWidth = Float.parseFloat(attr.getNamedItem("width").getTextContent());
                                    float imgFrameHeight = Float.parseFloat(attr.getNamedItem("height").getTextContent());
                                    float imgFrameX = Float.parseFloat(attr.getNamedItem("x").getTextContent());
                                    float imgFrameY = Float.parseFloat(attr.getNamedItem("y").getTextContent());

                                    // A list shorter than the number of frames makes get throw out
                                    // of the method.
                                    PhotoInfo photoInfo = photoInfos.get(imgIdx);
                                    Element imageEl = doc.createElement("image");
                                    // String.format without a locale uses the default locale,
                                    // which is the same as the explicit Locale.getDefault() in
                                    // buildBelrarelXml. The two methods therefore produce identical
                                    // names.
                                    imageEl.setAttribute("filename", "pp_" + String.format("%04d.", imgIdx) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));

                                    String s3Url = "https://media-storage.example/ImageStorage/";
                                    s3Url = UploadUtils.joinUrl(s3Url, UploadDialog.folder);
                                    // src joins the storage base and UploadDialog.folder with
                                    // joinUrl, then adds the pp_ name.
                                    imageEl.setAttribute("src", s3Url + "pp_" + String.format("%04d.", imgIdx) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    imageEl.setAttribute("src-width", Integer.toString(photoInfo.getWidth()));
                                    imageEl.setAttribute("src-height", Integer.toString(photoInfo.getHeight()));

                                    // scale the whole image so that its cropped area fills the frame
                                    float imageRatio = imgFrameWidth / (photoInfo.cropRight - photoInfo.cropLeft);
                                    // The ratios map crop units to frame units. A crop with zero
                                    // width or height divides by zero, which in float arithmetic
                                    // gives an infinite or NaN ratio.
                                    float imageRatioY = imgFrameHeight / (photoInfo.cropBottom - photoInfo.cropTop);

                                    // The plain, unrotated picture size is scaled, as in
                                    // buildBelrarelXml.
                                    float bitmapWidth = photoInfo.getWidth() * imageRatio;
                                    float bitmapHeight = photoInfo.getHeight() * imageRatioY;

                                    // The scaled crop offset is subtracted so the crop's corner
                                    // meets the frame's corner.
                                    imageEl.setAttribute("x", Float.toString(imgFrameX - (photoInfo.cropLeft * imageRatio)));
                                    imageEl.setAttribute("y", Float.toString(imgFrameY - (photoInfo.cropTop * imageRatioY)));
                                    imageEl.setAttribute("width", Float.toString(bitmapWidth));
                                    imageEl.setAttribute("height", Float.toString(bitmapHeight));

                                    imageEl.setAttribute("angle", "0.0");

                                    // Any rotation other than 90, 180 and 270 is written as none.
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

                                    // The image is appended before the thumbnail inside each
                                    // frame.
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
            // The Transformer drops its declaration, and a UTF-8 one is prepended by hand.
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

        try {
            File f = new File(confFilePath);
            if (!FileUtils.exists(f))
                f.createNewFile();
            // Opening the stream replaces any earlier file. Write errors are only printed.
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(xmlData.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Reads the phone case layout for the item's book and adds one image element to each
     * imageFrame, taken from the cart files. The result is written as belrarel.xml in xmlPath.
     */
    public static void writeBelrarelXml(Context activity, CartStore cart, OrderItem item, String xmlPath)
            throws BelrarelException
    {
        // The library entry names the phone case layout XML and its book.
        BookData book = item.getLibraryEntry();
        final String path = app.render.StoragePaths.cydaVanRootPath;
        // The layout path is the storage root plus xmlPath. One book name switches to a second
        // root.
        String bookPathStr = path + book.xmlPath;
        if(book.bookName.equals("Note9s"))
            bookPathStr = app.render.StoragePaths.cydaVan9Path + book.xmlPath;

        // One ImageItem per imageFrame in document order, loaded from this item's cart files.
        ArrayList<app.model.ImageItem> phoneItemArray = cart.loadCydaVanFiles(item.id);

        // The output path is xmlPath joined with belrarel.xml.
        String belrarelXmlPath = PathUtil.join(xmlPath, "belrarel.xml");

        FileInputStream bookFis = null;
        String readBookStr = null;
        try {
            bookFis = new FileInputStream(bookPathStr);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            Document bookDom = documentBuilder.parse(bookFis);

            NodeList bookList = bookDom.getDocumentElement().getChildNodes();

            // index counts frames across all pages and picks the item, its file name and its list
            // position.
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

                                    // With fewer items than frames, get throws out of the method,
                                    // since only I/O and parser exceptions are caught.
                                    ImageItem imageItem = phoneItemArray.get(index);

                                    // A width of 0 marks an item whose size has not been loaded.
                                    // loadImageSize fills width and height before they are
                                    // written.
                                    if(imageItem.width == 0)
                                        imageItem.loadImageSize();

                                    float x, y, width, height;

                                    Element imageNode = bookDom.createElement("image");

                                    // Case files use the pc_ prefix, so the first is pc_0000 plus
                                    // its lowercased extension.
                                    imageNode.setAttribute("filename", "pc_" + String.format("%04d.", index) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                    final String IMAGE_SERVER_URL = "https://storage.example/images/";
                                    // appendPath joins the image server base with
                                    // UploadDialog.folder, and src then adds the same pc_ name.
                                    String finalServerURL = UploadUtils.appendPath(IMAGE_SERVER_URL, UploadDialog.folder);
                                    imageNode.setAttribute("src", finalServerURL + "pc_" + String.format("%04d.", index) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                    imageNode.setAttribute("src-width", Integer.toString(imageItem.width));
                                    imageNode.setAttribute("src-height", Integer.toString(imageItem.height));


                                    // use the item's stored crop bounds
                                    if(imageItem.selected)
                                    {
                                        // A selected item's box is relative to the frame. Frame at
                                        // (50, 60) with scaleX 10, scaleY 210, translateX 5 and
                                        // translateY 305 gives x 60, y 65, 200 by 300.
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
                                        // Otherwise the photo is fitted to cover the frame while
                                        // keeping its shape. At 90 or 270 its width and height are
                                        // swapped first.
                                        int photoWidth = imageItem.width;
                                        int photoHeight = imageItem.height;
                                        if(imageItem.orientation == 90 || imageItem.orientation == 270){
                                            photoWidth = imageItem.height;
                                            photoHeight = imageItem.width;
                                        }

                                        // Each scale is photo pixels per frame unit; the larger
                                        // one decides which side of the frame is extended.
                                        float heightScale = ((float)photoHeight) / frameHeight;
                                        float widthScale = ((float)photoWidth) / frameWidth;
                                        if( widthScale > heightScale )   // extend width
                                        {
                                            // Example: a 3000 by 2000 photo in a 100 by 100 frame
                                            // at (0, 0) gives heightScale 20 and widthScale 30, so
                                            // the width grows. extend = (3000 / 20 - 100) / 2 =
                                            // 25, x becomes -25 and width 150, while height stays
                                            // 100.
                                            float extend = (((float)photoWidth) / heightScale - frameWidth) / 2;
                                            frameX -= extend;
                                            frameWidth += extend * 2;
                                        }
                                        else    // extend height
                                        {
                                            // A 2000 by 3000 photo grows the height the same way:
                                            // y becomes -25 and height 150. Equal scales take this
                                            // branch, with extend 0.
                                            float extend = (((float)photoHeight) / widthScale - frameHeight) / 2;
                                            frameY -= extend;
                                            frameHeight += extend * 2;
                                        }
                                        // Only the local frame values were changed, so the
                                        // adjusted box is written to the image while the frame's
                                        // own attributes stay untouched.
                                        imageNode.setAttribute("x", Float.toString(frameX));
                                        imageNode.setAttribute("y", Float.toString(frameY));
                                        imageNode.setAttribute("width", Float.toString(frameWidth));
                                        imageNode.setAttribute("height", Float.toString(frameHeight));
                                    }

                                    imageNode.setAttribute("angle", "0.0");

                                    // Orientation values other than 90, 180 and 270 give none.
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

                                    frameNode.appendChild(imageNode);
                                    // index advances only after a frame is filled, keeping items,
                                    // names and frames in step.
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
            // The Transformer's declaration is suppressed; a UTF-8 one is prepended by hand below.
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
            readBookStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlStr;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        if(bookFis != null){
            try {
                bookFis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A null readBookStr means the layout could not be opened or parsed. The export then
        // throws before the output file is touched.
        if (readBookStr == null)
            throw new BelrarelException("폰케이스 업로드에 실패 하였습니다.", "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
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
        // The card is cached on the item after its first load from the cart, and later calls reuse
        // it.
        if(item.cachedCard == null)
            item.cachedCard = cart.loadPhotoBtn(item.id, activity);
        PhotoBook btnItem = item.cachedCard;
        xmlPath = autoSavePath;
        String belrarelXmlPath = PathUtil.join(xmlPath, "belrarel.xml");
        // The card's xmlPath names the layout, which is resolved through DesignUtil before it is
        // opened.
        String bookPathStr = btnItem.xmlPath;

        // visibleFrame supplies one PhotoInfo per imageFrame in document order, and must have
        // enough entries for every frame.
        ArrayList<PhotoInfo> photoInfoArr = btnItem.visibleFrame;

        FileInputStream fis = null;
        String xmlContent = null;
        try {
            fis = new FileInputStream(DesignUtil.resolvePath(bookPathStr));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            Document bookDom = documentBuilder.parse(fis);

            NodeList bookList = bookDom.getDocumentElement().getChildNodes();

            // index counts frames across every page. It picks the photo and numbers both the file
            // and the thumbnail.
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
                                    // Frames need numeric width, height, x and y attributes.
                                    float frameWidth = Float.parseFloat(frameNode.getAttributes().getNamedItem("width").getTextContent());
                                    float frameHeight = Float.parseFloat(frameNode.getAttributes().getNamedItem("height").getTextContent());
                                    float frameX = Float.parseFloat(frameNode.getAttributes().getNamedItem("x").getTextContent());
                                    float frameY = Float.parseFloat(frameNode.getAttributes().getNamedItem("y").getTextContent());

                                    PhotoInfo photoInfo = photoInfoArr.get(index);

                                    float x, y, width, height, angle;

                                    Element imageNode = bookDom.createElement("image");

                                    // Names are zero-based: the first frame's photo is pp_0000.
                                    imageNode.setAttribute("filename", "pp_" + String.format("%04d.", index) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    final String IMAGE_SERVER_URL = "https://storage.example/images/";
                                    String finalServerURL = UploadUtils.appendPath(IMAGE_SERVER_URL, UploadDialog.folder);
                                    imageNode.setAttribute("src", finalServerURL + "pp_" + String.format("%04d.", index) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    imageNode.setAttribute("src-width", Integer.toString(photoInfo.getWidth()));
                                    imageNode.setAttribute("src-height", Integer.toString(photoInfo.getHeight()));

                                    float frameWidth2, frameHeight2;

                                    // The crop box is scaled to fill the frame, using the oriented
                                    // size. A frame 200 by 100 at (0, 0) with crop from (0, 50) to
                                    // (400, 250) of an oriented 400 by 300 photo gives ratios 0.5
                                    // and a 200 by 150 box at (0, -25).
                                    float wratio =  frameWidth / (photoInfo.cropRight - photoInfo.cropLeft);
                                    float hratio =  frameHeight / (photoInfo.cropBottom - photoInfo.cropTop);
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

                                    // angle is set to 0 and written as 0.0.
                                    angle = 0;
                                    imageNode.setAttribute("angle", Float.toString(angle));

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

                                    frameNode.appendChild(imageNode);

                                    Element thumbNode = bookDom.createElement("thumbnail");

                                    // Thumbnail numbers are index + 1 in two digits, so the first
                                    // frame gets publishFolder + thumbnail/01_preview.jpg.
                                    CDATASection thumbnailName = bookDom.createCDATASection(String.format("%s%s%02d_preview.%s", publishFolder, "thumbnail/", index + 1, "jpg"));

                                    thumbNode.appendChild(thumbnailName);
                                    frameNode.appendChild(thumbNode);

                                    // index is incremented here, after the thumbnail has used
                                    // index + 1.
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
            // The Transformer omits its declaration, and a UTF-8 one is added by hand.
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
            xmlContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlStr;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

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

            // The file is created if missing before it is opened for writing.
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

/**
 * Builds print-order XML for photo cards, photo frames and photo packs; each method writes its
 * result to projectDir + "belrarel.xml", so projectDir must end with a path separator.
 */

    /**
     * Every card page must have a background; a page without one, or one the writer rejects,
     * aborts the whole export with a BelrarelException before any file is written.
     */
    public static File createBelrarelFile(Context context, CartStore cartStore, OrderItem cartItem, String projectDir)
            throws BelrarelException {
        // buildPages yields the card sheets. Each one is checked, rebuilt and passed to upload in
        // order, and writeFile runs once after the last.
        Vector<PhotoCardPage> photoCardPages = cartItem.getPrintItemInfo(cartStore).buildPages(context);
        BelrarelWriter belrarelWriter = new BelrarelWriter(context);
        for (int pageIndex = 0; pageIndex < photoCardPages.size(); ++pageIndex) {
            PhotoCardPage photoCardPage = photoCardPages.get(pageIndex);
            if (photoCardPage.hasBackground == false) {
                throw new BelrarelException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }

            // index is the sheet's position and feeds g and i in impo-j.
            photoCardPage.index = pageIndex;

            ArrayList<Node> imageFrames = new ArrayList<>();
            ArrayList<Node> iconFrames = new ArrayList<>();
            Element sheetElem = (Element) photoCardPage.pageNode;
            {
                // An empty type attribute is added to the page element.
                Attr attr = photoCardPage.document.createAttribute("type");
                photoCardPage.pageNode.getAttributes().setNamedItem(attr);
            }
            for (int photoIndex = 0; photoIndex < photoCardPage.frames.size(); ++photoIndex) {
                final PhotoCardPage.ImageFrame imageFrame = photoCardPage.frames.get(photoIndex);
                // frames and images are paired by position.
                PageImage pageImage = photoCardPage.images.get(photoIndex);
                if (pageImage != null) {
                    try {
                        // Flipped images rewrite the frame's box; unflipped ones keep the template
                        // frame.
                        if (pageImage.flipped) {
                            float cropOffsetX = 0, cropOffsetY = 0, cropWidth, cropHeight;

                            // 테두리 색상이 지정된 경우 테두리 두께만큼 안쪽으로 줄인다.
                            if (pageImage.cropIndex > -1) {
                                // With left 20, top 30 and a 300 by 200 frame, the inset box is x
                                // 24.55, y 34.55, 290.9 by 190.9.
                                cropOffsetX = imageFrame.left + 4.55F;
                                cropOffsetY = imageFrame.top + 4.55F;
                                cropWidth = imageFrame.width - 9.1F;
                                cropHeight = imageFrame.height - 9.1F;
                            } else {
                                cropOffsetX = imageFrame.left;
                                cropOffsetY = imageFrame.top;
                                cropWidth = imageFrame.width;
                                cropHeight = imageFrame.height;
                            }

                            Attr attrX = imageFrame.owner.document.createAttribute("x");
                            attrX.setTextContent("" + cropOffsetX);
                            imageFrame.node.getAttributes().setNamedItem(attrX);
                            Attr attrY = imageFrame.owner.document.createAttribute("y");
                            attrY.setTextContent("" + cropOffsetY);
                            imageFrame.node.getAttributes().setNamedItem(attrY);
                            Attr attrWidth = imageFrame.owner.document.createAttribute("width");
                            attrWidth.setTextContent("" + cropWidth);
                            imageFrame.node.getAttributes().setNamedItem(attrWidth);
                            Attr attrHeight = imageFrame.owner.document.createAttribute("height");
                            attrHeight.setTextContent("" + cropHeight);
                            imageFrame.node.getAttributes().setNamedItem(attrHeight);
                        }
                        Element imageNode = imageFrame.owner.document.createElement("image");
                        if (pageImage.flipped) {
                            float cropOffsetX = 0, cropOffsetY = 0, cropWidth, cropHeight;

                            if (pageImage.cropIndex > -1) {
                                // Here cropLeft and cropTop are the corner and endX and endY the
                                // opposite corner, unlike the long sticker export, which reads x
                                // from endX. cropLeft 10 and endX 410 give x 14.55 and width 390.9
                                // with a colour index.
                                cropOffsetX = pageImage.cropLeft + 4.55F;
                                cropOffsetY = pageImage.cropTop + 4.55F;
                                cropWidth = pageImage.endX - pageImage.cropLeft - 9.1F;
                                cropHeight = pageImage.endY - pageImage.cropTop - 9.1F;
                            } else {
                                cropOffsetX = pageImage.cropLeft;
                                cropOffsetY = pageImage.cropTop;
                                cropWidth = pageImage.endX - pageImage.cropLeft;
                                cropHeight = pageImage.endY - pageImage.cropTop;
                            }

                            Attr attrX = imageFrame.owner.document.createAttribute("x");
                            attrX.setTextContent("" + cropOffsetX);
                            imageNode.getAttributes().setNamedItem(attrX);
                            Attr attrY = imageFrame.owner.document.createAttribute("y");
                            attrY.setTextContent("" + cropOffsetY);
                            imageNode.getAttributes().setNamedItem(attrY);
                            Attr attrWidth = imageFrame.owner.document.createAttribute("width");
                            attrWidth.setTextContent("" + cropWidth);
                            imageNode.getAttributes().setNamedItem(attrWidth);
                            Attr attrHeight = imageFrame.owner.document.createAttribute("height");
                            attrHeight.setTextContent("" + cropHeight);
                            imageNode.getAttributes().setNamedItem(attrHeight);
                        }
                        {
                            Attr attrFileName = imageFrame.owner.document.createAttribute("filename");
                            // filename and src use memo; name is used only to read the stored size
                            // from the local file.
                            attrFileName.setTextContent(pageImage.memo + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
                            imageNode.getAttributes().setNamedItem(attrFileName);
                        }
                        {
                            Attr attrSrc = imageFrame.owner.document.createAttribute("src");
                            attrSrc.setTextContent(UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder)
                                    + pageImage.memo + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
                            imageNode.getAttributes().setNamedItem(attrSrc);
                        }
                        BitmapFactory.Options option = new BitmapFactory.Options();
                        option.inJustDecodeBounds = true;
                        // A header-only decode of name gives the stored size.
                        BitmapFactory.decodeFile(pageImage.name, option);
                        int imageWidth = option.outWidth;
                        int imageHeight = option.outHeight;
                        {
                            Attr attrSrcWidth = imageFrame.owner.document.createAttribute("src-width");
                            attrSrcWidth.setTextContent("" + imageWidth);
                            imageNode.getAttributes().setNamedItem(attrSrcWidth);
                        }
                        {
                            Attr attrSrcHeight = imageFrame.owner.document.createAttribute("src-height");
                            attrSrcHeight.setTextContent("" + imageHeight);
                            imageNode.getAttributes().setNamedItem(attrSrcHeight);
                        }
                        {
                            Attr attrFilter = imageFrame.owner.document.createAttribute("filter");
                            attrFilter.setTextContent("color:none");
                            imageNode.getAttributes().setNamedItem(attrFilter);
                        }
                        {
                            Attr attrAlign = imageFrame.owner.document.createAttribute("align");
                            // stretch for flipped images, which have an explicit box; outer
                            // otherwise.
                            if (pageImage.flipped) {
                                attrAlign.setTextContent("stretch");
                            } else {
                                attrAlign.setTextContent("outer");
                            }
                            imageNode.getAttributes().setNamedItem(attrAlign);
                        }
                        {
                            Attr attrFip = imageFrame.owner.document.createAttribute("rotate-flip");
                            // The rotation comes from type2, and only right angles are mapped.
                            if (pageImage.type2 == 0) {
                                attrFip.setTextContent("none");
                            } else if (pageImage.type2 == 90) {
                                attrFip.setTextContent("rotate90");
                            } else if (pageImage.type2 == 180) {
                                attrFip.setTextContent("rotate180");
                            } else if (pageImage.type2 == 270) {
                                attrFip.setTextContent("rotate270");
                            }
                            imageNode.getAttributes().setNamedItem(attrFip);
                        }
                        imageFrame.node.appendChild(imageNode);
                    } catch (Exception ex) {
                        // The error is logged, and the colour step and the copy still run.
                        ErrorLog.error("Error ="  , ex,
                                "Error");
                    }
                    // The first rect child gets the palette colour as fill and a 7-wide stroke,
                    // plus target auto.
                    if (pageImage.cropIndex > -1) {
                        NodeList childNodes = imageFrame.node.getChildNodes();
                        for (int i = 0; i < childNodes.getLength(); ++i) {
                            Node childNode = childNodes.item(i);
                            if (childNode.getNodeType() == Node.ELEMENT_NODE &&
                                    childNode.getNodeName().equals("rect")) {
                                int color = pageImage.cropIndex;
                                String paletteName = PhotoBookRegistry.paletteNames[color];

                                String strokeStyle = "fill:" + paletteName + ";fill-opacity:1; stroke:" + paletteName + ";stroke-width:7;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;";
                                MiscUtils.setAttributeText(childNode, "style", strokeStyle);
                                {
                                    Attr attrX = imageFrame.owner.document.createAttribute("target");
                                    attrX.setTextContent("auto");
                                    childNode.getAttributes().setNamedItem(attrX);
                                }
                                break;
                            }
                        }
                    }
                    // The copy holds the frame's rewritten box and its image.
                    imageFrames.add(imageFrame.node.cloneNode(true));
                }
            }
            if (photoCardPage.icons.size() > 0) {
                for (PhotoCardPage.IconImage icon : photoCardPage.icons) {
                    iconFrames.add(icon.node.cloneNode(true));
                }
            }

            // imageFrame elements and res:icon images are removed back to front.
            for (int nodeIndex = XmlValues.remainingChildren(photoCardPage.pageNode, 1); nodeIndex >= 0; --nodeIndex) {
                Node childNode = photoCardPage.pageNode.getChildNodes().item(nodeIndex);
                boolean imageFrameElement = (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("imageFrame"));
                boolean iconImageElement = (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("image") &&
                        CountTextFormatter.attributeEquals(childNode, "src", "res:icon"));

                if (imageFrameElement || iconImageElement) {
                    photoCardPage.pageNode.removeChild(childNode);
                }
            }

            // 쪽수 정보
            // g = 세트 번호, i = 세트 안의 용지 번호, r = 0
            // count = 총페이지, w = 너비, h = 높이

            Node impoElement = photoCardPage.document.createElement("impo-j");
            {
                // Sheets are numbered in pairs: index 0 gives g 1 and i 1, index 1 gives g 1 and i
                // 2, index 2 gives g 2 and i 1. count, w and h come from the sheet.
                String jsonText = "{" +
                        "\"g\":" + "\"" + (photoCardPage.index / 2 + 1) + "\"," +
                        "\"i\":" + "\"" + (photoCardPage.index % 2 + 1) + "\"," +
                        "\"r\":" + "\"" + 0 + "\"," +
                        "\"count\":" + "\"" + photoCardPage.count + "\"," +
                        "\"w\":" + "\"" + photoCardPage.getWidth() + "\"," +
                        "\"h\":" + "\"" + photoCardPage.getHeight() + "\"" +
                        "}";
                impoElement.setTextContent("<![CDATA[" + jsonText + "]]>");
                // impo-j becomes the sheet's first child.
                sheetElem.insertBefore(impoElement, sheetElem.getFirstChild());
            }

            // Low icons are appended after the sheet's remaining children, below the photos.
            for (int index = 0; index < iconFrames.size(); ++index) {
                Node node = iconFrames.get(index);
                if (((Element) node).getAttribute("id").contains("low")) {
                    sheetElem.appendChild(iconFrames.get(index));
                }
            }
            // Every filled frame goes between the two icon layers.
            for (int index = 0; index < imageFrames.size(); ++index) {
                sheetElem.appendChild(imageFrames.get(index));
            }
            // High icons go last, on top. Ids with neither word are left out.
            for (int index = 0; index < iconFrames.size(); ++index) {
                Node node = iconFrames.get(index);
                if (((Element) node).getAttribute("id").contains("high")) {
                    sheetElem.appendChild(iconFrames.get(index));
                }
            }
            // A rejected sheet throws before writeFile is called.
            if (belrarelWriter.upload(photoCardPage.pageNode) == false) {
                throw new BelrarelException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }


        // projectDir must end with a separator. The returned File is built from the path in any
        // case.
        String xmlPath = projectDir + "belrarel.xml";
        belrarelWriter.writeFile(xmlPath);
        return new File(xmlPath);
    }

    /**
     * Fills the photo frame design with the item's photos and writes it. It has no icon layers and
     * no impo-j element; the filled frames are appended back in list order after the page's own
     * frames are removed.
     */
    public static void writePhotoFrameXml(Context context, CartStore cartStore, OrderItem cartItem, String projectDir) throws BelrarelException {
        PhotoFrameOrder filterInfo = cartItem.getFrameInfo(cartStore);
        // createFrame returns pageNode, frames, photoData read by one index, and the document new
        // nodes are created in.
        PhotoFrame frame = filterInfo.createFrame(context);

        BelrarelWriter belrarelWriter = new BelrarelWriter(context);

        ArrayList<Node> imageFrames = new ArrayList<>();
        ArrayList<Node> iconImages = new ArrayList<>();
        ArrayList<String> iconUrls = new ArrayList<>();
        ArrayList<String> iconFiles = new ArrayList<>();
        Element sheetElem = (Element) frame.pageNode;
        for (int index = 0; index < frame.frames.size(); index++) {
            PhotoFrame.PhotoFrameSlot slot = frame.frames.get(index);
            MediaItem media = frame.photoData.get(index);
            // A null photo drops the frame from the page.
            if (media != null) {
                try {
                    Element imageNode = frame.document.createElement("image");
                    // Selected photos get a box and stretch; others get outer.
                    if (media.selected) {
                        float cropOffsetX, cropOffsetY, cropWidth, cropHeight;
                        // At 90 or 270 the spans swap. posX 0, posY 200, scaleX 0, scaleY 100
                        // gives 200 by 100 at type 0 and 100 by 200 at type 90.
                        if (media.type % 180 == 0) {
                            cropOffsetX = media.posX;
                            cropOffsetY = media.scaleX;
                            cropWidth = media.posY - media.posX;
                            cropHeight = media.scaleY - media.scaleX;
                        } else {
                            cropOffsetX = media.posX;
                            cropOffsetY = media.scaleX;
                            cropWidth = media.scaleY - media.scaleX;
                            cropHeight = media.posY - media.posX;
                        }
                        {
                            Attr attrX = frame.document.createAttribute("x");
                            attrX.setTextContent("" + cropOffsetX);
                            imageNode.getAttributes().setNamedItem(attrX);
                        }
                        {
                            Attr attrY = frame.document.createAttribute("y");
                            attrY.setTextContent("" + cropOffsetY);
                            imageNode.getAttributes().setNamedItem(attrY);
                        }
                        {
                            Attr attrWidth = frame.document.createAttribute("width");
                            attrWidth.setTextContent("" + cropWidth);
                            imageNode.getAttributes().setNamedItem(attrWidth);
                        }
                        {
                            Attr attrHeight = frame.document.createAttribute("height");
                            attrHeight.setTextContent("" + cropHeight);
                            imageNode.getAttributes().setNamedItem(attrHeight);
                        }
                    }
                    {
                        Attr attrFileName = frame.document.createAttribute("filename");
                        attrFileName.setTextContent(media.label + "." + media.getExtension().toLowerCase(Locale.ENGLISH));
                        imageNode.getAttributes().setNamedItem(attrFileName);
                    }
                    {
                        Attr attrSrc = frame.document.createAttribute("src");
                        // src is the upload base with UploadDialog.folder, followed by label and
                        // the lowercased extension.
                        attrSrc.setTextContent(UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder)
                                + media.label + "." + media.getExtension().toLowerCase(Locale.ENGLISH));
                        imageNode.getAttributes().setNamedItem(attrSrc);
                    }
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    option.inJustDecodeBounds = true;
                    // Only the header of filePath is read.
                    BitmapFactory.decodeFile(media.filePath, option);
                    int imageWidth = option.outWidth;
                    int imageHeight = option.outHeight;
                    {
                        Attr attrSrcWidth = frame.document.createAttribute("src-width");
                        attrSrcWidth.setTextContent("" + imageWidth);
                        imageNode.getAttributes().setNamedItem(attrSrcWidth);
                    }
                    {
                        Attr attrSrcHeight = frame.document.createAttribute("src-height");
                        attrSrcHeight.setTextContent("" + imageHeight);
                        imageNode.getAttributes().setNamedItem(attrSrcHeight);
                    }
                    {
                        Attr attrFilter = frame.document.createAttribute("filter");
                        attrFilter.setTextContent("color:none");
                        imageNode.getAttributes().setNamedItem(attrFilter);
                    }
                    {
                        Attr attrAlign = frame.document.createAttribute("align");
                        if (media.selected) {
                            attrAlign.setTextContent("stretch");
                        } else {
                            attrAlign.setTextContent("outer");
                        }
                        imageNode.getAttributes().setNamedItem(attrAlign);
                    }
                    {
                        Attr attrFip = frame.document.createAttribute("rotate-flip");
                        // Only right angles are mapped; other types leave rotate-flip without
                        // text.
                        if (media.type == 0) {
                            attrFip.setTextContent("none");
                        } else if (media.type == 90) {
                            attrFip.setTextContent("rotate90");
                        } else if (media.type == 180) {
                            attrFip.setTextContent("rotate180");
                        } else if (media.type == 270) {
                            attrFip.setTextContent("rotate270");
                        }
                        imageNode.getAttributes().setNamedItem(attrFip);
                    }
                    slot.node.appendChild(imageNode);
                } catch (Exception ex) {
                    // The error is logged, and the frame copy is still taken.
                    ErrorLog.error("Error =" , ex,
                            "Error");
                }
                imageFrames.add(slot.node.cloneNode(true));
            }
        }

        // imageFrame elements are removed from the end backward.
        for (int nodeIndex = XmlValues.remainingChildren(frame.pageNode, 1); nodeIndex >= 0; --nodeIndex) {
            Node childNode = frame.pageNode.getChildNodes().item(nodeIndex);
            if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("imageFrame")) {
                frame.pageNode.removeChild(childNode);
            }
        }

        for (int index = 0; index < imageFrames.size(); ++index) {
            // Copies are adopted into document and appended at the end of the page.
            frame.document.adoptNode(imageFrames.get(index));
            sheetElem.appendChild((imageFrames.get(index)));
        }

        if (belrarelWriter.upload(frame.pageNode) == false) {
            // The title starts with the frame type label for the quantity, then the title, then
            // the failure phrase.
            String message = PageRenderer.getFrameTypeLabel(filterInfo.quantity) + " " + filterInfo.title
                    + " 업로드에 실패 하였습니다.";
            throw new BelrarelException(message, "액자 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        String xmlPath = projectDir + "belrarel.xml";
        // projectDir needs a trailing separator.
        belrarelWriter.writeFile(xmlPath);
    }

    /**
     * Uploads the cover, then the thumbnail, then each page; the first upload that fails stops the
     * rest with a BelrarelException.
     */
    public static void uploadCydaVo(Context context, CartStore cartStore, OrderItem cartItem, String skinPath, String projectDir)
            throws BelrarelException {

        // The content group gives the pack's photo list, the order key used for the theme lookup
        // and the label used for the catalog.
        ContentGroup item = cartStore.loadCydaVo(cartItem.id);
        CydaVoThemeDbAdapter database = new CydaVoThemeDbAdapter(context);
        // The database is opened only to read the theme, and its helper is closed right
        // afterwards.
        database.open();
        ReaderSettings settings = database.getTheme(item.order);
        database.helper.close();
        // The three theme values are joined with ^ into the key passed to loadSkinSet.
        String directory = settings.encoding + "^" + settings.lastBookPath + "^" + settings.fontName;
        CydaVoCatalog packCatalog = new CydaVoCatalog(context, item.label);
        PackInfo selectedSkin = packCatalog.loadSkinSet(settings.volume, directory, context);
        ArrayList<CydaVoLayout> pages = new ArrayList<>();
        // loadPackResources gives the list of page layouts; its size decides how many sheets are
        // uploaded.
        pages = PageRenderer.loadPackResources(selectedSkin, settings, new ArrayList<>(), context);
        BelrarelWriter belrarelWriter = new BelrarelWriter(context);

        // photoIndex is the position of the next unused photo, shared by the cover and the pages.
        int photoIndex = 0;
        // An empty cover tag means no cover sheet. Otherwise the cover takes the first photo only
        // when cover.enabled is set.
        if (selectedSkin.cover.tag.equals("") == false) {
            PhotoInfo coverPhoto = null;
            if (selectedSkin.cover.enabled) {
                coverPhoto = item.items.get(photoIndex);
                photoIndex++;
            }
            // The cover is built with index 0; without a photo, coverPhoto stays null.
            Node coverNode = CydaVoCatalog.prepareBookPage(settings.volume, skinPath, selectedSkin.cover.tag, coverPhoto, 0);
            if (belrarelWriter.upload(coverNode) == false) {
                // The message wording depends on whether lastBookPath equals H.
                String message = settings.lastBookPath.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new BelrarelException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n" +
                        "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

            }
        }
        if (selectedSkin.thumbnail.tag.equals("") == false) {
            // The thumbnail sheet gets no photo and index -1.
            Node thumbnailNode = CydaVoCatalog.prepareBookPage(settings.volume, skinPath, selectedSkin.thumbnail.tag, null, -1);
            if (belrarelWriter.upload(thumbnailNode) == false) {
                String message = settings.lastBookPath.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new BelrarelException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n" +
                        "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

            }
        }

        for (int pageIndex = 0; pageIndex < pages.size(); ++pageIndex) {
            CydaVoLayout pageInfo = pages.get(pageIndex);
            Node sheetElem = null;
            // Skin items are reused in rotation: with three items, pages 0 to 4 use items 0, 1, 2,
            // 0, 1.
            int resultIndex = pageIndex % selectedSkin.items.size();
            // 짝수 페이지에만 사진을 넣는다.
            if (pageIndex % 2 == 0) {
                // Only even pages take a photo. Five pages with the cover enabled use photo 0 for
                // the cover and 1, 2 and 3 for pages 0, 2 and 4, so the item needs four photos.
                PhotoInfo photoItem = item.items.get(photoIndex);
                sheetElem = CydaVoCatalog.prepareBookPage(settings.volume, skinPath, selectedSkin.items.get(resultIndex).tag, photoItem, photoIndex);
                photoIndex++;
            } else {
                // Odd pages get no photo and index -1.
                sheetElem = CydaVoCatalog.prepareBookPage(settings.volume, skinPath, selectedSkin.items.get(resultIndex).tag, null, -1);
            }

            if (belrarelWriter.upload(sheetElem) == false) {
                String message = settings.lastBookPath.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new BelrarelException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n" +
                        "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }
        String xmlPath = projectDir + "belrarel.xml";
        // projectDir must end with a separator.
        belrarelWriter.writeFile(xmlPath);
    }

/**
 * Handles belrarel XML export for the different book types.
 */

    /**
     * Writes the belrarel.xml for the selected book style.
     *
     * @param dir the directory belrarel.xml is written to
     */
    public static void writeBelrarel(CartStore book, OrderItem data, String urlPrefix,
            String dir) throws BelrarelException {
        // selectedPage picks the writer: 0 is handled here and 1 to 4 are delegated. Every path
        // ends at the existence check for the output file.
        BookState cydavo = book.loadPrintProduct(data.id);
        int style = cydavo.selectedPage;
        if (style == 0) {
            String destFile = PathUtil.concat(dir, "belrarel.xml");
            // xmlUrl names the layout template and downloads holds the photos; this style uses
            // only the first photo.
            String iconPath = cydavo.layout.xmlUrl;
            ArrayList<PhotoInfo> imageList = cydavo.downloads;

            FileInputStream inputFile = null;
            String xml = null;
            try {
                // buildIconUrl turns the template URL into the path of the local file opened here.
                inputFile = new FileInputStream(PhotoService.buildIconUrl(iconPath));
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document belrarel = db.parse(inputFile);

                Node rootNode = belrarel.getDocumentElement();
                NodeList rootChildren = rootNode.getChildNodes();
                for (int i = 0; i < rootChildren.getLength(); i++) {
                    if (rootChildren.item(i).getNodeType() == Node.ELEMENT_NODE && rootChildren
                            .item(i).getNodeName().equals("book")) {
                        NodeList bookChildren = rootChildren.item(i).getChildNodes();
                        for (int j = 0; j < bookChildren.getLength(); j++) {
                            if (bookChildren.item(j).getNodeType() == Node.ELEMENT_NODE && bookChildren
                                    .item(j).getNodeName().equals("page")) {
                                NodeList pageChildren = bookChildren.item(j).getChildNodes();
                                for (int k = 0; k < pageChildren.getLength(); k++) {
                                    Node imageFrameNode = pageChildren.item(k);
                                    if (imageFrameNode.getNodeType() == Node.ELEMENT_NODE && imageFrameNode
                                            .getNodeName().equals("imageFrame")) {
                                        String frameWidth = imageFrameNode.getAttributes()
                                                .getNamedItem("width").getTextContent();
                                        String frameHeight = imageFrameNode.getAttributes()
                                                .getNamedItem("height").getTextContent();
                                        String frameX = imageFrameNode.getAttributes()
                                                .getNamedItem("x").getTextContent();
                                        String frameY = imageFrameNode.getAttributes()
                                                .getNamedItem("y").getTextContent();
                                        String id = imageFrameNode.getAttributes().getNamedItem("id")
                                                .getTextContent();

                                        int psize = imageList.size();
                                        // Every imageFrame gets the first photo: its file is
                                        // pp_0000 and its thumbnail number 01, however many frames
                                        // the template has. An empty photo list makes get throw,
                                        // which is not caught here.
                                        PhotoInfo imgInfo = imageList.get(0);

                                        Element image = belrarel.createElement("image");
                                        String ffname = String.format("pp_%s.",
                                                String.format("%04d", 0)) + imgInfo
                                                .getFileExtension().toLowerCase(
                                                        Locale.ENGLISH);
                                        image.setAttribute("filename", ffname);

                                        // This style takes its folder from
                                        // UploadDialog.uploadPath.
                                        String storageFolder = UploadDialog.uploadPath;
                                        String uplink = UploadUtils
                                                .buildUploadUrl("https://storage.example/AppStorage/",
                                                        storageFolder);
                                        String src = uplink + String.format("pp_%s.",
                                                String.format("%04d", 0)) + imgInfo
                                                .getFileExtension().toLowerCase(
                                                        Locale.ENGLISH);
                                        image.setAttribute("src", src);
                                        image.setAttribute("src-width", Integer.toString(imgInfo.getWidth()));
                                        image.setAttribute("src-height", Integer.toString((imgInfo.getHeight())));
                                        float fwidth = Float.parseFloat(frameWidth);
                                        float fheight = Float.parseFloat(frameHeight);

                                        // Ratio example: frame width 300 with a crop from 100 to
                                        // 700 gives 0.5.
                                        fwidth = fwidth / (imgInfo.cropRight - imgInfo.cropLeft);
                                        fheight = fheight / (imgInfo.cropBottom - imgInfo.cropTop);
                                        // The oriented size is scaled, so a quarter-turned photo
                                        // is laid out along its displayed sides.
                                        float nwidth = (imgInfo.getOrientedWidth() * fwidth);
                                        float nheight = (imgInfo.getOrientedHeight() * fheight);

                                        // The scaled crop offset is subtracted so the crop's
                                        // corner meets the frame's corner.
                                        float fx = Float.parseFloat(frameX) - (imgInfo.cropLeft * fwidth);
                                        float fy = Float.parseFloat(frameY) - (imgInfo.cropTop * fheight);
                                        image.setAttribute("x", Float.toString(fx));
                                        image.setAttribute("y", Float.toString(fy));
                                        image.setAttribute("width", Float.toString(nwidth));
                                        image.setAttribute("height", Float.toString(nheight));

                                        image.setAttribute("angle", "0.0");

                                        int degrees = imgInfo.rotation;
                                        // Values outside the four right angles give none.
                                        if (degrees == 0) {
                                            image.setAttribute("rotate-flip", "none");
                                        } else if (degrees == 90) {
                                            image.setAttribute("rotate-flip", "rotate90");
                                        } else if (degrees == 180) {
                                            image.setAttribute("rotate-flip", "rotate180");
                                        } else if (degrees == 270) {
                                            image.setAttribute("rotate-flip", "rotate270");
                                        } else {
                                            image.setAttribute("rotate-flip", "none");
                                        }

                                        image.setAttribute("align", "stretch");
                                        image.setAttribute("filter", "color:none");

                                        imageFrameNode.appendChild(image);

                                        // 썸네일 노드 등록
                                        Node thumbnail = belrarel.createElement("thumbnail");
                                        // urlPrefix is the thumbnail prefix here, giving urlPrefix
                                        // + thumbnail/01_preview.jpg.
                                        thumbnail.appendChild(belrarel.createCDATASection(
                                                String.format("%s%s%02d_preview.%s", urlPrefix,
                                                        "thumbnail/", 1, "jpg")));
                                        imageFrameNode.appendChild(thumbnail);
                                    }
                                }
                            }
                        }
                    }
                }

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer trf = null;
                try {
                    trf = transformerFactory.newTransformer();
                } catch (TransformerConfigurationException e) {
                    e.printStackTrace();
                }
                trf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                trf.setOutputProperty(OutputKeys.INDENT, "yes");

                StringWriter sw = new StringWriter();
                StreamResult streamResult = new StreamResult(sw);
                DOMSource source = new DOMSource(belrarel);

                try {
                    trf.transform(source, streamResult);
                } catch (TransformerException e) {
                    e.printStackTrace();
                }
                // The UTF-8 declaration is prepended by hand after the Transformer omitted its
                // own.
                xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sw.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            // The stream is closed on both paths.
            if (inputFile != null) {
                try {
                    inputFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // If parsing or the transform failed, xml is still null and nothing is written.
            // getBytes() uses the platform default charset, even though the declaration says UTF-8.
            if (xml != null) try {
                File file = new File(destFile);
                if (!FileUtils.exists(file)) {
                    file.createNewFile();
                }
                FileOutputStream podIO = new FileOutputStream(file);
                podIO.write(xml.getBytes());
                podIO.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (style == 1) {
            // The delegated writers receive the output path, the prefix, the template URL and the
            // photo list, and write the file themselves.
            WalletXml.writePageXml(PathUtil.concat(dir, "belrarel.xml"), urlPrefix,
                    cydavo.layout.xmlUrl, cydavo.downloads);
        } else if (style == 2) {
            PolaroidUtils.writePageXml(PathUtil.concat(dir, "belrarel.xml"), urlPrefix,
                    cydavo.layout.xmlUrl, cydavo.downloads);
        } else if (style == 3) {
            PrintSquareUtils.writeImageFrameXml(PathUtil.concat(dir, "belrarel.xml"), urlPrefix,
                    cydavo.layout.xmlUrl, cydavo.downloads);
        } else if (style == 4) {
            PartitionLoader.writeFrameImages(PathUtil.concat(dir, "belrarel.xml"), urlPrefix,
                    cydavo.layout.xmlUrl, cydavo.downloads);
        }
        // A writer whose design file is missing or broken writes no belrarel.xml: the order stops.
        if (!new File(PathUtil.concat(dir, "belrarel.xml")).exists())
            throw new BelrarelException(data.title + " 업로드에 실패 하였습니다.", "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
    }

    /** Builds the sticker belrarel from the sticker pages and returns the written file. */
    public static File createStickerBelrarel(Context context, CartStore book, OrderItem data,
            String urlPrefix) throws BelrarelException {
        // Builds the sticker pages, rewrites each page's frames, text and icons, and saves them
        // with the writer. The returned File names urlPrefix + belrarel.xml, so urlPrefix is used
        // here as the output path prefix.
        StickerProject stickerInfo = data.getStickerInfo(book);

        // mode 13 builds its pages with layers
        Vector<fenralix.app.sticker.StickerPage> pages;
        // Mode 13 uses buildPagesWithLayers and lays out elements in page.elements order. Every
        // other mode uses buildPages and the order low icons, photos, high icons, text.
        if (stickerInfo.mode == 13) {
            pages = stickerInfo.buildPagesWithLayers(context);
        } else {
            pages = stickerInfo.buildPages(context);
        }

        BelrarelWriter belrarelWriter = new BelrarelWriter(context);
        for (int t = 0; t < pages.size(); t++) {
            fenralix.app.sticker.StickerPage page = pages.get(t);
            // A page that failed to load stops the export. The title joins the sticker type name
            // and the size for the mode.
            if (!page.loaded) {
                throw new BelrarelException(
                        PathUtil.concat(android.support.v4.media.TextAndTotals.newBuilder(
                                PageRenderer.getStickerTypeName(stickerInfo.mode) + " ")
                                .append(PageRenderer.codeToStickerSize(stickerInfo.mode))
                                .toString(), " 업로드에 실패 하였습니다."),
                        " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }

            if (stickerInfo.mode == 13) {
                String title = stickerInfo.title;
                ArrayList<int[]> textList = new ArrayList<int[]>();
                ArrayList<int[]> iconList = new ArrayList<int[]>();
                ArrayList<int[]> frameList = new ArrayList<int[]>();
                Element root = (Element) page.pageNode;
                // An empty type attribute is added to the page.
                Attr attr = page.document.createAttribute("type");
                page.pageNode.getAttributes().setNamedItem(attr);

                NodeList childNodes = page.pageNode.getChildNodes();
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node node = childNodes.item(j);
                    // Every background image of the page takes the order title as its filename.
                    if (node.getNodeType() == Node.ELEMENT_NODE &&
                            node.getNodeName().equals("image") &&
                            CountTextFormatter.attributeEquals(node, "type", "background")) {
                        node.getAttributes().getNamedItem("filename").setNodeValue(title);
                    }
                }
                // This loop removes while it moves backward, so removing a textFrame never shifts
                // a sibling that is still to be visited.
                for (int j = childNodes.getLength() - 1; j >= 0; j--) {
                    Node node = childNodes.item(j);
                    if (node.getNodeType() == Node.ELEMENT_NODE &&
                            node.getNodeName().equals("textFrame")) {
                        page.pageNode.removeChild(node);
                    }
                }

                ArrayList<Node> imageNodes = new ArrayList<Node>();
                // Frames are collected back to front while they are removed, so imageNodes holds
                // them in reverse document order. res:icon images are removed too, but not kept.
                for (int j = XmlValues.remainingChildren(page.pageNode, Node.ELEMENT_NODE);
                     j >= 0; j--) {
                    Node n = page.pageNode.getChildNodes().item(j);
                    if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("imageFrame")) {
                        imageNodes.add(n);
                    } else if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("image") &&
                            CountTextFormatter.attributeEquals(n, "src", "res:icon")) {

                    } else {
                        // Any other child is skipped and stays on the page.
                        continue;
                    }

                    page.pageNode.removeChild(n);
                }

                // Both counters start at -1 and are raised before use, so the first image element
                // reads index 0.
                int imageIndex = -1;
                int pageImageIndex = -1;

                for (int j = 0; j < page.elements.size(); j++) {
                    fenralix.app.sticker.StickerPage.PageElement pageElement = page.elements.get(j);

                    switch (pageElement.kind) {
                        case 1:
                            imageIndex++;
                            pageImageIndex++;
                            fenralix.app.sticker.StickerPage.ImageFrame imageFrame = (fenralix.app.sticker.StickerPage.ImageFrame) pageElement;

                            // Because imageNodes is reversed, size - 1 - imageIndex yields the
                            // frames in document order: frames F0, F1, F2 are stored as F2, F1,
                            // F0, and the first image element takes F0.
                            imageFrame.node = imageNodes.get(imageNodes.size() - 1 - imageIndex);
                            try {
                                PageImage image = page.images.get(pageImageIndex);
                                // A null photo skips the frame. It was already removed, so it does
                                // not reappear.
                                if (image != null) {
                                    // appendTo fills the frame from the photo; a colour index also
                                    // applies its scheme before the copy is appended.
                                    imageFrame.appendTo(image);
                                    if (image.cropIndex > -1) {
                                        imageFrame.applyColorScheme(image.cropIndex);
                                    }
                                    // The copy goes onto the page at once, so stacking follows the
                                    // element order.
                                    root.appendChild(imageFrame.node.cloneNode(true));
                                }
                            } catch (Exception e) {
                                // Errors are printed, and the element is skipped.
                                e.printStackTrace();
                            }

                            break;

                        case 3:
                            fenralix.app.sticker.StickerPage.TextFrame textFrame = (fenralix.app.sticker.StickerPage.TextFrame) pageElement;

                            // Empty text is dropped. Otherwise the text is wrapped to the frame
                            // width with the frame's font, colour, size and alignment, and the
                            // wrapped text is stored back in the frame.
                            if (!textFrame.text.equals("")) {
                                int fontColor = Color
                                        .rgb(textFrame.red, textFrame.green, textFrame.blue);
                                textFrame.elementId.equals("book_textbox_seneca");
                                textFrame.text = PageRenderer
                                        .wrapText(context, textFrame.text, textFrame.fontFamily,
                                                fontColor, textFrame.fontSize, textFrame.frameWidth,
                                                textFrame.align);
                                String fontName = PageRenderer.getFontDisplayName(context,
                                        textFrame.fontFamily);

                                // The angle is converted from radians to degrees, so an angle of
                                // π/2 is written as 90.
                                textFrame
                                        .fillText(context, textFrame.text, fontName,
                                                Integer.toString(textFrame.red),
                                                Integer.toString(textFrame.green),
                                                Integer.toString(textFrame.blue), textFrame.posX,
                                                textFrame.posY, textFrame.frameWidth,
                                                textFrame.frameHeight, textFrame.align,
                                                textFrame.angle * 180 / (float) Math.PI);
                                page.document.adoptNode(
                                        textFrame.node.cloneNode(true));
                                // A fresh copy is appended, above everything appended before it.
                                root.appendChild(textFrame.node.cloneNode(true));
                            }

                            break;

                        case 2:
                            fenralix.app.sticker.StickerPage.IconFrame iconFrame = (fenralix.app.sticker.StickerPage.IconFrame) pageElement;
                            String filename = iconFrame.filename;
                            // The icon's box comes from the element, and its angle is the scale
                            // field converted from radians to degrees the same way.
                            float fx = iconFrame.posX;
                            float fy = iconFrame.posY;
                            float width = iconFrame.frameWidth;
                            float height = iconFrame.frameHeight;
                            float angle = iconFrame.scale * 180 / (float) Math.PI;

                            // The icon node is adopted into the page document before attributes
                            // created there are set on it.
                            iconFrame.page.document.adoptNode(iconFrame.node);
                            Attr attr1 = iconFrame.page.document.createAttribute("x");
                            // AttrWriter.setFloatValue writes each value into the new attribute,
                            // with an empty second argument.
                            AttrWriter.setFloatValue(fx, "", attr1);
                            iconFrame.node.getAttributes().setNamedItem(attr1);

                            Attr attr11 = iconFrame.page.document.createAttribute("y");
                            AttrWriter.setFloatValue(fy, "", attr11);
                            iconFrame.node.getAttributes().setNamedItem(attr11);

                            Attr attr2 = iconFrame.page.document.createAttribute("width");
                            AttrWriter.setFloatValue(width, "", attr2);
                            iconFrame.node.getAttributes().setNamedItem(attr2);

                            Attr attr3 = iconFrame.page.document.createAttribute("height");
                            AttrWriter.setFloatValue(height, "", attr3);
                            iconFrame.node.getAttributes().setNamedItem(attr3);

                            Attr attr4 = iconFrame.page.document.createAttribute("angle");
                            AttrWriter.setFloatValue(angle, "", attr4);
                            iconFrame.node.getAttributes().setNamedItem(attr4);

                            // rotate-flip is set only for a non-empty title, and rotate180 and
                            // rotate180flipx are exchanged on the way: a title rotate180 is
                            // written as rotate180flipx, and the reverse.
                            if (iconFrame.title != null && !iconFrame.title.equals("")) {
                                Node titleNode = iconFrame.page.document
                                        .createAttribute("rotate-flip");
                                String value = iconFrame.title;

                                if (value.equals("rotate180")) {
                                    value = "rotate180flipx";
                                } else if (value.equals("rotate180flipx")) {
                                    value = "rotate180";
                                }
                                titleNode.setTextContent(value + "");
                                iconFrame.node.getAttributes().setNamedItem(titleNode);
                            }

                            // id and filename are set from the element, replacing any earlier
                            // values.
                            Node imageNode = iconFrame.page.document.createAttribute("id");
                            imageNode.setTextContent(iconFrame.elementId);
                            iconFrame.node.getAttributes().setNamedItem(imageNode);

                            Node fileNode = iconFrame.page.document.createAttribute("filename");
                            fileNode.setTextContent(filename);
                            iconFrame.node.getAttributes().setNamedItem(fileNode);

                            iconFrame.node.getChildNodes();
                            page.document.adoptNode(iconFrame.node.cloneNode(true));
                            // A copy of the icon goes onto the page at its position in element
                            // order.
                            root.appendChild(iconFrame.node.cloneNode(true));

                            break;

                        // Other kinds are ignored.
                        default:
                            break;
                    }
                }
            } else {
                ArrayList<Node> imageNodes = new ArrayList<Node>();
                ArrayList<Node> iconNodes = new ArrayList<Node>();
                ArrayList<Node> textNodes = new ArrayList<Node>();
                Element root = (Element) page.pageNode;
                Attr attr = page.document.createAttribute("type");
                page.pageNode.getAttributes().setNamedItem(attr);
                page.pageNode.getChildNodes();

                // imageFrames and images are paired by position; null photos are skipped.
                for (int j = 0; j < page.imageFrames.size(); j++) {
                    fenralix.app.sticker.StickerPage.ImageFrame imageFrame = page.imageFrames.get(j);
                    PageImage image = page.images.get(j);
                    if (image != null) {
                        // appendTo fills the frame, and a colour index also gets its scheme,
                        // before the copy is kept.
                        imageFrame.appendTo(image);
                        if (image.cropIndex > -1) {
                            imageFrame.applyColorScheme(image.cropIndex);
                        }
                        imageNodes.add(imageFrame.node.cloneNode(true));
                    }
                }

                // Every icon copy is kept; the low and high passes below decide where each one
                // goes.
                if (page.iconFrames.size() > 0) {
                    for (fenralix.app.sticker.StickerPage.IconFrame iconFrame : page.iconFrames) {
                        iconNodes.add(iconFrame.node.cloneNode(true));
                    }
                }

                // imageFrame elements and res:icon images are removed back to front; textFrame
                // elements are not removed in this branch.
                for (int j = XmlValues.remainingChildren(page.pageNode, Node.ELEMENT_NODE); j >= 0; j--) {
                    Node n = page.pageNode.getChildNodes().item(j);
                    if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName()
                            .equals("imageFrame")
                            || n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("image")
                            && CountTextFormatter.attributeEquals(n, "src", "res:icon")) {
                        page.pageNode.removeChild(n);
                    }
                }

                if (page.textFrames.size() > 0) {
                    for (fenralix.app.sticker.StickerPage.TextFrame textFrame : page.textFrames) {
                        if (!textFrame.text.equals("")) {
                            int fontColor = Color
                                    .rgb(textFrame.red, textFrame.green, textFrame.blue);
                            // A text frame with id book_textbox_seneca is written at angle 450;
                            // every other one at 0.
                            int textAngle = textFrame.elementId.equals("book_textbox_seneca") ? 450 : 0;
                            textFrame.text = PageRenderer
                                    .wrapText(context, textFrame.text, textFrame.fontFamily,
                                            fontColor, textFrame.fontSize, textFrame.frameWidth,
                                            textFrame.align);
                            String fontName = PageRenderer.getFontDisplayName(context, textFrame
                                    .fontFamily);

                            textFrame
                                    .fillText(context, textFrame.text, fontName,
                                            Integer.toString(textFrame.red),
                                            Integer.toString(textFrame.green),
                                            Integer.toString(textFrame.blue),
                                            textFrame.posX,
                                            textFrame.posY,
                                            textFrame.frameWidth,
                                            textFrame.frameHeight,
                                            textFrame.align,
                                            textAngle);

                            textNodes.add(textFrame.node.cloneNode(true));
                        }
                    }
                }

                // Low icons come first, then photos, then high icons, then text, so text is drawn
                // above all of them.
                for (int j = 0; j < iconNodes.size(); j++) {
                    if (((Element) iconNodes.get(j)).getAttribute("id").contains("low")) {
                        root.appendChild(iconNodes.get(j));
                    }
                }
                for (int j = 0; j < imageNodes.size(); j++) {
                    root.appendChild(imageNodes.get(j));
                }
                for (int j = 0; j < iconNodes.size(); j++) {
                    if (((Element) iconNodes.get(j)).getAttribute("id").contains("high")) {
                        root.appendChild(iconNodes.get(j));
                    }
                }
                for (int j = 0; j < textNodes.size(); j++) {
                    // Text copies are adopted into the page document before they are appended.
                    page.document.adoptNode(textNodes.get(j));
                    root.appendChild(textNodes.get(j));
                }
            }

            // A page rejected by addPage stops the export before save.
            if (!belrarelWriter.addPage(page.pageNode)) {
                throw new BelrarelException(
                        PathUtil.concat(android.support.v4.media.TextAndTotals.newBuilder(
                                PageRenderer.getStickerTypeName(stickerInfo.mode) + " ")
                                .append(PageRenderer.codeToStickerSize(stickerInfo.mode))
                                .toString(), " 스티커 업로드에 실패 하였습니다."),
                        "스티커 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }

        String belrarelFile = urlPrefix + "belrarel.xml";
        // urlPrefix must end with a separator, since the name is appended to it directly.
        belrarelWriter.save(belrarelFile);
        return new File(belrarelFile);
    }


    /**
     * Transparent photo card export: like the photo card export, but PNG photos, backgrounds and
     * icons get a spot colour attribute, and each page is validated once per copy in its quantity
     * before finish writes the file.
     */
    public static File createBelrarelFile2(Context con, CartStore cart, OrderItem poster, String outPath) throws BelrarelException {
        File xmlFile = null;
        // buildPages gives one loader per page, with its document, frames, photos, icons and
        // quantity.
        Vector<PhotoCardLoader> svg_vector = poster.getTransparentInfo(cart).buildPages(con);

        BelrarelWriter pw = new BelrarelWriter(con);

        for (int i = 0; i < svg_vector.size(); i++) {

            PhotoCardLoader avg_loader = svg_vector.get(i);

            // A page whose design did not load stops the export.
            if (!avg_loader.loaded)
                throw new BelrarelException("투명포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

            // pageIndex is the page's position and feeds the g field.
            avg_loader.pageIndex = i;

            // frame and icon nodes, re-appended to the page in layer order
            ArrayList<Node> framaNodes = new ArrayList<>();
            ArrayList<Node> iconNodes = new ArrayList<>();

            Element page = (Element) avg_loader.pageNode;
            // An empty type attribute goes on the page element.
            Attr pageType = avg_loader.document.createAttribute("type");
            avg_loader.pageNode.getAttributes().setNamedItem(pageType);

            for (int p_i = 0; p_i < avg_loader.frames.size(); p_i++) {

                PhotoCardLoader.ImageFrameItem image = avg_loader.frames.get(p_i);
                PageImage pi = avg_loader.photos.get(p_i);

                if (pi != null) {
                    try {

                        // Flipped photos rewrite the frame's box. With a colour index it shrinks
                        // by 4.55 per side, so a frame 20 wide becomes 10.9 wide.
                        if (pi.flipped) {
                            float bleed = 4.55f;
                            float image_x = image.left;
                            float image_y = image.top;
                            float image_w = image.width;
                            float image_h = image.height;

                            if (pi.cropIndex > -1) {
                                image_x = image.left + bleed;
                                image_y = image.top + bleed;
                                image_w = image.width - (bleed * 2);
                                image_h = image.height - (bleed * 2);
                            }

                            Attr cropX = avg_loader.document.createAttribute("x");
                            cropX.setTextContent("" + (image_x));
                            image.node.getAttributes().setNamedItem(cropX);

                            Attr cropY = avg_loader.document.createAttribute("y");
                            cropY.setTextContent("" + (image_y));
                            image.node.getAttributes().setNamedItem(cropY);

                            Attr cropW = avg_loader.document.createAttribute("width");
                            cropW.setTextContent("" + (image_w));
                            image.node.getAttributes().setNamedItem(cropW);

                            Attr cropH = avg_loader.document.createAttribute("height");
                            cropH.setTextContent("" + (image_h));
                            image.node.getAttributes().setNamedItem(cropH);
                        }


                        Node new_ImageNode = (Node) avg_loader.document.createElement("image");

                        if (pi.flipped) {
                            // Here endX and cropLeft give the corner, endY minus endX the width
                            // and cropTop minus cropLeft the height, the same mapping as in the
                            // long sticker export.
                            float cell_w = (pi.endY - pi.endX);
                            float cell_h = (pi.cropTop - pi.cropLeft);

                            float bleed = 4.55f;
                            float image_x = pi.endX;
                            float image_y = pi.cropLeft;
                            float image_w = cell_w;
                            float image_h = cell_h;

                            if (pi.cropIndex > -1) {
                                // A colour index shrinks the image box by the same bleed: x
                                // becomes endX + 4.55 and width cell_w - 9.1.
                                image_x = pi.endX + bleed;
                                image_y = pi.cropLeft + bleed;
                                image_w = cell_w - (bleed * 2);
                                image_h = cell_h - (bleed * 2);
                            }

                            Attr new_cropX = avg_loader.document.createAttribute("x");
                            new_cropX.setTextContent("" + (image_x));
                            new_ImageNode.getAttributes().setNamedItem(new_cropX);

                            Attr new_cropY = avg_loader.document.createAttribute("y");
                            new_cropY.setTextContent("" + (image_y));
                            new_ImageNode.getAttributes().setNamedItem(new_cropY);

                            Attr new_cropW = avg_loader.document.createAttribute("width");
                            new_cropW.setTextContent("" + (image_w));
                            new_ImageNode.getAttributes().setNamedItem(new_cropW);

                            Attr new_cropH = avg_loader.document.createAttribute("height");
                            new_cropH.setTextContent("" + (image_h));
                            new_ImageNode.getAttributes().setNamedItem(new_cropH);
                        }

                        Attr fileName = avg_loader.document.createAttribute("filename");
                        fileName.setTextContent(pi.memo + "." + pi.getExtension().toLowerCase(Locale.ENGLISH));
                        new_ImageNode.getAttributes().setNamedItem(fileName);

                        Attr src = avg_loader.document.createAttribute("src");
                        String folder = UploadDialog.folder;
                        // src joins the uploads base with UploadDialog.folder and the memo name.
                        src.setTextContent(UploadUtils.buildUploadUrl("https://uploads.example/assets/", UploadDialog.folder) + pi.memo + "." + pi.getExtension().toLowerCase(Locale.ENGLISH));
                        new_ImageNode.getAttributes().setNamedItem(src);

                        BitmapFactory.Options photo_bound = new BitmapFactory.Options();
                        photo_bound.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(pi.name, photo_bound);

                        int photo_width = photo_bound.outWidth;
                        int photo_height = photo_bound.outHeight;

                        // The extension check lowercases name first, so photo.PNG counts as PNG
                        // here, unlike in exportLongSticker.
                        String[] splitedPhotoExtention = pi.name.toLowerCase().split("\\.");
                        String photo_extention = splitedPhotoExtention[splitedPhotoExtention.length - 1];

                        // Only PNG photos get the spot colour, set on the image element itself.
                        if (photo_extention.equals("png")) {
                            Attr imageSpotColor = avg_loader.document.createAttribute("spotcolor");
                            imageSpotColor.setTextContent("ink:HPI-White;tint:1.0;target:self;composite:over;");
                            new_ImageNode.getAttributes().setNamedItem(imageSpotColor);
                        }

                        Attr new_w = avg_loader.document.createAttribute("src-width");
                        new_w.setTextContent("" + photo_width);
                        new_ImageNode.getAttributes().setNamedItem(new_w);

                        Attr new_h = avg_loader.document.createAttribute("src-height");
                        new_h.setTextContent("" + photo_height);
                        new_ImageNode.getAttributes().setNamedItem(new_h);

                        Attr image_filter = avg_loader.document.createAttribute("filter");
                        image_filter.setTextContent("color:none");
                        new_ImageNode.getAttributes().setNamedItem(image_filter);

                        Attr image_align = avg_loader.document.createAttribute("align");
                        // stretch for flipped photos, which have a box; outer otherwise.
                        image_align.setTextContent(pi.flipped ? "stretch" : "outer");
                        new_ImageNode.getAttributes().setNamedItem(image_align);

                        Attr image_rotate = avg_loader.document.createAttribute("rotate-flip");
                        // type2 gives the rotation, and only right angles are mapped.
                        if (pi.type2 == 0) {
                            image_rotate.setTextContent("none");
                        } else if (pi.type2 == 90) {
                            image_rotate.setTextContent("rotate90");
                        } else if (pi.type2 == 180) {
                            image_rotate.setTextContent("rotate180");
                        } else if (pi.type2 == 270) {
                            image_rotate.setTextContent("rotate270");
                        }
                        new_ImageNode.getAttributes().setNamedItem(image_rotate);

                        image.node.appendChild(new_ImageNode);


                    } catch (Exception e) {
                        // The error is logged, and the colour step and the copy still run.
                        ErrorLog.error("Error =", e, "Error");

                    }


                    // The first rect child gets the palette fill and stroke, plus target auto.
                    if (pi.cropIndex > -1) {
                        NodeList childs = image.node.getChildNodes();
                        for (int di = 0; di < childs.getLength(); di++) {
                            Node node = childs.item(di);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("rect")) {
                                String strokeStyle = PhotoBookRegistry.paletteNames[pi.cropIndex];
                                String _strokeStyle = "fill:";
                                _strokeStyle += strokeStyle;
                                _strokeStyle += ";fill-opacity:1; stroke:";
                                _strokeStyle += strokeStyle;
                                _strokeStyle += ";stroke-width:7;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;";
                                MiscUtils.setAttributeText(node, "style", _strokeStyle);

                                Attr globalTarget = avg_loader.document.createAttribute("target");
                                globalTarget.setTextContent("auto");
                                node.getAttributes().setNamedItem(globalTarget);
                                break;
                            }
                        }
                    }

                    // The copy holds the rewritten frame and its image.
                    Node node = image.node.cloneNode(true);
                    framaNodes.add(node);

                }


            }

            if (avg_loader.icons.size() > 0) {
                for (PhotoCardLoader.IconItem icon : avg_loader.icons) {
                    iconNodes.add(icon.node.cloneNode(true));
                }
            }

            // Walking back to front, imageFrame elements and res:icon images are removed. A
            // res:background image stays and, if its filename ends in png, gains the spot colour.
            for (int child_i = XmlValues.remainingChildren(avg_loader.pageNode, 1); child_i >= 0; child_i--) {
                Node node = avg_loader.pageNode.getChildNodes().item(child_i);

                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame")) {
                    avg_loader.pageNode.removeChild(node);
                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") && PathUtil.attributeEquals(node, "src", "res:icon")) {
                    avg_loader.pageNode.removeChild(node);
                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") && PathUtil.attributeEquals(node, "src", "res:background")) {
                    // The filename is lowercased before the extension is taken, so BG.PNG
                    // qualifies.
                    String background_str = node.getAttributes().getNamedItem("filename").getTextContent().toLowerCase();
                    String[] splited = background_str.split("\\.");
                    String extention = splited[splited.length - 1];
                    if (extention.equals("png")) {
                        Attr backgroundSpotColor = avg_loader.document.createAttribute("spotcolor");
                        backgroundSpotColor.setTextContent("ink:HPI-White;tint:1.0;target:self;composite:over;");
                        node.getAttributes().setNamedItem(backgroundSpotColor);
                    }
                }
            }

            //impo json
            Node jsonData = avg_loader.document.createElement("impo-j");
            // g is the page number from 1, i is 1, r is 0, count is the page quantity, and w and h
            // are the page size.
            String jsonstr = "<![CDATA[{\"g\":\"" + (avg_loader.pageIndex + 1) + "\",\"i\":\"" + 1 + "\",\"r\":\"0\",\"count\":\"" + avg_loader.quantity + "\",\"w\":\"" + avg_loader.getPageWidth() + "\",\"h\":\"" + avg_loader.getPageHeight() + "\"}]]>";
            jsonData.setTextContent(jsonstr);
            // impo-j becomes the page's first child.
            page.insertBefore(jsonData, page.getFirstChild());

            // Low icons are appended first, and a PNG filename adds the spot colour to the copy.
            // Each icon needs a filename attribute, or getNamedItem returns null.
            for (int i_ = 0; i_ < iconNodes.size(); i_++) {
                String state = ((Element) iconNodes.get(i_)).getAttribute("id");
                if ((state.contains("low"))) {
                    String background_str = iconNodes.get(i_).getAttributes().getNamedItem("filename").getTextContent().toLowerCase();
                    String[] splited = background_str.split("\\.");
                    String extention = splited[splited.length - 1];
                    if (extention.equals("png")) {
                        Attr backgroundSpotColor = avg_loader.document.createAttribute("spotcolor");
                        backgroundSpotColor.setTextContent("ink:HPI-White;tint:1.0;target:self;composite:over;");
                        iconNodes.get(i_).getAttributes().setNamedItem(backgroundSpotColor);
                    }
                    page.appendChild(iconNodes.get(i_));
                }
            }

            // Frames go between the two icon layers.
            for (int i_ = 0; i_ < framaNodes.size(); i_++) {
                page.appendChild(framaNodes.get(i_));
            }

            // High icons go last, with the same PNG spot colour rule.
            for (int i_ = 0; i_ < iconNodes.size(); i_++) {
                String state = ((Element) iconNodes.get(i_)).getAttribute("id");
                if (state.contains("high")) {
                    String background_str = iconNodes.get(i_).getAttributes().getNamedItem("filename").getTextContent().toLowerCase();
                    String[] splited = background_str.split("\\.");
                    String extention = splited[splited.length - 1];
                    if (extention.equals("png")) {
                        Attr backgroundSpotColor = avg_loader.document.createAttribute("spotcolor");
                        backgroundSpotColor.setTextContent("ink:HPI-White;tint:1.0;target:self;composite:over;");
                        iconNodes.get(i_).getAttributes().setNamedItem(backgroundSpotColor);
                    }
                    page.appendChild(iconNodes.get(i_));
                }
            }

            // validate is called once per copy in quantity. With a quantity of 0 the page is never
            // passed to validate.
            for (int c_i = 0; c_i < avg_loader.quantity; c_i++) {
                if (!pw.validate(avg_loader.pageNode))
                    throw new BelrarelException("투명포토카드 업로드에 실패 하였습니다.", "스티커 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }


        }

        String fileNameTemp = outPath + "belrarel.xml";
        // finish writes to outPath + belrarel.xml, so outPath needs a trailing separator.
        pw.finish(fileNameTemp);
        xmlFile = new File(fileNameTemp);
        return xmlFile;

    }

    /**
     * This rebuilds belrarel.xml from the cached TumblerBook document, adding one image and one
     * thumbnail to every imageFrame under book/page.
     */
    public static void rewriteBelrarelFile(Context con, CartStore cart, OrderItem poster, String outputDir, String poster_path) {

        TumblerBook svg_rewitePageData = null;
        OrderItem targetOrder = poster;
        String belrarel_name = "belrarel.xml";

        // The order's cached poster is loaded once from the cart and reused afterwards.
        if (targetOrder.cachedPoster == null) {
            targetOrder.cachedPoster = cart.loadTumblerProduct(targetOrder.id, con);
        }
        svg_rewitePageData = targetOrder.cachedPoster;

        Document belrarelDocument = null;
        String svg_string_temp;

        // The output goes to poster_path + belrarel.xml, while outputDir only prefixes the
        // thumbnails.
        String belrarel_path = poster_path + belrarel_name;
        String path = svg_rewitePageData.xmlPath;

        ArrayList<PhotoInfo> svg_photo_Data = svg_rewitePageData.visibleFrame;
        FileInputStream fin = null;

        try {
            String docfile = path;
            // The template path is resolved through PathUtil before it is opened.
            fin = new FileInputStream(PathUtil.resolve(docfile));
            DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();

            belrarelDocument = builder.parse(fin);
            NodeList impo = belrarelDocument.getDocumentElement()
                    .getChildNodes();

            // photo index runs across all pages
            int c_idx = 0;
            for (int i = 0; i < impo.getLength(); i++) {
                if (impo.item(i).getNodeType() == Node.ELEMENT_NODE
                        && impo.item(i).getNodeName().equals("book")) {

                    NodeList impo_temp = impo.item(i).getChildNodes();

                    for (int p_i = 0; p_i < impo_temp.getLength(); p_i++) {

                        if (impo_temp.item(p_i).getNodeType() == Node.ELEMENT_NODE
                                && impo_temp.item(p_i).getNodeName().equals("page")) {

                            NodeList schema = impo_temp.item(p_i)
                                    .getChildNodes();


                            for (int s_i = 0; s_i < schema.getLength(); s_i++) {

                                if (schema.item(s_i).getNodeType() == Node.ELEMENT_NODE
                                        && schema.item(s_i).getNodeName().equals("imageFrame")) {

                                    Node childNode = schema.item(s_i);

                                    float cell_w = Float.parseFloat(childNode.getAttributes().getNamedItem("width").getTextContent());
                                    float cell_h = Float.parseFloat(childNode.getAttributes().getNamedItem("height").getTextContent());

                                    float cell_x = Float.parseFloat(childNode.getAttributes().getNamedItem("x").getTextContent());
                                    float cell_y = Float.parseFloat(childNode.getAttributes().getNamedItem("y").getTextContent());

                                    // visibleFrame needs an entry for each imageFrame, in order.
                                    PhotoInfo image = svg_photo_Data.get(c_idx);

                                    Element photo = belrarelDocument.createElement("image");
                                    // Names are zero-based: the first frame's photo is pp_0000.
                                    photo.setAttribute("filename", "pp_" + String.format("%04d.", c_idx) + image.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    String folder = UploadDialog.folder;
                                    photo.setAttribute("src", UploadUtils.buildUploadUrl("https://uploads.example/assets/", UploadDialog.folder) + "pp_" + String.format("%04d.", c_idx) + image.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    photo.setAttribute("src-width", Integer.toString(image.getWidth()));
                                    photo.setAttribute("src-height", Integer.toString(image.getHeight()));

                                    // Example: a frame 240 by 160 at (10, 10), with crop from (0,
                                    // 0) to (480, 320) of an oriented 600 by 400 photo, gives
                                    // scales of 0.5 and a 300 by 200 box at (10, 10).
                                    float crop_w = image.cropRight - image.cropLeft;
                                    float crop_h = image.cropBottom - image.cropTop;
                                    float scaleX = cell_w / crop_w;
                                    float scaleY = cell_h / crop_h;
                                    float scaledWidth = image.getOrientedWidth() * scaleX;
                                    float scaledHeight = image.getOrientedHeight() * scaleY;
                                    float offsetX = cell_x - image.cropLeft * scaleX;
                                    float offsetY = cell_y - image.cropTop * scaleY;

                                    photo.setAttribute("x", Float.toString(offsetX));
                                    photo.setAttribute("y", Float.toString(offsetY));
                                    photo.setAttribute("width", Float.toString(scaledWidth));
                                    photo.setAttribute("height", Float.toString(scaledHeight));
                                    // The angle is copied from the frame's own angle attribute, so
                                    // every imageFrame needs one; getNamedItem returns null
                                    // otherwise.
                                    photo.setAttribute("angle", childNode.getAttributes().getNamedItem("angle").getTextContent());

                                    // Rotations other than 90, 180 and 270 give none.
                                    if (image.rotation != 0) {
                                        if (image.rotation == 90)
                                            photo.setAttribute("rotate-flip", "rotate90");
                                        else if (image.rotation == 180)
                                            photo.setAttribute("rotate-flip", "rotate180");
                                        else if (image.rotation == 270)
                                            photo.setAttribute("rotate-flip", "rotate270");
                                        else
                                            photo.setAttribute("rotate-flip", "none");

                                    } else
                                        photo.setAttribute("rotate-flip", "none");



                                    photo.setAttribute("align", "stretch");
                                    photo.setAttribute("filter", "color:none");

                                    childNode.appendChild(photo);

                                    Node thumb = belrarelDocument.createElement("thumbnail");
                                    // ++c_idx numbers thumbnails from 1: outputDir +
                                    // thumbnail/01_preview.jpg for the first frame.
                                    thumb.appendChild(belrarelDocument.createCDATASection(String.format("%s%s%02d_preview.%s", outputDir, "thumbnail/", ++c_idx, "jpg")));
                                    childNode.appendChild(thumb);

                                }


                            }
                        }
                    }


                }
            }


            Source s = null;
            Result r = null;
            Transformer t = null;
            try {
                TransformerFactory tf = TransformerFactory.newInstance();
                t = tf.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }

            StringWriter sw = new StringWriter();
            try {

                // The declaration is suppressed here and prepended by hand below.
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                t.setOutputProperty(OutputKeys.INDENT, "yes");

                r = new StreamResult(sw);
                s = new DOMSource(belrarelDocument);
                t.transform(s, r);

            } catch (TransformerException te) {
                te.printStackTrace();
            }

            svg_string_temp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sw.toString();

        } catch (IOException e) {
            e.printStackTrace();
            // An I/O or parse failure leaves svg_string_temp null.
            svg_string_temp = null;
        } catch (ParserConfigurationException pe) {
            pe.printStackTrace();
            svg_string_temp = null;
        } catch (SAXException sae) {
            sae.printStackTrace();
            svg_string_temp = null;
        }

        if (fin != null) {
            try {
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            File file = new File(belrarel_path);
            if (!FileUtils.exists(file))
                file.createNewFile();

            // Opening the stream replaces any earlier file.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(svg_string_temp.getBytes());
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


// Builds belrarel XML files for photo books and kids' books.

	/**
	 * 포토북 belrarel 생성
	 */
	public static void writeBookXml(CartStore cs, OrderItem item, String belrarel, String temp) {
		// The banner layout is cached on the item after its first load.
		if(item.cachedBannerLayout == null) item.cachedBannerLayout = cs.loadXBannerProduct(item.id);
		BookLayout layoutInfo = item.cachedBannerLayout;

		//xml 문서 작성
		String cachePath = PathUtil.concat(temp, "belrarel.xml");

		// source names the layout template, which XbannerUtils resolves to a cached local file.
		String configPath = layoutInfo.source;
		String result = null;
		// cartItems gives one photo per imageFrame, in order.
		ArrayList<PhotoInfo> images = layoutInfo.cartItems;

		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(XbannerUtils.cachedConfigPath(configPath));

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputStream);

			//root element
			org.w3c.dom.Element rootElem = doc.getDocumentElement();
			
			NodeList nlList = rootElem.getChildNodes();
			// countImage counts frames across all pages. It selects the photo and numbers the file
			// and the thumbnail.
			int countImage = 0;
			for(int n=0; n<nlList.getLength(); n++)
			{	
				// Non-element children are skipped with continue at every level.
				if(nlList.item(n).getNodeType() != Node.ELEMENT_NODE) continue;
				if(nlList.item(n).getNodeName().equals("book"))
				{
					NodeList pages = nlList.item(n).getChildNodes();
					for(int p=0; p<pages.getLength(); p++)
					{
						if(pages.item(p).getNodeType() != Node.ELEMENT_NODE) continue;
						
						if(pages.item(p).getNodeName().equals("page"))
						{
							NodeList frames = pages.item(p).getChildNodes();
							for(int f=0; f<frames.getLength(); f++)
							{
								Node frame = frames.item(f);
								if(frame.getNodeType() != Node.ELEMENT_NODE) continue;
								if(frame.getNodeName().equals("imageFrame"))
								{
									// Frames need numeric width, height, x and y attributes.
									float frameWidth = Float.parseFloat(frame.getAttributes().getNamedItem("width").getTextContent());
									float frameHeight = Float.parseFloat(frame.getAttributes().getNamedItem("height").getTextContent());
									float frameX = Float.parseFloat(frame.getAttributes().getNamedItem("x").getTextContent());
									float frameY = Float.parseFloat(frame.getAttributes().getNamedItem("y").getTextContent());
									
									PhotoInfo photo = images.get(countImage);

									//image 생성
									Element img = doc.createElement("image");
									//filename
									img.setAttribute("filename", "pp_" + String.format("%04d.", countImage) + photo.getFileExtension().toLowerCase(Locale.ENGLISH));
									// src uses the files base with UploadDialog.folder and the
									// same pp_ name as filename.
									img.setAttribute("src", UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder) + "pp_" + String.format("%04d.", countImage) + photo.getFileExtension().toLowerCase(Locale.ENGLISH));
									img.setAttribute("src-width", Integer.toString(photo.getWidth()));
									img.setAttribute("src-height", Integer.toString(photo.getHeight()));
									
									// Example: a frame 500 by 250 at (0, 0), with crop from (100,
									// 50) to (1100, 550) of a 1200 by 600 photo, gives ratios 0.5,
									// so the image is 600 by 300 at (-50, -25).
									float ratioW = frameWidth/(photo.cropRight - photo.cropLeft);
									float ratioH = frameHeight/(photo.cropBottom - photo.cropTop);
									// The plain width and height are scaled, not the oriented
									// ones.
									float width = photo.getWidth() * ratioW;
									float height = photo.getHeight() * ratioH;			
									float offX = photo.cropLeft * ratioW;
									float offY = photo.cropTop * ratioH; 
									
									img.setAttribute("x", Float.toString(frameX - offX));
									img.setAttribute("y", Float.toString(frameY - offY));
									img.setAttribute("width", Float.toString(width));
									img.setAttribute("height", Float.toString(height));
									img.setAttribute("angle", "0.0");
									
									//get rotation
									switch(photo.rotation)
									{
									// 0 and any unmapped value both give none.
									case 0:
										img.setAttribute("rotate-flip", "none");
									break;
									case 90:
										img.setAttribute("rotate-flip", "rotate90");
									break;
									case 180:
										img.setAttribute("rotate-flip", "rotate180");
									break;
									case 270:
										img.setAttribute("rotate-flip", "rotate270");
									break;
									default:
										img.setAttribute("rotate-flip", "none");
									}

									img.setAttribute("align", "stretch");
									img.setAttribute("filter", "color:none");
															
									//add the images to the document
									frame.appendChild(img);
									
									//add the thumbnails to the document
									org.w3c.dom.Element thumb = doc.createElement("thumbnail");
									// ++countImage numbers thumbnails from 1 under the belrarel
									// prefix: belrarel + thumbnail/01_preview.jpg for the first
									// frame.
									thumb.appendChild(doc.createCDATASection(String.format("%s%s%02d_preview.%s", belrarel, "thumbnail/", ++countImage, "jpg")));
									frame.appendChild(thumb);
								}
							}
						}
					}
					
				}
			}
			
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = null;
            try {
              transformer = tf.newTransformer();
            } catch (TransformerConfigurationException e) {
              e.printStackTrace();
            }
            // The Transformer omits the declaration, and it is prepended by hand.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            StreamResult result2 = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);
            try {
              transformer.transform(source, result2);
            } catch (TransformerException e) {
              e.printStackTrace();
            }
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
            e.printStackTrace();
		} catch (SAXException e) {
            e.printStackTrace();
		}
		
		if(inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
            File file = new File(cachePath);
            if(!FileUtils.exists(file)) file.createNewFile();
            
            // The output goes to temp/belrarel.xml, replacing earlier content.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(result.getBytes());					            
            fos.close();
        } catch (IOException e) {
			e.printStackTrace();
		}                  
        
	}

	/**
	 * 키즈곰곰북 belrarel 만들기
	 * @throws BelrarelException
	 */
	public static void widenBook(Context context, CartStore cs, OrderItem item, String folderPath) throws BelrarelException {
		// Kids book export. Each page is built and given the item's address text. It is widened
		// when it is a mode 1 page and the document has extra width, then added to the writer.
		// save runs after the last page.
		BookDocument doc = item.getKidsInfo(cs);
		
		Vector<PageXmlEditor> pages = doc.buildPages(context);
		
		BelrarelWriter pw = new BelrarelWriter(context);
		for(int i=0; i<pages.size(); i++) {
			PageXmlEditor page = pages.get(i);
			
			// A page that failed to load stops the export with a constant title.
			if (!page.loaded) {
				throw new BelrarelException("8x8 키즈곰곰북 업로드에 실패 하였습니다.", "키즈곰곰북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
			}

			// appendToPage adds the item's addressText to the page before any widening.
			page.appendToPage(item.addressText, context);

            //widen the page by the document's extra width
			if(page.mode == 1 && doc.pageWidth > 0){
				// Half the page width, taken before the width attribute changes, is the point past
				// which elements are pushed right.
				float halfPage = page.getPageWidth() / 2;

				// The page width attribute grows by pageWidth: 800 with pageWidth 60 becomes
				// 860.0.
				String newWidth = String.valueOf(Float.parseFloat(page.pageNode.getAttributes().getNamedItem("width").getNodeValue()) + doc.pageWidth);
				page.pageNode.getAttributes().getNamedItem("width").setNodeValue(newWidth);
				// Children are walked forward. Attributes change in place and nothing is removed.
				for(int c = 0; c < page.pageNode.getChildNodes().getLength(); c++){
					Node child = page.pageNode.getChildNodes().item(c);
					if(child.getNodeName().equals("image") && CountTextFormatter.attributeEquals(child, "src", "res:background")) {
						// The background file name keeps every part up to the last underscore and
						// swaps the last part for defaultBorder, keeping the extension.
						// bg_kids_03.png with defaultBorder 07 becomes bg_kids_07.png. The last
						// part must contain a dot, since ext[1] is read.
						String[] filename = child.getAttributes().getNamedItem("filename").getNodeValue().split("_");
						String[] ext = filename[filename.length - 1].split("\\.");
						String newFilename = "";
						for (int f = 0; f < filename.length - 1; f++) {
							newFilename += filename[f] + "_";
						}
						newFilename += doc.defaultBorder + "." + ext[1]; //new border id
						page.pageNode.getChildNodes().item(c).getAttributes().getNamedItem("filename").setNodeValue(newFilename);


                        //new width of the border
                        newWidth = String.valueOf(Float.parseFloat(child.getAttributes().getNamedItem("width").getNodeValue()) + doc.pageWidth);
                        // The background image's own width grows by the same pageWidth.
                        page.pageNode.getChildNodes().item(c).getAttributes().getNamedItem("width").setNodeValue(newWidth);

						//TODO : adjust textframes!
					}else if(child.getNodeName().equals("image") && CountTextFormatter.attributeEquals(child, "src", "res:icon") ||
                            child.getNodeName().equals("imageFrame") ||
							child.getNodeName().equals("textFrame")){
						// Icons, image frames and text frames need an x attribute; only x changes.
						float xPos = Float.parseFloat(child.getAttributes().getNamedItem("x").getNodeValue());
						int angle = (int) NodeAndFile.floatAttribute(child, "angle");
						// A rotated text frame moves by half of pageWidth wherever it sits: x 390
						// with pageWidth 60 becomes 420.
						if(child.getNodeName().equals("textFrame") && angle != 0) {
							xPos = xPos + doc.pageWidth / 2;
							page.pageNode.getChildNodes().item(c).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(xPos));
						}else if(xPos > halfPage){
							// Other elements right of the midpoint move by the full pageWidth, and
							// so do their image children that carry x. With halfPage 400 and
							// pageWidth 60, a frame at 500 moves to 560 and its image at 520 moves
							// to 580.
							xPos = xPos + doc.pageWidth;
							page.pageNode.getChildNodes().item(c).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(xPos));
							for(int n = 0; n < child.getChildNodes().getLength(); n++) {
								Node nchild = child.getChildNodes().item(n);
								if (nchild.getNodeName().equals("image") && nchild.getAttributes() != null && nchild.getAttributes().getNamedItem("x") != null) {
									xPos = Float.parseFloat(nchild.getAttributes().getNamedItem("x").getNodeValue()) + doc.pageWidth;
									nchild.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(xPos));
								}
							}
						}
					}
				}
			}
			
			// A page that BelrarelWriter rejects also aborts the export, and the message includes
			// the book's subtitle.
			if(!pw.addPage(page.pageNode)) {
				throw new BelrarelException(PathUtil.concat(doc.subtitle + " " + "8x8", " 키즈곰곰북 업로드에 실패 하였습니다."), "키즈곰곰북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
			}
		}

		// folderPath must end with a separator, since the name is appended to it directly.
		pw.save(folderPath + "belrarel.xml");
		
	}

}
