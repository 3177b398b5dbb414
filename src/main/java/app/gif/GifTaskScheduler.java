/*
 * Single-thread scheduled executor, created lazily as one shared instance through its holder
 * class, that silently drops any task it rejects.
 */
package app.gif;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public final class GifTaskScheduler extends ScheduledThreadPoolExecutor {
	public static final int DEFAULT_FLAG = 0;

	private GifTaskScheduler() {
		super(1, new ThreadPoolExecutor.DiscardPolicy());
	}

	public static final class InstanceHolder {
		public static final GifTaskScheduler INSTANCE = new GifTaskScheduler();
	}
}
