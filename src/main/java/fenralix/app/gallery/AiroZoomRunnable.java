/*
 * Runnable that keeps nothing from the given FileCopyTask and does nothing when run.
 */
package fenralix.app.gallery;

public class AiroZoomRunnable implements Runnable {

	public AiroZoomRunnable(ImageZoomViewerAiroActivity.FileCopyTask task)
	{
	}

    public void run()
    {
    }

}
