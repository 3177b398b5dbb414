// Stand-in for the AdBrix ad-tracking SDK (an ad service, not rebuilt): events go nowhere.
package com.igaworks.v2.core;

import android.util.Log;

public final class AbxCommon {
    private AbxCommon() {
    }

    public static void signUp(AdBrixRm.CommonSignUpChannel channel, AdBrixRm.CommonProperties.SignUp signUp) {
        Log.d("AdBrix", "signUp " + channel);
    }
}
