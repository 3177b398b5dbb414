/*
 * Toggles a notice item's content between shown and hidden, and swaps the open icon to match.
 */
package fenralix.app;

import android.view.View;
import android.widget.ImageView;

import fenralix.app.R;

public class NoticeToggleListener implements View.OnClickListener {

	public NoticeToggleListener(QuestionListActivity.InquiryListTask inquiryListTask) {
	}

	@Override
	public void onClick(View v) {
		// The clicked view must carry, under KEY_PARENT_VIEW, the View that holds both
		// layoutNoticeContent and imgNoticeOpen. A missing tag yields null and a
		// NullPointerException below.
		View view = (View) v.getTag(R.string.KEY_PARENT_VIEW);

        if (view.findViewById(R.id.layoutNoticeContent).getVisibility() == View.VISIBLE) {
        	view.findViewById(R.id.layoutNoticeContent).setVisibility(View.GONE);
        	((ImageView) view.findViewById(R.id.imgNoticeOpen)).setImageResource(R.drawable.minus_icon);
        } else {
        	view.findViewById(R.id.layoutNoticeContent).setVisibility(View.VISIBLE);
	    	((ImageView) view.findViewById(R.id.imgNoticeOpen)).setImageResource(R.drawable.plust_icon);
        }		
	}

}
