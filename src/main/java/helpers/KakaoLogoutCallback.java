/*
 * Implements Kotlin's Function1 so it can be given to a Kotlin sign-out call as its completion
 * callback. Whatever it receives, it returns null.
 */
package helpers;

import android.util.Log;

import fenralix.app.WebViewActivity;
import kotlin.jvm.functions.Function1;

/** Logs the end of the Kakao sign-out started from the web view; the error argument is not used. */
public final class KakaoLogoutCallback implements Function1 {
    public final WebViewActivity.JsBridge bridge;

    public KakaoLogoutCallback(WebViewActivity.JsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public Object invoke(Object error) {
        Log.d("FenralixPhoto", "Kakao:Sign Out Success");
        return null;
    }
}
