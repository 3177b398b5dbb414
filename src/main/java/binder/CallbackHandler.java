package binder;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler bound to a given looper, optionally with a callback.
 */
public class CallbackHandler extends Handler{
    public CallbackHandler(Looper looper) {
        super(looper);  // Call the Handler parent class constructor with Looper
    }

    public CallbackHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);  // Call the Handler parent class constructor with Looper and Callback
    }

}
