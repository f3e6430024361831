/*
 * encode and decode are inverses that share one key derived from PASSPHRASE. encode builds the
 * IV-plus-cipher-text byte layout and Base64-encodes it; decode splits the same layout apart
 * again.
 */
package com.pg.android;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted form of the server protocol (globals.m_bAES): AES-128/CBC with a random IV in
 * front of the cipher text, as URL-safe Base64. Any failure gives "".
 */
public class AesCodec {
    private static final String PASSPHRASE = "com.pg.android";

    private static SecretKeySpec key() throws Exception {
        // The key is the first 16 bytes of the SHA-256 hash of the passphrase's UTF-8 bytes,
        // giving a 128-bit AES key that both directions derive identically.
        byte[] h = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(h, 0, 16, "AES");
    }

    public static String encode(String sPlain) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV on each call makes the same plaintext encode to a different string each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] enc = c.doFinal(sPlain.getBytes(StandardCharsets.UTF_8));
            // Bytes 0 to 15 hold the IV and the rest hold the cipher text. A 5-byte plaintext pads
            // to 16 bytes, making 32 bytes in all, which Base64 turns into 44 characters.
            byte[] all = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(enc, 0, all, iv.length, enc.length);
            return Base64.encodeToString(all, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decode(String sCoded) {
        try {
            byte[] all = Base64.decode(sCoded, Base64.URL_SAFE | Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Input that decodes to fewer than 16 bytes, or that has bad padding, throws and
            // yields "".
            c.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, 16));
            return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
