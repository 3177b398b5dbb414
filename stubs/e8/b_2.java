// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package e8;

import android.content.Context;

import java.io.IOException;

import signin.SignInAccount;

/** GoogleAuthUtil: d = getToken, the access token of the signed-in account of that e-mail (else refused). */
public final class b_2 {
    private b_2() {
    }

    public static String d(Context context, String accountName, String scope) throws IOException, a_2 {
        SignInAccount account = SignInAccount.current();
        if (account == null || !account.email.equals(accountName)) throw new a_2("no such Google account signed in: " + accountName);
        return account.token("google");
    }
}
