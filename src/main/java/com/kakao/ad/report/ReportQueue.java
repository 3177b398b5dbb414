/*
 * A singleton entry point; flush delegates to CrashReporter.reportCrash and passes null instead of
 * a throwable.
 */
package com.kakao.ad.report;

import android.content.Context;

/** Sends the crash report that an earlier run stored. */
public final class ReportQueue {
    private static final ReportQueue instance = new ReportQueue();

    public static ReportQueue getInstance() {
        return instance;
    }

    public void flush(Context context) {
        CrashReporter.getInstance().reportCrash(null);
    }
}
