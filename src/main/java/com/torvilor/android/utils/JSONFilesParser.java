/*
 * Declares a callback interface for reporting a JSON file's text content or a parse failure. It
 * also declares an enum naming each bundled JSON data file.
 */
package com.torvilor.android.utils;

public class JSONFilesParser {

    public static final String TAG = "JSONFilesParser";
    private static boolean bReportedOffline = false;
    private static final Object jsonReads = new Object();

    public interface OnJSONFileParsedListener{

        void onJSONFileParsed(String jsonFileStringContent);
        void onJSONFileParseFailed();

    }

    // JSON files and their file names
    public enum JSONFile
    {
        timezones("timezones.json"),
        countrycodes("countrycodes.json"),
        languagecodes("languagecodes.json"),
        usstatecodes("usstatescodes.json"),
        ukstatecodes("ukstatescodes.json");

        private String value;

        private JSONFile(String value)
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            // Returns the file name rather than the constant name, so usstatecodes yields
            // "usstatescodes.json".
            return value;
        }
    }
}
