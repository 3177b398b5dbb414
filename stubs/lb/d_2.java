// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package lb;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import ob.k_2;

/** Completes the launch task when the review screen reports back. */
public class d_2 extends ResultReceiver {
    public final k_2<Void> source;

    public d_2(Handler handler, k_2<Void> source) {
        super(handler);
        this.source = source;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        source.a.f(null);
    }
}
