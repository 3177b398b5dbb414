/*
 * Loads one page layout of an Instagram book from an XML file and exposes its parts as editable
 * frames. `loadXml` picks the file from `widthPx`, `pageIndex`, `bookName`, `variant` and
 * `finalVersion`, parses it into `document`, and walks the first page element to fill the
 * text-frame, image-frame and photo lists and find the background image. The inner frame classes
 * read position and size from their node, and `TextFrame` and `ImageFrame` write changes back into
 * that same shared `document`, so `loadXml` must succeed before any write. The constructor that
 * takes a `BookProject` overlays its text elements onto the loaded frames, and `toProject` maps
 * the frames back with the same field pairing.
 */
package fenralix.app.instagrambook;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import androidx.fragment.app.CartAndText;
import androidx.lifecycle.NodeAndFile;

import app.printsquare.AttrWriter;

import app.text.CountTextFormatter;

import nodeutil.BuilderUtil;
import app.cydavo.ListUtil;

import app.network.MiscUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.render.UploadUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.UploadDialog;

import book.BookProject;
import app.model.TextElement;
import book.PageData;

// 인스타그램북의 페이지를 관리한다.
public class BookPage extends BookProject {

    /**
     * Text frames in the document order of the `textFrame` elements, refilled by each `loadXml`.
     * The project constructor overwrites entries by index and appends duplicates for elements
     * whose `sourceIndex` is not -1.
     */
    public ArrayList<TextFrame> textFrames;
    /**
     * Image frames in document order; the i-th one is matched by index with `pages.get(i)` at the
     * end of `loadXml`.
     */
    public ArrayList<ImageFrame> imageFrames;
    /**
     * Every `image` child of the page whose `src` is not `res:background`.
     */
    public ArrayList<PhotoItem> photoItems;
    public Integer selectedIndex2 = -1;
    /** Palette index of the photo border colour; -1 draws no coloured border. */
    public int colorIndex = -1;

    /**
     * First `page` element under the first `book` element of the parsed file; null until `loadXml`
     * finds one, and then the size getters return 0.
     */
    public Node pageNode = null;
    /**
     * The page's `image` child whose `src` equals `res:background`; null when the page has none.
     */
    public Node backgroundNode = null;
    /**
     * Parsed page file shared by all inner frames, which create their attributes and children
     * against it, so writes only make sense after a successful `loadXml`.
     */
    public Document document;

    /**
     * Passed to `PageRenderer.getSizeLabel3` for cover file names, and read by
     * `TextFrame.getFontScale`, where only the values 5 and 8 change the scale.
     */
    public int pageIndex;
    public String bookName = "";
    /**
     * For the inner page kinds (`widthPx` 2, 3, 5, 6, 7) a path is only built when this is 1.
     */
    public int variant = 1;
    /**
     * Only consulted for `widthPx` 1, where it chooses the `001` file over the `_preview001` file.
     */
    public boolean finalVersion = false;
    public boolean loaded = false;
    /**
     * Path that the last `loadXml` tried to parse; stays "" when no branch matched.
     */
    public String xmlPath = "";

    /**
     * Only creates the three empty lists; nothing is loaded, so `document` and `pageNode` stay
     * null.
     */
    public BookPage() {
        textFrames = new ArrayList<TextFrame>();
        imageFrames = new ArrayList<ImageFrame>();
        photoItems = new ArrayList<PhotoItem>();
    }


    public BookPage(Context context, int w, int variantIndex, String bookId, int variantIndex2) {
        textFrames = new ArrayList<TextFrame>();
        imageFrames = new ArrayList<ImageFrame>();
        photoItems = new ArrayList<PhotoItem>();
        // `widthPx` must be set before `loadXml` runs, because it selects which XML file is read.
        this.widthPx = w;
        this.pageIndex = variantIndex;
        bookName = bookId;
        variant = variantIndex2;
        // A page index above 10 is replaced by the last argument; for example, arguments (12, ...,
        // 1) end with `pageIndex` 1 and `variant` 1.
        if (this.pageIndex > 10) {
            this.pageIndex = variantIndex2;
        }
        // `heightPx` is not set by this constructor.
        loadXml();
    }

    public BookPage(Context context, int w, int heightPx, String bookId, int indexNumber, int variant) {
        textFrames = new ArrayList<TextFrame>();
        imageFrames = new ArrayList<ImageFrame>();
        photoItems = new ArrayList<PhotoItem>();
        this.widthPx = w;
        this.heightPx = heightPx;
        bookName = bookId;
        // The fifth argument is stored as `variant` and the sixth as `pageIndex`, so callers must
        // pass them in that order.
        this.variant = indexNumber;
        this.pageIndex = variant;
        loadXml();
    }

    public BookPage(Context context, BookProject p, int index, String bookId, int verIndex, boolean finalVersion) {
        textFrames = new ArrayList<TextFrame>();
        imageFrames = new ArrayList<ImageFrame>();
        photoItems = new ArrayList<PhotoItem>();

        // These fields are copied before `loadXml` because it reads `widthPx` to pick the file and
        // `pages` to apply custom image geometry.
        timestamp = p.timestamp;
        widthPx = p.widthPx;
        heightPx = p.heightPx;
        variant = p.selectedIndex;
        templateId = p.templateId;
        pages = p.pages;
        stickers = p.stickers;
        fileName = p.fileName;

        // `pageIndex`, `bookName`, `variant` and `finalVersion` all feed the file path, so they
        // are assigned before the load; `variant` ends up as `verIndex`.
        pageIndex = index;
        bookName = bookId;
        this.variant = verIndex;
        this.finalVersion = finalVersion;
        loadXml();

        // Walks the saved text elements in order. The mapping matches `toProject` in reverse
        // (`color` to `colorRed`, `lineCount` to `colorGreen`, `sortIndex` to `colorBlue`,
        // `textColor` to `frameType`, `strokeSize` to `textStyle`, `fontName` to `fontFamily`,
        // `hint` to `fontName`), so a round trip keeps the values. `verticalAlign` is not part of
        // the mapping.
        for(int i=0; i < p.stickers.size(); i++) {
            // An element with a `sourceIndex` becomes an extra frame appended to the end. It
            // shares the XML node of the frame at that index, which must already exist in
            // `textFrames` at this point, including frames appended earlier in this loop.
            if(p.stickers.get(i).sourceIndex != -1) {
                TextFrame frame = new TextFrame();
                frame.text = p.stickers.get(i).text;
                frame.colorRed = p.stickers.get(i).color;
                frame.colorGreen = p.stickers.get(i).lineCount;
                frame.colorBlue = p.stickers.get(i).sortIndex;
                frame.x = p.stickers.get(i).posX;
                frame.y = p.stickers.get(i).posY;
                frame.width = p.stickers.get(i).width;
                frame.height = p.stickers.get(i).height;
                frame.textStyle = p.stickers.get(i).strokeSize;
                frame.frameType = p.stickers.get(i).textColor;
                frame.textAlign = p.stickers.get(i).alignment;
                frame.fontSize = p.stickers.get(i).fontSize;
                frame.group = p.stickers.get(i).caption;
                frame.fontFamily = p.stickers.get(i).fontName;
                frame.fontName = p.stickers.get(i).hint;
                frame.sourceIndex = p.stickers.get(i).sourceIndex;
                frame.node = textFrames.get(frame.sourceIndex).node;
                textFrames.add(frame);
            }
            else {
                // An element without a `sourceIndex` overwrites the loaded frame at the same
                // position `i`, so these elements must line up with the document order of the
                // page's `textFrame` elements.
                textFrames.get(i).text = p.stickers.get(i).text;
                textFrames.get(i).colorRed = p.stickers.get(i).color;
                textFrames.get(i).colorGreen = p.stickers.get(i).lineCount;
                textFrames.get(i).colorBlue = p.stickers.get(i).sortIndex;
                textFrames.get(i).x = p.stickers.get(i).posX;
                textFrames.get(i).y = p.stickers.get(i).posY;
                textFrames.get(i).width = p.stickers.get(i).width;
                textFrames.get(i).height = p.stickers.get(i).height;
                textFrames.get(i).textStyle = p.stickers.get(i).strokeSize;
                textFrames.get(i).frameType = p.stickers.get(i).textColor;
                textFrames.get(i).textAlign = p.stickers.get(i).alignment;
                textFrames.get(i).fontSize = p.stickers.get(i).fontSize;
                textFrames.get(i).group = p.stickers.get(i).caption;
                textFrames.get(i).fontFamily = p.stickers.get(i).fontName;
                textFrames.get(i).fontName = p.stickers.get(i).hint;
            }
        }
    }

    /**
     * Returns the background image's `filename` attribute, or null when `loadXml` found no
     * background.
     */
    public String getBackgroundFilename() {
        if(backgroundNode != null) {
            return ListUtil.getAttributeText(backgroundNode, "filename");
        }
        return null;
    }
    /**
     * Height attribute of the page element, or 0 when no page element is known (before loading or
     * after a failed load).
     */
    public float getPageHeight() {
        if(pageNode==null) return 0;
        else  return  NodeAndFile.floatAttribute(pageNode, "height");
    }
    public float getPageWidth() {
        if(pageNode==null) return 0;
        else  return  NodeAndFile.floatAttribute(pageNode, "width");
    }
    // 노드와 그 위치, 크기를 보관한다.
    public class Frame implements Serializable {
        /**
         * Read from the node's attributes by the node constructor; the no-argument constructor
         * leaves them 0 and `node` null.
         */
        public float x, y;
        public float width, height;
        public Node node;

        public Frame() {
        }

        /**
         * Takes position and size from the node's `x`, `y`, `width` and `height` attributes
         * through `NodeAndFile.floatAttribute`.
         */
        public Frame(Node node) {
            this.node = node;
            x = NodeAndFile.floatAttribute(this.node, "x");
            y = NodeAndFile.floatAttribute(this.node, "y");
            width = NodeAndFile.floatAttribute(this.node, "width");
            height = NodeAndFile.floatAttribute(this.node, "height");
        }
    }

    /**
     * Wraps a non-background `image` element of the page together with its `filename` attribute.
     */
    public class PhotoItem extends Frame {
        public String filename;

        public PhotoItem(Node node) {
            super(node);
            filename = ListUtil.getAttributeText(node, "filename");
        }
    }

    public class ImageFrame extends Frame {
        /**
         * Empty unless the node has a role or a group option; `leftphoto` or `rightphoto` comes
         * from the role, and a later group option overrides it.
         */
        public String group = "";
        /**
         * Set by `loadXml` when the matching page entry carries a custom width and height above
         * zero.
         */
        public boolean circular = false;
        /** Set once the user moved or resized this frame in the editor (its x, y, width, height). */
        public boolean modified = false;

        public ImageFrame(Node node) {
            super(node);

            // Any role value other than the one compared here maps to `rightphoto`, so a role
            // attribute always gives one of the two groups.
            if (node.getAttributes().getNamedItem("publogapp") != null) {
                if (CountTextFormatter.attributeEquals(node, "publogapp", "왼쪽사진")) group = "leftphoto";
                else group = "rightphoto";
            }
            // Options are `name:value` pairs separated by `;`, in the same format `writeImage`
            // produces; if `group` appears twice, the later one wins.
            if (node.getAttributes().getNamedItem("publogapp_option") != null) {
                String option = node.getAttributes().getNamedItem("publogapp_option").getTextContent();
                String[] moptions = option.split(";");

                for (int i = 0; i < moptions.length; i++) {
                    String[] moption = moptions[i].split(":");
                    // The first entry without a `:` ends the constructor, so later entries are
                    // never read; for example, in `type;group:x` the group is ignored.
                    if (moption.length < 2) return;
                    String m_name = moption[0];
                    String m_value = moption[1];
                    if (m_name.equals("group")) {
                        group = m_value;
                    }
                }
            }
        }

        // 기존 rect 노드를 제거하고 shape 타입에 맞는 노드를 추가한다.
        // 0=사각형(rect), 1=원형(ellipse)
        public void setShape(int shapeType) {

            // 하위의 rect 노드를 구한다.
            Node imageElement = null;
            // Looks for the first element child named `rect`; non-matching children reset the
            // candidate to null, so after the loop it holds either that `rect` or null.
            NodeList nl = this.node.getChildNodes();
            for (int i=0; i <nl.getLength(); i++) {
                imageElement = nl.item(i);
                if(imageElement.getNodeType() != Node.ELEMENT_NODE) {
                    imageElement = null;
                    continue;
                }
                if(imageElement.getNodeName().equals("rect") == true) {
                    break;
                }
                imageElement = null;
            }

            // Only a `rect` child is removed; other children of the frame stay in place.
            if (imageElement != null) this.node.removeChild(imageElement);

            // Shape 1 gives an `ellipse`, and any other value gives a `rect`.
            Node viewPort = document.createElement("rect");
            if(shapeType == 1) viewPort = document.createElement("ellipse");

            // The viewport has no fill and no stroke, so it only defines the clip shape.
            Attr attr = document.createAttribute("style");
            attr.setTextContent("fill:none;fill-opacity:1;stroke:none;stroke-width:0.1;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;");
            viewPort.getAttributes().setNamedItem(attr);

            // `radius` 0 (square corners) is written only for shape 0.
            if(shapeType == 0) {
                attr = document.createAttribute("radius");
                attr.setTextContent("0");
                viewPort.getAttributes().setNamedItem(attr);
            }

            // Appended after all existing children of the frame node.
            this.node.appendChild(viewPort);
        }

        /**
         * Rewrites this frame's node from `pd`: frame geometry, options and viewport shape, then
         * appends a new `image` child that carries the file name, upload URL, source pixel size,
         * alignment and rotation.
         */
        public void writeImage(PageData pd) {
            try{
            // 프레임의 위치와 크기를 계산한다.
            float imgLeft = -1;
            float imgTop = -1;
            float imgWidth = -1;
            float imgHeight = -1;

            // With a template, the frame is inset by 4.55 on every side, so width and height
            // shrink by 9.1 (twice 4.55). For example, `frameLeft` 10 and `frameRight` 110 give x
            // 14.55 and width 90.9.
            if(templateId > -1) {
                imgLeft = pd.frameLeft + 4.55f;
                imgTop = pd.frameTop + 4.55f;
                imgWidth = (pd.frameRight - pd.frameLeft) - 9.1f;
                imgHeight = (pd.frameBottom - pd.frameTop) - 9.1f;
            } else {
                imgLeft = pd.frameLeft;
                imgTop = pd.frameTop;
                imgWidth = pd.frameRight - pd.frameLeft;
                imgHeight = pd.frameBottom - pd.frameTop;
            }
            Attr attr = document.createAttribute("x");
            // Written with Java's float-to-string conversion, such as `14.55`, unlike
            // `updateNode`, which goes through `AttrWriter.writeFloat`.
            attr.setTextContent("" + imgLeft);
            this.node.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("y");
            attr.setTextContent("" + imgTop);
            this.node.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("width");
            attr.setTextContent("" + imgWidth);
            this.node.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("height");
            attr.setTextContent("" + imgHeight);
            this.node.getAttributes().setNamedItem(attr);

            // Produces, for example, `group:leftphoto;type:photo;img-type:circle;`, which the
            // `ImageFrame` node constructor can read back to restore the group.
            attr = document.createAttribute("publogapp_option");
            String option = "";
            option += "group:" + pd.group + ";";
            option += "type:photo;";
            if(pd.shape==1) option += "img-type:circle;";
            else option += "img-type:rect;";
            attr.setTextContent(option);
            this.node.getAttributes().setNamedItem(attr);


            // 이미지 프레임의 viewport 모양을 설정한다.
            setShape(pd.shape);

            // image 요소를 만들고, stretch인 경우 위치와 크기를 설정한다.
            Node imgElement = document.createElement("image");

            // Only a stretched image gets its own box: the frame origin plus the image offsets,
            // with the same 4.55 inset under a template. A non-stretched image gets no geometry
            // and is written with `align` `outer`.
            if(pd.stretch == true) {
                if(templateId>-1) {
                    imgLeft = pd.frameLeft + pd.imageLeft + 4.55f;
                    imgTop = pd.frameTop + pd.imageTop + 4.55f;
                    imgWidth = (pd.imageRight - pd.imageLeft) - 9.1f;
                    imgHeight = (pd.imageBottom - pd.imageTop) - 9.1f;
                }
                else {
                    imgLeft = pd.frameLeft + pd.imageLeft;
                    imgTop = pd.frameTop + pd.imageTop;
                    imgWidth = pd.imageRight - pd.imageLeft;
                    imgHeight = pd.imageBottom - pd.imageTop;
                }

                attr = document.createAttribute("x");
                attr.setTextContent("" + imgLeft);
                imgElement.getAttributes().setNamedItem(attr);

                attr = document.createAttribute("y");
                attr.setTextContent("" + imgTop);
                imgElement.getAttributes().setNamedItem(attr);

                attr = document.createAttribute("width");
                attr.setTextContent("" + imgWidth);
                imgElement.getAttributes().setNamedItem(attr);

                attr = document.createAttribute("height");
                attr.setTextContent("" + imgHeight);
                imgElement.getAttributes().setNamedItem(attr);
            }
            attr = document.createAttribute("filename");
            // Lowercasing with `Locale.ENGLISH` keeps the extension unaffected by the device
            // language's case rules, so `filename` and the end of `src` always agree.
            attr.setTextContent(pd.label + "." + pd.getExtension().toLowerCase(Locale.ENGLISH));
            imgElement.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("src");
            // The URL prefix comes from `UploadUtils.buildUploadUrl` with the current
            // `UploadDialog.folder`, followed by the same `label.ext` name used in `filename`.
            attr.setTextContent(UploadUtils.buildUploadUrl("https://storage.example/files/", UploadDialog.folder) + pd.label + "." + pd.getExtension().toLowerCase(Locale.ENGLISH));
            imgElement.getAttributes().setNamedItem(attr);

            // 원본 이미지의 크기만 읽는다.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With `inJustDecodeBounds` set, `decodeFile` only fills `outWidth` and `outHeight`
            // and allocates no pixels; if decoding fails, Android sets them to -1, and that value
            // is written.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pd.filePath, options);
            int w = options.outWidth;
            int h = options.outHeight;
            attr = document.createAttribute("src-width");
            attr.setTextContent("" + w);
            imgElement.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("src-height");
            attr.setTextContent("" + h);
            imgElement.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("filter");
            attr.setTextContent("color:none");
            imgElement.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("align");
            String align = "";
            if(pd.stretch==true) align = "stretch";
            else align = "outer";
            attr.setTextContent(align);
            imgElement.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("rotate-flip");
            String rotate_flip = "";
            // Only 0, 90, 180 and 270 are mapped; any other rotation writes an empty `rotate-flip`
            // value.
            if (pd.rotation == 0) rotate_flip = "none";
            else if (pd.rotation == 90) rotate_flip = "rotate90";
            else if (pd.rotation == 180) rotate_flip = "rotate180";
            else if (pd.rotation == 270) rotate_flip = "rotate270";
            attr.setTextContent(rotate_flip);
            imgElement.getAttributes().setNamedItem(attr);

            // The same option string is repeated on the `image` child, so both the frame and the
            // image carry the group and shape.
            attr = document.createAttribute("publogapp_option");
            option = "";
            option += "group:" + pd.group + ";";
            option += "type:photo;";
            if (pd.shape == 1) option += "img-type:circle;";
            else option += "img-type:rect;";
            attr.setTextContent(option);
            imgElement.getAttributes().setNamedItem(attr);

            // 이미지 요소를 추가한다.
            this.node.appendChild(imgElement);
            }catch(Exception ex){
            }
            return;
        }
    }

    /**
     * Text box of the page; its role, options and text style are parsed from the node, and
     * `updateNode` writes edits back into it.
     */
    public class TextFrame extends  Frame {
        public String text = "";
        /**
         * Parsed from the `rgb(r,g,b)` colour in the text style; the project mapping also uses
         * them to carry the colour, `lineCount` and `sortIndex` values.
         */
        public int colorRed, colorGreen, colorBlue;
        /**
         * -1 means no role was recognised; role values set 1 to 8, and the fallbacks set 5, 6 or
         * 11.
         */
        public int frameType = -1;
        /**
         * 10 marks date text and 9 plain writing; titles and other roles use values equal to their
         * `frameType`.
         */
        public int textStyle = 9;
        public Paint.Align textAlign = Paint.Align.CENTER;
        public String verticalAlign = "middle";
        public String fontFamily = "nanumgothic";
        public String fontName = "";
        public int fontSize = 14;
        public String group = "";
        /**
         * -1 for a frame read from the XML; otherwise the index of the loaded frame whose node
         * this duplicate shares.
         */
        public int sourceIndex = -1;

        /**
         * Line-height factor chosen by the page's `pageIndex`, the font family and the size. Any
         * combination that matches no branch falls through to 1.0. For example, `pageIndex` 8 with
         * `seoulnamsan` at size 27 gives 1.32, and `pageIndex` 5 with `arial` at size 20 gives
         * 1.3.
         */
        public float getFontScale() {

            // On page 5, `jejuhallasan` sizes outside 9 to 30 match no branch and fall through to
            // the final 1.0.
            if(pageIndex == 5) {
                if(fontFamily.equals("jejuhallasan")) {
                    if  (fontSize == 9) return 1.0f;
                    else if  (fontSize == 10) return 1.1f;
                    else if  (fontSize >= 11 && fontSize <= 23) return 1.0f;
                    else if  (fontSize >= 24 && fontSize <= 30) return 1.15f;
                }
                else if(fontFamily.equals("gimje")) {
                    if  (fontSize == 24) return 1.17f;
                    else return 1.0f;
                }
                else if(fontFamily.equals("nanumpen")){
                    return 1.0f;
                }
                else if(fontFamily.equals("seoulnamsan")){
                    if  (fontSize >= 9 && fontSize <= 12) return 1.0f;
                    else if  (fontSize >= 13 && fontSize <= 15) return 1.35f;
                    else if  (fontSize == 16) return 1.0f;
                    else if  (fontSize >= 17 && fontSize <= 30) return 1.35f;
                }
                else if(fontFamily.equals("arial")){
                    if  (fontSize >= 9 && fontSize <= 13) return 1.0f;
                    else if  (fontSize >= 14 && fontSize <= 22) return 1.3f;
                    else if  (fontSize >= 23 && fontSize <= 28) return 1.35f;
                    else if  (fontSize >= 29 && fontSize <= 30) return 1.33f;
                }
                else if(fontFamily.equals("nanumgothic")){
                    if  (fontSize >= 9 && fontSize <= 23) return 1.0f;
                    else if  (fontSize >= 24 && fontSize <= 25) return 1.15f;
                }
            }
            else if(pageIndex == 8) {
                // Page 8 uses finer steps, mainly for `seoulnamsan` and `nanumgothic`.
                if(fontFamily.equals("jejuhallasan")) {
                    if  (fontSize >= 9 && fontSize <= 23) return 1.0f;
                    else if  (fontSize >= 24 && fontSize <= 30) return 1.17f;
                }
                else if(fontFamily.equals("gimje")) return 1.0f;
                else if(fontFamily.equals("nanumpen")) return 1.0f;
                else if(fontFamily.equals("seoulnamsan")){
                    if  (fontSize >= 9 && fontSize <= 12) return 1.0f;
                    else if  (fontSize >= 13 && fontSize <= 15) return 1.35f;
                    else if  (fontSize >= 16 && fontSize <= 17) return 1.32f;
                    else if  (fontSize >= 18 && fontSize <= 20) return 1.35f;
                    else if  (fontSize >= 21 && fontSize <= 23) return 1.32f;
                    else if  (fontSize == 24) return 1.35f;
                    else if  (fontSize >= 25 && fontSize <= 26) return 1.33f;
                    else if  (fontSize == 27) return 1.32f;
                    else if  (fontSize == 28) return 1.31f;
                    else if  (fontSize == 29) return 1.34f;
                    else if  (fontSize == 30) return 1.33f;
                }
                else if(fontFamily.equals("arial")){
                    if  (fontSize >= 9 && fontSize <= 13) return 1.0f;
                    else if  (fontSize >= 14 && fontSize <= 22) return 1.3f;
                    else if  (fontSize >= 23 && fontSize <= 30) return 1.35f;
                }
                else if(fontFamily.equals("nanumgothic")){
                    if  (fontSize >= 9 && fontSize <= 13) return 1.0f;
                    else if  (fontSize >= 14 && fontSize <= 19) return 1.35f;
                    else if  (fontSize >= 20 && fontSize <= 22) return 1.3f;
                    else if  (fontSize == 23) return 1.38f;
                    else if  (fontSize >= 24 && fontSize <= 27) return 1.35f;
                    else if  (fontSize >= 28 && fontSize <= 30) return 1.33f;
                }
            }

            // Reached for every other `pageIndex`, any unlisted font family and any size outside
            // the listed ranges.
            return 1.0f;
        }

        /**
         * Writes the new geometry and rotation to the node, replaces the text of its `text` child
         * with a wrapped CDATA section, and rebuilds that child's style. Colour comes from the
         * `fr`, `fg` and `fb` strings and alignment from `align`.
         */
        public void updateNode(Context context, String text, String fontFamily, String fr, String fg, String fb, float left, float top, float width, float height, Paint.Align align, int orientation) {
            // 좌표 설정
            Attr attr = document.createAttribute("x");
            // Position and size go through `AttrWriter.writeFloat`, while the angle is formatted
            // by hand; for example, orientation 90 becomes `90.000000`.
            AttrWriter.writeFloat(left, "", attr);
            this.node.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("y");
            AttrWriter.writeFloat(top, "", attr);
            this.node.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("width");
            AttrWriter.writeFloat(width, "", attr);
            this.node.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("height");
            AttrWriter.writeFloat(height, "", attr);
            this.node.getAttributes().setNamedItem(attr);

            attr = document.createAttribute("angle");
            attr.setTextContent(orientation + ".000000");
            this.node.getAttributes().setNamedItem(attr);

            NodeList nl = this.node.getChildNodes();
            Node textElement = null;

            // Uses the first element child named `text`.
            for (int i = 0; i < nl.getLength(); i++) {
                // text 요소
                Node child = nl.item(i);
                if (child.getNodeType() != Node.ELEMENT_NODE) continue;
                if (child.getNodeName().equals("text") == true) {
                    textElement = child;
                    break;
                }
            }
            // Without a `text` child, the geometry is already written but the text and style stay
            // unchanged.
            if (textElement == null) return;

            // text의 하위에 등록되어 있는 모든 태그를 제거한다.
            while (textElement.getFirstChild() != null) {
                // Removes every child so that the CDATA section added below is the only content.
                textElement.removeChild(textElement.getFirstChild());
            }
            // 텍스트를 프레임 너비에 맞게 줄바꿈한다.
            text = PageRenderer.wrapText(context, text, this.fontFamily, fontSize, width, textAlign);

            // text 요소의 하위에 text를 입력한다.
            textElement.appendChild(document.createCDATASection(text));

            // text 요소의 style 속성을 다시 만든다.
            String style = textElement.getAttributes().getNamedItem("style").getTextContent();

            // style을 속성이름:속성값의 쌍으로 분리하여 각 속성을 다시 작성한다.
            String[] attrs = style.split(";");
            String newStyle = "";
            boolean setLineHeight = false;
            for(String format : attrs) {
                String[] oneStyle = format.split(":");
                if (oneStyle[0].equals("font-family")) {
                    // Font family is rewritten in single quotes from the `fontFamily` argument,
                    // while wrapping used the frame's own `fontFamily`, `fontSize` and `textAlign`
                    // fields.
                    newStyle = CartAndText.concat(newStyle
                            , "font-family:'", fontFamily, "';");
                } else if(oneStyle[0].equals("font-size")) {
                    newStyle += "font-size:";
                    // The size is carried over unchanged; a `font-size` entry without `:` would
                    // throw here.
                    newStyle += oneStyle[1];
                    newStyle += ";";
                }else if(oneStyle[0].equals("color")) {
                    // Builds `color:rgb(fr,fg,fb);` from the three string arguments.
                    newStyle = androidx.fragment.app.IntentAndText.appendThree(BuilderUtil.concat(newStyle, "color:rgb(", fr, ",", fg), ",", fb, ");");

                }else if(oneStyle[0].equals("text-align")) {
                    // `CENTER`, `LEFT` and `RIGHT` map to their names; any other value keeps
                    // `center`.
                    String alignString = "center";
                    if(align==Paint.Align.CENTER) alignString = "center";
                    else if(align==Paint.Align.LEFT) alignString = "left";
                    else if(align==Paint.Align.RIGHT) alignString = "right";
                    newStyle = CartAndText.concat(newStyle
                            , "text-align:", alignString, ";");
                }else if(oneStyle[0].equals("vertical-align")) {
                    // A `vertical-align` entry with no value becomes `top`.
                    String vAlign = oneStyle.length > 1 ? oneStyle[1] : "";
                    if(vAlign.equals("")) vAlign = "top";
                    newStyle = CartAndText.concat(newStyle
                            , "vertical-align:", vAlign, ";");
                }else if(oneStyle[0].equals("line-height")) {
                    // An existing line height is replaced by the font scale, or dropped when the
                    // scale is 1.0; for example, scale 1.35 writes `line-height:1.35;`.
                    if(getFontScale() != 1.0f) {
                        newStyle += "line-height:";
                        newStyle += getFontScale();
                        newStyle += ";";
                    }
                    // Marks the entry as handled even when it was dropped, so the block below does
                    // not add it again.
                    setLineHeight = true;
                }else {
                    // Every other entry is copied through in its original order.
                    newStyle += format;
                    newStyle += ";";
                }
            }
            // Adds a line height when the original style had none and the scale is not 1.0.
            if(setLineHeight==false && getFontScale() != 1.0f) {
                newStyle += "line-height:";
                newStyle += getFontScale();
                newStyle += ";";
            }
            // Always appended last, after all rewritten entries.
            newStyle += "text-layout:nowarp;";

            // The rebuilt string replaces the whole `style` attribute.
            MiscUtils.setAttributeText(textElement, "style", newStyle);
        }

        /**
         * Leaves `node` null; used by the project constructor and `copy`, where the node is
         * assigned later or not at all.
         */
        public TextFrame() {
            super();
        }

        public TextFrame(Node node) {
            super(node);
            try {
                // text 정보
                if (node.getAttributes().getNamedItem("publogapp") != null) {
                    // Each known role sets `frameType` and `textStyle` together; the two date
                    // roles use style 10 and a left or right group, and an unknown role leaves -1
                    // and 9.
                    String role = node.getAttributes().getNamedItem("publogapp").getTextContent();
                    if (role.equals("왼쪽촬영일")) {
                        this.frameType = 3;
                        this.textStyle = 10;
                        group = "leftphoto";
                    } else if (role.equals("왼쪽글쓰기")) {
                        this.frameType = 1;
                        this.textStyle = 9;
                    } else if (role.equals("오른쪽촬영일")) {
                        this.frameType = 4;
                        this.textStyle = 10;
                        group = "rightphoto";
                    } else if (role.equals("오른쪽글쓰기")) {
                        this.frameType = 2;
                        this.textStyle = 9;
                    } else if (role.equals("가로제목")) {
                        this.frameType = 5;
                        this.textStyle = 5;
                    } else if (role.equals("세로제목")) {
                        this.frameType = 6;
                        this.textStyle = 6;
                    } else if (role.equals("글쓰기")) {
                        this.frameType = 1;
                        this.textStyle = 9;
                    } else if (role.equals("지은이")) {
                        this.frameType = 7;
                        this.textStyle = 7;
                    } else if (role.equals("만든일")) {
                        this.frameType = 8;
                        this.textStyle = 8;
                    }
                }
                // Options are read after the role, so `group` and `type` entries override what the
                // role set; `type:date` gives style 10 and any other type gives 9.
                if (node.getAttributes().getNamedItem("publogapp_option") != null) {
                    String option = node.getAttributes().getNamedItem("publogapp_option").getTextContent();
                    String[] moptions = option.split(";");
                    for (int i = 0; i < moptions.length; i++) {
                        String[] moption = moptions[i].split(":");
                        // The first entry without a `:` stops option parsing, but the checks below
                        // still run.
                        if (moption.length < 2) break;
                        String m_name = moption[0];
                        String m_value = moption[1];
                        if (m_name.equals("group")) {
                            group = m_value;
                        }
                        if (m_name.equals("type")) {
                            if (m_value.equals("date")) {
                                this.textStyle = 10;
                            } else this.textStyle = 9;
                        }
                    }
                }
                if (node.getAttributes().getNamedItem("publogapp_option") == null &&
                        node.getAttributes().getNamedItem("publogapp") == null) {
                    // Only when the node has neither a role nor options, and only on the kind of
                    // page with `widthPx` 3.
                    if (widthPx == 3) {
                        this.frameType = 11;
                        this.textStyle = 11;
                    }
                }
                // With no type found on the kind of page with `widthPx` 1, the angle decides: it
                // is truncated to an int, so `0.4` gives 0 (type 5), while `90.000000` gives 90
                // (type 6). A missing `angle` throws and is caught below.
                if (frameType == -1 && widthPx == 1) {
                    int rotate = (int) Float.parseFloat(node.getAttributes().getNamedItem("angle").getTextContent());
                    if (rotate == 0) {
                        frameType = 5;
                        textStyle = 5;
                    } else {
                        frameType = 6;
                        textStyle = 6;
                    }
                }
                NodeList nl = node.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node childNode = nl.item(i);
                    if (childNode.getNodeType() != Node.ELEMENT_NODE) continue;
                    // Takes the text and style from each `text` element child; with several, the
                    // later one overwrites the earlier.
                    if (childNode.getNodeName().equals("text")) {
                        text = childNode.getTextContent();
                        String style = childNode.getAttributes().getNamedItem("style").getTextContent();
                        String[] str = style.split(";");
                        for (String tmp : str) {
                            String[] temp = tmp.split(":");
                            if (temp[0].equals("color")) {
                                // rgb(255,220,171)
                                String[] rgb = temp[1].split("\\(")[1].split("\\)")[0].split(",");
                                colorRed = Integer.parseInt(rgb[0]);
                                colorGreen = Integer.parseInt(rgb[1]);
                                colorBlue = Integer.parseInt(rgb[2]);
                            }
                            if (temp[0].equals("font-size")) {
                                // Truncates the size, so `14.5` becomes 14.
                                fontSize = (int) Float.parseFloat(temp[1]);
                            }
                            if (temp[0].equals("text-align")) {
                                // `center` or any other value keeps the default `CENTER`;
                                // `continue` only skips the remaining checks for this entry.
                                if (temp[1].equals("left")) this.textAlign = Paint.Align.LEFT;
                                else if (temp[1].equals("right")) this.textAlign = Paint.Align.RIGHT;
                                else continue;
                            }
                            if (temp[0].equals("vertical-align")) {
                                // An entry with no value sets `top`.
                                verticalAlign = temp.length > 1 ? temp[1] : "top";
                            }
                            if (temp[0].equals("font-family")) {
                                // The one quoted family compared here clears `fontName`. Any other
                                // value is split on spaces, and the second token loses its last
                                // character; for example, `'A B'` gives `B`. A value without a
                                // space throws and is caught below, leaving later style entries
                                // unread.
                                if (temp[1].equals("'나눔고딕'")) {
                                    fontName = "";
                                    continue;
                                } else {
                                    String[] fontNames = temp[1].split(" ");
                                    fontName = fontNames[1].substring(0, fontNames[1].length() - 1);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {ex.printStackTrace(); }
        }

        /**
         * Copies text, style and geometry but not `node` or `sourceIndex`, so the copy is detached
         * from the XML and has `sourceIndex` -1.
         */
        public TextFrame copy() {
            TextFrame newStick = new TextFrame();
            newStick.group = this.group;
            newStick.text = this.text;
            newStick.textStyle = this.textStyle;
            newStick.frameType = this.frameType;
            newStick.textAlign = this.textAlign;
            newStick.verticalAlign = this.verticalAlign;
            newStick.fontSize = this.fontSize;
            newStick.fontName = this.fontName;
            newStick.fontFamily = this.fontFamily;
            newStick.colorRed = this.colorRed;
            newStick.colorGreen = this.colorGreen;
            newStick.colorBlue = this.colorBlue;
            newStick.x = this.x;
            newStick.y = this.y;
            newStick.width = this.width;
            newStick.height = this.height;
            return newStick;
        }
    }

    // xml파일을 읽어 들인다.
    public void loadXml() {
        try {
            // Clears earlier results first so that a reload neither appends duplicate frames nor
            // keeps the old page or background node.
            this.loaded = false;
            textFrames.clear();
            imageFrames.clear();
            photoItems.clear();
            backgroundNode = null;
            pageNode = null;
            xmlPath = "";

            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // `widthPx` selects the kind of file: 1 the first cover (final or preview), 12, 13 and
            // 14 the covers numbered 002 to 004, 2 the prolog, 3 the epilog, and 5, 7 and 6 the
            // inner pages numbered 001, 002 and 003. For example, `widthPx` 13 with book B reads
            // `instagramPath + "B/xml/" + sizeLabel + "_insta_cover_B003.xml"`.
            if(this.widthPx==1) {
                if(finalVersion) this.xmlPath = (StoragePaths.instagramPath + bookName +"/xml/" + PageRenderer.getSizeLabel3(pageIndex) + "_insta_cover_" + bookName + "001.xml");
                else {
                    xmlPath = (StoragePaths.instagramPath + bookName+"/xml/"+ PageRenderer.getSizeLabel3(pageIndex) + "_insta_cover_" + bookName  + "_preview001.xml");
                }
            } else if(this.widthPx== 12) {
                this.xmlPath = (StoragePaths.instagramPath+bookName+"/xml/" + PageRenderer.getSizeLabel3(pageIndex) + "_insta_cover_" + bookName  + "002.xml");
            }else if(this.widthPx== 13) {
                this.xmlPath = (StoragePaths.instagramPath+bookName+"/xml/" + PageRenderer.getSizeLabel3(pageIndex) + "_insta_cover_" + bookName + "003.xml");
            }else if(this.widthPx== 14) {
                this.xmlPath = (StoragePaths.instagramPath+bookName+"/xml/" + PageRenderer.getSizeLabel3(pageIndex) + "_insta_cover_" + bookName + "004.xml");
            }else if(this.widthPx== 2) {
                // The inner pages (11x8) are the same for both covers (pageIndex is the book's size):
                // the path is set for page style 1. Otherwise xmlPath stays "" and parse fails with an
                // IOException that is only logged.
                if(this.variant == 1) xmlPath = (StoragePaths.instagramPath+bookName+"/xml/11x8_instagram_prolog_" + bookName + "001.xml");
            }else if(this.widthPx== 3) {
                if(this.variant == 1) xmlPath = (StoragePaths.instagramPath+bookName+"/xml/11x8_instagram_epilog_" + bookName + "001.xml");
            }else if(this.widthPx== 5) {
                if(this.variant == 1) xmlPath = (StoragePaths.instagramPath+bookName+"/xml/11x8_instagram_page_" + bookName + "001.xml");
            }else if(this.widthPx== 7) {
                if(this.variant == 1) xmlPath = (StoragePaths.instagramPath+bookName+"/xml/11x8_instagram_page_" + bookName + "002.xml");
            }else if(this.widthPx== 6) {
                if(this.variant == 1) xmlPath = (StoragePaths.instagramPath+bookName+"/xml/11x8_instagram_page_" + bookName + "003.xml");
            }
            // Any `widthPx` not listed above leaves `xmlPath` as "", like the unmatched variant
            // case.
            document = documentBuilder.parse(new FileInputStream(this.xmlPath));
            // book 아래의 첫 page 노드를 찾는다.
            NodeList nl = document.getDocumentElement().getChildNodes();
            // Only the first `book` element is searched, and only its first `page` element is
            // used; the break below stops after that book even when it has no page.
            for (int i = 0; i < nl.getLength(); i++) {
                Node book = nl.item(i);
                if (book.getNodeType() != Node.ELEMENT_NODE) continue;
                if (book.getNodeName().equals("book")) {
                    NodeList pageNodeList = book.getChildNodes();
                    for (int j = 0; j < pageNodeList.getLength(); j++) {
                        Node pageNode = pageNodeList.item(j);
                        if (pageNode.getNodeType() != Node.ELEMENT_NODE) continue;
                        if (pageNode.getNodeName().equals("page") == true) {
                            this.pageNode = pageNode;
                            break;
                        }
                    }
                    break;
                }
            }
            nl = this.pageNode.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node element = nl.item(i);
                if (element.getNodeType() != Node.ELEMENT_NODE) continue;
                // Every `image` element must have a `src` attribute; `res:background` marks the
                // background, and all other images become photo items.
                if (element.getNodeName().equals("image"))
                    if (element.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                        this.backgroundNode = element;
                    } else {
                        PhotoItem photoItem = new PhotoItem(element);
                        this.photoItems.add(photoItem);
                    }
                // The order of the `textFrame` elements fixes the indices that saved text elements
                // and `sourceIndex` refer to.
                if(element.getNodeName().equals("textFrame")) {
                    TextFrame frame = new TextFrame(element);
                    this.textFrames.add(frame);
                }
                if(element.getNodeName().equals("imageFrame")) {
                    ImageFrame frame = new ImageFrame(element);
                    this.imageFrames.add(frame);
                }
            }

            // The page entries at the same index override the frame geometry with their custom
            // values when both custom width and custom height are above zero. For example,
            // `pages.get(1)` with custom size 50 by 40 sets `imageFrames.get(1)` to that box and
            // marks it circular.
            for(int i=0; i < imageFrames.size(); i++){
                if(pages.size()>i && pages.get(i) != null && pages.get(i).customWidth>0.0f && pages.get(i).customHeight>0.0f) {
                    imageFrames.get(i).circular = true;
                    imageFrames.get(i).x = pages.get(i).customX;
                    imageFrames.get(i).y = pages.get(i).customY;
                    imageFrames.get(i).width = pages.get(i).customWidth;
                    imageFrames.get(i).height = pages.get(i).customHeight;
                }
            }
            if (this.pageNode == null) {
                this.loaded = false;
            }
            if (this.backgroundNode == null) {
                this.loaded = false;
            }

            this.loaded = true;
            return;
        } catch (IOException ie) { ie.printStackTrace();
        } catch (ParserConfigurationException pce) { pce.printStackTrace();
        } catch (SAXException saxe) { saxe.printStackTrace(); }
    }
    /**
     * The page as a saved project: its ids and sizes, its photos, and its text frames as text
     * elements (the same fields the book writes for a first build).
     */
    public BookProject toProject() {
        // Builds a new project with this page's fields; `pages` is assigned by reference, so the
        // returned project and this page share the same list.
        BookProject project = new BookProject();
        project.timestamp = this.timestamp;
        project.widthPx = this.widthPx;
        project.heightPx = this.heightPx;
        project.selectedIndex = this.variant;
        project.templateId = this.templateId;
        project.fileName = this.fileName;
        project.pages = this.pages;
        // One text element per frame, in frame order, using the reverse of the mapping in the
        // project constructor, so passing the result back into that constructor restores the same
        // frame fields.
        for (TextFrame frame : this.textFrames) {
            TextElement element = new TextElement();
            element.text = frame.text;
            element.color = frame.colorRed;
            element.lineCount = frame.colorGreen;
            element.sortIndex = frame.colorBlue;
            element.textColor = frame.frameType;
            element.alignment = frame.textAlign;
            element.fontName = frame.fontFamily;
            element.hint = frame.fontName;
            element.fontSize = frame.fontSize;
            element.caption = frame.group;
            element.strokeSize = frame.textStyle;
            element.posX = frame.x;
            element.posY = frame.y;
            element.width = frame.width;
            element.height = frame.height;
            // Keeps the duplicate link, so a duplicated frame is recreated as a new frame sharing
            // the node at the same index.
            element.sourceIndex = frame.sourceIndex;
            project.stickers.add(element);
        }
        return project;
    }

    /**
     * Returns the path from the last `loadXml`, or "" when no path applied.
     */
    public String getXmlPath() {
        return this.xmlPath;
    }
}
