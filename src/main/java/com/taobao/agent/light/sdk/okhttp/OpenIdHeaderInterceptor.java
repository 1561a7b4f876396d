/*
 * Moves a top-level openId field out of a POST JSON body into the X-Open-Id header. intercept
 * reads the body as UTF-8 text and passes it to extractAndRemoveOpenId. That method parses it with
 * Jackson and returns an OpenIdExtractionResult holding the openId, or null when nothing should
 * change, plus the rewritten JSON. A new request is built only when an openId is found; every
 * other path, including parse errors, forwards the original request.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * OpenId Header拦截器
 * 从POST请求的JSON body中提取openId字段，将其移除并放入X-Open-Id header。
 * 当openId不存在或为null时，保持原始请求不变。
 */
@Slf4j
public class OpenIdHeaderInterceptor implements Interceptor {

    private static final String OPEN_ID_HEADER = "X-Open-Id";

    /**
     * JSON提取结果，包含openId和修改后的JSON字符串
     */
    private static class OpenIdExtractionResult {
        /**
         * Null means no usable openId was found and the caller must send the original request.
         */
        private final String openId;
        private final String jsonString;

        public OpenIdExtractionResult(String openId, String jsonString) {
            this.openId = openId;
            // A null JSON string is replaced by {} so getJsonString never returns null.
            this.jsonString = jsonString != null ? jsonString : "{}";
        }

        public String getOpenId() {
            return openId;
        }

        public String getJsonString() {
            return jsonString;
        }
    }

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request originalRequest = chain.request();

        // 只处理POST请求且有body的情况
        if (!"POST".equals(originalRequest.method()) || originalRequest.body() == null) {
            return chain.proceed(originalRequest);
        }

        try {
            // 提取JSON body内容
            RequestBody originalBody = originalRequest.body();

            // 将RequestBody转换为字符串
            Buffer buffer = new Buffer();
            // Writing into a Buffer copies the whole body into memory so it can be read as text;
            // the original RequestBody object is still what is sent when no openId is found.
            originalBody.writeTo(buffer);
            String jsonBody = buffer.readString(StandardCharsets.UTF_8);

            // 处理openId
            OpenIdExtractionResult result = extractAndRemoveOpenId(jsonBody);

            // 如果没有提取到openId，直接发送原请求
            if (result.getOpenId() == null || result.getOpenId().trim().isEmpty()) {
                return chain.proceed(originalRequest);
            }

            // 创建新的请求体（移除openId后的JSON）
            String modifiedJsonBody = result.getJsonString();

            // The new body keeps the original content type, e.g. {"openId":"u1","q":"x"} is sent
            // as {"q":"x"} with header X-Open-Id: u1.
            RequestBody newBody = RequestBody.create(
                originalBody.contentType(),
                modifiedJsonBody
            );

            // 构建新请求，添加openId header，移除原始openId字段
            Request newRequest = originalRequest.newBuilder()
                .header(OPEN_ID_HEADER, result.getOpenId())
                .method(originalRequest.method(), newBody)
                .build();

            log.debug("将openId '{}' 移至header中", result.getOpenId());
            return chain.proceed(newRequest);

        } catch (IOException e) {
            // 网络调用失败时直接抛出，不再以原始请求重发一次
            throw e;
        } catch (Exception e) {
            // Any failure other than IOException, such as a runtime error while reading or
            // rebuilding, falls back to the untouched request.
            log.warn("处理openId header失败: {}", e.getMessage());
            // 出错时保持原始请求不变
            return chain.proceed(originalRequest);
        }
    }

    /**
     * 从JSON字符串中提取openId并返回移除openId后的JSON
     *
     * @param jsonBody 原始JSON字符串
     * @return 包含openId和修改后JSON的结果对象
     */
    private OpenIdExtractionResult extractAndRemoveOpenId(String jsonBody) {
        if (jsonBody == null || jsonBody.trim().isEmpty()) {
            return new OpenIdExtractionResult(null, jsonBody); // 空或null body保持原样
        }

        try {
            // A new mapper is created per call; parse errors land in the catch below and leave the
            // body unchanged.
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(jsonBody);

            if (jsonNode == null || !jsonNode.isObject()) {
                // 无效JSON或非对象类型保持原样
                return new OpenIdExtractionResult(null, jsonBody);
            }

            ObjectNode objectNode = (ObjectNode) jsonNode;

            JsonNode openIdNode = objectNode.get("openId");
            String openId = null;

            if (openIdNode != null && !openIdNode.isNull()) {
                // asText turns non-string values into text, e.g. the number 123 becomes "123"; an
                // object or array node gives an empty string and is treated as absent below.
                openId = openIdNode.asText();
                // 从JSON中移除openId字段
                objectNode.remove("openId");
            }

            // 返回结果，如果没有openId值也保持原样
            if (openId == null || openId.trim().isEmpty()) {
                // The original text is returned, not the changed node, so a blank openId stays in
                // the body that is sent.
                return new OpenIdExtractionResult(null, jsonBody);
            }

            // 转换回JSON字符串，确保不返回null
            String modifiedJson;
            // Removing the only field, e.g. {"openId":"u1"}, leaves {} as the body.
            if (objectNode.size() == 0) {
                modifiedJson = "{}"; // 空对象，不是null
            } else {
                // Writing the node again may change spacing and layout compared with the original
                // text.
                modifiedJson = objectMapper.writeValueAsString(objectNode);
            }

            log.debug("提取openId: {}, 修改后JSON: {}", openId, modifiedJson);
            return new OpenIdExtractionResult(openId, modifiedJson);

        } catch (Exception e) {
            log.warn("处理openId失败: {}", e.getMessage());
            // 解析失败时保持原样
            return new OpenIdExtractionResult(null, jsonBody);
        }
    }
}
