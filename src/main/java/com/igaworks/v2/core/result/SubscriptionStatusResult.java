package com.igaworks.v2.core.result;

import io.selvedex.sdk.domain.model.SubscriptionStatus;

public class SubscriptionStatusResult extends ApiResult {
    public int result_code;
    public String result_msg;

    public static final int RESULT_CODE_SUCCESS = 2000;
    public static final int RESULT_CODE_UNAUTHORIZED = 4001;              // Unauthorized
    public static final int RESULT_CODE_INVALID_REGION = 4002;            // Invalid region
    public static final int RESULT_CODE_BLOCKED_ACCOUNT = 4003;           // Blocked account
    public static final int RESULT_CODE_RATE_LIMIT_EXCEEDED = 4004;       // Rate limit exceeded
    public static final int RESULT_CODE_INTERNAL_SERVER_ERROR = 5000;     // Internal Server Error
    public static final int RESULT_CODE_SERVICE_MAINTENANCE = 5001;       // Service Maintenance

    /**
     * Negative codes come from the SDK itself, not from the server.
     */
    public static final int RESULT_CODE_UNKNOWN_ERROR = -255;               // An unplanned error code
    public static final int RESULT_CODE_USER_ID_REQUIRED = -254;            // UserID(identifier) is required
    public static final int RESULT_CODE_PROPERTY_REQUIRED = -253;           // Property is required

    /**
     * API의 고유 결과 코드를 가져옵니다.
     * @return 고유한 결과 코드 값
     */
    public int getResultCode() {
        return result_code;
    }

    /**
     * SDK의 동작 결과에 대한 설명 메시지를 가져옵니다.
     * @return 결과 설명 문자열
     */
    public String getResultMessage() {
        return result_msg;
    }

    /**
     * Matching is exact and case-sensitive; unknown text gives UNDEFINED, while a null value
     * throws a NullPointerException from the string switch.
     */
    public SubscriptionStatus.Type getSubscriptionTypeByValue(String value) {
        switch (value) {
            case "Subscribed": return SubscriptionStatus.Type.SUBSCRIBED;
            case "Unsubscribed": return SubscriptionStatus.Type.UNSUBSCRIBED;
            default: return SubscriptionStatus.Type.UNDEFINED;
        }
    }

    @Override
    public boolean isSuccess() {
        // Only 2000 counts as success; every other code, negative ones included, is a failure.
        return result_code == RESULT_CODE_SUCCESS;
    }
}
