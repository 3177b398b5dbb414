/*
 * When a cell is selected, a click refits its item at factor 1.5 with mask id 1, sets
 * pendingAction to 2 and lays the page out again. With no selected cell nothing changes.
 */
package app.background;

import android.view.View;

public class CellScale150MaskListener implements View.OnClickListener {
    public final PhotoBookPageFragment fragment;

    public CellScale150MaskListener(PhotoBookPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectedCell != null) {
            fragment.fitItemToCell(fragment.selectedCell, 1.5f);
            fragment.selectedCell.setMaskId(1);
            fragment.pendingAction = 2;
            fragment.layoutPage();
        }
    }
}
