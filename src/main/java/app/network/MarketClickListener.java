/*
 * Dialog button handler for QuestionListActivity. It opens MainHomeActivity, finishes the question
 * list, then fires a VIEW intent for a market details URI of this package.
 */
package app.network;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import fenralix.app.MainHomeActivity;
import fenralix.app.QuestionListActivity;

public class MarketClickListener implements DialogInterface.OnClickListener {
    public final QuestionListActivity activity;

    public MarketClickListener(QuestionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        QuestionListActivity questionListActivity = this.activity;
        questionListActivity.startActivity(new Intent(questionListActivity, MainHomeActivity.class));
        this.activity.finish();
        // This runs after finish(); the activity can still start intents, so the store view opens
        // above the new home screen.
        this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=fenralix.app")));
    }
}
