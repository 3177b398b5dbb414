/*
 * Serializable item description whose constructor starts path, size, version and hot as the string
 * "0", and name and description as empty.
 */
package app.model;

import java.io.Serializable;

public class ItemDetail implements Serializable {
    public String description;
    public String hot;
    public String name;
    public String path;
    public String size;

    public int sortOrder;
    public String version;

    public ItemDetail() {
        this.sortOrder = 0;
        this.name = "";
        this.path = "0";
        this.size = "0";
        this.version = "0";
        this.hot = "0";
        this.description = "";
    }
}
