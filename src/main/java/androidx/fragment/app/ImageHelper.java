/*
 * String joiners over a caller's builder, a size label, and a placeholder drawable setter.
 * buildPrefix and buildString are the same as concat.
 */
package androidx.fragment.app;

import android.content.Context;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/** Short shared helpers: paths from their parts, a size label, a placeholder drawable. */
public class ImageHelper {
    public static String concat(StringBuilder sb, String a, String b) { return sb.append(a).append(b).toString(); }
    public static String buildPrefix(StringBuilder sb, String a, String b) { return concat(sb, a, b); }
    public static String buildString(StringBuilder sb, String a, String b) { return concat(sb, a, b); }

    /**
     * Example: "4", "x", "6" and "in" give "4x6in".
     */
    public static String joinSize(String width, String sep, String height, String unit) {
        return width + sep + height + unit;
    }

    public static void setDrawable(Context context, int resId, ImageView view) {
        view.setImageDrawable(ContextCompat.getDrawable(context, resId));
    }
}
