/*
 * Shared SDK constants, most of them read once when the interface is first loaded.
 */
package com.taobao.agent.light.sdk.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.taobao.agent.light.sdk.model.CreateConversationResponse;
import com.taobao.agent.light.sdk.model.InterruptConversationResponse;
import com.taobao.agent.light.sdk.model.LongPollingResponse;

import okhttp3.MediaType;

public interface Constants {
    MediaType APPLICATION_JSON = MediaType.parse("application/json; charset=utf-8");

    String BASE_URL_ENV = "TAO_AGENT_BASE_URL";

    /**
     * Uses the environment variable when present, otherwise the default host.
     */
    String BASE_URL = System.getenv().getOrDefault(BASE_URL_ENV, "https://agent-api.example");

    /**
     * Reads the same variable as BASE_URL, so setting it changes both values.
     */
    String OPEN_BASE_URL = System.getenv().getOrDefault(BASE_URL_ENV, "https://open-agent-runtime.example");

    String API_KEY_ENV = "TAO_AGENT_API_KEY";

    /**
     * Map.get yields null when the variable is unset, so callers must handle a missing key.
     */
    String API_KEY = System.getenv().get(API_KEY_ENV);

    String DONE_DATA = "[DONE]";

    String X_REAL_IP = "X-Real-IP";

    String AUTHORIZATION = "Authorization";

    String DAILY_DOMAIN = "daily-agent-runtime.example";

    String PREPUB_DOMAIN = "pre-agent-runtime.example";

    String ONLINE_DOMAIN = "agent-runtime.example";

    String X_BIZ_INFO = "x-biz-info";

    String EAGLEEYE_RPC_CONTEXT = "EAGLEEYE_RPC_CONTEXT";

    String DPATH_ENV = "dpath_env";

    String SDK_VERSION = "sdk-version";

    /**
     * Default statusCode for a Status built without an HTTP response, for example when a network
     * exception is wrapped.
     */
    int UNKNOWN_STATUS_CODE = -1;

    /**
     * Status code given to parameter errors by SdkException.ofParamError.
     */
    int BAD_REQUEST_STATUS_CODE = 400;

    /**
     * The anonymous subclasses keep the full generic type, so Jackson can deserialize the payload
     * inside Result instead of a raw map; a class literal cannot express
     * Result<CreateConversationResponse>.
     */
    TypeReference<Result<CreateConversationResponse>> CREATE_CONVERSATION_RESPONSE_RESULT = new TypeReference<Result<CreateConversationResponse>>() {};

    TypeReference<Result<InterruptConversationResponse>> INTERRUPT_CONVERSATION_RESPONSE_RESULT = new TypeReference<Result<InterruptConversationResponse>>() {};

    TypeReference<Result<LongPollingResponse>> LONG_POLLING_RESPONSE_RESULT = new TypeReference<Result<LongPollingResponse>>() {};


}
