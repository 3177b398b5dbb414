/*
 * Forwards a click to the activity's back handling, so the tapped view acts like the system back
 * key.
 */
package app.layoutchange;

import android.view.View;

import fenralix.app.output.OutputDesignUpdateActivity;

public final class BackClickListener implements View.OnClickListener {
	public final OutputDesignUpdateActivity activity;
	public BackClickListener(OutputDesignUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		OutputDesignUpdateActivity activity = this.activity;
		int index = OutputDesignUpdateActivity.NONE;
		activity.onBackPressed();
	}

}
