/*
 * Connects to the install referrer service once per fetch and hands the referrer string to a
 * caller-supplied callback. Companion.fetch builds a fresh client from the application context and
 * calls fetchReferrer, which starts the connection. All the work happens in the setup-finished
 * listener, which reads the referrer, may invoke the callback, and then ends the connection.
 */
package com.kakao.ad.adid;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.kakao.ad.core.AppContext;
import com.kakao.ad.log.AdLog;
import com.kakao.ad.report.ErrorReporter;

/**
 * A fetcher to get the referrer when the app is installed.
 */
public final class InstallReferrerFetcher {

    public static final Companion Companion = new Companion();

    /**
     * One client per fetcher; it is connected in fetchReferrer and ended at the close of the setup
     * callback.
     */
    private final InstallReferrerClient client;

    private InstallReferrerFetcher(Context context) {
        client = InstallReferrerClient.newBuilder(context.getApplicationContext()).build();
    }

    private void fetchReferrer(final kotlin.jvm.functions.Function1<? super String, kotlin.Unit> block) {
        AdLog.debug$default(AdLog.INSTANCE, "Connect install referrer service.", null, 2, null);

        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A disconnect is only logged and the block is not called.
                AdLog.error$default(AdLog.INSTANCE, "Install referrer service is disconnected.", null, 2, null);
            }

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                AdLog logger = AdLog.INSTANCE;
                AdLog.debug$default(logger,
                        "Install referrer service connection setup is finished. responseCode = " + responseCode,
                        null, 2, null);

                if (responseCode == 0) { // OK
                    AdLog.info$default(logger, "Install referrer service is connected.", null, 2, null);

                    // If reading the referrer throws, the failure is reported and the block is not
                    // called; an unready client also skips the block.
                    try {
                        if (client.isReady()) { // safety check
                            String referrer = client.getInstallReferrer().getInstallReferrer();
                            AdLog.info$default(logger, "Install referrer = " + referrer, null, 2, null);
                            block.invoke(referrer);
                        }
                    } catch (Exception e) {
                        ErrorReporter.getInstance().report(new RuntimeException("Failed to get install referrer.", e));
                    }
                } else if (responseCode == 1) { // service unavailable
                    // An unavailable service leaves the block uncalled, whereas the not-supported
                    // case calls it with null so the caller can finish without a referrer.
                    AdLog.error$default(logger, "Install referrer service is unavailable.", null, 2, null);
                } else if (responseCode == 2) { // feature not supported
                    AdLog.error$default(logger, "Install referrer API is not supported.", null, 2, null);
                    block.invoke(null);
                } else {
                    AdLog.error$default(logger, "Failed to connect install referrer service.", null, 2, null);
                }

                AdLog.debug$default(AdLog.INSTANCE, "Disconnect install referrer service.", null, 2, null);

                // The connection is ended after every response code, and a failure to end it is
                // ignored because the result has already been delivered or dropped.
                try {
                    client.endConnection();
                } catch (Exception e) {
                    // nothing to handle error
                }
            }
        });
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Each call creates a new fetcher and client, so separate fetches never share a
         * connection.
         */
        public final void fetch(kotlin.jvm.functions.Function1<? super String, kotlin.Unit> block) {
            new InstallReferrerFetcher(AppContext.INSTANCE.getContext()).fetchReferrer(block);
        }
    }
}
