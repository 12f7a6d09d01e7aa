/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a port that plays a sound
 * file into the ports it transmits to. It checks that the file is there and decodes nothing; once
 * it transmits, it reaches the end of a WAV file after the file's playing time (its data size over
 * its byte rate) and calls onEof from a media thread.
 */
package org.pjsip.pjsua2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioMediaPlayer extends AudioMedia {

    private static final ScheduledExecutorService MEDIA = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pjsua2-media");
        thread.setDaemon(true);
        return thread;
    });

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

    @Override
    public void startTransmit(AudioMedia sink) {
        super.startTransmit(sink);
        MEDIA.schedule(this::onEof, playingMillis(), TimeUnit.MILLISECONDS);
    }

    /** From a canonical WAV header: data size (bytes 40-43) over byte rate (bytes 28-31). */
    private long playingMillis() {
        try (RandomAccessFile wav = new RandomAccessFile(fileName, "r")) {
            wav.seek(28);
            long byteRate = Integer.reverseBytes(wav.readInt());
            wav.seek(40);
            long dataSize = Integer.reverseBytes(wav.readInt());
            return byteRate > 0 ? dataSize * 1000 / byteRate : 0;
        } catch (IOException e) {
            return 0;
        }
    }
}
