// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/** A signed-in account: b the token (signin.SignInAccount.token("google")), x the e-mail, y the display name, D the granted scopes. */
public class GoogleSignInAccount {
    public String b;
    public String x;
    public String y;
    public List<Scope> D = new ArrayList<>();

    public String getIdToken() {
        return b;
    }

    public String getEmail() {
        return x;
    }

    public String getDisplayName() {
        return y;
    }
}
