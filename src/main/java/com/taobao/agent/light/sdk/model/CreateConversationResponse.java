/*
 * Data of a successful createConversation reply; the test reads conversationId c1 from a reply
 * whose data is {"conversationId":"c1"}.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 创建会话响应
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateConversationResponse implements Serializable {
    private static final long serialVersionUID = 1417071304866179033L;

    /**
     * 新会话id
     */
    private String conversationId;
}
