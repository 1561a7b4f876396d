/*
 * Body of a streaming call. QuickStart builds one with a conversation id and a single user
 * message; the test also sets enableAggregation false to check the flag is passed on into the
 * follow-up long-polling pull.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 流式调用请求
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentInput implements Serializable {
    private static final long serialVersionUID = -5879401242229699110L;

    /**
     * 会话id
     */
    private String conversationId;

    /**
     * 发送给Agent的消息
     */
    private List<AgentMessage> messages;

    /**
     * 是否聚合输出，开启后每次输出携带截至当前的完整内容
     */
    private Boolean enableAggregation;

    /**
     * 用户openId，发送时由OpenIdHeaderInterceptor移入X-Open-Id header
     */
    private String openId;
}
