// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.google.android.gms.auth;

import android.content.Intent;

/** An auth error the user can fix through its intent. */
public class UserRecoverableAuthException extends e8.GoogleAuthException {
    /**
     * A public field here; the real class exposes it through getIntent().
     */
    public final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }
}
