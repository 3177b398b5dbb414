/*
 * Accepts a signal as a JSONObject; any other non-null type throws ClassCastException.
 */
package app.printsquare;

import org.json.JSONObject;

public final class JsonCallback
implements SignalConsumer {
    @Override
    public final void accept(Object object) {
        JSONObject jsonObject = (JSONObject)object;
    }
}
