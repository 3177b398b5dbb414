// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): no Google account can sign in here.
package e8;

import android.content.Context;

import java.io.IOException;

/** GoogleAuthUtil: d = getToken, which no account can get here. */
public final class b_2 {
    private b_2() {
    }

    public static String d(Context context, String accountName, String scope) throws IOException, a_2 {
        throw new a_2("Google sign-in is not available");
    }
}
