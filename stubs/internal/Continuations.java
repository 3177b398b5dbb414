// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

import tasks.Continuation;
import tasks.Task;

/** Shared continuations. */
public final class Continuations {
    /** Hands the finished task on as it is. */
    public static final Continuation RESULT_CONTINUATION = new Continuation() {
        @Override
        public Object then(Task task) {
            return task;
        }
    };
}
