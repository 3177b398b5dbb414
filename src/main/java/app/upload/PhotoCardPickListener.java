/*
 * Click handler for a PhotoCardDialog's page choices. It copies the chosen item's attrName into
 * pageUrl, marks the dialog changed and closes it.
 */
package app.upload;

import android.view.View;

/**
 * Page picker handler: the view tag is the index into owner.items.
 */
public class PhotoCardPickListener implements View.OnClickListener
{
	public final PhotoCardDialog owner;

	public PhotoCardPickListener(PhotoCardDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View view) 
	{
		// The tag must be an Integer that is a valid index into owner.items, or the cast or the
		// get call throws.
		int index = (int) view.getTag();
		
		owner.pageUrl = owner.items.get(index).attrName;
		// Marks a change so the owner uses the new pageUrl after dismiss.
		owner.hasChanged = true;
		owner.dismiss();
	}
}
