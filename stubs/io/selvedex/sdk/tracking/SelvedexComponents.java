// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.tracking;

import android.content.Context;

import io.selvedex.sdk.dispatcher.MessageDispatcher;
import io.selvedex.sdk.event.EventDispatcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's shared objects: settings, message dispatcher and a background executor. */
public class SelvedexComponents implements ComponentFactory {
    public final Context context;
    public final EventDispatcher configCollection;
    public final MessageDispatcher messageDispatcher = new MessageDispatcher();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public SelvedexComponents(Context context) {
        this.context = context;
        this.configCollection = new EventDispatcher(context);
    }
}
