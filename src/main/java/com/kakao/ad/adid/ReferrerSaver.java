package com.kakao.ad.adid;

/**
 * A callback to save the install referrer.
 */
final class ReferrerSaver extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {

    public static final ReferrerSaver INSTANCE = new ReferrerSaver();

    public ReferrerSaver() {
        super(1);
    }

    public final void save(String referrer) {
        AdTracker.TrackerPrefs prefs = AdTracker.PREFS;
        // A null referrer, sent when the API is not supported, is stored too, and AdTracker skips
        // null or blank values.
        prefs.setReferrer(referrer);

        // regardless referrer is given, update the state of referrer checking.
        prefs.setReferrerChecked(true);
    }

    @Override
    public Object invoke(Object referrer) {
        save((String) referrer);
        return kotlin.Unit.INSTANCE;
    }
}
