/*
 * Drives the real client against a MockWebServer bound to the host and port of
 * Constants.OPEN_BASE_URL, so the builder, request signing, header handling and stream parsing all
 * run as in use. Each test queues canned answers in the order the client will ask for them, calls
 * the client, then takes the recorded requests in that same order to check path, headers, body and
 * signature. String helpers build the envelopes (ok, failed), agent outputs and SSE events, so
 * every case shows exactly the bytes the client must parse.
 */
package com.taobao.agent.light.sdk.client;

import com.taobao.agent.light.sdk.common.Constants;
import com.taobao.agent.light.sdk.common.OpenIdConfig;
import com.taobao.agent.light.sdk.common.SdkErrorCode;
import com.taobao.agent.light.sdk.common.SdkException;
import com.taobao.agent.light.sdk.model.AgentInput;
import com.taobao.agent.light.sdk.model.AgentOutput;
import com.taobao.agent.light.sdk.model.CreateConversationRequest;
import com.taobao.agent.light.sdk.model.InterruptConversationRequest;
import com.taobao.agent.light.sdk.model.LongPollingRequest;
import com.taobao.agent.light.sdk.model.LongPollingResponse;
import com.taobao.agent.light.sdk.okhttp.OkHttpOption;
import com.taobao.agent.light.sdk.util.JsonUtils;
import com.taobao.agent.light.sdk.util.SignatureUtils;
import com.taobao.eagleeye.EagleEye;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the client built by its builder against a MockWebServer listening where the build's
 * TAO_AGENT_BASE_URL setting points.
 */
class OpenTaoAgentClientTest {

    private static final String API_KEY = "test-api-key";
    private static final String APP_KEY = "test-app-key";
    private static final String APP_SECRET = "test-app-secret";
    /**
     * Shared prefix of every endpoint path; each test appends the operation name.
     */
    private static final String PATH = "/open/api/v1/agents/";
    /**
     * Caps every blocking wait on a Flux, so a stream that never completes fails the test instead
     * of hanging it.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * A new server and client per test; stop() closes both.
     */
    private MockWebServer server;
    private OpenTaoAgentClient client;

    @BeforeEach
    void start() throws Exception {
        // The client built below is given no URL, so the server must listen where the default base
        // URL points.
        HttpUrl baseUrl = HttpUrl.get(Constants.OPEN_BASE_URL);
        server = new MockWebServer();
        server.start(InetAddress.getByName(baseUrl.host()), baseUrl.port());
        // Default HTTP options and no OpenID config; tests needing others make their own client
        // through newClient.
        client = newClient(OkHttpOption._default(), null);
    }

    @AfterEach
    void stop() throws Exception {
        client.close();
        server.shutdown();
    }

    @Test
    void createConversationSignsTheRequestAndReturnsTheData() throws Exception {
        // The envelope's data is what createConversation returns, here with conversationId c1.
        server.enqueue(json(ok("{\"conversationId\":\"c1\"}")));
        assertEquals("c1", client.createConversation(new CreateConversationRequest()).getConversationId());

        // takeRequest hands requests back in arrival order, so this is the first call's request.
        RecordedRequest request = take();
        assertEquals("POST", request.getMethod());
        assertEquals(PATH + "createConversation", request.getPath());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        // An empty request goes out as the body {}.
        assertEquals("{}", request.getBody().readUtf8());
        assertNull(request.getHeader("X-Open-Id"));
        assertEquals("Bearer " + API_KEY, request.getHeader("Authorization"));
        assertEquals(APP_KEY, request.getHeader("X-App-Key"));
        // The expected signature is recomputed from the timestamp and nonce the client really
        // sent, since both change per call; any change to the parts of the signed string or their
        // order breaks this equality.
        assertEquals(SignatureUtils.generateSignature(APP_KEY, APP_SECRET, Long.valueOf(request.getHeader("X-Timestamp")),
            request.getHeader("X-Nonce"), "POST", PATH + "createConversation"), request.getHeader("X-Signature"));
        // With no OpenID config, no OpenID key header is sent.
        assertNull(request.getHeader("X-Open-Id-App-Key"));

        // A 200 reply with success false still throws, carrying the server's errCode and errMsg.
        server.enqueue(json(failed("CONVERSATION_LIMIT", "too many")));
        SdkException e = assertThrows(SdkException.class, () -> client.createConversation(new CreateConversationRequest()));
        assertEquals("CONVERSATION_LIMIT", e.getErrCode());
        assertEquals("too many", e.getErrMsg());
        // each call is signed with a new nonce
        assertFalse(take().getHeader("X-Nonce").equals(request.getHeader("X-Nonce")));
    }

    @Test
    void createConversationReportsUnreadableAnswers() {
        // An empty 200 body can't be read; the client reports RESPONSE_ERROR and keeps status 200.
        server.enqueue(json(""));
        SdkException empty = assertThrows(SdkException.class, () -> client.createConversation(new CreateConversationRequest()));
        assertEquals(SdkErrorCode.RESPONSE_ERROR.getValue(), empty.getErrCode());
        assertEquals(200, empty.getStatusCode());

        // A non-JSON error page: the raw body becomes errMsg and status 502 is kept.
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
        SdkException html = assertThrows(SdkException.class, () -> client.createConversation(new CreateConversationRequest()));
        assertEquals(SdkErrorCode.RESPONSE_ERROR.getValue(), html.getErrCode());
        assertEquals("<html>Bad Gateway</html>", html.getErrMsg());
        assertEquals(502, html.getStatusCode());
    }

    @Test
    void interruptSessionPostsTheConversation() throws Exception {
        server.enqueue(json(ok("{\"conversationId\":\"c1\"}")));
        assertEquals("c1", client.interruptSession(InterruptConversationRequest.builder().conversationId("c1").build())
            .getConversationId());

        // The body is the request serialized as is, with only conversationId present.
        RecordedRequest request = take();
        assertEquals(PATH + "interruptConversation", request.getPath());
        assertEquals("{\"conversationId\":\"c1\"}", request.getBody().readUtf8());
    }

    @Test
    void longPollingPullsOnce() throws Exception {
        // longPolling is one request; the batch, next offset and finished flag come straight from
        // the reply's data.
        server.enqueue(json(ok("{\"outputs\":[" + output("Hel", null) + "],\"offset\":1,\"finished\":true}")));
        LongPollingResponse response = client.longPolling(pull(0));

        assertEquals("Hel", response.getOutputs().get(0).lastMessage().getContent());
        assertEquals(1, response.getOffset());
        assertTrue(response.finished());
        RecordedRequest request = take();
        assertEquals(PATH + "longPolling", request.getPath());
        // The body parses back to a request equal to pull(0), so unset fields such as
        // enableAggregation go out empty.
        assertEquals(pull(0), JsonUtils.parseObject(request.getBody().readUtf8(), LongPollingRequest.class));
    }

    @Test
    void streamLongPollingPullsOnWithTheNewOffsetUntilFinished() throws Exception {
        // The first batch lacks finished, so the stream pulls again; the second has finished true
        // and ends it. Contents join as a, b, c into abc.
        server.enqueue(json(ok("{\"outputs\":[" + output("a", null) + "," + output("b", null) + "],\"offset\":2}")));
        server.enqueue(json(ok("{\"outputs\":[" + output("c", "stop") + "],\"offset\":3,\"finished\":true}")));

        assertEquals("abc", contents(client.streamLongPolling(pull(0)).collectList().block(TIMEOUT)));
        // The first pull starts where the caller asked, at 0.
        assertEquals(0, parsePull(take()).getOffset());
        // The second pull uses the offset the first batch returned, 2.
        assertEquals(2, parsePull(take()).getOffset());
    }

    @Test
    void streamLongPollingStopsWhenTheCallbackRefuses() {
        // A batch without finished, so only the callback can end the stream here.
        server.enqueue(json(ok("{\"outputs\":[" + output("a", null) + "],\"offset\":1}")));
        LongPollingCallback refuse = new LongPollingCallback() {
            @Override
            public boolean onResponse(LongPollingRequest request, LongPollingResponse response) {
                return false;
            }
        };

        // the batch just pulled is still delivered; only the next pull is left out
        assertEquals("a", contents(client.streamLongPolling(pull(0), refuse).collectList().block(TIMEOUT)));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    void streamLongPollingEndsInTheFailureOfAPull() {
        // A 500 with a failure envelope: the exception keeps the server's errCode and the HTTP
        // status.
        server.enqueue(json(failed("PULL_FAILED", "gone")).setResponseCode(500));
        AtomicReference<SdkException> seen = new AtomicReference<>();
        LongPollingCallback callback = new LongPollingCallback() {
            @Override
            public void onException(LongPollingRequest request, SdkException e) {
                seen.set(e);
            }
        };

        // blockLast rethrows the error the Flux ended with.
        SdkException e = assertThrows(SdkException.class,
            () -> client.streamLongPolling(pull(0), callback).blockLast(TIMEOUT));
        assertEquals("PULL_FAILED", e.getErrCode());
        assertEquals(500, e.getStatusCode());
        // The callback receives the very instance that ends the Flux, not a copy.
        assertSame(e, seen.get());
    }

    @Test
    void streamCallHandsOverToLongPollingOnTheSameFlux() throws Exception {
        // The SSE reply sends one message event, then a longPolling event with offset 1; the
        // client must go on pulling from that offset within the same Flux.
        server.enqueue(sse(messageEvent(output("Hel", null)),
            event("message", "{\"type\":\"longPolling\",\"conversationId\":\"c1\",\"messageId\":\"m1\",\"longPolling\":{\"offset\":1}}")));
        server.enqueue(json(ok("{\"outputs\":[" + output("lo", "stop") + "],\"offset\":2,\"finished\":true}")));

        // Aggregation is set to false explicitly so the pull can be checked for carrying it.
        List<AgentOutput> outputs = client.streamCall(input().toBuilder().enableAggregation(false).build())
            .collectList().block(TIMEOUT);

        // Hel from the stream plus lo from the pull, in that order.
        assertEquals("Hello", contents(outputs));
        // The pulled output, whose message carried finishReason stop, reports finished.
        assertTrue(outputs.get(1).lastMessage().finished());
        RecordedRequest call = take();
        assertEquals(PATH + "streamCall", call.getPath());
        assertEquals("Bearer " + API_KEY, call.getHeader("Authorization"));
        // The pull takes messageId m1 and conversationId c1 from the longPolling event, offset 1
        // from its longPolling field, and enableAggregation from the input.
        assertEquals(pull(1).toBuilder().enableAggregation(false).build(), parsePull(take()));
    }

    @Test
    void streamCallEndsInTheServersError() {
        // An error event ends the Flux with the server's errCode and errMsg.
        server.enqueue(sse(event("error", failed("CONVERSATION_NOT_FOUND", "no c1"))));
        SdkException event = assertThrows(SdkException.class, () -> client.streamCall(input()).blockLast(TIMEOUT));
        assertEquals("CONVERSATION_NOT_FOUND", event.getErrCode());
        assertEquals("no c1", event.getErrMsg());

        // A 429 whose body still holds an SSE data line: the code comes from that line and the
        // status 429 is kept.
        server.enqueue(sse("data: " + failed("TOO_MANY_REQUESTS", "slow down") + "\n\n").setResponseCode(429));
        SdkException status = assertThrows(SdkException.class, () -> client.streamCall(input()).blockLast(TIMEOUT));
        assertEquals("TOO_MANY_REQUESTS", status.getErrCode());
        assertEquals(429, status.getStatusCode());

        // A 401 JSON body without any data line: nothing is parsed, the whole body becomes errMsg
        // under RESPONSE_ERROR.
        server.enqueue(json(failed("UNAUTHORIZED", "bad key")).setResponseCode(401));
        SdkException noDataLine = assertThrows(SdkException.class, () -> client.streamCall(input()).blockLast(TIMEOUT));
        assertEquals(SdkErrorCode.RESPONSE_ERROR.getValue(), noDataLine.getErrCode());
        assertEquals(failed("UNAUTHORIZED", "bad key"), noDataLine.getErrMsg());
        assertEquals(401, noDataLine.getStatusCode());

        // A message event the client can't turn into an output ends the Flux with RESPONSE_ERROR.
        server.enqueue(sse(event("message", "{\"type\":\"message\",\"messages\":[{\"id\":\"\"}]}")));
        SdkException unreadable = assertThrows(SdkException.class, () -> client.streamCall(input()).blockLast(TIMEOUT));
        assertEquals(SdkErrorCode.RESPONSE_ERROR.getValue(), unreadable.getErrCode());
    }

    @Test
    void streamCallReportsANetworkFailure() throws Exception {
        // With the server down the connection fails, and the Flux ends with NETWORK_ERROR.
        server.shutdown();
        SdkException e = assertThrows(SdkException.class, () -> client.streamCall(input()).blockLast(TIMEOUT));
        assertEquals(SdkErrorCode.NETWORK_ERROR.getValue(), e.getErrCode());
    }

    @Test
    void streamCallCarriesTheCallersTraceContextOntoTheClientsPool() throws Exception {
        // User data put on the test thread must still reach the request, though the call runs on
        // the client's own pool.
        EagleEye.putUserData("tenant", "t1");
        // A done event follows the message so the stream ends normally.
        server.enqueue(sse(messageEvent(output("hi", "stop")), event("done", Constants.DONE_DATA)));

        assertEquals("hi", contents(client.streamCall(input()).collectList().block(TIMEOUT)));
        RecordedRequest request = take();
        // The request carries the caller's trace id and its user data as tenant=t1& in
        // EagleEye-UserData.
        assertEquals(EagleEye.getTraceId(), request.getHeader("EagleEye-TraceId"));
        assertTrue(request.getHeader("EagleEye-UserData").contains("tenant=t1&"));
    }

    @Test
    void builderRefusesBlankKeys() {
        // Each builder lacks one usable key: a whitespace appKey, no appSecret, an empty apiKey.
        OpenTaoAgentClient.Builder noAppKey = OpenTaoAgentClient.builder().apiKey(API_KEY).appKey(" ").appSecret(APP_SECRET);
        OpenTaoAgentClient.Builder noAppSecret = OpenTaoAgentClient.builder().apiKey(API_KEY).appKey(APP_KEY);
        OpenTaoAgentClient.Builder noApiKey = OpenTaoAgentClient.builder().apiKey("").appKey(APP_KEY).appSecret(APP_SECRET);
        for (OpenTaoAgentClient.Builder builder : new OpenTaoAgentClient.Builder[] {noAppKey, noAppSecret, noApiKey}) {
            // build() rejects each with PARAM_ERROR and status 400 before any request is made.
            SdkException e = assertThrows(SdkException.class, builder::build);
            assertEquals(SdkErrorCode.PARAM_ERROR.getValue(), e.getErrCode());
            assertEquals(400, e.getStatusCode());
        }
    }

    @Test
    void openIdConfigSignsWithTheOpenIdKeyPair() throws Exception {
        // A separate OpenID key pair: the request must carry X-Open-Id-App-Key and the OpenID form
        // of the signature.
        try (OpenTaoAgentClient openIdClient = newClient(OkHttpOption._default(),
            OpenIdConfig.builder().openIdAppKey("oid-key").openIdAppSecret("oid-secret").build())) {
            server.enqueue(json(ok("{\"conversationId\":\"c1\"}")));
            openIdClient.createConversation(new CreateConversationRequest());
            String printed = openIdClient.toString();
            // toString() must reveal none of the apiKey, the appSecret or the OpenID secret.
            assertFalse(printed.contains(API_KEY) || printed.contains(APP_SECRET) || printed.contains("oid-secret"), printed);
        }
        // Requests are taken after the client closes; the server keeps them queued until then.
        RecordedRequest request = take();
        assertEquals("oid-key", request.getHeader("X-Open-Id-App-Key"));
        assertEquals(SignatureUtils.generateSignatureWithOpenId(APP_KEY, APP_SECRET,
            Long.valueOf(request.getHeader("X-Timestamp")), request.getHeader("X-Nonce"), "POST",
            PATH + "createConversation", "oid-key", "oid-secret"), request.getHeader("X-Signature"));

        // without its own key the OpenID config falls back to the appKey, and the plain signature is used
        try (OpenTaoAgentClient sameKeyClient = newClient(OkHttpOption._default(),
            OpenIdConfig.builder().openIdAppSecret("oid-secret").build())) {
            server.enqueue(json(ok("{\"conversationId\":\"c2\"}")));
            sameKeyClient.createConversation(new CreateConversationRequest());
        }
        request = take();
        assertNull(request.getHeader("X-Open-Id-App-Key"));
        assertEquals(SignatureUtils.generateSignature(APP_KEY, APP_SECRET, Long.valueOf(request.getHeader("X-Timestamp")),
            request.getHeader("X-Nonce"), "POST", PATH + "createConversation"), request.getHeader("X-Signature"));
    }

    @Test
    void openIdMovesFromTheBodyIntoItsHeader() throws Exception {
        server.enqueue(json(ok("{\"conversationId\":\"c1\"}")));
        client.createConversation(CreateConversationRequest.builder().openId("user-1").build());

        RecordedRequest request = take();
        // The openId travels only in X-Open-Id; the body is left as {}.
        assertEquals("user-1", request.getHeader("X-Open-Id"));
        assertEquals("{}", request.getBody().readUtf8());

        // a request that fails on the network is not sent a second time
        try (OpenTaoAgentClient impatient = newClient(OkHttpOption.builder().readTimeout(Duration.ofMillis(500)).build(), null)) {
            // NO_RESPONSE keeps the socket silent so the 500 ms read timeout fires; the next
            // queued answer would succeed if the request were sent again.
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
            server.enqueue(json(ok("{\"conversationId\":\"c2\"}")));
            SdkException e = assertThrows(SdkException.class,
                () -> impatient.createConversation(CreateConversationRequest.builder().openId("user-1").build()));
            assertEquals(SdkErrorCode.NETWORK_ERROR.getValue(), e.getErrCode());
        }
        // Two requests in all, the first call's and the one that timed out, so the queued c2
        // answer was never asked for.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    void projectEnvAddsTheEnvironmentHeaders() throws Exception {
        // The environment is given with spaces around it; the headers show it trimmed to daily.
        try (OpenTaoAgentClient envClient = newClient(OkHttpOption.builder().projectEnv(" daily ").build(), null)) {
            server.enqueue(json(ok("{\"conversationId\":\"c1\"}")));
            envClient.createConversation(new CreateConversationRequest());
        }
        RecordedRequest request = take();
        // x-biz-info takes the form MixUtils.buildXBizInfo builds, and EagleEye-UserData holds a
        // dpath_env=daily value.
        assertEquals("mc-sys-aenv=daily", request.getHeader("x-biz-info"));
        assertTrue(request.getHeaders().values("EagleEye-UserData").contains("dpath_env=daily"));
    }

    /**
     * Every client shares the same three keys; tests vary only HTTP options and OpenID config,
     * where null means none.
     */
    private OpenTaoAgentClient newClient(OkHttpOption option, OpenIdConfig openIdConfig) {
        return OpenTaoAgentClient.builder().apiKey(API_KEY).appKey(APP_KEY).appSecret(APP_SECRET)
            .httpOption(option).openIdConfig(openIdConfig).build();
    }

    private RecordedRequest take() throws InterruptedException {
        // Waits up to 5 seconds and returns null if nothing arrived, so a missing request fails on
        // the next use rather than hanging.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    private static LongPollingRequest parsePull(RecordedRequest request) {
        return JsonUtils.parseObject(request.getBody().readUtf8(), LongPollingRequest.class);
    }

    private static AgentInput input() {
        return AgentInput.builder().conversationId("c1").build();
    }

    private static LongPollingRequest pull(int offset) {
        return LongPollingRequest.builder().messageId("m1").conversationId("c1").offset(offset).build();
    }

    private static String contents(List<AgentOutput> outputs) {
        // Joins the content of each output's last message, one piece of text per output.
        return outputs.stream().map(o -> o.lastMessage().getContent()).collect(Collectors.joining());
    }

    /**
     * An agent output holding one assistant llmMessage; finishReason is added only when given.
     * Content is inserted unescaped, so it must not contain quotes.
     */
    private static String output(String content, String finishReason) {
        return "{\"conversationId\":\"c1\",\"messageId\":\"m1\",\"messages\":[{\"id\":\"m1\",\"type\":\"llmMessage\","
            + "\"role\":\"assistant\",\"content\":\"" + content + "\""
            + (finishReason == null ? "" : ",\"finishReason\":\"" + finishReason + "\"") + "}]}";
    }

    private static String messageEvent(String output) {
        // Makes type message the first field of the output: substring(1) drops the opening brace,
        // so {"conversationId":... becomes {"type":"message","conversationId":...
        return event("message", "{\"type\":\"message\"," + output.substring(1));
    }

    private static String ok(String data) {
        return "{\"success\":true,\"data\":" + data + "}";
    }

    private static String failed(String errCode, String errMsg) {
        return "{\"success\":false,\"errCode\":\"" + errCode + "\",\"errMsg\":\"" + errMsg + "\"}";
    }

    private static String event(String name, String data) {
        // An event line and a data line ended by a blank line, which per SSE separates one event
        // from the next.
        return "event: " + name + "\ndata: " + data + "\n\n";
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static MockResponse sse(String... events) {
        // Events are concatenated in order into a single body.
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(String.join("", events));
    }
}
