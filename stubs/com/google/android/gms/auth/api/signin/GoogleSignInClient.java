// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import z9.PlayServicesTask;

/** The sign-in client: its intent opens the sign-in screen stand-in with the options' scopes; sign-out and revoke finish at once. */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public final Context context;
    public final GoogleSignInOptions options;

    public GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        String[] scopes = new String[options.scopes.size()];
        for (int i = 0; i < scopes.length; i++) scopes[i] = options.scopes.get(i).uri;
        return new Intent(ACTION_SIGN_IN).setClass(context, SignInHubActivity.class).putExtra("scopes", scopes);
    }

    public PlayServicesTask<Void> signOut() {
        i8.SignInStorage.getInstance(context).savedAccount = null;
        return PlayServicesTask.ofResult(null);
    }

    public PlayServicesTask<Void> revokeAccess() {
        // Same as signOut here; the real client also revokes the app's granted scopes with the
        // server.
        return signOut();
    }
}
