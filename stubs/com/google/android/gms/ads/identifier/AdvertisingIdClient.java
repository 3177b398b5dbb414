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
}
