/*
 * Function1 callback that ignores its argument and logs a fixed sign-out success message at debug
 * level under the activity's log tag, then returns null.
 */
package app.network;

import android.util.Log;

import kotlin.jvm.functions.Function1;

import fenralix.app.MainHomeActivity;
import fenralix.app.FenralixBaseActivity;

public final class KakaoSignOutLogSecond implements Function1 {
    public final MainHomeActivity activity;

    public KakaoSignOutLogSecond(MainHomeActivity mainHomeActivity) {
        this.activity = mainHomeActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        FenralixBaseActivity fenralixBaseActivity = this.activity;
        // A non-null argument that is not a Throwable throws ClassCastException here.
        Throwable th = (Throwable) obj;
        int i = MainHomeActivity.defaultPage;
        Log.d(fenralixBaseActivity.logTag, "Kakao:Sign Out Success");
        return null;
    }
}
