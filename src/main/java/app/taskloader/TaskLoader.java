/*
 * A loader keeps an id and lifecycle flags, and it can cancel its running task. cancelLoad casts
 * itself to AsyncLoaderImpl. When a task exists, it flags the content as changed if the loader has
 * not started. If no cancellation is pending, it sets the runner's cancel flag and cancels the
 * future without interrupting. A successful cancel is recorded in cancellingTask. In every case
 * the current task is cleared.
 */
package app.taskloader;

import android.content.Context;

import androidx.activity.MetalFrameCatalog;
import androidx.recyclerview.widget.CountLabels;

public class TaskLoader<D> {
    public int      id;
    public OnLoadCanceledListener<D> listener;
    public boolean  started   = false;
    public boolean  abandoned = false;
    /**
     * It starts true, so a new loader counts as having changed content.
     */
    public boolean  contentChanged = true;
    public boolean  reset     = false;

    public TaskLoader(Context context) {context.getApplicationContext();}

    public interface OnLoadCanceledListener<D> { }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        MetalFrameCatalog.appendIdentity(this, sb);
        sb.append(" id=");
        return CountLabels.appendCount(sb, this.id, "}");
    }

    public boolean cancelLoad() {
        // Any instance that is not an AsyncLoaderImpl makes this cast throw ClassCastException.
        AsyncLoaderImpl loader = (AsyncLoaderImpl) this;
        boolean cancelled = false;
        if (loader.task != null) {
            // A cancel before start marks the loader content as changed.
            if (!loader.started) {loader.contentChanged = true;}
            // Only cancel the running task when no other task is already being cancelled.
            if (loader.cancellingTask == null) {

                TaskRunner runner = loader.task;

                runner.cancelFlag.set(true);
                // Passing false lets an already running body finish, and cancel returns false if
                // the future has already completed or been cancelled.
                cancelled = runner.future.cancel(false);
                if (cancelled) {loader.cancellingTask = loader.task;}
            }
            // The task is cleared even when the cancel failed or another cancellation was pending.
            loader.task = null;
        }
        return cancelled;
    }
}
