/*
 * Runnable holding a theme download task; running it tells that task's activity's theme adapter
 * that its data changed, so the theme list redraws.
 */
package fenralix.app.photobook;

public class ThemeNotifyRunnable implements Runnable
{
	public final PhotoBookThemeMainActivity.ThemeDownloadTask owner;
	
	public ThemeNotifyRunnable(PhotoBookThemeMainActivity.ThemeDownloadTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.activity.themeAdapter.notifyDataSetChanged();
	}
}
