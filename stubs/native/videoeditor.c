/*
 * Stand-in for libvideoeditor, the native video editor (on libffmpegedit and libopenh264edit),
 * which can't be had here. It backs VideoEditor.applyOverlayFilter(inFile, outputFilePath,
 * watermarkFile, cropCoords, startTime, stopTime), which blocks until editing ends and reports
 * the result by its return value (VideoEditor.processVideo then tells its listener).
 * What it does: writes outputFilePath as a byte copy of inFile and returns true when the copy is
 * complete, false when the input can't be read or the output can't be written. inFile is a file or,
 * as the editor opens it too, an http(s) address (the clip's presigned URL, SharerUtils.postContent),
 * read through the JVM's java.net.URL.
 * What it doesn't do: decode, cut to startTime..stopTime, crop, overlay the watermark or re-encode;
 * the video is left as it is.
 */
#include "filecopy.h"
#include <string.h>

/* Writes the file named to with what java.net.URL reads from the address; false on any failure. */
static jboolean copy_url(JNIEnv *env, jstring address, const char *to)
{
    jclass urlClass = (*env)->FindClass(env, "java/net/URL");
    jobject url = (*env)->NewObject(env, urlClass, (*env)->GetMethodID(env, urlClass, "<init>", "(Ljava/lang/String;)V"), address);
    jobject in = url == NULL ? NULL : (*env)->CallObjectMethod(env, url, (*env)->GetMethodID(env, urlClass, "openStream", "()Ljava/io/InputStream;"));
    if (in == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    jclass streamClass = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, streamClass, "read", "([B)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    jbyte buffer[65536];
    FILE *out = fopen(to, "wb");
    int ok = out != NULL;
    jint n;
    while (ok && (n = (*env)->CallIntMethod(env, in, read, chunk)) >= 0 && !(*env)->ExceptionCheck(env)) {
        (*env)->GetByteArrayRegion(env, chunk, 0, n, buffer);
        ok = fwrite(buffer, 1, n, out) == (size_t) n;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        ok = 0;
    }
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, streamClass, "close", "()V"));
    (*env)->ExceptionClear(env);
    if (out != NULL && fclose(out) != 0)
        ok = 0;
    if (!ok && out != NULL)
        remove(to);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_torvilor_android_videoeditor_VideoEditor_applyOverlayFilter(JNIEnv *env, jobject editor,
                                                                     jstring inFile, jstring outputFilePath,
                                                                     jstring watermarkFile, jobjectArray cropCoords,
                                                                     jint startTime, jint stopTime)
{
    const char *from = inFile == NULL ? NULL : (*env)->GetStringUTFChars(env, inFile, NULL);
    jboolean address = from != NULL && (strncmp(from, "http://", 7) == 0 || strncmp(from, "https://", 8) == 0);
    if (from != NULL)
        (*env)->ReleaseStringUTFChars(env, inFile, from);
    if (!address || outputFilePath == NULL)
        return copy_jstrings(env, inFile, outputFilePath);
    const char *to = (*env)->GetStringUTFChars(env, outputFilePath, NULL);
    jboolean result = to != NULL && copy_url(env, inFile, to);
    if (to != NULL)
        (*env)->ReleaseStringUTFChars(env, outputFilePath, to);
    return result;
}
