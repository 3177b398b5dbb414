/*
 * Stores one placed page image: its file, pixel size, rotation and flip, crop, zoom and offsets,
 * transform matrix, filter and the last edited image and frame rectangles. clone makes a separate
 * copy with the load and modified flags cleared, and reset puts the placement back to its defaults
 * while keeping file, size and rectangles. readBounds fills the size from the file header. The
 * file helpers read name, not filePath.
 */
package app.galrilio.ui;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.Serializable;

import files.FileUtils;
import app.model.BaseElement;
import app.model.PageSpec;
import app.render.AppUtils;

/**
 * An image placed on a page.
 */
public class PageImage extends BaseElement implements Serializable {

    public String filePath = "";

    public boolean rotated = false;

    public int rotation = 0;

    public String caption = "";

    public String memo = "";

    /**
     * Image width in pixels.
     */
    public int imageWidth = 0;

    /**
     * Image height in pixels.
     */
    public int imageHeight = 0;

    public float scale = 0f;

    /**
     * reset sets this to the EXIF rotation of the file at name.
     */
    public int type2 = 0;

    /**
     * Starts at -1, and reset puts it back to -1.
     */
    public int cropIndex = -1;

    public float offsetX;

    public float offsetY;

    public float angle;

    public float startX;

    public float startY;

    public float endX;

    public float endY;

    public float cropLeft;

    public float cropTop;

    public float cropRight;

    public float cropBottom;

    public float zoom;

    /**
     * Nine Matrix values; the constructor allocates them and reset writes identity values into the
     * same array.
     */
    public float[] matrixValues;

    public boolean flipped = false;

    public PageSpec filter;

    /**
     * clone and reset both set this and modifiedFlag to false.
     */
    public boolean loaded = false;

    public boolean modifiedFlag = false;

    public long timestamp = 0L;

    public String name = "";

    /**
     * Where the image and its frame were placed on the page when last edited, in page units.
     */
    public float imageLeft, imageTop, imageRight, imageBottom;

    public float frameLeft, frameTop, frameRight, frameBottom;

    /**
     * Set once the automatic face crop was applied, or when the user edited the crop by hand.
     */
    public boolean cropChanged = false;

    public boolean manualEdit = false;

    public boolean edited = false;

    public long thumbnailId = 0L;

    public int borderColor = 0;

    public int frameType = 0;

    public int maskShape = 0;

    /**
     * Every new instance is given element type 1, which clone sets again.
     */
    public PageImage() {
        imageWidth = 0;
        imageHeight = 0;
        scale = 0f;
        matrixValues = new float[9];
        loaded = false;
        this.filter = new PageSpec();
        this.type = 1;
    }

    @Override
    public PageImage clone() {
        PageImage img = new PageImage();
        img.type = 1;
        img.timestamp = this.timestamp;
        img.name = this.name;
        img.type2 = this.type2;
        img.filePath = this.filePath;
        img.rotated = this.rotated;
        img.rotation = this.rotation;
        img.caption = this.caption;
        img.memo = this.memo;
        img.imageWidth = this.imageWidth;
        img.imageHeight = this.imageHeight;
        img.scale = this.scale;
        img.cropIndex = this.cropIndex;
        img.flipped = this.flipped;
        img.offsetX = this.offsetX;
        img.offsetY = this.offsetY;
        img.startX = this.startX;
        img.startY = this.startY;
        img.endX = this.endX;
        img.endY = this.endY;
        img.cropLeft = this.cropLeft;
        img.cropTop = this.cropTop;
        img.cropRight = this.cropRight;
        img.cropBottom = this.cropBottom;
        img.zoom = this.zoom;
        img.angle = this.angle;
        img.imageLeft = this.imageLeft;
        img.imageTop = this.imageTop;
        img.imageRight = this.imageRight;
        img.imageBottom = this.imageBottom;
        img.frameLeft = this.frameLeft;
        img.frameTop = this.frameTop;
        img.frameRight = this.frameRight;
        img.frameBottom = this.frameBottom;
        img.cropChanged = this.cropChanged;
        img.manualEdit = this.manualEdit;
        img.edited = this.edited;
        img.thumbnailId = this.thumbnailId;
        img.borderColor = this.borderColor;
        img.frameType = this.frameType;
        img.maskShape = this.maskShape;
        // The matrix array is copied, so a reset() on one instance leaves the other as it was.
        img.matrixValues = this.matrixValues.clone();
        img.loaded = false;
        img.modifiedFlag = false;
        img.filter = this.filter.copy();
        return img;
    }

    /**
     * Returns the text after the last dot in name, or an empty result when there is no dot or it
     * is the first character: "a.jpg" gives "jpg", ".jpg" gives nothing.
     */
    public String getExtension() {
        String result = "";
        int i = this.name.lastIndexOf('.');
        if (i > 0) {
            String str = this.name;
            result = str.substring(i + 1);
        }
        return result;
    }

    public boolean exists() {
        return FileUtils.exists(new File(this.name));
    }

    /**
     * Leaves rotated, rotation, scale, the image and frame rectangles, cropChanged, manualEdit and
     * edited untouched.
     */
    public void reset() {
        this.flipped = false;
        // type2 is re-read from the file's EXIF orientation rather than cleared.
        this.type2 = AppUtils.getExifRotation(this.name);
        this.offsetX = 0f;
        this.offsetY = 0f;
        this.startX = 0f;
        this.startY = 0f;
        this.endX = 0f;
        this.endY = 0f;
        this.cropLeft = 0f;
        this.cropTop = 0f;
        this.cropRight = 0f;
        this.cropBottom = 0f;
        this.zoom = 0f;
        this.angle = 0f;
        this.cropIndex = -1;
        // A reset Matrix is the identity, so the array becomes identity values.
        Matrix m = new Matrix();
        m.reset();
        m.getValues(this.matrixValues);
        this.loaded = false;
        this.modifiedFlag = false;
    }

    /**
     * Decodes only the header via inJustDecodeBounds, so no pixels are loaded; it returns early
     * once imageWidth is positive, and an exception leaves the size as it was.
     */
    public void readBounds() {
        if (this.imageWidth > 0)
            return;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.name, opts);
            this.imageWidth = opts.outWidth;
            this.imageHeight = opts.outHeight;
        } catch (Exception e) {
        }
    }
}
