// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package ob;

/** Told when a task fails. */
public interface OnFailureListener {
    void onFailure(Exception exception);
}
