/*
 * Holds one product option's prices, images and size texts as public fields. The strings start
 * empty so they can be shown without null checks; index starts at -1 and every other number at 0
 * until filled.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductOption implements Serializable {
    public int basePrice;
    public String code = "";
    public String cover = "";
    public int discountPrice;
    public String eventImageUrl = "";
    public int gp;
    public int gpPrice;
    public String image = "";
    public String img = "";
    public int index = -1;
    public String kind = "";
    public int mp;
    public int mpPrice;
    public int pagePrice;
    public int path;
    public String patternLetter = "";
    public int pp;
    public int ppPagePrice;
    public int ppPrice;
    public int premiumPagePrice;
    public String price = "";
    public String size = "";
    public String sizeLabel = "";
    public String sizeText = "";
    public float x;
    public float y;
}
