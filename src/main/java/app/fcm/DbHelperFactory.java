/*
 * Zero-argument function that builds a CartStore for the given Context; FCMMessageDialog wraps it
 * in a lazy delegate, so only the first getDbHelper call creates one.
 */
package app.fcm;

import android.content.Context;

import app.cart.CartStore;

public final class DbHelperFactory extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final Context context;

    @Override
    public Object invoke() {
        return new CartStore(context);
    }

    public DbHelperFactory(Context context) {
        super(0);
        this.context = context;
    }
}
