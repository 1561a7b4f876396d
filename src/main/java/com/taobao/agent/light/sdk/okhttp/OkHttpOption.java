/*
 * Holds OkHttp client settings whose hand-written getters resolve each value in a fixed order: an
 * explicitly set field wins, then an environment variable, then a built-in default. Lombok
 * supplies the builder, both constructors and plain accessors, but skips any getter written here,
 * so callers see resolved values while unset fields stay null. The environment is read again on
 * every getter call and nothing is cached. getProxy builds on getProxyHost and getProxyPort, and
 * all duration getters share getDuration.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.taobao.agent.light.sdk.common.AuthConfig;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OkHttpOption {
    private OkHttpClient okHttpClient;

    /**
     * proxy host
     */
    private static final String PROXY_HOST_ENV = "TAO_AGENT_PROXY_HOST";
    /**
     * Used only when no port field is set and the port environment variable is absent, so a host
     * alone yields host:443.
     */
    private static final Integer DEFAULT_PROXY_PORT = 443;
    private String proxyHost;
    private Integer proxyPort;
    private Authenticator proxyAuthenticator;

    /**
     * 连接池配置
     */
    private static final String CONNECTION_IDLE_TIMEOUT_ENV = "TAO_AGENT_CONNECTION_IDLE_TIME";
    private static final Duration DEFAULT_CONNECTION_IDLE_TIMEOUT = Duration.ofSeconds(300);
    private Duration connectionIdleTimeout;
    private static final String CONNECTION_TIMEOUT_ENV = "TAO_AGENT_CONNECTION_TIMEOUT";
    private static final String WRITE_TIMEOUT_ENV = "TAO_AGENT_WRITE_TIMEOUT";
    private static final String READ_TIMEOUT_ENV = "TAO_AGENT_READ_TIMEOUT";
    private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration DEFAULT_WRITE_TIMEOUT = Duration.ofSeconds(60);
    private Duration connectTimeout;
    private Duration writeTimeout;
    private static final Duration DEFAULT_READ_TIMEOUT = Duration.ofSeconds(600);
    private Duration readTimeout;
    private static final String HTTP_LOGGING_LEVEL_ENV = "TAO_AGENT_HTTP_LOGGING_LEVEL";

    /**
     * http 日志
     */
    private static final String DEFAULT_NETWORK_LOGGING_LEVEL = "NONE";
    private String httpLoggingLevel;
    private static final HttpLoggingInterceptor.Logger DEFAULT_HTTP_LOGGER = HttpLoggingInterceptor.Logger.DEFAULT;
    private HttpLoggingInterceptor.Logger httpLogger;

    /**
     * 连接池大小
     */
    private static final String CONNECTION_POOL_SIZE_ENV = "TAO_AGENT_CONNECTION_POOL_SIZE";
    private static final Integer DEFAULT_CONNECTION_POOL_SIZE = 32;
    private Integer connectionPoolSize;

    /**
     * 最大并发请求
     */
    private static final String MAX_ASYNC_REQUESTS_ENV = "TAO_AGENT_MAX_ASYNC_REQUESTS";
    private static final Integer DEFAULT_MAX_ASYNC_REQUESTS = 32;
    private Integer maxAsyncRequests;
    /**
     * 针对单个 host 最大并发请求
     */
    private static final String MAX_ASYNC_REQUESTS_PER_HOST_ENV = "TAO_AGENT_MAX_ASYNC_REQUESTS_PER_HOST";
    private static final Integer DEFAULT_MAX_ASYNC_REQUESTS_PER_HOST = 32;
    private Integer maxAsyncRequestsPerHost;
    private ExecutorService executorService;
    /**
     * One static instance, shared by every OkHttpOption that never sets executorOption.
     */
    private static final ExecutorOption DEFAULT_EXECUTOR_OPTION = new ExecutorOption(0, Integer.MAX_VALUE,
            Duration.ofSeconds(60));
    private ExecutorOption executorOption;
    private List<Interceptor> interceptors;

    private String projectEnv;
    private AuthConfig authConfig;

    /**
     * All fields are null, so every overridden getter falls through to its environment variable or
     * default.
     */
    public static OkHttpOption _default() {
        return new OkHttpOption();
    }

    public Duration getConnectTimeout() {
        return getDuration(connectTimeout, DEFAULT_CONNECT_TIMEOUT, CONNECTION_TIMEOUT_ENV);
    }

    public Duration getWriteTimeout() {
        return getDuration(writeTimeout, DEFAULT_WRITE_TIMEOUT, WRITE_TIMEOUT_ENV);
    }

    public Duration getReadTimeout() {
        return getDuration(readTimeout, DEFAULT_READ_TIMEOUT, READ_TIMEOUT_ENV);
    }

    public Duration getConnectionIdleTimeout() {
        return getDuration(connectionIdleTimeout, DEFAULT_CONNECTION_IDLE_TIMEOUT, CONNECTION_IDLE_TIMEOUT_ENV);
    }

    /**
     * The environment value is taken as whole seconds, e.g. TAO_AGENT_READ_TIMEOUT=30 gives a 30 s
     * read timeout. An unset variable makes System.getenv return null, and Integer.parseInt(null)
     * throws NumberFormatException, which selects the default. A non-numeric or out-of-int-range
     * value selects it too.
     */
    private Duration getDuration(Duration target, Duration defaultValue, String env) {
        if (target == null) {
            try {
                long dur = Integer.parseInt(System.getenv(env));
                return Duration.ofSeconds(dur);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return target;
    }

    public String getProxyHost() {
        if (proxyHost != null) {
            return proxyHost;
        }
        // May return null when the variable is unset; getProxy reads that as no proxy.
        return System.getenv(PROXY_HOST_ENV);
    }

    public Integer getProxyPort() {
        if (proxyPort != null) {
            return proxyPort;
        }
        // A set but non-numeric value is not caught here, so NumberFormatException reaches the
        // caller.
        String envPort = System.getenv(PROXY_PORT_ENV);
        if (envPort == null) {
            return DEFAULT_PROXY_PORT;
        }
        return Integer.parseInt(envPort);
    }

    private static final String PROXY_PORT_ENV = "TAO_AGENT_PROXY_PORT";

    /**
     * Returns null when no host comes from the field or the environment. InetSocketAddress rejects
     * ports outside 0–65535 with IllegalArgumentException.
     */
    public Proxy getProxy() {
        String host = getProxyHost();
        if (host != null) {
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, getProxyPort()));
        }
        return null;
    }

    public String getHttpLoggingLevel() {
        if (httpLoggingLevel != null) {
            return httpLoggingLevel;
        }
        // The environment value must exactly match a HttpLoggingInterceptor.Level name, case
        // included: "BODY" is kept, but "body" or "FULL" falls back to "NONE". An explicitly set
        // field is returned without this check.
        String level = System.getenv().getOrDefault(HTTP_LOGGING_LEVEL_ENV, DEFAULT_NETWORK_LOGGING_LEVEL);
        if (Arrays.stream(HttpLoggingInterceptor.Level.values()).map(Enum::name).anyMatch(l -> l.equals(level))) {
            return level;
        }
        return DEFAULT_NETWORK_LOGGING_LEVEL;
    }

    public HttpLoggingInterceptor.Logger getHttpLogger() {
        return httpLogger != null ? httpLogger : DEFAULT_HTTP_LOGGER;
    }

    /**
     * The set-field path cannot throw, so the catch only covers parsing the environment value;
     * unset or invalid input yields 32.
     */
    public Integer getConnectionPoolSize() {
        try {
            if (connectionPoolSize != null) {
                return connectionPoolSize;
            }
            return Integer.parseInt(System.getenv(CONNECTION_POOL_SIZE_ENV));
        } catch (NumberFormatException e) {
            return DEFAULT_CONNECTION_POOL_SIZE;
        }
    }

    /**
     * Resolves like the pool size: field, then parsed environment value, then 32 when the variable
     * is missing or not an integer.
     */
    public Integer getMaxAsyncRequests() {
        try {
            if (maxAsyncRequests != null) {
                return maxAsyncRequests;
            }
            return Integer.parseInt(System.getenv(MAX_ASYNC_REQUESTS_ENV));
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_ASYNC_REQUESTS;
        }
    }

    /**
     * Same field, environment, default order; the environment value is parsed independently of the
     * overall async limit, so the two can differ.
     */
    public Integer getMaxAsyncRequestsPerHost() {
        try {
            if (maxAsyncRequestsPerHost != null) {
                return maxAsyncRequestsPerHost;
            }
            return Integer.parseInt(System.getenv(MAX_ASYNC_REQUESTS_PER_HOST_ENV));
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_ASYNC_REQUESTS_PER_HOST;
        }
    }

    /**
     * Falls back to the shared static default, so callers must not assume they own the returned
     * object.
     */
    public ExecutorOption getExecutorOption() {
        return executorOption != null ? executorOption : DEFAULT_EXECUTOR_OPTION;
    }
}
