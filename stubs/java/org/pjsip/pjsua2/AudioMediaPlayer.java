/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a port that plays a sound
 * file into the ports it transmits to. It checks that the file is there but decodes nothing, so
 * it never reaches the end of the file by itself.
 */
package org.pjsip.pjsua2;

import java.io.File;

public class AudioMediaPlayer extends AudioMedia {

    private String fileName;

    public void createPlayer(String fileName, long options) {
        if (this.fileName != null) {
            throw new IllegalStateException("Player already created (PJ_EEXISTS)");
        }
        if (fileName == null || !new File(fileName).isFile()) {
            throw new IllegalArgumentException("Cannot open file " + fileName + " (PJ_ENOTFOUND)");
        }
        this.fileName = fileName;
    }

    /**
     * Called when playback reaches the end of the file. Returning true lets the player go on.
     */
    public boolean onEof() {
        return true;
    }
}
