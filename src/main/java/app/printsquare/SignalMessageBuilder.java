/*
 * Builder for SignalMessage, starting from the message's default instance.
 */
package app.printsquare;

public final class SignalMessageBuilder
extends LiteBuilder
implements LiteMessageView {
    public SignalMessageBuilder() {
        super(SignalMessage.defaultInstance());
    }
}
