/*
 * Lists the system parameter keys the SDK recognises, each pairing a string key with a
 * description. Jackson writes the key when a constant is serialized, and of() maps a key string
 * back to its constant.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

import javax.validation.constraints.NotNull;

/**
 * 系统参数枚举
 */
public enum SystemParamEnum {
    /**
     * openId使用的AppKey
     */
    OPEN_ID_APP_KEY("openIdAppKey", "openId使用的AppKey"),

    /**
     * openId使用的OpenId
     */
    OPEN_ID("openId", "openId"),

    TB_OAUTH_TOKEN("tbOauthToken", "淘宝 OAuth Token"),

    /**
     * 异步回调请求参数
     */
    ASYNC_CODE("asyncCode", "https://docs.example/nodes/async-code");

    private final String key;
    private final String desc;

    @JsonValue
    public String getKey() {
        return key;
    }

    /**
     * Linear scan with an exact, case-sensitive match: of("openId") gives OPEN_ID, while
     * of("OpenId") or of(null) gives an empty Optional, never null.
     */
    @NotNull
    public static Optional<SystemParamEnum> of(String value) {
        for (SystemParamEnum anEnum : SystemParamEnum.values()) {
            if (anEnum.getKey().equals(value)) {
                return Optional.of(anEnum);
            }
        }
        return Optional.empty();
    }

    public String getDesc() {
        return this.desc;
    }

    SystemParamEnum(final String key, final String desc) {
        this.key = key;
        this.desc = desc;
    }
}
