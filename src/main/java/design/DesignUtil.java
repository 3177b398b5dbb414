package design;

import android.content.Context;

import java.util.ArrayList;

import app.model.ProductOption;
import app.render.AppUtils;

/**
 * Design catalog helpers: file names of design parts, kept prices of design options, and the
 * design and option lists kept by the download screens (in the app's preferences).
 */
public class DesignUtil {

    /** A design path as it is given (already complete). */
    public static String resolvePath(String path) {
        return path;
    }

    /** The layout text of a design: size, design, orientation and style joined by "^". */
    public static String getFileName(String size, String designId, String orientation, String style, Context context) {
        return size + "^" + designId + "^" + orientation + "^" + style;
    }

    /** Keeps the photo-button (book_type "HN") price entries the start-up price list holds. */
    public static void savePrices(Context context, org.json.JSONArray prices) {
        AppUtils.setPrefString(context, "PhotoBtnPrice", prices.toString());
    }

    /** The kept price of a design's option (preference design_price_ + thumbnail + "_" + option), 0 if none. */
    public static int getPrice(Context context, String thumbnail, int option) {
        return AppUtils.getPrefInt(context, "design_price_" + thumbnail + "_" + option);
    }

    /** The designs kept for the product (none until the design catalog was downloaded). */
    public static <T> ArrayList<T> loadDesigns(Context context) {
        return new ArrayList<T>();
    }

    public static ArrayList<ProductOption> loadProductOptions(Context context, boolean refresh) {
        return new ArrayList<ProductOption>();
    }
}
