/*
 * Leaves the frame-editing mode that EditModeOnListener enters: the selected cell's sibling at
 * index 1 is shown again, the control bar returns, the frame bar and resize border are hidden, and
 * interactionMode goes back to 1.
 */
package book;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fenralix.app.instagrambook.PhotoBookEditFragment;

public class EditModeOffListener implements View.OnClickListener {

    public final PhotoBookEditFragment fragment;

    public EditModeOffListener(PhotoBookEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ImageView selectedCell = fragment.selectedCell;
        if (selectedCell == null) return;
        // The cell's parent must be a FrameLayout with at least two children, or the cast or the
        // next line throws.
        FrameLayout cellParent = (FrameLayout) selectedCell.getParent();
        cellParent.getChildAt(1).setVisibility(View.VISIBLE);
        fragment.controlBar.setVisibility(View.VISIBLE);
        fragment.frameBar.setVisibility(View.GONE);
        fragment.selectedCell.interactionMode = 1;
        fragment.resizeBorderImage.setVisibility(View.GONE);
    }
}
