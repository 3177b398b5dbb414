// Stand-in for the Kakao ad tracker entry point (an ad service, not rebuilt): it only remembers that it was set up.
package com.kakao.ad.tracker;

import android.content.Context;

public class KakaoAdTracker {
    private static final KakaoAdTracker instance = new KakaoAdTracker();
    private static boolean initialized;
    private String trackId;

    public static KakaoAdTracker getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public void init(Context context, String trackId) {
        this.trackId = trackId;
        initialized = true;
    }
}
