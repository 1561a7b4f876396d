package com.taobao.agent.light.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求签名工具（HMAC-SHA256，签名版本v1）
 *
 * <p>The signature is the lower-case hex HMAC-SHA256, over UTF-8 bytes, of
 * {@code method + "\n" + path + "\n" + appKey + "\n" + timestamp + "\n" + nonce}, keyed with
 * {@code appSecret}. With OpenID, {@code "\n" + openIdAppKey} is appended to the signed string and
 * the key is {@code appSecret + "&" + openIdAppSecret}, so the OpenID secret, which is never sent,
 * still enters the signature.
 */
public class SignatureUtils {

    private static final String HMAC_SHA256 = "HmacSHA256";

    /**
     * 当前毫秒时间戳
     */
    public static Long generateTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * 随机串，每次请求不同
     */
    public static String generateNonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateSignature(String appKey, String appSecret, Long timestamp, String nonce,
        String method, String path) {
        return hmacSha256(appSecret, stringToSign(appKey, timestamp, nonce, method, path));
    }

    public static String generateSignatureWithOpenId(String appKey, String appSecret, Long timestamp, String nonce,
        String method, String path, String openIdAppKey, String openIdAppSecret) {
        return hmacSha256(appSecret + "&" + openIdAppSecret,
            stringToSign(appKey, timestamp, nonce, method, path) + "\n" + openIdAppKey);
    }

    private static String stringToSign(String appKey, Long timestamp, String nonce, String method, String path) {
        return method + "\n" + path + "\n" + appKey + "\n" + timestamp + "\n" + nonce;
    }

    private static String hmacSha256(String key, String data) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 signing failed", e);
        }
    }
}
