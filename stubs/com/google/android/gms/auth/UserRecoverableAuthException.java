// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.google.android.gms.auth;

import android.content.Intent;

/** An auth error the user can fix through the intent a. */
public class UserRecoverableAuthException extends e8.GoogleAuthException {
    public final Intent a;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.a = intent;
    }
}
