/*
 * Stand-in for the speech decoder library BDTTSDecoder_V1, which can't be had here.
 * The speech server stand-in sends 16-bit little-endian PCM, so decoding passes the
 * input through as 16-bit samples and sets the output length in bytes.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_com_baidu_speechsynthesizer_utility_SpeechDecoder_decode(
        JNIEnv *env, jobject self, jbyteArray input, jint srcLen, jshortArray output,
        jintArray dstLen, jint capacity, jint encodeType) {
    jsize outBytes = (*env)->GetArrayLength(env, output) * 2;
    jint len = srcLen & ~1;
    if (len > capacity) len = capacity & ~1;
    if (len > outBytes) len = outBytes;
    if (len < 0 || srcLen > (*env)->GetArrayLength(env, input)) return -1;
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, output, NULL);
    for (jint i = 0; i < len / 2; i++) {
        out[i] = (jshort) ((in[2 * i] & 0xff) | ((in[2 * i + 1] & 0xff) << 8));
    }
    (*env)->ReleaseShortArrayElements(env, output, out, 0);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, dstLen, 0, 1, &len);
    return 0;
}
