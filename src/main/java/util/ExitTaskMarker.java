/*
 * Stateless helpers; accumulateAmount is DiscountMath.accumulate under another name.
 */
package util;

import android.widget.TextView;

/**
 * Small text helpers for the cart rows: formatText writes a formatted amount with its suffix into
 * a TextView and hands back a fresh builder that starts with the given separator; accumulateAmount
 * sums a print event's discount.
 */
public final class ExitTaskMarker {

    private ExitTaskMarker() {
    }

    public static StringBuilder formatText(String format, Object[] args, StringBuilder sb, String suffix, TextView view, String separator) {
        sb.append(String.format(format, args));
        sb.append(suffix);
        // The view shows everything in sb, including text appended before this call; String.format
        // uses the default locale.
        view.setText(sb.toString());
        // The passed builder is left holding the shown text, and callers continue with the
        // returned one.
        return new StringBuilder(separator);
    }

    /** An event's discount on count sheets of one print size, added to the sum so far. */
    public static int accumulateAmount(int sheetPrice, int rate, int count, int sum) {
        return pricing.DiscountMath.accumulate(sheetPrice, rate, count, sum);
    }

    /** Height of a text frame: the first line takes base, each further line adds lineHeight. */
    public static int computeHeight(int lines, int firstLine, int lineHeight, int base) {
        // For example, 3 lines, firstLine 1, lineHeight 40 and base 60 give 2 * 40 + 60 = 140.
        return (lines - firstLine) * lineHeight + base;
    }
}
