/*
 * Static helpers for discounted print totals and for URL strings built on a caller's builder.
 */
package android.support.v4.media;

import android.content.Context;

import app.render.PageRenderer;

/** Short shared helpers: discounted print totals, URLs from their parts, builders. */
public class TextAndTotals {

    /** The price of count prints of a size (PageRenderer.getPrintPrice) less the discount. */
    public static int printTotal(Context context, int sizeIndex, int discount, int count) {
        // Unit price times count, with the discount taken once off the total: price 500, count 3
        // and discount 200 give 1300. A large discount makes the result negative.
        return PageRenderer.getPrintPrice(context, sizeIndex) * count - discount;
    }

    /** server + folder + file, appended to the builder. */
    public static String appendUrl(Context context, StringBuilder sb, String server, String folder, String file) {
        // Appends to the caller's builder, so any text it already holds comes before the URL.
        return sb.append(server).append(folder).append(file).toString();
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
