// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package ob;

import java.util.concurrent.Executor;

/** Runs task listeners at once, on the calling thread (MAIN_THREAD: the app calls it from the main thread). */
public class TaskExecutors {
    public static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    };
}
