package app.text;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Text helpers for labels and URLs. The (builder, number, suffix, view) forms append the number
 * and the suffix to the builder and show the result in the view. The (list, builder, suffix)
 * forms append the list's size and the suffix. The (view, text, pattern) forms show the text and
 * return a DecimalFormat of the pattern. The preference forms append a stored string to the
 * builder and return the whole text.
 */
public class TextFormatter {

    public static void setText(StringBuilder sb, int value, String suffix, TextView view) {
        sb.append(value).append(suffix);
        view.setText(sb.toString());
    }

    public static void appendAndSet(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void appendAndSetText(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void appendAndShow(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void appendPercent(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void appendSelectedCount(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void appendTotal(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void format(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void formatTotal(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void formatCountText(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void setFormattedText(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void setPercentText(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void setProgressText(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void setSelectedText(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }

    /** Shows the list's size and the suffix after what the builder holds. */
    public static void setCountText(List<?> list, StringBuilder sb, String suffix, TextView view) {
        sb.append(list.size()).append(suffix);
        view.setText(sb.toString());
    }

    public static void appendCount(StringBuilder sb, int value, String suffix, TextView view) { setText(sb, value, suffix, view); }
    public static void appendSize(List<?> list, StringBuilder sb, String suffix) { sb.append(list.size()).append(suffix); }
    public static void appendCount(List<?> list, StringBuilder sb, String suffix) { appendSize(list, sb, suffix); }
    public static void appendItems(List<?> list, StringBuilder sb, String suffix) { appendSize(list, sb, suffix); }
    public static void appendList(List<?> list, StringBuilder sb, String suffix) { appendSize(list, sb, suffix); }
    public static void appendListSize(List<?> list, StringBuilder sb, String suffix) { appendSize(list, sb, suffix); }
    public static void appendNames(List<?> list, StringBuilder sb, String suffix) { appendSize(list, sb, suffix); }
    public static void appendSelectedItems(List<?> list, StringBuilder sb, String suffix) { appendSize(list, sb, suffix); }
    public static void appendSelectedPrefix(List<?> list, StringBuilder sb, String suffix) { appendSize(list, sb, suffix); }

    public static DecimalFormat showWithFormat(TextView view, String text, String pattern) {
        view.setText(text);
        return new DecimalFormat(pattern);
    }

    public static DecimalFormat applyDecimalFormat(TextView view, String text, String pattern) { return showWithFormat(view, text, pattern); }
    public static DecimalFormat applyFormat(TextView view, String text, String pattern) { return showWithFormat(view, text, pattern); }
    public static DecimalFormat applyTitleFormat(TextView view, String text, String pattern) { return showWithFormat(view, text, pattern); }
    public static DecimalFormat bindFormat(TextView view, String text, String pattern) { return showWithFormat(view, text, pattern); }
    public static DecimalFormat createFormat(TextView view, String text, String pattern) { return showWithFormat(view, text, pattern); }
    public static DecimalFormat setTextAndCreateFormat(TextView view, String text, String pattern) { return showWithFormat(view, text, pattern); }
    public static DecimalFormat setTextAndFormat(TextView view, String text, String pattern) { return showWithFormat(view, text, pattern); }
    public static DecimalFormat setTextAndGetFormat(TextView view, String text, String pattern) { return showWithFormat(view, text, pattern); }
    public static DecimalFormat setTextWithFormat(TextView view, String text, String pattern) { return showWithFormat(view, text, pattern); }

    /** Appends the stored string of key (def when unset) to the builder; returns the whole text. */
    public static String appendPreference(SharedPreferences prefs, String key, String def, StringBuilder sb) {
        return sb.append(prefs.getString(key, def)).toString();
    }

    public static String appendPref(SharedPreferences prefs, String key, String def, StringBuilder sb) { return appendPreference(prefs, key, def, sb); }
    public static String appendPrefValue(SharedPreferences prefs, String key, String def, StringBuilder sb) { return appendPreference(prefs, key, def, sb); }
    public static String getPrefOrDefault(SharedPreferences prefs, String key, String def, StringBuilder sb) { return appendPreference(prefs, key, def, sb); }

    /** Appends the formatted number and the suffix (a price and "원"); returns the whole text. */
    public static String appendFormatted(DecimalFormat format, double value, StringBuilder sb, String suffix) {
        return sb.append(format.format(value)).append(suffix).toString();
    }

    /** Puts three integer values under their keys. */
    public static void putInts(int a, ContentValues values, String keyA, int b, String keyB, int c, String keyC) {
        values.put(keyA, a);
        values.put(keyB, b);
        values.put(keyC, c);
    }

    public static void putValues(int a, ContentValues values, String keyA, int b, String keyB, int c, String keyC) {
        putInts(a, values, keyA, b, keyB, c, keyC);
    }
}
