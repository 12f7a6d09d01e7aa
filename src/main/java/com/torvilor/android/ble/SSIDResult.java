/*
 * Acts both as an app-wide store for a Wi-Fi scan's raw bytes and entry count, reached through
 * getInstance, and as the record for one network with its security flag, signal level and name.
 * Callers fill accumulativeSSIDScanResults and numSSIDs, then parse decodes the bytes into
 * ssidList; reset clears all three for the next scan.
 */
package com.torvilor.android.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class SSIDResult {
    private static SSIDResult mInstance = null;

    /**
     * Security type decoded from the flag byte; parse reads any byte other than 0 or 1 as wpa2.
     */
    public enum SSID_FLAG {

        no_security (0),
        wep (1),
        wpa2 (2);

        private final int value;
        SSID_FLAG(int newValue) {
            value = newValue;
        }

        public int getValue()
        {
            return value;
        }
    }

    private SSID_FLAG flag; // 1 byte
    private String ssid;    // variable
    private int level;      // 2 bytes

    /**
     * Number of entries parse tries to read; it must be set before parse, and 0 gives an empty
     * list.
     */
    public int numSSIDs = 0;
    public byte[] accumulativeSSIDScanResults = new byte[0];

    /**
     * Null until parse runs and again after reset; each parse replaces it with a new list.
     */
    public ArrayList<SSIDResult> ssidList;

    public static SSIDResult getInstance() {
        if (mInstance == null) {
            mInstance = new SSIDResult();
        }
        return mInstance;
    }

    public void reset() {
        ssidList = null;
        accumulativeSSIDScanResults = new byte[0];
        numSSIDs = 0;
    }

    public int getNumSSIDs() {
        return numSSIDs;
    }

    public void setNumSSIDs(int numSSIDs) {
        this.numSSIDs = numSSIDs;
    }

    public byte[] getAccumulativeSSIDScanResults() {
        return accumulativeSSIDScanResults;
    }

    public void setAccumulativeSSIDScanResults(byte[] accumulativeSSIDScanResults) {
        this.accumulativeSSIDScanResults = accumulativeSSIDScanResults;
    }

    public ArrayList<SSIDResult> getSsidList() {
        return ssidList;
    }

    public void setSsidList(ArrayList<SSIDResult> ssidList) {
        this.ssidList = ssidList;
    }

    public SSID_FLAG getFlag() {
        return flag;
    }

    public void setFlag(SSID_FLAG flag) {
        this.flag = flag;
    }

    public String getSsid() {
        return ssid;
    }

    public int getLevel() {
        return level;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Skips a header of 4 bytes for the V2 scanner or 2 otherwise. It then reads up to numSSIDs
     * entries, each a flag byte, a little-endian signed 16-bit level, a length byte and that many
     * name bytes. For example 02 C4 FF 03 61 62 63 decodes to wpa2, level -60 and name "abc",
     * moving i forward by 7.
     */
    public void parse(boolean bV2Scanner, byte[] inResult) {

        ssidList = new ArrayList<>();

        int i = 0;
        if (bV2Scanner) {
            i = 4;
        }
        else {
            i = 2;
        }

        for (int j=0; j<numSSIDs; j++) {

            // The fixed part of an entry needs four bytes; with fewer left, or with null input,
            // parsing stops and keeps the entries read so far.
            if (inResult == null || i + 4 > inResult.length) {
                break;
            }

            SSIDResult ssid = new SSIDResult();
            SSIDResult.SSID_FLAG flagEnumItem;

            int flagVal = ((int) inResult[i]) & 0xFF;
            if (flagVal == 0) {
                flagEnumItem = SSIDResult.SSID_FLAG.no_security;
            }
            else if (flagVal == 1) {
                flagEnumItem = SSIDResult.SSID_FLAG.wep;
            }
            else {
                flagEnumItem = SSIDResult.SSID_FLAG.wpa2;
            }

            ssid.setFlag(flagEnumItem);
            i++;

            ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(inResult, i, i + 2));
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // getShort is signed, so negative levels keep their sign.
            int level = bb.getShort();
            ssid.setLevel(level);
            i = i + 2;
            int size = ((int) inResult[i]) & 0xFF;
            i++;

            // A name length that runs past the buffer ends parsing and drops this partial entry.
            if (size > inResult.length - i) {
                break;
            }

            byte[] ssidByte = new byte[size];

            for (int k=0; k < size; k++) {
                ssidByte[k] = inResult[i];
                i++;
            }

            // Decoded with the platform default charset.
            String ssidStr = new String(ssidByte);
            ssid.setSsid(ssidStr);

            ssidList.add(ssid);
        }
    }


    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Turns each byte into two uppercase hex characters, high nibble first, so 0x3A becomes "3A"
     * and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
