/*
 * Pairs a FutureTask with a cancellation flag that starts false. The FutureTask runs its work at
 * most once.
 */
package app.taskloader;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One background load: the future that runs it and the flag its work checks once the load is
 * cancelled without interrupting it.
 */
public class TaskRunner {
    /**
     * Cancelling the future with false does not interrupt running work, so the work has to poll
     * this flag to stop early.
     */
    public final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    public final FutureTask<Object> future;

    public TaskRunner(Callable<Object> work) {
        this.future = new FutureTask<Object>(work);
    }
}
