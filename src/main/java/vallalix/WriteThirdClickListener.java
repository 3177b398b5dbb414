/*
 * Click handler in VallaLixWriteActivity that, like WriteFourthClickListener, passes the clicked
 * view's Integer tag to selectType. A view without a tag throws NullPointerException.
 */
package vallalix;

import android.view.View;

import fenralix.app.vallalix.VallaLixWriteActivity;

public class WriteThirdClickListener implements View.OnClickListener {
	
	public final VallaLixWriteActivity activity;
	
	public WriteThirdClickListener(VallaLixWriteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		int index = (Integer) view.getTag();
		int defaultIndex = VallaLixWriteActivity.DEFAULT_INDEX;
		activity.selectType(index);
	}
}
