/*
 * Records the tapped cover design on its LayoutChangeDialog: the group index from the view tag
 * yields the group's name, thumbnail name and id, and the title of its first image whose imageId
 * contains the paper size name becomes selectedValue, before the dialog is dismissed.
 */
package app.catalog2;

import android.view.View;

import java.util.Iterator;

import app.render.PageRenderer;

import fenralix.app.R;
import fenralix.app.galrilio.DesignCatalog;

public class LayoutClickListener implements View.OnClickListener {

    public final LayoutChangeDialog dialog;

    public LayoutClickListener(LayoutChangeDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        int index = (Integer) v.getTag(R.string.KEY_PARAM_1);
        this.dialog.selectedIndex = index;
        this.dialog.selectedName = this.dialog.items.groups.get(index).groupName;
        this.dialog.selectedSubtitle = this.dialog.items.groups.get(index).thumbnailName;
        this.dialog.selectedKey = this.dialog.items.groups.get(index).groupId;
        Iterator iterator = this.dialog.items.groups.get(index).images.iterator();

        // If no image matches, selectedValue keeps whatever value it held before.
        while (iterator.hasNext()) {
            DesignCatalog.DesignImageInfo info = (DesignCatalog.DesignImageInfo) iterator.next();
            if (info.imageId.contains(PageRenderer.getPaperSizeName2(this.dialog.bookSettings.productType))) {
                this.dialog.selectedValue = info.title;
                break;
            }
        }

        // The fields are written before dismiss, so they are complete when the dialog closes.
        this.dialog.dismiss();

    }
}
