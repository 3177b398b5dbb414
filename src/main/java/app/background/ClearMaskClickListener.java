/*
 * On tap, strips the mask from the editor's selected cell. The item is refitted at scale 1.0, the
 * mask id is set to 0, pending action is set to 2 and the page is laid out again. Nothing happens
 * when no cell is selected.
 */
package app.background;

import android.view.View;

public class ClearMaskClickListener implements View.OnClickListener {
    public final PhotoBookPageFragment editor;

    public ClearMaskClickListener(PhotoBookPageFragment f) {
        editor = f;
    }

    @Override
    public void onClick(View v) {
        if (editor.selectedCell != null) {
            editor.fitItemToCell(editor.selectedCell, 1.0F);
            editor.selectedCell.setMaskId(0);
            editor.pendingAction = 2;
            editor.layoutPage();
        }
    }
}
