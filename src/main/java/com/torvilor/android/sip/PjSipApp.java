/*
 * Loads the native pjsua2 library, and optionally openh264, when the class loads, and keeps one
 * lazily created instance that wraps a pjsua2 Endpoint. init creates and configures the library,
 * in this order: it routes logging to a PjSipLogWriter, initializes the library, opens a TLS
 * transport on the given port, starts the library, and raises opus and H264 to the top codec
 * priority. A completed init makes later calls return at once. If the TLS transport fails, the
 * library is destroyed and the flag stays false, so the next init repeats the whole sequence.
 * Calls reach the endpoint through getInstance().getEndpoint().
 */
package com.torvilor.android.sip;

import android.util.Log;

import com.torvilor.android.utils.DeviceIdentifierUtils;

import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class PjSipApp {
    /**
     * Shared instance, created on the first getInstance call and cleared again in finalize.
     */
    static private PjSipApp mApp = null;

    private static final String TAG                 = "PjSipApp";

    /**
     * Used for both the log level and the console log level in init.
     */
    private final static long   LOG_LEVEL        = 6;

    /* Pjsua Application Data */
    private Endpoint            endpoint         = new Endpoint();
    /**
     * Built in init and given the caller's port before the TLS transport is created from it.
     */
    private TransportConfig     sipTpConfig      = null;
    private EpConfig            epConfig         = new EpConfig();
    /**
     * Becomes true only after the TLS transport exists. Failures in libStart or the codec steps
     * only log, so they still leave init marked complete.
     */
    private boolean             isInitialized    = false;
    /**
     * Kept in a field for the life of this instance after being handed to the log config as its
     * writer.
     */
    private PjSipLogWriter      mLogWriter;

    static {
        // openh264 is loaded first and a failure only prints a message. The pjsua2 load below has
        // no catch, so a missing pjsua2 makes class initialization itself fail.
        try {
            System.loadLibrary("openh264");
            System.out.println("openh264 loaded");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("UnsatisfiedLinkError: " + e.getMessage());
            System.out.println("This could be safely ignored if you "
                    + "don't need video.");
        }
        System.loadLibrary("pjsua2");
        System.out.println("Library loaded");
    }

    /**
     * Returns the shared instance, constructing it on first use.
     */
    static public PjSipApp getInstance(){
        if(mApp == null){
            mApp = new PjSipApp();
        }
        return mApp;
    }

    public void init(long port) {

        if (isInitialized) return;

        // A libCreate failure is only printed, and the method goes on to configure and call
        // libInit anyway.
        try {
            // Create endpoint
            endpoint.libCreate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Create SIP transport config
        sipTpConfig = new TransportConfig();
        sipTpConfig.setPort(port);

        // Override log level setting
        epConfig.getLogConfig().setLevel(LOG_LEVEL);
        epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
        LogConfig log_cfg = epConfig.getLogConfig();
        mLogWriter = new PjSipLogWriter();
        log_cfg.setWriter(mLogWriter);
        // Because & binds tighter than |, this computes (decor with the CR and NEWLINE bits
        // cleared) | TIME | MICRO_SEC. Entries therefore carry a timestamp with microseconds and
        // no line terminators.
        log_cfg.setDecor(log_cfg.getDecor()
                         & ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                             pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) |
                           pj_log_decoration.PJ_LOG_HAS_TIME.swigValue() |
                           pj_log_decoration.PJ_LOG_HAS_MICRO_SEC.swigValue());

        UaConfig ua_cfg = epConfig.getUaConfig();
        ua_cfg.setUserAgent("Pjsua2 Android " + endpoint.libVersion().getFull());
        ua_cfg.setUserAgent("uuid=" + DeviceIdentifierUtils.getDeviceIdentifier() + "; app=2.7.12_25660");

        try {
            // libInit reads epConfig, so the log and UA settings above must be made before this
            // call.
            endpoint.libInit(epConfig);
        } catch (Exception e) {
            Log.e("DoorbellCallHandler", "static initializer: error during initializing endpoint", e);
        }

        try {
            // On a transport failure the method returns before isInitialized is set, which lets a
            // later init retry from libCreate.
            endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTpConfig);
        } catch (Exception e) {
            Log.e(TAG, "Error while creating TLS transport", e);
            // The library is destroyed, so that the next init creates it anew.
            try {
                endpoint.libDestroy();
            } catch (Exception destroyError) {
                Log.e(TAG, "Error while destroying endpoint", destroyError);
            }
            return;
        }
        sipTpConfig.setPort(port);

        // Start pjsua library
        try {
            endpoint.libStart();
        } catch (Exception e) {
            Log.e("DoorbellCallHandler", "static initializer: error during initializing endpoint", e);
        }

        try {
            // Any audio codec whose ID contains "opus" gets priority 255 in the library through
            // codecSetPriority. Setting it on the enumerated entry as well makes the log line
            // below show 255 for that codec.
            CodecInfoVector codecList = endpoint.codecEnum();
            String str = "" + codecList.size();
            if(codecList == null || codecList.size() ==0) {
                Log.v(TAG, "CodecInfoVector size " + str);
            }
            for(int i =0; i<codecList.size(); i++) {
                CodecInfo codec = codecList.get(i);
                if(codec.getCodecId().contains("opus")) {
                    codec.setPriority((short) 255);
                    endpoint.codecSetPriority(codec.getCodecId(), (short) 255);
                }
                Log.v(TAG, "CodecId" + "->" + codec.getCodecId());
                Log.v(TAG, "CodecPriority" + "->" + codec.getPriority());

            }
            // Enumerates again after reprioritizing and logs the first ID. Any exception here,
            // including from get(0), is caught and logged below.
            String codecId = endpoint.codecEnum().get(0).getCodecId();
            Log.v(TAG, "NewCodecId " + codecId);
        } catch (Exception e) {
            Log.e(TAG, "Error while CodecInfoVector", e);
        }

        // Give H264 the highest video codec priority
        try {
            // Same pass over video codecs: any ID containing "H264" is set to 255 through
            // videoCodecSetPriority.
            CodecInfoVector videoCodecList = endpoint.videoCodecEnum();
            String str = "" + videoCodecList.size();
            if(videoCodecList == null || videoCodecList.size() ==0) {
                Log.v(TAG, "CodecInfoVector size " + str);
            }
            for(int i =0; i<videoCodecList.size(); i++) {
                CodecInfo codec = videoCodecList.get(i);
                if(codec.getCodecId().contains("H264")) {
                    codec.setPriority((short) 255);
                    endpoint.videoCodecSetPriority(codec.getCodecId(), (short) 255);
                }
                Log.v(TAG, "CodecId" + "->" + codec.getCodecId());
                Log.v(TAG, "CodecPriority" + "->" + codec.getPriority());

            }
            String codecId = endpoint.videoCodecEnum().get(0).getCodecId();
            Log.v(TAG, "NewCodecId " + codecId);
        } catch (Exception e) {
            Log.e(TAG, "Error while CodecInfoVector", e);
        }

        isInitialized = true;
    }

    /**
     * Destroys the library, frees the native endpoint and clears the shared reference, so a later
     * getInstance would build a fresh instance.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        endpoint.libDestroy();
        endpoint.delete();
        mApp = null;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }
}
