/*
 * Declares every callback with an empty default body, so an implementer overrides only the events
 * its list reports and the rest do nothing.
 */
package app.draglist;

/**
 * Told by a drag-sortable list when an item was moved or removed. The lists use several names
 * for the two events; each receiver handles the ones it is given.
 */
public interface ListMoveCallback {
    default void moveItem(int from, int to) {
    }

    default void removeItem(boolean removed, int position) {
    }

    default void onItemMoved(int from, int to) {
    }

    default void onItemRemoved(boolean removed, int position) {
    }

    default void onMove(int from, int to) {
    }

    default void onRemove(boolean removed, int position) {
    }

    default void onItemSettled(boolean moved, int position) {
    }
}
