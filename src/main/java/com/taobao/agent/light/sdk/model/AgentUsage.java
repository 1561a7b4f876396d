/*
 * Token counts for one call, held as boxed Longs so each may be null; empty() gives an instance
 * with all three set to zero instead.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Token用量
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentUsage implements Serializable {
    private static final long serialVersionUID = -6926104230976586576L;

    /**
     * 输入token数
     */
    private Long promptTokens;

    /**
     * 输出token数
     */
    private Long completionTokens;

    /**
     * 总token数
     */
    private Long totalTokens;

    /**
     * 无用量信息时使用，各项为0
     */
    public static AgentUsage empty() {
        // The all-args constructor takes fields in declaration order: prompt, completion, total.
        return new AgentUsage(0L, 0L, 0L);
    }
}
