package app.model;

import java.io.Serializable;

/**
 * All text fields start as "" rather than null.
 */
public class PageTexts implements Serializable {
    public String author;
    public String copyright;
    public String description;
    public String subtitle;
    public String title;

    public PageTexts() {
        this.title = "";
        this.author = "";
        this.subtitle = "";
        this.description = "";
        this.copyright = "";
    }
}
