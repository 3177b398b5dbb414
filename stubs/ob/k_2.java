// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package ob;

/** Makes a task (a) that its owner completes later. */
public class k_2<T> {
    public final o_2<T> a = new o_2<T>();
}
