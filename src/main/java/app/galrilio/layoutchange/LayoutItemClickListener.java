/*
 * Handles a tap on a cover tile whose tag is its group index: copies the group's groupName,
 * thumbnailName and groupId into title, subtitle and layoutName. selectedLayout takes the title of
 * the first image whose imageId contains the size label, keeping its old value when none matches.
 * Then the dialog closes.
 */
package app.galrilio.layoutchange;

import android.view.View;

import fenralix.app.R;
import fenralix.app.galrilio.DesignCatalog;
import app.render.PageRenderer;

public class LayoutItemClickListener implements View.OnClickListener {
    public final LayoutChangeDialog dialog;

    public LayoutItemClickListener(LayoutChangeDialog changeDialog) {
        this.dialog = changeDialog;
    }

    @Override
    public void onClick(View v) {
        int intValue = (int)v.getTag(R.string.KEY_PARAM_1);
        this.dialog.selectedIndex = intValue;
        this.dialog.title = this.dialog.layoutData.groups.get(intValue).groupName;
        this.dialog.subtitle = this.dialog.layoutData.groups.get(intValue).thumbnailName;
        this.dialog.layoutName = this.dialog.layoutData.groups.get(intValue).groupId;
        for (DesignCatalog.DesignImageInfo info : this.dialog.layoutData.groups.get(intValue).images) {
            if (info.imageId.contains(PageRenderer.getSizeLabel(this.dialog.settings.productType))) {
                this.dialog.selectedLayout = info.title;
                break;
            }
        }
        this.dialog.dismiss();
    }
}
