package app.network;

import android.util.Log;

import kotlin.jvm.functions.Function1;
import fenralix.app.QuestionListActivity;

/**
 * Kotlin one-argument callback held by QuestionListActivity's JsBridge. It casts its argument to
 * Throwable, logs a fixed sign-out message under the activity's tag and returns null.
 */
public final class QuestionSignOutCallback implements Function1 {
    public final QuestionListActivity.JsBridge owner;

    public QuestionSignOutCallback(QuestionListActivity.JsBridge owner) {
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
