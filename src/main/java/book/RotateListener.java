/*
 * For a masked cell, rotates the image by 360 minus maskId plus the photo's EXIF rotation; for
 * example, maskId 90 with EXIF rotation 0 gives 270. An unmasked cell is instead refitted to the
 * view, and the fitted matrix is saved and synced to the cell's info.
 */
package book;

import android.view.View;

import app.render.AppUtils;

import fenralix.app.drag.InstagramBookImageCell;
import fenralix.app.instagrambook.PhotoBookEditFragment;

public class RotateListener implements View.OnClickListener {

    public final PhotoBookEditFragment fragment;

    public RotateListener(PhotoBookEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        InstagramBookImageCell selectedCell = fragment.selectedCell;
        if (selectedCell == null) return;
        if (selectedCell.maskId != 0) {
            int rotation = AppUtils.getExifRotation(selectedCell.cellInfo.label);
            fragment.rotateSelectedImage(360 - selectedCell.maskId + rotation);
        } else {
            selectedCell.setImageMatrix(selectedCell.imageMatrix);
            selectedCell.fitImageToView();
            selectedCell.savedMatrix.set(selectedCell.imageMatrix);
            selectedCell.syncCellInfo();
        }
    }
}
