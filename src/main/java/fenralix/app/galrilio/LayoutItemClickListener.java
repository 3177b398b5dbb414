/*
 * Handles a tap on a cover thumbnail. The tagged group index picks a group whose name, thumbnail
 * name and id become the dialog's title, subtitle and code. selectedUrl takes the title of the
 * first image matching the size label, or keeps its earlier value if none matches; then the dialog
 * closes.
 */
package fenralix.app.galrilio;

import android.view.View;

import app.render.PageRenderer;

import fenralix.app.R;

public class LayoutItemClickListener implements View.OnClickListener {
    public final LayoutChangeDialog dialog;
    public LayoutItemClickListener(LayoutChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int index = (int) view.getTag(R.string.KEY_PARAM_1);
        dialog.selectedIndex = index;
        dialog.title = dialog.layoutItems.groups.get(index).groupName;
        dialog.subtitle = dialog.layoutItems.groups.get(index).thumbnailName;
        dialog.code = dialog.layoutItems.groups.get(index).groupId;
        for (DesignCatalog.DesignImageInfo _thumbInfo : dialog.layoutItems.groups.get(index).images) {
            if (_thumbInfo.imageId.contains(PageRenderer.getSizeLabel(dialog.settings.productType))) {
                dialog.selectedUrl = _thumbInfo.title;
                break;
            }
        }
        dialog.dismiss();
    }
}
