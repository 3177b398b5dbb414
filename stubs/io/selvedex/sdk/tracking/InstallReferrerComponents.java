// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.tracking;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;

import io.selvedex.sdk.event.EventDispatcher;

/** The shared objects the install referrer handler needs. */
public class InstallReferrerComponents extends SelvedexComponents {
    public final EventDispatcher eventDispatcher;

    public InstallReferrerComponents(Context context) {
        super(context);
        this.eventDispatcher = configCollection;
    }

    public InstallReferrerClient getInstallReferrerClient() {
        return InstallReferrerClient.newBuilder(context).build();
    }
}
