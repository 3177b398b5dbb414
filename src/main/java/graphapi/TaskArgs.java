/*
 * The private constructor means no instance can exist, so null is the only value.
 */
package graphapi;

/**
 * Marker type of the canvas gallery's AutoSelectTask constructor; callers pass null and it
 * carries nothing.
 */
public final class TaskArgs {
    private TaskArgs() {
    }
}
