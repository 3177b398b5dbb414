package app.gif;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Handler on the main looper: a message code of -1 invalidates the drawable,
 * any other code is passed on to the drawable's frame listeners.
 */
public class GifFrameHandler extends Handler {

	public final WeakReference<GifDrawable> drawableRef;

	public GifFrameHandler(GifDrawable gifDrawable) {
		// Bound to the main looper, so frame callbacks and invalidation run on the UI thread
		// whatever thread sends the message.
		super(Looper.getMainLooper());
		// Held weakly so pending messages do not keep the drawable alive; once it is collected,
		// messages are ignored.
		drawableRef = new WeakReference<>(gifDrawable);
	}

	@Override
	public void handleMessage(Message msg) {
		final GifDrawable gifDrawable = drawableRef.get();
		if (gifDrawable == null) {
			return;
		}
		// A code of -1 is reserved for invalidation, so a frame index of -1 never reaches the
		// listeners.
		if (msg.what == -1) {
			gifDrawable.invalidateSelf();
		} else {
			for (FrameListener frameListener : gifDrawable.B) {
				frameListener.onFrame(msg.what);
			}
		}
	}
}
