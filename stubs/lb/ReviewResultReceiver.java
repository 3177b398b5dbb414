// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package lb;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import ob.TaskCompletionSource;

/** Completes the launch task when the review screen reports back. */
public class ReviewResultReceiver extends ResultReceiver {
    public final TaskCompletionSource<Void> source;

    public ReviewResultReceiver(Handler handler, TaskCompletionSource<Void> source) {
        super(handler);
        this.source = source;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        source.task.setResult(null);
    }
}
