/*
 * Holds a context and an optional service client guarded by a lock object. disconnectService
 * disconnects and clears the client under that lock, then flushes pending Binder commands.
 */
package app.printsquare;

import android.content.Context;
import android.os.Binder;

import service.BaseClient;

public final class ServiceConnector {
    public final Object lock = new Object();
    public final Context context;
    public boolean bound;
    public ServiceClient connection;

    public ServiceConnector(Context context) {
        this.context = context;
    }

    public static void disconnectService(ServiceConnector serviceConnector) {
        Object object = serviceConnector.lock;
        synchronized (object) {
            BaseClient client = serviceConnector.connection;
            // A second call finds connection null and does nothing, so disconnecting twice does
            // not call disconnect again.
            if (client != null) {
                client.disconnect();
                serviceConnector.connection = null;
                Binder.flushPendingCommands();
            }
            return;
        }
    }
}
