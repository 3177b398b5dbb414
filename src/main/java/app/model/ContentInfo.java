package app.model;

import java.io.Serializable;

/**
 * Book catalogue metadata. Every string defaults to "".
 */
public class ContentInfo implements Serializable {
    public String bookId = "";
    public String language = "";
    public String publisher = "";

    public int sortOrder = 0;

    public String coverPath = "";
    public String bookName = "";
    public int pageCount = 0;
    /** Event page path under the event server, opened from the price screen. */
    public String eventUrl = "";
}
