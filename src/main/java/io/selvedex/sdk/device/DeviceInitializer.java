/*
 * Writes the device identifiers derived from an advertising id result into AdSettings, then queues
 * a realtime sync task on the SDK executor. The adid is written only when none is stored yet. The
 * gaid, ad id opt-out flag and igaw id are overwritten on every call. The data provider is kept as
 * a DeviceInitCallback and cast back to DeviceDataProvider to reach its provider context and
 * device snapshot.
 */
package io.selvedex.sdk.device;

import android.text.TextUtils;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.ConfigKey;
import io.selvedex.sdk.dataprovider.DeviceDataProvider;
import io.selvedex.sdk.dataprovider.ProviderContext;
import io.selvedex.sdk.dataprovider.RealtimeSyncTask;
import io.selvedex.sdk.state.DeviceSnapshot;
import io.selvedex.sdk.tracking.SelvedexComponents;

/**
 * Stores the device identifiers taken from the advertising id result, then starts the data provider work.
 */
public final class DeviceInitializer {
    public final AdSettings storage;
    /**
     * Declared as DeviceInitCallback but assigned a DeviceDataProvider. The cast in
     * initDeviceIdentifiers relies on that.
     */
    public final DeviceInitCallback dataProvider;

    public DeviceInitializer(AdSettings storage, DeviceDataProvider dataProvider) {
        this.storage = storage;
        this.dataProvider = dataProvider;
    }

    public final void initDeviceIdentifiers(final AdvertisingInfo.AdvertisingIdResult advertisingIdResult) {
        // adid: only set when none is stored yet; falls back to the uuid
        if (TextUtils.isEmpty(this.storage.store.getString(ConfigKey.STRING_ADID, null))) {
            String adid = null;
            // A valid advertising id wins. Otherwise the stored uuid is used with a "uuid:"
            // prefix, so uuid "abc" becomes "uuid:abc". If neither exists, null is written.
            if (AdSettings.isValidAdId(advertisingIdResult)) {
                adid = advertisingIdResult.adId;
            } else {
                String uuid = this.storage.store.getString(ConfigKey.STRING_UUID, null);
                if (uuid != null) {
                    adid = "uuid:".concat(uuid);
                }
            }
            this.storage.put(ConfigKey.STRING_ADID, adid, true);
        }

        // gaid: empty when missing or zeroed
        String gaid = advertisingIdResult.adId;
        // Both a null id and this exact literal are stored as an empty string, so the stored gaid
        // is never null.
        if (gaid == null || gaid.equals("00000000-0000-0000-0000-000000000000")) {
            gaid = "";
        }
        this.storage.put(ConfigKey.STRING_GAID, gaid, true);

        // ad id opt-out
        this.storage.put(ConfigKey.BOOLEAN_AD_ID_OPT_OUT, advertisingIdResult.adIdOptOut, true);

        // igawid
        this.storage.put(ConfigKey.STRING_IGAW_ID, this.storage.getIgawId(advertisingIdResult), true);

        // This cast succeeds because the constructor only accepts a DeviceDataProvider for this
        // field.
        DeviceDataProvider provider = (DeviceDataProvider) this.dataProvider;
        AbxLog.d("\ud504\ub85c\ubc14\uc774\ub354 \ucd08\uae30\ud654\uc5d0 \uc131\uacf5\ud588\uc2b5\ub2c8\ub2e4.-io.selvedex.sdk.data.dataprovider.DeviceRealtimeDataProvider",
                true);
        ProviderContext providerContext = provider.providerContext;
        DeviceSnapshot snapshot = provider.deviceSnapshot;
        ((SelvedexComponents) providerContext.components).executor.execute(new RealtimeSyncTask(providerContext, snapshot));
    }
}
