/*
 * Stand-in for libffmpegedit, the native ffmpeg build under the video editor, which can't be had
 * here. VideoEditor only loads it (System.loadLibrary("ffmpegedit")) before libvideoeditor; no Java
 * method is bound to it. So this library is empty: it only loads. It demuxes, decodes and filters
 * nothing.
 */
