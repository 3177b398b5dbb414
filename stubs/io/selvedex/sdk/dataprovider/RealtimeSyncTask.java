// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.dataprovider;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.state.DeviceSnapshot;

/** Sends the device values to the SDK service; that service is not rebuilt, so it only logs them. */
public final class RealtimeSyncTask implements Runnable {
    public final ProviderContext providerContext;
    public final DeviceSnapshot snapshot;

    public RealtimeSyncTask(ProviderContext providerContext, DeviceSnapshot snapshot) {
        this.providerContext = providerContext;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        AbxLog.d("realtime device data: " + snapshot.values, true);
    }
}
