/*
 * Static logging helper that writes to Android's Log under one shared tag, suffixed with the
 * caller's file and line. A process-wide level, DEBUG by default, decides which calls print.
 */
package com.baidu.speechsynthesizer.publicutility;

import android.util.Log;

/**
 * Provides logging at different levels.
 * 
 */
public class SpeechLogger {
	/**
	 * log level : verbose
	 */
	public final static int SPEECH_LOG_LEVEL_VERBOSE = 0;
	/**
	 * log level : debug
	 */
	public final static int SPEECH_LOG_LEVEL_DEBUG = 1;
	/**
	 * log level : info
	 */
	public final static int SPEECH_LOG_LEVEL_INFO = 2;
	/**
	 * log level : warn
	 */
	public final static int SPEECH_LOG_LEVEL_WARN = 3;
	/**
	 * log level : error
	 */
	public final static int SPEECH_LOG_LEVEL_ERROR = 4;
	/**
	 * log level : off
	 */
	public final static int SPEECH_LOG_LEVEL_OFF = 5;

	/** 所有SpeechSDK的log都带有此tag */
	public final static String LOG_TAG = "SpeechSynthesizer";

	/** 用于控制log输出级别 */
	private static int logLevel = SPEECH_LOG_LEVEL_DEBUG;

	/**
	 * 
	 * @brief 设置logcat日志输出等级，默认等级为DEBUG，即debug及以上级别日志都输出， 若设为ERROR，
	 *        则只输出error级别的日志
	 * @param logLevel
	 *            需要输出的log等级
	 */
	public static void setLogLevel(int logLevel) {
		// No range check; SPEECH_LOG_LEVEL_OFF or higher silences every level unless the tag
		// override below applies.
		SpeechLogger.logLevel = logLevel;
	}

	/**
	 * 
	 * @return the log_level
	 */
	public static int getLogLevel() {
		return SpeechLogger.logLevel;
	}

	public static void logV(String msg) {
		// A message is dropped only when the level is above this call's level and the tag is not
		// loggable at DEBUG. Enabling DEBUG for the tag through Android's log property prints
		// every level, verbose included.
		if (logLevel > SPEECH_LOG_LEVEL_VERBOSE && !Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			return;
		}
		Log.v(LOG_TAG + "|" + getLineInfo(), msg);
	}

	public static void logD(String msg) {
		if (logLevel > SPEECH_LOG_LEVEL_DEBUG && !Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			return;
		}
		Log.d(LOG_TAG + "|" + getLineInfo(), msg);
	}

	public static void logI(String msg) {
		if (logLevel > SPEECH_LOG_LEVEL_INFO && !Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			return;
		}
		Log.i(LOG_TAG + "|" + getLineInfo(), msg);
	}

	public static void logW(String msg) {
		if (logLevel > SPEECH_LOG_LEVEL_WARN && !Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			return;
		}
		Log.w(LOG_TAG + "|" + getLineInfo(), msg);
	}

	public static void logE(String msg) {
		if (logLevel > SPEECH_LOG_LEVEL_ERROR && !Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			return;
		}
		Log.e(LOG_TAG + "|" + getLineInfo(), msg);
	}

	/** 获取方法所在文件和行号 */
	private static String getLineInfo() {

		int loc = -1;
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		for (int i = 0; i < ste.length; i++) {
			// This method's own frame is found first; two frames up lies the log method's caller.
			// For example [getLineInfo, logD, caller] yields the caller's file and line.
			if (ste[i].getMethodName().compareTo("getLineInfo") == 0) {
				loc = i;
				loc = loc + 2;
				break;
			}

		}

		String fileName = ste[loc].getFileName();
		int line = ste[loc].getLineNumber();

		return new StringBuilder().append(fileName).append(":").append(line).toString();
	}
}
