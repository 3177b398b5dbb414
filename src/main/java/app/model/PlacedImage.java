/*
 * Holds one placed image's state as public fields that editors read and write directly.
 * getExtension and exists work from filePath. loadImageSize fills width and height from the file
 * header until a positive width is stored. reset sets the transform, crop, opacity and brightness
 * back to zero.
 */
package app.model;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.Serializable;

import files.FileUtils;

/**
 * A placed image together with its crop, transform and colour adjustments.
 */
public class PlacedImage implements Serializable {
    public float contrast = 0.0f;
    public float cropBottom;
    public float cropLeft;
    public float cropRight;
    public float cropTop;
    public float hue = 0.0f;
    public String label = "";

    public String note;
    public int order;
    public boolean locked = false;

    public float blur = 0.0f;
    public float brightness;
    public boolean flipped = false;
    public boolean mirrored = false;
    public String filePath = "";
    /**
     * Never null after construction, because each image gets its own PageSpec here.
     */
    public PageSpec filter;
    public int mode = 0;
    /**
     * Holds nine floats, which is the size of a 3x3 transform matrix.
     */
    public float[] matrix = new float[9];
    public float offsetX;
    public float offsetY;
    public float opacity;
    public float rotation;
    public float saturation = 0.0f;
    public float scaleX;
    public float scaleY;
    public float skewX;
    public long timestamp = 0;
    public int type;
    public int layer;

    public int width;
    public int height;
    public String thumbnailPath;
    public String sourcePath;
    public int index;

    /**
     * order starts at -1, unlike the other ints, which start at 0. width 0 makes the first
     * loadImageSize call read the file.
     */
    public PlacedImage() {
        this.note = "";
        this.order = -1;

        this.width = 0;
        this.height = 0;
        this.flipped = false;
        this.filter = new PageSpec();
    }

    /**
     * Returns the text after the last dot. A leading dot, as in ".png", or no dot at all gives "".
     */
    public String getExtension() {
        // For example "shots/photo.jpeg" gives "jpeg" and "archive.tar.gz" gives "gz". The whole
        // path is searched, not just the file name.
        String filePath = this.filePath;
        int lastIndexOf = filePath.lastIndexOf('.');
        return lastIndexOf > 0 ? filePath.substring(lastIndexOf + 1) : "";
    }

    public boolean exists() {
        return FileUtils.exists(new File(this.filePath));
    }

    /**
     * Sets scale and opacity to 0, not 1, and leaves the colour fields other than brightness
     * unchanged.
     */
    public void reset() {
        // filePath, width, height, matrix, mode and the draw, frame and image rectangles are also
        // left as they were, so the image keeps its source.
        this.locked = false;
        this.rotation = 0.0f;
        this.scaleX = 0.0f;
        this.scaleY = 0.0f;
        this.skewX = 0.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.cropLeft = 0.0f;
        this.cropTop = 0.0f;
        this.cropRight = 0.0f;
        this.cropBottom = 0.0f;
        this.opacity = 0.0f;
        this.brightness = 0.0f;
        this.flipped = false;
        this.mirrored = false;
    }

    /**
     * Reads only the image bounds, so the pixels are never decoded. It is skipped once width is
     * positive.
     */
    public void loadImageSize() {
        if (this.width > 0) {
            return;
        }
        try {
            // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
            // outHeight.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.filePath, options);
            // If the file cannot be decoded, outWidth and outHeight are -1, and the next call
            // tries again.
            this.width = options.outWidth;
            this.height = options.outHeight;
        } catch (Exception e) {
        }
    }

    // ---- further fields the screens read and write ----
    public float cropWidth;
    public float drawBottom;
    public float drawLeft;
    public float drawRight;
    public float drawTop;
    public boolean edited;
    public float frameBottom;
    public float frameLeft;
    public float frameRight;
    public float frameTop;
    public int id;
    public float imageBottom;
    public float imageLeft;
    /**
     * imagePath and path start empty, while photoDate, thumbnailPath and sourcePath start null, so
     * readers must allow for both forms.
     */
    public String imagePath = "";
    public float imageRight;
    public float imageTop;
    public String path = "";
    public String photoDate;
    public int shape;
}
