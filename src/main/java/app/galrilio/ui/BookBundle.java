/*
 * Serializable holder that carries a list of book data and a list of page items together, storing
 * the lists it is given.
 */
package app.galrilio.ui;

import java.io.Serializable;
import java.util.ArrayList;

import fenralix.app.galrilio.BookData;

public class BookBundle implements Serializable {
    public ArrayList<BookData> books;
    public ArrayList<PageItem> items;

    public BookBundle(ArrayList<BookData> books,
                      ArrayList<PageItem> items) {

        this.books = books;
        this.items = items;
    }
}
