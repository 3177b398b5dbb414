/*
 * Click listener that forwards a click to the page-manage activity's onBackPressed, so the button
 * acts like system back.
 */
package app.galrilio.layoutchange;

import android.view.View;

import fenralix.app.olddicabook.GalriLioPageManageActivity;

/** 뒤로 가기 → onBackPressed() */
public class PageManageBackListener implements View.OnClickListener {
    public final GalriLioPageManageActivity activity;

    public PageManageBackListener(GalriLioPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
