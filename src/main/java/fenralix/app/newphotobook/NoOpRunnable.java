/*
 * Runnable whose run does nothing; its constructor ignores the task argument.
 */
package fenralix.app.newphotobook;

public class NoOpRunnable implements Runnable {

    public NoOpRunnable(final PhotoBookSelectImageActivity.DownloadPhotoTask downloadPhotoTask) {
    }

    @Override
    public void run() {
    }
}
