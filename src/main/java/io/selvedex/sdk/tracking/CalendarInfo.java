/*
 * A single-method source of UserSnapshot values; implementers decide how each snapshot is built.
 */
package io.selvedex.sdk.tracking;

import io.selvedex.sdk.model.UserSnapshot;

/** Gives the current user properties. */
public interface CalendarInfo {
    UserSnapshot getSnapshot();
}
