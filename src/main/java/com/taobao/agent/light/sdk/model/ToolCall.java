/*
 * One tool invocation: its id, the tool name, and arguments as a JSON string that is carried
 * unparsed. ToolCallResponse points back to it by toolCallId.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工具调用
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ToolCall implements Serializable {
    private static final long serialVersionUID = -1941471783771288983L;

    /**
     * 调用id
     */
    private String id;

    /**
     * 工具名称
     */
    private String name;

    /**
     * 调用参数(JSON)
     */
    private String arguments;
}
