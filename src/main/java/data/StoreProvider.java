/*
 * A factory that cannot be instantiated.
 */
package data;

import android.content.Context;

import app.cart.CartStore;

/** Hands out the cart database, opened. */
public final class StoreProvider {
    private StoreProvider() {
    }

    public static CartStore get(Context context) {
        // Each call creates and opens a new CartStore, and the caller takes over closing it.
        CartStore store = new CartStore(context);
        store.open();
        return store;
    }
}
