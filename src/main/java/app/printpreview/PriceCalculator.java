/*
 * One static step of a running price sum.
 */
package app.printpreview;

import android.content.Context;

import app.render.PageRenderer;

/** Adds the price of count prints of one size (PageRenderer.getPrintPrice) to a running total. */
public class PriceCalculator {
    public static int addPrice(Context context, int sizeIndex, int count, int total) {
        // A unit price of 300, a count of 4 and a total of 1000 give 2200. int arithmetic wraps
        // silently on overflow.
        return total + PageRenderer.getPrintPrice(context, sizeIndex) * count;
    }
}
