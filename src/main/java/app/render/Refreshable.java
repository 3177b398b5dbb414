/*
 * A contract with a single no-argument refresh callback. What refreshing does is left to each
 * implementer.
 */
package app.render;

public interface Refreshable {
    void refresh();
}
