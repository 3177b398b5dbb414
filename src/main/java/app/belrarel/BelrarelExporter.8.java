package app.belrarel;

import android.content.Context;
import android.graphics.BitmapFactory;
import app.printsquare.ErrorLog;

import app.network.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import app.model.MediaItem;
import app.model.ContentGroup;
import app.model.BookParser2;
import app.model.ReaderSettings;

import app.render.UploadUtils;

import app.upload.UploadDialog;
import app.printsquare.BelrarelWriter;
import app.cydavo.PackInfo;
import app.cydavo.CydaVoCatalog;
import app.cydavo.XmlValues;
import app.print.PhotoInfo;
import app.cart.CartStore;
import app.cart.CydaVoThemeDbAdapter;
import app.model.OrderItem;
import app.render.PageRenderer;
import app.galrilio.ui.PageImage;
import app.photoframe.PhotoFrameOrder;
import fenralix.app.newphotoframe.PhotoFrame;
import fenralix.app.photocard.PhotoCardPage;
import fenralix.app.photobook.PhotoBookRegistry;
import util.CountTextFormatter;

/**
 * Builds print-order XML for photo cards, photo frames and photo packs; each method writes its
 * result to projectDir + "belrarel.xml", so projectDir must end with a path separator.
 */
public class BelrarelExporter {

    /**
     * Every card page must have a background; a page without one, or one the writer rejects,
     * aborts the whole export with a BelrarelException before any file is written.
     */
    public static File createBelrarelFile(Context context, CartStore cartStore, OrderItem cartItem, String projectDir)
            throws BelrarelException {
        Vector<PhotoCardPage> photoCardPages = cartItem.getPrintItemInfo(cartStore).getPhotoCards(context);
        BelrarelWriter belrarelWriter = new BelrarelWriter(context);
        for (int pageIndex = 0; pageIndex < photoCardPages.size(); ++pageIndex) {
            PhotoCardPage photoCardPage = photoCardPages.get(pageIndex);
            if (photoCardPage.hasBackground == false) {
                throw new BelrarelException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }

            // index drives the set and sheet numbers in the impo-j block below, so it must be set
            // before that block is built.
            photoCardPage.index = pageIndex;

            ArrayList<Node> imageFrames = new ArrayList<>();
            ArrayList<Node> iconFrames = new ArrayList<>();
            Element sheetElem = (Element) photoCardPage.sourceNode;
            {
                // The attribute is created with no value, so the sheet gets an empty "type"
                // attribute, replacing any existing one.
                Attr attr = photoCardPage.document.createAttribute("type");
                photoCardPage.sourceNode.getAttributes().setNamedItem(attr);
            }
            for (int photoIndex = 0; photoIndex < photoCardPage.frames.size(); ++photoIndex) {
                final PhotoCardPage.ImageFrame imageFrame = photoCardPage.frames.get(photoIndex);
                // images is read at the same position as frames, so both lists must be the same
                // length; a null entry leaves that frame empty and it is not re-added.
                PageImage pageImage = photoCardPage.images.get(photoIndex);
                if (pageImage != null) {
                    try {
                        if (pageImage.flipped) {
                            float cropOffsetX = 0, cropOffsetY = 0, cropWidth, cropHeight;

                            // 테두리 색상이 지정된 경우 테두리 두께만큼 안쪽으로 줄인다.
                            if (pageImage.cropIndex > -1) {
                                // 4.55 is half of 9.1: the frame shrinks by 4.55 on each side,
                                // e.g. a 100 x 60 frame at (10, 20) becomes 90.9 x 50.9 at (14.55,
                                // 24.55).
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
                        // For a flipped image the same inset is applied to its crop box, measured
                        // from cropLeft/cropTop to endX/endY.
                        Element imageNode = imageFrame.owner.document.createElement("image");
                        if (pageImage.flipped) {
                            float cropOffsetX = 0, cropOffsetY = 0, cropWidth, cropHeight;

                            if (pageImage.cropIndex > -1) {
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
                            // memo plus the lower-cased extension is both the stored file name and
                            // the last part of the upload URL; Locale.ENGLISH keeps the case
                            // change independent of the device locale.
                            attrFileName.setTextContent(pageImage.memo + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
                            imageNode.getAttributes().setNamedItem(attrFileName);
                        }
                        {
                            Attr attrSrc = imageFrame.owner.document.createAttribute("src");
                            attrSrc.setTextContent(UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder)
                                    + pageImage.memo + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
                            imageNode.getAttributes().setNamedItem(attrSrc);
                        }
                        // inJustDecodeBounds reads only the size without decoding pixels; if the
                        // file cannot be read, outWidth and outHeight stay -1 and are written as
                        // is.
                        BitmapFactory.Options option = new BitmapFactory.Options();
                        option.inJustDecodeBounds = true;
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
                            // A flipped image is stretched into its explicit crop box; otherwise
                            // it is aligned "outer" with no box.
                            if (pageImage.flipped) {
                                attrAlign.setTextContent("stretch");
                            } else {
                                attrAlign.setTextContent("outer");
                            }
                            imageNode.getAttributes().setNamedItem(attrAlign);
                        }
                        {
                            Attr attrFip = imageFrame.owner.document.createAttribute("rotate-flip");
                            // Only 0, 90, 180 and 270 are mapped; any other value leaves
                            // rotate-flip with an empty value.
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
                        ErrorLog.log("Error ="  , ex,
                                "Error");
                    }
                    // cropIndex indexes PhotoBookRegistry.paletteNames, so it must be within that
                    // array; -1 means no border colour.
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
                                // Only the first rect child of the frame gets the border style.
                                break;
                            }
                        }
                    }
                    // A deep copy is kept because the original frame is removed from the sheet
                    // below and the copy is appended back.
                    imageFrames.add(imageFrame.node.cloneNode(true));
                }
            }
            if (photoCardPage.icons.size() > 0) {
                for (PhotoCardPage.IconImage icon : photoCardPage.icons) {
                    iconFrames.add(icon.node.cloneNode(true));
                }
            }

            // The loop walks backwards so removing a child does not shift the indexes still to be
            // visited.
            for (int nodeIndex = XmlValues.remainingChildren(photoCardPage.sourceNode, 1); nodeIndex >= 0; --nodeIndex) {
                Node childNode = photoCardPage.sourceNode.getChildNodes().item(nodeIndex);
                boolean imageFrameElement = (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("imageFrame"));
                // Only icon images whose src matches "res:icon" are removed; other image elements
                // stay on the sheet.
                boolean iconImageElement = (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("image") &&
                        CountTextFormatter.hasAttributeValue(childNode, "src", "res:icon"));

                if (imageFrameElement || iconImageElement) {
                    photoCardPage.sourceNode.removeChild(childNode);
                }
            }

            // 쪽수 정보
            // g = 세트 번호, i = 세트 안의 용지 번호, r = 0
            // count = 총페이지, w = 너비, h = 높이

            Node impoElement = photoCardPage.document.createElement("impo-j");
            {
                // Two cards share a set: index 0 gives g=1,i=1; index 1 gives g=1,i=2; index 2
                // gives g=2,i=1.
                String jsonText = "{" +
                        "\"g\":" + "\"" + (photoCardPage.index / 2 + 1) + "\"," +
                        "\"i\":" + "\"" + (photoCardPage.index % 2 + 1) + "\"," +
                        "\"r\":" + "\"" + 0 + "\"," +
                        "\"count\":" + "\"" + photoCardPage.count + "\"," +
                        "\"w\":" + "\"" + photoCardPage.getWidth() + "\"," +
                        "\"h\":" + "\"" + photoCardPage.getHeight() + "\"" +
                        "}";
                // The CDATA markers are set as plain text, so the DOM serializer escapes them
                // rather than writing a CDATA section.
                impoElement.setTextContent("<![CDATA[" + jsonText + "]]>");
                // impo-j goes in as the first child, ahead of all remaining content.
                sheetElem.insertBefore(impoElement, sheetElem.getFirstChild());
            }

            // Layering order: icons whose id contains "low" first, then the image frames, then
            // icons whose id contains "high"; later children are drawn on top.
            for (int index = 0; index < iconFrames.size(); ++index) {
                Node node = iconFrames.get(index);
                // An id containing both "low" and "high" would be appended twice; an id with
                // neither is dropped.
                if (((Element) node).getAttribute("id").contains("low")) {
                    sheetElem.appendChild(iconFrames.get(index));
                }
            }
            for (int index = 0; index < imageFrames.size(); ++index) {
                sheetElem.appendChild(imageFrames.get(index));
            }
            for (int index = 0; index < iconFrames.size(); ++index) {
                Node node = iconFrames.get(index);
                if (((Element) node).getAttribute("id").contains("high")) {
                    sheetElem.appendChild(iconFrames.get(index));
                }
            }
            if (belrarelWriter.upload(photoCardPage.sourceNode) == false) {
                throw new BelrarelException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }


        // The XML is written only after every page has been uploaded.
        String xmlPath = projectDir + "belrarel.xml";
        belrarelWriter.writeFile(xmlPath);
        return new File(xmlPath);
    }

    /**
     * Same layout as the photo card export but for a single frame sheet: no background check, no
     * border, no icons and no impo-j block.
     */
    public static void writePhotoFrameXml(Context context, CartStore cartStore, OrderItem cartItem, String projectDir) throws BelrarelException {
        PhotoFrameOrder filterInfo = cartItem.getFilterInfo(cartStore);
        PhotoFrame frame = filterInfo.createFrame(context);

        BelrarelWriter belrarelWriter = new BelrarelWriter(context);

        ArrayList<Node> imageFrames = new ArrayList<>();
        ArrayList<Node> iconImages = new ArrayList<>();
        ArrayList<String> iconUrls = new ArrayList<>();
        ArrayList<String> iconFiles = new ArrayList<>();
        Element sheetElem = (Element) frame.sourceNode;
        for (int index = 0; index < frame.frames.size(); index++) {
            PhotoFrame.PhotoFrameSlot slot = frame.frames.get(index);
            // mediaItems is read at the same position as frames, so it must be at least as long; a
            // null entry leaves the slot out.
            MediaItem media = frame.mediaItems.get(index);
            if (media != null) {
                try {
                    Element imageNode = slot.owner.document.createElement("image");
                    if (media.selected) {
                        float cropOffsetX, cropOffsetY, cropWidth, cropHeight;
                        // For 0 or 180 the box is taken as is; for 90 or 270 width and height
                        // swap. posX/scaleX hold the start and posY/scaleY the end, e.g. 10, 20,
                        // 110, 80 gives 100 x 60, or 60 x 100 when turned.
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
                            Attr attrX = slot.owner.document.createAttribute("x");
                            attrX.setTextContent("" + cropOffsetX);
                            imageNode.getAttributes().setNamedItem(attrX);
                        }
                        {
                            Attr attrY = slot.owner.document.createAttribute("y");
                            attrY.setTextContent("" + cropOffsetY);
                            imageNode.getAttributes().setNamedItem(attrY);
                        }
                        {
                            Attr attrWidth = slot.owner.document.createAttribute("width");
                            attrWidth.setTextContent("" + cropWidth);
                            imageNode.getAttributes().setNamedItem(attrWidth);
                        }
                        {
                            Attr attrHeight = slot.owner.document.createAttribute("height");
                            attrHeight.setTextContent("" + cropHeight);
                            imageNode.getAttributes().setNamedItem(attrHeight);
                        }
                    }
                    {
                        Attr attrFileName = slot.owner.document.createAttribute("filename");
                        attrFileName.setTextContent(media.label + "." + media.getExtension().toLowerCase(Locale.ENGLISH));
                        imageNode.getAttributes().setNamedItem(attrFileName);
                    }
                    {
                        Attr attrSrc = slot.owner.document.createAttribute("src");
                        attrSrc.setTextContent(UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder)
                                + media.label + "." + media.getExtension().toLowerCase(Locale.ENGLISH));
                        imageNode.getAttributes().setNamedItem(attrSrc);
                    }
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    option.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(media.filePath, option);
                    int imageWidth = option.outWidth;
                    int imageHeight = option.outHeight;
                    {
                        Attr attrSrcWidth = slot.owner.document.createAttribute("src-width");
                        attrSrcWidth.setTextContent("" + imageWidth);
                        imageNode.getAttributes().setNamedItem(attrSrcWidth);
                    }
                    {
                        Attr attrSrcHeight = slot.owner.document.createAttribute("src-height");
                        attrSrcHeight.setTextContent("" + imageHeight);
                        imageNode.getAttributes().setNamedItem(attrSrcHeight);
                    }
                    {
                        Attr attrFilter = slot.owner.document.createAttribute("filter");
                        attrFilter.setTextContent("color:none");
                        imageNode.getAttributes().setNamedItem(attrFilter);
                    }
                    {
                        Attr attrAlign = slot.owner.document.createAttribute("align");
                        if (media.selected) {
                            attrAlign.setTextContent("stretch");
                        } else {
                            attrAlign.setTextContent("outer");
                        }
                        imageNode.getAttributes().setNamedItem(attrAlign);
                    }
                    {
                        Attr attrFip = slot.owner.document.createAttribute("rotate-flip");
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
                    ErrorLog.log("Error =" , ex,
                            "Error");
                }
                // The slot is copied even if building its image failed and was only logged.
                imageFrames.add(slot.node.cloneNode(true));
            }
        }

        for (int nodeIndex = XmlValues.remainingChildren(frame.sourceNode, 1); nodeIndex >= 0; --nodeIndex) {
            Node childNode = frame.sourceNode.getChildNodes().item(nodeIndex);
            if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("imageFrame")) {
                frame.sourceNode.removeChild(childNode);
            }
        }

        for (int index = 0; index < imageFrames.size(); ++index) {
            // adoptNode moves the copy into the frame's document before it is appended, which DOM
            // requires if the slot came from another document.
            frame.document.adoptNode(imageFrames.get(index));
            sheetElem.appendChild((imageFrames.get(index)));
        }

        if (belrarelWriter.upload(frame.sourceNode) == false) {
            String message = PageRenderer.getFrameTypeLabel(filterInfo.quantity) + " " + filterInfo.title
                    + " 업로드에 실패 하였습니다.";
            throw new BelrarelException(message, "액자 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        String xmlPath = projectDir + "belrarel.xml";
        belrarelWriter.writeFile(xmlPath);
    }

    /**
     * Uploads the cover, then the thumbnail, then each page; the first upload that fails stops the
     * rest with a BelrarelException.
     */
    public static void uploadCydaVo(Context context, CartStore cartStore, OrderItem cartItem, String skinPath, String projectDir)
            throws BelrarelException {

        ContentGroup item = cartStore.loadCydaVo(cartItem.id);
        CydaVoThemeDbAdapter database = new CydaVoThemeDbAdapter(context);
        database.open();
        ReaderSettings settings = database.getTheme(item.order);
        // The theme is read before the helper is closed, so the database is not needed afterwards.
        database.helper.close();
        // The parts are joined with "^" in this order to form the key given to loadSkinSet.
        String directory = settings.encoding + "^" + settings.lastBookPath + "^" + settings.fontName;
        CydaVoCatalog packCatalog = new CydaVoCatalog(context, item.label);
        PackInfo selectedSkin = packCatalog.loadSkinSet(settings.volume, directory, context);
        ArrayList<BookParser2> pages = new ArrayList<>();
        pages = PageRenderer.loadPackResources(selectedSkin, settings, new ArrayList<>(), context);
        BelrarelWriter belrarelWriter = new BelrarelWriter(context);

        int photoIndex = 0;
        // An empty cover path skips the cover; the cover takes the first photo only when its skin
        // has a photo slot.
        if (selectedSkin.cover.path.equals("") == false) {
            PhotoInfo coverPhoto = null;
            if (selectedSkin.cover.hasPhoto) {
                coverPhoto = item.items.get(photoIndex);
                photoIndex++;
            }
            Node coverNode = CydaVoCatalog.prepareBookPage(settings.volume, skinPath, selectedSkin.cover.path, coverPhoto, 0);
            if (belrarelWriter.upload(coverNode) == false) {
                // lastBookPath "H" picks the tin-case text; any other value picks the soft-case
                // text.
                String message = settings.lastBookPath.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new BelrarelException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n" +
                        "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

            }
        }
        if (selectedSkin.thumbnail.path.equals("") == false) {
            Node thumbnailNode = CydaVoCatalog.prepareBookPage(settings.volume, skinPath, selectedSkin.thumbnail.path, null, -1);
            if (belrarelWriter.upload(thumbnailNode) == false) {
                String message = settings.lastBookPath.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new BelrarelException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n" +
                        "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

            }
        }

        for (int pageIndex = 0; pageIndex < pages.size(); ++pageIndex) {
            BookParser2 pageInfo = pages.get(pageIndex);
            Node sheetElem = null;
            // Skin pages repeat in a cycle, e.g. with 3 items, page 4 uses item 1; an empty item
            // list causes a division by zero.
            int resultIndex = pageIndex % selectedSkin.items.size();
            // 짝수 페이지에만 사진을 넣는다.
            if (pageIndex % 2 == 0) {
                // Each even page takes the next photo, so item.items must hold one photo per even
                // page plus one for the cover if it has a photo, or this lookup fails.
                PhotoInfo photoItem = item.items.get(photoIndex);
                sheetElem = CydaVoCatalog.prepareBookPage(settings.volume, skinPath, selectedSkin.items.get(resultIndex).path, photoItem, photoIndex);
                photoIndex++;
            } else {
                sheetElem = CydaVoCatalog.prepareBookPage(settings.volume, skinPath, selectedSkin.items.get(resultIndex).path, null, -1);
            }

            if (belrarelWriter.upload(sheetElem) == false) {
                String message = settings.lastBookPath.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new BelrarelException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n" +
                        "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }
        String xmlPath = projectDir + "belrarel.xml";
        belrarelWriter.writeFile(xmlPath);
    }
}
