// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package z9;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

/**
 * The task type under its obfuscated name, with addTaskCompleteListener for its own listener type and getResult(Class).
 */
public class PlayServicesTask<T> extends Task<T> {
    public final T result;
    public final Exception exception;

    public PlayServicesTask(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> PlayServicesTask<T> ofResult(T result) {
        return new PlayServicesTask<>(result, null);
    }

    public static <T> PlayServicesTask<T> ofException(Exception e) {
        return new PlayServicesTask<>(null, e);
    }

    @Override
    public boolean isSuccessful() {
        return exception == null;
    }

    @Override
    public T getResult() {
        // A failed task throws IllegalStateException here, whereas the Play services Task throws
        // RuntimeExecutionException.
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    public PlayServicesTask<T> addTaskCompleteListener(TaskCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    @Override
    public PlayServicesTask<T> addOnCompleteListener(com.google.android.gms.tasks.OnCompleteListener<T> listener) {
        // Calls the listener at once on the calling thread, whereas the Play services Task
        // delivers it on the main thread.
        listener.onComplete(this);
        return this;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception != null) {
            if (type.isInstance(exception)) throw type.cast(exception);
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public PlayServicesTask<T> addTaskCompleteListener(Activity activity, TaskCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
