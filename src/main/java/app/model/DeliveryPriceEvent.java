/*
 * Public fields that other code sets and reads directly. The ints start at 0 and the strings start
 * null.
 */
package app.model;

/**
 * A plain item record with no behaviour of its own.
 */
public class DeliveryPriceEvent {
    public String title;
    public String url;
    public int sortOrder;
    public String checksum;

    // ---- further fields the screens read and write ----
    public String bookType;
    public int couponUse;
    public String cover;
    public String size;
}
