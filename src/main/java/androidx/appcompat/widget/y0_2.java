package androidx.appcompat.widget;

import util.PathUtil;

/** Short shared helpers: page geometry and a file download. */
public class y0_2 {

    /** What is left of available once the part of a beyond b, scaled, is taken off: d - (a - b) * c. */
    public static float a(float a, float b, float c, float d) {
        return d - (a - b) * c;
    }

    /** Downloads url into folder + fileName; returns that path. */
    public static String d(String folder, String fileName, String url) {
        return PathUtil.downloadTo(new StringBuilder(folder), fileName, url);
    }

    /** (a + b + c) / d: a length with its two margins, divided by the scale. */
    public static float e(float a, float b, float c, float d) {
        return (a + b + c) / d;
    }

    /** The width left when a frame's left edge at a moves to b + c: a - b - c + d. */
    public static float f(float a, float b, float c, float d) {
        return a - b - c + d;
    }
}
