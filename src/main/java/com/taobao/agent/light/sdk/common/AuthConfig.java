/*
 * Lombok-built holder of signing credentials; unless the builder sets them, algorithm and version
 * default to HMAC-SHA256 and v1.
 */
package com.taobao.agent.light.sdk.common;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
public class AuthConfig {
    private String appKey;
    /**
     * Both secrets are excluded from the generated toString so they stay out of logs.
     */
    @ToString.Exclude
    private String appSecret;
    private Long timestamp;
    private String nonce;

    @Builder.Default
    private String algorithm = "HMAC-SHA256";

    @Builder.Default
    private String version = "v1";

    private String openIdAppKey;
    @ToString.Exclude
    private String openIdAppSecret;
}
