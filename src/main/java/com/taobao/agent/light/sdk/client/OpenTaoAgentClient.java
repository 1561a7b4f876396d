/*
 * Posts JSON requests to an agent HTTP API through OkHttp: creating and interrupting
 * conversations, a blocking long-polling fetch, and two streaming calls returned as Reactor Flux.
 * The constructor validates the credentials, fills OpenID defaults, stores an AuthConfig in the
 * caller's OkHttpOption, and only then builds the OkHttpClient from that option. Every public call
 * refreshes that AuthConfig's timestamp and nonce before building its request. streamCall opens a
 * server-sent-events connection handled by StreamCallEventSourceListener, which can hand over to
 * streamLongPolling to keep feeding the same sink. close shuts down the executor of the OkHttp
 * dispatcher.
 */
package com.taobao.agent.light.sdk.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.taobao.agent.light.sdk.common.AuthConfig;
import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.agent.light.sdk.common.OpenIdConfig;
import com.taobao.agent.light.sdk.common.Result;
import com.taobao.agent.light.sdk.common.SdkErrorCode;
import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.model.AgentInput;
import com.taobao.agent.light.sdk.model.AgentOutput;
import com.taobao.agent.light.sdk.model.CreateConversationRequest;
import com.taobao.agent.light.sdk.model.CreateConversationResponse;
import com.taobao.agent.light.sdk.model.InterruptConversationRequest;
import com.taobao.agent.light.sdk.model.InterruptConversationResponse;
import com.taobao.agent.light.sdk.model.LongPollingRequest;
import com.taobao.agent.light.sdk.model.LongPollingResponse;
import com.taobao.agent.light.sdk.okhttp.OkHttpClientFactory;
import com.taobao.agent.light.sdk.okhttp.OkHttpOption;
import com.taobao.agent.light.sdk.util.Assert;
import com.taobao.agent.light.sdk.util.EagleEyeUtils;
import com.taobao.agent.light.sdk.util.JsonUtils;
import com.taobao.agent.light.sdk.util.ResponseUtils;
import com.taobao.agent.light.sdk.util.SignatureUtils;
import com.taobao.eagleeye.EagleEye;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSources;

import reactor.core.publisher.Flux;

/**
 * 客户端
 */
@Slf4j
@ToString
public class OpenTaoAgentClient implements AutoCloseable {

    /**
     * Lombok's generated toString leaves this field out, as it does appSecret.
     */
    @ToString.Exclude
    private final String apiKey;

    private final String appKey;

    @ToString.Exclude
    private final String appSecret;

    /**
     * After construction this is either null or has both its OpenID key and secret filled.
     */
    private final OpenIdConfig openIdConfig;

    /**
     * 基础地址
     */
    private final String baseUrl = Constants.OPEN_BASE_URL;

    /**
     * 请求参数
     */
    private final OkHttpOption httpOption;

    /**
     * HTTP客户端
     */
    private final OkHttpClient client;

    /**
     * Taken from the OkHttp dispatcher, so close stops the threads that OkHttp uses for
     * asynchronous calls and event sources.
     */
    private final ExecutorService executorService;

    public OpenTaoAgentClient(String apiKey, String appKey, String appSecret, OkHttpOption httpOption)
        throws SdkException {
        this(apiKey, appKey, appSecret, httpOption, null);
    }

    public OpenTaoAgentClient(String apiKey, String appKey, String appSecret, OkHttpOption httpOption,
        OpenIdConfig openIdConfig)
        throws SdkException {
        // Each blank or null argument fails here with a parameter SdkException before any state is
        // built.
        this.apiKey = Assert.notBlank(apiKey, () -> SdkException.ofParamError("apiKey is blank"));
        this.appKey = Assert.notBlank(appKey, () -> SdkException.ofParamError("appKey is blank"));
        this.appSecret = Assert.notBlank(appSecret, () -> SdkException.ofParamError("appSecret is blank"));
        this.httpOption = Assert.notNull(httpOption, () -> SdkException.ofParamError("httpOption is null"));
        // The OpenID config must be completed before buildAuthConfig reads it, and the AuthConfig
        // must be set on httpOption before OkHttpClientFactory.create receives that option; the
        // caller's OpenIdConfig and OkHttpOption objects are both modified in place.
        this.openIdConfig = processOpenIdConfig(openIdConfig, appKey, appSecret);
        this.httpOption.setAuthConfig(this.buildAuthConfig(this.openIdConfig));
        this.client = OkHttpClientFactory.create(apiKey, this.httpOption);
        this.executorService = this.client.dispatcher().executorService();
    }

    static {
        // 初始化EagleEye
        EagleEyeUtils.initContextPropagation();
        // Runs once when the class is loaded, before any instance exists, so every client shares
        // this EagleEye setup.
        EagleEye.putUserData("t_ai_s", "top");
    }


    /**
     * 处理openIdConfig，为未设置的openIdAppKey和openIdAppSecret使用默认的appKey和appSecret
     *
     * @param openIdConfig  原始的openIdConfig，可为null
     * @param defaultAppKey 默认的appKey
     * @param defaultAppSecret 默认的appSecret
     * @return 处理后的openIdConfig
     */
    private OpenIdConfig processOpenIdConfig(OpenIdConfig openIdConfig, String defaultAppKey,
        String defaultAppSecret) {
        // A null config stays null, which makes buildAuthConfig leave the OpenID fields unset.
        if (openIdConfig == null) {
            return null;
        }

        // 如果openIdAppKey未设置或为null，使用默认的appKey
        if (openIdConfig.getOpenIdAppKey() == null) {
            // Example: a config holding OpenID key "k2" and a null secret becomes key "k2" with
            // this client's appSecret.
            openIdConfig.setOpenIdAppKey(defaultAppKey);
        }

        // 如果openIdAppSecret未设置或为null，使用默认的appSecret
        if (openIdConfig.getOpenIdAppSecret() == null) {
            openIdConfig.setOpenIdAppSecret(defaultAppSecret);
        }

        return openIdConfig;
    }

    /**
     * 构建鉴权配置
     *
     * @param openIdConfig OpenID配置，可为null
     * @return 鉴权配置
     */
    private AuthConfig buildAuthConfig(OpenIdConfig openIdConfig) {
        // Without OpenID the AuthConfig carries only the app credentials plus a fresh timestamp
        // and nonce.
        if (openIdConfig == null) {
            return AuthConfig.builder()
                .appKey(this.appKey)
                .appSecret(this.appSecret)
                .timestamp(SignatureUtils.generateTimestamp())
                .nonce(SignatureUtils.generateNonce())
                .build();
        }
        // With OpenID, a null OpenID key or secret falls back to this client's appKey or
        // appSecret.
        return AuthConfig.builder()
            .appKey(this.appKey)
            .appSecret(this.appSecret)
            .timestamp(SignatureUtils.generateTimestamp())
            .nonce(SignatureUtils.generateNonce())
            .openIdAppKey(Optional.ofNullable(openIdConfig.getOpenIdAppKey()).orElse(this.appKey))
            .openIdAppSecret(Optional.ofNullable(openIdConfig.getOpenIdAppSecret()).orElse(this.appSecret))
            .build();
    }

    /**
     * 更新鉴权配置
     */
    private void updateAuthConfig() {
        // Overwrites the single AuthConfig held by httpOption, so each request signed afterwards
        // by this client sees the new timestamp and nonce.
        if (this.httpOption.getAuthConfig() != null) {
            this.httpOption.getAuthConfig().setTimestamp(SignatureUtils.generateTimestamp());
            this.httpOption.getAuthConfig().setNonce(SignatureUtils.generateNonce());
        }
    }

    /**
     * 创建会话
     *
     * @param req 请求参数
     * @return 响应
     * @throws SdkException e
     */
    public CreateConversationResponse createConversation(CreateConversationRequest req) throws SdkException {
        // The refresh has to come before the request is built so that the call uses a new
        // timestamp and nonce.
        this.updateAuthConfig();
        String url = this.baseUrl + "/open/api/v1/agents/createConversation";
        Request request = this.buildRequest(url, req);
        // The TypeReference constant tells ResponseUtils which payload type to read out of the
        // Result wrapper.
        return this.sendRequest(request, Constants.CREATE_CONVERSATION_RESPONSE_RESULT);
    }

    /**
     * 中断会话
     *
     * @param req 请求参数
     * @return 响应
     * @throws SdkException e
     */
    public InterruptConversationResponse interruptSession(InterruptConversationRequest req) throws SdkException {
        this.updateAuthConfig();
        // 构建请求
        String url = this.baseUrl + "/open/api/v1/agents/interruptConversation";
        Request request = this.buildRequest(url, req);
        return this.sendRequest(request, Constants.INTERRUPT_CONVERSATION_RESPONSE_RESULT);
    }

    /**
     * 流式调用
     *
     * @param req 请求参数
     * @return 响应
     */
    public Flux<AgentOutput> streamCall(AgentInput req) {
        // Uses the ACCEPT callback from LongPollingCallback for any long-polling handover.
        return this.streamCall(req, LongPollingCallback.ACCEPT);
    }

    /**
     * 流式调用
     *
     * @param req 请求参数
     * @return 响应
     */
    public Flux<AgentOutput> streamCall(AgentInput req, LongPollingCallback callback) {
        // The auth refresh happens when streamCall is invoked, while the request is built only on
        // subscription, because Flux.create is lazy; each subscription opens a new event source.
        this.updateAuthConfig();
        String url = this.baseUrl + "/open/api/v1/agents/streamCall";
        // The listener receives the sink and this client, so a long-polling event arriving
        // mid-stream can continue through streamLongPolling.
        return Flux.create(sink -> {
            // 构造请求
            Request request = this.buildRequest(url, req);
            // 1. 创建流式工厂类对象
            EventSource.Factory factory = EventSources.createFactory(client);
            // 2. 创建流式连接
            factory.newEventSource(request, new StreamCallEventSourceListener(req, callback, sink, this));
        });
    }


    /**
     * 拉取流式调用结果
     *
     * @param req 请求
     * @return 响应
     */
    public Flux<AgentOutput> streamLongPolling(LongPollingRequest req) {
        return this.streamLongPolling(req, LongPollingCallback.ACCEPT);
    }

    /**
     * 拉取流式调用结果
     *
     * @param req 请求
     * @return 响应
     */
    public Flux<AgentOutput> streamLongPolling(LongPollingRequest req, LongPollingCallback callback) {
        // The auth refresh happens once here, and each longPolling call inside the loop refreshes
        // it again.
        this.updateAuthConfig();
        // The loop blocks the subscribing thread on each HTTP call; the stream listener therefore
        // subscribes to this on a boundedElastic scheduler.
        return Flux.create(sink -> {
            try {
                // The request is rebuilt with each new offset, while the caller's req object is
                // left unchanged.
                LongPollingRequest current = req;
                while (true) {
                    // 流式拉取任务是否可以执行
                    boolean doRequest = callback.onRequest(current);
                    // If onRequest returns false on the first pass, the Flux completes without
                    // emitting anything.
                    if (!doRequest) {
                        break;
                    }
                    // 拉取任务
                    LongPollingResponse result = this.longPolling(current);
                    // 流式拉取任务拉取到结果后，是否继续下一次的拉取动作
                    boolean doNextRequest = callback.onResponse(current, result);
                    // Outputs are emitted before the onResponse decision is checked, so a response
                    // is still delivered when the callback stops the loop.
                    result.getOutputs().forEach(sink::next);
                    // The loop ends when the callback declines, when the result is finished, or
                    // when an exception is thrown.
                    if (!doNextRequest) {
                        break;
                    }
                    // 使用新的offset继续下一次拉取
                    current = current.toBuilder().offset(result.getOffset()).build();
                    // The offset is advanced before this check, but a finished result ends the
                    // loop anyway and the sink completes.
                    if (result.finished()) {
                        break;
                    }
                }
                sink.complete();
            } catch (Exception e) {
                // Any exception, including an SdkException from longPolling, is wrapped with
                // UNKNOWN_ERROR, and onException receives the original req rather than the current
                // offset.
                SdkException ex = new SdkException(e, SdkErrorCode.UNKNOWN_ERROR.getValue());
                callback.onException(req, ex);
                sink.error(ex);
            }
        });
    }

    /**
     * 拉取流式调用结果
     *
     * @param req 请求参数
     * @return 响应
     * @throws SdkException 异常
     */
    public LongPollingResponse longPolling(LongPollingRequest req) throws SdkException {
        // Makes one synchronous fetch; streamLongPolling calls it repeatedly with advancing
        // offsets.
        this.updateAuthConfig();
        // 构造HTTP请求
        String url = this.baseUrl + "/open/api/v1/agents/longPolling";
        Request request = this.buildRequest(url, req);
        return this.sendRequest(request, Constants.LONG_POLLING_RESPONSE_RESULT);
    }

    /**
     * 构造请求
     *
     * @param url  请求地址
     * @param body 请求参数
     * @return 请求数据
     * @throws SdkException e
     */
    private Request buildRequest(String url, Object body) throws SdkException {
        // Every endpoint is a POST with the body serialized as JSON; a serialization failure
        // becomes a PARAM_ERROR.
        try {
            return new Request.Builder()
                .url(url)
                .post(RequestBody.create(Constants.APPLICATION_JSON, JsonUtils.toJSONString(body)))
                .build();
        } catch (Throwable ex) {
            throw new SdkException(ex, SdkErrorCode.PARAM_ERROR.getValue());
        }
    }

    /**
     * 发送请求
     *
     * @param request  请求
     * @param bodyType 响应类型
     * @param <T>      响应信息
     * @return 响应
     * @throws SdkException 异常
     */
    private <T> T sendRequest(Request request, TypeReference<Result<T>> bodyType)
        throws SdkException {
        // The try-with-resources block closes the response after parsing, and any Throwable from
        // the call or from parsing is rethrown as a NETWORK_ERROR SdkException.
        try (Response response = this.client.newCall(request).execute()) {
            return ResponseUtils.parseResult(response, bodyType);
        } catch (Throwable ex) {
            throw new SdkException(ex, SdkErrorCode.NETWORK_ERROR.getValue());
        }
    }

    /**
     * 优雅关闭
     */
    @Override
    public void close() {
        // ExecutorService.shutdown lets tasks that were already submitted finish but refuses new
        // ones, so later async calls or streams on this client cannot be scheduled.
        executorService.shutdown();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * If httpOption is not set, the builder uses OkHttpOption._default(), and apiKey starts from
     * Constants.API_KEY.
     */
    public static class Builder {

        private String apiKey = Constants.API_KEY;

        private String baseUrl = Constants.OPEN_BASE_URL;

        /**
         * app key
         */
        private String appKey;

        /**
         * app secret
         */
        private String appSecret;

        /**
         * OpenId配置
         */
        private OpenIdConfig openIdConfig;

        /**
         * 请求参数
         */
        private OkHttpOption httpOption = OkHttpOption._default();

        private Builder() {

        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder openIdConfig(OpenIdConfig openIdConfig) {
            this.openIdConfig = openIdConfig;
            return this;
        }


        public Builder httpOption(OkHttpOption httpOption) {
            this.httpOption = httpOption;
            return this;
        }

        /**
         * Whitespace-only app credentials are rejected here; apiKey and a null httpOption are
         * checked afterwards by the constructor.
         */
        public OpenTaoAgentClient build() {
            if (this.appKey == null || this.appKey.trim().isEmpty()) {
                throw SdkException.ofParamError("appKey不能为空，请通过appKey()方法设置");
            }
            if (this.appSecret == null || this.appSecret.trim().isEmpty()) {
                throw SdkException.ofParamError("appSecret不能为空，请通过appSecret()方法设置");
            }
            return new OpenTaoAgentClient(this.apiKey, this.appKey, this.appSecret, this.httpOption,
                this.openIdConfig);
        }
    }
}
