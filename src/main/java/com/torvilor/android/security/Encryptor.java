/*
 * Encrypts UTF-8 text with a public key under the given cipher transformation and returns
 * single-line Base64, the form Decryptor reads back.
 */
package com.torvilor.android.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Encrypts text with a public key; the result is the cipher text in Base64 (no line breaks).
 */
public class Encryptor {

    private final String transformation;
    private final PublicKey publicKey;

    public Encryptor(String transformation, PublicKey publicKey) {
        this.transformation = transformation;
        this.publicKey = publicKey;
    }

    public String encrypt(String data) throws EncryptionException {
        try {
            // A new Cipher is made for each call, so no cipher state is kept between calls.
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Null data throws here and is wrapped like any cipher failure.
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the output on one line, matching the NO_WRAP decode in Decryptor.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    public static class EncryptionException extends Exception {
        public EncryptionException(Throwable cause) {
            super(cause);
        }
    }
}
