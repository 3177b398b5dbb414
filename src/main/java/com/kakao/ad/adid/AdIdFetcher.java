/*
 * Background task that asks Google Play services for the advertising id, logs and classifies any
 * failure, then posts a cache write through TaskDispatcher. The posted write stamps the fetch time
 * and stores the id and limit flag when the lookup succeeded. It then counts the latch down, which
 * releases the AdIdAwaiter waiting on it.
 */
package com.kakao.ad.adid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.kakao.ad.common.TaskDispatcher;
import com.kakao.ad.log.AdLog;
import com.kakao.ad.report.ErrorReporter;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class AdIdFetcher extends Lambda implements Function0 {
    private final Context context;
    private final CountDownLatch latch;

    AdIdFetcher(Context context, CountDownLatch latch) {
        super(0);
        this.context = context;
        this.latch = latch;
    }

    public final void doInvoke() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This is a blocking call. A failure of any kind leaves adInfo null.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable e) {
            // Every failure is logged. Only failures that are not a missing class, not missing
            // Play services and not a retryable type per AdIdCache are also sent to ErrorReporter.
            if (e instanceof ClassNotFoundException) {
                AdLog.warning$default(AdLog.INSTANCE, "Failed to get advertising id: Could not find Google Play services API class.", null, 2, null);
            } else if (AdIdCache.INSTANCE.isPlayServicesMissing(e)) {
                AdLog.warning$default(AdLog.INSTANCE, "Failed to get advertising id: Google Play services is not available.", null, 2, null);
            } else {
                AdLog.warning$default(AdLog.INSTANCE, "Failed to get advertising id: " + e, null, 2, null);
                if (!AdIdCache.INSTANCE.isRetryableError(e)) {
                    ErrorReporter.getInstance().report(new RuntimeException("Failed to get advertising id", e));
                }
            }
        }
        final AdvertisingIdClient.Info finalAdInfo = adInfo;

        final class CacheWriter extends Lambda implements Function0 {

            CacheWriter() {
                super(0);
            }

            @Override
            public Object invoke() {
                doInvoke();
                return Unit.INSTANCE;
            }

            public final void doInvoke() {
                AdIdCache adIdCache = AdIdCache.INSTANCE;
                // The time is stamped even on failure, so the old id and flag keep being served
                // for the next five minutes without another lookup.
                adIdCache.saveCachedTime(System.currentTimeMillis());
                if (finalAdInfo != null) {
                    adIdCache.saveAdId(finalAdInfo.getId());
                    adIdCache.saveLimitAdTracking(finalAdInfo.isLimitAdTrackingEnabled());
                }
                // Counting down after the saves means the awaiter reads the newly saved values
                // once it is released.
                latch.countDown();
            }
        }

        TaskDispatcher.INSTANCE.post(new CacheWriter());
    }

    @Override
    public Object invoke() {
        doInvoke();
        return Unit.INSTANCE;
    }

}
