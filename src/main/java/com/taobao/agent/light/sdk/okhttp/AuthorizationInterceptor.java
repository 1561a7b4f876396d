/*
 * OkHttp interceptor that puts the API key into a Bearer authorization header and stamps a fixed
 * SDK version header on every request before passing it on.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.taobao.agent.light.sdk.common.Constants;

import java.io.IOException;

import javax.validation.constraints.NotNull;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 通过apiKey设置认证头
 */
public class AuthorizationInterceptor implements Interceptor {
    private final String apiKey;

    /**
     * header() replaces existing values, so any authorization or SDK version header set earlier is
     * overwritten.
     */
    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        // 调用者调用的原始对象
        Request originalRequest = chain.request();

        // 设置认证头和sdk版本
        Request req = originalRequest.newBuilder()
                .header(Constants.AUTHORIZATION, "Bearer " + apiKey)
                .header(Constants.SDK_VERSION, "1.0.0-SNAPSHOT")
                .build();
        return chain.proceed(req);
    }

    public AuthorizationInterceptor(final String apiKey) {
        this.apiKey = apiKey;
    }
}
