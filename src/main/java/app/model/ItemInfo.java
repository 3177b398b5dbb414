/*
 * Serializable item record; the constructor sets an empty name and thumbnail and the category
 * desk, and leaves version at 0.
 */
package app.model;

import java.io.Serializable;

public class ItemInfo implements Serializable {
    public String name;
    public String thumbnail;
    public String category;
    public int version;

    public ItemInfo() {
        this.name = "";
        this.thumbnail = "";
        this.category = "desk";
    }
}
