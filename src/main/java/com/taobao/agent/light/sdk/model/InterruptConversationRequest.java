/*
 * Body of interruptConversation; the test sees it sent unchanged as {"conversationId":"c1"} to the
 * interruptConversation path, posted by interruptSession.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 中断会话请求
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InterruptConversationRequest implements Serializable {
    private static final long serialVersionUID = 5969987797685958015L;

    /**
     * 会话id
     */
    private String conversationId;
}
