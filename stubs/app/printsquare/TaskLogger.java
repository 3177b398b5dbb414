// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package app.printsquare;

import android.util.Log;

/** Logs the failure of a task under a name. */
public class TaskLogger {
    public final String name;

    public TaskLogger(String name) {
        this.name = name;
    }

    public void log(Throwable error) {
        Log.w("TaskLogger", name, error);
    }
}
