/*
 * Each call gives a new, empty StringBuilder; the activity and item arguments are not read.
 */
package util;

import android.app.Activity;

import app.model.OrderItem;

/**
 * Starts the text of a cart row's price line. The row's activity and item are handed in with it;
 * the builder starts empty, and ExitTaskMarker.formatText writes the amount into it.
 */
public final class PriceTextBuilder {

    private PriceTextBuilder() {
    }

    public static StringBuilder build(Activity activity, OrderItem item) {
        return new StringBuilder();
    }
}
