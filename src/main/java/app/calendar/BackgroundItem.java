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
    public String code = "";
    public String codes = "";
    public String value = "";
    public String label = "";
    public String type = "";
    public String mode = "";
    public String category = "";
    public String size = "";
    public String sizeCode = "";
    public String paperCode = "";
    public String productName = "";
    public String fileName = "";
    public String thumbFile = "";
    public String pageMode = "";
    public String pageFormation = "";
    public String pageCountText = "";
    public String defaultPages = "";
    public String extraPages = "";
    public String price = "";
    public String sellingPrice = "";
    public String discountPrice = "";
    public String discountRate = "";
    public String pagePrice = "";
    public String extraPrice = "";
    public String stepPrice = "";
    public String rangeStep = "";
    public String monthStep = "";
    public String minMonths = "";
    public String maxMonths = "";
    public String min = "";
    public String max = "";
    public String inc = "";
    public String barcode = "";
    public String display = "";
    public String enabled = "";
    public String available = "";
}
