/*
 * Turns Base64 cipher text back into UTF-8 text with a private key. It reverses Encryptor when
 * both are built with the same transformation and matching keys.
 */
package com.torvilor.android.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * Decrypts the Base64 cipher text made by Encryptor with the matching private key.
 */
public class Decryptor {

    private final String transformation;
    private final PrivateKey privateKey;

    public Decryptor(String transformation, PrivateKey privateKey) {
        this.transformation = transformation;
        this.privateKey = privateKey;
    }

    public String decrypt(String data) throws DecryptionException {
        try {
            // A fresh Cipher is made on each call, so a Decryptor keeps no cipher state between
            // calls.
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new DecryptionException(e);
        }
    }

    public static class DecryptionException extends Exception {
        public DecryptionException(Throwable cause) {
            super(cause);
        }
    }
}
