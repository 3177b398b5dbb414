// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package ads;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.printsquare.ListenableTask;
import app.printsquare.TaskLogger;

/** Runs when a task is done: a task that failed has its error logged. */
public class ListenerTask implements Runnable {
    public final ListenableTask task;
    public final TaskLogger logger;
    public final int kind;

    public ListenerTask(ListenableTask task, TaskLogger logger, int kind) {
        this.task = task;
        this.logger = logger;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (task instanceof Future) {
            try {
                ((Future<?>) task).get();
            } catch (ExecutionException e) {
                logger.log(e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
