/*
 * Builds QR code payload strings in a KEY:value; text format and renders them to bitmaps in the
 * project's AsyncTask, reporting through QRCodeGeneratorCallback. Each public entry point builds a
 * string (Wi-Fi, LTE reset, LTE settings from JSON, or a generic token plus map) and passes it to
 * generateQRCode for one image or to generateQRCodeArray for several. A payload longer than a
 * limit is cut into chunks, each prefixed with the token and ended with a SEG:i/n; marker. All
 * rendering goes through generateQRCodeBitmap, which returns null on failure.
 */
package com.torvilor.android.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torvilor.android.asyncbitmaps.AsyncTask;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class QRCodeGenerator {

    public final static String TAG = QRCodeGenerator.class.getName();

    /**
     * The SSID must not be null, because escapeCharacters throws on null; the P: field is left out
     * entirely for a null or empty password. Example: ssid "Home;1" and password "pw" give
     * WIFI:S:Home\;1;P:pw;.
     */
    public static void generateWiFiQRCode(String ssid, String password, QRCodeGeneratorCallback callback) {
        String str_qrCodeWiFiConfig = "WIFI:S:" + escapeCharacters(ssid) + ";";
        if (password != null && !password.isEmpty()) {
            str_qrCodeWiFiConfig += "P:" + escapeCharacters(password) + ";";
        }
        generateQRCode(str_qrCodeWiFiConfig, callback);
    }

    public static void generateLTEResetQRCode(QRCodeGeneratorCallback callback) {
        // A fixed payload with nothing to escape or segment, so it goes straight to single-image
        // rendering.
        String modemResetPattern = "LTE:V:1;RST:1;";
        generateQRCode(modemResetPattern, callback);

    }

    public static void generateLTEConnectionQRCodeArray(JSONObject lteSettings, QRCodeGeneratorCallback callback) {
        Log.d(TAG, "generateLTEConnectionQRCode");
        // Values containing : or ; are escaped in place, so lteSettings is changed for the caller;
        // a null result goes to the array renderer, which then calls onFail.
        String arrQRCodeString[] = getLTEQRCodeStrings(lteSettings, false);
        generateQRCodeArray(arrQRCodeString, callback);
    }

    /**
     * Builds V:<v>; and then KEY:value; for every other non-empty key, keeping EN only when it
     * equals UTF-8 ignoring case, and returns either one LTE: string or several segments. Returns
     * null when data has no keys, when "v" is missing (the JSONException is caught), or on any
     * other exception.
     */
    private static String[] getLTEQRCodeStrings(JSONObject data, Boolean sanitize) {

        Iterator keys = data.keys();
        // True whenever data has at least one key; it does not depend on the payload length.
        Boolean isSegmented = keys.hasNext();
        Integer maxSegmentLength = 80;

        ArrayList<String> arrayList = new ArrayList<String>();
        JSONObject sanitizedData = new JSONObject();
        try {
            if (isSegmented) {

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("V:");
                stringBuilder.append(data.get("v").toString());
                stringBuilder.append(";");
                while (keys.hasNext()) {
                    String keyStr = keys.next().toString();
                    if(data.get(keyStr).toString().isEmpty()){
                        continue;
                    }
                    String value;
                    if (keyStr.equalsIgnoreCase("EN")) {
                        if ("UTF-8".equalsIgnoreCase(data.get(keyStr).toString())) {
                            value = data.get(keyStr).toString();
                        } else {
                            continue;
                        }
                    } else if(keyStr.equalsIgnoreCase("V")){
                        continue;
                    } else {
                        value = data.get(keyStr).toString();
                    }
                    if (data.get(keyStr).toString().contains(":") || data.get(keyStr).toString().contains(";")) {
                         data.put(keyStr, data.get(keyStr).toString().replace(":", "\\:").replace(";", "\\;"));
                    }
                    stringBuilder.append(keyStr.toUpperCase());
                    stringBuilder.append(":");
                    stringBuilder.append(data.get(keyStr));
                    stringBuilder.append(";");
                }
                // The length checked here includes the V: prefix but not the LTE: token.
                if (stringBuilder.length() > maxSegmentLength) {
                    // Reserves room for LTE:, a joining ; and SEG:0/0; (4+1+8 = 13), so with 80
                    // each chunk holds 67 characters. Example: a 150-character body gives chunks
                    // starting at 0, 67 and 134, which is three segments, the last one 16
                    // characters long.
                    Integer usableSegmentLength = maxSegmentLength > "LTE:".length() + ";".length() + "SEG:0/0;".length() ? maxSegmentLength - ("LTE:".length() + ";".length() + "SEG:0/0;".length()) : "LTE:".length() + ";".length() + "SEG:0/0;".length();
                    for (int i = 0; i < stringBuilder.length(); i += usableSegmentLength) {
                        Integer endIndex = i + usableSegmentLength > stringBuilder.length() ? stringBuilder.length() : i + usableSegmentLength;
                        // Every chunk except the last gets an extra ; before the marker. SEG:1/1;
                        // is a placeholder that the loop below rewrites. A full chunk is 4+67+1+8
                        // = 80 characters.
                        String segment = "LTE:" + stringBuilder.subSequence(i, endIndex) + (endIndex < stringBuilder.length() ? ";" : "") + "SEG:1/1;";
                        arrayList.add(segment);
                    }
                } else {
                    // A short payload gets no SEG marker at all.
                    stringBuilder.insert(0, "LTE:");
                    arrayList.add(stringBuilder.toString());
                }
            }
            Integer counter = 1;
            Integer arrayLength = arrayList.size();
            String[] arrayString = new String[arrayLength];
            for (String str : arrayList) {
                StringBuilder sb = new StringBuilder();
                sb.append(str);
                // Only multi-segment output is patched. Counting from the end of SEG:1/1;,
                // position length-4 holds the index digit and length-2 the count digit, and only
                // the first character of each number's text is written; the 2nd of 3 segments ends
                // SEG:2/3;.
                if (arrayList.size() > 1) {
                    // Put the segment index and count into the "SEG:1/1;" suffix
                    sb.setCharAt(sb.length() - 4, counter.toString().toCharArray()[0]);
                    sb.setCharAt(sb.length() - 2, arrayLength.toString().toCharArray()[0]);
                }
                str = sb.toString();
                arrayString[counter - 1] = str;
                counter++;
            }
            if (arrayString.length > 0) {
                return arrayString;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when generating lte connection qr code");
        }
        return null;
    }

    /**
     * Passes the rendered bitmap to onSuccess(Bitmap), or calls onFail when rendering returned
     * null; with a null callback the result is dropped.
     */
    private static void generateQRCode(final String qrCodeString, final QRCodeGeneratorCallback callback) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return generateQRCodeBitmap(qrCodeString);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFail();
                    }
                }
            }

        }.execute();
    }

    private static void generateQRCodeArray(final String[] arrQRCodeString, final QRCodeGeneratorCallback callback) {
        new AsyncTask<Void, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Void... params) {
                // A null array yields null and so onFail, and an empty array also ends in onFail.
                // An entry whose rendering failed stays null inside the returned array and is
                // still passed to onSuccess(Bitmap[]).
                if (arrQRCodeString == null) {
                    return null;
                }
                Bitmap arrQRCodeBitmap[] = new Bitmap[arrQRCodeString.length];
                for (int ii = 0; ii < arrQRCodeString.length; ii++) {
                    arrQRCodeBitmap[ii] = generateQRCodeBitmap(arrQRCodeString[ii]);
                }
                return arrQRCodeBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap[] result) {
                if (callback != null) {
                    if (result != null && result.length > 0) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFail();
                    }
                }
            }

        }.execute();
    }

    private static Bitmap generateQRCodeBitmap(final String qrCodeString) {
        // Requested side in pixels: 500 on tablets, 300 otherwise; QRCodeWriter returns a matrix
        // at least this large.
        int QRCODE_SIZE = AppSingleton.getInstance().isTablet() ? 500 : 300;
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // ISO-8859-1 maps each payload character to one byte; level L gives the most data capacity
        // and the least error recovery.
        hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // Throws for empty content or content that does not fit; the catch below turns that
            // into a null return.
            BitMatrix bm = writer.encode(qrCodeString,
                    BarcodeFormat.QR_CODE, QRCODE_SIZE,
                    QRCODE_SIZE, hints);

            int imageWidth = bm.getWidth();
            int imageHeight = bm.getHeight();
            Bitmap resultBitmap = Bitmap.createBitmap(imageWidth,
                    imageHeight, Bitmap.Config.RGB_565);
            // Copies every module to one pixel, black when set and white when not; RGB_565 covers
            // both colours at 2 bytes per pixel.
            for (int i = 0; i < imageWidth; i++) {
                for (int j = 0; j < imageHeight; j++) {
                    resultBitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK
                            : Color.WHITE);
                }
            }
            return resultBitmap;

        } catch (Exception exp) {
            Log.e(TAG, "Exception in generateQRCodeBitmap(...)");
            exp.printStackTrace();
        }
        return null;
    }

    /**
     * Generate hex nums;
     *
     * @param length how many digits we want;
     * @return The random string generated;
     */
    public static String getRandomHexNum(int length) {
        // Each nextInt adds 1 to 8 hex digits, because toHexString drops leading zeros; appending
        // goes on until there are at least length characters, then the excess is cut off. Length 0
        // gives an empty string, and a negative length makes setLength throw.
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt()));
        }
        sb.setLength(length);
        return sb.toString().toUpperCase();
    }

    /**
     * Escape characters
     *
     * @param value the value of the pattern
     */
    public static String escapeCharacters(String value) {
        // replaceAll takes regular expressions, and the replacement "\\\\:" in source is a literal
        // backslash plus colon, so a:b;c becomes a\:b\;c. A null value throws
        // NullPointerException.
        return value.replaceAll(":", "\\\\:").replaceAll(";", "\\\\;");
    }

    /**
     * Format the key value pair to QRCode format.
     *
     * @param representativeToken the value of the pattern
     * @param data                the key value pairs used to generate the QRcode format.
     * @param maxLength           the maximum length we should output
     */
    public static List<String> format(String representativeToken, Map<String, String> data, int maxLength) {

        // The token is made to end with a colon and is upper-cased, so wifi becomes WIFI:.
        String rToken = representativeToken.endsWith(":") ? representativeToken : representativeToken + ":";
        rToken = rToken.toUpperCase();

        List<String> output = new ArrayList<>();

        try {


            StringBuilder stringBuilder = new StringBuilder();
            // Keys are upper-cased before escaping, and fields follow the map's iteration order. A
            // null key or value throws inside the try and leaves output empty, so generateQRCodes
            // ends in onFail.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                stringBuilder.append(escapeCharacters(entry.getKey().toUpperCase()));
                stringBuilder.append(":");
                stringBuilder.append(escapeCharacters(entry.getValue()));
                stringBuilder.append(";");
            }
            if (stringBuilder.length() > maxLength) {
                // Same reservation as the LTE path, using the token's real length: for WIFI: and
                // maxLength 50, 50 > 5+1+8 = 14, so chunks are 36 characters long. When maxLength
                // is 14 or less, the chunk length falls back to 14.
                int usableSegmentLength = maxLength > rToken.length() + ";".length() + "SEG:0/0;".length() ? maxLength - (rToken.length() + ";".length() + "SEG:0/0;".length()) : rToken.length() + ";".length() + "SEG:0/0;".length();
                for (int i = 0; i < stringBuilder.length(); i += usableSegmentLength) {
                    Integer endIndex = i + usableSegmentLength > stringBuilder.length() ? stringBuilder.length() : i + usableSegmentLength;
                    // Each chunk gets a SEG:0/0; placeholder, and every chunk except the last also
                    // gets an extra ; before it.
                    String segment = rToken + stringBuilder.subSequence(i, endIndex) + (endIndex < stringBuilder.length() ? ";" : "") + "SEG:0/0;";
                    output.add(segment);
                }
                // Placeholders are filled once the count is known; an 80-character body cut into
                // 36-character chunks gets SEG:1/3;, SEG:2/3; and SEG:3/3;.
                for (int i = 0; i < output.size(); i++) {
                    String segmentInfo = String.format("SEG:%d/%d;", i + 1, output.size());
                    output.set(i, output.get(i).replace("SEG:0/0;", segmentInfo));
                }
            } else {
                // The body fits in one code, so it gets only the token prefix and no SEG marker.
                stringBuilder.insert(0, rToken);
                output.add(stringBuilder.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Generate the QRCodes into a segmented list.
     *
     * @param representativeToken the value of the pattern
     * @param data                the key value pairs used to generate the QRcode format.
     * @param maxLength           the maximum length we should output
     */
    public static void generateQRCodes(String representativeToken, Map<String, String> data, int maxLength, QRCodeGeneratorCallback callback) {
        // The callback always receives the array form of onSuccess, even when there is just one
        // segment.
        generateQRCodeArray(format(representativeToken, data, maxLength).toArray(new String[0]), callback);

    }

    /**
     * Implementers need both onSuccess overloads: the single-bitmap one is used by the Wi-Fi and
     * LTE reset paths, and the array one by the LTE settings and generic segmented paths.
     */
    public interface QRCodeGeneratorCallback {
        void onSuccess(Bitmap qrCodeBitmap);

        void onSuccess(Bitmap[] arrQRCodeBitmap);

        void onFail();
    }
}
