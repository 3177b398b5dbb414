// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the SDK's flags: a = load them, N8 = the "initialize on a background thread" flag.
package app.printsquare;

import android.content.Context;

public final class yl {
    public static final Object N8 = "gads:init:init_on_bg_thread";

    private yl() {
    }

    public static void a(Context context) {
    }
}
