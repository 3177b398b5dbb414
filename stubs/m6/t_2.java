// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package m6;

import android.app.Activity;
import android.content.Intent;

/**
 * The login callback registered for the login request code: a signed-in answer of the login screen becomes the
 * current access token and goes to the callback as the login result; a cancelled one reaches no callback.
 */
public class t_2 implements e6.d_2.a_2 {
    public final v_2 loginManager;
    public final q5.k_2 callback;

    public t_2(v_2 loginManager, q5.k_2 callback) {
        this.loginManager = loginManager;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean a(int resultCode, Intent data) {
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode != Activity.RESULT_OK || token == null) return false;
        p_2.b().a.a.p = token;
        callback.a(new x_2(token, data.getStringExtra("user_id")));
        return true;
    }
}
