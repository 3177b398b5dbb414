/*
 * Static helpers for price labels: builder formatting, a lookup forwarded to ProductConfigReader,
 * and a y offset.
 */
package app.printsquare;

import android.content.Context;
import android.graphics.Bitmap;

import java.text.DecimalFormat;

import app.photocard.model.ProductConfigReader;

/** Price labels (the formatted number and its suffix after the builder's text) and a label's y. */
public class PriceFormatter {
    public static String format(DecimalFormat f, int value, StringBuilder sb, String suffix) {
        // This changes the caller's builder. With the pattern #,### and 12500, the builder gains
        // "12,500" and then the suffix.
        return sb.append(f.format(value)).append(suffix).toString();
    }

    /** The photo card option price (ProductConfigReader). */
    public static String getPrice(Context context, boolean download, String code, int count) {
        return ProductConfigReader.getOptionPrice(context, download, code, count);
    }

    /** The y of a label at the bottom of the bitmap: height + offset. */
    public static float extendHeightWithOffset(Bitmap bitmap, int margin, int height, int offset) {
        // For example, a height of 480 and an offset of 20 give 500.
        return height + offset;
    }
}
