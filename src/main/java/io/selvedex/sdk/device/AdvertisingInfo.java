/*
 * Holds the advertising id read from the device together with its opt-out flag in an immutable
 * result; AdSettings uses it to choose the install id.
 */
package io.selvedex.sdk.device;

/** The advertising id as read from the device. */
public final class AdvertisingInfo {

    /** The ad id (null when none could be read) and whether the user opted out of ad tracking. */
    public static final class AdvertisingIdResult {
        public final String adId;
        public final boolean adIdOptOut;

        public AdvertisingIdResult(String adId, boolean adIdOptOut) {
            this.adId = adId;
            this.adIdOptOut = adIdOptOut;
        }
    }
}
