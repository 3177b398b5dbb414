/*
 * Serializable record of a recently opened item: open time, page count, progress, path, status,
 * tags, title, thumbnail and a version starting at 1.
 */
package app.model;

import java.io.Serializable;
import java.util.Vector;

public class RecentItem implements Serializable {
    public long lastOpened;

    public int pageCount;

    public float progress = 0.0f;

    public int itemId;

    public String path = "";
    public int status = 0;
    public Vector<String> tags = new Vector<>();

    public String title = "";
    public String thumbnail = "";

    public int version = 1;
}
