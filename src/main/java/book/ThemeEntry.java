/*
 * Serializable pairing of a lookup key with the PageData photos that ThemeDownloadDialog
 * downloads.
 */
package book;

import java.io.Serializable;
import java.util.ArrayList;

import app.cydavo.PageData;

public class ThemeEntry implements Serializable {

    public static final long serialVersionUID = 1L;
    public String key;
    public ArrayList<PageData> photos = new ArrayList();
}
