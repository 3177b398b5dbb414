package app.model;

/**
 * Plain holder of a page label, its integer bounds and an alpha value.
 */
public class PageInfo {

    public String label;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int alpha;

    // ---- further fields the screens read and write ----
    public int discountPrice;
    public int limitCount;
    public String size;
}
