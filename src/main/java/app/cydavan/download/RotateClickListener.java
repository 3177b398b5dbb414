/*
 * Click handler that rotates the selected image cell by 90 degrees.
 */
package app.cydavan.download;

import android.view.View;

import fenralix.app.cydavan.CydaVanEditActivity;

public class RotateClickListener implements View.OnClickListener {
    public final CydaVanEditActivity activity;

	public RotateClickListener(CydaVanEditActivity act) {
        activity = act;

    }
    @Override
    public void onClick(View view) {
        // With no cell selected, the click does nothing.
        if(activity.selectedCell != null)
            activity.rotateSelectedCell(90);
    }
}
