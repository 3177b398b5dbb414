// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs queued tasks one at a time while its state is 1 (running). */
public class TaskQueue {
    public final ArrayDeque<QueuedTask> pending = new ArrayDeque<>();
    public Future<?> currentFuture;
    public int state = 1;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public synchronized void runNext() {
        if (currentFuture != null) return;
        QueuedTask next = pending.pollFirst();
        if (next != null) currentFuture = executor.submit(next);
    }
}
