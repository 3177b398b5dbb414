/*
 * Reloads the plain cart list of the activity held by its owner; CartLogoutCallback posts it to
 * the UI thread.
 */
package app.network;

import fenralix.app.CartActivity;

public final class CartRefreshRunnable implements Runnable {

    public final CartLogoutCallback owner;

    public CartRefreshRunnable(CartLogoutCallback cartLogoutCallback) {
        this.owner = cartLogoutCallback;
    }

    @Override
    public final void run() {
        CartActivity cartActivity = this.owner.activity;
        int i = CartActivity.defaultCode;
        cartActivity.loadCart();
    }
}
