/*
 * Implements ServiceCallback through a constructor that ignores its upload task. It also offers
 * static helpers that build strings, open a CartStore for the coupon screen and log touch
 * coordinates.
 */
package app.network;

import android.util.Log;
import android.view.MotionEvent;

import app.belrarel.ServiceCallback;

import app.cart.CartStore;

import fenralix.app.CouponApplyActivity;

import app.upload.UploadDialog;

public final class CouponTouchUtils implements ServiceCallback {
    public CouponTouchUtils(UploadDialog.UploadTask uploadTask) {
    }

    public static String appendWithSeparator(StringBuilder sb, Object obj, String str) {
        sb.append(obj);
        sb.append(str);
        // Puts the separator last and also leaves the caller's builder extended.
        return sb.toString();
    }

    public static CartStore createCouponHelper(CouponApplyActivity couponApplyActivity) {
        CartStore cartStore = new CartStore(couponApplyActivity);
        // open runs before the store is returned, so callers get an opened store.
        cartStore.open();
        return cartStore;
    }

    public static void logTouchCoordinates(MotionEvent motionEvent, StringBuilder sb, String str, String str2) {
        sb.append(motionEvent.getX());
        sb.append(str);
        sb.append(motionEvent.getY());
        // Logs x, then the separator, then y at error level; a comma separator gives 12.0,34.5.
        Log.e(str2, sb.toString());
    }
}
