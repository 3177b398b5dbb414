package io.selvedex.sdk.tracking;

/** The logger handed to UserPropertyManager (an SdkLogger). */
public interface DownloadInfo {
}
