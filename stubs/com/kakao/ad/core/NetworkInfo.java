// Stand-in for the Kakao ad tracker SDK (an ad service, not rebuilt; no registry serves it): only the members the copied tracker code calls.
package com.kakao.ad.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

/** Carrier and network type of the device. */
public final class NetworkInfo {
    public static final NetworkInfo INSTANCE = new NetworkInfo();

    private NetworkInfo() {
    }

    public String getCarrier() {
        Context c = AppContext.INSTANCE.getContext();
        if (c == null) return null;
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    /** The ConnectivityManager type of the active network, or null when offline. */
    @SuppressWarnings("deprecation")
    public Integer getNetworkType() {
        Context c = AppContext.INSTANCE.getContext();
        if (c == null) return null;
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info == null || !info.isConnected() ? null : info.getType();
        } catch (SecurityException e) {
            return null;
        }
    }
}
