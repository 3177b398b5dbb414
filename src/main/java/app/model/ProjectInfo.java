/*
 * Project metadata as public serializable fields; title defaults to empty, scale to 1, the rest to
 * zero.
 */
package app.model;

import java.io.Serializable;

public class ProjectInfo implements Serializable {
    public int flags;
    public long lastModified;
    public int pageCount;
    public int scale;
    public String title;
    public int version;

    public ProjectInfo() {
        this.title = "";
        this.scale = 1;
        this.flags = 0;
    }
}
