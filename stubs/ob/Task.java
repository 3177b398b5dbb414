// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package ob;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * A task's result: setResult completes it, setException fails it; addOnCompleteListener adds a completion listener,
 * addOnFailureListener a failure listener; isSuccessful tells success and getResult gives the result.
 */
public class Task<T> {
    private boolean done, ok;
    private T result;
    private Exception error;
    private final ArrayList<OnCompleteListener<T>> complete = new ArrayList<OnCompleteListener<T>>();
    private final ArrayList<OnFailureListener> failure = new ArrayList<OnFailureListener>();

    public synchronized void setResult(T value) {
        result = value;
        ok = true;
        done = true;
        for (OnCompleteListener<T> l : complete) l.onComplete(this);
    }

    public synchronized void setException(Exception e) {
        error = e;
        done = true;
        for (OnCompleteListener<T> l : complete) l.onComplete(this);
        for (OnFailureListener l : failure) l.onFailure(e);
    }

    public boolean isSuccessful() {
        return done && ok;
    }

    /**
     * Gives the stored value even when the task failed or is still pending, where Play Core's
     * getResult throws.
     */
    public T getResult() {
        return result;
    }

    public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (done) listener.onComplete(this);
        else complete.add(listener);
        return this;
    }

    /**
     * The executor is ignored; Play Core runs listeners through it.
     */
    public synchronized Task<T> addOnFailureListener(Executor executor, final OnFailureListener listener) {
        if (done && !ok) listener.onFailure(error);
        else if (!done) failure.add(listener);
        return this;
    }

    public synchronized Task<T> addOnFailureListener(Executor executor, final FailureCallback listener) {
        return addOnFailureListener(executor, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }
}
