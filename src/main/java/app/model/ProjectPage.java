/*
 * One page of a book project. A new page starts with empty image and text lists and a file name
 * taken from the current time. copy() builds a new page that shares those lists, so edits through
 * either page reach the same images and texts.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One book page with its images and texts.
 */
public class ProjectPage implements Serializable, Cloneable {
    public boolean selected;
    public int pageType;
    public int index;

    public String name;

    public int imageIndex;
    public ArrayList<PlacedImage> images;
    public ArrayList<TextElement> texts;
    public int layoutId;

    public int frameId;

    public long timestamp = 0;
    public int rotation = 0;

    public String fileName = "";

    public ProjectPage() {
        this.selected = false;
        this.pageType = 0;
        this.index = 0;
        this.name = "";
        this.imageIndex = -1;
        // The lists start empty rather than null, so callers can add images and texts at once.
        this.images = new ArrayList<>();
        this.texts = new ArrayList<>();
        this.layoutId = -1;
        this.frameId = -1;
        // Gives the page a file name based on the creation time in milliseconds, so two pages
        // created in the same millisecond get the same name.
        this.fileName += System.currentTimeMillis() + ".png";
    }

    /**
     * A shallow copy: the images and texts lists are shared with the original, so a change to one
     * shows in the other. name, imageIndex and frameId are not copied.
     */
    public ProjectPage copy() {
        // Going through the constructor gives the copy its own time-based fileName, which differs
        // from the original's unless both were made in the same millisecond. timestamp and
        // rotation are not copied and stay 0.
        ProjectPage page = new ProjectPage();
        page.pageType = this.pageType;
        page.index = this.index;
        page.images = this.images;
        page.texts = this.texts;
        page.selected = this.selected;
        page.layoutId = this.layoutId;
        return page;
    }
}
