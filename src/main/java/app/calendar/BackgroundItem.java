/*
 * Passive holder of public String fields with no behavior. Every field starts as "", so readers
 * never get null unless a caller assigns it, and Serializable lets a whole item be passed as one
 * extra.
 */
package app.calendar;

import java.io.Serializable;

/**
 * One calendar product option, a book element of the config XML's book_config list
 * (CalendarLoader): name, paper size code, prices, month range (min, max, inc), display and page
 * formation. Numbers stay strings, as read from the XML attributes; unset values are "".
 * fileName (the product's resource file) is read by screens but no loader sets it.
 */
public class BackgroundItem implements Serializable {

    public String name = "";
    public String type = "";
    public String size = "";
    public String fileName = "";
    public String pageFormation = "";
    public String sellingPrice = "";
    public String discountPrice = "";
    public String pagePrice = "";
    /**
     * Numeric strings; parse them before doing arithmetic.
     */
    public String min = "";
    public String max = "";
    public String inc = "";
    public String barcode = "";
    public String display = "";
}
