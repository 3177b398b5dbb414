/*
 * Rebuilds the horizontal category strip of the design-selection screen. It refreshes the design
 * list adapter and clears the strip. It then inflates one item per category, showing the author
 * image for the selected category and the subtitle image for the others. Each item is tagged with
 * its index and given a DesignItemClickListener, which depends on that index to find the category.
 */
package fenralix.app.newphotoframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.galrilio.ui.BookInfo;

import fenralix.app.R;

public class ThemeListRefresher implements Runnable {
	public final PhotoFrameDesignSelectActivity.DesignLoadTask owner;

	public ThemeListRefresher(PhotoFrameDesignSelectActivity.DesignLoadTask task) {
		owner = task;
	}

	@Override
	public void run() {
		PhotoFrameDesignSelectActivity activity = owner.activity;
		activity.adapter.notifyDataSetChanged();
		activity.categoryLayout.removeAllViews();
		for (int i = 0; i < activity.categories.size(); i++) {
			new View(activity);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.photobook_theme_category_item, null);
			BookInfo ad = activity.categories.get(i);
			// The selected item shows the author image and the others show the subtitle image, the
			// same choice DesignItemClickListener makes after a tap.
			if (i == activity.selectedCategory) {
				activity.imageLoader.displayImage(ad.author, v.findViewById(R.id.txtImg), activity.displayOptions);
			} else {
				activity.imageLoader.displayImage(ad.subtitle, v.findViewById(R.id.txtImg), activity.displayOptions);
			}
			// 클릭 처리의 설정
			v.setTag(i);
			v.setOnClickListener(new DesignItemClickListener(activity, activity.categoryLayout));
			activity.categoryLayout.addView(v);
		}
	}
}
