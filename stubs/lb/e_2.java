// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package lb;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.review.ReviewInfo;

import ob.o_2;

/** The review manager: a() asks for a review flow; with no store service there is none to show. */
public class e_2 {
    public final h_2 service;
    public final Handler b = new Handler(Looper.getMainLooper());

    public e_2(h_2 service) {
        this.service = service;
    }

    public o_2<ReviewInfo> a() {
        o_2<ReviewInfo> task = new o_2<ReviewInfo>();
        task.f(new ReviewInfo(null));
        return task;
    }
}
