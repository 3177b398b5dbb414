/*
 * Scales height by width over the parsed text, e.g. width 200, height 300 and text 100 give 600.
 */
package calc;

/** The height for a width at a page's ratio: width * height / parsed width (the "WxH" size text). */
public class MathUtils {
    public static float scaleByRatio(String widthText, float height, int width) {
        return width * height / Float.parseFloat(widthText);
    }
}
