/*
 * OkHttp interceptor that signs each outgoing request with the app key and secret from a shared
 * AuthConfig, then writes the signature and its inputs into X- headers. The signature covers the
 * configured timestamp and nonce plus the request method and encoded path. When a distinct open-id
 * app key is configured, a second signing routine also folds in that key and secret, and one extra
 * header carries the open-id key.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.taobao.agent.light.sdk.common.AuthConfig;
import com.taobao.agent.light.sdk.util.SignatureUtils;

import java.io.IOException;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 通过appKey进签名认证，设置header参数
 *
 */
@Slf4j
public class AppKeyAuthInterceptor implements Interceptor {
    private final AuthConfig authConfig;

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        // 调用者调用的原始对象
        Request originalRequest = chain.request();

        // 读取appKey,appSecret等认证配置
        String appKey = authConfig.getAppKey();
        String appSecret = authConfig.getAppSecret();
        Long timestamp = authConfig.getTimestamp();
        String nonce = authConfig.getNonce();

        // 参与签名的请求方法和路径
        String method = originalRequest.method();
        // encodedPath leaves out the query string and keeps percent escapes. For example, a URL
        // with path segment "a b" and query x=1 is signed as "/a%20b", so the server must sign
        // that same form.
        String path = originalRequest.url().encodedPath();

        String signature = null;
        Request.Builder requestBuilder = null;

        // 计算openId签名
        String openIdAppKey = authConfig.getOpenIdAppKey();
        String openIdAppSecret = authConfig.getOpenIdAppSecret();
        // The open-id variant runs only when an open-id key is set and differs from appKey; a null
        // key, or one equal to appKey, falls back to plain signing.
        if (null != openIdAppKey && !Objects.equals(openIdAppKey, appKey)) {
            signature = SignatureUtils.generateSignatureWithOpenId(appKey, appSecret, timestamp, nonce, method, path, openIdAppKey, openIdAppSecret);
            // header() replaces any value already present under the same name, so X- headers set
            // by the caller are overwritten in both branches.
            requestBuilder = originalRequest.newBuilder()
                    .header("X-App-Key", appKey)
                    .header("X-Timestamp", String.valueOf(timestamp))
                    .header("X-Nonce", nonce)
                    .header("X-Signature", signature)
                    .header("X-Signature-Algorithm", authConfig.getAlgorithm())
                    .header("X-Signature-Version", authConfig.getVersion())
                    .header("X-Open-Id-App-Key", openIdAppKey);
        } else {
            signature = SignatureUtils.generateSignature(appKey, appSecret, timestamp, nonce, method, path);
            // Set new headers（设置到请求头中）
            requestBuilder = originalRequest.newBuilder()
                    .header("X-App-Key", appKey)
                    .header("X-Timestamp", String.valueOf(timestamp))
                    .header("X-Nonce", nonce)
                    .header("X-Signature", signature)
                    .header("X-Signature-Algorithm", authConfig.getAlgorithm())
                    .header("X-Signature-Version", authConfig.getVersion());

        }

        // 新的request对象
        Request newRequest = requestBuilder.build();
        return chain.proceed(newRequest);
    }

    public AppKeyAuthInterceptor(final AuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
