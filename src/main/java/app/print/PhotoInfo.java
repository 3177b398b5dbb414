/*
 * Holds one photo's file path, rotation, pixel size, flags, crop rectangle and matrix for editing
 * and printing, and is Serializable so it can be passed whole. Size is read lazily from the file
 * header while width or height is still 0, and the oriented getters swap the two for a 90 or 270
 * degree rotation. computeCropRect fills the crop fields from those oriented sizes, and
 * createCroppedBitmap then decodes the file through createBitmap using that rectangle. toSaveData
 * copies the fields into a MediaItem.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import files.FileUtils;

import java.io.File;
import java.io.Serializable;

import app.model.MediaItem;
import app.render.AppUtils;

// 출력과 편집에 필요한 사진에 대한 정보 관리.
public class PhotoInfo implements Serializable {
	private static final long serialVersionUID = -8053511844564316650L;

	public long timestamp;
	public String path;        // 사진의 경로.
	public int rotation;            // 출력 회전 방향.
	public String name;
	public int width;               // 사진의 폭 픽셀.
	public int height;              // 사진의 높이 픽셀.
	public boolean selected;
	public boolean flipped, checked;
	// Set by the photo pickers: hidden marks a photo below the print resolution, fromSns one taken from an
	// SNS album (path under its cache folder), isGIF an animated GIF.
	public boolean hidden, fromSns, isGIF;
	public float scaleX, scaleY, offsetX, offsetY, cropLeft, cropRight, cropTop, cropBottom;
	public float[] matrix;

	public PhotoInfo() {
		flipped = checked = false;
		path = "";
		timestamp = 0;
		path = "";
		rotation = 0;
		name = "";
		width = 0;
		height = 0;
		matrix = new float[9];
	}

	/**
	 * Copies every field except selected and checked; the matrix array is shared with src rather
	 * than duplicated, so a change to one shows in the other.
	 */
	public PhotoInfo(PhotoInfo src) {
		this.timestamp = src.timestamp;
		this.path = src.path;
		this.rotation = src.rotation;
		this.name = src.name;
		this.width = src.width;
		this.height = src.height;
		this.flipped = src.flipped;
		this.hidden = src.hidden;
		this.fromSns = src.fromSns;
		this.isGIF = src.isGIF;
		scaleX = src.scaleX;
		scaleY = src.scaleY;
		offsetX = src.offsetX;
		offsetY = src.offsetY;
		cropLeft = src.cropLeft;
		cropRight = src.cropRight;
		cropTop = src.cropTop;
		cropBottom = src.cropBottom;
		matrix = src.matrix;
	}

	/**
	 * Fields map by position rather than by name: flipped goes to selected, rotation to type,
	 * scaleX/scaleY to posX/posY, the offsets to scaleX/scaleY, and the four crop edges to
	 * rotation, pivotX, pivotY and alpha.
	 */
	public MediaItem toSaveData() {
		MediaItem s = new MediaItem();
		s.timestamp = this.timestamp;
		s.filePath = this.path;
		s.type = this.rotation;
		s.label = this.name;
		s.width = this.width;
		s.height = this.height;

		s.selected = this.flipped;

		s.posX = scaleX;
		s.posY = scaleY;
		s.scaleX = offsetX;
		s.scaleY = offsetY;
		s.rotation = cropLeft;
		s.pivotX = cropRight;
		s.pivotY = cropTop;
		s.alpha = cropBottom;
		s.matrix = matrix;
		return s;
	}

	public boolean isTempFile() {
		File file = new File(path);
		return FileUtils.isTempFile(file);
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * On first use, while width is 0, reads only the image header and fills both width and height;
	 * once width is nonzero it is returned without touching the file.
	 */
	public int getWidth() {
		if (width == 0) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				width = options.outWidth;
				height = options.outHeight;
			} catch (Exception ignored) {
			}
		}

		return width;
	}

	/**
	 * Same lazy header read, keyed on height; calling either getter also sets the other dimension.
	 */
	public int getHeight() {
		if (height == 0) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				width = options.outWidth;
				height = options.outHeight;
			} catch (Exception ignored) {
			}
		}

		return height;
	}

	/**
	 * For a 90 or 270 degree rotation the printed width is the stored height: a stored 3000x4000
	 * photo with rotation 90 gives 4000.
	 */
	public int getOrientedWidth() {
		if (rotation == 90 || rotation == 270)
			return getHeight();
		return getWidth();
	}

	public int getOrientedHeight() {
		if (rotation == 90 || rotation == 270)
			return getWidth();
		return getHeight();
	}

	/**
	 * Crop edges are truncated to int and turned into x, y, width and height for createBitmap; a
	 * null result, from a missing file or a failed decode, is passed on.
	 */
	public Bitmap createCroppedBitmap() {
		Bitmap croppedBitmap = createBitmap(path, (int) cropLeft, (int) cropTop,
				(int) (cropRight - cropLeft), (int) (cropBottom - cropTop),
				rotation);

		if (croppedBitmap == null)
			return null;

		// 비트맵의 긴 변이 300픽셀을 넘으면 저해상도 비트맵으로 리턴함.
		int max = Math.max(croppedBitmap.getWidth(), croppedBitmap.getHeight());
		// For example, a 600x400 crop is passed to resizeBitmap with 300, while a 300x200 crop is
		// returned as it is.
		return max > 300 ? AppUtils
				.resizeBitmap(croppedBitmap, 300) : croppedBitmap;
	}

	/**
	 * Re-reads the EXIF rotation and the header size every time, unlike the lazy getters, so call
	 * it after the file at path changes.
	 */
	public void updateRotationAndSize() {
		rotation = AppUtils.getExifRotation(path);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			width = options.outWidth;
			height = options.outHeight;
		} catch (Exception ignored) {
		}
	}

	/**
	 * pos > 0 rules out a dot at index 0; "photo.jpg" gives "jpg", and a path with no dot gives an
	 * empty string.
	 */
	public String getFileExtension() {
		int pos = path.lastIndexOf('.');
		String extension = pos > 0 ? path.substring(pos + 1) : "";
		return extension;
	}

	public static Bitmap createBitmap(String filepath, int x, int y, int width,
	                                  int height, int rotation) {
		// Locks on AppUtils.class, so decodes by this method, and by any other code holding the
		// same lock, run one at a time.
		synchronized (AppUtils.class) {
			Bitmap bitmap = null;
			try {
				File file = new File(filepath);
				if (!file.exists()) {
					return null;
				}

				// 사진의 추천 회전 파악.
				int suggestedRotation = rotation;

				// 이미지의 해상도 측정.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filepath, options);

				int imgWidth = options.outWidth;
				int imgHeight = options.outHeight;
				// 회전된 사진은 원본의 폭이 회전 후의 높이가 됨.
				if (suggestedRotation == 90 || suggestedRotation == 270) {
					imgHeight = imgWidth;
				}

				// 비트맵 참조.
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filepath, options);
				int bitmapWidth = options.outHeight;
				int bitmapHeight = options.outWidth;

				// 비트맵 생성.
				if (bitmapWidth * bitmapHeight >= 256 * 1024) {
					double ratio = 512.0
							/ Math.max(bitmapWidth, bitmapHeight);
					int n = (int) Math.round(Math.log(ratio) / Math.log(0.5));
					options.inSampleSize = (int) Math.pow(2, n);
				}

				// The second pass decodes the pixels and keeps the sample size set on the options
				// object during the bounds pass.
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				options.inDither = true;

				Bitmap decoded = BitmapFactory.decodeFile(filepath, options);

				if (decoded != null) {
					Bitmap rotated = AppUtils.rotateBitmap(decoded,
							suggestedRotation);

					// 원본 기준의 자르기 영역을 디코딩된 비트맵 크기에 맞춤.
					float scale = (float) rotated.getHeight() / imgHeight;
					int left = (int) (x * scale);
					int top = (int) (y * scale);
					int cropWidth = (int) (width * scale);
					int cropHeight = (int) (height * scale);
					// Clamping keeps the rectangle inside the rotated bitmap, so
					// Bitmap.createBitmap does not throw on out-of-range bounds.
					if (left < 0)
						left = 0;
					if (top < 0)
						top = 0;
					if (left + cropWidth > rotated.getWidth())
						cropWidth = rotated.getWidth() - left;
					if (top + cropHeight > rotated.getHeight())
						cropHeight = rotated.getHeight() - top;

					bitmap = Bitmap.createBitmap(
							rotated,
							left,
							top,
							cropWidth,
							cropHeight
					);

					// Bitmap.createBitmap can return the source itself when the region covers all
					// of it, so the rotated bitmap is recycled only when a separate copy was made.
					if (rotated != bitmap)
						rotated.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			return bitmap;
		}
	}

	/**
	 * Centres the largest rectangle of aspect ratioX:ratioY inside the oriented image. For
	 * 4000x3000 at 3:4, ratio 1.333 exceeds 0.75, so the crop keeps the full height of 3000, is
	 * 2250 wide and starts at left 875, spanning 875..3125 by 0..3000. Otherwise the full width is
	 * kept and the top offset centres the crop vertically.
	 */
	public void computeCropRect(float ratioX, float ratioY) {
		int orientedWidth = getOrientedWidth();
		int orientedHeight = getOrientedHeight();
		int sourceCenterX = orientedWidth / 2;
		int sourceCenterY = orientedHeight / 2;
		float ratio = ratioY / ratioX;
		float aspectRatio = (float) orientedHeight / (float) orientedWidth;
		int cropLeft = 0, cropWidth = 0, cropTop = 0, cropHeight = 0;
		if (ratio > aspectRatio) {
			cropHeight = orientedHeight;
			cropWidth = (int) ((ratioX / ratioY) * orientedHeight);
			cropLeft = sourceCenterX - (cropWidth / 2);
		} else {
			cropWidth = orientedWidth;
			cropHeight = (int) (ratio * orientedWidth);
			cropTop = sourceCenterY - (cropHeight / 2);
		}

		this.cropLeft = cropLeft;
		this.cropRight = cropLeft + cropWidth;
		this.cropTop = cropTop;
		this.cropBottom = cropTop + cropHeight;
	}
}
