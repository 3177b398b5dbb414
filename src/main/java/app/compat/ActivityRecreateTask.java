/*
 * Runnable whose work depends on the type given at construction. Type 0 recreates an activity. Any
 * other type refreshes the CartActivity held by a CartLogoutCallback. On API 28 and above,
 * recreation is a plain recreate(). On older versions it tries a relaunch through ActivityThread
 * members reached via BitmapLoader, registering a lifecycle callback and posting DateUtils and
 * DesignDataLoader tasks around the relaunch. Any failure on that path ends in recreate().
 */
package app.compat;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

import app.network.CartLogoutCallback;

import fenralix.app.CartActivity;

public final class ActivityRecreateTask implements Runnable {
    /**
     * Picks the branch in run() and also fixes what target must be cast to.
     */
    public final int type;
    public final Object target;

    public ActivityRecreateTask(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.type) {
        case 0:
            Activity activity = (Activity) this.target;
            // A finishing activity is neither relaunched nor recreated.
            if (!activity.isFinishing()) {
                boolean success = true;
                // success stays true only when recreate() is called here or the reflective
                // relaunch completes. Every early exit sets it false so the fallback at the end
                // runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.recreate();
                } else if ((!BitmapLoader.useReflectionRelaunch() || BitmapLoader.relaunchMethod != null)
                        && (BitmapLoader.activitiesField != null || BitmapLoader.mainThreadField != null)) {
                    // Reached only when the reflective relaunch is not needed or its method was
                    // found, and at least one of the two thread fields resolved.
                    try {
                        // A null token or null thread object ends this path with success false.
                        Object token = BitmapLoader.tokenField.get(activity);
                        if (token != null) {
                            Object activityThread = BitmapLoader.activityRecordField.get(activity);
                            if (activityThread != null) {
                                Application application = activity.getApplication();
                                // The same callback is registered before the relaunch, posted with
                                // the token in DateUtils, and handed to DesignDataLoader
                                // afterwards.
                                BitmapLoader.ActivityCallback callback = new BitmapLoader.ActivityCallback(activity);
                                application.registerActivityLifecycleCallbacks(callback);
                                Handler mainThreadHandler = BitmapLoader.handler;
                                mainThreadHandler.post(new DateUtils(callback, token));

                                try {
                                    if (BitmapLoader.useReflectionRelaunch()) {
                                        Method relaunchMethod = BitmapLoader.relaunchMethod;
                                        // Passed positionally to the reflected method: the token,
                                        // nulls, 0 and false flags. Their count and order must
                                        // match that method's parameters, or invoke throws.
                                        Object[] method = new Object[] {
                                            token, null, null, Integer.valueOf(0),
                                            Boolean.FALSE, null, null,
                                            Boolean.FALSE, Boolean.FALSE
                                        };
                                        relaunchMethod.invoke(activityThread, method);
                                    } else {
                                        activity.recreate();
                                    }
                                } catch (Throwable error) {
                                    // The same DesignDataLoader task is posted on failure as on
                                    // success. Rethrowing lets the outer catch turn the error into
                                    // the recreate() fallback.
                                    BitmapLoader.handler.post(new DesignDataLoader(application, callback));
                                    throw error;
                                }

                                mainThreadHandler.post(new DesignDataLoader(application, callback));
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    } catch (Throwable e) {
                        success = false;
                    }
                } else {
                    success = false;
                }

                if (!success) {
                    activity.recreate();
                }
            }
            break;
        default:
            // Every type other than 0 lands here. target must then be a CartLogoutCallback, or the
            // cast throws ClassCastException.
            CartActivity cartactivity = ((CartLogoutCallback) this.target).activity;
            cartactivity.refresh();
            break;
        }

    }
}
