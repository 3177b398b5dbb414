/*
 * Puts the editor's selected cell into mask-edit mode on tap. It shows the overlay sibling at
 * index 1 of the cell's FrameLayout parent, shows the control bar, hides the frame bar and the
 * border resize image, and sets cellMode to 1.
 */
package app.background;

import android.view.View;
import android.widget.FrameLayout;

public class MaskOnClickListener implements View.OnClickListener {
    public final PhotoBookPageFragment editor;

    public MaskOnClickListener(PhotoBookPageFragment f) {
        editor = f;
    }

    @Override
    public void onClick(View v) {
        if (editor.selectedCell != null) {
            FrameLayout parent = (FrameLayout) editor.selectedCell.getParent();
            parent.getChildAt(1).setVisibility(View.VISIBLE);
            editor.controlBar.setVisibility(View.VISIBLE);
            editor.frameBar.setVisibility(View.GONE);
            editor.selectedCell.cellMode = 1;
            // No border overlay redraw follows here; only the resize image is hidden.
            editor.resizeBorderImage.setVisibility(View.GONE);
        }
    }
}
