// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
package com.kakao.sdk.common.model;

public enum ClientErrorCause {
    Cancelled, IllegalState, NotSupported, TokenNotFound, Unknown
}
