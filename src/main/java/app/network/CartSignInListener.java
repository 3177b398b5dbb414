/*
 * Holds the cart activity for a product copy listener; CartSendInfoRunnable reaches the activity
 * through this holder.
 */
package app.network;

import app.render.ProductCopyTask;

import fenralix.app.CartActivity;

public class CartSignInListener implements ProductCopyTask.CopyTaskListener {

    public final CartActivity activity;

    public CartSignInListener(CartActivity cartActivity) {
        this.activity = cartActivity;
    }
}
