/*
 * Holds one book's layout and text settings as public serializable fields that screens read and
 * write directly, with no checks of their own.
 */
package app.model;

import java.io.Serializable;

public class BookSettings implements Serializable {
    public int colorIndex;
    public int columns;
    public String fontName;
    public float letterSpacing;
    public int lineSpacing;
    public String note;
    public int maxLength;
    public int offsetX;
    public int offsetY;
    public String prefix;
    public int rows;
    public String suffix;
    public int textSize;

    /**
     * Defaults to a single one-by-one cell, a 68-character limit and no offset; fontName stays
     * null.
     */
    public BookSettings() {
        this.prefix = "";
        this.suffix = "";
        this.columns = 1;
        this.rows = 1;
        this.maxLength = 68;
        this.offsetX = 0;
        this.offsetY = 0;
        this.note = "";
    }

    // ---- further fields the screens read and write ----
    public int locked;
    public float mimeType;
    public String name = "";
    public int priceType;
    public int version;
}
