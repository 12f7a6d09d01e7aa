/*
 * Stand-in for libvideoeditor, the native video editor (on libffmpegedit and libopenh264edit),
 * which can't be had here. It backs VideoEditor.applyOverlayFilter(inFile, outputFilePath,
 * watermarkFile, cropCoords, startTime, stopTime), which blocks until editing ends and reports
 * the result by its return value (VideoEditor.processVideo then tells its listener).
 * What it does: writes outputFilePath as a byte copy of inFile and returns true when the copy is
 * complete, false when the input can't be read or the output can't be written.
 * What it doesn't do: decode, cut to startTime..stopTime, crop, overlay the watermark or re-encode;
 * the video is left as it is.
 */
#include "filecopy.h"

JNIEXPORT jboolean JNICALL
Java_com_torvilor_android_videoeditor_VideoEditor_applyOverlayFilter(JNIEnv *env, jobject editor,
                                                                     jstring inFile, jstring outputFilePath,
                                                                     jstring watermarkFile, jobjectArray cropCoords,
                                                                     jint startTime, jint stopTime)
{
    return copy_jstrings(env, inFile, outputFilePath);
}
