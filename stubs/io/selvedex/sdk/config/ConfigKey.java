// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.config;

/** Keys of the SDK settings; the prefix tells the value type. */
public enum ConfigKey {
    BOOLEAN_AD_ID_OPT_OUT, BOOLEAN_IS_INSTALL_REFERRER_COMPLETED, INT_APP_FIRST_OPEN, INT_APP_INSTALL_COMPLETED,
    INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, LONG_APP_INSTALL_START, LONG_MARKET_INSTALL_BTN_CLICKED,
    LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, STRING_ADID, STRING_CLICK_ADKEY, STRING_GAID, STRING_IGAW_ID,
    STRING_IN_APP_MESSAGE_CHECKSUM, STRING_IN_APP_MESSAGE_COMMON_JS_URL, STRING_REFERRER, STRING_USER_SNAPSHOT_ID,
    STRING_UUID
}
