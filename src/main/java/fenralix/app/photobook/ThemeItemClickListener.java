/*
 * Handles a tap on a tile in the theme screen's category strip. It records the tile's index as the
 * selected category. The tapped tile's image is loaded from its category's mimeType field, while
 * every other tile gets the image from its category's name field. It then refreshes the theme
 * list.
 */
package fenralix.app.photobook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.model.Attachment;

import fenralix.app.R;

public class ThemeItemClickListener implements View.OnClickListener
{
	public final PhotoBookThemeMainActivity activity;
	public final ViewGroup container;
	
	public ThemeItemClickListener(PhotoBookThemeMainActivity activity, ViewGroup container)
	{
		this.activity = activity;
		this.container = container;
	}
	@Override
	public void onClick(View v) {
		// The tag is the Integer index set by ThemeRefreshRunnable. The same index is used as a
		// child position in container and as a position in categories, so both must stay in the
		// same order and size.
		int index = (int)v.getTag();
		activity.selectedCategory = index;
		final Attachment category = activity.categories.get(index);
		ImageView image = v.findViewById(R.id.txtImg);
		activity.imageLoader.display(category.mimeType, image, activity.displayOptions);
		for (int childIndex = 0; childIndex < container.getChildCount(); ++childIndex) {
			if (index == childIndex) {
				continue;
			}
			View child = container.getChildAt(childIndex);
			Attachment childCategory = activity.categories.get(childIndex);
			image = child.findViewById(R.id.txtImg);
			activity.imageLoader.display(childCategory.name, image, activity.displayOptions);
		}
		
		activity.themeAdapter.notifyDataSetChanged();
		activity.themeListView.setAdapter(activity.themeAdapter);
	}
}
