package io.selvedex.sdk.inappmessage;

/** Told about an attached in-app message view (InsetsListener uses it). */
public interface ViewAttachCallback {
}
