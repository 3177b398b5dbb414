/*
 * Fetches the tumbler design list, turns it into BookData records, and maps a package URL to the
 * path where its download is stored. loadDesigns downloads the config XML into the tumbler folder,
 * parses it, and emits one BookData per item child of each product. The product's fields are
 * copied into every one, so a product with three items yields three designs with the same name and
 * prices. getLocalPath only joins tumblerPath with the URL's last segment and touches no file.
 */
package book;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.photoframe.FrameConfigLoader;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import fenralix.app.galrilio.BookData;

/**
 * Tumbler designs: the design list comes from the tumbler config XML, and a design's package is
 * kept under StoragePaths.tumblerPath by the file name of its URL.
 */
public class BookUtil {

    /**
     * loadDesigns fetches this into tumblerPath under the fixed name design_s1.xml.
     */
    public static final String CONFIG_URL = "https://app100.photobook.example//download/tumbler_s1/design_s1.xml";

    /** Local path of a downloaded design package: tumblerPath plus the URL's last segment. */
    public static String getLocalPath(String url) {
        // lastIndexOf gives -1 when there is no slash, so the whole string is used; e.g. a URL
        // ending in /pkg/a1.zip maps to tumblerPath + a1.zip, and one ending in a slash maps to
        // tumblerPath alone.
        return StoragePaths.tumblerPath + url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Every item of a product element is one design: name is fontFace, book_size the size
     * category (thumbnail), book_content the design code (fontStyle), category_code the category
     * (version), book_group the page size that the photo sizes are worked out from (bookCode), origin_price and sale_price the prices (coverKind, sizeType); the item's zip
     * attribute is the package URL (attrValue) and thumb the preview image URL (attrImage). A list
     * that cannot be read gives an empty result.
     */
    public static ArrayList<BookData> loadDesigns(Context context) {
        ArrayList<BookData> designs = new ArrayList<BookData>();
        // Its return value is not used here.
        AppUtils.getServerUrl(context);
        // The folder must exist before the download writes into it.
        PageRenderer.ensureDirectory(StoragePaths.tumblerPath);
        String localPath = StoragePaths.tumblerPath + "design_s1.xml";
        // The download result is not checked; only the exists test below decides whether parsing
        // goes ahead.
        AppUtils.downloadFile(CONFIG_URL, localPath);
        if (!new File(localPath).exists()) return designs;
        try {
            NodeList products = FrameConfigLoader.parse(localPath).getElementsByTagName("product");
            for (int i = 0; i < products.getLength(); i++) {
                Node product = products.item(i);
                NodeList children = product.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node item = children.item(j);
                    // Skips text and comment nodes between elements and any child element not
                    // named item.
                    if (item.getNodeType() != Node.ELEMENT_NODE || !item.getNodeName().equals("item")) continue;
                    BookData design = new BookData();
                    design.fontFace = FrameConfigLoader.text(product, "name");
                    design.thumbnail = FrameConfigLoader.text(product, "book_size");
                    design.fontStyle = FrameConfigLoader.text(product, "book_content");
                    design.version = FrameConfigLoader.text(product, "category_code");
                    design.bookCode = FrameConfigLoader.text(product, "book_group");
                    design.coverKind = FrameConfigLoader.price(FrameConfigLoader.text(product, "origin_price"));
                    design.sizeType = FrameConfigLoader.price(FrameConfigLoader.text(product, "sale_price"));
                    BookData.BookAttribute attr = new BookData.BookAttribute();
                    attr.attrValue = FrameConfigLoader.attr(item, "zip");
                    attr.attrImage = FrameConfigLoader.attr(item, "thumb");
                    // Each design holds exactly one BookAttribute, taken from its own item.
                    design.coverItems.add(attr);
                    designs.add(design);
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }
        return designs;
    }
}
