package io.selvedex.sdk.device;

/** Told once the device identifiers are stored (DeviceInitializer starts its work). */
public interface DeviceInitCallback {
}
