package io.selvedex.sdk.inappmessage;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.dispatcher.MessageDispatcher;

/** A class that holds an in-app message. */
public class InAppMessageHolder implements InAppMessageProvider {

    /**
     * Class constructor using dispatcher.
     *
     * @param store Instance of MessageDispatcher class.
     */
    public InAppMessageHolder(final MessageDispatcher store) {
        // The dispatcher is stored but not used in this class.
        this.store = store;
    }

    @Override
    public final DfnInAppMessage getInAppMessage() {
        return inAppMessage;
    }

    public MessageDispatcher store;

    /**
     * This is public and mutable, so getInAppMessage returns whatever was last assigned. It is
     * null until then.
     */
    public DfnInAppMessage inAppMessage;
}
