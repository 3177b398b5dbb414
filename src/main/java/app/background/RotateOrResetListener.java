/*
 * For the selected cell, a nonzero sourceIndex leads to a call of rotateSelectedImage with 360 −
 * sourceIndex + the file's EXIF rotation, e.g. 90 with EXIF 0 gives 270. Zero refits the image
 * instead.
 */
package app.background;

import android.view.View;

import fenralix.app.drag.PhotoBookImageCell;

import app.render.AppUtils;

public class RotateOrResetListener implements View.OnClickListener
{
	public final PhotoBookPageFragment activity;

	public RotateOrResetListener(PhotoBookPageFragment activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (this.activity.selectedCell != null) {
			int rotation = this.activity.selectedCell.sourceIndex;

			if (rotation != 0) {
				int newRotation = 360 - rotation + AppUtils.getExifRotation(this.activity.selectedCell.imageState.filePath);
				this.activity.rotateSelectedImage(newRotation);
			} else {
				PhotoBookImageCell imageCell = this.activity.selectedCell;
				imageCell.setImageMatrix(imageCell.drawMatrix);
				imageCell.fitImageToView();
				// Stores the refitted matrix as the new start before updateImageState records it.
				imageCell.startMatrix.set(imageCell.drawMatrix);
				imageCell.updateImageState();
			}
		}
	}
}
