/*
 * Serializable error details shared by SdkException and HTTP response handling.
 */
package com.taobao.agent.light.sdk.common;

import com.taobao.agent.light.sdk.util.EagleEyeUtils;
import com.taobao.agent.light.sdk.util.JsonUtils;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

@Builder(toBuilder = true)
@Data
public class Status implements Serializable {
    private static final long serialVersionUID = 8478366044363997250L;

    /**
     * Builder defaults run on each build, so every Status captures the trace id current at that
     * moment.
     */
    @Builder.Default
    private String traceId = EagleEyeUtils.getTraceId();

    @Builder.Default
    private Integer statusCode = Constants.UNKNOWN_STATUS_CODE;

    private String errCode;
    private String errMsg;

    /**
     * Tries to read errCode and errMsg from a JSON Result body. If parsing or field access throws
     * anything, for example on a body of "Bad Gateway", the raw body becomes errMsg and the code
     * becomes SDK_RESPONSE_ERROR. The HTTP statusCode is kept in both cases.
     */
    public static Status from(int statusCode, String responseBody) {
        try {
            Result<?> res = JsonUtils.parseObject(responseBody, Result.class);
            return  Status.builder()
                .statusCode(statusCode)
                .errCode(res.getErrCode())
                .errMsg(res.getErrMsg())
                .build();
        } catch (Throwable ignored) {
            // body is not a parsable Result; keep it raw as the message
            return Status.builder()
                .statusCode(statusCode)
                .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                .errMsg(responseBody)
                .build();
        }
    }
}
