/*
 * Handles a tap on one leather colour option. The tapped view's Integer tag is an index into the
 * activity's leather groups, and it is stored as the activity's current leather index. The tapped
 * option shows its group's background image and its group id as a label, and the cover text
 * changes when a cover matches the group's name key. Every other child of the option group goes
 * back to its layout image with its label hidden, and then the activity refreshes its views.
 */
package app.catalog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fenralix.app.R;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.galrilio.probook.GalriLioOptionSelectActivity;
import app.ui.TextViewHelper;

public class ColorOptionClickListener implements View.OnClickListener {
    public final GalriLioOptionSelectActivity activity;
    public final ViewGroup optionGroup;

    public ColorOptionClickListener(GalriLioOptionSelectActivity galriLioOptionSelectActivity, ViewGroup viewGroup) {
        this.activity = galriLioOptionSelectActivity;
        this.optionGroup = viewGroup;
    }

    @Override
    public void onClick(View view) {
        // The tag must be an Integer. Child position i in optionGroup has to line up with groups
        // index i, because the loop below reads both with the same i.
        int intValue = ((Integer) view.getTag()).intValue();
        this.activity.leatherIndex = intValue;
        DesignCatalog.DesignGroup group = this.activity.leatherData.groups.get(intValue);
        this.activity.imageLoader.display(group.backgroundFile, view.findViewById(R.id.imgLeather), this.activity.displayOptions);
        view.findViewById(R.id.tvColorName).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.tvColorName)).setText(group.groupId);
        // findCoverByKey is called a second time on the next line, so this null check guards the
        // access to first there.
        if (this.activity.findCoverByKey(group.nameKey) != null) {
            TextView textView = this.activity.findViewById(R.id.txtCover);
            TextViewHelper.setConcatenated(new StringBuilder(), this.activity.findCoverByKey(group.nameKey).first, "커버", textView);
        }
        // Show every other option in its unselected state.
        for (int i = 0; i < this.optionGroup.getChildCount(); i++) {
            // Skipping the tapped index keeps the background image and visible label that were
            // just set on it. INVISIBLE keeps each label's space, so the row layout does not
            // shift.
            if (intValue != i) {
                View childAt = this.optionGroup.getChildAt(i);
                DesignCatalog.DesignGroup group2 = this.activity.leatherData.groups.get(i);
                this.activity.imageLoader.display(group2.layoutFile, childAt.findViewById(R.id.imgLeather), this.activity.displayOptions);
                childAt.findViewById(R.id.tvColorName).setVisibility(View.INVISIBLE);
            }
        }
        this.activity.refreshViews();
    }
}
