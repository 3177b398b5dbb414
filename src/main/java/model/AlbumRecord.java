/*
 * Extends app.model.Book with a photos list that starts empty rather than null.
 */
package model;

import java.util.ArrayList;

import app.print.PhotoInfo;

/** A photo mug order as the cart keeps it: the mug's book (its design file in path) and the photos placed on it. */
public class AlbumRecord extends app.model.Book {
    public ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
}
