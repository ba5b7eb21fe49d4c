package com.baidu.android.pay;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the sensitive fields sent to the server (bduss, password, phone, card and id numbers).
 * AES-128/CBC with a key drawn once per process; encrypt() gives Base64(iv + cipher text) and
 * getpw() the key in Base64, sent along as the "key" parameter so the server can decrypt.
 */
public final class SafePay {

    private static final SafePay INSTANCE = new SafePay();

    private final SecureRandom mRandom = new SecureRandom();

    private final byte[] mKey = new byte[16];

    private SafePay() {
        mRandom.nextBytes(mKey);
    }

    public static SafePay getInstance() {
        return INSTANCE;
    }

    public String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(plain.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getpw() {
        return Base64.encodeToString(mKey, Base64.NO_WRAP);
    }

    /**
     * The encrypted text of safe input field number index. No safe input field hands its text to
     * SafePay in this SDK, so there is nothing to return.
     */
    public String getSafeStr(int index) {
        throw new UnsupportedOperationException("no safe input field " + index);
    }
}
