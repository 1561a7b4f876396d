/*
 * Lists message roles, serialized as their lowercase wire strings through @JsonValue. of() looks a
 * role up by that exact string and yields empty when nothing matches, including null.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum AgentMsgRole {
    USER("user"),
    TOOL("tool"),
    SYSTEM("system"),
    ASSISTANT("assistant"),
    ;

    private final String value;

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * For example, "assistant" gives ASSISTANT, but "Assistant" gives empty.
     */
    public static Optional<AgentMsgRole> of(String value) {
        for (AgentMsgRole type : AgentMsgRole.values()) {
            if (type.getValue().equals(value)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

}
