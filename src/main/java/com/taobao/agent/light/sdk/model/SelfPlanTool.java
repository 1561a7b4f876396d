/*
 * Serializable data holder for one tool: action code and version, an integer call type, a wrapper
 * code with its edit instance id, an async flag and the nested tool definition. Lombok generates
 * accessors, equality, both constructors and a builder whose toBuilder copies an instance for
 * changes.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tool定义
 *
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SelfPlanTool implements Serializable {

    private static final long serialVersionUID = -9195693573003662129L;
    /**
     * 实例化编码
     */
    private String actionCode;

    /**
     * 实例版本
     */
    private String actionVersion;

    /**
     * 在线调用还是离线调用
     */
    private Integer actionType;

    /**
     * 包装后的code
     */
    private String wrapperCode;

    /**
     * 包装后code 编辑实例id
     */
    private Long wrapperInstanceId;

    /**
     * 是否异步
     */
    private Boolean async;

    /**
     * 执行定义
     */
    private ToolDefinition toolDefinition;


}
