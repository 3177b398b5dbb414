// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package lb;

import android.content.Context;

/** The connection to the store's review service (none here). */
public class ReviewService {
    public final Context context;

    public ReviewService(Context context) {
        this.context = context;
    }
}
