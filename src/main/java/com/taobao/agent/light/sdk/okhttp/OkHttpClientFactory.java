/*
 * Builds the OkHttp client the SDK uses from an OkHttpOption. Unless the option already supplies a
 * client, create gets a Dispatcher from createDispatcher, then sets timeouts, a connection pool, a
 * fixed chain of interceptors, and optional proxy settings. createDispatcher either wraps an
 * executor the caller passes in or builds its own pool. It picks the tracing-aware executor when
 * the EagleEye class can be loaded. A static counter shared by every call gives each pool it
 * builds its own thread-name prefix.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.taobao.agent.light.sdk.util.EagleEyeThreadPoolExecutor;
import com.taobao.agent.light.sdk.util.EagleEyeUtils;
import com.taobao.agent.light.sdk.util.MixUtils;
import com.taobao.agent.light.sdk.util.ThreadFactoryBuilder;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@Slf4j
public class OkHttpClientFactory {

    /**
     * Incremented once per thread factory, so the first pool built names its threads with prefix
     * tao-agent-client-1-, the second with tao-agent-client-2-, and so on.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static OkHttpClient create(String apiKey, OkHttpOption option) {
        // A client given in the option is returned as is; apiKey and every other setting below are
        // then ignored.
        if (option.getOkHttpClient() != null) {
            return option.getOkHttpClient();
        }
        Dispatcher dispatcher = createDispatcher(option);

        // Redirects are not followed, so 3xx responses reach the caller unchanged. The idle
        // timeout is cut to whole seconds, e.g. 1500 ms becomes 1 second.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(false)
                .connectTimeout(option.getConnectTimeout())
                .readTimeout(option.getReadTimeout())
                .writeTimeout(option.getWriteTimeout())
                .dispatcher(dispatcher)
                .connectionPool(new ConnectionPool(option.getConnectionPoolSize(), option.getConnectionIdleTimeout().getSeconds(), TimeUnit.SECONDS));

        // Application interceptors run in the order added: tracing, app-key auth, authorization,
        // openId, environment, caller-supplied ones, and logging last, so it records the request
        // after all earlier interceptors have changed it.
        if (EagleEyeUtils.hasEagleEyeClass()) {
            builder.addInterceptor(new EagleEyeInterceptor());
        }
        if (option.getAuthConfig() != null) {
            builder.addInterceptor(new AppKeyAuthInterceptor(option.getAuthConfig()));
        }
        builder.addInterceptor(new AuthorizationInterceptor(apiKey));
        builder.addInterceptor(new OpenIdHeaderInterceptor());

        // 添加环境头部拦截器
        if (option.getProjectEnv() != null) {
            builder.addInterceptor(new EnvironmentHeaderInterceptor(option.getProjectEnv()));
        }

        if (!MixUtils.isEmpty(option.getInterceptors())) {
            // interceptors() is the builder's live list, so addAll appends the caller's
            // interceptors after the built-in ones.
            builder.interceptors().addAll(option.getInterceptors());
        }

        // Enum valueOf needs the exact constant name; an unknown or null level throws here and no
        // client is built.
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.valueOf(option.getHttpLoggingLevel());
        if (level != HttpLoggingInterceptor.Level.NONE) {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(option.getHttpLogger());
            httpLoggingInterceptor.setLevel(level);
            builder.addInterceptor(httpLoggingInterceptor);
        }
        if (option.getProxy() != null) {
            builder.proxy(option.getProxy());
        }
        if (option.getProxyAuthenticator() != null) {
            builder.proxyAuthenticator(option.getProxyAuthenticator());
        }
        return builder.build();
    }

    public static Dispatcher createDispatcher(OkHttpOption option) {
        // With a caller-supplied executor, the option's max-request limits are not applied and the
        // Dispatcher keeps its own defaults.
        if (option.getExecutorService() != null) {
            return new Dispatcher(option.getExecutorService());
        }
        Dispatcher dispatcher;
        // SynchronousQueue holds no tasks, so once maximumPoolSize threads are busy, AbortPolicy
        // rejects new work. The keep-alive is also cut to whole seconds.
        if (EagleEyeUtils.hasEagleEyeClass()) {
            ExecutorOption executorOption = option.getExecutorOption();
            dispatcher = new Dispatcher(new EagleEyeThreadPoolExecutor(executorOption.getCorePoolSize(), executorOption.getMaximumPoolSize(), executorOption.getKeepAliveTime().getSeconds(), TimeUnit.SECONDS,
                new SynchronousQueue<>(), createThreadFactory(), new ThreadPoolExecutor.AbortPolicy()));
        } else {
            ExecutorOption executorOption = option.getExecutorOption();
            dispatcher = new Dispatcher(new ThreadPoolExecutor(executorOption.getCorePoolSize(), executorOption.getMaximumPoolSize(), executorOption.getKeepAliveTime().getSeconds(), TimeUnit.SECONDS,
                new SynchronousQueue<>(), createThreadFactory(), new ThreadPoolExecutor.AbortPolicy()));
        }
        // These limits cap how many asynchronous calls the Dispatcher hands to the executor at
        // once, overall and per host.
        dispatcher.setMaxRequests(option.getMaxAsyncRequests());
        dispatcher.setMaxRequestsPerHost(option.getMaxAsyncRequestsPerHost());
        return dispatcher;
    }

    private static ThreadFactory createThreadFactory() {
        return new ThreadFactoryBuilder()
            .setNameFormat("tao-agent-client-" + counter.incrementAndGet() + "-%d")
            .build();
    }

}
