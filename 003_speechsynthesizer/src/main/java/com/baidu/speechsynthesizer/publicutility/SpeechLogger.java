package com.baidu.speechsynthesizer.publicutility;

import android.util.Log;

public class SpeechLogger {
    public static final String LOG_TAG = "SpeechSynthesizer";
    public static final int SPEECH_LOG_LEVEL_VERBOSE = 0;
    public static final int SPEECH_LOG_LEVEL_DEBUG = 1;
    public static final int SPEECH_LOG_LEVEL_INFO = 2;
    public static final int SPEECH_LOG_LEVEL_WARN = 3;
    public static final int SPEECH_LOG_LEVEL_ERROR = 4;
    public static final int SPEECH_LOG_LEVEL_OFF = 5;

    /**
     * The default is DEBUG, so logV prints only if the level is lowered or the tag is loggable at
     * DEBUG.
     */
    private static int logLevel = SPEECH_LOG_LEVEL_DEBUG;

    /**
     * 设置日志级别（Setting log level, default is SPEECH_LOG_LEVEL_DEBUG）
     *
     * @param level (the dgree of logs, optional values are listed below)
     *              public static final int SPEECH_LOG_LEVEL_VERBOSE = 0;
     *              public static final int SPEECH_LOG_LEVEL_DEBUG = 1;
     *              public static final int SPEECH_LOG_LEVEL_INFO = 2;
     *              public static final int SPEECH_LOG_LEVEL_WARN = 3;
     *              public static final int SPEECH_LOG_LEVEL_ERROR = 4;
     */
    public static void setLogLevel(int level) {
        // No range check. OFF (5) or higher passes no level check, so only the system log property
        // can enable output.
        SpeechLogger.logLevel = level;
    }

    public static int getLogLevel() {
        return SpeechLogger.logLevel;
    }

    public static void logV(String msg) {
        // A message is dropped only when the level is above it and the tag is not loggable at
        // DEBUG. A DEBUG-loggable tag enables every level, including verbose.
        if (logLevel > SPEECH_LOG_LEVEL_VERBOSE && !Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            return;
        }
        // The tag carries the caller's file and line, so it differs for each call site.
        Log.v(LOG_TAG + "|" + callerLocation(), msg);
    }

    public static void logD(String msg) {
        if (logLevel > SPEECH_LOG_LEVEL_DEBUG && !Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            return;
        }
        Log.d(LOG_TAG + "|" + callerLocation(), msg);
    }

    public static void logI(String msg) {
        if (logLevel > SPEECH_LOG_LEVEL_INFO && !Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            return;
        }
        Log.i(LOG_TAG + "|" + callerLocation(), msg);
    }

    public static void logW(String msg) {
        if (logLevel > SPEECH_LOG_LEVEL_WARN && !Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            return;
        }
        Log.w(LOG_TAG + "|" + callerLocation(), msg);
    }

    public static void logE(String msg) {
        if (logLevel > SPEECH_LOG_LEVEL_ERROR && !Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            return;
        }
        Log.e(LOG_TAG + "|" + callerLocation(), msg);
    }

    private static String callerLocation() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The caller is two frames past callerLocation, after the logX frame. It must therefore be
        // called only directly from a logX method, or it names the wrong frame.
        int at = 0;
        while (!elements[at].getMethodName().equals("callerLocation")) {
            at++;
        }
        StackTraceElement stackCaller = elements[at + 2];
        String className = stackCaller.getFileName();
        int line = stackCaller.getLineNumber();
        return className + ":" + line;
    }
}
