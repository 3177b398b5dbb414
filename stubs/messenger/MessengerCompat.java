// Stand-in for Google Play services messenger IPC internals (the Play services service it talks to is not rebuilt): only the members the copied messenger code calls.
package messenger;

import android.os.IBinder;

/** Wraps the IMessengerCompat binder of older Play services. */
public class MessengerCompat {
    public final IBinder binder;

    public MessengerCompat(IBinder binder) {
        this.binder = binder;
    }
}
