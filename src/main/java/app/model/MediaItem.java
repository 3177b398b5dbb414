/*
 * Holds one placed photo's file path, transform, crop and visible bounds. Its helpers read the
 * file's extension, test whether the file exists, and fill width and height from the image header
 * without decoding pixels.
 */
package app.model;

import android.graphics.BitmapFactory;

import files.FileUtils;

import java.io.File;
import java.io.Serializable;

public class MediaItem implements Serializable {
    public float alpha;
    public String filePath;
    public int height;
    /**
     * Nine floats, all zero until something assigns them.
     */
    public float[] matrix;
    public String label;
    public float pivotX;
    public float pivotY;
    public float posX;
    public float posY;
    public float rotation;
    public boolean selected;
    public float scaleX;
    public float scaleY;
    public long timestamp;
    public int type;
    public int width;

    public MediaItem() {
        this.label = "";
        this.width = 0;
        this.height = 0;
        this.selected = false;
        this.timestamp = 0L;
        this.filePath = "";
        this.type = 0;
        this.width = 0;
        this.height = 0;
        this.matrix = new float[9];
    }

    public String getExtension() {
        // The search covers the whole path. "a.jpg" gives "jpg", a leading dot as in ".png" gives
        // "", and "/my.dir/photo" gives "dir/photo".
        int lastDot = this.filePath.lastIndexOf('.');
        return lastDot > 0 ? this.filePath.substring(lastDot + 1) : "";
    }

    public boolean existsOnDisk() {
        return FileUtils.exists(new File(this.filePath));
    }

    public void loadBounds() {
        // A positive width means the size is already known, so the file is not read again.
        if (this.width > 0) {
            return;
        }
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // decodeFile returns no bitmap here and only sets outWidth and outHeight, which are -1
            // if decoding fails.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.filePath, opts);
            this.width = opts.outWidth;
            this.height = opts.outHeight;
        } catch (Exception e) {
        }
    }

    // ---- further fields the screens read and write ----
    public float cropBottom;
    public float cropLeft;
    public float cropRight;
    public float cropTop;
    public boolean hasCropRect;
    public boolean isCut;
    public float kScales;
    public int rotate;
    public float visibleBottom;
    public float visibleLeft;
    public float visibleRight;
    public float visibleTop;
    /**
     * Unlike existsOnDisk, tests java.io.File directly and returns false for a null path.
     */
    public boolean exists() {
        return filePath != null && new java.io.File(filePath).exists();
    }

    /** Reads the photo's pixel size into width and height without decoding it. */
    public void loadSize() {
        // Unlike loadBounds, reads the header on every call and catches nothing, so exceptions
        // reach the caller.
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(filePath, o);
        width = o.outWidth;
        height = o.outHeight;
    }
}
