/*
 * OkHttp interceptor that tags each request with the configured project environment, both as an
 * x-biz-info value and as EagleEye user data. Without an environment, it forwards the request with
 * no added headers.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.taobao.agent.light.sdk.common.Constants;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 环境header标识符拦截器 根据projectEnv设置header
 */
@Slf4j
public class EnvironmentHeaderInterceptor implements Interceptor {
    private final String projectEnv;

    public EnvironmentHeaderInterceptor(String projectEnv) {
        // Trimmed once here. Null stays null and turns tagging off, but a blank value becomes ""
        // and still adds headers such as "mc-sys-aenv=".
        this.projectEnv = null != projectEnv ? projectEnv.trim() : null;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The headers are added with addHeader, which appends rather than replaces, so a request
        // that already carries either header leaves with two values for it.
        Request originalRequest = chain.request();

        // 获取当前的请求构建器
        Request.Builder requestBuilder = originalRequest.newBuilder();

        // 设置header
        if (null != projectEnv) {
            // 添加 x-biz-info header
            requestBuilder.addHeader(Constants.X_BIZ_INFO, "mc-sys-aenv=" + projectEnv);

            // 添加 EagleEye-UserData header
            requestBuilder.addHeader("EagleEye-UserData", "dpath_env=" + projectEnv);

            log.debug("添加环境header: x-biz-info=mc-sys-aenv={}, EagleEye-UserData=dpath_env={}, url={}",
                    projectEnv, projectEnv, originalRequest.url());
        } else {
            log.debug("未配置环境标签，跳过环境header添加, url={}", originalRequest.url());
        }

        // 构建新的请求
        Request newRequest = requestBuilder.build();

        // 继续执行请求
        return chain.proceed(newRequest);
    }
}
