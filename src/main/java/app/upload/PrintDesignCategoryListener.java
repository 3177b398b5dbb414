/*
 * Forwards a tap on a category tab to the print design dialog's selectCategory, passing the index
 * read from the tapped view's tag.
 */
package app.upload;

import android.view.View;

public class PrintDesignCategoryListener implements View.OnClickListener
{
	public final PrintDesignDialog owner;

	public PrintDesignCategoryListener(PrintDesignDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View view) 
	{
		// The tag holds the category index assigned when the tab was inflated.
		int index = (int) view.getTag();
		owner.selectCategory(index);
	}
}
