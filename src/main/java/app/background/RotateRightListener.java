/*
 * When the fragment has a selected cell, a click passes 90 to its rotateSelectedImage; otherwise
 * it does nothing.
 */
package app.background;

import android.view.View;

public class RotateRightListener implements View.OnClickListener
{
	public final PhotoBookPageFragment activity;

	public RotateRightListener(PhotoBookPageFragment activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (this.activity.selectedCell != null)
			this.activity.rotateSelectedImage(90);
	}
}
