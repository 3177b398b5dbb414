/*
 * Runnable that keeps nothing from the given DownloadTask and does nothing when run.
 */
package fenralix.app.gallery;

public class ZoomPageRunnable implements Runnable {

	public ZoomPageRunnable(ImageZoomViewerActivity.DownloadTask task)
	{
	}

    public void run()
    {
    }

}
