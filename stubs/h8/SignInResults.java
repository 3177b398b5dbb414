// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package h8;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import z9.PlayServicesTask;

/** Reads a sign-in result: the account the sign-in screen answered, else a task failed with status 12501 (cancelled). */
public final class SignInResults {
    private SignInResults() {
    }

    public static PlayServicesTask<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Any intent lacking idToken counts as cancelled; GoogleSignIn instead reports the status
        // the sign-in screen returned.
        if (data == null || data.getStringExtra("idToken") == null) {
            return PlayServicesTask.ofException(new m8.ApiException(12501, "Google sign-in was cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount();
        account.idToken = data.getStringExtra("idToken");
        account.email = data.getStringExtra("email");
        account.displayName = data.getStringExtra("displayName");
        String[] scopes = data.getStringArrayExtra("scopes");
        if (scopes != null) for (String scope : scopes) account.grantedScopes.add(new Scope(scope));
        return PlayServicesTask.ofResult(account);
    }
}
