/*
 * Base element holding an integer type code that subclass constructors set.
 */
package app.model;

public class BaseElement {
    public int type;
}
