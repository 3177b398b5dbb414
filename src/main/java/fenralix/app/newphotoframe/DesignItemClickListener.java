/*
 * Handles a tap on a category thumbnail in the design-selection strip. It records the tapped index
 * as the activity's selected category, shows the author image for that item and the subtitle image
 * for every other child, then rebinds the design list adapter so the list reflects the new
 * selection.
 */
package fenralix.app.newphotoframe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.galrilio.ui.BookInfo;

import fenralix.app.R;

public class DesignItemClickListener implements View.OnClickListener {
	public final PhotoFrameDesignSelectActivity activity;
	public final ViewGroup themeDesignContainer;

	public DesignItemClickListener(PhotoFrameDesignSelectActivity parentActivity, ViewGroup container) {
		activity = parentActivity;
		themeDesignContainer = container;
	}

	@Override
	public void onClick(View v) {
		// The tag is the category index set when the strip is built, and child i of the container
		// must match categories.get(i), because both lookups below use the same index.
		int index = (Integer) v.getTag();
		activity.selectedCategory = index;
		BookInfo ac = activity.categories.get(index);
		activity.imageLoader.displayImage(ac.author, v.findViewById(R.id.txtImg), activity.displayOptions);
		for (int i = 0; i < themeDesignContainer.getChildCount(); i++) {
			if (index == i) {
				continue;
			}
			View v1 = themeDesignContainer.getChildAt(i);
			BookInfo ad = activity.categories.get(i);
			activity.imageLoader.displayImage(ad.subtitle, v1.findViewById(R.id.txtImg), activity.displayOptions);
		}
		// Calling setAdapter again after notifyDataSetChanged makes the list rebind from its first
		// row against the newly selected category.
		activity.adapter.notifyDataSetChanged();
		activity.listView.setAdapter(activity.adapter);
	}
}
