/*
 * Builds the canvas frame catalogue in its constructor: it makes sure the cache folder exists,
 * downloads both lists into it, then parses categories and designs in two separate try blocks. A
 * broken category file therefore does not stop the designs from loading. Each category element
 * becomes a BookInfo, and each item child of a product becomes its own BookData with the product's
 * fields plus the item's code and cover files.
 */
package canvasframe;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.galrilio.ui.BookInfo;
import app.photoframe.FrameConfigLoader;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import fenralix.app.galrilio.BookData;

/**
 * Reads the canvas frame catalogue: category.asp gives the categories, config.asp the designs
 * (books is the same list, used to find a cart item's design again). Both files are fetched into
 * StoragePaths.canvasXmlPath; a file that cannot be read leaves its list empty.
 */
public class CanvasFrameLoader {

    public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
    public ArrayList<BookData> designs = new ArrayList<BookData>();
    /**
     * The same list object as designs, not a copy, so additions show in both; reassigning either
     * field ends the link.
     */
    public ArrayList<BookData> books = designs;

    public CanvasFrameLoader(Context context) {
        // Its return value is not used, and it runs before either download.
        AppUtils.getServerUrl(context);
        // Both file names are appended to this base, and the same names are used for the local
        // copies.
        String baseUrl = "https://downloads.example//download/canvas/";
        // The folder must exist before downloadFile writes into it.
        PageRenderer.ensureDirectory(StoragePaths.canvasXmlPath);
        String categoryPath = StoragePaths.canvasXmlPath + "category.asp";
        String configPath = StoragePaths.canvasXmlPath + "config.asp";
        AppUtils.downloadFile(baseUrl + "category.asp", categoryPath);
        AppUtils.downloadFile(baseUrl + "config.asp", configPath);
        // Neither download is checked; whether the files can be used only shows when they are
        // parsed below.
        try {
            NodeList nodes = FrameConfigLoader.parse(categoryPath).getElementsByTagName("category");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                BookInfo info = new BookInfo();
                info.title = FrameConfigLoader.text(node, "name");
                info.id = FrameConfigLoader.text(node, "code");
                // fontName repeats the category code, so id and fontName hold the same text.
                info.fontName = info.id;
                categories.add(info);
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }
        try {
            NodeList nodes = FrameConfigLoader.parse(configPath).getElementsByTagName("product");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                NodeList children = node.getChildNodes();
                // A product with two items yields two designs with the same name, version, size
                // and prices but different codes and covers.
                for (int j = 0; j < children.getLength(); j++) {
                    Node item = children.item(j);
                    if (item.getNodeType() != Node.ELEMENT_NODE || !item.getNodeName().equals("item")) continue;
                    // name is the display name, category the category code and the item's code
                    // attribute the design key a cart item keeps.
                    BookData book = new BookData();
                    book.fontFace = FrameConfigLoader.text(node, "name");
                    book.thumbnail = FrameConfigLoader.text(node, "category");
                    book.version = FrameConfigLoader.text(node, "version");
                    book.sizeName = FrameConfigLoader.text(node, "size");
                    book.coverKind = FrameConfigLoader.price(FrameConfigLoader.text(node, "origin_price"));
                    book.sizeType = FrameConfigLoader.price(FrameConfigLoader.text(node, "sale_price"));
                    book.fontStyle = FrameConfigLoader.attr(item, "code");
                    BookData.BookAttribute cover = new BookData.BookAttribute();
                    cover.attrName = FrameConfigLoader.attr(item, "xml");
                    cover.attrKey = FrameConfigLoader.attr(item, "background");
                    cover.attrImage = FrameConfigLoader.attr(item, "thumb");
                    book.coverItems.add(cover);
                    designs.add(book);
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }
    }
}
