/*
 * Kotlin one-argument callback held by EventActivity's JsBridge. It casts its argument to
 * Throwable, logs a fixed sign-out message under the activity's tag and returns null.
 */
package app.network;

import android.util.Log;

import kotlin.jvm.functions.Function1;
import fenralix.app.EventActivity;

public final class EventSignOutCallback implements Function1 {
    public final EventActivity.JsBridge owner;

    public EventSignOutCallback(EventActivity.JsBridge owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object error) {
        // A non-null argument of any other type makes this cast throw ClassCastException.
        Throwable th = (Throwable) error;
        Log.d(this.owner.activity.logTag, "Kakao:Sign Out Success");
        return null;
    }
}
