// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.kakao.sdk.common.model;

public enum ClientErrorCause {
    Cancelled, IllegalState, NotSupported, TokenNotFound, Unknown
}
