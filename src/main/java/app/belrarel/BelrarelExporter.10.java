package app.belrarel;

import android.content.Context;
import android.graphics.BitmapFactory;
import app.printsquare.ErrorLog;
import app.printsquare.BelrarelWriter;

import app.network.MiscUtils;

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
import javax.xml.transform.Result;
import javax.xml.transform.Source;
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
import app.model.TumblerBook;

import app.render.UploadUtils;

import app.upload.UploadDialog;

import app.cart.CartStore;
import app.model.OrderItem;
import app.print.PhotoInfo;
import app.cydavo.XmlValues;
import util.PathUtil;
import files.FileUtils;
import paths.PathResolver;
import app.galrilio.ui.PageImage;
import fenralix.app.photobook.PhotoBookRegistry;
import fenralix.app.transparentphotocard.PhotoCardLoader;

public class BelrarelExporter {

    public static File createBelrarelFile2(Context con, CartStore cart, OrderItem poster, String outPath) throws BelrarelException {
        File xmlFile = null;
        Vector<PhotoCardLoader> svg_vector = poster.getItemInfo(cart).load(con);

        BelrarelWriter pw = new BelrarelWriter(con);

        for (int i = 0; i < svg_vector.size(); i++) {

            PhotoCardLoader avg_loader = svg_vector.get(i);

            // One unloaded design aborts the whole export, including pages that were already
            // prepared.
            if (!avg_loader.loaded)
                throw new BelrarelException("투명포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

            // pageIndex follows the position in svg_vector and feeds the "g" value of impo-j as
            // pageIndex + 1.
            avg_loader.pageIndex = i;

            // frame and icon nodes, re-appended to the page in layer order
            ArrayList<Node> framaNodes = new ArrayList<>();
            ArrayList<Node> iconNodes = new ArrayList<>();

            Element page = (Element) avg_loader.pageNode;
            // The type attribute is added with no value set.
            Attr pageType = avg_loader.document.createAttribute("type");
            avg_loader.pageNode.getAttributes().setNamedItem(pageType);

            for (int p_i = 0; p_i < avg_loader.frames.size(); p_i++) {

                PhotoCardLoader.ImageFrameItem image = avg_loader.frames.get(p_i);
                PageImage pi = avg_loader.pageImages.get(p_i);

                if (pi != null) {
                    try {

                        // For flipped photos the frame's own x/y/width/height are rewritten. When
                        // a palette colour is chosen (cropIndex > -1), they are inset by bleed on
                        // every side. For example, left 10 and width 100 become x 14.55 and width
                        // 90.9.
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

                        // The new image uses the same inset rule, but its box comes from pi.endX,
                        // pi.endY, pi.cropLeft and pi.cropTop rather than from the frame. Width is
                        // endY - endX and height is cropTop - cropLeft.
                        if (pi.flipped) {
                            float cell_w = (pi.endY - pi.endX);
                            float cell_h = (pi.cropTop - pi.cropLeft);

                            float bleed = 4.55f;
                            float image_x = pi.endX;
                            float image_y = pi.cropLeft;
                            float image_w = cell_w;
                            float image_h = cell_h;

                            if (pi.cropIndex > -1) {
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
                        // The filename and the src tail are both built from pi.memo plus the
                        // lower-cased extension, so they always name the same file.
                        fileName.setTextContent(pi.memo + "." + pi.getExtension().toLowerCase(Locale.ENGLISH));
                        new_ImageNode.getAttributes().setNamedItem(fileName);

                        Attr src = avg_loader.document.createAttribute("src");
                        String folder = UploadDialog.folder;
                        src.setTextContent(UploadUtils.buildUploadUrl("https://uploads.example/assets/", UploadDialog.folder) + pi.memo + "." + pi.getExtension().toLowerCase(Locale.ENGLISH));
                        new_ImageNode.getAttributes().setNamedItem(src);

                        BitmapFactory.Options photo_bound = new BitmapFactory.Options();
                        // Only the header is read to get pixel dimensions for src-width and
                        // src-height; no bitmap is kept.
                        photo_bound.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(pi.name, photo_bound);

                        int photo_width = photo_bound.outWidth;
                        int photo_height = photo_bound.outHeight;

                        String[] splitedPhotoExtention = pi.name.toLowerCase().split("\\.");
                        // The extension is the text after the last dot of pi.name. A name without
                        // a dot yields the whole lower-cased name, which then never equals "png".
                        String photo_extention = splitedPhotoExtention[splitedPhotoExtention.length - 1];

                        // PNG photos get the white spot-colour layer. Other formats do not.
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
                        // Flipped photos are stretched to the box set above. Others use "outer"
                        // alignment with no box attributes.
                        image_align.setTextContent(pi.flipped ? "stretch" : "outer");
                        new_ImageNode.getAttributes().setNamedItem(image_align);

                        Attr image_rotate = avg_loader.document.createAttribute("rotate-flip");
                        // Only 0, 90, 180 and 270 set a value. Any other type2 leaves rotate-flip
                        // present but with empty text.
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
                        ErrorLog.error("Error =", e, "Error");

                    }


                    // cropIndex indexes PhotoBookRegistry.paletteNames and fills the frame's rect
                    // with that colour. Only the first rect child is restyled because of the
                    // break.
                    if (pi.cropIndex > -1) {
                        NodeList childs = image.node.getChildNodes();
                        for (int di = 0; di < childs.getLength(); di++) {
                            Node node = childs.item(di);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("rect")) {
                                // The same palette name is used for both fill and stroke.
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

                    // The clone is taken after the image child and rect style were added, so it
                    // carries them. It must be taken before the loop at 254 removes the original
                    // imageFrame from the page.
                    Node node = image.node.cloneNode(true);
                    framaNodes.add(node);

                }


            }

            // Icons are cloned regardless of their id. Only "low" and "high" ones are placed back
            // further down.
            if (avg_loader.icons.size() > 0) {
                for (PhotoCardLoader.IconItem icon : avg_loader.icons) {
                    iconNodes.add(icon.node.cloneNode(true));
                }
            }

            // This walks the page's children from the end backwards, so removing a node does not
            // shift the indices still to be visited. Frames and "res:icon" images are removed here
            // because their clones in framaNodes and iconNodes are re-appended below in a fixed
            // layer order.
            for (int child_i = XmlValues.remainingChildren(avg_loader.pageNode, 1); child_i >= 0; child_i--) {
                Node node = avg_loader.pageNode.getChildNodes().item(child_i);

                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame")) {
                    avg_loader.pageNode.removeChild(node);
                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") && PathUtil.attributeEquals(node, "src", "res:icon")) {
                    avg_loader.pageNode.removeChild(node);
                } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") && PathUtil.attributeEquals(node, "src", "res:background")) {
                    // A "res:background" image stays in place. It only gains the spot colour when
                    // its filename ends in png, and it must carry a filename attribute.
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
            // The CDATA markers are part of the string passed to setTextContent, so they become
            // element text.
            String jsonstr = "<![CDATA[{\"g\":\"" + (avg_loader.pageIndex + 1) + "\",\"i\":\"" + 1 + "\",\"r\":\"0\",\"count\":\"" + avg_loader.count + "\",\"w\":\"" + avg_loader.getPageWidth() + "\",\"h\":\"" + avg_loader.getPageHeight() + "\"}]]>";
            jsonData.setTextContent(jsonstr);
            // The impo-j element goes before every other child so it leads the page. For pageIndex
            // 0 and count 3, the JSON holds "g":"1", "i":"1" and "count":"3", plus the page width
            // and height.
            page.insertBefore(jsonData, page.getFirstChild());

            // Layer order on the page is: "low" icons, then all frames, then "high" icons, each
            // appended after whatever survived the removal loop. An icon whose id contains neither
            // word is never re-added, and one containing both is appended twice, and the second
            // append moves the same node.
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

            for (int i_ = 0; i_ < framaNodes.size(); i_++) {
                page.appendChild(framaNodes.get(i_));
            }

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

            // The page is checked once per copy in avg_loader.count, and a single false result
            // aborts the whole export with the sticker-design message. A count of 0 skips
            // validation for this page entirely.
            for (int c_i = 0; c_i < avg_loader.count; c_i++) {
                if (!pw.validate(avg_loader.pageNode))
                    throw new BelrarelException("투명포토카드 업로드에 실패 하였습니다.", "스티커 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }


        }

        // outPath is concatenated directly, so it has to end with a path separator.
        String fileNameTemp = outPath + "belrarel.xml";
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

        // The product is loaded once and kept on the order for later calls.
        if (targetOrder.cachedPoster == null) {
            targetOrder.cachedPoster = cart.loadTumblerProduct(targetOrder.id, con);
        }
        svg_rewitePageData = targetOrder.cachedPoster;

        Document belrarelDocument = null;
        String svg_string_temp;

        // poster_path is concatenated directly and needs a trailing separator.
        String belrarel_path = poster_path + belrarel_name;
        String path = svg_rewitePageData.path;

        ArrayList<PhotoInfo> svg_photo_Data = svg_rewitePageData.pendingIcons;
        FileInputStream fin = null;

        try {
            String docfile = path;
            fin = new FileInputStream(PathResolver.resolve(docfile));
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

                                    // Every imageFrame needs width, height, x, y and angle
                                    // attributes; angle is copied at 410.
                                    float cell_w = Float.parseFloat(childNode.getAttributes().getNamedItem("width").getTextContent());
                                    float cell_h = Float.parseFloat(childNode.getAttributes().getNamedItem("height").getTextContent());

                                    float cell_x = Float.parseFloat(childNode.getAttributes().getNamedItem("x").getTextContent());
                                    float cell_y = Float.parseFloat(childNode.getAttributes().getNamedItem("y").getTextContent());

                                    PhotoInfo image = svg_photo_Data.get(c_idx);

                                    Element photo = belrarelDocument.createElement("image");
                                    // Names are zero-based and four digits wide: the first photo
                                    // is pp_0000.jpg when its extension is JPG.
                                    photo.setAttribute("filename", "pp_" + String.format("%04d.", c_idx) + image.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    String folder = UploadDialog.folder;
                                    photo.setAttribute("src", UploadUtils.buildUploadUrl("https://uploads.example/assets/", UploadDialog.folder) + "pp_" + String.format("%04d.", c_idx) + image.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    photo.setAttribute("src-width", Integer.toString(image.getWidth()));
                                    photo.setAttribute("src-height", Integer.toString(image.getHeight()));

                                    // The crop rectangle is mapped onto the cell, and the whole
                                    // oriented image is scaled and shifted by the same factors.
                                    // For example, take a cell of 200x100 at (10,20) and a crop
                                    // from x 50 to 150 and y 0 to 50. Then scaleX and scaleY are
                                    // both 2. An oriented width of 300 gives 600, and offsetX is
                                    // 10 - 50*2 = -90. A zero-size crop divides by zero and yields
                                    // Infinity or NaN.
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
                                    photo.setAttribute("angle", childNode.getAttributes().getNamedItem("angle").getTextContent());

                                    // Rotations other than 90, 180 and 270 fall back to "none".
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
                                    // ++c_idx runs here, after the filename was built, so
                                    // thumbnails are one-based. The photo pp_0000 pairs with
                                    // thumbnail/01_preview.jpg. outputDir is concatenated
                                    // directly.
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

                // The transformer's own declaration is suppressed because a fixed UTF-8
                // declaration is prepended at 472.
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
            // On read or parse failure the string is set to null before the write step below.
            svg_string_temp = null;
        } catch (ParserConfigurationException pe) {
            pe.printStackTrace();
            svg_string_temp = null;
        } catch (SAXException sae) {
            sae.printStackTrace();
            svg_string_temp = null;
        }

        // The input stream is closed on every path that reached the try, including parse failures.
        if (fin != null) {
            try {
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            File file = new File(belrarel_path);
            // An existing file is overwritten by the stream below, not appended to.
            if (!FileUtils.exists(file))
                file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(svg_string_temp.getBytes());
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
