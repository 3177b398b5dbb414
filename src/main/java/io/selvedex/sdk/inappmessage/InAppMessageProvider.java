/*
 * Supplies a DfnInAppMessage. show and close are default no-ops, so an implementer that only holds
 * a message needs to override nothing but getInAppMessage.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;

import io.selvedex.sdk.domain.model.DfnInAppMessage;

/** Gives the in-app message in hand; a view factory also shows and closes it. */
public interface InAppMessageProvider {
    DfnInAppMessage getInAppMessage();

    /** Shows the message in the activity; a plain holder has no view to show. */
    default void show(Activity activity, DfnInAppMessage inAppMessage, boolean notStickyX2) {
    }

    /** Closes the shown message. */
    default void close(Activity activity) {
    }
}
