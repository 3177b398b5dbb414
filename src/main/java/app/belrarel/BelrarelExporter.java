package app.belrarel;

import android.content.Context;
import android.graphics.BitmapFactory;
import app.cart.CartStore;
import app.printsquare.ErrorLog;
import app.printsquare.BelrarelWriter;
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
import text.PathUtil;
import app.upload.UploadDialog;
import app.cydavo.XmlValues;

/**
 * Belrarel XML export for the aluminum frame, big print and canvas products.
 * Every placed photo becomes an image node (placement, filename, src, source
 * size, filter, align, rotate-flip) inside its frame; the page's icons whose id
 * contains "low" are layered below the photos and those with "high" above them.
 * The result is validated and saved as basePath + "belrarel.xml".
 */
public class BelrarelExporter {

    /**
     * Builds the aluminum frame export. Frames and mediaItems are read by the same index, so
     * mediaItems must be at least as long as frames. A null media entry skips its frame, and since
     * every template imageFrame is removed later, that frame is absent from the output.
     */
    public static void exportAluminum(Context context, CartStore cartStore,
                                      OrderItem item, String basePath)
            throws BelrarelException {
        StickerLayout layout = item.getPrintInfo(cartStore).load(context);
        BelrarelWriter writer = new BelrarelWriter(context);

        ArrayList<Node> images = new ArrayList<Node>();
        ArrayList<Node> icons = new ArrayList<Node>();

        Element mainFrame = (Element) layout.frameNode;

        for (int i = 0; i < layout.frames.size(); i++) {
            StickerLayout.FrameElement fel = layout.frames.get(i);
            MediaItem m = layout.mediaItems.get(i);

            if (m != null) {
                try {
                    Node imgNode = fel.layout.layoutDocument.createElement("image");
                    float x = 0;
                    float y = 0;
                    float w = 0;
                    float h = 0;

                    // Placement attributes are written only for selected media, which also get
                    // align "stretch". Unselected media carry no x/y/width/height and get align
                    // "outer".
                    if (m.selected) {
                        // Only a type of 90 or 270 gives a non-zero remainder, and those swap
                        // which field pair gives width and which gives height. The frame keeps the
                        // placed, rotated shape.
                        if (m.type % 180 == 0) {
                            // The origin is posX and scaleX; the size is posY - posX by scaleY -
                            // scaleX. For example, posX 10, posY 110, scaleX 20 and scaleY 70 give
                            // x 10, y 20, width 100, height 50. With type 90 the same values give
                            // width 50 and height 100.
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
                        Attr aX = fel.layout.layoutDocument.createAttribute("x");
                        aX.setTextContent("" + x);
                        imgNode.getAttributes().setNamedItem(aX);
                        Attr aY = fel.layout.layoutDocument.createAttribute("y");
                        aY.setTextContent("" + y);
                        imgNode.getAttributes().setNamedItem(aY);
                        Attr aW = fel.layout.layoutDocument.createAttribute("width");
                        aW.setTextContent("" + w);
                        imgNode.getAttributes().setNamedItem(aW);
                        Attr aH = fel.layout.layoutDocument.createAttribute("height");
                        aH.setTextContent("" + h);
                        imgNode.getAttributes().setNamedItem(aH);
                    }

                    Attr aFilename = fel.layout.layoutDocument.createAttribute("filename");
                    // Filename and the tail of src use the same label plus the lower-cased
                    // extension. Locale.ENGLISH keeps lower-casing independent of the device
                    // locale.
                    aFilename.setTextContent(m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aFilename);
                    Attr aSrc = fel.layout.layoutDocument.createAttribute("src");
                    aSrc.setTextContent(
                            UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder)
                                    + m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aSrc);
                    // decode only the bounds to read the source image size
                    BitmapFactory.Options bOp = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight
                    // and allocates no pixels, so a full photo is never loaded just to read its
                    // size.
                    bOp.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(m.filePath, bOp);

                    int imageWidth = bOp.outWidth;
                    int imageHeight = bOp.outHeight;

                    Attr aSrcW = fel.layout.layoutDocument.createAttribute("src-width");
                    aSrcW.setTextContent(imageWidth + "");
                    imgNode.getAttributes().setNamedItem(aSrcW);
                    Attr aSrcH = fel.layout.layoutDocument.createAttribute("src-height");
                    aSrcH.setTextContent(imageHeight + "");
                    imgNode.getAttributes().setNamedItem(aSrcH);
                    Attr aFilter = fel.layout.layoutDocument.createAttribute("filter");
                    aFilter.setTextContent("color:none");
                    imgNode.getAttributes().setNamedItem(aFilter);
                    Attr aAlign = fel.layout.layoutDocument.createAttribute("align");
                    aAlign.setTextContent(m.selected ? "stretch" : "outer");
                    imgNode.getAttributes().setNamedItem(aAlign);
                    Attr aRot = fel.layout.layoutDocument.createAttribute("rotate-flip");

                    // Only 0, 90, 180 and 270 are mapped. Any other type leaves rotate-flip with
                    // no text set.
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
                    // The image node is created in the layout document but appended under a page
                    // element, so it is adopted into the page document first.
                    fel.layout.pageDocument.adoptNode(imgNode);
                    fel.elementNode.appendChild(imgNode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // This runs after the try, so the frame is collected even when building its image
                // failed part way. The deep clone is taken after the image was appended, so the
                // copy carries the image node.
                images.add(fel.elementNode.cloneNode(true));
            }
        }
        if (layout.pageImages.size() > 0) {
            // Icons are cloned here, before the template frames are removed, so later removal does
            // not touch these copies.
            for (StickerLayout.ImageElement i : layout.pageImages) {
                icons.add(i.elementNode.cloneNode(true));
            }
        }

        // icons marked "low" go below the photos
        for (int i = 0; i < icons.size(); i++) {
            // An icon whose id contains neither "low" nor "high" is never appended. One whose id
            // contains both is appended here and again in the high pass. appendChild moves an
            // existing child, so that icon ends up above the photos.
            if (((Element) icons.get(i)).getAttribute("id").contains("low")) {
                // The clones belong to the page's source document and are adopted before being
                // appended to mainFrame.
                layout.layoutDocument.adoptNode(icons.get(i));
                mainFrame.appendChild((Node) icons.get(i));
            }
        }

        // drop the template's empty image frames; the filled copies are appended below
        for (int i = XmlValues.remainingChildren(layout.frameNode, Node.ELEMENT_NODE); i >= 0; i--) {
            Node child = layout.frameNode.getChildNodes().item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals("imageFrame"))
                    layout.frameNode.removeChild(child);
            }
        }

        // Appending after the low icons and before the high icons fixes the stacking order: low
        // icons, then photos, then high icons.
        for (int i = 0; i < images.size(); i++) {
            layout.layoutDocument.adoptNode(images.get(i));
            mainFrame.appendChild((Node) images.get(i));
        }

        // icons marked "high" go above the photos
        for (int i = 0; i < icons.size(); i++) {
            if (((Element) icons.get(i)).getAttribute("id").contains("high")) {
                layout.layoutDocument.adoptNode(icons.get(i));
                mainFrame.appendChild((Node) icons.get(i));
            }
        }

        // Validation runs before saving, so a failed check throws and no belrarel.xml is written.
        if (!writer.validate(layout.frameNode)) {
            throw new BelrarelException(
                    "알루미늄액자 업로드에 실패 하였습니다.",
                    "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        // basePath is concatenated directly, so it must already end with a path separator.
        writer.save(basePath + "belrarel.xml");
    }

    /**
     * Same steps as the aluminum export, for big print. Icons come from two lists, design icons
     * first and then template icons, and that order is kept within each layer.
     */
    public static void exportVelrovia(Context context, CartStore cartStore,
                                      OrderItem item, String basePath)
            throws BelrarelException {
        VelroViaPageLoader loader = item.getCanvasInfo(cartStore).load(context);
        BelrarelWriter writer = new BelrarelWriter(context);

        ArrayList<Node> images = new ArrayList<Node>();
        ArrayList<Node> icons = new ArrayList<Node>();

        Element mainFrame = (Element) loader.bookPage;

        for (int i = 0; i < loader.frames.size(); i++) {
            VelroViaPageLoader.FrameItem fel = loader.frames.get(i);
            MediaItem m = loader.mediaItems.get(i);

            if (m != null) {
                try {
                    Node imgNode = fel.loader.document.createElement("image");
                    float x = 0;
                    float y = 0;
                    float w = 0;
                    float h = 0;

                    if (m.selected) {
                        // Width and height swap for type 90 and 270, as in the aluminum export.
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
                        Attr aX = fel.loader.document.createAttribute("x");
                        aX.setTextContent("" + x);
                        imgNode.getAttributes().setNamedItem(aX);
                        Attr aY = fel.loader.document.createAttribute("y");
                        aY.setTextContent("" + y);
                        imgNode.getAttributes().setNamedItem(aY);
                        Attr aW = fel.loader.document.createAttribute("width");
                        aW.setTextContent("" + w);
                        imgNode.getAttributes().setNamedItem(aW);
                        Attr aH = fel.loader.document.createAttribute("height");
                        aH.setTextContent("" + h);
                        imgNode.getAttributes().setNamedItem(aH);
                    }

                    Attr aFilename = fel.loader.document.createAttribute("filename");
                    aFilename.setTextContent(m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aFilename);
                    Attr aSrc = fel.loader.document.createAttribute("src");
                    aSrc.setTextContent(
                            UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder)
                                    + m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aSrc);
                    // decode only the bounds to read the source image size
                    BitmapFactory.Options bOp = new BitmapFactory.Options();
                    bOp.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(m.filePath, bOp);

                    int imageWidth = bOp.outWidth;
                    int imageHeight = bOp.outHeight;

                    Attr aSrcW = fel.loader.document.createAttribute("src-width");
                    aSrcW.setTextContent(imageWidth + "");
                    imgNode.getAttributes().setNamedItem(aSrcW);
                    Attr aSrcH = fel.loader.document.createAttribute("src-height");
                    aSrcH.setTextContent(imageHeight + "");
                    imgNode.getAttributes().setNamedItem(aSrcH);
                    Attr aFilter = fel.loader.document.createAttribute("filter");
                    aFilter.setTextContent("color:none");
                    imgNode.getAttributes().setNamedItem(aFilter);
                    Attr aAlign = fel.loader.document.createAttribute("align");
                    aAlign.setTextContent(m.selected ? "stretch" : "outer");
                    imgNode.getAttributes().setNamedItem(aAlign);
                    Attr aRot = fel.loader.document.createAttribute("rotate-flip");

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
                    // The image is adopted into the page document before it is appended under the
                    // frame element.
                    fel.loader.pageDocument.adoptNode(imgNode);
                    fel.elementNode.appendChild(imgNode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The frame is collected even when the try failed. The clone includes the image
                // appended above.
                images.add(fel.elementNode.cloneNode(true));
            }
        }
        if (loader.designIcons.size() > 0) {
            for (VelroViaPageLoader.ImageItem i : loader.designIcons) {
                icons.add(i.elementNode.cloneNode(true));
            }
        }

        // Template icons follow design icons, so at the same layer they are drawn after them.
        if (loader.templateIcons.size() > 0) {
            for (VelroViaPageLoader.ImageItem i : loader.templateIcons) {
                icons.add(i.elementNode.cloneNode(true));
            }
        }
        // icons marked "low" go below the photos
        for (int i = 0; i < icons.size(); i++) {
            // Ids containing neither marker are dropped. Ids containing both end up in the high
            // layer.
            if (((Element) icons.get(i)).getAttribute("id").contains("low")) {
                loader.document.adoptNode(icons.get(i));
                mainFrame.appendChild((Node) icons.get(i));
            }
        }

        // drop the template's empty image frames; the filled copies are appended below
        for (int i = XmlValues.remainingChildren(loader.bookPage, Node.ELEMENT_NODE); i >= 0; i--) {
            Node child = loader.bookPage.getChildNodes().item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals("imageFrame"))
                    loader.bookPage.removeChild(child);
            }
        }

        // Photos go between the low and high icon passes.
        for (int i = 0; i < images.size(); i++) {
            loader.document.adoptNode(images.get(i));
            mainFrame.appendChild((Node) images.get(i));
        }

        // icons marked "high" go above the photos
        for (int i = 0; i < icons.size(); i++) {
            if (((Element) icons.get(i)).getAttribute("id").contains("high")) {
                loader.document.adoptNode(icons.get(i));
                mainFrame.appendChild((Node) icons.get(i));
            }
        }

        // A failed check throws before anything is saved.
        if (!writer.validate(loader.bookPage)) {
            throw new BelrarelException(
                    "대형출력 업로드에 실패 하였습니다.",
                    "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        writer.save(basePath + "belrarel.xml");
    }

    /**
     * Canvas export follows the same steps. Here the image is appended under its frame element
     * without an adopt step. Failures while building an image are logged through ErrorLog.
     */
    public static void exportCanvas(Context context, CartStore cartStore,
                                    OrderItem item, String basePath)
            throws BelrarelException {
        CanvasFrameOrder canvasOrder = item.getPaperInfo(cartStore);
        CanvasFrameTemplate canvasTemplate = canvasOrder.load(context);
        BelrarelWriter writer = new BelrarelWriter(context);

        ArrayList<Node> images = new ArrayList<Node>();
        ArrayList<Node> icons = new ArrayList<Node>();

        Element mainFrame = (Element) canvasTemplate.pageNode;

        // images
        for (int i = 0; i < canvasTemplate.imageFrames.size(); i++) {
            CanvasFrameTemplate.ImageFrame fel = canvasTemplate.imageFrames.get(i);
            MediaItem m = canvasTemplate.mediaItems.get(i);

            if (m != null) {
                try {
                    Node imgNode = fel.template.document.createElement("image");
                    float x = 0;
                    float y = 0;
                    float w = 0;
                    float h = 0;

                    if (m.selected) {
                        // Width and height swap for type 90 and 270.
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
                        Attr aX = fel.template.document.createAttribute("x");
                        aX.setTextContent("" + x);
                        imgNode.getAttributes().setNamedItem(aX);
                        Attr aY = fel.template.document.createAttribute("y");
                        aY.setTextContent("" + y);
                        imgNode.getAttributes().setNamedItem(aY);
                        Attr aW = fel.template.document.createAttribute("width");
                        aW.setTextContent("" + w);
                        imgNode.getAttributes().setNamedItem(aW);
                        Attr aH = fel.template.document.createAttribute("height");
                        aH.setTextContent("" + h);
                        imgNode.getAttributes().setNamedItem(aH);
                    }

                    Attr aFilename = fel.template.document.createAttribute("filename");
                    aFilename.setTextContent(m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aFilename);
                    Attr aSrc = fel.template.document.createAttribute("src");
                    aSrc.setTextContent(
                            UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder)
                                    + m.label + "." + m.getExtension().toLowerCase(Locale.ENGLISH));
                    imgNode.getAttributes().setNamedItem(aSrc);
                    // decode only the bounds to read the source image size
                    BitmapFactory.Options bOp = new BitmapFactory.Options();
                    bOp.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(m.filePath, bOp);

                    int imageWidth = bOp.outWidth;
                    int imageHeight = bOp.outHeight;

                    Attr aSrcW = fel.template.document.createAttribute("src-width");
                    aSrcW.setTextContent(imageWidth + "");
                    imgNode.getAttributes().setNamedItem(aSrcW);
                    Attr aSrcH = fel.template.document.createAttribute("src-height");
                    aSrcH.setTextContent(imageHeight + "");
                    imgNode.getAttributes().setNamedItem(aSrcH);
                    Attr aFilter = fel.template.document.createAttribute("filter");
                    aFilter.setTextContent("color:none");
                    imgNode.getAttributes().setNamedItem(aFilter);
                    Attr aAlign = fel.template.document.createAttribute("align");
                    aAlign.setTextContent(m.selected ? "stretch" : "outer");
                    imgNode.getAttributes().setNamedItem(aAlign);
                    Attr aRot = fel.template.document.createAttribute("rotate-flip");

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
                    fel.elementNode.appendChild(imgNode);
                } catch (Exception ex) {
                    ErrorLog.e("Error =", ex, "Error");
                }
                // The frame is collected even if the try failed.
                images.add(fel.elementNode.cloneNode(true));
            }
        }
        if (canvasTemplate.iconImages.size() > 0) {
            for (CanvasFrameTemplate.IconImage i : canvasTemplate.iconImages) {
                icons.add(i.elementNode.cloneNode(true));
            }
        }

        // icons marked "low" go below the photos
        for (int i = 0; i < icons.size(); i++) {
            // Ids containing neither marker are dropped. Ids containing both end up in the high
            // layer through the later append.
            if (((Element) icons.get(i)).getAttribute("id").contains("low")) {
                canvasTemplate.document.adoptNode(icons.get(i));
                mainFrame.appendChild((Node) icons.get(i));
            }
        }

        // drop the template's empty image frames; the filled copies are appended below
        for (int i = XmlValues.remainingChildren(canvasTemplate.pageNode, Node.ELEMENT_NODE); i >= 0; i--) {
            Node child = canvasTemplate.pageNode.getChildNodes().item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals("imageFrame"))
                    canvasTemplate.pageNode.removeChild(child);
            }
        }

        for (int i = 0; i < images.size(); i++) {
            canvasTemplate.document.adoptNode(images.get(i));
            mainFrame.appendChild((Node) images.get(i));
        }

        // icons marked "high" go above the photos
        for (int i = 0; i < icons.size(); i++) {
            if (((Element) icons.get(i)).getAttribute("id").contains("high")) {
                canvasTemplate.document.adoptNode(icons.get(i));
                mainFrame.appendChild((Node) icons.get(i));
            }
        }

        if (!writer.validate(canvasTemplate.pageNode)) {
            // The failure title combines the frame type label with the order title.
            String str = PageRenderer.getFrameTypeLabel(canvasOrder.frameType) + " " + canvasOrder.title;
            str = PathUtil.join(str, " 업로드에 실패 하였습니다.");
            throw new BelrarelException(
                    str,
                    "액자 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        // This is written only after validation passed. basePath must end with a separator.
        writer.save(basePath + "belrarel.xml");

    }

}
