/*
 * Fetches the app's install referrer through the Play Install Referrer client and records what it
 * reports. requestReferrer opens the connection, and the listener reads the details through
 * handleReferrerDetails only on response 0. Those details are parsed into timestamps and an ad
 * key, each written both to a caller-supplied map and to the EventDispatcher held by the factory.
 * Each outcome the listener reports, and a failing startConnection, sets the completion flag
 * through notifyCompleted and hands the map to the InstallReferrerCallback. isReferrerMissing
 * later checks whether a referrer was stored.
 */
package io.selvedex.sdk.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.ConfigEntry;
import io.selvedex.sdk.config.ConfigKey;
import io.selvedex.sdk.event.EventDispatcher;
import io.selvedex.sdk.utils.CommonUtils;

import java.net.URLDecoder;
import java.util.HashMap;

public final class InstallReferrerHandler {
    public final ComponentFactory factory;
    public final Context context;
    /**
     * Taken from the factory in the constructor, so the factory must be an
     * InstallReferrerComponents or construction fails with a ClassCastException.
     */
    public InstallReferrerClient referrerClient;

    public InstallReferrerHandler(Context context, ComponentFactory factory) {
        this.context = context;
        this.factory = factory;
        referrerClient = ((InstallReferrerComponents) factory).getInstallReferrerClient();
    }

    /**
     * Reads the referrer details from an already connected client and fills referrerMap, mirroring
     * each value into the dispatcher as a ConfigEntry; the map is also what requestReferrer passes
     * to its callback.
     */
    public static void handleReferrerDetails(InstallReferrerHandler installReferrerHandler, final HashMap<String, Object> referrerMap, final InstallReferrerClient referrerClient) {
        try {
            final ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
            final String referrer = referrerDetails.getInstallReferrer();
            String adkey = null;

            // A null or empty referrer skips parsing, so the stored ad key stays null.
            if(!CommonUtils.isNullOrEmpty(referrer)) {
                try {
                    // The host is only a base so the referrer can be parsed as a query string
                    Uri uri = Uri.parse("http://referrer.example?" + referrer);
                    adkey = uri.getQueryParameter("abx_tid");
                    // Falls back to the URL-decoded referrer, e.g. "abx_tid%3Dabc%26x%3D1" has no
                    // abx_tid parameter until decoded to "abx_tid=abc&x=1", which yields "abc".
                    if (CommonUtils.isNullOrEmpty(adkey)) {
                        uri = Uri.parse("http://referrer.example?" + URLDecoder.decode(referrer));
                        adkey = uri.getQueryParameter("abx_tid");
                        if (CommonUtils.isNullOrEmpty(adkey)) {
                            adkey = null;
                        }
                    }
                } catch (Exception e) {
                    AbxLog.e(e, true);
                    adkey = null;
                }
            }

            long clickTime = referrerDetails.getReferrerClickTimestampSeconds();
            // The client reports 0 when it has no timestamp; -1 is stored instead in that case.
            if (clickTime == 0L) {
                clickTime = -1L;
            }

            long installTime = referrerDetails.getInstallBeginTimestampSeconds();
            if (installTime == 0L) {
                installTime = -1L;
            }

            int appInstallTime;
            try {
                PackageInfo packageInfo = installReferrerHandler.context.getPackageManager().getPackageInfo(installReferrerHandler.context.getPackageName(), 0);
                // firstInstallTime is in milliseconds, so this stores whole seconds, e.g. 12345 ms
                // becomes 12.
                appInstallTime = (int) (packageInfo.firstInstallTime / 1000L);
                referrerMap.put("abx:app_install_completed", appInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, 0 is recorded as the install time.
                appInstallTime = 0;
                referrerMap.put("abx:app_install_completed", appInstallTime);
            }
            // Current time in seconds, recorded below as the app's first open.
            int firstRunTime = (int) (System.currentTimeMillis() / 1000L);

            EventDispatcher configAdapter = ((InstallReferrerComponents) installReferrerHandler.factory).eventDispatcher;
            referrerMap.put("abx:market_install_btn_clicked", clickTime);
            configAdapter.put(
                    new ConfigEntry(ConfigKey.LONG_MARKET_INSTALL_BTN_CLICKED,
                            clickTime, 5, InstallReferrerHandler.class.getName(), true)
            );
            referrerMap.put("abx:app_install_start", installTime);
            configAdapter.put(
                    new ConfigEntry(ConfigKey.LONG_APP_INSTALL_START,
                            installTime, 5, InstallReferrerHandler.class.getName(), true)
            );
            // The install-completed value was already put in the map above, so only the dispatcher
            // entry is added here.
            configAdapter.put(
                    new ConfigEntry(ConfigKey.INT_APP_INSTALL_COMPLETED,
                            appInstallTime, 5, InstallReferrerHandler.class.getName(), true)
            );
            // The raw referrer is stored even when null or empty, which is what isReferrerMissing
            // later tests.
            referrerMap.put("abx:referrer", referrer);
            configAdapter.put(
                    new ConfigEntry(ConfigKey.STRING_REFERRER,
                            referrer, 5, InstallReferrerHandler.class.getName(), true)
            );
            referrerMap.put("abx:app_first_open", firstRunTime);
            configAdapter.put(
                    new ConfigEntry(ConfigKey.INT_APP_FIRST_OPEN,
                            firstRunTime, 5, InstallReferrerHandler.class.getName(), true)
            );

            String finalAdkey = adkey;
            configAdapter.put(
                    new ConfigEntry(ConfigKey.STRING_CLICK_ADKEY,
                            finalAdkey, 5, InstallReferrerHandler.class.getName(), true)
            );
            // Null when no abx_tid value was found or parsing threw.
            referrerMap.put("abx:click_adkey", adkey);
        } catch (RemoteException remoteException) {
            AbxLog.e(remoteException, true);
        }
    }

    /**
     * Starts an asynchronous referrer request; the callback receives the map, which is filled only
     * when the service answers with response 0.
     */
    public final void requestReferrer(final InstallReferrerCallback callback) {
        final HashMap<String, Object> referrerMap = new HashMap<>();

        // Without a factory there is no dispatcher to write to, so the request is not started.
        if(factory == null){
            AbxLog.w("ComponentsFactory is null", true);
            notifyCompleted(true);
            callback.onComplete(referrerMap, this);
            return;
        }

        if(!CommonUtils.isNull(context)){

            try {
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int response) {
                        String respString;
                        // Only 0 reads the details; the other known codes are just logged, and any
                        // other code falls through without logging.
                        switch (response) {
                            case -1:
                                respString = "InstallReferrerResponse : SERVICE_DISCONNECTED";
                                AbxLog.d(respString, true);
                                break;
                            case 0:
                                handleReferrerDetails(InstallReferrerHandler.this, referrerMap, referrerClient);
                                break;
                            case 1:
                                respString = "InstallReferrerResponse : SERVICE_UNAVAILABLE";
                                AbxLog.d(respString, true);
                                break;
                            case 2:
                                respString = "InstallReferrerResponse : FEATURE_NOT_SUPPORTED";
                                AbxLog.d(respString, true);
                                break;
                            case 3:
                                respString = "InstallReferrerResponse : DEVELOPER_ERROR";
                                AbxLog.d(respString, true);
                                break;
                        }

                        // Completion is marked true whatever the response, so it means the attempt
                        // ended, not that a referrer was found.
                        notifyCompleted(true);

                        callback.onComplete(referrerMap, InstallReferrerHandler.this);
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        String respString = "InstallReferrerResponse : SERVICE_DISCONNECTED";
                        AbxLog.d(respString, true);

                        notifyCompleted(true);
                        callback.onComplete(referrerMap, InstallReferrerHandler.this);
                    }

                });

            } catch (Exception e) {
                // If startConnection throws, the listener never runs, so completion and the
                // callback are done here.
                AbxLog.w(e, true);
                notifyCompleted(true);
                callback.onComplete(referrerMap, this);
            }

        }else {
            AbxLog.w("Context is null", true);
            notifyCompleted(true);
            callback.onComplete(referrerMap, this);
        }

    }

    /**
     * Writes the completion flag to the dispatcher.
     */
    public final void notifyCompleted(final boolean completed) {
        EventDispatcher configAdapter = ((InstallReferrerComponents) factory).eventDispatcher;
        configAdapter.put(
                new ConfigEntry(ConfigKey.BOOLEAN_IS_INSTALL_REFERRER_COMPLETED,
                    completed, 5, InstallReferrerHandler.class.getName(), true)
        );
    }

    /**
     * True when no referrer, or an empty one, has been stored, e.g. after a non-zero setup
     * response.
     */
    public final boolean isReferrerMissing() {
        EventDispatcher configAdapter = ((InstallReferrerComponents) factory).eventDispatcher;
        final String referrer = configAdapter.getString(ConfigKey.STRING_REFERRER, (String) null);
        return CommonUtils.isNullOrEmpty(referrer);
    }

    /**
     * Receives the filled or empty map together with the handler that produced it.
     */
    public interface InstallReferrerCallback {
        void onComplete(HashMap<String, Object> referrerMap, InstallReferrerHandler referrerHandler);
    }
}
