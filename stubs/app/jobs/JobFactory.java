// Stand-in for kotlinx.coroutines internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.jobs;

import app.coroutines.Job;

/** Makes jobs. */
public final class JobFactory {
    /** A new active job; parent, flags and handler are kept for the caller but not used here. */
    public static Job createJob(Object parent, int flags, Object handler) {
        return new Job() {
            private boolean active = true;

            @Override
            public boolean isActive() {
                return active;
            }

            @Override
            public void cancel() {
                active = false;
            }
        };
    }
}
