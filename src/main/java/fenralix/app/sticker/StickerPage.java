/*
 * Loads one page of a sticker layout from an XML file into a DOM Document and wraps the page's
 * child elements as frame objects (text frames, image frames and icon images). Each frame is kept
 * in a per-kind list and in the combined elements list, in document order. The loaders parse a
 * file and take the first page element under the first book element. reload and loadFromDirectory
 * also set loaded from whether an image with src res:background was found. Frames hold their DOM
 * node, and fillText, applyColorScheme and appendTo write attributes and children back into it
 * through the shared document field, so a file must be loaded before they are called. The
 * Project-based constructors copy a Project's values onto frames cloned from the templates that
 * loadFromDirectory reads.
 */
package fenralix.app.sticker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import androidx.lifecycle.NodeAndFile;

import app.model.BaseElement;
import app.model.ShapeElement;
import app.model.TextElement;
import app.network.MiscUtils;
import app.cydavo.ListUtil;
import app.printsquare.AttrWriter;
import app.printsquare.ErrorLog;
import app.sticker2.Project;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.render.UploadUtils;
import app.galrilio.ui.PageImage;
import app.upload.UploadDialog;

import util.PathUtil;

import fenralix.app.galrilio.BookData;
import fenralix.app.photobook.PhotoBookRegistry;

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

/**
 * A Project page backed by a parsed XML document; the frame lists below mirror children of its
 * page element.
 */
public class StickerPage  extends Project {
    /**
     * Set true by a loader once its file has parsed (and, for reload and loadFromDirectory, once a
     * background image was found); stays false when one of the caught parse or IO exceptions
     * occurs.
     */
    public boolean loaded;
    public BookData book;

    /**
     * Filled only by loadFromDirectory, from the text frame XML path and the icon.xml and
     * imageframe.xml assets; the Project constructor copies and clones these, so they must be set
     * before it builds frames.
     */
    public TextFrame textTemplate;
    public ImageFrame imageFrameTemplate;
    public IconFrame iconTemplate;
    /**
     * Every constructor here sets this to -1 and nothing in this class changes it.
     */
    public Integer index;

    /**
     * Base for all frames: the DOM node plus its rectangle. kind is 1 for image, 2 for icon and 3
     * for text as set by the subclasses, and refreshImageFrames picks image frames out of elements
     * by kind 1. Being an inner class, each frame needs an enclosing StickerPage, and subclasses
     * write through that page's document.
     */
    public class PageElement implements Serializable {
        public int kind;
        public Node node;
        public float posX, posY;
        public float frameWidth, frameHeight;

        /**
         * Leaves node null and geometry at zero; copy and clone use this and then fill the fields
         * themselves.
         */
        public PageElement()
        {

        }

        public PageElement (Node n)
        {
            // A null node leaves the frame empty, with node null and the rectangle at 0.
            if (n == null) return;
            node = n;

            // The rectangle comes from the node's x, y, width and height attributes.
            posX = NodeAndFile.floatAttribute(node, "x");
            posY = NodeAndFile.floatAttribute(node, "y");
            frameWidth = NodeAndFile.floatAttribute(node, "width");
            frameHeight = NodeAndFile.floatAttribute(node, "height");
        }
    }

    /**
     * Text box parsed from a textFrame element. Its style fields come from the style attribute of
     * its text child, and fillText writes them back.
     */
    public class TextFrame extends PageElement {
        public String text = "";
        public String elementId;
        public int red, green, blue;
        /**
         * -1 means no layout matched; the constructor assigns 1 to 8 from the id or the publogapp
         * attribute.
         */
        public int layoutType = -1;
        public Paint.Align align = Paint.Align.CENTER;
        public String verticalAlign = "top";
        public String fontFamily = "nanumgothic";
        public int fontSize = 14;
        public String extra = "";
        public int maxLines = 9;
        public boolean autoFit = false;
        public int alignmentMode = 0;
        public float angle = 0;

        public TextFrame()
        {
            super();
        }

        /**
         * Reads id, angle and publogapp from the node, then content and style from its text
         * children. Any exception ends parsing; fields read so far are kept and the rest keep
         * their defaults.
         */
        public TextFrame(Node n) {
            super(n);
            kind = 3;
            try
            {
                if (n.getAttributes().getNamedItem("id") != null)
                    elementId = n.getAttributes().getNamedItem("id").getTextContent();
                if (n.getAttributes().getNamedItem("angle") != null)
                    angle = Float.parseFloat(n.getAttributes().getNamedItem("angle").getTextContent());

                // A node without an id leaves elementId null, so this call throws and the catch at
                // the end stops parsing with the defaults in place.
                if (elementId.equals("book_textbox")) layoutType = 1;

                if (n.getAttributes().getNamedItem("publogapp") != null) {

                    // Compared against nine fixed values mapped to layoutType 1 to 8, two of which
                    // both give 1. A match overrides the 1 set from the id; no match keeps the
                    // earlier value.
                    String s = n.getAttributes().getNamedItem("publogapp").getTextContent();
                    if (s.equals("\uc67c\ucabd\ucd2c\uc601\uc77c")) layoutType = 3;
                    else if (s.equals("\uc67c\ucabd\uae00\uc4f0\uae30")) layoutType = 1;
                    else if (s.equals("\uc624\ub978\ucabd\ucd2c\uc601\uc77c")) layoutType = 4;
                    else if (s.equals("\uc624\ub978\ucabd\uae00\uc4f0\uae30")) layoutType = 2;
                    else if (s.equals("\uac00\ub85c\uc81c\ubaa9")) layoutType = 5;
                    else if (s.equals("\uc138\ub85c\uc81c\ubaa9")) layoutType = 6;
                    else if (s.equals("\uae00\uc4f0\uae30")) layoutType = 1;
                    else if (s.equals("\uc9c0\uc740\uc774")) layoutType = 7;
                    else if (s.equals("\ub9cc\ub4e0\uc77c")) layoutType = 8;
                }
                // Forced to false whatever the template said, so text is never auto-fitted from
                // parsing.
                autoFit = false;

                NodeList nl = n.getChildNodes();
                // Every element child named text is parsed, so with several of them the last one's
                // content wins and their style items are applied in turn.
                for (int i = 0; i < nl.getLength(); i++) {
                    Node c = nl.item(i);

                    if (c.getNodeType() == Node.ELEMENT_NODE) {
                        if (c.getNodeName().equals("text")) {
                            text = c.getTextContent();

                            //스타일 읽기
                            String style = c.getAttributes().getNamedItem("style").getTextContent();
                            // A style such as "color:rgb(10,20,30);font-size:14;text-align:left"
                            // gives key:value items, each split at ':'.
                            String[] styleArray = style.split(";");   //키밸류 쌍으로 파싱
                            for (String styleItem : styleArray) {
                                String[] styleItemArray = styleItem.split(":");

                                //각각의 스타일 아이템을 파싱, 컬러, 폰트사이즈, 정렬
                                if (styleItemArray[0].equals("color")) {
                                    // For "rgb(10,20,30)", splitting at "(" gives "10,20,30)",
                                    // splitting that at ")" gives "10,20,30", and the commas give
                                    // 10, 20 and 30. Spaces such as "rgb(10, 20, 30)" make
                                    // parseInt throw, which ends parsing.
                                    String[] rgbs = styleItemArray[1].split("\\(");
                                    String[] rgbs2 = rgbs[1].split("\\)");
                                    String[] rgb = rgbs2[0].split(",");

                                    red = Integer.parseInt(rgb[0]);
                                    green = Integer.parseInt(rgb[1]);
                                    blue = Integer.parseInt(rgb[2]);
                                } else if (styleItemArray[0].equals("font-size")) {
                                    // Fractions are truncated, so "14.5" gives 14; a unit suffix
                                    // such as "14px" makes parseFloat throw.
                                    fontSize = (int) Float.parseFloat(styleItemArray[1]);
                                } else if (styleItemArray[0].equals("text-align")) {

                                    // Values other than left and right, including center, keep the
                                    // current align, which defaults to CENTER.
                                    if (styleItemArray[1].equals("left")) {
                                        align = Paint.Align.LEFT;
                                    } else if (styleItemArray[1].equals("right")) {
                                        align = Paint.Align.RIGHT;
                                    }

                                } else if (styleItemArray[0].equals("vertical-align")) {
                                    // For "vertical-align:" the split drops the trailing empty
                                    // string and yields one item, so this guard keeps "top".
                                    if (styleItemArray.length > 1 && !styleItemArray[1].equals("")) {
                                        verticalAlign = styleItemArray[1];
                                    }
                                }
                            }
                        }
                    }

                }
            } catch(Exception ex) {
                // Also catches the NullPointerException raised when a text child has no style
                // attribute.
                ex.printStackTrace();
            }
        }

        /**
         * Duplicates every field, but the new frame shares the same DOM Node reference, so
         * fillText on the copy edits the node the template also points to. kind is set to 3
         * because the no-arg constructor leaves it 0.
         */
        public TextFrame copy()
        {
            TextFrame f = new TextFrame();

            f.elementId = elementId;
            f.text = text;

            f.red = red;
            f.green = green;
            f.blue = blue;
            f.layoutType = layoutType;
            f.align = align;
            f.verticalAlign = verticalAlign;
            f.fontFamily = fontFamily;
            f.fontSize = fontSize;
            f.extra = extra;
            f.maxLines = maxLines;
            f.autoFit = autoFit;
            f.alignmentMode = alignmentMode;
            f.angle = angle;

            f.posX = posX;
            f.posY = posY;
            f.frameWidth = frameWidth;
            f.frameHeight = frameHeight;
            f.node = node;
            f.kind = 3;

            return f;
        }

        /**
         * Writes geometry and angle onto the node, replaces the text of its first text child with
         * wrapped text, and rebuilds that child's style. The position, size and align parameters
         * shadow the fields, and the fields are not updated from them.
         */
        public void fillText(Context context, String arg_text, String font, String color, String color1, String color2,
                             float posX, float posY, float width, float height, Paint.Align align, float degree)
        {
            // Moves the node into this page's document, taking it out of any previous parent;
            // without this, attributes created from document could not be attached to a template
            // node parsed from another file.
            document.adoptNode(node);

            Attr a = null;
            a = document.createAttribute("x");
            AttrWriter.writeFloat(posX, "", a);
            node.getAttributes().setNamedItem(a);

            a = document.createAttribute("y");
            AttrWriter.writeFloat(posY, "", a);
            node.getAttributes().setNamedItem(a);

            a = document.createAttribute("width");
            AttrWriter.writeFloat(width, "", a);
            node.getAttributes().setNamedItem(a);

            a = document.createAttribute("height");
            AttrWriter.writeFloat(height, "", a);
            node.getAttributes().setNamedItem(a);

            a = document.createAttribute("angle");
            AttrWriter.writeFloat(degree, "", a);
            node.getAttributes().setNamedItem(a);

            NodeList nl = node.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node c = nl.item(i);
                // Only the first element child named text is rewritten; the break at the end stops
                // the loop.
                if (c.getNodeType() != Node.ELEMENT_NODE || !c.getNodeName().equals("text"))
                    continue;

                //이전 글을 삭제
                while (c.getFirstChild() != null) {
                    c.removeChild(c.getFirstChild());
                }

                // Wrapping uses this frame's own fontFamily, fontSize and align fields, not the
                // font and align arguments; those arguments only reach the style string.
                String wrapped2 = PageRenderer.wrapText(context, arg_text, this.fontFamily, this.fontSize, width, this.align);
                c.appendChild(document.createCDATASection(wrapped2));

                //파싱한 텍스트 스타일을 다시 빌드한다.
                String newStyle = "";
                String alignName = "center";

                String style = c.getAttributes().getNamedItem("style").getTextContent();
                String[] styleArray = style.split(";");   //키밸류 쌍으로 파싱
                boolean existLineHeight = false;
                // Rebuilds the style in its original key order. Known keys get new values, other
                // items are copied unchanged, and a key missing from the original is not added
                // (line-height aside), so a style without color ignores the color arguments.
                for (String styleItem : styleArray) {
                    String[] styleItemArray = styleItem.split(":");

                    if (styleItemArray[0].equals("font-family")) {
                        newStyle += "font-family:'" + font + "';";
                    } else if (styleItemArray[0].equals("font-size")) {
                        // Writes the field fontSize, not any argument.
                        newStyle += "font-size:" + fontSize + ";";
                    } else if (styleItemArray[0].equals("color")) {
                        // The three strings are the red, green and blue parts, e.g. "255", "0",
                        // "0" gives "color:rgb(255,0,0);".
                        newStyle = newStyle + "color:rgb(" + color + "," + color1 + "," + color2 + ");";
                    } else if (styleItemArray[0].equals("text-align")) {
                        if (align == Paint.Align.CENTER) {
                            alignName = "center";
                        } else if (align == Paint.Align.LEFT) {
                            alignName = "left";
                        } else if (align == Paint.Align.RIGHT) {
                            alignName = "right";
                        }

                        newStyle = newStyle + "text-align:" + alignName + ";";
                    } else if (styleItemArray[0].equals("vertical-align")) {
                        String verticalValue = styleItemArray.length > 1 ? styleItemArray[1] : "";
                        // The stored value survives only when it is non-empty and degree is
                        // exactly 450; for example degree 90 with "middle" is written as "top".
                        if (verticalValue.equals("") || degree != 450) {
                            verticalValue = "top";
                        }

                        newStyle = newStyle + "vertical-align:" + verticalValue + ";";
                    }
                    else if (styleItemArray[0].equals("line-height")) {
                        // Any existing line height is replaced; concatenating 1.2f writes "1.2".
                        newStyle = newStyle + "line-height:" + 1.2f + ";";
                        existLineHeight = true;
                    }
                    else {
                        newStyle = newStyle + styleItem + ";";
                    }
                }

                //행간 스타일을 기본값으로 넣어야 한다.
                if (existLineHeight == false) {
                    newStyle = newStyle + "line-height:" + 1.2f + ";";

                }

                newStyle = PathUtil.concat(newStyle, "text-layout:nowarp;");
                MiscUtils.setAttributeText(c, "style", newStyle);
                break;
            }
        }
    }

    /**
     * Photo slot parsed from an imageFrame element. appendTo places a picture inside its node, and
     * applyColorScheme recolours its border rectangle.
     */
    public class ImageFrame extends PageElement {
        public float opacity;
        public int shapeType;  //0 : rect, 1: ellipse

        /**
         * An empty image slot of kind 1 with zero geometry and opacity, used by clone.
         */
        public ImageFrame()
        {
            super();
            posX = 0;
            posY = 0;
            frameWidth = 0;
            frameHeight = 0;
            opacity = 0;
            kind = 1;
        }

        public ImageFrame(Node n) {
            super(n);
            kind = 1;

            if (n.getAttributes().getNamedItem("publogapp") != null) {

                String s = ListUtil.getAttributeText(n, "publogapp");

                if (s.equals("\uc67c\ucabd\uc0ac\uc9c4")) {
                }
                else if (s.equals("\uc624\ub978\ucabd\uc0ac\uc9c4")) {
                }
            }

            Node c;
            // shapeType comes from the first element child that is a rect or an ellipse; with
            // neither it stays 0, the same value a rect gives.
            for (int i = 0; i < n.getChildNodes().getLength(); i++) {
                c = n.getChildNodes().item(i);

                if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals("rect")) {
                    shapeType = 0;
                    break;
                } else if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals("ellipse")) {
                    shapeType = 1;
                    break;
                }
            }
        }

        /**
         * Copies geometry, opacity, kind and the shared node; shapeType is not copied and reads 0
         * on the result.
         */
        @Override
        public ImageFrame clone()
        {
            ImageFrame f = new ImageFrame();

            f.posX = posX;
            f.posY = posY;
            f.frameWidth = frameWidth;
            f.frameHeight = frameHeight;
            f.opacity = opacity;
            f.node = node;
            f.kind = kind;

            return f;
        }

        /**
         * Recolours the first rect child with fill and stroke from paletteNames[index] and marks
         * it with target="auto". An index outside the palette array throws, and the attribute is
         * created from document, so node must belong to it.
         */
        public void applyColorScheme(int index)
        {
            Node c;
            NodeList nl = node.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                c = nl.item(i);
                if (c.getNodeType() != Node.ELEMENT_NODE || !c.getNodeName().equals("rect"))
                    continue;

                // Looked up inside the loop, but the break below means it runs at most once.
                String colorName = PhotoBookRegistry.paletteNames[index];

                String style = "fill:" + colorName + ";fill-opacity:1;" ;
                // The stroke uses the same colour as the fill, with width 7.
                style += " stroke:" + colorName + ";stroke-width:7;stroke-opacity:1;";
                style += "stroke-dash:solid;";
                style += "stroke-join:miter;";
                style += "stroke-cap:butt;";
                style += "stroke-start-anchor:none;";
                style += "stroke-end-anchor:none;";
                MiscUtils.setAttributeText(c, "style", style);

                Attr m1 = document.createAttribute("target");
                m1.setValue("auto");
                c.getAttributes().setNamedItem(m1);
                break;
            }
        }


        /**
         * Builds an image child inside the frame node for the given PageImage. When flipped, it
         * also rewrites the frame's rectangle and gives the image its own rectangle. Exceptions
         * are logged, and any attributes already set on node stay.
         */
        public void appendTo(PageImage img) {
            try {
                if (img.flipped) {
                    float x = posX, y = posY, w = frameWidth, h = frameHeight;

                    // A crop index insets both sides by 4.55, so size shrinks by 9.1: x 100, w 200
                    // becomes x 104.55, w 190.9.
                    if (img.cropIndex > -1) {
                        x += 4.55f;  y += 4.55f;  w -= 9.1f;  h -= 9.1f;
                    }

                    Attr a = null;
                    a = document.createAttribute("x");
                    a.setTextContent(x + "");
                    node.getAttributes().setNamedItem(a);

                    a = document.createAttribute("y");
                    a.setTextContent(y + "");
                    node.getAttributes().setNamedItem(a);

                    a = document.createAttribute("width");
                    a.setTextContent(w + "");
                    node.getAttributes().setNamedItem(a);

                    a = document.createAttribute("height");
                    a.setTextContent(h + "");
                    node.getAttributes().setNamedItem(a);
                }

                // When img is not flipped, the image gets no x, y, width or height, and align
                // below becomes "outer".
                Node item = document.createElement("image");

                if (img.flipped) {
                    // The image rectangle is read from these PageImage fields: endX 10 and endY
                    // 110 give x 10 and width 100, and cropLeft and cropTop give y and height the
                    // same way.
                    float x = img.endX, y = img.cropLeft, w = img.endY - img.endX, h = img.cropTop - img.cropLeft;

                    if (img.cropIndex > -1) {
                        x += 4.55f;  y += 4.55f;  w -= 9.1f;  h -= 9.1f;
                    }

                    Attr a = null;
                    a = document.createAttribute("x");
                    a.setTextContent(x + "");
                    item.getAttributes().setNamedItem(a);

                    a = document.createAttribute("y");
                    a.setTextContent(y + "");
                    item.getAttributes().setNamedItem(a);

                    a = document.createAttribute("width");
                    a.setTextContent(w + "");
                    item.getAttributes().setNamedItem(a);

                    a = document.createAttribute("height");
                    a.setTextContent(h + "");
                    item.getAttributes().setNamedItem(a);
                }

                Attr filenameA = item.getOwnerDocument().createAttribute("filename");
                // Locale.ENGLISH keeps lower-casing independent of the device locale; memo "IMG_1"
                // with extension "JPG" gives "IMG_1.jpg".
                String filenameText = img.memo + "." + img.getExtension().toLowerCase(Locale.ENGLISH);
                filenameA.setTextContent(filenameText);
                item.getAttributes().setNamedItem(filenameA);

                Attr attrA = item.getOwnerDocument().createAttribute("src");
                // src is the upload base for UploadDialog.folder followed by the same memo and
                // extension as the filename.
                String s = UploadUtils.buildUploadUrl("https://storage.example/files/", UploadDialog.folder);
                StringBuilder exportedURI = new StringBuilder();
                exportedURI.append(s);
                exportedURI.append(img.memo);
                exportedURI.append(".");
                exportedURI.append(img.getExtension().toLowerCase(Locale.ENGLISH));
                attrA.setTextContent(exportedURI.toString());
                item.getAttributes().setNamedItem(attrA);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds, decodeFile reads only the image header and allocates no
                // pixels; outWidth and outHeight are set to -1 when the file cannot be decoded.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(img.name, options);
                int srcWidth = options.outWidth, srcHeight = options.outHeight;

                Attr m = item.getOwnerDocument().createAttribute("src-width");
                m.setTextContent(srcWidth + "");
                item.getAttributes().setNamedItem(m);

                m = item.getOwnerDocument().createAttribute("src-height");
                m.setTextContent(srcHeight + "");
                item.getAttributes().setNamedItem(m);

                m = item.getOwnerDocument().createAttribute("filter");
                m.setTextContent("color:none");
                item.getAttributes().setNamedItem(m);

                m = item.getOwnerDocument().createAttribute("align");
                m.setTextContent(img.flipped ? "stretch" : "outer");
                item.getAttributes().setNamedItem(m);

                m = item.getOwnerDocument().createAttribute("rotate-flip");
                String r = "";

                // Only 0, 90, 180 and 270 have names; any other type2 writes an empty rotate-flip.
                switch(img.type2)
                {
                    case 0: r = "none"; break;
                    case 90: r = "rotate90"; break;
                    case 180: r = "rotate180"; break;
                    case 270: r = "rotate270"; break;
                }

                m.setTextContent(r);
                item.getAttributes().setNamedItem(m);

                // Appends, so calling appendTo again on the same frame adds a second image child.
                node.appendChild(item);
            }
            catch (Exception ex)
            {
                ErrorLog.error("Error =", ex, "Error");
            }
        }
    }

    /**
     * Sticker icon parsed from an image element whose src is res:icon.
     */
    public class IconFrame extends PageElement {
        // The page this icon belongs to (its document is where the export writes new nodes).
        public final StickerPage page = StickerPage.this;
        public String elementId;
        public String filename;
        public String title = "";
        public float scale;

        public IconFrame()
        {
            super();
            posX = 0;
            posY = 0;
            frameWidth = 0;
            frameHeight = 0;
            scale = 0;
            elementId = "";
            filename = "";
            kind = 2;
        }

        /**
         * Requires src and type attributes on the node; if either is missing getNamedItem returns
         * null and this constructor throws.
         */
        public IconFrame(Node n) {
            super(n);
            kind = 2;

            node = n;
            elementId = ListUtil.getAttributeText(n, "id");
            filename = ListUtil.getAttributeText(n, "filename");

            node.getAttributes().getNamedItem("src").getTextContent();
            node.getAttributes().getNamedItem("type").getTextContent();
        }

        /**
         * Copies geometry, scale, kind and the shared node; elementId, filename and title keep the
         * no-arg defaults, so callers set them afterwards.
         */
        @Override
        public IconFrame clone()
        {
            IconFrame f = new IconFrame();

            f.posX = posX;
            f.posY = posY;
            f.frameWidth = frameWidth;
            f.frameHeight = frameHeight;
            f.scale = scale;
            f.node = node;
            f.kind = kind;

            return f;
        }
    }

    /**
     * First page element under the first book element; the size getters return 0 while it is null.
     */
    public Node pageNode = null;
    /**
     * Image child whose src is res:background; the scan does not stop at a match, so the last such
     * child wins.
     */
    public Node backgroundNode = null;
    public ArrayList<TextFrame> textFrames = new ArrayList<>();
    public ArrayList<ImageFrame> imageFrames = new ArrayList<>();
    public ArrayList<IconFrame> iconFrames = new ArrayList<>();
    /**
     * Frames in page order; reload does not clear textFrames, so it can disagree with the per-kind
     * lists.
     */
    public ArrayList<PageElement> elements = new ArrayList<>();

    /**
     * Loads nothing; document stays null until a loader runs.
     */
    public StickerPage() {
        loaded = false;
        index = -1;
    }

    /**
     * Loads through reload, so the file is the sticker page XML path plus the inherited label.
     */
    public StickerPage(Context context, int pageIndex, BookData bd)
    {
        loaded = false;
        index = -1;
        book = bd;
        reload();
    }

    /**
     * Loads from the given folder, rebuilding all frame lists and reading the templates.
     */
    public StickerPage(Context context, int pageIndex, BookData bd, String path)
    {
        loaded = false;
        index = -1;
        book = bd;
        loadFromDirectory(context, path, true);
    }


    /**
     * Copies identity fields from p first, because reload builds the file name from the copied
     * label.
     */
    public StickerPage(Context context, Project p, int pageIndex, BookData bd, int fileNameIndex)
    {
        loaded = false;
        index = -1;

        timestamp = p.timestamp;
        label = p.label;
        layoutType = p.layoutType;
        backgroundPath = p.backgroundPath;

        fileName = p.fileName;

        book = bd;
        reload();
    }

    /**
     * Loads the page structure without rebuilding the frame lists, then turns the Project's
     * shapes, stickers and texts into frames. Each one is built from the templates that
     * loadFromDirectory has just read, so a page whose load failed (loaded false) gets none.
     */
    public StickerPage(Context context, Project p, int pageIndex, BookData bd, int fileNameIndex, String folder)
    {
        loaded = false;
        index = -1;

        timestamp = p.timestamp;
        label = p.label;
        layoutType = p.layoutType;
        backgroundPath = p.backgroundPath;
        // These share p's lists rather than copying them, so later changes through either object
        // are seen by both.
        stickers = p.stickers;
        texts = p.texts;

        fileName = p.fileName;

        book = bd;

        // The false flag clears only the image and icon lists and creates no frames from the file,
        // but the templates are still read.
        loadFromDirectory(context, folder, false);
        // A failed load leaves the templates possibly null and builds no frames.
        if (!loaded) return;

        // Shapes are turned into frames by type: 3 text, 2 icon, 1 image; other types are skipped.
        // Text and icon frames go only into elements, image frames into elements and imageFrames.
        for (int i = 0; i < p.shapes.size(); i++)
        {
            BaseElement e = p.shapes.get(i);
            if (e.type == 3)
            {
                TextFrame f = textTemplate.copy();

                TextElement el = (TextElement)e;

                // The template's own text is kept unless it is empty.
                if (f.text == null || f.text.length() < 1)
                    f.text = el.text;

                // Each frame field takes a fixed TextElement field: red from color, green from
                // lineCount, blue from sortIndex, and below angle from letterSpacing,
                // alignmentMode from alpha, maxLines from strokeSize and layoutType from
                // textColor.
                f.red = el.color;
                f.green = el.lineCount;
                f.blue = el.sortIndex;

                f.posX = el.posX;
                f.posY = el.posY;
                f.frameWidth = el.width;
                f.frameHeight = el.height;

                f.angle = el.letterSpacing;
                f.alignmentMode = el.alpha;
                f.maxLines = el.strokeSize;
                f.layoutType = el.textColor;

                f.align = el.alignment;
                f.fontSize = el.fontSize;
                f.extra = el.caption;
                f.fontFamily = el.fontName;
                f.kind = 3;

                elements.add(f);
            }
            else if (e.type == 2)
            {
                IconFrame f = iconTemplate.clone();
                ShapeElement el = (ShapeElement)e;

                // The icon's id comes from fillColor, its scale from strokeWidth and its filename
                // from strokeColor.
                f.elementId = el.fillColor;
                f.posX = el.posX;
                f.posY = el.posY;
                f.frameWidth = el.width;
                f.frameHeight = el.height;
                f.scale = el.strokeWidth;
                f.title = el.label;
                f.filename = el.strokeColor;
                f.kind = 2;

                elements.add(f);
            }
            else if (e.type == 1)
            {
                ImageFrame f = imageFrameTemplate.clone();
                PageImage el = (PageImage)e;

                // offsetX 20 and offsetY 220 give posX 20 and width 200; startX and startY give
                // posY and height the same way.
                f.posX = el.offsetX;
                f.posY = el.startX;
                f.frameWidth = el.offsetY - el.offsetX;
                f.frameHeight = el.startY - el.startX;
                f.kind = 1;

                elements.add(f);
                imageFrames.add(f);
            }
        }

        // Sticker i updates textFrames[i] in place when it exists and otherwise appends a template
        // copy, so afterwards textFrames has at least stickers.size() entries; none of these are
        // added to elements.
        for (int i = 0; i < p.stickers.size(); i++){

            if (i < textFrames.size()) {

                TextFrame f = textFrames.get(i);

                if (f.text == null || f.text.length() < 1)
                    f.text = p.stickers.get(i).text;

                f.red = p.stickers.get(i).color;
                f.green = p.stickers.get(i).lineCount;
                f.blue = p.stickers.get(i).sortIndex;

                f.posX = p.stickers.get(i).posX;
                f.posY = p.stickers.get(i).posY;
                f.frameWidth = p.stickers.get(i).width;
                f.frameHeight = p.stickers.get(i).height;

                f.alignmentMode = p.stickers.get(i).alpha;
                f.maxLines = p.stickers.get(i).strokeSize;
                f.layoutType = p.stickers.get(i).textColor;

                f.align = p.stickers.get(i).alignment;
                f.fontSize = p.stickers.get(i).fontSize;
                f.extra = p.stickers.get(i).caption;
                f.fontFamily = p.stickers.get(i).fontName;
            }
            else {

                TextFrame f = textTemplate.copy();


                if (f.text == null || f.text.length() < 1)
                    f.text = p.stickers.get(i).text;

                f.red = p.stickers.get(i).color;
                f.green = p.stickers.get(i).lineCount;
                f.blue = p.stickers.get(i).sortIndex;

                f.posX = p.stickers.get(i).posX;
                f.posY = p.stickers.get(i).posY;
                f.frameWidth = p.stickers.get(i).width;
                f.frameHeight = p.stickers.get(i).height;

                f.angle = p.stickers.get(i).letterSpacing;
                f.alignmentMode = p.stickers.get(i).alpha;
                f.maxLines = p.stickers.get(i).strokeSize;
                f.layoutType = p.stickers.get(i).textColor;

                f.align = p.stickers.get(i).alignment;
                f.fontSize = p.stickers.get(i).fontSize;
                f.extra = p.stickers.get(i).caption;
                f.fontFamily = p.stickers.get(i).fontName;
                f.kind = 3;

                textFrames.add(f);
            }
        }

        // Entries of texts become icon frames by the same rule, reusing iconFrames[i] or appending
        // a template clone, with the same field mapping as the type-2 shapes.
        for (int i =0; i < p.texts.size(); i++){

            if ( i < iconFrames.size()) {
                IconFrame f = iconFrames.get(i);
                f.elementId = p.texts.get(i).fillColor;
                f.posX = p.texts.get(i).posX;
                f.posY = p.texts.get(i).posY;
                f.frameWidth = p.texts.get(i).width;
                f.frameHeight = p.texts.get(i).height;
                f.scale = p.texts.get(i).strokeWidth;
                f.title = p.texts.get(i).label;
                f.filename = p.texts.get(i).strokeColor;
            }
            else {

                IconFrame f = iconTemplate.clone();
                f.elementId = p.texts.get(i).fillColor;
                f.posX = p.texts.get(i).posX;
                f.posY = p.texts.get(i).posY;
                f.frameWidth = p.texts.get(i).width;
                f.frameHeight = p.texts.get(i).height;
                f.scale = p.texts.get(i).strokeWidth;
                f.title = p.texts.get(i).label;
                f.filename = p.texts.get(i).strokeColor;
                f.kind = 2;

                iconFrames.add(f);
            }
        }



    }

    /**
     * Replaced by every loader; frame edits and new nodes go into whichever document was loaded
     * last.
     */
    public Document document;


    /**
     * Returns null until a load has found a background image, even if backgroundPath holds a
     * value.
     */
    public String getBackgroundFileName()
    {
        if (backgroundNode == null) return null;
        return backgroundPath;
    }

    public float getPageHeight()
    {
        if (pageNode == null) return 0.0f;
        return NodeAndFile.floatAttribute(pageNode, "height");
    }

    public float getPageWidth()
    {
        if (pageNode == null) return 0.0f;
        return NodeAndFile.floatAttribute(pageNode, "width");
    }

    /**
     * Re-parses the page from the sticker page XML path and rebuilds the image and icon frames.
     * textFrames is neither cleared nor rebuilt here. Only IO, parser configuration and SAX
     * exceptions are caught.
     */
    public void reload()
    {
        try {
            loaded = false;

            imageFrames.clear();
            iconFrames.clear();
            elements.clear();

            backgroundNode = null;
            pageNode = null;

            // An empty label falls back to the first cover item's attrName, and label keeps that
            // value afterwards.
            if (label.equals("")) {
                label = book.coverItems.get(0).attrName;
            }

            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new FileInputStream(StoragePaths.stickerPXmlPath + label));
            Node p;
            NodeList nl = document.getDocumentElement().getChildNodes();
            // Only the first book element is searched; the outer break ends the scan even when
            // that book has no page.
            for (int i = 0; i < nl.getLength(); i++) {
                p = nl.item(i);
                if (p.getNodeType() != Node.ELEMENT_NODE) continue;
                if (!p.getNodeName().equals("book")) continue;

                //book 안에서 page 찾기
                NodeList nl2 = p.getChildNodes();
                for (int j = 0; j < nl2.getLength(); j++) {
                    p = nl2.item(j);
                    if (p.getNodeType() != Node.ELEMENT_NODE) continue;
                    if (!p.getNodeName().equals("page")) continue;

                    pageNode = p;
                    break;
                }
                break;
            }


            Node c;
            // With no book/page pair pageNode is null here, and the resulting NullPointerException
            // is not among the caught exceptions.
            NodeList nl3 = pageNode.getChildNodes();
            for (int i = 0; i < nl3.getLength(); i++) {
                c = nl3.item(i);

                if (c.getNodeType() == Node.ELEMENT_NODE) {
                    if (c.getNodeName().equals("image")) {
                        // An image child without a src attribute makes this lookup throw.
                        if (c.getAttributes().getNamedItem("src").getTextContent().equals("res:background"))
                            backgroundNode = c;
                    }

                    if (c.getNodeName().equals("imageFrame")) {
                        ImageFrame f = new ImageFrame(c);
                        imageFrames.add(f);
                        elements.add(f);
                    }

                    if (c.getNodeName().equals("image")) {
                        if (c.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                            IconFrame f = new IconFrame(c);
                            iconFrames.add(f);
                            elements.add(f);
                        }
                    }
                }
            }

            // loaded reflects only whether a background was found; frames built above stay in the
            // lists either way.
            if (backgroundNode != null) {
                backgroundPath = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
                loaded = true;
            }
            else {
                loaded = false;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses path + label, so path must end with a separator, e.g. "/data/pages/" + "p1.xml". With
     * the flag true, text frames and elements are rebuilt from the file; with false, only the
     * image and icon lists are emptied. The templates are re-read in both cases.
     */
    public void loadFromDirectory(Context context, String path, Boolean createAndRefresh2) {
        try {
            loaded = false;

            imageFrames.clear();
            iconFrames.clear();

            if (createAndRefresh2) {
                textFrames.clear();
            }

            if (createAndRefresh2) {
                iconFrames.clear();
            }

            if (createAndRefresh2) {
                elements.clear();
            }

            backgroundNode = null;
            pageNode = null;

            if (label.equals("")) {
                label = book.coverItems.get(0).attrName;
            }

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = db.parse(new FileInputStream(path + label));
            Node p;
            NodeList nl = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                p = nl.item(i);
                if (p.getNodeType() != Node.ELEMENT_NODE) continue;
                if (!p.getNodeName().equals("book")) continue;

                //book 안에서 page 찾기
                NodeList nl2 = p.getChildNodes();
                for (int j = 0; j < nl2.getLength(); j++) {
                    p = nl2.item(j);
                    if (p.getNodeType() != Node.ELEMENT_NODE) continue;
                    if (!p.getNodeName().equals("page")) continue;

                    pageNode = p;
                    break;
                }
                break;
            }


            Node c;
            NodeList nl3 = pageNode.getChildNodes();
            for (int i = 0; i < nl3.getLength(); i++) {
                c = nl3.item(i);

                if (c.getNodeType() == Node.ELEMENT_NODE) {
                    if (c.getNodeName().equals("image")) {
                        if (c.getAttributes().getNamedItem("src").getTextContent().equals("res:background"))
                            backgroundNode = c;
                    }

                    // Frames are created from the file only when the flag is set.
                    if (c.getNodeName().equals("imageFrame") && createAndRefresh2) {
                        ImageFrame f = new ImageFrame(c);
                        imageFrames.add(f);
                        elements.add(f);
                    }

                    if (c.getNodeName().equals("textFrame") && createAndRefresh2) {
                        TextFrame f = new TextFrame(c);

                        textFrames.add(f);
                        elements.add(f);
                    }

                    if (c.getNodeName().equals("image")) {
                        if (c.getAttributes().getNamedItem("src").getTextContent().equals("res:icon") && createAndRefresh2) {
                            IconFrame f = new IconFrame(c);
                            iconFrames.add(f);
                            elements.add(f);
                        }
                    }
                }
            }

            //템플릿 노드 읽기
            p = db.parse(new FileInputStream(StoragePaths.textFrameXmlPath)).getDocumentElement();
            if (p.getNodeType() == Node.ELEMENT_NODE && p.getNodeName().equals("textFrame")) textTemplate = new TextFrame(p);

            // The icon template root must be an image element carrying src and type attributes, as
            // the IconFrame constructor requires.
            p = db.parse(context.getAssets().open("icon.xml")).getDocumentElement();
            if (p.getNodeType() == Node.ELEMENT_NODE && p.getNodeName().equals("image")) iconTemplate = new IconFrame(p);

            p = db.parse(context.getAssets().open("imageframe.xml")).getDocumentElement();
            if (p.getNodeType() == Node.ELEMENT_NODE && p.getNodeName().equals("imageFrame")) imageFrameTemplate = new ImageFrame(p);

            if (backgroundNode != null) {
                backgroundPath = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
                loaded = true;
            }
            else {
                loaded = false;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
    }

    //xml 파일만 읽어서 해당 파일이 사용하는 배경 이미지 파일명을 읽는다.
    public void readBackground(String fileName)
    {
        try {
            loaded = false;
            // A local is used, so pageNode and the frame lists are left as they were.
            Node page = null;
            backgroundNode = null;
            // Reset first so that a file without a background leaves an empty name.
            backgroundPath = "";

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Reads from the magnet XML path, not the sticker page path used by reload.
            document = db.parse(new FileInputStream(StoragePaths.magnetXmlPath + fileName));
            Node p;
            NodeList nl = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                p = nl.item(i);
                if (p.getNodeType() != Node.ELEMENT_NODE) continue;
                if (!p.getNodeName().equals("book")) continue;

                //book 안에서 page 찾기
                NodeList nl2 = p.getChildNodes();
                for (int j = 0; j < nl2.getLength(); j++) {
                    p = nl2.item(j);
                    if (p.getNodeType() != Node.ELEMENT_NODE) continue;
                    if (!p.getNodeName().equals("page")) continue;

                    page = p;
                    break;
                }
                break;
            }

            Node c;
            NodeList nl3 = page.getChildNodes();
            for (int i = 0; i < nl3.getLength(); i++) {
                c = nl3.item(i);

                if (c.getNodeType() == Node.ELEMENT_NODE) {
                    if (c.getNodeName().equals("image")) {
                        if (c.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                            backgroundNode = c;
                        }
                    }
                }
            }

            if (backgroundNode != null) {
                backgroundPath = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
            }

            if (backgroundNode == null) {
                loaded = false;
            }

            // Reaching here sets loaded true whether or not a background was found; it stays false
            // only when an exception is caught.
            loaded = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets label and parses the page from the magnet XML path, rebuilding text, icon and image
     * frames; backgroundNode and backgroundPath are not touched.
     */
    public void loadBook(String xmlName)
    {
        try {
            loaded = false;
            label = xmlName;
            // An empty name clears the three frame lists (elements is kept) and counts as loaded
            // without parsing anything.
            if (xmlName.equals("")) {
                imageFrames.clear();
                iconFrames.clear();
                textFrames.clear();
                loaded = true;
                return; // exit if not a book yeat.
            }

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = db.parse(new FileInputStream(StoragePaths.magnetXmlPath + label));
            Node p;
            NodeList nl = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                p = nl.item(i);
                if (p.getNodeType() != Node.ELEMENT_NODE) continue;
                if (!p.getNodeName().equals("book")) continue;

                //book 안에서 page 찾기
                NodeList nl2 = p.getChildNodes();
                for (int j = 0; j < nl2.getLength(); j++) {
                    p = nl2.item(j);
                    if (p.getNodeType() != Node.ELEMENT_NODE) continue;
                    if (!p.getNodeName().equals("page")) continue;

                    pageNode = p;
                    break;
                }
                break;
            }

            imageFrames.clear();
            iconFrames.clear();
            textFrames.clear();
            elements.clear();
            // With no page element, the lists stay empty and loaded stays false.
            if (pageNode == null)
                return;

            Node c;
            NodeList nl3 = pageNode.getChildNodes();
            // Image frames are collected here and then copied into imageFrames through an identity
            // index array; with three frames, indexes is {0, 1, 2}, so the order stays as in the
            // document.
            ArrayList<ImageFrame> tempImage = new ArrayList<>();
            tempImage.clear();

            for (int i = 0; i < nl3.getLength(); i++) {
                c = nl3.item(i);

                if (c.getNodeType() == Node.ELEMENT_NODE) {
                    if (c.getNodeName().equals("imageFrame")) {
                        ImageFrame f = new ImageFrame(c);
                        tempImage.add(f);
                        elements.add(f);
                    }

                    if (c.getNodeName().equals("image")) {
                        if (c.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                            IconFrame f = new IconFrame(c);
                            iconFrames.add(f);
                            elements.add(f);
                        }
                    }

                    if (c.getNodeName().equals("textFrame")) {
                        TextFrame f = new TextFrame(c);

                        textFrames.add(f);
                        elements.add(f);
                    }
                }
            }

            final int[] indexes = new int[tempImage.size()];

            for (int i = 0; i < indexes.length; i++) indexes[i] = i;

            imageFrames.clear();
            for (int i = 0; i < indexes.length; i++)  {
                imageFrames.add(tempImage.get(indexes[i]));
            }

            loaded = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-parses the page and replaces only the image frames: old kind-1 entries are removed from
     * elements and new ones are inserted where the first of them stood. Icon and text lists are
     * cleared and not rebuilt.
     */
    public void refreshImageFrames(String xmlName)
    {
        try {
            loaded = false;
            label = xmlName;
            if (xmlName.equals("")) {
                imageFrames.clear();
                iconFrames.clear();
                textFrames.clear();
                loaded = true;
                return; // exit if not a book yeat.
            }

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = db.parse(new FileInputStream(StoragePaths.magnetXmlPath + label));
            Node p;
            NodeList nl = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                p = nl.item(i);
                if (p.getNodeType() != Node.ELEMENT_NODE) continue;
                if (!p.getNodeName().equals("book")) continue;

                //book 안에서 page 찾기
                NodeList nl2 = p.getChildNodes();
                for (int j = 0; j < nl2.getLength(); j++) {
                    p = nl2.item(j);
                    if (p.getNodeType() != Node.ELEMENT_NODE) continue;
                    if (!p.getNodeName().equals("page")) continue;

                    pageNode = p;
                    break;
                }
                break;
            }

            // Icon and text frames are emptied here and not rebuilt, while their entries in
            // elements remain.
            imageFrames.clear();
            iconFrames.clear();
            textFrames.clear();


            //images를 삭제해라 , elements도
            int picIndexStart = 0;

            // Walking backwards, picIndexStart ends at the smallest index of a removed image, or
            // stays 0 when there was none. For [T, I, I, C] the removals at 2 and 1 leave [T, C]
            // with picIndexStart 1.
            for (int i = elements.size()-1; i >= 0; i--)
            {
                PageElement element = elements.get(i);
                if (element.kind == 1)
                {
                    elements.remove(element);
                    picIndexStart = i;
                }
            }

            if (pageNode == null)
                return;

            Node c;
            NodeList nl3 = pageNode.getChildNodes();
            ArrayList<ImageFrame> tempImage = new ArrayList<>();
            tempImage.clear();

            for (int i = 0; i < nl3.getLength(); i++) {
                c = nl3.item(i);

                if (c.getNodeType() == Node.ELEMENT_NODE) {
                    if (c.getNodeName().equals("imageFrame")) {
                        ImageFrame f = new ImageFrame(c);
                        tempImage.add(f);
                        // Every new frame goes to the same index, so they end up in reverse
                        // document order: inserting A then B at 1 into [T, C] gives [T, B, A, C].
                        elements.add(picIndexStart, f);
                    }
                }
            }

            final int[] indexes = new int[tempImage.size()];

            for (int i = 0; i < indexes.length; i++) indexes[i] = i;


            // imageFrames itself keeps document order, unlike the reversed run in elements.
            imageFrames.clear();
            for (int i = 0; i < indexes.length; i++)  {
                imageFrames.add(tempImage.get(indexes[i]));
            }

            loaded = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
    }
}
