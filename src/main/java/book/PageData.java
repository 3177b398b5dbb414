package book;

import java.io.File;
import java.io.Serializable;

import files.FileUtils;

/**
 * Layout and crop data for a page element; matrixValues holds the 9 values of a 3x3 matrix.
 */
public class PageData implements Serializable {
    public int index = 0;
    public String style = "";
    public String template = "";
    public int zOrder = 0;
    public int zoom = 0;
    public boolean locked = false;
    public float cropLeft = 0.0F;
    public float cropTop = 0.0F;
    public float cropRight = 0.0F;
    public float cropBottom = 0.0F;
    public float scaleX;
    public float marginLeft;
    public float marginTop;
    public float alpha;
    public float height;

    public String label = "";
    public boolean selected = false;
    public long id = 0L;
    public String filePath = "";
    public int type = 0;
    public float posX;
    public float posY;
    public float scaleY;
    public float rotation;
    public float width;
    public float[] matrixValues = new float[9];
    public float marginRight;
    public float marginBottom;
    /** Frame of the photo cell on the page and the photo's area inside it, in page units. */
    public float frameLeft, frameTop, frameRight, frameBottom;
    public float imageLeft, imageTop, imageRight, imageBottom;
    /** Cell position and size chosen by the user; 0 keeps the layout's own. */
    public float customX, customY, customWidth, customHeight;
    /** Area of the editor's frame around the photo (InstagramBookCurlActivity saves it per slot). */
    public float frameX, frameY, frameWidth, frameHeight;
    public float offsetX, offsetY;
    public boolean flipped = false;
    public boolean stretch = false;
    public boolean edited = false;
    /** Mask of the cell: 0 rectangle, 1 circle. */
    public int shape = 0;
    public String group = "";

    public String getExtension() {
        String extension = "";
        // Character 46 is '.'; a dot at index 0 gives no extension, e.g. ".png" gives "" while
        // "a.png" gives "png".
        int lastIndexOf = this.filePath.lastIndexOf(46);
        if (lastIndexOf > 0) {
            extension = this.filePath.substring(lastIndexOf + 1);
        }
        return extension;
    }

    public boolean exists() {
        return FileUtils.exists(new File(this.filePath));
    }
}
