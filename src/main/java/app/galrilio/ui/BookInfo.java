/*
 * Serializable summary of a book: title, author, page count, cover path, style names and
 * dimensions, plus a settings option and a list of per-page options.
 */
package app.galrilio.ui;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.ProductOption;

public class BookInfo implements Serializable {
    public String title = "";
    public int pageCount = 0;
    public String author = "";
    public String subtitle = "";
    public String coverPath = "";
    public String fontName = "";
    public String colorName = "";
    public String sizeName = "";
    public String layoutName = "";
    public int pageWidth = 0;
    public String pageHeight = "0";
    public String bindingType = "0";
    public ArrayList<ProductOption> pages;
    public ProductOption settings;
    public boolean modified;
    public String id = "";
    public String type = "";

    /**
     * The constructor creates an empty settings object and page list, so neither is null on a new
     * instance, and clears the modified flag.
     */
    public BookInfo() {
        title = "";
        author = "";
        subtitle = "";
        coverPath = "";
        fontName = "";
        colorName = "";
        sizeName = "";
        this.modified = false;
        settings = new ProductOption();
        this.pages = new ArrayList<ProductOption>();
        pageCount = 0;
    }
}
