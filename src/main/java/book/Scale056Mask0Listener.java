/*
 * Click handler on a photo book edit page. It refits the selected cell's image with factor 0.56,
 * sets the cell's mask id to 0, sets pendingMode to 2 and refreshes the page.
 */
package book;

import android.view.View;

import fenralix.app.drag.InstagramBookImageCell;
import fenralix.app.instagrambook.PhotoBookEditFragment;

public class Scale056Mask0Listener implements View.OnClickListener {
    public final PhotoBookEditFragment page;

    public Scale056Mask0Listener(PhotoBookEditFragment photoBookEditFragment) {
        this.page = photoBookEditFragment;
    }

    @Override
    public void onClick(View view) {
        PhotoBookEditFragment photoBookEditFragment = this.page;
        InstagramBookImageCell cell = photoBookEditFragment.selectedCell;
        // With no selected cell, the click does nothing.
        if (cell != null) {
            photoBookEditFragment.fitImageToCell(cell, 0.56f);
            this.page.selectedCell.setMaskId(0);
            this.page.pendingMode = 2;
            this.page.refreshPage();
        }
    }
}
