// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package h8;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import z9.PlayServicesTask;

/** GoogleSignInClient under its obfuscated name: b = getSignInIntent, c = signOut. */
public class b_2 extends GoogleSignInClient {
    public b_2(Context context, GoogleSignInOptions options) {
        super(context, options);
    }

    public android.content.Intent b() {
        return getSignInIntent();
    }

    public PlayServicesTask<Void> c() {
        return signOut();
    }
}
