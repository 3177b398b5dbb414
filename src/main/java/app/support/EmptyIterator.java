/*
 * An iterator that is always exhausted.
 */
package app.support;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An iterator over nothing. */
public class EmptyIterator implements Iterator<Object> {
    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        // Throws as the Iterator contract requires after hasNext is false. remove keeps the
        // interface default, which throws UnsupportedOperationException.
        throw new NoSuchElementException();
    }
}
