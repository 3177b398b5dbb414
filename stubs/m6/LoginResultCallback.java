// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package m6;

import android.app.Activity;
import android.content.Intent;

/**
 * The login callback registered for the login request code: a signed-in answer of the login screen becomes the
 * current access token and goes to the callback as the login result; a cancelled one reaches no callback.
 */
public class LoginResultCallback implements e6.CallbackManagerImpl.Callback {
    public final LoginManager loginManager;
    public final q5.FacebookCallback callback;

    public LoginResultCallback(LoginManager loginManager, q5.FacebookCallback callback) {
        this.loginManager = loginManager;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onActivityResult(int resultCode, Intent data) {
        String token = data == null ? null : data.getStringExtra("access_token");
        // Cancelled or tokenless answers return false and reach no callback; the Facebook SDK
        // calls onCancel or onError.
        if (resultCode != Activity.RESULT_OK || token == null) return false;
        AccessTokenManager.getInstance().holder.currentAccessToken.token = token;
        callback.onSuccess(new LoginResult(token, data.getStringExtra("user_id")));
        return true;
    }
}
