/*
 * Fixed set of SDK-side error codes. @JsonValue makes Jackson write each constant as its string,
 * so PARAM_ERROR becomes "SDK_PARAM_ERROR".
 */
package com.taobao.agent.light.sdk.common;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SdkErrorCode {
    UNKNOWN_ERROR("SDK_UNKNOWN_ERROR"),
    RESPONSE_ERROR("SDK_RESPONSE_ERROR"),
    NETWORK_ERROR("SDK_NETWORK_ERROR"),
    PARAM_ERROR("SDK_PARAM_ERROR"),
    ;

    private final String value;

    @JsonValue
    public String getValue() {
        return value;
    }

    SdkErrorCode(String value) {
        this.value = value;
    }
}
