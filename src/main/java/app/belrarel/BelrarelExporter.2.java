package app.belrarel;

import android.content.Context;
import android.graphics.BitmapFactory;
import upload.ImageUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import app.model.MediaItem;
import app.model.OrderItem;
import app.cart.CartStore;
import app.download2.DiagonalOrder;
import app.print.PhotoInfo;
import app.cydavo.XmlValues;
import app.render.UploadUtils;
import app.render.StoragePaths;
import app.upload.UploadDialog;
import fenralix.app.diagonal.DiagonalDesignData;
import fenralix.app.quanezo.QuaneZoData;
import files.FileUtils;
import util.PathUtil;

/**
 * Writes belrarel page XML for framed designs. addImageFrames fills each frame of a diagonal design
 * and uploads the page; rebuildImageFrames adds image and thumbnail nodes to a four-cut layout and
 * saves it to cutDir.
 */
public class BelrarelExporter {

    /**
     * Each frame with a mediaItem gets an "image" child. The page is then rebuilt in this order:
     * "low" icon items, image frames, "high" icon items. Later siblings are drawn on top, so this
     * order sets the layering.
     */
    public static void addImageFrames(
            Context context,
            CartStore cartStore,
            OrderItem order,
            String thumbDir) throws BelrarelException {
        final DiagonalOrder diagonalOrder = order.getBorderInfo(cartStore);
        final DiagonalDesignData data;

        data = diagonalOrder.toDesignData(context);

        ImageUploader uploader = new ImageUploader(context);

        final String windowType = diagonalOrder.orientation;

        ArrayList<Node> items;
        ArrayList<Node> images;

        items = new ArrayList<>();
        images = new ArrayList<>();


        Element docRoot = (Element) data.pageNode;


        // frames and mediaItems are read by the same index, so mediaItems must be at least as long
        // as frames.
        for (int i = 0; i < data.frames.size(); i++) {

            DiagonalDesignData.FrameItem frame;
            MediaItem mediaItem;

            frame = data.frames.get(i);
            mediaItem = data.mediaItems.get(i);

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
                imageNode = frame.owner.document.createElement("image");

                if (mediaItem.selected) {
                    float mw, mh;


                    x = mediaItem.posX;
                    y = mediaItem.posY;

                    // scaleX and scaleY hold the right and bottom edges, not scale factors. Width
                    // and height are edge minus origin. For example, posX 10 and scaleX 110 give w
                    // = 100.
                    w = mediaItem.scaleX - x;
                    h = mediaItem.scaleY - y;


                    // For "width" orientation the stored edit box is remapped into the first
                    // frame's space. The fields rotation, alpha, pivotY and height are reused as
                    // box coordinates here, and they are overwritten, so running this twice on the
                    // same item shifts it again.
                    if (windowType.equals("width")) {
                        float orgW, orgH, orgX, orgY;
                        float ratioX, ratioY;

                        orgW = mediaItem.rotation;
                        orgH = mediaItem.alpha;
                        orgX = mediaItem.pivotY;
                        orgY = mediaItem.height;


                        bOpt = new BitmapFactory.Options();
                        bOpt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(mediaItem.filePath, bOpt);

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
                        mediaItem.rotation = mh;
                        mw = srcH - orgX;
                        mediaItem.height = mw;

                        mediaItem.alpha = orgY;
                        mediaItem.pivotY = orgW;

                        // Maps source pixels to frame units. If mw equals mh, or orgY equals orgW,
                        // the divisor is zero and the ratio becomes infinite or NaN, which is
                        // written into the XML unchecked.
                        ratioX = frame.owner.frames.get(0).width / (mw - mh);
                        ratioY = frame.owner.frames.get(0).height / (orgY - orgW);


                        mediaItem.posX = frame.owner.frames.get(0).left - mediaItem.rotation * ratioX;
                        mediaItem.scaleX = srcH * ratioX + mediaItem.posX;
                        mediaItem.posY = frame.owner.frames.get(0).top - mediaItem.pivotY * ratioY;
                        mediaItem.scaleY = srcW * ratioY + mediaItem.posY;

                        x = mediaItem.posX;
                        y = mediaItem.posY;
                        w = mediaItem.scaleX - x;
                        h = mediaItem.scaleY - y;
                    }

                    //1 x
                    nproportion = frame.owner.document.createAttribute("x");
                    nproportion.setTextContent("" + x);
                    imageNode.getAttributes().setNamedItem(nproportion);

                    //2 y
                    nproportion = frame.owner.document.createAttribute("y");
                    nproportion.setTextContent("" + y);
                    imageNode.getAttributes().setNamedItem(nproportion);

                    //3 w
                    nproportion = frame.owner.document.createAttribute("width");
                    nproportion.setTextContent("" + w);
                    imageNode.getAttributes().setNamedItem(nproportion);

                    //4 h
                    nproportion = frame.owner.document.createAttribute("height");
                    nproportion.setTextContent("" + h);
                    imageNode.getAttributes().setNamedItem(nproportion);
                }


                //5 라벨링정보로 부터 filename 작성

                nproportion = frame.owner.document.createAttribute("filename");
                // filename and src must share the label + "." + lower-case extension form so the
                // uploaded file matches the reference. Locale.ENGLISH keeps the lower-casing
                // locale independent.
                nproportion.setTextContent(mediaItem.label + "." + mediaItem.getExtension().toLowerCase(Locale.ENGLISH));
                imageNode.getAttributes().setNamedItem(nproportion);

                //6
                nproportion = frame.owner.document.createAttribute("src");
                nproportion.setTextContent(UploadUtils.buildUploadUrl("https://storage.example/ImageStorage/", UploadDialog.uploadFolder) + mediaItem.label + "." + mediaItem.getExtension().toLowerCase(Locale.ENGLISH));
                imageNode.getAttributes().setNamedItem(nproportion);

                //7
                bOpt = new BitmapFactory.Options();
                bOpt.inJustDecodeBounds = true;
                // Decodes bounds only, so just outWidth and outHeight are filled. These are the
                // raw file dimensions, unswapped, even when the swap above ran. If decoding fails
                // the values are -1.
                BitmapFactory.decodeFile(mediaItem.filePath, bOpt);
                srcW = bOpt.outWidth;
                srcH = bOpt.outHeight;


                nproportion = frame.owner.document.createAttribute("src-width");
                nproportion.setTextContent("" + srcW);
                imageNode.getAttributes().setNamedItem(nproportion);

                //8
                nproportion = frame.owner.document.createAttribute("src-height");
                nproportion.setTextContent("" + srcH);
                imageNode.getAttributes().setNamedItem(nproportion);

                //9
                nproportion = frame.owner.document.createAttribute("filter");
                nproportion.setTextContent("color:none");
                imageNode.getAttributes().setNamedItem(nproportion);

                //10
                nproportion = frame.owner.document.createAttribute("align");
                //boolean으로 받아서 처리하자 selected true 일때만 스트레치가 되도록
                if (mediaItem.selected) {
                    nproportion.setTextContent("stretch");
                } else {
                    nproportion.setTextContent("outer");
                }
                imageNode.getAttributes().setNamedItem(nproportion);

                //11 회전
                if (windowType.equals("width")) {
                    // "width" orientation adds a quarter turn. This changes mediaItem.type in
                    // place, so a repeat export adds 90 again. Values outside 0 to 360 match no
                    // case and the attribute is added empty.
                    mediaItem.type = mediaItem.type + 90;
                }

                nproportion = frame.owner.document.createAttribute("rotate-flip");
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

                // imageNode was created in frame.owner.document. It must be adopted into
                // targetDocument before appending, or the DOM rejects the append across documents.
                frame.owner.targetDocument.adoptNode(imageNode);
                frame.node.appendChild(imageNode);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clones are taken now because the originals are removed from the page further down.
            images.add(frame.node.cloneNode(true));
        }


        //새롭게 추가된 아이템 node 정렬

        if (data.iconImages.size() > 0) {
            for (DiagonalDesignData.ImageItem item : data.iconImages) {
                items.add(item.node.cloneNode(true));
            }
        }

        // Only ids containing "low" go first, behind the frames. Ids containing neither "low" nor
        // "high" are dropped from the page.
        for (int i = 0; i < items.size(); i++) {
            String id = ((Element) items.get(i)).getAttribute("id");
            if (id.contains("low")) {
                data.document.adoptNode(items.get(i));
                docRoot.appendChild(items.get(i));
            }
        }

        //기존 item 제거
        for (int i = XmlValues.remainingChildren(data.pageNode, 1); i >= 0; i--) {
            Node node;

            node = data.pageNode.getChildNodes().item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("imageFrame")) {
                    data.pageNode.removeChild(node);
                }
            }
        }

        //imageNode 다시 추가
        for (int i = 0; i < images.size(); i++) {
            data.document.adoptNode(images.get(i));
            docRoot.appendChild(images.get(i));
        }


        for (int i = 0; i < items.size(); i++) {
            String id = ((Element) items.get(i)).getAttribute("id");
            if (id.contains("high")) {
                data.document.adoptNode(items.get(i));
                docRoot.appendChild(items.get(i));
            }
        }

        // Validation runs after the page is fully rebuilt. On failure it throws with a user-facing
        // title and message, and nothing is uploaded.
        if(!uploader.validate(data.pageNode))

        {
            throw new BelrarelException("원목사선액자 업로드에 실패 하였습니다.", "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        uploader.upload(thumbDir + "belrarel.xml");

    }

    /**
     * Frames are numbered in document order, across every book and page, with one shared
     * pageIndex. The nth imageFrame uses itemList.get(n), so itemList needs at least one item per
     * frame.
     */
    public static void rebuildImageFrames(
            Context context,
            CartStore cartStore,
            OrderItem order,
            String thumbDir,
            String cutDir) {
        File belrarel;
        Document document = null;
        String docString = null;
        FileInputStream docStream = null;

        // The four-cut data is loaded once and cached on the order.
        if (order.cachedQuaneZo == null)
            order.cachedQuaneZo = cartStore.loadQuanezoCart(order.id, context);

        final QuaneZoData data;

        data = order.cachedQuaneZo;

        belrarel = new File(PathUtil.join(cutDir, "belrarel.xml"));

        final String fileName = data.fileName;
        final ArrayList<PhotoInfo> itemList = data.items;

        String fpath = StoragePaths.quaneZoXmlPath + fileName;

        try {
            docStream = new FileInputStream(fpath);
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(docStream);

            NamedNodeMap namedNodeMap;

            Node docRoot = document.getDocumentElement();

            NodeList docChilds = docRoot.getChildNodes();

            int pageIndex = 0;
            for (int i = 0; i < docChilds.getLength(); i++) {
                if (docChilds.item(i).getNodeType() == Node.ELEMENT_NODE) {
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

                                                frameWidth = Float.parseFloat(namedNodeMap.getNamedItem("width").getTextContent());
                                                frameHeight = Float.parseFloat(namedNodeMap.getNamedItem("height").getTextContent());
                                                frameX = Float.parseFloat(namedNodeMap.getNamedItem("x").getTextContent());
                                                frameY = Float.parseFloat(namedNodeMap.getNamedItem("y").getTextContent());


                                                item = itemList.get(pageIndex);

                                                final Element imageNode = document.createElement("image");
                                                // The image name uses the 0-based index with four
                                                // digits ("pp_0000.jpg" for the first frame). The
                                                // thumbnail further down uses the index after
                                                // increment, with two digits ("01_preview.jpg" for
                                                // the same frame).
                                                String imgSrc = String.format("%04d.", pageIndex);

                                                imageNode.setAttribute("filename", "pp_" + imgSrc + item.getFileExtension().toLowerCase(Locale.ENGLISH));
                                                imageNode.setAttribute("src", UploadUtils.buildUploadUrl("https://storage.example/ImageStorage/", UploadDialog.uploadFolder) + "pp_" + String.format("%04d.", pageIndex) + item.getFileExtension().toLowerCase(Locale.ENGLISH));
                                                //선택 이미지 너비, 높이
                                                imageNode.setAttribute("src-width", Integer.toString(item.getWidth()));
                                                imageNode.setAttribute("src-height", Integer.toString(item.getHeight()));

                                                float procWidth = 0f, procHeight = 0f;
                                                // 선택 이미지 배율

                                                //bounding 박스 좌표 체크
                                                procWidth = frameWidth / (item.cropRight - item.cropLeft);
                                                procHeight = frameHeight / (item.cropBottom - item.cropTop);

                                                width = item.getOrientedWidth() * procWidth;
                                                height = item.getOrientedHeight() * procHeight;

                                                // Moves the image so that the crop's top-left corner
                                                // lands on the frame's origin.
                                                nx = frameX - (item.cropLeft * procWidth);
                                                ny = frameY - (item.cropTop * procHeight);

                                                imageNode.setAttribute("x", Float.toString(nx));
                                                imageNode.setAttribute("y", Float.toString(ny));
                                                imageNode.setAttribute("width", Float.toString(width));
                                                imageNode.setAttribute("height", Float.toString(height));

                                                imageNode.setAttribute("angle", "0.0");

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

                                                imageNode.setAttribute("align", "stretch");
                                                imageNode.setAttribute("filter", "color:none");

                                                node.appendChild(imageNode);

                                                thumb = document.createElement("thumbnail");
                                                // The pre-increment here moves pageIndex on to the
                                                // next frame, so this must stay the last use of
                                                // pageIndex for this frame.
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
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");


            StreamResult xmlwrite = new StreamResult(new StringWriter());

            DOMSource source = new DOMSource(document);
            try {
                transformer.transform(source, xmlwrite);
            } catch (TransformerException te) {
                te.printStackTrace();
            }

            String sxml = xmlwrite.getWriter().toString();
            // The declaration is omitted by the transformer and prepended by hand, so exactly one
            // declaration appears, with a fixed UTF-8 label.
            sxml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sxml;
            docString = sxml;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // The stream is closed here instead of in a finally block. An unchecked exception above
        // skips this close.
        if (docStream != null) {
            try {
                docStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If the read or parse failed, docString is still null, and getBytes throws
        // NullPointerException. getBytes also uses the platform default charset, not necessarily
        // the declared UTF-8.
        try {
            if (!FileUtils.exists(belrarel)) {
                belrarel.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(belrarel);
            out.write(docString.getBytes());
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }


    }

}
