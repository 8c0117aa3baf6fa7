/*
 * Pairs an integer error code with a Chinese description. The one-argument constructor looks up
 * the text with errorDescription. That method maps fixed codes from 1001 to 4503, gives a generic
 * undefined-error text for any other code, and then replaces the text for every code from 4504 to
 * 4999 with a server backend message.
 */
package com.baidu.speechsynthesizer.publicutility;

public class SpeechError {
    public int errorCode;
    public String errorDescription;

    public SpeechError(int code) {
        this.errorCode = code;
        this.errorDescription = errorDescription(code);
    }

    /**
     * Keeps the caller's text as it is, without the table lookup.
     */
    public SpeechError(int code, String description) {
        this.errorCode = code;
        this.errorDescription = description;
    }

    public static String errorDescription(int code) {
        String description = "";
        switch (code) {
            case 1001:
                description = "初始化参数无效";
                break;
            case 1002:
                description = "合成器尚未初始化";
                break;
            case 1003:
                description = "传入文本为空";
                break;
            case 1004:
                description = "传入文本过长[>1024B]";
                break;
            case 1006:
                description = "文本编码错误";
                break;
            case 2001:
                description = "网络连接错误";
                break;
            case 2002:
                description = "服务器数据解析错误，请检查LogCat输出的error日志";
                break;
            case 3001:
                description = "没有音频数据被播放(请检查文本)";
                break;
            case 3002:
                description = "播放服务已阵亡";
                break;
            case 3003:
                description = "播放器初始化失败，请检查音频文件内容";
                break;
            case 3004:
                description = "播放器发生未知错误";
                break;
            case 4501:
                description = "参数错误，详细信息参见SDK回传的SpeechError对象";
                break;
            case 4502:
                description = "认证信息有误";
                break;
            case 4503:
                description = "引擎后端错误（请检查参数和文本）";
                break;
            default:
                description = "未定义错误";
        }
        // Checked after the switch, so the range overrides the default: 4600 gets the server
        // message, while 5000 keeps the undefined text.
        if (code >= 4504 && code < 5000) {
            description = "服务器后端错误，详细信息参见SDK回传的SpeechError对象";
        }
        return description;
    }
}
