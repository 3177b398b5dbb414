/*
 * Finishes the page-manage screen with RESULT_OK and the activity's pageNumbers under the
 * REORDER_LIST extra. PageManageDragListener keeps that list in step with moves and deletions.
 */
package app.galrilio.layoutchange;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import fenralix.app.olddicabook.GalriLioPageManageActivity;

/** 완료 → 결과 Intent 설정 후 종료 */
public class PageManageDoneListener implements View.OnClickListener {
    public final GalriLioPageManageActivity activity;

    public PageManageDoneListener(GalriLioPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("REORDER_LIST", activity.pageNumbers);
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }
}
