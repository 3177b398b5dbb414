// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): no Google account can sign in here.
package h8;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import z9.i_2;

/** Reads a sign-in result: no sign-in screen answered here, so the task fails with status 12501 (cancelled). */
public final class a_2 {
    private a_2() {
    }

    public static i_2<GoogleSignInAccount> c(Intent data) {
        return i_2.ofException(new m8.b_2(12501, "Google sign-in is not available"));
    }
}
