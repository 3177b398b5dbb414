// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package e8;

import android.content.Context;

import java.io.IOException;

import signin.SignInAccount;

/** GoogleAuthUtil: getToken, the access token of the signed-in account of that e-mail (else refused). */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        SignInAccount account = SignInAccount.current();
        if (account == null || !account.email.equals(accountName)) throw new GoogleAuthException("no such Google account signed in: " + accountName);
        // Scope is ignored; GoogleAuthUtil fetches a token from Google for the requested scope.
        return account.token("google");
    }
}
