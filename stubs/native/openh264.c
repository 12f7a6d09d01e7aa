/*
 * Stand-in for libopenh264, the native H.264 codec loaded for SIP video, which can't be had here.
 * PjSipApp only loads it (System.loadLibrary("openh264")) and calls nothing in it.
 * So this library is empty: it only loads. It encodes and decodes nothing.
 */
