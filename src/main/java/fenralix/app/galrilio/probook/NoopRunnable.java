/*
 * A Runnable that does nothing when run and keeps nothing from its constructor.
 */
package fenralix.app.galrilio.probook;

public class NoopRunnable implements Runnable {

    public NoopRunnable(GalriLioSelectImageActivity.FileCopyTask fileCopyTask) {

    }

    @Override
    public void run() {

    }
}
