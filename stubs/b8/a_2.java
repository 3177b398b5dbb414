// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// a full-screen ad: b = load (no ad can be loaded here), c = set its callback, d = show.
package b8;

import android.app.Activity;
import android.content.Context;

import ads.AdFailure;
import ads.FullScreenAdCallback;

public class a_2 {
    public FullScreenAdCallback callback;

    public static void b(Context context, String adUnitId, j7.f request, b_2 loadCallback) {
        loadCallback.m(new j7.l_2("no ad service"));
    }

    public void c(FullScreenAdCallback callback) {
        this.callback = callback;
    }

    public void d(Activity activity, j7.o_2 rewardListener) {
        if (callback != null) callback.onAdFailedToShow(new AdFailure("no ad service"));
    }
}
