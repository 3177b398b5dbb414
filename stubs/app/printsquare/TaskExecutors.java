// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package app.printsquare;

public final class TaskExecutors {
    /** Runs each task at once on the calling thread. */
    public static final TaskExecutor direct = new TaskExecutor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };
}
