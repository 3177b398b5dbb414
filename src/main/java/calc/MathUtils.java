package calc;

/** The height for a width at a page's ratio: width * height / parsed width (the "WxH" size text). */
public class MathUtils {
    public static float scaleByRatio(String widthText, float height, int width) {
        return width * height / Float.parseFloat(widthText);
    }

    public static float computeRatioSize(String w, float h, int width) { return scaleByRatio(w, h, width); }
    public static float heightForWidth(String w, float h, int width) { return scaleByRatio(w, h, width); }
    public static float scaleDimension(String w, float h, int width) { return scaleByRatio(w, h, width); }
    public static float scaleHeight(String w, float h, int width) { return scaleByRatio(w, h, width); }
    public static float scaleSize(String w, float h, int width) { return scaleByRatio(w, h, width); }
    public static float scaleValue(String w, float h, int width) { return scaleByRatio(w, h, width); }
}
