/*
 * A Runnable that takes an image download task at construction but keeps no reference to it; run
 * performs no work.
 */
package fenralix.app.sticker;

public class StickerSelectImageTask implements Runnable {

    public StickerSelectImageTask(final StickerSelectImageActivity.ImageDownloadTask task) {
    }

    @Override
    public void run() {



        return;
    }
}
