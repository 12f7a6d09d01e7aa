/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the library's endpoint.
 * It keeps its settings and transports and writes log lines to the configured
 * LogWriter, but opens no sockets: this stand-in has no SIP transport and no audio or video codecs,
 * so both codec lists are empty. Callbacks that pjsip would give from its own worker thread come
 * from WORKER here.
 */
package org.pjsip.pjsua2;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class Endpoint {

    /** A registrar's answer comes back after this network round trip, as from a real one. */
    static final long ROUND_TRIP_MILLIS = 100;

    static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pjsua2-worker");
        thread.setDaemon(true);
        return thread;
    });

    private static final String VERSION = "2.7.2";

    private boolean created;
    private boolean started;
    private EpConfig config;
    private int transportCount;
    private final AudDevManager audDevManager = new AudDevManager();

    public void libCreate() {
        if (created) {
            throw new IllegalStateException("Library already created (PJ_EEXISTS)");
        }
        created = true;
    }

    public void libInit(EpConfig prmEpConfig) {
        checkCreated();
        config = prmEpConfig;
    }

    /**
     * Returns the new transport's id. Nothing is bound.
     */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) {
        checkCreated();
        return transportCount++;
    }

    public void libStart() {
        checkCreated();
        started = true;
    }

    public void libDestroy() {
        created = false;
        started = false;
        config = null;
    }

    public Version libVersion() {
        return new Version(VERSION);
    }

    public CodecInfoVector codecEnum() {
        return new CodecInfoVector();
    }

    public CodecInfoVector videoCodecEnum() {
        return new CodecInfoVector();
    }

    /**
     * No codec is known here, so every id is not found.
     */
    public void codecSetPriority(String codecId, short priority) {
        throw new IllegalArgumentException("Codec not found: " + codecId + " (PJ_ENOTFOUND)");
    }

    /**
     * No video codec is known here either.
     */
    public void videoCodecSetPriority(String codecId, short priority) {
        throw new IllegalArgumentException("Codec not found: " + codecId + " (PJ_ENOTFOUND)");
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /**
     * Hands the line to the configured writer when its level is within the configured one.
     */
    public void utilLogWrite(int level, String sender, String msg) {
        if (config == null) {
            return;
        }
        LogConfig log = config.getLogConfig();
        if (log.getWriter() != null && level <= log.getLevel()) {
            log.getWriter().write(new LogEntry(level, sender + " " + msg));
        }
    }

    public synchronized void delete() {
        libDestroy();
    }

    private void checkCreated() {
        if (!created) {
            throw new IllegalStateException("Library not created (PJ_EINVALIDOP)");
        }
    }
}
