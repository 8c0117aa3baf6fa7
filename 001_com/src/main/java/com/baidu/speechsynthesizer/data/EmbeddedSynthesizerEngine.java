/*
 * Binds the native embedded synthesis engine and carries its results back into Java. The library
 * loads once, when the class is first used. The two callbacks are static, so one audio receiver
 * and one position receiver serve every engine handle in the process. They must be set before
 * bdTTSSynthesis is called, because the engine calls onNativeAudioData and onNativePosition on the
 * calling thread and returns only once the text is done. Callers test each engine result
 * themselves and pass only failures to toErrorCode.
 */
package com.baidu.speechsynthesizer.data;

import android.content.Context;

import com.baidu.speechsynthesizer.publicutility.SpeechLogger;

/**
 * JNI binding of the embedded synthesis engine (native library EmbeddedTtsEngine).
 * EmbeddedSynthesizer and DataInfoUtils call its static native methods. The engine hands audio
 * and text positions back through two static methods of this class, which pass them on to the
 * registered AudioCallback and PositionCallback.
 *
 * Engine results: 0 is success. -1 means a data file can't be read, -2 that a file is not a data
 * file the engine takes, -3 that an argument is invalid, and -4 that the engine can't do the
 * call. toErrorCode turns them into 001's error codes.
 */
public class EmbeddedSynthesizerEngine {
    /**
     * Shared by all handles; volatile, so a callback set on one thread is seen by the thread that
     * runs the next synthesis without any lock.
     */
    private static volatile AudioCallback audioCallback;
    private static volatile PositionCallback positionCallback;

    static {
        // A missing library is only logged. Every native call then throws UnsatisfiedLinkError,
        // which the callers turn into 2014.
        try {
            // This runs in the static initializer, so it happens once per class loader, before any
            // native method can be reached.
            System.loadLibrary("EmbeddedTtsEngine");
        } catch (UnsatisfiedLinkError e) {
            SpeechLogger.logE("loading library EmbeddedTtsEngine failed: " + e.getMessage());
        }
    }

    /**
     * Receives the audio the engine synthesizes.
     */
    public interface AudioCallback {
        /**
         * @param data the next piece of synthesized audio
         * @return 0 to go on, non-zero to have the engine stop the synthesis
         */
        int onAudioData(byte[] data);
    }

    /**
     * Receives how far in the text the synthesized audio has got.
     */
    public interface PositionCallback {
        /**
         * @param position text position reached
         * @return 0
         */
        int onProgress(int position);
    }

    /**
     * @param callback receiver of the audio of every later synthesis
     */
    public static void setAudioCallback(AudioCallback callback) {
        // Replaces the earlier receiver. Passing null stops delivery, and onNativeAudioData then
        // answers 0, so the engine goes on and the audio is dropped.
        audioCallback = callback;
    }

    /**
     * @param callback receiver of the text positions of every later synthesis
     */
    public static void setPositionCallback(PositionCallback callback) {
        // Replaces the earlier receiver; with null, positions are dropped and onNativePosition
        // answers 0.
        positionCallback = callback;
    }

    /**
     * Called by the native engine with each piece of audio.
     *
     * @param data synthesized audio
     * @return the AudioCallback's answer, or 0 when none is set
     */
    private static int onNativeAudioData(byte[] data) {
        // Reading the field once into a local means a setAudioCallback(null) from another thread
        // between the test and the call cannot throw.
        AudioCallback callback = audioCallback;
        // An answer of 0 with no receiver set lets the engine run the synthesis to its end.
        return (callback != null ? callback.onAudioData(data) : 0);
    }

    /**
     * Called by the native engine with each text position.
     *
     * @param position text position reached
     * @return the PositionCallback's answer, or 0 when none is set
     */
    private static int onNativePosition(int position) {
        // Read once for the same reason as in onNativeAudioData.
        PositionCallback callback = positionCallback;
        return (callback != null ? callback.onProgress(position) : 0);
    }

    /**
     * Turns a failed engine result into 001's error code: a data file that can't be read or isn't
     * one the engine takes (-1, -2) gives 1004, an invalid argument (-3) gives 1005, and any
     * other result gives 1006.
     *
     * @param result engine result
     * @return error code
     */
    public static int toErrorCode(int result) {
        // Success is not handled here: toErrorCode(0) falls to the default and gives 1006, so it
        // must only be called with a failed result.
        int errorCode;
        // Worked cases: -2 gives 1004, -3 gives 1005, and -4 (the engine can't do the call) or any
        // unlisted value gives 1006.
        switch (result) {
            case -1:
            case -2:
                errorCode = 1004;
                break;
            case -3:
                errorCode = 1005;
                break;
            default:
                errorCode = 1006;
                break;
        }
        return errorCode;
    }

    /**
     * Fetches a licence and stores it at licensePath.
     *
     * @return positive when a licence was stored, negative when none was had
     */
    public static native int bdTTSGetLicense(Context context, String sessionId, String cuid,
            String stat, String extraParams, String licensePath);

    /**
     * Verifies the licence at licensePath.
     *
     * @param appId filled with the licence's app id followed by "end"
     * @return non-negative when accepted (1000 plus the days left of a trial licence), negative
     *         when refused (EmbeddedSynthesizer.checkLicense handles -5, -6 and -10 apart)
     */
    public static native int bdTTSVerifyLicense(Context context, String sessionId, String cuid,
            String licensePath, byte[] appId);

    /**
     * @param textDataPath null-terminated path of the text data file
     * @param speechDataPath null-terminated path of the speech data file
     * @param handle receives the engine handle in its first element
     * @return engine result
     */
    public static native int bdTTSEngineInit(byte[] textDataPath, byte[] speechDataPath,
            int[] handle);

    /**
     * Replaces one of the engine's data files.
     *
     * @param dataPath null-terminated path of the new data file
     * @return engine result
     */
    public static native int bdTTSReInitData(byte[] dataPath, int handle);

    /**
     * @param domain null-terminated domain data name
     * @return engine result
     */
    public static native int bdTTSDomainDataInit(byte[] domain, int handle);

    /**
     * @return engine result
     */
    public static native int bdTTSDomainDataUninit(int handle);

    /**
     * @return engine result
     */
    public static native int bdTTSSetParam(int handle, int param, int value);

    /**
     * @return engine result
     */
    public static native int bdTTSSetParamFloat(int handle, int param, float value);

    /**
     * Synthesizes text, handing the audio and positions to the callbacks before it returns.
     *
     * @param text GBK-encoded text
     * @param length number of bytes of text
     * @return engine result
     */
    public static native int bdTTSSynthesis(int handle, byte[] text, int length);

    /**
     * @return engine result
     */
    public static native int bdTTSEngineUninit(int handle);

    /**
     * @return parameters of the engine
     */
    public static native String bdTTSGetEngineParam();

    /**
     * @param speaker speaker code
     * @return parameters of the speaker's data
     */
    public static native String bdTTSGetDatParam(String speaker);

    /**
     * @param path null-terminated data file path
     * @return non-negative when the file is a data file the engine takes
     */
    public static native int bdTTSVerifyDataFile(byte[] path);

    /**
     * @param path null-terminated data file path
     * @param paramType one of DataInfoUtils' TTS_DATA_PARAM_ constants
     * @param value receives the parameter, null-terminated
     * @return non-negative on success
     */
    public static native int bdTTSGetDataFileParam(byte[] path, int paramType, byte[] value);
}
