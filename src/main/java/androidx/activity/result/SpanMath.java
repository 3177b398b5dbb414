/*
 * Float and string helpers for layout offsets and style strings.
 */
package androidx.activity.result;

/** Short shared helpers: centring within a span, style text from its parts. */
public class SpanMath {

    /** (a - b) / c + d: b centred in a (c = 2) from offset d. */
    public static float offset(float a, float b, float c, float d) {
        // Centring example: a = 100, b = 60, c = 2 and d = 10 give 20 + 10 = 30.
        return (a - b) / c + d;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
