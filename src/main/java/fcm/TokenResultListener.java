/*
 * Completion listener for a task that yields a String. On failure it logs a warning and stores
 * nothing, leaving any earlier value in place. On success it writes the result into the activity's
 * private "fenralix_photo" preferences.
 */
package fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import fenralix.app.LogoActivity;

/** Keeps the push token, once there is one, as gcm_reg_id. */
public final class TokenResultListener implements OnCompleteListener<String> {
    public final LogoActivity activity;

    public TokenResultListener(LogoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w("LOGO_ACTIVITY+TAG", "getInstanceId failed", task.getException());
            return;
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit();
        editor.putString("gcm_reg_id", task.getResult());
        // commit writes synchronously, on the thread that delivers this callback.
        editor.commit();
    }
}
