/*
 * Encrypts and decrypts strings with AES in CBC mode, producing Base64 text that carries a fresh
 * 16-byte IV ahead of the cipher text. The Context overloads derive a 128-bit key from the install
 * id, so stored values can be read back only by the same install. The one-argument decrypt uses
 * the fixed open-endpoint key instead.
 */
package com.galteren.android.core.util;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a random IV put in front of the cipher text, Base64 encoded. Values stored on the
 * device use a key made from this install's id; bodies of the open endpoint use its fixed key.
 */
public class CipherUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /** The open endpoint's key: the server encrypts its dialog search bodies with it. */
    private static final String OPEN_ENDPOINT_KEY = "open-endpoint-v1";

    public static String encrypt(Context context, String plainText) throws Exception {
        return encrypt(deviceKey(context), plainText);
    }

    public static String decrypt(Context context, String cipherText) throws Exception {
        return decrypt(deviceKey(context), cipherText);
    }

    /**
     * Decrypts a body of the open endpoint.
     */
    public static String decrypt(String cipherText) throws Exception {
        // The 16 ASCII characters give exactly 16 bytes, which is an AES-128 key.
        return decrypt(OPEN_ENDPOINT_KEY.getBytes("US-ASCII"), cipherText);
    }

    static String encrypt(byte[] key, String plainText) throws Exception {
        // A new random IV on each call means encrypting the same text twice gives different
        // output.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
        // Layout is IV in bytes 0–15, then the cipher text; decrypt depends on this order.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    static String decrypt(byte[] key, String cipherText) throws Exception {
        byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 decoded bytes are read as the IV; input shorter than that, or the wrong
        // key, ends in an exception.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
    }

    private static byte[] deviceKey(Context context) throws Exception {
        // SHA-256 gives 32 bytes and the first 16 become the key, so the key changes if the
        // install id file is recreated.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Installation.id(context).getBytes("UTF-8"));
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, key.length);
        return key;
    }
}
