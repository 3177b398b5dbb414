/*
 * Stores the clicked view's Integer tag in the activity's selectedIndex and only then calls
 * populateCategories with that activity.
 */
package vallalix;

import android.view.View;

import fenralix.app.vallalix.VallaLixSizeLayoutActivity;

public class SizeClickListener implements View.OnClickListener {
	
	public final VallaLixSizeLayoutActivity activity;
	
	
	public SizeClickListener(VallaLixSizeLayoutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		int position = (Integer)view.getTag();

		activity.selectedIndex = position;
		VallaLixSizeLayoutActivity.populateCategories(activity);
		
		
	}

}
