package app.upload;

import android.view.View;

public class ConfirmClickListener2 implements View.OnClickListener
{
	public final TransparentPaperDialog dialog;

	public ConfirmClickListener2(TransparentPaperDialog dialog)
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
