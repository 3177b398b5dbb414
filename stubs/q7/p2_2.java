// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// a task that initializes the manager on another thread.
package q7;

import android.content.Context;

public class p2_2 implements Runnable {
    public final MobileAdsSettingManager manager;
    public final Context context;

    public p2_2(MobileAdsSettingManager manager, Context context, int flags) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        manager.initialize(context);
    }
}
