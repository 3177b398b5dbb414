/*
 * Runnable whose run does nothing; the constructor argument is ignored.
 */
package fenralix.app.galrilio;

public class NoOpRunnable implements Runnable {
    public NoOpRunnable(Object task) {
    }

    @Override
    public void run() {
    }
}
