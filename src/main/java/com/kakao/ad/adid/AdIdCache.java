/*
 * Singleton that keeps the advertising id, its limit-tracking flag and the time of the last fetch
 * in PrefsStore, and hands them to callers. A stale cache starts AdIdFetcher and AdIdAwaiter in
 * the background, linked by one latch. The fetcher writes the values and opens the latch, and the
 * awaiter then reads them back for the callback.
 */
package com.kakao.ad.adid;

import android.content.Context;
import android.os.RemoteException;

import kotlin.jvm.internal.Intrinsics;

import com.kakao.ad.common.PrefsStore;
import com.kakao.ad.common.TaskDispatcher;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import functions.BiResultConsumer;
import kotlin.Unit;

public final class AdIdCache {

    public static final AdIdCache INSTANCE = new AdIdCache();

    private AdIdCache() {}

    public final void fetchAdId(Context context, BiResultConsumer callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");

        // The cached id is reused for five minutes; a clock moved backwards forces a refresh
        long timeElapsed = System.currentTimeMillis() - loadCachedTime();
        // A stored time of 0 means no fetch has happened yet. The elapsed time is then the current
        // epoch millis, far above 300000, so a fetch runs.
        if (0 > timeElapsed || 300000 < timeElapsed) {
            CountDownLatch latch = new CountDownLatch(1);
            TaskDispatcher.INSTANCE.runInBackground(new AdIdFetcher(context, latch));
            TaskDispatcher.INSTANCE.runInBackground(new AdIdAwaiter(latch, callback));
        } else {
            // A fresh cache answers on the calling thread, before fetchAdId returns.
            callback.invoke(loadAdId(), loadLimitAdTracking());
        }
    }

    private long loadCachedTime() {
        return PrefsStore.INSTANCE.getLong("kakao_ad_tracker_cached_time", 0L);
    }

    final void saveCachedTime(long value) {
        PrefsStore.INSTANCE.putLong("kakao_ad_tracker_cached_time", value);
    }

    final String loadAdId() {
        // Null until a fetch has stored an id.
        return PrefsStore.INSTANCE.getString("kakao_ad_tracker_adid", null);
    }

    final void saveAdId(String value) {
        PrefsStore.INSTANCE.putString("kakao_ad_tracker_adid", value);
    }

    final boolean loadLimitAdTracking() {
        // Defaults to true, so tracking counts as limited until a fetch stores the real flag.
        return PrefsStore.INSTANCE.getBoolean("kakao_ad_tracker_limited", true);
    }

    final void saveLimitAdTracking(boolean value) {
        PrefsStore.INSTANCE.putBoolean("kakao_ad_tracker_limited", value);
    }

    final boolean isPlayServicesMissing(Throwable e) {
        // The class is looked up first so that a missing class never breaks the check
        try {
            Class.forName("com.google.android.gms.common.GooglePlayServicesNotAvailableException");
            if (e instanceof com.google.android.gms.common.GooglePlayServicesNotAvailableException) return true;
        } catch (Throwable ignored) {}

        return false;
    }

    final boolean isRetryableError(Throwable e) {
        // AdIdFetcher skips the error report for these three types.
        return (e instanceof IOException) || (e instanceof RemoteException) || (e instanceof TimeoutException);
    }
}
