/*
 * Static helpers that build label text in a caller's StringBuilder and show it in a TextView, or
 * store values. Appending mutates the builder, so reusing one across calls accumulates text.
 */
package app.text;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.Html;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Text helpers for labels and URLs. The (builder, number, suffix, view) forms append the number
 * and the suffix to the builder and show the result in the view, its font markup rendered. The (list, builder, suffix)
 * forms append the list's size and the suffix. The (view, text, pattern) forms show the text and
 * return a DecimalFormat of the pattern. The preference forms append a stored string to the
 * builder and return the whole text.
 */
public class TextFormatter {

    public static void setText(StringBuilder sb, int value, String suffix, TextView view) {
        sb.append(value).append(suffix);
        // Html.fromHtml renders tags such as font colour and turns &lt; into <, so literal angle
        // brackets in the text need escaping.
        view.setText(Html.fromHtml(sb.toString()));
    }

    /** Shows the list's size and the suffix after what the builder holds. */
    public static void setCountText(List<?> list, StringBuilder sb, String suffix, TextView view) {
        sb.append(list.size()).append(suffix);
        view.setText(sb.toString());
    }

    public static void appendSize(List<?> list, StringBuilder sb, String suffix) { sb.append(list.size()).append(suffix); }

    /**
     * A new DecimalFormat is built on each call. An invalid pattern throws
     * IllegalArgumentException after the text has already been set.
     */
    public static DecimalFormat showWithFormat(TextView view, String text, String pattern) {
        view.setText(text);
        return new DecimalFormat(pattern);
    }

    /** Appends the stored string of key (def when unset) to the builder; returns the whole text. */
    public static String appendPreference(SharedPreferences prefs, String key, String def, StringBuilder sb) {
        // def is appended only when the key is absent. A value stored under another type makes
        // getString throw ClassCastException.
        return sb.append(prefs.getString(key, def)).toString();
    }

    /** Appends the formatted number and the suffix (a price and "원"); returns the whole text. */
    public static String appendFormatted(DecimalFormat format, double value, StringBuilder sb, String suffix) {
        // With the pattern #,##0, 15000.0 becomes "15,000" before the suffix is added.
        return sb.append(format.format(value)).append(suffix).toString();
    }

    /** Puts three integer values under their keys. */
    public static void putInts(int a, ContentValues values, String keyA, int b, String keyB, int c, String keyC) {
        // The values are paired with their keys by position, and a repeated key keeps the later
        // value.
        values.put(keyA, a);
        values.put(keyB, b);
        values.put(keyC, c);
    }
}
