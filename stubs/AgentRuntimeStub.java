/*
 * STAND-IN: a plain local replacement for the remote agent runtime that OpenTaoAgentClient talks to,
 * which can't be had here. It is not the real service: the "agent" answers the last user message back
 * word by word. It checks the SDK's request signature by its own rule (see SignatureUtils' Javadoc).
 *
 * Run after the build, from the project root:
 *   java -cp "$(cat target/classpath.txt)" stubs/AgentRuntimeStub.java <port> <apiKey> <appKey> <appSecret> [openIdAppKey openIdAppSecret]
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AgentRuntimeStub {

    /** Pieces sent over SSE before a longer reply is handed over to long polling. */
    private static final int STREAMED_PIECES = 4;

    /** Outputs returned by one long-polling pull at the most. */
    private static final int PULL_BATCH = 3;

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String apiKey;
    private final String appKey;
    private final String appSecret;
    private final String openIdAppKey;
    private final String openIdAppSecret;

    /** conversation id to the X-Open-Id it was created with ("" when none) */
    private final Map<String, String> conversations = new ConcurrentHashMap<>();

    /** message id to the reply being produced for it */
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();

    private static final class Reply {
        final String conversationId;
        final String openId;
        final List<String> pieces;
        volatile boolean interrupted;

        Reply(String conversationId, String openId, List<String> pieces) {
            this.conversationId = conversationId;
            this.openId = openId;
            this.pieces = pieces;
        }
    }

    private AgentRuntimeStub(String[] args) {
        this.apiKey = args[1];
        this.appKey = args[2];
        this.appSecret = args[3];
        this.openIdAppKey = args.length > 5 ? args[4] : null;
        this.openIdAppSecret = args.length > 5 ? args[5] : null;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: AgentRuntimeStub <port> <apiKey> <appKey> <appSecret> [openIdAppKey openIdAppSecret]");
            System.exit(2);
        }
        AgentRuntimeStub stub = new AgentRuntimeStub(args);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/open/api/v1/agents/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AgentRuntimeStub listening on http://" + address.getAddress().getHostAddress() + ":" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                sendResult(exchange, 401, failure("UNAUTHORIZED", "apiKey, appKey or signature is wrong"));
                return;
            }
            JsonNode body = JSON.readTree(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath();
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "createConversation":
                    createConversation(exchange);
                    break;
                case "streamCall":
                    streamCall(exchange, body);
                    break;
                case "longPolling":
                    longPolling(exchange, body);
                    break;
                case "interruptConversation":
                    interrupt(exchange, body);
                    break;
                default:
                    sendResult(exchange, 404, failure("NOT_FOUND", "no such api: " + path));
            }
        } catch (Exception e) {
            sendResult(exchange, 500, failure("SYSTEM_ERROR", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /**
     * Recomputes the signature: lower-case hex HMAC-SHA256 of method, path, appKey, timestamp and
     * nonce joined by newlines, keyed with appSecret; with X-Open-Id-App-Key, that key is appended
     * and the key becomes appSecret&amp;openIdAppSecret.
     */
    private boolean authorized(HttpExchange exchange) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        if (!("Bearer " + apiKey).equals(headers.getFirst("Authorization"))
            || !appKey.equals(headers.getFirst("X-App-Key"))) {
            return false;
        }
        String signed = exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getRawPath() + "\n" + appKey
            + "\n" + headers.getFirst("X-Timestamp") + "\n" + headers.getFirst("X-Nonce");
        String key = appSecret;
        String sentOpenIdAppKey = headers.getFirst("X-Open-Id-App-Key");
        if (sentOpenIdAppKey != null) {
            if (!sentOpenIdAppKey.equals(openIdAppKey)) {
                return false;
            }
            signed += "\n" + sentOpenIdAppKey;
            key += "&" + openIdAppSecret;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(headers.getFirst("X-Signature"));
    }

    private void createConversation(HttpExchange exchange) throws IOException {
        String conversationId = "conv-" + UUID.randomUUID();
        String openId = exchange.getRequestHeaders().getFirst("X-Open-Id");
        conversations.put(conversationId, openId == null ? "" : openId);
        sendResult(exchange, 200, success(Collections.singletonMap("conversationId", conversationId)));
    }

    private void streamCall(HttpExchange exchange, JsonNode input) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        String conversationId = input.path("conversationId").asText();
        String conversationOpenId = conversations.get(conversationId);
        if (conversationOpenId == null) {
            sendEvent(out, "error", failure("CONVERSATION_NOT_FOUND", "no conversation " + conversationId));
            return;
        }
        String question = "";
        for (JsonNode message : input.path("messages")) {
            if ("user".equals(message.path("role").asText())) {
                question = message.path("content").asText();
            }
        }
        List<String> words = new ArrayList<>(Arrays.asList("You", "said:"));
        if (!question.isBlank()) {
            words.addAll(Arrays.asList(question.trim().split("\\s+")));
        }
        String messageId = "msg-" + UUID.randomUUID();
        String openId = exchange.getRequestHeaders().getFirst("X-Open-Id");
        Reply reply = new Reply(conversationId, openId == null ? conversationOpenId : openId, words);
        replies.put(messageId, reply);
        boolean aggregation = input.path("enableAggregation").asBoolean(false);
        int streamed = Math.min(words.size(), STREAMED_PIECES);
        for (int i = 0; i < streamed && !reply.interrupted; i++) {
            Map<String, Object> data = output(reply, messageId, i, aggregation);
            data.put("type", "message");
            sendEvent(out, "message", data);
            Thread.sleep(100);
        }
        if (streamed < words.size()) {
            Map<String, Object> handOver = new LinkedHashMap<>();
            handOver.put("type", "longPolling");
            handOver.put("conversationId", conversationId);
            handOver.put("messageId", messageId);
            handOver.put("longPolling", Collections.singletonMap("offset", streamed));
            sendEvent(out, "message", handOver);
        } else {
            sendEvent(out, "done", "[DONE]");
        }
    }

    private void longPolling(HttpExchange exchange, JsonNode request) throws Exception {
        String messageId = request.path("messageId").asText();
        Reply reply = replies.get(messageId);
        if (reply == null) {
            sendResult(exchange, 200, failure("MESSAGE_NOT_FOUND", "no message " + messageId));
            return;
        }
        // a long poll: the next pieces take a moment to come
        Thread.sleep(200);
        int offset = request.path("offset").asInt(0);
        int end = reply.interrupted ? offset : Math.min(reply.pieces.size(), offset + PULL_BATCH);
        List<Map<String, Object>> outputs = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            outputs.add(output(reply, messageId, i, request.path("enableAggregation").asBoolean(false)));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("outputs", outputs);
        data.put("offset", end);
        data.put("finished", reply.interrupted || end >= reply.pieces.size());
        sendResult(exchange, 200, success(data));
    }

    private void interrupt(HttpExchange exchange, JsonNode request) throws IOException {
        String conversationId = request.path("conversationId").asText();
        if (!conversations.containsKey(conversationId)) {
            sendResult(exchange, 200, failure("CONVERSATION_NOT_FOUND", "no conversation " + conversationId));
            return;
        }
        replies.values().stream().filter(r -> r.conversationId.equals(conversationId)).forEach(r -> r.interrupted = true);
        sendResult(exchange, 200, success(Collections.singletonMap("conversationId", conversationId)));
    }

    /** The index-th output of a reply: one assistant llmMessage with the new piece, or all so far. */
    private Map<String, Object> output(Reply reply, String messageId, int index, boolean aggregation) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", messageId);
        message.put("type", "llmMessage");
        message.put("role", "assistant");
        message.put("content", aggregation
            ? String.join(" ", reply.pieces.subList(0, index + 1))
            : (index == 0 ? "" : " ") + reply.pieces.get(index));
        if (index == reply.pieces.size() - 1) {
            message.put("finishReason", "stop");
        }
        message.put("metadata", reply.openId.isEmpty()
            ? Collections.emptyMap() : Collections.singletonMap("openId", reply.openId));
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("conversationId", reply.conversationId);
        output.put("messageId", messageId);
        output.put("messages", Collections.singletonList(message));
        return output;
    }

    private static Map<String, Object> success(Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    private static Map<String, Object> failure(String errCode, String errMsg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("errCode", errCode);
        result.put("errMsg", errMsg);
        return result;
    }

    private static void sendResult(HttpExchange exchange, int status, Map<String, Object> result) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(result);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void sendEvent(OutputStream out, String event, Object data) throws IOException {
        String text = data instanceof String ? (String) data : JSON.writeValueAsString(data);
        out.write(("event: " + event + "\ndata: " + text + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
