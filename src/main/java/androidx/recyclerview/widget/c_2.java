package androidx.recyclerview.widget;

/** Outlined string helper: appends the number to the builder and returns the text. */
public final class c_2 {
    public static String a(long value, StringBuilder sb) {
        sb.append(value);
        return sb.toString();
    }
}
