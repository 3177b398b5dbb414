/*
 * When a cell is selected, asks the fragment to rotate its image by 90 degrees, where
 * RotateLeftListener passes 270.
 */
package book;

import android.view.View;

import fenralix.app.instagrambook.PhotoBookEditFragment;

public class RotateRightListener implements View.OnClickListener {

    public final PhotoBookEditFragment fragment;

    public RotateRightListener(PhotoBookEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectedCell == null) return;
        fragment.rotateSelectedImage(90);
    }
}
