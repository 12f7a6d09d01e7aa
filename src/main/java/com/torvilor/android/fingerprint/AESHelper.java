package com.torvilor.android.fingerprint;

import android.util.Base64;
import android.util.Log;

import com.torvilor.android.utils.AppSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values the app keeps in its settings, such as the session token. The AES key is made
 * on first use and kept in the app's private files beside the RSA keys (<filesDir>/data/keys).
 * The text form is Base64 of a 12-byte IV followed by the AES/GCM cipher text.
 */
public class AESHelper {
    private static final String TAG = AESHelper.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_FILE_PATH = "data" + File.separator + "keys" + File.separator + "settings.aes";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static SecretKey secretKey;

    /**
     * Null when the value is null or encryption fails.
     */
    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Encryption failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null when the text was not made by encrypt with this app's key, for example after the key
     * file was removed.
     */
    public static String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Decryption failed: " + e.getMessage());
            return null;
        }
    }

    private static synchronized SecretKey getKey() throws Exception {
        if (secretKey != null) {
            return secretKey;
        }
        File keyFile = new File(AppSingleton.getInstance().getFilesDir(), KEY_FILE_PATH);
        if (keyFile.exists()) {
            byte[] encoded = new byte[(int) keyFile.length()];
            try (FileInputStream in = new FileInputStream(keyFile)) {
                int read = 0;
                while (read < encoded.length) {
                    int n = in.read(encoded, read, encoded.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            }
            secretKey = new SecretKeySpec(encoded, "AES");
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            secretKey = generator.generateKey();
            keyFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(keyFile)) {
                out.write(secretKey.getEncoded());
            }
        }
        return secretKey;
    }
}
