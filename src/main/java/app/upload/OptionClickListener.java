/*
 * Click handler for one PrintSizeDialog row that maps the row position to a paper-size index,
 * stores it in selectedIndex and dismisses.
 */
package app.upload;

import android.view.View;

import app.render.PageRenderer;

public final class OptionClickListener implements View.OnClickListener {
	public final PrintSizeDialog dialog;
	public final int position;

	@Override
	public final void onClick(View view) {
		PrintSizeDialog dialog = this.dialog;
		// A row labelled like size 7 gives 7; otherwise position 7 gives 10, and higher positions
		// shift down one (position 9 gives 8).
		int selected = dialog.inchLabels[this.position].equals(PageRenderer.getPaperSizeLabel(7))?7:(position > 7?position - 1:(position == 7?10:position));
		dialog.selectedIndex = selected;
		this.dialog.dismiss();
	}

	public OptionClickListener(PrintSizeDialog dialog, int position) {

		this.dialog = dialog;
		this.position = position;
	}
}
