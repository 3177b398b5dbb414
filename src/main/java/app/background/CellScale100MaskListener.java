/*
 * When a cell is selected, a click refits its item at factor 1.0, sets mask id 1 and pendingAction
 * 2, then lays the page out again. With no selected cell nothing happens.
 */
package app.background;

import android.view.View;

public class CellScale100MaskListener implements View.OnClickListener {
    public final PhotoBookPageFragment fragment;

    public CellScale100MaskListener(PhotoBookPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectedCell != null) {
            fragment.fitItemToCell(fragment.selectedCell, 1.0f);
            fragment.selectedCell.setMaskId(1);
            fragment.pendingAction = 2;
            fragment.layoutPage();
        }
    }
}
