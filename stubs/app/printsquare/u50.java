// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the SDK's log: b = info, h = error.
package app.printsquare;

import android.util.Log;

public final class u50 {
    private u50() {
    }

    public static void b(String message) {
        Log.i("Ads", message);
    }

    public static void h(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
