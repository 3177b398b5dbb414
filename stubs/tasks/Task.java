// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** A piece of work that finishes with a result or an exception (set through its CompletionSource). */
public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<Object[]> listeners = new ArrayList<>();

    synchronized boolean finish(T result, Exception exception) {
        if (complete) return false;
        this.complete = true;
        this.result = result;
        this.exception = exception;
        return true;
    }

    void notifyListeners() {
        List<Object[]> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Object[] l : copy) run((Executor) l[0], (OnCompleteListener) l[1]);
    }

    private void run(Executor executor, final OnCompleteListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        // Play services throws IllegalStateException while the task is unfinished and
        // RuntimeExecutionException when it failed; here an unfinished task gives null and a
        // failed one IllegalStateException.
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(Executor executor, OnCompleteListener listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(new Object[]{executor, listener});
                return this;
            }
        }
        run(executor, listener);
        return this;
    }

    /** The task that continuation.then(this) gives, once this one is finished. */
    public Task<Object> continueWithTask(Executor executor, final Continuation continuation) {
        final CompletionSource<Object> source = new CompletionSource<>();
        addOnCompleteListener(executor, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                try {
                    Task<?> next = (Task<?>) continuation.then(task);
                    next.addOnCompleteListener(Runnable::run, new OnCompleteListener() {
                        @Override
                        public void onComplete(Task n) {
                            if (n.isSuccessful()) source.trySetResult(n.getResult());
                            else source.trySetException(n.getException());
                        }
                    });
                } catch (Exception e) {
                    source.trySetException(e);
                }
            }
        });
        return source.task;
    }
}
