/*
 * Starts one thread per call that invokes the block with the scope and null. The context, start,
 * flags and marker arguments are ignored.
 */
package app.printsquare;

import cf.CoroutineScope;
import kotlin.jvm.functions.Function2;

/** Launches a job: the block runs once on a new background thread with the scope. */
public class JobLauncher {
    public static Thread launch(final CoroutineScope scope, Object context, int start, final Function2<Object, Object, Object> block, int flags, Object marker) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The block's return value is discarded, and an exception it throws ends only this
                // thread.
                block.invoke(scope, null);
            }
        });
        t.start();
        // Returns the thread already started, so a caller can join it.
        return t;
    }
}
