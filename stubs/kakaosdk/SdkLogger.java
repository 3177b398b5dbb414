// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package kakaosdk;

import android.util.Log;

public class SdkLogger {
    public static final Companion Companion = new Companion();
    private static final SdkLogger instance = new SdkLogger();

    public static void logError(SdkLogger logger, Throwable error, int level) {
        Log.e("KakaoSdk", String.valueOf(error));
    }

    public static class Companion {
        public SdkLogger getInstance() {
            return instance;
        }
    }
}
