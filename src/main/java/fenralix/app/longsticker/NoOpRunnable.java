package fenralix.app.longsticker;

/**
 * A Runnable that does nothing, for callers that need a task but have nothing to run.
 */
public class NoOpRunnable implements Runnable {
    public NoOpRunnable() {
    }

    /** Posted when an SNS thumbnail download ends; the task already refreshed the screen. */
    public NoOpRunnable(LongStickerSelectImageActivity.ImageDownloader task) {
    }

    @Override
    public void run() {
        return;
    }
}
