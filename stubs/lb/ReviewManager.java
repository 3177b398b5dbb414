// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package lb;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.review.ReviewInfo;

import ob.Task;

/** The review manager: requestReviewFlow() asks for a review flow; with no store service there is none to show. */
public class ReviewManager {
    public final ReviewService service;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ReviewManager(ReviewService service) {
        this.service = service;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Task<ReviewInfo> task = new Task<ReviewInfo>();
        // Completes at once; Play Core asks the Play Store service and completes later.
        task.setResult(new ReviewInfo(null));
        return task;
    }
}
