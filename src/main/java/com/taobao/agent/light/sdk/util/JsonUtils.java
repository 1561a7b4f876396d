/*
 * Central Jackson helpers. A single shared, pre-configured mapper writes objects and reads strings
 * or bytes, wrapping Jackson failures in JacksonException. toString is the lenient variant that
 * does not throw when serialisation fails. The parseObject overloads map null or empty input to
 * null instead of failing.
 */
package com.taobao.agent.light.sdk.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.taobao.agent.light.sdk.common.JacksonException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonUtils {

    private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * Null fields are left out, unknown JSON properties are ignored on read, and beans with no
     * properties are written as {} instead of failing. ObjectMapper is thread-safe once
     * configured, so this one instance is shared.
     */
    private static final ObjectMapper mapper = JsonMapper
        .builder()
        .serializationInclusion(JsonInclude.Include.NON_NULL)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .build();

    /**
     * Falls back to obj.toString() and then to an empty string if that also fails; a null obj is
     * written by Jackson as the text null.
     */
    public static String toString(Object obj) {
        try {
            return toJSONString(obj);
        } catch (Exception e) {
            try {
                log.error("JsonUtils toString error", e);
                return obj.toString();
            } catch (Exception ex) {
                log.error("JsonUtils toString error", ex);
                return "";
            }
        }
    }

    public static String toJSONString(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new JacksonException(e);
        }
    }

    public static byte[] toJSONBytes(Object obj) throws JacksonException {
        try {
            return mapper.writeValueAsBytes(obj);
        } catch (Exception e) {
            throw new JacksonException(e);
        }
    }

    public static <T> T parseObject(String str, Class<T> clazz) throws JacksonException {
        // Only null and "" return null early; any other text goes to Jackson, and a parse error
        // becomes JacksonException.
        if (str == null || str.isEmpty()) {
            return null;
        }
        try {
            return mapper.readValue(str, clazz);
        } catch (Exception e) {
            throw new JacksonException(e);
        }
    }

    public static <T> T parseObject(byte[] bytes, Class<T> clazz) throws JacksonException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            return mapper.readValue(bytes, clazz);
        } catch (Exception e) {
            throw new JacksonException(e);
        }
    }

    public static <T> T parseObject(String str, TypeReference<T> typeRef) throws JacksonException {
        if (str == null || str.isEmpty()) {
            return null;
        }
        try {
            return mapper.readValue(str, typeRef);
        } catch (Exception e) {
            throw new JacksonException(e);
        }
    }

    /**
     * Unlike toJSONString, a null obj gives Java null rather than the text null.
     */
    public static String toJSONStringOrNull(Object obj) throws JacksonException {
        if (obj == null) {
            return null;
        }
        return toJSONString(obj);
    }
}
