/*
 * Two static paths share one preference key. savePrices stores the server's JSON array as text,
 * and findPrice parses it again on every lookup; load wraps findPrice so callers never get null.
 * loadItemInfos reads page counts from config.xml in the design-id download folder. An instance
 * only holds context, designType and two lists that start empty for the design screens to fill.
 */
package ui;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import org.w3c.dom.Element;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.galrilio.ui.BookInfo;
import app.layoutchange.DesignLoader;
import app.layoutchange.ItemInfo;
import app.model.BookPrice;
import app.render.AppUtils;
import app.render.StoragePaths;
import fenralix.app.galrilio.BookData;

/**
 * The design-id product catalog: the prices the server sent (kept in the preferences, one
 * entry per design code in "size"), the page counts of the kept design list, and the categories
 * and designs of a design type as the design screens fill them.
 */
public class DesignListLoader {
    static final String PRICES = "designIdPrice";

    public final Context context;
    public final int designType;
    public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
    public ArrayList<BookData> designList = new ArrayList<BookData>();

    public DesignListLoader(Context context, int designType) {
        this.context = context;
        this.designType = designType;
    }

    public static void savePrices(Context context, JSONArray prices) {
        // The whole array replaces what was stored before; nothing is merged.
        AppUtils.setPrefString(context, PRICES, prices.toString());
    }

    /** The kept price entry of a design code, or null. */
    public static BookPrice findPrice(Context context, String code) {
        try {
            JSONArray a = new JSONArray(AppUtils.getPrefString(context, PRICES));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // A linear scan returns the first entry whose size equals code; code must be
                // non-null.
                if (code.equals(o.optString("size"))) return new BookPrice(o);
            }
        } catch (Exception e) {
            // no prices kept yet
        }
        return null;
    }

    /** The kept price entry of a design code; an empty (zero) price when there is none. */
    public static BookPrice load(Context context, String code) {
        BookPrice p = findPrice(context, code);
        return p != null ? p : new BookPrice(new JSONObject());
    }

    /** The page counts of the design sizes (label = size, number = pages), from the kept design list's page_list. */
    public static ArrayList<ItemInfo> loadItemInfos(Context context) {
        ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
        try {
            // Each call parses the file again; a missing file or a non-numeric count logs the
            // stack trace and returns the entries collected before the failure, possibly none.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(StoragePaths.designIdDownloadPath + "config.xml")).getDocumentElement();
            for (Element pages : DesignLoader.children(root, "page_list")) {
                for (Element page : DesignLoader.children(pages, "page")) {
                    ItemInfo item = new ItemInfo();
                    item.label = page.getAttribute("size");
                    // A page with size A and count 24 becomes an item with label A and number 24.
                    item.number = Integer.parseInt(page.getAttribute("count"));
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
