// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package q5;

import android.content.Context;

/** FacebookSdk: sdkInitialize. */
public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        // Only the application context is kept, whereas the SDK's call also reads the app id from
        // the manifest.
        applicationContext = context.getApplicationContext();
    }
}
