/*
 * Data returned by interruptConversation naming the stopped conversation; the test reads c1 back
 * from interruptSession's result when the reply's data is {"conversationId":"c1"}.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 中断会话响应
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InterruptConversationResponse implements Serializable {
    private static final long serialVersionUID = -1049258128869508058L;

    /**
     * 被中断的会话id
     */
    private String conversationId;
}
