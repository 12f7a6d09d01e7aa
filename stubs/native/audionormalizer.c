/*
 * Stand-in for libaudionormalizer, the native audio normalizer, which can't be had here.
 * It backs AudioNormalizeUtils.normalize(sourceFile, outputFile), which SoundRecorderController
 * calls on the recording and whose output file then replaces the recording.
 * What it does: writes outputFile as a byte copy of sourceFile, reports the result to
 * AudioNormalizeUtils.postEventFromNative (1 done, 0 failed) and returns true when the copy is
 * complete, false when the source can't be read or the output can't be written.
 * What it doesn't do: decode the compressed audio or change its level; the audio is left as it is.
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
Java_com_torvilor_android_utils_AudioNormalizeUtils_normalize(JNIEnv *env, jclass clazz,
                                                              jstring sourceFile, jstring outputFile)
{
    if (sourceFile == NULL || outputFile == NULL)
        return JNI_FALSE;
    const char *from = (*env)->GetStringUTFChars(env, sourceFile, NULL);
    const char *to = (*env)->GetStringUTFChars(env, outputFile, NULL);
    jboolean result = (from != NULL && to != NULL) ? copy_file(from, to) : JNI_FALSE;
    if (from != NULL)
        (*env)->ReleaseStringUTFChars(env, sourceFile, from);
    if (to != NULL)
        (*env)->ReleaseStringUTFChars(env, outputFile, to);

    jmethodID callback = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative", "(I)V");
    if (callback != NULL)
        (*env)->CallStaticVoidMethod(env, clazz, callback, (jint) (result ? 1 : 0));
    else
        (*env)->ExceptionClear(env);
    return result;
}
