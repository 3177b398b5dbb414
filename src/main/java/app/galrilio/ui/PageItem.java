/*
 * Serializable record of a path with a width and height.
 */
package app.galrilio.ui;

import java.io.Serializable;

public class PageItem implements Serializable {

    public String path;

    public int width;

    public int height;
}
