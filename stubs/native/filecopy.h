/*
 * The byte copy that both file-editing stand-ins (audionormalizer.c, videoeditor.c) make of their
 * input: copy_jstrings(env, from, to) writes the file named by to as a copy of the file named by from
 * and returns JNI_TRUE when the copy is complete, JNI_FALSE when either name is null, the source
 * can't be read or the output can't be written (a partial output is removed).
 * Included by each, so that each still builds to its own library.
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

static jboolean copy_jstrings(JNIEnv *env, jstring fromName, jstring toName)
{
    if (fromName == NULL || toName == NULL)
        return JNI_FALSE;
    const char *from = (*env)->GetStringUTFChars(env, fromName, NULL);
    const char *to = (*env)->GetStringUTFChars(env, toName, NULL);
    jboolean result = (from != NULL && to != NULL) ? copy_file(from, to) : JNI_FALSE;
    if (from != NULL)
        (*env)->ReleaseStringUTFChars(env, fromName, from);
    if (to != NULL)
        (*env)->ReleaseStringUTFChars(env, toName, to);
    return result;
}
