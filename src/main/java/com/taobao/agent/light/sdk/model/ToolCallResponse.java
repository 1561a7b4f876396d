/*
 * Result of one tool call, tied to its ToolCall through toolCallId; name repeats the tool's name
 * and content holds the result as plain text.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工具调用结果
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ToolCallResponse implements Serializable {
    private static final long serialVersionUID = 2045100734927017756L;

    /**
     * 对应的调用id
     */
    private String toolCallId;

    /**
     * 工具名称
     */
    private String name;

    /**
     * 调用结果
     */
    private String content;
}
