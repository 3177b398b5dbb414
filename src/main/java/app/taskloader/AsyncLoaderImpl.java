/*
 * A TaskLoader subclass that adds the two TaskRunner slots; both start null.
 */
package app.taskloader;

import android.content.Context;

/**
 * The loader whose load runs as a TaskRunner: task is the running load, cancellingTask the one
 * TaskLoader.cancelLoad is waiting to see end.
 */
public class AsyncLoaderImpl<D> extends TaskLoader<D> {
    public TaskRunner task;
    public TaskRunner cancellingTask;

    public AsyncLoaderImpl(Context context) {
        super(context);
    }
}
