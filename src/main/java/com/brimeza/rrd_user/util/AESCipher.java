/*
 * Symmetric AES helper in which both directions build the key through keySpec, so any two keys
 * whose first 16 UTF-8 bytes agree act as the same key.
 */
package com.brimeza.rrd_user.util;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding 加解密；密钥取 UTF-8 字节补零或截断到 16 字节，密文为 Base64 文本
 */
public class AESCipher {

    private static SecretKeySpec keySpec(String key) throws Exception {
        // The length counts bytes, not characters: a 20-byte key loses its last 4 bytes, and a key
        // with multibyte characters reaches 16 sooner than its character count suggests.
        return new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 16), "AES");
    }

    /** 加密，返回 Base64 文本的字节 */
    public static byte[] Encrypt(String plain, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        // Returns Base64 bytes rather than a String; NO_WRAP keeps them on one line, matching the
        // NO_WRAP decode in Decrypt.
        return Base64.encode(encrypted, Base64.NO_WRAP);
    }

    /** 解密 Base64 密文 */
    public static String Decrypt(String cipherText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
        byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        return new String(decrypted, "UTF-8");
    }
}
