/*
 * Handles a tap on a category view: its tag, which must be a String, becomes the selected category
 * code, the activity refreshes its views, and the design adapter then takes the activity's
 * filteredDesigns list and redraws.
 */
package fenralix.app.magnet;

import android.view.View;

public class CategoryClickListener implements View.OnClickListener {
    public final MagnetDesignSelectActivity activity;

    public CategoryClickListener(MagnetDesignSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectedCategoryCode = (String) v.getTag();
        MagnetDesignSelectActivity.refreshViews(activity);

        MagnetDesignSelectActivity.DesignAdapter designAdapter = activity.adapter;
        designAdapter.items = activity.filteredDesigns;
        designAdapter.notifyDataSetChanged();
    }
}
