// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.state;

/** States of an in-app message view, in this order (the manager reads ordinals 7 and 9). */
public enum ViewState {
    CREATED, LOADING, LOADED, ATTACHED, SHOWN, CLOSED_BY_USER, CLOSED_BY_BUTTON, ACTIVITY_PAUSED, DESTROYED,
    ACTIVITY_RECREATED
}
