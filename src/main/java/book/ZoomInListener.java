/*
 * Enlarges the selected cell's image by 1.2 around the cell's center and lets the cell constrain
 * the matrix. It then applies the matrix, stores it as the saved matrix and syncs the cell's info.
 */
package book;

import android.view.View;

import fenralix.app.drag.InstagramBookImageCell;
import fenralix.app.instagrambook.PhotoBookEditFragment;

public class ZoomInListener implements View.OnClickListener {

    public final PhotoBookEditFragment fragment;

    public ZoomInListener(PhotoBookEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        InstagramBookImageCell selectedCell = fragment.selectedCell;
        if (selectedCell == null) return;
        // Starting from savedMatrix makes clicks compound, so two clicks scale by 1.44. The pivot
        // uses integer division, so a 301-pixel-wide cell pivots at 150.
        selectedCell.imageMatrix.set(selectedCell.savedMatrix);
        selectedCell.imageMatrix.postScale(1.2f, 1.2f,
                selectedCell.getWidth() / 2, selectedCell.getHeight() / 2);
        selectedCell.constrainMatrix(selectedCell.imageMatrix);
        selectedCell.setImageMatrix(selectedCell.imageMatrix);
        selectedCell.savedMatrix.set(selectedCell.imageMatrix);
        selectedCell.syncCellInfo();
    }
}
