package com.baidu.speechsynthesizer.publicutility;

/**
 * A Logger utility class for speech sdk
 * 
 * 
 * currently support 6 level log:
 *     VERBOSE if enabled, all log messages will be log
 *     DEBUG if enabled, all level log messages except of VERBOSE will be log
 *     INFO if enabled, all level log messages except of VERBOSE and DEBUG will be log
 *     WARN if enabled, all level log messages except of VERBOSE, DEBUG and INFO will be log
 *     ERROR if enabled, all level log messages except of VERBOSE, DEBUG, INFO and WARN will be log
 *     OFF if enabled, no log will be printed
 *     
 *     the default level is setup as DEBUG
 */
public class SpeechLogger {
	public static final String LOG_TAG = "SpeechSynthesizer";
	
	public static final int SPEECH_LOG_LEVEL_VERBOSE = 0;
	public static final int SPEECH_LOG_LEVEL_DEBUG = 1;
	public static final int SPEECH_LOG_LEVEL_INFO = 2;
	public static final int SPEECH_LOG_LEVEL_WARN = 3;
	public static final int SPEECH_LOG_LEVEL_ERROR = 4;
	public static final int SPEECH_LOG_LEVEL_OFF = 5;
	
	/**
	 * With the default DEBUG level, only verbose messages are dropped.
	 */
	private static int logLevel = SPEECH_LOG_LEVEL_DEBUG;
	
	/**
	 * Set the log print level
	 * 
	 * @param logLevel
	 *            the print level
	 */
	public static void setLogLevel(int logLevel) {
		// The value is not range-checked. Below 0 it acts like VERBOSE, and above 5 it acts like
		// OFF.
		SpeechLogger.logLevel = logLevel;
	}

	/**
	 * Get log level
	 * 
	 * @return the log level for speech sdk
	 */
	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 * Print a verbose level log message.
	 * 
	 * @param logMessage
	 *            log message
	 */
	public static void logV(String logMessage) {
		// A message prints only when logLevel is not above its own level. For example, INFO (2)
		// drops V (0) and D (1), and OFF (5) drops everything.
		if (logLevel > SPEECH_LOG_LEVEL_VERBOSE)
			return;
		// The tag comes out like "SpeechSynthesizer|Foo.java:42", naming the caller's file and
		// line.
		android.util.Log.v(LOG_TAG + '|' + getLineInfo(), logMessage);
	}

	/**
	 * Print a debug level log message.
	 * 
	 * @param logMessage
	 *            log message
	 */
	public static void logD(String logMessage) {
		if (logLevel > SPEECH_LOG_LEVEL_DEBUG)
			return;
		android.util.Log.d(LOG_TAG + '|' + getLineInfo(), logMessage);
	}

	/**
	 * Print an info level log message.
	 * 
	 * @param logMessage
	 *            log message
	 */
	public static void logI(String logMessage) {
		if (logLevel > SPEECH_LOG_LEVEL_INFO)
			return;
		android.util.Log.i(LOG_TAG + '|' + getLineInfo(), logMessage);
	}

	/**
	 * Print a warn level log message.
	 * 
	 * @param logMessage
	 *            log message
	 */
	public static void logW(String logMessage) {
		if (logLevel > SPEECH_LOG_LEVEL_WARN)
			return;
		android.util.Log.w(LOG_TAG + '|' + getLineInfo(), logMessage);
	}

	/**
	 * Print an error level log message.
	 * 
	 * @param logMessage
	 *            log message
	 */
	public static void logE(String logMessage) {
		if (logLevel > SPEECH_LOG_LEVEL_ERROR)
			return;
		android.util.Log.e(LOG_TAG + '|' + getLineInfo(), logMessage);
	}

	/**
	 * This must be called directly from one of the logX methods, because the frame offset below
	 * assumes exactly that call depth.
	 */
	private static String getLineInfo() {
		StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
		int currentIndex = -1;
		for (int i = 0; i < stackTraceElement.length; i++) {
			if (stackTraceElement[i].getMethodName().compareTo("getLineInfo") == 0) {
				// Index i is getLineInfo, i + 1 is the logX method, and i + 2 is the code that
				// called logX. If no frame matches, the index stays -1 and the array access below
				// throws.
				currentIndex = i + 2;
				break;
			}
		}
		String fileName = stackTraceElement[currentIndex].getFileName();
		int lineNumber = stackTraceElement[currentIndex].getLineNumber();
		return fileName + ":" + lineNumber;
	}
}
