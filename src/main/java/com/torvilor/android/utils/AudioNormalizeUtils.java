package com.torvilor.android.utils;

public class AudioNormalizeUtils {

    private static final String TAG = "AudioNormalizeUtils";
    
    static {
        // Runs once, when the class is first used; without the native library this throws
        // UnsatisfiedLinkError.
        System.loadLibrary("audionormalizer");
    }

    /**
     * Writes the normalized audio from sourceFile to outputFile and returns the native result.
     */
    public static native boolean normalize(String sourceFile, String outputFile);

    // Callback invoked from native code; result is ignored.
    private static void postEventFromNative(int normalizeResult){
    }
}
