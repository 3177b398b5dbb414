/*
 * Runnable that keeps nothing from the given ImageDownloadTask and does nothing when run.
 */
package fenralix.app.gallery;

public class DuplicationZoomRunnable implements Runnable {

	public DuplicationZoomRunnable(ImageZoomViewerDuplicationActivity.ImageDownloadTask task)
	{
	}

    public void run()
    {
    }

}
