/*
 * Gives out a new EmptyIterator on every call, so every loop over it ends at once.
 */
package app.support;

import java.util.Iterator;

/** An iterable over nothing. */
public class EmptyIterable implements Iterable<Object> {
    @Override
    public Iterator<Object> iterator() {
        return new EmptyIterator();
    }
}
