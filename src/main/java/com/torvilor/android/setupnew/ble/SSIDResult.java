/*
 * Decodes a Wi-Fi scan payload into a list of network entries, each held in a fresh SSIDResult
 * that uses only its flag, level and ssid fields. The shared instance from getInstance keeps the
 * list-level state. The caller sets numSSIDs first, then parse reads that many entries and
 * replaces ssidList. reset clears this state between scans.
 */
package com.torvilor.android.setupnew.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class SSIDResult {
    public int numSSIDs = 0;
    public byte[] accumulativeSSIDScanResults = new byte[] {};
    public ArrayList<SSIDResult> ssidList;

    private SSID_FLAG  flag;
    private String ssid;
    private int    level;

    private static SSIDResult mInstance;

    public enum SSID_FLAG
    {
        no_security(0), wep(1), wpa2(2);

        private final int value;

        SSID_FLAG(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public static SSIDResult getInstance()
    {
        if(mInstance==null)
        {
            mInstance = new SSIDResult();
        }
        return mInstance;
    }

    /**
     * Leaves flag, ssid and level untouched; only the list, the raw byte store and the count go
     * back to their starting values.
     */
    public void reset()
    {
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
     * Reads up to numSSIDs entries, so the count must be set first; with 0 the list ends empty.
     * Each entry is a flag byte, two level bytes, a length byte, then that many name bytes.
     * Example without extension: bytes 02 C4 FF 04 at offset 2, then four name bytes, give flag
     * wpa2, level -60 and a 4-byte name, and the next entry starts at offset 10. Entries added
     * before an early stop stay in the list.
     */
    public void parse(boolean extended, byte[] data)
    {
        ssidList = new ArrayList<>();

        // The SSID entries start after a 2 byte header, or a 4 byte header when extended.
        int dataIndex = 2;
        if (extended)
        {
            dataIndex = 4;
        }

        for (int i = 0; i < this.numSSIDs; i++) {
            // each entry needs at least a flag byte, 2 level bytes and a length byte
            if (dataIndex < 0 || dataIndex + 4 > data.length) {
                break;
            }
            SSIDResult current = new SSIDResult();
            int flagByte =(int)(data[dataIndex++]&0xFF);
            // 0 maps to no_security, 1 to wep, and every other value, such as 2 or 7, to wpa2.
            SSIDResult.SSID_FLAG ssidFlag = (flagByte == 0 ? SSIDResult.SSID_FLAG.no_security : (flagByte == 1) ? SSIDResult.SSID_FLAG.wep : SSIDResult.SSID_FLAG.wpa2);
            current.setFlag(ssidFlag);

            // next 2 bytes are signal strength value as a signed little-endian short
            ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(data, dataIndex, dataIndex + 2));
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // The sign is kept: C4 FF reads as 0xFFC4, which is -60.
            int level = (int) bb.getShort();
            current.setLevel(level);
            dataIndex += 2;

            // next byte is the number of bytes in the SSID
            int length = data[dataIndex]&0xFF;
            dataIndex++;
            // A length larger than the bytes left ends the loop without adding this entry.
            if (length > data.length - dataIndex) {
                break;
            }
            byte b[] = new byte[length];
            for (int k = 0; k < length; k++) {
                b[k] = data[dataIndex++];
            }

            // Decoded with the platform default charset.
            String resultSSID = new String(b);
            current.setSsid(resultSSID);

            this.ssidList.add(current);
        }
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two upper-case characters, high nibble first, so {0x0A, 0xF3} gives "0AF3"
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
