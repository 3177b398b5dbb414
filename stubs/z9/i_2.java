// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package z9;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

/**
 * The task type under its obfuscated name: b and d = addOnCompleteListener, p = getResult(Class),
 * s = isSuccessful, n = getException, o = getResult.
 */
public class i_2<T> extends Task<T> {
    public final T result;
    public final Exception exception;

    public i_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> i_2<T> ofResult(T result) {
        return new i_2<>(result, null);
    }

    public static <T> i_2<T> ofException(Exception e) {
        return new i_2<>(null, e);
    }

    @Override
    public boolean isSuccessful() {
        return exception == null;
    }

    @Override
    public T getResult() {
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    public T o() {
        return getResult();
    }

    public Exception n() {
        return exception;
    }

    public i_2<T> d(d_2<T> listener) {
        listener.onComplete(this);
        return this;
    }

    @Override
    public i_2<T> addOnCompleteListener(com.google.android.gms.tasks.OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean s() {
        return isSuccessful();
    }

    public <X extends Throwable> T p(Class<X> type) throws X {
        if (exception != null) {
            if (type.isInstance(exception)) throw type.cast(exception);
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public i_2<T> b(Activity activity, d_2<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
