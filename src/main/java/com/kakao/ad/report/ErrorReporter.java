/*
 * A singleton that always logs the throwable. When CrashReporter has a crash log, it also builds a
 * CrashReport from device details, the stack trace and the recent log, and hands it to
 * CrashReporter.saveReport.
 */
package com.kakao.ad.report;

import android.os.Build;
import android.util.Log;

/** Turns an error of the tracker into a crash report that the CrashReporter, once set up, stores for its next flush. */
public final class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(Throwable t) {
        com.kakao.ad.log.AdLog.INSTANCE.error("Tracker error", t);
        CrashReporter reporter = CrashReporter.getInstance();
        // A null crash log means the reporter is not set up. The error is then only logged and
        // nothing is saved.
        if (reporter.getCrashLog() == null) {
            return; // not initialized
        }
        CrashReport report = new CrashReport();
        report.put(ReportField.SERVICE, "kakao-ad-tracker");
        report.put(ReportField.OS_VERSION, Build.VERSION.RELEASE);
        report.put(ReportField.DEVICE, Build.MODEL);
        report.put(ReportField.STACK_TRACE, Log.getStackTraceString(t));
        report.put(ReportField.LOG, reporter.getCrashLog().toString());
        // Milliseconds since the epoch, as decimal text.
        report.put(ReportField.TIME, String.valueOf(System.currentTimeMillis()));
        reporter.saveReport(report);
    }
}
