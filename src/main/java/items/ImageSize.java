/*
 * A plain serializable holder of an image's width and height plus its minimums, all starting at 0.
 */
package items;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageSize implements Serializable {
    public int height;
    public int minHeight;
    public int minWidth;
    public int width;
}
