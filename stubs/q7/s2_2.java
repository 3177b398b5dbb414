// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the SDK's initialization manager, with the fields the app's inlined code uses: a and e locks,
// b the waiting listeners, c initializing, d initialized, f the settings service; c() = instance,
// b() = status, a = prepares, e = initializes on the calling thread.
package q7;

import android.content.Context;

import java.util.ArrayList;

import adsinit.AdInitCallback;
import adsinit.AdInitStatus;

public class s2_2 {
    private static final s2_2 instance = new s2_2();

    public final Object a = new Object();
    public final ArrayList<AdInitCallback> b = new ArrayList<>();
    public boolean c;
    public boolean d;
    public final Object e = new Object();
    public final Settings f = new Settings();

    public static s2_2 c() {
        return instance;
    }

    public AdInitStatus b() {
        return new AdInitStatus();
    }

    public void a(Context context) {
    }

    public void e(Context context) {
        ArrayList<AdInitCallback> waiting;
        synchronized (a) {
            c = false;
            d = true;
            waiting = new ArrayList<>(b);
            b.clear();
        }
        for (AdInitCallback callback : waiting) callback.a(b());
    }

    /** The settings service: p3 = set the initialization listener, Q3 = set the adapter. */
    public static class Settings {
        public void p3(Object listener) throws android.os.RemoteException {
        }

        public void Q3(Object adapter) throws android.os.RemoteException {
        }
    }
}
