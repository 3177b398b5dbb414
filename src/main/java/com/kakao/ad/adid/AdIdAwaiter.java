/*
 * Background task that waits for the ad id fetch to finish, then posts a callback with whatever id
 * and limit-tracking flag the cache holds. AdIdCache starts it alongside AdIdFetcher, which counts
 * the shared latch down once it has written the cache.
 */
package com.kakao.ad.adid;

import com.kakao.ad.common.TaskDispatcher;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import functions.BiResultConsumer;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class AdIdAwaiter extends Lambda implements Function0 {
    private final CountDownLatch latch;
    private final BiResultConsumer callback;

    AdIdAwaiter(CountDownLatch latch, BiResultConsumer callback) {
        super(0);
        this.latch = latch;
        this.callback = callback;
    }

    public final void doInvoke() {
        try {
            // The timeout result is ignored: after five seconds the callback still runs, with the
            // values that were cached before this fetch.
            latch.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Interruption is passed on unchecked, so the callback is not posted.
            throw rethrow(e);
        }
        final class InvokeCallback extends Lambda implements Function0 {

            InvokeCallback() {
                super(0);
            }

            @Override
            public Object invoke() {
                doInvoke();
                return Unit.INSTANCE;
            }

            public final void doInvoke() {
                AdIdCache adIdCache = AdIdCache.INSTANCE;
                // Values are read when the posted task runs, not when the latch opens.
                callback.invoke(adIdCache.loadAdId(), adIdCache.loadLimitAdTracking());
            }
        }
        TaskDispatcher.INSTANCE.post(new InvokeCallback());
    }

    @Override
    public Object invoke() {
        doInvoke();
        return Unit.INSTANCE;
    }

    // Passes a checked exception on without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
