/*
 * Describes a tool by name and description, with its parameters JSON Schema kept as a raw string,
 * so the schema is neither parsed nor checked here.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工具执行定义
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ToolDefinition implements Serializable {
    private static final long serialVersionUID = 4055678953213552946L;

    /**
     * 工具名称
     */
    private String name;

    /**
     * 工具描述
     */
    private String description;

    /**
     * 参数定义(JSON Schema)
     */
    private String parameters;
}
