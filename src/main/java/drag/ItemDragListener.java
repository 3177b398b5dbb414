/*
 * Callback interface with a start call and an end call, each given a view, a position and an id.
 */
package drag;

import android.view.View;

/** Told when the user starts and ends dragging an item of a list. */
public interface ItemDragListener {
    void onDragStarted(View view, int position, int id);

    void onDragEnded(View view, int position, int id);
}
