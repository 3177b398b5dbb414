// Stand-in for Google Play services' advertising id client: no registry that this build reaches serves it; only the
// members the project calls. No advertising id is available here.
package com.google.android.gms.ads.identifier;

public class AdvertisingIdClient {
    public static class Info {
        public final String id;
        public final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    /** Google Play services is not on this device, so no advertising id can be read (SERVICE_MISSING). */
    public static Info getAdvertisingIdInfo(android.content.Context context)
            throws com.google.android.gms.common.GooglePlayServicesNotAvailableException {
        // Throws on any thread; the real client also rejects main-thread calls with
        // IllegalStateException.
        throw new com.google.android.gms.common.GooglePlayServicesNotAvailableException(1);
    }
}
