package ui;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.galrilio.ui.BookInfo;
import app.layoutchange.ItemInfo;
import app.model.BookPrice;
import app.render.AppUtils;
import fenralix.app.galrilio.BookData;

/**
 * The design-id product catalog: the prices the server sent (kept in the preferences, one
 * entry per design code in "size"), and the categories and designs of a design type as the
 * design screens fill them.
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
        AppUtils.setPrefString(context, PRICES, prices.toString());
    }

    /** The kept price entry of a design code, or null. */
    public static BookPrice findPrice(Context context, String code) {
        try {
            JSONArray a = new JSONArray(AppUtils.getPrefString(context, PRICES));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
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

    /** The design codes that have a kept price, as items (number = position, label = code). */
    public static ArrayList<ItemInfo> loadItemInfos(Context context) {
        ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
        try {
            JSONArray a = new JSONArray(AppUtils.getPrefString(context, PRICES));
            for (int i = 0; i < a.length(); i++) {
                ItemInfo item = new ItemInfo();
                item.number = i;
                item.label = a.getJSONObject(i).optString("size");
                list.add(item);
            }
        } catch (Exception e) {
            // no prices kept yet
        }
        return list;
    }
}
