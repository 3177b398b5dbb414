/*
 * Saves the layout of every image slot on the edit screen and hands it back to the caller. For
 * each slot it reads the cell's current image matrix, works out edge positions and crop bounds
 * from it, stores them in that cell's ImageItem, and puts a new ImageItem built from it into the
 * activity's imageItems list. The list is then returned as the key_param_array extra with
 * RESULT_OK, and the screen closes.
 */
package app.cydavan.download;

import android.content.Intent;
import android.graphics.Matrix;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.model.ImageItem;

import fenralix.app.drag.CydaVanImageCell;
import fenralix.app.cydavan.CydaVanEditActivity;

public class SaveEditClickListener implements View.OnClickListener {
    public final CydaVanEditActivity activity;

	public SaveEditClickListener(CydaVanEditActivity act) {
        activity = act;

    }
    @Override
    public void onClick(View view) {

        for(int i = 0; i < activity.caseInfo.imageFrames.size(); i++) {
            // Assumes IMAGE_CELL_IDS has at least as many entries as slots, and that each frame's
            // first child is a CydaVanImageCell.
            CydaVanImageCell cell = (CydaVanImageCell) ((FrameLayout) activity.findViewById(CydaVanEditActivity.IMAGE_CELL_IDS[i])).getChildAt(0);
            ImageItem cellState = cell.cellState;
            ArrayList<ImageItem> imageArray = activity.imageItems;
			float[] newMatrix = new float[9];
			Matrix imageMatrix = cell.imageMatrix;
			// getValues fills the 3x3 matrix row by row, so indices 0 and 4 are the x and y scale
			// and indices 2 and 5 are the x and y translation.
			imageMatrix.getValues(newMatrix);

			// These are the scaled image size and its right and bottom edges, e.g. scale 2,
			// offsetX 300 and translation 40 give width 600 and right 640.
			float width = newMatrix[0] * cell.offsetX, height = newMatrix[4] * cell.offsetY;
			float right = width + newMatrix[2];
			float bottom = height + newMatrix[5];

			cellState.scaleX = cell.baseLeft       + (newMatrix[2] - cell.scaledLeft)   / cell.scaledWidth;
			cellState.translateX = cell.baseTop    + (newMatrix[5] - cell.scaledTop)    / cell.scaledWidth;
			cellState.scaleY = cell.baseBottom     + (bottom       - cell.scaledBottom) / cell.scaledWidth;
			cellState.rotation = cell.baseRight    + (right        - cell.scaledRight)  / cell.scaledWidth;
			// The crop lines map view bounds back into unscaled image units, e.g. imageLeft 100,
			// translation 40 and scale 2 give 30.
			cellState.cropTop = (cell.imageLeft  - newMatrix[2]) / newMatrix[0];
			cellState.cropLeft = (cell.imageTop - newMatrix[5])  / newMatrix[4];
			cellState.cropRight   = cell.offsetX - (width  + newMatrix[2] - cell.imageRight)  / newMatrix[0];
			cellState.cropBottom  = cell.offsetY - (height + newMatrix[5] - cell.imageBottom) / newMatrix[4];
			cellState.orientation = cell.sourceIndex;

			for (int j = 0; j < 9; j++) {
				cell.cellState.matrix[j] = newMatrix[j];
			}
			cellState.selected = true;
			// Only the first imageFrames.size() entries are replaced, so imageItems must already
			// hold that many.
			imageArray.set(i, new ImageItem(cellState));
        }

        Intent intent = new Intent();
        intent.putExtra("key_param_array", activity.imageItems);
        activity.setResult(CydaVanEditActivity.RESULT_OK, intent);
        activity.finish();
    }
}
