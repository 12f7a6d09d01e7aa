/*
 * Stand-in for libopenh264edit, the native H.264 codec under the video editor, which can't be had
 * here. VideoEditor only loads it (System.loadLibrary("openh264edit")) before libvideoeditor; no
 * Java method is bound to it. So this library is empty: it only loads. It encodes nothing.
 */
