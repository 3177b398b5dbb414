// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the SDK's initialization manager, with the fields the app's inlined code uses: lock and settingLock,
// listeners waiting, initializing, initialized, settingService; getInstance, getInitializationStatus,
// prepare, initialize (on the calling thread).
package q7;

import android.content.Context;

import java.util.ArrayList;

import adsinit.AdInitCallback;
import adsinit.AdInitStatus;

public class MobileAdsSettingManager {
    private static final MobileAdsSettingManager instance = new MobileAdsSettingManager();

    public final Object lock = new Object();
    public final ArrayList<AdInitCallback> listeners = new ArrayList<>();
    public boolean initializing;
    public boolean initialized;
    public final Object settingLock = new Object();
    public final Settings settingService = new Settings();

    public static MobileAdsSettingManager getInstance() {
        return instance;
    }

    public AdInitStatus getInitializationStatus() {
        return new AdInitStatus();
    }

    public void prepare(Context context) {
    }

    /**
     * Starts no adapters: it flips the flags and calls each waiting callback at once on this
     * thread, unlike the SDK, which reports when its adapters finish.
     */
    public void initialize(Context context) {
        ArrayList<AdInitCallback> waiting;
        synchronized (lock) {
            initializing = false;
            initialized = true;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (AdInitCallback callback : waiting) callback.a(getInitializationStatus());
    }

    /** The settings service: setInitializationListener, setAdapter. */
    public static class Settings {
        /**
         * Empty, so neither settings call reaches a service.
         */
        public void setInitializationListener(Object listener) throws android.os.RemoteException {
        }

        public void setAdapter(Object adapter) throws android.os.RemoteException {
        }
    }
}
