package fenralix.app.galrilio;

public class NoOpRunnable implements Runnable {
    public NoOpRunnable(GalriLioSelectImageActivity.ImageCopyTask task) {
    }

    @Override
    public void run() {
    }
}
