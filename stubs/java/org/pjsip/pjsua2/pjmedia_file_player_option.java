/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): options of a file player.
 */
package org.pjsip.pjsua2;

public enum pjmedia_file_player_option {
    PJMEDIA_FILE_NO_LOOP(1);

    private final int swigValue;

    pjmedia_file_player_option(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
