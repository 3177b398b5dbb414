package fenralix.app.longsticker;

/**
 * A Runnable that does nothing, for callers that need a task but have nothing to run.
 */
public class NoOpRunnable implements Runnable {
    @Override
    public void run() {
        return;
    }
}
