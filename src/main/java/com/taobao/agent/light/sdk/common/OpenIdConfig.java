package com.taobao.agent.light.sdk.common;

import lombok.Builder;
import lombok.Data;

/**
 * Holds only the open-id key pair; AuthConfig carries the same two fields.
 */
@Builder
@Data
public class OpenIdConfig {
    private String openIdAppKey;
    private String openIdAppSecret;
}
