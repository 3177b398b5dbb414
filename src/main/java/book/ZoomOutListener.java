/*
 * Shrinks the selected cell's image by 0.8 around the cell's center, unless the image already
 * fails to cover the cell. It then constrains, applies and saves the matrix and syncs the cell's
 * info.
 */
package book;

import android.graphics.Matrix;
import android.view.View;

import fenralix.app.drag.InstagramBookImageCell;
import fenralix.app.instagrambook.PhotoBookEditFragment;

public class ZoomOutListener implements View.OnClickListener {

    public final PhotoBookEditFragment fragment;

    public ZoomOutListener(PhotoBookEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        InstagramBookImageCell selectedCell = fragment.selectedCell;
        if (selectedCell == null) return;
        float[] values = new float[9];
        selectedCell.imageMatrix.getValues(values);
        // Displayed size is the original size times the matrix scale, truncated to int; origWidth
        // 1000 at scale 0.5 gives 500.
        int scaledWidth = (int) (selectedCell.origWidth * values[Matrix.MSCALE_X]);
        int scaledHeight = (int) (selectedCell.origHeight * values[Matrix.MSCALE_Y]);
        // Stop shrinking once the image no longer covers the cell
        if (scaledWidth <= selectedCell.getWidth() || scaledHeight <= selectedCell.getHeight()) return;
        // The check runs before scaling, so one click can go below the cell size: 500 pixels over
        // a 480-pixel cell passes the check and becomes 400 before constrainMatrix runs.
        selectedCell.imageMatrix.set(selectedCell.savedMatrix);
        selectedCell.imageMatrix.postScale(0.8f, 0.8f,
                selectedCell.getWidth() / 2, selectedCell.getHeight() / 2);
        selectedCell.constrainMatrix(selectedCell.imageMatrix);
        selectedCell.setImageMatrix(selectedCell.imageMatrix);
        selectedCell.savedMatrix.set(selectedCell.imageMatrix);
        selectedCell.syncCellInfo();
    }
}
