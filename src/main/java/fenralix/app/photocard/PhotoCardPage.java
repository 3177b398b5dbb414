/*
 * Loads one photo-card page from an XML file under StoragePaths.photocardXmlPath and turns its
 * layout into objects. parseXml takes the first book element under the root, then the first page
 * element inside it. It sorts that page's element children into image frames, res:icon images and
 * a res:background image, whose filename becomes backgroundFileName. Frames, icons, pageNode and
 * backgroundNode all keep references to live DOM nodes, so they stay tied to document. copy builds
 * new frame and icon objects but shares document and every node with the source page.
 */
package fenralix.app.photocard;

import android.content.Context;

import androidx.lifecycle.NodeAndFile;

import cards.BaseCard;

import app.cydavo.ListUtil;

import app.render.StoragePaths;

import app.galrilio.ui.PageImage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 포토 카드 편집 페이지용 본문 XML 파일을 처리하는 클래스
 */
public class PhotoCardPage extends BaseCard {

    /*******************************************************************************
     * 클래스 정의
     *******************************************************************************/

    /************************************************************
     * 통용클래스들
     ************************************************************/

    /**
     * 페이지에 존재하는 모든 그림들의 기본 클래스
     *
     */
    public class ElementBounds implements Serializable {
        /**
         * 노드
         */
        public Node node = null;

        /**
         * 영역 위치 및 크기
         */
        public float left = 0, top = 0, width = 0, height = 0;

        /**
         * Leaves node null and every bound at 0; copy fills the fields in by hand.
         */
        public ElementBounds() {

        }

        /**
         * The attributes are read once here, so later edits to the node's x, y, width or height do
         * not show in these fields.
         */
        public ElementBounds(Node node) {
            this.node = node;
            this.left = NodeAndFile.floatAttribute(this.node, "x");
            this.top = NodeAndFile.floatAttribute(this.node, "y");
            this.width = NodeAndFile.floatAttribute(this.node, "width");
            this.height = NodeAndFile.floatAttribute(this.node, "height");
        }
    }

    /**
     * 이미지 프레임(imageFrame) 요소
     *
     */
    public class ImageFrame extends ElementBounds {
        // The page this frame belongs to (its document is where the export writes new nodes).
        public final PhotoCardPage owner = PhotoCardPage.this;
        public String name = "";
        /**
         * 0 when publogapp is absent or matches neither known value, otherwise 1 or 2 as set in
         * the node constructor.
         */
        public int side = 0;
        /**
         * Parsing never sets this; copy carries it across.
         */
        public boolean enabled = false;
        public int shape = 0; // 0이면 사각, 1 이면 타원

        /**
         * Used by copy, which assigns every field itself.
         */
        public ImageFrame() {

        }

        public ImageFrame(Node node) {
            super(node);

            // Checking for the attribute first means a frame without publogapp keeps side 0.
            if (node.getAttributes().getNamedItem("publogapp") != null) {
                String attr = ListUtil.getAttributeText(node, "publogapp");
                // One fixed value selects side 1 and a second selects side 2; any other text
                // leaves side 0.
                if (attr.equals("\uc67c\ucabd\uc0ac\uc9c4"))
                    this.side = 1;
                else if (attr.equals("\uc624\ub978\ucabd\uc0ac\uc9c4"))
                    this.side = 2;
            }

            // rect 이면 사각, ellipse 이면 타원
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                Node shapeNode = node.getChildNodes().item(i);
                // Only the first rect or ellipse element child decides the shape, and text or
                // other nodes are skipped. With neither present, shape stays 0. For children
                // [text, ellipse, rect] the result is 1.
                if (shapeNode.getNodeType() == Node.ELEMENT_NODE
                        && shapeNode.getNodeName().equals("rect")) {
                    shape = 0;
                    break;
                } else if (shapeNode.getNodeType() == Node.ELEMENT_NODE
                        && shapeNode.getNodeName().equals("ellipse")) {
                    shape = 1;
                    break;
                }
            }
        }
    }

    /**
     * 아이콘(res:icon) 그림 요소
     *
     */
    public class IconImage extends ElementBounds {
        /**
         * 그림 ID (xml id 속성)
         */
        public String imageId;

        /**
         * 그림 파일명 (xml filename 속성)
         */
        public String fileName;
        /**
         * Used by copy, which assigns every field itself.
         */
        public IconImage() {

        }

        public IconImage(Node node) {
            super(node);
            this.imageId = ListUtil.getAttributeText(node, "id");
            this.fileName = ListUtil.getAttributeText(node, "filename");
        }
    }

    /*******************************************************************************
     * 변수 선언부
     *******************************************************************************/

    /**
     * XML Wrapper
     */
    public Document document = null;

    /**
     * 본문 페이지 번호
     */
    public int index = 0;

    /**
     * Filled by parseXml in document order, one ImageFrame per imageFrame child of the page.
     */
    public ArrayList<ImageFrame> frames = new ArrayList<ImageFrame>();

    /**
     * Filled by parseXml in document order, one IconImage per image child whose src is res:icon.
     */
    public ArrayList<IconImage> icons = new ArrayList<IconImage>();

    /**
     * pageNode is the first page element and backgroundNode the last res:background image on it;
     * both are null until a parse reaches them.
     */
    public Node pageNode = null, backgroundNode = null;
    /**
     * True only when parseXml found a background node and read its filename.
     */
    public boolean hasBackground = false;

    /*******************************************************************************
     * 함수 선언부
     *******************************************************************************/

    public PhotoCardPage() {
        // do nothing
    }

    /**
     * @param context
     * @param path XML 파일 경로
     */
    public PhotoCardPage(Context context, String path) {
        // parseXml appends this value to StoragePaths.photocardXmlPath, so path is relative to
        // that folder.
        this.xmlFileName = path;

        this.parseXml();
    }

    /**
     * @param context
     * @param card 복사할 카드 정보
     * @param pageIndex 페이지 번호
     */
    public PhotoCardPage(Context context, BaseCard card, int pageIndex) {
        this.cardId = card.cardId;

        this.xmlFileName = card.xmlFileName;

        this.backgroundFileName = card.backgroundFileName;

        // Assigned by reference, so this page and the card share the same images list.
        this.images = card.images;

        this.category = card.category;

        this.options = card.options;

        // Stored only; parseXml always takes the first page element and does not read index.
        this.index = pageIndex;

        this.parseXml();
    }

    /**
     * 복본 만들기
     * @return
     */
    public PhotoCardPage copy() {
        PhotoCardPage page = new PhotoCardPage();

        // The copy's index, cardId, category, options and hasBackground fields are taken from
        // this page.
        page.document = this.document;

        page.index = this.index;

        page.cardId = this.cardId;

        page.category = this.category;

        page.options = this.options;

        page.hasBackground = this.hasBackground;

        // These are the same DOM nodes, so node changes made through either page show in both.
        page.pageNode = this.pageNode;

        page.backgroundNode = this.backgroundNode;

        page.xmlFileName = this.xmlFileName;

        page.description = this.description;

        page.backgroundFileName = this.backgroundFileName;

        // Each image is replaced by its clone() result and null entries are kept, so positions
        // match the source list.
        page.images = new ArrayList<PageImage>();
        for (int i = 0; i < this.images.size(); i++)
            page.images.add(this.images.get(i) == null ? null : this.images.get(i)
                    .clone());

        // Frames and icons get new objects with the same field values, so changing bounds on the
        // copy leaves this page's objects alone, while node still points into the shared document.
        page.frames = new ArrayList<ImageFrame>();
        for (int i = 0; i < this.frames.size(); i++) {
            if (this.frames.get(i) == null)
                page.frames.add(null);
            else {
                ImageFrame frame = new ImageFrame();
                frame.name = this.frames.get(i).name;
                frame.side = this.frames.get(i).side;
                frame.enabled = this.frames.get(i).enabled;
                frame.shape = this.frames.get(i).shape;
                frame.node = this.frames.get(i).node;
                frame.left = this.frames.get(i).left;
                frame.top = this.frames.get(i).top;
                frame.width = this.frames.get(i).width;
                frame.height = this.frames.get(i).height;
                page.frames.add(frame);
            }
        }

        page.icons = new ArrayList<IconImage>();
        for (int i = 0; i < this.icons.size(); i++) {
            if (this.icons.get(i) == null)
                page.icons.add(null);
            else {
                IconImage icon = new IconImage();
                icon.fileName = this.icons.get(i).fileName;
                icon.imageId = this.icons.get(i).imageId;
                icon.node = this.icons.get(i).node;
                icon.left = this.icons.get(i).left;
                icon.top = this.icons.get(i).top;
                icon.width = this.icons.get(i).width;
                icon.height = this.icons.get(i).height;
                page.icons.add(icon);
            }
        }

        return page;
    }


    /**
     * 페이지 높이 반환
     * @return
     */
    public float getHeight()
    {
        // Without a parsed page node there is no size to read, so getHeight and getWidth both
        // return 0.
        if (this.pageNode==null)
            return 0F;

        // Read from the node on each call, so attribute changes on pageNode are seen.
        return NodeAndFile.floatAttribute(this.pageNode, "height");
    }

    /**
     * 페이지 너비 반환
     * @return
     */
    public float getWidth()
    {
        if (this.pageNode==null)
            return 0F;

        return NodeAndFile.floatAttribute(this.pageNode, "width");
    }

    /**
     * Rebuilds all parsed state from the file. Fields are reset first, so an IOException, parser
     * configuration error or SAX error leaves the lists empty and hasBackground false, while
     * document keeps its previous value.
     */
    public void parseXml() {
        try {
            this.hasBackground = false;

            // Cleared in place, so any held reference to these lists sees the new contents.
            this.frames.clear();
            this.icons.clear();

            this.backgroundNode = null;
            this.pageNode = null;

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputStream is = new FileInputStream(StoragePaths.photocardXmlPath + xmlFileName);
            // The input stream is closed once parsing ends, on every path.
            try {
                this.document = builder.parse(is);
            } finally {
                is.close();
            }

            // find first page node
            NodeList nodeList = this.document.getDocumentElement()
                    .getChildNodes();

            // Only direct element children of the root are searched, and the first book element
            // wins.
            Node bookNode = null;
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;

                if (nodeList.item(i).getNodeName().equals("book")) {
                    bookNode = nodeList.item(i);
                    break;
                }
            }

            NodeList pageList = bookNode.getChildNodes();

            for (int i = 0; i < pageList.getLength(); i++) {
                if (pageList.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;

                // Only the first page element is used; later pages in the same book are not
                // parsed.
                if (pageList.item(i).getNodeName().equals("page")) {
                    this.pageNode = pageList.item(i);
                    break;
                }
            }

            NodeList imageList = this.pageNode.getChildNodes();
            for (int i = 0; i < imageList.getLength(); i++) {
                Node page = imageList.item(i);

                // there is empty item, skip it
                if (page.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                // Each element child is tested against all three kinds. A later res:background
                // image replaces an earlier one in backgroundNode.
                if (page.getNodeName().equals("image")
                        && page.getAttributes().getNamedItem("src")
                        .getTextContent().equals("res:background")) {
                    this.backgroundNode = page;
                }

                if (page.getNodeName().equals("imageFrame")) {
                    ImageFrame frame = new ImageFrame(page);
                    frames.add(frame);
                }

                if (page.getNodeName().equals("image")
                        && page.getAttributes().getNamedItem("src")
                        .getTextContent().equals("res:icon"))
                   {
                    IconImage icon = new IconImage(page);
                    this.icons.add(icon);
                }
            }

            // background image file name
            if (this.backgroundNode != null) {
                // This overwrites any backgroundFileName taken from the card in the copying
                // constructor.
                this.backgroundFileName = this.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
                this.hasBackground = true;
            } else {
                this.hasBackground = false;
            }
        } catch (IOException e) {

            // Errors are only printed; callers see just the reset fields.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {

            e.printStackTrace();
        } catch (SAXException e) {

            e.printStackTrace();
        }
    }

}
