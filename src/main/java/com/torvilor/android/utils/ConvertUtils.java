package com.torvilor.android.utils;

import com.torvilor.android.setupnew.ble.SSIDResult;

import java.nio.charset.StandardCharsets;

/**
 * Hex conversions for the BLE and QR code data of the bridge setup.
 */
public class ConvertUtils {

    /**
     * Two upper-case hex digits per byte: {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHexString(byte[] bytes) {
        return bytes == null ? null : SSIDResult.bytesToHex(bytes);
    }

    /**
     * Each pair of hex digits gives one byte: "0aff" gives {0x0A, 0xFF}. The length must be even.
     */
    public static byte[] hexStringToBytes(String hex) {
        int length = hex.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Hex digits read as ASCII text: "41424331" gives "ABC1".
     */
    public static String convertHexToString(String hex) {
        return new String(hexStringToBytes(hex), StandardCharsets.US_ASCII);
    }
}
