/*
 * Serializable settings and metadata for a download, with its string fields defaulting to empty.
 */
package app.model;

import java.io.Serializable;

public class DownloadInfo implements Serializable {

    public float brightness;

    public long updatedAt;
    public String author;
    public String language;
    public String name;
    public int mode;

    public String region =  "";
    public int version;
    public String path;
    public int quality;
    public String theme;
    public int orientation;

    public int volume;

    /**
     * quality and orientation start at 1; brightness, updatedAt, mode and version are left at
     * zero.
     */
    public DownloadInfo() {
        this.name = "";
        this.path = "";
        this.author = "";
        this.quality = 1;
        this.theme = "";
        this.orientation = 1;
        this.language = "";
        this.region = "";
        this.volume = 0;
    }
}
