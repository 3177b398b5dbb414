package androidx.recyclerview.widget;

/** Number labels: the number and the suffix after what the builder holds. */
public class q_2 {
    public static String a(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    public static StringBuilder d(int value, StringBuilder sb, String suffix) {
        return sb.append(value).append(suffix);
    }
}
