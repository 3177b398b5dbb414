package app.belrarel;

import android.content.Context;
import android.graphics.Color;

import app.cart.CartStore;
import app.galrilio.ui.PageImage;
import files.FileUtils;
import app.model.BookState;
import app.model.OrderItem;
import app.partition.download.PartitionLoader;
import app.photo.PhotoService;
import app.cydavo.XmlValues;
import app.polaroid.PolaroidUtils;
import app.print.PhotoInfo;
import app.printsquare.AttrWriter;
import app.printsquare.BelrarelWriter;
import app.printsquare.PrintSquareUtils;
import fenralix.app.sticker.StickerInfo;
import fenralix.app.sticker.StickerPage;
import app.render.PageRenderer;
import app.render.UploadUtils;
import app.upload.UploadDialog;
import util.CountTextFormatter;
import util.PathUtil;
import wallet.WalletXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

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

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Handles belrarel XML export for the different book types.
 */
public class BelrarelExporter {

    /**
     * Writes the belrarel.xml for the selected book style.
     *
     * @param dir the directory belrarel.xml is written to
     */
    public static void writeBelrarel(CartStore book, OrderItem data, String urlPrefix,
            String dir) {
        // selectedPage chooses the layout style. Style 0 is filled in here from the icon template,
        // and styles 1 through 4 hand off to their own writers. Any other value writes nothing.
        BookState cydavo = book.loadPrintProduct(data.id);
        int style = cydavo.selectedPage;
        if (style == 0) {
            String destFile = PathUtil.concat(dir, "belrarel.xml");
            String iconPath = cydavo.layout.iconPath;
            ArrayList<PhotoInfo> imageList = cydavo.downloads;

            FileInputStream inputFile = null;
            String xml = null;
            try {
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
                                        // The attributes width, height, x, y and id must all be
                                        // present on every imageFrame. A missing one makes
                                        // getNamedItem return null, and the call then throws a
                                        // NullPointerException that is not caught.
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
                                        // Every imageFrame in the template gets the first
                                        // download, and the file name is always index 0000. An
                                        // empty download list throws IndexOutOfBoundsException,
                                        // which the catch clauses below do not handle.
                                        PhotoInfo imgInfo = imageList.get(0);

                                        Element image = belrarel.createElement("image");
                                        String ffname = String.format("pp_%s.",
                                                String.format("%04d", 0)) + imgInfo
                                                .getFileExtension().toLowerCase(
                                                        Locale.ENGLISH);
                                        image.setAttribute("filename", ffname);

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

                                        // The frame size divided by the cropped fraction gives the
                                        // scale of the full image. For example, a 300-wide frame
                                        // with cropLeft 0.1 and cropRight 0.7 gives a scale of
                                        // 500, so the full image is placed 500 wide. A zero-width
                                        // crop divides by zero and yields Infinity or NaN rather
                                        // than an exception.
                                        fwidth = fwidth / (imgInfo.cropRight - imgInfo.cropLeft);
                                        fheight = fheight / (imgInfo.cropBottom - imgInfo.cropTop);
                                        float nwidth = (imgInfo.getOrientedWidth() * fwidth);
                                        float nheight = (imgInfo.getOrientedHeight() * fheight);

                                        // The image is shifted left and up by the cropped-off part
                                        // at the same scale, so the visible crop region lines up
                                        // with the frame origin. In the example above, x becomes
                                        // frameX minus 50.
                                        float fx = Float.parseFloat(frameX) - (imgInfo.cropLeft * fwidth);
                                        float fy = Float.parseFloat(frameY) - (imgInfo.cropTop * fheight);
                                        image.setAttribute("x", Float.toString(fx));
                                        image.setAttribute("y", Float.toString(fy));
                                        image.setAttribute("width", Float.toString(nwidth));
                                        image.setAttribute("height", Float.toString(nheight));

                                        image.setAttribute("angle", "0.0");

                                        // Only the four right angles map to a rotate-flip value.
                                        // Any other rotation is written as "none".
                                        int degrees = imgInfo.rotation;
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
                // If the transformer could not be created, trf is still null at this point and the
                // call throws a NullPointerException.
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
                // The declaration is omitted from the transform output and prepended here by hand,
                // so exactly one UTF-8 declaration leads the file.
                xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sw.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            // The input is closed after the try block so the close runs on both the success path
            // and the caught-exception paths.
            if (inputFile != null) {
                try {
                    inputFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // If parsing or the transform failed, xml is still null and xml.getBytes() throws a
            // NullPointerException, which the IOException catch does not cover. getBytes() uses
            // the platform default charset, even though the declaration says UTF-8.
            try {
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
            WalletXml.writePageXml(PathUtil.concat(dir, "belrarel.xml"), urlPrefix,
                    cydavo.layout.iconPath, cydavo.downloads);
        } else if (style == 2) {
            PolaroidUtils.writePageXml(PathUtil.concat(dir, "belrarel.xml"), urlPrefix,
                    cydavo.layout.iconPath, cydavo.downloads);
        } else if (style == 3) {
            PrintSquareUtils.writeImageFrameXml(PathUtil.concat(dir, "belrarel.xml"), urlPrefix,
                    cydavo.layout.iconPath, cydavo.downloads);
        } else if (style == 4) {
            PartitionLoader.writeFrameImages(PathUtil.concat(dir, "belrarel.xml"), urlPrefix,
                    cydavo.layout.iconPath, cydavo.downloads);
        }
    }

    /** Builds the sticker belrarel from the sticker pages and returns the written file. */
    public static File createStickerBelrarel(Context context, CartStore book, OrderItem data,
            String urlPrefix) throws BelrarelException {
        // Mode 13 builds layered pages and rebuilds each page from page.elements in element order.
        // All other modes rebuild from the separate frame lists and write them in a fixed layer
        // order.
        StickerInfo stickerInfo = data.getStickerInfo(book);

        // mode 13 builds its pages with layers
        Vector<StickerPage> pages;
        if (stickerInfo.mode == 13) {
            pages = stickerInfo.buildPagesWithLayers(context);
        } else {
            pages = stickerInfo.buildPages(context);
        }

        BelrarelWriter belrarelWriter = new BelrarelWriter(context);
        for (int t = 0; t < pages.size(); t++) {
            StickerPage page = pages.get(t);
            // A page whose design file did not load stops the whole export. Nothing is written for
            // any page.
            if (!page.loaded) {
                throw new BelrarelException(
                        PathUtil.concat(android.support.v4.media.a_2.c(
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
                Attr attr = page.document.createAttribute("type");
                // This adds an empty "type" attribute to the page node, replacing any existing
                // value.
                page.pageNode.getAttributes().setNamedItem(attr);

                NodeList childNodes = page.pageNode.getChildNodes();
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node node = childNodes.item(j);
                    if (node.getNodeType() == Node.ELEMENT_NODE &&
                            node.getNodeName().equals("image") &&
                            CountTextFormatter.attributeEquals(node, "type", "background")) {
                        // Every background image on the page takes the sticker title as its file
                        // name.
                        node.getAttributes().getNamedItem("filename").setNodeValue(title);
                    }
                }
                // This loop removes while it moves forward, so the sibling right after a removed
                // textFrame is skipped. Adjacent textFrames can therefore survive.
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node node = childNodes.item(j);
                    if (node.getNodeType() == Node.ELEMENT_NODE &&
                            node.getNodeName().equals("textFrame")) {
                        page.pageNode.removeChild(node);
                    }
                }

                ArrayList<Node> imageNodes = new ArrayList<Node>();
                // The loop walks children from the last index down because nodes are removed while
                // iterating; going forward would shift later indices and skip siblings.
                for (int j = XmlValues.remainingChildren(page.pageNode, Node.ELEMENT_NODE);
                     j >= 0; j--) {
                    Node n = page.pageNode.getChildNodes().item(j);
                    if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("imageFrame")) {
                        imageNodes.add(n);
                    } else if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("image") &&
                            CountTextFormatter.attributeEquals(n, "src", "res:icon")) {

                    } else {
                        continue;
                    }

                    page.pageNode.removeChild(n);
                }

                // Both counters start at -1 and are incremented before use, so the first kind-1
                // element uses index 0 in both imageNodes and pageImages.
                int imageIndex = -1;
                int pageImageIndex = -1;

                for (int j = 0; j < page.elements.size(); j++) {
                    StickerPage.PageElement pageElement = page.elements.get(j);

                    switch (pageElement.kind) {
                        case 1:
                            imageIndex++;
                            pageImageIndex++;
                            StickerPage.ImageFrame imageFrame = (StickerPage.ImageFrame) pageElement;

                            // Frames were collected in reverse document order by the backward
                            // loop, so counting back from the end of the list maps the n-th kind-1
                            // element to the n-th imageFrame in document order. If the page has
                            // more kind-1 elements than imageFrame nodes, get() throws here,
                            // outside the try block.
                            imageFrame.node = imageNodes.get(imageNodes.size() - 1 - imageIndex);
                            // A failure while filling one frame is logged, and that frame is left
                            // off the page; the export continues.
                            try {
                                PageImage image = page.pageImages.get(pageImageIndex);
                                if (image != null) {
                                    imageFrame.appendTo(image);
                                    // A negative cropIndex means no color scheme is applied.
                                    if (image.cropIndex > -1) {
                                        imageFrame.applyColorScheme(image.cropIndex);
                                    }
                                    root.appendChild(imageFrame.node.cloneNode(true));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;

                        case 3:
                            StickerPage.TextFrame textFrame = (StickerPage.TextFrame) pageElement;

                            // Empty text frames are left out of the page entirely.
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
                                root.appendChild(textFrame.node.cloneNode(true));
                            }

                            break;

                        case 2:
                            StickerPage.IconFrame iconFrame = (StickerPage.IconFrame) pageElement;
                            String filename = iconFrame.filename;
                            float fx = iconFrame.posX;
                            float fy = iconFrame.posY;
                            float width = iconFrame.frameWidth;
                            float height = iconFrame.frameHeight;
                            // The icon angle is taken from scale and converted from radians to
                            // degrees like an angle.
                            float angle = iconFrame.scale * 180 / (float) Math.PI;

                            iconFrame.page.document.adoptNode(iconFrame.node);
                            Attr attr1 = iconFrame.page.document.createAttribute("x");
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

                            if (iconFrame.title != null && !iconFrame.title.equals("")) {
                                Node titleNode = iconFrame.page.document
                                        .createAttribute("rotate-flip");
                                String value = iconFrame.title;

                                // The two values rotate180 and rotate180flipx are swapped on
                                // output. Any other value is copied unchanged.
                                if (value.equals("rotate180")) {
                                    value = "rotate180flipx";
                                } else if (value.equals("rotate180flipx")) {
                                    value = "rotate180";
                                }
                                titleNode.setTextContent(value + "");
                                iconFrame.node.getAttributes().setNamedItem(titleNode);
                            }

                            Node imageNode = iconFrame.page.document.createAttribute("id");
                            imageNode.setTextContent(iconFrame.elementId);
                            iconFrame.node.getAttributes().setNamedItem(imageNode);

                            Node fileNode = iconFrame.page.document.createAttribute("filename");
                            fileNode.setTextContent(filename);
                            iconFrame.node.getAttributes().setNamedItem(fileNode);

                            iconFrame.node.getChildNodes();
                            page.document.adoptNode(iconFrame.node.cloneNode(true));
                            root.appendChild(iconFrame.node.cloneNode(true));

                            break;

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

                for (int j = 0; j < page.imageFrames.size(); j++) {
                    StickerPage.ImageFrame imageFrame = page.imageFrames.get(j);
                    PageImage image = page.pageImages.get(j);
                    if (image != null) {
                        imageFrame.appendTo(image);
                        if (image.cropIndex > -1) {
                            imageFrame.applyColorScheme(image.cropIndex);
                        }
                        imageNodes.add(imageFrame.node.cloneNode(true));
                    }
                }

                if (page.iconFrames.size() > 0) {
                    for (StickerPage.IconFrame iconFrame : page.iconFrames) {
                        iconNodes.add(iconFrame.node.cloneNode(true));
                    }
                }

                // Removal runs backward so deleting a child never shifts the index of a child not
                // yet visited. The frames were cloned above before their originals are removed.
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
                    for (StickerPage.TextFrame textFrame : page.textFrames) {
                        if (!textFrame.text.equals("")) {
                            int fontColor = Color
                                    .rgb(textFrame.red, textFrame.green, textFrame.blue);
                            // The text frame with this id is written with an angle of 450; every
                            // other frame uses 0.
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

                // Layer order is fixed: icons with "low" in their id go under the images, icons
                // with "high" go over them, and text goes on top. An icon id containing neither
                // word is never appended. An id containing both words is appended twice, and the
                // second append moves the node rather than copying it.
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
                    page.document.adoptNode(textNodes.get(j));
                    root.appendChild(textNodes.get(j));
                }
            }

            // A page the writer refuses stops the export with a failure message.
            if (!belrarelWriter.addPage(page.pageNode)) {
                throw new BelrarelException(
                        PathUtil.concat(android.support.v4.media.a_2.c(
                                PageRenderer.getStickerTypeName(stickerInfo.mode) + " ")
                                .append(PageRenderer.codeToStickerSize(stickerInfo.mode))
                                .toString(), " 스티커 업로드에 실패 하였습니다."),
                        "스티커 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }

        // urlPrefix is used directly as the path prefix of the saved file, with no separator
        // added. It should therefore end with a separator.
        String belrarelFile = urlPrefix + "belrarel.xml";
        belrarelWriter.save(belrarelFile);
        return new File(belrarelFile);
    }
}
