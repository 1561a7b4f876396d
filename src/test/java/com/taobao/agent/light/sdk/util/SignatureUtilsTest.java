/*
 * Checks that SignatureUtils gives the same signature for the same inputs, with and without an
 * open id, and a different one whenever any single input changes.
 */
package com.taobao.agent.light.sdk.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SignatureUtilsTest {

    @Test
    void signatureIsStableAndChangesWithEachSignedInput() {
        String plain = SignatureUtils.generateSignature("key", "secret", 1L, "nonce", "POST", "/a");
        String openId = SignatureUtils.generateSignatureWithOpenId("key", "secret", 1L, "nonce", "POST", "/a", "oid", "oid-secret");
        // Repeating each call with identical arguments must reproduce the string exactly.
        assertEquals(plain, SignatureUtils.generateSignature("key", "secret", 1L, "nonce", "POST", "/a"));
        assertEquals(openId, SignatureUtils.generateSignatureWithOpenId("key", "secret", 1L, "nonce", "POST", "/a", "oid", "oid-secret"));

        // Each entry after the first two changes exactly one argument of plain or openId. That
        // gives ten values in all, and adding the two open-id arguments also counts as a change.
        List<String> signatures = Arrays.asList(plain, openId,
            SignatureUtils.generateSignature("key2", "secret", 1L, "nonce", "POST", "/a"),
            SignatureUtils.generateSignature("key", "secret2", 1L, "nonce", "POST", "/a"),
            SignatureUtils.generateSignature("key", "secret", 2L, "nonce", "POST", "/a"),
            SignatureUtils.generateSignature("key", "secret", 1L, "nonce2", "POST", "/a"),
            SignatureUtils.generateSignature("key", "secret", 1L, "nonce", "GET", "/a"),
            SignatureUtils.generateSignature("key", "secret", 1L, "nonce", "POST", "/b"),
            SignatureUtils.generateSignatureWithOpenId("key", "secret", 1L, "nonce", "POST", "/a", "oid2", "oid-secret"),
            SignatureUtils.generateSignatureWithOpenId("key", "secret", 1L, "nonce", "POST", "/a", "oid", "oid-secret2"));
        // The set drops duplicates, so equal sizes mean that no two of the ten signatures are the
        // same, including plain against its open-id variant.
        assertEquals(signatures.size(), new HashSet<>(signatures).size());
    }
}
