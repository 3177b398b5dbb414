/*
 * On click, resets the fragment's selected cell: its image is fitted at scale 1.0, its mask id is
 * set to 0, pendingMode becomes 2, and the page is redrawn. Nothing happens when no cell is
 * selected.
 */
package book;

import android.view.View;

import fenralix.app.drag.InstagramBookImageCell;
import fenralix.app.instagrambook.PhotoBookEditFragment;

public class ClearMaskListener implements View.OnClickListener {

    public final PhotoBookEditFragment fragment;

    public ClearMaskListener(PhotoBookEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        InstagramBookImageCell selectedCell = fragment.selectedCell;
        if (selectedCell == null) return;
        fragment.fitImageToCell(selectedCell, 1.0f);
        fragment.selectedCell.setMaskId(0);
        fragment.pendingMode = 2;
        fragment.refreshPage();
    }
}
