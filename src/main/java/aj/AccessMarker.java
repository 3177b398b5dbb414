/*
 * The private constructor allows no instances, so null is the only value this type can take.
 */
package aj;

/**
 * The marker type of the order-detail task's constructor argument; callers pass null, it carries
 * nothing.
 */
public final class AccessMarker {
    private AccessMarker() {
    }
}
