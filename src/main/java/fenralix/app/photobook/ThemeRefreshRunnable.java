/*
 * Rebuilds the theme screen once themes are loaded. It notifies the theme adapter, clears the
 * category strip, then inflates one tile per category in list order. Each tile is tagged with its
 * index and gets a ThemeItemClickListener. The selected category's tile shows the image from
 * mimeType and the rest show the image from name, matching what the click listener shows after a
 * tap.
 */
package fenralix.app.photobook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.model.Attachment;

import fenralix.app.R;

public class ThemeRefreshRunnable implements Runnable
{
	public final PhotoBookThemeMainActivity.ThemeLoadTask owner;
	
	public ThemeRefreshRunnable(PhotoBookThemeMainActivity.ThemeLoadTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.activity.themeAdapter.notifyDataSetChanged();			
		
		owner.activity.categoryLayout.removeAllViews();
		for(int index = 0; index < owner.activity.categories.size(); ++index) 
		{
			View layout = new View(owner.activity);
			LayoutInflater vi = (LayoutInflater) owner.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = vi.inflate(R.layout.photobook_theme_category_item, null);
			final Attachment category = owner.activity.categories.get(index);
			final ImageView image = layout.findViewById(R.id.txtImg);
			if (index == owner.activity.selectedCategory) {
				owner.activity.imageLoader.display(category.mimeType, image, owner.activity.displayOptions);
			} else {
				owner.activity.imageLoader.display(category.name, image, owner.activity.displayOptions);
			}
			final ViewGroup container = owner.activity.categoryLayout;
			// Tiles are added in categories order with their index as tag, which keeps child
			// position equal to category index for ThemeItemClickListener.
			layout.setTag(index);
			layout.setOnClickListener(new ThemeItemClickListener(owner.activity, container));
	        owner.activity.categoryLayout.addView(layout);
		}
	}
}
