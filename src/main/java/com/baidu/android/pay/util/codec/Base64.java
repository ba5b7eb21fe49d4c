/*
 * Uses the DEFAULT flag; malformed text makes the platform decoder throw IllegalArgumentException.
 */
package com.baidu.android.pay.util.codec;

/**
 * Base64 decoding by android.util.Base64.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
