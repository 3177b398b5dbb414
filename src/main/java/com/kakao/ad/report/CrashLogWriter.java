/*
 * A bounded in-memory list of log lines, guarded by the instance lock so add and toString can run
 * on different threads.
 */
package com.kakao.ad.report;

import android.content.Context;
import android.text.format.Time;

/** Keeps the last log lines of the tracker since the given start, for a crash report. */
public final class CrashLogWriter {
    private static final int MAX_LINES = 100;
    private final Context context;
    private final Time startTime;
    private final java.util.LinkedList<String> lines = new java.util.LinkedList<>();

    public CrashLogWriter(Context context, Time startTime) {
        this.context = context;
        this.startTime = startTime;
    }

    public synchronized void add(String line) {
        lines.add(line);
        // Dropping the oldest line after each add keeps at most 100 lines, so the 101st line
        // pushes out the first.
        if (lines.size() > MAX_LINES) lines.removeFirst();
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("since ").append(startTime.format2445()).append('\n');
        for (String line : lines) sb.append(line).append('\n');
        return sb.toString();
    }
}
