/*
 * Wraps an EventDispatcher to store config entries and derives an install id. That id is the
 * advertising id when it is usable; otherwise it is a random UUID kept in the store, so later
 * calls reuse it.
 */
package io.selvedex.sdk.device;

import java.util.UUID;

import io.selvedex.sdk.config.ConfigEntry;
import io.selvedex.sdk.config.ConfigKey;
import io.selvedex.sdk.event.EventDispatcher;

/** The settings store that DeviceInitializer writes the device identifiers to. */
public final class AdSettings {
    public final EventDispatcher store;

    public AdSettings(EventDispatcher store) {
        this.store = store;
    }

    public void put(ConfigKey key, Object value, boolean persist) {
        // Every entry is tagged with 5 and this class's name, and persist is passed through
        // unchanged.
        store.put(new ConfigEntry(key, value, 5, AdSettings.class.getName(), persist));
    }

    /** A usable ad id is present and not the all-zero id of an opted-out device. */
    public static boolean isValidAdId(AdvertisingInfo.AdvertisingIdResult result) {
        return result != null && result.adId != null && !result.adId.isEmpty()
                && !result.adId.equals("00000000-0000-0000-0000-000000000000");
    }

    /** The install id: the ad id when valid, else the stored uuid (made once). */
    public String getIgawId(AdvertisingInfo.AdvertisingIdResult result) {
        // Only adId is checked here; adIdOptOut plays no part in the choice.
        if (isValidAdId(result)) {
            return result.adId;
        }
        String uuid = store.getString(ConfigKey.STRING_UUID, null);
        // The first call without a valid ad id creates and persists the UUID, and later calls read
        // back the same value.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            put(ConfigKey.STRING_UUID, uuid, true);
        }
        return uuid;
    }
}
