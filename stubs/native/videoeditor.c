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
#include <jni.h>
#include <stdio.h>

static jboolean copy_file(const char *from, const char *to)
{
    FILE *in = fopen(from, "rb");
    if (in == NULL)
        return JNI_FALSE;
    FILE *out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return JNI_FALSE;
    }
    char buffer[65536];
    size_t n;
    int ok = 1;
    while ((n = fread(buffer, 1, sizeof buffer, in)) > 0) {
        if (fwrite(buffer, 1, n, out) != n) {
            ok = 0;
            break;
        }
    }
    if (ferror(in))
        ok = 0;
    fclose(in);
    if (fclose(out) != 0)
        ok = 0;
    if (!ok)
        remove(to);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_torvilor_android_videoeditor_VideoEditor_applyOverlayFilter(JNIEnv *env, jobject editor,
                                                                     jstring inFile, jstring outputFilePath,
                                                                     jstring watermarkFile, jobjectArray cropCoords,
                                                                     jint startTime, jint stopTime)
{
    if (inFile == NULL || outputFilePath == NULL)
        return JNI_FALSE;
    const char *from = (*env)->GetStringUTFChars(env, inFile, NULL);
    const char *to = (*env)->GetStringUTFChars(env, outputFilePath, NULL);
    jboolean result = (from != NULL && to != NULL) ? copy_file(from, to) : JNI_FALSE;
    if (from != NULL)
        (*env)->ReleaseStringUTFChars(env, inFile, from);
    if (to != NULL)
        (*env)->ReleaseStringUTFChars(env, outputFilePath, to);
    return result;
}
