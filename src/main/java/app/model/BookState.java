/*
 * Serializable editing state for a book. selectedPage and selectedItem start at -1, the
 * constructor raises columns and rows from -1 to 1, and layout and meta start as fresh objects.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import app.print.PhotoInfo;

public class BookState implements Serializable {
    private static final long serialVersionUID = 1L;

    public int selectedPage = -1;
    public int selectedItem = -1;
    public int columns = -1;
    public int rows = -1;
    public ContentItem layout = new ContentItem();
    public BookMeta meta = new BookMeta();
    public ArrayList<PhotoInfo> downloads = new ArrayList<PhotoInfo>();

    public BookState() {
        this.columns = 1;
        this.rows = 1;
    }

}
