/*
 * Click handler that closes the edit screen without calling setResult, so the caller gets
 * RESULT_CANCELED and no edited data.
 */
package app.cydavan.download;

import android.view.View;

import fenralix.app.cydavan.CydaVanEditActivity;

public class FinishClickListener implements View.OnClickListener {
    public final CydaVanEditActivity activity;

	public FinishClickListener(CydaVanEditActivity act) {
        activity = act;

    }
    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
