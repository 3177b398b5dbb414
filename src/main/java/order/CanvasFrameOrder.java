/*
 * Holds what a canvas frame order carries and turns it into a CanvasFrameTemplate. load first
 * copies the chosen design's fields into product. It then builds the template from the design XML
 * name and appends each photo's save data under a sequential order file name. buildTemplate and
 * createTemplate make the same call under other names. Each call builds a new template and names
 * the photos again, so the names match the template built last.
 */
package order;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import app.print.PhotoInfo;
import fenralix.app.canvas.CanvasFrameTemplate;
import fenralix.app.galrilio.BookData;

/**
 * A canvas frame order: the design, the product size (product, detail), paper type, price and
 * the photos. Its template is read from the design's XML file (xmlName, else xml).
 */
public class CanvasFrameOrder implements Serializable {

    /** The size and price entry of the canvas product. */
    public static class Product implements Serializable {
        public String sizeCode = "";
        public String productName = "";
        public String productCode = "";
        public String designId = "";
        public int originalPrice;
        public int sellingPrice;
    }

    public long cartIdx;
    public BookData book;
    public BookData design;
    public Product product = new Product();
    /**
     * detail starts as the same Product object as product, so what load writes into product is
     * also seen through detail until detail is given another object.
     */
    public Product detail = product;
    public String designKey = "";
    public String fontStyle = "";
    public String thumbnail = "";
    public String title = "";
    public String bookContent = "";
    public String bookSize = "";
    public String size = "";
    public String sizeType = "";
    public String xml = "";
    public String xmlName = "";
    public int frameType;
    public int productType;
    public int paperType;
    public int pageCount;
    public int photoCount;
    public int salePrice;
    public ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();

    public CanvasFrameTemplate load(Context context) {
        if (design != null) {
            // the chosen design's size, name, code and prices are the product's
            product.sizeCode = design.sizeName;
            product.productName = design.fontFace;
            product.productCode = product.designId = design.fontStyle;
            product.originalPrice = design.coverKind;
            product.sellingPrice = design.sizeType;
        }
        // A null or empty xmlName falls back to xml, which is passed as it is.
        CanvasFrameTemplate template = new CanvasFrameTemplate(context, 0, xmlName != null && xmlName.length() > 0 ? xmlName : xml);
        for (PhotoInfo p : photos) {
            if (p == null) continue;
            // The number is the count of entries already added, so null photos leave no gap: with
            // an empty photoData, photos [a, null, b] are named pp_0000 and pp_0001.
            p.name = String.format("pp_%04d", template.photoData.size()); // its order file name
            template.photoData.add(p.toSaveData());
        }
        return template;
    }

    public CanvasFrameTemplate buildTemplate(Context context) { return load(context); }
    public CanvasFrameTemplate createTemplate(Context context) { return load(context); }
}
