/*
 * Static helper that asks AppUtils for the server address and then hands back a new, empty list of
 * any element type.
 */
package app.common;

import android.content.Context;

import java.util.ArrayList;

import app.render.AppUtils;

/** Starts a product list: the server address is settled first, and the list starts empty. */
public final class ParamHolder {
    private ParamHolder() {
    }

    public static <T> ArrayList<T> createProductList(Context context) {
        AppUtils.getServerUrl(context);
        return new ArrayList<>();
    }
}
