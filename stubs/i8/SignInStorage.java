// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package i8;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** The signed-in account store: savedAccount is the last account signed in (the sign-in screen keeps it; sign-out clears it). */
public final class SignInStorage {
    private static SignInStorage instance;
    /**
     * Held only in memory; Play services persists it to shared preferences.
     */
    public GoogleSignInAccount savedAccount;

    public static synchronized SignInStorage getInstance(Context context) {
        if (instance == null) instance = new SignInStorage();
        return instance;
    }
}
