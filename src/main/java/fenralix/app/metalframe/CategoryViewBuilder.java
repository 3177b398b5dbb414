/*
 * Rebuilds the category tab strip after categories have loaded. It notifies the design list,
 * clears the strip, then inflates one tab per category in list order. The selected tab shows its
 * author image and the others show their subtitle images. Each tab is tagged with its index and
 * given a CategoryClickListener, which relies on that tag matching the tab's child position.
 */
package fenralix.app.metalframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.galrilio.ui.BookInfo;

import fenralix.app.R;

public class CategoryViewBuilder implements Runnable {
	public final MetalFrameDesignSelectActivity.CategoryLoadTask owner;
	
	public CategoryViewBuilder(MetalFrameDesignSelectActivity.CategoryLoadTask categoryLoadTask) {
		this.owner = categoryLoadTask;
	}

	@Override
	public void run() {
		MetalFrameDesignSelectActivity activity = owner.activity;
		
		activity.themeAdapter.notifyDataSetChanged();
		
		activity.categoryLayout.removeAllViews();
		for(int i=0; i<activity.categories.size(); i++){
			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cView = vi.inflate(R.layout.photobook_theme_category_item, null);
			
			BookInfo info = activity.categories.get(i);
			if(i == activity.selectedCategory){
				activity.imageLoader.displayImage(info.author, cView.findViewById(R.id.txtImg), activity.displayOptions);
			}else{
				activity.imageLoader.displayImage(info.subtitle, cView.findViewById(R.id.txtImg), activity.displayOptions);
			}
			cView.setTag(i);
			cView.setOnClickListener(new CategoryClickListener(activity, activity.categoryLayout));
			activity.categoryLayout.addView(cView);
		}
	}
}
