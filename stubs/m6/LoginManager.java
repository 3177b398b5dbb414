// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package m6;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * LoginManager: getInstance, isPublishPermission, createLoginRequest makes the login request, startLogin logs in,
 * logOut. Logging in opens the login screen stand-in (FacebookActivity) for the login request code; with no
 * account set (signin.SignInAccount) the calling screen closes as cancelled.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public static boolean isPublishPermission(String permission) {
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage")
                || permission.equals("ads_management") || permission.equals("create_event") || permission.equals("rsvp_event"));
    }

    public Object createLoginRequest(Collection<String> permissions) {
        return new ArrayList<>(permissions);
    }

    public void startLogin(ActivityStarter starter, Object request) {
        // With no account the caller itself closes as cancelled; the Facebook SDK keeps it open
        // and tells onCancel.
        if (signin.SignInAccount.current() == null) {
            starter.activity.setResult(Activity.RESULT_CANCELED);
            starter.activity.finish();
            return;
        }
        starter.activity.startActivityForResult(new android.content.Intent(starter.activity, com.facebook.FacebookActivity.class)
                .putStringArrayListExtra("permissions", new ArrayList<>((Collection<String>) request)), e6.RequestCodeOffset.toRequestCode(1));
    }

    public void logOut() {
        // Clears only the string; the SDK nulls the whole current access token.
        AccessTokenManager.getInstance().holder.currentAccessToken.token = null;
    }

    /** The activity that starts the login. */
    public static class ActivityStarter {
        public final Activity activity;

        public ActivityStarter(Activity activity) {
            this.activity = activity;
        }
    }
}
