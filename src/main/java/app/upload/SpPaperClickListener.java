/*
 * Click handler that ends the transparent paper dialog with one fixed choice, giving the same
 * result every time it is tapped.
 */
package app.upload;

import android.view.View;

public class SpPaperClickListener implements View.OnClickListener
{
	public final TransparentPaperDialog dialog;

	public SpPaperClickListener(TransparentPaperDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view)
	{
		// Marks a choice was made and fixes borderIndex at 1 before dismissing, so a dismiss
		// listener can read both.
		dialog.selected = true;
		dialog.borderIndex = 1;
		dialog.dismiss();
	}
}
