/*
 * A Runnable that keeps nothing from its worker and does nothing when run.
 */
package fenralix.app.output;

public class IdleRunnable implements Runnable {
    public IdleRunnable(OutputSelectDuplicationImageActivity.Worker worker) {
    }

    @Override
    public void run() {
    }
}
