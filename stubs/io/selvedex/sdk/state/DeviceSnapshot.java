// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.state;

import java.util.HashMap;

/** Device values taken at one moment. */
public final class DeviceSnapshot {
    public final HashMap<String, Object> values = new HashMap<>();
}
