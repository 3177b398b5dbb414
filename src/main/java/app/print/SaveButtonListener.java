/*
 * Turns the edit cell's current matrix into a crop of the full-size photo, then returns a new
 * PhotoInfo under "key_param1" with RESULT_OK and finishes the screen.
 */
package app.print;

import android.content.Intent;
import android.graphics.Matrix;
import android.view.View;

import fenralix.app.drag.PrintPhotoImageCell;
import fenralix.app.photoprint.id.PhotoEditActivity;

public class SaveButtonListener implements View.OnClickListener {
	public final PhotoEditActivity activity;

	public SaveButtonListener(PhotoEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Turns the shown part of the cell into a crop rectangle of the full-size photo and hands
		// the edited photo back under the key it came in with.
		PrintPhotoImageCell cell = activity.photoCell;
		PhotoInfo result = new PhotoInfo(activity.photoInfo);
		result.rotation = cell.mRotatedValue;

		float[] values = new float[9];
		cell.mMatrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		// Converts cell-bitmap pixels to full-size pixels. A 4000-pixel-wide photo shown from a
		// 1000-pixel bitmap gives a ratio of 4.
		float ratio = (float) result.getOrientedWidth() / cell.mImgWidth;

		// The view's left edge maps back to image x = -transX / scale. This assumes the matrix has
		// the same scale on both axes and no rotation or skew. With transX -100 and scale 0.5, the
		// crop starts at 200 × 4 = 800.
		result.cropLeft = (-values[Matrix.MTRANS_X] / scale) * ratio;
		result.cropTop = (-values[Matrix.MTRANS_Y] / scale) * ratio;
		// The right edge is handled the same way. A 400-pixel-wide cell in the example above gives
		// (400 + 100) / 0.5 × 4 = 4000.
		result.cropRight = ((cell.getWidth() - values[Matrix.MTRANS_X]) / scale) * ratio;
		result.cropBottom = ((cell.getHeight() - values[Matrix.MTRANS_Y]) / scale) * ratio;
		// The raw nine matrix values are returned too, next to the crop rectangle.
		result.matrix = values;

		Intent intent = new Intent();
		intent.putExtra("key_param1", result);
		activity.setResult(PhotoEditActivity.RESULT_OK, intent);
		activity.finish();
	}
}
