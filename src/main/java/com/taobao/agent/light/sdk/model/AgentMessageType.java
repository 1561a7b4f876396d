/*
 * Lists the kinds of agent message, each with a wire value and a description. @JsonValue makes
 * Jackson write the wire value, and of() maps a wire string back, giving empty for unknown or null
 * input.
 */
package com.taobao.agent.light.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum AgentMessageType {
    LLM_MESSAGE("llmMessage","LLM 回复"),
    INTENT_RECOGNITION("intentRecognition","意图识别结果"),
    SELF_PLAN_TOOLS("selfPlanTools", "Self Plan 工具召回结果"),
    SELF_PLAN_PROMPT("selfPlanPrompt", "Self Plan 执行计划"),
    ;

    private final String value;
    private final String desc;

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * This is a linear, case-sensitive scan: "selfPlanTools" gives SELF_PLAN_TOOLS, while
     * "SELF_PLAN_TOOLS" gives empty.
     */
    public static Optional<AgentMessageType> of(String value) {
        for (AgentMessageType type : AgentMessageType.values()) {
            if (type.getValue().equals(value)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
