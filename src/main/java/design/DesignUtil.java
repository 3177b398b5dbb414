/*
 * Static helpers for the photo button catalog. savePrices stores the start-up price array as a
 * preference string, and getPrice later parses it. loadDesigns downloads the design XML into
 * photoButtonPath and turns each product item into a BookData. Failures are caught and printed, so
 * callers get 0 or the list built so far instead of an exception.
 */
package design;

import android.content.Context;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.model.ProductOption;
import app.photoframe.FrameConfigLoader;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import fenralix.app.galrilio.BookData;

/**
 * Design catalog helpers: file names of design parts, the photo button's option prices and design list.
 */
public class DesignUtil {

    /** A design path as it is given (already complete). */
    public static String resolvePath(String path) {
        // Returned unchanged; no prefix or folder is added.
        return path;
    }

    /** The layout text of a design: size, design, orientation and style joined by "^". */
    public static String getFileName(String size, String designId, String orientation, String style, Context context) {
        // The context is not used; ("A4", "12", "L", "2") gives "A4^12^L^2".
        return size + "^" + designId + "^" + orientation + "^" + style;
    }

    /** Keeps the photo-button (book_type "HN") price entries the start-up price list holds. */
    public static void savePrices(Context context, org.json.JSONArray prices) {
        // Stores the whole array as its JSON text under PhotoBtnPrice, replacing the earlier
        // value; getPrice reads this key back.
        AppUtils.setPrefString(context, "PhotoBtnPrice", prices.toString());
    }

    /** The photo button design list on the shop's server. */
    public static final String CONFIG_URL = "https://app100.printshop.example//download/photobtn_s1/design_s1.xml";

    /**
     * A design option's sale price from the photo-button prices the start keeps: the entry of the design's size
     * (thumbnail) whose cover is the option's button type (pin, mag, mir); 0 if none.
     */
    public static int getPrice(Context context, String thumbnail, int option) {
        try {
            // A missing or non-array value throws here and ends in the catch, giving 0.
            org.json.JSONArray prices = new org.json.JSONArray(AppUtils.getPrefString(context, "PhotoBtnPrice"));
            for (int i = 0; i < prices.length(); i++) {
                org.json.JSONObject price = prices.getJSONObject(i);
                // option indexes photoButtonTypeCodes, so an index outside that array throws and
                // also gives 0; the first entry matching both size and cover wins.
                if (thumbnail.equals(price.getString("size")) && StoragePaths.photoButtonTypeCodes[option].equals(price.getString("cover"))) {
                    // The price is held as a string; text that is not a whole number makes the
                    // method return 0.
                    return Integer.parseInt(price.getString("discount_price"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The photo button designs of the shop's design list: each item of a product is one design, with name
     * (fontFace), book_size (thumbnail, the size its category names), book_group (bookCode, the page size the
     * photo sizes are worked out from), book_content (fontStyle), version (pageCount), paper (paperName), the
     * item's zip (attrKey, the design file) and thumb (attrImage, its preview). A list that cannot be read gives
     * none.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> loadDesigns(Context context) {
        ArrayList<BookData> designs = new ArrayList<BookData>();
        // The folder is made before the download so the file has somewhere to go; the download is
        // requested on every call.
        PageRenderer.ensureDirectory(StoragePaths.photoButtonPath);
        String localPath = StoragePaths.photoButtonPath + "design_s1.xml";
        AppUtils.downloadFile(CONFIG_URL, localPath);
        try {
            NodeList products = FrameConfigLoader.parse(localPath).getElementsByTagName("product");
            for (int i = 0; i < products.getLength(); i++) {
                Node product = products.item(i);
                NodeList children = product.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node item = children.item(j);
                    // Only element children named item count, so whitespace text nodes and other
                    // tags are skipped.
                    if (item.getNodeType() != Node.ELEMENT_NODE || !item.getNodeName().equals("item")) continue;
                    BookData design = new BookData();
                    // Product-level fields are read again for every item, so each design repeats
                    // its product's name, size, group, content, version and paper.
                    design.fontFace = FrameConfigLoader.text(product, "name");
                    design.thumbnail = FrameConfigLoader.text(product, "book_size");
                    design.bookCode = FrameConfigLoader.text(product, "book_group");
                    design.fontStyle = FrameConfigLoader.text(product, "book_content");
                    // A version that is not a number throws and ends the whole loop; designs added
                    // before it stay in the returned list.
                    design.pageCount = Integer.parseInt(FrameConfigLoader.text(product, "version"));
                    design.paperName = FrameConfigLoader.text(product, "paper");
                    BookData.BookAttribute attr = new BookData.BookAttribute();
                    attr.attrKey = FrameConfigLoader.attr(item, "zip");
                    attr.attrImage = FrameConfigLoader.attr(item, "thumb");
                    design.coverItems.add(attr);
                    designs.add(design);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unchecked: the list holds BookData whatever T the caller asks for, so a different T
        // fails only where an element is used.
        return (ArrayList<T>) designs;
    }

    public static ArrayList<ProductOption> loadProductOptions(Context context, boolean refresh) {
        // Always a new empty list; context and refresh are not read.
        return new ArrayList<ProductOption>();
    }
}
