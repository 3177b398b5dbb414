/*
 * Holds one photo's editable state in serializable form: its file path, pixel size, rotation,
 * skew, zoom, pan, crop, flip, a 3x3 matrix, flags and a FaceHistory. reset() returns the
 * transforms to neutral values and rereads the EXIF rotation. loadImageSize() fills the dimensions
 * from the image header only when they are not yet known.
 */
package app.calendar.ui;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import files.FileUtils;

import app.model.FaceHistory;
import app.model.PageSpec;

import app.render.AppUtils;

import java.io.File;
import java.io.Serializable;

public class PhotoEdit implements Serializable {
    /**
     * This holds the nine values of an android Matrix and is allocated in the constructor so
     * reset() can fill it in place.
     */
    public float[] matrixValues;
    public float panX;
    public float panY;
    public int quality = 0;
    public String caption = "";
    public int imageWidth = 0;
    public int imageHeight = 0;
    /**
     * The value -1 is also what reset() restores.
     */
    public int selectedIndex = -1;
    public boolean flipped = false;
    public boolean cropped = false;
    public boolean edited = false;
    // set once the face auto-edit has placed the crop
    public boolean autoEdited = false;
    public long timestamp = 0;
    public float rotateX;
    public float rotateY;
    public float rotateZ;
    public float skewX;
    public float skewY;
    public float zoomLevel;
    public float cropLeft;
    public float cropTop;
    public float cropRight;
    public float cropBottom;
    public FaceHistory history;
    public String filePath = "";
    public int exifRotation = 0;

    public PhotoEdit() {
        imageWidth = 0;
        imageHeight = 0;
        matrixValues = new float[9];
        cropped = false;
        history = new FaceHistory();
    }

    /**
     * Returns the text after the last period, for example "png" for "a/b.png". No period, or a
     * period only at index 0, gives "".
     */
    public String getExtension() {
        int lastPeriod = filePath.lastIndexOf('.');
        String fileExtension = "";
        if (lastPeriod > 0) {
            fileExtension = filePath.substring(lastPeriod + 1);
        }
        return fileExtension;
    }

    public boolean fileExists() {
        File file = new File(filePath);
        return FileUtils.exists(file);
    }

    public void reset() {
        flipped = false;
        exifRotation = AppUtils.getExifRotation(filePath);
        rotateX = 0;
        rotateY = 0;
        rotateZ = 0;
        cropLeft = 0;
        cropTop = 0;
        cropRight = 0;
        cropBottom = 0;
        zoomLevel = 0;
        panX = 0;
        panY = 0;
        skewX = 0;
        skewY = 0;
        selectedIndex = -1;
        Matrix matrix = new Matrix();
        matrix.reset();
        // Writes identity-matrix values into the existing array, so matrixValues must already hold
        // nine slots.
        matrix.getValues(matrixValues);
        cropped = false;
        edited = false;
    }

    public void loadImageSize() {
        // Any positive width counts as already loaded. If the decode fails, outWidth is -1, so the
        // next call tries again.
        if (imageWidth > 0) {
            return;
        }
        try {
            // Reads only the image bounds without decoding pixels
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            this.imageWidth = options.outWidth;
            this.imageHeight = options.outHeight;
        } catch (Exception e) {
        }
    }
}
