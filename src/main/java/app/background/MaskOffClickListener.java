/*
 * Takes the editor's selected cell out of mask-edit mode on tap. It hides the overlay sibling at
 * index 1 of the cell's FrameLayout parent, swaps the control bar for the frame bar, sets cellMode
 * to 2 and redraws the border overlay.
 */
package app.background;

import android.view.View;
import android.widget.FrameLayout;

// ==================== Click Listeners ====================

public class MaskOffClickListener implements View.OnClickListener {
    public final PhotoBookPageFragment editor;

    public MaskOffClickListener(PhotoBookPageFragment f) {
        editor = f;
    }

    @Override
    public void onClick(View v) {
        if (editor.selectedCell != null) {
            // Requires the selected cell to sit in a FrameLayout with at least two children;
            // otherwise the cast or the getChildAt(1) call fails.
            FrameLayout parent = (FrameLayout) editor.selectedCell.getParent();
            parent.getChildAt(1).setVisibility(View.GONE);
            
            editor.controlBar.setVisibility(View.GONE);
            editor.frameBar.setVisibility(View.VISIBLE);
            
            editor.selectedCell.cellMode = 2;
            editor.updateBorderOverlay();
        }
    }
}
