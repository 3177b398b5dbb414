// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.dispatcher;

/** Hands in-app message actions (clicks, closes) on; with no SDK service here it only keeps the last one. */
public class MessageDispatcher {
    public volatile String lastAction;

    public void dispatch(String action) {
        this.lastAction = action;
    }
}
