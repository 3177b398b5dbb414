/*
 * A serializable name, path and count; the constructor gives empty strings and zero.
 */
package app.model;

import java.io.Serializable;

public class ItemRef implements Serializable {
    public int count;
    public String name;
    public String path;

    public ItemRef() {
        this.name = "";
        this.count = 0;
        this.path = "";
    }
}
