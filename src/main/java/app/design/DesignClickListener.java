/*
 * Handles a tap on a design preview: the two view tags give the group and cover indexes, which set
 * selectedItem and selectedPage before DesignDialog's download task starts.
 */
package app.design;

import android.view.View;

import fenralix.app.R;

public class DesignClickListener implements View.OnClickListener {

	public final DesignDialog dialog;

	public DesignClickListener(DesignDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		int groupIndex = (Integer) v.getTag(R.string.KEY_PARAM_1);
		int index = (Integer) v.getTag(R.string.KEY_PARAM_2);
		dialog.selectedItem = dialog.designItems.get(groupIndex);
		dialog.selectedPage = dialog.designItems.get(groupIndex).coverItems.get(index);
		dialog.new DownloadDesignTask().execute();
	}
}
