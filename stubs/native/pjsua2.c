/*
 * Stand-in for libpjsua2, the native pjsua2 SIP library, which can't be had here.
 * PjSipApp only loads it (System.loadLibrary("pjsua2")); the org.pjsip.pjsua2 classes it backs
 * are plain Java stand-ins in stubs/java/org/pjsip/pjsua2/ and call no native function.
 * So this library is empty: it only loads. It has no SIP stack, transport or media.
 */
