package app.belrarel;

import android.content.Context;

import androidx.lifecycle.g0_2;
import book.PageData;
import app.cart.CartStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import app.model.OrderItem;
import org.w3c.dom.Node;
import fenralix.app.instagrambook.BookPage;
import fenralix.app.instagrambook.BookPage.ImageFrame;
import fenralix.app.instagrambook.BookPage.TextFrame;
import fenralix.app.instagrambook.InstagramBook;
import app.render.PageRenderer;
import util.CountTextFormatter;
import util.NodeAttributes;
import app.printsquare.BelrarelWriter;
import app.cydavo.XmlValues;

/**
 * 인스타북 페이지 노드를 수정하여 BelrarelWriter로 belrarel.xml을 생성한다.
 */
public class BelrarelExporter {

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
        int pageStyle = instaBook.pageStyle;
        Vector<BookPage> pages = instaBook.buildPages(
                context,
                true,
                false
        );

        // ─── 2단계: BelrarelWriter 초기화 ───
        BelrarelWriter writer = new BelrarelWriter(context);

        for (int i = 0; i < pages.size(); i++) {
            BookPage page = pages.get(i);

            // 디자인 파일을 불러오지 못한 페이지
            if (page.loaded == false) {
                // The message label depends on the cover code from getCoverTypeCode2: the "H" code
                // selects the first text and every other code selects the second.
                throw new BelrarelException(instaBook.dateLine + " " + PageRenderer.getSizeLabel3(instaBook.pageSize)
                        + ((PageRenderer.getCoverTypeCode2(instaBook.pageSize).equals("H"))
                        ? " 소프트커버 인스타북 업로드에 실패 하였습니다."
                        : " 하드커버 인스타북 업로드에 실패 하였습니다."),
                        "인스타북 디자인 파일을 찾을 수 없습니다.\n" +
                                "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }

            // S 타입 표지: 페이지 가운데 근처의 이미지 프레임을 6만큼 왼쪽으로 넓힌다
            if(PageRenderer.getCoverTypeCode2(instaBook.pageSize).equals("S") && page.pageType == 1) {
                for (int j = 0; j < page.imageFrames.size(); j++) {
                    ImageFrame bp = (ImageFrame)page.imageFrames.get(j);
                    float mpageW = page.getPageWidth() / 2;

                    if(bp != null) {
                        // This applies to frames whose x lies less than 20 to the right of the
                        // page centre, and to every frame left of it. Moving x left by 6 and
                        // adding 6 to the width keeps the right edge fixed.
                        if((bp.x - mpageW) < 20) {
                            bp.x -= 6;
                            bp.width += 6;
                        }
                    }
                }
            }

            if(page.pageType != 1 && page.pageType != 3) {

                ArrayList updateImageList = new ArrayList();
                ArrayList updateImageNodeList = new ArrayList();
                ArrayList updateTextList = new ArrayList();
                ArrayList updateTextNodeList = new ArrayList();

                // The frame nodes are cloned before the originals are removed from pageNode below,
                // so the edited copies survive the removal and are re-inserted afterwards.
                updateImageList.add(page.backgroundNode.cloneNode(true));

                for (int j = 0; j < page.imageFrames.size(); j++) {
                    ImageFrame bp = (ImageFrame) page.imageFrames.get(j);
                    PageData mpd = page.pageDataList.get(j);

                    // Frames are clamped to start at or after 0 and to be no larger than the page.
                    // Only the size is capped, so x + width can still run past the page edge.
                    if (bp.y < 0) bp.y = 0;
                    if (bp.x < 0) bp.x = 0;
                    if (bp.height > page.getPageHeight()) bp.height = page.getPageHeight();
                    if (bp.width > page.getPageWidth()) bp.width = page.getPageWidth();

                    // The PageData bounds come from the clamped frame. For example, x=10 and
                    // width=200 give left=10 and right=210.
                    mpd.bottom = bp.y + bp.height;
                    mpd.left = bp.x;
                    mpd.right = bp.x + bp.width;
                    mpd.top = bp.y;

                    // bitmap & frame x/y/width/height info
                    bp.writeImage(mpd);

                    // The clone is taken after writeImage, so it carries the updated bitmap and
                    // frame geometry.
                    updateImageNodeList.add(bp.node.cloneNode(true));
                }

                if (page.textFrames.size() > 0) {
                    for (TextFrame tf : page.textFrames) {

                        // textStyle이 10이면 텍스트를 비운다
                        if (tf.textStyle == 10) {
                            tf.text = "";
                        }
                        String lineSpaceValue = "";
                        // A non-empty fontName is appended after a space to the font display name
                        // passed to updateNode.
                        if (!tf.fontName.equals("")) {
                            lineSpaceValue = " " + tf.fontName;
                        }
                        tf.updateNode(context, tf.text,
                                PageRenderer.getFontDisplayName(context, tf.fontFamily) + lineSpaceValue,
                                Integer.toString(tf.colorRed), Integer.toString(tf.colorGreen), Integer.toString(tf.colorBlue),
                                tf.x, tf.y, tf.width, tf.height, tf.textAlign, 0);

                        updateTextNodeList.add(tf.node.cloneNode(true));
                    }
                }

                // 기존 imageFrame/textFrame 노드 지우기
                for (int j = XmlValues.remainingChildren(page.pageNode, 1); j >= 0; j--) { // element 노드만 refer!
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
                        // New image frames go in ahead of the child at index 4, so they sit after
                        // the leading children and before any text frames appended below. Walking
                        // the list backwards while always inserting at the same index leaves them
                        // in their original order.
                        page.pageNode.insertBefore((Node) updateImageNodeList.get(j), page.pageNode.getChildNodes().item(4));

                    } else {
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

                if (page.pageType == 1) {
                    // A type-1 page is compared with a freshly built type-1 BookPage, and half of
                    // each size difference becomes the centring offset. For example, widths of
                    // 1000 and 960 give widthOffset = 20.
                    BookPage hardPage = new BookPage(context, 1, page.pageIndex, page.bookName, page.variant);
                    float hardW = hardPage.getPageWidth();
                    float hardH = hardPage.getPageHeight();
                    widthOffset  = (page.getPageWidth()  - hardW) / 2;
                    heightOffset = (page.getPageHeight() - hardH) / 2;
                }

                for (int j = 0; j < page.imageFrames.size(); j++) {
                    ImageFrame bp = (ImageFrame) page.imageFrames.get(j);

                    if (bp.y < 0) bp.y = 0;
                    if (bp.x < 0) bp.x = 0;
                    if (bp.height > page.getPageHeight()) bp.height = page.getPageHeight();
                    if (bp.width > page.getPageWidth()) bp.width = page.getPageWidth();

                    PageData mpd = page.pageDataList.get(j);
                    // A new PageData is filled here so the page offset added below does not change
                    // the page's own pageDataList entry.
                    PageData mpd2 = new PageData();
                    mpd2.sourcePath = mpd.sourcePath;
                    mpd2.sourceUri = mpd.sourceUri;
                    mpd2.sourceWidth = mpd.sourceWidth;
                    mpd2.sourceHeight = mpd.sourceHeight;
                    mpd2.cropLeft = mpd.cropLeft;
                    mpd2.cropTop = mpd.cropTop;
                    mpd2.rotation = mpd.rotation;
                    mpd2.filterType = mpd.filterType;
                    mpd2.brightness = mpd.brightness;
                    mpd2.contrast = mpd.contrast;
                    mpd2.saturation = mpd.saturation;

                    mpd2.bottom = bp.y + bp.height;
                    mpd2.left = bp.x;
                    mpd2.right = bp.x + bp.width;
                    mpd2.top = bp.y;
                    mpd2.thumbnailPath = mpd.thumbnailPath;
                    mpd2.zoom = mpd.zoom;
                    mpd2.offsetX = mpd.offsetX;
                    mpd2.offsetY = mpd.offsetY;
                    mpd2.scale = mpd.scale;
                    mpd2.flipped = mpd.flipped;
                    mpd2.orientation = mpd.orientation;
                    mpd2.imageId = mpd.imageId;
                    mpd2.group = bp.group;

                    // 확장 영역이 있는 이미지만 페이지 오프셋 적용
                    if (mpd.extendWidth > 0 && mpd.extendHeight > 0) {
                        mpd2.left += widthOffset;
                        mpd2.right += widthOffset;
                        mpd2.top += heightOffset;
                        mpd2.bottom += heightOffset;
                    }

                    // bitmap & frame x/y/width/height info
                    bp.writeImage(mpd2);

                    // The clone is taken after writeImage, so the re-inserted node carries the
                    // offset geometry written from mpd2.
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
                            if (tf.frameType == 7) {
                                tf.updateNode(context, tf.text,
                                        CountTextFormatter.join("나눔고딕", lineSpaceValue),
                                        Integer.toString(tf.colorRed), Integer.toString(tf.colorGreen), Integer.toString(tf.colorBlue),
                                        tf.x, tf.y, tf.width, tf.height, tf.textAlign, 0);
                            } else if (tf.frameType == 8) {
                                // A type-8 frame shows the current date at export time instead of
                                // tf.text.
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
                            // Frame types 5 and 6 are positioned with the page offset added. Type
                            // 6 is also written with a 90 degree angle, and type 5 with 0.
                            tf.updateNode(context, tf.text,
                                    PageRenderer.getFontDisplayName(context, tf.fontFamily) + lineSpaceValue,
                                    Integer.toString(tf.colorRed), Integer.toString(tf.colorGreen), Integer.toString(tf.colorBlue),
                                    tf.x + widthOffset, tf.y + heightOffset, tf.width, tf.height, tf.textAlign, (tf.frameType == 6) ? 90 : 0);
                        }

                        updateTextNodeList.add(tf.node.cloneNode(true));
                    }
                }

                // 기존 imageFrame/textFrame 노드 지우기
                for (int j = XmlValues.remainingChildren(page.pageNode, 1); j >= 0; j--) { // element 노드만 refer!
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
                        // Same as the other branch: inserting each node at index 4, from last to
                        // first, keeps the frame order, with images placed before the appended
                        // text frames.
                        page.pageNode.insertBefore((Node) updateImageNodeList.get(j), page.pageNode.getChildNodes().item(4));

                    } else {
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
            if (instaBook.scale > 0 && page.pageType == 1) {
                // Half the page width is the split line. Elements whose x lies beyond it are on
                // the right half and move right by scale.
                float mBigpageSize = page.getPageWidth() / 2;
                BookPage hardPage2 = null;
                // The photo count picks the wider cover template: up to 66 uses type 12, up to 86
                // type 13, and anything above that type 14.
                if (instaBook.photoTotal > 36) {
                    if (instaBook.photoTotal <= 66) {
                        hardPage2 = new BookPage(context, 12, instaBook.pageSize, instaBook.bookTitle, instaBook.pageStyle);
                    } else if (instaBook.photoTotal <= 86) {
                        hardPage2 = new BookPage(context, 13, instaBook.pageSize, instaBook.bookTitle, instaBook.pageStyle);
                    } else {
                        hardPage2 = new BookPage(context, 14, instaBook.pageSize, instaBook.bookTitle, instaBook.pageStyle);
                    }
                }
                // The page width is taken from the chosen template, so the page grows to fit that
                // cover.
                String bookCellWidth = hardPage2.pageNode.getAttributes().getNamedItem("width").getNodeValue();
                page.pageNode.getAttributes().getNamedItem("width").setNodeValue(bookCellWidth);
                String backgroundSrcName = "", backgroundSrcWidth="", backgroundSrcHeight="", backgroundSrcX="", backgroundSrcY="";
                for(int j = 0; j < hardPage2.pageNode.getChildNodes().getLength(); j++) {
                    Node node = hardPage2.pageNode.getChildNodes().item(j);
                    // Only the first res:background image of the template is copied. If there is
                    // none, the fields stay empty strings.
                    if(node.getNodeName().equals("image") && NodeAttributes.hasValue(node, "src", "res:background")) {
                        backgroundSrcName      = node.getAttributes().getNamedItem("filename").getNodeValue();
                        backgroundSrcWidth     = node.getAttributes().getNamedItem("width").getNodeValue();
                        backgroundSrcHeight    = node.getAttributes().getNamedItem("height").getNodeValue();
                        backgroundSrcX         = node.getAttributes().getNamedItem("x").getNodeValue();
                        backgroundSrcY         = node.getAttributes().getNamedItem("y").getNodeValue();
                        break;
                    }
                }
                for(int k= 0; k < page.pageNode.getChildNodes().getLength(); k++) {
                    Node node = page.pageNode.getChildNodes().item(k);
                    // Every res:background image on this page takes the template's filename, size
                    // and position.
                    if (node.getNodeName().equals("image") && NodeAttributes.hasValue(node, "src", "res:background")) {
                        page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("filename").setNodeValue(backgroundSrcName);
                        page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("width").setNodeValue(backgroundSrcWidth);
                        page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("height").setNodeValue(backgroundSrcHeight);
                        page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("x").setNodeValue(backgroundSrcX);
                        page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("y").setNodeValue(backgroundSrcY);
                    } else if((node.getNodeName().equals("image") && NodeAttributes.hasValue(node, "src", "res:icon")) ||
                            (node.getNodeName().equals("imageFrame") || node.getNodeName().equals("textFrame"))) {
                        float x = Float.parseFloat(node.getAttributes().getNamedItem("x").getNodeValue());
                        int angle = (int) g0_2.e(node, "angle");
                        // A rotated textFrame moves by half of scale whatever its x. Other
                        // elements move by the full scale only when they lie on the right half.
                        if(node.getNodeName().equals("textFrame") && angle != 0) {
                            float fX = (instaBook.scale / 2) + x;
                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(fX));
                        } else if(x > mBigpageSize) {
                            float fX = x + instaBook.scale;
                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(fX));
                        }
                    }
                }
            }

            // 페이지 노드를 writer에 추가
            if (!writer.addPage(page.pageNode)) {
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
}
