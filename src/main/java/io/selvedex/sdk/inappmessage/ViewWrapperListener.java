package io.selvedex.sdk.inappmessage;

/** Told about the wrapped in-app message view. */
public interface ViewWrapperListener {
}
