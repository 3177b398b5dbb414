// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.view;

import io.selvedex.sdk.inappmessage.ViewWrapperListener;

/** Controls one in-app message view. */
public final class InAppMessageViewController {
    /** Told when the message view is closed. */
    public interface InAppMessageViewCallback extends ViewWrapperListener {
    }
}
