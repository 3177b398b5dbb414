/*
 * A Runnable that ignores its download task and does nothing.
 */
package fenralix.app.galrilio.simplebook;

public class EmptyTask implements Runnable {

    public EmptyTask(GalriLioSelectImageActivity.ImageDownloadTask task) {
    }

    @Override
    public void run() {
    }
}
