package book;

import java.io.Serializable;

/**
 * Holds one theme entry that ThemeCatalog fills; ThemeCatalog never sets order or columns, so
 * those keep 0 and 3.
 */
public class ThemeInfo implements Serializable {
    public int id = 0;
    public String name = "";
    public String path = "";
    public int order = 0;
    public String type = "";
    public float size;
    public int version;
    public int hot = 0;
    public int columns = 3;
    public String description = "";
}
