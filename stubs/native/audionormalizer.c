/*
 * Stand-in for libaudionormalizer, the native audio normalizer, which can't be had here.
 * It backs AudioNormalizeUtils.normalize(sourceFile, outputFile), which SoundRecorderController
 * calls on the recording and whose output file then replaces the recording.
 * What it does: writes outputFile as a byte copy of sourceFile, reports the result to
 * AudioNormalizeUtils.postEventFromNative (1 done, 0 failed) and returns true when the copy is
 * complete, false when the source can't be read or the output can't be written.
 * What it doesn't do: decode the compressed audio or change its level; the audio is left as it is.
 */
#include "filecopy.h"

JNIEXPORT jboolean JNICALL
Java_com_torvilor_android_utils_AudioNormalizeUtils_normalize(JNIEnv *env, jclass clazz,
                                                              jstring sourceFile, jstring outputFile)
{
    jboolean result = copy_jstrings(env, sourceFile, outputFile);
    jmethodID callback = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative", "(I)V");
    if (callback != NULL)
        (*env)->CallStaticVoidMethod(env, clazz, callback, (jint) (result ? 1 : 0));
    else
        (*env)->ExceptionClear(env);
    return result;
}
