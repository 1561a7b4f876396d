/*
 * Turns OkHttp responses into SDK results or SdkException values. parseResult reads the body once,
 * rejects non-2xx statuses and then unwraps a Result envelope. parseSseFailure builds an exception
 * for a failed event-stream response, preferring the first data: line. Both read the body through
 * getResponseBody, which raises RESPONSE_ERROR when the body is absent.
 */
package com.taobao.agent.light.sdk.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.taobao.agent.light.sdk.common.Result;
import com.taobao.agent.light.sdk.common.SdkErrorCode;
import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.common.Status;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class ResponseUtils {

    public static <T> T parseResult(@Nullable Response response, TypeReference<Result<T>> bodyType) throws SdkException {
        if (response == null) {
            // No response at all counts as a network error and carries no status code.
            throw new SdkException(Status.builder().errCode(SdkErrorCode.NETWORK_ERROR.getValue()).errMsg("Get response failed!").build());
        }
        try {
            // A response body can be consumed only once, so it is read into a string first and
            // used for both the error status and parsing.
            String body = getResponseBody(response).string();
            Assert.isTrue(response.isSuccessful(), () -> new SdkException(Status.from(response.code(), body)));
            Result<T> res = JsonUtils.parseObject(body, bodyType);
            // A response that succeeded at the HTTP level can still fail inside the envelope;
            // errCode and errMsg then come from the envelope.
            if (!res.isSuccess()) {
                throw new SdkException(Status
                    .builder()
                    .statusCode(response.code())
                    .errCode(res.getErrCode())
                    .errMsg(res.getErrMsg()).build());
            }
            return res.getData();
        } catch (SdkException e) {
            // Rethrown as is, so the specific errors built above are not wrapped again as
            // RESPONSE_ERROR.
            throw e;
        } catch (Exception e) {
            throw new SdkException(Status
                .builder()
                .statusCode(response.code())
                .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                .errMsg("Failed read response body: " + e.getMessage()).build(), e);
        }
    }

    public static SdkException parseSseFailure(@Nullable Throwable th, @Nullable Response response) {
        if (response == null) {
            // Without a response, the throwable's message, if there is one, becomes the error
            // text.
            String errMsg = th == null ? "Get response failed!" : th.getMessage();
            return new SdkException(Status.builder().errCode(SdkErrorCode.NETWORK_ERROR.getValue()).errMsg(errMsg).build());
        }
        try {
            String body = getResponseBody(response).string();
            String[] lines = body.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("data:")) {
                    // replace removes every data: in the line, so e.g. data: {"errCode":"X"}
                    // yields {"errCode":"X"} for Status.from.
                    body = line.replace("data:", "").trim();
                    return new SdkException(Status.from(response.code(), body));
                }
            }
            // When no line starts with data:, the whole body becomes errMsg.
            return new SdkException(Status
                .builder()
                .statusCode(response.code())
                .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                .errMsg(body).build());
        } catch (SdkException e) {
            // Failures already raised as SdkException, such as a missing body, are returned
            // instead of thrown.
            return e;
        } catch (Throwable t) {
            return new SdkException(Status
                .builder()
                .statusCode(response.code())
                .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
                .errMsg("Failed read response body: " + t.getMessage()).build(), t);
        }
    }

    public static ResponseBody getResponseBody(Response response) {
        // Returns the body when present; the SdkException supplier is only used when it is null.
        return Assert.notNull(response.body(), () -> new SdkException(Status
            .builder()
            .statusCode(response.code())
            .errCode(SdkErrorCode.RESPONSE_ERROR.getValue())
            .errMsg("response body is null").build()));
    }
}
