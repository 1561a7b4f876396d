package com.taobao.agent.light.sdk.common;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

/**
 * Holds only the open-id key pair; AuthConfig carries the same two fields.
 */
@Builder
@Data
public class OpenIdConfig {
    private String openIdAppKey;
    @ToString.Exclude
    private String openIdAppSecret;
}
