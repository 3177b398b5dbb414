// Stand-in for the Kakao ad tracker SDK (an ad service, not rebuilt; no registry serves it): only the members the copied tracker code calls.
package com.kakao.ad.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;

/** Runs tracker work on the main thread (post) or in the background. */
public final class TaskDispatcher {
    public static final TaskDispatcher INSTANCE = new TaskDispatcher();
    private final ExecutorService background = Executors.newCachedThreadPool();
    private Handler main;

    private TaskDispatcher() {
    }

    public void post(final Function0<?> task) {
        if (main == null) main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                task.invoke();
            }
        });
    }

    public void runInBackground(final Function0<?> task) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                task.invoke();
            }
        });
    }
}
