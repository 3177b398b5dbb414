package app.calendar;

import java.io.Serializable;

/**
 * One calendar product option read from a config XML: size and paper codes, prices, page
 * counts and month ranges, the design resource file and its thumbnail. Numbers stay strings, as
 * read from the XML attributes; unset values are "".
 */
public class BackgroundItem implements Serializable {

    public String name = "";
    public String key = "";
    public String codes = "";
    public String type = "";
    public String mode = "";
    public String category = "";
    public String size = "";
    public String fileName = "";
    public String thumbFile = "";
    public String pageFormation = "";
    public String sellingPrice = "";
    public String discountPrice = "";
    public String discountRate = "";
    public String pagePrice = "";
    public String min = "";
    public String max = "";
    public String inc = "";
    public String barcode = "";
    public String display = "";
}
