/*
 * Serializable book metadata with empty-string and zero defaults. setTitle, setSubtitle and
 * setCoverPath ignore null and keep the previous value, so those fields stay non-null unless the
 * public fields are assigned directly. setScale takes any value, including a negative number or
 * NaN. Only title, subtitle, coverPath and scale have accessors; the other fields are read and
 * written directly.
 */
package app.model;

import java.io.Serializable;

public class BookMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    public String author = "";
    public String description = "";
    public String title = "";
    public String coverPath = "";
    public int pageCount = 0;
    public String tag = "";
    public String subtitle = "";
    public double scale = 0;

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getCoverPath() {
        return this.coverPath;
    }

    public double getScale() {
        return this.scale;
    }

    public void setTitle(String title) {
        if (title != null) {
            this.title = title;
        }
    }

    public void setSubtitle(String sub) {
        if (sub != null) {
            this.subtitle = sub;
        }
    }

    public void setCoverPath(String coverPath) {
        if (coverPath != null) {
            this.coverPath = coverPath;
        }
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    // ---- further fields the screens read and write ----
    public String name = "";
    public String type = "";
}
