/*
 * A handle that pairs a callback with the list it was registered in. The constructor keeps a
 * reference to that list, so dispose removes the handle from the shared list itself.
 */
package com.kakao.ad.adid;

import java.util.List;

import kotlin.jvm.functions.Function2;

/** One observer of the app state (AppContext.addObserver); dispose() stops it. */
public final class AppStateObserver {
    public final Function2<Object, Object, kotlin.Unit> callback;
    private final List<AppStateObserver> observers;

    public AppStateObserver(Function2<Object, Object, kotlin.Unit> callback, List<AppStateObserver> observers) {
        this.callback = callback;
        this.observers = observers;
    }

    public void dispose() {
        // Removal compares by equals, which is identity here; a second dispose does nothing.
        observers.remove(this);
    }
}
