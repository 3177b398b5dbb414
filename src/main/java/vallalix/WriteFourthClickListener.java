/*
 * Click handler in VallaLixWriteActivity that reads the clicked view's Integer tag and passes it
 * to selectType. A view without a tag throws NullPointerException.
 */
package vallalix;

import android.view.View;

import fenralix.app.vallalix.VallaLixWriteActivity;

public class WriteFourthClickListener implements View.OnClickListener {
	
	public final VallaLixWriteActivity activity;
	
	public WriteFourthClickListener(VallaLixWriteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		int index = (Integer) view.getTag();
		int defaultIndex = VallaLixWriteActivity.DEFAULT_INDEX;
		activity.selectType(index);
	}
}
