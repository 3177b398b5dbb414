/*
 * Mirrors EditModeOffListener: hides the selected cell's sibling at index 1 and the control bar,
 * shows the frame bar, sets interactionMode to 2 and has the fragment update the resize border. A
 * click with no selection does nothing.
 */
package book;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fenralix.app.instagrambook.PhotoBookEditFragment;

public class EditModeOnListener implements View.OnClickListener {

    public final PhotoBookEditFragment fragment;

    public EditModeOnListener(PhotoBookEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ImageView selectedCell = fragment.selectedCell;
        if (selectedCell == null) return;
        FrameLayout cellParent = (FrameLayout) selectedCell.getParent();
        cellParent.getChildAt(1).setVisibility(View.GONE);
        fragment.controlBar.setVisibility(View.GONE);
        fragment.frameBar.setVisibility(View.VISIBLE);
        fragment.selectedCell.interactionMode = 2;
        fragment.updateResizeBorder();
    }
}
