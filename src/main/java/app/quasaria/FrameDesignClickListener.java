/*
 * On click, stores the view's tag as the activity's selectedCategory and calls populateCategories.
 * Each view it is set on needs an Integer tag, or the cast throws.
 */
package app.quasaria;

import android.view.View;

import fenralix.app.aluminum.AluminumFrameDesignSelectActivity;

public class FrameDesignClickListener implements View.OnClickListener {

    public final AluminumFrameDesignSelectActivity activity;

    public FrameDesignClickListener(AluminumFrameDesignSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.selectedCategory = (Integer) view.getTag();
        AluminumFrameDesignSelectActivity.populateCategories(activity);
    }
}
