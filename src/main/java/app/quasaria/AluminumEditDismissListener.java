/*
 * When the dialog it is attached to is dismissed, opens CartActivity and finishes the edit
 * activity with no transition animation.
 */
package app.quasaria;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.aluminum.AluminumEditActivity;

public class AluminumEditDismissListener implements DialogInterface.OnDismissListener {

    public final AluminumEditActivity editActivity;

    public AluminumEditDismissListener(AluminumEditActivity activity) {
        editActivity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent(editActivity, CartActivity.class);

        editActivity.startActivity(intent);
        editActivity.finish();
        // Runs after finish, so the transition of the closing activity is replaced by none.
        editActivity.overridePendingTransition(0, 0);
    }
}
