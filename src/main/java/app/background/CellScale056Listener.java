/*
 * When a cell is selected, a click refits its item at factor 0.56, sets mask id 0 and
 * pendingAction 2, then lays the page out again. With no selected cell the click does nothing.
 */
package app.background;

import android.view.View;

public class CellScale056Listener implements View.OnClickListener {
    public final PhotoBookPageFragment fragment;

    public CellScale056Listener(PhotoBookPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectedCell != null) {
            fragment.fitItemToCell(fragment.selectedCell, 0.56f);
            fragment.selectedCell.setMaskId(0);
            fragment.pendingAction = 2;
            fragment.layoutPage();
        }
    }
}
