// Stand-in for the Kakao ad tracker SDK (an ad service, not rebuilt; no registry serves it): only the members the copied tracker code calls.
package com.kakao.ad.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function2;

/**
 * The app the tracker runs in. Observers get (observer, true) once the app is started (init called and an
 * activity created); an observer removes itself with AppStateObserver.dispose().
 */
public final class AppContext {
    public static final AppContext INSTANCE = new AppContext();

    private Context context;
    private volatile boolean started;
    final CopyOnWriteArrayList<com.kakao.ad.adid.AppStateObserver> observers = new CopyOnWriteArrayList<>();

    private AppContext() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    setStarted();
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    /** Marks the app as started and tells the observers. */
    public void setStarted() {
        started = true;
        for (com.kakao.ad.adid.AppStateObserver o : observers) {
            o.callback.invoke(o, Boolean.TRUE);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getIdentifier() {
        return context == null ? null : context.getPackageName();
    }

    public String getAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public void addObserver(Function2<Object, Object, kotlin.Unit> callback) {
        com.kakao.ad.adid.AppStateObserver observer = new com.kakao.ad.adid.AppStateObserver(callback, observers);
        observers.add(observer);
        if (started) {
            callback.invoke(observer, Boolean.TRUE);
        }
    }
}
