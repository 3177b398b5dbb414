/*
 * Serializable state of one image file: its path, orientation, size and selection, plus the scale,
 * translation, rotation, crop and matrix values applied to it. Helpers read the extension, check
 * the file exists and read the pixel size without decoding the image.
 */
package app.model;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.Serializable;

import files.FileUtils;

public class ImageItem implements Serializable {
	public long uid = 0;
	public String filePath = "";
	public int orientation = 0;
	public String note = "";
	public int width = 0;
	public int height = 0;
	public boolean selected = false;

	public float scaleX = 0;
	public float scaleY = 0;
	public float translateX = 0;
	public float translateY = 0;
	public float rotation = 0;
	public float cropLeft = 0;
	public float cropTop = 0;
	public float cropRight = 0;
	public float[] matrix = new float[9];

	public ImageItem() {
	}

	/**
	 * Copies every field declared above it, but the matrix array is shared with the source, so
	 * changing one item's matrix entries changes the other's. cropBottom and the four image edge
	 * fields stay 0.
	 */
	public ImageItem(ImageItem o) {
		uid = o.uid;
		filePath = o.filePath;
		orientation = o.orientation;
		note = o.note;
		width = o.width;
		height = o.height;
		selected = o.selected;
		scaleX = o.scaleX;
		scaleY = o.scaleY;
		translateX = o.translateX;
		translateY = o.translateY;
		rotation = o.rotation;
		cropLeft = o.cropLeft;
		cropTop = o.cropTop;
		cropRight = o.cropRight;
		matrix = o.matrix;
	}

	public String getExtension() {
		int pos = filePath.lastIndexOf('.');
		String ext = "";
		// pos > 0 skips a dot at index 0, so ".jpg" gives "" while "a.jpg" gives "jpg". A dot in a
		// folder name with none in the file name returns everything after that dot.
		if (pos > 0) {
			ext = filePath.substring(pos + 1);
		}
		return ext;
	}

	public boolean fileExists() {
		final File file = new File(filePath);
		return FileUtils.exists(file);
	}

	/**
	 * Any positive width counts as known size and skips reading. With inJustDecodeBounds only the
	 * header is read. A file BitmapFactory cannot read sets both sizes to -1, so the next call
	 * tries again.
	 */
	public void loadImageSize() {
		if (width > 0)
			return;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			width = options.outWidth;
			height = options.outHeight;
		} catch (Exception e) {
		}
	}

    // ---- further fields the screens read and write ----
    public float cropBottom;
    public float imageBottom;
    public float imageLeft;
    public float imageRight;
    public float imageTop;
}
