/*
 * Unchecked SDK error that carries a Status and reads all of its details from it. A Status comes
 * from a server response, from a parameter check, or from a wrapped Throwable, and getMessage and
 * toString render that Status as JSON.
 */
package com.taobao.agent.light.sdk.common;

import com.taobao.agent.light.sdk.util.JsonUtils;

public class SdkException extends RuntimeException {
    private static final long serialVersionUID = 7089633138319999379L;
    private final Status status;

    /**
     * Rewrapping an SdkException reuses its Status and stack trace, so nesting keeps the original
     * error code. Any other cause gets defaultErrCode and a message such as
     * "SocketTimeoutException: timeout", with statusCode -1 and traceId taken from the builder
     * defaults.
     */
    public SdkException(Throwable cause, String defaultErrCode) {
        super(cause);
        if (cause instanceof SdkException) {
            this.status = ((SdkException)cause).status;
            this.setStackTrace(cause.getStackTrace());
        } else {
            this.status = Status.builder()
                    .errCode(defaultErrCode)
                    .errMsg(String.format("%s: %s", cause.getClass().getSimpleName(), cause.getMessage()))
                    .build();
        }
    }

    public SdkException(Status status) {
        super(status.getErrMsg());
        this.status = status;
    }

    public SdkException(Status status, Throwable cause) {
        super(status.getErrMsg(), cause);
        this.status = status;
    }

    @Override
    public String toString() {
        return super.toString() + "; status body: " + JsonUtils.toJSONString(status);
    }

    /**
     * Returns the whole Status as JSON, not the errMsg passed to super, so logs show the code,
     * status and trace id.
     */
    @Override
    public String getMessage() {
        return JsonUtils.toJSONString(status);
    }

    public String getErrMsg() {
        return status.getErrMsg();
    }

    public String getErrCode() {
        return status.getErrCode();
    }

    public Integer getStatusCode() {
        return status.getStatusCode();
    }

    public String getTraceId() {
        return status.getTraceId();
    }

    /**
     * Builds a 400 Status with SDK_PARAM_ERROR; the traceId comes from the builder default.
     */
    public static SdkException ofParamError(String errMsg) {
        return new SdkException(Status.builder()
            .statusCode(Constants.BAD_REQUEST_STATUS_CODE)
            .errCode(SdkErrorCode.PARAM_ERROR.getValue())
            .errMsg(errMsg)
            .build());
    }


    public Status getStatus() {
        return status;
    }
}
