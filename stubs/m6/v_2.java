// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package m6;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * LoginManager: b = getInstance, c = isPublishPermission, a = makes the login request, g = logs in,
 * e = logOut. Logging in opens the login screen stand-in (FacebookActivity) for the login request code; with no
 * account set (signin.SignInAccount) the calling screen closes as cancelled.
 */
public class v_2 {
    private static final v_2 instance = new v_2();

    public static v_2 b() {
        return instance;
    }

    public static boolean c(String permission) {
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage")
                || permission.equals("ads_management") || permission.equals("create_event") || permission.equals("rsvp_event"));
    }

    public Object a(Collection<String> permissions) {
        return new ArrayList<>(permissions);
    }

    public void g(b_2 starter, Object request) {
        if (signin.SignInAccount.current() == null) {
            starter.activity.setResult(Activity.RESULT_CANCELED);
            starter.activity.finish();
            return;
        }
        starter.activity.startActivityForResult(new android.content.Intent(starter.activity, com.facebook.FacebookActivity.class)
                .putStringArrayListExtra("permissions", new ArrayList<>((Collection<String>) request)), e6.e_2.a(1));
    }

    public void e() {
        p_2.b().a.a.p = null;
    }

    /** The activity that starts the login. */
    public static class b_2 {
        public final Activity activity;

        public b_2(Activity activity) {
            this.activity = activity;
        }
    }
}
