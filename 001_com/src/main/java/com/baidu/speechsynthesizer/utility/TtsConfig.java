package com.baidu.speechsynthesizer.utility;

public class TtsConfig {
    public static String version = "A1.0.0-17123+";
    public static String url = "http://tts.baidu.com/text2audio";
    public static String extraParams = "";
    public static int connectTimeout = 3000;
    public static int readTimeout = 10000;
    public static int writeTimeout = 10000;
}
