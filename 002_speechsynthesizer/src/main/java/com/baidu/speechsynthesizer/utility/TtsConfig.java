package com.baidu.speechsynthesizer.utility;

/**
 * Process-wide mutable defaults for the synthesis service endpoint, extra request parameters and
 * connection timeouts. Because every field is public and static, a change applies to all later
 * readers.
 */
public class TtsConfig {
    public static String version = "A1.0.0-17123+";
    public static String url = "http://tts.baidu.com/text2audio";
    public static String extraParams = "";
    /** the address that issues access tokens for API keys; none is asked while it is empty */
    public static String tokenUrl = "";
    public static int connectTimeout = 3000;
    public static int readTimeout = 10000;
    public static int writeTimeout = 10000;
}
