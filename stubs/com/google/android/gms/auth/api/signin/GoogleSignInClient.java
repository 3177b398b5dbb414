// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): no Google account can sign in here.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import z9.i_2;

/** The sign-in client: its intent reaches no sign-in screen here; sign-out and revoke finish at once. */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public final Context context;
    public final GoogleSignInOptions options;

    public GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
    }

    public i_2<Void> signOut() {
        i8.n_2.a(context).b = null;
        return i_2.ofResult(null);
    }

    public i_2<Void> revokeAccess() {
        return signOut();
    }
}
