/*
 * Handles a tap on a leather swatch. A tap on the swatch that is already selected does nothing.
 * Otherwise the listener updates the dialog's leatherIndex and caption, gives the tapped swatch
 * its backgroundFile image and every other swatch its layoutFile image, then rebuilds the tooling
 * list and redraws the preview.
 */
package app.catalog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import fenralix.app.R;
import fenralix.app.galrilio.DesignCatalog;

public class LeatherClickListener implements View.OnClickListener {
    public final CoverChangeDialog owner;
    public final ViewGroup container;

    public LeatherClickListener(CoverChangeDialog owner, ViewGroup container) {
        this.owner = owner;
        this.container = container;
    }

    @Override
    public void onClick(View view) {
        // The tag is the Integer group index set when the swatches were rendered.
        int selectedIndex = (Integer) view.getTag();
        if (this.owner.leatherIndex == selectedIndex) {
            return;
        }
        this.owner.leatherIndex = selectedIndex;

        DesignCatalog.DesignGroup item = this.owner.projectData.groups.get(selectedIndex);
        // Same caption format as the dialog's render step, with the 레더커버 fallback when no color
        // matches.
        TextPair color = this.owner.findColor(item.nameKey);
        String color_name = (color != null) ? color.first + "커버" : "레더커버";
        this.owner.coverColorText.setText(item.groupId + " / " + color_name);

        // 변경된 아이템 배경 이미지 변경
        {
            ImageLoader imageLoader = this.owner.imageLoader;
            final String backgroundFile = item.backgroundFile;
            final DisplayOptions imageOptions = this.owner.imageOptions;
            ImageView view1 = view.findViewById(R.id.imgLeather);
            imageLoader.displayImage(backgroundFile, view1, imageOptions);
        }
        // 다른 아이템 레이아웃 이미지 변경
        for (int i = 0; i < this.container.getChildCount(); i++) {
            final int index = selectedIndex;
            if (index != i) {
                final View child = this.container.getChildAt(i);
                DesignCatalog.DesignGroup childitem = this.owner.projectData.groups.get(i);
                this.owner.imageLoader.displayImage(childitem.layoutFile,
                        ((ImageView) child.findViewById(R.id.imgLeather)),
                        this.owner.imageOptions);
            }
        }

        // Passing true preselects the new group's default imageName tooling; this must precede
        // updatePreview, which reads the rebuilt list.
        this.owner.loadTooling(true);
        this.owner.updatePreview();
    }
}
