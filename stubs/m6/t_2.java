// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): nobody can sign in with Facebook here.
package m6;

import android.content.Intent;

/** The login callback registered for the login request code; a cancelled result reaches no callback. */
public class t_2 implements e6.d_2.a_2 {
    public final v_2 loginManager;
    public final q5.k_2 callback;

    public t_2(v_2 loginManager, q5.k_2 callback) {
        this.loginManager = loginManager;
        this.callback = callback;
    }

    @Override
    public boolean a(int resultCode, Intent data) {
        return false;
    }
}
