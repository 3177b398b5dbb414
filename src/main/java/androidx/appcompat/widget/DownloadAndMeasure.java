/*
 * Float formulas for page layout, plus a download wrapper over PathUtil.downloadTo.
 */
package androidx.appcompat.widget;

import util.PathUtil;

/** Short shared helpers: page geometry and a file download. */
public class DownloadAndMeasure {

    /** What is left of available once the part of a beyond b, scaled, is taken off: d - (a - b) * c. */
    public static float lessScaledDifference(float a, float b, float c, float d) {
        // Example: a = 12, b = 10, c = 3 and d = 50 give 50 - 6 = 44.
        return d - (a - b) * c;
    }

    /** Downloads url into folder + fileName; returns that path. */
    public static String download(String folder, String fileName, String url) {
        // A new builder holding folder is passed, so nothing is shared between calls.
        return PathUtil.downloadTo(new StringBuilder(folder), fileName, url);
    }

    /** (a + b + c) / d: a length with its two margins, divided by the scale. */
    public static float sumOver(float a, float b, float c, float d) {
        // Example: 200 + 10 + 10 over 2 gives 110.
        return (a + b + c) / d;
    }

    /** The width left when a frame's left edge at a moves to b + c: a - b - c + d. */
    public static float lessTwoPlus(float a, float b, float c, float d) {
        // Example: 100 - 20 - 5 + 3 gives 78.
        return a - b - c + d;
    }
}
