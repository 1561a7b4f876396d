/*
 * Tells a plain message output from a long-polling event. The wire values are written through
 * @JsonValue and read back by of().
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum AgentOutputType {
    MESSAGE("message","消息"),
    LONG_POLLING("longPolling","长轮询事件"),
    ;

    private final String value;
    private final String desc;

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Returns empty for null or unmatched input; "longPolling" gives LONG_POLLING.
     */
    public static Optional<AgentOutputType> of(String value) {
        for (AgentOutputType type : AgentOutputType.values()) {
            if (type.getValue().equals(value)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
