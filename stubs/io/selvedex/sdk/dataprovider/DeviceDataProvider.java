// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.dataprovider;

import io.selvedex.sdk.device.DeviceInitCallback;
import io.selvedex.sdk.state.DeviceSnapshot;

/** Provides the device values once the identifiers are known. */
public class DeviceDataProvider implements DeviceInitCallback {
    public final ProviderContext providerContext;
    public final DeviceSnapshot deviceSnapshot = new DeviceSnapshot();

    public DeviceDataProvider(ProviderContext providerContext) {
        this.providerContext = providerContext;
    }
}
