// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.dataprovider;

import io.selvedex.sdk.tracking.ComponentFactory;

/** What a data provider works with. */
public final class ProviderContext {
    public final ComponentFactory components;

    public ProviderContext(ComponentFactory components) {
        this.components = components;
    }
}
