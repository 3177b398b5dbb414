/*
 * Reads the clicked view's tag as an index into the owner's items, copies that item's key, label
 * and url to the owner, then confirms and dismisses it.
 */
package app.upload;

import android.view.View;

public class ItemConfirmListener implements View.OnClickListener
{
	public final PrintDesignDialog owner;

	public ItemConfirmListener(PrintDesignDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View view) 
	{
		int index = (int) view.getTag();
		
		owner.selectedKey = owner.items.get(index).key;
		owner.selectedLabel = owner.items.get(index).label;
		owner.selectedUrl = owner.items.get(index).url;
		
		owner.confirmed = true;
		owner.dismiss();
	}
}
