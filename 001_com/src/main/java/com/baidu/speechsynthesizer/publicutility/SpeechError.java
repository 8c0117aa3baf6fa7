/*
 * Pairs an error code with its Chinese description, chosen by a switch in the constructor. The
 * code is kept as given even when it has no entry, and the description then falls to the default
 * text. The code ranges match those used elsewhere in this SDK:
 * EmbeddedSynthesizerEngine.toErrorCode yields 1004 to 1006, BluetoothSco.startSco 2010, and the
 * players the 4001 to 4005 codes named in PlayerListener.
 */
package com.baidu.speechsynthesizer.publicutility;

/**
 * 错误类，合成或播放失败时回传的错误码和描述。1xxx 离线引擎，2xxx 调用和参数，3xxx 网络和服务器，4xxx 播放器。
 */
public class SpeechError {

    /** 错误码 */
    public int code;

    /** 错误描述 */
    public String description;

    /**
     * The code is stored before the lookup, so code and description always come from the same
     * value.
     */
    public SpeechError(int code) {
        this.code = code;
        String text;
        // Each code maps to exactly one text; any code not listed, including 0, gets the
        // undefined-error text.
        switch (code) {
            case 1001: text = "授权文件下载失败"; break;
            case 1002: text = "授权验证失败"; break;
            case 1003: text = "未设置授权文件路径"; break;
            case 1004: text = "引擎与资源文件不匹配"; break;
            case 1005: text = "引擎参数错误"; break;
            case 1006: text = "引擎内部错误"; break;
            case 1007: text = "引擎正在初始化"; break;
            case 1008: text = "引擎尚未初始化"; break;
            case 2001: text = "初始化参数无效"; break;
            case 2002: text = "合成器尚未初始化"; break;
            case 2003: text = "合成器正忙"; break;
            case 2004: text = "传入文本为空"; break;
            case 2005: text = "传入文本过长[>1024B]"; break;
            case 2006: text = "播放器尚未开始"; break;
            case 2007: text = "播放器不在播放状态"; break;
            case 2008: text = "播放器不在暂停状态"; break;
            case 2009: text = "没有蓝牙权限"; break;
            case 2010: text = "蓝牙SCO不可用"; break;
            case 2011: text = "参数名无效"; break;
            case 2012: text = "参数值无效"; break;
            case 2013: text = "文本编码错误"; break;
            case 2014: text = "动态库加载失败"; break;
            case 2015: text = "参数设置失败"; break;
            case 3001: text = "网络连接错误"; break;
            case 3002: text = "网络连接超时"; break;
            case 3003: text = "服务器响应超时"; break;
            case 3004: text = "网络不可用"; break;
            case 3500: text = "服务器数据解析错误，请检查LogCat输出的error日志"; break;
            case 3501: text = "参数错误，详细信息参见SDK回传的SpeechError对象"; break;
            case 3502: text = "认证信息有误"; break;
            case 3503: text = "引擎后端错误（请检查参数和文本）"; break;
            case 4001: text = "没有音频数据被播放(请检查文本)"; break;
            case 4002: text = "播放服务已阵亡"; break;
            case 4003: text = "播放器初始化失败，请检查音频文件内容"; break;
            case 4004: text = "播放器发生未知错误"; break;
            case 4005: text = "播放器已被释放"; break;
            default: text = "未定义错误"; break;
        }
        this.description = text;
    }
}
