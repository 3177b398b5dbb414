// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.domain.model;

/** A user's subscription to a message channel. */
public final class SubscriptionStatus {
    public enum Type {
        SUBSCRIBED, UNSUBSCRIBED, UNDEFINED
    }
}
