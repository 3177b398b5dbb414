/*
 * Click handler that undoes the selected cell's rotation.
 */
package app.cydavan.download;

import android.view.View;

import fenralix.app.drag.CydaVanImageCell;
import fenralix.app.cydavan.CydaVanEditActivity;

public class RotateResetClickListener implements View.OnClickListener {
    public final CydaVanEditActivity activity;

	public RotateResetClickListener(CydaVanEditActivity act) {
        activity = act;

    }
    @Override
    public void onClick(View view) {
        // 선택한 사진을 원위치
        CydaVanImageCell cell = activity.selectedCell;
        if (cell != null) {
            // For example, sourceIndex 90 and orientation 0 give a delta of 270.
            int delta = 360 - cell.sourceIndex + cell.cellState.orientation;
            // When sourceIndex is 0, no rotation call is made and the image is only re-fitted to
            // the cell.
            if (cell.sourceIndex != 0)
                activity.rotateSelectedCell(delta);
            else {
                cell.fitImageToView();
            }
        }
    }
}
