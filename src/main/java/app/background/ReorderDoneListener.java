/*
 * A click puts the activity's pageOrder under the extra key REORDER_LIST, sets RESULT_OK with that
 * Intent and finishes. The launching activity must read the same key.
 */
package app.background;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import fenralix.app.photobook.PhotoBookPageManageActivity;

// 변경된 페이지 순서를 결과로 반환하며 종료
public class ReorderDoneListener implements View.OnClickListener {
	public final PhotoBookPageManageActivity activity;

	public ReorderDoneListener(PhotoBookPageManageActivity act) {
		this.activity = act;
	}

	@Override
	public void onClick(View v) {
		Intent result = new Intent();
		result.putExtra("REORDER_LIST", activity.pageOrder);
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}
}
