/*
 * The file helpers keep one text file per name, either in the app cache directory or in a .ebpay
 * folder on external storage. readFile returns the whole file as UTF-8 text, or null when it is
 * missing or unreadable. writeFile creates parent folders first and replaces the file's contents.
 * encrypt derives an AES-128 key from the SHA-256 of the key string, picks a random 16-byte IV on
 * each call and returns Base64 of the IV followed by the ciphertext. decrypt splits that layout
 * apart and needs the same key string.
 */
package com.pelsanex.openid.baidu;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * token文件的读写和加解密; token 含会话密钥, 只存应用自己的cache目录
 */
public class Util {
    private static final String SD_DIR = ".ebpay";
    private static final String ACCOUNT_FILE = "token";
    private static final String CHARSET = "UTF-8";

    /** 外部存储其它应用也能读, 不用来存token: 总是用 cache 目录 */
    public static boolean hasSDcard() {
        return false;
    }

    private static File sdFile(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), SD_DIR), name);
    }

    private static File cacheFile(String name, Context context) {
        return new File(context.getCacheDir(), name);
    }

    public static String readFileFromSDCard(String name) {
        return readFile(sdFile(name));
    }

    public static String readAccountFromCache(Context context) {
        return readFile(cacheFile(ACCOUNT_FILE, context));
    }

    public static void writeFileFromSDCard(String data, String name) throws IOException {
        writeFile(sdFile(name), data);
    }

    public static void writeFileFromCache(String data, String name, Context context) throws IOException {
        writeFile(cacheFile(name, context), data);
    }

    public static void cleanAccountFromSDCard() {
        sdFile(ACCOUNT_FILE).delete();
    }

    public static void cleanAccountFromCache(Context context) {
        cacheFile(ACCOUNT_FILE, context).delete();
    }

    /** 文件不存在或读取失败时返回 null */
    private static String readFile(File file) {
        // isFile is false both for a missing path and for a directory, so either gives null
        // without opening a stream.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString(CHARSET);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void writeFile(File file, String data) throws IOException {
        File dir = file.getParentFile();
        // An existing folder is left alone; a missing one that cannot be made stops the write with
        // an IOException naming the folder.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data.getBytes(CHARSET));
        } finally {
            out.close();
        }
    }

    /**
     * AES/CBC 加密, 密钥由 key 的 SHA-256 得出; 结果为 Base64(iv + 密文)
     */
    public static String encrypt(String key, String data) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[16];
        // A fresh IV per call makes two encryptions of the same text differ; it is stored ahead of
        // the ciphertext so decrypt can recover it.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(data.getBytes(CHARSET));
        // Example: 5 bytes of text pad to one 16-byte block, so out is 32 bytes, with the IV at 0
        // to 15 and the ciphertext at 16 to 31, which Base64 turns into 44 characters.
        byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String data) throws GeneralSecurityException, IOException {
        byte[] in = Base64.decode(data, Base64.NO_WRAP);
        // Data of 16 bytes or fewer holds at most the IV and no cipher block, so it is refused
        // before the cipher runs.
        if (in.length <= 16) {
            throw new GeneralSecurityException("data too short");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
        // A wrong key usually fails the padding check with BadPaddingException, but it can also
        // yield garbled text.
        return new String(cipher.doFinal(in, 16, in.length - 16), CHARSET);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException, IOException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(CHARSET));
        // Only the first 16 of the 32 digest bytes are used, which gives an AES-128 key.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
