/*
 * A plain Serializable holder with no logic. Every String field starts empty, so a value never
 * assigned stays empty rather than null.
 */
package fenralix.app.mask;

import java.io.Serializable;

/**
 * One mask product from config.asp (MaskXmlLoader.loadProducts): its type, size, colour,
 * direction, prices and layout item, plus the part names and paths that MaskData.parseCode picks
 * the background, frame and icon from.
 */
public class MaskInfo implements Serializable {

    /** A layout of the mask: its XML file and thumbnail image under download/mask_s1/layout/. */
    public static class LayoutItem implements Serializable {
        public String xmlName = "";
        public String thumbName = "";
    }

    public String bookType = "";
    public String bookSize = "";
    public String bookContent = "";
    public String bookCover = "";
    public String bookSizeName = "";
    public String color = "";
    public String colorName = "";
    public String direction = "";
    public String directionName = "";
    public String displayInfo = "";
    public String originPrice = "";
    public String salePrice = "";
    /**
     * LayoutItem must stay Serializable because it is serialized along with this object. It starts
     * as an empty LayoutItem, not null.
     */
    public LayoutItem layoutItem = new LayoutItem();

    public String backgroundNames = "";
    public String bgImageNames = "";
    public String backgroundPaths = "";
    public String frameNames = "";
    public String iconNames = "";
    public String iconImageNames = "";
    public String maskPath = "";
    public String pageName = "";
    public String overlayPath = "";
    public String thumbPath = "";
}
