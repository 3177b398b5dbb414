/*
 * Click handler in VallaLixWriteActivity that reads the clicked view's Integer tag and passes it
 * to selectFont. A view without a tag throws NullPointerException.
 */
package vallalix;

import android.view.View;

import fenralix.app.vallalix.VallaLixWriteActivity;

public class WriteFirstClickListener implements View.OnClickListener {
	
	public final VallaLixWriteActivity activity;
	
	public WriteFirstClickListener(VallaLixWriteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		int index = (Integer) view.getTag();
		int defaultIndex = VallaLixWriteActivity.DEFAULT_INDEX;
		activity.selectFont(index);
	}

}
