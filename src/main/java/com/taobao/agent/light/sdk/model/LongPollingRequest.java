/*
 * Body of one long-polling pull. Later pulls keep messageId and conversationId and move offset
 * forward: in the test, a first batch answering offset 2 makes the second pull send offset 2.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 长轮询拉取请求
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LongPollingRequest implements Serializable {
    private static final long serialVersionUID = 7869656654862381069L;

    /**
     * 消息id
     */
    private String messageId;

    /**
     * 会话id
     */
    private String conversationId;

    /**
     * 从该位置开始拉取输出
     */
    private Integer offset;

    /**
     * 是否聚合输出
     */
    private Boolean enableAggregation;
}
