/*
 * Runnable that, when run, makes the file copy task's activity rebuild its pages through
 * buildPages().
 */
package fenralix.app.cydavo;

public class SelectImageRefreshRunnable implements Runnable {

	public final CydaVoSelectImageActivity.FileCopyTask owner;
	
	public SelectImageRefreshRunnable(CydaVoSelectImageActivity.FileCopyTask owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.activity.buildPages();
	}
  
}
