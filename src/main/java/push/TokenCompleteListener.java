/*
 * Handles the end of a push token request for the logo screen; only a successful result is stored
 * and followed by registration.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import fenralix.app.LogoActivity;

/**
 * Keeps a new push token as gcm_reg_id and registers it with the server; the failure path of the
 * same request registers without one.
 */
public final class TokenCompleteListener implements OnCompleteListener<String> {
    public final LogoActivity activity;

    public TokenCompleteListener(LogoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            // A failed task stores nothing and starts no registration from here.
            return;
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit();
        editor.putString("gcm_reg_id", task.getResult());
        // commit writes synchronously, so the stored id is saved before the register task starts.
        editor.commit();
        activity.new PushRegisterTask().execute();
    }
}
