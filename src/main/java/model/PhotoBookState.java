/*
 * A serializable type with no state of its own. Its fixed serialVersionUID lets instances saved
 * earlier still deserialize while the class keeps that shape.
 */
package model;

import java.io.Serializable;

/**
 * Product-making state of a new photo book that the make screen keeps in a static field and the
 * edit screen hands to the cart store with the book when it saves it.
 */
public class PhotoBookState implements Serializable {
    public static final long serialVersionUID = 1L;
}
