/*
 * Click handler that reads the clicked view's Integer tag and passes it to the
 * DesignChangeDialog's selectCategory.
 */
package app.upload;

import android.view.View;

public class TagClickListener implements View.OnClickListener {

	public final DesignChangeDialog dialog;

	@Override
	public void onClick(View view) {
		// The view must carry an Integer tag; a null tag throws when unboxed.
		int index = (Integer) view.getTag();
		DesignChangeDialog dialog = this.dialog;
		dialog.selectCategory(index);
	}

	public TagClickListener(DesignChangeDialog dialog) {
		this.dialog = dialog;
	}
}
