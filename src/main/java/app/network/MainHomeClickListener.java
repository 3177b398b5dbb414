/*
 * Dialog button handler for QuestionListActivity that opens MainHomeActivity and then finishes the
 * question list.
 */
package app.network;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.MainHomeActivity;
import fenralix.app.QuestionListActivity;

public class MainHomeClickListener implements DialogInterface.OnClickListener {
    public final QuestionListActivity activity;

    public MainHomeClickListener(QuestionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        QuestionListActivity questionListActivity = this.activity;
        questionListActivity.startActivity(new Intent(questionListActivity, MainHomeActivity.class));
        // Finishing after startActivity takes the question list off the back stack, so Back from
        // the home screen does not return to it.
        this.activity.finish();
    }
}
