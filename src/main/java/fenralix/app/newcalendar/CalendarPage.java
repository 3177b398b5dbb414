/*
 * Loads one calendar page from XML template files into DOM trees and frame lists, and writes the
 * edited page back into the background document. loadTemplate works out the background, layout and
 * icon file names from the theme by page index, or keeps the page's own names. It then parses each
 * file, takes the first page element under the first book element, and fills textFrames,
 * imageFrames, overlayIcons and icons with wrappers around those nodes. loadPageFile,
 * loadOverlayFile and the icon loaders each redo one of these parts alone. writePage pairs image
 * frames with photos by position, rewrites text frames, and appends clones of frames, icons and
 * texts to the background page node. Frames hold the parsed nodes themselves rather than copies,
 * so writePage changes the loaded templates in place and needs a completed load before it runs.
 */
package fenralix.app.newcalendar;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import app.calendar.ui.PhotoEdit;
import fenralix.app.photobook.PhotoBookRegistry;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.UploadDialog;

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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Extends the plain page data class, which supplies index, photos, stickers, caption, frameName,
 * tag, memo, selected, the crop values and backgroundPath. Those names select the files loaded
 * below, and the copying constructor and toPageData copy them to and from page data.
 */
public class CalendarPage extends app.calendar.ui.CalendarPage {

    /**
     * Text frame parsed from the shared text template file at the end of loadTemplate. The copying
     * constructor copies it for each sticker beyond the layout's own text frames. It stays null
     * until loadTemplate reaches that step.
     */
    public TextFrame textTemplate;

    public Node page = null;        // background.xml (pageDoc)
    /**
     * Parsed layout file. writePage creates the image frame attributes from this document because
     * those frame elements belong to it, and the DOM rejects attributes owned by another document.
     */
    public Document overlayDoc;
    public Node overlayPage = null; // layout.xml (overlayDoc)
    /**
     * The image child of page whose src is res:background, or null. When several match, the last
     * one in document order is kept, and getBackgroundFilename uses it to choose between null and
     * backgroundPath.
     */
    public Node backgroundNode = null;
    /**
     * Set by loadTemplate and by the icon loaders to the first page element of the last icon file
     * they parsed.
     */
    public Node iconPage = null;

    /**
     * Cleared at the start of each load method and set at the end of its try block, so it stays
     * false when a caught parse or I/O exception skipped the rest.
     */
    public boolean loaded = false;
    // false after a design change, true after a layout change
    public boolean layoutApplied = false;
    /**
     * Text frames from the layout, plus any the copying constructor adds for extra stickers.
     * writePage skips those whose text is empty and rewrites the rest.
     */
    public ArrayList<TextFrame> textFrames = new ArrayList<TextFrame>();
    /**
     * Layout image frames in document order; writePage pairs entry j with photos entry j.
     */
    public ArrayList<ImageFrame> imageFrames = new ArrayList<ImageFrame>();
    /**
     * Icon images (src res:icon) found in the layout file.
     */
    public ArrayList<IconFrame> overlayIcons = new ArrayList<IconFrame>();
    /**
     * Icon images from the icon file named by tag, with grid icon file names already rewritten for
     * this page.
     */
    public ArrayList<IconFrame> icons = new ArrayList<IconFrame>();

    /**
     * Parsed background file. page and backgroundNode point into it, and writePage appends its
     * output here.
     */
    public Document pageDoc;
    public Integer pageId = -1;
    /**
     * True keeps loadTemplate from reading the icon file. The argument constructors set it false
     * before loading, while the default constructor leaves it true.
     */
    public boolean skipIconLoad = true;
    /**
     * When true, loadTemplate takes the background, layout and icon names from the theme even if
     * the page already has names. When false it does so only if all three names are empty.
     */
    public boolean preferDefaults = true;
    /**
     * Decides the ctrl attribute of calendar_gridicon elements: it is removed when true and set to
     * hidden when false.
     */
    public boolean showControls = true;
    /**
     * Chooses the border inset and stroke width in writePage, where 26 and 28 use the smaller
     * values. It also chooses the epilog grid icon naming, where 21 to 24 and 27 share one
     * pattern.
     */
    public int layoutCode;
    /**
     * Theme whose pages list maps a page name to its background, layout and icon file names.
     */
    public CalendarTheme template;

    /**
     * Loads nothing. The frame lists and documents stay empty until loadTemplate or one of the
     * file loaders runs.
     */
    public CalendarPage() {
        preferDefaults = true;
        showControls = true;
    }

    /**
     * Fills the background page with this page's content, changing the layout nodes along the way.
     * It relies on a prior load: page, pageDoc and overlayDoc must be set, and photos must have an
     * entry at every index of imageFrames. Output is gathered in four lists and appended only at
     * the end. The nodes therefore appear grouped as image frames, overlay and grid icons, other
     * icons, then texts. Nothing is removed from page first, so calling it again appends a second
     * set of nodes.
     */
    public void writePage(String FilePath, Context context)
    {
        Node newNode = null;
        ArrayList<Node> addedNodes = new ArrayList<Node>();
        ArrayList<Node> addedOverlayIcons = new ArrayList<Node>();
        ArrayList<Node> addedIcons = new ArrayList<Node>();
        ArrayList<Node> addedTexts = new ArrayList<Node>();

        Element pageElement = (Element) page;
        // The type comes from the page index: 1 is cover, 8 and 9 are page, 3 is epilog. For any
        // other index the attribute is still set on page but carries no text.
        Node newAttributes = pageDoc.createAttribute("type");
        if (index == 1)
        {
            newAttributes.setTextContent("cover");
        }
        else if (index == 8 || index == 9)
        {
            newAttributes.setTextContent("page");
        }
        else if (index == 3)
        {
            newAttributes.setTextContent("epilog");
        }
        page.getAttributes().setNamedItem(newAttributes);

        // A null photo at position j leaves frame j out of the output entirely. The clone at the
        // end of this block is added only for a non-null photo.
        for (int j = 0; j < imageFrames.size(); ++j)
        {
            ImageFrame frame = imageFrames.get(j);

            PhotoEdit photoEdit = photos.get(j);
            if (photoEdit != null)
            {
                PhotoEdit photo = photoEdit;
                try
                {
                    // A flipped photo resizes the frame element itself in overlayDoc by rewriting
                    // x, y, width and height. Without a selected border color, the frame's own
                    // bounds are written back unchanged.
                    if (photo.flipped)
                    {
                        float x, y, width, height;
                        if (photo.selectedIndex > -1)
                        {
                            // leave room for the colored border
                            if (layoutCode == 26 || layoutCode == 28)
                            {
                                // For codes 26 and 28 the inset is 2.55 per side, 5.1 in total: a
                                // frame at left 100, width 200 becomes x 102.55, width 194.9.
                                // Other codes inset 4.55 per side, giving x 104.55, width 190.9.
                                x = frame.left + 2.55f;
                                y = frame.top + 2.55f;
                                width = frame.width - 5.1f;
                                height = frame.height - 5.1f;
                            }
                            else
                            {
                                x = frame.left + 4.55f;
                                y = frame.top + 4.55f;
                                width = frame.width - 9.1f;
                                height = frame.height - 9.1f;
                            }
                        }
                        else
                        {
                            x = frame.left;
                            y = frame.top;
                            width = frame.width;
                            height = frame.height;
                        }

                        // Attributes come from overlayDoc because frame.element belongs to that
                        // document; setNamedItem with an attribute from another document fails
                        // with WRONG_DOCUMENT_ERR. setNamedItem replaces any existing x attribute,
                        // and the float prints in Float.toString form, such as 102.55.
                        newAttributes = overlayDoc.createAttribute("x");
                        newAttributes.setTextContent(x + "");
                        frame.element.getAttributes().setNamedItem(newAttributes);

                        newAttributes = overlayDoc.createAttribute("y");
                        newAttributes.setTextContent(y + "");
                        frame.element.getAttributes().setNamedItem(newAttributes);

                        newAttributes = overlayDoc.createAttribute("width");
                        newAttributes.setTextContent(width + "");
                        frame.element.getAttributes().setNamedItem(newAttributes);

                        newAttributes = overlayDoc.createAttribute("height");
                        newAttributes.setTextContent(height + "");
                        frame.element.getAttributes().setNamedItem(newAttributes);
                    }

                    // create image tag inside the frame
                    String photoFileName = "";
                    // The image element is built with pageDoc and moved into overlayDoc just
                    // before it is appended to the frame, so its attributes are also made with
                    // pageDoc.
                    newNode = pageDoc.createElement("image");

                    // if crop changed, rewrite x, y, width, height
                    if (photo.flipped || photo.cropped)
                    {
                        // The crop fields are read as edges: cropTop gives x, cropRight the right
                        // edge, cropBottom y and zoomLevel the bottom edge. With cropTop 10,
                        // cropRight 110, cropBottom 20 and zoomLevel 220, the image gets x 10,
                        // width 100, y 20, height 200. With a border selected it gets x 14.55,
                        // width 90.9, y 24.55, height 190.9; this 4.55 inset applies whatever the
                        // layout code.
                        float x, y, w, h;
                        if (photo.selectedIndex > -1)
                        {
                            x = photo.cropTop + 4.55f;
                            w = photo.cropRight - photo.cropTop - 9.1f;
                            y = photo.cropBottom + 4.55f;
                            h = photo.zoomLevel - photo.cropBottom - 9.1f;
                        }
                        else
                        {
                            x = photo.cropTop;
                            w = photo.cropRight - photo.cropTop;
                            y = photo.cropBottom;
                            h = photo.zoomLevel - photo.cropBottom;
                        }

                        newAttributes = pageDoc.createAttribute("x");
                        newAttributes.setTextContent(x + "");
                        newNode.getAttributes().setNamedItem(newAttributes);

                        newAttributes = pageDoc.createAttribute("y");
                        newAttributes.setTextContent(y + "");
                        newNode.getAttributes().setNamedItem(newAttributes);

                        newAttributes = pageDoc.createAttribute("width");
                        newAttributes.setTextContent(w + "");
                        newNode.getAttributes().setNamedItem(newAttributes);

                        newAttributes = pageDoc.createAttribute("height");
                        newAttributes.setTextContent(h + "");
                        newNode.getAttributes().setNamedItem(newAttributes);
                    }

                    // filename attribute
                    photoFileName = photo.caption + "." + photo.getExtension().toLowerCase(Locale.ENGLISH);
                    // The file name is the photo caption plus its extension, lowercased with
                    // Locale.ENGLISH so the result does not depend on the device locale. A caption
                    // IMG_1 with extension JPG gives IMG_1.jpg.
                    newAttributes = pageDoc.createAttribute("filename");
                    newAttributes.setTextContent(photoFileName);
                    newNode.getAttributes().setNamedItem(newAttributes);

                    // upload url
                    String remoteFileName = "https://photo-storage.example/PhotoStorage/" + UploadDialog.folder;
                    // src is the upload folder prefix joined to the same file name, so src and
                    // filename end alike. UploadDialog.folder is read when the page is written.
                    newAttributes = pageDoc.createAttribute("src");
                    newAttributes.setTextContent(remoteFileName + photo.caption + "." + photo.getExtension().toLowerCase(Locale.ENGLISH));
                    newNode.getAttributes().setNamedItem(newAttributes);

                    // image source-width, source-height
                    // load from file
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds makes decodeFile read only the image header and return no
                    // bitmap, filling outWidth and outHeight in pixels. When the file cannot be
                    // decoded both are set to -1, which is then written as is.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(photo.filePath, options);
                    int imageWidth = options.outWidth;   // pixel unit
                    int imageHeight = options.outHeight;

                    newAttributes = pageDoc.createAttribute("src-width");
                    newAttributes.setTextContent(imageWidth + "");
                    newNode.getAttributes().setNamedItem(newAttributes);

                    newAttributes = pageDoc.createAttribute("src-height");
                    newAttributes.setTextContent(imageHeight + "");
                    newNode.getAttributes().setNamedItem(newAttributes);

                    // filter attribute
                    newAttributes = pageDoc.createAttribute("filter");
                    // The color filter is fixed to none for every image written here.
                    newAttributes.setTextContent("color:none");
                    newNode.getAttributes().setNamedItem(newAttributes);

                    // align attribute
                    newAttributes = pageDoc.createAttribute("align");
                    // Flipped photos are stretched to the rewritten bounds; others use outer
                    // alignment.
                    newAttributes.setTextContent(photo.flipped ? "stretch" : "outer");
                    newNode.getAttributes().setNamedItem(newAttributes);

                    // rotate-flip attribute
                    newAttributes = pageDoc.createAttribute("rotate-flip");
                    // Only 0, 90, 180 and 270 map to a value. Any other exifRotation leaves the
                    // attribute set with no text.
                    if (photo.exifRotation == 0)
                        newAttributes.setTextContent("none");
                    else if (photo.exifRotation == 90)
                        newAttributes.setTextContent("rotate90");
                    else if (photo.exifRotation == 180)
                        newAttributes.setTextContent("rotate180");
                    else if (photo.exifRotation == 270)
                        newAttributes.setTextContent("rotate270");
                    newNode.getAttributes().setNamedItem(newAttributes);

                    // adoptNode moves the element and its attributes into overlayDoc, which
                    // appendChild on frame.element requires.
                    overlayDoc.adoptNode(newNode);
                    frame.element.appendChild(newNode);
                }
                catch(Exception e) {
                    // A failure anywhere in this block is only logged. The border step below still
                    // runs, and the frame is still cloned with or without its image element.
                    Log.e("Error", "Error =" + e);
                }

                // With a border color chosen, the first rect child of the frame takes that palette
                // color for fill and stroke. Layout codes 26 and 28 get stroke width 5, others 8.
                // selectedIndex indexes PhotoBookRegistry.paletteNames, and the rect needs a style
                // attribute; a missing one throws out of writePage, since this step is outside the
                // try.
                if (photo.selectedIndex > -1) {
                    // draw frame
                    NodeList nodes = frame.element.getChildNodes();
                    for (int i = 0; i < nodes.getLength(); ++i) {
                        Node node = nodes.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("rect")) {
                            String colorName = PhotoBookRegistry.paletteNames[photo.selectedIndex];
                            String style = "fill:" + colorName + ";fill-opacity:1; stroke:" + colorName;

                            if (layoutCode == 26 || layoutCode == 28)
                                style += ";stroke-width:5;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;";
                            else
                                style += ";stroke-width:8;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;";
                            node.getAttributes().getNamedItem("style").setTextContent(style);

                            // target attribute to rect
                            Node imageAttributes = overlayDoc.createAttribute("target");
                            // The rect also gets target auto, made by overlayDoc since the rect
                            // lives there.
                            imageAttributes.setTextContent("auto");
                            node.getAttributes().setNamedItem(imageAttributes);

                            // Only the first rect child is restyled.
                            break;
                        }
                    }
                }

                // Deep clone of the finished frame, image and border included. It still belongs to
                // overlayDoc until the append loops at the end adopt it into pageDoc.
                addedNodes.add(frame.element.cloneNode(true));
            }
        }


        // create text tags at pageDoc
        if (textFrames.size() > 0)
        {
            // Text frames are written one by one, and a frame with empty text is skipped and
            // leaves nothing in the output.
            for (TextFrame frame : textFrames) {
                if (frame.text.equals("")) continue;

                // The first wrap uses the frame color, and its result is stored back in
                // frame.text, so the frame keeps the wrapped text after writing. The filtered text
                // below is wrapped a second time with the other wrapText overload.
                int color = Color.rgb(frame.red, frame.green, frame.blue);
                String text = PageRenderer.wrapText(context, frame.text, frame.fontFamily, color, frame.fontSize, frame.width, frame.textAlign);
                frame.text = text;
                // fontFace is the display name of the font family, later written quoted into the
                // style.
                String fontFace = PageRenderer.getFontDisplayName(context, frame.fontFamily);
                String red = Integer.toString(frame.red);
                String green = Integer.toString(frame.green);
                String blue = Integer.toString(frame.blue);
                float x = frame.left;
                float y = frame.top;
                float width = frame.width;
                float height = frame.height;
                Paint.Align textAlign = frame.textAlign;

                // adoptNode moves the layout element into pageDoc and detaches it from the layout
                // page, so it can take pageDoc attributes. Frames copied from textTemplate share
                // one element, which is rewritten and then cloned for each frame, so each still
                // gets its own output node.
                pageDoc.adoptNode(frame.element);

                Attr newAttr = pageDoc.createAttribute("x");
                newAttr.setTextContent(x + "");
                frame.element.getAttributes().setNamedItem(newAttr);

                newAttr = pageDoc.createAttribute("y");
                newAttr.setTextContent(y + "");
                frame.element.getAttributes().setNamedItem(newAttr);

                newAttr = pageDoc.createAttribute("width");
                newAttr.setTextContent(width + "");
                frame.element.getAttributes().setNamedItem(newAttr);

                newAttr = pageDoc.createAttribute("height");
                newAttr.setTextContent(height + "");
                frame.element.getAttributes().setNamedItem(newAttr);

                // The angle is forced to 0.000000 whatever the template had.
                newAttr = pageDoc.createAttribute("angle");
                newAttr.setTextContent("0.000000");
                frame.element.getAttributes().setNamedItem(newAttr);

                // set cdata, style, alignment
                NodeList listNodes = frame.element.getChildNodes();
                // Only the first text child is rewritten, because of the break at the end of this
                // loop body.
                for (int i2 = 0; i2 < listNodes.getLength(); ++i2) {
                    Node listNode = listNodes.item(i2);
                    if (listNode.getNodeType() != Node.ELEMENT_NODE || !listNode.getNodeName().equals("text")) continue;

                    // remove from the end, the child list is live
                    NodeList nodes = listNode.getChildNodes();
                    // Every old child, old CDATA included, is removed so that the new CDATA
                    // becomes the only content.
                    for (int i = nodes.getLength() - 1; i >= 0; i--) {
                        Node removeNode = nodes.item(i);
                        listNode.removeChild(removeNode);
                    }

                    // Code points the filter keeps in addition to letters, digits and printable
                    // ASCII.
                    int charCodes[] = {8361, 165, 163, 215, 247, 176, 8226, 9675, 9679, 9633, 9632, 9828, 9825, 9826, 9831, 9734, 9642, 164, 12298, 12299, 161, 191};

                    // keep letters, digits, basic ASCII and a few listed symbols
                    String textWithoutSpecialChar = text;
                    // A character survives if it is a letter or digit, a space, period, comma or
                    // newline, anything above U+0014 and below U+007F, or one of charCodes. Any
                    // other character is deleted everywhere in the copy with replace. Characters
                    // outside the BMP arrive as two surrogate chars, neither a letter nor listed,
                    // so both halves go: A, an emoji, then B becomes AB. Tabs and carriage
                    // returns, being below U+0014, are dropped too.
                    for (int i = 0; i < text.length(); ++i) {
                        char ch = text.charAt(i);

                        boolean charValid = false;
                        if (Character.isLetterOrDigit(ch) || Character.toString(ch).equals(" ") || Character.toString(ch).equals(".") || Character.toString(ch).equals(",") || Character.toString(ch).equals("\n")) {
                            charValid = true;
                        } else if ('\u0014' < ch && ch < '\u007f') {
                            charValid = true;
                        } else {
                            for (int j = 0; j < charCodes.length; ++j) {
                                if (charCodes[j] == ch) {
                                    charValid = true;
                                }
                            }
                        }

                        if (!charValid)
                            textWithoutSpecialChar = textWithoutSpecialChar.replace(Character.toString(ch), "");
                    }
                    // The filtered text is wrapped again to the frame width, and this result, not
                    // frame.text, goes into the CDATA.
                    text = PageRenderer.wrapText(context, textWithoutSpecialChar, frame.fontFamily, frame.fontSize, width, frame.textAlign);

                    // CDATA keeps the text as written, without XML escaping of characters such as
                    // < or &.
                    Node newText = pageDoc.createCDATASection(text);
                    listNode.appendChild(newText);


                    // style
                    boolean lineheightSet = false;
                    // The style string is rebuilt entry by entry. font-family, font-size, color,
                    // text-align, vertical-align and line-height take this frame's values, and any
                    // other entry is kept. For font-size:10;color:rgb(0,0,0) with fontSize 14 and
                    // red 255, the result is
                    // font-size:14;color:rgb(255,0,0);line-height:1.2;text-layout:nowarp;.
                    String styleString = "";
                    // The text element must have a style attribute. Java's split drops trailing
                    // empty entries, so a closing semicolon adds nothing.
                    String[] styles = listNode.getAttributes().getNamedItem("style").getTextContent().split(";");
                    for (String style : styles) {
                        String[] styleTokens = style.split(":");
                        if (styleTokens[0].equals("font-family")) {
                            styleString = styleString + "font-family:'" + fontFace + "';";
                        } else if (styleTokens[0].equals("font-size")) {
                            styleString = styleString + "font-size:" + frame.fontSize + ";";
                        } else if (styleTokens[0].equals("color")) {
                            styleString = styleString + "color:rgb(" + red + "," + green + "," + blue + ");";
                        } else if (styleTokens[0].equals("text-align")) {
                            // Paint.Align has only CENTER, LEFT and RIGHT, so center also covers a
                            // null alignment.
                            String align = "center";
                            if (textAlign == Paint.Align.CENTER)
                                align = "center";
                            else if (textAlign == Paint.Align.LEFT)
                                align = "left";
                            else if (textAlign == Paint.Align.RIGHT)
                                align = "right";
                            styleString = styleString + "text-align:" + align + ";";
                        } else if (styleTokens[0].equals("vertical-align")) {
                            // Vertical alignment is written as top whatever the template said.
                            String align = "top";
                            styleString = styleString + "vertical-align:" + align + ";";
                        } else if (styleTokens[0].equals("line-height")) {
                            // 1.2f prints as 1.2 in the style.
                            styleString = styleString + "line-height:" + 1.2f + ";";
                            lineheightSet = true;
                        } else
                            styleString = styleString + style + ";";
                    }
                    // A line height is added when the template had none. The text-layout entry is
                    // appended in every case.
                    if (!lineheightSet)
                        styleString = styleString + "line-height:" + 1.2f + ";";
                    styleString += "text-layout:nowarp;";

                    listNode.getAttributes().getNamedItem("style").setTextContent(styleString);
                    break;
                }

                // The clone is taken after the rewrite. For frames sharing an element, it captures
                // this frame's values before the next frame overwrites them.
                addedTexts.add(frame.element.cloneNode(true));
            }
        }

        // create icon/overlay tags at pageDoc
        if (overlayIcons.size() > 0)
        {
            // Layout icons are cloned so the layout nodes stay as they are. The calendar_gridicon
            // clone has its ctrl attribute removed when controls are shown and set to hidden
            // otherwise, and every clone goes to addedOverlayIcons.
            for (IconFrame icon : overlayIcons) {

                if (icon.iconId.equals("calendar_gridicon")) { // overlay grid icon

                    newNode = icon.element.cloneNode(true);

                    if (showControls) {    // show controls
                        if (((Element) newNode).hasAttribute("ctrl")) {
                            ((Element) newNode).removeAttribute("ctrl");
                        }
                    } else {
                        ((Element) newNode).setAttribute("ctrl", "hidden");
                    }

                    addedOverlayIcons.add(newNode);
                } else {
                    newNode = icon.element.cloneNode(true);
                    addedOverlayIcons.add(newNode);
                }

            }
        }

        // create icon/gridicon tags at pageDoc
        // grid icons go with the overlay icons
        if (icons.size() > 0)
        {
            // Icons from the icon file are handled in three ways. A selected page drops
            // calendar_imgicon, which is only logged. calendar_gridicon joins the overlay icons
            // with the same ctrl handling, and the rest are appended after them.
            for (IconFrame icon : icons) {

                if (selected && icon.iconId.equals("calendar_imgicon")) {
                    Log.d("gridFrameList Upload: ", "delete " + icon.iconId);
                }
                else if (icon.iconId.equals("calendar_gridicon")) { // overlay grid icon

                    newNode = icon.element.cloneNode(true);

                    if (showControls) {    // show controls
                        if (((Element) newNode).hasAttribute("ctrl")) {
                            ((Element) newNode).removeAttribute("ctrl");
                        }
                    } else {
                        ((Element) newNode).setAttribute("ctrl", "hidden");
                    }

                    addedOverlayIcons.add(newNode);
                }
                else
                {
                    newNode = icon.element.cloneNode(true);
                    addedIcons.add(newNode);
                }
            }
        }

        // Clones come from overlayDoc, the icon document or pageDoc, and adoptNode gives each one
        // to pageDoc before it is appended to page. These four loops fix the final order of the
        // new children.
        for (int i = 0; i < addedNodes.size(); ++i) {
            pageDoc.adoptNode(addedNodes.get(i));
            pageElement.appendChild(addedNodes.get(i));
        }
        for (int i = 0; i < addedOverlayIcons.size(); ++i) {
            pageDoc.adoptNode(addedOverlayIcons.get(i));
            pageElement.appendChild(addedOverlayIcons.get(i));
        }
        for (int i = 0; i < addedIcons.size(); ++i) {
            pageDoc.adoptNode(addedIcons.get(i));
            pageElement.appendChild(addedIcons.get(i));
        }
        for (int i = 0; i < addedTexts.size(); ++i) {
            pageDoc.adoptNode(addedTexts.get(i));
            pageElement.appendChild(addedTexts.get(i));
        }
    }


    /**
     * Returns the stored backgroundPath only while the last parse found a background image.
     * Otherwise it returns null, even if backgroundPath holds a name.
     */
    public String getBackgroundFilename() {
        if (backgroundNode == null) return null;
        else return backgroundPath;
    }


    /**
     * Width of the background page, in the units of its width attribute, or 0 before a page is
     * loaded. A missing or non-numeric attribute throws.
     */
    public float getPageWidth() {
        if (page == null) return 0;
        else return Float.parseFloat(page.getAttributes().getNamedItem("width").getTextContent());
    }

    public float getPageHeight() {
        if (page == null) return 0;
        else return Float.parseFloat(page.getAttributes().getNamedItem("height").getTextContent());
    }

    /**
     * Records name as the page's layout (overlay) file name.
     */
    public void applyLayoutName(String name) {
        // Only the name changes here; the frame lists keep their content until loadOverlayFile
        // reads the file. loadTemplate replaces the name again when preferDefaults is true.
        frameName = name;
    }

    /**
     * Same as getPageWidth, but for the layout page. loadTemplate does not reset overlayPage, so
     * after a load with no layout name this still reports the earlier layout.
     */
    public float getOverlayWidth() {
        if (overlayPage == null) return 0;
        else return Float.parseFloat(overlayPage.getAttributes().getNamedItem("width").getTextContent());
    }

    public float getOverlayHeight() {
        if (overlayPage == null) return 0;
        else return Float.parseFloat(overlayPage.getAttributes().getNamedItem("height").getTextContent());
    }

    /**
     * Sets the page index, layout code, theme and crop offsets, enables icon loading and loads the
     * templates at once. cropY later goes into the epilog grid icon name.
     */
    public CalendarPage(Context context, int index, int code, CalendarTheme theme, int cropX, int cropY) {
        this.index = index;
        layoutCode = code;
        template = theme;
        this.cropX = cropX;
        this.cropY = cropY;

        skipIconLoad = false;
        loadTemplate();
    }


    /**
     * Like the other index constructor, but it takes the crop width and height. cropHeight picks
     * pages 8 and 9 by a two-digit name, so cropHeight 7 with index 9 looks up 07B, and both
     * values go into grid icon names.
     */
    public CalendarPage(Context context, int index, CalendarTheme theme, int newLayOutType, int cropWidth, int cropHeight) {
        this.index = index;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        template = theme;
        layoutCode = newLayOutType;

        skipIconLoad = false;
        loadTemplate();
    }


    /**
     * Builds a page from saved page data. File names, crops, caption, memo and flags are copied,
     * while the photos and stickers lists are shared by reference. loadTemplate then runs, with
     * paramPreferDefaults deciding whether the saved file names or the theme's are used, and the
     * saved stickers are laid onto the loaded text frames by position.
     */
    public CalendarPage(Context context, app.calendar.ui.CalendarPage page, int code, CalendarTheme theme, boolean paramPreferDefaults)
    {
        timestamp = page.timestamp;
        index = page.index;

        overlayText = page.overlayText;
        fontFace = page.fontFace;
        cropX = page.cropX;
        cropY = page.cropY;
        cropWidth = page.cropWidth;
        cropHeight = page.cropHeight;

        photos = page.photos;
        stickers = page.stickers;
        imageFileName = page.imageFileName;
        backgroundPath = page.backgroundPath;
        caption = page.caption;
        frameName = page.frameName;
        tag = page.tag;
        selected = page.selected;
        showControls = page.visible;
        layoutCode = code;
        template = theme;

        skipIconLoad = false;
        preferDefaults = paramPreferDefaults;
        showControls = page.visible;
        memo = page.memo;

        // Loading first creates the layout text frames and textTemplate that the stickers are
        // written into.
        loadTemplate();

        if (page.stickers.size() == 0)
            return;

        // Sticker i fills text frame i, and stickers past the last layout frame get a copy of
        // textTemplate. Frame fields mirror sticker fields as toPageData writes them: color into
        // red, lineCount into green, sortIndex into blue, strokeSize into lineSpacing, sortKey
        // into styleCode and hint into extraStyle.
        for (int tindex = 0; tindex < page.stickers.size(); ++tindex)
        {
            if (tindex >= textFrames.size())
            {
                // The copy shares textTemplate's element, so every added frame writes through the
                // same node.
                TextFrame textFrame = textTemplate.copy();
                TextFrame tframe = textFrame;
                // A frame that already carries text, such as layout text, keeps it, and the
                // sticker's text is not used.
                if (tframe.text == null || tframe.text.length() < 1)    // if text is empty, write to it
                    tframe.text = page.stickers.get(tindex).text;
                tframe.red = page.stickers.get(tindex).color;
                tframe.green = page.stickers.get(tindex).lineCount;
                tframe.blue = page.stickers.get(tindex).sortIndex;
                tframe.left = page.stickers.get(tindex).posX;
                tframe.top = page.stickers.get(tindex).posY;
                tframe.width = page.stickers.get(tindex).width;
                tframe.height = page.stickers.get(tindex).height;
                // The cast truncates the float spacing toward zero, so 2.9 becomes 2.
                tframe.kerning = (int) page.stickers.get(tindex).letterSpacing;
                tframe.lineSpacing = page.stickers.get(tindex).strokeSize;
                tframe.styleCode = page.stickers.get(tindex).sortKey;
                tframe.textAlign = page.stickers.get(tindex).alignment;
                tframe.fontSize = page.stickers.get(tindex).fontSize;
                tframe.extraStyle = page.stickers.get(tindex).hint;
                tframe.fontFamily = page.stickers.get(tindex).fontName;
                textFrames.add(tframe);
            }
            else
            {
                // Layout frames already exist, so only their values are overwritten, with the same
                // mapping, and their nodes are kept.
                TextFrame tframe = textFrames.get(tindex);
                if (tframe.text == null || tframe.text.length() < 1)    // if text is empty, write to it
                    tframe.text = page.stickers.get(tindex).text;
                tframe.red = page.stickers.get(tindex).color;
                tframe.green = page.stickers.get(tindex).lineCount;
                tframe.blue = page.stickers.get(tindex).sortIndex;
                tframe.left = page.stickers.get(tindex).posX;
                tframe.top = page.stickers.get(tindex).posY;
                tframe.width = page.stickers.get(tindex).width;
                tframe.height = page.stickers.get(tindex).height;
                tframe.kerning = (int) page.stickers.get(tindex).letterSpacing;
                tframe.lineSpacing = page.stickers.get(tindex).strokeSize;
                tframe.styleCode = page.stickers.get(tindex).sortKey;
                tframe.textAlign = page.stickers.get(tindex).alignment;
                tframe.fontSize = page.stickers.get(tindex).fontSize;
                tframe.extraStyle = page.stickers.get(tindex).hint;
                tframe.fontFamily = page.stickers.get(tindex).fontName;
            }
        }
    }

    /**
     * The page's saved state as plain page data, the inverse of the copying constructor: the
     * photos list is shared, not duplicated.
     */
    public app.calendar.ui.CalendarPage toPageData()
    {
        // A fresh data object: scalars and names are copied, while photos is the same list object.
        app.calendar.ui.CalendarPage data = new app.calendar.ui.CalendarPage();
        data.timestamp = timestamp;
        data.index = index;
        data.overlayText = overlayText;
        data.fontFace = fontFace;
        data.cropX = cropX;
        data.cropY = cropY;
        data.cropWidth = cropWidth;
        data.cropHeight = cropHeight;
        data.photos = photos;
        // the page's text boxes (the template's and those typed in) as the saved stickers the copying constructor reads back
        data.stickers = new ArrayList<app.model.TextElement>();
        // One sticker per text frame, empty ones included, so the count read back by the copying
        // constructor equals textFrames.size(). letterSpacing receives the int kerning, so any
        // fraction cut on load does not come back.
        for (TextFrame frame : textFrames) {
            app.model.TextElement sticker = new app.model.TextElement();
            sticker.text = frame.text;
            sticker.color = frame.red;
            sticker.lineCount = frame.green;
            sticker.sortIndex = frame.blue;
            sticker.posX = frame.left;
            sticker.posY = frame.top;
            sticker.width = frame.width;
            sticker.height = frame.height;
            sticker.letterSpacing = frame.kerning;
            sticker.strokeSize = frame.lineSpacing;
            sticker.sortKey = frame.styleCode;
            sticker.alignment = frame.textAlign;
            sticker.fontSize = frame.fontSize;
            sticker.hint = frame.extraStyle;
            sticker.fontName = frame.fontFamily;
            data.stickers.add(sticker);
        }
        data.imageFileName = imageFileName;
        data.backgroundPath = backgroundPath;
        data.caption = caption;
        data.frameName = frameName;
        data.tag = tag;
        data.selected = selected;
        // visible is stored from showControls, the field the copying constructor reads it back
        // into.
        data.visible = showControls;
        data.memo = memo;
        return data;
    }

    /**
     * Reloads the whole page. It clears the frames and nodes, resolves the three file names, then
     * parses the background, layout, icon and text template files in that order. Only IOException,
     * ParserConfigurationException and SAXException are caught; they are printed and end the load
     * early with loaded false. A missing element or attribute throws out of the method instead.
     */
    public void loadTemplate() {
        try {
            loaded = false;
            textFrames.clear();
            imageFrames.clear();
            overlayIcons.clear();
            icons.clear();
            backgroundNode = null;
            page = null;

            // get filename
            if (preferDefaults || (!preferDefaults && caption.equals("") && frameName.equals("") && tag.equals("")))
            {
                // Theme pages are looked up by index: 1 matches cover, 3 matches epilog, and 8 and
                // 9 match cropHeight as two digits plus A or B. The match's thumbFile becomes
                // caption (background file), fileName becomes frameName (layout file) and
                // previewFile becomes tag (icon file). With no match, or any other index, the
                // names stay as they were. With preferDefaults false, caption, frameName and tag
                // must be non-null for the emptiness check above.
                for (int l = 0; l < template.pages.size(); l++) {
                    if (index == 1) {
                        if (template.pages.get(l).name.equals("cover")) {
                            caption = template.pages.get(l).thumbFile;
                            frameName = template.pages.get(l).fileName;
                            tag = template.pages.get(l).previewFile;
                            break;
                        }
                    } else if (index == 8) {
                        String pageName = String.format("%02d", cropHeight) + "A";
                        if (template.pages.get(l).name.equals(pageName)) {
                            caption = template.pages.get(l).thumbFile;
                            frameName = template.pages.get(l).fileName;
                            tag = template.pages.get(l).previewFile;
                            break;
                        }
                    } else if (index == 9) {
                        String pageName = String.format("%02d", cropHeight) + "B";
                        if (template.pages.get(l).name.equals(pageName)) {
                            caption = template.pages.get(l).thumbFile;
                            frameName = template.pages.get(l).fileName;
                            tag = template.pages.get(l).previewFile;
                            break;
                        }
                    } else if (index == 3) {
                        if (template.pages.get(l).name.equals("epilog")) {
                            caption = template.pages.get(l).thumbFile;
                            frameName = template.pages.get(l).fileName;
                            tag = template.pages.get(l).previewFile;
                            break;
                        }
                    }
                }
            }

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = builderFactory.newDocumentBuilder();

            // load page data of background
            pageDoc = parser.parse(new FileInputStream(StoragePaths.calendarBackgroundPath + caption));
            // The background file must hold a book element with a page child. Only the first book
            // is examined and its first page taken; if none is found, page stays null and the scan
            // below throws.
            NodeList list = pageDoc.getDocumentElement().getChildNodes();
            for (int i = 0; i < list.getLength(); ++i) {
                Node node = list.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("book")) continue;

                NodeList list2 = node.getChildNodes();
                for (int j2 = 0; j2 < list2.getLength(); ++j2) {
                    Node node2 = list2.item(j2);
                    if (node2.getNodeType() != Node.ELEMENT_NODE || !node2.getNodeName().equals("page")) continue;
                    page = node2;
                    break;
                }
                break;
            }

            // Every image child needs a src attribute. The last one with res:background becomes
            // backgroundNode, and its filename attribute becomes backgroundPath.
            list = page.getChildNodes();
            for (int i = 0; i < list.getLength(); ++i) {
                Node node = list.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("image")) continue;
                if (node.getAttributes().getNamedItem("src").getTextContent().equals("res:background"))
                    backgroundNode = node;
            }
            if (backgroundNode != null)
                backgroundPath = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();

            // load layout.xml
            if (!frameName.equals("")) {
                // Without a layout name the frame and icon lists stay empty, but overlayDoc and
                // overlayPage keep whatever an earlier load left.
                overlayDoc = parser.parse(new FileInputStream(StoragePaths.calendarLayoutPath + frameName));

                list = overlayDoc.getDocumentElement().getChildNodes();
                for (int i = 0; i < list.getLength(); ++i) {
                    Node node = list.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("book"))
                        continue;

                    NodeList list2 = node.getChildNodes();
                    for (int j2 = 0; j2 < list2.getLength(); ++j2) {
                        Node node2 = list2.item(j2);
                        if (node2.getNodeType() != Node.ELEMENT_NODE || !node2.getNodeName().equals("page"))
                            continue;

                        overlayPage = node2;
                        break;
                    }
                    break;
                }

                // Image frames are gathered first and then copied into imageFrames through order,
                // which holds 0 to count-1, so they keep document order.
                ArrayList<ImageFrame> frames = new ArrayList<ImageFrame>();
                frames.clear();

                list = overlayPage.getChildNodes();
                // Each element child is classified: imageFrame becomes an ImageFrame, an image
                // with src res:icon becomes an overlay icon, and textFrame becomes a TextFrame.
                // Other elements are ignored, and image elements need a src attribute.
                for (int i = 0; i < list.getLength(); ++i) {
                    Node node = list.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                    if (node.getNodeName().equals("image")) {
                        String src = node.getAttributes().getNamedItem("src").getTextContent();
                        src.equals("res:background");
                    }
                    if (node.getNodeName().equals("imageFrame")) {
                        frames.add(new ImageFrame(node));
                    }
                    if (node.getNodeName().equals("image")) {
                        String src = node.getAttributes().getNamedItem("src").getTextContent();
                        if (src.equals("res:icon")) {
                            IconFrame icon = new IconFrame(node);
                            overlayIcons.add(icon);
                        }
                    }
                    if (node.getNodeName().equals("textFrame")) {
                        TextFrame frame = new TextFrame(node);
                        textFrames.add(frame);
                    }
                }
                int count = frames.size();
                int[] order = new int[count];
                for (int i = 0; i < count; i++) {
                    order[i] = i;
                }
                imageFrames.clear();
                for (int i = 0; i < count; ++i)
                    imageFrames.add(frames.get(order[i]));
            }

            // load icon.xml
            if (!skipIconLoad && !tag.equals("")) {
                // Icons load only when icon loading is enabled and tag names a file under the grid
                // path.
                Document iconDoc = parser.parse(new FileInputStream(StoragePaths.calendarGridPath + tag));
                list = iconDoc.getDocumentElement().getChildNodes();
                for (int i = 0; i < list.getLength(); ++i) {
                    Node node = list.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("book")) continue;

                    NodeList list2 = node.getChildNodes();
                    for (int j2 = 0; j2 < list2.getLength(); ++j2) {
                        Node node2 = list2.item(j2);
                        if (node2.getNodeType() != Node.ELEMENT_NODE || !node2.getNodeName().equals("page")) continue;
                        iconPage = node2;
                        break;
                    }
                    break;
                }

                list = iconPage.getChildNodes();
                for (int i = 0; i < list.getLength(); ++i) {
                    Node node = list.item(i);

                    if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("image")) continue;
                    String src = node.getAttributes().getNamedItem("src").getTextContent();

                    // Only res:icon images become icons. On pages 8, 9 and 3, an icon whose file
                    // name starts with gridicon is renamed for this page's crop values before
                    // being written back into its element.
                    if (src.equals("res:icon")) {
                        IconFrame icon = new IconFrame(node);

                        // In each of the three page branches, a non-empty memo replaces the
                        // computed grid icon name.
                        if (index == 8) {
                            if (icon.fileName.indexOf("gridicon") == 0) {
                                String[] fileTokens = icon.fileName.split("_");
                                // rebuild the grid icon name: gridicon_<a>[_<b>]_ + cropWidth + cropHeight + A.png

                                icon.fileName = "gridicon_" + fileTokens[1] + "_" + fileTokens[2] + "_" + cropWidth + String.format("%02d", cropHeight) + "A.png";
                                // The name is split on underscores. gridicon_red_0101A.png gives
                                // three tokens, so with cropWidth 12 and cropHeight 5 it becomes
                                // gridicon_red_1205A.png. cropWidth is not padded, so cropWidth 5
                                // gives gridicon_red_505A.png. With four or more tokens, the third
                                // token is kept as well.
                                if (fileTokens.length < 4)
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + cropWidth + String.format("%02d", cropHeight) + "A.png";
                                else
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + fileTokens[2] + "_" + cropWidth + String.format("%02d", cropHeight) + "A.png";
                                // if memo contains gridiconname
                                if( (memo != null) && !memo.equals("") )
                                    icon.fileName = memo;
                            }
                        } else if (index == 9) {
                            if (icon.fileName.indexOf("gridicon") == 0) {
                                String[] fileTokens = icon.fileName.split("_");
                                // rebuild the grid icon name: gridicon_<a>[_<b>]_ + cropWidth + cropHeight + B.png

                                icon.fileName = "gridicon_" + fileTokens[1] + "_" + fileTokens[2] + "_" + cropWidth + String.format("%02d", cropHeight) + "B.png";
                                // Same renaming as page 8 with B: gridicon_red_0101B.png with
                                // cropWidth 12 and cropHeight 5 becomes gridicon_red_1205B.png.
                                if (fileTokens.length < 4)
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + cropWidth + String.format("%02d", cropHeight) + "B.png";
                                else
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + fileTokens[2] + "_" + cropWidth + String.format("%02d", cropHeight) + "B.png";
                                // if memo contains gridiconname
                                if( (memo != null) && !memo.equals("") )
                                    icon.fileName = memo;
                            }
                        } else if (index == 3) {
                            if (icon.fileName.indexOf("gridicon") == 0) {
                                String[] fileTokens = icon.fileName.split("_");
                                // replace the trailing tokens with cropY

                                String fileString = icon.fileName.split("_" + fileTokens[fileTokens.length - 2] + "_" + fileTokens[fileTokens.length - 1])[0];
                                // fileString is the name cut before its last two underscore
                                // tokens. gridicon_a_b_3_epilog.png splits on _3_epilog.png to
                                // gridicon_a_b, and with cropY 4 it becomes
                                // gridicon_a_b_4_epilog.png for codes 21 to 24 and 27. The joined
                                // tokens act as a regular expression, in which the dot of .png
                                // matches any character, the literal dot included.
                                if (layoutCode == 21 ||
                                    layoutCode == 22 ||
                                    layoutCode == 23 ||
                                    layoutCode == 24 ||
                                    layoutCode == 27)
                                {
                                    icon.fileName = fileString + "_" + cropY + "_epilog.png";
                                }
                                else
                                {
                                    // Other codes cut only the last token: gridicon_a_b_3E.png
                                    // becomes gridicon_a_b, then gridicon_a_b_4E.png with cropY 4.
                                    fileString = icon.fileName.split("_" + fileTokens[fileTokens.length - 1])[0];
                                    icon.fileName = fileString + "_" + cropY + "E.png";
                                }
                                // if memo contains gridiconname
                                if( (memo != null) && !memo.equals("") )
                                    icon.fileName = memo;
                            }
                        }
                        // The renamed file goes back into the element's filename attribute, so the
                        // clones made in writePage carry it.
                        Node imageAttributes = icon.element.getAttributes().getNamedItem("filename");
                        imageAttributes.setTextContent(icon.fileName);

                        // On a selected page, calendar_imgicon is left out of icons. Icon images
                        // need an id attribute here.
                        if (selected && node.getNodeName().equals("image")
                                && node.getAttributes().getNamedItem("id").getTextContent().equals("calendar_imgicon")) {
                            // delete icon...
                        } else {
                            icons.add(icon);
                        }

                        // The ctrl change is made on the icon document's node, and writePage
                        // applies it again on its clones.
                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("id").getTextContent().equals("calendar_gridicon")) {
                            if (showControls) {
                                if (((Element) icon.element).hasAttribute("ctrl")) {
                                    ((Element) icon.element).removeAttribute("ctrl");
                                }
                            } else {
                                ((Element) icon.element).setAttribute("ctrl", "hidden");
                            }
                        }
                    }
                }
            }

            // text form
            Document textDoc = parser.parse(new FileInputStream(StoragePaths.textXmlPath));
            // The text template file's root element must be textFrame. Otherwise textTemplate
            // keeps its previous value, since it is not cleared above.
            Node node = textDoc.getDocumentElement();
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("textFrame"))
                textTemplate = new TextFrame(node);

            if (overlayPage == null)
                loaded = false;

            if (backgroundNode == null)
                loaded = false;

            // loaded ends true whenever the load reaches this line, whether or not a layout page
            // or background image was found.
            loaded = true;

            // Falls back to the background image's file name when backgroundPath is empty;
            // backgroundPath must not be null here.
            if (backgroundPath.equals("") && backgroundNode != null)
                backgroundPath = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces only the background: caption becomes the given name, and pageDoc, page,
     * backgroundNode and backgroundPath are parsed again. The layout, icons and text frames stay
     * loaded. The file must contain a book with a page, as in loadTemplate.
     */
    public void loadPageFile(String xmlFileName)
    {
        try
        {
            loaded = false;
            backgroundNode = null;
            page = null;
            caption = xmlFileName;

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = builderFactory.newDocumentBuilder();

            // load page data
            pageDoc = parser.parse(new FileInputStream(StoragePaths.calendarBackgroundPath + caption));
            NodeList list = pageDoc.getDocumentElement().getChildNodes();
            for (int i = 0; i < list.getLength(); ++i) {
                Node node = list.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("book")) continue;

                NodeList list2 = node.getChildNodes();
                for (int j2 = 0; j2 < list2.getLength(); ++j2) {
                    Node node2 = list2.item(j2);
                    if (node2.getNodeType() != Node.ELEMENT_NODE || !node2.getNodeName().equals("page")) continue;
                    page = node2;
                    break;
                }
                break;
            }

            list = page.getChildNodes();
            for (int i = 0; i < list.getLength(); ++i) {
                Node node = list.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("image")) continue;
                if (node.getAttributes().getNamedItem("src").getTextContent().equals("res:background"))
                    backgroundNode = node;
            }

            if (backgroundNode != null)
                backgroundPath = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();

            if (backgroundNode == null)
                loaded = false;

            // As in loadTemplate, loaded ends true once parsing completes, with or without a
            // background image.
            loaded = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the icon set with the file named xmlFileName, which also becomes tag. icons is
     * cleared first, so a failed parse leaves it empty. Grid icons are renamed as in loadTemplate,
     * except that memo is not consulted and skipIconLoad is not checked. An empty name leaves no
     * icons and loaded true.
     */
    public void loadIconFile(String xmlFileName)
    {
        try
        {
            icons.clear();
            loaded = false;
            tag = xmlFileName;

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = builderFactory.newDocumentBuilder();

            // load icon.xml
            if (!tag.equals("")) {
                Document iconDoc = parser.parse(new FileInputStream(StoragePaths.calendarGridPath + tag));
                NodeList list = iconDoc.getDocumentElement().getChildNodes();
                for (int i = 0; i < list.getLength(); ++i) {
                    Node node = list.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("book")) continue;

                    NodeList list2 = node.getChildNodes();
                    for (int j2 = 0; j2 < list2.getLength(); ++j2) {
                        Node node2 = list2.item(j2);
                        if (node2.getNodeType() != Node.ELEMENT_NODE || !node2.getNodeName().equals("page")) continue;
                        iconPage = node2;
                        break;
                    }
                    break;
                }

                list = iconPage.getChildNodes();
                for (int i = 0; i < list.getLength(); ++i) {
                    Node node = list.item(i);

                    if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("image")) continue;
                    String src = node.getAttributes().getNamedItem("src").getTextContent();

                    if (src.equals("res:icon")) {

                        IconFrame icon = new IconFrame(node);

                        if (index == 8) {
                            if (icon.fileName.indexOf("gridicon") == 0) {
                                // Page 8 renaming: gridicon_red_0101A.png with cropWidth 3 and
                                // cropHeight 11 becomes gridicon_red_311A.png.
                                String[] fileTokens = icon.fileName.split("_");
                                // rebuild the grid icon name: gridicon_<a>[_<b>]_ + cropWidth + cropHeight + A.png

                                if (fileTokens.length < 4)
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + cropWidth + String.format("%02d", cropHeight) + "A.png";
                                else
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + fileTokens[2] + "_" + cropWidth + String.format("%02d", cropHeight) + "A.png";
                            }
                        } else if (index == 9) {
                            if (icon.fileName.indexOf("gridicon") == 0) {
                                String[] fileTokens = icon.fileName.split("_");
                                // rebuild the grid icon name: gridicon_<a>[_<b>]_ + cropWidth + cropHeight + B.png

                                if (fileTokens.length < 4)
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + cropWidth + String.format("%02d", cropHeight) + "B.png";
                                else
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + fileTokens[2] + "_" + cropWidth + String.format("%02d", cropHeight) + "B.png";
                            }
                        } else if (index == 3) {
                            if (icon.fileName.indexOf("gridicon") == 0) {
                                String[] fileTokens = icon.fileName.split("_");
                                // replace the trailing tokens with cropY

                                String fileString = icon.fileName.split("_" + fileTokens[fileTokens.length - 2] + "_" + fileTokens[fileTokens.length - 1])[0];
                                if (layoutCode == 21 ||
                                        layoutCode == 22 ||
                                        layoutCode == 23 ||
                                        layoutCode == 24 ||
                                        layoutCode == 27)
                                {
                                    icon.fileName = fileString + "_" + cropY + "_epilog.png";
                                }
                                else
                                {
                                    fileString = icon.fileName.split("_" + fileTokens[fileTokens.length - 1])[0];
                                    icon.fileName = fileString + "_" + cropY + "E.png";
                                }
                            }
                        }
                        // Writes the possibly renamed file name into the element, so later clones
                        // carry it.
                        Node x = icon.element.getAttributes().getNamedItem("filename");
                        x.setTextContent(icon.fileName);

                        if (selected && node.getNodeName().equals("image")
                                && node.getAttributes().getNamedItem("id").getTextContent().equals("calendar_imgicon")) {
                            // delete icon...
                        } else {
                            icons.add(icon);
                        }

                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("id").getTextContent().equals("calendar_gridicon")) {
                            if (showControls) {
                                if (((Element) icon.element).hasAttribute("ctrl")) {
                                    ((Element) icon.element).removeAttribute("ctrl");
                                }
                            } else {
                                ((Element) icon.element).setAttribute("ctrl", "hidden");
                            }
                        }
                    }
                }
            }

            loaded = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the current tag file and gives every grid icon on page 8, 9 or 3 the given file name
     * exactly as passed. Other icons, and all icons on other pages, keep the names in the file,
     * and tag is not changed.
     */
    public void loadIconWithName(String fileName)
    {
        try
        {
            icons.clear();
            loaded = false;

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = builderFactory.newDocumentBuilder();

            // load icon.xml
            if (!tag.equals("")) {
                Document iconDoc = parser.parse(new FileInputStream(StoragePaths.calendarGridPath + tag));
                NodeList list = iconDoc.getDocumentElement().getChildNodes();
                for (int i = 0; i < list.getLength(); ++i) {
                    Node node = list.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("book")) continue;

                    NodeList list2 = node.getChildNodes();
                    for (int j2 = 0; j2 < list2.getLength(); ++j2) {
                        Node node2 = list2.item(j2);
                        if (node2.getNodeType() != Node.ELEMENT_NODE || !node2.getNodeName().equals("page")) continue;
                        iconPage = node2;
                        break;
                    }
                    break;
                }

                list = iconPage.getChildNodes();
                for (int i = 0; i < list.getLength(); ++i) {
                    Node node = list.item(i);

                    if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("image")) continue;
                    String src = node.getAttributes().getNamedItem("src").getTextContent();

                    if (src.equals("res:icon")) {

                        IconFrame icon = new IconFrame(node);

                        if (index == 8) {
                            if (icon.fileName.indexOf("gridicon") == 0) {
                                icon.fileName = fileName;
                            }
                        } else if (index == 9) {
                            if (icon.fileName.indexOf("gridicon") == 0) {
                                icon.fileName = fileName;
                            }
                        } else if (index == 3) {
                            if (icon.fileName.indexOf("gridicon") == 0) {
                                icon.fileName = fileName;
                            }
                        }
                        Node x = icon.element.getAttributes().getNamedItem("filename");
                        x.setTextContent(icon.fileName);

                        if (selected && node.getNodeName().equals("image")
                                && node.getAttributes().getNamedItem("id").getTextContent().equals("calendar_imgicon")) {
                            // delete icon...
                        } else {
                            icons.add(icon);
                        }

                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("id").getTextContent().equals("calendar_gridicon")) {
                            if (showControls) {
                                if (((Element) icon.element).hasAttribute("ctrl")) {
                                    ((Element) icon.element).removeAttribute("ctrl");
                                }
                            } else {
                                ((Element) icon.element).setAttribute("ctrl", "hidden");
                            }
                        }
                    }
                }
            }

            loaded = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as loadIconFile: tag becomes xmlFileName, icons is rebuilt with
     * crop-based grid names, and memo is not consulted.
     */
    public void reloadIconFile(String xmlFileName)
    {
        try
        {
            icons.clear();
            loaded = false;
            tag = xmlFileName;

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = builderFactory.newDocumentBuilder();

            // load icon.xml
            if (!tag.equals(""))
            {
                Document iconDoc = parser.parse(new FileInputStream(StoragePaths.calendarGridPath + tag));
                NodeList list = iconDoc.getDocumentElement().getChildNodes();
                for (int i = 0; i < list.getLength(); ++i)
                {
                    Node node = list.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("book")) continue;

                    NodeList list2 = node.getChildNodes();
                    for (int j2 = 0; j2 < list2.getLength(); ++j2)
                    {
                        Node node2 = list2.item(j2);
                        if (node2.getNodeType() != Node.ELEMENT_NODE || !node2.getNodeName().equals("page")) continue;
                        iconPage = node2;
                        break;
                    }
                    break;
                }

                list = iconPage.getChildNodes();
                for (int i = 0; i < list.getLength(); ++i)
                {
                    Node node = list.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("image")) continue;
                    String src = node.getAttributes().getNamedItem("src").getTextContent();

                    if (src.equals("res:icon"))
                    {
                        IconFrame icon = new IconFrame(node);
                        if (index == 8)
                        {
                            if (icon.fileName.indexOf("gridicon") == 0)
                            {
                                String[] fileTokens = icon.fileName.split("_");
                                // rebuild the grid icon name: gridicon_<a>[_<b>]_ + cropWidth + cropHeight + A.png

                                if (fileTokens.length < 4)
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + cropWidth + String.format("%02d", cropHeight) + "A.png";
                                else
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + fileTokens[2] + "_" + cropWidth + String.format("%02d", cropHeight) + "A.png";
                            }
                        }
                        else if (index == 9)
                        {
                            if (icon.fileName.indexOf("gridicon") == 0)
                            {
                                String[] fileTokens = icon.fileName.split("_");
                                // rebuild the grid icon name: gridicon_<a>[_<b>]_ + cropWidth + cropHeight + B.png

                                if (fileTokens.length < 4)
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + cropWidth + String.format("%02d", cropHeight) + "B.png";
                                else
                                    icon.fileName = "gridicon_" + fileTokens[1] + "_" + fileTokens[2] + "_" + cropWidth + String.format("%02d", cropHeight) + "B.png";
                            }
                        }
                        else if (index == 3)
                        {
                            if (icon.fileName.indexOf("gridicon") == 0)
                            {
                                String[] fileTokens = icon.fileName.split("_");
                                // replace the trailing tokens with cropY

                                String fileString = icon.fileName.split("_" + fileTokens[fileTokens.length - 2] + "_" + fileTokens[fileTokens.length - 1])[0];
                                // For codes 21 to 24 and 27, gridicon_x_2_epilog.png with cropY 6
                                // becomes gridicon_x_6_epilog.png.
                                if (layoutCode == 21 ||
                                        layoutCode == 22 ||
                                        layoutCode == 23 ||
                                        layoutCode == 24 ||
                                        layoutCode == 27)
                                {
                                    icon.fileName = fileString + "_" + cropY + "_epilog.png";
                                }
                                else
                                {
                                    fileString = icon.fileName.split("_" + fileTokens[fileTokens.length - 1])[0];
                                    icon.fileName = fileString + "_" + cropY + "E.png";
                                }
                            }
                        }
                        Node x = icon.element.getAttributes().getNamedItem("filename");
                        x.setTextContent(icon.fileName);

                        if (selected && node.getNodeName().equals("image")
                                && node.getAttributes().getNamedItem("id").getTextContent().equals("calendar_imgicon"))
                        {
                            // delete icon...
                        }
                        else
                        {
                            icons.add(icon);
                        }

                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("id").getTextContent().equals("calendar_gridicon"))
                        {
                            if (showControls)
                            {
                                if (((Element) icon.element).hasAttribute("ctrl"))
                                {
                                    ((Element) icon.element).removeAttribute("ctrl");
                                }
                            }
                            else
                            {
                                ((Element) icon.element).setAttribute("ctrl", "hidden");
                            }
                        }
                    }
                }
            }

            loaded = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the layout: frameName becomes xmlFileName, and the frame and overlay icon lists are
     * rebuilt from that file, while the background and icons stay loaded. An empty name clears the
     * three lists and returns with loaded true, but keeps overlayDoc and overlayPage. The lists
     * are cleared only after the file parses, so a parse failure leaves the old frames in place
     * with loaded false and frameName already changed.
     */
    public void loadOverlayFile(String xmlFileName)
    {
        try
        {
            loaded = false;
            frameName = xmlFileName;

            if (frameName.equals(""))
            {
                imageFrames.clear();
                overlayIcons.clear();
                textFrames.clear();

                loaded = true;
                return;
            }

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = builderFactory.newDocumentBuilder();

            // load layout.xml
            overlayDoc = parser.parse(new FileInputStream(StoragePaths.calendarLayoutPath + frameName));

            NodeList list = overlayDoc.getDocumentElement().getChildNodes();
            for (int i = 0; i < list.getLength(); ++i) {
                Node node = list.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("book")) continue;

                NodeList list2 = node.getChildNodes();
                for (int j2 = 0; j2 < list2.getLength(); ++j2) {
                    Node node2 = list2.item(j2);
                    if (node2.getNodeType() != Node.ELEMENT_NODE || !node2.getNodeName().equals("page")) continue;

                    overlayPage = node2;
                    break;
                }
                break;
            }

            imageFrames.clear();
            overlayIcons.clear();
            textFrames.clear();

            // Children are classified as in loadTemplate: imageFrame, res:icon image and
            // textFrame.
            NodeList nodes = overlayPage.getChildNodes();
            ArrayList<ImageFrame> frames = new ArrayList<ImageFrame>();
            frames.clear();
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node node = nodes.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                if (node.getNodeName().equals("image")) {
                    String src = node.getAttributes().getNamedItem("src").getTextContent();
                    src.equals("res:background");
                }
                if (node.getNodeName().equals("imageFrame")) {
                    frames.add(new ImageFrame(node));
                }
                if (node.getNodeName().equals("image")) {
                    String src = node.getAttributes().getNamedItem("src").getTextContent();
                    if (src.equals("res:icon")) {
                        IconFrame icon = new IconFrame(node);
                        overlayIcons.add(icon);
                    }
                }
                if (node.getNodeName().equals("textFrame")) {
                    TextFrame frame = new TextFrame(node);
                    textFrames.add(frame);
                }
            }
            // order holds 0 to count-1, so imageFrames keeps document order.
            int count = frames.size();
            int[] order = new int[count];
            for (int i = 0; i < count; i++) {
                order[i] = i;
            }
            imageFrames.clear();
            for (int i = 0; i < count; ++i)
                imageFrames.add(frames.get(order[i]));

            loaded = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    // Image file element
    public class ImageFrame extends Frame {
        /**
         * Position and size come from Frame, so the imageFrame node needs numeric x, y, width and
         * height attributes.
         */
        public ImageFrame(Node node) {
            super(node);

            Node attribute = element.getAttributes().getNamedItem("publogapp");
            if (attribute != null) {

                String fenralixApp = element.getAttributes().getNamedItem("publogapp").getTextContent();
                if (fenralixApp.equals("\uc67c\ucabd\uc0ac\uc9c4")) {

                }
                if (fenralixApp.equals("\uc624\ub978\ucabd\uc0ac\uc9c4")) {

                }
            }
        }
    }


    // text element
    public class TextFrame extends Frame {
        /**
         * Text starts empty, which writePage treats as nothing to write.
         */
        public String text = "";
        /**
         * Color channels read from the style's rgb(...) entry; they stay 0 when the template has
         * none.
         */
        public int red, green, blue;
        /**
         * Stays -1 until a template label or, on page 1, the angle assigns a code.
         */
        public int styleCode = -1;
        public Paint.Align textAlign = Paint.Align.CENTER;
        public String verticalAlign = "top";
        public String fontFamily = "nanumgothic";
        /**
         * The node constructor below does not change this default.
         */
        public int fontSize = 14;
        public String extraStyle = "";
        /**
         * lineSpacing and kerning are carried to and from sticker data; writePage does not write
         * them.
         */
        public int lineSpacing = 9;
        public int kerning = 0;

        /**
         * Leaves element null and the bounds at 0; copy fills them in.
         */
        public TextFrame() {	// default constructor
        }

        /**
         * Builds a text frame from a layout textFrame node: bounds come through Frame, a style
         * code from the template label, and then text, color and alignment from the text children.
         * Errors inside the try are printed and leave the fields read so far. A missing bound
         * attribute throws from Frame before the try is reached.
         */
        public TextFrame(Node textNode) {
            super(textNode);

            try
            {
                if (element.getAttributes().getNamedItem("publogapp") != null)
                {
                    // map the template's text label to a style code
                    String fenralixApp = element.getAttributes().getNamedItem("publogapp").getTextContent();
                    // Each known label maps to a code from 1 to 8, two labels share code 1, and an
                    // unknown label leaves -1.
                    if (fenralixApp.equals("\uc67c\ucabd\ucd2c\uc601\uc77c"))
                        styleCode = 3;
                    else if (fenralixApp.equals("\uc67c\ucabd\uae00\uc4f0\uae30"))
                        styleCode = 1;
                    else if (fenralixApp.equals("\uc624\ub978\ucabd\ucd2c\uc601\uc77c"))
                        styleCode = 4;
                    else if (fenralixApp.equals("\uc624\ub978\ucabd\uae00\uc4f0\uae30"))
                        styleCode = 2;
                    else if (fenralixApp.equals("\uac00\ub85c\uc81c\ubaa9"))
                        styleCode = 5;
                    else if (fenralixApp.equals("\uc138\ub85c\uc81c\ubaa9"))
                        styleCode = 6;
                    else if (fenralixApp.equals("\uae00\uc4f0\uae30"))
                        styleCode = 1;
                    else if (fenralixApp.equals("\uc9c0\uc740\uc774"))
                        styleCode = 7;
                    else if (fenralixApp.equals("\ub9cc\ub4e0\uc77c"))
                        styleCode = 8;
                }
                if (styleCode == -1)
                {
                    // index is the enclosing page's index. On page 1, a frame with no label takes
                    // 5 when its angle truncates to 0, and 6 otherwise: 0.4 gives 5, 90 gives 6
                    // and -0.9 gives 5. The node needs an angle attribute here.
                    if (index == 1) // Cover title
                    {
                        float angle = Float.parseFloat(element.getAttributes().getNamedItem("angle").getTextContent());
                        int iangle = (int)angle;
                        if (iangle == 0)
                            styleCode = 5;
                        else
                            styleCode = 6;
                    }
                }

                // Text children are read without a break, so the last one wins. getTextContent
                // returns the CDATA and text content joined.
                NodeList list = element.getChildNodes();
                for (int i = 0; i < list.getLength(); ++i)
                {
                    Node listnode = list.item(i);
                    if (listnode.getNodeType() != Node.ELEMENT_NODE || !listnode.getNodeName().equals("text")) continue;

                    // text
                    text = listnode.getTextContent();

                    // style
                    String[] styles = listnode.getAttributes().getNamedItem("style").getTextContent().split(";");
                    for (String style : styles) {
                        String[] styleTokens = style.split(":");
                        // rgb(12,34,56) is cut at the parentheses and split on commas into 12, 34
                        // and 56, and a fourth alpha value is ignored. A space after a comma makes
                        // parseInt throw, which ends parsing at the catch with the later style
                        // entries unread.
                        if (styleTokens[0].equals("color")) {
                            String tempsubRGBA = styleTokens[1].split("\\(")[1].split("\\)")[0];
                            String[] tempsubRGBATokens = tempsubRGBA.split(",");
                            red = Integer.parseInt(tempsubRGBATokens[0]);
                            green = Integer.parseInt(tempsubRGBATokens[1]);
                            blue = Integer.parseInt(tempsubRGBATokens[2]);
                        } else if (styleTokens[0].equals("font-size")) {
                            // parsed only to validate; the font size keeps its default
                            Float.parseFloat(styleTokens[1]);
                        } else if (styleTokens[0].equals("text-align")) {
                            // Only left and right change the alignment; anything else keeps
                            // CENTER.
                            if (styleTokens[1].equals("left")) {
                                textAlign = Paint.Align.LEFT;
                            } else if (styleTokens[1].equals("right")) {
                                textAlign = Paint.Align.RIGHT;
                            }
                        } else if (styleTokens[0].equals("vertical-align")) {
                            verticalAlign = "top";
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Failures are printed, and the frame keeps its bounds and whatever fields were
                // read before the error.
                e.printStackTrace();
            }
        }

        /**
         * Field-by-field copy in which element is the same node, not a clone, so copies share it
         * with the original.
         */
        public TextFrame copy() {
            TextFrame newFrame = new TextFrame();

            newFrame.text = text;
            newFrame.red = red;
            newFrame.green = green;
            newFrame.blue = blue;
            newFrame.styleCode = styleCode;

            newFrame.textAlign = textAlign;
            newFrame.verticalAlign = verticalAlign;
            newFrame.fontFamily = fontFamily;
            newFrame.fontSize = fontSize;
            newFrame.extraStyle = extraStyle;

            newFrame.lineSpacing = lineSpacing;
            newFrame.kerning = kerning;

            newFrame.left = left;
            newFrame.top = top;
            newFrame.width = width;
            newFrame.height = height;
            newFrame.element = element;
            return newFrame;
        }

    }


    // Icon file element
    public class IconFrame extends Frame {
        /**
         * Read from the filename attribute; the icon loaders may rewrite it and then copy it back
         * to the element.
         */
        public String fileName;
        /**
         * Value of the id attribute, compared against calendar_gridicon and calendar_imgicon.
         */
        public String iconId;

        /**
         * The node needs filename and id attributes besides the bounds Frame reads.
         */
        public IconFrame(Node node) {
            super(node);
            fileName = node.getAttributes().getNamedItem("filename").getTextContent();
            iconId = node.getAttributes().getNamedItem("id").getTextContent();
        }
    }


    // common element
    public class Frame implements Serializable {
        /**
         * The DOM node this frame reads from, and which writePage rewrites or clones.
         */
        public Node element;
        /**
         * Bounds parsed from the node's attributes, in the units the template uses.
         */
        public float left, top, width, height;

        public Frame() {
        }

        /**
         * Parses x, y, width and height. A missing attribute throws NullPointerException and a
         * non-number throws NumberFormatException, either of which ends the subclass constructor
         * before its own body runs.
         */
        public Frame(Node node) {
            element = node;
            left = Float.parseFloat(element.getAttributes().getNamedItem("x").getTextContent());
            top = Float.parseFloat(element.getAttributes().getNamedItem("y").getTextContent());
            width = Float.parseFloat(element.getAttributes().getNamedItem("width").getTextContent());
            height = Float.parseFloat(element.getAttributes().getNamedItem("height").getTextContent());
        }
    }
}
