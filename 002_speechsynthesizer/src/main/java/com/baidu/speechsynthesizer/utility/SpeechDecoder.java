/*
 * Exposes a native decode call turning input bytes into short samples.
 */
package com.baidu.speechsynthesizer.utility;

public class SpeechDecoder {

    public native int decode(byte[] input, int srcLen, short[] output, int[] dstLen, int sampleRate, int encodeType);

    static {
        // Loading at class initialization makes the native method available before any decode
        // call.
        System.loadLibrary("BDTTSDecoder_V1");
    }
}
