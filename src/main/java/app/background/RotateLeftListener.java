/*
 * When the fragment has a selected cell, a click passes 270 to its rotateSelectedImage; with no
 * selection it does nothing.
 */
package app.background;

import android.view.View;

public class RotateLeftListener implements View.OnClickListener
{
	public final PhotoBookPageFragment activity;

	public RotateLeftListener(PhotoBookPageFragment activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (this.activity.selectedCell != null) {
			this.activity.rotateSelectedImage(270);
		}
	}
}
