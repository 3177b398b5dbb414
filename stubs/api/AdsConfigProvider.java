// Stand-in for the marketing/ad API the app reports to (an ad service, not rebuilt; the code names no address for it):
// there is no banner to show, and cart reports are only written to the log.
package api;

import android.util.Log;

import app.model.AdsInfo;
import app.model.CartRequest;

public final class AdsConfigProvider {
    private AdsConfigProvider() {
    }

    /** The ad banner and its link; both empty, since no ad service answers here. */
    public static AdsInfo getAdsInfo() {
        return new AdsInfo();
    }

    /** Reports the cart of the signed-in user. */
    public static void send(CartRequest request) {
        Log.d("AdsConfigProvider", "cart report not sent: no ad service");
    }
}
