/*
 * Builds tracking payloads for app events and passes them to an EventSender, tagged with the track
 * id, app identity, device and network state, and the saved install referrer. The constructor
 * registers an AppContext observer. Once that observer reports true, it sends a one-time
 * AppInstall and an AppLaunch, and starts an install referrer fetch whose result ReferrerSaver
 * stores in TrackerPrefs. Purchase results pass through InAppPurchaseHelper and return as
 * InAppPurchase events. Every event ends in track, which waits for AdIdCache's advertising id
 * before assembling the Tracker.
 */
package com.kakao.ad.adid;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.kakao.ad.billing.InAppPurchaseHelper;
import com.kakao.ad.core.AppContext;
import com.kakao.ad.core.NetworkInfo;
import com.kakao.ad.common.PrefsStore;
import com.kakao.ad.common.json.AppInstall;
import com.kakao.ad.common.json.AppLaunch;
import com.kakao.ad.common.json.Device;
import com.kakao.ad.common.json.Event;
import com.kakao.ad.common.json.InAppPurchase;
import com.kakao.ad.common.json.Page;
import com.kakao.ad.common.json.Sdk;
import com.kakao.ad.common.json.Site;
import com.kakao.ad.common.json.Tracker;

public final class AdTracker {

    /**
     * One shared preferences view that the observer, track and ReferrerSaver all use, so every
     * tracker instance sees the same install and referrer flags.
     */
    public static final TrackerPrefs PREFS = new TrackerPrefs();

    private static final String SDK_TYPE = "AA";

    /**
     * Track id, identifier and app version are captured once here and copied into every Tracker
     * built by track.
     */
    private final String trackId;
    private final String identifier;
    private final String appVersion;
    private final EventSender sender;

    public AdTracker(String trackId) {
        this.trackId = trackId;
        AppContext appContext = AppContext.INSTANCE;
        identifier = appContext.getIdentifier();
        String version = appContext.getAppVersion();
        // A null or blank version becomes UNKNOWN, so appVersion is never null or blank.
        if (version == null || kotlin.text.StringsKt.isBlank(version)) {
            version = "UNKNOWN";
        }
        appVersion = version;
        sender = new EventSender();

        appContext.addObserver((observer, installed) -> {
            if ((Boolean) installed) {
                ((AppStateObserver) observer).dispose();

                // The installed flag is set before AppInstall is sent, so any later true callback
                // sees it and sends only AppLaunch.
                TrackerPrefs prefs = PREFS;
                if (!prefs.getInstalled()) {
                    prefs.setInstalled(true);
                    sendEvent(new AppInstall());
                }

                sendEvent(new AppLaunch());

                // The fetch repeats on each such callback until ReferrerSaver marks the referrer
                // as checked, which happens only when the fetcher invokes it.
                if (!prefs.getReferrerChecked()) {
                    InstallReferrerFetcher.Companion.fetch(ReferrerSaver.INSTANCE);
                }
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    private Context getContext() {
        return AppContext.INSTANCE.getContext();
    }

    public final void trackPurchase(Intent resultData) {
        // Each InAppPurchase the helper produces is sent through track like any other event.
        InAppPurchaseHelper.INSTANCE.handleResult(getContext(), resultData, it -> {
            sendEvent((InAppPurchase) it);
            return kotlin.Unit.INSTANCE;
        });
    }

    public final void trackPurchase(String resultData) {
        InAppPurchaseHelper.INSTANCE.handlePurchaseData(getContext(), resultData, it -> {
            sendEvent((InAppPurchase) it);
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * The Tracker is assembled inside the AdIdCache callback, so the referrer, carrier and network
     * are read when the id lookup answers, not when track was called.
     */
    public final void track(final Event event) {
        AdIdCache.INSTANCE.fetchAdId(getContext(), (id, limited) -> {
            String advertisingId = (String) id;
            boolean limitAdTracking = (Boolean) limited;

            // if the advertising id is null, send blank uuid(zeroed)
            // id 를 가져오지 못 했거나, ld가 차단된 경우
            EventSender eventSender = sender;
            Tracker tracker = new Tracker();

            tracker.track_id = trackId;

            Site site = new Site();
            site.identifier = identifier;
            site.app_version = appVersion;
            tracker.site = site;

            Sdk sdk = new Sdk();
            sdk.type = SDK_TYPE;
            sdk.version = "0.3.9";
            tracker.sdk = sdk;

            Device device = new Device();
            // With limited ad tracking the id is dropped and dnt is Y; otherwise a missing id
            // becomes the zeroed placeholder, so ad_id is never null when dnt is N.
            if (limitAdTracking) {
                device.dnt = "Y";
                tracker.ad_id = null;
            } else {
                device.dnt = "N";
                tracker.ad_id = advertisingId == null ? "00000000-0000-0000-0000-000000000000" : advertisingId;
            }

            NetworkInfo networkInfo = NetworkInfo.INSTANCE;
            String carrier = networkInfo.getCarrier();
            if (carrier == null || kotlin.text.StringsKt.isBlank(carrier)) {
                carrier = "UNKNOWN";
            }
            device.carrier = carrier;

            // A null type means OFFLINE, any mobile type is reported as 3G, and every type other
            // than Wi-Fi or mobile is UNKNOWN.
            Integer networkType = networkInfo.getNetworkType();
            String network;
            if (networkType == null) {
                network = "OFFLINE";
            } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                network = "WIFI";
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                network = "3G";
            } else {
                network = "UNKNOWN";
            }
            device.network = network;
            tracker.device = device;

            // The simple class name becomes the event code; for example, an AppLaunch instance
            // yields AppLaunch, so renaming an event class changes what is reported.
            tracker.event_code = event.getClass().getSimpleName();
            tracker.params = event;

            // Page is attached only once a non-blank referrer has been saved.
            String referrer = PREFS.getReferrer();
            if (referrer != null && !kotlin.text.StringsKt.isBlank(referrer)) {
                Page page = new Page();
                page.ref_url = referrer;
                tracker.page = page;
            }

            eventSender.send(tracker);
            return kotlin.Unit.INSTANCE;
        });
    }

    private void sendEvent(Event event) {
        track(event);
    }

    /**
     * Flags are stored as the string Y and false as null, so a missing key reads back as false.
     */
    public static final class TrackerPrefs {
        private static final String KEY_REFERRER_URL = "kakao-ad-tracker-install-referrer";
        private static final String KEY_INSTALLED = "kakao-ad-tracker-installed";
        private static final String KEY_REFERRER_CHECKED = "kakao-ad-tracker-install-referrer-checked";

        private TrackerPrefs() {}

        public final String getReferrer() {
            return PrefsStore.INSTANCE.getString(KEY_REFERRER_URL, null);
        }

        public final void setReferrer(String referrer) {
            PrefsStore.INSTANCE.putString(KEY_REFERRER_URL, referrer);
        }

        public final void setInstalled(boolean installed) {
            PrefsStore.INSTANCE.putString(KEY_INSTALLED, installed ? "Y" : null);
        }

        public final void setReferrerChecked(boolean referrerChecked) {
            PrefsStore.INSTANCE.putString(KEY_REFERRER_CHECKED, referrerChecked ? "Y" : null);
        }

        public final boolean getInstalled() {
            return "Y".equals(PrefsStore.INSTANCE.getString(KEY_INSTALLED, null));
        }

        public final boolean getReferrerChecked() {
            return "Y".equals(PrefsStore.INSTANCE.getString(KEY_REFERRER_CHECKED, null));
        }
    }
}
