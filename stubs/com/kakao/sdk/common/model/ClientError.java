// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
package com.kakao.sdk.common.model;

public class ClientError extends RuntimeException {
    public final ClientErrorCause reason;

    public ClientError(ClientErrorCause reason, String message) {
        super(message);
        this.reason = reason;
    }
}
