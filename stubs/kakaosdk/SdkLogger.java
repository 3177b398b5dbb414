// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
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
