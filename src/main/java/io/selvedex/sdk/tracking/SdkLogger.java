/*
 * Forwards every message to AbxLog.d with its flag set to true.
 */
package io.selvedex.sdk.tracking;

import io.selvedex.sdk.component.AbxLog;

/** Logs SDK messages. */
public class SdkLogger implements DownloadInfo {
    public void log(String message) {
        AbxLog.d(message, true);
    }
}
