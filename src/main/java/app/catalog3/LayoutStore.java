/*
 * Parses semicolon-separated layout records saved in preferences into ResourceInfo objects and
 * appends them to one of the static layout lists, chosen by product id.
 */
package app.catalog3;

import android.content.Context;

import app.model.ResourceInfo;
import app.render.AppUtils;

import java.util.ArrayList;

/**
 * Editor layout resource data (epLayouts, proLayouts, coverLayouts).
 * Loaded from the saved preference strings.
 */
public class LayoutStore {
    public static ArrayList<ResourceInfo> coverLayouts = new ArrayList<>();
    public static ArrayList<ResourceInfo> epLayouts    = new ArrayList<>();
    public static ArrayList<ResourceInfo> proLayouts   = new ArrayList<>();
    public static ArrayList<Object> epCache   = new ArrayList<>();
    public static ArrayList<Object> proCache  = new ArrayList<>();
    public static ArrayList<Object> coverCache = new ArrayList<>();
    public static String currentSelection = "0";

    /**
     * Product 1 reads mEpLayoutList into epLayouts, and 2 reads mProLayoutList into proLayouts.
     * Product 3 reads mCoverLayoutList and any other id reads mLayoutList; both go into
     * coverLayouts. Results are appended, so loading the same product twice doubles its entries.
     */
    public static void loadLayouts(int productId, Context context) {
        ArrayList<ResourceInfo> loaded = new ArrayList<>();
        String key = "mLayoutList";
        if (productId == 1) key = "mEpLayoutList";
        else if (productId == 2) key = "mProLayoutList";
        else if (productId == 3) key = "mCoverLayoutList";

        String pref = AppUtils.getPrefString(context, key);
        String[] entries = pref.split(";");
        for (int i = 0; i < entries.length; i++) {
            ResourceInfo info = new ResourceInfo();
            String[] tokens = entries[i].split(",");
            // A record with fewer than eight comma-separated fields, such as a,b,c, is skipped,
            // and fields after the eighth are ignored.
            if (tokens.length >= 8) {
                info.resourceId = tokens[0];
                info.resourceName = tokens[1];
                info.resourceType = tokens[2];
                info.hash = tokens[3];
                String widthStr  = tokens[4];
                String heightStr = tokens[5];
                info.largeSuffix = tokens[6];
                info.smallSuffix = tokens[7];
                loaded.add(info);
            }
        }

        if (productId == 1) epLayouts.addAll(loaded);
        else if (productId == 2) proLayouts.addAll(loaded);
        else coverLayouts.addAll(loaded);
    }
}
