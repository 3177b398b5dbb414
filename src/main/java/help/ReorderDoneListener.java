/*
 * On click, hands the activity's addedPageIndices back to the caller under the extra REORDER_LIST
 * with RESULT_OK, then finishes the activity.
 */
package help;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import fenralix.app.newphotobook.PhotoBookPageManageActivity;

public class ReorderDoneListener implements View.OnClickListener {

    public final PhotoBookPageManageActivity activity;

    public ReorderDoneListener(PhotoBookPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("REORDER_LIST", activity.addedPageIndices);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
