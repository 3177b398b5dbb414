// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package ob;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * A task's result: f(result) completes it, g(e) fails it; a() adds a completion listener,
 * b() a failure listener; d() tells success and c() gives the result.
 */
public class o_2<T> {
    private boolean done, ok;
    private T result;
    private Exception error;
    private final ArrayList<a_2<T>> complete = new ArrayList<a_2<T>>();
    private final ArrayList<b_2> failure = new ArrayList<b_2>();

    public synchronized void f(T value) {
        result = value;
        ok = true;
        done = true;
        for (a_2<T> l : complete) l.a(this);
    }

    public synchronized void g(Exception e) {
        error = e;
        done = true;
        for (a_2<T> l : complete) l.a(this);
        for (b_2 l : failure) l.onFailure(e);
    }

    public boolean d() {
        return done && ok;
    }

    public T c() {
        return result;
    }

    public synchronized o_2<T> a(a_2<T> listener) {
        if (done) listener.a(this);
        else complete.add(listener);
        return this;
    }

    public synchronized o_2<T> b(Executor executor, final b_2 listener) {
        if (done && !ok) listener.onFailure(error);
        else if (!done) failure.add(listener);
        return this;
    }

    public synchronized o_2<T> b(Executor executor, final FailureCallback listener) {
        return b(executor, new b_2() {
            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }
}
