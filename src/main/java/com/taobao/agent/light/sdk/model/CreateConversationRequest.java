/*
 * Body of createConversation. With openId unset, or once openId has moved to X-Open-Id, the test
 * sees the body sent as {}.
 */
package com.taobao.agent.light.sdk.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 创建会话请求
 */
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateConversationRequest implements Serializable {
    private static final long serialVersionUID = 4967849716784625929L;

    /**
     * 用户openId，发送时由OpenIdHeaderInterceptor移入X-Open-Id header
     */
    private String openId;
}
