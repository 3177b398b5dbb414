/*
 * Finishes the page manage screen with RESULT_OK and returns the current newPageNumbers as the
 * REORDER_LIST extra, so the caller receives the reordered page list.
 */
package app.catalog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import fenralix.app.galrilio.probook.GalriLioPageManageActivity;

public class PageReorderDoneListener implements View.OnClickListener {
    public final GalriLioPageManageActivity activity;

    public PageReorderDoneListener(GalriLioPageManageActivity galriLioPageManageActivity) {
        this.activity = galriLioPageManageActivity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("REORDER_LIST", this.activity.newPageNumbers);
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }
}
