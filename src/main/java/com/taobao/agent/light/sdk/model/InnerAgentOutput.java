package com.taobao.agent.light.sdk.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * SSE message事件的数据。type为message时携带消息，为longPolling时表示剩余输出需通过长轮询拉取。
 */
@Data
public class InnerAgentOutput {

    /**
     * 输出类型，取值见{@link AgentOutputType}
     */
    private String type;

    private String conversationId;

    private String messageId;

    private List<AgentMessage> messages = new ArrayList<>();

    /**
     * 长轮询信息，仅type为longPolling时存在
     */
    private LongPolling longPolling;

    /**
     * Copies the ids and messages into the output handed to the caller.
     */
    public AgentOutput asOutput() {
        return AgentOutput.builder()
            .conversationId(conversationId)
            .messageId(messageId)
            .messages(messages)
            .build();
    }

    @Data
    public static class LongPolling {
        /**
         * 长轮询的起始位置
         */
        private Integer offset;
    }
}
