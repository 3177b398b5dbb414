/*
 * Done-button listener that returns the activity's addedPages list to the caller under the
 * REORDER_LIST extra with RESULT_OK, then closes the page-management screen.
 */
package app.galrilio.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import fenralix.app.galrilio.GalriLioPageManageActivity;

public class PageManageDoneListener implements View.OnClickListener {

    public final GalriLioPageManageActivity activity;

    public PageManageDoneListener(GalriLioPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("REORDER_LIST", activity.addedPages);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
