// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the SDK's flags: load loads them, INIT_ON_BG_THREAD is the "initialize on a background thread" flag.
package app.printsquare;

import android.content.Context;

public final class AdInitFlags {
    public static final Object INIT_ON_BG_THREAD = "gads:init:init_on_bg_thread";

    private AdInitFlags() {
    }

    /**
     * Empty here: this stub loads no flags.
     */
    public static void load(Context context) {
    }
}
