// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/** A signed-in account: idToken the token (signin.SignInAccount.token("google")), email, displayName, grantedScopes. */
public class GoogleSignInAccount {
    public String idToken;
    public String email;
    public String displayName;
    /**
     * A List, so repeats stay; the real account returns a Set of scopes.
     */
    public List<Scope> grantedScopes = new ArrayList<>();

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
