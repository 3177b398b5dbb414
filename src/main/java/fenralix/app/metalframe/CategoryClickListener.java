/*
 * Handles a tap on one category tab: the tapped view's Integer tag becomes the activity's selected
 * category, that tab shows its category's author image and every other child of the group shows
 * its subtitle image, then the design list is refreshed. Child i of the group must match entry i
 * of categories.
 */
package fenralix.app.metalframe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.galrilio.ui.BookInfo;

import fenralix.app.R;

public class CategoryClickListener implements View.OnClickListener {
	public final MetalFrameDesignSelectActivity activity;
	public final ViewGroup group;
	
	public CategoryClickListener(MetalFrameDesignSelectActivity activity, ViewGroup group) {
		this.activity = activity;
		this.group = group;
	}
	
	@Override
	public void onClick(View v) {
		int id = (Integer)v.getTag();
		activity.selectedCategory = id;

		BookInfo info = activity.categories.get(id);
		activity.imageLoader.displayImage(info.author, v.findViewById(R.id.txtImg), activity.displayOptions);
		
		for(int i=0; i<group.getChildCount(); i++){
			if(id==i) continue;
			
			View cView = group.getChildAt(i);
			info = activity.categories.get(i);
			activity.imageLoader.displayImage(info.subtitle, cView.findViewById(R.id.txtImg), activity.displayOptions);
		}
		activity.themeAdapter.notifyDataSetChanged();
		// Setting the adapter again after notifying makes the list rebuild its rows for the newly
		// selected category.
		activity.listView.setAdapter(activity.themeAdapter);
	}
}
